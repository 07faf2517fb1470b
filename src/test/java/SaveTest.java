/*
 * Checks the save record kept in the RecordStore named ducatiextreme. The first test sets every
 * saved field, using GameMenu statics and Handset's by-name get and set, triggers a save from the
 * menu and waits for it. It then clears some fields and constructs a new GameMenu to read the
 * record back. The second test writes hand-made records and checks that loading keeps the fields
 * read before a bad one and uses defaults for the rest.
 */
import static org.junit.Assert.*;

import javax.microedition.rms.RecordStore;

import org.junit.Test;

public class SaveTest {
    /**
     * Replaces the whole store with one record holding data. If no store exists yet, the delete
     * throws, and that exception is ignored.
     */
    static void record(String data) throws Exception {
        try {
            RecordStore.deleteRecordStore("ducatiextreme");
        } catch (Exception e) {
        }
        RecordStore store = RecordStore.openRecordStore("ducatiextreme", true);
        store.addRecord(data.getBytes(), 0, data.length());
        store.closeRecordStore();
    }

    @Test
    public void everySavedFieldComesBackAfterARestart() throws Exception {
        Handset.boot();
        GameMenu.cash = 1234;
        GameMenu.selectedCharacter = 3;
        GameMenu.difficulty = 2;
        GameMenu.bonusFlag = true;
        Handset.set("soundOn", Boolean.FALSE);
        Handset.set("ownedBike", Integer.valueOf(4));
        Handset.set("bikeSlot", Integer.valueOf(2));
        Handset.set("raceNumber", Integer.valueOf(4));
        int[] parts = (int[]) Handset.get("installedParts");
        parts[0] = 1;
        parts[1] = 2;
        parts[3] = 2;
        Rider.wear[2] = 3 << 16;
        ((int[]) Handset.get("bestRunTimes"))[5] = 48120;
        ((int[]) Handset.get("bestRaceTimes"))[5] = 150000;
        for (int i = 0; i < 7; i++) {
            Track.racerPoints[i] = 2 * i;
            Track.racerVel[i] = 120 + i;
        }
        // This key sequence from the menu is expected to write the save, and awaitSave waits until
        // it has been stored.
        Handset.press(Handset.DOWN, Handset.SELECT, Handset.SOFT_LEFT);
        Handset.awaitSave();

        GameMenu.cash = 0;
        GameMenu.selectedCharacter = 0;
        GameMenu.bonusFlag = false;
        Handset.set("soundOn", Boolean.TRUE);
        for (int i = 0; i < 7; i++) {
            Track.racerPoints[i] = 0;
        }
        // Constructing GameMenu reads the record back into the static fields.
        new GameMenu();
        assertEquals(1234, GameMenu.cash);
        assertEquals(3, GameMenu.selectedCharacter);
        assertEquals(2, GameMenu.difficulty);
        assertTrue(GameMenu.bonusFlag);
        assertFalse((Boolean) Handset.get("soundOn"));
        assertEquals(4, Handset.number("ownedBike"));
        assertEquals(2, Handset.number("bikeSlot"));
        assertEquals(4, Handset.number("raceNumber"));
        assertArrayEquals(new int[] {1, 2, 0, 2}, (int[]) Handset.get("installedParts"));
        assertEquals(3 << 16, Rider.wear[2]);
        assertEquals(48120, ((int[]) Handset.get("bestRunTimes"))[5]);
        assertEquals(150000, ((int[]) Handset.get("bestRaceTimes"))[5]);
        assertEquals(12, Track.racerPoints[6]);
        assertEquals(126, Track.racerVel[6]);
        // enginePower is rebuilt from the bike, engine and installed parts (172 + 0 + 2 + 3 =
        // 177). bikeCost is rebuilt from their prices (4000 + 1200 + 100 + 300 = 5600).
        assertEquals("bike, engine and parts rebuilt", 172 + 0 + 2 + 3, Rider.enginePower);
        assertEquals(4000 + 1200 + 100 + 300, Handset.number("bikeCost"));
        // These fields are static, so soundOn is set back to true to keep later tests in the same
        // JVM from starting with sound off.
        Handset.set("soundOn", Boolean.TRUE);
    }

    @Test
    public void aShortOrBrokenRecordFallsBackToAFreshGame() throws Exception {
        Handset.boot();
        // A record holding only one field is expected to give a fresh game: cash 100 and no
        // character chosen.
        record("7");
        new GameMenu();
        assertEquals(100, GameMenu.cash);
        assertEquals(-1, GameMenu.selectedCharacter);
        // In 250~x~0, cash is read as 250. The x field cannot be read as a number, so the later
        // fields, including character and bike, keep their defaults.
        record("250~x~0");
        new GameMenu();
        assertEquals("fields before the fault are kept", 250, GameMenu.cash);
        assertEquals(-1, GameMenu.selectedCharacter);
        assertEquals(0, Handset.number("ownedBike"));
        // The record has four leading fields, then 20 pairs of zero fields, and ends with ~9. The
        // test expects character 2 from it and raceNumber reset to −1.
        StringBuffer ended = new StringBuffer("90~32~0~0");
        for (int i = 0; i < 4 + 9 + 7; i++) {
            ended.append("~0~0");
        }
        record(ended.append("~9").toString());
        new GameMenu();
        assertEquals(2, GameMenu.selectedCharacter);
        assertEquals("a finished championship is not resumed", -1, Handset.number("raceNumber"));
    }
}
