/*
 * Runs a game loop on its own thread that calls Main.screen.update about every 40 ms with the
 * elapsed milliseconds. It also forwards key, pointer, paint and visibility events to the same
 * screen. Each update and each callback holds the canvas lock, so updates never overlap event
 * handling.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/** The canvas and the game loop: hands every frame and event to Main.screen. */
public final class Input extends Canvas implements Runnable {
  private static final int FRAME = 40;
  private boolean running;

  public void start() {
    running = true;
    new Thread(this).start();
  }

  public void run() {
    long last = System.currentTimeMillis();
    while ( running ) {
      long now = System.currentTimeMillis();
      synchronized (this) { Main.screen.update(now - last); }
      last = now;
      // Time spent in update is subtracted from the frame. If update takes 38 ms, wait is 2, and
      // the 5 ms floor below applies.
      long wait = FRAME - (System.currentTimeMillis() - now);
      try {
        Thread.sleep(wait > 5 ? wait : 5);
      } catch (InterruptedException e) {
        // An interrupt ends the loop, and start must be called again to resume.
        running = false;
      }
    }
  }

  public static void clear() {
    Keys.up = Keys.down = Keys.left = Keys.right = Keys.fire = Keys.leftSoft = Keys.rightSoft = false;
  }

  protected synchronized void keyPressed(int keyCode) {
    // Codes -6 and -7 set the soft-key flags without passing through getGameAction.
    if ( keyCode == -6 ) {
      Keys.leftSoft = true;
    } else if ( keyCode == -7 ) {
      Keys.rightSoft = true;
    } else {
      int action = getGameAction(keyCode);
      // All five flags are assigned from one action, so at most one of them is true.
      Keys.up = action == UP;
      Keys.down = action == DOWN;
      Keys.left = action == LEFT;
      Keys.right = action == RIGHT;
      Keys.fire = action == FIRE;
    }
    Main.screen.handleInput();
    // Clearing after handleInput means the flags describe only the event being handled.
    clear();
  }

  protected synchronized void pointerPressed(int x, int y) { Main.screen.pointerPressed(x, y); }

  protected synchronized void pointerDragged(int x, int y) { Main.screen.pointerDragged(x, y); }

  protected synchronized void pointerReleased(int x, int y) { Main.screen.pointerReleased(x, y); }

  protected synchronized void paint(Graphics g) { Main.screen.paint(g); }

  protected synchronized void showNotify() { Main.screen.showNotify(); }

  protected synchronized void hideNotify() { Main.screen.hideNotify(); }
}
