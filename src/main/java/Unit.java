import javax.microedition.lcdui.Graphics;

/**
 * A walker. x and y are 16.16 fixed point: x is the middle of the walker, y the top of the cell it
 * is in. It walks in its direction (2 is right), turns at walls and at the cells that
 * LevelScreen.heldCells holds, falls where its cell has no floor and dies after too deep a fall or
 * off the map. The placed actions give it the states 11, 14, 15, 18, 21, 22, 24, 25, 26 and 28.
 */
public class Unit {

    public static final int WALK = 10;
    public static final int FALL = 12;
    // Tiles that walkers lay: a bridge over a gap and the hole dug through a floor.
    public static final byte BRIDGE_TILE = 15;
    public static final byte HOLE_TILE = 16;
    private static final int WORK_TICKS = 8;
    private static final int WALK_SPEED = 2;
    private static final int CLIMB_SPEED = 2;
    private static final int FALL_SPEED = 4;
    private static final int DEADLY_FALL_ROWS = 4;
    private static Sprite frames;
    public boolean active;
    public boolean actionFinished;
    public int action;
    public int x;
    public int y;
    public int direction;
    private LevelScreen screen;
    private LevelMap map;
    private int ticks;
    private int startRow;
    private int startColumn;

    // The walker's frames come from name + ".is": 0-1 walk, 2 fall, 3-4 work, 5-6 climb, 7 exit.
    public Unit(LevelScreen screen, String name, LevelMap map) throws Exception {
        this.screen = screen;
        this.map = map;
        if (frames == null) {
            frames = ResourceLoader.loadSprite(name + ".is");
        }
    }

    public void spawn(int x, int y) {
        this.x = x;
        this.y = y;
        direction = 2;
        active = true;
        setAction(-1);
    }

    private int column() {
        return (x >> 16) / map.tileWidth;
    }

    private int row() {
        return (y >> 16) / map.tileHeight;
    }

    private int step() {
        return direction == 2 ? 1 : -1;
    }

    // A cell stands on a floor: closed gates (tiles 8, 9) and bridges do, open gates (7, 10) and
    // dug holes do not, other cells by their terrain (1, 2, 3, 8, 9, 10).
    public boolean hasFloor(int c, int r) {
        int tile = map.getTile(c, r);
        if (tile == 8 || tile == 9 || tile == BRIDGE_TILE) {
            return true;
        }
        if (tile == 7 || tile == 10 || tile == HOLE_TILE) {
            return false;
        }
        int terrain = map.getTerrain(c, r);
        return terrain == 1 || terrain == 2 || terrain == 3 || terrain >= 8 && terrain <= 10;
    }

    // Walls: the map's sides, rock and steps (terrain 7 and 5), closed switches (tiles 11, 13, 14)
    // and the cells that standing walkers hold.
    public boolean isBlocked(int c, int r) {
        if (c < 0 || c >= map.columns) {
            return true;
        }
        int tile = map.getTile(c, r);
        int terrain = map.getTerrain(c, r);
        if (terrain == 5 || terrain == 7 || tile == 11 || tile == 13 || tile == 14) {
            return true;
        }
        for (int i = 0; i < screen.heldCells.length; i++) {
            if (screen.heldCells[i][0] == c && screen.heldCells[i][1] == r) {
                return true;
            }
        }
        return false;
    }

    // -1 goes back to the walker's own walking, or falling where there is no floor.
    public void setAction(int a) {
        if (a == -1) {
            a = hasFloor(column(), row()) ? WALK : FALL;
        }
        if (a == FALL) {
            y = row() * map.tileHeight << 16;
        }
        action = a;
        startRow = row();
        startColumn = column();
        ticks = 0;
        actionFinished = false;
    }

    public boolean isWalking() {
        return action == WALK;
    }

    public int getWidth() {
        return frames.frameWidth(0);
    }

    public void update() throws Exception {
        int px = x >> 16;
        int py = y >> 16;
        int c = column();
        int r = row();
        switch (action) {
            case WALK: {
                if (!hasFloor(c, r)) {
                    setAction(FALL);
                    return;
                }
                int front = px + step() * (WALK_SPEED + getWidth() / 2);
                int frontColumn = front < 0 ? -1 : front / map.tileWidth;
                if (frontColumn != c && isBlocked(frontColumn, r)) {
                    direction = direction == 2 ? 1 : 2;
                } else {
                    x += step() * WALK_SPEED << 16;
                }
                break;
            }
            case FALL: {
                py += FALL_SPEED;
                y = py << 16;
                if (py % map.tileHeight == 0) {
                    int landing = py / map.tileHeight;
                    if (landing >= map.rows) {
                        die();
                    } else if (hasFloor(c, landing)) {
                        if (landing - startRow > DEADLY_FALL_ROWS) {
                            die();
                        } else {
                            setAction(WALK);
                        }
                    }
                }
                break;
            }
            case 21:
                // Climbs the clear way up to the first floor above its start.
                y -= CLIMB_SPEED << 16;
                py -= CLIMB_SPEED;
                if (py % map.tileHeight == 0 && hasFloor(c, py / map.tileHeight) || py <= 0) {
                    actionFinished = true;
                }
                break;
            case 15:
                // Up onto the step ahead, then forward to the middle of its top.
                if (py > (startRow - 1) * map.tileHeight) {
                    y -= CLIMB_SPEED << 16;
                } else {
                    x += step() * CLIMB_SPEED << 16;
                    if ((x >> 16) == (startColumn + step()) * map.tileWidth + map.anchorX) {
                        actionFinished = true;
                    }
                }
                break;
            default:
                break;
        }
        if (actionFinished) {
            finishAction();
        }
    }

    // What a finished action leaves on the map, then back to walking.
    private void finishAction() throws Exception {
        int c = column();
        int r = row();
        switch (action) {
            case 14:
                map.setTile(c + step(), r, BRIDGE_TILE);
                break;
            case 26:
                map.setTile(c, r, HOLE_TILE);
                break;
            case 18:
                direction = direction == 2 ? 1 : 2;
                break;
            case 28:
                active = false;
                screen.spawnEffect(x >> 16, (y >> 16) + map.anchorY, 1);
                return;
            default:
                break;
        }
        setAction(-1);
    }

    private void die() throws Exception {
        active = false;
        screen.spawnEffect(x >> 16, (y >> 16) + map.anchorY, 0);
    }

    // Steps the frames; the timed actions finish after WORK_TICKS frames.
    public void animate() {
        ticks++;
        if (ticks >= WORK_TICKS && (action == 11 || action == 14 || action == 18 || action == 25 || action == 26 || action == 28)) {
            actionFinished = true;
        }
    }

    private int frame() {
        switch (action) {
            case WALK:
                return ticks % 2;
            case FALL:
                return 2;
            case 15:
            case 21:
                return 5 + ticks % 2;
            case 28:
                return 7;
            default:
                return 3 + ticks % 2;
        }
    }

    public void draw(Graphics g) {
        frames.draw(g, frame(), (x >> 16) - LevelScreen.viewX, (y >> 16) + map.tileHeight - LevelScreen.viewY,
                0xFF000000 | Graphics.BOTTOM | Graphics.HCENTER, direction == 2 ? 0 : javax.microedition.lcdui.game.Sprite.TRANS_MIRROR);
    }
}
