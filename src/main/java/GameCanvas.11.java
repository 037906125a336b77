import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Main game canvas
class GameCanvas extends Canvas implements Runnable {

    Graphics graphics;
    int startValue = 341;
    byte NUM_SPRITE_SLOTS = 16;
    public static final byte MAX_LEVEL = 33;

    // === Unit kinds ===
    byte KIND_ARCHER = 2;
    byte KIND_FLYING = 9;
    byte KIND_PRIEST = 10;
    byte KIND_HEALER = 14;
    byte KIND_KNIGHT = 17;
    byte KIND_RANGER = 19;
    byte KIND_PIKEMAN = 21;
    byte KIND_LANCER = 22;

    // === Unit modes ===
    byte STATE_IDLE = 0;
    byte STATE_ACTIVE_FIRST = 2;
    byte STATE_ACTIVE_LAST = 5;
    byte STATE_HIT = 6;
    byte STATE_HEALING = 8;
    byte STATE_DEAD = 9;
    byte STATE_SPAWN = 10;

    // === Cannon states ===
    byte CANNON_IDLE = 0;
    byte CANNON_ACTIVE = 1;
    byte CANNON_RELOADING = 2;
    byte CANNON_RELOADING_ALT = 4;
    byte CANNON_FIRING = 5;
    byte CANNON_TRACKING = 9;

    // === Unit roles ===
    byte NO_UNITS = 0;
    byte ROLE_GUARD = 2;
    byte ROLE_FORMATION = 3;

    byte MODE_TUTORIAL = 18;

    // === Level layout types ===
    short[][] LAYOUT_TABLE = {
            {0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5},
            {3, 4, 8}, {3, 7, 8}, {6, 7, 8}, {6, 7, 11},
            {6, 10, 11}, {9, 10, 11}, {9, 10, 2}, {9, 1, 2}
    };

