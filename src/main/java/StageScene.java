/*
 * Plays stages one after another. Each outer pass loads the level file named after
 * Game.currentStage, runs it through LevelScreen and reads its statistics. checkProgress then
 * updates the save, score and stage and chooses an ending phase. The inner frame loop runs that
 * phase until phaseDone: a rain animation for stage type 0, a score summary, or a final message
 * once the stage number reaches 46. Phases 1 and 3 set stageDone and end the run, while phase 2
 * only ends the phase, so the next stage loads. Game.goNextStage calls play, which frees every
 * stage sprite afterwards.
 */
import javax.microedition.lcdui.Graphics;

public final class StageScene extends GameBase {

    /**
     * stageDone ends the outer stage loop in run and phaseDone ends the inner frame loop. Both are
     * static so that finishPhase and updatePhase can set them.
     */
    public static boolean stageDone;
    public static boolean phaseDone;

    /**
     * When true, the frame loop skips redraw. initPhase clears it for every phase.
     */
    public static boolean suppressRedraw;
    private int stageType;
    private int phase;
    /**
     * Holds the LevelScreen statistics: [0] stage type, [1] a value divided by 60 into minutes,
     * and [2] the bonus count.
     */
    private int[] stageInfo;
    private LevelScreen stageData;
    private static Sprite endingsSprite;
    private int yOffset;
    private int rainCount;
    private int[][] drops;
    private int minutes;
    private int bonus;

    public StageScene() throws Exception {
        suppressRedraw = false;
    }

    public final void run() throws Exception {
        EventLoop.clear();
        // render draws endingsSprite in every phase, so it is loaded once before either loop
        // starts.
        loadEndings();
        resetStage();
        drawEnabled = true;
        do {
            loadStage();
            initPhase();
            do {
                Pacer.frameStart();
                updatePhase();
                if (!suppressRedraw) {
                    redraw();
                }
                Pacer.waitFrame(100);
            } while (!phaseDone);
        } while (!stageDone);
        suppressRedraw = false;
        Engine.fadeOut(this, 0);
        System.gc();
    }

    private static void loadEndings() throws Exception {
        endingsSprite = ResourceLoader.loadSprite("stageEndings.is");
    }

    private void resetStage() {
        stageDone = false;
        phase = 0;
    }

    private void initPhase() {
        suppressRedraw = false;
        phaseDone = false;
        drawEnabled = true;
        switch (phase) {
            case 1:
                yOffset = 0;
                rainCount = DisplayInfo.width / 10;
                // The number of drops is a tenth of the width, for example 24 drops on a 240-wide
                // screen.
                drops = new int[rainCount][4];
                initDrops();
                break;
            default:
                break;
        }
    }

    public final void play() throws Exception {
        execute();
        // Releases the LevelScreen static sprites and the endings sprite after the scene has
        // ended, and nulls every one of these fields.
        releaseSprites();
    }

    private static void releaseSprites() {
        ResourceLoader.release(LevelScreen.actionSprites);
        ResourceLoader.release(LevelScreen.arrowSprites);
        ResourceLoader.release(LevelScreen.actionToDoSprites);
        ResourceLoader.release(LevelScreen.boxActionSprites);
        ResourceLoader.release(LevelScreen.effectSprites);
        ResourceLoader.release(LevelScreen.switchSprites);
        ResourceLoader.release(LevelScreen.gateIconSprites);
        ResourceLoader.release(LevelScreen.enterSprites);
        ResourceLoader.release(LevelScreen.exitSprites);
        ResourceLoader.release(endingsSprite);
        ResourceLoader.release(LevelScreen.tileBgSprites);
        LevelScreen.actionSprites = null;
        LevelScreen.arrowSprites = null;
        LevelScreen.actionToDoSprites = null;
        LevelScreen.boxActionSprites = null;
        LevelScreen.effectSprites = null;
        LevelScreen.switchSprites = null;
        LevelScreen.gateIconSprites = null;
        LevelScreen.enterSprites = null;
        LevelScreen.exitSprites = null;
        endingsSprite = null;
        LevelScreen.tileBgSprites = null;
    }

