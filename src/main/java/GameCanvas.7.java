import java.util.Random;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
* Game canvas: map rendering, road linking, city statistics and menu input handling.
*/

public class GameCanvas extends Canvas implements Runnable {

	// road link bits kept in the high nibble of road_flagsArray
	private static final byte LINK_NORTH = 16, LINK_EAST = 32, LINK_SOUTH = 64, LINK_WEST = (byte) -128;

	private static byte defaultTool = 0;
	private static Font ui_font = null;
	private static Random random = null;
	public static StringBuffer[] menus = null;
	private static Image tileImage = null;
	private static Image baseTileImage = null;
	private static Image overlayImage = null;
	public static byte[][] mapArray;
	public static byte[][] road_flagsArray;
	private static boolean[][] networks = null;
	private static byte cityCount;
	public static City[] cityArray;
	private static Car[] cars;
	private static boolean gameInit = false;
	public static boolean exitRequested = false;
	private static int imageAnchor = 20;
	private static int keypadKey = 0;
	private static int gameAction = 0;
	private static int scrWidth = 0;
	private static int scrHeight = 0;
	public static byte gameState = 0;
	private static byte nextState = 0;
	private static byte returnState = 0;
	private static byte selectedMenu = 0;
	private static byte menuCount = 4;
	public static int mapWidth = 0;
	public static int mapHeight = 0;
	public static byte levelNo = 0;
	public static int camera_x = 0;
	public static int camera_y = 0;
	private static int viewRows = 0;
	private static int viewCols = 0;
	public static int totalCash = 0;
	private static boolean pauseFlag = false;
	private static int frameCount = 0;
	private static int menuOffset = 0;
	private static int menuColumn = 0;
	private static int cursorRow = 0;
	private static int cursorCol = 0;
	private static byte selectedTool = 0;
	private static StringBuffer[] textLines = null;
	private static boolean pendingBuild = false;
	private static int scrollStep = 0;
	private static int scrollTicks = 0;
	private static int scrollTimer = 0;
	private static byte selectedCity = 0;
	private static boolean menuDrawn = false;
	private static byte menuType = 10;
	private static byte selectedCar = 0;
	private static boolean quit_flag = false;
	private static boolean loadSavedGame = false;
	private static boolean cursorValid = true;
	public static byte settingValue = 0;
	private static int timer = 0;
	private static short unlockedLevels = 0;
	private static long lastTime = 0L;
	private static StringBuffer[] highScoreNames = null;
	private static int[] highScores = {10001, 8840, 5600, 3680, 2200};
	private static char entryChar = '\0';
	private static byte entryPos = 0;
	private static byte entryCycle = 0;
	private static String playerName = null;
	private static boolean noSavedGame = false;
	private static String message = null;
	private static boolean messageModal = false;
	private static StringBuffer[] toolbarText = null;
	private static boolean soundOn = true;
	private static int gameSpeed = 3;

    // links the cursor tile with every neighbouring road
    private static final void connectSelectedTiles() {
        // A neighbour counts as road when any link bit is set; the low nibble is ignored. Both
        // tiles get the facing link, so both tile images are redrawn.
        if (cursorRow > 0 && (road_flagsArray[cursorRow - 1][cursorCol] & ~0xf) != 0) {
            roadTile(cursorRow - 1, cursorCol, LINK_SOUTH);
            roadTile(cursorRow, cursorCol, LINK_NORTH);
        }
        if (cursorRow < mapHeight - 1 && (road_flagsArray[cursorRow + 1][cursorCol] & ~0xf) != 0) {
            roadTile(cursorRow + 1, cursorCol, LINK_NORTH);
            roadTile(cursorRow, cursorCol, LINK_SOUTH);
        }
        if (cursorCol > 0 && (road_flagsArray[cursorRow][cursorCol - 1] & ~0xf) != 0) {
            roadTile(cursorRow, cursorCol - 1, LINK_EAST);
            roadTile(cursorRow, cursorCol, LINK_WEST);
        }
        if (cursorCol < mapWidth - 1 && (road_flagsArray[cursorRow][cursorCol + 1] & ~0xf) != 0) {
            roadTile(cursorRow, cursorCol + 1, LINK_WEST);
            roadTile(cursorRow, cursorCol, LINK_EAST);
        }
        // A tile with no road neighbour still gets a west link. Its high nibble is then non-zero,
        // so later neighbours see it as a road, and it shows tile 23.
        if ((road_flagsArray[cursorRow][cursorCol] & ~0xf) == 0) {
            roadTile(cursorRow, cursorCol, LINK_WEST);
        }
        addPassenger(cursorRow, cursorCol);

        pendingBuild = false;
    }

