/*
 * Int id constants for text. First comes a block of fixed literals named by letter and suffix.
 * Then come ids copied from R.string for offer labels, distance units, the rating dialog, guide
 * overlays, login and onboarding pages, purchase prompts, legal links, reports and dialogs. No
 * field reads any text; each one only carries an int for other code to pass on. Two pairs of
 * fields read the same R.string field.
 */
package resources;

public final class StringIds {

    /**
     * Upper-case part of the literal block: every letter from A to Z has a base name plus 0 and 1
     * variants, 78 fields in all. The lower-case names follow after it but hold smaller values.
     */
    public static final int stringA = 0x7f11007b;

    public static final int stringA0 = 0x7f1101c8;

    public static final int stringA1 = 0x7f11023a;

    public static final int stringB = 0x7f11007c;

    public static final int stringB0 = 0x7f1101ca;

    public static final int stringB1 = 0x7f11023b;

    public static final int stringC = 0x7f11007f;

    public static final int stringC0 = 0x7f1101cb;

    public static final int stringC1 = 0x7f11023c;

    public static final int stringD = 0x7f110083;

    public static final int stringD0 = 0x7f1101cd;

    public static final int stringD1 = 0x7f11023e;

    public static final int stringE = 0x7f110084;

    public static final int stringE0 = 0x7f1101ce;

    public static final int stringE1 = 0x7f11023f;

    public static final int stringF = 0x7f110088;

    public static final int stringF0 = 0x7f1101cf;

    public static final int stringF1 = 0x7f110240;

    public static final int stringG = 0x7f11008d;

    public static final int stringG0 = 0x7f1101d3;

    public static final int stringG1 = 0x7f110241;

    public static final int stringH = 0x7f110094;

    public static final int stringH0 = 0x7f1101db;

    public static final int stringH1 = 0x7f110242;

    /**
     * Each literal field is a Java constant variable, so its value is copied into every class that
     * reads it. After changing one, rebuild those classes as well, or they keep the old number.
     */
    public static final int stringI = 0x7f1100f9;

    public static final int stringI0 = 0x7f1101dc;

    public static final int stringI1 = 0x7f110244;

    public static final int stringJ = 0x7f1100fc;

    public static final int stringJ0 = 0x7f1101dd;

    public static final int stringJ1 = 0x7f110245;

    public static final int stringK = 0x7f1100ff;

    public static final int stringK0 = 0x7f1101de;

    public static final int stringK1 = 0x7f110246;

    public static final int stringL = 0x7f110100;

    public static final int stringL0 = 0x7f1101e8;

    public static final int stringL1 = 0x7f11024a;

    public static final int stringM = 0x7f110101;

    public static final int stringM0 = 0x7f1101e9;

    public static final int stringM1 = 0x7f11024b;

    public static final int stringN = 0x7f110104;

    public static final int stringN0 = 0x7f1101ea;

    public static final int stringN1 = 0x7f11024c;

    public static final int stringO = 0x7f110106;

    public static final int stringO0 = 0x7f1101eb;

    public static final int stringO1 = 0x7f110252;

    public static final int stringP = 0x7f110107;

    public static final int stringP0 = 0x7f1101f0;

    public static final int stringP1 = 0x7f110253;

    public static final int stringQ = 0x7f110108;

    public static final int stringQ0 = 0x7f1101f1;

    public static final int stringQ1 = 0x7f110254;

    public static final int stringR = 0x7f11010d;

    public static final int stringR0 = 0x7f1101f2;

    public static final int stringR1 = 0x7f110258;

    public static final int stringS = 0x7f11010e;

    public static final int stringS0 = 0x7f1101f3;

    public static final int stringS1 = 0x7f110259;

    public static final int stringT = 0x7f110110;

    public static final int stringT0 = 0x7f1101f5;

    public static final int stringT1 = 0x7f11025a;

    public static final int stringU = 0x7f110112;

    public static final int stringU0 = 0x7f1101fd;

    public static final int stringU1 = 0x7f11025b;

    public static final int stringV = 0x7f110113;

    public static final int stringV0 = 0x7f1101ff;

    public static final int stringV1 = 0x7f110260;

    public static final int stringW = 0x7f110114;

    public static final int stringW0 = 0x7f110200;

    public static final int stringW1 = 0x7f110261;

    public static final int stringX = 0x7f110116;

