import javax.microedition.lcdui.Canvas;

/**
 * Game screen state and the per-tick updaters for units, tracks, sprites and enemies. When a
 * sequence ends, an updater advances eventIndex2 by 1 or 2 and clears paused.
 */
class GameCanvas extends Canvas implements Runnable {
int tickLimit = 341;
byte itemSlots = 16;
byte slotLimit = 18;
    public static final byte MODE_MENU = 1;
    public static final byte MODE_PLAY = 7;
    public static final byte MODE_SCORE = 17;
    public static final byte MODE_ABOUT = 20;
    public static final byte MODE_HELP = 33;

    // directions used by findTurn
    byte DIR_RIGHT = 0;
    byte DIR_UP = 1;
    byte DIR_LEFT = 2;
    byte DIR_DOWN = 3;
    // unit kinds
    byte KIND_SMALL = 4;
    byte KIND_LARGE = 8;
    byte KIND_HEAVY = 9;
    byte KIND_TANK = 11;
    byte KIND_BOSS = 15;
    // unit states
    byte STATE_IDLE = 0;
    /**
     * MIN_UNITS to MAX_UNITS also serve as unit stages 2 to 5. A unit runs spawn (10) or 1, then 2
     * to 5, then dead (9) or hit (6), then idle (0).
     */
    byte SIDE_ALLY = 1;
    byte MIN_UNITS = 2;
    byte SIDE_NEUTRAL = 3;
    byte STATE_COOLDOWN = 4;
    byte MAX_UNITS = 5;
    byte STATE_HIT = 6;
    byte STATE_DEAD = 9;
    byte STATE_SPAWN = 10;
    // track, sprite and enemy phases
    byte PHASE_OFF = 0;
    byte ACTION_ACTIVE = 1;
    byte PHASE_END2 = 2;
    byte ACTION_PAUSE = 3;
    byte ACTION_BUSY = 4;
    byte PHASE_ALT = 5;
    byte ACTION_ATTACK = 6;
    byte ACTION_RETREAT = 7;
    byte ACTION_DEFEND = 9;
    byte ACTION_DONE = 10;
    byte LEVEL_SEED = 3;
    // sound ids
    byte SMALL_BULLET_FIRE = 30;
    byte ENEMY_BULLET_FIRE = 30;
    byte ELECTRONIC_BOOM = 9;
    byte SHOT_SOUND = 11;
    byte WARNING_SOUND = 15;
    byte DEFENTED = 18;
    byte SOUND_OF_LAND = 19;
    byte CHARGE = 20;
    byte ALARMING_LOW = 26;
    byte ALARMING_HIGH = 27;
    byte ENGINE = 31;
    byte FINISH_SOUND = 33;

    // tile map, one byte per 16x16 cell
    byte[] buffer;
    int mapWidthPx;
    int mapHeightPx;
    short mapCols;
    short mapRows;
    int eventIndex2 = 0;
    boolean paused;
/**
 * eventIndex2 indexes this array, and the shown code only ever increases it.
 */
Frame[] frames = new Frame[64];

    int blinkCounter;
    int cursorPos;
    int fireCooldown;
    int activeCount;
    int flags;
    int activeIndex;
    int actionDelay;
int[] goldCounts = new int[3];
int[] hitsRight = new int[3];
int actionLeft;
int bonus;
    int[] bonusSlots = new int[3];
    short buyTimer;
    boolean levelChanged;
    int[] laneLoad = new int[3];
    SynthState initialState = new SynthState();
    /**
     * tick2 drives units 0 to 2. updateAgents treats units 0 to 5 and 6 to 8 as the owners of flag
     * bits 1 and 2.
     */
    ResetFlags[] units = new ResetFlags[9];
    /**
     * updateTracks uses tracks 0 to 2, and tick2 uses tracks 3 to 5.
     */
    SoundPlayer[] tracks = new SoundPlayer[9];
    Enemy[] enemies = new Enemy[30];
    /**
     * Field initialisers run in order, so this array takes itemSlots' value of 16. Changing
     * itemSlots later does not resize it.
     */
    Cannon[] sprites = new Cannon[itemSlots];
    int actionCount = 0;

