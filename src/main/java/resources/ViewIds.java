/*
 * Int id constants for views. First comes a block of fixed literals named by letter and suffix.
 * Then come ids copied from R.id for the guide overlay, prompts, a wizard, a photo editor,
 * onboarding pages, the card screen with its menus and reasons, a match screen and chat input.
 * Every field is a plain int, so nothing stops one being passed where another kind of id is
 * expected.
 */
package resources;

public final class ViewIds {

    /**
     * Upper-case part of the literal block: A to M have base, 0 and 1 names, while N to Z have
     * only base and 0. The lower-case names follow after it, with smaller values.
     */
    public static final int viewA = 0x7f0900D0;

    public static final int viewA0 = 0x7f0901DE;

    public static final int viewA1 = 0x7f0902EA;

    public static final int viewB = 0x7f0900D3;

    public static final int viewB0 = 0x7f0901E1;

    public static final int viewB1 = 0x7f0902EB;

    public static final int viewC = 0x7f0900EB;

    public static final int viewC0 = 0x7f0901E4;

    public static final int viewC1 = 0x7f0902EC;

    public static final int viewD = 0x7f0900EE;

    public static final int viewD0 = 0x7f0901E6;

    public static final int viewD1 = 0x7f0902ED;

    public static final int viewE = 0x7f0900FB;

    public static final int viewE0 = 0x7f0901E7;

    public static final int viewE1 = 0x7f0902EE;

    public static final int viewF = 0x7f0900FF;

    public static final int viewF0 = 0x7f0901E8;

    public static final int viewF1 = 0x7f0902F2;

    public static final int viewG = 0x7f090106;

    public static final int viewG0 = 0x7f0901E9;

    public static final int viewG1 = 0x7f090305;

    /**
     * Literal fields are Java constant variables, so their values are copied into every class that
     * reads them, and those classes must be rebuilt after a change.
     */
    public static final int viewH = 0x7f090107;

    public static final int viewH0 = 0x7f0901EB;

    public static final int viewH1 = 0x7f090309;

    public static final int viewI = 0x7f090111;

    public static final int viewI0 = 0x7f0901EC;

    public static final int viewI1 = 0x7f09030D;

    public static final int viewJ = 0x7f090113;

    public static final int viewJ0 = 0x7f0901EE;

    public static final int viewJ1 = 0x7f09030F;

    public static final int viewK = 0x7f090114;

    public static final int viewK0 = 0x7f0901EF;

    public static final int viewK1 = 0x7f09031C;

    public static final int viewL = 0x7f09011A;

    public static final int viewL0 = 0x7f0901FC;

    public static final int viewL1 = 0x7f09031D;

    public static final int viewM = 0x7f09011B;

    public static final int viewM0 = 0x7f0901FD;

    public static final int viewM1 = 0x7f090322;

    public static final int viewN = 0x7f09011C;

    public static final int viewN0 = 0x7f0901FE;

    /**
     * Upper-case 1 names end at viewM1; no name from viewN1 on exists.
     */
    public static final int viewO = 0x7f09011D;

    public static final int viewO0 = 0x7f0901FF;

    public static final int viewP = 0x7f090123;

    public static final int viewP0 = 0x7f090217;

    public static final int viewQ = 0x7f090124;

    public static final int viewQ0 = 0x7f09021A;

    public static final int viewR = 0x7f090125;

    public static final int viewR0 = 0x7f090236;

    public static final int viewS = 0x7f090133;

    public static final int viewS0 = 0x7f090238;

    public static final int viewT = 0x7f090134;

    public static final int viewT0 = 0x7f090239;

    public static final int viewU = 0x7f090135;

    public static final int viewU0 = 0x7f09023A;

    public static final int viewV = 0x7f090136;

    public static final int viewV0 = 0x7f09023B;

    public static final int viewW = 0x7f09013C;

    public static final int viewW0 = 0x7f09023D;

    public static final int viewX = 0x7f09013F;

    public static final int viewX0 = 0x7f09023E;

    public static final int viewY = 0x7f09014E;

    public static final int viewY0 = 0x7f090246;

    public static final int viewZ = 0x7f09014F;

    public static final int viewZ0 = 0x7f090248;

    /**
     * Lower-case part: a to z each have base, 0 and 1 names. Read the values in this order:
     * lower-case bases, upper-case bases, lower-case 0s, upper-case 0s, lower-case 1s, then
     * upper-case 1s. In that order they rise strictly, so no two literals collide, and a new value
     * placed out of order is easy to spot.
     */
    public static final int viewa = 0x7f09000F;

    public static final int viewa0 = 0x7f090154;

    public static final int viewa1 = 0x7f090249;

