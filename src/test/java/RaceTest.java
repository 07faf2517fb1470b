/*
 * Runs races through Handset and reads the Track, Rider and TrackCanvas statics to check gears,
 * steering, opponent skill, drawing, crashes, lap counting and rendering on every track.
 * Handset.race(n) starts race n, and each test then writes positions, offsets and gears directly
 * and steps frames to see how the simulation responds. cruise puts the player into a known state
 * before such checks. The pixel tests swap image sheets for solid-colour ones and count matching
 * pixels in the 132 by 176 back buffer. Lateral offsets keep whole units above bit 16.
 */
import static org.junit.Assert.*;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.Test;

public class RaceTest {
    /** Top gear at full revs, on the road's centre line. */
    static void cruise(int position) {
        Track.racerPos[0] = position;
        Track.racerOffset[0] = 0;
        Track.racerGear[0] = 5;
        // Speed is taken from racer 0's own top-speed table for gear 5, so that gear and velocity
        // agree.
        Track.racerVel[0] = Track.racerGearTops[0][5];
        Rider.revs = 65536;
        Handset.canvas.scene.reset();
    }

    @Test
    public void gearsSteeringAndOpponentsMoveTheRace() throws Exception {
        Handset.race(0);
        // Two one-frame UP holds take the gear from 0 to 2, so the race starts in gear 0 and each
        // hold shifts once. DOWN then drops back to 1.
        Handset.hold(Handset.UP, 1);
        Handset.hold(Handset.UP, 1);
        assertEquals(2, Track.racerGear[0]);
        Handset.hold(Handset.DOWN, 1);
        assertEquals(1, Track.racerGear[0]);
        Handset.frames(30);
        assertTrue(Track.racerVel[0] > 0 && Track.racerPos[0] > 0);
        // Holding LEFT makes the offset negative, so negative offsets lie left of the centre line.
        Handset.hold(Handset.LEFT, 5);
        assertTrue(Track.racerOffset[0] < 0);
        for (int i = 1; i < 7; i++) {
            assertTrue(Track.racerPos[i] > 0);
            assertTrue(Track.racerGear[i] > 0);
        }
        // An opponent 20000 ahead of the player has its skill cut from 100 to 80 within one frame.
        Track.racerPos[1] = Track.racerPos[0] + 20000;
        Track.racerSkill[1] = 100;
        Handset.frame();
        assertEquals("a runaway opponent is held back", 80, Track.racerSkill[1]);
        // With the player on lap 1 and racer 2's lap left unchanged, racer 2 is treated as a lap
        // behind. It therefore keeps skill 100 even though it may be ahead on position.
        Track.racerLap[0] = 1;
        Track.racerSkill[2] = 100;
        Handset.frame();
        assertEquals("an opponent a lap behind stays at full skill", 100, Track.racerSkill[2]);
    }

    /**
     * Makes a mutable image the size of the given one, filled with a single colour. Anything drawn
     * from it therefore shows up as that exact colour.
     */
    static Image sheet(Image like, int color) {
        Image image = Image.createImage(like.getWidth(), like.getHeight());
        Graphics g = image.getGraphics();
        g.setColor(color);
        g.fillRect(0, 0, like.getWidth(), like.getHeight());
        return image;
    }

    /**
     * Copies the whole 132×176 back buffer as ARGB ints. It then counts the pixels whose RGB
     * value, with alpha masked off, equals color.
     */
    static int pixels(int color) {
        int[] screen = new int[132 * 176];
        TrackCanvas.buffer.getRGB(screen, 0, 132, 0, 0, 132, 176);
        int count = 0;
        for (int i = 0; i < screen.length; i++) {
            if ((screen[i] & 0xffffff) == color) {
                count++;
            }
        }
        return count;
    }

