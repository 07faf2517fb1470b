/*
 * Buys a $100 part first so that it is on the bike when the bike is traded in. It then checks that
 * a bike beyond cash plus trade-in is refused, and that an affordable bike resets parts, stats and
 * wear and returns to the shop.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class BikeShopTest {
    @Test
    public void purchaseTradesInTheBikeWithItsPartsAndStartsAfresh() throws Exception {
        Handset.shop(1000);
        Handset.press(Handset.SELECT, Handset.SELECT, Handset.RIGHT, Handset.SELECT);
        Handset.press(Handset.SOFT_LEFT, Handset.SOFT_LEFT);
        assertEquals(900, GameMenu.cash);
        // Wear on slot 2 is raised before the purchase so the last assertions can show that a new
        // bike starts with none.
        Rider.wear[2] = 10 << 16;
        Handset.press(Handset.DOWN, Handset.DOWN, Handset.SELECT);
        assertEquals(Handset.CHOOSE_BIKE, GameMenu.screenState);
        // LEFT from the first bike wraps to index 4, the $4000 bike, which the next SELECT must
        // refuse.
        Handset.press(Handset.LEFT);
        assertEquals(4, Handset.number("shopIndex"));
        Handset.frame();
        Handset.press(Handset.SELECT);
        assertEquals("$4000 bike is over cash and trade-in", Handset.CHOOSE_BIKE, GameMenu.screenState);
        // RIGHT twice wraps from index 4 through 0 to bike 1.
        Handset.press(Handset.RIGHT, Handset.RIGHT);
        Handset.press(Handset.SELECT);
        assertEquals(Handset.PURCHASE, GameMenu.screenState);
        Handset.frame();
        Handset.press(Handset.SELECT);
        assertEquals(1, Handset.number("ownedBike"));
        // The 900 left after the part, plus a 100 trade-in, less the 750 price, leaves 250.
        assertEquals(900 + 100 - 750, GameMenu.cash);
        assertEquals(130, Rider.enginePower);
        assertEquals(90, Rider.handling);
        assertEquals(0, ((int[]) Handset.get("installedParts"))[0]);
        assertEquals(0, Rider.wear[2]);
        assertEquals(Handset.SHOP, GameMenu.screenState);
    }
}
