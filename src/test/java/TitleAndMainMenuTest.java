import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The splash, the title and the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TitleAndMainMenuTest {

    static final int UP = -1, DOWN = -2, FIRE = -5;

    /** The splash passes to the title by itself; the title takes fire only after its animation. */
    @Test
    public void a_titleIgnoresAnEarlyFireThenOpensTheMainMenu() {
        GameHarness h = GameHarness.start();
        GameCanvas g = h.game;
        GameHarness.waitUntil(() -> g.nextState == 3, 30000);

        h.press(FIRE);
        assertTrue("precondition: the fire came while the title was still animating", g.titleTimer <= 30);
        assertEquals("a fire before the animation has run is ignored", 3, g.nextState);

        GameHarness.waitUntil(() -> g.titleTimer > 30, 30000);
        h.press(FIRE);
        assertEquals(4, g.nextState);
        assertEquals("the menu opens on its first row", 0, g.menuIndex);
    }

    /** Six rows; up/down move the highlight and wrap at both ends (the exit row: ExitTest). */
    @Test
    public void b_menuRowsWrapAtBothEnds() {
        GameHarness h = GameHarness.start();
        GameCanvas g = h.game;
        assertEquals("starts on the main menu", 4, g.nextState);

        h.press(UP);
        assertEquals("up from the first row wraps to the sixth", 5, g.menuIndex);
        h.press(DOWN);
        assertEquals("down from the sixth row wraps to the first", 0, g.menuIndex);
        for (int row = 1; row <= 5; row++) {
            h.press(DOWN);
            assertEquals(row, g.menuIndex);
        }
        h.press(UP);
        assertEquals(4, g.menuIndex);
        assertEquals("moving the highlight stays on the menu", 4, g.nextState);
    }
}
