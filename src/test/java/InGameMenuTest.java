/*
 * Drives the tutorial's in-game menu with key presses through Harness and checks where each entry
 * leads. The @Before hook boots a game, picks the first stage and closes its intro only when no
 * MIDlet is running yet, so each entry starts from whatever stage-0 LevelScreen the previous entry
 * left behind. choose opens the menu with the right soft key and walks down to an entry.
 * waitForPlay polls until that same level is current again in state 1. Quit sorts last by name, so
 * it ends the run.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import org.junit.Before;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

// The entries run in name order on one tutorial; each leaves the stage played, quit ends it.
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class InGameMenuTest {

    private static LevelScreen level;

    @Before
    public void play() throws Exception {
        // The static midlet is still null only on the first entry, so the boot happens once for
        // the whole class.
        if (AppLink.midlet == null) {
            Harness.start(Files.createTempDirectory("game").toFile());
            Harness.bootToMenu(false);
            Harness.chooseFirstStage();
            // Closes the stage's intro message, waiting up to 10000 ms for it.
            Harness.closeMessage(10000);
        }
        level = Harness.waitForStage(0);
    }

    // Opens the in-game menu with the right soft key and chooses the entry at this place.
    private static void choose(int entry) throws Exception {
        Harness.press(Harness.RIGHT_SOFT);
        // The menu must lie over this very level, and LevelScreen's state must read 3 while the
        // menu is open.
        assertSame(level, Harness.waitForMenu(null, 5000).below);
        assertEquals(3, LevelScreen.state);
        for (int i = 0; i < entry; i++) {
            Harness.press(Harness.DOWN);
        }
        Harness.press(Harness.FIRE);
    }

    private static void waitForPlay() throws Exception {
        Harness.waitUntil("play goes on", new Harness.Condition() {
            public boolean met() {
                return GameBase.current == level && LevelScreen.state == 1;
            }
        }, 5000);
    }

    @Test
    public void continueAndBackResumePlay() throws Exception {
        Harness.press(Harness.FIRE);
        choose(0);
        waitForPlay();
        Harness.press(Harness.RIGHT_SOFT);
        Harness.waitForMenu(null, 5000);
        assertArrayEquals(new String[]{"Continue", "Try again", "Help", "Music", "Quit"}, Harness.labels());
        // The left soft key closes the menu in the same way as Continue.
        Harness.press(Harness.LEFT_SOFT);
        waitForPlay();
        assertEquals(0, level.viewMode);
    }

    @Test
    public void endingTheAttemptWithTryAgainReloadsTheMap() throws Exception {
        MessageBox clock = level.timer;
        choose(1);
        assertTrue(Harness.closeMessage(10000).startsWith("Walkers leave"));
        Harness.waitForStage(0);
        assertNotSame(clock, level.timer);
        // The reloaded map starts again in view mode 3, before the panel opens.
        assertEquals(3, level.viewMode);
    }

    @Test
    public void helpShowsTheHelpBoxThenTheMenu() throws Exception {
        choose(2);
        assertTrue(Harness.closeMessage(5000).startsWith("Pick up boxes"));
        Harness.waitForMenu(null, 5000);
        Harness.press(Harness.LEFT_SOFT);
        waitForPlay();
    }

    @Test
    public void musicTurnsMusicAndSoundOnAndOff() throws Exception {
        // Answer 0 says yes and answer 1 says no; both Game's flag and Pacer's private flag, read
        // by reflection, must follow.
        for (int answer = 0; answer < 2; answer++) {
            choose(3);
            Harness.answerMusic(answer == 0, 5000);
            assertEquals(answer == 0, Game.musicEnabled);
            assertEquals(Boolean.valueOf(answer == 0), Harness.get(Pacer.class, "musicEnabled"));
            Harness.press(Harness.LEFT_SOFT);
            waitForPlay();
        }
    }

    @Test
    public void pausingTheMidletWaitsInTheMenuWithTheClockStopped() throws Exception {
        Harness.press(Harness.FIRE);
        AppLink.midlet.pauseApp();
        assertSame(level, Harness.waitForMenu(null, 5000).below);
        // The time left must not change while the menu waits, here over 1.5 seconds.
        long clock = level.timer.timeLeft;
        Thread.sleep(1500);
        assertEquals(clock, level.timer.timeLeft);
        AppLink.midlet.startApp();
        // After startApp the menu is still showing, and Fire picks its top entry, Continue.
        Harness.press(Harness.FIRE);
        waitForPlay();
    }

    @Test
    public void quitEndsTheRunOfStagesInTheMainMenu() throws Exception {
        choose(4);
        // Quit must end with a MenuScreen lying over the Game; the wait allows up to 20 seconds.
        Harness.waitUntil("the main menu", new Harness.Condition() {
            public boolean met() {
                return GameBase.current instanceof MenuScreen && GameBase.current.below instanceof Game;
            }
        }, 20000);
    }
}
