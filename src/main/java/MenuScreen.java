/*
 * A modal list box drawn over the screen below it. showMenu builds and sizes the box, then show()
 * runs it: a loop of update and redraw every 100 ms until a key chooses an entry or backs out,
 * after which the box closes and result is returned. The update method reads the EventLoop rows,
 * moves the selection and keeps it scrolled into view. The render method draws the labels clipped
 * to the view. The event queue is cleared before the box opens and again after it closes.
 */
import javax.microedition.lcdui.Graphics;

/**
 * A list box: up and down move the selection, fire chooses it, and the left soft key, where the
 * box shows one, goes back with -1.
 */
public final class MenuScreen extends BackgroundTiles {

    /**
     * Shared by every menu and set through setColors; until then each is 0.
     */
    private static int textColor;
    private static int selectedColor;
    private static int frameColor;
    private String[] labels;
    private int[] actions;
    private int selected;
    private int lineHeight;
    private boolean open;
    private boolean done;
    private int result;

    public static void setColors(int text, int selectedText, int frame) {
        textColor = text;
        selectedColor = selectedText;
        frameColor = frame;
    }

    /**
     * Sizes the box to at most w x h with whole lines; with wrap on it shrinks to its labels.
     */
    private MenuScreen(String title, String[] labels, int[] actions, int x, int y, int w, int h, int boxStyle, int alignment, boolean wrap, int leftSoftKey, int rightSoftKey, int defaultResult) throws Exception {
        initDefaults();
        initResources();
        this.boxStyle = boxStyle;
        this.alignment = alignment;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.defaultResult = defaultResult;
        this.labels = labels;
        this.actions = actions;
        // Clamps the default into the labels, e.g. defaultResult 5 with 3 labels gives 2; with no
        // labels the result is 0.
        selected = Math.max(0, Math.min(defaultResult, labels.length - 1));
        result = -1;
        lineHeight = TextUtil.getLineHeight() + 2;
        int frame = padLeft + padRight + borderWidth + 10;
        if (title != null) {
            titleText = TextUtil.splitLines(title.toUpperCase(), w - frame);
            titleHeight = TextUtil.measureHeight(titleText) + titleGap;
        }
        contentHeight = labels.length * lineHeight;
        // Whole lines only and at least one, e.g. h 100, pads 4 and 4, titleHeight 20 and
        // lineHeight 14 give 72 / 14 = 5 lines, so 70.
        viewHeight = Math.max(lineHeight, (h - padTop - padBottom - titleHeight) / lineHeight * lineHeight);
        if (wrap) {
            // With wrap, a short list shrinks the box, e.g. 3 labels of 14 give 42.
            viewHeight = Math.max(lineHeight, Math.min(viewHeight, contentHeight));
        }
        scrollable = contentHeight > viewHeight;
        int boxH = viewHeight + padTop + padBottom + titleHeight;
        int[] at = computeBounds(x, y, w, boxH);
        setBounds(at[0], at[1], w, boxH);
        initPosition();
    }

    /**
     * Returns the chosen action, or the index when actions is null, or -1 when left by the soft
     * key.
     */
    public static int showMenu(String title, String[] labels, int[] actions, int x, int y, int w, int h, int boxStyle, int alignment, boolean wrap, int leftSoftKey, int rightSoftKey, int defaultResult) throws Exception {
        MenuScreen menu = new MenuScreen(title, labels, actions, x, y, w, h, boxStyle, alignment, wrap, leftSoftKey, rightSoftKey, defaultResult);
        menu.show();
        return menu.result;
    }

    public static int showChoice(String title, int[] textIds, int x, int y, int w, int h, int boxStyle, int alignment, int leftSoftKey, int rightSoftKey, int defaultResult) throws Exception {
        return showMenu(title, Engine.toTexts(textIds, 0), null, x, y, w, h, boxStyle, alignment, true, leftSoftKey, rightSoftKey, defaultResult);
    }

    public static int showList(String title, String[] items, int x, int y, int w, int h, int boxStyle, int alignment, int leftSoftKey, int rightSoftKey, int defaultResult) throws Exception {
        return showMenu(title, items, null, x, y, w, h, boxStyle, alignment, false, leftSoftKey, rightSoftKey, defaultResult);
    }

    public final void run() throws Exception {
        EventLoop.clear();
        running = true;
        prepare();
        open = true;
        do {
            Pacer.frameStart();
            update();
            redraw();
            Pacer.waitFrame(100);
        } while (!done);
        // Cleared before release so the closing frames draw only the shrinking box.
        open = false;
        release();
        running = false;
        EventLoop.clear();
    }

    // Acts on each key once, on the pass that first sees it.
    public final void update() throws Exception {
        for (int i = 0; i < EventLoop.events.length; i++) {
            int[] event = EventLoop.events[i];
            if (event[2] == 0) {
                int key = event[0];
                // Up or the digit 2 (char code 50); down is 8 (56), fire is 5 (53), and 6 is the
                // left soft key as DisplayInfo maps it.
                if ((key == 12288 || key == 50) && labels.length > 0) {
                    // Wraps to the end, e.g. 0 with 3 labels gives (0 + 2) % 3 = 2.
                    selected = (selected + labels.length - 1) % labels.length;
                } else if ((key == 16384 || key == 56) && labels.length > 0) {
                    selected = (selected + 1) % labels.length;
                } else if ((key == 5 || key == 53) && labels.length > 0) {
                    result = actions != null ? actions[selected] : selected;
                    done = true;
                } else if (key == 6 && leftSoftKey != -1) {
                    result = -1;
                    done = true;
                }
            }
            // Every row is counted on each pass, so a held key acts once and compact can drop it
            // after release.
            event[2]++;
        }
        EventLoop.compact();
        // Scrolls just enough to show the selected line, e.g. selected 4, lineHeight 14,
        // viewHeight 42: 70 > 0 + 42, so scrollClip becomes 28.
        if (selected * lineHeight < scrollClip) {
            scrollClip = selected * lineHeight;
        } else if ((selected + 1) * lineHeight > scrollClip + viewHeight) {
            scrollClip = (selected + 1) * lineHeight - viewHeight;
        }
        // The base update clamps scrollClip into the content.
        super.update();
    }

    public final void render(Graphics g) throws Exception {
        drawBackground(g);
        if (open) {
            // Keeps scrolled lines outside the view from being drawn.
            TextUtil.setClipRect(boxX, textY, boxWidth, viewHeight);
            for (int i = 0; i < labels.length; i++) {
                int y = textY + i * lineHeight - scrollClip;
                if (i == selected) {
                    g.setClip(boxX, textY, boxWidth, viewHeight);
                    g.setColor(frameColor);
                    g.drawRect(boxX + padLeft, y, boxWidth - padLeft - padRight - 1, lineHeight - 1);
                }
                TextUtil.setColor(i == selected ? selectedColor : textColor);
                TextUtil.drawText(g, textX, y + 1, textAnchor, labels[i]);
            }
            // Puts back the plain colour so the title is not drawn in the selected colour.
            TextUtil.setColor(textColor);
            drawContent(g);
        }
    }
}
