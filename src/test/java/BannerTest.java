/*
 * Starts a new game at level 1 and follows the intro: each banner text is recorded when it begins
 * sliding in, a key shows it whole at once, and the loop repeats until the intro ends. The
 * recorded order is then checked and play must follow.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import org.junit.Test;

/** Job 2: the intro banners show in order, a key shows a coming banner whole, then the level loads. */
public class BannerTest {
    /**
     * Reads the play screen's banner by reflection; the callers check it for null.
     */
    static LevelBanner banner() {
        return (LevelBanner) Emulator.get(Emulator.play(), "messagePanel");
    }

    @Test
    public void introBannersInOrderThenLevel() {
        Emulator.startAtMenu();
        Emulator.newGame(1);
        ArrayList<String> shown = new ArrayList<String>();
        while (Emulator.state("phase") == Emulator.INTRO) {
            LevelBanner banner = banner();
            if (banner != null && !banner.isDone()) {
                String text = (String) Emulator.get(banner, "text");
                // A text is recorded only when it differs from the last one, so polling one banner
                // many times adds it once.
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                    shown.add(text);
                    Emulator.key(Emulator.KEY_OTHER);
                    // The key must finish the slide within 200 ms, so a banner that still moved
                    // would fail here.
                    Emulator.waitFor("the banner whole", 200, () -> banner.isDone());
                }
            }
            Thread.yield();
        }
        assertEquals("[任务:, 营救小佐伊, 目的地:, 绿色星球]", shown.toString());
        Emulator.waitFor("the level in play", 10000, () -> Emulator.state("phase") == Emulator.PLAY);
    }
}
