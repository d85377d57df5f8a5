import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Adding stops on screen 17 and removing them on screen 19, with their refusals. */
public class TruckStopsTest {
    @Test
    public void stopsNeedADepotAndARoadFromTheLastStopAndTheNextStopStays() throws Exception {
        Game.start();
        Game.newGame(0);
        // cities 0, 1 and 2 have depots; only 0 and 1 are linked by road; city 3 has no depot
        City[] cities = (City[]) Game.get("cities");
        for (int i = 0; i < 3; i++) {
            cities[i].hasDepot = true;
            cities[i].depotRow = cities[i].depotCol = 2 + 6 * i;
        }
        boolean[][] connected = (boolean[][]) Game.get("connected");
        connected[0][1] = connected[1][0] = true;
        // a truck (state 0: the run loop leaves it alone) under the cursor, its route: city 0
        Mover truck = new Mover();
        truck.route = new byte[] {0};
        truck.tileY = Game.num("cursorRow");
        truck.tileX = Game.num("cursorCol");
        Game.set("trucks", new Mover[] {truck});
        Game.set("truckCount", (byte) 1);

        // FIRE in select mode on the truck opens its menu; row 2 is the route, FIRE adds a stop
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 20);
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 19);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 17);

        Game.keys(Game.RIGHT, 3);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 18);
        assertTrue(Game.line(1).endsWith(cities[3].name));
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 17);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 18);
        assertTrue(Game.line(1).endsWith(cities[2].name) && Game.line(3).endsWith(cities[0].name));
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 17);
        assertArrayEquals(new byte[] {0}, truck.route);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        // the same city again right after itself is not added
        Game.key(Game.FIRE);
        Game.key(Game.LEFT);
        Game.key(Game.FIRE);
        assertArrayEquals(new byte[] {0, 1, 0}, truck.route);

        // heading to stop 1: it cannot be removed; removing stop 0 keeps the truck heading to city 1
        truck.stopIndex = 1;
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 19);
        Game.key(Game.DOWN);
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("screenState", 18);
        assertEquals(19, Game.num("returnScreen"));
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 19);
        assertArrayEquals(new byte[] {0, 1, 0}, truck.route);
        Game.key(Game.SOFT_LEFT);
        assertArrayEquals(new byte[] {1, 0}, truck.route);
        assertEquals(0, truck.stopIndex);
    }
}
