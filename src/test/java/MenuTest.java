import static org.junit.Assert.*;

import org.junit.BeforeClass;
import org.junit.Test;

/** Start-up, the main menu and the pages reached from it. */
public class MenuTest {
    @BeforeClass
    public static void start() throws Exception {
        Emu.launch();
        // Loading filled its bar; each splash screen and the title leave on a key
        assertEquals(100, Thief.midlet.progress);
        Emu.tap('1');
        Emu.waitState(3);
        Emu.tap('1');
        Emu.waitState(4);
        assertEquals("Part 1", Emu.widget(1));
        Emu.tap('1');
        Emu.waitState(5);
        Emu.waitMenu();
    }

    @Test
    public void mainMenuMovesAndOpensEntries() throws Exception {
        Emu.show(5);
        assertEquals(0, ThiefMIDlet.selected);
        assertEquals("Play", Emu.widget(2));
        Emu.move(2);
        assertEquals(2, ThiefMIDlet.selected);
        Emu.move(-1);
        assertEquals(1, ThiefMIDlet.selected);
        Emu.tap(Emu.FIRE);
        assertTrue(ThiefMIDlet.slideOut != 0);
        Emu.waitState(7);
    }

    @Test
    public void helpPagesFollowEachOtherAndTheKeysPageScrolls() throws Exception {
        Emu.show(5);
        Emu.choose(2, 29);
        int[] pages = {10, 11, 12, 30};
        for (int page : pages) {
            Emu.choose(0, page);
        }
        // The keys page is taller than the screen: it has a scroll bar, and down scrolls it
        assertNotNull(ThiefMIDlet.widgets[0]);
        Emu.move(3);
        assertTrue(ThiefMIDlet.scrollPos > 0);
        Emu.tap(Emu.FIRE);
        Emu.waitState(31);
        Emu.waitMenu();
        Emu.choose(0, 33);
        Emu.choose(0, 5);
    }
}
