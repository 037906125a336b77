import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.InputStream;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    int splitWidth = 341;
    int screenHeight = 170;
    byte slotCount = 16;
    public static final byte KEY_CODE_EIGHT = 15;
    public static final byte KEY_CODE_NINE = 16;
    public static final byte KEY_CODE_FIVE = 20;
    public static final byte KEY_CODE_TWO = 33;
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
    long randomSeed;
    long tickCount;
    boolean musicPlaying;
    boolean musicLoop;
    int currentMusic;
    SaveData saveData = new SaveData();
    /*画布宽度*/
    int maxX;
    /*画布高度*/
    int maxY;
    int wideCharWidth;
    int narrowCharWidth;
    int lineCount;
    String[] lines = new String[16];
    String[] messages = new String[8];
    boolean isActive;
    boolean isReady;
    int screenState;
    int gameMode;
    Image backgroundImage;
    Image[] commonImages = new Image[26];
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
    int customerIndex;
    int satisfaction;
    int maxSatisfaction;
    int timer;
    int timeLimit;
    int comboCount;
    int missCount;
    int[] columnHits = new int[3];
    int[] columnScores = new int[3];
    int servedCount;
    int targetCount;
    int hitCount;
    int stageIndex;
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
    StationState[] stations = new StationState[9];
    Effect[] effects = new Effect[30];
    Actor playerActor = new Actor();
    /**
     * slotCount must stay declared above this line; field initializers run in order, so a later
     * declaration would size this array 0.
     */
    ItemSlot[] slots = new ItemSlot[slotCount];
    int activeSlot;
    Music Punishment;
    /**
     * One entry per stage (7). No entry may exceed 14, the length of stageImages.
     */
    int[] stageImageCounts = { 2, 8, 14, 5, 2, 2, 2 };
    int pendingValue;
    Image cachedImage;

    class ItemSlot {
        short state;
        short column;
        short amount;
        short offsetY;
        short frame;
        short kind;
    }

    class Attributes {
        short HP;
        short atk;
        short defense;
        short speed;
        short aim;
        short effectWidth;
        short hitRate;
        short critRate;
        short level;
    }

    class Anchor {
        short proType;
        short Type;
        short maxA;
    }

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

    class SaveData {
        int volume;
        int vibration;
        int speedSetting;
        int totalScore;
        int currentStage;
        int currentLevel;
        int[] stageUnlocked = { 1, 0, 0, 0, 0, 0, 0 };
        int[] highScores = new int[21];
    }

    /**
     * Draws the region tx,ty,width,height of imgs at x,y, clipped to that region. It returns early
     * when imgs is null, the region lies wholly off the canvas, or tx,ty falls outside the image.
     * anchor and temp are not read.
     */
    void drawRegion2(int x, int y, Image imgs, int tx, int ty, int width, int height, int flip, int rotation, int anchor,
            int temp) {
        if (null == imgs) {
            return;
        }

        int imgWidth = imgs.getWidth();
        int imgHeight = imgs.getHeight();

        if (x > this.maxX - 1) {
            return;
        }

        if (x + width < 1) {
            return;
        }

        if (y > this.maxY - 1) {
            return;
        }
        if (y + height < 1) {
            return;
        }
        if (tx > imgWidth - 1) {
            return;
        }
        if (ty > imgHeight - 1) {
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
                this.graphics.drawRegion(imgs, tx, ty, width, height, 2, x, y, 0);
            } else if (flip == 2) {

                this.graphics.drawRegion(imgs, tx, ty, width, height, 1, x, y, 0);
            } else if (flip == 3) {
                this.graphics.drawRegion(imgs, tx, ty, width, height, 3, x, y, 0);
            }
        } else if (flip == 0) {
            if (rotation == 0) {
                this.graphics.setClip(x, y, width, height);
                this.graphics.drawRegion(imgs, tx, ty, width, height, 0, x, y, 0);
            } else if (rotation == 1) {
                // Quarter turns swap the clip's width and height because the drawn region is
                // turned on its side. Rotation 1 uses transform 6 (270°) and rotation 3 uses
                // transform 5 (90°).
                this.graphics.setClip(x, y, height, width);
                this.graphics.drawRegion(imgs, tx, ty, width, height, 6, x, y, 0);
            } else if (rotation == 2) {
                this.graphics.setClip(x, y, width, height);
                this.graphics.drawRegion(imgs, tx, ty, width, height, 3, x, y, 0);
            } else if (rotation == 3) {
                this.graphics.setClip(x, y, height, width);

                this.graphics.drawRegion(imgs, tx, ty, width, height, 5, x, y, 0);
            }
        }

        // Restores a fixed 240 by 320 clip whatever maxX and maxY are, so later drawing outside
        // that area is cut off.
        this.graphics.setClip(0, 0, 240, 320);

    }

    void drawString(String s, int x, int y, int anchor) {
        this.graphics.drawString(s, x, y, anchor);
    }

    int stringWidth(String s) {
        return Font.getDefaultFont().stringWidth(s);
    }

    void vibrate(int duration) {
    }

    void playSoundEffect(int idx, boolean loop) {
    }

    /**
     * With volume 0 this only stops the music. Index 35 plays track 1. The current track is always
     * stopped before the new one loads.
     */
    void playMusic(int idx, boolean loop) {
        if (this.saveData.volume == 0) {
            this.stopMusic();
            return;
        }
        if (idx == 35) {
            idx = 1;
        }
        this.stopMusic();
        this.currentMusic = idx;
        this.Punishment.load(idx);
        this.Punishment.setVolume(this.saveData.volume);
        this.Punishment.play(loop);
        this.musicPlaying = true;
        this.musicLoop = loop;
    }

    void reset() {

    }

    void stopMusic() {
        this.Punishment.stop();
        this.musicPlaying = false;
    }

    /**
     * Returns null when the file cannot be loaded; the exception is printed, not thrown.
     */
    Image createImage(String filename) {
        Image ret = null;
        try {
            if (ret == null) {
                ret = Image.createImage("/image/" + filename);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        return ret;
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
            this.stageImages[i] = null;
        }
        for (i = 0; i < 11; i++) {
            this.subStageImages[i] = null;
        }
        this.backgroundImage = null;
        for (i = 0; i < 12; i++) {
            this.dressImages[i] = null;
        }
        for (i = 0; i < 48; i++) {
            this.largeCustomerImages[i] = null;
        }
        for (i = 0; i < 37; i++) {
            this.smallCustomerImages[i] = null;
        }
        this.screenImage = null;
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
    byte[] createByteArray(String filename) {
        byte[] ret = null;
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
            ret = new byte[len];
            in.read(ret);
            in.close();
        } catch (Exception e) {
        }
        return ret;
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
        if (imgs == this.stageImages) {
            len = this.stageImageCounts[this.stageIndex];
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

    Image createImage(String prefix, int idx) {
        Image ret = null;
        try {
            ret = Image.createImage("/image/" + prefix + "/" + idx + ".png");
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * param.dat holds 24-byte records, 25 per stage: 4200 / 24 = 175 = 7 × 25. For stage 2,
     * customer 3 the offset is (2 × 25 + 3) × 24 = 1272. customer.dat holds 25 such records, so
     * customerIndex must be 0 to 24 and stageIndex 0 to 6.
     */
    void loadParams() {
        this.stageParams = this.parseStageParams(this.createByteArray("param.dat"),
                (this.stageIndex * 25 + this.customerIndex) * 24);

        byte[] bs = this.createByteArray("customer.dat");
        for (int i = 0; i < 24; i++) {
            this.customerData[i] = bs[this.customerIndex * 24 + i];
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
                byte[] bs = new byte[136];
                input.read(bs, 0, 136);
                for (int i = 0; i < 34; i++) {
                    byte[] word = new byte[4];
                    System.arraycopy(bs, i * 4, word, 0, 4);
                    values[i] = this.bytesToInt(word);
                }
                this.saveData.volume = values[0];
                this.saveData.vibration = values[1];
                this.saveData.speedSetting = values[2];
                this.saveData.totalScore = values[3];
                this.saveData.currentStage = values[4];
                this.saveData.currentLevel = values[5];
                for (int i = 0; i < 7; i++) {
                    this.saveData.stageUnlocked[i] = values[6 + i];
                }
                for (int i = 0; i < 21; i++) {
                    this.saveData.highScores[i] = values[13 + i];
                }
                input.close();
                stream.close();
                store.closeRecordStore();
            } else {
                this.saveData.volume = 4;
                this.saveData.vibration = 1;
                this.saveData.speedSetting = 50;
                this.saveData.currentLevel = 0;
                this.saveData.currentStage = 0;
                this.writeSaveData();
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
        byte[] bs = new byte[4];
        bs[0] = (byte) (value >> 24);
        bs[1] = (byte) (value >> 16);
        bs[2] = (byte) (value >> 8);
        bs[3] = (byte) value;
        return bs;
    }

    public int bytesToInt(byte[] bs) {
        // The masks stop the sign extension of bytes 1–3 from spilling into higher bits.
        return bs[0] << 24 & ~0xffffff | bs[1] << 16 & 0xff0000 | bs[2] << 8 & 0xff00 | bs[3] & 0xff;
    }

    void writeSaveData() {
        int[] values = { this.saveData.volume, this.saveData.vibration, this.saveData.speedSetting,
                this.saveData.totalScore, this.saveData.currentStage, this.saveData.currentLevel,
                this.saveData.stageUnlocked[0], this.saveData.stageUnlocked[1], this.saveData.stageUnlocked[2],
                this.saveData.stageUnlocked[3], this.saveData.stageUnlocked[4], this.saveData.stageUnlocked[5],
                this.saveData.stageUnlocked[6], this.saveData.highScores[0], this.saveData.highScores[1],
                this.saveData.highScores[2], this.saveData.highScores[3], this.saveData.highScores[4],
                this.saveData.highScores[5], this.saveData.highScores[6], this.saveData.highScores[7],
                this.saveData.highScores[8], this.saveData.highScores[9], this.saveData.highScores[10],
                this.saveData.highScores[11], this.saveData.highScores[12], this.saveData.highScores[13],
                this.saveData.highScores[14], this.saveData.highScores[15], this.saveData.highScores[16],
                this.saveData.highScores[17], this.saveData.highScores[18], this.saveData.highScores[19],
                this.saveData.highScores[20] };
        try {
            // addRecord on a new store creates record ID 1, which is the ID that setRecord and
            // readSaveData use.
            RecordStore store = RecordStore.openRecordStore("luxury.cfg", true);
            byte[] bs = new byte[136];
            for (int i = 0; i < 34; i++) {
                byte[] word = new byte[4];
                System.arraycopy(this.intToBytes(values[i]), 0, bs, i * 4, 4);
            }
            if (store.getNumRecords() > 0) {
                store.setRecord(1, bs, 0, bs.length);
            } else {
                store.addRecord(bs, 0, bs.length);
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

    int min(int a, int b) {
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
        return low + this.random(high - low + 1);
    }

    boolean chance(int percent) {
        if (this.random(100) < percent) {
            return true;
        }
        return false;
    }

    /*线性同余随机数*/
    int random(int bound) {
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
    int readIntLE(byte[] bs, int offset) {
        return (bs[offset + 3] & 0xff) << 24 | (bs[offset + 2] & 0xff) << 16 | (bs[offset + 1] & 0xff) << 8
                | bs[offset] & 0xff;
    }

    short readShortLE(byte[] bs, int offset) {
        return (short) ((bs[offset + 1] & 0xff) << 8 | bs[offset] & 0xff);
    }

    void writeShortLE(byte[] bs, int offset, short value) {
        bs[offset + 1] = (byte) ((value & 0xff00) >> 8);
        bs[offset] = (byte) (value & 0xff);
    }

    void copyPair(int first, int second) {
        int a = first;
        int b = second;
        int c = a;
    }

    /**
     * At speed settings 100 and 120 the frame advances every third tick. Otherwise it advances
     * every tick.
     */
    int animFrame(int frames) {
        int frame;
        if (this.saveData.speedSetting != 100 && this.saveData.speedSetting != 120) {
            frame = (int) this.tickCount % frames;
        } else {
            frame = (int) this.tickCount / 3 % frames;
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
        if (this.extraImagesLoaded > 0) {
            this.extraImagesLoaded = 0;
            for (int i = 0; i < 8; i++) {
                this.extraImages[i] = null;
            }
        }
        for (int i = 0; i < 9; i++) {
            this.actors[i].reset();
            this.stations[i].reset();
        }
        for (int i = 0; i < 30; i++) {
            this.effects[i].reset();
        }
        this.commonImages = this.createImageArray("commonGI", this.commonImages);
        this.backgroundImage = this.createImage("TBack", this.stageIndex);
        this.stageImages = this.createImageArray("TcGI" + this.stageIndex, this.stageImages);
        if (this.stageIndex == 3) {
            this.subStageImages = this.createImageArray("TcGI3" + this.subStageIndex, this.subStageImages);
        }
        if (this.stageIndex == 0 || this.stageIndex == 1 || this.stageIndex == 4) {
            this.dressImages = this.createImageArray("dress", this.dressImages);
        }
        if (this.stageIndex != 0 && this.stageIndex != 2 && this.stageIndex != 3) {
            this.smallCustomerImages = this.createImageArray("CustomerS", this.smallCustomerImages);
        } else {
            this.largeCustomerImages = this.createImageArray("CustomerL", this.largeCustomerImages);
        }
        if (this.stageIndex < 4) {
        }
        this.penaltyCount = 0;
        this.roundScore = 0;
        this.roundBonus = 0;
        this.bonusCount = 0;
        this.missCount = 0;
        this.hitCount = 0;
        this.comboCount = 0;
        this.inputEnabled = true;
        this.roundFailed = false;
        this.roundCleared = false;
        this.playerActor.reset();
        if (this.gameMode != this.modeNormal) {
            this.satisfaction = 100;
            this.maxSatisfaction = 100;
            // In non-normal modes this draw comes before loadParams, so it always consumes one
            // step of the seed first.
            this.randomIndex = this.random(12);
        }
        this.loadParams();
        // Runs after loadParams so applyCustomerParams sees this customer's data. satisfaction
        // then starts at the resulting maxSatisfaction.
        if (this.gameMode != this.modeNormal) {
            this.applyCustomerParams();
            this.satisfaction = this.maxSatisfaction;
        }
        // Stage 2 empties every slot before refilling, so refillSlots fills all 16.
        if (this.stageIndex == 2) {
            this.activeSlot = 0;
            for (int i = 0; i < this.slotCount; i++) {
                this.slots[i].state = (short) this.slotEmpty;
            }
            for (int i = 0; i < 3; i++) {
                this.columnTotals[i] = 0;
            }
            for (int i = 0; i < 3; i++) {
                this.columnScores[i] = 0;
                this.columnHits[i] = 0;
            }
            this.refillSlots();
            this.stations[0].position = 3;
            this.stations[1].position = 0;
            this.stations[2].position = 6;
            this.fillLevel = 0;
        } else if (this.stageIndex == 3) {
            this.targetCount = this.stageParams.targetCount;
            this.servedCount = 0;
            for (int i = 0; i < 9; i++) {
                this.stations[i].state = this.counterStartState;
                this.stations[i].delay = this.random(30);
                this.stations[i].speed = 5;
            }
            for (int i = 0; i < 3; i++) {
                this.columnScores[i] = 0;
                this.columnHits[i] = 0;
            }
        }
        this.timer = 0;
        // Stages 2 and 3 get 300, all others 20.
        if (this.stageIndex != 2 && this.stageIndex != 3) {
            this.timeLimit = 20;
        } else {
            this.timeLimit = 300;
        }
    }

    /**
     * Free mode and screenState 26 fill every empty slot with slotAmount at offsetY 0. Otherwise
     * amounts are capped at slotAmount, added to columnTotals, and start at offsetY −8.
     */
    void refillSlots() {
        int column = 0;
        int amount = 0;
        if (this.gameMode != this.modeFree && this.screenState != 26) {
            for (int i = 0; i < this.slotCount; i++) {
                if (this.slots[i].state == this.slotEmpty) {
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
                    this.slots[i].state = (short) this.slotFilled;
                    this.slots[i].column = (short) column;
                    if (amount >= this.slotAmount) {
                        this.slots[i].amount = this.slotAmount;
                        this.columnTotals[column] += this.slotAmount;
                    } else {
                        this.slots[i].amount = (short) amount;
                        this.columnTotals[column] += (short) amount;
                    }
                    this.slots[i].offsetY = -8;
                    this.slots[i].frame = 0;
                }
            }
        } else {
            for (int i = 0; i < this.slotCount; i++) {
                if (this.slots[i].state == this.slotEmpty) {
                    this.slots[i].state = (short) this.slotFilled;
                    this.slots[i].column = (short) this.pickColumn();
                    this.slots[i].amount = this.slotAmount;
                    this.slots[i].offsetY = 0;
                    this.slots[i].frame = 0;
                }
            }
        }
    }
}
