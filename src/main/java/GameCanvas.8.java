import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/** Core game loop controller. */
class GameCanvas extends Canvas implements Runnable {
    int tickLimit = 341;
    /**
     * This is the base number of cells tryAddWeight allows, before the velocity bonus.
     */
    byte diffDespawnScale = 24;
    /**
     * Item ids at or above this value are never stacked, and they index stats.marks from 0.
     */
    int lowThreshold = 180;
    public static final byte TICK_SOUND = 18;
    public static final byte TICK_EFFECT = 20;
    public static final byte TICK_RESET = 21;
    public static final byte TICK_LONG = 33;

    class Rect {
        int kind2;
        int kind;
        int timer;
        int bottom;
        int active;
        int height;
    }

    class Frame {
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

    class SaveData {
        int cursorState;
        int day;
        int level;
        int bonus;
        int coins;
        int round;
        int[] counts = { 1, 0, 0, 0, 0, 0, 0 };
        int[] histogram = new int[21];
    }

    long elapsedTicks;
    int activeSlot;
    int flags;
    int activeIndex;
    int actionDelay;
    int actionLeft;
    int difficulty;
    byte MENU_NONE = 0;
    // Unit kind constants.
    byte KIND_SMALL = 4;
    byte KIND_LARGE = 8;
    byte KIND_FLYING = 9;
    byte KIND_TANK = 11;
    byte KIND_HEALER = 14;
    byte KIND_BOSS = 15;
    byte KIND_PIKEMAN = 21;
    byte KIND_LANCER = 22;
    // Unit and enemy state constants.
    byte STATE_IDLE = 0;
    byte SIDE_ALLY = 1;
    byte MIN_UNITS = 2;
    byte SIDE_NEUTRAL = 3;
    byte STATE_COOLDOWN = 4;
    byte MAX_UNITS = 5;
    byte STATE_HIT = 6;
    byte STATE_DEAD = 9;
    /**
     * Several constants share values: STATE_IDLE, PHASE_OFF, NO_UNITS and MENU_NONE are 0, and
     * LIMIT_SHORT and PHASE_ENEMY are 30. Comparisons against them are interchangeable.
     */
    byte PHASE_OFF = 0;
    byte ACTION_ACTIVE = 1;
    byte PHASE_END2 = 2;
    byte ACTION_PAUSE = 3;
    byte ACTION_BUSY = 4;
    byte ACTION_ATTACK = 6;
    byte ACTION_DEFEND = 9;
    byte ACTION_DONE = 10;
    byte ROLE_LEADER = 11;
    byte NO_UNITS = 0;
    byte LEVEL_SEED = 3;
    byte LIMIT_SHORT = 30;
    byte PHASE_ENEMY = 30;
    byte SOUND_BOOM = 9;
    byte SOUND_ALERT = 11;
    byte timerTwelve = 12;
    byte MSG_WARN = 15;
    byte SOUND_LAND = 19;
    static int instanceCount = 0;
    byte SOUND_ALARM_LOW = 26;
    byte SOUND_ALARM_HIGH = 27;
    Config stats = new Config();
    int energy;
    int baseDelay;
    int frameCounter;
    int activeCount;
    int lastEffect;
    int customerIndex;
    int blinkCounter;
    int cursorPos;
    Anchor[] anchors = new Anchor[64];
    short counter;
    short blinkTimer;
    short comboTimer;
    short comboCount;
    int bonus;
    boolean active;
    boolean slowActive;
    boolean doubleActive;
    byte[] customerRecord = new byte[24];
    Config initialState = new Config();
    /**
     * 9 unit slots, as 3 lanes of 3 by index % 3.
     */
    ResetFlags[] units = new ResetFlags[9];
    Counters[] tracks = new Counters[9];
    /**
     * 30 enemy slots, as 3 lanes of 10 by index % 3.
     */
    Enemy[] enemies = new Enemy[30];
    ResetFlags cell = new ResetFlags();
    int extraValue;
    Image[] dialogImages = new Image[11];

