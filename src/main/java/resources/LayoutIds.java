/*
 * Maps readable names to layout and menu resource ids. Most fields copy an id from the generated R
 * class, and code outside this class refers to these names instead of to R directly.
 */
package resources;

/**
 * Layout resource ids the code reads by name.
 */
public final class LayoutIds {
    public static final int main = R.layout.activity_main;
    public static final int activityFragmentContainer = R.layout.activity_fragment_container;
    public static final int fragmentUserDetails = R.layout.fragment_user_details;
    public static final int photoPage = R.layout.wizard_photo_page;
    public static final int photoItem = R.layout.wizard_photo_item;
    public static final int layoutImagePage = R.layout.onboarding_image_page;
    public static final int layoutOnboarding = R.layout.layout_onboarding;
    public static final int ageRange = R.layout.wizard_age_range;
    public static final int ageSlider = R.layout.wizard_age_slider;
    public static final int fragmentLoading = R.layout.fragment_loading;
    public static final int nameItem = R.layout.wizard_name_item;
    public static final int birthDateItem = R.layout.wizard_birth_date_item;
    public static final int emailItem = R.layout.wizard_email_item;
    public static final int descriptionItem = R.layout.wizard_description_item;
    public static final int toggleItem = R.layout.wizard_toggle_item;
    public static final int termsScreen = R.layout.wizard_terms_screen;
    public static final int fragmentOfferStack = R.layout.fragment_offer_stack;
    public static final int itemOffer = R.layout.item_offer;
    public static final int deleteProfile = R.layout.fragment_delete_profile;
    public static final int fragmentLikers = R.layout.fragment_likers;
    /**
     * Likers reuse the offer cell layout, so a change to item_offer changes both lists.
     */
    public static final int itemLiker = R.layout.item_offer;
    public static final int fragmentMatchDetail = R.layout.fragment_match_detail;

    /**
     * Unlike the fields above, this one and layoutB are set from fixed numbers rather than from R
     * references.
     */
    public static final int layoutA = 0x7f0d0000;

    public static final int layoutB = 0x7f0d0003;
    /**
     * Menu ids are kept here as well, next to the layouts.
     */
    public static final int mainMenu = R.menu.main_menu;
    public static final int offerStackMenu = R.menu.offer_stack_menu;
}
