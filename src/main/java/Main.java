import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

/** The MIDlet: sets up the canvas, the texts and the music, and opens the main menu. */
public final class Main extends MIDlet {
  /** The screen that gets every event. */
  public static GameListener screen;
  public static MenuScreen menu;
  public static GameScreen game;
  public static Main midlet;
  private Input input;

  protected void startApp() {
    // startApp runs again after each pause, so setup happens only once.
    if ( input == null ) {
      midlet = this;
      input = new Input();
      input.setFullScreenMode(true);
      // Layout must be set before MenuScreen, whose constructor loads Assets and GameData.
      Layout.set(input.getWidth(), input.getHeight());
      try {
        Resources.texts = new Texts("/texts.txt");
      } catch (java.io.IOException e) {
        throw new RuntimeException(e.toString());
      }
      Resources.audio = new Audio();
      screen = menu = new MenuScreen(input);
      Display.getDisplay(this).setCurrent(input);
      input.start();
    }
  }

  protected void pauseApp() { }

  protected void destroyApp(boolean unconditional) {
    // Progress is kept whenever the MIDlet is destroyed.
    GameData.save();
  }
}
