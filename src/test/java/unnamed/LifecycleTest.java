/*
 * Makes the host's lifecycle calls and covers and reshows the canvas. It checks that frames stop
 * and restart, that the looping sound stops on pause, and that destroy finishes the loop and drops
 * its sound. It also checks that a new view size is applied only once frames run again, and that
 * directions swap width and height.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletAccess;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

/** Pause, resume, hide, show and destroy, made as the host makes them; and the size rules. */
public class LifecycleTest {
  private static final int KEY_1 = 49;

  @Test
  public void pauseHideAndDestroyReachTheLoopAndTheSound() throws Exception {
    GameScreen game = Host.game();
    MIDletAccess midlet = Host.midlet();
    SoundChannel looping = Host.channels(game.sound)[1];
    Host.keys(KEY_1);
    Host.waitFor(() -> looping.playing);
    // pauseApp is expected to stop the sound at once and freeze frames; startApp then keeps the
    // same loop instance.
    midlet.pauseApp();
    assertFalse(looping.playing);
    assertStill(game);
    midlet.startApp();
    assertSame(game, GameLoop.instance);
    Host.frames(game, 2);

    Display display = Display.getDisplay(game.midlet);
    Displayable canvas = display.getCurrent();
    // Showing another Displayable hides the canvas, which the test expects to set paused until the
    // canvas is shown again.
    display.setCurrent(new Form("cover"));
    Host.waitFor(() -> game.paused);
    assertStill(game);
    display.setCurrent(canvas);
    Host.waitFor(() -> !game.paused);
    Host.frames(game, 2);

    midlet.destroyApp(true);
    assertTrue(game.finished);
    assertNull(game.sound);
    assertNull(looping.player);
    // The old loop is finished, so Host.game starts a new MIDlet and returns another screen.
    assertNotSame(game, Host.game());
  }

  /**
   * The first 100 ms let a frame already under way end; after that, no frame may run during the
   * next 300 ms.
   */
  private static void assertStill(GameLoop game) {
    Host.sleep(100);
    int frame = game.frameCount;
    Host.sleep(300);
    assertEquals(frame, game.frameCount);
  }

  @Test
  public void aNewSizeIsAppliedByTheGameThreadAndDirectionsSwapTheLastOne() {
    GameScreen game = Host.game();
    int width = game.viewWidth;
    int height = game.viewHeight;
    Host.pause(game);
    try {
      // While paused, the new size is recorded but not applied; viewWidth changes only after
      // frames resume.
      game.sizeChanged(width / 2, height / 2);
      assertEquals(width, game.viewWidth);
    } finally {
      game.resume();
    }
    Host.waitFor(() -> game.viewWidth == width / 2);
    assertEquals(height / 2, game.viewHeight);
    // Direction 1 gives height by width, and direction 2 gives back width by height.
    game.dispatchDirection(1);
    assertEquals(height / 2, game.viewWidth);
    assertEquals(width / 2, game.viewHeight);
    game.dispatchDirection(2);
    assertEquals(width / 2, game.viewWidth);
    assertEquals(height / 2, game.viewHeight);
    game.sizeChanged(width, height);
    Host.waitFor(() -> game.viewWidth == width);
  }
}
