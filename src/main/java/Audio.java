import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/** Music through MMAPI. A phone without sound plays nothing and the game goes on. */
public final class Audio {
  private Player player;
  private boolean enabled = true;

  public void setEnabled(boolean on) {
    enabled = on;
    if ( !on ) { stop(); }
  }

  /** Plays a resource; loops -1 repeats it for ever. */
  public void play(String resource, int loops) {
    if ( !enabled ) return;
    try {
      if ( player == null ) {
        // Created on the first call and reused afterwards.
        player = Manager.createPlayer(getClass().getResourceAsStream(resource), "audio/midi");
      }
      // A player already started is left alone, so repeated calls do not restart the music.
      if ( player.getState() != Player.STARTED ) {
        player.setLoopCount(loops);
        player.start();
      }
    } catch (Exception e) {
      // The player is dropped so the next call builds a new one, and a failure never stops the
      // game.
      if ( player != null ) { player.close(); }
      player = null;
    }
  }

  public void stop() {
    try {
      if ( player != null ) { player.stop(); }
    } catch (Exception e) {
      player.close();
      player = null;
    }
  }
}
