/*
 * Checks character choice. The cursor wraps over seven characters, the description text follows
 * the choice, and backing out clears the choice to -1. A chosen character is saved and read back
 * when a GameMenu is constructed.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class CharacterTest {
    @Test
    public void choiceWrapsSelectSavesAndBackClearsIt() throws Exception {
        Handset.boot();
        Handset.press(Handset.SELECT);
        assertEquals(Handset.CHOOSE_CHARACTER, GameMenu.screenState);
        assertEquals(0, GameMenu.selectedCharacter);
        Handset.press(Handset.LEFT);
        assertEquals(6, GameMenu.selectedCharacter);
        Handset.press(Handset.RIGHT, Handset.RIGHT);
        assertEquals(1, GameMenu.selectedCharacter);
        assertEquals(GameStrings.characterDescriptions[1], Handset.text().trim().replace('\n', ' '));
        Handset.frame();
        Handset.press(Handset.SOFT_LEFT);
        assertEquals(-1, GameMenu.selectedCharacter);
        assertEquals(Handset.MAIN_MENU, GameMenu.screenState);
        // Re-entering starts at character 0, so RIGHT twice picks 2 before moving on to the race
        // menu, which writes the save.
        Handset.press(Handset.SELECT, Handset.RIGHT, Handset.RIGHT, Handset.SELECT);
        assertEquals(Handset.RACE_MENU, GameMenu.screenState);
        Handset.awaitSave();
        // Clearing the static first shows that the 2 read back comes from the saved record and not
        // from memory.
        GameMenu.selectedCharacter = -1;
        new GameMenu();
        assertEquals(2, GameMenu.selectedCharacter);
    }
}
