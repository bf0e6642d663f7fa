/*
 * A diagnostic screen. Each frame, the fire bits play the one-shot sound, the start bits play the
 * looping one, the other bits stop the sound, and the menu bits toggle mute. The screen also
 * records the held bits and the last nonzero pending bits. Painting clears the view to white and
 * writes these values as text lines, together with the view size, frame count and active cheats.
 */
package unnamed;

import javax.microedition.lcdui.Font;

/**
 * The program's own screen: the action keys drive the sound bank, and the screen shows the state
 * of the engine.
 */
public final class Bootstrap extends GameScreen {
  /** Table ids in tables.txt. */
  private static final int SOUND_BANK = 1;
  private static final int CHEATS = 2;
  /** Entries of the sound bank. */
  private static final int ONE_SHOT = 0;
  private static final int LOOPING = 1;
  private boolean soundOn = true;
  private int heldBits;
  private int softBits;

  public static GameLoop create() {
    return new Bootstrap();
  }

  protected void onStart() {
    sound.load(SOUND_BANK);
    // Makes table 2 of tables.txt the source of the cheats.
    cheatIndex = CHEATS;
  }

  protected void onUpdate() {
    heldBits = stateBits;
    int taken = takePendingBits();
    // Only a nonzero take replaces softBits, so the screen keeps showing the last soft key until
    // another one arrives.
    if (taken != 0) {
      softBits = taken;
    }
    if (takeFireBits()) {
      playSound(ONE_SHOT);
    }
    if (takeStartBits()) {
      playSound(LOOPING);
    }
    if (takeOtherBits()) {
      sound.stop();
    }
    if (takeMenuBits()) {
      soundOn = !soundOn;
      setSoundEnabled(soundOn);
    }
  }

  protected void onPaint(GraphicsAdapter g) {
    g.setColor(0xffffff);
    g.fillRect(0, 0, viewWidth, viewHeight);
    g.setColor(0x000000);
    StringBuffer cheats = new StringBuffer("cheats on:");
    // The loop runs up to the CHEATS table's entry count and lists the index of each active cheat.
    for (int i = 0; i < SoundData.getEntryCount(CHEATS); i++) {
      if (isCheatActive(i)) {
        cheats.append(' ').append(i);
      }
    }
    String[] lines = {
      "view " + viewWidth + "x" + viewHeight,
      "frame " + frameCount,
      "held 0x" + Integer.toHexString(heldBits),
      "soft 0x" + Integer.toHexString(softBits),
      "sound " + (soundOn ? "on" : "off"),
      cheats.toString()
    };
    // Lines are one default-font height apart, starting 2 pixels in: line i is drawn at y = 2 + i
    // * height.
    int lineHeight = Font.getDefaultFont().getHeight();
    for (int i = 0; i < lines.length; i++) {
      g.drawString(lines[i], 2, 2 + i * lineHeight);
    }
  }
}
