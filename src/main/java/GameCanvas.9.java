import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Draws every screen of the game onto this one Canvas. Each draw method reads shared index fields
 * such as menuIndex, menuIndex2, pageIndex and cursorFrame, and some of them also advance those
 * fields.
 */
class GameCanvas extends Canvas implements Runnable
{  int tickLimit = 341;
    Graphics graphics;
    byte cellSize = 18;
    int screenWidth;
    int screenHeight;
    Config stats = new Config();
    Stats history = new Stats();
    String[] labels = new String[16];
    int[] counters = new int[12];
    public static final byte KEY_CODE_SIX = 13;
    public static final byte KEY_CODE_FOUR = 19;
    public static final byte KEY_CODE_FIVE = 20;
    public static final byte KEY_CODE_TWO = 33;
    byte ACTION_IDLE = 1;
    byte drawFlag = 4;
    byte MENU_NONE = 0;
    byte cursorStep = 1;
    byte KIND_KNIGHT = 6;
    byte KIND_SCOUT = 13;
    byte KIND_RANGER = 19;
    byte KIND_CAVALRY = 23;
    byte cursorCol = 7;
    byte PHASE_PLAYER = 18;
    byte TICKS_PER_SEC = 20;
    byte SLOT_SECOND = 2;
    byte SOUND_ALERT = 11;
    int centerX;
    int centerY;
    int lineCount;
    int menuIndex;
    int menuIndex2;
    int pageIndex;
    int difficultyIndex;
    int bonusState;
    int fadeStep;
    int nextState;
    int activeSlot;
    Image heroImage;
    Image[] commonImages = new Image[26];
    Image[] iconImages = new Image[12];
    int phase;
    boolean enabled;
    int energy;
    int baseDelay;
    int actionDelay;
    short comboCount;
    short comboTimer;
    Image[] nightImages = new Image[5];
    Image[] menuImages = new Image[8];
    Image[] dialogImages = new Image[11];
    int nightTimer;
    int cursorFrame;
    int rewardType;
    Image image1;
    Image blackFrame;
    int lineHeight;
    /**
     * drawScrollingText centers its lines on this width. Afterwards it resets the clip to this
     * whole 176x208 area, not to whatever clip was set before.
     */
    int clipWidth = 176;
    int clipHeight = 208;
    int errorCode;

    class Region
    {
        short left;
        short top;
        short width;
        short height;
        short kind;
        short state;
    }

    class Attributes
    {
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

