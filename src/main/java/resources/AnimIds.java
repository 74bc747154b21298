/*
 * Int id constants: two fixed literals and two ids copied from R.drawable.
 */
package resources;

public final class AnimIds {

    public static final int animA = 0x7f0e0002;

    public static final int animB = 0x7f0e0003;

    public static final int ratingDialogIcon = R.drawable.rating_dialog_icon;
    public static final int launcherForeground = R.drawable.ic_launcher_foreground;
}
