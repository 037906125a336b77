import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

class MainCanvas extends Canvas implements Runnable
{

    int tickLimit = 341;

   
    byte maxSprites = 16;
    public static final byte KEY_CODE_EIGHT = 15;

    public static final byte STATE_FIGHT = 18;
    public static final byte KEY_CODE_FIVE = 20;

    public static final byte KEY_CODE_THREE = 21;

    public static final byte KEY_CODE_TWO = 33;

    byte cursorOff = 0;
    byte KIND_ARCHER = 2;
    byte KIND_SMALL = 4;
    byte KIND_LARGE = 8;
    byte KIND_FLYING = 9;
    byte KIND_PRIEST = 10;
    byte KIND_TANK = 11;
    byte KIND_BOSS = 15;
    byte KIND_RANGER = 19;
    byte KIND_PIKEMAN = 21;
    byte KIND_LANCER = 22;
    byte STATE_IDLE = 0;
    byte SIDE_ALLY = 1;
    byte MIN_UNITS = 2;
    byte SIDE_NEUTRAL = 3;
    byte STATE_COOLDOWN = 4;
    byte MAX_UNITS = 5;
    byte STATE_HIT = 6;
    byte STATE_DEAD = 9;
    byte STATE_SPAWN = 10;
    byte PHASE_OFF = 0;
    byte PHASE_END2 = 2;
    byte ACTION_PAUSE = 3;
    byte ACTION_BUSY = 4;
    byte PHASE_ALT = 5;
    byte ACTION_GUARD = 8;
    byte ACTION_DEFEND = 9;
    byte NO_UNITS = 0;
    byte ROLE_GUARD = 2;
    byte LEVEL_SEED = 3;
    byte LIMIT_SHORT = 30;
    byte PHASE_ENEMY = 30;
    byte SOUND_BOOM = 9;
    byte SOUND_ALERT = 11;
    byte timerTwelve = 12;
    byte MSG_LEVEL = 14;
    byte MSG_ERROR = 18;
    byte SOUND_SIREN = 20;
    byte linkScreen = 21;
    byte SOUND_ENGINE = 31;
    Stats stats = new Stats();
    long elapsedTicks;
    boolean inputLocked;
    SaveData player = new SaveData();
    int menuIndex;
    int bonusState;
    int nextState;
    int activeSlot;
    byte[] rawData;
    Image[] arrowImages = new Image[8];
    int cursorCol;
    int cursorPos;
    int fireCooldown;
    int customerIndex;
    int energy;
    int baseDelay;
    int frameCounter;
    int activeCount;
    int lastEffect;
    int flags;
    int activeIndex;
    int actionDelay;
    int[] bonusSlots = new int[3];
    int[] goldCounts = new int[3];
    int actionLeft;
    int difficulty;
    int bonus;
    int[] hitsRight = new int[3];
    short comboCount;
    short cellCount;
    short maxGold;
    short maxPerSlot;
    short buyTimer;
    short blinkTimer;
    boolean slowActive;
    boolean doubleActive;
    int[] laneLoad = new int[3];
    Config initialState = new Config();
    /**
     * Both units and tracks hold nine entries, but several update paths only touch the first
     * three.
     */
    Unit[] units = new Unit[9];
    Track[] tracks = new Track[9];
    Unit cell = new Unit();
    /**
     * The length is read from maxSprites during construction, so maxSprites must stay declared
     * above this field. Declared below it, maxSprites would still be 0 and the array would be
     * empty.
     */
    Slot[] slots = new Slot[maxSprites];
    int actionCount;

    class Rect
    {
        int kind2;
        int kind;
        int timer;
        int bottom;
        int active;
        int height;
    }

    class Frame
    {
        short frameIndex;
        short frameCount;
        short startX;
        short startY;
        short[] cells = new short[10];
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

    class Anchor
    {
        short dx;
        short dy;
        short dz;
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

