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

    /** Goes to a menu state the way the game's own menus do. */
    static void show(int state) throws InterruptedException {
        Thief.midlet.setState(state);
        waitMenu();
    }

    /** The text of the menu widget in slot i. */
    static String widget(int i) {
        return new String(ThiefMIDlet.widgets[i].chars);
    }
}
