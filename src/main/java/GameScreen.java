/*
 * Runs one endless-runner session on a MIDP canvas, with the field state choosing what update,
 * paint, handleInput and the pointer callbacks do. The first update in the loading state loads
 * assets and saved data and precomputes the jump curve. It then calls startGame, which resets the
 * run and switches to play. During play each update runs the start countdown, ticks power-ups and
 * death, wipe and fall effects, then scrolls a stack of Stage rows, fills new rows from the
 * current spawn pattern and tests collisions against the two rows nearest the player, while
 * playerMovement animates lanes, jumps and pickups. Death leads to a revive offer or a summary
 * that stores scores and achievements, and overlay menus lay themselves out on entry and draw over
 * the world.
 */
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.Sprite;

public final class GameScreen implements GameListener {
  /**
   * Static so that openMainMenu, which is static, can hand the canvas to the new MenuScreen;
   * update repaints it after every tick.
   */
  private static Canvas canvas;
  
  /**
   * Holds one of the state codes below, plus the bare value 3, which handleInput also accepts.
   */
  private int state;
  /**
   * Pause-grid cell 0..5 in row-major order with three cells per row, so 0..2 is the top row and
   * 3..5 the bottom; activateMenuItem acts on this index.
   */
  private static int menuCursor;
  // Screen wipe after leaving the track at an open side
  private static boolean wiping = false;
  // Power-up states
  private boolean shieldActive = false;
  /**
   * Each flag has a matching millisecond counter below that updateEffects counts down until it
   * reaches zero.
   */
  private boolean magnetActive = false;
  private boolean doublerActive = false;
  private int shieldLeft;
  private int magnetLeft;
  private int doublerLeft;
  /**
   * Meter count at which the next distance popup appears; it doubles each time it is reached: 100,
   * 200, 400 and so on.
   */
  private int milestone;
  // Start countdown
  private String countdownText;
  /**
   * Milliseconds left on the start countdown; while above zero, runCountdown freezes play and
   * jumpPlayer ignores input.
   */
  private int countdownTimer;
  // Power-up icon blinking
  private boolean flashOn;
  /**
   * Accumulates frame time; updateFlash flips flashOn every 150 ms so the power-up icon blinks.
   */
  private int flashTimer;
  /**
   * Half of the shield's starting time; the icon starts blinking once shieldLeft drops to this
   * value.
   */
  private int shieldHalf;
  // Loading screen
  private int loadingX;
  private int loadingY;
  private String loadingLabel;
  /**
   * Set from the player's half width in startGame; playerHalf, its half, is the box radius used
   * against obstacles of kind 1.
   */
  private int playerWidth;
  private int playerHalf;
  // Confirmation menu
  private int menuIndex;
  private int menuY;
  /**
   * One x per wrapped line of confirm text, so buildMenu can centre at most five lines.
   */
  private int[] menuX;
  // Pause menu
  private int pauseX;
  private int pauseY;
  /**
   * A quarter of one icon's width, placed between neighbouring icons.
   */
  private int itemGap;
  private int rowOffset;
  private int drawX;
  private int drawY;
  /**
   * Sprite frame shown in each pause cell; slot 4 shows frame 4 or 5 to match the sound setting.
   */
  private int[] itemOrder;
  private int titleY;
  /**
   * Two line heights tall, the height of the two-row icon grid that pointerPressed hit-tests.
   */
  private int menuHeight;
  private int itemWidth;
  /**
   * A third of the grid width, so a tap's column is the tap offset divided by this value.
   */
  private int cellWidth;
  // Touch
  private boolean touchDown = false;
  private int touchX;
  private int touchY;
  private int dragX;
  private int dragY;
  /**
   * In state 3, choosing option 0 returns to play only when this is 0; the constructor sets it to
   * 1.
   */
  private int resumeFlag = 1;
  // States
  private static final int LOADING_SCREEN = 99; 
  private static final int SUMMARY = 2; 
  private static final int PAUSE_MENU = 5; 
  private static final int INSTRUCTIONS = 9; 
  private static final int FREEZE = 4; 
  private static final int PLAYING = 1; 
  private static final int REVIVE_OFFER = 10; 
  private static final int CONFIRM = 11; 
  private static final int ACHIEVEMENT_LIST = 12; 
  private static final int SPLASH = 8; 
  private static final int LAYER_SELECT = 6; 
  /**
   * True until the first countdown tick clears it; hideNotify does nothing while it is still true.
   */
  private boolean ready = true;
  /**
   * In LAYER_SELECT, update flips blinkOn each time 250 ms accumulate here.
   */
  private int blinkTick = 0;
  private boolean blinkOn = false;
  /**
   * Grid selection in LAYER_SELECT; handleInput clamps both axes to 0..4.
   */
  private int slotX;
  private int slotY;
  private StringBuffer versionStr = new StringBuffer();
  private static final String[] keysStr={"5X5","6X6","7X7","8X8","9X9","10X10"};
  // Coin lane patterns
  private byte[] patternA = {0,0,0,0,0,0,0,0,0,0};
  private byte[] patternB = {1,1,1,1,1,1,1,1,1,1};
  private byte[] patternC = {2,2,2,2,2,2,2,2,2,2};
  private byte[] patternD = {0,1,2,1,0,1,2,1,0,1};
  private byte[] patternE = {2,1,0,1,2,1,0,1,2,1};
  private byte[] patternF = {0,2,0,2,0,2,0,2,0,2};
  /**
   * Lane table used by the current coin row; startCoinRow picks it.
   */
  private byte[] currentPattern;
  // Jump state
  private boolean jumping = false;
  // Slide state
  private boolean sliding = false;
  // Falling into a hole
  private boolean inHole = false;
  /**
   * Whether the player's feet band overlaps the front row and the back row, recomputed in
   * buildTerrain.
   */
  private boolean hitCurrent;
  private boolean hitPrevious;
  /**
   * Millisecond accumulator that steps run and slide frames every 75 ms.
   */
  private int actionTimer;
  private int playerX;
  private int playerY;
  /**
   * Ground y of the player, used to place the shadow so it stays put during a jump.
   */
  private int baseY;
  private int centerX;
  private int centerY;
  /**
   * Top of the clip that hides poles and hint arrows during a falling zone; buildTerrain copies it
   * from fallEnd.clipTop().
   */
  private int cameraY;
  private int animStep;
  private int animTick;
  private int trackX;
  private int jumpStartY;
  private int jumpBaseY;
  private int animFrame;
  private int slideFrame;
  /**
   * Current lane, 0 left, 1 middle, 2 right; it changes only when landPlayer snaps the player into
   * place.
   */
  private int lane;
  /**
   * animFrame divided by 2, so run frames 0..5 map to shadow frames 0..2.
   */
  private int lanePose;
  private int groundY;
  private int scrollSpeed = 50;
  // Lane positions
  private int leftX;
  private int midX;
  private int rightX;
  /**
   * Half the gap between the left and middle lane x values, so one lane change takes two steps
   * plus a snap.
   */
  private int laneStep;
  /**
   * Horizontal pixels per tick during a lane change; 0 means idle, and moveLeft and moveRight only
   * set it when it is 0.
   */
  private int laneVelocity;
  /**
   * An eighth of the player's height; collisions test only this band at the bottom of the body.
   */
  private int bodyRange;
  /**
   * Clip for the player while falling; clipH is set to the front row's y so the sinking player
   * disappears behind it.
   */
  private int clipW;
  private int clipH;
  private String coinText;
  private String meterText;
  /**
   * Row that the pickup test uses this tick, either frontStage or backStage.
   */
  private Stage itemStage;
  /**
   * The last row recycled off the bottom, kept so the next spawn can reuse it instead of
   * allocating.
   */
  private Stage lastSpawn;
  /**
   * fallEnd is the row after which a falling zone ends, and fallStart is its first row; drawWorld
   * and the pole clipping read both.
   */
  private Stage fallEnd;
  private Stage fallStart;
  /**
   * frontStage is the last stack entry, the row under the player, and backStage is the entry
   * before it.
   */
  private Stage frontStage;
  private Stage backStage;
  /**
   * The last row that reported a hazard during this tick's stage update, or null.
   */
  private Stage activeHazard;
  private Vector menuItems;
  /**
   * Rows ordered from the horizon at index 0 to the player at stackSize-1, with room for 15;
   * pushStage inserts at the front and removeStackTop removes from the end.
   */
  private Stage[] stack;
  private int stackSize;
  /**
   * Top-left offset that centres the multiplier text inside the multiplier image.
   */
  private int multiplierX;
  private int multiplierY;
  /**
   * Coins needed to fill the multiplier bar; it doubles on every fill: 50, 100, 200.
   */
  private int barGoal;
  private int barCoins;
  private int prevX;
  /**
   * Rows left before a slide ends; it drops by one each time a row leaves the screen, and the
   * slide's last frame shows once it reaches 0.
   */
  private int slideCountdown;
  private boolean dying = false;
  /**
   * 0 means no falling zone; 1 means the left side is open and is checked in lane 0, and 2 means
   * the right side is open and is checked in lane 2.
   */
  private int fallMode;
  /**
   * Index of the next row in the current falling zone; setFall receives it and the first row shows
   * the hint arrows.
   */
  private int spawnCount;
  /**
   * Rows left in the current pattern, and also the index into its table; at 0 the next populated
   * row picks a new pattern instead.
   */
  private int patternLeft = 5;
  /**
   * 0 gap, 1 barriersA, 2 barriersB, 3 coin row, 4 holes, 5 holes with coins, 6 hole between
   * coins, 7 hazard, 8 barriersC, 9 falling zone, 10 holesC.
   */
  private int patternType = 0;
  private int roll;
  /**
   * Set to 1 when a hazard or special 0 is placed and reset when a row with a hazard leaves the
   * screen, which keeps a second one from spawning meanwhile.
   */
  private int cooldown;
  /**
   * Meters until pickItemType may return a power-up; addMeters subtracts from it and pickItemType
   * reloads it.
   */
  private static int powerUpCountdown = 0;
  /**
   * True when at least one of the three upgrade levels is nonzero; otherwise every item placed is
   * a coin.
   */
  private static boolean hasUpgrades = false;
  private static int[] activeHoles;
  /**
   * -1 places nothing and other values go to placeObstacle. In the hole tables, patterns 4 and 5
   * turn 1 into special 1 and 2 into special 0, while pattern 10 turns 2 into special 1 and other
   * values into obstacles.
   */
  private int[] barriersA = {-1,-1,-1,0,+1,-1,-1,0,+1,-1,0,+1};
  private int[] barriersB = {-1,-1,-1,0,+1,-1,-1,0,+1,-1,-1};
  private int[] holesA = {0,0,1,0,2,0,1,0,0,0};
  private int[] holesB = {0,1,0,0,0,1,0,0,0,1,0,0};
  private int[] holesC = {-1,-1,2,-1,-1,0,1,-1,-1,-1,-1,2,-1,-1};
  private int[] holesD = {0,1,0};
  private int[] barriersC = {-1,-1,0,1};
  private int rollType;
  /**
   * Left edge of the wipe rectangle; it starts at -width and moves right by an eighth of the width
   * per tick.
   */
  private int wipeX;
  /**
   * Set when the falling zone's end row reaches the player; a revive then also clears the zone.
   */
  private boolean reachedEnd = false;
  private String multiplierText;
  private int barHeight;
  /**
   * Crash frame 0..3, clamped at 5 once finished, which triggers the revive offer; while above 0
   * the player sprite is hidden.
   */
  private int deathTimer = 0;
  private int deathTick = 0;
  private int countdownX;
  // Side token
  private int segmentIndex = 0;
  /**
   * Token frame, stepping from 5 down to 0 with one step per 750 ms once the token moves.
   */
  private int tokenFrame = 5;
  private int offsetX = 0;
  /**
   * 0 places the token against the right-hand edge table, and any other value against the left
   * one.
   */
  private int sideFlag;
  private int tokenX;
  private int tokenY;
  /**
   * Milliseconds before the token starts moving, 1024 or 2048; spawnTimer paces its frame steps.
   */
  private int spawnDelay;
  private int spawnTimer;
  // Direction hint arrows
  private int markFrame = 7;
  private int markCount = 2;
  private boolean showMark = false;
  private int markY;
  // Milestone popup
  private int popupY;
  private int popupX;
  private int popupTextX;
  private int popupTextY;
  /**
   * -999 while sliding in, 0 or more while holding for the remaining milliseconds, and any other
   * negative value while sliding out.
   */
  private int popupTimer;
  private StringBuffer popupText = new StringBuffer();
  /**
   * popupStep is a quarter of the popup's height, the distance it moves per tick.
   */
  private boolean popupVisible = false;
  private int popupStep;
  private int reviveTextX;
  private int summaryBaseY;
  private int reviveX;
  private int reviveY;
  private String reviveString;
  private int lineCount;
  private String[] labels;
  private int[] labelX;
  private String totalText;
  private int totalX;
  private int totalY;
  private int topX;
  private int topY;
  private String topScoreText;
  /**
   * Set when this run beat the stored top score; the summary then blinks it on a 1000 ms cycle
   * driven by blinkTimer.
   */
  private boolean newTopScore = false;
  private int blinkTimer = 0;
  /**
   * Coins for the next revive, 150 at the start of a run and doubled after each revive.
   */
  private int reviveCost;
  private StringBuffer helpText = new StringBuffer();
  private int helpY;
  /**
   * Frame of the power-up icon drawn in the HUD; -1 hides it.
   */
  private int powerIconFrame = -1;
  // Jump trajectory
  private int maxPath = 50;
  private int[] jumpHeights = null;
  private int[] jumpOffsets = null;
  /**
   * Next entry of jumpOffsets to apply; the jump stops advancing once it reaches maxPath.
   */
  private int pathIndex;
  private int airTicks=0;
  private int airTime=0;
  private int velA=5400;
  private int accelA=240;
  private int velB=3800;
  private int accelB=265;
  private int scaleA=20;
  private int scaleB=20;
  // Achievement list
  private int nameOffset;
  private int rowsBottom;
  private int rowW;
  private int rowH;
  private int rowLeft;
  private int rowPad;
  private int rowsStartY;
  /**
   * Visible rows; rowScroll is the first achievement shown and rowSelected the highlighted row
   * among them, so the chosen achievement is rowScroll+rowSelected.
   */
  private int rowCount=5;
  private int rowScroll=0;
  private int rowSelected=0;
  private int iconX;
  private int iconY;
  private int listX;
  private int listY;
  private int listW;
  private int listH;
  /**
   * Wrapped text of the selected achievement; descriptionOffsets holds one centring x per line,
   * with room for ten lines.
   */
  private Vector descriptionLines = new Vector();
  private int[] descriptionOffsets=new int[10];
  private int descriptionOffsetY;
  private int descriptionCount;
  
