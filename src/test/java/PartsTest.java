/*
 * Checks buying parts in the shop. Tiers wrap, and a bought tier sets the bike's stats. Buying
 * another tier trades the old part in at half value and clears its wear. An engine dearer than the
 * cash held is refused until there is enough.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PartsTest {
    /**
     * The tier fitted in a part slot, which is 0 before any purchase.
     */
    static int installed(int part) throws Exception {
        return ((int[]) Handset.get("installedParts"))[part];
    }

    @Test
    public void buyingAPartTradesInTheOldOneAndChangesTheBike() throws Exception {
        Handset.shop(1000);
        assertEquals(Handset.SHOP, GameMenu.screenState);
        Handset.press(Handset.SELECT);
        assertEquals(Handset.PARTS, GameMenu.screenState);
        Handset.press(Handset.DOWN, Handset.SELECT);
        assertEquals(Handset.PART_DETAIL, GameMenu.screenState);
        assertEquals("Suspension", Handset.get("title"));
        // LEFT from tier 0 wraps to 2, so there are three tiers, and RIGHT twice comes round to
        // tier 1.
        Handset.press(Handset.LEFT);
        assertEquals("tiers wrap", 2, Handset.number("shopIndex"));
        Handset.press(Handset.RIGHT, Handset.RIGHT);
        int power = Rider.enginePower, handling = Rider.handling;
        Handset.frame();
        Handset.press(Handset.SELECT);
        assertEquals(1, installed(1));
        // Tier 1 suspension costs 200 of the 1000.
        assertEquals(800, GameMenu.cash);
        assertEquals(power + 2, Rider.enginePower);
        assertEquals(handling + 10, Rider.handling);
        // Wear on slot 1 is raised so the next purchase can be shown to clear it.
        Rider.wear[1] = 50 << 16;
        Handset.press(Handset.RIGHT, Handset.SELECT);
        // Tier 2 costs 300, and the tier 1 part bought for 200 comes back at half, 100.
        assertEquals("trade-in at half value", 800 + 100 - 300, GameMenu.cash);
        // Stats follow the fitted tier rather than adding up. Tier 2's +3 power and +20 handling
        // over the base replace tier 1's +2 and +10.
        assertEquals(power + 3, Rider.enginePower);
        assertEquals(handling + 20, Rider.handling);
        assertEquals(0, Rider.wear[1]);
    }

    @Test
    public void enginesComeFromTheBikeAndUnaffordablePartsStayInTheShop() throws Exception {
        Handset.shop(150);
        // UP wraps the parts list to its last entry, the engine in slot 3.
        Handset.press(Handset.SELECT, Handset.UP, Handset.SELECT);
        assertEquals("Engine", Handset.get("title"));
        // RIGHT twice from tier 0 picks engine tier 2, priced at $400.
        Handset.press(Handset.RIGHT, Handset.RIGHT);
        Handset.frame();
        Handset.press(Handset.SELECT);
        assertEquals("$400 engine with $150", 0, installed(3));
        assertEquals(150, GameMenu.cash);
        GameMenu.cash = 450;
        int acceleration = Rider.acceleration;
        Handset.press(Handset.SELECT);
        assertEquals(2, installed(3));
        assertEquals(50, GameMenu.cash);
        // The tier 2 engine sets power to 136, engineRate follows enginePower, and acceleration
        // rises by 5.
        assertEquals(136, Rider.enginePower);
        assertEquals(Rider.enginePower, Rider.engineRate);
        assertEquals(acceleration + 5, Rider.acceleration);
        // RIGHT from the last tier wraps back to 0.
        Handset.press(Handset.RIGHT);
        assertEquals(0, Handset.number("shopIndex"));
    }
}
