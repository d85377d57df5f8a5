import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;

/**
 * This canvas keeps the map, cities, trucks and cash in static fields shared by the whole game.
 * Tiles are 16 pixels square, and tileTypes and tileFlags are indexed [row][column].
 */
public class GameCanvas
extends Canvas
implements Runnable {
    private static byte previousMode = 0;
    public static Thread gameThread = null;
    private static Font font = null;
    public static StringBuffer[] menuItems = null;
    private static Image tileImage = null;
    public static byte[][] tileTypes;
    /**
     * The low nibble of each entry holds the building kind (2 to 11). The high bits are road
     * links: 0x10 points to the tile above, 0x40 below, 0x20 right and 0x80 (-128 as a byte) left.
     * Any bit above 0xf marks a road: -128 & ~0xf is -128, while 2 & ~0xf is 0.
     */
    public static byte[][] tileFlags;
    private static boolean[][] connected = null;
    private static byte cityCount;
    public static City[] cities;
    private static Mover[] trucks;
    private static boolean popupOpen = false;
    private static int heldKey = 0;
    private static int gameAction = 0;
    private static int screenWidth = 0;
    private static int screenHeight = 0;
    public static byte screenState = 0;
    private static byte menuState = 0;
    private static byte nextScreen = 0;
    private static byte phase = 0;
    private static byte dialogRows = 4;
    private static long busyTime = 0L;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    public static int gridOffsetX = 0;
    public static int gridOffsetY = 0;
    private static int tickCount = 0;
    public static int cash = 0;
    private static boolean gameOver = false;
    private static int menuIndex = 0;
    private static int toolListOffset = 0;
    private static int toolCursorY = 0;
    private static int cursorRow = 0;
    private static int cursorCol = 0;
    private static byte mode = 0;
    private static StringBuffer[] labels = null;
    // Cost of each build mode, indexed by mode
    private static final int[] buildCosts = {0, 0, 0, 0, 50, 1000, 100, 0, 1500, 1000, 800, 1000, 2000, 4000, 4000};
    private static int prevRow;
    private static int prevCol;
    public static boolean routeFound = false;
    public static byte currentCity = 0;
    private static boolean dragging = false;
    private static int secondCount = 0;
    private static int dayCount = 0;
    private static byte blinkPhase = 0;
    private static boolean screenReady = false;
    private static byte truckCount = 0;
    private static byte selectedTruck = 0;
    private static boolean fullRedraw = false;
    private static boolean canBuildHere = true;
    private static int[] history = new int[50];
    public static byte selectedEntry = -1;
    private static int roadTileCount = 0;
    private static long lastTickTime = 0L;
    private static int[] highScores = {10001, 8840, 5600, 3680, 2200};
    private static boolean firstRun = false;
    private static String statusText = null;
    private static boolean warningShown = false;
    private static StringBuffer[] texts = null;
    private static boolean inputIdle = true;
    private static long pauseTime = 0L;

    /**
     * Applies the latest key press: the 0 key, the tool-list key and the closing keys change the
     * screen, direction keys move the cursor and extend a dragged road, and FIRE acts according to
     * the current mode.
     */
    private static final void handleInput() {
        City city = null;
        Mover truck = null;
        // set when a direction key keeps acting on the next frame
        int keepAction = 0;
        int truckHere = 0;
        inputIdle = false;
        if (heldKey != -7 && heldKey != -11) {
            if (heldKey == -6) {
                if (dragging) {
                    // Opening the tool list ends any road drag before the mode can change.
                    connectNeighbours();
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
                            // currentCity and routeFound are reset before each depot's trace, so
                            // one city's result does not carry into the next.
                            currentCity = (byte) index;
                            routeFound = false;
                            traceRoads(city.depotRow, city.depotCol, (byte) 0, (byte) -128);
                            traceRoads(city.depotRow, city.depotCol, (byte) 0, (byte) 0);
                        }
                    }
                }
                previousMode = mode;
                int listSpace = screenWidth - font.stringWidth(texts[0].toString()) - 23;
                toolCursorY = mode * 16;
                // This scrolls the tool list so the current mode stays visible. Rows are 16 pixels
                // high, so with listSpace 113 the list shows 113/16 = 7 rows and the cursor may
                // sit at most at (7-1)*16 = 96. Mode 9 gives y 144 and an overflow of 48: the
                // cursor is drawn at 96 and the list is shifted by -48. Mode 3 gives y 48, no
                // overflow, and an offset of 0.
                toolListOffset = toolCursorY - (listSpace / 16 - 1) * 16;
                if (toolListOffset > 0) {
                    toolCursorY -= toolListOffset;
                    toolListOffset = -toolListOffset;
                } else {
                    toolListOffset = 0;
                }
                screenState = 15;
                screenReady = false;
                dragging = false;
            } else if (heldKey == 48) {
                // Key code 48 is the 0 key. It switches to screen 16.
                screenState = 16;
                screenReady = false;
            } else if (gameAction != 0) {
                // These are the cursor's pixel positions on screen. The grid offsets are never
                // positive and change here only by whole 16-pixel tiles.
                int screenY = cursorRow * 16 + gridOffsetY;
                int screenX = cursorCol * 16 + gridOffsetX;
                prevRow = cursorRow;
                prevCol = cursorCol;
                // cities[cityIndex] is read for every action below, so findObjectAt must return an
                // index from 0 to cityCount-1. Any other value throws here.
                byte cityIndex = findObjectAt(cursorRow, cursorCol);
                city = cities[cityIndex];
                // The gameAction values are the MIDP Canvas constants UP 1, LEFT 2, RIGHT 5, DOWN
                // 6 and FIRE 8.
                switch (gameAction) {
                    case 1:
                        if (screenY > 0 && !dragging) {
                            cursorRow--;
                        } else if (screenY > 0 && canMove(cursorRow - 1, cursorCol)) {
                            cursorRow--;
                        }
                        // screenY was taken before the move. The map scrolls one tile when that
                        // position is within 32 pixels of the top and the map is not already at
                        // its top edge (offset 0).
                        if (screenY <= 32 && gridOffsetY < 0) {
                            gridOffsetY += 16;
                        }
                        // Moving up links both ends of the new segment: the old tile gains the
                        // upward bit 16 and the new tile the downward bit 64. Linking, charging
                        // and counting happen only when the cursor really moved, because canMove
                        // may have held it in place.
                        if (dragging && cursorRow != prevRow) {
                            setTileFlags(prevRow, prevCol, (byte) 16);
                            setTileFlags(cursorRow, cursorCol, (byte) 64);
                            linkTileToDepot(cursorRow, cursorCol);
                            applyHit(cursorRow, cursorCol, buildCosts[mode]);
                            roadTileCount++;
                        }
                        keepAction = 1;
                        break;
                    case 2:
                        if (screenX > 0 && !dragging) {
                            cursorCol--;
                        } else if (screenX > 0 && canMove(cursorRow, cursorCol - 1)) {
                            cursorCol--;
                        }
                        if (screenX <= 32 && gridOffsetX < 0) {
                            gridOffsetX += 16;
                        }
                        // Moving left gives the old tile the leftward bit -128 and the new tile
                        // the rightward bit 32.
                        if (dragging && cursorCol != prevCol) {
                            setTileFlags(prevRow, prevCol, (byte) -128);
                            setTileFlags(cursorRow, cursorCol, (byte) 32);
                            linkTileToDepot(cursorRow, cursorCol);
                            applyHit(cursorRow, cursorCol, buildCosts[mode]);
                            roadTileCount++;
                        }
                        keepAction = 1;
                        break;
                    case 5:
                        if (screenX < screenWidth - 16 && !dragging) {
                            cursorCol++;
                        } else if (screenX < screenWidth - 16 && canMove(cursorRow, cursorCol + 1)) {
                            cursorCol++;
                        }
                        // Scrolling right stops once the map's right edge meets the screen's. For
                        // a 40-tile map on a 176-pixel screen the offset never goes below
                        // -40*16+176 = -464.
                        if (screenX >= screenWidth - 48 && gridOffsetX > -mapWidth * 16 + screenWidth) {
                            gridOffsetX -= 16;
                        }
                        // Moving right gives the old tile the rightward bit 32 and the new tile
                        // the leftward bit -128.
                        if (dragging && cursorCol != prevCol) {
                            setTileFlags(prevRow, prevCol, (byte) 32);
                            setTileFlags(cursorRow, cursorCol, (byte) -128);
                            linkTileToDepot(cursorRow, cursorCol);
                            applyHit(cursorRow, cursorCol, buildCosts[mode]);
                            roadTileCount++;
                        }
                        keepAction = 1;
                        break;
                    case 6:
                        if (screenY < screenHeight - 16 && !dragging) {
                            cursorRow++;
                        } else if (screenY < screenHeight - 16 && canMove(cursorRow + 1, cursorCol)) {
                            cursorRow++;
                        }
                        if (screenY >= screenHeight - 48 && gridOffsetY > -mapHeight * 16 + screenHeight) {
                            gridOffsetY -= 16;
                        }
                        // Moving down gives the old tile the downward bit 64 and the new tile the
                        // upward bit 16.
                        if (dragging && cursorRow != prevRow) {
                            setTileFlags(prevRow, prevCol, (byte) 64);
                            setTileFlags(cursorRow, cursorCol, (byte) 16);
                            linkTileToDepot(cursorRow, cursorCol);
                            applyHit(cursorRow, cursorCol, buildCosts[mode]);
                            roadTileCount++;
                        }
                        keepAction = 1;
                        break;
                    case 8:
                        // When no truck stands on the cursor tile, truckHere stays 0 and the
                        // checks below never use truck.
                        for (int index = 0; index < truckCount; index++) {
                            truck = trucks[index];
                            if (truck.row == cursorRow && truck.col == cursorCol) {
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
                                    nextScreen = 7;
                                    screenReady = false;
                                    break;
                                }
                                // The cursor is bounded by the screen, not by the map. On a map
                                // smaller than the screen it can stand past the last row or
                                // column, and this check keeps the tileFlags lookup in range.
                                if (cursorRow < mapHeight && cursorCol < mapWidth) {
                                    screenReady = false;
                                    screenState = 18;
                                    nextScreen = 7;
                                    switch (tileFlags[cursorRow][cursorCol]) {
                                        case 2:
                                            {
                                                dialogRows = 3;
                                                loadLevel(14);
                                                menuItems[2].append(city.kind2Amount);
                                                break;
                                            }
                                        case 3:
                                            {
                                                dialogRows = 3;
                                                loadLevel(15);
                                                menuItems[2].append(city.kind3Amount);
                                                break;
                                            }
                                        case 4:
                                            {
                                                dialogRows = 3;
                                                loadLevel(16);
                                                menuItems[2].append(city.kind4Amount);
                                                break;
                                            }
                                        case 5:
                                            {
                                                dialogRows = 3;
                                                loadLevel(17);
                                                menuItems[2].append(city.kind5Amount);
                                                break;
                                            }
                                        case 6:
                                            {
                                                dialogRows = 5;
                                                loadLevel(18);
                                                menuItems[2].append(city.kind6Amount);
                                                // This uses integer division: a count of 10 with
                                                // kind5Amount 7 shows 10 - 3 = 7.
                                                menuItems[4].append(city.kind6Count - city.kind5Amount / 2);
                                                break;
                                            }
                                        case 7:
                                            dialogRows = 1;
                                            loadLevel(19);
                                            break;
                                        case 8:
                                            dialogRows = 1;
                                            loadLevel(20);
                                            break;
                                        case 9:
                                            dialogRows = 1;
                                            loadLevel(21);
                                            break;
                                        case 11:
                                            {
                                                dialogRows = 14;
                                                loadLevel(13);
                                                menuItems[2].append(city.population);
                                                menuItems[3].append(city.kind2Amount);
                                                menuItems[4].append(city.kind6Amount);
                                                menuItems[5].append(city.kind3Amount);
                                                menuItems[6].append(city.kind5Amount);
                                                menuItems[7].append(city.kind4Amount);
                                                menuItems[10].append(city.income);
                                                menuItems[11].append(city.expenses);
                                                menuItems[12].append(city.deliveries);
                                                menuItems[13].append(city.rating);
                                                break;
                                            }
                                        default:
                                            {
                                                dialogRows = 7;
                                                loadLevel(22);
                                                menuItems[0].append(city.name);
                                                menuItems[2].append(city.areaX1).append(",").append(city.areaY1).append(")\u81f3(")
                                                        .append(city.areaX2).append(",").append(city.areaY2).append(")");
                                                menuItems[3].append(city.storage);
                                                menuItems[4].append(city.storageFree);
                                                menuItems[6].append(cursorCol);
                                                menuItems[7].append(cursorRow);
                                                // describe the terrain by tile type range
                                                byte tileType = tileTypes[cursorRow][cursorCol];
                                                if (tileType > 0 && tileType < 3) {
                                                    menuItems[8].append(texts[42].toString());
                                                    break;
                                                }
                                                if (tileType > 2 && tileType < 22) {
                                                    menuItems[8].append(texts[43].toString());
                                                    break;
                                                }
                                                if (tileType > 21 && tileType < 29) {
                                                    menuItems[8].append(texts[44].toString());
                                                    break;
                                                }
                                                if (tileType > 28 && tileType < 33) {
                                                    menuItems[8].append(texts[45].toString());
                                                    break;
                                                }
                                                if (tileType > 32 && tileType < 35) {
                                                    menuItems[8].append(texts[46].toString());
                                                    break;
                                                }
                                                if (tileType > 34 && tileType < 37) {
                                                    menuItems[8].append(texts[47].toString());
                                                    break;
                                                }
                                                if (tileType > 36 && tileType < 39) {
                                                    menuItems[8].append(texts[48].toString());
                                                    break;
                                                }
                                                menuItems[8].append(texts[49].toString());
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
                                            city.kind2Count--;
                                            break;
                                        case 3:
                                            city.kind3Count--;
                                            break;
                                        case 4:
                                            city.kind4Count--;
                                            break;
                                        case 5:
                                            city.kind5Count--;
                                            break;
                                        case 6:
                                            city.kind6Count--;
                                            break;
                                        case 7:
                                        case 8:
                                            break;
                                        case 9:
                                            city.storeCount--;
                                            city.storage -= 40000L;
                                            break;
                                        case 11:
                                            city.hasDepot = false;
                                            city.depotRow = -1;
                                            city.depotCol = -1;
                                            break;
                                        default:
                                            // removing a road tile: drop the links of the neighbouring roads
                                            if ((tileFlags[cursorRow - 1][cursorCol] & ~0xf) != 0) {
                                                tileFlags[cursorRow - 1][cursorCol] &= ~0x40;
                                                setTileFlags(cursorRow - 1, cursorCol, tileFlags[cursorRow - 1][cursorCol]);
                                            }
                                            if ((tileFlags[cursorRow + 1][cursorCol] & ~0xf) != 0) {
                                                tileFlags[cursorRow + 1][cursorCol] &= ~0x10;
                                                setTileFlags(cursorRow + 1, cursorCol, tileFlags[cursorRow + 1][cursorCol]);
                                            }
                                            if ((tileFlags[cursorRow][cursorCol + 1] & ~0xf) != 0) {
                                                // Masking with 0x7f clears only the 0x80 bit, the
                                                // right neighbour's link back to the left.
                                                tileFlags[cursorRow][cursorCol + 1] &= 0x7f;
                                                setTileFlags(cursorRow, cursorCol + 1, tileFlags[cursorRow][cursorCol + 1]);
                                            }
                                            if ((tileFlags[cursorRow][cursorCol - 1] & ~0xf) != 0) {
                                                tileFlags[cursorRow][cursorCol - 1] &= ~0x20;
                                                setTileFlags(cursorRow, cursorCol - 1, tileFlags[cursorRow][cursorCol - 1]);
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
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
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
                                            setTileFlags(cursorRow, cursorCol + 2, (byte) -128);
                                        }
                                        if ((tileFlags[cursorRow + 1][cursorCol + 2] & ~0xf) != 0) {
                                            setTileFlags(cursorRow + 1, cursorCol + 2, (byte) -128);
                                        }
                                        if ((tileFlags[cursorRow + 2][cursorCol] & ~0xf) != 0) {
                                            setTileFlags(cursorRow + 2, cursorCol, (byte) 16);
                                        }
                                        if ((tileFlags[cursorRow + 2][cursorCol + 1] & ~0xf) != 0) {
                                            setTileFlags(cursorRow + 2, cursorCol + 1, (byte) 16);
                                        }
                                        if ((tileFlags[cursorRow][cursorCol - 1] & ~0xf) != 0) {
                                            setTileFlags(cursorRow, cursorCol - 1, (byte) 32);
                                        }
                                        if ((tileFlags[cursorRow + 1][cursorCol - 1] & ~0xf) != 0) {
                                            setTileFlags(cursorRow + 1, cursorCol - 1, (byte) 32);
                                        }
                                        if ((tileFlags[cursorRow - 1][cursorCol] & ~0xf) != 0) {
                                            setTileFlags(cursorRow - 1, cursorCol, (byte) 64);
                                        }
                                        if ((tileFlags[cursorRow - 1][cursorCol + 1] & ~0xf) != 0) {
                                            setTileFlags(cursorRow - 1, cursorCol + 1, (byte) 64);
                                        }
                                        // The depot position is stored as a byte, so it holds rows
                                        // and columns only up to 127.
                                        city.depotRow = (byte) cursorRow;
                                        city.depotCol = (byte) cursorCol;
                                        city.hasDepot = true;
                                        currentCity = cityIndex;
                                        routeFound = false;
                                        // The depot is recorded before tracing, because both
                                        // traces start from depotRow and depotCol.
                                        traceRoads(city.depotRow, city.depotCol, (byte) 0, (byte) -128);
                                        traceRoads(city.depotRow, city.depotCol, (byte) 0, (byte) 0);
                                        applyHit(cursorRow, cursorCol, buildCosts[mode]);
                                    }
                                    break;
                                }
                                if (canBuildHere) {
                                    screenState = 18;
                                    screenReady = false;
                                    dialogRows = 4;
                                    loadLevel(6);
                                    menuItems[3].append(city.name).append(".");
                                    nextScreen = 7;
                                }
                                break;
                            case 6:
                                // The first press starts a road at the cursor and links it both
                                // ways to any road already beside it. The next press while
                                // dragging finishes the road through connectNeighbours.
                                if (!dragging && canBuildHere) {
                                    prevRow = cursorRow;
                                    prevCol = cursorCol;
                                    dragging = true;
                                    busyTime += 200L;
                                    if ((tileFlags[prevRow - 1][prevCol] & ~0xf) != 0) {
                                        setTileFlags(prevRow - 1, prevCol, (byte) 64);
                                        setTileFlags(prevRow, prevCol, (byte) 16);
                                    }
                                    if ((tileFlags[prevRow + 1][prevCol] & ~0xf) != 0) {
                                        setTileFlags(prevRow + 1, prevCol, (byte) 16);
                                        setTileFlags(prevRow, prevCol, (byte) 64);
                                    }
                                    if ((tileFlags[prevRow][prevCol - 1] & ~0xf) != 0) {
                                        setTileFlags(prevRow, prevCol - 1, (byte) 32);
                                        setTileFlags(prevRow, prevCol, (byte) -128);
                                    }
                                    if ((tileFlags[prevRow][prevCol + 1] & ~0xf) != 0) {
                                        setTileFlags(prevRow, prevCol + 1, (byte) -128);
                                        setTileFlags(prevRow, prevCol, (byte) 32);
                                    }
                                    linkTileToDepot(cursorRow, cursorCol);
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
                                    roadTileCount++;
                                    break;
                                }
                                if (dragging) {
                                    connectNeighbours();
                                }
                                break;
                            case 7:
                                if (truckHere != 0) {
                                    if (truck.state == 4) {
                                        screenState = 23;
                                    } else {
                                        screenState = 20;
                                    }
                                    nextScreen = 7;
                                    screenReady = false;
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
                                    truck.routeIndex = 0;
                                    truck.route[0] = cityIndex;
                                    // A new truck starts on its city's depot tile, with its pixel
                                    // position equal to the tile index times 16.
                                    truck.pixelY = city.depotRow * 16;
                                    truck.pixelX = city.depotCol * 16;
                                    truck.row = city.depotRow;
                                    truck.col = city.depotCol;
                                    truck.targetIndex = -1;
                                    truck.cargo = 0;
                                    truck.targetRow = -1;
                                    truck.targetCol = -1;
                                    truck.lastRow = -1;
                                    truck.lastCol = -1;
                                    truck.load = 0;
                                    truck.distance = 0;
                                    truck.active = true;
                                    screenState = 20;
                                    nextScreen = 7;
                                    screenReady = false;
                                    break;
                                }
                                // This is reached when the tile does not allow a truck or 127
                                // trucks already exist.
                                screenState = 18;
                                screenReady = false;
                                dialogRows = 5;
                                warningShown = true;
                                loadLevel(7);
                                nextScreen = 7;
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
                                    if (city.storeCount < 128) {
                                        city.storeCount++;
                                    }
                                    city.storage += 4000L;
                                    city.storageFree += 4000L;
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
                                }
                                break;
                            case 9:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 61;
                                    tileTypes[cursorRow][cursorCol + 1] = 62;
                                    tileFlags[cursorRow][cursorCol] = 2;
                                    tileFlags[cursorRow][cursorCol + 1] = 2;
                                    if (city.kind2Count < 128) {
                                        city.kind2Count++;
                                    }
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
                                }
                                break;
                            case 10:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 43;
                                    tileTypes[cursorRow][cursorCol + 1] = 44;
                                    tileFlags[cursorRow][cursorCol] = 3;
                                    tileFlags[cursorRow][cursorCol + 1] = 3;
                                    if (city.kind3Count < 128) {
                                        city.kind3Count++;
                                    }
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
                                    break;
                                }
                                // The warning appears only when hasAdjacentTile finds nothing for
                                // 9, so a refusal for any other reason shows nothing. Modes 11 and
                                // 12 do the same with 10 and 11.
                                if (!hasAdjacentTile(cursorRow, cursorCol, 9)) {
                                    screenState = 18;
                                    screenReady = false;
                                    dialogRows = 3;
                                    warningShown = true;
                                    loadLevel(8);
                                    nextScreen = 7;
                                }
                                break;
                            case 11:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 45;
                                    tileTypes[cursorRow][cursorCol + 1] = 46;
                                    tileFlags[cursorRow][cursorCol] = 4;
                                    tileFlags[cursorRow][cursorCol + 1] = 4;
                                    if (city.kind4Count < 128) {
                                        city.kind4Count++;
                                    }
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
                                    break;
                                }
                                if (!hasAdjacentTile(cursorRow, cursorCol, 10)) {
                                    screenState = 18;
                                    screenReady = false;
                                    dialogRows = 3;
                                    warningShown = true;
                                    loadLevel(9);
                                    nextScreen = 7;
                                }
                                break;
                            case 12:
                                if (canBuildHere) {
                                    tileTypes[cursorRow][cursorCol] = 47;
                                    tileTypes[cursorRow][cursorCol + 1] = 48;
                                    tileFlags[cursorRow][cursorCol] = 5;
                                    tileFlags[cursorRow][cursorCol + 1] = 5;
                                    if (city.kind5Count < 128) {
                                        city.kind5Count++;
                                    }
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
                                    break;
                                }
                                if (!hasAdjacentTile(cursorRow, cursorCol, 11)) {
                                    screenState = 18;
                                    screenReady = false;
                                    dialogRows = 5;
                                    warningShown = true;
                                    loadLevel(10);
                                    nextScreen = 7;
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
                                    if (city.kind6Count < 128) {
                                        city.kind6Count++;
                                    }
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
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
                                    if (city.kind7Count < 128) {
                                        city.kind7Count++;
                                    }
                                    applyHit(cursorRow, cursorCol, buildCosts[mode]);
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
                canBuildHere = canMove(cursorRow, cursorCol);
            }
        } else {
            // Keys -7 and -11 close the popup and force a full redraw. A road still being dragged
            // is finished first through connectNeighbours.
            menuState = 3;
            popupOpen = false;
            heldKey = 0;
            fullRedraw = true;
            if (dragging) {
                connectNeighbours();
            }
        }
        // Direction keys leave heldKey and gameAction set, so the move repeats on the next call.
        // Every other key acts once.
        if (keepAction == 0) {
            heldKey = 0;
            gameAction = 0;
        }
    }
}
