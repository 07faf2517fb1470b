/*
 * Checks the static data tables: the scan data of all nine tracks, the curve-slope lookup, and the
 * trig and curve tables built by Tables.init. Tables.readScan returns a track's scan array and
 * also loads that track's values into statics such as trackLength, lapCount and steerFlags.
 * Asserts made after a call therefore read that track's values.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class TablesTest {
    @Test
    public void everyTrackIsWellFormed() {
        for (int track = 0; track < 9; track++) {
            int[] scan = Tables.readScan(track);
            String name = GameStrings.trackData[track][0];
            // trackLength must be one less than a power of two. For example, 0x7FFFF + 1 = 0x80000
            // shares no bits with 0x7FFFF.
            assertEquals(name, 0, (Tables.trackLength + 1) & Tables.trackLength);
            assertTrue(name, Tables.lapCount > 0);
            assertTrue(name, Tables.trackWeather[track] >= 0 && Tables.trackWeather[track] < GameStrings.weatherNames.length);
            // Scan data is made of four-int groups (code, amount, start, end), and the last group
            // has code 3.
            assertEquals(name, 0, scan.length % 4);
            assertEquals(name, 3, scan[scan.length - 4]);
            int curveEnd = 0, stepEnd = 0;
            for (int i = 0; i < scan.length - 4; i += 4) {
                int code = scan[i], amount = scan[i + 1], start = scan[i + 2], end = scan[i + 3];
                assertTrue(name, end < Tables.trackLength);
                if (code == 1) {
                    // Curve groups (code 1) must not overlap, must span more than 4096, and must
                    // have a nonzero amount. Every other group must be code 2, likewise in order,
                    // spanning more than 8192, with an amount of at least −16 (at least 0 on track
                    // 8).
                    assertTrue(name, start >= curveEnd && end - start > 4096 && amount != 0);
                    curveEnd = end;
                } else {
                    assertEquals(name, 2, code);
                    assertTrue(name, start >= stepEnd && end - start > 8192 && amount >= (track == 8 ? 0 : -16));
                    stepEnd = end;
                }
            }
        }
        // After the loop, the statics hold track 8's values.
        assertEquals(3, Tables.steerFlags);
        assertTrue(Tables.trackLength > 0x77400);
        Tables.readScan(2);
        assertEquals(Tables.edgeMode, Tables.steerFlags);
    }

    @Test
    public void curveDirectionIsTheSlopeOfTheCurveUnderAPosition() {
        HorizonRenderer.scanData = Tables.readScan(3);
        // The boundaries at 0x05000 and 0x28000 are checked one unit on either side, so the slope
        // must change exactly at those scan positions.
        assertEquals(0, Tables.curveDirection(0x04FFF));
        assertEquals(3, Tables.curveDirection(0x05000));
        assertEquals(-4, Tables.curveDirection(0x27FFF));
        assertEquals(0, Tables.curveDirection(0x28000));
    }

    @Test
    public void trigAndCurveTablesHoldQuarterWavesAndARamp() {
        Tables.init();
        assertEquals(0, Tables.trigTable[0]);
        // Values are read as 0x3ff minus an entry. Index 0 gives the peak of 1023, and the other
        // checks allow a difference of 1.
        assertEquals("sin 45", 723, 0x3ff - Tables.trigTable[0x3ff - 512], 1);
        assertEquals("sin 90", 1023, 0x3ff - Tables.trigTable[0], 0);
        assertEquals("cos 60", 512, 0x3ff - Tables.trigTable[683], 1);
        assertEquals(0, Tables.curveTable[0]);
        assertEquals(1024, Tables.curveTable[1023]);
        // Both tables must never decrease across all 1024 entries.
        for (int i = 1; i < 1024; i++) {
            assertTrue(Tables.curveTable[i] >= Tables.curveTable[i - 1]);
            assertTrue(Tables.trigTable[i] >= Tables.trigTable[i - 1]);
        }
    }
}
