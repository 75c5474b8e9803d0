import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MainCanvas extends Canvas {

    public static final int screenWidth = 240;
    public static final int screenHeight = 300;
    public static Font font;
    public static int topY;
    public static int charsPerLine;

    public static Image screenBuffer;
    public static Image mapBuffer;
    public static int viewX;
    public static int viewY;
    public static int cachedStage;

    public static TileMap map;
    public static SpriteSheet hudSprites;
    public static int playerX;
    public static int playerY;
    public static int dir;

    public static int questStage;
    public static int questProgress;
    public static int pendingState;
    public static EventState eventState;
    public static int eventIndex;
    public static int pageIndex;

    public MainCanvas() throws IOException {
        setFullScreenMode(true);
        font = Font.getDefaultFont();
        topY = font.getHeight();
        // a 4-pixel margin on each side keeps the text inside the panel frames
        charsPerLine = (screenWidth - 8) / font.charWidth('\u4e2d');
        screenBuffer = Image.createImage(screenWidth, screenHeight);
        mapBuffer = Image.createImage(screenWidth, screenHeight);
        cachedStage = -1;
        eventState = new EventState();
        TileMap.sprites = new SpriteSheet(Image.createImage("/tiles.png"), 32, 16);
        hudSprites = new SpriteSheet(Image.createImage("/hud.png"), 22, 30);
        map = new TileMap();
        map.load(getClass().getResourceAsStream("/map.dat"), (byte) 0);
        playerX = map.width / 2;
        playerY = map.height / 2;
        map.originX = (byte) playerX;
        map.originY = (byte) playerY;
        dir = 7;
    }

    protected void paint(Graphics g) {
        map.drawFrame(g, dir, playerX, playerY);
    }

    /** x2 and y2 are the corners just past the box. */
    public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean framed) {
        g.setColor(0x202838);
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        if (framed) {
            g.setColor(0xB8B7B6);
            g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
        }
    }

    public static void showMessage(Graphics g, String msg) {
        int lineHeight = font.getHeight();
        int lines = (msg.length() + charsPerLine - 1) / charsPerLine;
        int top = screenHeight - lines * lineHeight >> 1;
        drawPanel(g, 0, top - 8, screenWidth, top + lines * lineHeight + 8, true);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines; i++) {
            g.drawString(msg.substring(i * charsPerLine, Math.min(msg.length(), (i + 1) * charsPerLine)),
                screenWidth >> 1, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
