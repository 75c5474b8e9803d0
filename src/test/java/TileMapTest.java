/*
 * Checks TileMap against the shipped map resource and a hand-built byte stream, then renders
 * frames off-screen and tests their pixels. Every test reuses the map MainCanvas loaded during
 * Midp.start. render passes the current statics dir, playerX and playerY to drawFrame. A test
 * therefore steers a frame by setting those statics, plus the quest and event fields, before
 * rendering.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TileMapTest {

    static final int[] RED = {0xFFFFFF, 0xE03030};
    /**
     * This accepts any pixel whose red, green and blue are all at least 0xE0, so near-white pixels
     * count too.
     */
    static final int[] WHITE = {0xE0E0E0, 0xE0E0E0};

    TileMap map;

    @Before
    public void start() throws Exception {
        Midp.start();
        map = MainCanvas.map;
    }

    /** Paints one frame as MainCanvas.paint does and returns its pixels. */
    static int[] render() {
        Image image = Image.createImage(240, 300);
        // The player position goes where paint passes the origin; the two are equal outside a
        // step.
        MainCanvas.map.drawFrame(image.getGraphics(), MainCanvas.dir, MainCanvas.playerX, MainCanvas.playerY);
        return Midp.pixels(image);
    }

    static int count(int[] pixels, int[] colour, int top, int bottom) {
        // The band spans the full width, covering rows top to bottom-1.
        return Midp.count(pixels, colour, 0, top, 240, bottom);
    }

    @Test
    public void loadReadsTheShippedMap() throws Exception {
        assertEquals(12, map.width);
        assertEquals(10, map.height);
        // row 3 starts "7e02": the high nibble comes first, and the array is [column][row]
        assertEquals(7, map.tiles[0][3]);
        assertEquals(14, map.tiles[1][3]);
        assertEquals(0, map.tiles[2][3]);
        assertEquals(2, map.tiles[3][3]);
        assertEquals(0, map.objectFlags[3]);
        assertEquals(11, map.objectSprite[3]);
        // type 1 entries and type 1 actions carry no byte of their own
        assertEquals(5, map.slotValue[1]);
        assertEquals(0, map.slotValue[2]);
        assertEquals(4, map.slotParamA[1]);
        assertEquals(1, map.actionType[4]);
        assertEquals(8, map.actionType[5]);
        assertEquals(4, map.actionParam[5]);
        assertEquals(2, map.textIndex[2]);
        assertEquals(2, map.triggers.length);
        assertEquals(6, map.triggers[1][0]);
        assertEquals(5, map.actionTable[1][2]);
        // textEnd is inclusive, so the substring ends at textEnd + 1.
        String second = map.text.substring(map.textStart[1], map.textEnd[1] + 1);
        assertEquals("\u597d\uff0c\u6211\u8ddf\u7740\u4f60\u8d70\u3002", second);
        assertEquals(86, map.textEnd[0] + 1 - map.textStart[0]);
        assertEquals(map.text.length() - 1, map.textEnd[4]);
        assertEquals(2, map.extraHigh);
        assertEquals(1, map.extraCount);
        assertEquals(9, map.extraValues[0]);
        // a 1x1 map with no objects, slots, actions, triggers or text, then extras 0x81: high nibble 8
        TileMap next = new TileMap();
        next.load(new ByteArrayInputStream(new byte[] {1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                (byte)0x81, 4, 7}), (byte)2);
        assertEquals(8, next.extraHigh);
        assertEquals(1, next.extraCount);
        assertEquals(7, next.extraValues[0]);
    }

    @Test
    public void isWalkableBlocksOutsideVoidAndBlockedTiles() {
        assertTrue(map.isWalkable(MainCanvas.playerX, MainCanvas.playerY));
        // -1 and 12 lie just outside the 12 columns, while (0,5) and (5,5) are blocked tiles
        // inside the map.
        assertFalse(map.isWalkable(-1, 5));
        assertFalse(map.isWalkable(12, 5));
        assertFalse(map.isWalkable(0, 5));
        assertFalse(map.isWalkable(5, 5));
    }

    @Test
    public void drawFrameDrawsMapAndPlayerAndFlagsAQuestAhead() {
        MainCanvas.questStage = 3;
        MainCanvas.questProgress = 2;
        MainCanvas.pendingState = 0;
        int[] pixels = render();
        assertEquals(RED[1], Midp.at(pixels, 116, 149));
        // tile (6,3), two up from the player, lies right of the player's sprite
        assertEquals(0xB09060, Midp.at(pixels, 160, 125));
        assertEquals(0, Midp.at(pixels, 0, 299));
        // Quest stage 3 with progress 2 makes drawFrame set pendingState to 31; at progress 3 it
        // stays 0.
        assertEquals(31, MainCanvas.pendingState);

        MainCanvas.questProgress = 3;
        MainCanvas.pendingState = 0;
        render();
        assertEquals(0, MainCanvas.pendingState);
        // The constructor never assigns the quest fields, so they are put back for later tests
        // that share the statics.
        MainCanvas.questStage = 0;
        MainCanvas.questProgress = 0;
    }

    @Test
    public void eventActionsAreDrawn() {
        // drawFrame reads the event fields, so setting them draws event 0's actions without
        // stepping on a trigger.
        MainCanvas.eventState.eventSet = 0;
        // action 0: speaker 1, its label highlighted on the first page only
        int[] first = render();
        // Rows 231 to 297 form the bottom band where the dialogue text appears.
        assertTrue(count(first, Midp.YELLOW, 231, 298) > 0);
        assertTrue(count(first, WHITE, 231, 298) > 0);
        MainCanvas.pageIndex = 1;
        int[] second = render();
        assertEquals(0, count(second, Midp.YELLOW, 231, 298));
        assertTrue(count(second, WHITE, 231, 298) > 0);
        // render reads pageIndex, so it goes back to 0 before the next action is drawn.
        MainCanvas.pageIndex = 0;
        // action 2: speaker 0 has no label
        MainCanvas.eventIndex = 2;
        assertEquals(0, count(render(), Midp.YELLOW, 231, 298));

        // action 3 (type 7): a message over the map in the middle
        MainCanvas.eventState.eventSet = 1;
        MainCanvas.eventIndex = 0;
        int[] message = render();
        assertTrue(count(message, WHITE, 120, 180) > 0);
        // The message shows in the middle band, and nothing white is drawn in the bottom dialogue
        // band.
        assertEquals(0, count(message, WHITE, 231, 298));
        // action 5 (type 8): a black page in place of the map
        MainCanvas.eventIndex = 2;
        int[] page = render();
        // Not a single exact red pixel anywhere shows the map isn't drawn under this page.
        assertEquals(0, count(page, RED, 0, 300));
        assertTrue(count(page, WHITE, 120, 180) > 0);
    }
}
