/*
 * Calls wrapText by name through Handset.call, after Handset.canvas has set up a canvas, and
 * checks how it splits text into lines. A '~' forces a line break, and longer text is broken to
 * fit a pixel width measured in the default font.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class WrapTextTest {
    static String[] wrap(String text, int width) throws Exception {
        return (String[]) Handset.call("wrapText", text, Integer.valueOf(width));
    }

    @Test
    public void tildesBreakLinesAndKeepTheTextsLastCharacter() throws Exception {
        Handset.canvas();
        // A leading '~' produces no empty first line, and a lone space between two tildes is kept
        // as a line of its own.
        assertArrayEquals(new String[] {" ", "Time: 0:50:11", "Best Run: 0:48:12"}, wrap("~ ~Time: 0:50:11~Best Run: 0:48:12", 1000));
        assertArrayEquals(new String[] {"New best time!"}, wrap("~New best time!", 1000));
        // A trailing '~' adds no empty last line, and an empty input still gives one empty line.
        assertArrayEquals(new String[] {"a", "b"}, wrap("a~b~", 1000));
        assertArrayEquals(new String[] {""}, wrap("", 1000));
    }

    @Test
    public void longTextBreaksAtSpacesAndLongWordsByCharacter() throws Exception {
        Handset.canvas();
        String[] lines = wrap("one two three four five six", 60);
        assertTrue(lines.length > 1);
        StringBuffer joined = new StringBuffer();
        for (int i = 0; i < lines.length; i++) {
            // Each trimmed line must measure under 60 pixels in the default font. Rejoining the
            // lines with single spaces must give back the input, so words are neither lost nor
            // split.
            assertTrue(lines[i], javax.microedition.lcdui.Font.getDefaultFont().stringWidth(lines[i].trim()) < 60);
            joined.append(lines[i].trim()).append(i < lines.length - 1 ? " " : "");
        }
        assertEquals("one two three four five six", joined.toString());
        // A 52-letter word with no spaces must still be broken across lines.
        assertTrue(wrap("abcdefghijklmnopqrstuvwxyzabcdefghijklmnopqrstuvwxyz", 60).length > 1);
    }
}
