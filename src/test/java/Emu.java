import static org.junit.Assert.assertEquals;

import org.microemu.app.Headless;

/**
 * Starts the packaged suite (target/thief.jad) in MicroEmulator's headless launcher, with the
 * system class loader so that a test sees the game's static state, and drives the game canvas
 * with key events as the emulator's keypad would.
 */
class Emu {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, STAR = '*', POUND = '#';

    /** Starts the MIDlet in the emulator; it loads and shows its first splash screen. */
    static void launch() throws Exception {
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "--propertiesjad", "target/thief.jad", "ThiefMIDlet"});
        waitFor(() -> ThiefMIDlet.state == 2, 20000);
    }

    /** Starts the MIDlet once per test JVM and waits for the main menu. */
    static ThiefMIDlet start() throws Exception {
        if (Thief.midlet == null) {
            launch();
            while (ThiefMIDlet.state != 5) {
                tap('1');
                Thread.sleep(200);
            }
            // The first menu also opens the sound system, which can take a while
            waitFor(() -> ThiefMIDlet.slideIn == 0 && ThiefMIDlet.slideOut == 0, 30000);
            waitMenu();
        }
        return Thief.midlet;
    }

    interface Cond {
        boolean ok();
    }

    static void waitFor(Cond c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.ok()) {
            if (System.currentTimeMillis() > end) throw new AssertionError("timed out");
            Thread.sleep(20);
        }
    }

    static void waitState(int s) throws InterruptedException {
        waitFor(() -> ThiefMIDlet.state == s, 10000);
    }

    /** Waits until a menu's items have slid in and a paint has chosen the selection. */
    static void waitMenu() throws InterruptedException {
        waitFor(() -> ThiefMIDlet.slideIn == 0 && ThiefMIDlet.slideOut == 0, 10000);
        Thread.sleep(300);
    }

    /** Presses and releases a key; the game sees it on its next tick. */
    static void tap(int keyCode) throws InterruptedException {
        ThiefMIDlet.game.keyPressed(keyCode);
        Thread.sleep(30);
        ThiefMIDlet.game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Taps a key n times. */
    static void tap(int keyCode, int n) throws InterruptedException {
        for (int i = 0; i < n; i++) tap(keyCode);
    }

    /** Moves the menu selection down n items (up for negative n). */
    static void move(int n) throws InterruptedException {
        for (int i = 0; i < Math.abs(n); i++) {
            tap(n > 0 ? DOWN : UP);
            waitFor(() -> ThiefMIDlet.scrollPos == ThiefMIDlet.scrollTarget, 5000);
            Thread.sleep(150);
        }
    }

    /** Moves the menu selection down n items and confirms, then waits for the next state. */
    static void choose(int down, int nextState) throws InterruptedException {
        move(down);
        tap(FIRE);
        waitState(nextState);
        waitMenu();
    }

    /** Goes to a menu state the way the game's own menus do, between two ticks and paints. */
    static void show(int state) throws InterruptedException {
        synchronized (ThiefMIDlet.task) {
            ThiefMIDlet.paintLocked = true;
            while (ThiefMIDlet.painting) Thread.sleep(5);
            Thief.midlet.setState(state);
            ThiefMIDlet.paintLocked = false;
        }
        if (state != 39) waitMenu();
    }

    /** The text of the menu widget in slot i. */
    static String widget(int i) {
        return new String(ThiefMIDlet.widgets[i].chars);
    }

    /** The text of the message shown over the game. */
    static String popup() {
        return new String(Thief.popup.chars);
    }

    /** From the main menu: Play, New game; waits for the level's briefing. */
    static void newGame() throws InterruptedException {
        show(6);
        move(1);
        tap(FIRE);
        waitState(13);
        waitFor(() -> Thief.state != null && Thief.state[11] == 3, 10000);
    }

    /** Starts the current level again (the level-start state 39) and plays from its start. */
    static void restartLevel() throws InterruptedException {
        show(39);
        waitFor(() -> ThiefMIDlet.state == 13 && Thief.state[11] != 0, 10000);
        confirm(() -> Thief.state[11] == 3 || Thief.state[11] == 0);
        confirm(() -> Thief.state[11] == 0);
    }

    /** Picks an item (0..7, or 8 for the context action) with up, and waits out the change's lockout. */
    static void item(int index) throws InterruptedException {
        while ((Thief.viewState[2] & 0x1F) != index) {
            waitFor(() -> (Thief.viewState[2] & 0x60) == 0, 2000);
            tap(UP);
        }
        waitFor(() -> (Thief.viewState[2] & 0x60) == 0, 2000);
    }

    /** Confirms the briefing and waits for play. */
    static void play() throws InterruptedException {
        tap(FIRE);
        waitFor(() -> Thief.state[11] == 0, 5000);
    }

    /** The player's cell column and row. */
    static int px() {
        return Thief.entities[1] >> 8;
    }

    static int py() {
        return Thief.entities[2] >> 8;
    }

    /** Holds a key down for ms milliseconds. */
    static void hold(int keyCode, int ms) throws InterruptedException {
        ThiefMIDlet.game.keyPressed(keyCode);
        Thread.sleep(ms);
        ThiefMIDlet.game.keyReleased(keyCode);
        Thread.sleep(250);
    }

    /** Holds a key down until the game reaches a condition. */
    static void holdUntil(int keyCode, Cond c, long ms) throws InterruptedException {
        ThiefMIDlet.game.keyPressed(keyCode);
        try {
            waitFor(c, ms);
        } finally {
            ThiefMIDlet.game.keyReleased(keyCode);
        }
    }

    /** Walks the player along its row to a cell column, a step a tap, and waits for it to stand. */
    static void walkTo(int x) throws InterruptedException {
        for (int i = 0; i < 80; i++) {
            waitFor(() -> (Thief.entities[4] & 0xFF) == 0 || Thief.popup != null, 5000);
            closePopup();
            waitFor(() -> (Thief.entities[4] & 0xFF) == 0, 5000);
            if (px() == x) break;
            tap(px() < x ? RIGHT : LEFT);
        }
        assertEquals(x, px());
    }

    /** Runs along the row (the direction key held) to about a cell column, then steps onto it. */
    static void runTo(int x) throws InterruptedException {
        int key = px() < x ? RIGHT : LEFT;
        ThiefMIDlet.game.keyPressed(key);
        long end = System.currentTimeMillis() + 15000;
        while (Math.abs(px() - x) > 1 && Thief.popup == null && System.currentTimeMillis() < end) Thread.sleep(20);
        ThiefMIDlet.game.keyReleased(key);
        walkTo(x);
    }

    /** Confirms (again, if a press came too early) until the game reaches a condition. */
    static void confirm(Cond c) throws InterruptedException {
        for (int i = 0; i < 5 && !c.ok(); i++) {
            tap(FIRE);
            long end = System.currentTimeMillis() + 600;
            while (!c.ok() && System.currentTimeMillis() < end) Thread.sleep(20);
        }
        waitFor(c, 1000);
    }

    /** Faces right, if not already, and waits for the player to stand. */
    static void faceRight() throws InterruptedException {
        if ((Thief.entities[4] & 0x100) != 0) tap(RIGHT);
        waitFor(() -> (Thief.entities[4] & 0xFF) == 0, 2000);
    }

    /** From the lower floor: to the stair foot, up the stairs (the climb key held) to the upper floor. */
    static void upstairs() throws InterruptedException {
        runTo(11);
        faceRight();
        tap('3');
        holdUntil('3', () -> py() == 5, 5000);
        waitFor(() -> (Thief.entities[4] & 0xFF) == 0, 3000);
    }

    /** Closes a message over the game with confirm, once it has shown for a moment. */
    static void closePopup() throws InterruptedException {
        TextWidget shown = Thief.popup;
        if (shown == null) return;
        waitFor(() -> Thief.popup != shown || shown.scrollPos > 4, 3000);
        while (Thief.popup == shown) tap(FIRE);
    }
}
