import javax.microedition.lcdui.Graphics;

// A short animation at a map point: type t plays frames 4t to 4t+3 of effects.is, then stops.
public class EffectSprite {

    private static final int FRAMES = 4;
    public boolean active;
    private int x;
    private int y;
    private int type;
    private int frame;

    public EffectSprite(LevelScreen screen) {
    }

    public void start(int x, int y, int type) {
        this.x = x;
        this.y = y;
        this.type = type;
        frame = 0;
        active = true;
    }

    public void update() {
        if (++frame >= FRAMES) {
            active = false;
        }
    }

    public void draw(Graphics g) {
        LevelScreen.effectSprites.draw(g, type * FRAMES + frame, x - LevelScreen.viewX, y - LevelScreen.viewY, 0xFF000000 | Graphics.VCENTER | Graphics.HCENTER, 0);
    }
}