    /**
     * counts starts with entry 0 set, and a score above 300 sets a later entry. histogram holds
     * three high scores per difficulty.
     */
    class SaveData
    {
        int cursorState;
        int day;
        int bonus;
        int coins;
        int total;
        int mode;
        int[] counts = {
            1, 0, 0, 0, 0, 0, 0
        };
        int[] histogram = new int[21];
    }

    /**
     * 生成一个新敌人
     */
    void spawnEnemy() {
        // Difficulty 1 passes 6 to findFreeEnemy and the others pass 3. A negative slot means none
        // was found and nothing spawns.
        int slot;
        if(difficulty == 1)
            slot = findFreeEnemy(6);
        else
            slot = findFreeEnemy(3);
        if(slot < 0)
            return;
        units[slot].kind = pickEmptyTile();
        units[slot].state = SIDE_ALLY;
        units[slot].timer = 20;
        units[slot].peak = 0;
        units[slot].ticks = 0;
        units[slot].duration = randomRange(initialState.col, initialState.dirY);
        // The lifetime is scaled by kind; a rolled 90 becomes 60 for archers and flyers and 135
        // for priests and rangers. Pikemen and lancers keep their duration but switch on the slow
        // or double drain, which is cleared again when they retire.
        if(units[slot].kind == KIND_ARCHER || units[slot].kind == KIND_FLYING)
            units[slot].duration = (units[slot].duration * 2) / 3;
        else
        if(units[slot].kind == KIND_PRIEST || units[slot].kind == KIND_RANGER)
            units[slot].duration = (units[slot].duration * 3) / 2;
        else
        if(units[slot].kind == KIND_PIKEMAN)
            slowActive = true;
        else
        if(units[slot].kind == KIND_LANCER)
            doubleActive = true;
        // A unit can only be special when activeSlot equals cursorOff. With luck at 0, as
        // applyStageSettings leaves it, the threshold is 100 against nextRandom(1400).
        if(nextRandom(1400) < (stats.luck + 100) && activeSlot == cursorOff)
            units[slot].special = 1;
        else
            units[slot].special = 0;
        // A value of 2 marks a unit with two targets. Difficulty 1 always uses NO_UNITS, which is
        // 0.
        if(difficulty == 1)
            units[slot].value = NO_UNITS;
        else
        if(difficulty == 0 && initialState.iconIndex > 1 && nextRandom(75) < initialState.cols)
        units[slot].value = 2;
        else
            units[slot].value = 1;
        units[slot].progress = 0;
        units[slot].total = 0;
        units[slot].remaining = units[slot].duration;
        // On difficulty 1, columns are one-based to match the cursorCol + 1 test in updateEnemies,
        // and total stays 0.
        if(difficulty == 1) {
            units[slot].rows[0] = nextRandom(3);
            units[slot].cols[0] = 1 + nextRandom(3);
            units[slot].charges[0] = units[slot].duration;
        } else {
            if(difficulty == 0 || difficulty == 3) {
                units[slot].rows[0] = nextRandom(3);
                units[slot].cols[0] = nextRandom(3);
                if(units[slot].kind == KIND_BOSS || units[slot].value == 2) {
                    // The second target is the diagonal neighbour, wrapping modulo 3, so it never
                    // shares a row or a column with the first.
                    units[slot].rows[1] = (units[slot].rows[0] + 1) % 3;
                    units[slot].cols[1] = (units[slot].cols[0] + 1) % 3;
                }
                if(units[slot].value == 2)
                {
                    int i1 = randomRange(initialState.gap, initialState.iconIndex);
                    // Clamping i1 to 2 keeps the lower bound 1 at or below i1 - 1, and the two
                    // charges always add up to i1.
                    if(i1 < 2)
                        i1 = 2;
                    units[slot].charges[0] = randomRange(1, i1 - 1);
                    units[slot].charges[1] = i1 - units[slot].charges[0];
                } else {
                    units[slot].charges[0] = randomRange(initialState.gap, initialState.iconIndex);
                    units[slot].charges[1] = 0;
                }
            } else {
                // Here rows holds cursorPos * 3 plus an offset, and cursorPos steps round-robin
                // through 0 to cellCount - 1. A boss takes two consecutive groups, and
                // updateEnemies reads the same cursorPos as the chosen row.
                units[slot].rows[0] = cursorPos * 3 + nextRandom(3);
                units[slot].charges[0] = 1;
                cursorPos++;
                if(cursorPos > cellCount - 1)
                    cursorPos = 0;
                if(units[slot].kind == KIND_BOSS) {
                    units[slot].rows[1] = cursorPos * 3 + nextRandom(3);
                    units[slot].charges[1] = 1;
                    cursorPos++;
                    if(cursorPos > cellCount - 1)
                        cursorPos = 0;
                }
            }
            units[slot].total = units[slot].charges[0] + units[slot].charges[1];
        }
        // lastEffect is the countdown to the next spawn, decremented by the update methods while
        // frameCounter is positive.
        lastEffect = randomRange(initialState.frameIndex, initialState.coins);
        activeCount++;
        setPaused(timerTwelve, false);
    }

