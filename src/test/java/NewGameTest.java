/*
 * Chooses New game and follows the loading screen until the first map appears. It checks the
 * chapter, the map, the player's starting cell and the camera. It also checks that the arrival
 * dialog is the current script action, and that reading the dialog through sets the quest name and
 * leaves no script running.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class NewGameTest {
    @Test
    public void newGameLoadsChapterZeroWithItsBarAndRunsTheArrivalScript() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.fire();
        assertEquals("the loading screen", 14, Phone.num("screen"));
        // This leaves the loader enough time to move its progress bar above 0 before the map is
        // ready.
        Thread.sleep(500);
        assertTrue("its bar grows", Phone.num("loadProgress") > 0);
        Phone.waitForMap();
        assertEquals(0, Phone.num("chapter"));
        assertEquals(0, Phone.num("activeMap"));
        assertEquals(2, Phone.num("playerX"));
        assertEquals(3, Phone.num("playerY"));
        // eventActions[0] lists the action indexes of event 0's script, RpgCanvas.ruleStep picks
        // the current one, and actionKinds gives its kind.
        assertEquals("the arrival dialog is up", 6, Phone.map().actionKinds[Phone.map().eventActions[0][RpgCanvas.ruleStep]]);
        assertEquals("the camera moved to the player", 2, Phone.map().cellX);
        Phone.finishScript();
        assertEquals("\u524d\u5f80\u6771\u908a\u7684\u9053\u8def", Phone.get("questName"));
        assertEquals(-1, Phone.num("ruleIndex"));
    }
}
