import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// A MIDlet that only shows the game's canvas, so that a test can run stages without Game.
public class StageHost extends MIDlet {

    protected void startApp() {
        Display.getDisplay(this).setCurrent(new DisplayInfo());
    }

    protected void pauseApp() {
    }

    protected void destroyApp(boolean unconditional) {
    }
}
