package unnamed;

/**
 * The game below its screen: action codes that no screen handles end here.
 */
public abstract class GameBase extends GameLoop {
  public void release() {
    midlet = null;
  }

  /**
   * Codes that reach here do nothing, and queryAction reports them false.
   */
  public void applyAction(int action) {
  }

  public boolean queryAction(int action) {
    return false;
  }
}