    // 游戏更新方法
    void updateGame()
    {
        int i1;
        byte byte0;
        int k2;
        if(activeSlot != cursorOff)  {
            // Every 600 ticks, up to 24 times, the stage advances and the settings are reapplied.
            // At 4, 9, 14, 19 and 24, the band edges in applyStageSettings, the level images
            // reload and blinkTimer is set; the update methods return early while it is above
            // zero.
            if(elapsedTicks % 600L == 0L && customerIndex < 24) {
                customerIndex++;
                loadCustomerRecord();
                applyStageSettings();
                frameCounter = initialState.labelX;
                if(customerIndex == 4 || customerIndex == 9 || customerIndex == 14 || customerIndex == 19 || customerIndex == 24)
                {
                    arrowImages = loadImageSet("level", arrowImages);
                    blinkTimer = 34;
                }
            }
            i1 = 0;
            if(energy == 0)
                i1 = 1;
            else
            if(difficulty == 3) {
                if(tracks[0].looping == PHASE_OFF && tracks[1].looping == PHASE_OFF && tracks[2].looping == PHASE_OFF)
                    i1 = 1;
            }
            // The round ends when energy reaches 0, or on difficulty 3 when none of the first
            // three tracks is active.
            if(i1 != 0)
            {
                if(comboCount > cell.peak) //如果当前连击数大于最大连击数
                    cell.peak = comboCount;
                menuIndex = 0;
                bonusState = 0;
                actionDelay = 20;
                // This is the final score. For example, remaining 20, peak combo 10 and timer 15
                // give 20*5 + 10*8 + 15 = 195.
                cell.value = cell.remaining * 5 + cell.peak * 8 + cell.timer;
                // A score above 300 unlocks a later entry of player.counts. Difficulty 6 maps to
                // entry 3, and the length check keeps the other indices inside the seven entries.
                if(cell.value > 300) {
                    if(difficulty == 6)
                        player.counts[3] = 1;
                    else
                    if(difficulty + 1 < player.counts.length)
                        player.counts[difficulty + 1] = 1;
                }
                // Each difficulty owns three descending high scores at difficulty*3 to
                // difficulty*3+2 in histogram, since 21 = 7 × 3. The score goes in at the first
                // entry it beats, lower entries shift down one place, and the break stops it being
                // inserted twice.
                for(k2 = 0; k2 < 3; k2++)
                    if(bonus == 1 && difficulty == 3) {
                        if(player.histogram[12 + k2] < cell.value) //最大得分比当前低
                        {
                            if(k2 == 0) { //最大得分数组的位置
                                player.histogram[14] = player.histogram[13];
                                player.histogram[13] = player.histogram[12];
                            } else
                            if(k2 == 1)
                                player.histogram[14] = player.histogram[13];
                            player.histogram[12 + k2] = cell.value;
                            saveGame();
                            break;
                        }
                    } else
                    if(player.histogram[difficulty * 3 + k2] < cell.value) {
                        if(k2 == 0) {
                            player.histogram[difficulty * 3 + 2] = player.histogram[difficulty * 3 + 1];
                            player.histogram[difficulty * 3 + 1] = player.histogram[difficulty * 3];
                        } else
                        if(k2 == 1)
                            player.histogram[difficulty * 3 + 2] = player.histogram[difficulty * 3 + 1];
                        player.histogram[difficulty * 3 + k2] = cell.value;
                        saveGame();
                        break;
                    }

                push(nextState);
                elapsedTicks = 0L;
                nextState = 23;
                setPaused(SOUND_ALERT, false);
            }
            byte0 = 20;
            // This is the number of ticks between energy losses. For example, customerIndex 0
            // gives 20 * 31 / 16 = 38 and customerIndex 24 gives 20 * 19 / 16 = 23, so the divisor
            // never reaches zero while customerIndex stays at most 24.
            i1 = (byte0 * (31 - customerIndex / 2)) / 16; //每隔多少时间 energy 减一
            if(elapsedTicks % (long)i1 == 0L) {
                energy--;
            }
        }
    }

    
    /**
     * 根据等级数值修正各项参数
     */
    void applyStageSettings() {
        // Within each band, difficulty 0 widens cellCount from 3 up to 9, difficulty 2 sets
        // cellCount and maxPerSlot, and difficulty 3 lowers maxGold from 6 to 1. Difficulty 1
        // changes only the spawn bounds.
        if(customerIndex < 4) {
            if(difficulty == 0)
                cellCount = 3;
            else
			if(difficulty == 2) {
                cellCount = 1;
                maxPerSlot = 1;
            } else
			if(difficulty == 3)
                maxGold = 6;
        } else
        if(customerIndex >= 4 && customerIndex < 9) {
            // Both bounds rise by the same amount, taken from col only, so the spread dirY - col
            // stays fixed. The rise compounds on every call within a band; for example, col 100
            // becomes 105 and then 110. Integer division makes the rise 0 for col below 20.
            int i1 = (initialState.col * 5) / 100; //上升5%
            initialState.col += (short)i1;
            initialState.dirY += (short)i1;
            if(difficulty == 0)
                cellCount = 4;
            else
            if(difficulty == 1) {
            } else
            if(difficulty == 2) {
                maxPerSlot = 1;
                cellCount = 2;
            } else
            if(difficulty == 3)
                maxGold = 5;
        } else
        if(customerIndex >= 9 && customerIndex < 14) {
            int j1 = initialState.col / 10; //上升10%
            initialState.col += (short)j1;
            initialState.dirY += (short)j1;
            if(difficulty == 0)
                cellCount = 5;
            else
            if(difficulty == 1) {
            } else
            if(difficulty == 2) {
                maxPerSlot = 2;
                cellCount = 2;
            } else
            if(difficulty == 3)
                maxGold = 4;
        } else
        if(customerIndex >= 14 && customerIndex < 19) {
            int k1 = (initialState.col * 15) / 100;
            initialState.col += (short)k1; //上升15%
            initialState.dirY += (short)k1;
            if(difficulty == 0)
                cellCount = 6;
            else
            if(difficulty == 1) {
            } else
            if(difficulty == 2) {
                maxPerSlot = 3;
                cellCount = 3;
            } else
            if(difficulty == 3)
                maxGold = 3;
        } else
        if(customerIndex >= 19 && customerIndex < 24) {
            int l1 = initialState.col / 5;
            initialState.col += (short)l1;
            initialState.dirY += (short)l1;
            if(difficulty == 0)
                cellCount = 7;
            else
            if(difficulty == 1) {
            } else
            if(difficulty == 2) {
                maxPerSlot = 3;
                cellCount = 3;
            } else
            if(difficulty == 3)
                maxGold = 2;
        } else
        if(customerIndex >= 24) {
            int i2 = initialState.col / 4;
            initialState.col += (short)i2;
            initialState.dirY += (short)i2;
            if(difficulty == 0)
                cellCount = 9;
            else
            if(difficulty == 1) {
            } else
            if(difficulty == 2) {
                maxPerSlot = 3;
                cellCount = 3;
            } else
            if(difficulty == 3)
                maxGold = 1;
        }
        // Every stat is reset to zero here, so baseDelay comes out as 99.
        stats.haste = 0;
        stats.attack = 0;
        stats.power = 0;
        stats.velocity = 0;
        stats.echo = 0;
        stats.amplitude = 0;
        stats.luck = 0;
        if(stats.power > 480)
            stats.power = 480;
        // baseDelay must be non-zero before this call because the old value is the divisor. Energy
        // keeps its ratio to baseDelay; for example, energy 60 with old 90 and new 99 becomes 5940
        // / 90 = 66.
        int j2 = baseDelay;
        baseDelay = 99 + stats.haste - stats.haste / 3;
        energy = (energy * baseDelay) / j2; //按新旧 baseDelay 的比例缩放 energy
    }

