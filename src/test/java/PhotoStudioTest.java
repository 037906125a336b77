import static org.junit.Assert.assertEquals;

import org.junit.Test;

/** The photo studio (shop list row 2, boardIndex 6, state 21). */
public class PhotoStudioTest {

    static final int LEVEL_SELECT = 12, STUDIO = 21;
    static final int MODEL_WAITING = 3, MODEL_FRAMED = 4, PERFECT = 6, MISS = 9;

    // A digit frames a waiting model (timedCustomers[digit-1]); the same digit shoots it. The shot is
    // graded by timing: on the beat it is perfect (combo +1), right after framing it is a miss
    // (combo broken, best combo kept).
    @Test
    public void shotIsGradedByTiming() {
        GameHarness h = GameHarness.start();
        GameCanvas g = h.game;
        h.toShopList();
        g.savedData.boardUnlocked[2] = 1; // photo studio opened, as a saved game after a boutique score above 300
        h.press(-2);
        h.press(-2);
        h.press(-5);
        assertEquals(LEVEL_SELECT, g.nextState);
        h.press(-5);
        assertEquals(STUDIO, g.nextState);
        assertEquals(6, g.boardIndex);

        int a = waitForWaitingModel(g);
        h.press('1' + a);
        assertEquals(MODEL_FRAMED, g.timedCustomers[a].state);
        // The frame closes on the model as its timer runs down; with param.dat (3 rows) timer -5..5
        // grades perfect.
        GameHarness.waitUntil(() -> g.timedCustomers[a].timer <= 4, 20000);
        h.press('1' + a);
        assertEquals(PERFECT, g.timedCustomers[a].state);
        assertEquals(1, g.roundStats.nullFlag);
        assertEquals(1, g.comboCount);

        int b = waitForWaitingModel(g);
        h.press('1' + b);
        h.press('1' + b);
        assertEquals(MISS, g.timedCustomers[b].state);
        assertEquals(0, g.comboCount);
        assertEquals(1, g.roundStats.peakCombo); // best combo of the round, shown on the result screen
        assertEquals(1, g.roundStats.nullFlag);
        assertEquals(STUDIO, g.nextState);
    }

    static int waitForWaitingModel(GameCanvas g) {
        int[] found = { -1 };
        GameHarness.waitUntil(() -> {
            for (int i = 0; i < 9; i++) {
                if (g.timedCustomers[i].state == MODEL_WAITING) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 30000);
        return found[0];
    }
}
