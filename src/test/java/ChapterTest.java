/*
 * Wins the opening battle and then steps through chapters 1 to 7 by closing each chapter's
 * message. At every change it checks that the chapter number is right, that the party is still
 * two, and that the game saved by itself. After the seventh chapter the game must end on the main
 * menu.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ChapterTest {
    @Test
    public void victoryLeadsThroughEveryChapterToTheEnd() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();
        Phone.joinPartner();
        Phone.toField();
        Phone.finishScript();
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.finishScript();
        Phone.fight();
        Phone.fire();
        Phone.finishScript();
        for (int chapter = 1; chapter <= 7; chapter++) {
            Phone.waitForMap();
            assertEquals(chapter, Phone.num("chapter"));
            // A save made at a chapter change stores 100 + chapter as the record's first byte;
            // SaveTest shows that a manual save in chapter 0 stores 0.
            assertEquals("saved automatically at the change", 100 + chapter, Phone.record("PrinceRMS")[0]);
            assertEquals(2, Phone.num("partySize"));
            assertEquals("the chapter's message", 0, Phone.num("ruleIndex"));
            Phone.fire();
        }
        assertEquals("the end: the main menu", 11, Phone.num("screen"));
    }
}
