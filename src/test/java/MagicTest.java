/*
 * Drains the partner's MP with twelve healing casts from the game menu, then starts the guard's
 * battle. On her turn it tries a skill. The test checks that the game refuses the skill, that a
 * key clears the notice, and that she may still pick another command.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class MagicTest {
    @Test
    public void aSkillIsRefusedInBattleWithoutMp() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();
        Phone.joinPartner();
        // Her MP goes on healing until she has too little for any skill.
        Phone.press(Phone.LEFT_SOFT);
        // The fourth row of the game menu is the skill page, the same page GameMenuTest reaches.
        Phone.presses(Canvas.DOWN, 3);
        Phone.fire();
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        for (int i = 0; i < 12; i++) {
            Phone.fire();
            Phone.fire();
        }
        assertEquals(0, Phone.at("stats", 14));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);
        Phone.toField();
        Phone.finishScript();
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.finishScript();
        Phone.fire();
        assertEquals("the partner's turn", 1, Phone.num("activeActor"));
        // From her first command, left followed by fire opens her skill list, battlePhase 1.
        Phone.action(Canvas.LEFT);
        Phone.fire();
        assertEquals("her skills", 1, Phone.num("battlePhase"));
        Phone.fire();
        assertEquals("refused", 1, Phone.num("magicLow"));
        assertEquals(1, Phone.num("battlePhase"));
        Phone.fire();
        assertEquals("a key clears the notice", 0, Phone.num("magicLow"));
        // Backing out with the left soft key returns to command choice while it is still her turn.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("and she may choose again", 0, Phone.num("battlePhase"));
        assertEquals(1, Phone.num("activeActor"));
    }
}
