import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

import javax.microedition.midlet.MIDlet;
import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

import org.microemu.DisplayAccess;
import org.microemu.MIDletAccess;
import org.microemu.MIDletBridge;

/**
 * Runs the game in MicroEmulator without a window, for tests.
 *
 * MicroEmulator holds one MIDlet per JVM, so the game is started once per JVM; surefire runs each
 * test class in its own JVM (forkCount=1, reuseForks=false), so each test class gets a fresh game
 * with empty record stores (--rms memory). Key events and record store calls can be made from the
 * test thread.
 */
public final class GameHarness {

    static final String[] ARGS = { "--rms", "memory", "--appclassloader", "system", "luxyryMildlet" };
    static final long START_TIMEOUT_MS = 20000;

    private static GameHarness harness;

    /** The running game. */
    public final GameCanvas game;
    /** The game's MIDlet and its display, as they were at start. */
    public final MIDlet midlet;
    final DisplayAccess display;

    private GameHarness() {
        game = GameCanvas.instance;
        midlet = MIDletBridge.getCurrentMIDlet();
        display = displayAccess();
    }

    /** Starts the game on the first call and returns the same harness on every later call. */
    public static synchronized GameHarness start() {
        if (harness == null) {
            // Headless.main constructs and starts the MIDlet, then returns; the game runs on its
            // own threads. Run on a daemon thread so that a start that hangs cannot hold the JVM.
            Throwable[] failure = new Throwable[1];
            Thread t = new Thread(() -> {
                try {
                    org.microemu.app.Headless.main(ARGS.clone());
                } catch (Throwable e) {
                    failure[0] = e;
                }
            }, "microemu-start");
            t.setDaemon(true);
            t.start();
            waitUntil(() -> !t.isAlive(), START_TIMEOUT_MS);
            if (failure[0] != null) {
                throw new AssertionError("MicroEmulator failed to start the game", failure[0]);
            }
            waitUntil(() -> GameCanvas.instance != null && displayAccess() != null, START_TIMEOUT_MS);
            harness = new GameHarness();
        }
        return harness;
    }

    static DisplayAccess displayAccess() {
        MIDletAccess access = MIDletBridge.getMIDletAccess();
        return access == null ? null : access.getDisplayAccess();
    }

    /**
     * Presses and releases a key, as a click on a phone button does, and returns once the game
     * has handled both events. The emulator's event thread handles keys and paints (where the game
     * advances) one at a time, in order.
     */
    public void press(int keyCode) {
        display.keyPressed(keyCode);
        display.keyReleased(keyCode);
        sync();
    }

    /**
     * Returns once the event thread has handled every event queued before this call, or once the
     * game has ended (after notifyDestroyed its queue is no longer served).
     */
    public void sync() {
        CountDownLatch done = new CountDownLatch(1);
        display.getDisplay().callSerially(done::countDown);
        waitUntil(() -> done.getCount() == 0 || destroyed(), 10000);
    }

    /** Waits through the splash (1) and the title (3), then fires into the main menu (4). */
    public void passTitle() {
        waitUntil(() -> game.nextState == 3, 30000);
        waitUntil(() -> game.titleTimer > 30, 30000);
        press(-5);
        waitUntil(() -> game.nextState == 4, 10000);
    }

    /** Passes the title and starts a new game; with no save it goes straight to the shop list (14). */
    public void toShopList() {
        passTitle();
        press(-5);
        waitUntil(() -> game.nextState == 14, 5000);
    }

    /** Ends the running round: the energy runs out and the result screen (23) comes. */
    public void endRound() {
        onEventThread(() -> game.energy = 0);
        waitUntil(() -> game.nextState == 23, 10000);
    }

    /** Waits until the result screen (23) takes keys: its banner done and 30 frames shown. */
    public void waitResultTakesKeys(long timeoutMs) {
        waitUntil(() -> game.actionDelay == 0 && game.elapsedTicks > 30, timeoutMs);
    }

    /** Leaves the result screen with fire, once it takes keys, for the shop list (14). */
    public void leaveResult() {
        waitResultTakesKeys(10000);
        press(-5);
        waitUntil(() -> game.nextState == 14, 5000);
    }

    /** Runs r on the event thread, between two frames, and waits for it. */
    public void onEventThread(Runnable r) {
        display.getDisplay().callSerially(r);
        sync();
    }

    /** True once the game has called notifyDestroyed; the emulator then shows its launcher. */
    public boolean destroyed() {
        return MIDletBridge.getCurrentMIDlet() != midlet;
    }

    /**
     * Waits until the game has painted n more frames; the game advances its state in paint and
     * counts finished frames in elapsedTicks (which it sets back to 0 when a level starts).
     */
    public void waitFrames(int n) {
        long[] last = { game.elapsedTicks };
        long[] seen = { 0 };
        waitUntil(() -> {
            long now = game.elapsedTicks;
            seen[0] += now >= last[0] ? now - last[0] : now;
            last[0] = now;
            return seen[0] >= n;
        }, 5000L + 1000L * n);
    }

    /** Polls the condition every 10 ms; fails the test if it is still false after timeoutMs. */
    public static void waitUntil(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("condition not met within " + timeoutMs + " ms");
            }
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new AssertionError("interrupted", e);
            }
        }
    }

    /** Names of the record stores the game has created; an empty array when there are none. */
    public static String[] recordStores() {
        String[] names = RecordStore.listRecordStores();
        return names == null ? new String[0] : names;
    }

    /** The records of one store, in record id order (deleted ids skipped). */
    public static java.util.List<byte[]> records(String name) throws RecordStoreException {
        RecordStore rs = RecordStore.openRecordStore(name, false);
        try {
            java.util.List<byte[]> out = new java.util.ArrayList<>();
            for (int id = 1; id < rs.getNextRecordID(); id++) {
                try {
                    out.add(rs.getRecord(id));
                } catch (InvalidRecordIDException deleted) {
                    // a deleted record
                }
            }
            return out;
        } finally {
            rs.closeRecordStore();
        }
    }
}
