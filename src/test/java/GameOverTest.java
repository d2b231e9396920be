import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 4: hurt tiles cost lives; losing the last ends the game, and a score of 0 does not rank. */
public class GameOverTest {
    @Test
    public void hurtTilesEndTheGameAndANonRankingScoreGoesToTheMainScreen() {
        Emulator.playLevel(2);
        assertEquals(1, Emulator.state("stage"));
        assertEquals(3, Emulator.state("lives"));

        Emulator.walkTo(0);
        Emulator.waitFor("a life lost", 5000, () -> Emulator.state("lives") == 2);
        Emulator.waitFor("game over", 10000, () -> Emulator.state("phase") == Emulator.DYING);
        assertEquals(0, Emulator.state("lives"));
        Emulator.waitFor("the main screen", 6000, () -> Emulator.current() instanceof MainScreen);
        assertTrue("the game is finished", !Emulator.play().isRunning());
    }
}