    class Config
    {
        short col;
        short dirY;
        short frameIndex;
        short coins;
        short gap;
        short iconIndex;
        short cols;
        short endY;
        short labelX;
        short cost;
        short barWidth;
        short barHeight;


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
            stats.items[stats.dirY].itemId = (short) (171 + (rewardType - 5) % 5);
            if (rewardType < 13) {
                stats.items[stats.dirY].amount = 50;
            } else {
                stats.items[stats.dirY].amount = 99;
            }
            // stats.dirY is the next free slot in stats.items. Every appended item must advance
            // it, or the next reward overwrites that slot.
            stats.dirY++;
        } else if (rewardType == 15) {
            grantItem(170, 40);
            stats.items[stats.dirY].itemId = 172;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
        } else if (rewardType == 16) {
            stats.items[stats.dirY].itemId = 171;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
            stats.items[stats.dirY].itemId = 172;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
            stats.items[stats.dirY].itemId = 173;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
        } else if (rewardType == 17) {
            stats.items[stats.dirY].itemId = 173;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
            stats.items[stats.dirY].itemId = 174;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
            stats.items[stats.dirY].itemId = 175;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
        } else if (rewardType == 18) {
            grantItem(303, 1);
            grantItem(304, 1);
            grantItem(305, 1);
            grantItem(170, 15);
            stats.items[stats.dirY].itemId = 174;
            stats.items[stats.dirY].amount = 50;
            stats.dirY++;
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
     * bonusState picks the frame: 0-19 shows heroImage, 20-39 image1, 40-59 blackFrame on black.
     * From 60 on it switches state. bonusState is not advanced here.
     */
    void drawSplash()
    {  this.setColor(255, 255, 255);
        fillRectangle(0, 0, screenWidth, screenHeight);
        if (bonusState < 20)
        {  graphics.drawImage(heroImage, (screenWidth - heroImage.getWidth()) / 2, (screenHeight - heroImage.getHeight()) / 2, 0);
        }

        else if (bonusState < 40)
        {  this.setColor(255, 255, 255);
            fillRectangle(0, 0, screenWidth, screenHeight);
            graphics.drawImage(image1, (screenWidth - image1.getWidth()) / 2, (screenHeight - image1.getHeight()) / 2, 0);
        }

        else if (bonusState < 60)
        {  this.setColor(0, 0, 0);
            fillRectangle(0, 0, screenWidth, screenHeight);
            graphics.drawImage(blackFrame, (screenWidth - blackFrame.getWidth()) / 2, (screenHeight - blackFrame.getHeight()) / 2, 0);
        }

        else if (bonusState >= 60)
        {  enterState(SLOT_SECOND, true);
            // Resets the splash counters so the next splash starts at its first frame.
            bonusState = 0;
            elapsedTicks = 0L;
            nextState = 3;
        }

    }

    long elapsedTicks;
    /**
     * nightTimer advances once per call, so each phase below lasts a fixed number of frames.
     */
    void drawNightScene()
    {  this.setColor(0, 0, 0);
        this.fillRectangle(0, 0, this.screenWidth, this.screenHeight);

        // The white area slides up 32 px per frame. Its top is 320 at tick 0 and 0 at tick 10,
        // after which the full-height branch takes over.
        if (nightTimer < 11)
        {  this.setColor(255, 255, 255);
            this.fillRectangle(centerX, 320 - 32 * nightTimer, screenWidth, screenHeight);
        }

        else
        {  this.setColor(255, 255, 255);
            this.fillRectangle(centerX, 0, screenWidth, screenHeight);
            // Anchor 36 is Graphics.BOTTOM|LEFT, so these images sit on the bottom edge.
            this.graphics.drawImage(nightImages[1], -20, this.screenHeight, 36);
            this.graphics.drawImage(nightImages[2], this.centerX - 20, this.screenHeight, 36);
            // Anchor 3 is HCENTER|VCENTER.
            this.graphics.drawImage(nightImages[3], this.centerX, 40, 3);
        }

        // This image appears only from tick 28 onward, and only on frames where nextIndex(4) is
        // positive.
        if (this.nextIndex(4) > 0 && this.nightTimer >= 28)
        {  this.graphics.drawImage(this.nightImages[4], this.centerX, 168, 3);
        }

        ++ nightTimer;
    }

    /**
     * Six entries 20 px apart, taken from 17 px rows of the menuImages[4] strip. Entry 4 uses
     * strip row 17 instead of row 4.
     */
    void drawMainMenu2()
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
     * Five entries 21 px apart using strip rows 8-12. menuIndex2 indexes history.unlocked here, so
     * it must stay within 0 to 4.
     */
    void drawSelectionMenu()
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
            if (history.unlocked[index - 8] == 0) {
                this.drawImageRegion(originX, originY + (index - 8) * 21, this.menuImages[7], 0, (index - 8) * 17, 104, 17);
            } else {
                this.drawImageRegion(originX, originY + (index - 8) * 21, this.menuImages[4], 0, index * 17, 104, 17);
            }
        }

        this.drawImageRegion(originX - 27, originY - 11 + menuIndex2 * 21, this.menuImages[1], 0, 0, 157, 43);
        if (history.unlocked[menuIndex2] == 0) {
            this.drawImageRegion(originX, originY + menuIndex2 * 21, this.menuImages[7], 0, menuIndex2 * 17, 104, 17);
        } else {
            this.drawImageRegion(originX, originY + menuIndex2 * 21, this.menuImages[5], 0, (menuIndex2 + 8) * 17, 104, 17);
        }

        // cursorFrame cycles 0 to 5 but is not used for drawing on this screen.
        if (++cursorFrame == 6) {
            cursorFrame = 0;
        }

        this.drawImageRegion(centerX + 35, centerY + 77, this.dialogImages[5], 0, 0, 36, 13);
        this.drawImageRegion(centerX - 15, centerY + 77, this.dialogImages[5], 36, 0, 36, 13);
    }

