import java.lang.reflect.Array;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.HashMap;
import java.util.Map;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import org.microemu.MIDletBridge;
import org.microemu.app.Common;
import org.microemu.app.Headless;

/** Test helper: starts TruckTycoon in MicroEmulator as the README does, sends keys, reads state. */
public class Game {
    static final int UP = -1, DOWN = -2, LEFT = -3, RIGHT = -4, FIRE = -5, SOFT_LEFT = -6, SOFT_RIGHT = -7;

    static MIDlet midlet;
    static GameCanvas canvas;
    static final Map<Field, Object> FRESH = new HashMap<Field, Object>();

    /** Starts the MIDlet once per JVM and waits for the main menu (screen 3). */
    static void start() throws Exception {
        if (midlet == null) {
            for (Class<?> c : new Class<?>[] {GameCanvas.class, ResourceLoader.class}) {
                for (Field f : c.getDeclaredFields()) {
                    if (Modifier.isStatic(f.getModifiers()) && !Modifier.isFinal(f.getModifiers())) {
                        f.setAccessible(true);
                        FRESH.put(f, copy(f.get(null)));
                    }
                }
            }
            System.setProperty("java.awt.headless", "true");
            // The MIDlet starts its loop thread in its constructor; with the system class loader
            // that thread must inherit the MIDlet's context to load its images, as MicroEmulator's
            // own class loader arranges.
            Field contexts = MIDletBridge.class.getDeclaredField("threadMIDletContexts");
            contexts.setAccessible(true);
            contexts.set(null, new InheritableThreadLocal<Object>());
            Headless.main(new String[] {"--appclassloader", "system", "TruckTycoon"});
            midlet = MIDletBridge.getCurrentMIDlet();
        }
        waitFor("screenState", 3);
        Field game = TruckTycoon.class.getDeclaredField("game");
        game.setAccessible(true);
        canvas = (GameCanvas) game.get(null);
    }

    /**
     * Exit from the main menu, then start the MIDlet again as a phone does: the game's classes
     * come back with their first values (this JVM keeps them loaded), the record stores stay.
     */
    static void restart() throws Exception {
        set("selectedIndex", (byte) 5);
        key(FIRE);
        ((Thread) get("gameThread")).join(5000);
        for (Map.Entry<Field, Object> fresh : FRESH.entrySet()) {
            fresh.getKey().set(null, copy(fresh.getValue()));
        }
        ((Common) MIDletBridge.getMicroEmulator()).initMIDlet(true);
        midlet = MIDletBridge.getCurrentMIDlet();
        start();
    }

    private static Object copy(Object value) {
        if (value == null || !value.getClass().isArray()) {
            return value;
        }
        int length = Array.getLength(value);
        Object copy = Array.newInstance(value.getClass().getComponentType(), length);
        System.arraycopy(value, 0, copy, 0, length);
        return copy;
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

    /** On the map: opens the toolbar with the left soft key, walks to tool n and takes it. */
    static void tool(int n) throws Exception {
        key(SOFT_LEFT);
        waitFor("screenState", 15);
        while (num("mode") != n) {
            key(num("mode") < n ? RIGHT : LEFT);
        }
        key(FIRE);
    }

    /** Line i of the text the game shows (menu, dialog, summary). */
    static String line(int i) throws Exception {
        return ((StringBuffer[]) get("menuItems"))[i].toString();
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

    /**
     * Holds the key until the game loop has handled it (it stamps lastInputTime), then lets go:
     * a direction key at once, so it moves one step; another key once it is used up.
     */
    static void key(int code) throws Exception {
        Object handled = get("lastInputTime");
        int action = gameAction(code);
        // keyPressed stores the key, then its action; stored first, the loop never sees one alone
        set("actionIndex", action);
        canvas.keyPressed(code);
        long end = System.currentTimeMillis() + 3000;
        while (get("lastInputTime").equals(handled) && System.currentTimeMillis() < end) {
            Thread.sleep(5);
        }
        boolean direction = action == Canvas.UP || action == Canvas.DOWN || action == Canvas.LEFT || action == Canvas.RIGHT;
        for (int i = 0; i < 60 && !direction && num("actionIndex") != 0; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(direction ? 40 : 20);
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
