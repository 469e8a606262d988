/*
 * Runs the application's front end. It loads fonts, texts, the two save records and the cover
 * images while a progress bar is drawn, shows two splash screens and a sound prompt, and then
 * repeats a frame loop until state becomes 7. The static state value is shared by render, which
 * picks what to draw from it, and by updateState, which in state 5 calls handleMenu. handleMenu
 * blocks inside MenuScreen or MessageBox2 dialogs and then sets the next state. Choosing to play
 * frees the cover images, runs a StageScene and reloads them afterwards.
 */
import javax.microedition.lcdui.Graphics;

public class Game extends GameBase {

    /**
     * The entries of mainMenuTexts and mainMenuActions pair up by position; buildMainMenu turns
     * the text ids into strings and later inserts more pairs into both lists.
     */
    private static final int[] mainMenuTexts = {5, 16, 6, 8};
    private static final int[] mainMenuActions = {0, 2, 3, 4};
    public static final int[] gameMenuTexts = {14, 15, 16, 6, 9};
    public static final int[] gameMenuActions = {0, 1, 2, 3, 4};
    public static final int[] yesNoIds = {3, 4};
    public static final int[] musicIds = {3, 4};
    public static final int[] linkIds = {3, 4};
    public static final int[] retryIds = {15, 9};
    /**
     * Selects both the render branch and the updateState branch. The values used here are 0
     * loading, 1 intro text, 2 sound prompt, 3 blank, 4 blinking prompt, 5 menu, 7 quit, and 8, 9
     * and 10 logo screens.
     */
    public static int mode;
    private static String[] menuItems;
    private static int[] menuActions;
    public static int currentStage;
    public static int totalScore;
    private static int state;
    public static Sprite studioLogo;
    public static Sprite artistLogo;
    public static Sprite controllerLogo;
    private static Sprite coverImage;
    public static Sprite titleImage;
    public static Sprite systemButtons;
    public static int[] progressBar;
    public static boolean musicEnabled;
    public static int margin;
    private String statusText;
    private boolean blinkOn;
    private int blinkPeriod;
    private int blinkCounter;
    public static int menuX;
    public static int menuY;
    public static int menuWidth;
    public static int menuHeight;
    public static int menuStyle;
    public static int menuAlignment;
    public static int clipX;
    public static int clipY;
    public static int clipWidth;
    public static int clipHeight;
    public static int padding;
    public static int offset;
    public static int gameMenuX;
    public static int gameMenuY;
    public static int gameMenuWidth;
    public static int gameMenuHeight;
    public static int gameMenuStyle;
    public static int gameMenuAlignment;


    public final void run() throws Exception {
        try {
            // Startup is order dependent. loadResources creates and reads the save records and
            // calls BackgroundTiles.load, and only then does initLayout run, because computeLayout
            // reads BackgroundTiles.tileSprite. initMenu then loads the cover images that
            // drawCover needs in states 2, 4 and 5.
            int s;
            state = 3;
            loadResources();
            initLayout();
            state = 0;
            initMenu();
            resetBlink();
            drawEnabled = true;
            Engine.fadeOut(this, 0);
            Pacer.frameStart();
            state = 1;
            statusText = TextUtil.splitLines(TextUtil.getText(0, 0), margin);
            Engine.fadeIn(this, 0);
            redraw();
            Pacer.sleep(2000L);
            Engine.fadeOut(this, 0);
            showScreen(8);
            showScreen(9);
            state = 2;
            statusText = new StringBuffer().append(TextUtil.getText(0, 1)).append("~~").append(TextUtil.getText(0, musicIds[1])).append(TextUtil.getText(0, musicIds[0])).toString();
            Engine.fadeIn(this, 0);
            redraw();
            TextUtil.setFont(Palette.fonts[0]);
            EventLoop.clear();
            // Index 0 of musicIds turns sound on and any other result turns it off; updateSound
            // then applies the flag.
            s = MenuScreen.showChoice(TextUtil.getText(0, 1), musicIds, clipX, clipY, clipWidth, clipHeight, padding, offset, -1, -1, 0);
            musicEnabled = (s == 0);
            updateSound();
            EventLoop.clear();
            redraw();
            state = 5;
            // Every frame advances the state, consumes the queued key events, compacts the queue
            // and redraws. The loop ends only when handleMenu or goNextStage leaves state at 7.
            do {
                Pacer.frameStart();
                updateState();
                processEvents();
                EventLoop.compact();
                redraw();
                Pacer.waitFrame(100);
            } while (state != 7);
            Pacer.frameStart();
            redraw();
            // The cover images are freed only after the final redraw, because every redraw in
            // states 2, 4 and 5 dereferences them.
            releaseImages();
            System.gc();
            Pacer.stopMusic();
            drawEnabled = false;
        } catch (Exception ex) {
            ex.printStackTrace();
            Engine.showAlert(ex.toString(), "Game run", 10000);
            drawEnabled = true;
            DisplayInfo.refresh();
            Pacer.sleep(10000L);
        }
    }

