/*
 * Loads one stage from a binary stream and paints it as an isometric map with event text on top.
 * load reads its sections in a fixed order: packed tiles, objects, slot entries, actions, triggers
 * with their action lists, '|'-separated 16-bit text and optional key/value pairs. Map cell (x, y)
 * appears at baseX + 16*(dx - dy), baseY + 8*(dx + dy), where dx and dy are offsets from originX
 * and originY. drawMap builds each frame in MainCanvas.screenBuffer, reuses MainCanvas.mapBuffer
 * while the view has moved at most one cell, and records timings. drawFrame calls drawMap and then
 * overlays the current event action, so load and the static sprites must be set up first.
 */
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.lcdui.Graphics;

public final class TileMap {
    public byte width;
    public byte height;
    public byte originX;
    public byte originY;
    /**
     * Indexed [x][y]; each value is a 4-bit tile code.
     */
    public byte[][] tiles;

    public byte objectCount;
    public byte[] objectX;
    public byte[] objectY;
    public byte[] objectSprite;
    /**
     * Parallel per-object arrays; only objects whose flag is above zero are drawn.
     */
    public byte[] objectFlags;

    private byte entryCount;
    private byte actionCount;
    private byte stringCount;
    public byte triggerCount;
    public byte[][] triggers;
    public byte[][] actionTable;

    /**
     * slotValue stays 0 for type-1 entries, and each param array covers only the first entries, up
     * to its own count.
     */
    public byte[] slotType;
    public byte[] slotValue;
    public byte[] slotParamA;
    public byte[] slotParamB;
    public byte[] slotParamC;
    /**
     * actionParam stays 0 for action types 1 and 16. textIndex, actionParamB and actionParamC
     * cover only the first entries, up to their own counts.
     */
    public byte[] actionType;
    public byte[] actionParam;
    public byte[] textIndex;
    public byte[] actionParamB;
    public byte[] actionParamC;
    /**
     * actionTable[i] lists indexes into the action arrays; drawFrame steps through
     * actionTable[eventSet] by eventIndex.
     */
    public byte[] triggerType;

    public String text;
    public short[] textStart;
    /**
     * Inclusive char ranges into text, one pair per '|'-separated string.
     */
    public short[] textEnd;

    public byte extraCount;
    public byte extraHigh;
    public byte[] extraKeys;
    public byte[] extraValues;

    public static SpriteSheet sprites;

    private byte stageId;

    /**
     * Labelled durations in milliseconds from the most recent drawMap call.
     */
    public static String drawBufTiming = "0";
    public static String drawTiledTiming = "0";
    public static String drawObjectTiming = "0";
    public static String saveBufferTiming = "0";
    public static String drawPeopleTiming = "0";
    public static String drawScreenTiming = "0";

