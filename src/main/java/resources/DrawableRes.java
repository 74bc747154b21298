/*
 * Gives Java code static names for drawable resources; each field copies an id from the generated
 * R class, so the names stay valid when resources are renumbered.
 */
package resources;

/**
 * Drawable resource ids the code reads by name.
 */
public final class DrawableRes {

    public static final int boost = R.drawable.boost;

    public static final int premium = R.drawable.premium;

    public static final int super_like = R.drawable.super_like;
    public static final int iconFirst = R.drawable.solnezo_icon_first;
    public static final int iconSecond = R.drawable.solnezo_icon_second;
    public static final int iconThird = R.drawable.solnezo_icon_third;
    public static final int iconHeader = R.drawable.solnezo_icon_header;
    public static final int replyIcon = R.drawable.ic_reply;
    public static final int placeholder = R.drawable.placeholder;
    public static final int photoPlaceholder = R.drawable.photo_placeholder;
    public static final int icAccountCircleBlack24dp = R.drawable.ic_account_circle_black_24dp;
    public static final int boostBarBackground = R.drawable.boost_bar_background;
    public static final int boostIconOff = R.drawable.boost_icon_off;
    public static final int boostIconOn = R.drawable.boost_icon_on;
    /**
     * Points at the same drawable as placeholder, so both names show one image.
     */
    public static final int imagePlaceholder = R.drawable.placeholder;
}
