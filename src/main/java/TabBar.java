/*
 * Draws a static tab strip and tracks which tab is selected. setup stores the labels and sprite
 * frame numbers, resets the selection to the first tab and lays the tabs out evenly; it must run
 * before paint or moveSelection, which both read the stored labels. paint draws the tabs from that
 * shared layout, and moveSelection changes the selectedIndex that paint highlights.
 */
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public class TabBar {

    private static String[] labels;
    private static int[] values;
    public static int selectedIndex;
    private static int displayMode;
    private static int itemWidth;
    private static int startX;

    public static void setup(int mode, String[] labelList, int[] valueList, int unused) {
        displayMode = mode;
        labels = labelList;
        values = valueList;
        selectedIndex = 0;
        int labelW = MainCanvas.font.stringWidth(labelList[0]);
        // Spacing assumes every label is as wide as the first one. For example, a screen 240 wide
        // with four labels 24 wide gives (240 - 6 - 96) / 5 = 27, so startX is 30 and itemWidth is
        // 51.
        int spacing = (MainCanvas.screenWidth - 6 - labelW * labelList.length) / (labelList.length + 1);
        startX = 3 + spacing;
        itemWidth = spacing + labelW;
    }

    public static void paint(Graphics g, boolean equalSpacing) {
        int barWidth = MainCanvas.screenWidth;
        int barHeight = MainCanvas.screenHeight;
        // Equal spacing overwrites startX and itemWidth with a fixed 60-wide layout, and that
        // layout stays in effect until setup runs again.
        if (equalSpacing) {
            barWidth = 240;
            barHeight = 300;
            startX = 15;
            itemWidth = 60;
        }
        MainCanvas.drawPanel(g, 0, 0, barWidth, barHeight, true);
        g.setColor(0xB8B7B6);
        g.drawLine(1, MainCanvas.topY + 8, barWidth - 2, MainCanvas.topY + 8);

        for (int i = 0; i < labels.length; i++) {
            if (displayMode == 0) {
                int textY = 6;
                int color = 0x66686D;
                if (selectedIndex == i) {
                    // selected label is raised and highlighted
                    textY = 4;
                    color = 0xCCCC66;
                }
                g.setColor(color);
                g.drawString(labels[i], startX + i * itemWidth, textY, Graphics.TOP | Graphics.LEFT);
            } else if (selectedIndex == i) {
                g.drawString(labels[i], startX + i * itemWidth, 6, Graphics.TOP | Graphics.LEFT);
            } else {
                MainCanvas.hudSprites.draw(g, values[i], startX + i * itemWidth, 5);
            }
        }
    }

    public static boolean moveSelection(int key) {
        // LEFT and RIGHT move the selection, stopping at the ends without wrapping; true only when
        // the index changed.
        if (key == Canvas.LEFT && selectedIndex > 0) {
            selectedIndex--;
            return true;
        }
        if (key == Canvas.RIGHT && selectedIndex < labels.length - 1) {
            selectedIndex++;
            return true;
        }
        return false;
    }
}