    /**
     * Runs only after 60 elapsed ticks while blinkTimer is not positive. It advances the first
     * three tracks, then the first three units.
     */
    void tick() {
        int m = 0;
        if (elapsedTicks >= 60L && blinkTimer <= 0) {
            for (int ri = 0; ri < 3; ri++) {
                // losses is the divisor here, so it must be non-zero whenever hits is
                // ACTION_ACTIVE.
                if (tracks[ri].hits == ACTION_ACTIVE && tracks[ri].cash % tracks[ri].losses == 1) {
                    tracks[ri].deaths++;
                    if (tracks[ri].deaths == 11) {
                        tracks[ri].hits = PHASE_END2;
                        tracks[ri].cash = 21;
                        reduceHealth();

                        if (bonus == 1) {
                            setPaused(SOUND_ALARM_LOW, false);
                        } else {
                            setPaused(SOUND_ALARM_HIGH, false);
                        }
                    }
                }

                // Phase changes run before the decrement below, so a phase started with cash N
                // lasts N ticks. For example, cash 60 is decremented to 59 in the same tick,
                // reaches 0 after 59 more, and switches on the 60th.
                if (tracks[ri].cash == 0) {
                    if (tracks[ri].hits == ACTION_BUSY) {
                        tracks[ri].deaths--;
                        if (tracks[ri].deaths == 0) {
                            tracks[ri].hits = ACTION_DONE;
                            tracks[ri].cash = 21;
                            reduceHealth();

                            setPaused(SOUND_LAND, false);
                        } else {
                            tracks[ri].losses = randomRange(initialState.itemCount, initialState.endY);
                            tracks[ri].cash = tracks[ri].losses;
                        }
                    } else if (tracks[ri].hits == ACTION_ACTIVE) {
                        tracks[ri].hits = ACTION_BUSY;
                        tracks[ri].losses = randomRange(initialState.itemCount, initialState.endY);
                        tracks[ri].cash = tracks[ri].losses;
                    } else if (tracks[ri].hits == PHASE_END2 || tracks[ri].hits == ACTION_DONE) {
                        tracks[ri].hits = PHASE_OFF;
                        tracks[ri].cash = 100;
                    } else if (tracks[ri].hits == PHASE_OFF) {
                        tracks[ri].hits = ROLE_LEADER;
                        tracks[ri].deaths = 5;
                        tracks[ri].cash = 60;
                    } else if (tracks[ri].hits == ROLE_LEADER) {
                        tracks[ri].hits = ACTION_BUSY;
                        tracks[ri].losses = randomRange(initialState.itemCount, initialState.endY);
                        tracks[ri].cash = tracks[ri].losses;
                    }
                }

                if (tracks[ri].cash > 0) {
                    tracks[ri].cash--;
                }
            }

            for (int ri = 0; ri < 3; ri++) {
                if (units[ri].mode != STATE_IDLE) {
                    // This fires whenever swapTimer is a multiple of 40, including 0. decayEntry
                    // stops swapTimer at 0.
                    if (units[ri].kind == KIND_BOSS && units[ri].swapTimer % 40 == 0) {
                        // Swap between the two stored positions
                        int temp = units[ri].column[0];
                        units[ri].column[0] = units[ri].column[1];
                        units[ri].column[1] = temp;

                        int temp2 = units[ri].row[0];
                        units[ri].row[0] = units[ri].row[1];
                        units[ri].row[1] = temp2;
                    }

                    // A unit spawns at MIN_UNITS and runs four stages of duration / 4 each.
                    // Duration 83 gives 4 * 20 = 80 ticks before the end of MAX_UNITS.
                    if (units[ri].timer == 0){
                        if (units[ri].mode == SIDE_ALLY) {
                            units[ri].mode = MIN_UNITS;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == MIN_UNITS) {
                            units[ri].mode = SIDE_NEUTRAL;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == SIDE_NEUTRAL) {
                            units[ri].mode = STATE_COOLDOWN;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == STATE_COOLDOWN) {
                            units[ri].mode = MAX_UNITS;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == MAX_UNITS) {
                            applyDamage(ri);
                        } else if (units[ri].mode >= STATE_HIT) {
                            units[ri].mode = STATE_IDLE;
                            activeCount--;

                            if (units[ri].kind == KIND_PIKEMAN) {
                                slowActive = false;
                            } else if (units[ri].kind == KIND_LANCER) {
                                doubleActive = false;
                            }
                        }
                    }

                    // Decay runs after the stage change, so a timer set to 20 this tick is already
                    // 19. At normal speed it reaches 18, and the sound check below fires on the
                    // next tick.
                    decayEntry(ri);

                    if (units[ri].mode == STATE_HIT && units[ri].timer == 18) {
                        if (
                                units[ri].kind >= KIND_SMALL && units[ri].kind <= KIND_LARGE || units[ri].kind == KIND_TANK
                        ) {
                            setPaused(LIMIT_SHORT, false);
                        } else {
                            setPaused(PHASE_ENEMY, false);
                        }
                    } else if (units[ri].mode == STATE_DEAD && units[ri].timer == 18) {
                        onSelect(500);
                        setPaused(SOUND_BOOM, false);
                    }
                }
            }

            if (frameCounter > 0) {
                lastEffect--;

                if (lastEffect <= 0 && activeCount < 3) {
                    spawnEnemy();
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
    void updateShooters() {
        // Movement steps per speed level
        int[][] pattern = {
                { 1, 0, 1, 0, 1 },
                { 1, 0, 1, 0, 1 },
                { 1, 1, 0, 1, 1 },
                { 1, 1, 1, 1, 1 },
                { 1, 1, 2, 1, 1 },
                { 2, 1, 2, 1, 2 }
        };

        if (elapsedTicks >= 60L && blinkTimer <= 0) {
            for (int ri = 0; ri < 30; ri++) {
                if (enemies[ri].state != PHASE_OFF) {
                    if (enemies[ri].state == ACTION_BUSY) {
                        // The step column is timer % 5, and speed picks the row, so speed must
                        // stay within 0..5. The timer only counts down while above 0, so at timer
                        // 0 column 0 is used every tick.
                        int frameIndexForDirection = enemies[ri].timer % 5;
                        enemies[ri].progress += pattern[enemies[ri].speed][frameIndexForDirection];
                        enemies[ri].frame++;

                        if (enemies[ri].frame > 3) {
                            enemies[ri].frame = 0;
                        }

                        // An overshoot under 7 keeps the enemy moving. Only a lead of 7 or more
                        // past maxHp counts as a miss.
                        if (enemies[ri].progress > enemies[ri].maxHp) {
                            if (abs(enemies[ri].progress - enemies[ri].maxHp) >= 7) {
                                enemies[ri].state = ACTION_DEFEND;
                                enemies[ri].timer = 10;

                                cell.column++;
                                reduceHealth();

                                if (comboCount > cell.frame) {
                                    cell.frame = comboCount;
                                }
                                comboCount = 0;
                                comboTimer = 0;
                                active = false;
                            }
                        }
                    } else if (enemies[ri].state >= ACTION_ATTACK && enemies[ri].state <= ACTION_DEFEND){
                        if (enemies[ri].timer == 0) {
                            enemies[ri].state = PHASE_OFF;

                            // Enemies form three lanes, with lane = index % 3. When a slot clears,
                            // each later busy entry in the same lane moves down one slot (3
                            // indices), so a lane stays packed from its lowest index.
                            for (int k = ri + 3; k < 30; k += 3) {
                                if (enemies[k].state == ACTION_BUSY) {
                                    enemies[k - 3].state = enemies[k].state;
                                    enemies[k - 3].kind = enemies[k].kind;

                                    enemies[k - 3].gridX = enemies[k].gridX;
                                    enemies[k - 3].gridY = enemies[k].gridY;
                                    enemies[k - 3].frame = enemies[k].frame;
                                    enemies[k - 3].maxHp = enemies[k].maxHp;
                                    enemies[k - 3].speed = enemies[k].speed;
                                    enemies[k - 3].progress = enemies[k].progress;
                                    enemies[k - 3].flag = enemies[k].flag;

                                    enemies[k].state = STATE_IDLE;
                                }
                            }
                        }

                        if (enemies[ri].state == ACTION_ATTACK && enemies[ri].timer == 2) {
                            setPaused(PHASE_ENEMY, false);
                        } else if (enemies[ri].state == ACTION_DEFEND && enemies[ri].timer == 2) {
                            onSelect(500);
                            setPaused(SOUND_BOOM, false);
                        }
                    }

                    if (enemies[ri].timer > 0) {
                        enemies[ri].timer--;
                    }
                }
            }

            for (int ri = 0; ri < 9; ri++) {
                if (units[ri].mode != STATE_IDLE) {
                    if (units[ri].timer == 0) {
                        if (units[ri].mode == SIDE_ALLY) {
                            units[ri].mode = MIN_UNITS;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == MIN_UNITS) {
                            units[ri].mode = SIDE_NEUTRAL;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == SIDE_NEUTRAL) {
                            units[ri].mode = STATE_COOLDOWN;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == STATE_COOLDOWN) {
                            units[ri].mode = MAX_UNITS;
                            units[ri].timer = units[ri].duration / 4;
                        } else if (units[ri].mode == MAX_UNITS) {
                            units[ri].mode = STATE_DEAD;
                            units[ri].timer = 20;

                            cell.column++;
                            reduceHealth();
                            if (comboCount > cell.frame) {
                                cell.frame = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;

                            // If the unit that just missed is the one with a pending action, that
                            // action is cancelled.
                            if (this.activeIndex == ri) {
                                flags = 0;
                            }
                        } else if (units[ri].mode >= STATE_HIT){
                            units[ri].mode = STATE_IDLE;
                            activeCount--;

                            // Same lane packing for the 9 units, as 3 lanes of depth 3. Only the
                            // [0] element of row, column and lifeTimer is carried over.
                            for (int k = ri + 3; k < 9; k += 3) {
                                if (units[k].mode > STATE_IDLE) {
                                    units[k - 3].mode = units[k].mode;
                                    units[k - 3].layer = units[k].layer;
                                    units[k - 3].timer = units[k].timer;
                                    units[k - 3].kind = units[k].kind;
                                    units[k - 3].duration = units[k].duration;
                                    units[k - 3].frame = units[k].frame;
                                    units[k - 3].row[0] = units[k].row[0];
                                    units[k - 3].column[0] = units[k].column[0];
                                    units[k - 3].lifeTimer[0] = units[k].lifeTimer[0];
                                    units[k - 3].bonusFlag = units[k].bonusFlag;
                                    units[k].mode = STATE_IDLE;
                                }
                            }
                        }
                    }

                    if (units[ri].mode == STATE_DEAD && units[ri].timer == 18) {
                        onSelect(500);
                        setPaused(SOUND_BOOM, false);
                    }

                    if (units[ri].timer > 0) {
                        units[ri].timer--;
                    }

                    if (units[ri].lifeTimer[0] > 0) {
                        units[ri].lifeTimer[0]--;
                    }
                }
            }

            if (flags == 1) {
                if (actionDelay > 0) {
                    actionDelay--;
                }

                // A negative cursorPos or blinkCounter keeps the action pending even after
                // actionDelay reaches 0.
                if (cursorPos >= 0 && blinkCounter >= 0 && actionDelay == 0) {
                    flags = 0;

                    if (
                            units[this.activeIndex].column[0] == cursorPos &&
                            units[this.activeIndex].row[0] == blinkCounter + 1
                    ) {
                        int freeIndex = this.activeIndex;
                        // This walks the shooter's own lane by steps of 3. It relies on that lane
                        // still having a PHASE_OFF slot below index 30.
                        while(freeIndex < 30 && enemies[freeIndex].state != PHASE_OFF) {
                            freeIndex += 3;
                        }

                        enemies[freeIndex].state = ACTION_BUSY;
                        enemies[freeIndex].kind = units[this.activeIndex].kind;

                        enemies[freeIndex].progress = 0;
                        enemies[freeIndex].maxHp = 100;
                        enemies[freeIndex].speed = initialState.barWidth;

                        enemies[freeIndex].gridX = units[this.activeIndex].row[0];
                        enemies[freeIndex].gridY = units[this.activeIndex].column[0];

                        enemies[freeIndex].frame = 0;
                        enemies[freeIndex].flag =  units[this.activeIndex].bonusFlag;

                        // Clear current shooter
                        units[this.activeIndex].mode = STATE_IDLE;
                        activeCount--;

                        for (int k = this.activeIndex + 3; k < 9; k += 3) {
                            if (units[k].mode > STATE_IDLE) {
                                units[k - 3].mode = units[k].mode;
                                units[k - 3].layer = units[k].layer;
                                units[k - 3].timer = units[k].timer;
                                units[k - 3].kind = units[k].kind;
                                units[k - 3].duration = units[k].duration;
                                units[k - 3].frame = units[k].frame;
                                units[k - 3].row[0] = units[k].row[0];
                                units[k - 3].column[0] = units[k].column[0];
                                units[k - 3].lifeTimer[0] = units[k].lifeTimer[0];
                                units[k - 3].bonusFlag = units[k].bonusFlag;
                                units[k].mode = STATE_IDLE;
                            }
                        }
                    } else {
                        units[this.activeIndex].mode = STATE_DEAD;
                        units[this.activeIndex].timer = 20;
                        cell.column++;

                        reduceHealth();
                        if (comboCount > cell.frame) {
                            cell.frame = comboCount;
                        }
                        comboCount = 0;
                        comboTimer = 0;
                        active = false;
                    }
                }
            }

            if (frameCounter > 0) {
                lastEffect--;

                if (lastEffect <= 0) {
                    if (activeCount < 9) {
                        int spawnIndex = nextRandom(3);
                        int i;
                        for(i = 0; i < 3; i++) {
                            if (units[spawnIndex + i * 3].mode == STATE_IDLE) {
                                spawnIndex += i * 3;
                                break;
                            }
                        }

                        // i reaches 3 only when the chosen lane is full. The spawn is then skipped
                        // without resetting lastEffect, so it is retried on the next tick.
                        if (i < 3) {
                            units[spawnIndex].kind = pickEmptyTile();
                            units[spawnIndex].mode = MIN_UNITS;
                            units[spawnIndex].duration = randomRange(initialState.col, initialState.cellCount);
                            units[spawnIndex].lifeTimer[0] = units[spawnIndex].duration;
                            units[spawnIndex].timer = units[spawnIndex].duration / 4;
                            units[spawnIndex].frame = 0;
                            units[spawnIndex].layer = NO_UNITS;
                            units[spawnIndex].column[0] = nextRandom(3);
                            units[spawnIndex].row[0] = 1 + nextRandom(3);

                            // The bonus roll only happens while activeSlot equals MENU_NONE.
                            // Raising luck widens the accepted range above 100 out of 1400.
                            if (nextRandom(1400) < stats.luck + 100 && activeSlot == MENU_NONE) {
                                units[spawnIndex].bonusFlag = 1;
                            } else {
                                units[spawnIndex].bonusFlag = 0;
                            }

                            // lastEffect is re-armed only after a successful spawn.
                            lastEffect = randomRange(initialState.frameIndex, initialState.coins);

                            activeCount++;

                            setPaused(timerTwelve, false);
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
    void updateSpawnsTimed() {
        if (elapsedTicks >= 60L && blinkTimer <= 0) {
            for (int ri = 0; ri < 9; ri++) {
                if (enemies[ri].state != PHASE_OFF) {
                    if (enemies[ri].state == ACTION_BUSY) {
                        enemies[ri].timer -= enemies[ri].speed;
                        // Spawning sets maxHp to progress * rows, so pos is about timer / rows.
                        // With rows 3 and progress 20 (maxHp 60), timer -18 gives -18 * 20 / 60 =
                        // -6, which is below -5 and counts as a miss. maxHp must be non-zero here.
                        int pos = enemies[ri].timer * enemies[ri].progress / enemies[ri].maxHp;
                        if (pos < -5) {
                            cell.column++;

                            enemies[ri].state = ACTION_DEFEND;
                            enemies[ri].timer = 20;
                            enemies[ri].speed = pos;
                            reduceHealth();
                            if (comboCount > cell.frame) {
                                cell.frame = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;
                        }
                    } else if (enemies[ri].state == ACTION_PAUSE) {
                        if (enemies[ri].timer > 0) {
                            enemies[ri].timer--;
                        }

                        if (enemies[ri].timer == 0) {
                            enemies[ri].state = ACTION_DEFEND;
                            enemies[ri].timer = 20;
                            enemies[ri].speed = enemies[ri].progress;
                            enemies[ri].duration = 0;

                            cell.column++;
                            reduceHealth();
                            if (comboCount > cell.frame) {
                                cell.frame = comboCount;
                            }
                            comboCount = 0;
                            comboTimer = 0;
                            active = false;
                        }
                    } else if (enemies[ri].state >= ACTION_ATTACK && enemies[ri].state <= ACTION_DEFEND){
                        if (enemies[ri].timer > 0) {
                            enemies[ri].timer--;
                        }

                        if (enemies[ri].timer == 0) {
                            enemies[ri].state = PHASE_OFF;
                            // In this mode, finished enemies free their slot without lane packing.
                            activeCount--;
                        }
                    }

                    if (enemies[ri].state == ACTION_ATTACK && enemies[ri].timer == 18) {
                        setPaused(PHASE_ENEMY, false);
                    } else if (enemies[ri].state == ACTION_DEFEND && enemies[ri].timer == 18) {
                        onSelect(500);
                        setPaused(SOUND_BOOM, false);
                    }
                }
            }

            if (frameCounter > 0) {
                lastEffect--;

                if (lastEffect <= 0 && activeCount < 9) {
                    int spawnCount = randomRange(initialState.groupMin, initialState.groupMax);
                    int spawned = 0;

                    for(int k = 0; k < spawnCount; k++) {
                        // The slot is random with only ten tries, so this can return -1 while a
                        // free slot exists. That group member is then skipped.
                        int slot = findFreeShooter(9);
                        if (slot < 0) {
                            continue;
                        }

                        enemies[slot].kind = pickEmptyTile();

                        enemies[slot].state = ACTION_PAUSE;
                        enemies[slot].duration = randomRange(initialState.col, initialState.cellCount);
                        enemies[slot].timer = enemies[slot].duration;

                        // For example, marks 130 and barWidth 40 give 90 / 30 = 3 rows. A gap
                        // under 30 gives 0 rows, so maxHp is 0 and the later division in the busy
                        // branch has a zero divisor.
                        int rows = (initialState.marks - initialState.barWidth) / 30;
                        enemies[slot].progress = randomRange(10, 30);
                        enemies[slot].maxHp = enemies[slot].progress * rows;
                        // Speed grows by 1 per 20 customers; customerIndex 45 gives speed 3.
                        enemies[slot].speed = 1 + customerIndex / 20;

                        enemies[slot].gridY = nextRandom(5);
                        enemies[slot].frame = 0;

                        if (nextRandom(1400) < stats.luck + 100 && activeSlot == MENU_NONE) {
                            enemies[slot].flag = 1;
                        } else {
                            enemies[slot].flag = 0;
                        }

                        activeCount++;
                        spawned++;
                    }

                    // Unlike updateShooters, the countdown is re-armed even if no member of the
                    // group found a slot.
                    lastEffect = randomRange(initialState.frameIndex, initialState.coins);

                    if (spawned > 0) {
                        setPaused(timerTwelve, false);
                    }
                }
            }

            updateGame();
        }
    }

    int pickEmptyTile() {
        int attempts = 0;
        int tile = 0;

        if (activeSlot == MENU_NONE) {
            for (int s = 0; s < stats.itemCount; s++) {
                int idx = stats.glideBuf[s];
                if (stats.pitchBuf[idx] != 1) {
                    continue;
                }
            }
        }

        // This stops at 24 draws and then returns the last drawn tile, even if that tile was
        // rejected.
        while (attempts < 24 && attempts >= 0) {
            tile = nextRandom(2);
            // Difficulty 1 and 4 or above never accept kinds KIND_SMALL..KIND_TANK. Other tiles
            // need a positive customerRecord entry.
            if ((difficulty == 1 || difficulty >= 4) && tile >= KIND_SMALL && tile <= KIND_TANK) {
                attempts++;
            } else {
                if (customerRecord[tile] > 0) {
                    break;
                }

                attempts++;
            }
        }
        return tile;
    }

    void decayEntry(int index) {
        // slowActive takes precedence over doubleActive. It removes 2 per call and clamps at 0, so
        // a timer of 1 becomes 0, not -1.
        if (slowActive) {
            if (units[index].timer > 0) {
                units[index].timer -= 2;
            }
            if (units[index].timer < 0) {
                units[index].timer = 0;
            }
        } else if (doubleActive) {
            // Decay at half speed
            if (frameCounter % 2 == 0 && units[index].timer > 0) {
                units[index].timer--;
            }
        } else if (units[index].timer > 0) {
            // Normal decay
            units[index].timer--;
        }

        // swapTimer counts only in modes MIN_UNITS..MAX_UNITS.
        if (units[index].mode >= MIN_UNITS && units[index].mode <= MAX_UNITS && units[index].swapTimer > 0) {
            units[index].swapTimer--;
        }
    }

    /**
     * Marks the unit as hit for 20 ticks, pays the reward, refills 10 energy up to baseDelay, and
     * extends the combo.
     */
    void finishAction(int index) {
        units[index].mode = STATE_HIT;
        units[index].timer = 20;
        if (units[index].bonusFlag == 1) {
            cell.row += 10;
        }
        cell.swapTimer++;
        cell.points += initialState.reward / 3;
        energy += 10;
        if (energy > baseDelay) {
            energy = baseDelay;
        }
        comboCount++;
        comboTimer = 40;

        int amount;
        // For difficulty 2, a unit in column 2 gives 2 / 3 + 1 = 1.
        if (difficulty == 0 || difficulty == 3) {
            amount = units[index].points;
        } else if (difficulty == 2) {
            amount = units[index].column[0] / 3 + 1;
        } else {
            amount = 1;
        }
        // With multiplier 2, amount 1, a jitterBuf value of 3 and lifeTimer 0, the score gains 2 +
        // 10 + 0 = 12. A jitterBuf value of 1 adds nothing.
        cell.mode += cell.multiplier * amount + (stats.jitterBuf[stats.channel] - 1) * 5 + cell.lifeTimer;
    }

    /**
     * Ends a unit as a miss and drains energy in proportion to customer progress.
     */
    void applyDamage(int index) {
        units[index].mode = STATE_DEAD;
        units[index].timer = 20;

        cell.column++;
        // customerIndex 0..3 gives 10, 4..8 gives 20, and 9 gives 30.
        int damage = (customerIndex + 1) / 5 * 10 + 10;
        if (damage < 1) {
            damage = 1;
        }
        // The cap is applied after the floor, so a baseDelay under 5 lowers damage to 0.
        if (damage > baseDelay / 5) {
            damage = baseDelay / 5;
        }

        // KIND_HEALER costs double.
        if (units[index].kind == KIND_HEALER) {
            energy -= damage * 2;
        } else {
            energy -= damage;
        }
        if (energy < 0) {
            energy = 0;
        }

        // The best combo is recorded before the counter is cleared.
        if (comboCount > cell.frame) {
            cell.frame = comboCount;
        }

        comboCount = 0;
        comboTimer = 0;
        active = false;
    }

    /**
     * Takes a flat 10 energy, never going below 0.
     */
    void reduceHealth() {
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
    int findFreeShooter(int range) {
        for(int i = 0; i < 10; i++) {
            int candidate = nextRandom(range);
            if (enemies[candidate].state == STATE_IDLE) {
                return candidate;
            }
        }

        return -1;
    }

    int tryAddWeight(int id, int amount) {
        int total = 0;
        int found = -1;
        int k;

        // Only ids below lowThreshold merge into an existing stack. Higher ids always start new
        // cells, so total stays 0 and found stays -1.
        if (id < lowThreshold)
            for (k = 0; k < stats.cellCount; k++) {
                if (id == stats.cells[k].index && stats.cells[k].tag < 10) {
                    total += 10 - stats.cells[k].tag;
                    found = k;
                    break;
                }
            }

        // Rejects with 1 and changes nothing when amount exceeds the room left in the partial
        // stack plus 10 per free cell. For example, diffDespawnScale 24, velocity 40 and cellCount
        // 20 leave (24 + 2 - 20) * 10 = 60. This check is what keeps cellCount from growing past
        // diffDespawnScale + velocity / 20.
        if (amount > total + (diffDespawnScale + stats.velocity / 20 - stats.cellCount) * 10)
            return 1;

        if (id < lowThreshold && found >= 0) {
            if (amount <= 10 - stats.cells[found].tag) {
                stats.cells[found].tag += (short) amount;
                amount = 0;
            } else {
                amount -= 10 - stats.cells[found].tag;
                stats.cells[found].tag = (short) 10;
            }
        }

        // The remainder is split into cells of at most 10. For example, 23 with a partial stack at
        // tag 7 tops that stack up by 3, then adds two full cells. An exact multiple of 10 adds no
        // short cell.
        while (amount > 0) {
            if (amount < 10) {
                stats.cells[stats.cellCount].index = (short) id;
                stats.cells[stats.cellCount].tag = (short) amount;
                stats.cellCount++;
                break;
            } else {
                stats.cells[stats.cellCount].index = (short) id;
                stats.cells[stats.cellCount].tag = (short) 10;
                stats.cellCount++;
                amount -= 10;
            }
        }

        // High ids also flag their slot in marks, indexed from lowThreshold. An id of 180 uses
        // marks[0].
        if (id >= lowThreshold) {
            stats.marks[(id - lowThreshold)] = 2;
        }
        return 0;
    }

    /**
     * Tries ten random units below range and returns the first idle one, or -1.
     */
    int findFreeEnemy(int range) {
        for(int i = 0; i < 10; i++) {
            int candidate = nextRandom(range);
            if (units[candidate].mode == STATE_IDLE) {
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

}
