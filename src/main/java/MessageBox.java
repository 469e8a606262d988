import javax.microedition.lcdui.Graphics;

/**
 * The stage clock. Once started it loses step seconds every 10 frames (one second at the game's
 * 100 ms frames) from the stage's time; timeUp is set when it reaches 0.
 */
public class MessageBox {

    public long timeLeft;
    public boolean timeUp;
    private int step;
    private int frames;
    private boolean started;

    public void setup(int step, int seconds) {
        this.step = step;
        timeLeft = seconds;
        timeUp = false;
        started = false;
    }

    public void start() {
        started = true;
    }

    public void update() {
        if (started && !timeUp && ++frames % 10 == 0) {
            timeLeft = Math.max(0, timeLeft - step);
            timeUp = timeLeft == 0;
        }
    }

    // Draws the time left as m:ss with its top left corner at x, y.
    public void draw(Graphics g, int x, int y) {
        long seconds = timeLeft % 60;
        String text = new StringBuffer().append(timeLeft / 60).append(seconds < 10 ? ":0" : ":").append(seconds).toString();
        TextUtil.drawText(g, x, y, 0xFF000000 | Graphics.TOP | Graphics.LEFT, text);
    }
}
