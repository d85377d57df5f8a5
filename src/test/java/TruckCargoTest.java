import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

/** The run loop's load step at a stop, and getSupplyAmount on what was loaded. */
public class TruckCargoTest {
    static final int NONE = -1, ORE = 0, TIMBER = 1, FISH = 2, MAIL = 3, GOODS = 4, PASSENGERS = 5;

    /** Due to load on a grass tile of city 0; the step after, it is off the road and stays. */
    static Mover truck(int type, int newType, int cargo1, int cargo2, int newCargo1, int newCargo2) {
        Mover truck = new Mover();
        truck.state = 2;
        truck.loadPending = true;
        truck.tileY = truck.tileX = 3;
        truck.posY = truck.posX = 48;
        truck.route = new byte[] {0, 1};
        truck.stopIndex = truck.targetCity = 1;
        truck.type = (byte) type;
        truck.nextType = (byte) newType;
        truck.cargo1Type = (byte) cargo1;
        truck.cargo2Type = (byte) cargo2;
        truck.nextCargo1Type = (byte) newCargo1;
        truck.nextCargo2Type = (byte) newCargo2;
        return truck;
    }

    @Test
    public void aTruckLoadsEachCargoByItsRulePaysForChangesAndCountsItsLoad() throws Exception {
        Game.start();
        Game.newGame(0);
        Game.set("random", new Random() {
            public int nextInt() {
                return 255; // no breakdown
            }
        });
        City city = ((City[]) Game.get("cities"))[0];
        city.oreStock = city.fishStock = city.mailStock = city.goodsStock = city.passengerStock = 50;
        city.timberStock = 10;
        Game.set("balance", 5000L);
        Mover[] trucks = {
            // no change: timber, 6 a load, in both slots: 6 and the 4 left
            truck(2, 2, TIMBER, TIMBER, TIMBER, TIMBER),
            // a new type 3 (2500) and two new cargos (500 each): goods, 12 in each slot
            truck(-1, 3, NONE, NONE, GOODS, GOODS),
            // a passenger coach bought (1200): 10 passengers
            truck(-1, 0, NONE, NONE, NONE, NONE),
            // mail, new in slot 2 (500), moves to the emptied slot 1: 10 mail
            truck(1, 1, FISH, NONE, NONE, MAIL),
            // no change: ore and fish, 1 a load
            truck(1, 1, ORE, FISH, ORE, FISH),
        };
        Game.set("trucks", trucks);
        Game.set("truckCount", (byte) trucks.length);
        long end = System.currentTimeMillis() + 20000;
        for (Mover truck : trucks) {
            while (truck.loadPending || truck.state != 1) {
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("a truck did not load");
                }
                Thread.sleep(20);
            }
        }
        assertEquals(5000 - 50 - 20 - 24 - 10, Game.num("balance"));
        assertArrayEquals(new int[] {6, 4, 3, 12, 12, 10, MAIL, NONE, 10, 1, 1}, new int[] {trucks[0].cargo1Amount, trucks[0].cargo2Amount,
            trucks[1].type, trucks[1].cargo1Amount, trucks[1].cargo2Amount, trucks[2].cargo1Amount,
            trucks[3].cargo1Type, trucks[3].cargo2Type, trucks[3].cargo1Amount, trucks[4].cargo1Amount, trucks[4].cargo2Amount});
        assertArrayEquals(new int[] {49, 0, 49, 40, 26, 40}, new int[] {city.oreStock, city.timberStock,
            city.fishStock, city.mailStock, city.goodsStock, city.passengerStock});

        assertEquals((byte) 10, Game.call("getSupplyAmount", 0, TIMBER));
        assertEquals((byte) 0, Game.call("getSupplyAmount", 0, PASSENGERS));
        assertEquals((byte) 24, Game.call("getSupplyAmount", 1, GOODS));
        assertEquals((byte) 10, Game.call("getSupplyAmount", 2, PASSENGERS));
    }
}
