/*
 * Runs the title screen: a splash image for four seconds, then the title image, with the command
 * menu opening five seconds later or on any key or pointer release. Start with at least one saved
 * level first offers a list of saved levels. Resume, or start with nothing saved, restarts at
 * once. Help, about and score forms each return to whatever was current when they opened, through
 * previousDisplayable. A finished score goes through showNameEntry, the name form and cmdSave into
 * the high score table, then on to the score list. isFinished reports true once a restart has been
 * requested.
 */
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextField;

/**
 * 首页
 */
public class MainScreen extends GameScreen {
    /**
     * Set by cmdStart or cmdResume just before showChoice, which reads it to pick between the
     * level list and a direct restart, then resets it to MODE_NONE.
     */
    private int mode;
    private static final int MODE_NONE = 0;
    private static final int MODE_START = 1;
    private static final int MODE_RESUME = 2;

    /**
     * Exists only while the level list is on screen; any command from the list detaches it and
     * nulls it.
     */
    private List choiceList;
    /**
     * Level picked from the list, counted from 0; set to 0 when the list is backed out of or when
     * a restart skips the list.
     */
    private int selection;

    /**
     * Milliseconds summed from onUpdate deltas, driving both the splash phases and the menu
     * timeout; deactivate and showNameEntry park it at 100000 so the timed menu cannot fire.
     */
    private int timer = 0;
    private boolean started = false;
    private boolean finished;

    private Image splashImage;

    private int frames;
    private int frameTick;

    private boolean needsRedraw = true;

    private String infoText;

    private HighScoreTable scoreStore;
    private Image titleImage;
    private Form nameForm;
    private Form infoForm;
    private TextField nameField;
    /**
     * Screen that cmdBack returns to from an info form or the level list; nulled after each
     * return.
     */
    private Displayable previousDisplayable;

    private int pendingScore;
    private int pendingTable;

    private ScoreScreen formatter;

    public void setInfo(String text) {
        infoText = text;
    }

    public void setFormatter(ScoreScreen fmt) {
        formatter = fmt;
    }

    public int getSelection() {
        return selection;
    }

    private void showChoice() {
        // saveBytes[0] holds the number of saved levels; the list is offered only for a start with
        // one or more of them.
        if (mode == MODE_START && saveBytes[0] >= 1) {
            mode = MODE_NONE;

            choiceList = new List(super.midlet.getString(6), List.IMPLICIT);
            choiceList.addCommand(cmdPrev);
            choiceList.addCommand(cmdAccept);
            choiceList.setCommandListener(this);
            // Entries run from the highest saved level down to 1, so list index 0 is level
            // saveBytes[0]; with saveBytes[0] = 3 the entries read 3, 2, 1.
            for (int i = saveBytes[0]; i > 0; i--) {
                choiceList.append(super.midlet.getString(9) + " " + i, null);
            }

            Display d = Display.getDisplay(super.midlet);
            // Remembered so that backing out of the list returns to this screen rather than
            // leaving the list showing.
            previousDisplayable = d.getCurrent();
            d.setCurrent(choiceList);
        } else {
            selection = 0;
            // Passes true only for a start; resume and a start with no saves both end here.
            super.midlet.requestRestart(mode == MODE_START);
            finished = true;
            mode = MODE_NONE;
        }
    }

    public void resetTimer() {
        timer = 0;
    }

