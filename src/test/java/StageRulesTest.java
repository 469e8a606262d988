/*
 * Checks stage rules without the full game, using StagePlayer's canvas-only host, which is started
 * once for the class. The tests parse the tutorial's file, probe canPlaceAction on stages 0, 3 and
 * 6, check the panel's wrap-around, and let the clock run out. They also call StageScene's private
 * checkProgress through reflection and read the stage, the score, the records and the returned
 * phase.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import org.junit.BeforeClass;
import org.junit.Test;

public class StageRulesTest {

    @BeforeClass
    public static void host() throws Exception {
        StagePlayer.startHost();
    }

    @Test
    public void stageFileGivesMapObjectsAndCounts() throws Exception {
        TileLoader loader = new TileLoader("0.bin", "tiles.is", 176, 220);
        LevelMap map = loader.map;
        assertEquals(12, map.columns);
        assertEquals(21, map.rows);
        assertEquals(16, map.tileWidth);
        // 12 columns of 16 pixels give a pixel width of 192.
        assertEquals(12 * 16, map.pixelWidth);
        assertEquals(4, LevelScreen.unitCount);
        assertEquals(2, LevelScreen.requiredCount);
        assertEquals(150, LevelScreen.timeLimit);
        assertEquals(5, map.getTerrain(6, 19));
        assertEquals(3, map.getTile(6, 18));
        // Cells outside the map, such as (-1,-1) or column 12 of a 12-column map, read as 0.
        assertEquals(0, map.getTerrain(-1, -1));
        assertEquals(0, map.getTile(12, 3));
        // Each object is a row of three ints, and the tutorial's file holds six of them.
        assertArrayEquals(new int[]{0, 0, 15}, loader.objects[0]);
        assertArrayEquals(new int[]{1, 9, 18}, loader.objects[1]);
        assertEquals(6, loader.objects.length);
    }

    @Test
    public void canPlaceActionRefusesTakenBadAndOutOfRuleCells() throws Exception {
        StagePlayer tutorial = new StagePlayer(0);
        assertFalse(tutorial.canPlace(4, 6, 7));
        assertTrue(tutorial.canPlace(4, 1, 8));
        assertFalse(tutorial.canPlace(4, 3, 8));
        assertFalse(tutorial.canPlace(2, 6, 20));
        assertFalse(tutorial.canPlace(0, 3, 10));
        tutorial.screen.dispose();
        StagePlayer lever = new StagePlayer(3);
        // On stage 3, action 5 is allowed at (6,3) but not one column to the right or one row
        // below.
        assertTrue(lever.canPlace(5, 6, 3));
        assertFalse(lever.canPlace(5, 7, 3));
        assertFalse(lever.canPlace(5, 6, 4));
        lever.screen.dispose();
        StagePlayer rope = new StagePlayer(6);
        assertTrue(rope.canPlace(6, 8, 6));
        assertFalse(rope.canPlace(6, 7, 6));
        assertFalse(rope.canPlace(3, 8, 6));
        rope.screen.dispose();
    }

    @Test
    public void panelSelectionWrapsAtBothEnds() {
        // Selecting -1 gives 7 and selecting 8 gives 0, so the selection stays within 0 to 7.
        HudPanel panel = new HudPanel(null, 0, 0, 100, 20, 20, 20, null);
        panel.setSelected(-1);
        assertEquals(7, panel.getSelected());
        panel.setSelected(8);
        assertEquals(0, panel.getSelected());
    }

    @Test
    public void clockRunningOutEndsTheAttempt() throws Exception {
        StagePlayer player = new StagePlayer(1);
        player.openPanel();
        // With two units left, at most 25 frames must end the stage with timeUp set and a result
        // of 0, a loss.
        player.screen.timer.timeLeft = 2;
        for (int i = 0; i < 25 && !player.done(); i++) {
            player.frame();
        }
        assertTrue(player.done());
        assertTrue(player.screen.timer.timeUp);
        assertEquals(0, player.screen.result);
        player.screen.dispose();
    }

    /**
     * Sets stageType to the given type and minutes and bonus to 2, runs checkProgress for that
     * stage, and returns the phase it left.
     */
    private static int checkProgress(int stage, int type) throws Exception {
        StageScene scene = new StageScene();
        for (String name : new String[]{"stageType", "minutes", "bonus"}) {
            Field f = StageScene.class.getDeclaredField(name);
            f.setAccessible(true);
            f.setInt(scene, name.equals("stageType") ? type : 2);
        }
        Game.currentStage = stage;
        Method m = StageScene.class.getDeclaredMethod("checkProgress");
        m.setAccessible(true);
        m.invoke(scene);
        scene.dispose();
        return ((Integer) Harness.get(scene, "phase")).intValue();
    }

    @Test
    public void checkProgressSavesStepsToTheNextStageAndStopsAfter45() throws Exception {
        // The store may be empty when this class runs first; two "0" records keep get(0) and
        // get(1) valid.
        RecordStore.open();
        if (RecordStore.count() == 0) {
            RecordStore.add("0".getBytes());
            RecordStore.add("0".getBytes());
        }
        Game.totalScore = 10;
        // Type 1 at stage 3 gives phase 2 and steps to stage 4; the score becomes 10 + 6 + 2000 =
        // 2016, while the records hold "3" and "10".
        assertEquals(2, checkProgress(3, 1));
        assertEquals(4, Game.currentStage);
        assertEquals(10 + 6 + 2000, Game.totalScore);
        assertEquals("3", new String(RecordStore.get(0)));
        assertEquals("10", new String(RecordStore.get(1)));
        // Type 0 at stage 4 gives phase 1, keeps stage 4, and writes "4" to record 0.
        assertEquals(1, checkProgress(4, 0));
        assertEquals(4, Game.currentStage);
        assertEquals("4", new String(RecordStore.get(0)));
        // At stage 45, type 1 gives phase 3 and the stage stays at 45.
        assertEquals(3, checkProgress(45, 1));
        assertEquals(45, Game.currentStage);
    }
}
