/*
 * Walks the player on a new game and checks three things. Each arrow moves one cell, and rocks and
 * the map edge stop movement but still turn the player. The map view's cell follows the player.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

public class WalkTest {
    @Test
    public void arrowsMoveOneCellBlockedTilesStopAndTheViewFollows() throws Exception {
        Phone.start("RPGMIDlet");
        Phone.newGame();
        Phone.action(Canvas.UP);
        assertEquals(2, Phone.num("playerY"));
        Phone.action(Canvas.UP);
        assertEquals("the rock (tile 9) at (2, 1) blocks", 2, Phone.num("playerY"));
        assertEquals("but the player turns", 2, RpgCanvas.facing);
        Phone.action(Canvas.RIGHT);
        assertEquals(3, Phone.num("playerX"));
        assertEquals(3, Phone.map().cellX);
        assertEquals(2, Phone.map().cellY);
        Phone.presses(Canvas.UP, 3);
        // From row 2, two UP presses reach row 0 and the third is stopped by the edge.
        assertEquals("the map's edge blocks", 0, Phone.num("playerY"));
    }
}
