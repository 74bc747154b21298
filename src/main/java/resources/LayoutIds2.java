package resources;

/**
 * Layout resource IDs in the 0x7f0d type range.
 */
public final class LayoutIds2 {

    public static final int layoutA = 0x7f0d0000;

    public static final int layoutB = 0x7f0d0003;
    public static final int mainMenu = R.menu.main_menu;
    public static final int offerStackMenu = R.menu.offer_stack_menu;
}
