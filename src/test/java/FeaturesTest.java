import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Font;

import org.junit.Test;

/**
 * Job 5, on level 3: the commander speaks (a long text pages through), a message trigger shows its
 * line, the wobble tiles move when crossed, the leaves wall uncovers the hidden room and its marker
 * opens the bonus level.
 */
public class FeaturesTest {
    static byte tile(int x, int y) {
        TileMap map = (TileMap) Emulator.get(Emulator.play(), "tileMap");
        return map.getTiles()[x + y * map.getMapWidth()];
    }

    @Test
    public void commanderMessageWobbleHiddenRoomAndBonusMarker() {
        Emulator.playLevel(3);
        assertEquals(2, Emulator.state("stage"));

        Emulator.press(Emulator.KEY_RIGHT);
        Emulator.waitFor("the commander", 5000, () -> Emulator.state("phase") == Emulator.COMMANDER);
        Emulator.release(Emulator.KEY_RIGHT);
        assertEquals(11, Emulator.state("messageId"));
        Emulator.waitFor("play again", 5000, () -> {
            Emulator.key(Emulator.KEY_OTHER);
            Thread.sleep(50);
            return Emulator.state("phase") == Emulator.PLAY;
        });

        // a longer text keeps all its lines and pages through to its last page
        TextPager dialog = (TextPager) Emulator.get(Emulator.play(), "commanderDialog");
        Font font = (Font) Emulator.get(dialog, "font");
        int wrapWidth = (Integer) Emulator.get(dialog, "wrapWidth");
        TextPager pager = new TextPager(font, wrapWidth, (Integer) Emulator.get(dialog, "viewHeight"));
        // one word fills a line, whatever the font's widths, so each word is a line of its own
        String word = "佐";
        while (font.stringWidth(word + "佐") <= wrapWidth) {
            word += "佐";
        }
        StringBuilder text = new StringBuilder(word);
        for (int line = 1; line < 60; line++) {
            text.append(" ").append(word);
        }
        pager.wrapText(text.toString());
        assertEquals(60, Emulator.get(pager, "lineCount"));
        int perPage = (Integer) Emulator.get(pager, "linesPerPage");
        for (int page = 1; page * perPage < 60; page++) {
            assertTrue("page " + (page + 1), pager.canScrollDown());
        }
        assertFalse(pager.canScrollDown());

        Emulator.walkTo(250);
        assertEquals(26, Emulator.state("messageId"));
        assertTrue("the line is up", Emulator.state("messageTime") > 0);

        Emulator.walkTo(480);
        short[] wobble = (short[]) Emulator.get(Emulator.play(), "blinkTiles");
        assertTrue("the wobble tiles were kicked", wobble[1] > 0 && wobble[4] > 0);

        assertTrue("the room is covered", tile(31, 10) >= 10 && tile(31, 10) <= 13);
        Emulator.walkTo(550);
        Emulator.waitFor("the room open", 1000, () -> tile(31, 10) == 47 || tile(31, 10) == 48);
        int score = Emulator.play().getScore();
        Emulator.walkTo(610);
        Emulator.waitFor("the marker taken", 1000, () -> tile(31, 10) == 35);
        assertEquals(score + 5, Emulator.play().getScore());
        assertEquals("奖励关开启", GameMIDlet.getTip(Emulator.state("messageId")));
        assertTrue("the bonus level follows", (Boolean) Emulator.get(Emulator.play(), "bonusUnlocked"));
    }
}