    /**
     * Sets state s so the next redraw draws that logo, fades it in, holds it for two seconds and
     * fades out again.
     */
    private void showScreen(int s) {
        Game.state = s;
        Engine.fadeIn(this, 0);
        redraw();
        Pacer.sleep(2000L);
        Engine.fadeOut(this, 0);
    }

    private void loadResources() throws Exception {
        TextUtil.loadFont(Palette.fonts[0]);
        // loadSaveData runs before readSaveData so that records 0 and 1 exist on a first start,
        // when the store is empty.
        loadSaveData();
        readSaveData();
        TextUtil.loadTexts(TextUtil.openTexts(""));
        statusText = TextUtil.getText(0, 13);
        TextUtil.setFont(Palette.fonts[0]);
        BackgroundTiles.load();
    }

    private static void loadCoverImages() throws Exception {
        Engine.advanceProgress();
        // The sprite loaded from zeemoteSearching.is is not kept in any field.
        coverImage = ResourceLoader.loadSprite("coverTreches.si");
        titleImage = ResourceLoader.loadSprite("coverTitle.si");
        studioLogo = ResourceLoader.loadSprite("digitalJokers.si");
        artistLogo = ResourceLoader.loadSprite("calle13.si");
        controllerLogo = ResourceLoader.loadSprite("zeemoteLogo.si");
        ResourceLoader.loadSprite("zeemoteSearching.is");
        coverImage.prepare();
        titleImage.prepare();
        Engine.advanceProgress();
    }

    private void initMenu() throws Exception {
        System.gc();
        state = 0;
        // The progress bar is inset by a twentieth of the width on each side. For example, a width
        // of 240 gives x 12 and length 216, with a height of 6, centred vertically.
        int i = DisplayInfo.width / 20;
        progressBar = Engine.createProgressBar(i, DisplayInfo.centerY, DisplayInfo.width - 2 * i, 6, Engine.shadeColor(36798975, -150), 36798975, 20);
        drawEnabled = true;
        Engine.advanceProgress();
        TextUtil.loadFont(Palette.fonts[0]);
        // Startup makes five advanceProgress calls, counting the two in loadCoverImages, against
        // the progress value of -1 and total of 4 set in initLayout.
        TextUtil.loadFont(Palette.fonts[1]);
        Engine.advanceProgress();
        loadCoverImages();
        Engine.advanceProgress();
        systemButtons = ResourceLoader.loadSprite("systemButtons.is");
        drawEnabled = false;
    }

    private void initLayout() throws Exception {
        int i = DisplayInfo.width / 10;
        // The text wrap width leaves a tenth of the screen on each side. For example, a width of
        // 240 gives 240 - 2*24 = 192.
        margin = DisplayInfo.width - 2 * i;
        Engine.progress = -1;
        Engine.progressTotal = 4;
        Pacer.init();
        computeLayout();
    }

    private static void computeLayout() throws Exception {
        MenuScreen.setColors(0, 24235, 24235);
        menuX = DisplayInfo.centerX;
        // The menu is centred horizontally and sits one background tile above the bottom edge. On
        // a 240x320 screen it is 160 wide and 213 high.
        menuY = DisplayInfo.height - BackgroundTiles.tileSprite.frameHeight(0);
        menuWidth = 2 * DisplayInfo.width / 3;
        menuHeight = 2 * DisplayInfo.height / 3;
        menuStyle = 6;
        menuAlignment = 0;
        // The clip, padding and offset values copy the menu box. Dialogs in run and handleMenu
        // take one set or the other, so the two sets can be changed independently.
        clipX = menuX;
        clipY = menuY;
        clipWidth = menuWidth;
        clipHeight = menuHeight;
        padding = menuStyle;
        offset = menuAlignment;
        // The in-game menu is anchored at the bottom-right pixel of the screen.
        gameMenuX = DisplayInfo.width - 1;
        gameMenuY = DisplayInfo.height - 1;
        gameMenuWidth = menuWidth;
        gameMenuHeight = menuHeight;
        gameMenuStyle = 8;
        gameMenuAlignment = 0;
    }

