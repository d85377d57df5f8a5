import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Random;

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
    private static byte previousTool = 0;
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
    private static Image iconSheet = null;
    private static Image cursorImage = null;
    private static Image menuBackground = null;
    public static byte[][] tileTypes;
    public static byte[][] tileFlags;
    private static boolean[][] connected = null;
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
    private static byte returnScreen = 0;
    private static byte selectedIndex = 0;
    private static byte dialogRows = 4;
    public static long currentTime = 0L;
    private static long lastInputTime = 0L;
    private static long screenStartTime = 0L;
    private static long screenDuration = 0L;
    private static long lastRepaint = 0L;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static byte missionIndex = 0;
    public static byte level = 0;
    public static int cameraX = 0;
    public static int cameraY = 0;
    private static int tilesDown = 0;
    private static int tilesAcross = 0;
    public static int finalScore = 0;
    private static boolean lowBalanceWarned = false;
    private static int panelRowY = 0;
    private static int labelY = 0;
    private static int scrollOffset = 0;
    private static int tickerStopIndex = 0;
    private static boolean blinkOn = false;
    private static int toolbarScroll = 0;
    private static int toolCursorX = 0;
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    private static byte mode = 0;
    private static StringBuffer[] toolNames = null;
    private static StringBuffer[] toolDescriptions = null;
    private static final int[] buildCosts = {0, 0, 0, 0, 50, 1000, 100, 0, 1500, 1000, 800, 1000, 2000, 4000, 4000};
    private static int prevCol;
    private static int prevRow;
    public static boolean firstOnly = false;
    public static byte originCity = 0;
    private static boolean dragActive = false;
    private static int scrollSpeed = 0;
    private static int autoScrollStep = 0;
    private static int listScrollY = 0;
    private static byte selectedCity = 0;
    private static boolean finished = false;
    private static byte speedDelay = 10;
    private static byte truckCount = 0;
    private static byte selectedTruck = 0;
    private static boolean gameSuspended = false;
    private static boolean loadSavedGame = false;
    private static boolean canBuildHere = true;
    private static long[] eventTimes = new long[20];
    private static int[] eventCosts = new int[20];
    private static int[] eventX = new int[20];
    private static int[] eventY = new int[20];
    private static boolean[] eventActive = new boolean[20];
    private static boolean eventRaised = false;
    private static int[] balanceHistory = new int[50];
    private static int[] expenseHistory = new int[50];
    public static byte targetCity = -1;
    public static byte selectedCargo = 0;
    public static long balance = 500L;
    private static long lastIncomeTime = 0L;
    private static byte monthCount = 0;
    private static byte monthLimit = 0;
    private static int roadTilesBuilt = 0;
    private static int buildingSize = 1;
    private static short achievements = 0;
    private static long monthStartTime = 0L;
    private static StringBuffer[] highScoreNames = null;
    private static int[] highScores = {10001, 8840, 5600, 3680, 2200};
    private static char currentChar = '\u0000';
    private static byte nameCursor = 0;
    private static byte tapCount = 0;
    private static String enteredName = null;
    private static boolean noSavedGame = false;
    private static boolean drawingIcons = false;
    private static String missionTitle = null;
    private static boolean wrapDialogText = false;
    private static StringBuffer[] labels = null;
    private static boolean showIntro = true;
    private static int centerAnchor = 3;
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

        nextScreen = 1;
        started = false;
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
            } else {
                TextLines defaultNames = new TextLines();
                defaultNames.load(29);
                highScoreNames = defaultNames.splitLines();
            }

            enumeration.destroy();
            store.closeRecordStore();
        } catch (Exception exception) {
        }


        try {
            RecordStore store = RecordStore.openRecordStore("TT_Da", false);
            store.closeRecordStore();
        } catch (Exception exception) {
            noSavedGame = true;
        }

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
        labels[16] = new StringBuffer("月份: ");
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
    }

    private static final void loadText(int textIndex) {
        menuItems = null;
        TextLines textLines = new TextLines();
        textLines.load(textIndex);
        textLines.fontWidth = font.charWidth('B');

        if (wrapDialogText) {
            menuItems = textLines.wrapText(114);
        } else {
            menuItems = textLines.splitLines();
        }

        dialogRows = (byte)menuItems.length;
        wrapDialogText = false;
        listScrollY = 0;
        scrollSpeed = 0;
        autoScrollStep = 0;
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
            nextScreen = 3;
            gameSuspended = true;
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

    private static void drawIcon(Graphics g, int iconIndex, int screenX, int screenY) {
        // While drawing icons the clip is narrowed; otherwise it is replaced
        if (drawingIcons) {
            g.clipRect(screenX, screenY, 16, 16);
        } else {
            g.setClip(screenX, screenY, 16, 16);
        }

        g.drawImage(iconSheet, screenX - iconIndex % 8 * 16, screenY - iconIndex / 8 * 16, anchorFlags);
    }

    private static void drawVehicle(Graphics g, int type, int screenX, int screenY) {
        if (drawingIcons) {
            g.clipRect(screenX, screenY, 32, 24);
        } else {
            g.setClip(screenX, screenY, 32, 24);
        }

        g.drawImage(spriteSheet, screenX - 32, screenY - 64 - type * 24, anchorFlags);
    }

    private static void drawSprite(Graphics g, int screenX, int screenY, int srcX, int srcY) {
        if (drawingIcons) {
            g.clipRect(screenX, screenY, 16, 16);
        } else {
            g.setClip(screenX, screenY, 16, 16);
        }

        g.drawImage(spriteSheet, screenX - srcX, screenY - srcY, anchorFlags);
    }

    /**
     * Renders every screen from shared static state. The switch on screenState picks the layout. Only
     * states 11, 18 and 23 break out to the shared dialog box at the end; every other handled state
     * returns early.
     */
    public void paint(Graphics g) {
      if (font != null) {
         g.setFont(font);
      }

      if (!started) {
         g.setColor(0,0,0);
         // The black fill runs 16 px past screenHeight so the strip below the play area is cleared
         // too.
         g.fillRect(0, 0, screenWidth, screenHeight + 16);
         g.setColor(255,255,255);
         g.drawString(labels[1].toString(), screenWidth / 2, screenHeight / 2 - 10, textAnchor);
         g.drawString(labels[2].toString(), screenWidth / 2, screenHeight / 2 + 5, textAnchor);
      } else if (!finished) {
          if (screenState != 15) {
            drawOutlinedText(g, labels[1].toString(), (screenWidth - font.stringWidth(labels[1].toString())) / 2, screenHeight / 2 - 10);
         }
      } else {
         g.setClip(0, 0, screenWidth, screenHeight);
         g.drawImage(backBuffer, 0, 0, anchorFlags);
         // Flips once per painted frame, so every blinking marker is shown on alternate repaints.
         blinkOn = !blinkOn;

         switch(screenState) {
         case 3: { // title menu
            String[] entries = new String[6];
            entries[0] = "继续游戏";
            entries[1] = "新的游戏";
            entries[2] = "游戏说明";
            entries[3] = "积分排行";
            entries[4] = "关于游戏";
            entries[5] = "退出游戏";
            drawOutlinedText(g, "凯撒大帝", (screenWidth - font.stringWidth(labels[7].toString())) / 2, 8);
            g.setColor(255,255,255);

            // With noSavedGame set, row 0 ("继续游戏") is skipped. Only rows below dialogRows - 1 are
            // listed, so dialogRows 4 shows rows 0 to 2.
            for(int row = noSavedGame?1:0; row < dialogRows - 1; ++row) {
               if(entries[row] != null) {
                  g.drawString(entries[row].toString(), 52, row * 18 + 40, anchorFlags);
               }
            }

            g.setColor(255,0,0);
            // The cursor sits 1 px below each text row, which starts at row * 18 + 40.
            g.drawImage(cursorImage, 24, selectedIndex * 18 + 41, 0);
            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255,255,255);
            // 4|32 is LEFT | BOTTOM, pinning the soft-key label to the bottom-left corner. 8|32
            // elsewhere is RIGHT | BOTTOM.
            g.drawString("确定", 1, screenHeight - 3, 4|32);
            return;
         }
         case 4: { // high score board
            // Centres five 18 px rows and lifts them by 10. For example, screenHeight 208 gives
            // (208 - 81) / 2 - 10 = 53.
            int top = (screenHeight - 16 - 65) / 2 - 10;
            drawOutlinedText(g, labels[3].toString(), (screenWidth - font.stringWidth(labels[3].toString())) / 2, 10);
            g.setColor(255,255,255);
            g.drawString(labels[0].toString(), screenWidth, screenHeight, 8|32);

            for(int row = 0; row < 5; ++row) {
               if(menuItems[row] != null) {
                  g.drawString(menuItems[row].toString(), 20, top + row * 18, anchorFlags);
               }
               // The score is drawn even when the name slot is null.
               g.drawString(" " + highScores[row], 110, top + row * 18, anchorFlags);
            }
            return;
         }
         case 5:
            drawOutlinedText(g, labels[39].toString(), (screenWidth - font.stringWidth(labels[39].toString())) / 2, 10);
            g.setColor(255,255,255);
            g.drawString(labels[0].toString(), screenWidth, screenHeight, 8|32);
            drawMenuItems(g, 16, 34, screenWidth - 32, screenHeight - 64);
            return;
         case 7: { // Mission Play
            // The intro text appears only in the first 8000 ms after startTime, on the first run
            // with missionIndex at 0.
            if(missionIndex == 0 && (System.currentTimeMillis() - startTime) < 8000 && showIntro){
            	g.setClip(0, 0, screenWidth, screenHeight);
            	g.setColor(255, 255, 255);
            	g.drawString("如果你也想成为伟大帝", screenWidth/2, screenHeight/2-40, (Graphics.HCENTER | Graphics.TOP));
            	g.drawString("国的统治者，体验一下", screenWidth/2, screenHeight/2-20, (Graphics.HCENTER | Graphics.TOP));
            	g.drawString("建设的艰辛、战斗的激", screenWidth/2, screenHeight/2+0, (Graphics.HCENTER | Graphics.TOP));
            	g.drawString("情和成功喜悦，就与一", screenWidth/2, screenHeight/2+20, (Graphics.HCENTER | Graphics.TOP));
            	g.drawString("起步入恺撒大帝世界吧", screenWidth/2, screenHeight/2+50, (Graphics.HCENTER | Graphics.TOP));
            }

            g.setClip(0, 0, screenWidth, screenHeight);
            g.setColor(255,255,255);
            g.drawString(labels[14].toString(), 1, screenHeight - font.getHeight(), anchorFlags);
            g.drawString(labels[15].toString(), screenWidth - font.stringWidth(labels[15].toString()), screenHeight - font.getHeight(), anchorFlags);
            City city = null;
            // Walks from the last city down, so lower-indexed names are drawn later and end up on
            // top.
            for(int index = cityCount - 1; index > -1; --index) {
               city = cities[index];
               // Culls against the camera window. Horizontally the name's width counts; vertically
               // only nameY is tested.
               if(city.nameX + font.stringWidth(city.name) > -cameraX && city.nameX < -cameraX + screenWidth && city.nameY > -cameraY && city.nameY < -cameraY + screenHeight) {
                  drawOutlinedText(g, city.name, city.nameX + cameraX, city.nameY + cameraY);
               }
            }

            Mover mover = null;
            for(int index = 0; index < truckCount; ++index) {
               mover = trucks[index];
               g.setColor(255,255,255);
               int spriteX = 0;
               // The sprite row is type * 16, and a negative type falls back to row 0.
               int spriteY = (mover.type < 0 ? 0 : mover.type) * 16;
               // dir is a single bit: byte -128 (0x80), 16, 32 or 64, mapped to sprite columns 16,
               // 0, 48 and 32. Any other value keeps column 0.
               switch(mover.dir) {
               case LINK_WEST:
                  spriteX = 16;
                  break;
               case LINK_NORTH:
                  spriteX = 0;
                  break;
               case LINK_EAST:
                  spriteX = 48;
                  break;
               case LINK_SOUTH:
                  spriteX = 32;
                  break;
               default:
                  break;
               }

               drawSprite(g, mover.posX + cameraX, mover.posY + cameraY, spriteX, spriteY);
               // The follower sprites come from rows starting at 64. The first is drawn only when
               // cargo1Type > -1, and the second only when cargo2Type is also > -1.
               if(mover.cargo1Type > -1) {
                  int cargo1SpriteY = mover.cargo1Type * 16 + 64;
                  // Followers use just two columns: directions -128 and 32 take column 16, and 16
                  // and 64 take column 0. An unknown direction reuses the column chosen above.
                  switch(mover.prevDir) {
                  case LINK_WEST:
                  case LINK_EAST:
                     spriteX = 16;
                     break;
                  case LINK_NORTH:
                  case LINK_SOUTH:
                     spriteX = 0;
                     break;
                  default:
                     break;
                  }

                  drawSprite(g, mover.cargo1X + cameraX, mover.cargo1Y + cameraY, spriteX, cargo1SpriteY);
                  if(mover.cargo2Type > -1) {
                     int cargo2SpriteY = mover.cargo2Type * 16 + 64;
                     switch(mover.prevPrevDir) {
                     case LINK_WEST:
                     case LINK_EAST:
                        spriteX = 16;
                        break;
                     case LINK_NORTH:
                     case LINK_SOUTH:
                        spriteX = 0;
                        break;
                     default:
                        break;
                     }

                     drawSprite(g, mover.cargo2X + cameraX, mover.cargo2Y + cameraY, spriteX, cargo2SpriteY);
                  }
               }
            }

            int cursorPx = cursorCol * 16 + cameraX;
            int cursorPy = cursorRow * 16 + cameraY;
            if(mode != 0) {
               // buildingSize 2 or 4 makes the footprint 2 tiles wide, and only 4 makes it 2 tiles
               // tall. For example, 4 gives a 32×32 box, and 1 or 3 give 16×16.
               drawButton(g, cursorPx, cursorPy, (buildingSize != 2 && buildingSize != 4 ? 1 : 2) * 16, (buildingSize == 4 ? 2 : 1) * 16, 4);
            }

            drawIcon(g, mode, cursorPx, cursorPy);
            // In mode 6 the outline is green while dragActive is true and red otherwise. All other
            // modes use white.
            if(mode != 6) {
               g.setColor(255,255,255);
            } else if(dragActive) {
               g.setColor(0, 255, 0);
            } else {
               g.setColor(255, 0, 0);
            }

            // The clip is 1 px larger than the footprint because drawRect covers width + 1 by
            // height + 1 pixels. Without it the right and bottom edges would be cut.
            g.setClip(cursorPx, cursorPy, (buildingSize != 2 && buildingSize != 4 ? 1 : 2) * 16 + 1, (buildingSize == 4 ? 2 : 1) * 16 + 1);
            if(mode != 0) {
               g.drawRect(cursorPx, cursorPy, (buildingSize != 2 && buildingSize != 4 ? 1 : 2) * 16, (buildingSize == 4 ? 2 : 1) * 16);
            }

            // A red cross over the cursor tile appears only when both canBuildHere and dragActive are
            // false.
            if(!canBuildHere && !dragActive) {
               g.setColor(255, 0, 0);
               g.drawLine(cursorPx, cursorPy, cursorPx + 16, cursorPy + 16);
               g.drawLine(cursorPx, cursorPy + 16, cursorPx + 16, cursorPy);
            }

            g.setFont(labelFont);

            // floating eventCosts stay visible for two seconds
            for(int slot = 0; slot < 20; ++slot) {
               // Slots older than 2000 ms are marked inactive here, so this loop both draws and
               // expires them.
               if(currentTime - eventTimes[slot] < 2000L) {
                  g.setColor(255, 255, 0);
                  g.setClip(eventX[slot] + cameraX, eventY[slot] + cameraY, font.stringWidth(String.valueOf(eventCosts[slot])), font.getHeight());
                  g.drawString(String.valueOf(eventCosts[slot]), eventX[slot] + cameraX, eventY[slot] + cameraY, anchorFlags);
               } else {
                  eventActive[slot] = false;
               }
            }

            int centerX = screenWidth / 2;
            int barX = centerX - 48 + 3;
            g.setColor(255,255,255);
            drawButton(g, centerX - 48, 2, 114, 25, 0);
            drawButton(g, centerX - 48 + 2, 4, 110, 20, 1);
            // The balance is multiplied in long arithmetic, so 500 displays as $25000.
            g.drawString(new StringBuffer(labels[16].toString()).append(monthCount).append("  $").append(balance * 50L)
                  .toString(), centerX - 48 + 11, 4, anchorFlags);
            g.setColor(255, 0, 0);
            // The bar shrinks from 90 px as monthCount rises. With monthLimit 10 and monthCount
            // 3, it is 90 - 27 = 63 px. monthLimit must not be 0 here, or the division throws.
            // It is drawn after the boxes, which would otherwise paint over it.
            g.setClip(barX, 19, 90 - monthCount * 90 / monthLimit, 1);
            g.drawRect(barX, 19, 90 - monthCount * 90 / monthLimit, 1);
            // This side panel stays up for 8000 ms after lastIncomeTime.
            if(currentTime - lastIncomeTime < 8000L) {
               // For example, screenHeight 208 puts the panel top at 24. The six icons then step
               // down 16 px each from panelTop + 14.
               int panelTop = (screenHeight - 160) / 2;
               labelY = panelTop + 14;
               drawIcon(g, 12, 2, labelY);
               labelY += 16;
               drawIcon(g, 10, 2, labelY);
               labelY += 16;
               drawIcon(g, 11, 2, labelY);
               labelY += 16;
               drawIcon(g, 9, 2, labelY);
               labelY += 16;
               drawIcon(g, 5, 2, labelY);
               labelY += 16;
               drawIcon(g, 15, 2, labelY);
               g.setFont(labelFont);
               // labelY is reused from here as the horizontal centre (x = 18) of labels 57 and 58,
               // not as a y position.
               labelY = 18;
               panelRowY = 0;
               // Each 35×9 clip, combined with the negative image offset, shows just one slice of
               // iconSheet.
               g.setClip(1, 138, 35, 9);
               g.drawImage(iconSheet, -60, 106, anchorFlags);
               g.setClip(1, 163, 35, 9);
               g.drawImage(iconSheet, -60, 122, anchorFlags);
               g.setClip(0, 21, 100, 167);
               drawOutlinedText(g, labels[50].toString(), 2, 22);
               g.setColor(255,255,255);

               for(int row = 1; row < dialogRows; ++row) {
                  // panelRowY is reused as each row's y: (row - 1) * 16 + 12 + panelTop.
                  // dialogRows 4 draws labels 51 to 53.
                  panelRowY = (row - 1) * 16 + 12 + panelTop;
                  g.drawString(labels[50 + row].toString(), 20, panelRowY, anchorFlags);
               }

               g.drawString(labels[57].toString(), labelY, panelTop + 116, textAnchor);
               g.drawString(labels[58].toString(), labelY, panelTop + 140, textAnchor);
            }

            return;
         }
         case 10: { // mission selection
            drawOutlinedText(g, "选择任务", 65, 14);

            String[] missions = new String[9];
            missions[0] = "1.新统治者";
            missions[1] = "2.诸神的旨意";
            missions[2] = "3.高卢的征服";
            missions[3] = "4.罗马扩张";
            missions[4] = "5.迦太基战争";
            missions[5] = "6.丹吉尔的旭日";
            missions[6] = "7.重建埃及";
            missions[7] = "8.赞美恺撒利亚";
            missions[8] = "9.光荣属于你";
            g.setColor(255,255,255);
            // selectedIndex must stay within 0..8 here, because it indexes the nine mission names.
            g.drawString(missions[selectedIndex], (screenWidth - font.stringWidth(missions[selectedIndex])) / 2, screenHeight - 40, anchorFlags);
            g.drawString("开始", 1, screenHeight - font.getHeight(), anchorFlags);
            g.drawString("返回", screenWidth - font.stringWidth(labels[6].toString()), screenHeight - font.getHeight(), anchorFlags);
            if(blinkOn) {
               g.setColor(255,0,0);
               g.drawString("<", 14, screenHeight - 40, anchorFlags);
               g.drawString(">", screenWidth - 21, screenHeight - 40, anchorFlags);
               g.setColor(255,255,255);
            }

            g.setColor(200,200,200);
            drawMenuItems(g, 16, 38, screenWidth - 32, screenHeight - 86);
            return;
         }
         // Falls through on purpose. State 23 adds the right-hand label 6, then shares the left
         // soft key with state 11. The break leads to the shared dialog box below.
         case 23:
            g.setColor(255,255,255);
            g.drawString(labels[6].toString(), screenWidth, screenHeight, 8|32);
         case 11:
            g.setColor(255,255,255);
            // The left soft key reads "完成" in state 11 and label 38 in state 23.
            g.drawString(screenState == 11?"完成":labels[38].toString(), 1, screenHeight, 4|32);
            break;
         case 15: { // In game menu - build options
            int iconIndex = -1;
            int iconCount = -1;
            int backWidth = font.stringWidth(labels[0].toString());
            // Width left of the back label, less 23 px for the arrows.
            int rightEdge = screenWidth - backWidth - 23;
            // Half of what remains after whole 16 px tiles. For example, rightEdge 150 leaves 6,
            // so margin is 3.
            int margin = (rightEdge - rightEdge / 16 * 16) / 2;
            g.setColor(255,255,255);
            g.drawString(toolNames[mode].toString(), (screenWidth - font.stringWidth(toolNames[mode].toString())) / 2 + 8, (screenHeight - 98) / 2 - 2, anchorFlags);
            if(buildCosts[mode] != 0) {
               g.drawString(labels[17] + String.valueOf(buildCosts[mode]), screenWidth / 2, (screenHeight - 98) / 2 + 81, textAnchor);
            }

            g.drawString(labels[0].toString(), screenWidth, screenHeight, 8|32);
            g.setClip(0, screenHeight - 16 - 4, 10, 10);
            // The arrows hide at the ends of the mode range: "<" at mode 0, ">" at
            // buildCosts.length - 1, which is 14.
            if(blinkOn && mode != 0) {
               g.drawString("<", 0, screenHeight - 16 - 8, anchorFlags);
            }

            g.setClip(rightEdge + 6, screenHeight - 16 - 4, 10, 10);
            if(blinkOn && mode != buildCosts.length - 1) {
               g.drawString(">", rightEdge + 6, screenHeight - 16 - 8, anchorFlags);
            }

            g.setColor(0, 0, 0);
            g.setClip(toolCursorX + margin + 6, screenHeight - 32 + 2, 17, 28);
            g.drawRect(toolCursorX + margin + 6, screenHeight - 32 + 4, 16, 24);
            g.setColor(255, 0, 0);
            g.fillRect(toolCursorX + margin + 6, screenHeight - 32 + 4, 16, 4);
            int centerX = screenWidth / 2;
            drawButton(g, centerX - 48, 2, 114, 25, 0);
            g.setFont(labelFont);
            drawMenuItems(g, (screenWidth - 114) / 2 + 42, (screenHeight - 98) / 2 + 28, 64, 48);
            drawButton(g, centerX - 48 + 2, 4, 110, 20, 1);
            g.drawString(new StringBuffer(labels[16].toString()).append(monthCount).append("  $").append(balance * 50L)
                  .toString(), centerX - 48 + 12, 4, anchorFlags);
            int previewX = (screenWidth - 114) / 2 + 4;
            int previewY = screenHeight / 2 - 16;
            g.setFont(font);
            switch(mode) {
            case 3:
               g.setClip(previewX, previewY, 32, 32);
               g.setColor(255,255,255);
               g.setFont(Font.getFont(0, 0, 8));
               // Shows 12 - speedDelay, so the default speedDelay 10 reads as 2.
               g.drawString(String.valueOf(12 - speedDelay), (screenWidth - 114) / 2 + 24, screenHeight / 2 - 16, textAnchor);
               g.setFont(font);
               break;
            case 5:
               iconIndex = 53;
               iconCount = 4;
               break;
            case 6:
               iconIndex = 22;
               iconCount = 4;
               break;
            case 7:
               drawVehicle(g, 3, previewX, previewY + 4);
               break;
            case 8:
               iconIndex = 57;
               iconCount = 4;
               break;
            case 9:
               iconIndex = 61;
               iconCount = 2;
               break;
            case 10:
               iconIndex = 43;
               iconCount = 2;
               break;
            case 11:
               iconIndex = 45;
               iconCount = 2;
               break;
            case 12:
               iconIndex = 47;
               iconCount = 2;
               break;
            case 13:
               iconIndex = 49;
               iconCount = 4;
               break;
            case 14:
               iconIndex = 39;
               iconCount = 4;
               break;
            default:
               break;
            }

            // tiles are laid out 8 per row in the tile sheet
            for(int part = 0; part < iconCount; ++part) {
               int tileIndex = iconIndex + part;
               int tileX = (screenWidth - 114) / 2 + 4 + (part != 0 && part != 2?16:0);
               int tileY = screenHeight / 2 + (part > 1?0:-16);
               g.setClip(tileX, tileY, 16, 16);
               // Icon numbers count from 1. For example, iconIndex 53, part 0, gives tile 52: row
               // 6, column 4, so the sheet is shifted by -64, -96.
               --tileIndex;
               int tileRow = tileIndex / 8;
               g.drawImage(tileImage, tileX - (tileIndex - tileRow * 8) * 16, tileY - tileRow * 16, anchorFlags);
            }

            return;
         }
         case 16:
         case 17: {
            g.setColor(255,255,255);
            // The cell size comes from whichever of width and height - 16 is smaller, divided by
            // that axis's map size. For example, 176×208 with mapWidth 22 gives 176 / 22 = 8.
            int cell = (screenWidth < screenHeight - 16?screenWidth:screenHeight - 16) / (screenWidth < screenHeight - 16?mapWidth:mapHeight);
            int left = (screenWidth - 6 - mapWidth * cell) / 2;
            int top = (screenHeight - 6 - mapHeight * cell) / 2;
            g.drawString(screenState == 16?labels[18].toString():labels[19].toString(), screenWidth / 2, top - 21, textAnchor);
            g.drawString(labels[0].toString(), screenWidth, screenHeight, 8|32);
            // Skips a 3 px border inside the centred area. The 6 subtracted above accounts for it.
            left += 3;
            top += 3;
            g.setColor(255, 255, 0);
            if(blinkOn) {
               g.fillRect(left + cursorCol * cell, top + cursorRow * cell, cell, cell);
            }

            if(screenState == 17) {
               g.setColor(255, 140, 30);
               // Route lines need at least two stops. The last stop joins back to the first, and
               // only pairs marked in connected get a line.
               if(trucks[selectedTruck].route.length > 1) {
                  for(int stop = 0; stop < trucks[selectedTruck].route.length; ++stop) {
                     int next = stop + 1;
                     if(next == trucks[selectedTruck].route.length) {
                        next = 0;
                     }

                     byte from = trucks[selectedTruck].route[stop];
                     byte to = trucks[selectedTruck].route[next];
                     if(connected[from][to]) {
                        g.drawLine(left + cities[from].depotCol * cell, top + cities[from].depotRow * cell, left + cities[to].depotCol * cell, top + cities[to].depotRow * cell);
                     }
                  }
               }

               g.setColor(255,255,255);
               // In state 17, selectedCity is a city index, and that city's marker blinks only while it
               // is selected.
               if(blinkOn && cities[selectedCity].hasDepot) {
                  g.fillRect(left + cities[selectedCity].depotCol * cell, top + cities[selectedCity].depotRow * cell, 4, 4);
               }

               g.setColor(255,255,255);
               g.drawString(cities[selectedCity].name, screenWidth / 2, top + mapHeight * cell + 1, textAnchor);
               g.setColor(255,0,0);
               g.setClip(left + 2, top + mapHeight * cell, 10, 17);
               if(blinkOn) {
                  g.drawString("<", left + 2, top + mapHeight * cell, anchorFlags);
               }

               g.setClip(left + mapWidth * cell - 8, top + mapHeight * cell, 10, 17);
               if(blinkOn) {
                  g.drawString(">", left + mapWidth * cell - 8, top + mapHeight * cell, anchorFlags);
               }

               return;
            }

            g.setColor(255,255,255);
            // The result of findCityAt is used directly as an index into cities.
            String cityName = cities[findCityAt(cursorRow, cursorCol)].name;
            int nameX = left + cursorCol * cell;
            // If the name would run past the right edge, it is shifted left so it ends 10 px
            // before screenWidth.
            g.drawString(cityName, nameX + font.stringWidth(cityName) < screenWidth?nameX:screenWidth - font.stringWidth(cityName) - 10, top + cursorRow * cell + 8, anchorFlags);
            return;
         }
         case 18:
            break;
         case 19: {
            int top = (screenHeight - 180) / 2;
            int left = (screenWidth - 118) / 2;
            g.setColor(255,255,255);
            g.drawString(labels[20].toString(), left + 12, top + 5, anchorFlags);
            g.drawString(labels[0].toString(), screenWidth - font.stringWidth(labels[0].toString()), screenHeight - font.getHeight(), anchorFlags);
            g.drawString(labels[21].toString(), 2, screenHeight - font.getHeight(), anchorFlags);

            // Stops are listed 18 px apart from top + 34. Stop 0 sits at the top of the list.
            for(int stop = trucks[selectedTruck].route.length - 1; stop > -1; --stop) {
               g.drawString(cities[trucks[selectedTruck].route[stop]].name, left + 14, top + stop * 18 + 34, anchorFlags);
            }

            g.drawString(labels[22].toString(), screenWidth / 2, top + 153, textAnchor);
            if(blinkOn) {
               g.setColor(255,0,0);
               g.drawRect(left + 9, top + selectedIndex * 18 + 33, 98, 19);
            }
            return;
         }
         case 20: {
            int top = (screenHeight - 180) / 2;
            int left = (screenWidth - 118) / 2;
            g.setColor(255,255,255);
            g.drawString(labels[0].toString(), screenWidth - font.stringWidth(labels[0].toString()), screenHeight - font.getHeight(), anchorFlags);
            g.drawString(labels[23].toString(), 1, screenHeight - font.getHeight(), anchorFlags);
            g.drawString(labels[34].toString(), left + 54, top + 5, anchorFlags);
            g.drawString(labels[35].toString(), left + 54, top + 65, anchorFlags);
            g.drawString(labels[36].toString(), left + 54, top + 125, anchorFlags);
            // scroll the route stops one after another
            if(scrollOffset < 50) {
               // scrollOffset counts 0 to 50 per stop, then tickerStopIndex advances and wraps to 0 after
               // the last stop.
               ++scrollOffset;
            } else {
               scrollOffset = 0;
               if(tickerStopIndex < trucks[selectedTruck].route.length - 1) {
                  ++tickerStopIndex;
               } else {
                  tickerStopIndex = 0;
               }
            }

            // The highlight arrow moves 60 px per selected row. The clip picks one 26×8 slice of
            // iconSheet.
            g.setClip(left + 10, top + 10 + selectedIndex * 60, 26, 8);
            g.drawImage(iconSheet, left - 26, top + 10 + selectedIndex * 60 - 40, anchorFlags);
            drawVehicle(g, trucks[selectedTruck].nextType, left + 44, top + 26);
            if(trucks[selectedTruck].nextType != 0) {
               if(trucks[selectedTruck].nextCargo1Type > -1) {
                  drawSprite(g, left + 18, top + 92, 16, trucks[selectedTruck].nextCargo1Type * 16 + 64);
                  // The count is greyed when nextCargo1Type differs from cargo1Type; the second slot
                  // does the same with nextCargo2Type and cargo2Type.
                  if(trucks[selectedTruck].nextCargo1Type != trucks[selectedTruck].cargo1Type) {
                     g.setColor(125, 125, 125);
                  } else {
                     g.setColor(255,255,255);
                  }

                  g.setClip(left + 36, top + 90, 32, 18);
                  g.drawString("(" + trucks[selectedTruck].cargo1Amount + ")", left + 36, top + 90, anchorFlags);
               }

               if(trucks[selectedTruck].nextCargo2Type > -1) {
                  drawSprite(g, left + 66, top + 92, 16, trucks[selectedTruck].nextCargo2Type * 16 + 64);
                  if(trucks[selectedTruck].nextCargo2Type != trucks[selectedTruck].cargo2Type) {
                     g.setColor(125, 125, 125);
                  } else {
                     g.setColor(255,255,255);
                  }

                  g.setClip(left + 84, top + 90, 32, 18);
                  g.drawString("(" + trucks[selectedTruck].cargo2Amount + ")", left + 84, top + 90, anchorFlags);
               }
            } else {
               g.setColor(255,255,255);
               g.setClip(left + 12, top + 94, 100, 18);
               g.drawString(labels[37].toString(), left + 12, top + 94, anchorFlags);
            }

            g.setColor(230, 230, 230);
            g.setClip(left + 10, top + 144, 96, 30);
            // The name rises 1 px per frame from top + 184. It passes through the 30 px clip
            // window at top + 144, which shows it while scrollOffset is roughly 10 to 40.
            g.drawString(tickerStopIndex + ". " + cities[trucks[selectedTruck].route[tickerStopIndex]].name, left + 12, top + 184 - scrollOffset, anchorFlags);
            return;
         }
         case 21: {
            g.setColor(255,255,255);
            g.drawString(labels[0].toString(), screenWidth - font.stringWidth(labels[0].toString()), screenHeight - font.getHeight(), anchorFlags);
            g.drawString(labels[23].toString(), 1, screenHeight - font.getHeight(), anchorFlags);
            int top = (screenHeight - 180) / 2;
            int left = (screenWidth - 118) / 2;
            String firstCargo;
            // Cargo values 0 to 4 map to labels 26 to 30. Any other value, such as -1, shows label
            // 31 here and label 32 for the second slot.
            switch(trucks[selectedTruck].nextCargo1Type) {
            case 0:
               firstCargo = labels[26].toString();
               break;
            case 1:
               firstCargo = labels[27].toString();
               break;
            case 2:
               firstCargo = labels[28].toString();
               break;
            case 3:
               firstCargo = labels[29].toString();
               break;
            case 4:
               firstCargo = labels[30].toString();
               break;
            default:
               firstCargo = labels[31].toString();
               break;
            }

            g.drawString(firstCargo, left + 10, top + 5, anchorFlags);
            String secondCargo;
            switch(trucks[selectedTruck].nextCargo2Type) {
            case 0:
               secondCargo = labels[26].toString();
               break;
            case 1:
               secondCargo = labels[27].toString();
               break;
            case 2:
               secondCargo = labels[28].toString();
               break;
            case 3:
               secondCargo = labels[29].toString();
               break;
            case 4:
               secondCargo = labels[30].toString();
               break;
            default:
               secondCargo = labels[32].toString();
               break;
            }

            g.drawString(secondCargo, left + 10, top + 65, anchorFlags);
            g.drawString("$500", left + 74, top + 5, anchorFlags);
            g.drawString("$500", left + 74, top + 65, anchorFlags);
            if(blinkOn) {
               g.setColor(255,0,0);
               g.drawRect(left - 1, selectedIndex * 60 + top - 1, 120, 60);
               // selectedCargo runs from -1 to 4. The "<" and ">" markers hide at those ends.
               if(selectedCargo != -1) {
                  g.drawString("<", left + 58, top + 32 + selectedIndex * 60, anchorFlags);
               }

               if(selectedCargo != 4) {
                  g.drawString(">", left + 112, top + 32 + selectedIndex * 60, anchorFlags);
               }

               g.setColor(255,255,255);
            }

            if(trucks[selectedTruck].nextCargo1Type > -1) {
               drawSprite(g, left + 24, top + 32, 16, trucks[selectedTruck].nextCargo1Type * 16 + 64);
            } else {
               g.setClip(left + 20, top + 31, font.stringWidth(labels[33].toString()), 17);
               g.drawString(labels[33].toString(), left + 20, top + 31, anchorFlags);
            }

            if(trucks[selectedTruck].nextCargo2Type > -1) {
               drawSprite(g, left + 24, top + 92, 16, trucks[selectedTruck].nextCargo2Type * 16 + 64);
            } else {
               g.setClip(left + 20, top + 91, font.stringWidth(labels[33].toString()), 17);
               g.drawString(labels[33].toString(), left + 20, top + 91, anchorFlags);
            }

            if(selectedCargo > -1) {
               // The chosen cargo sprite is drawn in the row picked by selectedIndex: y 32 for row
               // 0, 92 otherwise.
               drawSprite(g, left + 78, top + (selectedIndex == 0?32:92), 16, selectedCargo * 16 + 64);
            }

            return;
         }
         case 22: {
            g.setColor(255,255,255);
            g.drawString(labels[0].toString(), screenWidth - font.stringWidth(labels[0].toString()), screenHeight - font.getHeight(), anchorFlags);
            g.drawString(labels[23].toString(), 1, screenHeight - font.getHeight(), anchorFlags);
            int top = (screenHeight - 180) / 2;
            int left = (screenWidth - 118) / 2;
            g.drawString("卡车", left + 18, top + 5, anchorFlags);
            int price = 0;
            int capacity = 0;
            // Only selectedIndex 0 to 3 have a price and capacity. Any other value shows $0 and
            // capacity 0.
            switch(selectedIndex) {
            case 0:
               price = 1200;
               capacity = 80;
               break;
            case 1:
               price = 1000;
               capacity = 40;
               break;
            case 2:
               price = 1500;
               capacity = 80;
               break;
            case 3:
               price = 2000;
               capacity = 160;
               break;
            default:
               break;
            }

            g.drawString("$" + price, left + 70, top + 5, anchorFlags);
            g.drawString(labels[25].toString() + capacity, left + 38, top + 58, anchorFlags);
            if(blinkOn) {
               g.setColor(255,0,0);
               if(selectedIndex != 0) {
                  g.drawString("<", left + 58, top + 30, anchorFlags);
               }

               if(selectedIndex != 3) {
                  g.drawString(">", left + 112, top + 30, anchorFlags);
               }
            }

            drawVehicle(g, selectedIndex, left + 72, top + 28);
            drawVehicle(g, trucks[selectedTruck].nextType, left + 16, top + 28);
            return;
         }
         case 24: {
            g.setColor(255,255,255);
            g.drawString(labels[0].toString(), screenWidth, screenHeight, 8|32);
            int boxWidth = 114;
            int top = (screenHeight - 134) / 2;
            int left = (screenWidth - boxWidth) / 2;
            if(menuItems[selectedIndex] != null) {
               g.drawString(menuItems[selectedIndex].toString(), (screenWidth - font.stringWidth(menuItems[selectedIndex].toString())) / 2, top + 6, anchorFlags);
            }

            if(blinkOn) {
               g.setColor(255,0,0);
               g.drawString("<", left + 8, top + 5, anchorFlags);
               g.drawString(">", left + boxWidth - 13, top + 5, anchorFlags);
               g.setColor(255,255,255);
            }

            switch(selectedIndex) {
            case 0:
               g.setFont(labelFont);
               // Each missionIndex owns five consecutive lines starting at 5 + missionIndex * 5. For
               // example, missionIndex 2 reads menuItems[15] to [19].
               if(menuItems[5 + missionIndex * 5] != null) {
                  g.drawString(menuItems[5 + missionIndex * 5].toString(), screenWidth / 2, top + 32, textAnchor);
               }

               if(menuItems[6 + missionIndex * 5] != null) {
                  g.drawString(menuItems[6 + missionIndex * 5].toString(), screenWidth / 2, top + 50, textAnchor);
               }

               if(menuItems[7 + missionIndex * 5] != null) {
                  g.drawString(menuItems[7 + missionIndex * 5].toString(), screenWidth / 2, top + 68, textAnchor);
               }

               if(menuItems[8 + missionIndex * 5] != null) {
                  g.drawString(menuItems[8 + missionIndex * 5].toString(), screenWidth / 2, top + 86, textAnchor);
               }

               if(menuItems[9 + missionIndex * 5] != null) {
                  g.drawString(menuItems[9 + missionIndex * 5].toString(), screenWidth / 2, top + 104, textAnchor);
               }
               return;
            case 1:
               g.setColor(255,255,255);
               g.drawString(labels[40].toString(), left + boxWidth - font.stringWidth(labels[40].toString()) - 20, top + 90, anchorFlags);
               g.drawString(labels[41].toString(), left + boxWidth - font.stringWidth(labels[41].toString()) - 20, top + 40, anchorFlags);
               return;
            case 2:
               g.setFont(labelFont);
               g.drawString(menuItems[50].toString(), screenWidth / 2, top + 32, textAnchor);
               g.drawString(menuItems[51].toString(), screenWidth / 2, top + 50, textAnchor);
               return;
            default:
               return;
            }
         }
         default:
            return;
         }

         // State 18 adds label 59 centred at the bottom before the shared dialog box.
         if(screenState == 18) {
            g.setColor(255,255,255);
            g.drawString(labels[59].toString(), screenWidth / 2, screenHeight - font.getHeight(), textAnchor);
         }

         // 25 px of header plus 17 px per row, capped at 160. dialogRows 4 gives 93, and 8 rows
         // would give 161, so it is capped.
         int boxHeight = 25 + dialogRows * 17;
         if(boxHeight > 160) {
            boxHeight = 160;
         }

         g.setColor(255,255,255);
         if(menuItems[0] != null) {
            int titleWidth = font.stringWidth(menuItems[0].toString());
            g.drawString(menuItems[0].toString(), (screenWidth - titleWidth) / 2, (screenHeight - boxHeight) / 2 + 4, anchorFlags);
         }

         g.setColor(255,255,255);
         // The list area starts 29 px below the box top, is boxHeight - 31 tall and is 134 px
         // wide, centred.
         drawMenuItems(g, (screenWidth - 134) / 2, (screenHeight - boxHeight) / 2 + 29, 134, boxHeight - 31);
      }
   }

   private static final byte RES_GAME_RECORDS = 1;
   private static final byte RES_MAIN_LANG = 4;

   private static final void drawButton(Graphics graphics, int x, int y, int width, int height, int style) {
      // The clip is 3 pixels larger than the button so the shadow drawn at x + width + 2 stays
      // visible.
      graphics.setClip(x, y, width + 3, height + 3);
      if(style == 0 || style == 3) {
         // drop shadow on the right and bottom edges
         graphics.setColor(0, 0, 0);
         graphics.drawLine(x + width + 2, y + 1, x + width + 2, y + height + 1);
         graphics.drawLine(x + 1, y + height + 2, x + width + 2, y + height + 2);
      }

      if(style == 3) {
         graphics.drawLine(x, y + height + 1, x + width + 2, y + height + 1);
         // Style 3 moves the face one pixel down and right over its shadow.
         x++;
         y++;

         // tile the middle of the button from the sprite sheet, then draw both end caps
         for(int tileX = x + 4; tileX < x + width - 8; tileX += 8) {
            graphics.setClip(tileX, y, 8, 16);
            // The sprite sheet is drawn 144 pixels up, so the button art comes from that row.
            // Middle tiles use sheet columns 4 to 11.
            graphics.drawImage(spriteSheet, tileX - 4, y - 144, anchorFlags);
         }

         graphics.setClip(x, y, 4, 16);
         graphics.drawImage(spriteSheet, x, y - 144, anchorFlags);
         graphics.setClip(x + width - 4, y, 4, 16);
         // The right cap comes from sheet columns 12 to 15, the left cap from columns 0 to 3.
         graphics.drawImage(spriteSheet, x + width - 4 - 12, y - 144, anchorFlags);
      } else if(style == 4) {
         // Outline only, in whatever color is current.
         graphics.drawRect(x, y, width, height);
      } else {

         if(style != 0) {
            graphics.setColor(137, 137, 50);
         } else {
            graphics.setColor(164, 105, 4);
         }

         graphics.fillRect(x, y, width, height);

         if(style != 0) {
            graphics.setColor(49, 49, 49);
         } else {
            graphics.setColor(255, 255, 255);
         }

         graphics.drawLine(x, y, x, y + height);
         graphics.drawLine(x, y, x + width, y);

         if(style != 0) {
            graphics.setColor(208, 208, 208);
         } else {
            graphics.setColor(205, 202, 202);
         }

         // For styles other than 0 the lower-right edges start one pixel in, so they do not cover
         // the top-left highlight.
         graphics.drawLine(x + width, y + (style != 0?1:0), x + width, y + height);
         graphics.drawLine(x + (style != 0?1:0), y + height, x + width, y + height);
      }

   }

   private static final void initCities() {
      cities = null;
      gameData.setResourceIndex(RES_MAIN_LANG);
      switch(missionIndex) {
      case 0:
         monthLimit = 25;
         balance = 500L;
         level = 0;
         break;
      case 1:
         monthLimit = 50;
         balance = 500L;
         level = 1;
         break;
      case 2:
         monthLimit = 20;
         balance = 300L;
         level = 2;
         break;
      case 3:
         monthLimit = 20;
         balance = 500L;
         level = 3;
         break;
      case 4:
         monthLimit = 25;
         balance = 200L;
         level = 3;
         break;
      case 5:
         monthLimit = 20;
         balance = 500L;
         level = 0;
         break;
      case 6:
         monthLimit = 25;
         balance = 500L;
         level = 1;
         break;
      case 7:
         monthLimit = 20;
         balance = 300L;
         level = 2;
         break;
      case 8:
         monthLimit = 127;
         balance = 500L;
         level = 4;
         break;
      // Any other mission keeps the monthLimit, balance and level already set.
      default:
         break;
      }

      // Mission 8 reads entry 35. Every other mission reads level * 4 + 3, so level 2 reads
      // entry 11. Each byte of that entry is one city id.
      gameData.loadResource(missionIndex == 8 ? 35 : level * 4 + 3);
      byte[] cityIds = gameData.data;
      // The count is a byte, so a list longer than 127 ids wraps.
      cityCount = (byte)cityIds.length;
      gameData.release();
      gameData.setResourceIndex(5);
      cities = new City[cityCount];
      connected = new boolean[cityCount][cityCount];

      for(int index = cityCount - 1; index > -1; --index) {
         cities[index] = new City();
         // even entries hold the city name, odd entries its attributes
         gameData.loadResource(cityIds[index] * 2);

         try {
            City city = cities[index];
            // The last two bytes of the name entry are left out. If decoding throws, the name
            // keeps the value City gave it.
            city.name = new String(gameData.data, 0, gameData.data.length - 2, "UTF-8");
         } catch (Exception ignored) {
         }

         gameData.release();
         gameData.loadResource(cityIds[index] * 2 + 1);
         cities[index].id = cityIds[index];
         // Coordinates are stored as unsigned tile bytes and scaled to pixels: 200 becomes 3200.
         cities[index].nameX = (gameData.data[0] & 255) * 16;
         cities[index].nameY = (gameData.data[1] & 255) * 16;
         cities[index].startCol = (short)(gameData.data[2] & 255);
         cities[index].startRow = (short)(gameData.data[3] & 255);
         cities[index].endCol = (short)(gameData.data[4] & 255);
         cities[index].endRow = (short)(gameData.data[5] & 255);
         cities[index].passengerStock = 50;
         gameData.release();
      }

      // Selected again at the end, so later loads read from it and not from 5.
      gameData.setResourceIndex(RES_GAME_RECORDS);
   }

   private static final void loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("TT_Da", true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         if(records.hasNextElement()) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(records.nextRecordId())));
            missionIndex = input.readByte();
            // initCities and loadMap must run before the tile triples are applied, because they
            // build cities and tileTypes. Flag and zone counts are rebuilt only after every triple
            // is applied.
            initCities();
            loadMap();
            showIntro = false;

            // changed tiles as (row, column, value) triples, terminated by -1
            byte row;
            // Each changed tile is a (row, column, value) byte triple, ended by a row byte of -1.
            // Rows and columns are read back with & 255, so they may run 0 to 254; a row of 255 is
            // stored as the byte -1 and would be read as the end marker.
            while((row = input.readByte()) != -1) {
               tileTypes[row & 255][input.readByte() & 255] = input.readByte();
            }

            initTileFlags();
            updateCities();
            // The save holds currentTime - monthStartTime. Subtracting it from the present clock
            // keeps that difference: saved 6000 and now 20000 gives monthStartTime 14000.
            monthStartTime = System.currentTimeMillis() - input.readLong();

            for(int index = cityCount - 1; index > -1; --index) {
               City city = cities[index];
               city.population = input.readLong();
               city.oreStock = input.readShort();
               city.timberStock = input.readShort();
               city.fishStock = input.readShort();
               city.mailStock = input.readShort();
               city.goodsStock = input.readShort();
               // Overwrites the passengerStock of 50 that initCities set.
               city.passengerStock = input.readShort();
               city.timberDelivered = input.readShort();
               city.fishDelivered = input.readShort();
               city.goodsDelivered = input.readShort();
               city.passengersDelivered = input.readShort();
            }

            truckCount = input.readByte();
            trucks = new Mover[truckCount];

            for(int index = 0; index < truckCount; ++index) {
               Mover truck = new Mover();
               truck.state = input.readByte();
               truck.forceUpdate = true;
               truck.type = input.readByte();
               truck.stepDelay = input.readByte();
               truck.tileY = input.readInt();
               truck.tileX = input.readInt();
               // Positions are rebuilt from tile coordinates at 16 pixels per tile: tileX 3 gives
               // posX = 48.
               truck.posX = truck.tileX * 16;
               truck.posY = truck.tileY * 16;
               truck.tripDistance = input.readInt();
               truck.dir = input.readByte();
               truck.targetRow = input.readInt();
               truck.targetCol = input.readInt();
               truck.targetCity = input.readByte();
               truck.palette = input.readByte();
               truck.originCity = input.readByte();
               truck.cargo1Amount = input.readByte();
               truck.cargo2Amount = input.readByte();
               truck.cargo1Type = input.readByte();
               truck.cargo2Type = input.readByte();
               truck.animTimer = input.readByte();
               truck.stopIndex = input.readByte();
               truck.waveCount = input.readByte();
               truck.waveCountB = input.readByte();
               truck.nextCargo1Type = input.readByte();
               truck.nextCargo2Type = input.readByte();
               truck.zeroSteps = input.readByte();
               truck.startTick = input.readByte();
               truck.nextType = input.readByte();
               // The route length is a single byte. A saved length above 127 reads back negative,
               // the array cannot be made, and the catch ends the load partway through.
               byte routeLength = input.readByte();
               truck.route = new byte[routeLength];

               for(int routeIndex = 0; routeIndex < routeLength; ++routeIndex) {
                  truck.route[routeIndex] = input.readByte();
               }

               truck.arrived = input.readBoolean();
               truck.loadPending = input.readBoolean();
               trucks[index] = truck;
            }

            balance = input.readLong();
            monthCount = input.readByte();
            roadTilesBuilt = input.readInt();

            // The balance and expense histories are written interleaved, one pair per slot, for all
            // 50 slots.
            for(int index = 0; index < 50; ++index) {
               balanceHistory[index] = input.readInt();
               expenseHistory[index] = input.readInt();
            }

            cameraX = input.readInt();
            cameraY = input.readInt();
            mode = input.readByte();
            cursorRow = input.readInt();
            cursorCol = input.readInt();
            input.close();
         } else {
            resetGame();
         }

         records.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }

      // This runs even if the load failed or found no record, using whatever cursorRow and cursorCol hold.
      canBuildHere = canBuildAt(cursorRow, cursorCol);
   }

   private static final void deleteStore(String storeName) {
      try {
         RecordStore.deleteRecordStore(storeName);
      } catch (Exception ignored) {
      }
   }

   /**
    * The record layout written here must match loadGame field for field and in the same order:
    * cities in descending index order, then trucks in ascending order. Any exception drops the
    * whole save without notice.
    */
   private static final void saveGame() {
      // When randomBelow(10) returns 1 the store is deleted first, so the save below creates it again
      // and adds a new record.
      if(randomBelow(10) == 1) {
         deleteStore("TT_Da");
      }

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);
      RecordStore store = null;

      try {
         output.writeByte(missionIndex);
         int changedTiles = 0;
         gameData.setResourceIndex(6 + level);
         gameData.loadResource(0);

         // only tiles that differ from the level's original map are stored
         for(int row = 0; row < mapHeight; ++row) {
            for(int column = 0; column < mapWidth; ++column) {
               byte tile = (byte)(tileTypes[row][column] & 127);
               // The level's map data begins two bytes in, stored row by row: row 1, column 3 on a
               // 20-wide map is byte 25.
               byte original = gameData.data[row * mapWidth + column + 2];
               // Only tiles that differ from the level's map are stored. A tile of 2 over an
               // original of 0, 1 or 2 is never stored. The high bit is masked off before
               // comparing.
               if(tile != original && (tile != 2 || original >= 3)) {
                  output.writeByte(row);
                  output.writeByte(column);
                  output.writeByte(tile);
                  ++changedTiles;
               }
            }
         }

         gameData.release();
         output.writeByte(-1);
         output.writeLong(currentTime - monthStartTime);

         for(int index = cityCount - 1; index > -1; --index) {
            City city = cities[index];
            output.writeLong(city.population);
            output.writeShort(city.oreStock);
            output.writeShort(city.timberStock);
            output.writeShort(city.fishStock);
            output.writeShort(city.mailStock);
            output.writeShort(city.goodsStock);
            output.writeShort(city.passengerStock);
            output.writeShort(city.timberDelivered);
            output.writeShort(city.fishDelivered);
            output.writeShort(city.goodsDelivered);
            output.writeShort(city.passengersDelivered);
         }

         output.writeByte(truckCount);

         for(int index = 0; index < truckCount; ++index) {
            Mover truck = trucks[index];
            output.writeByte(truck.state);
            output.writeByte(truck.type);
            output.writeByte(truck.stepDelay);
            output.writeInt(truck.tileY);
            output.writeInt(truck.tileX);
            output.writeInt(truck.tripDistance);
            output.writeByte(truck.dir);
            output.writeInt(truck.targetRow);
            output.writeInt(truck.targetCol);
            output.writeByte(truck.targetCity);
            output.writeByte(truck.palette);
            output.writeByte(truck.originCity);
            output.writeByte(truck.cargo1Amount);
            output.writeByte(truck.cargo2Amount);
            output.writeByte(truck.cargo1Type);
            output.writeByte(truck.cargo2Type);
            output.writeByte(truck.animTimer);
            output.writeByte(truck.stopIndex);
            output.writeByte(truck.waveCount);
            output.writeByte(truck.waveCountB);
            output.writeByte(truck.nextCargo1Type);
            output.writeByte(truck.nextCargo2Type);
            output.writeByte(truck.zeroSteps);
            output.writeByte(truck.startTick);
            output.writeByte(truck.nextType);
            output.writeByte(truck.route.length);

            for(int routeIndex = 0; routeIndex < truck.route.length; ++routeIndex) {
               output.writeByte(truck.route[routeIndex]);
            }

            output.writeBoolean(truck.arrived);
            output.writeBoolean(truck.loadPending);
         }

         output.writeLong(balance);
         output.writeByte(monthCount);
         output.writeInt(roadTilesBuilt);

         for(int index = 0; index < 50; ++index) {
            output.writeInt(balanceHistory[index]);
            output.writeInt(expenseHistory[index]);
         }

         output.writeInt(cameraX);
         output.writeInt(cameraY);
         output.writeByte(mode);
         output.writeInt(cursorRow);
         output.writeInt(cursorCol);
         store = RecordStore.openRecordStore("TT_Da", true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         // The store keeps a single record: the first one found is overwritten, or one is added if
         // the store is empty.
         if(records.hasNextElement()) {
            store.setRecord(records.nextRecordId(), buffer.toByteArray(), 0, buffer.toByteArray().length);
         } else {
            store.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
         }

         records.destroy();
         store.closeRecordStore();
         output.close();
         buffer.close();
      } catch (Exception ignored) {
         // a full store must not stay open
         try { store.closeRecordStore(); } catch (Exception notOpen) { }
      }
   }

   private static final void drawOutlinedText(Graphics graphics, String text, int x, int y) {
      // The four white copies at diagonal offsets must come before the black text, which is drawn
      // last over them.
      graphics.setColor(255, 255, 255);
      graphics.drawString(text, x - 1, y - 1, anchorFlags);
      graphics.drawString(text, x + 1, y - 1, anchorFlags);
      graphics.drawString(text, x + 1, y + 1, anchorFlags);
      graphics.drawString(text, x - 1, y + 1, anchorFlags);
      graphics.setColor(0, 0, 0);
      graphics.drawString(text, x, y, anchorFlags);
   }

   private static final byte getSupplyAmount(int truckIndex, int cargoType) {
      byte amount = 0;
      Mover truck = trucks[truckIndex];
      // With cargo type 5 on truck type 0, slot 1 counts whatever cargo type it holds.
      if(cargoType == 5 && truck.type == 0) {
         amount = truck.cargo1Amount;
      } else {
         if(truck.cargo1Type == cargoType && truck.cargo1Amount != 0) {
            amount += truck.cargo1Amount;
         }

         if(truck.cargo2Type == cargoType && truck.cargo2Amount != 0) {
            amount += truck.cargo2Amount;
         }
      }

      // The total is a byte, so two slots adding up past 127 wrap.
      return amount;
   }

	public void run(){
		
		while(quitRequested == false){
			//記錄現在的時間
			currentTime = System.currentTimeMillis();
			
			// Every break update skips the shared dialog frame drawn after the switch. Cases
			// ending in a plain break (18, 23) fall through to it.
			update: {
				if(nextScreen != 0){
					renderState();
					System.gc();
				}
				else if(screenState != 7){
					
					// For timed screens, returnScreen holds the screen to go to once screenDuration ms have
					// passed since screenStartTime. Any key cuts the wait short and jumps to screen 3
					// instead.
					if(screenDuration > 0 && returnScreen != 0){
						// Wait till timeout
						if((currentTime - screenStartTime) > screenDuration){
							// Clearing returnScreen stops the timeout from firing again.
							nextScreen = returnScreen;
							returnScreen = 0;

							// started survives only moves to screens 1 and 2.
							if(nextScreen != 1 && nextScreen != 2){
								started = false;
							}
							repaint();
							serviceRepaints();
							// continue restarts the loop at once, skipping the throttled repaint
							// and the sleep below.
							continue;
						}
						else if(heldKey != 0 || actionIndex != 0){
							// Got input - skip current screen
							nextScreen = 3;
							returnScreen = 0;
							started = false;
							repaint();
							serviceRepaints();
							continue;
						}
					}
					
					// finished false means the current screen has not been drawn to the back
					// buffer yet. Setting it true draws the static dialog once; the truck event
					// and the game end set it back to false.
					if(finished == false){
						finished = true;
						renderGrid(backGraphics);

						// Never changed here, so case 22 is drawn centred.
						switch(screenState){
							
							case 15:{
								// Mode 0 restarts the strip scroll.
								if(mode == 0){
									toolCursorX = 0;
									toolbarScroll = 0;
								}
								selectedIndex = mode;
							    String helpText = toolDescriptions[mode].toString();
							    int textLength = helpText.length();							    
							    int lineCount = 1;
							    // Help text is cut into 4-character lines. Length 10 gives 3 lines
							    // of 4, 4 and 2 characters, and text of 4 or fewer characters
							    // stays one line.
							    if(textLength > 4){//若超過空間，則切成多個字串
							    	if(textLength % 4 == 0){
							    		lineCount = textLength / 4;
							    	}
							    	else{
							    		lineCount = (textLength / 4) + 1;
							    	}
							    }
							    
							    StringBuffer[] helpLines = new StringBuffer[lineCount];
							    
							    for(int i = 0;i < lineCount;i++){
							    	if(i == lineCount - 1){
							    		helpLines[i] = new StringBuffer(helpText.substring(i*4, textLength));
							    	}
							    	else{
							    		helpLines[i] = new StringBuffer(helpText.substring(i*4, (i+1)*4));
							    	}
							    }
							    
							    menuItems = helpLines;
							    
							    int confirmWidth = 114;
							    int confirmHeight = 98;
							    int confirmX = (screenWidth - confirmWidth) / 2;
							    int confirmY = (screenHeight - confirmHeight) / 2;
							    
							    backGraphics.setClip(confirmX, confirmY - 6, confirmWidth, confirmHeight+12);						
								drawButton(backGraphics, confirmX, confirmY - 6, confirmWidth, confirmHeight+12, 0);
								backGraphics.setColor(0,0,0);
								backGraphics.fillRect(confirmX + 40, confirmY + 23, 69, 53);
								backGraphics.setColor(255,255,255);
								backGraphics.drawRect(confirmX + 40, confirmY + 23, 69, 53);
								backGraphics.drawLine(confirmX + 0, confirmY + 20, confirmX + confirmWidth, confirmY + 20);
								drawButton(backGraphics, confirmX + 22, confirmY - 3, 87, 21, 2);
								drawButton(backGraphics, confirmX + 4, (confirmY + confirmHeight) - 19, confirmWidth - 8, 21, 1);
									
								drawIcon(backGraphics,mode,((screenWidth - confirmWidth) / 2) + 2,((screenHeight - confirmHeight) / 2) + 2);
									
								int stripWidth = (screenWidth - font.stringWidth(labels[0].toString())) - 23;
							    // The strip width is rounded down to a multiple of 16 and
							    // the leftover is centred. stripWidth 100 gives a 96 px strip
							    // starting at 2 + 6 = 8.
							    int stripX = ((stripWidth - (stripWidth/16*16)) / 2) + 6;
							    
							    backGraphics.setClip(stripX , (screenHeight - 32) + 10, (stripWidth/16*16), 16);
							    backGraphics.drawImage(
								    		iconSheet, 
								    		stripX + toolbarScroll,
								    		(screenHeight - 32) + 10,
								    		anchorFlags); 
								    		
							    		// Extra icon sheet copies sit 128 px apart and are drawn only
							    		// when they land near the strip.
							    		int leftX = toolbarScroll + 128;
							    		if(leftX > stripX-128 && leftX < stripX-2+stripWidth){
								    		backGraphics.drawImage(
								    		iconSheet, 
								    		stripX + leftX,
								    		(screenHeight - 48) + 10,
								    		anchorFlags);
								    	}
								    	int rightX = leftX + 128; 
								    	if(rightX > stripX-128 && rightX < stripX-2+stripWidth){
								        	 backGraphics.drawImage(
								    		iconSheet, 
								    		stripX + rightX,
								    		(screenHeight - 64) + 10,
								    		anchorFlags); 
								    	} 
							     	
							  break update;
							}
						    
							case 16:
							case 17:{
								selectedIndex = 0;
								// Screen 17 makes the frame 17 px taller to hold the bottom
								// button.
								int extraHeight = (screenState==17)? 17 : 0;
								
								int cellSize;
								// Cell size follows the width when the screen is narrower than its
								// height minus 16, otherwise the height. mapWidth and mapHeight
								// must be nonzero. On 176x208 with a 32x32 map this gives 176/32 =
								// 5.
								if(screenWidth < screenHeight-16){
									cellSize = screenWidth / mapWidth; 
								}
								else{
									cellSize = (screenHeight-16) / mapHeight;
								}
								
								
								// Centres the map inside a 3 px border; with the 5 px cells above,
								// (176 - 6 - 160)/2 = 5.
								int xOffset = (screenWidth - 6  - (mapWidth * cellSize)) / 2;
								int yOffset = (screenHeight - 6 - (mapHeight * cellSize)) / 2; 	
								
								drawButton(
										backGraphics, 
										xOffset - 4,
										yOffset - 25,
										(mapWidth*cellSize) + 12,
										(mapHeight*cellSize) + 32 + extraHeight,
										0);
								
								drawButton(
										backGraphics, 
										xOffset + 2,
										yOffset - 21,
										(mapWidth*cellSize),
										17,
										2);								
								
								if(screenState==17){								
									drawButton(
											backGraphics, 
											xOffset + 2,
											yOffset + 4 + (mapHeight*cellSize),
											(mapWidth*cellSize),
											17,
											1);
								}
								
								xOffset += 3;
								yOffset += 3;		
								
								backGraphics.setClip(xOffset, yOffset, (mapWidth*cellSize), (mapHeight*cellSize));
								
								byte tileNo=-1;
								for(int y = 0; y < mapHeight; y++){
									for(int x = 0; x < mapWidth; x++){	
										
										tileNo = tileTypes[y][x];
										
										// Colours each cell by tile number range; 20, 21, 39-52
										// and 57 upward draw black.
										if(tileNo == 1 || tileNo == 2){
											//草地
											backGraphics.setColor(0, 120, 0);
										}
										else if(tileNo > 2 && tileNo < 20){
											//水
											backGraphics.setColor(0, 0, 150);
										}
										else if(tileNo > 21 && tileNo < 29){
											//路
											backGraphics.setColor(200, 200, 200);	
										}
										else if(tileNo > 28 && tileNo < 33){
											//樹林
											backGraphics.setColor(0, 100, 0);	
										}
										else if(tileNo > 52 && tileNo < 57){
											//城鎮
											backGraphics.setColor(255, 0, 0);
										}
										else if(tileNo > 32 && tileNo < 35){
											backGraphics.setColor(20, 125, 200);	
										}
										else if(tileNo > 34 && tileNo < 37){
											//沙漠
											backGraphics.setColor(125, 125, 125);									
										}
										else if(tileNo > 36 && tileNo < 39){
											//山
											backGraphics.setColor(128, 64, 0);	
										}
										else{
											//黑色
											backGraphics.setColor(0, 0, 0);		
										}						
										
										backGraphics.fillRect(
										xOffset + (x * cellSize),
										yOffset + (y * cellSize), 
										cellSize, cellSize);
									}
								}	
								
								break update;
							}
								
							case 18:
								break;
								
							case 19:{
								selectedIndex = 0;
							
								int confirmY = (screenHeight - 180) / 2;
								int confirmX = (screenWidth - 124) / 2;
							    
								drawButton(backGraphics, confirmX, confirmY, 124, 176, 0);
								drawButton(backGraphics, confirmX + 8, confirmY + 5, 48, 17, 2);
								drawButton(backGraphics, confirmX + 8, confirmY + 27, 102, 120, 1);
								
								break update;
							}
							
							case 20:{
								selectedIndex = 0;
								int confirmY = (screenHeight - 180) / 2;
								int confirmX = (screenWidth - 118) / 2;
							  
								drawButton(backGraphics, confirmX, confirmY, 118, 59, 0);
								drawButton(backGraphics, confirmX, confirmY + 60, 118, 59, 0);
								drawButton(backGraphics, confirmX, confirmY + 120, 118, 59, 0);
								drawButton(backGraphics, confirmX + 42, confirmY + 5, 64, 17, 2);
								drawButton(backGraphics, confirmX + 42, confirmY + 65, 64, 17, 2);
								drawButton(backGraphics, confirmX + 42, confirmY + 125, 64, 17, 2);	
								drawButton(backGraphics, confirmX + 10, confirmY + 24, 96, 30, 1);						
								drawButton(backGraphics, confirmX + 10, confirmY + 84, 96, 30, 1);						
								drawButton(backGraphics, confirmX + 10, confirmY + 144, 96, 30, 1);	
								
								// Each 26x8 clip shows the part of iconSheet that starts 36 px
								// from its left and 32 px from its top.
								backGraphics.setClip(confirmX + 10, confirmY + 10, 26, 8);
								backGraphics.drawImage(
			    					iconSheet,
			    					confirmX - 26,
			    					(confirmY + 10) - 32,
			    					anchorFlags);
			    				
			    				backGraphics.setClip(confirmX + 10, confirmY + 70, 26, 8);
								backGraphics.drawImage(
			    					iconSheet,
			    					confirmX - 26,
			    					(confirmY + 70) - 32,
			    					anchorFlags);
								
								backGraphics.setClip(confirmX + 10, confirmY + 130, 26, 8);
								backGraphics.drawImage(
			    					iconSheet,
			    					confirmX - 26,
			    					(confirmY + 130) - 32,
			    					anchorFlags);
								
								scrollOffset = 0;
								tickerStopIndex = 0;
							
								break update;
							}
								
							case 21:{
								selectedIndex = 0;
								int confirmY = (screenHeight - 180) / 2;
								int confirmX = (screenWidth - 118) / 2;
							  
								drawButton(backGraphics, confirmX, confirmY, 118, 60, 0);
								drawButton(backGraphics, confirmX+8, confirmY+5, 48, 17, 2);
								drawButton(backGraphics, confirmX+8+56, confirmY+5, 48, 17, 2);
							
								drawButton(backGraphics, confirmX+8, confirmY+24, 48, 30, 1);
								drawButton(backGraphics, confirmX+8+56, confirmY+24, 48, 30, 1);
								
								confirmY += 60;
								drawButton(backGraphics, confirmX, confirmY, 118, 60, 0);
								drawButton(backGraphics, confirmX+8, confirmY+5, 48, 17, 2);
								drawButton(backGraphics, confirmX+8+56, confirmY+5, 48, 17, 2);
							
								drawButton(backGraphics, confirmX+8, confirmY+24, 48, 30, 1);
								drawButton(backGraphics, confirmX+8+56, confirmY+24, 48, 30, 1);	
								break update;
							}
							
							case 22:{
								selectedIndex = 0;
								int confirmY = (screenHeight - 180) / 2;
								int confirmX = (screenWidth - 118) / 2;
							  
								drawButton(backGraphics, confirmX, confirmY, 118, 81, 0);
								drawButton(backGraphics, confirmX+8, confirmY+5, 48, 17, 2);
								drawButton(backGraphics, confirmX+8+56, confirmY+5, 48, 17, 2);
							
								drawButton(backGraphics, confirmX+8, confirmY+24, 48, 30, 1);
								drawButton(backGraphics, confirmX+8+56, confirmY+24, 48, 30, 1);
								
								drawButton(backGraphics, confirmX+8+26, confirmY+52+6, 78, 18, 1);							

								break update;
							}
								
							case 23:
								// Falls through to the shared dialog frame with five rows.
								dialogRows = 5;
								wrapDialogText = true;
								loadText(28);
								break;
								
							case 24:{
								int panelWidth = 136;
								int panelHeight = 134;
								int panelX = (screenWidth - panelWidth) / 2;
							    int panelY = (screenHeight - panelHeight) / 2;
							    drawButton(backGraphics, panelX, panelY, panelWidth, panelHeight, 0);
								drawButton(
										backGraphics, 
										panelX + 4,
										panelY + 4,
										panelWidth - 8,
										20,
										2);			
								drawButton(
										backGraphics, 
										panelX + 4,
										panelY + 26,
										panelWidth - 8,
										(panelHeight - 27),
										1);
											
								// selectedIndex is not reset on this screen, so it picks which
								// page is drawn: 0 shows the counts, 1 shows the chart.
								switch(selectedIndex){
									case 0:
										loadText(24);
										// Relies on menuItems holding at least 52 entries after
										// loadText(24).
										menuItems[50].append(truckCount);		
										menuItems[51].append(roadTilesBuilt);			
										dialogRows = 3;
										break;
									case 1:
										int chartHeight = 40;
										int axis = panelY + panelHeight - 10;
										
										backGraphics.setColor(255, 255, 255);
										
										backGraphics.drawLine(panelX + 8, panelY + panelHeight - 10, panelX + 8, panelY + panelHeight - 90);
										backGraphics.drawLine(panelX + 8, axis, panelX + 100, axis);
										backGraphics.drawLine(panelX + 8, axis - chartHeight, panelX + 100, axis - chartHeight);
										
										// Draws one segment per month from slot x-1 to slot x, 2
										// px apart, up to slot 49. Values are divided by 16, so
										// 320 plots 20 px above its axis. Expenses are drawn 40 px
										// higher than balanceHistory.
										for(int x=1;x <= (monthCount < 49? monthCount : 49); x++){
											int drawX = panelX + 6 + (x * 2);
											backGraphics.setColor(0, 255, 0);
											backGraphics.drawLine(drawX, axis - (balanceHistory[x-1]/16), drawX + 2, axis - (balanceHistory[x]/16));
									 		backGraphics.setColor(255, 0, 0);
									 		backGraphics.drawLine(drawX, axis - chartHeight - (expenseHistory[x-1]/16), drawX + 2, axis - chartHeight - (expenseHistory[x]/16));	
									 	}
										break;
									default:
										break;
								}
			
								break update;
							}
								
							default:
								break update;
						}
						
						lastIncomeTime = 0;
						
						selectedIndex = 0;
						int confirmWidth = 134;
						// Each row adds 17 px, capped at 160. 4 rows give 93, 7 rows give 144, and
						// 9 rows would give 178, which is cut to 160.
						int confirmHeight = 25 + (dialogRows * 17);// base + 17 for each row
						if((confirmHeight) > 160){
							confirmHeight = 160;
						}
					    int confirmX = (screenWidth - confirmWidth) / 2;
					    int confirmY = (screenHeight - confirmHeight) / 2;

					    drawButton(backGraphics, confirmX, confirmY, confirmWidth, confirmHeight, 0);
					    drawButton(backGraphics, confirmX + 4, confirmY + 4, confirmWidth - 8, 20, 2);
					}
					else if((heldKey != 0 || actionIndex != 0) && (currentTime - lastInputTime) > 360){// Process input
						handleInput();
						
						lastInputTime=currentTime;
						
						if(finished == false){
							// Backdating lastRepaint by 42 ms makes the 32 ms check at the bottom
							// of the loop pass on this same iteration, forcing an immediate
							// redraw.
							lastRepaint = (currentTime - 32L - 10L);
						}// Redraw dialog box
					}
				}
				else{
					if(finished == true && (heldKey != 0 || actionIndex != 0) && (currentTime - lastInputTime) > 90){// Process input
						lastInputTime=currentTime;
						processInput();
					}
					
					// processInput above may have changed screenState, so it is checked again even
					// though this branch is only entered on screen 7.
					if(screenState == 7){
						finished = true;
						Mover truck = null;
						if(dragActive == false){
							// Update trucks
							if(truckCount > 0){
								for(int truckNo = 0; truckNo < truckCount; truckNo++){
									truck = trucks[truckNo];
									if(truck != null){
										// A truck steps once every 10*speedDelay ms times
										// (stepDelay plus one for each filled cargo slot).
										// speedDelay 10, stepDelay 3 and two cargos give 100*5 =
										// 500 ms.
										int delay = 10 * speedDelay;
										int steps = truck.stepDelay + (truck.cargo1Type > -1 ? 1 : 0);
										int extraStep = truck.cargo2Type > -1 ? 1 : 0;
										if(System.currentTimeMillis() - truck.lastStepTime > delay * (steps + extraStep)){
											switch(truck.state){
												case 2:
													// Loading happens on the first step after arrival.
													// The break below keeps the truck from also moving
													// in that step.
													if(truck.loadPending){
														truck.loadPending = false;
														int cost = 0;
														// Changing truck type charges the listed price and
														// sets the new step delay. A type outside 0-3 costs
														// 0 and keeps the old delay.
														if(truck.nextType != truck.type){
															truck.type = truck.nextType;
															switch(truck.type){
																case 0:
																	cost = 1200;
																	truck.stepDelay = 3;
																	break;
																case 1:
																	cost = 1500;
																	truck.stepDelay = 7;
																	break;
																case 2:
																	cost = 1500;
																	truck.stepDelay = 3;
																	break;
																case 3:
																	cost = 2500;
																	truck.stepDelay = 1;
																	break;
																default:
																	break;
															}
															chargeCost(cursorRow, cursorCol, cost);
														}
														// Each newly chosen cargo that differs from the old
														// one costs 500, so two changes cost 1000; clearing
														// a slot to -1 is free.
														int cargoChanges = 0;
														if(truck.nextCargo1Type != -1 && truck.nextCargo1Type != truck.cargo1Type){
															cargoChanges++;
														}
														if(truck.nextCargo2Type != -1 && truck.nextCargo2Type != truck.cargo2Type){
															cargoChanges++;
														}
														truck.cargo1Type = truck.nextCargo1Type;
														truck.cargo2Type = truck.nextCargo2Type;
														// Keeps a lone cargo in slot 1.
														if(truck.cargo1Type == -1 && truck.cargo2Type != -1){
															truck.cargo1Type = truck.cargo2Type;
															truck.cargo2Type = -1;
														}
														if(cargoChanges != 0){
															chargeCost(cursorRow + 1, cursorCol, cargoChanges * 500);
														}
														byte townIndex = findCityAt(truck.tileY, truck.tileX);
														// take cargo from the town's stock
														switch(truck.cargo1Type){
															case 0:
																truck.cargo1Amount = (byte) (cities[townIndex].oreStock > 0 ? 1 : 0);
																cities[townIndex].oreStock -= truck.cargo1Amount;
																break;
															case 1:
																truck.cargo1Amount = (byte) (cities[townIndex].timberStock > 5 ? 6 : cities[townIndex].timberStock);
																cities[townIndex].timberStock -= truck.cargo1Amount;
																break;
															case 2:
																truck.cargo1Amount = (byte) (cities[townIndex].fishStock > 0 ? 1 : 0);
																cities[townIndex].fishStock -= truck.cargo1Amount;
																break;
															case 3:
																truck.cargo1Amount = (byte) (cities[townIndex].mailStock > 9 ? 10 : cities[townIndex].mailStock);
																cities[townIndex].mailStock -= truck.cargo1Amount;
																break;
															case 4:
																truck.cargo1Amount = (byte) (cities[townIndex].goodsStock > 11 ? 12 : cities[townIndex].goodsStock);
																cities[townIndex].goodsStock -= truck.cargo1Amount;
																break;
															default:
																if(truck.type == 0){
																	truck.cargo1Amount = (byte) (cities[townIndex].passengerStock > 9 ? 10 : cities[townIndex].passengerStock);
																	cities[townIndex].passengerStock -= truck.cargo1Amount;
																}
																break;
														}
														// The second slot never carries passengers.
														switch(truck.cargo2Type){
															case 0:
																truck.cargo2Amount = (byte) (cities[townIndex].oreStock > 0 ? 1 : 0);
																cities[townIndex].oreStock -= truck.cargo2Amount;
																break;
															case 1:
																truck.cargo2Amount = (byte) (cities[townIndex].timberStock > 5 ? 6 : cities[townIndex].timberStock);
																cities[townIndex].timberStock -= truck.cargo2Amount;
																break;
															case 2:
																truck.cargo2Amount = (byte) (cities[townIndex].fishStock > 0 ? 1 : 0);
																cities[townIndex].fishStock -= truck.cargo2Amount;
																break;
															case 3:
																truck.cargo2Amount = (byte) (cities[townIndex].mailStock > 9 ? 10 : cities[townIndex].mailStock);
																cities[townIndex].mailStock -= truck.cargo2Amount;
																break;
															case 4:
																truck.cargo2Amount = (byte) (cities[townIndex].goodsStock > 11 ? 12 : cities[townIndex].goodsStock);
																cities[townIndex].goodsStock -= truck.cargo2Amount;
																break;
															default:
																break;
														}
														break;
													}
													// random event while the truck sits exactly on a tile
													if(truck.posX % 16 == 0 && truck.posY % 16 == 0 && randomBelow(100) < 3
															&& randomBelow(truck.stepDelay * 20) == 0){
														truck.state = 4;
														screenState = 18;
														finished = false;
														dialogRows = 4;
														loadText(2);
														menuItems[2].append(cities[truck.route[truck.stopIndex]].name);
														// returnScreen is the screen the timed dialog moves to
														// afterwards.
														returnScreen = 7;
														truck.state = 4;
														break;
													}
													truck.update();
													break;
												case 3:
													if(truck.arrived){
														truck.arrived = false;
														truck.loadPending = true;
														// Report lines 50-58 keep only their first character
														// before the new figures are appended.
														for(int line = 50; line < 59; line++){
															int length = labels[line].length();
															if(length > 1){
																labels[line].delete(1, length);
															}
														}
														int income = 0;
														labels[50] = new StringBuffer();
														labels[50].append(cities[findCityAt(truck.tileY, truck.tileX)].name);
														
														byte amount = getSupplyAmount(truckNo, 0);
														cities[findCityAt(truck.tileY, truck.tileX)].oreDelivered += amount;
														// Income per unit is ore 20, timber 2, fish 10,
														// mail 1, goods 2 and passengers 1. The report
														// shows each value times 50, so 6 timber (income 12)
														// shows as 600.
														int value = amount * 20;
														income += value;
														labels[51].append(value * 50);
														
														amount = getSupplyAmount(truckNo, 1);
														cities[findCityAt(truck.tileY, truck.tileX)].timberDelivered += amount;
														value = amount * 2;
														income += value;
														labels[52].append(value * 50);
														
														amount = getSupplyAmount(truckNo, 2);
														cities[findCityAt(truck.tileY, truck.tileX)].fishDelivered += amount;
														value = amount * 10;
														income += value;
														labels[53].append(value * 50);
														
														amount = getSupplyAmount(truckNo, 3);
														income += amount;
														labels[54].append(amount * 50);
														
														amount = getSupplyAmount(truckNo, 4);
														cities[findCityAt(truck.tileY, truck.tileX)].goodsDelivered += amount;
														value = amount * 2;
														income += value;
														labels[55].append(value * 50);
														
														amount = getSupplyAmount(truckNo, 5);
														cities[findCityAt(truck.tileY, truck.tileX)].passengersDelivered += amount;
														income += amount;
														labels[56].append(amount * 50);
														
														int loads = 1;
														if(truck.cargo1Type > -1){
															loads++;
														}
														if(truck.cargo2Type > -1){
															loads++;
														}
														truck.cargo1Amount = 0;
														truck.cargo2Amount = 0;
														// loads counts 1 plus each filled slot. Distance 30
														// with two cargos gives 30*3/50 + 1 = 2, and every
														// trip costs at least 1.
														int tripCost = truck.tripDistance * loads / 50 + 1;
														labels[57].append(tripCost * 50);
														int profit = income - tripCost;
														labels[58].append(profit * 50);
														balance += profit;
														// History has 50 slots; profit goes to slot
														// monthCount+1, capped at 49.
														balanceHistory[monthCount < 49 ? monthCount + 1 : 49] += profit;
														dialogRows = 7;
														lastIncomeTime = currentTime;
														break;
													}
													if(truck.route.length > 0){
														// Clamps the index if the route has become shorter
														// than the saved position.
														if(truck.stopIndex >= truck.route.length){
															truck.stopIndex = (byte) (truck.route.length - 1);
														}
														byte fromTown = truck.route[truck.stopIndex];
														byte toTown = fromTown;
														int skipped = 0;
														// advance to the next stop that is a different town
														for(; fromTown == toTown && skipped < truck.route.length - 1; toTown = truck.route[truck.stopIndex]){
															skipped++;
															truck.stopIndex++;
															if(truck.stopIndex == truck.route.length){
																truck.stopIndex = 0;
															}
														}
														// A route with only one distinct town leaves the
														// truck where it is, still in state 3.
														if(toTown == fromTown){
															break;
														}
														int fromRow = cities[fromTown].depotRow;
														int fromCol = cities[fromTown].depotCol;
														if(skipped < truck.route.length){
															truck.targetRow = cities[toTown].depotRow;
															truck.targetCol = cities[toTown].depotCol;
															truck.tileY = fromRow;
															truck.tileX = fromCol;
															// Pixel position is the tile index times 16.
															truck.posX = fromCol * 16;
															truck.posY = fromRow * 16;
															truck.targetCity = toTown;
															truck.originCity = fromTown;
															truck.state = 2;
															// Trip distance is in tiles: row difference plus
															// column difference.
															truck.tripDistance = Math.abs(cities[toTown].depotRow - cities[fromTown].depotRow)
																	+ Math.abs(cities[toTown].depotCol - cities[fromTown].depotCol);
															break;
														}
														truck.state = 1;
													}
													break;
												default:
													break;
											}
											// lastStepTime is reset only when a step has run.
											truck.lastStepTime = System.currentTimeMillis();
										}
									}
								}
							}
							
							// A month lasts speedDelay*15000 ms, which is 150 s at speedDelay 10.
							if(System.currentTimeMillis() - monthStartTime > speedDelay * 15000){
								for(int townNo = cityCount - 1; townNo > -1; townNo--){
									cities[townNo].update();
								}
								monthCount++;
								// Slot 49 is reused for every month after the 49th.
								balanceHistory[monthCount < 49 ? monthCount : 49] = (int) balance;
								monthStartTime = System.currentTimeMillis();
							}
							
							// 0: running, 1: mission complete, 2: bankrupt, 3: out of time
							int result = 0;
							// Order matters: a met mission later overwrites this with 1, and
							// running out of months overwrites it with 3. So result 2 only stands
							// while time remains and the mission is unmet.
							if(balance < -20L){
								result = 2;
							}
							// The mission can be met only while monthCount is below monthLimit;
							// once it is reached, the result is out of time.
							if(monthCount < monthLimit){
								switch(missionIndex){
									case 0:
										if(cities[0].fishDelivered > 19 && cities[0].goodsDelivered > 19){
											result = 1;
										}
										break;
									case 1:
										if(cities[0].population >= 50000L && cities[0].goodsDelivered > 10 && cities[1].goodsDelivered > 10
												&& cities[2].goodsDelivered > 10 && cities[3].goodsDelivered > 10
												&& cities[4].goodsDelivered > 10){
											result = 1;
										}
										break;
									case 2:
										if(connected[0][1] && connected[0][1] && connected[0][2] && connected[0][3] && connected[1][2]
												&& connected[1][3] && connected[2][3] && cities[0].postCount > 0 && cities[1].postCount > 0
												&& cities[2].postCount > 0 && cities[3].postCount > 0){
											result = 1;
										}
										break;
									case 3:
										if(balance > 1000L){
											result = 1;
										}
										break;
									case 4:
										if(truckCount > 24){
											result = 1;
										}
										break;
									case 5:
										if(roadTilesBuilt > 100 && cities[0].fishDelivered > 9 && cities[1].fishDelivered > 9
												&& cities[0].timberDelivered > 9 && cities[1].timberDelivered > 9){
											result = 1;
										}
										break;
									case 6:
										if(cities[0].postCount > 0 && cities[1].postCount > 0 && cities[2].postCount > 0 && cities[3].postCount > 0 && cities[4].postCount > 0
												&& cities[0].workshopCount > 0 && cities[1].workshopCount > 0 && cities[2].workshopCount > 0
												&& cities[3].workshopCount > 0 && cities[4].workshopCount > 0
												&& cities[0].houseCount > 4 && cities[1].houseCount > 4 && cities[2].houseCount > 4 && cities[3].houseCount > 4 && cities[4].houseCount > 4){
											result = 1;
										}
										break;
									case 7:
										// Because && binds tighter than ||, completion is blocked
										// whenever all four towns are at or below the threshold in
										// any one category. The mission needs some town above 49
										// timber, some town above 9 fish and some town above 49
										// passengers.
										if(cities[0].timberDelivered <= 49 && cities[1].timberDelivered <= 49 && cities[2].timberDelivered <= 49 && cities[3].timberDelivered <= 49
												|| cities[0].fishDelivered <= 9 && cities[1].fishDelivered <= 9
												&& cities[2].fishDelivered <= 9 && cities[3].fishDelivered <= 9
												|| cities[0].passengersDelivered <= 49 && cities[1].passengersDelivered <= 49
												&& cities[2].passengersDelivered <= 49 && cities[3].passengersDelivered <= 49){
											break;
										}
										result = 1;
										break;
									default:
										break;
								}
							}
							else{
								result = 3;
							}
							if(result != 0){
								screenState = 18;
								finished = false;
								dialogRows = 4;
								returnScreen = 3;
								// The finished mission's saved game is deleted before the result dialog is set up.
								deleteStore("TT_Da");
								noSavedGame = true;
								wrapDialogText = true;
								switch(result){
									case 1:
										dialogRows = 4;
										loadText(3);
										// Addition binds tighter than shift, so mission n sets bit
										// n+1; mission 0 sets value 2, mission 3 sets 16.
										achievements |= 1 << missionIndex + 1;
										returnScreen = 11;
										break;
									case 2:
										dialogRows = 4;
										loadText(4);
										break;
									case 3:
										dialogRows = 5;
										loadText(5);
										break;
									default:
										break;
								}
							}
						}
					}
					else{
						// Off the map screen, force a repaint on this iteration the same way.
						lastRepaint = (currentTime - 32L - 10L);
					}
				}
			}
			
			// Redraws at most about every 32 ms; the map is drawn to the back buffer only on
			// screen 7.
			if(currentTime - lastRepaint > 32L){
				if(screenState == 7){
					renderGrid(backGraphics);
				}
				repaint();
				serviceRepaints();
				lastRepaint = currentTime;
			}
			// Sleeps about 16 ms per loop; an interrupt is ignored.
			Thread.yield();
			try{
				Thread.sleep(16L);
			}
			catch(Exception e){}
		}
		
		// Drops the large references before handing over to destroyApp.
		font = null;
		random = null;
		tileTypes = null;
		tileFlags = null;
		backBuffer = null;
		backGraphics = null;
		tileImage = null;
		spriteSheet = null;
		menuItems = null;
		tycoon.destroyApp(true);
	}

