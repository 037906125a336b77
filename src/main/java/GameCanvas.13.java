import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

/**
 * Canvas that draws the game screens and keeps one save record (id 1) in the record store
 * "miniGameSave".
 */
class GameCanvas extends Canvas implements Runnable {
    Graphics graphics;
    int tickLimit = 341;
    public static final byte KEY_CODE_SIX = 13;
    public static final byte KEY_CODE_TWO = 33;
    public static final byte UNIT_TYPE_BOSS = 48;
    byte KIND_ARCHER = 2;
    byte KIND_KNIGHT = 6;
    byte KIND_FLYING = 9;
    byte KIND_PRIEST = 10;
    byte KIND_SCOUT = 13;
    byte KIND_HEALER = 14;
    byte KIND_BOSS = 15;
    byte KIND_RANGER = 19;
    byte KIND_PIKEMAN = 21;
    byte KIND_LANCER = 22;
    byte KIND_CAVALRY = 23;
    /**
     * STATE_IDLE through STATE_DEAD, including SIDE_ALLY, MIN_UNITS, SIDE_NEUTRAL and MAX_UNITS,
     * form one numbering 0..9 for units[i].combo. drawUnits compares combo against all of them, so
     * these values must stay distinct.
     */
    byte STATE_IDLE = 0;
    byte SIDE_ALLY = 1;
    byte MIN_UNITS = 2;
    byte SIDE_NEUTRAL = 3;
    byte MAX_UNITS = 5;
    byte STATE_HIT = 6;
    byte STATE_DEFENDING = 7;
    byte STATE_HEALING = 8;
    byte STATE_DEAD = 9;
    byte PHASE_OFF = 0;
    byte ROLE_LEADER = 11;
    byte ROLE_GUARD = 2;
    byte ROLE_SCOUT = 5;
    byte PHASE_PLAYER = 18;
    byte PHASE_ENEMY = 30;
    byte PHASE_EVENT = 22;
    byte PHASE_END = 32;
    /**
     * Indexed by unit kind 0..23. This is the x offset of the upper figure, whose image is
     * customerLImages[kind]; the lower half is customerLImages[kind + 24], so 48 images hold 24
     * kinds.
     */
    short[] frameWidths = {13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9, 12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11};
    /**
     * Per-kind x offset of the lower-half image, indexed like frameWidths.
     */
    short[] tileOffsetsX = {8, 2, 8, 9, 1, 2, 1, 4, 0, 1, 0, 0, 6, 5, 4, 0, 5, 7, 1, 4, 1, 0, 0, 10};
    /**
     * The next four tables are indexed by drawUnitInfo's index 0..15. customerSImages 0..15 are
     * figures, 16..31 their default labels, and 32..34 the shared backdrop pieces.
     */
    short[] dxOffsets = {1, -2, 1, 2, 0, 2, 1, 2, -1, 1, -1, 2, -1, 1, 1, 2};
    short[] dyOffsets = {-3, -3, -3, -3, -3, -6, -3, -3, -3, -3, -3, -2, -3, -3, -3, -3};
    short[] labelOffsetX = {0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1};
    short[] labelOffsetY = {17, 16, 17, 17, 17, 17, 17, 17, 17, 17, 18, 17, 17, 17, 17, 17};
    /**
     * Indexed by an icon number 0..11 taken from lanePoints, not by unit.
     */
    short[] arrowDx = {0, -2, 0, -1, -1, -1, -1, 3, 1, 0, 0, 0};
    short[] arrowDy = {15, 16, 16, 17, 15, 17, 17, 20, 17, 16, 17, 17};
    /**
     * Twelve layouts of three icon numbers each. The row is layoutIndex, the column is an item
     * slot from arrA. Every value must stay within 0..11, since it indexes iconImages (12 entries)
     * and arrowDx/arrowDy.
     */
    short[][] lanePoints = {
        {0, 1, 2}, {0, 1, 5}, {0, 4, 5},
        {3, 4, 5}, {3, 4, 8}, {3, 7, 8},
        {6, 7, 8}, {6, 7, 11}, {6, 10, 11},
        {9, 10, 11}, {9, 10, 2}, {9, 1, 2}
    };
    long elapsedTicks;
    SaveData history = new SaveData();
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int choice;
    String[] labels = new String[16];
    int[] counters = new int[12];
    int screenState;
    int[] commands = new int[5];
    int commandCount;
    Image[] commonImages = new Image[26];
    Image[] effectImages = new Image[14];
    Image[] iconImages = new Image[12];
    Image[] customerLImages = new Image[48];
    Image[] customerSImages = new Image[37];
    int phase;
    boolean paused;
    short counter;
    int layoutIndex;
    int actionDelay;
    int bonus;
    int level;
    /**
     * Nine slots exist, but drawUnits only draws slots 0..2.
     */
    ArrayRegs[] units = new ArrayRegs[9];
    Image[] dialogImages = new Image[11];
    int lineHeight;
    int panelTop;
    int lastY;
    RecordStore recordStore;

