/*
 * Full-screen MIDP 2.0 canvas that forwards painting, key presses and releases, and size changes
 * to the attached GameScreen. It ignores them until setGame is called. Hiding the canvas marks the
 * game paused and halts it, and showing it again resumes a paused game.
 */
package core.canvas.midp20;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

import unnamed.CanvasHost;
import unnamed.GameScreen;

public class CanvasMIDP20 extends Canvas implements CanvasHost {
  private GameScreen game;
  
  public CanvasMIDP20() {
    setFullScreenMode(true);
  }
  
  public final void setGame(GameScreen game) {
    this.game = game;
    // Pushes the current size at attach time, so the game has a size before any sizeChanged
    // callback.
    game.sizeChanged(getWidth(), getHeight());
  }

  protected void paint(Graphics g) {
    if (game != null) {
      game.paint(g);
    }
  }

  protected void keyPressed(int keyCode) {
    if (game != null) {
      game.keyPressed(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    if (game != null) {
      game.keyReleased(keyCode);
    }
  }

  public void hideNotify() {
    if (game != null) {
      if (!game.paused) {
        synchronized (game) {
          game.paused = true;
        }
        game.halt();
      }
    }
  }
  
  public void showNotify() {
    if (game != null) {
      if (game.paused) {
        game.resume();
      }
    }
  }
  
  protected void sizeChanged(int w, int h) {
    if (game != null) {
      game.sizeChanged(w, h);
    }
  }
}
