/*
 * Finishes level 3 with the juniors taken at x 400, so the marker at 610 is never reached, and
 * records each distinct banner text of the outro until the play screen stops running. It then
 * expects the five closing texts in order and a name-entry Form.
 */
import static org.junit.Assert.assertEquals;

import java.util.ArrayList;

import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Job 7: ending level 3 without the marker plays the closing banners, then name entry. */
public class GameCompleteTest {
    @Test
    public void lastLevelEndsWithClosingBanners() {
        Emulator.playLevel(3);
        Emulator.finishLevel(400, 33, 110);
        Emulator.waitFor("the closing banners", 10000, () -> Emulator.state("phase") == Emulator.OUTRO);
        ArrayList<String> shown = new ArrayList<String>();
        // No key is pressed in this loop, so each banner plays out in full.
        while (Emulator.play().isRunning()) {
            LevelBanner banner = BannerTest.banner();
            if (banner != null) {
                String text = (String) Emulator.get(banner, "text");
                if (shown.isEmpty() || !shown.get(shown.size() - 1).equals(text)) {
                    shown.add(text);
                }
            }
            Thread.yield();
        }
        assertEquals("[祝贺！, 任务完成!, 佐伊3:, 红色星球, 再见！]", shown.toString());
        Emulator.waitFor("name entry", 5000, () -> Emulator.current() instanceof Form);
    }
}