  /**
   * Adds frame time and flips flashOn at 150 ms; with 50 ms frames the icon changes state every
   * third call.
   */
  private void updateFlash(int delta)
  {
    flashTimer+=delta;
    if ( flashTimer >= 150 ) 
    {
      flashTimer = 0;
      flashOn = !flashOn;
    }
  }
  
  /**
   * Shield length is the base time plus 500 ms per upgrade level; for example a 5000 ms base at
   * level 2 gives 6000 ms, and the icon starts blinking at 3000 ms left.
   */
  private void startShield()
  {
    shieldLeft = GameData.shieldTime + (GameData.upgrades[2][0] * 500);
    shieldActive = true;
    shieldHalf = shieldLeft / 2;
    showPowerIcon(2);
  }
  
  /**
   * Resets every field to its start value, restarts the music as a loop (-1), centres the loading
   * label and enters the loading state, so the heavy work waits until the first update.
   */
  GameScreen(Canvas canvas)
  {
    shieldActive = false;
    magnetActive = false;
    doublerActive = false;
    menuX=new int[5];
    itemOrder=new int[6];
    touchDown=false;
    resumeFlag=1;
    ready=true;
    blinkTick=0;
    blinkOn=false;
    jumping=false;
    sliding=false;
    inHole=false;
    scrollSpeed=50;
    menuItems=new Vector();
    stack=new Stage[15];
    stackSize=0;
    barGoal=50;
    dying=false;
    patternLeft=5;
    patternType=0;
    reachedEnd=false;
    deathTimer=0;
    deathTick=0;
    segmentIndex=0;
    tokenFrame=5;
    offsetX=0;
    sideFlag=Util.random(2);
    markFrame=7;
    markCount=2;
    showMark=false;
    popupText=new StringBuffer();
    popupVisible=false;
    lineCount=3;
    labels=new String[lineCount];
    labelX=new int[lineCount];
    newTopScore=false;
    blinkTimer=0;
    helpText=new StringBuffer();
    powerIconFrame=-1;
    maxPath=50;
    jumpHeights=null;
    jumpOffsets=null;
    pathIndex=0;
    airTicks=0;
    airTime=0;
    velA=5400;
    accelA=240;
    velB=3800;
    accelB=265;
    scaleA=20;
    scaleB=20;
    rowCount=5;
    rowScroll=0;
    rowSelected=0;
    descriptionLines = new Vector();
    descriptionOffsets = new int[10];
    Resources.audio.stop();
    Resources.audio.setEnabled(Settings.soundOn);
    Resources.audio.play(Resources.music,-1);
    loadingLabel="LOADING ...";
    // Minus binds tighter than the shift, so this is (screen width minus text width) halved, which
    // centres the label; the centring formulas below work the same way.
    loadingX=Layout.width -TextRenderer.width(loadingLabel,0) >> 1;
    loadingY=Layout.height-(TextRenderer.height(0)) >> 1;
    ready=true;
    GameScreen.canvas=canvas;
    state=LOADING_SCREEN;
  }
  
  /**
   * Advances the current state by the elapsed milliseconds and always requests a repaint, so paint
   * shows the result of each tick.
   */
  public final void update(long elapsed)
  { 
    switch(state)
    {
      case PLAYING:
      {
        int dt=(int)elapsed;
        // While the countdown runs, nothing else in play advances.
        if ( runCountdown(dt) == false )
        {
          updateEffects(dt);
          // Dying, wiping or sinking freezes the track and the controls, while updateEffects keeps
          // animating those effects.
          if ( !dying && !wiping && !inHole )
          {
            buildTerrain(dt);
            playerMovement(dt);
          }
        }
        break;
      }
      case SUMMARY:
        if ( newTopScore )
        {
          // blinkTimer wraps every 1000 ms, and paint draws the top score only while it is at most
          // 500, giving half a second on and half off.
          blinkTimer=(int)(blinkTimer+elapsed);
          if ( blinkTimer >= 1000 )
          {
            blinkTimer=0;
          }
        }
        break;
      case LAYER_SELECT:
        blinkTick+=(int)elapsed;
        if ( blinkTick > 250 )
        {
          blinkTick-=250;
          blinkOn=!blinkOn;
        }
        break;
      // Runs on the first update only, because startGame switches the state to PLAYING before this
      // returns.
      case LOADING_SCREEN:
        Assets.load();
        GameData.load();
        // The jump scale is two thirds of one layout unit; for example a unit of 27 gives 18.
        scaleA = 180 * Assets.unit / 270;
        scaleB = scaleA;
        // Precompute the jump curve
        if ( jumpOffsets == null ) 
        {
          jumpOffsets = new int[maxPath];
          jumpHeights = new int[maxPath];
          airTicks = 0;
          airTime = 0;
          for (int i = 0; i < maxPath; i++ ) 
          {
            airTicks += 24;
            airTime = airTicks / 10;
            jumpOffsets[i] = ((((velB * airTime)-(((accelB * airTime) * airTime) >> 1)) * scaleA) / 10000);
            jumpHeights[i] = ((((velA * airTime)-(((accelA * airTime) * airTime) >> 1)) * scaleB) / 10000);
          }
        }
        startGame();
        break;
      default:
        break;
    }
    canvas.repaint();
  }
  
