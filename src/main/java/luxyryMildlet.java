/*
 * MIDlet entry point: the constructor creates a GameCanvas bound to this MIDlet and shows it on
 * the Display; startApp and pauseApp do nothing.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class luxyryMildlet extends MIDlet {

    public static luxyryMildlet app;
    public static Display display;
    GameCanvas canvas = new GameCanvas(this);
    public luxyryMildlet() {
        display = Display.getDisplay(this);
        display.setCurrent(canvas);
    }
    public void startApp() {
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

}
