/*
 * Exercises the repair screen, which is reached from the shop with DOWN then SELECT.
 * Handset.shop(100) opens the shop with 100 in cash, and each SELECT on a row spends cash to
 * reduce Rider.wear, which keeps whole units above bit 16.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class RepairTest {
    @Test
    public void onePartCostsAtMostFiveAndRepairAllClearsEverything() throws Exception {
        Handset.shop(100);
        Handset.press(Handset.DOWN, Handset.SELECT);
        assertEquals(Handset.REPAIR, GameMenu.screenState);
        // Wear of 7 on part 0 is capped at a cost of 5, so one SELECT takes the wear to 2 and cash
        // to 95.
        Rider.wear[0] = 7 << 16;
        Rider.wear[3] = 3 << 16;
        // engineRate is lowered so the test can see repair-all restore it to enginePower.
        Rider.engineRate = 1;
        Handset.frame();
        Handset.press(Handset.SELECT);
        assertEquals(2 << 16, Rider.wear[0]);
        assertEquals(95, GameMenu.cash);
        // UP from the first row wraps to index 4, the repair-all row. It costs 5 here, one for
        // each remaining unit (2 + 3).
        Handset.press(Handset.UP);
        assertEquals(4, Handset.number("selectedIndex"));
        Handset.press(Handset.SELECT);
        assertEquals(90, GameMenu.cash);
        assertEquals(0, Rider.wear[0]);
        assertEquals(0, Rider.wear[3]);
        assertEquals(Rider.enginePower, Rider.engineRate);
    }

    @Test
    public void nothingHappensWithoutDamageOrCash() throws Exception {
        Handset.shop(100);
        Handset.press(Handset.DOWN, Handset.SELECT);
        // With no wear, SELECT charges nothing.
        Handset.press(Handset.SELECT);
        assertEquals(100, GameMenu.cash);
        GameMenu.cash = 4;
        Rider.wear[1] = 9 << 16;
        // With only 4 in cash, the part with wear 9 is left unrepaired and nothing is charged.
        Handset.press(Handset.DOWN, Handset.SELECT);
        assertEquals(9 << 16, Rider.wear[1]);
        assertEquals(4, GameMenu.cash);
        Handset.press(Handset.SOFT_LEFT);
        assertEquals(Handset.SHOP, GameMenu.screenState);
    }
}
