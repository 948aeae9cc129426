/*
 * Reads a sheet of offset PNG frames from a stream and keeps every frame's encoded bytes. It turns
 * them into Images either all at once (kind 1) or one by one through loadFrame and releaseFrame
 * (kind 0). Drawing and both rectangle tests add the frame's offset to the anchor point, and they
 * treat a null image as a frame that draws nothing. A kind-0 constructor goes on to read a kind-1
 * sheet from the rest of the same stream into the static battleBackgrounds, replacing any earlier
 * one, so the stream must hold both sheets back to back.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * A numbered set of frames, each an image with its own offset from the point it is drawn at.
 *
 * File format: one unsigned byte, the frame count; then for each frame a signed x offset byte, a
 * signed y offset byte, an unsigned 2-byte big-endian length and that many bytes of a PNG image.
 * A kind-0 sheet (a chapter's map tiles and objects) decodes a frame only when it is loaded and
 * drops it when released, and is followed in the same stream by a second sheet, read as kind 1,
 * holding the chapter's battle backgrounds. A kind-1 sheet decodes all its frames at once.
 */
public final class SpriteSheet {
    /**
     * width and height are the screen's; frames drawn past it are cut by the Graphics clip.
     */
    public SpriteSheet(int kind, InputStream in, int width, int height) throws IOException {
        DataInputStream reader = new DataInputStream(in);
        // The count is one unsigned byte, 0 to 255; a zero count leaves every array empty and
        // frameCount returns 0.
        int count = reader.readUnsignedByte();
        offsetX = new byte[count];
        offsetY = new byte[count];
        pngs = new byte[count][];
        images = new Image[count];
        for (int i = 0; i < count; i++) {
            offsetX[i] = reader.readByte();
            offsetY[i] = reader.readByte();
            // Each length is read as 0 to 65535, and readFully throws EOFException if the stream
            // ends before that many bytes arrive.
            pngs[i] = new byte[reader.readUnsignedShort()];
            reader.readFully(pngs[i]);
            // Any kind other than 1 leaves images[i] null, so a kind-0 frame has no Image until
            // loadFrame is called for it.
            if (kind == 1) {
                loadFrame(i);
            }
        }
        // Only kind 0 reads a nested sheet, and that sheet is built as kind 1, so the recursion
        // stops after one level.
        if (kind == 0) {
            // DataInputStream adds no buffer of its own, so the nested read on in starts at the
            // byte right after the last frame of this sheet.
            battleBackgrounds = new SpriteSheet(1, in, width, height);
        }
    }

    public int frameCount() {
        return images.length;
    }

    public void loadFrame(int frame) {
        // A frame that is already decoded is left alone, so repeated loads cost nothing; the bytes
        // in pngs stay, so a released frame can be decoded again.
        if (images[frame] == null) {
            images[frame] = Image.createImage(pngs[frame], 0, pngs[frame].length);
        }
    }

    public void releaseFrame(int frame) {
        // Only the Image is dropped; pngs keeps the bytes that a later loadFrame decodes from.
        images[frame] = null;
    }

    public Image getImage(int frame) {
        // Returns null for a kind-0 frame that was never loaded or has been released.
        return images[frame];
    }

    /**
     * Draws frame at its offset from the anchor point (x, y); a released frame draws nothing.
     */
    public void draw(Graphics g, int frame, int x, int y) {
        // TOP | LEFT makes the frame's offset the distance from the anchor point to the image's
        // top-left corner.
        drawAnchored(g, frame, x, y, Graphics.TOP | Graphics.LEFT, true);
    }

    /**
     * Draws frame's image at (x, y) with the Graphics anchor given, moved by the frame's offset
     * only when withOffset is set.
     */
    public void drawAnchored(Graphics g, int frame, int x, int y, int anchor, boolean withOffset) {
        if (images[frame] != null) {
            // For example, a frame with offset (1, 2) drawn at (10, 10) has its top-left corner at
            // (11, 12), or at (10, 10) when withOffset is false.
            g.drawImage(images[frame], withOffset ? x + offsetX[frame] : x, withOffset ? y + offsetY[frame] : y, anchor);
        }
    }

    /**
     * Whether frame drawn at (x, y) lies wholly inside the rectangle from (x1, y1) to (x2, y2),
     * edges included. A released frame draws nothing, so it is inside anything.
     */
    public boolean isInside(int frame, int x, int y, int x1, int y1, int x2, int y2) {
        Image image = images[frame];
        int left = x + offsetX[frame];
        int top = y + offsetY[frame];
        // Right and bottom edges are inclusive, hence the - 1: a 50 x 30 frame with offset (1, 2)
        // drawn at (10, 10) spans x 11 to 60 and y 12 to 41.
        return image == null || (left >= x1 && top >= y1
                && left + image.getWidth() - 1 <= x2 && top + image.getHeight() - 1 <= y2);
    }

    /**
     * Whether frame drawn at (x, y) meets the rectangle from (x1, y1) to (x2, y2), edges included.
     */
    public boolean overlaps(int frame, int x, int y, int x1, int y1, int x2, int y2) {
        Image image = images[frame];
        int left = x + offsetX[frame];
        int top = y + offsetY[frame];
        // Both rectangles are inclusive, so a rectangle starting at (60, 41) still meets that
        // 11..60 by 12..41 frame, but one starting at x 61 does not.
        return image != null && left <= x2 && top <= y2
                && left + image.getWidth() - 1 >= x1 && top + image.getHeight() - 1 >= y1;
    }

    /**
     * Static, so it is shared by every sheet, and each kind-0 sheet that is built replaces it.
     */
    public static SpriteSheet battleBackgrounds;

    /**
     * Signed offsets, -128 to 127 pixels, one per frame and indexed like images.
     */
    private byte[] offsetX;
    private byte[] offsetY;
    /**
     * Encoded PNG bytes, held for the sheet's whole lifetime so that kind-0 frames can be decoded
     * again after a release.
     */
    private byte[][] pngs;
    /**
     * A null entry means the frame is not decoded; every drawing and geometry method checks for
     * it.
     */
    private Image[] images;
}
