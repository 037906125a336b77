import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Paints the unit and enemy boards through the draw helpers; every painter starts from
 * backgroundImage2 and ends with the HUD.
 */
class GameCanvas extends Canvas implements Runnable {
  Graphics graphics;
  int tickLimit = 341;

  byte cellSize = 18;

  public static final byte KEY_CODE_TWO = 33;

  byte KIND_FLYING = 9;

  byte KIND_RANGER = 19;

  byte STATE_IDLE = 0;

  byte MIN_UNITS = 2;

  byte SIDE_NEUTRAL = 3;

  byte MAX_UNITS = 5;

  byte STATE_HIT = 6;

  byte STATE_DEFENDING = 7;

  byte STATE_DEAD = 9;

  byte PHASE_OFF = 0;

  byte ACTION_PAUSE = 3;

  byte ACTION_BUSY = 4;

  byte ACTION_CHARGED = 5;

  byte ACTION_ATTACK = 6;

  byte ACTION_RETREAT = 7;

  byte ACTION_GUARD = 8;

  byte ACTION_DEFEND = 9;

  byte eventScript17 = 17;

  byte PHASE_PLAYER = 18;

  byte SLOT_FIRST = 1;

  byte PHASE_END = 32;

  short[] frameWidths = new short[] {
      13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9,
      12, 17, 11, 12, 11, 16, 17, 15, 12, 14,
      3, 11 };

  short[] dxOffsets = new short[] {
      1, -2, 1, 2, 0, 2, 1, 2, -1, 1, -1, 2, -1, 1, 1, 2 };

  short[] dyOffsets = new short[] {
      -3, -3, -3, -3, -3, -6, -3, -3, -3, -3, -3, -2, -3, -3, -3, -3 };

  short[] labelOffsetX = new short[] {
      0, 0, 1, 1, 0, 0, 1, 1, 0, 0, 1, 0, 0, 1, 1, 1 };

  short[] labelOffsetY = new short[] {
      17, 16, 17, 17, 17, 17, 17, 17, 17, 17, 18, 17, 17, 17, 17, 17 };

  short[] arrowDx = new short[] {
      0, -2, 0, -1, -1, -1, -1, 3, 1, 0, 0, 0 };

  short[] arrowDy = new short[] {
      15, 16, 16, 17, 15, 17, 17, 20, 17, 16, 17, 17 };

  /**
   * Twelve layouts of three points each, picked by layoutIndex and then by lane. Every value is
   * 0..11, so it can index arrowDx and arrowDy. Each row changes one entry by 3 (mod 12) from the
   * row before, and row 11 leads back to row 0.
   */
  short[][] lanePoints = new short[][] {
      { 0, 1, 2 }, { 0, 1, 5 }, { 0, 4, 5 }, { 3, 4, 5 }, { 3, 4, 8 }, { 3, 7, 8 }, { 6, 7, 8 }, { 6, 7, 11 }, { 6, 10, 11 }, { 9, 10, 11 }, { 9, 10, 2 }, { 9, 1, 2 }, };

  long elapsedTicks;

  int screenWidth;

  int screenHeight;

  int centerX;

  int centerY;

  String[] labels = new String[16];

  int bonusState;

  int screenState;

  Image backgroundImage2;

  Image[] commonImages = new Image[26];

  Image[] effectImages = new Image[14];

  Image[] customerSImages = new Image[37];

  int phase;

  boolean paused;

  int layoutIndex;

  int blinkCounter;

  int cursorPos;

  int flags;

  int activeIndex;

  int actionDelay;

  int[] bonusSlots = new int[3];

  int level;

  Config config = new Config();

  /**
   * Every slot is read while painting, so all nine units and all thirty enemies must be non-null
   * first.
   */
  ResetFlags[] units = new ResetFlags[9];

  Enemy[] enemies = new Enemy[30];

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

