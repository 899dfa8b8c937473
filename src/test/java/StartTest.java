/*
 * Follows a run from the menu: the loading frame and the countdown, pausing, the confirm step
 * before leaving for the menu, and a restart from the pause that clears the multiplier and every
 * power-up.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
  @Test
  public void playShowsLoadingThenCountsDownBeforeTheRun() throws Exception {
    Game.menu(240, 320);
    // Pressing -5 replaces the menu with a GameScreen and drops Main.menu. Meters stays 0 through
    // the first 36 frames and rises within 40 more.
    Game.key(-5);
    assertTrue(Main.screen instanceof GameScreen);
    assertSame(Main.screen, Main.game);
    assertNull(Main.menu);
    assertEquals(6440999, Game.rgb(Game.paint(), 0, 0));
    Game.frames(1 + 35);
    assertEquals(0, GameData.meters);
    Game.frames(40);
    assertTrue(GameData.meters > 0);
  }

  @Test
  public void pauseToMenuAsksFirstAndNoGoesBackToThePause() throws Exception {
    Game.play();
    Game.key(-7);
    int meters = GameData.meters;
    Game.frames(20);
    assertEquals(meters, GameData.meters);
    // The confirm reached by -3, -3, -5 is refused by -7, which leaves the pause. A second try
    // with -5 and -6 reaches the menu and clears Main.game.
    Game.key(-3);
    Game.key(-3);
    Game.key(-5);
    Game.key(-7);
    assertTrue(Main.screen instanceof GameScreen);
    Game.key(-5);
    Game.key(-6);
    assertTrue(Main.screen instanceof MenuScreen);
    assertNull(Main.game);
    Game.key(-5);
    assertTrue(Main.screen instanceof GameScreen);
  }

  @Test
  public void restartFromThePauseStartsAFreshRun() throws Exception {
    Game.play();
    Game.shield();
    Game.collect(50);
    for (int type = 1; type < 4; type++) {
      Game.stage(1).placeItem(1, type);
      Game.frames(12);
    }
    // Before the restart the multiplier is 2 and all three power-ups are active. The restart
    // reached by -7, -3, -5, -6 resets them, so 50 new coins are needed to reach 2 again.
    Game.key(-7);
    Game.key(-3);
    Game.key(-5);
    Game.key(-6);
    Game.frames(40);
    assertEquals(1, GameData.multiplier);
    assertFalse(((Boolean) Game.get("shieldActive")).booleanValue() || ((Boolean) Game.get("magnetActive")).booleanValue() || ((Boolean) Game.get("doublerActive")).booleanValue());
    Game.shield();
    Game.collect(50);
    assertEquals(2, GameData.multiplier);
  }
}
