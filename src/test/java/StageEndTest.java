/*
 * endAttempt forces the end of an attempt: it presses Fire if the stage is still in scroll mode 3,
 * writes the number of walkers home into the private collectedScore field, and leaves one unit on
 * the clock. The test wins the tutorial with 2 walkers home, then loses stage 1 twice. Yes to "TRY
 * AGAIN?" reloads the same stage with the score and stock reset; No leads through StageScene phase
 * 1 to the main menu, with both records saved.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Files;
import org.junit.Test;

public class StageEndTest {

    // Lets the clock of the stage being played run out with this many walkers home.
    static void endAttempt(int home) throws Exception {
        LevelScreen level = (LevelScreen) GameBase.current;
        // The clock runs only once the panel is open, and mode 3 is the view before it opens, so
        // Fire is needed to let the time run out.
        if (level.viewMode == 3) {
            Harness.press(Harness.FIRE);
        }
        Field collected = LevelScreen.class.getDeclaredField("collectedScore");
        collected.setAccessible(true);
        collected.setInt(level, home);
        // With a single unit left, the clock runs out on its next count, which ends the attempt
        // with the score written just above.
        level.timer.timeLeft = 1;
    }

    @Test
    public void winShowsTheSummaryAndNextStageThenLossAsksToRetryOrEnds() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        Harness.chooseFirstStage();
        Harness.closeMessage(10000);
        Harness.waitForStage(0);
        endAttempt(2);
        String summary = Harness.closeMessage(10000);
        // The summary is passed as the failure message, so a mismatch shows the whole text.
        assertTrue(summary, summary.startsWith("Stage clear! Time = 0 Bonus x2 = 2000 Score = 2000"));
        LevelScreen first = Harness.waitForStage(1);

        LevelScreen.actionCounts[4] = 1;
        endAttempt(0);
        Harness.waitForMenu("TRY AGAIN?", 10000);
        Harness.press(Harness.FIRE);
        LevelScreen again = Harness.waitForStage(1);
        assertEquals(first, again);
        assertEquals(0, ((Integer) Harness.get(again, "collectedScore")).intValue());
        assertEquals(0, LevelScreen.actionCounts[4]);

        endAttempt(0);
        Harness.waitForMenu("TRY AGAIN?", 10000);
        // Down with Fire answers No, which ends the run instead of retrying.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitUntil("the ending", new Harness.Condition() {
            public boolean met() throws Exception {
                return GameBase.current instanceof StageScene && ((Integer) Harness.get(GameBase.current, "phase")).intValue() == 1;
            }
        }, 10000);
        Harness.waitForMenu(null, 15000);
        // Record 0 holds the stage, now "1", and record 1 holds the score, now "2000", both as
        // decimal text.
        assertEquals("1", new String(RecordStore.get(0)));
        assertEquals("2000", new String(RecordStore.get(1)));
        Harness.press(Harness.FIRE);
        Harness.waitForMenu("SELECT STAGE", 5000);
        assertArrayEquals(new String[]{"Stage 1", "Tutorial"}, Harness.labels());
    }
}
