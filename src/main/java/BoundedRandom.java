/*
 * Draws a uniform int in [0, n): a power of two scales 31 random bits, and any other n rejects
 * draws that would bias the modulo.
 */
import java.util.Random;

final class BoundedRandom extends Random {
  public BoundedRandom(long seed) {
    super(seed);
  }

  public final int nextBounded(int n) {
    if ((n & -n) == n) { // i.e., n is a power of 2
      return (int) ((n * (long) next(31)) >> 31);
    }

    int bits, val;
    do {
      bits = next(31);
      val = bits % n;
    } while (bits - val + (n - 1) < 0);
    return val;
  }
}
