import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable
{
    /**
     * These nested classes are not static, so each instance holds a reference to a GameCanvas and
     * can only be created through one.
     */
    class ItemSlot {
        short itemId, itemType, endX, endY, cost, count;
    }

    class Rect {
        int kind2, kind, timer, bottom, active, height;
    }

    class Frame {
        short frameIndex, frameCount, startX, startY;
        short[] cells = new short[10];
    }

    class Attributes {
        short hitPoints, atk, defense, bottom, cooldown;
        short cost, cost2, ammo, budget;
    }

    class Anchor {
        short dx, dy, dz;
    }

    class IntRegs {
        int state, kind, posX, posY;
        int targetX, targetY, speed, frame, timer;
        int delay, health;

        /**
         * Every field goes back to 0. A field added to the class keeps its old value across reuse
         * unless it is also cleared here.
         */
        public void reset() {
            state = 0;
            kind = 0;
            posX = 0;
            posY = 0;
            targetX = 0;
            targetY = 0;
            speed = 0;
            frame = 0;
            timer = 0;
            delay = 0;
            health = 0;
        }
    }

    class Counters {
        int hits, misses, kills, deaths, cash, losses;

        /**
         * Same rule as IntRegs.reset: any new counter must be zeroed here too.
         */
        public void reset() {
            hits = 0;
            misses = 0;
            kills = 0;
            deaths = 0;
            cash = 0;
            losses = 0;
        }
    }

    class ArrayRegs {
        int cashTotal, customerCount, bonus2, combo, extra;
        int beatCount, gold, bonus, penalty, streak, rating;
        int[] countPair = new int[2];
        int[] goldPair = new int[2];
        int[] bonusPair = new int[2];
        int[] scorePair = new int[2];

        public void reset() {
            cashTotal = 0;
            customerCount = 0;
            bonus2 = 0;
            combo = 0;
            extra = 0;
            beatCount = 0;
            gold = 0;
            bonus = 0;
            penalty = 0;
            streak = 0;
            rating = 0;
            // The bound 2 matches the length of the four pair arrays. Growing any of them requires
            // changing this bound.
            for (int i = 0; i < 2; i++) {
                countPair[i] = 0;
                goldPair[i] = 0;
                bonusPair[i] = 0;
                scorePair[i] = 0;
            }
        }
    }

    class Config {
        short col, dirY, frameIndex, coins, gap, iconIndex;
        short cols, endY, labelX, cost, barWidth, barHeight;
    }

    class SaveData {
        int cursorState, day, rank, bonus, coins, score;
        /**
         * Seven entries, the same count as slotLimits. Only the first starts at 1.
         */
        int[] counts = { 1, 0, 0, 0, 0, 0, 0 };
        int[] histogram = new int[21];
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
    byte modeC = 3;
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
     */
    short[] frameWidths = new short[] {
        13, 12, 14, 15, 17, 15, 16, 16, 16, 10,
        9, 9, 12, 17, 11, 12, 11, 16, 17, 15,
        12, 14, 3, 11,
    };
    short[] tileOffsetsX = new short[] {
        8, 2, 8, 9, 1, 2, 1, 4, 0, 1,
        0, 0, 6, 5, 4, 0, 5, 7, 1, 4,
        1, 0, 0, 10,
    };
    /**
     * dxOffsets, dyOffsets, labelOffsetX and labelOffsetY each hold 16 entries.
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
    String[] shopNames = new String[] {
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
    Config stats = new Config();
    long randomSeed;
    long elapsedTime;
    long lastTime;
    boolean inputLocked;
    boolean pendingFlag;
    int lastState;
    SaveData history = new SaveData();
    /**
     * This array starts with null entries, like units, tracks, enemies, frames and anchors. Each
     * element must be created before use.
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
    int menuIndex2;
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
    Image heroImage;
    Image backgroundImage2;
    Image shadowImage;
    Image[] commonImages = new Image[26];
    Image[] effectImages = new Image[14];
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
    int eventIndex2;
    int timeLeft;
    int phase;
    int waitTicks;
    int nextBlink;
    boolean paused;
    Image portraitRight;
    Image portraitLeft;
    String talkText;
    Frame[] frames = new Frame[64];
    Image sceneImage;
    /**
     * Length comes from imageCacheSize, giving 356 slots. The same declaration-order rule applies
     * as for parts.
     */
    Image[] imageCache = new Image[imageCacheSize];
    Image[] arrowImages = new Image[8];
    Image titleImage;
    Anchor[] anchors = new Anchor[64];
    short dialogState;
    int layoutIndex;
    int lastPhase;
    int blinkCounter;
    int cursorPos;
    int fireCooldown;
    int customerIndex;
    int energy;
    int baseDelay;
    int frameCounter;
    int activeCount;
    int scrollX;
    int flags;
    int activeIndex;
    int actionDelay;
    int[] goldCounts = new int[3];
    int[] hitsRight = new int[3];
    int cursorY;
    int baseCost;
    int actionLeft;
    int actionKind;
    int difficulty;
    int bonus;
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
    short cellCount;
    short doneCount;
    short maxPerSlot;
    short buyTimer;
    short sellTimer;
    short buildTimer;
    short comboTimer;
    short repeatTimer;
    short blinkTimer;
    boolean active;
    boolean slowActive;
    boolean doubleActive;
    boolean levelChanged;
    int[] laneLoad = new int[3];
    int level;
    byte[] customerRecord = new byte[24];
    Config config = new Config();
    ArrayRegs[] units = new ArrayRegs[9];
    Counters[] tracks = new Counters[9];
    IntRegs[] enemies = new IntRegs[30];
    ArrayRegs arrayRegs = new ArrayRegs();
    /**
     * Length comes from maxSprites, 16, under the same declaration-order rule.
     */
    ItemSlot[] slots = new ItemSlot[maxSprites];
    int actionCount;
    Image[] fontImages = new Image[5];
    Image[] menuImages = new Image[8];
    Image[] dialogImages = new Image[11];
    int introFrame;
    int cursorFrame;
    int loadTimer;
    int eventIndex;
    Counters game;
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
    static int instanceCount = 0;
}
