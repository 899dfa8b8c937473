import javax.microedition.lcdui.Graphics;

/**
 * One slice of track. It comes from the horizon toward the player, growing in perspective,
 * and carries at most one thing that buildTerrain places: an item, a barrier, a hazard or a hole.
 */
public final class Stage {
  /** One stage's length, in position units. */
  private static final int LENGTH = 1000;
  /** The position of the bottom of the screen. */
  private static final int FAR = 12 * LENGTH;
  /** Position units per ms: a stage every 250 ms. */
  private static final int SPEED = 4;
  /** The falling zone's last part, the end of the track. */
  private static final int FALL_END = 21;
  /**
   * The hazard strikes during the last 300 ms of every 900 ms cycle.
   */
  private static final int STRIKE_PERIOD = 900;
  private static final int STRIKE_TIME = 300;
  /**
   * This is shared by all stages and flips on every recycle, so successive stages alternate their
   * lane marks.
   */
  private static boolean dashNext;

  private final int horizonY;
  private final int groundY;
  /** Position of the near edge: LENGTH when new (far edge at the horizon), FAR at the bottom. */
  private int pos;
  private boolean dashed;
  private boolean filled;
  private int itemLane;
  private int itemType;
  private int obstacleLane;
  private int obstacleKind;
  private boolean hole;
  private int hazardClock;
  private int fallMode;
  private int fallIndex;

  public Stage(int horizonY, int groundY) {
    this.horizonY = horizonY;
    this.groundY = groundY;
    recycle(0);
  }

  /** Sends the stage back, empty, to the horizon; offset moves it that far along already. */
  public void recycle(int offset) {
    // The offset carries the overshoot, so stages keep their exact spacing.
    pos = LENGTH + offset;
    filled = false;
    itemLane = -1;
    obstacleLane = -1;
    hole = false;
    hazardClock = 0;
    clearFall();
    dashed = dashNext = !dashNext;
  }

  public void update(int ms) {
    pos += ms * SPEED;
    // The clock stays within 0..899.
    hazardClock = (hazardClock + ms) % STRIKE_PERIOD;
  }

  private int yAt(int p) {
    if ( p < 0 ) { p = 0; }
    // Perspective is quadratic in p: p = FAR reaches the screen bottom, and p = FAR / 2 goes a
    // quarter of the way down. Long is needed because (height - groundY) * 12000² overflows an
    // int. A negative p is clamped to the ground line.
    return groundY + (int) ((long) (Layout.height - groundY) * p * p / ((long) FAR * FAR));
  }

  /** The near edge. */
  public int getY() { return yAt(pos); }

  /** The far edge. */
  public int clipTop() { return yAt(pos - LENGTH); }

  /** How many stage lengths the near edge has come from the horizon: past 1 there is room behind it. */
  public int progress() { return pos / LENGTH; }

  /** Half the distance between two lanes at y; the track's edges lie three of these from its middle. */
  public static int laneHalf(int y) {
    // y is measured from Layout.horizonY, so the result is 0 at the horizon.
    return ((y - Layout.horizonY) * Util.cos(90 - Layout.trackAngle)) >> 9;
  }

  private static int laneX(int lane, int dy) {
    // Lanes 0, 1 and 2 use the angles 90 + trackAngle, 90 and 90 - trackAngle.
    return (Layout.width >> 1) + ((dy * Util.cos(90 + (1 - lane) * Layout.trackAngle)) >> 8);
  }

  /**
   * Items sit halfway between the far and near edges.
   */
  private int middle() { return (clipTop() + getY()) >> 1; }

  // Content

  public boolean canPopulate() { return !filled; }

  public void fill() { filled = true; }

  /** An item: type 0 coin, 1 doubler, 2 magnet, 3 shield. */
  public void placeItem(int lane, int type) {
    itemLane = lane;
    itemType = type;
  }

  /** A barrier in a lane: slide under it or change lane. */
  public void placeObstacle(int lane) {
    obstacleLane = lane;
    obstacleKind = 1;
  }

