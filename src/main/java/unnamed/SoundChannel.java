/*
 * Wraps one bank entry's Player with the volume and fade state that Sound drives each frame.
 * Volume starts from a 0..100 request scaled by the entry, then is multiplied by fadeLevel before
 * it reaches the VolumeControl. Non-looping channels listen for end of media to mark themselves
 * stopped.
 */
package unnamed;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import sound.mmapi.Sound;

public final class SoundChannel implements PlayerListener {
  public int soundIndex;
  public int groupIndex;
  public Player player;
  public int volume;
  public int appliedVolume;
  public int fadeStep;
  public int fadeLevel;
  private int flags;
  public boolean looping;
  public boolean stopping;
  public boolean playing;

  public SoundChannel() {
    appliedVolume = -1;
  }

  public final void init(Sound sound, int bankIndex, int index) {
    groupIndex = bankIndex;
    soundIndex = index;
    flags = SoundData.getAttribute(groupIndex, soundIndex, 6);
    player = sound.createPlayer(soundIndex);
    // Bit 2 of attribute 6 marks a looping entry, and only non-looping entries get a listener.
    looping = (flags & 2) != 0;
    if (!looping && player != null) {
      player.addPlayerListener(this);
    }
  }

  public final void setVolume(int volume) {
    // Scaled by attribute 4 as a percent, e.g. 100 * 80 / 100 = 80.
    this.volume = MathUtil.clamp(volume * SoundData.getAttribute(groupIndex, soundIndex, 4) / 100, 0, 100);
    applyVolume();
  }

  public void applyVolume() {
    if (playing) {
      // fadeLevel is a 10-bit fixed-point factor (1024 = full volume)
      int level = (volume * fadeLevel) >> 10;
      // Example: volume 80 at fadeLevel 512 gives 40. The control is written only when that level
      // changes.
      if (level != appliedVolume) {
        try {
          VolumeControl control = (VolumeControl) player.getControl("VolumeControl");
          if (control != null) {
            control.setLevel(level);
          }
        } catch (Exception e) {
        }
        appliedVolume = level;
      }
    }
  }

  public final void play() {
    if (playing) {
      // If already playing, a channel that is fading out gets a fresh fade-in.
      startFade();
    } else {
      if (player != null) {
        try {
          stop();
          startFade();
          if (looping) {
            player.setLoopCount(-1);
          } else {
            player.setLoopCount(1);
          }
          player.start();
          playing = true;
          applyVolume();
        } catch (Exception e) {
        }
      }
    }
  }

  private void startFade() {
    // Keeps a nonzero level that is not falling. Otherwise it ramps up from the current level by
    // 1024 / ticks per update, or jumps to full volume when ticks is 0 or 1.
    if (fadeLevel != 0 && fadeStep >= 0) {
      return;
    }
    int fadeTicks = SoundData.getAttribute(groupIndex, soundIndex, 1);
    if (fadeTicks > 1) {
      fadeStep = 1024 / fadeTicks;
    } else {
      fadeLevel = 1024;
      fadeStep = 0;
    }
  }

  public final void stop() {
    if (player != null) {
      try {
        player.stop();
      } catch (Exception e) {
      }
    }
    playing = false;
    stopping = false;
  }

  public final void playerUpdate(Player player, String text, Object obj) {
    if (!looping && player == this.player) {
      if (text.equals(END_OF_MEDIA)) {
        // Marks the end like a finished fade, so update no longer advances this channel.
        fadeLevel = 0;
        fadeStep = -1;
        playing = false;
      }
    }
  }
}
