import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

/** The rules under building: where each tool may act, the road pictures, clearing and the money warning. */
public class BuildingRulesTest {
    static byte[][] types;
    static byte[][] flags;

    @BeforeClass
    public static void start() throws Exception {
        Game.start();
        Game.newGame(0);
        types = (byte[][]) Game.get("tileTypes");
        flags = (byte[][]) Game.get("tileFlags");
    }

    /** Grass and no flags on rows 20-24, columns 2-8 (outside every city). */
    static void clearArea() {
        for (int row = 20; row < 25; row++) {
            for (int col = 2; col < 9; col++) {
                types[row][col] = 1;
                flags[row][col] = 0;
            }
        }
    }

    static boolean canBuildAt(int mode, int row, int col) throws Exception {
        Game.set("mode", (byte) mode);
        return (Boolean) Game.call("canBuildAt", row, col);
    }

    @Test
    public void canBuildAtChecksEachToolsFootprintAndTerrain() throws Exception {
        clearArea();
        types[23][6] = 9; // water inside the 2x2 at (22,5)
        assertTrue(canBuildAt(8, 22, 4));
        assertFalse(canBuildAt(8, 22, 5));
        assertTrue(canBuildAt(6, 22, 5)); // a road is one tile, whatever tool came before
        assertTrue(canBuildAt(9, 22, 5)); // two wide: the row below is not part of it
        assertFalse(canBuildAt(9, 23, 5));
        assertFalse(canBuildAt(6, 23, 6)); // a road needs grass
        assertFalse(canBuildAt(10, 21, 3)); // lumber, fishery and mine need their terrain beside
        assertTrue(canBuildAt(11, 22, 5));
        assertFalse(canBuildAt(11, 20, 2));
        types[24][6] = 9;
        assertFalse(canBuildAt(11, 23, 6)); // not on the water itself
        types[20][4] = 29;
        assertTrue(canBuildAt(10, 21, 3));
        types[20][4] = 33;
        assertTrue(canBuildAt(12, 21, 3));
        assertFalse(canBuildAt(7, 21, 3)); // a truck needs a depot tile
        flags[21][3] = 11;
        assertTrue(canBuildAt(7, 21, 3));
        // clear: buildings, roads, forest and river, not grass, water, ore or stone
        assertTrue(canBuildAt(4, 21, 3));
        assertFalse(canBuildAt(4, 22, 2));
        assertFalse(canBuildAt(4, 23, 6));
        assertFalse(canBuildAt(4, 20, 4));
        assertFalse(canBuildAt(4, 0, 0));
        types[20][4] = 29;
        types[23][6] = 5;
        assertTrue(canBuildAt(4, 20, 4) && canBuildAt(4, 23, 6));
    }

    @Test
    public void hasAdjacentTileLooksAroundTheTwoTileFootprintOnly() throws Exception {
        clearArea();
        types[22][5] = 29; // the footprint's own tiles do not count
        assertFalse((Boolean) Game.call("hasAdjacentTile", 22, 4, 9));
        types[22][7] = 29; // one past the right tile is outside the box
        assertFalse((Boolean) Game.call("hasAdjacentTile", 22, 4, 9));
        assertTrue((Boolean) Game.call("hasAdjacentTile", 22, 5, 9));
        types[23][3] = 9; // below-left corner
        assertTrue((Boolean) Game.call("hasAdjacentTile", 22, 4, 10));
        assertFalse((Boolean) Game.call("hasAdjacentTile", 22, 4, 11));
        types[21][5] = 34;
        assertTrue((Boolean) Game.call("hasAdjacentTile", 22, 4, 11));
    }

    @Test
    public void addRoadLinkPicksThePictureForEachSetOfLinks() throws Exception {
        // index: links W E S N as bits 3..0; value: picture
        int[] expected = {1, 25, 25, 25, 23, 27, 22, 26, 23, 28, 24, 26, 23, 26, 26, 26};
        for (int set = 0; set < 16; set++) {
            flags[20][2] = 0;
            byte links = (byte) (((set & 1) != 0 ? 16 : 0) | ((set & 2) != 0 ? 64 : 0) | ((set & 4) != 0 ? 32 : 0) | ((set & 8) != 0 ? 128 : 0));
            Game.call("addRoadLink", 20, 2, links);
            assertEquals("links " + links, expected[set], types[20][2]);
        }
    }

    /** Sets a 2x2 building with pictures first..first+3 and the given flag at (row, col). */
    static void building(int row, int col, int first, int flag) {
        for (int part = 0; part < 4; part++) {
            types[row + part / 2][col + part % 2] = (byte) (first + part);
            flags[row + part / 2][col + part % 2] = (byte) flag;
        }
    }

    static void clearAt(int row, int col) throws Exception {
        Game.set("mode", (byte) 4);
        Game.set("cursorRow", row);
        Game.set("cursorCol", col);
        Game.set("canBuildHere", Game.call("canBuildAt", row, col));
        Game.key(Game.FIRE);
    }

    @Test
    public void clearingRemovesA2x2BuildingFromAnyTileAndUnlinksRoads() throws Exception {
        City city = ((City[]) Game.get("cities"))[0];
        clearArea();
        building(1, 1, 49, 6); // workshop, cleared from its top left
        building(1, 3, 39, 7); // inn, from its top right
        building(3, 1, 57, 9); // house, from its bottom left
        building(3, 3, 53, 11); // depot, from its bottom right
        city.workshopCount = 1;
        city.innCount = 1;
        city.houseCount = 1;
        city.housingCapacity = 40000L;
        city.hasDepot = true;
        clearAt(1, 1);
        clearAt(1, 4);
        clearAt(4, 1);
        clearAt(4, 4);
        for (int row = 1; row < 5; row++) {
            for (int col = 1; col < 5; col++) {
                assertEquals(1, types[row][col]);
                assertEquals(0, flags[row][col]);
            }
        }
        assertEquals(0, city.workshopCount + city.innCount + city.houseCount);
        assertEquals(0L, city.housingCapacity);
        assertFalse(city.hasDepot);
        // a road N|E - W|E - W|S loses the middle: its ends keep only their other link
        flags[20][3] = 48;
        flags[20][4] = -96;
        flags[20][5] = -64;
        types[20][4] = 23;
        clearAt(20, 4);
        assertEquals(16, flags[20][3]);
        assertEquals(25, types[20][3]);
        assertEquals(0, flags[20][4]);
        assertEquals(64, flags[20][5]);
        assertEquals(25, types[20][5]);
    }

    @Test
    public void reachingZeroMoneyShowsTheWarningOnce() throws Exception {
        clearArea();
        types[20][2] = 29;
        types[20][3] = 29;
        Game.set("balance", 1L);
        clearAt(20, 2); // clearing costs 1
        assertEquals(0L, Game.get("balance"));
        assertEquals(18, Game.num("screenState"));
        assertEquals(7, Game.num("returnScreen"));
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 7);
        clearAt(20, 3);
        assertEquals(-1L, Game.get("balance"));
        assertEquals(7, Game.num("screenState"));
        Game.set("balance", 500L);
    }
}
