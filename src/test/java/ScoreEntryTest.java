/*
 * Sets totalScore to 120, opens the quit prompt with the left soft key and answers its second
 * choice. The main menu that comes back now holds a Score entry in third place. Two Down presses
 * and Fire open a MessageBox2 titled SCORE whose private text field holds the total as a string.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.nio.file.Files;
import org.junit.Test;

public class ScoreEntryTest {

    @Test
    public void scoreEntryShowsTheTotalOnceThereIsOne() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        Game.totalScore = 120;
        Harness.press(Harness.LEFT_SOFT);
        Harness.waitForMenu("QUIT THE GAME?", 5000);
        // Down with Fire picks the prompt's second answer, which keeps the game running.
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitForMenu(null, 5000);
        assertArrayEquals(new String[]{"Select stage", "Play", "Score", "Help", "More games", "Help online", "Music", "About"}, Harness.labels());
        Harness.press(Harness.DOWN);
        Harness.press(Harness.DOWN);
        Harness.press(Harness.FIRE);
        Harness.waitUntil("the score box", new Harness.Condition() {
            public boolean met() {
                return GameBase.current instanceof MessageBox2;
            }
        }, 5000);
        assertEquals("SCORE", ((MessageBox2) GameBase.current).titleText);
        assertEquals("120", Harness.get(GameBase.current, "text"));
    }
}
