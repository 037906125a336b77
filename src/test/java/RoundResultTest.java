import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

/**
 * With the shop list: the level rise during a round, the round end in
 * the result screen, the best scores in "miniGameSave", and the unlock of the next shop.
 * Both tests share one game (one JVM); each starts from the shop list and ends there.
 */
public class RoundResultTest {

    static final int MAIN_MENU = 4, LEVEL_SELECT = 12, SHOP_LIST = 14, FARM = 18, STUDIO = 21,
            RESULT = 23, LOCKED = 56;

    // On the wool ranch (row 4; boardIndex 3 with farmKind 1, top 3 in highScores[12..14]):
    // the level rises every 600 frames with a banner at level 4; when the energy runs out the
    // result shows score and combo, fire returns to the shop list, and the shop's new top 3 is in
    // the record store.
    @Test
    public void roundEndsInResultThenShopListWithTopThreeSaved() throws Exception {
        GameHarness h = GameHarness.start();
        GameCanvas g = h.game;
        toShopList(h);
        // As a saved game: the wool ranch open, with earlier best scores 50 and 20.
        g.savedData.boardUnlocked[4] = 1;
        g.savedData.highScores[12] = 50;
        g.savedData.highScores[13] = 20;
        g.savedData.highScores[14] = 0;
        selectRow(h, 4);
        h.press(-5);
        assertEquals(LEVEL_SELECT, g.nextState);
        h.press(-5); // level 1: stageLevel 0
        assertEquals(FARM, g.nextState);
        assertEquals(3, g.boardIndex);
        assertEquals(1, g.farmKind);
        GameHarness.waitUntil(() -> g.elapsedTicks >= 60, 20000);

        // The frame counter is pushed to just before each 600-frame mark instead of playing 2 minutes.
        for (int level = 1; level <= 4; level++) {
            long mark = 600L * level - 1;
            h.onEventThread(() -> g.elapsedTicks = mark);
            int expected = level;
            GameHarness.waitUntil(() -> g.stageLevel == expected, 10000);
            h.sync(); // let the frame that raised the level finish
            if (level < 4) {
                assertEquals("no banner at level " + level, 0, g.levelUpTimer);
            }
        }
        assertTrue(g.levelUpTimer > 0); // the level banner at level 4
        assertNotNull(g.levelUpImages[0]);
        GameHarness.waitUntil(() -> g.levelUpTimer == 0, 10000);
        assertNull(g.levelUpImages[0]);

        // Two customers served in a running combo of 3 (set directly), then the energy runs out.
        h.onEventThread(() -> {
            g.roundStats.nullFlag = 2;
            g.comboCount = 3;
            g.energy = 0;
        });
        GameHarness.waitUntil(() -> g.nextState == RESULT, 10000);
        assertEquals(2 * 5 + 3 * 8, g.roundStats.value); // "34分 3连击"
        assertEquals(3, g.roundStats.peakCombo);
        int[] topThree = { 50, 34, 20 };
        assertArrayEquals(topThree, slice(g.savedData.highScores, 12, 3));

        h.press(-5); // ignored while the result banner slides in
        assertEquals(RESULT, g.nextState);
        h.waitResultTakesKeys(10000);
        h.press(-5);
        assertEquals(SHOP_LIST, g.nextState);

        List<byte[]> saved = GameHarness.records("miniGameSave");
        assertEquals(1, saved.size());
        assertArrayEquals("wool top 3 in miniGameSave", topThree, savedHistogram(saved.get(0), 12, 3));
    }

    // Unlock rule (savedData.boardUnlocked): a photo studio score above 300 opens the cotton farm
    // (row 3) at once, and after a relaunch "continue" restores the unlock and the studio's best
    // score.
    @Test
    public void scoreAbove300OpensTheNextShopAndContinueRestoresIt() throws Exception {
        GameHarness h = GameHarness.start();
        GameCanvas g = h.game;
        toShopList(h);
        // As a saved game: the photo studio open, the cotton farm and the wool ranch locked.
        g.savedData.boardUnlocked[2] = 1;
        g.savedData.boardUnlocked[3] = 0;
        g.savedData.boardUnlocked[4] = 0;
        selectRow(h, 3);
        h.press(-5);
        assertEquals(LOCKED, g.nextState);
        h.press(-7);
        assertEquals(SHOP_LIST, g.nextState);

        selectRow(h, 2);
        h.press(-5);
        h.press(-5);
        assertEquals(STUDIO, g.nextState);
        GameHarness.waitUntil(() -> g.elapsedTicks >= 60, 20000);
        // 61 perfect shots (set directly instead of minutes of play), then the energy runs out.
        h.onEventThread(() -> {
            g.roundStats.nullFlag = 61;
            g.energy = 0;
        });
        GameHarness.waitUntil(() -> g.nextState == RESULT, 10000);
        assertEquals(305, g.roundStats.value);
        h.waitResultTakesKeys(10000);
        h.press(-5);
        assertEquals(SHOP_LIST, g.nextState);

        selectRow(h, 3);
        h.press(-5);
        assertEquals("cotton farm opened", LEVEL_SELECT, g.nextState);
        h.press(-7);

        // A relaunch starts with only the workshop open and no scores (one MIDlet per JVM, so the
        // relaunch is stood in for by these fields); "continue" (main menu row 1) loads the save.
        g.savedData.boardUnlocked = new int[] { 1, 0, 0, 0, 0, 0, 0 };
        g.savedData.highScores = new int[21];
        h.press(-7);
        assertEquals(MAIN_MENU, g.nextState);
        for (int i = 0; i < 6 && g.menuIndex != 1; i++) {
            h.press(-2);
        }
        h.press(-5);
        assertEquals(SHOP_LIST, g.nextState);
        assertEquals("cotton farm still open", 1, g.savedData.boardUnlocked[3]);
        assertEquals("photo studio best score restored", 305, g.savedData.highScores[18]);
    }


    /** Moves the shop list cursor to a row (the cursor stops at 0 and 4). */
    static void selectRow(GameHarness h, int row) {
        for (int i = 0; i < 4; i++) {
            h.press(-1);
        }
        for (int i = 0; i < row; i++) {
            h.press(-2);
        }
        assertEquals(row, h.game.subMenuIndex);
    }

    /**
     * From the splash (first test of the JVM), or from wherever the other test stopped: the level
     * select, or a board or result screen if it failed midway.
     */
    static void toShopList(GameHarness h) {
        GameCanvas g = h.game;
        if (g.nextState >= 15 && g.nextState <= 21) {
            h.endRound();
        }
        if (g.nextState == RESULT) {
            h.leaveResult();
        } else if (g.nextState == LEVEL_SELECT || g.nextState == LOCKED) {
            h.press(-7);
        } else if (g.nextState != SHOP_LIST) {
            h.toShopList();
        }
        assertEquals(SHOP_LIST, g.nextState);
    }

    static int[] slice(int[] a, int from, int n) {
        int[] out = new int[n];
        System.arraycopy(a, from, out, 0, n);
        return out;
    }

    /** saveGame's layout: the 7 counts, then the 21 histogram entries, as big-endian ints. */
    static int[] savedHistogram(byte[] rec, int from, int n) {
        int[] out = new int[n];
        for (int i = 0; i < n; i++) {
            int off = (7 + from + i) * 4;
            out[i] = (rec[off] & 0xff) << 24 | (rec[off + 1] & 0xff) << 16 | (rec[off + 2] & 0xff) << 8
                    | rec[off + 3] & 0xff;
        }
        return out;
    }
}