  void paintHeroBoard() {
    int i;
    int k;
    int l, i1, j1, k1;
    // sprite id -> body image index
    int ai[] = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9,
        11, 5, 10, 7, 8, 2 };
    drawImageAt(backgroundImage2, 0, 0);
    // Rows are painted from the back (i = 8, top row at y 4) to the front (i = 0, y 64), so nearer
    // figures overlap the ones behind them. Example: i = 4 gives j1 = 31 + 1*61 = 92 and k1 = 64 -
    // 1*30 = 34.
    for (i = 8; i >= 0; i--) {
      if (units[i].mode != STATE_IDLE) {
        j1 = 31 + i % 3 * 61;
        k1 = 64 - i / 3 * 30;
        drawImageOffset(customerSImages[36], j1 + 25, k1 + 66, 192);
        drawImageClipped(customerSImages[34], j1 + 28, k1 + 49);
        drawImageClipped(customerSImages[33], j1 + 26, k1 + 35);
        // MIN_UNITS, STATE_HIT and STATE_DEFENDING use the middle 25 px face cell, SIDE_NEUTRAL
        // the left one, and every other mode the right one.
        if (units[i].mode == MIN_UNITS || units[i].mode == STATE_HIT
            || units[i].mode == STATE_DEFENDING) {
          drawImageRegion(j1 + 29, k1 + 9, customerSImages[32], 25, 0, 25, 26);
        } else if (units[i].mode == SIDE_NEUTRAL) {
          drawImageRegion(j1 + 29, k1 + 9, customerSImages[32], 0, 0, 25, 26);
        } else {
          drawImageRegion(j1 + 29, k1 + 9, customerSImages[32], 50, 0, 25, 26);
        }
        k = ai[units[i].spriteIndex];
        drawImageClipped(customerSImages[k], j1 + 26 + dxOffsets[k], k1 + 9
            + dyOffsets[k]);
        if (units[i].hasIcon == 1) {
          drawImageRegion(j1 + 48, k1 + 2, commonImages[21], 11 * nextIndex(2), 0, 11, 10);
        }
        drawImageClipped(commonImages[1], j1, k1 + 30);
        drawCenteredIcon(j1, k1 + 34, lanePoints[layoutIndex][units[i].lanes[0]], units[i].colors[0], 36, 36);
        if (units[i].mode == MAX_UNITS) {
          drawImageRegion(j1 + 16, k1 + 9, commonImages[18], nextIndex(2) * 51, 0, 51, 18);
        } else if (units[i].mode == STATE_DEAD) {
          // The badge rises one pixel for each count current falls below 20; current 5 lifts it 15
          // px above k1 + 9.
          drawImageRegion(j1 + 25, k1 + 9 - (20 - units[i].current), commonImages[4], 123, 0, 41, 13);
        } else if (units[i].mode == STATE_HIT) {
          drawImageRegion(j1 + 25, k1 + 9 - (20 - units[i].current), commonImages[4], 0, 0, 41, 13);
        }
        drawImageClipped(commonImages[3], j1 + 24, k1 - 6);
        // Remaining bar width out of 30 px, using integer division; damage 10 of maxDamage 40
        // gives 30 - 300/40 = 23. maxDamage must be non-zero, and nothing is drawn once damage
        // reaches maxDamage.
        i1 = 30 - 30 * units[i].damage[0] / units[i].maxDamage;
        if (i1 > 0) {
          setColor(255, 30, 0);
          fillRectangle(j1 + 26, k1 - 4, i1, 2);
          setColor(219, 0, 0);
          fillRectangle(j1 + 26, k1 - 2, i1, 1);
          setColor(182, 0, 0);
          fillRectangle(j1 + 26, k1 - 1, i1, 1);
        }
      }
    }

    for (i = 0; i < 3; i++) {
      j1 = 30 + i * 61;
      k1 = 64;
      // The slot numbers blink only on screen 28 during PHASE_PLAYER at level 25. They are hidden
      // while actionDelay % 4 is 2 or 3, which flashes them every two counts.
      if (screenState != 28 || phase != PHASE_PLAYER || level != 25
          || actionDelay % 4 <= 1) {
        drawImageRegion(j1, k1, commonImages[0], i * 13, 0, 13, 13);
      }
    }

