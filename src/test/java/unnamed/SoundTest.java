/*
 * Checks the sound bank in two ways: through the running screen's keys, and on a Sound of its own
 * whose update the test calls once per simulated frame. The test's own bank covers fading in, a
 * play queued behind a fading sound, stop dropping a queued play, mute ignoring plays, halt
 * stopping at once, a one-shot ending on end of media, and an entry with no player. The After
 * method releases that bank after each test.
 */
package unnamed;

import org.junit.After;
import org.junit.Test;

import sound.mmapi.Sound;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

/** The sound bank on MicroEmulator's players: through the screen, then the rules it rests on. */
public class SoundTest {
  private static final int BANK = 1;
  private static final int ONE_SHOT = 0;
  private static final int LOOPING = 1;
  /** Not a table of tables.txt: a bank of one entry whose type, audio/ogg, the host cannot play. */
  private static final int NO_PLAYER_BANK = 3;
  private static final int OGG = 12;
  private static final int KEY_1 = 49;
  private static final int KEY_3 = 51;
  private static final int KEY_7 = 55;
  private Sound sound;
  private SoundChannel[] channels;

  /** A bank of its own, so that the rules below run frame by frame, with update called here. */
  private void load() {
    sound = new Sound();
    sound.load(BANK);
    channels = Host.channels(sound);
  }

  @After
  public void release() {
    if (sound != null) {
      sound.release();
    }
  }

  @Test
  public void screenKeysPlayStopAndMuteTheLoopingSound() {
    GameScreen game = Host.game();
    SoundChannel looping = Host.channels(game.sound)[LOOPING];
    // Key 1 starts the looping sound, which fades in to level 1024; key 3 stops it.
    Host.keys(KEY_1);
    Host.waitFor(() -> looping.player.getState() == Host.STARTED);
    Host.waitFor(() -> looping.fadeLevel == 1024);
    Host.keys(KEY_3);
    Host.waitFor(() -> !looping.playing);
    assertNotEquals(Host.STARTED, looping.player.getState());
    // Key 7 mutes, so key 1 then plays nothing; a second key 7 unmutes and key 1 plays again.
    Host.keys(KEY_7);
    Host.frames(game, 2);
    Host.keys(KEY_1);
    Host.frames(game, 2);
    assertFalse(looping.playing);
    Host.keys(KEY_7);
    Host.frames(game, 2);
    Host.keys(KEY_1);
    Host.waitFor(() -> looping.playing);
    Host.keys(KEY_3);
    Host.waitFor(() -> !looping.playing);
  }

  @Test
  public void aPlayWaitsForTheSoundBeforeItToFadeOut() {
    load();
    sound.play(LOOPING);
    assertEquals(Host.STARTED, channels[LOOPING].player.getState());
    // The player starts at once at the entry's volume of 80, and fadeLevel stays below 1024 for
    // eight updates.
    assertEquals(80, channels[LOOPING].volume);
    for (int i = 0; i < 8; i++) {
      assertTrue(channels[LOOPING].fadeLevel < 1024);
      sound.update();
    }
    assertEquals(1024, channels[LOOPING].fadeLevel);
    // The loop is still sounding, so the one-shot waits. The loop fades out over eight updates,
    // and the one-shot starts on the update after that.
    sound.play(ONE_SHOT);
    int updates = 0;
    while (channels[LOOPING].playing) {
      assertFalse(channels[ONE_SHOT].playing);
      sound.update();
      updates++;
    }
    assertEquals(8, updates);
    assertNotEquals(Host.STARTED, channels[LOOPING].player.getState());
    sound.update();
    assertEquals(Host.STARTED, channels[ONE_SHOT].player.getState());
  }

  @Test
  public void stopDropsAQueuedPlayMuteIgnoresPlaysAndHaltStopsAtOnce() {
    load();
    sound.play(LOOPING);
    sound.update();
    sound.play(ONE_SHOT);
    // stop drops the one-shot queued behind the loop, so after twelve updates neither channel
    // plays.
    sound.stop();
    for (int i = 0; i < 12; i++) {
      sound.update();
    }
    assertFalse(channels[LOOPING].playing);
    assertFalse(channels[ONE_SHOT].playing);
    sound.setMute(true);
    sound.play(ONE_SHOT);
    sound.update();
    assertFalse(channels[ONE_SHOT].playing);
    sound.setMute(false);
    sound.play(LOOPING);
    sound.update();
    // halt stops the player without waiting for any update.
    sound.halt();
    assertFalse(channels[LOOPING].playing);
    assertNotEquals(Host.STARTED, channels[LOOPING].player.getState());
  }

  @Test
  public void aOneShotEndsOnEndOfMediaAndIsNoLongerCounted() {
    load();
    sound.play(ONE_SHOT);
    // A one-shot starts at full level, with no fade in.
    assertEquals(1024, channels[ONE_SHOT].fadeLevel);
    sound.update();
    Host.waitFor(() -> !channels[ONE_SHOT].playing);
    sound.update();
    // Nothing sounds any more, so the next play starts at once instead of queueing.
    sound.play(LOOPING);
    assertTrue(channels[LOOPING].playing);
  }

  @Test
  public void anEntryWithNoPlayerLoadsAndStaysSilent() {
    // The seven values fill attributes 0 to 6 of entry 0, read as entry * 7 + attribute; the
    // fourth one is the type.
    Host.table(NO_PLAYER_BANK, 1, new int[] {10, 0, 0, OGG, 100, 0, 0});
    sound = new Sound();
    sound.load(NO_PLAYER_BANK);
    SoundChannel channel = Host.channels(sound)[0];
    // No player is made for this entry, and play followed by update leaves it silent.
    assertNull(channel.player);
    sound.play(0);
    sound.update();
    assertFalse(channel.playing);
  }
}
