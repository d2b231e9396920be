import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Job 1: the splash gives way to the main screen, whose command List comes up by itself. */
public class StartTest {
    @Test
    public void splashThenMainScreenThenCommandList() {
        Emulator.start();
        assertTrue("splash first", Emulator.current() instanceof SplashCanvas);
        Emulator.waitFor("the main screen", 5000, () -> Emulator.current() instanceof MainScreen);
        Emulator.waitForMenu();
        javax.microedition.lcdui.List menu = (javax.microedition.lcdui.List) Emulator.current();
        assertEquals("新游戏", menu.getString(0));
        assertEquals("退出", menu.getString(menu.size() - 1));
    }
}
