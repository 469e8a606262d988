import java.io.InputStream;
import java.util.Random;
import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;

/**
 * Frame pacing, random numbers, music, vibration and links. A device without sound plays no
 * music and the game goes on.
 */
public class Pacer {

    private static long frameStartTime;
    private static Random random = new Random();
    private static boolean musicEnabled;
    private static Player player;

    public static void init() {
        random = new Random(System.currentTimeMillis());
        frameStart();
    }

    public static void frameStart() {
        frameStartTime = System.currentTimeMillis();
    }

    // Sleeps what is left of a frame of the given length.
    public static void waitFrame(int ms) {
        long left = frameStartTime + ms - System.currentTimeMillis();
        sleep(left > 0 ? left : 1);
    }

    public static void frameEnd() {
        Thread.yield();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException ex) {
        }
    }

    // A number from lo up to hi, hi left out.
    public static int random(int lo, int hi) {
        if (hi <= lo) {
            return lo;
        }
        return lo + random.nextInt(hi - lo);
    }

    public static void setMusicEnabled(boolean on) {
        musicEnabled = on;
        if (!on) {
            stopMusic();
        }
    }

    // Sound off silences what plays now.
    public static void setSoundEnabled(boolean on) {
        if (!on) {
            stopMusic();
        }
    }

    public static void playMusic(String name, boolean loop) {
        stopMusic();
        if (!musicEnabled) {
            return;
        }
        try {
            InputStream in = Pacer.class.getResourceAsStream("/" + name);
            player = Manager.createPlayer(in, "audio/midi");
            player.setLoopCount(loop ? -1 : 1);
            player.start();
        } catch (Throwable ex) {
            player = null;
        }
    }

    public static void stopMusic() {
        if (player != null) {
            try {
                player.close();
            } catch (Throwable ex) {
            }
            player = null;
        }
    }

    public static void vibrate(int ms) {
        Display.getDisplay(AppLink.midlet).vibrate(ms);
    }

    // Hands the link to the device; true when the MIDlet has to end for it to open.
    public static boolean openLink(String url) {
        try {
            return AppLink.midlet.platformRequest(url);
        } catch (Exception ex) {
            return false;
        }
    }
}
