import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Image;

/**
 * Runs the game as a tick-driven script: updateEvents reads Frame entries from frames at
 * eventIndex2, and the per-argument update methods move eventIndex2 on when their scene ends.
 */
class GameCanvas extends Canvas implements Runnable {
    public static final byte KEY_CODE_TWO = 33;
    public static final byte KEY_CODE_THREE = 21;
    public static final byte KEY_CODE_FIVE = 20;
    public static final byte KEY_CODE_TEN = 17;
    int tickLimit = 341;
    int nodeCount = 128;
    byte baseAmount = 24;
    int mapLimit = 170;
    byte cellSize = 18;
    public static final byte MODE_MENU = 1;
    public static final byte MODE_PLAY = 7;
    public static final byte STATE_FIGHT = 18;
    public static final byte STATE_ESCAPE = 31;
    SynthState stats = new SynthState();
    long frameStart;

    boolean paused;

    byte DIR_RIGHT = 0;
    byte ACTION_MOVE = 2;
    byte MENU_MAIN = 1;
    byte zeroOffset = 0;

    byte KIND_SMALL = 4;
    byte KIND_LARGE = 8;
    byte KIND_TANK = 11;

    byte STATE_IDLE = 0;
    byte SIDE_ALLY = 1;
    byte MIN_UNITS = 2;
    byte SIDE_NEUTRAL = 3;
    byte STATE_COOLDOWN = 4;
    byte MAX_UNITS = 5;
    byte STATE_HIT = 6;
    byte STATE_DEAD = 9;

    byte PHASE_OFF = 0;
    byte ACTION_PAUSE = 3;
    byte ACTION_BUSY = 4;
    byte PHASE_ALT = 5;
    byte ACTION_RETREAT = 7;
    byte ACTION_DEFEND = 9;
    byte ACTION_DONE = 10;

    byte NO_UNITS = 0;
    byte ROLE_GUARD = 2;
    byte LEVEL_SEED = 3;

    class ItemSlot {
        short itemId;
        short itemType;
        short endX;
        short endY;
        short cost;
        short count;
    }

    byte eventDialog = 0;

    /**
     * One script entry: frameIndex is the opcode compared with phase, frameCount picks dialog
     * portraits, and cells[0] is the opcode's argument.
     */
    class Frame {
        short frameIndex;
        short frameCount;
        short startX;
        short startY;
        short[] cells = new short[10];
    }

    /**
     * eventIndex2 indexes this array directly, so it must stay below 64.
     */
    Frame[] frames = new Frame[64];
    byte cursorCol = 7;
    byte eventWait13 = 13;
    int cursorPos;
    byte eventCheck15 = 15;
    byte eventChoice16 = 16;
    byte eventScript17 = 17;
    int lastEffect;
    byte PHASE_PLAYER = 18;
    int activeCount;
    byte SLOT_FIRST = 1;
    int flags;
    byte LIMIT_SHORT = 30;
    byte PHASE_ENEMY = 30;

    byte SOUND_BOOM = 9;
    byte SOUND_ALERT = 11;

    byte timerTwelve = 12;
    byte MSG_LEVEL = 14;
    byte MSG_WARN = 15;
    byte MSG_ERROR = 18;
    byte SOUND_CLICK = 33;

    boolean soundMuted;
    boolean inputLocked;
    boolean busy;
    boolean levelChanged;

    int menuIndex;
    int menuIndex2;
    int blinkCounter;
    int blinkFrames;
    int nextBlink;
    int eventIndex2;
    int stackDepth;
    int nextState;
    int phase;
    int level;
    int actionDelay;
    int tempIndex;
    int cursorY;
    int baseCost;
    int actionLeft;
    int actionKind;
    int difficulty;
    int commandCount;
    int bonusState;
    int activeIndex;

    int[] commands = new int[5];
    int[] goldCounts = new int[3];
    int[] hitsRight = new int[3];

    Image overlayImage;
    Image portraitRight;
    Image portraitLeft;

    SynthState initialState = new SynthState();
    /**
     * Loops in updateEvents read every slot of units, tracks and enemies, so each slot must be
     * filled before a script frame runs.
     */
    ResetFlags[] units = new ResetFlags[9];
    SoundPlayer[] tracks = new SoundPlayer[9];
    Enemy[] enemies = new Enemy[30];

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

