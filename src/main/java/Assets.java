/*
 * Loads every image and sprite strip once, then caches their sizes and the layout values derived
 * from them in public static fields that other classes read directly. load reads Layout's width,
 * height and horizon and measures text through TextRenderer, so Layout must be set before load
 * runs. The panel, title, body-text and list-option helpers keep their state in private static
 * fields: the setters must run before the matching draw, scroll or drag calls. The soft-key
 * drawing and the touch hit tests share buttonWidth and buttonHeight, so each drawn key and its
 * touch area cover the same rectangle. drawFall paints the falling zone's open side from the
 * stages given to it.
 */
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

/** The art (blank placeholder images) and the drawing of panels, texts and buttons. */
public final class Assets {
  /**
   * Set only after every image has been read, so a load that throws leaves it false and a later
   * call tries again.
   */
  private static boolean loaded = false;
  // Run
  public static Image trackImage, foregroundImage;
  public static Sprite runSprite, slideSprite, crashSprite, shadowSprite, wallSprite, poleSprite, tokenSprite, powerSprite, hintSprite;
  public static int trackWidth, groundHeight, wallWidth, poleWidth, tokenWidth, tokenHeight, powerWidth, powerHeight;
  /**
   * Half sizes come from a right shift and round down, so an odd frame width of 21 gives 10.
   */
  public static int playerHeight, playerHalfWidth, playerHalfHeight, slideHalfWidth, slideHalfHeight;
  public static int crashHalfWidth, crashHalfHeight, shadowWidth, shadowHeight;
  public static int hintX, hintPairX, hintSpacing;
  /** 4 once the end of the track is placed: the open side then stops at it. */
  public static int fallState;
  // HUD
  public static Image hudImage, topImage, pauseImage, coinIcon, multiplierImage, barFrame, barImage, popupImage;
  public static int topWidth, pauseWidth, coinIconWidth, coinIconHeight, multiplierWidth, multiplierHeight;
  public static int barWidth, barFullHeight, popupWidth, popupHeight;
  /** Per font: the width and height of a digit. */
  public static int[][] digitSize = new int[4][2];
  // Menus
  public static Sprite menuIcons, achievementState;
  public static Image achievementIcon, backIcon, selectArrow;
  public static int menuIconWidth, menuIconHeight, achievementIconWidth, achievementIconHeight;
  public static int achievementStateWidth, achievementStateHeight, backIconWidth, backIconHeight;
  public static int selectArrowWidth, selectArrowHeight;
  public static int lineHeight, margin, panelInset;
  /** The swipe threshold and the jump's scale. */
  public static int unit;
  // Panel, title and body text
  private static int panelWidth, panelHeight;
  private static String title;
  private static int titleX;
  private static int bodyWidth;
  /**
   * Holds the String lines produced by wrap; drawBody shows the ones from scrollPos onward.
   */
  private static Vector bodyLines = new Vector();
  /**
   * scrollPos is the first line shown, scrollLength the number of wrapped lines and scrollPage how
   * many lines fit on the panel at once.
   */
  public static int scrollPos, scrollLength, scrollPage;
  /**
   * The selected option of the plain list, kept between 0 and 1 by selectPrevious and selectNext.
   */
  private static int option;

  private static Image image(String name) throws IOException {
    return Image.createImage("/" + name + ".png");
  }

  /**
   * Splits a horizontal strip into frames of equal width; MIDP's Sprite rejects a strip whose
   * width is not a whole multiple of that frame width, so a 96-pixel strip with 6 frames gives
   * 16-pixel frames.
   */
  private static Sprite sprite(String name, int frames) throws IOException {
    Image strip = image(name);
    return new Sprite(strip, strip.getWidth() / frames, strip.getHeight());
  }

