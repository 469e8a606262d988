import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Graphics;

// Drawing helpers, fades, the loading progress and the array helpers of the game.
public class Engine {

    private static final int FADE_STEPS = 4;
    public static boolean paused;
    public static int progress;
    public static int progressTotal;
    private static int fadeLevel;
    private static int fadeColor;

    // Counts one loading step and shows it.
    public static void advanceProgress() {
        progress++;
        DisplayInfo.refresh();
    }

    // A bar is {x, y, w, h, back colour, front colour, segments}.
    public static int[] createProgressBar(int x, int y, int w, int h, int back, int front, int segments) {
        return new int[]{x, y, w, h, back, front, segments};
    }

    // Fills the bar in whole segments for step of steps; outlined draws a frame around it.
    public static void drawProgress(Graphics g, int[] bar, int step, int steps, boolean outlined) {
        g.setColor(bar[4]);
        g.fillRect(bar[0], bar[1], bar[2], bar[3]);
        int done = steps > 0 ? Math.max(0, Math.min(step, steps)) * bar[6] / steps : 0;
        g.setColor(bar[5]);
        g.fillRect(bar[0], bar[1], bar[2] * done / bar[6], bar[3]);
        if (outlined) {
            g.drawRect(bar[0], bar[1], bar[2] - 1, bar[3] - 1);
        }
    }

    // Adds delta to each of red, green and blue, kept within 0..255.
    public static int shadeColor(int color, int delta) {
        int result = 0;
        for (int shift = 0; shift <= 16; shift += 8) {
            int c = ((color >> shift) & 0xFF) + delta;
            result |= Math.max(0, Math.min(255, c)) << shift;
        }
        return result;
    }

    public static void clear(Graphics g, int color) {
        g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
        g.setColor(color);
        g.fillRect(0, 0, DisplayInfo.width, DisplayInfo.height);
    }

    // Horizontal bands from colour "from" at the top to "to" at the bottom.
    public static void fillGradient(Graphics g, int x, int y, int w, int h, int bands, int from, int to) {
        if (bands < 1) {
            bands = 1;
        }
        for (int i = 0; i < bands; i++) {
            int color = 0;
            for (int shift = 0; shift <= 16; shift += 8) {
                int a = (from >> shift) & 0xFF;
                int b = (to >> shift) & 0xFF;
                color |= (a + (b - a) * i / bands) << shift;
            }
            g.setColor(color);
            int top = y + h * i / bands;
            g.fillRect(x, top, w, y + h * (i + 1) / bands - top);
        }
    }

    // Shows the screen coming out of the colour.
    public static void fadeIn(GameBase screen, int color) {
        fadeColor = color;
        for (fadeLevel = FADE_STEPS; fadeLevel >= 0; fadeLevel--) {
            screen.redraw();
            Pacer.sleep(40);
        }
        fadeLevel = 0;
    }

    // Covers the screen with the colour; the next redraw shows the screen again.
    public static void fadeOut(GameBase screen, int color) {
        fadeColor = color;
        for (fadeLevel = 0; fadeLevel <= FADE_STEPS; fadeLevel++) {
            screen.redraw();
            Pacer.sleep(40);
        }
        fadeLevel = 0;
    }

    // Ends a screen's paint: lays the fade colour over it.
    public static void drawOverlay(Graphics g) {
        g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
        if (fadeLevel >= FADE_STEPS) {
            g.setColor(fadeColor);
            g.fillRect(0, 0, DisplayInfo.width, DisplayInfo.height);
        } else if (fadeLevel > 0) {
            int[] row = new int[DisplayInfo.width];
            int argb = (fadeLevel * 255 / FADE_STEPS) << 24 | (fadeColor & 0xFFFFFF);
            for (int i = 0; i < row.length; i++) {
                row[i] = argb;
            }
            for (int y = 0; y < DisplayInfo.height; y++) {
                g.drawRGB(row, 0, row.length, 0, y, row.length, 1, true);
            }
        }
    }

    // The paused screen: two bars in the middle of a black screen.
    public static void drawPaused(Graphics g) {
        clear(g, 0);
        int h = DisplayInfo.height / 6;
        int w = h / 3;
        g.setColor(0xFFFFFF);
        g.fillRect(DisplayInfo.centerX - 2 * w, DisplayInfo.centerY - h / 2, w, h);
        g.fillRect(DisplayInfo.centerX + w, DisplayInfo.centerY - h / 2, w, h);
    }

    public static void showAlert(String text, String title, int ms) {
        Alert alert = new Alert(title, text, null, AlertType.ERROR);
        alert.setTimeout(ms);
        Display.getDisplay(AppLink.midlet).setCurrent(alert, DisplayInfo.screen);
    }

    public static String[] toTexts(int[] ids, int group) {
        String[] texts = new String[ids.length];
        for (int i = 0; i < ids.length; i++) {
            texts[i] = TextUtil.getText(group, ids[i]);
        }
        return texts;
    }

    // Copies items into result, which is one longer, with value at index (at the end when past it).
    private static Object[] insert(Object[] items, Object[] result, int index, Object value) {
        index = Math.min(index, items.length);
        System.arraycopy(items, 0, result, 0, index);
        result[index] = value;
        System.arraycopy(items, index, result, index + 1, items.length - index);
        return result;
    }

    public static String[] insertAt(String[] items, int index, String value) {
        return (String[]) insert(items, new String[items.length + 1], index, value);
    }

    public static int[] insertAt(int[] items, int index, int value) {
        index = Math.min(index, items.length);
        int[] result = new int[items.length + 1];
        System.arraycopy(items, 0, result, 0, index);
        result[index] = value;
        System.arraycopy(items, index, result, index + 1, items.length - index);
        return result;
    }

    public static int[][] appendRow(int[][] rows, int index, int[] row) {
        return (int[][]) insert(rows, new int[rows.length + 1][], index, row);
    }

    public static EffectSprite[] appendEffect(EffectSprite[] effects, int index, EffectSprite effect) {
        return (EffectSprite[]) insert(effects, new EffectSprite[effects.length + 1], index, effect);
    }
}