    // returns the next value of a randomly chosen permutation of 0..2
    int nextShuffle() {
        short[][] sequences = new short[][]{
                {0, 1, 2}, {0, 2, 1}, {1, 0, 2},
                {1, 2, 0}, {2, 1, 0}, {2, 0, 1}
        };
        // sequences has six rows, so nextRandom(6) must give 0..5 for this lookup to stay in
        // range.
        short next = sequences[shuffleRow][instanceCount];
        instanceCount = instanceCount + 1;
        if (instanceCount > 2) {
            shuffleRow = nextRandom(6);
            instanceCount = 0;
        }
        return next;
    }

    /**
     * Static, so every GameCanvas instance shares one shuffle position. Row 0 makes the first
     * three values 0, 1, 2.
     */
    static int shuffleRow = 0;
    static int instanceCount = 0;

    // rolls the day counter over into the next month at each month's end
    void advanceChapter() {
        // Rolls over only when hitCount is exactly one past the month's length. That is 32 for
        // 31-day months, 31 for 30-day months, and 29 for month 2, with no leap day; month 12 goes
        // back to 1. A hitCount that skips past these values never rolls over.
        if ((stats.newFlag == 1 || stats.newFlag == 3 ||
                stats.newFlag == 5 || stats.newFlag == 7 ||
                stats.newFlag == 8 || stats.newFlag == 10) &&
                stats.hitCount == 32) {
            stats.newFlag++;
            stats.hitCount = 1;
        } else if ((stats.newFlag == 4 || stats.newFlag == 6 ||
                stats.newFlag == 9 || stats.newFlag == 11) &&
                stats.hitCount == 31) {
            stats.newFlag++;
            stats.hitCount = 1;
        } else if (stats.newFlag == 2 && stats.hitCount == 29) {
            stats.newFlag++;
            stats.hitCount = 1;
        } else if (stats.newFlag == 12 && stats.hitCount == 32) {
            stats.newFlag = 1;
            stats.hitCount = 1;
        }
    }

    void cancelAction() {
        clearState();
        commandCount = 0;
        stackDepth = 0;
        menuIndex = 0;
        menuIndex2 = 0;
        // Pushed after commandCount is zeroed, so the old nextState lands in commands[0] as the
        // only entry before 58 replaces it.
        push(nextState);
        nextState = 58;
    }

    int getMoveSpeed() {
        // Integer division: velocity 6 after resetState adds 0 and gives 24, while velocity 45
        // gives 26.
        return baseAmount + stats.velocity / 20;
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
        stats.xCursor = ACTION_MOVE;
        stats.timer = 124;
        stats.step = 88;
        stats.keyScale = DIR_RIGHT;
        stats.delayCount = 0;
        stats.caseFlag = 0;
        stats.wave = 0;
        stats.longFlag = 1;
        stats.attack = 1;
        stats.doFlag = 1;
        stats.velocity = 1;
        stats.echo = 1;
        stats.amplitude = 1;
        stats.nullFlag = 1;
        stats.charIndex = 1;
        stats.quality = 0;
        stats.channel = 0;
        // 18 * 8 * 20 = 2880.
        stats.offset = cellSize * 8 * 20;
        // newFlag and hitCount both start at 1, the first values advanceChapter steps from.
        stats.newFlag = 1;
        stats.hitCount = 1;
        // longFlag is already 1, so this is 99 + 1 - 0 = 100. It must stay after longFlag is set.
        stats.hold = 99 + stats.longFlag - (stats.longFlag / 3);
        int i;
        for (i = 0; i < 64; i++) {
            stats.mixBuf[i] = 0;
        }
        stats.byteFlag = 0;
        for (i = 0; i < 20; i++) {
            stats.glideBuf[i] = -1;
        }
        stats.gotoFlag = 10;
        stats.yRate = 0;
        // Clears every cell before the loop below fills cells 0..8, so the order matters. Apart
        // from cell 9, cells from 10 up keep pos -1.
        for (i = 0; i < nodeCount; i++) {
            stats.cells[i].pos = -1;
            stats.cells[i].count = 0;
            stats.forBuf[i] = -1;
        }
        for (i = 0; i < 4; i++) {
            stats.shortCells[i].pos = -1;
            stats.shortCells[i].count = 0;
        }
        for (i = 0; i < 5; i++) {
            stats.jitterBuf[i] = 1;
        }
        for (i = 0; i < 170; i++) {
            stats.elseBuf[i] = 0;
        }
        // Cells 0..8 get pos 0, 5, ..., 40 and count 10.
        for (i = 0; i < 9; i++) {
            stats.cells[i].pos = (short) (i * 5);
            stats.cells[i].count = 10;
        }
        stats.cells[9].pos = 170;
        stats.cells[9].count = 3;
        stats.shortCells[0].pos = 180;
        stats.shortCells[0].count = 1;
        stats.shortCells[1].pos = 182;
        stats.shortCells[1].count = 1;
        stats.shortCells[2].pos = 181;
        stats.shortCells[2].count = 1;
        stats.elseBuf[0] = 2;
        stats.elseBuf[1] = 2;
        stats.elseBuf[2] = 2;
        // Adds to the values set above, so doFlag ends at 15 and velocity, echo, amplitude and
        // nullFlag end at 6.
        stats.doFlag += 14;
        stats.velocity += 5;
        stats.echo += 5;
        stats.amplitude += 5;
        stats.nullFlag += 5;
    }

