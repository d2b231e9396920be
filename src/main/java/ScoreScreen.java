/**
 * GameScreen subclass with a no-op best-score hook and decimal formatting; it also opens the
 * command list when hidden mid-game.
 */
public class ScoreScreen
  extends GameScreen
{
  public void onBestScore(int value) {}
  
  public String formatInt(int value)
  {
    return "" + value;
  }
  
  public void hideNotify()
  {
    boolean wasRunning = (super.active) && (!isPaused());
    super.hideNotify();
    if (wasRunning == true) {
      showCommandMenu();
    }
  }
}
