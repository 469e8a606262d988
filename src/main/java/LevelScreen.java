/*
 * Runs one level of a tile-based game on a MIDP lcdui display: it loads sprite sheets and a tile
 * map, releases units from an entrance at a fixed frame interval, and lets the player pick actions
 * from a collected stock and place them on map cells. An attempt ends when the timer runs out or
 * when every active unit is in action 22. runLevel drives it all: setup once, then for each
 * attempt loadMap and a frame loop of updateFrame, redraw and updateSprites until levelDone,
 * repeated until finished is set. Key events arrive through onKeyPressed and onKeyReleased into
 * EventLoop and are consumed inside updateFrame. Static fields such as viewX, viewY, state and
 * actionCounts are shared with other classes, and getStats is valid only after runLevel returns.
 */
import javax.microedition.lcdui.Graphics;

public final class LevelScreen extends GameBase {

    /**
     * Read in loadMap to set up the countdown timer for every attempt; this class never writes it.
     */
    public static int timeLimit;
    /**
     * Length of the units array built in each loadMap, and so the most units updateSpawn releases
     * per attempt.
     */
    public static int unitCount;
    /**
     * checkWin sets result to 1 when collectedScore reaches this value; drawScore shows how many
     * are still missing.
     */
    public static int requiredCount;
    /**
     * Stock of each action, indexed by the HUD selection. initLevel sizes it to 8, and loadMap
     * then replaces it with the zeroed initialCounts array, so every attempt starts with no stock;
     * boxes add to it and each placement takes one.
     */
    public static int[] actionCounts;
    /**
     * Camera position in map pixels. After scrollCamera it holds the clamped position minus
     * offsetX and offsetY, so drawing code that subtracts viewX and viewY both scrolls the map and
     * centres one smaller than the display.
     */
    public static int viewX;
    public static int viewY;
    /**
     * Holds one of the STATE_ constants below; being static, requestMenu and enterMenu change it
     * for whatever screen is running.
     */
    public static int state;
    /**
     * Frame count used for the blink timing; runLevel wraps it to 0 once it passes 10000.
     */
    public static int frameCounter;
    public static int backgroundColor;
    /**
     * Margins that centre a map narrower or shorter than the display: for a 240-pixel display and
     * a 176-pixel-wide map, offsetX is (240 - 176) / 2 = 32. Both are 0 when the map fills the
     * display.
     */
    public static int offsetX;
    public static int offsetY;
    /**
     * INTRO makes render draw the loading screen, PLAYING and FINISHING run the game update, and
     * MENU makes updateFrame open the pause menu; FINISHING also makes updateFrame call
     * finishLevel.
     */
    private static final int STATE_INTRO = 0;
    private static final int STATE_PLAYING = 1;
    private static final int STATE_MENU = 3;
    private static final int STATE_FINISHING = 5;
    private static final int SEPARATOR_COLOR = 0x555555;
    /**
     * Sprite sheets shared by every instance; loadSprites reloads all of them on each runLevel
     * call.
     */
    public static Sprite actionSprites;
    public static Sprite arrowSprites;
    public static Sprite actionToDoSprites;
    public static Sprite boxActionSprites;
    public static Sprite effectSprites;
    public static Sprite switchSprites;
    public static Sprite gateIconSprites;
    public static Sprite enterSprites;
    public static Sprite exitSprites;
    public static Sprite tileBgSprites;
    /**
     * Pixel coordinates, not tile indices, set by sortTiles from the enter (type 0) and exit (type
     * 1) map objects. startTileX lies one tile right of the entrance column, and units spawn
     * there.
     */
    private static int startTileX;
    private static int startTileY;
    private static int exitTileX;
    private static int exitTileY;
    /**
     * Filled by loadMenu each time runMenu opens; the actions are passed alongside the labels to
     * MenuScreen.showMenu.
     */
    private static String[] menuLabels;
    private static int[] menuActions;
    /**
     * Pool of effect sprites; spawnEffect reuses an inactive one or grows the array by one.
     */
    private EffectSprite[] effects;

    /**
     * A new TileLoader is built from this file on every loadMap, including retries.
     */
    private String levelFile;

    /**
     * Tile map of the current attempt: canPlaceAction and hasLineOfSight read its terrain, and
     * toggleGate and toggleSwitch rewrite its tiles.
     */
    public LevelMap map;
    public Unit[] units;
    private TileLoader tileLoader;
    /**
     * Taken from Game and handed to Engine.drawProgress while the loading screen is shown.
     */
    private int[] progressBar;
    /**
     * Zeroed stock built in every loadMap; actionCounts is then pointed at this same array, so a
     * change through either name is seen through both.
     */
    public int[] initialCounts;
    /**
     * finished ends the attempt loop in runLevel and levelDone ends the frame loop; blinkPhase
     * drives the scroll arrows, spawnDone stops updateSpawn, and hintShown limits the stage-0 hint
     * for placed action 2 to once per runLevel call.
     */
    private boolean finished,
                    levelDone,
                    blinkPhase,
                    spawnDone,
                    hintShown;
    /**
     * Countdown drawn at the top left; set up in loadMap, started by handleSelect when leaving
     * viewMode 3, updated every frame, and read for timeUp and timeLeft.
     */
    public MessageBox timer;
    /**
     * HUD row of actions; its selection indexes actionCounts, canPlaceAction and the
     * actionToDoSprites frames, and updatePanel animates its y.
     */
    public HudPanel itemSelector;
    /**
     * result is 1 for a passed attempt and 0 otherwise. viewMode is 0 while choosing in the panel,
     * 1 while aiming the cursor, 2 while scrolling freely and 3 before the timer has started.
     * selectedUnit indexes units and is moved by advanceUnitIndex.
     */
    public int result,
               cellWidth,
               cellHeight,
               panelRows,
               viewMode,
               selectedUnit;
    /**
     * Panel geometry comes from loadMap, and panelSpeed with panelAccel animates its slide.
     * savedScrollX and savedScrollY are the camera target in modes 0, 2 and 3, moved one step at a
     * time by moveStepX and moveStepY. spawnDelay counts update frames and spawnCounter counts
     * spawn ticks.
     */
    private int panelWidth,
                panelHeight,
                panelLeft,
                panelBottom,
                panelTopY,
                panelTargetY,
                panelSpeed,
                panelAccel,
                collectedScore,
                tileWidth,
                tileHeight,
                moveStepX,
                moveStepY,
                savedScrollX,
                savedScrollY,
                frameDelay,
                spawnCounter,
                spawnDelay,
                spawnInterval,
                viewWidth,
                viewHeight;

    /**
     * Per-kind totals from countTiles, used to size the row arrays below before sortTiles fills
     * them.
     */
    private int actionCount,
                arrowCount,
                switchCount,
                leverCount,
                effectCount;

    /**
     * Rows are {type, column, row}. In placedActions the type is the selector index of a placed
     * action, and -1 marks an entry that has already fired.
     */
    private int[][] mapObjects,
                    actions,
                    arrowTiles,
                    switchTiles,
                    leverTiles,
                    effectTiles,
                    placedActions;
    /**
     * Rows are {column, row} for cells where placed action 0 held a unit; a negative column marks
     * a slot that case 0 of applyTileEffects may reuse.
     */
    public int[][] heldCells;

    /**
     * One ActionTile per row of the matching int array, in the same order, used for drawing and
     * per-frame updates.
     */
    private ActionTile[] tileActions,
                         arrowObjects,
                         switchObjects,
                         leverObjects,
                         effectObjects;

    /**
     * Tile coordinates of the placement cursor, used in viewMode 1.
     */
    private int cursorCol;
    private int cursorRow;

   /**
    * Only stores the file name; all loading happens in runLevel.
    */
   public LevelScreen(String levelFile) {
      this.levelFile = levelFile;
   }

   /**
    * Disposes the screen before returning {result, seconds left on the timer, collected count}, so call it
    * only after runLevel has returned.
    */
   public final int[] getStats() throws Exception {
      dispose();
      return new int[]{this.result, (int)this.timer.timeLeft, this.collectedScore};
   }

