/*
 * Tests the guard by polling its fields in the shared Thief.entities array while the game runs, so
 * each check waits with a timeout rather than driving the game. Every test starts from level 0's
 * start through InLevel. Health and lives share entities[15]: the low nibble is health and the
 * next nibble is lives, so 0x3f is 3 lives with 15 health.
 */
import static org.junit.Assert.*;

import org.junit.Test;

/** The guard: patrol, sight in the light, chase and strike; harm, death, respawn and game over. */
public class GuardTest extends InLevel {
    /**
     * The first index of the guard's fields in Thief.entities, so guard(1) reads entities[19].
     */
    static final int GUARD = 18;

    static int guard(int field) {
        return Thief.entities[GUARD + field];
    }

    @Test
    public void theGuardPatrolsBetweenItsTurningPoints() throws Exception {
        int x = guard(1);
        // Positions are compared in units of 256 per cell, as 21 << 8 shows, so x - 512 is two
        // cells to the left.
        Emu.waitFor(() -> guard(1) < x - 512, 20000);                  // walks left to x 20
        Emu.waitFor(() -> (guard(4) & 0x100) == 0 && guard(1) > (21 << 8), 20000);   // and back
        // Field 7 is 0 while patrolling; the chase test waits for it to become 2.
        assertEquals(0, guard(7));
    }

    @Test
    public void inTheLightTheGuardSeesChasesAndStrikes() throws Exception {
        Emu.runTo(23);
        Emu.waitFor(() -> (guard(0) & 0x4000) != 0, 20000);   // seen
        Emu.waitFor(() -> guard(7) == 2, 1000);               // chasing
        Emu.waitFor(() -> (Thief.entities[15] & 0xF) < 15, 20000);
        // From 0x3f, one strike takes health from 15 to 10, and the lives nibble stays 3.
        assertEquals(10, Thief.entities[15] & 0xF);           // one strike takes 5
        assertEquals(3, Thief.entities[15] >> 4 & 0xF);
    }

    @Test
    public void inTheDarkTheGuardPassesBy() throws Exception {
        Emu.runTo(19);
        Emu.tap('0');   // rest
        // A fixed sleep rather than a wait, because the test proves that nothing happens within
        // that time.
        Thread.sleep(12000);
        assertEquals(0, guard(0) & 0x4000);
        assertEquals(0x3f, Thief.entities[15] & 0xff);
    }

    @Test
    public void aLostLifeRespawnsAtTheSpawnPoint() throws Exception {
        Emu.runTo(23);
        // 0x21 is 2 lives and health 1.
        Thief.entities[15] = 0x21;   // two lives, almost no health
        // Bit 0x8000000 of entities[0] stays set during the death sequence, so the two waits catch
        // it rising and then falling.
        Emu.waitFor(() -> (Thief.entities[0] & 0x8000000) != 0, 25000);   // the death sequence
        Emu.waitFor(() -> (Thief.entities[0] & 0x8000000) == 0, 10000);
        assertEquals(3, Emu.px());
        assertEquals(9, Emu.py());
        // Lives went from 2 to 1.
        assertEquals(1, Thief.entities[15] >> 4 & 0xF);
        assertEquals(1, Thief.puzzleState[4]);
    }

    @Test
    public void losingTheLastLifeEndsTheGame() throws Exception {
        Emu.runTo(23);
        // The last life with health 1, so the next strike ends the game.
        Thief.entities[15] = 0x11;
        Emu.waitFor(() -> ThiefMIDlet.state == 37, 30000);
        Emu.waitMenu();
        assertEquals("Caught in levels 1 and 2.", Emu.widget(2));
        Emu.choose(0, 5);
    }
}
