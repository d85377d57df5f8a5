import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordEnumeration;
import javax.microedition.rms.RecordStore;

public class GameCanvas extends Canvas implements Runnable {

   private static final byte RES_GAME_RECORDS = 1;
   private static final byte RES_MAIN_LANG = 4;

   private static byte forceReload = 0;
   private static ResourcePack gameData = null;
   private static Image spriteSheet = null;
   private static Image backgroundImage = null;

   // --- DATA MODELS ---
   public static byte[][] tileTypes;
   private static boolean[][] connected = null;
   private static byte cityCount;
   public static City[] cities;
   private static Mover[] trucks;
   private static boolean initialized = false;
   private static int anchorFlags = Graphics.TOP | Graphics.LEFT;

   // --- STATE MACHINE ---
   private static byte state = 0;
   private static byte substate = 0;
   public static long currentTime = 0L;
   private static long syncTimer = 0L;
   public static int mapWidth = 0;
   public static int mapHeight = 0;
   public static byte difficulty2 = 0;
   public static byte level = 0;
   public static int borderMode = 0;
   public static int secondaryCounter = 0;
   private static int tickCount = 0;
   public static int scrollOffset = 0;
   private static boolean paused = false;

   // --- INPUT & UI ---
   private static int inputState = 0;
   private static int keyCode = 0;
   private static int lastX = 0;
   private static int lastY = 0;
   private static byte inputMode = 0;
   private static StringBuffer[] menuItems = null;
   public static boolean gameOver = false;
   private static boolean hasScored = false;
   private static int optionCount = 0;
   private static int selectedOption = 0;
   private static byte syncFlags = 0;
   private static boolean inputLocked = false;
   private static byte budgetSustainability = 10;
   private static byte truckCount = 0;
   private static byte queueLevel = 0;
   private static boolean activate = true;

   // --- SIMULATION VARIABLES ---
   private static int[] cashIncomeHistory = new int[50];
   private static int[] cashExpenseHistory = new int[50];
   public static long balance = 500L;
   private static byte cashIncomeHistoryIndex = 0;
   private static byte difficultyFactor = 0;
   private static int activeActionCount = 0;
   private static long elapsedTime = 0L;
   private static boolean inGame = false;
   private static String message = null;
   private static StringBuffer[] textLines = null;
   private static boolean bootLow = true;
   private static int lives = 3;
   private static long lastUpdate = 0L;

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
      gameData.loadLang(RES_MAIN_LANG);
      switch(difficulty2) {
      case 0:
         difficultyFactor = 25;
         balance = 500L;
         level = 0;
         break;
      case 1:
         difficultyFactor = 50;
         balance = 500L;
         level = 1;
         break;
      case 2:
         difficultyFactor = 20;
         balance = 300L;
         level = 2;
         break;
      case 3:
         difficultyFactor = 20;
         balance = 500L;
         level = 3;
         break;
      case 4:
         difficultyFactor = 25;
         balance = 200L;
         level = 3;
         break;
      case 5:
         difficultyFactor = 20;
         balance = 500L;
         level = 0;
         break;
      case 6:
         difficultyFactor = 25;
         balance = 500L;
         level = 1;
         break;
      case 7:
         difficultyFactor = 20;
         balance = 300L;
         level = 2;
         break;
      case 8:
         difficultyFactor = 127;
         balance = 500L;
         level = 4;
         break;
      // Any other difficulty keeps the factor, balance and level already set.
      default:
         break;
      }

      // Difficulty 8 reads entry 35. Every other difficulty reads level * 4 + 3, so level 2 reads
      // entry 11. Each byte of that entry is one city id.
      gameData.loadData(difficulty2 == 8 ? 35 : level * 4 + 3);
      byte[] cityIds = gameData.data;
      // The count is a byte, so a list longer than 127 ids wraps.
      cityCount = (byte)cityIds.length;
      gameData.release();
      gameData.loadLang(5);
      cities = new City[cityCount];
      connected = new boolean[cityCount][cityCount];

      for(int index = cityCount - 1; index > -1; --index) {
         cities[index] = new City();
         // even entries hold the city name, odd entries its attributes
         gameData.loadData(cityIds[index] * 2);

         try {
            City city = cities[index];
            // The last two bytes of the name entry are left out. If decoding throws, the name
            // keeps the value City gave it.
            city.name = new String(gameData.data, 0, gameData.data.length - 2, "UTF-8");
         } catch (Exception ignored) {
         }

         gameData.release();
         gameData.loadData(cityIds[index] * 2 + 1);
         cities[index].id = (short)cityIds[index];
         // Coordinates are stored as unsigned tile bytes and scaled to pixels: 200 becomes 3200.
         cities[index].x = (gameData.data[0] & 255) * 16;
         cities[index].y = (gameData.data[1] & 255) * 16;
         cities[index].numTiles = (short)(gameData.data[2] & 255);
         cities[index].importLevel = (short)(gameData.data[3] & 255);
         cities[index].demand = (short)(gameData.data[4] & 255);
         cities[index].bankType = (short)(gameData.data[5] & 255);
         cities[index].capacity = 50;
         gameData.release();
      }