    class Rect {
        int kind2;
        int kind;
        int timer;
        int bottom;
        int active;
        int height;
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

    class Counters {
        int hits;
        int misses;
        int kills;
        int deaths;
        int cash;
        int losses;
        public void reset() {
            hits = 0;
            misses = 0;
            kills = 0;
            deaths = 0;
            cash = 0;
            losses = 0;
        }
    }

    class Config {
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

    /**
     * Draws the three unit slots, 58 px apart. Empty slots show only their numbered marker;
     * occupied slots show the figure, state overlays, a timer bar and an order panel.
     */
    void drawUnits () {
        for(int i = 0; i < 3; ++i) {
            if(units[i].combo == STATE_IDLE) {
                // in screens 24 and 26 at level 7 the slot marker blinks
                if(screenState != 24 && screenState != 26 || phase != PHASE_PLAYER || level != 7 || actionDelay % 4 <= 1) {
                    drawImageRegion(centerX - 54 + i * 58, centerY - 64, commonImages[0], 0x78 + i * 10, 0, 10, 10);
                }
            } else {
                int kind = units[i].cashTotal;
                // The upper sheet holds three frames side by side. SIDE_NEUTRAL uses frame 0;
                // STATE_HIT, SIDE_ALLY and MIN_UNITS use frame 1; every other state uses frame 2.
                int frameWidth = imageWidth(customerLImages[kind]) / 3;
                int upperHeight = imageHeight(customerLImages[kind]);
                int lowerHeight = imageHeight(customerLImages[kind + 24]);
                int bodyX = centerX - 83 + 58 * i + frameWidths[kind];
                int frameX = units[i].combo == SIDE_NEUTRAL ? 0 : units[i].combo != STATE_HIT && units[i].combo != SIDE_ALLY && units[i].combo != MIN_UNITS ? frameWidth * 2 : frameWidth;
                // Figures 74 px or taller are pinned at y 4. Shorter ones stand on centerY - 59;
                // for example, heights 30 + 30 give bodyY = centerY - 119.
                int bodyY = (upperHeight + lowerHeight >= 74 ? 4 : centerY - 59 - (upperHeight + lowerHeight));
                drawImageRegion(bodyX, bodyY, customerLImages[kind], frameX, 0, frameWidth, upperHeight);
                if(units[i].combo == MAX_UNITS) {
                    // Kinds 9 and 11 get a fixed -10 shift instead of centring the 51 px overlay.
                    // Centring a 31 px frame, (31 - 51) / 2, also gives -10.
                    if(kind != 9 && kind != 11) {
                        drawImageRegion((bodyX + (frameWidth - 51) / 2), bodyY, commonImages[18], 51 * this.nextIndex(2), 0, 51, 18);
                    } else {
                        drawImageRegion(bodyX - 10, bodyY, commonImages[18], 51 * this.nextIndex(2), 0, 51, 18);
                    }
                }
                if(units[i].badgeFlag == 1) {
                    drawImageRegion(bodyX + frameWidth / 2 + 5, centerY - 109, commonImages[21], 11 * this.nextIndex(2), 0, 11, 10);
                }
                // The strip has 21 px frames. The three-frame groups start at 0, 63, 126, 189 and
                // 252; the boss uses four frames from 462.
                if(units[i].cashTotal == KIND_FLYING || units[i].cashTotal == KIND_ARCHER) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 21 * this.nextIndex(3), 0, 21, 17);
                } else if(units[i].cashTotal == KIND_PRIEST || units[i].cashTotal == KIND_RANGER) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 63 + 0x15 * this.nextIndex(3), 0, 21, 17);
                } else if(units[i].cashTotal == KIND_HEALER) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 126 + 0x15 * this.nextIndex(3), 0, 21, 17);
                } else if(units[i].cashTotal == KIND_PIKEMAN) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 189 + 0x15 * this.nextIndex(3), 0, 21, 17);
                } else if(units[i].cashTotal == KIND_LANCER) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 252 + 0x15 * this.nextIndex(3), 0, 21, 17);
                } else if(units[i].cashTotal == KIND_BOSS) {
                    drawImageRegion(bodyX - 13, centerY - 109, commonImages[20], 462 + 0x15 * this.nextIndex(4), 0, 21, 17);
                }

                if(units[i].combo == STATE_DEAD) {
                    // The state label rises as timer grows. At timer 0 it sits 10 px above bodyY,
                    // and at timer 10 it sits level with bodyY.
                    drawImageRegion(bodyX + frameWidth / 2 - 14, bodyY - (10 - units[i].timer), commonImages[4], 0x7B, 0, 29, 13);
                } else if(units[i].combo == STATE_HEALING) {
                    drawImageRegion(bodyX + frameWidth / 2 - 16, bodyY - (10 - units[i].timer), commonImages[4], 82, 0, 32, 13);
                } else if(units[i].combo == STATE_HIT) {
                    drawImageRegion(bodyX + frameWidth / 2 - 20, bodyY - (10 - units[i].timer), commonImages[4], 0, 0, 41, 13);
                } else if(units[i].combo == STATE_DEFENDING) {
                    drawImageRegion(bodyX + frameWidth / 2 - 20, bodyY - (10 - units[i].timer), commonImages[4], 41, 0, 41, 13);
                }

                int lowerWidth = imageWidth(customerLImages[kind + 24]);
                int legsX = centerX - 83 + 58 * i + tileOffsetsX[kind];
                // The lower half is cut to 74 - upperHeight, so the whole figure never exceeds 74
                // px in height.
                drawImageRegion(legsX, bodyY + upperHeight, customerLImages[kind + 24], 0, 0, lowerWidth, 74 - upperHeight);
                drawImageRegion(centerX - 54 + i * 58, centerY - 64, commonImages[0], 0x78 + i * 10, 0, 10, 10);
                // The bar is drawn only for states MIN_UNITS..MAX_UNITS (2..5).
                if(units[i].combo >= MIN_UNITS && units[i].combo <= MAX_UNITS) {
                    int barFrame = 0;
                    if(units[i].combo == MAX_UNITS) {
                        barFrame = 7 * this.nextIndex(2);
                    }

                    drawImageRegion(legsX + 33, centerY - 102, commonImages[22], barFrame, 0, 6, 30);
                    // The bar fills bottom up, 5 px per state step below MAX_UNITS plus a timer
                    // share of 20 px. For example, combo 4, timer 3 and customerCount 6 give 5 +
                    // 10 = 15. customerCount must be non-zero.
                    int fill = (MAX_UNITS - units[i].combo) * 5 + 20 * units[i].timer / units[i].customerCount;
                    if(fill > 0) {
                        setColor(255, 36, 0);
                        fillRectangle(legsX + 35, centerY - 100 + (20 - fill), 2, fill);
                    }
                }

                // The order panel is hidden for SIDE_ALLY and the four overlay states.
                if(units[i].combo != SIDE_ALLY && units[i].combo != STATE_DEAD && units[i].combo != STATE_HEALING && units[i].combo != STATE_HIT && units[i].combo != STATE_DEFENDING) {
                    int panelX = centerX - 88 + 58 * i;
                    int panelY = centerY - 88;
                    // Screens 15/24 show lane icons, 17/26 a single effect, and 18/27 effect plus
                    // bonus plus count. Other screens show no panel.
                    if(screenState != 15 && screenState != 24) {
                        if(screenState != 17 && screenState != 26) {
                            if(screenState == 18 || screenState == 27) {
                                if(units[i].gold == 1) {
                                    this.drawImageClipped(commonImages[1], panelX, panelY);
                                    drawImageRegion(panelX + 3, panelY + 4, effectImages[3], units[i].arrA[0] * 22, 0, 22, 23);
                                    drawImageRegion(panelX + 3, panelY + 14, effectImages[4], bonus * 15, 0, 15, 14);
                                    int count = units[i].arrC[0];
                                    drawImageRegion(panelX + 18, panelY + 17, commonImages[5], count * 8, 0, 8, 10);
                                } else {
                                    // The two-item panel stretches the backdrop to 54 px: a 5 px
                                    // left cap, middle slices of 8 + 18 + 15 taken from x 5, and
                                    // an 8 px right cap from x 23.
                                    drawImageRegion(panelX, panelY, commonImages[1], 0, 0, 5, 30);
                                    drawImageRegion(panelX + 5, panelY, commonImages[1], 5, 0, 8, 30);
                                    drawImageRegion(panelX + 13, panelY, commonImages[1], 5, 0, 18, 30);
                                    drawImageRegion(panelX + 31, panelY, commonImages[1], 5, 0, 15, 30);
                                    drawImageRegion(panelX + 46, panelY, commonImages[1], 23, 0, 8, 30);
                                    drawImageRegion(panelX + 3, panelY + 4, effectImages[3], units[i].arrA[0] * 22, 0, 22, 23);
                                    drawImageRegion(panelX + 3, panelY + 14, effectImages[4], bonus * 15, 0, 15, 14);
                                    int count = units[i].arrC[0];
                                    drawImageRegion(panelX + 18, panelY + 17, commonImages[5], count * 8, 0, 8, 10);
                                    drawImageRegion(panelX + 27, panelY + 4, effectImages[3], units[i].arrA[0] * 22, 0, 22, 23);
                                    drawImageRegion(panelX + 27, panelY + 14, effectImages[4], bonus * 15, 0, 15, 14);
                                    int secondCount = units[i].arrC[0];
                                    drawImageRegion(panelX + 42, panelY + 17, commonImages[5], secondCount * 8, 0, 8, 10);
                                }
                            }
                        } else {
                            this.drawImageClipped(commonImages[1], panelX, centerY - 85);
                            drawImageRegion(panelX + 3, panelY + 6, effectImages[3], units[i].arrA[0] * 22, 0, 22, 23);
                        }
                    } else if(units[i].gold == 1) {
                        this.drawImageClipped(commonImages[1], panelX, panelY);
                        short icon = lanePoints[layoutIndex][units[i].arrA[0]];
                        // Icon sheets hold four frames across, with arrB choosing the frame. The
                        // icon is centred in a 21x24 cell; for example, a 15 px icon gives x = 3 +
                        // 3 = 6.
                        int iconWidth = imageWidth(iconImages[icon]) / 4;
                        int iconX = 3 + (21 - iconWidth) / 2;
                        int iconHeight = imageHeight(iconImages[icon]);
                        drawImageRegion(panelX + iconX, panelY + (3 + (24 - iconHeight) / 2), iconImages[icon], units[i].arrB[0] * iconWidth, 0, iconWidth, iconHeight);
                        int count = units[i].arrC[0];
                        drawImageRegion(panelX + 18, panelY + 16, commonImages[5], count * 8, 0, 8, 10);
                    } else {
                        drawImageRegion(panelX, panelY, commonImages[1], 0, 0, 5, 30);
                        drawImageRegion(panelX + 5, panelY, commonImages[1], 5, 0, 8, 30);
                        drawImageRegion(panelX + 13, panelY, commonImages[1], 5, 0, 18, 30);
                        drawImageRegion(panelX + 31, panelY, commonImages[1], 5, 0, 15, 30);
                        drawImageRegion(panelX + 46, panelY, commonImages[1], 23, 0, 8, 30);
                        short icon = lanePoints[layoutIndex][units[i].arrA[0]];
                        int iconWidth = imageWidth(iconImages[icon]) / 4;
                        int iconX = 3 + (21 - iconWidth) / 2;
                        int iconHeight = imageHeight(iconImages[icon]);
                        drawImageRegion(panelX + iconX, panelY + (3 + (24 - iconHeight) / 2), iconImages[icon], units[i].arrB[0] * iconWidth, 0, iconWidth, iconHeight);
                        short secondIcon = lanePoints[layoutIndex][units[i].arrA[1]];
                        int secondWidth = imageWidth(iconImages[secondIcon]) / 4;
                        int secondX = 27 + (21 - secondWidth) / 2;
                        int secondHeight = imageHeight(iconImages[secondIcon]);
                        drawImageRegion(panelX + secondX, panelY + (3 + (24 - secondHeight) / 2), iconImages[secondIcon], units[i].arrB[1] * secondWidth, 0, secondWidth, secondHeight);
                        int count = units[i].arrC[0];
                        drawImageRegion(panelX + 18, panelY + 16, commonImages[5], count * 8, 0, 8, 10);
                        int secondCount = units[i].arrC[1];
                        drawImageRegion(panelX + 41, panelY + 16, commonImages[5], secondCount * 8, 0, 8, 10);
                    }
                }
            }
        }
    }

    /**
     * Only screens 15..21 show this intro.
     */
    void drawIntro () {
        if(screenState < 15 || screenState > 21) {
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

        int bannerY = centerY - 30;
        drawImageClipped(commonImages[24], bannerX, bannerY);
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
        } else if(this.nextIndex(2) != 0) {
            drawImageRegion(centerX - 39, titleY, commonImages[23], 0, 0, 86, 20);
        } else {
            drawImageRegion(centerX - 36, titleY + 1, commonImages[23], 86, 0, 81, 18);
        }

    }

    /**
     * Yes/no dialog over dialogImages[0]. choice 0 highlights the left option and 1 the right.
     */
    void drawConfirmDialog() {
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
        if(choice == 0) {
            setColor(189, 117, 24);
            fillRectangle(centerX - 50, y + 152, 40, lineHeight);
            setColor(255, 255, 255);
        } else {
            setColor(0x85, 0x85, 0x85);
        }

        drawText("\u662f", centerX - 30, y + 152, 17);
        if(choice == 1) {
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
     * SIDE_NEUTRAL uses x 0, and others use x 38. unitId -1 draws the default label instead of a
     * lane icon.
     */
    void drawUnitInfo(int index, int x, int y, int unitId, int state, int lane) {
        drawImageClipped(customerSImages[34], x + 4, y - 27);
        drawImageClipped(customerSImages[33], x + 2, y - 38);
        if(lane == MIN_UNITS || lane == STATE_HIT || lane == STATE_DEFENDING || lane == SIDE_ALLY) {
            drawImageRegion(x + 4, y - 57, customerSImages[32], 19, 0, 19, 19);
        } else if(lane == SIDE_NEUTRAL) {
            drawImageRegion(x + 4, y - 57, customerSImages[32], 0, 0, 19, 19);
        } else {
            drawImageRegion(x + 4, y - 57, customerSImages[32], 38, 0, 19, 19);
        }

        drawImageClipped(customerSImages[index], x + 1 + dxOffsets[index], y - 57 + dyOffsets[index]);
        if(unitId == -1) {
            drawImageClipped(customerSImages[index + 16], x + 3 + labelOffsetX[index], y - 57 + labelOffsetY[index]);
        } else {
            short icon = lanePoints[layoutIndex][unitId];
            drawCenteredIcon(x + 3 + arrowDx[icon], y - 57 + arrowDy[icon], lanePoints[layoutIndex][unitId], state, 0, 0);
        }
    }

    /**
     * Right-aligned at x using 7 px digits, drawn least significant first. For example, 305 puts 5
     * at x-7, 0 at x-14 and 3 at x-21. Zero is drawn explicitly because the loop would skip it, -1
     * draws the 13 px glyph at strip x 70, and other negatives draw nothing.
     */
    void drawNumberRight(int x, int y, int value) {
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
    void runCommands() {
        for(int i = 0; i < commandCount; ++i) {
            if(commands[i] == 4) {
                drawMainMenu2();
            } else if(commands[i] != 22 && commands[i] != 47) {
                if(commands[i] == 10) {
                    drawStartMenu();
                } else if(commands[i] == 6) {
                    drawTwoItemMenu();
                } else if(commands[i] == 15) {
                    drawGameBoard();
                } else if(commands[i] == 16) {
                    paintShop();
                } else if(commands[i] == 17) {
                    paintGame();
                } else if(commands[i] == 18) {
                    paintPanels();
                } else if(commands[i] == 19) {
                    paintHeroBoard();
                } else if(commands[i] == 20) {
                    paintEnemyBoard();
                } else if(commands[i] == 21) {
                    paintEnemyBoardScaled();
                } else if(commands[i] != 45) {
                    if(commands[i] == 58) {
                        drawMainMenu();
                    } else if(commands[i] != 11 && commands[i] != 49 && commands[i] != 31) {
                        if(commands[i] == 56) {
                            drawNameList();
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
        record.col = this.readShort(data, offset);
        record.dirY = this.readShort(data, offset + 2);
        record.frameIndex = this.readShort(data, offset + 4);
        record.coins = this.readShort(data, offset + 6);
        record.gap = this.readShort(data, offset + 8);
        record.iconIndex = this.readShort(data, offset + 10);
        record.cols = this.readShort(data, offset + 12);
        record.endY = this.readShort(data, offset + 14);
        record.labelX = this.readShort(data, offset + 16);
        record.cost = this.readShort(data, offset + 18);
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
    public void drawImageClipped2(Image img, int x, int y) {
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
     * Writes counts and then histogram as 4-byte big-endian ints into a fixed 322-byte record. Any
     * exception is swallowed, so a failed save leaves no trace.
     */
    void saveGame() {
        byte[] data = new byte[322];
        try {
            recordStore = RecordStore.openRecordStore("miniGameSave", true);
        } catch (Exception e) {}
        int i;
        for (i = 0; i < history.counts.length; i++) {
            writeInt(data, 0 + i * 4, history.counts[i]);
        }
        for (; i < history.histogram.length; i++) {
            writeInt(data, history.counts.length * 4 + (i - history.counts.length) * 4, history.histogram[i - history.counts.length]);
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
            for (i = 0; i < history.counts.length; i++) {
                // false selects big-endian, matching writeInt.
                history.counts[i] = readInt(data, 0 + i * 4, false);
            }
            for (; i < history.histogram.length; i++) {
                history.histogram[i - history.counts.length] = readInt(data, history.counts.length * 4 + (i - history.counts.length) * 4, false);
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
}
