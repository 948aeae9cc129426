/*
 * Sends the hero onto the field without the partner and walks until a random battle starts. One
 * battle is fled with the third command, and the next one is fought to a loss. The loss must set
 * princeDead and return the game to the main menu.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class DefeatTest {
    /** Walks up and down the field's second column until a random battle starts. */
    private static void meetEnemy() throws Exception {
        // Steps twice down, then twice up (i % 4 < 2), for at most 40 steps; the loop stops as
        // soon as the battle screen, 2, appears.
        for (int i = 0; i < 40 && Phone.num("screen") != 2; i++) {
            Phone.action(i % 4 < 2 ? Canvas.DOWN : Canvas.UP);
        }
        assertEquals("a random encounter", 2, Phone.num("screen"));
        int enemy = Phone.num("enemyId");
        // Only enemies 2 and 3 are accepted as random encounters on this field.
        assertTrue("one of the field's enemies: " + enemy, enemy == 2 || enemy == 3);
    }

    @Test
    public void aLoneHeroFleesThenFallsAndTheGameGoesBackToTheMainMenu() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();
        Phone.action(Canvas.RIGHT);
        Phone.toField();
        Phone.finishScript();
        meetEnemy();
        assertEquals("the hero alone", 0, Phone.num("battleMode"));
        // Right twice from the first command, then fire, chooses flee, which returns to the field
        // map.
        Phone.presses(Canvas.RIGHT, 2);
        Phone.fire();
        assertEquals("fled", 1, Phone.num("screen"));
        assertEquals(1, Phone.num("activeMap"));

        meetEnemy();
        Phone.fight();
        assertEquals("lost", 1, Phone.num("princeDead"));
        Phone.fire();
        assertEquals("the main menu", 11, Phone.num("screen"));
    }
}
