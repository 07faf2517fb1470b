import javax.microedition.lcdui.Graphics;

public class Tables {

    /**
     * trigTable[k] is 1023 - 1023 * cos(k * 90 / 1024 degrees), so 0x3ff - trigTable[0x3ff - a]
     * is the sine and 0x3ff - trigTable[a] the cosine of a quarter-circle angle a.
     */
    public static final short[] trigTable = new short[1024];

    /**
     * Easing ramp from 0 at index 0 to 1024 at index 1023, read as a fraction of 1024.
     */
    public static final short[] curveTable = new short[1024];

    /**
     * cos and sin of one table step (90 / 1024 degrees) in 2.30 fixed point.
     */
    private static final long STEP_COS = 1073740561L;
    private static final long STEP_SIN = 1647099L;

    /**
     * Lap length of the loaded track as a mask, one less than a power of two.
     */
    public static int trackLength;
    public static int lapCount;
    /**
     * 0 none, 1 left, 2 right: the verge painted as water.
     */
    public static int edgeMode;
    /**
     * Bit 1 walls off the left and bit 2 the right beyond 86 px.
     */
    public static int steerFlags;
    public static boolean fastMode;
    public static boolean overlayVisible;

    /**
     * Wall pieces of renderDetailed: six ints per piece, at most one piece per row and side, and
     * at most 32 rows while every depth step of track 8 is zero or more.
     */
    public static final int[] leftQuads = new int[6 * 32];
    public static final int[] rightQuads = new int[6 * 32];

    /**
     * One entry per track, indexing GameStrings.weatherNames: 0 dry, 1 wet, 2 variable (rain on
     * the second half of each lap). Track 8 is drawn without drawScenery, so it is never variable.
     */
    public static final byte[] trackWeather = {0, 2, 0, 0, 1, 0, 1, 2, 0};

    /**
     * Per track: trackLength, lapCount, edgeMode, steerFlags and fastMode (1 for on).
     */
    private static final int[][] trackSettings = {
        {0x3FFFF, 3, 0, 0, 1},
        {0x3FFFF, 3, 0, 0, 0},
        {0x7FFFF, 2, 2, 2, 0},
        {0x3FFFF, 3, 1, 1, 0},
        {0x3FFFF, 3, 0, 0, 0},
        {0x7FFFF, 2, 2, 2, 0},
        {0x3FFFF, 3, 0, 0, 0},
        {0x3FFFF, 3, 0, 0, 1},
        {0x7FFFF, 2, 0, 3, 0}
    };

    /**
     * Per track, groups of four ints in track order: code, amount, start, end. Code 1 is a curve
     * whose amount is its slope (positive bends right), code 2 a depth step whose amount is added
     * per row (at least -16, so a frame stays within 64 rows) and code 3 the end of the track.
     */
    private static final int[][] scanTables = {
        {1, 1, 0x08000, 0x10000, 2, -8, 0x12000, 0x18000, 1, -1, 0x18000, 0x22000,
            2, 6, 0x24000, 0x29000, 1, 2, 0x2A000, 0x30000, 1, 3, 0x34000, 0x38000,
            1, -2, 0x3A000, 0x3E000, 3, 0, 0, 0},
        {2, -16, 0x04000, 0x0A000, 1, 2, 0x06000, 0x0C000, 2, 10, 0x0D000, 0x12000,
            1, -3, 0x10000, 0x14000, 1, 2, 0x17000, 0x1C000, 2, -12, 0x1C000, 0x24000,
            1, -2, 0x22000, 0x28000, 1, 4, 0x2E000, 0x32000, 2, 8, 0x30000, 0x36000,
            1, -1, 0x36000, 0x3C000, 3, 0, 0, 0},
        {1, -2, 0x08000, 0x10000, 2, -10, 0x0C000, 0x14000, 1, 3, 0x16000, 0x1B000,
            1, -1, 0x20000, 0x2C000, 2, 12, 0x24000, 0x2A000, 1, 2, 0x32000, 0x38000,
            1, -3, 0x3E000, 0x43000, 2, -14, 0x44000, 0x4E000, 1, 1, 0x48000, 0x54000,
            1, -2, 0x5A000, 0x60000, 1, 4, 0x66000, 0x6A000, 2, 6, 0x6C000, 0x74000,
            1, -1, 0x70000, 0x7A000, 3, 0, 0, 0},
        {1, 3, 0x05000, 0x09000, 1, -2, 0x0E000, 0x15000, 2, -12, 0x10000, 0x18000,
            1, 2, 0x1A000, 0x20000, 1, -4, 0x24000, 0x28000, 2, 10, 0x2A000, 0x30000,
            1, 1, 0x2C000, 0x34000, 1, -2, 0x38000, 0x3D000, 3, 0, 0, 0},
        {1, -1, 0x06000, 0x10000, 2, -6, 0x0A000, 0x12000, 1, 2, 0x14000, 0x1A000,
            1, -3, 0x20000, 0x25000, 1, 1, 0x28000, 0x30000, 2, 4, 0x2C000, 0x33000,
            1, -2, 0x34000, 0x3A000, 3, 0, 0, 0},
        {1, 2, 0x06000, 0x0D000, 2, -14, 0x0E000, 0x18000, 1, -3, 0x12000, 0x16000,
            1, 1, 0x1C000, 0x26000, 2, 8, 0x28000, 0x2E000, 1, -2, 0x2C000, 0x33000,
            1, 4, 0x38000, 0x3C000, 1, -1, 0x42000, 0x4C000, 2, -10, 0x44000, 0x50000,
            1, 3, 0x52000, 0x57000, 1, -2, 0x5C000, 0x64000, 2, 12, 0x66000, 0x6C000,
            1, 2, 0x6A000, 0x72000, 1, -4, 0x76000, 0x7A000, 3, 0, 0, 0},
        {1, 1, 0x08000, 0x12000, 2, 4, 0x14000, 0x1A000, 1, -2, 0x18000, 0x1E000,
            1, 3, 0x24000, 0x28000, 1, -1, 0x2E000, 0x38000, 3, 0, 0, 0},
        {1, -1, 0x06000, 0x10000, 2, -8, 0x0A000, 0x13000, 1, 2, 0x16000, 0x1D000,
            1, -2, 0x22000, 0x29000, 2, 10, 0x2A000, 0x2F000, 1, 3, 0x30000, 0x34000,
            1, 1, 0x38000, 0x3E000, 3, 0, 0, 0},
        {1, 2, 0x04000, 0x09000, 1, -3, 0x0C000, 0x10000, 1, 1, 0x12000, 0x1C000,
            2, 8, 0x14000, 0x1B000, 1, -2, 0x20000, 0x26000, 1, 4, 0x2A000, 0x2E000,
            1, -1, 0x32000, 0x3E000, 2, 12, 0x38000, 0x3F000, 1, 3, 0x48000, 0x4C000,
            2, 6, 0x4E000, 0x56000, 1, -2, 0x50000, 0x58000, 1, 2, 0x5C000, 0x62000,
            1, -4, 0x68000, 0x6C000, 1, 1, 0x70000, 0x7A000, 3, 0, 0, 0}
    };

