/*
 * Drives championships through the menus. It covers starting one at a chosen difficulty, winning a
 * race and resuming into the next track, the ninth race ending the championship with its prize,
 * and forfeiting. The points and ordering rules are also called directly by reflection. Cash is
 * checked as prizes added to the 100 a fresh game starts with.
 */
import static org.junit.Assert.*;

import org.junit.Test;

public class ChampionshipTest {
    /** From the main menu into a new championship at a difficulty, on its first Next Race screen. */
    static void newChampionship(int difficulty) throws Exception {
        // SELECT opens character choice, the second SELECT keeps character 0 and opens the race
        // menu, and DOWN highlights the championship entry. Each later DOWN moves one difficulty
        // level, so difficulty n takes n presses.
        Handset.boot();
        Handset.press(Handset.SELECT, Handset.SELECT, Handset.DOWN, Handset.SELECT);
        assertEquals(Handset.DIFFICULTY, GameMenu.screenState);
        for (int i = 0; i < difficulty; i++) {
            Handset.press(Handset.DOWN);
        }
        Handset.press(Handset.SELECT);
        assertEquals(Handset.TRACK, GameMenu.screenState);
    }

    @Test
    public void winARaceScoreItResumeAndPlayTheNextTrack() throws Exception {
        newChampionship(1);
        assertEquals("Next Race", Handset.get("title"));
        assertEquals(0, GameMenu.trackIndex);
        Handset.press(Handset.SELECT);
        Handset.loadRace();
        Handset.finishRace();
        // Starting 100 plus the 200 paid for first place at difficulty 1.
        assertEquals(300, GameMenu.cash);
        assertTrue(Handset.text().contains("You won!\nYour winnings are $200"));
        Handset.press(Handset.SELECT);
        assertEquals(Handset.STANDINGS, GameMenu.screenState);
        // A win earns 10 points and puts rider 0, the player, first in finishOrder.
        assertEquals(10, Track.racerPoints[0]);
        assertEquals(0, GameMenu.finishOrder[0]);
        Handset.frame();
        Handset.press(Handset.SELECT);
        assertEquals(Handset.RACE_MENU, GameMenu.screenState);
        assertEquals("Resume Champ", ((String[]) Handset.get("menuItems"))[1]);
        // Resuming moves on to track 1, the next race of the championship.
        Handset.press(Handset.SELECT);
        assertEquals(1, GameMenu.trackIndex);
        assertEquals(Handset.TRACK, GameMenu.screenState);
    }

    @Test
    public void ninthRaceEndsTheChampionshipWithItsPrize() throws Exception {
        newChampionship(2);
        // raceNumber 8 with track 8 makes this the ninth race, so finishing it ends the
        // championship.
        Handset.set("raceNumber", Integer.valueOf(8));
        GameMenu.trackIndex = 8;
        Handset.press(Handset.SELECT);
        Handset.loadRace();
        Handset.finishRace();
        Handset.press(Handset.SELECT, Handset.SELECT);
        assertEquals(Handset.CHAMPIONSHIP_OVER, GameMenu.screenState);
        assertEquals("You won!\nYour winnings are $1200\n", Handset.text());
        // The starting 100, 300 for winning a race at difficulty 2, and the 1200 championship
        // prize. raceNumber -1 marks that no championship is running.
        assertEquals(100 + 300 + 1200, GameMenu.cash);
        assertEquals(-1, Handset.number("raceNumber"));
        Handset.press(Handset.SELECT);
        assertEquals(Handset.MAIN_MENU, GameMenu.screenState);
    }

    @Test
    public void forfeitingARacePutsThePlayerLastAndForfeitChampEndsIt() throws Exception {
        newChampionship(0);
        Handset.press(Handset.SELECT);
        Handset.loadRace();
        // One race frame with SOFT_LEFT held opens the pause menu, and UP then SELECT picks
        // forfeit.
        Handset.hold(Handset.SOFT_LEFT, 1);
        Handset.press(Handset.UP, Handset.SELECT);
        assertEquals(Handset.STANDINGS, GameMenu.screenState);
        // A forfeited player is placed 7th of seven with no points, yet the race still counts in
        // raceNumber.
        assertEquals(7, Track.racerPlace[0]);
        assertEquals(0, Track.racerPoints[0]);
        assertEquals(1, Handset.number("raceNumber"));
        // SELECT leaves the standings, and DOWN then SELECT ends the championship. This puts back
        // the plain Championship label.
        Handset.press(Handset.SELECT, Handset.DOWN, Handset.SELECT);
        assertEquals(-1, Handset.number("raceNumber"));
        assertEquals("Championship", ((String[]) Handset.get("menuItems"))[1]);
    }

    @Test
    public void pointsGoToTheFirstFivePlacesAndOrderBreaksTiesByRider() throws Exception {
        Handset.boot();
        // racerPlace 7 - i puts rider 6 first and rider 0 last. Places 1 to 5 earn 10, 8, 6, 4 and
        // 2, and places 6 and 7 earn nothing.
        for (int i = 0; i < 7; i++) {
            Track.racerPoints[i] = 0;
            Track.racerPlace[i] = (byte) (7 - i);
        }
        Handset.call("updateStandings");
        assertArrayEquals(new int[] {0, 0, 2, 4, 6, 8, 10}, Track.racerPoints);
        // Raising rider 2 to 4 ties it with rider 3, and rider 2 comes first. Riders 0 and 1 tie
        // on 0 in the same way, so ties go to the lower rider index.
        Track.racerPoints[2] = 4;
        Handset.call("computeRaceOrder");
        assertArrayEquals(new int[] {6, 5, 4, 2, 3, 0, 1}, GameMenu.finishOrder);
    }

    @Test
    public void raceAndChampionshipPrizesFollowPlaceAndDifficulty() throws Exception {
        newChampionship(2);
        Handset.press(Handset.SELECT);
        Handset.loadRace();
        // Riders 1 and 2 are marked past the last lap so that they are ahead, which leaves the
        // player third for a 60 prize at difficulty 2.
        for (int i = 1; i < 3; i++) {
            Track.racerLap[i] = (byte) (Tables.lapCount + 1);
        }
        Handset.finishRace();
        assertEquals(3, Track.racerPlace[0]);
        assertEquals(100 + 60, GameMenu.cash);
        // Riders 1 to 6 get 9 down to 4 points and rider 0 gets 3, the fewest, so the player ends
        // 7th and cash stays at 160. raceNumber 9 makes leaving the standings end the
        // championship.
        for (int i = 0; i < 7; i++) {
            Track.racerPoints[i] = 10 - i;
        }
        Track.racerPoints[0] = 3;
        Handset.set("raceNumber", Integer.valueOf(9));
        Handset.press(Handset.SELECT, Handset.SELECT);
        assertEquals(Handset.CHAMPIONSHIP_OVER, GameMenu.screenState);
        assertTrue(Handset.text().startsWith("You finished 7th"));
        assertEquals(160, GameMenu.cash);
    }
}
