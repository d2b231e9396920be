import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 2 from the pause menu: a new game started during the bonus level is played normally. */
public class NewGameFromBonusTest {
    @Test
    public void newGameAfterTheBonusLevelIsNotTimed() {
        Emulator.playLevel(3);
        Emulator.walkTo(610);
        Emulator.finishLevel(610, 33, 110);
        Emulator.waitFor("the bonus level", 15000, () -> Emulator.state("stage") == 3
                && Emulator.state("phase") == Emulator.PLAY);

        Emulator.command(GameScreen.cmdMenu);
        Emulator.waitForMenu();
        Emulator.newGame(1);
        Emulator.skipBannersToPlay();
        assertEquals(0, Emulator.state("stage"));
        assertTrue("no clock", !(Boolean) Emulator.get(Emulator.play(), "timeMode"));
    }
}