    for (i = 0; i < 3; i++) {
      j1 = 30 + i * 61;
      k1 = 232;
      // Same blink rule for level 28, using strip cells 6..8 (x 78 + i*13).
      if (screenState != 28 || phase != PHASE_PLAYER || level != 28
          || actionDelay % 4 <= 1) {
        drawImageRegion(j1, k1, commonImages[0], 78 + i * 13, 0, 13, 13);
      }
    }

    // Column comes from i % 3, but the row comes from size rather than from the index.
    for (i = 29; i >= 0; i--) {
      if (enemies[i].state != PHASE_OFF) {
        j1 = 31 + i % 3 * 61;
        k1 = 74 + enemies[i].size;
        drawImageOffset(customerSImages[36], j1 + 25, k1 + 66, 192);
        if (enemies[i].state == ACTION_BUSY) {
          drawImageRegion(j1 + 30, k1 + 49, customerSImages[35], enemies[i].frame * 20, 0, 20, 25);
        } else {
          drawImageClipped(customerSImages[34], j1 + 28, k1 + 49);
        }
        drawImageClipped(customerSImages[33], j1 + 26, k1 + 35);
        if (enemies[i].state == ACTION_DEFEND || enemies[i].state == ACTION_GUARD) {
          drawImageRegion(j1 + 29, k1 + 9, customerSImages[32], 50, 0, 25, 26);
        } else {
          drawImageRegion(j1 + 29, k1 + 9, customerSImages[32], 25, 0, 25, 26);
        }
        k = ai[enemies[i].spriteIndex];
        drawImageClipped(customerSImages[k], j1 + 26 + dxOffsets[k], k1 + 9
            + dyOffsets[k]);
        if (enemies[i].hasIcon == 1) {
          drawImageRegion(j1 + 48, k1 + 2, commonImages[21], 11 * nextIndex(2), 0, 11, 10);
        }
        l = enemies[i].lane;
        int l1 = enemies[i].color;
        // Arrow offsets are indexed by the layout point, not by the lane, so each of the 12 points
        // has its own nudge.
        drawCenteredIcon(j1 + 25 + arrowDx[lanePoints[layoutIndex][l]],
            k1 + 9 + arrowDy[lanePoints[layoutIndex][l]],
            lanePoints[layoutIndex][l], l1, 0, 0);
        // The 41 px cells of commonImages[4] are attack, retreat, guard and defend at x 0, 41, 82
        // and 123.
        if (enemies[i].state == ACTION_ATTACK) {
          drawImageRegion(j1 + 25, k1 + 9 - (20 - enemies[i].current), commonImages[4], 0, 0, 41, 13);
        } else if (enemies[i].state == ACTION_RETREAT) {
          drawImageRegion(j1 + 25, k1 + 9 - (20 - enemies[i].current), commonImages[4], 41, 0, 41, 13);
        } else if (enemies[i].state == ACTION_GUARD) {
          drawImageRegion(j1 + 25, k1 + 9 - (20 - enemies[i].current), commonImages[4], 82, 0, 41, 13);
        } else if (enemies[i].state == ACTION_DEFEND) {
          drawImageRegion(j1 + 25, k1 + 9 - (20 - enemies[i].current), commonImages[4], 123, 0, 41, 13);
        }
      }
    }

