import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MonthTest {
    @Test
    public void aMonthThroughTheRunLoopUpdatesEveryCityAndTheHistory() throws Exception {
        Game.start();
        Game.newGame(2);
        City city = ((City[]) Game.get("cities"))[1];
        city.type2Count = 1;
        city.type9Count = 1;
        city.storage = 40000L;
        int balance = (int) ((Long) Game.get("balance")).longValue();
        // A month lasts speedDelay * 15000 ms from monthStartTime.
        Game.set("monthStartTime", System.currentTimeMillis() - Game.num("speedDelay") * 15000L);
        Game.waitFor("monthCount", 1);
        assertEquals(10, city.kind2Amount);
        assertEquals(10000L, city.population);
        assertEquals(30000L, city.storageFree);
        assertEquals(balance, ((int[]) Game.get("balanceHistory"))[1]);
    }

    @Test
    public void buildingsProduceWorkshopsUseOreAndStocksStayInAShort() {
        City city = new City();
        city.type3Count = 2;
        city.type4Count = 1;
        city.type5Count = 1;
        city.type6Count = 3;
        city.kind5Amount = 3;
        city.kind2Amount = Short.MAX_VALUE - 5;
        city.type2Count = 1;
        city.update();
        assertEquals(12, city.kind3Amount);
        assertEquals(2, city.kind4Amount);
        // 3 + 2 ore feed two of the three workshops: 4 ore become 24 goods.
        assertEquals(1, city.kind5Amount);
        assertEquals(24, city.kind6Amount);
        assertEquals(Short.MAX_VALUE, city.kind2Amount);
    }

    @Test
    public void populationGrowsTowardTheHousingAndBringsPassengers() {
        City city = new City();
        city.storage = 40030L;
        city.population = 50000L;
        city.type7Count = 2;
        city.passengerStock = 50;
        city.update();
        // Above the housing the population falls back to it; the last 30 places fill at once.
        assertEquals(40030L, city.population);
        assertEquals(0L, city.storageFree);
        assertEquals(50 + 40 + 20, city.passengerStock);
        city.storage = 80030L;
        city.update();
        assertEquals(50030L, city.population);
        assertTrue(city.storageFree > 0);
    }
}