	// links the tile towards the first adjacent depot (flag value 11)
	private final static void addPassenger(int i, int j) {
		// The whole byte must equal 11, so a depot that already carries link bits is not matched.
		// Only the first depot found, checking west, north, east and then south, is linked.
		if (j > 0 && road_flagsArray[i][j - 1] == 11)
			roadTile(i, j, LINK_WEST);
		else if (i > 0 && road_flagsArray[i - 1][j] == 11)
			roadTile(i, j, LINK_NORTH);
		else if (j < mapWidth - 1 && road_flagsArray[i][j + 1] == 11)
			roadTile(i, j, LINK_EAST);
		else if (i < mapHeight - 1 && road_flagsArray[i + 1][j] == 11)
			roadTile(i, j, LINK_SOUTH);
	}

	private final static void roadTile(int i, int j, byte dir)
	{
		if (i >= 0 && j >= 0 && i <= mapHeight - 1 && j <= mapWidth - 1) {
			// Links are only ever added here, never removed. An index outside the map is ignored.
			road_flagsArray[i][j] |= dir;
			// choose the road tile that matches the set of links
			switch (road_flagsArray[i][j] & ~0xf)
			{
				// Cases are the high nibble as a sign-extended int, so any value with LINK_WEST is
				// negative. For example WEST|NORTH is 0x90, read as -112, and picks tile 28.
				// WEST|EAST is -96 and shares tile 23 with a lone east or west link.
				case -128:
				case -96:
				case 32: mapArray[i][j] = 23; break;
				case -112: mapArray[i][j] = 28; break;
				// Three or four links give tile 26: -80 is W|N|E, -48 W|N|S, -32 W|E|S, -16 all
				// four, and 112 N|E|S.
				case -80:
				case -48:
				case -32:
				case -16:
				case 112: mapArray[i][j] = 26; break;
				case -64: mapArray[i][j] = 24; break;
				case 16:
				case 64:
				case 80: mapArray[i][j] = 25; break;
				case 48: mapArray[i][j] = 27; break;
				case 96: mapArray[i][j] = 22; break;
				default: mapArray[i][j] = 1; break;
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
		// Camera offsets are zero or negative, so -camera / 16 is the first visible tile; camera_x
		// -40 starts at column 2.
		int firstRow = -camera_y / 16;
		int firstCol = -camera_x / 16;
		int lastRow = firstRow + viewRows;
		int lastCol = firstCol + viewCols;
		int rowEnd = lastRow > mapHeight ? mapHeight : lastRow;
		int colEnd = lastCol > mapWidth ? mapWidth : lastCol;
		graphics.translate(camera_x, camera_y);
		for (int row = firstRow; row < rowEnd; row++) {
			for (int col = firstCol; col < colEnd; col++) {
				int tile = mapArray[row][col] & 0x7f;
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
					graphics.drawImage(tileImage, x - (tile - sheetRow * 8) * 16, y - sheetRow * 16, imageAnchor);
				} else {
					// Tile 0 comes from the cell at (96, 32) of the base sheet.
					graphics.drawImage(baseTileImage, x - 96, y - 32, imageAnchor);
				}
			}
		}
		// Only the translation is undone; the clip stays on the last cell drawn.
		graphics.translate(-camera_x, -camera_y);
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
			short type2Tiles = 0;
			short type3Tiles = 0;
			short type4Tiles = 0;
			short type5Tiles = 0;
			short type6Tiles = 0;
			short type7Tiles = 0;
			short type8Tiles = 0;
			short type9Tiles = 0;
			City city = cityArray[index];
			city.hasDepot = false;
			// End row and end column are exclusive.
			for (int row = city.startRow; row < city.endRow; row++) {
				for (int col = city.startCol; col < city.endCol; col++) {
					// The whole byte is compared, so a tile with link bits is not counted. The
					// first depot in row-major order becomes the city depot.
					switch (road_flagsArray[row][col]) {
						case 2:
							type2Tiles++;
							break;
						case 3:
							type3Tiles++;
							break;
						case 4:
							type4Tiles++;
							break;
						case 5:
							type5Tiles++;
							break;
						case 6:
							type6Tiles++;
							break;
						case 7:
							type7Tiles++;
							break;
						case 8:
							type8Tiles++;
							break;
						case 9:
							type9Tiles++;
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
					if (!city.hasTiles29To32 && mapArray[row][col] > 28 && mapArray[row][col] < 33) {
						city.hasTiles29To32 = true;
					}
					if (!city.hasTiles3To8 && mapArray[row][col] > 2 && mapArray[row][col] < 9) {
						city.hasTiles3To8 = true;
					}
					if (!city.hasTiles9To21 && mapArray[row][col] > 8 && mapArray[row][col] < 22) {
						city.hasTiles9To21 = true;
					}
					if (!city.hasTiles33To34 && mapArray[row][col] > 32 && mapArray[row][col] < 35) {
						city.hasTiles33To34 = true;
					}
				}
			}
			// Each count is divided by the tiles one item covers and truncated, so 5 type-6 tiles
			// give 1. The byte cast wraps above 127.
			city.type2Count = (byte) (type2Tiles / 2);
			city.type3Count = (byte) (type3Tiles / 2);
			city.type4Count = (byte) (type4Tiles / 2);
			city.type5Count = (byte) (type5Tiles / 2);
			city.type6Count = (byte) (type6Tiles / 4);
			city.type7Count = (byte) (type7Tiles / 4);
			city.type8Count = (byte) (type8Tiles / 2);
			city.type9Count = (byte) (type9Tiles / 4);
			// For example, 2 type-8 and 1 type-9 items give 2*1000 + 40000 = 42000.
			city.value = city.type8Count * 1000 + city.type9Count * 40000;
		}
	}

	// key codes: -6 left soft key, -7 / -11 back; game actions: 1 up, 2 left, 5 right, 6 down, 8 fire
	private final void handleInput() {
		// -999 means no repeat. Any other value is put back into gameAction after the reset at the
		// end, so a held key acts again on the next call.
		int repeatAction = -999;
		switch (gameState) {

			// intro sequence
			case 1:
				nextState = 2;
				gameInit = false;
				break;

			case 2:
				nextState = 3;
				gameInit = false;
				break;

			// main menu
			case 3:
				if (gameAction != 8 && keypadKey != -6) {
					if (gameAction != 1 && gameAction != 2) {
						if (gameAction != 6 && gameAction != 5) {
							break;
						}
						// The selection wraps between the first available item and menuCount - 2.
						// Item 0 is skipped when there is no saved game.
						if (selectedMenu < menuCount - 2) {
							selectedMenu++;
							break;
						}
						selectedMenu = (byte) (noSavedGame ? 1 : 0);
						break;
					}
					if (selectedMenu > (noSavedGame ? 1 : 0)) {
						selectedMenu--;
						break;
					}
					selectedMenu = (byte) (menuCount - 2);
					break;
				}
				switch (selectedMenu) {
					case 0:
						// continue saved game
						nextState = 7;
						gameInit = false;
						loadSavedGame = true;
						break;
					case 1:
						// new game
						quit_flag = false;
						nextState = 10;
						gameInit = false;
						break;
					case 2:
						showHelp();
						break;
					case 3:
						// hall of fame
						nextState = 4;
						gameInit = false;
						break;
					case 4:
						showAbout();
						break;
					case 5:
						exitRequested = true;
						break;
					default:
						break;
				}
				break;

			// hall of fame
			case 4:
				if (keypadKey == -7 || keypadKey == -11) {
					nextState = 3;
					gameInit = false;
				}
				repeatAction = gameAction;
				break;

			case 5:
			case 13:
				if (keypadKey == -7 || keypadKey == -11) {
					nextState = 3;
					gameInit = false;
				}
				if (keypadKey == 0 && gameAction == 0) {
					break;
				}
				switch (gameAction) {
					case 1:
					case 2:
						// scroll up
						repeatAction = gameAction;
						// scrollStep is kept within -8 to 8.
						if (scrollStep > -8) {
							scrollStep--;
						}
						break;
					case 5:
					case 6:
						// scroll down
						repeatAction = gameAction;
						if (scrollStep < 8) {
							scrollStep++;
						}
						break;
					default:
						if (keypadKey != -7 && keypadKey != -11) {
							break;
						}
						nextState = 3;
						gameInit = false;
						break;
				}
				break;

			// level selection
			case 10:
				if (keypadKey != -7 && keypadKey != -11) {
					if (gameAction != 8 && keypadKey != -6) {
						if (gameAction == 2) {
							menuDrawn = false;
							scrollStep = 0;
							scrollTimer = 0;
							scrollTicks = 0;
							if (selectedMenu > 0) {
								selectedMenu--;
							} else {
								selectedMenu = 8;
							}
							nextState = 10;
							break;
						}
						if (gameAction == 5) {
							menuDrawn = false;
							scrollStep = 0;
							scrollTimer = 0;
							scrollTicks = 0;
							if (selectedMenu < 8) {
								selectedMenu++;
							} else {
								selectedMenu = 0;
							}
							nextState = 10;
						}
						break;
					}
					int unlocked = 0;
					for (int i = 0; i < selectedMenu; i++) {
						// This counts set bits 1 to selectedMenu. Levels above 2, except 8, open
						// only when all of those bits are set; level 4 needs bits 1, 2, 3 and 4.
						if ((unlockedLevels & 1 << i + 1) > 0) {
							unlocked++;
						}
					}
					if (selectedMenu > 2 && selectedMenu != 8 && unlocked < selectedMenu) {
						// level still locked
						gameState = 18;
						returnState = 10;
						menuDrawn = false;
						menuCount = 7;
						messageModal = true;
						showMessage(26);
						break;
					}
					// start new game
					quit_flag = false;
					loadSavedGame = false;
					nextState = 7;
					gameInit = false;
					levelNo = selectedMenu;
					break;
				}
				nextState = 3;
				break;

			// name entry
			case 11:
				if (keypadKey == -6) {
					// accept name
					boolean flag = false;
					playerName = menus[11].toString();
					// The top-five table is sorted high to low. Lower entries move down one and
					// the fifth is dropped. A tie does not enter, and the table is shown only when
					// the score got in.
					for (int i = 0; i < 5; i++) {
						if (totalCash > highScores[i]) {
							for (int j = 4; j > i; j--) {
								highScores[j] = highScores[j - 1];
								highScoreNames[j] = highScoreNames[j - 1];
							}
							highScores[i] = totalCash;
							highScoreNames[i] = new StringBuffer(playerName);
							flag = true;
							break;
						}
					}
					nextState = flag ? (byte) 4 : (byte) 3;
					gameInit = false;
					break;
				}
				if (keypadKey > 48 && keypadKey <= 57) {
					// phone keypad letters, several presses cycle through a key's letters
					entryChar = (char) (keypadKey - 50);
					entryChar *= 3;
					if (keypadKey > 55) {
						entryChar++;
					}
					entryChar += 65 + entryCycle;
					if (entryCycle < (keypadKey != 55 && keypadKey != 57 ? 2 : 3)) {
						entryCycle++;
					} else {
						entryCycle = 0;
					}
					menus[11].setCharAt(entryPos, entryChar);
					break;
				}
				switch (gameAction) {
					// The name has six positions, 0 to 5, and the cursor wraps; menus[11] must
					// hold at least six characters.
					case 2: // left
						if (entryPos > 0) {
							entryPos--;
						} else {
							entryPos = 5;
						}
						entryChar = menus[11].charAt(entryPos);
						break;
					case 5: // right
					case 8: // fire
						if (entryPos < 5) {
							entryPos++;
						} else {
							entryPos = 0;
						}
						entryChar = menus[11].charAt(entryPos);
						break;
					// Any other action writes '-' at the current position.
					default:
						entryChar = '-';
						menus[11].setCharAt(entryPos, entryChar);
						break;
				}
				break;

			// game finished
			case 12:
				if (keypadKey == -7 || keypadKey == -11) {
					nextState = 3;
					gameInit = false;
				}
				break;

			// building toolbar
			case 15:
				if (keypadKey != -6 && gameAction != 8) {
					if (keypadKey != -7 && keypadKey != -11) {
						// This is the strip width left after the label and a 23-pixel margin.
						// menuColumn stops at its last whole 16-pixel cell.
						int toolbarWidth = scrWidth - ui_font.stringWidth(toolbarText[0].toString()) - 23;
						switch (gameAction) {
							case 1:
								// up
								if (selectedTool == 3 && menuType < 11) {
									menuType++;
								}
								break;
							case 2:
								// left
								if (menuColumn > 0) {
									menuColumn -= 16;
								} else if (menuOffset < 0) {
									menuOffset += 16;
								}
								menuDrawn = false;
								scrollStep = 0;
								scrollTimer = 0;
								scrollTicks = 0;
								break;
							case 5:
								// right
								if (menuColumn < (toolbarWidth / 16 - 1) * 16) {
									menuColumn += 16;
								} else if (selectedTool < 14) {
									menuOffset -= 16;
								}
								menuDrawn = false;
								scrollStep = 0;
								scrollTimer = 0;
								scrollTicks = 0;
								break;
							case 6:
								// down
								if (selectedTool == 3 && menuType > 1) {
									menuType--;
								}
								break;
							default:
								break;
						}
						// menuColumn is the cursor inside the strip and menuOffset, zero or
						// negative, is the strip scroll, both in pixels. Offset -32 with column 48
						// selects tool 5.
						selectedTool = (byte) ((-menuOffset + menuColumn) / 16);
						repeatAction = gameAction;
						break;
					}
					selectedTool = defaultTool;
					gameState = 7;
					pendingBuild = false;
					break;
				}
				// Tool 1 opens the sub menu and tool 2 starts cursor mode. Tool 3 stays in the
				// toolbar, and any other tool returns to the map after checking the cursor tile.
				if (selectedTool == 1) {
					gameState = 24;
					selectedMenu = 0;
					menuDrawn = false;
					break;
				}
				if (selectedTool == 2) {
					gameState = 16;
					menuDrawn = false;
					break;
				}
				if (selectedTool != 3) {
					gameState = 7;
					cursorValid = canBuildAt(cursorRow, cursorCol);
				}
				break;

			// move the cursor over the map
			case 16:
				if (keypadKey != -7 && gameAction != 8 && keypadKey != -11) {
					// This is the screen position before the move. The camera shifts one tile once
					// the cursor is within 32 pixels of an edge, keeping camera_x within [scrWidth
					// - mapWidth*16, 0] and camera_y likewise.
					int cursorY = cursorRow * 16 + camera_y;
					int cursorX = cursorCol * 16 + camera_x;
					switch (gameAction) {
						case 1:
							if (cursorRow > 0) {
								cursorRow--;
							}
							if (cursorY <= 32 && camera_y < 0) {
								camera_y += 16;
							}
							break;
						case 2:
							if (cursorX > 0) {
								cursorCol--;
							}
							if (cursorX <= 32 && camera_x < 0) {
								camera_x += 16;
							}
							break;
						case 5:
							// The cursor is bounded by the screen, not by the map.
							if (cursorX < scrWidth - 16) {
								cursorCol++;
							}
							if (cursorX >= scrWidth - 48 && camera_x > -mapWidth * 16 + scrWidth) {
								camera_x -= 16;
							}
							break;
						case 6:
							if (cursorY < scrHeight - 16) {
								cursorRow++;
							}
							if (cursorY >= scrHeight - 48 && camera_y > -mapHeight * 16 + scrHeight) {
								camera_y -= 16;
							}
							break;
						default:
							break;
					}
					repeatAction = gameAction;
					break;
				}
				gameState = 7;
				menuDrawn = false;
				break;

			// choose next stop of the route
			case 17:
				if (keypadKey == -7 || keypadKey == -11) {
					gameState = 19;
					menuDrawn = false;
				}
				switch (gameAction) {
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
						int length = cars[selectedCar].route.length;
						// The route must hold at least one stop; this picks its last one.
						byte lastStop = cars[selectedCar].route[length > 1 ? length - 1 : 0];

						// already the last stop
						if (lastStop == selectedCity) {
							break;
						}
						// A stop is appended only if the city has a depot and networks links it to
						// the current last stop.
						if (cityArray[selectedCity].hasDepot) {
							if (networks[selectedCity][lastStop]) {
								// append the stop to the route
								byte[] oldRoute = cars[selectedCar].route;
								length++;
								cars[selectedCar].route = new byte[length];
								for (int i = 0; i < length - 1; i++) {
									cars[selectedCar].route[i] = oldRoute[i];
								}
								cars[selectedCar].route[length - 1] = selectedCity;
								break;
							}
							// cities are not connected
							gameState = 18;
							menuDrawn = false;
							menuCount = 5;
							showMessage(12);
							// The names are appended after showMessage has filled the menu lines.
							menus[1].append(cityArray[selectedCity].name);
							menus[3].append(cityArray[lastStop].name);
							returnState = 17;
							break;
						}
						// no depot in this city
						gameState = 18;
						menuDrawn = false;
						menuCount = 4;
						showMessage(25);
						menus[1].append(cityArray[selectedCity].name);
						returnState = 17;
						break;
					}
					default:
						break;
				}
				break;

			// message box closed
			case 18:
				// Main menu, level selection and name entry go through nextState; any other state
				// is resumed directly.
				if (returnState == 3) {
					nextState = 3;
				} else if (returnState == 10) {
					nextState = 10;
				} else if (returnState == 11) {
					nextState = 11;
				} else {
					gameState = returnState;
				}
				menuDrawn = false;
				break;

			// route stops
			case 19:
				if (keypadKey == -6) {
					int length = cars[selectedCar].route.length;
					// The stop the car is heading to cannot be removed, and a one-stop route is
					// never shortened.
					if (cars[selectedCar].currentStop != selectedMenu) {
						if (length > 1) {
							// remove the selected stop
							byte[] oldRoute = cars[selectedCar].route;
							cars[selectedCar].route = new byte[length - 1];
							int kept = 0;
							for (int i = 0; i < length; i++) {
								if (i != selectedMenu) {
									cars[selectedCar].route[kept] = oldRoute[i];
									kept++;
								}
							}
							// This keeps currentStop on the same city. Route A, B, C, D heading to
							// C (2) becomes B, C, D with stop 1 after A is removed.
							if (cars[selectedCar].currentStop > selectedMenu) {
								cars[selectedCar].currentStop--;
							}
							if (selectedMenu > 0) {
								selectedMenu--;
							}
						}
					} else {
						// the car is heading to this stop
						gameState = 18;
						menuCount = 5;
						messageModal = true;
						showMessage(11);
						returnState = 19;
					}
					menuDrawn = false;
					break;
				}
				if (keypadKey != -7 && keypadKey != -11) {
					switch (gameAction) {
						case 1: // up
							if (selectedMenu > 0) {
								selectedMenu--;
								break;
							}
							selectedMenu = (byte) (cars[selectedCar].route.length - 1);
							break;

						case 6: // down
							if (selectedMenu < cars[selectedCar].route.length - 1) {
								selectedMenu++;
								break;
							}
							selectedMenu = 0;
							break;

						case 8: // fire
							// A route holds at most nine stops.
							if (cars[selectedCar].route.length < 9) {
								gameState = 17;
							}
							menuDrawn = false;
							break;

						default:
							break;
					}
					break;
				}
				gameState = 20;
				menuDrawn = false;
				break;

			// main car menu
			case 20:
				if (keypadKey != -7 && keypadKey != -11) {
					// The left soft key acts as fire.
					if (keypadKey == -6) {
						gameAction = 8;
					}
					switch (gameAction) {
						case 1: // up
							if (selectedMenu > 0) {
								selectedMenu--;
								break;
							}
							selectedMenu = 2;
							break;

						case 6: // down
							if (selectedMenu < 2) {
								selectedMenu++;
								break;
							}
							selectedMenu = 0;
							break;

						case 8: // fire
							switch (selectedMenu) {
								case 0:
									gameState = 22;
									break;
								case 1:
									if (cars[selectedCar].turnMode != 0) {
										gameState = 21;
									}
									break;
								case 2:
									// edit route
									gameState = 19;
									menuDrawn = false;
									break;
								default:
									break;
							}
							menuDrawn = false;
							break;

						default:
							break;
					}
					break;
				}
				gameState = 7;
				menuDrawn = false;
				break;

			// turn settings
			case 21:
				if (keypadKey != -7 && keypadKey != -11) {
					if (keypadKey == -6) {
						gameAction = 8;
					}
					switch (gameAction) {
						case 1: // up
							selectedMenu = 0;
							break;

						case 2: // left
							// settingValue stays within -1 to 4 and is stored only while the car's
							// turnMode is not 0.
							if (settingValue > -1) {
								settingValue--;
							}
							break;

						case 5: // right
							if (settingValue < 4) {
								settingValue++;
							}
							break;

						case 6: // down
							selectedMenu = 1;
							break;

						case 8: // fire
							if (cars[selectedCar].turnMode != 0) {
								switch (selectedMenu) {
									case 0:
										cars[selectedCar].waitTicks = settingValue;
										break;
									case 1:
										cars[selectedCar].turnCount = settingValue;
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
				gameState = 20;
				menuDrawn = false;
				break;

			// turn mode
			case 22:
				if (keypadKey != -7 && keypadKey != -11) {
					if (keypadKey == -6) {
						gameAction = 8;
					}
					switch (gameAction) {
						case 2: // left
							if (selectedMenu > 0) {
								selectedMenu--;
							}
							break;

						case 5: // right
							if (selectedMenu < 3) {
								selectedMenu++;
							}
							break;

						case 8: // fire
							cars[selectedCar].turnMode = selectedMenu;
							// Mode 0 resets both turn settings to -1.
							if (cars[selectedCar].turnMode == 0) {
								cars[selectedCar].waitTicks = -1;
								cars[selectedCar].turnCount = -1;
							}
							break;

						default:
							break;
					}
					break;
				}
				gameState = 20;
				menuDrawn = false;
				break;

			// release the car's riders
			case 23:
				if (keypadKey == -6) {
					releaseRiders(cars[selectedCar].tile_y, cars[selectedCar].tile_x, 200);
					cars[selectedCar].state = 2;
					gameState = 7;
					menuDrawn = false;
					break;
				}
				if (keypadKey != -7 && keypadKey != -11) {
					break;
				}
				gameState = 7;
				menuDrawn = false;
				break;

			// toolbar sub menu
			case 24:
				if (keypadKey != -7 && keypadKey != -11) {
					switch (gameAction) {
						case 2: // left
							if (selectedMenu > 0) {
								selectedMenu--;
							} else {
								selectedMenu = (byte) (menuCount - 1);
							}
							menuDrawn = false;
							break;

						case 5: // right
							if (selectedMenu < menuCount - 1) {
								selectedMenu++;
							} else {
								selectedMenu = 0;
							}
							menuDrawn = false;
							break;

						default:
							break;
					}
					break;
				}
				gameState = 15;
				menuDrawn = false;
				break;

			default:
				break;
		}

		keypadKey = 0;
		gameAction = 0;
		// keep held direction keys repeating
		if (repeatAction != -999) {
			gameAction = repeatAction;
		}
	}

}
