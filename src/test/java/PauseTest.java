import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;

import org.junit.Before;
import org.junit.Test;

/**
 * The pause menu (state 58) opened by the left soft key on the clothing workshop board, the
 * questions it leads to (73), and the paused screen (999) shown after the phone hid the game.
 * Each test starts on the workshop board, past its 60 intro frames.
 */
public class PauseTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, FIRE = -5, PAUSE = -6, BACK = -7;

    GameHarness h;

    @Before
    public void onBoard() {
        h = GameHarness.start();
        if (h.game.nextState == 1 || h.game.nextState == 3) {
            h.passTitle();
        }
        if (h.game.nextState == 5 || h.game.nextState == 8) {
            h.press(BACK); // left over by a failed test: back to the pause menu
        }
        if (h.game.nextState == 58) {
            h.press(BACK);
        }
        if (h.game.nextState == 4) {
            while (h.game.menuIndex != 0) {
                h.press(UP);
            }
            h.press(FIRE); // 新游戏 (no save in this class) → shop list
            h.press(FIRE); // workshop → level screen
            h.press(FIRE); // level 1 → board
        }
        assertEquals(15, h.game.nextState);
        // The board ignores keys, -6 included, during its first 60 frames.
        GameHarness.waitUntil(() -> h.game.elapsedTicks >= 60 && h.game.levelUpTimer <= 0, 20000);
    }

    void pauseAt(int item) {
        h.press(PAUSE);
        assertEquals(58, h.game.nextState);
        assertEquals(0, h.game.menuIndex); // opens on 继续游戏
        for (int i = 0; i < item; i++) {
            h.press(DOWN);
        }
        assertEquals(item, h.game.menuIndex);
    }

    // The cursor wraps over the five items; 继续游戏 and the back key both resume the board.
    @Test
    public void pauseMenuWrapsAndResumes() {
        pauseAt(0);
        h.press(UP);
        assertEquals(4, h.game.menuIndex);
        h.press(DOWN);
        assertEquals(0, h.game.menuIndex);
        h.press(FIRE);
        assertEquals(15, h.game.nextState);

        pauseAt(2); // reopens on item 0 after a resume
        h.press(BACK); // back resumes whatever item is highlighted
        assertEquals(15, h.game.nextState);
    }

    // 操作方法 and 游戏设定 open help and settings, whose back returns to the pause
    // menu over the board, not to the main menu.
    @Test
    public void helpAndSettingsGoBackToThePauseMenu() {
        pauseAt(1);
        h.press(FIRE);
        assertEquals(8, h.game.nextState);
        h.press(BACK);
        assertEquals(58, h.game.nextState);

        h.press(DOWN);
        assertEquals(2, h.game.menuIndex);
        h.press(FIRE);
        assertEquals(5, h.game.nextState);
        h.press(BACK);
        assertEquals(58, h.game.nextState);
        assertEquals(2, h.game.menuIndex); // still on 游戏设定
        h.press(UP); // the board resumes through item 0 after the round trip
        h.press(UP);
        h.press(FIRE);
        assertEquals(15, h.game.nextState);
    }

    // 主菜单 asks "是否返回主菜单"; 否 goes back to the pause menu, 是 to the main menu.
    @Test
    public void mainMenuItemAsksThenReturnsToMainMenu() {
        pauseAt(3);
        h.press(FIRE);
        assertEquals(73, h.game.nextState);
        assertEquals(3, h.game.menuIndex); // the dialog shows the main-menu question
        if (h.game.confirmChoice == 0) {
            h.press(LEFT);
        }
        h.press(FIRE); // 否
        assertEquals(58, h.game.nextState);

        h.press(FIRE);
        assertEquals(73, h.game.nextState);
        h.press(LEFT); // 否 → 是
        assertEquals(0, h.game.confirmChoice);
        h.press(FIRE);
        assertEquals(4, h.game.nextState);
        assertEquals(0, h.game.menuIndex);
        assertEquals(0, h.game.commandCount); // the board is no longer drawn under the menu
        h.waitFrames(3); // the menu paints: its images were loaded again
    }

    // 退出游戏 asks "是否退出游戏"; 否 goes back to the pause menu and the game runs on.
    @Test
    public void exitItemAsksAndNoReturnsToPauseMenu() {
        pauseAt(4);
        h.press(FIRE);
        assertEquals(73, h.game.nextState);
        assertEquals(4, h.game.menuIndex); // the dialog shows the exit question
        if (h.game.confirmChoice == 0) {
            h.press(LEFT);
        }
        h.press(FIRE); // 否
        assertEquals(58, h.game.nextState);
        assertFalse(h.destroyed());
        h.press(BACK);
        assertEquals(15, h.game.nextState);
    }

    /**
     * Makes d the phone's current screen through the emulator, and returns once the emulator has
     * told both screens (showNotify to d, then hideNotify to the one it replaced).
     */
    void showOnPhone(Displayable d) {
        h.display.setCurrent(d);
        GameHarness.waitUntil(() -> h.display.getCurrent() == d, 10000);
        h.sync(); // the hide event was queued before this
    }

    // When the phone shows another screen over the game and then the game again, the game
    // shows "按确定键继续游戏" (999); only fire resumes the board. A second interruption while
    // that screen shows must not lose the board.
    @Test
    public void hiddenGameShowsPauseScreenAndFireResumes() {
        Canvas other = new Canvas() {
            protected void paint(Graphics g) {
            }
        };
        for (int round = 0; round < 2; round++) {
            showOnPhone(other); // the emulator calls hideNotify on the game
            if (round == 0) {
                assertEquals(15, h.game.nextState); // hiding alone changes no state
            }
            showOnPhone(h.game); // and showNotify when the game comes back
            assertEquals(999, h.game.nextState);
        }
        h.press(BACK);
        h.press(PAUSE);
        h.press('5');
        assertEquals(999, h.game.nextState);
        h.press(FIRE);
        assertEquals(15, h.game.nextState);
    }
}
