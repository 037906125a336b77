import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The boutique board (state 16), played through keys: the test reads the order a
 * customer holds (customers[i]: style itemKind[0] 0..2, colour itemColor[0] 1..3, and after the fitting
 * room the size itemSize[0] 0..2) as a player reads the screen, then presses 1-6 for the customer,
 * 1-3 for the style, 4-6 for the colour, 7-9 for a fitting room and, back from fitting, 7-9 for the
 * size.
 */
public class BoutiqueBoardTest {

    static final int FIRE = -5, DOWN = -2, UP = -1, PAUSE = -6, BACK = -7;
    /** Customer (customers[i].mode) states: 1 arriving, 2..5 waiting, 6 served, 9 left unpaid, 10 fitting. */
    static final int IDLE = 0, SERVED = 6, LEFT_UNPAID = 9, FITTING = 10;
    /** customers[i].value: 2 once style and colour are right, 3 back from the fitting room. */
    static final int MATCHED = 2, SIZE_NEEDED = 3;

    static GameHarness h;
    static GameCanvas g;

    @BeforeClass
    public static void newGame() {
        h = GameHarness.start();
        g = h.game;
        h.toShopList();
        // The boutique opens after 300+ points in the workshop, minutes of play: open it directly.
        h.onEventThread(() -> g.savedData.boardUnlocked[1] = 1);
    }

    /** Ends a round still running and leaves the result screen for the shop list. */
    @After
    public void backToShopList() {
        if (g.nextState == 58) {
            h.press(BACK);
        }
        if (g.nextState == 15 || g.nextState == 16) {
            try {
                GameHarness.waitUntil(() -> g.elapsedTicks >= 60, 5000);
            } catch (AssertionError frozen) {
                // A board frozen by a stale panel (see aRoundEndingMidPickLeavesTheNextBoardsRunning):
                // clear the panel so that the next test starts from the shop list.
                h.onEventThread(() -> {
                    g.openPanels = 0;
                    g.cursorPos = 0;
                    g.chosenColor = 0;
                });
                GameHarness.waitUntil(() -> g.elapsedTicks >= 60, 10000);
            }
            endRound();
        } else if (g.nextState == 23) {
            h.leaveResult();
        }
    }

    // Style, colour, fitting room and size picked right: the customer pays (served count,
    // money, energy, combo); a wrong colour sends the next customer away and breaks the combo;
    // the result score counts the paid customer and the best combo.
    @Test
    public void rightPicksArePaidAndAWrongColourSendsTheCustomerAway() {
        startBoutique();

        int c = waitingCustomer();
        pickStyleAndColour(c, g.customers[c].itemColor[0]);
        GameHarness.waitUntil(() -> g.customers[c].value == MATCHED, 5000);
        int room = sendToFittingRoom(c);
        GameHarness.waitUntil(() -> g.customers[room].value == SIZE_NEEDED, 10000);
        h.press('7' + room - 6);
        assertTrue("size panel open", (g.openPanels & 2) != 0);
        int energy = g.energy;
        h.press('7' + g.customers[room].itemSize[0]);
        GameHarness.waitUntil(() -> g.customers[room].mode == SERVED, 5000);
        assertEquals("customers paid", 1, g.roundStats.nullFlag);
        assertEquals("money", g.levelParams.payRate / 3, g.roundStats.earnings);
        assertEquals("combo", 1, g.comboCount);
        int refilled = Math.min(energy + 10, g.energyCap);
        assertTrue("energy " + energy + " -> " + g.energy, g.energy == refilled || g.energy == refilled - 1);
        GameHarness.waitUntil(() -> g.customers[room].mode == IDLE, 5000); // the fitting room frees up

        int d = waitingCustomer();
        int lost = g.roundStats.kind;
        energy = g.energy;
        pickStyleAndColour(d, g.customers[d].itemColor[0] % 3 + 1); // another colour of 1..3
        GameHarness.waitUntil(() -> g.customers[d].mode == LEFT_UNPAID, 5000);
        assertEquals("panel closed", 0, g.openPanels & 1);
        assertEquals("customers lost", lost + 1, g.roundStats.kind);
        assertTrue("energy " + energy + " -> " + g.energy, g.energy == energy - 10 || g.energy == energy - 11);
        assertEquals("combo broken", 0, g.comboCount);
        assertEquals("best combo kept", 1, g.roundStats.peakCombo);
        assertEquals("still one paid", 1, g.roundStats.nullFlag);

        h.endRound();
        assertEquals("result score: 1 paid x 5 + best combo 1 x 8", 13, g.roundStats.value);
    }

