import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.util.Random;

import org.junit.Test;

public class TrucksTest {
    /** Moves the cursor tile by tile with the arrow keys. */
    static void moveTo(int row, int col) throws Exception {
        for (int r, c; (r = Game.num("cursorRow")) != row | (c = Game.num("cursorCol")) != col; ) {
            Game.key(r < row ? Game.DOWN : r > row ? Game.UP : c < col ? Game.RIGHT : Game.LEFT);
        }
    }

    static void waitUntil(java.util.concurrent.Callable<Boolean> done) throws Exception {
        while (!done.call()) {
            Thread.sleep(20);
        }
    }

    @Test(timeout = 240000)
    public void aBoughtTruckWithTwoStopsDrivesFromDepotToDepotAndEarns() throws Exception {
        Game.start();
        Game.newGame(0);
        // no breakdown dialog may stop the trip: randomBelow(n) always gives n - 1
        Game.set("random", new Random() {
            public int nextInt() {
                return 255;
            }
        });
        // depot of city 0 at 5,5 (2x2); a road tile at 7,6 below it; the depot of city 1 at 7,7
        // links that tile eastwards, so the road turns from one depot to the other
        Game.tool(5);
        moveTo(5, 5);
        Game.key(Game.FIRE);
        Game.tool(6);
        moveTo(7, 6);
        Game.key(Game.FIRE);
        Game.key(Game.FIRE);
        Game.tool(5);
        moveTo(7, 7);
        Game.key(Game.FIRE);

        Game.tool(7);
        moveTo(5, 5);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 20);
        final long bought = Game.num("balance");
        final Mover truck = ((Mover[]) Game.get("trucks"))[0];
        // menu row 2: the route; FIRE adds a stop on screen 17, RIGHT picks city 1
        Game.keys(Game.DOWN, 2);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 19);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 17);
        Game.key(Game.RIGHT);
        Game.key(Game.FIRE);
        assertArrayEquals(new byte[] {0, 1}, truck.route);
        Game.keys(Game.SOFT_RIGHT, 3);
        Game.waitFor("screenState", 7);

        // A new truck is a passenger coach (type 0) not paid yet: it drives to city 1 empty,
        // pays 1200 there when it loads 10 passengers, and earns them back in city 0.
        final City[] cities = (City[]) Game.get("cities");
        waitUntil(() -> truck.type == 0 && cities[1].passengerStock == 40);
        final long unloadedInCity1 = (Long) Game.get("lastIncomeTime");
        waitUntil(() -> (Long) Game.get("lastIncomeTime") != unloadedInCity1);
        assertEquals(10, cities[0].passengersDelivered);
        // trip costs 1 each way, the coach 24, the passengers bring 10
        assertEquals(bought - 1 - 24 - 1 + 10, Game.num("balance"));
        assertEquals("$450", ((StringBuffer[]) Game.get("labels"))[58].toString());
    }
}
