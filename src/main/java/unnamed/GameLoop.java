package unnamed;

import javax.microedition.midlet.MIDlet;

/**
 * Runs the game on its own thread: init once, then update once a frame while running and not
 * paused; once stopped it releases the game and reports finished.
 */
public abstract class GameLoop implements Runnable {
  private static final int FRAME_MILLIS = 50;
  public static GameLoop instance;
  public MIDlet midlet;
  public volatile boolean running;
  public volatile boolean paused;
  public volatile boolean finished;
  public int frameCount;

  /**
   * Makes a part by class name, so that each platform's implementation is only loaded where it is
   * used; null when the class is missing.
   */
  public static Object create(String className) {
    try {
      // Needs a public no-argument constructor; any exception, not only a missing class, returns
      // null, so callers must check.
      return Class.forName(className).newInstance();
    } catch (Exception e) {
      return null;
    }
  }

  protected abstract void init();

  protected abstract void update();

  public abstract void release();

  public final void attach(MIDlet midlet) {
    this.midlet = midlet;
    // Host reads instance.finished to decide whether a new MIDlet must be started.
    instance = this;
    // Set before the thread starts, or its loop could see false and end at once.
    running = true;
    new Thread(this).start();
  }

  public void halt() {
    paused = true;
  }

  public void resume() {
    paused = false;
  }

  public void stop() {
    running = false;
  }

  public void run() {
    init();
    while (running) {
      long start = System.currentTimeMillis();
      boolean frame;
      // The lock is held only to read the flag: update waits for the event thread, which takes
      // the same lock in hideNotify.
      synchronized (this) {
        frame = !paused;
      }
      if (frame) {
        update();
        frameCount++;
      }
      // Fills out a 50 ms frame: an update of 30 ms sleeps 20. An overrun frame still sleeps 1 ms
      // so other threads run.
      long rest = FRAME_MILLIS - (System.currentTimeMillis() - start);
      try {
        Thread.sleep(rest > 0 ? rest : 1);
      } catch (InterruptedException e) {
      }
    }
    // Runs on the game thread after the last update, so release never overlaps an update.
    release();
    finished = true;
  }
}
