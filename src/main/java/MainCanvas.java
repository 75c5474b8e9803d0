/*
 * Runs the game screen. The constructor loads the sprite sheets and the map and puts the player on
 * the middle tile. Keys then toggle the tab menu, page through a running event, or move the player
 * one tile. Most state is static, so the map, the tab bar and the tests read it directly. A step
 * moves the map origin, paints once, commits the player's position and then scans the triggers. A
 * trigger on the new tile starts an event that FIRE pages through until its action list ends.
 */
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
    /**
     * These give the position within the running event. eventIndex picks the action in
     * actionTable[eventSet], and pageIndex picks the two-line page of a dialogue. A trigger resets
     * both to 0.
     */
    public static int eventIndex;
    public static int pageIndex;

    // status, items, quests, system
    private static final String[] TAB_LABELS = {"\u72b6\u6001", "\u7269\u54c1", "\u4efb\u52a1", "\u7cfb\u7edf"};
    /**
     * The constructor never assigns this, so it keeps its value across new canvases.
     */
    public static boolean menuOpen;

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
        // Tile frames are 32 by 16 and hud frames 22 by 30. A failing createImage throws
        // IOException out of the constructor.
        TileMap.sprites = new SpriteSheet(Image.createImage("/tiles.png"), 32, 16);
        hudSprites = new SpriteSheet(Image.createImage("/hud.png"), 22, 30);
        map = new TileMap();
        map.load(getClass().getResourceAsStream("/map.dat"), (byte) 0);
        // On the shipped 12 by 10 map the start tile is (6,5). The origin equals the player's tile
        // whenever no step is in progress.
        playerX = map.width / 2;
        playerY = map.height / 2;
        map.originX = (byte) playerX;
        map.originY = (byte) playerY;
        // step uses these direction codes: 1 left, 3 up, 5 right, 7 down.
        dir = 7;
    }

    /** During a step the origin is already on the new tile while playerX and playerY are not. */
    protected void paint(Graphics g) {
        if (menuOpen) {
            TabBar.paint(g, false);
        } else {
            map.drawFrame(g, dir, map.originX, map.originY);
        }
    }

    protected void keyPressed(int keyCode) {
        int action = getGameAction(keyCode);
        // The 0 key is tested first, so the menu toggles even during an event. Each opening calls
        // TabBar.setup again with the tab labels and no icons.
        if (keyCode == KEY_NUM0) {
            menuOpen = !menuOpen;
            if (menuOpen) TabBar.setup(0, TAB_LABELS, null, 0);
            repaint();
        } else if (menuOpen) {
            if ((action == LEFT || action == RIGHT) && TabBar.moveSelection(action)) repaint();
        } else if (eventState.eventSet != -1) {
            if (action == FIRE) nextPage();
        } else if (action == RIGHT) {
            step(5, 1, 0);
        } else if (action == LEFT) {
            step(1, -1, 0);
        } else if (action == UP) {
            step(3, 0, -1);
        } else if (action == DOWN) {
            step(7, 0, 1);
        }
    }

    /** Turns the player and, when the tile ahead is walkable, steps onto it in two frames. */
    private void step(int newDir, int dx, int dy) {
        // The direction changes even when the move is blocked, so pressing into a wall only turns
        // the player.
        dir = newDir;
        if (map.isWalkable(playerX + dx, playerY + dy)) {
            // The origin moves first and serviceRepaints forces an immediate paint. That paint is
            // the in-between frame, with the origin on the new tile and the player fields still on
            // the old one. The repaint at the end draws the settled frame.
            map.originX = (byte) (playerX + dx);
            map.originY = (byte) (playerY + dy);
            repaint();
            serviceRepaints();
            playerX = map.originX;
            playerY = map.originY;
            // The loop never stops early, so when two triggers share a tile the later one starts.
            for (int i = 0; i < map.triggerCount; i++) {
                if (map.triggers[i][0] == playerX && map.triggers[i][1] == playerY) {
                    eventState.eventSet = i;
                    eventIndex = 0;
                    pageIndex = 0;
                }
            }
        }
        repaint();
    }

    /** FIRE: the next page of a long dialogue, else the next action, else the event ends. */
    private void nextPage() {
        byte action = map.actionTable[eventState.eventSet][eventIndex];
        // Only type 6 actions are paged, two lines a page. Take charsPerLine 19 and a length of
        // 89. FIRE moves pageIndex to 1 (89 > 38), then to 2 (89 > 76). The third press fails the
        // test (89 > 114 is false) and moves on to the next action.
        if (map.actionType[action] == 6 && textLength(action) > (pageIndex + 1) * charsPerLine * 2) {
            pageIndex++;
        } else {
            pageIndex = 0;
            eventIndex++;
            // Past the last action the event ends and direction keys work again.
            if (eventIndex == map.actionTable[eventState.eventSet].length) eventState.eventSet = -1;
        }
        repaint();
    }

    /** The length of a dialogue's text with the 3-character label that drawFrame puts before speakers 1 and 2. */
    private static int textLength(byte action) {
        byte idx = map.textIndex[action];
        int label = map.actionParam[action] == 1 || map.actionParam[action] == 2 ? 3 : 0;
        // textEnd is inclusive, hence the +1. Start 10 and end 95 give 86 characters, and speaker
        // 1's label makes it 89.
        return map.textEnd[idx] + 1 - map.textStart[idx] + label;
    }

    /** x2 and y2 are the corners just past the box. */
    public static void drawPanel(Graphics g, int x1, int y1, int x2, int y2, boolean framed) {
        g.setColor(0x202838);
        // fillRect covers x2-x1 pixels, but drawRect covers one more than its width. The frame is
        // therefore shrunk by one, so it ends on the last filled column and row.
        g.fillRect(x1, y1, x2 - x1, y2 - y1);
        if (framed) {
            g.setColor(0xB8B7B6);
            g.drawRect(x1, y1, x2 - x1 - 1, y2 - y1 - 1);
        }
    }

    public static void showMessage(Graphics g, String msg) {
        int lineHeight = font.getHeight();
        // This rounds up: 45 characters at 19 a line need 3 lines. An empty message gives 0 lines
        // and just the 16 pixels of panel margin.
        int lines = (msg.length() + charsPerLine - 1) / charsPerLine;
        // The shift binds after the subtraction, so this halves the free height and centres the
        // lines vertically.
        int top = screenHeight - lines * lineHeight >> 1;
        drawPanel(g, 0, top - 8, screenWidth, top + lines * lineHeight + 8, true);
        g.setColor(0xFFFFFF);
        for (int i = 0; i < lines; i++) {
            g.drawString(msg.substring(i * charsPerLine, Math.min(msg.length(), (i + 1) * charsPerLine)),
                screenWidth >> 1, top + i * lineHeight, Graphics.TOP | Graphics.HCENTER);
        }
    }
}
