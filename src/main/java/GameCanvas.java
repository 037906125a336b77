import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

class GameCanvas extends Canvas implements Runnable
{
    /**
     * These nested classes are not static, so each instance holds a reference to a GameCanvas and
     * can only be created through one.
     */
    class ItemSlot {
        short state, target, amount, beltX, yOffset, lane;
    }

    class Rect {
        int locked, kind, timer, bottom, active, height;
    }

    /**
     * One script entry: opcode is compared with scriptCommand, portraitIndex picks dialog
     * portraits, and args[0] is the opcode's argument.
     */
    class Frame {
        short opcode, portraitIndex, startX, startY;
        short[] args = new short[10];
    }

    class Attributes {
        short hitPoints, atk, defense, bottom, cooldown;
        short cost, cost2, ammo, budget;
    }

    class Anchor {
        short dx, dy, dz;
    }

    class IntRegs {
        int state, kind, variant, lane;
        int fullSpan, size, speed, frame, timer;
        int duration, bonusMark;

        /**
         * Every field goes back to 0. A field added to the class keeps its old value across reuse
         * unless it is also cleared here.
         */
        public void reset() {
            state = 0;
            kind = 0;
            variant = 0;
            lane = 0;
            fullSpan = 0;
            size = 0;
            speed = 0;
            frame = 0;
            timer = 0;
            duration = 0;
            bonusMark = 0;
        }
    }

    class Counters {
        int status, variant, product, growth, countdown, period;

        /**
         * Same rule as IntRegs.reset: any new counter must be zeroed here too.
         */
        public void reset() {
            status = 0;
            variant = 0;
            product = 0;
            growth = 0;
            countdown = 0;
            period = 0;
        }
    }

    class ArrayRegs {
        int kind, waitTime, nullFlag, mode, intFlag;
        int peakCombo, value, baseScore, earnings, bonusFlag, servedCount;
        int[] itemKind = new int[2];
        int[] itemColor = new int[2];
        int[] amountLeft = new int[2];
        int[] itemSize = new int[2];

        public void reset() {
            kind = 0;
            waitTime = 0;
            nullFlag = 0;
            mode = 0;
            intFlag = 0;
            peakCombo = 0;
            value = 0;
            baseScore = 0;
            earnings = 0;
            bonusFlag = 0;
            servedCount = 0;
            // The bound 2 matches the length of the four pair arrays. Growing any of them requires
            // changing this bound.
            for (int i = 0; i < 2; i++) {
                itemKind[i] = 0;
                itemColor[i] = 0;
                amountLeft[i] = 0;
                itemSize[i] = 0;
            }
        }
    }

    class Config {
        short waitTimeMin, waitTimeMax, spawnIntervalMin, spawnIntervalMax, quantityMin, quantityMax;
        short cols, unfedPeriodMax, labelX, payRate, barWidth, barHeight;
    }

    /**
     * boardUnlocked starts with entry 0 set, and a score above 300 sets a later entry. highScores holds
     * three high scores per boardIndex.
     */
    class SaveData {
        int soundLevel, vibration, frameDelayMs, totalScore, currentStage, currentLevel;
        /**
         * Seven entries, the same count as slotLimits. Only the first starts at 1.
         */
        int[] boardUnlocked = { 1, 0, 0, 0, 0, 0, 0 };
        int[] highScores = new int[21];
    }

    Graphics graphics;
    /**
     * The negative codes for directions, soft keys and back are not fixed by MIDP and vary between
     * handsets. The digit, star and pound values are the same character codes Canvas uses for
     * KEY_NUM0..9, KEY_STAR and KEY_POUND.
     */
    public static final int KEY_UP = -1;
    public static final int KEY_LEFT = -2;
    public static final int KEY_RIGHT = -3;
    public static final int KEY_DOWN = -4;
    public static final int KEY_FIRE = -5;
    public static final int KEY_SOFT_LEFT = -6;
    public static final int KEY_SOFT_RIGHT = -7;
    public static final int KEY_NUM0 = 48;
    public static final int KEY_NUM1 = 49;
    public static final int KEY_NUM2 = 50;
    public static final int KEY_NUM3 = 51;
    public static final int KEY_NUM4 = 52;
    public static final int KEY_NUM5 = 53;
    public static final int KEY_NUM6 = 54;
    public static final int KEY_NUM7 = 55;
    public static final int KEY_NUM8 = 56;
    public static final int KEY_NUM9 = 57;
    public static final int KEY_POUND = 35;
    public static final int KEY_STAR = 42;
    public static final int KEY_BACK = -8;
    byte poundKey = 35;
    int stepInterval = 200;
    /**
     * Field initializers run in textual order, so this must stay above imageCache, which is sized
     * from it.
     */
    int imageCacheSize = 356;
    int maxCapacity = 1024;
    byte tileSize = 32;
    byte slotCount = 16;
    int tickLimit = 341;
    int panelWidth = 128;
    int mapSpan = 312;
    byte baseAmount = 24;
    int gridTop = 160;
    int mapLimit = 170;
    /**
     * Item ids at or above this value are never stacked, and they index stats.marks from 0.
     */
    int lowThreshold = 180;
    byte maxSprites = 16;
    byte rowCount = 18;
    /**
     * Field initializers run top to bottom, so this must stay below rowCount. With rowCount at 18
     * it comes to 18 * 20 * 24 = 8640.
     */
    int bufferSize = rowCount * 20 * 24;
    /**
     * Modes, states, events, unit types and sounds share one byte number space up to 79, so every
     * value must fit in a byte (at most 127). Values 2, 34 to 38 and 60 to 72 are not assigned
     * here.
     */
    public static final byte MODE_MENU = 1;
    public static final byte MODE_HELP = 3;
    public static final byte MODE_SETTINGS = 4;
    public static final byte MODE_ABOUT = 5;
    public static final byte MODE_CONFIRM = 6;
    public static final byte MODE_PLAY = 7;
    public static final byte STATE_INTRO = 8;
    public static final byte STATE_LOADING = 9;
    public static final byte STATE_PAUSED = 10;
    public static final byte STATE_RESULT = 11;
    public static final byte STATE_OVER = 12;
    public static final byte KEY_CODE_SIX = 13;
    public static final byte STATE_EXIT = 14;
    public static final byte KEY_CODE_EIGHT = 15;
    public static final byte KEY_CODE_NINE = 16;
    public static final byte KEY_CODE_TEN = 17;
    public static final byte STATE_FIGHT = 18;
    public static final byte KEY_CODE_FOUR = 19;
    public static final byte KEY_CODE_FIVE = 20;
    public static final byte KEY_CODE_THREE = 21;
    public static final byte KEY_CODE_SEVEN = 22;
    public static final byte KEY_CODE_ELEVEN = 23;
    public static final byte EVENT_START = 24;
    public static final byte EVENT_END = 25;
    public static final byte EVENT_BATTLE = 26;
    public static final byte EVENT_DIALOG = 27;
    public static final byte EVENT_REWARD = 28;
    public static final byte EVENT_SHOP = 29;
    public static final byte EVENT_CHOICE = 30;
    public static final byte STATE_ESCAPE = 31;
    public static final byte STATE_SHOP = 32;
    public static final byte KEY_CODE_TWO = 33;
    public static final byte STATE_PREVIEW = 39;
    public static final byte STATE_BUY = 40;
    public static final byte STATE_SELL = 41;
    public static final byte STATE_CREDITS = 42;
    public static final byte STATE_OPTIONS = 43;
    public static final byte STATE_RANKING = 44;
    public static final byte STATE_LOAD = 45;
    public static final byte STATE_SAVE = 46;
    public static final byte STATE_QUIT = 47;
    public static final byte UNIT_TYPE_BOSS = 48;
    public static final byte UNIT_TYPE_ELITE = 49;
    public static final byte KEY_CODE_ONE = 50;
    public static final byte UNIT_TYPE_SOLDIER = 51;
    public static final byte UNIT_TYPE_ARCHER = 52;
    public static final byte UNIT_TYPE_MAGE = 53;
    public static final byte UNIT_TYPE_HEALER = 54;
    public static final byte UNIT_TYPE_SCOUT = 55;
    public static final byte UNIT_TYPE_GUARD = 56;
    public static final byte UNIT_TYPE_KNIGHT = 57;
    public static final byte UNIT_TYPE_PIKE = 58;
    public static final byte UNIT_TYPE_LANCER = 59;
    public static final byte SOUND_LOOP = 73;
    public static final byte SOUND_START = 76;
    public static final byte SOUND_STOP = 79;
    byte pageZero = 0;
    byte pageOne = 1;
    byte pageTwo = 2;
    byte pageThree = 3;
    byte gridMode = 1;
    byte gridSize = 2;
    byte gridLevel = 3;
    byte drawMode = 1;
    byte lineMode = 3;
    byte strokeMode = 1;
    byte fillMode = 4;
    byte fireFrame = 5;
    byte panelCol = 7;
    byte modeZero = 0;
    byte modeOne = 1;
    byte modeTwo = 2;
    byte playerWalking = 3;
    byte modeFour = 4;
    byte modeFive = 5;
    byte flagOff = 0;
    byte flagOn = 1;
    byte zeroOffset = 0;
    byte cursorStep = 1;
    byte kindTwo = 2;
    byte kindThree = 3;
    byte kindFour = 4;
    byte kindFive = 5;
    byte kindSix = 6;
    byte kindSeven = 7;
    byte kindEight = 8;
    byte kindNine = 9;
    byte kindTen = 10;
    byte kindEleven = 11;
    byte kindTwelve = 12;
    byte kindThirteen = 13;
    byte kindFourteen = 14;
    byte kindFifteen = 15;
    byte kindSixteen = 16;
    byte kindSeventeen = 17;
    byte kindEighteen = 18;
    byte kindNineteen = 19;
    byte kindTwenty = 20;
    byte kindTwentyOne = 21;
    byte kindTwentyTwo = 22;
    byte kindTwentyThree = 23;
    byte itemZero = 0;
    byte itemOne = 1;
    byte itemTwo = 2;
    byte itemThree = 3;
    byte itemFour = 4;
    byte itemFive = 5;
    byte itemSix = 6;
    byte itemSeven = 7;
    byte itemEight = 8;
    byte itemNine = 9;
    byte itemTen = 10;
    byte buildingZero = 0;
    byte buildingOne = 1;
    byte buildingTwo = 2;
    byte buildingThree = 3;
    byte buildingFour = 4;
    byte buildingFive = 5;
    byte buildingSix = 6;
    byte buildingSeven = 7;
    byte buildingEight = 8;
    byte buildingNine = 9;
    byte buildingTen = 10;
    byte buildingEleven = 11;
    byte speedZero = 0;
    byte speedOne = 1;
    byte speedTwo = 2;
    byte speedThree = 3;
    byte spriteZero = 0;
    byte spriteOne = 1;
    byte spriteTwo = 2;
    byte spriteThree = 3;
    byte spriteFour = 4;
    byte spriteFive = 5;
    byte spriteSix = 6;
    byte spriteSeven = 7;
    byte spriteEight = 8;
    byte spriteNine = 9;
    byte spriteTen = 10;
    byte spriteEleven = 11;
    byte spriteTwelve = 12;
    byte spriteThirteen = 13;
    byte spriteFourteen = 14;
    byte spriteFifteen = 15;
    byte spriteSixteen = 16;
    byte spriteSeventeen = 17;
    byte spriteEighteen = 18;
    byte spriteNineteen = 19;
    byte spriteTwenty = 20;
    byte spriteTwentyOne = 21;
    byte spriteTwentyTwo = 22;
    byte spriteTwentyThree = 23;
    byte spriteTwentyFour = 24;
    byte spriteTwentyFive = 25;
    byte teamOne = 1;
    byte teamTwo = 2;
    byte slotZero = 0;
    byte slotOne = 1;
    byte slotTwo = 2;
    byte slotThree = 3;
    byte slotFour = 4;
    byte slotFive = 5;
    byte slotSix = 6;
    byte columnLimit = 30;
    byte rowLimit = 30;
    byte textNine = 9;
    byte textTen = 10;
    byte textEleven = 11;
    byte textTwelve = 12;
    byte textThirteen = 13;
    byte textFourteen = 14;
    byte textFifteen = 15;
    byte textSixteen = 16;
    byte textSeventeen = 17;
    byte textEighteen = 18;
    byte textNineteen = 19;
    byte textTwenty = 20;
    byte textTwentyOne = 21;
    byte textTwentyTwo = 22;
    byte textTwentyThree = 23;
    byte textTwentyFour = 24;
    byte textTwentyFive = 25;
    byte textTwentySix = 26;
    byte textTwentySeven = 27;
    byte textTwentyEight = 28;
    byte textTwentyNine = 29;
    byte textThirty = 30;
    byte textThirtyOne = 31;
    byte textThirtyTwo = 32;
    byte textThirtyThree = 33;
    byte textThirtyFour = 34;
    byte textThirtyFive = 35;
    byte textThirtySix = 36;
    // sine of 0..90 degrees, scaled by 1000
    int[] sinTable = new int[] {
        0, 17, 35, 52, 70, 87, 105, 122, 139, 156,
        174, 191, 208, 225, 242, 259, 276, 292, 309, 326,
        342, 358, 375, 391, 407, 423, 438, 454, 469, 485,
        500, 515, 530, 545, 559, 574, 588, 602, 616, 629,
        643, 656, 669, 682, 695, 707, 719, 731, 743, 755,
        766, 777, 788, 799, 809, 819, 829, 839, 848, 857,
        866, 875, 883, 891, 899, 906, 914, 921, 927, 934,
        940, 946, 951, 956, 961, 966, 970, 974, 978, 982,
        985, 988, 990, 993, 995, 996, 998, 999, 999, 1000, 1000,
    };
    // tangent of 0..89 degrees, scaled by 1000
    int[] tanTable = new int[] {
        0, 17, 35, 52, 70, 87, 105, 123, 141, 158,
        176, 194, 213, 231, 249, 268, 287, 306, 325, 344,
        364, 384, 404, 424, 445, 466, 488, 510, 532, 554,
        577, 601, 625, 649, 675, 700, 727, 754, 781, 810,
        839, 869, 900, 933, 966, 1000, 1036, 1072, 1111, 1150,
        1192, 1235, 1280, 1327, 1376, 1428, 1483, 1540, 1600, 1664,
        1732, 1804, 1881, 1963, 2050, 2145, 2246, 2356, 2475, 2605,
        2747, 2904, 3078, 3271, 3487, 3732, 4011, 4331, 4705, 5145,
        5671, 6314, 7115, 8144, 9514, 11430, 14301, 19081, 28636, 57289,
    };
    /**
     * 24 entries, as many as tileOffsetsX.
     * Indexed by unit kind 0..23. This is the x offset of the upper figure, whose image is
     * customerLImages[kind]; the lower half is customerLImages[kind + 24], so 48 images hold 24
     * kinds.
     */
    short[] frameWidths = new short[] {
        13, 12, 14, 15, 17, 15, 16, 16, 16, 10,
        9, 9, 12, 17, 11, 12, 11, 16, 17, 15,
        12, 14, 3, 11,
    };
    /**
     * Per-kind x offset of the lower-half image, indexed like frameWidths.
     */
    short[] tileOffsetsX = new short[] {
        8, 2, 8, 9, 1, 2, 1, 4, 0, 1,
        0, 0, 6, 5, 4, 0, 5, 7, 1, 4,
        1, 0, 0, 10,
    };
    /**
     * dxOffsets, dyOffsets, labelOffsetX and labelOffsetY each hold 16 entries.
     * The next four tables are indexed by drawSmallCustomer's index 0..15. customerSImages 0..15 are
     * figures, 16..31 their default labels, and 32..34 the shared backdrop pieces.
     */
    short[] dxOffsets = new short[] {
        1, -2, 1, 2, 0, 2, 1, 2, -1, 1,
        -1, 2, -1, 1, 1, 2,
    };
    short[] dyOffsets = new short[] {
        -3, -3, -3, -3, -3, -6, -3, -3, -3, -3,
        -3, -2, -3, -3, -3, -3,
    };
    short[] labelOffsetX = new short[] {
        0, 0, 1, 1, 0, 0, 1, 1, 0, 0,
        1, 0, 0, 1, 1, 1,
    };
    short[] labelOffsetY = new short[] {
        17, 16, 17, 17, 17, 17, 17, 17, 17, 17,
        18, 17, 17, 17, 17, 17,
    };
    /**
     * arrowDx and arrowDy each hold 12 entries, the same count as the rows of lanePoints.
     * Indexed by an icon number 0..11 taken from lanePoints, not by unit.
     */
    short[] arrowDx = new short[] {
        0, -2, 0, -1, -1, -1,
        -1, 3, 1, 0, 0, 0,
    };
    short[] arrowDy = new short[] {
        15, 16, 16, 17, 15, 17, 17, 20, 17, 16, 17, 17,
    };
    /**
     * Twelve triples over the values 0..11. In every triple the value at position p satisfies
     * value % 3 == p. Each row differs from the previous one in exactly one position, where the
     * value moves by 3. The last row leads back to the first, {9,1,2} to {0,1,2}.
     * Each row is one layout (picked by layoutIndex) with three entries, indexed by a 0..2 column
     * position. Every entry is an index into iconImages (12 entries) and into arrowDx/arrowDy.
     */
    short[][] lanePoints = new short[][] {
        {0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5}, {3, 4, 8},
        {3, 7, 8}, {6, 7, 8}, {6, 7, 11}, {6, 10, 11},
        {9, 10, 11}, {9, 10, 2}, {9, 1, 2},
    };
    String[] cityNames = new String[] { "上海", "东京" };
    /**
     * Entries 3 and 7 carry the same text, as do entries 4 and 8, so only the index tells them
     * apart.
     */
    String[] sectionTitles = new String[] {
        "服装车间", "专卖店",
        "珠宝行", "棉花农场", "羊毛牧场",
        "时装秀", "摄影棚", "棉花农场",
        "羊毛牧场", "养蚕农场",
    };
    String[] menuItems = new String[] { "继续游戏", "操作方法", "游戏设定", "主菜单", "退出游戏", };
    /**
     * Five entries, as many as menuItems.
     */
    int[] levelCaps = new int[] { 26, 24, 24, 19, 20 };
    SynthState stats = new SynthState();
    long randomSeed;
    long elapsedTime;
    long lastTime;
    boolean musicActive;
    boolean musicLooping;
    int musicTrack;
    SaveData savedData = new SaveData();
    /**
     * This array starts with null entries, like customers, workstations, timedCustomers, frames and
     * anchors. Each element must be created before use.
     */
    Rect[] rects = new Rect[4];
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int colWidth;
    int rowHeight;
    int hudGap;
    int cursorRow;
    int spawnDelay;
    int waveCount;
    int killCount;
    String[] messages = new String[16];
    int lineCount;
    String[] labels = new String[16];
    String playerName;
    String cityName;
    String[] texts = new String[72];
    String[] menuLines = new String[8];
    int[] counters = new int[12];
    boolean busy;
    boolean isFlashing;
    int menuIndex;
    int subMenuIndex;
    int pageIndex;
    int difficultyIndex;
    int bonusState;
    int fadeStep;
    int stackDepth;
    int frameDelay;
    int nextState;
    int activeSlot;
    int[] commands = new int[5];
    int commandCount;
    Image pageImage;
    Image boardBackground;
    Image shadowImage;
    Image[] commonImages = new Image[26];
    Image[] boardImages = new Image[14];
    Image[] panelImages = new Image[11];
    Image[] iconImages = new Image[12];
    Image[] customerLImages = new Image[48];
    Image[] customerSImages = new Image[37];
    Image backgroundImage;
    Image crownImage;
    Image coinImage;
    Image flagImage;
    Image gateImage;
    int dialogX;
    int dialogY;
    int selectionCount;
    String saveName;
    String loadName;
    byte[] saveBuffer;
    // tile map, one byte per 16x16 cell
    byte[] buffer;
    int mapWidthPx;
    int mapHeightPx;
    int pendingKey;
    short fillX;
    short mapRows;
    short zoomLevel;
    short tileState;
    short cellState;
    boolean drawOnce;
    int mapOffsetX;
    int mapOffsetY;
    int ticksSinceInput;
    int rollCount;
    int saveSlot;
    /**
     * Sized from slotCount (16), which must be initialized above this line or the array would get
     * length 0. Entries stay null until each one is assigned.
     */
    Attributes[] parts = new Attributes[slotCount];
    int bonusGold;
    int stageIndex;
    int lastOption;
    int scriptIndex;
    int timeLeft;
    int scriptCommand;
    int waitTicks;
    int nextBlink;
    boolean scriptWaiting;
    Image portraitRight;
    Image portraitLeft;
    String talkText;
    /**
     * scriptIndex indexes this array directly, so it must stay below 64. The shown code only ever
     * increases it.
     */
    Frame[] frames = new Frame[64];
    Image sceneImage;
    /**
     * Length comes from imageCacheSize, giving 356 slots. The same declaration-order rule applies
     * as for parts.
     */
    Image[] imageCache = new Image[imageCacheSize];
    Image[] levelUpImages = new Image[8];
    Image titleImage;
    Anchor[] anchors = new Anchor[64];
    short dialogState;
    int layoutIndex;
    int lastPhase;
    int chosenColor;
    int cursorPos;
    int chosenSize;
    int stageLevel;
    int energy;
    int energyCap;
    int frameCounter;
    int activeCount;
    int scrollX;
    int openPanels;
    int activeIndex;
    int actionDelay;
    int[] goldCounts = new int[3];
    int[] itemStock = new int[3];
    int materialStock;
    int materialCapacity;
    int actionLeft;
    int actionKind;
    int boardIndex;
    int farmKind;
    int[] bonusSlots = new int[3];
    short comboCount;
    /**
     * 256 entries each, so any unsigned byte value 0..255 can index them.
     */
    int[] colorTableA = new int[256];
    int[] colorTableB = new int[256];
    short screenMode;
    short tileY;
    short speedLevel;
    short stationCount;
    short doneCount;
    short maxPerSlot;
    short releaseTimer;
    short sellTimer;
    short buildTimer;
    short comboTimer;
    short repeatTimer;
    short levelUpTimer;
    boolean active;
    boolean slowActive;
    boolean doubleActive;
    boolean levelChanged;
    int[] laneLoad = new int[3];
    int highlightStep;
    byte[] customerRecord = new byte[24];
    Config config = new Config();
    /**
     * customers and workstations have 9 entries, one per key '1'..'9'. Their elements must be
     * filled before any key handler runs, and loops in runTutorialScript and the painters read
     * every slot of customers, workstations and timedCustomers.
     * updateConveyorTutorial drives customers 0 to 2. updateBoutiqueTutorialFitting treats
     * customers 0 to 5 and 6 to 8 as the owners of openPanels bits 1 and 2.
     * 9 customer slots, as 3 lanes of 3 by index % 3.
     * Indices 0..5 are the upper shop slots and 6..8 the lower row.
     * Nine slots exist, but drawCustomerRow only draws slots 0..2.
     */
    ArrayRegs[] customers = new ArrayRegs[9];
    /**
     * updateFarmTutorialPlots uses workstations 0 to 2, and updateConveyorTutorial uses
     * workstations 3 to 5.
     */
    Counters[] workstations = new Counters[9];
    /**
     * 30 customer slots, as 3 lanes of 10 by index % 3.
     */
    IntRegs[] timedCustomers = new IntRegs[30];
    ArrayRegs arrayRegs = new ArrayRegs();
    /**
     * The length is read from maxSprites during construction, so maxSprites must stay declared
     * above this field. Declared below it, maxSprites would still be 0 and the array would be
     * empty.
     */
    ItemSlot[] conveyorItems = new ItemSlot[maxSprites];
    int releaseIndex;
    Image[] fontImages = new Image[5];
    Image[] menuImages = new Image[8];
    Image[] dialogImages = new Image[11];
    int introFrame;
    int cursorFrame;
    int loadTimer;
    int eventIndex;
    SoundPlayer musicPlayer;
    boolean exitFlag;
    public static GameCanvas instance;
    luxyryMildlet midlet;
    Font font;
    boolean visible;
    Image backImage;
    Image titleImage2;
    int frameElapsed;
    int sleepMillis;
    int buttonWidth;
    int lineHeight;
    boolean touchEnabled = false;
    int pressTicks;
    int resumeFlag;
    int[] slotLimits = new int[] { 2, 8, 14, 5, 2, 2, 2 };
    /**
     * Static, so the value is shared by all GameCanvas objects and is not reset per instance.
     */
    static int nextId = 0;
    static int shuffleColumn = 0;
  int baseValue = 341;
  public static final byte STATE_SPLASH = 1;
  public static final byte STATE_HOLD = 13;
  public static final byte STATE_LEVEL_1 = 15;
  public static final byte STATE_LEVEL_2 = 16;
  public static final byte STATE_LEVEL_3 = 17;
  public static final byte STATE_LEVEL_5 = 19;
  public static final byte STATE_LEVEL_6 = 20;
  public static final byte STATE_LEVEL_7 = 21;
  public static final byte STATE_POPUP = 33;
  byte FLIP_MIRROR = 1;
  byte PLAYER_STANDING = 2;
  byte MENU_MAIN = 1;
  byte markFirst = 1;
  byte markSecond = 6;
  byte markThird = 9;
  byte markFourth = 13;
  byte markFifth = 19;
  byte markSixth = 23;
  byte typeFirst = 0;
  byte typeSecond = 10;
  byte typeThird = 11;
  byte stepFirst = 2;
  byte stepSecond = 3;
  byte stepThird = 5;
  byte stepFourth = 7;
  byte stepFifth = 20;
  byte SLOT_FIRST = 1;
  byte MUSIC_THEME = 2;
  byte slotThird = 5;
  byte slotFourth = 30;
  byte rowFirst = 11;
  byte rowSecond = 22;
  byte rowThird = 32;
  short[] lengthTable = {13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9, 12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11};
  long startTime;
  long elapsedTicks;
  long frameStart;
  int[] slotValues = new int[12];
  int selection;
  Image logoImage;
  byte[] data;
  Attributes[] attributes = new Attributes[slotCount];
  int itemIndex;
  short itemCount;
  int offset;
  int stepIndex;
  short cooldown;
  ArrayRegs[] records = new ArrayRegs[9];
  IntRegs[] registers = new IntRegs[30];
  int stage;
  Image[] titleImages = new Image[5];
  Image[] popMenuImages = new Image[11];
  Image logoAltImage;
  Image gradeImage;
  int charWidth;
  int savedState;
  static int sharedCounter = 0;

  String[] helpTexts = {"\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42\u3002", "\u5236\u4f5c\u51fa\u670d\u88c5\u5356\u7ed9",
      "\u987e\u5ba2\u3002", "\u6309*\u6362\u8863\u670d\u989c\u8272,", "\u6309#\u6362\u8863\u670d\u6b3e\u5f0f",
      "\u63091~9\u952e\u5f00\u59cb\u5236\u4f5c", "\u670d\u88c5\u5f53\u670d\u88c5\u95ea\u8000\u65f6,",
      "\u518d\u63091~9\u952e\u5b8c\u6210\u5236\u4f5c\u3002", "\u987e\u5ba2\u9700\u6c42\u5168\u90e8\u5b8c",
      "\u6210\u540e\u3002", "\u6309\u5de6\u952e\uff0c\u4e0a\u952e\uff0c", "\u53f3\u952e",
      "\u5c06\u670d\u88c5\u5356\u7ed9\u987e\u5ba2", "", "", "\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42,",
      "\u9009\u62e9\u670d\u88c5\u7684\u989c\u8272\u3001", "\u6b3e\u5f0f\u3001\u5c3a\u5bf8\u5356\u7ed9",
      "\u987e\u5ba2\u3002", "\u63091~6\u952e\u9009\u62e9\u987e\u5ba2",
      "\u5e76\u5f00\u542f\u670d\u88c5\u754c\u9762", "\u670d\u88c5\u754c\u9762\u5f00\u542f\u540e",
      "\u63091~3\u952e\u9009\u62e9\u6b3e\u5f0f", "\u63094~6\u952e\u9009\u62e9\u989c\u8272", "",
      "\u670d\u88c5\u5339\u914d\u6b63\u786e\u540e", "\u63097~9\u952e\u4e3a\u987e\u5ba2",
      "\u9009\u62e9\u8bd5\u8863\u95f4", "\u987e\u5ba2\u5728\u8bd5\u8863\u95f4\u5b8c",
      "\u6210\u8bd5\u8863\u540e\u9009\u62e9\u987e", "\u5ba2\u5f00\u542f\u670d\u88c5\u5c3a\u5bf8",
      "\u754c\u9762\u3002", "\u670d\u88c5\u5c3a\u5bf8\u754c\u9762\u5f00", "\u542f\u540e",
      "\u63097~9\u952e\u4e3a\u987e\u5ba2", "\u9009\u62e9\u5c3a\u5bf8", "\u5b8c\u6210\u9500\u552e", "", "", "",
      "\u627e\u51c6\u65f6\u673a", "\u4e3a\u6a21\u7279\u62cd\u7167\u3002", "\u6a21\u7279\u51fa\u73b0\u540e",
      "\u6309\u6a21\u7279\u4f4d\u7f6e\u7684", "\u6570\u5b57\u952e\u9009\u4e2d\u6a21\u7279",
      "\u51c6\u5907\u4e3a\u6a21\u7279\u62cd\u7167", "\u5f53\u76f8\u673a\u6846\u4e0e\u6a21\u7279",
      "\u6240\u62cd\u89d2\u5ea6\u543b\u5408\u65f6", "\u76f8\u673a\u6846\u5f00\u59cb\u95ea\u8000\uff0c",
      "\u8fc5\u901f\u6309\u6a21\u7279\u4f4d\u7f6e", "\u7684\u6570\u5b57\u952e\u4e3a\u6a21\u7279",
      "\u62cd\u7167\u3002", "", "", "", "\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42",
      "\u5236\u4f5c\u51fa\u76f8\u5e94\u7684\u5e03", "\u5236\u54c1\u5356\u7ed9\u987e\u5ba2\u3002",
      "\u63091~3\u952e", "\u4e3a\u68c9\u82b1\u6d47\u6c34", "\u6d47\u6c34\u540e\u7684\u68c9\u82b1",
      "\u5f00\u59cb\u751f\u957f\u3002", "\u4e0d\u6d47\u6c34\u68c9\u82b1\u67af\u840e\uff0c",
      "\u6d47\u6c34\u8fc7\u591a\u68c9\u82b1\u751f", "\u957f\u8fc7\u76db\u6b7b\u4ea1\u3002", "\u63094~6\u952e",
      "\u91c7\u53d6\u68c9\u82b1\u5e76", "\u5b58\u5165\u5236\u4f5c\u69fd\u3002", "\u63097~9\u952e",
      "\u4ece\u5236\u4f5c\u69fd\u4e2d\u53d6\u51fa", "\u539f\u6599\u5236\u4f5c\u5546\u54c1\u3002",
      "\u5236\u4f5c\u69fd\u4e3a0\u5219", "\u65e0\u6cd5\u5236\u4f5c\u3002", "\u987e\u5ba2\u9700\u6c42\u5168\u90e8",
      "\u5b8c\u6210\u540e", "\u6309\u5de6\uff0c\u4e0a\uff0c\u53f3\u952e",
      "\u5c06\u5e03\u5236\u54c1\u5356\u7ed9\u987e\u5ba2", "\u5b8c\u6210\u9500\u552e\u3002", "", "",
      "\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42", "\u5236\u4f5c\u51fa\u76f8\u5e94\u7684\u5e03",
      "\u5236\u54c1\u5356\u7ed9\u987e\u5ba2\u3002", "\u63091~3\u952e", "\u7ed9\u7ef5\u7f8a\u5403\u8349",
      "\u5403\u8349\u540e\u7684\u7ef5\u7f8a", "\u5f00\u59cb\u751f\u957f\u3002",
      "\u4e0d\u5582\u517b\u7ef5\u7f8a\u997f\u6b7b\uff0c", "\u5582\u517b\u8fc7\u591a\u7ef5\u7f8a\u8425",
      "\u517b\u8fc7\u76db\u6b7b\u4ea1\u3002", "\u63094~6\u952e", "\u91c7\u53d6\u7f8a\u6bdb\u5e76",
      "\u5b58\u5165\u5236\u4f5c\u69fd\u3002", "\u63097~9\u952e", "\u4ece\u5236\u4f5c\u69fd\u4e2d\u53d6\u51fa",
      "\u539f\u6599\u5236\u4f5c\u5546\u54c1\u3002", "\u5236\u4f5c\u69fd\u4e3a0\u5219",
      "\u65e0\u6cd5\u5236\u4f5c\u3002", "\u987e\u5ba2\u9700\u6c42\u5168\u90e8", "\u5b8c\u6210\u540e",
      "\u6309\u5de6\uff0c\u4e0a\uff0c\u53f3\u952e", "\u5c06\u5e03\u5236\u54c1\u5356\u7ed9\u987e\u5ba2",
      "\u5b8c\u6210\u9500\u552e\u3002", "", ""};
  String[] aboutLines = {"\u53d1\u884c\u5546:", "Sample Pub",
      "Holdings", "Ltd.", "", "\u5ba2\u670d\u4fe1\u7bb1:", "support@",
      "publisher.example", "", "\u5ba2\u670d\u7535\u8bdd:", "0000000000", "", "\u5f00\u53d1\u5546:",
      "Sample Dev", "Studio",
      "[Sample Soft", "Works]", "", "\u7f51\u5740\uff1a",
      "www.sample", ".example", "", "\u5ba2\u670d\u4fe1\u7bb1:", "game@sample", ".example", "",
      "\u5ba2\u670d\u7535\u8bdd:", "000-", "00000000-000", ""};
  int viewWidth = 176;
  int viewHeight = 208;
  int textOffset;
  Image overlayImage;
  int cursorX;
  boolean toggled;
  int scrollLimit = 240;
  RecordStore recordStore;

  public GameCanvas(luxyryMildlet midlet) {
    this.midlet = midlet;
    // Static handle to the most recently built canvas; a second construction replaces it.
    instance = this;
    this.setFullScreenMode(true);
    // Face 0, style 0, size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
    this.font = Font.getFont(0, 0, 8);
    // Width of one full-width glyph measured from the chosen font, so text layout follows the
    // device font.
    this.buttonWidth = this.font.stringWidth("\u5bbd");
    this.lineHeight = 25;
    // Only indices below 64 allocate anything; each array is filled up to its own guard (4, 9, 16,
    // 30, 64), so attributes and itemSlots must hold at least 16 entries or this loop throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < 312; i++) {
      if (i < 4) {
        this.rects[i] = new Rect();
      }
      if (i < 9) {
        this.customers[i] = new ArrayRegs();
        this.workstations[i] = new Counters();
      }
      if (i < 16) {
        this.parts[i] = new Attributes();
        this.conveyorItems[i] = new ItemSlot();
      }
      if (i < 30) {
        this.timedCustomers[i] = new IntRegs();
      }
      if (i < 64) {
        this.anchors[i] = new Anchor();
        this.frames[i] = new Frame();
      }
    }
    // A fixed 176 x 208 layout is used instead of the canvas size, giving centre 88, 104.
    this.screenWidth = 176;
    this.screenHeight = 208;
    this.centerX = this.screenWidth / 2;
    this.centerY = this.screenHeight / 2;
    this.randomSeed = System.currentTimeMillis();
    this.busy = false;
    this.musicActive = false;
    this.elapsedTicks = 0L;
    this.bonusState = 0;
    this.menuIndex = 0;
    this.readSaveData();
    this.nextState = 1;
    this.pageImage = this.loadImage("logo.png");
    this.secondLogoImage = this.loadImage("logo1.png");
    this.gradeSplashImage = this.loadImage("grade.png");
    this.titleScreenImages = this.createImageArray("Title", this.titleScreenImages);
    this.dialogImages = this.createImageArray("PopMenu", this.dialogImages);
    this.visible = true;
    this.musicPlayer = new SoundPlayer();
    // Started last so the render loop never sees fields that are still unset.
    new Thread(this).start();
  }

  public void paint(Graphics g) {
    this.graphics = g;
    try {
      this.graphics.setFont(this.font);
      this.frameStart = System.currentTimeMillis();
      this.drawUnderlyingScreens();
      if (this.nextState == 1) {
        this.bonusState++;
        this.drawSplash();
      } else if (this.nextState == 999) {
        // paused screen shown after the canvas was hidden
        this.graphics.setColor(0);
        this.graphics.fillRect(0,0,this.screenWidth, this.screenHeight);
        this.graphics.setColor(0xffffff);
        // Anchor 17 is Graphics.TOP | HCENTER, centring the text horizontally with its top 8
        // pixels above mid-screen.
        this.graphics.drawString("\u6309\u786E\u5B9A\u952E\u7EE7\u7EED\u6E38\u620F", this.screenWidth / 2,this.screenHeight / 2 - 8,17);
      }else if (this.nextState == 3) {
        this.drawTitleScreen();
      }else if (this.nextState == 4) {
        this.drawMainMenuScreen();
      }else if (this.nextState == 6) {
        this.drawHelpMenu();
      }else if (this.nextState == 7) {
        this.drawTraitPage();
      }else if (this.nextState == 8) {
        this.drawHelpPage();
      }else if (this.nextState == 9) {
        this.drawAboutPage();
      }else if (this.nextState == 5) {
        this.drawSettingsPage();
      }else if (this.nextState == 10) {
        this.drawStartMenu();
      }else if (this.nextState == 11) {
      }else if (this.nextState == 12) {
        this.drawDifficultyPage();
      }else if (this.nextState == 56) {
        this.drawLockedMessage();
      }else if (this.nextState == 13) {
      }else if (this.nextState == 14) {
        this.drawBoardMenu();
      }else if (this.nextState == 15) {
        this.updateWorkshop();
        this.paintWorkshop();
      }else if (this.nextState == 16) {
        this.updateBoutique();
        this.paintBoutique();
      }else if (this.nextState == 17) {
        this.updateConveyorBoard();
        this.paintConveyorBoard();
      }else if (this.nextState == 18) {
        this.updateFarm();
        this.paintFarm();
      }else if (this.nextState == 19) {
        this.updateLaneBoard();
        this.paintLaneBoard();
      }else if (this.nextState == 20) {
        this.updatePhotoStudio();
        this.paintLargePhotoBoard();
      }else if (this.nextState == 21) {
        this.updatePhotoStudio();
        this.paintPhotoStudio();
      }else if (this.nextState == 32) {
      }else if (this.nextState == 22) {
      }else if (this.nextState == 54) {
      }else if (this.nextState == 40) {
      }else if (this.nextState == 41) {
        this.setColor(0,0,0);
        this.fillRectangle(0,0,this.screenWidth, this.screenHeight);
      }else if (this.nextState == 42) {
      }else if (this.nextState == 44) {
        // Countdown run by the caller setting fadeStep above 4. Above 4 the old board is drawn
        // under the loading overlay, at exactly 4 the menu is loaded once, and below 4 only the
        // overlay shows until 0 switches to state 22. With fadeStep 5 the load happens on the
        // first frame.
        fadeStep--;
        if (fadeStep > 4) {
          // Only boardIndex 0 to 6 has a board; any other value draws just the loading overlay.
          if (this.boardIndex == 0) {
            this.paintWorkshop();
          }else if (this.boardIndex == 1) {
            this.paintBoutique();
          }else if (this.boardIndex == 2) {
            this.paintConveyorBoard();
          }else if (this.boardIndex == 3) {
            this.paintFarm();
          }else if (this.boardIndex == 4) {
            this.paintLaneBoard();
          }else if (this.boardIndex == 5) {
            this.paintLargePhotoBoard();
          }else if (this.boardIndex == 6) {
            this.paintPhotoStudio();
          }
          this.drawLoading();
        }else if (fadeStep == 4) {
          this.loadMenu();
          // Puts the point (stats.mapX, stats.mapY) at the screen centre, e.g. timer 200 gives
          // mapOffsetX 200 - 88 = 112.
          this.mapOffsetX = this.stats.mapX - this.centerX;
          this.mapOffsetY = this.stats.mapY - this.centerY;
        }else {
          this.drawLoading();
          if (fadeStep == 0) {
            this.elapsedTicks = 0L;
            this.touchEnabled = true;
            this.nextState = 22;
            this.playSound(this.MUSIC_THEME,true);
          }
        }
      }else if (this.nextState == 43) {
        // Same countdown shape as state 44, but at 4 every cached image is dropped before
        // prepareNextScene, so the next scene reloads what it needs.
        fadeStep--;
        if (fadeStep > 4) {
          this.drawLoading();
        }else if (fadeStep == 4) {
          this.sceneImage = null;
          for (int i = 0; i < this.imageCacheSize; i++) {
            this.imageCache[i] = null;
          }
          this.initStage();
        }else {
          if (this.boardIndex == 0) {
            this.paintWorkshop();
          }else if (this.boardIndex == 1) {
            this.paintBoutique();
          }else if (this.boardIndex == 2) {
            this.paintConveyorBoard();
          }else if (this.boardIndex == 3) {
            this.paintFarm();
          }else if (this.boardIndex == 4) {
            this.paintLaneBoard();
          }else if (this.boardIndex == 5) {
            this.paintLargePhotoBoard();
          }else if (this.boardIndex == 6) {
            this.paintPhotoStudio();
          }
          this.drawLoading();
          if (fadeStep == 0) {
            this.elapsedTicks = 0L;
            // Integer halving, e.g. 91 becomes 45. It runs once, on the frame fadeStep reaches 0.
            this.levelParams.labelX = (short) (this.levelParams.labelX / 2);
            this.frameCounter = this.levelParams.labelX;
            // boardIndex 0 to 6 maps to states 24 to 30, which the range branch below handles.
            this.nextState = 24 + this.boardIndex;
          }
        }
      }else if (this.nextState == 45) {
      }else if (this.nextState == 57) {
      }else if (this.nextState == 73) {
        this.drawExitConfirm();
      }else if (this.nextState == 46) {
      }else if (this.nextState == 47) {
      }else if (this.nextState == 48) {
      }else if (this.nextState == 49) {
      }else if (this.nextState == 50) {
      }else if (this.nextState == 51) {
      }else if (this.nextState == 55) {
      }else if (this.nextState >= 24 && this.nextState <= 30) {
        this.runTutorialScript();
        if (this.boardIndex == 0) {
          this.paintWorkshop();
        }else if (this.boardIndex == 1) {
          this.paintBoutique();
        }else if (this.boardIndex == 2) {
          this.paintConveyorBoard();
        }else if (this.boardIndex == 3) {
          this.paintFarm();
        }else if (this.boardIndex == 4) {
          this.paintLaneBoard();
        }else if (this.boardIndex == 5) {
          this.paintLargePhotoBoard();
        }else if (this.boardIndex == 6) {
          this.paintPhotoStudio();
        }
      }else if (this.nextState == 23 || this.nextState == 31) {
        if (this.actionDelay > 0) {
          this.actionDelay--;
        }
        // State 31 only counts actionDelay down and draws nothing itself.
        if (this.nextState == 23) {
          this.drawResult();
        }
      }else if (this.nextState == 76) {
        this.drawNewGameConfirm();
      }else if (this.nextState == 52) {
        this.drawTicketDialog();
      }else if (this.nextState == 58) {
        this.drawPauseMenu();
      }else if (this.nextState == 59) {
        this.drawSleeping();
        if (this.actionDelay > 0) {
          this.actionDelay--;
        }
        // Once the delay reaches 0, this arms a five-step countdown and moves to state 54.
        if (this.actionDelay == 0) {
          this.fadeStep = 5;
          this.nextState = 54;
        }
      }else if (this.nextState == 33) {
      }else if (this.nextState == 79) {
        this.drawNoSaveMessage();
      }
      // Runs after the state's own drawing, so the progress scene paints on top. levelUpImages are
      // released on the frame cooldown reaches 0.
      if (((this.nextState >= 15) && (this.nextState <= 21)) && this.activeSlot == this.MENU_MAIN && this.levelUpTimer > 0) {
        this.drawLevelUpBanner();
        this.levelUpTimer--;
        if (this.levelUpTimer == 0) {
          for (int i = 0; i < 8; i++) {
            this.levelUpImages[i] = null;
          }
        }
      }
      this.frameElapsed = (int) (System.currentTimeMillis() - this.frameStart);
      // Sleep is at least 20 ms, e.g. frameDelay 80 with 30 ms spent gives 50; with 70 ms spent it
      // gives 20.
      if (this.frameElapsed >= this.savedData.frameDelayMs) {
        this.sleepMillis = 20;
      }else {
        this.sleepMillis = this.max(20,this.savedData.frameDelayMs - this.frameElapsed);
      }
      // Not reached when the frame throws, so elapsedTicks counts only completed frames.
      this.elapsedTicks += 1L;
    }  catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  protected void keyPressed(int keyCode) {
    switch (this.nextState) {
      case 3:
        this.handleTitleScreenKey(keyCode);
        break;
      case 17:
        this.handleConveyorKey(keyCode);
        break;
      case 73:
        this.keyExit(keyCode);
        break;
      case 10:
        this.handleStartMenuKey(keyCode);
        break;
      case 19:
        this.handleLaneKey(keyCode);
        break;
      case 18:
        this.handleFarmKey(keyCode);
        break;
      case 15:
        this.handleWorkshopKey(keyCode);
        break;
      case 20:
      // States 20 and 21 share one key handler. States without a case ignore key presses.
      case 21:
        this.handlePhotoStudioKey(keyCode);
        break;
      case 11:
        this.handleCharacterSelectKey(keyCode);
        break;
      case 13:
        this.handleTransitionKey(keyCode);
        break;
      case 52:
        this.keyTravel(keyCode);
        break;
      case 12:
        this.handleDifficultyPageKey(keyCode);
        break;
      case 7:
        this.handleTraitPageKey(keyCode);
        break;
      case 4:
        this.handleMainMenuKey(keyCode);
        break;
      case 23:
        this.handleResultKey(keyCode);
        break;
      case 5:
        this.handleOptionsKey(keyCode);
        break;
      case 58:
        this.keyPauseMenu(keyCode);
        break;
      case 6:
        this.handleHelpMenuKey(keyCode);
        break;
      case 8:
        this.handleHelpPageKey(keyCode);
        break;
      case 14:
        this.handleBoardMenuKey(keyCode);
        break;
      case 9:
        this.handleAboutKey(keyCode);
        break;
      case 76:
        this.keyNewGame(keyCode);
        break;
      case 33:
      case 79:
        switch (keyCode) {
          // The 5 key works the same as -5 here.
          case -5:
          case Canvas.KEY_NUM5:
            this.nextState = this.pop(true);
            return;
        }
        break;
      case 999:
        // Only key code -5 resumes. If a state entry was pending when the pause began, it is
        // replayed through playMusic and musicActive stays set; otherwise the lock is cleared.
        if (keyCode == -5) {
          this.nextState = this.savedState;
          if (this.musicActive && this.musicLooping) {
            this.playMusic(this.musicTrack, true);
            break;
          }
          this.musicActive = false;
        }
        break;
      case 16:
        this.handleBoutiqueKey(keyCode);
        break;
      case 56:
        this.handleLockedMessageKey(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    // Any key release clears busy, whatever the state.
    this.busy = false;
    // In state 22, releasing a key while in playerWalking returns the cursor to PLAYER_STANDING and
    // restarts input at index 0.
    if ((this.nextState == 22) && (this.stats.moveState == this.playerWalking)) {
      this.stats.moveState = this.PLAYER_STANDING;
      this.stats.inputIndex = 0;
    }
  }

  protected void hideNotify() {
    // Skips a second hide while already paused, which would otherwise overwrite savedState with
    // 999 and lose the state to resume.
    if (this.nextState != 999) {
      this.resumeFlag = 1;
      this.savedState = this.nextState;
      // Stopping sound is wrapped so a failure there still lets the pause bookkeeping below
      // finish.
      try {
        this.musicPlayer.stop();
      }  catch (Exception localException) {
        localException.printStackTrace();
      }
      this.busy = false;
      // Same reset as keyReleased, so a move held when the canvas is hidden does not stay latched
      // in playerWalking.
      if ((this.nextState == 22) && (this.stats.moveState == this.playerWalking)) {
        this.stats.moveState = this.PLAYER_STANDING;
        this.stats.inputIndex = 0;
      }
      this.visible = false;
    }
  }

  protected void showNotify() {
    // Only a hide recorded by hideNotify leads to the paused screen; the first show after
    // construction keeps the current state.
    if (this.resumeFlag == 1) {
      this.nextState = 999;
      this.resumeFlag = 0;
    }
    this.visible = true;
  }

  /**
   * Never exits. repaint() only queues a paint, so the sleep sets the frame pace, not the paint
   * duration.
   */
  public void run() {
    while (true) {
      this.repaint();
      try {
        // Sleeps frameDelay only when it is below 170 and the splash (1) or night scene (3) is not
        // showing; otherwise a fixed 80 ms, e.g. frameDelay 170 gives 80 ms.
        if ( (170 - this.savedData.frameDelayMs > 0) && (this.nextState != 1) &&(this.nextState != 3)) {
          Thread.sleep(this.savedData.frameDelayMs);
        }else {
          Thread.sleep(80L);
        }
      }  catch (Exception localException) {
        localException.printStackTrace();
      }
    }
  }
    byte itemSlots = 16;
    byte MENU_NONE = 0;
    byte KIND_KNIGHT = 6;
    byte KIND_CAVALRY = 23;
    // Unit and enemy state constants.
    /**
     * STATE_IDLE through CUSTOMER_LEFT_UNPAID, including CUSTOMER_ARRIVING, WAIT_STAGE_FIRST,
     * WAIT_STAGE_SECOND and WAIT_STAGE_LAST, form one numbering 0..9 for customers[i].mode.
     * drawCustomerRow compares mode against all of them, so these values must stay distinct.
     */
    byte STATE_IDLE = 0;
    /**
     * WAIT_STAGE_FIRST to WAIT_STAGE_LAST also serve as unit stages 2 to 5. A unit runs spawn (10)
     * or 1, then 2 to 5, then dead (9) or hit (6), then idle (0).
     */
    byte CUSTOMER_ARRIVING = 1;
    byte WAIT_STAGE_FIRST = 2;
    byte WAIT_STAGE_LAST = 5;
    byte CUSTOMER_TRYING_ON = 10;
    // track, sprite and enemy phases
    /**
     * Several constants share values: STATE_IDLE, PHASE_OFF, ORDER_UNMATCHED and MENU_NONE are 0, and
     * SOUND_SUCCESS_VARIANT and SOUND_SUCCESS are 30. Comparisons against them are interchangeable.
     */
    byte PHASE_OFF = 0;
    byte PHASE_END2 = 2;
    byte ACTION_BUSY = 4;
    byte PHASE_FLASHING = 5;
    byte ACTION_RETREAT = 7;
    byte ACTION_GUARD = 8;
    byte RESULT_FAILED = 9;
    byte FARM_STARVED = 10;
    byte ORDER_UNMATCHED = 0;
    byte ORDER_MATCHED = 2;
    byte ORDER_NEEDS_SIZE = 3;
    byte SOUND_SUCCESS_VARIANT = 30;
    byte soundRoundStart = 10;
    byte SOUND_ROUND_OVER = 11;
    byte soundNotify = 12;
    byte SOUND_CYCLE = 13;
    byte SOUND_SEWING_LOOP = 14;
    byte SOUND_ITEM_DONE = 16;
    byte SOUND_CORRECT = 17;
    byte SOUND_WRONG = 18;
    byte SOUND_LAND = 19;
    byte soundMachineLoop = 21;
    byte PHASE_EVENT = 22;
    byte SOUND_OPEN_PANEL = 28;
    byte SOUND_MACHINE_FAIL = 31;
    int blinkTimer2;
    int chosenSlot;
    int selectionFlags;
    int stepsLeft;
    int targetIndex;
    Config levelParams = new Config();
    ArrayRegs roundStats = new ArrayRegs();
    Image[] titleScreenImages = new Image[5];
    int titleTimer;
    boolean resumeReady;
    Image secondLogoImage;
    Image gradeSplashImage;
    int scrollOffset;
    Image titleOverlay;

    // Key codes: -1 up, -2 down, -3 left, -4 right, -5 fire, -7 goes back.
	void handleTitleScreenKey(int key)
    {
        // Fire is accepted only after titleTimer passes 30. The intro images are released before
        // the Menu set is loaded.
        switch (key)
        {
            case -5:
                if (titleTimer > 30)
                {
                    for (int i = 0; i < 5; i++)
                    {
                        titleScreenImages[i] = null;
                    }
                    cursorFrame = 0;
                    bonusState = 0;
                    menuIndex = 0;
                    nextState = 4;
                    playSound(soundNotify, false);
                    if (pageImage != null)
                    {
                        pageImage = null;
                    }
                    if (secondLogoImage != null)
                    {
                        secondLogoImage = null;
                    }
                    if (gradeSplashImage != null)
                    {
                        gradeSplashImage = null;
                    }
                    menuImages = createImageArray("Menu", menuImages);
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
                        // A new game restarts boardUnlocked with only entry 0 open and clears the
                        // 21-entry highScores.
                        savedData.boardUnlocked = new int[7];
                        savedData.highScores = new int[21];
                        savedData.boardUnlocked[0] = 1;
                        cursorFrame = 0;
                        bonusState = 0;
                        subMenuIndex = 0;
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
                        subMenuIndex = 0;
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
                    subMenuIndex = 0;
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
                    returnToMenu = true;
                    nextState = 73;
                }
                break;
        }
    }

    void handleHelpMenuKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_NUM8:
            case -2:
                subMenuIndex++;
                if (subMenuIndex > 1)
                {
                    subMenuIndex = 0;
                }
                cursorFrame = 2;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                subMenuIndex--;
                if (subMenuIndex < 0)
                {
                    subMenuIndex = 1;
                }
                cursorFrame = 2;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                if (subMenuIndex == 0)
                {
                    pageIndex = 0;
                    // The image is loaded before the push, and the pages screen clears pageImage
                    // again on back.
                    pageImage = loadNumberedImage("commonGI", 20);
                    push(nextState);
                    nextState = 7;
                }
                else if (subMenuIndex == 1)
                {
                    pageIndex = 0;
                    pageImage = loadImage("key.png");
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
     * Two pages, wrapping at both ends. Back pops the saved state and releases pageImage.
     */
    void handleTraitPageKey(int key)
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
                pageImage = null;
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
    void handleHelpPageKey(int key)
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
                pageImage = null;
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

    void handleAboutKey(int key)
    {
        switch (key)
        {
            case -7:
                nextState = pop(true);
                // Back clears scrollOffset, so the next visit starts from the top.
                scrollOffset = 0;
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
                if (subMenuIndex == 0)
                {
                    if (savedData.soundLevel == 4)
                    {
                        savedData.soundLevel = 0;
                    }
                    else
                    {
                        savedData.soundLevel = 4;
                    }
                    // soundLevel toggles only between 0 and 4. Any nonzero value takes the enable
                    // path below.
                    if (savedData.soundLevel > 0)
                    {
                        if (pop(false) == 4)
                        {
                            playMusic(MUSIC_THEME, true);
                        }
                        else
                        {
                            playSound(soundNotify, false);
                        }
                    }
                    else
                    {
                        stopMusic();
                    }
                }
                else if (subMenuIndex == 1)
                {
                    // Volume steps by 30 within 20..140, so the values are 20, 50, 80, 110 and
                    // 140. Stepping past either end wraps to the other end.
                    savedData.frameDelayMs = savedData.frameDelayMs - 30;
                    if (savedData.frameDelayMs < 20)
                    {
                        savedData.frameDelayMs = 140;
                    }
                }
                break;
            case Canvas.KEY_NUM8:
            case -2:
                subMenuIndex++;
                if (subMenuIndex > 1)
                {
                    subMenuIndex = 0;
                }
                break;
            case Canvas.KEY_NUM2:
            case -1:
                subMenuIndex--;
                if (subMenuIndex < 0)
                {
                    subMenuIndex = 1;
                }
                break;
            case -7:
                // The config is saved before the pop, so the change is stored whichever state the
                // pop returns to.
                writeSaveData();
                nextState = pop(true);
                if (nextState == 45)
                {
                    subMenuIndex = 4;
                }
                else
                {
                    if (nextState == 58)
                    {
                        subMenuIndex = 2;
                    }
                    else
                    {
                        if (savedData.soundLevel > 0)
                        {
                            playMusic(MUSIC_THEME, true);
                        }
                    }
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (subMenuIndex == 0)
                {
                    if (savedData.soundLevel == 4)
                    {
                        savedData.soundLevel = 0;
                    }
                    else
                    {
                        savedData.soundLevel = 4;
                    }
                    if (savedData.soundLevel > 0)
                    {
                        if (pop(false) == 4)
                        {
                            playMusic(MUSIC_THEME, true);
                        }
                        else
                        {
                            playSound(soundNotify, false);
                        }
                    }
                    else
                    {
                        stopMusic();
                    }
                }
                else if (subMenuIndex == 1)
                {
                    savedData.frameDelayMs = savedData.frameDelayMs + 30;
                    if (savedData.frameDelayMs > 140)
                    {
                        savedData.frameDelayMs = 20;
                    }
                }
                break;
        }
    }

    void handleStartMenuKey(int key)
    {
        switch (key)
        {
            case Canvas.KEY_NUM8:
            case -2:
                subMenuIndex++;
                if (subMenuIndex > 1)
                {
                    subMenuIndex = 0;
                }
                cursorFrame = 2;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                subMenuIndex--;
                if (subMenuIndex < 0)
                {
                    subMenuIndex = 1;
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

    void handleCharacterSelectKey(int key)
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
                if (subMenuIndex == 1)
                {
                    // pageIndex 0..2 indexes rects, whose entries must be set before this screen
                    // runs. A positive locked value blocks starting.
                    if (rects[pageIndex].locked > 0)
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
                        stats.characterIndex = pageIndex;
                        fadeStep = 16;
                        nextState = 40;
                        cursorFrame = 3;
                        bonusState = 0;
                        titleTimer = 0;
                        commandCount = 0;
                    }
                }
                else
                {
                    if (rects[pageIndex].locked == 0 && (activeSlot != MENU_NONE || pop(false) != 10)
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

    void handleBoardMenuKey(int key)
    {
        String lockMessage = "";

        switch (key)
        {
            case -7:
                nextState = 4;
                break;
            case Canvas.KEY_NUM8:
            case -2:
                // The boardIndex cursor clamps to 0..4 instead of wrapping.
                if (subMenuIndex < 4)
                {
                    subMenuIndex++;
                }
                cursorFrame = 2;
                break;
            case Canvas.KEY_NUM2:
            case -1:
                if (subMenuIndex > 0)
                {
                    subMenuIndex--;
                }
                cursorFrame = 2;
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                boardIndex = subMenuIndex;
                farmKind = 0;
                pageIndex = 0;
                difficultyIndex = 0;
                // Locking is checked on the selected index before the 2 to 6 remap, so boardUnlocked[2]
                // decides whether entry 6 opens. boardUnlocked has 7 entries, which makes index 6
                // valid.
                if (savedData.boardUnlocked[boardIndex] == 0)
                {
                    if (boardIndex == 2)
                    {
                        boardIndex = 6;
                    }
                    if (boardIndex == 6)
                    {
                        lockMessage = new StringBuffer().append("\u6253\u5f00").append(sectionTitles[6]).append("\u9700\u8981").append(sectionTitles[1])
                                .append("300\u5206\u4ee5\u4e0a").toString();
                    }
                    else if (boardIndex == 3)
                    {
                        lockMessage = new StringBuffer().append("\u6253\u5f00").append(sectionTitles[3]).append("\u9700\u8981").append(sectionTitles[6])
                                .append("300\u5206\u4ee5\u4e0a").toString();
                    }
                    else
                    {
                        // This branch reads unitNames[boardIndex - 1]. It relies on boardUnlocked[0]
                        // never being 0, which new-game setup ensures by setting boardUnlocked[0] to 1.
                        lockMessage = new StringBuffer().append("\u6253\u5f00").append(sectionTitles[boardIndex]).append("\u9700\u8981").append(sectionTitles[boardIndex - 1])
                                .append("300\u5206\u4ee5\u4e0a").toString();
                    }
                    // The lock message is wrapped to width 126 and shown by state 56. System.gc()
                    // runs after the string work, before that state starts.
                    wrapText(lockMessage, 126);
                    System.gc();
                    nextState = 56;
                }
                else
                {
                    if (boardIndex == 2)
                    {
                        boardIndex = 6;
                    }
                    nextState = 12;
                }
                break;
        }
    }

    void handleLockedMessageKey(int key)
    {
        switch (key)
        {
            case -7:
                nextState = 14;
                break;
        }
    }

    void handleDifficultyPageKey(int key)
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
                    farmKind++;
                    if (farmKind > 2)
                    {
                        farmKind = 0;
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
                    farmKind--;
                    if (farmKind < 0)
                    {
                        farmKind = 2;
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
                // Stage pages 0..5 map to stageLevel 0, 4, 9, 14, 19 and 24.
                if (pageIndex == 0)
                {
                    stageLevel = 0;
                }
                else if (pageIndex == 1)
                {
                    stageLevel = 4;
                }
                else if (pageIndex == 2)
                {
                    stageLevel = 9;
                }
                else if (pageIndex == 3)
                {
                    stageLevel = 14;
                }
                else if (pageIndex == 4)
                {
                    stageLevel = 19;
                }
                else if (pageIndex == 5)
                {
                    stageLevel = 24;
                }
                playSound(soundRoundStart, false);
                if (boardIndex == 4)
                {
                    boardIndex = 3;
                    farmKind = 1;
                }
                initStage();
                elapsedTicks = 0L;
                commandCount = 0;
                frameCounter = levelParams.labelX;
                // The play state is 15 + boardIndex, so boardIndex 3 enters state 18. boardIndex 4
                // has already been folded to 3 with farmKind 1.
                nextState = 15 + boardIndex;
                break;
        }
    }

    /**
     * The busy flag makes this run at most once until busy is cleared again. The mode switch
     * happens only when moveState is PLAYER_STANDING.
     */
    void startSoundEffect(int index)
    {
        if (busy)
        {
            return;
        }
        busy = true;
        if (stats.moveState == PLAYER_STANDING)
        {
            stats.moveState = playerWalking;
            stats.facing = (short) index;
            // facing * 90 is stored in a short. For example, index 3 gives 270. index must stay
            // at or below 364 (364 * 90 = 32760) for the product to fit.
            stats.delayCount = (short) (stats.facing * 90);
            stats.inputIndex = 0;
        }
    }

    void handleWorkshopKey(int key)
    {
        int i;

        // All spawn input is ignored for the first 60 ticks and while levelUpTimer is still running.
        if (elapsedTicks >= 60L && levelUpTimer <= 0)
        {
            // Star and pound cycle chosenColor and cursorPos through 0..2. These become variant
            // and product of the next track started.
            if (key == KEY_STAR)
            {
                chosenColor++;
                if (chosenColor > 2)
                {
                    chosenColor = 0;
                }
                playSound(SOUND_CYCLE, false);
            }
            else if (key == KEY_POUND)
            {
                cursorPos++;
                if (cursorPos > 2)
                {
                    cursorPos = 0;
                }
                playSound(SOUND_CYCLE, false);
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
                // WAIT_STAGE_FIRST..WAIT_STAGE_LAST respond.
                if (customers[i].mode >= WAIT_STAGE_FIRST && customers[i].mode <= WAIT_STAGE_LAST)
                {
                    for (int j = 0; j < 9; j++)
                    {
                        // gold is used as the number of arrA/arrB/arrC entries to scan, so it must
                        // stay at most 2, the length of those arrays.
                        for (int k = 0; k < customers[i].value; k++)
                        {
                            // A RETREAT track, or a GUARD track with growth below 3, is used up
                            // when its variant and product equal the unit's itemColor[k] and
                            // itemKind[k] and that entry still has a positive arrC count.
                            if (workstations[j].status == ACTION_RETREAT
                                    && customers[i].amountLeft[k] > 0
                                    && customers[i].itemColor[k] == workstations[j].variant
                                    && customers[i].itemKind[k] == workstations[j].product)
                            {
                                customers[i].amountLeft[k]--;
                                workstations[j].status = PHASE_OFF;
                            }
                            else if (workstations[j].status == ACTION_GUARD
                                    && workstations[j].growth < 3
                                    && customers[i].amountLeft[k] > 0
                                    && customers[i].itemColor[k] == workstations[j].variant
                                    && customers[i].itemKind[k] == workstations[j].product)
                            {
                                customers[i].amountLeft[k]--;
                                workstations[j].status = PHASE_OFF;
                            }
                        }
                    }
                    // The unit finishes only when both arrC entries reach 0. Any other press costs
                    // damage.
                    if (customers[i].amountLeft[0] == 0 && customers[i].amountLeft[1] == 0)
                    {
                        completeOrder(i);
                    }
                    else
                    {
                        failOrder(i);
                    }
                }
            }
            else if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM9)
            {
                int j = key - Canvas.KEY_NUM1;

                // Keys '1'..'9' map to workstations 0..8, but only tracks below stationCount respond.
                if (j >= stationCount)
                {
                    return;
                }
                // Per-track cycle on repeated presses: OFF starts BUSY, carrying the current
                // chosenColor and cursorPos. BUSY goes to DEFEND with a health loss and an
                // vibrate(500) call. ALT goes to RETREAT and counts a serve. RETREAT, or GUARD
                // with growth below 3, goes back to OFF.
                if (workstations[j].status == PHASE_OFF)
                {
                    workstations[j].status = ACTION_BUSY;
                    workstations[j].variant = chosenColor;
                    workstations[j].product = cursorPos;
                    workstations[j].period = levelParams.barHeight;
                    workstations[j].countdown = workstations[j].period;
                    playSound(SOUND_SEWING_LOOP, true);
                }
                else if (workstations[j].status == ACTION_BUSY)
                {
                    workstations[j].status = RESULT_FAILED;
                    workstations[j].countdown = 10;
                    workstations[j].growth = 1;
                    drainEnergy();
                    playSound(SOUND_WRONG, false);
                    vibrate(500);
                }
                else if (workstations[j].status == PHASE_FLASHING)
                {
                    workstations[j].status = ACTION_RETREAT;
                    workstations[j].countdown = 10;
                    roundStats.servedCount++;
                    playSound(SOUND_ITEM_DONE, false);
                }
                else if (workstations[j].status == ACTION_GUARD && workstations[j].growth == 3)
                {
                    // A GUARD track with growth 3 drops to 2 on this press, so the next press can
                    // clear it.
                    workstations[j].growth = 2;
                }
                else
                {
                    if (workstations[j].status == ACTION_RETREAT
                            || (workstations[j].status == ACTION_GUARD && workstations[j].growth < 3))
                    {
                        workstations[j].status = PHASE_OFF;
                    }
                }
            }
            else if (key == -6)
            {
                openPauseMenu();
            }
        }
    }

    void handleBoutiqueKey(int key)
    {
        if (elapsedTicks < 60L)
        {
            return;
        }
        if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM6)
        {
            int j = key - Canvas.KEY_NUM1;

            // Bit 0 of selectionFlags marks an open pick sequence. Without it, a press only
            // selects activeIndex and may open the sequence.
            if ((openPanels & 1) == 0)
            {
                if (customers[j].mode >= CUSTOMER_ARRIVING && customers[j].mode <= WAIT_STAGE_LAST
                        && customers[j].value == ORDER_UNMATCHED)
                {
                    // -1 in chosenColor and cursorPos means not yet picked. The two pick stages
                    // below test for exactly that value.
                    chosenColor = -1;
                    cursorPos = -1;
                    bonusState = 0;
                    // The increment sets bit 0 only while selectionFlags is even, which holds
                    // because this branch runs only when bit 0 is clear.
                    openPanels++;
                    playSound(SOUND_OPEN_PANEL, false);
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
                    actionDelay = 2;
                    if (customers[activeIndex].itemKind[0] == j)
                    {
                        bonusSlots[0] = 0;
                        bonusState = 1;
                        playSound(SOUND_CORRECT, false);
                    }
                    else
                    {
                        bonusSlots[0] = 1;
                        // Setting chosenColor to 9 on a wrong first pick keeps the second stage
                        // closed, because that stage requires chosenColor == -1.
                        chosenColor = 9;
                        playSound(SOUND_WRONG, false);
                    }
                }
                else
                {
                    // Second stage: '4'..'6' give chosenColor 0..2. It is reachable only after a
                    // correct first pick set bonusState to 1.
                    if (j >= 3 && j < 6 && bonusState == 1 && chosenColor == -1)
                    {
                        chosenColor = j - 3;
                        actionDelay = 2;
                        bonusState = 2;
                        // arrB holds 1-based values, so pick 0 matches arrB[0] == 1.
                        if (customers[activeIndex].itemColor[0] == chosenColor + 1)
                        {
                            bonusSlots[0] = 0;
                        }
                        else
                        {
                            bonusSlots[0] = 1;
                        }
                        // SOUND_CORRECT + bonusSlots[0] picks SOUND_CORRECT (17) for a match and
                        // SOUND_WRONG
                        // (18) for a mismatch. Those two constants must stay adjacent for this to
                        // work.
                        playSound(SOUND_CORRECT + bonusSlots[0], false);
                    }
                }
            }
        }
        else if (key >= Canvas.KEY_NUM7 && key <= Canvas.KEY_NUM9)
        {
            // The same j of 6..8 also indexes units directly when no target selection is open (bit
            // 2 of selectionFlags clear).
            int j = key - Canvas.KEY_NUM1;

            if ((openPanels & 2) != 0)
            {
                if (chosenSize == -1)
                {
                    // Keys '7'..'9' give j = 6..8, so chosenSlot is 0..2 and is compared to the
                    // target's arrD[0]. -1 means no choice yet, which makes only the first press
                    // count.
                    chosenSize = j - 6;
                    actionDelay = 2;
                    if (chosenSize == customers[actionLeft].itemSize[0])
                    {
                        bonusSlots[0] = 0;
                        playSound(SOUND_CORRECT, false);
                    }
                    else
                    {
                        bonusSlots[0] = 1;
                        playSound(SOUND_WRONG, false);
                    }
                }
            }
            else if (customers[j].mode == STATE_IDLE
                    && customers[activeIndex].mode >= WAIT_STAGE_FIRST && customers[activeIndex].mode <= WAIT_STAGE_LAST
                    && customers[activeIndex].value == ORDER_MATCHED)
            {
                // A unit moves into slot j only when j is idle and the active unit has gold ==
                // ORDER_MATCHED. The copy must happen before the source is set idle two lines below.
                customers[j].mode = CUSTOMER_TRYING_ON;
                customers[j].kind = customers[activeIndex].kind;
                customers[j].itemKind[0] = customers[activeIndex].itemKind[0];
                customers[j].itemColor[0] = customers[activeIndex].itemColor[0];
                // The moved unit restarts its timer and amountLeft[0] from levelParams.barHeight
                // instead of keeping the source's values.
                customers[j].waitTime = levelParams.barHeight;
                customers[j].intFlag = customers[j].waitTime;
                customers[j].amountLeft[0] = customers[j].waitTime;
                customers[j].bonusFlag = customers[activeIndex].bonusFlag;
                customers[activeIndex].mode = STATE_IDLE;
                playSound(SOUND_LAND, false);
            }
            else if (customers[j].mode == CUSTOMER_TRYING_ON)
            {
                failOrder(j);
            }
            else if (customers[j].mode >= WAIT_STAGE_FIRST && customers[j].mode <= WAIT_STAGE_LAST)
            {
                // A unit with gold == ORDER_NEEDS_SIZE (3) opens target selection through bit 2 of
                // selectionFlags instead of finishing right away.
                if (customers[j].value == ORDER_NEEDS_SIZE)
                {
                    openPanels += 2;
                    actionLeft = j;
                    chosenSize = -1;
                    playSound(SOUND_OPEN_PANEL, false);
                }
                else
                {
                    completeOrder(j);
                }
            }
        }
        else if (key == -6)
        {
            openPauseMenu();
        }
    }

    void handleConveyorKey(int key)
    {
        int i;

        if (elapsedTicks < 60L)
        {
            return;
        }
        if (key >= Canvas.KEY_NUM1 && key <= Canvas.KEY_NUM3)
        {
            int j = key - Canvas.KEY_NUM1;

            for (i = 0; i < itemSlots; i++)
            {
                if (conveyorItems[i].state == ACTION_BUSY)
                {
                    // The item's beltX plus or minus 8 must fit inside lane j's band from 40 + 60j
                    // to 76 + 60j. For j = 1 the band is 100..136, so beltX must be 108..128.
                    if ((conveyorItems[i].beltX - 8) >= 40 + j * 60 && (conveyorItems[i].beltX + 8) <= 76 + j * 60)
                    {
                        conveyorItems[i].state = PHASE_END2;
                        conveyorItems[i].lane = (short) j;
                        conveyorItems[i].yOffset = 0;
                    }
                }
            }
            // Every press on a lane resets its goldCounts entry to 5, even when no slot was in the
            // band.
            goldCounts[j] = 5;
        }
        else if (key == Canvas.KEY_NUM4)
        {
            // Keys '4' and '7' need at least 2 cells, and keys '6' and '9' need 3. Key '5' always
            // works.
            if (stationCount < 2)
            {
                return;
            }
            // Lane 0 cycles product within 3..5 (6 wraps to 3), lane 1 within 0..2, and lane 2
            // within 6..8.
            workstations[0].product++;
            if (workstations[0].product > 5)
            {
                workstations[0].product = 3;
            }
            playSound(SOUND_CYCLE, false);
        }
        else if (key == Canvas.KEY_NUM5)
        {
            workstations[1].product++;
            if (workstations[1].product > 2)
            {
                workstations[1].product = 0;
            }
            playSound(SOUND_CYCLE, false);
        }
        else if (key == Canvas.KEY_NUM6)
        {
            if (stationCount < 3)
            {
                return;
            }
            workstations[2].product++;
            if (workstations[2].product > 8)
            {
                workstations[2].product = 6;
            }
            playSound(SOUND_CYCLE, false);
        }
        else if (key >= Canvas.KEY_NUM7 && key <= Canvas.KEY_NUM9)
        {
            // Keys '7'..'9' drive workstations 3..5, each paired with lane track j for its product
            // value.
            int j = key - Canvas.KEY_NUM7;

            if (j == 0 && stationCount < 2)
            {
                return;
            }
            if (j == 2 && stationCount < 3)
            {
                return;
            }
            if (workstations[j + 3].status == PHASE_OFF)
            {
                // Each lane's product lives in a different range (3..5, 0..2, 6..8), and % 3 folds
                // all three onto an itemStock index 0..2. For example, product 4 and product 7 both
                // give 1.
                i = workstations[j].product % 3;
                // Starting costs 2, 1 or 3 from itemStock for lanes 0, 1 and 2. If the stock is
                // short, nothing is spent and an error sound plays.
                if ((j == 0 && itemStock[i] < 2) || (j == 1 && itemStock[i] < 1)
                        || (j == 2 && itemStock[i] < 3))
                {
                    vibrate(500);
                    playSound(SOUND_WRONG, false);
                    return;
                }
                if (j == 0)
                {
                    itemStock[i] -= 2;
                }
                else if (j == 1)
                {
                    itemStock[i]--;
                }
                else
                {
                    itemStock[i] -= 3;
                }
                workstations[j + 3].status = ACTION_BUSY;
                workstations[j + 3].product = workstations[j].product;
                workstations[j + 3].period = levelParams.barHeight;
                workstations[j + 3].countdown = workstations[j + 3].period;
                playSound(soundMachineLoop, true);
            }
            else if (workstations[j + 3].status == ACTION_BUSY)
            {
                workstations[j + 3].status = RESULT_FAILED;
                workstations[j + 3].countdown = 10;
                playSound(SOUND_MACHINE_FAIL, false);
                drainEnergy();
            }
            else if (workstations[j + 3].status == PHASE_FLASHING)
            {
                workstations[j + 3].status = ACTION_RETREAT;
                workstations[j + 3].countdown = 10;
                playSound(SOUND_ITEM_DONE, false);
            }
            else if (workstations[j + 3].status == ACTION_RETREAT)
            {
                workstations[j + 3].status = PHASE_OFF;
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
            if (customers[i].mode >= WAIT_STAGE_FIRST && customers[i].mode <= WAIT_STAGE_LAST)
            {
                for (int j = 0; j < 3; j++)
                {
                    // break ensures one press uses at most one retreating track.
                    if (workstations[j + 3].status == ACTION_RETREAT && customers[i].itemKind[0] == workstations[j + 3].product)
                    {
                        customers[i].amountLeft[0]--;
                        workstations[j + 3].status = PHASE_OFF;
                        break;
                    }
                }
                if (customers[i].amountLeft[0] == 0)
                {
                    completeOrder(i);
                }
                else
                {
                    failOrder(i);
                }
            }
        }
        else if (key == -6)
        {
            openPauseMenu();
        }
    }
    Graphics gfx;
    int configValue = 341;
    /**
     * These are Graphics anchor bits: 8 is RIGHT and 16 is TOP. The others are sums, for example
     * 33 = BOTTOM (32) + HCENTER (1), and 21 = TOP (16) + LEFT (4) + HCENTER (1).
     */
    public static final byte ANCHOR_RIGHT = 8;
    public static final byte ANCHOR_TOP = 16;
    public static final byte ANCHOR_TOP_VCENTER = 18;
    public static final byte ANCHOR_TOP_LEFT_HCENTER = 21;
    public static final byte ANCHOR_BOTTOM_HCENTER = 33;
    byte defaultLevel = 1;
    byte stateTravel = 2;
    byte modeChoose = 0;
    byte modePlay = 1;
    byte stateIdle = 0;
    byte orderFirstActive = 2;
    byte orderLastActive = 5;
    byte stateActive = 1;
    byte stateReady = 3;
    byte stateWaiting = 4;
    byte statePerfect = 6;
    byte stateGood = 7;
    byte stateBad = 8;
    byte stateMiss = 9;
    byte stateEmpty = 10;
    byte noItems = 0;
    byte soundWin = 20;
    byte soundTitle = 1;
    byte soundMenu = 2;
    byte soundLose = 30;
    byte soundClick = 11;
    byte soundFill = 13;
    byte soundStart = 14;
    byte soundHitAlt = 15;
    byte soundTap = 16;
    byte soundAnswer = 17;
    byte soundFail = 18;
    byte soundPick = 22;
    byte soundServe = 23;
    byte soundOpenOrder = 28;
    byte soundHit = 29;
    Actor player = new Actor();
    long ticks;
    SaveData saveData = new SaveData();
    int viewX;
    int viewY;
    int confirmChoice;
    boolean arrived;
    int cursor;
    int scrollIndex;
    int step;
    int screen;
    int viewMode;
    int animTick;
    int scrollY;
    boolean loaded;
    int pickedAmount;
    int pickedItem;
    int satisfaction;
    int satisfactionMax;
    int timer;
    int mixPhase;
    int selected;
    int feedbackTimer;
    int[] pourProgress = new int[3];
    int[] portions = new int[3];
    int stock;
    int stockMax;
    int actionTimer;
    int actionType;
    int gameType;
    int serveVariant;
    int[] resultFlags = new int[3];
    short combo;
    short pourSteps;
    short comboBonus;
    boolean comboActive;
    Actor levelData = new Actor();
    Record[] orders = new Record[9];
    Counters[] stations = new Counters[9];
    IntRegs[] targets = new IntRegs[30];
    int progressIndex;
    boolean returnToMenu;

    class SpriteFrame {
        short number;
        short count;
        short width;
        short height;
        short[] cells = new short[10];
    }

    class Placement {
        short id;
        short x;
        short y;
        short width;
        short height;
        short offsetX;
        short offsetY;
        short frame;
        short flags;
    }

    // Used both for customer orders and for the round statistics.
    class Record {
        int orderTime;
        int patience;
        int perfectCount;
        int value;
        int goodCount;
        int bestCombo;
        int itemCount;
        int baseScore;
        int earnings;
        int badCount;
        int portionsMade;
        int missCount;
        int bonusPoints;
        int scoreBonus;
        int[] itemKinds = new int[2];
        int[] itemAmounts = new int[2];
        int[] itemNeeded = new int[2];
        int[] itemExtra = new int[2];

        /**
         * missCount, bonusPoints and scoreBonus are left as they are.
         */
        public void reset() {
            orderTime = 0;
            patience = 0;
            perfectCount = 0;
            value = 0;
            goodCount = 0;
            bestCombo = 0;
            itemCount = 0;
            baseScore = 0;
            earnings = 0;
            badCount = 0;
            portionsMade = 0;
            for (int i = 0; i < 2; i++) {
                itemKinds[i] = 0;
                itemAmounts[i] = 0;
                itemNeeded[i] = 0;
                itemExtra[i] = 0;
            }
        }
    }

    void handleFarmKey(int keyCode) {
        // Keys are ignored for the first 60 ticks of a round.
        if (elapsedTicks < 60L) {
            return;
        }
        // Keys 1 to 3 pick at stations 0 to 2, but only once actionTimer has counted down, which
        // throttles repeated picks. The pick sound plays even when the station is in neither
        // state.
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM3 && actionLeft == 0) {
            int index = keyCode - Canvas.KEY_NUM1;
            activeIndex = index;
            actionKind = 0;
            actionLeft = 4;
            if (workstations[index].status == stateWaiting || workstations[index].status == stateActive) {
                if (workstations[index].status == stateWaiting) {
                    workstations[index].status = stateActive;
                    // A waiting station is switched on with a fresh fill and timer, while an
                    // active one only gains more fill.
                    workstations[index].countdown = randomRange(40, 50);
                    workstations[index].period = randomRange(20, 30);
                } else {
                    workstations[index].countdown += randomRange(40, 50);
                }
            }
            playSound(soundPick, false);
        } else if (keyCode >= Canvas.KEY_NUM4 && keyCode <= Canvas.KEY_NUM6) {
            int index = keyCode - Canvas.KEY_NUM4;
            if (workstations[index].status == stateWaiting || workstations[index].status == stateActive) {
                activeIndex = index;
                actionKind = 1;
                actionLeft = 4;
                // Serving with keys 4 to 6 needs stock below stockMax. Stock is then topped up by
                // levelData.refill, capped at stockMax.
                if (materialStock < materialCapacity) {
                    materialStock += levelParams.barHeight;
                    if (materialStock > materialCapacity) {
                        materialStock = materialCapacity;
                    }
                    // Each serve uses one of the station's uses. When they run out, the station
                    // empties, its fill is forced to 21 and a miss is counted.
                    if (--workstations[index].growth <= 0) {
                        workstations[index].status = stateEmpty;
                        workstations[index].countdown = 21;
                        drainEnergy();
                    }
                    // The sound number is soundServe plus serveVariant, so serveVariant selects
                    // among consecutive sound ids starting at 23.
                    playSound(soundServe + farmKind, false);
                } else {
                    playSound(soundFail, false);
                    vibrate(500);
                }
            }
        } else if (keyCode >= Canvas.KEY_NUM7 && keyCode <= Canvas.KEY_NUM9) {
            int index = keyCode - Canvas.KEY_NUM7;
            if (materialStock > 0) {
                // pourSteps must not be zero. Each press uses 60 / pourSteps of stock, so with
                // pourSteps 4 a press costs 15 and four presses make one portion. Because of the
                // clamp below, the last press can cost less than the full share.
                materialStock -= 60 / pressesPerItem;
                if (materialStock < 0) {
                    materialStock = 0;
                }
                goldCounts[index]++;
                if (goldCounts[index] >= pressesPerItem) {
                    itemStock[index]++;
                    goldCounts[index] = 0;
                    roundStats.servedCount++;
                }
                playSound(soundFill, false);
            } else {
                playSound(soundFail, false);
                vibrate(500);
            }
        } else if (keyCode != -3 && keyCode != -1 && keyCode != -4) {
            if (keyCode == -6) {
                openPauseMenu();
            }
        } else {
            int index;
            if (keyCode == -3) {
                index = 0;
            } else if (keyCode == -1) {
                index = 1;
            } else {
                index = 2;
            }
            // Only orders whose value lies from orderFirstActive to orderLastActive (2 to 5) can
            // be served.
            if (customers[index].mode >= orderFirstActive && customers[index].mode <= orderLastActive) {
                for (int item = 0; item < customers[index].value; item++) {
                    int kind = customers[index].itemKind[item];
                    // Portions are shared across orders by item kind, so a kind must be 0 to 2. A
                    // short supply is used up and lowers itemNeeded, so an order can be filled
                    // over several presses.
                    if (itemStock[kind] > 0) {
                        if (itemStock[kind] >= customers[index].amountLeft[item]) {
                            itemStock[kind] -= customers[index].amountLeft[item];
                            customers[index].amountLeft[item] = 0;
                        } else {
                            customers[index].amountLeft[item] -= itemStock[kind];
                            itemStock[kind] = 0;
                        }
                    }
                }
                // Both slots are checked even when itemCount is 1. An unused slot therefore has to
                // hold 0, which reset() sets.
                if (customers[index].amountLeft[0] == 0 && customers[index].amountLeft[1] == 0) {
                    completeOrder(index);
                } else {
                    failOrder(index);
                }
            }
        }
    }

    void handleLaneKey(int keyCode) {
        if (elapsedTicks < 60L) {
            return;
        }
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM6) {
            int index = keyCode - Canvas.KEY_NUM1;
            if (openPanels == 1) {
                if (index < 3 && bonusState == 0 && cursorPos == -1) {
                    cursorPos = index;
                    actionDelay = 2;
                    if (customers[activeIndex].itemKind[0] == index) {
                        bonusSlots[0] = 0;
                        bonusState = 1;
                    } else {
                        // A wrong item sets pickedAmount to 9 rather than -1. The amount step
                        // needs -1, and pickedItem is no longer -1, so this order accepts no
                        // further picks until mixPhase is reset.
                        chosenColor = 9;
                        bonusSlots[0] = 1;
                    }
                    // resultFlags[0] is 0 for right and 1 for wrong, so this plays sound 17 or 18.
                    // 18 is the same number as soundFail.
                    playSound(soundAnswer + bonusSlots[0], false);
                } else if (index >= 3 && index < 6 && bonusState == 1 && chosenColor == -1) {
                    chosenColor = index - 3;
                    actionDelay = 2;
                    bonusState = 2;
                    // Keys 4 to 6 give pickedAmount 0 to 2, which matches stored amounts 1 to 3.
                    if (customers[activeIndex].itemColor[0] == chosenColor + 1) {
                        bonusSlots[0] = 0;
                    } else {
                        bonusSlots[0] = 1;
                    }
                    playSound(soundAnswer + bonusSlots[0], false);
                }
            } else if (openPanels == 0 && index < 3 && customers[index].value == noItems && customers[index].mode >= orderFirstActive && customers[index].mode <= orderLastActive) {
                activeIndex = index;
                chosenColor = -1;
                cursorPos = -1;
                bonusState = 0;
                openPanels = 1;
                playSound(soundOpenOrder, false);
            }
        } else if (keyCode >= Canvas.KEY_NUM7 && keyCode <= Canvas.KEY_NUM9) {
            int index = keyCode - Canvas.KEY_NUM7;
            if (timedCustomers[index].state == stateWaiting) {
                int distance = abs(timedCustomers[index].fullSpan - timedCustomers[index].size);
                // Distance up to 2 is perfect and pays payRate / 3. Good pays payRate / 15.
                if (distance <= 2) {
                    timedCustomers[index].state = statePerfect;
                    timedCustomers[index].timer = 10;
                    roundStats.nullFlag++;
                    roundStats.earnings += levelParams.payRate / 3;
                    energy += 10;
                    if (energy > energyCap) {
                        energy = energyCap;
                    }
                    comboCount++;
                    comboTimer = 40;
                    if (timedCustomers[index].bonusMark == 1) {
                        roundStats.waitTime += 10;
                    }
                    // The score uses the level at the current location. For example, baseScore 20,
                    // level 3 and scoreBonus 0 give 20 + 10 + 0 = 30, and a good hit would give 10
                    // + 10 + 0 = 20.
                    roundStats.mode += roundStats.baseScore + (stats.locationLevels[stats.location] - 1) * 5 + roundStats.value;
                } else if (distance > 2 && distance <= 4) {
                    timedCustomers[index].state = stateGood;
                    timedCustomers[index].timer = 10;
                    roundStats.intFlag++;
                    roundStats.earnings += levelParams.payRate / 15;
                    energy += 10;
                    if (energy > energyCap) {
                        energy = energyCap;
                    }
                    // bestCombo is updated before combo is cleared, otherwise the streak would be
                    // lost.
                    if (comboCount > roundStats.peakCombo) {
                        roundStats.peakCombo = comboCount;
                    }
                    comboCount = 0;
                    comboTimer = 0;
                    active = false;
                    roundStats.mode += roundStats.baseScore / 2 + (stats.locationLevels[stats.location] - 1) * 5 + roundStats.value;
                } else if (distance > 3 && distance <= 5) {
                    timedCustomers[index].state = stateBad;
                    timedCustomers[index].timer = 10;
                    roundStats.bonusFlag++;
                    if (comboCount > roundStats.peakCombo) {
                        roundStats.peakCombo = comboCount;
                    }
                    comboCount = 0;
                    comboTimer = 0;
                    active = false;
                } else {
                    timedCustomers[index].state = stateMiss;
                    timedCustomers[index].timer = 10;
                    roundStats.kind++;
                    drainEnergy();
                    if (comboCount > roundStats.peakCombo) {
                        roundStats.peakCombo = comboCount;
                    }
                    comboCount = 0;
                    comboTimer = 0;
                    active = false;
                }
                playSound(soundTap, false);
            }
        } else if (keyCode == -6) {
            openPauseMenu();
        }
    }

    void handlePhotoStudioKey(int keyCode) {
        if (elapsedTicks < 60L) {
            return;
        }
        if (keyCode >= Canvas.KEY_NUM1 && keyCode <= Canvas.KEY_NUM9) {
            int index = keyCode - Canvas.KEY_NUM1;
            if (timedCustomers[index].state == stateWaiting) {
                // Integer division truncates toward zero, so timer 7, position 3, goal 10 gives 21
                // / 10 = 2, a good hit. A goal of zero throws ArithmeticException.
                int offset = timedCustomers[index].timer * timedCustomers[index].size / timedCustomers[index].fullSpan;
                timedCustomers[index].speed = offset;
                // Grades by offset: -1 to 1 is perfect, -3 to -2 and 2 to 3 is good, -5, -4 and 4
                // are bad, anything else is a miss. A position of exactly 5 turns what would be a
                // miss into bad, even with offset 5 or more.
                if (offset != 0 && offset != -1 && offset != 1) {
                    if (offset != -3 && offset != -2 && offset != 2 && offset != 3) {
                        if (offset != -4 && offset != -5 && offset != 4 && timedCustomers[index].size != 5) {
                            timedCustomers[index].state = stateMiss;
                            timedCustomers[index].timer = 20;
                            roundStats.kind++;
                            drainEnergy();
                            if (comboCount > roundStats.peakCombo) {
                                roundStats.peakCombo = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;
                        } else {
                            timedCustomers[index].state = stateBad;
                            timedCustomers[index].timer = 20;
                            roundStats.bonusFlag++;
                            if (comboCount > roundStats.peakCombo) {
                                roundStats.peakCombo = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;
                        }
                    } else {
                        timedCustomers[index].state = stateGood;
                        timedCustomers[index].timer = 20;
                        roundStats.intFlag++;
                        roundStats.earnings += levelParams.payRate / 15;
                        energy += 10;
                        if (energy > energyCap) {
                            energy = energyCap;
                        }
                        if (comboCount > roundStats.peakCombo) {
                            roundStats.peakCombo = comboCount;
                        }
                        comboCount = 0;
                        comboTimer = 0;
                        active = false;
                        roundStats.mode += roundStats.baseScore / 2 + (stats.locationLevels[stats.location] - 1) * 5 + roundStats.value;
                    }
                } else {
                    timedCustomers[index].state = statePerfect;
                    timedCustomers[index].timer = 20;
                    roundStats.nullFlag++;
                    roundStats.earnings += levelParams.payRate / 3;
                    energy += 10;
                    if (energy > energyCap) {
                        energy = energyCap;
                    }
                    comboCount++;
                    comboTimer = 40;
                    if (timedCustomers[index].bonusMark == 1) {
                        roundStats.waitTime += 10;
                    }
                    roundStats.mode += roundStats.baseScore + (stats.locationLevels[stats.location] - 1) * 5 + roundStats.value;
                }
                // Game type 5 has its own hit sound.
                if (boardIndex == 5) {
                    playSound(soundHitAlt, false);
                } else {
                    playSound(soundHit, false);
                }
            } else if (timedCustomers[index].state == stateReady) {
                timedCustomers[index].state = stateWaiting;
                timedCustomers[index].timer = timedCustomers[index].fullSpan;
                timedCustomers[index].duration = timedCustomers[index].size;
                playSound(soundStart, false);
            }
        } else if (keyCode == -6) {
            openPauseMenu();
        }
    }

    void keyPauseMenu(int keyCode) {
        switch (keyCode) {
            case -7:
                // Leaving the pause menu, by soft key or by item 0, returns to screen 15 +
                // gameType. Menu music restarts only when soundLevel is above zero.
                nextState = 15 + boardIndex;
                commandCount = 0;
                if (savedData.soundLevel > 0) {
                    playMusic(soundMenu, true);
                }
                break;
            case -6:
            case -5:
            case Canvas.KEY_NUM5:
                if (menuIndex == 0) {
                    nextState = 15 + boardIndex;
                    commandCount = 0;
                    if (savedData.soundLevel > 0) {
                        playMusic(soundMenu, true);
                    }
                    break;
                }
                if (menuIndex == 1) {
                    pageIndex = 0;
                    push(nextState);
                    nextState = 8;
                    break;
                }
                if (menuIndex == 2) {
                    subMenuIndex = 0;
                    push(nextState);
                    nextState = 5;
                    break;
                }
                // Items 3 and 4 both lead to screen 73.
                nextState = 73;
                break;
            case -2:
            case Canvas.KEY_NUM8:
                // The cursor wraps over five items, 0 to 4. Keys 8 and 2 act like down and up.
                if (++menuIndex > 4) {
                    menuIndex = 0;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (--menuIndex < 0) {
                    menuIndex = 4;
                }
                break;
            default:
                break;
        }
    }

    void handleResultKey(int keyCode) {
        // All input is ignored while answer feedback is still showing.
        if (actionDelay > 0) {
            return;
        }
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                // Confirm only acts in modePlay after 30 ticks. Images are reloaded even when the
                // cursor is not 0, in which case the screen stays.
                if (activeSlot == modeChoose || activeSlot != modePlay || elapsedTicks <= 30L) {
                    break;
                }
                releaseImage();
                menuImages = createImageArray("Menu", menuImages);
                if (menuIndex == 0) {
                    menuIndex = 0;
                    commandCount = 0;
                    nextState = 14;
                }
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (activeSlot == modeChoose) {
                    // Game types 0 and 3 have four choices, 0 to 3. The others have three, 0 to 2.
                    if (boardIndex != 0 && boardIndex != 3) {
                        if (++menuIndex > 2) {
                            menuIndex = 0;
                        }
                        break;
                    }
                    if (++menuIndex > 3) {
                        menuIndex = 0;
                    }
                    break;
                }
                if (activeSlot == modePlay && elapsedTicks > 30L) {
                    menuIndex = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (activeSlot == modeChoose) {
                    if (boardIndex != 0 && boardIndex != 3) {
                        if (--menuIndex < 0) {
                            menuIndex = 2;
                        }
                        break;
                    }
                    if (--menuIndex < 0) {
                        menuIndex = 3;
                    }
                    break;
                }
                if (activeSlot == modePlay && elapsedTicks > 30L) {
                    menuIndex = 0;
                }
                break;
            default:
                break;
        }
    }

    void keyNewGame(int keyCode) {
        switch (keyCode) {
            case -7:
                nextState = pop(true);
                break;
            case -5:
            case Canvas.KEY_NUM5:
                if (confirmChoice == 0) {
                    try {
                        // RecordStoreException also covers a store that does not exist yet, so a
                        // first-time reset carries on.
                        RecordStore.deleteRecordStore("miniGameSave");
                    } catch (RecordStoreException ignored) {}
                    // Progress starts over with stage 0 unlocked and every record cleared.
                    savedData.boardUnlocked = new int[7];
                    savedData.highScores = new int[21];
                    savedData.boardUnlocked[0] = 1;
                    cursorFrame = 0;
                    bonusState = 0;
                    subMenuIndex = 0;
                    nextState = 14;
                    activeSlot = modePlay;
                    break;
                }
                nextState = pop(true);
                break;
            case -4:
            case -3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                // Any left or right key toggles the yes/no choice. 0 means yes.
                confirmChoice = confirmChoice == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    void keyTravel(int keyCode) {
        int[] homeXs = {688, 240, 86, 100, 448};
        int[] homeYs = {448, 656, 352, 448, 816};
        switch (keyCode) {
            case -7:
                commandCount = 0;
                backgroundImage = null;
                nextState = 22;
                break;
            case -5:
            case Canvas.KEY_NUM5:
                if (menuIndex == 0) {
                    // Travel costs 1000. With less money the key does nothing and the screen
                    // stays.
                    if (stats.coins < 1000) {
                        break;
                    }
                    stats.coins -= 1000;
                    // Location only toggles between 0 and 1, so this path reads just the first two
                    // home entries.
                    stats.location = stats.location == 0 ? 1 : 0;
                    stats.areaOffset = stats.location * 10;
                    stats.homeX = homeXs[stats.location];
                    stats.homeY = homeYs[stats.location];
                    stats.homeFacing = 3;
                    stats.moveState = stateTravel;
                    stats.inputIndex = 0;
                    stats.mapX = stats.homeX;
                    stats.mapY = stats.homeY;
                    stats.facing = stats.homeFacing;
                    isFlashing = false;
                    commandCount = 0;
                    // Ticks restart at zero for the arrival sequence.
                    elapsedTicks = 0L;
                    // The scroll is measured from the new home position relative to the view.
                    mapOffsetX = stats.mapX - centerX;
                    mapOffsetY = stats.mapY - centerY;
                    break;
                }
                commandCount = 0;
                backgroundImage = null;
                nextState = 22;
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (++menuIndex > 1) {
                    menuIndex = 0;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (--menuIndex < 0) {
                    menuIndex = 1;
                }
                break;
            default:
                break;
        }
    }

    boolean isTrial() {
        return false;
    }

    void keyExit(int keyCode) {
        switch (keyCode) {
            case -5:
            case Canvas.KEY_NUM5:
                // Cursor 3 asks about returning to the main menu rather than quitting.
                if (menuIndex == 3) {
                    if (confirmChoice == 0) {
                        commandCount = 0;
                        releaseImage();
                        menuImages = createImageArray("Menu", menuImages);
                        menuIndex = 0;
                        bonusState = 0;
                        nextState = 4;
                        if (savedData.soundLevel > 0) {
                            playMusic(soundMenu, true);
                        }
                        break;
                    }
                    nextState = 58;
                    break;
                }
                if (confirmChoice == 0) {
                    // Resources are released before the midlet is destroyed.
                    releaseResources();
                    midlet.destroyApp(true);
                    break;
                }
                // A no answer returns to screen 4 once if returnToMenu is set, clearing the flag,
                // and otherwise goes to screen 58.
                if (returnToMenu) {
                    nextState = 4;
                    returnToMenu = false;
                    break;
                }
                nextState = 58;
                break;
            case -4:
            case -3:
            case Canvas.KEY_NUM4:
            case Canvas.KEY_NUM6:
                confirmChoice = confirmChoice == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    void setColor(int red, int green, int blue) {
        graphics.setColor(red, green, blue);
    }

    void fillRectangle(int x, int y, int width, int height) {
        graphics.fillRect(x, y, width, height);
    }

    void drawRectangle(int x, int y, int width, int height) {
        // Graphics.drawRect already spans width + 1 pixels, so the outline drawn here spans width
        // + 2 by height + 2.
        graphics.drawRect(x, y, width + 1, height + 1);
    }

    // Fills the area with black at the given alpha.
    void fillAlpha(int x, int y, int width, int height, int alpha) {
        // Alpha sits in the top byte with RGB 0, so it should be 0 to 255. For example, 128 gives
        // 0x80000000, half-transparent black.
        fillRgb(graphics, alpha << 24 | 0, x, y, width, height);
    }

    public void fillRgb(Graphics graphics, int argb, int x, int y, int width, int height) {
        Object unusedRef = null;
        // A new buffer is allocated on every call. A negative width or height throws
        // NegativeArraySizeException, and a zero width or height draws nothing.
        int[] pixels = new int[width * height];
        for (int i = 0; i < pixels.length; i++) {
            pixels[i] = argb;
        }
        // Passing true makes drawRGB honour the alpha byte instead of drawing the colour opaque.
        graphics.drawRGB(pixels, 0, width, x, y, width, height, true);
    }

    void drawImageAt(Image image, int x, int y) {
        graphics.drawImage(image, x, y, 0);
    }

    void drawImageClipped(Image image, int x, int y) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            int srcX = 0;
            int srcY = 0;
            int clipWidth = width;
            int clipHeight = height;
            // A negative x moves the source origin instead. For example, x -10 with width 50 gives
            // srcX 10 and a clip 40 wide starting at column 0.
            if (x < 0) {
                srcX += abs(x);
                if (srcX > width) {
                    return;
                }
                clipWidth += x;
                x = 0;
            }
            if (y < 0) {
                srcY += abs(y);
                if (srcY > height) {
                    return;
                }
                clipHeight += y;
                y = 0;
            }
            // The clip is reset to the whole screen afterwards, so any clip the caller had set is
            // lost.
            graphics.setClip(x, y, clipWidth, clipHeight);
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("img==").append(image).toString());
        }
    }

    /**
     * Unlike drawImageClipped, exceptions here reach the caller, including a null image.
     */
    void drawImageOffset(Image image, int x, int y, int mode) {
        int width = image.getWidth();
        int height = image.getHeight();
        int srcX = 0;
        int srcY = 0;
        int clipWidth = width;
        int clipHeight = height;
        if (x < 0) {
            srcX += abs(x);
            if (srcX > width) {
                return;
            }
            int unusedWidth = clipWidth + x;
            x = 0;
        }
        if (y < 0) {
            srcY += abs(y);
            if (srcY > height) {
                return;
            }
            int unusedHeight = clipHeight + y;
            y = 0;
        }
        graphics.setClip(x, y, width, height);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    void drawImageRegion(int x, int y, Image image, int srcX, int srcY, int regionWidth, int regionHeight) {
        try {
            int width = image.getWidth();
            int height = image.getHeight();
            if (x < 0) {
                srcX += abs(x);
                if (srcX > width) {
                    return;
                }
                regionWidth += x;
                x = 0;
            }
            if (y < 0) {
                srcY += abs(y);
                if (srcY > height) {
                    return;
                }
                regionHeight += y;
                y = 0;
            }
            // The region is capped at the image's own size after the negative offsets are folded
            // in.
            if (regionWidth > width) {
                regionWidth = width;
            }
            if (regionHeight > height) {
                regionHeight = height;
            }
            graphics.setClip(x, y, regionWidth, regionHeight);
            graphics.drawImage(image, x - srcX, y - srcY, 0);
            graphics.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("img==").append(image).toString());
        }
    }

    void drawImageRegionAlpha(int x, int y, Image image, int srcX, int srcY, int regionWidth, int regionHeight, int mode) {
        int requestedWidth = regionWidth;
        int requestedHeight = regionHeight;
        if (image == null) {
            return;
        }
        int width = image.getWidth();
        int height = image.getHeight();
        // Nothing is drawn when the target lies wholly off screen or the source origin is past the
        // image.
        if (x > screenWidth - 1) {
            return;
        }
        if (x + regionWidth < 1) {
            return;
        }
        if (y > screenHeight - 1) {
            return;
        }
        if (y + regionHeight < 1) {
            return;
        }
        if (srcX > width - 1) {
            return;
        }
        if (srcY > height - 1) {
            return;
        }
        if (requestedWidth > width) {
            int limited = width;
        }
        if (requestedHeight > height) {
            int limited = height;
        }
        graphics.setClip(x, y, regionWidth, regionHeight);
        graphics.drawImage(image, x - srcX, y - srcY, 0);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    void drawImageFlipped(Image image, int x, int y, int flip, int rotation, int anchor, int areaHeight) {
        int width = image.getWidth();
        int height = image.getHeight();
        int drawX;
        int srcX;
        int visibleWidth;
        // Only a negative x is folded into the source offset, and y is passed on unchanged. For
        // example, x -12 with width 40 gives drawX 0, srcX 12 and a visible width of 28.
        if (x < 0) {
            drawX = 0;
            srcX = -x;
            visibleWidth = width + x;
        } else {
            drawX = x;
            srcX = 0;
            visibleWidth = width;
        }
        drawClipped(drawX, y, image, srcX, 0, visibleWidth, height, flip, rotation, anchor, areaHeight);
    }
    int splitWidth = 341;
    byte modeNormal = 0;
    byte modeFree = 1;
    byte stateCode19 = 19;
    byte stateCode3 = 3;
    byte slotEmpty = 0;
    byte slotFilled = 3;
    byte counterStartState = 4;
    byte stateCode7 = 7;
    byte stateCode2 = 2;
    byte stateCode5 = 5;
    byte stateCode11 = 11;
    byte stateCode15 = 15;
    long tickCount;
    boolean musicPlaying;
    boolean musicLoop;
    int currentMusic;
    /*画布宽度*/
    int maxX;
    /*画布高度*/
    int maxY;
    int wideCharWidth;
    int narrowCharWidth;
    String[] lines = new String[16];
    boolean isActive;
    boolean isReady;
    int screenState;
    int gameMode;
    Image[] stageImages = new Image[14];
    Image[] subStageImages = new Image[11];
    Image[] dressImages = new Image[12];
    Image[] largeCustomerImages = new Image[48];
    Image[] smallCustomerImages = new Image[37];
    byte[] dataBuffer;
    Image[] extraImages = new Image[8];
    Image screenImage;
    short selectedItem;
    int randomIndex;
    int roundScore;
    int roundBonus;
    int maxSatisfaction;
    int timeLimit;
    int missCount;
    int[] columnHits = new int[3];
    int[] columnScores = new int[3];
    int servedCount;
    int targetCount;
    int hitCount;
    int subStageIndex;
    short bonusCount;
    short penaltyCount;
    short slotAmount;
    short fillLevel;
    short extraImagesLoaded;
    boolean inputEnabled;
    boolean roundFailed;
    boolean roundCleared;
    int[] columnTotals = new int[3];
    byte[] customerData = new byte[24];
    StageParams stageParams = new StageParams();
    Actor[] actors = new Actor[9];
    IntRegs[] effects = new IntRegs[30];
    Actor playerActor = new Actor();
    SoundPlayer Punishment;
    /**
     * One entry per stage (7). No entry may exceed 14, the length of stageImages.
     */
    int[] stageImageCounts = { 2, 8, 14, 5, 2, 2, 2 };
    int pendingValue;
    Image cachedImage;

    class StationState {
        int state;
        int frame;
        int position;
        int speed;
        int delay;
        int timer;

        public void reset() {
            this.state = 0;
            this.frame = 0;
            this.position = 0;
            this.speed = 0;
            this.delay = 0;
            this.timer = 0;
        }
    }

    class Actor {
        int state;
        int action;
        int frame;
        int x;
        int y;
        int targetX;
        int targetY;
        int speed;
        int timer;
        int direction;
        int item;
        int[] posX = new int[2];
        int[] posY = new int[2];
        int[] holdItems = new int[2];
        int[] holdCounts = new int[2];

        public void reset() {
            this.state = 0;
            this.action = 0;
            this.frame = 0;
            this.x = 0;
            this.y = 0;
            this.targetX = 0;
            this.targetY = 0;
            this.speed = 0;
            this.timer = 0;
            this.direction = 0;
            this.item = 0;
            for (int i = 0; i < 2; i++) {
                this.posX[i] = 0;
                this.posY[i] = 0;
                this.holdItems[i] = 0;
                this.holdCounts[i] = 0;
            }
        }
    }

    class StageParams {
        short customerCount;
        short timeLimit;
        short baseReward;
        short bonusReward;
        short penalty;
        short speed;
        short spawnDelay;
        short orderSize;
        short difficulty;
        short maxCombo;
        short level;
        short targetCount;
    }

    /**
     * Draws the region srcX,srcY,width,height of image at x,y, clipped to that region. It returns early
     * when image is null, the region lies wholly off the canvas, or srcX,srcY falls outside the image.
     * anchor and temp are not read.
     */
    void drawClipped(int x, int y, Image image, int srcX, int srcY, int width, int height, int flip, int rotation, int anchor,
            int temp) {
        if (null == image) {
            return;
        }

        int imgWidth = image.getWidth();
        int imgHeight = image.getHeight();

        if (x > this.screenWidth - 1) {
            return;
        }

        if (x + width < 1) {
            return;
        }

        if (y > this.screenHeight - 1) {
            return;
        }
        if (y + height < 1) {
            return;
        }
        if (srcX > imgWidth - 1) {
            return;
        }
        if (srcY > imgHeight - 1) {
            return;
        }
        // A negative size becomes 0, giving an empty clip so nothing is drawn.
        if (width < 0) {
            width = 0;
        }
        if (height < 0) {
            height = 0;
        }

        // A non-zero flip takes priority and rotation is then ignored. Flip 1 uses Sprite
        // transform 2 (mirror), flip 2 uses 1 (mirror plus 180°), and flip 3 uses 3 (180°).
        if (flip != 0) {
            this.graphics.setClip(x, y, width, height);
            if (flip == 1) {
                this.graphics.drawRegion(image, srcX, srcY, width, height, 2, x, y, 0);
            } else if (flip == 2) {

                this.graphics.drawRegion(image, srcX, srcY, width, height, 1, x, y, 0);
            } else if (flip == 3) {
                this.graphics.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
            }
        } else if (flip == 0) {
            if (rotation == 0) {
                this.graphics.setClip(x, y, width, height);
                this.graphics.drawRegion(image, srcX, srcY, width, height, 0, x, y, 0);
            } else if (rotation == 1) {
                // Quarter turns swap the clip's width and height because the drawn region is
                // turned on its side. Rotation 1 uses transform 6 (270°) and rotation 3 uses
                // transform 5 (90°).
                this.graphics.setClip(x, y, height, width);
                this.graphics.drawRegion(image, srcX, srcY, width, height, 6, x, y, 0);
            } else if (rotation == 2) {
                this.graphics.setClip(x, y, width, height);
                this.graphics.drawRegion(image, srcX, srcY, width, height, 3, x, y, 0);
            } else if (rotation == 3) {
                this.graphics.setClip(x, y, height, width);

                this.graphics.drawRegion(image, srcX, srcY, width, height, 5, x, y, 0);
            }
        }

        // Restores a fixed 240 by 320 clip whatever maxX and maxY are, so later drawing outside
        // that area is cut off.
        this.graphics.setClip(0, 0, 240, 320);

    }

    void drawText(String s, int x, int y, int anchor) {
        this.graphics.drawString(s, x, y, anchor);
    }

    int stringWidth(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }

    void vibrate(int duration) {
    }

    void playSound(int idx, boolean loop) {
    }

    /**
     * With soundLevel 0 this only stops the music. Index 35 plays track 1. The current track is always
     * stopped before the new one loads.
     */
    void playMusic(int idx, boolean loop) {
        if (this.savedData.soundLevel == 0) {
            this.stopMusic();
            return;
        }
        if (idx == 35) {
            idx = 1;
        }
        this.stopMusic();
        this.musicTrack = idx;
        this.musicPlayer.loadSound(idx);
        this.musicPlayer.setVolume(this.savedData.soundLevel);
        this.musicPlayer.play(loop);
        this.musicActive = true;
        this.musicLooping = loop;
    }

    void reset() {

    }

    void stopMusic() {
        this.musicPlayer.stop();
        this.musicActive = false;
    }

    /**
     * Returns null when the file cannot be loaded; the exception is printed, not thrown.
     */
    Image loadImage(String filename) {
        Image image = null;
        try {
            if (image == null) {
                image = Image.createImage("/image/" + filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return image;
    }

    /**
     * Drops the loaded image references. extraImages and cachedImage are left alone here.
     */
    void releaseImage() {
        int i = 0;
        for (i = 0; i < 26; i++) {
            this.commonImages[i] = null;
        }
        for (i = 0; i < 14; i++) {
            this.boardImages[i] = null;
        }
        for (i = 0; i < 11; i++) {
            this.farmImages[i] = null;
        }
        this.boardBackground = null;
        for (i = 0; i < 12; i++) {
            this.iconImages[i] = null;
        }
        for (i = 0; i < 48; i++) {
            this.customerLImages[i] = null;
        }
        for (i = 0; i < 37; i++) {
            this.customerSImages[i] = null;
        }
        this.titleImage = null;
    }

    void releaseImage(Image img) {
        if (null == img) {
            return;
        }
        img = null;
    }

    /**
     * Reads a fixed length: 4200 bytes for param.dat and 600 for customer.dat; any other name
     * gives a zero-length array. A single read() may return fewer bytes, leaving the tail zero.
     * Exceptions are swallowed.
     */
    byte[] readDataFile(String filename) {
        byte[] fileBytes = null;
        InputStream in = null;
        try {
            int len = 0;
            in = this.getClass().getResourceAsStream(filename);
            if (filename.equals("param.dat")) {
                len = 4200;
            }
            if (filename.equals("customer.dat")) {
                len = 40 * 15;
            }
            fileBytes = new byte[len];
            in.read(fileBytes);
            in.close();
        } catch (Exception e) {
        }
        return fileBytes;
    }

    void clearMessages() {
        for (int i = 0; i < 8; i++) {
            this.messages[i] = "";
        }
    }

    /*按宽度拆分文本到 lines*/
    void wrapText(String text, int maxWidth) {
        this.lineCount = 0;
        int limit = maxWidth;
        String rest = text;
        try {
            while (true) {
                if (Font.getDefaultFont().stringWidth(rest) <= limit) {
                    this.lines[this.lineCount] = rest;
                    this.lineCount++;
                    return;
                }
                int length = rest.length();
                for (int i = 1; i <= length; i++) {
                    if (Font.getDefaultFont().substringWidth(rest, 0, i) >= limit) {
                        this.lines[this.lineCount] = rest.substring(0, i - 1);
                        this.lineCount++;
                        rest = rest.substring(i - 1, length);
                        break;
                    }
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * For stageImages the count comes from stageImageCounts[stageIndex], not from the array
     * length. Only null entries are loaded, so repeated calls do not reload. Skipped indices keep
     * whatever they held.
     */
    Image[] createImageArray(String prefix, Image[] imgs) {
        int len = 0;
        if (imgs == this.boardImages) {
            len = this.stageImageCounts[this.boardIndex];
        } else {
            len = imgs.length;
        }

        for (int i = 0; i < len; i++) {
            if (prefix.equals("GI") && i == 4) {
                continue;
            }
            if (prefix.equals("PopMenu") && i == 1) {
                continue;
            }
            if (prefix.equals("commonGI")) {
                if (i == 10 || i == 11 || i == 19) {
                    continue;
                }
            }
            // For this prefix only indices 0, 1, 24 and 25 are loaded.
            if (prefix.equals("CustomerL")) {
                if (i > 1 && i < 24) {
                    continue;
                }
                if (i > 25 && i < 48) {
                    continue;
                }
            }
            if (prefix.equals("Title") && i == 0) {
                continue;
            }
            if (prefix.equals("Menu") && i == 2) {
                continue;
            }

            try {
                if (imgs[i] == null) {
                    imgs[i] = Image.createImage("/image/" + prefix + "/" + i
                            + ".png");
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        return imgs;
    }

    Image loadNumberedImage(String prefix, int idx) {
        Image image = null;
        try {
            image = Image.createImage("/image/" + prefix + "/" + idx + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return image;
    }

    /**
     * param.dat holds 24-byte records, 25 per stage: 4200 / 24 = 175 = 7 × 25. For stage 2,
     * customer 3 the offset is (2 × 25 + 3) × 24 = 1272. customer.dat holds 25 such records, so
     * stageLevel must be 0 to 24 and stageIndex 0 to 6.
     */
    void loadParams() {
        this.levelParams = this.readRecord(this.readDataFile("param.dat"),
                (this.boardIndex * 25 + this.stageLevel) * 24);

        byte[] customerTable = this.readDataFile("customer.dat");
        for (int i = 0; i < 24; i++) {
            this.customerRecord[i] = customerTable[this.stageLevel * 24 + i];
        }
    }

    /**
     * Record 1 holds 34 big-endian ints (136 bytes). 0–5 are the settings, 6–12 are stageUnlocked
     * and 13–33 are highScores, the same order writeSaveData uses. An empty store gets defaults,
     * which are then written back.
     */
    void readSaveData() {
        int count = 0;
        int[] values = new int[34];
        try {
            RecordStore store = RecordStore.openRecordStore("luxury.cfg", true);
            if (store.getNumRecords() > 0) {
                ByteArrayInputStream stream = new ByteArrayInputStream(store.getRecord(1));
                DataInputStream input = new DataInputStream(stream);
                byte[] recordBytes = new byte[136];
                input.read(recordBytes, 0, 136);
                for (int i = 0; i < 34; i++) {
                    byte[] word = new byte[4];
                    System.arraycopy(recordBytes, i * 4, word, 0, 4);
                    values[i] = this.bytesToInt(word);
                }
                this.savedData.soundLevel = values[0];
                this.savedData.vibration = values[1];
                this.savedData.frameDelayMs = values[2];
                this.savedData.totalScore = values[3];
                this.savedData.currentStage = values[4];
                this.savedData.currentLevel = values[5];
                for (int i = 0; i < 7; i++) {
                    this.savedData.boardUnlocked[i] = values[6 + i];
                }
                for (int i = 0; i < 21; i++) {
                    this.savedData.highScores[i] = values[13 + i];
                }
                input.close();
                stream.close();
                store.closeRecordStore();
            } else {
                this.savedData.soundLevel = 4;
                this.savedData.vibration = 1;
                this.savedData.frameDelayMs = 50;
                this.savedData.currentLevel = 0;
                this.savedData.currentStage = 0;
                this.writeSaveData();
                store.closeRecordStore();
                int flag = 1;
            }
            // Reached only if the store opens without error; on any exception both widths stay 0.
            // Each width is the measured string width divided by 10.
            this.wideCharWidth = this.stringWidth("\u5f00\u53d1\u8005\u5f20\u4f1f\u4e1c") / 10;
            this.narrowCharWidth = this.stringWidth(" !?.05OK  ") / 10;
        } catch (Exception e) {
        }
    }

    /**
     * Big-endian: 300 gives 00 00 01 2C.
     */
    public byte[] intToBytes(int value) {
        byte[] bytes = new byte[4];
        bytes[0] = (byte) (value >> 24);
        bytes[1] = (byte) (value >> 16);
        bytes[2] = (byte) (value >> 8);
        bytes[3] = (byte) value;
        return bytes;
    }

    public int bytesToInt(byte[] bytes) {
        // The masks stop the sign extension of bytes 1–3 from spilling into higher bits.
        return bytes[0] << 24 & ~0xffffff | bytes[1] << 16 & 0xff0000 | bytes[2] << 8 & 0xff00 | bytes[3] & 0xff;
    }

    void writeSaveData() {
        int[] values = { this.savedData.soundLevel, this.savedData.vibration, this.savedData.frameDelayMs,
                this.savedData.totalScore, this.savedData.currentStage, this.savedData.currentLevel,
                this.savedData.boardUnlocked[0], this.savedData.boardUnlocked[1], this.savedData.boardUnlocked[2],
                this.savedData.boardUnlocked[3], this.savedData.boardUnlocked[4], this.savedData.boardUnlocked[5],
                this.savedData.boardUnlocked[6], this.savedData.highScores[0], this.savedData.highScores[1],
                this.savedData.highScores[2], this.savedData.highScores[3], this.savedData.highScores[4],
                this.savedData.highScores[5], this.savedData.highScores[6], this.savedData.highScores[7],
                this.savedData.highScores[8], this.savedData.highScores[9], this.savedData.highScores[10],
                this.savedData.highScores[11], this.savedData.highScores[12], this.savedData.highScores[13],
                this.savedData.highScores[14], this.savedData.highScores[15], this.savedData.highScores[16],
                this.savedData.highScores[17], this.savedData.highScores[18], this.savedData.highScores[19],
                this.savedData.highScores[20] };
        try {
            // addRecord on a new store creates record ID 1, which is the ID that setRecord and
            // readSaveData use.
            RecordStore store = RecordStore.openRecordStore("luxury.cfg", true);
            byte[] recordBytes = new byte[136];
            for (int i = 0; i < 34; i++) {
                byte[] word = new byte[4];
                System.arraycopy(this.intToBytes(values[i]), 0, recordBytes, i * 4, 4);
            }
            if (store.getNumRecords() > 0) {
                store.setRecord(1, recordBytes, 0, recordBytes.length);
            } else {
                store.addRecord(recordBytes, 0, recordBytes.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
        }
    }

    int max(int a, int b) {
        if (a > b) {
            return a;
        }
        return b;
    }

    int clamp(int a, int b) {
        if (a > b) {
            return b;
        }
        return a;
    }

    /*近似距离*/
    int approxDistance(int x1, int y1, int x2, int y2) {
        int dx = this.abs(x2 - x1);
        int dy = this.abs(y2 - y1);
        int shorter;
        if (dx > dy) {
            shorter = dy;
        } else {
            shorter = dx;
        }
        return dx + dy - shorter / 2 - shorter / 4 + shorter / 8;
    }

    /*由正切值(乘1000)查角度*/
    int angleFromTan(int tan) {
        for (int i = 0; i < 89; i++) {
            if (tan >= this.tanTable[i] && tan < this.tanTable[i + 1]) {
                return i;
            }
        }
        return 90;
    }

    /**
     * Returns degrees counterclockwise, with screen y growing downward. Up-right gives 0–90 and
     * straight down gives 270. Equal points also give 270. For (0,0) to (10,−10) the tan is 1000,
     * about 45°.
     */
    int angleBetween(int x1, int y1, int x2, int y2) {
        int angle = 0;
        int dx = x2 - x1;
        int dy = y2 - y1;
        if (dx > 0) {
            if (dy < 0) {
                angle = this.angleFromTan(-1000 * dy / dx);
            } else if (dy > 0) {
                angle = 360 - this.angleFromTan(1000 * dy / dx);
            } else if (dy == 0) {
                angle = 0;
            }
        } else if (dx == 0) {
            if (dy >= 0) {
                angle = 270;
            } else {
                angle = 90;
            }
        } else if (dy < 0) {
            angle = 180 - this.angleFromTan(1000 * dy / dx);
        } else if (dy > 0) {
            angle = 180 + this.angleFromTan(-1000 * dy / dx);
        } else if (dy == 0) {
            angle = 180;
        }
        return angle;
    }

    /**
     * Eight 45° sectors centred on multiples of 45. 338–22 maps to 0, and 100 gives (100 + 383) %
     * 360 / 45 = 2. angle must be ≥ −360.
     */
    int direction8(int angle) {
        return (angle + 360 + 23) % 360 / 45;
    }

    /**
     * Four sectors. 315–44 maps to 0, and 45–134 maps to 1.
     */
    int direction4(int angle) {
        return (angle + 360 + 45) % 360 / 90;
    }

    int oppositeAngle(int angle) {
        return (angle + 180) % 360;
    }

    /**
     * sinTable is indexed 0–90 and scaled by 1000. The +500 rounds half away from zero. Angle 60
     * with length 10 gives (10 × 500 + 500) / 1000 = 5.
     */
    int cosOffset(int angle, int length) {
        int a = (angle + 360) % 360;
        int result;
        if (a <= 90) {
            result = (length * this.sinTable[90 - a] + 500) / 1000;
        } else if (a <= 180) {
            result = -(length * this.sinTable[90 - (180 - a)] + 500) / 1000;
        } else if (a <= 270) {
            result = -(length * this.sinTable[90 - (a - 180)] + 500) / 1000;
        } else {
            result = (length * this.sinTable[90 - (360 - a)] + 500) / 1000;
        }
        return result;
    }

    /**
     * Negative for 0–180 because screen y grows downward. Angle 90 with length 10 gives −10.
     */
    int sinOffset(int angle, int length) {
        int a = (angle + 360) % 360;
        int result;
        if (a <= 90) {
            result = -(length * this.sinTable[a] + 500) / 1000;
        } else if (a <= 180) {
            result = -(length * this.sinTable[180 - a] + 500) / 1000;
        } else if (a <= 270) {
            result = (length * this.sinTable[a - 180] + 500) / 1000;
        } else {
            result = (length * this.sinTable[360 - a] + 500) / 1000;
        }
        return result;
    }

    /**
     * Both ends are inclusive. If low ≥ high, low is returned and the seed does not advance.
     */
    int randomRange(int low, int high) {
        if (low >= high) {
            return low;
        }
        return low + this.nextRandom(high - low + 1);
    }

    boolean chance(int percent) {
        if (this.nextRandom(100) < percent) {
            return true;
        }
        return false;
    }

    /*线性同余随机数*/
    int nextRandom(int bound) {
        if (bound <= 1) {
            return 0;
        }
        return (int) ((this.randomSeed = this.randomSeed * 214013L + 2531011L) >> 16 & 0x7fffL) % bound;
    }

    int abs(int value) {
        if (value < 0) {
            return -value;
        }
        return value;
    }

    /**
     * Little-endian, unlike the big-endian save record.
     */
    int readIntLE(byte[] bytes, int offset) {
        return (bytes[offset + 3] & 0xff) << 24 | (bytes[offset + 2] & 0xff) << 16 | (bytes[offset + 1] & 0xff) << 8
                | bytes[offset] & 0xff;
    }

    short readShort(byte[] bytes, int offset) {
        return (short) ((bytes[offset + 1] & 0xff) << 8 | bytes[offset] & 0xff);
    }

    void writeShortLE(byte[] bytes, int offset, short value) {
        bytes[offset + 1] = (byte) ((value & 0xff00) >> 8);
        bytes[offset] = (byte) (value & 0xff);
    }

    void copyPair(int first, int second) {
        int b = second;
        int c = first;
    }

    /**
     * At speed settings 100 and 120 the frame advances every third tick. Otherwise it advances
     * every tick.
     */
    int animFrame(int frames) {
        int frame;
        if (this.savedData.frameDelayMs != 100 && this.savedData.frameDelayMs != 120) {
            frame = (int) this.elapsedTicks % frames;
        } else {
            frame = (int) this.elapsedTicks / 3 % frames;
        }
        return frame;
    }

    /**
     * Negative values give 0.
     */
    int digitCount(int value) {
        if (value == 0) {
            return 1;
        }
        int rest = value;
        int count = 0;
        while (rest > 0) {
            rest /= 10;
            count++;
        }
        return count;
    }

    int imageWidth(Image img) {
        return img.getWidth();
    }

    int imageHeight(Image img) {
        return img.getHeight();
    }

    /**
     * actors, stations, effects and, for stage 2, slots must already hold objects, since these
     * arrays start filled with null.
     */
    void initStage() {
        int[] offsets = { 28, 40, 68, 96, 124 };
        int[] widths = { 56, 84, 140, 196, 252 };
        if (this.levelUpTimer > 0) {
            this.levelUpTimer = 0;
            for (int i = 0; i < 8; i++) {
                this.levelUpImages[i] = null;
            }
        }
        for (int i = 0; i < 9; i++) {
            this.customers[i].reset();
            this.workstations[i].reset();
        }
        for (int i = 0; i < 30; i++) {
            this.timedCustomers[i].reset();
        }
        this.commonImages = this.createImageArray("commonGI", this.commonImages);
        this.boardBackground = this.loadNumberedImage("TBack", this.boardIndex);
        this.boardImages = this.createImageArray("TcGI" + this.boardIndex, this.boardImages);
        if (this.boardIndex == 3) {
            this.farmImages = this.createImageArray("TcGI3" + this.farmKind, this.farmImages);
        }
        if (this.boardIndex == 0 || this.boardIndex == 1 || this.boardIndex == 4) {
            this.iconImages = this.createImageArray("dress", this.iconImages);
        }
        if (this.boardIndex != 0 && this.boardIndex != 2 && this.boardIndex != 3) {
            this.customerSImages = this.createImageArray("CustomerS", this.customerSImages);
        } else {
            this.customerLImages = this.createImageArray("CustomerL", this.customerLImages);
        }
        if (this.boardIndex < 4) {
        }
        this.penaltyCount = 0;
        this.chosenColor = 0;
        this.cursorPos = 0;
        this.comboCount = 0;
        this.activeIndex = 0;
        this.actionLeft = 0;
        this.openPanels = 0;
        this.inputEnabled = true;
        this.roundFailed = false;
        this.roundCleared = false;
        this.roundStats.reset();
        if (this.activeSlot != this.modeNormal) {
            this.energy = 100;
            this.energyCap = 100;
            // In non-normal modes this draw comes before loadParams, so it always consumes one
            // step of the seed first.
            this.layoutIndex = this.nextRandom(12);
        }
        this.loadParams();
        // Runs after loadParams so applyCustomerParams sees this customer's data. satisfaction
        // then starts at the resulting maxSatisfaction.
        if (this.activeSlot != this.modeNormal) {
            this.applyStageSettings();
            this.energy = this.energyCap;
        }
        // Stage 2 empties every slot before refilling, so refillSlots fills all 16.
        if (this.boardIndex == 2) {
            this.releaseIndex = 0;
            for (int i = 0; i < this.slotCount; i++) {
                this.conveyorItems[i].state = this.slotEmpty;
            }
            for (int i = 0; i < 3; i++) {
                this.laneLoad[i] = 0;
            }
            for (int i = 0; i < 3; i++) {
                this.itemStock[i] = 0;
                this.goldCounts[i] = 0;
            }
            this.refillSlots();
            this.workstations[0].product = 3;
            this.workstations[1].product = 0;
            this.workstations[2].product = 6;
            this.releaseTimer = 0;
        } else if (this.boardIndex == 3) {
            this.materialCapacity = this.levelParams.barHeight;
            this.materialStock = 0;
            for (int i = 0; i < 9; i++) {
                this.workstations[i].status = this.counterStartState;
                this.workstations[i].countdown = this.nextRandom(30);
                this.workstations[i].growth = 5;
            }
            for (int i = 0; i < 3; i++) {
                this.itemStock[i] = 0;
                this.goldCounts[i] = 0;
            }
        }
        this.activeCount = 0;
        // Stages 2 and 3 get 300, all others 20.
        if (this.boardIndex != 2 && this.boardIndex != 3) {
            this.spawnCountdown = 20;
        } else {
            this.spawnCountdown = 300;
        }
    }

    /**
     * Free mode and screenState 26 fill every empty slot with slotAmount at offsetY 0. Otherwise
     * amounts are capped at slotAmount, added to columnTotals, and start at offsetY −8.
     */
    void refillSlots() {
        int column = 0;
        int amount = 0;
        if (this.activeSlot != this.modeFree && this.nextState != 26) {
            for (int i = 0; i < this.slotCount; i++) {
                if (this.conveyorItems[i].state == this.slotEmpty) {
                    int tries;
                    for (tries = 0; tries < 3; tries++) {
                        column = this.pickColumn();
                        if (amount > 0) {
                            break;
                        }
                    }
                    // Three tries without a positive amount end the whole refill, leaving later
                    // empty slots unfilled.
                    if (tries == 3) {
                        return;
                    }
                    this.conveyorItems[i].state = this.slotFilled;
                    this.conveyorItems[i].target = (short) column;
                    if (amount >= this.maxPerSlot) {
                        this.conveyorItems[i].amount = this.maxPerSlot;
                        this.laneLoad[column] += this.maxPerSlot;
                    } else {
                        this.conveyorItems[i].amount = (short) amount;
                        this.laneLoad[column] += (short) amount;
                    }
                    this.conveyorItems[i].beltX = -8;
                    this.conveyorItems[i].yOffset = 0;
                }
            }
        } else {
            for (int i = 0; i < this.slotCount; i++) {
                if (this.conveyorItems[i].state == this.slotEmpty) {
                    this.conveyorItems[i].state = this.slotFilled;
                    this.conveyorItems[i].target = (short) this.pickColumn();
                    this.conveyorItems[i].amount = this.maxPerSlot;
                    this.conveyorItems[i].beltX = 0;
                    this.conveyorItems[i].yOffset = 0;
                }
            }
        }
    }
    int inventorySize = 128;
    byte cellSize = 18;

    // directions used by findTurn
    byte DIR_RIGHT = 0;

    // unit kinds
    byte KIND_SMALL = 4;
    byte KIND_LARGE = 8;
    byte KIND_TANK = 11;
    byte WAIT_STAGE_SECOND = 3;
    byte WAIT_STAGE_THIRD = 4;
    byte CUSTOMER_SERVED = 6;
    byte CUSTOMER_LEFT_UNPAID = 9;
    byte ACTION_PAUSE = 3;

    byte eventDialog = 0;
    byte cursorCol = 7;
    byte eventPause = 13;
    byte eventDelay = 15;
    byte eventSetFlags = 16;
    byte eventRunScene = 17;
    int spawnCountdown;
    byte EVENT_HIGHLIGHT = 18;
    byte SOUND_SUCCESS = 30;

    byte SOUND_MISS = 9;
    byte MSG_WARN = 15;
    byte SOUND_CLICK = 33;

    boolean soundMuted;
    int blinkFrames;
    int tempIndex;

    // returns the next value of a randomly chosen permutation of 0..2
    int pickColumn() {
        short[][] sequences = new short[][]{
                {0, 1, 2}, {0, 2, 1}, {1, 0, 2},
                {1, 2, 0}, {2, 1, 0}, {2, 0, 1}
        };
        // sequences has six rows, so nextRandom(6) must give 0..5 for this lookup to stay in
        // range.
        short next = sequences[shuffleRow][shuffleColumn];
        shuffleColumn = shuffleColumn + 1;
        if (shuffleColumn > 2) {
            shuffleRow = nextRandom(6);
            shuffleColumn = 0;
        }
        return next;
    }

    /**
     * Static, so every GameCanvas instance shares one shuffle position. Row 0 makes the first
     * three values 0, 1, 2.
     */
    static int shuffleRow = 0;

    // rolls the day counter over into the next month at each month's end
    void advanceChapter() {
        // Rolls over only when day is exactly one past the month's length. That is 32 for
        // 31-day months, 31 for 30-day months, and 29 for month 2, with no leap day; month 12 goes
        // back to 1. A day that skips past these values never rolls over.
        if ((stats.month == 1 || stats.month == 3 ||
                stats.month == 5 || stats.month == 7 ||
                stats.month == 8 || stats.month == 10) &&
                stats.day == 32) {
            stats.month++;
            stats.day = 1;
        } else if ((stats.month == 4 || stats.month == 6 ||
                stats.month == 9 || stats.month == 11) &&
                stats.day == 31) {
            stats.month++;
            stats.day = 1;
        } else if (stats.month == 2 && stats.day == 29) {
            stats.month++;
            stats.day = 1;
        } else if (stats.month == 12 && stats.day == 32) {
            stats.month = 1;
            stats.day = 1;
        }
    }

    void openPauseMenu() {
        stopMusic();
        commandCount = 0;
        stackDepth = 0;
        menuIndex = 0;
        subMenuIndex = 0;
        // Pushed after commandCount is zeroed, so the old nextState lands in commands[0] as the
        // only entry before 58 replaces it.
        push(nextState);
        nextState = 58;
    }

    int getMoveSpeed() {
        // Integer division: capacity 6 after resetState adds 0 and gives 24, while capacity 45
        // gives 26.
        return baseAmount + stats.capacity / 20;
    }

    void push(int value) {
        // commands has 5 slots, so a sixth push without a pop throws
        // ArrayIndexOutOfBoundsException.
        commands[commandCount] = value;
        commandCount++;
    }

    /**
     * Returns -1 when empty, so a stored -1 cannot be told apart from an empty stack. With remove
     * false it only peeks. A negative count is pulled back to 0.
     */
    int pop(boolean remove) {
        if (commandCount == 0) {
            return -1;
        } else if (commandCount < 0) {
            commandCount = 0;
            return -1;
        }
        int top = commands[commandCount - 1];
        if (remove) {
            commandCount--;
        }
        return top;
    }

    void resetState() {
        stats.reset();
        stats.jumpIndex = 100;
        stats.moveState = PLAYER_STANDING;
        stats.mapX = 124;
        stats.mapY = 88;
        stats.facing = DIR_RIGHT;
        stats.delayCount = 0;
        stats.caseFlag = 0;
        stats.wave = 0;
        stats.stamina = 1;
        stats.attack = 1;
        stats.doFlag = 1;
        stats.capacity = 1;
        stats.echo = 1;
        stats.amplitude = 1;
        stats.luck = 1;
        stats.charIndex = 1;
        stats.quality = 0;
        stats.location = 0;
        // 18 * 8 * 20 = 2880.
        stats.offset = cellSize * 8 * 20;
        // month and day both start at 1, the first values advanceChapter steps from.
        stats.month = 1;
        stats.day = 1;
        // stamina is already 1, so this is 99 + 1 - 0 = 100. It must stay after stamina is set.
        stats.hold = 99 + stats.stamina - (stats.stamina / 3);
        int i;
        for (i = 0; i < 64; i++) {
            stats.mixBuf[i] = 0;
        }
        stats.byteFlag = 0;
        for (i = 0; i < 20; i++) {
            stats.glideBuf[i] = -1;
        }
        stats.stackCount = 10;
        stats.yRate = 0;
        // Clears every cell before the loop below fills cells 0..8, so the order matters. Apart
        // from cell 9, cells from 10 up keep pos -1.
        for (i = 0; i < inventorySize; i++) {
            stats.inventory[i].itemId = -1;
            stats.inventory[i].count = 0;
            stats.forBuf[i] = -1;
        }
        for (i = 0; i < 4; i++) {
            stats.shortCells[i].itemId = -1;
            stats.shortCells[i].count = 0;
        }
        for (i = 0; i < 5; i++) {
            stats.locationLevels[i] = 1;
        }
        for (i = 0; i < 170; i++) {
            stats.elseBuf[i] = 0;
        }
        // Cells 0..8 get pos 0, 5, ..., 40 and count 10.
        for (i = 0; i < 9; i++) {
            stats.inventory[i].itemId = (short) (i * 5);
            stats.inventory[i].count = 10;
        }
        stats.inventory[9].itemId = 170;
        stats.inventory[9].count = 3;
        stats.shortCells[0].itemId = 180;
        stats.shortCells[0].count = 1;
        stats.shortCells[1].itemId = 182;
        stats.shortCells[1].count = 1;
        stats.shortCells[2].itemId = 181;
        stats.shortCells[2].count = 1;
        stats.elseBuf[0] = 2;
        stats.elseBuf[1] = 2;
        stats.elseBuf[2] = 2;
        // Adds to the values set above, so doFlag ends at 15 and capacity, echo, amplitude and
        // luck end at 6.
        stats.doFlag += 14;
        stats.capacity += 5;
        stats.echo += 5;
        stats.amplitude += 5;
        stats.luck += 5;
    }

    void runTutorialScript() {
        // This countdown runs whether or not scriptWaiting is set. At 0 it resets the highlightStep
        // 1 or level 2 choice and moves the script on one frame.
        if (scriptCommand == eventDelay || scriptCommand == EVENT_HIGHLIGHT) {
            if (actionDelay > 0) {
                actionDelay--;
            } else {
                if (highlightStep == 1) {
                    chosenColor = 0;
                } else if (highlightStep == 2) {
                    cursorPos = 0;
                }
                scriptWaiting = false;
                scriptIndex++;
            }
        }
        // Only one frame is read per call. A frame whose opcode matches no branch here leaves
        // scriptWaiting false and is read again every tick. For eventDelay, the countdown above is what
        // moves past it.
        if (!scriptWaiting) {
            scriptCommand = frames[scriptIndex].opcode;
            if (scriptCommand == eventDialog) {
                portraitRight = null;
                portraitLeft = null;
                // portraitIndex 0 shows Hero images counter + 4 and + 8, and 1 to 8 show illust n and
                // n + 9. A portraitIndex of 9 or more leaves both portraits null.
                if (frames[scriptIndex].portraitIndex < 9) {
                    if (frames[scriptIndex].portraitIndex == 0) {
                        portraitLeft = loadNumberedImage("Hero", stats.characterIndex + 4);
                        portraitRight = loadNumberedImage("Hero", stats.characterIndex + 8);
                    } else {
                        portraitLeft = loadNumberedImage("illust", frames[scriptIndex].portraitIndex);
                        portraitRight = loadNumberedImage("illust", frames[scriptIndex].portraitIndex + 9);
                    }
                }
                scriptWaiting = true;
                bonusState = 0;
            } else if (scriptCommand == EVENT_HIGHLIGHT) {
                highlightStep = frames[scriptIndex].args[0];
                actionDelay = 40;
                scriptWaiting = true;
                if (highlightStep == 5) {
                    workstations[0].status = ACTION_BUSY;
                    workstations[0].variant = chosenColor;
                    workstations[0].product = cursorPos;
                    workstations[0].period = 40;
                    workstations[0].countdown = 40;
                } else if (highlightStep == 6) {
                    workstations[0].status = PHASE_FLASHING;
                    workstations[0].countdown = 20;
                    actionDelay = 20;
                } else if (highlightStep == 11) {
                    customers[1].kind = zeroOffset;
                    customers[1].mode = WAIT_STAGE_FIRST;
                    customers[1].intFlag = 20;
                    customers[1].peakCombo = 0;
                    customers[1].baseScore = 0;
                    customers[1].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax);
                    customers[1].servedCount = 0;
                    customers[1].earnings = 0;
                    customers[1].nullFlag = customers[1].waitTime;
                    customers[1].itemKind[0] = nextRandom(3);
                    customers[1].itemColor[0] = 1 + nextRandom(3);
                    customers[1].amountLeft[0] = customers[1].waitTime;
                    actionDelay = 10;
                    activeIndex = 1;
                } else if (highlightStep == 15) {
                    actionDelay = 10;
                    // Uses the 10 just stored, so the unit's waitTime and amountLeft[0] both start
                    // at 10.
                    customers[actionLeft].waitTime = actionDelay;
                    customers[actionLeft].amountLeft[0] = actionDelay;
                } else if (highlightStep == 19) {
                    workstations[4].status = ACTION_BUSY;
                    workstations[4].product = workstations[1].product;
                    // actionDelay is still 40 at this point, so track 4 gets period and countdown of
                    // 40.
                    workstations[4].period = actionDelay;
                    workstations[4].countdown = workstations[4].period;
                } else if (highlightStep == 21) {
                    actionKind = 0;
                    activeIndex = 1;
                    actionLeft = 4;
                } else if (highlightStep == 22) {
                    actionKind = 1;
                    activeIndex = 4;
                    actionLeft = 4;
                } else if (highlightStep == 25) {
                    customers[1].kind = nextRandom(16);
                    customers[1].mode = WAIT_STAGE_FIRST;
                    customers[1].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax);
                    customers[1].amountLeft[0] = customers[1].waitTime;
                    customers[1].intFlag = customers[1].waitTime / 4;
                    customers[1].peakCombo = 0;
                    customers[1].value = ORDER_UNMATCHED;
                    customers[1].itemKind[0] = nextRandom(3);
                    customers[1].itemColor[0] = 1 + nextRandom(3);
                    activeIndex = 1;
                }
            } else if (scriptCommand == eventSetFlags) {
                // Sets openPanels and moves on without pausing, so the next frame is read on the
                // following call.
                openPanels = frames[scriptIndex].args[0];
                scriptIndex++;
            } else if (scriptCommand == eventPause) {
                scriptWaiting = true;
                bonusState = 0;
            } else if (scriptCommand == eventRunScene) {
                scriptWaiting = true;
                levelChanged = false;
                int i;
                // Argument 14 returns before anything is reset, so workstations, customers and
                // timedCustomers carry over from the previous frame. This call also skips the
                // dispatch and blink countdown below. Later ticks, with scriptWaiting set, run
                // updateBoutiqueTutorialCustomer for it.
                if (frames[scriptIndex].args[0] == 14) {
                    return;
                }
                for (i = 0; i < 9; i++) {
                    workstations[i].status = PHASE_OFF;
                }
                for (i = 0; i < 9; i++) {
                    customers[i].mode = STATE_IDLE;
                }
                for (i = 0; i < 30; i++) {
                    timedCustomers[i].state = PHASE_OFF;
                }
                if (frames[scriptIndex].args[0] == 8 || frames[scriptIndex].args[0] == 9) {
                    materialCapacity = levelParams.barHeight;
                    materialStock = 0;
                    for (i = 0; i < 9; i++) {
                        workstations[i].status = ACTION_BUSY;
                        workstations[i].countdown = nextRandom(30);
                        workstations[i].growth = 5;
                    }
                    for (i = 0; i < 3; i++) {
                        itemStock[i] = 0;
                        goldCounts[i] = 0;
                    }
                }
                // Argument 9 is also in the 8/9 branch above, so it gets both the track setup and
                // this unit setup.
                if (frames[scriptIndex].args[0] == 2 || frames[scriptIndex].args[0] == 3 ||
                        frames[scriptIndex].args[0] == 6 || frames[scriptIndex].args[0] == 9 ||
                        frames[scriptIndex].args[0] == 10) {
                    customers[1].kind = 0;
                    customers[1].mode = CUSTOMER_ARRIVING;
                    customers[1].intFlag = 20;
                    customers[1].peakCombo = 0;
                    customers[1].baseScore = 0;
                    customers[1].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax);
                    customers[1].bonusFlag = 0;
                    // boardIndex 1 or 4 gives forFlag ORDER_UNMATCHED, an itemColor[0] one higher, and
                    // amountLeft[0] equal to waitTime. Other boards give forFlag 1 and a
                    // amountLeft[0] of 1.
                    if (boardIndex == 1 || boardIndex == 4) {
                        customers[1].value = ORDER_UNMATCHED;
                    } else {
                        customers[1].value = 1;
                    }
                    customers[1].servedCount = 0;
                    customers[1].earnings = 0;
                    customers[1].nullFlag = customers[1].waitTime;
                    customers[1].itemKind[0] = nextRandom(3);
                    customers[1].itemColor[0] = nextRandom(3);
                    if (boardIndex == 1 || boardIndex == 4) {
                        customers[1].itemColor[0]++;
                        customers[1].amountLeft[0] = customers[1].waitTime;
                    } else {
                        customers[1].amountLeft[0] = 1;
                    }
                    customers[1].amountLeft[1] = 0;
                    playSound(soundNotify, false);
                } else if (frames[scriptIndex].args[0] == 4) {
                    customers[actionLeft].mode = WAIT_STAGE_FIRST;
                    customers[actionLeft].value = ORDER_NEEDS_SIZE;
                    customers[actionLeft].itemSize[0] = nextRandom(3);
                    customers[actionLeft].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax) / 2;
                    customers[actionLeft].amountLeft[0] = customers[actionLeft].waitTime;
                    customers[actionLeft].intFlag = customers[actionLeft].waitTime / 4;
                } else if (frames[scriptIndex].args[0] == 7 || frames[scriptIndex].args[0] == 12) {
                    timedCustomers[4].kind = nextRandom(16);
                    timedCustomers[4].state = ACTION_PAUSE;
                    timedCustomers[4].duration = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax);
                    timedCustomers[4].timer = timedCustomers[4].duration;
                    // Example: rangeTop 330 and doFlag 30 give span 10, and a kind of 20 then
                    // gives hp 200. Integer division drops any remainder below 30.
                    int span = (levelParams.barHeight - levelParams.barWidth) / 30;
                    timedCustomers[4].size = randomRange(10, 30);
                    timedCustomers[4].fullSpan = timedCustomers[4].size * span;
                    timedCustomers[4].speed = 1;
                    timedCustomers[4].lane = nextRandom(5);
                    timedCustomers[4].frame = 0;
                    playSound(soundNotify, false);
                } else if (frames[scriptIndex].args[0] == 11) {
                    // Copies fields of customers[1] that an earlier frame set. The loop above reset
                    // only its mode, so its other fields still hold those values.
                    timedCustomers[1].state = ACTION_BUSY;
                    timedCustomers[1].kind = customers[1].kind;
                    timedCustomers[1].size = 0;
                    timedCustomers[1].fullSpan = 100;
                    timedCustomers[1].speed = levelParams.barWidth;
                    timedCustomers[1].variant = customers[1].itemColor[0];
                    timedCustomers[1].lane = customers[1].itemKind[0];
                    timedCustomers[1].frame = 0;
                }
            }
        }
        if (scriptCommand == eventRunScene) {
            if (frames[scriptIndex].args[0] == 1) {
                updateWorkshopTutorialStations();
            } else if (frames[scriptIndex].args[0] == 2) {
                updateWorkshopTutorialCustomer();
            } else if (frames[scriptIndex].args[0] == 3 || frames[scriptIndex].args[0] == 14) {
                updateBoutiqueTutorialCustomer();
            } else if (frames[scriptIndex].args[0] == 4) {
                updateBoutiqueTutorialFitting();
            } else if (frames[scriptIndex].args[0] == 5 || frames[scriptIndex].args[0] == 6) {
                updateConveyorTutorial();
            } else if (frames[scriptIndex].args[0] == 7 || frames[scriptIndex].args[0] == 12) {
                updatePhotoTutorialModel();
            } else if (frames[scriptIndex].args[0] == 8) {
                updateFarmTutorialPlots();
            } else if (frames[scriptIndex].args[0] == 9) {
                updateFarmTutorialCustomer();
            } else if (frames[scriptIndex].args[0] == 10) {
                updateLaneTutorialOrder();
            } else if (frames[scriptIndex].args[0] == 11) {
                updateLaneTutorialWalker();
            }
        } else if (scriptCommand == EVENT_HIGHLIGHT) {
            if (highlightStep == 5 || highlightStep == 6) {
                if (workstations[0].countdown > 0) {
                    workstations[0].countdown--;
                }
            } else if (highlightStep == 15) {
                if (customers[actionLeft].amountLeft[0] > 0) {
                    customers[actionLeft].amountLeft[0]--;
                }
                // When the countdown reaches 0, the unit is re-rolled with the same setup as
                // script argument 4. This repeats for as long as level 15 stays current.
                if (customers[actionLeft].amountLeft[0] == 0) {
                    customers[actionLeft].mode = WAIT_STAGE_FIRST;
                    customers[actionLeft].value = ORDER_NEEDS_SIZE;
                    customers[actionLeft].itemSize[0] = nextRandom(3);
                    customers[actionLeft].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax) / 2;
                    customers[actionLeft].amountLeft[0] = customers[actionLeft].waitTime;
                    customers[actionLeft].intFlag = customers[actionLeft].waitTime / 4;
                }
            } else if (highlightStep == 19) {
                if (workstations[4].countdown > 0) {
                    workstations[4].countdown--;
                }
            } else if ((highlightStep == 21 || highlightStep == 22)) {
                actionLeft--;
                if (actionLeft < 0) {
                    actionLeft = 4;
                    activeIndex++;
                    if (activeIndex > 2) {
                        activeIndex = 0;
                    }
                }
            }

        }
        if (blinkFrames > 0) {
            blinkFrames--;
        }
        if (nextBlink > 0) {
            nextBlink--;
        }
        // while a dialog is shown, schedule the next portrait blink
        if (scriptCommand == eventDialog && nextBlink == 0) {
            // blinkFrames of 2 holds the blink for two ticks, and the next one comes 20 plus
            // nextRandom(50) ticks later.
            blinkFrames = 2;
            nextBlink = (short) (20 + nextRandom(50));
        }
    }

    /**
     * Tracks 0..2 step from BUSY to ALT (10 ticks), then to DEFEND (11 ticks), then to OFF. The
     * end of DEFEND moves the script one frame.
     */
    void updateWorkshopTutorialStations() {
        for (int i = 0; i < 3; i++) {
            if (workstations[i].status != PHASE_OFF) {
                if (workstations[i].countdown == 0) {
                    if (workstations[i].status == ACTION_BUSY) {
                        workstations[i].status = PHASE_FLASHING;
                        workstations[i].countdown = 10;
                    } else if (workstations[i].status == PHASE_FLASHING) {
                        workstations[i].status = RESULT_FAILED;
                        workstations[i].countdown = 11;
                        playSound(SOUND_WRONG, false);
                    } else if (workstations[i].status == RESULT_FAILED) {
                        workstations[i].status = PHASE_OFF;
                        scriptIndex++;
                        scriptWaiting = false;
                        levelChanged = true;
                    } else if (workstations[i].status == ACTION_RETREAT) {
                        // ACTION_RETREAT stays set, so every tick this track is checked with countdown
                        // 0 it skips two more frames. Each finishing track advances scriptIndex on
                        // its own, so two in one tick move it twice.
                        scriptIndex += 2;
                        scriptWaiting = false;
                    }
                }
                if (workstations[i].status == ACTION_BUSY && !musicActive) {
                    playSound(SOUND_SEWING_LOOP, true);
                }
                if (workstations[i].countdown > 0) {
                    workstations[i].countdown--;
                }
            }
        }
    }

    /**
     * Uses the same track cycle as updateWorkshopTutorialStations, but a finishing track does not
     * move the script; the scene ends through customers[1].
     */
    void updateWorkshopTutorialCustomer() {
        for (int i = 0; i < 3; i++) {
            if (workstations[i].status != PHASE_OFF) {
                if (workstations[i].countdown == 0) {
                    if (workstations[i].status == ACTION_BUSY) {
                        workstations[i].status = PHASE_FLASHING;
                        workstations[i].countdown = 10;
                    } else if (workstations[i].status == PHASE_FLASHING) {
                        workstations[i].status = RESULT_FAILED;
                        workstations[i].countdown = 11;
                        playSound(SOUND_WRONG, false);
                    } else if (workstations[i].status == RESULT_FAILED) {
                        workstations[i].status = PHASE_OFF;
                    }
                }
                if (workstations[i].status == ACTION_BUSY && !musicActive) {
                    playSound(SOUND_SEWING_LOOP, true);
                }
                if (workstations[i].countdown > 0) {
                    workstations[i].countdown--;
                }
            }
        }
        if (customers[1].intFlag == 0) {
            if (customers[1].mode == CUSTOMER_ARRIVING) {
                customers[1].mode = WAIT_STAGE_FIRST;
                // Each of stages 2 to 5 lasts waitTime / 4 ticks. A waitTime of 40 gives 10 ticks
                // each. A waitTime under 4 gives 0, so the stage passes on the next call.
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_FIRST) {
                customers[1].mode = WAIT_STAGE_SECOND;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_SECOND) {
                customers[1].mode = WAIT_STAGE_THIRD;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_THIRD) {
                customers[1].mode = WAIT_STAGE_LAST;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_LAST) {
                // intFlag 21 drops to 20 at the end of this same call, so the check for 18 below
                // fires two ticks after the unit dies.
                customers[1].mode = CUSTOMER_LEFT_UNPAID;
                customers[1].intFlag = 21;
            } else if (customers[1].mode >= CUSTOMER_SERVED) {
                if (customers[1].mode == CUSTOMER_SERVED) {
                    scriptIndex += 2;
                    scriptWaiting = false;
                } else if (customers[1].mode == CUSTOMER_LEFT_UNPAID) {
                    scriptIndex++;
                    scriptWaiting = false;
                    levelChanged = true;
                }
                customers[1].mode = STATE_IDLE;
            }
        }
        if (customers[1].intFlag > 0) {
            customers[1].intFlag--;
        }
        // nullFlag counts down only during stages 2 to 5.
        if (customers[1].mode >= WAIT_STAGE_FIRST && customers[1].mode <= WAIT_STAGE_LAST && customers[1].nullFlag > 0) {
            customers[1].nullFlag--;
        }
        if (customers[1].mode == CUSTOMER_SERVED && customers[1].intFlag == 18) {
            // && binds tighter than ||, so this reads as elseFlag within 4..8, or exactly 11.
            // SOUND_SUCCESS_VARIANT and SOUND_SUCCESS both hold 30 as declared, so both branches
            // now pass the same value.
            if (customers[1].kind >= KIND_SMALL && customers[1].kind <= KIND_LARGE || customers[1].kind == KIND_TANK) {
                playSound(SOUND_SUCCESS_VARIANT, false);
            } else {
                playSound(SOUND_SUCCESS, false);
            }
        } else if (customers[1].mode == CUSTOMER_LEFT_UNPAID && customers[1].intFlag == 18) {
            vibrate(500);
            playSound(SOUND_MISS, false);
        }
    }

    void updateBoutiqueTutorialCustomer() {
        if (customers[1].intFlag == 0) {
            if (customers[1].mode == CUSTOMER_ARRIVING) {
                customers[1].mode = WAIT_STAGE_FIRST;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_FIRST) {
                customers[1].mode = WAIT_STAGE_SECOND;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_SECOND) {
                customers[1].mode = WAIT_STAGE_THIRD;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_THIRD) {
                customers[1].mode = WAIT_STAGE_LAST;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else if (customers[1].mode == WAIT_STAGE_LAST) {
                // openPanels-- on an odd value clears bit 0. When activeIndex is 1, this drops a guess
                // still pending at the end of the last stage, so the check below cannot run.
                if ((openPanels & 1) > 0 && activeIndex == 1) {
                    openPanels--;
                }
                customers[1].mode = CUSTOMER_LEFT_UNPAID;
                // intFlag 20 drops to 19 in this call, so the check for 18 below fires on the next
                // tick. updateWorkshopTutorialCustomer uses 21 and fires one tick later.
                customers[1].intFlag = 20;
            } else if (customers[1].mode >= CUSTOMER_SERVED) {
                if (customers[1].mode == CUSTOMER_SERVED) {
                    scriptIndex += 2;
                    scriptWaiting = false;
                } else if (customers[1].mode == CUSTOMER_LEFT_UNPAID) {
                    scriptIndex++;
                    scriptWaiting = false;
                    levelChanged = true;
                }
                customers[1].mode = STATE_IDLE;
            }
        }
        if (customers[1].intFlag > 0) {
            customers[1].intFlag--;
        }
        if (customers[1].mode >= WAIT_STAGE_FIRST && customers[1].mode <= WAIT_STAGE_LAST && customers[1].nullFlag > 0) {
            customers[1].nullFlag--;
        }
        if (customers[1].mode > CUSTOMER_ARRIVING && customers[1].amountLeft[0] > 0) {
            customers[1].amountLeft[0]--;
        }
        if (customers[1].mode == CUSTOMER_SERVED && customers[1].intFlag == 18) {
            playSound(SOUND_SUCCESS, false);
        } else if (customers[1].mode == CUSTOMER_LEFT_UNPAID && customers[1].intFlag == 18) {
            vibrate(500);
            playSound(SOUND_MISS, false);
        }
        // a pending guess is checked once the delay has run out
        if ((openPanels & 1) != 0) {
            if (actionDelay > 0) {
                actionDelay--;
            }
            if (cursorPos >= 0 && chosenColor >= 0 && actionDelay == 0) {
                // Bit 0 is known to be set here, so the decrement clears just that bit.
                openPanels--;
                // itemColor[0] is compared with chosenColor + 1, so a chosenColor of 0 matches a
                // itemColor[0] of 1. A match skips two frames, and a miss puts the unit straight
                // into DEAD.
                if (customers[1].itemKind[0] == cursorPos && customers[1].itemColor[0] == chosenColor + 1) {
                    customers[1].value = ORDER_MATCHED;
                    scriptIndex += 2;
                    scriptWaiting = false;
                } else {
                    customers[1].mode = CUSTOMER_LEFT_UNPAID;
                    customers[1].intFlag = 20;
                }
            }
        }
    }
byte slotLimit = 18;
    public static final byte MODE_SCORE = 17;
    byte DIR_UP = 1;
    byte DIR_LEFT = 2;
    byte DIR_DOWN = 3;
    byte KIND_HEAVY = 9;
    byte KIND_ORDER_CHANGER = 15;
    byte FARM_FED = 1;
    byte RESULT_PERFECT = 6;
    // sound ids
    byte SOUND_TUTORIAL_SUCCESS_VARIANT = 30;
    byte SOUND_TUTORIAL_SUCCESS = 30;
    byte SOUND_TUTORIAL_MISS = 9;
    byte SHOT_SOUND = 11;
    byte WARNING_SOUND = 15;
    byte SOUND_TUTORIAL_WRONG_LANE = 18;
    byte SOUND_TUTORIAL_STARVED = 19;
    byte SOUND_TUTORIAL_RIGHT_LANE = 20;
    byte ALARMING_LOW = 26;
    byte ALARMING_HIGH = 27;
    byte SOUND_TUTORIAL_MACHINE_FAIL = 31;
    byte FINISH_SOUND = 33;
    short mapCols;
    /**
     * Field initialisers run in order, so this array takes itemSlots' value of 16. Changing
     * itemSlots later does not resize it.
     */
    Cannon[] sprites = new Cannon[itemSlots];

    void updateBoutiqueTutorialFitting() {
        for (int idx = 0; idx < 9; idx++) {
            if (customers[idx].mode != STATE_IDLE)
            {
                // advance the unit to its next state once its timer runs out
                if (customers[idx].intFlag == 0) {
                    if (customers[idx].mode == CUSTOMER_TRYING_ON) {
                        customers[idx].mode = WAIT_STAGE_FIRST;
                        customers[idx].value = ORDER_NEEDS_SIZE;
                        customers[idx].itemSize[0] = nextRandom(3);
                        customers[idx].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax) / 2;
                        customers[idx].amountLeft[0] = customers[idx].waitTime;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    } else
                    if (customers[idx].mode == CUSTOMER_ARRIVING) {
                        customers[idx].mode = WAIT_STAGE_FIRST;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    } else
                    if (customers[idx].mode == WAIT_STAGE_FIRST) {
                        customers[idx].mode = WAIT_STAGE_SECOND;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    } else
                    if (customers[idx].mode == WAIT_STAGE_SECOND) {
                        customers[idx].mode = WAIT_STAGE_THIRD;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    } else
                    if (customers[idx].mode == WAIT_STAGE_THIRD) {
                        customers[idx].mode = WAIT_STAGE_LAST;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    } else
                    if (customers[idx].mode == WAIT_STAGE_LAST) {
                        // When a unit's last stage runs out, it drops the pending choice it owns.
                        // Units 0 to 5 own bit 1 through activeIndex, and units 6 to 8 own bit 2
                        // through actionLeft. Clearing bit 2 stops the block at the end of this
                        // method from resolving that choice.
                        if ((idx < 6) && ((openPanels & 1) > 0) && (activeIndex == idx)) {
                            openPanels -= 1;
                        } else if ((idx >= 6) && ((openPanels & 2) > 0) && (actionLeft == idx)) {
                            openPanels -= 2;
                        }
                        customers[idx].mode = CUSTOMER_LEFT_UNPAID;
                        customers[idx].intFlag = 20;
                    } else if (customers[idx].mode >= CUSTOMER_SERVED) {
                        if (customers[idx].mode == CUSTOMER_SERVED) {
                            scriptIndex += 2;
                            scriptWaiting = false;
                        } else if (customers[idx].mode == CUSTOMER_LEFT_UNPAID) {
                            scriptIndex += 1;
                            scriptWaiting = false;
                            levelChanged = true;
                        }
                        customers[idx].mode = STATE_IDLE;
                    }
                }
                if (customers[idx].intFlag > 0) {
                    customers[idx].intFlag--;
                }
                if ((customers[idx].mode >= WAIT_STAGE_FIRST && customers[idx].mode <= WAIT_STAGE_LAST) && (customers[idx].nullFlag > 0)) {
                    customers[idx].nullFlag--;
                }
                if ((customers[idx].mode > CUSTOMER_ARRIVING) && (customers[idx].amountLeft[0] > 0)) {
                    customers[idx].amountLeft[0]--;
                }

                // A new hit or dead state starts at 20 and is already 19 after this call, so the
                // sound at 18 plays on the next tick.
                if (customers[idx].mode == CUSTOMER_SERVED && customers[idx].intFlag == 18) {
                    playSound(SOUND_TUTORIAL_SUCCESS, false);
                } else if (customers[idx].mode == CUSTOMER_LEFT_UNPAID && customers[idx].intFlag == 18) {
                    vibrate(500);
                    playSound(SOUND_TUTORIAL_MISS, false);
                }
            }
        }
        // resolve the pending choice once its delay has elapsed
        if ((openPanels & 2) != 0) {
            if (actionDelay > 0) actionDelay--;
            // The choice resolves only when the delay has run out and chosenSize is not
            // negative. A negative chosenSize keeps bit 2 set and the choice open.
            if (chosenSize >= 0 && actionDelay == 0) {
                openPanels -= 2;
                // A match with the rolled slotRolls[0] sends the unit to the hit state, which ends
                // with scriptIndex +2. Any other value sends it to dead, which ends with +1 and
                // levelChanged.
                if (customers[actionLeft].itemSize[0] == chosenSize) {
                    customers[actionLeft].mode = CUSTOMER_SERVED;
                    customers[actionLeft].intFlag = 20;
                } else {
                    customers[actionLeft].mode = CUSTOMER_LEFT_UNPAID;
                    customers[actionLeft].intFlag = 20;
                }
            }
        }

    }

    void updateConveyorTutorial() {
        // launch the next waiting sprite
        if(releaseTimer==0){
            for (int idx=0;idx<itemSlots;idx++){
                if(conveyorItems[releaseIndex].state==ACTION_PAUSE){
                    conveyorItems[releaseIndex].state=ACTION_BUSY;
                    releaseIndex++;
                    if(releaseIndex>=itemSlots)releaseIndex=0;
                    // releaseTimer is decremented later in this same call, so 80 here puts the next
                    // launch 80 ticks away.
                    releaseTimer=80;
                    break;
                }
                releaseIndex++;
                if(releaseIndex>=itemSlots)releaseIndex=0;
            }
        }
        for (int idx=0;idx<itemSlots;idx++){
            if(conveyorItems[idx].state==ACTION_BUSY){
                // A busy sprite steps angle by 2 from 0 to 248, which takes 124 ticks. It then
                // waits again with angle reset to 0.
                if (conveyorItems[idx].beltX < 248) conveyorItems[idx].beltX += 2;
                else {
                    conveyorItems[idx].state = ACTION_PAUSE;
                    conveyorItems[idx].beltX = 0;
                }
            }
            else if(conveyorItems[idx].state==PHASE_END2){
                // progress grows by 16 per tick, so a sprite starting at 0 resolves on the fourth
                // tick (0, 16, 32, 48).
                if(conveyorItems[idx].yOffset>=48){
                    // Landing on its own slot adds the payload to itemStock. Landing elsewhere
                    // marks the target slot in bonusSlots for 10 ticks. In both cases the payload
                    // is taken off the owner's laneLoad.
                    if(conveyorItems[idx].lane ==conveyorItems[idx].target)
                    {
                        itemStock[conveyorItems[idx].target]+= conveyorItems[idx].amount;
                        playSound(SOUND_TUTORIAL_RIGHT_LANE, false);
                    }
                    else{
                        bonusSlots[conveyorItems[idx].lane] = 10;
                        playSound(SOUND_TUTORIAL_WRONG_LANE, false);
                    }
                    laneLoad[conveyorItems[idx].target]-= conveyorItems[idx].amount;
                    conveyorItems[idx].state=PHASE_OFF;
                    conveyorItems[idx].amount =0;
                }
                else{
                    conveyorItems[idx].yOffset+=16;
                }
            }

        }

        if(releaseTimer>0)releaseTimer--;

        refillSlots();

        for (int idx = 0; idx < 3; idx++) {
            if(bonusSlots[idx]>0) bonusSlots[idx]--;
            if(goldCounts[idx]>0) goldCounts[idx]--;
        }
        for (int idx = 0; idx < 3; idx++) {
            // Tracks 3 to 5 run busy, then alt for levelParams.barWidth ticks, then defend for 11
            // ticks. Only the step into defend advances scriptIndex.
            if(workstations[idx+3].status !=PHASE_OFF) {
                if (workstations[idx+3].countdown == 0) {
                    if (workstations[idx+3].status == ACTION_BUSY) {
                        workstations[idx+3].status = PHASE_FLASHING;
                        workstations[idx+3].countdown = levelParams.barWidth;
                    }
                    else if (workstations[idx+3].status == PHASE_FLASHING) {
                        workstations[idx+3].status = RESULT_FAILED;
                        workstations[idx+3].countdown = 11;
                        scriptIndex +=1;
                        levelChanged = true;
                        scriptWaiting = false;
                        playSound(SOUND_TUTORIAL_MACHINE_FAIL, false);
                    }
                    else if (workstations[idx+3].status == RESULT_FAILED) {
                        workstations[idx+3].status =PHASE_OFF;
                    }
                }
                if(workstations[idx+3].countdown >0)workstations[idx+3].countdown--;
            }
        }
        // While the current frame's first cell is 5, the three units below are frozen: no stage
        // changes, no sounds.
        if (frames[scriptIndex].args[0] == 5) {
            return;
        }
        for (int idx = 0; idx < 3; idx++) {
            if (customers[idx].mode != STATE_IDLE)
            {
                // the boss swaps its two positions every 40 ticks
                if (customers[idx].kind ==KIND_ORDER_CHANGER){
                    // This is checked every tick, so the pairs swap on every tick that nullFlag
                    // sits on a multiple of 40, 0 included.
                    if(customers[idx].nullFlag %40 ==0) {
                        int swap = customers[idx].itemKind[0];
                        customers[idx].itemKind[0] = customers[idx].itemKind[1];
                        customers[idx].itemKind[1] = swap;
                        swap = customers[idx].itemColor[0];
                        customers[idx].itemColor[0] = customers[idx].itemColor[1];
                        customers[idx].itemColor[1] = swap;
                    }
                }
		            if (customers[idx].intFlag == 0) {
                    if (customers[idx].mode == CUSTOMER_ARRIVING) {
                        customers[idx].mode = WAIT_STAGE_FIRST;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    }
                    else if (customers[idx].mode == WAIT_STAGE_FIRST) {
                        customers[idx].mode = WAIT_STAGE_SECOND;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    }
                    else if (customers[idx].mode == WAIT_STAGE_SECOND) {
                        customers[idx].mode = WAIT_STAGE_THIRD;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    }
                    else if (customers[idx].mode == WAIT_STAGE_THIRD) {
                        customers[idx].mode = WAIT_STAGE_LAST;
                        customers[idx].intFlag = customers[idx].waitTime / 4;
                    }
                    else if (customers[idx].mode == WAIT_STAGE_LAST) {
                        customers[idx].mode = CUSTOMER_LEFT_UNPAID;
                        customers[idx].intFlag = 20;
                    }
                    else if (customers[idx].mode >= CUSTOMER_SERVED) {
                        if (customers[idx].mode == CUSTOMER_SERVED) {
                            scriptIndex += 2;
                            scriptWaiting = false;
                        } else {

                            scriptIndex += 1;
                            scriptWaiting = false;
                            levelChanged = true;
                        }
                        customers[idx].mode = STATE_IDLE;
                        // Of the unit updaters shown, only this one lowers activeCount when a unit
                        // goes idle.
                        activeCount--;
                    }
                }
                decayCustomerTimers(idx);

                if (customers[idx].mode == CUSTOMER_SERVED && customers[idx].intFlag == 18) {
                    // SOUND_TUTORIAL_SUCCESS_VARIANT and SOUND_TUTORIAL_SUCCESS both hold 30, so
                    // both branches request the same sound id.
                    if ((customers[idx].kind >= KIND_SMALL&& customers[idx].kind <= KIND_LARGE)
                            ||customers[idx].kind ==KIND_TANK) {
                        playSound(SOUND_TUTORIAL_SUCCESS_VARIANT, false);
                    } else {
                        playSound(SOUND_TUTORIAL_SUCCESS, false);
                    }
                }
                else if (customers[idx].mode == CUSTOMER_LEFT_UNPAID && customers[idx].intFlag == 18) {
                    vibrate(500);
                    playSound(SOUND_TUTORIAL_MISS, false);
                }
            }
        }

    }

    void updatePhotoTutorialModel(){
        if (timedCustomers[4].state == ACTION_BUSY)
        {

                timedCustomers[4].timer -= timedCustomers[4].speed;
                // This uses integer division, and span must not be zero. For example, delay -10,
                // position 3 and span 6 give -5, which is below -4. That switches the enemy to
                // defend for 20 ticks.
                int pos = (timedCustomers[4].timer * timedCustomers[4].size) / timedCustomers[4].fullSpan;
                if (pos < -4) {
                    timedCustomers[4].state = RESULT_FAILED;
                    timedCustomers[4].timer = 20;
                    timedCustomers[4].speed = pos;
                }
        }
        else if (timedCustomers[4].state == ACTION_PAUSE)
        {
            if (timedCustomers[4].timer > 0) timedCustomers[4].timer--;
            if (timedCustomers[4].timer == 0) {
                 timedCustomers[4].state = RESULT_FAILED;
                 timedCustomers[4].timer = 20;
                 timedCustomers[4].speed = timedCustomers[4].size;
            }

        }
        else if (timedCustomers[4].state >= RESULT_PERFECT && timedCustomers[4].state <= RESULT_FAILED)
        {
            if (timedCustomers[4].timer > 0) timedCustomers[4].timer--;
            if (timedCustomers[4].timer  == 0) {
                // Attack and retreat end with scriptIndex +2. Defend, and action 8 (also inside
                // the range), end with +1 and levelChanged.
                if ((timedCustomers[4].state  == RESULT_PERFECT) || (timedCustomers[4].state  == ACTION_RETREAT))
                {
                    scriptIndex += 2;
                    scriptWaiting = false;
                } else {
                    scriptIndex++;
                    scriptWaiting = false;
                    levelChanged = true;
                }
                timedCustomers[4].state  = PHASE_OFF;
            }
        }
        // delay is decremented before this check, so a fresh 20 reaches 18 on the next tick.
        if(timedCustomers[4].state==RESULT_PERFECT&&timedCustomers[4].timer==18){
            playSound(SOUND_TUTORIAL_SUCCESS,false);
        }
        else if(timedCustomers[4].state==RESULT_FAILED&&timedCustomers[4].timer==18){
            vibrate(500);
            playSound(SOUND_TUTORIAL_MISS, false);
        }
    }

    void updateFarmTutorialPlots() {
        for (int idx = 0; idx < 3; idx++) {
            if(workstations[idx].status !=PHASE_OFF) {
                // While active, growth rises each time countdown is one above a multiple of
                // period, about once every period ticks, and period must not be zero. At 11 the
                // track ends with a 21-tick alarm, low when farmKind is 0 and high otherwise.
                if ((workstations[idx].status  == FARM_FED) && ((workstations[idx].countdown % workstations[idx].period) == 1)) {
                    workstations[idx].growth++;
                    if (workstations[idx].growth == 11) {
                        workstations[idx].status = PHASE_END2;
                        workstations[idx].countdown = 21;
                        if (farmKind == 0)
                            playSound(ALARMING_LOW, false);
                        else playSound(ALARMING_HIGH, false);
                    }
                }
                if (workstations[idx].countdown == 0) {
                    // Each time a busy track's timer runs out, it loses one growth step and
                    // waits a fresh randomRange(40, 50). When growth reaches 0, the track
                    // plays SOUND_TUTORIAL_STARVED and ends 21 ticks later.
                    if (workstations[idx].status == ACTION_BUSY) {
                        workstations[idx].growth--;
                        if (workstations[idx].growth == 0) {
                            workstations[idx].status = FARM_STARVED;
                            workstations[idx].countdown = 21;
                            playSound(SOUND_TUTORIAL_STARVED, false);
                        } else {
                            workstations[idx].period = randomRange(40, 50);
                            workstations[idx].countdown = workstations[idx].period;
                        }
                    } else if (workstations[idx].status == FARM_FED) {
                        workstations[idx].status = ACTION_BUSY;
                        workstations[idx].period = randomRange(40, 50);
                        workstations[idx].countdown = workstations[idx].period;
                    } else if ((workstations[idx].status == PHASE_END2) || (workstations[idx].status == FARM_STARVED))
                    {
                        // Here each track that finishes advances scriptIndex on its own.
                        scriptIndex++;
                        scriptWaiting = false;
                        levelChanged = true;
                        workstations[idx].status = PHASE_OFF;
                    }
                }
                if (workstations[idx].countdown > 0) workstations[idx].countdown--;
            }
        }
        if(actionLeft>0)actionLeft--;
    }

    void updateFarmTutorialCustomer(){
        for (int idx = 0; idx < 3; idx++) {
            if(workstations[idx].status !=PHASE_OFF) {
                if ((workstations[idx].status  == FARM_FED) && ((workstations[idx].countdown % workstations[idx].period) == 1)) {
                    workstations[idx].growth++;
                    if (workstations[idx].growth == 11) {
                        workstations[idx].status = PHASE_END2;
                        workstations[idx].countdown = 21;
                        if (farmKind == 0)
                            playSound(ALARMING_LOW, false);
                        else playSound(ALARMING_HIGH, false);
                    }
                }
                if (workstations[idx].countdown == 0) {
                    if (workstations[idx].status == ACTION_BUSY) {
                        workstations[idx].growth--;
                        if (workstations[idx].growth == 0) {
                            workstations[idx].status = FARM_STARVED;
                            workstations[idx].countdown = 21;
                            playSound(SOUND_TUTORIAL_STARVED, false);
                        } else {
                            workstations[idx].period = randomRange(40, 50);
                            workstations[idx].countdown = workstations[idx].period;
                        }
                    } else if (workstations[idx].status == FARM_FED) {
                        workstations[idx].status = ACTION_BUSY;
                        workstations[idx].period = randomRange(40, 50);
                        workstations[idx].countdown = workstations[idx].period;
                    } else if ((workstations[idx].status == PHASE_END2) || (workstations[idx].status == FARM_STARVED))
                    {
                        // Here finished tracks advance nothing by themselves. The event moves on
                        // further down, and only once all three are off.
                        workstations[idx].status = PHASE_OFF;
                    }
                }
                if (workstations[idx].countdown > 0) workstations[idx].countdown--;
            }
        }
        if(customers[1].intFlag==0) {
            if (customers[1].mode == CUSTOMER_ARRIVING) {
                customers[1].mode = WAIT_STAGE_FIRST;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode== WAIT_STAGE_FIRST) {
                customers[1].mode = WAIT_STAGE_SECOND;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode== WAIT_STAGE_SECOND) {
                customers[1].mode = WAIT_STAGE_THIRD;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode == WAIT_STAGE_THIRD) {
                customers[1].mode = WAIT_STAGE_LAST;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode== WAIT_STAGE_LAST) {
                // Dead starts at 21 here instead of 20, so the sound at 18 comes two ticks after
                // the change rather than one.
                customers[1].mode = CUSTOMER_LEFT_UNPAID;
                customers[1].intFlag = 21;
            }
            else if (customers[1].mode >= CUSTOMER_SERVED) {
                if (customers[1].mode== CUSTOMER_SERVED) {
                    scriptIndex += 2;
                    scriptWaiting = false;
                } else if (customers[1].mode== CUSTOMER_LEFT_UNPAID) {
                    scriptIndex += 1;
                    scriptWaiting = false;
                    levelChanged = true;
                }
                customers[1].mode = STATE_IDLE;
            }
        }
        if (customers[1].intFlag > 0) {
            customers[1].intFlag--;
        }
        if ((customers[1].mode >= WAIT_STAGE_FIRST  && customers[1].mode <= WAIT_STAGE_LAST)&&(customers[1].nullFlag>0)){
            customers[1].nullFlag--;
        }
        if(customers[1].mode == CUSTOMER_SERVED&&customers[1].intFlag==18)
        {
            if ((customers[1].kind >= KIND_SMALL
                    && customers[1].kind <= KIND_LARGE)||customers[1].kind ==KIND_TANK) {
                playSound(SOUND_TUTORIAL_SUCCESS_VARIANT, false);
            }
            else {
                playSound(SOUND_TUTORIAL_SUCCESS, false);
            }
        }
        else if(customers[1].mode==CUSTOMER_LEFT_UNPAID&&customers[1].intFlag==18)
        {
            vibrate(500);
            playSound(SOUND_TUTORIAL_MISS, false);
        }

        // all three tracks finished
        if((workstations[0].status ==PHASE_OFF)&&(workstations[1].status ==PHASE_OFF)
                &&(workstations[2].status ==PHASE_OFF)){
            // Nothing latches this test, so every call made while all three tracks stay off
            // advances scriptIndex again.
            scriptIndex++;
            scriptWaiting = false;
            levelChanged=true;
        }
        if(actionLeft>0)actionLeft--;
    }

    void updateLaneTutorialOrder() {
        if(customers[1].intFlag==0) {
            if (customers[1].mode == CUSTOMER_ARRIVING) {
                customers[1].mode = WAIT_STAGE_FIRST;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode== WAIT_STAGE_FIRST) {
                customers[1].mode = WAIT_STAGE_SECOND;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode== WAIT_STAGE_SECOND) {
                customers[1].mode = WAIT_STAGE_THIRD;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode == WAIT_STAGE_THIRD) {
                customers[1].mode = WAIT_STAGE_LAST;
                customers[1].intFlag = customers[1].waitTime / 4;
            } else
            if (customers[1].mode== WAIT_STAGE_LAST) {
                customers[1].mode = CUSTOMER_LEFT_UNPAID;
                customers[1].intFlag = 20;
                // If customers[1] is the unit under choice, the whole openPanels word is cleared,
                // not just bit 1.
                if(activeIndex==1){
                    openPanels = 0;
                }
            }
            else if (customers[1].mode >= CUSTOMER_SERVED) {
                if (customers[1].mode== CUSTOMER_SERVED) {
                    scriptIndex += 2;
                    scriptWaiting = false;
                } else if (customers[1].mode== CUSTOMER_LEFT_UNPAID) {
                    scriptIndex += 1;
                    scriptWaiting = false;
                    levelChanged = true;
                }
                customers[1].mode = STATE_IDLE;
            }
        }
        // The sound check runs before the decrement, so a dead state started at 20 reaches the
        // sound two ticks later.
        if(customers[1].mode==CUSTOMER_LEFT_UNPAID&&customers[1].intFlag==18)
        {
            vibrate(500);
            playSound(SOUND_TUTORIAL_MISS, false);
        }
        if (customers[1].intFlag > 0) {
            customers[1].intFlag--;
        }
        if ((customers[1].amountLeft[0] > 0)) {
            customers[1].amountLeft[0]--;
        }
        // check the chosen cell once the delay has elapsed
        if(openPanels==1)
        {
            if(actionDelay>0)actionDelay--;
            if(cursorPos >=0&&chosenColor >=0&&actionDelay==0){
                openPanels = 0;
                // chosenColor is compared one below itemColor[0]. A match advances scriptIndex by
                // 2. Any miss sends customers[1] to dead, whatever activeIndex names.
                if(customers[activeIndex].itemKind[0]==cursorPos
                        &&customers[activeIndex].itemColor[0]==chosenColor +1){
                    scriptIndex +=2;
                    scriptWaiting = false;
                }
                else{
                    customers[1].mode = CUSTOMER_LEFT_UNPAID;
                    customers[1].intFlag = 20;
                }
            }
        }
    }

    void updateLaneTutorialWalker(){
        if (timedCustomers[1].state == ACTION_BUSY)
        {
          timedCustomers[1].size += timedCustomers[1].speed;
            if (timedCustomers[1].size > timedCustomers[1].fullSpan) {
                // Overshooting span by 7 or more switches the enemy to defend for 10 ticks. A
                // smaller overshoot keeps it moving.
                if(abs(timedCustomers[1].size -timedCustomers[1].fullSpan)>=7){
                    timedCustomers[1]. state=RESULT_FAILED;
                    timedCustomers[1].timer=10;
                }
            }
            // While moving, phase cycles 0, 1, 2, 3.
            timedCustomers[1].frame++;
            if(timedCustomers[1].frame>3)timedCustomers[1].frame=0;
        }
        else if (timedCustomers[1].state >= RESULT_PERFECT && timedCustomers[1].state <= RESULT_FAILED)
        {
            // delay is tested here but only decremented at the end of the method. As a result, the
            // sounds at delay 2 fire two ticks before the state ends.
            if (timedCustomers[1].timer  == 0) {
                if ((timedCustomers[1].state  == RESULT_PERFECT) || (timedCustomers[1].state  == ACTION_RETREAT))
                {
                    scriptIndex += 2;
                    scriptWaiting = false;
                } else {
                    scriptIndex ++;
                    scriptWaiting = false;
                    levelChanged = true;
                }
                timedCustomers[1].state  = PHASE_OFF;
            }
            if(timedCustomers[1].state==RESULT_PERFECT&&timedCustomers[1].timer==2){
                playSound(SOUND_TUTORIAL_SUCCESS,false);
            }
            else if(timedCustomers[1].state==RESULT_FAILED&&timedCustomers[1].timer==2){
                vibrate(500);
                playSound(SOUND_TUTORIAL_MISS, false);
            }
        }
        if(timedCustomers[1].timer>0)timedCustomers[1].timer--;
    }
    // true if the box centred at (ox, oy) with half sizes halfWidth, halfHeight lies inside the map
    // on free cells
    boolean canMove(int ox, int oy, int halfWidth, int halfHeight)
    {
        byte[]mapCells=new byte[mapCols*mapRows];
        mapCells=buffer;
        // The box must keep one pixel clear of the far edges: ox + halfWidth may be at most
        // mapWidthPx - 1.
        if(ox-halfWidth<0||ox+halfWidth>(mapWidthPx-1)||oy-halfHeight<0||oy+halfHeight>(mapHeightPx-1)) {
            return false;
        }
        // Only the four corner cells are tested. With ox 40, oy 24, halfWidth 8 and halfHeight 8,
        // these are columns 2 and 3 of rows 1 and 2. Any cell value of 0 or less counts as free.
        int topLeftCell=((oy-halfHeight)/16*mapCols)+((ox-halfWidth)/16);
        int topRightCell=((oy-halfHeight)/16*mapCols)+((ox+halfWidth)/16);
        int bottomLeftCell=((oy+halfHeight)/16*mapCols)+((ox-halfWidth)/16);
        int bottomRightCell=((oy+halfHeight)/16*mapCols)+((ox+halfWidth)/16);
        if(mapCells[topLeftCell]<=0&&mapCells[topRightCell]<=0&&mapCells[bottomLeftCell]<=0&&mapCells[bottomRightCell]<=0)
        {
            return true;
        }
        else return false;
    }
    // returns a free direction across the current one, or -1
    int findTurn(int ox,int oy,int direction){
        byte[]mapCells=new byte[mapCols*mapRows];
        mapCells=buffer;
        int probeCol,probeRow;
        // The probe sits 8 ahead when moving sideways and 4 ahead when moving vertically, then is
        // divided by 16 into tile units.
        if(direction==DIR_RIGHT)probeCol=(ox+8)/16;
        else if(direction==DIR_LEFT)probeCol=(ox-8)/16;
        else probeCol=ox/16;
        if(direction==DIR_UP)probeRow=(oy-4)/16;
        else if(direction==DIR_DOWN)probeRow=(oy+4)/16;
        else probeRow=oy/16;
        // Border tiles return -1, which also keeps the neighbour lookups below inside the buffer.
        // Integer division truncates toward zero, so a probe between -15 and -1 lands on tile 0
        // and is caught here.
        if(probeCol<=0||probeCol>=(mapCols-1)||probeRow<=0||probeRow>=(mapRows-1))
            return -1;
        if((direction==DIR_RIGHT)||(direction==DIR_LEFT)){
            // Only cells equal to 0 count as open here, unlike in canMove. Up is tried before
            // down, and left before right.
            if(mapCells[(probeRow-1)*mapCols+probeCol]==0)return DIR_UP;
            else if(mapCells[(probeRow+1)*mapCols+probeCol]==0)return DIR_DOWN;
            else return -1;
        }
        else {
            if(mapCells[probeRow*mapCols+(probeCol-1)]==0)return DIR_LEFT;
            else if(mapCells[probeRow*mapCols+(probeCol+1)]==0)return DIR_RIGHT;
            else return -1;
        }
    }
    // true if (x, y) lies within [x1, x2) x [y1, y2)
    boolean inBounds(int x,int y,int x1,int y1,int x2,int y2){
        if ((x >= x1) && (x < x2)  &&(y >= y1) && (y < y2)) {
            return true;
        } else {
            return false;
        }
    }
    /**
     * This is the base number of cells tryAddWeight allows, before the capacity bonus.
     */
    byte diffDespawnScale = 24;
    public static final byte TICK_SOUND = 18;
    public static final byte TICK_EFFECT = 20;
    public static final byte TICK_RESET = 21;
    public static final byte TICK_LONG = 33;
    byte KIND_IMPATIENT_B = 9;
    byte KIND_DOUBLE_PENALTY = 14;
    byte KIND_SHORTENS_WAIT = 21;
    byte KIND_LENGTHENS_WAIT = 22;
    byte FARM_REPLANTING = 11;
    byte SOUND_ALARM_LOW = 26;
    byte SOUND_ALARM_HIGH = 27;
    short counter;
    int extraValue;

    /**
     * Runs only after 60 elapsed ticks while levelUpTimer is not positive. It advances the first
     * three tracks, then the first three units.
     */
    void updateFarm() {
        int m = 0;
        if (elapsedTicks >= 60L && levelUpTimer <= 0) {
            for (int ri = 0; ri < 3; ri++) {
                // losses is the divisor here, so it must be non-zero whenever hits is
                // FARM_FED.
                if (workstations[ri].status == FARM_FED && workstations[ri].countdown % workstations[ri].period == 1) {
                    workstations[ri].growth++;
                    if (workstations[ri].growth == 11) {
                        workstations[ri].status = PHASE_END2;
                        workstations[ri].countdown = 21;
                        drainEnergy();

                        if (farmKind == 1) {
                            playSound(SOUND_ALARM_LOW, false);
                        } else {
                            playSound(SOUND_ALARM_HIGH, false);
                        }
                    }
                }

                // Phase changes run before the decrement below, so a phase started with cash N
                // lasts N ticks. For example, cash 60 is decremented to 59 in the same tick,
                // reaches 0 after 59 more, and switches on the 60th.
                if (workstations[ri].countdown == 0) {
                    if (workstations[ri].status == ACTION_BUSY) {
                        workstations[ri].growth--;
                        if (workstations[ri].growth == 0) {
                            workstations[ri].status = FARM_STARVED;
                            workstations[ri].countdown = 21;
                            drainEnergy();

                            playSound(SOUND_LAND, false);
                        } else {
                            workstations[ri].period = randomRange(levelParams.cols, levelParams.unfedPeriodMax);
                            workstations[ri].countdown = workstations[ri].period;
                        }
                    } else if (workstations[ri].status == FARM_FED) {
                        workstations[ri].status = ACTION_BUSY;
                        workstations[ri].period = randomRange(levelParams.cols, levelParams.unfedPeriodMax);
                        workstations[ri].countdown = workstations[ri].period;
                    } else if (workstations[ri].status == PHASE_END2 || workstations[ri].status == FARM_STARVED) {
                        workstations[ri].status = PHASE_OFF;
                        workstations[ri].countdown = 100;
                    } else if (workstations[ri].status == PHASE_OFF) {
                        workstations[ri].status = FARM_REPLANTING;
                        workstations[ri].growth = 5;
                        workstations[ri].countdown = 60;
                    } else if (workstations[ri].status == FARM_REPLANTING) {
                        workstations[ri].status = ACTION_BUSY;
                        workstations[ri].period = randomRange(levelParams.cols, levelParams.unfedPeriodMax);
                        workstations[ri].countdown = workstations[ri].period;
                    }
                }

                if (workstations[ri].countdown > 0) {
                    workstations[ri].countdown--;
                }
            }

            for (int ri = 0; ri < 3; ri++) {
                if (customers[ri].mode != STATE_IDLE) {
                    // This fires whenever swapTimer is a multiple of 40, including 0.
                    // decayCustomerTimers stops swapTimer at 0.
                    if (customers[ri].kind == KIND_ORDER_CHANGER && customers[ri].nullFlag % 40 == 0) {
                        // Swap between the two stored positions
                        int firstKind = customers[ri].itemKind[0];
                        customers[ri].itemKind[0] = customers[ri].itemKind[1];
                        customers[ri].itemKind[1] = firstKind;

                        int firstColor = customers[ri].itemColor[0];
                        customers[ri].itemColor[0] = customers[ri].itemColor[1];
                        customers[ri].itemColor[1] = firstColor;
                    }

                    // A unit spawns at WAIT_STAGE_FIRST and runs four stages of duration / 4 each.
                    // Duration 83 gives 4 * 20 = 80 ticks before the end of WAIT_STAGE_LAST.
                    if (customers[ri].intFlag == 0){
                        if (customers[ri].mode == CUSTOMER_ARRIVING) {
                            customers[ri].mode = WAIT_STAGE_FIRST;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_FIRST) {
                            customers[ri].mode = WAIT_STAGE_SECOND;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_SECOND) {
                            customers[ri].mode = WAIT_STAGE_THIRD;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_THIRD) {
                            customers[ri].mode = WAIT_STAGE_LAST;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_LAST) {
                            failOrder(ri);
                        } else if (customers[ri].mode >= CUSTOMER_SERVED) {
                            customers[ri].mode = STATE_IDLE;
                            activeCount--;

                            if (customers[ri].kind == KIND_SHORTENS_WAIT) {
                                slowActive = false;
                            } else if (customers[ri].kind == KIND_LENGTHENS_WAIT) {
                                doubleActive = false;
                            }
                        }
                    }

                    // Decay runs after the stage change, so a timer set to 20 this tick is already
                    // 19. At normal speed it reaches 18, and the sound check below fires on the
                    // next tick.
                    decayCustomerTimers(ri);

                    if (customers[ri].mode == CUSTOMER_SERVED && customers[ri].intFlag == 18) {
                        if (
                                customers[ri].kind >= KIND_SMALL && customers[ri].kind <= KIND_LARGE || customers[ri].kind == KIND_TANK
                        ) {
                            playSound(SOUND_SUCCESS_VARIANT, false);
                        } else {
                            playSound(SOUND_SUCCESS, false);
                        }
                    } else if (customers[ri].mode == CUSTOMER_LEFT_UNPAID && customers[ri].intFlag == 18) {
                        vibrate(500);
                        playSound(SOUND_MISS, false);
                    }
                }
            }

            if (frameCounter > 0) {
                spawnCountdown--;

                if (spawnCountdown <= 0 && activeCount < 3) {
                    spawnCustomer();
                }
            }

            if (actionLeft > 0) {
                actionLeft--;
            }

            updateGame();
        }
    }

    /**
     * Advances enemy movement and unit stages, resolves a pending action, then spawns units.
     */
    void updateLaneBoard() {
        // Movement steps per speed level
        int[][] pattern = {
                { 1, 0, 1, 0, 1 },
                { 1, 0, 1, 0, 1 },
                { 1, 1, 0, 1, 1 },
                { 1, 1, 1, 1, 1 },
                { 1, 1, 2, 1, 1 },
                { 2, 1, 2, 1, 2 }
        };

        if (elapsedTicks >= 60L && levelUpTimer <= 0) {
            for (int ri = 0; ri < 30; ri++) {
                if (timedCustomers[ri].state != PHASE_OFF) {
                    if (timedCustomers[ri].state == ACTION_BUSY) {
                        // The step column is timer % 5, and speed picks the row, so speed must
                        // stay within 0..5. The timer only counts down while above 0, so at timer
                        // 0 column 0 is used every tick.
                        timedCustomers[ri].size += pattern[timedCustomers[ri].speed][timedCustomers[ri].timer % 5];
                        timedCustomers[ri].frame++;

                        if (timedCustomers[ri].frame > 3) {
                            timedCustomers[ri].frame = 0;
                        }

                        // An overshoot under 7 keeps the enemy moving. Only a lead of 7 or more
                        // past fullSpan counts as a miss.
                        if (timedCustomers[ri].size > timedCustomers[ri].fullSpan) {
                            if (abs(timedCustomers[ri].size - timedCustomers[ri].fullSpan) >= 7) {
                                timedCustomers[ri].state = RESULT_FAILED;
                                timedCustomers[ri].timer = 10;

                                roundStats.kind++;
                                drainEnergy();

                                if (comboCount > roundStats.peakCombo) {
                                    roundStats.peakCombo = comboCount;
                                }
                                comboCount = 0;
                                comboTimer = 0;
                                active = false;
                            }
                        }
                    } else if (timedCustomers[ri].state >= RESULT_PERFECT && timedCustomers[ri].state <= RESULT_FAILED){
                        if (timedCustomers[ri].timer == 0) {
                            timedCustomers[ri].state = PHASE_OFF;

                            // Enemies form three lanes, with lane = index % 3. When a slot clears,
                            // each later busy entry in the same lane moves down one slot (3
                            // indices), so a lane stays packed from its lowest index.
                            for (int k = ri + 3; k < 30; k += 3) {
                                if (timedCustomers[k].state == ACTION_BUSY) {
                                    timedCustomers[k - 3].state = timedCustomers[k].state;
                                    timedCustomers[k - 3].kind = timedCustomers[k].kind;

                                    timedCustomers[k - 3].variant = timedCustomers[k].variant;
                                    timedCustomers[k - 3].lane = timedCustomers[k].lane;
                                    timedCustomers[k - 3].frame = timedCustomers[k].frame;
                                    timedCustomers[k - 3].fullSpan = timedCustomers[k].fullSpan;
                                    timedCustomers[k - 3].speed = timedCustomers[k].speed;
                                    timedCustomers[k - 3].size = timedCustomers[k].size;
                                    timedCustomers[k - 3].bonusMark = timedCustomers[k].bonusMark;

                                    timedCustomers[k].state = STATE_IDLE;
                                }
                            }
                        }

                        if (timedCustomers[ri].state == RESULT_PERFECT && timedCustomers[ri].timer == 2) {
                            playSound(SOUND_SUCCESS, false);
                        } else if (timedCustomers[ri].state == RESULT_FAILED && timedCustomers[ri].timer == 2) {
                            vibrate(500);
                            playSound(SOUND_MISS, false);
                        }
                    }

                    if (timedCustomers[ri].timer > 0) {
                        timedCustomers[ri].timer--;
                    }
                }
            }

            for (int ri = 0; ri < 9; ri++) {
                if (customers[ri].mode != STATE_IDLE) {
                    if (customers[ri].intFlag == 0) {
                        if (customers[ri].mode == CUSTOMER_ARRIVING) {
                            customers[ri].mode = WAIT_STAGE_FIRST;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_FIRST) {
                            customers[ri].mode = WAIT_STAGE_SECOND;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_SECOND) {
                            customers[ri].mode = WAIT_STAGE_THIRD;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_THIRD) {
                            customers[ri].mode = WAIT_STAGE_LAST;
                            customers[ri].intFlag = customers[ri].waitTime / 4;
                        } else if (customers[ri].mode == WAIT_STAGE_LAST) {
                            customers[ri].mode = CUSTOMER_LEFT_UNPAID;
                            customers[ri].intFlag = 20;

                            roundStats.kind++;
                            drainEnergy();
                            if (comboCount > roundStats.peakCombo) {
                                roundStats.peakCombo = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;

                            // If the unit that just missed is the one with a pending action, that
                            // action is cancelled.
                            if (this.activeIndex == ri) {
                                openPanels = 0;
                            }
                        } else if (customers[ri].mode >= CUSTOMER_SERVED){
                            customers[ri].mode = STATE_IDLE;
                            activeCount--;

                            // Same lane packing for the 9 units, as 3 lanes of depth 3. Only the
                            // [0] element of row, column and lifeTimer is carried over.
                            for (int k = ri + 3; k < 9; k += 3) {
                                if (customers[k].mode > STATE_IDLE) {
                                    customers[k - 3].mode = customers[k].mode;
                                    customers[k - 3].value = customers[k].value;
                                    customers[k - 3].intFlag = customers[k].intFlag;
                                    customers[k - 3].kind = customers[k].kind;
                                    customers[k - 3].waitTime = customers[k].waitTime;
                                    customers[k - 3].peakCombo = customers[k].peakCombo;
                                    customers[k - 3].itemColor[0] = customers[k].itemColor[0];
                                    customers[k - 3].itemKind[0] = customers[k].itemKind[0];
                                    customers[k - 3].amountLeft[0] = customers[k].amountLeft[0];
                                    customers[k - 3].bonusFlag = customers[k].bonusFlag;
                                    customers[k].mode = STATE_IDLE;
                                }
                            }
                        }
                    }

                    if (customers[ri].mode == CUSTOMER_LEFT_UNPAID && customers[ri].intFlag == 18) {
                        vibrate(500);
                        playSound(SOUND_MISS, false);
                    }

                    if (customers[ri].intFlag > 0) {
                        customers[ri].intFlag--;
                    }

                    if (customers[ri].amountLeft[0] > 0) {
                        customers[ri].amountLeft[0]--;
                    }
                }
            }

            if (openPanels == 1) {
                if (actionDelay > 0) {
                    actionDelay--;
                }

                // A negative cursorPos or chosenColor keeps the action pending even after
                // actionDelay reaches 0.
                if (cursorPos >= 0 && chosenColor >= 0 && actionDelay == 0) {
                    openPanels = 0;

                    if (
                            customers[this.activeIndex].itemKind[0] == cursorPos &&
                            customers[this.activeIndex].itemColor[0] == chosenColor + 1
                    ) {
                        int freeIndex = this.activeIndex;
                        // This walks the shooter's own lane by steps of 3. A lane with no
                        // PHASE_OFF slot below index 30 launches nothing.
                        while(freeIndex < 30 && timedCustomers[freeIndex].state != PHASE_OFF) {
                            freeIndex += 3;
                        }

                        if (freeIndex < 30) {
                            timedCustomers[freeIndex].state = ACTION_BUSY;
                            timedCustomers[freeIndex].kind = customers[this.activeIndex].kind;

                            timedCustomers[freeIndex].size = 0;
                            timedCustomers[freeIndex].fullSpan = 100;
                            timedCustomers[freeIndex].speed = levelParams.barWidth;

                            timedCustomers[freeIndex].variant = customers[this.activeIndex].itemColor[0];
                            timedCustomers[freeIndex].lane = customers[this.activeIndex].itemKind[0];

                            timedCustomers[freeIndex].frame = 0;
                            timedCustomers[freeIndex].bonusMark =  customers[this.activeIndex].bonusFlag;
                        }

                        // Clear current shooter
                        customers[this.activeIndex].mode = STATE_IDLE;
                        activeCount--;

                        for (int k = this.activeIndex + 3; k < 9; k += 3) {
                            if (customers[k].mode > STATE_IDLE) {
                                customers[k - 3].mode = customers[k].mode;
                                customers[k - 3].value = customers[k].value;
                                customers[k - 3].intFlag = customers[k].intFlag;
                                customers[k - 3].kind = customers[k].kind;
                                customers[k - 3].waitTime = customers[k].waitTime;
                                customers[k - 3].peakCombo = customers[k].peakCombo;
                                customers[k - 3].itemColor[0] = customers[k].itemColor[0];
                                customers[k - 3].itemKind[0] = customers[k].itemKind[0];
                                customers[k - 3].amountLeft[0] = customers[k].amountLeft[0];
                                customers[k - 3].bonusFlag = customers[k].bonusFlag;
                                customers[k].mode = STATE_IDLE;
                            }
                        }
                    } else {
                        customers[this.activeIndex].mode = CUSTOMER_LEFT_UNPAID;
                        customers[this.activeIndex].intFlag = 20;
                        roundStats.kind++;

                        drainEnergy();
                        if (comboCount > roundStats.peakCombo) {
                            roundStats.peakCombo = comboCount;
                        }
                        comboCount = 0;
                        comboTimer = 0;
                        active = false;
                    }
                }
            }

            if (frameCounter > 0) {
                spawnCountdown--;

                if (spawnCountdown <= 0) {
                    if (activeCount < 9) {
                        int spawnIndex = nextRandom(3);
                        int i;
                        for(i = 0; i < 3; i++) {
                            if (customers[spawnIndex + i * 3].mode == STATE_IDLE) {
                                spawnIndex += i * 3;
                                break;
                            }
                        }

                        // i reaches 3 only when the chosen lane is full. The spawn is then skipped
                        // without resetting spawnCountdown, so it is retried on the next tick.
                        if (i < 3) {
                            customers[spawnIndex].kind = pickCustomerKind();
                            customers[spawnIndex].mode = WAIT_STAGE_FIRST;
                            customers[spawnIndex].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax);
                            customers[spawnIndex].amountLeft[0] = customers[spawnIndex].waitTime;
                            customers[spawnIndex].intFlag = customers[spawnIndex].waitTime / 4;
                            customers[spawnIndex].peakCombo = 0;
                            customers[spawnIndex].value = ORDER_UNMATCHED;
                            customers[spawnIndex].itemKind[0] = nextRandom(3);
                            customers[spawnIndex].itemColor[0] = 1 + nextRandom(3);

                            // The bonus roll only happens while activeSlot equals MENU_NONE.
                            // Raising luck widens the accepted range above 100 out of 1400.
                            if (nextRandom(1400) < stats.luck + 100 && activeSlot == MENU_NONE) {
                                customers[spawnIndex].bonusFlag = 1;
                            } else {
                                customers[spawnIndex].bonusFlag = 0;
                            }

                            // spawnCountdown is re-armed only after a successful spawn.
                            spawnCountdown = randomRange(levelParams.spawnIntervalMin, levelParams.spawnIntervalMax);

                            activeCount++;

                            playSound(soundNotify, false);
                        }
                    }
                }
            }

            updateGame();
        }
    }

    /**
     * Advances the first 9 enemy slots by timer and spawns them in random groups.
     */
    void updatePhotoStudio() {
        if (elapsedTicks >= 60L && levelUpTimer <= 0) {
            for (int ri = 0; ri < 9; ri++) {
                if (timedCustomers[ri].state != PHASE_OFF) {
                    if (timedCustomers[ri].state == ACTION_BUSY) {
                        timedCustomers[ri].timer -= timedCustomers[ri].speed;
                        // Spawning sets fullSpan to progress * rows, so pos is about timer / rows.
                        // With rows 3 and progress 20 (fullSpan 60), timer -18 gives -18 * 20 / 60 =
                        // -6, which is below -5 and counts as a miss. fullSpan must be non-zero here.
                        int pos = timedCustomers[ri].timer * timedCustomers[ri].size / timedCustomers[ri].fullSpan;
                        if (pos < -5) {
                            roundStats.kind++;

                            timedCustomers[ri].state = RESULT_FAILED;
                            timedCustomers[ri].timer = 20;
                            timedCustomers[ri].speed = pos;
                            drainEnergy();
                            if (comboCount > roundStats.peakCombo) {
                                roundStats.peakCombo = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;
                        }
                    } else if (timedCustomers[ri].state == ACTION_PAUSE) {
                        if (timedCustomers[ri].timer > 0) {
                            timedCustomers[ri].timer--;
                        }

                        if (timedCustomers[ri].timer == 0) {
                            timedCustomers[ri].state = RESULT_FAILED;
                            timedCustomers[ri].timer = 20;
                            timedCustomers[ri].speed = timedCustomers[ri].size;
                            timedCustomers[ri].duration = 0;

                            roundStats.kind++;
                            drainEnergy();
                            if (comboCount > roundStats.peakCombo) {
                                roundStats.peakCombo = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;
                        }
                    } else if (timedCustomers[ri].state >= RESULT_PERFECT && timedCustomers[ri].state <= RESULT_FAILED){
                        if (timedCustomers[ri].timer > 0) {
                            timedCustomers[ri].timer--;
                        }

                        if (timedCustomers[ri].timer == 0) {
                            timedCustomers[ri].state = PHASE_OFF;
                            // In this mode, finished enemies free their slot without lane packing.
                            activeCount--;
                        }
                    }

                    if (timedCustomers[ri].state == RESULT_PERFECT && timedCustomers[ri].timer == 18) {
                        playSound(SOUND_SUCCESS, false);
                    } else if (timedCustomers[ri].state == RESULT_FAILED && timedCustomers[ri].timer == 18) {
                        vibrate(500);
                        playSound(SOUND_MISS, false);
                    }
                }
            }

            if (frameCounter > 0) {
                spawnCountdown--;

                if (spawnCountdown <= 0 && activeCount < 9) {
                    int spawnCount = randomRange(levelParams.quantityMin, levelParams.quantityMax);
                    int spawned = 0;

                    for(int k = 0; k < spawnCount; k++) {
                        // The slot is random with only ten tries, so this can return -1 while a
                        // free slot exists. That group member is then skipped.
                        int slot = findFreeModelSlot(9);
                        if (slot < 0) {
                            continue;
                        }

                        timedCustomers[slot].kind = pickCustomerKind();

                        timedCustomers[slot].state = ACTION_PAUSE;
                        timedCustomers[slot].duration = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax);
                        timedCustomers[slot].timer = timedCustomers[slot].duration;

                        // For example, marks 130 and barWidth 40 give 90 / 30 = 3 rows. A gap
                        // under 30 gives 0 rows, so fullSpan is 0 and the later division in the busy
                        // branch has a zero divisor.
                        int rows = (levelParams.barHeight - levelParams.barWidth) / 30;
                        timedCustomers[slot].size = randomRange(10, 30);
                        timedCustomers[slot].fullSpan = timedCustomers[slot].size * rows;
                        // Speed grows by 1 per 20 levels: 1 below stageLevel 20, then 2.
                        timedCustomers[slot].speed = 1 + stageLevel / 20;

                        timedCustomers[slot].lane = nextRandom(5);
                        timedCustomers[slot].frame = 0;

                        if (nextRandom(1400) < stats.luck + 100 && activeSlot == MENU_NONE) {
                            timedCustomers[slot].bonusMark = 1;
                        } else {
                            timedCustomers[slot].bonusMark = 0;
                        }

                        activeCount++;
                        spawned++;
                    }

                    // Unlike updateLaneBoard, the countdown is re-armed even if no member of the
                    // group found a slot.
                    spawnCountdown = randomRange(levelParams.spawnIntervalMin, levelParams.spawnIntervalMax);

                    if (spawned > 0) {
                        playSound(soundNotify, false);
                    }
                }
            }

            updateGame();
        }
    }

    int pickCustomerKind() {
        int attempts = 0;
        int kind = 0;

        if (activeSlot == MENU_NONE) {
            for (int s = 0; s < stats.byteFlag; s++) {
                if (stats.pitchBuf[stats.glideBuf[s]] != 1) {
                    continue;
                }
            }
        }

        // This stops at 24 draws and then returns the last drawn tile, even if that tile was
        // rejected.
        while (attempts < 24 && attempts >= 0) {
            kind = nextRandom(2);
            // boardIndex 1 and 4 or above never accept kinds KIND_SMALL..KIND_TANK. Other kinds
            // need a positive customerRecord entry.
            if ((boardIndex == 1 || boardIndex >= 4) && kind >= KIND_SMALL && kind <= KIND_TANK) {
                attempts++;
            } else {
                if (customerRecord[kind] > 0) {
                    break;
                }

                attempts++;
            }
        }
        return kind;
    }

    void decayCustomerTimers(int index) {
        // slowActive takes precedence over doubleActive. It removes 2 per call and clamps at 0, so
        // a timer of 1 becomes 0, not -1.
        if (slowActive) {
            if (customers[index].intFlag > 0) {
                customers[index].intFlag -= 2;
            }
            if (customers[index].intFlag < 0) {
                customers[index].intFlag = 0;
            }
        } else if (doubleActive) {
            // Decay at half speed
            if (frameCounter % 2 == 0 && customers[index].intFlag > 0) {
                customers[index].intFlag--;
            }
        } else if (customers[index].intFlag > 0) {
            // Normal decay
            customers[index].intFlag--;
        }

        // swapTimer counts only in modes WAIT_STAGE_FIRST..WAIT_STAGE_LAST.
        if (customers[index].mode >= WAIT_STAGE_FIRST && customers[index].mode <= WAIT_STAGE_LAST && customers[index].nullFlag > 0) {
            customers[index].nullFlag--;
        }
    }

    /**
     * Marks the unit as hit for 20 ticks, pays the reward, refills 10 energy up to energyCap, and
     * extends the combo.
     */
    void completeOrder(int index) {
        customers[index].mode = CUSTOMER_SERVED;
        customers[index].intFlag = 20;
        if (customers[index].bonusFlag == 1) {
            roundStats.waitTime += 10;
        }
        roundStats.nullFlag++;
        roundStats.earnings += levelParams.payRate / 3;
        energy += 10;
        if (energy > energyCap) {
            energy = energyCap;
        }
        comboCount++;
        comboTimer = 40;

        int amount;
        // For boardIndex 2, a unit in column 2 gives 2 / 3 + 1 = 1.
        if (boardIndex == 0 || boardIndex == 3) {
            amount = customers[index].earnings;
        } else if (boardIndex == 2) {
            amount = customers[index].itemKind[0] / 3 + 1;
        } else {
            amount = 1;
        }
        // With multiplier 2, amount 1, a locationLevels value of 3 and lifeTimer 0, the score gains 2 +
        // 10 + 0 = 12. A locationLevels value of 1 adds nothing.
        roundStats.mode += roundStats.baseScore * amount + (stats.locationLevels[stats.location] - 1) * 5 + roundStats.value;
    }

    /**
     * Ends a unit as a miss and drains energy in proportion to customer progress.
     */
    void failOrder(int index) {
        customers[index].mode = CUSTOMER_LEFT_UNPAID;
        customers[index].intFlag = 20;

        roundStats.kind++;
        // stageLevel 0..3 gives 10, 4..8 gives 20, and 9 gives 30.
        int energyLoss = (stageLevel + 1) / 5 * 10 + 10;
        if (energyLoss < 1) {
            energyLoss = 1;
        }
        // The cap is applied after the floor, so an energyCap under 5 lowers damage to 0.
        if (energyLoss > energyCap / 5) {
            energyLoss = energyCap / 5;
        }

        // KIND_DOUBLE_PENALTY costs double.
        if (customers[index].kind == KIND_DOUBLE_PENALTY) {
            energy -= energyLoss * 2;
        } else {
            energy -= energyLoss;
        }
        if (energy < 0) {
            energy = 0;
        }

        // The best combo is recorded before the counter is cleared.
        if (comboCount > roundStats.peakCombo) {
            roundStats.peakCombo = comboCount;
        }

        comboCount = 0;
        comboTimer = 0;
        active = false;
    }

    /**
     * Takes a flat 10 energy, never going below 0.
     */
    void drainEnergy() {
        int amount = 10;

        if (amount < 1) {
            amount = 1;
        }

        energy -= amount;
        if (energy < 0) {
            energy = 0;
        }
    }

    /**
     * Tries ten random enemy slots below range and returns the first with state 0, or -1.
     */
    int findFreeModelSlot(int range) {
        for(int i = 0; i < 10; i++) {
            int candidate = nextRandom(range);
            if (timedCustomers[candidate].state == STATE_IDLE) {
                return candidate;
            }
        }

        return -1;
    }

    int grantItem(int id, int amount) {
        int total = 0;
        int found = -1;
        int k;

        // Only ids below lowThreshold merge into an existing stack. Higher ids always start new
        // cells, so total stays 0 and found stays -1.
        if (id < lowThreshold)
            for (k = 0; k < stats.stackCount; k++) {
                if (id == stats.inventory[k].itemId && stats.inventory[k].count < 10) {
                    total += 10 - stats.inventory[k].count;
                    found = k;
                    break;
                }
            }

        // Rejects with 1 and changes nothing when amount exceeds the room left in the partial
        // stack plus 10 per free cell. For example, diffDespawnScale 24, capacity 40 and stationCount
        // 20 leave (24 + 2 - 20) * 10 = 60. This check is what keeps stationCount from growing past
        // diffDespawnScale + capacity / 20.
        if (amount > total + (diffDespawnScale + stats.capacity / 20 - stats.stackCount) * 10)
            return 1;

        if (id < lowThreshold && found >= 0) {
            if (amount <= 10 - stats.inventory[found].count) {
                stats.inventory[found].count += (short) amount;
                amount = 0;
            } else {
                amount -= 10 - stats.inventory[found].count;
                stats.inventory[found].count = 10;
            }
        }

        // The remainder is split into cells of at most 10. For example, 23 with a partial stack at
        // tag 7 tops that stack up by 3, then adds two full cells. An exact multiple of 10 adds no
        // short cell.
        while (amount > 0) {
            if (amount < 10) {
                stats.inventory[stats.stackCount].itemId = (short) id;
                stats.inventory[stats.stackCount].count = (short) amount;
                stats.stackCount++;
                break;
            } else {
                stats.inventory[stats.stackCount].itemId = (short) id;
                stats.inventory[stats.stackCount].count = 10;
                stats.stackCount++;
                amount -= 10;
            }
        }

        // High ids also flag their slot in marks, indexed from lowThreshold. An id of 180 uses
        // marks[0].
        if (id >= lowThreshold) {
            stats.elseBuf[(id - lowThreshold)] = 2;
        }
        return 0;
    }

    /**
     * Tries ten random units below range and returns the first idle one, or -1.
     */
    int findFreeCustomerSlot(int range) {
        for(int i = 0; i < 10; i++) {
            int candidate = nextRandom(range);
            if (customers[candidate].mode == STATE_IDLE) {
                return candidate;
            }
        }

        return -1;
    }

    void addSpawn(int x, int y, int z) {
        // The cap matches the 64 anchors. Calls beyond that are dropped silently.
        if (counter >= 64) {
            return;
        }
        anchors[counter].dx = (short) x;
        anchors[counter].dy = (short) y;
        anchors[counter].dz = (short) z;
        counter = (short) (counter + 1);
    }
    byte drawFlag = 4;
    byte KIND_SCOUT = 13;
    byte KIND_PATIENT_B = 19;
    byte TICKS_PER_SEC = 20;
    boolean enabled;
    int rewardType;
    /**
     * drawScrollingText centers its lines on this width. Afterwards it resets the clip to this
     * whole 176x208 area, not to whatever clip was set before.
     */
    int clipWidth = 176;
    int clipHeight = 208;

    class Region
    {
        short left;
        short top;
        short width;
        short height;
        short kind;
        short state;
    }

    class RoundRecord
    {
        int score;
        int count;
        int total;
        int best;
        int bonus;
        int penalty;
        int level;
        int stage;
        int time;
        int streak;
        int rank;
        int[] scores = new int[2];
        int[] counts = new int[2];
        int[] totals = new int[2];
        int[] bests = new int[2];

        /**
         * Clears every counter, including both entries of each two-element array.
         */
        public void reset()
        {  score = 0;
            count = 0;
            total = 0;
            best = 0;
            bonus = 0;
            penalty = 0;
            level = 0;
            stage = 0;
            time = 0;
            streak = 0;
            rank = 0;
            for (int index = 0; index < 2; index++) {
                scores[index] = 0;
                counts[index] = 0;
                totals[index] = 0;
                bests[index] = 0;
            }
        }
    }

    // Formats an amount in yuan, grouped by 亿 and 万.
    String formatMoney(String prefix, int amount)
    {  StringBuffer buffer = new StringBuffer();
        // Zero and negative amounts both print as "0元".
        if (amount <= 0) {
            buffer.append("0元");
            return buffer.toString();
        }
        int remaining = amount;
        // Splits into 亿 (10^8) and 万 (10^4) groups. Example: 123456789 gives 1亿2345万6789元,
        // 100000000 gives 1亿元, and 100000005 gives 1亿5元 because an empty 万 group is skipped.
        int hundredMillions = remaining / 100000000;
        int belowHundredMillion = remaining % 100000000;
        if (hundredMillions > 0) {
            if (belowHundredMillion == 0) {
                return buffer.append(hundredMillions + "亿元").toString();
            }
            buffer = buffer.append(hundredMillions + "亿");
        }
        int rest = belowHundredMillion;
        // rest is below 10^8, so tenThousands stays under 10000 and needs no further grouping.
        int tenThousands = rest / 10000;
        int units = rest % 10000;
        if (tenThousands > 0) {
            if (units == 0) {
                return buffer.append(tenThousands + "万元").toString();
            }
            buffer = buffer.append(tenThousands + "万").append(units + "元");
        } else if (units != 0) {
            buffer = buffer.append(units + "元");
        }
        return buffer.toString();
    }

    // Hands out the reward selected by rewardType.
    void applyReward()
    {  if (rewardType >= 0 && rewardType < 3) {
            // Types 0 to 2 each grant a block of three consecutive ids: 0 gives 303-305, 1 gives
            // 306-308, 2 gives 309-311.
            grantItem(303 + rewardType * 3, 1);
            grantItem(304 + rewardType * 3, 1);
            grantItem(305 + rewardType * 3, 1);
        } else if (rewardType == 3) {
            grantItem(170, 15);
        } else if (rewardType == 4) {
            grantItem(170, 40);
        } else if (rewardType >= 5 && rewardType < 15) {
            // Types 5-9 and 10-14 both map onto ids 171-175 through the modulo. Types 13 and 14
            // give 99, the others 50.
            stats.inventory[stats.stackCount].itemId = (short) (171 + (rewardType - 5) % 5);
            if (rewardType < 13) {
                stats.inventory[stats.stackCount].count = 50;
            } else {
                stats.inventory[stats.stackCount].count = 99;
            }
            // stats.stackCount is the next free slot in stats.items. Every appended item must advance
            // it, or the next reward overwrites that slot.
            stats.stackCount++;
        } else if (rewardType == 15) {
            grantItem(170, 40);
            stats.inventory[stats.stackCount].itemId = 172;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
        } else if (rewardType == 16) {
            stats.inventory[stats.stackCount].itemId = 171;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
            stats.inventory[stats.stackCount].itemId = 172;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
            stats.inventory[stats.stackCount].itemId = 173;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
        } else if (rewardType == 17) {
            stats.inventory[stats.stackCount].itemId = 173;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
            stats.inventory[stats.stackCount].itemId = 174;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
            stats.inventory[stats.stackCount].itemId = 175;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
        } else if (rewardType == 18) {
            grantItem(303, 1);
            grantItem(304, 1);
            grantItem(305, 1);
            grantItem(170, 15);
            stats.inventory[stats.stackCount].itemId = 174;
            stats.inventory[stats.stackCount].count = 50;
            stats.stackCount++;
        } else if (rewardType == 19) {
            // Types outside 0 to 21 grant nothing.
            stats.coins += 2500;
        } else if (rewardType == 20) {
            stats.coins += 5000;
        } else if (rewardType == 21) {
            stats.coins += 15000;
        }
    }

    /**
     * bonusState picks the frame: 0-19 shows pageImage, 20-39 secondLogoImage, 40-59
     * gradeSplashImage on black. From 60 on it switches state. bonusState is not advanced here.
     */
    void drawSplash()
    {  this.setColor(255, 255, 255);
        fillRectangle(0, 0, screenWidth, screenHeight);
        if (bonusState < 20)
        {  graphics.drawImage(pageImage, (screenWidth - pageImage.getWidth()) / 2, (screenHeight - pageImage.getHeight()) / 2, 0);
        }

        else if (bonusState < 40)
        {  this.setColor(255, 255, 255);
            fillRectangle(0, 0, screenWidth, screenHeight);
            graphics.drawImage(secondLogoImage, (screenWidth - secondLogoImage.getWidth()) / 2, (screenHeight - secondLogoImage.getHeight()) / 2, 0);
        }

        else if (bonusState < 60)
        {  this.setColor(0, 0, 0);
            fillRectangle(0, 0, screenWidth, screenHeight);
            graphics.drawImage(gradeSplashImage, (screenWidth - gradeSplashImage.getWidth()) / 2, (screenHeight - gradeSplashImage.getHeight()) / 2, 0);
        }

        else if (bonusState >= 60)
        {  playMusic(MUSIC_THEME, true);
            // Resets the splash counters so the next splash starts at its first frame.
            bonusState = 0;
            elapsedTicks = 0L;
            nextState = 3;
        }

    }
    /**
     * titleTimer advances once per call, so each phase below lasts a fixed number of frames.
     */
    void drawTitleScreen()
    {  this.setColor(0, 0, 0);
        this.fillRectangle(0, 0, this.screenWidth, this.screenHeight);

        // The white area slides up 32 px per frame. Its top is 320 at tick 0 and 0 at tick 10,
        // after which the full-height branch takes over.
        if (titleTimer < 11)
        {  this.setColor(255, 255, 255);
            this.fillRectangle(centerX, 320 - 32 * titleTimer, screenWidth, screenHeight);
        }

        else
        {  this.setColor(255, 255, 255);
            this.fillRectangle(centerX, 0, screenWidth, screenHeight);
            // Anchor 36 is Graphics.BOTTOM|LEFT, so these images sit on the bottom edge.
            this.graphics.drawImage(titleScreenImages[1], -20, this.screenHeight, 36);
            this.graphics.drawImage(titleScreenImages[2], this.centerX - 20, this.screenHeight, 36);
            // Anchor 3 is HCENTER|VCENTER.
            this.graphics.drawImage(titleScreenImages[3], this.centerX, 40, 3);
        }

        // This image appears only from tick 28 onward, and only on frames where animFrame(4) is
        // positive.
        if (this.animFrame(4) > 0 && this.titleTimer >= 28)
        {  this.graphics.drawImage(this.titleScreenImages[4], this.centerX, 168, 3);
        }

        ++ titleTimer;
    }

    /**
     * Six entries 20 px apart, taken from 17 px rows of the menuImages[4] strip. Entry 4 uses
     * strip row 17 instead of row 4.
     */
    void drawMainMenuScreen()
    {  int originX=35;
        int originY=50;
        this.drawImageRegion(0, 0, this.menuImages[0], 0, 0, this.screenWidth, this.screenHeight);

        for (int index = 0;index < 6; ++index)
        {  if (index < 4)
        {  this.drawImageRegion(originX, originY + index * 20, this.menuImages[4], 0, index * 17, 104, 17);
        }

        else if (index == 4)
        {  this.drawImageRegion(originX, originY + index * 20, this.menuImages[4], 0, 17 * 17, 104, 17);
        }

        else
        {  this.drawImageRegion(originX, originY + index * 20, this.menuImages[4], 0, index * 17, 104, 17);
        }
        }

        // The highlight repeats the same row mapping from menuImages[5], so both mappings must
        // change together.
        this.drawImageRegion(originX - 27, originY - 11 + menuIndex * 20, this.menuImages[1], 0, 0, 157, 43);
        if (menuIndex < 4) {
            this.drawImageRegion(originX, originY + menuIndex * 20, this.menuImages[5], 0, menuIndex * 17, 104, 17);
        } else if (menuIndex == 4) {
            this.drawImageRegion(originX, originY + menuIndex * 20, this.menuImages[5], 0, 17 * 17, 104, 17);
        } else {
            this.drawImageRegion(originX, originY + menuIndex * 20, this.menuImages[5], 0, menuIndex * 17, 104, 17);
        }
    }

    /**
     * Five entries 21 px apart using strip rows 8-12. subMenuIndex indexes savedData.boardUnlocked
     * here, so it must stay within 0 to 4.
     */
    void drawBoardMenu()
    {  int originX=35;
        int originY=80;
        this.drawImageRegion(0, 0, this.menuImages[0], 0, 0, this.screenWidth, this.screenHeight);
        this.setColor(0, 0, 0);
        this.fillRectangle(originX + 2, originY - 33, 104, 37);
        this.drawImageRegion(originX - 10, originY - 55, this.menuImages[3], 0, 0x1E, 0x7B, 0x1D);
        // Entries start 23 px above originY, at 57.
        originY -= 23;

        int index;
        for (index = 8; index < 13; ++index) {
            // Locked entries use menuImages[7] rows 0-4 instead of the strip rows 8-12.
            if (savedData.boardUnlocked[index - 8] == 0) {
                this.drawImageRegion(originX, originY + (index - 8) * 21, this.menuImages[7], 0, (index - 8) * 17, 104, 17);
            } else {
                this.drawImageRegion(originX, originY + (index - 8) * 21, this.menuImages[4], 0, index * 17, 104, 17);
            }
        }

        this.drawImageRegion(originX - 27, originY - 11 + subMenuIndex * 21, this.menuImages[1], 0, 0, 157, 43);
        if (savedData.boardUnlocked[subMenuIndex] == 0) {
            this.drawImageRegion(originX, originY + subMenuIndex * 21, this.menuImages[7], 0, subMenuIndex * 17, 104, 17);
        } else {
            this.drawImageRegion(originX, originY + subMenuIndex * 21, this.menuImages[5], 0, (subMenuIndex + 8) * 17, 104, 17);
        }

        // cursorFrame cycles 0 to 5 but is not used for drawing on this screen.
        if (++cursorFrame == 6) {
            cursorFrame = 0;
        }

        this.drawImageRegion(centerX + 35, centerY + 77, this.dialogImages[5], 0, 0, 36, 13);
        this.drawImageRegion(centerX - 15, centerY + 77, this.dialogImages[5], 36, 0, 36, 13);
    }

    /**
     * Two entries 23 px apart from strip rows 15 and 16, so subMenuIndex must be 0 or 1.
     */
    void drawHelpMenu()
    {  int originX=35;
        int originY=80;
        this.drawImageRegion(0, 0, this.menuImages[0], 0, 0, this.screenWidth, this.screenHeight);
        this.drawImageRegion(originX - 10, originY - 55, this.menuImages[3], 0, 0x3A, 0x7B, 0x1D);

        for (int index = 15; index < 17; ++index)
        {  this.drawImageRegion(originX, originY + (index - 15) * 23, this.menuImages[4], 0, index * 17, 104, 17);
        }

        this.drawImageRegion(originX - 27, originY - 11 + subMenuIndex * 23, this.menuImages[1], 0, 0, 157, 43);
        this.drawImageRegion(originX, originY + subMenuIndex * 23, this.menuImages[5], 0, (subMenuIndex + 15) * 17, 104, 17);
        if (++cursorFrame == 6)
        {  cursorFrame = 0;
        }

        this.drawImageRegion(centerX + 35, centerY + 77, this.dialogImages[5], 0, 0, 36, 13);
        this.drawImageRegion(centerX - 15, centerY + 77, this.dialogImages[5], 36, 0, 36, 13);
    }

    /**
     * The panel is 165x180 and centered. pageIndex 0 and 1 match the "/2" page label.
     */
    void drawTraitPage()
    {  int panelX = (screenWidth - 165) / 2;
        int panelY = (screenHeight - 180) / 2;
        this.drawImageCentered(this.dialogImages[0]);
        this.drawImageClipped(this.dialogImages[3], panelX + 17, panelY + 32);
        if (pageIndex == 0) {
            this.setColor(0x7B, 0x28, 0x13);
            this.drawText("客人属性", this.centerX, panelY + 6, 17);
            // Icons in pageImage are 21x20 and placed 63 px apart along x (0, 63, 126, 189, 252).
            // Page 1 uses x 462.
            this.drawImageRegion(panelX + 11 - 10, panelY + 36, this.pageImage, 0, 0, 21, 20);
            this.drawText("没有耐性的客人", panelX + 34 - 10, panelY + 39, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 58, this.pageImage, 63, 0, 21, 20);
            this.drawText("时间充裕的客人", panelX + 34 - 10, panelY + 61, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 80, this.pageImage, 126, 0, 21, 20);
            this.drawText("失败时两倍打击", panelX + 34 - 10, panelY + 83, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 102, this.pageImage, 189, 0, 21, 20);
            this.drawText("减少待机时间", panelX + 34 - 10, panelY + 105, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 122, this.pageImage, 252, 0, 21, 20);
            this.drawText("增加待机时间", panelX + 34 - 10, panelY + 125, 20);
        } else if (pageIndex == 1) {
            this.setColor(123, 40, 19);
            this.drawText("客人属性", this.centerX, panelY + 6, 17);
            this.drawImageRegion(panelX + 11 - 10, panelY + 36, this.pageImage, 462, 0, 21, 20);
            this.drawText("改变订单的客人", panelX + 34 - 10, panelY + 39, 20);
        }

        this.drawText(pageIndex + 1 + "/2", this.centerX, panelY + 143 + 20, 17);
        this.drawImageClipped(this.dialogImages[6], this.centerX - 27 - this.animFrame(2), panelY + 145 + 20);
        this.drawImageFlipped(this.dialogImages[6], this.centerX + 20 + this.animFrame(2), panelY + 145 + 20, FLIP_MIRROR, 0, 0, 0);
        this.drawImageRegion(this.centerX + 35, panelY + 153 + 15, this.dialogImages[5], 0, 0, 36, 13);
    }
    /**
     * pageIndex runs 0 to 20 to match "/21".
     */
    void drawHelpPage()
    {  int panelX = (this.screenWidth - 165) / 2;
        int panelY = (this.screenHeight - 180) / 2;
        this.drawImageCentered(this.dialogImages[0]);
        this.setColor(0x7B, 0x28, 0x13);
        // Titles by page: 0-2 use title 0, 3-7 title 1, 8-10 title 6, 11-15 title 3, 16-20 title
        // 4.
        if (pageIndex < 3) {
            this.drawText(sectionTitles[0], this.centerX, panelY, 17);
        } else if (pageIndex < 8) {
            this.drawText(sectionTitles[1], this.centerX, panelY, 17);
        } else if (pageIndex < 11) {
            this.drawText(sectionTitles[6], this.centerX, panelY, 17);
        } else if (pageIndex < 16) {
            this.drawText(sectionTitles[3], this.centerX, panelY, 17);
        } else if (pageIndex < 21) {
            this.drawText(sectionTitles[4], this.centerX, panelY, 17);
        }

        for (int index = 0; index < 5; ++index) {
            // Each page shows five consecutive lines, so textsA needs at least 105 entries for
            // page 20. Anchor 0 places each line's top-left at the given point.
            this.graphics.drawString(helpTexts[index + 5 * pageIndex], panelX, panelY + 25 + index * lineHeight, 0);
        }

        this.drawText(pageIndex + 1 + "/21", this.centerX - 5, panelY + 140 + 20, 17);
        this.drawImageClipped(this.dialogImages[6], this.centerX - 47 - this.animFrame(2), panelY + 142 + 20);
        this.drawImageFlipped(this.dialogImages[6], this.centerX + 20 + this.animFrame(2), panelY + 142 + 20, FLIP_MIRROR, 0, 0, 0);
        this.drawImageRegion(this.centerX + 35, panelY + 153 + 10, this.dialogImages[5], 0, 0, 36, 13);
    }

    void drawAboutPage()
    {  int panelX = (this.screenWidth - 165) / 2;
        int panelY = (this.screenHeight - 180) / 2;
        this.drawImageCentered(this.dialogImages[0]);
        this.drawImageClipped(this.dialogImages[3], panelX + 17, panelY + 32);
        this.setColor(0x7B, 0x28, 0x13);
        this.drawText("关于", this.centerX, panelY + 6, 17);
        drawScrollingText(this.graphics, panelX, panelY + 40, 150, 110, 2);
        this.drawImageRegion(this.centerX + 35, panelY + 164, this.dialogImages[5], 0, 0, 36, 13);
    }

    /**
     * scrollOffset serves as the scroll offset and grows by speed on each call.
     */
    void drawScrollingText(Graphics g, int x, int y, int width, int height, int speed)
    {  if (this.scrollOffset >= 30000) {
        this.scrollOffset = 0;
    }

        this.scrollOffset += speed;
        // Clips to the given box so lines outside it are hidden.
        g.setClip(x, y, width, height);

        for (int index = 0; index < this.aboutLines.length; ++index) {
            g.setColor(0);
            // Line pitch is font height + 5. The cycle is the larger of pitch * line count and
            // height. Java % keeps the sign, so a line stays below the box until the offset passes
            // its own position, then rises. It jumps back to the bottom after one cycle. Example:
            // pitch 17, 8 lines, height 110 gives a cycle of 136. At offset 34, line 0 sits 34 px
            // above the box bottom.
            g.drawString(this.aboutLines[index], (this.clipWidth - g.getFont().stringWidth(this.aboutLines[index])) / 2, y + height + ((g.getFont().getHeight() + 5) * index - this.scrollOffset) % ((g.getFont().getHeight() + 5) * this.aboutLines.length >= height ? (g.getFont().getHeight() + 5) * this.aboutLines.length : height), 0);
        }

        // Restores the full screen clip.
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Three rows 45 px apart. subMenuIndex picks the highlighted row.
     */
    void drawSettingsPage()
    {  int panelX = (this.screenWidth - 165) / 2;
        int panelY = (this.screenHeight - 180) / 2;
        this.drawImageCentered(this.dialogImages[0]);
        this.drawImageClipped(this.dialogImages[3], panelX + 17, panelY + 32);
        this.drawImageClipped(this.dialogImages[3], panelX + 17, panelY + 32 + 45);
        this.drawImageClipped(this.dialogImages[3], panelX + 17, panelY + 32 + 90);
        this.setColor(250, 119, 77);
        this.setColor(123, 40, 19);
        this.drawText("环境设置", this.centerX, panelY + 6, 17);
        this.drawImageRegion(panelX + 13, panelY + 51 + subMenuIndex * 45, this.dialogImages[4], 0, 0, 139, 25);
        this.setColor(0, 0, 0);
        this.drawText("声音:", panelX + 23, panelY + 52, 20);
        this.drawImageClipped(this.dialogImages[6], panelX + 70, panelY + 59 + subMenuIndex * 45);
        this.drawImageFlipped(this.dialogImages[6], panelX + 132, panelY + 59 + subMenuIndex * 45, FLIP_MIRROR, 0, 0, 0);
        // A soundMuted value of 0 selects the right-hand 25 px frame.
        if (savedData.soundLevel == 0)
        {  this.drawImageRegion(panelX + 92, panelY + 58, this.dialogImages[8], 25, 0, 25, 12);
        }

        else
        {  this.drawImageRegion(panelX + 92, panelY + 58, this.dialogImages[8], 0, 0, 25, 12);
        }

        this.drawText("速度:", panelX + 23, panelY + 97, 20);
        // Speed bars: gameSpeed 50 gives 4 bars, 140 gives 1, and 170 or above gives none.
        int barCount = (170 - savedData.frameDelayMs) / 30;

        for (int index = 0; index < barCount; ++index)
        {  this.drawImageClipped(this.dialogImages[7], panelX + 80 + index * 10, panelY + 104);
        }

        this.drawImageRegion(this.centerX + 35, panelY + 153, this.dialogImages[5], 0, 0, 36, 13);
        this.drawImageRegion(this.centerX - 15, panelY + 153, this.dialogImages[5], 36, 0, 36, 13);
    }

    /**
     * Two entries 30 px apart from strip rows 6 and 7.
     */
    void drawStartMenu()
    {  int originX=68;
        int originY=110;
        // The background is taken from source x 0x28.
        this.drawImageRegion(0, 0, this.menuImages[0], 0x28, 0, this.screenWidth, this.screenHeight);

        this.drawImageRegion(originX - 10, originY - 55, this.menuImages[3], 0, 0, 0x7B, 0x1D);
        for (int idx = 6; idx < 8; ++idx)
        {  this.drawImageRegion(originX, originY + (idx - 6) * 30, this.menuImages[4], 0, idx * 17, 104, 17);
        }

        // Frames 0-1 use the 19 px cursor in menuImages[2]. Frames 2-5 use the 43 px cursor in
        // menuImages[1] and then wrap to 0. Once below 2, the frame only alternates between 0 and
        // 1.
        if (this.cursorFrame < 2)
        {  this.drawImageRegion(originX - 27, originY - 1 + subMenuIndex * 30, this.menuImages[2], 0, cursorFrame * 19, 157, 19);
            this.drawImageRegion(originX, originY + subMenuIndex * 30, this.menuImages[5], 0, (subMenuIndex + 6) * 17, 104, 17);
            if (++cursorFrame == 2)
            {  cursorFrame = 0;
            }

        }

        else
        {  this.drawImageRegion(originX - 27, originY - 11 + subMenuIndex * 30, this.menuImages[1], 0, (cursorFrame - 2) * 43, 157, 43);
            this.drawImageRegion(originX, originY + subMenuIndex * 30, this.menuImages[5], 0, (subMenuIndex + 6) * 17, 104, 17);
            if (++cursorFrame == 6)
            {  cursorFrame = 0;
            }

        }

        this.drawImageRegion(this.centerX + 35, this.centerY + 77, this.dialogImages[5], 0, 0, 36, 13);
        this.drawImageRegion(this.centerX - 15, this.centerY + 77, this.dialogImages[5], 36, 0, 36, 13);
    }

    void drawLockedMessage()
    {  int panelX = (this.screenWidth - 165) / 2;
        int panelY = (this.screenHeight - 180) / 2;
        this.drawBoardMenu();
        this.drawImageCentered(this.dialogImages[0]);
        this.setColor(0x7B, 0x28, 0x13);
        // lineCount must not exceed the 16 slots of labels.
        for (int i = 0; i < lineCount; ++i)
        {  this.drawText(lines[i], this.centerX, panelY + 50 + i * lineHeight, 17);
        }

        this.drawImageRegion(this.centerX + 35, panelY + 154, this.dialogImages[5], 0, 0, 36, 13);
    }
    /**
     * The panel is 130 px tall. boardIndex indexes sectionTitles.
     */
    void drawDifficultyPage()
    {  int panelX = (this.screenWidth - 165) / 2;
        int panelY = (this.screenHeight - 130) / 2;
        this.drawBoardMenu();
        this.drawImageCentered(this.dialogImages[0]);
        this.drawImageClipped(this.dialogImages[3], panelX + 17, panelY + 34);
        this.setColor(0x7B, 0x28, 0x13);
        this.drawText(sectionTitles[boardIndex], this.centerX, panelY + 16, 17);
        int spacing = this.animFrame(2);
        this.drawImageClipped(this.dialogImages[6], this.centerX - 7 - 5 - spacing, panelY + 52 + difficultyIndex * 20);
        this.drawImageFlipped(this.dialogImages[6], this.centerX + 50 + 5 + spacing, panelY + 52 + difficultyIndex * 20, FLIP_MIRROR, 0, 0, 0);
        this.drawText("难度:", this.centerX - 20, panelY + 50, 24);
        // The level label turns red only while the first row (difficultyIndex 0) is selected.
        if (difficultyIndex == 0)
        {  this.setColor(255, 30, 0);
        } else
        {  this.setColor(0x7B, 0x28, 0x13);
        }
        this.drawText("等级 " + (pageIndex + 1), this.centerX + 25, panelY + 50, 17);
        this.drawImageRegion(this.centerX + 35, panelY + 103, this.dialogImages[5], 0, 0, 36, 13);
        this.drawImageRegion(this.centerX - 15, panelY + 103, this.dialogImages[5], 36, 0, 36, 13);
    }

    /**
     * Draws the side gauge and the combo counter.
     */
    void drawHud() {
        // Example: offset 3600 / 20 / 18 = 10.
        int remainingTicks = this.stats.offset / 20 / this.cellSize;
        // In state 24, EVENT_HIGHLIGHT, highlightStep 10, the gauge shows only when actionDelay % 4
        // is 0 or 1, so it blinks two frames on and two off.
        if (this.nextState != 24 || this.scriptCommand != this.EVENT_HIGHLIGHT || highlightStep != 10 || this.actionDelay % 4 <= 1) {
            this.drawImageClipped(this.commonImages[7], this.centerX + 69, this.centerY - 23);
            if (this.activeSlot != this.MENU_NONE || remainingTicks >= 5 && remainingTicks < 22) {
                this.drawImageRegion(this.centerX + 64, this.centerY + 76, this.commonImages[8], 0, 0, 23, 16);
            }

            // Bar height is scaled to 95 px. Example: energy 50 with energyCap 100 gives 47.
            // energyCap must be non-zero whenever the gauge is drawn.
            int energyBar = 95 * energy / this.energyCap;
            if (energyBar > 0) {
                this.setColor(182, 0, 0);
                this.fillRectangle(this.centerX + 78, this.centerY + 74 - energyBar, 1, energyBar);
                this.setColor(255, 30, 0);
                this.fillRectangle(this.centerX + 79, this.centerY + 74 - energyBar, 1, energyBar);
            }
        }

        // comboTimer counts down one per frame, and the counter shows until it reaches 0.
        if (this.comboTimer > 0) {
            this.drawImageClipped(this.commonImages[6], this.centerX + 32, this.centerY + 77);
            this.drawTinyNumber(this.centerX + 50, this.centerY + 86, this.comboCount);
            --this.comboTimer;
        }

        return;
    }
    /**
     * Each icon image is a strip of four equal frames. A slot size of 0 or less skips centering on
     * that axis.
     */
    void drawCenteredIcon(int x, int y, int index, int frame, int slotW, int slotH)
    {  int iconW = this.imageWidth(this.iconImages[index]) / 4;
        int iconH = this.imageHeight(this.iconImages[index]);
        int offsetX = 0;
        if (slotW > 0)
        {  offsetX = (slotW - iconW) / 2;
        }

        int offsetY = 0;
        if (slotH > 0)
        {  offsetY = (slotH - iconH) / 2;
        }

        // Frame 0 draws the fourth strip frame through drawClipped with drawFlag. Frames 1-3 draw
        // strip frames 0-2.
        if (frame == 0)
        {  this.drawClipped(x + offsetX, y + offsetY, this.iconImages[index], 3 * iconW, 0, iconW, iconH, 0, 0, drawFlag, 0);
        }

        else
        {  this.drawImageRegion(x + offsetX, y + offsetY, this.iconImages[index], (frame - 1) * iconW, 0, iconW, iconH);
        }

    }

    void drawSleeping() {
        int frame = this.animFrame(4);
        this.setColor(0, 0, 0);
        this.fillRectangle(0, 0, this.screenWidth, this.screenHeight);
        this.setColor(255, 255, 255);
        // Any result other than 0-2 shows four dots.
        if (frame == 0) {
            this.drawText("Zzz.", this.centerX - 15, this.centerY - 10, 20);
        } else if (frame == 1) {
            this.drawText("Zzz..", this.centerX - 15, this.centerY - 10, 20);
        } else if (frame == 2) {
            this.drawText("Zzz...", this.centerX - 15, this.centerY - 10, 20);
        } else {
            this.drawText("Zzz....", this.centerX - 15, this.centerY - 10, 20);
        }

        return;
    }
    void drawLoading() {
        int alpha;
        if (this.fadeStep > 4) {
            if ((8 - this.fadeStep) * 64 > 255) {
                alpha = 255;
            }
        } else if (this.fadeStep * 64 - 1 < 0) {
            alpha = 0;
        }

        // 16777215 below is 0xFFFFFF, white text on black.
        this.graphics.setColor(0);
        this.graphics.fillRect(0, 0, this.screenWidth, this.screenHeight);
        this.graphics.setColor(16777215);
        // Centered horizontally. Anchor 0 puts the text top at mid-screen.
        this.graphics.drawString("加载中。。", (this.screenWidth - this.graphics.getFont().stringWidth("加载中。。")) / 2, this.screenHeight / 2, 0);
        return;
    }
  byte spriteBaseFrame = 1;
  int choice;
  Image frontImage;

  class IntRecord {
    int newFlag;
    int forFlag;
    int intFlag;
    int doFlag;
    int ifFlag;
    int mode;
  }

  class ShortRecord {
    short mode;
    short ifFlag;
    short caseFlag;
    short newFlag;
    short forFlag;
    short byteFlag;
    short tryFlag;
    short intFlag;
    short doFlag;
  }

  /**
   * With activeSlot MENU_MAIN the banner slides in first and the dialog waits 30 ticks; any other
   * slot draws the same dialog at once.
   */
  void drawResult() {
    int x, y;

    if (activeSlot == MENU_MAIN) {
      if (elapsedTicks < 30) {
        // The banner slides 2 px per tick from centerX+12 at tick 0 to centerX-46 at tick 29, then
        // holds at centerX-48 from tick 30, when the dialog also appears.
        x = centerX + 12 - ((int) elapsedTicks) * 2;
      } else {
        x = centerX - 48;
      }
      y = centerY - 30;
      drawImageRegion(x, y, commonImages[25], 0, animFrame(2) * 21, 97, 21);
      if (elapsedTicks >= 30) {
        x = (screenWidth - 165) / 2;
        y = (screenHeight - 178) / 2;
        drawImageCentered(dialogImages[0]);

        if (activeSlot != MENU_NONE) {
          setColor(123, 40, 19);
          drawText("结果", centerX, y + 4, 17);
          drawText("现在分数", x + 20, y + 30, 20);
          // Score is nullFlag*5 + intFlag + peakCombo*8, and the combo count is peakCombo. For example,
          // nullFlag 2, intFlag 3 and peakCombo 4 give 10+3+32 = 45, shown as "45分 4连击".
          String scoreText = new StringBuffer()
              .append(roundStats.nullFlag * 5 + roundStats.intFlag + roundStats.peakCombo * 8)
              .append("分 ")
              .append(roundStats.peakCombo)
              .append("连击").toString();

          setColor(250, 119, 77);

          drawText(scoreText, x + 150, y + 56, 24);
          drawImageClipped(dialogImages[3], x + 17, y + 72);
          setColor(123, 40, 19);
          int row;
          // Each boardIndex owns three consecutive score slots starting at boardIndex*3. With
          // farmKind set on boardIndex 3 the table reads slots 12..14 instead of 9..11, so
          // savedData.highScores needs at least 15 entries.
          if (farmKind == 1 && boardIndex == 3) {
            for (row = 0; row < 3; row++) {
              drawText(new StringBuffer()
                  .append(row + 1)
                  .append("位")
                  .toString(), x + 20, y + 86 + row * lineHeight, 20);
              drawText(new StringBuffer()
                  .append(savedData.highScores[12 + row])
                  .append("分")
                  .toString(), x + 150, y + 86 + row * lineHeight, 24);
            }
          } else {
            for (row = 0; row < 3; row++) {
              drawText(new StringBuffer()
                  .append(row + 1)
                  .append("位")
                  .toString(), x + 20, y + 86 + row * lineHeight, 20);
              drawText(new StringBuffer()
                  .append(savedData.highScores[(boardIndex * 3 + row)])
                  .append("分")
                  .toString(), x + 150, y + 86 + row * lineHeight, 24);
            }
          }

          if (menuIndex == 0) {
            setColor(189, 117, 24);
            fillRectangle(centerX - 14, y + 155, buttonWidth * 2 + 8, lineHeight);
            setColor(255, 255, 255);
          } else {
            setColor(133, 133, 133);
          }
          drawText("确定", centerX - 10, y + 155, 20);
        }
      }
    } else {
      x = (screenWidth - 165) / 2;
      y = (screenHeight - 178) / 2;
      drawImageCentered(dialogImages[0]);
      if (activeSlot != MENU_NONE) {
        setColor(123, 40, 19);
        drawText("结果", centerX, y + 4, 17);
        drawText("现在分数", x + 20, y + 30, 20);
        String scoreText = new StringBuffer()
            .append(roundStats.nullFlag * 5 + roundStats.intFlag + roundStats.peakCombo * 8)
            .append("分 ")
            .append(roundStats.peakCombo)
            .append("连击").toString();

        setColor(250, 119, 77);

        drawText(scoreText, x + 150, y + 56, 24);
        drawImageClipped(dialogImages[3], x + 17, y + 72);
        setColor(123, 40, 19);
        int row;
        // Same slot rule as the sliding branch: slots 12..14 for farmKind 1 on boardIndex 3, otherwise
        // boardIndex*3 up to +2.
        if (farmKind == 1 && boardIndex == 3) {
          for (row = 0; row < 3; row++) {
            drawText(new StringBuffer()
                .append(row + 1)
                .append("位")
                .toString(), x + 20, y + 86 + row * lineHeight, 20);
            drawText(new StringBuffer()
                .append(savedData.highScores[12 + row])
                .append("分")
                .toString(), x + 150, y + 86 + row * lineHeight, 24);
          }
        } else {
          for (row = 0; row < 3; row++) {
            drawText(new StringBuffer()
                .append(row + 1)
                .append("位")
                .toString(), x + 20, y + 86 + row * lineHeight, 20);
            drawText(new StringBuffer()
                .append(savedData.highScores[boardIndex * 3 + row])
                .append("分")
                .toString(), x + 150, y + 86 + row * lineHeight, 24);
          }
        }

        if (menuIndex == 0) {
          setColor(189, 117, 24);
          fillRectangle(centerX - 14, y + 155, buttonWidth * 2 + 8, lineHeight);
          setColor(255, 255, 255);
        } else {
          setColor(133, 133, 133);
        }
        drawText("确定", centerX - 10, y + 155, 20);
      }
    }
  }

  void drawTicketDialog() {
    int x, y;

    // 绘制背景
    x = (screenWidth - 166) / 2;
    y = (screenHeight - 147) / 2;
    drawImageClipped(backgroundImage, x, y);

    // 绘制航班目的地
    setColor(0, 0, 0);
    // The destination is always the other city: channel 0 shows cityNames[1], and any other
    // channel shows cityNames[0].
    drawText("飞往" + cityNames[(stats.location == 0 ? 1 : 0)], x + 50, y + 18, 20);

    // 绘制票价信息
    setColor(0, 0, 0);
    drawText("机票：1000元", x + 30, y + 70, 20);

    // 绘制是/否按钮
    setColor(0, 0, 0);
    // menuIndex 0 highlights "是" and 1 highlights "否"; other values highlight neither.
    if (menuIndex == 0) { // 选中"是"
      setColor(189, 117, 24);
      fillRectangle(x + 39, y + 117, 40, 16);
      setColor(255, 255, 255);
    } else {
      setColor(133, 133, 133);
    }
    drawText("是", x + 53, y + 117, 20);
    if (menuIndex == 1) { // 选中"否"
      setColor(189, 117, 24); // 金黄色
      fillRectangle(centerX + 1, y + 117, 40, 16);
      setColor(255, 255, 255);
    } else {
      setColor(127, 127, 127);
    }
    drawText("否", centerX + 15, y + 117, 20);
  }

  void drawLevelUpBanner() {
    // 背景
    if (levelUpTimer > 28) {
      // Each band covers two values of levelUpTimer. Above 22 the background panel slides in through
      // offsets -270, -170 and -110 before settling at -120. After that, the strip from
      // levelUpImages[2] steps right (source x 0, 19, 38, 58, 77, 96, 119, 137) while levelUpImages[1]
      // is drawn in pieces around it.
      drawImageFlipped(levelUpImages[0], centerX - 270, centerY - 46, 0, 0, panelCol, 192);
    } else if (levelUpTimer > 26 && levelUpTimer <= 28) {
      drawImageFlipped(levelUpImages[0], centerX - 170, centerY - 46, 0, 0, panelCol, 192);
    } else if (levelUpTimer > 24 && levelUpTimer <= 26) {
      drawImageFlipped(levelUpImages[0], centerX - 110, centerY - 46, 0, 0, panelCol, 192);
    } else if (levelUpTimer > 22 && levelUpTimer <= 24) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(levelUpImages[3], centerX - 86, centerY - 36);
      drawImageRegion(centerX - 35, centerY - 20, levelUpImages[1], 0, 0, 63, 18);
      drawImageRegion(centerX + 28, centerY - 20, levelUpImages[1], 63, 0, 27, 18);
    } else if (levelUpTimer > 20 && levelUpTimer <= 22) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(levelUpImages[3], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 27, levelUpImages[2], 0, 0, 19, 28);
      drawImageRegion(centerX - 22, centerY - 20, levelUpImages[1], 13, 0, 77, 18);
    } else if (levelUpTimer > 18 && levelUpTimer <= 20) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(levelUpImages[7], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 20, levelUpImages[1], 0, 0, 13, 18);
      drawImageRegion(centerX - 28, centerY - 27, levelUpImages[2], 19, 0, 19, 28);
      drawImageRegion(centerX - 9, centerY - 20, levelUpImages[1], 25, 0, 65, 18);
    } else if (levelUpTimer > 16 && levelUpTimer <= 18) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(levelUpImages[4], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 20, levelUpImages[1], 0, 0, 25, 18);
      drawImageRegion(centerX - 16, centerY - 27, levelUpImages[2], 38, 0, 20, 28);
      drawImageRegion(centerX + 4, centerY - 20, levelUpImages[1], 38, 0, 52, 18);
    } else if (levelUpTimer > 14 && levelUpTimer <= 16) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageFlipped(levelUpImages[3], centerX - 88, centerY - 36, FLIP_MIRROR, 0, 0, 0);
      drawImageRegion(centerX - 41, centerY - 20, levelUpImages[1], 0, 0, 38, 18);
      drawImageRegion(centerX - 3, centerY - 27, levelUpImages[2], 58, 0, 19, 28);
      drawImageRegion(centerX + 16, centerY - 20, levelUpImages[1], 50, 0, 40, 18);
    } else if (levelUpTimer > 12 && levelUpTimer <= 14) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(levelUpImages[5], centerX - 85, centerY - 27);
      drawImageRegion(centerX - 41, centerY - 20, levelUpImages[1], 0, 0, 50, 18);
      drawImageRegion(centerX + 9, centerY - 27, levelUpImages[2], 77, 0, 19, 28);
      drawImageRegion(centerX + 28, centerY - 20, levelUpImages[1], 63, 0, 27, 18);
    } else if (levelUpTimer > 10 && levelUpTimer <= 12) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(levelUpImages[6], centerX - 85, centerY - 62);
      drawImageRegion(centerX - 41, centerY - 20, levelUpImages[1], 0, 0, 63, 18);
      drawImageRegion(centerX + 22, centerY - 27, levelUpImages[2], 96, 0, 23, 28);
      drawImageRegion(centerX + 45, centerY - 20, levelUpImages[1], 78, 0, 12, 18);
    } else if (levelUpTimer > 8 && levelUpTimer <= 10) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(levelUpImages[7], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 20, levelUpImages[1], 0, 0, 78, 18);
      drawImageRegion(centerX + 37, centerY - 27, levelUpImages[2], 119, 0, 18, 28);
    } else if (levelUpTimer > 6 && levelUpTimer <= 8) {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageFlipped(levelUpImages[3], centerX - 88, centerY - 36, FLIP_MIRROR, 0, 0, 0);
      drawImageClipped(levelUpImages[1], centerX - 41, centerY - 20);
      drawImageRegion(centerX + 52, centerY - 27, levelUpImages[2], 137, 0, 14, 28);
    } else {
      // 背景
      drawImageFlipped(levelUpImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageFlipped(levelUpImages[3], centerX - 88, centerY - 36, FLIP_MIRROR, 0, 0, 0);
      drawImageClipped(levelUpImages[1], centerX - 41, centerY - 20);
      drawImageRegion(centerX + 52, centerY - 27, levelUpImages[2], 137, 0, 14, 28);
      drawImageRegion(centerX + 66, centerY - 27, levelUpImages[2], 137, 0, 14, 28);
    }

  }

  void drawPauseMenu() {
    int y2 = (screenWidth - 165) / 2;
    int y = (screenHeight - 180) / 2;
    drawImageCentered(dialogImages[0]);
    for (int i = 0; i < 5; i++) {
      if (i == menuIndex) {
        // The highlight image is drawn 2 px above the text row; anchor 17 is Graphics.HCENTER |
        // Graphics.TOP.
        this.graphics.drawImage(this.dialogImages[10], centerX, y + 15 - 2 + i * lineHeight, 17);
        setColor(255, 255, 0);
        drawText(menuItems[i], centerX, y + 15 + i * lineHeight, 17);
        continue;
      }
      setColor(0, 0, 0);
      drawText(menuItems[i], centerX, y + 15 + i * lineHeight, 17);
    }

    drawImageRegion(centerX + 37, y + 147, dialogImages[5], 72, 0, 36, 13);
    drawImageRegion(centerX - 17, y + 147, dialogImages[5], 108, 0, 36, 13);
  }

  void drawNoSaveMessage() {
    int x = (screenWidth - 165) / 2;
    int y = (screenHeight - 156) / 2;
    drawImageCentered(this.dialogImages[0]);
    setColor(0, 0, 0);
    drawText("没有存档", centerX, y + 40, 17);
    drawImageRegion(x + 65, y + 128, this.dialogImages[5], 108, 0, 36, 13);
  }

  void drawExitConfirm() {
    int x = (screenWidth - 165) / 2;
    int y = (screenHeight - 188) / 2;
    drawImageCentered(this.dialogImages[0]);
    setColor(0, 0, 0);
    String message;
    // Index 3 is the "主菜单" entry of menuItems; any other index, such as 4 "退出游戏", gets the exit
    // question.
    if (this.menuIndex == 3) {
      message = "是否返回主菜单";
    } else {
      message = "是否退出游戏";
    }
    drawText(message, centerX, y + 40, 17);

    // choice 0 highlights "是" and 1 highlights "否"; any other value leaves both grey.
    if (confirmChoice == 0) {
      setColor(189, 117, 24);
      fillRectangle(centerX - 50, y + 152, 40, this.graphics.getFont().getHeight() + 2);
      setColor(255, 255, 255);
    } else {
      setColor(133, 133, 133);
    }
    drawText("是", centerX - 30, y + 152, 17);

    if (confirmChoice == 1) {
      setColor(189, 117, 24);
      fillRectangle(centerX + 10, y + 152, 40, this.graphics.getFont().getHeight() + 2);
      setColor(255, 255, 255);
    } else {
      setColor(127, 127, 127);
    }
    drawText("否", centerX + 30, y + 152, 17);
  }

  void paintWorkshop() {
    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centring the board background on the
    // screen.
    graphics.drawImage(this.boardBackground, screenWidth / 2, screenHeight / 2, 3);
    drawCustomerRow();

    // Cells form a 3-column grid with a 36 px horizontal and 34 px vertical pitch; cell 4 is
    // column 1, row 1, offset by 36 and 34. stationCount must not exceed 9, the size of workstations.
    for (int i = 0; i < stationCount; i++) {
      // A hits value of PHASE_OFF marks an empty cell; it is drawn only as the blinking tutorial
      // hint for level 4.
      if (workstations[i].status == PHASE_OFF) {
        // 闪烁显示
        if (nextState == 24
            && scriptCommand == EVENT_HIGHLIGHT
            && highlightStep == 4) {
          // Drawn for two of every four actionDelay values, which gives the blink.
          if (actionDelay % 4 < 2) {
            drawImageRegionAlpha(
                centerX - 50 + i % 3 * 36,
                centerY - 42 + i / 3 * 34,
                boardImages[0],
                0,
                0,
                26,
                29,
                127);
          }
        }
        continue;
      }
      // product is used as the column into the layout row, so it must be 0..2.
      short productIcon = lanePoints[layoutIndex][workstations[i].product];

      // The icon sheet holds four equal frames side by side; frame 3 (3 * imageWidth) is the one
      // used for the plain state below.
      int iconWidth = imageWidth(iconImages[productIcon]) / 4;
      int iconHeight = imageHeight(iconImages[productIcon]);

      if (workstations[i].status == ACTION_RETREAT) {
        drawImageRegion(
            centerX - 49 + i % 3 * 36 + (27 - iconWidth) / 2,
            centerY - 39 + i / 3 * 34,
            iconImages[productIcon],
            workstations[i].variant * iconWidth,
            0,
            iconWidth,
            iconHeight);
      } else if (workstations[i].status == ACTION_GUARD) {
        if (workstations[i].growth == 1) {
          drawClipped(
              centerX - 49 + i % 3 * 36 + (27 - iconWidth) / 2,
              centerY - 39 + i / 3 * 34,
              iconImages[productIcon],
              workstations[i].variant * iconWidth,
              0,
              iconWidth,
              iconHeight,
              0,
              0,
              fireFrame,
              0);
        } else if (workstations[i].growth > 1) {
          drawClipped(
              centerX - 49 + i % 3 * 36 + (27 - iconWidth) / 2,
              centerY - 39 + i / 3 * 34,
              iconImages[productIcon],
              workstations[i].variant * iconWidth,
              0,
              iconWidth,
              iconHeight,
              0,
              0,
              spriteBaseFrame + workstations[i].variant,
              0);
        }
      } else {
        drawClipped(
            centerX - 49 + i % 3 * 36 + (27 - iconWidth) / 2,
            centerY - 39 + i / 3 * 34,
            iconImages[productIcon],
            3 * iconWidth,
            0,
            iconWidth,
            iconHeight,
            0,
            0,
            drawFlag,
            0);
      }

      if (workstations[i].status == ACTION_BUSY) {
        // 按 cash / losses 的比例遮盖
        int h = 29 * workstations[i].countdown / workstations[i].period;
        drawImageRegionAlpha(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34 + h,
            boardImages[0],
            workstations[i].variant * 26,
            h,
            26,
            29 - h,
            127);
      } else if (workstations[i].status == PHASE_FLASHING && workstations[i].countdown % 2 == 0) {
        drawImageRegionAlpha(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34,
            boardImages[0],
            workstations[i].variant * 26,
            0,
            26,
            29,
            127);
      } else if (workstations[i].status == ACTION_RETREAT && workstations[i].countdown > 0) {
        // Cycles through three 32 px frames as cash counts.
        drawImageRegion(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34,
            commonImages[14],
            workstations[i].countdown % 3 * 32,
            0,
            32,
            34);
      } else if (workstations[i].status == RESULT_FAILED) {
        // Vertical offset is 10 + cash: cash 0 sits 10 px down and cash 10 sits 20 px down.
        drawImageRegion(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34 + 20 - (10 - workstations[i].countdown),
            commonImages[4],
            123,
            0,
            41,
            13);
      }
    }

    // Cells below stationCount get a 10 px number glyph taken at i*10 in commonImages[0]; the
    // remaining cells up to 9 get the placeholder image.
    for (int i = 0; i < 9; i++) {
      if (i < stationCount) {
        drawImageRegion(
            centerX - 55 + i % 3 * 36, centerY - 47 + i / 3 * 35, commonImages[0], i * 10, 0, 10, 10);
      } else {
        drawImageClipped(boardImages[1], centerX - 49 + i % 3 * 36, centerY - 42 + i / 3 * 35);
      }
    }

    if (nextState == 24
        && scriptCommand == EVENT_HIGHLIGHT
        && highlightStep == 1) {
      if (actionDelay % 4 < 2) {
        drawImageRegion(centerX - 59, centerY + 62, commonImages[0], 90, 0, 10, 10);
        drawImageRegion(centerX - 50, centerY + 71, commonImages[13], 23 * chosenColor, 0, 23, 20);
      }
      // chosenColor is advanced during painting, once every four actionDelay values, and wraps 0,
      // 1, 2 to match the three 23 px frames of commonImages[13].
      if (actionDelay % 4 == 3) {
        chosenColor++;
        if (chosenColor > 2) {
          chosenColor = 0;
        }
      }
    } else {
      drawImageRegion(centerX - 59, centerY + 62, commonImages[0], 90, 0, 10, 10);
      drawImageRegion(centerX - 50, centerY + 71, commonImages[13], 23 * chosenColor, 0, 23, 20);
    }

    // cursorPos selects the column in the layout row here, so it must be 0..2 whenever the board
    // is drawn.
    short chosenIcon = lanePoints[layoutIndex][cursorPos];
    int chosenIconWidth = imageWidth(iconImages[chosenIcon]) / 4;
    int chosenIconHeight = imageHeight(iconImages[chosenIcon]);

    if (nextState == 24
        && scriptCommand == EVENT_HIGHLIGHT
        && highlightStep == 2) {
      if (actionDelay % 4 < 2) {
        drawImageRegion(centerX + 18, centerY + 62, commonImages[0], 110, 0, 10, 10);
        drawClipped(
            centerX + 29 + (25 - chosenIconWidth) / 2,
            centerY + 66,
            iconImages[chosenIcon],
            0,
            0,
            chosenIconWidth,
            chosenIconHeight,
            0,
            0,
            drawFlag,
            0);
      }
      if (actionDelay % 4 == 3) {
        // cursorPos cycles 0, 1, 2 in the same way, which keeps it a valid column for lanePoints
        // on the next paint.
        cursorPos++;
        if (cursorPos > 2) {
          cursorPos = 0;
        }
      }
    } else {
      drawImageRegion(centerX + 18, centerY + 62, commonImages[0], 110, 0, 10, 10);
      drawClipped(
          centerX + 29 + (25 - chosenIconWidth) / 2,
          centerY + 66,
          iconImages[chosenIcon],
          3 * chosenIconWidth,
          0,
          chosenIconWidth,
          chosenIconHeight,
          0,
          0,
          drawFlag,
          0);
    }

    if (nextState == 24
        && scriptCommand == EVENT_HIGHLIGHT
        && highlightStep == 3) {
      if (actionDelay % 4 < 2) {
        drawImageRegion(
            centerX - 13 + (26 - chosenIconWidth) / 2,
            centerY + 68,
            iconImages[chosenIcon],
            chosenColor * chosenIconWidth,
            0,
            chosenIconWidth,
            chosenIconHeight);
      }
    } else {
      drawImageRegion(
          centerX - 13 + (26 - chosenIconWidth) / 2,
          centerY + 68,
          iconImages[chosenIcon],
          chosenColor * chosenIconWidth,
          0,
          chosenIconWidth,
          chosenIconHeight);
    }

    drawHud();

    // The intro overlay covers only the first 40 ticks.
    if (elapsedTicks < 40) {
      drawRoundStartBanner();
    }
  }

  void drawBoutiquePanels() {
    for (int i = 0; i < 9; i++) {
      int x, y;
      if (i < 6) {
        x = centerX - 63 + i % 3 * 42;
        y = centerY - 97 + i / 3 * 68;
      } else {
        x = centerX - 77 + i % 3 * 42;
        y = centerY + 34;
      }

      if (customers[i].mode == CUSTOMER_ARRIVING
          || customers[i].mode == CUSTOMER_SERVED
          || customers[i].mode == CUSTOMER_LEFT_UNPAID) {
        continue;
      }
    }

    if ((openPanels & 1) != 0) {
      drawImageClipped(boardImages[0], centerX - 70, centerY - 69);
      drawImageClipped(commonImages[3], centerX - 68, centerY - 28);
      // 红色比例条
      int waitBar = 20 - 20 * customers[activeIndex].amountLeft[0] / customers[activeIndex].waitTime;
      if (waitBar > 0) {
        setColor(255, 30, 0);
        fillRectangle(centerX - 66, centerY - 26, waitBar, 2);
      }
      // Outside the nextState 25 / EVENT_HIGHLIGHT / level 12 step this is always drawn; during that
      // step it blinks on two of every four ticks.
      if (nextState != 25
          || scriptCommand != EVENT_HIGHLIGHT
          || highlightStep != 12
          || actionDelay % 4 <= 1) {
        drawCenteredIcon(
            centerX - 69,
            centerY - 67,
            lanePoints[layoutIndex][customers[activeIndex].itemKind[0]],
            customers[activeIndex].itemColor[0],
            36,
            36);
      }
      drawCenteredIcon(centerX - 34, centerY - 64, lanePoints[layoutIndex][0], 0, 36, 36);
      drawCenteredIcon(centerX - 5, centerY - 64, lanePoints[layoutIndex][1], 0, 36, 36);
      drawCenteredIcon(centerX + 24, centerY - 64, lanePoints[layoutIndex][2], 0, 36, 36);
      if (nextState != 25
          || scriptCommand != EVENT_HIGHLIGHT
          || highlightStep != 13
          || actionDelay % 4 <= 1) {
        drawImageRegion(centerX - 35, centerY - 67, commonImages[0], 0, 0, 10, 10);
        drawImageRegion(centerX - 6, centerY - 67, commonImages[0], 10, 0, 10, 10);
        drawImageRegion(centerX + 25, centerY - 67, commonImages[0], 20, 0, 10, 10);
      }
      if (nextState != 25
          || scriptCommand != EVENT_HIGHLIGHT
          || highlightStep != 14
          || actionDelay % 4 <= 1) {
        drawImageRegion(centerX - 35, centerY - 33, commonImages[0], 30, 0, 10, 10);
        drawImageRegion(centerX - 6, centerY - 33, commonImages[0], 40, 0, 10, 10);
        drawImageRegion(centerX + 25, centerY - 33, commonImages[0], 50, 0, 10, 10);
      }
      // The selection highlight is hidden only while nextState is 25 with positive openPanels, unless
      // scriptCommand is eventRunScene.
      if (nextState != 25
          || openPanels <= 0
          || scriptCommand == eventRunScene) {
        if (bonusState == 1 && cursorPos >= 0) {
          // bonusSlots[0] picks a 28 px frame of boardImages[4]; the slots are 29 px apart.
          drawImageRegion(
              centerX - 32 + cursorPos * 29,
              centerY - 58,
              boardImages[4],
              bonusSlots[0] * 28,
              0,
              28,
              21);
        } else if (bonusState == 2 && chosenColor >= 0) {
          drawImageRegion(centerX - 32 + cursorPos * 29, centerY - 58, boardImages[4], 0, 0, 28, 21);
          // chosenColor addresses a 3-column grid with 29 px columns and 22 px rows; chosenColor
          // 4 lands in column 1, row 1.
          drawImageRegion(
              centerX - 32 + chosenColor % 3 * 29,
              centerY - 33 + chosenColor / 3 * 22,
              boardImages[4],
              bonusSlots[0] * 28,
              0,
              28,
              21);
        }
      }
    }
    if ((openPanels & 2) != 0) {
      int panelX = centerX - 64;
      int y = centerY + 37;

      drawImageClipped(this.boardImages[5], panelX, y);

      drawCenteredIcon(panelX - 1,
          y + 2,
          this.lanePoints[this.layoutIndex][this.customers[this.actionLeft].itemKind[0]],
          this.customers[this.actionLeft].itemColor[0],
          36,
          36);

      drawImageRegion(panelX + 1, y + 20, this.boardImages[6], this.customers[this.actionLeft].itemSize[0] * 16, 0, 16, 16);
      this.drawImageClipped(this.commonImages[3], panelX, y + 36);

      // 红色比例条
      int waitBar = 20 - 20 * this.customers[this.actionLeft].amountLeft[0] / this.customers[this.actionLeft].waitTime;
      if (waitBar > 0) {
        this.setColor(255, 30, 0);
        this.fillRectangle(panelX + 2, y + 38, waitBar, 2);
      }

      int i;
      for (i = 0; i < 3; ++i) {
        this.drawCenteredIcon(panelX + 34 + i * 28,
            y + 3,
            this.lanePoints[this.layoutIndex][this.customers[this.actionLeft].itemKind[0]],
            this.customers[this.actionLeft].itemColor[0],
            36,
            36);

        drawImageRegion(panelX + 36 + i * 28, y + 21, boardImages[6], i * 16, 0, 16, 16);

        if (this.nextState != 25 || this.scriptCommand != this.EVENT_HIGHLIGHT || this.highlightStep != 16
            || this.actionDelay % 4 <= 1) {
          // Number glyphs 6..8 sit at source x 60, 70 and 80 in commonImages[0].
          this.drawImageRegion(panelX + 36 + i * 28, y + 3, this.commonImages[0], (i + 6) * 10, 0, 10, 10);
        }
      }

      if ((this.nextState != 25 || this.openPanels <= 0 || this.scriptCommand == this.eventRunScene)
          && this.chosenSize >= 0) {
        // chosenSize picks the 28 px column for the highlight; a negative value skips the
        // highlight entirely.
        this.drawImageRegion(centerX - 27 + this.chosenSize * 28,
            y + 10,
            this.boardImages[4],
            this.bonusSlots[1] * 28,
            0,
            28,
            21);
      }
    }
  }
    int startValue = 341;
    byte NUM_SPRITE_SLOTS = 16;
    public static final byte MAX_LEVEL = 33;

    // === Unit kinds ===
    byte KIND_IMPATIENT_A = 2;
    byte KIND_PATIENT_A = 10;
    byte STATE_ACTIVE_FIRST = 2;
    byte STATE_ACTIVE_LAST = 5;
    byte STATE_HEALING = 8;

    // === Cannon states ===
    byte MACHINE_OFF = 0;
    byte PLOT_FED = 1;
    byte CANNON_RELOADING = 2;
    byte CANNON_RELOADING_ALT = 4;
    byte MACHINE_FLASHING = 5;
    byte MACHINE_FAILED = 9;
    byte ORDER_SIZE_PENDING = 3;

    byte MODE_TUTORIAL = 18;

    // icon layouts: row is layoutIndex (0..11), column a 0..2 position
    short[][] LAYOUT_TABLE = {
            {0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5},
            {3, 4, 8}, {3, 7, 8}, {6, 7, 8}, {6, 7, 11},
            {6, 10, 11}, {9, 10, 11}, {9, 10, 2}, {9, 1, 2}
    };
    int currentScreen;
    Image[] farmImages = new Image[11];
    short stateCounter;
    int[] charges = new int[3];
    int[] levels = new int[3];
    int progress;
    int progressMax;
    int effectFrame;
    int effectType;
    int weaponType;
    int[] riseOffsets = new int[3];
    short unlockedCount;
    short chargeMax;
    short trailLength;
    int tutorialStep;
    /**
     * On the barracks screen, indices 0..2 are the columns and 3..5 the lower slots.
     */
    Cannon[] cannons = new Cannon[9];
    ItemSlot[] projectiles = new ItemSlot[NUM_SPRITE_SLOTS];

    class LineSegment {
        int p1;
        int p0;
        int x1;
        int y0;
        int x0;
        int y1;
    }

    class UnitStats {
        short health;
        short attack;
        short defense;
        short speed;
        short range;
        short cost;
        short level;
        short experience;
        short reward;
    }

    class Cannon {
        int state;
        int target;
        int frame;
        int level;
        int timer;
        int timerMax;

        /**
         * Zeroing state also returns the cannon to MACHINE_OFF.
         */
        public void reset() {
            state = 0;
            target = 0;
            frame = 0;
            level = 0;
            timer = 0;
            timerMax = 0;
        }
    }

    class CannonConfig {
        short iconIndex;
        short cost;
        short atk;
        short direction;
        short maxAmmo;
        short iconFrame;
        short maxEnergy;
        short deployCost;
        short maxChargeTicks;
        short maxEnergyReserve;
        short reloadTicks;
        short deployTicks;
    }

    /**
     * Shop screen: six upper slots and three lower slots with their units.
     */
    void paintBoutique() {
        // Icon index for each unit kind
        int[] figureIndex = {0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2};

        // Background (centered on screen)
        graphics.drawImage(boardBackground, screenWidth / 2, screenHeight / 2,
                Graphics.VCENTER | Graphics.HCENTER);

        // Slot frames, 3 columns x 2 rows
        for (int i = 0; i < 6; i++) {
            // Frames sit 42 px apart in 3 columns and 68 px apart in 2 rows. The source half
            // alternates with i % 2. For example, i = 4 lands at (centerX - 16, centerY - 22) with
            // srcX 0.
            int dx = centerX - 58 + (i % 3) * 42;
            int dy = centerY - 88 + (i / 3) * 68 - 2;
            int srcX = (i % 2) * 20;
            drawImageRegion(dx, dy, boardImages[1], srcX, 0, 20, 58);
        }

        // Selection marker, slot numbers and unit cards of the upper slots
        for (int i = 0; i < 6; i++) {
            // For example, i = 5 gives tx = centerX + 21 and ty = centerY - 24.
            int tx = centerX - 63 + (i % 3) * 42;
            int ty = centerY - 92 + (i / 3) * 68;

            if (activeIndex == i) {
                // The marker bobs 1 px on each alternate frameCounter value.
                drawImageClipped(commonImages[2],
                        tx + 26, ty - 22 + frameCounter % 2);
            }
            // Slot number
            drawImageRegion(tx + 5, ty, commonImages[0],
                    i * 10, 0, 10, 10);

            // Idle upper slots show only the frame, marker and number.
            if (customers[i].mode != STATE_IDLE) {
                drawImageOffset(customerSImages[36],
                        tx + 25, ty + 52, 192);
                // figureIndex has 24 entries, so every unit kind must be in 0..23.
                drawSmallCustomer(figureIndex[customers[i].kind], tx + 22, ty + 66, -1, -1, customers[i].mode);
                if (customers[i].mode == STATE_ACTIVE_LAST
                        && (customers[i].value == ORDER_UNMATCHED
                        || customers[i].value == ORDER_MATCHED)) {
                    // The banner frame (51 px wide) is chosen by animFrame(2).
                    drawImageRegion(tx + 10, ty, commonImages[18],
                            animFrame(2) * 51, 0, 51, 18);
                } else if (customers[i].mode == CUSTOMER_LEFT_UNPAID) {
                    // The label moves up as labelOffset falls. Offset 20 draws at ty + 9 and
                    // offset 0 at ty - 11.
                    drawImageRegion(tx + 20, ty + 9 - (20 - customers[i].intFlag),
                            commonImages[4], 123, 0, 41, 13);
                } else if (customers[i].mode == CUSTOMER_SERVED) {
                    drawImageRegion(tx + 20, ty + 9 - (20 - customers[i].intFlag),
                            commonImages[4], 0, 0, 41, 13);
                }

                // Level up indicator
                if (customers[i].bonusFlag == 1) {
                    drawImageRegion(tx + 38, ty + 2,
                            commonImages[21], 11 * animFrame(2), 0, 11, 10);
                }

                // Kind icon, three animation frames per kind group
                if (customers[i].kind == KIND_IMPATIENT_B
                        || customers[i].kind == KIND_IMPATIENT_A) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], animFrame(3) * 21, 0, 21, 17);
                } else if (customers[i].kind == KIND_PATIENT_A
                        || customers[i].kind == KIND_PATIENT_B) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 63 + animFrame(3) * 21, 0, 21, 17);
                } else if (customers[i].kind == KIND_DOUBLE_PENALTY) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 126 + animFrame(3) * 21, 0, 21, 17);
                } else if (customers[i].kind == KIND_SHORTENS_WAIT) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 189 + animFrame(3) * 21, 0, 21, 17);
                } else if (customers[i].kind == KIND_LENGTHENS_WAIT) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 252 + animFrame(3) * 21, 0, 21, 17);
                }

                // Squad icon and health bar of active units
                if (customers[i].mode >= STATE_ACTIVE_FIRST && customers[i].mode <= STATE_ACTIVE_LAST) {
                    if (customers[i].value == ORDER_UNMATCHED) {
                        drawImageClipped(commonImages[1], tx, ty + 30);
                        // layoutIndex selects one of the 12 rows of LAYOUT_TABLE. squadSlots[0]
                        // must be 0..2.
                        drawCenteredIcon(tx - 5, ty + 28,
                                LAYOUT_TABLE[layoutIndex][customers[i].itemKind[0]], customers[i].itemColor[0], 36, 36);
                    } else if (customers[i].value == ORDER_MATCHED) {
                        drawImageClipped(commonImages[1], tx, ty + 30);
                        drawImageClipped(boardImages[3], tx + 4, ty + 33);
                    }

                    // Health bar (top)
                    drawImageClipped(commonImages[3], tx + 23, ty - 6);
                    // The red part is the health lost, not the health left. For example, health 15
                    // of maxHealth 20 gives 20 - 15 = 5 px. maxHealth 0 throws
                    // ArithmeticException. Health above max gives a negative width, which the
                    // check below skips.
                    int waitBar = 20 - (20 * customers[i].amountLeft[0]
                            / customers[i].waitTime);
                    if (waitBar > 0) {
                        setColor(255, 30, 0);
                        fillRectangle(tx + 25, ty - 4, waitBar, 2);
                    }
                }
            }
        }
        // Lower row of three slots
        for (int i = 6; i < 9; i++) {
            // Lower slots are 43 px apart: i = 6 gives centerX - 66 and i = 8 gives centerX + 20.
            int roomX = centerX - 66 + (i % 3) * 43;
            if (customers[i].mode == STATE_HEALING) {
                // The right 43 px half of the orb marks a healing slot, and the left half is used
                // otherwise.
                drawImageRegion(roomX, centerY + 37, boardImages[2],
                        43, 0, 43, 58);
                drawImageRegion(roomX + 12, centerY + 47 - (20 - customers[i].intFlag),
                        commonImages[4], 82, 0, 41, 13);
            } else {
                drawImageRegion(roomX, centerY + 37, boardImages[2],
                        0, 0, 43, 58);
                // Slot number at top-left
                drawImageRegion(roomX - 3, centerY + 37, commonImages[0],
                        i * 10, 0, 10, 10);
                if (customers[i].mode == CUSTOMER_TRYING_ON) {
                    // A spawning unit's bar starts full cyan and darker blue covers the lost part.
                    // The width follows the same 20 * health / maxHealth rule.
                    drawImageOffset(boardImages[7], roomX + 12, centerY + 44, 127);
                    drawImageClipped(commonImages[3], roomX + 10, centerY + 38);
                    setColor(165, 255, 255);
                    fillRectangle(roomX + 12, centerY + 40, 20, 2);
                    int bar = 20 - 20 * customers[i].amountLeft[0] / customers[i].waitTime;
                    if (bar > 0) {
                        setColor(65, 187, 250);
                        fillRectangle(roomX + 12, centerY + 40, bar, 2);
                    }
                } else if (customers[i].mode >= STATE_ACTIVE_FIRST && customers[i].mode <= STATE_ACTIVE_LAST) {
                    // Unlike the upper row, the lower row passes the real squad slot and frame to
                    // drawSmallCustomer.
                    drawSmallCustomer(figureIndex[customers[i].kind], roomX + 10, centerY + 105,
                            customers[i].itemKind[0], customers[i].itemColor[0], customers[i].mode);
                    if (customers[i].value == ORDER_SIZE_PENDING) {
                        drawImageClipped(commonImages[1], roomX, centerY + 65);
                        drawCenteredIcon(roomX - 4, centerY + 62,
                                LAYOUT_TABLE[layoutIndex][customers[i].itemKind[0]], customers[i].itemColor[0], 36, 36);
                        drawImageRegion(roomX + 1, centerY + 78, boardImages[6],
                                customers[i].itemSize[0] * 16, 0, 16, 16);
                    }
                    drawImageClipped(commonImages[3], roomX + 10, centerY + 38);
                    int bar = 20 - 20 * customers[i].amountLeft[0] / customers[i].waitTime;
                    if (bar > 0) {
                        setColor(255, 30, 0);
                        fillRectangle(roomX + 12, centerY + 40, bar, 2);
                    }
                } else if (customers[i].mode == CUSTOMER_LEFT_UNPAID) {
                    drawSmallCustomer(figureIndex[customers[i].kind], roomX + 10, centerY + 105,
                            customers[i].itemKind[0], customers[i].itemColor[0], STATE_ACTIVE_LAST);
                    drawImageRegion(roomX + 5, centerY + 60 - (20 - customers[i].intFlag),
                            commonImages[4], 123, 0, 41, 13);
                } else if (customers[i].mode == CUSTOMER_SERVED) {
                    drawSmallCustomer(figureIndex[customers[i].kind], roomX + 10, centerY + 105,
                            customers[i].itemKind[0], customers[i].itemColor[0], CUSTOMER_SERVED);
                    drawImageRegion(roomX + 5, centerY + 60 - (20 - customers[i].intFlag),
                            commonImages[4], 0, 0, 41, 13);
                } else if (customers[i].mode != STATE_IDLE) {
                    drawImageOffset(boardImages[7], roomX + 12, centerY + 41, 127);
                }
            }
        }

        // The HUD and panels come after the slots so they overlay them.
        drawHud();
        drawBoutiquePanels();

        // The intro overlay is drawn last, on top of everything, during the first 40 ticks only.
        if (elapsedTicks < 40L) {
            drawRoundStartBanner();
        }
    }

    /**
     * Screen with the three cannon columns, their levels and the lower cannon slots.
     */
    void paintConveyorBoard() {
        drawImageTopLeft(boardBackground, 0, 0);
        drawCustomerRow();
        // The side columns get their decoration only once unlocked.
        if (stationCount > 1) {
            drawImageClipped(boardImages[10], 36, 171);
        }
        if (stationCount > 2) {
            drawImageClipped(boardImages[10], 155, 171);
        }
        for (int i = 0; i < 3; i++) {
            drawImageRegion(40 + i * 60, 86, boardImages[11], 0, 0, 34, 17);
        }
        // Moving projectiles, with a trail of up to two extra copies
        for (int i = 0; i < NUM_SPRITE_SLOTS; i++) {
            // Projectiles are visible only in these two states. Every slot up to NUM_SPRITE_SLOTS
            // must hold an object.
            if (conveyorItems[i].state == CANNON_RELOADING_ALT || conveyorItems[i].state == CANNON_RELOADING) {
                // The trail copies are drawn before the head so the head at x - 8 lands on top.
                // trailLength 3 adds copies at x - 16 and x - 12, 2 adds only x - 12, and any
                // other value draws the head alone.
                if (maxPerSlot == 3) {
                    drawImageRegion(conveyorItems[i].beltX - 16, 87 + conveyorItems[i].yOffset, boardImages[1],
                            conveyorItems[i].target * 16, 0, 16, 15);
                }
                if (maxPerSlot >= 2) {
                    drawImageRegion(conveyorItems[i].beltX - 12, 87 + conveyorItems[i].yOffset, boardImages[1],
                            conveyorItems[i].target * 16, 0, 16, 15);
                }
                drawImageRegion(conveyorItems[i].beltX - 8, 87 + conveyorItems[i].yOffset, boardImages[1],
                        conveyorItems[i].target * 16, 0, 16, 15);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (goldCounts[i] > 0) {
                drawImageClipped(boardImages[13], 40 + i * 60, 100);
                drawImageClipped(boardImages[13], 71 + i * 60, 100);
                // The first 34 px of the strip is the base drawn above. Column i takes the overlay
                // at 34 + i * 34, so column 2 reads x 102.
                drawImageRegionAlpha(40 + i * 60, 86, boardImages[11], 34 + i * 34, 0, 34, 17, 127);
            } else {
                drawImageClipped(boardImages[12], 39 + i * 60, 100);
                drawImageRegionAlpha(40 + i * 60, 86, boardImages[11], 34 + i * 34, 0, 34, 17, 127);
            }
        }
        for (int i = 0; i < 3; i++) {
            // Levels 10 and up use boardImages[8], 3..9 use boardImages[7], and 0..2 draw no
            // badge.
            if (itemStock[i] >= 10) {
                drawImageRegion(34 + i * 60, 114, boardImages[8], i * 46, 0, 46, 39);
            } else if (itemStock[i] < 10 && itemStock[i] > 2) {
                drawImageRegion(34 + i * 60, 114, boardImages[7], i * 46, 0, 46, 39);
            }
            drawNumber(76 + i * 60, 140, itemStock[i]);
            // Slot label blinks during the tutorial step pointing at it
            if (nextState != 26 || scriptCommand != MODE_TUTORIAL || highlightStep != 17 || actionDelay % 4 <= 1) {
                drawImageRegion(28 + i * 60, 114, commonImages[0], i * 13, 0, 13, 13);
            }
            if (bonusSlots[i] > 0) {
                // The label sits at y 114 when riseOffsets is 4 and rises to y 111 at 1. It is
                // hidden at 0.
                drawImageRegion(36 + i * 60, 114 - (4 - bonusSlots[i]), commonImages[4], 82, 0, 41, 13);
            }
        }
        for (int i = 0; i < 3; i++) {
            // Column 1 is always open. Column 0 needs unlockedCount >= 2 and column 2 needs >= 3,
            // matching the locked placeholders drawn below.
            if ((i != 0 || stationCount >= 2) && (i != 2 || stationCount >= 3)) {
                if (nextState == 26 && scriptCommand == MODE_TUTORIAL && highlightStep == 18) {
                    drawImageRegion(46 + i * 60, 160, boardImages[3], workstations[i].product * 28, 0, 28, 29);
                    if (actionDelay % 4 < 2) {
                        drawImageRegion(28 + i * 60, 160, commonImages[0], (i + 3) * 13, 0, 13, 13);
                    }
                    // Painting advances the cannon frame here, so in tutorial step 18 the
                    // animation speed follows the repaint rate. The frame moves only on the tick
                    // where chosenColor % 4 == 3 and wraps 2 -> 0. The stacked icons below also
                    // read this frame.
                    if (actionDelay % 4 == 3 && ++workstations[i].product > 2) {
                        workstations[i].product = 0;
                    }
                } else {
                    drawImageRegion(46 + i * 60, 160, boardImages[3], workstations[i].product * 28, 0, 28, 29);
                    drawImageRegion(28 + i * 60, 160, commonImages[0], (i + 3) * 13, 0, 13, 13);
                }
            }
        }
        // Each column gets a fixed number of stacked icons 12 px apart: two for column 0, one for
        // column 1 and three for column 2.
        if (stationCount > 1) {
            for (int i = 0; i < 2; i++) {
                drawImageRegion(78, 192 - 12 * i, boardImages[0], workstations[0].product % 3 * 11, 0, 11, 12);
            }
        }
        for (int i = 0; i < 1; i++) {
            drawImageRegion(138, 192 - 12 * i, boardImages[0], workstations[1].product % 3 * 11, 0, 11, 12);
        }
        if (stationCount > 2) {
            for (int i = 0; i < 3; i++) {
                drawImageRegion(198, 192 - 12 * i, boardImages[0], workstations[2].product % 3 * 11, 0, 11, 12);
            }
        }
        // Lower cannon slots
        for (int i = 0; i < 3; i++) {
            // Locked columns show a placeholder instead of a slot.
            if (i == 0 && stationCount < 2) {
                drawImageClipped(boardImages[9], 36, 227);
            } else if (i == 2 && stationCount < 3) {
                drawImageClipped(boardImages[9], 156, 227);
            } else {
                if (nextState != 26 || scriptCommand != MODE_TUTORIAL || highlightStep != 19 || actionDelay % 4 <= 1) {
                    drawImageRegion(28 + i * 60, 230, commonImages[0], (i + 6) * 13, 0, 13, 13);
                }
                // Lower slots read cannons 3..5, so cannon i + 3 belongs to column i.
                if (workstations[i + 3].status != MACHINE_OFF) {
                    int x = 42 + i * 60;
                    int y = 237;
                    if (workstations[i + 3].status == MACHINE_FAILED) {
                        // The frame index is 6 - timer, so timer 6 shows frame 0 and timer 1 shows
                        // frame 5.
                        drawImageRegion(x - 3, y - 3, boardImages[6], (6 - workstations[i + 3].countdown) * 35, 0, 35, 35);
                    } else {
                        drawImageRegion(x, y, boardImages[3], workstations[i + 3].product * 28, 0, 28, 29);
                        if (workstations[i + 3].status == CANNON_RELOADING_ALT || workstations[i + 3].status == MACHINE_FLASHING) {
                            // Phases 0 and 1 draw only boardImages[4] frames 0 and 1. Phases 2
                            // and 3 add boardImages[5] frames 0 and 1 and hold boardImages[4] on
                            // frame 2.
                            int phase = workstations[i + 3].countdown % 4;
                            if (phase >= 2) {
                                drawImageRegion(x, y, boardImages[5], (phase - 2) * 26, 0, 26, 30);
                                drawImageRegion(x + 10, y - 10, boardImages[4], 52, 0, 26, 24);
                            } else {
                                drawImageRegion(x + 10, y - 10, boardImages[4], 26 * phase, 0, 26, 24);
                            }
                            int barY = 237;
                            if (workstations[i + 3].status == CANNON_RELOADING_ALT) {
                                drawImageRegion(x + 38, barY, commonImages[22], 0, 0, 7, 32);
                                // The bar empties as the timer rises. Timer 0 gives 28 px, and
                                // timer 10 of timerMax 40 gives 28 - 7 = 21 px. It grows upward
                                // from barY + 30. timerMax must not be 0.
                                int fill = 28 - 28 * workstations[i + 3].countdown / workstations[i + 3].period;
                                setColor(255, 30, 0);
                                fillRectangle(x + 40, barY + 30 - fill, 3, fill);
                            } else {
                                // While firing, the gauge frame flips every tick and the bar stays
                                // full.
                                drawImageRegion(x + 38, barY, commonImages[22], workstations[i + 3].countdown % 2 * 7, 0, 7, 32);
                                setColor(255, 30, 0);
                                fillRectangle(x + 40, barY + 2, 3, 28);
                            }
                        }
                    }
                }
            }
        }
        drawHud();
        if (elapsedTicks < 40L) {
            drawRoundStartBanner();
        }
    }

    /**
     * Screen with three cannon slots, the selected effect and the progress bar.
     */
    void paintFarm() {
        graphics.drawImage(boardBackground, screenWidth / 2, screenHeight / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        drawCustomerRow();
        for (int i = 0; i < 3; i++) {
            int slotX = centerX - 66 + 50 * i;
            int slotY = centerY - 43;
            drawImageClipped(farmImages[2], slotX, slotY);
            // On screen 27, tutorial steps 21 to 24 each blink a different label: upper numbers,
            // cannon numbers, progress bar and charge numbers.
            if (nextState != 27 || scriptCommand != MODE_TUTORIAL || highlightStep != 21 || actionDelay % 4 <= 1) {
                drawImageRegion(slotX - 10, slotY + 2, commonImages[0], i * 10, 0, 10, 10);
            }
            int x = centerX - 63 + 50 * i;
            int y = centerY - 7;
            if (workstations[i].status == PLOT_FED) {
                int frame = clamp(4, workstations[i].countdown / 40);
                // Weapon 0's sprite is drawn before the cannon body so the body covers it. Weapons
                // 1 and 2 are drawn after the body so they sit on top, which is why the same
                // timer/40 frame is worked out twice.
                if (farmKind == 0) {
                    drawImageRegion(x - 1, y + 25, farmImages[7], frame * 22, 0, 22, 8);
                }
            }
            // Only RELOADING plays the swap animation. RELOADING_ALT and ACTIVE show the resting
            // body, and every other state shows no body.
            if (workstations[i].status != CANNON_RELOADING_ALT && workstations[i].status != PLOT_FED) {
                if (workstations[i].status == CANNON_RELOADING) {
                    if (farmKind != 0 && farmKind != 1) {
                        // Other weapons show frames 0..3 for timers 20..17. They then hold frame 3
                        // (x 102) at half alpha for timers 16 and 15.
                        if (workstations[i].countdown > 16) {
                            drawImageRegion(x, y, farmImages[1], (20 - workstations[i].countdown) * 34, 0, 34, 30);
                        } else if (workstations[i].countdown > 14 && workstations[i].countdown <= 16) {
                            drawImageRegionAlpha(x, y, farmImages[1], 102, 0, 34, 30, 127);
                        }
                        if (workstations[i].countdown == 18) {
                            drawImageRegion(x + 6, y - 6, farmImages[4], 0, 0, 26, 31);
                        } else if (workstations[i].countdown == 17) {
                            drawImageRegion(x + 6, y - 21, farmImages[4], 26, 0, 26, 31);
                        } else if (workstations[i].countdown > 12 && workstations[i].countdown < 17) {
                            // Step runs 1..4 for timers 16..13. The sprite drifts 4 px up-left per
                            // step and fades by 32 per step, so step 4 draws at alpha 127.
                            int step = 17 - workstations[i].countdown;
                            drawImageRegionAlpha(x + 6 - step * 4, y - 21 - step * 4, farmImages[4],
                                    step % 2 * 26, 0, 26, 31, 255 - step * 32);
                        }
                    } else if (workstations[i].countdown > 15) {
                        // Weapons 0 and 1 show frames 0..4 while the timer runs 20 down to 16.
                        // They then hold frame 4 (x 136) at half alpha for timers 15 and 14.
                        drawImageRegion(x, y, farmImages[1], (20 - workstations[i].countdown) * 34, 0, 34, 30);
                    } else if (workstations[i].countdown > 13 && workstations[i].countdown <= 15) {
                        drawImageRegionAlpha(x, y, farmImages[1], 136, 0, 34, 30, 127);
                    }
                }
            } else if (workstations[i].growth == 10) {
                // Level 10 alternates between rows 8 and 9 through animFrame(2).
                drawImageRegion(x, y, farmImages[0], 0, (animFrame(2) + 8) * 30, 34, 30);
            } else {
                // The sheet row is level - 1, so level 1 reads y 0 and level 9 reads y 240. The
                // shown level must therefore be at least 1.
                drawImageRegion(x, y, farmImages[0], 0, (workstations[i].growth - 1) * 30, 34, 30);
            }
            if (workstations[i].status == PLOT_FED) {
                int frame = clamp(4, workstations[i].countdown / 40);
                if (farmKind == 1) {
                    drawImageRegion(x - 20, y + 25, farmImages[8], frame * 22, 0, 22, 20);
                } else if (farmKind == 2) {
                    drawImageRegion(x - 15, y + 25, farmImages[10], frame * 25, 0, 25, 14);
                }
            }
            if (nextState != 27 || scriptCommand != MODE_TUTORIAL || highlightStep != 22 || actionDelay % 4 <= 1) {
                drawImageRegion(x - 13, y + 2, commonImages[0], (i + 3) * 10, 0, 10, 10);
            }
        }
        // Effect over the selected slot, by effect type, weapon type and frame
        if (actionKind == 0) {
            // Each branch uses only effectFrame 1..4, and any other value draws nothing.
            if (farmKind == 0) {
                int fx = centerX - 58 + 50 * activeIndex;
                int fy = centerY - 10;
                if (actionLeft == 4) {
                    drawImageClipped(farmImages[4], fx + 12, fy);
                } else if (actionLeft == 3) {
                    drawImageClipped(farmImages[5], fx, fy);
                } else if (actionLeft == 2 || actionLeft == 1) {
                    drawImageClipped(farmImages[6], fx, fy);
                }
            } else if (farmKind == 1) {
                int fx = centerX - 85 + 50 * activeIndex;
                int fy = centerY - 55;
                if (actionLeft == 4) {
                    drawImageClipped(farmImages[4], fx, fy + 5);
                } else if (actionLeft == 3) {
                    drawImageClipped(farmImages[5], fx, fy + 25);
                } else if (actionLeft == 2) {
                    drawImageClipped(farmImages[6], fx, fy + 45);
                } else if (actionLeft == 1) {
                    drawImageClipped(farmImages[7], fx, fy + 65);
                }
            } else if (farmKind == 2) {
                int fx = centerX - 85 + 50 * activeIndex;
                int fy = centerY - 55;
                if (actionLeft == 4) {
                    drawImageClipped(farmImages[6], fx, fy + 5);
                } else if (actionLeft == 3) {
                    drawImageClipped(farmImages[7], fx, fy + 25);
                } else if (actionLeft == 2) {
                    drawImageClipped(farmImages[8], fx, fy + 45);
                } else if (actionLeft == 1) {
                    drawImageClipped(farmImages[9], fx, fy + 65);
                }
            }
        } else if (actionKind == 1) {
            if (farmKind == 0) {
                int fx = centerX - 45 + 50 * activeIndex;
                int fy = centerY - 10;
                if (actionLeft == 4) {
                    drawImageClipped(farmImages[8], fx, fy);
                } else if (actionLeft == 3) {
                    drawImageClipped(farmImages[9], fx - 2, fy + 2);
                } else if (actionLeft == 2) {
                    drawImageClipped(farmImages[8], fx, fy);
                    drawImageClipped(farmImages[10], fx, fy + 15);
                } else if (actionLeft == 1) {
                    drawImageClipped(farmImages[8], fx, fy);
                    drawImageClipped(farmImages[10], fx, fy + 30);
                }
            } else if (farmKind == 1) {
                int fx = centerX - 45 + 50 * activeIndex;
                int fy = centerY - 14;
                if (actionLeft == 4) {
                    drawImageClipped(farmImages[9], fx, fy);
                } else if (actionLeft == 3) {
                    drawImageClipped(farmImages[10], fx - 2, fy + 2);
                } else if (actionLeft == 2) {
                    drawImageClipped(farmImages[9], fx - 4, fy + 4);
                    drawImageClipped(farmImages[3], fx, fy + 15);
                } else if (actionLeft == 1) {
                    drawImageClipped(farmImages[9], fx - 4, fy + 4);
                    drawImageClipped(farmImages[3], fx, fy + 30);
                }
            } else if (farmKind == 2) {
                int fx = centerX - 60 + 50 * activeIndex;
                int fy = centerY - 10;
                if (actionLeft == 4) {
                    drawImageRegion(fx, fy, farmImages[5], 0, 0, 31, 29);
                } else if (actionLeft == 3) {
                    drawImageRegion(fx, fy, farmImages[5], 31, 0, 31, 29);
                } else if (actionLeft == 2) {
                    drawImageRegion(fx, fy, farmImages[5], 62, 0, 31, 29);
                } else if (actionLeft == 1) {
                    drawImageRegion(fx, fy, farmImages[5], 93, 0, 31, 29);
                }
            }
        }
        // Progress bar
        if (nextState != 27 || scriptCommand != MODE_TUTORIAL || highlightStep != 23 || actionDelay % 4 <= 1) {
            drawImageRegion(centerX - 58, centerY + 31, boardImages[1], farmKind * 17, 0, 17, 18);
            drawImageClipped(boardImages[2], centerX - 41, centerY + 39);
            // The width is scaled to 94 px, so progress 50 of progressMax 100 gives 47 px.
            // progressMax 0 throws ArithmeticException.
            int barWidth = 94 * materialStock / materialCapacity;
            if (barWidth > 0) {
                setColor(248, 96, 0);
                fillRectangle(centerX - 39, centerY + 41, barWidth, 1);
                setColor(248, 240, 64);
                fillRectangle(centerX - 39, centerY + 42, barWidth, 1);
            }
        }
        drawImageClipped(boardImages[0], centerX - 62, centerY + 49);
        for (int i = 0; i < 3; i++) {
            drawImageRegion(centerX - 49 + i * 39, centerY + 62, boardImages[3], i * 22, 0, 22, 23);
            drawImageRegion(centerX - 54 + i * 39, centerY + 71, boardImages[4], farmKind * 15, 0, 15, 14);
            drawNumber(centerX - 31 + i * 39, centerY + 74, itemStock[i]);
            drawImageRegion(centerX - 26 + i * 39, centerY + 63, commonImages[22], 0, 0, 6, 24);
            // The charge gauge grows upward from centerY + 85. Charge 3 of chargeMax 6 gives 10
            // px. chargeMax must not be 0.
            int fill = goldCounts[i] * 20 / pressesPerItem;
            if (fill > 0) {
                setColor(255, 30, 0);
                fillRectangle(centerX - 24 + i * 39, centerY + 65 + 20 - fill, 2, fill);
            }
            if (nextState != 27 || scriptCommand != MODE_TUTORIAL || highlightStep != 24 || actionDelay % 4 <= 1) {
                drawImageRegion(centerX - 58 + i * 39, centerY + 57, commonImages[0], (i + 6) * 10, 0, 10, 10);
            }
        }
        drawHud();
        if (elapsedTicks < 40L) {
            drawRoundStartBanner();
        }
    }

  byte STATE_DEFENDING = 7;

  byte ACTION_CHARGED = 5;

  byte PHASE_END = 32;

  void paintLaneBoard() {
    int i;
    int figure;
    int orderKind, waitBar, x, y;
    // sprite id -> body image index
    int figureIndex[] = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9,
        11, 5, 10, 7, 8, 2 };
    drawImageAt(boardBackground, 0, 0);
    // Rows are painted from the back (i = 8, top row at y 4) to the front (i = 0, y 64), so nearer
    // figures overlap the ones behind them. Example: i = 4 gives x = 31 + 1*61 = 92 and y = 64 -
    // 1*30 = 34.
    for (i = 8; i >= 0; i--) {
      if (customers[i].mode != STATE_IDLE) {
        x = 31 + i % 3 * 61;
        y = 64 - i / 3 * 30;
        drawImageOffset(customerSImages[36], x + 25, y + 66, 192);
        drawImageClipped(customerSImages[34], x + 28, y + 49);
        drawImageClipped(customerSImages[33], x + 26, y + 35);
        // WAIT_STAGE_FIRST, CUSTOMER_SERVED and STATE_DEFENDING use the middle 25 px face cell,
        // WAIT_STAGE_SECOND the left one, and every other mode the right one.
        if (customers[i].mode == WAIT_STAGE_FIRST || customers[i].mode == CUSTOMER_SERVED
            || customers[i].mode == STATE_DEFENDING) {
          drawImageRegion(x + 29, y + 9, customerSImages[32], 25, 0, 25, 26);
        } else if (customers[i].mode == WAIT_STAGE_SECOND) {
          drawImageRegion(x + 29, y + 9, customerSImages[32], 0, 0, 25, 26);
        } else {
          drawImageRegion(x + 29, y + 9, customerSImages[32], 50, 0, 25, 26);
        }
        figure = figureIndex[customers[i].kind];
        drawImageClipped(customerSImages[figure], x + 26 + dxOffsets[figure], y + 9
            + dyOffsets[figure]);
        if (customers[i].bonusFlag == 1) {
          drawImageRegion(x + 48, y + 2, commonImages[21], 11 * animFrame(2), 0, 11, 10);
        }
        drawImageClipped(commonImages[1], x, y + 30);
        drawCenteredIcon(x, y + 34, lanePoints[layoutIndex][customers[i].itemKind[0]], customers[i].itemColor[0], 36, 36);
        if (customers[i].mode == WAIT_STAGE_LAST) {
          drawImageRegion(x + 16, y + 9, commonImages[18], animFrame(2) * 51, 0, 51, 18);
        } else if (customers[i].mode == CUSTOMER_LEFT_UNPAID) {
          // The badge rises one pixel for each count current falls below 20; current 5 lifts it 15
          // px above y + 9.
          drawImageRegion(x + 25, y + 9 - (20 - customers[i].intFlag), commonImages[4], 123, 0, 41, 13);
        } else if (customers[i].mode == CUSTOMER_SERVED) {
          drawImageRegion(x + 25, y + 9 - (20 - customers[i].intFlag), commonImages[4], 0, 0, 41, 13);
        }
        drawImageClipped(commonImages[3], x + 24, y - 6);
        // Remaining bar width out of 30 px, using integer division; damage 10 of maxDamage 40
        // gives 30 - 300/40 = 23. maxDamage must be non-zero, and nothing is drawn once damage
        // reaches maxDamage.
        waitBar = 30 - 30 * customers[i].amountLeft[0] / customers[i].waitTime;
        if (waitBar > 0) {
          setColor(255, 30, 0);
          fillRectangle(x + 26, y - 4, waitBar, 2);
          setColor(219, 0, 0);
          fillRectangle(x + 26, y - 2, waitBar, 1);
          setColor(182, 0, 0);
          fillRectangle(x + 26, y - 1, waitBar, 1);
        }
      }
    }

    for (i = 0; i < 3; i++) {
      x = 30 + i * 61;
      y = 64;
      // The slot numbers blink only on screen 28 during EVENT_HIGHLIGHT at level 25. They are hidden
      // while actionDelay % 4 is 2 or 3, which flashes them every two counts.
      if (nextState != 28 || scriptCommand != EVENT_HIGHLIGHT || highlightStep != 25
          || actionDelay % 4 <= 1) {
        drawImageRegion(x, y, commonImages[0], i * 13, 0, 13, 13);
      }
    }

    for (i = 0; i < 3; i++) {
      x = 30 + i * 61;
      y = 232;
      // Same blink rule for level 28, using strip cells 6..8 (x 78 + i*13).
      if (nextState != 28 || scriptCommand != EVENT_HIGHLIGHT || highlightStep != 28
          || actionDelay % 4 <= 1) {
        drawImageRegion(x, y, commonImages[0], 78 + i * 13, 0, 13, 13);
      }
    }

    // Column comes from i % 3, but the row comes from size rather than from the index.
    for (i = 29; i >= 0; i--) {
      if (timedCustomers[i].state != PHASE_OFF) {
        x = 31 + i % 3 * 61;
        y = 74 + timedCustomers[i].size;
        drawImageOffset(customerSImages[36], x + 25, y + 66, 192);
        if (timedCustomers[i].state == ACTION_BUSY) {
          drawImageRegion(x + 30, y + 49, customerSImages[35], timedCustomers[i].frame * 20, 0, 20, 25);
        } else {
          drawImageClipped(customerSImages[34], x + 28, y + 49);
        }
        drawImageClipped(customerSImages[33], x + 26, y + 35);
        if (timedCustomers[i].state == RESULT_FAILED || timedCustomers[i].state == ACTION_GUARD) {
          drawImageRegion(x + 29, y + 9, customerSImages[32], 50, 0, 25, 26);
        } else {
          drawImageRegion(x + 29, y + 9, customerSImages[32], 25, 0, 25, 26);
        }
        figure = figureIndex[timedCustomers[i].kind];
        drawImageClipped(customerSImages[figure], x + 26 + dxOffsets[figure], y + 9
            + dyOffsets[figure]);
        if (timedCustomers[i].bonusMark == 1) {
          drawImageRegion(x + 48, y + 2, commonImages[21], 11 * animFrame(2), 0, 11, 10);
        }
        orderKind = timedCustomers[i].lane;
        // Arrow offsets are indexed by the layout point, not by the lane, so each of the 12 points
        // has its own nudge.
        drawCenteredIcon(x + 25 + arrowDx[lanePoints[layoutIndex][orderKind]],
            y + 9 + arrowDy[lanePoints[layoutIndex][orderKind]],
            lanePoints[layoutIndex][orderKind], timedCustomers[i].variant, 0, 0);
        // The 41 px cells of commonImages[4] are attack, retreat, guard and defend at x 0, 41, 82
        // and 123.
        if (timedCustomers[i].state == RESULT_PERFECT) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 0, 0, 41, 13);
        } else if (timedCustomers[i].state == ACTION_RETREAT) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 41, 0, 41, 13);
        } else if (timedCustomers[i].state == ACTION_GUARD) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 82, 0, 41, 13);
        } else if (timedCustomers[i].state == RESULT_FAILED) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 123, 0, 41, 13);
        }
      }
    }

    // When openPanels is 1, a detail panel for customers[activeIndex] is drawn over the board.
    if (openPanels == 1) {
      drawImageClipped(boardImages[0], 35, 83);
      drawImageClipped(commonImages[3], 42, 133);
      int panelWaitBar = 30 - 30 * customers[activeIndex].amountLeft[0] / customers[activeIndex].waitTime;
      if (panelWaitBar > 0) {
        setColor(255, 30, 0);
        fillRectangle(44, 135, panelWaitBar, 2);
        setColor(255, 30, 0);
        fillRectangle(44, 137, panelWaitBar, 1);
        setColor(255, 30, 0);
        fillRectangle(44, 138, panelWaitBar, 1);
      }
      drawCenteredIcon(42, 95, lanePoints[layoutIndex][customers[activeIndex].itemKind[0]], customers[activeIndex].itemColor[0], 36, 36);
      drawCenteredIcon(90, 99, lanePoints[layoutIndex][0], 0, 36, 36);
      drawCenteredIcon(129, 99, lanePoints[layoutIndex][1], 0, 36, 36);
      drawCenteredIcon(167, 99, lanePoints[layoutIndex][2], 0, 36, 36);
      if (nextState != 28 || scriptCommand != EVENT_HIGHLIGHT || highlightStep != 26
          || actionDelay % 4 <= 1) {
        drawImageRegion(88, 90, commonImages[0], 0, 0, 13, 13);
        drawImageRegion(127, 90, commonImages[0], 13, 0, 13, 13);
        drawImageRegion(165, 90, commonImages[0], 26, 0, 13, 13);
      }
      if (nextState != 28 || scriptCommand != EVENT_HIGHLIGHT || highlightStep != 27
          || actionDelay % 4 <= 1) {
        drawImageRegion(88, 135, commonImages[0], 39, 0, 13, 13);
        drawImageRegion(127, 135, commonImages[0], 52, 0, 13, 13);
        drawImageRegion(165, 135, commonImages[0], 65, 0, 13, 13);
      }
      if (nextState != 28 || openPanels <= 0 || scriptCommand == eventRunScene) {
        if (bonusState == 1 && cursorPos >= 0) {
          // Highlights step 39 px per column to match the icons at x 90, 129 and 167. For the
          // second cursor, chosenColor 4 gives column 1 and row 1, at (128, 153).
          drawImageRegion(89 + cursorPos * 39, 97, boardImages[1], bonusSlots[0] * 38, 0, 38, 27);
        } else if (bonusState == 2 && chosenColor >= 0) {
          drawImageRegion(89 + cursorPos * 39, 97, boardImages[1], 0, 0, 38, 27);
          drawImageRegion(89 + chosenColor % 3 * 39, 131 + chosenColor / 3
              * 22, boardImages[1], bonusSlots[0] * 38, 0, 38, 27);
        }
      }
    }
    drawHud();
    // The intro is drawn last for the first 40 ticks so it covers the whole board.
    if (elapsedTicks < 40L) {
      drawRoundStartBanner();
    }
  }

  void paintLargePhotoBoard() {
    int i;
    int j;
    int x;
    int y;
    int labelDx;
    int figure;
    // Must stay identical to the table in paintLaneBoard.
    int figureIndex[] = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9,
        11, 5, 10, 7, 8, 2 };
    drawImageAt(boardBackground, 0, 0);
    // Only the first nine enemies are shown, on a 3x3 grid; i = 4 sits at (85, 113). Strip cell
    // 13*i numbers each slot.
    for (i = 0; i < 9; i++) {
      x = 20 + i % 3 * 65;
      y = 15 + i / 3 * 98;
      if (nextState != 29 || scriptCommand != EVENT_HIGHLIGHT || highlightStep != 20 || actionDelay % 4 <= 1) {
        drawImageRegion(x, y + 10, commonImages[0], 13 * i, 0, 13, 13);
      }
      if (timedCustomers[i].state != PHASE_OFF) {
        drawImageOffset(customerSImages[36], x + 25, y + 66, 192);
        drawImageClipped(customerSImages[34], x + 28, y + 49);
        drawImageClipped(customerSImages[33], x + 26, y + 35);
        if (timedCustomers[i].state == RESULT_FAILED) {
          drawImageRegion(x + 29, y + 9, customerSImages[32], 50, 0, 25, 26);
        } else {
          drawImageRegion(x + 29, y + 9, customerSImages[32], 0, 0, 25, 26);
        }
        figure = figureIndex[timedCustomers[i].kind];
        drawImageClipped(customerSImages[figure], x + 26 + dxOffsets[figure], y + 9
            + dyOffsets[figure]);
        if (timedCustomers[i].bonusMark == 1) {
          drawImageRegion(x + 48, y - 2, commonImages[21], 11 * animFrame(2), 0, 11, 10);
        }
        if (timedCustomers[i].state == ACTION_PAUSE) {
          if (timedCustomers[i].timer <= 20) {
            // Once current is 20 or less, the gauge cap alternates between two 7 px frames.
            j = animFrame(2) * 7;
          } else {
            j = 0;
          }
          drawImageRegion(x + 54, y + 9, commonImages[22], j, 0, 7, 32);
          // Timer gauge height out of 28 px; current 14 of maxTimer 28 gives 14. The fill is drawn
          // upward from the bottom by offsetting it by 28 - j, in three 1 px shaded columns.
          j = 28 * timedCustomers[i].timer / timedCustomers[i].duration;
          setColor(165, 255, 255);
          fillRectangle(x + 56, y + 11, 3, 28);
          if (j > 0) {
            setColor(0, 37, 211);
            fillRectangle(x + 56, y + 11 + (28 - j), 1, j);
            setColor(24, 97, 250);
            fillRectangle(x + 57, y + 11 + (28 - j), 1, j);
            setColor(65, 187, 250);
            fillRectangle(x + 58, y + 11 + (28 - j), 1, j);
          }
        } else if (timedCustomers[i].state == ACTION_BUSY
            || timedCustomers[i].state == ACTION_CHARGED) {
          drawImageRegion(x + 39, y - 1, boardImages[1], 30, 0, 10, 8);
          drawImageRegion(x + 39 - timedCustomers[i].size - 2, y - 1, boardImages[1],
              0, 0, timedCustomers[i].size + 2, 8);
          // Red fill of what is left; size 30, current 10, maxCurrent 30 gives 30 - 10 = 20 px,
          // drawn from the bar's left edge x + 39 - size. maxCurrent must be non-zero.
          j = timedCustomers[i].size - timedCustomers[i].timer * timedCustomers[i].size
              / timedCustomers[i].fullSpan;
          if (j > 0) {
            setColor(255, 30, 0);
            fillRectangle(x + 39 - timedCustomers[i].size, y + 1, j, 4);
          }
          if (timedCustomers[i].state == ACTION_BUSY && timedCustomers[i].timer < 10
              && animFrame(2) == 1) {
            setColor(192, 192, 192);
          } else {
            setColor(54, 24, 113);
          }
          fillRectangle(x + 37, y - 1, 3, 8);
          setColor(255, 255, 255);
          fillRectangle(x + 38, y, 1, 6);
        } else if (timedCustomers[i].speed != timedCustomers[i].size) {
          drawImageRegion(x + 39, y - 1, boardImages[1], 30, 0, 10, 8);
          drawImageRegion(x + 39 - timedCustomers[i].size - 2, y - 1, boardImages[1],
              0, 0, timedCustomers[i].size + 2, 8);
          j = timedCustomers[i].size - timedCustomers[i].speed;
          setColor(255, 30, 0);
          fillRectangle(x + 39 - timedCustomers[i].size, y + 1, j, 4);
          setColor(54, 24, 113);
          fillRectangle(x + 37, y - 1, 3, 8);
          setColor(255, 255, 255);
          fillRectangle(x + 38, y, 1, 6);
        }
        if (timedCustomers[i].state == ACTION_BUSY) {
          // The label slides left as current grows, by the same amount the red fill shrinks, so it
          // stays in step with the bar.
          labelDx = 26 + labelOffsetX[figure] - timedCustomers[i].timer * timedCustomers[i].size
              / timedCustomers[i].fullSpan;
          drawImageClipped(customerSImages[figure + 16], x + labelDx, y + 9
              + labelOffsetY[figure]);
        } else if (timedCustomers[i].state >= RESULT_PERFECT
            && timedCustomers[i].state < RESULT_FAILED) {
          labelDx = 26 + labelOffsetX[figure] - timedCustomers[i].speed;
          drawImageClipped(customerSImages[figure + 16], x + labelDx, y + 9
              + labelOffsetY[figure]);
        } else if (timedCustomers[i].state == RESULT_FAILED && timedCustomers[i].duration > 0) {
          labelDx = 26 + labelOffsetX[figure] - timedCustomers[i].speed;
          drawImageClipped(customerSImages[figure + 16], x + labelDx, y + 9
              + labelOffsetY[figure]);
        }
        if (timedCustomers[i].state == RESULT_PERFECT) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 0, 0, 41, 13);
        } else if (timedCustomers[i].state == ACTION_RETREAT) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 41, 0, 41, 13);
        } else if (timedCustomers[i].state == ACTION_GUARD) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 82, 0, 41, 13);
        } else if (timedCustomers[i].state == RESULT_FAILED) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 123, 0, 41, 13);
        }
      }
    }
    drawHud();
    if (elapsedTicks < 40L) {
      drawRoundStartBanner();
    }
  }

  void paintPhotoStudio() {
    int x;
    int y;
    int figure;
    // Must stay identical to the table in paintLaneBoard.
    int figureIndex[] = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9,
        11, 5, 10, 7, 8, 2 };
    // Anchor 3 is HCENTER | VCENTER, so the background is centred on the screen.
    graphics.drawImage(boardBackground, screenWidth / 2, screenHeight / 2, 3);
    for (int i = 0; i < 9; i++) {
      // Smaller grid centred on the screen: 50 px columns and 70 px rows, starting 85 px left of
      // and 98 px above the centre.
      x = centerX - 85 + i % 3 * 50;
      y = centerY - 98 + i / 3 * 70;
      if (nextState != 30 || scriptCommand != EVENT_HIGHLIGHT || highlightStep != 29 || actionDelay % 4 <= 1) {
        drawImageRegion(x, y, commonImages[0], 10 * i, 0, 10, 10);
      }
      if (timedCustomers[i].state != PHASE_OFF) {
        drawImageOffset(customerSImages[36], x + 23, y + 51, 192);
        drawImageClipped(customerSImages[34], x + 24, y + 39);
        drawImageClipped(customerSImages[33], x + 23, y + 28);
        if (timedCustomers[i].state == RESULT_FAILED) {
          drawImageRegion(x + 24, y + 9, customerSImages[32], 38, 0, 19, 19);
        } else {
          drawImageRegion(x + 24, y + 9, customerSImages[32], 0, 0, 19, 19);
        }
        figure = figureIndex[timedCustomers[i].kind];
        drawImageClipped(customerSImages[figure], x + 21 + dxOffsets[figure], y + 9
            + dyOffsets[figure]);
        drawImageClipped(customerSImages[figure + 16], x + 23 + labelOffsetX[figure], y
            + 9 + labelOffsetY[figure]);
        if (timedCustomers[i].bonusMark == 1) {
          drawImageRegion(x + 37, y + 2, commonImages[21], 11 * animFrame(2), 0, 11, 10);
        }
        if (timedCustomers[i].state == ACTION_PAUSE) {
          int j;
          if (timedCustomers[i].timer <= 20) {
            j = animFrame(2) * 6;
          } else {
            j = 0;
          }
          drawImageRegion(x + 44, y + 11, commonImages[22], j, 0, 6, 24);
          // Same gauge as paintLargePhotoBoard, scaled to 20 px with a single colour.
          j = 20 * timedCustomers[i].timer / timedCustomers[i].duration;
          setColor(165, 255, 255);
          fillRectangle(x + 46, y + 13, 2, 20);
          if (j > 0) {
            setColor(0, 37, 211);
            fillRectangle(x + 46, y + 13 + 20 - j, 2, j);
          }
        } else if (timedCustomers[i].state == ACTION_BUSY
            || timedCustomers[i].state == ACTION_CHARGED) {
          // Progress offset that grows with current; size 20, current 8, maxCurrent 20 gives j =
          // 8. Lanes 0, 1 and 2 slide the effect left, up or down by j. Lane 3 grows a centred
          // frame to 43x43, and lane 4 shrinks one from 55x55 to 47x47.
          int j = timedCustomers[i].timer * timedCustomers[i].size / timedCustomers[i].fullSpan;
          if (timedCustomers[i].lane == 0) {
            drawImageClipped(boardImages[0], x + 15 - j, y + 9);
          } else if (timedCustomers[i].lane == 1) {
            drawImageClipped(boardImages[0], x + 15, y + 9 - j);
          } else if (timedCustomers[i].lane == 2) {
            drawImageClipped(boardImages[0], x + 15, y + 9 + j);
          } else if (timedCustomers[i].lane == 3) {
            drawFrame(x + 15 - j / 2, y + 9 - j / 2, 35 + j, 35 + j, 0);
          } else if (timedCustomers[i].lane == 4) {
            drawFrame(x + 15 - (timedCustomers[i].size - j) / 2, y + 9
                    - (timedCustomers[i].size - j) / 2,
                35 + (timedCustomers[i].size - j), 35 + (timedCustomers[i].size - j), 0);
          }
          if (timedCustomers[i].state == ACTION_BUSY && timedCustomers[i].timer < 10
              && animFrame(2) == 1) {
            setColor(230, 230, 230);
          } else {
            setColor(255, 30, 0);
          }
          // For lane 4 the outline keeps the full 35 + size square, the size the shrinking frame
          // started from. Two nested rectangles one pixel apart give a 2 px border.
          if (timedCustomers[i].lane == 4) {
            drawRectangle(x + 15 - timedCustomers[i].size / 2, y + 9 - timedCustomers[i].size
                / 2, 35 + timedCustomers[i].size, 35 + timedCustomers[i].size);
            drawRectangle(x + 16 - timedCustomers[i].size / 2, y + 10 - timedCustomers[i].size
                / 2, 33 + timedCustomers[i].size, 33 + timedCustomers[i].size);
          } else {
            drawRectangle(x + 15, y + 9, 35, 35);
            drawRectangle(x + 16, y + 10, 33, 33);
          }
        } else if (timedCustomers[i].speed != timedCustomers[i].size) {
          int j = timedCustomers[i].speed;
          if (timedCustomers[i].lane == 0) {
            drawImageClipped(boardImages[0], x + 15 - j, y + 9);
          } else if (timedCustomers[i].lane == 1) {
            drawImageClipped(boardImages[0], x + 15, y + 9 - j);
          } else if (timedCustomers[i].lane == 2) {
            drawImageClipped(boardImages[0], x + 15, y + 9 + j);
          } else if (timedCustomers[i].lane == 3) {
            drawFrame(x + 15 - j / 2, y + 9 - j / 2, 35 + j, 35 + j, 0);
          } else if (timedCustomers[i].lane == 4) {
            drawFrame(x + 15 - (timedCustomers[i].size - j) / 2, y + 9
                    - (timedCustomers[i].size - j) / 2,
                35 + (timedCustomers[i].size - j), 35 + (timedCustomers[i].size - j), 0);
          }
          setColor(255, 30, 0);
          if (timedCustomers[i].lane == 4) {
            drawRectangle(x + 15 - timedCustomers[i].size / 2, y + 9 - timedCustomers[i].size
                / 2, 35 + timedCustomers[i].size, 35 + timedCustomers[i].size);
            drawRectangle(x + 16 - timedCustomers[i].size / 2, y + 10 - timedCustomers[i].size
                / 2, 33 + timedCustomers[i].size, 33 + timedCustomers[i].size);
          } else {
            drawRectangle(x + 15, y + 9, 35, 35);
            drawRectangle(x + 16, y + 10, 33, 33);
          }
        }
        if (timedCustomers[i].state == RESULT_PERFECT) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 0, 0, 41, 13);
        } else if (timedCustomers[i].state == ACTION_RETREAT) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 41, 0, 41, 13);
        } else if (timedCustomers[i].state == ACTION_GUARD) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 82, 0, 41, 13);
        } else if (timedCustomers[i].state == RESULT_FAILED) {
          drawImageRegion(x + 25, y + 9 - (20 - timedCustomers[i].timer), commonImages[4], 123, 0, 41, 13);
        }
      }
    }
    drawHud();
    if (elapsedTicks < 40L) {
      drawRoundStartBanner();
    }
  }

  // draws the four 15x15 corners of a frame
  void drawFrame(int x, int y, int w, int h, int index) {
    drawImageRegion(x, y, boardImages[index], 0, 0, 15, 15);
    drawImageRegion(x + w - 15, y, boardImages[index], 20, 0, 15, 15);
    drawImageRegion(x, y + h - 15, boardImages[index], 0, 20, 15, 15);
    drawImageRegion(x + w - 15, y + h - 15, boardImages[index], 20, 20, 15, 15);
  }
    byte ROLE_SCOUT = 5;
    int panelTop;
    int lastY;

    /**
     * Draws the three unit slots, 58 px apart. Empty slots show only their numbered marker;
     * occupied slots show the figure, state overlays, a timer bar and an order panel.
     */
    void drawCustomerRow () {
        for(int i = 0; i < 3; ++i) {
            if(customers[i].mode == STATE_IDLE) {
                // in screens 24 and 26 at level 7 the slot marker blinks
                if(nextState != 24 && nextState != 26 || scriptCommand != EVENT_HIGHLIGHT || highlightStep != 7 || actionDelay % 4 <= 1) {
                    drawImageRegion(centerX - 54 + i * 58, centerY - 64, commonImages[0], 0x78 + i * 10, 0, 10, 10);
                }
            } else {
                int kind = customers[i].kind;
                // The upper sheet holds three frames side by side. WAIT_STAGE_SECOND uses frame 0;
                // CUSTOMER_SERVED, CUSTOMER_ARRIVING and WAIT_STAGE_FIRST use frame 1; every other
                // state uses frame 2.
                int frameWidth = imageWidth(customerLImages[kind]) / 3;
                int upperHeight = imageHeight(customerLImages[kind]);
                int lowerHeight = imageHeight(customerLImages[kind + 24]);
                int bodyX = centerX - 83 + 58 * i + frameWidths[kind];
                int frameX = customers[i].mode == WAIT_STAGE_SECOND ? 0 : customers[i].mode != CUSTOMER_SERVED && customers[i].mode != CUSTOMER_ARRIVING && customers[i].mode != WAIT_STAGE_FIRST ? frameWidth * 2 : frameWidth;
                // Figures 74 px or taller are pinned at y 4. Shorter ones stand on centerY - 59;
                // for example, heights 30 + 30 give bodyY = centerY - 119.
                int bodyY = (upperHeight + lowerHeight >= 74 ? 4 : centerY - 59 - (upperHeight + lowerHeight));
                drawImageRegion(bodyX, bodyY, customerLImages[kind], frameX, 0, frameWidth, upperHeight);
                if(customers[i].mode == WAIT_STAGE_LAST) {
                    // Kinds 9 and 11 get a fixed -10 shift instead of centring the 51 px overlay.
                    // Centring a 31 px frame, (31 - 51) / 2, also gives -10.
                    if(kind != 9 && kind != 11) {
                        drawImageRegion((bodyX + (frameWidth - 51) / 2), bodyY, commonImages[18], 51 * this.animFrame(2), 0, 51, 18);
                    } else {
                        drawImageRegion(bodyX - 10, bodyY, commonImages[18], 51 * this.animFrame(2), 0, 51, 18);
                    }
                }
                if(customers[i].bonusFlag == 1) {
                    drawImageRegion(bodyX + frameWidth / 2 + 5, centerY - 109, commonImages[21], 11 * this.animFrame(2), 0, 11, 10);
                }
                // The strip has 21 px frames. The three-frame groups start at 0, 63, 126, 189 and
                // 252; the boss uses four frames from 462.
                if(customers[i].kind == KIND_IMPATIENT_B || customers[i].kind == KIND_IMPATIENT_A) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 21 * this.animFrame(3), 0, 21, 17);
                } else if(customers[i].kind == KIND_PATIENT_A || customers[i].kind == KIND_PATIENT_B) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 63 + 0x15 * this.animFrame(3), 0, 21, 17);
                } else if(customers[i].kind == KIND_DOUBLE_PENALTY) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 126 + 0x15 * this.animFrame(3), 0, 21, 17);
                } else if(customers[i].kind == KIND_SHORTENS_WAIT) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 189 + 0x15 * this.animFrame(3), 0, 21, 17);
                } else if(customers[i].kind == KIND_LENGTHENS_WAIT) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 252 + 0x15 * this.animFrame(3), 0, 21, 17);
                } else if(customers[i].kind == KIND_ORDER_CHANGER) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 462 + 0x15 * this.animFrame(4), 0, 21, 17);
                }

                if(customers[i].mode == CUSTOMER_LEFT_UNPAID) {
                    // The state label rises as timer grows. At timer 0 it sits 10 px above bodyY,
                    // and at timer 10 it sits level with bodyY.
                    drawImageRegion(bodyX + frameWidth / 2 - 14, bodyY - (10 - customers[i].intFlag), commonImages[4], 0x7B, 0, 29, 13);
                } else if(customers[i].mode == STATE_HEALING) {
                    drawImageRegion(bodyX + frameWidth / 2 - 16, bodyY - (10 - customers[i].intFlag), commonImages[4], 82, 0, 32, 13);
                } else if(customers[i].mode == CUSTOMER_SERVED) {
                    drawImageRegion(bodyX + frameWidth / 2 - 20, bodyY - (10 - customers[i].intFlag), commonImages[4], 0, 0, 41, 13);
                } else if(customers[i].mode == STATE_DEFENDING) {
                    drawImageRegion(bodyX + frameWidth / 2 - 20, bodyY - (10 - customers[i].intFlag), commonImages[4], 41, 0, 41, 13);
                }

                int lowerWidth = imageWidth(customerLImages[kind + 24]);
                int legsX = centerX - 83 + 58 * i + tileOffsetsX[kind];
                // The lower half is cut to 74 - upperHeight, so the whole figure never exceeds 74
                // px in height.
                drawImageRegion(legsX, bodyY + upperHeight, customerLImages[kind + 24], 0, 0, lowerWidth, 74 - upperHeight);
                drawImageRegion(centerX - 54 + i * 58, centerY - 64, commonImages[0], 0x78 + i * 10, 0, 10, 10);
                // The bar is drawn only for states WAIT_STAGE_FIRST..WAIT_STAGE_LAST (2..5).
                if(customers[i].mode >= WAIT_STAGE_FIRST && customers[i].mode <= WAIT_STAGE_LAST) {
                    int barFrame = 0;
                    if(customers[i].mode == WAIT_STAGE_LAST) {
                        barFrame = 7 * this.animFrame(2);
                    }

                    drawImageRegion(legsX + 33, centerY - 102, commonImages[22], barFrame, 0, 6, 30);
                    // The bar fills bottom up, 5 px per state step below WAIT_STAGE_LAST plus a timer
                    // share of 20 px. For example, combo 4, timer 3 and customerCount 6 give 5 +
                    // 10 = 15. customerCount must be non-zero.
                    int fill = (WAIT_STAGE_LAST - customers[i].mode) * 5 + 20 * customers[i].intFlag / customers[i].waitTime;
                    if(fill > 0) {
                        setColor(255, 36, 0);
                        fillRectangle(legsX + 35, centerY - 100 + (20 - fill), 2, fill);
                    }
                }

                // The order panel is hidden for CUSTOMER_ARRIVING and the four overlay states.
                if(customers[i].mode != CUSTOMER_ARRIVING && customers[i].mode != CUSTOMER_LEFT_UNPAID && customers[i].mode != STATE_HEALING && customers[i].mode != CUSTOMER_SERVED && customers[i].mode != STATE_DEFENDING) {
                    int panelX = centerX - 88 + 58 * i;
                    int panelY = centerY - 88;
                    // Screens 15/24 show lane icons, 17/26 a single effect, and 18/27 effect plus
                    // farmKind plus count. Other screens show no panel.
                    if(nextState != 15 && nextState != 24) {
                        if(nextState != 17 && nextState != 26) {
                            if(nextState == 18 || nextState == 27) {
                                if(customers[i].value == 1) {
                                    this.drawImageClipped(commonImages[1], panelX, panelY);
                                    drawImageRegion(panelX + 3, panelY + 4, boardImages[3], customers[i].itemKind[0] * 22, 0, 22, 23);
                                    drawImageRegion(panelX + 3, panelY + 14, boardImages[4], farmKind * 15, 0, 15, 14);
                                    drawImageRegion(panelX + 18, panelY + 17, commonImages[5], customers[i].amountLeft[0] * 8, 0, 8, 10);
                                } else {
                                    // The two-item panel stretches the backdrop to 54 px: a 5 px
                                    // left cap, middle slices of 8 + 18 + 15 taken from x 5, and
                                    // an 8 px right cap from x 23.
                                    drawImageRegion(panelX, panelY, commonImages[1], 0, 0, 5, 30);
                                    drawImageRegion(panelX + 5, panelY, commonImages[1], 5, 0, 8, 30);
                                    drawImageRegion(panelX + 13, panelY, commonImages[1], 5, 0, 18, 30);
                                    drawImageRegion(panelX + 31, panelY, commonImages[1], 5, 0, 15, 30);
                                    drawImageRegion(panelX + 46, panelY, commonImages[1], 23, 0, 8, 30);
                                    drawImageRegion(panelX + 3, panelY + 4, boardImages[3], customers[i].itemKind[0] * 22, 0, 22, 23);
                                    drawImageRegion(panelX + 3, panelY + 14, boardImages[4], farmKind * 15, 0, 15, 14);
                                    drawImageRegion(panelX + 18, panelY + 17, commonImages[5], customers[i].amountLeft[0] * 8, 0, 8, 10);
                                    drawImageRegion(panelX + 27, panelY + 4, boardImages[3], customers[i].itemKind[1] * 22, 0, 22, 23);
                                    drawImageRegion(panelX + 27, panelY + 14, boardImages[4], farmKind * 15, 0, 15, 14);
                                    drawImageRegion(panelX + 42, panelY + 17, commonImages[5], customers[i].amountLeft[1] * 8, 0, 8, 10);
                                }
                            }
                        } else {
                            this.drawImageClipped(commonImages[1], panelX, centerY - 85);
                            drawImageRegion(panelX + 3, panelY + 6, boardImages[3], customers[i].itemKind[0] * 22, 0, 22, 23);
                        }
                    } else if(customers[i].value == 1) {
                        this.drawImageClipped(commonImages[1], panelX, panelY);
                        short icon = lanePoints[layoutIndex][customers[i].itemKind[0]];
                        // Icon sheets hold four frames across, with arrB choosing the frame. The
                        // icon is centred in a 21x24 cell; for example, a 15 px icon gives x = 3 +
                        // 3 = 6.
                        int iconWidth = imageWidth(iconImages[icon]) / 4;
                        int iconX = 3 + (21 - iconWidth) / 2;
                        int iconHeight = imageHeight(iconImages[icon]);
                        drawImageRegion(panelX + iconX, panelY + (3 + (24 - iconHeight) / 2), iconImages[icon], customers[i].itemColor[0] * iconWidth, 0, iconWidth, iconHeight);
                        drawImageRegion(panelX + 18, panelY + 16, commonImages[5], customers[i].amountLeft[0] * 8, 0, 8, 10);
                    } else {
                        drawImageRegion(panelX, panelY, commonImages[1], 0, 0, 5, 30);
                        drawImageRegion(panelX + 5, panelY, commonImages[1], 5, 0, 8, 30);
                        drawImageRegion(panelX + 13, panelY, commonImages[1], 5, 0, 18, 30);
                        drawImageRegion(panelX + 31, panelY, commonImages[1], 5, 0, 15, 30);
                        drawImageRegion(panelX + 46, panelY, commonImages[1], 23, 0, 8, 30);
                        short icon = lanePoints[layoutIndex][customers[i].itemKind[0]];
                        int iconWidth = imageWidth(iconImages[icon]) / 4;
                        int iconX = 3 + (21 - iconWidth) / 2;
                        int iconHeight = imageHeight(iconImages[icon]);
                        drawImageRegion(panelX + iconX, panelY + (3 + (24 - iconHeight) / 2), iconImages[icon], customers[i].itemColor[0] * iconWidth, 0, iconWidth, iconHeight);
                        short secondIcon = lanePoints[layoutIndex][customers[i].itemKind[1]];
                        int secondWidth = imageWidth(iconImages[secondIcon]) / 4;
                        int secondX = 27 + (21 - secondWidth) / 2;
                        int secondHeight = imageHeight(iconImages[secondIcon]);
                        drawImageRegion(panelX + secondX, panelY + (3 + (24 - secondHeight) / 2), iconImages[secondIcon], customers[i].itemColor[1] * secondWidth, 0, secondWidth, secondHeight);
                        drawImageRegion(panelX + 18, panelY + 16, commonImages[5], customers[i].amountLeft[0] * 8, 0, 8, 10);
                        drawImageRegion(panelX + 41, panelY + 16, commonImages[5], customers[i].amountLeft[1] * 8, 0, 8, 10);
                    }
                }
            }
        }
    }

    /**
     * Only screens 15..21 show this intro.
     */
    void drawRoundStartBanner () {
        if(nextState < 15 || nextState > 21) {
            return;
        }

        int bannerX;
        // During the first 30 ticks the banner slides right 1 px per tick, from centerX - 113 to
        // centerX - 84, then rests at centerX - 83.
        if(elapsedTicks < 30) {
            bannerX = centerX - 113 + (int)elapsedTicks;
        } else {
            bannerX = centerX - 83;
        }

        drawImageClipped(commonImages[24], bannerX, centerY - 30);
        int titleX;
        // The title slides left 2 px per tick, from centerX + 29 to centerX - 29, then rests at
        // centerX - 39.
        if(elapsedTicks < 30) {
            titleX = centerX + 29 - (int)elapsedTicks * 2;
        } else {
            titleX = centerX - 39;
        }

        int titleY = centerY - 13;
        if(elapsedTicks < 30) {
            drawImageRegion(titleX, titleY, commonImages[23], 0, 0, 86, 20);
        } else if(this.animFrame(2) != 0) {
            drawImageRegion(centerX - 39, titleY, commonImages[23], 0, 0, 86, 20);
        } else {
            drawImageRegion(centerX - 36, titleY + 1, commonImages[23], 86, 0, 81, 18);
        }

    }

    /**
     * Yes/no dialog over dialogImages[0]. choice 0 highlights the left option and 1 the right.
     */
    void drawNewGameConfirm() {
        int x = (screenWidth - 165) / 2;
        int y = (screenHeight - 188) / 2;
        drawImageCentered(dialogImages[0]);
        setColor(0, 0, 0);
        // Anchor 17 is HCENTER|TOP, and 20 is LEFT|TOP.
        drawText("\u5df2\u6709\u5b58\u6863", screenWidth / 2, screenHeight / 2 - 20 - graphics.getFont().getHeight(), 17);
        drawText("\u662f\u5426\u91cd\u65b0", screenWidth / 2, screenHeight / 2 - 20, 17);
        // Left-aligned at the width of the string minus its last character, so that final
        // character hangs past the centre line.
        drawText("\u5f00\u59cb\u6e38\u620f\uff1f", (screenWidth - graphics.getFont().stringWidth("\u5f00\u59cb\u6e38\u620f")) / 2, screenHeight / 2 - 20 + graphics.getFont().getHeight(), 20);
        if(confirmChoice == 0) {
            setColor(189, 117, 24);
            fillRectangle(centerX - 50, y + 152, 40, lineHeight);
            setColor(255, 255, 255);
        } else {
            setColor(0x85, 0x85, 0x85);
        }

        drawText("\u662f", centerX - 30, y + 152, 17);
        if(confirmChoice == 1) {
            setColor(189, 117, 24);
            fillRectangle(centerX + 10, y + 152, 40, lineHeight);
            setColor(255, 255, 255);
        } else {
            setColor(127, 127, 127);
        }

        drawText("\u5426", centerX + 30, y + 152, 17);
    }

    /**
     * Small figure for one unit. lane picks the backdrop frame: states 1, 2, 6 and 7 use x 19,
     * WAIT_STAGE_SECOND uses x 0, and others use x 38. orderKind -1 draws the default label instead
     * of a lane icon.
     */
    void drawSmallCustomer(int index, int x, int y, int orderKind, int orderColor, int customerMode) {
        drawImageClipped(customerSImages[34], x + 4, y - 27);
        drawImageClipped(customerSImages[33], x + 2, y - 38);
        if(customerMode == WAIT_STAGE_FIRST || customerMode == CUSTOMER_SERVED || customerMode == STATE_DEFENDING || customerMode == CUSTOMER_ARRIVING) {
            drawImageRegion(x + 4, y - 57, customerSImages[32], 19, 0, 19, 19);
        } else if(customerMode == WAIT_STAGE_SECOND) {
            drawImageRegion(x + 4, y - 57, customerSImages[32], 0, 0, 19, 19);
        } else {
            drawImageRegion(x + 4, y - 57, customerSImages[32], 38, 0, 19, 19);
        }

        drawImageClipped(customerSImages[index], x + 1 + dxOffsets[index], y - 57 + dyOffsets[index]);
        if(orderKind == -1) {
            drawImageClipped(customerSImages[index + 16], x + 3 + labelOffsetX[index], y - 57 + labelOffsetY[index]);
        } else {
            short icon = lanePoints[layoutIndex][orderKind];
            drawCenteredIcon(x + 3 + arrowDx[icon], y - 57 + arrowDy[icon], lanePoints[layoutIndex][orderKind], orderColor, 0, 0);
        }
    }

    /**
     * Right-aligned at x using 7 px digits, drawn least significant first. For example, 305 puts 5
     * at x-7, 0 at x-14 and 3 at x-21. Zero is drawn explicitly because the loop would skip it, -1
     * draws the 13 px glyph at strip x 70, and other negatives draw nothing.
     */
    void drawNumber(int x, int y, int value) {
        if(value == -1) {
            drawImageRegion(x - 13, y, commonImages[12], 70, 0, 13, 7);
            return;
        }

        if(value == 0) {
            drawImageRegion(x - 7, y, commonImages[12], 0, 0, 7, 7);
            return;
        }

        int px = x;
        for(int val = value; val > 0; val /= 10) {
            px -= 7;
            int digit = val % 10;
            drawImageRegion(px, y, commonImages[12], digit * 7, 0, 7, 7);
        }

    }

    /**
     * Same as drawNumberRight without the -1 glyph.
     */
    void drawSmallNumber(int x, int y, int value) {
        if(value == 0) {
            drawImageRegion(x - 7, y, commonImages[12], 0, 0, 7, 7);
            return;
        }

        int px = x;
        for(int val = value; val > 0; val /= 10) {
            px -= 7;
            int digit = val % 10;
            drawImageRegion(px, y, commonImages[12], digit * 7, 0, 7, 7);
        }

    }

    /**
     * Same layout with the 8x10 digits from commonImages[5].
     */
    void drawTinyNumber(int x, int y, int value) {
        if(value == 0) {
            drawImageRegion(x - 8, y, commonImages[5], 0, 0, 8, 10);
            return;
        }

        int px = x;
        for(int val = value; val > 0; val /= 10) {
            px -= 8;
            int digit = val % 10;
            drawImageRegion(px, y, commonImages[5], digit * 8, 0, 8, 10);
        }

    }

    /**
     * Draws queued screen layers in order, so later ones paint over earlier ones. commandCount
     * must not exceed 5, the size of commands. Codes 22, 47, 45, 11, 49 and 31, and any unknown
     * code, draw nothing here.
     */
    void drawUnderlyingScreens() {
        for(int i = 0; i < commandCount; ++i) {
            if(commands[i] == 4) {
                drawMainMenuScreen();
            } else if(commands[i] != 22 && commands[i] != 47) {
                if(commands[i] == 10) {
                    drawStartMenu();
                } else if(commands[i] == 6) {
                    drawHelpMenu();
                } else if(commands[i] == 15) {
                    paintWorkshop();
                } else if(commands[i] == 16) {
                    paintBoutique();
                } else if(commands[i] == 17) {
                    paintConveyorBoard();
                } else if(commands[i] == 18) {
                    paintFarm();
                } else if(commands[i] == 19) {
                    paintLaneBoard();
                } else if(commands[i] == 20) {
                    paintLargePhotoBoard();
                } else if(commands[i] == 21) {
                    paintPhotoStudio();
                } else if(commands[i] != 45) {
                    if(commands[i] == 58) {
                        drawPauseMenu();
                    } else if(commands[i] != 11 && commands[i] != 49 && commands[i] != 31) {
                        if(commands[i] == 56) {
                            drawLockedMessage();
                        } else if(commands[i] == 9) {
                            drawAboutPage();
                        }
                    }
                }
            }
        }
    }

    /**
     * Reads twelve 2-byte fields, 24 bytes from offset, in this fixed order. Reordering the lines
     * changes the record layout.
     */
    Config readRecord(byte[] data, int offset) {
        Config record = new Config();
        record.waitTimeMin = this.readShort(data, offset);
        record.waitTimeMax = this.readShort(data, offset + 2);
        record.spawnIntervalMin = this.readShort(data, offset + 4);
        record.spawnIntervalMax = this.readShort(data, offset + 6);
        record.quantityMin = this.readShort(data, offset + 8);
        record.quantityMax = this.readShort(data, offset + 10);
        record.cols = this.readShort(data, offset + 12);
        record.unfedPeriodMax = this.readShort(data, offset + 14);
        record.labelX = this.readShort(data, offset + 16);
        record.payRate = this.readShort(data, offset + 18);
        record.barWidth = this.readShort(data, offset + 20);
        record.barHeight = this.readShort(data, offset + 22);
        return record;
    }

    /**
     * Stores low byte first, so 0x12345678 becomes 78 56 34 12. It also adds 4 to lastY whatever
     * offset is passed.
     */
    public void writeLittleEndianInt(byte[] buffer, int offset, int value) {
        buffer[offset + 3] = (byte)((value & 0xFF000000) >> 24);
        buffer[offset + 2] = (byte)((value & 0xFF0000) >> 16);
        buffer[offset + 1] = (byte)((value & 0xFF00) >> 8);
        buffer[offset + 0] = (byte)(value & 0xFF);
        this.lastY += 4;
    }

    /**
     * Clips to the image bounds, then restores the full-screen clip so later draws are not cut.
     * Anchor 20 is TOP|LEFT.
     */
    public void drawImageTopLeft(Image img, int x, int y) {
        graphics.setClip(x, y, img.getWidth(), img.getHeight());
        graphics.drawImage(img, x, y, 20);
        graphics.setClip(0, 0, screenWidth, screenHeight);
    }

    /**
     * The clip is reset first so a clip left by earlier drawing cannot cut the image. Anchor 3 is
     * HCENTER|VCENTER.
     */
    public void drawImageCentered(Image img) {
        graphics.setClip(0, 0, screenWidth, screenHeight);
        graphics.drawImage(img, screenWidth / 2, screenHeight / 2, 3);
    }

    /**
     * Writes boardUnlocked and then highScores as 4-byte big-endian ints into a fixed 322-byte
     * record. Any exception is swallowed, so a failed save leaves no trace.
     */
    void saveGame() {
        byte[] data = new byte[322];
        try {
            recordStore = RecordStore.openRecordStore("miniGameSave", true);
        } catch (Exception e) {}
        int i;
        for (i = 0; i < savedData.boardUnlocked.length; i++) {
            writeInt(data, 0 + i * 4, savedData.boardUnlocked[i]);
        }
        for (; i < savedData.boardUnlocked.length + savedData.highScores.length; i++) {
            writeInt(data, savedData.boardUnlocked.length * 4 + (i - savedData.boardUnlocked.length) * 4, savedData.highScores[i - savedData.boardUnlocked.length]);
        }

        try {
            // An empty store gets a new record; otherwise record id 1 is overwritten.
            if (recordStore.getNumRecords() == 0) {
                recordStore.addRecord(data, 0, data.length);
            } else {
                recordStore.setRecord(1, data, 0, data.length);
            }
            recordStore.closeRecordStore();
            recordStore = null;
        } catch (Exception e) {}
    }

    /**
     * Returns false when the store has no record, including when opening failed, because size then
     * stays 0. Layout and byte order must match saveGame.
     */
    boolean loadGame() {
        int size = 0;
        boolean loaded = true;
        int firstRecord = 1;
        byte[] data = null;
        try {
            recordStore = RecordStore.openRecordStore("miniGameSave", true);
            size = recordStore.getNumRecords();
            if(size != 0) {
                size = recordStore.getRecordSize(1);
            }
        }
        catch(Exception e)
        {
        }

        if(size == 0) {
            loaded = false;
        }else{
            data = new byte[size];
            try {
                data = recordStore.getRecord(1);
            } catch (Exception e) {
            }
            int i=0;
            for (i = 0; i < savedData.boardUnlocked.length; i++) {
                // false selects big-endian, matching writeInt.
                savedData.boardUnlocked[i] = readInt(data, 0 + i * 4, false);
            }
            for (; i < savedData.boardUnlocked.length + savedData.highScores.length; i++) {
                savedData.highScores[i - savedData.boardUnlocked.length] = readInt(data, savedData.boardUnlocked.length * 4 + (i - savedData.boardUnlocked.length) * 4, false);
            }
        }
        try {
            recordStore.closeRecordStore();
            recordStore = null;
        }
        catch(Exception e) {
        }

        return loaded;
    }

    /**
     * Big-endian, so 0x12345678 becomes 12 34 56 78.
     */
    void writeInt(byte[] data, int offset, int value) {
        data[offset] = (byte) (value >>> 24 & 0xff);
        data[offset + 1] = (byte) (value >>> 16 & 0xff);
        data[offset + 2] = (byte) (value >>> 8 & 0xff);
        data[offset + 3] = (byte) (value & 0xff);
    }

    int readInt(byte[] b, int off, boolean littleEndian) {
        int ans;
        if (littleEndian) {
            ans = (b[off + 3] & 0xFF) << 24 | (b[off + 2] & 0xFF) << 16 | (b[off + 1] & 0xFF) << 8 | b[off] & 0xFF;
        } else {
            ans = (b[off] & 0xFF) << 24 | (b[off + 1] & 0xFF) << 16 | (b[off + 2] & 0xFF) << 8 | b[off + 3] & 0xFF;
        }
        return ans;
    }

    /**
     * Opening with create true makes an empty store if none exists. Returns 0 if anything throws.
     */
    public int getRecordCount() {
        int count = 0;

        try {
            RecordStore rs = RecordStore.openRecordStore("miniGameSave", true);
            count = rs.getNumRecords();
            rs.closeRecordStore();
        } catch (Exception e) {
            System.out.println("error");
        }
        return count;
    }

	byte treasureCount = 18;

/**
 * These nested classes are not static, so every instance needs an enclosing GameCanvas to be
 * created.
 */
class ItemSet {
    short aa;
    short rowstep;
    short sum2;
    short side;
    short line;
    short index;
}

    byte cursorOff = 0;
    byte SOUND_RIGHT_LANE = 20;
    byte[] rawData;
    short pressesPerItem;

    /**
     * 生成一个新敌人
     */
    void spawnCustomer() {
        // boardIndex 1 passes 6 to findFreeCustomerSlot and the others pass 3. A negative slot
        // means none was found and nothing spawns.
        int slot;
        if(boardIndex == 1)
            slot = findFreeCustomerSlot(6);
        else
            slot = findFreeCustomerSlot(3);
        if(slot < 0)
            return;
        customers[slot].kind = pickCustomerKind();
        customers[slot].mode = CUSTOMER_ARRIVING;
        customers[slot].intFlag = 20;
        customers[slot].peakCombo = 0;
        customers[slot].baseScore = 0;
        customers[slot].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax);
        // The lifetime is scaled by kind; a rolled 90 becomes 60 for archers and flyers and 135
        // for priests and rangers. Pikemen and lancers keep their duration but switch on the slow
        // or double drain, which is cleared again when they retire.
        if(customers[slot].kind == KIND_IMPATIENT_A || customers[slot].kind == KIND_IMPATIENT_B)
            customers[slot].waitTime = (customers[slot].waitTime * 2) / 3;
        else
        if(customers[slot].kind == KIND_PATIENT_A || customers[slot].kind == KIND_PATIENT_B)
            customers[slot].waitTime = (customers[slot].waitTime * 3) / 2;
        else
        if(customers[slot].kind == KIND_SHORTENS_WAIT)
            slowActive = true;
        else
        if(customers[slot].kind == KIND_LENGTHENS_WAIT)
            doubleActive = true;
        // A unit can only be special when activeSlot equals cursorOff. With luck at 0, as
        // applyStageSettings leaves it, the threshold is 100 against nextRandom(1400).
        if(nextRandom(1400) < (stats.luck + 100) && activeSlot == cursorOff)
            customers[slot].bonusFlag = 1;
        else
            customers[slot].bonusFlag = 0;
        // A value of 2 marks a unit with two targets. boardIndex 1 always uses ORDER_UNMATCHED,
        // which is 0.
        if(boardIndex == 1)
            customers[slot].value = ORDER_UNMATCHED;
        else
        if(boardIndex == 0 && levelParams.quantityMax > 1 && nextRandom(75) < levelParams.cols)
        customers[slot].value = 2;
        else
            customers[slot].value = 1;
        customers[slot].servedCount = 0;
        customers[slot].earnings = 0;
        customers[slot].nullFlag = customers[slot].waitTime;
        // On boardIndex 1, columns are one-based to match the cursorCol + 1 test in updateBoutique,
        // and total stays 0.
        if(boardIndex == 1) {
            customers[slot].itemKind[0] = nextRandom(3);
            customers[slot].itemColor[0] = 1 + nextRandom(3);
            customers[slot].amountLeft[0] = customers[slot].waitTime;
        } else {
            if(boardIndex == 0 || boardIndex == 3) {
                customers[slot].itemKind[0] = nextRandom(3);
                customers[slot].itemColor[0] = nextRandom(3);
                if(customers[slot].kind == KIND_ORDER_CHANGER || customers[slot].value == 2) {
                    // The second target is the diagonal neighbour, wrapping modulo 3, so it never
                    // shares a row or a column with the first.
                    customers[slot].itemKind[1] = (customers[slot].itemKind[0] + 1) % 3;
                    customers[slot].itemColor[1] = (customers[slot].itemColor[0] + 1) % 3;
                }
                if(customers[slot].value == 2)
                {
                    int totalAmount = randomRange(levelParams.quantityMin, levelParams.quantityMax);
                    // Clamping totalAmount to 2 keeps the lower bound 1 at or below
                    // totalAmount - 1, and the two charges always add up to totalAmount.
                    if(totalAmount < 2)
                        totalAmount = 2;
                    customers[slot].amountLeft[0] = randomRange(1, totalAmount - 1);
                    customers[slot].amountLeft[1] = totalAmount - customers[slot].amountLeft[0];
                } else {
                    customers[slot].amountLeft[0] = randomRange(levelParams.quantityMin, levelParams.quantityMax);
                    customers[slot].amountLeft[1] = 0;
                }
            } else {
                // Here rows holds cursorPos * 3 plus an offset, and cursorPos steps round-robin
                // through 0 to stationCount - 1. A boss takes two consecutive groups, and
                // updateBoutique reads the same cursorPos as the chosen row.
                customers[slot].itemKind[0] = cursorPos * 3 + nextRandom(3);
                customers[slot].amountLeft[0] = 1;
                cursorPos++;
                if(cursorPos > stationCount - 1)
                    cursorPos = 0;
                if(customers[slot].kind == KIND_ORDER_CHANGER) {
                    customers[slot].itemKind[1] = cursorPos * 3 + nextRandom(3);
                    customers[slot].amountLeft[1] = 1;
                    cursorPos++;
                    if(cursorPos > stationCount - 1)
                        cursorPos = 0;
                }
            }
            customers[slot].earnings = customers[slot].amountLeft[0] + customers[slot].amountLeft[1];
        }
        // spawnCountdown is the countdown to the next spawn, decremented by the update methods while
        // frameCounter is positive.
        spawnCountdown = randomRange(levelParams.spawnIntervalMin, levelParams.spawnIntervalMax);
        activeCount++;
        playSound(soundNotify, false);
    }

    // 游戏更新方法
    void updateGame()
    {
        int i1;
        byte drainBase;
        int rank;
        if(activeSlot != cursorOff)  {
            // Every 600 ticks, up to 24 times, the stage advances and the settings are reapplied.
            // At 4, 9, 14, 19 and 24, the band edges in applyStageSettings, the level images
            // reload and levelUpTimer is set; the update methods return early while it is above
            // zero.
            if(elapsedTicks % 600L == 0L && stageLevel < 24) {
                stageLevel++;
                loadParams();
                applyStageSettings();
                frameCounter = levelParams.labelX;
                if(stageLevel == 4 || stageLevel == 9 || stageLevel == 14 || stageLevel == 19 || stageLevel == 24)
                {
                    levelUpImages = createImageArray("level", levelUpImages);
                    levelUpTimer = 34;
                }
            }
            i1 = 0;
            if(energy == 0)
                i1 = 1;
            else
            if(boardIndex == 3) {
                if(workstations[0].status == PHASE_OFF && workstations[1].status == PHASE_OFF && workstations[2].status == PHASE_OFF)
                    i1 = 1;
            }
            // The round ends when energy reaches 0, or on boardIndex 3 when none of the first
            // three tracks is active.
            if(i1 != 0)
            {
                if(comboCount > roundStats.peakCombo) //如果当前连击数大于最大连击数
                    roundStats.peakCombo = comboCount;
                menuIndex = 0;
                bonusState = 0;
                actionDelay = 20;
                // This is the final score. For example, remaining 20, peak combo 10 and timer 15
                // give 20*5 + 10*8 + 15 = 195.
                roundStats.value = roundStats.nullFlag * 5 + roundStats.peakCombo * 8 + roundStats.intFlag;
                // A score above 300 unlocks a later entry of savedData.boardUnlocked. boardIndex 6
                // maps to entry 3, and the length check keeps the other indices inside the seven
                // entries.
                if(roundStats.value > 300) {
                    if(boardIndex == 6)
                        savedData.boardUnlocked[3] = 1;
                    else
                    if(boardIndex + 1 < savedData.boardUnlocked.length)
                        savedData.boardUnlocked[boardIndex + 1] = 1;
                }
                // Each boardIndex owns three descending high scores at boardIndex*3 to
                // boardIndex*3+2 in highScores, since 21 = 7 × 3. The score goes in at the first
                // entry it beats, lower entries shift down one place, and the break stops it being
                // inserted twice.
                for(rank = 0; rank < 3; rank++)
                    if(farmKind == 1 && boardIndex == 3) {
                        if(savedData.highScores[12 + rank] < roundStats.value) //最大得分比当前低
                        {
                            if(rank == 0) { //最大得分数组的位置
                                savedData.highScores[14] = savedData.highScores[13];
                                savedData.highScores[13] = savedData.highScores[12];
                            } else
                            if(rank == 1)
                                savedData.highScores[14] = savedData.highScores[13];
                            savedData.highScores[12 + rank] = roundStats.value;
                            saveGame();
                            break;
                        }
                    } else
                    if(savedData.highScores[boardIndex * 3 + rank] < roundStats.value) {
                        if(rank == 0) {
                            savedData.highScores[boardIndex * 3 + 2] = savedData.highScores[boardIndex * 3 + 1];
                            savedData.highScores[boardIndex * 3 + 1] = savedData.highScores[boardIndex * 3];
                        } else
                        if(rank == 1)
                            savedData.highScores[boardIndex * 3 + 2] = savedData.highScores[boardIndex * 3 + 1];
                        savedData.highScores[boardIndex * 3 + rank] = roundStats.value;
                        saveGame();
                        break;
                    }

                push(nextState);
                elapsedTicks = 0L;
                nextState = 23;
                playSound(SOUND_ROUND_OVER, false);
            }
            drainBase = 20;
            // This is the number of ticks between energy losses. For example, stageLevel 0
            // gives 20 * 31 / 16 = 38 and stageLevel 24 gives 20 * 19 / 16 = 23, so the divisor
            // never reaches zero while stageLevel stays at most 24.
            i1 = (drainBase * (31 - stageLevel / 2)) / 16; //每隔多少时间 energy 减一
            if(elapsedTicks % i1 == 0L) {
                energy--;
            }
        }
    }

    
    /**
     * 根据等级数值修正各项参数
     */
    void applyStageSettings() {
        // Within each band, boardIndex 0 widens stationCount from 3 up to 9, boardIndex 2 sets
        // stationCount and maxPerSlot, and boardIndex 3 lowers pressesPerItem from 6 to 1. boardIndex 1
        // changes only the spawn bounds.
        if(stageLevel < 4) {
            if(boardIndex == 0)
                stationCount = 3;
            else
			if(boardIndex == 2) {
                stationCount = 1;
                maxPerSlot = 1;
            } else
			if(boardIndex == 3)
                pressesPerItem = 6;
        } else
        if(stageLevel >= 4 && stageLevel < 9) {
            // Both bounds rise by the same amount, taken from waitTimeMin only, so the spread
            // waitTimeMax - waitTimeMin stays fixed. The rise compounds on every call within a
            // band; for example, col 100
            // becomes 105 and then 110. Integer division makes the rise 0 for col below 20.
            int waitRise = (levelParams.waitTimeMin * 5) / 100; //上升5%
            levelParams.waitTimeMin += (short)waitRise;
            levelParams.waitTimeMax += (short)waitRise;
            if(boardIndex == 0)
                stationCount = 4;
            else
            if(boardIndex == 1) {
            } else
            if(boardIndex == 2) {
                maxPerSlot = 1;
                stationCount = 2;
            } else
            if(boardIndex == 3)
                pressesPerItem = 5;
        } else
        if(stageLevel >= 9 && stageLevel < 14) {
            int waitRise = levelParams.waitTimeMin / 10; //上升10%
            levelParams.waitTimeMin += (short)waitRise;
            levelParams.waitTimeMax += (short)waitRise;
            if(boardIndex == 0)
                stationCount = 5;
            else
            if(boardIndex == 1) {
            } else
            if(boardIndex == 2) {
                maxPerSlot = 2;
                stationCount = 2;
            } else
            if(boardIndex == 3)
                pressesPerItem = 4;
        } else
        if(stageLevel >= 14 && stageLevel < 19) {
            int waitRise = (levelParams.waitTimeMin * 15) / 100;
            levelParams.waitTimeMin += (short)waitRise; //上升15%
            levelParams.waitTimeMax += (short)waitRise;
            if(boardIndex == 0)
                stationCount = 6;
            else
            if(boardIndex == 1) {
            } else
            if(boardIndex == 2) {
                maxPerSlot = 3;
                stationCount = 3;
            } else
            if(boardIndex == 3)
                pressesPerItem = 3;
        } else
        if(stageLevel >= 19 && stageLevel < 24) {
            int waitRise = levelParams.waitTimeMin / 5;
            levelParams.waitTimeMin += (short)waitRise;
            levelParams.waitTimeMax += (short)waitRise;
            if(boardIndex == 0)
                stationCount = 7;
            else
            if(boardIndex == 1) {
            } else
            if(boardIndex == 2) {
                maxPerSlot = 3;
                stationCount = 3;
            } else
            if(boardIndex == 3)
                pressesPerItem = 2;
        } else
        if(stageLevel >= 24) {
            int waitRise = levelParams.waitTimeMin / 4;
            levelParams.waitTimeMin += (short)waitRise;
            levelParams.waitTimeMax += (short)waitRise;
            if(boardIndex == 0)
                stationCount = 9;
            else
            if(boardIndex == 1) {
            } else
            if(boardIndex == 2) {
                maxPerSlot = 3;
                stationCount = 3;
            } else
            if(boardIndex == 3)
                pressesPerItem = 1;
        }
        // Every stat is reset to zero here, so energyCap comes out as 99.
        stats.stamina = 0;
        stats.attack = 0;
        stats.doFlag = 0;
        stats.capacity = 0;
        stats.echo = 0;
        stats.amplitude = 0;
        stats.luck = 0;
        if(stats.doFlag > 480)
            stats.doFlag = 480;
        // energyCap must be non-zero before this call because the old value is the divisor. Energy
        // keeps its ratio to energyCap; for example, energy 60 with old 90 and new 99 becomes 5940
        // / 90 = 66.
        int oldBaseDelay = energyCap;
        energyCap = 99 + stats.stamina - stats.stamina / 3;
        energy = (energy * energyCap) / oldBaseDelay; //按新旧 energyCap 的比例缩放 energy
    }

    /**
     * 更新九条轨道和前三个敌人的状态
     */
    void updateWorkshop() {
        int i1 = 0;
        // Nothing moves during the first 60 ticks of a round or while levelUpTimer is above zero.
        if(elapsedTicks < 60L)
            return;
        if(levelUpTimer > 0)
            return;
        for(int station = 0; station < 9; station++) {
            if(workstations[station].status != PHASE_OFF) {
                // A track cycles from ACTION_BUSY to PHASE_FLASHING for barWidth ticks, then to
                // RESULT_FAILED for 11 ticks with a health loss, then off. A guarded track only
                // moves on when its phase is 3.
                if(workstations[station].countdown == 0)
                    if(workstations[station].status == ACTION_BUSY) {
                        workstations[station].status = PHASE_FLASHING;
                        workstations[station].countdown = levelParams.barWidth;
                    } else
                    if(workstations[station].status == PHASE_FLASHING) {
                        workstations[station].status = RESULT_FAILED;
                        workstations[station].countdown = 11;
                        workstations[station].growth = 1;
                        drainEnergy();
                        playSound(SOUND_WRONG, false);
                    } else
                    if(workstations[station].status == ACTION_GUARD && workstations[station].growth == 3) {
                        workstations[station].status = RESULT_FAILED;
                        workstations[station].countdown = 11;
                        drainEnergy();
                    } else
                    if(workstations[station].status == RESULT_FAILED)
                        workstations[station].status = PHASE_OFF;
                if(workstations[station].status == ACTION_BUSY && !musicActive)
                    playSound(SOUND_SEWING_LOOP, true);
                // The decrement comes after the transition, so a freshly set timer loses a tick in
                // the same call; for example, 11 leaves 10.
                if(workstations[station].countdown > 0)
                    workstations[station].countdown--;
            }
        }
        for(int slot = 0; slot < 3; slot++)
            if(customers[slot].mode != STATE_IDLE)
            {
                // A boss swaps its two targets whenever remaining is a multiple of 40.
                if(customers[slot].kind == KIND_ORDER_CHANGER && customers[slot].nullFlag % 40 == 0) {
                    int swap = customers[slot].itemKind[0];
                    customers[slot].itemKind[0] = customers[slot].itemKind[1];
                    customers[slot].itemKind[1] = swap;
                    swap = customers[slot].itemColor[0];
                    customers[slot].itemColor[0] = customers[slot].itemColor[1];
                    customers[slot].itemColor[1] = swap;
                }
                // States 1 to 5 each last duration / 4 ticks, except the 20-tick first stage set
                // by spawnCustomer. At state 5 the unit takes damage, and any state from
                // CUSTOMER_SERVED up retires it to idle, clearing its kind's drain flag.
                if(customers[slot].intFlag == 0)
                    if(customers[slot].mode == CUSTOMER_ARRIVING) {
                        customers[slot].mode = WAIT_STAGE_FIRST;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_FIRST) {
                        customers[slot].mode = WAIT_STAGE_SECOND;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_SECOND) {
                        customers[slot].mode = WAIT_STAGE_THIRD;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_THIRD) {
                        customers[slot].mode = WAIT_STAGE_LAST;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_LAST) {
                        failOrder(slot);
                    } else
                    if(customers[slot].mode >= CUSTOMER_SERVED) {
                        customers[slot].mode = STATE_IDLE;
                        activeCount--;
                        if(customers[slot].kind == KIND_SHORTENS_WAIT)
                            slowActive = false;
                        else
                        if(customers[slot].kind == KIND_LENGTHENS_WAIT)
                            doubleActive = false;
                    }
                decayCustomerTimers(slot);
            }
        // Here at most three units are alive at once, while updateBoutique allows nine.
        if(frameCounter > 0) {
            spawnCountdown--;
            if(spawnCountdown <= 0 && activeCount < 3) {
                spawnCustomer();  //生成怪物
            }
        }
        updateGame();
    }

    /**
     * 更新全部九个敌人的状态
     */
    void updateBoutique() {
        if(elapsedTicks < 60L)
            return;
        if(levelUpTimer > 0)
            return;
        for(int slot = 0; slot < 9; slot++)
            if(customers[slot].mode != STATE_IDLE)
            {
                if(customers[slot].intFlag == 0)
                    if(customers[slot].mode == CUSTOMER_TRYING_ON) {
                        customers[slot].mode = WAIT_STAGE_FIRST;
                        customers[slot].value = ORDER_NEEDS_SIZE;
                        customers[slot].itemSize[0] = nextRandom(3);
                        customers[slot].waitTime = randomRange(levelParams.waitTimeMin, levelParams.waitTimeMax) / 2;
                        customers[slot].amountLeft[0] = customers[slot].waitTime;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == CUSTOMER_ARRIVING) {
                        customers[slot].mode = WAIT_STAGE_FIRST;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_FIRST) {
                        customers[slot].mode = WAIT_STAGE_SECOND;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_SECOND) {
                        customers[slot].mode = WAIT_STAGE_THIRD;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_THIRD) {
                        customers[slot].mode = WAIT_STAGE_LAST;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_LAST) {
                        // The pending-action bit for this unit is cleared before it takes damage,
                        // so the pending checks below do not resolve it a second time. Units 0 to
                        // 5 use bit 1 with activeIndex, and the rest use bit 2 with actionLeft.
                        if(slot < 6)
                        {
                            if((openPanels & 1) > 0 && activeIndex == slot)
                                openPanels--;
                        } else
                        if((openPanels & 2) > 0 && actionLeft == slot)
                            openPanels -= 2;
                        failOrder(slot);
                    } else
                    if(customers[slot].mode >= CUSTOMER_SERVED) {
                        customers[slot].mode = STATE_IDLE;
                        activeCount--;
                        if(customers[slot].kind == KIND_SHORTENS_WAIT)
                            slowActive = false;
                        else
                        if(customers[slot].kind == KIND_LENGTHENS_WAIT)
                            doubleActive = false;
                    }
                decayCustomerTimers(slot);
                // Charges drain once a unit has moved past state 1, and slow takes priority over
                // double. Slow drains 2 per tick clamped at 0, double drains 1 only on an even
                // frameCounter, and otherwise it is 1 per tick.
                if(customers[slot].mode > CUSTOMER_ARRIVING && customers[slot].amountLeft[0] > 0)
                {
                    if(slowActive)
                    {
                        customers[slot].amountLeft[0] -= 2;
                        if(customers[slot].amountLeft[0] < 0)
                            customers[slot].amountLeft[0] = 0;
                    } else
                    if(doubleActive)
                    {
                        if(frameCounter % 2 == 0)
                            customers[slot].amountLeft[0]--;
                    } else
                    {
                        customers[slot].amountLeft[0]--;
                    }
                }
                // The sounds fire only on the tick the timer equals 18.
                if(customers[slot].mode == CUSTOMER_SERVED && customers[slot].intFlag == 18)
                    playSound(SOUND_SUCCESS, false);
                else
                if(customers[slot].mode == CUSTOMER_LEFT_UNPAID && customers[slot].intFlag == 18) {
                    vibrate(500);
                    playSound(SOUND_MISS, false);
                }
            }

        if((openPanels & 1) != 0) {
            // Both pending checks count down the same actionDelay, so with both bits set it drops
            // by two per tick.
            if(actionDelay > 0)
                actionDelay--;
            // A negative cursorPos or cursorCol means nothing is chosen yet. The action waits
            // until both are set and the delay has run out.
            if(cursorPos >= 0 && chosenColor >= 0 && actionDelay == 0) {
                openPanels--;
                // Columns are stored one-based, as spawnCustomer sets cols[0] to 1 + nextRandom(3) on
                // boardIndex 1, while cursorCol is compared zero-based, hence the + 1.
                if(customers[activeIndex].itemKind[0] == cursorPos && customers[activeIndex].itemColor[0] == chosenColor + 1)
                    customers[activeIndex].value = ORDER_MATCHED;
                else
                    failOrder(activeIndex);
            }
        }
        if((openPanels & 2) != 0) {
            if(actionDelay > 0)
                actionDelay--;
            if(chosenSize >= 0 && actionDelay == 0) {
                openPanels -= 2;
                // chosenSize holds the chosen target that is compared with targets[0]. A
                // negative value means none is chosen yet.
                if(customers[actionLeft].itemSize[0] == chosenSize)
                    completeOrder(actionLeft);
                else
                    failOrder(actionLeft);
            }
        }
        if(frameCounter > 0) {
            spawnCountdown--;
            if(spawnCountdown <= 0 && activeCount < 9)
                spawnCustomer();
        }
        updateGame();
    }

    /**
     * 刷新动画
     */
    void updateConveyorBoard() {
        if(elapsedTicks < 60L)
            return;
        if(levelUpTimer > 0)
            return;
        // At most one paused slot is released per 40 ticks, scanning round-robin from releaseIndex
        // so the slots take turns.
        if(releaseTimer == 0) {
            for(int tries = 0; tries < maxSprites; tries++) {
                if(conveyorItems[releaseIndex].state == ACTION_PAUSE)
                {
                    conveyorItems[releaseIndex].state = ACTION_BUSY;
                    releaseIndex++;
                    if(releaseIndex >= maxSprites)
                        releaseIndex = 0;
                    releaseTimer = 40;
                    break;
                }
                releaseIndex++;
                if(releaseIndex >= maxSprites)
                    releaseIndex = 0;
            }

        }
        for(int item = 0; item < maxSprites; item++)
            if(conveyorItems[item].state == ACTION_BUSY)
            {
                // A busy slot moves 2 per tick, so a pass to 248 takes 124 ticks before it parks
                // again at offset 0.
                if(conveyorItems[item].beltX < 248)
                    conveyorItems[item].beltX += 2;
                else
                {
                    conveyorItems[item].state = ACTION_PAUSE;
                    conveyorItems[item].beltX = 0;
                }
            } else
            if(conveyorItems[item].state == PHASE_END2)
            {
                // A dropping slot gains 16 per tick, three steps from 0 to 48. Landing in the
                // right lane adds its amount to that lane's gold, and a wrong lane is marked for
                // 10 ticks. laneLoad is released either way.
                if(conveyorItems[item].yOffset >= 48)
                {
                    if(conveyorItems[item].lane == conveyorItems[item].target)
                    {
                        itemStock[conveyorItems[item].target] += conveyorItems[item].amount;
                        playSound(SOUND_RIGHT_LANE, false);
                    } else
                    {
                        bonusSlots[conveyorItems[item].lane] = 10;
                        playSound(SOUND_WRONG, false);
                    }
                    laneLoad[conveyorItems[item].target] -= conveyorItems[item].amount;
                    conveyorItems[item].state = PHASE_OFF;
                    conveyorItems[item].amount = 0;
                } else
                {
                    conveyorItems[item].yOffset += 16;
                }
            }

        if(releaseTimer > 0)
            releaseTimer--;

        refillSlots();

        for(int lane = 0; lane < 3; lane++)
        {
            if(bonusSlots[lane] > 0)
                bonusSlots[lane]--;
            if(goldCounts[lane] > 0)
                goldCounts[lane]--;
        }

        for(int machine = 0; machine < 3; machine++) {
            // Tracks 3 to 5 follow the same cycle as in updateWorkshop, without the guarded branch
            // and with their own sounds.
            if(workstations[machine + 3].status != PHASE_OFF) {
                if(workstations[machine + 3].countdown == 0)
                    if(workstations[machine + 3].status == ACTION_BUSY) {
                        workstations[machine + 3].status = PHASE_FLASHING;
                        workstations[machine + 3].countdown = levelParams.barWidth;
                    } else
                    if(workstations[machine + 3].status == PHASE_FLASHING) {
                        workstations[machine + 3].status = RESULT_FAILED;
                        workstations[machine + 3].countdown = 11;
                        drainEnergy();
                        playSound(SOUND_MACHINE_FAIL, false);
                    } else
                    if(workstations[machine + 3].status == RESULT_FAILED)
                        workstations[machine + 3].status = PHASE_OFF;
                if(workstations[machine + 3].status == ACTION_BUSY && !musicActive)
                    playSound(soundMachineLoop, true);
                if(workstations[machine + 3].countdown > 0)
                    workstations[machine + 3].countdown--;
            }
        }

        for(int slot = 0; slot < 3; slot++)
            if(customers[slot].mode != STATE_IDLE)
            {
                if(customers[slot].kind == KIND_ORDER_CHANGER && customers[slot].nullFlag % 40 == 0) {
                    int swap = customers[slot].itemKind[0];
                    customers[slot].itemKind[0] = customers[slot].itemKind[1];
                    customers[slot].itemKind[1] = swap;
                    swap = customers[slot].itemColor[0];
                    customers[slot].itemColor[0] = customers[slot].itemColor[1];
                    customers[slot].itemColor[1] = swap;
                }
                if(customers[slot].intFlag == 0)
                    if(customers[slot].mode == CUSTOMER_ARRIVING) {
                        customers[slot].mode = WAIT_STAGE_FIRST;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_FIRST) {
                        customers[slot].mode = WAIT_STAGE_SECOND;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_SECOND) {
                        customers[slot].mode = WAIT_STAGE_THIRD;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_THIRD) {
                        customers[slot].mode = WAIT_STAGE_LAST;
                        customers[slot].intFlag = customers[slot].waitTime / 4;
                    } else
                    if(customers[slot].mode == WAIT_STAGE_LAST) {
                        failOrder(slot);
                    } else
                    if(customers[slot].mode >= CUSTOMER_SERVED) {
                        customers[slot].mode = STATE_IDLE;
                        activeCount--;
                        if(customers[slot].kind == KIND_SHORTENS_WAIT)
                            slowActive = false;
                        else
                        if(customers[slot].kind == KIND_LENGTHENS_WAIT)
                            doubleActive = false;
                    }
                decayCustomerTimers(slot);
                if(customers[slot].mode == CUSTOMER_SERVED && customers[slot].intFlag == 18) {
                    // Kinds 4 to 8 and tanks play SOUND_SUCCESS_VARIANT on a hit, and the rest play
                    // SOUND_SUCCESS.
                    if(customers[slot].kind >= KIND_SMALL && customers[slot].kind <= KIND_LARGE || customers[slot].kind == KIND_TANK)
                        playSound(SOUND_SUCCESS_VARIANT, false);
                    else
                        playSound(SOUND_SUCCESS, false);
                } else
                if(customers[slot].mode == CUSTOMER_LEFT_UNPAID && customers[slot].intFlag == 18) {
                    vibrate(500);
                    playSound(SOUND_MISS, false);
                }
            }

        if(frameCounter > 0) {
            spawnCountdown--;
            if(spawnCountdown <= 0 && activeCount < 3)
                spawnCustomer();  //产生怪物
        }
        updateGame();
    }
    /**
     * Loads the menu images before the town map (state 22) is shown.
     */
    void loadMenu() {
        menuImages = createImageArray("Menu", menuImages);
    }

    /**
     * Clears the counters the story at state 40 starts from, as handleCharacterSelectKey does.
     */
    void resetTimers() {
        cursorFrame = 3;
        bonusState = 0;
        titleTimer = 0;
        commandCount = 0;
    }

    /**
     * Stops the music and drops the board images before the midlet is destroyed.
     */
    void releaseResources() {
        stopMusic();
        releaseImage();
    }
}
