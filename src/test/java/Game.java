import java.lang.reflect.Field;

import javax.microedition.lcdui.Image;

/** The program's classes joined as Main.startApp joins them, driven frame by frame instead of by the loop thread. */
final class Game {
  static Input input;
  static GameScreen game;

  /** A fresh main menu; the bank, the top score and the upgrades emptied. */
  static void menu(int width, int height) throws Exception {
    Headless.start();
    Layout.set(width, height);
    Resources.texts = new Texts("/texts.txt");
    Resources.audio = new Audio();
    Settings.soundOn = false;
    input = new Input();
    Main.screen = Main.menu = new MenuScreen(input);
    // Game data is static and outlives each test, so the bank is emptied by spending exactly what
    // it holds.
    GameData.spend(GameData.bankedCoins());
    GameData.topScore = 0;
    // Each of the three upgrades goes back to level 0 at price 250, the price RecordsTest expects
    // the first purchase to cost.
    for (int i = 0; i < 3; i++) {
      GameData.upgrades[i][0] = 0;
      GameData.upgrades[i][1] = 250;
    }
  }

  /** PLAY on the menu, the loading frame and the countdown. */
  static GameScreen play() throws Exception {
    menu(240, 320);
    // -5 is PLAY on the menu.
    key(-5);
    game = (GameScreen) Main.screen;
    // 40 frames of 40 ms, 1.6 s, to pass the loading frame and the countdown.
    frames(40);
    return game;
  }

  static void key(int code) {
    input.keyPressed(code);
  }

  static void frames(int n) {
    // Every call models 40 ms, so n frames stand for n * 40 ms of play.
    for (int i = 0; i < n; i++) { Main.screen.update(40); }
  }

  static Image paint() {
    Image image = Image.createImage(240, 320);
    input.paint(image.getGraphics());
    return image;
  }

  static int rgb(Image image, int x, int y) {
    int[] pixel = new int[1];
    image.getRGB(pixel, 0, 1, x, y, 1, 1);
    // Alpha is masked off so results compare directly with 0xRRGGBB constants.
    return pixel[0] & 0xFFFFFF;
  }

  /** Mean x of the runner's (blue) pixels on row y, or -1. */
  static int playerX(int y) {
    Image image = paint();
    int sum = 0, n = 0;
    for (int x = 0; x < 240; x++) {
      int c = rgb(image, x, y);
      // Blue must exceed red by more than 100. For 0x2050F0 that is 240 - 32 = 208, so the pixel
      // counts.
      if ( (c & 0xFF) - (c >> 16) > 100 ) { sum += x; n++; }
    }
    // The mean is an integer; -1 on a row the runner has left, as happens when it jumps or slides.
    return n == 0 ? -1 : sum / n;
  }

  static Object get(String name) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    return f.get(game);
  }

  static void set(String name, Object value) throws Exception {
    Field f = GameScreen.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(game, value);
  }

  /** 0 the stage under the player, 1 the one behind it, ... */
  static Stage stage(int fromFront) throws Exception {
    // The stage under the player sits at the top of the stack and the newest at index 0. With
    // stackSize 10, stage(1) is index 8.
    return ((Stage[]) get("stack"))[((Integer) get("stackSize")).intValue() - 1 - fromFront];
  }

  /** Shield for the whole test, so that nothing but the end of the track stops the run. */
  static void shield() throws Exception {
    set("shieldActive", Boolean.TRUE);
    set("shieldLeft", new Integer(1 << 30));
  }

  /** Coins in the runner's lane until the count reaches n. */
  static void collect(int n) throws Exception {
    // The 2000-frame cap lets a test fail on its assertion instead of hanging.
    for (int i = 0; i < 2000 && GameData.coins < n; i++) {
      Stage back = stage(1);
      // Only a stage with neither item nor obstacle gets a coin, placed in lane 1, the lane a run
      // starts in.
      if ( !back.hasItem() && !back.hasObstacle() ) { back.placeItem(1, 0); }
      frames(1);
    }
  }

  /** Frames until the stage reaches the player. */
  static void reach(Stage stage, int y) throws Exception {
    // Capped at 50 frames; y grows as the stage comes toward the player.
    for (int i = 0; i < 50 && stage.getY() < y; i++) { frames(1); }
  }

  /** The run is over: after the summary, the right soft key leads to the main menu (in a run it pauses). */
  static boolean over() {
    // 30 frames let the crash play out before the key.
    frames(30);
    key(-7);
    return Main.screen instanceof MenuScreen;
  }
}
