import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {
    private static byte phase2 = 0;
    private static TruckTycoon tycoon = null;
    public static Thread gameThread = null;
    private static Font font = null;
    private static Font labelFont = null;
    private static Random random = null;
    private static Image backBuffer = null;
    private static Graphics backGraphics = null;
    public static StringBuffer[] menuItems = null;
    private static ResourceLoader gameData = null;
    private static Image tileImage = null;
    private static Image spriteSheet = null;
    private static Image arrowImage = null;
    private static Image cursorImage = null;
    private static Image tileImage2 = null;
    public static byte[][] tileTypes;
    public static byte[][] tileFlags;
    private static boolean[][] connected = (boolean[][])null;
    private static byte cityCount;
    public static City[] cities;
    private static Mover[] trucks;
    private static boolean paused = false;
    private static boolean started = false;
    public static boolean quitRequested = false;
    public static boolean soundEnabled = true;
    public static boolean hintsEnabled = false;
    private static int anchorFlags = 20;
    private static int textAnchor = 17;
    private static int heldKey = 0;
    private static int actionIndex = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static byte screenState = 0;
    private static byte nextScreen = 0;
    private static byte phase = 0;
    private static byte selectedIndex = 0;
    private static byte dialogRows = 4;
    public static long currentTime = 0L;
    private static long frameStartTime = 0L;
    private static long frameStart = 0L;
    private static long pauseTime = 0L;
    private static long lastRepaint = 0L;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static byte difficulty2 = 0;
    public static byte level = 0;
    public static int cash = 0;
    public static int cash2 = 0;
    private static int tilesDown = 0;
    private static int tilesAcross = 0;
    public static int cash3 = 0;
    private static boolean autoPlay = false;
    private static int menuIndex = 0;
    private static int labelY = 0;
    private static int scrollOffset = 0;
    private static int cursorY = 0;
    private static boolean blinkOn = false;
    private static int loanAmount = 0;
    private static int gridOffsetX = 0;
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    private static byte mode = 0;
    private static StringBuffer[] hudLines = null;
    private static StringBuffer[] helpDetails = null;
    private static final int[] buildCosts = {0, 0, 0, 0, 50, 1000, 100, 0, 1500, 1000, 800, 1000, 2000, 4000, 4000};
    private static int prevCol;
    private static int prevRow;
    public static boolean optionsOpen = false;
    public static byte activeVehicle = 0;
    private static boolean dragActive = false;
    private static int menuCursor = 0;
    private static int buildCount = 0;
    private static int dayCount = 0;
    private static byte cursorX = 0;
    private static boolean finished = false;
    private static byte listCount = 10;
    private static byte truckCount = 0;
    private static byte difficulty4 = 0;
    private static boolean exitRequested = false;
    private static boolean keepRoute = false;
    private static boolean autoSave = true;
    private static long[] eventTimes = new long[20];
    private static int[] amounts = new int[20];
    private static int[] eventAmounts = new int[20];
    private static int[] eventOwners = new int[20];
    private static boolean[] eventActive = new boolean[20];
    private static boolean eventPending = false;
    private static int[] incomes = new int[50];
    private static int[] expenseHistory = new int[50];
    public static byte hoverIndex = -1;
    public static byte activeSlot = 0;
    public static long balance = 500L;
    private static long lastIncomeTime = 0L;
    private static byte historyIndex = 0;
    private static byte cityLimit = 0;
    private static int actionCount = 0;
    private static int buildingSize = 1;
    private static short achievements = 0;
    private static long lastFrameTime = 0L;
    private static StringBuffer[] highScoreNames = null;
    private static int[] highScores = {10001, 8840, 5600, 3680, 2200};
    private static char currentChar = '\u0000';
    private static byte inputState = 0;
    private static byte cellState = 0;
    private static String enteredName = null;
    private static boolean gameOver = false;
    private static boolean drawingIcons = false;
    private static String statusText = null;
    private static boolean dialogOpen = false;
    private static StringBuffer[] labels = null;
    private static boolean firstRun = true;
    private static int difficulty3 = 3;
    private static long startTime = 0L;

    public GameCanvas(TruckTycoon tycoon) {
        quitRequested = false;
        this.tycoon = tycoon;
        font = Font.getFont(0, 0, 8);
        labelFont = Font.getFont(0, 0, 8);
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        gameData = new ResourceLoader();
        setFullScreenMode(true);
        screenWidth = getWidth();
        screenHeight = getHeight();
        tilesAcross = screenWidth / 16;
        tilesDown = screenHeight / 16;

        if (tilesDown * 16 < screenHeight) {
            tilesDown++;
        }

        if (tilesAcross * 16 < screenWidth) {
            tilesAcross++;
        }

        backBuffer = Image.createImage(screenWidth, screenHeight);
        backGraphics = backBuffer.getGraphics();

        nextScreen = (byte)1;
        started = false;
        Object released = null;
        Object releasedStore = null;
        highScoreNames = new StringBuffer[5];

        // Load saved settings and high scores, or the default names when nothing is stored yet
        try {
            RecordStore store = RecordStore.openRecordStore("TT_S", true);
            RecordEnumeration enumeration = store.enumerateRecords(null, null, false);

            if (enumeration.hasNextElement()) {
                DataInputStream stream = new DataInputStream(new ByteArrayInputStream(store.getRecord(enumeration.nextRecordId())));
                achievements = stream.readShort();
                soundEnabled = stream.readBoolean();
                hintsEnabled = stream.readBoolean();

                for (int index = 0; index < 5; index++) {
                    highScoreNames[index] = new StringBuffer(stream.readUTF());
                    highScores[index] = stream.readInt();
                }

                stream.close();
                Object releasedStream = null;
            } else {
                TextLines ld = new TextLines();
                ld.load(29);
                highScoreNames = ld.splitLines();
                Object releasedLoader = null;
            }

            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception exception) {
        }

        Object releasedEnumeration = null;
        Object releasedRecords = null;

        try {
            RecordStore store = RecordStore.openRecordStore("TT_Da", false);
            store.closeRecordStore();
        } catch (Exception exception) {
            gameOver = true;
        }

        Object releasedCheck = null;
        labels = new StringBuffer[60];
        labels[0] = new StringBuffer("返回");
        labels[1] = new StringBuffer("加载中...");
        labels[2] = new StringBuffer("请等待");
        labels[3] = new StringBuffer("积分排行");
        labels[4] = new StringBuffer("关口");
        labels[5] = new StringBuffer("确定");
        labels[6] = new StringBuffer("取消");
        labels[7] = new StringBuffer("恺撒大帝");
        labels[8] = new StringBuffer("选项");
        labels[9] = new StringBuffer("声音");
        labels[10] = new StringBuffer("背光");
        labels[11] = new StringBuffer("改变");
        labels[12] = new StringBuffer("是");
        labels[13] = new StringBuffer("否");
        labels[14] = new StringBuffer("选项");
        labels[15] = new StringBuffer("菜单");
        labels[16] = new StringBuffer("人口: ");
        labels[17] = new StringBuffer("单位造价: $ ");
        labels[18] = new StringBuffer("地图");
        labels[19] = new StringBuffer("选择建筑物");
        labels[20] = new StringBuffer("路程");
        labels[21] = new StringBuffer("删除");
        labels[22] = new StringBuffer("按中间键增加");
        labels[23] = new StringBuffer("选择");
        labels[24] = new StringBuffer("车辆");
        labels[25] = new StringBuffer("速度");
        labels[26] = new StringBuffer("矿");
        labels[27] = new StringBuffer("木材");
        labels[28] = new StringBuffer("渔业");
        labels[29] = new StringBuffer("驿站");
        labels[30] = new StringBuffer("货物");
        labels[31] = new StringBuffer("货物-1");
        labels[32] = new StringBuffer("货物-2");
        labels[33] = new StringBuffer("空");
        labels[34] = new StringBuffer("马车");
        labels[35] = new StringBuffer("货箱");
        labels[36] = new StringBuffer("路线");
        labels[37] = new StringBuffer("仅仅乘客");
        labels[38] = new StringBuffer("修理");
        labels[39] = new StringBuffer("帮助");
        labels[40] = new StringBuffer("现金");
        labels[41] = new StringBuffer("费用");
        labels[42] = new StringBuffer("平原");
        labels[43] = new StringBuffer("河流");
        labels[44] = new StringBuffer("公路");
        labels[45] = new StringBuffer("森林");
        labels[46] = new StringBuffer("矿");
        labels[47] = new StringBuffer("石头");
        labels[48] = new StringBuffer("山");
        labels[49] = new StringBuffer("空");
        labels[50] = new StringBuffer(" ");
        labels[51] = new StringBuffer("$");
        labels[52] = new StringBuffer("$");
        labels[53] = new StringBuffer("$");
        labels[54] = new StringBuffer("$");
        labels[55] = new StringBuffer("$");
        labels[56] = new StringBuffer("$");
        labels[57] = new StringBuffer("$");
        labels[58] = new StringBuffer("$");
        labels[59] = new StringBuffer("<按下任意键>");
        gameThread = new Thread(this);
        gameThread.start();
        Object releasedLabels = null;
    }

    private static final void loadLevel(int level) {
        menuItems = null;
        TextLines ld = new TextLines();
        ld.load(level);
        ld.fontWidth = font.charWidth('B');

        if (dialogOpen) {
            menuItems = ld.wrapText(114);
        } else {
            menuItems = ld.splitLines();
        }

        dialogRows = (byte)menuItems.length;
        Object released = null;
        dialogOpen = false;
        dayCount = 0;
        menuCursor = 0;
        buildCount = 0;
    }

    public final void refreshDisplay() {
        Display.getDisplay(tycoon).setCurrent(this);

        if (tycoon.ready) {
            return;
        }

        if (paused) {
            tycoon.ready = true;
        }

        repaint();
        serviceRepaints();
    }

    public void hideNotify() {
        paused = true;

        if (screenState == 7) {
            nextScreen = (byte)3;
            exitRequested = true;
            started = false;
        }

        try {
            gameThread.wait();
        } catch (Exception exception) {
        }
    }

    public void showNotify() {
        if (!quitRequested) {
            paused = false;
        }

        try {
            gameThread.notify();
        } catch (Exception exception) {
        }
    }

    public void keyPressed(int keyCode) {
        heldKey = keyCode;
        actionIndex = getGameAction(keyCode);
    }

    public void keyReleased(int keyCode) {
        heldKey = 0;
        actionIndex = 0;
    }

    private static void drawTile(Graphics g, int tileType, int screenX, int screenY) {
        // While drawing icons the clip is narrowed; otherwise it is replaced
        if (drawingIcons) {
            g.clipRect(screenX, screenY, 16, 16);
        } else {
            g.setClip(screenX, screenY, 16, 16);
        }

        g.drawImage(arrowImage, screenX - tileType % 8 * 16, screenY - tileType / 8 * 16, anchorFlags);
        Object released = null;
    }

    private static void drawVehicle(Graphics g, int type, int screenX, int screenY) {
        if (drawingIcons) {
            g.clipRect(screenX, screenY, 32, 24);
        } else {
            g.setClip(screenX, screenY, 32, 24);
        }

        g.drawImage(spriteSheet, screenX - 32, screenY - 64 - type * 24, anchorFlags);
        Object released = null;
    }

    private static void drawSprite(Graphics g, int screenX, int screenY, int srcX, int srcY) {
        if (drawingIcons) {
            g.clipRect(screenX, screenY, 16, 16);
        } else {
            g.setClip(screenX, screenY, 16, 16);
        }

        g.drawImage(spriteSheet, screenX - srcX, screenY - srcY, anchorFlags);
        Object released = null;
    }

}