    // Creates the two save records (stage, score) on first start.
    private static void loadSaveData() throws Exception {
        RecordStore.open();
        if (RecordStore.count() == 0) {
            currentStage = 0;
            totalScore = 0;
            // Each add creates an empty record that the next set fills, so the stage is written to
            // index 0 and the score to index 1. These are the indices used by readSaveData,
            // saveData and checkProgress.
            RecordStore.add("".getBytes());
            RecordStore.set(0, Integer.toString(currentStage).getBytes());
            RecordStore.add("".getBytes());
            RecordStore.set(1, Integer.toString(totalScore).getBytes());
        }
    }

    private void resetBlink() {
        // In state 4 updateState toggles blinkOn every blinkPeriod calls, so the prompt changes
        // between shown and hidden every 10 frames.
        blinkOn = false;
        blinkPeriod = 10;
    }

    private static void releaseImages() {
        // The fields are nulled after release so that a second call, from goNextStage and then
        // again at the end of run, skips images that are already gone.
        if (coverImage != null) {
            ResourceLoader.release(coverImage);
            coverImage = null;
        }
        if (titleImage != null) {
            ResourceLoader.release(titleImage);
            titleImage = null;
        }
        if (controllerLogo != null) {
            ResourceLoader.release(controllerLogo);
            controllerLogo = null;
        }
        if (studioLogo != null) {
            ResourceLoader.release(studioLogo);
            studioLogo = null;
        }
        ResourceLoader.releaseAll();
        System.gc();
    }

    private static void readSaveData() throws Exception {
        // Records hold decimal strings as written by saveData; a non-numeric record throws from
        // parseInt.
        currentStage = Integer.parseInt(new String(RecordStore.get(0)));
        totalScore = Integer.parseInt(new String(RecordStore.get(1)));
    }

    public static void saveData() throws Exception {
        RecordStore.set(0, Integer.toString(currentStage).getBytes());
        RecordStore.set(1, Integer.toString(totalScore).getBytes());
    }

    private static void buildMainMenu() throws Exception {
        // Menu positions are built by insertion. If insertAt places a value at the given index,
        // the actions end up as [1,0,2,3,4]; a positive score gives [1,0,5,2,3,4]. With a score of
        // 0 and two level-list entries the result is [1,0,2,3,100,101,4].
        menuItems = Engine.toTexts(mainMenuTexts, 0);
        menuActions = mainMenuActions;
        menuItems = Engine.insertAt(menuItems, 0, TextUtil.getText(0, 11));
        menuActions = Engine.insertAt(menuActions, 0, 1);
        if (totalScore > 0) {
            menuItems = Engine.insertAt(menuItems, 2, TextUtil.getText(0, 7));
            menuActions = Engine.insertAt(menuActions, 2, 5);
        }
        if (LevelList.count() > 0) {
            for (int i = 0; i < LevelList.count(); i++) {
                menuItems = Engine.insertAt(menuItems, 4 + i, LevelList.getName(i));
                menuActions = Engine.insertAt(menuActions, 4 + i, 100 + i);
            }
        }
    }