/**
 * Returns whether the current mode may act on the tile at row, col, and sets buildingSize to the
 * footprint that mode needs. The caller must keep row and col inside the map.
 */
private static final boolean canBuildAt(int row, int col) {
	boolean result = false;
	switch (mode ) {
	case 0:
		result = true;
		break;

        case 4:
            if (tileFlags[row][col] != 0 && tileFlags[row][col] != 8
                    && (tileTypes[row][col] < 3 || tileTypes[row][col] > 19)) {
                result = true;
                break;
            }

            if (tileTypes[row][col] > 28 && tileTypes[row][col] < 33) {
                result = true;
                break;
            }

            if (tileTypes[row][col] > 36 && tileTypes[row][col] < 39) {
                result = true;
                break;
            }

            if (tileTypes[row][col] > 2 && tileTypes[row][col] < 9) {
                result = true;
            }
            break;

        case 5:
        case 8:
        case 13:
        case 14:
            buildingSize = 4;
            break;

        case 6:
            buildingSize = 1;
            break;

        case 7:
            if (tileFlags[row][col] == 11) {
                result = true;
            }
            // Size 9 has no case in the footprint switch below, so mode 7 passes only through the
            // flag 11 test.
            buildingSize = 9;
            break;

        case 9:
        case 10:
        case 11:
        case 12:
            buildingSize = 2;
            break;

        default:
            break;
    }

    // Modes 5 to 14 need their anchor tile to be type 1 or 2. Size 2 also checks the tile to the
    // right, and size 4 checks a 2x2 block to the right and below.
    if (mode > 4 && mode < 15) {
        if (tileTypes[row][col] == 1 || tileTypes[row][col] == 2) {
            switch (buildingSize) {
            case 1:
                result = true;
                break;

            case 2:
                if (col + 1 < mapWidth && (tileTypes[row][col + 1] == 1 || tileTypes[row][col + 1] == 2)) {
                    result = true;
                    if (mode == 10) {
                        result = hasAdjacentTile(row, col, 9);
                    }
                    else if (mode == 12){
                        result = hasAdjacentTile(row, col, 11);
                    }
                }
                break;
            case 4:
                if (mode != 11 &&
                    col + 1 < mapWidth &&
                    (tileTypes[row][col + 1] == 1 || tileTypes[row][col + 1] == 2) &&
                    row + 1 < mapHeight &&
                    (tileTypes[row + 1][col] == 1 || tileTypes[row + 1][col] == 2) && (tileTypes[row + 1][col + 1] == 1 || tileTypes[row + 1][col + 1] == 2)) {
                    result = true;
                }
                break;
            default:
                break;
            }
        }

        // This can overturn a true result from the size check: mode 11 also needs a neighbour of
        // kind 10.
        if (mode == 11 &&
            tileTypes[row][col] < 22 &&
            tileTypes[row][col] != 15 &&
            col < (mapWidth - 1) &&
            tileTypes[row][col + 1] < 22 && tileTypes[row][col + 1] != 15) {
            result = result && hasAdjacentTile(row, col, 10);
        }

        if(mode ==6){
        buildingSize = 1;
        }
    }
    else {
        buildingSize = 1;
    }

    return result;
}

