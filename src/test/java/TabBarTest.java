/*
 * Paints TabBar into an off-screen 240 by 300 image after each setup and checks where icons and
 * labels land by pixel colour. Each icon frame is one flat colour, so a single pixel tells which
 * icon was drawn. The panel fill beside it marks the icon's edge.
 */
import static org.junit.Assert.assertEquals;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

import org.junit.Before;
import org.junit.Test;

public class TabBarTest {

    // the hud sheet's icon frames 8 to 11, one flat colour each
    static final int[] ICONS = {8, 9, 10, 11};
    static final int[] ICON_COLOURS = {0x4080E0, 0x40C060, 0xE0C040, 0xA050C0};
    /**
     * This matches the unselected label colour exactly.
     */
    static final int[] GREY = {0xFFFFFF, 0x66686D};

    Image image;

    @Before
    public void start() throws Exception {
        Midp.start();
        image = Image.createImage(240, 300);
    }

    int[] paint(boolean equalSpacing) {
        TabBar.paint(image.getGraphics(), equalSpacing);
        return Midp.pixels(image);
    }

    /** Icon i's left edge lies at x. */
    static void assertIconAt(int[] pixels, int i, int x) {
        assertEquals(ICON_COLOURS[i], Midp.at(pixels, x, 10));
        // 0x202838 is drawPanel's fill. Background at x-1 and icon colour at x put the icon's left
        // edge exactly at x.
        assertEquals(0x202838, Midp.at(pixels, x - 1, 10));
    }

    @Test
    public void setupSpacesSlotsByTheFirstLabel() {
        // an empty first label: spacing (240-6-0)/5 = 46, startX 49, itemWidth 46
        TabBar.setup(1, new String[] {"", "b", "c", "d"}, ICONS, 0);
        int[] pixels = paint(false);
        // Slots sit at startX plus multiples of the 46 spacing: 49 + 46 = 95, then 141 and 187.
        assertIconAt(pixels, 1, 95);
        assertIconAt(pixels, 2, 141);
        assertIconAt(pixels, 3, 187);
        assertEquals(0xB8B7B6, Midp.at(pixels, 1, MainCanvas.topY + 8));
    }

    @Test
    public void equalSpacingFixesTheLayoutUntilSetup() {
        TabBar.setup(1, new String[] {"", "b", "c", "d"}, ICONS, 0);
        paint(true);
        int[] pixels = paint(false);
        // The equal layout steps 60 pixels a slot (75 to 195 across two slots). It stays in force
        // for the plain paint that follows.
        assertIconAt(pixels, 1, 75);
        assertIconAt(pixels, 3, 195);
    }

    @Test
    public void modeZeroRaisesAndHighlightsTheSelectedLabel() {
        TabBar.setup(0, new String[] {"", "EF", "EF", "EF"}, null, 0);
        TabBar.moveSelection(Canvas.RIGHT);
        int[] pixels = paint(false);
        // slot 1 spans x 95 to 140: the selected label is yellow and two pixels higher
        assertEquals(0, Midp.count(pixels, Midp.YELLOW, 141, 0, 240, 30));
        assertEquals(0, Midp.count(pixels, GREY, 95, 0, 141, 30));
        assertEquals(firstRow(pixels, GREY, 141, 240) - 2, firstRow(pixels, Midp.YELLOW, 95, 141));
    }

    static int firstRow(int[] pixels, int[] colour, int left, int right) {
        int y = 0;
        while (Midp.count(pixels, colour, left, y, right, y + 1) == 0) y++;
        return y;
    }
}