    /**
     * 更新九条轨道和前三个敌人的状态
     */
    void updateSprites() {
        int i1 = 0;
        // Nothing moves during the first 60 ticks of a round or while blinkTimer is above zero.
        if(elapsedTicks < 60L)
            return;
        if(blinkTimer > 0)
            return;
        for(int j1 = 0; j1 < 9; j1++) {
            if(tracks[j1].looping != PHASE_OFF) {
                // A track cycles from ACTION_BUSY to PHASE_ALT for barWidth ticks, then to
                // ACTION_DEFEND for 11 ticks with a health loss, then off. A guarded track only
                // moves on when its phase is 3.
                if(tracks[j1].timer == 0)
                    if(tracks[j1].looping == ACTION_BUSY) {
                        tracks[j1].looping = PHASE_ALT;
                        tracks[j1].timer = initialState.barWidth;
                    } else
                    if(tracks[j1].looping == PHASE_ALT) {
                        tracks[j1].looping = ACTION_DEFEND;
                        tracks[j1].timer = 11;
                        tracks[j1].phase = 1;
                        reduceHealth();
                        setPaused(MSG_ERROR, false);
                    } else
                    if(tracks[j1].looping == ACTION_GUARD && tracks[j1].phase == 3) {
                        tracks[j1].looping = ACTION_DEFEND;
                        tracks[j1].timer = 11;
                        reduceHealth();
                    } else
                    if(tracks[j1].looping == ACTION_DEFEND)
                        tracks[j1].looping = PHASE_OFF;
                if(tracks[j1].looping == ACTION_BUSY && !inputLocked)
                    setPaused(MSG_LEVEL, true);
                // The decrement comes after the transition, so a freshly set timer loses a tick in
                // the same call; for example, 11 leaves 10.
                if(tracks[j1].timer > 0)
                    tracks[j1].timer--;
            }
        }
        for(int k2 = 0; k2 < 3; k2++)
            if(units[k2].state != STATE_IDLE)
            {
                // A boss swaps its two targets whenever remaining is a multiple of 40.
                if(units[k2].kind == KIND_BOSS && units[k2].remaining % 40 == 0) {
                    int l1 = units[k2].rows[0];
                    units[k2].rows[0] = units[k2].rows[1];
                    units[k2].rows[1] = l1;
                    l1 = units[k2].cols[0];
                    units[k2].cols[0] = units[k2].cols[1];
                    units[k2].cols[1] = l1;
                }
                // States 1 to 5 each last duration / 4 ticks, except the 20-tick first stage set
                // by spawnEnemy. At state 5 the unit takes damage, and any state from STATE_HIT up
                // retires it to idle, clearing its kind's drain flag.
                if(units[k2].timer == 0)
                    if(units[k2].state == SIDE_ALLY) {
                        units[k2].state = MIN_UNITS;
                        units[k2].timer = units[k2].duration / 4;
                    } else
                    if(units[k2].state == MIN_UNITS) {
                        units[k2].state = SIDE_NEUTRAL;
                        units[k2].timer = units[k2].duration / 4;
                    } else
                    if(units[k2].state == SIDE_NEUTRAL) {
                        units[k2].state = STATE_COOLDOWN;
                        units[k2].timer = units[k2].duration / 4;
                    } else
                    if(units[k2].state == STATE_COOLDOWN) {
                        units[k2].state = MAX_UNITS;
                        units[k2].timer = units[k2].duration / 4;
                    } else
                    if(units[k2].state == MAX_UNITS) {
                        applyDamage(k2);
                    } else
                    if(units[k2].state >= STATE_HIT) {
                        units[k2].state = STATE_IDLE;
                        activeCount--;
                        if(units[k2].kind == KIND_PIKEMAN)
                            slowActive = false;
                        else
                        if(units[k2].kind == KIND_LANCER)
                            doubleActive = false;
                    }
                decayEntry(k2);
            }
        // Here at most three units are alive at once, while updateEnemies allows nine.
        if(frameCounter > 0) {
            lastEffect--;
            if(lastEffect <= 0 && activeCount < 3) {
                spawnEnemy();  //生成怪物
            }
        }
        updateGame();
    }

