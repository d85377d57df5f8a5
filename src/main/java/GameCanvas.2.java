import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Renders every screen from shared static state. The switch on screenState picks the layout. Only
 * states 11, 18 and 23 break out to the shared dialog box at the end; every other handled state
 * returns early.
 */
public class GameCanvas extends Canvas implements Runnable {
    public static Thread gameThread = null;
    private static Font font = null;
    private static Font labelFont = null;
    private static Image backBuffer = null;
    public static StringBuffer[] menuItems = null;
    private static Image tileImage = null;
    private static Image arrowImage = null;
    private static Image cursorImage = null;
    private static Image tileImage2 = null;
    private static boolean[][] connected = (boolean[][]) null; // whether a route line is drawn between two cities
    private static byte cityCount; // total number of cities
    public static City[] cities; // array of cities
    private static Mover[] trucks;  // array of trucks
    private static boolean started = false;
    /**
     * 20 is Graphics.TOP | Graphics.LEFT, the default anchor for images and strings here.
     */
    private static int anchorFlags = 20;
    /**
     * 17 is Graphics.TOP | Graphics.HCENTER, used for text centred on its x coordinate.
     */
    private static int textAnchor = 17;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static byte screenState = 0;
    private static byte selectedIndex = 0;
    private static byte dialogRows = 4;
    public static long currentTime = 0;
    /**
     * Map size in cells for the overview screens (states 16 and 17). Both must be non-zero there,
     * since they divide the cell size.
     */
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static byte difficulty2 = 0;
    /**
     * Added to world x when drawing the map, so a city at posX is on screen while posX lies
     * between -cash and -cash + screenWidth.
     */
    public static int cash = 0;
    /**
     * Vertical counterpart of cash, added to world y.
     */
    public static int scrollY = 0;
    private static int frameTimer = 0;
    private static boolean autoPlay = false;
    private static int labelY = 0;
    private static int menuIndex = 0;
    private static int scrollOffset = 0;
    private static int cursorY = 0;
    private static boolean blinkOn = false;
    private static int gridOffsetX = 0;
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    private static byte mode = 0;
    private static StringBuffer[] menuItems2 = null;
    /**
     * Indexed by mode 0..14. A zero entry means no price line is drawn in the build menu.
     */
    private static final int[] buildCosts = {0, 0, 0, 0, 50, 1000, 100, 0, 1500, 1000, 800, 1000, 2000, 4000, 4000};
    private static int mapIndex;
    public static boolean firstOnly = false;
    private static boolean dragActive = false;
    private static int buildCount = 0;
    private static int dayCount = 0;
    private static byte cursorX = 0;
    private static boolean dragging = false;
    private static byte difficulty = 10;
    private static byte truckCount = 0;
    private static byte difficulty4 = 0;
    private static boolean autoSave = true;
    /**
     * Twenty parallel slots for floating amounts. The same index links time, value, x
     * (eventAmounts) and y (eventOwners).
     */
    private static long[] eventTimes = new long[20];
    private static int[] amounts = new int[20];
    private static int[] eventAmounts = new int[20];
    private static int[] eventOwners = new int[20];
    private static boolean[] eventActive = new boolean[20];
    private static int[] expenseHistory = new int[50];
    public static byte activeSlot = 0;
    /**
     * Shown multiplied by 50, so the starting 500 displays as $25000.
     */
    public static long balance = 500;
    private static long lastIncomeTime = 0;
    private static byte historyIndex = 0;
    private static byte cityLimit = 0;
    private static int buildingSize = 1;
    private static long lastFrameTime = 0;
    /**
     * Five scores, paired row by row with menuItems[0..4] on the high score board.
     */
    private static int[] scoreValues = {10001, 8840, 5600, 3680, 2200};
    private static boolean gameOver = false;
    private static String statusText = null;
    private static StringBuffer[] labels = null;
    private static boolean firstRun = true;
    private static int difficulty3 = 3;
    private static long startTime = 0;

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
      } else if (!dragging) {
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

            // With gameOver set, row 0 ("继续游戏") is skipped. Only rows below dialogRows - 1 are
            // listed, so dialogRows 4 shows rows 0 to 2.
            for(int row = gameOver?1:0; row < dialogRows - 1; ++row) {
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
               g.drawString(" " + scoreValues[row], 110, top + row * 18, anchorFlags);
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
            // with difficulty2 at 0.
            if(difficulty2 == 0 && (System.currentTimeMillis() - startTime) < 8000 && firstRun){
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
               // only posY is tested.
               if(city.posX + font.stringWidth(city.name) > -cash && city.posX < -cash + screenWidth && city.posY > -scrollY && city.posY < -scrollY + screenHeight) {
                  drawOutlinedText(g, city.name, city.posX + cash, city.posY + scrollY);
               }
            }

            Mover mover = null;
            for(int index = 0; index < truckCount; ++index) {
               mover = trucks[index];
               g.setColor(255,255,255);
               int spriteX = 0;
               // The sprite row is type * 16, and a negative type falls back to row 0.
               int spriteY = (mover.type < 0 ? (byte) 0 : mover.type) * 16;
               // dir is a single bit: byte -128 (0x80), 16, 32 or 64, mapped to sprite columns 16,
               // 0, 48 and 32. Any other value keeps column 0.
               switch(mover.dir) {
               case -128:
                  spriteX = 16;
                  break;
               case 16:
                  spriteX = 0;
                  break;
               case 32:
                  spriteX = 48;
                  break;
               case 64:
                  spriteX = 32;
                  break;
               default:
                  break;
               }

               drawSprite(g, mover.posX + cash, mover.posY + scrollY, spriteX, spriteY);
               // The follower sprites come from rows starting at 64. The first is drawn only when
               // animFrame > -1, and the second only when speedTicks is also > -1.
               if(mover.animFrame > -1) {
                  int aheadSpriteY = mover.animFrame * 16 + 64;
                  // Followers use just two columns: directions -128 and 32 take column 16, and 16
                  // and 64 take column 0. An unknown direction reuses the column chosen above.
                  switch(mover.prevDir) {
                  case -128:
                  case 32:
                     spriteX = 16;
                     break;
                  case 16:
                  case 64:
                     spriteX = 0;
                     break;
                  default:
                     break;
                  }

                  drawSprite(g, mover.aheadX + cash, mover.aheadY + scrollY, spriteX, aheadSpriteY);
                  if(mover.speedTicks > -1) {
                     int farSpriteY = mover.speedTicks * 16 + 64;
                     switch(mover.prevPrevDir) {
                     case -128:
                     case 32:
                        spriteX = 16;
                        break;
                     case 16:
                     case 64:
                        spriteX = 0;
                        break;
                     default:
                        break;
                     }

                     drawSprite(g, mover.farX + cash, mover.farY + scrollY, spriteX, farSpriteY);
                  }
               }
            }

            mover = null;
            city = null;
            int cursorPx = cursorCol * 16 + cash;
            int cursorPy = cursorRow * 16 + scrollY;
            if(mode != 0) {
               // buildingSize 2 or 4 makes the footprint 2 tiles wide, and only 4 makes it 2 tiles
               // tall. For example, 4 gives a 32×32 box, and 1 or 3 give 16×16.
               drawButton(g, cursorPx, cursorPy, (buildingSize != 2 && buildingSize != 4 ? 1 : 2) * 16, (buildingSize == 4 ? 2 : 1) * 16, 4);
            }

            drawTile(g, mode, cursorPx, cursorPy);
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

            // A red cross over the cursor tile appears only when both autoSave and dragActive are
            // false.
            if(!autoSave && !dragActive) {
               g.setColor(255, 0, 0);
               g.drawLine(cursorPx, cursorPy, cursorPx + 16, cursorPy + 16);
               g.drawLine(cursorPx, cursorPy + 16, cursorPx + 16, cursorPy);
            }

            g.setFont(labelFont);

            // floating amounts stay visible for two seconds
            for(int slot = 0; slot < 20; ++slot) {
               // Slots older than 2000 ms are marked inactive here, so this loop both draws and
               // expires them.
               if(currentTime - eventTimes[slot] < 2000L) {
                  g.setColor(255, 255, 0);
                  g.setClip(eventAmounts[slot] + cash, eventOwners[slot] + scrollY, font.stringWidth(String.valueOf(amounts[slot])), font.getHeight());
                  g.drawString(String.valueOf(amounts[slot]), eventAmounts[slot] + cash, eventOwners[slot] + scrollY, anchorFlags);
               } else {
                  eventActive[slot] = false;
               }
            }

            int centerX = screenWidth / 2;
            int barX = centerX - 48 + 3;
            g.setColor(255, 0, 0);
            // The bar shrinks from 90 px as historyIndex rises. With cityLimit 10 and historyIndex
            // 3, it is 90 - 27 = 63 px. cityLimit must not be 0 here, or the division throws.
            g.setClip(barX, 19, 90 - historyIndex * 90 / cityLimit, 1);
            g.drawRect(barX, 19, 90 - historyIndex * 90 / cityLimit, 1);
            g.setColor(255,255,255);
            drawButton(g, centerX - 48, 2, 114, 25, 0);
            drawButton(g, centerX - 48 + 2, 4, 110, 20, 1);
            // The balance is multiplied in long arithmetic, so 500 displays as $25000.
            g.drawString(new StringBuffer(labels[16].toString()).append(historyIndex).append("  $").append(balance * 50L)
                  .toString(), centerX - 48 + 11, 4, anchorFlags);
            // This side panel stays up for 8000 ms after lastIncomeTime.
            if(currentTime - lastIncomeTime < 8000L) {
               // For example, screenHeight 208 puts the panel top at 24. The six icons then step
               // down 16 px each from panelTop + 14.
               int panelTop = (screenHeight - 160) / 2;
               labelY = panelTop + 14;
               drawTile(g, 12, 2, labelY);
               labelY += 16;
               drawTile(g, 10, 2, labelY);
               labelY += 16;
               drawTile(g, 11, 2, labelY);
               labelY += 16;
               drawTile(g, 9, 2, labelY);
               labelY += 16;
               drawTile(g, 5, 2, labelY);
               labelY += 16;
               drawTile(g, 15, 2, labelY);
               g.setFont(labelFont);
               // labelY is reused from here as the horizontal centre (x = 18) of labels 57 and 58,
               // not as a y position.
               labelY = 18;
               menuIndex = 0;
               // Each 35×9 clip, combined with the negative image offset, shows just one slice of
               // arrowImage.
               g.setClip(1, 138, 35, 9);
               g.drawImage(arrowImage, -60, 106, anchorFlags);
               g.setClip(1, 163, 35, 9);
               g.drawImage(arrowImage, -60, 122, anchorFlags);
               g.setClip(0, 21, 100, 167);
               drawOutlinedText(g, labels[50].toString(), 2, 22);
               g.setColor(255,255,255);

               for(int row = 1; row < dialogRows; ++row) {
                  // menuIndex is reused as each row's y: (row - 1) * 16 + 12 + panelTop.
                  // dialogRows 4 draws labels 51 to 53.
                  menuIndex = (row - 1) * 16 + 12 + panelTop;
                  g.drawString(labels[50 + row].toString(), 20, menuIndex, anchorFlags);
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
            g.drawString(menuItems2[mode].toString().toString(), (screenWidth - font.stringWidth(menuItems2[mode].toString())) / 2 + 8, (screenHeight - 98) / 2 - 2, anchorFlags);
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
            g.setClip(gridOffsetX + margin + 6, screenHeight - 32 + 2, 17, 28);
            g.drawRect(gridOffsetX + margin + 6, screenHeight - 32 + 4, 16, 24);
            g.setColor(255, 0, 0);
            g.fillRect(gridOffsetX + margin + 6, screenHeight - 32 + 4, 16, 4);
            int centerX = screenWidth / 2;
            drawButton(g, centerX - 48, 2, 114, 25, 0);
            g.setFont(labelFont);
            drawMenuItems(g, (screenWidth - 114) / 2 + 42, (screenHeight - 98) / 2 + 28, 64, 48);
            drawButton(g, centerX - 48 + 2, 4, 110, 20, 1);
            g.drawString(new StringBuffer(labels[16].toString()).append(historyIndex).append("  $").append(balance * 50L)
                  .toString(), centerX - 48 + 12, 4, anchorFlags);
            int previewX = (screenWidth - 114) / 2 + 4;
            int previewY = screenHeight / 2 - 16;
            g.setFont(font);
            switch(mode) {
            case 3:
               g.setClip(previewX, previewY, 32, 32);
               g.setColor(255,255,255);
               g.setFont(Font.getFont(0, 0, 8));
               // Shows 12 - difficulty, so the default difficulty 10 reads as 2.
               g.drawString(String.valueOf(12 - difficulty), (screenWidth - 114) / 2 + 24, screenHeight / 2 - 16, textAnchor);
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
               if(trucks[difficulty4].buffer.length > 1) {
                  for(int stop = 0; stop < trucks[difficulty4].buffer.length; ++stop) {
                     int next = stop + 1;
                     if(next == trucks[difficulty4].buffer.length) {
                        next = 0;
                     }

                     byte from = trucks[difficulty4].buffer[stop];
                     byte to = trucks[difficulty4].buffer[next];
                     if(connected[from][to]) {
                        g.drawLine(left + cities[from].column * cell, top + cities[from].row * cell, left + cities[to].column * cell, top + cities[to].row * cell);
                     }
                  }
               }

               g.setColor(255,255,255);
               // In state 17, cursorX is a city index, and that city's marker blinks only while it
               // is selected.
               if(blinkOn && cities[cursorX].selected) {
                  g.fillRect(left + cities[cursorX].column * cell, top + cities[cursorX].row * cell, 4, 4);
               }

               g.setColor(255,255,255);
               g.drawString(cities[cursorX].name, screenWidth / 2, top + mapHeight * cell + 1, textAnchor);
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
            // The result of findObjectAt is used directly as an index into cities.
            String cityName = cities[findObjectAt(cursorRow, cursorCol)].name;
            int nameX = left + cursorCol / cell;
            // If the name would run past the right edge, it is shifted left so it ends 10 px
            // before screenWidth.
            g.drawString(cityName, nameX + font.stringWidth(cityName) < screenWidth?nameX:screenWidth - font.stringWidth(cityName) - 10, top + cursorRow / cell + 8, anchorFlags);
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
            for(int stop = trucks[difficulty4].buffer.length - 1; stop > -1; --stop) {
               g.drawString(cities[trucks[difficulty4].buffer[stop]].name, left + 14, top + stop * 18 + 34, anchorFlags);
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
               // scrollOffset counts 0 to 50 per stop, then cursorY advances and wraps to 0 after
               // the last stop.
               ++scrollOffset;
            } else {
               scrollOffset = 0;
               if(cursorY < trucks[difficulty4].buffer.length - 1) {
                  ++cursorY;
               } else {
                  cursorY = 0;
               }
            }

            // The highlight arrow moves 60 px per selected row. The clip picks one 26×8 slice of
            // arrowImage.
            g.setClip(left + 10, top + 10 + selectedIndex * 60, 26, 8);
            g.drawImage(arrowImage, left - 26, top + 10 + selectedIndex * 60 - 40, anchorFlags);
            drawVehicle(g, trucks[difficulty4].turnMode, left + 44, top + 26);
            if(trucks[difficulty4].turnMode != 0) {
               if(trucks[difficulty4].waitTicks > -1) {
                  drawSprite(g, left + 18, top + 92, 16, trucks[difficulty4].waitTicks * 16 + 64);
                  // The count is greyed when waitTicks differs from animFrame; the second slot
                  // does the same with turnCount and speedTicks.
                  if(trucks[difficulty4].waitTicks != trucks[difficulty4].animFrame) {
                     g.setColor(125, 125, 125);
                  } else {
                     g.setColor(255,255,255);
                  }

                  g.setClip(left + 36, top + 90, 32, 18);
                  g.drawString("(" + trucks[difficulty4].tint + ")", left + 36, top + 90, anchorFlags);
               }

               if(trucks[difficulty4].turnCount > -1) {
                  drawSprite(g, left + 66, top + 92, 16, trucks[difficulty4].turnCount * 16 + 64);
                  if(trucks[difficulty4].turnCount != trucks[difficulty4].speedTicks) {
                     g.setColor(125, 125, 125);
                  } else {
                     g.setColor(255,255,255);
                  }

                  g.setClip(left + 84, top + 90, 32, 18);
                  g.drawString("(" + trucks[difficulty4].frame + ")", left + 84, top + 90, anchorFlags);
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
            g.drawString(cursorY + ". " + cities[trucks[difficulty4].buffer[cursorY]].name, left + 12, top + 184 - scrollOffset, anchorFlags);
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
            switch(trucks[difficulty4].waitTicks) {
            case 0:
               firstCargo = new String(labels[26].toString());
               break;
            case 1:
               firstCargo = new String(labels[27].toString());
               break;
            case 2:
               firstCargo = new String(labels[28].toString());
               break;
            case 3:
               firstCargo = new String(labels[29].toString());
               break;
            case 4:
               firstCargo = new String(labels[30].toString());
               break;
            default:
               firstCargo = new String(labels[31].toString());
               break;
            }

            g.drawString(firstCargo, left + 10, top + 5, anchorFlags);
            String secondCargo;
            switch(trucks[difficulty4].turnCount) {
            case 0:
               secondCargo = new String(labels[26].toString());
               break;
            case 1:
               secondCargo = new String(labels[27].toString());
               break;
            case 2:
               secondCargo = new String(labels[28].toString());
               break;
            case 3:
               secondCargo = new String(labels[29].toString());
               break;
            case 4:
               secondCargo = new String(labels[30].toString());
               break;
            default:
               secondCargo = new String(labels[32].toString());
               break;
            }

            g.drawString(secondCargo, left + 10, top + 65, anchorFlags);
            g.drawString("$500", left + 74, top + 5, anchorFlags);
            g.drawString("$500", left + 74, top + 65, anchorFlags);
            if(blinkOn) {
               g.setColor(255,0,0);
               g.drawRect(left - 1, selectedIndex * 60 + top - 1, 120, 60);
               // activeSlot runs from -1 to 4. The "<" and ">" markers hide at those ends.
               if(activeSlot != -1) {
                  g.drawString("<", left + 58, top + 32 + selectedIndex * 60, anchorFlags);
               }

               if(activeSlot != 4) {
                  g.drawString(">", left + 112, top + 32 + selectedIndex * 60, anchorFlags);
               }

               g.setColor(255,255,255);
            }

            if(trucks[difficulty4].waitTicks > -1) {
               drawSprite(g, left + 24, top + 32, 16, trucks[difficulty4].waitTicks * 16 + 64);
            } else {
               g.setClip(left + 20, top + 31, font.stringWidth(labels[33].toString()), 17);
               g.drawString(labels[33].toString(), left + 20, top + 31, anchorFlags);
            }

            if(trucks[difficulty4].turnCount > -1) {
               drawSprite(g, left + 24, top + 92, 16, trucks[difficulty4].turnCount * 16 + 64);
            } else {
               g.setClip(left + 20, top + 91, font.stringWidth(labels[33].toString()), 17);
               g.drawString(labels[33].toString(), left + 20, top + 91, anchorFlags);
            }

            if(activeSlot > -1) {
               // The chosen cargo sprite is drawn in the row picked by selectedIndex: y 32 for row
               // 0, 92 otherwise.
               drawSprite(g, left + 78, top + (selectedIndex == 0?32:92), 16, activeSlot * 16 + 64);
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
            drawVehicle(g, trucks[difficulty4].turnMode, left + 16, top + 28);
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
               // Each difficulty2 owns five consecutive lines starting at 5 + difficulty2 * 5. For
               // example, difficulty2 2 reads menuItems[15] to [19].
               if(menuItems[5 + difficulty2 * 5] != null) {
                  g.drawString(menuItems[5 + difficulty2 * 5].toString(), screenWidth / 2, top + 32, textAnchor);
               }

               if(menuItems[6 + difficulty2 * 5] != null) {
                  g.drawString(menuItems[6 + difficulty2 * 5].toString(), screenWidth / 2, top + 50, textAnchor);
               }

               if(menuItems[7 + difficulty2 * 5] != null) {
                  g.drawString(menuItems[7 + difficulty2 * 5].toString(), screenWidth / 2, top + 68, textAnchor);
               }

               if(menuItems[8 + difficulty2 * 5] != null) {
                  g.drawString(menuItems[8 + difficulty2 * 5].toString(), screenWidth / 2, top + 86, textAnchor);
               }

               if(menuItems[9 + difficulty2 * 5] != null) {
                  g.drawString(menuItems[9 + difficulty2 * 5].toString(), screenWidth / 2, top + 104, textAnchor);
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

         int titleWidth = font.stringWidth(menuItems[0].toString());
         g.setColor(255,255,255);
         if(menuItems[0] != null) {
            g.drawString(menuItems[0].toString(), (screenWidth - titleWidth) / 2, (screenHeight - boxHeight) / 2 + 4, anchorFlags);
         }

         g.setColor(255,255,255);
         // The list area starts 29 px below the box top, is boxHeight - 31 tall and is 134 px
         // wide, centred.
         drawMenuItems(g, (screenWidth - 134) / 2, (screenHeight - boxHeight) / 2 + 29, 134, boxHeight - 31);
      }
   }
}
