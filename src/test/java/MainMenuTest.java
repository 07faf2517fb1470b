/*
 * Checks the five main menu items, wrapping in both directions, and SOFT_RIGHT acting as OK, which
 * opens Help from index 2.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class MainMenuTest {
    @Test
    public void cursorWrapsBothWaysAndOkOpensTheHighlightedItem() throws Exception {
        Handset.boot();
        assertArrayEquals(new String[] {"Start", "Options", "Help", "About", "Exit"}, (String[]) Handset.get("menuItems"));
        Handset.press(Handset.UP);
        assertEquals(4, Handset.number("selectedIndex"));
        Handset.press(Handset.DOWN);
        assertEquals(0, Handset.number("selectedIndex"));
        Handset.press(Handset.DOWN, Handset.DOWN, Handset.SOFT_RIGHT);
        assertEquals(Handset.HELP, GameMenu.screenState);
    }
}
