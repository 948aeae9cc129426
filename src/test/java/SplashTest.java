/*
 * Boots the game headless with an in-memory record store and checks the splash screen. Two logos
 * must differ in colour at one sample pixel, and the main menu must then appear on its own about
 * two seconds after launch.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.Test;
import org.microemu.app.Headless;

public class SplashTest {
    private static int colourOf(Object image) {
        int[] pixel = new int[1];
        ((Image) image).getRGB(pixel, 0, 1, 60, 30, 1, 1);
        // Masks off the alpha byte so that only the RGB colour is compared.
        return pixel[0] & 0xffffff;
    }

    @Test
    public void splashShowsBothLogosThenTheMainMenuByItself() throws Exception {
        long started = System.currentTimeMillis();
        Headless.main(new String[] {"--rms", "memory", "--appclassloader", "system", "RPGMIDlet"});
        Phone.waitFor("screen", 12, 5000);
        int logo0 = colourOf(Phone.get("menuImage"));
        Phone.waitFor("introTicks", 12, 5000);
        int logo1 = colourOf(Phone.get("menuImage"));
        assertTrue("logo1 follows logo0", logo0 != logo1);
        Phone.waitFor("screen", 11, 5000);
        long waited = System.currentTimeMillis() - started;
        assertTrue("the menu comes after about 2 s, not " + waited, waited > 1500 && waited < 6000);
        assertEquals(0, Phone.num("menuIndex"));
    }
}
