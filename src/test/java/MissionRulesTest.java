/*
 * Drives a running game through reflection to check how a mission ends. Each Goal writes one field
 * of a city, a GameCanvas static or the connection matrix, either at its threshold or one below
 * it. The game loop then reads those values, and passes() waits until it has made a whole pass
 * over them. The tests cover the mission checks, the bankruptcy and time limits, the month bar's
 * red pixels, entry into the high-score board and what TT_S keeps across a MIDlet restart. After
 * every test, the main menu is requested so the next test starts from screen 3.
 */
import static org.junit.Assert.*;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.stream.IntStream;
import java.util.stream.Stream;

import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

import org.junit.After;
import org.junit.Test;

/** The rules under a mission's end: the checks run() makes, the high-score table, the TT_S store. */
public class MissionRulesTest {
    /** One condition of a mission's check, set just met or just short of it. */
    interface Goal {
        void set(boolean met) throws Exception;
    }

    /**
     * Field.set will not narrow a Long into a short, int or byte field, so the value is boxed as
     * the field's own type; a long field, such as balance, gets the Long.
     */
    static void put(Object target, Field f, long value) throws Exception {
        Class<?> t = f.getType();
        f.set(target, t == short.class ? (Object) (short) value : t == int.class ? (Object) (int) value
                : t == byte.class ? (Object) (byte) value : (Object) value);
    }

    /** The city's field at least (met) or one below it. */
    static Goal city(int i, String field, long least) {
        // The cities array is read when the goal is set, not when it is built, so it follows the
        // current game. For example, city(0, "fishDelivered", 20) short writes 19.
        return met -> put(((City[]) Game.get("cities"))[i], City.class.getField(field), met ? least : least - 1);
    }

    static Goal[] cities(int n, String field, long least) {
        // One goal for each of cities 0..n-1, all with the same field and threshold.
        return IntStream.range(0, n).mapToObj(i -> city(i, field, least)).toArray(Goal[]::new);
    }

    static Goal game(String field, long least) {
        // A static GameCanvas field, so the target is null. For example, game("balance", 1001)
        // short writes 1000.
        return met -> put(null, Game.field(field), met ? least : least - 1);
    }

    static Goal link(int a, int b) {
        // Both directions are written, so a link is either fully present or fully absent.
        return met -> {
            boolean[][] linked = (boolean[][]) Game.get("connected");
            linked[a][b] = met;
            linked[b][a] = met;
        };
    }

    /**
     * Flattens single goals and goal arrays into one array, keeping their order.
     */
    static Goal[] join(Object... parts) {
        return Arrays.stream(parts).flatMap(p -> p instanceof Goal ? Stream.of((Goal) p)
                : Arrays.stream((Goal[]) p)).toArray(Goal[]::new);
    }

    /** Back on the map in a running mission, with no goal met. */
    static void restartMission(int mission) throws Exception {
        // Resets in place every value any mission's goals touch, so a goal met in an earlier loop
        // cannot carry over.
        for (City c : (City[]) Game.get("cities")) {
            c.timberDelivered = c.fishDelivered = c.goodsDelivered = c.passengersDelivered = 0;
            c.postCount = c.workshopCount = c.houseCount = 0;
            c.population = 0;
        }
        for (boolean[] row : (boolean[][]) Game.get("connected")) {
            Arrays.fill(row, false);
        }
        Game.set("truckCount", (byte) 0);
        Game.set("roadTilesBuilt", 0);
        Game.set("balance", 500L);
        Game.set("monthCount", (byte) 0);
        Game.set("monthStartTime", System.currentTimeMillis());
        Game.set("missionIndex", (byte) mission);
        Game.set("achievements", (short) 0);
        Game.set("returnScreen", (byte) 0);
        Game.set("screenState", (byte) 7);
    }

    /** Two passes of run()'s loop, so at least one whole pass ran on the values set before. */
    static void passes() throws Exception {
        // The first wait may end on a pass that began before the change, so the second wait is
        // what guarantees a full pass.
        for (int i = 0; i < 2; i++) {
            Game.set("finished", false);
            Game.waitFor("finished", 1);
        }
    }

    static void stillRunning() throws Exception {
        passes();
        // A mission end would have left screen 7 for the dialog screen, 18.
        assertEquals(7, Game.num("screenState"));
    }

