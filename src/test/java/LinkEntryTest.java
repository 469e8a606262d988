/*
 * Boots to the main menu and presses Up twice to reach the entry that asks "OPEN THE HELP PAGE?".
 * It answers with Fire, then waits until the URL appears in the text Harness.messages collects,
 * and finally for the menu to come back.
 */
import java.nio.file.Files;
import org.junit.Test;

public class LinkEntryTest {

    @Test
    public void linkEntryAsksItsPromptAndOpensItsUrlOnYes() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        Harness.press(Harness.UP);
        Harness.press(Harness.UP);
        Harness.press(Harness.FIRE);
        Harness.waitForMenu("OPEN THE HELP PAGE?", 5000);
        Harness.press(Harness.FIRE);
        Harness.waitUntil("the link is handed to the device", new Harness.Condition() {
            public boolean met() {
                return Harness.messages.toString().indexOf("http://localhost:8080/help") >= 0;
            }
        }, 5000);
        Harness.waitForMenu(null, 5000);
    }
}
