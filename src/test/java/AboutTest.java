/*
 * Drives the running suite through Emu's key taps and menu moves and reads ThiefMIDlet's static
 * state. The about test checks the three info lines, then types a six-key code on the about screen
 * (state 9) that flips bit 0x40 of cheatFlags. The level select test first finds no unlocked
 * level, then types the code ending in 4 and finds all eight level names.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The about screen with its cheat codes, and the level select they unlock. */
public class AboutTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void aboutShowsTheSuiteAndACheatCodeTogglesAndSaves() throws Exception {
        Emu.show(5);
        Emu.choose(3, 9);
        assertEquals("Name: ThiefMIDlet", Emu.widget(2));
        assertEquals("Vendor: Local Developers", Emu.widget(3));
        assertEquals("Version: 1.3.6 31345 2005-09-13", Emu.widget(4));
        int before = ThiefMIDlet.cheatFlags;
        for (int k : new int[] {'7', '8', '3', '8', '3', '6'}) Emu.tap(k);
        // The code XORs the bit, so this holds whatever cheatFlags was before.
        assertEquals(before ^ 0x40, ThiefMIDlet.cheatFlags);
        ThiefMIDlet.cheatFlags = 0;
        // Clearing the flags and reading the save back proves that the toggle was stored, not only
        // set in memory.
        Thief.midlet.loadSave();
        assertEquals(before ^ 0x40, ThiefMIDlet.cheatFlags);
        for (int k : new int[] {'7', '8', '3', '8', '3', '6'}) Emu.tap(k);
        assertEquals(before, ThiefMIDlet.cheatFlags);
    }

    @Test
    public void levelSelectListsTheUnlockedLevels() throws Exception {
        Emu.show(6);
        Emu.choose(2, 23);
        assertEquals("No level is unlocked yet.", Emu.widget(2));
        // This leaves for state 6 so that the about screen can be shown for the unlock code.
        Emu.choose(0, 6);
        // Cheat 4 unlocks all eight
        Emu.show(9);
        for (int k : new int[] {'7', '8', '3', '8', '3', '4'}) Emu.tap(k);
        Emu.show(6);
        Emu.choose(2, 23);
        assertEquals(8, ThiefMIDlet.unlockedLevels);
        assertEquals("Level one", Emu.widget(2));
        assertEquals("Level eight", Emu.widget(9));
        assertEquals("Back", Emu.widget(10));
    }
}
