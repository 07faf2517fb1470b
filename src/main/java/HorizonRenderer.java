import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// ============================================================================
// HorizonRenderer — pseudo-3D road renderer and horizon strip
//
// Draws the road surface one screen row at a time, from the bottom of the
// screen up toward the horizon. Each row is projected to a depth along the
// track; curve segments shift the road sideways and depth-step segments
// change the spacing between rows.
//
// Also scrolls the horizon image and fills the sky above it.
// ============================================================================

public class HorizonRenderer {


    public static final int BIT_SHIFT_32 = 0x20;
    public static final int FIXED_ONE = 0x100; // 256
    public static final int FRAC_ONE = 0x1000; // 4096
    /**
     * 0x10000000: since depth is this value shifted right by 16, the row loop stops once depth
     * reaches 4096 (FRAC_ONE).
     */
    public static final int MAX_STEP = 67108864 << 2; // depth accumulator limit that ends the row loop
    /**
     * Minimum depth advance per row is 8388608 >> 16 = 128, so with no depth step a frame has 4096
     * / 128 = 32 rows.
     */
    public static final int HALF_STEP = 8388608;
    public static final int TILE_SIZE = FRAC_ONE;

    // ---- full-mode state ----
    public static int scrollOffset;    // horizon image scroll position in 1/1024 pixels, wraps at wrapLength
    public static int wrapLength;      // horizon image width in 1/1024 pixels
    public static int segmentIndex;    // index into scanData for curve (type 1) segments
    public static int segmentStart;    // track position where the current curve segment begins
    public static int segmentEnd;      // track position where the current curve segment ends
    public static int segmentLength;   // segmentEnd - segmentStart
    public static int slope;           // curve strength of the current curve segment
    public static int seekIndex;       // index into scanData for depth-step (type 2) segments
    public static int nextStart;       // start position of the current depth-step segment
    public static int rangeLength;     // length of the current depth-step segment
    public static int stepSize;        // extra depth step amplitude of the current depth-step segment
    public static int nextBound;       // track position of the current profile boundary
    public static int boundDelta;      // difference between the current profile entry and its paired entry
    public static int ridgeCount;      // number of ints written into the left side buffer
    public static int edgeCount;       // number of ints written into the right side buffer
    public static int horizonY;        // screen Y where the sky fill starts, taken from the previous frame
    public static short profileIndex; // current position in profileTable

    // ---- shiftTable[] — shift amounts, selected by world position, that vary the road width
    public static final int[] shiftTable = {0x11, 0x14, 0x12, 0x13, 0x12, 0x11, 0x12, 0x13};

    // ---- profileTable[] — pairs of track positions; -1 ends the table
    public static final int[] profileTable =
            {0x1800, 0x3000, 0x6000, 0x9000, 0x10000, 0x18000, 0x23000, 0x27400,
                     0x40000, 0x47400, 0x60000, 0x77400, -1};

    // ---- slotRoadX[] — road X offset for each depth slot
    static public final int[] slotRoadX = new int[0x40]; // 64 slots

    // ---- slotScreenY[] — screen Y for each depth slot (0x1E240 marks an unset slot)
    static public final int[] slotScreenY = new int[0x40];


    static public final Image[] images = ImageAssets.images;

    /**
     * Read in groups of four ints: code, amount, start position, end position. Code 1 is a curve,
     * 2 a depth step and 3 the end of the track.
     */
    public static int[] scanData;

    /**
     * Five shorts per stripe row (y, left edge, right edge, stripe width, stripe x); 320 holds 64
     * rows, one per depth slot.
     */
    public static short[] quadBuffer = new short[320];

    /**
     * Three shorts per plain row (y, left edge, right edge); 192 holds 64 rows.
     */
    public static short[] stripBuffer = new short[192];

    public static short quadCount;

    public static short stripCount;

    // ---- road half-width scale per depth unit
    public static final int PITCH_SCALE = 1568;

    // ---- palette[] — 5 grey shades used for the side strips
    public static final int[] palette =
            {0x808080, 0x909090, 0xA0A0A0, 0xB0B0B0, 0xC0C0C0};