    void updateAgents() {
        for (int idx = 0; idx < 9; idx++) {
            if (units[idx].mode != STATE_IDLE)
            {
                // advance the unit to its next state once its timer runs out
                if (units[idx].intFlag == 0) {
                    if (units[idx].mode == STATE_SPAWN) {
                        units[idx].mode = MIN_UNITS;
                        units[idx].forFlag = LEVEL_SEED;
                        units[idx].slotRolls[0] = nextRandom(3);
                        units[idx].caseFlag = randomRange(initialState.forBuf, initialState.gotoFlag) / 2;
                        units[idx].charFlag[0] = units[idx].caseFlag;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    } else
                    if (units[idx].mode == SIDE_ALLY) {
                        units[idx].mode = MIN_UNITS;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    } else
                    if (units[idx].mode == MIN_UNITS) {
                        units[idx].mode = SIDE_NEUTRAL;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    } else
                    if (units[idx].mode == SIDE_NEUTRAL) {
                        units[idx].mode = STATE_COOLDOWN;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    } else
                    if (units[idx].mode == STATE_COOLDOWN) {
                        units[idx].mode = MAX_UNITS;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    } else
                    if (units[idx].mode == MAX_UNITS) {
                        // When a unit's last stage runs out, it drops the pending choice it owns.
                        // Units 0 to 5 own bit 1 through activeIndex, and units 6 to 8 own bit 2
                        // through actionLeft. Clearing bit 2 stops the block at the end of this
                        // method from resolving that choice.
                        if ((idx < 6) && ((flags & 1) > 0) && (activeIndex == idx)) {
                            flags -= 1;
                        } else if ((idx >= 6) && ((flags & 2) > 0) && (actionLeft == idx)) {
                            flags -= 2;
                        }
                        units[idx].mode = STATE_DEAD;
                        units[idx].intFlag = 20;
                    } else if (units[idx].mode >= STATE_HIT) {
                        if (units[idx].mode == STATE_HIT) {
                            eventIndex2 += 2;
                            paused = false;
                        } else if (units[idx].mode == STATE_DEAD) {
                            eventIndex2 += 1;
                            paused = false;
                            levelChanged = true;
                        }
                        units[idx].mode = STATE_IDLE;
                    }
                }
                if (units[idx].intFlag > 0) {
                    units[idx].intFlag--;
                }
                if ((units[idx].mode >= MIN_UNITS && units[idx].mode <= MAX_UNITS) && (units[idx].nullFlag > 0)) {
                    units[idx].nullFlag--;
                }
                if ((units[idx].mode > SIDE_ALLY) && (units[idx].charFlag[0] > 0)) {
                    units[idx].charFlag[0]--;
                }

                // A new hit or dead state starts at 20 and is already 19 after this call, so the
                // sound at 18 plays on the next tick.
                if (units[idx].mode == STATE_HIT && units[idx].intFlag == 18) {
                    setPaused(ENEMY_BULLET_FIRE, false);
                } else if (units[idx].mode == STATE_DEAD && units[idx].intFlag == 18) {
                    onSelect(500);
                    setPaused(ELECTRONIC_BOOM, false);
                }
            }
        }
        // resolve the pending choice once its delay has elapsed
        if ((flags & 2) != 0) {
            if (actionDelay > 0) actionDelay--;
            // The choice resolves only when the delay has run out and fireCooldown is not
            // negative. A negative fireCooldown keeps bit 2 set and the choice open.
            if (fireCooldown >= 0 && actionDelay == 0) {
                flags -= 2;
                // A match with the rolled slotRolls[0] sends the unit to the hit state, which ends
                // with eventIndex2 +2. Any other value sends it to dead, which ends with +1 and
                // levelChanged.
                if (units[actionLeft].slotRolls[0] == fireCooldown) {
                    units[actionLeft].mode = STATE_HIT;
                    units[actionLeft].intFlag = 20;
                } else {
                    units[actionLeft].mode = STATE_DEAD;
                    units[actionLeft].intFlag = 20;
                }
            }
        }

    }

