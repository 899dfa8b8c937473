/** The canvas size and the positions derived from it. */
public final class Layout {
  public static int width;
  public static int height;
  public static int horizonY;
  /** Angle (degrees) between the outer lanes and the track's middle. */
  public static int trackAngle;
  public static int groundShift;
  public static int poleInset;
  public static int foregroundY;
  public static int coinTextX;
  public static int coinTextY;
  public static int meterTextX;
  public static int meterTextY;
  public static int barX;
  public static int barShift;

  public static void set(int w, int h) {
    width = w;
    height = h;
    horizonY = h >> 2;
    // Outer lanes three tenths of the width from the middle, near the bottom
    int dy = h - horizonY - h / 10;
    trackAngle = 1;
    while ( ((dy * Util.sin(trackAngle)) >> 8) < 3 * w / 10 ) { trackAngle++; }
    groundShift = h >> 6;
    poleInset = w / 60;
    foregroundY = h - (h >> 6);
    coinTextX = 52;
    coinTextY = 5;
    meterTextX = (w >> 1) - 30;
    meterTextY = 5;
    barX = 2;
    barShift = 2;
  }
}
