/*
 * Quits from the menu, then waits up to five seconds for the loop thread to end and for the bridge
 * to drop the MIDlet.
 */
import org.junit.Test;
import org.microemu.MIDletBridge;

/** Job 12: 退出 stops the loop thread and destroys the MIDlet. */
public class QuitTest {
    @Test
    public void quitStopsTheLoopAndDestroysTheMidlet() {
        Emulator.startAtMenu();
        // Captured before quitting, so the wait below checks this same thread.
        Thread loop = (Thread) Emulator.get(GameMIDlet.instance, "thread");
        Emulator.select("退出");
        Emulator.waitFor("the loop to stop", 5000, () -> !loop.isAlive());
        Emulator.waitFor("the MIDlet destroyed", 5000,
                () -> MIDletBridge.getCurrentMIDlet() != GameMIDlet.instance);
    }
}
