import org.junit.Before;
import org.junit.BeforeClass;

/** Tests in play: the MIDlet starts a new game once, and every test plays level 0 from its start. */
abstract class InLevel {
    @BeforeClass
    public static void startTheGame() throws Exception {
        Emu.start();
        Emu.newGame();
    }

    @Before
    public void fromTheStart() throws Exception {
        Thief.ammo = 3;
        Emu.restartLevel();
    }
}
