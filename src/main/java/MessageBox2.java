/*
 * Shows a modal text box with an optional uppercased title and an animated icon, and returns a
 * result code chosen by the key that closes it. The constructor wraps title and body to the width,
 * sizes the box to whole lines and, when the body is taller than the area, sets scrollRange as the
 * scroll limit. The static helpers build a box, call show and return result; run drives the frame
 * loop, in which update polls keys and render draws the scrolled text until a closing key sets
 * done.
 */
import javax.microedition.lcdui.Graphics;

public final class MessageBox2 extends BackgroundTiles {
    public int leftResult;
    public int topResult;
    public int rightResult;
    private String text;
    private boolean done;
    private boolean wrap;
    private int lineHeight;
    private int scrollOffset;
    private int scrollRange;
    /**
     * Set to 1 while preparing, 3 while the frame loop runs and 2 after it ends; render draws the
     * text and icon only in 3.
     */
    private int state;
    /**
     * Starts as defaultResult and is replaced when a key closes the box; a value of -3 in
     * leftResult, topResult or rightResult stops the matching key from closing.
     */
    private int result;
    private Sprite icon;
    private int[] iconFrames;
    /**
     * Index into iconFrames, or the frame number itself when iconFrames is null; render advances
     * it once per call and wraps it to 0.
     */
    private int frameIndex;

    private MessageBox2(String title, String body, int x, int y, int w, int h, int boxStyle, int alignment, boolean wrap, int leftSoftKey, int rightSoftKey, int defaultResult, int leftResult, int topResult, int rightResult, Sprite icon, int[] iconFrames) throws Exception {
        this.icon = icon;
        this.iconFrames = iconFrames;
        if (title != null) {
            title = title.toUpperCase();
        }
        initDefaults();
        initResources();
        this.boxStyle = boxStyle;
        this.alignment = alignment;
        result = defaultResult;
        this.leftSoftKey = leftSoftKey;
        this.rightSoftKey = rightSoftKey;
        this.defaultResult = defaultResult;
        this.leftResult = leftResult;
        this.topResult = topResult;
        this.rightResult = rightResult;
        this.wrap = wrap;
        lineHeight = TextUtil.measureHeight(" ");
        // The icon reserves its first frame's height plus 6 pixels of gap below the text; with no
        // icon nothing is reserved.
        int iconHeight = this.icon != null ? this.icon.frameHeight(0) + 5 + 1 : 0;
        int textAreaWidth = w - padLeft - padRight - borderWidth - 10;
        titleHeight = 0;
        maxTextWidth = textAreaWidth;
        textHeight = 0;
        if (title != null) {
            titleText = TextUtil.splitLines(title, textAreaWidth);
            titleHeight = TextUtil.measureHeight(titleText) + titleGap;
        }
        // Round the available height down to whole lines
        int textAreaHeight = (h - padTop - padBottom - titleHeight - iconHeight) / lineHeight * lineHeight;
        text = TextUtil.splitLines(body, textAreaWidth);
        textHeight = TextUtil.measureHeight(text);
        scrollOffset = 0;
        // A body shorter than one line still gets one line plus 2 pixels, so the box never
        // collapses; the text area gets the same floor below.
        if (textHeight < lineHeight) {
            textHeight = lineHeight + 2;
        }
        if (textAreaHeight < lineHeight) {
            textAreaHeight = lineHeight + 2;
        }
        // With wrap on, the box shrinks to fit the text: height to the text height, and width to
        // maxTextWidth plus 2 when maxTextWidth, which starts equal to the area width, has dropped
        // below it.
        if (this.wrap) {
            if (textHeight < textAreaHeight) {
                textAreaHeight = textHeight;
            }
            if (maxTextWidth < textAreaWidth) {
                textAreaWidth = maxTextWidth + 2;
            }
        }
        int totalW = textAreaWidth + padLeft + padRight + borderWidth + 10;
        int totalH = textAreaHeight + padTop + padBottom + titleHeight + iconHeight;
        // Example: lineHeight 12, h 100, pads 10 and 10, title 20 and no icon give
        // (100-20-20)/12*12 = 60; an 8-line body of 96 pixels then scrolls with scrollRange 36.
        // Without this branch scrollRange stays 0, so scrollDown never moves.
        if (textHeight > textAreaHeight) {
            scrollable = true;
            contentHeight = textHeight;
            viewHeight = textAreaHeight;
            scrollClip = 0;
            scrollRange = contentHeight - viewHeight;
        }
        // computeBounds places the box from x, y and the computed size; w and h only limit the
        // text area and are not the final size.
        int[] box = computeBounds(x, y, totalW, totalH);
        setBounds(box[0], box[1], totalW, totalH);
        initPosition();
    }

    public static int createMessage(String title, String body, int x, int y, int w, int h,
                                    int boxStyle, int alignment, boolean wrap, int leftSoftKey, int rightSoftKey, int defaultResult) throws Exception {
        // Left result -1, top and right -2, no icon; result is read after show returns, so it
        // holds what a closing key set, or defaultResult.
        MessageBox2 box = new MessageBox2(title, body, x, y, w, h, boxStyle, alignment, wrap, leftSoftKey, rightSoftKey, defaultResult, -1, -2, -2, null, null);
        box.show();
        return box.result;
    }

    public static int showMessage(String title, String body, int x, int y, int w, int h,
                                  int boxStyle, int alignment) throws Exception {
        // Like createMessage but always wrapping, with both soft keys -1 and a default result of
        // 0.
        MessageBox2 box = new MessageBox2(title, body, x, y, w, h, boxStyle, alignment, true, -1, -1, 0, -1, -2, -2, null, null);
        box.show();
        return box.result;
    }

