import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.List;

import javax.microedition.rms.RecordStoreException;

import org.junit.After;
import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** Help, about and settings, opened from the main menu. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class HelpAboutSettingsTest {

    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, BACK = -7;
    static final int HELP = 2, SETTINGS = 3, ABOUT = 4;

    static GameHarness h;
    static GameCanvas g;

    @BeforeClass
    public static void toMainMenu() {
        h = GameHarness.start();
        g = h.game;
        h.passTitle();
    }

    /** A failed test may leave its page open; back returns to the main menu for the next one. */
    @After
    public void backToMainMenu() {
        if (g.nextState == 8 || g.nextState == 9 || g.nextState == 5) {
            h.press(BACK);
        }
    }

    /** Selects a main-menu row by keys and opens it. */
    static void open(int row) {
        assertEquals("starts on the main menu", 4, g.nextState);
        while (g.menuIndex != row) {
            h.press(DOWN);
        }
        h.press(FIRE);
    }

    /** Speed bars the settings page draws for a frame delay. */
    static int bars(int volume) {
        return (170 - volume) / 30;
    }

    /** 21 help pages, left/right wrap, back returns to the menu; the next visit starts on page 1. */
    @Test
    public void a_helpPagesWrapAndBackReturns() {
        open(HELP);
        assertEquals(8, g.nextState);
        assertEquals(0, g.pageIndex);
        h.press(LEFT);
        assertEquals("left from the first page wraps to page 21", 20, g.pageIndex);
        h.press(RIGHT);
        assertEquals("right from page 21 wraps to the first", 0, g.pageIndex);
        h.press(RIGHT);
        assertEquals(1, g.pageIndex);

        h.press(BACK);
        assertEquals(4, g.nextState);
        open(HELP);
        assertEquals("help opens on its first page again", 0, g.pageIndex);
        h.press(BACK);
        assertEquals(4, g.nextState);
    }

    /** The about text scrolls while the page shows; back returns and the next visit scrolls from the top. */
    @Test
    public void b_aboutTextScrollsAndBackReturns() {
        open(ABOUT);
        assertEquals(9, g.nextState);
        int start = g.scrollOffset;
        h.waitFrames(10);
        assertTrue("the text has scrolled", g.scrollOffset >= start + 10);

        h.press(BACK);
        assertEquals(4, g.nextState);
        assertEquals("back resets the scroll", 0, g.scrollOffset);
    }

    /**
     * Sound on/off and 1-5 speed bars (both ends wrap); back stores them in luxury.cfg, and the
     * game's start-up reader readSaveData() brings them back.
     */
    @Test
    public void c_settingsAreStoredAndReadBack() throws Exception {
        open(SETTINGS);
        assertEquals(5, g.nextState);
        int sound = g.savedData.soundLevel;
        h.press(FIRE);
        assertEquals("fire on the sound row switches it", sound > 0 ? 0 : 4, g.savedData.soundLevel);
        h.press(FIRE);
        assertEquals("and back", sound, g.savedData.soundLevel);
        h.press(LEFT);
        int soundAfter = g.savedData.soundLevel;
        assertEquals("left switches it too", sound > 0 ? 0 : 4, soundAfter);

        h.press(DOWN);
        assertEquals("the speed row", 1, g.subMenuIndex);
        h.press(DOWN);
        assertEquals("two rows, wrapping", 0, g.subMenuIndex);
        h.press(UP);
        assertEquals(1, g.subMenuIndex);

        // The default 50 ms is 4 bars. Right (or fire) adds a bar and wraps from 5 to 1; left
        // takes one away and wraps from 1 to 5.
        assertEquals(50, g.savedData.frameDelayMs);
        h.press(RIGHT);
        assertEquals(5, bars(g.savedData.frameDelayMs));
        h.press(RIGHT);
        assertEquals("past 5 bars wraps to 1", 1, bars(g.savedData.frameDelayMs));
        h.press(LEFT);
        assertEquals("below 1 bar wraps to 5", 5, bars(g.savedData.frameDelayMs));
        h.press(LEFT);
        h.press(LEFT);
        assertEquals(3, bars(g.savedData.frameDelayMs));
        assertEquals(80, g.savedData.frameDelayMs);

        h.press(BACK);
        assertEquals(4, g.nextState);
        int[] stored = readConfig();
        assertEquals("luxury.cfg holds the sound setting", soundAfter, stored[0]);
        assertEquals("luxury.cfg holds the speed", 80, stored[2]);

        // A restart reads luxury.cfg through readSaveData(); run it on the event thread over
        // other values.
        h.onEventThread(() -> {
            g.savedData.soundLevel = sound;
            g.savedData.frameDelayMs = 50;
            g.readSaveData();
        });
        assertEquals(soundAfter, g.savedData.soundLevel);
        assertEquals(80, g.savedData.frameDelayMs);
    }

    /** The speed setting is the frame delay (run() sleeps savedData.frameDelayMs ms between frames). */
    @Test
    public void d_speedSetsTheFrameDelay() {
        open(SETTINGS);
        h.press(DOWN);
        while (g.savedData.frameDelayMs != 140) {
            h.press(LEFT);
        }
        h.press(BACK);
        assertEquals(4, g.nextState);
        long slow = timeFrames(15);
        assertTrue("1 bar: 15 frames take at least 14 x 140 ms, took " + slow, slow >= 14 * 140 - 50);

        open(SETTINGS);
        h.press(DOWN);
        h.press(FIRE);
        h.press(FIRE);
        h.press(FIRE);
        h.press(FIRE);
        assertEquals(5, bars(g.savedData.frameDelayMs));
        h.press(BACK);
        long fast = timeFrames(15);
        assertTrue("5 bars are faster than 1 bar: " + fast + " ms vs " + slow + " ms", fast * 2 < slow);
    }

    static long timeFrames(int n) {
        h.waitFrames(1);
        long t0 = System.currentTimeMillis();
        h.waitFrames(n);
        return System.currentTimeMillis() - t0;
    }


    /** The 34 big-endian ints of luxury.cfg record 1 (0 sound, 1 vibration, 2 speed, ...). */
    static int[] readConfig() throws RecordStoreException, IOException {
        List<byte[]> records = GameHarness.records("luxury.cfg");
        assertEquals(1, records.size());
        DataInputStream in = new DataInputStream(new ByteArrayInputStream(records.get(0)));
        int[] values = new int[34];
        for (int i = 0; i < values.length; i++) {
            values[i] = in.readInt();
        }
        return values;
    }
}