    /**
     * Two entries 23 px apart from strip rows 15 and 16, so menuIndex2 must be 0 or 1.
     */
    void drawTwoItemMenu()
    {  int originX=35;
        int originY=80;
        this.drawImageRegion(0, 0, this.menuImages[0], 0, 0, this.screenWidth, this.screenHeight);
        this.drawImageRegion(originX - 10, originY - 55, this.menuImages[3], 0, 0x3A, 0x7B, 0x1D);

        for (int index = 15; index < 17; ++index)
        {  this.drawImageRegion(originX, originY + (index - 15) * 23, this.menuImages[4], 0, index * 17, 104, 17);
        }

        this.drawImageRegion(originX - 27, originY - 11 + menuIndex2 * 23, this.menuImages[1], 0, 0, 157, 43);
        this.drawImageRegion(originX, originY + menuIndex2 * 23, this.menuImages[5], 0, (menuIndex2 + 15) * 17, 104, 17);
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
            // Icons in heroImage are 21x20 and placed 63 px apart along x (0, 63, 126, 189, 252).
            // Page 1 uses x 462.
            this.drawImageRegion(panelX + 11 - 10, panelY + 36, this.heroImage, 0, 0, 21, 20);
            this.drawText("没有耐性的客人", panelX + 34 - 10, panelY + 39, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 58, this.heroImage, 63, 0, 21, 20);
            this.drawText("时间充裕的客人", panelX + 34 - 10, panelY + 61, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 80, this.heroImage, 126, 0, 21, 20);
            this.drawText("失败时两倍打击", panelX + 34 - 10, panelY + 83, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 102, this.heroImage, 189, 0, 21, 20);
            this.drawText("减少待机时间", panelX + 34 - 10, panelY + 105, 20);
            this.drawImageRegion(panelX + 11 - 10, panelY + 122, this.heroImage, 252, 0, 21, 20);
            this.drawText("增加待机时间", panelX + 34 - 10, panelY + 125, 20);
        } else if (pageIndex == 1) {
            this.setColor(123, 40, 19);
            this.drawText("客人属性", this.centerX, panelY + 6, 17);
            this.drawImageRegion(panelX + 11 - 10, panelY + 36, this.heroImage, 462, 0, 21, 20);
            this.drawText("改变订单的客人", panelX + 34 - 10, panelY + 39, 20);
        }

