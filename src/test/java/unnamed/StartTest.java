/*
 * Starts the game, then checks that the MIDP 2.0 canvas is current and that the view size matches
 * it. It then paints the screen into an image filled red and counts the pixels: more than half
 * must be white, and more than 50 must be dark.
 */
package unnamed;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;

import org.junit.Test;

import core.canvas.midp20.CanvasMIDP20;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

public class StartTest {
  @Test
  public void startShowsTheCanvasRunsFramesAndDrawsTheScreen() {
    GameScreen game = Host.game();
    Displayable canvas = Display.getDisplay(game.midlet).getCurrent();
    assertTrue(canvas instanceof CanvasMIDP20);
    Host.frames(game, 3);
    assertEquals(canvas.getWidth(), game.viewWidth);
    assertEquals(canvas.getHeight(), game.viewHeight);

    // Because the image is red first, white pixels can only come from the screen's own clear.
    Image image = Image.createImage(game.viewWidth, game.viewHeight);
    image.getGraphics().setColor(0xff0000);
    image.getGraphics().fillRect(0, 0, game.viewWidth, game.viewHeight);
    game.paint(image.getGraphics());
    int[] pixels = new int[game.viewWidth * game.viewHeight];
    image.getRGB(pixels, 0, game.viewWidth, 0, 0, game.viewWidth, game.viewHeight);
    int white = 0;
    int dark = 0;
    for (int pixel : pixels) {
      if ((pixel & 0xffffff) == 0xffffff) {
        white++;
      } else if ((pixel & 0xff0000) < 0x800000) {
        dark++;
      }
    }
    // Cleared to white, with lines of dark text on it.
    assertTrue(white > pixels.length / 2);
    assertTrue(dark > 50);
  }
}
