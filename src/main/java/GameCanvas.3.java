import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
	int tickLimit = 341;
    byte itemSlots = 16;
    public static final byte MODE_MENU = 1;
    public static final byte KEY_CODE_EIGHT = 15;
    public static final byte KEY_CODE_NINE = 16;
    public static final byte KEY_CODE_TEN = 17;
    public static final byte STATE_FIGHT = 18;
    public static final byte KEY_CODE_FOUR = 19;
    public static final byte KEY_CODE_THREE = 21;
    public static final byte KEY_CODE_TWO = 33;
    public static final byte UNIT_TYPE_BOSS = 48;
    public static final byte KEY_CODE_ONE = 50;
    byte ACTION_MOVE = 2;
    byte modeC = 3;
    byte MENU_NONE = 0;
    byte MENU_MAIN = 1;
    byte KIND_KNIGHT = 6;
    byte KIND_CAVALRY = 23;
    byte STATE_IDLE = 0;
    byte SIDE_ALLY = 1;
    byte MIN_UNITS = 2;
    byte MAX_UNITS = 5;
    byte STATE_SPAWN = 10;
    byte PHASE_OFF = 0;
    byte PHASE_END2 = 2;
    byte ACTION_BUSY = 4;
    byte PHASE_ALT = 5;
    byte ACTION_RETREAT = 7;
    byte ACTION_GUARD = 8;
    byte ACTION_DEFEND = 9;
    byte ACTION_DONE = 10;
    byte NO_UNITS = 0;
    byte ROLE_GUARD = 2;
    byte LEVEL_SEED = 3;
    byte SLOT_SECOND = 2;
    byte LIMIT_SHORT = 30;
    byte stepDelay = 10;
    byte SOUND_ALERT = 11;
    byte timerTwelve = 12;
    byte MSG_GOLD = 13;
    byte MSG_LEVEL = 14;
    byte MSG_ALERT = 16;
    byte MSG_INFO = 17;
    byte MSG_ERROR = 18;
    byte SOUND_LAND = 19;
    byte linkScreen = 21;
    byte PHASE_EVENT = 22;
    byte STATE_SELECT = 28;
    byte SOUND_ENGINE = 31;
    SynthState stats = new SynthState();
    long elapsedTicks;
    long frameStart;
    SaveData history = new SaveData();
    Rect rects[] = new Rect[4];
    boolean busy;
    int menuIndex;
    int menuIndex2;
    int pageIndex;
    int difficultyIndex;
    int bonusState;
    int fadeStep;
    int nextState;
    int activeSlot;
    int commandCount;
    Image heroImage;
    int pendingKey;
    int lastOption;
    int blinkTimer2;
    int blinkCounter;
    int cursorPos;
    int chosenSlot;
    int customerIndex;
    int frameCounter;
    int selectionFlags;
    int activeIndex;
    int stepsLeft;
    int[] goldCounts = new int[3];
    int[] hitsRight = new int[3];
    int targetIndex;
    int difficulty;
    int bonus;
    int[] bonusSlots = new int[3];
    short cellCount;
    short blinkTimer;
    SynthState initialState = new SynthState();
    /**
     * units and tracks have 9 entries, one per key '1'..'9'. Their elements must be filled before
     * any key handler runs.
     */
    ArrayRegs[] units = new ArrayRegs[9];
    Counters[] tracks = new Counters[9];
    ArrayRegs cell = new ArrayRegs();
    /**
     * itemSlots is an instance field, so it must stay declared above this line. If it moved below,
     * this array would be created while itemSlots still holds 0.
     */
    ItemSlot[] slots = new ItemSlot[itemSlots];
    int actionCount;
    Image[] nightImages = new Image[5];
    Image[] menuImages = new Image[8];
    int nightTimer;
    int cursorFrame;
    boolean resumeReady;
    Image image1;
    Image blackFrame;
    int errorCode;
    Image titleOverlay;

    class Frame{
        short frameIndex;
        short frameCount;
        short startX;
        short startY;
        short[] cells = new short[10];
    }

   
    
    class Attributes {
        short hitPoints;
        short atk;
        short defense;
        short bottom;
        short cooldown;
        short cost;
        short cost2;
        short ammo;
        short budget;
    }

    class ArrayRegs{
		int cashTotal;
        int customerCount;
        int bonus2;
        int combo;
        int timer;
        int beatCount;
        int gold;
        int bonus;
        int extra;
        int kind;
        int servedCount;
        int[] arrA = new int[2];
        int[] arrB = new int[2];
        int[] arrC = new int[2];
        int[] arrD = new int[2];

        /**
         * The loop bound 2 matches the length of the four arrays.
         */
        public void reset() {
            cashTotal = 0;
            customerCount = 0;
            bonus2 = 0;
            combo = 0;
            timer = 0;
            beatCount = 0;
            gold = 0;
            bonus = 0;
            extra = 0;
            kind = 0;
            servedCount = 0;
            for (int i = 0; i < 2; i++) {
                arrA[i] = 0;
                arrB[i] = 0;
                arrC[i] = 0;
                arrD[i] = 0;
            }
        }
    }

    class SaveData {
        int cursorState;
        int day;
        int volume;
        int bonus;
        int coins;
        int option;
        /**
         * Entry 0 starts at 1, so the first difficulty is open on a fresh save.
         */
        int counts[]={1,0,0,0,0,0,0};
        int histogram[] = new int[21];

    }

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -7 goes back.
	void handleIntroKey(int key)
    {
        // Fire is accepted only after nightTimer passes 30. The intro images are released before
        // the Menu set is loaded.
        switch (key)
        {
            case -5:
                if (nightTimer > 30)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        nightImages[i] = null;
                    }
                    cursorFrame = 0;
                    bonusState = 0;
                    menuIndex = 0;
                    nextState = 4;
                    setPaused(timerTwelve, false);
                    if (heroImage != null)
                    {
                        heroImage = null;
                    }
                    if (image1 != null)
                    {
                        image1 = null;
                    }
                    if (blackFrame != null)
                    {
                        blackFrame = null;
                    }
                    menuImages = loadImageSet("Menu", menuImages);
                }
                break;
        }
    }

    /**
     * Menu entries 0..5 wrap at both ends. Sub-screens push the current state so that back (-7)
     * can pop to it.
     */
    void handleMainMenuKey(int key)
    {
        switch (key)
        {
            case -2:
            case Canvas.KEY_NUM8:
                menuIndex++;
                if (menuIndex > 5)
                {
                    menuIndex = 0;
                }
                bonusState = 2;
                break;
            case -1:
            case Canvas.KEY_NUM2:
                menuIndex--;
                if (menuIndex < 0)
                {
                    menuIndex = 5;
                }
                bonusState = 2;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (menuIndex == 0)
                {
                    if (getRecordCount() > 0)
                    {
                        push(nextState);
                        nextState = 76;
                    }
                    else
                    {
                        // A new game restarts counts with only entry 0 open and clears the
                        // 21-entry histogram.
                        history.counts = new int[7];
                        history.histogram = new int[21];
                        history.counts[0] = 1;
                        cursorFrame = 0;
                        bonusState = 0;
                        menuIndex2 = 0;
                        nextState = 14;
                        activeSlot = MENU_MAIN;
                    }
                }
                else if (menuIndex == 1)
                {
                    // Continue with records loads them, then enters state 14 exactly as a new game
                    // does.
                    if (getRecordCount() > 0)
                    {
                        loadGame();
                        cursorFrame = 0;
                        bonusState = 0;
                        menuIndex2 = 0;
                        nextState = 14;
                        activeSlot = MENU_MAIN;
                    }
                    else
                    {
                        push(nextState);
                        nextState = 79;
                    }
                }
                else if (menuIndex == 2)
                {
                    pageIndex = 0;
                    push(nextState);
                    nextState = 8;
                }
                else if (menuIndex == 3)
                {
                    menuIndex2 = 0;
                    push(nextState);
                    nextState = 5;
                }
                else if (menuIndex == 4)
                {
                    push(nextState);
                    nextState = 9;
                }
                else if (menuIndex == 5)
                {
                    // Entry 5 does not push, so state 73 has nothing to return to.
                    resumeReady = true;
                    nextState = 73;
                }
                break;
        }
    }

    void handleSelectKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_NUM8:
            case -2:
                menuIndex2++;
                if (menuIndex2 > 1)
                {
                    menuIndex2 = 0;
                }
                cursorFrame = 2;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                menuIndex2--;
                if (menuIndex2 < 0)
                {
                    menuIndex2 = 1;
                }
                cursorFrame = 2;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                if (menuIndex2 == 0)
                {
                    pageIndex = 0;
                    // The image is loaded before the push, and the pages screen clears heroImage
                    // again on back.
                    heroImage = loadNumberedImage("commonGI", 20);
                    push(nextState);
                    nextState = 7;
                }
                else if (menuIndex2 == 1)
                {
                    pageIndex = 0;
                    heroImage = loadImage("key.png");
                    push(nextState);
                    nextState = 8;
                }
                break;
            case -7:
                nextState = 4;
                break;
        }
    }

    /**
     * Two pages, wrapping at both ends. Back pops the saved state and releases heroImage.
     */
    void handlePageKey(int key)
    {
        switch (key)
        {
            case -4:
            case Canvas.KEY_NUM6:
                pageIndex++;
                if (pageIndex > 1)
                {
                    pageIndex = 0;
                }
                break;
            case Canvas.KEY_NUM4:
            case -3:
                pageIndex--;
                if (pageIndex < 0)
                {
                    pageIndex = 1;
                }
                break;
            case -7:
                nextState = pop(true);
                heroImage = null;
                if (nextState == 45)
                {
                }
                else
                {
                    if (nextState == 58)
                    {
                    }
                }
                break;
        }
    }

    /**
     * 21 positions (0..20), wrapping at both ends.
     */
    void handleScrollKey(int key)
    {
        switch (key)
        {
            case -4:
            case Canvas.KEY_NUM6:
                pageIndex++;
                if (pageIndex > 20)
                {
                    pageIndex = 0;
                }
                break;
            case Canvas.KEY_NUM4:
            case -3:
                pageIndex--;
                if (pageIndex < 0)
                {
                    pageIndex = 20;
                }
                break;
            case -7:
                heroImage = null;
                nextState = pop(true);
                if (nextState == 45)
                {
                }
                else
                {
                    if (nextState == 58)
                    {
                    }
                }
                break;
        }
    }

    void handleSimpleKey(int key)
    {
        switch (key)
        {
            case -7:
                nextState = pop(true);
                // Back clears errorCode, so the next visit starts without an error.
                errorCode = 0;
                break;
        }
    }

    void handleOptionsKey(int key)
    {
        switch (key)
        {
            case -5:
            case -4:
            case Canvas.KEY_NUM5:
            case Canvas.KEY_NUM6:
                if (menuIndex2 == 0)
                {
                    if (history.cursorState == 4)
                    {
                        history.cursorState = 0;
                    }
                    else
                    {
                        history.cursorState = 4;
                    }
                    // cursorState toggles only between 0 and 4. Any nonzero value takes the enable
                    // path below.
                    if (history.cursorState > 0)
                    {
                        if (pop(false) == 4)
                        {
                            enterState(SLOT_SECOND, true);
                        }
                        else
                        {
                            setPaused(timerTwelve, false);
                        }
                    }
                    else
                    {
                        clearState();
                    }
                }
                else if (menuIndex2 == 1)
                {
                    // Volume steps by 30 within 20..140, so the values are 20, 50, 80, 110 and
                    // 140. Stepping past either end wraps to the other end.
                    history.volume = history.volume - 30;
                    if (history.volume < 20)
                    {
                        history.volume = 140;
                    }
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                menuIndex2++;
                if (menuIndex2 > 1)
                {
                    menuIndex2 = 0;
                }
                break;
            case Canvas.KEY_NUM2:
            case -1:
                menuIndex2--;
                if (menuIndex2 < 0)
                {
                    menuIndex2 = 1;
                }
                break;
            case -7:
                // The config is saved before the pop, so the change is stored whichever state the
                // pop returns to.
                saveConfig();
                nextState = pop(true);
                if (nextState == 45)
                {
                    menuIndex2 = 4;
                }
                else
                {
                    if (nextState == 58)
                    {
                        menuIndex2 = 2;
                    }
                    else
                    {
                        if (history.cursorState > 0)
                        {
                            enterState(SLOT_SECOND, true);
                        }
                    }
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (menuIndex2 == 0)
                {
                    if (history.cursorState == 4)
                    {
                        history.cursorState = 0;
                    }
                    else
                    {
                        history.cursorState = 4;
                    }
                    if (history.cursorState > 0)
                    {
                        if (pop(false) == 4)
                        {
                            enterState(SLOT_SECOND, true);
                        }
                        else
                        {
                            setPaused(timerTwelve, false);
                        }
                    }
                    else
                    {
                        clearState();
                    }
                }
                else if (menuIndex2 == 1)
                {
                    history.volume = history.volume + 30;
                    if (history.volume > 140)
                    {
                        history.volume = 20;
                    }
                }
                break;
        }
    }

    void handleHelpKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_NUM8:
            case -2:
                menuIndex2++;
                if (menuIndex2 > 1)
                {
                    menuIndex2 = 0;
                }
                cursorFrame = 2;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                menuIndex2--;
                if (menuIndex2 < 0)
                {
                    menuIndex2 = 1;
                }
                cursorFrame = 2;
                break;
            case -7:
                nextState = 4;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                push(nextState);
                pageIndex = 0;
                nextState = 11;
                break;
        }
    }

    void handleTeamKey(int key)
    {
        switch (key)
        {
            case -2:
            case Canvas.KEY_NUM8:
                pageIndex++;
                if (pageIndex > 2)
                {
                    pageIndex = 0;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                pageIndex--;
                if (pageIndex < 0)
                {
                    pageIndex = 2;
                }
                break;
            case -7:
                nextState = pop(true);
                break;
            case -5:
            case Canvas.KEY_NUM5:
                pendingKey = -1;
                if (menuIndex2 == 1)
                {
                    // pageIndex 0..2 indexes rects, whose entries must be set before this screen
                    // runs. A positive kind2 blocks starting.
                    if (rects[pageIndex].kind2 > 0)
                    {
                        break;
                    }
                    else
                    {
                        for (int i = 0; i < 8; i++)
                        {
                            menuImages[i] = null;
                        }
                        resetState();
                        // The chosen page carries into stats.frame before the game starts.
                        // resetState runs first so that the value is not cleared.
                        stats.frame = pageIndex;
                        fadeStep = 16;
                        nextState = 40;
                        cursorFrame = 3;
                        bonusState = 0;
                        nightTimer = 0;
                        commandCount = 0;
                    }
                }
                else
                {
                    if (rects[pageIndex].kind2 == 0 && (activeSlot != MENU_NONE || pop(false) != 10)
                            && activeSlot == MENU_MAIN)
                    {
                    }
                }
                break;
        }
    }

    void handleTransitionKey(int key)
    {
        switch (key)
        {
            // Pound skips to state 40 with the same fadeStep used when the team screen starts a
            // game.
            case KEY_POUND:
                resetTimers();
                fadeStep = 16;
                nextState = 40;
                break;
        }
    }

    void handleDifficultyKey(int key)
    {
        String s = "";

        switch (key)
        {
            case -7:
                nextState = 4;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                // The difficulty cursor clamps to 0..4 instead of wrapping.
                if (menuIndex2 < 4)
                {
                    menuIndex2++;
                }
                cursorFrame = 2;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                if (menuIndex2 > 0)
                {
                    menuIndex2--;
                }
                cursorFrame = 2;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                difficulty = menuIndex2;
                bonus = 0;
                pageIndex = 0;
                difficultyIndex = 0;
                // Locking is checked on the selected index before the 2 to 6 remap, so counts[2]
                // decides whether entry 6 opens. counts has 7 entries, which makes index 6 valid.
                if (history.counts[difficulty] == 0)
                {
                    if (difficulty == 2)
                    {
                        difficulty = 6;
                    }
                    if (difficulty == 6)
                    {
                        s = new StringBuffer().append("\u6253\u5f00").append(unitNames[6]).append("\u9700\u8981").append(unitNames[1])
                                .append("300\u5206\u4ee5\u4e0a").toString();
                    }
                    else if (difficulty == 3)
                    {
                        s = new StringBuffer().append("\u6253\u5f00").append(unitNames[3]).append("\u9700\u8981").append(unitNames[6])
                                .append("300\u5206\u4ee5\u4e0a").toString();
                    }
                    else
                    {
                        // This branch reads unitNames[difficulty - 1]. It relies on counts[0]
                        // never being 0, which new-game setup ensures by setting counts[0] to 1.
                        s = new StringBuffer().append("\u6253\u5f00").append(unitNames[difficulty]).append("\u9700\u8981").append(unitNames[difficulty - 1])
                                .append("300\u5206\u4ee5\u4e0a").toString();
                    }
                    // The lock message is wrapped to width 126 and shown by state 56. System.gc()
                    // runs after the string work, before that state starts.
                    wrapText(s, 126);
                    System.gc();
                    nextState = 56;
                }
                else
                {
                    if (difficulty == 2)
                    {
                        difficulty = 6;
                    }
                    nextState = 12;
                }
                break;
        }
    }

    void handleEndKey(int key)
    {
        switch (key)
        {
            case -7:
                nextState = 14;
                break;
        }
    }

    void handleStageKey(int key)
    {
        switch (key)
        {
            case -7:
                nextState = 14;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (difficultyIndex == 0)
                {
                    pageIndex++;
                    if (pageIndex > 5)
                    {
                        pageIndex = 0;
                    }
                }
                else
                {
                    bonus++;
                    if (bonus > 2)
                    {
                        bonus = 0;
                    }
                }
                break;
            case Canvas.KEY_NUM4:
            case -3:
                if (difficultyIndex == 0)
                {
                    pageIndex--;
                    if (pageIndex < 0)
                    {
                        pageIndex = 5;
                    }
                }
                else
                {
                    bonus--;
                    if (bonus < 0)
                    {
                        bonus = 2;
                    }
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                // Menu images are dropped before the level loads, so both sets are never held at
                // once.
                for (int i = 0; i < 8; i++)
                {
                    menuImages[i] = null;
                }
                // Stage pages 0..5 map to customerIndex 0, 4, 9, 14, 19 and 24.
                if (pageIndex == 0)
                {
                    customerIndex = 0;
                }
                else if (pageIndex == 1)
                {
                    customerIndex = 4;
                }
                else if (pageIndex == 2)
                {
                    customerIndex = 9;
                }
                else if (pageIndex == 3)
                {
                    customerIndex = 14;
                }
                else if (pageIndex == 4)
                {
                    customerIndex = 19;
                }
                else if (pageIndex == 5)
                {
                    customerIndex = 24;
                }
                setPaused(stepDelay, false);
                if (difficulty == 4)
                {
                    difficulty = 3;
                    bonus = 1;
                }
                resetLevel();
                elapsedTicks = 0L;
                commandCount = 0;
                frameCounter = initialState.amplitude;
                // The play state is 15 + difficulty, so difficulty 3 enters state 18. difficulty 4
                // has already been folded to 3 with bonus 1.
                nextState = 15 + difficulty;
                break;
        }
    }

    /**
     * The busy flag makes this run at most once until busy is cleared again. The mode switch
     * happens only when xCursor is ACTION_MOVE.
     */
    void startSoundEffect(int index)
    {
        if (busy)
        {
            return;
        }
        busy = true;
        if (stats.xCursor == ACTION_MOVE)
        {
            stats.xCursor = modeC;
            stats.keyScale = (short) index;
            // keyScale * 90 is stored in a short. For example, index 3 gives 270. index must stay
            // at or below 364 (364 * 90 = 32760) for the product to fit.
            stats.delayCount = (short) (stats.keyScale * 90);
            stats.inputIndex = 0;
        }
    }

    void handleSpawnKey(int key)
    {
        int i;

        // All spawn input is ignored for the first 60 ticks and while blinkTimer is still running.
        if (elapsedTicks >= 60L && blinkTimer <= 0)
        {
            // Star and pound cycle blinkCounter and cursorPos through 0..2. These become misses
            // and kills of the next track started.
            if (key == KEY_STAR)
            {
                blinkCounter++;
                if (blinkCounter > 2)
                {
                    blinkCounter = 0;
                }
                setPaused(MSG_GOLD, false);
            }
            else if (key == KEY_POUND)
            {
                cursorPos++;
                if (cursorPos > 2)
                {
                    cursorPos = 0;
                }
                setPaused(MSG_GOLD, false);
            }
            else if (key == -3 || key == -1 || key == -4)
            {
                if (key == -3)
                {
                    i = 0;
                }
                else if (key == -1)
                {
                    i = 1;
                }
                else
                {
                    i = 2;
                }
                // Left, up and right pick units 0, 1 and 2. Only units whose combo is
                // MIN_UNITS..MAX_UNITS respond.
                if (units[i].combo >= MIN_UNITS && units[i].combo <= MAX_UNITS)
                {
                    for (int j = 0; j < 9; j++)
                    {
                        // gold is used as the number of arrA/arrB/arrC entries to scan, so it must
                        // stay at most 2, the length of those arrays.
                        for (int k = 0; k < units[i].gold; k++)
                        {
                            // A RETREAT track, or a GUARD track with deaths below 3, is used up
                            // when its misses and kills equal the unit's arrB[k] and arrA[k] and
                            // that entry still has a positive arrC count.
                            if (tracks[j].hits == ACTION_RETREAT
                                    && units[i].arrC[k] > 0
                                    && units[i].arrB[k] == tracks[j].misses
                                    && units[i].arrA[k] == tracks[j].kills)
                            {
                                units[i].arrC[k]--;
                                tracks[j].hits = PHASE_OFF;
                            }
                            else if (tracks[j].hits == ACTION_GUARD
                                    && tracks[j].deaths < 3
                                    && units[i].arrC[k] > 0
                                    && units[i].arrB[k] == tracks[j].misses
                                    && units[i].arrA[k] == tracks[j].kills)
                            {
                                units[i].arrC[k]--;
                                tracks[j].hits = PHASE_OFF;
                            }
                        }
                    }
                    // The unit finishes only when both arrC entries reach 0. Any other press costs
                    // damage.
                    if (units[i].arrC[0] == 0 && units[i].arrC[1] == 0)
                    {
                        finishAction(i);
                    }
                    else
                    {
                        applyDamage(i);
                    }
                }
            }
            else if (key >= 49 && key <= 57)
            {
                int j = key - 49;

                // Keys '1'..'9' map to tracks 0..8, but only tracks below cellCount respond.
                if (j >= cellCount)
                {
                    return;
                }
                // Per-track cycle on repeated presses: OFF starts BUSY, carrying the current
                // blinkCounter and cursorPos. BUSY goes to DEFEND with a health loss and an
                // onSelect(500) call. ALT goes to RETREAT and counts a serve. RETREAT, or GUARD
                // with deaths below 3, goes back to OFF.
                if (tracks[j].hits == PHASE_OFF)
                {
                    tracks[j].hits = ACTION_BUSY;
                    tracks[j].misses = blinkCounter;
                    tracks[j].kills = cursorPos;
                    tracks[j].losses = initialState.elseBuf;
                    tracks[j].cash = tracks[j].losses;
                    setPaused(MSG_LEVEL, true);
                }
                else if (tracks[j].hits == ACTION_BUSY)
                {
                    tracks[j].hits = ACTION_DEFEND;
                    tracks[j].cash = 10;
                    tracks[j].deaths = 1;
                    reduceHealth();
                    setPaused(MSG_ERROR, false);
                    onSelect(500);
                }
                else if (tracks[j].hits == PHASE_ALT)
                {
                    tracks[j].hits = ACTION_RETREAT;
                    tracks[j].cash = 10;
                    cell.servedCount++;
                    setPaused(MSG_ALERT, false);
                }
                else if (tracks[j].hits == ACTION_GUARD && tracks[j].deaths == 3)
                {
                    // A GUARD track with deaths 3 drops to 2 on this press, so the next press can
                    // clear it.
                    tracks[j].deaths = 2;
                }
                else
                {
                    if (tracks[j].hits == ACTION_RETREAT
                            || (tracks[j].hits == ACTION_GUARD && tracks[j].deaths < 3))
                    {
                        tracks[j].hits = PHASE_OFF;
                    }
                }
            }
            else if (key == -6)
            {
                cancelAction();
            }
        }
    }

    void handleCastleKey(int key)
    {
        if (elapsedTicks < 60L)
        {
            return;
        }
        if (key >= 49 && key <= 54)
        {
            int j = key - 49;

            // Bit 0 of selectionFlags marks an open pick sequence. Without it, a press only
            // selects activeIndex and may open the sequence.
            if ((selectionFlags & 1) == 0)
            {
                if (units[j].combo >= SIDE_ALLY && units[j].combo <= MAX_UNITS
                        && units[j].gold == NO_UNITS)
                {
                    // -1 in blinkCounter and cursorPos means not yet picked. The two pick stages
                    // below test for exactly that value.
                    blinkCounter = -1;
                    cursorPos = -1;
                    bonusState = 0;
                    // The increment sets bit 0 only while selectionFlags is even, which holds
                    // because this branch runs only when bit 0 is clear.
                    selectionFlags++;
                    setPaused(STATE_SELECT, false);
                }
                activeIndex = j;
            }
            else
            {
                // First stage: '1'..'3' pick cursorPos 0..2, checked against arrA[0]. It is
                // accepted only once, while cursorPos is still -1.
                if (j < 3 && bonusState == 0 && cursorPos == -1)
                {
                    cursorPos = j;
                    stepsLeft = 2;
                    if (units[activeIndex].arrA[0] == j)
                    {
                        bonusSlots[0] = 0;
                        bonusState = 1;
                        setPaused(MSG_INFO, false);
                    }
                    else
                    {
                        bonusSlots[0] = 1;
                        // Setting blinkCounter to 9 on a wrong first pick keeps the second stage
                        // closed, because that stage requires blinkCounter == -1.
                        blinkCounter = 9;
                        setPaused(MSG_ERROR, false);
                    }
                }
                else
                {
                    // Second stage: '4'..'6' give blinkCounter 0..2. It is reachable only after a
                    // correct first pick set bonusState to 1.
                    if (j >= 3 && j < 6 && bonusState == 1 && blinkCounter == -1)
                    {
                        blinkCounter = j - 3;
                        stepsLeft = 2;
                        bonusState = 2;
                        // arrB holds 1-based values, so pick 0 matches arrB[0] == 1.
                        if (units[activeIndex].arrB[0] == blinkCounter + 1)
                        {
                            bonusSlots[0] = 0;
                        }
                        else
                        {
                            bonusSlots[0] = 1;
                        }
                        // MSG_INFO + bonusSlots[0] picks MSG_INFO (17) for a match and MSG_ERROR
                        // (18) for a mismatch. Those two constants must stay adjacent for this to
                        // work.
                        setPaused(MSG_INFO + bonusSlots[0], false);
                    }
                }
            }
        }
        else if (key >= 55 && key <= 57)
        {
            // The same j of 6..8 also indexes units directly when no target selection is open (bit
            // 2 of selectionFlags clear).
            int j = key - 49;

            if ((selectionFlags & 2) != 0)
            {
                if (chosenSlot == -1)
                {
                    // Keys '7'..'9' give j = 6..8, so chosenSlot is 0..2 and is compared to the
                    // target's arrD[0]. -1 means no choice yet, which makes only the first press
                    // count.
                    chosenSlot = j - 6;
                    stepsLeft = 2;
                    if (chosenSlot == units[targetIndex].arrD[0])
                    {
                        bonusSlots[0] = 0;
                        setPaused(MSG_INFO, false);
                    }
                    else
                    {
                        bonusSlots[0] = 1;
                        setPaused(MSG_ERROR, false);
                    }
                }
            }
            else if (units[j].combo == STATE_IDLE
                    && units[activeIndex].combo >= MIN_UNITS && units[activeIndex].combo <= MAX_UNITS
                    && units[activeIndex].gold == ROLE_GUARD)
            {
                // A unit moves into slot j only when j is idle and the active unit has gold ==
                // ROLE_GUARD. The copy must happen before the source is set idle two lines below.
                units[j].combo = STATE_SPAWN;
                units[j].cashTotal = units[activeIndex].cashTotal;
                units[j].arrA[0] = units[activeIndex].arrA[0];
                units[j].arrB[0] = units[activeIndex].arrB[0];
                // The moved unit restarts its timer and arrC[0] from initialState.elseBuf instead
                // of keeping the source's values.
                units[j].customerCount = initialState.elseBuf;
                units[j].timer = units[j].customerCount;
                units[j].arrC[0] = units[j].customerCount;
                units[j].kind = units[activeIndex].kind;
                units[activeIndex].combo = STATE_IDLE;
                setPaused(SOUND_LAND, false);
            }
            else if (units[j].combo == STATE_SPAWN)
            {
                applyDamage(j);
            }
            else if (units[j].combo >= MIN_UNITS && units[j].combo <= MAX_UNITS)
            {
                // A unit with gold == LEVEL_SEED (3) opens target selection through bit 2 of
                // selectionFlags instead of finishing right away.
                if (units[j].gold == LEVEL_SEED)
                {
                    selectionFlags += 2;
                    targetIndex = j;
                    chosenSlot = -1;
                    setPaused(STATE_SELECT, false);
                }
                else
                {
                    finishAction(j);
                }
            }
        }
        else if (key == -6)
        {
            cancelAction();
        }
    }

    void handleBarracksKey(int key)
    {
        int i;

        if (elapsedTicks < 60L)
        {
            return;
        }
        if (key >= 49 && key <= 51)
        {
            int j = key - 49;

            for (i = 0; i < itemSlots; i++)
            {
                if (slots[i].itemId == ACTION_BUSY)
                {
                    // The slot's endY plus or minus 8 must fit inside lane j's band from 40 + 60j
                    // to 76 + 60j. For j = 1 the band is 100..136, so endY must be 108..128.
                    if ((slots[i].endY - 8) >= 40 + j * 60 && (slots[i].endY + 8) <= 76 + j * 60)
                    {
                        slots[i].itemId = (short) PHASE_END2;
                        slots[i].count = (short) j;
                        slots[i].cost = 0;
                    }
                }
            }
            // Every press on a lane resets its goldCounts entry to 5, even when no slot was in the
            // band.
            goldCounts[j] = 5;
        }
        else if (key == 52)
        {
            // Keys '4' and '7' need at least 2 cells, and keys '6' and '9' need 3. Key '5' always
            // works.
            if (cellCount < 2)
            {
                return;
            }
            // Lane 0 cycles kills within 3..5 (6 wraps to 3), lane 1 within 0..2, and lane 2
            // within 6..8.
            tracks[0].kills++;
            if (tracks[0].kills > 5)
            {
                tracks[0].kills = 3;
            }
            setPaused(MSG_GOLD, false);
        }
        else if (key == 53)
        {
            tracks[1].kills++;
            if (tracks[1].kills > 2)
            {
                tracks[1].kills = 0;
            }
            setPaused(MSG_GOLD, false);
        }
        else if (key == 54)
        {
            if (cellCount < 3)
            {
                return;
            }
            tracks[2].kills++;
            if (tracks[2].kills > 8)
            {
                tracks[2].kills = 6;
            }
            setPaused(MSG_GOLD, false);
        }
        else if (key >= 55 && key <= 57)
        {
            // Keys '7'..'9' drive tracks 3..5, each paired with lane track j for its kills value.
            int j = key - 55;

            if (j == 0 && cellCount < 2)
            {
                return;
            }
            if (j == 2 && cellCount < 3)
            {
                return;
            }
            if (tracks[j + 3].hits == PHASE_OFF)
            {
                // Each lane's kills lives in a different range (3..5, 0..2, 6..8), and % 3 folds
                // all three onto a hitsRight index 0..2. For example, kills 4 and kills 7 both
                // give 1.
                i = tracks[j].kills % 3;
                // Starting costs 2, 1 or 3 from hitsRight for lanes 0, 1 and 2. If the stock is
                // short, nothing is spent and an error sound plays.
                if ((j == 0 && hitsRight[i] < 2) || (j == 1 && hitsRight[i] < 1)
                        || (j == 2 && hitsRight[i] < 3))
                {
                    onSelect(500);
                    setPaused(MSG_ERROR, false);
                    return;
                }
                if (j == 0)
                {
                    hitsRight[i] -= 2;
                }
                else if (j == 1)
                {
                    hitsRight[i]--;
                }
                else
                {
                    hitsRight[i] -= 3;
                }
                tracks[j + 3].hits = ACTION_BUSY;
                tracks[j + 3].kills = tracks[j].kills;
                tracks[j + 3].losses = initialState.elseBuf;
                tracks[j + 3].cash = tracks[j + 3].losses;
                setPaused(linkScreen, true);
            }
            else if (tracks[j + 3].hits == ACTION_BUSY)
            {
                tracks[j + 3].hits = ACTION_DEFEND;
                tracks[j + 3].cash = 10;
                setPaused(SOUND_ENGINE, false);
                reduceHealth();
            }
            else if (tracks[j + 3].hits == PHASE_ALT)
            {
                tracks[j + 3].hits = ACTION_RETREAT;
                tracks[j + 3].cash = 10;
                setPaused(MSG_ALERT, false);
            }
            else if (tracks[j + 3].hits == ACTION_RETREAT)
            {
                tracks[j + 3].hits = PHASE_OFF;
            }
        }
        else if (key == -3 || key == -1 || key == -4)
        {
            if (key == -3)
            {
                i = 0;
            }
            else if (key == -1)
            {
                i = 1;
            }
            else
            {
                i = 2;
            }
            if (units[i].combo >= MIN_UNITS && units[i].combo <= MAX_UNITS)
            {
                for (int j = 0; j < 3; j++)
                {
                    // break ensures one press uses at most one retreating track.
                    if (tracks[j + 3].hits == ACTION_RETREAT && units[i].arrA[0] == tracks[j + 3].kills)
                    {
                        units[i].arrC[0]--;
                        tracks[j + 3].hits = PHASE_OFF;
                        break;
                    }
                }
                if (units[i].arrC[0] == 0)
                {
                    finishAction(i);
                }
                else
                {
                    applyDamage(i);
                }
            }
        }
        else if (key == -6)
        {
            cancelAction();
        }
    }
}
