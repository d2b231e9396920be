import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: a key on the splash brings the command List up as soon as the main screen runs. */
public class SplashSkipTest {
    @Test
    public void keyOnSplashOpensCommandListAtOnce() {
        Emulator.start();
        Emulator.key(Emulator.KEY_FIRE);
        Emulator.waitFor("the main screen", 5000, () -> GameMIDlet.instance != null
                && Emulator.get(GameMIDlet.instance, "thread") != null);
        long mainScreenRuns = System.currentTimeMillis();
        Emulator.waitForMenu();
        assertTrue("the List came up at once", System.currentTimeMillis() - mainScreenRuns < 1000);
    }
}
