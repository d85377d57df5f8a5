/**
 * Moves a vehicle with two trailing cargo pieces over a 16-pixel tile grid, 4 pixels per update()
 * call while state is 2. At grid-aligned positions, or when forceUpdate is set, update() shifts
 * the direction history, checks arrival through isAtTarget and otherwise takes a new direction
 * from GameCanvas road data. The cargo pieces replay the vehicle's directions one and two grid
 * steps late, so they follow it through turns.
 */
public class Mover {

    public boolean forceUpdate = false;

    public byte state;
    public byte type;
    public byte stepDelay = 4;

    public int posX;
    public int posY;

    public int cargo1X = 0;
    public int cargo1Y = 0;

    public int cargo2X = 0;
    public int cargo2Y = 0;
    public int tileX;
    public int tileY;

    /**
     * Direction codes handled by update() are Byte.MIN_VALUE (x decreases), 16 (y decreases), 32
     * (x increases) and 64 (y increases); any other value, such as 0, moves nothing.
     */
    public byte dir;

    public byte prevDir;
    public byte prevPrevDir;

    public int tripDistance;
    public int targetRow;
    public int targetCol;

    public byte targetCity;


    public byte   cargo1Amount;
    public byte   cargo2Amount;
    public byte cargo1Type;
    public byte cargo2Type;
    public byte animTimer;
    public byte stopIndex;
    public byte waveCount;
    public byte waveCountB;
    public byte nextCargo1Type;
    public byte nextCargo2Type;
    public byte zeroSteps;
    public byte startTick;
    public byte nextType;

    public byte[] route;
    public byte palette;
    public byte originCity;

    public boolean arrived;
    public boolean active;
    public boolean loadPending = false;

    public long lastStepTime;

    public final void update() {

        // re-evaluate the direction only when aligned to the 16-pixel tile grid
        if (posX % 16 == 0 && posY % 16 == 0 || forceUpdate) {
            // The history shifts before a new dir is picked, so prevDir then holds the direction
            // just travelled. While moving from an aligned start at 4 pixels per call, this branch
            // runs on every fourth call.
            prevPrevDir = prevDir;
            prevDir = dir;
            // Reaching the target city's 2x2 block ends the trip: state 3, no direction.
            if (isAtTarget(tileY, tileX)) {
                state = 3;
                dir = 0;
                arrived = true;
            } else {
                int links = GameCanvas.countRoadLinks(tileY, tileX);
                // Exactly two links means a single way on, so the vehicle just turns.
                if (links == 2) {
                    dir = GameCanvas.turnDirection(tileY, tileX, dir);
                } else if (links < 1 && GameCanvas.tileFlags[tileY][tileX] != 11) {
                    state = 1;
                } else {
                    // Reached with one link, three or more, or none on a flag-11 tile outside the
                    // target block; originCity and targetCity are copied into GameCanvas statics
                    // first, and the second setRouteOwner call's return value becomes the new
                    // direction.
                    GameCanvas.firstOnly = true;
                    GameCanvas.originCity = originCity;
                    GameCanvas.targetCity = targetCity;
                    GameCanvas.setRouteOwner(tileY, tileX, GameCanvas.rotateDirection(dir, 2), Byte.MIN_VALUE);
                    dir = GameCanvas.setRouteOwner(tileY, tileX, GameCanvas.rotateDirection(dir, 2), (byte) 0);
                }
                // Cargo is placed behind the vehicle, opposite its travel, when forced or when
                // starting from dir 0. Example: dir Byte.MIN_VALUE at posX 32 gives offsetX 16,
                // cargo1X 48 and cargo2X 64 while the vehicle heads toward smaller x; the history
                // is then set to dir so both pieces first move the same way.
                if (forceUpdate || (prevDir == 0) && (dir != 0)) {
                    int offsetX = 0, offsetY = 0;
                    switch (dir) {
                        case Byte.MIN_VALUE:
                            offsetX = 16;
                            break;
                        case 16:
                            offsetY = 16;
                            break;
                        case 32:
                            offsetX = -16;
                            break;
                        case 64:
                            offsetY = -16;
                            break;
                    }
                    cargo1X = posX + offsetX;
                    cargo1Y = posY + offsetY;
                    cargo2X = posX + offsetX * 2;
                    cargo2Y = posY + offsetY * 2;
                    prevPrevDir = dir;
                    prevDir = dir;
                }
                // Cleared only on this non-arrival path.
                forceUpdate = false;
            }
        }
        // Each piece moves 4 pixels by its own direction, the vehicle by dir, cargo1 by prevDir
        // and cargo2 by prevPrevDir, which keeps the 16-pixel spacing on straight track.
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
            switch (prevDir) {
                case Byte.MIN_VALUE:
                    cargo1X -= 4;
                    break;
                case 16:
                    cargo1Y -= 4;
                    break;
                case 32:
                    cargo1X += 4;
                    break;
                case 64:
                    cargo1Y += 4;
                    break;
            }
            switch (prevPrevDir) {
                case Byte.MIN_VALUE:
                    cargo2X -= 4;
                    break;
                case 16:
                    cargo2Y -= 4;
                    break;
                case 32:
                    cargo2X += 4;
                    break;
                case 64:
                    cargo2Y += 4;
                    break;
            }
            // Integer division maps pixels to tiles, e.g. posX 36 gives tileX 2; the tile is
            // evaluated again only at the next aligned position.
            tileY = posY / 16;
            tileX = posX / 16;
        }
    }

    /**
     * True only on a tile flagged 11 inside the 2x2 block anchored at the city's depotRow and
     * depotCol; targetRow keeps the row and is compared with row.
     */
    private final boolean isAtTarget(int row, int col) {
        boolean atTarget = false;
        if (GameCanvas.tileFlags[row][col] == 11) {
            // Also stores the target block's anchor in targetRow and targetCol on every check made
            // from a flag-11 tile.
            targetRow = GameCanvas.cities[targetCity].depotRow;
            targetCol = GameCanvas.cities[targetCity].depotCol;
            if (row >= targetRow && row < targetRow + 2
                    && col >= targetCol && col < targetCol + 2) {
                atTarget = true;
            }
        }
        return atTarget;
    }
}