    /**
     * Renders the road surface, its sides, the horizon image and the sky.
     *
     * For each screen row from the bottom up the method projects the row to a
     * depth along the track, applies the curve offset and records the road
     * edges. Rows whose stripe pattern bit is clear also get a white centre
     * stripe. The recorded rows are then drawn in batches per colour.
     *
     * @param graphics Graphics context.
     * @param r        Rider instance.
     */
    public void render(Graphics graphics, Rider r) 
    {
        int screenY = TrackCanvas.screenHeight;
        // racerPos / 4 is added to the curve table value, so the stripe bit pattern moves along as
        // the rider advances.
        int stripePhase = Track.racerPos[0x0] >> 2 & 0xFF;

        // Reset per-slot tracking array.
        for (int i = 0; i < 0x40; i++) {
            // Marks a slot that no row has written this frame; fillUnsetSlots fills these slots
            // afterwards.
            slotScreenY[i] = 0x1E240;
        }

        // Horizontal origin of the road for this frame and its per-depth drift.
        int originX = (TrackCanvas.screenWidth - 0x100 >> 1) - (Track.racerOffset[0] >> 0x11);

        // Equals (racerOffset[0] >> 17 << 16) / 4096, so at depth 4096 colPos is back at the
        // centred origin. Example: racerOffset[0] >> 17 = 10 gives 160 per depth unit, which is 10
        // pixels at depth 4096.
        int dxPerScan = ((TrackCanvas.screenWidth - 0x100 >> 1) - originX << 0x10) / FRAC_ONE;
        int worldX = originX << 0x10;
        int inputValue = 0;

        // The subtraction binds before the shift. This is the distance to the curve end in units
        // of 4, used only inside the last 4096 units, where it indexes curveTable below 1024.
        int yOffset = segmentEnd - Track.racerPos[0x0] >> 2;
        short rValue = 0;
        if (yOffset > 0 && yOffset < 0x400) {
            rValue = Tables.curveTable[yOffset];
        }
        updateOffset(r, rValue);
        stripCount = 0;
        quadCount = 0;

        int roadLeft;
        // Row loop — render from the bottom of the screen up toward the horizon.
        do {
            int outputValue = 0;
            // depth stays below 4096, so tIndex runs 0 to 63 and rowIndex runs 0 to 1023.
            int depth = inputValue >> 16;
            int tIndex = depth >> 6;
            int rowIndex = depth >> 2;
            int curWorld = Track.racerPos[0x0] + depth;
            int colPos = worldX + depth * dxPerScan;

            // Apply the road curve offset based on player position.
            yOffset = Track.racerPos[0x0] - segmentStart;
            // Rider past the curve start: the full curve applies until 4096 units before its end,
            // then it is scaled by rValue / 1024. Once the rider is past the end, the next curve
            // is loaded for the following rows.
            if (yOffset > 0) {
                if (yOffset <= segmentLength - FRAC_ONE) {
                    colPos += rowIndex * (slope * Tables.curveTable[rowIndex]);
                } else if (yOffset > segmentLength) {
                    advanceSegment();
                } else {
                    colPos += rowIndex * (slope * Tables.curveTable[rowIndex] * rValue >> 0xA);
                }
            } else {
                // Rider before the curve: only rows that reach past segmentStart bend, indexed by
                // how far they reach into it.
                int yOffset1 = curWorld - segmentStart;
                if (yOffset1 > 0) {
                    colPos += rowIndex * (slope * Tables.curveTable[yOffset1 >> 2]);
                }
            }

            // Compute left and right road edge X positions and perspective half-width.
            roadLeft = colPos >> 16;
            // The half-width grows with depth: 4095 * 1568 >> 16 = 97. The road therefore goes
            // from 216 pixels wide at depth 0 (edges at +20 and +236) to 22 at the far end.
            int halfWidth = depth * PITCH_SCALE >> 16;
            int screenRightX = roadLeft + 0xEC - halfWidth;
            int screenLeftX = halfWidth + (roadLeft + 0x14);

            // Only the stored edges are clamped; the stripe centre uses the unclamped edges.
            int clampedLeftX = Math.min(screenLeftX, TrackCanvas.screenWidth);
            int clampedRightX = Math.max(screenRightX, 0);
            if ((Tables.curveTable[rowIndex] + stripePhase & 0x80) == 0) {
                // Row with a centre stripe: y, left edge, right edge, stripe width, stripe x.
                quadBuffer[quadCount++] = (short) screenY;
                quadBuffer[quadCount++] = (short) clampedLeftX;
                quadBuffer[quadCount++] = (short) clampedRightX;
                // The stripe narrows with depth: tIndex 0 gives 5 pixels and tIndex 63 gives 1.
                quadBuffer[quadCount++] = (short) (0x50 - tIndex >> 4);
                // Java evaluates the index and its increment before the right side. quadCount - 2
                // therefore reads the stripe width just stored, and the stripe is centred between
                // the edges.
                quadBuffer[quadCount++] = (short) (screenLeftX + screenRightX - quadBuffer[quadCount - 2] >> 1);
            } else {
                stripBuffer[stripCount++] = (short) screenY;
                stripBuffer[stripCount++] = (short) clampedLeftX;
                stripBuffer[stripCount++] = (short) clampedRightX;
            }


            // With only HALF_STEP the rows land on even slots 0, 2, ..., 62, and the odd slots
            // stay unset.
            slotRoadX[tIndex] = roadLeft;
            slotScreenY[tIndex] = screenY;
            screenY--;

            // Extra depth step from the current depth-step segment.
            int seekDist = curWorld - nextStart;
            if (seekDist > 0) {
                // The depth step ramps in over the first 4096 units of the segment, holds at
                // stepSize << 11 in the middle and ramps out over the last 4096. Example: stepSize
                // 1024 gives 2097152, which is 32 extra depth units per row.
                if (seekDist < FRAC_ONE || seekDist > rangeLength - FRAC_ONE) {
                    if (seekDist < FRAC_ONE) {
                        outputValue = stepSize * Tables.curveTable[seekDist >> 2];
                    } else if (seekDist < rangeLength) {
                        outputValue = stepSize * Tables.curveTable[rangeLength - seekDist >> 2];
                    } else if (Track.racerPos[0x0] > rangeLength + nextStart) {
                        seekSegment();
                    }
                } else {
                    outputValue = stepSize << 11;
                }
            }
            inputValue += outputValue + HALF_STEP;
        } while (inputValue < MAX_STEP);

        graphics.setColor(0x808080);  // road 
        // Grey fills the whole lower area first, and the side rows drawn next leave only the road
        // between the edges. screenY is already one above the last row, hence the + 1.
        graphics.fillRect(0, screenY, TrackCanvas.screenWidth, TrackCanvas.screenHeight - screenY + 1);

        // Stripe rows and plain rows use two slightly different greens, so the sides band in step
        // with the stripe.
        graphics.setColor(0x9AC65D);
        for (int i = 0; i < quadCount; i += 5) {
            // edgeMode 1 leaves the left side, and 2 the right side, to the 0x2B90FF pass below.
            if (quadBuffer[i + 1] > 0 && Tables.edgeMode != 1) {
                graphics.fillRect(0, quadBuffer[i], quadBuffer[i + 1], 1);
            }
            if (quadBuffer[i + 2] < TrackCanvas.screenWidth && Tables.edgeMode != 2) {
                graphics.fillRect(quadBuffer[i + 2], quadBuffer[i], TrackCanvas.screenWidth - quadBuffer[i + 2], 1);
            }
        }

        graphics.setColor(0xFFFFFF);  // centre stripe
        for (int i = 0; i < quadCount; i += 5) {
            graphics.fillRect(quadBuffer[i + 4], quadBuffer[i], quadBuffer[i + 3], 1);
        }

        graphics.setColor(0x92BF53);
        for (int i = 0; i < stripCount; i += 3) {
            if (stripBuffer[i + 1] > 0 && Tables.edgeMode != 1) {
                graphics.fillRect(0, stripBuffer[i], stripBuffer[i + 1], 1);
            }
            if (stripBuffer[i + 2] < TrackCanvas.screenWidth && Tables.edgeMode != 2) {
                graphics.fillRect(stripBuffer[i + 2], stripBuffer[i], TrackCanvas.screenWidth - stripBuffer[i + 2], 1);
            }
        }

        if (Tables.edgeMode > 0) {
            graphics.setColor(0x2B90FF);
            for (int i = 0; i < quadCount; i += 5) {
                if (quadBuffer[i + 1] > 0 && Tables.edgeMode == 1) {
                    graphics.fillRect(0, quadBuffer[i], quadBuffer[i + 1], 1);
                }
                if (quadBuffer[i + 2] < TrackCanvas.screenWidth && Tables.edgeMode == 2) {
                    graphics.fillRect(quadBuffer[i + 2], quadBuffer[i], TrackCanvas.screenWidth - quadBuffer[i + 2], 1);
                }
            }
            for (int i = 0; i < stripCount; i += 3) {
                if (stripBuffer[i + 1] > 0 && Tables.edgeMode == 1) {
                    graphics.fillRect(0, stripBuffer[i], stripBuffer[i + 1], 1);
                }
                if (stripBuffer[i + 2] < TrackCanvas.screenWidth && Tables.edgeMode == 2) {
                    graphics.fillRect(stripBuffer[i + 2], stripBuffer[i], TrackCanvas.screenWidth - stripBuffer[i + 2], 1);
                }
            }
        }




        int startScanline = scrollOffset >> 10;
        screenY -= 0xB; // horizon image sits above the road
        // The image position is in pixels. A second copy drawn 0xB4 pixels to the left fills the
        // gap once the first copy has scrolled right.
        if (startScanline < TrackCanvas.screenWidth) {
            graphics.drawImage(images[7], startScanline, screenY, 0x0);
        }
        if (startScanline > 0) {
            graphics.drawImage(images[7], startScanline - 0xB4, screenY, 0x0);
        }

        // Sky fill
        graphics.setColor(173, 186, 201);

        // Rows 35 to 114 are always filled. The second fill covers from last frame's horizon row
        // to the image top and draws nothing if that height is zero or less.
        if (horizonY < 35) {
            horizonY = 35;
        }
        graphics.fillRect(0, 35, TrackCanvas.screenWidth, 80);
        graphics.fillRect(0, horizonY, TrackCanvas.screenWidth, screenY - horizonY);
        // Kept for the next frame, 10 rows above this frame's horizon image top.
        horizonY = screenY - 0xA;


        // Fill the unset depth slots for the frame.
        fillUnsetSlots(inputValue, roadLeft);

    }

