package resources;

/**
 * Drawable resource ids the code reads by name.
 */
public final class DrawableRes {

    public static final int boost = R.drawable.boost;

    public static final int premium = R.drawable.premium;

    public static final int super_like = R.drawable.super_like;
}