    /**
     * Counts are read as signed bytes, so a count byte of 128 or more becomes negative and the
     * array allocation throws NegativeArraySizeException.
     */
    public void load(InputStream in, byte stage) throws IOException {
        stageId = stage;
        DataInputStream dis = new DataInputStream(in);
        width = dis.readByte();
        height = dis.readByte();
        tiles = new byte[width][height];

        // tiles are packed two per byte, high nibble first
        int packedLen = (width * height + 1) >> 1;
        byte[] packed = new byte[packedLen];
        dis.readFully(packed);
        int idx = 0;
        boolean upper = true;
        for (byte row = 0; row < height; row++) {
            for (byte col = 0; col < width; col++) {
                // The stream is row by row, but the grid is stored [col][row]. idx moves on only
                // after a byte's low nibble has been used.
                tiles[col][row] = upper
                        ? (byte)(packed[idx] >>> 4 & 0xF)
                        : (byte)(packed[idx] & 0xF);
                upper = !upper;
                if (upper) idx++;
            }
        }

        objectCount = dis.readByte();
        objectX = new byte[objectCount];
        objectY = new byte[objectCount];
        objectSprite = new byte[objectCount];
        objectFlags = new byte[objectCount];
        for (int i = 0; i < objectCount; i++) {
            objectX[i] = dis.readByte();
            objectY[i] = dis.readByte();
            objectSprite[i] = dis.readByte();
            objectFlags[i] = dis.readByte();
        }

        this.entryCount = dis.readByte();
        byte paramACount = dis.readByte();
        byte paramBCount = dis.readByte();
        byte paramCCount = dis.readByte();

        slotType = new byte[this.entryCount];
        slotValue = new byte[this.entryCount];
        slotParamA = new byte[paramACount];
        slotParamB = new byte[paramBCount];
        slotParamC = new byte[paramCCount];
        for (byte i = 0; i < this.entryCount; i++) {
            slotType[i] = dis.readByte();
            // Type-1 entries have no value byte, so each record's length depends on its type and
            // on its position compared with the param counts.
            if (slotType[i] != 1) {
                slotValue[i] = dis.readByte();
            }
            if (i < paramACount) slotParamA[i] = dis.readByte();
            if (i < paramBCount) slotParamB[i] = dis.readByte();
            if (i < paramCCount) slotParamC[i] = dis.readByte();
        }

        actionCount = dis.readByte();
        byte textIdxCount = dis.readByte();
        byte actParamBCount = dis.readByte();
        byte actParamCCount = dis.readByte();

        actionType = new byte[actionCount];
        actionParam = new byte[actionCount];
        textIndex = new byte[textIdxCount];
        actionParamB = new byte[actParamBCount];
        actionParamC = new byte[actParamCCount];
        for (byte i = 0; i < actionCount; i++) {
            actionType[i] = dis.readByte();
            // Types 1 and 16 carry no param byte; the extra bytes follow under the same per-index
            // rule as the slot entries.
            if (actionType[i] != 1 && actionType[i] != 16) {
                actionParam[i] = dis.readByte();
            }
            if (i < textIdxCount) textIndex[i] = dis.readByte();
            if (i < actParamBCount) actionParamB[i] = dis.readByte();
            if (i < actParamCCount) actionParamC[i] = dis.readByte();
        }

        triggerCount = dis.readByte();
        triggers = new byte[triggerCount][];
        actionTable = new byte[triggerCount][];
        triggerType = new byte[triggerCount];
        for (byte i = 0; i < triggerCount; i++) {
            // Each trigger is a type byte, a length-prefixed byte list and a length-prefixed list
            // of action indexes.
            triggerType[i] = dis.readByte();
            byte trigLen = dis.readByte();
            triggers[i] = new byte[trigLen];
            for (byte j = 0; j < trigLen; j++) {
                triggers[i][j] = dis.readByte();
            }
            byte actLen = dis.readByte();
            actionTable[i] = new byte[actLen];
            for (byte j = 0; j < actLen; j++) {
                actionTable[i][j] = dis.readByte();
            }
        }

        stringCount = dis.readByte();
        // Big-endian unsigned 16-bit byte count. It must be even, because each pair of bytes forms
        // one char.
        int textDataLen = (dis.readUnsignedByte() << 8) + dis.readUnsignedByte();
        textStart = new short[stringCount + 1];
        textEnd = new short[stringCount + 1];
        byte[] textBytes = new byte[textDataLen];
        dis.readFully(textBytes);
        StringBuffer sb = new StringBuffer();
        for (int i = 0; i < textDataLen; i += 2) {
            sb.append((char)((textBytes[i] << 8) + (textBytes[i + 1] & 0xFF)));
        }
        text = new String(sb);
        // strings are separated by '|'
        byte tIdx = 0;
        short lastSep = -1;
        // Each '|' closes one string, so "ab|c" gives the ranges [0,1] and [3,3]. There can be at
        // most stringCount separators, because the arrays hold stringCount + 1 entries.
        for (short i = 0; i < textDataLen >> 1; i++) {
            if (sb.charAt(i) == '|') {
                textStart[tIdx] = (short)(lastSep + 1);
                textEnd[tIdx] = (short)(i - 1);
                tIdx++;
                lastSep = i;
            }
        }
        // The text after the last separator becomes the final string. Empty text gives the range
        // [0,-1].
        textStart[tIdx] = (short)(lastSep + 1);
        textEnd[tIdx] = (short)((textDataLen >> 1) - 1);
        extraCount = dis.readByte();
        if (extraCount != 0) {
            // The high nibble is kept separately and the low nibble counts pairs: 0x23 gives
            // extraHigh 2 and three key/value pairs. With a zero byte the arrays are not assigned.
            extraHigh = (byte)(extraCount >> 4 & 0xF);
            extraCount = (byte)(extraCount & 0xF);
            extraKeys = new byte[extraCount];
            extraValues = new byte[extraCount];
            for (byte i = 0; i < extraCount; i++) {
                extraKeys[i] = dis.readByte();
                extraValues[i] = dis.readByte();
            }
        }
    }