    public static final int viewb = 0x7f090042;

    public static final int viewb0 = 0x7f09015F;

    public static final int viewb1 = 0x7f09024A;

    public static final int viewc = 0x7f090043;

    public static final int viewc0 = 0x7f090169;

    public static final int viewc1 = 0x7f09024F;

    public static final int viewd = 0x7f090044;

    public static final int viewd0 = 0x7f09016A;

    public static final int viewd1 = 0x7f090252;

    public static final int viewe = 0x7f090045;

    public static final int viewe0 = 0x7f09016F;

    public static final int viewe1 = 0x7f090254;

    public static final int viewf = 0x7f090046;

    public static final int viewf0 = 0x7f090170;

    public static final int viewf1 = 0x7f090259;

    public static final int viewg = 0x7f090047;

    public static final int viewg0 = 0x7f090177;

    public static final int viewg1 = 0x7f09025A;

    public static final int viewh = 0x7f090048;

    public static final int viewh0 = 0x7f090179;

    public static final int viewh1 = 0x7f09027C;

    public static final int viewi = 0x7f09004D;

    public static final int viewi0 = 0x7f090180;

    public static final int viewi1 = 0x7f09027D;

    public static final int viewj = 0x7f090050;

    public static final int viewj0 = 0x7f09018A;

    public static final int viewj1 = 0x7f09027E;

    public static final int viewk = 0x7f090052;

    public static final int viewk0 = 0x7f09018B;

    public static final int viewk1 = 0x7f09027F;

    public static final int viewl = 0x7f090056;

    public static final int viewl0 = 0x7f09018C;

    public static final int viewl1 = 0x7f090280;

    public static final int viewm = 0x7f090057;

    public static final int viewm0 = 0x7f09018D;

    public static final int viewm1 = 0x7f090284;

    public static final int viewn = 0x7f090058;

    public static final int viewn0 = 0x7f09018E;

    public static final int viewn1 = 0x7f090285;

    public static final int viewo = 0x7f090069;

    public static final int viewo0 = 0x7f0901A4;

    public static final int viewo1 = 0x7f090290;

    public static final int viewp = 0x7f09006A;

    public static final int viewp0 = 0x7f0901A5;

    public static final int viewp1 = 0x7f090293;

    public static final int viewq = 0x7f090070;

    public static final int viewq0 = 0x7f0901A6;

    public static final int viewq1 = 0x7f0902AC;

    public static final int viewr = 0x7f090071;

    public static final int viewr0 = 0x7f0901A7;

    public static final int viewr1 = 0x7f0902AD;

    public static final int views = 0x7f090072;

    public static final int views0 = 0x7f0901AA;

    public static final int views1 = 0x7f0902AE;

    public static final int viewt = 0x7f090073;

    public static final int viewt0 = 0x7f0901B4;

    public static final int viewt1 = 0x7f0902B7;

    public static final int viewu = 0x7f090090;

    public static final int viewu0 = 0x7f0901B5;

    public static final int viewu1 = 0x7f0902B8;

    public static final int viewv = 0x7f090094;

    public static final int viewv0 = 0x7f0901B6;

    public static final int viewv1 = 0x7f0902B9;

    public static final int vieww = 0x7f09009A;

    public static final int vieww0 = 0x7f0901B7;

    public static final int vieww1 = 0x7f0902BB;

    public static final int viewx = 0x7f0900BD;

    public static final int viewx0 = 0x7f0901D3;

    public static final int viewx1 = 0x7f0902CA;

    public static final int viewy = 0x7f0900C9;

    public static final int viewy0 = 0x7f0901D5;

    public static final int viewy1 = 0x7f0902DB;

    public static final int viewz = 0x7f0900CF;

    public static final int viewz0 = 0x7f0901D9;

