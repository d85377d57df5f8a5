import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class GameCanvas extends Canvas implements Runnable {
    /**
     * 17 is Graphics.HCENTER (1) | Graphics.TOP (16), so menu text is centred on x and hangs below
     * itemY.
     */
    private static int textAnchor = 17;

    public static int mapWidth = 0;
    public static int mapHeight = 0;

    public static StringBuffer menuItems[] = null;

    /**
     * The sign bit of each entry is reused as the route owner mark by setRouteOwner; the low seven
     * bits keep the type.
     */
    public static byte[][] tileTypes;
    /**
     * Bits 0x10, 0x20, 0x40 and 0x80 are exits: up (row-1), right (col+1), down (row+1) and left
     * (col-1). Values with none of them set, such as 7 or 11, are markers with no exits.
     */
    public static byte[][] tileFlags;

    private static boolean[][] connected = null;

    private static Image bgImage = null;

    public static byte excludedOwner = -1;

    public static boolean firstOnly = false; 

    private static int dayCount = 0;

    private static int buildCount = 0;

    private static boolean gameOver = false;

    private static boolean drawingIcons = false;

    private static long startTime = 0L ;

    public static byte activeVehicle = 0;
    
    private static int menuCursor = 0;

    private static TruckTycoon MIDlet = null;

    private static int menuIndex = 0;

    public static byte screenState = 0;

    private static void initTileFlags() {
        for (int z = 0; z < mapHeight; z++) {
            for (int i = 0; i < mapWidth; i++) {
                if (tileTypes[z][i] == 1) {
                    // Type 1 is re-rolled here and skipped, so its flags stay as they were.
                    tileTypes[z][i] = (byte) (randomScaled(2) + 1);
                    continue;
                }
                switch (tileTypes[z][i]) {
                    case 22:
                        // 96 = 0x60, right and down. The other road types follow the same pattern:
                        // -96 left and right, -64 left and down, 80 up and down, -16 all four, 48
                        // up and right, -112 left and up.
                        tileFlags[z][i] = 96;
                        break;

                    case 23:
                        tileFlags[z][i] = -96;
                        break;

                    case 24:
                        tileFlags[z][i] = -64;
                        break;

                    case 25:
                        tileFlags[z][i] = 80;
                        break;

                    case 26:
                        tileFlags[z][i] = -16;
                        break;

                    case 27:
                        tileFlags[z][i] = 48;
                        break;

                    case 28:
                        tileFlags[z][i] = -112;
                        break;

                    case 39:
                    case 40:
                    case 41:
                    case 42:
                        tileFlags[z][i] = 7;
                        break;

                    case 43:
                    case 44:
                        tileFlags[z][i] = 3;
                        break;

                    case 45:
                    case 46:
                        tileFlags[z][i] = 4;
                        break;

                    case 47:
                    case 48:
                        tileFlags[z][i] = 5;
                        break;

                    case 49:
                    case 50:
                    case 51:
                    case 52:
                        tileFlags[z][i] = 6;
                        break;

                    case 53:
                    case 54:
                    case 55:
                    case 56:
                        tileFlags[z][i] = 11;
                        break;

                    case 57:
                    case 58:
                    case 59:
                    case 60:
                        tileFlags[z][i] = 9;
                        break;

                    case 61:
                    case 62:
                        tileFlags[z][i] = 2;
                        break;

                    case 63:
                    case 64:
                        tileFlags[z][i] = 8;
                        break;
                }
            }
        }
    }

    /**
     * Returns how many exits the tile has, from 0 to 4. For example, -16 gives 4 and 80 gives 2.
     */
    public static final int countTileFlags(int row, int col) {
        int flags = 0;
        if ((tileFlags[row][col] & 0x10) != 0)
            flags++;
        if ((tileFlags[row][col] & 0x40) != 0)
            flags++;
        if ((tileFlags[row][col] & 0x20) != 0)
            flags++;
        // The byte is sign-extended, so this mask is non-zero exactly when bit 7 (left) is set.
        if ((tileFlags[row][col] & 0xffffff80) != 0)
            flags++;
        return flags;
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
            dir = 16;
        int flags = 2;
        int row1 = row0;
        int col1 = col0;
        int i = 0;
        byte fd = 0;
        do {
            // With a direction to skip, rotate until it comes round again. With none, try four
            // directions.
            if (!(initialDir != 0 && dir != initialDir || initialDir == 0 && i < 4))
                break;
            i++;
            flags = 2;
            row1 = row0;
            col1 = col0;
            byte d = dir;
            // Follow straight and corner pieces until a junction (more than 2 exits) or a tile
            // with fewer than 2 exits. turnDirection keeps the heading on the track through
            // corners.
            while (flags == 2) {
                switch (d) {
                    case -128:
                        col1--;
                        break;

                    case 16:
                        row1--;
                        break;

                    case 32:
                        col1++;
                        break;

                    case 64:
                        row1++;
                        break;
                }
                flags = countTileFlags(row1, col1);
                d = turnDirection(row1, col1, d);
            }

            fd = 0;
            if (flags > 2) {
                // The reversed heading becomes the skipped direction, so the branch just walked is
                // not walked back.
                fd = setRouteOwner(row1, col1, rotateDirection(d, 2), owner);
                // In firstOnly mode the result is the first exit from this tile whose branch
                // succeeded. Zero means nothing was found.
                if (firstOnly && fd != 0)
                    return dir;
            } else if (tileFlags[row1][col1] == 11) {
                byte vehicleId = findObjectAt(row1, col1);
                if (vehicleId == activeVehicle) {
                    fd = setRouteOwner(row1, col1, rotateDirection(d, 2), owner);
                    if (firstOnly && fd != 0)
                        return dir;
                } else if (firstOnly && vehicleId == excludedOwner) {
                    return dir;
                } else if (firstOnly) {
                    fd = setRouteOwner(row1, col1, rotateDirection(d, 2), owner);
                    if (fd != 0)
                        return dir;
                } else {
                    // In full-marking mode, reaching another object's type-11 tile records a
                    // symmetric link and the walk continues past it.
                    connected[vehicleId][activeVehicle] = true;
                    connected[activeVehicle][vehicleId] = true;
                    setRouteOwner(row1, col1, rotateDirection(d, 2), owner);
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
                if (fromDir == 32)
                    fromDir = 16;
                else
                    fromDir = -128;
                break;

            case -96:
                if (fromDir == -128)
                    fromDir = -128;
                else
                    fromDir = 32;
                break;

            case -64:
                if (fromDir == 32)
                    fromDir = 64;
                else
                    fromDir = -128;
                break;

            case 48:
                if (fromDir == -128)
                    fromDir = 16;
                else
                    fromDir = 32;
                break;

            case 80:
                if (fromDir == 16)
                    fromDir = 16;
                else
                    fromDir = 64;
                break;

            case 96:
                if (fromDir == -128)
                    fromDir = 64;
                else
                    fromDir = 32;
                break;
        }
        return fromDir;
    }

    private static final void drawMenuItems(Graphics g, int x, int y, int width, int height) {
        int lines = 0;
        int length = menuItems.length;
        int drawIcon = 0;
        for (int i = 0; i < length; i++) {
            g.setClip(x, y, width, height);
            // dayCount acts as the scroll offset. Rows are 17 pixels apart and drawn only while at
            // least partly inside the clip.
            int itemY = y + i * 17 + dayCount;
            if (itemY > y - 17 && itemY < y + height && menuItems[i] != null) {
                if (screenState == 5) {
                    
                    // On screen 5, an item that parses as a number is drawn as an icon instead of
                    // text. A parse failure leaves drawIcon at 0, so the text is drawn.
                    try {
                        drawIcon = 0;
                        drawIcon = Integer.parseInt(menuItems[i].toString());
                    } catch (Exception exception) { }
                }
                if (drawIcon == 0) {
                    String text = menuItems[i].toString();
                    if (text.endsWith("#"))
                        text = (new StringBuffer(text.replace('#', ' '))).append(11).toString();
                    g.drawString(text, x + width / 2, itemY, textAnchor);
                }
            }
            // Once the last row has scrolled off the top, the list restarts at height / 2 + 50
            // below the top.
            if (itemY < y - 17 && i == length - 1)
                dayCount = height / 2 + 50;
            if (itemY > y + height - 17)
                buildCount = 1;
            if (i == 0 && itemY > y && menuCursor < -buildCount)
                menuCursor = -buildCount;
            if (screenState == 5 && drawIcon != 0) {
                drawingIcons = true;
                switch (drawIcon) {
                    case 1:
                        drawTile(g, 0, 16, itemY);
                        break;

                    case 2:
                        drawTile(g, 2, 16, itemY);
                        break;

                    case 3:
                        drawTile(g, 1, 16, itemY);
                        break;

                    case 4:
                        drawTile(g, 3, 16, itemY);
                        break;

                    case 5:
                        drawTile(g, 4, 16, itemY);
                        break;

                    case 6:
                        drawTile(g, 5, 16, itemY);
                        break;

                    case 7:
                        drawTile(g, 6, 16, itemY);
                        break;

                    case 8:
                        drawTile(g, 7, 16, itemY);
                        break;

                    case 9:
                        drawTile(g, 8, 16, itemY);
                        break;

                    case 10:
                        drawTile(g, 9, 16, itemY);
                        break;

                    case 11:
                        drawTile(g, 10, 16, itemY);
                        break;

                    case 12:
                        drawTile(g, 11, 16, itemY);
                        break;

                    case 13:
                        drawTile(g, 14, 16, itemY);
                        break;

                    case 14:
                        drawTile(g, 12, 16, itemY);
                        break;

                    case 15:
                        drawTile(g, 13, 16, itemY);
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

        // The list moves up by menuCursor + buildCount pixels per call. For example, menuCursor 0
        // and buildCount 1 scroll it 1 pixel per frame.
        dayCount -= menuCursor + buildCount;
        g = null;
    }

    public static TruckTycoon getTycoon() {
        return MIDlet;
    }
}
