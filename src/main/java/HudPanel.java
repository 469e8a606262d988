import javax.microedition.lcdui.Graphics;

/**
 * The action panel: a row of cells, one for each action with its icon and its stock from
 * LevelScreen.actionCounts. The selected cell is framed and kept in view.
 */
public class HudPanel {

    public int y;
    public int itemCount = 8;
    private int x;
    private int width;
    private int cellWidth;
    private int cellHeight;
    private Sprite icons;
    private int selected;
    private int first;
    private int cellColor;
    private int borderColor;
    private int selectedColor;
    private int textColor;
    private int emptyColor;

    public HudPanel(LevelScreen screen, int x, int y, int width, int height, int cellWidth, int cellHeight, Sprite icons) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.cellWidth = cellWidth;
        this.cellHeight = cellHeight;
        this.icons = icons;
    }

    // Colours of a cell, its border, the selection frame, the stock and a stock of none.
    public void setColors(int cell, int border, int selectedFrame, int text, int empty) {
        cellColor = cell;
        borderColor = border;
        selectedColor = selectedFrame;
        textColor = text;
        emptyColor = empty;
    }

    public int getSelected() {
        return selected;
    }

    // Wraps around at both ends.
    public void setSelected(int i) {
        selected = (i % itemCount + itemCount) % itemCount;
    }

    // Scrolls the cells so that the selected one is in view.
    public void update() {
        int visible = Math.max(1, width / cellWidth);
        if (selected < first) {
            first = selected;
        } else if (selected >= first + visible) {
            first = selected - visible + 1;
        }
    }

    public void draw(Graphics g) {
        int visible = Math.max(1, width / cellWidth);
        for (int i = first; i < itemCount && i < first + visible; i++) {
            int cx = x + (i - first) * cellWidth;
            int cy = y + 2;
            g.setColor(cellColor);
            g.fillRect(cx, cy, cellWidth - 1, cellHeight - 1);
            g.setColor(i == selected ? selectedColor : borderColor);
            g.drawRect(cx, cy, cellWidth - 2, cellHeight - 2);
            icons.draw(g, i, cx + cellWidth / 2, cy + cellHeight / 2, 0xFF000000 | Graphics.VCENTER | Graphics.HCENTER, 0);
            TextUtil.setColor(LevelScreen.actionCounts[i] > 0 ? textColor : emptyColor);
            TextUtil.drawText(g, cx + cellWidth - 2, cy + cellHeight - 1, 0xFF000000 | Graphics.BOTTOM | Graphics.RIGHT, Integer.toString(LevelScreen.actionCounts[i]));
        }
        TextUtil.resetLayout();
    }
}
