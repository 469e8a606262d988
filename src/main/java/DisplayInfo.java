import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The one full-screen Canvas of the game: it paints the current screen and hands it the keys as
 * the game's key codes.
 */
public class DisplayInfo extends Canvas {

    public static DisplayInfo screen;
    public static int width;
    public static int height;
    public static int centerX;
    public static int centerY;

    public DisplayInfo() {
        setFullScreenMode(true);
        screen = this;
        measure(getWidth(), getHeight());
    }

    private static void measure(int w, int h) {
        width = w;
        height = h;
        centerX = w / 2;
        centerY = h / 2;
    }

    protected void sizeChanged(int w, int h) {
        measure(w, h);
    }

    // A screen wider than it is tall is turned on its side.
    public static boolean isFlipped() {
        return width > height;
    }

    public static void refresh() {
        if (screen != null) {
            screen.repaint();
            screen.serviceRepaints();
        }
    }

    // Paints the current screen when its drawing is enabled, or once when it asks for a redraw.
    protected void paint(Graphics g) {
        GameBase s = GameBase.current;
        if (s != null && (s.drawEnabled || s.needsRedraw)) {
            s.needsRedraw = false;
            try {
                s.render(g);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
    }

    protected void keyPressed(int keyCode) {
        GameBase s = GameBase.current;
        if (s != null) {
            s.onKeyPressed(toGameKey(keyCode));
        }
    }

    protected void keyReleased(int keyCode) {
        GameBase s = GameBase.current;
        if (s != null) {
            s.onKeyReleased(toGameKey(keyCode));
        }
    }

    // Digits keep their character codes; soft keys become 6 and 7, arrows and fire the game's codes.
    private int toGameKey(int keyCode) {
        if (keyCode > 0) {
            return keyCode;
        }
        if (keyCode == -6 || keyCode == -7) {
            return -keyCode;
        }
        switch (getGameAction(keyCode)) {
            case UP:
                return 12288;
            case DOWN:
                return 16384;
            case LEFT:
                return 4096;
            case RIGHT:
                return 8192;
            case FIRE:
                return 5;
            default:
                return keyCode;
        }
    }
}
