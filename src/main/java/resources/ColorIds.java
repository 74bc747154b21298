/*
 * Int id constants: two fixed literals, five ids copied from R.color and two from R.style.
 */
package resources;

public final class ColorIds {

    public static final int colorA = 0x7f120002;

    public static final int colorB = 0x7f12011d;

    public static final int colorPrimary = R.color.colorPrimary;

    public static final int colorAccent = R.color.colorAccent;

    public static final int colorText = R.color.colorText;

    public static final int colorStar = R.color.colorStar;
    /**
     * This is a style id, not a color, although it is kept in this class; authTheme below is
     * another.
     */
    public static final int dialogTheme = R.style.ConfirmDialogTheme;
    public static final int linkColor = R.color.onboarding_link;
    public static final int authTheme = R.style.AuthTheme;
}
