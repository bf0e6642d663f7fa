/*
 * Drives the one running game through Host with real key codes and action codes, then reads the
 * screen's bits and cheat flags. The tests cover held bits that follow press and release, soft
 * keys limited per frame, taken bits, key combos and action codes. The tests share the game that
 * Host starts, so each one compares cheat flags with the value it read at its own start.
 */
package unnamed;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** Keys sent to the canvas as the host sends them, and the cheats that they run. */
public class KeysTest {
  /**
   * Standard MIDP codes, equal to the ASCII values of the digits and '*'. The negative ones are
   * the host's codes for left and the two soft keys.
   */
  private static final int KEY_2 = 50;
  private static final int KEY_3 = 51;
  private static final int KEY_4 = 52;
  private static final int KEY_STAR = 42;
  private static final int LEFT = -3;
  private static final int SOFT_LEFT = -6;
  private static final int SOFT_RIGHT = -7;

  @Test
  public void keysBecomeHeldActionBitsUntilReleased() {
    GameScreen game = Host.game();
    Host.press(KEY_2);
    Host.waitFor(() -> (game.stateBits & 0x20) != 0);
    Host.release(KEY_2);
    Host.waitFor(() -> (game.stateBits & 0x20) == 0);
    // Left has no row of its own: its game action's fallback row gives it 0x800.
    Host.press(LEFT);
    Host.waitFor(() -> (game.stateBits & 0x800) != 0);
    Host.release(LEFT);
    Host.waitFor(() -> (game.stateBits & 0x800) == 0);
  }

  @Test
  public void softKeysGoToPendingBitsAtMostOncePerFourFrames() {
    GameScreen game = Host.game();
    Host.frames(game, 5);
    // Pausing stops frames, so both soft keys arrive within the same frame.
    Host.pause(game);
    try {
      Host.keys(SOFT_LEFT, SOFT_RIGHT);
      // The right soft key came in the same frame: dropped.
      assertEquals(262144, game.takePendingBits());
      game.resume();
      // After four more frames a soft key is accepted again.
      Host.frames(game, 4);
      Host.pause(game);
      Host.keys(SOFT_RIGHT);
      // The test expects consumeBit to report the bit once and then clear it, with neither soft
      // bit left in stateBits.
      assertTrue(game.consumeBit(524288));
      assertFalse(game.consumeBit(524288));
      assertEquals(0, game.stateBits & (262144 | 524288));
    } finally {
      game.resume();
    }
  }

  @Test
  public void aTakenKeyDoesNotFireAgainWhileHeld() {
    GameScreen game = Host.game();
    Host.press(KEY_2);
    Host.waitFor(() -> (game.stateBits & 0x20) != 0);
    Host.pause(game);
    // A bit taken while its key stays down is not given again, and three frames later stateBits
    // still lacks 0x20.
    assertTrue(game.takeDirBits());
    assertFalse(game.takeDirBits());
    game.resume();
    Host.frames(game, 3);
    assertEquals(0, game.stateBits & 0x20);
    Host.release(KEY_2);
  }

  @Test
  public void combosToggleACheatAndTriggerItsAction() {
    GameScreen game = Host.game();
    boolean on = game.isCheatActive(0);
    // Star followed by 2 2 4 4 toggles cheat 0, and queryAction(4) reports the same flag.
    Host.keys(KEY_STAR, KEY_2, KEY_2, KEY_4, KEY_4);
    assertEquals(!on, game.isCheatActive(0));
    assertEquals(!on, game.queryAction(4));
    Host.keys(KEY_STAR, KEY_2, KEY_2, KEY_4, KEY_4);
    assertEquals(on, game.isCheatActive(0));
    // Cheat 1 presses the start bits, and the screen plays the looping sound for them.
    SoundChannel looping = Host.channels(game.sound)[1];
    // Star followed by 4 4 2 2 runs cheat 1, which starts the looping player; key 3 then stops it.
    Host.keys(KEY_STAR, KEY_4, KEY_4, KEY_2, KEY_2);
    Host.waitFor(() -> looping.player.getState() == Host.STARTED);
    Host.keys(KEY_3);
    Host.waitFor(() -> !looping.playing);
  }

  @Test
  public void aComboThatDoesNotMatchRunsNothingAndNeedsANewStartKey() {
    GameScreen game = Host.game();
    boolean on = game.isCheatActive(0);
    // The combo breaks at the second key, and the follow-up without a star matches nothing, so
    // cheat 0 keeps its value.
    Host.keys(KEY_STAR, KEY_2, KEY_4, KEY_2, KEY_4);
    Host.keys(KEY_2, KEY_2, KEY_4, KEY_4);
    assertEquals(on, game.isCheatActive(0));
  }

  @Test
  public void actionCodesSetClearRunAndCountTaps() {
    GameScreen game = Host.game();
    // The cheat index sits from bit 10 up: 3 | (5 << 10) = 5123 sets cheat 5, and op 4 then
    // queries it or clears it. Op 5 toggles cheat 0, and op 6 counts a tap.
    game.applyAction(3 | (5 << 10));
    assertTrue(game.queryAction(4 | (5 << 10)));
    game.applyAction(4 | (5 << 10));
    assertFalse(game.isCheatActive(5));
    boolean on = game.isCheatActive(0);
    game.applyAction(5);
    assertEquals(!on, game.isCheatActive(0));
    // 21 taps each under a second apart run cheat 0.
    for (int i = 0; i < 20; i++) {
      game.applyAction(6);
    }
    assertEquals(!on, game.isCheatActive(0));
    // The 21st tap is the one that runs cheat 0, toggling it back.
    game.applyAction(6);
    assertEquals(on, game.isCheatActive(0));
  }
}
