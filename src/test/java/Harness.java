import java.io.File;
import java.lang.reflect.Field;
import java.util.Vector;
import org.microemu.app.Headless;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

/**
 * Starts the MIDlet from the JAD in MicroEmulator's headless host inside the test JVM, with its
 * record store in a folder of its own, and presses keys on the game's canvas.
 */
public class Harness {

    public static final int UP = -1;
    public static final int DOWN = -2;
    public static final int LEFT = -3;
    public static final int RIGHT = -4;
    public static final int FIRE = -5;
    public static final int LEFT_SOFT = -6;
    public static final int RIGHT_SOFT = -7;
    public static final Vector messages = new Vector();

    public static void start(File home) throws Exception {
        start(home, "AppLink");
    }

    public static void start(File home, String midlet) throws Exception {
        System.setProperty("user.home", home.getAbsolutePath());
        if (messages.isEmpty()) {
            Message.addListener(new MessageListener() {
                public void showMessage(int level, String title, String text, Throwable throwable) {
                    messages.addElement(text);
                }
            });
            messages.addElement("");
        }
        final DisplayInfo screen = DisplayInfo.screen;
        Headless.main(new String[]{"--rms", "file", "--appclassloader", "system", "--propertiesjad", "target/walkers.jad", midlet});
        waitUntil("the MIDlet starts", new Condition() {
            public boolean met() {
                return DisplayInfo.screen != screen;
            }
        }, 10000);
    }

    // Boots to the main menu, answering the sound question with yes or no.
    public static void bootToMenu(boolean music) throws Exception {
        answerMusic(music, 30000);
    }

    // Answers the music question with yes or no and waits for the menu it was asked from.
    public static void answerMusic(boolean music, long ms) throws Exception {
        waitForMenu("MUSIC?", ms);
        if (!music) {
            press(DOWN);
        }
        press(FIRE);
        waitForMenu(null, 10000);
    }

    // Waits until the stage is played and its frames run.
    public static LevelScreen waitForStage(final int stage) throws Exception {
        waitUntil("stage " + stage + " is played", new Condition() {
            public boolean met() {
                return GameBase.current instanceof LevelScreen && LevelScreen.state == 1 && Game.currentStage == stage;
            }
        }, 15000);
        final int frame = LevelScreen.frameCounter;
        waitUntil("its frames run", new Condition() {
            public boolean met() {
                return LevelScreen.frameCounter > frame + 1;
            }
        }, 5000);
        return (LevelScreen) GameBase.current;
    }

    // Waits until a message box is open and returns it.
    public static MessageBox2 waitForMessage(long ms) throws Exception {
        waitUntil("a message box", new Condition() {
            public boolean met() throws Exception {
                return GameBase.current instanceof MessageBox2 && ((Integer) get(GameBase.current, "state")).intValue() == 3;
            }
        }, ms);
        return (MessageBox2) GameBase.current;
    }

    // Waits for a message box and returns its text, then closes it with fire.
    public static String closeMessage(long ms) throws Exception {
        final GameBase box = waitForMessage(ms);
        String text = (String) get(box, "text");
        press(FIRE);
        waitUntil("the message box closes", new Condition() {
            public boolean met() {
                return GameBase.current != box;
            }
        }, 5000);
        return text.replace('~', ' ');
    }

    // Opens the stage list of the main menu and chooses its first stage.
    public static void chooseFirstStage() throws Exception {
        press(FIRE);
        waitForMenu("SELECT STAGE", 5000);
        press(FIRE);
    }

    public interface Condition {
        boolean met() throws Exception;
    }

    public static void waitUntil(String what, Condition condition, long ms) throws Exception {
        long end = System.currentTimeMillis() + ms;
        while (!condition.met()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting until " + what + "; the screen is " + GameBase.current);
            }
            Thread.sleep(20);
        }
    }

    // Waits until a menu box with this title (null: none, line breaks as spaces) is open.
    public static MenuScreen waitForMenu(final String title, long ms) throws Exception {
        waitUntil("a menu titled " + title, new Condition() {
            public boolean met() throws Exception {
                GameBase s = GameBase.current;
                return s instanceof MenuScreen && ((Boolean) get(s, "open")).booleanValue()
                        && (title == null ? ((MenuScreen) s).titleText == null : title.equals(((MenuScreen) s).titleText.replace('~', ' ')));
            }
        }, ms);
        return (MenuScreen) GameBase.current;
    }

    public static String[] labels() throws Exception {
        return (String[]) get(GameBase.current, "labels");
    }

    // A key pressed and released within one frame, as a tap.
    public static void press(int keyCode) throws Exception {
        DisplayInfo.screen.keyPressed(keyCode);
        Thread.sleep(30);
        DisplayInfo.screen.keyReleased(keyCode);
        Thread.sleep(250);
    }

    public static Object get(Object target, String name) throws Exception {
        Class c = target instanceof Class ? (Class) target : target.getClass();
        while (true) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                return f.get(target instanceof Class ? null : target);
            } catch (NoSuchFieldException ex) {
                c = c.getSuperclass();
                if (c == null) {
                    throw ex;
                }
            }
        }
    }
}
