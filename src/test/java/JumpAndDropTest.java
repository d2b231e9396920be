import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * Job 3: the hero jumps up through the ledge of level 1 and lands on it, drops back through it with
 * down, and a touch right of the hero walks him right.
 */
public class JumpAndDropTest {
    static int feet() {
        return Emulator.state("playerY") >> 4;
    }

    @Test
    public void jumpOntoTheLedgeDropThroughItAndWalkByTouch() {
        Emulator.playLevel(1);
        Emulator.walkTo(400);
        assertEquals("on the ground", 220, feet());
        Emulator.press(Emulator.KEY_UP);
        Emulator.waitFor("up in the air", 2000, () -> feet() < 160);
        Emulator.release(Emulator.KEY_UP);
        Emulator.waitFor("on the ledge", 3000, () -> feet() == 160 && Emulator.state("playerState") == 0);

        Emulator.press(56);
        Emulator.waitFor("dropping", 2000, () -> feet() > 160);
        Emulator.release(56);
        Emulator.waitFor("back on the ground", 3000, () -> feet() == 220 && Emulator.state("playerState") == 0);

        System.out.println("hud " + PlayScreen.hudX + " " + PlayScreen.hudY);
        int x = Emulator.heroX();
        Emulator.access().pointerPressed(PlayScreen.hudX + 60, PlayScreen.hudY + 10);
        Emulator.waitFor("walking right", 2000, () -> Emulator.heroX() > x + 20);
        Emulator.access().pointerReleased(PlayScreen.hudX + 60, PlayScreen.hudY + 10);
    }
}
