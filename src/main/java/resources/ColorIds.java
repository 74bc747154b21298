package resources;

/**
 * Color resource IDs in the 0x7f12 type range.
 */
public final class ColorIds {

    public static final int colorA = 0x7f120002;

    public static final int colorB = 0x7f12011d;
}