    private void handleMenu() throws Exception {
        buildMainMenu();
        TextUtil.setFont(Palette.fonts[0]);
        // r is the chosen action value, not a list position. A value of -1 is handled by the exit
        // confirmation below.
        int r = MenuScreen.showMenu(null, menuItems, menuActions, clipX, clipY, clipWidth, clipHeight, padding, offset, true, 2, -1, 0);
        switch (r) {
            case 0:
                currentStage = 0;
                EventLoop.clear();
                goNextStage();
                break;
            case -1:
                TextUtil.setFont(Palette.fonts[0]);
                int s = MenuScreen.showChoice(TextUtil.getText(0, 2), yesNoIds, clipX, clipY, clipWidth, clipHeight, padding, offset, 2, -1, 0);
                if (s == 0) {
                    // State 7 ends the frame loop in run.
                    state = 7;
                } else {
                    state = 5;
                }
                break;
            case 1: {
                // The stage list is bounded by the saved stage in record 0, not by currentStage.
                int max = Integer.parseInt(new String(RecordStore.get(0)));
                String[] stageNames = new String[max + 1];
                int i = 0;
                // The list is built from the highest stage down. For max 3 it reads "23 3", "23
                // 2", "23 1" and then text 24 for stage 0. Choosing position m = 1 gives
                // currentStage 3 - 1 = 2, which matches the label k.
                int k = stageNames.length - 1;
                while (i < stageNames.length) {
                    if (k == 0) {
                        stageNames[i] = TextUtil.getText(0, 24);
                    } else {
                        stageNames[i] = new StringBuffer().append(TextUtil.getText(0, 23)).append(" ").append(k).toString();
                    }
                    i++;
                    k--;
                }
                int m = MenuScreen.showList(TextUtil.getText(0, 11), stageNames, clipX, clipY, clipWidth, clipHeight, padding, offset, 2, -1, 0);
                if (m != -1) {
                    currentStage = max - m;
                    EventLoop.clear();
                    goNextStage();
                }
                break;
            }
            case 2: {
                TextUtil.setFont(Palette.fonts[0]);
                MessageBox2.showMessage(TextUtil.getText(0, 16), TextUtil.getText(0, 17), menuX, menuY, menuWidth, menuHeight, menuStyle, menuAlignment);
                state = 5;
                break;
            }
            case 3:
                TextUtil.setFont(Palette.fonts[0]);
                int t = MenuScreen.showChoice(TextUtil.getText(0, 1), musicIds, menuX, menuY, menuWidth, menuHeight, menuStyle, menuAlignment, 2, -1, 0);
                musicEnabled = (t == 0);
                updateSound();
                state = 5;
                break;
            case 4: {
                TextUtil.setFont(Palette.fonts[0]);
                String version = AppLink.midlet.getAppProperty("MIDlet-Version");
                // The MIDlet-Version application property is joined to the about text with "~", in
                // the same way as the other multi-line messages here.
                String about = new StringBuffer().append(version).append("~").append(TextUtil.getText(0, 10)).toString();
                MessageBox2.showMessage(TextUtil.getText(0, 8), about, menuX, menuY, menuWidth, menuHeight, menuStyle, menuAlignment);
                state = 5;
                break;
            }
            case 5: {
                TextUtil.setFont(Palette.fonts[0]);
                String scoreStr = new StringBuffer().append(totalScore).toString();
                MessageBox2.showMessage(TextUtil.getText(0, 7), scoreStr, menuX, menuY, menuWidth, menuHeight, menuStyle, menuAlignment);
                // This branch does not set state; it remains 5, so the menu is shown again on the
                // next frame.
                break;
            }
            case 6:
                state = 5;
                break;
            case 7:
                TextUtil.setFont(Palette.fonts[0]);
                state = 5;
                break;
            default:
                break;
        }
        // Actions from 100 upwards are the entries of the level list.
        if (r >= 100) {
            int index = r - 100;
            TextUtil.setFont(Palette.fonts[0]);
            // Only choice 0 opens the link. Any other answer leaves state at 5, so the menu
            // returns.
            int u = MenuScreen.showChoice(LevelList.getPrompt(index), linkIds, clipX, clipY, clipWidth, clipHeight, padding, offset, 2, -1, 0);
            if (u == 0) {
                String path = LevelList.getLink(index);
                // When openLink reports true, the application quits through state 7.
                if (Pacer.openLink(path)) {
                    state = 7;
                } else {
                    state = 5;
                }
            }
        }
    }

    public static void updateSound() throws Exception {
        // The single musicEnabled flag controls both the music and the sound effects. Music is
        // started only when the flag is on.
        Pacer.setMusicEnabled(musicEnabled);
        if (musicEnabled) {
            Pacer.playMusic(Palette.tracks[0], true);
        }
        Pacer.setSoundEnabled(musicEnabled);
    }

    private void goNextStage() throws Exception {
        // The cover images are freed and music is stopped before the stage runs. suppressRedraw is
        // set after the constructor, because the constructor resets it to false.
        releaseImages();
        System.gc();
        Pacer.stopMusic();
        drawEnabled = false;
        StageScene stage = new StageScene();
        StageScene.suppressRedraw = true;
        stage.play();
        EventLoop.clear();
        System.gc();
        TextUtil.setFont(Palette.fonts[0]);
        // releaseImages nulled the cover images, so they must be reloaded before the redraw in
        // state 5. Otherwise drawCover would dereference null.
        if (state != 7) {
            loadCoverImages();
            updateSound();
            drawEnabled = true;
            state = 5;
            redraw();
        }
    }

