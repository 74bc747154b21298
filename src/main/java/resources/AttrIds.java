/*
 * Int id constants: four fixed literals, then four ids copied from R.anim for enter, exit,
 * pop-enter and pop-exit, despite this class's name.
 */
package resources;

public final class AttrIds {

    public static final int attrA = 0x7f01001E;

    public static final int attrB = 0x7f01001F;

    public static final int attrC = 0x7f010026;

    public static final int attrD = 0x7f010027;
    public static final int enterAnim = R.anim.fragment_enter;
    public static final int exitAnim = R.anim.fragment_exit;
    public static final int popEnterAnim = R.anim.fragment_pop_enter;
    public static final int popExitAnim = R.anim.fragment_pop_exit;
}
