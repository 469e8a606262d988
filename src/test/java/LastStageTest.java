/*
 * Saves stage 45 as the current stage, wins that stage by calling endAttempt with exactly
 * LevelScreen.requiredCount walkers home, then expects the final message, a return to a menu, and
 * the stage number still at 45.
 */
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

public class LastStageTest {

    @Test
    public void winningStage45ShowsTheFinalMessageAndReturnsToTheMenu() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        Game.currentStage = 45;
        Game.saveData();
        Harness.chooseFirstStage();
        Harness.waitForStage(45);
        StageEndTest.endAttempt(LevelScreen.requiredCount);
        assertEquals("You have cleared every stage! Press fire", Harness.closeMessage(10000));
        Harness.waitForMenu(null, 10000);
        assertEquals(45, Game.currentStage);
    }
}
