import static org.junit.Assert.*;

import java.lang.reflect.Method;
import javax.microedition.lcdui.Image;
import org.junit.BeforeClass;
import org.junit.Test;

/** The one-program build: the suite starts in the emulator and the joined parts work together. */
public class BuildTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void pngBuiltFromRawRowsDecodes() {
        byte[] rows = {0x12, 0x31, 0x23, 0x12};   // 4 x 2 pixels at 4 bits
        byte[] png = ThiefMIDlet.buildPng(4, 2, 4, rows, 0, 0, new byte[] {0, 0, 0, 1, 2, 3, 4, 5, 6, 7, 8, 9}, true, false);
        Image image = Image.createImage(png, 0, png.length);
        assertEquals(4, image.getWidth());
        assertEquals(2, image.getHeight());
    }

    @Test
    public void rleExpandsRuns() throws Exception {
        Method decode = Thief.class.getDeclaredMethod("decodeRle", byte[].class, byte[].class, int.class, int.class);
        decode.setAccessible(true);
        byte[] out = new byte[7];
        decode.invoke(ThiefMIDlet.game, out, new byte[] {5, 24, 4, 9, 24, 1, 24, 7}, 0, 8);
        assertArrayEquals(new byte[] {5, 9, 9, 9, 9, 24, 7}, out);
    }

    /** A trigger on state[0]: the tests are "flags & mask == value", then the tokens. */
    static byte[] trigger(int props, int... tokens) {
        java.io.ByteArrayOutputStream o = new java.io.ByteArrayOutputStream();
        int[] head = {props, 0, tokens.length};
        for (int v : head) for (int k = 24; k >= 0; k -= 8) o.write(v >> k);
        for (int t : tokens) {
            if (t >= 0x80) {
                o.write(t);
                continue;
            }
            o.write(new byte[] {0, 0, 0}, 0, 3);   // test 0 (mask) on table 0, record 0
            for (int k = 24; k >= 0; k -= 8) o.write(t >> k);   // value
            for (int k = 24; k >= 0; k -= 8) o.write(t >> k);   // mask
        }
        return o.toByteArray();
    }

    static final int TRUE = 1, FALSE = 2, AND = 0x80, OR = 0x81;

    /** Runs one trigger whose action sets bit 0x40 of state[0], which starts as 1; true if it fired. */
    static boolean fires(byte[] trigger) {
        Thief.state = new int[18];
        Thief.state[0] = 1;
        Thief.animTables = new int[][] {Thief.state};
        // One command 0 on table 0, record 0: set 0x40, clear nothing
        Thief.scriptAlt = new byte[] {1, 0, 0, 0, 0, 0, 0, 0x40, 0, 0, 0, 0};
        Thief.extraData = trigger;
        ThiefMIDlet.game.runScript();
        return (Thief.state[0] & 0x40) != 0;
    }

    @Test
    public void scriptConditionsFoldAsPostfixAndOr() {
        // flags & 1 == 1 holds (TRUE); flags & 2 == 2 does not (FALSE)
        assertTrue(fires(trigger(0, TRUE)));
        assertFalse(fires(trigger(0, FALSE)));
        assertTrue(fires(trigger(0, TRUE, FALSE, OR)));
        assertFalse(fires(trigger(0, TRUE, FALSE, AND)));
        assertTrue(fires(trigger(0, TRUE, FALSE, AND, TRUE, OR)));
        assertFalse(fires(trigger(0, TRUE, FALSE, OR, FALSE, AND)));
    }

    @Test
    public void oneShotTriggerFiresOnce() {
        byte[] t = trigger(2, TRUE);
        assertTrue(fires(t));
        assertEquals(3, t[3]);   // the trigger marked itself done
        assertFalse(fires(t));
    }
}