    public static final int stringX0 = 0x7f110202;

    public static final int stringX1 = 0x7f110262;

    public static final int stringY = 0x7f110117;

    public static final int stringY0 = 0x7f110203;

    public static final int stringY1 = 0x7f110263;

    public static final int stringZ = 0x7f110118;

    public static final int stringZ0 = 0x7f11020d;

    public static final int stringZ1 = 0x7f110265;

    /**
     * Lower-case part: a to l have base, 0, 1 and 2 names. Read the values in this order:
     * lower-case bases, upper-case bases, lower-case 0s, upper-case 0s, lower-case 1s, upper-case
     * 1s, then lower-case 2s. In that order they rise strictly, so no two literals here are equal,
     * and a new value placed out of order is easy to spot.
     */
    public static final int stringa = 0x7f11001d;

    public static final int stringa0 = 0x7f110119;

    public static final int stringa1 = 0x7f11020e;

    public static final int stringa2 = 0x7f110268;

    public static final int stringb = 0x7f11001e;

    public static final int stringb0 = 0x7f11011a;

    public static final int stringb1 = 0x7f11020f;

    public static final int stringb2 = 0x7f11026a;

    public static final int stringc = 0x7f110021;

    public static final int stringc0 = 0x7f11011f;

    public static final int stringc1 = 0x7f110211;

    public static final int stringc2 = 0x7f11026c;

    public static final int stringd = 0x7f110022;

    public static final int stringd0 = 0x7f110120;

    public static final int stringd1 = 0x7f110212;

    public static final int stringd2 = 0x7f11026e;

    public static final int stringe = 0x7f110023;

    public static final int stringe0 = 0x7f110133;

    public static final int stringe1 = 0x7f110213;

    public static final int stringe2 = 0x7f110270;

    public static final int stringf = 0x7f110027;

    public static final int stringf0 = 0x7f110134;

    public static final int stringf1 = 0x7f110215;

    public static final int stringf2 = 0x7f110271;

    public static final int stringg = 0x7f11002b;

    public static final int stringg0 = 0x7f110135;

    public static final int stringg1 = 0x7f110219;

    public static final int stringg2 = 0x7f110272;

    public static final int stringh = 0x7f11002d;

    public static final int stringh0 = 0x7f110137;

    public static final int stringh1 = 0x7f11021a;

    public static final int stringh2 = 0x7f110273;

    public static final int stringi = 0x7f11002f;

    public static final int stringi0 = 0x7f11013b;

    public static final int stringi1 = 0x7f11021d;

    public static final int stringi2 = 0x7f110274;

    public static final int stringj = 0x7f110030;

    public static final int stringj0 = 0x7f11013c;

    public static final int stringj1 = 0x7f11021e;

    public static final int stringj2 = 0x7f110275;

    public static final int stringk = 0x7f110031;

    public static final int stringk0 = 0x7f11013d;

    public static final int stringk1 = 0x7f11021f;

    public static final int stringk2 = 0x7f110276;

    public static final int stringl = 0x7f110032;

    public static final int stringl0 = 0x7f110140;

    public static final int stringl1 = 0x7f110220;

    public static final int stringl2 = 0x7f110277;

    /**
     * From m to z there is no 2 variant, so the 2 names stop at stringl2, and a reference to
     * stringm2 or later will not compile.
     */
    public static final int stringm = 0x7f110036;

    public static final int stringm0 = 0x7f110141;

    public static final int stringm1 = 0x7f110221;

    public static final int stringn = 0x7f110037;

    public static final int stringn0 = 0x7f110179;

    public static final int stringn1 = 0x7f110222;

    public static final int stringo = 0x7f110039;

    public static final int stringo0 = 0x7f11017a;

    public static final int stringo1 = 0x7f110223;

    public static final int stringp = 0x7f11003a;

    public static final int stringp0 = 0x7f110180;

    public static final int stringp1 = 0x7f110229;

    public static final int stringq = 0x7f11003c;

    public static final int stringq0 = 0x7f110182;

    public static final int stringq1 = 0x7f11022a;

    public static final int stringr = 0x7f11003d;

    public static final int stringr0 = 0x7f110186;

    public static final int stringr1 = 0x7f11022f;

    public static final int strings = 0x7f110041;

    public static final int strings0 = 0x7f1101ad;

    public static final int strings1 = 0x7f110230;

