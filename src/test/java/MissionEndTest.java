import static org.junit.Assert.*;

import java.util.Arrays;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

/** A mission played to its end: goal met, result dialog, score summary, name entry, high scores. */
public class MissionEndTest {
    static boolean saved() throws Exception {
        String[] stores = RecordStore.listRecordStores();
        return stores != null && Arrays.asList(stores).contains("TT_Da");
    }

    @Test
    public void aMetGoalLeadsThroughTheSummaryAndNameEntryToTheBoardAndOpensTheNextMission() throws Exception {
        Game.start();
        Game.set("achievements", (short) 6); // missions 0 and 1 won: mission 3 is still locked
        Game.newGame(2);
        Game.key(Game.SOFT_RIGHT); // leave the map: the game is saved
        Game.waitFor("screenState", 3);
        assertTrue(saved());
        Game.key(Game.FIRE); // continue
        Game.waitFor("screenState", 7);

        Game.set("monthCount", (byte) 5); // of 20 months
        Game.set("roadTilesBuilt", 40);
        Game.set("balance", 600L);
        ((int[]) Game.get("expenseHistory"))[1] = 15;
        // Mission 2: roads link cities 0..3, and each of them has a post station.
        boolean[][] linked = (boolean[][]) Game.get("connected");
        City[] cities = (City[]) Game.get("cities");
        for (int i = 0; i < 4; i++) {
            Arrays.fill(linked[i], true);
            cities[i].postCount = 1;
        }
        Game.waitFor("returnScreen", 11); // set after the dialog's text is loaded
        assertEquals(18, Game.num("screenState"));
        assertEquals("任务完成", Game.line(0));
        assertEquals(6 | 8, Game.num("achievements"));
        assertFalse(saved());

        Game.key(Game.FIRE);
        Game.waitFor("screenState", 11);
        // mission 1000 + 2*1000, time left (20-5)*1000/20, trucks 0*50, roads 40, money 600 + 15
        String[] points = {"3000", "750", "0", "40", "615"};
        for (int i = 0; i < 5; i++) {
            assertTrue(Game.line(2 + i), Game.line(2 + i).endsWith(":" + points[i]));
        }
        assertTrue(Game.line(9).endsWith(":4405"));
        assertEquals(4405, Game.num("finalScore"));

        // "PLAYER": right to the L, 2 three times cycles A B C, left twice wraps to the end, 9 is W
        Game.key(Game.RIGHT);
        Game.keys('2', 3);
        Game.keys(Game.LEFT, 2);
        Game.key('9');
        assertEquals("PCAYEW", Game.line(11));
        Game.key(Game.SOFT_LEFT);
        Game.waitFor("screenState", 4);
        assertArrayEquals(new int[] {10001, 8840, 5600, 4405, 3680}, (int[]) Game.get("highScores"));
        assertEquals("PCAYEW", ((StringBuffer[]) Game.get("highScoreNames"))[3].toString());

        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);
        assertEquals(1, Game.num("selectedIndex")); // continue is not offered
        Game.newGame(3); // the next mission is open
    }
}
