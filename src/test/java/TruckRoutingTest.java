import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * Mover.update() and setRouteOwner on a map of their own, while the game waits in the main menu.
 * Depots A (city 0) 2,2, B 8,9, C 14,14, D 20,20. A road runs east from A to a junction at 2,10:
 * south from there to B; east to a corner at 2,15 and south to C.
 */
public class TruckRoutingTest {
    static final byte N = 16, E = 32, S = 64, W = -128;
    byte[][] flags = new byte[32][32];
    byte[][] marks = new byte[32][32];
    City[] cities = new City[4];

    @Before
    public void map() throws Exception {
        Game.start();
        for (int i = 0; i < 4; i++) {
            cities[i] = new City();
            cities[i].startRow = cities[i].startCol = (short) (1 + 6 * i);
            cities[i].endRow = cities[i].endCol = (short) (7 + 6 * i);
            int row = new int[] {2, 8, 14, 20}[i], col = new int[] {2, 9, 14, 20}[i];
            flags[row][col] = flags[row][col + 1] = flags[row + 1][col] = flags[row + 1][col + 1] = 11;
            cities[i].hasDepot = true;
            cities[i].depotRow = row;
            cities[i].depotCol = col;
        }
        for (int i = 3; i < 14; i++) {
            flags[2][i + 1] = W | E;
            flags[i][15] = N | S;
            flags[i][10] = i < 8 ? (byte) (N | S) : flags[i][10];
        }
        flags[2][10] = W | E | S;
        flags[2][15] = W | S;
        Game.set("tileFlags", flags);
        Game.set("tileTypes", marks);
        Game.set("cities", cities);
        Game.set("cityCount", (byte) 4);
        Game.set("connected", new boolean[4][4]);
    }

    /** A truck as the run loop sends it off from A. */
    static Mover truck(int destination) {
        Mover truck = new Mover();
        truck.state = 2;
        truck.forceUpdate = true;
        truck.tileY = truck.tileX = 2;
        truck.posY = truck.posX = 32;
        truck.targetCity = (byte) destination;
        return truck;
    }

    /** Runs update() until the truck stands on row, col or stops; returns the tiles it passed. */
    static boolean[][] drive(Mover truck, int row, int col) {
        boolean[][] passed = new boolean[32][32];
        for (int step = 0; step < 1000 && truck.state == 2 && (truck.posY != row * 16 || truck.posX != col * 16); step++) {
            truck.update();
            passed[truck.tileY][truck.tileX] = true;
        }
        return passed;
    }

    @Test
    public void aTruckFollowsTheRoadTakesTheBranchToItsDestinationAndStopsOnItsDepot() {
        Mover toC = truck(2);
        toC.update();
        // leaving A eastwards, its two trailers placed one and two tiles behind
        assertArrayEquals(new int[] {E, toC.posX - 16, toC.posX - 32}, new int[] {toC.dir, toC.cargo1X, toC.cargo2X});
        // east at the junction, south at the corner 2,15; two tiles on, the first trailer has
        // turned and the second stands on the corner
        assertFalse(drive(toC, 4, 15)[3][10]);
        assertArrayEquals(new int[] {S, 240, 48, 240, 32}, new int[] {toC.dir, toC.cargo1X, toC.cargo1Y, toC.cargo2X, toC.cargo2Y});
        drive(toC, -1, -1);
        assertArrayEquals(new int[] {3, 0, 14, 15}, new int[] {toC.state, toC.dir, toC.tileY, toC.tileX});
        assertTrue(toC.arrived);

        // the junction tries east first: a truck for B passes C's branch by
        Mover toB = truck(1);
        assertTrue(drive(toB, -1, -1)[5][10]);
        assertArrayEquals(new int[] {3, 8, 10}, new int[] {toB.state, toB.tileY, toB.tileX});
        for (byte[] row : marks) {
            assertArrayEquals("route marks are cleared", new byte[32], row);
        }
        // off the road: a dead end
        Mover lost = truck(1);
        lost.tileY = 6;
        lost.update();
        assertEquals(1, lost.state);
    }

    @Test
    public void tracingFromADepotLinksTheCitiesItsRoadsReach() throws Exception {
        Game.set("firstOnly", false);
        Game.set("originCity", (byte) 0);
        Game.call("setRouteOwner", 2, 2, (byte) 0, (byte) -128);
        Game.call("setRouteOwner", 2, 2, (byte) 0, (byte) 0);
        boolean[][] connected = (boolean[][]) Game.get("connected");
        assertTrue(connected[0][1] && connected[1][0] && connected[0][2] && connected[2][0]);
        // D has no road; B and C are linked to each other only by a trace from one of them
        assertFalse(connected[0][3] || connected[3][0] || connected[1][2] || connected[0][0]);
    }
}