  /** Reads the images on the first call only. */
  public static void load() {
    if ( loaded ) return;
    try {
      trackImage = image("track");
      foregroundImage = image("foreground");
      hudImage = image("hud");
      topImage = image("top");
      pauseImage = image("pause");
      coinIcon = image("coin");
      multiplierImage = image("multiplier");
      barFrame = image("barframe");
      barImage = image("bar");
      popupImage = image("popup");
      achievementIcon = image("achievement");
      backIcon = image("back");
      selectArrow = image("select");
      runSprite = sprite("run", 6);
      slideSprite = sprite("slide", 3);
      crashSprite = sprite("crash", 4);
      shadowSprite = sprite("shadow", 3);
      wallSprite = sprite("wall", 1);
      poleSprite = sprite("pole", 1);
      tokenSprite = sprite("token", 6);
      powerSprite = sprite("power", 3);
      hintSprite = sprite("hint", 8);
      menuIcons = sprite("menu", 7);
      achievementState = sprite("state", 2);
    } catch (IOException e) {
      // load declares no checked exception, so a missing or unreadable image ends startup here
      // rather than leaving null fields for the drawing code.
      throw new RuntimeException(e.toString());
    }
    loaded = true;
    trackWidth = trackImage.getWidth();
    groundHeight = Layout.height - Layout.horizonY;
    // For a Sprite, getWidth and getHeight give the size of one frame, not of the whole strip.
    wallWidth = wallSprite.getWidth();
    poleWidth = poleSprite.getWidth();
    tokenWidth = tokenSprite.getWidth();
    tokenHeight = tokenSprite.getHeight();
    powerWidth = powerSprite.getWidth();
    powerHeight = powerSprite.getHeight();
    playerHeight = runSprite.getHeight();
    playerHalfWidth = runSprite.getWidth() >> 1;
    playerHalfHeight = playerHeight >> 1;
    slideHalfWidth = slideSprite.getWidth() >> 1;
    slideHalfHeight = slideSprite.getHeight() >> 1;
    crashHalfWidth = crashSprite.getWidth() >> 1;
    crashHalfHeight = crashSprite.getHeight() >> 1;
    shadowWidth = shadowSprite.getWidth();
    shadowHeight = shadowSprite.getHeight();
    topWidth = topImage.getWidth();
    pauseWidth = pauseImage.getWidth();
    coinIconWidth = coinIcon.getWidth();
    coinIconHeight = coinIcon.getHeight();
    multiplierWidth = multiplierImage.getWidth();
    multiplierHeight = multiplierImage.getHeight();
    barWidth = barImage.getWidth();
    barFullHeight = barImage.getHeight();
    popupWidth = popupImage.getWidth();
    popupHeight = popupImage.getHeight();
    menuIconWidth = menuIcons.getWidth();
    menuIconHeight = menuIcons.getHeight();
    achievementIconWidth = achievementIcon.getWidth();
    achievementIconHeight = achievementIcon.getHeight();
    achievementStateWidth = achievementState.getWidth();
    achievementStateHeight = achievementState.getHeight();
    backIconWidth = backIcon.getWidth();
    backIconHeight = backIcon.getHeight();
    selectArrowWidth = selectArrow.getWidth();
    selectArrowHeight = selectArrow.getHeight();
    // Each font's pitch is the width of "0"; drawNumber places every character at this fixed step.
    for (int f = 0; f < 4; f++) {
      digitSize[f][0] = TextRenderer.width("0", f);
      digitSize[f][1] = TextRenderer.height(f);
    }
    margin = 4;
    panelInset = 4;
    // A row is the menu icon's height plus an eighth of it: 32 gives 36.
    lineHeight = menuIconHeight + (menuIconHeight >> 3);
    // On a 240-pixel-wide screen the unit is 20.
    unit = Layout.width / 12;
    int hintWidth = hintSprite.getWidth();
    hintSpacing = hintWidth + margin;
    // Subtraction binds tighter than the shift, so this is (width - hintWidth) / 2: on a 240-wide
    // screen with a 32-wide hint it gives 104.
    hintX = Layout.width - hintWidth >> 1;
    // Centres two hints whose left edges lie hintSpacing apart: with 240, 32 and margin 4 the
    // spacing is 36, the first hint starts at 86, the second ends at 154, leaving 86 on each side.
    hintPairX = Layout.width - hintWidth - hintSpacing >> 1;
  }

  // Panels

  public static void setPanelSize(int w, int h) {
    panelWidth = w;
    panelHeight = h;
  }

  public static void setSmallPanelSize(int w, int h) {
    setPanelSize(w, h);
  }

  public static int panelY() {
    // The panel is centred vertically; the subtraction happens before the shift.
    return Layout.height - panelHeight >> 1;
  }

  /** The panel. */
  public static void drawShade(Graphics g) {
    int x = Layout.width - panelWidth >> 1;
    g.setColor(0x202838);
    g.fillRect(x, panelY(), panelWidth, panelHeight);
    g.setColor(0x8090B0);
    // MIDP's drawRect covers width + 1 by height + 1 pixels, so the outline uses one less to stay
    // on the filled area.
    g.drawRect(x, panelY(), panelWidth - 1, panelHeight - 1);
  }

  /** A line across the panel, inset by x, thick rows high. */
  public static void drawDivider(Graphics g, int x, int y, int thick) {
    g.setColor(0x8090B0);
    g.fillRect((Layout.width - panelWidth >> 1) + panelInset + x, y, panelWidth - (panelInset + x << 1), thick);
  }

