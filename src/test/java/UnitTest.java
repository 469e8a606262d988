/*
 * Exercises walker behaviour on small numbered stages through StagePlayer. Each test starts a
 * stage with its panel open and hands out actions by raising LevelScreen.actionCounts and placing
 * them on cells. It then steps the game until a condition on the units holds or a limit runs out.
 * Positions are turned into 16-pixel cells, and tile values and unit action and direction codes
 * are checked afterwards.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

public class UnitTest {

    private StagePlayer player;

    @BeforeClass
    public static void host() throws Exception {
        StagePlayer.startHost();
    }

    @After
    public void close() {
        player.screen.dispose();
    }

    private StagePlayer start(int stage) throws Exception {
        player = new StagePlayer(stage);
        player.openPanel();
        return player;
    }

    private Unit unit(int i) {
        return player.screen.units[i];
    }

    private static int col(Unit u) {
        // The shift drops the low 16 bits before dividing into 16-pixel cells: x = 71 << 16 gives
        // 71, which is column 4.
        return (u.x >> 16) / 16;
    }

    private static int row(Unit u) {
        return (u.y >> 16) / 16;
    }

    // Runs until the walker is in the cell, walking; false if it never gets there.
    private boolean reaches(final int i, final int c, final int r) throws Exception {
        // All four checks must hold at once, so passing through the cell while inactive or not
        // walking does not count.
        return player.runUntil(new Harness.Condition() {
            public boolean met() {
                return unit(i).active && unit(i).isWalking() && col(unit(i)) == c && row(unit(i)) == r;
            }
        }, 1500);
    }

    private void give(int action, int col, int row) throws Exception {
        // The shared static stock is raised by one before placing, and a refused placement fails
        // the test at once.
        LevelScreen.actionCounts[action]++;
        assertTrue(player.place(action, col, row));
    }

    @Test
    public void walkerFallsOneRowSafelyAndDiesInAPit() throws Exception {
        start(1);
        assertTrue(reaches(0, 4, 2));
        assertTrue(reaches(0, 5, 3));
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                return !unit(0).active;
            }
        }, 500));
        // Walker 0 drops from row 2 to row 3 still walking, then goes inactive in column 7 with
        // nothing collected.
        assertEquals(7, col(unit(0)));
        assertEquals(0, ((Integer) Harness.get(player.screen, "collectedScore")).intValue());
    }

    @Test
    public void walkerTurnsAtStepsWallsAndStandingWalkers() throws Exception {
        start(5);
        assertTrue(reaches(0, 7, 3));
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                // Direction 2 is the one it arrives with; it must change within 50 while still in
                // column 7, then be back to 2 by column 6.
                return unit(0).direction != 2;
            }
        }, 50));
        assertEquals(7, col(unit(0)));
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                return unit(0).direction == 2;
            }
        }, 100));
        assertEquals(6, col(unit(0)));
        close();
        start(5);
        // Action 0 on the turning cell puts walker 0 into action 22 and records column 7 in
        // heldCells[0][0].
        give(0, 7, 3);
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                return unit(0).action == 22;
            }
        }, 200));
        assertEquals(7, player.screen.heldCells[0][0]);
        // Walker 1 turns in column 6, beside the held walker in column 7.
        assertTrue(reaches(1, 6, 3));
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                return unit(1).direction != 2;
            }
        }, 30));
        assertEquals(6, col(unit(1)));
        // Action 7 at (7,2) releases walker 0, after which heldCells[0][0] reads -5.
        give(7, 7, 2);
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                return unit(0).isWalking();
            }
        }, 30));
        assertEquals(-5, player.screen.heldCells[0][0]);
    }

    @Test
    public void bridgeDigClimbAndRopeTakeWalkersPastTheirObstacle() throws Exception {
        start(1);
        give(4, 7, 3);
        assertTrue(reaches(0, 8, 3));
        // The bridge lets the walker cross to column 8 on row 3, and the placed cell becomes a
        // bridge tile.
        assertEquals(Unit.BRIDGE_TILE, player.screen.map.getTile(7, 3));
        close();
        start(2);
        give(3, 7, 3);
        assertTrue(reaches(0, 7, 6));
        // Digging drops the walker down to row 6 and leaves a hole tile at the placed cell.
        assertEquals(Unit.HOLE_TILE, player.screen.map.getTile(7, 3));
        close();
        start(5);
        give(2, 8, 2);
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                // The climb is seen as action 15 while the walker is still in column 7, before it
                // reaches the placed cell.
                return unit(0).action == 15;
            }
        }, 200));
        assertEquals(7, col(unit(0)));
        assertTrue(reaches(0, 8, 2));
        close();
        start(6);
        give(6, 8, 6);
        assertTrue(reaches(0, 8, 2));
        assertEquals(2, unit(0).direction);
    }

    @Test
    public void othersWaitWhileAWalkerClimbsThenGoOn() throws Exception {
        start(6);
        assertTrue(reaches(1, 6, 6));
        give(6, 8, 6);
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                // While walker 0 is in action 21 for the rope, walker 1 must be in action 24 at
                // the same time, then walk again within 5 after walker 0 arrives.
                return unit(0).action == 21 && unit(1).action == 24;
            }
        }, 100));
        assertTrue(reaches(0, 8, 2));
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                return unit(1).isWalking();
            }
        }, 5));
    }

    @Test
    public void leversOpenTheSwitchAndTheGateThatWalkersThenPass() throws Exception {
        start(3);
        give(5, 6, 3);
        assertTrue(reaches(0, 9, 4));
        assertEquals(12, player.screen.map.getTile(8, 2));
        assertEquals(0, player.screen.map.getTile(8, 3));
        assertEquals(2, player.screen.map.getTile(8, 4));
        close();
        start(4);
        // With no lever placed the walker must never arrive, so this call runs the full 1500
        // before returning false.
        assertFalse(reaches(0, 7, 6));
        close();
        start(4);
        give(5, 6, 2);
        assertTrue(reaches(0, 7, 6));
        assertEquals(7, player.screen.map.getTile(7, 3));
        assertEquals(10, player.screen.map.getTile(8, 3));
    }

    @Test
    public void turnActionSendsAWalkerBackAndTheExitCountsWalkersHome() throws Exception {
        start(1);
        give(1, 3, 2);
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                // Action 18 is the turn, after which walker 0 walks again with direction 1.
                return unit(0).action == 18;
            }
        }, 100));
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() {
                return unit(0).isWalking();
            }
        }, 20));
        assertEquals(1, unit(0).direction);
        close();
        start(1);
        give(4, 7, 3);
        assertTrue(player.runUntil(new Harness.Condition() {
            public boolean met() throws Exception {
                return ((Integer) Harness.get(player.screen, "collectedScore")).intValue() == 2;
            }
        }, 1500));
        // With the bridge in place, two walkers reach the exit and walker 0 is left in action 28.
        assertEquals(28, unit(0).action);
    }
}
