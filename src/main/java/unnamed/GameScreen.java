/*
 * Abstract game screen that owns the canvas, renderer and sound bank and turns key events into
 * per-frame action bits. Key callbacks only record bits and a pending size. update, run once per
 * frame, advances sound, snapshots the held bits into stateBits, applies any new size, runs
 * onUpdate and repaints synchronously. Key presses also feed a cheat combo table whose rows fire
 * actions through applyAction; it handles its own codes and passes the rest to GameBase.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

public abstract class GameScreen extends GameBase {
  /**
   * Example action word: 3 | (5 << 10) = 5123, which applyAction reads as code 3 with argument 5.
   */
  private static final int ACTION_SHIFT = 10;
  private static final int ACTION_MASK = 1023;
  private int lastWidth;
  private int lastHeight;
  public int viewWidth;
  public int viewHeight;
  public int releasedBits;
  private int pressedBits;
  /**
   * Snapshot of held bits for the current frame, minus any bits a take method removed in the
   * previous frame.
   */
  public int stateBits;
  public int clearedBits;
  private int pendingBits;
  private Canvas canvas;
  private Graphics graphics;
  private GraphicsAdapter renderer;
  private int lastSoftKeyFrame = 0;
  private boolean rendering = true;
  private int newWidth;
  private int newHeight;
  /**
   * One bit per cheat row, set by action code 3 and cleared by code 4.
   */
  private int activeFlags;
  private int[] keyHistory = new int[4];
  private int cheatCount;
  public int cheatIndex = -1;
  private int[] cheatTable;
  /**
   * -1 when no combo is in progress; otherwise the next slot to fill in keyHistory.
   */
  private int comboStep = -1;
  public SoundBank sound;
  private int rapidCount;
  private long lastTapTime;

  protected abstract void onStart();

  protected abstract void onUpdate();

  protected abstract void onPaint(GraphicsAdapter g);

  protected void onSizeChanged(int width, int height) {
  }

  public GameScreen() {
    // Created from a class name by GameLoop.create. Every sound call below checks for null, so the
    // screen also runs without sound.
    sound = (SoundBank) GameLoop.create("sound.mmapi.Sound");
  }

  public void release() {
    if (sound != null) {
      sound.release();
      sound = null;
    }
    canvas = null;
    super.release();
  }

  public void playSound(int soundId) {
    if (sound != null) {
      sound.play(soundId);
    }
  }

  public final void setSoundEnabled(boolean enabled) {
    if (sound != null) {
      sound.setMute(!enabled);
    }
  }

  public final void haltSound() {
    if (sound != null) {
      sound.halt();
    }
  }

  public final void sizeChanged(int w, int h) {
    // Only records the size; applyPendingSize adopts it during init or the next update. A width of
    // 0 means nothing is pending.
    newWidth = w;
    newHeight = h;
  }

  public final void dispatchDirection(int direction) {
    // Directions 1 and 3 swap the stored width and height, and 0 and 2 restore them. Any other
    // value leaves the view as it is.
    switch (direction) {
      case 0:
      case 2:
        setViewSize(lastWidth, lastHeight);
        break;
      case 1:
      case 3:
        setViewSize(lastHeight, lastWidth);
    }
  }

  protected final void init() {
    // setGame pushes the canvas size as pending, so applyPendingSize below has a size before
    // onStart runs.
    canvas = (Canvas) GameLoop.create("core.canvas.midp20.CanvasMIDP20");
    ((CanvasHost) canvas).setGame(this);
    Display.getDisplay(midlet).setCurrent(canvas);
    renderer = (GraphicsAdapter) GameLoop.create("core.graphics.MIDP20Graphics");
    if (graphics != null) {
      renderer.setGraphics(graphics);
    }
    applyPendingSize();
    onStart();
  }

  private final void setViewSize(int w, int h) {
    boolean changed = w != viewWidth || h != viewHeight;
    viewWidth = w;
    viewHeight = h;
    if (changed) {
      SoundData.setSize(viewWidth, viewHeight);
      onSizeChanged(viewWidth, viewHeight);
    }
  }

  public final int takePendingBits() {
    int buffer = pendingBits;
    pendingBits = 0;
    return buffer;
  }

  public final boolean consumeBit(int mask) {
    if ((pendingBits & mask) != 0) {
      pendingBits &= ~mask;
      return true;
    }
    return false;
  }

  public final void paint(Graphics g) {
    try {
      if (rendering) {
        // Paints only while the game is running. Clip and origin failures are ignored, and any
        // Throwable from onPaint is swallowed so the canvas callback does not throw.
        if (super.running && g != null) {
          graphics = g;
          renderer.setGraphics(graphics);
          try {
            renderer.setClip(0, 0, viewWidth, viewHeight);
            renderer.setOrigin(0, 0);
          } catch (Exception e) {}
          onPaint(renderer);
        }
      }
    } catch (Throwable e) {}
  }

  protected final void update() {
    if (sound != null) {
      sound.update();
    }
    // The snapshot is taken before released bits are cleared, so a key pressed and released within
    // one frame is still seen for that frame. clearedBits hides bits that a take method already
    // consumed.
    stateBits = pressedBits & ~clearedBits;
    pressedBits &= ~releasedBits;
    releasedBits = 0;
    clearedBits = 0;
    applyPendingSize();
    if (super.running) {
      try {
        onUpdate();
      } catch (Throwable e) {
      }
      repaintNow();
    }
  }

  private final void applyPendingSize() {
    if (newWidth != 0) {
      lastWidth = newWidth;
      lastHeight = newHeight;
      newWidth = 0;
      newHeight = 0;
      setViewSize(lastWidth, lastHeight);
    }
  }

  public final void repaintNow() {
    canvas.repaint();
    canvas.serviceRepaints();
  }

  public void keyPressed(int keyCode) {
    if (-10 == keyCode) {
      return;
    }
    // Key codes are mapped through table 218, and a result of 131072 starts a cheat combo.
    int mapped = findKeyAction(218, keyCode, 0);
    int rowOffset;
    // The table is loaded only when a key arrives while cheatIndex is set and the table exists.
    if (cheatIndex >= 0 && cheatTable == null && SoundData.hasTable(cheatIndex)) {
      cheatCount = SoundData.getEntryCount(cheatIndex);
      cheatTable = SoundData.getTable(cheatIndex);
    }
    if (cheatTable != null) {
      // a combo is a start key followed by four keys, compared against each cheat row
      if (mapped == 131072) {
        comboStep = 0;
      } else if (comboStep >= 0) {
        if (comboStep == 3) {
          keyHistory[comboStep++] = mapped;
          rowOffset = 0;
          // Each cheat row is 8 ints after a leading int: ints 0..3 hold the key sequence and 4..6
          // the actions runCheat uses. Row 2 starts at 1 + 16 = 17.
          for (int ci = 0; ci < cheatCount; ci++) {
            boolean match = true;
            for (int hi = 0; hi < 4; hi++) {
              if (cheatTable[1 + rowOffset + hi] != keyHistory[hi]) {
                match = false;
                break;
              }
            }
            if (match) {
              runCheat(ci);
              break;
            }
            rowOffset += 8;
          }
          comboStep = -1;
        } else {
          keyHistory[comboStep++] = mapped;
        }
      }
    }
    boolean handled = false;
    // Soft keys -6 and -7 become pending bits and never reach pressedBits, even when the debounce
    // drops them.
    handled |= matchKey(keyCode, -6, 262144);
    handled |= matchKey(keyCode, -7, 524288);
    if (handled) {
      return;
    }
    int action = mapKeyAction(keyCode);
    if (action != 0 && action != 1) {
      pressedBits |= action;
    }
  }

  /**
   * Column 4 is always applied. If the row's flag is set, the flag is cleared and then column 6 is
   * applied; otherwise the flag is set and then column 5 is applied. The extra clear or set is
   * skipped when that column is empty or already does it. Example: row 2 active with code 7 in
   * column 6 gives applyAction(4 | 2 << 10 = 2052), which clears bit 2, and then code 7 runs.
   */
  private void runCheat(int index) {
    // Loads the table here too, since applyAction code 5 can reach runCheat without a key press.
    if (cheatIndex >= 0 && cheatTable == null && SoundData.hasTable(cheatIndex)) {
      cheatCount = SoundData.getEntryCount(cheatIndex);
      cheatTable = SoundData.getTable(cheatIndex);
    }
    int base = index << 3;
    int action = cheatTable[1 + base + 4];
    if ((action & ACTION_MASK) != 0) {
      applyAction(action);
    }
    if (isCheatActive(index)) {
      if ((cheatTable[1 + base + 6] & ACTION_MASK) != 0 && (cheatTable[1 + base + 6] & ACTION_MASK) != 4) {
        applyAction(4 | (index << ACTION_SHIFT));
      }
      applyAction(cheatTable[1 + base + 6]);
    } else {
      if ((cheatTable[1 + base + 5] & ACTION_MASK) != 0 && (cheatTable[1 + base + 5] & ACTION_MASK) != 3) {
        applyAction(3 | (index << ACTION_SHIFT));
      }
      applyAction(cheatTable[1 + base + 5]);
    }
  }

  private final boolean matchKey(int keyCode, int key, int action) {
    if (keyCode == key) {
      int tick = frameCount;
      // A soft key counts only if more than 3 frames have passed since the last accepted one. For
      // example, frames 10 then 13 give one bit, while 10 then 14 give two.
      if (tick - lastSoftKeyFrame > 3) {
        lastSoftKeyFrame = tick;
        pendingBits |= action;
      }
      return true;
    }
    return false;
  }

  public void keyReleased(int keyCode) {
    if (-10 == keyCode) {
      return;
    }
    int action = mapKeyAction(keyCode);
    if (action != 1) {
      releasedBits |= action;
    }
  }

  public final boolean consumeReset() {
    if (stateBits != 0) {
      // Any held input wipes every input buffer and counts as a reset. Otherwise pending soft-key
      // bits count, and they are cleared either way.
      pendingBits = releasedBits = pressedBits = stateBits = clearedBits = 0;
      return true;
    }
    if (takePendingBits() != 0) {
      return true;
    }
    return false;
  }

  /**
   * Each has method tests a two-bit group of stateBits.
   */
  public final boolean hasStartBits() {
    if ((stateBits & 0x102) != 0) {
      return true;
    }
    return false;
  }

  public final boolean hasFireBits() {
    if ((stateBits & 0x1004) != 0) {
      return true;
    }
    return false;
  }

  public final boolean hasMenuBits() {
    if ((stateBits & 0x4008) != 0) {
      return true;
    }
    return false;
  }

  public final boolean hasOtherBits() {
    if ((stateBits & 0x410) != 0) {
      return true;
    }
    return false;
  }

  /**
   * Each take method removes its group from stateBits and marks it released and cleared, so the
   * key must be pressed again to be seen in a later frame.
   */
  public final boolean takeStartBits() {
    if (hasStartBits()) {
      int mask = stateBits & 0x102;
      stateBits &= ~mask;
      releasedBits |= mask;
      clearedBits |= mask;
      return true;
    }
    return false;
  }

  public final boolean takeMenuBits() {
    if (hasMenuBits()) {
      int mask = stateBits & 0x4008;
      stateBits &= ~mask;
      releasedBits |= mask;
      clearedBits |= mask;
      return true;
    }
    return false;
  }

  public final boolean takeOtherBits() {
    if (hasOtherBits()) {
      int mask = stateBits & 0x410;
      stateBits &= ~mask;
      releasedBits |= mask;
      clearedBits |= mask;
      return true;
    }
    return false;
  }

  public final boolean takeFireBits() {
    if (hasFireBits()) {
      int mask = stateBits & 0x1004;
      stateBits &= ~mask;
      releasedBits |= mask;
      clearedBits |= mask;
      return true;
    }
    return false;
  }

  public final boolean takeDirBits() {
    if ((stateBits & 0x820) != 0) {
      int mask = stateBits & 0x820;
      stateBits &= ~mask;
      releasedBits |= mask;
      clearedBits |= mask;
      return true;
    }
    return false;
  }

  /**
   * Rows are 3 ints: key code, action and flags. A filterMask of 0 accepts any flags, and the
   * first match wins.
   */
  private final int findKeyAction(int mapId, int keyCode, int filterMask) {
    int action = 0;
    int gameAction;
    if (SoundData.hasTable(mapId)) {
      int[] table = SoundData.getTable(mapId);
      int count = SoundData.getEntryCount(mapId);
      int index = 0;
      for (int i = 0; i < count; i++) {
        if (table[index + 0] == keyCode && (table[index + 2] & filterMask) == filterMask) {
          action = table[index + 1];
          break;
        }
        index += 3;
      }
      if (action == 0) {
        gameAction = 0;
        try {
          if (canvas == null) {
            return 0;
          }
          gameAction = canvas.getGameAction(keyCode);
        } catch (Exception e) {
        }
        // unmapped keys fall back to the map entry of their game action
        int fallbackKey = 0;
        switch (gameAction) {
          case Canvas.UP:
            fallbackKey = 232644061;
            break;
          case Canvas.LEFT:
            fallbackKey = 178956970;
            break;
          case Canvas.RIGHT:
            fallbackKey = 214748364;
            break;
          case Canvas.DOWN:
            fallbackKey = 196852667;
            break;
          case Canvas.FIRE:
            fallbackKey = 250539758;
        }
        if (fallbackKey != 0) {
          action = findKeyAction(mapId, fallbackKey, filterMask);
        }
      }
    }
    return action;
  }

  private final int mapKeyAction(int keyCode) {
    return findKeyAction(218, keyCode, 0);
  }

  public void applyAction(int action) {
    // low 10 bits select the action, the rest is its argument
    int payload = action >> ACTION_SHIFT;
    switch (action & ACTION_MASK) {
      case 3:
        activeFlags |= 1 << payload;
        break;
      case 4:
        activeFlags &= ~(1 << payload);
        break;
      case 5:
        runCheat(payload);
        break;
      // Code 6 counts taps less than 1000 ms apart, and a slower tap restarts the count at 1. So
      // 21 taps in a row, each within a second of the last, run cheat row 0.
      case 6:
        long ts = System.currentTimeMillis();
        if (ts - lastTapTime < 1000L) {
          rapidCount++;
          if (rapidCount >= 21) {
            runCheat(0);
            rapidCount = 0;
          }
        } else {
          rapidCount = 1;
        }
        lastTapTime = ts;
        break;
      case 7:
        pressedBits |= payload;
        break;
      case 8:
        releasedBits |= payload;
        break;
      default:
        super.applyAction(action);
    }
  }

  /**
   * Code 4 with argument n asks whether cheat row n is active; other codes go to GameBase.
   */
  public boolean queryAction(int action) {
    int payload = action >> ACTION_SHIFT;
    switch (action & ACTION_MASK) {
      case 4:
        return isCheatActive(payload);
      default:
        return super.queryAction(action);
    }
  }

  public final boolean isCheatActive(int index) {
    if ((activeFlags & (1 << index)) != 0) {
      return true;
    }
    return false;
  }

  public void halt() {
    haltSound();
    super.halt();
  }
}
