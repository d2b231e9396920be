/*
 * Checks that the level List first holds only level 1 and that its back command returns to the
 * menu. It then finishes level 1 and, once stage 1 is reached, checks that the List offers level 2
 * first and that picking it starts a new game at stage 1 with score 0.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.List;

import org.junit.Test;

/** Jobs 2 and 13: 返回 leaves the level List; once level 2 is reached, the level List offers it and picking it starts it. */
public class LevelSelectTest {
    @Test
    public void levelListGrowsWithProgress() {
        Emulator.startAtMenu();
        Emulator.openLevelList();
        assertEquals(1, ((List) Emulator.current()).size());
        Emulator.command(GameScreen.cmdPrev);
        Emulator.waitForMenu();
        Emulator.newGame(1);
        Emulator.skipBannersToPlay();
        Emulator.finishLevel(400, 33, 110);
        Emulator.waitFor("level 2", 15000, () -> Emulator.state("stage") == 1);

        Emulator.command(GameScreen.cmdMenu);
        Emulator.waitForMenu();
        Emulator.openLevelList();
        List levels = (List) Emulator.current();
        // The reached level is listed first, ahead of level 1.
        assertEquals("关卡 2", levels.getString(0));
        assertEquals("关卡 1", levels.getString(1));
        Emulator.pickLevel(2);
        Emulator.skipBannersToPlay();
        assertEquals(1, Emulator.state("stage"));
        assertEquals("a new game", 0, Emulator.play().getScore());
    }
}
