/*
 * Renders the Game below the main menu into an image while the MIDlet is paused and again after it
 * resumes. It compares one pixel near the centre: it must be white while paused and not white
 * afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import javax.microedition.lcdui.Image;
import org.junit.Test;

public class PauseTest {

    @Test
    public void pausedMidletDrawsThePausedScreen() throws Exception {
        Harness.start(Files.createTempDirectory("game").toFile());
        Harness.bootToMenu(false);
        Game game = (Game) GameBase.current.below;
        Image image = Image.createImage(DisplayInfo.width, DisplayInfo.height);
        // One pixel left of centerX - height/18; for example a display 220 pixels high gives
        // 220/18 = 12, so x = centerX - 13.
        int x = DisplayInfo.centerX - DisplayInfo.height / 18 - 1;
        int[] pixel = new int[1];
        AppLink.midlet.pauseApp();
        game.render(image.getGraphics());
        image.getRGB(pixel, 0, 1, x, DisplayInfo.centerY, 1, 1);
        // The mask drops the alpha byte so that only red, green and blue are compared.
        assertEquals(0xFFFFFF, pixel[0] & 0xFFFFFF);
        AppLink.midlet.startApp();
        game.render(image.getGraphics());
        image.getRGB(pixel, 0, 1, x, DisplayInfo.centerY, 1, 1);
        assertTrue((pixel[0] & 0xFFFFFF) != 0xFFFFFF);
    }
}