  /**
   * Draws the current state; every overlay except the loading, splash, freeze, instructions,
   * revive, confirm and achievement screens draws the frozen world first.
   */
  public final void paint(Graphics g)
  {
    switch (state)
    {
      case PLAYING:
        drawWorld(g);
        return;
      case SUMMARY:
        drawWorld(g);
        Assets.drawShade(g);
        // The summary panel shows a title, three centred lines, a divider, the total and the
        // blinking top score, with restart on the left soft button and main menu on the right.
        Assets.drawDivider(g,0,Assets.panelY() + (Assets.lineHeight >> 1),2);
        Assets.drawTitle(g,titleY);
        Assets.drawLeftButton(g);
        Assets.drawLeftLabel(g,6);
        Assets.drawRightButton(g);
        Assets.drawRightLabel(g,9);
        for (int i=0;i<lineCount;i++)
        {
          TextRenderer.draw(g,labelX[i],summaryBaseY+(i*(TextRenderer.height(1))),labels[i],1);
        }
        Assets.drawDivider(g,0,summaryBaseY+(3*TextRenderer.height(1)) + (Assets.lineHeight >> 1),2);
        TextRenderer.draw(g,totalX,totalY,totalText,0);
        // Blink the top score while a new record is shown
        if ( blinkTimer <= 500 ) {
          TextRenderer.draw(g,topX,topY,topScoreText,1);
        }
        return;
      case FREEZE:
        // FREEZE shows a text block and body panel with two commands, and handleInput ignores all
        // keys in this state.
        TextRenderer.draw(g,0,0,null,3);
        Assets.drawBody(g,0 + TextRenderer.height(0) + (TextRenderer.height(0) >> 2));
        Assets.drawLeftCommand(7,g);
        Assets.drawRightCommand(14,g);
        return;
      case PAUSE_MENU:
        drawWorld(g);
        Assets.drawShade(g);
        Assets.drawDivider(g,0,Assets.panelY() + (Assets.lineHeight >> 1),2);
        Assets.drawDivider(g,0,Assets.panelY() + 3*Assets.lineHeight / 2,2);
        Assets.drawDivider(g,0,Assets.panelY() + 3*Assets.lineHeight / 2 + Assets.lineHeight,2);
        // The top row draws frames 0..2 directly, and the bottom row goes through itemOrder so the
        // sound cell shows the current setting.
        drawY = pauseY;
        drawX = pauseX;
        for (int i=0;i<3;i++)
        {
          Assets.menuIcons.setFrame(i);
          Assets.menuIcons.setPosition(drawX,drawY);
          Assets.menuIcons.paint(g);
          drawX+=Assets.menuIconWidth+itemGap;
        }
        drawY+=Assets.lineHeight;
        drawX = pauseX;
        for (int i=0;i<3;i++)
        {
          Assets.menuIcons.setFrame(itemOrder[i+3]);
          Assets.menuIcons.setPosition(drawX,drawY);
          Assets.menuIcons.paint(g);
          drawX+=Assets.menuIconWidth+itemGap;
        }
        Assets.drawTitle(g,titleY);
        return;
      case SPLASH:
        Assets.drawBody(g,Assets.panelY());
        Assets.drawRightCommand(2,g);
        return;
      case INSTRUCTIONS:
        Assets.drawShade(g);
        Assets.drawDivider(g,0,Assets.panelY() + (Assets.lineHeight >> 2),2);
        Assets.drawBody(g,Assets.panelY() + Assets.lineHeight + (Assets.lineHeight >> 2) + Assets.margin);
        Assets.drawTitle(g,titleY);
        Assets.drawRightButton(g);
        Assets.drawRightLabel(g,5);
        // The arrows show only when the help text can scroll further that way.
        if ( Assets.scrollPos != 0 ) {
          Assets.drawUpArrow(g,Assets.panelY() + Assets.lineHeight + (Assets.lineHeight >> 2));
        }
        if ( Assets.scrollPos < (Assets.scrollLength - Assets.scrollPage) ) {
          Assets.drawDownArrow(g,Assets.panelY() + Assets.lineHeight + (Assets.lineHeight >> 2) + helpY + Assets.margin); 
        }
        return;
      case REVIVE_OFFER:
        Assets.drawShade(g);
        Assets.drawDivider(g,0,Assets.panelY() + (Assets.lineHeight >> 1),2);
        Assets.drawLeftButton(g);
        Assets.drawLeftLabel(g,8);
        Assets.drawRightButton(g);
        Assets.drawRightLabel(g,9);
        Assets.drawTitle(g,titleY);
        g.drawImage(Assets.coinIcon,reviveX,reviveY,0);
        Assets.drawNumber(g,reviveString,reviveTextX,summaryBaseY,0);
        return;
      case CONFIRM:
        Assets.drawShade(g);
        Assets.drawLeftButton(g);
        Assets.drawRightButton(g);
        Assets.drawLeftLabel(g,8);
        Assets.drawRightLabel(g,9);
        // Confirm text lines are stacked one text height apart from menuY and centred by menuX.
        if ( menuItems != null ) { for (int i=0;i<menuItems.size();i++) { TextRenderer.draw(g,menuX[i],menuY+(i*TextRenderer.height(0)),menuItems.elementAt(i).toString(),0); } }
        break;
      case ACHIEVEMENT_LIST:
        Assets.drawShade(g);
        Assets.drawDivider(g,0,Assets.panelY() + (Assets.lineHeight >> 2),2);
        Assets.drawTitle(g,titleY);
        Assets.drawLeftButton(g);
        Assets.drawLeftLabel(g,5);
        drawY = rowsStartY;
        // Each visible row draws achievement rowScroll+i with frame 0 when unlocked and 1 when
        // locked, plus an arrow on the highlighted row.
        for (int i=0;i<rowCount;i++)
        {
          int addr = rowScroll+i;
          boolean selected = ( i == rowSelected );
          g.setColor(4666663);
          g.fillRect(rowLeft,drawY,rowW,rowH);
          g.drawImage(Assets.achievementIcon,rowLeft+rowPad,drawY+rowPad,0);
          TextRenderer.draw(g,rowLeft+(rowPad<<1)+Assets.achievementIconWidth,drawY+nameOffset,GameData.achievementName(addr),1);
          Assets.achievementState.setFrame(GameData.isAchievementUnlocked(addr) ? 0 : 1);
          Assets.achievementState.setPosition(iconX,drawY+iconY);
          Assets.achievementState.paint(g);
          if ( selected ) 
          {
            g.drawImage(Assets.selectArrow,rowLeft+rowW-(Assets.selectArrowWidth>>1), drawY+(Assets.selectArrowHeight >>1),0);
          }
          drawY = drawY + rowH + rowPad;
        }
        g.setColor(4666663);
        g.fillRect(listX,listY,listW,listH);
        for (int i=0;i<descriptionCount;i++)
        {
          // Each wrapped description line is centred inside the box below the rows.
          TextRenderer.draw(g,listX+descriptionOffsets[i],listY+(descriptionOffsetY)+(i*TextRenderer.height(1)),descriptionLines.elementAt(i).toString(),1);
        }
        g.drawImage(Assets.backIcon,Layout.width-Assets.backIconWidth,Layout.height-(Assets.backIconHeight/2),0);
        // The up arrow shows unless the first achievement is selected, and the down arrow shows
        // until index 19, the last of the 20 indices that the scrolling allows.
        if ( (rowScroll+rowSelected) != 0 ) { 
          Assets.drawUpArrow(g,rowsStartY-Assets.margin-rowPad); 
        }
        if ( (rowScroll+rowSelected) < 19 ) { 
          Assets.drawDownArrow(g,rowsBottom); 
        }
        return;
      case LOADING_SCREEN:
        // The loading screen is a filled background with the centred label from the constructor.
        g.setColor(6440999);
        g.fillRect(0,0,Layout.width,Layout.height);
        TextRenderer.draw(g,loadingX,loadingY,loadingLabel,0);
        return;
      default:
        break;
    }
  }

  /**
   * Wraps the question for index 0 or 1 to 90% of the width, centres the block vertically and each
   * line horizontally, then switches to CONFIRM.
   */
  private void buildMenu(int index)
  {
    menuIndex=index;
    menuItems = Assets.wrap((menuIndex == 0 ? Resources.texts.get("TO_MENU").toUpperCase() : Resources.texts.get("RESTART_GAME").toUpperCase()),9*Layout.width / 10,0);
    // Vertical centring: (height - lines*textHeight) halved; for example a 320 high screen with 2
    // lines of 20 gives 140.
    menuY = Layout.height-menuItems.size()*TextRenderer.height(0) >> 1;
    for (int i=0;i<menuItems.size();i++) 
    {
      menuX[i] = Layout.width-TextRenderer.width(menuItems.elementAt(i).toString(),0) >> 1;
    }
    state = CONFIRM;
  }
  
  /**
   * Sizes the pause panel to 90% of the width and four lines tall, and lays out a 3x2 icon grid.
   * The width is three icons plus two gaps; for example 40 px icons give gap 10, itemWidth 140 and
   * cellWidth 46. pauseY sits 1.5 lines below the panel top, plus rowOffset to centre the icons in
   * their line.
   */
  private void buildPauseMenu()
  {
    Assets.setPanelSize(9 * Layout.width / 10, Assets.lineHeight << 2);
    Assets.setBodyWidth(8 * Layout.width / 10);
    rowOffset = Assets.lineHeight - Assets.menuIconHeight >> 1;
    itemGap = Assets.menuIconWidth / 4;
    itemWidth = (3 * Assets.menuIconWidth) + (itemGap << 1);
    cellWidth = itemWidth / 3;
    pauseX = Layout.width - itemWidth >> 1;
    pauseY = Assets.panelY() + 3 * Assets.lineHeight / 2 + rowOffset;
    menuHeight = Assets.lineHeight << 1;
    itemOrder[0] = 0;
    itemOrder[1] = 1;
    itemOrder[2] = 2;
    itemOrder[3] = 3;
    itemOrder[4] = ( Settings.soundOn ? 4 : 5 );
    itemOrder[5] = 6;
    Assets.setTitle(Resources.texts.get("PAUSE_MENU").toUpperCase(),Layout.width);
    titleY = Assets.panelY() + (Assets.lineHeight >> 1) + ((Assets.lineHeight - Assets.titleHeight()) >> 1);
    state = PAUSE_MENU;
  }
  
