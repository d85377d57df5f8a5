import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** Building as played: the toolbar picks a tool, FIRE places it and charges it, a road drag links depots. */
public class BuildingTest {
    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.newGame(0);
    }

    static void cursor(int row, int col) throws Exception {
        Game.set("cursorRow", row);
        Game.set("cursorCol", col);
        Game.set("canBuildHere", Game.call("canBuildAt", row, col));
    }

    static byte[][] types() throws Exception {
        return (byte[][]) Game.get("tileTypes");
    }

    static byte[][] flags() throws Exception {
        return (byte[][]) Game.get("tileFlags");
    }

    @Test
    public void aHouseTakenFromTheToolbarIsPlacedWithFireAndCharged() throws Exception {
        long balance = (Long) Game.get("balance");
        Game.tool(8);
        cursor(3, 2);
        Game.key(Game.FIRE);
        assertEquals(57, types()[3][2]);
        assertEquals(60, types()[4][3]);
        assertEquals(9, flags()[4][3]);
        City city = ((City[]) Game.get("cities"))[0];
        assertEquals(1, city.houseCount);
        assertEquals(40000L, city.housingCapacity);
        // 1500 is charged as 30 in the bar's units, and the floating amount shows 1500.
        assertEquals(balance - 30, Game.get("balance"));
        boolean shown = false;
        for (int amount : (int[]) Game.get("eventCosts")) {
            shown |= amount == 1500;
        }
        assertTrue(shown);
    }

    @Test
    public void aRoadDraggedFromOneDepotToAnotherLinksThemAndConnectsTheCities() throws Exception {
        Game.tool(5);
        cursor(6, 5); // city 0: depot on rows 6-7, columns 5-6
        Game.key(Game.FIRE);
        cursor(7, 9); // city 1: depot on rows 7-8, columns 9-10
        Game.key(Game.FIRE);
        assertTrue(((City[]) Game.get("cities"))[1].hasDepot);
        Game.tool(6);
        cursor(7, 7);
        Game.key(Game.FIRE);
        assertEquals(1, Game.num("dragActive"));
        // Held right, the road grows to column 8 and stops at the second depot.
        Game.key(Game.RIGHT);
        assertEquals(8, Game.num("cursorCol"));
        Game.key(Game.FIRE);
        assertEquals(0, Game.num("dragActive"));
        // Each tile links west and east (one side to a depot), so both show the straight piece.
        assertEquals(-96, flags()[7][7]);
        assertEquals(-96, flags()[7][8]);
        assertEquals(23, types()[7][7] & 0x7f);
        assertEquals(23, types()[7][8] & 0x7f);
        // Opening the toolbar retraces the roads from every depot.
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("screenState", 15);
        boolean[][] connected = (boolean[][]) Game.get("connected");
        assertTrue(connected[0][1] && connected[1][0]);
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 7);
    }
}