    // Each drop holds x, y, drawn length and speed.
    private void resetDrop(int index) {
        // Speed and drawn length start equal, between a tenth of centerY and centerY. Each drop
        // starts below the bottom edge, by up to centerY plus its length, and rises from there.
        // For a 320-high screen, lengths fall within 16 to 160 and starting y from 320 plus len.
        int len = Pacer.random(DisplayInfo.centerY / 10, DisplayInfo.centerY);
        drops[index][3] = len;
        drops[index][2] = len;
        drops[index][0] = Pacer.random(0, DisplayInfo.width);
        drops[index][1] = Pacer.random(DisplayInfo.height, DisplayInfo.height + DisplayInfo.centerY) + drops[index][3];
    }

    private void initDrops() {
        for (int i = 0; i < drops.length; i++) {
            resetDrop(i);
        }
    }

    private void moveDrops() {
        for (int i = 0; i < drops.length; i++) {
            // A drop is respawned once y plus its speed is negative, which means its whole line is
            // above the top edge while length equals speed. Otherwise it rises by its speed each
            // frame.
            if (drops[i][1] + drops[i][3] < 0) {
                resetDrop(i);
            } else {
                drops[i][1] -= drops[i][3];
            }
        }
    }

    private void drawDrops(Graphics g) {
        g.setColor(16777215);
        for (int i = 0; i < drops.length; i++) {
            // Each drop is a vertical line running from y down to y plus its length.
            g.drawLine(drops[i][0], drops[i][1], drops[i][0], drops[i][1] + drops[i][2]);
        }
    }

    private void loadStage() throws Exception {
        System.gc();
        EventLoop.clear();
        Engine.fadeOut(this, 0);
        drawEnabled = false;
        // The level file is the stage number plus ".bin", for example stage 7 loads "7.bin".
        String stageName = new StringBuffer().append(Game.currentStage).append(".bin").toString();
        stageData = new LevelScreen(stageName);
        stageData.runLevel();
        stageInfo = stageData.getStats();
        stageType = stageInfo[0];
        // Integer division drops the remainder, so a value of 150 gives 2 minutes.
        minutes = stageInfo[1] / 60;
        bonus = stageInfo[2];
        LevelScreen.stopAudio();
        // The LevelScreen is dropped as soon as its statistics have been copied, before
        // checkProgress and the ending phase.
        stageData = null;
        EventLoop.clear();
        checkProgress();
        System.gc();
    }

    private void checkProgress() throws Exception {
        int saved = Integer.parseInt(new String(RecordStore.get(0)));
        // The save is written only when the saved stage is behind currentStage. This check runs
        // before the stage is advanced below.
        if (saved < Game.currentStage) {
            Game.saveData();
        }
        if (stageType == 1) {
            // A completed stage adds 3 points per minute and 1000 per bonus; for example, 2
            // minutes and 1 bonus add 1006. Reaching stage 46 selects the final phase 3 and keeps
            // the stage at 45, the last stage index used here. Any other stage type leaves phase
            // as it was.
            Game.totalScore += 3 * minutes + 1000 * bonus;
            Game.currentStage++;
            phase = (Game.currentStage >= 46) ? 3 : 2;
            if (Game.currentStage >= 46) {
                Game.currentStage = 45;
            }
        } else if (stageType == 0) {
            phase = 1;
        }
    }

