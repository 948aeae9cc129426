/*
 * Plays the scripted guard battle from a new game to its end. The test collects the partner and
 * the chest's herb, walks onto the field and talks to the guard. It then checks the turn order,
 * the use of an item on a chosen target, and the rewards and level up on victory. Last, it checks
 * that the guard's victory script runs and opens the road on the map.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class BattleTest {
    @Test
    public void scriptedBattleIsWonWithAnItemAndAttacks() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();
        Phone.joinPartner();
        Phone.openChest();
        Phone.toField();
        Phone.finishScript();
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.finishScript();
        // Stepping right and pressing fire on the field talks to the guard, whose script starts
        // this battle.
        assertEquals("the guard's battle", 2, Phone.num("screen"));
        assertEquals("both fight", 1, Phone.num("battleMode"));

        Phone.fire();
        assertEquals("the hero attacked; the partner's turn", 1, Phone.num("activeActor"));
        // On the partner's turn she picks the item command and then the herb; the next fire
        // chooses its target.
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.fire();
        assertEquals("she picks whom the herb is for", 3, Phone.num("battlePhase"));
        Phone.fire();
        assertEquals("the herb is used", 0, Phone.at("itemCounts", 20));
        assertEquals("the enemy has had its turn", 0, Phone.num("activeActor"));
        assertEquals(0, Phone.num("battleCursor"));
        // The gold is read before the fight, so the reward is checked as a difference and does not
        // depend on the starting amount.
        int gold = Phone.num("gold");
        Phone.fight();
        assertEquals("won", 4, Phone.num("battlePhase"));
        assertEquals(0, Phone.num("resultType"));
        assertEquals("experience", 22, Phone.at("stats", 30));
        assertEquals(12, Phone.at("stats", 31));
        assertEquals("a level up", 2, Phone.at("stats", 0));
        assertEquals("gold", gold + 2, Phone.num("gold"));
        String[] lines = (String[]) Phone.get("resultLines");
        // A drop can happen or not, so the herb count is checked against whether a fifth result
        // line was added.
        boolean dropped = Phone.num("resultCount") == 5;
        assertEquals("the dropped herb", dropped ? 1 : 0, Phone.at("itemCounts", 20));
        assertTrue(lines[2].startsWith("\u96f7\u7279"));

        // Closing the result screen hands control back to the map, where the guard's rule runs.
        Phone.fire();
        assertEquals("victory runs the guard's script", 2, Phone.num("ruleIndex"));
        assertEquals("the road opens", 0, Phone.map().tiles[5][3]);
        assertEquals(0, Phone.map().objFlags[0]);
    }
}
