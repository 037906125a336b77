import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The cotton farm (shop list row 3, state 18; cotton is boardIndex 3 with farmKind 0). */
public class FarmBoardTest {

    static final int LEVEL_SELECT = 12, FARM = 18;
    static final int PLANT_THIRSTY = 4, CUSTOMER_SERVED = 6;

    // Keys 1-3 water, 4-6 harvest into the stock, 7-9 make a product, left/up/right sell to customer
    // 1/2/3. Stock bound, the no-stock failure and one sale through the keys.
    @Test
    public void stockIsBoundedMakingNeedsStockAndAProductSells() {
        GameHarness h = GameHarness.start();
        GameCanvas g = h.game;
        h.toShopList();
        g.savedData.boardUnlocked[3] = 1; // cotton opened, as a saved game after a photo score above 300
        h.press(-2);
        h.press(-2);
        h.press(-2);
        h.press(-5);
        assertEquals(LEVEL_SELECT, g.nextState);
        h.press(-5);
        assertEquals(FARM, g.nextState);
        assertEquals(3, g.boardIndex);
        assertEquals(0, g.farmKind);
        GameHarness.waitUntil(() -> g.elapsedTicks >= 60, 20000); // keys count from frame 60

        // No stock: making a product fails and nothing is counted.
        assertEquals(0, g.materialStock);
        h.press('7');
        assertEquals(0, g.goldCounts[0]);
        assertEquals(0, g.itemStock[0]);

        // A harvest fills the stock, up to its maximum; a harvest into a full stock is refused.
        h.press('4');
        assertEquals(g.materialCapacity, g.materialStock);
        assertTrue(g.materialCapacity > 0);
        h.press('5');
        assertEquals(g.materialCapacity, g.materialStock);

        // Keep the plants watered until the first customer waits for an order.
        int[] slot = { -1 };
        GameHarness.waitUntil(() -> {
            for (int i = 0; i < 3; i++) {
                if (g.customers[i].mode >= 2 && g.customers[i].mode <= 5) {
                    slot[0] = i;
                    return true;
                }
            }
            tendPlants(h);
            return false;
        }, 60000);
        int s = slot[0];
        int kind = g.customers[s].itemKind[0];
        int wanted = g.customers[s].amountLeft[0];
        assertTrue(wanted >= 1 && wanted <= 3);

        // pressesPerItem presses of key 7+kind make one product, each taking 60/pressesPerItem of
        // stock.
        for (int i = 0; i < wanted * g.pressesPerItem; i++) {
            h.press('7' + kind);
        }
        assertEquals(wanted, g.itemStock[kind]);
        assertEquals(g.materialCapacity - 60 * wanted, g.materialStock);

        h.press(new int[] { -3, -1, -4 }[s]);
        assertEquals(CUSTOMER_SERVED, g.customers[s].mode);
        assertEquals(0, g.itemStock[kind]);
        assertEquals(1, g.roundStats.nullFlag); // one customer served: counts 5 points in the score
        assertEquals(1, g.comboCount);
        assertEquals(FARM, g.nextState);
    }

    /** Waters a thirsty plant unless it is well grown, so that no plant dries out or overgrows. */
    static void tendPlants(GameHarness h) {
        GameCanvas g = h.game;
        for (int i = 0; i < 3; i++) {
            if (g.actionLeft == 0 && g.workstations[i].status == PLANT_THIRSTY && g.workstations[i].growth < 8) {
                h.press('1' + i);
            }
        }
    }
}