    void tick2() {
        // launch the next waiting sprite
        if(buyTimer==0){
            for (int idx=0;idx<itemSlots;idx++){
                if(sprites[actionCount].state==ACTION_PAUSE){
                    sprites[actionCount].state=ACTION_BUSY;
                    actionCount++;
                    if(actionCount>=itemSlots)actionCount=0;
                    // buyTimer is decremented later in this same call, so 80 here puts the next
                    // launch 80 ticks away.
                    buyTimer=80;
                    break;
                }
                actionCount++;
                if(actionCount>=itemSlots)actionCount=0;
            }
        }
        for (int idx=0;idx<itemSlots;idx++){
            if(sprites[idx].state==ACTION_BUSY){
                // A busy sprite steps angle by 2 from 0 to 248, which takes 124 ticks. It then
                // waits again with angle reset to 0.
                if (sprites[idx].angle < 248) sprites[idx].angle += 2;
                else {
                    sprites[idx].state = ACTION_PAUSE;
                    sprites[idx].angle = 0;
                }
            }
            else if(sprites[idx].state==PHASE_END2){
                // progress grows by 16 per tick, so a sprite starting at 0 resolves on the fourth
                // tick (0, 16, 32, 48).
                if(sprites[idx].progress>=48){
                    // Landing on its own slot adds the payload to hitsRight. Landing elsewhere
                    // marks the target slot in bonusSlots for 10 ticks. In both cases the payload
                    // is taken off the owner's laneLoad.
                    if(sprites[idx].targetSlot ==sprites[idx].ownerSlot)
                    {
                        hitsRight[sprites[idx].ownerSlot]+= sprites[idx].payload;
                        setPaused(CHARGE, false);
                    }
                    else{
                        bonusSlots[sprites[idx].targetSlot] = 10;
                        setPaused(DEFENTED, false);
                    }
                    laneLoad[sprites[idx].ownerSlot]-= sprites[idx].payload;
                    sprites[idx].state=PHASE_OFF;
                    sprites[idx].payload =0;
                }
                else{
                    sprites[idx].progress+=16;
                }
            }

        }

        if(buyTimer>0)buyTimer--;

        updateEffects();

        for (int idx = 0; idx < 3; idx++) {
            if(bonusSlots[idx]>0) bonusSlots[idx]--;
            if(goldCounts[idx]>0) goldCounts[idx]--;
        }
        for (int idx = 0; idx < 3; idx++) {
            // Tracks 3 to 5 run busy, then alt for initialState.doFlag ticks, then defend for 11
            // ticks. Only the step into defend advances eventIndex2.
            if(tracks[idx+3].looping !=PHASE_OFF) {
                if (tracks[idx+3].ready == 0) {
                    if (tracks[idx+3].looping == ACTION_BUSY) {
                        tracks[idx+3].looping = PHASE_ALT;
                        tracks[idx+3].ready = initialState.doFlag;
                    }
                    else if (tracks[idx+3].looping == PHASE_ALT) {
                        tracks[idx+3].looping = ACTION_DEFEND;
                        tracks[idx+3].ready = 11;
                        eventIndex2 +=1;
                        levelChanged = true;
                        paused = false;
                        setPaused(ENGINE, false);
                    }
                    else if (tracks[idx+3].looping == ACTION_DEFEND) {
                        tracks[idx+3].looping =PHASE_OFF;
                    }
                }
                if(tracks[idx+3].ready >0)tracks[idx+3].ready--;
            }
        }
        // While the current frame's first cell is 5, the three units below are frozen: no stage
        // changes, no sounds.
        if (frames[eventIndex2].cells[0] == 5) {
            return;
        }
        for (int idx = 0; idx < 3; idx++) {
            if (units[idx].mode != STATE_IDLE)
            {
                // the boss swaps its two positions every 40 ticks
                if (units[idx].elseFlag ==KIND_BOSS){
                    // This is checked every tick, so the pairs swap on every tick that nullFlag
                    // sits on a multiple of 40, 0 included.
                    if(units[idx].nullFlag %40 ==0) {
                        int bytetemp = units[idx].ifFlag[0];
                        units[idx].ifFlag[0] = units[idx].ifFlag[1];
                        units[idx].ifFlag[1] = bytetemp;
                        bytetemp = units[idx].newFlag[0];
                        units[idx].newFlag[0] = units[idx].newFlag[1];
                        units[idx].newFlag[1] = bytetemp;
                    }
                }
		            if (units[idx].intFlag == 0) {
                    if (units[idx].mode == SIDE_ALLY) {
                        units[idx].mode = MIN_UNITS;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    }
                    else if (units[idx].mode == MIN_UNITS) {
                        units[idx].mode = SIDE_NEUTRAL;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    }
                    else if (units[idx].mode == SIDE_NEUTRAL) {
                        units[idx].mode = STATE_COOLDOWN;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    }
                    else if (units[idx].mode == STATE_COOLDOWN) {
                        units[idx].mode = MAX_UNITS;
                        units[idx].intFlag = units[idx].caseFlag / 4;
                    }
                    else if (units[idx].mode == MAX_UNITS) {
                        units[idx].mode = STATE_DEAD;
                        units[idx].intFlag = 20;
                    }
                    else if (units[idx].mode >= STATE_HIT) {
                        if (units[idx].mode == STATE_HIT) {
                            eventIndex2 += 2;
                            paused = false;
                        } else {

                            eventIndex2 += 1;
                            paused = false;
                            levelChanged = true;
                        }
                        units[idx].mode = STATE_IDLE;
                        // Of the unit updaters shown, only this one lowers activeCount when a unit
                        // goes idle.
                        activeCount--;
                    }
                }
                decayEntry(idx);

                if (units[idx].mode == STATE_HIT && units[idx].intFlag == 18) {
                    // SMALL_BULLET_FIRE and ENEMY_BULLET_FIRE both hold 30, so both branches
                    // request the same sound id.
                    if ((units[idx].elseFlag >= KIND_SMALL&& units[idx].elseFlag <= KIND_LARGE)
                            ||units[idx].elseFlag ==KIND_TANK) {
                        setPaused(SMALL_BULLET_FIRE, false);
                    } else {
                        setPaused(ENEMY_BULLET_FIRE, false);
                    }
                }
                else if (units[idx].mode == STATE_DEAD && units[idx].intFlag == 18) {
                    onSelect(500);
                    setPaused(ELECTRONIC_BOOM, false);
                }
            }
        }

    }