    public boolean isWalkable(int x, int y) {
        if (x >= 0 && y >= 0 && x < width && y < height) {
            // Codes 0–6 are walkable. Cells off the grid count as blocked.
            return tiles[x][y] < 7;
        }
        return false;
    }

    /**
     * While the player moves, dir shifts the anchor half a cell in that direction for the step
     * animation: 1 means (-8,-4), 3 means (8,-4), 5 means (8,4) and 7 means (-8,4). If playerX and
     * playerY equal MainCanvas's stored position, the frame is static.
     */
    private void drawMap(Graphics g, int dir, int playerX, int playerY) {
        int screenBaseX = 105;
        int screenBaseY = 134;
        boolean useCache = false;

        if (MainCanvas.playerX == playerX && MainCanvas.playerY == playerY) {
            useCache = true;
        } else {
            screenBaseX += (dir == 1 || dir == 7) ? -8 : 0;
            screenBaseX += (dir == 3 || dir == 5) ? 8 : 0;
            screenBaseY += (dir == 1 || dir == 3) ? -4 : 0;
            screenBaseY += (dir == 7 || dir == 5) ? 4 : 0;
        }

        long timer = System.currentTimeMillis();

        Graphics imgG = MainCanvas.screenBuffer.getGraphics();
        imgG.setColor(0);
        imgG.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);

