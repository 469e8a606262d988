/*
 * Boots the game from its JAD and checks the states it passes through on the way to the sound
 * question, and then the main menu it reaches after a yes. A watcher thread polls Game's private
 * state field every 5 ms while the main thread starts the harness, and it stops at the first menu
 * screen.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;
import java.util.Vector;
import org.junit.Test;

public class BootTest {

    @Test
    public void bootsThroughLoadingIntroAndLogosToTheSoundQuestion() throws Exception {
        final Vector states = new Vector();
        Thread watcher = new Thread() {
            public void run() {
                try {
                    while (!(GameBase.current instanceof MenuScreen)) {
                        Object s = Harness.get(Game.class, "state");
                        // A state is added only when it differs from the last one added, so each
                        // change shows once; a state that comes and goes between two polls is
                        // never seen.
                        if (!s.equals(states.isEmpty() ? null : states.lastElement())) {
                            states.addElement(s);
                        }
                        Thread.sleep(5);
                    }
                } catch (Exception ex) {
                    throw new RuntimeException(ex);
                }
            }
        };
        watcher.start();
        Harness.start(Files.createTempDirectory("boot").toFile());
        watcher.join(40000);
        assertTrue(states.toString(), states.toString().endsWith(" 3, 0, 1, 8, 9, 2]"));
        assertEquals(4, Engine.progress);
        assertArrayEquals(new String[]{"Yes", "No"}, Harness.labels());
        Harness.bootToMenu(true);
        assertTrue(Game.musicEnabled);
        assertArrayEquals(new String[]{"Select stage", "Play", "Help", "Music", "More games", "Help online", "About"}, Harness.labels());
    }
}