    void updateUnit(){
        if (enemies[4].action == ACTION_BUSY)
        {

                enemies[4].delay -= enemies[4].velocity;
                // This uses integer division, and span must not be zero. For example, delay -10,
                // position 3 and span 6 give -5, which is below -4. That switches the enemy to
                // defend for 20 ticks and keeps pos in velocity.
                int pos = (enemies[4].delay * enemies[4].position) / enemies[4].span;
                if (pos < -4) {
                    enemies[4].action = ACTION_DEFEND;
                    enemies[4].delay = 20;
                    enemies[4].velocity = pos;
                }
        }
        else if (enemies[4].action == ACTION_PAUSE)
        {
            if (enemies[4].delay > 0) enemies[4].delay--;
            if (enemies[4].delay == 0) {
                 enemies[4].action = ACTION_DEFEND;
                 enemies[4].delay = 20;
                 enemies[4].velocity = enemies[4].position;
            }

        }
        else if (enemies[4].action >= ACTION_ATTACK && enemies[4].action <= ACTION_DEFEND)
        {
            if (enemies[4].delay > 0) enemies[4].delay--;
            if (enemies[4].delay  == 0) {
                // Attack and retreat end with eventIndex2 +2. Defend, and action 8 (also inside
                // the range), end with +1 and levelChanged.
                if ((enemies[4].action  == ACTION_ATTACK) || (enemies[4].action  == ACTION_RETREAT))
                {
                    eventIndex2 += 2;
                    paused = false;
                } else {
                    eventIndex2++;
                    paused = false;
                    levelChanged = true;
                }
                enemies[4].action  = PHASE_OFF;
            }
        }
        // delay is decremented before this check, so a fresh 20 reaches 18 on the next tick.
        if(enemies[4].action==ACTION_ATTACK&&enemies[4].delay==18){
            setPaused(ENEMY_BULLET_FIRE,false);
        }
        else if(enemies[4].action==ACTION_DEFEND&&enemies[4].delay==18){
            onSelect(500);
            setPaused(ELECTRONIC_BOOM, false);
        }
    }