  /**
   * Reads the Keys flags for the current state; in play, several flags can act in the same call.
   */
  public final void handleInput() 
  {
    switch (state)
    {
      case PLAYING:
        if ( Keys.up || Keys.fire ) {
          jumpPlayer();
        }
        if ( Keys.down ) {
          slidePlayer();
        }
        if ( Keys.left ) {
          moveLeft();
        }
        if ( Keys.right ) {
          moveRight();
        }
        if ( Keys.rightSoft ) 
        {
          // The cursor starts on cell 2, resume, each time the pause menu opens.
          menuCursor = 2;
          buildPauseMenu();
          return;
        }
        break;
      case SUMMARY:
        if ( Keys.leftSoft ) 
        {
          // Restarts the run; Input.clear() keeps the same press from acting again on the next
          // screen.
          startGame();
          Input.clear();
        }
        if ( Keys.rightSoft ) 
        {
          openMainMenu();
          Input.clear();
          return;
        }
        break;
      // State 3 works through the Assets selection list: option 0 resumes or leaves, and option 1
      // opens the pause menu.
      case 3:
        if ( Keys.up )
        {
          Assets.selectPrevious();
          return;
        }
        if ( Keys.down )
        {
          Assets.selectNext();
          return;
        }
        if ( Keys.fire )
        {
          if ( Assets.selectedOption() == 0 )
          {
            if ( resumeFlag==0 )
            {
              state = PLAYING;
              return;
            }
            openMainMenu();
            return;
          }
          if ( Assets.selectedOption() == 1 )
          {
            buildPauseMenu();
          }
          return;
        }
        break;
      case FREEZE:
        return;
      case PAUSE_MENU:
        // Up and down jump three cells between rows; left and right step by one and clamp to 0..5,
        // so right from cell 2 continues to cell 3.
        if ( Keys.up && menuCursor > 2 ) {
          menuCursor -= 3;
        }
        if ( Keys.down && menuCursor < 3 ) {
          menuCursor += 3;
        }
        if ( Keys.left && --menuCursor < 0 ) {
          menuCursor = 0;
        }
        if ( Keys.right && ++menuCursor > 5 ) {
          menuCursor = 5;
        }
        if ( Keys.fire ) {
          activateMenuItem();
          return;
        }
        break;
      case LAYER_SELECT:
        if ( Keys.left ) {
          if ( --slotX < 0 ) { slotX = 0; }
        }
        if ( Keys.right ) {
          if ( ++slotX > 4 ) { slotX = 4; }
        }
        if ( Keys.up ) {
          if ( --slotY < 0 ) { slotY = 0; }
        }
        if ( Keys.down ) {
          if ( ++slotY > 4 ) { slotY = 4; }
        }
        if ( Keys.fire ) {
          state = PLAYING;
          return;
        }
        break;
      case SPLASH:
        if ( Keys.rightSoft ) {
          state = PLAYING;
          return;
        }
        break;
      case INSTRUCTIONS:
        if ( Keys.up ) {
          Assets.scrollUp();
        }
        if ( Keys.down ) {
          Assets.scrollDown();
        }
        if ( Keys.rightSoft ) {
          buildPauseMenu();
          return;
        }
        break;
      case REVIVE_OFFER:
        // Revive and continue the run
        if ( Keys.leftSoft ) 
        {
          playerX=Layout.width >> 1;
          playerY = Layout.height-(3*Assets.playerHalfHeight / 2);
          baseY=playerY;
          lane=1;
          deathTimer=0;
          jumping=false;
          sliding=false;
          inHole=false;
          dying=false;
          wiping=false;
          if ( reachedEnd ) {
            clearFallZone();
            cameraY=0;
            baseY=playerY;
            spawnCount=0;
            patternLeft=3;
            patternType=0;
            fallEnd=null;
            fallStart=null;
          }
          GameData.spend(reviveCost);
          reviveCost = reviveCost << 1;
          startShield();
          state = PLAYING;
        }
        if ( Keys.rightSoft ) 
        {
          showSummary();
          return;
        }
        break;
      case CONFIRM:
        // Acts on the question chosen in buildMenu; the right soft button returns to the pause
        // menu.
        if ( Keys.leftSoft ) {
          if ( menuIndex == 0 ) {
            openMainMenu();
          } else {
            startGame();
          }
        }
        if ( Keys.rightSoft ) {
          buildPauseMenu();
        }
        break;
      case ACHIEVEMENT_LIST:
        if ( Keys.down ) {
          // Down and up move the highlight and scroll the list through scrollAchievementsDown and
          // scrollAchievementsUp.
          scrollAchievementsDown();
        }
        if ( Keys.up ) {
          scrollAchievementsUp();
        }
        if ( Keys.leftSoft ) {
          buildPauseMenu();
          return;
        }
        break;
      case LOADING_SCREEN:
        return;
      default:
        break;
    }
  }
  
  
  public final void showNotify() { }
  
  
  /**
   * Replaces the game with a new menu screen and drops Main.game so this session can be
   * garbage-collected.
   */
  private static void openMainMenu()
  {
    Main.screen = Main.menu = new MenuScreen(canvas);
    Main.game = null;
    System.gc();
  }
  
  
  /**
   * Taps on the soft-button areas set the matching Keys flag and reuse handleInput; other taps
   * depend on the state.
   */
  public final void pointerPressed(int x,int y) 
  {
    if ( Assets.hitLeftButton(x,y) )
    {
      Keys.leftSoft = true;
      Keys.rightSoft = false;
      handleInput();
      return;
    }
    if ( Assets.hitRightButton(x,y) ) 
    {
      Keys.leftSoft = false;
      Keys.rightSoft = true;
      handleInput();
      return;
    }
    switch (state)
    {
      case PLAYING:
        // Records where a swipe starts; further presses are ignored until clearTouch or a release
        // resets touchDown.
        if ( touchDown )
        {
          return;
        }
        touchDown=true;
        touchX=x;
        touchY=y;
        return;
      case PAUSE_MENU:
        // The column is the x offset over cellWidth, clamped to 2, and the row is the y offset
        // over one line height, which is 0 or 1 because the grid is two lines tall. For example,
        // offsets of 100 and 40 with cellWidth 46 and lineHeight 30 give cell 1*3+2=5.
        if ( x > pauseX && x < pauseX+itemWidth && y > pauseY && y < pauseY+menuHeight )
        {
          int col = (x-pauseX)/cellWidth;
          if ( col > 2 ) { col = 2; }
          menuCursor = ((y-pauseY)/Assets.lineHeight*3)+col;
          activateMenuItem();
          return;
        }
        break;
      case ACHIEVEMENT_LIST:
        // Taps below the visible rows scroll down, and taps above the first row scroll up.
        if ( y >= rowsBottom ) {
          scrollAchievementsDown();
          return;
        }
        if ( y <= rowsStartY - rowPad ) {
          scrollAchievementsUp();
        }
        break;
      default:
        break;
    }
  }
  
  
  /**
   * Ends the current swipe so the next press starts a new one; -99 moves the start point well off
   * any real touch.
   */
  private void clearTouch()
  { 
    touchDown=false;
    touchX=-99;
    touchY=-99;
  }
  
  
  /**
   * Turns a drag in play into one action. Movement of at least one unit along one axis while
   * staying under one unit on the other counts as a swipe; diagonal drags do nothing.
   */
  public final void pointerDragged(int x,int y) 
  {
    switch (state)
    {
      case PLAYING:
        if ( touchDown ) 
        {
          dragX = Math.abs(touchX-x);
          dragY = Math.abs(touchY-y);
          // Ignore short movements
          if ( dragX < Assets.unit && dragY < Assets.unit ) return;
          if ( dragY < Assets.unit ) 
          {
            if ( touchX-x > 0 ) {
              moveLeft();
              clearTouch();
              return;
            }
            if ( touchX-x < 0 ) {
              moveRight();
              clearTouch();
              return;
            }
            break;
          }
          // A mostly vertical swipe: up jumps and down slides.
          if ( dragX < Assets.unit ) 
          {
            if ( touchY-y > 0 ) {
              jumpPlayer();
              clearTouch();
              return;
            }
            if ( touchY-y < 0 ) {
              slidePlayer();
              clearTouch();
            }
          }
        }
        break;
      case INSTRUCTIONS:
        // In the instructions screen, the drag y goes straight to the help-text scrolling.
        Assets.dragScroll(y);
        return;
      default:
        break;
    }
  }
  
  
  public final void pointerReleased(int x,int y) 
  {
    clearTouch();
  }
  
  
  /**
   * Opens the pause menu when the app is hidden mid-run, but not before the first countdown tick
   * has cleared ready.
   */
  public final void hideNotify() 
  {
    if ( ready ) return;
    if ( state == PLAYING )
    {
      buildPauseMenu();
    }
  }
  
  /**
   * Cells 0 and 1 ask to confirm leaving or restarting, 2 resumes, 3 shows instructions, 4 toggles
   * sound and 5 shows achievements.
   */
  private void activateMenuItem()
  {
    if ( menuCursor == 0 ) 
    {            
      buildMenu(0);
      return;
    }
    if ( menuCursor == 1 ) 
    {            
      buildMenu(1);
      return;
    }
    if ( menuCursor == 2 ) 
    {            
      // Resume after a countdown
      countdownTimer = 1500;
      state = PLAYING;
      return;
    }
    if ( menuCursor == 3 ) 
    {            
      // Instructions
      Assets.setPanelSize(9 * Layout.width / 10,(8 * Layout.height / 10) + (Assets.margin << 1) );
      helpText.setLength(0);
      helpText.append(Resources.texts.get("CNTRL").toUpperCase()).append("\n");
      helpText.append(Resources.texts.get("TOUCH").toUpperCase());
      helpY = (( 8 * Layout.height / 10 ) - Assets.lineHeight ) - ( Assets.lineHeight >> 1 );
      Assets.setBodyText(helpText.toString(),9 * Layout.width / 10,helpY);
      Assets.setTitle(Resources.texts.get("INSTRUCTIONS").toUpperCase(),Layout.width);
      titleY = Assets.panelY() + (Assets.lineHeight >> 2) + ((Assets.lineHeight - Assets.titleHeight()) >> 1);
      state = INSTRUCTIONS;
      return;
    }
    if ( menuCursor == 4 ) 
    {            
      // Sound            
      Settings.soundOn = !Settings.soundOn;
      // The music is restarted as a loop after the audio is enabled or disabled.
      Resources.audio.setEnabled(Settings.soundOn);
      Resources.audio.play(Resources.music,-1);
      // The sound cell's icon is switched in place, without rebuilding the menu.
      itemOrder[4] = ( Settings.soundOn ? 4 : 5 );
      return;
    }
    if ( menuCursor == 5 ) 
    {            
      // Achievements
      Assets.setPanelSize(Layout.width,Layout.height);
      Assets.setTitle(Resources.texts.get("I_OBJ"),Layout.width);
      titleY = Assets.panelY() + (Assets.lineHeight >> 2) + ((Assets.lineHeight - Assets.titleHeight()) >> 1);
      // Rows are padded by a fifth of the icon height. rowCount is how many rows fit in the height
      // left after the back icon, 1.25 lines of title and two margins, and the leftover is split
      // above them. For example, availH 300 with rowH 42 and pad 6 gives 6 rows and an offset of
      // 9.
      rowPad = Assets.achievementIconHeight / 5;
      rowW = Layout.width - 4;
      rowH = Assets.achievementIconHeight + (rowPad << 1);
      rowLeft = Layout.width - rowW >> 1;
      int availH = Layout.height - Assets.backIconHeight - 5*Assets.lineHeight / 4 - (Assets.margin << 1);
      rowCount = availH / (rowH+rowPad);
      rowsStartY = (availH - rowCount*rowH - (rowCount-1)*rowPad >> 1) + 5*Assets.lineHeight / 4 + Assets.margin / 2;
      iconX = rowLeft+rowW-Assets.achievementStateWidth-rowPad;
      iconY = rowH-Assets.achievementStateHeight>>1;
      nameOffset = rowH-TextRenderer.height(1)>>1;
      listX = Assets.panelInset + rowPad;
      // The description box starts right below the last row and takes the remaining height.
      listY = rowsStartY+((rowH+rowPad)*rowCount);
      listW = Layout.width-(rowPad<<1)-Assets.panelInset-2;
      listH = Layout.height-listY-(rowPad<<1)-2-Assets.margin;
      listY = listY + Assets.margin + rowPad;
      rowsBottom = rowsStartY+(rowCount*(rowH+rowPad));
      layoutDescription();
      state = ACHIEVEMENT_LIST;
    }
  }
  
  
  /**
   * Callers always pass stackSize-1, so this removes the nearest row without shifting the others.
   */
  private void removeStackTop(int index)
  {
    stack[index] = null;
    stackSize--;
  }
  
  
  /**
   * Shifts all rows one slot toward the player end and puts the new row at index 0, the horizon
   * end.
   */
  private void pushStage(Stage stage)
  {
    for (int i = stackSize; i > 0; i--)
    {
      stack[i] = stack[i-1];
    }
    stack[0] = stage;
    stackSize++;
  }
  
  
  /**
   * Sets the icon frame and shows it at once; -1 hides it.
   */
  private void showPowerIcon(int index)
  {
    powerIconFrame=index;
    flashOn=true;
  }
  
  
  /**
   * Clears every row's falling-zone marks and the hint, but leaves fallStart and fallEnd to the
   * callers.
   */
  private void clearFallZone()
  {
    for(int i = 0; i < stackSize; i++)
    { 
      stack[i].clearFall(); 
    }
    fallMode=0;
    showMark=false;
  }
  
  
  /**
   * Resets the player, rebuilds the row stack, recomputes lane x values and resets every score,
   * pattern, power-up and timer, then enters play with a 1.5 s countdown.
   */
  private void startGame()
  {
    // Reset player
    playerX=Layout.width >> 1;
    playerY = Layout.height-(3*Assets.playerHalfHeight / 2);
    baseY=playerY;
    lane=1;
    playerWidth=Assets.playerHalfWidth;
    playerHalf=playerWidth>>1;
    scrollSpeed=10*Layout.width / 4;
    centerX=Layout.width >> 1;
    centerY=Layout.height-scrollSpeed;
    centerX=Layout.width >> 1;
    centerY = Layout.horizonY;
    groundY = Layout.height-Assets.groundHeight;
    // Rebuild the stages
    lastSpawn = null;
    for (int i = 0; i < stackSize; i++)
    {
      stack[i] = null;
    }
    stackSize=0;
    fallMode=0;
    pushStage(new Stage(Layout.horizonY,groundY));
    // Simulates 100 steps of 250 ms, pushing rows at the horizon and recycling those past the
    // bottom, so the screen is full of track before play starts; these rows get no pattern
    // content.
    for (int step=0;step<100;step++)
    {
      for(int i = 0; i < stackSize; i++)
      {
        stack[i].update(250);
      }
      if ( stack[stackSize-1].getY() >= Layout.height )
      {
        lastSpawn = stack[stackSize-1];
        lastSpawn.recycle(0);
        removeStackTop(stackSize-1);
      }
      if ( stack[0].progress() > 1 ) {
        pushStage(( lastSpawn == null ? new Stage(Layout.horizonY,groundY) : lastSpawn ));
        lastSpawn = null;
      }
    }
    clearFallZone();
    // Lane positions along the perspective
    int dy = playerY - centerY;
    leftX = centerX + ((dy * Util.cos(90+Layout.trackAngle))>>8);
    midX = Layout.width >> 1;
    rightX = centerX + ((dy * Util.cos(90-Layout.trackAngle))>>8);
    laneStep = (midX-leftX) / 2;
    laneVelocity = 0;
    // Passing 0 resets the coin and meter totals and refreshes their HUD text.
    collectCoins(0);
    addMeters(0);
    jumping=false;
    sliding=false;
    inHole=false;
    dying=false;
    wiping=false;
    shieldActive=false;
    magnetActive=false;
    doublerActive=false;
    trackX=Layout.width-Assets.trackWidth >> 1;
    cameraY = 0;
    animStep=0;
    animTick=0;
    bodyRange=Assets.playerHeight >> 3;
    clipW=Layout.width;
    clipH=Layout.height;
    animFrame=0;
    spawnCount=0;
    reachedEnd=false;
    fallStart=null;
    fallEnd=null;
    activeHazard=null;
    deathTimer=0;
    cooldown=0;
    patternLeft=5;
    patternType=0;
    milestone=100;
    barCoins=0;
    barGoal=50;
    reviveCost=150;
    barHeight=Assets.barFullHeight;
    countdownTimer=1500;
    GameData.multiplier=1;
    multiplierText = new StringBuffer().append(GameData.multiplier).append("X").toString();
    multiplierX = Assets.multiplierWidth - TextRenderer.width(multiplierText,0) >> 1;
    multiplierY = Assets.multiplierHeight - TextRenderer.height(0) >> 1;
    powerIconFrame = -1;
    // The first power-up can appear after 150 meters, and only when some upgrade level is above
    // zero.
    powerUpCountdown = 150;
    hasUpgrades=false;
    for (int i = 0;i < 3;i++ ) 
    {
      if ( GameData.upgrades[i][0] != 0 ) 
      {
        hasUpgrades=true;
      }
    }
    fallMode=0;
    showMark=false;
    resetToken();
    countdownTimer = 1500;
    state = PLAYING;
  }
  
