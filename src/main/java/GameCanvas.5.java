import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable{
    private static Image tileImage2 = null;
    public static byte[][] tileTypes;
    public static byte[][] tileFlags;
    private static byte cityCount;
    public static City[] cities;
    private static boolean started = false;
    public static byte screenState = 0;
    private static byte subState = 0;
    public static long currentTime = 0L;
    public static int mapWidth = 0;
    public static int mapHeight = 0;
    private static boolean autoPlay = false;
    private static int menuIndex = 0;
    private static byte mode = 0;
    private static boolean pendingAction = false;
    private static long[] eventTimes = new long[20];
    private static int[] amounts = new int[20];
    private static int[] eventAmounts = new int[20];
    private static int[] eventOwners = new int[20];
    private static boolean[] eventActive = new boolean[20];
    private static boolean eventPending = false;
    private static int[] expenseHistory = new int[50];
    public static long balance = 500L;
    private static byte historyIndex = 0;
    private static int buildingSize = 1;
    private static boolean dialogOpen = false;

/**
 * Returns whether the current mode may act on the tile at row, col, and sets buildingSize to the
 * footprint that mode needs. The caller must keep row and col inside the map.
 */
private static final boolean canMove(int row, int col) {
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
            result = hasAdjacentTile(row, col, 10);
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
    int xd = col > 0 ? col - 1 : 0;
    for (; xd <= ( col < mapWidth - 2 ? col + 2 : mapWidth - 1); xd++) {
        int yd = row > 0 ? row - 1 : 0;
        for (; yd <= ( row < mapHeight - 1 ? row + 1 : mapHeight - 1); yd++) {
            // The 0xFF mask reads a negative byte as 128 to 255. The footprint's own two tiles are
            // skipped.
            if ((tileTypes[yd][xd] & 0xFF) > minType &&
                (tileTypes[yd][xd] & 0xFF) < maxType &&
                (row != yd || (xd != col && xd != col + 1)))
            {
            	result = true;
                break;
            }
        }
    }

    return result;
}

    private static final byte findObjectAt(int x, int y) {
        byte index = 0;
        City h = null;

        // Searches from the last city down, so later cities win where bounds overlap. A miss
        // returns 0, the same as a hit on city 0.
        int cn = cityCount - 1;
        for (; cn > -1; cn--) {
            h = cities[cn];
			if (y >= h.top && y < h.bottom && x >= h.left && x < h.right) {
				index = (byte) cn;
				break;
			}
		}

		return index;
	}

	// Stores the hit in a free event slot and charges its cost to the balance.
	private static final void applyHit(int x, int y, int strength) {
		int l = 0;
		while (l < 20) {

			if (eventActive[l]) {
				l++;
				continue;
			}
			// Each stored hit flips the shift. A hit on the same row as the previous slot undoes
			// the flip.
			eventPending = !eventPending;
			eventTimes[l] = currentTime;
			amounts[l] = strength;
			eventAmounts[l] = y * 16 - 16;
			if (l > 0 && eventAmounts[l - 1] == eventAmounts[l]) {
				eventPending = !eventPending;
			}
			eventOwners[l] = x * 16 - (eventPending ? 16 : 0);
			eventActive[l] = true;
			break;
		}

		    // The cost is strength/50 rounded down, so 120 costs 2 and 49 costs 0. It is charged
		    // even when all 20 slots are busy.
		    balance -= (long)(strength/50);
		    expenseHistory[historyIndex < 49 ? historyIndex + 1 : 49] += strength / 50;
		    // autoPlay makes this run once until the balance goes positive again.
		    if (!autoPlay && balance <= 0) {
		    	autoPlay = true;
		    	pendingAction = false;
		    	screenState = 18;
		    	subState = 7;
		    	dialogOpen = true;
		    	loadLevel(32);

			}

			if (balance > 0) {
				autoPlay = false;
			}
		}

}