    void updateTracks() {
        for (int idx = 0; idx < 3; idx++) {
            if(tracks[idx].looping !=PHASE_OFF) {
                // While active, soundTypes rises each time ready is one above a multiple of
                // player, about once every player ticks, and player must not be zero. At 11 the
                // track ends with a 21-tick alarm, low when bonus is 0 and high otherwise.
                if ((tracks[idx].looping  == ACTION_ACTIVE) && ((tracks[idx].ready % tracks[idx].player) == 1)) {
                    tracks[idx].soundTypes++;
                    if (tracks[idx].soundTypes == 11) {
                        tracks[idx].looping = PHASE_END2;
                        tracks[idx].ready = 21;
                        if (bonus == 0)
                            setPaused(ALARMING_LOW, false);
                        else setPaused(ALARMING_HIGH, false);
                    }
                }
                if (tracks[idx].ready == 0) {
                    // Each time a busy track's timer runs out, it gives back one soundTypes and
                    // waits a fresh randomRange(40, 50). When soundTypes reaches 0, the track
                    // plays SOUND_OF_LAND and ends 21 ticks later.
                    if (tracks[idx].looping == ACTION_BUSY) {
                        tracks[idx].soundTypes--;
                        if (tracks[idx].soundTypes == 0) {
                            tracks[idx].looping = ACTION_DONE;
                            tracks[idx].ready = 21;
                            setPaused(SOUND_OF_LAND, false);
                        } else {
                            tracks[idx].player = randomRange(40, 50);
                            tracks[idx].ready = tracks[idx].player;
                        }
                    } else if (tracks[idx].looping == ACTION_ACTIVE) {
                        tracks[idx].looping = ACTION_BUSY;
                        tracks[idx].player = randomRange(40, 50);
                        tracks[idx].ready = tracks[idx].player;
                    } else if ((tracks[idx].looping == PHASE_END2) || (tracks[idx].looping == ACTION_DONE))
                    {
                        // Here each track that finishes advances eventIndex2 on its own.
                        eventIndex2++;
                        paused = false;
                        levelChanged = true;
                        tracks[idx].looping = PHASE_OFF;
                    }
                }
                if (tracks[idx].ready > 0) tracks[idx].ready--;
            }
        }
        if(actionLeft>0)actionLeft--;
    }

    void updateTracksAndAgent(){
        for (int idx = 0; idx < 3; idx++) {
            if(tracks[idx].looping !=PHASE_OFF) {
                if ((tracks[idx].looping  == ACTION_ACTIVE) && ((tracks[idx].ready % tracks[idx].player) == 1)) {
                    tracks[idx].soundTypes++;
                    if (tracks[idx].soundTypes == 11) {
                        tracks[idx].looping = PHASE_END2;
                        tracks[idx].ready = 21;
                        if (bonus == 0)
                            setPaused(ALARMING_LOW, false);
                        else setPaused(ALARMING_HIGH, false);
                    }
                }
                if (tracks[idx].ready == 0) {
                    if (tracks[idx].looping == ACTION_BUSY) {
                        tracks[idx].soundTypes--;
                        if (tracks[idx].soundTypes == 0) {
                            tracks[idx].looping = ACTION_DONE;
                            tracks[idx].ready = 21;
                            setPaused(SOUND_OF_LAND, false);
                        } else {
                            tracks[idx].player = randomRange(40, 50);
                            tracks[idx].ready = tracks[idx].player;
                        }
                    } else if (tracks[idx].looping == ACTION_ACTIVE) {
                        tracks[idx].looping = ACTION_BUSY;
                        tracks[idx].player = randomRange(40, 50);
                        tracks[idx].ready = tracks[idx].player;
                    } else if ((tracks[idx].looping == PHASE_END2) || (tracks[idx].looping == ACTION_DONE))
                    {
                        // Here finished tracks advance nothing by themselves. The event moves on
                        // further down, and only once all three are off.
                        tracks[idx].looping = PHASE_OFF;
                    }
                }
                if (tracks[idx].ready > 0) tracks[idx].ready--;
            }
        }
        if(units[1].intFlag==0) {
            if (units[1].mode == SIDE_ALLY) {
                units[1].mode = MIN_UNITS;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode== MIN_UNITS) {
                units[1].mode = SIDE_NEUTRAL;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode== SIDE_NEUTRAL) {
                units[1].mode = STATE_COOLDOWN;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode == STATE_COOLDOWN) {
                units[1].mode = MAX_UNITS;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode== MAX_UNITS) {
                // Dead starts at 21 here instead of 20, so the sound at 18 comes two ticks after
                // the change rather than one.
                units[1].mode = STATE_DEAD;
                units[1].intFlag = 21;
            }
            else if (units[1].mode >= STATE_HIT) {
                if (units[1].mode== STATE_HIT) {
                    eventIndex2 += 2;
                    paused = false;
                } else if (units[1].mode== STATE_DEAD) {
                    eventIndex2 += 1;
                    paused = false;
                    levelChanged = true;
                }
                units[1].mode = STATE_IDLE;
            }
        }
        if (units[1].intFlag > 0) {
            units[1].intFlag--;
        }
        if ((units[1].mode >= MIN_UNITS  && units[1].mode <= MAX_UNITS)&&(units[1].nullFlag>0)){
            units[1].nullFlag--;
        }
        if(units[1].mode == STATE_HIT&&units[1].intFlag==18)
        {
            if ((units[1].elseFlag >= KIND_SMALL
                    && units[1].elseFlag <= KIND_LARGE)||units[1].elseFlag ==KIND_TANK) {
                setPaused(SMALL_BULLET_FIRE, false);
            }
            else {
                setPaused(ENEMY_BULLET_FIRE, false);
            }
        }
        else if(units[1].mode==STATE_DEAD&&units[1].intFlag==18)
        {
            onSelect(500);
            setPaused(ELECTRONIC_BOOM, false);
        }

        // all three tracks finished
        if((tracks[0].looping ==PHASE_OFF)&&(tracks[1].looping ==PHASE_OFF)
                &&(tracks[2].looping ==PHASE_OFF)){
            // Nothing latches this test, so every call made while all three tracks stay off
            // advances eventIndex2 again.
            eventIndex2++;
            paused = false;
            levelChanged=true;
        }
        if(actionLeft>0)actionLeft--;
    }