    long elapsedTicks;
    int screenWidth;
    int screenHeight;
    int centerX;
    int centerY;
    int currentScreen;
    Image backgroundImage2;
    Image[] commonImages = new Image[26];
    Image[] effectImages = new Image[14];
    Image[] workshopImages = new Image[11];
    Image[] customerSImages = new Image[37];
    int gameMode;
    boolean active;
    short stateCounter;
    int layoutIndex;
    int frameCounter;
    int activeIndex;
    int blinkCounter;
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
     * Indices 0..5 are the upper shop slots and 6..8 the lower row.
     */
    Unit[] units = new Unit[9];
    /**
     * On the barracks screen, indices 0..2 are the columns and 3..5 the lower slots.
     */
    Cannon[] cannons = new Cannon[9];
    Projectile[] projectiles = new Projectile[NUM_SPRITE_SLOTS];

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
         * Zeroing state also returns the cannon to CANNON_IDLE.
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
    void paintShop() {
        // Icon index for each unit kind
        int[] heroIconIndex = {0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9, 11, 5, 10, 7, 8, 2};

        // Background (centered on screen)
        graphics.drawImage(backgroundImage2, screenWidth / 2, screenHeight / 2,
                Graphics.VCENTER | Graphics.HCENTER);

        // Slot frames, 3 columns x 2 rows
        for (int i = 0; i < 6; i++) {
            // Frames sit 42 px apart in 3 columns and 68 px apart in 2 rows. The source half
            // alternates with i % 2. For example, i = 4 lands at (centerX - 16, centerY - 22) with
            // srcX 0.
            int dx = centerX - 58 + (i % 3) * 42;
            int dy = centerY - 88 + (i / 3) * 68 - 2;
            int srcX = (i % 2) * 20;
            drawImageRegion(dx, dy, effectImages[1], srcX, 0, 20, 58);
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
            if (units[i].mode != STATE_IDLE) {
                drawImageOffset(customerSImages[36],
                        tx + 25, ty + 52, 192);
                // heroIconIndex has 24 entries, so every unit kind must be in 0..23.
                drawUnitInfo(heroIconIndex[units[i].kind], tx + 22, ty + 66, -1, -1, units[i].mode);
                if (units[i].mode == STATE_ACTIVE_LAST
                        && (units[i].role == NO_UNITS
                        || units[i].role == ROLE_GUARD)) {
                    // The banner frame (51 px wide) is chosen by nextIndex(2).
                    drawImageRegion(tx + 10, ty, commonImages[18],
                            nextIndex(2) * 51, 0, 51, 18);
                } else if (units[i].mode == STATE_DEAD) {
                    // The label moves up as labelOffset falls. Offset 20 draws at ty + 9 and
                    // offset 0 at ty - 11.
                    drawImageRegion(tx + 20, ty + 9 - (20 - units[i].labelOffset),
                            commonImages[4], 123, 0, 41, 13);
                } else if (units[i].mode == STATE_HIT) {
                    drawImageRegion(tx + 20, ty + 9 - (20 - units[i].labelOffset),
                            commonImages[4], 0, 0, 41, 13);
                }

                // Level up indicator
                if (units[i].levelUp == 1) {
                    drawImageRegion(tx + 38, ty + 2,
                            commonImages[21], 11 * nextIndex(2), 0, 11, 10);
                }

                // Kind icon, three animation frames per kind group
                if (units[i].kind == KIND_FLYING
                        || units[i].kind == KIND_ARCHER) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], nextIndex(3) * 21, 0, 21, 17);
                } else if (units[i].kind == KIND_PRIEST
                        || units[i].kind == KIND_RANGER) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 63 + nextIndex(3) * 21, 0, 21, 17);
                } else if (units[i].kind == KIND_HEALER) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 126 + nextIndex(3) * 21, 0, 21, 17);
                } else if (units[i].kind == KIND_PIKEMAN) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 189 + nextIndex(3) * 21, 0, 21, 17);
                } else if (units[i].kind == KIND_LANCER) {
                    drawImageRegion(tx + 14, ty + 2,
                            commonImages[20], 252 + nextIndex(3) * 21, 0, 21, 17);
                }

                // Squad icon and health bar of active units
                if (units[i].mode >= STATE_ACTIVE_FIRST && units[i].mode <= STATE_ACTIVE_LAST) {
                    if (units[i].role == NO_UNITS) {
                        drawImageClipped(commonImages[1], tx, ty + 30);
                        // layoutIndex selects one of the 12 rows of LAYOUT_TABLE. squadSlots[0]
                        // must be 0..2.
                        int unitIdx = LAYOUT_TABLE[layoutIndex][units[i].squadSlots[0]];
                        drawCenteredIcon(tx - 5, ty + 28,
                                unitIdx, units[i].squadFrames[0], 36, 36);
                    } else if (units[i].role == ROLE_GUARD) {
                        drawImageClipped(commonImages[1], tx, ty + 30);
                        drawImageClipped(effectImages[3], tx + 4, ty + 33);
                    }

                    // Health bar (top)
                    drawImageClipped(commonImages[3], tx + 23, ty - 6);
                    // The red part is the health lost, not the health left. For example, health 15
                    // of maxHealth 20 gives 20 - 15 = 5 px. maxHealth 0 throws
                    // ArithmeticException. Health above max gives a negative width, which the
                    // check below skips.
                    int hpBar = 20 - (20 * units[i].health[0]
                            / units[i].maxHealth);
                    if (hpBar > 0) {
                        setColor(255, 30, 0);
                        fillRectangle(tx + 25, ty - 4, hpBar, 2);
                    }
                }
            }
        }
        // Lower row of three slots
        for (int i = 6; i < 9; i++) {
            // Lower slots are 43 px apart: i = 6 gives centerX - 66 and i = 8 gives centerX + 20.
            int orbX = centerX - 66 + (i % 3) * 43;
            if (units[i].mode == STATE_HEALING) {
                // The right 43 px half of the orb marks a healing slot, and the left half is used
                // otherwise.
                drawImageRegion(orbX, centerY + 37, effectImages[2],
                        43, 0, 43, 58);
                drawImageRegion(orbX + 12, centerY + 47 - (20 - units[i].labelOffset),
                        commonImages[4], 82, 0, 41, 13);
            } else {
                drawImageRegion(orbX, centerY + 37, effectImages[2],
                        0, 0, 43, 58);
                // Slot number at top-left
                drawImageRegion(orbX - 3, centerY + 37, commonImages[0],
                        i * 10, 0, 10, 10);
                if (units[i].mode == STATE_SPAWN) {
                    // A spawning unit's bar starts full cyan and darker blue covers the lost part.
                    // The width follows the same 20 * health / maxHealth rule.
                    drawImageOffset(effectImages[7], orbX + 12, centerY + 44, 127);
                    drawImageClipped(commonImages[3], orbX + 10, centerY + 38);
                    setColor(165, 255, 255);
                    fillRectangle(orbX + 12, centerY + 40, 20, 2);
                    int bar = 20 - 20 * units[i].health[0] / units[i].maxHealth;
                    if (bar > 0) {
                        setColor(65, 187, 250);
                        fillRectangle(orbX + 12, centerY + 40, bar, 2);
                    }
                } else if (units[i].mode >= STATE_ACTIVE_FIRST && units[i].mode <= STATE_ACTIVE_LAST) {
                    // Unlike the upper row, the lower row passes the real squad slot and frame to
                    // drawUnitInfo.
                    drawUnitInfo(heroIconIndex[units[i].kind], orbX + 10, centerY + 105,
                            units[i].squadSlots[0], units[i].squadFrames[0], units[i].mode);
                    if (units[i].role == ROLE_FORMATION) {
                        drawImageClipped(commonImages[1], orbX, centerY + 65);
                        drawCenteredIcon(orbX - 4, centerY + 62,
                                LAYOUT_TABLE[layoutIndex][units[i].squadSlots[0]], units[i].squadFrames[0], 36, 36);
                        drawImageRegion(orbX + 1, centerY + 78, effectImages[6],
                                units[i].squadIcons[0] * 16, 0, 16, 16);
                    }
                    drawImageClipped(commonImages[3], orbX + 10, centerY + 38);
                    int bar = 20 - 20 * units[i].health[0] / units[i].maxHealth;
                    if (bar > 0) {
                        setColor(255, 30, 0);
                        fillRectangle(orbX + 8, centerY + 40, bar, 2);
                    }
                } else if (units[i].mode == STATE_DEAD) {
                    drawUnitInfo(heroIconIndex[units[i].kind], orbX + 10, centerY + 105,
                            units[i].squadSlots[0], units[i].squadFrames[0], STATE_ACTIVE_LAST);
                    drawImageRegion(orbX + 5, centerY + 60 - (20 - units[i].labelOffset),
                            commonImages[4], 123, 0, 41, 13);
                } else if (units[i].mode == STATE_HIT) {
                    drawUnitInfo(heroIconIndex[units[i].kind], orbX + 10, centerY + 105,
                            units[i].squadSlots[0], units[i].squadFrames[0], STATE_HIT);
                    drawImageRegion(orbX + 5, centerY + 60 - (20 - units[i].labelOffset),
                            commonImages[4], 0, 0, 41, 13);
                } else if (units[i].mode != STATE_IDLE) {
                    drawImageOffset(effectImages[7], orbX + 12, centerY + 41, 127);
                }
            }
        }

        // The HUD and panels come after the slots so they overlay them.
        drawHud();
        drawPlayerPanels();

        // The intro overlay is drawn last, on top of everything, during the first 40 ticks only.
        if (elapsedTicks < 40L) {
            drawIntro();
        }
    }

    /**
     * Screen with the three cannon columns, their levels and the lower cannon slots.
     */
    void paintBarracks() {
        drawImageTopLeft(backgroundImage2, 0, 0);
        drawHeader();
        // The side columns get their decoration only once unlocked.
        if (unlockedCount > 1) {
            drawImageClipped(effectImages[10], 36, 171);
        }
        if (unlockedCount > 2) {
            drawImageClipped(effectImages[10], 155, 171);
        }
        for (int i = 0; i < 3; i++) {
            drawImageRegion(40 + i * 60, 86, effectImages[11], 0, 0, 34, 17);
        }
        // Moving projectiles, with a trail of up to two extra copies
        for (int i = 0; i < NUM_SPRITE_SLOTS; i++) {
            // Projectiles are visible only in these two states. Every slot up to NUM_SPRITE_SLOTS
            // must hold an object.
            if (projectiles[i].state == CANNON_RELOADING_ALT || projectiles[i].state == CANNON_RELOADING) {
                // The trail copies are drawn before the head so the head at x - 8 lands on top.
                // trailLength 3 adds copies at x - 16 and x - 12, 2 adds only x - 12, and any
                // other value draws the head alone.
                if (trailLength == 3) {
                    drawImageRegion(projectiles[i].x - 16, 87 + projectiles[i].yOffset, effectImages[1],
                            projectiles[i].frame * 16, 0, 16, 15);
                }
                if (trailLength >= 2) {
                    drawImageRegion(projectiles[i].x - 12, 87 + projectiles[i].yOffset, effectImages[1],
                            projectiles[i].frame * 16, 0, 16, 15);
                }
                drawImageRegion(projectiles[i].x - 8, 87 + projectiles[i].yOffset, effectImages[1],
                        projectiles[i].frame * 16, 0, 16, 15);
            }
        }
        for (int i = 0; i < 3; i++) {
            if (charges[i] > 0) {
                drawImageClipped(effectImages[13], 40 + i * 60, 100);
                drawImageClipped(effectImages[13], 71 + i * 60, 100);
                // The first 34 px of the strip is the base drawn above. Column i takes the overlay
                // at 34 + i * 34, so column 2 reads x 102.
                drawImageRegionAlpha(40 + i * 60, 86, effectImages[11], 34 + i * 34, 0, 34, 17, 127);
            } else {
                drawImageClipped(effectImages[12], 39 + i * 60, 100);
                drawImageRegionAlpha(40 + i * 60, 86, effectImages[11], 34 + i * 34, 0, 34, 17, 127);
            }
        }
        for (int i = 0; i < 3; i++) {
            // Levels 10 and up use effectImages[8], 3..9 use effectImages[7], and 0..2 draw no
            // badge.
            if (levels[i] >= 10) {
                drawImageRegion(34 + i * 60, 114, effectImages[8], i * 46, 0, 46, 39);
            } else if (levels[i] < 10 && levels[i] > 2) {
                drawImageRegion(34 + i * 60, 114, effectImages[7], i * 46, 0, 46, 39);
            }
            drawNumber(76 + i * 60, 140, levels[i]);
            // Slot label blinks during the tutorial step pointing at it
            if (currentScreen != 26 || gameMode != MODE_TUTORIAL || tutorialStep != 17 || blinkCounter % 4 <= 1) {
                drawImageRegion(28 + i * 60, 114, commonImages[0], i * 13, 0, 13, 13);
            }
            if (riseOffsets[i] > 0) {
                // The label sits at y 114 when riseOffsets is 4 and rises to y 111 at 1. It is
                // hidden at 0.
                drawImageRegion(36 + i * 60, 114 - (4 - riseOffsets[i]), commonImages[4], 82, 0, 41, 13);
            }
        }
        for (int i = 0; i < 3; i++) {
            // Column 1 is always open. Column 0 needs unlockedCount >= 2 and column 2 needs >= 3,
            // matching the locked placeholders drawn below.
            if ((i != 0 || unlockedCount >= 2) && (i != 2 || unlockedCount >= 3)) {
                if (currentScreen == 26 && gameMode == MODE_TUTORIAL && tutorialStep == 18) {
                    drawImageRegion(46 + i * 60, 160, effectImages[3], cannons[i].frame * 28, 0, 28, 29);
                    if (blinkCounter % 4 < 2) {
                        drawImageRegion(28 + i * 60, 160, commonImages[0], (i + 3) * 13, 0, 13, 13);
                    }
                    // Painting advances the cannon frame here, so in tutorial step 18 the
                    // animation speed follows the repaint rate. The frame moves only on the tick
                    // where blinkCounter % 4 == 3 and wraps 2 -> 0. The stacked icons below also
                    // read this frame.
                    if (blinkCounter % 4 == 3 && ++cannons[i].frame > 2) {
                        cannons[i].frame = 0;
                    }
                } else {
                    drawImageRegion(46 + i * 60, 160, effectImages[3], cannons[i].frame * 28, 0, 28, 29);
                    drawImageRegion(28 + i * 60, 160, commonImages[0], (i + 3) * 13, 0, 13, 13);
                }
            }
        }
        // Each column gets a fixed number of stacked icons 12 px apart: two for column 0, one for
        // column 1 and three for column 2.
        if (unlockedCount > 1) {
            for (int i = 0; i < 2; i++) {
                drawImageRegion(78, 192 - 12 * i, effectImages[0], cannons[0].frame % 3 * 11, 0, 11, 12);
            }
        }
        for (int i = 0; i < 1; i++) {
            drawImageRegion(138, 192 - 12 * i, effectImages[0], cannons[1].frame % 3 * 11, 0, 11, 12);
        }
        if (unlockedCount > 2) {
            for (int i = 0; i < 3; i++) {
                drawImageRegion(198, 192 - 12 * i, effectImages[0], cannons[2].frame % 3 * 11, 0, 11, 12);
            }
        }
        // Lower cannon slots
        for (int i = 0; i < 3; i++) {
            // Locked columns show a placeholder instead of a slot.
            if (i == 0 && unlockedCount < 2) {
                drawImageClipped(effectImages[9], 36, 227);
            } else if (i == 2 && unlockedCount < 3) {
                drawImageClipped(effectImages[9], 156, 227);
            } else {
                if (currentScreen != 26 || gameMode != MODE_TUTORIAL || tutorialStep != 19 || blinkCounter % 4 <= 1) {
                    drawImageRegion(28 + i * 60, 230, commonImages[0], (i + 6) * 13, 0, 13, 13);
                }
                // Lower slots read cannons 3..5, so cannon i + 3 belongs to column i.
                if (cannons[i + 3].state != CANNON_IDLE) {
                    int x = 42 + i * 60;
                    int y = 237;
                    if (cannons[i + 3].state == CANNON_TRACKING) {
                        // The frame index is 6 - timer, so timer 6 shows frame 0 and timer 1 shows
                        // frame 5.
                        drawImageRegion(x - 3, y - 3, effectImages[6], (6 - cannons[i + 3].timer) * 35, 0, 35, 35);
                    } else {
                        drawImageRegion(x, y, effectImages[3], cannons[i + 3].frame * 28, 0, 28, 29);
                        if (cannons[i + 3].state == CANNON_RELOADING_ALT || cannons[i + 3].state == CANNON_FIRING) {
                            // Phases 0 and 1 draw only effectImages[4] frames 0 and 1. Phases 2
                            // and 3 add effectImages[5] frames 0 and 1 and hold effectImages[4] on
                            // frame 2.
                            int phase = cannons[i + 3].timer % 4;
                            if (phase >= 2) {
                                drawImageRegion(x, y, effectImages[5], (phase - 2) * 26, 0, 26, 30);
                                drawImageRegion(x + 10, y - 10, effectImages[4], 52, 0, 26, 24);
                            } else {
                                drawImageRegion(x + 10, y - 10, effectImages[4], 26 * phase, 0, 26, 24);
                            }
                            int barY = 237;
                            if (cannons[i + 3].state == CANNON_RELOADING_ALT) {
                                drawImageRegion(x + 38, barY, commonImages[22], 0, 0, 7, 32);
                                // The bar empties as the timer rises. Timer 0 gives 28 px, and
                                // timer 10 of timerMax 40 gives 28 - 7 = 21 px. It grows upward
                                // from barY + 30. timerMax must not be 0.
                                int fill = 28 - 28 * cannons[i + 3].timer / cannons[i + 3].timerMax;
                                setColor(255, 30, 0);
                                fillRectangle(x + 40, barY + 30 - fill, 3, fill);
                            } else {
                                // While firing, the gauge frame flips every tick and the bar stays
                                // full.
                                drawImageRegion(x + 38, barY, commonImages[22], cannons[i + 3].timer % 2 * 7, 0, 7, 32);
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
            drawIntro();
        }
    }

    /**
     * Screen with three cannon slots, the selected effect and the progress bar.
     */
    void paintWorkshop() {
        graphics.drawImage(backgroundImage2, screenWidth / 2, screenHeight / 2,
                Graphics.VCENTER | Graphics.HCENTER);
        drawHeader();
        for (int i = 0; i < 3; i++) {
            int slotX = centerX - 66 + 50 * i;
            int slotY = centerY - 43;
            drawImageClipped(workshopImages[2], slotX, slotY);
            // On screen 27, tutorial steps 21 to 24 each blink a different label: upper numbers,
            // cannon numbers, progress bar and charge numbers.
            if (currentScreen != 27 || gameMode != MODE_TUTORIAL || tutorialStep != 21 || blinkCounter % 4 <= 1) {
                drawImageRegion(slotX - 10, slotY + 2, commonImages[0], i * 10, 0, 10, 10);
            }
            int x = centerX - 63 + 50 * i;
            int y = centerY - 7;
            if (cannons[i].state == CANNON_ACTIVE) {
                int frame = clamp(4, cannons[i].timer / 40);
                // Weapon 0's sprite is drawn before the cannon body so the body covers it. Weapons
                // 1 and 2 are drawn after the body so they sit on top, which is why the same
                // timer/40 frame is worked out twice.
                if (weaponType == 0) {
                    drawImageRegion(x - 1, y + 25, workshopImages[7], frame * 22, 0, 22, 8);
                }
            }
            // Only RELOADING plays the swap animation. RELOADING_ALT and ACTIVE show the resting
            // body, and every other state shows no body.
            if (cannons[i].state != CANNON_RELOADING_ALT && cannons[i].state != CANNON_ACTIVE) {
                if (cannons[i].state == CANNON_RELOADING) {
                    if (weaponType != 0 && weaponType != 1) {
                        // Other weapons show frames 0..3 for timers 20..17. They then hold frame 3
                        // (x 102) at half alpha for timers 16 and 15.
                        if (cannons[i].timer > 16) {
                            int step = 20 - cannons[i].timer;
                            drawImageRegion(x, y, workshopImages[1], step * 34, 0, 34, 30);
                        } else if (cannons[i].timer > 14 && cannons[i].timer <= 16) {
                            drawImageRegionAlpha(x, y, workshopImages[1], 102, 0, 34, 30, 127);
                        }
                        if (cannons[i].timer == 18) {
                            drawImageRegion(x + 6, y - 6, workshopImages[4], 0, 0, 26, 31);
                        } else if (cannons[i].timer == 17) {
                            drawImageRegion(x + 6, y - 21, workshopImages[4], 26, 0, 26, 31);
                        } else if (cannons[i].timer > 12 && cannons[i].timer < 17) {
                            // Step runs 1..4 for timers 16..13. The sprite drifts 4 px up-left per
                            // step and fades by 32 per step, so step 4 draws at alpha 127.
                            int step = 17 - cannons[i].timer;
                            drawImageRegionAlpha(x + 6 - step * 4, y - 21 - step * 4, workshopImages[4],
                                    step % 2 * 26, 0, 26, 31, 255 - step * 32);
                        }
                    } else if (cannons[i].timer > 15) {
                        // Weapons 0 and 1 show frames 0..4 while the timer runs 20 down to 16.
                        // They then hold frame 4 (x 136) at half alpha for timers 15 and 14.
                        int step = 20 - cannons[i].timer;
                        drawImageRegion(x, y, workshopImages[1], step * 34, 0, 34, 30);
                    } else if (cannons[i].timer > 13 && cannons[i].timer <= 15) {
                        drawImageRegionAlpha(x, y, workshopImages[1], 136, 0, 34, 30, 127);
                    }
                }
            } else if (cannons[i].level == 10) {
                // Level 10 alternates between rows 8 and 9 through nextIndex(2).
                int row = nextIndex(2) + 8;
                drawImageRegion(x, y, workshopImages[0], 0, row * 30, 34, 30);
            } else {
                // The sheet row is level - 1, so level 1 reads y 0 and level 9 reads y 240. The
                // shown level must therefore be at least 1.
                drawImageRegion(x, y, workshopImages[0], 0, (cannons[i].level - 1) * 30, 34, 30);
            }
            if (cannons[i].state == CANNON_ACTIVE) {
                int frame = clamp(4, cannons[i].timer / 40);
                if (weaponType == 1) {
                    drawImageRegion(x - 20, y + 25, workshopImages[8], frame * 22, 0, 22, 20);
                } else if (weaponType == 2) {
                    drawImageRegion(x - 15, y + 25, workshopImages[10], frame * 25, 0, 25, 14);
                }
            }
            if (currentScreen != 27 || gameMode != MODE_TUTORIAL || tutorialStep != 22 || blinkCounter % 4 <= 1) {
                drawImageRegion(x - 13, y + 2, commonImages[0], (i + 3) * 10, 0, 10, 10);
            }
        }
        // Effect over the selected slot, by effect type, weapon type and frame
        if (effectType == 0) {
            // Each branch uses only effectFrame 1..4, and any other value draws nothing.
            if (weaponType == 0) {
                int fx = centerX - 58 + 50 * activeIndex;
                int fy = centerY - 10;
                if (effectFrame == 4) {
                    drawImageClipped(workshopImages[4], fx + 12, fy);
                } else if (effectFrame == 3) {
                    drawImageClipped(workshopImages[5], fx, fy);
                } else if (effectFrame == 2 || effectFrame == 1) {
                    drawImageClipped(workshopImages[6], fx, fy);
                }
            } else if (weaponType == 1) {
                int fx = centerX - 85 + 50 * activeIndex;
                int fy = centerY - 55;
                if (effectFrame == 4) {
                    drawImageClipped(workshopImages[4], fx, fy + 5);
                } else if (effectFrame == 3) {
                    drawImageClipped(workshopImages[5], fx, fy + 25);
                } else if (effectFrame == 2) {
                    drawImageClipped(workshopImages[6], fx, fy + 45);
                } else if (effectFrame == 1) {
                    drawImageClipped(workshopImages[7], fx, fy + 65);
                }
            } else if (weaponType == 2) {
                int fx = centerX - 85 + 50 * activeIndex;
                int fy = centerY - 55;
                if (effectFrame == 4) {
                    drawImageClipped(workshopImages[6], fx, fy + 5);
                } else if (effectFrame == 3) {
                    drawImageClipped(workshopImages[7], fx, fy + 25);
                } else if (effectFrame == 2) {
                    drawImageClipped(workshopImages[8], fx, fy + 45);
                } else if (effectFrame == 1) {
                    drawImageClipped(workshopImages[9], fx, fy + 65);
                }
            }
        } else if (effectType == 1) {
            if (weaponType == 0) {
                int fx = centerX - 45 + 50 * activeIndex;
                int fy = centerY - 10;
                if (effectFrame == 4) {
                    drawImageClipped(workshopImages[8], fx, fy);
                } else if (effectFrame == 3) {
                    drawImageClipped(workshopImages[9], fx - 2, fy + 2);
                } else if (effectFrame == 2) {
                    drawImageClipped(workshopImages[8], fx, fy);
                    drawImageClipped(workshopImages[10], fx, fy + 15);
                } else if (effectFrame == 1) {
                    drawImageClipped(workshopImages[8], fx, fy);
                    drawImageClipped(workshopImages[10], fx, fy + 30);
                }
            } else if (weaponType == 1) {
                int fx = centerX - 45 + 50 * activeIndex;
                int fy = centerY - 14;
                if (effectFrame == 4) {
                    drawImageClipped(workshopImages[9], fx, fy);
                } else if (effectFrame == 3) {
                    drawImageClipped(workshopImages[10], fx - 2, fy + 2);
                } else if (effectFrame == 2) {
                    drawImageClipped(workshopImages[9], fx - 4, fy + 4);
                    drawImageClipped(workshopImages[3], fx, fy + 15);
                } else if (effectFrame == 1) {
                    drawImageClipped(workshopImages[9], fx - 4, fy + 4);
                    drawImageClipped(workshopImages[3], fx, fy + 30);
                }
            } else if (weaponType == 2) {
                int fx = centerX - 60 + 50 * activeIndex;
                int fy = centerY - 10;
                if (effectFrame == 4) {
                    drawImageRegion(fx, fy, workshopImages[5], 0, 0, 31, 29);
                } else if (effectFrame == 3) {
                    drawImageRegion(fx, fy, workshopImages[5], 31, 0, 31, 29);
                } else if (effectFrame == 2) {
                    drawImageRegion(fx, fy, workshopImages[5], 62, 0, 31, 29);
                } else if (effectFrame == 1) {
                    drawImageRegion(fx, fy, workshopImages[5], 93, 0, 31, 29);
                }
            }
        }
        // Progress bar
        if (currentScreen != 27 || gameMode != MODE_TUTORIAL || tutorialStep != 23 || blinkCounter % 4 <= 1) {
            drawImageRegion(centerX - 58, centerY + 31, effectImages[1], weaponType * 17, 0, 17, 18);
            drawImageClipped(effectImages[2], centerX - 41, centerY + 39);
            // The width is scaled to 94 px, so progress 50 of progressMax 100 gives 47 px.
            // progressMax 0 throws ArithmeticException.
            int barWidth = 94 * progress / progressMax;
            if (barWidth > 0) {
                setColor(248, 96, 0);
                fillRectangle(centerX - 39, centerY + 41, barWidth, 1);
                setColor(248, 240, 64);
                fillRectangle(centerX - 39, centerY + 42, barWidth, 1);
            }
        }
        drawImageClipped(effectImages[0], centerX - 62, centerY + 49);
        for (int i = 0; i < 3; i++) {
            drawImageRegion(centerX - 49 + i * 39, centerY + 62, effectImages[3], i * 22, 0, 22, 23);
            drawImageRegion(centerX - 54 + i * 39, centerY + 71, effectImages[4], weaponType * 15, 0, 15, 14);
            drawNumber(centerX - 31 + i * 39, centerY + 74, levels[i]);
            drawImageRegion(centerX - 26 + i * 39, centerY + 63, commonImages[22], 0, 0, 6, 24);
            // The charge gauge grows upward from centerY + 85. Charge 3 of chargeMax 6 gives 10
            // px. chargeMax must not be 0.
            int fill = charges[i] * 20 / chargeMax;
            if (fill > 0) {
                setColor(255, 30, 0);
                fillRectangle(centerX - 24 + i * 39, centerY + 65 + 20 - fill, 2, fill);
            }
            if (currentScreen != 27 || gameMode != MODE_TUTORIAL || tutorialStep != 24 || blinkCounter % 4 <= 1) {
                drawImageRegion(centerX - 58 + i * 39, centerY + 57, commonImages[0], (i + 6) * 10, 0, 10, 10);
            }
        }
        drawHud();
        if (elapsedTicks < 40L) {
            drawIntro();
        }
    }

}
