import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

    private static TruckTycoon tycoon = null;
    private static Font font = null;
    private static Graphics backGraphics = null;

    public static StringBuffer menuItems[] = null;  // for the menu items (strings)
    private static ResourceLoader gameData = null;
    private static Image tileImage = null;
    private static Image spriteSheet = null;    // the image for the truck sprite
    private static Image arrowImage = null;     // icons, used for the achievement marks
    private static Image cursorImage = null;    // the menu cursor icon
    private static Image tileImage2 = null;     // menu pic
    public static byte[][] tileTypes = null;    // tile type array
    public static byte[][] tileFlags = null;    // tile flags array
    private static byte cityCount = 0;          // number of cities
    public static City[] cities = null;         // array of cities
    private static Mover[] trucks = null;       // array of trucks

    private static boolean started = false;     // true if app has started

    public static boolean soundEnabled = true;
    public static boolean hintsEnabled = false;

    // for drawing flags
    private static int anchorFlags = Graphics.TOP | Graphics.LEFT;
    private static int actionIndex = 0;

    // screen size
    private static int screenWidth = 0;
    private static int screenHeight = 0;

    public static byte screenState = 0;   // current state
    private static byte nextScreen = 0;    // next state
    private static byte phase = 0;        // used for splash screens

    private static byte selectedIndex = 0;            // used for current menu item
    private static byte dialogRows = 4;    // number of menu rows

    // time variables to help slow down or frame rate independent movement
    public static long currentTime = 0;    // current system time in milliseconds
    private static long frameStartTime = 0;    // start time for certain stuff
    private static long frameStart = 0;        // start of a new frame (for speed and fps)
    private static long pauseTime = 0;       // how long to pause on a splash screen
    public static int mapWidth = 0;    // width of the map in tiles
    public static int mapHeight = 0;   // height of the map in tiles
    public static byte difficulty2 = 0;
    public static byte level = 0;    // level number
    public static int cash = 0;
    public static int cash2 = 0;
    private static int tilesDown = 0;
    private static int tilesAcross = 0;
    public static int cash3 = 0;
    private static boolean dragging = false;
    private static int frameCount = 0;
    private static int scrollOffset = 0;
    private static int tickCount = 0;
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    private static StringBuffer[] menuItems2 = null;
    private static StringBuffer[] helpDetails = null;
    public static boolean showRoutes = false;
    public static byte activeVehicle = 0;
    private static boolean dragActive = false;
    private static int menuCursor = 0;
    private static int buildCount = 0;
    private static int dayCount = 0;
    private static byte inputState = 0;
    private static boolean screenChanged = false;
    private static byte difficulty = 10;
    private static byte truckCount = 0;
    private static byte gameSpeed = 0;
    private static boolean gameExited = false;
    private static boolean keepRoute = false;
    private static boolean autoSave = true;
    private static int[] incomes = new int[50];
    private static int[] expenseHistory = new int[50];
    public static long balance = 500L;
    private static byte historyIndex = 0;
    private static byte cityLimit = 0;
    private static int actionCount = 0;
    private static short achievements = 0;
    private static long lastFrameTime = 0L;
    private static StringBuffer[] highScoreNames = null;
    private static int[] highScores = {10001, 8840, 5600, 3680, 2200};
    private static char currentChar = '\0';
    private static byte cursorX = 0;
    private static byte cursorY = 0;
    private static String enteredName = null;
    private static boolean gameOver = false;
    private static boolean helpOpen = false;
    private static String levelTitle = null;
    private static boolean firstRun = true;
    private static int centerAnchor = Graphics.HCENTER | Graphics.VCENTER;
    private static long startTime = 0L;


    private void showHelp() {
        Form objForm = new Form("游戏帮助");
        StringBuffer sb = new StringBuffer("凯撒大帝");
        sb.append("\n玩家在一片片不毛之地上逐渐开拓出繁华的都市，最终亲手建立并统治庞大的罗马帝国。");
        sb.append("\n游戏地图是固定的，玩家只需在上面直接营建城市即可，适合喜欢按部就班、白手起家一步步达到事业颠峰而获得成就感");
        sb.append("\n每关开始时恺撒大帝会赐予数目不等的金钱，这些钱可以用来开发荒原，建造必须的市政设施，对外贸易，维持日常开销。");
        sb.append("\n游戏的核心是建造一个完美的都市，因此建设是游戏中最重要的任务，从规划道路、居民区开始，通过各种手段使城市逐渐壮大起来。");
        sb.append("\n努力吧，光荣属于你。");
        sb.append("\n操作");
        sb.append("\n上键2键:上移,左键4键:左移,右键6键:右移,下键8键:下移,中间键5键:确定.");
        sb.append("游戏中右软件暂停回主菜单,左软键工具键");
        objForm.append(sb.toString());
        objForm.addCommand(new Command("返回", Command.BACK, 2));
        objForm.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Back returns the display to this canvas.
                Display.getDisplay(getTycoon()).setCurrent(GameCanvas.this);
            }
        });
        Display.getDisplay(tycoon).setCurrent(objForm);
    }

    private void showAbout() {
        Form objForm = new Form("游戏关于");
        StringBuffer sb = new StringBuffer("凯撒大帝");
        sb.append("\n客服电话:000-0000-0000");
        sb.append("\n客服Email:service@games.example");
        sb.append("\n示例游戏");
        sb.append("\nwww.games.example");
        sb.append("");
        objForm.append(sb.toString());
        objForm.addCommand(new Command("返回", Command.BACK, 0));
        objForm.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Back returns the display to this canvas.
                Display.getDisplay(getTycoon()).setCurrent(GameCanvas.this);
            }
        });
        Display.getDisplay(tycoon).setCurrent(objForm);
    }

    // This draws a background of random tiles
    private static final void drawTileGrid() {
        int xAnchor = 0;
        int yAnchor = 0;
        for (int i = 0; i < tilesDown; i++) {
            for (int j = 0; j < tilesAcross; j++) {
                xAnchor = j * 16;
                yAnchor = i * 16;
                // Tiles are 16x16. The clip keeps each draw inside its own cell.
                backGraphics.setClip(xAnchor, yAnchor, 16, 16);
                // Drawing at x or x-16 shows the first or second 16-pixel frame of tileImage. Any
                // other value leaves the cell as it was.
                switch (randomScaled(2)) {
                    case 0:
                        backGraphics.drawImage(tileImage, xAnchor, yAnchor, anchorFlags);
                        break;
                    case 1:
                        backGraphics.drawImage(tileImage, xAnchor - 16, yAnchor, anchorFlags);
                        break;
                }
            }
        }
    }

    // saves game stuff with the RecordStore class
    private static final void saveGame() {
        // When randomScaled(10) returns 1 the store is deleted first, so the next open call
        // creates it empty and the add branch below is taken.
        if (randomScaled(10) == 1) deleteStore("TT_S");
        RecordStore rsData = null;
        RecordEnumeration recEnum = null;
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        DataOutputStream dos = new DataOutputStream(baos);

        try {
            rsData = RecordStore.openRecordStore("TT_S", true);
            recEnum = rsData.enumerateRecords(null, null, false);

            dos.writeShort(achievements);
            dos.writeBoolean(soundEnabled);
            dos.writeBoolean(hintsEnabled);
            for (byte i = 0; i < 5; i++) {
                dos.writeUTF(highScoreNames[i].toString());
                dos.writeInt(highScores[i]);
            }

            // Only one record is kept. If any exists, the first one enumerated is overwritten;
            // otherwise a new one is added.
            if (recEnum.hasNextElement()) {
                rsData.setRecord(recEnum.nextRecordId(), baos.toByteArray(), 0, baos.toByteArray().length);
            } else {
                rsData.addRecord(baos.toByteArray(), 0, baos.toByteArray().length);
            }
            recEnum.destroy();
            rsData.closeRecordStore();
            dos.close();
            baos.close();
        } catch (Exception rr) {
        }
        rsData = null;
        baos = null;
        dos = null;
        recEnum = null;
    }

    // switches to the next screen state and draws it
    private static final void renderState() {
        helpOpen = false;
        pauseTime = 0;
        menuCursor = 0;
        dayCount = 0;
        buildCount = 0;
        menuItems = null; // clear any menu items
        byte[] data = null;
        gameData.setResourceIndex(1);

        int titleX = 0;
        int titleY = 0;

        // This colour is used by the full-screen fill below: white behind screens 1 and 7, black
        // for all others.
        if (nextScreen == 1 || nextScreen == 7) backGraphics.setColor(255, 255, 255);
        else backGraphics.setColor(0, 0, 0);

        // set up the screen
        switch (screenState) {    // reset some variables before changing to the next state
            case 3:
                if (nextScreen == 10) selectedIndex = 0;
                break;
            case 7:
                finishTurn();
                // Leaving the game screen turns lastFrameTime from a start timestamp into elapsed
                // milliseconds. For example, started at 4000 and left at 10000 gives 6000.
                lastFrameTime = currentTime - lastFrameTime;
                actionIndex = 0;
                break;
            case 11:
            case 12:     // if it was gameover
                saveGame();
                break;
            case 18:
                if (nextScreen == 3) gameExited = false;
                break;
        }

        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        System.gc();

        // draw the next state
        switch (nextScreen) {
            // display splash graphic 02 - the logo
            case 1:
                pauseTime = 3000;
                phase = 2;
                Image logo = null;
                try {
                    logo = Image.createImage("/P2.png");
                } catch (Exception ex) {
                }

                // Centres the logo. For example, a 240-pixel-wide screen and a 100-pixel logo give
                // titleX = 70.
                titleX = (screenWidth - logo.getWidth()) / 2;
                titleY = (screenHeight - logo.getHeight()) / 2;
                backGraphics.setClip(titleX, titleY, logo.getWidth(), logo.getHeight());
                backGraphics.drawImage(logo, (screenWidth - logo.getWidth()) / 2, (screenHeight - logo.getHeight()) / 2, anchorFlags);
                logo = null;

                break;

            // display splash graphic 01
            case 2:
                pauseTime = 2000;
                phase = 3;
                Image splash = null;
                try {
                    splash = Image.createImage("/luna.png");
                } catch (Exception ex) {
                }
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                backGraphics.drawImage(splash, screenWidth / 2, screenHeight / 2, centerAnchor);
                splash = null;
                break;
            // main menu
            case 3:
                // After a game over the menu opens with the second item selected instead of the
                // first.
                selectedIndex = (byte) (gameOver ? 1 : 0);
                dialogRows = 6;

                // load graphics if not loaded
                if (spriteSheet == null) {
                    spriteSheet = loadImage("/iTrucks.png");
                    tileImage = loadImage("/iTiles.png");
                    cursorImage = loadImage("/opint.png");
                    tileImage2 = loadImage("/menupic.png");
                }
                // load icons for achievement screen
                if (arrowImage == null) {
                    arrowImage = loadImage("/iIcons.png");
                }
                backGraphics.drawImage(tileImage2, screenWidth / 2, screenHeight / 2, centerAnchor);
                loadLevel(23);
                break;

            case 4:
                backGraphics.drawImage(tileImage2, screenWidth / 2, screenHeight / 2, centerAnchor);

                // draw the menu rectangles
                drawButton(backGraphics, 15, 4, screenWidth - 30, screenHeight - 48, 0);  // main one

                drawButton(backGraphics, 18, 8, screenWidth - 36, 21, 2);  // top one

                drawButton(backGraphics, 18, 32, screenWidth - 36, screenHeight - 76, 1);  // main one


                scrollOffset = screenHeight / 2;  // starting scroll offset from the center
                menuItems = null;
                menuItems = new StringBuffer[5];

                for (int i = 0; i < 5; i++) {
                    menuItems[i] = new StringBuffer().append(highScoreNames[i].toString());
                }
                break;

            // initiate in game interface
            case 7:
                actionIndex = 0;
                inputState = 0;
                autoSave = false;
                dragActive = false;
                dragging = false;
                gameOver = false;

                menuItems2 = new StringBuffer[15];
                menuItems2[0] = new StringBuffer("选择/视图");
                menuItems2[1] = new StringBuffer("状态");
                menuItems2[2] = new StringBuffer("察看全图");
                menuItems2[3] = new StringBuffer("游戏速度");
                menuItems2[4] = new StringBuffer("清除");
                menuItems2[5] = new StringBuffer("货运站");
                menuItems2[6] = new StringBuffer("道路");
                menuItems2[7] = new StringBuffer("马车");
                menuItems2[8] = new StringBuffer("房屋");
                menuItems2[9] = new StringBuffer("驿站");
                menuItems2[10] = new StringBuffer("伐木场");
                menuItems2[11] = new StringBuffer("渔场");
                menuItems2[12] = new StringBuffer("矿场");
                menuItems2[13] = new StringBuffer("作坊");
                menuItems2[14] = new StringBuffer("旅馆");
                helpDetails = new StringBuffer[15];
                helpDetails[0] = new StringBuffer("视图和选择控制");
                helpDetails[1] = new StringBuffer("当前任务，城市状态");
                helpDetails[2] = new StringBuffer("察看全部地图");
                helpDetails[3] = new StringBuffer("按上下键控制游戏速度");
                helpDetails[4] = new StringBuffer("削平各种不平坦地形");
                helpDetails[5] = new StringBuffer("货运站点");
                helpDetails[6] = new StringBuffer("修建公路");
                helpDetails[7] = new StringBuffer("增加马车在货运站");
                helpDetails[8] = new StringBuffer("增加人口");
                helpDetails[9] = new StringBuffer("增加邮件快递");
                helpDetails[10] = new StringBuffer("砍伐木材");
                helpDetails[11] = new StringBuffer("捕捞鱼虾");
                helpDetails[12] = new StringBuffer("开采矿石");
                helpDetails[13] = new StringBuffer("生产各种物品，需要原材料");
                helpDetails[14] = new StringBuffer("增加移民");



                // gameExited false means a fresh or continued game. In that case the map is
                // rebuilt and old routes cleared; otherwise the current game is resumed as it
                // stands.
                if (!gameExited) {
                    if (keepRoute) {
                        continueGame();
                    } else {
                        resetGame();
                    }
                    keepRoute = false;

                    data = null;
                    // clear the routes which may have been left behind
                    for (int index = cityCount - 1; index > -1; index--) {
                        City city = cities[index];

                        if (city.built) {
                            activeVehicle = (byte) index;   //用于显示地图路线(逐个城市)
                            showRoutes = false;
                            setRouteOwner(city.tileX, city.tileY, (byte) 0x00, (byte) 0x80); // clear the route
                            setRouteOwner(city.tileX, city.tileY, (byte) 0x00, (byte) 0); // " "
                        }
                    }

                    data = null;

                    gameData.setResourceIndex(1);
                    difficulty = 5;     //城市变动计数
                } else {
                    // Resuming turns the stored elapsed time back into a start timestamp.
                    // Returning at 25000 with 6000 stored gives 19000, so 6000 ms still count as
                    // elapsed.
                    lastFrameTime = currentTime - lastFrameTime;
                    autoSave = canMove(cursorRow, cursorCol);
                }
                break;

            // level briefing: title, wrapped description and achievement marks
            case 10: {
                levelTitle = null;
                // Each level uses four consecutive resources in set 4: selectedIndex*4 holds the
                // title and selectedIndex*4+1 the description.
                gameData.setResourceIndex(4);
                gameData.loadResource(selectedIndex * 4);
                try {
                    byte[] text = gameData.data;
                    // The last two bytes of the title resource are left out of the string.
                    levelTitle = new String(text, 0, gameData.data.length - 2, "UTF-8");
                } catch (Exception ex) {
                }
                gameData.release();
                gameData.loadResource(selectedIndex * 4 + 1);
                TextWrapper wrapper = new TextWrapper();
                wrapper.setText(gameData.data);
                gameData.release();
                wrapper.charWidth = font.charWidth('B');
                // The description is wrapped using the width of 'B' as a fixed character width,
                // 150 pixels per line.
                menuItems = wrapper.wrap(150);
                data = null;
                backGraphics.drawImage(tileImage2, screenWidth / 2, screenHeight / 2, centerAnchor);
                drawButton(backGraphics, 8, 8, screenWidth - 16, screenHeight - 24, 0);
                drawButton(backGraphics, 12, 12, screenWidth - 24, 20, 2);
                drawButton(backGraphics, 12, 36, screenWidth - 24, screenHeight - 82, 1);
                drawButton(backGraphics, 12, screenHeight - 42, screenWidth - 24, 20, 1);
                // Level n uses achievement bit n+1, so level 0 is bit 1 and bit 0 is not read
                // here.
                if ((achievements & 1 << selectedIndex + 1) > 0) {
                    backGraphics.setClip(screenWidth - 36 + 8, 16, 16, 8);
                    // The 16x8 clip with the image shifted by -112,-16 shows only the icon at
                    // (112,16) in arrowImage. The second mark below uses the icon at (112,24).
                    backGraphics.drawImage(arrowImage, screenWidth - 36 + 8 - 112, -16, anchorFlags);
                }
                // The second mark appears only for levels above 2, except level 8, when at least
                // one earlier level lacks its achievement bit.
                if (selectedIndex > 2 && selectedIndex != 8) {
                    // count the earlier levels that have their achievement bit set
                    int completed = 0;
                    for (int i = 0; i < selectedIndex; i++) {
                        if ((achievements & 1 << i + 1) > 0) {
                            completed++;
                        }
                    }
                    if (completed < selectedIndex) {
                        backGraphics.setClip(screenWidth - 36 + 8, 16, 16, 8);
                        backGraphics.drawImage(arrowImage, screenWidth - 36 + 8 - 112, -24, anchorFlags);
                    }
                }
                break;
            }

            // score summary
            case 11:
                drawTileGrid();

                // reset the cursors
                cursorX = 0;
                cursorY = 0;

                // set the number of dialog rows
                dialogRows = 12;
                // menuItems comes from loadLevel(27) and needs at least 12 rows. Row 11 holds the
                // name and must not be empty, since its first character is read.
                loadLevel(27);

                // set the entered name
                if (enteredName != null) {
                    menuItems[11].delete(0, menuItems[11].length()).append(enteredName);
                }
                currentChar = menuItems[11].charAt(0);

                selectedIndex = 0;

                // position the dialogue
                int menuWidth = 168;
                // With 12 rows the dialog is 12 + 12*12 = 156 pixels high and 168 wide, centred on
                // the screen.
                int menuHeight = 12 + (dialogRows * 12);
                int menuX = (screenWidth - menuWidth) / 2;
                int menuY = (screenHeight - menuHeight) / 2;
                drawButton(backGraphics, menuX, menuY, menuWidth, menuHeight, 0);
                drawButton(backGraphics, menuX + 4, menuY + 4, menuWidth - 8, 15, 2);

                // total up the score
                menuItems[2].append(1000 + (difficulty2 * 1000));
                cash3 = 1000 + (difficulty2 * 1000);
                // cityLimit must be non-zero. For example, cityLimit 10 and historyIndex 4 give
                // (10-4)*1000/10 = 600.
                menuItems[3].append( (cityLimit - historyIndex) * 1000 / cityLimit);
                cash3 += (cityLimit - historyIndex) * 1000 / cityLimit;
                // Each truck adds 50 points, so 6 trucks give 300.
                menuItems[4].append(truckCount * 50);
                cash3 += truckCount * 50;
                menuItems[5].append(actionCount);
                cash3 += actionCount;
                // The finance score is the current balance plus all 50 expenseHistory entries.
                int finances = (int)balance;
                for (int i = 0; i < 50; i++) finances += expenseHistory[i];
                menuItems[6].append(finances);
                cash3 += finances;

                // work out the final score
                menuItems[9].append(cash3);

                // This has no lasting effect, because screenChanged is set to true again after the
                // switch.
                screenChanged = false;
                break;
        }

        // reset the frame start time
        screenState = nextScreen;
        // Clearing nextScreen means the state change runs once; frameStart then restarts the
        // timing for the new screen.
        nextScreen = 0;
        frameStart = System.currentTimeMillis();
        started = true;
        screenChanged = true;
    }

    /**
     * Returns null when the image cannot be created, so callers get no exception.
     */
    public static Image loadImage(String imagePath) {
        Image objImage = null;
        try {
            objImage = Image.createImage(imagePath);
        } catch (Exception e) {
            System.out.println("No pic" + imagePath);
        }
        return objImage;
    }


    // called at the start of each game or level
    private static final void resetGame() {

        // loadMap allocates tileFlags, so initTileFlags and countZoneTiles must run after it.
        initCities();
        loadMap();
        initTileFlags();
        countZoneTiles();
        // destroy existing trucks
        for (int index = 0; index < truckCount; index++) {
            if (trucks[index] != null) {
                trucks[index] = null;
            }
        }
        trucks = null;
        truckCount = 0;
        actionCount = 0;
        lastFrameTime = currentTime;

        // Income and expense history are cleared, and slot 0 of incomes starts at the current
        // balance.
        for (int i = 0; i < 50; i++) {
            incomes[i] = 0;
            expenseHistory[i] = 0;
        }
        historyIndex = 0;
        incomes[0] = (int) balance;
    }

    // loads the map
    public static final void loadMap() {
        tileTypes = null;
        tileFlags = null;

        // load the map file
        gameData.setResourceIndex((6 + level));
        gameData.loadResource(0);

        // get map size
        mapHeight = (gameData.data[0]) & 0x00FF;
        mapWidth = (gameData.data[1]) & 0x00FF;

        if (difficulty2 == 0) {
            cash = -80;
            cash2 = -80;
            cursorRow = 5;
            cursorCol = 5;
            startTime = System.currentTimeMillis();
            firstRun = true;
        } else {
            // cash and cash2 become minus half the map size in pixels, and the cursor is placed on
            // the matching tile. For example, mapWidth 40 gives cash = -320 and cursorCol = 20.
            cash = -((mapWidth * 16) / 2);
            cash2 = -((mapHeight * 16) / 2);
            cursorRow = -cash2 / 16;
            cursorCol = -cash / 16;
        }

        // allocate room for the map arrays
        tileTypes = new byte[mapHeight][mapWidth];
        tileFlags = new byte[mapHeight][mapWidth];

        // copy the map bytes into the map array (at 2 bytes into the gameData array)
        for (int i = 0; i < mapHeight; i++) {
            // Row i starts at 2 + i*mapWidth. On a 40-wide map row 3 starts at byte 122.
            System.arraycopy(gameData.data, (2 + i * mapWidth), tileTypes[i], 0, mapWidth);
        }

        // clear resource variable
        gameData.release();

        // Resets to set 1, the same default that renderState selects.
        gameData.setResourceIndex(1);

    }

}
