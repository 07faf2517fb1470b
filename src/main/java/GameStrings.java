/**
 * Holds the game's display text as public static final constants and parallel arrays, with a few
 * numeric tables kept beside them. Callers read the fields directly, since nothing here is
 * computed at run time. Several arrays line up by index: characterNames with
 * characterDescriptions, bikeNames with engineSpecs and bikeStats, partNames with partStats, and
 * helpTexts with menuItems. Many labels end in a space or a dollar sign so that a value can be
 * appended straight after them.
 */
public class GameStrings {
    public static final String waitMessage = "Please wait!";
    public static final String loadingTrackText = "Loading track";
    public static final String startText = "Start";
    public static final String optionsText = "Options";
    public static final String helpText = "Help";
    public static final String exitText = "Exit";
    /**
     * The two sound strings differ only in which word is capitalized, so one of the pair can be
     * shown for each sound state.
     */
    public static final String soundOnOffText = "Sound ON/off";
    public static final String soundOnOffAltText = "Sound on/OFF";
    public static final String backText = "Back";
    public static final String resumeRaceText = "Resume Race";
    public static final String forfeitRaceText = "Forfeit Race";
    public static final String controlsText = "Controls";
    public static final String shopText = "Shop";
    public static final String racingText = "Racing";
    public static final String bettingText = "Betting";
    public static final String okText = "O.K.";
    public static final String yesText = "Yes";
    public static final String noText = "No";
    public static final String shopMenuText = "Shop";
    public static final String practiceText = "Practice";
    public static final String championshipText = "Championship";
    public static final String amateurText = "Amateur";
    public static final String intermediateText = "Intermediate";
    public static final String professionalText = "Professional";
    public static final String partsText = "Parts";
    public static final String repairText = "Repair";
    public static final String bikeShopText = "Bike Shop";
    public static final String raceCompleteText = "Race complete";
    /**
     * Labels from here on end with a space or '$' so that a value is concatenated directly, e.g.
     * cashLabel + 250 gives "Cash $250".
     */
    public static final String timeLabel = "Time: ";
    public static final String bestRunLabel = "Best Run: ";
    public static final String weatherLabel = "Weather: ";
    public static final String distanceLabel = "Distance: ";
    public static final String cashLabel = "Cash $";
    public static final String powerLabel = "Power: ";
    public static final String weightLabel = "Weight: ";
    public static final String speedLabel = "Speed: ";
    public static final String torqueLabel = "Torque: ";
    public static final String costLabel = "Cost $";
    public static final String purchasePrompt = "Purchase?";
    public static final String wheelsText = "Wheels";
    public static final String suspensionText = "Suspension";
    public static final String exhaustText = "Exhaust";
    public static final String engineText = "Engine";
    public static final String wonText = "You won!";
    public static final String secondPlaceText = "You came second";
    public static final String thirdPlaceText = "You managed third";
    /**
     * Ends in '$' so the amount follows with no space, e.g. "Your winnings are $100".
     */
    public static final String winningsText = "Your winnings are $";
    public static final String newBestTimeText = "New best time!";
    public static final String resumeChampText = "Resume Champ";
    public static final String forfeitChampText = "Forfeit Champ";
    /**
     * Used around an ordinal, e.g. finishedPrefix + placeOrdinals[2] + inChampionshipSuffix gives
     * "You finished 3rd in the Championship.".
     */
    public static final String finishedPrefix = "You finished ";
    public static final String inChampionshipSuffix = " in the Championship.";
    /**
     * Both bet result strings end in '$' and expect the amount appended, just as winningsText
     * does.
     */
    public static final String betWonText = "You won your bet! You get $";
    public static final String ownedText = "Owned";
    public static final String resetGameText = "Reset Game";
    public static final String betLostText = "You lost your bet. You hand over $";
    public static final String loadingText = "Loading";
    /**
     * Upper-case twin of timeLabel, kept as a separate constant.
     */
    public static final String timeUpperLabel = "TIME: ";
    public static final String raceLabel = "Race ";
    public static final String clearText = "Clear";
    public static final String mainMenuText = "Main Menu";
    public static final String pauseMenuText = "Pause Menu";
    public static final String raceMenuText = "Race Menu";
    public static final String chooseTrackText = "Choose Track";
    public static final String chooseDifficultyText = "Choose Difficulty";
    public static final String nextRaceText = "Next Race";
    public static final String chooseCharacterText = "Choose Character";
    public static final String chooseBikeText = "Choose Bike";
    public static final String selectText = "< Select >";
    public static final String buyText = "Buy";
    public static final String noDamageText = "No damage";
    public static final String aboutText = "About";
    public static final String championshipOverText = "Championship over";
    public static final String betLabel = "Bet $";
    /**
     * Starts with a space so it can follow a number, e.g. 12 + pointsSuffix gives "12 Pts".
     */
    public static final String pointsSuffix = " Pts";
    /**
     * Together with gambleText this reads "Enter amount to gamble"; it is held as two strings.
     */
    public static final String enterAmountText = "Enter amount to";
    public static final String gambleText = "gamble";
    public static final String publishedText = "Published &";
    public static final String developedByText = "developed by";
    /**
     * Index 0 is first place; the seven entries cover as many positions as there are
     * characterNames.
     */
    public static final String[] placeOrdinals = {"1st", "2nd", "3rd", "4th", "5th", "6th", "7th"};
    public static final String confirmText = "Are you sure?";
            /**
             * Six alternative lines for the betting prompt, all worded as an opponent's challenge.
             */
            public static final String[] betQuotes = {
        "Do you want to make the race more interesting with a little bet?",
        "Let's say we spice this race up with a wager.",
        "Do you want to put your money where your mouth is?",
        "Fancy losing some cash after I've beaten you?",
        "I'd like to make some easy money, and you seem like a sucker.",
        "Gambling is for fools, and since you're a fool...."
    };
    /**
     * Seven names; entry i goes with characterDescriptions[i], so both arrays must keep the same
     * order and length.
     */
    public static final String[] characterNames = {
        "Madeline",
        "Angus",
        "Melville",
        "Calvin",
        "Elton",
        "Bernice",
        "Rimsky"
    };
        public static final String[] characterDescriptions = {
        "She delivers pizzas!",
        "He's ex-army (too old and crazy)!",
        "An ex-con who's just out.",
        "He used to be a cop.",
        "Thinks speed limits are for wimps.",
        "Wannabe Hell's Angel",
        "Just out of the mental hospital!"
    };
    /**
     * Each row is {track name, distance}; the distance is display text with its unit, e.g.
     * "2.1mi", not a number to calculate with.
     */
    public static final String[][] trackData = {
        {"Milan Autostrada", "2.1mi"},
        {"Piedmont", "2.02mi"},
        {"Calabria", "4.3mi"},
        {"Sicily", "1.97mi"},
        {"Veneto", "2.2mi"},
        {"Sardinia", "3.95mi"},
        {"Po Valley", "1.96mi"},
        {"Tuscan Autostrada", "2.23mi"},
        {"Centopassi", "4.03mi"}
    };
        /**
         * Three weather names that can follow weatherLabel.
         */
        public static final String[] weatherNames = {"Dry", "Wet", "Variable"};
        /**
         * Five bikes; bikeNames[i] selects row i of both engineSpecs and bikeStats.
         */
        public static final String[] bikeNames = {
        "Monster",
        "MultiStrada",
        "Paul Smart Replica",
        "SuperSport",
        "Superbike"
    };
  
