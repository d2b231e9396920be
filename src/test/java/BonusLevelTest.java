/*
 * Plays level 3, takes the marker at x 610, finishes the level, and checks that stage 3 follows in
 * time mode with nothing collected. It then walks out and back until a junior boards, waits for
 * that junior to return to its start, and waits for the clock to run down to 0 and end in
 * take-off.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 6: after the marker, level 3 leads to the bonus level, played against a 30 s clock; boarded
 * juniors come back and count up, and the time running out ends the level.
 */
public class BonusLevelTest {
    @Test
    public void bonusLevelRunsAgainstTheClock() {
        Emulator.playLevel(3);
        Emulator.walkTo(610);
        assertTrue("marker taken", (Boolean) Emulator.get(Emulator.play(), "bonusUnlocked"));
        Emulator.finishLevel(610, 33, 110);
        Emulator.waitFor("the bonus level", 15000, () -> Emulator.state("stage") == 3
                && Emulator.state("phase") == Emulator.PLAY);
        assertTrue("time mode", (Boolean) Emulator.get(Emulator.play(), "timeMode"));
        assertEquals(0, Emulator.state("collectedCount"));

        Emulator.walkTo(220);
        Emulator.walkTo(8);
        Emulator.waitFor("a junior aboard", 5000, () -> Emulator.state("collectedCount") > 0);
        int[] juniors = (int[]) Emulator.get(Emulator.play(), "juniors");
        int boarded = 0;
        // Steps through the juniors array ten ints at a time until an entry's first slot holds 5,
        // taken as the boarded junior.
        while (juniors[boarded] != 5) {
            boarded += 10;
        }
        final int junior = boarded;
        // The junior counts as back once its first slot is 0 and slots 1 and 2 equal slots 8 and
        // 9.
        Emulator.waitFor("the junior back at its start", 7000, () -> juniors[junior] == 0
                && juniors[junior + 1] == juniors[junior + 8] && juniors[junior + 2] == juniors[junior + 9]);
        assertTrue("the clock runs", Emulator.state("timeLeft") < 30000);
        Emulator.waitFor("time out", 40000, () -> Emulator.state("phase") == Emulator.TAKE_OFF);
        assertEquals(0, Emulator.state("timeLeft"));
    }
}