    static String dialogTitle() throws Exception {
        Game.waitFor("screenState", 18);
        passes();
        return Game.line(0);
    }

    @After
    public void backToTheMainMenu() throws Exception {
        // Asks for the main menu, then waits for the switch to be consumed (nextScreen back to 0)
        // and for screen 3 to show.
        Game.set("nextScreen", (byte) 3);
        Game.waitFor("nextScreen", 0);
        Game.waitFor("screenState", 3);
    }

    @Test
    public void eachMissionIsWonWhenEveryConditionOfItsCheckHoldsAndNotWhenOneIsShort() throws Exception {
        Game.start();
        Game.newGame(0); // five cities
        // Twenty-five, the count that mission 4's truckCount goal sets.
        Mover[] trucks = new Mover[25];
        for (int i = 0; i < trucks.length; i++) {
            trucks[i] = new Mover();
        }
        Game.set("trucks", trucks);
        Goal[][] missions = {
            {city(0, "fishDelivered", 20), city(0, "goodsDelivered", 20)},
            join(city(0, "population", 50000), cities(5, "goodsDelivered", 11)),
            join(link(0, 1), link(0, 2), link(0, 3), link(1, 2), link(1, 3), link(2, 3), cities(4, "postCount", 1)),
            {game("balance", 1001)},
            {game("truckCount", 25)},
            {game("roadTilesBuilt", 101), city(0, "fishDelivered", 10), city(1, "fishDelivered", 10),
                city(0, "timberDelivered", 10), city(1, "timberDelivered", 10)},
            join(cities(5, "postCount", 1), cities(5, "workshopCount", 1), cities(5, "houseCount", 5)),
            // some city of 0..3 in each: timber above 49, fish above 9, passengers above 49
            {city(3, "timberDelivered", 50), city(2, "fishDelivered", 10), city(1, "passengersDelivered", 50)},
        };
        // Each goal in turn is the one left short while all the others are met, and the game must
        // keep running. Only when every goal is met must the win dialog appear.
        for (int m = 0; m < missions.length; m++) {
            restartMission(m);
            for (Goal short_ : missions[m]) {
                for (Goal g : missions[m]) {
                    g.set(g != short_);
                }
                stillRunning();
            }
            for (Goal g : missions[m]) {
                g.set(true);
            }
            assertEquals("mission " + m, "任务完成", dialogTitle());
            // The shift binds looser than +, so this is 1 << (m + 1). For example, mission 2 sets
            // bit 3, which is 8.
            assertEquals(1 << m + 1, Game.num("achievements"));
        }
        // Mission 8 has no goal: with the others' goals all met it still runs.
        restartMission(8);
        // Meets the goals of missions 0 to 7 all at once.
        for (Goal[] goals : missions) {
            for (Goal g : goals) {
                g.set(true);
            }
        }
        stillRunning();
    }

    @Test
    public void aMissionIsLostWhenMoneyFallsBelowTheFloorOrItsLastMonthIsReached() throws Exception {
        Game.start();
        Game.newGame(0);
        restartMission(3);
        // -20 keeps running and -21 ends the game, so the floor lies between them.
        Game.set("balance", -20L);
        stillRunning();
        Game.set("balance", -21L);
        assertEquals("破产了", dialogTitle());

        restartMission(3);
        byte limit = (byte) Game.num("monthLimit"); // mission 0's 25 months
        Game.set("monthCount", (byte) (limit - 1));
        stillRunning();
        // While the drag holds the checks, the balance meets mission 3's goal and the month
        // reaches its limit. Once released, time-up is what shows: no achievement is set, and the
        // game returns to the menu.
        Game.set("dragActive", true); // a road drag holds the checks while both are set
        passes();
        Game.set("balance", 5000L); // the goal is met too late
        Game.set("monthCount", limit);
        Game.set("dragActive", false);
        assertEquals("时间到", dialogTitle());
        assertEquals(0, Game.num("achievements"));
        assertEquals(3, Game.num("returnScreen"));
    }