  /**
   * A count of 0 resets the coin total; any other count adds to it and to the bar. The bar's empty
   * part is full height minus full*barCoins/barGoal; for example a 60 px bar with 25 of 50 coins
   * leaves 30. A full bar carries the extra coins over, raises the multiplier and doubles the
   * goal.
   */
  private void collectCoins(int count)
  {
    if ( count == 0 ) { GameData.coins=count; }
    else
    {
      GameData.coins += count;
    }
    barCoins += count;
    barHeight = Assets.barFullHeight - ((Assets.barFullHeight*barCoins) / barGoal);
    // Full bar raises the multiplier
    if ( barHeight <= 0 )
    {
      barCoins -= barGoal;
      barHeight = 0;
      GameData.multiplier++;
      multiplierText = new StringBuffer().append(GameData.multiplier).append("X").toString();
      multiplierX = Assets.multiplierWidth - TextRenderer.width(multiplierText,0) >> 1;
      multiplierY = Assets.multiplierHeight - TextRenderer.height(0) >> 1;
      barGoal = barGoal<<1;
    }
    coinText = Integer.toString(GameData.coins);
  }
  
  /**
   * A value of 0 resets the distance; otherwise it adds meters and takes them off the power-up
   * countdown. Reaching the milestone starts the popup above the screen, unless one is already
   * showing, and doubles the milestone in both cases.
   */
  private void addMeters(int meters)
  {
    if ( meters == 0 ) { GameData.meters=meters; }
    else
    {
      GameData.meters += meters;
    }
    powerUpCountdown -= meters;
    if ( GameData.meters >= milestone )
    { 
      if ( popupVisible == false && milestone != 0 ) {
        popupVisible = true;
        popupTimer = -999;
        popupText.setLength(0);
        popupText.append(milestone).append(" m");
        popupX = Layout.width-Assets.popupWidth >> 1;
        // Text x assumes every character is one digit wide, so the label is centred by length
        // times digit width.
        popupTextX = Layout.width-popupText.toString().length()*Assets.digitSize[0][0] >> 1;
        popupTextY = Assets.popupHeight-Assets.digitSize[0][1]*3+3;
        popupY = -Assets.popupHeight;
        popupStep = Assets.popupHeight >> 2;
      }
      milestone = milestone<<1;
    }
    meterText = Integer.toString(GameData.meters);
  }
  
  
  /**
   * Ignored during the countdown or an ongoing jump; pressed during a slide, it ends the slide
   * early instead of jumping.
   */
  private void jumpPlayer()
  {
    if ( countdownTimer > 0 ) return;
    if ( jumping ) return;
    if ( sliding ) { slideCountdown = 0; return; }
    jumping = true;
    pathIndex=0;
    jumpStartY = playerY;
    jumpBaseY = playerY;
  }
  
  
  /**
   * A slide lasts until three rows have left the screen, or until a jump ends it, and then plays
   * its last frame.
   */
  private void slidePlayer()
  {
    if ( jumping ) return;
    if ( sliding ) return;
    actionTimer = 0;
    slideFrame = 0;
    sliding=true;
    slideCountdown=3;
  }
  
  
  /**
   * Snaps playerX to the exact x of the current lane and ends the lane change.
   */
  private void landPlayer()
  {
    if ( lane == 0 ) { playerX = leftX; } else
    if ( lane == 1 ) { playerX = midX; } else
    if ( lane == 2 ) { playerX = rightX; }
    laneVelocity = 0;
  }
  
  
  /**
   * Taken only while no lane change is in progress, so one press moves exactly one lane.
   */
  private void moveRight()
  {
    if ( laneVelocity == 0 )
    {
      laneVelocity = laneStep;
    }
  }
  
  
  private void moveLeft()
  {
    if ( laneVelocity == 0 )
    {
      laneVelocity = -laneStep;
    }
  }
  
  
  /**
   * Returns 0 for a coin, or 1..3 for the doubler, magnet or shield, using upgrade index 0..2 plus
   * one. The retry loop ends because hasUpgrades guarantees some index has a nonzero level, and
   * the next power-up is spaced 100 to 140 meters later.
   */
  private static int pickItemType()
  {
    if ( hasUpgrades == false )
    {
      return 0;
    }
    if ( powerUpCountdown < 0 ) {
      powerUpCountdown = 100+(Util.random(5)*10);
      int index=Util.random(3);
      while (GameData.upgrades[index][0] == 0) {
        index=Util.random(3);
      }
      return index+1;
    }
    return 0;
  }

  /**
   * A falling zone lasts 22 rows on a random open side, 1 or 2.
   */
  private void startFallZone()
  {
    patternType=9;
    patternLeft=22;
    fallMode=Util.random(2)+1;
  }

  private void startBarriers()
  {
    patternType=1;
    patternLeft=10;
  }

  private void startGap()
  {
    patternType=0;
    patternLeft=Util.random(2)+1;
  }

  /**
   * Rolls 0..2 give a straight coin line in one lane for 3 to 5 rows; rolls 3 and 4 give a 10-row
   * zigzag.
   */
  private void startCoinRow()
  {
    patternType=3;
    rollType=Util.random(5);
    patternLeft=10;
    if( rollType == 0 )
    {
      patternLeft=Util.random(3)+3;
      currentPattern=patternA;
    } else
    if( rollType == 1 )
    {
      patternLeft=Util.random(3)+3;
      currentPattern=patternB;
    } else
    if( rollType == 2 )
    {
      patternLeft=Util.random(3)+3;
      currentPattern=patternC;
    } else {
      currentPattern = ( rollType == 3 ? patternD : patternE );
    }
  }

  /**
   * 60% pick holesA for 10 rows and 22% holesB for 12; the other 18% switch the pattern to type 10
   * with holesC for 14 rows, overriding the caller's type.
   */
  private void chooseHolePattern() {
    int regType = Util.random(100);
    if ( regType < 60 ) {
      activeHoles = holesA;
      patternLeft = 10;
      return;
    }
    if ( regType < 82 ) {
      activeHoles = holesB;
      patternLeft = 12;
      return;
    }
    patternType = 10;
    activeHoles = holesC;
    patternLeft = 14;
  }

  private void startHoles() {
    patternType=4;
    chooseHolePattern();
  }


  private void startHolesAndCoins() {
    patternType=5;
    chooseHolePattern();
  }


  private void startHoleBetweenCoins() {
    patternType=6;
    patternLeft=3;
  }

  private void setObstacleRun() {
    patternType=8;
    patternLeft=4;
  }

  /**
   * When cooldown is already set, this becomes a gap with patternLeft unchanged, so the next
   * populated row picks again.
   */
  private void startHazard() {
    if ( cooldown == 0 ) {
      patternType=7;
      patternLeft=1;
      cooldown = 1;
      return;
    }
    patternType=0;
  }
    
  /**
   * Starts the crash animation; updateEffects advances it and then offers a revive.
   */
  private void markDead()
  {
    dying=true;
    deathTimer=0;
    deathTick=0;
  }


  /**
   * Puts the token at the start of its path with a random side, an offset up to half its width and
   * a delay of (1 or 2) << 10 ms.
   */
  private void resetToken()
  {
    segmentIndex = 0;
    tokenFrame = 5;
    offsetX = Util.random(Assets.tokenWidth / 2);
    sideFlag = Util.random(2);
    tokenX = 0;
    tokenY = 0;
    spawnDelay = Util.random(2)+1<<10;
    spawnTimer = 750;
  }
  

