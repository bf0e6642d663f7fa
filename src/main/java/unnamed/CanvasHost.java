package unnamed;

/**
 * The platform's canvas, which shows a game screen and hands it the canvas's events.
 */
public interface CanvasHost {
  /**
   * From this call on, the given screen receives the canvas's events.
   */
  void setGame(GameScreen game);
}
