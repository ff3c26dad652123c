import static org.junit.Assert.*;

import org.junit.Test;

/** Moving in play: walk, run, turn, sneak, rest, the stairs, the camera and the HUD's values. */
public class MoveTest extends InLevel {

    static int anim() {
        return Thief.entities[4] & 0xFF;
    }

    static boolean facingLeft() {
        return (Thief.entities[4] & 0x100) != 0;
    }

    @Test
    public void walkTurnAndRun() throws Exception {
        int x = Thief.entities[1];
        Emu.tap(Emu.RIGHT);
        assertEquals(1, anim());
        Emu.waitFor(() -> anim() == 0, 2000);
        assertTrue(Thief.entities[1] > x);
        // A press against the facing turns first
        Emu.tap(Emu.LEFT);
        Emu.waitFor(() -> facingLeft() && anim() == 0, 2000);
        // A second press soon after the first runs
        ThiefMIDlet.game.keyPressed(Emu.LEFT);
        Thread.sleep(200);
        ThiefMIDlet.game.keyReleased(Emu.LEFT);
        Thread.sleep(50);
        Emu.holdUntil(Emu.LEFT, () -> anim() == 3, 2000);
    }

    @Test
    public void sneakingAndResting() throws Exception {
        // Item 0, one step up from the context action 8, is sneaking
        Emu.item(0);
        Emu.tap(Emu.FIRE);
        Emu.waitFor(() -> (Thief.entities[0] & 0x8) != 0, 2000);
        Emu.tap(Emu.RIGHT);
        assertEquals(11, anim());
        Emu.waitFor(() -> anim() == 10 || anim() == 0, 3000);
        Emu.item(8);   // changing the item leaves sneaking
        assertEquals(0, Thief.entities[0] & 0x8);
        // The action key rests; a direction stands up again
        Emu.waitFor(() -> anim() == 0, 2000);
        Emu.tap('0');
        Emu.waitFor(() -> (Thief.entities[0] & 0x2) != 0, 3000);
        assertEquals(13, anim());
        Emu.tap(Emu.LEFT);
        Emu.waitFor(() -> anim() != 13, 3000);
    }

    @Test
    public void stairsUpAndDownWithTheCameraFollowing() throws Exception {
        Emu.walkTo(11);
        Emu.faceRight();
        int camY = Thief.viewState[10];
        Emu.tap('3');
        assertEquals(1, Thief.entities[0] & 1);   // on the stairs
        Emu.holdUntil('3', () -> Emu.py() == 5, 5000);
        Emu.waitFor(() -> anim() == 0, 2000);
        assertEquals(15, Emu.px());
        Thread.sleep(500);
        assertTrue(Thief.viewState[10] < camY);
        Emu.tap(Emu.LEFT);
        Emu.waitFor(() -> facingLeft() && anim() == 0, 2000);
        Emu.tap('7');
        Emu.holdUntil('7', () -> Emu.py() == 9 && (Thief.entities[0] & 1) == 0, 5000);
    }

    @Test
    public void hudValuesFollowLightHealthLivesAndItem() throws Exception {
        assertEquals(0x3f, Thief.entities[15] & 0xff);   // 3 lives, full health
        assertEquals(8, Thief.viewState[2] & 0x1F);      // the context action
        assertEquals(0, Thief.entities[14] & 0xff00);     // in the dark
        Emu.runTo(23);
        Emu.waitFor(() -> (Thief.entities[14] & 0xff00) == 0xc000, 2000);   // under the lamp
        assertTrue(Thief.viewState[9] > 0);   // the camera followed
    }
}
