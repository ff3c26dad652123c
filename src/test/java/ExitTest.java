/*
 * Picks the exit entry, answers the question with left then fire, and waits up to five seconds for
 * the bridge to report a different MIDlet from the one started.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

/** Exit asks first, then the MIDlet is destroyed. */
public class ExitTest {
    @Test
    public void exitAsksThenDestroysTheMidlet() throws Exception {
        ThiefMIDlet midlet = Emu.start();
        Emu.choose(4, 22);
        assertEquals("Exit the game?", Emu.widget(3));
        Emu.tap(Emu.LEFT);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> MIDletBridge.getCurrentMIDlet() != midlet, 5000);
        // The state is a static field, so it can still be read after the MIDlet has gone.
        assertEquals(38, ThiefMIDlet.state);
    }
}
