import static org.junit.Assert.assertEquals;

import org.junit.Before;
import org.junit.Test;

/**
 * The shop list (state 14), the lock message (56) and the level screen (12), reached by "新游戏"
 * (new game) on the main menu. Each test starts on a freshly reset shop list.
 */
public class ShopListTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, PAUSE = -6, BACK = -7;

    GameHarness h;

    /** Brings the game to the main menu (4) from start-up, the shop screens or a board. */
    static void toMainMenu(GameHarness h) {
        int s = h.game.nextState;
        if (s == 1 || s == 3) {
            h.passTitle();
        } else if (s == 14 || s == 12 || s == 56) {
            while (h.game.nextState != 4 && s-- > 0) {
                h.press(BACK); // 56 and 12 go back to 14, 14 goes back to 4
            }
        } else if (s >= 15 && s <= 21) {
            // board: pause menu, item 3 "主菜单", then 是
            GameHarness.waitUntil(() -> h.game.elapsedTicks >= 60 && h.game.levelUpTimer <= 0, 20000);
            h.press(PAUSE);
            assertEquals(58, h.game.nextState);
            while (h.game.menuIndex != 3) {
                h.press(DOWN);
            }
            h.press(FIRE);
            while (h.game.confirmChoice != 0) {
                h.press(RIGHT);
            }
            h.press(FIRE);
        }
        GameHarness.waitUntil(() -> h.game.nextState == 4, 10000);
    }

    @Before
    public void newGame() {
        h = GameHarness.start();
        toMainMenu(h);
        while (h.game.menuIndex != 0) {
            h.press(UP);
        }
        h.press(FIRE); // 新游戏 with no save: progress reset, shop list
        assertEquals(14, h.game.nextState);
        assertEquals(0, h.game.subMenuIndex);
    }

    /** The lock message as state 56 shows it, its wrapped lines joined. */
    String lockMessage() {
        StringBuilder b = new StringBuilder();
        for (int i = 0; i < h.game.lineCount; i++) {
            b.append(h.game.lines[i]);
        }
        return b.toString();
    }

    // The cursor stops at both ends; after a new game only the workshop is open, and
    // each locked shop names the shop whose 300 points open it; back returns to the list.
    @Test
    public void cursorClampsAndLockedShopsShowWhatOpensThem() {
        h.press(UP);
        assertEquals(0, h.game.subMenuIndex);
        for (int i = 0; i < 5; i++) {
            h.press(DOWN);
        }
        assertEquals(4, h.game.subMenuIndex);

        String[] expected = {
            null,
            "打开专卖店需要服装车间300分以上", // boutique needs the workshop
            "打开摄影棚需要专卖店300分以上", // entry 2 is the photo studio (6), needs the boutique
            "打开棉花农场需要摄影棚300分以上", // cotton needs the photo studio
            "打开羊毛牧场需要棉花农场300分以上", // wool needs cotton
        };
        for (int entry = 4; entry >= 1; entry--) {
            if (entry < 4) {
                h.press(UP); // the cursor stays where it was while the message showed
            }
            assertEquals(entry, h.game.subMenuIndex);
            h.press(FIRE);
            assertEquals("entry " + entry, 56, h.game.nextState);
            assertEquals(expected[entry], lockMessage());
            h.press(FIRE); // only back leaves the message
            assertEquals(56, h.game.nextState);
            h.press(BACK);
            assertEquals(14, h.game.nextState);
        }
        h.press(BACK);
        assertEquals(4, h.game.nextState);
    }

    // An open shop leads to its level screen; levels 1-6 wrap both ways, back returns to
    // the list, fire starts the board at the chosen level.
    @Test
    public void openShopLevelsWrapAndFireStartsTheBoard() {
        h.press(FIRE); // workshop
        assertEquals(12, h.game.nextState);
        assertEquals(0, h.game.boardIndex);
        assertEquals(0, h.game.pageIndex); // "等级 1"
        h.press(LEFT);
        assertEquals(5, h.game.pageIndex); // wraps to "等级 6"
        h.press(RIGHT);
        assertEquals(0, h.game.pageIndex); // and back to "等级 1"
        h.press(RIGHT);
        h.press(BACK);
        assertEquals(14, h.game.nextState);

        h.press(FIRE);
        assertEquals(12, h.game.nextState);
        assertEquals(0, h.game.pageIndex); // the level screen opens on level 1 again
        h.press(RIGHT);
        h.press(RIGHT); // "等级 3"
        h.press(FIRE);
        assertEquals(15, h.game.nextState); // clothing workshop board
        assertEquals(9, h.game.stageLevel); // level 3 starts at customer level 9
    }

    // The two shops whose list entry is not their board number. Opening them takes
    // 300+ points in earlier shops, so their boardUnlocked entries are set as a won round sets them.
    @Test
    public void photoStudioAndWoolRanchOpenTheirOwnBoards() {
        h.game.savedData.boardUnlocked[2] = 1;
        h.game.savedData.boardUnlocked[4] = 1;
        h.press(DOWN);
        h.press(DOWN);
        h.press(FIRE); // entry 2
        assertEquals(12, h.game.nextState);
        assertEquals(6, h.game.boardIndex); // title "摄影棚"
        h.press(FIRE);
        assertEquals(21, h.game.nextState); // photo studio board

        toMainMenu(h);
        newGame();
        h.game.savedData.boardUnlocked[4] = 1;
        for (int i = 0; i < 4; i++) {
            h.press(DOWN);
        }
        h.press(FIRE); // entry 4
        assertEquals(12, h.game.nextState);
        assertEquals("羊毛牧场", h.game.sectionTitles[h.game.boardIndex]);
        h.press(FIRE);
        assertEquals(18, h.game.nextState); // the farm board, as wool
        assertEquals(3, h.game.boardIndex);
        assertEquals(1, h.game.farmKind);
    }
}
