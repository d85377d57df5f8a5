/**
 * A city on the map: its name label, its area, its depot, its buildings, its cargo stocks and
 * what trucks have delivered to it.
 */
public class City {

    public String name = "";
    public short id;

    // Name label position in pixels.
    public int posX;
    public int posY;

    // The city's area in tiles: start inclusive, end exclusive.
    public short startCol;
    public short startRow;
    public short endCol;
    public short endRow;

    // The freight depot's top-left tile; trucks start and stop there.
    public boolean hasDepot;
    public int tileRow;
    public int tileCol;

    // Buildings by tile flag: 2 post, 3 lumber mill, 4 fishery, 5 mine, 6 workshop, 7 inn,
    // 8 map building, 9 house.
    public int type2Count;
    public int type3Count;
    public int type4Count;
    public int type5Count;
    public int type6Count;
    public int type7Count;
    public int type8Count;
    public int type9Count;

    // Terrain inside the area.
    public boolean hasTiles3To8;
    public boolean hasTiles9To21;
    public boolean hasTiles29To32;
    public boolean hasTiles33To34;

    // Housing capacity, what is left of it, and the people living there.
    public long storage;
    public long storageFree;
    public long population;

    // Stocks: ore, timber, fish, mail, goods and waiting passengers.
    public short kind5Amount;
    public short kind3Amount;
    public short kind4Amount;
    public short kind2Amount;
    public short kind6Amount;
    public short passengerStock;

    // Delivered so far: ore, timber, fish, goods and passengers.
    public short mailDelivered;
    public short foodDelivered;
    public short machinesDelivered;
    public short materialsDelivered;
    public short passengersDelivered;

    public City() {
    }

    /**
     * One month: each building adds to the stock of its product, each workshop turns 2 ore into
     * 12 goods, the population grows by a quarter of the housing left, and passengers come from
     * the population and the inns. Stocks stay within a short, as the save stores them.
     */
    public void update() {
        kind2Amount = stock(kind2Amount + 10 * type2Count);
        kind3Amount = stock(kind3Amount + 6 * type3Count);
        kind4Amount = stock(kind4Amount + 2 * type4Count);
        kind5Amount = stock(kind5Amount + 2 * type5Count);
        int working = Math.min(type6Count, kind5Amount / 2);
        kind5Amount = stock(kind5Amount - 2 * working);
        kind6Amount = stock(kind6Amount + 12 * working);
        if (population > storage) {
            population = storage;
        }
        long room = storage - population;
        population += room > 40 ? room / 4 : room;
        storageFree = storage - population;
        passengerStock = stock(passengerStock + (int) (population / 1000) + 10 * type7Count);
    }

    private static short stock(int amount) {
        return (short) (amount < 0 ? 0 : Math.min(amount, Short.MAX_VALUE));
    }
}
