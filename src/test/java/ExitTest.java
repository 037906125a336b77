import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/**
 * The exit question (state 73) reached from the main menu's last row. Its yes ends the MIDlet, so
 * this class holds one test that ends the game.
 */
public class ExitTest {

    static final int UP = -1, LEFT = -3, RIGHT = -4, FIRE = -5;

    /** Splash (1) and title (3) to the main menu (4) by keys. */
    static GameHarness toMainMenu() {
        GameHarness h = GameHarness.start();
        h.passTitle();
        return h;
    }

    /** Presses left/right until the dialog highlights 是 (choice 0) or 否 (choice 1). */
    static void choose(GameHarness h, int choice) {
        for (int i = 0; i < 2 && h.game.confirmChoice != choice; i++) {
            h.press(RIGHT);
        }
        assertEquals(choice, h.game.confirmChoice);
    }

    // From the main menu: "否" goes back to the menu, "是" ends the MIDlet.
    @Test
    public void exitQuestionNoReturnsToMenuAndYesEndsTheGame() {
        GameHarness h = toMainMenu();
        h.press(UP); // row 0 wraps up to row 5, the exit row
        assertEquals(5, h.game.menuIndex);
        h.press(FIRE);
        assertEquals(73, h.game.nextState);
        assertEquals(0, h.game.confirmChoice); // opens on 是
        h.press(LEFT);
        assertEquals(1, h.game.confirmChoice);
        h.press(LEFT);
        assertEquals(0, h.game.confirmChoice); // left toggles back
        h.press(RIGHT);
        assertEquals(1, h.game.confirmChoice); // right toggles too

        h.press(FIRE); // 否
        assertEquals(4, h.game.nextState);
        assertFalse(h.destroyed());

        h.press(FIRE); // still on the exit row
        assertEquals(73, h.game.nextState);
        choose(h, 0);
        h.press(FIRE); // 是
        GameHarness.waitUntil(h::destroyed, 10000);
        assertTrue(h.destroyed());
    }
}
