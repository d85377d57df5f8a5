import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Headless;

/** Test helper: starts TruckTycoon in MicroEmulator as the README does, sends keys, reads state. */
public class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static GameCanvas canvas;

    /** Starts the MIDlet once per JVM and waits for the main menu (screen 3). */
    static void start() throws Exception {
        if (midlet == null) {
            System.setProperty("java.awt.headless", "true");
            Headless.main(new String[] {"--appclassloader", "system", "TruckTycoon"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        waitFor("screenState", 3);
        Field game = TruckTycoon.class.getDeclaredField("game");
        game.setAccessible(true);
        canvas = (GameCanvas) game.get(null);
    }

    /** From the main menu: new game, the mission picked with RIGHT, FIRE; waits for the map. */
    static void newGame(int mission) throws Exception {
        set("selectedIndex", (byte) 1);
        key(FIRE);
        waitFor("screenState", 10);
        keys(RIGHT, mission);
        key(FIRE);
        waitFor("screenState", 7);
        waitFor("started", 1);
    }

    static Object get(String name) throws Exception {
        return field(name).get(null);
    }

    static int num(String name) throws Exception {
        Object value = get(name);
        return value instanceof Boolean ? ((Boolean) value ? 1 : 0) : ((Number) value).intValue();
    }

    static void set(String name, Object value) throws Exception {
        field(name).set(null, value);
    }

    static Field field(String name) throws Exception {
        Field f = GameCanvas.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }

    static Object call(String name, Object... args) throws Exception {
        for (Method m : GameCanvas.class.getDeclaredMethods()) {
            if (m.getName().equals(name) && m.getParameterTypes().length == args.length) {
                m.setAccessible(true);
                return m.invoke(Modifier.isStatic(m.getModifiers()) ? null : canvas, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Holds the key until the game loop has handled it (it stamps frameStartTime), then lets go. */
    static void key(int code) throws Exception {
        Object handled = get("frameStartTime");
        canvas.keyPressed(code);
        long end = System.currentTimeMillis() + 3000;
        while (get("frameStartTime").equals(handled) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        Thread.sleep(60);
        canvas.keyReleased(code);
        Thread.sleep(100);
    }

    static void keys(int code, int times) throws Exception {
        for (int i = 0; i < times; i++) {
            key(code);
        }
    }

    static void waitFor(String name, int value) throws Exception {
        long end = System.currentTimeMillis() + 20000;
        while (num(name) != value) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError(name + " is " + num(name) + ", expected " + value);
            }
            Thread.sleep(20);
        }
    }

    static int gameAction(int code) {
        return canvas.getGameAction(code);
    }

    static boolean isCanvasShown() {
        return Display.getDisplay(midlet).getCurrent() instanceof Canvas;
    }
}
