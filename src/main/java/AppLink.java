import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

// The MIDlet: starts Game on its own thread and ends when Game.run returns.
public class AppLink extends MIDlet implements Runnable {

    public static AppLink midlet;

    protected void startApp() {
        Engine.paused = false;
        if (midlet != this) {
            midlet = this;
            Display.getDisplay(this).setCurrent(new DisplayInfo());
            new Thread(this).start();
        }
        DisplayInfo.refresh();
    }

    // A stage being played waits in its in-game menu until the player resumes it.
    protected void pauseApp() {
        Engine.paused = true;
        if (GameBase.current instanceof LevelScreen) {
            ((LevelScreen) GameBase.current).requestMenu();
        }
        DisplayInfo.refresh();
    }

    protected void destroyApp(boolean unconditional) {
        Pacer.stopMusic();
    }

    public void run() {
        try {
            new Game().run();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        destroyApp(true);
        notifyDestroyed();
    }
}
