/*
 * Checks each way a race pauses. These are SOFT_LEFT or the star key held in a race frame, hiding
 * the canvas, and a game loop whose last tick falls far behind. It also checks resuming, toggling
 * sound from the pause menu and forfeiting a practice race.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PauseTest {
    @Test
    public void softKeyPausesResumeKeepsThePauseOffTheClockAndPausesAgain() throws Exception {
        Handset.race(0);
        Handset.hold(Handset.SOFT_LEFT, 1);
        assertEquals(TrackCanvas.STATE_IDLE, TrackCanvas.state);
        assertTrue(TrackCanvas.paused);
        assertEquals(Handset.PAUSE_MENU, GameMenu.screenState);
        assertEquals("Resume Race", ((String[]) Handset.get("menuItems"))[0]);
        Handset.frame();
        // Moving pauseTime back 3 s makes the pause 3 s long as far as resume can tell. Resume
        // must push trackStart forward by at least that much, which keeps the pause off the race
        // clock.
        TrackCanvas.pauseTime -= 3000;
        long start = TrackCanvas.trackStart;
        Handset.press(Handset.SELECT);
        assertEquals(TrackCanvas.STATE_ACTIVE, TrackCanvas.state);
        assertFalse(TrackCanvas.paused);
        assertTrue(TrackCanvas.trackStart - start >= 3000);
        Handset.frame();
        Handset.hold(Handset.SOFT_LEFT, 1);
        assertTrue("a resumed race pauses again", TrackCanvas.paused);
        assertEquals(TrackCanvas.STATE_IDLE, TrackCanvas.state);
    }

    @Test
    public void aStarTappedWhileTheTrackLoadsLeavesTheRaceRunningAndStarPausesIt() throws Exception {
        Handset.boot();
        // The same five SELECTs that Handset.race uses lead into loading track 0, but here the
        // countdown is not skipped.
        Handset.press(Handset.SELECT, Handset.SELECT, Handset.SELECT, Handset.SELECT, Handset.SELECT);
        Handset.frame();
        // keyEdges is set to -1, and the test waits until the running loop clears it to 0, so the
        // star tap below lands while the loop is reading keys.
        TrackCanvas.keyEdges = -1;
        Handset.canvas.showNotify();
        for (int i = 0; i < 1000 && TrackCanvas.keyEdges != 0; i++) {
            Thread.sleep(5);
        }
        Thread.sleep(50);
        // The star is pressed and released before loading ends. The first race frame after loading
        // must still find the race running.
        Handset.press('*');
        for (int i = 0; i < 1000 && !TrackCanvas.loaded; i++) {
            Thread.sleep(5);
        }
        Handset.stopLoop();
        Handset.frame();
        assertFalse("a released star key is not held into the race", TrackCanvas.paused);
        assertEquals(TrackCanvas.STATE_ACTIVE, TrackCanvas.state);
        // The star key held through one race frame pauses the race.
        Handset.hold('*', 1);
        assertTrue(TrackCanvas.paused);
    }

    @Test
    public void hidingTheCanvasPausesAndTheMenuTogglesSound() throws Exception {
        Handset.race(0);
        Handset.set("soundOn", Boolean.TRUE);
        // hideNotify pauses at once, without running a frame.
        Handset.canvas.hideNotify();
        assertTrue(TrackCanvas.paused);
        assertEquals(Handset.PAUSE_MENU, GameMenu.screenState);
        // DOWN picks the sound entry at index 1, and its label flips each time it is selected.
        Handset.press(Handset.DOWN, Handset.SELECT);
        assertEquals("Sound on/OFF", ((String[]) Handset.get("menuItems"))[1]);
        Handset.press(Handset.SELECT);
        assertEquals("Sound ON/off", ((String[]) Handset.get("menuItems"))[1]);
    }

    @Test
    public void aStalledFrameLoopPausesTheRace() throws Exception {
        Handset.race(0);
        Handset.canvas.showNotify();
        // While the real loop runs, lastTick is pushed back 2 s every 60 ms so the loop sees a
        // stalled frame and pauses. The test allows up to 40 tries.
        for (int i = 0; i < 40 && !TrackCanvas.paused; i++) {
            Handset.canvas.lastTick -= 2000;
            Thread.sleep(60);
        }
        Handset.stopLoop();
        assertTrue(TrackCanvas.paused);
        assertEquals(Handset.PAUSE_MENU, GameMenu.screenState);
    }

    @Test
    public void forfeitingPracticeReturnsToTheMainMenu() throws Exception {
        Handset.race(0);
        Handset.hold(Handset.SOFT_LEFT, 1);
        // Forfeiting practice goes straight to the main menu with the pause-menu flag cleared.
        Handset.press(Handset.UP, Handset.SELECT);
        assertEquals(Handset.MAIN_MENU, GameMenu.screenState);
        assertFalse((Boolean) Handset.get("inPauseMenu"));
    }
}
