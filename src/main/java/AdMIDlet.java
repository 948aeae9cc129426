/*
 * Shows a new RpgCanvas when the MIDlet first starts. When destroyed, it asks the platform to open
 * a fixed web address and ignores any exception from that request. The constructor stores the
 * MIDlet in a static field and caches its Display for startApp. The class also holds a public
 * static byte table.
 */
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

public final class AdMIDlet extends MIDlet {
    public AdMIDlet() {
        // Assigned before getDisplay so the static instance is ready as soon as construction
        // finishes.
        instance = this;
        display  = Display.getDisplay(instance);
    }

    public void startApp() {
        // startApp also runs when the MIDlet resumes from a pause. The null check limits canvas
        // creation to the first start, so a resume keeps the existing screen and its state.
        if(display.getCurrent() == null) {
            RpgCanvas canvas = new RpgCanvas();
            display.setCurrent(canvas);
        }
    }

    public void pauseApp() {
    }

    public void destroyApp(boolean unconditional) {
        // platformRequest can throw, and the empty catch lets destroyApp return normally anyway.
        try {
            platformRequest("http://203.0.113.10/mobile/ad/csjq.jsp");
        }
        catch (Exception ex) {
        }
    }

    public static AdMIDlet instance;
    private static Display display;

    public static byte[] encodedBytes = {
        2, (byte) 74, (byte) 58, (byte) 64, 4, 1, 1, 26, (byte) 131, (byte) 108, (byte) 73, 22,
        19, 97, 54, 19, (byte) 97, 70, 22, (byte) 97, 70, 19, (byte) 98, 13, (byte) 161,
        36, 82, 65, (byte) 133, 24, 77, (byte) 132, 88, (byte) 131, (byte) 108, 52, (byte) 195,
        (byte) 108, 73, 22, 19, (byte) 97, 22, 32, (byte) 219, 18, 69, 8, 52, (byte) 146, 8,
        52, (byte) 194, (byte) 204, 48, (byte) 132, (byte) 152, 97, (byte) 132, (byte) 144, (byte) 98,
        13, (byte) 176, (byte) 218, 18, 89, (byte) 133, (byte) 146, 65, (byte) 132, (byte) 216, 81,
        (byte) 132, (byte) 216, 81, (byte) 132, (byte) 216, 89, (byte) 133, 24, 77, (byte) 136, 54,
        (byte) 132, (byte) 145, 73, 4, 32, (byte) 219, 18, 69, (byte) 132, (byte) 216, 77,
        (byte) 132, (byte) 216, 81, (byte) 133, (byte) 152, 81, (byte) 132, (byte) 216, (byte) 131, 104,
        73, 20, (byte) 144, 97, 70, 19, 97, 22, 32, (byte) 219, 13, 48, (byte) 219, 18,
        69, (byte) 132, (byte) 216, 69, (byte) 136, 54, (byte) 196, (byte) 145, 66, 13, 36, (byte) 130,
        13, 48, (byte) 179, 12, 33, 38, 24, 97, 36, 24, (byte) 131, (byte) 108, 54,
        (byte) 132, (byte) 150, 97, 100, (byte) 144, 97, 54, 20, 97, 54, 20, 97, 54,
        22, 97, 70, 19, (byte) 98, 13, (byte) 161, 36, 82, 81, (byte) 164, (byte) 218, 69,
        (byte) 132, 72, (byte) 131, 100, 0,
    };
}
