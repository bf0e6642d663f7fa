/*
 * Plays a bank of sounds through MMAPI, with one prefetched Player per bank entry and software
 * volume fades. load builds the SoundChannels, play starts one or queues it, and stop fades all of
 * them out. update, called once per frame, advances each fade, counts the active channels and
 * fires a queued play. A new request fades out the sounds already playing and waits until none are
 * left.
 */
package sound.mmapi;

import java.io.ByteArrayInputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;

import unnamed.SoundBank;
import unnamed.SoundChannel;
import unnamed.SoundData;
import unnamed.MathUtil;

public class Sound implements SoundBank {
  /**
   * Indexed by attribute 3 of a bank entry.
   */
  private static String[] MIME_TYPES;
  private int bankIndex = -1;
  private SoundChannel[] channels;
  private SoundChannel currentChannel;
  private int activeCount;
  private boolean muted;
  private int volumeLevel = 100;
  /**
   * Updates left before the channel in pendingIndex is played, or -1 when nothing is queued.
   */
  private int pendingCountdown = -1;
  private int pendingIndex = -1;

  static {
    MIME_TYPES = new String[13];
    MIME_TYPES[0] = "audio/midi";
    MIME_TYPES[1] = "audio/x-mid";
    MIME_TYPES[2] = "audio/sp-midi";
    MIME_TYPES[4] = "audio/amr";
    MIME_TYPES[3] = "audio/x-wav";
    MIME_TYPES[9] = "audio/mpeg";
    MIME_TYPES[10] = "audio/x-caf";
    MIME_TYPES[11] = "audio/x-vag";
    MIME_TYPES[12] = "audio/ogg";
  }

  public final void load(int bankIndex) {
    this.bankIndex = bankIndex;
    int channelCount = SoundData.getEntryCount(this.bankIndex);
    channels = new SoundChannel[channelCount];
    for (int i = 0; i < channelCount; i++) {
      channels[i] = new SoundChannel();
      channels[i].init(this, this.bankIndex, i);
    }
  }

  public final void release() {
    if (channels != null) {
      int channelCount = channels.length;
      for (int i = 0; i < channelCount; i++) {
        SoundChannel channel = channels[i];
        if (channel.player != null) {
          try {
            channel.player.stop();
          } catch (Exception e) {
          }
          // Polling lets stop take effect before deallocating.
          while (channel.player.getState() == Player.STARTED) {
            try {
              Thread.sleep(50);
            } catch (Exception e) {
            }
          }
          try {
            channel.player.deallocate();
          } catch (Exception e) {
          }
          // init added a listener only to non-looping channels, so only those remove one.
          if (!channel.looping) {
            try {
              channel.player.removePlayerListener(channel);
            } catch (Exception e) {
            }
          }
          try {
            channel.player.close();
          } catch (Exception e) {
          }
          channel.player = null;
        }
        channel.volume = 0;
        // -1 forces the next applyVolume to write the level even if it matches.
        channel.appliedVolume = -1;
        channel.fadeStep = 0;
        channel.fadeLevel = 0;
        channel.playing = false;
        channel.stopping = false;
        channels[i] = null;
      }
      channels = null;
    }
  }

  public final Player createPlayer(int channel) {
    Player player = null;
    // Attribute 3 picks the MIME type and attribute 0 the data block the Player reads from.
    int mimeIndex = SoundData.getAttribute(bankIndex, channel, 3);
    int dataId = SoundData.getAttribute(bankIndex, channel, 0);
    ByteArrayInputStream input = new ByteArrayInputStream(SoundData.getBytes(dataId));
    try {
      player = Manager.createPlayer(input, MIME_TYPES[mimeIndex]);
    } catch (Exception e) {
    }
    if (player != null) {
      realizePlayer(player);
    }
    try {
      player.prefetch();
    } catch (Exception e) {
    }
    if (player != null) {
      player.setLoopCount(1);
    }
    return player;
  }

  private static boolean realizePlayer(Player player) {
    boolean ok = false;
    try {
      player.realize();
      ok = true;
    } catch (MediaException e) {
      System.gc();
    }
    return ok;
  }

  public final void play(int channel) {
    if (muted) {
      return;
    }
    SoundChannel target = channels[channel];
    if (activeCount > 0) {
      // another sound is active: fade it out and start this one on a later update
      if (!target.playing) {
        stop();
        // Trace: with a sound fading, play(5) calls stop and queues 5 with countdown 1. The next
        // update drops the countdown to 0 and calls play(5) again, which re-queues while
        // activeCount is above zero. So 5 starts on the update after the last fade has ended.
        pendingCountdown = 1;
        pendingIndex = channel;
      }
    } else {
      target.setVolume(volumeLevel);
      target.play();
    }
  }

  private void resetPending() {
    pendingIndex = -1;
    pendingCountdown = -1;
  }

  public final void stop() {
    if (channels != null) {
      int channelCount = channels.length;
      for (int i = 0; i < channelCount; i++) {
        SoundChannel channel = channels[i];
        if (channel.playing) {
          channel.stopping = false;
          // Channels already fading out keep their ramp, and the others get a negative step. For
          // example, 8 ticks gives -128, which reaches zero from 1024 in 8 updates. A fade of 0
          // ticks stops the channel at once, and any queued play is dropped as well.
          if (channel.fadeStep >= 0) {
            int fadeTicks = SoundData.getAttribute(channel.groupIndex, channel.soundIndex, 2);
            if (fadeTicks > 0) {
              channel.fadeStep = -(1024 / fadeTicks);
            } else {
              channel.stop();
            }
          }
        }
      }
    }
    resetPending();
  }

  public final void setMute(boolean value) {
    // Only a change into muted fades the sounds out; unmuting starts nothing.
    if (value && !muted) {
      stop();
    }
    muted = value;
  }

  /**
   * Stops every channel at once without fading, unlike stop.
   */
  public final void halt() {
    if (channels != null) {
      int channelCount = channels.length;
      for (int i = 0; i < channelCount; i++) {
        SoundChannel channel = channels[i];
        channel.stop();
      }
      currentChannel = null;
    }
  }

  public final void update() {
    // A negative bankIndex means load has not run, so there is nothing to advance.
    if (bankIndex >= 0) {
      int channelCount = channels.length;
      // Recounted on every update. A channel that stops during this pass still counts, which holds
      // a queued sound for one more update.
      activeCount = 0;
      for (int i = 0; i < channelCount; i++) {
        SoundChannel channel = channels[i];
        if (channel.playing) {
          if (channel.fadeStep != 0) {
            // fadeLevel stays within 0..1024. The ramp ends at either bound, and a channel faded
            // to 0 is stopped.
            channel.fadeLevel = MathUtil.clamp(channel.fadeLevel + channel.fadeStep, 0, 1024);
            if (channel.fadeLevel <= 0 || channel.fadeLevel >= 1024) {
              channel.fadeStep = 0;
              if (channel.fadeLevel <= 0) {
                channel.stop();
              }
            }
            channel.applyVolume();
          }
          activeCount++;
        } else if (channel == null) {
          currentChannel = null;
        }
      }
      if (pendingIndex >= 0) {
        pendingCountdown--;
        if (pendingCountdown == 0) {
          int nextIndex = pendingIndex;
          resetPending();
          play(nextIndex);
        }
      }
    }
  }
}
