/*
 * On a fresh home directory the stage list offers only Tutorial. Choosing it starts a LevelScreen
 * with currentStage still 0.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

public class StageListTest {

    @Test
    public void stageListOfAFirstStartHoldsOnlyTheTutorialAndPlaysIt() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        // Fire on the main menu's first entry opens the "SELECT STAGE" list.
        Harness.press(Harness.FIRE);
        Harness.waitForMenu("SELECT STAGE", 5000);
        assertArrayEquals(new String[]{"Tutorial"}, Harness.labels());
        Harness.press(Harness.FIRE);
        Harness.waitUntil("the stage starts", new Harness.Condition() {
            public boolean met() {
                return GameBase.current instanceof LevelScreen;
            }
        }, 10000);
        assertEquals(0, Game.currentStage);
    }
}
