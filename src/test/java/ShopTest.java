/*
 * Drives one shopping trip through the Phone harness. A new game walks to the weapon shop and buys
 * a sword until the gold runs out, then views the sword's details. The left soft key then steps on
 * to the potion shop and then to selling, where both items go at half price.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class ShopTest {
    @Test
    public void buyWhileGoldLastsSellAtHalfPriceAndShowDetails() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();
        Phone.action(Canvas.DOWN);
        Phone.presses(Canvas.RIGHT, 2);
        Phone.action(Canvas.DOWN);
        Phone.action(Canvas.RIGHT);
        Phone.fire();
        Phone.finishScript();
        assertEquals("the weapon shop", 9, Phone.num("screenState"));
        assertEquals(0, Phone.num("menuCursor"));

        Phone.fire();
        // Having 15 left after a price of 35 means a new game starts with 50 gold.
        assertEquals("a wooden sword for 35", 15, Phone.num("gold"));
        assertEquals(1, Phone.at("itemCounts", 1));
        // A second sword needs 35 but only 15 remains, so neither the gold nor the count changes.
        Phone.fire();
        assertEquals("not without the gold", 15, Phone.num("gold"));
        assertEquals(1, Phone.at("itemCounts", 1));

        Phone.action(Canvas.RIGHT);
        assertEquals("item details", 10, Phone.num("screenState"));
        assertEquals(1, Phone.num("itemId"));
        Phone.fire();
        assertEquals(9, Phone.num("screenState"));

        Phone.press(Phone.LEFT_SOFT);
        assertEquals("then the potion shop", 3, Phone.num("menuCursor"));
        ((byte[]) Phone.get("itemCounts"))[20] = 1;
        Phone.press(Phone.LEFT_SOFT);
        assertEquals("then selling", 4, Phone.num("menuCursor"));
        Phone.action(Canvas.DOWN);
        Phone.fire();
        assertEquals("the herb at the bottom, at half price", 15 + 10, Phone.num("gold"));
        assertEquals(0, Phone.at("itemCounts", 20));
        Phone.fire();
        // Half of 35 is 17.5, and the 17 credited shows that the sale price is rounded down.
        assertEquals("then the sword, the bottom now", 15 + 10 + 17, Phone.num("gold"));
        assertEquals(0, Phone.at("itemCounts", 1));
        Phone.press(Phone.LEFT_SOFT);
        Phone.finishScript();
        assertEquals(0, Phone.num("screenState"));
        assertEquals(-1, Phone.num("ruleIndex"));
    }
}
