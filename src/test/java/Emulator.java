import static org.junit.Assert.fail;

import java.io.File;
import java.lang.reflect.Field;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.StringItem;
import javax.microedition.rms.RecordStore;

import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/**
 * Starts the real MIDlet in MicroEmulator's headless runner inside the test JVM (one MIDlet per
 * JVM: surefire forks a new one for each test class) and plays it through the emulator's own key
 * and command dispatch.
 */
public class Emulator {
    public static final int KEY_LEFT = 52, KEY_RIGHT = 54, KEY_UP = 50, KEY_FIRE = 53, KEY_OTHER = 48;
    /** Play-screen phases (PlayScreen.onUpdate). */
    public static final int PLAY = 1, DYING = 2, TAKE_OFF = 3, INTRO = 4, OUTRO = 5, COMMANDER = 6;

    public static void start() {
        String emulatorDir = new File("emulator").getAbsoluteFile().toURI().toString();
        Headless.main(new String[] {"--classpath", emulatorDir, "--device", "device240/device.xml",
                "--appclassloader", "system", "GameMIDlet"});
        waitFor("the splash", 10000, () -> GameMIDlet.instance != null && current() != null);
    }

    public interface Condition {
        boolean holds() throws Exception;
    }

    public static void waitFor(String what, long millis, Condition condition) {
        long end = System.currentTimeMillis() + millis;
        try {
            while (!condition.holds()) {
                if (System.currentTimeMillis() > end) {
                    fail("timed out waiting for " + what);
                }
                Thread.sleep(5);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    static DisplayAccess access() {
        return MIDletBridge.getMIDletAccess(GameMIDlet.instance).getDisplayAccess();
    }

    public static Displayable current() {
        return Display.getDisplay(GameMIDlet.instance).getCurrent();
    }

    public static void press(int key) {
        access().keyPressed(key);
    }

    public static void release(int key) {
        access().keyReleased(key);
    }

    public static void key(int key) {
        press(key);
        release(key);
    }

    /**
     * A person's pause: the emulator switches screens through its event queue, and a command given
     * the moment a screen shows up can be lost.
     */
    static void settle() {
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** Picks a command on the current screen, as its soft key does. */
    public static void command(Command command) {
        settle();
        access().commandAction(command, current());
    }

    /** Selects the entry of the current List that has this label. */
    public static void select(String label) {
        settle();
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).equals(label)) {
                list.setSelectedIndex(i, true);
                access().commandAction(List.SELECT_COMMAND, list);
                return;
            }
        }
        fail("no entry " + label + " in " + list.getTitle());
    }

    public static boolean showsList(String title) {
        return current() instanceof List && ((List) current()).getTitle().equals(title);
    }

    /** The text of the current Form, its items joined. */
    public static String formText() {
        Form form = (Form) current();
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < form.size(); i++) {
            text.append(((StringItem) form.get(i)).getText());
        }
        return text.toString();
    }

    public static void waitForMenu() {
        // the loop thread shows the List once more for a key that skipped the splash
        waitFor("the command List", 15000, () -> showsList("佐伊II绿色星球") && !SplashCanvas.skipped);
    }

    /** Starts the MIDlet, skips the splash with a key and waits for the command List. */
    public static void startAtMenu() {
        start();
        key(KEY_FIRE);
        waitForMenu();
    }

    /** From the command List: new game, up to the level List. */
    public static void openLevelList() {
        select("新游戏");
        waitFor("the level List", 5000, () -> showsList("选择关卡"));
    }

    /** From the command List: new game, then the level with this number. */
    public static void newGame(int level) {
        openLevelList();
        pickLevel(level);
    }

    /** Picks the level from the level List and waits for the new game's intro. */
    public static void pickLevel(int level) {
        select("关卡 " + level);
        waitFor("the intro", 5000, () -> current() == play() && state("phase") == INTRO);
    }

    public static Object get(Object owner, String name) {
        try {
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    public static PlayScreen play() {
        return (PlayScreen) get(GameMIDlet.instance, "playScreen");
    }

    public static int state(String name) {
        return ((Integer) get(play(), name)).intValue();
    }

    /** Pixels from the map's left edge to the hero's. */
    public static int heroX() {
        return state("playerX") >> 4;
    }

    /**
     * Starts the MIDlet and a new game at this level, as if it had been reached before, and skips
     * to play.
     */
    public static void playLevel(int level) {
        startAtMenu();
        GameScreen.saveBytes[0] = (byte) level;
        newGame(level);
        skipBannersToPlay();
    }

    /** Skips the banners with keys until the level is in play. */
    public static void skipBannersToPlay() {
        waitFor("play", 20000, () -> {
            if (state("phase") == INTRO || state("phase") == OUTRO) {
                key(KEY_OTHER);
            }
            return state("phase") == PLAY;
        });
    }

    /**
     * Walks until the hero's left edge passes x, closing each commander dialog with a key on the
     * way.
     */
    public static void walkTo(int x) {
        final int key = x > heroX() ? KEY_RIGHT : KEY_LEFT;
        walkUntil(key, "the hero at x " + x, () -> key == KEY_RIGHT ? heroX() >= x : heroX() <= x);
    }

    public static void walkUntil(int key, String what, Condition condition) {
        press(key);
        waitFor(what, 10000, () -> {
            Thread.sleep(20);
            if (state("phase") == COMMANDER) {
                key(KEY_OTHER);
                Thread.sleep(50);
            }
            return condition.holds();
        });
        release(key);
    }

    /** Collects the juniors, brings them to the rocket and flies off from the ship. */
    public static void finishLevel(int juniorsAt, int rocketX, int shipX) {
        walkTo(juniorsAt);
        walkTo(rocketX);
        waitFor("the juniors aboard", 10000, () -> state("collectedCount") == state("requiredCount"));
        walkTo(shipX);
        press(KEY_FIRE);
        waitFor("take-off", 5000, () -> state("phase") == TAKE_OFF);
        release(KEY_FIRE);
    }

    public static byte[] record(String store, int id) throws Exception {
        RecordStore records = RecordStore.openRecordStore(store, false);
        try {
            return records.getRecord(id);
        } finally {
            records.closeRecordStore();
        }
    }
}
