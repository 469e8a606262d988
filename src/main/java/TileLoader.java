import java.io.DataInputStream;
import javax.microedition.lcdui.Graphics;

/**
 * Reads a stage file into its map and objects and draws the map's tiles. The stage file holds
 * bytes columns, rows, units, units required, then the time in seconds as a 16-bit number, the
 * tile of each cell row by row, the terrain of each cell, an object count and {type, column, row}
 * for each object.
 */
public class TileLoader {

    public int[][] objects;
    public LevelMap map;
    private Sprite tiles;
    private int viewX;
    private int viewY;
    private int viewWidth;
    private int viewHeight;

    public TileLoader(String levelFile, String tilesFile, int viewWidth, int viewHeight) throws Exception {
        this.viewWidth = viewWidth;
        this.viewHeight = viewHeight;
        tiles = ResourceLoader.loadSprite(tilesFile);
        DataInputStream in = new DataInputStream(ResourceLoader.open(levelFile));
        int columns = in.readUnsignedByte();
        int rows = in.readUnsignedByte();
        LevelScreen.unitCount = in.readUnsignedByte();
        LevelScreen.requiredCount = in.readUnsignedByte();
        LevelScreen.timeLimit = in.readUnsignedShort();
        byte[] cells = new byte[columns * rows];
        in.readFully(cells);
        byte[] terrain = new byte[columns * rows];
        in.readFully(terrain);
        objects = new int[in.readUnsignedByte()][3];
        for (int i = 0; i < objects.length; i++) {
            for (int j = 0; j < 3; j++) {
                objects[i][j] = in.readUnsignedByte();
            }
        }
        in.close();
        map = new LevelMap(columns, rows, tiles.frameWidth(0), tiles.frameHeight(0), cells, terrain);
    }

    // The map pixel shown at the view's top left corner.
    public void setView(int x, int y) {
        viewX = x;
        viewY = y;
    }

    // Draws the cells in view; tile 0 is empty.
    public void draw(Graphics g) {
        int left = LevelScreen.offsetX - viewX;
        int top = LevelScreen.offsetY - viewY;
        int firstColumn = Math.max(0, viewX / map.tileWidth);
        int lastColumn = Math.min(map.columns - 1, (viewX + viewWidth) / map.tileWidth);
        int firstRow = Math.max(0, viewY / map.tileHeight);
        int lastRow = Math.min(map.rows - 1, (viewY + viewHeight) / map.tileHeight);
        for (int r = firstRow; r <= lastRow; r++) {
            for (int c = firstColumn; c <= lastColumn; c++) {
                int tile = map.getTile(c, r);
                if (tile != 0) {
                    tiles.draw(g, tile, left + c * map.tileWidth, top + r * map.tileHeight, 0xFF000000 | Graphics.TOP | Graphics.LEFT, 0);
                }
            }
        }
    }
}
