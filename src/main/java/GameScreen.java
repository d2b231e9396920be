/*
 * Base canvas that gives subclasses timing, a command menu and a small save record. Static
 * commands and a record in the "AppData" RecordStore are created by the first initialize call and
 * shared by every later instance. Commands are kept in a Vector sorted by priority and shown as an
 * implicit List instead of soft keys, apart from the single Menu or Enter key that
 * updateEnterCommand adds. gameLoop, called repeatedly by the midlet's thread, advances a smoothed
 * clock, calls onUpdate and repaints while unpaused. It then acts on menu and enter requests that
 * key, visibility or command events have set. setMidlet must come before initialize, which reads
 * strings through the midlet.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.List;
import javax.microedition.rms.RecordStore;

public class GameScreen
  extends Canvas
  implements CommandListener
{
  /**
   * Mode 3 adds the soft-key cmdMenu and mode 4 adds cmdEnter; any other value adds neither.
   */
  public int commandMode = 4;
  /**
   * pause() sets this to true and resumeGame() clears it. While it is true, gameLoop skips
   * updates and painting.
   */
  private boolean paused = true;
  public GameMIDlet midlet;
  /**
   * paint draws subclass content only while this is true and otherwise fills the screen with a
   * plain color.
   */
  public boolean active = false;
  // ring buffer used to smooth the frame time
  private int[] frameTimes = new int[5];
  /**
   * The smoothed frame time, in milliseconds, that gameLoop passes to onUpdate.
   */
  private int frameDelta = 20;
  private int slotIndex = 0;
  private int initialDelta = 20;
  /**
   * Caps a single measured frame, so a long stall counts as at most 500 ms.
   */
  private int maxDelta = 500;
  /**
   * Total of the capped frame times since the last activate.
   */
  private int elapsed = 0;
  public static Command cmdStart;
  public static Command cmdResume;
  public static Command cmdHelp;
  public static Command cmdQuit;
  public static Command cmdBack;
  public static Command cmdPrev;
  public static Command cmdAccept;
  private Command cmdEnter;
  private Command cmdOk;
  public static Command cmdAbout;
  public static Command cmdScores;
  public static Command cmdSave;
  public static Command cmdMenu;
  /**
   * Mirrors record 1 of "AppData"; updateSaveLevel compares byte 0 with the level passed in.
   */
  public static byte[] saveBytes = { 1, 1, 1 };
  /**
   * Static, so one value decides for every screen whether refreshCommands lists cmdResume.
   */
  public static boolean gameStarted = false;
  private List commandList;
  private Vector commands;
  private Command cancelCommand;
  /**
   * Kept so that selections in the command list can be forwarded as commands of this canvas.
   */
  private CommandListener listener;
  /**
   * Set from event callbacks and cleared in gameLoop on the loop thread, which pauses and opens
   * the list.
   */
  public static boolean menuRequested = false;
  public static boolean enterRequested = false;
  private long lastTime;
  
  /**
   * Only ever raises the stored level. For example, stored 3 with level 5 saves 5, while level 2
   * changes nothing. The byte cast wraps values above 127.
   */
  public void updateSaveLevel(int level)
  {
    if (saveBytes[0] < level)
    {
      saveBytes[0] = ((byte)level);
      saveData();
    }
  }
  
  public GameScreen() {}
  
  public void setMidlet(GameMIDlet midlet)
  {
    this.midlet = midlet;
  }
  
  public void initialize(Object unused)
    throws Exception
  {
    // Each instance gets its own list and OK command, but the shared commands below are built only
    // once.
    this.commandList = new List("佐伊II绿色星球", List.IMPLICIT);
    this.cmdEnter = new Command("进入", Command.SCREEN, 1);
    this.cmdOk = new Command("确定", Command.OK, 1);
    this.commandList.addCommand(this.cmdOk);
    this.commandList.setCommandListener(this);
    this.commands = new Vector();
    if (cmdStart == null)
    {
      try
      {
        RecordStore store = RecordStore.openRecordStore("AppData", true);
        // An empty store gets the defaults as record 1; otherwise record 1 replaces the defaults.
        // Any error keeps the defaults and continues.
        if (store.getNumRecords() == 0)
        {
          store.addRecord(saveBytes, 0, saveBytes.length);
        }
        else
        {
          saveBytes = store.getRecord(1);
        }
        store.closeRecordStore();
      }
      catch (Exception exception)
      {
        exception.printStackTrace();
      }
      cmdSave = new Command(this.midlet.getString(4), Command.OK, 1);
      cmdBack = new Command(this.midlet.getString(5), Command.BACK, 2);
      cmdPrev = new Command("返回", Command.BACK, 2);
      cmdAccept = new Command("确定", Command.BACK, 2);
      cmdResume = new Command(this.midlet.getString(0), Command.SCREEN, 1);
      cmdStart = new Command(this.midlet.getString(10), Command.SCREEN, 2);
      cmdScores = new Command(this.midlet.getString(2), Command.SCREEN, 5);
      cmdHelp = new Command(this.midlet.getString(1), Command.SCREEN, 6);
      cmdAbout = new Command(this.midlet.getString(11), Command.SCREEN, 7);
      cmdQuit = new Command(this.midlet.getString(3), Command.EXIT, 8);
      cmdMenu = new Command(this.midlet.getString(18), Command.SCREEN, 2);
    }
    // This is the only real soft key; the commands after it go into the priority Vector through
    // the overridden addCommand.
    updateEnterCommand();
    addCommand(cmdStart);
    addCommand(cmdHelp);
    addCommand(cmdScores);
    if (cmdAbout != null) {
      addCommand(cmdAbout);
    }
    addCommand(cmdQuit);
  }
  
  public void updateEnterCommand()
  {
    if (this.commandMode == 3) {
      super.addCommand(cmdMenu);
    } else if (this.commandMode == 4) {
      super.addCommand(this.cmdEnter);
    }
  }
  
  public void drawContent(Graphics graphics) {}
  
  public void onKeyPressed(int keyCode, int gameAction) {}
  
  public void onKeyReleased(int keyCode, int gameAction) {}
  
  /**
   * Resets the clock and lastTime, so the first frame does not count time spent inactive.
   */
  public void activate()
  {
    refreshCommands();
    this.active = true;
    this.paused = false;
    resetTiming();
    this.lastTime = System.currentTimeMillis();
  }
  
  /**
   * With initialDelta 20 the slots become 100, 80, 60, 40 and 20, so each holds a sum as if that
   * many frames of 20 ms had already passed.
   */
  private void resetTiming()
  {
    this.elapsed = 0;
    this.slotIndex = 0;
    this.frameTimes = new int[this.frameTimes.length];
    for (int slot = this.frameTimes.length - 1; slot >= 0; slot--) {
      for (int index = slot; index >= 0; index--) {
        this.frameTimes[index] += this.initialDelta;
      }
    }
    this.frameDelta = this.initialDelta;
  }
  
  /**
   * Each slot is zeroed when read and then collects the next five deltas, so the value read is the
   * sum of the last five frames. For example, deltas of 20, 20, 20, 20 and 70 give 150 / 5 = 30.
   */
  private void updateTiming(int delta)
  {
    if (delta > this.maxDelta) {
      delta = this.maxDelta;
    }
    this.elapsed += delta;
    for (int index = 0; index < this.frameTimes.length; index++) {
      this.frameTimes[index] += delta;
    }
    int average = this.frameTimes[this.slotIndex] / this.frameTimes.length;
    this.frameTimes[this.slotIndex] = 0;
    this.slotIndex = (++this.slotIndex % this.frameTimes.length);
    this.frameDelta = average;
  }
  
  /**
   * Only sets the flag; resumeGame resets lastTime, so paused time is not counted as one huge
   * frame.
   */
  public void pause()
  {
    if (this.paused == false) {
      this.paused = true;
    }
  }
  
  public void resumeGame()
  {
    this.paused = false;
    this.active = true;
    refreshCommands();
    this.lastTime = System.currentTimeMillis();
  }
  
  /**
   * Clears paused as well, so a later activate or showNotify starts from a known state.
   */
  public void deactivate()
  {
    this.active = false;
    this.paused = false;
  }
  
  public void releaseResources() {}
  
  /**
   * Opens the store without creating it, so record 1 must already exist from initialize; errors
   * are printed and ignored.
   */
  public void saveData()
  {
    try
    {
      RecordStore store = RecordStore.openRecordStore("AppData", false);
      store.setRecord(1, saveBytes, 0, saveBytes.length);
      store.closeRecordStore();
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  public void onUpdate(int delta, int totalTime) {}
  
  public boolean isPaused()
  {
    return this.paused;
  }
  
  /**
   * When inactive, fills 240 by 240 with black on color displays and white otherwise, then clips
   * to the same area.
   */
  public void paint(Graphics graphics)
  {
    if (this.active) {
      drawContent(graphics);
    } else {
      if (Display.getDisplay(this.midlet).isColor()) {
        graphics.setColor(0, 0, 0);
      } else {
        graphics.setColor(255, 255, 255);
      }
      graphics.fillRect(0, 0, 240, 240);
    }
    graphics.setClip(0, 0, 240, 240);
  }
  
  public void keyPressed(int keyCode)
  {
    // Key code -21 opens the command list, and the key is still passed on to onKeyPressed.
    if (keyCode == -21) {
      showCommandMenu();
    }
    onKeyPressed(keyCode, super.getGameAction(keyCode));
  }
  
  public void keyReleased(int keyCode)
  {
    onKeyReleased(keyCode, super.getGameAction(keyCode));
  }
  
  public void keyRepeated(int keyCode) {}
  
  public void hideNotify()
  {
    // Only flags the request; the next gameLoop pass pauses and shows the list on the loop thread.
    if ((this.active) && (!isPaused())) {
      menuRequested = true;
    }
  }
  
  public void showNotify()
  {
    // A paused, active screen resumes whenever it becomes visible again.
    if ((this.active) && (isPaused())) {
      resumeGame();
    }
  }
  
  /**
   * One pass of the loop: update and draw when unpaused, then handle requests. It sleeps 15 ms
   * after a frame and 10 ms while paused. Any exception, including an interrupted sleep, is
   * printed and ends only this pass.
   */
  public void gameLoop()
  {
    try
    {
      if (!isPaused())
      {
        long now = System.currentTimeMillis();
        updateTiming((int)(now - this.lastTime));
        this.lastTime = now;
        onUpdate(this.frameDelta, this.elapsed);
        // Repaints only while this canvas is shown; serviceRepaints makes the paint finish before
        // the pass continues.
        if (Display.getDisplay(this.midlet).getCurrent() == this)
        {
          super.repaint();
          super.serviceRepaints();
        }
        Thread.sleep(15L);
      }
      else
      {
        Thread.sleep(10L);
      }
      Thread.yield();
      // The enter request only pauses; the menu request that commandAction sets with it opens the
      // list.
      if (enterRequested)
      {
        if (!isPaused()) {
          pause();
        }
        enterRequested = false;
      }
      if (menuRequested)
      {
        if (!isPaused()) {
          pause();
        }
        showCommandMenu();
        menuRequested = false;
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
    }
  }
  
  /**
   * Keeps cmdResume in the Vector exactly while the game counts as started; addCommand ignores a
   * duplicate.
   */
  public void refreshCommands()
  {
    if (!gameStarted) {
      removeCommand(cmdResume);
    }
    if (gameStarted) {
      addCommand(cmdResume);
    }
  }
  
  public static void setGameStarted(boolean started)
  {
    gameStarted = started;
  }
  
  // keeps the commands sorted by priority for the menu list
  public void addCommand(Command command)
  {
    // A command is inserted before the first one of greater priority, so equal priorities keep
    // their insertion order. For example, priorities 1, 2, 5 plus a new 2 give 1, 2, 2, 5.
    if (!this.commands.contains(command))
    {
      int insertAt = -1;
      for (int index = 0; index < this.commands.size(); index++) {
        if (((Command)this.commands.elementAt(index)).getPriority() > command.getPriority())
        {
          insertAt = index;
          break;
        }
      }
      if (insertAt == -1)
      {
        this.commands.addElement(command);
        return;
      }
      this.commands.insertElementAt(command, insertAt);
    }
  }
  
  public void removeCommand(Command command)
  {
    // Only changes the Vector; soft keys added through super.addCommand stay in place.
    this.commands.removeElement(command);
  }
  
  public void setCommandListener(CommandListener listener)
  {
    // Also stored, because list selections are forwarded to this listener by hand.
    super.setCommandListener(listener);
    this.listener = listener;
  }
  
  /**
   * Called from key events and from the loop thread; synchronized keeps two rebuilds from
   * interleaving. The list is rebuilt from the Vector, so a list index equals a Vector index.
   */
  public synchronized void showCommandMenu()
  {
    Display display = Display.getDisplay(this.midlet);
    if (display.getCurrent() == this.commandList) {
      return;
    }
    refreshCommands();
    if (this.commandList.size() > 0) {
      while (this.commandList.size() > 0) {
        this.commandList.delete(0);
      }
    }
    for (int index = 0; index < this.commands.size(); index++) {
      this.commandList.append(((Command)this.commands.elementAt(index)).getLabel(), null);
    }
    display.setCurrent(this.commandList);
  }
  
  public void onCancel() {}
  
  /**
   * A list selection or OK forwards the Command at the selected index to the stored listener, with
   * this canvas as the source. This relies on the Vector being unchanged since showCommandMenu
   * built the list.
   */
  public void commandAction(Command command, Displayable displayable)
  {
    // Sets both flags, so the next loop pass calls pause() and opens the menu. The Enter soft
    // key is removed after use.
    if ((cmdMenu == command) || (command == this.cmdEnter))
    {
      enterRequested = true;
      menuRequested = true;
      super.removeCommand(this.cmdEnter);
    }
    if (((displayable == this.commandList) && (command == List.SELECT_COMMAND)) || (command == this.cancelCommand) || (command == this.cmdOk)) {
      if (command == this.cancelCommand)
      {
        onCancel();
        Display.getDisplay(this.midlet).setCurrent(this);
        while (this.commandList.size() > 0) {
          this.commandList.delete(0);
        }
      }
      else
      {
        this.listener.commandAction((Command)this.commands.elementAt(this.commandList.getSelectedIndex()), this);
      }
    }
  }
}
