/*
 * Plays the first stage end to end through the harness, as a player following the on-screen
 * messages would, and checks which messages appeared and the final collected score. A polling loop
 * watches GameBase.current every 50 ms for up to two minutes. A shown message box is closed and
 * its first word recorded. A running level gets at most one key press per pass, chosen from its
 * view mode, the cursor position and whether a climb box is in stock and not yet pending.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.util.Vector;
import org.junit.Test;

public class TutorialTest {

    // True while an action placed on the step top has not fired yet.
    private static boolean climbWaits(LevelScreen level) throws Exception {
        int[][] placed = (int[][]) Harness.get(level, "placedActions");
        for (int i = 0; i < placed.length; i++) {
            // Entries are compared as {action, column, row}, and the whole list is scanned, so a
            // pending climb anywhere in it counts.
            if (placed[i][0] == 2 && placed[i][1] == 6 && placed[i][2] == 18) {
                return true;
            }
        }
        return false;
    }

    /**
     * Plays as the messages say: fire opens the panel, and each climb box collected is placed on
     * the step top with the panel and the cursor until every walker is home.
     */
    @Test
    public void tutorialIsWonByFollowingItsMessages() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        Harness.chooseFirstStage();
        Vector texts = new Vector();
        LevelScreen played = null;
        // A wall-clock cap stops the loop if the clear message never comes; the test then fails at
        // the checks below.
        long end = System.currentTimeMillis() + 120000;
        while (System.currentTimeMillis() < end) {
            GameBase s = GameBase.current;
            if (s instanceof MessageBox2 && ((Integer) Harness.get(s, "state")).intValue() == 3) {
                // Only the first word is kept, so "Stage clear!" is stored as "Stage"; each
                // message text needs a space, or substring up to indexOf(' ') would throw.
                String text = Harness.closeMessage(1000);
                texts.addElement(text.substring(0, text.indexOf(' ')));
                if (text.startsWith("Stage clear!")) {
                    break;
                }
            } else if (s instanceof LevelScreen && LevelScreen.state == 1 && LevelScreen.frameCounter > 2) {
                LevelScreen level = (LevelScreen) s;
                played = level;
                int mode = level.viewMode;
                int col = ((Integer) Harness.get(level, "cursorCol")).intValue();
                int row = ((Integer) Harness.get(level, "cursorRow")).intValue();
                if (mode == 3) {
                    Harness.press(Harness.FIRE);
                } else if (LevelScreen.actionCounts[2] > 0 && !climbWaits(level)) {
                    if (mode == 2) {
                        Harness.press(Harness.FIRE);
                    } else if (mode == 0) {
                        // LEFT steps the selector until item 2 is selected, then fire picks it.
                        Harness.press(level.itemSelector.getSelected() == 2 ? Harness.FIRE : Harness.LEFT);
                    } else if (col != 6) {
                        Harness.press(col < 6 ? Harness.RIGHT : Harness.LEFT);
                    } else if (row != 18) {
                        Harness.press(row < 18 ? Harness.DOWN : Harness.UP);
                    } else {
                        Harness.press(Harness.FIRE);
                    }
                }
            }
            // The pause lets the game process each press before the next decision is made.
            Thread.sleep(50);
        }
        assertEquals("Stage", texts.lastElement());
        assertTrue(texts.toString(), texts.containsAll(java.util.Arrays.asList("Walkers", "That", "Bridge", "Climb")));
        // played holds the last running level seen, whose collectedScore must end at 4.
        assertEquals(4, ((Integer) Harness.get(played, "collectedScore")).intValue());
    }
}