    /**
     * A warning sign stands this many units before each curve with a slope of 3 or more.
     */
    private static final int SIGN_LEAD = 2048;

    public Tables() {
    }

    public static void init() {
        // Rotating (cos, sin) by one step per entry keeps to integers; the error stays far below
        // one table unit over the quarter circle.
        long c = 1L << 30;
        long s = 0;
        for (int k = 0; k < 1024; k++) {
            trigTable[k] = (short) (1023 - ((1023 * c + (1 << 29)) >> 30));
            long next = c * STEP_COS - s * STEP_SIN >> 30;
            s = s * STEP_COS + c * STEP_SIN >> 30;
            c = next;
            // k * k << 10 stays below 2^31 for k up to 1023.
            curveTable[k] = (short) ((k * k << 10) / (1023 * 1023));
        }
    }

    /**
     * Returns the scan data of a track and sets that track's length, laps, sides and weather.
     */
    public static int[] readScan(int trackIndex) {
        int[] settings = trackSettings[trackIndex];
        trackLength = settings[0];
        lapCount = settings[1];
        edgeMode = settings[2];
        steerFlags = settings[3];
        fastMode = settings[4] == 1;
        overlayVisible = trackWeather[trackIndex] == 1;
        return scanTables[trackIndex];
    }

    /**
     * The slope of the loaded track's curve that holds position, or 0 on a straight.
     */
    public static int curveDirection(int position) {
        int[] scan = HorizonRenderer.scanData;
        for (int i = 0; scan[i] != 3; i += 4) {
            if (scan[i] == 1 && position >= scan[i + 2] && position < scan[i + 3]) {
                return scan[i + 1];
            }
        }
        return 0;
    }

    /**
     * Draws a warning sign beside the road ahead of each sharp bend, placed through the depth
     * slots as Track.drawRacers places racers, on the outside of the bend with an arrow pointing
     * into it. Also starts and stops the rain of a variable track.
     */
    public static void drawScenery(Graphics g, HorizonRenderer scene) {
        if (trackWeather[GameMenu.trackIndex] == 2) {
            overlayVisible = Track.racerPos[0] > trackLength >> 1;
        }
        int viewPoint = Track.racerPos[0] - 64 & trackLength;
        int[] scan = HorizonRenderer.scanData;
        for (int i = 0; scan[i] != 3; i += 4) {
            int slope = scan[i + 1];
            if (scan[i] != 1 || Math.abs(slope) < 3) {
                continue;
            }
            int distance = scan[i + 2] - SIGN_LEAD - viewPoint & trackLength;
            if (distance >= 4096) {
                continue;
            }
            int scale = Track.scaleTable[distance >> 5];
            int slot = 1023 - trigTable[1023 - (distance >> 2)] >> 4;
            int dir = slope > 0 ? 1 : -1;
            // 120 px from the centre of the road is just beyond its 108 px half-width.
            int x = HorizonRenderer.slotRoadX[slot] + 128 - (dir * 120 * scale >> 10);
            slot += 3;
            if (slot > 63) {
                slot = 63;
            }
            int y = HorizonRenderer.slotScreenY[slot];
            int size = 3 + (scale >> 6);
            g.setColor(0x505050);
            g.fillRect(x, y - size, 1 + (size >> 3), size);
            g.setColor(0xFFD000);
            g.fillRect(x - (size >> 1), y - 2 * size, size, size);
            g.setColor(0);
            int h = size / 3;
            int cy = y - size - (size >> 1);
            g.fillTriangle(x + dir * h, cy, x - dir * h, cy - h, x - dir * h, cy + h);
        }
    }

    /**
     * Rain over the play area, drifting down with the race clock.
     */
    public static void drawOverlay(Graphics g) {
        int t = (int) (TrackCanvas.now - TrackCanvas.trackStart);
        int height = TrackCanvas.screenHeight - TrackCanvas.HEADER_HEIGHT;
        g.setColor(0xC0D0E0);
        for (int i = 0; i < 40; i++) {
            int x = (i * 67 + (t >> 5)) % TrackCanvas.screenWidth;
            int y = TrackCanvas.HEADER_HEIGHT + (i * 97 + (t >> 1)) % height;
            g.drawLine(x, y, x - 2, y + 6);
        }
    }
}
