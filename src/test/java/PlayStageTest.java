/*
 * Plays the tutorial with keys alone and follows the view mode through each step. The intro screen
 * shows in state 0, and the map opens in scroll mode 3. Fire opens the panel (mode 0) with action
 * 4 selected and starts the clock at 150. Fire on an action gives cursor mode 1, and Fire on an
 * allowed cell places the action, spends one from the stock and switches to mode 2. The cursor
 * helpers read private fields by reflection.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Test;

public class PlayStageTest {

    /**
     * Reads the private cursorCol field by reflection; cursorRow below does the same for the row.
     */
    private static int cursorCol(LevelScreen level) throws Exception {
        return ((Integer) Harness.get(level, "cursorCol")).intValue();
    }

    private static int cursorRow(LevelScreen level) throws Exception {
        return ((Integer) Harness.get(level, "cursorRow")).intValue();
    }

    // Presses arrows until the cursor stands on the cell.
    private static void moveCursor(LevelScreen level, int col, int row) throws Exception {
        // Columns are handled before rows, and each press reads the cursor again, so the loops
        // stop exactly on the target cell.
        while (cursorCol(level) != col) {
            Harness.press(cursorCol(level) < col ? Harness.RIGHT : Harness.LEFT);
        }
        while (cursorRow(level) != row) {
            Harness.press(cursorRow(level) < row ? Harness.DOWN : Harness.UP);
        }
    }

    @Test
    public void tutorialScrollsOpensThePanelAndPlacesActionsWithTheCursor() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        Harness.chooseFirstStage();
        Harness.waitUntil("the intro screen", new Harness.Condition() {
            public boolean met() {
                return GameBase.current instanceof LevelScreen && LevelScreen.state == 0;
            }
        }, 10000);
        assertTrue(Harness.closeMessage(10000).startsWith("Walkers leave the entrance"));
        final LevelScreen level = Harness.waitForStage(0);
        assertEquals(8, Engine.progress);
        assertEquals(3, level.viewMode);
        int viewY = LevelScreen.viewY;
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        // Two Up presses lower viewY, scrolling the map up, while walker 0 is still inactive
        // because the clock has not started.
        assertTrue(LevelScreen.viewY < viewY);
        assertFalse(level.units[0].active);

        // Gives action 4 one item of stock so that the panel has something to place.
        LevelScreen.actionCounts[4] = 1;
        Harness.press(Harness.FIRE);
        assertEquals(0, level.viewMode);
        assertEquals(4, level.itemSelector.getSelected());
        long clock = level.timer.timeLeft;
        Harness.waitUntil("the clock runs down", new Harness.Condition() {
            public boolean met() {
                return level.timer.timeLeft < 150;
            }
        }, 3000);
        // The value read right after the panel opened is 150, the tutorial's time limit, and it
        // counts down only after that.
        assertEquals(150, clock);
        // Right moves the selection from 4 to 5, and Left then brings it back to 4 before Fire
        // picks it.
        Harness.press(Harness.RIGHT);
        assertEquals(5, level.itemSelector.getSelected());
        Harness.press(Harness.LEFT);
        Harness.press(Harness.FIRE);
        assertEquals(1, level.viewMode);
        // Cell (3,10) is refused, so the mode stays 1 and the stock stays 1; cell (1,8) is
        // accepted, so the mode becomes 2 and the stock drops to 0.
        moveCursor(level, 3, 10);
        Harness.press(Harness.FIRE);
        assertEquals(1, level.viewMode);
        assertEquals(1, LevelScreen.actionCounts[4]);
        moveCursor(level, 1, 8);
        Harness.press(Harness.FIRE);
        assertEquals(2, level.viewMode);
        assertEquals(0, LevelScreen.actionCounts[4]);

        // From mode 2, two Fire presses lead through the panel back to cursor mode 1; the left
        // soft key then steps back from 1 to 0 and from 0 to 2.
        LevelScreen.actionCounts[4] = 1;
        Harness.press(Harness.FIRE);
        Harness.press(Harness.FIRE);
        assertEquals(1, level.viewMode);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(0, level.viewMode);
        Harness.press(Harness.LEFT_SOFT);
        assertEquals(2, level.viewMode);
    }
}