        // A full redraw happens with no cache, on a stage change, or when the view has moved more
        // than one cell by Manhattan distance. For example, a viewX of 3 with originX 5 is a
        // distance of 2.
        if (MainCanvas.mapBuffer == null || MainCanvas.cachedStage != stageId
                || Math.abs(MainCanvas.viewX - originX) + Math.abs(MainCanvas.viewY - originY) > 1) {
            // full redraw of tiles and objects
            for (int x = 0; x < width; x++) {
                for (int y = 0; y < height; y++) {
                    // The low three bits choose the tile sprite, and 7 means an empty cell. Codes
                    // 8–14 therefore draw as tiles but isWalkable treats them as blocked.
                    if ((tiles[x][y] & 7) != 7) {
                        sprites.draw(imgG, tiles[x][y] & 7,
                            screenBaseX + (x - originX << 4) - (y - originY << 4),
                            screenBaseY + (x - originX << 3) + (y - originY << 3));
                    }
                }
            }
            for (int i = 0; i < objectCount; i++) {
                if (objectFlags[i] > 0) {
                    sprites.draw(imgG, objectSprite[i],
                        screenBaseX + (objectX[i] - originX << 4) - (objectY[i] - originY << 4),
                        screenBaseY + (objectX[i] - originX << 3) + (objectY[i] - originY << 3));
                }
            }
        } else {
            // reuse the cached map image shifted by the view offset and redraw only the uncovered edges
            int offsetX = (MainCanvas.viewX - originX << 4) - (MainCanvas.viewY - originY << 4);
            int offsetY = (MainCanvas.viewX - originX << 3) + (MainCanvas.viewY - originY << 3);
            if (!useCache) {
                // Applies the same half-cell shift the anchor received: dir 1 takes 8 off offsetX
                // and 4 off offsetY.
                offsetX -= (dir == 1 ? 8 : 0) + (dir == 7 ? 8 : 0)
                    - (dir == 3 ? 8 : 0) - (dir == 5 ? 8 : 0);
                offsetY -= (dir == 1 ? 4 : 0) - (dir == 7 ? 4 : 0)
                    + (dir == 3 ? 4 : 0) - (dir == 5 ? 4 : 0);
            }
            imgG.setColor(0);
            imgG.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
            imgG.drawImage(MainCanvas.mapBuffer, offsetX, offsetY, Graphics.TOP | Graphics.LEFT);
            drawBufTiming = "drawBufG: " + (System.currentTimeMillis() - timer);
            timer = System.currentTimeMillis();

            // Only tiles in the edge strips that the shift uncovered are redrawn. For example,
            // when viewX is greater than originX the image moves right and down, so only tiles
            // with cx < 16 or cy < 8 are drawn.
            if (offsetX != 0 || offsetY != 0) {
                for (int x = 0; x < width; x++) {
                    for (int y = 0; y < height; y++) {
                        if ((tiles[x][y] & 7) != 7) {
                            short cx = (short)(screenBaseX + (x - originX << 4) - (y - originY << 4));
                            short cy = (short)(screenBaseY + (x - originX << 3) + (y - originY << 3));
                            if ((MainCanvas.viewX <= originX || cx < 16 || cy < 8)
                                && (MainCanvas.viewY >= originY || cx < 16 || cy >= 274)
                                && (MainCanvas.viewX >= originX || cx >= 201 || cy >= 274)
                                && (MainCanvas.viewY <= originY || cx >= 201 || cy < 8)) {
                                sprites.draw(imgG, tiles[x][y] & 7, cx, cy);
                            }
                        }
                    }
                }
            }
            drawTiledTiming = "drawTiled: " + (System.currentTimeMillis() - timer);
            timer = System.currentTimeMillis();

            // An object is skipped when liesWithin returns true for the rectangle matching the
            // view's direction. After one object is drawn, every later flagged object is drawn
            // too, so objects keep their list order in the painting.
            boolean drawn = false;
            if (MainCanvas.viewX != originX || MainCanvas.viewY != originY || MainCanvas.cachedStage != stageId) {
                for (int i = 0; i < objectCount; i++) {
                    if (objectFlags[i] > 0) {
                        short cx = (short)(screenBaseX + (objectX[i] - originX) * 16 - (objectY[i] - originY) * 16);
                        short cy = (short)(screenBaseY + (objectX[i] - originX) * 8 + (objectY[i] - originY) * 8);
                        if (drawn
                            || (!(MainCanvas.viewX > originX && sprites.liesWithin(objectSprite[i], cx, cy, 16, 8, 239, 299))
                            && !(MainCanvas.viewY < originY && sprites.liesWithin(objectSprite[i], cx, cy, 16, 0, 239, 283))
                            && !(MainCanvas.viewX < originX && sprites.liesWithin(objectSprite[i], cx, cy, 0, 0, 209, 283))
                            && !(MainCanvas.viewY > originY && sprites.liesWithin(objectSprite[i], cx, cy, 0, 8, 209, 299)))) {
                            sprites.draw(imgG, objectSprite[i], cx, cy);
                            drawn = true;
                        }
                    }
                }
            }
        }