    /**
     * Events are cleared before and after so keys from earlier screens, or left at close, are not
     * handled by this box. A failing frame is printed and the loop goes on, paced by
     * Pacer.waitFrame(100), until done is set.
     */
    public final void run() throws Exception {
        EventLoop.clear();
        running = true;
        state = 1;
        prepare();
        state = 3;
        do {
            try {
                Pacer.frameStart();
                update();
                redraw();
            } catch (Exception e) {
                e.printStackTrace();
            }
            Pacer.waitFrame(100);
        } while (!done);
        state = 2;
        release();
        running = false;
        EventLoop.clear();
    }

    private void scrollUp() {
        // Moves up one line and stops at 0, for example 36, 24, 12, 0.
        scrollOffset -= lineHeight;
        if (scrollOffset < 0) {
            scrollOffset = 0;
        }
    }

    private void scrollDown() {
        // Steps down by one line until the offset reaches scrollRange (0 if the text fits); update
        // clamps the drawn offset to scrollRange.
        if (scrollOffset < scrollRange) {
            scrollOffset += lineHeight;
        }
    }

    public final void update() throws Exception {
        pollKeys();
        // Stores the offset clamped to scrollRange: with a range of 30 the offset can reach 36
        // after three steps, but 30 is stored.
        scrollClip = Math.min(scrollRange, scrollOffset);
        super.update();
    }

    public final void render(Graphics g) throws Exception {
        TextUtil.setColor(Palette.colors[0]);
        TextUtil.setClipRect(0, 0, DisplayInfo.width, DisplayInfo.height);
        super.drawBackground(g);
        if (state == 3) {
            // Clips to the box width from textY down to the inner bottom edge, so scrolled lines
            // outside the text area are cut off.
            TextUtil.setClipRect(boxX, textY, boxWidth, boxY + boxHeight - padBottom - textY);
            int textDrawX = 0;
            int textDrawY = 0;
            // Alignments 1, 4 and 7 draw 5 pixels left of textX, 2, 5 and 8 draw 5 pixels right,
            // 0, 3 and 6 use textX; any other value leaves the position at 0,0.
            if (alignment == 1 || alignment == 4 || alignment == 7) {
                textDrawX = textX - 5;
                textDrawY = textY - scrollOffset;
            } else if (alignment == 0 || alignment == 3 || alignment == 6) {
                textDrawX = textX;
                textDrawY = textY - scrollOffset;
            } else if (alignment == 2 || alignment == 5 || alignment == 8) {
                textDrawX = textX + 5;
                textDrawY = textY - scrollOffset;
            }
            TextUtil.drawText(g, textDrawX, textDrawY, textAnchor, text);
            if (icon != null) {
                int iconX = boxX + boxWidth / 2;
                // The icon sits centred, 5 pixels below the last text line, and scrolls with the
                // text.
                int iconY = textY - scrollOffset + textHeight + 5;
                int frameId = iconFrames != null ? iconFrames[frameIndex] : frameIndex;
                icon.draw(g, frameId, iconX, iconY, -16777199, 0);
                int totalFrames = iconFrames != null ? iconFrames.length : icon.frameCount;
                if (++frameIndex >= totalFrames) {
                    frameIndex = 0;
                }
            }
            drawContent(g);
        }
        // Restores a full-screen clip so later drawing is not cut to the text area.
        g.setClip(0, 0, DisplayInfo.width, DisplayInfo.height);
    }

    private void handleKeys() throws Exception {
        // Each event row holds the key at [0], the event kind at [1] and a handled count at [2].
        for (int i = 0; i < EventLoop.events.length; ++i) {
            int key = EventLoop.events[i][0];
            if (DisplayInfo.isFlipped()) {
                // Map the 4/6 keys onto 2/8
                if (key == 4096 || key == 54) {
                    key = 56;
                } else if (key == 8192 || key == 52) {
                    key = 50;
                }
            }
            // Only the first event of a key may close the box; later ones only scroll
            if ((EventLoop.events[i][1] != -1002 && EventLoop.events[i][1] != -1003) || EventLoop.events[i][2] != 0) {
                // Kind -1002 scrolls and bumps the count; -1003 scrolls without counting; other
                // kinds do nothing here.
                if (EventLoop.events[i][1] == -1002) {
                    switch (key) {
                        case 12288:
                        case 50:
                            scrollUp();
                            break;
                        case 16384:
                        case 56:
                            scrollDown();
                    }
                    EventLoop.events[i][2]++;
                } else if (EventLoop.events[i][1] == -1003) {
                    switch (key) {
                        case 12288:
                        case 50:
                            scrollUp();
                            break;
                        case 16384:
                        case 56:
                            scrollDown();
                    }
                }
            } else {
                // Keys 5 and 53 close with rightResult unless topResult is -3, key 7 with
                // rightResult unless it is -3, key 6 with leftResult unless it is -3; the up and
                // down keys scroll as in the branch above.
                switch (key) {
                    case 53:
                    case 5:
                        if (topResult != -3) {
                            result = rightResult;
                            done = true;
                        }
                        break;
                    case 7:
                        if (rightResult != -3) {
                            result = rightResult;
                            done = true;
                        }
                        break;
                    case 6:
                        if (leftResult != -3) {
                            result = leftResult;
                            done = true;
                        }
                        break;
                    case 12288:
                    case 50:
                        scrollUp();
                        break;
                    case 16384:
                    case 56:
                        scrollDown();
                }
                EventLoop.events[i][2]++;
            }
        }
        // All events are dropped after one pass, so each is handled by at most one update.
        EventLoop.clear();
    }

    private void pollKeys() throws Exception {
        // Keys are read only while Game.mode is 0; in any other mode a frame ignores input.
        if (Game.mode == 0) {
            handleKeys();
        }
    }
}