  public static void setTitle(String text, int width) {
    title = text;
    // titleX is measured from the screen's left edge and drawTitle adds no offset, so width is the
    // span to centre in from x 0: width 240 with a 100-wide title gives 70.
    titleX = width - TextRenderer.width(text, 0) >> 1;
  }

  public static void drawTitle(Graphics g, int y) {
    TextRenderer.draw(g, titleX, y, title, 0);
  }

  public static int titleHeight() {
    return TextRenderer.height(0);
  }

  // Body text that scrolls by lines

  public static void setBodyWidth(int w) {
    bodyWidth = w;
  }

  public static void setBodyText(String text, int width, int height) {
    setBodyWidth(width);
    // Lines are wrapped to the body width less the inset on both sides, matching the left inset
    // drawBody adds.
    bodyLines = wrap(text, width - (panelInset << 1), 1);
    scrollPos = 0;
    scrollLength = bodyLines.size();
    // Whole font-1 lines that fit the height: 100 rows with 12-row lines gives a page of 8.
    scrollPage = height / TextRenderer.height(1);
  }

  public static void drawBody(Graphics g, int y) {
    int x = (Layout.width - bodyWidth >> 1) + panelInset;
    // Stops at the page's end or at the last line, whichever comes first.
    for (int i = scrollPos; i < scrollLength && i < scrollPos + scrollPage; i++) {
      TextRenderer.draw(g, x, y + (i - scrollPos) * TextRenderer.height(1), bodyLines.elementAt(i).toString(), 1);
    }
  }

  public static void scrollUp() {
    if ( scrollPos > 0 ) { scrollPos--; }
  }

  public static void scrollDown() {
    // Stops once the last page is in view; with fewer lines than a page the limit is zero or less
    // and the text never scrolls.
    if ( scrollPos < scrollLength - scrollPage ) { scrollPos++; }
  }

  /** A drag sets the text's place as a scroll bar would: the top of the panel shows the start. */
  public static void dragScroll(int y) {
    int span = scrollLength - scrollPage;
    if ( span <= 0 ) return;
    // Maps the touch row inside the panel to 0..span: panelY 40, height 200, span 10 and y 140
    // give 100 * 10 / 200 = 5; rows above or below the panel are clamped on the next line.
    int pos = (y - panelY()) * span / panelHeight;
    scrollPos = ( pos < 0 ? 0 : (pos > span ? span : pos) );
  }

  public static void drawUpArrow(Graphics g, int y) {
    int x = Layout.width >> 1;
    g.setColor(0xFFFFFF);
    // The apex sits twice the margin above y and the base is four margins wide: margin 4 gives 8
    // up and 16 across.
    g.fillTriangle(x, y - (margin << 1), x - (margin << 1), y, x + (margin << 1), y);
  }

  public static void drawDownArrow(Graphics g, int y) {
    int x = Layout.width >> 1;
    g.setColor(0xFFFFFF);
    // The same triangle flipped, its apex below y.
    g.fillTriangle(x, y + (margin << 1), x - (margin << 1), y, x + (margin << 1), y);
  }

  /** Breaks the text into lines no wider than width; a newline always breaks. */
  public static Vector wrap(String text, int width, int font) {
    Vector lines = new Vector();
    StringBuffer line = new StringBuffer();
    int start = 0;
    // Running while start equals the length processes a last empty word, so empty text gives one
    // empty line and a trailing newline or space ends with an extra empty or space-ended line.
    while ( start <= text.length() ) {
      int end = start;
      while ( end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '\n' ) { end++; }
      String word = text.substring(start, end);
      // A break is made only when the line already holds something, so a word wider than width is
      // kept whole on a line of its own.
      if ( line.length() > 0 && TextRenderer.width(line.toString() + " " + word, font) > width ) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      // Repeated spaces yield empty words, and each still adds a space, so runs of spaces are kept
      // inside a line.
      if ( line.length() > 0 ) { line.append(' '); }
      line.append(word);
      if ( end >= text.length() || text.charAt(end) == '\n' ) {
        lines.addElement(line.toString());
        line.setLength(0);
      }
      start = end + 1;
    }
    return lines;
  }

  /** Digits at a fixed pitch. */
  public static void drawNumber(Graphics g, String text, int x, int y, int font) {
    for (int i = 0; i < text.length(); i++) {
      // Each character is drawn alone at the font's digit pitch, so narrow glyphs do not shift
      // later ones; font must be 0 to 3.
      TextRenderer.draw(g, x + i * digitSize[font][0], y, text.substring(i, i + 1), font);
    }
  }

  // Soft keys, drawn at the bottom corners

  private static int buttonWidth() { return Layout.width / 3; }

  /**
   * One font-1 line plus a margin above and below: margin 4 adds 8 rows.
   */
  private static int buttonHeight() { return TextRenderer.height(1) + (margin << 1); }