    // Keys wait for the board's first 60 frames; a fitting room's key pressed while the
    // customer is still trying on, or a wrong size, sends the customer away for 10 energy.
    @Test
    public void earlyRoomKeyOrWrongSizeCostsTheCustomer() {
        startBoutique();
        h.press(PAUSE);
        assertTrue("still in the first 60 frames", g.elapsedTicks < 60);
        assertEquals("pause key ignored", 16, g.nextState);

        int c = waitingCustomer();
        pickStyleAndColour(c, g.customers[c].itemColor[0]);
        GameHarness.waitUntil(() -> g.customers[c].value == MATCHED, 5000);
        int room = sendToFittingRoom(c);
        int lost = g.roundStats.kind;
        int energy = g.energy;
        h.press('7' + room - 6); // still trying on
        assertEquals("customer leaves the fitting room", LEFT_UNPAID, g.customers[room].mode);
        assertEquals("customers lost", lost + 1, g.roundStats.kind);
        assertTrue("energy " + energy + " -> " + g.energy, g.energy == energy - 10 || g.energy == energy - 11);

        int d = waitingCustomer();
        pickStyleAndColour(d, g.customers[d].itemColor[0]);
        GameHarness.waitUntil(() -> g.customers[d].value == MATCHED, 5000);
        int room2 = sendToFittingRoom(d);
        GameHarness.waitUntil(() -> g.customers[room2].value == SIZE_NEEDED, 10000);
        h.press('7' + room2 - 6);
        assertTrue("size panel open", (g.openPanels & 2) != 0);
        energy = g.energy;
        h.press('7' + (g.customers[room2].itemSize[0] + 1) % 3); // the wrong size
        GameHarness.waitUntil(() -> g.customers[room2].mode == LEFT_UNPAID, 5000);
        assertEquals("size panel closed", 0, g.openPanels & 2);
        assertEquals("customers lost", lost + 2, g.roundStats.kind);
        assertTrue("energy " + energy + " -> " + g.energy, g.energy == energy - 10 || g.energy == energy - 11);
        assertEquals("nobody paid", 0, g.roundStats.nullFlag);
    }

    // A boutique round that ends while an order panel is open (energy ran out
    // mid-pick) must leave the next workshop and boutique rounds running, with no panel open.
    @Test
    public void aRoundEndingMidPickLeavesTheNextBoardsRunning() {
        startBoutique();
        int c = waitingCustomer();
        h.press('1' + c);
        assertTrue("order panel open", (g.openPanels & 1) != 0);
        endRound();

        startBoard(0, 15);
        assertRuns("workshop");
        endRound();

        startBoard(1, 16);
        assertRuns("boutique");
        assertEquals("no order panel open", 0, g.openPanels);
    }

    static void startBoutique() {
        startBoard(1, 16);
    }

    /** Shop list row `row`, then the level screen at level 1, fire; the board is `state`. */
    static void startBoard(int row, int state) {
        assertEquals(14, g.nextState);
        while (g.subMenuIndex < row) {
            h.press(DOWN);
        }
        while (g.subMenuIndex > row) {
            h.press(UP);
        }
        h.press(FIRE);
        GameHarness.waitUntil(() -> g.nextState == 12, 5000);
        h.press(FIRE);
        GameHarness.waitUntil(() -> g.nextState == state, 5000);
    }

    /** The board gets past its first 60 frames (a frame that throws is not counted). */
    static void assertRuns(String board) {
        try {
            GameHarness.waitUntil(() -> g.elapsedTicks >= 60, 10000);
        } catch (AssertionError e) {
            fail(board + " board frozen at frame " + g.elapsedTicks + " (exceptions in paint, see the console)");
        }
    }

    /** Energy runs out: the round ends; the result screen is left for the shop list. */
    static void endRound() {
        h.endRound();
        h.leaveResult();
    }

    /**
     * Waits for a customer in places 1-6 who has just come in (state 1 or 2, so well over 100
     * frames of patience left) and has not been served yet; returns its place 0..5.
     */
    static int waitingCustomer() {
        int[] found = { -1 };
        GameHarness.waitUntil(() -> {
            for (int i = 0; i < 6; i++) {
                if ((g.customers[i].mode == 1 || g.customers[i].mode == 2) && g.customers[i].value == 0) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 20000);
        return found[0];
    }

    /** Presses the customer's key, then the style it wants and the given colour (1..3). */
    static void pickStyleAndColour(int c, int colour) {
        h.press('1' + c);
        assertEquals("customer picked", c, g.activeIndex);
        assertTrue("order panel open", (g.openPanels & 1) != 0);
        h.press('1' + g.customers[c].itemKind[0]);
        assertEquals("style accepted", 1, g.bonusState);
        h.press('4' + colour - 1);
        assertEquals("colour picked", 2, g.bonusState);
    }

    /** Sends the picked customer to the first free fitting room (places 7-9) and returns it. */
    static int sendToFittingRoom(int c) {
        GameHarness.waitUntil(() -> g.customers[c].mode >= 2, 5000); // done arriving
        int room = 6;
        while (g.customers[room].mode != IDLE) {
            assertTrue("a fitting room is free", ++room <= 8);
        }
        h.press('7' + room - 6);
        assertEquals("trying on", FITTING, g.customers[room].mode);
        assertEquals("left the waiting place", IDLE, g.customers[c].mode);
        return room;
    }

}
