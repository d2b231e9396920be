/*
 * Opens the help, score list and about entries from the menu, reads each Form's text and returns
 * with the back command. All three tests share one MIDlet, started once, so each open begins by
 * waiting for the menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Form;

import org.junit.BeforeClass;
import org.junit.Test;

/** Jobs 9, 10 and 11: help, high scores and about are Forms whose 返回 goes back to the List. */
public class MenuFormsTest {
    @BeforeClass
    public static void startAtTheMenu() {
        Emulator.startAtMenu();
    }

    static String open(String label) {
        // The tests may run in any order, so this wait makes each one start from the command List.
        Emulator.waitForMenu();
        Emulator.select(label);
        Emulator.waitFor(label, 5000, () -> Emulator.current() instanceof Form);
        assertEquals(label, ((Form) Emulator.current()).getTitle());
        String text = Emulator.formText();
        Emulator.command(GameScreen.cmdBack);
        Emulator.waitForMenu();
        return text;
    }

    @Test
    public void help() {
        String text = open("指南");
        assertTrue(text, text.startsWith("控制\n") && text.contains("\n故事\n"));
    }

    @Test
    public void highScores() {
        String text = open("积分榜");
        assertTrue(text, text.startsWith("1. aaa - 0\n2. aaa - 0\n"));
        // Ten newline-ended rows split into ten parts; with nothing saved, each row is the default
        // name and 0.
        assertEquals(10, text.split("\n").length);
    }

    @Test
    public void about() {
        String text = open("关于");
        assertTrue(text, text.startsWith("客服信息\n"));
    }
}
