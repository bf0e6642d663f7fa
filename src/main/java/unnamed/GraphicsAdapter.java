package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * The drawing calls a game screen makes, over the platform's graphics.
 */
public interface GraphicsAdapter {
  /**
   * The other methods draw on the Graphics given here, so this must be called first.
   */
  void setGraphics(Graphics g);

  void setClip(int x, int y, int width, int height);

  /**
   * The origin is absolute, not added to the previous one.
   */
  void setOrigin(int x, int y);

  void setColor(int rgb);

  void fillRect(int x, int y, int width, int height);

  void drawString(String text, int x, int y);
}