    public synchronized void commandAction(Command com, Displayable dis) {
        // The superclass handles the command first; the chain below then acts on it too.
        super.commandAction(com, dis);

        if (com == cmdQuit) {
            super.midlet.requestExit();
        } else if (dis == infoForm && com == cmdBack) {
            Display d = Display.getDisplay(super.midlet);
            // Coming back to the title restarts the menu timeout, so the menu opens again five
            // seconds later.
            if (previousDisplayable == this) {
                timer = 0;
            }
            d.setCurrent(previousDisplayable);
            previousDisplayable = null;
            infoForm = null;
        } else if (com == cmdStart) {
            mode = MODE_START;
            showChoice();
        } else if (com == cmdResume) {
            mode = MODE_RESUME;
            showChoice();
        } else if (com == cmdHelp) {
            infoForm = new Form("");
            infoForm.addCommand(cmdBack);
            infoForm.setCommandListener(this);
            infoForm.setTitle(super.midlet.getString(1));
            infoForm.append(infoText);

            Display d = Display.getDisplay(super.midlet);
            previousDisplayable = d.getCurrent();
            d.setCurrent(infoForm);
        } else if (com == cmdScores) {
            // scores
            Display d = Display.getDisplay(super.midlet);
            // Whatever is on screen now becomes the score list's back target.
            showInfo(d.getCurrent());
        } else if (com == cmdAbout) {
            infoForm = new Form("");
            infoForm.addCommand(cmdBack);
            infoForm.setCommandListener(this);
            infoForm.setTitle(super.midlet.getString(11));
            infoForm.append("客服信息\n电话:\n00000000\n邮箱:\nhelp@publisher.example\n\n" + "佐伊营救总动员II: " +
                    "绿色星球 v" + "1.0.0" + "\n版权" + " 2004 Example Studio\nwww.studio.example");

            Display d = Display.getDisplay(super.midlet);
            previousDisplayable = d.getCurrent();
            d.setCurrent(infoForm);
        } else if (com == cmdSave) {
            // Table and score come from showNameEntry, and the name comes from the name field. An
            // exception from save is discarded, and the score list is shown anyway.
            if (scoreStore != null) {
                // The name is limited to 10 characters by the field set up in initialize.
                scoreStore.addScore(pendingTable, nameField.getString(), pendingScore);
                try {
                    scoreStore.save();
                } catch (Exception e) {
                }
            }
            // Passing this makes back on the score list return to the title, not to the name form.
            showInfo(this);
        } else if (dis == choiceList) {
            Display d = Display.getDisplay(super.midlet);
            if (com == cmdBack) {
                selection = 0;
                if (previousDisplayable != null) {
                    d.setCurrent(previousDisplayable);
                } else {
                    d.setCurrent(this);
                }
                previousDisplayable = null;
            } else if (com == cmdPrev) {
                selection = 0;
                if (previousDisplayable != null) {
                    d.setCurrent(previousDisplayable);
                } else {
                    d.setCurrent(this);
                }
                previousDisplayable = null;
            } else {
                // Turns the reversed list index into a 0-based level: with saveBytes[0] = 3, index
                // 0 (entry 3) gives 2 and index 2 (entry 1) gives 0.
                selection = saveBytes[0] - choiceList.getSelectedIndex() - 1;
                d.setCurrent(this);
            }

            // The list is detached whatever the choice. Only a real pick, not cmdBack or cmdPrev,
            // finishes the screen and restarts.
            choiceList.removeCommand(cmdBack);
            choiceList.removeCommand(cmdPrev);
            choiceList.setCommandListener(null);
            choiceList = null;
            if (!(com == cmdBack) && (!(com == cmdPrev))) {
                finished = true;
                super.midlet.requestRestart(true);
            }
        }
    }

    /**
     * Lists stage 0 only. prev is where cmdBack returns.
     */
    private void showInfo(Displayable prev) {
        infoForm = new Form("");
        infoForm.addCommand(cmdBack);
        infoForm.setCommandListener(this);
        infoForm.setTitle(super.midlet.getString(2));

        // Builds one "rank. name - score" line per entry; formatter must already be set whenever
        // the table holds entries.
        String s = "";

        if (scoreStore != null) {
            int stage = 0;
            for (int i = 0; i < scoreStore.getCount(); i++) {
                s += "" + (i + 1) + ". ";
                s += scoreStore.getName(stage, i);
                s += " - ";
                s += formatter.formatInt(scoreStore.getScore(stage, i));
                s += "\n";
            }
        }

        infoForm.append(s);
        // Set after the form is built and just before it is shown, so cmdBack on this form returns
        // to prev.
        previousDisplayable = prev;
        Display.getDisplay(super.midlet).setCurrent(infoForm);
    }

    public void initialize(Object arg) throws Exception {
        super.initialize(arg);
        try {
            // A missing splash leaves this null, which skips the whole splash phase in onUpdate
            // and drawTitle.
            splashImage = Image.createImage("/splash.png");
        } catch (Exception e) {
            splashImage = null;
        }

        nameField = new TextField(super.midlet.getString(8), "", 10, TextField.ANY);
        nameField.setMaxSize(10);
        nameForm = new Form(super.midlet.getString(7));
        nameForm.addCommand(cmdSave);
        nameForm.setCommandListener(this);
        nameForm.append(nameField);
    }