    public static final int stringt = 0x7f110043;

    public static final int stringt0 = 0x7f1101af;

    public static final int stringt1 = 0x7f110231;

    public static final int stringu = 0x7f110044;

    public static final int stringu0 = 0x7f1101b0;

    public static final int stringu1 = 0x7f110233;

    public static final int stringv = 0x7f110073;

    public static final int stringv0 = 0x7f1101b5;

    public static final int stringv1 = 0x7f110234;

    public static final int stringw = 0x7f110074;

    public static final int stringw0 = 0x7f1101b6;

    public static final int stringw1 = 0x7f110235;

    public static final int stringx = 0x7f110075;

    public static final int stringx0 = 0x7f1101b7;

    public static final int stringx1 = 0x7f110236;

    public static final int stringy = 0x7f110076;

    public static final int stringy0 = 0x7f1101b9;

    public static final int stringy1 = 0x7f110237;

    public static final int stringz = 0x7f110077;

    public static final int stringz0 = 0x7f1101c3;

    public static final int stringz1 = 0x7f110239;

    /**
     * Six offer labels. Their snake_case field names copy the R.string names, unlike most of the
     * camelCase fields below.
     */
    public static final int offer_regular = R.string.offer_regular;

    public static final int offer_boost = R.string.offer_boost;

    public static final int offer_super_liked = R.string.offer_super_liked;

    public static final int offer_premium = R.string.offer_premium;

    public static final int offer_super_liked_by = R.string.offer_super_liked_by;

    public static final int offer_guide = R.string.offer_guide;

    public static final int imageTitle = R.string.image_title;

    public static final int imageDescription = R.string.image_description;

    /**
     * A pair: one for kilometers and one for any other unit. They are separate from
     * distance_kilometers and distance_miles further down, which read different R.string fields.
     */
    public static final int unitsFormatKilometers = R.string.units_format_kilometers;

    public static final int unitsFormatNonKilometers = R.string.units_format_non_kilometers;

    /**
     * Rating dialog texts: a title, two answer buttons, and submit and cancel for its form.
     */
    public static final int ratingTitle = R.string.rating_title;

    public static final int ratingPositiveButton = R.string.rating_positive_button;

    public static final int ratingNegativeButton = R.string.rating_negative_button;

    public static final int ratingFormSubmit = R.string.rating_form_submit;

    public static final int ratingFormCancel = R.string.rating_form_cancel;

