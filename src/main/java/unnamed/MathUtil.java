/*
 * Clamps value into min to max: it tests min first, then max.
 */
package unnamed;

public final class MathUtil {
  public static int clamp(int value, int min, int max) {
    if (value < min) {
      return min;
    }
    if (value > max) {
      return max;
    }
    return value;
  }
}