  /**
   * Paints back to front: track and row bases, the area above the ground, walls, token, fall
   * graphics, shadow, row backs, poles, row fronts with items and hazards, the player, raised row
   * tops, foreground, then the HUD and overlays.
   */
  private void drawWorld(Graphics g) 
  {
    g.drawImage(Assets.trackImage,trackX,groundY+Layout.groundShift,0);
    for(int i=0;i<stackSize;i++)
    {
      stack[i].drawGround(g);
      stack[i].drawBase(g);
    }
    // Area above the ground
    g.setColor(3363413);
    g.fillRect(0,0,Layout.width,groundY+Layout.groundShift);
    // Left/right walls
    Assets.wallSprite.setFrame(0);
    Assets.wallSprite.setPosition(0,groundY+Layout.groundShift);
    Assets.wallSprite.paint(g);
    // The right wall reuses the left sprite mirrored, and the transform is reset so later uses of
    // the sprite are not mirrored.
    Assets.wallSprite.setTransform(Sprite.TRANS_MIRROR);
    Assets.wallSprite.setFrame(0);
    Assets.wallSprite.setPosition(Layout.width-Assets.wallWidth,groundY+Layout.groundShift);
    Assets.wallSprite.paint(g);
    Assets.wallSprite.setTransform(Sprite.TRANS_NONE);

    Assets.tokenSprite.setFrame(tokenFrame);
    Assets.tokenSprite.setPosition(tokenX,tokenY);
    Assets.tokenSprite.paint(g);
    if ( fallStart != null || fallEnd != null ) {
      Assets.drawFall(g,fallStart,fallEnd,cameraY);
    }
    // Player shadow
    if ( deathTimer <= 0 && !inHole && !jumping && (frontStage == null || !frontStage.isHole()) )
    {
      Assets.shadowSprite.setFrame(lanePose);
      Assets.shadowSprite.setPosition(playerX-(Assets.shadowWidth / 2),baseY+Assets.playerHalfHeight-((2*Assets.shadowHeight) / 3));
      Assets.shadowSprite.paint(g);
    }
    for(int i=0;i<stackSize;i++)
    {
      stack[i].drawBack(g);
    }
    // Side poles, clipped around falling zones
    if ( fallMode == 1 )
    {
      if ( fallStart != null ) { g.setClip(0,fallStart.clipTop(),Layout.width,Layout.height); }
      if ( reachedEnd && dying ) { g.setClip(0,Layout.height,Layout.width,Layout.height); }
      Assets.poleSprite.setFrame(0);
      Assets.poleSprite.setPosition(Assets.wallWidth-Assets.poleWidth+Layout.poleInset,groundY);
      Assets.poleSprite.paint(g);
      g.setClip(0,cameraY,Layout.width,Layout.height);
      Assets.poleSprite.setTransform(Sprite.TRANS_MIRROR);
      Assets.poleSprite.setFrame(0);
      Assets.poleSprite.setPosition(Layout.width-Assets.wallWidth-Layout.poleInset,groundY);
      Assets.poleSprite.paint(g);
      Assets.poleSprite.setTransform(Sprite.TRANS_NONE);
      if ( cameraY > 0 ) { g.setClip(0,0,Layout.width,Layout.height); }
    } else if ( fallMode == 2) {
      g.setClip(0,cameraY,Layout.width,Layout.height);
      Assets.poleSprite.setFrame(0);
      Assets.poleSprite.setPosition(Assets.wallWidth-Assets.poleWidth+Layout.poleInset,groundY);
      Assets.poleSprite.paint(g);
      if ( fallStart != null ) { g.setClip(0,fallStart.clipTop(), Layout.width, Layout.height); }
      if ( reachedEnd && dying ) { g.setClip(0,Layout.height, Layout.width, Layout.height); }
      Assets.poleSprite.setTransform(Sprite.TRANS_MIRROR);
      Assets.poleSprite.setFrame(0);
      Assets.poleSprite.setPosition(Layout.width-Assets.wallWidth-Layout.poleInset,groundY);
      Assets.poleSprite.paint(g);
      Assets.poleSprite.setTransform(Sprite.TRANS_NONE);
      if ( cameraY > 0 ) { g.setClip(0,0,Layout.width,Layout.height); }
    } else {
      g.setClip(0,0,Layout.width,Layout.height);
      Assets.poleSprite.setFrame(0);
      Assets.poleSprite.setPosition(Assets.wallWidth-Assets.poleWidth+Layout.poleInset,groundY);
      Assets.poleSprite.paint(g);
      g.setClip(0,cameraY,Layout.width,Layout.height);
      Assets.poleSprite.setTransform(Sprite.TRANS_MIRROR);
      Assets.poleSprite.setFrame(0);
      Assets.poleSprite.setPosition(Layout.width-Assets.wallWidth-Layout.poleInset,groundY);
      Assets.poleSprite.paint(g);
      Assets.poleSprite.setTransform(Sprite.TRANS_NONE);
      g.setClip(0,0,Layout.width,Layout.height);
    }
    for(int i=0;i<stackSize;i++)
    {
      stack[i].drawFront(g);
      stack[i].drawItems(g,animStep);
      if ( activeHazard == stack[i] ) { activeHazard.drawHazard(g); }
      // Unraised row tops are drawn before the player, and raised ones after, so the player passes
      // behind them.
      if ( frontStage != null && !frontStage.isRaised() )
      {
        stack[i].drawTop(g);
      }
    }
    // Player
    if ( inHole )
    {
      g.setClip(0,0,clipW,clipH);
    } else {
      g.setClip(0,0,Layout.width,Layout.height);
    }
    if ( deathTimer <= 0 ) 
    {
      if( sliding == false )
      {
        Assets.runSprite.setFrame(animFrame);
        Assets.runSprite.setPosition(playerX-Assets.playerHalfWidth,playerY-Assets.playerHalfHeight);
        Assets.runSprite.paint(g);
      } else {
        Assets.slideSprite.setFrame(slideFrame);
        Assets.slideSprite.setPosition(playerX-Assets.slideHalfWidth,playerY-Assets.slideHalfHeight);
        Assets.slideSprite.paint(g);
      }
    }
    if ( frontStage != null && frontStage.isRaised() )
    {
      for(int i=0;i<stackSize;i++)
      {
        stack[i].drawTop(g);
      }
    }
    g.drawImage(Assets.foregroundImage,0,Layout.foregroundY,0);
    // HUD
    g.setClip(0,0,Layout.width,Layout.height);
    g.drawImage(Assets.pauseImage,Layout.width-Assets.pauseWidth,0,0);
    g.drawImage(Assets.topImage,Layout.width-Assets.topWidth >> 1,0,0);
    g.drawImage(Assets.hudImage,0,0,0);
    if ( coinText != null )
    { 
      Assets.drawNumber(g,coinText,Layout.coinTextX,Layout.coinTextY,0);
    }
    g.drawImage(Assets.coinIcon,Layout.coinTextX-(Assets.coinIconWidth)-2,Layout.coinTextY-3,0);
    if ( meterText != null )
    { 
      Assets.drawNumber(g,meterText,Layout.meterTextX,Layout.meterTextY,0);
    }
    Assets.drawMeter(g);
    // Multiplier bar
    g.drawImage(Assets.multiplierImage,0,0,0);
    g.drawImage(Assets.barFrame,0,Assets.multiplierHeight,0);
    // Only the bottom part of the bar image is drawn, from y barHeight down, so the filled part
    // grows upward as barHeight shrinks.
    g.drawRegion(Assets.barImage,0,0,Assets.barWidth,Assets.barFullHeight-(barHeight),0,Layout.barX,Assets.multiplierHeight+barHeight+Layout.barShift,0);
    TextRenderer.draw(g,multiplierX,multiplierY,multiplierText,0);
    // Direction hint arrows
    if ( showMark )
    {
      // Hint arrows sit two margins above cameraY; a single arrow is shown in the lane next to the
      // open side.
      markY = cameraY-(Assets.margin << 1);
      if ( markCount < 2 )
      {
        Assets.hintSprite.setFrame(markFrame);
        Assets.hintSprite.setPosition(Assets.hintX,markY);
        Assets.hintSprite.paint(g);
      } else {
        Assets.hintSprite.setFrame(markFrame);
        Assets.hintSprite.setPosition(Assets.hintPairX,markY);
        Assets.hintSprite.paint(g);
        Assets.hintSprite.setFrame(markFrame);
        Assets.hintSprite.setPosition(Assets.hintPairX+Assets.hintSpacing,markY);
        Assets.hintSprite.paint(g);
      }
    }
    // Screen wipe
    if ( wiping )
    {
      g.setColor(0);
      g.fillRect(wipeX,0,Layout.width,Layout.height);
    }
    // Crash animation
    if ( dying && deathTimer < 4 ) 
    {
      Assets.crashSprite.setFrame(deathTimer);
      Assets.crashSprite.setPosition(playerX-Assets.crashHalfWidth,playerY-Assets.crashHalfHeight);
      Assets.crashSprite.paint(g);
    }
    // Milestone popup
    if ( popupVisible )
    { 
      g.drawImage(Assets.popupImage,popupX,popupY,0);
      Assets.drawNumber(g,popupText.toString(),popupTextX,popupY+popupTextY,0);
    }
    // Start countdown
    if ( countdownText != null && countdownTimer > 0 ) 
    {
      TextRenderer.draw(g,countdownX,Layout.height >> 2,countdownText,0);
    }
    // Active power-up icon
    if ( powerIconFrame >= 0 && flashOn ) 
    {
      Assets.powerSprite.setFrame(powerIconFrame);
      Assets.powerSprite.setPosition(Layout.width-Assets.powerWidth >> 1,Assets.powerHeight >> 2);
      Assets.powerSprite.paint(g);
    }
    Assets.drawControls(g);
  }
  

  // Runs the start countdown; returns true while it is still running
  private boolean runCountdown(int delta)
  {
    // Frames of 750 ms or more are not counted but still block play. The text is 1+timer/500, so a
    // 1500 ms start shows 4 for one frame, then 3, 2 and 1 as the timer passes 1000 and 500.
    if ( countdownTimer > 0 )
    {
      if ( delta < (500+250) ) {
        countdownText = Integer.toString(1+(countdownTimer/500));
        countdownX = Layout.width -TextRenderer.width(countdownText,0) >> 1;
        countdownTimer-=delta;
        ready=false;
      }
      return true;
    }
    return false;
  }


  /**
   * Runs every play tick that the countdown does not block: the crash animation, power-up timers,
   * the wipe and sinking into a hole.
   */
  private void updateEffects(int delta)
  {
    if ( dying ) 
    {
      deathTick+=delta;
      // Every 50 ms the crash frame advances; after frame 4 it clamps at 5 and the revive offer
      // opens, which leaves the play state.
      if( deathTick >= 50 ) 
      {
        deathTick=0;
        if ( ++deathTimer > 4 ) { deathTimer=5; }
        if ( deathTimer > 4 ) { showRevive(); }
      }
    }
    if ( shieldActive )
    {
      if ( shieldLeft > 0 )
      {
        shieldLeft-=delta;
        // The icon blinks only in the second half of each power-up's time.
        if ( shieldLeft <= shieldHalf ) { updateFlash(delta); }
      } else { 
        shieldActive=false; 
        showPowerIcon(-1);
      }
    }
    if ( magnetActive )
    {
      if ( magnetLeft > 0 )
      {
        magnetLeft-=delta;
        if ( magnetLeft <= (GameData.magnetTime+(GameData.upgrades[1][0]*500)) / 2 ) { updateFlash(delta); }
      } else { 
        magnetActive=false; 
        showPowerIcon(-1);
      }
    }
    if ( doublerActive )
    {
      if ( doublerLeft > 0 )
      {
        doublerLeft-=delta;
        if ( doublerLeft <= (GameData.doublerTime+(GameData.upgrades[0][0]*500)) / 2 ) { updateFlash(delta); }
      } else { 
        doublerActive=false; 
        showPowerIcon(-1);
      }
    }
    if ( wiping )
    {
      wipeX+=(Layout.width >> 3);
      // Once the black wipe covers the whole screen, the player is reset to the middle lane and
      // the falling zone is cleared, out of sight. The reset repeats each tick until the wipe
      // leaves, which takes 16 ticks from -width to width.
      if ( wipeX >= 0 ) 
      {
        lane = 1;
        playerX=Layout.width >> 1;
        playerY = Layout.height-(3*Assets.playerHalfHeight / 2);
        clearFallZone();
        cameraY=0;
        baseY=playerY;
        spawnCount=0;
        patternLeft=3;
        patternType=0;
        fallEnd=null;
        fallStart=null;
        activeHazard=null;
      }
      if ( wipeX >= Layout.width )
      {
        wiping=false;
      }
    }
    if ( inHole )
    {
      // The player sinks a third of its height per tick until below the screen, then the revive
      // offer opens.
      if ( playerY < Layout.height+Assets.playerHalfHeight )
      {
        playerY+=Assets.playerHeight / 3;
      } else
      {
        showRevive();
      }
    }
  }


