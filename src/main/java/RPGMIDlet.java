/*
 * Creates and shows an RpgCanvas on first start only. When destroyed, it calls notifyDestroyed.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class RPGMIDlet extends MIDlet {
    public RPGMIDlet() {
        instance = this;
        display = Display.getDisplay(instance);
    }

    public void startApp() {
        if (display.getCurrent() == null) {
            RpgCanvas canvas = new RpgCanvas();
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        notifyDestroyed();
    }

    public static RPGMIDlet instance;
    private static Display display;
}