  /** 1: a hole across the track. 0: a hazard that strikes a lane. */
  public void placeSpecial(int kind) {
    if ( kind == 1 ) {
      hole = true;
    } else {
      // The hazard's lane is picked here, not by the caller.
      obstacleLane = Util.random(3);
      obstacleKind = 0;
    }
  }

  public boolean hasItem() { return itemLane >= 0; }

  public int itemLane() { return itemLane; }

  public int itemType() { return itemType; }

  public boolean itemWithin(int top, int bottom) {
    int y = middle();
    return y >= top && y <= bottom;
  }

  public void takeItem() { itemLane = -1; }

  /** The magnet draws the item into the player's lane. */
  public void pullItem(int lane) { itemLane = lane; }

  public boolean hasObstacle() { return obstacleLane >= 0; }

  public int obstacleKind() { return obstacleKind; }

  public int obstacleLane() { return obstacleLane; }

  public boolean hasHazard() { return hasObstacle() && obstacleKind == 0; }

  /** A barrier stands at this stage: it is drawn over the player. */
  public boolean isRaised() { return hasObstacle() && obstacleKind == 1; }

  public boolean isHole() { return hole; }

  /** The ground of this stage reaches into the rows top..bottom. */
  public boolean covers(int top, int bottom) {
    return clipTop() <= bottom && getY() >= top;
  }

  /** The barrier's body meets the box x1..x2, y1..y2. */
  public boolean obstacleHits(int x1, int x2, int y1, int y2) {
    int y = getY();
    int half = laneHalf(y);
    int x = laneX(obstacleLane, y - horizonY);
    // The box must overlap half a lane-gap either side of the lane centre, and the rows from half
    // a gap above the far edge down to the near edge.
    return x1 < x + half && x2 > x - half && y1 < y && y2 > clipTop() - half;
  }

  private boolean striking() { return hazardClock >= STRIKE_PERIOD - STRIKE_TIME; }

  /** The hazard is coming down on this stage and the feet are on or behind its near edge. */
  public boolean hazardHits(int feetY) {
    // The hazard hits when the feet are at or below the far edge.
    return striking() && feetY >= clipTop();
  }

  // Falling zone

  public void setFall(int mode, int index) {
    fallMode = mode;
    fallIndex = index;
  }

  /** 0 the first part, 2 the end of the track, 1 between. */
  public int fallPart() {
    // Index 0 is the first part and FALL_END is the last.
    if ( fallIndex == 0 ) return 0;
    return ( fallIndex == FALL_END ? 2 : 1 );
  }

  /**
   * Only the middle parts leave a side open.
   */
  public boolean isSideOpen() { return fallMode != 0 && fallPart() == 1; }

  /** 1 the left side, 2 the right side is open, 0 none. */
  public int fallMode() { return fallMode; }

  public void clearFall() {
    fallMode = 0;
    fallIndex = 0;
  }

  // Drawing, each its own layer

  private void trapezoid(Graphics g, int top, int bottom, int inner, int outer) {
    int cx = Layout.width >> 1;
    int ht = laneHalf(top) * 3;
    int hb = laneHalf(bottom) * 3;
    if ( outer == 0 ) {
      g.fillTriangle(cx - ht, top, cx + ht, top, cx - hb, bottom);
      g.fillTriangle(cx + ht, top, cx - hb, bottom, cx + hb, bottom);
      return;
    }
    // A strip along one edge: outer -1 left, +1 right, inner the strip's width at the bottom
    int xt = cx + outer * ht;
    int xb = cx + outer * hb;
    // The strip narrows in proportion to the distance below the horizon: with inner 10, it is 5
    // wide halfway down.
    int wt = inner * (top - horizonY) / (Layout.height - horizonY);
    // The strip grows inward from the edge, against outer.
    g.fillTriangle(xt, top, xt - outer * wt, top, xb, bottom);
    g.fillTriangle(xt - outer * wt, top, xb, bottom, xb - outer * inner, bottom);
  }

  /** The track's surface, or the dark of a hole. */
  public void drawGround(Graphics g) {
    g.setColor(hole ? 0x101010 : 0x8A7F6A);
    trapezoid(g, clipTop(), getY(), 0, 0);
  }

