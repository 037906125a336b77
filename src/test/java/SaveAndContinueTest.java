import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * New game and continue, with and without a saved game. The save is
 * made the way a player makes it: a round of the clothing workshop in which one customer is
 * served by keys; the round is then ended by setting energy to 0 (the energy bar would otherwise
 * take minutes to run out), and the game's own round end (updateGame) saves the new best score.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class SaveAndContinueTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static final int NEW_GAME = 0, CONTINUE = 1;
    static final int[] FRESH_COUNTS = { 1, 0, 0, 0, 0, 0, 0 };

    static GameHarness h;
    static GameCanvas g;

    @BeforeClass
    public static void toMainMenu() {
        h = GameHarness.start();
        g = h.game;
        h.passTitle();
    }

    /** Without a save, continue says "没有存档" and fire returns; new game goes straight to the shop list. */
    @Test
    public void a_withoutSaveContinueSaysNoSaveAndNewGameStarts() throws Exception {
        assertEquals("precondition: no saved game", 0, saveRecords());
        select(CONTINUE);
        assertEquals("没有存档 (no save)", 79, g.nextState);
        h.press(FIRE);
        assertEquals(4, g.nextState);

        select(NEW_GAME);
        assertEquals("straight to the shop list", 14, g.nextState);
        assertArrayEquals("only the clothing workshop is open", FRESH_COUNTS, g.savedData.boardUnlocked);
        h.press(BACK);
        assertEquals(4, g.nextState);
    }

    /**
     * A round with a best score saves the progress; continue brings it back. The
     * boutique's win that opens the photo studio (boardUnlocked[2]) would take minutes of play, so
     * it is set during the round.
     */
    @Test
    public void b_roundEndSavesAndContinueRestoresProgress() throws Exception {
        int score = playWorkshopRoundServingOneCustomer(() -> g.savedData.boardUnlocked[2] = 1);
        assertTrue("the served customer scores", score > 0);
        assertEquals("the progress is saved in miniGameSave", 1, saveRecords());
        assertEquals(score, g.savedData.highScores[0]);

        // A restart cannot happen inside one JVM: put the progress back to what a fresh start
        // holds, then continue.
        h.onEventThread(() -> {
            g.savedData.boardUnlocked = FRESH_COUNTS.clone();
            g.savedData.highScores = new int[21];
        });
        select(CONTINUE);
        assertEquals(14, g.nextState);
        assertEquals("the workshop's best score is back", score, g.savedData.highScores[0]);
        assertArrayEquals("the photo studio is open again", new int[] { 1, 0, 1, 0, 0, 0, 0 },
                g.savedData.boardUnlocked);
    }

    /**
     * Continue brings back every shop's best scores. highScores holds 3 per shop (21
     * entries); the wool ranch's top 3 are entries 12-14 and the photo studio's 18-20. Reaching
     * those by play takes many rounds, so they are set during a workshop round that saves.
     */
    @Test
    public void c_continueBringsBackEveryShopsBestScores() throws Exception {
        playWorkshopRoundServingOneCustomer(() -> {
            g.savedData.highScores[12] = 350;
            g.savedData.highScores[13] = 340;
            g.savedData.highScores[14] = 330;
            g.savedData.highScores[18] = 320;
            g.savedData.highScores[19] = 310;
            g.savedData.highScores[20] = 305;
        });
        int[] best = g.savedData.highScores.clone();

        h.onEventThread(() -> {
            g.savedData.boardUnlocked = FRESH_COUNTS.clone();
            g.savedData.highScores = new int[21];
        });
        select(CONTINUE);
        assertEquals(14, g.nextState);
        assertEquals("best scores of every shop, saved " + Arrays.toString(best) + ", loaded "
                + Arrays.toString(g.savedData.highScores), Arrays.toString(best),
                Arrays.toString(g.savedData.highScores));
    }

    /** With a save, new game asks first; no/back keep the save, yes deletes it and starts over. */
    @Test
    public void d_newGameWithSaveAsksThenStartsOver() throws Exception {
        assertEquals("precondition: a saved game", 1, saveRecords());
        int[] counts = g.savedData.boardUnlocked.clone();
        int[] best = g.savedData.highScores.clone();

        select(NEW_GAME);
        assertEquals("已有存档 是否重新开始游戏？", 76, g.nextState);
        h.press(BACK);
        assertEquals("back returns to the menu", 4, g.nextState);

        select(NEW_GAME);
        chooseNo();
        h.press(FIRE);
        assertEquals("no returns to the menu", 4, g.nextState);
        assertEquals("the save is kept", 1, saveRecords());
        assertArrayEquals(counts, g.savedData.boardUnlocked);
        assertArrayEquals(best, g.savedData.highScores);

        select(NEW_GAME);
        chooseYes();
        h.press(FIRE);
        assertEquals("yes goes to the shop list", 14, g.nextState);
        assertFalse("miniGameSave is deleted",
                Arrays.asList(GameHarness.recordStores()).contains("miniGameSave"));
        assertArrayEquals("only the clothing workshop is open", FRESH_COUNTS, g.savedData.boardUnlocked);
        assertArrayEquals("all best scores are 0", new int[21], g.savedData.highScores);

        h.press(BACK);
        select(CONTINUE);
        assertEquals("continue now finds no save", 79, g.nextState);
        h.press(FIRE);
        assertEquals(4, g.nextState);
    }

    /** Each test ends on the shop list or the main menu; the next starts on the main menu. */
    @After
    public void backToMainMenu() {
        if (g.nextState == 14) {
            h.press(BACK);
        }
    }

    // ---- helpers -------------------------------------------------------------------------

    /** Moves the main-menu cursor to the row by keys and selects it. */
    static void select(int row) {
        assertEquals("on the main menu", 4, g.nextState);
        while (g.menuIndex != row) {
            h.press(g.menuIndex > row ? UP : DOWN);
        }
        h.press(FIRE);
    }

    static void chooseNo() {
        if (g.confirmChoice == 0) {
            h.press(RIGHT);
        }
        assertEquals(1, g.confirmChoice);
    }

    static void chooseYes() {
        if (g.confirmChoice != 0) {
            h.press(LEFT);
        }
        assertEquals(0, g.confirmChoice);
    }

    /** Records in miniGameSave; 0 when the store does not exist. */
    static int saveRecords() throws Exception {
        if (!Arrays.asList(GameHarness.recordStores()).contains("miniGameSave")) {
            return 0;
        }
        return GameHarness.records("miniGameSave").size();
    }


    /**
     * From the main menu (new game, or continue when a save exists): clothing workshop, level 1;
     * serves the first customer that is not a boss by keys (colour with *, style with #, the
     * machines 1-3, then the customer's arrow key); ends the round; confirms the result and goes
     * back to the main menu. duringRound runs on the event thread once the board is up. Returns the
     * round's score.
     */
    static int playWorkshopRoundServingOneCustomer(Runnable duringRound) throws Exception {
        select(saveRecords() > 0 ? CONTINUE : NEW_GAME);
        assertEquals(14, g.nextState);
        while (g.subMenuIndex > 0) {
            h.press(UP);
        }
        h.press(FIRE);
        assertEquals(12, g.nextState);
        h.press(FIRE);
        assertEquals("the clothing workshop", 15, g.nextState);
        h.onEventThread(duringRound);

        // A waiting customer whose order fits the machines; bosses swap their order while waiting.
        int[] found = { -1 };
        GameHarness.waitUntil(() -> {
            for (int i = 0; i < 3; i++) {
                GameCanvas.ArrayRegs u = g.customers[i];
                int total = u.amountLeft[0] + (u.value == 2 ? u.amountLeft[1] : 0);
                if (u.mode >= 1 && u.mode <= 3 && u.kind != g.KIND_ORDER_CHANGER && total <= g.stationCount) {
                    found[0] = i;
                    return g.elapsedTicks >= 60;
                }
            }
            return false;
        }, 60000);
        int c = found[0];
        GameCanvas.ArrayRegs customer = g.customers[c];
        int machine = 0;
        for (int k = 0; k < customer.value; k++) {
            while (g.chosenColor != customer.itemColor[k]) {
                h.press('*');
            }
            while (g.cursorPos != customer.itemKind[k]) {
                h.press('#');
            }
            for (int n = 0; n < customer.amountLeft[k]; n++) {
                h.press('1' + machine++);
            }
        }
        int machines = machine;
        for (int j = 0; j < machines; j++) {
            int m = j;
            GameHarness.waitUntil(() -> g.workstations[m].status == g.PHASE_FLASHING, 20000);
            h.press('1' + m);
            assertEquals("garment " + (m + 1) + " finished", g.ACTION_RETREAT, g.workstations[m].status);
        }
        GameHarness.waitUntil(() -> customer.mode >= 2, 20000);
        h.press(c == 0 ? LEFT : c == 1 ? UP : RIGHT);
        assertEquals("the customer is served", 1, g.roundStats.nullFlag);

        h.endRound();
        h.waitResultTakesKeys(20000);
        h.press(FIRE);
        assertEquals("the result's OK returns to the shop list", 14, g.nextState);
        h.press(BACK);
        assertEquals(4, g.nextState);
        return g.roundStats.value;
    }
}
