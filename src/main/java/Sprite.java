import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A picture cut into frames; frame f is the rectangle {x, y, w, h} frames[f] of the image. The
 * image is decoded from its PNG bytes by prepare() and dropped again by release.
 */
public class Sprite {

    public int frameCount;
    private int[][] frames;
    private byte[] data;
    private int offset;
    private Image image;

    public Sprite(byte[] data, int offset, int[][] frames) {
        this.data = data;
        this.offset = offset;
        this.frames = frames;
        frameCount = frames != null ? frames.length : 1;
    }

    // Decodes the image; a picture without a frame table is one frame.
    public void prepare() {
        if (image == null) {
            image = Image.createImage(data, offset, data.length - offset);
            if (frames == null) {
                frames = new int[][]{{0, 0, image.getWidth(), image.getHeight()}};
            }
        }
    }

    public void release() {
        image = null;
    }

    public int frameWidth(int f) {
        prepare();
        return frames[f][2];
    }

    public int frameHeight(int f) {
        prepare();
        return frames[f][3];
    }

    // The anchor is 0xFF000000 with the Graphics anchor bits in its low byte.
    public void draw(Graphics g, int frame, int x, int y, int anchor, int transform) {
        prepare();
        int[] r = frames[frame];
        g.drawRegion(image, r[0], r[1], r[2], r[3], transform, x, y, anchor & 0xFF);
    }
}
