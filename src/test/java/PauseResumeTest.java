/*
 * Walks level 1 to x 90 and pauses with the menu command. It checks that the tick counter stands
 * still for 300 ms, then resumes and checks that phase, stage, position, score and lives are
 * unchanged.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Job 8: the soft key 菜单 pauses play and shows the List with 继续游戏, which resumes it. */
public class PauseResumeTest {
    @Test
    public void menuSoftKeyPausesAndResumeContinues() throws Exception {
        Emulator.playLevel(1);
        Emulator.walkTo(90);
        int x = Emulator.heroX();
        int score = Emulator.play().getScore();
        int lives = Emulator.state("lives");

        Emulator.command(GameScreen.cmdMenu);
        Emulator.waitForMenu();
        assertEquals("继续游戏", ((List) Emulator.current()).getString(0));
        // A tick count unchanged after 300 ms shows the game loop is stopped while the List shows.
        int ticks = Emulator.state("tickCount");
        Thread.sleep(300);
        assertEquals("paused", ticks, Emulator.state("tickCount"));

        Emulator.select("继续游戏");
        // Waiting for a tick past the paused count shows that the loop runs again before the state
        // is compared.
        Emulator.waitFor("play again", 5000, () -> Emulator.current() == Emulator.play()
                && Emulator.state("tickCount") > ticks);
        assertEquals(Emulator.PLAY, Emulator.state("phase"));
        assertEquals(0, Emulator.state("stage"));
        assertEquals(x, Emulator.heroX());
        assertEquals(score, Emulator.play().getScore());
        assertEquals(lives, Emulator.state("lives"));
    }
}