    /**
     * 更新全部九个敌人的状态
     */
    void updateEnemies() {
        if(elapsedTicks < 60L)
            return;
        if(blinkTimer > 0)
            return;
        for(int j1 = 0; j1 < 9; j1++)
            if(units[j1].state != STATE_IDLE)
            {
                if(units[j1].timer == 0)
                    if(units[j1].state == STATE_SPAWN) {
                        units[j1].state = MIN_UNITS;
                        units[j1].value = LEVEL_SEED;
                        units[j1].targets[0] = nextRandom(3);
                        units[j1].duration = randomRange(initialState.col, initialState.dirY) / 2;
                        units[j1].charges[0] = units[j1].duration;
                        units[j1].timer = units[j1].duration / 4;
                    } else
                    if(units[j1].state == SIDE_ALLY) {
                        units[j1].state = MIN_UNITS;
                        units[j1].timer = units[j1].duration / 4;
                    } else
                    if(units[j1].state == MIN_UNITS) {
                        units[j1].state = SIDE_NEUTRAL;
                        units[j1].timer = units[j1].duration / 4;
                    } else
                    if(units[j1].state == SIDE_NEUTRAL) {
                        units[j1].state = STATE_COOLDOWN;
                        units[j1].timer = units[j1].duration / 4;
                    } else
                    if(units[j1].state == STATE_COOLDOWN) {
                        units[j1].state = MAX_UNITS;
                        units[j1].timer = units[j1].duration / 4;
                    } else
                    if(units[j1].state == MAX_UNITS) {
                        // The pending-action bit for this unit is cleared before it takes damage,
                        // so the pending checks below do not resolve it a second time. Units 0 to
                        // 5 use bit 1 with activeIndex, and the rest use bit 2 with actionLeft.
                        if(j1 < 6)
                        {
                            if((flags & 1) > 0 && activeIndex == j1)
                                flags--;
                        } else
                        if((flags & 2) > 0 && actionLeft == j1)
                            flags -= 2;
                        applyDamage(j1);
                    } else
                    if(units[j1].state >= STATE_HIT) {
                        units[j1].state = STATE_IDLE;
                        activeCount--;
                        if(units[j1].kind == KIND_PIKEMAN)
                            slowActive = false;
                        else
                        if(units[j1].kind == KIND_LANCER)
                            doubleActive = false;
                    }
                decayEntry(j1);
                // Charges drain once a unit has moved past state 1, and slow takes priority over
                // double. Slow drains 2 per tick clamped at 0, double drains 1 only on an even
                // frameCounter, and otherwise it is 1 per tick.
                if(units[j1].state > SIDE_ALLY && units[j1].charges[0] > 0)
                {
                    if(slowActive)
                    {
                        units[j1].charges[0] -= 2;
                        if(units[j1].charges[0] < 0)
                            units[j1].charges[0] = 0;
                    } else
                    if(doubleActive)
                    {
                        if(frameCounter % 2 == 0)
                            units[j1].charges[0]--;
                    } else
                    {
                        units[j1].charges[0]--;
                    }
                }
                // The sounds fire only on the tick the timer equals 18.
                if(units[j1].state == STATE_HIT && units[j1].timer == 18)
                    setPaused(PHASE_ENEMY, false);
                else
                if(units[j1].state == STATE_DEAD && units[j1].timer == 18) {
                    onSelect(500);
                    setPaused(SOUND_BOOM, false);
                }
            }

        if((flags & 1) != 0) {
            // Both pending checks count down the same actionDelay, so with both bits set it drops
            // by two per tick.
            if(actionDelay > 0)
                actionDelay--;
            // A negative cursorPos or cursorCol means nothing is chosen yet. The action waits
            // until both are set and the delay has run out.
            if(cursorPos >= 0 && cursorCol >= 0 && actionDelay == 0) {
                flags--;
                // Columns are stored one-based, as spawnEnemy sets cols[0] to 1 + nextRandom(3) on
                // difficulty 1, while cursorCol is compared zero-based, hence the + 1.
                if(units[activeIndex].rows[0] == cursorPos && units[activeIndex].cols[0] == cursorCol + 1)
                    units[activeIndex].value = ROLE_GUARD;
                else
                    applyDamage(activeIndex);
            }
        }
        if((flags & 2) != 0) {
            if(actionDelay > 0)
                actionDelay--;
            if(fireCooldown >= 0 && actionDelay == 0) {
                flags -= 2;
                // fireCooldown holds the chosen target that is compared with targets[0]. A
                // negative value means none is chosen yet.
                if(units[actionLeft].targets[0] == fireCooldown)
                    finishAction(actionLeft);
                else
                    applyDamage(actionLeft);
            }
        }
        if(frameCounter > 0) {
            lastEffect--;
            if(lastEffect <= 0 && activeCount < 9)
                spawnEnemy();
        }
        updateGame();
    }

