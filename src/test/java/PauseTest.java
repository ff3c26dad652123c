/*
 * Plays level 0 through the pause menu, which '*' opens. pauseAndChoose moves down a given number
 * of entries, presses fire and waits for the state that entry leads to. All tests share one game
 * started once. With names sorted ascending, the z-prefixed test that leaves for the main menu
 * runs last, after which no level is in play. Confirmations in this file take left then fire to
 * pick Yes.
 */
import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The pause menu in play, and the map and objectives screens it opens. */
@org.junit.FixMethodOrder(org.junit.runners.MethodSorters.NAME_ASCENDING)
public class PauseTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
        Emu.newGame();
        Emu.play();
    }

    /** Opens the pause menu with '*' and chooses an entry. */
    static void pauseAndChoose(int down, int nextState) throws InterruptedException {
        Emu.tap(Emu.STAR);
        // State 15 is the pause menu; the MIDlet pause test waits for the same state.
        Emu.waitState(15);
        Emu.waitMenu();
        Emu.move(down);
        Emu.tap(Emu.FIRE);
        Emu.waitState(nextState);
    }

    @Test
    public void resumeMapAndObjectivesReturnToTheLevel() throws Exception {
        Emu.walkTo(5);
        // Entry 0 resumes: the state is 13 again and the player is still at column 5.
        pauseAndChoose(0, 13);
        assertEquals(5, Emu.px());
        assertEquals(0, Thief.state[11]);
        pauseAndChoose(1, 13);
        assertEquals(1, Thief.state[11]);   // the map
        Emu.confirm(() -> Thief.state[11] == 0);
        // The map and the objectives are sub-states 1 and 2 of Thief.state[11], and confirming
        // them returns to sub-state 0.
        pauseAndChoose(2, 13);
        assertEquals(2, Thief.state[11]);   // the objectives
        assertEquals("Reach the exit.", Emu.widget(2));
        assertEquals("Take some loot.", Emu.widget(3));
        Emu.confirm(() -> Thief.state[11] == 0);
        assertEquals(5, Emu.px());
    }

    @Test
    public void restartAsksThenReloadsTheLevel() throws Exception {
        Emu.walkTo(6);
        // Entry 3 leads to a confirmation in state 40 before the level is reloaded.
        pauseAndChoose(3, 40);
        Emu.waitMenu();
        assertEquals("Leave this level?", Emu.widget(2));
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> ThiefMIDlet.state == 13 && Thief.state[11] == 3, 10000);
        // Column 3 is the start column, so the level began again.
        assertEquals(3, Emu.px());
        // Back in play, so the next test in name order finds a running level.
        Emu.play();
    }

    @Test
    public void pausingTheMidletInPlayOpensThePauseMenu() throws Exception {
        // pauseApp followed by startApp, as the platform calls them; resuming during play opens
        // the pause menu instead of the level.
        Thief.midlet.pauseApp();
        Thief.midlet.startApp();
        Emu.waitState(15);
        Emu.waitMenu();
        Emu.tap(Emu.FIRE);
        Emu.waitState(13);
    }

    @Test
    public void zLeavingForTheMainMenuAsksFirst() throws Exception {
        // Entry 4 asks in state 41, and Yes leads to state 5.
        pauseAndChoose(4, 41);
        Emu.waitMenu();
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.FIRE);
        Emu.waitState(5);
    }
}