    /**
     * A store URL kept as text like the rest; nothing here marks URL ids apart, as every field is
     * a plain int.
     */
    public static final int playStoreUrl = R.string.play_store_url;
    /**
     * A title and three feature lines, followed by privacy, terms and full URL ids. fullUrl and
     * tosUrl each have a second field below that reads the same R.string field.
     */
    public static final int solneZoTitle = R.string.solnezo_title;
    public static final int featureFirst = R.string.solnezo_feature_first;
    public static final int featureSecond = R.string.solnezo_feature_second;
    public static final int featureThird = R.string.solnezo_feature_third;
    public static final int privacyUrl = R.string.solnezo_privacy_url;
    public static final int tosUrl = R.string.solnezo_tos_url;
    public static final int fullUrl = R.string.solnezo_full_url;
    public static final int appName = R.string.app_name;
    /**
     * Two ids for a reply action: its title and a label.
     */
    public static final int replyActionTitle = R.string.reply_action_title;
    public static final int replyLabel = R.string.reply_label;
    /**
     * Guide texts come in groups of Title, Subtitle and usually Action; thirteen groups follow.
     * Three of them, sendMessage, keepSwiping and openProfile, have no Action field, so code that
     * looks up an action for every guide has nothing to use for those.
     */
    public static final int nopeGuideTitle = R.string.nope_guide_title;
    public static final int nopeGuideSubtitle = R.string.nope_guide_subtitle;
    public static final int nopeGuideAction = R.string.nope_guide_action;
    public static final int likeGuideTitle = R.string.like_guide_title;
    public static final int likeGuideSubtitle = R.string.like_guide_subtitle;
    public static final int likeGuideAction = R.string.like_guide_action;
    public static final int matchesGuideTitle = R.string.matches_guide_title;
    public static final int matchesGuideSubtitle = R.string.matches_guide_subtitle;
    public static final int matchesGuideAction = R.string.matches_guide_action;
    public static final int openMatchGuideTitle = R.string.open_match_guide_title;
    public static final int openMatchGuideSubtitle = R.string.open_match_guide_subtitle;
    public static final int openMatchGuideAction = R.string.open_match_guide_action;
    public static final int typeMessageGuideTitle = R.string.type_message_guide_title;
    public static final int typeMessageGuideSubtitle = R.string.type_message_guide_subtitle;
    public static final int typeMessageGuideAction = R.string.type_message_guide_action;
    /**
     * This guide has no Action field; the next group starts straight after its subtitle.
     */
    public static final int sendMessageGuideTitle = R.string.send_message_guide_title;
    public static final int sendMessageGuideSubtitle = R.string.send_message_guide_subtitle;
    public static final int backToOffersGuideTitle = R.string.back_to_offers_guide_title;
    public static final int backToOffersGuideSubtitle = R.string.back_to_offers_guide_subtitle;
    public static final int backToOffersGuideAction = R.string.back_to_offers_guide_action;
    public static final int reverseGuideTitle = R.string.reverse_guide_title;
    public static final int reverseGuideSubtitle = R.string.reverse_guide_subtitle;
    public static final int reverseGuideAction = R.string.reverse_guide_action;
    public static final int extraGuideTitle = R.string.extra_guide_title;
    public static final int extraGuideSubtitle = R.string.extra_guide_subtitle;
    public static final int extraGuideAction = R.string.extra_guide_action;
    public static final int messageGuideTitle = R.string.message_guide_title;
    public static final int messageGuideSubtitle = R.string.message_guide_subtitle;
    public static final int messageGuideAction = R.string.message_guide_action;
    public static final int keepSwipingGuideTitle = R.string.keep_swiping_guide_title;
    public static final int keepSwipingGuideSubtitle = R.string.keep_swiping_guide_subtitle;
    public static final int boostGuideTitle = R.string.boost_guide_title;
    public static final int boostGuideSubtitle = R.string.boost_guide_subtitle;
    public static final int boostGuideAction = R.string.boost_guide_action;
    public static final int openProfileGuideTitle = R.string.open_profile_guide_title;
    public static final int openProfileGuideSubtitle = R.string.open_profile_guide_subtitle;
    /**
     * Assorted single texts: a default toolbar title, a feedback error, a storage permission
     * rationale and a max age label.
     */
    public static final int defaultToolbarTitle = R.string.default_toolbar_title;
    public static final int feedbackError = R.string.feedback_error;
    public static final int storagePermissionRationale = R.string.storage_permission_rationale;
    public static final int maxAgeLabel = R.string.max_age_label;
    /**
     * These use snake_case names again, for is_man, interested_in_man, age range and distance
     * labels.
     */
    public static final int is_man = R.string.is_man;
    public static final int age_range = R.string.age_range;
    public static final int interested_in_man = R.string.interested_in_man;
    public static final int distance_kilometers = R.string.distance_kilometers;
    public static final int distance_miles = R.string.distance_miles;
    /**
     * Four login method labels plus one for other options. Their order matches the four login
     * icons in DrawableIds.
     */
    public static final int loginWithEmail = R.string.login_with_email;
    public static final int loginWithFacebook = R.string.login_with_facebook;
    public static final int loginWithPhone = R.string.login_with_phone;
    public static final int loginWithGoogle = R.string.login_with_google;
    public static final int otherLoginOptions = R.string.other_login_options;
    /**
     * Onboarding page texts. Super like, boost and direct message each have a page text, a buy
     * text and a subscription text, three fields apiece.
     */
    public static final int pageDiscover = R.string.page_discover;
    public static final int pageSwipeRight = R.string.page_swipe_right;
    public static final int pageMatch = R.string.page_match;
    public static final int pageMessage = R.string.page_message;
    public static final int pageSuperLike = R.string.page_super_like;
    public static final int buySuperLikes = R.string.buy_super_likes;
    public static final int superLikeSubscription = R.string.super_like_subscription;
    public static final int pageBoost = R.string.page_boost;
    public static final int buyBoost = R.string.buy_boost;
    public static final int boostSubscription = R.string.boost_subscription;
    public static final int pageDirectMessage = R.string.page_direct_message;
    public static final int buyDirectMessages = R.string.buy_direct_messages;
    public static final int directMessageSubscription = R.string.direct_message_subscription;
    /**
     * Two premium page texts and one getPremium text. Unlike the three groups above, there is no
     * buy or subscription pair here.
     */
    public static final int pagePremiumRewind = R.string.page_premium_rewind;
    public static final int pagePremiumOffers = R.string.page_premium_offers;
    public static final int getPremium = R.string.get_premium;
    /**
     * consentText here is a text id, while ViewIds has its own consentText from R.id. A static
     * import of both names in one file would clash, and passing one where the other is meant still
     * compiles since both are int.
     */
    public static final int consentText = R.string.consent_text;
    public static final int firstLink = R.string.first_link;
    public static final int secondLink = R.string.second_link;
    public static final int linkArgument = R.string.link_argument;
    /**
     * Form texts: a required field message and a birth date prompt.
     */
    public static final int requiredField = R.string.required_field;
    public static final int chooseBirthDate = R.string.choose_birth_date;
    /**
     * These terms and privacy URLs read R.string fields other than the ones behind tosUrl and
     * privacyUrl, so the two pairs can hold different text.
     */
    public static final int termsOfServiceUrl = R.string.terms_of_service_url;
    public static final int privacyPolicyUrl = R.string.privacy_policy_url;
    /**
     * From boostDialogOk to your_match the fields run mostly in name order, with yes placed next
     * to no.
     */
    public static final int boostDialogOk = R.string.boost_dialog_ok;
    public static final int boostVisibilityExplanation = R.string.boost_visibility_explanation;
    /**
     * Three dialog button texts with snake_case names: negative, neutral and positive.
     */
    public static final int dialog_negative_button = R.string.dialog_negative_button;
    public static final int dialog_neutral_button = R.string.dialog_neutral_button;
    public static final int dialog_positive_button = R.string.dialog_positive_button;
    public static final int dontShowAgain = R.string.dont_show_again;
    public static final int grabAttentionExplanation = R.string.grab_attention_explanation;
    public static final int instantMatch = R.string.instant_match;
    /**
     * This reads the same R.string field as fullUrl, so both names always give the same id, and
     * one change to that text affects both.
     */
    public static final int legalUrlArgument = R.string.solnezo_full_url;
    public static final int messageNow = R.string.message_now;
    /**
     * Offer timing texts: newOffersReady here and timeToNewOffers below are separate ids.
     */
    public static final int newOffersReady = R.string.new_offers_ready;
    public static final int no = R.string.no;
    public static final int yes = R.string.yes;
    public static final int profileViewersCount = R.string.profile_viewers_count;
    /**
     * Report texts: a subtitle, a title and a sent message. The form's hints and buttons come
     * after your_match.
     */
    public static final int reportSubtitle = R.string.report_subtitle;
    public static final int reportTitle = R.string.report_title;
    public static final int report_sent = R.string.report_sent;
    public static final int startBoostNow = R.string.start_boost_now;
    public static final int superLikeNow = R.string.super_like_now;
    /**
     * This reads the same R.string field as tosUrl; the two names are interchangeable.
     */
    public static final int termsUrl = R.string.solnezo_tos_url;
    public static final int timeToNewOffers = R.string.time_to_new_offers;
    /**
     * An ad-free trial offer and its explanation, with snake_case names like the dialog buttons.
     */
    public static final int try_ad_free_trial = R.string.try_ad_free_trial;
    public static final int try_ad_free_trial_explanation = R.string.try_ad_free_trial_explanation;
    public static final int wouldYouLikeToMessageNow = R.string.would_you_like_to_message_now;
    /**
     * Boost status texts: a headline and an explanation.
     */
    public static final int youAreNowBeingBoosted = R.string.you_are_now_being_boosted;
    public static final int youAreNowBeingBoostedExplanation = R.string.you_are_now_being_boosted_explanation;
    public static final int your_match = R.string.your_match;
    /**
     * Report form hints and its submit and cancel texts, separate from the rating form's submit
     * and cancel ids.
     */
    public static final int reportDetailsHint = R.string.report_details_hint;
    public static final int reportEmailHint = R.string.report_email_hint;
    public static final int reportSubmit = R.string.report_submit;
    public static final int reportCancel = R.string.report_cancel;
    /**
     * Match and chat texts: a you-matched line and a sent-photo line.
     */
    public static final int youMatchedWithS = R.string.you_matched_with_s;

    public static final int sentAPhoto = R.string.sent_a_photo;

}
