/*
 * Cuts fixed-size frames out of one sheet image and draws them. It also tests a frame-sized box at
 * a position against a rectangle, using only the frame size.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public class SpriteSheet {

    private Image image;
    private int frameWidth;
    private int frameHeight;

    /** Frames are numbered left to right, then top to bottom. */
    public SpriteSheet(Image sheet, int width, int height) {
        image = sheet;
        frameWidth = width;
        frameHeight = height;
    }

    public void draw(Graphics g, int frame, int x, int y) {
        // The column count comes from the sheet width. A 128-pixel-wide sheet of 32 by 16 frames
        // has 4 columns, so frame 10 is column 2, row 2, read from (64, 32).
        int columns = image.getWidth() / frameWidth;
        g.drawRegion(image, frame % columns * frameWidth, frame / columns * frameHeight,
            frameWidth, frameHeight, Sprite.TRANS_NONE, x, y, Graphics.TOP | Graphics.LEFT);
    }

    /** The box edges are inclusive pixel coordinates. */
    public boolean liesWithin(int frame, int x, int y, int left, int top, int right, int bottom) {
        // Edges are inclusive, so a 22-wide frame at x=0 just fits when right is 21.
        return x >= left && y >= top && x + frameWidth - 1 <= right && y + frameHeight - 1 <= bottom;
    }

    public boolean intersects(int frame, int x, int y, int left, int top, int right, int bottom) {
        // This uses the same inclusive edges, so sharing a single pixel row or column counts as
        // overlap.
        return x <= right && y <= bottom && x + frameWidth - 1 >= left && y + frameHeight - 1 >= top;
    }
}