    @Test
    public void theMonthBarShrinksAsTheMonthsPass() throws Exception {
        Game.start();
        Game.newGame(2); // 20 months
        // The bar is 90 pixels wide, centred, and sampled along row 19.
        int w = Game.canvas.getWidth(), barX = w / 2 - 45;
        int[] red = new int[2];
        for (int month : new int[] {0, 10}) {
            Game.set("monthCount", (byte) month);
            Image shot = Image.createImage(w, Game.canvas.getHeight());
            Game.canvas.paint(shot.getGraphics());
            int[] px = new int[90];
            shot.getRGB(px, 0, 90, barX, 19, 90, 1);
            for (int p : px) {
                // month / 10 maps 0 to slot 0 and 10 to slot 1. At month 0 all 90 pixels are red;
                // at 10 of 20 months, 45 are.
                red[month / 10] += (p & 0xffffff) == 0xff0000 ? 1 : 0;
            }
        }
        assertArrayEquals(new int[] {90, 45}, red);
    }

    /** Accepts the name on the score summary with the given score; returns the screen reached. */
    static int accept(int score) throws Exception {
        // The name is read from row 11, so twelve rows are needed. Screen 11 is the score summary,
        // and SOFT_LEFT accepts it.
        StringBuffer[] rows = new StringBuffer[12];
        rows[11] = new StringBuffer("NEWONE");
        Game.set("menuItems", rows);
        Game.set("finalScore", score);
        Game.set("screenState", (byte) 11);
        Game.key(Game.SOFT_LEFT);
        // Waits until the summary has been left and no screen switch is still pending.
        while (Game.num("screenState") == 11 || Game.num("nextScreen") != 0) {
            Thread.sleep(20);
        }
        return Game.num("screenState");
    }

    static String names() throws Exception {
        StringBuilder s = new StringBuilder();
        for (StringBuffer name : (StringBuffer[]) Game.get("highScoreNames")) {
            s.append(name).append(' ');
        }
        return s.toString().trim();
    }

    static void board(int... scores) throws Exception {
        Game.set("highScores", scores);
        Game.set("highScoreNames", new StringBuffer[] {new StringBuffer("N0"), new StringBuffer("N1"),
            new StringBuffer("N2"), new StringBuffer("N3"), new StringBuffer("N4")});
    }

    @Test
    public void aScoreAboveTheFifthTakesItsPlaceAndPushesTheRestDown() throws Exception {
        Game.start();
        board(500, 400, 300, 200, 100);
        // 501 tops the board and returns the board screen, 4. 101 beats only the fifth score and
        // replaces it, while 100 ties it and goes to the menu instead.
        assertEquals(4, accept(501));
        assertArrayEquals(new int[] {501, 500, 400, 300, 200}, (int[]) Game.get("highScores"));
        assertEquals("NEWONE N0 N1 N2 N3", names());

        board(500, 400, 300, 200, 100);
        assertEquals(4, accept(101));
        assertArrayEquals(new int[] {500, 400, 300, 200, 101}, (int[]) Game.get("highScores"));
        assertEquals("N0 N1 N2 N3 NEWONE", names());

        board(500, 400, 300, 200, 100);
        assertEquals(3, accept(100)); // a tie does not enter; back to the main menu
        assertArrayEquals(new int[] {500, 400, 300, 200, 100}, (int[]) Game.get("highScores"));
        assertEquals("N0 N1 N2 N3 N4", names());
    }

    @Test
    public void theBoardWonMissionsAndSettingsSurviveARestartOfTheMidlet() throws Exception {
        Game.start();
        board(900, 800, 700, 600, 500);
        Game.call("saveSettings"); // adds the record
        // Bits 1 to 9: missions 0 to 8 won.
        Game.set("achievements", (short) 0x3fe);
        Game.set("soundEnabled", false);
        Game.set("hintsEnabled", true);
        board(1000, 800, 700, 600, 5);
        Game.call("saveSettings"); // rewrites it

        // The restart puts every static back to its first value, so the values checked below can
        // only come from the TT_S store.
        Game.restart();

        assertEquals(0x3fe, Game.num("achievements"));
        assertFalse((Boolean) Game.get("soundEnabled"));
        assertTrue((Boolean) Game.get("hintsEnabled"));
        assertArrayEquals(new int[] {1000, 800, 700, 600, 5}, (int[]) Game.get("highScores"));
        assertEquals("N0 N1 N2 N3 N4", names());
        RecordStore store = RecordStore.openRecordStore("TT_S", false);
        // One record after two saves shows that the second save rewrote the record rather than
        // adding another.
        assertEquals(1, store.getNumRecords());
        store.closeRecordStore();
    }
}
