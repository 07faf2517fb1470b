/*
 * Runs every screen outside the race itself for a MIDP canvas game: the timed intro and exit
 * sequences, the main, options and pause menus, help and about text, rider choice, the race and
 * championship flow, the bike, part and repair shop, betting, race results, championship standings
 * and the saved progress. All state is static and shared. setState switches screenState and
 * rebuilds menuItems, title, textLines and the selection; paintState draws the current screen from
 * those fields; handleKey reacts to input by changing them and calling setState again. updateFrame
 * paints one frame and reports through its return value when a race should start or when the exit
 * sequence has ended, while finishRace and openPauseMenu bring control back here from a race.
 * saveGame writes progress as one '~'-joined text record, and loadSave reads it back field by
 * field and rebuilds the bike's stats from the installed items.
 */
import java.util.Random;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.rms.RecordStore;

public class GameMenu {

    /**
     * Pieces of the animated splash, loaded by drawSplash when entry 0 is null. Entries 2 and 3
     * are loaded only for the exit splash, and all four are set to null when intro steps 0 and 7
     * end so their memory can be reclaimed.
     */
    public static Image[] scrollImages;

    /**
     * Becomes true once the scrolling text of intro step 1 or 6 has moved far enough; paintState
     * then holds the screen for two seconds before the next step.
     */
    public static boolean textScrolled;
    /**
     * These images are loaded and drawn within a single intro step and then set back to null, so
     * each one is held only briefly.
     */
    public static Image splashImage;
    public static Image logoImage;
    public static boolean bonusFlag;
    /**
     * Created once by the constructor; musicReady keeps later constructions from making a second
     * player. If creation fails, music stays null, and playMusic and stopMusic swallow the
     * resulting exception, so the game simply runs silent.
     */
    private static Player music;
    private static boolean musicReady;
    /**
     * Full trade-in value in percent; each whole wear unit takes one percent off the sell value of
     * a part or engine.
     */
    public static final byte maxPercent;
    public static final int goldColor;
    public static final int darkRedColor;
    public static final int borderColor;
    public static final int highlightColor;
    public static final int shadowColor;
    /**
     * iconOffset serves as the vertical gap on the logo screen, the x of the standings rider icon
     * and the width of the splash slice. buttonMargin sets the sprite spacing on the rider screen
     * and the size of the scroll arrows. scrollStep is the height of the splash strip band.
     */
    public static final byte iconOffset, buttonMargin, scrollStep;
    /**
     * Left edge of the moving splash slice; on scroll-in it starts at the screen width and moves
     * one pixel left every 16 ms.
     */
    public static int splashX;
    /**
     * Screen layout set by the constructor from the font height: a header band at the top, an
     * equal footer band starting at footerY, the content area between them, and centerY halfway
     * down that area.
     */
    public static int headerHeight, contentHeight, footerY, centerY;
    /**
     * finishOrder lists rider numbers by championship points with the leader in slot 0; rider 0 is
     * the player. pointsGained holds what each rider earned in the last scored race and is shown
     * as (+n) on the standings.
     */
    public static final int[] finishOrder, pointsGained;
    /**
     * playerPlace is the player's slot in finishOrder (0 for the leader) and picks the
     * championship prize. difficulty runs from 0 to 2 for the three levels and multiplies the
     * winnings.
     */
    public static int playerPlace, difficulty;
    public static final String saveStoreName;
    /**
     * Number of rows in menuItems and the highlighted row; moveCursor keeps selectedIndex within 0
     * to itemCount - 1 by wrapping.
     */
    private static short itemCount;
    private static short selectedIndex;
    /**
     * y of the first menu row; each later row sits rowHeight further down.
     */
    private static int menuTop;
    private static String[] menuItems;
    private static String title;
    /**
     * While this is true, setState builds the pause menu (for pauseMenuState) or the options menu
     * (for any other state), and handleKey routes keys to those menus. screenState is left as it
     * was, so closing the menu can return to it.
     */
    private static boolean inPauseMenu;
    private static boolean soundOn;
    private static final Random random;
    /**
     * y of the highlighted row in 16.16 fixed point, recomputed whenever the menu or the selection
     * is rebuilt.
     */
    private static int cursorPos;
    /**
     * Pixels the text or standings have been scrolled up. maxScroll is the largest useful value
     * and is set by drawTextLines or by the standings screen.
     */
    private static int scrollOffset;
    private static int maxScroll;
    /**
     * Wrapped lines for the text screen in view; drawTextLines draws them in order.
     */
    private static String[] textLines;
    /**
     * The player's rider, 0 to 6, or -1 when none has been chosen yet; -1 makes Start open the
     * rider screen.
     */
    public static int selectedCharacter;
    /**
     * True for a single practice race: no points or prize money, free choice of track, and betting
     * is offered.
     */
    private static boolean practiceMode;
    /**
     * -1 when no championship is running. Otherwise it counts the championship races already
     * scored, which is also the index of the next track, and it reaches 9 after the last race.
     */
    private static int raceNumber;
    /**
     * trackIndex picks the track, 0 to 8. cash is the player's money. betIndex is -1 for no bet,
     * otherwise 0 to 5, naming one of the six opponents.
     */
    public static int trackIndex, cash, betIndex;
    private static final int maxTracks;
    /**
     * Stake entered digit by digit, capped at 50 and at cash.
     */
    private static int betAmount;
    /**
     * Index of the bike the player owns; it chooses the rows of bikeStats and engineSpecs used for
     * the engine.
     */
    private static int ownedBike;
    /**
     * Running value of the owned bike with its engine and parts. It is added to cash as a trade-in
     * whenever another bike is priced or bought.
     */
    private static int bikeCost;
    private static int bikeSlot;
    private static int pendingBikeSlot;
    private static String resultText;
    /**
     * Item shown on the bike or part browsing screens, cycled with left and right.
     */
    private static int shopIndex;
    /**
     * Key code that handleKey receives for the Back soft key. The same value also marks no
     * selection in betIndex and selectedPart.
     */
    private static final short noSelection;
    /**
     * Key code treated like Yes on the exit screen.
     */
    private static final short rightSoftKey;
    /**
     * Screen states, stored in screenState and switched on by setState, paintState and handleKey;
     * the values only need to be distinct.
     */
    private static final int introState = 5;
    private static final int mainMenuState = 10;
    private static final int pauseMenuState = 20;
    private static final int helpState = 30;
    private static final int chooseCharacterState = 40;
    private static final int raceMenuState = 50;
    private static final int shopState = 60;
    private static final int difficultyState = 80;
    private static final int trackState = 90;
    private static final int raceCompleteState = 100;
    private static final int chooseBikeState = 110;
    private static final int purchaseState = 120;
    private static final int partsState = 130;
    private static final int partDetailState = 140;
    private static final int repairState = 150;
    private static final int bettingState = 160;
    private static final int raceStartState = 170;
    private static final int aboutState = 190;
    private static final int standingsState = 200;
    private static final int championshipOverState = 210;
    /**
     * The current screen. A few key handlers assign it directly instead of calling setState, so
     * the menu fields stay as they were.
     */
    public static int screenState;
    private static final int exitConfirmState = 230;
    /**
     * On the shop screens this is the part category 0 to 3, where 3 is the engine. On the help
     * screen it holds the open topic, or -1 while the topic list is shown.
     */
    private static short selectedPart;
    /**
     * Trace of state changes, built from short letter markers and state numbers; it is cleared
     * when Exit is chosen on the main menu.
     */
    public static String stateLog;
    /**
     * Step of the intro or exit sequence: 0 splash scroll-in, 1 scrolling text, 2 and 3 logo
     * screens, 4 splash picture, 5 image loading, then 6 text and 7 exit splash. updateFrame ends
     * the game once it reaches 8.
     */
    private static int introStep;
    /**
     * Time a timed step began; paintState compares it with the clock to decide when to move on.
     */
    public static long stateStartTime;
    /**
     * The anchor values are MIDP Graphics flags: 17 is TOP | HCENTER, 24 is TOP | RIGHT, 3 is
     * VCENTER | HCENTER, 36 is BOTTOM | LEFT, 40 is BOTTOM | RIGHT and 33 is BOTTOM | HCENTER.
     * Strings drawn with anchorTopCenter are centred on x.
     */
    private static final int anchorTopCenter = 17;
    private static final int anchorRight = 24;
    private static final int anchorCenter = 3;
    private static final int anchorBottomLeft = 36;
    private static final int anchorBottomRight = 40;
    private static final int anchorBottomCenter = 33;
    private static final int white = 0x00FFFFFF;
    private static final int greyColor = 0x00A0A0A0;
    private static final int redColor = 0x00FF0000;
    private static final int yellowColor = 0x00FFFF00;
    private static final int greenColor = 0x0000FF00;
    private static final int cyanColor = 0x0000FFFF;
    /**
     * Best lap and best race time for each track. A stored 0 means no time yet, so any finish
     * beats it.
     */
    private static final int[] bestRunTimes;
    private static final int[] bestRaceTimes;
    public static boolean inGame;
    /**
     * Menu row pitch: the font height plus 3 pixels.
     */
    public static int rowHeight;
    private static final int centerX;
    public static Font normalFont;
    public static Font smallFont;
    /**
     * Installed item index for each of the four part categories. 0 is the stock item, and index 3
     * selects the engine row of bikeStats.
     */
    private static final int installedParts[];

    /**
     * firstFrame makes updateFrame restart the intro on its first call. splashScrolledOff becomes
     * true once the intro slice has moved more than half a screen past the left edge.
     */
    public static boolean firstFrame = true, splashScrolledOff = false;
    /**
     * Set when image loading ends and the main menu opens.
     */
    public static boolean introFinished = false;

    static {
        maxScroll = 0;
        finishOrder = new int[7];
        pointsGained = new int[7];
        playerPlace = 0;
        difficulty = 0;
        selectedCharacter = -1;
        bonusFlag = false;
        inGame = false;
        maxPercent = 100;
        goldColor = 16766240;
        darkRedColor = 13347098;
        borderColor = 6326464;
        highlightColor = 14708;
        shadowColor = 6184;
        iconOffset = 24;
        buttonMargin = 10;
        scrollStep = 22;
        practiceMode = false;
        saveStoreName = "ducatiextreme";
        maxTracks = 9;
        betIndex = -1;
        ownedBike = 0;
        resultText = "";
        shopIndex = 0;
        selectedPart = 0;
        noSelection = -1;
        rightSoftKey = -4;
        stateLog = "";
        // Computed once when the class loads, so TrackCanvas.screenWidth must already hold the
        // display width by then.
        centerX = TrackCanvas.screenWidth >> 1;
        inPauseMenu = false;
        bestRunTimes = new int[9];
        bestRaceTimes = new int[9];
        installedParts = new int[4];
        scrollImages = new Image[4];
        soundOn = true;
        musicReady = false;
        music = null;

        random = new Random();
    }

    /**
     * Sets the fonts and layout, reloads saved progress, restarts the intro at step 0 and, the
     * first time only, creates the looping music player. The layout fields must be set before any
     * setState call, because centerMenu and the text screens read them.
     */
    public GameMenu() {
        // Both fonts use the system face, plain style and small size (the MIDP values 0, 0 and 8).
        normalFont = Font.getFont(0, 0, 8);
        smallFont = Font.getFont(0, 0, 8);
        rowHeight = normalFont.getHeight() + 3;
        raceNumber = -1;
        betIndex = noSelection;
        // With a 13-pixel font on a 176-pixel screen: headerHeight is 14, footerY is 162,
        // contentHeight is 148 and centerY is 14 + 74 = 88.
        headerHeight = normalFont.getHeight() + 1;
        footerY = TrackCanvas.screenHeight - headerHeight;
        contentHeight = footerY - headerHeight;
        centerY = headerHeight + (contentHeight >> 1);

        // loadSave runs before any screen is built, because the menus depend on raceNumber, cash
        // and the chosen rider.
        loadSave();

        screenState = introState;
        introStep = 0;

        if (!musicReady) {
            try {
                music = Manager.createPlayer(getClass().getResourceAsStream("/racer1.mid"), "audio/midi");
                // A loop count of -1 repeats the tune without end.
                music.setLoopCount(-1);
                musicReady = true;
            } catch (Exception e) {
            }
        }

    }

