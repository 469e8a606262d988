/**
 * The cells of a stage: a picture tile and a terrain value for each. Cells outside the map read as
 * air with tile 0.
 */
public class LevelMap {

    public int pixelWidth;
    public int pixelHeight;
    public int tileWidth;
    public int tileHeight;
    public int columns;
    public int rows;
    // The middle of a cell, from its top left corner.
    public int anchorX;
    public int anchorY;
    private byte[] tiles;
    private byte[] terrain;

    public LevelMap(int columns, int rows, int tileWidth, int tileHeight, byte[] tiles, byte[] terrain) {
        this.columns = columns;
        this.rows = rows;
        this.tileWidth = tileWidth;
        this.tileHeight = tileHeight;
        this.tiles = tiles;
        this.terrain = terrain;
        pixelWidth = columns * tileWidth;
        pixelHeight = rows * tileHeight;
        anchorX = tileWidth / 2;
        anchorY = tileHeight / 2;
    }

    private boolean inside(int c, int r) {
        return c >= 0 && c < columns && r >= 0 && r < rows;
    }

    public int getTerrain(int c, int r) {
        return inside(c, r) ? terrain[r * columns + c] : 0;
    }

    public int getTile(int c, int r) {
        return inside(c, r) ? tiles[r * columns + c] : 0;
    }

    public void setTile(int c, int r, byte tile) {
        if (inside(c, r)) {
            tiles[r * columns + c] = tile;
        }
    }

    // The middle of the column that holds pixel x.
    public int alignX(int px) {
        return px / tileWidth * tileWidth + anchorX;
    }
}
