import static org.junit.Assert.*;

import org.junit.Before;
import org.junit.Test;

/** Upstairs: the code lock, the key and its chest, the pickpocket, and the passage down. */
public class UpstairsTest extends InLevel {
    static final int UPPER_GUARD = 36;

    @Before
    public void upstairs() throws Exception {
        Emu.upstairs();
    }

    @Test
    public void theLockOpensToItsCodeAndGivesItsReward() throws Exception {
        Emu.walkTo(21);
        assertEquals(0x70000, Thief.viewState[2] & 0xFFFF0000);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> (Thief.entities[0] & 0x20000) != 0, 2000);   // picking: the pins are drawn
        assertEquals(18, Thief.animation);
        Emu.hold(Emu.UP, 200);
        Emu.hold(Emu.RIGHT, 200);
        assertEquals(2, Thief.viewState[25] >> 16 & 0xFF);
        Emu.hold(Emu.DOWN, 200);
        Emu.waitFor(() -> Thief.popup != null, 2000);
        assertEquals(0, Thief.locks[0] & 1);
        assertEquals(1, Thief.pickups[4 * 4] & 1);   // the jade coin
        assertEquals("Found jade coin", Emu.popup());
        assertEquals(1, Thief.puzzleState[2]);
        Emu.closePopup();
    }

    @Test
    public void theKeyOpensTheChest() throws Exception {
        Emu.walkTo(25);
        assertEquals(0x60000, Thief.viewState[2] & 0xFFFF0000);   // it needs the key
        Emu.tap(Emu.FIRE);
        assertEquals("It needs the silver key.", Emu.popup());
        Emu.closePopup();
        Emu.walkTo(29);
        Emu.waitFor(() -> Thief.popup != null, 3000);
        assertEquals("Found silver key", Emu.popup());
        assertEquals(1, Thief.amounts[10]);
        Emu.walkTo(25);
        assertEquals(0x90000, Thief.viewState[2] & 0xFFFF0000);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> Thief.popup != null, 2000);
        assertEquals(0, Thief.locks[5] & 1);
        assertEquals(1, Thief.pickups[5 * 4] & 1);   // the glass chain
        assertEquals(0, Thief.amounts[10]);
        Emu.closePopup();
    }

    @Test
    public void anEmptyChestOpensToTheKey() throws Exception {
        Thief.locks[5 + 3] |= 0xFF;   // no reward
        Emu.walkTo(29);
        Emu.waitFor(() -> Thief.popup != null, 3000);
        Emu.walkTo(25);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> (Thief.locks[5] & 1) == 0, 2000);
        Emu.waitFor(() -> Thief.amounts[10] == 0, 2000);
    }

    @Test
    public void restingBehindTheIdleGuardPicksItsPocket() throws Exception {
        Emu.walkTo(22);
        Emu.faceRight();
        Emu.tap('0');
        Emu.waitFor(() -> (Thief.viewState[2] & 0xFFFF0000) == 0x50000, 3000);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> Thief.popup != null, 5000);
        assertEquals(-1, Thief.entities[UPPER_GUARD + 6]);
        assertEquals(1, Thief.pickups[3 * 4] & 1);   // the cup
        assertEquals(1, Thief.puzzleState[5]);
        Emu.closePopup();
    }

    @Test
    public void thePassageShowsItsRegionThenMovesThePlayerAndTheDialogueRuns() throws Exception {
        Emu.walkTo(28);
        assertEquals(0x10000, Thief.viewState[2] & 0xFFFF0000);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> (Thief.entities[0] & 0x200000) != 0, 3000);
        Emu.confirm(() -> Emu.px() == 36 && Emu.py() == 9);
        // The passage down shows the lower floor's region on the map; the upper one is hidden
        byte[] map = ThiefMIDlet.game.mapPixels;
        assertEquals(0x81, map[20 * 4 + 5] & 0xff);
        assertEquals(0, map[2] & 0x80);
        // Holding at the passage up shows the upper floor's region; a direction leaves it
        Emu.waitFor(() -> (Thief.entities[4] & 0xFF) == 0, 3000);
        Emu.confirm(() -> (Thief.entities[0] & 0x200000) != 0);
        assertEquals(0x82, map[2] & 0xff);
        // Two steps right, the dialogue: three lines, the camera on the lower guard
        Emu.holdUntil(Emu.RIGHT, () -> Thief.actorState != null, 5000);
        Emu.waitFor(() -> Thief.popup != null, 3000);
        assertEquals(0x201, Thief.actorState[2]);   // the camera's target: actor 1
        assertEquals("Guard: who goes there?", Emu.popup());
        Emu.closePopup();
        Emu.waitFor(() -> Thief.popup != null, 3000);
        assertEquals("You: nobody.", Emu.popup());
        Emu.closePopup();
        Emu.waitFor(() -> Thief.popup != null, 3000);
        Emu.closePopup();
        Emu.waitFor(() -> Thief.actorState == null, 10000);
    }
}