        // The new view is committed only when the player stands still. The stage and view are
        // recorded, and the composed frame is copied into mapBuffer before the player is added, so
        // the cache never contains the player sprite.
        if (useCache && (MainCanvas.viewX != originX || MainCanvas.viewY != originY || MainCanvas.cachedStage != stageId)) {
            MainCanvas.cachedStage = stageId;
            MainCanvas.viewX = originX;
            MainCanvas.viewY = originY;
            g.drawImage(MainCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            drawObjectTiming = "drawObject: " + (System.currentTimeMillis() - timer);
            long saveTimer = System.currentTimeMillis();
            MainCanvas.mapBuffer.getGraphics().drawImage(MainCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
            saveBufferTiming = "Save SB: " + (System.currentTimeMillis() - saveTimer);
            timer = System.currentTimeMillis();
        }

        // The player sprite uses the unshifted anchor (105, 134), so it stays fixed while the map
        // slides under it.
        if (playerX >= 0 && playerY >= 0 && playerX < width && playerY < height && dir < 8) {
            MainCanvas.hudSprites.draw(imgG, dir,
                105 + (playerX - originX << 4) - (playerY - originY << 4),
                134 + (playerX - originX << 3) + (playerY - originY << 3));
            // redraw objects that overlap the player so they appear in front
            imgG.setClip(109, 117, 22, 30);
            for (int i = 0; i < objectCount; i++) {
                if (objectFlags[i] > 0
                    && (playerX <= objectX[i] && playerY <= objectY[i]
                        || MainCanvas.playerX <= objectX[i] && MainCanvas.playerY <= objectY[i])
                    && (playerX != objectX[i] || playerY != objectY[i])
                    && (MainCanvas.playerX != objectX[i] || MainCanvas.playerY != objectY[i])
                    && sprites.intersects(objectSprite[i],
                        screenBaseX + (objectX[i] - originX << 4) - (objectY[i] - originY << 4),
                        screenBaseY + (objectX[i] - originX << 3) + (objectY[i] - originY << 3),
                        109 + (playerX - originX << 4) - (playerY - originY << 4),
                        117 + (playerX - originX << 3) + (playerY - originY << 3),
                        130 + (playerX - originX << 4) - (playerY - originY << 4),
                        146 + (playerX - originX << 3) + (playerY - originY << 3))) {
                    sprites.draw(imgG, objectSprite[i],
                        screenBaseX + (objectX[i] - originX << 4) - (objectY[i] - originY << 4),
                        screenBaseY + (objectX[i] - originX << 3) + (objectY[i] - originY << 3));
                }
            }
            imgG.setClip(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
        }

        drawPeopleTiming = "draw People: " + (System.currentTimeMillis() - timer);
        long drawTimer = System.currentTimeMillis();
        g.drawImage(MainCanvas.screenBuffer, 0, 0, Graphics.TOP | Graphics.LEFT);
        drawScreenTiming = "draw Screen: " + (System.currentTimeMillis() - drawTimer);

        // This is true whenever questStage is between 1 and 4 and questProgress is below it. For
        // example, stage 3 with progress 2 sets pendingState to 31.
        if (MainCanvas.questStage == 1 && MainCanvas.questProgress < 1
            || MainCanvas.questStage == 2 && MainCanvas.questProgress < 2
            || MainCanvas.questStage == 3 && MainCanvas.questProgress < 3
            || MainCanvas.questStage == 4 && MainCanvas.questProgress < 4) {
            MainCanvas.pendingState = 31;
        }
    }

    public void drawFrame(Graphics g, int dir, int playerX, int playerY) {
        // eventSet -1 means no event is running. The map is skipped for a type-8 action, because
        // that action fills the whole screen.
        if (MainCanvas.eventState.eventSet == -1
                || actionType[actionTable[MainCanvas.eventState.eventSet][MainCanvas.eventIndex]] != 8) {
            drawMap(g, dir, playerX, playerY);
        }

        if (MainCanvas.eventState.eventSet == -1) return;

        byte action = actionTable[MainCanvas.eventState.eventSet][MainCanvas.eventIndex];
        switch (actionType[action]) {
            case 6: {
                int panelY = 230;
                byte idx = textIndex[action];
                String msg = text.substring(textStart[idx], textEnd[idx] + 1);
                // Speaker codes 1 and 2 add a fixed name prefix that ends in the full-width colon
                // U+FF1A.
                if (actionParam[action] == 1) msg = new StringBuffer(msg).insert(0, "\u9f99\u5f02\uff1a").toString();
                if (actionParam[action] == 2) msg = new StringBuffer(msg).insert(0, "\u9080\u6708\uff1a").toString();

                MainCanvas.drawPanel(g, 0, 1 + panelY, 238, 298, true);
                // Each page shows two lines of charsPerLine characters. With 12 per line, page 1
                // shows characters 24 to 47, clipped to the message length. pageIndex must keep
                // pageOffset within the message.
                int pageOffset = MainCanvas.pageIndex * MainCanvas.charsPerLine * 2;
                int lineEnd = pageOffset + (MainCanvas.charsPerLine << 1);
                String segment = msg.substring(pageOffset,
                    lineEnd < msg.length() ? lineEnd : msg.length());
                g.setColor(0xFFFFFF);
                // x centres a block of charsPerLine full-width characters: with a width of 240, 12
                // per line and 16-pixel characters it is (240 - 192) >> 1 = 24. y centres two
                // lines and a quarter-line gap in the panel below panelY.
                if (segment.length() <= MainCanvas.charsPerLine) {
                    g.drawString(segment,
                        MainCanvas.screenWidth - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1,
                        (MainCanvas.screenHeight - panelY - 2 * MainCanvas.font.getHeight()
                            - (MainCanvas.font.getHeight() >> 2) >> 1) + panelY,
                        Graphics.TOP | Graphics.LEFT);
                } else {
                    g.drawString(segment.substring(0, MainCanvas.charsPerLine),
                        MainCanvas.screenWidth - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1,
                        (MainCanvas.screenHeight - panelY - 2 * MainCanvas.font.getHeight()
                            - (MainCanvas.font.getHeight() >> 2) >> 1) + panelY,
                        Graphics.TOP | Graphics.LEFT);
                    g.drawString(segment.substring(MainCanvas.charsPerLine, segment.length()),
                        MainCanvas.screenWidth - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1,
                        (MainCanvas.screenHeight - panelY - 2 * MainCanvas.font.getHeight()
                            - (MainCanvas.font.getHeight() >> 2) >> 1) + panelY
                            + MainCanvas.font.getHeight() + (MainCanvas.font.getHeight() >> 2),
                        Graphics.TOP | Graphics.LEFT);
                }
                if (MainCanvas.pageIndex == 0) {
                    // highlight the speaker name on the first page
                    g.setColor(0xCCCC66);
                    // The speaker prefix is repainted in the highlight colour at the same
                    // position. If the segment has no U+FF1A, the substring is empty and nothing
                    // shows.
                    g.drawString(segment.substring(0, segment.indexOf("\uff1a") + 1),
                        MainCanvas.screenWidth - MainCanvas.charsPerLine * MainCanvas.font.charWidth('\u4e2d') >> 1,
                        (MainCanvas.screenHeight - panelY - 2 * MainCanvas.font.getHeight()
                            - (MainCanvas.font.getHeight() >> 2) >> 1) + panelY,
                        Graphics.TOP | Graphics.LEFT);
                }
                break;
            }
            case 7: {
                // This type uses actionParam as the string index instead of textIndex.
                byte idx = actionParam[action];
                MainCanvas.showMessage(g, text.substring(textStart[idx], textEnd[idx] + 1));
                break;
            }
            case 8: {
                int lineHeight = MainCanvas.font.getHeight();
                byte idx = actionParam[action];
                String msg = text.substring(textStart[idx], textEnd[idx] + 1);
                g.setColor(0);
                g.fillRect(0, 0, MainCanvas.screenWidth, MainCanvas.screenHeight);
                g.setColor(0xFFFFFF);
                // Lines of charsPerLine characters are centred on x 120 until the message runs out.
                for (byte line = 0; msg.length() > MainCanvas.charsPerLine * line; line++) {
                    if (msg.length() > MainCanvas.charsPerLine * (line + 1)) {
                        g.drawString(msg.substring(MainCanvas.charsPerLine * line, MainCanvas.charsPerLine * (line + 1)),
                            120,
                            (MainCanvas.screenHeight - 2 * lineHeight - (lineHeight >> 2) >> 1) + lineHeight * line,
                            Graphics.TOP | Graphics.HCENTER);
                    } else {
                        g.drawString(msg.substring(MainCanvas.charsPerLine * line, msg.length()),
                            120,
                            (MainCanvas.screenHeight - 2 * lineHeight - (lineHeight >> 2) >> 1) + lineHeight * line,
                            Graphics.TOP | Graphics.HCENTER);
                    }
                }
                break;
            }
        }
    }
}