    /**
     * Paints one frame and returns 1 when a race should start, -1 once the exit sequence is over,
     * and 0 otherwise.
     */
    public static int updateFrame(Graphics g) {
        int startingRace = 0;
        // The first call always restarts the intro, so its clock is measured from the first
        // painted frame.
        if (firstFrame) {
            setState(introState, 0);
            firstFrame = false;
        }
        paintState(g);
        // handleKey enters raceStartState without calling setState. This is where that change is
        // noticed and TrackCanvas.loaded is cleared as the race begins.
        if (screenState == raceStartState) {
            startingRace = 1;
            TrackCanvas.loaded = false;
        } else if (screenState == introState && introStep == 8) {
            stopMusic();
            music = null;
            musicReady = false;
            startingRace = -1;
        }
        return startingRace;
    }

    /**
     * Splits text into lines narrower than textWidth in the current font. A '~' forces a break;
     * otherwise words are packed greedily at spaces, and a word wider than the line is cut between
     * characters. loadSave also calls it with a huge width purely to split the save record on '~'.
     */
    private static String[] wrapText(String string, int textWidth) {
        Font font;
        // Width is measured with the font set on the current graphics, so callers set the font
        // before wrapping; before any graphics exist, the default font is used.
        if (TrackCanvas.currentGraphics == null) {
            font = Font.getDefaultFont();
        } else {
            font = TrackCanvas.currentGraphics.getFont();
        }

        // Recursively handle line wrapping
        int breakPos = string.indexOf("~");
        if (breakPos >= 0) {
            // A leading '~' is dropped, so two tildes in a row give one break. The texts write '~
            // ~' to get a blank line, because the lone space between them becomes its own line. A
            // trailing '~' is removed.
            if (breakPos == 0) {
                return wrapText(string.substring(1), textWidth);
            } else if (breakPos == string.length() - 1) {
                string = string.substring(0, string.length() - 1);
            } else {
                // The text on each side of the first '~' is wrapped separately and the two line
                // lists are joined; any later tildes are handled by the recursion.
                String[] lines1 = wrapText(string.substring(0, breakPos), textWidth);
                String[] lines2 = wrapText(string.substring(breakPos + 1), textWidth);
                String lines[] = new String[lines1.length + lines2.length];
                int offset = lines1.length;
                System.arraycopy(lines1, 0, lines, 0, offset);
                System.arraycopy(lines2, 0, lines, offset, lines2.length);
                return lines;
            }
        }

        // Text that fits comes back as one line; the test is strictly narrower than textWidth.
        if (font.stringWidth(string) < textWidth) {
            String[] lines = new String[1];
            lines[0] = string;
            return lines;
        }

        // The added space lets the last word be found by the same space search as the others.
        String temp = string + " ";
        Vector strings = new Vector();
        int index, start = 0;

        // start is the last space that still fits; each pass tests the prefix up to the next
        // space.
        while ((index = temp.indexOf(" ", start + 1)) > 0) {
            if (font.substringWidth(temp, 0, index) < textWidth) {
                start = index;
            } else {
                // No space fits, so the first word alone is too wide. Characters are counted until
                // their width reaches textWidth and that piece becomes a line; start is stepped
                // back one so the remainder begins right after the piece.
                if (start == 0) {
                    int w = 0;
                    while (w < textWidth) {
                        w += font.charWidth(temp.charAt(start));
                        start++;
                    }
                    strings.addElement(temp.substring(0, start));
                    start--;
                } else {
                    // Emits the words before the last fitting space and carries on after that
                    // space.
                    strings.addElement(temp.substring(0, start));
                }
                temp = temp.substring(start + 1);
                start = 0;
            }
        }

        // Whatever is left after the loop becomes the last line, unless it is only the added
        // space.
        if (temp.length() > 0 && !temp.equals(" ")) {
            strings.addElement(temp);
        }

        // Copies the Vector into an array; running the loop backward only changes the copy order.
        String[] lines = new String[strings.size()];
        for (int i = lines.length - 1; i >= 0; i--) {
            lines[i] = (String) strings.elementAt(i);
        }

        return lines;
    }

    /**
     * Loads a PNG resource by its base name; any failure gives null.
     */
    private static Image loadImage(String resname) {
        Image img;
        try {
            img = Image.createImage("/" + resname + ".png");
        } catch (Exception e) {
            img = null;
        }
        return img;
    }