    /**
     * Draws the horizon image tiled horizontally and fills the sky above it.
     *
     * @param graphics Graphics context.
     * @param screenY  Y coordinate of the top of the road.
     */
    public static final void drawHorizon(Graphics graphics, int screenY) {
        // Same scroll and second copy as in render. Here the sky is filled from row 35 down to the
        // image top.
        int startScanline = scrollOffset >> 10;
        screenY -= 0xB;

        if (startScanline < TrackCanvas.screenWidth) {
            graphics.drawImage(images[7], startScanline, screenY, 0x0);
        }

        if (startScanline > 0) {
            graphics.drawImage(images[7], startScanline - 0xB4, screenY, 0x0);
        }

        graphics.setColor(173, 186, 201);
        graphics.fillRect(0, 35, TrackCanvas.screenWidth, screenY - 35);

    }


    /**
     * Fills every unset depth slot with the values of the last set slot before it,
     * or with the given values if none is set yet.
     */
    public static final void fillUnsetSlots(int screenY, int roadX) {

        for (int slot = 0; slot < slotScreenY.length; slot++) {
            if (slotScreenY[slot] != 0x1E240) {
                screenY = slotScreenY[slot];
                roadX = slotRoadX[slot];
            } else {
                slotRoadX[slot] = roadX;
                slotScreenY[slot] = screenY;
            }
        }
    }

