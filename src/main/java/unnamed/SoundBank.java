/*
 * Sound operations a GameScreen calls, implemented by the MMAPI Sound class.
 */
package unnamed;

public interface SoundBank {
  void load(int bankIndex);

  void release();

  void play(int channel);

  void stop();

  void setMute(boolean value);

  void halt();

  void update();
}
