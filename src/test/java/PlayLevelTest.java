/*
 * Starts a new game from the menu, plays past the banners, and finishes the first stage by keys.
 * It then checks that the score is positive, that the next stage reaches play within 15 seconds,
 * and that the saved AppData record holds 2.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 3: level 1 played by keys, then the next level loads and progress is saved. */
public class PlayLevelTest {
    @Test
    public void rescueJuniorsTakeOffAndReachLevelTwo() throws Exception {
        Emulator.startAtMenu();
        Emulator.newGame(1);
        Emulator.skipBannersToPlay();
        // Stage indexes start at zero, so level 1 is stage 0.
        assertEquals(0, Emulator.state("stage"));
        Emulator.finishLevel(400, 33, 110);
        assertTrue("boarded juniors score", Emulator.play().getScore() > 0);
        Emulator.waitFor("level 2 in play", 15000,
                () -> Emulator.state("stage") == 1 && Emulator.state("phase") == Emulator.PLAY);
        assertEquals(2, Emulator.record("AppData", 1)[0]);
    }
}