    void updateEvents() {
        // This countdown runs whether or not the frame is paused. At 0 it resets the level 1 or
        // level 2 choice and moves the script on one frame.
        if (phase == eventCheck15 || phase == PHASE_PLAYER) {
            if (actionDelay > 0) {
                actionDelay--;
            } else {
                if (level == 1) {
                    blinkCounter = 0;
                } else if (level == 2) {
                    cursorPos = 0;
                }
                paused = false;
                eventIndex2++;
            }
        }
        // Only one frame is read per call. A frame whose opcode matches no branch here leaves
        // paused false and is read again every tick. For eventCheck15, the countdown above is what
        // moves past it.
        if (!paused) {
            phase = frames[eventIndex2].frameIndex;
            if (phase == eventDialog) {
                portraitRight = null;
                portraitLeft = null;
                // frameCount 0 shows Hero images counter + 4 and + 8, and 1 to 8 show illust n and
                // n + 9. A frameCount of 9 or more leaves both portraits null.
                if (frames[eventIndex2].frameCount < 9) {
                    if (frames[eventIndex2].frameCount == 0) {
                        portraitLeft = loadNumberedImage("Hero", stats.counter + 4);
                        portraitRight = loadNumberedImage("Hero", stats.counter + 8);
                    } else {
                        portraitLeft = loadNumberedImage("illust", frames[eventIndex2].frameCount);
                        portraitRight = loadNumberedImage("illust", frames[eventIndex2].frameCount + 9);
                    }
                }
                paused = true;
                bonusState = 0;
            } else if (phase == PHASE_PLAYER) {
                level = frames[eventIndex2].cells[0];
                actionDelay = 40;
                paused = true;
                if (level == 5) {
                    tracks[0].looping = ACTION_BUSY;
                    tracks[0].volume = blinkCounter;
                    tracks[0].soundNames = cursorPos;
                    tracks[0].player = 40;
                    tracks[0].ready = 40;
                } else if (level == 6) {
                    tracks[0].looping = PHASE_ALT;
                    tracks[0].ready = 20;
                    actionDelay = 20;
                } else if (level == 11) {
                    units[1].elseFlag = zeroOffset;
                    units[1].mode = MIN_UNITS;
                    units[1].intFlag = 20;
                    units[1].doFlag = 0;
                    units[1].longFlag = 0;
                    units[1].caseFlag = randomRange(initialState.rangeBase, initialState.gotoFlag);
                    units[1].byteFlag = 0;
                    units[1].gotoFlag = 0;
                    units[1].nullFlag = units[0].caseFlag;
                    units[1].ifFlag[0] = nextRandom(3);
                    units[1].newFlag[0] = 1 + nextRandom(3);
                    units[1].charFlag[0] = units[1].caseFlag;
                    actionDelay = 10;
                    activeIndex = 1;
                } else if (level == 15) {
                    actionDelay = 10;
                    // Uses the 10 just stored, so the unit's caseFlag and charFlag[0] both start
                    // at 10.
                    units[actionLeft].caseFlag = actionDelay;
                    units[actionLeft].charFlag[0] = actionDelay;
                } else if (level == 19) {
                    tracks[4].looping = ACTION_BUSY;
                    tracks[4].soundNames = tracks[1].soundNames;
                    // actionDelay is still 40 at this point, so track 4 gets player and ready of
                    // 40.
                    tracks[4].player = actionDelay;
                    tracks[4].ready = tracks[4].player;
                } else if (level == 21) {
                    actionKind = 0;
                    activeIndex = 1;
                    actionLeft = 4;
                } else if (level == 22) {
                    actionKind = 1;
                    activeIndex = 4;
                    actionLeft = 4;
                } else if (level == 25) {
                    units[1].elseFlag = nextRandom(16);
                    units[1].mode = MIN_UNITS;
                    units[1].caseFlag = randomRange(initialState.rangeBase, initialState.gotoFlag);
                    units[1].charFlag[0] = units[1].caseFlag;
                    units[1].intFlag = units[1].caseFlag / 4;
                    units[1].doFlag = 0;
                    units[1].forFlag = NO_UNITS;
                    units[1].ifFlag[0] = nextRandom(3);
                    units[1].newFlag[0] = 1 + nextRandom(3);
                    activeIndex = 1;
                }
            } else if (phase == eventChoice16) {
                // Sets flags and moves on without pausing, so the next frame is read on the
                // following call.
                flags = frames[eventIndex2].cells[0];
                eventIndex2++;
            } else if (phase == eventWait13) {
                paused = true;
                bonusState = 0;
            } else if (phase == eventScript17) {
                paused = true;
                levelChanged = false;
                int i;
                // Argument 14 returns before anything is reset, so tracks, units and enemies carry
                // over from the previous frame. This call also skips the dispatch and blink
                // countdown below. Later ticks, with paused set, run clearSelection for it.
                if (frames[eventIndex2].cells[0] == 14) {
                    return;
                }
                for (i = 0; i < 9; i++) {
                    tracks[i].looping = PHASE_OFF;
                }
                for (i = 0; i < 9; i++) {
                    units[i].mode = STATE_IDLE;
                }
                for (i = 0; i < 30; i++) {
                    enemies[i].state = 0;
                }
                if (frames[eventIndex2].cells[0] == 8 || frames[eventIndex2].cells[0] == 9) {
                    baseCost = initialState.rangeTop;
                    cursorY = 0;
                    for (i = 0; i < 9; i++) {
                        tracks[i].looping = ACTION_BUSY;
                        tracks[i].ready = nextRandom(30);
                        tracks[i].soundTypes = 5;
                    }
                    for (i = 0; i < 3; i++) {
                        hitsRight[i] = 0;
                        goldCounts[i] = 0;
                    }
                }
                // Argument 9 is also in the 8/9 branch above, so it gets both the track setup and
                // this unit setup.
                if (frames[eventIndex2].cells[0] == 2 || frames[eventIndex2].cells[0] == 3 ||
                        frames[eventIndex2].cells[0] == 6 || frames[eventIndex2].cells[0] == 9 ||
                        frames[eventIndex2].cells[0] == 10) {
                    units[1].elseFlag = 0;
                    units[1].mode = SIDE_ALLY;
                    units[1].intFlag = 20;
                    units[1].doFlag = 0;
                    units[1].longFlag = 0;
                    units[1].caseFlag = randomRange(initialState.rangeBase, initialState.gotoFlag);
                    units[1].tryFlag = 0;
                    // Difficulty 1 or 4 gives forFlag NO_UNITS, a newFlag[0] one higher, and
                    // charFlag[0] equal to caseFlag. Other difficulties give forFlag 1 and a
                    // charFlag[0] of 1.
                    if (difficulty == 1 || difficulty == 4) {
                        units[1].forFlag = NO_UNITS;
                    } else {
                        units[1].forFlag = 1;
                    }
                    units[1].byteFlag = 0;
                    units[1].gotoFlag = 0;
                    units[1].nullFlag = units[1].caseFlag;
                    units[1].ifFlag[0] = nextRandom(3);
                    units[1].newFlag[0] = nextRandom(3);
                    if (difficulty == 1 || difficulty == 4) {
                        units[1].newFlag[0]++;
                        units[1].charFlag[0] = units[1].caseFlag;
                    } else {
                        units[1].charFlag[0] = 1;
                    }
                    units[1].charFlag[1] = 0;
                    setPaused(timerTwelve, false);
                } else if (frames[eventIndex2].cells[0] == 4) {
                    units[actionLeft].mode = MIN_UNITS;
                    units[actionLeft].forFlag = LEVEL_SEED;
                    units[actionLeft].voidFlag[0] = nextRandom(3);
                    units[actionLeft].caseFlag = randomRange(initialState.rangeBase, initialState.gotoFlag) / 2;
                    units[actionLeft].charFlag[0] = units[actionLeft].caseFlag;
                    units[actionLeft].intFlag = units[actionLeft].caseFlag / 4;
                } else if (frames[eventIndex2].cells[0] == 7 || frames[eventIndex2].cells[0] == 12) {
                    enemies[4].timer = nextRandom(16);
                    enemies[4].state = ACTION_PAUSE;
                    enemies[4].duration = randomRange(initialState.rangeBase, initialState.gotoFlag);
                    enemies[4].phase = enemies[4].duration;
                    // Example: rangeTop 330 and doFlag 30 give span 10, and a kind of 20 then
                    // gives hp 200. Integer division drops any remainder below 30.
                    int span = (initialState.rangeTop - initialState.doFlag) / 30;
                    enemies[4].kind = randomRange(10, 30);
                    enemies[4].hp = enemies[4].kind * span;
                    enemies[4].target = 1;
                    enemies[4].column = nextRandom(5);
                    enemies[4].delay = 0;
                    setPaused(timerTwelve, false);
                } else if (frames[eventIndex2].cells[0] == 11) {
                    // Copies fields of units[1] that an earlier frame set. The loop above reset
                    // only its mode, so its other fields still hold those values.
                    enemies[1].state = ACTION_BUSY;
                    enemies[1].timer = units[1].elseFlag;
                    enemies[1].kind = 0;
                    enemies[1].hp = 100;
                    enemies[1].target = initialState.doFlag;
                    enemies[1].row = units[1].newFlag[0];
                    enemies[1].column = units[1].ifFlag[0];
                    enemies[1].delay = 0;
                }
            }
        }
        if (phase == eventScript17) {
            if (frames[eventIndex2].cells[0] == 1) {
                updateActors();
            } else if (frames[eventIndex2].cells[0] == 2) {
                updateAttack();
            } else if (frames[eventIndex2].cells[0] == 3 || frames[eventIndex2].cells[0] == 14) {
                clearSelection();
            } else if (frames[eventIndex2].cells[0] == 4) {
                updateAgents();
            } else if (frames[eventIndex2].cells[0] == 5 || frames[eventIndex2].cells[0] == 6) {
                tick2();
            } else if (frames[eventIndex2].cells[0] == 7 || frames[eventIndex2].cells[0] == 12) {
                updateUnit();
            } else if (frames[eventIndex2].cells[0] == 8) {
                updateTracks();
            } else if (frames[eventIndex2].cells[0] == 9) {
                updateTracksAndAgent();
            } else if (frames[eventIndex2].cells[0] == 10) {
                updateAlert();
            } else if (frames[eventIndex2].cells[0] == 11) {
                updateUnitOne();
            }
        } else if (phase == PHASE_PLAYER) {
            if (level == 5 || level == 6) {
                if (tracks[0].ready > 0) {
                    tracks[0].ready--;
                }
            } else if (level == 15) {
                if (units[actionLeft].charFlag[0] > 0) {
                    units[actionLeft].charFlag[0]--;
                }
                // When the countdown reaches 0, the unit is re-rolled with the same setup as
                // script argument 4. This repeats for as long as level 15 stays current.
                if (units[actionLeft].charFlag[0] == 0) {
                    units[actionLeft].mode = MIN_UNITS;
                    units[actionLeft].forFlag = LEVEL_SEED;
                    units[actionLeft].voidFlag[0] = nextRandom(3);
                    units[actionLeft].caseFlag = randomRange(initialState.rangeBase, initialState.gotoFlag) / 2;
                    units[actionLeft].charFlag[0] = units[actionLeft].caseFlag;
                    units[actionLeft].intFlag = units[actionLeft].caseFlag / 4;
                }
            } else if (level == 19) {
                if (tracks[4].ready > 0) {
                    tracks[4].ready--;
                }
            } else if ((level == 21 || level == 22)) {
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
        if (phase == eventDialog && nextBlink == 0) {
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
    void updateActors() {
        for (int i = 0; i < 3; i++) {
            if (tracks[i].looping != PHASE_OFF) {
                if (tracks[i].ready == 0) {
                    if (tracks[i].looping == ACTION_BUSY) {
                        tracks[i].looping = PHASE_ALT;
                        tracks[i].ready = 10;
                    } else if (tracks[i].looping == PHASE_ALT) {
                        tracks[i].looping = ACTION_DEFEND;
                        tracks[i].ready = 11;
                        setPaused(MSG_ERROR, false);
                    } else if (tracks[i].looping == ACTION_DEFEND) {
                        tracks[i].looping = PHASE_OFF;
                        eventIndex2++;
                        paused = false;
                        levelChanged = true;
                    } else if (tracks[i].looping == ACTION_RETREAT) {
                        // ACTION_RETREAT stays set, so every tick this track is checked with ready
                        // 0 it skips two more frames. Each finishing track advances eventIndex2 on
                        // its own, so two in one tick move it twice.
                        eventIndex2 += 2;
                        paused = false;
                    }
                }
                if (tracks[i].looping == ACTION_BUSY && !soundMuted) {
                    setPaused(MSG_LEVEL, true);
                }
                if (tracks[i].ready > 0) {
                    tracks[i].ready--;
                }
            }
        }
    }

    /**
     * Uses the same track cycle as updateActors, but a finishing track does not move the script;
     * the scene ends through units[1].
     */
    void updateAttack() {
        for (int i = 0; i < 3; i++) {
            if (tracks[i].looping != PHASE_OFF) {
                if (tracks[i].ready == 0) {
                    if (tracks[i].looping == ACTION_BUSY) {
                        tracks[i].looping = PHASE_ALT;
                        tracks[i].ready = 10;
                    } else if (tracks[i].looping == PHASE_ALT) {
                        tracks[i].looping = ACTION_DEFEND;
                        tracks[i].ready = 11;
                        setPaused(MSG_ERROR, false);
                    } else if (tracks[i].looping == ACTION_DEFEND) {
                        tracks[i].looping = PHASE_OFF;
                    }
                }
                if (tracks[i].looping == ACTION_BUSY && !soundMuted) {
                    setPaused(MSG_LEVEL, true);
                }
                if (tracks[i].ready > 0) {
                    tracks[i].ready--;
                }
            }
        }
        if (units[1].intFlag == 0) {
            if (units[1].mode == SIDE_ALLY) {
                units[1].mode = MIN_UNITS;
                // Each of stages 2 to 5 lasts caseFlag / 4 ticks. A caseFlag of 40 gives 10 ticks
                // each. A caseFlag under 4 gives 0, so the stage passes on the next call.
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == MIN_UNITS) {
                units[1].mode = SIDE_NEUTRAL;
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == SIDE_NEUTRAL) {
                units[1].mode = STATE_COOLDOWN;
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == STATE_COOLDOWN) {
                units[1].mode = MAX_UNITS;
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == MAX_UNITS) {
                // intFlag 21 drops to 20 at the end of this same call, so the check for 18 below
                // fires two ticks after the unit dies.
                units[1].mode = STATE_DEAD;
                units[1].intFlag = 21;
            } else if (units[1].mode >= STATE_HIT) {
                if (units[1].mode == STATE_HIT) {
                    eventIndex2 += 2;
                    paused = false;
                } else if (units[1].mode == STATE_DEAD) {
                    eventIndex2++;
                    paused = false;
                    levelChanged = true;
                }
                units[1].mode = STATE_IDLE;
            }
        }
        if (units[1].intFlag > 0) {
            units[1].intFlag--;
        }
        // nullFlag counts down only during stages 2 to 5.
        if (units[1].mode >= MIN_UNITS && units[1].mode <= MAX_UNITS && units[1].nullFlag > 0) {
            units[1].nullFlag--;
        }
        if (units[1].mode == STATE_HIT && units[1].intFlag == 18) {
            // && binds tighter than ||, so this reads as elseFlag within 4..8, or exactly 11.
            // LIMIT_SHORT and PHASE_ENEMY both hold 30 as declared, so both branches now pass the
            // same value.
            if (units[1].elseFlag >= KIND_SMALL && units[1].elseFlag <= KIND_LARGE || units[1].elseFlag == KIND_TANK) {
                setPaused(LIMIT_SHORT, false);
            } else {
                setPaused(PHASE_ENEMY, false);
            }
        } else if (units[1].mode == STATE_DEAD && units[1].intFlag == 18) {
            vibrate(500);
            setPaused(SOUND_BOOM, false);
        }
    }

    void clearSelection() {
        if (units[1].intFlag == 0) {
            if (units[1].mode == SIDE_ALLY) {
                units[1].mode = MIN_UNITS;
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == MIN_UNITS) {
                units[1].mode = SIDE_NEUTRAL;
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == SIDE_NEUTRAL) {
                units[1].mode = STATE_COOLDOWN;
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == STATE_COOLDOWN) {
                units[1].mode = MAX_UNITS;
                units[1].intFlag = units[1].caseFlag / 4;
            } else if (units[1].mode == MAX_UNITS) {
                // flags-- on an odd value clears bit 0. When activeIndex is 1, this drops a guess
                // still pending at the end of the last stage, so the check below cannot run.
                if ((flags & 1) > 0 && activeIndex == 1) {
                    flags--;
                }
                units[1].mode = STATE_DEAD;
                // intFlag 20 drops to 19 in this call, so the check for 18 below fires on the next
                // tick. updateAttack uses 21 and fires one tick later.
                units[1].intFlag = 20;
            } else if (units[1].mode >= STATE_HIT) {
                if (units[1].mode == STATE_HIT) {
                    eventIndex2 += 2;
                    paused = false;
                } else if (units[1].mode == STATE_DEAD) {
                    eventIndex2++;
                    paused = false;
                    levelChanged = true;
                }
                units[1].mode = STATE_IDLE;
            }
        }
        if (units[1].intFlag > 0) {
            units[1].intFlag--;
        }
        if (units[1].mode >= MIN_UNITS && units[1].mode <= MAX_UNITS && units[1].nullFlag > 0) {
            units[1].nullFlag--;
        }
        if (units[1].mode > SIDE_ALLY && units[1].charFlag[0] > 0) {
            units[1].charFlag[0]--;
        }
        if (units[1].mode == STATE_HIT && units[1].intFlag == 18) {
            setPaused(PHASE_ENEMY, false);
        } else if (units[1].mode == STATE_DEAD && units[1].intFlag == 18) {
            vibrate(500);
            setPaused(SOUND_BOOM, false);
        }
        // a pending guess is checked once the delay has run out
        if ((flags & 1) != 0) {
            if (actionDelay > 0) {
                actionDelay--;
            }
            if (cursorPos >= 0 && blinkCounter >= 0 && actionDelay == 0) {
                // Bit 0 is known to be set here, so the decrement clears just that bit.
                flags--;
                // newFlag[0] is compared with blinkCounter + 1, so a blinkCounter of 0 matches a
                // newFlag[0] of 1. A match skips two frames, and a miss puts the unit straight
                // into DEAD.
                if (units[1].ifFlag[0] == cursorPos && units[1].newFlag[0] == blinkCounter + 1) {
                    units[1].forFlag = ROLE_GUARD;
                    eventIndex2 += 2;
                    paused = false;
                } else {
                    units[1].mode = STATE_DEAD;
                    units[1].intFlag = 20;
                }
            }
        }
    }
}
