/*
 * Sets ThiefMIDlet.cheatFlags directly, as the about screen's codes would, then checks each
 * cheat's effect in play. The effects are a free camera on soft key 2, # moving the camera to
 * another actor, items that are not used up, a level won on soft key 1, and alert guards with
 * flash powder that stuns no one.
 */
import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

/** The cheats play reads (set as the about screen's codes set them) and their keys. */
public class CheatsTest extends InLevel {
    /**
     * UPPER_GUARD is the guard's index into Thief.entities, whose bit 0x100 marks it alert and bit
     * 0x40 marks it stunned.
     */
    static final int SOFT1 = -21, SOFT2 = -22, UPPER_GUARD = 36;

    @After
    public void noCheats() {
        // The flags are static, so clearing them keeps a cheat from carrying into the next test.
        ThiefMIDlet.cheatFlags = 0;
    }

    @Test
    public void freeCameraPansWhileThePlayerStands() throws Exception {
        ThiefMIDlet.cheatFlags = 0x100;
        Emu.tap(SOFT2);
        assertTrue(ThiefMIDlet.cheatFlags < 0);   // bit 31: the free camera
        int cam = Thief.viewState[9];
        Emu.hold(Emu.RIGHT, 1000);
        // The view moves more than 512 units (two cells at 256 each), while the player stays on
        // column 3.
        assertTrue(Thief.viewState[9] > cam + 512);
        assertEquals(3, Emu.px());
        Emu.tap(SOFT2);
        assertEquals(0x100, ThiefMIDlet.cheatFlags);
    }

    @Test
    public void theCameraFollowsAnotherActor() throws Exception {
        ThiefMIDlet.cheatFlags = 0x20;
        Emu.tap(Emu.POUND);
        assertEquals(18, Thief.cameraMode);
        Thread.sleep(1000);
        assertTrue(Thief.viewState[9] > 10 << 8);   // the guard's part of the floor
        // Holding the task lock keeps a game tick from moving the camera between these writes and
        // the check.
        synchronized (ThiefMIDlet.task) {   // the guard near the map's left stop: the view rests on it
            Thief.entities[18 + 1] = 5 << 8;
            Thief.viewState[9] = -10000;
            ThiefMIDlet.game.updateCamera();
            // With the followed actor at cell 5 and the view far to the left, updateCamera clamps
            // the view to 0.
            assertEquals(0, Thief.viewState[9]);
        }
        Emu.tap(Emu.POUND);
        Emu.tap(Emu.POUND);
        Emu.tap(Emu.POUND);
        // Three more presses bring cameraMode back to 0.
        assertEquals(0, Thief.cameraMode);
    }

    @Test
    public void itemsDoNotRunOut() throws Exception {
        ThiefMIDlet.cheatFlags = 0x40;
        int bandages = Thief.amounts[4];
        Emu.item(4);
        Emu.tap(Emu.FIRE);
        assertEquals(18, Thief.entities[4] & 0xFF);
        assertEquals(bandages, Thief.amounts[4]);
    }

    @Test
    public void theSoftKeyWinsTheLevel() throws Exception {
        ThiefMIDlet.cheatFlags = 0x80;
        Emu.tap(SOFT1);
        Emu.waitFor(() -> Thief.state[11] == 4, 2000);
    }

    @Test
    public void alertGuardsAndHarmlessFlashPowder() throws Exception {
        ThiefMIDlet.cheatFlags = 0x8 | 0x4;
        // The level is restarted so that the new flags apply from its start, which sets bit 0x200
        // of state[0].
        Emu.restartLevel();
        assertEquals(0x200, Thief.state[0] & 0x200);
        Emu.waitFor(() -> (Thief.entities[UPPER_GUARD] & 0x100) != 0, 2000);   // every guard is alert
        ToolsTest.upstairs();
        ToolsTest.throwAt(6, 23);
        assertEquals(0, Thief.entities[UPPER_GUARD] & 0x40);   // not stunned
        // puzzleState[7] is the "Guards stunned" statistic, so no guard was counted as stunned.
        assertEquals(0, Thief.puzzleState[7]);
    }
}
