import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Displayable;
import javax.microedition.rms.RecordStore;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class MenuTest {
    @Test
    public void theMainMenuOpensEachEntryOffersContinueOnlyWithASaveAndExits() throws Exception {
        Game.start();
        // No saved game yet: the cursor starts on "new game" and UP skips "continue" to "exit".
        assertEquals(1, Game.num("selectedIndex"));
        Game.key(Game.UP);
        assertEquals(5, Game.num("selectedIndex"));
        Game.key(Game.DOWN);
        assertEquals(1, Game.num("selectedIndex"));

        // Help (2) and about (4) open a form; its Back command returns to the canvas.
        for (int entry = 2; entry <= 4; entry += 2) {
            while (Game.num("selectedIndex") < entry) {
                Game.key(Game.DOWN);
            }
            Game.key(Game.FIRE);
            waitForCanvas(false);
            pressBack();
            waitForCanvas(true);
        }

        // The high score board (3) opens, and the right soft key goes back.
        Game.key(Game.UP);
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 4);
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);

        // A game left mid-play is saved and offered as "continue", which resumes it.
        Game.newGame(0);
        Game.key(Game.RIGHT);
        int col = Game.num("cursorCol");
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);
        assertTrue(Arrays.asList(RecordStore.listRecordStores()).contains("TT_Da"));
        assertEquals(0, Game.num("selectedIndex"));
        Game.key(Game.FIRE);
        Game.waitFor("screenState", 7);
        assertEquals(col, Game.num("cursorCol"));

        // Exit (UP from "continue" wraps to it) ends the loop and destroys the MIDlet.
        Game.key(Game.SOFT_RIGHT);
        Game.waitFor("screenState", 3);
        Game.key(Game.UP);
        assertEquals(5, Game.num("selectedIndex"));
        Game.key(Game.FIRE);
        ((Thread) Game.get("gameThread")).join(20000);
        assertNull(MIDletBridge.getMIDletContext(Game.midlet));
    }

    private static void waitForCanvas(boolean shown) throws Exception {
        for (int i = 0; i < 200 && Game.isCanvasShown() != shown; i++) {
            Thread.sleep(50);
        }
        assertEquals(shown, Game.isCanvasShown());
    }

    /** Fires the shown form's first command, as its Back soft key does. */
    private static void pressBack() throws Exception {
        Displayable form = Display.getDisplay(Game.midlet).getCurrent();
        Method listener = Displayable.class.getDeclaredMethod("getCommandListener");
        Method commands = Displayable.class.getDeclaredMethod("getCommands");
        listener.setAccessible(true);
        commands.setAccessible(true);
        Command back = (Command) ((Vector<?>) commands.invoke(form)).elementAt(0);
        ((CommandListener) listener.invoke(form)).commandAction(back, form);
    }
}
