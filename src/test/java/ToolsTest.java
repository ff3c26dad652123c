/*
 * Tests the aimed tools and the throwables from level 0's start. Each test drives the item with
 * keys and then checks the world's arrays. shoot and throwAt both face right, select the item and
 * press fire to start aiming. They wait for the aim to reach a column and confirm, then return
 * only once the aiming bit in entities[0] clears. The guards' fields begin at entities indexes 18
 * and 36.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The aimed tools (items 1, 2, 3) and the throwables (items 5, 6). */
public class ToolsTest extends InLevel {
    static final int GUARD = 18, UPPER_GUARD = 36;

    /** Aims item 1, 2 or 3 and launches it once the aim point has reached a cell column. */
    static void shoot(int item, int aimX) throws InterruptedException {
        Emu.faceRight();
        Emu.item(item);
        Emu.tap(Emu.FIRE);
        // Bit 0x20 of entities[0] marks aiming. The launch also waits for a non-zero viewState[16]
        // or viewState[17] and for the aim x in viewState[20], read in cells after >> 8, to reach
        // aimX.
        Emu.waitFor(() -> (Thief.entities[0] & 0x20) != 0 && (Thief.viewState[16] != 0 || Thief.viewState[17] != 0)
                && Thief.viewState[20] >> 8 >= aimX, 3000);
        // The launch is confirmed once any bit of 0x3000 shows in entities[0].
        Emu.confirm(() -> (Thief.entities[0] & 0x3000) != 0);
        Emu.waitFor(() -> (Thief.entities[0] & 0x20) == 0, 5000);
    }

    /** Throws item 5 or 6 so that it lands at about a cell column. */
    static void throwAt(int item, int x) throws InterruptedException {
        Emu.faceRight();
        Emu.item(item);
        Emu.tap(Emu.FIRE);
        // Throws use bit 0x4000 and the aim in viewState[14]. The aim is taken one column short,
        // at x - 1, so the item lands at about x.
        Emu.waitFor(() -> (Thief.entities[0] & 0x4000) != 0 && Thief.viewState[14] >> 8 >= x - 1, 5000);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> (Thief.entities[0] & 0x4000) == 0, 5000);
    }

    static void upstairs() throws InterruptedException {
        Emu.upstairs();
        Emu.walkTo(18);
    }

    @Test
    public void tool1PutsTheLampOutAndItsCellsGoDark() throws Exception {
        Emu.runTo(18);
        int darts = Thief.amounts[1];
        // The same index is read before and after the shot, so the change from -16 to 0 is the
        // lamp going out.
        assertEquals(-16, Thief.tileTypes[22 + Thief.viewState[11] * 8]);
        shoot(1, 0);
        assertEquals(0, Thief.blockTables[0][0] & 1);
        assertEquals(0, Thief.tileTypes[22 + Thief.viewState[11] * 8]);
        // One dart was spent.
        assertEquals(darts - 1, Thief.amounts[1]);
        assertEquals(1, Thief.puzzleState[3]);
    }

    @Test
    public void tool2MakesANoiseThatDrawsTheGuard() throws Exception {
        Emu.runTo(16);
        shoot(2, 23);
        Emu.waitFor(() -> Thief.entities[GUARD + 7] == 1, 3000);   // investigating
        assertEquals(16, Thief.animation);                          // its portrait
    }

    @Test
    public void tool3KnocksTheGuardOutAndItDropsItsLoad() throws Exception {
        upstairs();
        shoot(3, 0);
        assertEquals(9, Thief.entities[UPPER_GUARD + 4] & 0xFF);
        assertEquals(0x40, Thief.entities[UPPER_GUARD] & 0x40);
        // Field 6 becomes -1 once the guard no longer carries the cup, just as it does in the
        // pickpocket test.
        Emu.waitFor(() -> Thief.entities[UPPER_GUARD + 6] == -1, 2000);
        // Pickups take four ints each, so pickup 3 starts at 12 and its position is at 13, with
        // the column in the bits above 8.
        int cup = 3 * 4;   // pickup 3, the cup it carries
        assertEquals(0, Thief.pickups[cup] & 3);                 // shown and not taken
        assertEquals(23, Thief.pickups[cup + 1] >> 8);           // at the guard's feet
        assertEquals(1, Thief.puzzleState[8]);
    }

    @Test
    public void throwable5DistractsAndThrowable6Stuns() throws Exception {
        upstairs();
        throwAt(5, 23);
        assertEquals(7, Thief.entities[UPPER_GUARD + 7]);   // looking about
        assertEquals(1, Thief.puzzleState[9]);
        // The second throw waits until bit 0x80 of the guard clears after the distraction.
        Emu.waitFor(() -> (Thief.entities[UPPER_GUARD] & 0x80) == 0, 15000);
        throwAt(6, 23);
        // The stun leaves the same marks as tool 3: animation 9 and bit 0x40.
        assertEquals(9, Thief.entities[UPPER_GUARD + 4] & 0xFF);
        assertEquals(0x40, Thief.entities[UPPER_GUARD] & 0x40);
        assertEquals(1, Thief.puzzleState[7]);
    }
}
