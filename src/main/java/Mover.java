public class Mover {

    public boolean forceUpdate = false;

    public byte state;
    public byte type;
    public byte stepSize = 4;

    public int posX;
    public int posY;

    public int aheadX = 0;
    public int aheadY = 0;

    public int farX = 0;
    public int farY = 0;
    public int tileX;
    public int tileY;

    public byte dir;

    public byte prevDir;
    public byte prevPrevDir;

    public int pendingSteps;
    public int blockX;
    public int blockY;

    public byte typeIndex;


    public byte   flags;
    public byte   frame;
    public byte stuckFrames;
    public byte firedSound;
    public byte animTimer;
    public byte idleFrames;
    public byte waveCount;
    public byte waveCountB;
    public byte lastX;
    public byte lastY;
    public byte zeroSteps;
    public byte startTick;
    public byte turnTimer;

    public byte[] buffer;
    public byte palette;
    public byte mode;

    public boolean stopped;
    public boolean active;
    public boolean paused = false;

    public long timer;

    /**
     * Directions are the flags Byte.MIN_VALUE, 16, 32 and 64; any other value moves nothing below.
     */
    public final void update() {

        // re-evaluate the direction only when aligned to the 16-pixel tile grid
        if (posX % 16 == 0 && posY % 16 == 0 || forceUpdate) {
            // History shifts before a new dir is chosen, so prevDir and prevPrevDir hold the
            // directions of the last two tiles.
            prevPrevDir = prevDir;
            prevDir = dir;
            // Reaching its own city's 2x2 block ends the trip: state 3, no direction.
            if (isOnObject(tileY, tileX)) {
                state = 3;
                dir = 0;
                stopped = true;
            } else {
                int flagCount = GameCanvas.countRoadLinks(tileY, tileX);
                // Exactly two flags means a single way on, so the vehicle just turns.
                if (flagCount == 2) {
                    dir = GameCanvas.turnDirection(tileY, tileX, dir);
                } else if (flagCount < 1 && GameCanvas.tileFlags[tileY][tileX] != 11) {
                    state = 1;
                } else {
                    // These globals must be set before setRouteOwner runs; the reverse direction
                    // is passed so the route search skips the way back.
                    GameCanvas.firstOnly = true;
                    GameCanvas.originCity = mode;
                    GameCanvas.targetCity = typeIndex;
                    GameCanvas.setRouteOwner(tileY, tileX, GameCanvas.rotateDirection(dir, 2), Byte.MIN_VALUE);
                    dir = GameCanvas.setRouteOwner(tileY, tileX, GameCanvas.rotateDirection(dir, 2), (byte) 0);
                }
                // On a start from standstill, or when forced, the trailing points are placed
                // afresh and all three directions agree.
                if (forceUpdate || (prevDir == 0) && (dir != 0)) {
                    int aheadCol = 0, aheadRow = 0;
                    switch (dir) {
                        case Byte.MIN_VALUE:
                            // Offsets are opposite to the step applied below for the same dir, so
                            // the two points sit one and two tiles behind posX/posY.
                            aheadCol = 16;
                            break;
                        case 16:
                            aheadRow = 16;
                            break;
                        case 32:
                            aheadCol = -16;
                            break;
                        case 64:
                            aheadRow = -16;
                            break;
                    }
                    aheadX = posX + aheadCol;
                    aheadY = posY + aheadRow;
                    farX = posX + aheadCol * 2;
                    farY = posY + aheadRow * 2;
                    prevPrevDir = dir;
                    prevDir = dir;
                }
                forceUpdate = false;
            }
        }
        // Moving 4 pixels per call from a grid position lands on the 16-pixel grid again every
        // fourth call.
        if (state == 2) {
            switch (dir) {
                case Byte.MIN_VALUE:
                    posX -= 4;
                    break;
                case 16:
                    posY -= 4;
                    break;
                case 32:
                    posX += 4;
                    break;
                case 64:
                    posY += 4;
                    break;
            }
            // Trailing points follow older directions, so they turn one and two tiles after the
            // lead, along the same path.
            switch (prevDir) {
                case Byte.MIN_VALUE:
                    aheadX -= 4;
                    break;
                case 16:
                    aheadY -= 4;
                    break;
                case 32:
                    aheadX += 4;
                    break;
                case 64:
                    aheadY += 4;
                    break;
            }
            switch (prevPrevDir) {
                case Byte.MIN_VALUE:
                    farX -= 4;
                    break;
                case 16:
                    farY -= 4;
                    break;
                case 32:
                    farX += 4;
                    break;
                case 64:
                    farY += 4;
                    break;
            }
            // Tiles are recomputed only while moving; for example posX 44 gives tileX 2.
            tileY = posY / 16;
            tileX = posX / 16;
        }
    }

    /**
     * True only on a tile flagged 11 inside the 2x2 block anchored at the city's depotRow and
     * depotCol; blockX keeps the row and is compared with vTileY.
     */
    private final boolean isOnObject(int vTileY, int vTileX) {
        boolean retVal = false;
        if (GameCanvas.tileFlags[vTileY][vTileX] == 11) {
            blockX = GameCanvas.cities[typeIndex].depotRow;
            blockY = GameCanvas.cities[typeIndex].depotCol;
            if (vTileY >= blockX && vTileY < blockX + 2
                    && vTileX >= blockY && vTileX < blockY + 2) {
                retVal = true;
            }
        }
        return retVal;
    }
}
