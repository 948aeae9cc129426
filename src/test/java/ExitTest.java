/*
 * Chooses Exit on the main menu and collects the texts the emulator was asked to show while the
 * MIDlet ended. AdMIDletTest reuses the exit helper to look for its page. This file's own test
 * checks that RPGMIDlet shows no message containing http.
 */
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.MIDletBridge;
import org.microemu.app.ui.Message;
import org.microemu.app.ui.MessageListener;

public class ExitTest {
    /** Chooses Exit on the main menu and returns what the phone was asked to show meanwhile. */
    static List<String> exit(String midlet) throws Exception {
        // Vector is synchronized, because the emulator may call the listener from a thread other
        // than the test's.
        final List<String> messages = new Vector<String>();
        // The listener is added before the MIDlet starts, so messages shown during start-up are
        // collected as well.
        Message.addListener(new MessageListener() {
            public void showMessage(int level, String title, String text, Throwable throwable) {
                messages.add(text);
            }
        });
        Phone.start(midlet);
        // Left from New game wraps around to the last entry, Exit, just as MainMenuTest shows the
        // index going from 0 to 4.
        Phone.action(Canvas.LEFT);
        Phone.fire();
        // This gives the MIDlet time to finish ending before its state is checked.
        Thread.sleep(1000);
        assertTrue(Phone.num("exitRequested") == 1);
        // Once the MIDlet has ended, the emulator's current MIDlet is no longer an instance of the
        // game's class.
        assertFalse("the MIDlet has ended", MIDletBridge.getCurrentMIDlet().getClass().getName().equals(midlet));
        return messages;
    }

    @Test
    public void exitEndsTheMidletWithoutOpeningAPage() throws Exception {
        for (String message : exit("RPGMIDlet")) {
            assertFalse(message, message.contains("http"));
        }
    }
}