    /**
     * 刷新动画
     */
    void updateFrame() {
        if(elapsedTicks < 60L)
            return;
        if(blinkTimer > 0)
            return;
        // At most one paused slot is released per 40 ticks, scanning round-robin from actionCount
        // so the slots take turns.
        if(buyTimer == 0) {
            for(int i1 = 0; i1 < maxSprites; i1++) {
                if(slots[actionCount].state == ACTION_PAUSE)
                {
                    slots[actionCount].state = (short)ACTION_BUSY;
                    actionCount++;
                    if(actionCount >= maxSprites)
                        actionCount = 0;
                    buyTimer = 40;
                    break;
                }
                actionCount++;
                if(actionCount >= maxSprites)
                    actionCount = 0;
            }

        }
        for(int j1 = 0; j1 < maxSprites; j1++)
            if(slots[j1].state == ACTION_BUSY)
            {
                // A busy slot moves 2 per tick, so a pass to 248 takes 124 ticks before it parks
                // again at offset 0.
                if(slots[j1].offset < 248)
                    slots[j1].offset += 2;
                else
                {
                    slots[j1].state = (short)ACTION_PAUSE;
                    slots[j1].offset = 0;
                }
            } else
            if(slots[j1].state == PHASE_END2)
            {
                // A dropping slot gains 16 per tick, three steps from 0 to 48. Landing in the
                // right lane adds its amount to that lane's gold, and a wrong lane is marked for
                // 10 ticks. laneLoad is released either way.
                if(slots[j1].drop >= 48)
                {
                    if(slots[j1].lane == slots[j1].target)
                    {
                        goldCounts[slots[j1].target] += slots[j1].amount;
                        setPaused(SOUND_SIREN, false);
                    } else
                    {
                        hitsRight[slots[j1].lane] = 10;
                        setPaused(MSG_ERROR, false);
                    }
                    laneLoad[slots[j1].target] -= slots[j1].amount;
                    slots[j1].state = (short)PHASE_OFF;
                    slots[j1].amount = 0;
                } else
                {
                    slots[j1].drop += 16;
                }
            }

        if(buyTimer > 0)
            buyTimer--;

        assignSlots();

        for(int k1 = 0; k1 < 3; k1++)
        {
            if(hitsRight[k1] > 0)
                hitsRight[k1]--;
            if(bonusSlots[k1] > 0)
                bonusSlots[k1]--;
        }

        for(int l1 = 0; l1 < 3; l1++) {
            // Tracks 3 to 5 follow the same cycle as in updateSprites, without the guarded branch
            // and with their own sounds.
            if(tracks[l1 + 3].looping != PHASE_OFF) {
                if(tracks[l1 + 3].timer == 0)
                    if(tracks[l1 + 3].looping == ACTION_BUSY) {
                        tracks[l1 + 3].looping = PHASE_ALT;
                        tracks[l1 + 3].timer = initialState.barWidth;
                    } else
                    if(tracks[l1 + 3].looping == PHASE_ALT) {
                        tracks[l1 + 3].looping = ACTION_DEFEND;
                        tracks[l1 + 3].timer = 11;
                        reduceHealth();
                        setPaused(SOUND_ENGINE, false);
                    } else
                    if(tracks[l1 + 3].looping == ACTION_DEFEND)
                        tracks[l1 + 3].looping = PHASE_OFF;
                if(tracks[l1 + 3].looping == ACTION_BUSY && !inputLocked)
                    setPaused(linkScreen, true);
                if(tracks[l1 + 3].timer > 0)
                    tracks[l1 + 3].timer--;
            }
        }

        for(int i2 = 0; i2 < 3; i2++)
            if(units[i2].state != STATE_IDLE)
            {
                if(units[i2].kind == KIND_BOSS && units[i2].remaining % 40 == 0) {
                    int j1 = units[i2].rows[0];
                    units[i2].rows[0] = units[i2].rows[1];
                    units[i2].rows[1] = j1;
                    j1 = units[i2].cols[0];
                    units[i2].cols[0] = units[i2].cols[1];
                    units[i2].cols[1] = j1;
                }
                if(units[i2].timer == 0)
                    if(units[i2].state == SIDE_ALLY) {
                        units[i2].state = MIN_UNITS;
                        units[i2].timer = units[i2].duration / 4;
                    } else
                    if(units[i2].state == MIN_UNITS) {
                        units[i2].state = SIDE_NEUTRAL;
                        units[i2].timer = units[i2].duration / 4;
                    } else
                    if(units[i2].state == SIDE_NEUTRAL) {
                        units[i2].state = STATE_COOLDOWN;
                        units[i2].timer = units[i2].duration / 4;
                    } else
                    if(units[i2].state == STATE_COOLDOWN) {
                        units[i2].state = MAX_UNITS;
                        units[i2].timer = units[i2].duration / 4;
                    } else
                    if(units[i2].state == MAX_UNITS) {
                        applyDamage(i2);
                    } else
                    if(units[i2].state >= STATE_HIT) {
                        units[i2].state = STATE_IDLE;
                        activeCount--;
                        if(units[i2].kind == KIND_PIKEMAN)
                            slowActive = false;
                        else
                        if(units[i2].kind == KIND_LANCER)
                            doubleActive = false;
                    }
                decayEntry(i2);
                if(units[i2].state == STATE_HIT && units[i2].timer == 18) {
                    // Kinds 4 to 8 and tanks play LIMIT_SHORT on a hit, and the rest play
                    // PHASE_ENEMY.
                    if(units[i2].kind >= KIND_SMALL && units[i2].kind <= KIND_LARGE || units[i2].kind == KIND_TANK)
                        setPaused(LIMIT_SHORT, false);
                    else
                        setPaused(PHASE_ENEMY, false);
                } else
                if(units[i2].state == STATE_DEAD && units[i2].timer == 18) {
                    onSelect(500);
                    setPaused(SOUND_BOOM, false);
                }
            }

        if(frameCounter > 0) {
            lastEffect--;
            if(lastEffect <= 0 && activeCount < 3)
                spawnEnemy();  //产生怪物
        }
        updateGame();
    }

	
}
