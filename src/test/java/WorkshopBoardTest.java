import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The clothing workshop board (state 15), played through keys: the test reads the
 * order a customer shows (customers[i]: style itemKind[k], colour itemColor[k], count
 * amountLeft[k]) as a player reads the screen, sets colour with '*' and style with '#', runs the
 * machines with '1'..'3'
 * and hands the garments over with left/up/right.
 */
public class WorkshopBoardTest {

    static final int FIRE = -5, LEFT = -3, UP = -1, RIGHT = -4, STAR = 42, POUND = 35;
    /** The keys that hand the finished garments to customer 1, 2 and 3. */
    static final int[] HAND_TO = { LEFT, UP, RIGHT };
    /** Machine (workstations[j].status) phases. */
    static final int IDLE = 0, MAKING = 4, FLASHING = 5, FINISHED = 7, SPOILT = 9;
    /** Customer (customers[i].mode) states: 2..5 waiting at the counter, 6 served, 9 left unpaid. */
    static final int SERVED = 6, LEFT_UNPAID = 9;

    static GameHarness h;
    static GameCanvas g;

    @BeforeClass
    public static void newGame() {
        h = GameHarness.start();
        g = h.game;
        h.toShopList();
    }

    /** Ends a round still running (energy to 0) and leaves the result screen for the shop list. */
    @After
    public void backToShopList() {
        if (g.nextState == 15) {
            h.endRound();
        }
        if (g.nextState == 23) {
            h.leaveResult();
        }
    }

    // A customer's order made on the machines and handed over is paid (served count, money,
    // energy, combo); a wrong garment sends the next customer away unpaid and breaks the combo;
    // the result screen's score counts the paid customer and the best combo.
    @Test
    public void rightGarmentsArePaidAndAWrongOneSendsTheCustomerAway() {
        startWorkshop();

        int c = customerAtCounter();
        GameCanvas.ArrayRegs order = g.customers[c];
        int machines = 0;
        for (int k = 0; k < order.value; k++) {
            for (int n = 0; n < order.amountLeft[k]; n++) {
                startMachine(machines++, order.itemColor[k], order.itemKind[k]);
            }
        }
        assertTrue("the order fits the machines", machines >= 1 && machines <= g.stationCount);
        for (int m = 0; m < machines; m++) {
            finishWhenFlashing(m);
        }
        assertEquals("garments made", machines, g.roundStats.servedCount);

        int energy = g.energy;
        h.press(HAND_TO[c]);
        assertEquals("customer served", SERVED, g.customers[c].mode);
        assertEquals("customers paid", 1, g.roundStats.nullFlag);
        assertEquals("money", g.levelParams.payRate / 3, g.roundStats.earnings);
        assertEquals("combo", 1, g.comboCount);
        int refilled = Math.min(energy + 10, g.energyCap);
        assertTrue("energy " + energy + " -> " + g.energy, g.energy == refilled || g.energy == refilled - 1);
        for (int m = 0; m < machines; m++) {
            assertEquals("machine " + m + " emptied", IDLE, g.workstations[m].status);
        }

        // The next customer gets its style in the wrong colour.
        int d = customerAtCounter();
        GameCanvas.ArrayRegs next = g.customers[d];
        startMachine(0, (next.itemColor[0] + 1) % 3, next.itemKind[0]);
        finishWhenFlashing(0);
        int lost = g.roundStats.kind;
        energy = g.energy;
        h.press(HAND_TO[d]);
        assertEquals("customer leaves", LEFT_UNPAID, g.customers[d].mode);
        assertEquals("customers lost", lost + 1, g.roundStats.kind);
        assertTrue("energy " + energy + " -> " + g.energy, g.energy == energy - 10 || g.energy == energy - 11);
        assertEquals("combo broken", 0, g.comboCount);
        assertEquals("best combo kept", 1, g.roundStats.peakCombo);
        assertEquals("the wrong garment stays on its machine", FINISHED, g.workstations[0].status);
        assertEquals("still one paid", 1, g.roundStats.nullFlag);

        h.endRound();
        assertEquals("result score: 1 paid x 5 + best combo 1 x 8", 13, g.roundStats.value);
    }

    // Keys wait for the board's first 60 frames; a machine stopped before it flashes, or a
    // flashing garment left too long, is scrapped for 10 energy and the machine frees up.
    @Test
    public void earlyOrLateMachineKeysCostEnergy() {
        startWorkshop();
        int colour = g.chosenColor;
        h.press(STAR);
        h.press('1');
        assertTrue("still in the first 60 frames", g.elapsedTicks < 60);
        assertEquals("colour key ignored", colour, g.chosenColor);
        assertEquals("machine key ignored", IDLE, g.workstations[0].status);

        GameHarness.waitUntil(() -> g.elapsedTicks >= 60, 10000);
        h.press('1');
        assertEquals(MAKING, g.workstations[0].status);
        int energy = g.energy;
        h.press('1'); // too early: the machine has not flashed yet
        assertEquals("garment scrapped", SPOILT, g.workstations[0].status);
        assertTrue("energy " + energy + " -> " + g.energy, g.energy == energy - 10 || g.energy == energy - 11);
        GameHarness.waitUntil(() -> g.workstations[0].status == IDLE, 5000);

        h.press('2');
        GameHarness.waitUntil(() -> g.workstations[1].status == FLASHING, 10000);
        int flashing = g.energy;
        GameHarness.waitUntil(() -> g.workstations[1].status != FLASHING, 10000); // not collected
        assertEquals("garment spoilt", SPOILT, g.workstations[1].status);
        assertTrue("energy " + flashing + " -> " + g.energy, g.energy <= flashing - 10 && g.energy >= flashing - 12);
        GameHarness.waitUntil(() -> g.workstations[1].status == IDLE, 5000);
    }

    /** Shop list row 0, then the level screen at level 1, fire. */
    static void startWorkshop() {
        assertEquals(14, g.nextState);
        while (g.subMenuIndex > 0) {
            h.press(UP);
        }
        h.press(FIRE);
        GameHarness.waitUntil(() -> g.nextState == 12, 5000);
        h.press(FIRE);
        GameHarness.waitUntil(() -> g.nextState == 15, 5000);
    }

    /**
     * Waits for a customer who has just come to the counter (state 2 or 3, so well over 100 frames
     * of patience left) and returns its place 0..2.
     */
    static int customerAtCounter() {
        int[] found = { -1 };
        GameHarness.waitUntil(() -> {
            for (int i = 0; i < 3; i++) {
                if (g.customers[i].mode == 2 || g.customers[i].mode == 3) {
                    found[0] = i;
                    return true;
                }
            }
            return false;
        }, 20000);
        return found[0];
    }

    /** Picks the colour with '*' and the style with '#', then starts machine m. */
    static void startMachine(int m, int colour, int style) {
        for (int n = 0; n < 3 && g.chosenColor != colour; n++) {
            h.press(STAR);
        }
        for (int n = 0; n < 3 && g.cursorPos != style; n++) {
            h.press(POUND);
        }
        assertEquals("colour shown", colour, g.chosenColor);
        assertEquals("style shown", style, g.cursorPos);
        h.press('1' + m);
        assertEquals("machine " + m + " running", MAKING, g.workstations[m].status);
    }

    /** Waits for machine m to flash, then presses its key to take the garment. */
    static void finishWhenFlashing(int m) {
        GameHarness.waitUntil(() -> g.workstations[m].status == FLASHING, 10000);
        h.press('1' + m);
        assertEquals("machine " + m + " finished", FINISHED, g.workstations[m].status);
    }

}
