/** What the whole game shares: its texts and its music. */
public final class Resources {
  /**
   * Both are set in Main.startApp before the menu is built, and are null until then.
   */
  public static Texts texts;
  public static Audio audio;
  /** Music resource (a silent placeholder). */
  public static final String music = "/music.mid";
}