    void updateAlert() {
        if(units[1].intFlag==0) {
            if (units[1].mode == SIDE_ALLY) {
                units[1].mode = MIN_UNITS;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode== MIN_UNITS) {
                units[1].mode = SIDE_NEUTRAL;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode== SIDE_NEUTRAL) {
                units[1].mode = STATE_COOLDOWN;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode == STATE_COOLDOWN) {
                units[1].mode = MAX_UNITS;
                units[1].intFlag = units[1].caseFlag / 4;
            } else
            if (units[1].mode== MAX_UNITS) {
                units[1].mode = STATE_DEAD;
                units[1].intFlag = 20;
                // If units[1] is the unit under choice, the whole flags word is cleared, not just
                // bit 1.
                if(activeIndex==1){
                    flags = 0;
                }
            }
            else if (units[1].mode >= STATE_HIT) {
                if (units[1].mode== STATE_HIT) {
                    eventIndex2 += 2;
                    paused = false;
                } else if (units[1].mode== STATE_DEAD) {
                    eventIndex2 += 1;
                    paused = false;
                    levelChanged = true;
                }
                units[1].mode = STATE_IDLE;
            }
        }
        // The sound check runs before the decrement, so a dead state started at 20 reaches the
        // sound two ticks later.
        if(units[1].mode==STATE_DEAD&&units[1].intFlag==18)
        {
            onSelect(500);
            setPaused(ELECTRONIC_BOOM, false);
        }
        if (units[1].intFlag > 0) {
            units[1].intFlag--;
        }
        if ((units[1].charFlag[0] > 0)) {
            units[1].charFlag[0]--;
        }
        // check the chosen cell once the delay has elapsed
        if(flags==1)
        {
            if(actionDelay>0)actionDelay--;
            if(cursorPos >=0&&blinkCounter >=0&&actionDelay==0){
                flags = 0;
                // blinkCounter is compared one below newFlag[0]. A match advances eventIndex2 by
                // 2. Any miss sends units[1] to dead, whatever activeIndex names.
                if(units[activeIndex].ifFlag[0]==cursorPos
                        &&units[activeIndex].newFlag[0]==blinkCounter +1){
                    eventIndex2 +=2;
                    paused = false;
                }
                else{
                    units[1].mode = STATE_DEAD;
                    units[1].intFlag = 20;
                }
            }
        }
    }

