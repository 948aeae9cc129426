/*
 * Checks the trial notice that a new game brings up as screen 127, first with the billing class
 * unpaid and then paid. The game is started once and shared by both tests.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;

import javax.microedition.lcdui.Canvas;

import org.junit.BeforeClass;
import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/**
 * Name order is required because b sets the static paid flag, which would break a's unpaid checks
 * if b ran first.
 */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class TrialTest {
    @BeforeClass
    public static void start() throws Exception {
        Phone.start("RPGMIDlet");
    }

    @Test
    public void a_unpaidTheNoticeStaysUntilTheLeftSoftKey() throws Exception {
        Phone.newGame();
        Phone.waitFor("screen", 127, 30000);
        int offset = Phone.num("scrollOffset");
        Thread.sleep(300);
        assertTrue("the notice scrolls", Phone.num("scrollOffset") != offset);
        Phone.fire();
        // Firing on the notice hands this number and text to setMessage, and LicenseChecker keeps
        // them for inspection here.
        assertEquals("5550100", LicenseChecker.getInstance().number);
        assertEquals("SMS_BILLING_CODE", LicenseChecker.getInstance().text);
        assertEquals("unpaid: the notice stays", 127, Phone.num("screen"));
        Phone.press(Phone.RIGHT_SOFT);
        assertEquals(127, Phone.num("screen"));
        assertFalse(RpgCanvas.instance.purchased);
        // Only the left soft key leaves an unpaid notice, and it returns to screen 11.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(11, Phone.num("screen"));
    }

    @Test
    public void b_paidThePurchaseIsKeptAndPlayGoesOn() throws Exception {
        LicenseChecker.paid = true;
        Phone.newGame();
        Phone.waitFor("screen", 127, 30000);
        Phone.fire();
        assertEquals("two messages are sent", 127, Phone.num("screen"));
        Phone.fire();
        assertEquals("play goes on", 1, Phone.num("screen"));
        // The purchase is written to the SMS record, whose first value is a boolean true.
        assertTrue(new DataInputStream(new ByteArrayInputStream(Phone.record("SMS"))).readBoolean());

        RpgCanvas.instance.purchased = false;
        RpgCanvas.instance.loadSmsFlag();
        assertTrue("a restart reads the purchase back", RpgCanvas.instance.purchased);

        Phone.press(Phone.RIGHT_SOFT);
        Phone.action(Canvas.UP);
        Phone.fire();
        Phone.newGame();
        // Waiting 205 idle ticks gives the notice time to come back if the stored purchase were
        // ignored.
        Phone.waitFor("idleTicks", 205, 30000);
        assertEquals("the notice never returns", 1, Phone.num("screen"));
    }
}
