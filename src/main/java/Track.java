/*
 * Holds the state of all seven racers in parallel arrays, with index 0 being the rider driven by
 * Rider, and moves and draws the six opponents. updateRacers steers each opponent toward its curve
 * side within gaps left by nearby racers, accelerates it through its gear tops, and scales its
 * progress by a skill percent tied to its distance from the rider, then recomputes every place.
 * drawRacers collects racers in a depth window around the rider, sorts them far to near and draws
 * each frame from a sprite sheet, handing index 0 to Rider.drawRider. setGearTops fills one
 * racer's gear tops and runs again for an opponent whenever bit 15 of its position flips.
 */
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class Track {
    public static final byte RACER_COUNT = 7;
    /**
     * Sideways offsets in 16.16 fixed point, so offset >> 16 gives pixels.
     */
    public static int[] racerOffset = new int[7];
    /**
     * Position within the lap, wrapped by masking with Tables.trackLength, while racerLap counts
     * the wraps, so pos + lap * trackLength is total distance.
     */
    public static int[] racerPos = new int[7];
    /**
     * Velocities in 16.16. For the rider and for coasting racers, velocity >> 16 is the number of
     * units added to racerPos each frame.
     */
    public static int[] racerVel = new int[7];
    /**
     * -1, 0 or 1 from the sign of the curve at an opponent's position; it picks the side the
     * opponent steers to and its sprite.
     */
    public static int[] racerLean = new int[7];
    public static int[] racerPoints = new int[7];
    /**
     * 1-based place; racers with equal total distance share a place.
     */
    public static byte[] racerPlace = new byte[7];
    public static byte[] racerLap = new byte[7];
    /**
     * Current gear, an index into racerGearTops.
     */
    public static byte[] racerGear = new byte[7];
    /**
     * Gear an opponent steps toward, one gear per frame while it is accelerating.
     */
    public static int[] racerTargetGear = new int[7];
    public static byte[] racerCharacter = new byte[7];
    /**
     * Six speed tops per racer, scaled from gearTopPercents and rising with index.
     */
    public static int[][] racerGearTops = new int[RACER_COUNT][6];
    /**
     * Percent of velocity an opponent turns into progress, adjusted each frame from its distance
     * to the rider.
     */
    public static int[] racerSkill = new int[RACER_COUNT];
    /**
     * Racer indices and depths of the racers visible this frame, sorted far to near; only the
     * first drawCount entries are valid.
     */
    public static byte[] drawOrder = new byte[7];
    public static int[] drawDepth = new int[7];
    public static byte drawCount;
    /**
     * Sprite scale per 32 units of depth; its 128 entries cover depths 0 to 4095.
     */
    public static int[] scaleTable = new int[128];
    /**
     * Percent of the base factor for each gear. The values must ascend for slowDown and the
     * gear loop.
     */
    public static byte[] gearTopPercents = {20, 40, 58, 74, 88, 100};
    
    /**
     * Six bytes per frame: anchor x and y, clip width and height, then the frame's x and y in the
     * sprite sheet, for 16 frames in all.
     */
    public static final byte[] bikeRects = {22,35,24,38,0,0,7,38,16,40,24,0,19,32,21,34,40,0,7,34,15,36,61,0,16,27,18,29,12,40,5,29,12,31,0,38,12,23,15,25,40,34,5,24,11,26,55,36,11,19,13,21,66,36,3,20,8,22,30,40,8,14,10,16,76,0,3,15,7,17,76,16,6,10,7,11,66,57,2,11,6,12,79,48,4,6,5,7,79,33,1,7,3,8,79,40};
    /**
     * Same layout for the mirrored sheet ImageAssets.images[9], which is used for lean 1.
     */
    public static final byte[] bikeRectsFlip = {22,35,24,38,62,0,7,38,16,40,46,0,19,32,21,34,25,0,7,34,15,36,10,0,16,27,18,29,56,40,5,29,12,31,74,38,12,23,15,25,31,34,5,24,11,26,20,36,11,19,13,21,7,36,3,20,8,22,48,40,8,14,10,16,0,0,3,15,7,17,3,16,6,10,7,11,13,57,2,11,6,12,1,48,4,6,5,7,2,33,1,7,3,8,4,40};

    public void drawRacers(Graphics g,HorizonRenderer hr,Rider rider) {        
        byte[] rects = bikeRects;
        Image carImage = ImageAssets.images[3];
        // Precedence makes this (racerPos[0] - 64) & trackLength: a view point 64 units behind the
        // rider, wrapped to the lap.
        int viewPoint = racerPos[0] - 64 & Tables.trackLength;
        drawCount = 0;
        for (byte i = 0; i < 7; i++) {
            int depth = racerPos[i] - viewPoint;
            // A depth below -512 means the racer has wrapped past the lap end ahead of the view
            // point, so adding trackLength restores its distance ahead.
            if (depth < -512) {
                depth += Tables.trackLength;
            }
            // Keeping depth under 4096 keeps distance >> 5 within the 128 entries of scaleTable.
            if (depth > -512 && depth < 4096) {
                drawOrder[drawCount] = i;
                drawDepth[drawCount] = depth;
                drawCount++;
            }
        }
        
        // sort
        while (true) {
            boolean sorted = true;
            for (byte i = 0; i < drawCount - 1; i++) {
                if (drawDepth[i] < drawDepth[i + 1]) {
                    int temp = drawDepth[i];
                    drawDepth[i] = drawDepth[i + 1];
                    drawDepth[i + 1] = temp;
                    byte b = drawOrder[i];
                    drawOrder[i] = drawOrder[i + 1];
                    drawOrder[i + 1] = b;
                    sorted = false;
                }
            }
            if (sorted) {
                break;
            }
        }
        
        for (byte i = 0; i < drawCount; i++) {
            int distance = drawDepth[i];
            // Racers just behind the view point use the nearest table entries; their depth is
            // applied below as a downward shift.
            if (distance < 0) {
                distance = 0;
            }
            byte racer = drawOrder[i];
            if (racer == 0) {
                rider.drawRider(g);  
            } else {
                // Subtraction binds before >>, so delta is (1023 - trigTable[...]) >> 4, a road
                // slot index. x adds the scaled pixel offset to 128 and that slot's road x.
                int scale = scaleTable[distance >> 5];
                int delta = 1023 - (Tables.trigTable[1023 - (distance >> 2)]) >> 4;
                int x = (scale * (racerOffset[racer] >> 16) >> 10) + (128) + HorizonRenderer.slotRoadX[delta];
                // y is read three slots further on, capped at slot 63.
                delta+=3;
                if(delta>63){
                    delta=63;
                }
                int y = HorizonRenderer.slotScreenY[delta];
                // Distance picks an even frame from 0 to 14, changing every 256 units. Lean 0
                // uses the odd frame after it.
                int index = (distance >> (5 + 3)) & 14;
                rects = bikeRects;
                carImage = ImageAssets.images[3];
                // Lean 1 draws from the mirrored sheet, and lean -1 keeps the even frame.
                if(Track.racerLean[racer]==1){
                    rects=bikeRectsFlip;
                    carImage = ImageAssets.images[9];
                }else if(Track.racerLean[racer]==0){
                    index++;
                }               
                
                // A negative depth moves the sprite down by depth / 16 px, e.g. -256 adds 16 to y.
                if (drawDepth[i] < 0) {
                    y = y-(drawDepth[i] >> 4);
                }
                
                // The clip is set to the frame's size at its anchored corner, and the sheet is
                // offset so only that frame shows.
                int a=index*6;
                int offsetX=-rects[a];
                int offsetY=-rects[a+1];
            
                int xx=x+offsetX;
                int yy=y+offsetY;
                
                TrackCanvas.currentGraphics.setClip(xx,yy,rects[a+2],rects[a+3]);
                TrackCanvas.currentGraphics.drawImage(carImage,xx-rects[a+4],yy-rects[a+5],0);
                
            }
        }
        // Restores the full-screen clip for later drawing.
        g.setClip(0,0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
    }

    public void updateRacers() {
        // Total distance of the rider, used to tune each opponent's skill.
        int userPos = Track.racerPos[0] + Tables.trackLength * Track.racerLap[0];
        
        for (byte i = 1; i < 7; i++) {
            // After the finish, each opponent only coasts.
            if (!TrackCanvas.raceFinished) {
                
                int curveDepth = Tables.curveDirection(Track.racerPos[i]);
                int target=0;
                if (curveDepth < 0) {
                    Track.racerLean[i] = -1;
                } else if (curveDepth > 0) {
                    Track.racerLean[i] = 1;
                } else {
                    Track.racerLean[i] = 0;
                }
                
                // Precedence gives (lean * 60) << 16: the opponent aims 60 px toward the curve
                // side, or at 0 on a straight.
                target = Track.racerLean[i] * 60 << 16;
                // Sideways limits come from racers within 256 units. A racer stays at least 16 px
                // (1024 * 1024 is 16 << 16) right of those on its left and left of those on its
                // right. The left limit starts at -86 px and the right limit at 86 px.
                int leftLimit = -(64*1024) * 86;
                int rightLimit = (64*1024) * 86;
                for (byte j = 0; j < 7; j++) {
                    if (j != i) {
                        int a = Track.racerPos[j] + Track.racerLap[j] * Tables.trackLength;
                        int b = Track.racerPos[i] + Track.racerLap[i] * Tables.trackLength;
                        int c = a - b;
                        if (c < 256 && c > -256) {
                            // A racer at an equal offset counts as being on the left.
                            if ((Track.racerOffset[i] - Track.racerOffset[j]) < 0) {
                                if (rightLimit > Track.racerOffset[j] - (1024*1024)) {
                                    rightLimit = Track.racerOffset[j] - (1024*1024);
                                }
                            } else if (leftLimit < Track.racerOffset[j] + (1024*1024)) {
                                leftLimit = Track.racerOffset[j] + (1024*1024);
                            }
                            
                        }
                    }
                }

                // The target is pulled back only when it lies past the limit in the direction of
                // travel.
                if (target < Track.racerOffset[i] && target < leftLimit) {
                    target = leftLimit;
                } else if (target > Track.racerOffset[i] && target > rightLimit) {
                    target = rightLimit;
                }
                // The opponent moves a quarter of the gap, at most 1 px per frame; e.g. from 0
                // toward 60 px the quarter is 15 px, which is clamped to 1 px.
                int dx = (target - Track.racerOffset[i]) >> 2;
                if (dx > 65536) {
                    dx = 65536;
                } else if (dx < -65536) {
                    dx = -65536;
                }
                Track.racerOffset[i] += dx;
                int gear=0;
                // Gear counts the leading gears whose top is within 24 << 16 of the velocity or
                // below it, up to 5.
                for (byte j = 0; j < 5; j++) {
                    if ((Track.racerGearTops[i][j] - Track.racerVel[i]) > 24 * (64*1024)) {
                        break;
                    }
                    gear = j + 1;
                }
                Track.racerTargetGear[i] = gear;
                // A curve magnitude of 3 or more caps the target gear at 4.
                gear = Math.abs(curveDepth);
                if (gear >= 5) {
                    if (Track.racerTargetGear[i] > 4) {
                        Track.racerTargetGear[i] = 4;
                    }
                } else if (gear >= 3) {
                    if (Track.racerTargetGear[i] > 4) {
                        Track.racerTargetGear[i] = 4;
                    }
                }
                int speedDiff = Track.racerGearTops[i][Track.racerGear[i]] - Track.racerVel[i];
                // Above the gear top, the opponent sheds a sixteenth of the excess.
                if (speedDiff < 0) {
                    Track.racerVel[i] += speedDiff >> 4;
                } else {
                    // Accelerate by an eighth of the gap, clamped to 1 << 16 .. 4 << 16. The gear
                    // moves toward the target gear only while accelerating, one step per frame.
                    int acceleration = speedDiff >> 3;
                    if (acceleration < 65536) {
                        acceleration = 65536;
                    } else if (acceleration > 65536 << 2) {
                        acceleration = 65536 << 2;
                    }
                    Track.racerVel[i] += acceleration;
                    if (Track.racerTargetGear[i] < Track.racerGear[i]) {
                        Track.racerGear[i]--;
                    } else if (Track.racerTargetGear[i] > Track.racerGear[i]) {
                        Track.racerGear[i]++;
                    }
                }
                int racerPos = Track.racerPos[i] + Tables.trackLength * Track.racerLap[i];
                dx = racerPos - userPos;
                // More than 5000 ahead caps skill at 80 or 90 by difficulty, and more than 1000
                // behind raises it by 1 per frame up to 100. In between, dx + 1000 runs from 0 to
                // 6000 and skill falls with it: level with the rider, difficulty 0 gives 100 -
                // 1000 / 300 = 97 and difficulty 1 gives 99. Other difficulties leave skill
                // unchanged here.
                if (dx > 5000) {
                    if (GameMenu.difficulty == 0 && racerSkill[i] > 80) {
                        racerSkill[i] = 80;
                    } else if (GameMenu.difficulty == 1 && racerSkill[i] > 90) {
                        racerSkill[i] = 90;
                    }
                } else if (dx < -1000) {
                    if (racerSkill[i] < 100) {
                        racerSkill[i]++;
                    }
                } else {
                    dx+=1000;
                    if (GameMenu.difficulty == 0) {
                        racerSkill[i] = 100 - dx / 300;
                    } else if (GameMenu.difficulty == 1) {
                        racerSkill[i] = 100 - dx / 600;
                    }
                }
                
                // Bit 15 is sampled before the move so that a flip can be detected.
                int oldPos=Track.racerPos[i]&0x8000;
                // Progress is skill percent of the velocity in whole units: velocity 100 << 16 at
                // skill 97 gives 65536 * 97 >> 16 = 97.
                Track.racerPos[i] += (Track.racerVel[i]/100)*racerSkill[i] >> 16;  
                if (Track.racerPos[i] > Tables.trackLength) {
                    Track.racerLap[i]++;
                    Track.racerPos[i] &= Tables.trackLength;
                }
                
                // new curve values each time bit 15 of the position flips
                if((Track.racerPos[i]&0x8000)!=oldPos){
                    setGearTops(i);
                }
            } else {
                // Coasting: velocity loses a sixteenth per frame and stops below 4 << 16.
                Track.racerVel[i] -= Track.racerVel[i] >> 4;
                if (Track.racerVel[i] < 4 * (64*1024)) {
                    Track.racerVel[i] = 0;
                }
                Track.racerPos[i] += Track.racerVel[i] >> 16;
            }
        }
        // Place is 1 plus the number of racers strictly further along in total distance, so ties
        // share a place.
        for (byte i = 0; i < 7; i++) {
            int c = Track.racerPos[i] + Tables.trackLength * Track.racerLap[i];
            int place = Track.racerPlace[i];
            Track.racerPlace[i] = 1;
            for (byte j = 0; j < 7; j++) {
                int racerPos = Track.racerPos[j] + Tables.trackLength * Track.racerLap[j];
                if (j != i && c < racerPos) {
                    Track.racerPlace[i]++;
                }
            }
            // A change in any place requests a redraw of the place display.
            if (place != Track.racerPlace[i]) {
                TrackCanvas.needsPlaceRedraw = true;
            }
        }
    }

    /**
     * Gear top i is gearTopPercents[i] percent of factor. For the player, factor is engineRate << 18;
     * opponents use enginePower << 18 times a random tier percent. Both shifts overflow int once
     * the value reaches 8192.
     */
    public static void setGearTops(int idx) {
        int factor;
        if (idx != 0) {
            int power = Rider.enginePower << 18;
            // Tier is (idx - 1) >> 1: racers 1 and 2 get tier 0, 3 and 4 tier 1, and 5 and 6 tier
            // 2.
            int difficulty = ((idx - 1) >> 1);        
            // The racer at index betIndex - 1 moves one tier toward tier 0, unless it is already
            // there.
            if (idx == GameMenu.betIndex - 1 && difficulty > 0) {
                difficulty--;
            }
            int percent;
            // Tier 0 draws 95 to 102 percent, tier 1 85 to 100, and tier 2 75 to 90.
            switch (difficulty) {
                case 0:
                    percent = 95 + (TrackCanvas.random.nextInt()&7);
                    break;
                case 1:
                    percent = 85 + (TrackCanvas.random.nextInt()&15);
                    break;
                default:
                    percent = 75 + (TrackCanvas.random.nextInt()&15);
                    break;
            }
            // Dividing by 100 first discards the remainder of power / 100 before the percent is
            // applied.
            factor = (power / 100) * percent;
        } else {
            factor = Rider.engineRate << 18;
        }

        for (byte i = 0; i < 6; i++) {
            // e.g. factor 100 << 16 gives 65536 per percent, so the tops run from 20 << 16 in gear
            // 0 to 100 << 16 in gear 5.
            Track.racerGearTops[idx][i] = (factor / 100) * gearTopPercents[i];
        }
    }
}