    void updateUnitOne(){
        if (enemies[1].action == ACTION_BUSY)
        {
          enemies[1].position += enemies[1].velocity;
            if (enemies[1].position > enemies[1].span) {
                // Overshooting span by 7 or more switches the enemy to defend for 10 ticks. A
                // smaller overshoot keeps it moving.
                if(abs(enemies[1].position -enemies[1].span)>=7){
                    enemies[1]. action=ACTION_DEFEND;
                    enemies[1].delay=10;
                }
            }
            // While moving, phase cycles 0, 1, 2, 3.
            enemies[1].phase++;
            if(enemies[1].phase>3)enemies[1].phase=0;
        }
        else if (enemies[1].action >= ACTION_ATTACK && enemies[1].action <= ACTION_DEFEND)
        {
            // delay is tested here but only decremented at the end of the method. As a result, the
            // sounds at delay 2 fire two ticks before the state ends.
            if (enemies[1].delay  == 0) {
                if ((enemies[1].action  == ACTION_ATTACK) || (enemies[1].action  == ACTION_RETREAT))
                {
                    eventIndex2 += 2;
                    paused = false;
                } else {
                    eventIndex2 ++;
                    paused = false;
                    levelChanged = true;
                }
                enemies[1].action  = PHASE_OFF;
            }
            if(enemies[1].action==ACTION_ATTACK&&enemies[1].delay==2){
                setPaused(ENEMY_BULLET_FIRE,false);
            }
            else if(enemies[1].action==ACTION_DEFEND&&enemies[1].delay==2){
                onSelect(500);
                setPaused(ELECTRONIC_BOOM, false);
            }
        }
        if(enemies[1].delay>0)enemies[1].delay--;
    }
    // true if the box centred at (ox, oy) with half sizes w, h lies inside the map on free cells
    boolean canMove(int ox, int oy, int w, int h)
    {
        byte[]m=new byte[mapCols*mapRows];
        m=buffer;
        // The box must keep one pixel clear of the far edges: ox + w may be at most mapWidthPx -
        // 1.
        if(ox-w<0||ox+w>(mapWidthPx-1)||oy-h<0||oy+h>(mapHeightPx-1)) {
            return false;
        }
        // Only the four corner cells are tested. With ox 40, oy 24, w 8 and h 8, these are columns
        // 2 and 3 of rows 1 and 2. Any cell value of 0 or less counts as free.
        int i1=((oy-h)/16*mapCols)+((ox-w)/16);
        int i2=((oy-h)/16*mapCols)+((ox+w)/16);
        int i3=((oy+h)/16*mapCols)+((ox-w)/16);
        int i4=((oy+h)/16*mapCols)+((ox+w)/16);
        if(m[i1]<=0&&m[i2]<=0&&m[i3]<=0&&m[i4]<=0)
        {
            return true;
        }
        else return false;
    }
    // returns a free direction across the current one, or -1
    int findTurn(int ox,int oy,int od){
        byte[]m=new byte[mapCols*mapRows];
        m=buffer;
        int iox,ioy;
        // The probe sits 8 ahead when moving sideways and 4 ahead when moving vertically, then is
        // divided by 16 into tile units.
        if(od==DIR_RIGHT)iox=(ox+8)/16;
        else if(od==DIR_LEFT)iox=(ox-8)/16;
        else iox=ox/16;
        if(od==DIR_UP)ioy=(oy-4)/16;
        else if(od==DIR_DOWN)ioy=(oy+4)/16;
        else ioy=oy/16;
        // Border tiles return -1, which also keeps the neighbour lookups below inside the buffer.
        // Integer division truncates toward zero, so a probe between -15 and -1 lands on tile 0
        // and is caught here.
        if(iox<=0||iox>=(mapCols-1)||ioy<=0||ioy>=(mapRows-1))
            return -1;
        if((od==DIR_RIGHT)||(od==DIR_LEFT)){
            // Only cells equal to 0 count as open here, unlike in canMove. Up is tried before
            // down, and left before right.
            if(m[(ioy-1)*mapCols+iox]==0)return DIR_UP;
            else if(m[(ioy+1)*mapCols+iox]==0)return DIR_DOWN;
            else return -1;
        }
        else {
            if(m[ioy*mapCols+(iox-1)]==0)return DIR_LEFT;
            else if(m[ioy*mapCols+(iox+1)]==0)return DIR_RIGHT;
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
    class Anchor {
        short dx;
        short dy;
        short dz;
    }

    class SaveData {
        int round;
        int cursorState;
        int day;
        int level;
        int reward;
        int coins;
        /**
         * counts[0] starts at 1, and all other entries start at 0.
         */
        int[] counts = {1,0,0,0,0,0,0};
        int[] histogram = new int[21];
    }

}
