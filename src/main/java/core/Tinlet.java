/*
 * Ties the MIDlet lifecycle to a GameLoop. The first startApp builds the loop with Bootstrap and
 * attaches this MIDlet, and later starts only clear its paused flag. pauseApp halts the loop, and
 * destroyApp stops it and waits for it to finish.
 */
package core;

import javax.microedition.midlet.MIDlet;

import unnamed.Bootstrap;
import unnamed.GameLoop;

public class Tinlet extends MIDlet {
  private static GameLoop gameLoop;

  protected void startApp() {
    if (gameLoop == null) {
      gameLoop = Bootstrap.create();
      gameLoop.attach(this);
    } else {
      gameLoop.paused = false;
    }
  }
  
  protected void pauseApp() {
    GameLoop game = GameLoop.instance;
    if (game != null) {
      game.halt();
    }
  }

  protected void destroyApp(boolean unconditional) {
    GameLoop game = GameLoop.instance;
    if (game != null) {
      game.stop();
      Thread.yield();
      // Blocks in 20 ms steps until the loop reports finished, so destroyApp returns only after
      // the loop has stopped.
      while (!game.finished) {
        try {
          Thread.sleep(20);
        } catch (Exception e) {
        }
      }
    }
    gameLoop = null;
    Thread.yield();
  }
}