  private static void drawButton(Graphics g, int x) {
    g.setColor(0x405070);
    g.fillRect(x, Layout.height - buttonHeight(), buttonWidth(), buttonHeight());
    g.setColor(0xFFFFFF);
    g.drawRect(x, Layout.height - buttonHeight(), buttonWidth() - 1, buttonHeight() - 1);
  }

  private static void drawLabel(Graphics g, int x, int id) {
    String text = Resources.texts.get("SOFT_" + id);
    // The label is centred across the key and starts one margin below the key's top.
    TextRenderer.draw(g, x + (buttonWidth() - TextRenderer.width(text, 1) >> 1), Layout.height - buttonHeight() + margin, text, 1);
  }

  public static void drawLeftButton(Graphics g) { drawButton(g, 0); }

  public static void drawRightButton(Graphics g) { drawButton(g, Layout.width - buttonWidth()); }

  public static void drawLeftLabel(Graphics g, int id) { drawLabel(g, 0, id); }

  public static void drawRightLabel(Graphics g, int id) { drawLabel(g, Layout.width - buttonWidth(), id); }

  public static void drawLeftCommand(int id, Graphics g) {
    drawLeftButton(g);
    drawLeftLabel(g, id);
  }

  public static void drawRightCommand(int id, Graphics g) {
    drawRightButton(g);
    drawRightLabel(g, id);
  }

  public static boolean hitLeftButton(int x, int y) {
    // Uses the same width and height as drawButton, so a touch counts exactly where the key is
    // drawn.
    return x < buttonWidth() && y >= Layout.height - buttonHeight();
  }

  public static boolean hitRightButton(int x, int y) {
    return x >= Layout.width - buttonWidth() && y >= Layout.height - buttonHeight();
  }

  /** The pause button for touch: the right soft key. */
  public static void drawControls(Graphics g) {
    drawRightButton(g);
    // The pause sign is two 3-pixel bars as tall as a font-1 line, a margin either side of the
    // key's centre; they are filled in white because drawButton's outline leaves the colour white.
    int bar = buttonHeight() - (margin << 1);
    int x = Layout.width - (buttonWidth() >> 1);
    g.fillRect(x - margin - 2, Layout.height - buttonHeight() + margin, 3, bar);
    g.fillRect(x + margin - 1, Layout.height - buttonHeight() + margin, 3, bar);
  }

  // Options of a plain list

  public static void selectPrevious() {
    if ( option > 0 ) { option--; }
  }

  public static void selectNext() {
    // The list has two options, 0 and 1.
    if ( option < 1 ) { option++; }
  }

  public static int selectedOption() {
    return option;
  }

  // Run

  /** The unit of the distance, at the right of its plate. */
  public static void drawMeter(Graphics g) {
    // (width + topWidth) / 2 is the right edge of a topWidth plate centred on the screen; the y
    // puts the bottom of the font-1 "M" level with the bottom of font-0 digits drawn at
    // meterTextY.
    TextRenderer.draw(g, (Layout.width + topWidth >> 1) - TextRenderer.width("M", 1) - margin, Layout.meterTextY + digitSize[0][1] - TextRenderer.height(1), "M", 1);
  }

  /** The falling zone's open side, from the end of its first part up to its end (or the horizon). */
  public static void drawFall(Graphics g, Stage start, Stage end, int cameraY) {
    // At least one of start and end must be given; start's side takes precedence.
    int side = ( start != null ? start.fallMode() : end.fallMode() );
    if ( side == 0 ) return;
    // Without a start stage the open side reaches the bottom of the screen.
    int bottom = ( start != null ? start.clipTop() : Layout.height );
    // Only after fallState reaches 4 does the end stage's near edge cap the side; it is never
    // drawn above cameraY.
    int top = ( fallState == 4 && end != null ? end.getY() : Layout.horizonY );
    if ( top < cameraY ) { top = cameraY; }
    // Nothing is drawn when the clamped band has no height.
    if ( bottom <= top ) return;
    int edge = ( side == 1 ? 0 : Layout.width );
    // The track's edge lies three lane halves from the middle at each row; side 1 is the left, and
    // the two triangles fill the area between that edge and the screen's edge.
    int xt = (Layout.width >> 1) + (side == 1 ? -3 : 3) * Stage.laneHalf(top);
    int xb = (Layout.width >> 1) + (side == 1 ? -3 : 3) * Stage.laneHalf(bottom);
    g.setColor(0x3070B0);
    g.fillTriangle(edge, top, xt, top, xb, bottom);
    g.fillTriangle(edge, top, xb, bottom, edge, bottom);
  }
}