    /**
     * Advances to the next curve segment (code == 1) in scanData.
     *
     * Stops at the end-of-track marker (code == 3). Loads segmentStart, segmentEnd,
     * segmentLength and slope from the first curve segment found.
     */
    public static final void advanceSegment() {
        // The first curve code or end marker found is kept in bestIndex; its fields sit at offsets
        // 1 to 3 of the group, and the end marker's zeros leave the road straight.
        int bestIndex = -1;

        int code;
        do {
            code = HorizonRenderer.scanData[HorizonRenderer.segmentIndex];
            if (code == 3 || code == 1) {
                if (bestIndex == -1) {
                    bestIndex = HorizonRenderer.segmentIndex;
                }

                HorizonRenderer.segmentStart = HorizonRenderer.scanData[bestIndex + 2];
                HorizonRenderer.segmentEnd = HorizonRenderer.scanData[bestIndex + 3];
                HorizonRenderer.segmentLength = HorizonRenderer.segmentEnd - HorizonRenderer.segmentStart;
                HorizonRenderer.slope = HorizonRenderer.scanData[bestIndex + 1];
                // The end marker stops the scan without advancing segmentIndex, so later calls
                // stay on it.
                if (code == 3) {
                    break;
                }
            }
            // A curve code also moves segmentIndex past itself, so the next call starts at the
            // following group.
            HorizonRenderer.segmentIndex += 4;

        } while (code != 1);
    }

