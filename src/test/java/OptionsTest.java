/*
 * Exercises the options page and the store that holds options and progress. Toggles are flipped
 * through the menu and then read back with loadSave; saveGame and loadSave round-trip the progress
 * fields; reset progress removes every record store; and the about screen's cheat code is checked
 * against the playing sound. All tests share one started MIDlet and the static fields of
 * ThiefMIDlet and Thief, so values set in one test stay in place for the next.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;
import org.junit.BeforeClass;
import org.junit.Test;

/** Options, reset progress, sound, and the saved game in record store "Thief1". */
public class OptionsTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    @Test
    public void togglesShowTheirValueAndAreSaved() throws Exception {
        Emu.show(7);
        assertEquals("Sound: on", Emu.widget(2));
        assertEquals("Level hints: on", Emu.widget(3));
        Emu.choose(0, 7);
        assertEquals("Sound: off", Emu.widget(2));
        // Turning sound off sets both low bits, so options & 3 reads 3.
        assertEquals(3, ThiefMIDlet.options & 3);
        Emu.choose(1, 7);
        assertEquals("Level hints: off", Emu.widget(3));
        // Start-up reads the options back from the store
        ThiefMIDlet.options = 0;
        assertTrue(Thief.midlet.loadSave());
        // This is the sound bits 3 plus 0x10 from turning hints off.
        assertEquals(0x13, ThiefMIDlet.options);
        Emu.choose(0, 7);
        Emu.choose(1, 7);
        // Toggling both again takes options from 0x13 back to 0.
        assertEquals(0, ThiefMIDlet.options);
    }

    @Test
    public void progressGoesToTheStoreAndComesBack() {
        ThiefMIDlet.options = 0x10;
        ThiefMIDlet.unlockedLevels = 3;
        ThiefMIDlet.level = 4;
        ThiefMIDlet.cheatFlags = 0x41;
        Thief.amounts[2] = 5;
        Thief.amounts[12] = 1;
        Thief.money = 300;
        Thief.loot = 25;
        Thief.ammo = 2;
        Thief.midlet.saveGame();
        // Clearing every field before loading shows that each asserted value comes back from the
        // store.
        ThiefMIDlet.options = ThiefMIDlet.unlockedLevels = ThiefMIDlet.level = 0;
        ThiefMIDlet.cheatFlags = 0;
        Thief.midlet.resetSave();
        assertTrue(Thief.midlet.loadSave());
        assertEquals(0x10, ThiefMIDlet.options);
        assertEquals(3, ThiefMIDlet.unlockedLevels);
        assertEquals(4, ThiefMIDlet.level);
        assertEquals(0x41, ThiefMIDlet.cheatFlags);
        assertEquals(5, Thief.amounts[2]);
        assertEquals(1, Thief.amounts[12]);
        assertEquals(300, Thief.money);
        assertEquals(25, Thief.loot);
        assertEquals(2, Thief.ammo);
    }

    @Test
    public void resetProgressAsksThenWipesTheStore() throws Exception {
        ThiefMIDlet.unlockedLevels = 2;
        ThiefMIDlet.cheatFlags = 1;
        ThiefMIDlet.options = 0x10;
        Thief.midlet.saveGame();
        Emu.show(7);
        Emu.choose(2, 25);
        // No is the default; left picks Yes
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.FIRE);
        Emu.waitState(7);
        assertEquals(0, ThiefMIDlet.unlockedLevels);
        assertEquals(0, ThiefMIDlet.cheatFlags);
        assertEquals(0, ThiefMIDlet.options);
        // MIDP's listRecordStores returns null when the MIDlet owns no record stores, so the store
        // itself was deleted and not just emptied.
        assertNull(RecordStore.listRecordStores());
    }

    @Test
    public void confirmPlaysItsSoundUnlessSoundIsOff() throws Exception {
        // The about screen's cheat code plays the game sound even with sound off
        Emu.show(9);
        for (int k : new int[] {'7', '8', '3', '8', '3', '1'}) Emu.tap(k);
        // Sound 3 is current right after the last key of the code.
        assertEquals(3, ThiefMIDlet.currentSound);
        Emu.show(5);
        Emu.choose(1, 7);   // the confirm sound replaced it
        assertEquals(9, ThiefMIDlet.currentSound);
        assertNotNull(ThiefMIDlet.players[0]);
        Emu.choose(0, 7);   // sound off
        Emu.show(9);
        for (int k : new int[] {'7', '8', '3', '8', '3', '1'}) Emu.tap(k);
        // With sound off, the code still sets sound 3, and the confirm that follows does not
        // replace it as the 9 did earlier.
        assertEquals(3, ThiefMIDlet.currentSound);
        Emu.move(1);
        Emu.tap(Emu.FIRE);
        Emu.waitState(5);
        assertEquals(3, ThiefMIDlet.currentSound);
        Emu.waitMenu();
        Emu.choose(1, 7);
        Emu.choose(0, 7);   // sound back on
        // Bit 0 is clear again, so sound is back on.
        assertEquals(0, ThiefMIDlet.options & 1);
    }
}
