/*
 * Runs the shared exit flow on AdMIDlet and checks that one of the messages the phone was asked to
 * show names the expected page path.
 */
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class AdMIDletTest {
    @Test
    public void exitAsksThePhoneToOpenTheWebPageAndEnds() throws Exception {
        assertTrue(ExitTest.exit("AdMIDlet").toString().contains("/mobile/ad/csjq.jsp"));
    }
}