// Looks around a two-tile-wide footprint for a tile whose type lies in the range selected by kind.
private static final boolean hasAdjacentTile(int row, int col, int kind) {
    boolean result = false;
    int minType = 0;
    int maxType = 0;

    switch (kind) {
    case 9:
        minType = 28;
        maxType = 33;
        break;

    case 10:
        minType = 2;
        maxType = 22;
        break;

    case 11:
        minType = 32;
        maxType =35 ;
        break;

    default:
        break;
    }

    // The ranges are exclusive, so kind 9 matches types 29 to 32, kind 10 matches 3 to 21 and kind
    // 11 matches 33 to 34. Any other kind matches nothing. The scan box is clamped to the map,
    // e.g. with mapWidth 10 and col 8 the columns run from 7 to 9.
    int scanCol = col > 0 ? col - 1 : 0;
    for (; scanCol <= ( col < mapWidth - 2 ? col + 2 : mapWidth - 1); scanCol++) {
        int scanRow = row > 0 ? row - 1 : 0;
        for (; scanRow <= ( row < mapHeight - 1 ? row + 1 : mapHeight - 1); scanRow++) {
            // The 0xFF mask reads a negative byte as 128 to 255. The footprint's own two tiles are
            // skipped.
            if ((tileTypes[scanRow][scanCol] & 0xFF) > minType &&
                (tileTypes[scanRow][scanCol] & 0xFF) < maxType &&
                (row != scanRow || (scanCol != col && scanCol != col + 1)))
            {
            	result = true;
                break;
            }
        }
    }

    return result;
}

    private static final byte findCityAt(int row, int col) {
        byte index = 0;
        City city = null;

        // Searches from the last city down, so later cities win where bounds overlap. A miss
        // returns 0, the same as a hit on city 0.
        int candidate = cityCount - 1;
        for (; candidate > -1; candidate--) {
            city = cities[candidate];
			if (col >= city.startCol && col < city.endCol && row >= city.startRow && row < city.endRow) {
				index = (byte) candidate;
				break;
			}
		}

		return index;
	}

	// Stores the cost label in a free event slot and charges the cost to the balance.
	private static final void chargeCost(int row, int col, int cost) {
		int slot = 0;
		while (slot < 20) {

			if (eventActive[slot]) {
				slot++;
				continue;
			}
			// Each stored label flips the shift. A label in the same column as the previous slot undoes
			// the flip.
			eventRaised = !eventRaised;
			eventTimes[slot] = currentTime;
			eventCosts[slot] = cost;
			eventX[slot] = col * 16 - 16;
			if (slot > 0 && eventX[slot - 1] == eventX[slot]) {
				eventRaised = !eventRaised;
			}
			eventY[slot] = row * 16 - (eventRaised ? 16 : 0);
			eventActive[slot] = true;
			break;
		}

		    // The charge is cost/50 rounded down, so 120 costs 2 and 49 costs 0. It is charged
		    // even when all 20 slots are busy.
		    balance -= cost/50;
		    expenseHistory[monthCount < 49 ? monthCount + 1 : 49] += cost / 50;
		    // lowBalanceWarned makes this run once until the balance goes positive again.
		    if (!lowBalanceWarned && balance <= 0) {
		    	lowBalanceWarned = true;
		    	finished = false;
		    	screenState = 18;
		    	returnScreen = 7;
		    	wrapDialogText = true;
		    	loadText(32);

			}

			if (balance > 0) {
				lowBalanceWarned = false;
			}
		}

    /**
     * Applies the latest key press: the 0 key, the tool-list key and the closing keys change the
     * screen, direction keys move the cursor and extend a dragged road, and FIRE acts according to
     * the current mode.
     */
    private static final void processInput() {
        City city = null;
        Mover truck = null;
        // set when a direction key keeps acting on the next frame
        int keepAction = 0;
        int truckHere = 0;
        showIntro = false;
        if (heldKey != -7 && heldKey != -11) {
            if (heldKey == -6) {
                if (dragActive) {
                    // Opening the tool list ends any road drag before the mode can change.
                    connectSelectedTiles();
                }
                // bulldozing or road building may have changed which cities are linked
                if (mode == 4 || mode == 6) {
                    // City links are rebuilt from scratch after clearing or road building, because
                    // a removed road can break a link that the old matrix would still show.
                    for (int from = cityCount - 1; from > -1; from--) {
                        for (int to = cityCount - 1; to > -1; to--) {
                            connected[from][to] = false;
                        }
                    }
                    for (int index = cityCount - 1; index > -1; index--) {
                        city = cities[index];
                        if (city.hasDepot) {
                            // originCity and firstOnly are reset before each depot's trace, so
                            // one city's result does not carry into the next.
                            originCity = (byte) index;
                            firstOnly = false;
                            setRouteOwner(city.depotRow, city.depotCol, (byte) 0, (byte) -128);
                            setRouteOwner(city.depotRow, city.depotCol, (byte) 0, (byte) 0);
                        }
                    }
                }
                previousTool = mode;
                int listSpace = screenWidth - font.stringWidth(labels[0].toString()) - 23;
                toolCursorX = mode * 16;
                // This scrolls the tool strip so the current mode stays visible. Cells are 16 pixels
                // wide, so with listSpace 113 the strip shows 113/16 = 7 cells and the cursor may
                // sit at most at (7-1)*16 = 96. Mode 9 gives x 144 and an overflow of 48: the
                // cursor is drawn at 96 and the strip is shifted by -48. Mode 3 gives x 48, no
                // overflow, and an offset of 0.
                toolbarScroll = toolCursorX - (listSpace / 16 - 1) * 16;
                if (toolbarScroll > 0) {
                    toolCursorX -= toolbarScroll;
                    toolbarScroll = -toolbarScroll;
                } else {
                    toolbarScroll = 0;
                }
                screenState = 15;
                finished = false;
                dragActive = false;
            } else if (heldKey == 48) {
                // Key code 48 is the 0 key. It switches to screen 16.
                screenState = 16;
                finished = false;
            } else if (actionIndex != 0) {
                // These are the cursor's pixel positions on screen. The grid offsets are never
                // positive and change here only by whole 16-pixel tiles.
                int screenY = cursorRow * 16 + cameraY;
                int screenX = cursorCol * 16 + cameraX;
                prevRow = cursorRow;
                prevCol = cursorCol;
                // cities[cityIndex] is read for every action below, so findCityAt must return an
                // index from 0 to cityCount-1. Any other value throws here.
                byte cityIndex = findCityAt(cursorRow, cursorCol);
                city = cities[cityIndex];
                // The actionIndex values are the MIDP Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN
                // 6 and FIRE 8.
                switch (actionIndex) {
                    case 1:
                        if (screenY > 0 && !dragActive) {
                            cursorRow--;
                        } else if (screenY > 0 && canBuildAt(cursorRow - 1, cursorCol)) {
                            cursorRow--;
                        }
                        // screenY was taken before the move. The map scrolls one tile when that
                        // position is within 32 pixels of the top and the map is not already at
                        // its top edge (offset 0).
                        if (screenY <= 32 && cameraY < 0) {
                            cameraY += 16;
                        }
                        // Moving up links both ends of the new segment: the old tile gains the
                        // upward bit 16 and the new tile the downward bit 64. Linking, charging
                        // and counting happen only when the cursor really moved, because canBuildAt
                        // may have held it in place.
                        if (dragActive && cursorRow != prevRow) {
                            addRoadLink(prevRow, prevCol, LINK_NORTH);
                            addRoadLink(cursorRow, cursorCol, LINK_SOUTH);
                            linkToDepot(cursorRow, cursorCol);
                            chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                            roadTilesBuilt++;
                        }
                        keepAction = 1;
                        break;
                    case 2:
                        if (screenX > 0 && !dragActive) {
                            cursorCol--;
                        } else if (screenX > 0 && canBuildAt(cursorRow, cursorCol - 1)) {
                            cursorCol--;
                        }
                        if (screenX <= 32 && cameraX < 0) {
                            cameraX += 16;
                        }
                        // Moving left gives the old tile the leftward bit -128 and the new tile
                        // the rightward bit 32.
                        if (dragActive && cursorCol != prevCol) {
                            addRoadLink(prevRow, prevCol, LINK_WEST);
                            addRoadLink(cursorRow, cursorCol, LINK_EAST);
                            linkToDepot(cursorRow, cursorCol);
                            chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                            roadTilesBuilt++;
                        }
                        keepAction = 1;
                        break;
                    case 5:
                        if (screenX < screenWidth - 16 && !dragActive) {
                            cursorCol++;
                        } else if (screenX < screenWidth - 16 && canBuildAt(cursorRow, cursorCol + 1)) {
                            cursorCol++;
                        }
                        // Scrolling right stops once the map's right edge meets the screen's. For
                        // a 40-tile map on a 176-pixel screen the offset never goes below
                        // -40*16+176 = -464.
                        if (screenX >= screenWidth - 48 && cameraX - 16 >= -mapWidth * 16 + screenWidth) {
                            cameraX -= 16;
                        }
                        // Moving right gives the old tile the rightward bit 32 and the new tile
                        // the leftward bit -128.
                        if (dragActive && cursorCol != prevCol) {
                            addRoadLink(prevRow, prevCol, LINK_EAST);
                            addRoadLink(cursorRow, cursorCol, LINK_WEST);
                            linkToDepot(cursorRow, cursorCol);
                            chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                            roadTilesBuilt++;
                        }
                        keepAction = 1;
                        break;
                    case 6:
                        if (screenY < screenHeight - 16 && !dragActive) {
                            cursorRow++;
                        } else if (screenY < screenHeight - 16 && canBuildAt(cursorRow + 1, cursorCol)) {
                            cursorRow++;
                        }
                        if (screenY >= screenHeight - 48 && cameraY - 16 >= -mapHeight * 16 + screenHeight) {
                            cameraY -= 16;
                        }
                        // Moving down gives the old tile the downward bit 64 and the new tile the
                        // upward bit 16.
                        if (dragActive && cursorRow != prevRow) {
                            addRoadLink(prevRow, prevCol, LINK_SOUTH);
                            addRoadLink(cursorRow, cursorCol, LINK_NORTH);
                            linkToDepot(cursorRow, cursorCol);
                            chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                            roadTilesBuilt++;
                        }
                        keepAction = 1;
                        break;
                    case 8:
                        // When no truck stands on the cursor tile, truckHere stays 0 and the
                        // checks below never use truck.
                        for (int index = 0; index < truckCount; index++) {
                            truck = trucks[index];
                            if (truck.tileY == cursorRow && truck.tileX == cursorCol) {
                                truckHere = 1;
                                selectedTruck = (byte) index;
                                break;
                            }
                        }
                        switch (mode) {
                            case 0:
                                if (truckHere != 0) {
                                    if (truck.state == 4) {
                                        screenState = 23;
                                    } else {
                                        screenState = 20;
                                    }
                                    returnScreen = 7;
                                    finished = false;
                                    break;
                                }
                                // The cursor is bounded by the screen, not by the map. On a map
                                // smaller than the screen it can stand past the last row or
                                // column, and this check keeps the tileFlags lookup in range.
                                if (cursorRow < mapHeight && cursorCol < mapWidth) {
                                    finished = false;
                                    screenState = 18;
                                    returnScreen = 7;
                                    switch (tileFlags[cursorRow][cursorCol]) {
                                        case 2:
                                            {
                                                dialogRows = 3;
                                                loadText(14);
                                                menuItems[2].append(city.mailStock);
                                                break;
                                            }
                                        case 3:
                                            {
                                                dialogRows = 3;
                                                loadText(15);
                                                menuItems[2].append(city.timberStock);
                                                break;
                                            }
                                        case 4:
                                            {
                                                dialogRows = 3;
                                                loadText(16);
                                                menuItems[2].append(city.fishStock);
                                                break;
                                            }
                                        case 5:
                                            {
                                                dialogRows = 3;
                                                loadText(17);
                                                menuItems[2].append(city.oreStock);
                                                break;
                                            }
                                        case 6:
                                            {
                                                dialogRows = 5;
                                                loadText(18);
                                                menuItems[2].append(city.goodsStock);
                                                // This uses integer division: a count of 10 with
                                                // oreStock 7 shows 10 - 3 = 7.
                                                menuItems[4].append(city.workshopCount - city.oreStock / 2);
                                                break;
                                            }
                                        case 7:
                                            dialogRows = 1;
                                            loadText(19);
                                            break;
                                        case 8:
                                            dialogRows = 1;
                                            loadText(20);
                                            break;
                                        case 9:
                                            dialogRows = 1;
                                            loadText(21);
                                            break;
                                        case 11:
                                            {
                                                dialogRows = 14;
                                                loadText(13);
                                                menuItems[2].append(city.population);
                                                menuItems[3].append(city.mailStock);
                                                menuItems[4].append(city.goodsStock);
                                                menuItems[5].append(city.timberStock);
                                                menuItems[6].append(city.oreStock);
                                                menuItems[7].append(city.fishStock);
                                                menuItems[10].append(city.timberDelivered);
                                                menuItems[11].append(city.fishDelivered);
                                                menuItems[12].append(city.goodsDelivered);
                                                menuItems[13].append(city.passengersDelivered);
                                                break;
                                            }
                                        default:
                                            {
                                                dialogRows = 7;
                                                loadText(22);
                                                menuItems[0].append(city.name);
                                                menuItems[2].append(city.startCol).append(",").append(city.startRow).append(")\u81f3(")
                                                        .append(city.endCol).append(",").append(city.endRow).append(")");
                                                menuItems[3].append(city.housingCapacity);
                                                menuItems[4].append(city.freeCapacity);
                                                menuItems[6].append(cursorCol);
                                                menuItems[7].append(cursorRow);
                                                // describe the terrain by tile type range
                                                byte tileType = tileTypes[cursorRow][cursorCol];
                                                if (tileType > 0 && tileType < 3) {
                                                    menuItems[8].append(labels[42].toString());
                                                    break;
                                                }
                                                if (tileType > 2 && tileType < 22) {
                                                    menuItems[8].append(labels[43].toString());
                                                    break;
                                                }
                                                if (tileType > 21 && tileType < 29) {
                                                    menuItems[8].append(labels[44].toString());
                                                    break;
                                                }
                                                if (tileType > 28 && tileType < 33) {
                                                    menuItems[8].append(labels[45].toString());
                                                    break;
                                                }
                                                if (tileType > 32 && tileType < 35) {
                                                    menuItems[8].append(labels[46].toString());
                                                    break;
                                                }
                                                if (tileType > 34 && tileType < 37) {
                                                    menuItems[8].append(labels[47].toString());
                                                    break;
                                                }
                                                if (tileType > 36 && tileType < 39) {
                                                    menuItems[8].append(labels[48].toString());
                                                    break;
                                                }
                                                menuItems[8].append(labels[49].toString());
                                                break;
                                            }
                                    }
                                }
                                break;
                            case 4:
                                if (canBuildHere && truckHere == 0) {
                                    // This switch has to run before the tileTypes switch below. It
                                    // reads tileFlags to pick the counter to lower, and the switch
                                    // below zeroes those flags. A road tile is reset to type 1
                                    // here, so it reaches the default of the switch below and
                                    // nothing more is cleared.
                                    switch (tileFlags[cursorRow][cursorCol]) {
                                        case 2:
                                            city.postCount--;
                                            break;
                                        case 3:
                                            city.lumberMillCount--;
                                            break;
                                        case 4:
                                            city.fisheryCount--;
                                            break;
                                        case 5:
                                            city.mineCount--;
                                            break;
                                        case 6:
                                            city.workshopCount--;
                                            break;
                                        case 7:
                                            city.innCount--;
                                            break;
                                        case 8:
                                            break;
                                        case 9:
                                            city.houseCount--;
                                            city.housingCapacity -= 40000L;
                                            break;
                                        case 11:
                                            city.hasDepot = false;
                                            city.depotRow = -1;
                                            city.depotCol = -1;
                                            break;
                                        default:
                                            // removing a road tile: drop the links of the neighbouring roads
                                            if ((tileFlags[cursorRow - 1][cursorCol] & ~0xf) != 0) {
                                                tileFlags[cursorRow - 1][cursorCol] &= ~LINK_SOUTH;
                                                addRoadLink(cursorRow - 1, cursorCol, tileFlags[cursorRow - 1][cursorCol]);
                                            }
                                            if ((tileFlags[cursorRow + 1][cursorCol] & ~0xf) != 0) {
                                                tileFlags[cursorRow + 1][cursorCol] &= ~LINK_NORTH;
                                                addRoadLink(cursorRow + 1, cursorCol, tileFlags[cursorRow + 1][cursorCol]);
                                            }
                                            if ((tileFlags[cursorRow][cursorCol + 1] & ~0xf) != 0) {
                                                // Clearing LINK_WEST removes only the right
                                                // neighbour's link back to the left.
                                                tileFlags[cursorRow][cursorCol + 1] &= ~LINK_WEST;
                                                addRoadLink(cursorRow, cursorCol + 1, tileFlags[cursorRow][cursorCol + 1]);
                                            }
                                            if ((tileFlags[cursorRow][cursorCol - 1] & ~0xf) != 0) {
                                                tileFlags[cursorRow][cursorCol - 1] &= ~LINK_EAST;
                                                addRoadLink(cursorRow, cursorCol - 1, tileFlags[cursorRow][cursorCol - 1]);
                                            }
                                            tileTypes[cursorRow][cursorCol] = 1;
                                            tileFlags[cursorRow][cursorCol] = 0;
                                            break;
                                    }
                                    // clear the remaining tiles of a multi-tile building
                                    switch (tileTypes[cursorRow][cursorCol]) {
                                        case 39:
                                        case 49:
                                        case 53:
                                        case 57:
                                            tileTypes[cursorRow + 1][cursorCol] = 1;
                                            tileFlags[cursorRow + 1][cursorCol] = 0;
                                            tileTypes[cursorRow + 1][cursorCol + 1] = 1;
                                            tileFlags[cursorRow + 1][cursorCol + 1] = 0;
                                        case 43:
                                        case 45:
                                        case 47:
                                        case 61:
                                            tileTypes[cursorRow][cursorCol + 1] = 1;
                                            tileFlags[cursorRow][cursorCol + 1] = 0;
                                        case 27:
                                        case 28:
                                        case 29:
                                        case 30:
                                            tileTypes[cursorRow][cursorCol] = 1;
                                            tileFlags[cursorRow][cursorCol] = 0;
                                            break;
                                        // A top-right corner clears down one row and back one
                                        // column, then falls into the right-half cases, which
                                        // clear the tile to the left and the cursor tile.
                                        case 40:
                                        case 50:
                                        case 54:
                                        case 58:
                                            tileTypes[cursorRow + 1][cursorCol - 1] = 1;
                                            tileFlags[cursorRow + 1][cursorCol - 1] = 0;
                                            tileTypes[cursorRow + 1][cursorCol] = 1;
                                            tileFlags[cursorRow + 1][cursorCol] = 0;
                                        case 44:
                                        case 46:
                                        case 48:
                                        case 62:
                                            tileTypes[cursorRow][cursorCol - 1] = 1;
                                            tileFlags[cursorRow][cursorCol - 1] = 0;
                                            tileTypes[cursorRow][cursorCol] = 1;
                                            tileFlags[cursorRow][cursorCol] = 0;
                                            break;
                                        // Bottom corners clear the row above and their side
                                        // neighbour on their own and end with break, so they never
                                        // fall into the top-corner cases.
                                        case 41:
                                        case 51:
                                        case 55:
                                        case 59:
                                            tileTypes[cursorRow - 1][cursorCol + 1] = 1;
                                            tileFlags[cursorRow - 1][cursorCol + 1] = 0;
                                            tileTypes[cursorRow - 1][cursorCol] = 1;
                                            tileFlags[cursorRow - 1][cursorCol] = 0;
                                            tileTypes[cursorRow][cursorCol + 1] = 1;
                                            tileFlags[cursorRow][cursorCol + 1] = 0;
                                            tileTypes[cursorRow][cursorCol] = 1;
                                            tileFlags[cursorRow][cursorCol] = 0;
                                            break;
                                        case 42:
                                        case 52:
                                        case 56:
                                        case 60:
                                            tileTypes[cursorRow - 1][cursorCol - 1] = 1;
                                            tileFlags[cursorRow - 1][cursorCol - 1] = 0;
                                            tileTypes[cursorRow - 1][cursorCol] = 1;
                                            tileFlags[cursorRow - 1][cursorCol] = 0;
                                            tileTypes[cursorRow][cursorCol - 1] = 1;
                                            tileFlags[cursorRow][cursorCol - 1] = 0;
                                            tileTypes[cursorRow][cursorCol] = 1;
                                            tileFlags[cursorRow][cursorCol] = 0;
                                            break;
                                        default:
                                            break;
                                    }
                                    // Clearing costs buildCosts[4], which is 50. It is charged
                                    // only when canBuildHere holds and no truck stands on the
                                    // tile.
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                }
                                break;
                            case 5:
                                // A city keeps at most one depot. Trying to build where it already
                                // has one only shows a message naming the city.
                                if (!city.hasDepot) {
                                    if (canBuildHere) {
                                        tileTypes[cursorRow][cursorCol] = 53;
                                        tileTypes[cursorRow][cursorCol + 1] = 54;
                                        tileTypes[cursorRow + 1][cursorCol] = 55;
                                        tileTypes[cursorRow + 1][cursorCol + 1] = 56;
                                        tileFlags[cursorRow][cursorCol] = 11;
                                        tileFlags[cursorRow][cursorCol + 1] = 11;
                                        tileFlags[cursorRow + 1][cursorCol] = 11;
                                        tileFlags[cursorRow + 1][cursorCol + 1] = 11;
                                        // link roads that touch the new depot
                                        if ((tileFlags[cursorRow][cursorCol + 2] & ~0xf) != 0) {
                                            addRoadLink(cursorRow, cursorCol + 2, LINK_WEST);
                                        }
                                        if ((tileFlags[cursorRow + 1][cursorCol + 2] & ~0xf) != 0) {
                                            addRoadLink(cursorRow + 1, cursorCol + 2, LINK_WEST);
                                        }
                                        if ((tileFlags[cursorRow + 2][cursorCol] & ~0xf) != 0) {
                                            addRoadLink(cursorRow + 2, cursorCol, LINK_NORTH);
                                        }
                                        if ((tileFlags[cursorRow + 2][cursorCol + 1] & ~0xf) != 0) {
                                            addRoadLink(cursorRow + 2, cursorCol + 1, LINK_NORTH);
                                        }
                                        if ((tileFlags[cursorRow][cursorCol - 1] & ~0xf) != 0) {
                                            addRoadLink(cursorRow, cursorCol - 1, LINK_EAST);
                                        }
                                        if ((tileFlags[cursorRow + 1][cursorCol - 1] & ~0xf) != 0) {
                                            addRoadLink(cursorRow + 1, cursorCol - 1, LINK_EAST);
                                        }
                                        if ((tileFlags[cursorRow - 1][cursorCol] & ~0xf) != 0) {
                                            addRoadLink(cursorRow - 1, cursorCol, LINK_SOUTH);
                                        }
                                        if ((tileFlags[cursorRow - 1][cursorCol + 1] & ~0xf) != 0) {
                                            addRoadLink(cursorRow - 1, cursorCol + 1, LINK_SOUTH);
                                        }
                                        // The depot position is cast to a byte, so it holds rows
                                        // and columns only up to 127.
                                        city.depotRow = (byte) cursorRow;
                                        city.depotCol = (byte) cursorCol;
                                        city.hasDepot = true;
                                        originCity = cityIndex;
                                        firstOnly = false;
                                        // The depot is recorded before tracing, because both
                                        // traces start from depotRow and depotCol.
                                        setRouteOwner(city.depotRow, city.depotCol, (byte) 0, (byte) -128);
                                        setRouteOwner(city.depotRow, city.depotCol, (byte) 0, (byte) 0);
                                        chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                    }
                                    break;
                                }
                                if (canBuildHere) {
                                    screenState = 18;
                                    finished = false;
                                    dialogRows = 4;
                                    loadText(6);
                                    menuItems[3].append(city.name).append(".");
                                    returnScreen = 7;
                                }
                                break;
                            case 6:
                                // The first press starts a road at the cursor and links it both
                                // ways to any road already beside it. The next press while
                                // dragging finishes the road through connectSelectedTiles.
                                if (!dragActive && canBuildHere) {
                                    prevRow = cursorRow;
                                    prevCol = cursorCol;
                                    dragActive = true;
                                    lastInputTime += 200L;
                                    if ((tileFlags[prevRow - 1][prevCol] & ~0xf) != 0) {
                                        addRoadLink(prevRow - 1, prevCol, LINK_SOUTH);
                                        addRoadLink(prevRow, prevCol, LINK_NORTH);
                                    }
                                    if ((tileFlags[prevRow + 1][prevCol] & ~0xf) != 0) {
                                        addRoadLink(prevRow + 1, prevCol, LINK_NORTH);
                                        addRoadLink(prevRow, prevCol, LINK_SOUTH);
                                    }
                                    if ((tileFlags[prevRow][prevCol - 1] & ~0xf) != 0) {
                                        addRoadLink(prevRow, prevCol - 1, LINK_EAST);
                                        addRoadLink(prevRow, prevCol, LINK_WEST);
                                    }
                                    if ((tileFlags[prevRow][prevCol + 1] & ~0xf) != 0) {
                                        addRoadLink(prevRow, prevCol + 1, LINK_WEST);
                                        addRoadLink(prevRow, prevCol, LINK_EAST);
                                    }
                                    linkToDepot(cursorRow, cursorCol);
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                    roadTilesBuilt++;
                                    break;
                                }
                                if (dragActive) {
                                    connectSelectedTiles();
                                }
                                break;
                            case 7:
                                if (truckHere != 0) {
                                    if (truck.state == 4) {
                                        screenState = 23;
                                    } else {
                                        screenState = 20;
                                    }
                                    returnScreen = 7;
                                    finished = false;
                                    break;
                                }
                                // The limit of 127 keeps truckCount and selectedTruck, both bytes,
                                // from overflowing.
                                if (canBuildHere && truckCount < 127) {
                                    // grow the truck array by one
                                    Mover[] oldTrucks = trucks;
                                    truckCount++;
                                    trucks = new Mover[truckCount];
                                    for (int index = 0; index < truckCount - 1; index++) {
                                        trucks[index] = oldTrucks[index];
                                    }
                                    selectedTruck = (byte) (truckCount - 1);
                                    trucks[selectedTruck] = new Mover();
                                    truck = trucks[selectedTruck];
                                    truck.state = 3;
                                    truck.route = new byte[1];
                                    truck.stopIndex = 0;
                                    truck.route[0] = cityIndex;
                                    // A new truck starts on its city's depot tile, with its pixel
                                    // position equal to the tile index times 16.
                                    truck.posY = city.depotRow * 16;
                                    truck.posX = city.depotCol * 16;
                                    truck.tileY = city.depotRow;
                                    truck.tileX = city.depotCol;
                                    truck.type = -1;
                                    truck.nextType = 0;
                                    truck.cargo1Type = -1;
                                    truck.cargo2Type = -1;
                                    truck.nextCargo1Type = -1;
                                    truck.nextCargo2Type = -1;
                                    truck.cargo1Amount = 0;
                                    truck.tripDistance = 0;
                                    truck.forceUpdate = true;
                                    screenState = 20;
                                    returnScreen = 7;
                                    finished = false;
                                    break;
                                }
                                // This is reached when the tile does not allow a truck or 127
                                // trucks already exist.
                                screenState = 18;
                                finished = false;
                                dialogRows = 5;
                                wrapDialogText = true;
                                loadText(7);
                                returnScreen = 7;
                                break;
                            case 8:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 57;
                                    tileTypes[cursorRow][cursorCol + 1] = 58;
                                    tileTypes[cursorRow + 1][cursorCol] = 59;
                                    tileTypes[cursorRow + 1][cursorCol + 1] = 60;
                                    tileFlags[cursorRow][cursorCol] = 9;
                                    tileFlags[cursorRow][cursorCol + 1] = 9;
                                    tileFlags[cursorRow + 1][cursorCol] = 9;
                                    tileFlags[cursorRow + 1][cursorCol + 1] = 9;
                                    // The count stops rising once it reaches 128. The same cap
                                    // applies to the other building counters below.
                                    if (city.houseCount < 128) {
                                        city.houseCount++;
                                    }
                                    city.housingCapacity += 40000L;
                                    city.freeCapacity += 40000L;
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                }
                                break;
                            case 9:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 61;
                                    tileTypes[cursorRow][cursorCol + 1] = 62;
                                    tileFlags[cursorRow][cursorCol] = 2;
                                    tileFlags[cursorRow][cursorCol + 1] = 2;
                                    if (city.postCount < 128) {
                                        city.postCount++;
                                    }
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                }
                                break;
                            case 10:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 43;
                                    tileTypes[cursorRow][cursorCol + 1] = 44;
                                    tileFlags[cursorRow][cursorCol] = 3;
                                    tileFlags[cursorRow][cursorCol + 1] = 3;
                                    if (city.lumberMillCount < 128) {
                                        city.lumberMillCount++;
                                    }
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                    break;
                                }
                                // The warning appears only when hasAdjacentTile finds nothing for
                                // 9, so a refusal for any other reason shows nothing. Modes 11 and
                                // 12 do the same with 10 and 11.
                                if (!hasAdjacentTile(cursorRow, cursorCol, 9)) {
                                    screenState = 18;
                                    finished = false;
                                    dialogRows = 3;
                                    wrapDialogText = true;
                                    loadText(8);
                                    returnScreen = 7;
                                }
                                break;
                            case 11:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 45;
                                    tileTypes[cursorRow][cursorCol + 1] = 46;
                                    tileFlags[cursorRow][cursorCol] = 4;
                                    tileFlags[cursorRow][cursorCol + 1] = 4;
                                    if (city.fisheryCount < 128) {
                                        city.fisheryCount++;
                                    }
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                    break;
                                }
                                if (!hasAdjacentTile(cursorRow, cursorCol, 10)) {
                                    screenState = 18;
                                    finished = false;
                                    dialogRows = 3;
                                    wrapDialogText = true;
                                    loadText(9);
                                    returnScreen = 7;
                                }
                                break;
                            case 12:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 47;
                                    tileTypes[cursorRow][cursorCol + 1] = 48;
                                    tileFlags[cursorRow][cursorCol] = 5;
                                    tileFlags[cursorRow][cursorCol + 1] = 5;
                                    if (city.mineCount < 128) {
                                        city.mineCount++;
                                    }
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                    break;
                                }
                                if (!hasAdjacentTile(cursorRow, cursorCol, 11)) {
                                    screenState = 18;
                                    finished = false;
                                    dialogRows = 5;
                                    wrapDialogText = true;
                                    loadText(10);
                                    returnScreen = 7;
                                }
                                break;
                            case 13:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 49;
                                    tileTypes[cursorRow][cursorCol + 1] = 50;
                                    tileTypes[cursorRow + 1][cursorCol] = 51;
                                    tileTypes[cursorRow + 1][cursorCol + 1] = 52;
                                    tileFlags[cursorRow][cursorCol] = 6;
                                    tileFlags[cursorRow][cursorCol + 1] = 6;
                                    tileFlags[cursorRow + 1][cursorCol] = 6;
                                    tileFlags[cursorRow + 1][cursorCol + 1] = 6;
                                    if (city.workshopCount < 128) {
                                        city.workshopCount++;
                                    }
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                }
                                break;
                            case 14:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 39;
                                    tileTypes[cursorRow][cursorCol + 1] = 40;
                                    tileTypes[cursorRow + 1][cursorCol] = 41;
                                    tileTypes[cursorRow + 1][cursorCol + 1] = 42;
                                    tileFlags[cursorRow][cursorCol] = 7;
                                    tileFlags[cursorRow][cursorCol + 1] = 7;
                                    tileFlags[cursorRow + 1][cursorCol] = 7;
                                    tileFlags[cursorRow + 1][cursorCol + 1] = 7;
                                    if (city.innCount < 128) {
                                        city.innCount++;
                                    }
                                    chargeCost(cursorRow, cursorCol, buildCosts[mode]);
                                }
                                break;
                            default:
                                break;
                        }
                        break;
                    default:
                        break;
                }
                // This is recomputed after every move, so the next FIRE knows whether the new
                // cursor tile allows building.
                canBuildHere = canBuildAt(cursorRow, cursorCol);
            }
        } else {
            // Keys -7 and -11 close the popup and force a full redraw. A road still being dragged
            // is finished first through connectSelectedTiles.
            nextScreen = 3;
            started = false;
            heldKey = 0;
            gameSuspended = true;
            if (dragActive) {
                connectSelectedTiles();
            }
        }
        // Direction keys leave heldKey and actionIndex set, so the move repeats on the next call.
        // Every other key acts once.
        if (keepAction == 0) {
            heldKey = 0;
            actionIndex = 0;
        }
    }

	// road link bits kept in the high nibble of tileFlags
	private static final byte LINK_NORTH = 16, LINK_EAST = 32, LINK_SOUTH = 64, LINK_WEST = (byte) -128;

    // links the cursor tile with every neighbouring road
    private static final void connectSelectedTiles() {
        // A neighbour counts as road when any link bit is set; the low nibble is ignored. Both
        // tiles get the facing link, so both tile images are redrawn.
        if (cursorRow > 0 && (tileFlags[cursorRow - 1][cursorCol] & ~0xf) != 0) {
            addRoadLink(cursorRow - 1, cursorCol, LINK_SOUTH);
            addRoadLink(cursorRow, cursorCol, LINK_NORTH);
        }
        if (cursorRow < mapHeight - 1 && (tileFlags[cursorRow + 1][cursorCol] & ~0xf) != 0) {
            addRoadLink(cursorRow + 1, cursorCol, LINK_NORTH);
            addRoadLink(cursorRow, cursorCol, LINK_SOUTH);
        }
        if (cursorCol > 0 && (tileFlags[cursorRow][cursorCol - 1] & ~0xf) != 0) {
            addRoadLink(cursorRow, cursorCol - 1, LINK_EAST);
            addRoadLink(cursorRow, cursorCol, LINK_WEST);
        }
        if (cursorCol < mapWidth - 1 && (tileFlags[cursorRow][cursorCol + 1] & ~0xf) != 0) {
            addRoadLink(cursorRow, cursorCol + 1, LINK_WEST);
            addRoadLink(cursorRow, cursorCol, LINK_EAST);
        }
        // A tile with no road neighbour still gets a west link. Its high nibble is then non-zero,
        // so later neighbours see it as a road, and it shows tile 23.
        if ((tileFlags[cursorRow][cursorCol] & ~0xf) == 0) {
            addRoadLink(cursorRow, cursorCol, LINK_WEST);
        }
        linkToDepot(cursorRow, cursorCol);

        dragActive = false;
    }

	// links the tile towards the first adjacent depot (flag value 11)
	private final static void linkToDepot(int row, int col) {
		// The whole byte must equal 11, so a depot that already carries link bits is not matched.
		// Only the first depot found, checking west, north, east and then south, is linked.
		if (col > 0 && tileFlags[row][col - 1] == 11)
			addRoadLink(row, col, LINK_WEST);
		else if (row > 0 && tileFlags[row - 1][col] == 11)
			addRoadLink(row, col, LINK_NORTH);
		else if (col < mapWidth - 1 && tileFlags[row][col + 1] == 11)
			addRoadLink(row, col, LINK_EAST);
		else if (row < mapHeight - 1 && tileFlags[row + 1][col] == 11)
			addRoadLink(row, col, LINK_SOUTH);
	}

	private final static void addRoadLink(int row, int col, byte link)
	{
		if (row >= 0 && col >= 0 && row <= mapHeight - 1 && col <= mapWidth - 1) {
			// Links are only ever added here, never removed. An index outside the map is ignored.
			tileFlags[row][col] |= link;
			// choose the road tile that matches the set of links
			switch (tileFlags[row][col] & ~0xf)
			{
				// Cases are the high nibble as a sign-extended int, so any value with LINK_WEST is
				// negative. For example WEST|NORTH is 0x90, read as -112, and picks tile 28.
				// WEST|EAST is -96 and shares tile 23 with a lone east or west link.
				case -128:
				case -96:
				case 32: tileTypes[row][col] = 23; break;
				case -112: tileTypes[row][col] = 28; break;
				// Three or four links give tile 26: -80 is W|N|E, -48 W|N|S, -32 W|E|S, -16 all
				// four, and 112 N|E|S.
				case -80:
				case -48:
				case -32:
				case -16:
				case 112: tileTypes[row][col] = 26; break;
				case -64: tileTypes[row][col] = 24; break;
				case 16:
				case 64:
				case 80: tileTypes[row][col] = 25; break;
				case 48: tileTypes[row][col] = 27; break;
				case 96: tileTypes[row][col] = 22; break;
				default: tileTypes[row][col] = 1; break;
			}
			return;
		}
	}

	// random value in [0, range)
	public static final int randomBelow(int range) {
		// Only 8 random bits are used. With range 10 and bits 200, 2000 >> 8 gives 7. The result
		// lies in [0, range) for a positive range; above 256 some values can never occur. random
		// must be set before the first call.
		return range * (random.nextInt() & 0xff) >> 8;
	}

	private final void renderGrid(Graphics graphics) {
		// Camera offsets are zero or negative, so -camera / 16 is the first visible tile; cameraX
		// -40 starts at column 2.
		int firstRow = -cameraY / 16;
		int firstCol = -cameraX / 16;
		int lastRow = firstRow + tilesDown;
		int lastCol = firstCol + tilesAcross;
		int rowEnd = lastRow > mapHeight ? mapHeight : lastRow;
		int colEnd = lastCol > mapWidth ? mapWidth : lastCol;
		graphics.translate(cameraX, cameraY);
		for (int row = firstRow; row < rowEnd; row++) {
			for (int col = firstCol; col < colEnd; col++) {
				int tile = tileTypes[row][col] & 0x7f;
				int x = col * 16;
				int y = row * 16;
				// The clip is one cell and the whole sheet is shifted so only the wanted tile
				// shows. Map value 26 uses sheet cell 25: row 3, column 1, drawn at (x-16, y-48).
				// The high bit of the map byte is not part of the index.
				graphics.setClip(x, y, 16, 16);
				if (tile > 0) {
					tile--;
					// tile sheet is 8 tiles wide
					int sheetRow = tile / 8;
					graphics.drawImage(tileImage, x - (tile - sheetRow * 8) * 16, y - sheetRow * 16, anchorFlags);
				} else {
					// Tile 0 comes from the cell at (96, 32) of the base sheet.
					graphics.drawImage(spriteSheet, x - 96, y - 32, anchorFlags);
				}
			}
		}
		// Only the translation is undone; the clip stays on the last cell drawn.
		graphics.translate(-cameraX, -cameraY);
	}

	// turns a link direction clockwise the given number of times
	public static final byte rotateDirection(byte direction, int turns) {
		// turns counts down to zero, so it must not be negative. Four turns return the input, and
		// a value that is not a link bit comes back unchanged.
		for (; turns != 0; turns--) {
			switch (direction) {
				case LINK_WEST:
					direction = LINK_NORTH;
					break;
				case LINK_NORTH:
					direction = LINK_EAST;
					break;
				case LINK_EAST:
					direction = LINK_SOUTH;
					break;
				case LINK_SOUTH:
					direction = LINK_WEST;
					break;
				default:
					break;
			}
		}
		return direction;
	}

	// recounts the tiles inside every city area
	private static final void updateCities() {
		for (int index = cityCount - 1; index > -1; index--) {
			short postTiles = 0;
			short lumberMillTiles = 0;
			short fisheryTiles = 0;
			short mineTiles = 0;
			short workshopTiles = 0;
			short innTiles = 0;
			short landmarkTiles = 0;
			short houseTiles = 0;
			City city = cities[index];
			city.hasDepot = false;
			// End row and end column are exclusive.
			for (int row = city.startRow; row < city.endRow; row++) {
				for (int col = city.startCol; col < city.endCol; col++) {
					// The whole byte is compared, so a tile with link bits is not counted. The
					// first depot in row-major order becomes the city depot.
					switch (tileFlags[row][col]) {
						case 2:
							postTiles++;
							break;
						case 3:
							lumberMillTiles++;
							break;
						case 4:
							fisheryTiles++;
							break;
						case 5:
							mineTiles++;
							break;
						case 6:
							workshopTiles++;
							break;
						case 7:
							innTiles++;
							break;
						case 8:
							landmarkTiles++;
							break;
						case 9:
							houseTiles++;
							break;
						case 11:
							if (!city.hasDepot) {
								city.hasDepot = true;
								city.depotRow = row;
								city.depotCol = col;
							}
							break;
						default:
							break;
					}
					// These range flags are set here but never cleared, unlike hasDepot.
					if (!city.hasTiles29To32 && tileTypes[row][col] > 28 && tileTypes[row][col] < 33) {
						city.hasTiles29To32 = true;
					}
					if (!city.hasTiles3To8 && tileTypes[row][col] > 2 && tileTypes[row][col] < 9) {
						city.hasTiles3To8 = true;
					}
					if (!city.hasTiles9To21 && tileTypes[row][col] > 8 && tileTypes[row][col] < 22) {
						city.hasTiles9To21 = true;
					}
					if (!city.hasTiles33To34 && tileTypes[row][col] > 32 && tileTypes[row][col] < 35) {
						city.hasTiles33To34 = true;
					}
				}
			}
			// Each count is divided by the tiles one item covers and truncated, so 5 type-6 tiles
			// give 1. The byte cast wraps above 127.
			city.postCount = (byte) (postTiles / 2);
			city.lumberMillCount = (byte) (lumberMillTiles / 2);
			city.fisheryCount = (byte) (fisheryTiles / 2);
			city.mineCount = (byte) (mineTiles / 2);
			city.workshopCount = (byte) (workshopTiles / 4);
			city.innCount = (byte) (innTiles / 4);
			city.landmarkCount = (byte) (landmarkTiles / 2);
			city.houseCount = (byte) (houseTiles / 4);
			// For example, 2 type-8 and 1 type-9 items give 2*1000 + 40000 = 42000.
			city.housingCapacity = city.landmarkCount * 1000 + city.houseCount * 40000;
		}
	}

	// key codes: -6 left soft key, -7 / -11 back; game actions: 1 up, 2 left, 5 right, 6 down, 8 fire
	private final void handleInput() {
		// -999 means no repeat. Any other value is put back into actionIndex after the reset at the
		// end, so a held key acts again on the next call.
		int repeatAction = -999;
		switch (screenState) {

			// intro sequence
			case 1:
				nextScreen = 2;
				started = false;
				break;

			case 2:
				nextScreen = 3;
				started = false;
				break;

			// main menu
			case 3:
				if (actionIndex != 8 && heldKey != -6) {
					if (actionIndex != 1 && actionIndex != 2) {
						if (actionIndex != 6 && actionIndex != 5) {
							break;
						}
						// The selection wraps between the first available item and dialogRows - 2.
						// Item 0 is skipped when there is no saved game.
						if (selectedIndex < dialogRows - 2) {
							selectedIndex++;
							break;
						}
						selectedIndex = (byte) (noSavedGame ? 1 : 0);
						break;
					}
					if (selectedIndex > (noSavedGame ? 1 : 0)) {
						selectedIndex--;
						break;
					}
					selectedIndex = (byte) (dialogRows - 2);
					break;
				}
				switch (selectedIndex) {
					case 0:
						// continue saved game
						nextScreen = 7;
						started = false;
						loadSavedGame = true;
						break;
					case 1:
						// new game
						gameSuspended = false;
						nextScreen = 10;
						started = false;
						break;
					case 2:
						showHelp();
						break;
					case 3:
						// hall of fame
						nextScreen = 4;
						started = false;
						break;
					case 4:
						showAbout();
						break;
					case 5:
						quitRequested = true;
						break;
					default:
						break;
				}
				break;

			// hall of fame
			case 4:
				if (heldKey == -7 || heldKey == -11) {
					nextScreen = 3;
					started = false;
				}
				repeatAction = actionIndex;
				break;

			case 5:
			case 13:
				if (heldKey == -7 || heldKey == -11) {
					nextScreen = 3;
					started = false;
				}
				if (heldKey == 0 && actionIndex == 0) {
					break;
				}
				switch (actionIndex) {
					case 1:
					case 2:
						// scroll up
						repeatAction = actionIndex;
						// scrollSpeed is kept within -8 to 8.
						if (scrollSpeed > -8) {
							scrollSpeed--;
						}
						break;
					case 5:
					case 6:
						// scroll down
						repeatAction = actionIndex;
						if (scrollSpeed < 8) {
							scrollSpeed++;
						}
						break;
					default:
						if (heldKey != -7 && heldKey != -11) {
							break;
						}
						nextScreen = 3;
						started = false;
						break;
				}
				break;

			// level selection
			case 10:
				if (heldKey != -7 && heldKey != -11) {
					if (actionIndex != 8 && heldKey != -6) {
						if (actionIndex == 2) {
							finished = false;
							scrollSpeed = 0;
							listScrollY = 0;
							autoScrollStep = 0;
							if (selectedIndex > 0) {
								selectedIndex--;
							} else {
								selectedIndex = 8;
							}
							nextScreen = 10;
							break;
						}
						if (actionIndex == 5) {
							finished = false;
							scrollSpeed = 0;
							listScrollY = 0;
							autoScrollStep = 0;
							if (selectedIndex < 8) {
								selectedIndex++;
							} else {
								selectedIndex = 0;
							}
							nextScreen = 10;
						}
						break;
					}
					int unlocked = 0;
					for (int i = 0; i < selectedIndex; i++) {
						// This counts set bits 1 to selectedIndex. Levels above 2, except 8, open
						// only when all of those bits are set; level 4 needs bits 1, 2, 3 and 4.
						if ((achievements & 1 << i + 1) > 0) {
							unlocked++;
						}
					}
					if (selectedIndex > 2 && selectedIndex != 8 && unlocked < selectedIndex) {
						// level still locked
						screenState = 18;
						returnScreen = 10;
						finished = false;
						dialogRows = 7;
						wrapDialogText = true;
						loadText(26);
						break;
					}
					// start new game
					gameSuspended = false;
					loadSavedGame = false;
					nextScreen = 7;
					started = false;
					missionIndex = selectedIndex;
					break;
				}
				nextScreen = 3;
				break;

			// name entry
			case 11:
				if (heldKey == -6) {
					// accept name
					boolean scoreEntered = false;
					enteredName = menuItems[11].toString();
					// The top-five table is sorted high to low. Lower entries move down one and
					// the fifth is dropped. A tie does not enter, and the table is shown only when
					// the score got in.
					for (int i = 0; i < 5; i++) {
						if (finalScore > highScores[i]) {
							for (int j = 4; j > i; j--) {
								highScores[j] = highScores[j - 1];
								highScoreNames[j] = highScoreNames[j - 1];
							}
							highScores[i] = finalScore;
							highScoreNames[i] = new StringBuffer(enteredName);
							scoreEntered = true;
							break;
						}
					}
					nextScreen = scoreEntered ? (byte) 4 : (byte) 3;
					started = false;
					break;
				}
				if (heldKey > 48 && heldKey <= 57) {
					// phone keypad letters, several presses cycle through a key's letters
					currentChar = (char) (heldKey - 50);
					currentChar *= 3;
					if (heldKey > 55) {
						currentChar++;
					}
					currentChar += 65 + tapCount;
					if (tapCount < (heldKey != 55 && heldKey != 57 ? 2 : 3)) {
						tapCount++;
					} else {
						tapCount = 0;
					}
					menuItems[11].setCharAt(nameCursor, currentChar);
					break;
				}
				switch (actionIndex) {
					// The name has six positions, 0 to 5, and the cursor wraps; menuItems[11] must
					// hold at least six characters.
					case 2: // left
						if (nameCursor > 0) {
							nameCursor--;
						} else {
							nameCursor = 5;
						}
						currentChar = menuItems[11].charAt(nameCursor);
						break;
					case 5: // right
					case 8: // fire
						if (nameCursor < 5) {
							nameCursor++;
						} else {
							nameCursor = 0;
						}
						currentChar = menuItems[11].charAt(nameCursor);
						break;
					// Any other action writes '-' at the current position.
					default:
						currentChar = '-';
						menuItems[11].setCharAt(nameCursor, currentChar);
						break;
				}
				break;

			// game finished
			case 12:
				if (heldKey == -7 || heldKey == -11) {
					nextScreen = 3;
					started = false;
				}
				break;

			// building toolbar
			case 15:
				if (heldKey != -6 && actionIndex != 8) {
					if (heldKey != -7 && heldKey != -11) {
						// This is the strip width left after the label and a 23-pixel margin.
						// toolCursorX stops at its last whole 16-pixel cell.
						int toolbarWidth = screenWidth - font.stringWidth(labels[0].toString()) - 23;
						switch (actionIndex) {
							case 1:
								// up
								if (mode == 3 && speedDelay < 11) {
									speedDelay++;
								}
								break;
							case 2:
								// left
								if (toolCursorX > 0) {
									toolCursorX -= 16;
								} else if (toolbarScroll < 0) {
									toolbarScroll += 16;
								}
								finished = false;
								scrollSpeed = 0;
								listScrollY = 0;
								autoScrollStep = 0;
								break;
							case 5:
								// right
								if (toolCursorX < (toolbarWidth / 16 - 1) * 16) {
									toolCursorX += 16;
								} else if (mode < 14) {
									toolbarScroll -= 16;
								}
								finished = false;
								scrollSpeed = 0;
								listScrollY = 0;
								autoScrollStep = 0;
								break;
							case 6:
								// down
								if (mode == 3 && speedDelay > 1) {
									speedDelay--;
								}
								break;
							default:
								break;
						}
						// toolCursorX is the cursor inside the strip and toolbarScroll, zero or
						// negative, is the strip scroll, both in pixels. Offset -32 with column 48
						// selects tool 5.
						mode = (byte) ((-toolbarScroll + toolCursorX) / 16);
						repeatAction = actionIndex;
						break;
					}
					mode = previousTool;
					screenState = 7;
					dragActive = false;
					break;
				}
				// Tool 1 opens the sub menu and tool 2 starts cursor mode. Tool 3 stays in the
				// toolbar, and any other tool returns to the map after checking the cursor tile.
				if (mode == 1) {
					screenState = 24;
					selectedIndex = 0;
					finished = false;
					break;
				}
				if (mode == 2) {
					screenState = 16;
					finished = false;
					break;
				}
				if (mode != 3) {
					screenState = 7;
					canBuildHere = canBuildAt(cursorRow, cursorCol);
				}
				break;

			// move the cursor over the map
			case 16:
				if (heldKey != -7 && actionIndex != 8 && heldKey != -11) {
					// This is the screen position before the move. The camera shifts one tile once
					// the cursor is within 32 pixels of an edge, keeping cameraX within [screenWidth
					// - mapWidth*16, 0] and cameraY likewise.
					int cursorPy = cursorRow * 16 + cameraY;
					int cursorPx = cursorCol * 16 + cameraX;
					switch (actionIndex) {
						case 1:
							if (cursorRow > 0) {
								cursorRow--;
							}
							if (cursorPy <= 32 && cameraY < 0) {
								cameraY += 16;
							}
							break;
						case 2:
							if (cursorPx > 0) {
								cursorCol--;
							}
							if (cursorPx <= 32 && cameraX < 0) {
								cameraX += 16;
							}
							break;
						case 5:
							// The cursor is bounded by the screen, not by the map.
							if (cursorPx < screenWidth - 16) {
								cursorCol++;
							}
							if (cursorPx >= screenWidth - 48 && cameraX - 16 >= -mapWidth * 16 + screenWidth) {
								cameraX -= 16;
							}
							break;
						case 6:
							if (cursorPy < screenHeight - 16) {
								cursorRow++;
							}
							if (cursorPy >= screenHeight - 48 && cameraY - 16 >= -mapHeight * 16 + screenHeight) {
								cameraY -= 16;
							}
							break;
						default:
							break;
					}
					repeatAction = actionIndex;
					break;
				}
				screenState = 7;
				finished = false;
				break;

			// choose next stop of the route
			case 17:
				if (heldKey == -7 || heldKey == -11) {
					screenState = 19;
					finished = false;
				}
				switch (actionIndex) {
					case 2: // left
						if (selectedCity > 0) {
							selectedCity--;
							break;
						}
						selectedCity = (byte) (cityCount - 1);
						break;

					case 5: // right
						if (selectedCity < cityCount - 1) {
							selectedCity++;
							break;
						}
						selectedCity = 0;
						break;

					case 8: // fire
					{
						int length = trucks[selectedTruck].route.length;
						// The route must hold at least one stop; this picks its last one.
						byte lastStop = trucks[selectedTruck].route[length > 1 ? length - 1 : 0];

						// already the last stop
						if (lastStop == selectedCity) {
							break;
						}
						// A stop is appended only if the city has a depot and connected links it to
						// the current last stop.
						if (cities[selectedCity].hasDepot) {
							if (connected[selectedCity][lastStop]) {
								// append the stop to the route
								byte[] oldRoute = trucks[selectedTruck].route;
								length++;
								trucks[selectedTruck].route = new byte[length];
								for (int i = 0; i < length - 1; i++) {
									trucks[selectedTruck].route[i] = oldRoute[i];
								}
								trucks[selectedTruck].route[length - 1] = selectedCity;
								break;
							}
							// cities are not connected
							screenState = 18;
							finished = false;
							dialogRows = 5;
							loadText(12);
							// The names are appended after loadText has filled the menu lines.
							menuItems[1].append(cities[selectedCity].name);
							menuItems[3].append(cities[lastStop].name);
							returnScreen = 17;
							break;
						}
						// no depot in this city
						screenState = 18;
						finished = false;
						dialogRows = 4;
						loadText(25);
						menuItems[1].append(cities[selectedCity].name);
						returnScreen = 17;
						break;
					}
					default:
						break;
				}
				break;

			// message box closed
			case 18:
				// Main menu, level selection and name entry go through nextScreen; any other state
				// is resumed directly.
				if (returnScreen == 3) {
					nextScreen = 3;
				} else if (returnScreen == 10) {
					nextScreen = 10;
				} else if (returnScreen == 11) {
					nextScreen = 11;
				} else {
					screenState = returnScreen;
				}
				finished = false;
				break;

			// route stops
			case 19:
				if (heldKey == -6) {
					int length = trucks[selectedTruck].route.length;
					// The stop the car is heading to cannot be removed, and a one-stop route is
					// never shortened.
					if (trucks[selectedTruck].stopIndex != selectedIndex) {
						if (length > 1) {
							// remove the selected stop
							byte[] oldRoute = trucks[selectedTruck].route;
							trucks[selectedTruck].route = new byte[length - 1];
							int kept = 0;
							for (int i = 0; i < length; i++) {
								if (i != selectedIndex) {
									trucks[selectedTruck].route[kept] = oldRoute[i];
									kept++;
								}
							}
							// This keeps stopIndex on the same city. Route A, B, C, D heading to
							// C (2) becomes B, C, D with stop 1 after A is removed.
							if (trucks[selectedTruck].stopIndex > selectedIndex) {
								trucks[selectedTruck].stopIndex--;
							}
							if (selectedIndex > 0) {
								selectedIndex--;
							}
						}
					} else {
						// the car is heading to this stop
						screenState = 18;
						dialogRows = 5;
						wrapDialogText = true;
						loadText(11);
						returnScreen = 19;
					}
					finished = false;
					break;
				}
				if (heldKey != -7 && heldKey != -11) {
					switch (actionIndex) {
						case 1: // up
							if (selectedIndex > 0) {
								selectedIndex--;
								break;
							}
							selectedIndex = (byte) (trucks[selectedTruck].route.length - 1);
							break;

						case 6: // down
							if (selectedIndex < trucks[selectedTruck].route.length - 1) {
								selectedIndex++;
								break;
							}
							selectedIndex = 0;
							break;

						case 8: // fire
							// A route holds at most nine stops.
							if (trucks[selectedTruck].route.length < 9) {
								screenState = 17;
							}
							finished = false;
							break;

						default:
							break;
					}
					break;
				}
				screenState = 20;
				finished = false;
				break;

			// main car menu
			case 20:
				if (heldKey != -7 && heldKey != -11) {
					// The left soft key acts as fire.
					if (heldKey == -6) {
						actionIndex = 8;
					}
					switch (actionIndex) {
						case 1: // up
							if (selectedIndex > 0) {
								selectedIndex--;
								break;
							}
							selectedIndex = 2;
							break;

						case 6: // down
							if (selectedIndex < 2) {
								selectedIndex++;
								break;
							}
							selectedIndex = 0;
							break;

						case 8: // fire
							switch (selectedIndex) {
								case 0:
									screenState = 22;
									break;
								case 1:
									if (trucks[selectedTruck].nextType != 0) {
										screenState = 21;
									}
									break;
								case 2:
									// edit route
									screenState = 19;
									finished = false;
									break;
								default:
									break;
							}
							finished = false;
							break;

						default:
							break;
					}
					break;
				}
				screenState = 7;
				finished = false;
				break;

			// turn settings
			case 21:
				if (heldKey != -7 && heldKey != -11) {
					if (heldKey == -6) {
						actionIndex = 8;
					}
					switch (actionIndex) {
						case 1: // up
							selectedIndex = 0;
							break;

						case 2: // left
							// selectedCargo stays within -1 to 4 and is stored only while the car's
							// nextType is not 0.
							if (selectedCargo > -1) {
								selectedCargo--;
							}
							break;

						case 5: // right
							if (selectedCargo < 4) {
								selectedCargo++;
							}
							break;

						case 6: // down
							selectedIndex = 1;
							break;

						case 8: // fire
							if (trucks[selectedTruck].nextType != 0) {
								switch (selectedIndex) {
									case 0:
										trucks[selectedTruck].nextCargo1Type = selectedCargo;
										break;
									case 1:
										trucks[selectedTruck].nextCargo2Type = selectedCargo;
										break;
									default:
										break;
								}
							}
							break;

						default:
							break;
					}
					break;
				}
				screenState = 20;
				finished = false;
				break;

			// turn mode
			case 22:
				if (heldKey != -7 && heldKey != -11) {
					if (heldKey == -6) {
						actionIndex = 8;
					}
					switch (actionIndex) {
						case 2: // left
							if (selectedIndex > 0) {
								selectedIndex--;
							}
							break;

						case 5: // right
							if (selectedIndex < 3) {
								selectedIndex++;
							}
							break;

						case 8: // fire
							trucks[selectedTruck].nextType = selectedIndex;
							// Mode 0 resets both turn settings to -1.
							if (trucks[selectedTruck].nextType == 0) {
								trucks[selectedTruck].nextCargo1Type = -1;
								trucks[selectedTruck].nextCargo2Type = -1;
							}
							break;

						default:
							break;
					}
					break;
				}
				screenState = 20;
				finished = false;
				break;

			// release the car's riders
			case 23:
				if (heldKey == -6) {
					chargeCost(trucks[selectedTruck].tileY, trucks[selectedTruck].tileX, 200);
					trucks[selectedTruck].state = 2;
					screenState = 7;
					finished = false;
					break;
				}
				if (heldKey != -7 && heldKey != -11) {
					break;
				}
				screenState = 7;
				finished = false;
				break;

			// toolbar sub menu
			case 24:
				if (heldKey != -7 && heldKey != -11) {
					switch (actionIndex) {
						case 2: // left
							if (selectedIndex > 0) {
								selectedIndex--;
							} else {
								selectedIndex = (byte) (dialogRows - 1);
							}
							finished = false;
							break;

						case 5: // right
							if (selectedIndex < dialogRows - 1) {
								selectedIndex++;
							} else {
								selectedIndex = 0;
							}
							finished = false;
							break;

						default:
							break;
					}
					break;
				}
				screenState = 15;
				finished = false;
				break;

			default:
				break;
		}

		heldKey = 0;
		actionIndex = 0;
		// keep held direction keys repeating
		if (repeatAction != -999) {
			actionIndex = repeatAction;
		}
	}

    private void showHelp() {
        Form form = new Form("游戏帮助");
        StringBuffer sb = new StringBuffer("凯撒大帝");
        sb.append("\n玩家在一片片不毛之地上逐渐开拓出繁华的都市，最终亲手建立并统治庞大的罗马帝国。");
        sb.append("\n游戏地图是固定的，玩家只需在上面直接营建城市即可，适合喜欢按部就班、白手起家一步步达到事业颠峰而获得成就感");
        sb.append("\n每关开始时恺撒大帝会赐予数目不等的金钱，这些钱可以用来开发荒原，建造必须的市政设施，对外贸易，维持日常开销。");
        sb.append("\n游戏的核心是建造一个完美的都市，因此建设是游戏中最重要的任务，从规划道路、居民区开始，通过各种手段使城市逐渐壮大起来。");
        sb.append("\n努力吧，光荣属于你。");
        sb.append("\n操作");
        sb.append("\n上键2键:上移,左键4键:左移,右键6键:右移,下键8键:下移,中间键5键:确定.");
        sb.append("游戏中右软件暂停回主菜单,左软键工具键");
        form.append(sb.toString());
        form.addCommand(new Command("返回", Command.BACK, 2));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Back returns the display to this canvas.
                Display.getDisplay(getTycoon()).setCurrent(GameCanvas.this);
            }
        });
        Display.getDisplay(tycoon).setCurrent(form);
    }

    private void showAbout() {
        Form form = new Form("游戏关于");
        StringBuffer sb = new StringBuffer("凯撒大帝");
        sb.append("\n客服电话:000-0000-0000");
        sb.append("\n客服Email:service@games.example");
        sb.append("\n示例游戏");
        sb.append("\nwww.games.example");
        sb.append("");
        form.append(sb.toString());
        form.addCommand(new Command("返回", Command.BACK, 0));
        form.setCommandListener(new CommandListener() {
            public void commandAction(Command c, Displayable d) {
                // Back returns the display to this canvas.
                Display.getDisplay(getTycoon()).setCurrent(GameCanvas.this);
            }
        });
        Display.getDisplay(tycoon).setCurrent(form);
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
                switch (randomBelow(2)) {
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

    // saves the settings and high scores with the RecordStore class
    private static final void saveSettings() {
        // When randomBelow(10) returns 1 the store is deleted first, so the next open call
        // creates it empty and the add branch below is taken.
        if (randomBelow(10) == 1) deleteStore("TT_S");
        RecordStore store = null;
        RecordEnumeration records = null;
        ByteArrayOutputStream buffer = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(buffer);

        try {
            store = RecordStore.openRecordStore("TT_S", true);
            records = store.enumerateRecords(null, null, false);

            output.writeShort(achievements);
            output.writeBoolean(soundEnabled);
            output.writeBoolean(hintsEnabled);
            for (byte i = 0; i < 5; i++) {
                output.writeUTF(highScoreNames[i].toString());
                output.writeInt(highScores[i]);
            }

            // Only one record is kept. If any exists, the first one enumerated is overwritten;
            // otherwise a new one is added.
            if (records.hasNextElement()) {
                store.setRecord(records.nextRecordId(), buffer.toByteArray(), 0, buffer.toByteArray().length);
            } else {
                store.addRecord(buffer.toByteArray(), 0, buffer.toByteArray().length);
            }
            records.destroy();
            store.closeRecordStore();
            output.close();
            buffer.close();
        } catch (Exception exception) {
            // a full store must not stay open
            try { store.closeRecordStore(); } catch (Exception notOpen) { }
        }
    }

    // switches to the next screen state and draws it
    private static final void renderState() {
        drawingIcons = false;
        screenDuration = 0;
        scrollSpeed = 0;
        listScrollY = 0;
        autoScrollStep = 0;
        menuItems = null; // clear any menu items
        gameData.setResourceIndex(RES_GAME_RECORDS);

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
                saveGame();
                // Leaving the game screen turns monthStartTime from a start timestamp into elapsed
                // milliseconds. For example, started at 4000 and left at 10000 gives 6000.
                monthStartTime = currentTime - monthStartTime;
                actionIndex = 0;
                break;
            case 11:
            case 12:     // if it was gameover
                saveSettings();
                break;
            case 18:
                if (nextScreen == 3) gameSuspended = false;
                break;
        }

        backGraphics.setClip(0, 0, screenWidth, screenHeight);
        backGraphics.fillRect(0, 0, screenWidth, screenHeight);
        System.gc();

        // draw the next state
        switch (nextScreen) {
            // display splash graphic 02 - the logo
            case 1:
                screenDuration = 3000;
                returnScreen = 2;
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

                break;

            // display splash graphic 01
            case 2:
                screenDuration = 2000;
                returnScreen = 3;
                Image splash = null;
                try {
                    splash = Image.createImage("/luna.png");
                } catch (Exception ex) {
                }
                backGraphics.setClip(0, 0, screenWidth, screenHeight);
                backGraphics.setColor(0, 0, 0);
                backGraphics.fillRect(0, 0, screenWidth, screenHeight);
                backGraphics.drawImage(splash, screenWidth / 2, screenHeight / 2, centerAnchor);
                break;
            // main menu
            case 3:
                // After a game over the menu opens with the second item selected instead of the
                // first.
                selectedIndex = (byte) (noSavedGame ? 1 : 0);
                dialogRows = 6;

                // load graphics if not loaded
                if (spriteSheet == null) {
                    spriteSheet = loadImage("/iTrucks.png");
                    tileImage = loadImage("/iTiles.png");
                    cursorImage = loadImage("/opint.png");
                    menuBackground = loadImage("/menupic.png");
                }
                // load icons for achievement screen
                if (iconSheet == null) {
                    iconSheet = loadImage("/iIcons.png");
                }
                backGraphics.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, centerAnchor);
                loadText(23);
                break;

            case 4:
                backGraphics.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, centerAnchor);

                // draw the menu rectangles
                drawButton(backGraphics, 15, 4, screenWidth - 30, screenHeight - 48, 0);  // main one

                drawButton(backGraphics, 18, 8, screenWidth - 36, 21, 2);  // top one

                drawButton(backGraphics, 18, 32, screenWidth - 36, screenHeight - 76, 1);  // main one


                scrollOffset = screenHeight / 2;  // starting scroll offset from the center
                menuItems = new StringBuffer[5];

                for (int i = 0; i < 5; i++) {
                    menuItems[i] = new StringBuffer().append(highScoreNames[i].toString());
                }
                break;

            // initiate in game interface
            case 7:
                actionIndex = 0;
                selectedCity = 0;
                canBuildHere = false;
                dragActive = false;
                lowBalanceWarned = false;
                noSavedGame = false;

                toolNames = new StringBuffer[15];
                toolNames[0] = new StringBuffer("选择/视图");
                toolNames[1] = new StringBuffer("状态");
                toolNames[2] = new StringBuffer("察看全图");
                toolNames[3] = new StringBuffer("游戏速度");
                toolNames[4] = new StringBuffer("清除");
                toolNames[5] = new StringBuffer("货运站");
                toolNames[6] = new StringBuffer("道路");
                toolNames[7] = new StringBuffer("马车");
                toolNames[8] = new StringBuffer("房屋");
                toolNames[9] = new StringBuffer("驿站");
                toolNames[10] = new StringBuffer("伐木场");
                toolNames[11] = new StringBuffer("渔场");
                toolNames[12] = new StringBuffer("矿场");
                toolNames[13] = new StringBuffer("作坊");
                toolNames[14] = new StringBuffer("旅馆");
                toolDescriptions = new StringBuffer[15];
                toolDescriptions[0] = new StringBuffer("视图和选择控制");
                toolDescriptions[1] = new StringBuffer("当前任务，城市状态");
                toolDescriptions[2] = new StringBuffer("察看全部地图");
                toolDescriptions[3] = new StringBuffer("按上下键控制游戏速度");
                toolDescriptions[4] = new StringBuffer("削平各种不平坦地形");
                toolDescriptions[5] = new StringBuffer("货运站点");
                toolDescriptions[6] = new StringBuffer("修建公路");
                toolDescriptions[7] = new StringBuffer("增加马车在货运站");
                toolDescriptions[8] = new StringBuffer("增加人口");
                toolDescriptions[9] = new StringBuffer("增加邮件快递");
                toolDescriptions[10] = new StringBuffer("砍伐木材");
                toolDescriptions[11] = new StringBuffer("捕捞鱼虾");
                toolDescriptions[12] = new StringBuffer("开采矿石");
                toolDescriptions[13] = new StringBuffer("生产各种物品，需要原材料");
                toolDescriptions[14] = new StringBuffer("增加移民");



                // gameSuspended false means a fresh or continued game. In that case the map is
                // rebuilt and old routes cleared; otherwise the current game is resumed as it
                // stands.
                if (!gameSuspended) {
                    if (loadSavedGame) {
                        loadGame();
                    } else {
                        resetGame();
                    }
                    loadSavedGame = false;

                    // clear the routes which may have been left behind
                    for (int index = cityCount - 1; index > -1; index--) {
                        City city = cities[index];

                        if (city.hasDepot) {
                            originCity = (byte) index;   //用于显示地图路线(逐个城市)
                            firstOnly = false;
                            setRouteOwner(city.depotRow, city.depotCol, (byte) 0x00, (byte) 0x80); // clear the route
                            setRouteOwner(city.depotRow, city.depotCol, (byte) 0x00, (byte) 0); // " "
                        }
                    }


                    gameData.setResourceIndex(RES_GAME_RECORDS);
                    speedDelay = 5;     // game speed: a month lasts speedDelay*15000 ms
                } else {
                    // Resuming turns the stored elapsed time back into a start timestamp.
                    // Returning at 25000 with 6000 stored gives 19000, so 6000 ms still count as
                    // elapsed.
                    monthStartTime = currentTime - monthStartTime;
                    canBuildHere = canBuildAt(cursorRow, cursorCol);
                }
                break;

            // level briefing: title, wrapped description and achievement marks
            case 10: {
                missionTitle = null;
                // Each level uses four consecutive resources in set 4: selectedIndex*4 holds the
                // title and selectedIndex*4+1 the description.
                gameData.setResourceIndex(RES_MAIN_LANG);
                gameData.loadResource(selectedIndex * 4);
                try {
                    byte[] text = gameData.data;
                    // The last two bytes of the title resource are left out of the string.
                    missionTitle = new String(text, 0, gameData.data.length - 2, "UTF-8");
                } catch (Exception ex) {
                }
                gameData.release();
                gameData.loadResource(selectedIndex * 4 + 1);
                TextLines wrapper = new TextLines();
                wrapper.setData(gameData.data);
                gameData.release();
                wrapper.fontWidth = font.charWidth('B');
                // The description is wrapped using the width of 'B' as a fixed character width,
                // 150 pixels per line.
                menuItems = wrapper.wrapText(150);
                backGraphics.drawImage(menuBackground, screenWidth / 2, screenHeight / 2, centerAnchor);
                drawButton(backGraphics, 8, 8, screenWidth - 16, screenHeight - 24, 0);
                drawButton(backGraphics, 12, 12, screenWidth - 24, 20, 2);
                drawButton(backGraphics, 12, 36, screenWidth - 24, screenHeight - 82, 1);
                drawButton(backGraphics, 12, screenHeight - 42, screenWidth - 24, 20, 1);
                // Level n uses achievement bit n+1, so level 0 is bit 1 and bit 0 is not read
                // here.
                if ((achievements & 1 << selectedIndex + 1) > 0) {
                    backGraphics.setClip(screenWidth - 36 + 8, 16, 16, 8);
                    // The 16x8 clip with the image shifted by -112,-16 shows only the icon at
                    // (112,16) in iconSheet. The second mark below uses the icon at (112,24).
                    backGraphics.drawImage(iconSheet, screenWidth - 36 + 8 - 112, -16, anchorFlags);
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
                        backGraphics.drawImage(iconSheet, screenWidth - 36 + 8 - 112, -24, anchorFlags);
                    }
                }
                break;
            }

            // score summary
            case 11:
                drawTileGrid();

                // reset the cursors
                nameCursor = 0;
                tapCount = 0;

                // set the number of dialog rows
                dialogRows = 12;
                // menuItems comes from loadText(27) and needs at least 12 rows. Row 11 holds the
                // name and must not be empty, since its first character is read.
                loadText(27);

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
                menuItems[2].append(1000 + (missionIndex * 1000));
                finalScore = 1000 + (missionIndex * 1000);
                // monthLimit must be non-zero. For example, monthLimit 10 and monthCount 4 give
                // (10-4)*1000/10 = 600.
                menuItems[3].append( (monthLimit - monthCount) * 1000 / monthLimit);
                finalScore += (monthLimit - monthCount) * 1000 / monthLimit;
                // Each truck adds 50 points, so 6 trucks give 300.
                menuItems[4].append(truckCount * 50);
                finalScore += truckCount * 50;
                menuItems[5].append(roadTilesBuilt);
                finalScore += roadTilesBuilt;
                // The finance score is the current balance plus all 50 expenseHistory entries.
                int finances = (int)balance;
                for (int i = 0; i < 50; i++) finances += expenseHistory[i];
                menuItems[6].append(finances);
                finalScore += finances;

                // work out the final score
                menuItems[9].append(finalScore);

                // This has no lasting effect, because finished is set to true again after the
                // switch.
                finished = false;
                break;
        }

        // reset the frame start time
        screenState = nextScreen;
        // Clearing nextScreen means the state change runs once; screenStartTime then restarts the
        // timing for the new screen.
        nextScreen = 0;
        screenStartTime = System.currentTimeMillis();
        started = true;
        finished = true;
    }

    /**
     * Returns null when the image cannot be created, so callers get no exception.
     */
    public static Image loadImage(String imagePath) {
        Image image = null;
        try {
            image = Image.createImage(imagePath);
        } catch (Exception e) {
            System.out.println("No pic" + imagePath);
        }
        return image;
    }


    // called at the start of each game or level
    private static final void resetGame() {

        // loadMap allocates tileFlags, so initTileFlags and updateCities must run after it.
        initCities();
        loadMap();
        initTileFlags();
        updateCities();
        // destroy existing trucks
        for (int index = 0; index < truckCount; index++) {
            if (trucks[index] != null) {
                trucks[index] = null;
            }
        }
        trucks = null;
        truckCount = 0;
        roadTilesBuilt = 0;
        monthStartTime = currentTime;

        // Balance and expense history are cleared, and slot 0 of balanceHistory starts at the current
        // balance.
        for (int i = 0; i < 50; i++) {
            balanceHistory[i] = 0;
            expenseHistory[i] = 0;
        }
        monthCount = 0;
        balanceHistory[0] = (int) balance;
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

        if (missionIndex == 0) {
            cameraX = -80;
            cameraY = -80;
            cursorRow = 5;
            cursorCol = 5;
            startTime = System.currentTimeMillis();
            showIntro = true;
        } else {
            // cameraX and cameraY become minus half the map size in pixels, and the cursor is placed on
            // the matching tile. For example, mapWidth 40 gives cameraX = -320 and cursorCol = 20.
            cameraX = -((mapWidth * 16) / 2);
            cameraY = -((mapHeight * 16) / 2);
            cursorRow = -cameraY / 16;
            cursorCol = -cameraX / 16;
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
        gameData.setResourceIndex(RES_GAME_RECORDS);

    }

    private static void initTileFlags() {
        for (int row = 0; row < mapHeight; row++) {
            for (int col = 0; col < mapWidth; col++) {
                if (tileTypes[row][col] == 1) {
                    // Type 1 is re-rolled here and skipped, so its flags stay as they were.
                    tileTypes[row][col] = (byte) (randomBelow(2) + 1);
                    continue;
                }
                switch (tileTypes[row][col]) {
                    case 22:
                        // 96 = 0x60, right and down. The other road types follow the same pattern:
                        // -96 left and right, -64 left and down, 80 up and down, -16 all four, 48
                        // up and right, -112 left and up.
                        tileFlags[row][col] = 96;
                        break;

                    case 23:
                        tileFlags[row][col] = -96;
                        break;

                    case 24:
                        tileFlags[row][col] = -64;
                        break;

                    case 25:
                        tileFlags[row][col] = 80;
                        break;

                    case 26:
                        tileFlags[row][col] = -16;
                        break;

                    case 27:
                        tileFlags[row][col] = 48;
                        break;

                    case 28:
                        tileFlags[row][col] = -112;
                        break;

                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        tileFlags[row][col] = 7;
                        break;

                    case 43:
                    case 44:
                        tileFlags[row][col] = 3;
                        break;

                    case 45:
                    case 46:
                        tileFlags[row][col] = 4;
                        break;

                    case 47:
                    case 48:
                        tileFlags[row][col] = 5;
                        break;

                    case 49:
                    case 50:
                    case 51:
                    case 52:
                        tileFlags[row][col] = 6;
                        break;

                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        tileFlags[row][col] = 11;
                        break;

                    case 57:
                    case 58:
                    case 59:
                    case 60:
                        tileFlags[row][col] = 9;
                        break;

                    case 61:
                    case 62:
                        tileFlags[row][col] = 2;
                        break;

                    case 63:
                    case 64:
                        tileFlags[row][col] = 8;
                        break;
                }
            }
        }
    }

    /**
     * Returns how many exits the tile has, from 0 to 4. For example, -16 gives 4 and 80 gives 2.
     */
    public static final int countRoadLinks(int row, int col) {
        int links = 0;
        if ((tileFlags[row][col] & LINK_NORTH) != 0)
            links++;
        if ((tileFlags[row][col] & LINK_SOUTH) != 0)
            links++;
        if ((tileFlags[row][col] & LINK_EAST) != 0)
            links++;
        // The byte is sign-extended, so this mask is non-zero exactly when bit 7 (left) is set.
        if ((tileFlags[row][col] & LINK_WEST) != 0)
            links++;
        return links;
    }

    // Marks the road network reachable from a junction with the given owner bit,
    // following every exit except the one we came from.
    public static final byte setRouteOwner(int row0, int col0, byte initialDir, byte owner) {
        // The masked value can only be 0 or -128, so owner must be one of those. A tile already
        // carrying owner ends the recursion, which keeps loops in the network from recursing
        // forever.
        if ((byte) (tileTypes[row0][col0] & 0xffffff80) == owner)
            return 0;
        tileTypes[row0][col0] = (byte) (tileTypes[row0][col0] & 0x7f | owner);
        byte dir = rotateDirection(initialDir, 1);
        if (dir == 0)
            dir = LINK_NORTH;
        int links = 2;
        int walkRow = row0;
        int walkCol = col0;
        int i = 0;
        byte branchResult = 0;
        do {
            // With a direction to skip, rotate until it comes round again. With none, try four
            // directions.
            if (!(initialDir != 0 && dir != initialDir || initialDir == 0 && i < 4))
                break;
            i++;
            links = 2;
            walkRow = row0;
            walkCol = col0;
            byte walkDir = dir;
            // Follow straight and corner pieces until a junction (more than 2 exits) or a tile
            // with fewer than 2 exits. turnDirection keeps the heading on the track through
            // corners.
            while (links == 2) {
                switch (walkDir) {
                    case LINK_WEST:
                        walkCol--;
                        break;

                    case LINK_NORTH:
                        walkRow--;
                        break;

                    case LINK_EAST:
                        walkCol++;
                        break;

                    case LINK_SOUTH:
                        walkRow++;
                        break;
                }
                links = countRoadLinks(walkRow, walkCol);
                walkDir = turnDirection(walkRow, walkCol, walkDir);
            }

            branchResult = 0;
            if (links > 2) {
                // The reversed heading becomes the skipped direction, so the branch just walked is
                // not walked back.
                branchResult = setRouteOwner(walkRow, walkCol, rotateDirection(walkDir, 2), owner);
                // In firstOnly mode the result is the first exit from this tile whose branch
                // succeeded. Zero means nothing was found.
                if (firstOnly && branchResult != 0)
                    return dir;
            } else if (tileFlags[walkRow][walkCol] == 11) {
                byte cityIndex = findCityAt(walkRow, walkCol);
                if (cityIndex == originCity) {
                    branchResult = setRouteOwner(walkRow, walkCol, rotateDirection(walkDir, 2), owner);
                    if (firstOnly && branchResult != 0)
                        return dir;
                } else if (firstOnly && cityIndex == targetCity) {
                    return dir;
                } else if (firstOnly) {
                    branchResult = setRouteOwner(walkRow, walkCol, rotateDirection(walkDir, 2), owner);
                    if (branchResult != 0)
                        return dir;
                } else {
                    // In full-marking mode, reaching another object's type-11 tile records a
                    // symmetric link and the walk continues past it.
                    connected[cityIndex][originCity] = true;
                    connected[originCity][cityIndex] = true;
                    setRouteOwner(walkRow, walkCol, rotateDirection(walkDir, 2), owner);
                }
            }
            dir = rotateDirection(dir, 1);
        } while (true);
        return 0;
    }

    /**
     * Rewrites the heading after entering a corner or a straight piece. For 48 (up and right),
     * heading left comes out up, and any other heading comes out right. Junctions and other tiles
     * leave it unchanged.
     */
    public static final byte turnDirection(int row, int col, byte fromDir) {
        switch (tileFlags[row][col]) {
            case -112:
                if (fromDir == LINK_EAST)
                    fromDir = LINK_NORTH;
                else
                    fromDir = LINK_WEST;
                break;

            case -96:
                if (fromDir == LINK_WEST)
                    fromDir = LINK_WEST;
                else
                    fromDir = LINK_EAST;
                break;

            case -64:
                if (fromDir == LINK_EAST)
                    fromDir = LINK_SOUTH;
                else
                    fromDir = LINK_WEST;
                break;

            case 48:
                if (fromDir == LINK_WEST)
                    fromDir = LINK_NORTH;
                else
                    fromDir = LINK_EAST;
                break;

            case 80:
                if (fromDir == LINK_NORTH)
                    fromDir = LINK_NORTH;
                else
                    fromDir = LINK_SOUTH;
                break;

            case 96:
                if (fromDir == LINK_WEST)
                    fromDir = LINK_SOUTH;
                else
                    fromDir = LINK_EAST;
                break;
        }
        return fromDir;
    }

    private static final void drawMenuItems(Graphics g, int x, int y, int width, int height) {
        int length = menuItems.length;
        for (int i = 0; i < length; i++) {
            g.setClip(x, y, width, height);
            int iconId = 0;
            // listScrollY acts as the scroll offset. Rows are 17 pixels apart and drawn only while at
            // least partly inside the clip.
            int itemY = y + i * 17 + listScrollY;
            if (itemY > y - 17 && itemY < y + height && menuItems[i] != null) {
                if (screenState == 5) {
                    
                    // On screen 5, an item that parses as a number is drawn as an icon instead of
                    // text. A parse failure leaves iconId at 0, so the text is drawn.
                    try {
                        iconId = Integer.parseInt(menuItems[i].toString());
                    } catch (Exception exception) { }
                }
                if (iconId == 0) {
                    String text = menuItems[i].toString();
                    if (text.endsWith("#"))
                        text = (new StringBuffer(text.replace('#', ' '))).append(11).toString();
                    g.drawString(text, x + width / 2, itemY, textAnchor);
                }
            }
            // Once the last row has scrolled off the top, the list restarts at height / 2 + 50
            // below the top.
            if (itemY < y - 17 && i == length - 1)
                listScrollY = height / 2 + 50;
            if (itemY > y + height - 17)
                autoScrollStep = 1;
            if (i == 0 && itemY > y && scrollSpeed < -autoScrollStep)
                scrollSpeed = -autoScrollStep;
            if (screenState == 5 && iconId != 0) {
                drawingIcons = true;
                switch (iconId) {
                    case 1:
                        drawIcon(g, 0, 16, itemY);
                        break;

                    case 2:
                        drawIcon(g, 2, 16, itemY);
                        break;

                    case 3:
                        drawIcon(g, 1, 16, itemY);
                        break;

                    case 4:
                        drawIcon(g, 3, 16, itemY);
                        break;

                    case 5:
                        drawIcon(g, 4, 16, itemY);
                        break;

                    case 6:
                        drawIcon(g, 5, 16, itemY);
                        break;

                    case 7:
                        drawIcon(g, 6, 16, itemY);
                        break;

                    case 8:
                        drawIcon(g, 7, 16, itemY);
                        break;

                    case 9:
                        drawIcon(g, 8, 16, itemY);
                        break;

                    case 10:
                        drawIcon(g, 9, 16, itemY);
                        break;

                    case 11:
                        drawIcon(g, 10, 16, itemY);
                        break;

                    case 12:
                        drawIcon(g, 11, 16, itemY);
                        break;

                    case 13:
                        drawIcon(g, 14, 16, itemY);
                        break;

                    case 14:
                        drawIcon(g, 12, 16, itemY);
                        break;

                    case 15:
                        drawIcon(g, 13, 16, itemY);
                        break;

                    case 16:
                        drawVehicle(g, 0, 16, itemY - 16);
                        break;

                    case 17:
                        drawVehicle(g, 1, 16, itemY - 16);
                        break;

                    case 18:
                        drawVehicle(g, 2, 16, itemY - 16);
                        break;

                    case 19:
                        drawVehicle(g, 3, 16, itemY - 16);
                        break;

                    case 20:
                        drawSprite(g, 16, itemY, 16, 80);
                        break;

                    case 21:
                        drawSprite(g, 16, itemY, 16, 96);
                        break;

                    case 22:
                        drawSprite(g, 16, itemY, 16, 112);
                        break;

                    case 23:
                        drawSprite(g, 16, itemY, 16, 64);
                        break;

                    case 24:
                        drawSprite(g, 16, itemY, 16, 128);
                        break;
                }
            }
        }

        // The list moves up by scrollSpeed + autoScrollStep pixels per call. For example, scrollSpeed 0
        // and autoScrollStep 1 scroll it 1 pixel per frame.
        listScrollY -= scrollSpeed + autoScrollStep;
    }

    public static TruckTycoon getTycoon() {
        return tycoon;
    }
}
