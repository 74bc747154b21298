package resources;

/**
 * Drawable resource IDs in the 0x7f07 type range.
 */
public final class DrawableIds {

    public static final int drawableA = 0x7f0700B9;

    public static final int drawableB = 0x7f0700BF;

    public static final int drawableC = 0x7f0701B6;
}