        this.drawText(pageIndex + 1 + "/2", this.centerX, panelY + 143 + 20, 17);
        this.drawImageClipped(this.dialogImages[6], this.centerX - 27 - this.nextIndex(2), panelY + 145 + 20);
        this.drawImageFlipped(this.dialogImages[6], this.centerX + 20 + this.nextIndex(2), panelY + 145 + 20, ACTION_IDLE, 0, 0, 0);
        this.drawImageRegion(this.centerX + 35, panelY + 153 + 15, this.dialogImages[5], 0, 0, 36, 13);
    }

    int level;
    /**
     * pageIndex runs 0 to 20 to match "/21".
     */
    void drawLevelPage()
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
            this.graphics.drawString(textsA[index + 5 * pageIndex], panelX, panelY + 25 + index * lineHeight, 0);
        }

        this.drawText(pageIndex + 1 + "/21", this.centerX - 5, panelY + 140 + 20, 17);
        this.drawImageClipped(this.dialogImages[6], this.centerX - 47 - this.nextIndex(2), panelY + 142 + 20);
        this.drawImageFlipped(this.dialogImages[6], this.centerX + 20 + this.nextIndex(2), panelY + 142 + 20, ACTION_IDLE, 0, 0, 0);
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
     * errorCode serves as the scroll offset and grows by speed on each call.
     */
    void drawScrollingText(Graphics g, int x, int y, int width, int height, int speed)
    {  if (this.errorCode >= 30000) {
        this.errorCode = 0;
    }

        this.errorCode += speed;
        // Clips to the given box so lines outside it are hidden.
        g.setClip(x, y, width, height);

        for (int index = 0; index < this.textsB.length; ++index) {
            g.setColor(0);
            // Line pitch is font height + 5. The cycle is the larger of pitch * line count and
            // height. Java % keeps the sign, so a line stays below the box until the offset passes
            // its own position, then rises. It jumps back to the bottom after one cycle. Example:
            // pitch 17, 8 lines, height 110 gives a cycle of 136. At offset 34, line 0 sits 34 px
            // above the box bottom.
            g.drawString(this.textsB[index], (this.clipWidth - g.getFont().stringWidth(this.textsB[index])) / 2, y + height + ((g.getFont().getHeight() + 5) * index - this.errorCode) % ((g.getFont().getHeight() + 5) * this.textsB.length >= height ? (g.getFont().getHeight() + 5) * this.textsB.length : height), 0);
        }

        // Restores the full screen clip.
        g.setClip(0, 0, this.clipWidth, this.clipHeight);
    }

    /**
     * Three rows 45 px apart. menuIndex2 picks the highlighted row.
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
        this.drawImageRegion(panelX + 13, panelY + 51 + menuIndex2 * 45, this.dialogImages[4], 0, 0, 139, 25);
        this.setColor(0, 0, 0);
        this.drawText("声音:", panelX + 23, panelY + 52, 20);
        this.drawImageClipped(this.dialogImages[6], panelX + 70, panelY + 59 + menuIndex2 * 45);
        this.drawImageFlipped(this.dialogImages[6], panelX + 132, panelY + 59 + menuIndex2 * 45, ACTION_IDLE, 0, 0, 0);
        // A soundMuted value of 0 selects the right-hand 25 px frame.
        if (history.soundMuted == 0)
        {  this.drawImageRegion(panelX + 92, panelY + 58, this.dialogImages[8], 25, 0, 25, 12);
        }

        else
        {  this.drawImageRegion(panelX + 92, panelY + 58, this.dialogImages[8], 0, 0, 25, 12);
        }

        this.drawText("速度:", panelX + 23, panelY + 97, 20);
        // Speed bars: gameSpeed 50 gives 4 bars, 140 gives 1, and 170 or above gives none.
        int barCount = (170 - history.gameSpeed) / 30;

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
        {  this.drawImageRegion(originX - 27, originY - 1 + menuIndex2 * 30, this.menuImages[2], 0, cursorFrame * 19, 157, 19);
            this.drawImageRegion(originX, originY + menuIndex2 * 30, this.menuImages[5], 0, (menuIndex2 + 6) * 17, 104, 17);
            if (++cursorFrame == 2)
            {  cursorFrame = 0;
            }

        }

        else
        {  this.drawImageRegion(originX - 27, originY - 11 + menuIndex2 * 30, this.menuImages[1], 0, (cursorFrame - 2) * 43, 157, 43);
            this.drawImageRegion(originX, originY + menuIndex2 * 30, this.menuImages[5], 0, (menuIndex2 + 6) * 17, 104, 17);
            if (++cursorFrame == 6)
            {  cursorFrame = 0;
            }

        }

        this.drawImageRegion(this.centerX + 35, this.centerY + 77, this.dialogImages[5], 0, 0, 36, 13);
        this.drawImageRegion(this.centerX - 15, this.centerY + 77, this.dialogImages[5], 36, 0, 36, 13);
    }

    void drawNameList()
    {  int panelX = (this.screenWidth - 165) / 2;
        int panelY = (this.screenHeight - 180) / 2;
        this.drawSelectionMenu();
        this.drawImageCentered(this.dialogImages[0]);
        this.setColor(0x7B, 0x28, 0x13);
        // lineCount must not exceed the 16 slots of labels.
        for (int i = 0; i < lineCount; ++i)
        {  this.drawText(labels[i], this.centerX, panelY + 50 + i * lineHeight, 17);
        }

        this.drawImageRegion(this.centerX + 35, panelY + 154, this.dialogImages[5], 0, 0, 36, 13);
    }

    int difficulty;
    /**
     * The panel is 130 px tall. difficulty indexes sectionTitles.
     */
    void drawDifficultyPage()
    {  int panelX = (this.screenWidth - 165) / 2;
        int panelY = (this.screenHeight - 130) / 2;
        this.drawSelectionMenu();
        this.drawImageCentered(this.dialogImages[0]);
        this.drawImageClipped(this.dialogImages[3], panelX + 17, panelY + 34);
        this.setColor(0x7B, 0x28, 0x13);
        this.drawText(sectionTitles[difficulty], this.centerX, panelY + 16, 17);
        int spacing = this.nextIndex(2);
        this.drawImageClipped(this.dialogImages[6], this.centerX - 7 - 5 - spacing, panelY + 52 + difficultyIndex * 20);
        this.drawImageFlipped(this.dialogImages[6], this.centerX + 50 + 5 + spacing, panelY + 52 + difficultyIndex * 20, ACTION_IDLE, 0, 0, 0);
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
        // In state 24, player phase, level 10, the gauge shows only when actionDelay % 4 is 0 or
        // 1, so it blinks two frames on and two off.
        if (this.nextState != 24 || this.phase != this.PHASE_PLAYER || level != 10 || this.actionDelay % 4 <= 1) {
            this.drawImageClipped(this.commonImages[7], this.centerX + 69, this.centerY - 23);
            if (this.activeSlot != this.MENU_NONE || remainingTicks >= 5 && remainingTicks < 22) {
                this.drawImageRegion(this.centerX + 64, this.centerY + 76, this.commonImages[8], 0, 0, 23, 16);
            }

            // Bar height is scaled to 95 px. Example: energy 50 with baseDelay 100 gives 47.
            // baseDelay must be non-zero whenever the gauge is drawn.
            int energyBar = 95 * energy / this.baseDelay;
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
        int frame = this.nextIndex(4);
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


}
