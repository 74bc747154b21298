/*
 * Int id constants: three fixed literals, ids copied from R.drawable for login icons and
 * onboarding pages, and two ids from R.dimen.
 */
package resources;

public final class DrawableIds {

    public static final int drawableA = 0x7f0700B9;

    public static final int drawableB = 0x7f0700BF;

    public static final int drawableC = 0x7f0701B6;
    /**
     * This comes from R.dimen, not R.drawable, although it sits in this class; likerItemMinHeight
     * at the end is the other one.
     */
    public static final int avatarSize = R.dimen.avatar_size;
    /**
     * Four sign-in method icons, in the same order as the four login labels in StringIds.
     */
    public static final int iconEmail = R.drawable.onboarding_icon_email;
    public static final int iconFacebook = R.drawable.onboarding_icon_facebook;
    public static final int iconPhone = R.drawable.onboarding_icon_phone;
    public static final int iconGoogle = R.drawable.onboarding_icon_google;
    /**
     * Onboarding page images. Super like, boost and direct message each pair a page image with a
     * separate button icon.
     */
    public static final int iconDiscover = R.drawable.onboarding_page_discover;
    public static final int iconSwipeRight = R.drawable.onboarding_page_swipe_right;
    public static final int iconMatch = R.drawable.onboarding_page_match;
    public static final int iconMessage = R.drawable.onboarding_page_message;
    public static final int iconSuperLike = R.drawable.onboarding_page_super_like;
    public static final int iconSuperLikeButton = R.drawable.onboarding_icon_super_like;
    public static final int iconBoost = R.drawable.onboarding_page_boost;
    public static final int iconBoostButton = R.drawable.onboarding_icon_boost;
    public static final int iconDirectMessage = R.drawable.onboarding_page_direct_message;
    public static final int iconDirectMessageButton = R.drawable.onboarding_icon_direct_message;
    public static final int iconRewind = R.drawable.onboarding_page_rewind;
    public static final int iconPremiumButton = R.drawable.onboarding_icon_premium;
    public static final int iconOffers = R.drawable.onboarding_page_offers;
    public static final int likerItemMinHeight = R.dimen.liker_item_min_height;
}