  /**
   * Animates running and sliding, moves between lanes, picks up items, advances the jump, moves
   * the distance popup and updates the hint arrows.
   */
  private void playerMovement(int deltaTick) 
  {
    // Running / sliding animation
    if ( jumping ) 
    {
      animFrame = 3;
    } else if (sliding) {
      actionTimer+=deltaTick;
      if ( actionTimer >= (75) ) 
      {
        actionTimer=0;
        // The slide holds frame 1 until slideCountdown reaches 0, shows frame 2, then ends 75 ms
        // later.
        if ( slideFrame == 2 ) {
          sliding = false;
        }
        if ( slideFrame < 1 ) slideFrame++;
        if ( slideCountdown <= 0 ) slideFrame = 2;
      }
    } else {
      actionTimer+=deltaTick;
      if ( actionTimer >= (75) ) 
      {
        actionTimer=actionTimer-(75);
        animFrame++;
        if ( animFrame > 5 ) animFrame=0;
        lanePose = animFrame / 2;
      }
    }
    // Lane change
    laneMove:
    if ( laneVelocity != 0 && !jumping ) 
    {
      if ( dying == false && wiping == false )
      {
        if ( laneVelocity < 0 ) {
          // Stepping off the open side while the second-nearest row is open starts the wipe
          // instead of a lane change.
          if ( fallMode == 1 && stackSize > 2 && stack[stackSize-2].isSideOpen() && lane == 0 ) { wipeX=-Layout.width; wiping=true; break laneMove; }
        } else if ( laneVelocity > 0 && fallMode == 2 && stackSize > 2 && stack[stackSize-2].isSideOpen() && lane == 2 ) {
          wipeX=-Layout.width; wiping=true; break laneMove;
        }
      }
      prevX = playerX;
      // Moving right from lane 0 snaps at midX, and otherwise at rightX. For example, with lanes
      // at 60, 120 and 180 and a step of 30, leaving 120 goes 150, 180, then snaps into lane 2;
      // pressing toward a wall just snaps back in place.
      if ( laneVelocity > 0 ) {
        if ( lane == 0 && (prevX+laneVelocity) > midX ) {
          lane = 1;
          landPlayer();
        } else if ( (prevX+laneVelocity) > rightX ) {
          lane = 2;
          landPlayer();
        } else {
          playerX = playerX + laneVelocity;
        }
      } else if ( laneVelocity < 0 ) {
        if ( lane == 2 && (prevX+laneVelocity) <= midX ) {
          lane = 1;
          landPlayer();
        } else if ( (prevX+laneVelocity) <= leftX ) {
          lane = 0;
          landPlayer();
        } else {
          playerX = playerX + laneVelocity;
        }
      } else {
        playerX = playerX + laneVelocity;
      }
    }
    // Item animation
    if ( (animTick+=deltaTick) >= (50) ) 
    {
      animTick=0;
      if ( ++animStep > 5 ) { animStep=0; }
    }
    // Magnet pulls items into the player's lane
    if ( magnetActive )
    {
      // The magnet moves pending items on both near rows into the player's lane.
      if ( backStage.hasItem() ) { backStage.pullItem(lane); }
      if ( frontStage.hasItem() ) { frontStage.pullItem(lane); }
    }
    // The front row is used when its item lies within the upper half of the player's lower body;
    // otherwise the back row's item is tested.
    itemStage = ( frontStage.hasItem() && frontStage.itemWithin(playerY,playerY+(Assets.playerHalfHeight/2)) ? frontStage : backStage );
    if ( itemStage.hasItem() && itemStage.itemLane() == lane && itemStage.itemWithin(playerY-(Assets.playerHalfHeight),playerY+(Assets.playerHalfHeight)) )
    {
      if ( itemStage.itemType() == 0 )
      {
        // A coin counts 2 while the doubler is active; types 1..3 start the doubler, magnet or
        // shield with upgrade-extended times.
        collectCoins(doublerActive ? 2 : 1);
      } else if ( itemStage.itemType() == 1 )
      {
        doublerLeft=GameData.doublerTime+(GameData.upgrades[0][0]*500);
        doublerActive=true;
        showPowerIcon(0);
      } else if ( itemStage.itemType() == 2 )
      {
        magnetLeft=GameData.magnetTime+(GameData.upgrades[1][0]*500);
        magnetActive=true;
        showPowerIcon(1);
      } else if ( itemStage.itemType() == 3 )
      {
        startShield();
      }
      itemStage.takeItem();
    }
    // Jump motion
    if ( jumping ) 
    {
      // playerY follows the precomputed offsets from the take-off y; once an offset goes negative
      // the player is below take-off and the jump resolves.
      if ( pathIndex < maxPath ) { playerY = jumpBaseY-jumpOffsets[pathIndex++]; }
      if ( playerY > jumpStartY )
      {
        // Landing on a hole without a shield starts the fall; jumpStartY set to the screen height
        // keeps this branch from firing again.
        if ( !shieldActive && frontStage.isHole() && frontStage.covers(playerY+(Assets.playerHalfHeight)-bodyRange,playerY+(Assets.playerHalfHeight)) )
        {
          inHole=true;
          jumpStartY = Layout.height;
        } else
        {
          jumping = false;
          playerY = jumpStartY;
        }
      }
    }
    // Milestone popup slides in, waits, slides out
    if ( popupVisible )
    { 
      // Slides in a quarter of its height per tick, holds 500 ms, then slides back out and hides.
      if ( popupTimer == -999 )
      {
        popupY += popupStep;
        if ( popupY >= 0 ) { popupY=0; popupTimer = 500; }
      } else if ( popupTimer >= 0 )
      {
        popupTimer -= deltaTick;
      } else if ( popupTimer < 0 && popupTimer != -999 ) {
        popupY -= popupStep;
        if ( popupY < -Assets.popupHeight ) { popupY=-Assets.popupHeight; popupVisible=false; }
      }
    }
    if ( showMark )
    {
      markCount=2;
      if ( fallMode == 1 && lane == 0 ) { markCount=1; } else
      if ( fallMode == 2 && lane == 2 ) { markCount=1; }
    }
  }


  /**
   * Moves the token, advances every row and spawns a new row at the horizon when the newest one
   * has moved far enough. New rows are filled from the current pattern or start a new one, and the
   * row past the bottom is recycled. The two nearest rows are then checked against the player.
   */
  private void buildTerrain(int delta) 
  { 
    // Side token
    if ( spawnDelay > 0 )
    {
      spawnDelay -= delta;
    } else {
      // After its delay, the token follows the GameData position tables one entry per tick and
      // restarts from a new random start once it drops below the screen.
      tokenX = ( sideFlag == 0 ? GameData.tokenRightX[segmentIndex]-Assets.tokenWidth-offsetX : GameData.tokenLeftX[segmentIndex]+offsetX );
      tokenY = GameData.tokenY[segmentIndex]+(Assets.tokenHeight/3);
      if( tokenY > Layout.height ) { resetToken(); }
      segmentIndex++;
      if ( tokenFrame > 0 ) 
      {
        spawnTimer -= delta;
        if ( spawnTimer <= 0 ) { tokenFrame--; spawnTimer = 750; }
      }
    }
    // Move all stages
    activeHazard=null;
    for(int i = 0; i < stackSize; i++)
    {
      stack[i].update(delta);
      if ( stack[i].hasHazard() ) {
        activeHazard=stack[i]; 
      }
    }
    // Each spawned row is one meter, whether or not it can hold content.
    if ( stack[0].progress() > 1 ) 
    { 
      pushStage(( lastSpawn == null ? new Stage(Layout.horizonY,groundY) : lastSpawn ));
      lastSpawn = null;
      Stage lastBuilt = stack[0];
      if ( lastBuilt.canPopulate() )
      {
        // While patternLeft is above 0 the row gets content from entry patternLeft-1; at 0 this
        // row only picks the next pattern by distance and gets no pattern content.
        if ( patternLeft > 0 ) {
          if ( patternType == 1 ) {
            if ( barriersA[patternLeft-1] != -1) { lastBuilt.placeObstacle(barriersA[patternLeft-1]); }
          } else if ( patternType == 10 ) {
            if ( activeHoles[patternLeft-1] == 2 ) {
              lastBuilt.placeSpecial(1);
            } else if ( activeHoles[patternLeft-1] != -1 ) { 
              lastBuilt.placeObstacle(activeHoles[patternLeft-1]);
            }
          } else if ( patternType == 2 ) {
            if ( barriersB[patternLeft-1] != -1) { lastBuilt.placeObstacle(barriersB[patternLeft-1]); }
          } else if ( patternType == 3 ) {
            lastBuilt.placeItem(currentPattern[patternLeft-1],pickItemType());
          } else if ( patternType == 4 ) {
            if ( activeHoles[patternLeft-1] == 1 ) {
              lastBuilt.placeSpecial(1);
            } else if ( activeHoles[patternLeft-1] == 2 && cooldown == 0 ) {
              lastBuilt.placeSpecial(0);
              cooldown = 1;
            }
          } else if ( patternType == 5 ) {
            if ( activeHoles[patternLeft-1] == 1 ) {
              lastBuilt.placeSpecial(1);
            } else if ( activeHoles[patternLeft-1] == 2 ) {
              if ( cooldown == 0 ) {
                lastBuilt.placeSpecial(0);
                cooldown = 1;
              }
            } else {
              lastBuilt.placeItem(Util.random(3),pickItemType());
            }
          } else if ( patternType == 6 ) {
            if ( holesD[patternLeft-1] == 1 ) {
              lastBuilt.placeSpecial(1);
            } else if( Util.random(100) < 70 ) {
              lastBuilt.placeItem(Util.random(3),pickItemType());
            }
          } else if ( patternType == 7 ) {
            lastBuilt.placeSpecial(0);
          } else if ( patternType == 8 ) {
            if ( barriersC[patternLeft-1] != -1) { lastBuilt.placeObstacle(barriersC[patternLeft-1]); }
          } else if ( patternType == 9 ) {
            // Falling zone at one side of the track
            if ( spawnCount < 1 ) { 
              // The first row of a falling zone turns on the hint. The first row reporting part 0
              // becomes fallStart, and the row reporting part 2 sets fallEnd to stack[1], the row
              // spawned just before it.
              markFrame = (fallMode == 1 ? 5 : 7);
              showMark=true; 
            }
            lastBuilt.setFall(fallMode,spawnCount++);
            if ( lastBuilt.fallPart() == 0 && fallStart == null ) { fallStart=lastBuilt; }
            if ( lastBuilt.fallPart() == 2 )
            { 
              fallEnd=stack[1];
              Assets.fallState=4;
            }
          }
          patternLeft--;
        } else if ( GameData.meters < 50 ) {
          // Pick the next pattern by distance
          if ( patternType == 3 ) { 
            roll=Util.random(100); 
            if ( roll < 33 ) { 
              startHazard(); 
            } else if ( roll < 66 ) { 
              startHoleBetweenCoins(); 
            } else { 
              setObstacleRun(); 
            }
          } else {
            startCoinRow();
          }
        } else if ( GameData.meters < 150 ) 
        {
          // Under 150 m, an obstacle pattern is followed by a coin row (30%) or a gap. After a
          // coin row or gap: 20% hazard, 20% hole between coins, 20% barriersB, 30% holes with
          // coins and 10% gap.
          if ( patternType != 3 && patternType != 0 )
          {
            roll=Util.random(100);
            if ( roll < 30 ) { 
              startCoinRow();
            } else {
              startGap();
            }
          } else {
            roll=Util.random(100);
            if ( roll < 20 ) { 
              startHazard(); 
            } else if ( roll < 40 ) { 
              startHoleBetweenCoins(); 
            } else if ( roll < 60 ) { 
              patternType = 2;
              patternLeft = 10;
            } else if ( roll < 90 ) { 
              startHolesAndCoins();
            } else {
              startGap();
            }
          }
        } else {
          roll=Util.random(100);
          // From 150 m on, hole patterns 4..6 are followed by one of five choices at 20% each.
          // After a hazard there are seven choices at 12% each plus a 16% falling zone, and any
          // other pattern, including type 10, uses the last table.
          if ( patternType != 4 && patternType != 5 && patternType != 6 ) {
            if ( patternType == 7 ) {
              if ( roll < 12 ) {
                startCoinRow();
              } else if ( roll < 24 ) {
                startBarriers();
              } else if ( roll < 36 ) {
                startHolesAndCoins();
              } else if ( roll < 48 ) {
                startHoleBetweenCoins();
              } else if ( roll < 60 ) {
                startHoles();
              } else if ( roll < 72 ) {
                startGap();
              } else if ( roll < 84 ) {
                setObstacleRun();
              } else if ( roll < 100 ) {
                startFallZone();
              }
            } else if ( roll < 10 ) {
              startCoinRow();
            } else if ( roll < 20 ) {
              startBarriers();
            } else if ( roll < 30 ) {
              startHolesAndCoins();
            } else if ( roll < 40 ) {
              startHazard();
            } else if ( roll < 50 ) {
              startHoleBetweenCoins();
            } else if ( roll < 70 ) {
              startHoles();
            } else if ( roll < 80 ) {
              startFallZone();
            } else if ( roll < 90 ) {
              setObstacleRun();
            } else if ( roll < 100 ) {
              setObstacleRun();
            }
          } else if ( roll < 20 ) {
            startCoinRow();
          } else if ( roll < 40 ) {
            startBarriers();
          } else if ( roll < 60 ) {
            startHazard();
          } else if ( roll < 80 ) {
            startGap();
          } else if ( roll < 100 ) {
            setObstacleRun();
          }
        }
        lastBuilt.fill();
      }
      addMeters(1);
      lastSpawn = null;
    }
    // During a falling zone, the clip top follows the zone's end row.
    if ( fallEnd != null )
    {
      cameraY = fallEnd.clipTop();
    }
    // Recycle the stage that left the screen
    if ( stack[stackSize-1].getY() >= Layout.height )
    {
      // A row leaving the screen shortens a slide, frees the hazard cooldown if it had a hazard,
      // drops fallStart if it was that row, and is kept for reuse by the next spawn.
      if ( slideCountdown > 0 ) { slideCountdown--; }
      lastSpawn = stack[stackSize-1];
      if ( lastSpawn.hasHazard() ) { cooldown=0; }
      if ( lastSpawn == fallStart ) { fallStart = null; }
      lastSpawn.recycle(0);
      removeStackTop(stackSize-1);
    }
    if ( stackSize >= 2 )
    {
      backStage=stack[stackSize-2];
      frontStage=stack[stackSize-1];
      // Reaching the falling zone's end row is fatal.
      if ( stack[stackSize-1] == fallEnd )
      {
        markDead();
        reachedEnd=true;
      }
      // Collision with the stage under the player
      if ( !jumping || frontStage.hasObstacle() )
      {
        hitCurrent = frontStage.covers(playerY+(Assets.playerHalfHeight)-bodyRange,playerY+(Assets.playerHalfHeight));
        hitPrevious = backStage.covers(playerY+(Assets.playerHalfHeight)-bodyRange,playerY+(Assets.playerHalfHeight));
        if ( frontStage.isHole() && !shieldActive )
        {
          if ( hitCurrent ) { inHole=true; }
        } else if ( frontStage.hasObstacle() )
        {
          // Kind 0 in the player's lane is fatal when jumping, or when the hazard reaches the
          // feet; kind 1 is fatal unless sliding once the player's box overlaps it. A shield stops
          // every one of these deaths.
          if ( frontStage.obstacleKind() == 0 )
          {
            if ( frontStage.obstacleLane() == lane ) 
            {
              if ( jumping && !shieldActive ) { markDead(); }
              if ( activeHazard != null && activeHazard.hazardHits(playerY+(Assets.playerHalfHeight)) && !shieldActive ) { markDead(); }
            }
          } else if ( frontStage.obstacleKind() == 1 && !sliding && frontStage.obstacleHits(playerX-playerHalf,playerX+playerHalf,playerY-playerHalf,playerY+playerHalf) && !shieldActive )
          {
            markDead();
          }
        } else if ( !hitCurrent && backStage.isHole() && !shieldActive && hitPrevious )
        {
          inHole=true;
          clipH=frontStage.getY();
        }
      }
    }
  }


