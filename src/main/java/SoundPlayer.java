/*
 * Plays one bundled sound resource at a time through a single MMAPI Player. loadSound builds the
 * resource path and MIME type from two parallel tables and creates the player; play prefetches it,
 * applies the shared volume and starts it. stop releases the player and preloads entry 2 again, as
 * the constructor does, so play can be called right away. Failures in loading and playing are
 * swallowed.
 */
import javax.microedition.media.Controllable;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public class SoundPlayer {

    public SoundPlayer() {
        loadSound(2);
    }

    /**
     * Path and MIME type come from SoundName[n] and SoundType[n] at the same index; any exception
     * is swallowed, leaving mediaPlayer null.
     */
    protected void loadSound(int n) {
        try {
            String path = "";
            String type = "";

            // The type byte picks both the file extension and the MIME type; every entry in the
            // SoundType table is 0 or 1.
            if (SoundType[n] == 0) {
                path = "/sound/" + SoundName[n] + ".mid";
                type = "audio/midi";
            } else if (SoundType[n] == 1) {
                path = "/sound/" + SoundName[n] + ".amr";
                type = "audio/amr";
            }

            // Clearing first means a failed createPlayer leaves mediaPlayer null rather than still
            // holding the previous player.
            mediaPlayer = null;
            mediaPlayer = Manager.createPlayer(getClass().getResourceAsStream(path), type);
        } catch (Exception e) {
        }

    }

    /**
     * A null mediaPlayer throws inside the try and is swallowed, so nothing plays; a loop count of
     * -1 repeats forever.
     */
    protected void play(boolean loop) {
        m_loop = loop;

        try {
            if (m_loop) {
                mediaPlayer.prefetch();
                ((VolumeControl) ((Controllable) mediaPlayer).getControl("VolumeControl")).setLevel(m_volume);

                // A loop count of -1 repeats without end, while the else branch uses 1 for a
                // single pass.
                mediaPlayer.setLoopCount(-1);
                mediaPlayer.start();
            } else {
                mediaPlayer.prefetch();
                ((VolumeControl) ((Controllable) mediaPlayer).getControl("VolumeControl")).setLevel(m_volume);

                mediaPlayer.setLoopCount(1);
                mediaPlayer.start();
            }

        } catch (Exception e) {
        }

    }

    public void stop() {
        try {
            // With no player there is nothing to release and no reload, so mediaPlayer stays null
            // until loadSound is called.
            if (mediaPlayer != null) {
                mediaPlayer.stop();
                mediaPlayer.deallocate();
                mediaPlayer.close();
                mediaPlayer = null;

                loadSound(2);
            }

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    public void idle() {
    }

    public void run() {
    }

    /**
     * Zero leaves m_volume unchanged; otherwise the level is vol times 25, so 4 gives 100.
     */
    public void setVolume(int vol) {
        if (vol == 0) {
        } else {
            try {
                m_volume = vol * 25;
            } catch (Exception e) {
            }
        }

    }
    public boolean ready = false;
    private boolean m_loop;
    Player mediaPlayer;

    String[] SoundName = {
        "title", "intro", "seoul", "tokyo", "newyork", "milano", "paris", "coolm", "coolw", "bad", "tcstart",
        "tcover", "1", "2", "3", "4", "5", "6", "7", "8", "9", "10", "11", "12", "13", "14", "15", "16",
        "17", "18", "19", "20", "feeble", "happy", "sad", "nervous", "energy"};
    // 0: MIDI, 1: AMR
    byte[] SoundType = {
        1, 0, 0, 0, 0, 0, 0, 1,
        1, 1, 0, 0, 1, 1, 1, 1,
        0, 0, 1, 1, 1, 1, 1, 1,
        1, 1, 1, 1, 1, 1, 1, 1,
        0, 0, 0, 0, 0};
    /**
     * Static, so every SoundPlayer shares this level, and it takes effect on the next play.
     */
    static int m_volume = 100;
}
