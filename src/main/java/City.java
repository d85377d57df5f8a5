/**
 * A city on the map: its name label, its area, its depot, its buildings, its cargo stocks and
 * what trucks have delivered to it.
 */
public class City {

    public String name = "";
    public short id;

    // Name label position in pixels.
    public int nameX;
    public int nameY;

    // The city's area in tiles: start inclusive, end exclusive.
    public short startCol;
    public short startRow;
    public short endCol;
    public short endRow;

    // The freight depot's top-left tile; trucks start and stop there.
    public boolean hasDepot;
    public int depotRow;
    public int depotCol;

    // Buildings by tile flag: 2 post, 3 lumber mill, 4 fishery, 5 mine, 6 workshop, 7 inn,
    // 8 landmark (only placed by the map), 9 house.
    public int postCount;
    public int lumberMillCount;
    public int fisheryCount;
    public int mineCount;
    public int workshopCount;
    public int innCount;
    public int landmarkCount;
    public int houseCount;

    // Terrain inside the area.
    public boolean hasTiles3To8;
    public boolean hasTiles9To21;
    public boolean hasTiles29To32;
    public boolean hasTiles33To34;

    // Housing capacity, what is left of it, and the people living there.
    public long housingCapacity;
    public long freeCapacity;
    public long population;

    // Stocks: ore, timber, fish, mail, goods and waiting passengers.
    public short oreStock;
    public short timberStock;
    public short fishStock;
    public short mailStock;
    public short goodsStock;
    public short passengerStock;

    // Delivered so far: ore, timber, fish, goods and passengers.
    public short oreDelivered;
    public short timberDelivered;
    public short fishDelivered;
    public short goodsDelivered;
    public short passengersDelivered;

    public City() {
    }

    /**
     * One month: each building adds to the stock of its product, each workshop turns 2 ore into
     * 12 goods, the population grows by a quarter of the housing left, and passengers come from
     * the population and the inns. Stocks stay within a short, as the save stores them.
     */
    public void update() {
        mailStock = stock(mailStock + 10 * postCount);
        timberStock = stock(timberStock + 6 * lumberMillCount);
        fishStock = stock(fishStock + 2 * fisheryCount);
        oreStock = stock(oreStock + 2 * mineCount);
        int working = Math.min(workshopCount, oreStock / 2);
        oreStock = stock(oreStock - 2 * working);
        goodsStock = stock(goodsStock + 12 * working);
        if (population > housingCapacity) {
            population = housingCapacity;
        }
        long room = housingCapacity - population;
        population += room > 40 ? room / 4 : room;
        freeCapacity = housingCapacity - population;
        passengerStock = stock(passengerStock + (int) (population / 1000) + 10 * innCount);
    }

    private static short stock(int amount) {
        return (short) (amount < 0 ? 0 : Math.min(amount, Short.MAX_VALUE));
    }
}