  /** Kerbs along both edges but an open side, and lane marks on every other stage. */
  public void drawBase(Graphics g) {
    if ( hole ) return;
    int top = clipTop();
    int bottom = getY();
    int kerb = Layout.width / 24;
    g.setColor(0xC8C8C8);
    // The open side gets no kerb.
    if ( !(isSideOpen() && fallMode == 1) ) { trapezoid(g, top, bottom, kerb, -1); }
    if ( !(isSideOpen() && fallMode == 2) ) { trapezoid(g, top, bottom, kerb, 1); }
    if ( dashed ) {
      g.setColor(0xF0F0F0);
      int cx = Layout.width >> 1;
      // Lane marks lie at ±laneHalf from the middle, between the lanes.
      g.drawLine(cx - laneHalf(top), top, cx - laneHalf(bottom), bottom);
      g.drawLine(cx + laneHalf(top), top, cx + laneHalf(bottom), bottom);
    }
  }

  /** The barrier's posts, and the mark where the hazard strikes. */
  public void drawBack(Graphics g) {
    if ( !hasObstacle() ) return;
    int y = getY();
    int half = laneHalf(y);
    int x = laneX(obstacleLane, y - horizonY);
    if ( obstacleKind == 1 ) {
      g.setColor(0x603010);
      // Each post is an eighth of half plus one, so it is never thinner than 1 px.
      g.fillRect(x - half, y - half, (half >> 3) + 1, half);
      g.fillRect(x + half - (half >> 3) - 1, y - half, (half >> 3) + 1, half);
    } else {
      g.setColor(striking() ? 0x802020 : 0x504030);
      // The +1 includes the near edge's row.
      g.fillRect(x - half, clipTop(), half << 1, y - clipTop() + 1);
    }
  }

  /** The wall across the track at its end. */
  public void drawFront(Graphics g) {
    // The wall is drawn only on the end part.
    if ( fallMode == 0 || fallPart() != 2 ) return;
    int y = clipTop();
    int half = laneHalf(y) * 3;
    g.setColor(0x303030);
    // The wall spans the track at the far edge, standing half its width high above it.
    g.fillRect((Layout.width >> 1) - half, y - half, half << 1, half);
  }

  /** A coin turning with the animation step, or a power-up. */
  public void drawItems(Graphics g, int animStep) {
    if ( !hasItem() ) return;
    int y = middle();
    int x = laneX(itemLane, y - horizonY);
    if ( itemType == 0 ) {
      int r = (laneHalf(y) >> 1) + 1;
      // For steps 0 to 5 the factor runs 3, 2, 1, 1, 2, 3, so the coin appears to turn. The +1
      // keeps it at least 1 px wide.
      int w = r * (animStep < 3 ? 3 - animStep : animStep - 2) / 3 + 1;
      g.setColor(0xFFD700);
      g.fillArc(x - w, y - (r << 1), w << 1, r << 1, 0, 360);
      return;
    }
    // Types 1 to 3 map onto the power sprite's frames 0 to 2.
    Assets.powerSprite.setFrame(itemType - 1);
    Assets.powerSprite.setPosition(x - (Assets.powerWidth >> 1), y - Assets.powerHeight);
    Assets.powerSprite.paint(g);
  }

  /** The barrier's bar, to slide under. */
  public void drawTop(Graphics g) {
    if ( !isRaised() ) return;
    int y = getY();
    int half = laneHalf(y);
    g.setColor(0xE04020);
    g.fillRect(laneX(obstacleLane, y - horizonY) - half, y - half - (half >> 1), half << 1, (half >> 1) + 1);
  }

  /** The hazard above its lane, down on the ground while it strikes. */
  public void drawHazard(Graphics g) {
    // Call this only when hasHazard is true, because the lane is otherwise -1.
    int y = getY();
    int half = laneHalf(y);
    // Between strikes the hazard hangs two half-gaps above the ground.
    int bottom = ( striking() ? y : y - (half << 1) );
    g.setColor(0x404050);
    g.fillRect(laneX(obstacleLane, y - horizonY) - half, bottom - half, half << 1, half);
  }
}