    public static final int viewz1 = 0x7f0902E6;
    /**
     * Guide overlay ids: two action slots, each with a title, an arrow and a highlight, then the
     * shared background, title, subtitle and skip control.
     */
    public static final int guideFirstActionTitle = R.id.guide_first_action_title;
    public static final int guideFirstActionArrow = R.id.guide_first_action_arrow;
    public static final int guideFirstActionHighlight = R.id.guide_first_action_highlight;
    public static final int guideSecondActionTitle = R.id.guide_second_action_title;
    public static final int guideSecondActionArrow = R.id.guide_second_action_arrow;
    public static final int guideSecondActionHighlight = R.id.guide_second_action_highlight;
    public static final int guideBackground = R.id.guide_background;
    public static final int guideTitle = R.id.guide_title;
    public static final int guideSubtitle = R.id.guide_subtitle;
    public static final int skipGuide = R.id.skip_guide;
    /**
     * Screen frame ids: a banner wrapper, swipe refresh and a toolbar.
     */
    public static final int bannerWrapper = R.id.banner_wrapper;
    public static final int swipeRefresh = R.id.swipe_refresh;
    public static final int toolbar = R.id.toolbar;
    /**
     * Prompt ids: a container, an icon, a title, a message, two buttons and a close control.
     */
    public static final int promptContainer = R.id.prompt_container;
    public static final int promptIcon = R.id.prompt_icon;
    public static final int promptTitle = R.id.prompt_title;
    public static final int promptMessage = R.id.prompt_message;
    public static final int promptFirstButton = R.id.prompt_first_button;
    public static final int promptSecondButton = R.id.prompt_second_button;
    public static final int promptClose = R.id.prompt_close;
    /**
     * Main screen ids: a fragment container, matches, sign out, the guide overlay, a highlight
     * wrapper and a matches action.
     */
    public static final int fragmentContainer = R.id.fragment_container;
    public static final int matches = R.id.matches;
    public static final int signOut = R.id.sign_out;
    public static final int guideOverlay = R.id.guide_overlay;
    public static final int highlightWrapper = R.id.highlight_wrapper;
    public static final int matchesAction = R.id.matches_action;
    /**
     * The field names here are shorter than the R.id names: progress is wizard_progress and back
     * is wizard_back, so search by the R.id name to find other uses.
     */
    public static final int wizard = R.id.wizard;
    public static final int progress = R.id.wizard_progress;
    public static final int back = R.id.wizard_back;
    /**
     * Photo editor ids: the photo, invalid photo and validating groups, and two rotate controls.
     * delete reads R.id.delete_photo.
     */
    public static final int photo = R.id.photo;
    public static final int invalidPhotoGroup = R.id.invalid_photo_group;
    public static final int validatingGroup = R.id.validating_group;
    public static final int rotateLeft = R.id.rotate_left;
    public static final int rotateRight = R.id.rotate_right;
    public static final int delete = R.id.delete_photo;
    /**
     * General ids: an action button, a recycler view, left and right arrows and a close button.
     */
    public static final int actionButton = R.id.action_button;
    public static final int recyclerView = R.id.recycler_view;
    public static final int leftArrow = R.id.left_arrow;
    public static final int rightArrow = R.id.right_arrow;
    public static final int closeButton = R.id.close_button;
    /**
     * Filter control ids: a range bar, age_between, a seek bar and loading text.
     */
    public static final int rangeBar = R.id.range_bar;
    public static final int ageBetween = R.id.age_between;
    public static final int seekBar = R.id.seek_bar;
    public static final int loadingText = R.id.loading_text;
    /**
     * Onboarding page ids use bare field names. image, description and title (below) read
     * page_image, page_description and page_title, and cancel reads onboarding_cancel.
     */
    public static final int image = R.id.page_image;
    public static final int description = R.id.page_description;
    public static final int cancel = R.id.onboarding_cancel;
    /**
     * This view id is named like StringIds.consentText, which is a text id; mixing them up
     * compiles, since both are int.
     */
    public static final int consentText = R.id.consent_text;
    public static final int onboardingPager = R.id.onboarding_pager;
    public static final int firstButton = R.id.first_button;
    public static final int secondButton = R.id.second_button;
    public static final int onboardingTabs = R.id.onboarding_tabs;
    /**
     * editText reads edit_text, while chatEditText at the end reads a different R.id field spelled
     * editText, so the field names and R.id names cross over.
     */
    public static final int editText = R.id.edit_text;
    public static final int checkBox = R.id.check_box;
    public static final int dateText = R.id.date_text;
    public static final int title = R.id.page_title;
    /**
     * Card screen ids, from actionsLeft to topOverlay, mostly in name order, with the reason ids
     * placed under r.
     */
    public static final int actionsLeft = R.id.actions_left;
    public static final int age = R.id.age;
    /**
     * Boost ids for a button, an icon, a menu item, a multiplier and progress. boostAction and
     * boostActionView further down are separate ids.
     */
    public static final int boostButton = R.id.boost_button;
    public static final int boostIcon = R.id.boost_icon;
    public static final int boostMenuItem = R.id.boost_menu_item;
    public static final int boostMultiplier = R.id.boost_multiplier;
    public static final int boostProgress = R.id.boost_progress;
    public static final int cardStack = R.id.card_stack;
    /**
     * Menu item ids end in MenuItem: delete profile, edit profile, help, privacy, subscribe and
     * terms.
     */
    public static final int deleteProfileMenuItem = R.id.delete_profile_menu_item;
    public static final int distance = R.id.distance;
    public static final int editProfileButton = R.id.edit_profile_button;
    public static final int editProfileMenuItem = R.id.edit_profile_menu_item;
    /**
     * This reads the same R.id field as superLikeButton, so both names always give one id.
     */
    public static final int extraActionView = R.id.super_like_button;
    public static final int helpMenuItem = R.id.help_menu_item;
    public static final int info = R.id.info;
    /**
     * One of three overlay ids: left here, with right and top further down.
     */
    public static final int leftOverlay = R.id.left_overlay;
    public static final int likeButton = R.id.like_button;
    public static final int likeOfferAction = R.id.like_offer_action;
    /**
     * messageActionView and messageButton read the same R.id field and are interchangeable.
     */
    public static final int messageActionView = R.id.message_button;
    public static final int messageButton = R.id.message_button;
    public static final int moreOffersAdButton = R.id.more_offers_ad_button;
    public static final int moreOffersButton = R.id.more_offers_button;
    public static final int name = R.id.name;
    public static final int newOffersCountdown = R.id.new_offers_countdown;
    public static final int nopeButton = R.id.nope_button;
    public static final int nopeOfferAction = R.id.nope_offer_action;
    /**
     * The other reason: a check box and its text input.
     */
    public static final int otherReasonCheckBox = R.id.other_reason;
    public static final int otherReasonInput = R.id.other_reason_input;
    public static final int outOfOffersIndicator = R.id.out_of_offers_indicator;
    public static final int premiumActionIndicator = R.id.premium_action_indicator;
    public static final int privacyMenuItem = R.id.privacy_menu_item;
    public static final int proceedDeleteButton = R.id.proceed_delete_button;
    public static final int profileViewers = R.id.profile_viewers;
    /**
     * Eight reason ids. The Details ids below follow in the same order, so each reason pairs with
     * its details field by position as well as by name.
     */
    public static final int reasonFoundSomeone = R.id.reason_found_someone;
    public static final int reasonNotEnoughMatches = R.id.reason_not_enough_matches;
    public static final int reasonTooManyAds = R.id.reason_too_many_ads;
    public static final int reasonProfileIssue = R.id.reason_profile_issue;
    public static final int reasonNoOneNearby = R.id.reason_no_one_nearby;
    public static final int reasonBadExperience = R.id.reason_bad_experience;
    public static final int reasonTakingBreak = R.id.reason_taking_break;
    public static final int reasonTechnicalProblems = R.id.reason_technical_problems;
    public static final int reasonFoundSomeoneDetails = R.id.reason_found_someone_details;
    public static final int reasonNotEnoughMatchesDetails = R.id.reason_not_enough_matches_details;
    public static final int reasonTooManyAdsDetails = R.id.reason_too_many_ads_details;
    public static final int reasonProfileIssueDetails = R.id.reason_profile_issue_details;
    public static final int reasonNoOneNearbyDetails = R.id.reason_no_one_nearby_details;
    public static final int reasonBadExperienceDetails = R.id.reason_bad_experience_details;
    public static final int reasonTakingBreakDetails = R.id.reason_taking_break_details;
    public static final int reasonTechnicalProblemsDetails = R.id.reason_technical_problems_details;
    public static final int report = R.id.report;
    public static final int rewindButton = R.id.rewind_button;
    public static final int rightOverlay = R.id.right_overlay;
    public static final int subscribeButton = R.id.subscribe_button;
    public static final int subscribeMenuItem = R.id.subscribe_menu_item;
    public static final int superLikeButton = R.id.super_like_button;
    public static final int termsMenuItem = R.id.terms_menu_item;
    public static final int topOverlay = R.id.top_overlay;
    /**
     * Match screen ids: an empty likers group, a boost action, and keep swiping and open
     * conversation buttons.
     */
    public static final int noLikersGroup = R.id.no_likers_group;
    public static final int boostAction = R.id.boost_action;
    public static final int keepSwipingButton = R.id.keep_swiping_button;
    public static final int openConversationButton = R.id.open_conversation_button;
    /**
     * This indicator id is distinct from superLikeButton and reads its own R.id field.
     */
    public static final int superLikeIndicator = R.id.super_like_indicator;
    public static final int reasonLabel = R.id.reason_label;
    public static final int userPhoto = R.id.user_photo;
    public static final int matchPhoto = R.id.match_photo;
    /**
     * boostActionView and boostAction read different R.id fields, boost_action_view and
     * boost_action.
     */
    public static final int boostActionView = R.id.boost_action_view;
    /**
     * The chat ids read camelCase R.id names, unlike the snake_case names elsewhere in this class.
     */
    public static final int sendMessage = R.id.sendMessage;
    public static final int chatEditText = R.id.editText;
}
