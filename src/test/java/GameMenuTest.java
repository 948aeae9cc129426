/*
 * Walks through every row of the field's game menu: status, items, equipment, skills and quest.
 * Each row is opened from the map with the left soft key. Each check reads the game's state after
 * the keys, such as the screenState of the open page, item counts, equipped slots and MP. The
 * healing skill is cast until the partner's MP runs out and the skill is refused.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class GameMenuTest {
    /** From the map, opens the game menu on the given row. */
    private static void open(int row) throws Exception {
        // From the map the left soft key opens the game menu, screenState 2; on the pages below,
        // the same key goes back one level.
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(2, Phone.num("screenState"));
        Phone.presses(Canvas.DOWN, row);
        Phone.fire();
    }

    @Test
    public void statusItemsSkillsEquipmentAndQuest() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();
        Phone.joinPartner();
        Phone.openChest();
        ((byte[]) Phone.get("itemCounts"))[21] = 1;
        ((byte[]) Phone.get("itemCounts"))[22] = 1;

        open(0);
        assertEquals("status", 3, Phone.num("screenState"));
        Phone.action(Canvas.DOWN);
        assertEquals("the partner's page", 1, Phone.num("menuCursor"));
        Phone.press(Phone.LEFT_SOFT);

        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("items", 4, Phone.num("screenState"));
        // Moving right once reaches the armour's category, and the two fires choose the armour and
        // wear it in slot 1.
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.fire();
        assertEquals("the armour is worn", 10, Phone.at("equipment", 1));
        assertEquals(0, Phone.at("itemCounts", 10));
        Phone.presses(Canvas.RIGHT, 2);
        Phone.fire();
        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("the herb is used on the partner", 0, Phone.at("itemCounts", 20));
        // The partner's HP, stats[12], must equal her maximum, stats[11], after the herb, and not
        // go past it.
        assertEquals("whose HP stays within its maximum", Phone.at("stats", 11), Phone.at("stats", 12));
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.LEFT);
        Phone.fire();
        assertEquals("the cursor starts again in a shorter category", 15, Phone.num("selectedItem"));
        Phone.press(Phone.LEFT_SOFT);
        Phone.press(Phone.LEFT_SOFT);

        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("equipment", 11, Phone.num("screenState"));
        Phone.press(Phone.LEFT_SOFT);

        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("skills", 6, Phone.num("screenState"));
        Phone.fire();
        assertEquals("the hero has no healing skill", 6, Phone.num("screenState"));
        Phone.action(Canvas.RIGHT);
        Phone.action(Canvas.DOWN);
        assertEquals(10, Phone.num("selectedItem"));
        // Her 60 MP drops by 5 with each healing cast, so twelve casts bring it to 0.
        for (int mp = 60; mp >= 5; mp -= 5) {
            Phone.fire();
            assertEquals("a healing skill picks its target", 7, Phone.num("screenState"));
            Phone.fire();
            assertEquals("and costs its MP", mp - 5, Phone.at("stats", 14));
        }
        // With 0 MP the skill is not cast, and the page stays on the skill list.
        Phone.fire();
        assertEquals("refused without MP", 6, Phone.num("screenState"));
        Phone.press(Phone.LEFT_SOFT);

        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("quest", 8, Phone.num("screenState"));
        Phone.fire();
        Phone.press(Phone.LEFT_SOFT);
        assertEquals(0, Phone.num("screenState"));
    }
}
