/*
 * Measures and draws strings in four proprietary fonts. Callers measure and draw with the same
 * index so widths match the drawn text.
 */
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/** Text in the phone's fonts: 0 large, 1 small, 2 and 3 medium. */
public final class TextRenderer {
  /**
   * The fonts are built once when the class loads, and any index outside 0..3 throws.
   */
  private static final Font[] fonts = {
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_LARGE),
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_SMALL),
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_MEDIUM),
    Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_BOLD, Font.SIZE_MEDIUM)
  };

  public static int width(String text, int font) {
    return fonts[font].stringWidth(text);
  }

  public static int height(int font) {
    return fonts[font].getHeight();
  }

  public static void draw(Graphics g, int x, int y, String text, int font) {
    g.setFont(fonts[font]);
    // Text is always white and anchored at the top-left, so x,y is its top-left corner.
    g.setColor(0xFFFFFF);
    g.drawString(text, x, y, Graphics.TOP | Graphics.LEFT);
  }
}