      // Selected again at the end, so later loads read from it and not from 5.
      gameData.loadLang(RES_GAME_RECORDS);
   }

   private static final void loadGame() {
      try {
         RecordStore store = RecordStore.openRecordStore("TT_Da", true);
         RecordEnumeration records = store.enumerateRecords(null, null, false);
         if(records.hasNextElement()) {
            DataInputStream input = new DataInputStream(new ByteArrayInputStream(store.getRecord(records.nextRecordId())));
            difficulty2 = input.readByte();
            // initCities and loadMap must run before the tile triples are applied, because they
            // build cities and tileTypes. Flag and zone counts are rebuilt only after every triple
            // is applied.
            initCities();
            loadMap();
            bootLow = false;

            // changed tiles as (row, column, value) triples, terminated by -1
            byte row;
            // Each changed tile is a (row, column, value) byte triple, ended by a row byte of -1.
            // Rows and columns are read back with & 255, so they may run 0 to 254; a row of 255 is
            // stored as the byte -1 and would be read as the end marker.
            while((row = input.readByte()) != -1) {
               tileTypes[row & 255][input.readByte() & 255] = input.readByte();
            }

            initTileFlags();
            countZoneTiles();
            // The save holds currentTime - elapsedTime. Subtracting it from the present clock
            // keeps that difference: saved 6000 and now 20000 gives elapsedTime 14000.
            elapsedTime = System.currentTimeMillis() - input.readLong();

            for(int index = cityCount - 1; index > -1; --index) {
               City city = cities[index];
               city.timer = input.readLong();
               city.bankLevel = input.readShort();
               city.stock = input.readShort();
               city.production = input.readShort();
               city.consumption = input.readShort();
               city.price = input.readShort();
               // Overwrites the capacity of 50 that initCities set.
               city.capacity = input.readShort();
               city.previousBank = input.readShort();
               city.previousDemand = input.readShort();
               city.population = input.readShort();
               city.conveyorCount = input.readShort();
            }

            truckCount = input.readByte();
            trucks = new Mover[truckCount];

            for(int index = 0; index < truckCount; ++index) {
               Mover truck = new Mover();
               truck.conveyorSpeed = input.readByte();
               truck.active = true;
               truck.conveyorType = input.readByte();
               truck.numTiles = input.readByte();
               truck.id = input.readInt();
               truck.level = input.readInt();
               // Positions are rebuilt from tile coordinates at 16 pixels per tile: level 3 gives
               // x = 48.
               truck.x = truck.level * 16;
               truck.y = truck.id * 16;
               truck.tilesCarried = input.readInt();
               truck.direction = input.readByte();
               truck.timer = input.readInt();
               truck.waitTime = input.readInt();
               truck.time = input.readByte();
               truck.currentTime = input.readByte();
               truck.elapsedLevel = input.readByte();
               truck.cargoAmount1 = input.readByte();
               truck.cargoAmount2 = input.readByte();
               truck.cargoType1 = input.readByte();
               truck.cargoType2 = input.readByte();
               truck.lastVisited = input.readByte();
               truck.codeIndex = input.readByte();
               truck.orientation = input.readByte();
               truck.prevX = input.readByte();
               truck.prevY = input.readByte();
               truck.dockTimer = input.readByte();
               truck.hit = input.readByte();
               truck.conveyorLevel = input.readByte();
               truck.lastUsed = input.readByte();
               // The code length is a single byte. A saved length above 127 reads back negative,
               // the array cannot be made, and the catch ends the load partway through.
               byte codeLength = input.readByte();
               truck.code = new byte[codeLength];

               for(int codeIndex = 0; codeIndex < codeLength; ++codeIndex) {
                  truck.code[codeIndex] = input.readByte();
               }

               truck.nearFront = input.readBoolean();
               truck.dockStatus = input.readBoolean();
               trucks[index] = truck;
            }

            balance = input.readLong();
            cashIncomeHistoryIndex = input.readByte();
            activeActionCount = input.readInt();

            // The income and expense histories are written interleaved, one pair per slot, for all
            // 50 slots.
            for(int index = 0; index < 50; ++index) {
               cashIncomeHistory[index] = input.readInt();
               cashExpenseHistory[index] = input.readInt();
            }

            borderMode = input.readInt();
            secondaryCounter = input.readInt();
            inputMode = input.readByte();
            lastX = input.readInt();
            lastY = input.readInt();
            input.close();
         } else {
            resetGame();
         }

         records.destroy();
         store.closeRecordStore();
      } catch (Exception ignored) {
      }

      // This runs even if the load failed or found no record, using whatever lastX and lastY hold.
      activate = canMove(lastX, lastY);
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
   private static final void finishTurn() {
      // When random(10) returns 1 the store is deleted first, so the save below creates it again
      // and adds a new record.
      if(random(10) == 1) {
         deleteStore("TT_Da");
      }

      ByteArrayOutputStream buffer = new ByteArrayOutputStream();
      DataOutputStream output = new DataOutputStream(buffer);

      try {
         output.writeByte(difficulty2);
         int changedTiles = 0;
         gameData.loadLang(6 + level);
         gameData.loadData(0);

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
                  output.writeByte((byte)row);
                  output.writeByte((byte)column);
                  output.writeByte(tile);
                  ++changedTiles;
               }
            }
         }

         gameData.release();
         output.writeByte(-1);
         output.writeLong(currentTime - elapsedTime);

         for(int index = cityCount - 1; index > -1; --index) {
            City city = cities[index];
            output.writeLong(city.timer);
            output.writeShort(city.bankLevel);
            output.writeShort(city.stock);
            output.writeShort(city.production);
            output.writeShort(city.consumption);
            output.writeShort(city.price);
            output.writeShort(city.capacity);
            output.writeShort(city.previousBank);
            output.writeShort(city.previousDemand);
            output.writeShort(city.population);
            output.writeShort(city.conveyorCount);
         }

         output.writeByte(truckCount);

         for(int index = 0; index < truckCount; ++index) {
            Mover truck = trucks[index];
            output.writeByte(truck.conveyorSpeed);
            output.writeByte(truck.conveyorType);
            output.writeByte(truck.numTiles);
            output.writeInt(truck.id);
            output.writeInt(truck.level);
            output.writeInt(truck.tilesCarried);
            output.writeByte(truck.direction);
            output.writeInt(truck.timer);
            output.writeInt(truck.waitTime);
            output.writeByte(truck.time);
            output.writeByte(truck.currentTime);
            output.writeByte(truck.elapsedLevel);
            output.writeByte(truck.cargoAmount1);
            output.writeByte(truck.cargoAmount2);
            output.writeByte(truck.cargoType1);
            output.writeByte(truck.cargoType2);
            output.writeByte(truck.lastVisited);
            output.writeByte(truck.codeIndex);
            output.writeByte(truck.orientation);
            output.writeByte(truck.prevX);
            output.writeByte(truck.prevY);
            output.writeByte(truck.dockTimer);
            output.writeByte(truck.hit);
            output.writeByte(truck.conveyorLevel);
            output.writeByte(truck.lastUsed);
            output.writeByte((byte)truck.code.length);

            for(int codeIndex = 0; codeIndex < truck.code.length; ++codeIndex) {
               output.writeByte(truck.code[codeIndex]);
            }

            output.writeBoolean(truck.nearFront);
            output.writeBoolean(truck.dockStatus);
         }

         output.writeLong(balance);
         output.writeByte(cashIncomeHistoryIndex);
         output.writeInt(activeActionCount);

         for(int index = 0; index < 50; ++index) {
            output.writeInt(cashIncomeHistory[index]);
            output.writeInt(cashExpenseHistory[index]);
         }

         output.writeInt(borderMode);
         output.writeInt(secondaryCounter);
         output.writeByte(inputMode);
         output.writeInt(lastX);
         output.writeInt(lastY);
         RecordStore store = RecordStore.openRecordStore("TT_Da", true);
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
      // With cargo type 5 on conveyor type 0, slot 1 counts whatever cargo type it holds.
      if(cargoType == 5 && truck.conveyorType == 0) {
         amount = truck.cargoAmount1;
      } else {
         if(truck.cargoType1 == cargoType && truck.cargoAmount1 != 0) {
            amount += truck.cargoAmount1;
         }

         if(truck.cargoType2 == cargoType && truck.cargoAmount2 != 0) {
            amount += truck.cargoAmount2;
         }
      }

      // The total is a byte, so two slots adding up past 127 wrap.
      return amount;
   }

}
