/*
 * Checks the shared drawing helpers and the screens' touch and key handling: text wrapping, the
 * soft-key corners, the pause panel's icons, the scrolling instructions and the scrolling
 * achievements list. Results come from painted frames, by testing single pixels for pure white,
 * and from Assets' scroll fields.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Vector;

import javax.microedition.lcdui.Image;

import org.junit.Test;

public class ScreensTest {
  private static boolean white(Image image, int x, int y) {
    return Game.rgb(image, x, y) == 0xFFFFFF;
  }

  @Test
  public void wrapBreaksAtTheWidthAndAtNewlines() throws Exception {
    Game.menu(240, 320);
    // The width allowed is exactly that of "ONE TWO", so THREE wraps to a second line and the
    // newline starts a third.
    Vector lines = Assets.wrap("ONE TWO THREE\nFOUR", TextRenderer.width("ONE TWO", 1), 1);
    assertEquals(3, lines.size());
    assertEquals("ONE TWO", lines.elementAt(0));
    assertEquals("THREE", lines.elementAt(1));
    assertEquals("FOUR", lines.elementAt(2));
  }

  @Test
  public void softKeyButtonsAreHitInTheirCornersAndActAsTheKeys() throws Exception {
    Game.play();
    // The buttons are hit only in the bottom corners. The presses that follow repeat the right
    // soft key and a tap at (69,149) twice, and the final press in the bottom-left corner reaches
    // the menu.
    assertTrue(Assets.hitLeftButton(0, 319) && Assets.hitRightButton(239, 319));
    assertFalse(Assets.hitLeftButton(0, 250) || Assets.hitLeftButton(120, 319) || Assets.hitRightButton(120, 319));
    Game.input.pointerPressed(230, 315);
    Game.input.pointerPressed(64 + 5, 144 + 5);
    Game.input.pointerPressed(230, 315);
    Game.input.pointerPressed(64 + 5, 144 + 5);
    Game.input.pointerPressed(5, 315);
    assertTrue(Main.screen instanceof MenuScreen);
  }

  @Test
  public void pauseIconsOpenInstructionsThatScrollAndToggleTheSound() throws Exception {
    Game.play();
    Game.key(-7);
    // Sound starts off because Game.menu turns it off. Tapping (120,196) on the pause turns it on
    // and changes the pixel there, and a second tap restores the pixel.
    int icon = Game.rgb(Game.paint(), 120, 196);
    Game.input.pointerPressed(120, 196);
    assertTrue(Settings.soundOn);
    assertTrue(icon != Game.rgb(Game.paint(), 120, 196));
    Game.input.pointerPressed(120, 196);
    assertEquals(icon, Game.rgb(Game.paint(), 120, 196));
    Game.key(-3);
    Game.key(-5);
    Image image = Game.paint();
    // arrowsY is the row where white appears only once the instructions are scrolled to their end.
    int arrowsY = Assets.panelY() + Assets.lineHeight + (Assets.lineHeight >> 2);
    assertFalse(white(image, 120, arrowsY - 2));
    assertTrue(Assets.scrollLength > Assets.scrollPage);
    for (int i = 0; i < 40; i++) { Game.key(-2); }
    // Forty presses of -2 stop at scrollLength minus scrollPage.
    assertEquals(Assets.scrollLength - Assets.scrollPage, Assets.scrollPos);
    image = Game.paint();
    assertTrue(white(image, 120, arrowsY - 2));
    Game.key(-1);
    // Dragging to the top or bottom edge of the screen clamps scrollPos to 0 or to its maximum,
    // and reopening the instructions starts again at 0.
    Game.input.pointerDragged(120, 0);
    assertEquals(0, Assets.scrollPos);
    Game.input.pointerDragged(120, 319);
    assertEquals(Assets.scrollLength - Assets.scrollPage, Assets.scrollPos);
    Game.key(-7);
    Game.key(-5);
    assertEquals(0, Assets.scrollPos);
  }

  @Test
  public void achievementsScrollToTheLastAndBack() throws Exception {
    Game.play();
    Game.key(-7);
    Game.key(-2);
    Game.key(-5);
    // rowsBottom, rowsStartY and rowPad are GameScreen's own layout fields. At the start the pixel
    // just below the rows is white; after 25 taps there, the pixel above them is white instead.
    // Reopening after -6 starts at the top again.
    int bottom = ((Integer) Game.get("rowsBottom")).intValue();
    int top = ((Integer) Game.get("rowsStartY")).intValue() - Assets.margin - ((Integer) Game.get("rowPad")).intValue();
    Image image = Game.paint();
    assertTrue(white(image, 120, bottom + 2) && !white(image, 120, top - 2));
    for (int i = 0; i < 25; i++) { Game.input.pointerPressed(120, bottom + 1); }
    image = Game.paint();
    assertTrue(!white(image, 120, bottom + 2) && white(image, 120, top - 2));
    for (int i = 0; i < 25; i++) { Game.key(-1); }
    assertTrue(white(Game.paint(), 120, bottom + 2));
    Game.key(-6);
    Game.key(-5);
    assertTrue(white(Game.paint(), 120, bottom + 2));
  }
}