   public final void runLevel() throws Exception {
      EventLoop.clear();
      initSession();
      loadSprites();
      initLevel();

      // Each pass is one attempt: loadMap rebuilds map, units and stock, so a retry chosen in
      // finishLevel or through menu choice 1 starts the level over.
      do {
          EventLoop.clear();
          loadMap();
          if (Game.musicEnabled) {
              // If music enabled,  loop the first music
              Pacer.playMusic(Palette.tracks[0], true);
          }

          Engine.fadeOut(this, 0);
          state = STATE_PLAYING;
          // After loadMap viewX already equals savedScrollX, so this call moves nothing; it only
          // clamps the view into the map and applies the centring offsets before the first frame.
          this.scrollCamera(this.savedScrollX, this.savedScrollY, startTileX, startTileY);
          // One update before the fade-in, so the first visible frame already has the camera and
          // HUD in place.
          this.updateFrame();
          needsRedraw = true;
          Engine.fadeIn(this, 0);
          TextUtil.setFont(Palette.fonts[0]);
          EventLoop.clear();
          // The first stage opens with an introductory message before play starts.
          if (Game.currentStage == 0) {
              MessageBox2.createMessage(TextUtil.getText(0, 16), TextUtil.getText(0, 29), Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight, Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
          }

          EventLoop.clear();

          do {
             Pacer.frameStart();
             ++frameCounter;
             // The wrap keeps the counter small; blinkPhase only needs frameCounter % 5.
             if (frameCounter > 10000) {
                frameCounter = 0;
             }

             // Order per frame: game logic and input first, then drawing, then sprite animation.
             this.updateFrame();
             this.redraw();
             this.updateSprites();
             Pacer.frameEnd();
             Pacer.waitFrame(100);
          } while(!this.levelDone);

          // The outer loop then either reloads the level or, once finished is set, returns.
          Engine.fadeOut(this, 0);
      } while(!this.finished);

   }

   /**
    * Runs once per runLevel. Progress starts at -1 and loadSprites advances it; loadMap sets it to
    * 3 itself, so the loading bar of every attempt starts at the same point.
    */
   private void initSession() throws Exception {
      needsRedraw = true;
      this.progressBar = Game.progressBar;
      Engine.progressTotal = 9;
      Engine.progress = -1;
      state = STATE_INTRO;
      TextUtil.setFont(Palette.fonts[0]);
      System.gc();
   }

   /**
    * The advanceProgress calls between batches move the loading bar while the files load.
    */
   private static void loadSprites() throws Exception {
      Engine.advanceProgress();
      actionSprites = ResourceLoader.loadSprite("actions.is");
      arrowSprites = ResourceLoader.loadSprite("arrows.is");
      actionToDoSprites = ResourceLoader.loadSprite("actionsToDo.is");
      boxActionSprites = ResourceLoader.loadSprite("boxActions.is");
      Engine.advanceProgress();
      effectSprites = ResourceLoader.loadSprite("effects.is");
      switchSprites = ResourceLoader.loadSprite("switches.is");
      gateIconSprites = ResourceLoader.loadSprite("gateIcons.is");
      Engine.advanceProgress();
      enterSprites = ResourceLoader.loadSprite("enter.si");
      exitSprites = ResourceLoader.loadSprite("exit.si");
      tileBgSprites = ResourceLoader.loadSprite("tileBG.si");
      Engine.advanceProgress();
   }

   /**
    * Settings that hold across all attempts of one runLevel call; loadMap resets the rest for each
    * attempt.
    */
   private void initLevel() throws Exception {
      Pacer.frameStart();
      this.finished = false;
      this.frameDelay = 10;
      backgroundColor = 58982;
      this.panelRows = 4;
      offsetY = 0;
      // Full display size here. loadMap narrows both to the map size, and the TileLoader of a
      // retry is built with those narrowed values.
      this.viewWidth = DisplayInfo.width;
      this.viewHeight = DisplayInfo.height;
      // updateSpawn releases a unit whenever spawnDelay is a multiple of this, that is every 16
      // update frames.
      this.spawnInterval = 16;
      actionCounts = new int[8];
      this.hintShown = false;
   }

    /**
     * Initializes all elements related to a map being played in a stage
     * @throws Exception When there is an error loading or initializing any part of the engine
     */
   private void loadMap() throws Exception {
      // Back to the loading screen while the map and its objects are built.
      state = STATE_INTRO;
      Engine.progress = 3;
      EventLoop.clear();
      this.levelDone = false;
      this.viewMode = 3;
      this.collectedScore = 0;
      this.panelSpeed = 0;
      this.tileLoader = new TileLoader(this.levelFile, "tiles.is", this.viewWidth, this.viewHeight);
      Engine.advanceProgress();

      // Map and its object list
      this.mapObjects = this.tileLoader.objects;
      this.map = this.tileLoader.map;

      // Every attempt starts with an empty stock, so a reload drops what the last attempt held.
      this.initialCounts = new int[actionCounts.length];
      // Updates if the whole map won't fit in view
      this.viewWidth = Math.min(DisplayInfo.width, this.map.pixelWidth);
      this.viewHeight = Math.min(DisplayInfo.height, this.map.pixelHeight);
      // Centring margin: a 176-pixel-tall map on a 320-pixel display gives offsetY (320 - 176) / 2
      // = 72.
      offsetX = DisplayInfo.width <= this.viewWidth ? 0 : (DisplayInfo.width - this.viewWidth) / 2;
      offsetY = DisplayInfo.height <= this.viewHeight ? 0 : (DisplayInfo.height - this.viewHeight) / 2;
      // countTiles only increments, so the totals must start from zero on every attempt.
      this.effectCount = 0;
      this.switchCount = 0;
      this.arrowCount = 0;
      this.actionCount = 0;
      this.leverCount = 0;
      // Counts executable tiles to initialize matrixes
      this.countTiles();
      // Initializes matrixes of tiles per type
      this.leverTiles = new int[this.leverCount][3];
      this.effectTiles = new int[this.effectCount][3];
      this.arrowTiles = new int[this.arrowCount][3];
      this.switchTiles = new int[this.switchCount][3];
      this.actions = new int[this.actionCount][3];
      // Both start empty and grow through Engine.appendRow as the player places actions and units
      // get held.
      this.placedActions = new int[0][3];
      this.heldCells = new int[0][2];
      // Sorts tiles by type
      this.sortTiles();
      // Creates the ActionTile objects of each type
      this.tileActions = new ActionTile[this.actionCount];

      // sortTiles above has filled the row arrays in map-object order and set the entrance and
      // exit coordinates that viewXFor and viewYFor use further down.
      int i;
      // One ActionTile per collectable box, built from its {type, column, row} row.
      for(i = 0; i < this.tileActions.length; ++i) {
         this.tileActions[i] = new ActionTile(this, this.actions[i][0], this.actions[i][1], this.actions[i][2]);
      }

      this.arrowObjects = new ActionTile[this.arrowCount];

      for(i = 0; i < this.arrowObjects.length; ++i) {
         this.arrowObjects[i] = new ActionTile(this, this.arrowTiles[i][0], this.arrowTiles[i][1], this.arrowTiles[i][2]);
      }

      this.switchObjects = new ActionTile[this.switchCount];

      for(i = 0; i < this.switchObjects.length; ++i) {
         this.switchObjects[i] = new ActionTile(this, this.switchTiles[i][0], this.switchTiles[i][1], this.switchTiles[i][2]);
      }

      this.leverObjects = new ActionTile[this.leverCount];

      for(i = 0; i < this.leverObjects.length; ++i) {
         this.leverObjects[i] = new ActionTile(this, this.leverTiles[i][0], this.leverTiles[i][1], this.leverTiles[i][2]);
      }

      this.effectObjects = new ActionTile[this.effectCount];

      for(i = 0; i < this.effectObjects.length; ++i) {
         this.effectObjects[i] = new ActionTile(this, this.effectTiles[i][0], this.effectTiles[i][1], this.effectTiles[i][2]);
      }

      // A single pooled effect to start with; spawnEffect adds more on demand.
      this.effects = new EffectSprite[1];

      for(i = 0; i < this.effects.length; ++i) {
         this.effects[i] = new EffectSprite(this);
      }
      // Unit creation
      Engine.advanceProgress();
      this.selectedUnit = 0;
      // All units are built up front; updateSpawn later hands them to spawn one at a time.
      this.units = new Unit[unitCount];

      for(i = 0; i < this.units.length; ++i) {
         this.units[i] = new Unit(this, "treches", this.map);
      }

      this.spawnCounter = 0;
      this.spawnDelay = 0;
      Engine.advanceProgress();
      // Free scrolling and the return to savedScroll move the camera one tile per step.
      this.moveStepX = this.map.tileWidth;
      this.moveStepY = this.map.tileHeight;
      this.tileWidth = this.map.tileWidth;
      this.tileHeight = this.map.tileHeight;
      // Starts the camera on the entrance and sets savedScroll to the same place, so updateCamera
      // has nothing to move.
      viewX = viewXFor(startTileX);
      viewY = viewYFor(startTileY);
      this.savedScrollX = viewX;
      this.savedScrollY = viewY;
      Engine.advanceProgress();
      // Shares the zeroed array, so boxes collected in this attempt count under both names.
      actionCounts = this.initialCounts;
      // Implementation of the HUD
      int cellsPerRow = DisplayInfo.width / (actionSprites.frameWidth(0) + 4);
      this.cellWidth = (DisplayInfo.width - 2) / cellsPerRow;
      this.cellHeight = this.cellWidth;
      this.panelWidth = (DisplayInfo.width / this.cellWidth - 1) * this.cellWidth;
      // Centres the panel horizontally on the display.
      this.panelLeft = DisplayInfo.centerX - this.panelWidth / 2;
      // The shown panel top sits one pixel, one cell and panelRows pixels above the height of
      // system button frame 2, counted up from the bottom edge.
      this.panelTopY = DisplayInfo.height - 1 - this.cellHeight - this.panelRows - Game.systemButtons.frameHeight(2);
      // The panel is created at panelBottom, below the visible area, and updatePanel slides it up
      // only in viewMode 0.
      this.panelBottom = DisplayInfo.height;
      this.panelHeight = DisplayInfo.height - this.panelTopY;
      this.itemSelector = new HudPanel(this, this.panelLeft, this.panelBottom, this.panelWidth, this.panelHeight, this.cellWidth, this.cellHeight, actionSprites);
      this.itemSelector.setColors(0, 0, 16711680, 16777215, 0);
      // The slide speed grows by a fifth of the panel height each frame: with a 50-pixel panel the
      // steps are 10, 20 and 30 pixels, so it arrives on the third frame.
      this.panelAccel = this.panelHeight / 5;
      Engine.advanceProgress();
      this.timer = new MessageBox();
      this.timer.setup(1, timeLimit);
      this.spawnCounter = 0;
      this.spawnDelay = 0;
      this.spawnDone = false;
      // Pre-placed actions for the first stage
      if (Game.currentStage == 0) {
          this.placedActions = Engine.appendRow(this.placedActions, this.placedActions.length, new int[]{2, 6, 18});
          this.placedActions = Engine.appendRow(this.placedActions, this.placedActions.length, new int[]{6, 2, 15});
          this.placedActions = Engine.appendRow(this.placedActions, this.placedActions.length, new int[]{4, 6, 7});
      }

   }

   private static void loadMenu() throws Exception {
      menuLabels = Engine.toTexts(Game.gameMenuTexts, 0);
      menuActions = Game.gameMenuActions;
   }

    // Counts executable tiles to initialize matrix dimensions
   private void countTiles() {
      for(int i = 0; i < this.mapObjects.length; ++i) {
         // These type ranges must match the cases in sortTiles exactly, or sortTiles would write
         // past the arrays sized from these totals. Types 0, 1, 9 and anything above 21 are not
         // counted.
         switch(this.mapObjects[i][0]) {
         case 2:
         case 3:
         case 4:
         case 5:
         case 6:
         case 7:
         case 8:
            ++this.actionCount;
            break;
         case 10:
         case 11:
         case 12:
            ++this.arrowCount;
            break;
         case 13:
         case 14:
         case 15:
            ++this.switchCount;
            break;
         case 16:
         case 17:
         case 18:
            ++this.leverCount;
            break;
         case 19:
         case 20:
         case 21:
            ++this.effectCount;
            break;
         default:
            break;
         }
      }

   }

   /**
    * Second pass over the same objects; each kind keeps its own index, so every row array ends up
    * exactly full when its count from countTiles matches.
    */
   private void sortTiles() {
      int leverIndex = 0;
      int effectIndex = 0;
      int arrowIndex = 0;
      int switchIndex = 0;
      int actionsIndex = 0;
      int i = 0;
      while (i < this.mapObjects.length) {
         int type = this.mapObjects[i][0];
         switch (type) {
            // ENTER OBJECTS
            case 0:
               // Pixel position one tile right of the entrance column: an object at column 3, row
               // 5 with 16-pixel tiles gives (64, 80). A later type-0 object replaces an earlier
               // one.
               startTileX = (this.mapObjects[i][1] * this.map.tileWidth) + this.map.tileWidth;
               startTileY = this.mapObjects[i][2] * this.map.tileHeight;
               break;
            // EXIT OBJECTS
            case 1:
               // Exit pixel position; collectExits compares unit tiles against it, and drawExit
               // draws the sprite one tile above it.
               exitTileX = this.mapObjects[i][1] * this.map.tileWidth;
               exitTileY = this.mapObjects[i][2] * this.map.tileHeight;
               break;
            // Action tiles that player can collect
            case 2:
            case 3:
            case 4:
            case 5:
            case 6:
            case 7:
            case 8:
               this.actions[actionsIndex][0] = type;
               this.actions[actionsIndex][1] = this.mapObjects[i][1];
               this.actions[actionsIndex][2] = this.mapObjects[i][2];
               actionsIndex++;
               break;
            // Gates toggled by levers 16-18
            case 10:
            case 11:
            case 12:
               this.arrowTiles[arrowIndex][0] = type;
               this.arrowTiles[arrowIndex][1] = this.mapObjects[i][1];
               this.arrowTiles[arrowIndex][2] = this.mapObjects[i][2];
               arrowIndex++;
               break;
            // Switches toggled by levers 19-21
            case 13:
            case 14:
            case 15:
               this.switchTiles[switchIndex][0] = type;
               this.switchTiles[switchIndex][1] = this.mapObjects[i][1];
               this.switchTiles[switchIndex][2] = this.mapObjects[i][2];
               switchIndex++;
               break;
            // Levers for the gates
            case 16:
            case 17:
            case 18:
               this.leverTiles[leverIndex][0] = type;
               this.leverTiles[leverIndex][1] = this.mapObjects[i][1];
               this.leverTiles[leverIndex][2] = this.mapObjects[i][2];
               leverIndex++;
               break;
            // Levers for the switches
            case 19:
            case 20:
            case 21:
               this.effectTiles[effectIndex][0] = type;
               this.effectTiles[effectIndex][1] = this.mapObjects[i][1];
               this.effectTiles[effectIndex][2] = this.mapObjects[i][2];
               effectIndex++;
               break;
            default:
               break;
         }
         i++;
      }
   }

   public static void stopAudio() {
      Pacer.stopMusic();
   }

   /**
    * The attempt ends when the timer runs out or no active unit is in an action other than 22, so
    * units held by placed action 0 do not keep it going. result is 1 when collectedScore has
    * reached requiredCount.
    */
   private void checkWin() throws Exception {
      boolean foundOnMap = false;
      for (int i = 0; i < this.units.length; i++) {
         if (this.units[i].active && this.units[i].action != 22) {
            foundOnMap = true;
            break;
         }
      }
      if (this.timer.timeUp || !foundOnMap) {
         this.result = this.collectedScore >= requiredCount ? 1 : 0;
         markCleared();
      }
   }

   /**
    * levelDone ends the frame loop after this frame, and STATE_FINISHING makes updateFrame call
    * finishLevel in the same frame, because that state check comes after checkWin.
    */
   private void markCleared() {
      this.levelDone = true;
      state = STATE_FINISHING;
   }

   /**
    * Ends the attempt loop in runLevel, so no reload follows.
    */
   private void markFinished() {
      this.finished = true;
   }

   /**
    * Left edge that keeps a point in the middle of the view until its proportional share of the
    * scrollable width passes half the view, then lets it drift right. For a 240-pixel view,
    * 16-pixel tiles and a 480-pixel map: worldX 400 gives 224 * 400 / 480 = 186 > 120, so 214;
    * worldX 100 gives 46, so -20, which scrollCameraX clamps to 0.
    */
   private int viewXFor(int worldX) {
      int mapW = this.tileLoader.map.pixelWidth;
      int centerView = this.viewWidth / 2;
      int maxViewW = this.viewWidth - this.tileLoader.map.tileWidth;
      int amountMaxViewMovedX = maxViewW * worldX / mapW;
      return amountMaxViewMovedX > centerView ? worldX - amountMaxViewMovedX : worldX - centerView;
   }

   /**
    * Same rule as viewXFor on the vertical axis, using viewHeight, the tile height and the map
    * pixel height.
    */
   private int viewYFor(int worldY) {
      int mapH = this.tileLoader.map.pixelHeight;
      int centerView = this.viewHeight / 2;
      int maxViewH = this.viewHeight - this.tileLoader.map.tileHeight;
      int amountMaxViewMovedY = maxViewH * worldY / mapH;
      return amountMaxViewMovedY > centerView ? worldY - amountMaxViewMovedY : worldY - centerView;
   }

   /**
    * Moves viewX at most mv pixels toward scrollX without passing it, then clamps so the view
    * stays inside the map; going from 10 toward 40 with mv 16 takes it to 26, then to 40.
    */
   private void scrollCameraX(int scrollX, int mv) {
      if (viewX != scrollX) {
         viewX = viewX < scrollX ? Math.min(viewX + mv, scrollX) : Math.max(viewX - mv, scrollX);
      }
      if (viewX + this.viewWidth > this.tileLoader.map.pixelWidth) {
         viewX = this.tileLoader.map.pixelWidth - this.viewWidth;
      } else if (viewX < 0) {
         viewX = 0;
      }
   }

   private void scrollCameraY(int scrollY, int mv) {
      if (viewY != scrollY) {
         viewY = viewY < scrollY ? Math.min(viewY + mv, scrollY) : Math.max(viewY - mv, scrollY);
      }
      // Keeps the view inside the map
      if (viewY + this.viewHeight > this.tileLoader.map.pixelHeight) {
         viewY = this.tileLoader.map.pixelHeight - this.viewHeight;
      } else if (viewY < 0) {
         viewY = 0;
      }
   }

   /**
    * Offsets are subtracted after clamping. They are non-zero only when the map is smaller than
    * the display, and then the clamp always resets viewX or viewY to 0 first, so the subtraction
    * does not build up over frames.
    */
   private void scrollCamera(int scrollX, int scrollY, int xMv, int yMv) throws Exception {
      scrollCameraX(scrollX, xMv);
      scrollCameraY(scrollY, yMv);
      viewX -= offsetX;
      viewY -= offsetY;
   }

   /**
    * Uses the first inactive unit; if all are active nothing happens. Positions are shifted left
    * 16 bits, the fixed-point form in which units keep x and y, as the >> 16 reads elsewhere show.
    */
   private void spawnNextUnit() throws Exception {
      int i = 0;
      while (i < this.units.length) {
         if (!this.units[i].active) {
            this.units[i].spawn(startTileX << 16, startTileY << 16);
            return;
         }
         i++;
      }
   }

   /**
    * Each time spawnDelay is a multiple of spawnInterval one unit is released; after units.length
    * releases, the next tick sets spawnDone. With 3 units and interval 16, releases happen at
    * counts 0, 16 and 32, and spawnDone is set at 48.
    */
   private void updateSpawn() throws Exception {
      if (this.spawnDelay % this.spawnInterval == 0) {
         this.spawnCounter++;
         if (this.spawnCounter <= this.units.length) {
            spawnNextUnit();
         } else {
            this.spawnDone = true;
         }
      }
      this.spawnDelay++;
   }

   /**
    * Reuses the first inactive effect; otherwise appends a new one and starts it, so the pool only
    * ever grows.
    */
   public final void spawnEffect(int x, int y, int type) throws Exception {
      int i = 0;
      while (i < this.effects.length) {
         if (!this.effects[i].active) {
            this.effects[i].start(x, y, type);
            return;
         }
         i++;
      }
      EffectSprite effect = new EffectSprite(this);
      this.effects = Engine.appendEffect(this.effects, this.effects.length, effect);
      this.effects[this.effects.length - 1].start(x, y, type);
   }

   /**
    * True for 15, 21, 25 and 26, which applyTileEffects sets for placed actions 2, 6, 5 and 3;
    * while the selected unit is in one of them, updateFrame puts walking units into action 24.
    */
   public static boolean isExitAction(int action) {
      if (action == 21 || action == 26 || action == 15 || action == 25) {
         return true;
      }
      return false;
   }

   /**
    * Same set as isExitAction; updateFrame makes a unit in one of these actions the selected unit.
    */
   private static boolean isEndAction(int action) {
      if (action == 21 || action == 26 || action == 15 || action == 25) {
         return true;
      }
      return false;
   }

   /**
    * Walks up from (x, y) one row at a time. It succeeds at terrain 2, or at terrain 1 unless the
    * tile is 7 or 10. It fails at any other non-zero terrain, at tile 8 or 9, or before examining
    * row 0 unless it started there. Tiles 7 to 10 are the values toggleGate writes.
    */
   private boolean hasLineOfSight(int x, int y) {
      while (true) {
         int mapTile = this.map.getTerrain(x, y);
         int tile = this.map.getTile(x, y);
         if (mapTile == 2 || (mapTile == 1 && tile != 7 && tile != 10)) {
            return true;
         }
         if (mapTile != 0 || tile == 8 || tile == 9) {
            return false;
         }
         y--;
         if (y <= 0) {
            return false;
         }
      }
   }

   /**
    * False for actions 10, 11, 14 and 22; applyTileEffects sets 11, 14 and 22 for placed actions
    * 7, 4 and 0. advanceUnitIndex prefers units for which this returns true.
    */
   private static boolean isBlockingTile(int action) {
      if (action == 14 || action == 22 || action == 10 || action == 11) {
         return false;
      }
      return true;
   }

   /**
    * Rules per selector index for the cell (colX, rowY); the same index is later matched in
    * applyTileEffects. Rows already fired (-1) do not block the cell.
    */
   private boolean canPlaceAction(int actionToDo, int colX, int rowY) {
      // Check if there is already an action in the same coordinates
      for (int i = 0; i < this.placedActions.length; i++) {
         if (this.placedActions[i][1] == colX && this.placedActions[i][2] == rowY && this.placedActions[i][0] != -1) {
            return false;
         }
      }

      int mapTile = this.map.getTerrain(colX, rowY);
      switch (actionToDo) {
         case 0:
            // Index 0 needs terrain 2, 1 or 8 at the cell.
            return mapTile == 2 || mapTile == 1 || mapTile == 8;
         case 1:
            return mapTile == 2 || mapTile == 1 || mapTile == 9 || mapTile == 10 || mapTile == 8;
         case 2: {
            // Index 2 needs a row below inside the map, terrain 3 on the cell and terrain 5 below
            // it.
            if (rowY + 1 > this.map.rows - 1) {
               return false;
            }
            int mapTileBelow = this.map.getTerrain(colX, rowY + 1);
            return mapTile == 3 && mapTileBelow == 5;
         }
         // Index 3 needs empty terrain above and below, terrain 1 on the cell, a row other than
         // the last, and no lever or effect tile on the same cell.
         case 3: {
            int mapTileAbove = this.map.getTerrain(colX, rowY - 1);
            int mapTileBelow = this.map.getTerrain(colX, rowY + 1);
            if (mapTileBelow == 0 && mapTileAbove == 0) {
               for (int i = 0; i < this.leverTiles.length; i++) {
                  if (this.leverTiles[i][1] == colX && this.leverTiles[i][2] == rowY) {
                     return false;
                  }
               }
               for (int i = 0; i < this.effectTiles.length; i++) {
                  if (this.effectTiles[i][1] == colX && this.effectTiles[i][2] == rowY) {
                     return false;
                  }
               }
               return rowY < this.map.rows - 1 && mapTile == 1;
            }
            return false;
         }
         // Index 4 needs an empty cell with a non-empty cell on its left or right.
         case 4: {
            int backColMapTile = this.map.getTerrain(colX - 1, rowY);
            int nextColMapTile = this.map.getTerrain(colX + 1, rowY);

            return mapTile == 0 && (backColMapTile != 0 || nextColMapTile != 0);
         }
         // Index 5 needs the cell directly above a lever or effect tile; with no such tile it
         // falls through to the final false.
         case 5:
            for (int i = 0; i < this.leverTiles.length; i++) {
               // A lever right below the tile
               if (this.leverTiles[i][1] == colX && (this.leverTiles[i][2] - 1) == rowY) {
                  return true;
               }
            }
            for (int i = 0; i < this.effectTiles.length; i++) {
               if (this.effectTiles[i][1] == colX && (this.effectTiles[i][2] - 1) == rowY) {
                  return true;
               }
            }
            break;
         // Index 6 needs hasLineOfSight from the row above, no terrain 7 above, no lever or effect
         // tile on the cell, and terrain 1, 2, 8, 9 or 10 on it.
         case 6: {
            if (!hasLineOfSight(colX, rowY - 1)) {
               return false;
            }
            int mapTileAbove = this.map.getTerrain(colX, rowY - 1);
            if (mapTileAbove == 7) {
               return false;
            }

            for (int i = 0; i < this.leverTiles.length; i++) {
               if (this.leverTiles[i][1] == colX && this.leverTiles[i][2] == rowY) {
                  return false;
               }
            }

            for (int i = 0; i < this.effectTiles.length; i++) {
               if (this.effectTiles[i][1] == colX && this.effectTiles[i][2] == rowY) {
                  return false;
               }
            }

            return mapTile == 2 || mapTile == 1 || mapTile == 8 || mapTile == 9 || mapTile == 10;
         }
         // Index 7 needs an empty cell.
         case 7:
            if (mapTile == 0) {
               return true;
            }
            return false;
         default:
            break;
      }

      return false;
   }

   /**
    * The scan starts at the current index, because the post-increment hands back the old value,
    * and wraps to 0. It picks the first active unit that isBlockingTile accepts, or else the first
    * active unit. With three units and none active, index 1 becomes 2, while 0 and 2 both become
    * 0.
    */
   private void advanceUnitIndex() {
      int startId = this.selectedUnit++;
      int checked = 0;
      while (checked < this.units.length) {
         if (startId >= this.units.length) {
            startId = 0;
         }
         if (this.units[startId].active && isBlockingTile(this.units[startId].action)) {
            this.selectedUnit = startId;
            return;
         }
         startId++;
         checked++;
      }
      checked = 0;
      while (checked < this.units.length) {
         if (startId >= this.units.length) {
            startId = 0;
         }
         if (this.units[startId].active) {
            this.selectedUnit = startId;
            return;
         }
         startId++;
         checked++;
      }
      if (startId >= this.units.length - 1) {
         this.selectedUnit = 0;
      }
   }

   /**
    * Compares tiles, not pixels, so a walking unit anywhere inside the exit tile is counted; each
    * hit gets action 28 and adds one to collectedScore.
    */
   private void collectExits() throws Exception {
      for (int i = 0; i < this.units.length; i++) {
         // A unit standing on the exit tile is collected
         if (this.units[i].active && this.units[i].isWalking()
                 && (this.units[i].x >> 16) / this.map.tileWidth == exitTileX / this.map.tileWidth
                 && (this.units[i].y >> 16) / this.map.tileHeight == exitTileY / this.map.tileHeight) {
            this.units[i].setAction(28);
            this.collectedScore++;
         }
      }
   }

   /**
    * Order per frame: placed actions fire, boxes are collected, levers toggle gates and switches,
    * then exits are counted.
    */
   private void updateUnits() throws Exception {
      applyTileEffects();
      applyActionTiles();
      applyGateTiles();
      collectExits();
   }

   /**
    * Tile positions come from the 16.16 coordinates shifted right and divided by the tile size. A
    * placed row fires once: it is set to -1, which the >= 0 test skips from then on.
    */
   private void applyTileEffects() throws Exception {
      for (int u = 0; u < this.units.length; u++) {
         if (this.units[u].active) {
            int x = (this.units[u].x >> 16) / this.map.tileWidth;
            int y = (this.units[u].y >> 16) / this.map.tileHeight;
            for (int i = 0; i < this.placedActions.length; i++) {
               int placed = this.placedActions[i][0];
               // Four position tests follow, each tied to certain placed indices, and all of them
               // need a walking unit.
               if (placed >= 0 && this.units[u].isWalking()) {

                  // Actions placed on the unit's tile
                  if (x == this.placedActions[i][1] && y == this.placedActions[i][2]) {
                     switch (placed) {
                        case 0: {
                           // Snaps the unit to the tile column
                           this.units[u].x = this.map.alignX(this.units[u].x >> 16) << 16;
                           this.units[u].setAction(22);
                           // Records the held cell, reusing the first slot whose column is
                           // negative, or else appending a row.
                           boolean emptyPositionFound = false;
                           int emptyPositionIndex = 0;
                           while (emptyPositionIndex < this.heldCells.length) {
                              if (this.heldCells[emptyPositionIndex][0] < 0) {
                                 emptyPositionFound = true;
                                 break;
                              }
                              emptyPositionIndex++;
                           }
                           int[] values = new int[]{this.placedActions[i][1], this.placedActions[i][2]};
                           if (emptyPositionFound) {
                              this.heldCells[emptyPositionIndex] = values;
                              this.advanceUnitIndex();
                              this.placedActions[i][0] = -1;
                           } else {
                              this.heldCells = Engine.appendRow(this.heldCells, this.heldCells.length, values);
                              this.advanceUnitIndex();
                              this.placedActions[i][0] = -1;
                           }
                           break;
                        }
                        case 1:
                           this.units[u].x = this.map.alignX(this.units[u].x >> 16) << 16;
                           this.units[u].setAction(18);
                           this.placedActions[i][0] = -1;
                           break;
                        case 3:
                           this.units[u].x = this.map.alignX(this.units[u].x >> 16) << 16;
                           this.units[u].setAction(26);
                           this.advanceUnitIndex();
                           this.placedActions[i][0] = -1;
                           break;
                        case 6:
                           this.units[u].x = this.map.alignX(this.units[u].x >> 16) << 16;
                           this.units[u].setAction(21);
                           this.advanceUnitIndex();
                           this.placedActions[i][0] = -1;
                           break;
                        default:
                           break;
                     }
                  }

                  // Actions one row above the unit's front edge
                  if (((this.units[u].x >> 16) + this.units[u].getWidth() * (this.units[u].direction == 2 ? 1 : -1) / 2) / this.map.tileWidth == this.placedActions[i][1] && y - 1 == this.placedActions[i][2]) {
                     // Reached when the column under the unit's front edge is the placed column,
                     // one row up. The front edge is the pixel x plus half the unit width toward
                     // the facing side, where direction 2 counts as +1 and anything else as -1; at
                     // x 100, width 12, facing 2 and 16-pixel tiles, the column is (100 + 6) / 16
                     // = 6.
                     switch (placed) {
                        case 5:
                           this.units[u].setAction(25);
                           this.advanceUnitIndex();
                           this.placedActions[i][0] = -1;
                           break;
                        default:
                           break;
                     }
                  }

                  // Actions in the next column, one row above
                  if (x + (this.units[u].direction == 2 ? 1 : -1) == this.placedActions[i][1] && y - 1 == this.placedActions[i][2]) {
                     // Reached for the column in front of the unit, one row up.
                     switch (placed) {
                        case 2:
                           // On stage 0 the first such hit in a runLevel call shows a hint
                           // message.
                           if (Game.currentStage == 0 && !this.hintShown) {
                              this.hintShown = true;
                              TextUtil.setFont(Palette.fonts[0]);
                              MessageBox2.createMessage(TextUtil.getText(0, 24), TextUtil.getText(0, 28), Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight, Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
                              EventLoop.clear();
                           }
                           this.units[u].x = this.map.alignX(this.units[u].x >> 16) << 16;
                           this.units[u].setAction(15);
                           this.placedActions[i][0] = -1;
                           break;
                        default:
                           break;
                     }
                  }

                  // Actions in the next column, same row
                  if (x + (this.units[u].direction == 2 ? 1 : -1) == this.placedActions[i][1] && y == this.placedActions[i][2]) {
                     switch (this.placedActions[i][0]) {
                        case 4:
                           this.units[u].x = this.map.alignX(this.units[u].x >> 16) << 16;
                           this.units[u].setAction(14);
                           this.advanceUnitIndex();
                           this.placedActions[i][0] = -1;
                           break;
                        default:
                           break;
                     }
                  }
               }

               // Placed action 7 fires for any active unit, walking or not, when it sits one row
               // above the unit's tile.
               int rowAbove = y - 1;
               if (x == this.placedActions[i][1] && rowAbove == this.placedActions[i][2]) {
                  switch (placed) {
                     case 7:
                        this.units[u].setAction(11);
                        this.advanceUnitIndex();
                        this.placedActions[i][0] = -1;

                        // Clears the stored positions one row above
                        for (int j = 0; j < this.heldCells.length; j++) {
                           // This test reduces to heldCells[j][1] == y, so it matches held cells
                           // in the unit's own column and row; a unit at (5, 9) clears a held cell
                           // {5, 9}. The -5 values make the slot reusable for case 0.
                           if (x == this.heldCells[j][0] && rowAbove == this.heldCells[j][1] - 1) {
                              this.heldCells[j][1] = -5;
                              this.heldCells[j][0] = -5;
                           }
                        }
                        break;
                     default:
                        break;
                  }
               }
            }
         }
      }
   }

   /**
    * Runs for every unit in the array and tests its tile against each active box. The break ends
    * the scan at the first box found, so a unit takes at most one box per frame.
    */
   private void applyActionTiles() throws Exception {
      for (int u = 0; u < this.units.length; u++) {
         int unitX = (this.units[u].x >> 16) / this.map.tileWidth;
         int unitY = (this.units[u].y >> 16) / this.map.tileHeight;
         int i = 0;
         while (i < this.tileActions.length) {
            // Collects the action when the unit reaches it
            if (this.tileActions[i].active && this.tileActions[i].col == unitX && this.tileActions[i].row == unitY) {
               // Box types 2-8 give actions 0-6.
               actionCounts[this.tileActions[i].type - 2]++;
               this.tileActions[i].active = false;
               this.tileActions[i].collected = true;
               // Stage 0 shows a hint for box types 2, 4 and 6.
               if (Game.currentStage == 0) {
                  TextUtil.setFont(Palette.fonts[0]);
                  switch (this.tileActions[i].type) {
                     case 2:
                        MessageBox2.createMessage(TextUtil.getText(0, 24), TextUtil.getText(0, 25), Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight, Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
                        break;
                     case 4:
                        MessageBox2.createMessage(TextUtil.getText(0, 24), TextUtil.getText(0, 27), Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight, Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
                        break;
                     case 6:
                        MessageBox2.createMessage(TextUtil.getText(0, 24), TextUtil.getText(0, 26), Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight, Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
                        break;
                     default:
                        break;
                  }
               }
               break;
            } else {
               i++;
            }
         }
      }
   }

   /**
    * Checks the tile in front of each unit. A unit in action 25 whose action has finished toggles
    * every gate whose type gateTypeFor pairs with the lever there, and likewise every switch
    * paired with an effect tile, so several gates of one type toggle together.
    */
   private void applyGateTiles() throws Exception {
      for (int u = 0; u < this.units.length; u++) {
         int leverX = (this.units[u].x >> 16) / this.map.tileWidth + (this.units[u].direction == 2 ? 1 : -1);
         int leverY = (this.units[u].y >> 16) / this.map.tileHeight;
         for (int i = 0; i < this.leverTiles.length; i++) {
            if (this.leverTiles[i][1] == leverX && this.leverTiles[i][2] == leverY && this.units[u].action == 25 && this.units[u].actionFinished) {
               int toExecute = gateTypeFor(this.leverTiles[i][0]);
               for (int j = 0; j < this.arrowTiles.length; j++) {
                  if (toExecute == this.arrowTiles[j][0]) {
                     toggleGate(this.arrowTiles[j][1], this.arrowTiles[j][2]);
                  }
               }
            }
         }

         for (int i = 0; i < this.effectTiles.length; i++) {
            if (this.effectTiles[i][1] == leverX && this.effectTiles[i][2] == leverY && this.units[u].action == 25 && this.units[u].actionFinished) {
               int toExecute = gateTypeFor(this.effectTiles[i][0]);
               for (int j = 0; j < this.switchTiles.length; j++) {
                  if (toExecute == this.switchTiles[j][0]) {
                     toggleSwitch(this.switchTiles[j][1], this.switchTiles[j][2]);
                  }
               }
            }
         }
      }
   }

   /**
    * Levers 16 to 18 map to gates 10 to 12, and types 19 to 21 map to switches 13 to 15. sortTiles
    * puts only 16 to 18 into leverTiles and only 19 to 21 into effectTiles, so applyGateTiles
    * never reaches the throw.
    */
   private static int gateTypeFor(int leverType) throws Exception {
      if (leverType == 16) {
         return 10;
      }
      if (leverType == 18) {
         return 12;
      }
      if (leverType == 17) {
         return 11;
      }
      if (leverType == 19) {
         return 13;
      }
      if (leverType == 21) {
         return 15;
      }
      if (leverType == 20) {
         return 14;
      }
      throw new Exception("Not gate found");
   }

   /**
    * Two cells wide: the gate cell and the one to its right. Tile 7 there turns the pair into 8,
    * 9; anything else turns it into 7, 10, so repeated calls alternate.
    */
   private void toggleGate(int gateX, int gateY) {
      int gateTile = this.map.getTile(gateX, gateY);
      if (gateTile == 7) {
         this.map.setTile(gateX, gateY, (byte) 8);
         this.map.setTile(gateX + 1, gateY, (byte) 9);
         return;
      }
      this.map.setTile(gateX, gateY, (byte) 7);
      this.map.setTile(gateX + 1, gateY, (byte) 10);
   }

   /**
    * Writes rows switchY-2 to switchY, so switchY must be at least 2. The tile just above decides
    * which set is written.
    */
   private void toggleSwitch(int switchX, int switchY) {
      int switchTile = this.map.getTile(switchX, switchY - 1);
      // Calls alternate: the else branch writes 13 in the middle row, which sends the next call
      // into this branch, and this branch writes 0 there, which sends the next call to the else
      // branch.
      if (switchTile == 13) {
         this.map.setTile(switchX, switchY - 2, (byte) 12);
         this.map.setTile(switchX, switchY - 1, (byte) 0);
         this.map.setTile(switchX, switchY, (byte) 2);
         return;
      }
      this.map.setTile(switchX, switchY - 2, (byte) 11);
      this.map.setTile(switchX, switchY - 1, (byte) 13);
      this.map.setTile(switchX, switchY, (byte) 14);
   }

   /**
    * Read by updateFrame on its next run, which then opens runMenu.
    */
   public final void requestMenu() {
      state = STATE_MENU;
   }

   /**
    * Stays in a menu loop, with music stopped, until an option ends it. Option 1 leaves state at
    * STATE_MENU and sets levelDone; the next loadMap sets INTRO and runLevel sets PLAYING, so the
    * level restarts. Option 4 ends both loops with result 0.
    */
   private void runMenu() throws Exception {
      loadMenu();
      Pacer.stopMusic();
      boolean exited = false;
      TextUtil.setFont(Palette.fonts[0]);
      do {
         switch (MenuScreen.showMenu(null, menuLabels, menuActions, Game.gameMenuX, Game.gameMenuY, Game.gameMenuWidth, Game.gameMenuHeight, Game.gameMenuStyle, Game.gameMenuAlignment, true, 2, -1, 0)) {
            case -1:
            case 0:
               state = STATE_PLAYING;
               exited = true;
               break;
            case 1:
               this.levelDone = true;
               exited = true;
               break;
            // Options 2 and 3 keep the menu open after showing a message or the music choice.
            case 2:
               TextUtil.setFont(Palette.fonts[0]);
               MessageBox2.createMessage(TextUtil.getText(0, 16), TextUtil.getText(0, 17), Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight, Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
               break;
            case 3:
               TextUtil.setFont(Palette.fonts[0]);
               // Choice 0 turns both music and sound on; any other answer turns both off.
               Game.musicEnabled = MenuScreen.showChoice(TextUtil.getText(0, 1), Game.musicIds, Game.gameMenuX, Game.gameMenuY, Game.gameMenuWidth, Game.gameMenuHeight, Game.gameMenuStyle, Game.gameMenuAlignment, 2, -1, 0) == 0;
               Pacer.setMusicEnabled(Game.musicEnabled);
               Pacer.setSoundEnabled(Game.musicEnabled);
               break;
            case 4:
               state = STATE_PLAYING;
               StageScene.stageDone = true;
               this.levelDone = true;
               this.finished = true;
               exited = true;
               this.result = 0;
               StageScene.suppressRedraw = true;
               break;
            default:
               break;
         }
      } while (!exited);

      if (Game.musicEnabled) {
          // If music enabled,  loop the first music
          Pacer.playMusic(Palette.tracks[0], true);
      }

   }

   /**
    * Mode 1 follows the cursor tile by one tile per frame, and modes 0, 2 and 3 move toward
    * savedScroll; any other value leaves the camera where it is.
    */
   private void updateCamera() throws Exception {
      switch (this.viewMode) {
         case 0:
            scrollCamera(this.savedScrollX, this.savedScrollY, this.moveStepX, this.moveStepY);
            break;
         case 1:
            scrollCamera(viewXFor(this.cursorCol * this.map.tileWidth), viewYFor(this.cursorRow * this.map.tileHeight), this.tileWidth, this.tileHeight);
            break;
         case 2:
            scrollCamera(this.savedScrollX, this.savedScrollY, this.moveStepX, this.moveStepY);
            break;
         case 3:
            scrollCamera(this.savedScrollX, this.savedScrollY, this.moveStepX, this.moveStepY);
            break;
         default:
            break;
      }
   }

   /**
    * Slides the panel toward panelTopY in mode 0 and toward panelBottom otherwise, speeding up by
    * panelAccel each frame and stopping exactly on the target, where the speed is zeroed. Moving
    * down with panelAccel 10, the steps are 10, 20, 30 pixels until clamped.
    */
   private void updatePanel() {
      if (this.viewMode != 0) {
         this.panelTargetY = this.panelBottom;
      } else {
         this.panelTargetY = this.panelTopY;
      }
      if (this.itemSelector.y < this.panelTargetY) {
         this.panelSpeed += this.panelAccel;
         this.itemSelector.y = Math.min(this.itemSelector.y + this.panelSpeed, this.panelTargetY);
      } else if (this.itemSelector.y > this.panelTargetY) {
         this.panelSpeed -= this.panelAccel;
         this.itemSelector.y = Math.max(this.itemSelector.y + this.panelSpeed, this.panelTargetY);
      } else {
         this.panelSpeed = 0;
      }
   }

   /**
    * A failed attempt asks whether to retry: answer 0 leaves finished false, so runLevel reloads
    * the map, and any other answer ends the level. A passed attempt always ends it.
    */
   private void finishLevel() throws Exception {
      if (this.result != 1) {
         TextUtil.setFont(Palette.fonts[0]);
         int selectedOption = MenuScreen.showChoice(TextUtil.getText(0, 22), Game.retryIds, Game.gameMenuX, Game.gameMenuY, Game.gameMenuWidth, Game.gameMenuHeight, Game.gameMenuStyle, Game.gameMenuAlignment, -1, -1, 0);
         if (selectedOption != 0) {
            markFinished();
         }
         return;
      }
      markFinished();
   }

   /**
    * Timer, input and camera run every frame; game logic runs only in PLAYING or FINISHING, and
    * the pause menu only in MENU. finishLevel is checked last, so an attempt that checkWin ends is
    * handled in the same frame.
    */
   private void updateFrame() throws Exception {
      this.timer.update();
      processInput();
      updateCamera();
      if (state == STATE_PLAYING || state == STATE_FINISHING) {
         // Spawning, the win check, the timer box and the panel all wait while viewMode is 3. That
         // mode is left only through handleSelect, which starts the timer.
         if (!this.spawnDone && this.viewMode != 3) {
            updateSpawn();
         }
         updatePanel();
         this.itemSelector.update();
         updateUnits();
         // TileLoader gets the view with the offsets added back, that is, in plain map pixels.
         this.tileLoader.setView(viewX + offsetX, viewY + offsetY);
        for(int i = 0; i < this.units.length; ++i) {
           if (this.units[i].active) {
              this.units[i].update();
              // When several units are in an end action, the one with the highest index wins.
              if (isEndAction(this.units[i].action)) {
                 this.selectedUnit = i;
              }
           }
        }

        // A selected unit whose action isBlockingTile rejects passes the selection on to another
        // unit.
        if (!isBlockingTile(this.units[this.selectedUnit].action)) {
           this.advanceUnitIndex();
        }

         // While the selected unit performs an exit action, every walking unit switches to action
         // 24; otherwise units in action 23 or 24 get action -1.
         if (isExitAction(this.units[this.selectedUnit].action)) {
            for (int i = 0; i < this.units.length; i++) {
               if (this.units[i].active && this.units[i].isWalking()) {
                  this.units[i].setAction(24);
               }
            }
         } else {
            for (int i = 0; i < this.units.length; i++) {
               if (this.units[i].active && (this.units[i].action == 24 || this.units[i].action == 23)) {
                  this.units[i].setAction(-1);
               }
            }
         }
         if (this.viewMode != 3) {
            checkWin();
         }
         // Boxes keep updating after collection, matching render, which still draws collected
         // ones.
         for (int t = 0; t < this.tileActions.length; t++) {
            if (this.tileActions[t].active || this.tileActions[t].collected) {
               this.tileActions[t].update();
            }
         }
         // blinkPhase flips whenever frameCounter is a multiple of 5.
         if (frameCounter % 5 == 0) {
            this.blinkPhase = !this.blinkPhase;
         }
      } else if (state == STATE_MENU) {
         runMenu();
      }
      if (state == STATE_FINISHING) {
         finishLevel();
      }
      EventLoop.compact();
   }

   /**
    * The clip starts at the centring margin: with offsetX 32, viewX is -32 and the clip begins at
    * x 32. Tiles are laid row by row from the map origin, and only those overlapping the display
    * are drawn.
    */
   private void drawBackground(Graphics g) {
      int tileWidth = tileBgSprites.frameWidth(0);
      int tileHeight = tileBgSprites.frameHeight(0);
      int startingPointX = 0;
      int startingPointY = 0;

      g.setClip(Math.max(0, -viewX), Math.max(0, -viewY), Math.min(DisplayInfo.width, this.map.pixelWidth), Math.min(DisplayInfo.height, this.map.pixelHeight));
      // Tiles the background image over the visible part of the map
      do {
         if (startingPointX + tileWidth >= viewX && startingPointX < viewX + DisplayInfo.width && startingPointY + tileHeight >= viewY && startingPointY < viewY + DisplayInfo.height) {
            tileBgSprites.draw(g, 0, startingPointX - viewX, startingPointY - viewY, -16777196, 0);
         }

         // A row ends once x passes the map width, and the method returns once y passes the map
         // height.
         startingPointX += tileWidth;
         if (startingPointX > this.map.pixelWidth) {
            startingPointX = 0;
            startingPointY += tileHeight;
            if (startingPointY > this.map.pixelHeight) {
               return;
            }
         }
      } while(true);
   }

   /**
    * Draws the selected action's frame centred on the cursor cell, then a marker over it: the
    * second-to-last frame when canPlaceAction allows the cell, the last frame when it does not.
    */
   private void drawCursor(Graphics g) {
      int cursorX = this.cursorCol * this.map.tileWidth - viewX;
      int cursorY = this.cursorRow * this.map.tileHeight - viewY;
      if (canPlaceAction(this.itemSelector.getSelected(), this.cursorCol, this.cursorRow)) {

         actionToDoSprites.draw(g, this.itemSelector.getSelected(), cursorX + this.map.tileWidth / 2, cursorY + this.map.tileHeight / 2, -16777213, 0);
         actionToDoSprites.draw(g, actionToDoSprites.frameCount - 2, cursorX + this.map.tileWidth / 2, cursorY + this.map.tileHeight / 2, -16777213, 0);
         return;
      }
      actionToDoSprites.draw(g, this.itemSelector.getSelected(), cursorX + this.map.tileWidth / 2, cursorY + this.map.tileHeight / 2, -16777213, 0);
      actionToDoSprites.draw(g, actionToDoSprites.frameCount - 1, cursorX + this.map.tileWidth / 2, cursorY + this.map.tileHeight / 2, -16777213, 0);
   }

   /**
    * The fill uses the full panel height from the panel's current y, so while the panel slides it
    * runs past the bottom edge.
    */
   private void drawPanel(Graphics g) throws Exception {
      g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
      int bgHeight = DisplayInfo.height - this.panelTopY;
      g.setColor(0);
      g.fillRect(0, this.itemSelector.y, DisplayInfo.width, bgHeight);
      g.setColor(SEPARATOR_COLOR);
      g.fillRect(0, this.itemSelector.y, DisplayInfo.width, 1);
      this.itemSelector.draw(g);
   }

   /**
    * Shows how many units are still needed; once none remain, only the prefix text is drawn.
    */
   private void drawScore(Graphics g) throws Exception {
      TextUtil.setFont(Palette.fonts[1]);
      int numUnitsToFill = requiredCount - this.collectedScore;
      String scoreString = new StringBuffer().append("a ").append(numUnitsToFill).toString();
      if (numUnitsToFill <= 0) {
         scoreString = "a ";
      }
      TextUtil.drawText(g, DisplayInfo.width - 1 - this.map.tileWidth, offsetY + 1, -16777192, scoreString);
   }

   /**
    * Drawn one tile above the exit tile and shifted right by anchorX plus a tenth of the sprite
    * width; a 30-pixel frame adds 3 pixels.
    */
   private void drawExit(Graphics g) throws Exception {
      exitSprites.draw(g, 0, exitTileX + this.map.anchorX + exitSprites.frameWidth(0) / 10 - viewX, (exitTileY - this.map.tileHeight) - viewY, -16777213, 0);
   }

   /**
    * Draws the loading screen in STATE_INTRO and the level in PLAYING, FINISHING and MENU. Layers
    * go in this order, so later ones cover earlier ones: background, gates, switches, entrance,
    * map tiles, exit, levers, effect tiles, boxes, placed actions, effects, units, then the HUD.
    * Engine.drawOverlay comes last in every state.
    */
   public final void render(Graphics g) throws Exception {
      if (state != STATE_PLAYING && state != STATE_FINISHING && state != STATE_MENU) {
         if (state == STATE_INTRO) {

            // Resets the text layout and prints the level name
            TextUtil.resetLayout();
            TextUtil.setFont(Palette.fonts[0]);
            Engine.clear(g, 591877);
            if (Game.currentStage == 0) {
               TextUtil.drawText(g, DisplayInfo.centerX, DisplayInfo.centerY - TextUtil.getLineHeight() - 1, -16777213, TextUtil.getText(0, 24));
            } else {
               TextUtil.drawText(g, DisplayInfo.centerX, DisplayInfo.centerY - TextUtil.getLineHeight() - 1, -16777213, new StringBuffer().append(TextUtil.getText(0, 23)).append(" ").append(Game.currentStage).toString());
            }

            if (Game.titleImage != null) {
                Game.titleImage.draw(g, 0, DisplayInfo.centerX, DisplayInfo.centerY / 2, -16777213, 0);
            }
            Engine.drawProgress(g, this.progressBar, Engine.progress, Engine.progressTotal, false);
            if (Game.titleImage != null) {
                Game.titleImage.draw(g, 0, DisplayInfo.centerX, DisplayInfo.centerY / 2, -16777213, 0);
            }
         }
      } else {
         Engine.clear(g, 0);

         drawBackground(g);
         for(int i = 0; i < this.arrowObjects.length; ++i) {
            if (this.arrowObjects[i].active) {
               this.arrowObjects[i].draw(g);
            }
         }

         for(int i = 0; i < this.switchObjects.length; ++i) {
            if (this.switchObjects[i].active) {
               this.switchObjects[i].draw(g);
            }
         }
         // Entrance is drawn two tiles above its position
         enterSprites.draw(g, 0, startTileX - viewX, startTileY - 2 * this.map.tileHeight - this.map.anchorY - viewY, -16777213, 0);

         // Draws the map tiles
         this.tileLoader.draw(g);

         // Resets the clip left by the map drawing, so the remaining layers may use the whole
         // display.
         g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
         TextUtil.resetLayout();
         drawExit(g);

         // Draws interactive tiles
        for(int i = 0; i < this.leverObjects.length; ++i) {
           if (this.leverObjects[i].active) {
              this.leverObjects[i].draw(g);
           }
        }

         for (int i = 0; i < this.effectObjects.length; i++) {
            if (this.effectObjects[i].active) {
               this.effectObjects[i].draw(g);
            }
         }

         for(int i = 0; i < this.tileActions.length; ++i) {
            // The action tile exists or it still being animated
            if (this.tileActions[i].active || this.tileActions[i].collected) {
               this.tileActions[i].draw(g);
            }
         }

         //  The executing actions over the tiles are drawn
        for(int i = 0; i < this.placedActions.length; ++i) {
           if (this.placedActions[i][0] >= 0) {
              // Only unfired rows are drawn, at their cell plus the map anchor.
              int tileScreenX = (this.placedActions[i][1] * this.map.tileWidth) + this.map.anchorX - viewX;
              int tileScreenY = (this.placedActions[i][2] * this.map.tileHeight) + this.map.anchorY - viewY;
              actionToDoSprites.draw(g, this.placedActions[i][0], tileScreenX, tileScreenY, -16777213, 0);
           }
        }

        // Draws the special effects
        for(int i = 0; i < this.effects.length; ++i) {
           if (this.effects[i].active) {
              this.effects[i].draw(g);
           }
        }

        // Draws actors
        for(int i = 0; i < this.units.length; ++i) {
           if (this.units[i].active) {
              this.units[i].draw(g);
           }
        }
         // The timer appears once play has started, that is, outside viewMode 3.
         if (this.viewMode != 3) {
            TextUtil.setFont(Palette.fonts[1]);

               // 1 pixel offset to allow borders
               timer.draw(g, 1 + offsetX, 1 + offsetY);
         }
         // Next, graphics do not depend on the scrolling of the view window
         g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
         // In the scroll modes an arrow blinks toward each side where more map lies beyond the
         // camera target.
         if (this.viewMode == 2 || this.viewMode == 3) {
            if (this.blinkPhase) {
               if (this.savedScrollY > 0) {
                  arrowSprites.draw(g, 0, offsetX + this.viewWidth / 2, offsetY + 1, -16777199, 0);
               }
               if (this.savedScrollY + DisplayInfo.height < this.map.pixelHeight) {
                  arrowSprites.draw(g, 1, offsetX + this.viewWidth / 2, offsetY + this.viewHeight - 1, -16777183, 0);
               }
               if (this.savedScrollX > 0) {
                  arrowSprites.draw(g, 2, offsetX + 1, offsetY + this.viewHeight / 2 - 1, -16777210, 0);
               }
               if (this.savedScrollX + DisplayInfo.width < this.map.pixelWidth) {
                  arrowSprites.draw(g, 3, offsetX + this.viewWidth - 1, offsetY + this.viewHeight / 2 - 1, -16777206, 0);
               }
            }
         } else if (this.viewMode == 1) {
           drawCursor(g);
         }

         if (this.viewMode != 3) {
            drawPanel(g);
         }
         // System button frame 2 shows in modes 0 and 1, and frame 3 in every state except MENU.
         if (this.viewMode == 1 || this.viewMode == 0) {
            Game.systemButtons.draw(g, 2, 1, DisplayInfo.height - 1, -16777180, 0);
         }
         drawScore(g);
         if (state != STATE_MENU) {
            Game.systemButtons.draw(g, 3, DisplayInfo.width - 1, DisplayInfo.height - 1, -16777176, 0);
         }
      }
      Engine.drawOverlay(g);
   }

   /**
    * Two passes: animate each active unit, then update each active effect.
    */
   private void updateSprites() {
      int i = 0;
      while(true) {
         if (i < this.units.length) {
            if (this.units[i].active) {
               this.units[i].animate();
            }
            i++;
         } else {
            i = 0;
            while(true) {
               while(i >= this.effects.length) {
                  return;
               }

               if (this.effects[i].active) {
                  this.effects[i].update();
               }
               i++;
            }
         }
      }
   }

   /**
    * Scans forward from the current selection, wrapping after the last item, for an action with
    * stock, and returns the start if none has any. With 8 items, selection 6 and stock only at 1,
    * it visits 6, 7, 0, 1 and returns 1.
    */
   private int nextAvailableAction() {
      int i;
      int itemStart = i = this.itemSelector.getSelected();
      while (actionCounts[i] <= 0) {
         if (i++ >= this.itemSelector.itemCount - 1) {
            i = 0;
         }
         if (i == itemStart) {
            return itemStart;
         }
      }
      return i;
   }

   /**
    * What the select key does depends on the mode: 0 opens the cursor, 1 places the action, and 2
    * and 3 return to the panel, with 3 also starting the timer.
    */
   private void handleSelect() {
      if (this.viewMode != 3 && this.viewMode != 2) {
         if (this.viewMode == 0) {
            int selected = this.itemSelector.getSelected();
            // Actions 2, 5 and 7 open the cursor one row higher: with viewY 0, centerY 160 and
            // 16-pixel tiles the row is 10, or 9 for those.
            int offset = (selected != 2 && selected != 7 && selected != 5) ? 0 : 1;
            if (actionCounts[selected] <= 0) {
               Pacer.vibrate(200);
               return;
            }
            this.viewMode = 1;
            this.cursorCol = (viewX + DisplayInfo.centerX) / this.map.tileWidth;
            this.cursorRow = ((viewY + DisplayInfo.centerY) / this.map.tileHeight) - offset;
         } else if (this.viewMode == 1) {
            if (canPlaceAction(this.itemSelector.getSelected(), this.cursorCol, this.cursorRow)) {
               actionCounts[this.itemSelector.getSelected()]--;
               // Keeps the camera where it is after placing, since mode 2 moves toward
               // savedScroll.
               this.savedScrollX = viewX;
               this.savedScrollY = viewY;
               int[] values = new int[]{this.itemSelector.getSelected(), this.cursorCol, this.cursorRow};
               this.placedActions = Engine.appendRow(this.placedActions, this.placedActions.length, values);
               this.viewMode = 2;
               return;
            }
            Pacer.vibrate(200);
         }
      } else {
         if (this.viewMode == 3) {
            this.timer.start();
         }
         this.itemSelector.setSelected(nextAvailableAction());
         this.viewMode = 0;
      }
   }

   private static void enterMenu() {
      state = STATE_MENU;
   }

   /**
    * Mode 0 goes to free scroll and mode 1 back to the panel; modes 2 and 3 are left only through
    * handleSelect.
    */
   private void cycleMode() {
      if (this.viewMode != 2 && this.viewMode != 3) {
         if (this.viewMode == 0) {
            this.viewMode = 2;
         } else if (this.viewMode == 1) {
            this.viewMode = 0;
         }
      }
   }

   /**
    * Scroll modes move the camera target by one tile, and scrollCamera clamps it; mode 1 moves the
    * cursor and keeps it inside the map.
    */
   private void moveCursorUp() {
      if (this.viewMode == 2 || this.viewMode == 3) {
         this.savedScrollY = viewY - this.moveStepY;
      } else if (this.viewMode == 1) {
         this.cursorRow = Math.max(this.cursorRow - 1, 0);
      }
   }

   private void moveCursorDown() {
      if (this.viewMode == 2 || this.viewMode == 3) {
         this.savedScrollY = viewY + this.moveStepY;
      } else if (this.viewMode == 1) {
         this.cursorRow = Math.min(this.cursorRow + 1, this.map.rows - 1);
      }
   }

   private void moveCursorLeft() {
      if (this.viewMode == 2 || this.viewMode == 3) {
         this.savedScrollX = viewX - this.moveStepX;
      } else if (this.viewMode == 1) {
         // The cursor column stays between 1 and columns - 2.
         this.cursorCol = Math.max(this.cursorCol - 1, 1);
      } else if (this.viewMode == 0) {
         // In mode 0, left and right change the HUD selection.
         this.itemSelector.setSelected(this.itemSelector.getSelected() - 1);
      }
   }

   private void moveCursorRight() {
      if (this.viewMode == 2 || this.viewMode == 3) {
         this.savedScrollX = viewX + this.moveStepX;
      } else if (this.viewMode == 1) {
         this.cursorCol = Math.min(this.cursorCol + 1, this.map.columns - 2);
      } else if (this.viewMode == 0) {
         this.itemSelector.setSelected(this.itemSelector.getSelected() + 1);
      }
   }

   /**
    * Events are read only while Game.mode is 0, which the key callbacks set.
    */
   private void processInput() throws Exception {
      if (Game.mode == 0) {
         processKeyEvents();
      }
   }

   /**
    * Each event row holds a key code, an event type and a counter that this loop increments after
    * each pass. It handles events of type -1002 on every pass, and events of type -1003 only on
    * their first pass.
    */
   private void processKeyEvents() throws Exception {
      for (int e = 0; e < EventLoop.events.length; e++) {

         int keyCode = EventLoop.events[e][0];
         if (EventLoop.events[e][1] == -1002 || (EventLoop.events[e][1] == -1003 && EventLoop.events[e][2] == 0)) {
            // Keys 5 and 53 select on their first pass only; any other key, or a later pass of
            // those two, goes to the movement branch.
            if ((keyCode != 5 && keyCode != 53) || EventLoop.events[e][2] != 0) {
               // Held keys repeat on every other tick
               if ((EventLoop.events[e][1] == -1002 && EventLoop.events[e][2] == 0) || EventLoop.events[e][2] % 2 == 0) {
                  // Count 0 is even, so the first pass always moves. Each direction accepts two
                  // key codes.
                  if (keyCode == 12288 || keyCode == 50) {
                     moveCursorUp();
                  } else if (keyCode == 16384 || keyCode == 56) {
                     moveCursorDown();
                  } else if (keyCode == 4096 || keyCode == 52) {
                     moveCursorLeft();
                  } else if (keyCode == 8192 || keyCode == 54) {
                     moveCursorRight();
                  }
               }
            } else {
               handleSelect();
            }

            // Keys 6 and 7 act only on their first pass and only while playing.
            if (EventLoop.events[e][2] == 0 && state == STATE_PLAYING) {

                if (keyCode == 6) {
                    cycleMode();
                }

                if (keyCode == 7) {
                    enterMenu();
                }
            }

            EventLoop.events[e][2]++;
         }
      }
      EventLoop.compact();
   }

   /**
    * Switches input back to key mode and queues the press for processKeyEvents.
    */
   public final void onKeyPressed(int keyCode) {
      Game.mode = 0;
      EventLoop.keyPressed(keyCode);
   }

   public final void onKeyReleased(int keyCode) {
      Game.mode = 0;
      EventLoop.keyReleased(keyCode);
   }
}
