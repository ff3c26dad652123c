import static org.junit.Assert.*;

import org.junit.Test;

/** Items in play (cycling, healing, looking ahead), pick-ups, reading, and the world's own motion. */
public class ItemsTest extends InLevel {
    static final int CIVILIAN = 54;

    @Test
    public void upAndDownCycleTheItemsAndHealAndLookAheadWork() throws Exception {
        Emu.item(2);
        assertEquals(0x80, Thief.viewState[2] & 0x80);   // stepped up: the HUD icon slides down
        Emu.tap(Emu.DOWN);
        assertEquals(1, Thief.viewState[2] & 0x1F);
        assertEquals(0, Thief.viewState[2] & 0x80);
        // Healing (item 4) fills the health and uses a bandage
        Thief.entities[15] = 0x35;
        Emu.item(4);
        int bandages = Thief.amounts[4];
        Emu.tap(Emu.FIRE);
        assertEquals(0x3f, Thief.entities[15] & 0xff);
        assertEquals(bandages - 1, Thief.amounts[4]);
        assertEquals(18, Thief.entities[4] & 0xFF);
        // Looking ahead (item 7) puts a cursor ahead that left and right move
        Emu.waitFor(() -> (Thief.entities[4] & 0xFF) == 0, 3000);
        Emu.item(7);
        Emu.tap(Emu.FIRE);
        assertEquals(0x800, Thief.entities[0] & 0x800);
        int x = Thief.viewState[14];
        Emu.tap(Emu.LEFT);
        assertEquals(x - 128, Thief.viewState[14]);
        assertEquals(3, Emu.px());
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> (Thief.entities[0] & 0x800) == 0, 2000);
    }

    @Test
    public void pickUpsShowTheirMessageAndCount() throws Exception {
        Emu.walkTo(6);
        Emu.tap(Emu.RIGHT);
        Emu.waitFor(() -> Thief.popup != null, 3000);
        assertEquals("Found gold ring", Emu.popup());
        assertEquals(1, Thief.pickups[0] & 1);
        Emu.closePopup();
        Emu.waitFor(() -> Thief.puzzleState[1] == 25, 2000);   // 1 of the 4 counted pickups
        int darts = Thief.amounts[1];
        Emu.runTo(16);
        Emu.tap(Emu.RIGHT);
        Emu.waitFor(() -> Thief.popup != null, 3000);
        assertEquals("Got light dart", Emu.popup());
        assertEquals(darts + 1, Thief.amounts[1]);
        Emu.closePopup();
    }

    @Test
    public void theSignReads() throws Exception {
        Emu.walkTo(5);
        assertEquals(0x60000, Thief.viewState[2] & 0xFFFF0000);
        Emu.tap(Emu.FIRE);
        assertEquals("A sign: the exit is to the right.", Emu.popup());
        Emu.closePopup();
    }

    @Test
    public void theCivilianRunsAndRaisesTheAlarm() throws Exception {
        Emu.runTo(34);
        Emu.waitFor(() -> Thief.entities[CIVILIAN + 7] == 3, 10000);   // running away
        Emu.waitFor(() -> Thief.entities[CIVILIAN + 7] == 6, 10000);   // the alarm
        assertEquals(Thief.entities[CIVILIAN + 1], Thief.entities[10]);
    }

    @Test
    public void theTimerRestartsTheAnimatedObject() throws Exception {
        Emu.waitFor(() -> (Thief.counters[3] & 0xFF) == 4, 5000);   // ran to its last frame and stopped
        Thread.sleep(500);
        assertEquals(4, Thief.counters[3] & 0xFF);
        Emu.waitFor(() -> (Thief.counters[3] & 0xFF) < 4, 5000);    // the timer started it again
    }
}
