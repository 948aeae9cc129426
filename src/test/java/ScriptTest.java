/*
 * Checks three kinds of map script in one game. Talking to the partner runs a dialog, adds her to
 * the party with her skills, level and an experience gift, and removes her from the map. The chest
 * gives items, gold and a flag, changes its object, waits on a message, and gives nothing the
 * second time. The east edge runs a scripted walk and camera move and black-screen text, then
 * moves the player to the field map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ScriptTest {
    @Test
    public void firedCellsRunTheirScripts() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();

        // The partner: a dialog, then she joins with her skills, level and a gift of experience.
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        // Firing at the partner starts the map's rule 1.
        assertEquals(1, Phone.num("ruleIndex"));
        Phone.finishScript();
        assertEquals(2, Phone.num("partySize"));
        assertEquals(1, Phone.at("learnedFlags", 10));
        assertEquals(1, Phone.at("learnedFlags", 7));
        // The partner's level, stats[10], is set equal to the hero's level, stats[0].
        assertEquals(Phone.at("stats", 0), Phone.at("stats", 10));
        assertEquals(10, Phone.at("stats", 30));
        assertEquals("she leaves the map", 0, Phone.map().objFlags[0]);
        assertEquals(1, Phone.at("eventFlags", 10));

        // The chest, once: items, gold, a flag, its object changed and a message.
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.LEFT);
        Phone.action(Canvas.DOWN);
        Phone.fire();
        // Event 2's current action is of kind 7, so the script is waiting on its message until a
        // key is pressed.
        assertEquals("the message waits", 7, Phone.map().actionKinds[Phone.map().eventActions[2][RpgCanvas.ruleStep]]);
        Phone.finishScript();
        assertEquals(1, Phone.at("itemCounts", 10));
        assertEquals(1, Phone.at("itemCounts", 15));
        assertEquals(1, Phone.at("itemCounts", 20));
        assertEquals(100, Phone.num("gold"));
        assertEquals(1, Phone.at("eventFlags", 11));
        assertEquals("the chest is open", 9, Phone.map().objTypes[1]);
        // Firing again at the chest runs no script, and the gold does not change.
        Phone.fire();
        assertEquals("and stays empty", -1, Phone.num("ruleIndex"));
        assertEquals(100, Phone.num("gold"));

        // The east edge: a scripted walk and camera, black-screen text, then the next map.
        Phone.presses(Canvas.RIGHT, 5);
        assertEquals("walked down the edge", 6, Phone.num("playerY"));
        assertEquals("the camera went to the shopkeeper", 5, Phone.map().cellX);
        assertEquals(5, Phone.map().cellY);
        assertEquals(8, Phone.map().actionKinds[Phone.map().eventActions[4][RpgCanvas.ruleStep]]);
        Phone.fire();
        assertEquals(1, Phone.num("activeMap"));
        assertEquals(1, Phone.num("playerX"));
        assertEquals(3, Phone.num("playerY"));
        // On the field the player arrives at (1, 3) facing 4, and the field's own arrival message
        // starts as rule 0.
        assertEquals(4, RpgCanvas.facing);
        assertTrue("the field's arrival message", Phone.num("ruleIndex") == 0);
    }
}
