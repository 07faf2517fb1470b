/*
 * Checks the Options screen reached from the main menu. The sound toggle swaps its label and is
 * saved on leaving. Resetting the game deletes the record store and restores 100 cash and no
 * chosen character.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class OptionsTest {
    static void openOptions() {
        Handset.press(Handset.DOWN, Handset.SELECT);
    }

    @Test
    public void soundToggleSwapsTheLabelAndBackSavesIt() throws Exception {
        Handset.boot();
        Handset.set("soundOn", Boolean.TRUE);
        openOptions();
        assertEquals("Options", Handset.get("title"));
        assertEquals("Sound ON/off", ((String[]) Handset.get("menuItems"))[0]);
        Handset.press(Handset.SELECT);
        assertEquals("Sound on/OFF", ((String[]) Handset.get("menuItems"))[0]);
        Handset.press(Handset.SOFT_LEFT);
        assertFalse((Boolean) Handset.get("inPauseMenu"));
        assertEquals(1, Handset.number("selectedIndex"));
        Handset.awaitSave();
        // soundOn is forced on before the reload, so a false value can only come from the save. It
        // is set on again afterwards because the statics carry over into later tests.
        Handset.set("soundOn", Boolean.TRUE);
        new GameMenu();
        assertFalse((Boolean) Handset.get("soundOn"));
        Handset.set("soundOn", Boolean.TRUE);
    }

    @Test
    public void resetGameWipesTheSaveAndRestoresDefaults() throws Exception {
        Handset.boot();
        GameMenu.cash = 900;
        openOptions();
        // Leaving Options writes the save, so a record exists before the reset runs.
        Handset.press(Handset.SOFT_LEFT);
        Handset.awaitSave();
        assertNotNull(Handset.saved());
        // SELECT reopens Options, still highlighted after backing out, and DOWN then SELECT runs
        // the reset entry.
        Handset.press(Handset.SELECT, Handset.DOWN, Handset.SELECT);
        assertNull(Handset.saved());
        assertEquals(100, GameMenu.cash);
        assertEquals(-1, GameMenu.selectedCharacter);
        assertEquals(Handset.MAIN_MENU, GameMenu.screenState);
    }
}