    /**
     * Advances to the next depth-step segment (code == 2), updating nextStart, rangeLength, and stepSize.
     *
     * On the end-of-track marker (code == 3) nextStart is moved out of reach.
     */
    private static final void seekSegment() {
        int code;
        do {
            code = HorizonRenderer.scanData[HorizonRenderer.seekIndex];
            if (code == 3) {
                // Far beyond any track position, so seekDist stays negative and no further depth
                // step is applied. seekIndex is not advanced, so later calls return here again.
                HorizonRenderer.nextStart = 2147418112;
                return;
            }
            if (code == 2) {
                HorizonRenderer.nextStart = HorizonRenderer.scanData[HorizonRenderer.seekIndex + 2];
                HorizonRenderer.rangeLength = HorizonRenderer.scanData[HorizonRenderer.seekIndex + 3] - HorizonRenderer.nextStart;
                // Scaled by 128 here; the row loop applies a further << 11 for the full step.
                HorizonRenderer.stepSize = HorizonRenderer.scanData[HorizonRenderer.seekIndex + 1] << 0x7;
            }
            HorizonRenderer.seekIndex += 4;
        } while (code != 2);
    }

    /**
     * Updates the rider drag and the horizon scroll offset each frame.
     *
     * Inside a curve segment the drag follows the curve and the scroll offset moves with it,
     * wrapping at wrapLength. Before the segment starts the drag is zeroed.
     * The drag is then scaled up (more in fast mode) and divided by four.
     *
     * @param r      Rider instance.
     * @param rValue Precomputed curve factor at the current track position.
     */
    public static void updateOffset(Rider r, int rValue) {
        int yOffset = Track.racerPos[0x0] - segmentStart;
        if (yOffset > 0) {
            if (yOffset < segmentLength) {
                if (yOffset <= segmentLength - FRAC_ONE) {
                    Rider.curveDrag = slope * Track.racerVel[0x0];
                } else {
                    Rider.curveDrag = (slope * Track.racerVel[0x0] >> 0xA) * rValue;
                }
                scrollOffset -= Rider.curveDrag >> 0xF;

                // Adding or subtracting wrapLength once keeps the offset in 0 to wrapLength - 1,
                // as long as one frame's move is smaller than wrapLength.
                if (scrollOffset >= wrapLength) {
                    scrollOffset -= wrapLength;
                } else if (scrollOffset < 0x0) {
                    scrollOffset += wrapLength;
                }
            }
        } else {
            Rider.curveDrag = 0x0;
        }

        if (Tables.fastMode) {
            // Example: drag 1024 becomes 1280 and then 320 in fast mode, or 1152 and then 288
            // otherwise.
            Rider.curveDrag += Rider.curveDrag >> 2;
        } else {
            Rider.curveDrag += Rider.curveDrag >> 3;
        }
        Rider.curveDrag >>= 2;
    }

    /**
     * Advances to the next entry pair in {@link #profileTable}, updating nextBound and boundDelta.
     *
     * An entry of -1 is the end-of-profile sentinel.
     */
    public static void nextProfile() {
        if (HorizonRenderer.profileTable[HorizonRenderer.profileIndex] == -1) {
            // profileIndex stays on the -1 entry, so every later call sets the same far boundary.
            HorizonRenderer.nextBound = 16777216;
        } else {
            HorizonRenderer.nextBound = HorizonRenderer.profileTable[HorizonRenderer.profileIndex++];
            // boundDelta is the first entry minus the second. The first pair gives nextBound
            // 0x1800 and boundDelta 0x1800 - 0x3000 = -6144.
            HorizonRenderer.boundDelta = HorizonRenderer.nextBound - HorizonRenderer.profileTable[HorizonRenderer.profileIndex++];
        }
    }