    // When flags is 1, a detail panel for units[activeIndex] is drawn over the board.
    if (flags == 1) {
      drawImageClipped(effectImages[0], 35, 83);
      drawImageClipped(commonImages[3], 42, 133);
      int i2 = 30 - 30 * units[activeIndex].damage[0] / units[activeIndex].maxDamage;
      if (i2 > 0) {
        setColor(255, 30, 0);
        fillRectangle(44, 135, i2, 2);
        setColor(255, 30, 0);
        fillRectangle(44, 137, i2, 1);
        setColor(255, 30, 0);
        fillRectangle(44, 138, i2, 1);
      }
      drawCenteredIcon(42, 95, lanePoints[layoutIndex][units[activeIndex].lanes[0]], units[activeIndex].colors[0], 36, 36);
      drawCenteredIcon(90, 99, lanePoints[layoutIndex][0], 0, 36, 36);
      drawCenteredIcon(129, 99, lanePoints[layoutIndex][1], 0, 36, 36);
      drawCenteredIcon(167, 99, lanePoints[layoutIndex][2], 0, 36, 36);
      if (screenState != 28 || phase != PHASE_PLAYER || level != 26
          || actionDelay % 4 <= 1) {
        drawImageRegion(88, 90, commonImages[0], 0, 0, 13, 13);
        drawImageRegion(127, 90, commonImages[0], 13, 0, 13, 13);
        drawImageRegion(165, 90, commonImages[0], 26, 0, 13, 13);
      }
      if (screenState != 28 || phase != PHASE_PLAYER || level != 27
          || actionDelay % 4 <= 1) {
        drawImageRegion(88, 135, commonImages[0], 39, 0, 13, 13);
        drawImageRegion(127, 135, commonImages[0], 52, 0, 13, 13);
        drawImageRegion(165, 135, commonImages[0], 65, 0, 13, 13);
      }
      if (screenState != 28 || flags <= 0 || phase == eventScript17) {
        if (bonusState == 1 && cursorPos >= 0) {
          // Highlights step 39 px per column to match the icons at x 90, 129 and 167. For the
          // second cursor, blinkCounter 4 gives column 1 and row 1, at (128, 153).
          drawImageRegion(89 + cursorPos * 39, 97, effectImages[1], bonusSlots[0] * 38, 0, 38, 27);
        } else if (bonusState == 2 && blinkCounter >= 0) {
          drawImageRegion(89 + cursorPos * 39, 97, effectImages[1], 0, 0, 38, 27);
          drawImageRegion(89 + blinkCounter % 3 * 39, 131 + blinkCounter / 3
              * 22, effectImages[1], bonusSlots[0] * 38, 0, 38, 27);
        }
      }
    }
    drawHud();
    // The intro is drawn last for the first 40 ticks so it covers the whole board.
    if (elapsedTicks < 40L) {
      drawIntro();
    }
  }

  void paintEnemyBoard() {
    int i;
    int j;
    int k;
    int l;
    int i1;
    int j1;
    // Must stay identical to the table in paintHeroBoard.
    int ai[] = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9,
        11, 5, 10, 7, 8, 2 };
    drawImageAt(backgroundImage2, 0, 0);
    // Only the first nine enemies are shown, on a 3x3 grid; i = 4 sits at (85, 113). Strip cell
    // 13*i numbers each slot.
    for (i = 0; i < 9; i++) {
      k = 20 + i % 3 * 65;
      l = 15 + i / 3 * 98;
      if (screenState != 29 || phase != PHASE_PLAYER || level != 20 || actionDelay % 4 <= 1) {
        drawImageRegion(k, l + 10, commonImages[0], 13 * i, 0, 13, 13);
      }
      if (enemies[i].state != PHASE_OFF) {
        drawImageOffset(customerSImages[36], k + 25, l + 66, 192);
        drawImageClipped(customerSImages[34], k + 28, l + 49);
        drawImageClipped(customerSImages[33], k + 26, l + 35);
        if (enemies[i].state == ACTION_DEFEND) {
          drawImageRegion(k + 29, l + 9, customerSImages[32], 50, 0, 25, 26);
        } else {
          drawImageRegion(k + 29, l + 9, customerSImages[32], 0, 0, 25, 26);
        }
        j1 = ai[enemies[i].spriteIndex];
        drawImageClipped(customerSImages[j1], k + 26 + dxOffsets[j1], l + 9
            + dyOffsets[j1]);
        if (enemies[i].hasIcon == 1) {
          drawImageRegion(k + 48, l - 2, commonImages[21], 11 * nextIndex(2), 0, 11, 10);
        }
        if (enemies[i].state == ACTION_PAUSE) {
          if (enemies[i].current <= 20) {
            // Once current is 20 or less, the gauge cap alternates between two 7 px frames.
            j = nextIndex(2) * 7;
          } else {
            j = 0;
          }
          drawImageRegion(k + 54, l + 9, commonImages[22], j, 0, 7, 32);
          // Timer gauge height out of 28 px; current 14 of maxTimer 28 gives 14. The fill is drawn
          // upward from the bottom by offsetting it by 28 - j, in three 1 px shaded columns.
          j = 28 * enemies[i].current / enemies[i].maxTimer;
          setColor(165, 255, 255);
          fillRectangle(k + 56, l + 11, 3, 28);
          if (j > 0) {
            setColor(0, 37, 211);
            fillRectangle(k + 56, l + 11 + (28 - j), 1, j);
            setColor(24, 97, 250);
            fillRectangle(k + 57, l + 11 + (28 - j), 1, j);
            setColor(65, 187, 250);
            fillRectangle(k + 58, l + 11 + (28 - j), 1, j);
          }
        } else if (enemies[i].state == ACTION_BUSY
            || enemies[i].state == ACTION_CHARGED) {
          drawImageRegion(k + 39, l - 1, effectImages[1], 30, 0, 10, 8);
          drawImageRegion(k + 39 - enemies[i].size - 2, l - 1, effectImages[1],
              0, 0, enemies[i].size + 2, 8);
          // Red fill of what is left; size 30, current 10, maxCurrent 30 gives 30 - 10 = 20 px,
          // drawn from the bar's left edge k + 39 - size. maxCurrent must be non-zero.
          j = enemies[i].size - enemies[i].current * enemies[i].size
              / enemies[i].maxCurrent;
          if (j > 0) {
            setColor(255, 30, 0);
            fillRectangle(k + 39 - enemies[i].size, l + 1, j, 4);
          }
          if (enemies[i].state == ACTION_BUSY && enemies[i].current < 10
              && nextIndex(2) == 1) {
            setColor(192, 192, 192);
          } else {
            setColor(54, 24, 113);
          }
          fillRectangle(k + 37, l - 1, 3, 8);
          setColor(255, 255, 255);
          fillRectangle(k + 38, l, 1, 6);
        } else if (enemies[i].health != enemies[i].size) {
          drawImageRegion(k + 39, l - 1, effectImages[1], 30, 0, 10, 8);
          drawImageRegion(k + 39 - enemies[i].size - 2, l - 1, effectImages[1],
              0, 0, enemies[i].size + 2, 8);
          j = enemies[i].size - enemies[i].health;
          setColor(255, 30, 0);
          fillRectangle(k + 39 - enemies[i].size, l + 1, j, 4);
          setColor(54, 24, 113);
          fillRectangle(k + 37, l - 1, 3, 8);
          setColor(255, 255, 255);
          fillRectangle(k + 38, l, 1, 6);
        }
        if (enemies[i].state == ACTION_BUSY) {
          // The label slides left as current grows, by the same amount the red fill shrinks, so it
          // stays in step with the bar.
          i1 = 26 + labelOffsetX[j1] - enemies[i].current * enemies[i].size
              / enemies[i].maxCurrent;
          drawImageClipped(customerSImages[j1 + 16], k + i1, l + 9
              + labelOffsetY[j1]);
        } else if (enemies[i].state >= ACTION_ATTACK
            && enemies[i].state < ACTION_DEFEND) {
          i1 = 26 + labelOffsetX[j1] - enemies[i].health;
          drawImageClipped(customerSImages[j1 + 16], k + i1, l + 9
              + labelOffsetY[j1]);
        } else if (enemies[i].state == ACTION_DEFEND && enemies[i].maxTimer > 0) {
          i1 = 26 + labelOffsetX[j1] - enemies[i].health;
          drawImageClipped(customerSImages[j1 + 16], k + i1, l + 9
              + labelOffsetY[j1]);
        }
        if (enemies[i].state == ACTION_ATTACK) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 0, 0, 41, 13);
        } else if (enemies[i].state == ACTION_RETREAT) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 41, 0, 41, 13);
        } else if (enemies[i].state == ACTION_GUARD) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 82, 0, 41, 13);
        } else if (enemies[i].state == ACTION_DEFEND) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 123, 0, 41, 13);
        }
      }
    }
    drawHud();
    if (elapsedTicks < 40L) {
      drawIntro();
    }
  }

  void paintEnemyBoardScaled() {
    int k;
    int l;
    int i1;
    // Must stay identical to the table in paintHeroBoard.
    int ai[] = { 0, 3, 4, 1, 0, 0, 0, 0, 0, 0, 23, 23, 15, 12, 6, 14, 13, 9,
        11, 5, 10, 7, 8, 2 };
    // Anchor 3 is HCENTER | VCENTER, so the background is centred on the screen.
    graphics.drawImage(backgroundImage2, screenWidth / 2, screenHeight / 2, 3);
    for (int i = 0; i < 9; i++) {
      // Smaller grid centred on the screen: 50 px columns and 70 px rows, starting 85 px left of
      // and 98 px above the centre.
      k = centerX - 85 + i % 3 * 50;
      l = centerY - 98 + i / 3 * 70;
      if (screenState != 30 || phase != PHASE_PLAYER || level != 29 || actionDelay % 4 <= 1) {
        drawImageRegion(k, l, commonImages[0], 10 * i, 0, 10, 10);
      }
      if (enemies[i].state != PHASE_OFF) {
        drawImageOffset(customerSImages[36], k + 23, l + 51, 192);
        drawImageClipped(customerSImages[34], k + 24, l + 39);
        drawImageClipped(customerSImages[33], k + 23, l + 28);
        if (enemies[i].state == ACTION_DEFEND) {
          drawImageRegion(k + 24, l + 9, customerSImages[32], 38, 0, 19, 19);
        } else {
          drawImageRegion(k + 24, l + 9, customerSImages[32], 0, 0, 19, 19);
        }
        i1 = ai[enemies[i].spriteIndex];
        drawImageClipped(customerSImages[i1], k + 21 + dxOffsets[i1], l + 9
            + dyOffsets[i1]);
        drawImageClipped(customerSImages[i1 + 16], k + 23 + labelOffsetX[i1], l
            + 9 + labelOffsetY[i1]);
        if (enemies[i].hasIcon == 1) {
          drawImageRegion(k + 37, l + 2, commonImages[21], 11 * nextIndex(2), 0, 11, 10);
        }
        if (enemies[i].state == ACTION_PAUSE) {
          int j;
          if (enemies[i].current <= 20) {
            j = nextIndex(2) * 6;
          } else {
            j = 0;
          }
          drawImageRegion(k + 44, l + 11, commonImages[22], j, 0, 6, 24);
          // Same gauge as paintEnemyBoard, scaled to 20 px with a single colour.
          j = 20 * enemies[i].current / enemies[i].maxTimer;
          setColor(165, 255, 255);
          fillRectangle(k + 46, l + 13, 2, 20);
          if (j > 0) {
            setColor(0, 37, 211);
            fillRectangle(k + 46, l + 13 + 20 - j, 2, j);
          }
        } else if (enemies[i].state == ACTION_BUSY
            || enemies[i].state == ACTION_CHARGED) {
          // Progress offset that grows with current; size 20, current 8, maxCurrent 20 gives j =
          // 8. Lanes 0, 1 and 2 slide the effect left, up or down by j. Lane 3 grows a centred
          // frame to 43x43, and lane 4 shrinks one from 55x55 to 47x47.
          int j = enemies[i].current * enemies[i].size / enemies[i].maxCurrent;
          if (enemies[i].lane == 0) {
            drawImageClipped(effectImages[0], k + 15 - j, l + 9);
          } else if (enemies[i].lane == 1) {
            drawImageClipped(effectImages[0], k + 15, l + 9 - j);
          } else if (enemies[i].lane == 2) {
            drawImageClipped(effectImages[0], k + 15, l + 9 + j);
          } else if (enemies[i].lane == 3) {
            drawFrame(k + 15 - j / 2, l + 9 - j / 2, 35 + j, 35 + j, 0);
          } else if (enemies[i].lane == 4) {
            drawFrame(k + 15 - (enemies[i].size - j) / 2, l + 9
                    - (enemies[i].size - j) / 2,
                35 + (enemies[i].size - j), 35 + (enemies[i].size - j), 0);
          }
          if (enemies[i].state == ACTION_BUSY && enemies[i].current < 10
              && nextIndex(2) == 1) {
            setColor(230, 230, 230);
          } else {
            setColor(255, 30, 0);
          }
          // For lane 4 the outline keeps the full 35 + size square, the size the shrinking frame
          // started from. Two nested rectangles one pixel apart give a 2 px border.
          if (enemies[i].lane == 4) {
            drawRectangle(k + 15 - enemies[i].size / 2, l + 9 - enemies[i].size
                / 2, 35 + enemies[i].size, 35 + enemies[i].size);
            drawRectangle(k + 16 - enemies[i].size / 2, l + 10 - enemies[i].size
                / 2, 33 + enemies[i].size, 33 + enemies[i].size);
          } else {
            drawRectangle(k + 15, l + 9, 35, 35);
            drawRectangle(k + 16, l + 10, 33, 33);
          }
        } else if (enemies[i].health != enemies[i].size) {
          int j = enemies[i].health;
          if (enemies[i].lane == 0) {
            drawImageClipped(effectImages[0], k + 15 - j, l + 9);
          } else if (enemies[i].lane == 1) {
            drawImageClipped(effectImages[0], k + 15, l + 9 - j);
          } else if (enemies[i].lane == 2) {
            drawImageClipped(effectImages[0], k + 15, l + 9 + j);
          } else if (enemies[i].lane == 3) {
            drawFrame(k + 15 - j / 2, l + 9 - j / 2, 35 + j, 35 + j, 0);
          } else if (enemies[i].lane == 4) {
            drawFrame(k + 15 - (enemies[i].size - j) / 2, l + 9
                    - (enemies[i].size - j) / 2,
                35 + (enemies[i].size - j), 35 + (enemies[i].size - j), 0);
          }
          setColor(255, 30, 0);
          if (enemies[i].lane == 4) {
            drawRectangle(k + 15 - enemies[i].size / 2, l + 9 - enemies[i].size
                / 2, 35 + enemies[i].size, 35 + enemies[i].size);
            drawRectangle(k + 16 - enemies[i].size / 2, l + 10 - enemies[i].size
                / 2, 33 + enemies[i].size, 33 + enemies[i].size);
          } else {
            drawRectangle(k + 15, l + 9, 35, 35);
            drawRectangle(k + 16, l + 10, 33, 33);
          }
        }
        if (enemies[i].state == ACTION_ATTACK) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 0, 0, 41, 13);
        } else if (enemies[i].state == ACTION_RETREAT) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 41, 0, 41, 13);
        } else if (enemies[i].state == ACTION_GUARD) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 82, 0, 41, 13);
        } else if (enemies[i].state == ACTION_DEFEND) {
          drawImageRegion(k + 25, l + 9 - (20 - enemies[i].current), commonImages[4], 123, 0, 41, 13);
        }
      }
    }
    drawHud();
    if (elapsedTicks < 40L) {
      drawIntro();
    }
  }

  // draws the four 15x15 corners of a frame
  void drawFrame(int x, int y, int w, int h, int index) {
    drawImageRegion(x, y, effectImages[index], 0, 0, 15, 15);
    drawImageRegion(x + w - 15, y, effectImages[index], 20, 0, 15, 15);
    drawImageRegion(x, y + h - 15, effectImages[index], 0, 20, 15, 15);
    drawImageRegion(x + w - 15, y + h - 15, effectImages[index], 20, 20, 15, 15);
  }

}
