/*
 * MIDlet entry point: builds one GameCanvas when constructed, asks it to refresh the display on
 * every start, and on destroy clears the display, drops it and exits.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public class TruckTycoon extends MIDlet {

    public boolean ready = false;

    private static GameCanvas game = null;

    public TruckTycoon() {
        game = new GameCanvas(this);
    }

    public void destroyApp(boolean unconditional) {
        Display.getDisplay(this).setCurrent(null);
        game = null;
        this.notifyDestroyed();
    }

    public void pauseApp() {
    }

    public void startApp() {
        game.refreshDisplay();
    }
}
