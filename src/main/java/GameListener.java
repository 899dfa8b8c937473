import javax.microedition.lcdui.Graphics;

/** A screen: Input hands it every frame, paint and event. */
public interface GameListener {
  void update(long elapsed);
  void paint(Graphics g);
  void handleInput();
  void showNotify();
  void hideNotify();
  void pointerPressed(int x, int y);
  void pointerDragged(int x, int y);
  void pointerReleased(int x, int y);
}
