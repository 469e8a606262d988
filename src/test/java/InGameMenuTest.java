import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

import java.nio.file.Files;
import org.junit.Test;

public class InGameMenuTest {

    @Test
    public void rightSoftKeyOpensTheMenuAndBackResumesPlay() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(true);
        Harness.chooseFirstStage();
        Harness.closeMessage(10000);
        LevelScreen level = Harness.waitForStage(0);
        Harness.press(Harness.FIRE);
        Harness.press(Harness.RIGHT_SOFT);
        MenuScreen menu = Harness.waitForMenu(null, 5000);
        assertSame(level, menu.below);
        assertEquals(3, LevelScreen.state);
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitUntil("play goes on", new Harness.Condition() {
            public boolean met() {
                return GameBase.current instanceof LevelScreen && LevelScreen.state == 1;
            }
        }, 5000);
        assertEquals(true, Game.musicEnabled);
        assertEquals(0, level.viewMode);
    }
}
