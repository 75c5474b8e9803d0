/*
 * Drives MainCanvas with real key presses on the emulated canvas and checks the static state they
 * change. Each test starts a new MIDlet, which rebuilds the map and puts the player back on (6,5)
 * facing 7. Statics the constructor never assigns, such as menuOpen, carry over between tests, so
 * a test that opens the menu closes it again.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;

import org.junit.Before;
import org.junit.Test;

public class MainCanvasTest {

    MainCanvas canvas;

    @Before
    public void start() throws Exception {
        canvas = Midp.start();
    }

    void press(int gameAction) {
        // getKeyCode maps the game action back to a key code, so keyPressed sees the key a device
        // would send.
        canvas.keyPressed(canvas.getKeyCode(gameAction));
    }

    void assertPlayer(int x, int y, int dir) {
        assertEquals(x, MainCanvas.playerX);
        assertEquals(y, MainCanvas.playerY);
        // Checking the origin too shows the step was committed, not left at the in-between frame.
        assertEquals(x, MainCanvas.map.originX);
        assertEquals(y, MainCanvas.map.originY);
        assertEquals(dir, MainCanvas.dir);
    }

    @Test
    public void directionKeysStepOntoWalkableTilesOnly() {
        assertPlayer(6, 5, 7);
        // (5,5) is a blocked tile: the player only turns
        press(Canvas.LEFT);
        assertPlayer(6, 5, 1);
        press(Canvas.UP);
        assertPlayer(6, 4, 3);
        press(Canvas.DOWN);
        assertPlayer(6, 5, 7);
    }

    @Test
    public void aTriggerStartsAnEventThatFirePagesThrough() {
        press(Canvas.RIGHT);
        assertPlayer(7, 5, 5);
        assertEquals(0, MainCanvas.eventState.eventSet);
        assertEquals(0, MainCanvas.eventIndex);
        // directions do nothing while the event runs
        press(Canvas.RIGHT);
        assertPlayer(7, 5, 5);
        // the first dialogue: 86 characters after a 3-character label, two lines a page
        int pages = (89 + 2 * MainCanvas.charsPerLine - 1) / (2 * MainCanvas.charsPerLine);
        for (int page = 1; page < pages; page++) {
            press(Canvas.FIRE);
            assertEquals(page, MainCanvas.pageIndex);
            assertEquals(0, MainCanvas.eventIndex);
        }
        press(Canvas.FIRE);
        assertEquals(0, MainCanvas.pageIndex);
        assertEquals(1, MainCanvas.eventIndex);
        press(Canvas.FIRE);
        assertEquals(2, MainCanvas.eventIndex);
        press(Canvas.FIRE);
        assertEquals(-1, MainCanvas.eventState.eventSet);
        press(Canvas.RIGHT);
        assertPlayer(8, 5, 5);
    }

    @Test
    public void keyZeroOpensTheMenuThatLeftAndRightMove() {
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(true, MainCanvas.menuOpen);
        press(Canvas.LEFT);
        // The selection stops at the ends: LEFT at 0 stays 0, and four RIGHTs stop at 3.
        assertEquals(0, TabBar.selectedIndex);
        for (int i = 0; i < 4; i++) {
            press(Canvas.RIGHT);
        }
        assertEquals(3, TabBar.selectedIndex);
        // Direction keys went to the menu, so the player hasn't moved.
        assertPlayer(6, 5, 7);
        canvas.keyPressed(Canvas.KEY_NUM0);
        assertEquals(false, MainCanvas.menuOpen);
    }
}