  /**
   * Banks the run's coins, builds the centred result lines and the total, updates the top score,
   * unlocks achievements and shows the summary.
   */
  private void showSummary() 
  {
    GameData.addCoins(GameData.coins);
    Assets.setPanelSize(9 * Layout.width / 10, (Assets.lineHeight << 2) + (4*TextRenderer.height(1)) );
    Assets.setTitle(Resources.texts.get("SCORE_DONE").toUpperCase(),Layout.width);
    titleY = Assets.panelY() + (Assets.lineHeight >> 1) + ((Assets.lineHeight - Assets.titleHeight()) >> 1);
    for (int i=0;i<lineCount;i++) { labels[i] = null; }
    labels[0] = new StringBuffer().append(Resources.texts.get("GO_2")).append(" ").append(Integer.toString(GameData.meters)).append(" M").toString();
    labels[1] = new StringBuffer().append(Resources.texts.get("GO_1")).append(" ").append(Integer.toString(GameData.coins)).toString();
    labels[2] = new StringBuffer().append(Resources.texts.get("GO_3")).append(" ").append(Integer.toString(GameData.multiplier)).append("X").toString();
    
    for (int i=0;i<lineCount;i++) { labelX[i] = Layout.width-TextRenderer.width(labels[i],1) >> 1; }
    summaryBaseY = Assets.panelY() + 4*Assets.lineHeight / 2;
    // Total is meters plus coins times multiplier; for example 300 m, 40 coins and 3X give 420.
    int totalScore = GameData.meters+(GameData.coins*GameData.multiplier);
    totalText = Integer.toString(totalScore);
    totalX = Layout.width-TextRenderer.width(totalText,0) >> 1;
    totalY = summaryBaseY+(3*TextRenderer.height(1)) + (Assets.lineHeight >> 1 ) + (Assets.lineHeight - TextRenderer.height(0)) / 2;
    
    newTopScore=false;
    blinkTimer=0;
    if ( GameData.topScore < totalScore )
    {
      GameData.topScore=totalScore;
      newTopScore=true;
    }
    topScoreText = new StringBuffer().append(Resources.texts.get("TOP_SCORE").toUpperCase()).append(": ").append(GameData.topScore).toString();
    topX = Layout.width-TextRenderer.width(topScoreText,1) >> 1;
    topY = summaryBaseY+(3*TextRenderer.height(1)) + (Assets.lineHeight >> 1)+Assets.lineHeight;
    // Unlock achievements
    if (GameData.meters >= 250) { GameData.unlockAchievement(0); }
    if (GameData.meters >= 500) { GameData.unlockAchievement(1); }
    if (GameData.meters >= 1000) { GameData.unlockAchievement(2); }
    if (GameData.meters >= 5000) { GameData.unlockAchievement(3); }
    if (GameData.meters >= 10000) { GameData.unlockAchievement(4); }
    if (GameData.coins >= 100) { GameData.unlockAchievement(5); }
    if (GameData.coins >= 250) { GameData.unlockAchievement(6); }
    if (GameData.coins >= 500) { GameData.unlockAchievement(7); }
    if (GameData.coins >= 1000) { GameData.unlockAchievement(8); }
    if (GameData.coins >= 5000) { GameData.unlockAchievement(9); }

    // Lifetime totals only grow while they are below 110000 meters and 600000 coins.
    if ( GameData.totalMeters < 110000 ) 
    {
      GameData.totalMeters += GameData.meters;
      if ( GameData.totalMeters >= 25000 ) { GameData.unlockAchievement(12); }
      if ( GameData.totalMeters >= 50000 ) { GameData.unlockAchievement(13); }
      if ( GameData.totalMeters >= 100000 ) { GameData.unlockAchievement(14); }
    }
    if ( GameData.totalCoins < 600000 ) 
    {
      GameData.totalCoins += GameData.coins;
      if ( GameData.totalCoins >= 10000 ) { GameData.unlockAchievement(15); }
      if ( GameData.totalCoins >= 25000 ) { GameData.unlockAchievement(16); }
      if ( GameData.totalCoins >= 50000 ) { GameData.unlockAchievement(17); }
      if ( GameData.totalCoins >= 100000 ) { GameData.unlockAchievement(18); }
      if ( GameData.totalCoins >= 500000 ) { GameData.unlockAchievement(19); }
    }
    
    state = SUMMARY;
  }


  /**
   * Offers a revive only when the player can pay reviveCost; otherwise it goes straight to the
   * summary.
   */
  private void showRevive()
  {
    if ( GameData.canAfford(reviveCost) )
    {
      Assets.setSmallPanelSize(9 * Layout.width / 10, (Assets.lineHeight << 1) + Assets.coinIconHeight );
      Assets.setTitle(Resources.texts.get("REVIVE"),Layout.width);
      titleY = Assets.panelY() + (Assets.lineHeight >> 1) + ((Assets.lineHeight - Assets.titleHeight()) >> 1);
      reviveString=Integer.toString(reviveCost);
      // The coin icon and cost are centred as one group, digits times digit width plus 1.5 icon
      // widths, with the number starting 1.5 icon widths after the icon.
      reviveX = Layout.width-reviveString.length()*Assets.digitSize[0][0]-((3*Assets.coinIconWidth) / 2) >> 1;
      reviveY = Assets.panelY() + (Assets.lineHeight >> 1)+Assets.lineHeight;
      reviveTextX = reviveX+((3*Assets.coinIconWidth) / 2);
      summaryBaseY = reviveY + ((Assets.coinIconHeight-Assets.digitSize[0][1]) >> 1);
      state = REVIVE_OFFER;
      return;
    }
    showSummary();
  }


  /**
   * Wraps the selected achievement's text to 80% of the box width and centres each line and the
   * whole block in the box.
   */
  private void layoutDescription() 
  {
    descriptionLines=Assets.wrap(GameData.achievementText(rowScroll+rowSelected),4*listW / 5,1);
    descriptionCount=descriptionLines.size();
    for (int i=0;i<descriptionCount;i++) 
    {
      descriptionOffsets[i] = listW-TextRenderer.width(descriptionLines.elementAt(i).toString(),1) >> 1;
    }
    descriptionOffsetY = listH-descriptionCount*TextRenderer.height(1) >> 1;
  }

  /**
   * Moves the highlight down; at the last visible row it scrolls instead, capped so the view ends
   * at index 19. With 5 rows, rowScroll stops at 15.
   */
  private void scrollAchievementsDown()
  {
    if ( ++rowSelected > rowCount-1 )
    {
      rowSelected=rowCount-1;
      if ( ++rowScroll > 20-rowCount )
      {
        rowScroll=20-rowCount;
      }
    }
    layoutDescription();
  }


  /**
   * Mirrors scrolling down: the highlight moves up, and at the first row the view scrolls up to
   * index 0.
   */
  private void scrollAchievementsUp()
  {
    if ( --rowSelected < 0 )
    {
      rowSelected=0;
      if ( --rowScroll < 0 )
      {
        rowScroll=0;
      }
    }
    layoutDescription();
  }
}
