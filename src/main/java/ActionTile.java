import javax.microedition.lcdui.Graphics;

/**
 * An object drawn at its cell: an action box (types 2-8, boxActions.is), a gate (10-12,
 * gateIcons.is) or a switch or lever (13-21, switches.is). A collected box rises for a few frames,
 * then collected goes false.
 */
public class ActionTile {

    private static final int COLLECT_FRAMES = 6;
    public boolean active = true;
    public boolean collected;
    public int type;
    public int col;
    public int row;
    private LevelScreen screen;
    private int rise;

    public ActionTile(LevelScreen screen, int type, int col, int row) {
        this.screen = screen;
        this.type = type;
        this.col = col;
        this.row = row;
    }

    public void update() {
        if (collected && ++rise >= COLLECT_FRAMES) {
            collected = false;
        }
    }

    public void draw(Graphics g) {
        int x = col * screen.map.tileWidth + screen.map.anchorX - LevelScreen.viewX;
        int y = row * screen.map.tileHeight + screen.map.anchorY - LevelScreen.viewY - rise * 2;
        int anchor = 0xFF000000 | Graphics.VCENTER | Graphics.HCENTER;
        if (type < 10) {
            LevelScreen.boxActionSprites.draw(g, type - 2, x, y, anchor, 0);
        } else if (type < 13) {
            LevelScreen.gateIconSprites.draw(g, type - 10, x, y, anchor, 0);
        } else {
            LevelScreen.switchSprites.draw(g, type - 13, x, y, anchor, 0);
        }
    }
}