    @Test
    public void leaningAndUprightOpponentsAreDrawnFromTheirOwnSheets() throws Exception {
        Handset.race(0);
        cruise(0x1000);
        Handset.frame();
        // The sheets are replaced after a frame, so only the drawRacers call below uses the
        // coloured copies. The asserts expect leaning racer 1 to be drawn from sheet 9 (cyan) and
        // upright racer 2 from sheet 3 (magenta).
        ImageAssets.images[3] = sheet(ImageAssets.images[3], 0xff00ff);
        ImageAssets.images[9] = sheet(ImageAssets.images[9], 0x00ffff);
        // All opponents are first put 8000 ahead and upright. Racers 1 and 2 are then brought in
        // at 1500 and 500 ahead: racer 1 leaning and 40 to the left, racer 2 upright and 40 to the
        // right.
        for (int i = 1; i < 7; i++) {
            Track.racerPos[i] = Track.racerPos[0] + 8000;
            Track.racerLean[i] = 0;
        }
        Track.racerPos[1] = Track.racerPos[0] + 1500;
        Track.racerLean[1] = 1;
        Track.racerOffset[1] = -40 << 16;
        Track.racerPos[2] = Track.racerPos[0] + 500;
        Track.racerOffset[2] = 40 << 16;
        // drawRacers is called directly into the back buffer, so nothing else is drawn between the
        // sheet swap and the pixel count.
        Handset.canvas.opponents.drawRacers(TrackCanvas.bufferGraphics, Handset.canvas.scene, Handset.canvas.rider);
        assertTrue(pixels(0x00ffff) > 0);
        assertTrue("the nearer upright opponent keeps its own sheet", pixels(0xff00ff) > 0);
    }

    @Test
    public void aBendPushesTheBikeOutwardAndOpponentsLeanIntoIt() throws Exception {
        Handset.race(0);
        // Position 0x35000 on track 0 is expected to be in a right bend. Opponents are spaced 300
        // apart just ahead of the player and set to lap 0.
        cruise(0x35000);
        int[] before = new int[7];
        for (int i = 1; i < 7; i++) {
            Track.racerPos[i] = 0x35000 + 300 * i;
            Track.racerLap[i] = 0;
            before[i] = Track.racerOffset[i];
        }
        Handset.frames(10);
        // After ten frames the player must have been pushed more than 10 whole units to the left.
        assertTrue("a right bend pushes left", Track.racerOffset[0] < -(10 << 16));
        for (int i = 1; i < 7; i++) {
            assertEquals(1, Track.racerLean[i]);
            assertTrue(Track.racerOffset[i] > before[i]);
            // Every opponent in the bend must lean (value 1), move right, and pick a target gear
            // no higher than 4.
            assertTrue(Track.racerTargetGear[i] <= 4);
        }
    }

    @Test
    public void powerSlideStartsOnASecondPressWhileSteeringAtSpeed() throws Exception {
        Handset.race(0);
        cruise(0x1000);
        // keyPressed without a keyReleased keeps LEFT held for ten frames, and steering alone must
        // not start a slide.
        Handset.canvas.keyPressed(Handset.LEFT);
        Handset.frames(10);
        assertFalse(Handset.canvas.rider.powerSlide);
        Handset.canvas.keyReleased(Handset.LEFT);
        Handset.frame();
        // After the release and one idle frame, a second press of LEFT held for one frame starts
        // the power slide, because the bike is still at cruising speed.
        Handset.hold(Handset.LEFT, 1);
        assertTrue(Handset.canvas.rider.powerSlide);
    }

    @Test
    public void waterAndTheScreenEdgeCrashTheBike() throws Exception {
        Handset.race(3);
        // Track 3 is expected to load steerFlags as 1. At cruising speed, an offset of −90 must
        // crash the bike.
        assertEquals(1, Tables.steerFlags);
        cruise(0x1000);
        Track.racerOffset[0] = -90 << 16;
        Handset.frame();
        assertTrue(Handset.canvas.rider.crashed);
        // Restarting track 3 without calling cruise leaves the starting speed and gear. At the
        // same offset the bike does not crash and is pushed back to −86.
        Handset.race(3);
        Track.racerPos[0] = 0x1000;
        Track.racerOffset[0] = -90 << 16;
        Handset.frame();
        assertFalse("slow riders scrape along the verge", Handset.canvas.rider.crashed);
        assertEquals(-86, Track.racerOffset[0] >> 16);
        Handset.race(0);
        cruise(0x1000);
        // On track 0, an offset of 140 to the right crashes the bike at cruising speed.
        Track.racerOffset[0] = 140 << 16;
        Handset.frame();
        assertTrue(Handset.canvas.rider.crashed);
    }