    public void setStore(HighScoreTable hst) {
        scoreStore = hst;
    }

    public void activate() {
        try {
            super.commandMode = 4;
            updateEnterCommand();
            // A load failure is swallowed, leaving titleImage null, and drawTitle then draws
            // nothing at all, not even the splash.
            titleImage = Image.createImage("/title.png");
        } catch (Exception e) {
        }

        // Each activation clears finished, so isFinished stays false until the next restart
        // request.
        mode = MODE_NONE;
        finished = false;
        needsRedraw = true;
        super.activate();
    }

    public void restartTimer() {
        timer = 0;
    }

    public void onUpdate(int delta, int totalTime) {
        try {
            // frames counts 20 ms steps but resets the remainder, so a 35 ms delta adds one frame
            // and discards 35.
            frameTick += delta;
            // frames advances once each time the accumulated delta passes 20, and the remainder is
            // dropped.
            if (frameTick > 20) {
                frameTick = 0;
                frames++;
            }

            timer += delta;

            // While the splash exists, updates return early until timer reaches 4000. The splash
            // is then dropped and timer restarts, so the menu opens about 5000 ms after the splash
            // ends.
            if (splashImage != null) {
                needsRedraw = true;
                if (timer < 4000) {
                    return;
                }
                splashImage = null;
                timer = 0;
            }

            // Fires only on an update where timer lies within delta below 5000. Setting timer to
            // 100000 keeps it from firing.
            if (timer + delta >= 5000 && timer <= 5000 && !started) {
                showCommandMenu();
            }

            switch (mode) {
                case MODE_NONE:
                    break;
                case MODE_START:
                    break;
                case MODE_RESUME:
                    break;
            }

            needsRedraw = true;
        } catch (Exception e) {
        }

    }

    public void drawContent(Graphics g) {
        // Clears the 240 by 240 area to black on colour displays and white otherwise, only when a
        // redraw is pending.
        if (needsRedraw) {
            if (Display.getDisplay(super.midlet).isColor()) {
                g.setColor(0x000000);
            } else {
                g.setColor(0xffffff);
            }
            g.fillRect(0, 0, 240, 240);
        }

        if (needsRedraw) {
            needsRedraw = false;
            drawTitle(g);
        }
    }

    private void drawTitle(Graphics g) {
        if (titleImage == null) {
            return;
        }

        // Splash timing: blank for the first 1000 ms, splash shown from 1000 to 3000 ms, blank
        // again until onUpdate drops it at 4000.
        if (splashImage != null) {
            if (timer >= 3000) {
                if (Display.getDisplay(super.midlet).isColor()) {
                    g.setColor(0x000000);
                } else {
                    g.setColor(0xffffff);
                }
                g.fillRect(0, 0, 240, 240);

            } else if (timer >= 1000) {
                // Centres the image on a 240-pixel square; a 200-pixel-wide image lands at x = 20.
                int x = (240 - splashImage.getWidth()) / 2;
                int y = (240 - splashImage.getHeight()) / 2;

                g.drawImage(splashImage, x, y, Graphics.LEFT | Graphics.TOP);

            }

            return;
        }

        int x = (240 - titleImage.getWidth()) / 2;
        int y = (240 - titleImage.getHeight()) / 2;

        g.drawImage(titleImage, x, y, Graphics.LEFT | Graphics.TOP);
    }

    public void onKeyReleased(int keyCode, int gameAction) {
        // Any key release opens the command menu, without waiting for the timeout.
        showCommandMenu();
    }

    public void pointerReleased(int x, int y) {
        showCommandMenu();
    }

    public void deactivate() {
        super.deactivate();
        // Far past 5000, so the timed menu check in onUpdate stays false until timer is reset.
        timer = 100000;
        titleImage = null;
        splashImage = null;
    }

    /**
     * Stores the table and score for cmdSave on the name form, then shows name entry.
     */
    public void showNameEntry(int table, int score) {
        pendingScore = score;
        pendingTable = table;
        Display.getDisplay(super.midlet).setCurrent(nameForm);
        // Parks the timer so the title's timed menu does not open over the name form.
        timer = 100000;
    }

    public boolean isFinished() {
        return finished;
    }
}