    private void updateState() throws Exception {
        switch (state) {
            case 4: {
                // The counter is reset to 0 at each toggle, so the modulo test fires every
                // blinkPeriod calls.
                blinkCounter += 1;
                if (blinkCounter % blinkPeriod == 0) {
                    blinkCounter = 0;
                    blinkOn = !blinkOn;
                }
                break;
            }
            case 5:
                // handleMenu blocks in its dialogs, so frames in state 5 advance only after the
                // user has made a choice.
                handleMenu();
                break;
            default:
                break;
        }
    }

    private static void drawCover(Graphics g) {
        Engine.clear(g, 0);
        // The gradient covers a strip as tall as the cover image at the bottom of the screen, in
        // height/5 bands. The cover is drawn at the bottom centre and the title 5 pixels from the
        // top.
        int bands = DisplayInfo.height / 5;
        Engine.fillGradient(g, 0, DisplayInfo.height - coverImage.frameHeight(0), DisplayInfo.width, coverImage.frameHeight(0), bands, 0, 3784959);
        coverImage.draw(g, 0, DisplayInfo.centerX, DisplayInfo.height, -16777183, 0);
        titleImage.draw(g, 0, DisplayInfo.centerX, 5, -16777199, 0);
    }

    public final void render(Graphics g) throws Exception {
        // While the engine is paused, only the paused screen is drawn; otherwise the overlay is
        // drawn after every state.
        if (!Engine.paused) {
            switch (state) {
                case 0: {
                    Engine.clear(g, 591877);
                    TextUtil.drawText(g, DisplayInfo.centerX, DisplayInfo.centerY - TextUtil.getLineHeight() - 1, -16777213, statusText);
                    Engine.drawProgress(g, progressBar, Engine.progress, Engine.progressTotal, false);
                    g.setColor(0);
                    break;
                }
                case 1:
                    Engine.clear(g, 0);
                    TextUtil.drawText(g, DisplayInfo.centerX, DisplayInfo.centerY, -16777213, statusText);
                    break;
                case 2:
                    Engine.clear(g, 0);
                    drawCover(g);
                    break;
                case 3:
                    Engine.clear(g, 0);
                    break;
                case 4:
                    drawCover(g);
                    if (blinkOn) {
                        int y = DisplayInfo.height - 3;
                        TextUtil.resetLayout();
                        TextUtil.drawText(g, DisplayInfo.centerX, y, -16777183, TextUtil.getText(0, 12));
                    }
                    break;
                case 5:
                    drawCover(g);
                    break;
                case 7:
                    g.setColor(0);
                    g.fillRect(0, 0, DisplayInfo.width, DisplayInfo.height);
                    break;
                case 8:
                    Engine.clear(g, 16777215);
                    studioLogo.draw(g, 0, DisplayInfo.centerX, DisplayInfo.centerY, -16777213, 0);
                    break;
                case 9:
                    Engine.clear(g, 591877);
                    artistLogo.draw(g, 0, DisplayInfo.centerX, DisplayInfo.centerY, -16777213, 0);
                    break;
                case 10:
                    Engine.clear(g, 16777215);
                    controllerLogo.draw(g, 0, DisplayInfo.centerX, DisplayInfo.centerY, -16777213, 0);
                    break;
                default:
                    break;
            }
            Engine.drawOverlay(g);
            return;
        }
        Engine.drawPaused(g);
    }

    public static void processEvents() throws Exception {
        // Each event row holds the code at [0], the type at [1] and a counter at [2]. Type -1002
        // events have their counter increased. Any -1003 event clears the whole queue, and in
        // state 4 it moves to the menu when the code is 5 or 53, the MIDP key code for the 5 key.
        for (int i = 0; i < EventLoop.events.length; i++) {
            int code = EventLoop.events[i][0];
            int type = EventLoop.events[i][1];
            if (type == -1002) {
                EventLoop.events[i][2]++;
            } else if (type == -1003) {
                if ((code == 5 || code == 53) && state == 4) {
                    state = 5;
                }
                EventLoop.clear();
            }
        }
    }

    public final void onKeyPressed(int key) {
        // Key callbacks only queue events; processEvents consumes them on the frame loop.
        EventLoop.keyPressed(key);
    }

    public final void onKeyReleased(int key) {
        EventLoop.keyReleased(key);
    }
}
