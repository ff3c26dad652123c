import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** The end of a level: results, statistics, loot, shop, the next level; and the end of the game. */
public class LevelEndTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.start();
    }

    /** From level 0's start: the loot on the way, up the stairs, and on to the exit. */
    static void reachExit() throws InterruptedException {
        Emu.upstairs();
        Emu.holdUntil(Emu.LEFT, () -> Thief.state[11] == 4, 15000);
    }

    @Test
    public void exitLeadsThroughResultsStatisticsLootAndShopToTheNextLevel() throws Exception {
        ThiefMIDlet.unlockedLevels = 0;
        ThiefMIDlet.level = 0;
        Emu.newGame();
        Emu.play();
        reachExit();
        assertEquals(70, Thief.loot);   // the gold ring
        Emu.confirm(() -> Thief.state[11] == 5);
        Emu.waitFor(() -> ThiefMIDlet.widgets[12] != null, 2000);
        assertEquals("Loot found: 25%", Emu.widget(3));
        Emu.confirm(() -> Thief.state[11] == 6);
        // The shop's hint shows first (level hints are on), then the loot is paid
        assertEquals("Buy what you need with your money.", Emu.popup());
        Emu.closePopup();
        Emu.waitFor(() -> ThiefMIDlet.widgets[5] != null, 3000);
        assertEquals(70, Thief.money);
        assertEquals("Your loot is worth 70.", Emu.widget(5));
        Emu.confirm(() -> Thief.state[11] == 7);
        // Noise darts for 20
        Emu.tap(Emu.RIGHT);
        assertEquals(1, Thief.menuIndex);
        int darts = Thief.amounts[2];
        Emu.tap(Emu.FIRE);
        assertEquals(50, Thief.money);
        assertEquals(darts + 1, Thief.amounts[2]);
        Emu.closePopup();
        // Pebbles cost 60
        Emu.tap(Emu.DOWN);
        assertEquals(4, Thief.menuIndex);
        Emu.tap(Emu.FIRE);
        assertEquals("Not enough money.", Emu.popup());
        Emu.closePopup();
        // Flash powder is sold out before level 7
        Emu.tap(Emu.RIGHT);
        assertEquals(5, Thief.menuIndex);
        Emu.tap(Emu.FIRE);
        assertEquals("Sold out.", Emu.popup());
        Emu.closePopup();
        // Leaving the shop starts level 2, unlocked and saved
        Emu.tap(Emu.RIGHT);
        Emu.tap(Emu.DOWN);
        assertEquals(6, Thief.menuIndex);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> ThiefMIDlet.level == 2 && Thief.state != null && Thief.state[11] == 3, 10000);
        assertEquals(1, ThiefMIDlet.unlockedLevels);
        Thread.sleep(1000);   // the save follows the level's start
        ThiefMIDlet.level = 0;
        Thief.midlet.loadSave();
        assertEquals(2, ThiefMIDlet.level);
        assertEquals(50, Thief.money);
    }

    /** Saves the campaign at a level, as finishing the level before it does. */
    static void saveAt(int level, int money) {
        ThiefMIDlet.level = (byte) level;
        Thief.money = money;
        Thief.midlet.saveGame();
        Thief.money = 0;
    }

    @Test
    public void aSavedLevelIsContinuedAndANewGameOverItAsksFirst() throws Exception {
        saveAt(4, 40);
        Emu.show(5);
        Emu.choose(0, 6);
        Emu.tap(Emu.FIRE);   // Continue
        Emu.waitFor(() -> ThiefMIDlet.state == 13 && Thief.state[11] == 3, 10000);
        assertEquals(4, ThiefMIDlet.level);
        assertEquals(40, Thief.money);
        Emu.show(6);
        Emu.choose(1, 24);
        Emu.choose(0, 6);    // No
        Emu.choose(1, 24);
        Emu.tap(Emu.LEFT);   // Yes
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> ThiefMIDlet.state == 13 && Thief.state[11] == 3, 10000);
        assertEquals(0, ThiefMIDlet.level);
        assertEquals(0, Thief.money);
    }

    @Test
    public void finishingTheLastLevelCompletesTheGame() throws Exception {
        saveAt(14, 0);
        Emu.show(6);
        Emu.tap(Emu.FIRE);   // Continue
        // The second level file opens with the level menu, then the list briefing
        Emu.waitFor(() -> ThiefMIDlet.state == 13 && Thief.state[11] == 8, 10000);
        assertEquals("Briefing", Emu.widget(2));
        Emu.confirm(() -> Thief.state[11] == 3);
        Emu.confirm(() -> Thief.state[11] == 0);
        reachExit();
        Emu.confirm(() -> Thief.state[11] == 5);
        Emu.confirm(() -> ThiefMIDlet.state == 26);
        Emu.waitMenu();
        Emu.choose(0, 36);
        Emu.choose(0, 5);
        assertEquals(8, ThiefMIDlet.unlockedLevels);
        assertEquals(0x20, ThiefMIDlet.options & 0x20);
    }

    @Test
    public void aLevelPlayedFromLevelSelectLeavesTheCampaignSaveAlone() throws Exception {
        ThiefMIDlet.unlockedLevels = 8;
        saveAt(4, 40);
        Emu.show(23);
        Emu.move(1);
        Emu.tap(Emu.FIRE);   // level 2
        Emu.waitFor(() -> ThiefMIDlet.state == 13 && Thief.state != null && Thief.state[11] == 3, 10000);
        assertEquals(2, ThiefMIDlet.level);
        assertTrue(ThiefMIDlet.levelSelectMode);
        Emu.play();
        reachExit();
        Emu.confirm(() -> Thief.state[11] == 5);
        Emu.confirm(() -> ThiefMIDlet.state == 5);   // no shop: back to the main menu
        assertFalse(ThiefMIDlet.levelSelectMode);
        assertEquals(4, ThiefMIDlet.level);
        assertEquals(40, Thief.money);
    }
}
