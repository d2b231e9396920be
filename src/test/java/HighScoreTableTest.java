/*
 * Tests HighScoreTable directly on one three-row, higher-first table in its own store: rank order,
 * the last row dropping out, and scores reaching the store only after save.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The score table's rules: rank order, the last row dropping out, and what ranks at all. */
public class HighScoreTableTest {
    @Test
    public void scoresKeepRankOrderAndTheLastRowDropsOut() throws Exception {
        Emulator.start();
        HighScoreTable table = new HighScoreTable("RankRules", "aaa", 0, 1, 3, true);
        assertFalse("equal to the last row does not rank", table.isHighScore(0, 0));
        table.addScore(0, "low", 5);
        table.addScore(0, "high", 9);
        table.addScore(0, "mid", 7);
        assertEquals("high", table.getName(0, 0));
        assertEquals("mid", table.getName(0, 1));
        assertEquals("low", table.getName(0, 2));
        // Every row started at 0, and these three adds left 9, 7, 5, so 5 ties the last row and
        // fails the strict compare while 6 beats it.
        assertFalse(table.isHighScore(0, 5));
        assertTrue(table.isHighScore(0, 6));
        // 8 beats 7 at row 1, so mid moves down to row 2 and low drops out; the later 5 beats no
        // row and changes nothing.
        table.addScore(0, "new", 8);
        assertEquals("new", table.getName(0, 1));
        assertEquals(7, table.getScore(0, 2));
        table.addScore(0, "none", 5);
        assertEquals("mid", table.getName(0, 2));
        // Nothing has been saved yet, so a second table still reads the default 0.
        assertEquals("a new table starts from the store", 0,
                new HighScoreTable("RankRules", "aaa", 0, 1, 3, true).getScore(0, 0));
        table.save();
        assertEquals(9, new HighScoreTable("RankRules", "aaa", 0, 1, 3, true).getScore(0, 0));
    }
}