    /**
     * Switches to a state and rebuilds its screen. It clears the menu and title, highlights row
     * item, resets scrolling, then fills menuItems, title and textLines for the new state. For
     * intro states, item is the step number, and some steps draw straight to the screen here.
     * Finally the row count and cursor follow from the new menu.
     */
    private static synchronized void setState(int state, int item) {
        stateLog = stateLog + "k" + state;
        menuItems = null;
        title = null;
        // For menus, item is the row to highlight, so returning to a screen lands on the entry
        // that was left.
        selectedIndex = (short) item;
        itemCount = 0;
        scrollOffset = 0;
        screenState = state;

        // In pause or options mode the normal state switch is skipped entirely.
        if (inPauseMenu) {
            stateLog = stateLog + "f";
            if (screenState == pauseMenuState) {
                menuItems = new String[3];
                menuItems[0] = "Resume Race";
                menuItems[1] = "Sound on/OFF";
                // Capitals mark the current setting: ON/off means sound is on.
                if (soundOn) {
                    menuItems[1] = "Sound ON/off";
                }
                menuItems[2] = "Forfeit Race";
                centerMenu(menuItems.length);
                title = "Pause Menu";
            } else {
                menuItems = new String[2];
                menuItems[0] = "Sound on/OFF";
                if (soundOn) {
                    menuItems[0] = "Sound ON/off";
                }
                menuItems[1] = "Reset Game";
                centerMenu(menuItems.length);
                title = "Options";
            }
        } else {
            stateLog = stateLog + "g" + screenState;
            switch (state) {
                case introState: {

                    Graphics g = TrackCanvas.currentGraphics;
                    // The intro step number arrives in item; selectedIndex is forced to 0 because
                    // the intro has no menu.
                    introStep = item;
                    selectedIndex = 0;
                    stateLog = stateLog + "h";

                    switch (item) {
                        case 0:
                            // Starts the clock for the four-second splash scroll.
                            stateStartTime = System.currentTimeMillis();
                            break;

                        // Steps 1 and 6 share the scrolling text screen: step 1 in the intro, step
                        // 6 in the exit sequence.
                        case 6:
                        case 1:
                            textLines = null;
                            textScrolled = false;
                            textLines = wrapText(
                                    "Ducati Extreme c2004 Harbor Games Co., a Lantern Group company. Harbor and Lantern are trademarks of Lantern Group Corp. Official Product under license of Ducati(r) Motor Holding S.p.A. Copyright\u00a9"
                                    + " 2004 Ducati(r). All rights reserved.",
                                    TrackCanvas.screenWidth);
                            stateStartTime = System.currentTimeMillis();
                            stateLog = stateLog + "b";
                            break;


                        // Each logo step draws its screen once here, and paintState only waits for
                        // the timeout, so the image can be dropped straight away.
                        case 3:
                            logoImage = loadImage("esrb");
                            g.setColor(0);
                            g.fillRect(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
                            g.drawImage(logoImage, centerX, TrackCanvas.screenHeight >> 1, anchorCenter);
                            stateStartTime = System.currentTimeMillis();
                            logoImage = null;
                            break;

                        case 2:
                            logoImage = loadImage("vir2l");
                            g.setColor(0);
                            g.fillRect(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
                            g.drawImage(logoImage, centerX, TrackCanvas.screenHeight >> 1, anchorCenter);
                            g.setFont(smallFont);
                            g.setColor(0x00C0C0C0);
                            // The two caption lines sit above the logo centre, spaced by
                            // iconOffset and one small-font line.
                            g.drawString("Published &", centerX, (TrackCanvas.screenHeight >> 1) - iconOffset - smallFont.getHeight() - 1, anchorTopCenter);
                            g.drawString("developed by", centerX, (TrackCanvas.screenHeight >> 1) - iconOffset, anchorTopCenter);
                            stateStartTime = System.currentTimeMillis();
                            logoImage = null;
                            System.gc();
                            break;

                        // Step 4 only loads the picture; paintState draws it on its first frame
                        // and then frees it.
                        case 4: {
                            splashImage = loadImage("splash");
                            stateStartTime = System.currentTimeMillis();
                            break;
                        }

                        // Step 5 draws the splash once with a Loading label; paintState then loads
                        // the game images and draws a progress bar over it.
                        case 5:
                            splashImage = loadImage("splash");
                            g.drawImage(splashImage, 0, 0, 0);
                            splashImage = null;
                            logoImage = null;
                            System.gc();
                            g.setColor(white);
                            g.drawString("Loading", TrackCanvas.screenWidth - 2, 2, anchorRight);
                            break;
                    }
                    break;
                }
                // Main menu rows map to keys 1 to 5 in handleKey, in this order.
                case mainMenuState:
                    stateLog = stateLog + "x";
                    menuItems = new String[5];
                    menuItems[0] = "Start";
                    menuItems[1] = "Options";
                    menuItems[2] = "Help";
                    menuItems[3] = "About";
                    menuItems[4] = "Exit";
                    title = "Main Menu";
                    centerMenu(menuItems.length);
                    break;

                case exitConfirmState:
                    menuItems = new String[2];
                    menuItems[0] = "Yes";
                    menuItems[1] = "No";
                    centerMenu(menuItems.length);
                    title = "Exit";
                    break;

                case chooseCharacterState:
                    menuItems = new String[1];
                    menuItems[0] = "< Select >";

                    // A single '< Select >' row sits just above the footer, leaving the rest of
                    // the screen for the rider sprites and description.
                    menuTop = footerY - rowHeight;
                    cursorPos = menuTop << 16;
                    title = "Choose Character";
                    // selectedCharacter must be 0 to 6 here; the main menu sets it to 0 before
                    // entering.
                    textLines = wrapText(GameStrings.characterDescriptions[selectedCharacter], TrackCanvas.screenWidth - 2);
                    break;

                // With a championship running, the menu gains Resume and Forfeit and Shop moves
                // from row 2 to row 3. handleKey and the Shop Back handler use the same numbering.
                case raceMenuState:
                    if (raceNumber == -1) {
                        menuItems = new String[3];
                        menuItems[0] = "Practice";
                        menuItems[1] = "Championship";
                        menuItems[2] = "Shop";
                    } else {
                        menuItems = new String[4];
                        menuItems[0] = "Practice";
                        menuItems[1] = "Resume Champ";
                        menuItems[2] = "Forfeit Champ";
                        menuItems[3] = "Shop";
                    }
                    title = "Race Menu";
                    centerMenu(menuItems.length);
                    break;

                case shopState:
                    menuItems = new String[3];
                    menuItems[0] = "Parts";
                    menuItems[1] = "Repair";
                    menuItems[2] = "Bike Shop";
                    centerMenu(menuItems.length);
                    title = "Shop";
                    break;

                case difficultyState:
                    menuItems = new String[3];
                    menuItems[0] = "Amateur";
                    menuItems[1] = "Intermediate";
                    menuItems[2] = "Professional";
                    centerMenu(menuItems.length);
                    title = "Choose Difficulty";
                    break;

                case trackState:
                    // In practice the track can be browsed with left and right; in a championship
                    // the track is fixed and no menu row is shown.
                    if (practiceMode) {
                        menuItems = new String[1];
                        menuItems[0] = "< Select >";
                        menuTop = footerY - rowHeight;
                        title = "Choose Track";
                    } else {
                        menuItems = null;
                        title = "Next Race";
                    }
                    break;

                // selectedPart -1 shows the topic list; any other value wraps that topic's text
                // for scrolling.
                case helpState:
                    if (selectedPart < 0) {
                        menuItems = GameStrings.menuItems;
                        centerMenu(menuItems.length);
                        title = "Help";
                    } else {
                        menuItems = null;
                        textLines = wrapText(GameStrings.helpTexts[selectedPart], TrackCanvas.screenWidth - 2);
                    }
                    break;

                case aboutState: {
                    title = "About";
                    menuItems = null;

                    // After wrapText, the '~ ~' pairs leave blank lines between the credit blocks.
                    String text = "Ducati Extreme c2004 Harbor Games Co., a Lantern Group company. Harbor and Lantern are trademarks of Lantern Group Corp. Official Product under license of Ducati(r) Motor Holding S.p.A. Copyright\u00a9"
                            + " 2004 Ducati(r). All rights reserved.~ "
                            + "~Development Team:~Quill Works Co.~ "
                            + "~Lead Programmer~Jordan Avery~ "
                            + "~Lead Artist~Morgan Ellis~ "
                            + "~Quill Works QA~Casey Brooks~ "
                            + "~Quill Works Production~Riley Grant~ "
                            + "~Many thanks to Orbit Mobile and Harbor~ "
                            + "~"
                            + Ducati.vendor + "~"
                            + Ducati.contactEmail;

                    textLines = wrapText(text, TrackCanvas.screenWidth - 2);
                    break;
                }

                // finishRace builds resultText before it switches to this state.
                case raceCompleteState:
                    menuItems = null;
                    title = "Race complete";
                    textLines = wrapText(resultText, TrackCanvas.screenWidth - 2);
                    break;

                // Nothing to build here: updateFrame sees this state and starts the race.
                case raceStartState:
                    break;

                case chooseBikeState:
                    menuItems = new String[1];
                    menuItems[0] = "< Select >";
                    // The '< Select >' row sits two rows above the footer, leaving space for the
                    // cash and price labels drawn at the footer line.
                    menuTop = footerY - (rowHeight << 1);
                    cursorPos = menuTop << 16;
                    title = "Choose Bike";
                    break;

                case purchaseState:
                    break;

                case partsState:
                    // Rows follow partCategories, and keys 1 to 4 pick the category with the same
                    // index.
                    menuItems = GameStrings.partCategories;
                    centerMenu(menuItems.length);
                    title = "Parts";
                    break;

                case partDetailState:
                    menuItems = new String[1];
                    menuItems[0] = "< Select >";
                    menuTop = footerY - (rowHeight << 1);
                    cursorPos = menuTop << 16;
                    // The category name becomes the title of the detail screen.
                    title = GameStrings.partCategories[selectedPart];
                    break;

                case repairState:
                    menuItems = null;
                    title = "Repair";
                    break;

                case bettingState: {
                    menuItems = null;
                    // Math.abs and the modulo turn a random int into an index for a quote.
                    String s = GameStrings.betQuotes[Math.abs(random.nextInt()) % GameStrings.betQuotes.length];
                    textLines = wrapText(s, TrackCanvas.screenWidth - 2);
                    title = "Betting";
                    // Each betting screen starts with no stake.
                    betAmount = 0;
                    break;
                }

                // computeRaceOrder only finishes when every rider's points are zero or more.
                case standingsState:
                    computeRaceOrder();
                    menuItems = null;
                    title = "Championship";
                    // Seven 20-pixel rows plus a small margin make 144 pixels of standings, so
                    // maxScroll is the part that does not fit in the content area.
                    maxScroll = 144 - contentHeight;
                    playerPlace = 0;
                    // The player is rider 0, so the slot holding 0 is the player's championship
                    // place.
                    while (finishOrder[playerPlace] != 0) {
                        playerPlace++;
                    }
                    // Scroll so the player's row is in view
                    scrollOffset = (playerPlace - 2) * 20;
                    // Fifth place (slot 4) gives an offset of 40, which puts the player's row
                    // third from the top; first or second place gives 0.
                    if (scrollOffset < 0) {
                        scrollOffset = 0;
                    } else if (scrollOffset > maxScroll) {
                        scrollOffset = maxScroll;
                    }
                    break;

                case championshipOverState: {
                    String string ;
                    menuItems = null;
                    title = "Championship";

                    // Places below third only get a message; the top three also get a prize.
                    if (playerPlace > 2) {
                        textLines = wrapText("You finished " + GameStrings.placeOrdinals[playerPlace] + " in the Championship.", TrackCanvas.screenWidth - 2);
                    } else {
                        if (playerPlace == 0) {
                            string = "You won!";
                            item = 400;
                        } else if (playerPlace == 1) {
                            string = "You came second";
                            item = 200;
                        } else {
                            string = "You managed third";
                            item = 100;
                        }
                        // The prize scales with difficulty: second place at difficulty 2 pays 200
                        // * 3 = 600.
                        item *= (difficulty + 1);
                        string = string + "~Your winnings are $" + item;
                        textLines = wrapText(string, TrackCanvas.screenWidth - 2);
                        cash += item;
                    }

                    // The championship is closed here and saved at once, so the prize and the
                    // closed championship are stored straight away.
                    raceNumber = -1;
                    Track.racerPoints[0] = -1;
                    saveGame();
                    break;
                }

                default:
                    menuItems = null;
                    break;
            }
        }
        // Shared tail: the row count and cursor follow the menu just built, using the menuTop left
        // by centerMenu or by the state's own placement.
        if (menuItems != null) {
            itemCount = (short) menuItems.length;
            cursorPos = (menuTop + rowHeight * selectedIndex) << 16;
        }
    }

    /** Draw items in the current menu */
    private static void drawMenuItems(Graphics g) {
        // Draws the highlight bar behind the selected row, then each item centred, with a black
        // copy 2 pixels right and down as a shadow.
        int y1, y2, y;

        // Some screens have no menu
        if (menuItems == null) {
            return;
        }
        
        g.setFont(normalFont);

        // Draw selected highlight bar
        y1 = menuTop + rowHeight * selectedIndex;
        y2 = y1 + normalFont.getHeight();
        g.setColor(borderColor);
        g.drawLine(0, y1, TrackCanvas.screenWidth, y1);
        y1++;
        g.setColor(highlightColor);
        g.fillRect(0, y1, TrackCanvas.screenWidth, y2 - y1);
        g.setColor(shadowColor);
        g.drawLine(0, y2, TrackCanvas.screenWidth, y2);

        for (int i = 0; i < itemCount; i++) {
            y = menuTop + rowHeight * i;
            g.setColor(0);
            g.drawString(menuItems[i], 2 + centerX, y + 2, anchorTopCenter);
            g.setColor(white);
            g.drawString(menuItems[i], centerX, y, anchorTopCenter);
        }
    }

    /** Draw the current state to the specified graphics context */
    private static synchronized void paintState(Graphics g) {
        // Draws the current screen each frame. Timed intro steps also advance here by checking
        // elapsed time, and the text screens refresh maxScroll and scrolling through
        // drawTextLines. After the state's own drawing, every screen except the intro and race
        // start gets the title, the menu rows and the Back and O.K. soft-key labels where they
        // apply.
        int x, y, n;
        Image[] images = ImageAssets.images;

        g.setFont(normalFont);
        // pauseMenuState with the pause menu closed draws nothing here.
        if (screenState == pauseMenuState && !inPauseMenu) {
            return;
        }
        g.setColor(white);
        g.setFont(normalFont);

        switch (screenState) {

            case introState:
                switch (introStep) {

                    case 0:
                        drawSplash(g, true);
                        // The splash must have run four seconds and slid off before step 1 starts.
                        if (System.currentTimeMillis() - stateStartTime > 4000 && splashScrolledOff) {
                            for (int i = 0; i < 4; i++) {
                                scrollImages[i] = null;
                            }
                            System.gc();
                            setState(introState, ++introStep);
                        }
                        break;

                    // setState already drew the logo screens; they stay three seconds unless a key
                    // skips them.
                    case 2:
                    case 3:
                        if (System.currentTimeMillis() - stateStartTime > 3000) {
                            setState(introState, ++introStep);
                        }
                        break;

                    case 4:
                        // The picture is drawn on the first frame only and then freed; later
                        // frames draw nothing over it.
                        if (splashImage != null) {
                            g.drawImage(splashImage, 0, 0, 0);
                            splashImage = null;
                            System.gc();
                        }
                        if (System.currentTimeMillis() - stateStartTime > 3000) {
                            setState(introState, ++introStep);
                        }

                        break;

                    case 5:
                        // loadNextImage is called once per frame; when it reports completion, the
                        // main menu opens with music.
                        if (ImageAssets.loadNextImage()) {
                            introFinished = true;
                            playMusic();
                            setState(mainMenuState, 0);
                        }
                        g.setColor(white);
                        // The bar grows a tenth of the screen width per loaded image: after 4
                        // images on a 176-pixel-wide screen it is 17 * 4 = 68 pixels.
                        g.fillRect(0, TrackCanvas.screenHeight - 3, (TrackCanvas.screenWidth / 10) * ImageAssets.imageLoadIndex, 2);
                        break;

                    case 1:
                    case 6:
                        if (!textScrolled) {
                            stateLog = stateLog + "c";
                            if (textLines == null) {
                                break;
                            }
                            g.setFont(smallFont);
                            g.setColor(0);
                            g.fillRect(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
                            g.setColor(white);

                            // After a one-second hold, the text moves up one pixel every 64 ms.
                            if (System.currentTimeMillis() - stateStartTime < 1000) {
                                n = 0;
                            } else {
                                n = (int) ((System.currentTimeMillis() - stateStartTime - 1000) >> 6);
                            }
                            drawTextLines(1 - n, false);
                            // drawTextLines has set maxScroll to the text height plus 2, so
                            // scrolling stops once the bottom of the text has risen to the bottom
                            // of the screen.
                            if (!textScrolled && n >= maxScroll - TrackCanvas.screenHeight) {
                                textScrolled = true;
                                stateStartTime = System.currentTimeMillis();
                            }

                        } else {
                            stateLog = stateLog + "d";
                            // Once the text has finished, two more seconds pass before the next
                            // step.
                            if (System.currentTimeMillis() - stateStartTime > 2000) {
                                setState(introState, ++introStep);
                            }
                        }
                        break;

                    case 7:
                        drawSplash(g, false);
                        // The exit splash shows for two seconds. introStep is then raised to 8
                        // without setState, and updateFrame picks that up.
                        if (System.currentTimeMillis() - stateStartTime > 2000) {
                            for (int i = 0; i < 4; i++) {
                                scrollImages[i] = null;
                            }
                            System.gc();
                            introStep++;
                        }
                        break;
                }
                break;

            case helpState:
                if (selectedPart < 0) {
                    drawBackground(false, g);
                } else {
                    // An open topic uses the black content area and takes its title from the topic
                    // list.
                    drawBackground(true, g);
                    title = GameStrings.menuItems[selectedPart];
                    g.setFont(smallFont);
                    drawTextLines(headerHeight + 2 - scrollOffset, true);
                    drawScrollBars();
                }
                break;

            case chooseCharacterState:
                drawBackground(true, g);
                // All seven rider sprites are drawn in a row, 18 pixels apart from x = 2; the
                // blinking frame marks the selected one at the same spacing.
                for (n = 0; n < 7; n++) {
                    TrackCanvas.drawSprite(n, 2 + ((buttonMargin + 8) * n), headerHeight + 2);
                }
                y = headerHeight + 8 + images[2].getHeight();
                g.setFont(smallFont);
                drawShadowedText(GameStrings.characterNames[selectedCharacter], centerX, y, anchorTopCenter, g, redColor);
                g.setColor(white);
                drawFrameBorder(g, 2 + ((buttonMargin + 8) * selectedCharacter), headerHeight + 2, 16, images[2].getHeight());
                drawTextLines(y + smallFont.getHeight() + 2, true);
                break;

            case exitConfirmState:
                drawBackground(false, g);
                drawTitle(g);
                drawMenuItems(g);
                drawShadowedText("Are you sure?", centerX, headerHeight + 4, anchorTopCenter, g, white);
                break;

            case trackState:
                drawBackground(false, g);
                // The three lines (name, weather, distance) are centred around centerY; the block
                // starts one and a half rows above it.
                y = centerY - rowHeight - (rowHeight >> 1);
                g.setFont(normalFont);
                drawShadowedText(GameStrings.trackData[trackIndex][0], centerX, y, anchorTopCenter, g, white);
                drawShadowedText("Weather: " + GameStrings.weatherNames[Tables.trackWeather[trackIndex]], centerX, y + rowHeight, anchorTopCenter, g, white);
                drawShadowedText("Distance: " + GameStrings.trackData[trackIndex][1], centerX, y + (rowHeight << 1), anchorTopCenter, g, white);
                break;

            case raceCompleteState:
                drawBackground(true, g);
                g.setFont(normalFont);
                g.setColor(white);
                drawTextLines(headerHeight + 2 - scrollOffset, true);
                drawScrollBars();
                break;

            case chooseBikeState:
                drawBackground(true, g);
                drawTitle(g);
                g.setFont(normalFont);

                n = g.getFont().getHeight();
                g.setColor(greenColor);
                g.drawString(GameStrings.bikeNames[shopIndex], centerX, headerHeight + 4, anchorTopCenter);
                drawCash();                
                // The owned bike shows Owned. Any other bike shows its price minus the trade-in
                // bikeCost: a bike priced 1000 with bikeCost 800 shows Cost $200.
                if (shopIndex == ownedBike) {
                    g.setColor(yellowColor);
                    g.drawString("Owned", TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                } else {
                    g.setColor(white);
                    g.drawString("Cost $" + (int) (GameStrings.partPrices[shopIndex] - bikeCost), TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                }
                g.setColor(white);
                g.drawString("Back", 2, TrackCanvas.screenHeight + 2, anchorBottomLeft);
                // Buy is greyed when the bike is owned or its price exceeds cash plus trade-in,
                // the same test handleKey applies.
                if (shopIndex == ownedBike || GameStrings.partPrices[shopIndex] > cash + bikeCost) {
                    g.setColor(greyColor);
                } else {
                    g.setColor(white);
                }
                g.drawString("Buy", TrackCanvas.screenWidth - 2, TrackCanvas.screenHeight + 2, anchorBottomRight);

                drawBikeStats(g, n);
                break;

            case purchaseState:
                drawBackground(true, g);
                // The purchase prompt reuses the stats layout of the bike screen; the Purchase?
                // row comes from the menu drawn after the switch.
                drawBikeStats(g, normalFont.getHeight());
                g.setFont(normalFont);
                g.setColor(greenColor);
                g.drawString(GameStrings.bikeNames[shopIndex], centerX, headerHeight + 4, anchorTopCenter);
                break;

            case partDetailState: {
                int sell;
                drawBackground(true, g);
                g.setFont(normalFont);
                // n is the line pitch of the detail text.
                n = g.getFont().getHeight() + 2;
                x = 44;
                y = headerHeight + 4;
                drawCash();
                g.setColor(white);
                // Engine category: sell is the installed engine's price reduced by engine wear,
                // and the speed shown is the absolute value rather than a difference.
                if (selectedPart == 3) {
                    sell = GameStrings.bikeStats[ownedBike][installedParts[selectedPart]][1] * (maxPercent - (Rider.wear[3] >> 16)) / 100;
                    x = 36;
                    drawBikeIcon(g, 3, 8, y + (n << 1) + (n >> 1) - 10, true);

                    g.setColor(redColor);
                    g.drawString(GameStrings.engineSpecs[ownedBike][shopIndex][0], centerX, y, anchorTopCenter);

                    g.setColor(white);
                    g.setFont(smallFont);
                    g.drawString("Power: " + GameStrings.engineSpecs[ownedBike][shopIndex][1] + "HP", x, y + n, 0);
                    g.drawString("Torque: " + GameStrings.engineSpecs[ownedBike][shopIndex][2] + "Nm", x, y + (n << 1), 0);
                    g.drawString("Speed: " + GameStrings.bikeStats[ownedBike][shopIndex][0], x, y + n + (n << 1), 0);
                    g.setFont(normalFont);
                    if (shopIndex == installedParts[selectedPart]) {
                        g.setColor(yellowColor);
                        g.drawString("Owned", TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                    } else {
                        g.setColor(white);
                        // The price shown is net of the trade-in: an engine of 500 with sell 150
                        // shows Cost $350.
                        g.drawString("Cost $" + (int) (GameStrings.bikeStats[ownedBike][shopIndex][1] - sell), TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                    }
                } else {
                    drawBikeIcon(g, selectedPart, 16, y + n * 3 - 10, true);
                    // Sell value of the installed part in this category, at one percent off per
                    // whole wear unit.
                    sell = GameStrings.partStats[selectedPart][installedParts[selectedPart]][0] * (maxPercent - (Rider.wear[selectedPart] >> 16)) / 100;
                    g.setColor(greenColor);
                    g.drawString(GameStrings.partNames[selectedPart][shopIndex], centerX, y, anchorTopCenter);

                    g.setFont(smallFont);
                    g.setColor(white);
                    if (selectedPart == 0) {
                        // Category 0 shows front and rear values from tyreSizes instead of a
                        // weight.
                        g.drawString("Front: " + GameStrings.tyreSizes[shopIndex][0] + "lb", x, y + n, 0);
                        g.drawString("Rear: " + GameStrings.tyreSizes[shopIndex][1] + "lb", x, y + (n << 1), 0);
                    } else {
                        // Weight and Speed are shown relative to the installed part: installed
                        // speed 5 and offered speed 8 show Speed: 3.
                        g.drawString("Weight: " + (int) (GameStrings.partStats[selectedPart][shopIndex][2] - GameStrings.partStats[selectedPart][installedParts[selectedPart]][2]), x, y + (n << 1), 0);
                    }
                    g.drawString("Speed: " + (int) (GameStrings.partStats[selectedPart][shopIndex][1] - GameStrings.partStats[selectedPart][installedParts[selectedPart]][1]), x, y + n * 3, 0);
                    g.setFont(normalFont);

                    if (shopIndex == installedParts[selectedPart]) {
                        g.setColor(yellowColor);
                        g.drawString("Owned", TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                    } else {
                        g.setColor(white);
                        g.drawString("Cost $" + (int) (GameStrings.partStats[selectedPart][shopIndex][0] - sell), TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                    }
                }

                // Buy is greyed for the installed item, or when the price is more than cash plus
                // the sell value, matching the purchase test in handleKey.
                if (shopIndex == installedParts[selectedPart] || selectedPart < 3 && GameStrings.partStats[selectedPart][shopIndex][0] > cash + sell || selectedPart == 3 && GameStrings.bikeStats[ownedBike][shopIndex][1] > cash + sell) {
                    g.setColor(greyColor);
                } else {
                    g.setColor(white);
                }
                g.drawString("Buy", TrackCanvas.screenWidth - 2, TrackCanvas.screenHeight + 2, anchorBottomRight);
                break;
            }

            case repairState: {
                drawBackground(true, g);
                n = normalFont.getHeight();
                drawTitle(g);
                drawCash();
                // Icons of the four categories sit in 21-pixel rows. A fifth selection (index 4)
                // frames all four rows for a full repair.
                for (int i = 0; i < 4; i++) {
                    drawBikeIcon(g, i, 5, headerHeight + 1 + 21 * i, false);
                }
                int repairCost;
                // The 83-pixel frame spans four 21-pixel rows less one.
                if (selectedIndex == 4) {
                    // Last entry repairs everything
                    drawFrameBorder(g, 5, headerHeight + 1, 20, 83);
                    repairCost = (Rider.wear[0] >> 16) + (Rider.wear[1] >> 16) + (Rider.wear[2] >> 16) + (Rider.wear[3] >> 16);
                } else {
                    drawFrameBorder(g, 5, headerHeight + 1 + 21 * selectedIndex, 20, 20);
                    repairCost = Rider.wear[selectedIndex] >> 16;
                    // A single repair is priced at the whole damage units it removes, at most 5.
                    if (repairCost >= 5) {
                        repairCost = 5;
                    }
                }
                // No cost label is drawn when there is nothing to repair; O.K. is greyed then, or
                // when cash is short.
                if (repairCost > 0) {
                    g.setColor(white);
                    g.drawString("Cost $" + repairCost, TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                }
                if (cash >= repairCost && repairCost != 0) {
                    g.setColor(white);
                } else {
                    g.setColor(greyColor);
                }
                g.drawString("O.K.", TrackCanvas.screenWidth - 2, TrackCanvas.screenHeight + 2, anchorBottomRight);

                // Damage bars shade from green to red
                for (int i = 0; i < 4; i++) {
                    y = 21 * i + headerHeight + 1;
                    // Each whole damage unit adds one 1-pixel column, starting 84 pixels from the
                    // right edge. Red rises and green falls by 4 per column, so 10 units end at
                    // colour (36, 219, 0).
                    int damage = Rider.wear[i] >> 16;
                    if (damage != 0) {
                        int greenLevel = 255;
                        int redLevel = 0;
                        x = TrackCanvas.screenWidth - 84;
                        for (; damage > 0; damage--) {
                            g.setColor(redLevel, greenLevel, 0);
                            g.fillRect(x, y, 1, 20);
                            x++;
                            redLevel += 4;
                            greenLevel -= 4;
                        }
                    } else {
                        g.setColor(white);
                        g.drawString("No damage", TrackCanvas.screenWidth - 84, y + ((20 - n) >> 1), 0);
                    }
                }
                break;
            }

            case bettingState:
                {
                    drawBackground(true, g);
                    // betIndex counts only the six opponents, so indices at or past the player's
                    // own rider skip it: with the player on rider 2, betIndex 2 shows rider 3.
                    int s = (betIndex < selectedCharacter) ? betIndex : betIndex + 1;
                    y = headerHeight + 2 + images[2].getHeight();
                    TrackCanvas.drawSprite(s, 4, y - 16);
                    g.setFont(normalFont);
                    drawShadowedText(GameStrings.characterNames[s], 32, y, anchorBottomLeft, g, greenColor);

                    g.setFont(normalFont);
                    g.setColor(white);
                    g.drawString("O.K.", TrackCanvas.screenWidth - 2, TrackCanvas.screenHeight + 2, anchorBottomRight);
                    g.drawString("Clear", 2, TrackCanvas.screenHeight + 2, anchorBottomLeft);
                    n = normalFont.getHeight() + 1;
                    drawCash();
                    g.setColor(yellowColor);
                    g.drawString("Bet $" + betAmount, TrackCanvas.screenWidth - 2, footerY - 2, anchorBottomRight);
                    g.setColor(white);
                    // The two prompt lines sit above the bet line, one small-font line apart.
                    g.drawString("Enter amount to", centerX, footerY - 2 - n - (smallFont.getHeight() + 1), anchorBottomCenter);
                    g.drawString("gamble", centerX, footerY - 2 - n, anchorBottomCenter);

                    // The random quote from setState fills the area under the sprite.
                    drawTextLines(y + 2, true);
                    break;
                }

            case aboutState:
                drawBackground(true, g);
                g.setFont(smallFont);
                drawTextLines(headerHeight + 2 - scrollOffset, true);
                drawScrollBars();
                if (Ducati.appVersion != null) {
                    g.setFont(normalFont);
                    g.setColor(cyanColor);
                    g.drawString("Ver:" + Ducati.appVersion, 2, 1, 0);
                }

                break;

            case standingsState:
                drawBackground(true, g);
                g.setColor(cyanColor);
                // The header shows how many races have been scored so far.
                g.drawString("Race " + raceNumber, 2, 1, 0);
                g.setFont(smallFont);
                for (n = 0; n < 7; n++) {
                    int rider = finishOrder[n];
                    // Rows are 20 pixels apart and move up with scrollOffset; drawing is clipped
                    // to the content area so scrolled rows stay between the bands.
                    y = headerHeight + 2 + n * 20 - scrollOffset;
                    // The clip shows one 16-pixel frame of the rider strip image, and racerCharacter
                    // picks the frame.
                    g.setClip(iconOffset, headerHeight, 16, contentHeight);
                    g.drawImage(images[2], iconOffset - (Track.racerCharacter[rider] << 4), y, 0);
                    g.setClip(0, headerHeight, TrackCanvas.screenWidth, contentHeight);

                    // The player's rider (0) gets the blinking frame.
                    if (rider == 0) {
                        drawFrameBorder(g, iconOffset, y, 16, images[2].getHeight());
                    }
                    y += 16;

                    g.setColor(white);
                    g.drawString(GameStrings.placeOrdinals[n], 2, y, anchorBottomLeft);
                    // Points earned in the last race appear in brackets only when they are above
                    // zero.
                    if (pointsGained[rider] > 0) {
                        g.drawString(Track.racerPoints[rider] + " Pts" + " (+" + pointsGained[rider] + ")", 50, y, anchorBottomLeft);
                    } else {
                        g.drawString(Track.racerPoints[rider] + " Pts", 50, y, anchorBottomLeft);
                    }
                }
                // Standings do not go through drawTextLines, so the scroll keys are read here
                // instead.
                updateScroll();

                // Restores the full clip, which the row drawing left narrowed, before the arrows
                // are drawn.
                g.setClip(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
                drawScrollBars();
                break;

            case championshipOverState:
                drawBackground(true, g);
                g.setFont(normalFont);
                drawShadowedText("Championship over", centerX, headerHeight + 2, anchorTopCenter, g, greenColor);
                drawTextLines(headerHeight + 2 + normalFont.getHeight(), true);
                break;

            default:
                drawBackground(false, g);
                break;
        }

        // The intro and race start screens draw no menu, title or soft-key labels.
        if (screenState == introState) {
            return;
        }
        if (screenState == raceStartState) {
            return;
        }

        drawTitle(g);
        drawMenuItems(g);

        // Draw back soft-key label
        if (screenState != pauseMenuState
                && (inPauseMenu || screenState != mainMenuState)
                && screenState != raceCompleteState
                && screenState != championshipOverState
                && screenState != bettingState
                && screenState != standingsState) {
            // Back is hidden on the pause menu, on the main menu unless options are open, and on
            // the result, betting and standings screens, which either continue with O.K. or draw
            // their own left label.
            g.drawString("Back", 2, TrackCanvas.screenHeight + 2, anchorBottomLeft);
        }

        // Draw O.K. soft-key label
        if (screenState != bettingState
                && screenState != partDetailState
                && screenState != chooseBikeState
                && screenState != aboutState
                && screenState != repairState
                && !(screenState == helpState && !title.equals("Help"))) {
            // O.K. is left out where the screen draws its own right label or has nothing to
            // confirm. The title test picks out an open help topic, whose title is the topic name
            // rather than Help.
            g.drawString("O.K.", TrackCanvas.screenWidth - 2, TrackCanvas.screenHeight + 2, anchorBottomRight);
        }
    }

    /**
     * Moves the highlight up or down one row, wrapping from the first row to the last and back;
     * other keys are ignored.
     */
    private static void moveCursor(int keyState) {
        // Scroll selection, wrapping when necessary
        if (keyState == Canvas.UP) {
            if (selectedIndex > 0) {
                selectedIndex--;
            } else {
                selectedIndex = (short) (itemCount - 1);
            }
        }
        if (keyState == Canvas.DOWN) {
            if (selectedIndex < itemCount - 1) {
                selectedIndex++;
            } else {
                selectedIndex = 0;
            }
        }
    }

    /**
     * Handle key press for menu
     */
    public static final synchronized void handleKey(int key, TrackCanvas canvas) {
        int sellValue;

        // Fire acts as the number key of the highlighted item
        if (screenState != bettingState
                && selectedIndex >= 0
                && key == Canvas.FIRE) {
            // FIRE becomes the number key of the highlighted row, so FIRE on row 3 acts as key 3
            // and the handlers below mostly test number keys. The betting screen is excluded
            // because it reads digits as the stake and FIRE as confirm.
            key = Canvas.KEY_NUM1 + selectedIndex;
        }

        // While open, the pause and options menus take every key, whatever screenState is.
        if (inPauseMenu) {
            if (screenState == pauseMenuState) {
                switch (key) {
                    case Canvas.KEY_NUM1:
                        playMusic();
                        inPauseMenu = false;
                        // Moving trackStart and lapStartTime forward by the pause length keeps
                        // the time spent in the menu out of the race clock and the frame step.
                        long pauseDuration = TrackCanvas.now - TrackCanvas.pauseTime;
                        TrackCanvas.trackStart += pauseDuration;
                        Rider.lapStartTime += pauseDuration;
                        HorizonRenderer.horizonY = 35;
                        TrackCanvas.needsHeader = true;
                        // Clearing the three key fields resumes the race with no key counted as
                        // held or newly pressed.
                        TrackCanvas.keyEdges = 0;
                        TrackCanvas.prevKeyState = 0;
                        TrackCanvas.keyState = 0;
                        TrackCanvas.state = TrackCanvas.STATE_ACTIVE;
                        TrackCanvas.paused = false;
                        break;

                    case Canvas.KEY_NUM2:
                        soundOn = !soundOn;
                        if (soundOn) {
                            // The label is changed in place, so the highlight stays on the sound
                            // row.
                            menuItems[1] = "Sound ON/off";
                            playMusic();
                        } else {
                            menuItems[1] = "Sound on/OFF";
                            stopMusic();
                        }
                        break;
                    case Canvas.KEY_NUM3:
                        // Forfeiting a championship race scores it as a race in which the player
                        // finished last.
                        if (!practiceMode && raceNumber >= 0) {
                            inPauseMenu = false;
                            computeRaceOrder();
                            // The six opponents take places 1 to 6 in current points order and the
                            // player takes place 7, which scores nothing. If finishOrder starts 3,
                            // 0, 5, rider 3 gets place 1 and rider 5 place 2.
                            byte place = 1;
                            for (int i = 0; i < 7; i++) {
                                if (finishOrder[i] != 0) {
                                    Track.racerPlace[finishOrder[i]] = place++;
                                }
                            }
                            Track.racerPlace[0] = 7;

                            updateStandings();
                            setState(standingsState, 0);
                            saveGame();
                        } else {

                            // In practice, or with no championship running, forfeiting just saves
                            // and returns to the main menu.
                            saveGame();
                            inPauseMenu = false;
                            setState(mainMenuState, 0);
                        }
                        playMusic();
                        break;
                    default:
                        moveCursor(key);
                        break;
                }
            } else {
                // Options menu: row 0 toggles sound and row 1 resets the save.
                if (key == Canvas.KEY_NUM1) {
                    soundOn = !soundOn;
                    if (soundOn) {
                        menuItems[0] = "Sound ON/off";
                        playMusic();
                    } else {
                        menuItems[0] = "Sound on/OFF";
                        stopMusic();
                    }
                } else if (key == Canvas.KEY_NUM2) {
                    try {
                        // With the store deleted, loadSave finds no record and leaves every field
                        // at its default.
                        RecordStore.deleteRecordStore(saveStoreName);
                        loadSave();
                    } catch (Exception e) {
                    }
                    inPauseMenu = false;
                    // Closing options rebuilds the underlying screen with row 1 highlighted, which
                    // on the main menu is Options.
                    setState(screenState, 1);
                } else if (key == noSelection) {
                    // User pressed Back soft-key
                    inPauseMenu = false;
                    // Back saves so that the sound choice, held in the packed field, is kept.
                    saveGame();
                    setState(screenState, 1);
                } else {
                    moveCursor(key);
                }
            }
        } else {
            switch (screenState) {
                case introState:
                    // Keys skip only steps 1 to 4; the splash, loading and exit steps run on their
                    // timers.
                    if (introStep > 0 && introStep < 5) {
                        setState(introState, ++introStep);
                    }
                    break;

                case mainMenuState:
                    switch (key) {
                        case Canvas.KEY_NUM1:
                            // A rider is chosen only the first time, or after Back on the rider
                            // screen has cleared the choice.
                            if (selectedCharacter == -1) {
                                selectedCharacter = 0;
                                setState(chooseCharacterState, 0);
                            } else {
                                setState(raceMenuState, 0);
                            }
                            break;

                        case Canvas.KEY_NUM2:
                            // Options reuses the pause menu machinery: inPauseMenu together with a
                            // state other than pauseMenuState builds the options menu.
                            inPauseMenu = true;
                            setState(screenState, 0);
                            break;

                        case Canvas.KEY_NUM3:
                            selectedPart = noSelection;
                            setState(helpState, 0);
                            break;

                        case Canvas.KEY_NUM4:
                            setState(aboutState, 0);
                            break;

                        case Canvas.KEY_NUM5:
                            // The exit screen opens with No highlighted.
                            stateLog = "";
                            setState(exitConfirmState, 1);
                            break;
                        default:
                            moveCursor(key);
                            break;
                    }
                    break;

                case helpState:
                    if (selectedPart < 0) {
                        if (key == noSelection) {
                            setState(mainMenuState, 2);
                        } else if (key > Canvas.KEY_NUM0 && key < Canvas.KEY_NUM5) {
                            selectedPart = selectedIndex;
                            setState(screenState, 0);
                        } else {
                            moveCursor(key);
                        }
                    } else {
                        if (key == noSelection) {
                            // Back from a topic returns to the list with that topic highlighted.
                            short item = selectedPart;
                            selectedPart = noSelection;
                            setState(screenState, item);
                        }
                    }
                    break;

                case exitConfirmState:
                    if (key == rightSoftKey) {
                        // Yes starts the exit sequence at step 6 rather than leaving at once.
                        setState(introState, 6);
                        break;
                    }
                    if (key == Canvas.KEY_NUM1) {
                        stateLog = stateLog + "a";
                        setState(introState, 6);
                        break;
                    }
                    if (key == Canvas.KEY_NUM2) {
                        stateLog = stateLog + "e";
                        // No returns to the main menu with Exit still highlighted.
                        setState(mainMenuState, 4);
                        break;
                    }
                    if (key == noSelection) {
                        stateLog = stateLog + "f";
                        setState(mainMenuState, 4);
                        break;
                    }
                    moveCursor(key);
                    break;

                case chooseCharacterState:
                    if (key == noSelection) {
                        // Back clears the choice, so Start will show this screen again.
                        selectedCharacter = noSelection;
                        setState(mainMenuState, 0);
                    } else if (key == Canvas.KEY_NUM1) {
                        // Saving stores the chosen rider in the packed field.
                        saveGame();
                        setState(raceMenuState, 0);
                    } else if (key == Canvas.RIGHT) {
                        // Left and right cycle through riders 0 to 6 and rewrap the description.
                        if (selectedCharacter == 6) {
                            selectedCharacter = 0;
                        } else {
                            selectedCharacter++;
                        }
                        textLines = wrapText(GameStrings.characterDescriptions[selectedCharacter], TrackCanvas.screenWidth - 2);
                    } else if (key == Canvas.LEFT) {
                        if (selectedCharacter == 0) {
                            selectedCharacter = 6;
                        } else {
                            selectedCharacter--;
                        }
                        textLines = wrapText(GameStrings.characterDescriptions[selectedCharacter], TrackCanvas.screenWidth - 2);
                    }
                    break;

                case raceMenuState:
                    if (key == noSelection) {
                        setState(mainMenuState, 0);
                    } else if (key == Canvas.KEY_NUM1) {
                        // Practice always uses difficulty 0 and starts browsing at track 0.
                        practiceMode = true;
                        difficulty = 0;
                        trackIndex = 0;
                        setState(trackState, 0);
                    } else if (key == Canvas.KEY_NUM2) {
                        practiceMode = false;
                        // A new championship first asks for difficulty; a running one resumes at
                        // the track equal to the races scored.
                        if (raceNumber == -1) {
                            setState(difficultyState, 0);
                        } else {
                            trackIndex = raceNumber;
                            setState(trackState, 0);
                        }
                    } else if (key == Canvas.KEY_NUM3 && raceNumber >= 0) {
                        // Forfeiting a championship clears the player's points and redraws the
                        // race menu, now in its three-row form.
                        raceNumber = -1;
                        Track.racerPoints[0] = 0;
                        saveGame();
                        setState(screenState, 0);
                    } else if (key == Canvas.KEY_NUM3 && raceNumber == -1
                            || key == Canvas.KEY_NUM4 && raceNumber >= 0) {
                        // Shop is key 3 without a championship and key 4 with one.
                        setState(shopState, 0);
                    } else {
                        moveCursor(key);
                    }
                    break;

                case shopState:
                    if (key == noSelection) {
                        // Back highlights Shop on whichever form of the race menu is shown.
                        setState(raceMenuState, raceNumber == -1 ? 2 : 3);
                    } else if (key == Canvas.KEY_NUM1) {
                        setState(partsState, 0);
                    } else if (key == Canvas.KEY_NUM2) {
                        setState(repairState, 0);
                    } else if (key == Canvas.KEY_NUM3) {
                        // The bike browser starts on the owned bike.
                        shopIndex = ownedBike;
                        pendingBikeSlot = bikeSlot;
                        setState(chooseBikeState, 0);
                    } else {
                        moveCursor(key);
                    }
                    break;

                case difficultyState:
                    if (key == noSelection) {
                        setState(raceMenuState, 1);
                    } else if (key > Canvas.KEY_NUM0 && key < Canvas.KEY_NUM4) {
                        // Keys 1 to 3 give difficulty 0 to 2 and start a fresh championship at
                        // track 0 with all points cleared.
                        difficulty = key - Canvas.KEY_NUM1;
                        trackIndex = 0;
                        raceNumber = 0;
                        for (int i = 0; i < 7; i++) {
                            Track.racerPoints[i] = 0;
                            // Each of the seven riders gets a random speed: element 0 of a random
                            // row of bikeStats[difficulty], plus 0 to 9.
                            Track.racerVel[i] = GameStrings.bikeStats[difficulty][Math.abs(random.nextInt()) % GameStrings.bikeStats[difficulty].length][0]
                                    + Math.abs(random.nextInt()) % 10;
                        }
                        saveGame();
                        setState(trackState, 0);
                    } else {
                        moveCursor(key);
                    }
                    break;

                case trackState:
                    if (key == noSelection) {
                        setState(raceMenuState, 0);
                    } else if (key == Canvas.KEY_NUM1) {
                        // Betting is offered only in practice with more than $10, and the opponent
                        // to back is picked at random from 0 to 5. Otherwise the state jumps
                        // straight to race start without a rebuild, and updateFrame starts the
                        // race.
                        betIndex = noSelection;
                        if (practiceMode && cash > 10) {
                            betIndex = Math.abs(random.nextInt()) % 6;
                            setState(bettingState, 0);
                        } else {
                            screenState = raceStartState;

                        }
                    } else if (key == Canvas.RIGHT && practiceMode) {
                        // Practice only: left and right cycle trackIndex through the nine tracks,
                        // wrapping at both ends.
                        trackIndex++;
                        if (trackIndex >= maxTracks) {
                            trackIndex = 0;
                        }
                    } else if (key == Canvas.LEFT && practiceMode) {
                        trackIndex--;
                        if (trackIndex < 0) {
                            trackIndex = maxTracks - 1;
                        }
                    }
                    break;

                case raceCompleteState:
                    // Practice results lead back to the race menu; championship results go to the
                    // standings.
                    if (key == Canvas.KEY_NUM1) {
                        if (practiceMode) {
                            setState(raceMenuState, 0);
                        } else {
                            setState(standingsState, 0);
                        }
                    }
                    break;

                case standingsState:
                    if (key == Canvas.KEY_NUM1) {
                        // After the ninth scored race, raceNumber equals maxTracks and the
                        // championship ends; otherwise the race menu opens on Resume Champ.
                        if (raceNumber == maxTracks) {
                            setState(championshipOverState, 0);
                        } else {
                            setState(raceMenuState, 1);
                        }
                    }
                    break;

                case championshipOverState:
                    if (key == Canvas.KEY_NUM1) {
                        setState(mainMenuState, 0);
                    }
                    break;

                case chooseBikeState:
                    if (key == noSelection) {
                        // Back highlights Bike Shop (row 2).
                        setState(shopState, 2);
                    } else if (key == Canvas.KEY_NUM1) {
                        // Buying needs a different bike whose price is covered by cash plus the
                        // trade-in value bikeCost.
                        if (GameStrings.partPrices[shopIndex] <= cash + bikeCost && shopIndex != ownedBike) {
                            // The prompt is entered without setState, so itemCount, menuTop and
                            // the highlight from the bike screen carry over to the single
                            // Purchase? row.
                            screenState = purchaseState;
                            menuItems = new String[1];
                            menuItems[0] = "Purchase?";
                        }
                    } else if (key == Canvas.RIGHT) {
                        shopIndex++;
                        // Browsing wraps over all entries of partPrices.
                        if (shopIndex == GameStrings.partPrices.length) {
                            shopIndex = 0;
                        }
                    } else if (key == Canvas.LEFT) {
                        shopIndex--;
                        if (shopIndex < 0) {
                            shopIndex = (short) (GameStrings.partPrices.length - 1);
                        }
                    }
                    break;

                case purchaseState:
                    if (key == noSelection) {
                        setState(chooseBikeState, 0);
                    } else if (key == Canvas.KEY_NUM1) {
                        // The old bike is traded in at bikeCost and the new one is paid in full:
                        // cash 300, bikeCost 800 and a price of 1000 leave cash at 100 and
                        // bikeCost at 1000.
                        bikeSlot = pendingBikeSlot;
                        ownedBike = shopIndex;
                        cash += bikeCost;
                        bikeCost = GameStrings.partPrices[ownedBike];
                        cash -= bikeCost;
                        // The new bike starts on its first engine row with no upgrades and no
                        // wear.
                        Rider.enginePower = GameStrings.bikeStats[ownedBike][0][0];
                        Rider.engineRate = Rider.enginePower;
                        Rider.handling = GameStrings.bikeStats[ownedBike][0][2];
                        Rider.acceleration = GameStrings.bikeStats[ownedBike][0][3];
                        for (int i = installedParts.length - 1; i >= 0; i--) {
                            installedParts[i] = 0;
                            Rider.wear[i] = 0;
                        }
                        saveGame();
                        setState(shopState, 2);
                    }
                    break;

                case partsState:
                    if (key == noSelection) {
                        setState(shopState, 0);
                    } else if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM4) {
                        selectedPart = (short) (key - Canvas.KEY_NUM1);
                        // The browser opens on the item already installed in the chosen category.
                        shopIndex = installedParts[selectedPart];
                        setState(partDetailState, 0);
                    } else {
                        moveCursor(key);
                    }
                    break;

                case partDetailState:
                    if (key == noSelection) {
                        // Back returns to the category list with this category highlighted.
                        shopIndex = 0;
                        setState(partsState, selectedPart);
                    } else if (key == Canvas.KEY_NUM1) {
                        // fullPrice is what the installed item cost: from partStats for categories
                        // 0 to 2, or from the engine row of bikeStats for category 3.
                        int fullPrice;
                        if (selectedPart < 3) {
                            fullPrice = GameStrings.partStats[selectedPart][installedParts[selectedPart]][0];
                        } else {
                            fullPrice = GameStrings.bikeStats[ownedBike][installedParts[selectedPart]][1];
                        }
                        // Trade-in value falls one percent per whole damage unit. A part bought
                        // for 200 with 25 units of damage (wear 25 << 16) sells for 200 * 75 /
                        // 100 = 150.
                        sellValue = fullPrice * (maxPercent - (Rider.wear[selectedPart] >> 16)) / 100;
                        // Buying needs a different item whose price is at most cash plus the sell
                        // value, the same test paintState uses to grey Buy.
                        if (installedParts[selectedPart] != shopIndex && (selectedPart < 3 && GameStrings.partStats[selectedPart][shopIndex][0] <= cash + sellValue || selectedPart == 3 && GameStrings.bikeStats[ownedBike][shopIndex][1] <= cash + sellValue)) // Purchase part
                        {
                            if (selectedPart < 3) {
                                // Parts 0 to 2 read partStats as price [0], speed [1], weight [2]
                                // and a bonus [3]. The bonus goes to handling for part 1 and to
                                // acceleration for part 2.
                                cash += sellValue;
                                // The old item's effects come off the rider stats, and its price
                                // off bikeCost, before the new item's are added, so the totals
                                // follow what is installed.
                                bikeCost -= fullPrice;
                                Rider.engineRate -= GameStrings.partStats[selectedPart][installedParts[selectedPart]][1];
                                Rider.enginePower -= GameStrings.partStats[selectedPart][installedParts[selectedPart]][1];
                                if (selectedPart == 1) {
                                    Rider.handling -= GameStrings.partStats[selectedPart][installedParts[selectedPart]][3];
                                } else if (selectedPart == 2) {
                                    Rider.acceleration -= GameStrings.partStats[selectedPart][installedParts[selectedPart]][3];
                                }
                                // The new item starts undamaged.
                                installedParts[selectedPart] = shopIndex;
                                Rider.wear[selectedPart] = 0;
                                cash -= GameStrings.partStats[selectedPart][shopIndex][0];
                                bikeCost += GameStrings.partStats[selectedPart][shopIndex][0];
                                Rider.engineRate += GameStrings.partStats[selectedPart][shopIndex][1];
                                Rider.enginePower += GameStrings.partStats[selectedPart][shopIndex][1];
                                if (selectedPart == 1) {
                                    Rider.handling += GameStrings.partStats[selectedPart][shopIndex][3];
                                } else if (selectedPart == 2) {
                                    Rider.acceleration += GameStrings.partStats[selectedPart][shopIndex][3];
                                }
                            } else {
                                // Part 3 is the engine, read from bikeStats[ownedBike] as power
                                // [0], price [1], handling [2] and acceleration [3].
                                cash += sellValue;
                                bikeCost -= fullPrice;
                                Rider.enginePower -= GameStrings.bikeStats[ownedBike][installedParts[selectedPart]][0];
                                Rider.handling -= GameStrings.bikeStats[ownedBike][installedParts[selectedPart]][2];
                                Rider.acceleration -= GameStrings.bikeStats[ownedBike][installedParts[selectedPart]][3];
                                installedParts[selectedPart] = shopIndex;
                                Rider.wear[selectedPart] = 0;
                                cash -= GameStrings.bikeStats[ownedBike][shopIndex][1];
                                bikeCost += GameStrings.bikeStats[ownedBike][shopIndex][1];
                                Rider.enginePower += GameStrings.bikeStats[ownedBike][shopIndex][0];
                                // Installing an engine sets engineRate back to the full
                                // enginePower.
                                Rider.engineRate = Rider.enginePower;
                                Rider.handling += GameStrings.bikeStats[ownedBike][shopIndex][2];
                                Rider.acceleration += GameStrings.bikeStats[ownedBike][shopIndex][3];
                            }
                            // If the test fails, nothing changes and no message is shown.
                            saveGame();
                        }
                    } else if (key == Canvas.RIGHT) {
                        shopIndex++;
                        // Right and left wrap over partNames for categories 0 to 2 and over the
                        // engine rows of bikeStats for category 3.
                        if (selectedPart < 3 && shopIndex == GameStrings.partNames[selectedPart].length
                                || selectedPart == 3 && shopIndex == GameStrings.bikeStats[ownedBike].length) {
                            shopIndex = 0;
                        }
                    } else if (key == Canvas.LEFT) {
                        shopIndex--;
                        if (shopIndex < 0) {
                            if (selectedPart < 3) {
                                shopIndex = (short) (GameStrings.partNames[selectedPart].length - 1);
                            } else {
                                shopIndex = (short) (GameStrings.bikeStats[ownedBike].length - 1);
                            }
                        }
                    } else {
                        moveCursor(key);
                    }
                    break;

                case repairState:
                    if (key == noSelection) {
                        setState(shopState, 1);
                    } else if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM5) {
                        // FIRE arrives here as key 1 to 5 from the highlighted row; number keys
                        // land here too but act on the highlighted row, not on the digit. Row 4
                        // repairs every category at one dollar per whole damage unit with no cap,
                        // and only goes ahead if the whole sum is affordable.
                        if (selectedIndex == 4) {
                            int x = (Rider.wear[0] >> 16) + (Rider.wear[1] >> 16) + (Rider.wear[2] >> 16) + (Rider.wear[3] >> 16);
                            if (cash >= x) {
                                cash -= x;
                                Rider.wear[0] = 0;
                                Rider.wear[1] = 0;
                                Rider.wear[2] = 0;
                                Rider.wear[3] = 0;
                                Rider.engineRate = Rider.enginePower;
                                saveGame();
                            }
                        } else {
                            sellValue = Rider.wear[selectedIndex] >> 16;
                            if (sellValue > 5) {
                                sellValue = 5;
                            }
                            // wear holds damage in 16.16 fixed point, so >> 16 gives whole
                            // units and 327680 is 5 << 16. One repair costs at most $5 and removes
                            // at most five units, so seven units cost $5 and leave two.
                            if (Rider.wear[selectedIndex] > 0 && cash >= sellValue) {
                                cash -= sellValue;
                                if (Rider.wear[selectedIndex] > 327680) {
                                    Rider.wear[selectedIndex] -= 327680;
                                } else {
                                    Rider.wear[selectedIndex] = 0;
                                }
                                // Only repairing the engine entry (3) restores engineRate.
                                if (selectedIndex == 3) {
                                    Rider.engineRate = Rider.enginePower;
                                }
                                saveGame();
                            }
                        }
                    } else if (key == Canvas.UP) {
                        // Repair has five rows (four categories plus repair-all) but no menuItems,
                        // so it moves the highlight itself.
                        if (selectedIndex > 0) {
                            selectedIndex--;
                        } else {
                            selectedIndex = 4;
                        }
                    } else if (key == Canvas.DOWN) {
                        if (selectedIndex < 4) {
                            selectedIndex++;
                        } else {
                            selectedIndex = 0;
                        }
                    }
                    break;

                case bettingState:
                    // Back is labelled Clear on this screen and empties the stake.
                    if (key == noSelection) {
                        betAmount = 0;
                    } else if (key >= Canvas.KEY_NUM0 && key <= Canvas.KEY_NUM9) {
                        key -= Canvas.KEY_NUM0;
                        // A leading zero is ignored.
                        if (betAmount == 0 && key == 0) {
                            break;
                        }
                        sellValue = betAmount;
                        betAmount *= 10;
                        betAmount += key;
                        // A digit that would push the stake over 50 or over cash is rejected: with
                        // 47 entered, pressing 2 would give 472, so the stake stays at 47.
                        if (betAmount > 50 || betAmount > cash) {
                            betAmount = sellValue;
                        }
                    } else if (key == Canvas.FIRE) {
                        // FIRE confirms. The stake is taken now, and a zero stake cancels the bet
                        // so finishRace ignores it.
                        if (betAmount > 0) {
                            cash -= betAmount;
                        } else {
                            betIndex = -1;
                        }
                        System.gc();
                        // Set directly, as on the track screen, so updateFrame starts the race
                        // next.
                        screenState = raceStartState;
                    }
                    break;

                case aboutState:
                    if (key == noSelection) {
                        setState(mainMenuState, 3);
                    }
                    break;
            }
        }
    }

    /**
     * Settles a finished race. It restarts the music, leaves the race state, pays or loses the
     * bet, adds prize money in a championship, records best times, scores the race, saves, and
     * shows the result text built here.
     */
    public static void finishRace() {
        playMusic();
        TrackCanvas.state = TrackCanvas.STATE_IDLE;

        if (betIndex != -1) {
            // The bet wins when the player finishes ahead of the backed opponent, rider betIndex +
            // 1. The stake was taken when the bet was placed, so paying back twice the stake nets
            // the stake itself: a $20 bet returns $40.
            if (Track.racerPlace[0] < Track.racerPlace[betIndex + 1]) {
                cash += (betAmount << 1);
                resultText = "You won your bet! You get $" + betAmount;
            } else {
                resultText = "You lost your bet. You hand over $" + betAmount;
            }
        } else {
            resultText = "";
        }

        if (!practiceMode) {
            // Championship prizes are 100, 50 or 20 times (difficulty + 1) for first, second or
            // third; at difficulty 1, second place pays 100.
            int winnings = (difficulty + 1);
            if (Track.racerPlace[0] == 1) {
                winnings *= 100;
                resultText += "~ ~You won!~Your winnings are $" + winnings;

            } else if (Track.racerPlace[0] == 2) {
                winnings *= 50;
                resultText += "~ ~You came second~Your winnings are $" + winnings;
            } else if (Track.racerPlace[0] == 3) {
                winnings *= 20;
                resultText += "~ ~You managed third~Your winnings are $" + winnings;

            } else {
                winnings = 0;
            }
            cash += winnings;
        }

        resultText += "~ ~Time: " + TrackCanvas.formatTime(Rider.finishTime);
        // A stored time of 0 means no record, so the first finish on a track always sets one.
        if (Rider.finishTime < bestRaceTimes[trackIndex] || 0 == bestRaceTimes[trackIndex]) {
            bestRaceTimes[trackIndex] = (int) Rider.finishTime;
            resultText += "~New best time!~ ";
        }

        resultText += "~Best Run: " + TrackCanvas.formatTime(Rider.bestLapTime);
        if (Rider.bestLapTime < bestRunTimes[trackIndex] || 0 == bestRunTimes[trackIndex]) {
            bestRunTimes[trackIndex] = (int) Rider.bestLapTime;
            resultText += "~New best time!";
        }

        // Only championship races add points and advance raceNumber.
        if (!practiceMode) {
            updateStandings();
        }

        saveGame();
        setState(raceCompleteState, 0);
    }

    /**
     * Awards 12 - 2 * place points to places 1 to 5 (10, 8, 6, 4 and 2) and none to places 6 and
     * 7, then counts the race as scored.
     */
    private static void updateStandings() {
        for (int racer = 0; racer < 7; racer++) {
            if (Track.racerPlace[racer] <= 5) {
                pointsGained[racer] = 12 - (Track.racerPlace[racer] << 1);
                Track.racerPoints[racer] += pointsGained[racer];
            } else {
                pointsGained[racer] = 0;
            }
        }
        raceNumber++;
    }

    /**
     * Opens the pause menu during a race with Resume highlighted.
     */
    public static void openPauseMenu() {
        inPauseMenu = true;
        setState(pauseMenuState, 0);
        playMusic();
    }

    /**
     * Places a menu of numItems rows in the middle of the content area, 4 pixels below exact
     * centre. contentHeight 148, rowHeight 16 and 5 rows give (148 - 80) / 2 + 14 + 4 = 52 with a
     * 14-pixel header.
     */
    private static void centerMenu(int numItems) {
        menuTop = ((contentHeight - numItems * rowHeight) / 2);
        menuTop += headerHeight + 4;
        // Uses selectedIndex, so setState must set the selection before calling this.
        cursorPos = (menuTop + rowHeight * selectedIndex) << 16;
    }

    /**
     * Draws the text twice: black one pixel right and down, then in colour on top.
     */
    private static void drawShadowedText(String string, int x, int y, int anchor, Graphics g, int color) {
        g.setColor(0);
        g.drawString(string, x + 1, y + 1, anchor);
        g.setColor(color);
        g.drawString(string, x, y, anchor);
    }

    /**
     * The title is drawn right-aligned in the header.
     */
    private static void drawTitle(Graphics g) {
        if (title != null) {
            g.setColor(0x00FFFFFF);
            g.setFont(normalFont);
            g.drawString(title, TrackCanvas.screenWidth - 2, 1, anchorRight);
        }
    }

    /**
     * Draws textLines centred from y downward, one line per font height plus 2, optionally clipped
     * to the content area. It then recomputes maxScroll from the line count and applies any held
     * scroll key. With limitToContent, maxScroll is the part of the text taller than the content
     * area; without it, maxScroll is the full height.
     */
    private static void drawTextLines(int y, boolean limitToContent) {
        int i;

        Graphics g = TrackCanvas.currentGraphics;
        if (limitToContent) {
            g.setClip(0, headerHeight, TrackCanvas.screenWidth, contentHeight);
        }

        g.setColor(white);
        i = 0;
        do {
            g.drawString(textLines[i], centerX, y, anchorTopCenter);
            i++;
            y += g.getFont().getHeight() + 2;
        } while (i < textLines.length);
        g.setClip(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
        // 10 lines in a 12-pixel font with a 148-pixel content area give 140 - 148 + 2 = -6, so no
        // down arrow appears.
        maxScroll = (g.getFont().getHeight() + 2) * i;
        if (limitToContent) {
            maxScroll -= contentHeight;
        }
        maxScroll += 2;
        updateScroll();
    }

    /**
     * Draws a blinking double-line frame around a box, pulsing in grey.
     */
    private static void drawFrameBorder(Graphics g, int x, int y, int width, int height) {
        // Brightness follows the low 8 bits of TrackCanvas.now, rising then falling, plus 112: a
        // low byte of 200 gives 255 - 200 + 112 = 167.
        int now = (int) (TrackCanvas.now & 0xFF);
        if (now > 119) {
            now = 255 - now;
        }
        now += 112;
        g.setColor(now, now, now);
        // The frame is drawn only while bit 8 of now is clear, so it blinks every 256 ticks of
        // now.
        if (((int) TrackCanvas.now & 256) == 0) {
            x--;
            y--;
            width++;
            height++;

            g.drawRect(x, y, width, height);
            g.drawLine(x, y - 1, x + width, y - 1);
            g.drawLine(x, y + height + 1, x + width, y + height + 1);
            g.drawLine(x - 1, y, x - 1, y + height);
            g.drawLine(x + width + 1, y, x + width + 1, y + height);
        }
    }

    /**
     * Draws the splash screen: a background picture, plus a strip revealed by a moving slice. With
     * scrollIn, the slice moves left over time and sets splashScrolledOff once it is past. Without
     * it, the slice stays put and two extra images are drawn above and below.
     */
    public static void drawSplash(Graphics g, boolean scrollIn) {
        int size, splashImageY, scrollLimit, scrollLimitRight;
        // Images are loaded on the first call after the array was cleared, which also restarts the
        // step's clock.
        if (scrollImages[0] == null) {
            scrollImages[0] = loadImage("mf0");
            scrollImages[1] = loadImage("mf1");
            splashX = TrackCanvas.screenWidth;
            if (!scrollIn) {
                scrollImages[2] = loadImage("mf2");
                scrollImages[3] = loadImage("mf3");
                // The exit splash starts at -centerX, left of scrollLimit for any strip narrower
                // than twice the screen, so the finished picture shows from the first frame.
                splashX = -centerX;
            }
            stateStartTime = System.currentTimeMillis();
        }

        if (scrollIn) {
            // The slice moves one pixel left every 16 ms from the right edge.
            int dt = (int) ((System.currentTimeMillis() - stateStartTime) >> 4);
            splashX = (TrackCanvas.screenWidth - dt);
            if (splashX < -centerX) {
                splashScrolledOff = true;
            }
        }

        if (scrollImages[0] != null) {
            // size is the height of the strip image below its top band. scrollLimit and
            // scrollLimitRight are the strip's left edge, and its right edge less 10, when it is
            // centred.
            size = scrollImages[1].getHeight() - scrollStep;
            splashImageY = (TrackCanvas.screenHeight >> 1) - 11;
            scrollLimit = (centerX) - (scrollImages[1].getWidth() >> 1);
            scrollLimitRight = scrollLimit + scrollImages[1].getWidth() - 10;
            g.setColor(0);
            g.fillRect(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
            g.drawImage(scrollImages[0], centerX, TrackCanvas.screenHeight >> 1, anchorCenter);
            g.setColor(white);
            g.setFont(smallFont);
            if (!scrollIn) {
                g.drawImage(scrollImages[2], TrackCanvas.screenWidth >> 1, TrackCanvas.screenHeight >> 4, Graphics.TOP | Graphics.HCENTER);
                g.drawImage(scrollImages[3], TrackCanvas.screenWidth >> 1, TrackCanvas.screenHeight - (TrackCanvas.screenHeight >> 4), Graphics.BOTTOM | Graphics.HCENTER);
            }

            // Drawing is clipped to the band of height scrollStep.
            g.setClip(0, splashImageY, TrackCanvas.screenWidth, scrollStep);
            // Before the slice reaches the strip's left edge, the strip shows only from the
            // slice's right end to scrollLimitRight, plus the first iconOffset pixels of the strip
            // drawn at the slice position.
            if (splashX >= scrollLimit) {
                g.clipRect(splashX + scrollStep, splashImageY, scrollLimitRight - (splashX + scrollStep), scrollStep);
                g.drawImage(scrollImages[1], centerX, splashImageY, Graphics.TOP | Graphics.HCENTER);
                g.setClip(0, splashImageY, TrackCanvas.screenWidth, scrollStep);
                g.clipRect(splashX, splashImageY, iconOffset, scrollStep);
                g.drawImage(scrollImages[1], splashX, splashImageY, Graphics.TOP | Graphics.LEFT);
            } else {
                // Past the left edge, the full band is drawn. If the image extends below the band,
                // two white vertical lines spread from the centre by 2 pixels per pixel of further
                // travel, with the lower part of the image shown between them.
                g.drawImage(scrollImages[1], centerX, splashImageY, Graphics.TOP | Graphics.HCENTER);
                if (size != 0) {
                    g.setColor(0x00FFFFFF);
                    g.setClip(centerX - (scrollLimit - splashX) - 1, splashImageY + scrollStep, 2 + ((scrollLimit - splashX) << 1), size);
                    g.fillRect(centerX - (scrollLimit - splashX) - 1, splashImageY + scrollStep, 1, size);
                    g.fillRect(centerX + (scrollLimit - splashX), splashImageY + scrollStep, 1, size);
                    g.drawImage(scrollImages[1], centerX, splashImageY, Graphics.TOP | Graphics.HCENTER);
                }
            }
        }
    }

    /**
     * Draws small triangles showing that text can scroll: one pointing up right of centre in the
     * footer while scrollOffset > 0, and one pointing down left of centre while scrollOffset <
     * maxScroll. Each triangle is four 2-pixel rows of width 8, 6, 4 and 2, and the graphics
     * colour is restored afterwards.
     */
    public static final void drawScrollBars() {
        int size = buttonMargin;
        int color = TrackCanvas.currentGraphics.getColor();
        TrackCanvas.currentGraphics.setColor(-16711681);
        int x = centerX + 2;
        int y = TrackCanvas.screenHeight - 3;
        if (scrollOffset > 0) {
            while ((size -= 2) > 0) {
                TrackCanvas.currentGraphics.fillRect(x++, y - 1, size, 2);
                y -= 2;
            }
        }

        x = (centerX) - 10;
        y = footerY + 5;
        size = buttonMargin;
        if (scrollOffset < maxScroll) {
            while ((size -= 2) > 0) {
                TrackCanvas.currentGraphics.fillRect(x++, y - 1, size, 2);
                y += 2;
            }
        }
        TrackCanvas.currentGraphics.setColor(color);
    }

    /**
     * Order racers by championship points, highest first
     */
    private static final void computeRaceOrder() {
        // Counts upward from 0 points and fills finishOrder from the last slot backward, so the
        // highest score ends in slot 0. Riders with equal points are taken from 6 down to 0, which
        // puts the lower rider number ahead. The loop ends only once all seven riders have matched
        // some score, so every value in racerPoints has to be zero or more.
        int points = 0;
        int index = 6;
        do {
            for (int rider = 6; rider >= 0; rider--) {
                if (Track.racerPoints[rider] == points) {
                    finishOrder[index--] = rider;
                }
            }
            points++;
        } while (index >= 0);
    }

    /**
     * Without full, fills the screen dark red with a gold disc of diameter 100, centred both ways
     * and crossed by slanted dark-red lines. With full, only the content area is cleared to black.
     * Both then paint the header and footer bands with lighter edge stripes.
     */
    private static final void drawBackground(boolean full, Graphics g) {
        int y0 = (TrackCanvas.screenHeight - 100) >> 1;

        if (!full) {
            g.setColor(darkRedColor);
            g.fillRect(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
            g.setColor(goldColor);
            g.fillArc((TrackCanvas.screenWidth - 100) >> 1, y0, 100, 100, 0, 360);
            g.setColor(darkRedColor);
            // Each line runs from the disc top at centerX - i down to 25 pixels further left at
            // the bottom; the six adjacent lines form one thick stroke.
            for (int i = 0; i < 6; i++) {
                g.drawLine(centerX - i, y0, centerX - i - 25, y0 + 100);
            }
        } else {
            TrackCanvas.currentGraphics.setColor(0x00000000);
            TrackCanvas.currentGraphics.fillRect(0, headerHeight, TrackCanvas.screenWidth, contentHeight);
        }

        g.setColor(236, 27, 45);
        g.fillRect(0, 0, TrackCanvas.screenWidth, headerHeight);
        g.fillRect(0, footerY + 1, TrackCanvas.screenWidth, headerHeight);
        g.setColor(242, 96, 108);
        g.fillRect(0, headerHeight - 1, TrackCanvas.screenWidth, 1);
        g.fillRect(0, headerHeight - 3, TrackCanvas.screenWidth, 1);
        g.fillRect(0, footerY + 1, TrackCanvas.screenWidth, 1);
        g.fillRect(0, footerY + 3, TrackCanvas.screenWidth, 1);
        g.setColor(246, 145, 154);
        g.fillRect(0, headerHeight - 2, TrackCanvas.screenWidth, 1);
        g.fillRect(0, footerY + 2, TrackCanvas.screenWidth, 1);
    }

    /**
     * Shows one 20 by 20 icon from the strip in ImageAssets.images[1], selecting frame part by
     * shifting the image left part * 20 pixels under a clip. With drawBox, a square is drawn 2
     * pixels outside the icon.
     */
    private static final void drawBikeIcon(Graphics g, int part, int x, int y, boolean drawBox) {
        Image[] images = ImageAssets.images;
        g.setClip(x, y, 20, 20);
        g.drawImage(images[1], x - (part * 20), y, 0);
        g.setClip(0, 0, TrackCanvas.screenWidth, TrackCanvas.screenHeight);
        if (drawBox) {
            g.drawRect(x - 2, y - 2, 23, 23);
        }
    }

    /**
     * True only while the betting screen is up and TrackCanvas.state is 0.
     */
    public static boolean isBetting() {
        return TrackCanvas.state == 0 && screenState == bettingState;
    }

    /**
     * Shows power, torque, weight and speed of the bike at shopIndex using its first engine row.
     * The lines start two rows below the header and are spaced by the rowHeight parameter, which
     * hides the field of the same name.
     */
    private static void drawBikeStats(Graphics g, int rowHeight) {
        int y = (headerHeight - 2 + (rowHeight << 1));
        g.setFont(smallFont);
        g.setColor(0x00FFFFFF);
        g.drawString("Power: " + GameStrings.engineSpecs[shopIndex][0][1] + "HP", centerX, y, anchorTopCenter);
        g.drawString("Torque: " + GameStrings.engineSpecs[shopIndex][0][2] + "Nm", centerX, y + rowHeight, anchorTopCenter);
        g.drawString("Weight: " + GameStrings.engineSpecs[shopIndex][0][3], centerX, y + (rowHeight << 1), anchorTopCenter);
        g.drawString("Speed: " + GameStrings.bikeStats[shopIndex][0][0], centerX, y + (rowHeight * 3), anchorTopCenter);
    }

    /**
     * Cash is drawn bottom left, just above the footer.
     */
    private static void drawCash() {
        TrackCanvas.currentGraphics.setColor(cyanColor);
        TrackCanvas.currentGraphics.drawString("Cash $" + cash, 2, footerY - 2, anchorBottomLeft);
    }

    /**
     * While up or down is held, moves scrollOffset by one small-font line per call, but only when
     * it is not already at 0 or at maxScroll respectively.
     */
    private static void updateScroll() {
        if ((TrackCanvas.keyState & TrackCanvas.FLAG_UP) != 0) {
            if (scrollOffset > 0) {
                scrollOffset -= smallFont.getHeight();
            }
        } else if ((TrackCanvas.keyState & TrackCanvas.FLAG_DOWN) != 0) {
            if (scrollOffset < maxScroll) {
                scrollOffset += smallFont.getHeight();
            }
        }
    }

    /**
     * Starts the tune only while sound is on; any exception, including one from a null player, is
     * ignored.
     */
    public static synchronized void playMusic() {
        if (soundOn) {
            try {
                music.start();
            } catch (Exception e) {
            }
        }
    }

    /**
     * Stops the tune and rewinds it to the start, ignoring any failure.
     */
    public static synchronized void stopMusic() {
        try {
            music.stop();
            music.setMediaTime(0);
        } catch (Exception e) {
        }
    }

    /**
     * Resets progress to defaults: no rider, $100, no championship, stock bike and parts, no wear
     * and no best times. If record 1 of the save store holds more than one byte, it overwrites
     * them field by field in the order saveGame writes; a failure keeps whatever was set before
     * it. Finally it rebuilds bikeCost and the rider's engine, handling and acceleration from the
     * owned bike and installed items.
     */
    private static void loadSave() {
        System.out.println("readRecords");
        selectedCharacter = -1;
        cash = 100;
        raceNumber = -1;
        ownedBike = 0;
        for (int i = 0; i < 4; i++) {
            installedParts[i] = 0;
            Rider.wear[i] = 0;
        }

        for (int i = 0; i < maxTracks; i++) {
            bestRunTimes[i] = 0;
            bestRaceTimes[i] = 0;
        }

        try {
            RecordStore rs = RecordStore.openRecordStore(saveStoreName, false);
            byte b[] = rs.getRecord(1);
            rs.closeRecordStore();
            if (b.length > 1) {
                // With a width no text can reach, wrapText only splits on '~', so each field must
                // be non-empty; an empty field would vanish and shift every later one.
                String[] data = wrapText(new String(b), Integer.MAX_VALUE - 1);
                int i = 0;
                cash = Integer.parseInt(data[i++]);
                int packed = Integer.parseInt(data[i++]);
                // packed holds the bonus flag in bit 0, sound in bit 1, difficulty in bits 2 and
                // 3, and the rider from bit 4 up: 58 decodes to rider 3, difficulty 2, sound on,
                // no bonus.
                bonusFlag = (packed & 1) == 1;
                soundOn = (packed & 2) == 2;
                difficulty = (packed >> 2) % 4;
                selectedCharacter = packed >> 4;
                System.out.println(selectedCharacter);
                ownedBike = Integer.parseInt(data[i++]);
                bikeSlot = Integer.parseInt(data[i++]);
                for (int j = 0; j < 4; j++) {
                    installedParts[j] = Integer.parseInt(data[i++]);
                    Rider.wear[j] = Integer.parseInt(data[i++]);
                }
                for (int j = 0; j < maxTracks; j++) {
                    bestRunTimes[j] = Integer.parseInt(data[i++]);
                    bestRaceTimes[j] = Integer.parseInt(data[i++]);
                }

                for (int j = 0; j < 7; j++) {
                    Track.racerPoints[j] = Integer.parseInt(data[i++]);
                    Track.racerVel[j] = Integer.parseInt(data[i++]);
                }
                raceNumber = Integer.parseInt(data[i]);
                // A finished championship (9 races scored) is treated as none.
                if (raceNumber >= maxTracks) {
                    raceNumber = -1;
                }
            }
        } catch (Exception e1) {
            e1.printStackTrace();
        }

        // bikeCost becomes the bike's price plus the installed engine and the three parts.
        // engineRate collects the engine power plus each part's speed bonus.
        bikeCost = GameStrings.partPrices[ownedBike];
        Rider.engineRate = GameStrings.bikeStats[ownedBike][installedParts[3]][0];
        bikeCost += GameStrings.bikeStats[ownedBike][installedParts[3]][1];
        Rider.handling = GameStrings.bikeStats[ownedBike][installedParts[3]][2];
        Rider.acceleration = GameStrings.bikeStats[ownedBike][installedParts[3]][3];
        for (int i = 0; i < 3; i++) {
            Rider.engineRate += GameStrings.partStats[i][installedParts[i]][1];
            bikeCost += GameStrings.partStats[i][installedParts[i]][0];
        }
        Rider.handling += GameStrings.partStats[1][installedParts[1]][3];
        Rider.acceleration += GameStrings.partStats[2][installedParts[2]][3];
        // enginePower takes the undamaged total, and engineRate starts equal to it.
        Rider.enginePower = Rider.engineRate;
    }

    /**
     * Writes the current progress as one text record through RecordSaver; the packed field is
     * built the way loadSave decodes it.
     */
    private static void saveGame() {
        Track.setGearTops(0);

        String data;
        try {
            // Rider 0, difficulty 1, sound off and bonus on give 0 + 4 + 0 + 1 = 5.
            int packed = (selectedCharacter << 4) + (difficulty << 2) + (soundOn ? 2 : 0);
            packed += bonusFlag ? 1 : 0;

            // Fields are joined with "~" in a fixed order that loadSave reads back field by field.
            // The order is cash, packed flags, ownedBike, bikeSlot, four (part, damage) pairs,
            // nine (best run, best race) pairs, seven (points, velocity) pairs and raceNumber, 45
            // fields in all. Adding or moving a field here needs the same change in loadSave.
            data = "" + cash + "~" + packed + "~" + ownedBike + "~" + bikeSlot;
            for (int j = 0; j < 4; j++) {
                data += "~" + installedParts[j] + "~" + Rider.wear[j];
            }

            for (int j = 0; j < maxTracks; j++) {
                data += "~" + bestRunTimes[j] + "~" + bestRaceTimes[j];
            }

            for (int j = 0; j < 7; j++) {
                data += "~" + Track.racerPoints[j] + "~" + Track.racerVel[j];
            }
            data += "~" + raceNumber;
        } catch (Exception e) {
            return;
        }
        // The string holds only digits, minus signs and '~', so the platform's default byte
        // encoding carries it unchanged.
        RecordSaver.saveData(data.getBytes());
    }
}
