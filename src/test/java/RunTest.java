/*
 * Exercises a run frame by frame through Game: the stage stack and meter count, lane changes,
 * jumps and slides by key and by swipe, coins and the multiplier, barriers, holes, hazards, the
 * falling zone, power-ups and the side token, then the Stage rules on their own. Most checks
 * either read the painted frame, finding the runner by its pixels on a fixed row, or read private
 * GameScreen fields by reflection. Game.shield keeps a run alive when a check needs many frames.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import org.junit.Test;

public class RunTest {
  /**
   * Clears the private static loaded flag of the named class, so that the next menu built loads
   * its data afresh. A class without that field makes getDeclaredField throw.
   */
  private static void reload(String type) throws Exception {
    Field loaded = Class.forName(type).getDeclaredField("loaded");
    loaded.setAccessible(true);
    loaded.set(null, Boolean.FALSE);
  }

  @Test
  public void stagesComeOnAddAMeterEachAndTheMilestoneShows() throws Exception {
    // The run is made at 176x220 and at 240x320, with Assets and GameData reloaded before each
    // size. With the shield on, meters must stop at exactly 100 within 2500 frames, so it grows
    // one meter at a time, and no more than 15 stages may ever be on the stack.
    int[][] sizes = { {176, 220}, {240, 320} };
    for (int s = 0; s < 2; s++) {
      reload("Assets");
      reload("GameData");
      Game.menu(sizes[s][0], sizes[s][1]);
      Game.key(-5);
      Game.game = (GameScreen) Main.screen;
      Game.frames(40);
      Game.shield();
      int most = 0;
      for (int i = 0; i < 2500 && GameData.meters < 100; i++) {
        Game.frames(1);
        most = Math.max(most, ((Integer) Game.get("stackSize")).intValue());
      }
      assertEquals(100, GameData.meters);
      assertTrue(most <= 15);
    }
    // Ten frames after the 100th meter the milestone is drawn, which changes the pixel checked
    // near the top centre.
    Game.frames(10);
    assertEquals(0x285A96, Game.rgb(Game.paint(), 120, 2));
  }

  @Test
  public void keysAndSwipesChangeLaneJumpAndSlide() throws Exception {
    Game.play();
    // The runner's x is the mean of its pixels on row 285. The key -3 moves it more than 40 pixels
    // left and -4 brings it back, and a drag of 50 pixels to the right moves it more than 40
    // pixels right.
    int middle = Game.playerX(285);
    Game.key(-3);
    Game.frames(3);
    int left = Game.playerX(285);
    Game.key(-4);
    Game.frames(3);
    assertEquals(middle, Game.playerX(285));
    Game.input.pointerPressed(120, 200);
    Game.input.pointerDragged(170, 205);
    Game.frames(3);
    int right = Game.playerX(285);
    assertTrue(left < middle - 40 && right > middle + 40);
    Game.key(-5);
    Game.frames(4);
    // Four frames after -5, row 296 holds none of the runner's pixels.
    assertEquals(-1, Game.playerX(296));
    Game.frames(15);
    // Releasing first ends the earlier drag, so the downward drag of 50 counts as a new swipe. One
    // frame later row 275 is empty while row 290 still shows the runner.
    Game.input.pointerReleased(0, 0);
    Game.input.pointerPressed(120, 200);
    Game.input.pointerDragged(122, 250);
    Game.frames(1);
    assertEquals(-1, Game.playerX(275));
    assertTrue(Game.playerX(290) > 0);
  }

  @Test
  public void coinsCountAndAFullBarRaisesTheMultiplier() throws Exception {
    Game.play();
    Game.shield();
    // With the shield on, 50 coins raise the multiplier from 1 to 2.
    Game.collect(50);
    assertEquals(50, GameData.coins);
    assertEquals(2, GameData.multiplier);
  }

  @Test
  public void aBarrierStopsTheRunUnlessSlidUnderOrPassedBy() throws Exception {
    // A barrier in the middle lane meets three runs once it reaches y 260. Doing nothing ends the
    // run, while -2 or -3 keeps it going, so Game.over finds no menu.
    for (int way = 0; way < 3; way++) {
      Game.play();
      Game.stage(1).placeObstacle(1);
      Game.reach(Game.stage(1), 260);
      if ( way == 1 ) { Game.key(-2); }
      if ( way == 2 ) { Game.key(-3); }
      assertEquals(way == 0, Game.over());
    }
  }

  @Test
  public void aHoleIsJumpedOrFallenInto() throws Exception {
    // A hole on stage 1 ends the run unless -1 is pressed once that stage reaches y 292.
    for (int jump = 0; jump < 2; jump++) {
      Game.play();
      Stage hole = Game.stage(1);
      hole.placeSpecial(1);
      Game.reach(hole, 292);
      if ( jump == 1 ) { Game.key(-1); }
      assertEquals(jump == 0, Game.over());
    }
  }

  @Test
  public void jumpingIntoTheHazardStopsTheRunAndAnotherLaneIsSafe() throws Exception {
    for (int same = 0; same < 2; same++) {
      Game.play();
      Stage hazard = Game.stage(1);
      hazard.placeSpecial(0);
      int lane = hazard.obstacleLane();
      // The other target is always an outer lane that differs from the hazard's. For example, a
      // hazard in lane 1 gives target 0 and key -3, and one in lane 0 gives target 2 and key -4.
      // The runner starts in lane 1, so no key is needed when the target is 1. Only jumping with
      // -1 in the hazard's own lane ends the run.
      int target = ( same == 1 ? lane : (lane == 0 ? 2 : 0) );
      if ( target != 1 ) { Game.key(target == 0 ? -3 : -4); }
      Game.frames(3);
      Game.reach(hazard, 300);
      Game.key(-1);
      assertEquals(same == 1, Game.over());
    }
  }

  @Test
  public void theFallingZoneIsLeftAtItsOpenSideOrEndsTheRun() throws Exception {
    for (int leave = 0; leave < 2; leave++) {
      Game.play();
      Game.shield();
      // Meters starts at 150 and the loop waits up to 20000 frames for stage 1 to open a side.
      // Then up to 30 frames are scanned for pixels of the hint value, which depends on fallMode.
      GameData.meters = 150;
      Stage open = null;
      for (int i = 0; i < 20000 && open == null; i++) {
        Game.frames(1);
        if ( Game.stage(1).isSideOpen() ) { open = Game.stage(1); }
      }
      int[] pixels = new int[240 * 320];
      int hints = 0;
      for (int f = 0; f < 30 && hints == 0; f++) {
        Game.frames(1);
        Game.paint().getRGB(pixels, 0, 240, 0, 0, 240, 320);
        for (int i = 0; i < pixels.length; i++) { hints += (pixels[i] & 0xFFFFFF) == (open.fallMode() == 1 ? 0xFFFFA4 : 0xFFFFD4) ? 1 : 0; }
      }
      assertTrue(hints > 0 && Game.stage(1).isSideOpen());
      if ( leave == 1 ) {
        // Leaving takes two presses toward the open side, -3 for fall mode 1 and -4 otherwise.
        // After that no stage on the stack is side-open, and the run goes on; staying for 200
        // frames instead ends it.
        int key = ( open.fallMode() == 1 ? -3 : -4 );
        Game.key(key);
        Game.frames(3);
        Game.key(key);
        Game.frames(12);
        for (int i = 0; i < ((Integer) Game.get("stackSize")).intValue(); i++) { assertFalse(Game.stage(i).isSideOpen()); }
      } else {
        Game.frames(200);
      }
      assertEquals(leave == 0, Game.over());
    }
  }

  @Test
  public void powerUpsDoubleCoinsPullThemInAndShield() throws Exception {
    Game.play();
    // Item types 1 to 3 are placed in the runner's lane in turn, with 12 frames for each to reach
    // it. After type 1 a coin counts 2. After type 2 a coin in lane 0 is still collected, making
    // 4. After type 3 a barrier in the runner's lane does not stop the run.
    Game.stage(1).placeItem(1, 1);
    Game.frames(12);
    assertEquals(0xF07800, Game.rgb(Game.paint(), 120, 12));
    Game.stage(1).placeItem(1, 0);
    Game.frames(12);
    assertEquals(2, GameData.coins);
    Game.stage(1).placeItem(1, 2);
    Game.frames(12);
    Game.stage(1).placeItem(0, 0);
    Game.frames(12);
    assertEquals(4, GameData.coins);
    Game.stage(1).placeItem(1, 3);
    Game.frames(12);
    Game.stage(1).placeObstacle(1);
    Game.frames(12);
    int meters = GameData.meters;
    Game.frames(50);
    assertTrue(GameData.meters > meters);
    // The top-centre pixel must leave the shield's value at least once in the next 40 frames and
    // no longer hold it after 20 more.
    boolean blinked = false;
    for (int i = 0; i < 40; i++) {
      Game.frames(1);
      blinked |= Game.rgb(Game.paint(), 120, 12) != 0x28C8F0;
    }
    assertTrue(blinked);
    Game.frames(20);
    assertTrue(Game.rgb(Game.paint(), 120, 12) != 0x28C8F0);
  }

  @Test
  public void theSideTokenRunsDownAndStartsAgain() throws Exception {
    Game.play();
    int last = -1;
    boolean down = false, again = false;
    // tokenY is sampled for 150 frames. down records a rise in y between two frames and again a
    // later fall, so both must occur.
    for (int i = 0; i < 150; i++) {
      Game.frames(1);
      int y = ((Integer) Game.get("tokenY")).intValue();
      down |= last >= 0 && y > last;
      again |= down && y < last;
      last = y;
    }
    assertTrue(down && again);
  }

  @Test
  public void stageRules() throws Exception {
    Game.menu(240, 320);
    Stage stage = new Stage(Layout.horizonY, Layout.horizonY);
    // A stage made at the horizon starts at progress 1 and reaches 3 after update(500).
    assertEquals(1, stage.progress());
    stage.update(500);
    assertEquals(3, stage.progress());
    int top = stage.clipTop(), bottom = stage.getY();
    assertTrue(top < bottom);
    // covers includes both edges: a range that ends at getY() or begins at clipTop() is covered,
    // and a range one pixel past either edge is not.
    assertTrue(stage.covers(bottom, bottom + 9) && stage.covers(top - 9, top));
    assertFalse(stage.covers(bottom + 1, bottom + 9) || stage.covers(top - 9, top - 1));
    stage.placeObstacle(0);
    // The lane 0 obstacle is centred two laneHalf widths left of the screen centre, at the stage's
    // bottom y.
    int x = Layout.width / 2 - 2 * Stage.laneHalf(bottom);
    assertTrue(stage.obstacleHits(x - 4, x + 4, bottom - 4, bottom + 4));
    assertFalse(stage.obstacleHits(x + 60, x + 70, bottom - 4, bottom + 4));
    assertFalse(stage.obstacleHits(x - 4, x + 4, bottom + 1, bottom + 9));
    stage.placeSpecial(0);
    assertTrue(stage.hasHazard() && !stage.isRaised());
    // A fresh hazard does not hit yet; 200 ms later it hits at the bottom, but not above clipTop.
    assertFalse(stage.hazardHits(bottom));
    stage.update(200);
    assertTrue(stage.hazardHits(bottom));
    assertFalse(stage.hazardHits(top - 1));
    // For setFall(1, part), parts 0, 1, 20 and 21 give fallPart 0, 1, 1 and 2, and only fallPart 1
    // leaves a side open.
    int[] parts = {0, 1, 20, 21};
    int[] expected = {0, 1, 1, 2};
    for (int i = 0; i < 4; i++) {
      stage.setFall(1, parts[i]);
      assertEquals(expected[i], stage.fallPart());
      assertEquals(expected[i] == 1, stage.isSideOpen());
    }
    stage.placeSpecial(1);
    stage.placeItem(2, 0);
    // recycle(0) clears the item, the obstacle, the hole and the fall, and lets the stage be
    // populated again.
    stage.recycle(0);
    assertEquals(1, stage.progress());
    assertFalse(stage.hasItem() || stage.hasObstacle() || stage.isHole() || stage.fallPart() != 0);
    assertTrue(stage.canPopulate());
  }
}