    /**
     * Loads the scan data for the selected track and resets all full-mode state.
     */
    public void load(int trackIndex) {
        HorizonRenderer.scanData = Tables.readScan(trackIndex);
        reset();
        scrollOffset = 0;
        horizonY = 35;
        // Same 1/1024-pixel units as scrollOffset.
        wrapLength = images[7].getWidth() << 10;
    }

    /**
     * Rewinds both segment scanners to the start of the scan data and the profile to its first
     * pair, for a new track or a new lap.
     */
    public void reset() {
        HorizonRenderer.segmentIndex = 0;
        HorizonRenderer.advanceSegment();
        HorizonRenderer.seekIndex = 0;
        HorizonRenderer.seekSegment();
        HorizonRenderer.profileIndex = 0;
        // profileIndex must be 0 before this call so that the first pair is loaded.
        HorizonRenderer.nextProfile();
    }

    /**
     * Draws the road surface with side walls.
     * <p>
     * Each row is projected the same way as in {@link #render}, with the road width
     * varied by world position. Side wall pieces are collected into the left and right
     * buffers, the horizon and sky are drawn according to the current profile
     * boundary, and the collected pieces are then drawn in their palette colours.</p>
     */
    public void renderDetailed(Graphics g, Rider r) {
        int screenY = TrackCanvas.screenHeight;
        int[] leftShadowBuf = Tables.leftQuads;
        int[] rightShadowBuf = Tables.rightQuads;

        for (int i = 0; i < 0x40; i++) {
            slotScreenY[i] = 0x1E240; // reset tracking for all depth slots
        }

        // Horizontal origin of the road for this frame and its per-depth drift.
        int originX = (TrackCanvas.screenWidth - 0x100 >> 1) - (Track.racerOffset[0x0] >> 0x11);

        int dxPerScan = ((TrackCanvas.screenWidth - 0x100 >> 1) - originX << 0x10) / FRAC_ONE;
        int worldX = originX << 0x10;
        int outputValue = 0;

        int stripePhase = Track.racerPos[0x0] >> 0x2 & 0xFF;

        int yOffset = segmentEnd - Track.racerPos[0x0] >> 2;
        short rValue;
        if (yOffset > 0 && yOffset < 0x400) {
            rValue = Tables.curveTable[yOffset];
        } else {
            rValue = 0;
        }
        HorizonRenderer.updateOffset(r, rValue);

        int prevRightEdge = 0;
        int currentLeftHighY = TrackCanvas.screenWidth;
        // Depth from which side wall tops count toward stripDepth.
        int boundDist = nextBound - Track.racerPos[0x0];
        // Once the rider passes the second entry of the pair, boundDist = 4095 - (position -
        // second entry), and 4096 units past that entry the next pair is loaded. Example with the
        // first pair: at position 0x3800, boundDist is 4095 - 2048 = 2047.
        if (boundDist < boundDelta) {
            boundDist = 4095 - (boundDelta - boundDist);
            if (boundDist < 0) {
                HorizonRenderer.nextProfile();
                // 10000 exceeds any depth below 4096, so no wall top counts toward stripDepth this
                // frame.
                boundDist = 10000;
            }
        }
        int stripDepth = 500;
        int depthFixed = 0;
        int roadLeft;

        do {
            int stripSize = 0;
            int depth = depthFixed >> 16;
            int tileIndex = depth >> 6;
            int curWorld = Track.racerPos[0x0] + depth;
            int colPos = worldX + depth * dxPerScan;
            yOffset = Track.racerPos[0x0] - segmentStart;
            if (yOffset > 0) {
                if (yOffset <= segmentLength - FRAC_ONE) {
                    colPos += (depth >> 0x2) * (slope * Tables.curveTable[depth >> 0x2]);
                } else if (yOffset > segmentLength) {
                    HorizonRenderer.advanceSegment();
                } else {
                    colPos += (depth >> 0x2) * (slope * Tables.curveTable[depth >> 0x2] * rValue >> 0xA);
                }
            } else {
                int yOffset1 = curWorld - segmentStart;
                if (yOffset1 > 0) {
                    colPos += (depth >> 0x2) * (slope * Tables.curveTable[yOffset1 >> 0x2]);
                }
            }

            roadLeft = colPos >> 16;
            int wX = Track.racerPos[0x0] + depth;
            // A new shift applies every 512 units. Bit 0x200 is also the low bit of the table
            // index, so even entries widen and odd entries narrow the road, by at most 1568 * 511
            // >> 17 = 6 pixels.
            int shift = shiftTable[wX >> 0x9 & 0x7];
            int roadHalfW = depth * PITCH_SCALE >> 16;
            int roadOffset;
            if ((wX & 0x200) == 0) {
                roadOffset = roadHalfW + (PITCH_SCALE * (wX & 0x1FF) >> shift);
            } else {
                roadOffset = roadHalfW - (PITCH_SCALE * (wX & 0x1FF) >> shift);
            }

            int screenRightX = roadLeft + 0xEC - roadOffset;
            int screenLeftX = roadOffset + (roadLeft + 0x14);

            // Road rows are drawn directly here rather than batched as in render.
            g.setColor(0x808080);
            g.fillRect(screenLeftX, screenY, screenRightX - screenLeftX, 1);

            if ((Tables.curveTable[depth >> 0x2] + stripePhase & 0x80) == 0) {
                stripSize = 0x50 - tileIndex >> 4; // centre stripe width
                g.setColor(0xFFFFFF);
                g.fillRect(screenLeftX + screenRightX - stripSize >> 1, screenY, stripSize, 1);
            }

            slotRoadX[tileIndex] = roadLeft;
            slotScreenY[tileIndex] = screenY;
            // Example: depth 0 gives 137 pixels and depth 4095 gives 9.
            stripSize = 4400 - depth >> 5; // side wall height, taller for nearer rows
            // A wall piece is recorded only where this row's edge lies beyond the previous piece,
            // and it covers just the new span from prevRightEdge to the edge.
            if (screenLeftX > 0 && screenLeftX > prevRightEdge) {
                // Keeps the highest wall top at or beyond the boundary depth; 500 means none has
                // been found.
                if (stripDepth > screenY - stripSize && boundDist <= depth) {
                    stripDepth = screenY - stripSize;
                }

                // Six ints per piece: x, top y, width, height, palette index, depth. shift - 17
                // maps shifts 17 to 20 onto palette entries 0 to 3.
                leftShadowBuf[ridgeCount++] = prevRightEdge;
                leftShadowBuf[ridgeCount++] = screenY - stripSize;
                leftShadowBuf[ridgeCount++] = screenLeftX - prevRightEdge;
                leftShadowBuf[ridgeCount++] = stripSize + 1;
                leftShadowBuf[ridgeCount++] = shift - 17;
                leftShadowBuf[ridgeCount++] = depth;
                prevRightEdge = screenLeftX;
            }

            // Mirror of the left side: currentLeftHighY starts at the screen width and moves left.
            if (screenRightX < TrackCanvas.screenWidth && currentLeftHighY > screenRightX) {
                if (stripDepth > screenY - stripSize && boundDist <= depth) {
                    stripDepth = screenY - stripSize;
                }

                rightShadowBuf[edgeCount++] = screenRightX;
                rightShadowBuf[edgeCount++] = screenY - stripSize;
                rightShadowBuf[edgeCount++] = currentLeftHighY - screenRightX;
                rightShadowBuf[edgeCount++] = stripSize + 1;
                rightShadowBuf[edgeCount++] = shift - 17;
                rightShadowBuf[edgeCount++] = depth;
                currentLeftHighY = screenRightX;
            }

            screenY--;

            int seekDist = curWorld - nextStart;
            if (seekDist > 0) {
                if (seekDist < FRAC_ONE || seekDist > rangeLength - FRAC_ONE) {
                    if (seekDist < FRAC_ONE) {
                        outputValue = stepSize * Tables.curveTable[seekDist >> 2];
                    } else if (seekDist < rangeLength) {
                        outputValue = stepSize * Tables.curveTable[rangeLength - seekDist >> 2];
                    } else if (Track.racerPos[0x0] > rangeLength + nextStart) {
                        outputValue = 0x0;
                        HorizonRenderer.seekSegment();
                    } else {
                        outputValue = 0x0;
                    }
                } else {
                    outputValue = stepSize << 11;
                }
            } else {
                outputValue = 0x0;
            }

            depthFixed += outputValue + HALF_STEP;
        } while (depthFixed < MAX_STEP);


        // Sky, horizon and far wall depending on the distance to the profile boundary.
        int toBound = nextBound - Track.racerPos[0x0];
        // More than 4095 units before the boundary, only the horizon and sky are drawn.
        if (toBound > 4095) {
            HorizonRenderer.drawHorizon(g, screenY);
        } else if (toBound < boundDelta) {
            HorizonRenderer.drawHorizon(g, screenY);
            if (stripDepth == 500) {
                // ridgeCount - 5 is the top y of the last recorded left piece, offset 1 of its six
                // ints.
                stripDepth = leftShadowBuf[ridgeCount - 5];
            }
            g.setColor(palette[0]);
            g.fillRect(0, 0x24, TrackCanvas.screenWidth, stripDepth - 0x24);
        } else {
            if (toBound <= 0) {
                // At or past the boundary the far wall starts at row 36 and the horizon is not
                // drawn.
                stripDepth = 0x24;
            } else {
                HorizonRenderer.drawHorizon(g, screenY);
            }

            int farEdgeY;
            // farEdgeY is the lower of the two last piece tops; a side with no pieces is left out.
            if (edgeCount == 0) {
                farEdgeY = leftShadowBuf[ridgeCount - 5];
            } else if (ridgeCount == 0) {
                farEdgeY = rightShadowBuf[edgeCount - 5];
            } else if (leftShadowBuf[ridgeCount - 5] > rightShadowBuf[edgeCount - 5]) {
                farEdgeY = leftShadowBuf[ridgeCount - 5];
            } else {
                farEdgeY = rightShadowBuf[edgeCount - 5];
            }

            g.setColor(palette[0]);
            g.fillRect(leftShadowBuf[0], stripDepth, rightShadowBuf[0] - leftShadowBuf[0], farEdgeY - stripDepth);
            g.setColor(0);
            // Black fills the gap between the innermost left and right pieces, from farEdgeY down
            // to the last row.
            g.fillRect(prevRightEdge, farEdgeY, currentLeftHighY - prevRightEdge, screenY - farEdgeY + 1);

            if (toBound > 0) {
                // toBound is 1 to 4095 here, so the index runs from 1023 down to 0.
                int bandHeight = 0x4 + (Tables.curveTable[1023 - (toBound >> 2)] >> 3);
                g.setColor(palette[2]);
                g.fillRect(0, stripDepth - bandHeight, TrackCanvas.screenWidth, bandHeight);
            }
        }

        // Starts at 0, which no palette entry equals, so the first piece always sets its colour.
        // Shared by both loops so repeated setColor calls are skipped.
        int currentColor = 0;
        for (int idx = 0; idx < ridgeCount; idx += 6) {
            if (currentColor != palette[leftShadowBuf[idx + 4]]) {
                g.setColor(currentColor = palette[leftShadowBuf[idx + 4]]);
            }
            g.fillRect(leftShadowBuf[idx], leftShadowBuf[idx + 1], leftShadowBuf[idx + 2], leftShadowBuf[idx + 3]);
        }

        for (int idx = 0; idx < edgeCount; idx += 6) {
            if (currentColor != palette[rightShadowBuf[idx + 4]]) {
                g.setColor(currentColor = palette[rightShadowBuf[idx + 4]]);
            }
            g.fillRect(rightShadowBuf[idx], rightShadowBuf[idx + 1], rightShadowBuf[idx + 2], rightShadowBuf[idx + 3]);
        }

        // Cleared only after the reads above, which use the last pieces of this frame.
        ridgeCount = edgeCount = 0;
        // Slot 0 is always written by the first row at depth 0, so every unset slot copies the
        // nearest set slot before it.
        HorizonRenderer.fillUnsetSlots(depthFixed, roadLeft);

    }
}
