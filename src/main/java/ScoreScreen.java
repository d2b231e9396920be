public class ScoreScreen
  extends GameScreen
{
  public void onLevel(int value) {}
  
  public String formatInt(int value)
  {
    return "" + value;
  }
  
  public void hideNotify()
  {
    // Read before super.hideNotify, which may change the state.
    boolean wasRunning = (super.active) && (!((GameScreen)this).isPaused());
    super.hideNotify();
    if (wasRunning == true) {
      ((GameScreen)this).showCommandMenu();
    }
  }
}
