/*
 * Checks the About screen from opening to closing. UP twice from index 0 wraps to Exit and then to
 * About. The screen shows its text lines, scrolls to the bottom while DOWN is held, and SOFT_LEFT
 * returns to the main menu with About still highlighted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class AboutTest {
    @Test
    public void showsCreditsVendorContactAndTheVersionFromTheJad() throws Exception {
        Handset.boot();
        Handset.press(Handset.UP, Handset.UP, Handset.SELECT);
        assertEquals(Handset.ABOUT, GameMenu.screenState);
        assertEquals("1.0.0", Ducati.appVersion);
        String text = Handset.text();
        assertTrue(text.contains("Development Team:"));
        assertTrue(text.contains("Harbor Games Co.\n"));
        assertTrue(text.contains("help@vendor.example"));
        Handset.frame();
        Handset.canvas.keyPressed(Handset.DOWN);
        // Scrolling moves on only while frames run with DOWN held. The 100-frame cap stops the
        // test from hanging if maxScroll is never reached.
        for (int i = 0; i < 100 && Handset.number("scrollOffset") < Handset.number("maxScroll"); i++) {
            Handset.frame();
        }
        Handset.canvas.keyReleased(Handset.DOWN);
        int bottom = Handset.number("scrollOffset");
        assertTrue(bottom > 0 && bottom >= Handset.number("maxScroll"));
        Handset.press(Handset.SOFT_LEFT);
        assertEquals(Handset.MAIN_MENU, GameMenu.screenState);
        assertEquals(3, Handset.number("selectedIndex"));
    }
}
