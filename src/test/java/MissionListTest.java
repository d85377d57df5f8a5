import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.HashSet;
import java.util.Set;

import org.junit.Test;

public class MissionListTest {
    @Test
    public void theListStepsThroughNineMissionsRefusesALockedOneAndStartsAnOpenOne() throws Exception {
        toList();
        // RIGHT steps through the nine missions, wrapping after the ninth, each with its own
        // description; LEFT steps back.
        int first = Game.num("selectedIndex");
        Set<String> descriptions = new HashSet<String>();
        for (int i = 0; i < 9; i++) {
            assertEquals((first + i) % 9, Game.num("selectedIndex"));
            descriptions.add(((StringBuffer[]) Game.get("menuItems"))[0].toString());
            step(Game.RIGHT);
        }
        assertEquals(9, descriptions.size());
        assertEquals(first, Game.num("selectedIndex"));
        step(Game.LEFT);
        assertEquals((first + 8) % 9, Game.num("selectedIndex"));

        Game.set("achievements", (short) 0);
        assertFalse(tryMission(3));
        assertTrue(tryMission(2));
        assertEquals(2, Game.num("missionIndex"));
    }

    @Test
    public void missionsAboveThirdExceptNinthOpenOnlyWhenEveryEarlierOneIsWon() throws Exception {
        // Missions 1, 2, 4 and 5 won (bits 1, 2, 4, 5), mission 3 not.
        Game.set("achievements", (short) 0x36);
        assertFalse(tryMission(4));
        assertTrue(tryMission(8));
        Game.set("achievements", (short) 0x3e);
        assertTrue(tryMission(4));
    }

    /** From wherever the game is, through the main menu's "new game" to the mission list. */
    private static void toList() throws Exception {
        if (Game.midlet == null) {
            Game.start();
        }
        if (Game.num("screenState") == 10) {
            return;
        }
        if (Game.num("screenState") == 7) {
            Game.key(Game.SOFT_RIGHT);
        }
        Game.waitFor("screenState", 3);
        Game.set("selectedIndex", (byte) 1);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 10);
    }

    /** One key on the list; waits until the list has loaded the newly selected mission. */
    private static void step(int key) throws Exception {
        Game.key(key);
        Game.waitFor("nextScreen", 0);
    }

    /** FIRE on the mission: true if it starts (then back to the list), false if refused. */
    private static boolean tryMission(int mission) throws Exception {
        toList();
        while (Game.num("selectedIndex") != mission) {
            step(Game.RIGHT);
        }
        Game.key(Game.FIRE);
        for (int i = 0; i < 400 && Game.num("screenState") == 10; i++) {
            Thread.sleep(50);
        }
        if (Game.num("screenState") == 18) {
            assertEquals("任务未开放", ((StringBuffer[]) Game.get("menuItems"))[0].toString());
            Game.key(Game.FIRE);
            Game.waitFor("screenState", 10);
            return false;
        }
        Game.waitFor("screenState", 7);
        assertEquals(mission, Game.num("missionIndex"));
        return true;
    }
}
