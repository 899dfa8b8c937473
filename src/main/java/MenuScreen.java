/*
 * Shows a five-row menu: the first row starts a run, the middle three buy the upgrades listed in
 * GameData.upgrades with banked coins, and the last saves and quits. The constructor loads the art
 * and the record, then writes the record back at once. Keys move the cursor and fire acts on it; a
 * tap both picks a row and acts on it. A purchase spends the price, raises the level, doubles the
 * price and saves.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The main menu: play, the three upgrades bought with banked coins, and exit. */
public final class MenuScreen implements GameListener {
  private static final int ROWS = 5;
  private final Canvas canvas;
  private int cursor = 0;
  private int rowsY;

  MenuScreen(Canvas canvas) {
    this.canvas = canvas;
    Assets.load();
    GameData.load();
    // Writing straight after loading makes the record exist, with default values on a first start.
    GameData.save();
    // The rows are centred as a block: height 320 with 36-row lines gives (320 - 180) / 2 = 70.
    rowsY = Layout.height - ROWS * Assets.lineHeight >> 1;
  }

  public void update(long elapsed) {
    canvas.repaint();
  }

  /** The row's text: PLAY, an upgrade with its level and price, or EXIT. */
  private String row(int i) {
    if ( i == 0 ) return Resources.texts.get("PLAY");
    if ( i == ROWS - 1 ) return Resources.texts.get("EXIT");
    int[] upgrade = GameData.upgrades[i - 1];
    // Gives, for example, the upgrade's name, a space, the LEVEL text directly followed by the
    // level, then " - " and the price.
    return new StringBuffer().append(Resources.texts.get("UPGRADE_" + (i - 1))).append(" ").append(Resources.texts.get("LEVEL"))
        .append(upgrade[0]).append(" - ").append(upgrade[1]).toString();
  }

  public void paint(Graphics g) {
    g.setColor(0x203048);
    g.fillRect(0, 0, Layout.width, Layout.height);
    String coins = Integer.toString(GameData.bankedCoins());
    g.drawImage(Assets.coinIcon, Assets.margin, Assets.margin, 0);
    Assets.drawNumber(g, coins, Assets.margin * 2 + Assets.coinIconWidth, Assets.margin, 1);
    String top = Resources.texts.get("TOP_SCORE").toUpperCase() + ": " + GameData.topScore;
    TextRenderer.draw(g, Layout.width - TextRenderer.width(top, 1) - Assets.margin, Assets.margin, top, 1);
    for (int i = 0; i < ROWS; i++) {
      int y = rowsY + i * Assets.lineHeight;
      if ( i == cursor ) {
        g.setColor(0x405070);
        g.fillRect(0, y, Layout.width, Assets.lineHeight);
      }
      String text = row(i);
      int font = ( i == 0 || i == ROWS - 1 ? 0 : 1 );
      TextRenderer.draw(g, Layout.width - TextRenderer.width(text, font) >> 1, y + (Assets.lineHeight - TextRenderer.height(font) >> 1), text, font);
    }
  }

  public void handleInput() {
    // The cursor stops at the first and last rows rather than wrapping.
    if ( Keys.up && cursor > 0 ) { cursor--; }
    if ( Keys.down && cursor < ROWS - 1 ) { cursor++; }
    if ( Keys.fire ) { activate(); }
  }

  private void activate() {
    if ( cursor == 0 ) {
      Main.screen = Main.game = new GameScreen(canvas);
      Main.menu = null;
    } else if ( cursor == ROWS - 1 ) {
      GameData.save();
      Main.midlet.notifyDestroyed();
    } else {
      int[] upgrade = GameData.upgrades[cursor - 1];
      if ( GameData.canAfford(upgrade[1]) ) {
        GameData.spend(upgrade[1]);
        upgrade[0]++;
        // Prices go 250, 500, 1000; without enough banked coins nothing changes.
        upgrade[1] <<= 1;
        GameData.save();
      }
    }
  }

  public void pointerPressed(int x, int y) {
    if ( y >= rowsY && y < rowsY + ROWS * Assets.lineHeight ) {
      // Integer division picks the row: rowsY 70, line height 36 and y 150 give row 2, the second
      // upgrade.
      cursor = (y - rowsY) / Assets.lineHeight;
      activate();
    }
  }

  public void pointerDragged(int x, int y) { }

  public void pointerReleased(int x, int y) { }

  public void showNotify() { }

  public void hideNotify() { }
}
