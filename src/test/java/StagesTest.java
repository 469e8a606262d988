/*
 * Wins stages 1 to 45 in turn, each in a new StagePlayer inside the canvas-only host that the
 * class starts once. Each stage gets its solution as a string in SOLUTIONS. play places each
 * triple as soon as the stock and the cell allow it, runs frames to the end, and must return 1. A
 * failure message names the stage.
 */
import static org.junit.Assert.assertEquals;

import org.junit.BeforeClass;
import org.junit.Test;

public class StagesTest {

    // For stages 1 to 45, the actions {action,column,row} that win it, in the order they are placed.
    private static final String[] SOLUTIONS = {
            "4,7,3",
            "3,7,3",
            "5,6,3",
            "5,6,2",
            "2,8,2 2,8,2",
            "6,8,6 6,8,6",
            "4,8,3 3,12,4",
            "5,7,3 4,13,5",
            "3,8,3 5,12,6",
            "2,11,2 2,11,2 2,11,2 2,11,2 4,15,3",
            "5,7,2 5,12,6",
            "6,11,6 6,11,6 6,11,6 6,11,6 3,16,3",
            "4,8,3 5,11,3",
            "5,10,3 2,16,4 2,16,4 2,16,4 2,16,4",
            "3,8,3 5,12,6",
            "4,11,5 6,15,6 6,15,6 6,15,6 6,15,6",
            "5,7,2 4,13,7",
            "2,11,2 2,11,2 2,11,2 2,11,2 3,15,3",
            "4,9,3 5,12,3 3,18,5",
            "5,8,2 4,14,7 5,17,7",
            "3,13,3 2,18,6 2,18,6 2,18,6 2,18,6 2,18,6 4,22,7",
            "5,8,3 5,13,4 4,19,9",
            "6,12,6 6,12,6 6,12,6 6,12,6 4,17,3 5,20,3",
            "4,9,3 3,13,4 5,17,7",
            "2,11,3 2,11,3 2,11,3 5,14,3 3,20,5",
            "5,11,2 6,17,7 6,17,7 6,17,7 6,17,7 4,22,4",
            "3,9,3 4,14,7 5,17,7",
            "5,8,3 3,14,5 5,18,8",
            "4,12,3 2,16,3 2,16,3 2,16,3 2,16,3 5,19,3",
            "3,13,3 5,17,6 6,23,8 6,23,8 6,23,8 6,23,8 6,23,8",
            "4,10,3 5,13,3 3,19,5 5,23,8",
            "5,11,2 4,17,7 2,21,7 2,21,7 2,21,7 5,24,7",
            "3,10,3 4,15,7 5,18,7 4,24,9",
            "5,11,3 5,16,4 6,22,9 6,22,9 6,22,9 4,27,6",
            "4,10,3 3,14,4 5,18,7 5,23,8",
            "2,12,2 2,12,2 2,12,2 4,16,3 3,20,4 5,24,7",
            "5,9,2 5,14,6 4,20,8 3,24,9",
            "4,12,6 6,16,7 6,16,7 6,16,7 5,20,3 5,25,4",
            "3,10,3 5,14,6 4,20,11 5,23,11",
            "5,11,3 4,17,5 5,20,5 2,26,9 2,26,9 2,26,9",
            "4,11,3 5,14,3 3,20,8 5,24,11 4,30,13",
            "5,12,3 3,18,5 4,23,9 5,26,9 2,32,13 2,32,13 2,32,13",
            "5,12,2 4,18,7 5,21,7 3,27,9 6,32,13 6,32,13 6,32,13",
            "4,11,3 5,14,3 5,19,4 3,25,9 4,30,13",
            "3,13,3 5,17,6 5,22,10 4,28,12 6,32,13 6,32,13 6,32,13",
    };

    @BeforeClass
    public static void host() throws Exception {
        StagePlayer.startHost();
    }

    /**
     * Stage n reads SOLUTIONS[n - 1] and splits it on spaces into triples; for example stage 5's
     * "2,8,2 2,8,2" gives {{2,8,2},{2,8,2}}.
     */
    private static int[][] solution(int stage) {
        String[] steps = SOLUTIONS[stage - 1].split(" ");
        int[][] result = new int[steps.length][3];
        for (int i = 0; i < steps.length; i++) {
            String[] v = steps[i].split(",");
            for (int j = 0; j < 3; j++) {
                // A repeated triple stays a separate step, so play places the same action on the
                // same cell once for each copy, tracked by its own flag.
                result[i][j] = Integer.parseInt(v[j]);
            }
        }
        return result;
    }

    @Test
    public void everyStageIsWonWithTheActionsOfTheBoxesItHolds() throws Exception {
        for (int stage = 1; stage <= 45; stage++) {
            // The message "stage n" names the stage that failed, and play returns 1 for a win and
            // 0 for a loss.
            assertEquals("stage " + stage, 1, new StagePlayer(stage).play(solution(stage)));
        }
    }
}
