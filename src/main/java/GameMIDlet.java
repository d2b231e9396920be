/*
 * Runs a phone game that has a menu canvas and a play canvas, both of which use one high-score
 * table. On its first start it shows a splash canvas. startGame then starts a loop thread whose
 * run() calls the active screen's gameLoop once per pass. When a screen finishes, or a request is
 * recorded in pendingAction, dispatchPending switches to the menu through updateMenu or to the
 * game through showGame. An exit or suspend request is only a flag that the loop checks at the end
 * of a pass. The constructor must have built both screens before startGame is called.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

public class GameMIDlet
  extends MIDlet
  implements Runnable
{
  private Display display;
  private PlayScreen playScreen;
  private MainScreen mainScreen;
  /**
   * Lets showGame skip deactivating the play screen the first time a new game is shown.
   */
  private boolean firstShow = true;
  // 0 = main screen, 1 = play screen
  private int activeScreen = -1;
  /**
   * Set by requestExit; run() turns it into exiting only after deactivating the active screen.
   */
  private boolean exitRequested = false;
  /**
   * Together with suspendRequested, this ends the loop in run().
   */
  private boolean exiting = false;
  public static GameMIDlet instance;
  /**
   * Set by requestRestart; showGame then starts a fresh level from the menu selection instead of
   * resuming.
   */
  private boolean newGame;
  private Thread thread;
  private HighScoreTable highScores;
  /**
   * Read through getString and getTip; getTip offsets its index by 20.
   */
  private static String[] strings = {
  		"继续游戏",
  		"指南",
  		"积分榜",
  		"退出",
  		"保存",
  		"返回",
  		"选择关卡",
  		"高分",
  		"输入姓名",
  		"关卡",
  		"新游戏",
  		"关于",
  		"开",
  		"关",
  		"声音",
  		"震动",
  		"刷新",
  		"请稍候，接受分数...",
  		"菜单",
  		"选择",
  		"请稍候",
  		"游戏结束",
  		"级别通过",
  		"点击飞船起飞",
  		"救下更多小佐伊",
  		"奖励关开启",
  		" 佐伊！现在是你的指挥官在讲话！找到小佐伊们，并把他们带到营救火箭上。还有就是，佐伊……你是他们唯一的希望了。",
  		" 你发现了一个小佐伊！把他带到左侧的火箭上！",
  		" 点佐伊正下方下滑！",
  		" 点佐伊右上方跳起，点住可在空中飞行！",
  		" 当心！左边有危险！",
  		" 佐伊！扫描仪告诉我们在此区域有一个隐秘的关卡！你可以通过一道由浮动树叶组成的墙体进入此关卡！",
  		"奖励关",
  		"任务:",
  		"营救小佐伊",
  		"目的地:",
  		"绿色星球",
  		"祝贺！",
  		"任务完成!",
  		"佐伊3:",
  		"红色星球",
  		"再见！",
  		" 刺猬很容易受惊吓,小心它的刺!",
  		" 当心那只疯猫！你不能伤害你，但它会吓坏你身后的小佐伊们！小心点，她会伺机向你扔刺猬的。",
  		" 佐伊！在运送过程中我们遇到了一些严重的问题...继续下去，不过没有指导了！",
  		" 这是一个奖励关。你有三十秒钟的时间可以找到尽可能多的小佐伊。出发！",
  		" 通过此关，你会进入一个奖励关",
  		" 小佐伊离开后，立即返回你的飞船."
  };
  // 0 = return to the main screen, 1 = show the play screen, -1 = nothing pending
  private int pendingAction = -1;
  /**
   * When true, the exit branch of run() skips its notifyDestroyed call; startGame resets it to
   * false.
   */
  private boolean keepAlive = false;
  /**
   * Ends the loop in run(), which then pauses whichever screen is active.
   */
  private boolean suspendRequested = false;
  /**
   * Makes startApp show the splash only on the first call.
   */
  private boolean firstStart = true;
  
  public String getString(int index)
  {
    return strings[index];
  }
  
  public static String getTip(int index)
  {
    // For example, getTip(3) returns strings[23]; an index that falls outside the array throws.
    return strings[(20 + index)];
  }
  
  public GameMIDlet()
  {
    instance = this;
    // Help text handed to the main screen through setInfo.
    String str = "控制\n点佐伊正左方 - 向左移动\n点佐伊正右方 - 向右移动\n点佐伊正上方 - 平地起跳\n点佐伊左上方 - 向左斜跳\n点佐伊右上方 - 向右斜跳\n点佐伊正下方 - 跳离平台\n左侧上键 - 平地起跳\n左侧下键 - 跳离平台\n导航上下键 - 左右移动\n\n故事\n小佐伊们的飞船在一个遥远星球上坠毁了！找到他们并将其安全地带到火箭上。经过一个小佐伊的时候就能将其救起，然后他就会跟着你走。救起所有小佐伊之后还要回到飞船上飞走，进入下一关。\n线索：当心移动的墙体--背后可能有隐藏的房间！";
    try
    {
      // If the table cannot be built, highScores stays null; later code in this class checks for
      // null before it uses the table.
      this.highScores = new HighScoreTable("HallOfFame", "aaa", 0, 1, 10, true);
    }
    catch (Throwable error)
    {
      this.highScores = null;
    }
    try
    {
      // Any exception during screen setup is printed, and the MIDlet destroys itself.
      this.display = Display.getDisplay(this);
      this.mainScreen = new MainScreen();
      this.mainScreen.setMidlet(this);
      this.mainScreen.setInfo(str);
      this.mainScreen.setStore(this.highScores);
      this.mainScreen.initialize(null);
      this.mainScreen.setCommandListener(this.mainScreen);
      UiMetrics metrics = new UiMetrics();
      this.playScreen = new PlayScreen();
      this.playScreen.setMidlet(this);
      this.playScreen.initialize(metrics);
      // Commands from the play canvas are also sent to the main screen's listener, so both
      // canvases are handled in one place.
      this.playScreen.setCommandListener(this.mainScreen);
      this.mainScreen.setFormatter(this.playScreen);
      // Brings the shared started flag and the saved level in line with the play screen's state.
      GameScreen.setGameStarted(this.playScreen.isRunning());
      this.mainScreen.updateSaveLevel(this.playScreen.displayLevel());
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      notifyDestroyed();
    }
  }
  
  public void startApp()
    throws MIDletStateChangeException
  {
    if (this.firstStart == true)
    {
      this.firstStart = false;
      // The splash runs on its own thread; later startApp calls after a pause do nothing.
      SplashCanvas splash = new SplashCanvas();
      Display.getDisplay(this).setCurrent(splash);
      Thread splashThread = new Thread(splash);
      splashThread.start();
    }
  }
  
  public void pauseApp() {}
  
  public void destroyApp(boolean unconditional) {}
  
  /**
   * Only records the request; the loop calls showGame on a later pass.
   */
  public void requestRestart(boolean restart)
  {
    this.newGame = restart;
    this.pendingAction = 1;
  }
  
  /**
   * Switches to the menu and returns at once if the menu is already active. A finished game is
   * deactivated and its score is tested against the table. A running game is paused. In every case
   * the shared started flag is updated. A qualifying score opens name entry instead of the plain
   * menu.
   */
  private void updateMenu()
  {
    if (this.activeScreen == 0) {
      return;
    }
    this.activeScreen = 0;
    this.mainScreen.updateSaveLevel(this.playScreen.displayLevel());
    boolean enterScore = false;
    // Finished and no longer running means the game has ended rather than been interrupted.
    if ((this.playScreen.isFinished()) && (!this.playScreen.isRunning()))
    {
      this.playScreen.deactivate();
      GameScreen.setGameStarted(this.playScreen.isRunning());
      if (this.highScores != null) {
        if (this.highScores.isHighScore(0, this.playScreen.getScore()) == true) {
          enterScore = true;
        }
      }
    }
    else if (!this.playScreen.isPaused())
    {
      this.playScreen.pause();
      GameScreen.setGameStarted(this.playScreen.isRunning());
    }
    else
    {
      GameScreen.setGameStarted(this.playScreen.isRunning());
    }
    this.mainScreen.activate();
    this.mainScreen.resetTimer();
    if (enterScore) {
      this.mainScreen.showNameEntry(0, this.playScreen.getScore());
    } else {
      this.display.setCurrent(this.mainScreen);
    }
  }
  
  /**
   * Called by run() when a screen finished or a request is pending: 0 leads to updateMenu and 1
   * leads to showGame.
   */
  private void dispatchPending()
  {
    // The request is cleared before the dispatch, so one recorded meanwhile waits for the next
    // pass, and any value other than 0 or 1 is dropped.
    int action = this.pendingAction;
    this.pendingAction = -1;
    switch (action)
    {
    case 0: 
      updateMenu();
      break;
    case 1: 
      showGame();
      break;
    }
  }
  
  /**
   * Only sets a flag; the loop acts on it at the end of its current pass.
   */
  public void requestExit()
  {
    this.exitRequested = true;
  }
  
  /**
   * Marks the game as started before anything else, so the menu's resume command appears.
   */
  private void showGame()
  {
    GameScreen.setGameStarted(true);
    this.mainScreen.deactivate();
    this.activeScreen = 1;
    if (this.newGame)
    {
      // An unfinished game is torn down before a restart, except on the very first show.
      if ((!this.playScreen.isFinished()) && (this.firstShow == false)) {
        this.playScreen.deactivate();
      }
      this.playScreen.repaint();
      this.playScreen.setLevel(this.mainScreen.getSelection());
      if (this.highScores != null) {
        // Passes the top entry of table 0 as the best score, or 0 when no table exists.
        this.playScreen.onBestScore(this.highScores.getScore(0, 0));
      } else {
        this.playScreen.onBestScore(0);
      }
      this.playScreen.activate();
      this.display.setCurrent(this.playScreen);
    }
    else
    {
      // Continuing a finished game starts the selected level; an unfinished game is resumed where
      // it stopped.
      if (this.playScreen.isFinished())
      {
        this.playScreen.setLevel(this.mainScreen.getSelection());
        this.playScreen.activate();
      }
      else
      {
        this.playScreen.resumeGame();
      }
      this.display.setCurrent(this.playScreen);
    }
    this.firstShow = false;
  }
  
  public void run()
  {
    // Remembers the last running state, so GameScreen.setGameStarted is called only when that
    // state changes.
    boolean started = this.playScreen.isRunning();
    while ((!this.exiting) && (!this.suspendRequested))
    {
      boolean finished = false;
      if (this.activeScreen == 0)
      {
        // A static flag from the splash; the menu's command list is opened once and the flag is
        // cleared.
        if (SplashCanvas.skipped)
        {
          SplashCanvas.skipped = false;
          this.mainScreen.showCommandMenu();
        }
        this.mainScreen.gameLoop();
        finished = this.mainScreen.isFinished();
        // A finished menu requests the game, unless another request is already pending.
        if ((finished) && (this.pendingAction == -1)) {
          this.pendingAction = 1;
        }
      }
      else if (this.activeScreen == 1)
      {
        this.playScreen.gameLoop();
        finished = this.playScreen.isFinished();
        // A finished game requests the menu, unless another request is already pending.
        if ((finished) && (this.pendingAction == -1)) {
          this.pendingAction = 0;
        }
      }
      if ((!finished) && (this.pendingAction == -1))
      {
        if (started != this.playScreen.isRunning())
        {
          started = this.playScreen.isRunning();
          GameScreen.setGameStarted(started);
        }
      }
      else
      {
        dispatchPending();
      }
      if (this.exitRequested)
      {
        if (this.activeScreen == 0) {
          this.mainScreen.deactivate();
        } else {
          this.playScreen.deactivate();
        }
        this.exiting = true;
      }
    }
    // Both screens release their resources whichever one was active.
    if (this.exiting)
    {
      this.playScreen.releaseResources();
      this.mainScreen.releaseResources();
      if (!this.keepAlive) {
        notifyDestroyed();
      }
    }
    if (this.suspendRequested) {
      // On suspend, the active screen's pause() is called before the thread ends.
      if (this.activeScreen == 0) {
        this.mainScreen.pause();
      } else {
        this.playScreen.pause();
      }
    }
    notifyDestroyed();
  }
  
  /**
   * Resets the stop flags, shows the menu directly without going through updateMenu, and creates
   * the loop thread only while the field is null.
   */
  public void startGame()
  {
    try
    {
      this.keepAlive = false;
      this.suspendRequested = false;
      this.exiting = false;
      this.mainScreen.activate();
      NoOp.doNothing();
      this.display.setCurrent(this.mainScreen);
      // Drops any request recorded before the menu was shown.
      this.pendingAction = -1;
      this.activeScreen = 0;
      if (this.thread == null)
      {
        this.thread = new Thread(this);
        this.thread.start();
      }
    }
    catch (Exception exception)
    {
      exception.printStackTrace();
      notifyDestroyed();
    }
  }
}
