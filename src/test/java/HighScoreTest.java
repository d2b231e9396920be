/*
 * Plays level 2: loses a life on the hurt tiles, wins it back with the pickup at x 330, loses one
 * to a hedgehog, then loses the rest. The ranking score opens the 高分 Form, where "bob" is typed
 * and saved. Both the 积分榜 list and a table newly read from HallOfFame must then show bob first,
 * above the default rows.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.TextField;

import org.junit.Test;

/**
 * Jobs 4, 10 and 13: a small enemy costs a life, a life pickup gives it back and scores, a ranking
 * score at game over opens name entry, 保存 stores the name in the table, the score list shows it
 * and the record store keeps it.
 */
public class HighScoreTest {
    @Test
    public void rankingScoreIsEnteredShownAndKept() throws Exception {
        Emulator.playLevel(2);

        Emulator.walkTo(0);
        Emulator.waitFor("a life lost", 5000, () -> Emulator.state("lives") == 2);
        Emulator.walkTo(330);
        Emulator.waitFor("the life back", 5000, () -> Emulator.state("lives") == 3);
        assertEquals(2, Emulator.play().getScore());
        byte[] tiles = ((TileMap) Emulator.get(Emulator.play(), "tileMap")).getTiles();
        assertEquals("the pickup is taken", 35, tiles[16 + 10 * 40]);
        // Waits out the protection after the pickup so that the next contact can cost a life.
        Emulator.waitFor("the hero hurtable again", 3000, () -> Emulator.state("invulnerableTime") <= 0);
        int[] hedgehog = (int[]) Emulator.get(Emulator.play(), "sprites");
        Emulator.waitFor("a hedgehog's sting", 20000, () -> {
            // Each round takes one short step toward the hedgehog, comparing sprites[1] with
            // playerX, until its sting brings lives down to 2.
            int toward = hedgehog[1] > Emulator.state("playerX") ? Emulator.KEY_RIGHT : Emulator.KEY_LEFT;
            // The condition holds at once, so the key stays down for only one 20 ms poll.
            Emulator.walkUntil(toward, "a step", () -> true);
            return Emulator.state("lives") == 2;
        });

        Emulator.walkTo(0);
        Emulator.waitFor("game over", 20000, () -> Emulator.state("phase") == Emulator.DYING);
        // Taken at game over, before name entry, so it is the score the table should rank.
        int score = Emulator.play().getScore();
        Emulator.waitFor("name entry", 20000, () -> Emulator.current() instanceof Form
                && ((Form) Emulator.current()).getTitle().equals("高分"));
        TextField name = (TextField) ((Form) Emulator.current()).get(0);
        assertEquals("输入姓名", name.getLabel());
        name.setString("bob");
        Emulator.command(GameScreen.cmdSave);
        Emulator.waitFor("the score list", 5000, () -> Emulator.current() instanceof Form
                && ((Form) Emulator.current()).getTitle().equals("积分榜"));
        String list = Emulator.formText();
        // Only the head and tail of the list are checked: bob's row, then default rows down to the
        // tenth.
        assertTrue(list, list.startsWith("1. bob - " + score + "\n2. aaa - 0\n"));
        assertTrue(list, list.endsWith("10. aaa - 0\n"));

        // A new table on HallOfFame reads record 1 back, so bob in row 0 shows that save reached
        // the store.
        HighScoreTable reread = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
        assertEquals("bob", reread.getName(0, 0));
        assertEquals(score, reread.getScore(0, 0));
        assertEquals("aaa", reread.getName(0, 1));
    }
}
