import javax.microedition.lcdui.Graphics;

/**
 * A screen of the game. The newest screen is the current one: DisplayInfo paints it and hands it
 * the keys. dispose() gives the display back to the screen that was current before it.
 */
public class GameBase {

    public static GameBase current;
    public GameBase below;
    public boolean drawEnabled = true;
    public boolean needsRedraw;

    public GameBase() {
        below = current;
        current = this;
    }

    public void run() throws Exception {
    }

    // Runs the screen while it is the current one, then gives the display back.
    public final void execute() throws Exception {
        current = this;
        try {
            run();
        } finally {
            dispose();
        }
    }

    public final void show() throws Exception {
        execute();
        if (below != null) {
            below.redraw();
        }
    }

    public void dispose() {
        if (current == this) {
            current = below;
        }
    }

    // Paints the current screen now.
    public final void redraw() {
        DisplayInfo.refresh();
    }

    public void render(Graphics g) throws Exception {
    }

    public void onKeyPressed(int key) {
        EventLoop.keyPressed(key);
    }

    public void onKeyReleased(int key) {
        EventLoop.keyReleased(key);
    }
}
