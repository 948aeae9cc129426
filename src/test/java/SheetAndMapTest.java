/*
 * Checks the binary formats and geometry under the game's screens, using a PNG from the test
 * resources. It writes a two-frame kind-0 sheet followed by a one-frame backdrop sheet into one
 * stream, then checks when frames are decoded, where a frame is drawn, and how the inclusive edges
 * of isInside and overlaps work. It then writes a small map record and checks what TileMap.load is
 * expected to give: tiles, conditions, actions, events, split text, backdrop and encounters. Last,
 * it checks which cells isWalkable accepts, including tiles that block and cells off the map.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

/** The formats and geometry rules under every map and screen. */
public class SheetAndMapTest {
    private static byte[] png;

    @BeforeClass
    public static void start() throws Exception {
        Phone.start("RPGMIDlet");
        InputStream in = SheetAndMapTest.class.getResourceAsStream("/zb.png");
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The resource is copied one byte at a time until read returns -1, which gives the whole
        // PNG, used as every frame below.
        for (int b = in.read(); b >= 0; b = in.read()) {
            out.write(b);
        }
        png = out.toByteArray();
    }

    /** A 50 x 30 frame offset by (1, 2), twice, then a backdrop sheet of one frame. */
    private static SpriteSheet tiles() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The outer loop writes the 2-frame sheet that SpriteSheet reads as kind 0, then the
        // 1-frame sheet that its constructor reads next as kind 1.
        for (int frames = 2; frames >= 1; frames--) {
            out.writeByte(frames);
            for (int i = 0; i < frames; i++) {
                out.writeByte(1);
                out.writeByte(2);
                out.writeShort(png.length);
                out.write(png);
            }
        }
        return new SpriteSheet(0, new ByteArrayInputStream(bytes.toByteArray()), 176, 208);
    }

    @Test
    public void mapTilesDecodeOnlyWhileLoadedAndTheBackdropsFollow() throws Exception {
        SpriteSheet sheet = tiles();
        assertEquals(2, sheet.frameCount());
        // In a kind-0 sheet a frame has no Image until loadFrame decodes it.
        assertNull(sheet.getImage(0));
        sheet.loadFrame(0);
        assertEquals(50, sheet.getImage(0).getWidth());
        sheet.releaseFrame(0);
        assertNull(sheet.getImage(0));
        // The backdrop sheet is decoded at once, so its frame exists without a loadFrame call.
        assertNotNull("read as kind 1 from the same stream", SpriteSheet.battleBackgrounds.getImage(0));
    }

    @Test
    public void framesAreDrawnAtTheirOffsetAndMeasuredWithEdgesIncluded() throws Exception {
        SpriteSheet sheet = tiles();
        sheet.loadFrame(1);
        // A mutable MIDP image starts all white, so any pixel the frame does not cover stays
        // 0xffffff.
        Image screen = Image.createImage(60, 40);
        sheet.draw(screen.getGraphics(), 1, 0, 0);
        int[] pixels = new int[2];
        // This reads pixels (0, 2) and (1, 2); with offset (1, 2) the frame starts at (1, 2), so x
        // 0 stays white and x 1 holds the frame's first pixel.
        screen.getRGB(pixels, 0, 2, 0, 2, 2, 1);
        assertEquals("x offset 1", 0xffffff, pixels[0] & 0xffffff);
        assertTrue(pixels[1] != pixels[0]);
        // Drawn at (10, 10), frame 1 covers x 11 to 60 and y 12 to 41.
        assertTrue(sheet.isInside(1, 10, 10, 11, 12, 60, 41));
        // Moving the left edge to 12 leaves out column 11, and at 913 a bottom of 40 leaves out
        // row 41, so neither frame fits.
        assertFalse(sheet.isInside(1, 10, 10, 12, 12, 60, 41));
        assertFalse(sheet.isInside(1, 10, 10, 11, 12, 60, 40));
        // A rectangle starting at (60, 41) meets only the frame's bottom-right pixel, which is
        // enough with inclusive edges.
        assertTrue(sheet.overlaps(1, 10, 10, 60, 41, 99, 99));
        assertFalse(sheet.overlaps(1, 10, 10, 61, 0, 99, 99));
        // A rectangle ending at x 10 stops one column before the frame's left edge at 11.
        assertFalse(sheet.overlaps(1, 10, 10, 0, 0, 10, 99));
        // A released frame draws nothing, so it hides nothing and needs no redraw.
        sheet.draw(screen.getGraphics(), 0, 0, 0);
        assertFalse(sheet.overlaps(0, 10, 10, 0, 0, 99, 99));
        assertTrue(sheet.isInside(0, 10, 10, 0, 0, 1, 1));
    }

    @Test
    public void mapRecordsTilesTextsAndEncounters() throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        // The expected tiles[x][y] arrays take the nibbles high first in row order: 1, 7, 0 for
        // row 0, then 8, 2, 3 for row 1, so 0x08 ends one row and starts the next.
        out.write(new byte[] {3, 2, 0x17, 0x08, 0x23});      // 3 x 2 tiles, packed across the row end
        out.write(new byte[] {1, 2, 1, 9, 1});               // one object
        out.write(new byte[] {2, 2, 2, 2, 1, 0, 1, 4, 2, 2, 7, 8, 9}); // turn start (no parameter), an area
        out.write(new byte[] {2, 1, 1, 1, 1, 5, 3, 6, 16});  // kinds 1 and 16 carry no argument
        out.write(new byte[] {1, 0, 2, 0, 1, 1, 1});         // one event
        String text = "ab||c";
        // The length byte counts bytes, and writeChars writes two bytes per char, so "ab||c" is
        // sent as 10 bytes.
        out.write(new byte[] {2, 0, (byte) (text.length() * 2)});
        out.writeChars(text);
        out.write(new byte[] {0x12, 4, 5, 6, 7});
        TileMap map = new TileMap();
        map.load(new ByteArrayInputStream(bytes.toByteArray()), (byte) 0);

        assertArrayEquals(new byte[] {1, 8}, map.tiles[0]);
        assertArrayEquals(new byte[] {7, 2}, map.tiles[1]);
        assertArrayEquals(new byte[] {0, 3}, map.tiles[2]);
        assertArrayEquals(new byte[] {1, 2}, map.conditionKinds);
        assertArrayEquals(new byte[] {0, 2}, map.conditionArgs);
        assertArrayEquals(new byte[] {0, 7}, map.conditionArgs2);
        assertArrayEquals(new byte[] {1, 8}, map.conditionArgs3);
        assertArrayEquals(new byte[] {4, 9}, map.conditionArgs4);
        assertArrayEquals(new byte[] {1, 16}, map.actionKinds);
        assertArrayEquals(new byte[] {0, 0}, map.actionArgs);
        assertArrayEquals(new byte[] {5, 3, 6}, new byte[] {map.actionArgs2[0], map.actionArgs3[0], map.actionArgs4[0]});
        assertArrayEquals(new byte[] {0, 1}, map.eventConditions[0]);
        // textEnds is inclusive, hence the + 1; the empty piece between the two bars has its end
        // one before its start.
        assertEquals("ab", map.text.substring(map.textStarts[0], map.textEnds[0] + 1));
        assertEquals("", map.text.substring(map.textStarts[1], map.textEnds[1] + 1));
        assertEquals("c", map.text.substring(map.textStarts[2], map.textEnds[2] + 1));
        assertEquals("backdrop", 1, map.battleBackgroundFrame);
        assertEquals("encounters", 2, map.encounterCount);
        assertArrayEquals(new byte[] {4, 6}, map.encounterEnemies);

        // Tile 1 at (0, 0) can be walked on, tiles 7 and 8 block, and cells outside the 3 x 2
        // grid, such as x 3 or y -1, are never walkable.
        assertTrue(map.isWalkable(0, 0));
        assertFalse("7 blocks", map.isWalkable(1, 0));
        assertFalse("8 blocks", map.isWalkable(0, 1));
        assertFalse(map.isWalkable(3, 0));
        assertFalse(map.isWalkable(0, -1));
    }
}
