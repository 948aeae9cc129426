/*
 * Holds one map layer loaded from a binary stream: a tile grid, placed objects, condition and
 * action tables, event rules, a pool of texts separated by '|', and an optional encounter list.
 * drawScene renders the isometric view through drawView. It then overlays whichever rule action
 * RpgCanvas.instance.ruleIndex and RpgCanvas.ruleStep point at. drawView composes each frame in
 * RpgCanvas.frameBuffer. When the player is at rest, it copies the frame into RpgCanvas.backBuffer
 * and records the layer and cell, so later frames can shift that copy instead of redrawing every
 * tile.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public TileMap() {
    }

    /**
     * Sections are read in a fixed order, and the stream must match that layout exactly. Counts
     * are signed bytes, so a count of 128 or more is negative and array creation throws
     * NegativeArraySizeException. A short stream throws EOFException after some fields have
     * already been replaced.
     */
    public void load(InputStream is, byte layerIndex) throws IOException {
        layer = layerIndex;
        DataInputStream reader = new DataInputStream(is);

        width = reader.readByte();
        height = reader.readByte();
        
        tiles = new byte[width][height];
        // tiles are packed two per byte, high nibble first
        byte[] buf = new byte[(width * height + 1) >> 1];
        reader.readFully(buf);
        // d is 1 when the next tile comes from the high nibble. The toggle happens before i += d,
        // so i moves on only after a low nibble is read. Packing runs on across rows, so a row of
        // odd width starts mid-byte.
        for(int y = 0, i = 0, d = 1; y < height; y++) {
            for(int x = 0; x < width; x++, d ^= 1, i += d) {
                // The & 0xf mask drops the sign extension of a negative byte, so every tile value
                // lies between 0 and 15.
                tiles[x][y] = (d == 1)? (byte) (buf[i] >>> 4 & 0xf) : (byte) (buf[i] & 0xf);
            }
        }

        // Each object is four bytes: x, y, sprite type and flag. The drawing code shows only
        // objects whose flag is above zero.
        objectCount = reader.readByte();
        objX = new byte[objectCount];
        objY = new byte[objectCount];
        objTypes = new byte[objectCount];
        objFlags = new byte[objectCount];
        for(int i = 0; i < objectCount; i++) {
            objX[i] = reader.readByte();
            objY[i] = reader.readByte();
            objTypes[i] = reader.readByte();
            objFlags[i] = reader.readByte();
        }

        // Conditions are interleaved: entry i holds a kind, an argument unless the kind is 1, then
        // one byte for each further argument table whose count exceeds i. A count above
        // conditionCount leaves that table's tail zero.
        conditionCount = reader.readByte();
        byte conditionArgs2Count = reader.readByte();
        byte conditionArgs3Count = reader.readByte();
        byte conditionArgs4Count = reader.readByte();
        conditionKinds = new byte[conditionCount];
        conditionArgs = new byte[conditionCount];
        conditionArgs2 = new byte[conditionArgs2Count];
        conditionArgs3 = new byte[conditionArgs3Count];
        conditionArgs4 = new byte[conditionArgs4Count];
        for(byte i = 0; i < conditionCount; i++) {
            conditionKinds[i] = reader.readByte();
            // Kind 1 consumes no argument byte, so its conditionArgs entry stays 0.
            if (conditionKinds[i] != 1) {
              conditionArgs[i] = reader.readByte();
            }
            if (i < conditionArgs2Count) {
                conditionArgs2[i] = reader.readByte();
            }
            if (i < conditionArgs3Count) {
                conditionArgs3[i] = reader.readByte();
            }
            if (i < conditionArgs4Count) {
                conditionArgs4[i] = reader.readByte();
            }
        }

        // Actions have the conditions' layout, except kinds 1 and 16 carry no argument.
        actionCount = reader.readByte();
        byte actionArgs2Count = reader.readByte();
        byte actionArgs3Count = reader.readByte();
        byte actionArgs4Count = reader.readByte();
        actionKinds = new byte[actionCount];
        actionArgs = new byte[actionCount];
        actionArgs2 = new byte[actionArgs2Count];
        actionArgs3 = new byte[actionArgs3Count];
        actionArgs4 = new byte[actionArgs4Count];
        for(byte i = 0; i < actionCount; i++) {
            actionKinds[i] = reader.readByte();
            if (actionKinds[i] != 1 && actionKinds[i] != 16) {
              actionArgs[i] = reader.readByte();
            }
            if (i < actionArgs2Count) {
                actionArgs2[i] = reader.readByte();
            }
            if (i < actionArgs3Count) {
                actionArgs3[i] = reader.readByte();
            }
            if (i < actionArgs4Count) {
                actionArgs4[i] = reader.readByte();
            }
        }

        // Each event is a group byte, a length-prefixed list of condition indices, then a
        // length-prefixed list of action indices stepped through by ruleStep.
        eventCount = reader.readByte();
        eventConditions = new byte[eventCount][];
        eventActions = new byte[eventCount][];
        eventGroups = new byte[eventCount];
        for(int i = 0; i < eventCount; i++) {
            eventGroups[i] = reader.readByte();
            // The length is signed, so a value above 127 throws on array creation.
            byte sz = reader.readByte();
            eventConditions[i] = new byte[sz];
            for(byte k = 0; k < sz; k++) {
                eventConditions[i][k] = reader.readByte();
            }

            sz = reader.readByte();
            eventActions[i] = new byte[sz];
            for(byte k = 0; k < sz; k++) {
                eventActions[i][k] = reader.readByte();
            }
        }

        textCount = reader.readByte();
        // The text block length is a big-endian 16-bit byte count. Each character takes two bytes,
        // so 10 bytes give 5 characters.
        int textLength = (reader.readUnsignedByte() << 8) + reader.readUnsignedByte();
        // The arrays have one more slot than textCount because the last text has no trailing
        // separator. More separators than textCount overflow them.
        textStarts = new short[textCount + 1];
        textEnds = new short[textCount + 1];
        byte[] buffer = new byte[textLength];
        reader.readFully(buffer);

        StringBuffer sb = new StringBuffer();
        for(int i = 0; i < textLength; i+=2) {
            // Each character is a big-endian UTF-16 unit. Masking the low byte keeps its sign bits
            // out of the result, and the char cast keeps 16 bits.
            char ch = (char) ((buffer[i] << 8) + (buffer[i + 1] & 0xff));
            sb.append(ch);
        }

        text = new String(sb);
        // texts are separated by '|'
        byte idx = 0;
        // split holds the index of the last separator and starts at -1, so the first text begins
        // at 0. Ends are inclusive: "ab|c" gives spans 0..1 and 3..3. In "a||b" the middle span is
        // 2..1, which substring later returns as empty.
        short split = -1;
        for(short i = 0; i < textLength>>1; i++) {
            if(sb.charAt(i) == '|') {
                textStarts[idx] = (short) (split + 1);
                textEnds[idx] = (short) (i - 1);
                idx++;
                split = i;
            }
        }

        textStarts[idx] = (short) (split + 1);
        textEnds[idx] = (short) ((textLength>>1) - 1);

        // Low nibble is the count of enemy and sprite pairs, high nibble the battle background:
        // 0x23 gives background 2 and 3 pairs. A byte of 0x80 or more is negative, so the block is
        // skipped and the old encounter fields stay.
        encounterCount = reader.readByte();
        // A count of zero also skips the block and keeps the previous encounter arrays.
        if (encounterCount > 0) {
            battleBackgroundFrame = (byte)(encounterCount >> 4);
            encounterCount &= 0xf;

            encounterEnemies = new byte[encounterCount];
            encounterSprites = new byte[encounterCount];
            for (int i = 0; i < encounterCount; i++) {
                encounterEnemies[i] = reader.readByte();
                encounterSprites[i] = reader.readByte();
            }
        }
    }

    /**
     * Cells outside the grid block movement. Inside, tiles 0 to 6 are walkable and 7 to 15 block.
     * Drawing masks tiles with & 7, so tile 9 looks like tile 1 but still blocks.
     */
    public boolean isWalkable(int ox, int oy) {
        return (ox >= 0) && (oy >= 0) && (ox < width) && (oy < height) && (tiles[ox][oy] < 7);
    }

    /**
     * A cell at offset (dx, dy) from (cellX, cellY) is drawn at centre + (16 * (dx - dy), 8 * (dx
     * + dy)). One step in x moves 16 right and 8 down; one step in y moves 16 left and 8 down.
     * Example: at rest, cellX + 1 draws at (89, 96).
     */
    private void drawView(Graphics graphics, int dir, int playerX, int playerY ) {
        // center the tileMap on screen
        byte centerX;
        byte centerY;
        boolean playerStop = false;
        // Once the player reaches the anchor, the view uses the rest centre (73, 88) and is
        // allowed to refresh the cache. While moving, the view is offset half a tile by direction:
        // dir 1 gives (65, 84) and dir 5 gives (81, 92).
        if((RpgCanvas.anchorX == playerX) && (RpgCanvas.anchorY == playerY)) {
            centerX = 73;
            centerY = 88;
            playerStop = true;
        }
        else {
            centerX = (byte)(73 + (((dir == 1) || (dir == 7))? -8 : 0) + (((dir == 3) || (dir == 5))? 8 : 0));
            centerY = (byte)(88 + (((dir == 1) || (dir == 3))? -4 : 0) + (((dir == 7) || (dir == 5))? 4 : 0));
        }
        
        // startTime and the static log strings record how many milliseconds each drawing stage
        // takes.
        long startTime = System.currentTimeMillis();

        Graphics g;
        // The frame is composed offscreen in frameBuffer, cleared to black first.
        g = RpgCanvas.frameBuffer.getGraphics();
        g.setColor(0x00000000);
        g.fillRect(0, 0, 176, 208);
        // LOOP AND PAINT ALL ONSCREEN MAPCELL IMAGES.

        if((RpgCanvas.backBuffer == null) || (RpgCanvas.cachedLayer != layer) ||
            (Math.abs(RpgCanvas.cachedCellX - cellX) + Math.abs(RpgCanvas.cachedCellY - cellY) > 1)) {
            // Full redraw when nothing is cached, another layer is cached, or the cached cell
            // (cachedCellX, cachedCellY) is more than one step away.
            for(byte mapX = 0; mapX < width; mapX++) {
                for(byte mapY = 0; mapY < height; mapY++) {
                    // The low three bits select the sprite frame, and frame 7 is left blank. Cells
                    // are drawn x-major, so later cells paint over earlier ones.
                    if((tiles[mapX][mapY] & 7) != 7) {
                        mapSheet.draw(g, (tiles[mapX][mapY] & 7),
                            centerX + ((mapX - cellX) << 4) - ((mapY - cellY) << 4),
                            centerY + ((mapX - cellX) << 3) + ((mapY - cellY) << 3));
                    }
                }
            }

            // Objects are drawn after all tiles so they cover the ground. They are drawn in list
            // order.
            for(byte i = 0; i < objectCount; i++) {
                if(objFlags[i]> 0) {
                    mapSheet.draw(g, objTypes[i],
                        centerX + ((objX[i] - cellX) << 4) - ((objY[i] - cellY) << 4),
                        centerY + ((objX[i] - cellX) << 3) + ((objY[i] - cellY) << 3));
                }
            }
        }
        else {
            // reuse the cached view, shifted by the distance moved since it was saved
            int shiftCellY = RpgCanvas.cachedCellY - cellY;
            int shiftCellX = RpgCanvas.cachedCellX - cellX;
            // Example: a step to cellX + 1 gives a shift of -1 and moves the old image by (-16,
            // -8). This branch runs only for a distance of one cell or less, so a byte holds the
            // result.
            byte dx = (byte) ((shiftCellX << 4) - (shiftCellY << 4));
            byte dy = (byte) ((shiftCellX << 3) + (shiftCellY << 3));

            if (!playerStop) {
                // This adds the same half-tile offset that centerX and centerY received. The cache
                // is always saved at the rest centre, so this lines the old image up with the
                // moving view.
                dx = (byte) (dx - ((dir == 1)? 8 : 0) - ((dir == 7)? 8 : 0) + ((dir == 3)? 8 : 0) + ((dir == 5)? 8 : 0));
                dy = (byte) (dy - ((dir == 1)? 4 : 0) + ((dir == 7)? 4 : 0) - ((dir == 3)? 4 : 0) + ((dir == 5)? 4 : 0));
            }

            g.setColor(0x00000000);
            g.fillRect(0, 0, 176, 208);
            g.drawImage(RpgCanvas.backBuffer, dx, dy,
                Graphics.TOP | Graphics.LEFT);

            long endTime = System.currentTimeMillis();
            drawBufLog = "drawBufG: " + (endTime - startTime);

            startTime = System.currentTimeMillis();

            // Each clause gives, for one direction of movement, the area the shifted old image
            // still covers. Tiles inside it are skipped. With no shift, the cached image is used
            // unchanged.
            if((dx != 0) || (dy != 0)) {
                for(byte mapX = 0; mapX < width; mapX++) {
                    for(byte mapY = 0; mapY < height; mapY++) {
                        if((tiles[mapX][mapY] & 7) != 7) {
                            short px = (short) (centerX + ((mapX - cellX) << 4) - ((mapY - cellY) << 4));
                            short py = (short) (centerY + ((mapX - cellX) << 3) + ((mapY - cellY) << 3));

                            // only tiles near the edge uncovered by the shift are redrawn
                            if(!(((RpgCanvas.cachedCellX > cellX) && (px >= 16) && (py >= 8)) ||
                                 ((RpgCanvas.cachedCellY < cellY) && (px >= 16) && (py < 182)) ||
                                 ((RpgCanvas.cachedCellX < cellX) && (px < 137) && (py < 182)) ||
                                 ((RpgCanvas.cachedCellY > cellY) && (px < 137) && (py >= 8))))
                                mapSheet.draw(g, (tiles[mapX][mapY] & 7), px, py);
                        }
                    }
                }
            }

            endTime = System.currentTimeMillis();
            drawTiledLog = "drawTiled: " + (endTime - startTime);

            startTime = System.currentTimeMillis();
            // After the first object is redrawn, every later flagged object is redrawn too. This
            // keeps list order, so no redrawn object lands on top of one that comes after it in
            // the list.
            boolean drawn = false;
            // Objects are redrawn only when the cell or layer differs from the cache. Otherwise
            // the shifted image already contains them.
            if((RpgCanvas.cachedCellX != cellX) || (RpgCanvas.cachedCellY != cellY) ||
                (RpgCanvas.cachedLayer != layer)) {
                for(byte i = 0; i < objectCount; i++) {
                    if(objFlags[i] > 0) {
                        int px = centerX + ((objX[i] - cellX) << 4) - ((objY[i] - cellY) << 4);
                        int py = centerY + ((objX[i] - cellX) << 3) + ((objY[i] - cellY) << 3);

                        if(drawn || !(((RpgCanvas.cachedCellX > cellX) && mapSheet.isInside(objTypes[i], px, py, 16, 8, 175, 207)) ||
                                ((RpgCanvas.cachedCellY < cellY) && mapSheet.isInside(objTypes[i], px, py, 16, 0, 175, 191)) ||
                                ((RpgCanvas.cachedCellX < cellX) && mapSheet.isInside(objTypes[i], px, py, 0, 0, 145, 191)) ||
                                ((RpgCanvas.cachedCellY > cellY) && mapSheet.isInside(objTypes[i], px, py, 0, 8, 145, 207)))) {
                            mapSheet.draw(g, objTypes[i], px, py);
                            drawn = true;
                        }
                    }
                }
            }
        }

        // Refreshing the cache only at rest keeps backBuffer centred at (73, 88) on cachedCellX
        // and cachedCellY, which the shift arithmetic relies on. The copy is made before the
        // player is drawn, so the cache never contains the player.
        if (playerStop
            && ((RpgCanvas.cachedCellX != cellX) || (RpgCanvas.cachedCellY != cellY) ||
                (RpgCanvas.cachedLayer != layer))) {
            RpgCanvas.cachedLayer = layer;
            RpgCanvas.cachedCellX = cellX;
            RpgCanvas.cachedCellY = cellY;

            graphics.drawImage(RpgCanvas.frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            long endTime = System.currentTimeMillis();
            drawObjectLog = "drawObject: " + (endTime - startTime);

            long saveStart = System.currentTimeMillis();

            RpgCanvas.backBuffer.getGraphics().drawImage(RpgCanvas.frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);

            endTime = System.currentTimeMillis();
            saveBufLog = "Save SB: " + (endTime - saveStart);
            startTime = System.currentTimeMillis();
        }

        // The player frame is dir, and dir 8 or above hides the player. The player is placed from
        // the fixed rest centre while the map uses the shifted centre, so the map slides under the
        // player during a step.
        if((playerX >= 0) && (playerY >= 0) && (playerX < width) && (playerY < height) && dir < 8) {
            RpgCanvas.uiSheet.draw(g, dir,
                73 + ((playerX - cellX) << 4) - ((playerY - cellY) << 4),
                88 + ((playerX - cellX) << 3) + ((playerY - cellY) << 3));

            // Objects at or beyond the player or the anchor in both x and y, other than on those
            // exact cells, are redrawn over the player when mapSheet.overlaps reports overlap with
            // the player's box. Only the clipped box near the player is repainted, which gives
            // depth order.
            g.setClip(77, 71, 22, 31);
            for(byte i = 0; i < objectCount; i++) {
                if(objFlags[i]> 0 && ((playerX <= objX[i] && playerY <= objY[i]) || (RpgCanvas.anchorX <= objX[i] && RpgCanvas.anchorY <= objY[i])) &&
                    !((playerX == objX[i]) && (playerY == objY[i])) && !((RpgCanvas.anchorX == objX[i]) && (RpgCanvas.anchorY == objY[i])) &&
                    mapSheet.overlaps(objTypes[i],
                        centerX + ((objX[i] - cellX) << 4) - ((objY[i] - cellY) << 4),
                        centerY + ((objX[i] - cellX) << 3) + ((objY[i] - cellY) << 3),
                        77 + ((playerX - cellX) << 4) - ((playerY - cellY) << 4),
                        71 + ((playerX - cellX) << 3) + ((playerY - cellY) << 3),
                        98 + ((playerX - cellX) << 4) - ((playerY - cellY) << 4),
                        101 + ((playerX - cellX) << 3) + ((playerY - cellY) << 3)))
                    mapSheet.draw(g, objTypes[i],
                        centerX + ((objX[i] - cellX) << 4) - ((objY[i] - cellY) << 4),
                        centerY + ((objX[i] - cellX) << 3) + ((objY[i] - cellY) << 3));
            }
            // The full-screen clip is restored so later drawing into frameBuffer is not cut off.
            g.setClip(0, 0, 176, 208);
        }

        long peopleEnd = System.currentTimeMillis();
        drawPeopleLog = "draw People: " + (peopleEnd - startTime);

        startTime = System.currentTimeMillis();
        graphics.drawImage(RpgCanvas.frameBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        long endTime = System.currentTimeMillis();
        drawScreenLog = "draw Screen: " + (endTime - startTime);
    }

    public void drawScene(Graphics graphics, int dir, int playerX, int playerY) {
        // ruleIndex -1 means no rule is running, and the short-circuit avoids indexing with it. A
        // kind 8 step skips the map because that action blacks out the whole screen itself.
        if(RpgCanvas.instance.ruleIndex == -1 || actionKinds[eventActions[RpgCanvas.instance.ruleIndex][RpgCanvas.ruleStep]] != 8)
            drawView(graphics, dir, playerX, playerY);

        if(RpgCanvas.instance.ruleIndex == -1)
            return;

        // This is the current rule's entry at ruleStep, which indexes the action tables.
        final byte actionIdx = eventActions[RpgCanvas.instance.ruleIndex][RpgCanvas.ruleStep];
        switch(actionKinds[actionIdx])
        {
                // Kind 6: dialog box. actionArgs2 picks the entry; actionArgs 1 or 2 adds a speaker
                // prefix and portrait.
                case 6:
                {
                    int y = 150;
                    byte index = actionArgs2[actionIdx];
                    String dialog = text.substring(textStarts[index], textEnds[index] + 1);

                    if (actionArgs[actionIdx] == 1) {
                        dialog = new StringBuffer(dialog).insert(0, "\u96f7\u7279\uff1a").toString();
                    }
                    if (actionArgs[actionIdx] == 2) {
                        dialog = new StringBuffer(dialog).insert(0, "\u4f9d\u9e97\u5a1c\uff1a").toString();
                    }
                    RpgCanvas.uiSheet.draw(graphics, 22, 0, 160);

                    if (actionArgs[actionIdx] == 1) {
                        RpgCanvas.uiSheet.draw(graphics, 8, 0, 128);
                    }
                    if (actionArgs[actionIdx] == 2) {
                        RpgCanvas.uiSheet.draw(graphics, 34, 0, 128);
                    }

                    // Each page holds two lines of charsPerLine characters, and subCursor picks
                    // the page. Example: charsPerLine 10 and subCursor 1 show characters 20 to 39,
                    // cut at the dialog's end.
                    int start = RpgCanvas.subCursor * RpgCanvas.charsPerLine * 2;
                    String txt = dialog.substring(start,
                        ((start + (RpgCanvas.charsPerLine << 1)) < dialog.length())? start + (RpgCanvas.charsPerLine << 1) : dialog.length());
                    graphics.setColor(0x005075ff);
                    // Lines are centred on charsPerLine reference-character widths. With a
                    // 12-pixel font, the first line sits at y (58 - 24 - 3) / 2 + 155 = 170 and
                    // the second at 185. The blue outline is drawn first and the white text over
                    // it.
                    if(txt.length() <= RpgCanvas.charsPerLine) {
                      drawOutlinedString(graphics, txt,
                        (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                        ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                        + y + 5), 20);
                      graphics.setColor(0x00ffffff);
                      graphics.drawString(txt,
                          (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                          ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                          + y + 5), 20);
                    }
                    else {
                      drawOutlinedString(graphics, txt.substring(0, RpgCanvas.charsPerLine),
                          (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                          ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                          + y + 5), 20);
                      drawOutlinedString(graphics, txt.substring(RpgCanvas.charsPerLine, txt.length()),
                          (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                          ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                          + y + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2) + 5), 20);
                      graphics.setColor(0x00ffffff);
                      graphics.drawString(txt.substring(0, RpgCanvas.charsPerLine),
                          (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                          ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                          + y + 5), 20);
                      graphics.drawString(txt.substring(RpgCanvas.charsPerLine, txt.length()),
                          (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                          ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                          + y + RpgCanvas.font.getHeight() + (RpgCanvas.font.getHeight() >> 2) + 5), 20);
                    }

                    // On the first page the prefix up to the colon is repainted with a highlight
                    // outline. With no colon, indexOf returns -1 and the substring is empty.
                    if(RpgCanvas.subCursor == 0)
                    {
                        // highlight the speaker's name
                        graphics.setColor(0x00ff7754);
                        drawOutlinedString(graphics, txt.substring(0, txt.indexOf("\uff1a") + 1),
                            (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                            ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                            + y + 5), 20);
                        graphics.setColor(0x00ffffff);
                        graphics.drawString(txt.substring(0, txt.indexOf("\uff1a") + 1),
                            (176 - (RpgCanvas.charsPerLine * RpgCanvas.font.charWidth('\u4e2d'))) >> 1,
                            ((((208 - y - 2 * RpgCanvas.font.getHeight() - (RpgCanvas.font.getHeight() >> 2))) >> 1)
                            + y + 5), 20);
                    }
                    break;
                }
                case 7:
                {
                    // Unlike kind 6, the text index comes from actionArgs.
                    byte index = actionArgs[actionIdx];
                    RpgCanvas.drawMessage(graphics, text.substring(textStarts[index], textEnds[index] + 1));
                    break;
                }
                case 8: {
                    byte index = actionArgs[actionIdx];
                    String txt = text.substring(textStarts[index], textEnds[index] + 1);
                    graphics.setColor(0x00000000);
                    graphics.fillRect(0, 0, 176, 208);

                    graphics.setColor(0x00ffffff);
                    // Short text is centred on the screen using HCENTER|BASELINE (1 | 64). Longer
                    // text wraps to 156 pixels and starts at y 90.
                    if(txt.length() < RpgCanvas.charsPerLine) {
                      graphics.drawString(txt, 88, 104, 1 | 64);
                    }
                    else {
                      String[] lines = RpgCanvas.wrapText(txt, 156, RpgCanvas.font, '\n');
                      for(int lid = 0; lid < lines.length; lid++) {
                          graphics.drawString(lines[lid], 10,(lid * RpgCanvas.lineHeight) + 90, 20);
                      }
                    }
                    
                    break;
                }
        }
    }

    /**
     * Draws four copies shifted by one pixel. Callers set the outline colour first and then draw
     * the fill text on top.
     */
    public static void drawOutlinedString(Graphics g, String text, int x, int y, int anchor) {
      g.drawString(text, x - 1, y, anchor);
      g.drawString(text, x + 1, y, anchor);
      g.drawString(text, x, y - 1, anchor);
      g.drawString(text, x, y + 1, anchor);

    }

    public byte[] objX;
    public byte[] objY;
    public byte[] objTypes;
    public byte[] objFlags;
    /**
     * Indexed [x][y]. Values run from 0 to 15: the low three bits choose the frame, and
     * walkability uses the full value.
     */
    public byte[][] tiles;
    public byte[][] eventConditions;
    /**
     * Each entry lists indices into actionKinds and the action argument arrays, stepped through by
     * RpgCanvas.ruleStep.
     */
    public byte[][] eventActions;
    public byte[] eventGroups;

    public byte[] conditionKinds;
    public byte[] actionKinds;

    public byte[] encounterEnemies;
    public byte[] encounterSprites;

    public byte[] conditionArgs;
    public byte[] conditionArgs2;
    public byte[] conditionArgs3;
    public byte[] conditionArgs4;
    public byte[] actionArgs;
    public byte[] actionArgs2;
    public byte[] actionArgs3;
    public byte[] actionArgs4;

    public String text;
    public short[] textStarts;
    public short[] textEnds;

    /**
     * The cell the view is centred on. Every screen position is computed relative to it.
     */
    public byte cellX;
    public byte cellY;

    public byte height;
    public byte width;
    public byte objectCount;
    public byte eventCount;
    public byte encounterCount;
    public byte battleBackgroundFrame;
    /**
     * Compared with RpgCanvas.cachedLayer to tell whether the cached image belongs to this map.
     */
    private byte layer;
    private byte textCount;
    private byte conditionCount;
    private byte actionCount;

    /**
     * Shared by all maps. Frames are tile values masked to three bits, or object types.
     */
    public static SpriteSheet mapSheet;

    /**
     * Hold the latest stage timings in milliseconds, written on every drawView call.
     */
    public static String drawBufLog = "0";
    public static String drawTiledLog = "0";
    public static String drawObjectLog = "0";
    public static String saveBufLog = "0";
    public static String drawPeopleLog = "0";
    public static String drawScreenLog = "0";

}
