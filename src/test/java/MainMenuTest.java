import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import java.util.Arrays;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The entries run in name order on one boot; each returns to the main menu, play leaves it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainMenuTest {

    @BeforeClass
    public static void boot() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(true);
    }

    // Moves the main menu's selection down to the entry and chooses it.
    private static void choose(String entry) throws Exception {
        Harness.waitForMenu(null, 5000);
        for (int i = Arrays.asList(Harness.labels()).indexOf(entry); i > 0; i--) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
    }

    @Test
    public void aboutShowsTheVersionAndItsText() throws Exception {
        choose("About");
        MessageBox2 box = Harness.waitForMessage(5000);
        Harness.press(Harness.DOWN);
        assertEquals(Integer.valueOf(0), Harness.get(box, "scrollOffset"));
        assertEquals("1.0.0 Guide the walkers to the exit.", Harness.closeMessage(5000));
    }

    @Test
    public void helpShowsTheHelpText() throws Exception {
        choose("Help");
        MessageBox2 box = Harness.waitForMessage(5000);
        for (int i = 0; i < 5; i++) {
            Harness.press(Harness.DOWN);
        }
        // Down scrolls line by line until the text's last line ends its area, and no further.
        assertEquals(Integer.valueOf(box.textHeight - box.viewHeight), Harness.get(box, "scrollOffset"));
        assertEquals(TextUtil.getText(0, 17), Harness.closeMessage(5000));
    }

    @Test
    public void musicFollowsTheAnswer() throws Exception {
        for (int answer = 1; answer >= 0; answer--) {
            choose("Music");
            Harness.answerMusic(answer == 0, 5000);
            assertEquals(answer == 0, Game.musicEnabled);
            assertEquals(Boolean.valueOf(answer == 0), Harness.get(Pacer.class, "musicEnabled"));
        }
    }

    @Test
    public void playStartsTheTutorial() throws Exception {
        Game.currentStage = 5;
        choose("Play");
        Harness.closeMessage(10000);
        Harness.waitForStage(0);
    }
}
