import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreException;

class GameCanvas extends Canvas implements Runnable {
    Graphics gfx;
    int configValue = 341;
    byte lineHeight = 18;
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
    int screenWidth;
    int screenHeight;
    int viewX;
    int viewY;
    int confirmChoice;
    boolean active;
    boolean arrived;
    int cursor;
    int pageIndex;
    int scrollIndex;
    int step;
    int screen;
    int viewMode;
    int animTick;
    Image backgroundImage;
    int scrollX;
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
    Station[] stations = new Station[9];
    Target[] targets = new Target[30];
    Record stats = new Record();
    Image[] menuImages = new Image[8];
    int progressIndex;
    boolean returnToMenu;
    luxyryMildlet midlet;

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

    void keyServe(int keyCode) {
        // Keys are ignored for the first 60 ticks of a round.
        if (ticks < 60L) {
            return;
        }
        // Keys 1 to 3 pick at stations 0 to 2, but only once actionTimer has counted down, which
        // throttles repeated picks. The pick sound plays even when the station is in neither
        // state.
        if (keyCode >= 49 && keyCode <= 51 && actionTimer == 0) {
            int index = keyCode - 49;
            selected = index;
            actionType = 0;
            actionTimer = 4;
            if (stations[index].state == stateWaiting || stations[index].state == stateActive) {
                if (stations[index].state == stateWaiting) {
                    stations[index].state = stateActive;
                    // A waiting station is switched on with a fresh fill and timer, while an
                    // active one only gains more fill.
                    stations[index].fill = randomRange(40, 50);
                    stations[index].timer = randomRange(20, 30);
                } else {
                    stations[index].fill += randomRange(40, 50);
                }
            }
            playSound(soundPick, false);
        } else if (keyCode >= 52 && keyCode <= 54) {
            int index = keyCode - 52;
            if (stations[index].state == stateWaiting || stations[index].state == stateActive) {
                selected = index;
                actionType = 1;
                actionTimer = 4;
                // Serving with keys 4 to 6 needs stock below stockMax. Stock is then topped up by
                // levelData.refill, capped at stockMax.
                if (stock < stockMax) {
                    stock += levelData.refill;
                    if (stock > stockMax) {
                        stock = stockMax;
                    }
                    // Each serve uses one of the station's uses. When they run out, the station
                    // empties, its fill is forced to 21 and a miss is counted.
                    if (--stations[index].usesLeft <= 0) {
                        stations[index].state = stateEmpty;
                        stations[index].fill = 21;
                        registerMiss();
                    }
                    // The sound number is soundServe plus serveVariant, so serveVariant selects
                    // among consecutive sound ids starting at 23.
                    playSound(soundServe + serveVariant, false);
                } else {
                    playSound(soundFail, false);
                    vibrate(500);
                }
            }
        } else if (keyCode >= 55 && keyCode <= 57) {
            int index = keyCode - 55;
            if (stock > 0) {
                // pourSteps must not be zero. Each press uses 60 / pourSteps of stock, so with
                // pourSteps 4 a press costs 15 and four presses make one portion. Because of the
                // clamp below, the last press can cost less than the full share.
                stock -= 60 / pourSteps;
                if (stock < 0) {
                    stock = 0;
                }
                pourProgress[index]++;
                if (pourProgress[index] >= pourSteps) {
                    portions[index]++;
                    pourProgress[index] = 0;
                    stats.portionsMade++;
                }
                playSound(soundFill, false);
            } else {
                playSound(soundFail, false);
                vibrate(500);
            }
        } else if (keyCode != -3 && keyCode != -1 && keyCode != -4) {
            if (keyCode == -6) {
                pauseGame();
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
            if (orders[index].value >= orderFirstActive && orders[index].value <= orderLastActive) {
                for (int item = 0; item < orders[index].itemCount; item++) {
                    int kind = orders[index].itemKinds[item];
                    // Portions are shared across orders by item kind, so a kind must be 0 to 2. A
                    // short supply is used up and lowers itemNeeded, so an order can be filled
                    // over several presses.
                    if (portions[kind] > 0) {
                        if (portions[kind] >= orders[index].itemNeeded[item]) {
                            portions[kind] -= orders[index].itemNeeded[item];
                            orders[index].itemNeeded[item] = 0;
                        } else {
                            orders[index].itemNeeded[item] -= portions[kind];
                            portions[kind] = 0;
                        }
                    }
                }
                // Both slots are checked even when itemCount is 1. An unused slot therefore has to
                // hold 0, which reset() sets.
                if (orders[index].itemNeeded[0] == 0 && orders[index].itemNeeded[1] == 0) {
                    completeOrder(index);
                } else {
                    continueOrder(index);
                }
            }
        }
    }

    void keyMix(int keyCode) {
        if (ticks < 60L) {
            return;
        }
        if (keyCode >= 49 && keyCode <= 54) {
            int index = keyCode - 49;
            if (mixPhase == 1) {
                if (index < 3 && step == 0 && pickedItem == -1) {
                    pickedItem = index;
                    feedbackTimer = 2;
                    if (orders[selected].itemKinds[0] == index) {
                        resultFlags[0] = 0;
                        step = 1;
                    } else {
                        // A wrong item sets pickedAmount to 9 rather than -1. The amount step
                        // needs -1, and pickedItem is no longer -1, so this order accepts no
                        // further picks until mixPhase is reset.
                        pickedAmount = 9;
                        resultFlags[0] = 1;
                    }
                    // resultFlags[0] is 0 for right and 1 for wrong, so this plays sound 17 or 18.
                    // 18 is the same number as soundFail.
                    playSound(soundAnswer + resultFlags[0], false);
                } else if (index >= 3 && index < 6 && step == 1 && pickedAmount == -1) {
                    pickedAmount = index - 3;
                    feedbackTimer = 2;
                    step = 2;
                    // Keys 4 to 6 give pickedAmount 0 to 2, which matches stored amounts 1 to 3.
                    if (orders[selected].itemAmounts[0] == pickedAmount + 1) {
                        resultFlags[0] = 0;
                    } else {
                        resultFlags[0] = 1;
                    }
                    playSound(soundAnswer + resultFlags[0], false);
                }
            } else if (mixPhase == 0 && index < 3 && orders[index].itemCount == noItems && orders[index].value >= orderFirstActive && orders[index].value <= orderLastActive) {
                selected = index;
                pickedAmount = -1;
                pickedItem = -1;
                step = 0;
                mixPhase = 1;
                playSound(soundOpenOrder, false);
            }
        } else if (keyCode >= 55 && keyCode <= 57) {
            int index = keyCode - 55;
            if (targets[index].state == stateWaiting) {
                int distance = abs(targets[index].goal - targets[index].position);
                // Distance up to 2 is perfect and pays payRate / 3. Good pays payRate / 15.
                if (distance <= 2) {
                    targets[index].state = statePerfect;
                    targets[index].timer = 10;
                    stats.perfectCount++;
                    stats.earnings += levelData.payRate / 3;
                    satisfaction += 10;
                    if (satisfaction > satisfactionMax) {
                        satisfaction = satisfactionMax;
                    }
                    combo++;
                    comboBonus = 40;
                    if (targets[index].bonus == 1) {
                        stats.bonusPoints += 10;
                    }
                    // The score uses the level at the current location. For example, baseScore 20,
                    // level 3 and scoreBonus 0 give 20 + 10 + 0 = 30, and a good hit would give 10
                    // + 10 + 0 = 20.
                    stats.value += stats.baseScore + (player.levels[player.location] - 1) * 5 + stats.scoreBonus;
                } else if (distance > 2 && distance <= 4) {
                    targets[index].state = stateGood;
                    targets[index].timer = 10;
                    stats.goodCount++;
                    stats.earnings += levelData.payRate / 15;
                    satisfaction += 10;
                    if (satisfaction > satisfactionMax) {
                        satisfaction = satisfactionMax;
                    }
                    // bestCombo is updated before combo is cleared, otherwise the streak would be
                    // lost.
                    if (combo > stats.bestCombo) {
                        stats.bestCombo = combo;
                    }
                    combo = 0;
                    comboBonus = 0;
                    comboActive = false;
                    stats.value += stats.baseScore / 2 + (player.levels[player.location] - 1) * 5 + stats.scoreBonus;
                } else if (distance > 3 && distance <= 5) {
                    targets[index].state = stateBad;
                    targets[index].timer = 10;
                    stats.badCount++;
                    if (combo > stats.bestCombo) {
                        stats.bestCombo = combo;
                    }
                    combo = 0;
                    comboBonus = 0;
                    comboActive = false;
                } else {
                    targets[index].state = stateMiss;
                    targets[index].timer = 10;
                    stats.missCount++;
                    registerMiss();
                    if (combo > stats.bestCombo) {
                        stats.bestCombo = combo;
                    }
                    combo = 0;
                    comboBonus = 0;
                    comboActive = false;
                }
                playSound(soundTap, false);
            }
        } else if (keyCode == -6) {
            pauseGame();
        }
    }

    void keyTiming(int keyCode) {
        if (ticks < 60L) {
            return;
        }
        if (keyCode >= 49 && keyCode <= 57) {
            int index = keyCode - 49;
            if (targets[index].state == stateWaiting) {
                // Integer division truncates toward zero, so timer 7, position 3, goal 10 gives 21
                // / 10 = 2, a good hit. A goal of zero throws ArithmeticException.
                int offset = targets[index].timer * targets[index].position / targets[index].goal;
                targets[index].offset = offset;
                // Grades by offset: -1 to 1 is perfect, -3 to -2 and 2 to 3 is good, -5, -4 and 4
                // are bad, anything else is a miss. A position of exactly 5 turns what would be a
                // miss into bad, even with offset 5 or more.
                if (offset != 0 && offset != -1 && offset != 1) {
                    if (offset != -3 && offset != -2 && offset != 2 && offset != 3) {
                        if (offset != -4 && offset != -5 && offset != 4 && targets[index].position != 5) {
                            targets[index].state = stateMiss;
                            targets[index].timer = 20;
                            stats.missCount++;
                            registerMiss();
                            if (combo > stats.bestCombo) {
                                stats.bestCombo = combo;
                            }
                            combo = 0;
                            comboBonus = 0;
                            comboActive = false;
                        } else {
                            targets[index].state = stateBad;
                            targets[index].timer = 20;
                            stats.badCount++;
                            if (combo > stats.bestCombo) {
                                stats.bestCombo = combo;
                            }
                            combo = 0;
                            comboBonus = 0;
                            comboActive = false;
                        }
                    } else {
                        targets[index].state = stateGood;
                        targets[index].timer = 20;
                        stats.goodCount++;
                        stats.earnings += levelData.payRate / 15;
                        satisfaction += 10;
                        if (satisfaction > satisfactionMax) {
                            satisfaction = satisfactionMax;
                        }
                        if (combo > stats.bestCombo) {
                            stats.bestCombo = combo;
                        }
                        combo = 0;
                        comboBonus = 0;
                        comboActive = false;
                        stats.value += stats.baseScore / 2 + (player.levels[player.location] - 1) * 5 + stats.scoreBonus;
                    }
                } else {
                    targets[index].state = statePerfect;
                    targets[index].timer = 20;
                    stats.perfectCount++;
                    stats.earnings += levelData.payRate / 3;
                    satisfaction += 10;
                    if (satisfaction > satisfactionMax) {
                        satisfaction = satisfactionMax;
                    }
                    combo++;
                    comboBonus = 40;
                    if (targets[index].bonus == 1) {
                        stats.bonusPoints += 10;
                    }
                    stats.value += stats.baseScore + (player.levels[player.location] - 1) * 5 + stats.scoreBonus;
                }
                // Game type 5 has its own hit sound.
                if (gameType == 5) {
                    playSound(soundHitAlt, false);
                } else {
                    playSound(soundHit, false);
                }
            } else if (targets[index].state == stateReady) {
                targets[index].state = stateWaiting;
                targets[index].timer = targets[index].goal;
                targets[index].startPosition = targets[index].position;
                playSound(soundStart, false);
            }
        } else if (keyCode == -6) {
            pauseGame();
        }
    }

    void keyPauseMenu(int keyCode) {
        switch (keyCode) {
            case -7:
                // Leaving the pause menu, by soft key or by item 0, returns to screen 15 +
                // gameType. Menu music restarts only when the volume is above zero.
                screen = 15 + gameType;
                animTick = 0;
                if (saveData.soundVolume > 0) {
                    playMusic(soundMenu, true);
                }
                break;
            case -6:
            case -5:
            case 53:
                if (cursor == 0) {
                    screen = 15 + gameType;
                    animTick = 0;
                    if (saveData.soundVolume > 0) {
                        playMusic(soundMenu, true);
                    }
                    break;
                }
                if (cursor == 1) {
                    scrollIndex = 0;
                    rememberScreen(screen);
                    screen = 8;
                    break;
                }
                if (cursor == 2) {
                    pageIndex = 0;
                    rememberScreen(screen);
                    screen = 5;
                    break;
                }
                // Items 3 and 4 both lead to screen 73.
                screen = 73;
                break;
            case -2:
            case 56:
                // The cursor wraps over five items, 0 to 4. Keys 8 and 2 act like down and up.
                if (++cursor > 4) {
                    cursor = 0;
                }
                break;
            case -1:
            case 50:
                if (--cursor < 0) {
                    cursor = 4;
                }
                break;
            default:
                break;
        }
    }

    void keySelect(int keyCode) {
        // All input is ignored while answer feedback is still showing.
        if (feedbackTimer > 0) {
            return;
        }
        switch (keyCode) {
            case -5:
            case 53:
                // Confirm only acts in modePlay after 30 ticks. Images are reloaded even when the
                // cursor is not 0, in which case the screen stays.
                if (viewMode == modeChoose || viewMode != modePlay || ticks <= 30L) {
                    break;
                }
                releaseImages();
                menuImages = loadImages("Menu", menuImages);
                if (cursor == 0) {
                    cursor = 0;
                    animTick = 0;
                    screen = 14;
                }
                break;
            case -4:
            case 54:
                if (viewMode == modeChoose) {
                    // Game types 0 and 3 have four choices, 0 to 3. The others have three, 0 to 2.
                    if (gameType != 0 && gameType != 3) {
                        if (++cursor > 2) {
                            cursor = 0;
                        }
                        break;
                    }
                    if (++cursor > 3) {
                        cursor = 0;
                    }
                    break;
                }
                if (viewMode == modePlay && ticks > 30L) {
                    cursor = 0;
                }
                break;
            case -3:
            case 52:
                if (viewMode == modeChoose) {
                    if (gameType != 0 && gameType != 3) {
                        if (--cursor < 0) {
                            cursor = 2;
                        }
                        break;
                    }
                    if (--cursor < 0) {
                        cursor = 3;
                    }
                    break;
                }
                if (viewMode == modePlay && ticks > 30L) {
                    cursor = 0;
                }
                break;
            default:
                break;
        }
    }

    void keyNewGame(int keyCode) {
        switch (keyCode) {
            case -7:
                screen = previousScreen(true);
                break;
            case -5:
            case 53:
                if (confirmChoice == 0) {
                    try {
                        // RecordStoreException also covers a store that does not exist yet, so a
                        // first-time reset carries on.
                        RecordStore.deleteRecordStore("miniGameSave");
                    } catch (RecordStoreException ignored) {}
                    // Progress starts over with stage 0 unlocked and every record cleared.
                    saveData.unlockedStages = new int[7];
                    saveData.records = new int[21];
                    saveData.unlockedStages[0] = 1;
                    progressIndex = 0;
                    step = 0;
                    pageIndex = 0;
                    screen = 14;
                    viewMode = modePlay;
                    break;
                }
                screen = previousScreen(true);
                break;
            case -4:
            case -3:
            case 52:
            case 54:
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
                animTick = 0;
                backgroundImage = null;
                screen = 22;
                break;
            case -5:
            case 53:
                if (cursor == 0) {
                    // Travel costs 1000. With less money the key does nothing and the screen
                    // stays.
                    if (player.money < 1000) {
                        break;
                    }
                    player.money -= 1000;
                    // Location only toggles between 0 and 1, so this path reads just the first two
                    // home entries.
                    player.location = player.location == 0 ? 1 : 0;
                    player.areaOffset = player.location * 10;
                    player.homeX = homeXs[player.location];
                    player.homeY = homeYs[player.location];
                    player.homeFacing = 3;
                    player.state = stateTravel;
                    player.frame = 0;
                    player.posX = player.homeX;
                    player.posY = player.homeY;
                    player.facing = player.homeFacing;
                    arrived = false;
                    animTick = 0;
                    // Ticks restart at zero for the arrival sequence.
                    ticks = 0L;
                    // The scroll is measured from the new home position relative to the view.
                    scrollX = player.posX - viewX;
                    scrollY = player.posY - viewY;
                    break;
                }
                animTick = 0;
                backgroundImage = null;
                screen = 22;
                break;
            case -4:
            case 54:
                if (++cursor > 1) {
                    cursor = 0;
                }
                break;
            case -3:
            case 52:
                if (--cursor < 0) {
                    cursor = 1;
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
            case 53:
                // Cursor 3 asks about returning to the main menu rather than quitting.
                if (cursor == 3) {
                    if (confirmChoice == 0) {
                        animTick = 0;
                        releaseImages();
                        menuImages = loadImages("Menu", menuImages);
                        cursor = 0;
                        step = 0;
                        screen = 4;
                        if (saveData.soundVolume > 0) {
                            playMusic(soundMenu, true);
                        }
                        break;
                    }
                    screen = 58;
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
                    screen = 4;
                    returnToMenu = false;
                    break;
                }
                screen = 58;
                break;
            case -4:
            case -3:
            case 52:
            case 54:
                confirmChoice = confirmChoice == 0 ? 1 : 0;
                break;
            default:
                break;
        }
    }

    void setColor(int red, int green, int blue) {
        gfx.setColor(red, green, blue);
    }

    void fillRect(int x, int y, int width, int height) {
        gfx.fillRect(x, y, width, height);
    }

    void drawRect(int x, int y, int width, int height) {
        // Graphics.drawRect already spans width + 1 pixels, so the outline drawn here spans width
        // + 2 by height + 2.
        gfx.drawRect(x, y, width + 1, height + 1);
    }

    // Fills the area with black at the given alpha.
    void fillAlpha(int x, int y, int width, int height, int alpha) {
        // Alpha sits in the top byte with RGB 0, so it should be 0 to 255. For example, 128 gives
        // 0x80000000, half-transparent black.
        fillRgb(gfx, alpha << 24 | 0, x, y, width, height);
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

    void drawImage(Image image, int x, int y) {
        gfx.drawImage(image, x, y, 0);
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
            gfx.setClip(x, y, clipWidth, clipHeight);
            gfx.drawImage(image, x - srcX, y - srcY, 0);
            gfx.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("img==").append(image).toString());
        }
    }

    /**
     * Unlike drawImageClipped, exceptions here reach the caller, including a null image.
     */
    void drawImageCropped(Image image, int x, int y, int mode) {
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
        gfx.setClip(x, y, width, height);
        gfx.drawImage(image, x - srcX, y - srcY, 0);
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    void drawRegion(int x, int y, Image image, int srcX, int srcY, int regionWidth, int regionHeight) {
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
            gfx.setClip(x, y, regionWidth, regionHeight);
            gfx.drawImage(image, x - srcX, y - srcY, 0);
            gfx.setClip(0, 0, screenWidth, screenHeight);
        } catch (Exception ex) {
            System.out.println(new StringBuffer().append("img==").append(image).toString());
        }
    }

    void drawRegionChecked(int x, int y, Image image, int srcX, int srcY, int regionWidth, int regionHeight, int mode) {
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
        gfx.setClip(x, y, regionWidth, regionHeight);
        gfx.drawImage(image, x - srcX, y - srcY, 0);
        gfx.setClip(0, 0, screenWidth, screenHeight);
    }

    void drawImageShifted(Image image, int x, int y, int areaX, int areaY, int areaWidth, int areaHeight) {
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
        drawClippedRegion(drawX, y, image, srcX, 0, visibleWidth, height, areaX, areaY, areaWidth, areaHeight);
    }
}
