/*
 * Opens Help, picks its third topic and checks that the text wraps over several lines. The text
 * scrolls while DOWN is held for three frames, and back returns to the list with that topic still
 * highlighted.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class HelpTest {
    @Test
    public void topicShowsItsWrappedTextScrollsAndBackReturnsToTheList() throws Exception {
        Handset.boot();
        Handset.press(Handset.DOWN, Handset.DOWN, Handset.SELECT);
        assertSame(GameStrings.menuItems, Handset.get("menuItems"));
        Handset.press(Handset.DOWN, Handset.DOWN, Handset.SELECT);
        Handset.frame();
        assertEquals("Racing", Handset.get("title"));
        // Joining the wrapped lines with spaces must give back the topic text exactly, so each
        // break falls where the text had a single space.
        assertEquals(GameStrings.helpTexts[2], Handset.text().trim().replace('\n', ' '));
        assertTrue(((String[]) Handset.get("textLines")).length > 1);
        Handset.canvas.keyPressed(Handset.DOWN);
        Handset.frames(3);
        Handset.canvas.keyReleased(Handset.DOWN);
        assertTrue(Handset.number("scrollOffset") > 0);
        Handset.press(Handset.SOFT_LEFT);
        assertEquals("Help", Handset.get("title"));
        assertEquals(2, Handset.number("selectedIndex"));
    }
}
