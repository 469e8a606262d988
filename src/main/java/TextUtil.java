import java.io.InputStream;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * The game's texts and their drawing. The texts file is UTF-8, one text a line: line n of a group
 * is text n, and a line holding only "#" starts the next group. In a text '~' breaks the line.
 * A font is given as Font size | style and drawn in the device's proportional face.
 */
public class TextUtil {

    private static String[][] texts = new String[0][];
    private static Hashtable fonts = new Hashtable();
    static Font font = Font.getDefaultFont();
    private static final int LAYOUT_COLOR = 0xFFFFFF;
    static int color = LAYOUT_COLOR;
    private static int clipX;
    private static int clipY;
    private static int clipWidth = 10000;
    private static int clipHeight = 10000;

    public static void loadFont(int spec) {
        fonts.put(new Integer(spec), Font.getFont(Font.FACE_PROPORTIONAL, spec & 7, spec & 24));
    }

    public static void setFont(int spec) {
        if (fonts.get(new Integer(spec)) == null) {
            loadFont(spec);
        }
        font = (Font) fonts.get(new Integer(spec));
    }

    // Back to drawing in white over the whole screen.
    public static void resetLayout() {
        color = LAYOUT_COLOR;
        setClipRect(0, 0, DisplayInfo.width, DisplayInfo.height);
    }

    public static InputStream openTexts(String lang) {
        return TextUtil.class.getResourceAsStream("/texts" + lang + ".txt");
    }

    public static void loadTexts(InputStream in) throws Exception {
        String all = new String(ResourceLoader.readAll(in), "UTF-8");
        Vector groups = new Vector();
        Vector group = new Vector();
        int start = 0;
        while (start < all.length()) {
            int end = all.indexOf('\n', start);
            if (end < 0) {
                end = all.length();
            }
            String line = all.substring(start, end);
            if (line.endsWith("\r")) {
                line = line.substring(0, line.length() - 1);
            }
            if (line.equals("#")) {
                groups.addElement(group);
                group = new Vector();
            } else {
                group.addElement(line);
            }
            start = end + 1;
        }
        groups.addElement(group);
        texts = new String[groups.size()][];
        for (int i = 0; i < texts.length; i++) {
            Vector g = (Vector) groups.elementAt(i);
            texts[i] = new String[g.size()];
            g.copyInto(texts[i]);
        }
    }

    public static String getText(int group, int id) {
        return texts[group][id];
    }

    // Breaks the text with '~' where a line would grow wider than width.
    public static String splitLines(String text, int width) {
        StringBuffer result = new StringBuffer();
        StringBuffer line = new StringBuffer();
        int start = 0;
        while (start <= text.length()) {
            int end = start;
            while (end < text.length() && text.charAt(end) != ' ' && text.charAt(end) != '~') {
                end++;
            }
            String word = text.substring(start, end);
            if (line.length() > 0 && font.stringWidth(line.toString() + " " + word) > width) {
                result.append(line).append('~');
                line.setLength(0);
            } else if (line.length() > 0) {
                line.append(' ');
            }
            line.append(word);
            if (end < text.length() && text.charAt(end) == '~') {
                result.append(line).append('~');
                line.setLength(0);
            }
            start = end + 1;
        }
        return result.append(line).toString();
    }

    /**
     * Draws each '~' line under the other. The anchor's horizontal bits place each line; with
     * VCENTER or BOTTOM the whole block is centred on or ends at y.
     */
    public static void drawText(Graphics g, int x, int y, int anchor, String text) {
        g.setFont(font);
        g.setColor(color);
        g.setClip(clipX, clipY, clipWidth, clipHeight);
        if ((anchor & Graphics.VCENTER) != 0) {
            y -= measureHeight(text) / 2;
        } else if ((anchor & Graphics.BOTTOM) != 0) {
            y -= measureHeight(text);
        }
        int h = anchor & (Graphics.LEFT | Graphics.HCENTER | Graphics.RIGHT);
        int start = 0;
        while (start <= text.length()) {
            int end = text.indexOf('~', start);
            if (end < 0) {
                end = text.length();
            }
            g.drawString(text.substring(start, end), x, y, Graphics.TOP | (h != 0 ? h : Graphics.LEFT));
            y += getLineHeight();
            start = end + 1;
        }
    }

    public static int getLineHeight() {
        return font.getHeight();
    }

    // The height of the text's '~' lines.
    public static int measureHeight(String text) {
        int lines = 1;
        for (int i = text.indexOf('~'); i >= 0; i = text.indexOf('~', i + 1)) {
            lines++;
        }
        return lines * getLineHeight();
    }

    public static void setColor(int c) {
        color = c;
    }

    public static void setClipRect(int x, int y, int w, int h) {
        clipX = x;
        clipY = y;
        clipWidth = w;
        clipHeight = h;
    }
}
