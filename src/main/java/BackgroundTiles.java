import javax.microedition.lcdui.Graphics;

/**
 * A box drawn over the screen below it: its background is tiled from tileSprite inside a border,
 * with a title at the top and the soft key icons of Game.systemButtons at the screen's bottom
 * corners. The box opens and closes over a few frames.
 */
public class BackgroundTiles extends GameBase {

    private static final int OPEN_STEPS = 4;
    public static Sprite tileSprite;
    public int boxStyle;
    public int alignment;
    public int leftSoftKey;
    public int rightSoftKey;
    public int defaultResult;
    public int padLeft;
    public int padRight;
    public int padTop;
    public int padBottom;
    public int borderWidth;
    public String titleText;
    public int titleHeight;
    public int titleGap;
    public int maxTextWidth;
    public int textHeight;
    public boolean scrollable;
    public int contentHeight;
    public int viewHeight;
    public int scrollClip;
    public boolean running;
    public int boxX;
    public int boxY;
    public int boxWidth;
    public int boxHeight;
    public int textX;
    public int textY;
    // The anchor that the text lines are drawn with.
    public int textAnchor;
    private int openStep;

    public static void load() throws Exception {
        tileSprite = ResourceLoader.loadSprite("boxTiles.is");
    }

    public void initDefaults() {
        padLeft = 4;
        padRight = 4;
        padTop = 4;
        padBottom = 4;
        borderWidth = 2;
        titleGap = 4;
        leftSoftKey = -1;
        rightSoftKey = -1;
        scrollable = false;
        scrollClip = 0;
    }

    public void initResources() {
        tileSprite.prepare();
    }

    // The top left corner of a w x h box centred on x with its bottom at y, kept on the screen.
    public int[] computeBounds(int x, int y, int w, int h) {
        int left = Math.max(0, Math.min(x - w / 2, DisplayInfo.width - w));
        int top = Math.max(0, Math.min(y - h, DisplayInfo.height - h));
        return new int[]{left, top};
    }

    /**
     * Places the box and its text. The alignment's column (alignment % 3) puts the text in the
     * middle, at the left or at the right of the box.
     */
    public void setBounds(int x, int y, int w, int h) {
        boxX = x;
        boxY = y;
        boxWidth = w;
        boxHeight = h;
        textY = y + padTop + titleHeight;
        switch (alignment % 3) {
            case 1:
                textX = x + padLeft + borderWidth + 5;
                textAnchor = 0xFF000000 | Graphics.TOP | Graphics.LEFT;
                break;
            case 2:
                textX = x + w - padRight - borderWidth - 5;
                textAnchor = 0xFF000000 | Graphics.TOP | Graphics.RIGHT;
                break;
            default:
                textX = x + w / 2;
                textAnchor = 0xFF000000 | Graphics.TOP | Graphics.HCENTER;
                break;
        }
    }

    public void initPosition() {
        openStep = 0;
    }

    public void prepare() {
        while (openStep < OPEN_STEPS) {
            openStep++;
            redraw();
            Pacer.sleep(30);
        }
    }

    public void release() {
        while (openStep > 0) {
            openStep--;
            redraw();
            Pacer.sleep(30);
        }
    }

    // Keeps the scrolled offset inside the content.
    public void update() throws Exception {
        scrollClip = Math.max(0, Math.min(scrollClip, contentHeight - viewHeight));
    }

    // The screen below, then the box as far as it is open; boxStyle rounds its corners. The text
    // font and colour that the screen below sets are put back for the box.
    public void drawBackground(Graphics g) throws Exception {
        if (below != null) {
            javax.microedition.lcdui.Font font = TextUtil.font;
            int color = TextUtil.color;
            below.render(g);
            TextUtil.font = font;
            TextUtil.color = color;
        }
        int h = boxHeight * openStep / OPEN_STEPS;
        int y = boxY + (boxHeight - h) / 2;
        g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
        g.setColor(0);
        g.fillRoundRect(boxX, y, boxWidth, h, boxStyle, boxStyle);
        g.setClip(boxX + borderWidth, y + borderWidth, boxWidth - 2 * borderWidth, h - 2 * borderWidth);
        int tw = tileSprite.frameWidth(0);
        int th = tileSprite.frameHeight(0);
        for (int ty = y; ty < y + h; ty += th) {
            for (int tx = boxX; tx < boxX + boxWidth; tx += tw) {
                tileSprite.draw(g, 0, tx, ty, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
            }
        }
        g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
    }

    // The title, the scroll bar and the soft key icons.
    public void drawContent(Graphics g) throws Exception {
        if (titleText != null) {
            TextUtil.setClipRect(boxX, boxY, boxWidth, boxHeight);
            TextUtil.drawText(g, boxX + boxWidth / 2, boxY + padTop, 0xFF000000 | Graphics.TOP | Graphics.HCENTER, titleText);
        }
        g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
        if (scrollable && contentHeight > 0) {
            int top = textY + viewHeight * scrollClip / contentHeight;
            g.setColor(0);
            g.fillRect(boxX + boxWidth - borderWidth - 3, top, 2, Math.max(2, viewHeight * viewHeight / contentHeight));
        }
        if (leftSoftKey >= 0) {
            Game.systemButtons.draw(g, leftSoftKey, 1, DisplayInfo.height - 1, 0xFF000000 | Graphics.BOTTOM | Graphics.LEFT, 0);
        }
        if (rightSoftKey >= 0) {
            Game.systemButtons.draw(g, rightSoftKey, DisplayInfo.width - 1, DisplayInfo.height - 1, 0xFF000000 | Graphics.BOTTOM | Graphics.RIGHT, 0);
        }
    }
}
