/*
 * Forwards each drawing call to a MIDP 2.0 Graphics, which setGraphics must supply before any
 * other call is made. Text is drawn with its top left corner at the given point.
 */
package core.graphics;

import javax.microedition.lcdui.Graphics;

import unnamed.GraphicsAdapter;

/**
 * Draws through MIDP 2.0's Graphics; text is anchored at its top left corner.
 */
public class MIDP20Graphics implements GraphicsAdapter {
  private Graphics g;

  public final void setGraphics(Graphics g) {
    this.g = g;
  }

  public final void setClip(int x, int y, int width, int height) {
    g.setClip(x, y, width, height);
  }

  public final void setOrigin(int x, int y) {
    // translate is relative, so the current translation is subtracted first: from (10,5),
    // setOrigin(30,20) translates by (20,15), leaving the origin at (30,20).
    g.translate(x - g.getTranslateX(), y - g.getTranslateY());
  }

  public final void setColor(int rgb) {
    g.setColor(rgb);
  }

  public final void fillRect(int x, int y, int width, int height) {
    g.fillRect(x, y, width, height);
  }

  public final void drawString(String text, int x, int y) {
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