    @Test
    public void crossingTheLineCountsLapsPlacesAndTheFinish() throws Exception {
        Handset.race(0);
        // Starting ten short of the end, one frame at top speed crosses the line. The lap count
        // becomes 1, the position wraps below 1000, a best lap below 5999000 is recorded, and the
        // player is in first place.
        cruise(Tables.trackLength - 10);
        Handset.frame();
        assertEquals(1, Track.racerLap[0]);
        assertTrue(Track.racerPos[0] < 1000);
        assertTrue(Rider.bestLapTime < 5999000L);
        assertEquals(1, Track.racerPlace[0]);
        assertFalse(TrackCanvas.raceFinished);
        // Putting the player on lapCount − 1 just before the line makes this crossing the final
        // one.
        Track.racerLap[0] = (byte) (Tables.lapCount - 1);
        Track.racerPos[0] = Tables.trackLength - 10;
        Handset.frame();
        assertTrue("the last lap ends the race", TrackCanvas.raceFinished);
        // Once the race is finished, the bike loses speed every frame with no input.
        int coasting = Track.racerVel[0];
        Handset.frame();
        assertTrue(Track.racerVel[0] < coasting);
        // Up to 200 frames are run until the canvas leaves STATE_ACTIVE. By then the bike must
        // have stopped and the menu must show the result screen.
        for (int i = 0; i < 200 && TrackCanvas.state == TrackCanvas.STATE_ACTIVE; i++) {
            Handset.frame();
        }
        assertEquals(0, Track.racerVel[0]);
        assertEquals(Handset.RACE_COMPLETE, GameMenu.screenState);
    }

    @Test
    public void revNeedleFollowsTheRevs() throws Exception {
        Handset.race(0);
        TrackCanvas.trackStart = System.currentTimeMillis();
        int[] low = new int[24 * 24], high = new int[24 * 24];
        Rider.revs = 0;
        Handset.frame();
        // The 24×24 block at (105, 149) is read once after a frame at zero revs and again at full
        // revs. The two must differ, so this area is redrawn from Rider.revs.
        TrackCanvas.buffer.getRGB(low, 0, 24, 105, 149, 24, 24);
        Rider.revs = 65536;
        Handset.frame();
        TrackCanvas.buffer.getRGB(high, 0, 24, 105, 149, 24, 24);
        assertFalse(java.util.Arrays.equals(low, high));
    }

    @Test
    public void everyTrackRendersAllRoundItsLapAndFinishes() throws Exception {
        // Each of the nine tracks is driven in steps of 0x1800 with three frames at each step, so
        // every stretch of its scan data gets rendered.
        for (int track = 0; track < 9; track++) {
            Handset.race(track);
            for (int position = 0; position < Tables.trackLength; position += 0x1800) {
                cruise(position);
                Handset.frames(3);
            }
            if (track == 8) {
                assertTrue("walls beside the road", Tables.leftQuads[3] > 1 && Tables.rightQuads[3] > 1);
                // Crossing the line from just before the end is expected to set
                // HorizonRenderer.nextBound back to 0x1800 for the new lap.
                Track.racerPos[0] = Tables.trackLength - 10;
                Handset.frame();
                assertEquals("the first tunnel comes round again", 0x1800, HorizonRenderer.nextBound);
            }
            // Every track must still finish and reach the result screen after being driven round.
            Handset.finishRace();
            assertEquals(Handset.RACE_COMPLETE, GameMenu.screenState);
        }
    }
}
