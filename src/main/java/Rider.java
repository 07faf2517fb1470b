import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Rider {
   
    /**
     * Steering is 16.16 fixed point, and 167936 is 2.5625 << 16. Each frame a held key moves
     * steerAngle a quarter of the way toward ±STEER_LIMIT.
     */
    public static final int STEER_LIMIT = 167936;
    
    public static long lapStartTime;
    public static int curveDrag;
    public static int revs;
    /**
     * Four wear counters in 16.16. Each is clamped to 63 << 16 in update, and their sum lowers
     * engineRate in updateEngine.
     */
    public static final int[] wear = {0, 0, 0, 0};

    public static long lapTime;
    public static long bestLapTime;
    public static long finishTime;

    public int steerAngle;

    public static int enginePower;
    public static int handling;
    public static int engineRate;

    public static boolean slideFlicker;
    
    public boolean crashed;
    public long crashStart;
    public int throwHeight;
    public int throwX;
    public int throwSpeed;
    public final int baseY = 40;
    public static int acceleration;
    public boolean powerSlide;
    public long slideStart;
    // -40 or 40 while steering left or right, counts back to 0 once released
    public int steerHold;
    
    /**
     * Six bytes per frame: anchor x, anchor y, clip width, clip height, source x, source y. A is
     * drawn from images[8] for mirrored frames and B from images[0], so both tables must keep the
     * same frame order.
     */
    public static final byte[] spriteRectsA = {22,35,24,38,98,0,21,36,23,38,75,0,18,37,21,39,54,0,15,38,20,40,34,0,11,38,18,41,16,0,7,38,16,41,0,0,12,45,26,46,96,38,18,46,44,46,52,39,18,38,52,38,0,40,12,24,52,26,0,78,20,24,20,14,36,104,22,33,35,33,56,86,20,34,31,35,91,85};
    public static final byte[] spriteRectsB = {22,35,24,38,0,0,21,36,23,38,24,0,18,37,21,39,47,0,15,38,20,40,68,0,11,38,18,41,88,0,7,38,16,41,106,0,12,45,26,46,0,38,18,46,44,46,26,39,18,38,52,38,70,40,12,24,52,26,70,78,20,24,20,14,66,104,22,33,35,33,31,86,20,34,31,35,0,85};

    public Rider() {
    }

    public void reset() {
        powerSlide = false;
        revs = 0;
        curveDrag = 0;
        steerAngle = 0;
        // Starting best lap time. Any measured lap shorter than this replaces it.
        bestLapTime = 5999000L;
        crashed = false;
        slideFlicker = false;
        // Recomputes engineRate from the wear counters and rebuilds racer 0's gear tops from
        // it.
        updateEngine();
    }

    public void drawRider(Graphics g) {
        int smokeX = -1;
        // racerOffset[0] is the sideways offset in 16.16. Shifting by 17 halves the pixel offset,
        // so 20 << 16 puts the rider 10 px right of centre.
        int playerX = (TrackCanvas.screenWidth >> 1) + (Track.racerOffset[0] >> 17);
        int playerY = TrackCanvas.screenHeight - 3;
        byte[] rects = spriteRectsB;
        Image spriteImage = ImageAssets.images[0];
        boolean isMirror=false;
        int animNo;
        if (crashed) {
            // One step every 128 ms. The sequence ends after step 15, about 2 s in.
            animNo = (int) (TrackCanvas.now - crashStart)>>7;            
            
            // When the sequence ends, the rider restarts from standstill in the lowest gear,
            // centred and with no steering.
            if(animNo>15){
                crashed = false;
                Track.racerGear[0]=0;
                Track.racerOffset[0]=0;
                Track.racerVel[0]=0;
                revs=0;
                curveDrag=0;
                steerAngle=0;
            }
            
            // The first 384 ms show frames 6 to 8 without the thrown sprite.
            if(animNo<3){
                animNo+=6;
            }else{
                int diff=10;
                if(Track.racerOffset[0]>0){
                    diff=0;
                    rects = spriteRectsA;
                    spriteImage = ImageAssets.images[8];
                }
                
                // Frame 10 is the thrown sprite. throwX and throwHeight are scaled down into
                // pixels by 2^21 and 2^24.
                int a=6*10;
                int offsetX=(throwX>>21)-rects[a];
                int offsetY=(throwHeight>>24)+rects[a+1];
            
                int xx=playerX+diff+offsetX;
                int yy=playerY-offsetY;
                
                TrackCanvas.currentGraphics.setClip(xx,yy,rects[a+2],rects[a+3]);
                TrackCanvas.currentGraphics.drawImage(spriteImage,xx-rects[a+4],yy-rects[a+5],0);
                
                // The motion advances once per drawn frame, not per update, and moves away from
                // the side the rider is on.
                throwHeight+=throwSpeed;
                if(Track.racerOffset[0]>0){
                    throwX-=throwSpeed;
                }else{
                    throwX+=throwSpeed;
                }
                
                // throwSpeed loses an eighth each frame, e.g. 800, 700, 613, so the throw slows to
                // a stop.
                throwSpeed-=throwSpeed>>3;
                
                animNo=9;
            }
        } else if(powerSlide){
            if(steerAngle>0){
                isMirror = true;
            }
            
            animNo=11;
            
            // Milliseconds since the second press in the same direction.
            int i=(int) (TrackCanvas.now - slideStart);
            
            if(i>4000){
                // If the press is held past 4 s, crash with the current sideways offset as the
                // target.
                crash(Track.racerOffset[0]);
                animNo=6;
                slideFlicker = false;
                powerSlide = false;
            }else{
                // During the first 512 ms and after 3 s the smoke is shown. (i & 0x180) >> 3
                // steps through 0, 16, 32, 48 every 128 ms, each selecting a 16 px cell of
                // images[4].
                if(i<512||i>3000){
                    smokeX=(i&0x180)>>3;
                    if(i>3000){
                        // After 3 s, frame 12 alternates with frame 11 on every draw.
                        if(slideFlicker){
                            slideFlicker = false;
                        }else{
                            slideFlicker=true;
                            animNo=12;
                        }
                    }
                }
            }
        }else{
            // Maps steering to frames 0 to 10, with 5 upright. Full left lock gives 0 and zero
            // steering gives 5. Full right lock gives 10, which is mirrored back to 0.
            animNo = ((steerAngle + 16384) >> 15) + 5;
            
            if(animNo>5){
                animNo=10-animNo;
                isMirror = true;
            }        
        }

        if(isMirror){
            rects = spriteRectsA;
            spriteImage = ImageAssets.images[8];
        }

        int a=(animNo*6);
        int offsetX=-rects[a];
        int offsetY=-rects[a+1];
            
        int xx=playerX+offsetX;
        int yy=playerY+offsetY;
        
        TrackCanvas.currentGraphics.setClip(xx,yy,rects[a+2],rects[a+3]);
        TrackCanvas.currentGraphics.drawImage(spriteImage,xx-rects[a+4],yy-rects[a+5],0);

        if (smokeX!=-1) {
            xx=xx+rects[a];
            // Clip to a 16 px column centred on the rider's anchor so only one smoke cell shows.
            g.setClip(xx-8,0,16, TrackCanvas.screenHeight);
            g.drawImage(ImageAssets.images[4],xx-smokeX-8, TrackCanvas.screenHeight-15, 0);
        }
    }


    /**
     * Acts on every opponent within 128 track units and 10 px sideways (640 * 1024 is 10 << 16).
     * That opponent loses 32 << 16 of velocity, floored at 16 << 16, and the rider bounces off.
     */
    private void avoidRacers() {
        int trackPos = Track.racerPos[0] + Track.racerLap[0] * Tables.trackLength;
        for (int i = 1; i < 7; i++) {
            int deltaTrackPos = trackPos - (Track.racerPos[i] + Track.racerLap[i] * Tables.trackLength);
            if (deltaTrackPos < 128 && deltaTrackPos > -128 && Math.abs(Track.racerOffset[0] - Track.racerOffset[i]) < 640 * 1024) {
                Track.racerVel[i] -= 2048 * 1024;
                if (Track.racerVel[i] < 1024*1024) {
                    Track.racerVel[i] = 1024*1024;
                }
                if (steerAngle != 0) {
                    // Reverse and halve the steering and push the rider by it. A rider who is not
                    // steering gets a random angle in -32768..32767 instead.
                    steerAngle = 0 - (steerAngle >> 1);
                    Track.racerOffset[0] += steerAngle;
                } else {
                    steerAngle = (TrackCanvas.random.nextInt() & 65535) - 32768;
                }
            }
        }
    }

    public void update(HorizonRenderer backdrop) {
        // While TrackCanvas.raceFinished is set, which happens at the finish, the rider only coasts.
        if (!TrackCanvas.raceFinished) {
            if (!crashed) {
                // Shifting up keeps the current velocity. revs becomes velocity over
                // the new top as a 16.16 fraction, e.g. half the top gives 32768. The top must be
                // at least 1 << 16 or the division throws.
                if (TrackCanvas.queuedGearUp && Track.racerGear[0] < 5) {
                    Track.racerGear[0]++;
                    if(Track.racerVel[0]>=Track.racerGearTops[0][Track.racerGear[0]]){
                        revs = 65536;
                    }else{
                        int speed=Track.racerVel[0];
                        int bottom=(Track.racerGearTops[0][Track.racerGear[0]]>>16);
                        revs = speed / bottom;
                    }
                                        
                } else if (TrackCanvas.queuedGearDown && Track.racerGear[0] > 0) {
                    Track.racerGear[0]--;
                }
                // Queued presses are consumed each frame whether or not they changed the gear.
                TrackCanvas.queuedGearDown =false;
                TrackCanvas.queuedGearUp =false;

                if ((TrackCanvas.keyState & TrackCanvas.FLAG_LEFT) != 0) {
                    // From rest the angle goes -41984, -73472, -97088, -114800. Reaching the
                    // power slide threshold, about two thirds of the limit, therefore takes four
                    // frames of holding.
                    steerAngle += (-STEER_LIMIT - steerAngle) >> 2;
                    // steerHold < 0 means left was held within the last 40 frames. Arriving from
                    // the other side cancels any pending power slide.
                    if (steerHold < 0) {
                        // pressed again while still steering left at speed
                        if ((TrackCanvas.keyEdges & TrackCanvas.FLAG_LEFT) != 0 && steerAngle < -111958 && Track.racerVel[0] > Track.racerGearTops[0][3] && !powerSlide) {
                            powerSlide = true;
                            slideStart=TrackCanvas.now;
                        }
                    }else{
                            slideFlicker = false;
                            powerSlide = false;
                    }
                    steerHold = -40;
                } else if ((TrackCanvas.keyState & TrackCanvas.FLAG_RIGHT) != 0) {
                    steerAngle += (STEER_LIMIT - steerAngle) >> 2;
                    if (steerHold > 0) {
                        // pressed again while still steering right at speed
                        if ((TrackCanvas.keyEdges & TrackCanvas.FLAG_RIGHT) != 0 && steerAngle > 111958 && Track.racerVel[0] > Track.racerGearTops[0][3] && !powerSlide) {
                            powerSlide = true;
                            slideStart=TrackCanvas.now;
                        }
                    }else{
                            slideFlicker = false;
                            powerSlide = false;
                    }
                    steerHold = 40;
                } else {
                    // Small angles snap to zero because an arithmetic shift of a small positive
                    // gap yields 0. Without this, a slightly negative angle would never reach
                    // zero.
                    if (Math.abs(steerAngle) < 2048) {
                        steerAngle = 0;
                    } else {
                        steerAngle += (0 - steerAngle) >> 2;
                    }
                    if (steerHold > 0) {
                        steerHold--;
                    } else if (steerHold < 0) {
                        steerHold++;
                    }
                    powerSlide = false;
                }

                // Additive operators bind tighter than <<, so the whole difference is scaled by 4.
                // engineRate + handling must not be 0.
                Track.racerOffset[0] += steerAngle - curveDrag / (engineRate + handling) << 2;
                if (powerSlide) {
                    // With a pending power slide the drift is 4.5 times the angle.
                    Track.racerOffset[0] += steerAngle >> 1;
                }
                avoidRacers();

                // 5636096 is 86 << 16. steerFlags bit 2 walls off the right beyond 86 px and bit 1
                // the left; otherwise the screen width is the limit.
                if ((Tables.steerFlags & 2) == 2 && Track.racerOffset[0] >> 16 > 86) {
                    crash(5636096);
                } else if ((Tables.steerFlags & 1) == 1 && Track.racerOffset[0] >> 16 < -86) {
                    crash(-5636096);
                } else if (Track.racerOffset[0] >> 16 < -TrackCanvas.screenWidth) {
                    crash(-TrackCanvas.screenWidth << 16);
                } else if (Track.racerOffset[0] >> 16 > TrackCanvas.screenWidth) {
                    crash(TrackCanvas.screenWidth << 16);
                } else {
                    // Above the gear top, shed a sixteenth of the excess and treat the gear as
                    // fully reached.
                    int curveVel = Track.racerGearTops[0][Track.racerGear[0]] - Track.racerVel[0];
                    if (curveVel < 0) {
                        Track.racerVel[0] += curveVel >> 4;
                        revs = 65536;
                    } else {
                        // Precedence makes rate (40 - acceleration + 2 * gear) >> 2, e.g. 11
                        // at index 3 with no wear. It must stay at least 1 for the division below.
                        int returnRate = 40 - acceleration;
                        int j = Track.racerGear[0] - 1;
                        int rate = returnRate + Track.racerGear[0] * 2 >> 2;

                        // slower the further the lower gears are above the current velocity
                        for (; j >= 0 && Track.racerGearTops[0][j] - Track.racerVel[0] > 1024 * 1024; j--) {
                            rate <<= 1;
                        }
                        // revs closes 1/rate of its gap to 65536 each frame.
                        revs += (65536 - revs) / rate;
                        // Steering lowers the target: full lock removes 167936 * 8, about 20 <<
                        // 16.
                        returnRate=Math.abs(steerAngle);
                        returnRate=returnRate<<3;
                        Track.racerVel[0] = revs * ((Track.racerGearTops[0][Track.racerGear[0]]-returnRate) >> 16);
                    }
                }
            } else {
                // During the crash, velocity decays by a sixteenth per frame and stops below 4
                // << 16.
                Track.racerVel[0] -= Track.racerVel[0] >> 4;
                if (Track.racerVel[0] < 4 * (64*1024)) {
                    Track.racerVel[0] = 0;
                }
            }
            Track.racerPos[0] += Track.racerVel[0] >> 16;
            // Wear grows with distance travelled, at a different rate for each counter.
            wear[0] += (Track.racerVel[0] / 3) >> 15;
            wear[1] += (Track.racerVel[0] / 5) >> 15;
            wear[2] += (Track.racerVel[0] / 7) >> 15;
            wear[3] += (Track.racerVel[0] / 6) >> 15;

            // The & wraps correctly only if Tables.trackLength is one less than a power of two. A
            // position exactly equal to it is not wrapped.
            if (Track.racerPos[0] > Tables.trackLength) {
                Track.racerLap[0]++;
                Track.racerPos[0] &= Tables.trackLength;
                backdrop.reset();
                
                // Lap time is measured between line crossings, and the shortest one is kept.
                long millis = System.currentTimeMillis();
                lapTime = millis - lapStartTime;
                if (lapTime < bestLapTime) {
                    bestLapTime = lapTime;
                }
                lapStartTime=millis;
                
                // On the final lap, finishTime excludes the first 4000 ms after trackStart.
                // Setting raceFinished switches all racers to coasting.
                if (Track.racerLap[0] == Tables.lapCount) {
                    finishTime = millis - (TrackCanvas.trackStart+4000L);
                    TrackCanvas.raceFinished = true;
                } else {
                    TrackCanvas.needsTimerRedraw = true;
                }
            }

            // Clamping after adding keeps the wear sum in updateEngine bounded.
            for (byte i = 0; i < 4; i++) {
                if (wear[i] > (64*1024) * 63) {
                    wear[i] = (64*1024) * 63;
                }
            }
        } else {
            Track.racerVel[0] -= Track.racerVel[0] >> 4;
            if (Track.racerVel[0] < 4 * (64*1024)) {
                Track.racerVel[0] = 0;
            }
            Track.racerPos[0] += Track.racerVel[0] >> 16;
        }
    }

    /**
     * Below the velocity of gear 3 the rider scrapes: speed drops, the offset is pinned at
     * targetOffset, and steering into the wall is cancelled. At higher velocity the crash
     * sequence starts.
     */
    private void crash(int targetOffset) {
        if (Track.racerVel[0] < Track.racerGearTops[0][3]) {
            slowDown();
            Track.racerOffset[0] = targetOffset;
            if (targetOffset < 0 && steerAngle < 0) {
                steerAngle = 0;
            } else if (targetOffset > 0 && steerAngle > 0) {
                steerAngle = 0;
            }
            wear[0] += (Track.racerVel[0] >> 15);
            wear[1] += (Track.racerVel[0] >> 15);
            wear[2] += (Track.racerVel[0] >> 16);
            wear[3] += (Track.racerVel[0] >> 16);
        } else {
            crashed = true;
            crashStart = TrackCanvas.now;
            powerSlide = false;
            // A quarter of the velocity drives the thrown sprite in drawRider.
            throwSpeed = Track.racerVel[0] >> 2;
            throwX = 0;
            throwHeight = 0;
            wear[0] += (5 * (64*1024));
            wear[1] += (7 * (64*1024));
            wear[2] += (6 * (64*1024));
            wear[3] += (8 * (64*1024));

            // The wear just added lowers engineRate immediately.
            updateEngine();
        }
    }

    /**
     * Subtracts 2 << 16 with a floor of 40 << 16, then drops to the first gear whose top is above
     * the velocity. If no gear top is above it, the index is unchanged.
     */
    private static void slowDown() {
        Track.racerVel[0] -= (64*1024 * 2);
        if (Track.racerVel[0] < (64*1024) * 40) {
            Track.racerVel[0] = (64*1024) * 40;
        }
        for (byte j = 0; j < 6; j++) {
            int curveDiff = Track.racerVel[0] - Track.racerGearTops[0][j];
            if (curveDiff < 0) {
                Track.racerGear[0] = j;
                break;
            }
        }
    }

    public static void updateEngine() {        
        int wearSum = 0;
        for (byte i = 0; i < 4; i++) {
            wearSum += wear[i];
        }
        // sum >> 19 is the percentage lost. Four counters at the 63 << 16 cap sum to 16515072,
        // which gives 31, so engineRate becomes 69% of enginePower.
        engineRate = ((enginePower*(100-(wearSum >> 19)))/100);
        Track.setGearTops(0);
    }
}
