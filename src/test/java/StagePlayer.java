import java.lang.reflect.Method;
import java.nio.file.Files;

/**
 * Plays a stage frame by frame without pauses, in the test thread, with LevelScreen's own loading
 * and frame methods. Actions are placed as a player places them: panel, action, cursor, fire.
 */
public class StagePlayer {

    public final LevelScreen screen;

    // Starts a host that shows only the canvas and loads what Game would have loaded.
    public static void startHost() throws Exception {
        Harness.start(Files.createTempDirectory("stages").toFile(), "StageHost");
        TextUtil.loadTexts(TextUtil.openTexts(""));
        BackgroundTiles.load();
        Game.systemButtons = ResourceLoader.loadSprite("systemButtons.is");
        Game.progressBar = Engine.createProgressBar(0, 0, 10, 2, 0, 0, 20);
        // Answers "try again?" with no, so that a lost stage ends.
        Thread answer = new Thread() {
            public void run() {
                while (true) {
                    try {
                        if (GameBase.current instanceof MenuScreen && ((Boolean) Harness.get(GameBase.current, "open")).booleanValue()) {
                            Harness.press(Harness.DOWN);
                            Harness.press(Harness.FIRE);
                        }
                        Thread.sleep(50);
                    } catch (Exception ex) {
                        return;
                    }
                }
            }
        };
        answer.setDaemon(true);
        answer.start();
    }

    public StagePlayer(int stage) throws Exception {
        Game.currentStage = stage;
        screen = new LevelScreen(stage + ".bin");
        screen.drawEnabled = false;
        call("initSession");
        call("loadSprites");
        call("initLevel");
        call("loadMap");
        LevelScreen.state = 1;
    }

    public Object call(String name) throws Exception {
        Method m = LevelScreen.class.getDeclaredMethod(name);
        m.setAccessible(true);
        return m.invoke(screen);
    }

    public void set(String name, int value) throws Exception {
        java.lang.reflect.Field f = LevelScreen.class.getDeclaredField(name);
        f.setAccessible(true);
        f.setInt(screen, value);
    }

    // Fire from scrolling: the panel opens and the clock starts.
    public void openPanel() throws Exception {
        call("handleSelect");
    }

    public boolean canPlace(int action, int col, int row) throws Exception {
        Method m = LevelScreen.class.getDeclaredMethod("canPlaceAction", int.class, int.class, int.class);
        m.setAccessible(true);
        return ((Boolean) m.invoke(screen, action, col, row)).booleanValue();
    }

    /**
     * Picks the action in the panel and places it at the cell. Where stock or cell say no it
     * returns false before the screen would vibrate, which needs the game's MIDlet.
     */
    public boolean place(int action, int col, int row) throws Exception {
        if (LevelScreen.actionCounts[action] <= 0 || !canPlace(action, col, row)) {
            return false;
        }
        screen.viewMode = 0;
        screen.itemSelector.setSelected(action);
        call("handleSelect");
        set("cursorCol", col);
        set("cursorRow", row);
        call("handleSelect");
        boolean placed = screen.viewMode == 2;
        screen.viewMode = 0;
        return placed;
    }

    public void frame() throws Exception {
        call("updateFrame");
        call("updateSprites");
    }

    // Runs frames until the condition holds; false when the stage ends or maxFrames pass first.
    public boolean runUntil(Harness.Condition condition, int maxFrames) throws Exception {
        for (int i = 0; i < maxFrames && !done(); i++) {
            if (condition.met()) {
                return true;
            }
            frame();
        }
        return condition.met();
    }

    public boolean done() throws Exception {
        return ((Boolean) Harness.get(screen, "levelDone")).booleanValue();
    }

    /**
     * Runs the stage to its end, placing each {action, column, row} of the solution as soon as it
     * can be placed. Returns the result: 1 won, 0 lost.
     */
    public int play(int[][] solution) throws Exception {
        openPanel();
        boolean[] placed = new boolean[solution.length];
        while (!done()) {
            for (int i = 0; i < solution.length; i++) {
                if (!placed[i] && place(solution[i][0], solution[i][1], solution[i][2])) {
                    placed[i] = true;
                }
            }
            frame();
        }
        screen.dispose();
        return screen.result;
    }
}
