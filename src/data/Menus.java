/*
 * /a0 (221 bytes): the menu tables that ThiefMIDlet.setState copies at fixed offsets. Each entry
 * is a triple (text index, target state, layout): text -1 keeps a widget the code prepared;
 * target -1 hands the choice to the state's tick; layout 4 is static text, 5 a selectable item,
 * 6 a greyed item, and +0x10 / +0x20 put an item in the left / right half of a shared row (the
 * right one is selected first). The last 8 bytes are the level names' text indexes.
 */
class Menus {
    static final int KEEP = -1, HERE = -1;
    static final int TEXT = 4, ITEM = 5, GREY = 6, LEFT = 0x15, RIGHT = 0x25;

    static int pos;
    static final byte[] A0 = new byte[221];

    /** Starts the table at the offset that setState copies it from. */
    static void at(int offset) {
        if (pos != offset) throw new IllegalStateException("menu table at " + pos + ", not " + offset);
    }

    static void e(int text, int target, int layout) {
        A0[pos++] = (byte) text;
        A0[pos++] = (byte) target;
        A0[pos++] = (byte) layout;
    }

    static byte[] make() {
        at(0);   // state 5: main menu
        e(2, 6, ITEM);        // Play
        e(3, 7, ITEM);        // Options
        e(4, 29, ITEM);       // Help
        e(5, 9, ITEM);        // About
        e(6, 22, ITEM);       // Exit
        at(15);  // state 7: options; entries 0 and 1 are the sound and hint toggles setState builds
        e(KEEP, HERE, ITEM);
        e(KEEP, HERE, ITEM);
        e(7, 25, ITEM);       // Reset progress
        e(20, 5, ITEM);       // Back
        at(27);  // state 9: about; entries 0..2 are the name, vendor and version lines
        e(KEEP, HERE, TEXT);
        e(KEEP, HERE, TEXT);
        e(KEEP, HERE, TEXT);
        e(8, HERE, TEXT);
        e(20, 5, ITEM);       // Back
        at(42);  // state 29: help page 1
        e(30, HERE, TEXT);
        e(43, HERE, TEXT);
        e(9, 10, ITEM);       // Next
        at(51);  // state 10: help page 2
        e(31, HERE, TEXT);
        e(44, HERE, TEXT);
        e(9, 11, ITEM);
        at(60);  // state 11: help page 3
        e(32, HERE, TEXT);
        e(45, HERE, TEXT);
        e(9, 12, ITEM);
        at(69);  // state 12: help page 4
        e(33, HERE, TEXT);
        e(46, HERE, TEXT);
        e(9, 30, ITEM);
        at(78);  // state 30: help page 5, the keys
        e(34, HERE, TEXT);
        for (int t = 47; t <= 53; t++) e(t, HERE, TEXT);
        e(9, 31, ITEM);
        at(105); // state 31: help page 6
        e(35, HERE, TEXT);
        e(54, HERE, TEXT);
        e(9, 33, ITEM);
        at(114); // state 33: help page 7
        e(36, HERE, TEXT);
        e(55, HERE, TEXT);
        e(20, 5, ITEM);       // Back
        at(123); // state 6: play; with a saved level the code makes entry 0 selectable and sends entry 1 to 24
        e(10, 34, GREY);      // Continue
        e(11, 14, ITEM);      // New game
        e(12, 23, ITEM);      // Level select
        e(20, 5, ITEM);       // Back
        at(135); // state 23 while no level is unlocked
        e(13, HERE, TEXT);
        e(20, 6, ITEM);       // Back
        at(141); // state 24: new game over a saved one
        e(16, HERE, TEXT);
        e(14, 14, LEFT);      // Yes
        e(15, 6, RIGHT);      // No
        at(150); // state 15: pause; the code greys entry 1 while the level locks it
        e(21, HERE, ITEM);    // Resume
        e(22, 18, ITEM);      // Map
        e(24, 19, ITEM);      // Objectives
        e(26, 40, ITEM);      // Restart level (asks)
        e(27, 41, ITEM);      // Main menu (asks)
        at(165); // states 40 and 41: the code sets entry 1's target to 20 (restart) or 21 (leave)
        e(18, HERE, TEXT);
        e(14, 20, LEFT);      // Yes
        e(15, 16, RIGHT);     // No: back to the game
        at(174); // state 25: reset progress; the tick wipes on entry 1
        e(17, HERE, TEXT);
        e(14, HERE, LEFT);    // Yes
        e(15, HERE, RIGHT);   // No
        at(183); // state 26: game complete
        e(28, HERE, TEXT);
        e(9, 36, ITEM);
        at(189); // state 36: after the last level
        e(29, HERE, TEXT);
        e(27, 5, ITEM);       // Main menu
        at(195); // state 37: game over; the code puts the heading of the level's chapter in entry 0
        e(158, HERE, TEXT);
        e(27, 21, ITEM);      // Main menu
        at(201); // state 22: exit
        e(6, HERE, TEXT);
        e(19, HERE, TEXT);
        e(14, 38, LEFT);      // Yes: state 38 destroys the MIDlet
        e(15, 5, RIGHT);      // No
        at(213); // level select: the name of levels 0, 2, .., 14
        for (int l = 0; l < 8; l++) A0[pos++] = (byte) (Texts.LEVEL_NAME + l);
        return A0;
    }
}
