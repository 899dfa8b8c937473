import java.util.Random;

/** Random numbers and integer trigonometry. */
public final class Util {
  private static final Random rnd = new Random();

  /** 0..n-1 */
  public static int random(int n) {
    return (rnd.nextInt() & 0x7fffffff) % n;
  }

  /** sin of an angle in degrees, times 256 (Bhaskara's approximation). */
  public static int sin(int deg) {
    deg = ((deg % 360) + 360) % 360;
    int sign = 1;
    if ( deg >= 180 ) { deg -= 180; sign = -1; }
    int p = deg * (180 - deg);
    return sign * ((p << 10) / (40500 - p));
  }

  /** cos of an angle in degrees, times 256. */
  public static int cos(int deg) {
    return sin(deg + 90);
  }
}
