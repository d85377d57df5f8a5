/*
 * Checks a city's monthly update, once through the game's run loop and twice by calling
 * City.update() directly. Game's reflective helpers (start, newGame, get, set, waitFor) drive the
 * first test. It rewinds monthStartTime so the loop closes a month at once. The other tests check
 * production, ore use, the short limit on stocks and population moving toward housing.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonthTest {
    @Test
    public void aMonthThroughTheRunLoopUpdatesEveryCityAndTheHistory() throws Exception {
        Game.start();
        Game.newGame(2);
        City city = ((City[]) Game.get("cities"))[1];
        city.postCount = 1;
        city.houseCount = 1;
        city.housingCapacity = 40000L;
        // Kept before the month ends; the month's balanceHistory entry must equal it.
        int balance = (int) ((Long) Game.get("balance")).longValue();
        // A month lasts speedDelay * 15000 ms from monthStartTime.
        Game.set("monthStartTime", System.currentTimeMillis() - Game.num("speedDelay") * 15000L);
        // Blocks until the loop has counted one month.
        Game.waitFor("monthCount", 1);
        assertEquals(10, city.mailStock);
        assertEquals(10000L, city.population);
        // 40000 housing minus 10000 people leaves 30000 free.
        assertEquals(30000L, city.freeCapacity);
        assertEquals(balance, ((int[]) Game.get("balanceHistory"))[1]);
    }

    @Test
    public void buildingsProduceWorkshopsUseOreAndStocksStayInAShort() {
        City city = new City();
        city.lumberMillCount = 2;
        city.fisheryCount = 1;
        city.mineCount = 1;
        city.workshopCount = 3;
        city.oreStock = 3;
        city.mailStock = Short.MAX_VALUE - 5;
        city.postCount = 1;
        city.update();
        // Two lumber mills give 12 timber, 6 each; one fishery gives 2 fish.
        assertEquals(12, city.timberStock);
        assertEquals(2, city.fishStock);
        // 3 + 2 ore feed two of the three workshops: 4 ore become 24 goods.
        assertEquals(1, city.oreStock);
        assertEquals(24, city.goodsStock);
        // Starting 5 below the limit, the post's mail would go past it, and the stock stops at
        // Short.MAX_VALUE.
        assertEquals(Short.MAX_VALUE, city.mailStock);
    }

    @Test
    public void populationGrowsTowardTheHousingAndBringsPassengers() {
        City city = new City();
        city.housingCapacity = 40030L;
        city.population = 50000L;
        city.innCount = 2;
        city.passengerStock = 50;
        city.update();
        // Above the housing the population falls back to it; the last 30 places fill at once.
        assertEquals(40030L, city.population);
        assertEquals(0L, city.freeCapacity);
        // The 50 passengers rise by 60 in one update.
        assertEquals(50 + 40 + 20, city.passengerStock);
        city.housingCapacity = 80030L;
        city.update();
        // With housing raised to 80030, one update adds 10000 people.
        assertEquals(50030L, city.population);
        assertTrue(city.freeCapacity > 0);
    }
}
