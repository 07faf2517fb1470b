/*
 * Drives a practice race from start to finish through Handset key presses and frames, and checks
 * the static state of GameMenu and Tables after each step. chooseTrack boots and presses SELECT
 * three times to reach the track screen, and every test starts from there. The tests expect cash
 * to be 100 after boot. They cover the wrapping track carousel, the betting screen's stake limits,
 * and how a bet that is won, lost or cancelled changes cash and the result text.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class PracticeTest {
    /** Main menu to the Choose Track screen of a practice race, with character 0. */
    static void chooseTrack() throws Exception {
        Handset.boot();
        Handset.press(Handset.SELECT, Handset.SELECT, Handset.SELECT);
        assertEquals(Handset.TRACK, GameMenu.screenState);
    }

    @Test
    public void betOnATrackRaceItAndCollectTheResult() throws Exception {
        chooseTrack();
        // LEFT from the first track wraps to the last one, index 8. The three RIGHT presses then
        // go 8 → 0 → 1 → 2, so the carousel wraps in both directions.
        Handset.press(Handset.LEFT);
        assertEquals(8, GameMenu.trackIndex);
        Handset.press(Handset.RIGHT, Handset.RIGHT, Handset.RIGHT);
        assertEquals(2, GameMenu.trackIndex);
        Handset.frame();
        Handset.press(Handset.SELECT);
        assertEquals(Handset.BETTING, GameMenu.screenState);
        // Digits build the stake in decimal, so 2 then 5 gives 25. SELECT takes the stake from
        // cash straight away: 100 − 25 = 75.
        Handset.press('2', '5', Handset.SELECT);
        assertEquals(75, GameMenu.cash);
        Handset.loadRace();
        assertEquals(0x7FFFF, Tables.trackLength);
        Handset.finishRace();
        assertEquals(Handset.RACE_COMPLETE, GameMenu.screenState);
        String result = Handset.text().replace('\n', ' ');
        assertTrue(result, result.startsWith("You won your bet! You get $25"));
        assertTrue(result.contains("Time: " + TrackCanvas.formatTime(Rider.finishTime)));
        assertTrue(result.contains("Best Run: "));
        // A won bet returns the stake plus the same again (75 + 25 + 25 = 125), even though the
        // message names only the $25 winnings.
        assertEquals(125, GameMenu.cash);
        Handset.awaitSave();
        // The saved record is '~'-separated text, and cash is its first field.
        assertTrue(new String(Handset.saved()).startsWith("125~"));
        Handset.press(Handset.SELECT);
        assertEquals(Handset.RACE_MENU, GameMenu.screenState);
    }

    @Test
    public void stakeIsCappedAtFiftyAndCashAndZeroCancelsTheBet() throws Exception {
        chooseTrack();
        GameMenu.cash = 30;
        // The test expects a digit that would take the stake past cash to be ignored rather than
        // clamped, so the stake stays at 4.
        Handset.press(Handset.SELECT, '0', '4', '7');
        assertEquals("a leading 0 is dropped and 47 is over cash", 4, Handset.number("betAmount"));
        GameMenu.cash = 100;
        // With cash back at 100, 7 makes 47. Then 3 would make 473, which is over the $50 cap, so
        // it is refused.
        Handset.press('7', '3');
        assertEquals(47, Handset.number("betAmount"));
        // SOFT_LEFT clears the stake to 0. Confirming a zero stake places no bet, so betIndex
        // stays −1 and cash is unchanged.
        Handset.press(Handset.SOFT_LEFT);
        assertEquals(0, Handset.number("betAmount"));
        Handset.press(Handset.SELECT);
        assertEquals(-1, GameMenu.betIndex);
        assertEquals(100, GameMenu.cash);
        Handset.loadRace();
        Handset.finishRace();
        // With no bet, the result text opens with a blank line instead of a win or loss message.
        assertTrue(Handset.text().startsWith(" \nTime: "));
        assertEquals(100, GameMenu.cash);
    }

    @Test
    public void lostBetKeepsTheStakeAndNoBetIsOfferedAtTenDollars() throws Exception {
        chooseTrack();
        Handset.press(Handset.SELECT, '5', '0', Handset.SELECT);
        Handset.loadRace();
        // Setting the lap count of the racer at betIndex + 1 beyond lapCount is what turns this
        // race into a lost bet.
        Track.racerLap[GameMenu.betIndex + 1] = (byte) (Tables.lapCount + 1);
        Handset.finishRace();
        assertTrue(Handset.text().replace('\n', ' ').startsWith("You lost your bet. You hand over $50"));
        // A lost bet refunds nothing, because the stake was already taken when it was placed.
        assertEquals(50, GameMenu.cash);
        GameMenu.cash = 10;
        // The first SELECT returns to the race menu, as in the first test. With only 10 in cash,
        // the next two are expected to end on state 170 rather than on BETTING.
        Handset.press(Handset.SELECT, Handset.SELECT, Handset.SELECT);
        assertEquals(170, GameMenu.screenState);
    }
}
