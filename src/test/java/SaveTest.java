/*
 * Checks that a game survives saving, restarting and hiding. buildAndBuy uses key presses to place
 * a depot and buy a truck, then returns to the map (screen 7). One test leaves to the menu (screen
 * 3), restarts the MIDlet and continues the game. Another sets each listed truck, city and static
 * field to its own value. It then runs saveGame, resetGame and loadGame in that order and compares
 * the fields. The last test hides the canvas behind a Form and shows it again to check pause and
 * resume.
 */
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Form;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class SaveTest {
    /**
     * Public Mover fields compared by reflection after a load; a field not listed here goes
     * unchecked.
     */
    static final String[] TRUCK_FIELDS = {"state", "type", "stepDelay", "tileY", "tileX", "tripDistance", "dir",
        "targetRow", "targetCol", "targetCity", "palette", "originCity", "cargo1Amount", "cargo2Amount", "cargo1Type", "cargo2Type", "animTimer",
        "stopIndex", "waveCount", "waveCountB", "nextCargo1Type", "nextCargo2Type", "zeroSteps", "startTick", "nextType"};
    static final String[] CITY_FIELDS = {"oreStock", "timberStock", "fishStock", "mailStock", "goodsStock",
        "passengerStock", "timberDelivered", "fishDelivered", "goodsDelivered", "passengersDelivered"};

    /** Builds a depot and buys a truck with the keys, from the map cursor at the map's middle. */
    static void buildAndBuy() throws Exception {
        // Tool 5 and FIRE build a depot at the cursor; tool 7 and FIRE open the truck menu (screen
        // 20), and SOFT_RIGHT closes it.
        Game.tool(5);
        Game.key(Game.FIRE);
        Game.tool(7);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 20);
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 7);
    }

    @Test
    public void aGameLeftToTheMenuComesBackAfterARestart() throws Exception {
        Game.start();
        Game.newGame(1);
        buildAndBuy();
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);
        // After the restart the first menu entry is selected, so FIRE continues the saved game.
        Game.restart();
        assertEquals(0, Game.num("selectedIndex"));
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 7);
        City city = ((City[]) Game.get("cities"))[2];
        assertTrue(city.hasDepot);
        // This is the double overload with a delta of 2; after & 127 drops the top bit, any type
        // from 52 to 56 passes.
        assertEquals(54, ((byte[][]) Game.get("tileTypes"))[16][16] & 127, 2);
        assertEquals(1, Game.num("truckCount"));
        assertEquals(16, ((Mover[]) Game.get("trucks"))[0].tileY);
        assertEquals(480, Game.num("balance"));
        assertEquals(1, Game.num("missionIndex"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);
    }

    @Test
    public void everySavedFieldIsReadBackIntoTheSameField() throws Exception {
        Game.start();
        Game.newGame(2);
        buildAndBuy();
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);
        Mover truck = ((Mover[]) Game.get("trucks"))[0];
        // value counts up across every field and city, so no two fields share a value and a field
        // read into the wrong slot fails.
        int value = 1;
        for (String name : TRUCK_FIELDS) {
            Field f = Mover.class.getField(name);
            // The boxed type must fit the field, because Field.set throws IllegalArgumentException
            // for an Integer put into a byte field.
            f.set(truck, f.getType() == int.class ? (Object) (100 + value++) : (Object) (byte) value++);
        }
        truck.route = new byte[] {1, 0, 3};
        truck.arrived = true;
        truck.loadPending = true;
        City[] cities = (City[]) Game.get("cities");
        for (City city : cities) {
            city.population = 1000L * value;
            for (String name : CITY_FIELDS) {
                City.class.getField(name).set(city, (short) value++);
            }
        }
        ((int[]) Game.get("balanceHistory"))[3] = 77;
        ((int[]) Game.get("expenseHistory"))[3] = 88;
        // Each value is boxed as its field's type, because assertEquals on objects fails when a
        // Long is compared with an Integer.
        Object[][] statics = {{"balance", 1234L}, {"monthCount", (byte) 3}, {"roadTilesBuilt", 42}, {"cameraX", -100},
            {"cameraY", -120}, {"mode", (byte) 6}, {"cursorRow", 9}, {"cursorCol", 11}};
        for (Object[] s : statics) {
            Game.set((String) s[0], s[1]);
        }
        ((byte[][]) Game.get("tileTypes"))[4][20] = 29;
        // resetGame clears the state between save and load; without it, a field that was never
        // saved would still pass.
        Game.call("saveGame");
        Game.call("resetGame");
        Game.call("loadGame");

        Mover loaded = ((Mover[]) Game.get("trucks"))[0];
        for (String name : TRUCK_FIELDS) {
            Field f = Mover.class.getField(name);
            assertEquals(name, f.get(truck), f.get(loaded));
        }
        assertArrayEquals(truck.route, loaded.route);
        assertTrue(loaded.arrived && loaded.loadPending);
        City[] loadedCities = (City[]) Game.get("cities");
        for (int i = 0; i < cities.length; i++) {
            assertEquals(cities[i].population, loadedCities[i].population);
            for (String name : CITY_FIELDS) {
                assertEquals(name, City.class.getField(name).get(cities[i]), City.class.getField(name).get(loadedCities[i]));
            }
        }
        for (Object[] s : statics) {
            // The field name is the failure message.
            assertEquals((String) s[0], s[1], Game.get((String) s[0]));
        }
        assertEquals(77, ((int[]) Game.get("balanceHistory"))[3]);
        assertEquals(88, ((int[]) Game.get("expenseHistory"))[3]);
        assertEquals(29, ((byte[][]) Game.get("tileTypes"))[4][20]);
    }

    @Test
    public void hidingTheGamePausesItToTheMenuAndShowingItResumes() throws Exception {
        Game.start();
        Game.newGame(1);
        Game.waitFor("finished", 1);
        // Making a Form current hides the canvas; the game must drop to the menu (screen 3) and
        // set paused.
        Display.getDisplay(Game.midlet).setCurrent(new Form("call"));
        Game.waitFor("screenState", 3);
        assertTrue((Boolean) Game.get("paused"));
        // Calls startApp through MicroEmulator's bridge, as on return to the MIDlet; paused must
        // clear and the canvas show again.
        MIDletBridge.getMIDletAccess(Game.midlet).startApp();
        Game.waitFor("paused", 0);
        assertTrue(Game.isCanvasShown());
        // The game was left mid-play: continue picks it up as it stood, without loading.
        Game.set("selectedIndex", (byte) 0);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 7);
        // Still mission 1, the one newGame(1) started.
        assertEquals(1, Game.num("missionIndex"));
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);
    }
}
