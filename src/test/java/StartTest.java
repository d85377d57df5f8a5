import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class StartTest {
    @Test
    public void theMidletStartsItsCanvasAndLoopAndReachesTheMainMenu() throws Exception {
        Game.start();
        assertTrue(((Thread) Game.get("gameThread")).isAlive());
        assertTrue(Game.isCanvasShown());
        // The main menu lists d2 text 23, and the default high-score names came from text 29.
        assertEquals(7, Game.num("dialogRows"));
        assertTrue(((StringBuffer[]) Game.get("highScoreNames"))[4].length() > 0);
    }
}