    private void updatePhase() throws Exception {
        TextUtil.setFont(Palette.fonts[0]);
        switch (phase) {
            case 1: {
                moveDrops();
                // The ending sprite moves down by centerY/10 each frame until it has passed the
                // bottom edge by its own height. On a 320-high screen with a 100-high frame that
                // is 420 / 16, about 27 frames, unless a key press ends it sooner.
                int limit = DisplayInfo.height + endingsSprite.frameHeight(0);
                if (yOffset < limit) {
                    yOffset += DisplayInfo.centerY / 10;
                } else {
                    stageDone = true;
                    phaseDone = true;
                }
                break;
            }
            case 2: {
                TextUtil.setFont(Palette.fonts[0]);
                String summary = buildSummary();
                MessageBox2.createMessage(null, summary, Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight,
                        Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
                // The message is built while phase is 2, so finishPhase ends only this phase and
                // the outer loop loads the next stage.
                finishPhase();
                break;
            }
            case 3: {
                TextUtil.setFont(Palette.fonts[0]);
                String gameOver = new StringBuffer().append(TextUtil.getText(0, 19)).append("~").append(TextUtil.getText(0, 12)).toString();
                MessageBox2.createMessage(null, gameOver, Game.menuX, Game.menuY, Game.menuWidth, Game.menuHeight,
                        Game.menuStyle, Game.menuAlignment, true, -1, -1, -1);
                // In phase 3, finishPhase also sets stageDone, so run ends and control returns to
                // Game.
                finishPhase();
                break;
            }
            default:
                break;
        }
        if (phase == 1) {
            handleEvents();
        }
    }

    private String buildSummary() throws Exception {
        String title = TextUtil.getText(0, 18);
        // The time line shows minutes*3 and the bonus line shows the count and bonus*1000, the
        // same parts checkProgress added. The total line shows the score after they were added.
        String timeLine = new StringBuffer().append(TextUtil.getText(0, 20)).append(" = ").append(Integer.toString(minutes * 3)).toString();
        String bonusLine = new StringBuffer().append(TextUtil.getText(0, 21)).append(bonus).append(" = ").append(Integer.toString(bonus * 1000)).toString();
        String scoreLine = new StringBuffer().append(TextUtil.getText(0, 7)).append(" = ").append(Game.totalScore).toString();
        return new StringBuffer().append(title).append("~")
                .append(timeLine).append("~")
                .append(bonusLine).append("~")
                .append(scoreLine).append("~")
                .append(TextUtil.getText(0, 12)).toString();
    }

    public final void render(Graphics g) throws Exception {
        // Each phase draws a different frame of the endings sprite: frame 0 scrolls over the rain,
        // frame 1 sits behind the summary and frame 2 sits behind the final message.
        switch (phase) {
            case 1: {
                TextUtil.setFont(Palette.fonts[0]);
                Engine.clear(g, 0);
                drawDrops(g);
                endingsSprite.draw(g, 0, DisplayInfo.centerX, yOffset, -16777183, 0);
                break;
            }
            case 2:
                TextUtil.setFont(Palette.fonts[0]);
                Engine.clear(g, 0);
                endingsSprite.draw(g, 1, DisplayInfo.centerX, DisplayInfo.centerY - 1, -16777183, 0);
                break;
            case 3:
                TextUtil.setFont(Palette.fonts[0]);
                Engine.clear(g, 0);
                endingsSprite.draw(g, 2, DisplayInfo.centerX, DisplayInfo.centerY, -16777183, 0);
                break;
            default:
                break;
        }
        Engine.drawOverlay(g);
    }

    private void finishPhase() throws Exception {
        phaseDone = true;
        // Phase 2 ends only the current phase; phases 1 and 3 end the whole stage loop. Clearing
        // the queue stops the finishing key from acting on the next stage.
        if (phase == 1 || phase == 3) {
            stageDone = true;
        }
        EventLoop.clear();
    }

    private void handleEvents() throws Exception {
        for (int i = 0; i < EventLoop.events.length; i++) {
            int code = EventLoop.events[i][0];
            int type = EventLoop.events[i][1];
            // A -1003 event counts only while its counter is still 0, and the counter is then
            // raised, so each such event acts at most once. Code 5 or 53 finishes the phase.
            if (type == -1002 || (type == -1003 && EventLoop.events[i][2] == 0)) {
                if (code == 5 || code == 53) {
                    finishPhase();
                }
                EventLoop.events[i][2] += 1;
            }
        }
    }

    public final void onKeyPressed(int key) {
        EventLoop.keyPressed(key);
    }

    public final void onKeyReleased(int key) {
        EventLoop.keyReleased(key);
    }
}