    /**
     * Front and rear labels pair with the two columns of each tyreSizes row.
     */
    public static final String frontLabel = "Front: ";
    public static final String rearLabel = "Rear: ";
    public static final String poundsUnit = "lb";
            /**
             * Three rows of two size strings each, which fit the front and rear columns.
             */
            public static final String[][] tyreSizes = {
        {"17.5", "13.5"}, {"12.2", "10.6"}, {"8.8", "6.4"}
    };
        /**
         * Five prices with 0 at index 0; the array has more entries than the three tiers of each
         * partNames row.
         */
        public static final int[] partPrices = {0, 750, 1500, 2500, 4000};
        /**
         * Rows follow the first three partCategories (wheels, suspension, exhaust), and each row
         * holds three tiers starting with the standard part.
         */
        public static final String[][] partNames = {
        {"Street Wheel (DOT)", "Aluminum Wheel", "Magnesium Wheel"},
        {"Standard Shock", "Racing Shock", "Course Racing Shock"},
        {"Stainless Steel", "Carbon Fiber", "Titanium Race"}
    };

        /**
         * Same 3 by 3 layout as partNames, with four ints per part; the first tier of both the
         * suspension and exhaust rows is all zeros.
         */
        public static final int[][][] partStats = {
        {{0, 0, 31, 0}, {100, 2, 23, 0}, {125, 4, 15, 0}},
        {{0, 0, 0, 0}, {200, 2, -10, 10}, {300, 3, -15, 20}},
        {{0, 0, 0, 0}, {150, 3, -5, 1}, {300, 4, -9, 2}}
    };
            /**
             * For each bike, a list of engine options, each being {name, three numeric strings};
             * the row lengths are 3, 1, 1, 2 and 3, matching bikeStats.
             */
            public static final String[][][] engineSpecs = {
        {{ "620 cc Engine", "60", "53.3", "389"},
            {"800 cc Engine", "73", "69", "394"},
            {"DS 1000 cc Engine", "84", "84", "416"}},
        {{"DS 1000 cc Engine", "84", "84", "441"}},
        {{"DS 1000 cc Engine", "84", "84", "422.6"}},
        {{"800 cc Engine", "74.5", "70", "409.3"},
            {"DS 1000 cc Engine", "85.5", "87.5", "415.6"}},
        {{"Testastretta 999", "124", "102", "438"},
            {"Testastretta 999S", "136", "106", "438"},
            {"Testastretta 999R", "150", "116.7", "423"}}
    };
    /**
     * Has the same row lengths as engineSpecs, so engineSpecs[b][e] and bikeStats[b][e] describe
     * the same option; the second int is 0 for every bike's first option.
     */
    public static final int[][][] bikeStats = {
        {{110, 0, 60, 5}, {120, 200, 85, 7}, {136, 400, 100, 10}},
        {{130, 0, 90, 8}},
        {{136, 0, 100, 9}},
        {{122, 0, 85, 7}, {142, 600, 110, 11}},
        {{162, 0, 120, 12}, {165, 800, 130, 14}, {172, 1200, 140, 16}}
    };
            /**
             * The four entries follow menuItems in order: controls, shop, racing, then betting.
             */
            public static final String[] helpTexts = {
        "Use the direction pad up and down or keys 8 and 2 to shift gears. Acceleration is automatic so gear selection is very important. To turn left and right use the direction controls on the pad or keys 4 and 6 to steer your bike. To make your bike turn even sharper on tight bends use the power slide by releasing the steering key and quickly pressing it again when turning. If you successfully power slide the back end of the bike will kick out and a drift of smoke will come from your back wheel, but be careful; sliding can be dangerous, as sliding for too long will cause you to lose control which could result in a crash.",
        "Use left and right on the direction pad or keys 4 and 6 to choose the item you wish to purchase. The parts available will affect the performance of your bike so visit whenever you've got money to spare! Also keep an eye on the condition of your bike parts in the repair shop, pay for repairs to keep your bike in top condition.",
        "Stay on the track! Running onto the road verge will cause your bike to wear quickly and at high speeds may even cause a bad crash. Look out for road signs indicating sharp bends and try to use the drift whenever possible. Correct gear selection is essential to navigate the courses safely but quickly.",
        "When you practice you get a chance to gamble up to $50. If you have enough cash and you take the wager make sure to beat your opponent to double your original bet."
    };
        public static final String copyrightText = "Apex Moto Extreme c2004 Studio Nine Studios LLC, a Northwind Media company. Studio Nine and Northwind are trademarks of Northwind Media Inc. Official Product under license of Apex Moto(r) Motor Holding S.p.A. Copyright\u00a9 2004 Apex Moto(r). All rights reserved.";
        /**
         * Segments are separated by '~', and segments holding a single space sit between groups.
         */
        public static final String creditsText = "~ ~Development Team:~Greyfield Ltd.~ ~Lead Programmer~Alex Example~ ~Lead Artist~Sam Sample~ ~Greyfield QA~Jordan Doe~ ~Greyfield Production~Casey Roe~ ~Many thanks to Handset Partner and Studio Nine";
    
    /**
     * Built from compile-time constants, so these elements hold the same strings as the named
     * fields regardless of declaration order.
     */
    public static final String[] menuItems = {controlsText, shopText, racingText, bettingText};
            /**
             * Four categories, while partNames and partStats have three rows; the engine entry is
             * the one without a matching row there.
             */
            public static final String[] partCategories = {wheelsText, suspensionText, exhaustText, engineText};

	
}
