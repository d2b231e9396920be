import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * Job 3: the hero jumps up through the ledge of level 1 and lands on it, drops back through it with
 * down, and a touch right of the hero walks him right; moves wrap at the map's sides.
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

        int x = Emulator.heroX();
        Emulator.access().pointerPressed(PlayScreen.playerDrawX + 60, PlayScreen.playerDrawY + 10);
        Emulator.waitFor("walking right", 2000, () -> Emulator.heroX() > x + 20);
        Emulator.access().pointerReleased(PlayScreen.playerDrawX + 60, PlayScreen.playerDrawY + 10);
    }

    /** A 3x2 map of 10 px tiles, solid at row 0 column 2 and row 1 column 0, wraps at its sides. */
    @Test
    public void movesWrapAcrossTheMapsLeftAndRightEdges() {
        TileCollider collider = new TileCollider();
        collider.setMap(new byte[] {0, 0, 1, 1, 0, 0}, 3, 2, 10, 10, new byte[] {0, 1});
        collider.setShift(4);
        // a 5x10 px box at x 25 px steps 3 px right into column 0
        assertFalse("row 0 column 0 is free", collider.move(25 << 4, 0, 5 << 4, 10 << 4, 3 << 4, 0));
        assertTrue("row 1 column 0 is solid", collider.move(25 << 4, 10 << 4, 5 << 4, 10 << 4, 3 << 4, 0));
        assertEquals("stopped at the edge", 0, collider.getResultX());
        // at x 1 px it steps 3 px left into column 2
        assertFalse("row 1 column 2 is free", collider.move(1 << 4, 10 << 4, 5 << 4, 10 << 4, -3 << 4, 0));
        assertTrue("row 0 column 2 is solid", collider.move(1 << 4, 0, 5 << 4, 10 << 4, -3 << 4, 0));
        assertEquals("stopped at the edge", -1 << 4, collider.getResultX());
    }
}
