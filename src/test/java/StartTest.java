/*
 * Steps through start-up: a new GameMenu with firstFrame set and image slot 0 emptied shows the
 * intro. SELECT does not advance the first step until stateStartTime is moved 5000 ms into the
 * past. After that, each SELECT moves through steps 1 to 4, and further frames load every image
 * slot and open the main menu.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class StartTest {
    @Test
    public void introStepsThenLoadsEveryImageAndOpensTheMainMenu() throws Exception {
        Handset.boot();
        new GameMenu();
        GameMenu.firstFrame = true;
        ImageAssets.imageLoadIndex = 0;
        ImageAssets.images[0] = null;
        Handset.frame();
        assertEquals(Handset.INTRO, GameMenu.screenState);
        Handset.press(Handset.SELECT);
        assertEquals("the scrolling splash is not skipped", 0, Handset.number("introStep"));
        GameMenu.stateStartTime -= 5000;
        Handset.frame();
        for (int step = 1; step < 5; step++) {
            assertEquals(step, Handset.number("introStep"));
            Handset.press(Handset.SELECT);
        }
        Handset.frame();
        assertEquals(Handset.INTRO, GameMenu.screenState);
        Handset.frames(11);
        assertEquals(Handset.MAIN_MENU, GameMenu.screenState);
        assertEquals(ImageAssets.imageSlotCount, ImageAssets.imageLoadIndex);
        assertNotNull(ImageAssets.images[0]);
        assertTrue(GameMenu.introFinished);
    }
}
