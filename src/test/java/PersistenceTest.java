/*
 * Checks that progress survives a quit and a second start in the same home directory. The first
 * boot writes two records, both "0". The test then saves stage 2 and a score of 40 and quits
 * through the "QUIT THE GAME?" prompt. After clearing the score in memory it boots again and
 * expects the score back and a stage list from Stage 2 down to Tutorial.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.nio.file.Files;
import org.junit.Test;

public class PersistenceTest {

    private static void quit() throws Exception {
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForMenu("QUIT THE GAME?", 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil("the MIDlet ends", new Harness.Condition() {
            public boolean met() {
                // The MIDlet counts as ended once microemu's current MIDlet is no longer the one
                // that AppLink holds.
                return org.microemu.MIDletBridge.getCurrentMIDlet() != AppLink.midlet;
            }
        }, 10000);
    }

    @Test
    public void quitThenSecondStartFindsTheProgressTheFirstOneSaved() throws Exception {
        File home = Files.createTempDirectory("game").toFile();
        Harness.start(home);
        Harness.bootToMenu(false);
        assertEquals(2, RecordStore.count());
        assertEquals("0", new String(RecordStore.get(0)));
        assertEquals("0", new String(RecordStore.get(1)));
        Game.currentStage = 2;
        Game.totalScore = 40;
        Game.saveData();
        quit();
        // With the static score cleared, the 40 read after the restart can only come from the
        // record store.
        Game.totalScore = 0;
        Harness.start(home);
        Harness.bootToMenu(false);
        assertEquals(40, Game.totalScore);
        Harness.press(Harness.FIRE);
        Harness.waitForMenu("SELECT STAGE", 5000);
        assertArrayEquals(new String[]{"Stage 2", "Stage 1", "Tutorial"}, Harness.labels());
    }
}
