import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class PlayScreenTest {
    @Test
    public void theCursorScrollsTheMapToItsEdgesAndFireReportsTheTileUnderIt() throws Exception {
        Game.start();
        Game.newGame(0);
        City[] cities = (City[]) Game.get("cities");
        assertEquals(5, cities.length);
        assertEquals("罗马", cities[0].name);

        // To the map's bottom-right corner: the camera follows, and stops with the map's edge on
        // the screen's (the screen is 220 px tall, not a whole number of tiles).
        int width = Game.num("mapWidth"), height = Game.num("mapHeight");
        push(Game.RIGHT, "cursorCol");
        push(Game.DOWN, "cursorRow");
        assertEquals(width - 1, Game.num("cursorCol"));
        assertEquals(height - 1, Game.num("cursorRow"));
        assertEquals(Game.num("screenWidth") - width * 16, Game.num("cameraX"));
        // the last whole-tile offset that keeps the bottom edge on screen
        assertEquals((Game.num("screenHeight") - height * 16) / 16 * 16, Game.num("cameraY"));
        push(Game.UP, "cursorRow");
        push(Game.LEFT, "cursorCol");
        assertEquals(0, Game.num("cursorRow"));
        assertEquals(0, Game.num("cameraX") + Game.num("cameraY"));

        // FIRE in select mode on a depot, a building and bare land; a key closes each report.
        byte[][] flags = (byte[][]) Game.get("tileFlags");
        flags[3][3] = 11;
        flags[3][5] = 9;
        assertEquals("城市情况", report(3, 3)[0].toString());
        assertEquals("房屋", report(3, 5)[0].toString());
        StringBuffer[] land = report(2, 2);
        assertEquals("城市:罗马", land[0].toString());
        assertEquals("列:2", land[6].toString());
    }

    /** Holds the direction key press after press until the field stops changing. */
    private static void push(int key, String field) throws Exception {
        for (int last = -1, i = 0; i < 40 && last != Game.num(field); i++) {
            last = Game.num(field);
            Game.key(key);
        }
        assertTrue(((Thread) Game.get("gameThread")).isAlive());
    }

    /** The report FIRE opens on the tile, read before a key closes it. */
    private static StringBuffer[] report(int row, int col) throws Exception {
        Game.set("cursorRow", row);
        Game.set("cursorCol", col);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 18);
        StringBuffer[] lines = (StringBuffer[]) Game.get("menuItems");
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 7);
        return lines;
    }
}
