/*
 * Drives whole runs through Game to check what GameData keeps from one run to the next: the revive
 * after a crash, the end-of-run summary, achievement thresholds, saving and reloading, and buying
 * upgrades on the menu. Each test starts from Game.play or Game.menu, which empty the bank, the
 * top score and the upgrades but leave the achievements. GameData fields are then set directly,
 * and crashes are forced by placing a barrier in the runner's lane. Private GameData fields are
 * written by reflection through setData.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class RecordsTest {
  /**
   * Writes a private static GameData field by reflection; the null target works only because the
   * field is static, and a wrong name makes getDeclaredField throw.
   */
  private static void setData(String name, Object value) throws Exception {
    Field f = GameData.class.getDeclaredField(name);
    f.setAccessible(true);
    f.set(null, value);
  }

  /** A barrier in the player's lane, and the frames until the crash is over. */
  private static void crash() throws Exception {
    // Stage 1 is the one just behind the stage under the player, so the barrier reaches the
    // current lane within a few frames, and the 30 frames let the hit play out before the caller
    // reads the result.
    Game.stage(1).placeObstacle(((Integer) Game.get("lane")).intValue());
    Game.frames(30);
  }

  @Test
  public void aReviveSpendsTheBankGoesOnShieldedAndDoublesItsPrice() throws Exception {
    Game.play();
    // With 200 banked coins the left soft key on the revive leaves 50, so this first revive costs
    // 150.
    GameData.addCoins(200);
    crash();
    Game.paint();
    Game.key(-6);
    assertEquals(50, GameData.bankedCoins());
    int meters = GameData.meters;
    Game.frames(10);
    assertTrue(GameData.meters > meters);
    assertEquals(0x28C8F0, Game.rgb(Game.paint(), 120, 12));
    // The 130 frames give the revive's shield time to run out, so the next barrier can end the
    // run. With only 50 coins left, one right soft key then reaches the menu, while
    // noToTheReviveShowsTheSummary needs two presses once a revive is offered.
    Game.frames(130);
    crash();
    Game.key(-7);
    assertTrue(Main.screen instanceof MenuScreen);
  }

  @Test
  public void noToTheReviveShowsTheSummary() throws Exception {
    Game.play();
    // 150 banked coins are enough for the revive to be offered. The first right soft key refuses
    // it and leaves the summary on the GameScreen, the second goes to the menu, and nothing is
    // spent.
    GameData.addCoins(150);
    crash();
    Game.key(-7);
    assertTrue(Main.screen instanceof GameScreen);
    Game.key(-7);
    assertTrue(Main.screen instanceof MenuScreen);
    assertEquals(150, GameData.bankedCoins());
  }

  @Test
  public void theSummaryBanksTheCoinsKeepsTheTopScoreAndPlaysAgain() throws Exception {
    Game.play();
    // A coin in the middle lane is picked up during the 12 frames, so the bank ends with exactly
    // 1.
    Game.stage(1).placeItem(1, 0);
    Game.frames(12);
    GameData.meters = 40;
    crash();
    // The frames in crash() add one more meter after 40 is set, so the top score becomes 41. The
    // second run starts again from 0 and ends lower, so neither the top score nor the bank
    // changes.
    int top = GameData.meters + 1;
    assertEquals(top, GameData.topScore);
    assertEquals(1, GameData.bankedCoins());
    Game.paint();
    Game.key(-6);
    assertEquals(0, GameData.meters);
    Game.frames(40);
    crash();
    assertEquals(top, GameData.topScore);
    assertEquals(1, GameData.bankedCoins());
  }

  @Test
  public void achievementsUnlockAtTheirThresholds() throws Exception {
    // A fresh array locks every achievement again, since Game.menu leaves them untouched.
    setData("achievements", new boolean[20]);
    // The totals start one run short of 25000 meters and 10000 coins. The first pair of values
    // ends just below those totals and below 250 meters and 100 coins in a run; the second pair
    // reaches all four.
    int[][] runs = { {245, 99}, {250, 100} };
    for (int r = 0; r < 2; r++) {
      Game.play();
      GameData.totalMeters = 25000 - 250;
      GameData.totalCoins = 10000 - 100;
      GameData.meters = runs[r][0];
      GameData.coins = runs[r][1];
      crash();
      assertEquals(r == 1, GameData.isAchievementUnlocked(0) && GameData.isAchievementUnlocked(5));
      assertEquals(r == 1, GameData.isAchievementUnlocked(12) && GameData.isAchievementUnlocked(15));
      assertFalse(GameData.isAchievementUnlocked(1) || GameData.isAchievementUnlocked(6) || GameData.isAchievementUnlocked(13));
    }
    GameData.meters = 10000;
    GameData.coins = 5000;
    GameData.totalMeters = 100000 - 10000;
    GameData.totalCoins = 500000 - 5000;
    // Meters and coins are set again after play, because starting a run resets meters to 0, as the
    // summary test checks.
    Game.play();
    GameData.meters = 10000;
    GameData.coins = 5000;
    crash();
    for (int i = 0; i < 20; i++) {
      // With these values every achievement except indexes 10 and 11 is unlocked, and each of the
      // 20 has both a name and a text.
      assertEquals(i != 10 && i != 11, GameData.isAchievementUnlocked(i));
      assertNotNull(GameData.achievementName(i));
      assertNotNull(GameData.achievementText(i));
    }
  }

  @Test
  public void recordsSurviveARestart() throws Exception {
    Game.menu(240, 320);
    GameData.addCoins(123);
    GameData.topScore = 456;
    GameData.totalMeters = 789;
    GameData.totalCoins = 1011;
    GameData.unlockAchievement(19);
    GameData.upgrades[2][0] = 3;
    GameData.upgrades[2][1] = 2000;
    // After the save, loaded is cleared and every field emptied. Building a MenuScreen therefore
    // has to read the values back from Headless's in-memory record store, which lasts only as long
    // as the test JVM.
    GameData.save();
    setData("loaded", Boolean.FALSE);
    setData("achievements", new boolean[20]);
    GameData.spend(123);
    GameData.topScore = GameData.totalMeters = GameData.totalCoins = 0;
    GameData.upgrades[2][0] = GameData.upgrades[2][1] = 0;
    new MenuScreen(Game.input);
    assertEquals(123, GameData.bankedCoins());
    // The three counters are checked only by their sum.
    assertEquals(456 + 789 + 1011, GameData.topScore + GameData.totalMeters + GameData.totalCoins);
    assertTrue(GameData.isAchievementUnlocked(19));
    assertEquals(3, GameData.upgrades[2][0]);
    assertEquals(2000, GameData.upgrades[2][1]);
  }

  @Test
  public void upgradesAreBoughtOnTheMenuAndAppearInRuns() throws Exception {
    Game.menu(240, 320);
    GameData.addCoins(250);
    // The keys -2, -5, -5 buy one level of upgrade 0 at its starting price of 250 set by
    // Game.menu. The price then doubles to 500 and the bank drops to 0, after which -1 and -5
    // start a run.
    Game.key(-2);
    Game.key(-5);
    Game.key(-5);
    assertEquals(1, GameData.upgrades[0][0]);
    assertEquals(500, GameData.upgrades[0][1]);
    assertEquals(0, GameData.bankedCoins());
    Game.key(-1);
    Game.key(-5);
    Game.game = (GameScreen) Main.screen;
    Game.frames(40);
    Game.stage(1).placeItem(1, 1);
    Game.frames(12);
    // The item of type 1 picked up in this run lasts longer than the base GameData.doublerTime.
    assertTrue(((Integer) Game.get("doublerLeft")).intValue() > GameData.doublerTime);
    Game.shield();
    boolean seen = false;
    for (int i = 0; i < 3000 && !seen; i++) {
      GameData.meters = 0;
      Game.frames(1);
      // stack[0] is the newest stage, at the far end of the stack from stage(0) under the player.
      // The loop waits for the game itself to give that stage an item of type 1.
      Stage newest = ((Stage[]) Game.get("stack"))[0];
      seen = newest.hasItem() && newest.itemType() == 1;
    }
    assertTrue(seen);
  }
}
