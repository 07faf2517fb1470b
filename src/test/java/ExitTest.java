/*
 * Checks the exit confirmation. It opens with No highlighted, and No returns to the menu with Exit
 * still highlighted. Yes starts an intro sequence, whose steps are pushed on by moving
 * stateStartTime back, and then the real game loop ends the MIDlet.
 */
import static org.junit.Assert.*;

import org.junit.Test;
import org.microemu.MIDletBridge;

public class ExitTest {
    @Test
    public void noReturnsToTheMenuAndYesRunsTheExitSequence() throws Exception {
        Handset.boot();
        Handset.press(Handset.UP, Handset.SELECT);
        assertEquals(Handset.EXIT_CONFIRM, GameMenu.screenState);
        assertEquals("No is highlighted", 1, Handset.number("selectedIndex"));
        Handset.press(Handset.SELECT);
        assertEquals(Handset.MAIN_MENU, GameMenu.screenState);
        assertEquals(4, Handset.number("selectedIndex"));
        Handset.press(Handset.SELECT, Handset.UP, Handset.SELECT);
        assertEquals(Handset.INTRO, GameMenu.screenState);
        assertEquals(6, Handset.number("introStep"));
        // Each pass moves the screen timer back 10 s so that the next frame treats the current
        // step as done. At most ten frames are run, and the loop stops once loadState reaches -1.
        for (int i = 0; i < 10 && TrackCanvas.loadState != -1; i++) {
            GameMenu.stateStartTime -= 10000;
            Handset.frame();
        }
        assertEquals(8, Handset.number("introStep"));
        assertEquals(-1, TrackCanvas.loadState);
        assertSame(Ducati.midlet, MIDletBridge.getCurrentMIDlet());
        // showNotify restarts the game loop thread, which ends the MIDlet. The test polls for up
        // to 2 s until the bridge reports a different current MIDlet.
        Handset.canvas.showNotify();
        for (int i = 0; i < 200 && MIDletBridge.getCurrentMIDlet() == Ducati.midlet; i++) {
            Thread.sleep(10);
        }
        assertNotSame("the MIDlet has ended", Ducati.midlet, MIDletBridge.getCurrentMIDlet());
        Handset.stopLoop();
    }
}
