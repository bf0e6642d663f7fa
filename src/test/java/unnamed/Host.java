package unnamed;

import java.lang.reflect.Field;
import java.util.Hashtable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import javax.microedition.lcdui.Display;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

import static org.junit.Assert.assertTrue;

/**
 * Runs the suite's MIDlet in MicroEmulator, headless and in this JVM, and talks to it as the host
 * does: keys through the display's access, lifecycle calls through the MIDlet's access.
 */
final class Host {
  /**
   * MMAPI's Player.STARTED value, compared with getState.
   */
  static final int STARTED = 400;

  /** Starts the MIDlet as the host does, unless a loop already runs; returns its screen. */
  static synchronized GameScreen game() {
    // Tests share one running loop; only after destroyApp has finished it is a new MIDlet started.
    if (GameLoop.instance == null || GameLoop.instance.finished) {
      // The system class loader makes the MIDlet use the same GameLoop class, so the static
      // instance it sets is the one read here.
      Headless.main(new String[] {"--usesystemclassloader", "core.Tinlet"});
    }
    // Returns only after a first frame, so init has run.
    waitFor(() -> GameLoop.instance != null && GameLoop.instance.frameCount > 0);
    return (GameScreen) GameLoop.instance;
  }

  static MIDletAccess midlet() {
    return MIDletBridge.getMIDletAccess(MIDletBridge.getCurrentMIDlet());
  }

  /** Presses and releases each key, and returns once the canvas has taken them all. */
  static void keys(int... codes) {
    DisplayAccess display = midlet().getDisplayAccess();
    for (int code : codes) {
      display.keyPressed(code);
      display.keyReleased(code);
    }
    // A runnable queued on the event thread after the keys has run, so the canvas has handled
    // them.
    flush(display.getDisplay());
  }

  static void press(int code) {
    // Not flushed: callers wait on stateBits themselves.
    midlet().getDisplayAccess().keyPressed(code);
  }

  static void release(int code) {
    midlet().getDisplayAccess().keyReleased(code);
  }

  private static void flush(Display display) {
    CountDownLatch done = new CountDownLatch(1);
    display.callSerially(done::countDown);
    try {
      assertTrue(done.await(5, TimeUnit.SECONDS));
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  static void waitFor(BooleanSupplier condition) {
    // After 5 seconds the test fails instead of hanging.
    long end = System.currentTimeMillis() + 5000;
    while (!condition.getAsBoolean()) {
      assertTrue("timed out", System.currentTimeMillis() < end);
      sleep(10);
    }
  }

  static void frames(GameLoop game, int count) {
    // Counted from now, so it waits for count more frames, not for an absolute frame number.
    int end = game.frameCount + count;
    waitFor(() -> game.frameCount >= end);
  }

  /** Stops frames: no update runs once this returns. */
  static void pause(GameLoop game) {
    // The loop reads paused under the same lock; the sleep lets an update that read false
    // beforehand finish.
    synchronized (game) {
      game.paused = true;
    }
    sleep(200);
  }

  static void sleep(long millis) {
    try {
      Thread.sleep(millis);
    } catch (InterruptedException e) {
      throw new AssertionError(e);
    }
  }

  /** The channels of a loaded sound bank, read from Sound's private array. */
  static SoundChannel[] channels(SoundBank sound) {
    try {
      // Looked up by name on the runtime class, so renaming the field breaks these tests.
      Field field = sound.getClass().getDeclaredField("channels");
      field.setAccessible(true);
      return (SoundChannel[]) field.get(sound);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }

  /** Adds a table to SoundData's private ones, as tables.txt's ":id entries" line and values do. */
  static void table(int id, int entries, int[] values) {
    try {
      Field tables = SoundData.class.getDeclaredField("tables");
      Field entryCounts = SoundData.class.getDeclaredField("entryCounts");
      tables.setAccessible(true);
      entryCounts.setAccessible(true);
      ((Hashtable) tables.get(null)).put(id, values);
      ((Hashtable) entryCounts.get(null)).put(id, entries);
    } catch (ReflectiveOperationException e) {
      throw new AssertionError(e);
    }
  }
}
