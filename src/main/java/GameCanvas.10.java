import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

class GameCanvas extends Canvas implements Runnable {
  Graphics graphics;
  int tickLimit = 341;
  public static final byte KEY_CODE_TWO = 33; // '!'
  public static final byte KEY_CODE_ONE = 50; // '2'
  byte ACTION_IDLE = 1;
  byte spriteBaseFrame = 1;
  byte drawFlag = 4;
  byte fireFrame = 5;
  byte panelCol = 7;
  byte MENU_NONE = 0;
  byte MENU_MAIN = 1;
  byte KIND_KNIGHT = 6;
  byte KIND_FLYING = 9;
  byte kindSeventeen = 17;
  byte KIND_RANGER = 19;
  byte SIDE_ALLY = 1;
  byte STATE_HIT = 6;
  byte STATE_DEAD = 9;
  byte PHASE_OFF = 0;
  byte ACTION_BUSY = 4;
  byte PHASE_ALT = 5;
  byte ACTION_RETREAT = 7;
  byte ACTION_GUARD = 8;
  byte ACTION_DEFEND = 9;
  byte eventScript17 = 17;
  byte PHASE_PLAYER = 18;
  byte PHASE_ENEMY = 30;
  byte PHASE_EVENT = 22;
  /**
   * Each row is one layout (picked by layoutIndex) with three entries, indexed by a 0..2 column
   * position. Every entry is an index into iconImages, so values must stay below 12.
   */
  short[][] lanePoints = {{0, 1, 2}, {0, 1, 5}, {0, 4, 5}, {3, 4, 5}, {3, 4, 8}, {3, 7, 8}, {6, 7, 8}, {6, 7, 11},
      {6, 10, 11}, {9, 10, 11}, {9, 10, 2}, {9, 1, 2}};
  String[] cityNames = {"上海", "东京"};
  String[] menuItems = {"继续游戏", "操作方法", "游戏设定", "主菜单", "退出游戏"};
  SynthState stats = new SynthState();
  long elapsedTicks;
  Stats history = new Stats();
  int screenWidth;
  int screenHeight;
  int centerX;
  int centerY;
  int choice;
  int menuIndex;
  int bonusState;
  int nextState;
  int activeSlot;
  Image backgroundImage2;
  Image[] commonImages = new Image[26];
  Image[] effectImages = new Image[14];
  Image[] iconImages = new Image[12];
  Image backgroundImage;
  int phase;
  boolean paused;
  Image[] arrowImages = new Image[8];
  short counter;
  int layoutIndex;
  int blinkCounter;
  int cursorPos;
  int fireCooldown;
  int flags;
  int activeIndex;
  int actionDelay;
  int actionLeft;
  int difficulty;
  int bonus;
  int[] bonusSlots = new int[3];
  short cellCount;
  short blinkTimer;
  int level;
  ResetFlags[] units = new ResetFlags[9];
  Counters[] tracks = new Counters[9];
  ResetFlags cell = new ResetFlags();
  Image[] dialogImages = new Image[11];
  int buttonWidth;
  int lineHeight;
  Image frontImage;

  class IntRecord {
    int newFlag;
    int forFlag;
    int intFlag;
    int doFlag;
    int ifFlag;
    int mode;
  }

  class ShortRecord {
    short mode;
    short ifFlag;
    short caseFlag;
    short newFlag;
    short forFlag;
    short byteFlag;
    short tryFlag;
    short intFlag;
    short doFlag;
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

  class SynthState {
    short forFlag;
    short gotoFlag;
    short tryFlag;
    short caseFlag;
    short newFlag;
    short ifFlag;
    short byteFlag;
    short intFlag;
    short mode;
    short charFlag;
    short doFlag;
    short elseFlag;
  }

  /**
   * With activeSlot MENU_MAIN the banner slides in first and the dialog waits 30 ticks; any other
   * slot draws the same dialog at once.
   */
  void drawResult() {
    int x, y;

    if (activeSlot == MENU_MAIN) {
      if (elapsedTicks < 30) {
        // The banner slides 2 px per tick from centerX+12 at tick 0 to centerX-46 at tick 29, then
        // holds at centerX-48 from tick 30, when the dialog also appears.
        x = centerX + 12 - ((int) elapsedTicks) * 2;
      } else {
        x = centerX - 48;
      }
      y = centerY - 30;
      drawImageRegion(x, y, commonImages[25], 0, nextIndex(2) * 21, 97, 21);
      if (elapsedTicks >= 30) {
        x = (screenWidth - 165) / 2;
        y = (screenHeight - 178) / 2;
        drawImageCentered(dialogImages[0]);

        if (activeSlot != MENU_NONE) {
          setColor(123, 40, 19);
          drawText("结果", centerX, y + 4, 17);
          drawText("现在分数", x + 20, y + 30, 20);
          // Score is nullFlag*5 + intFlag + doFlag*8, and the combo count is doFlag. For example,
          // nullFlag 2, intFlag 3 and doFlag 4 give 10+3+32 = 45, shown as "45分 4连击".
          String scoreText = new StringBuffer()
              .append(cell.nullFlag * 5 + cell.intFlag + cell.doFlag * 8)
              .append("分 ")
              .append(cell.doFlag)
              .append("连击").toString();

          setColor(250, 119, 77);

          drawText(scoreText, x + 150, y + 56, 24);
          drawImageClipped(dialogImages[3], x + 17, y + 72);
          setColor(123, 40, 19);
          int row;
          // Each difficulty owns three consecutive score slots starting at difficulty*3. With
          // bonus set on difficulty 3 the table reads slots 12..14 instead of 9..11, so
          // history.scores needs at least 15 entries.
          if (bonus == 1 && difficulty == 3) {
            for (row = 0; row < 3; row++) {
              drawText(new StringBuffer()
                  .append(row + 1)
                  .append("位")
                  .toString(), x + 20, y + 86 + row * lineHeight, 20);
              drawText(new StringBuffer()
                  .append(history.scores[12 + row])
                  .append("分")
                  .toString(), x + 150, y + 86 + row * lineHeight, 24);
            }
          } else {
            for (row = 0; row < 3; row++) {
              drawText(new StringBuffer()
                  .append(row + 1)
                  .append("位")
                  .toString(), x + 20, y + 86 + row * lineHeight, 20);
              drawText(new StringBuffer()
                  .append(history.scores[(difficulty * 3 + row)])
                  .append("分")
                  .toString(), x + 150, y + 86 + row * lineHeight, 24);
            }
          }

          if (menuIndex == 0) {
            setColor(189, 117, 24);
            fillRectangle(centerX - 14, y + 155, buttonWidth * 2 + 8, lineHeight);
            setColor(255, 255, 255);
          } else {
            setColor(133, 133, 133);
          }
          drawText("确定", centerX - 10, y + 155, 20);
        }
      }
    } else {
      x = (screenWidth - 165) / 2;
      y = (screenHeight - 178) / 2;
      drawImageCentered(dialogImages[0]);
      if (activeSlot != MENU_NONE) {
        setColor(123, 40, 19);
        drawText("结果", centerX, y + 4, 17);
        drawText("现在分数", x + 20, y + 30, 20);
        String scoreText = new StringBuffer()
            .append(cell.nullFlag * 5 + cell.intFlag + cell.doFlag * 8)
            .append("分 ")
            .append(cell.doFlag)
            .append("连击").toString();

        setColor(250, 119, 77);

        drawText(scoreText, x + 150, y + 56, 24);
        drawImageClipped(dialogImages[3], x + 17, y + 72);
        setColor(123, 40, 19);
        int row;
        // Same slot rule as the sliding branch: slots 12..14 for bonus on difficulty 3, otherwise
        // difficulty*3 up to +2.
        if (bonus == 1 && difficulty == 3) {
          for (row = 0; row < 3; row++) {
            drawText(new StringBuffer()
                .append(row + 1)
                .append("位")
                .toString(), x + 20, y + 86 + row * lineHeight, 20);
            drawText(new StringBuffer()
                .append(history.scores[12 + row])
                .append("分")
                .toString(), x + 150, y + 86 + row * lineHeight, 24);
          }
        } else {
          for (row = 0; row < 3; row++) {
            drawText(new StringBuffer()
                .append(row + 1)
                .append("位")
                .toString(), x + 20, y + 86 + row * lineHeight, 20);
            drawText(new StringBuffer()
                .append(history.scores[difficulty * 3 + row])
                .append("分")
                .toString(), x + 150, y + 86 + row * lineHeight, 24);
          }
        }

        if (menuIndex == 0) {
          setColor(189, 117, 24);
          fillRectangle(centerX - 14, y + 155, buttonWidth * 2 + 8, lineHeight);
          setColor(255, 255, 255);
        } else {
          setColor(133, 133, 133);
        }
        drawText("确定", centerX - 10, y + 155, 20);
      }
    }
  }

  void drawTicketDialog() {
    int x, y;

    // 绘制背景
    x = (screenWidth - 166) / 2;
    y = (screenHeight - 147) / 2;
    drawImageClipped(backgroundImage, x, y);

    // 绘制航班目的地
    setColor(0, 0, 0);
    // The destination is always the other city: channel 0 shows cityNames[1], and any other
    // channel shows cityNames[0].
    drawText("飞往" + cityNames[(stats.channel == 0 ? 1 : 0)], x + 50, y + 18, 20);

    // 绘制票价信息
    setColor(0, 0, 0);
    drawText("机票：1000元", x + 30, y + 70, 20);

    // 绘制是/否按钮
    setColor(0, 0, 0);
    // menuIndex 0 highlights "是" and 1 highlights "否"; other values highlight neither.
    if (menuIndex == 0) { // 选中"是"
      setColor(189, 117, 24);
      fillRectangle(x + 39, y + 117, 40, 16);
      setColor(255, 255, 255);
    } else {
      setColor(133, 133, 133);
    }
    drawText("是", x + 53, y + 117, 20);
    if (menuIndex == 1) { // 选中"否"
      setColor(189, 117, 24); // 金黄色
      fillRectangle(centerX + 1, y + 117, 40, 16);
      setColor(255, 255, 255);
    } else {
      setColor(127, 127, 127);
    }
    drawText("否", centerX + 15, y + 117, 20);
  }

  void drawProgressScene() {
    // 背景
    if (blinkTimer > 28) {
      // Each band covers two values of blinkTimer. Above 22 the background panel slides in through
      // offsets -270, -170 and -110 before settling at -120. After that, the strip from
      // arrowImages[2] steps right (source x 0, 19, 38, 58, 77, 96, 119, 137) while arrowImages[1]
      // is drawn in pieces around it.
      drawImageFlipped(arrowImages[0], centerX - 270, centerY - 46, 0, 0, panelCol, 192);
    } else if (blinkTimer > 26 && blinkTimer <= 28) {
      drawImageFlipped(arrowImages[0], centerX - 170, centerY - 46, 0, 0, panelCol, 192);
    } else if (blinkTimer > 24 && blinkTimer <= 26) {
      drawImageFlipped(arrowImages[0], centerX - 110, centerY - 46, 0, 0, panelCol, 192);
    } else if (blinkTimer > 22 && blinkTimer <= 24) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(arrowImages[3], centerX - 86, centerY - 36);
      drawImageRegion(centerX - 35, centerY - 20, arrowImages[1], 0, 0, 63, 18);
      drawImageRegion(centerX + 28, centerY - 20, arrowImages[1], 63, 0, 27, 18);
    } else if (blinkTimer > 20 && blinkTimer <= 22) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(arrowImages[3], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 27, arrowImages[2], 0, 0, 19, 28);
      drawImageRegion(centerX - 22, centerY - 20, arrowImages[1], 13, 0, 77, 18);
    } else if (blinkTimer > 18 && blinkTimer <= 20) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(arrowImages[7], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 20, arrowImages[1], 0, 0, 13, 18);
      drawImageRegion(centerX - 28, centerY - 27, arrowImages[2], 19, 0, 19, 28);
      drawImageRegion(centerX - 9, centerY - 20, arrowImages[1], 25, 0, 65, 18);
    } else if (blinkTimer > 16 && blinkTimer <= 18) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(arrowImages[4], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 20, arrowImages[1], 0, 0, 25, 18);
      drawImageRegion(centerX - 16, centerY - 27, arrowImages[2], 38, 0, 20, 28);
      drawImageRegion(centerX + 4, centerY - 20, arrowImages[1], 38, 0, 52, 18);
    } else if (blinkTimer > 14 && blinkTimer <= 16) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageFlipped(arrowImages[3], centerX - 88, centerY - 36, ACTION_IDLE, 0, 0, 0);
      drawImageRegion(centerX - 41, centerY - 20, arrowImages[1], 0, 0, 38, 18);
      drawImageRegion(centerX - 3, centerY - 27, arrowImages[2], 58, 0, 19, 28);
      drawImageRegion(centerX + 16, centerY - 20, arrowImages[1], 50, 0, 40, 18);
    } else if (blinkTimer > 12 && blinkTimer <= 14) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(arrowImages[5], centerX - 85, centerY - 27);
      drawImageRegion(centerX - 41, centerY - 20, arrowImages[1], 0, 0, 50, 18);
      drawImageRegion(centerX + 9, centerY - 27, arrowImages[2], 77, 0, 19, 28);
      drawImageRegion(centerX + 28, centerY - 20, arrowImages[1], 63, 0, 27, 18);
    } else if (blinkTimer > 10 && blinkTimer <= 12) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(arrowImages[6], centerX - 85, centerY - 62);
      drawImageRegion(centerX - 41, centerY - 20, arrowImages[1], 0, 0, 63, 18);
      drawImageRegion(centerX + 22, centerY - 27, arrowImages[2], 96, 0, 23, 28);
      drawImageRegion(centerX + 45, centerY - 20, arrowImages[1], 78, 0, 12, 18);
    } else if (blinkTimer > 8 && blinkTimer <= 10) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageClipped(arrowImages[7], centerX - 87, centerY - 36);
      drawImageRegion(centerX - 41, centerY - 20, arrowImages[1], 0, 0, 78, 18);
      drawImageRegion(centerX + 37, centerY - 27, arrowImages[2], 119, 0, 18, 28);
    } else if (blinkTimer > 6 && blinkTimer <= 8) {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageFlipped(arrowImages[3], centerX - 88, centerY - 36, ACTION_IDLE, 0, 0, 0);
      drawImageClipped(arrowImages[1], centerX - 41, centerY - 20);
      drawImageRegion(centerX + 52, centerY - 27, arrowImages[2], 137, 0, 14, 28);
    } else {
      // 背景
      drawImageFlipped(arrowImages[0], centerX - 120, centerY - 46, 0, 0, panelCol, 192);
      drawImageFlipped(arrowImages[3], centerX - 88, centerY - 36, ACTION_IDLE, 0, 0, 0);
      drawImageClipped(arrowImages[1], centerX - 41, centerY - 20);
      drawImageRegion(centerX + 52, centerY - 27, arrowImages[2], 137, 0, 14, 28);
      drawImageRegion(centerX + 66, centerY - 27, arrowImages[2], 137, 0, 14, 28);
    }

  }

  void drawMainMenu() {
    int y2 = (screenWidth - 165) / 2;
    int y = (screenHeight - 180) / 2;
    drawImageCentered(dialogImages[0]);
    for (int i = 0; i < 5; i++) {
      if (i == menuIndex) {
        // The highlight image is drawn 2 px above the text row; anchor 17 is Graphics.HCENTER |
        // Graphics.TOP.
        this.graphics.drawImage(this.dialogImages[10], centerX, y + 15 - 2 + i * lineHeight, 17);
        setColor(255, 255, 0);
        drawText(menuItems[i], centerX, y + 15 + i * lineHeight, 17);
        continue;
      }
      setColor(0, 0, 0);
      drawText(menuItems[i], centerX, y + 15 + i * lineHeight, 17);
    }

    drawImageRegion(centerX + 37, y + 147, dialogImages[5], 72, 0, 36, 13);
    drawImageRegion(centerX - 17, y + 147, dialogImages[5], 108, 0, 36, 13);
  }

  void drawNoSaveMessage() {
    int x = (screenWidth - 165) / 2;
    int y = (screenHeight - 156) / 2;
    drawImageCentered(this.dialogImages[0]);
    setColor(0, 0, 0);
    drawText("没有存档", centerX, y + 40, 17);
    drawImageRegion(x + 65, y + 128, this.dialogImages[5], 108, 0, 36, 13);
  }

  void drawConfirmDialog2() {
    int x = (screenWidth - 165) / 2;
    int y = (screenHeight - 188) / 2;
    drawImageCentered(this.dialogImages[0]);
    setColor(0, 0, 0);
    String message;
    // Index 3 is the "主菜单" entry of menuItems; any other index, such as 4 "退出游戏", gets the exit
    // question.
    if (this.menuIndex == 3) {
      message = "是否返回主菜单";
    } else {
      message = "是否退出游戏";
    }
    drawText(message, centerX, y + 40, 17);

    // choice 0 highlights "是" and 1 highlights "否"; any other value leaves both grey.
    if (choice == 0) {
      setColor(189, 117, 24);
      fillRectangle(centerX - 50, y + 152, 40, this.graphics.getFont().getHeight() + 2);
      setColor(255, 255, 255);
    } else {
      setColor(133, 133, 133);
    }
    drawText("是", centerX - 30, y + 152, 17);

    if (choice == 1) {
      setColor(189, 117, 24);
      fillRectangle(centerX + 10, y + 152, 40, this.graphics.getFont().getHeight() + 2);
      setColor(255, 255, 255);
    } else {
      setColor(127, 127, 127);
    }
    drawText("否", centerX + 30, y + 152, 17);
  }

  void drawGameBoard() {
    // Anchor 3 is Graphics.HCENTER | Graphics.VCENTER, centring the board background on the
    // screen.
    graphics.drawImage(this.backgroundImage2, screenWidth / 2, screenHeight / 2, 3);
    drawUnits();

    // Cells form a 3-column grid with a 36 px horizontal and 34 px vertical pitch; cell 4 is
    // column 1, row 1, offset by 36 and 34. cellCount must not exceed 9, the size of tracks.
    for (int i = 0; i < cellCount; i++) {
      // A hits value of PHASE_OFF marks an empty cell; it is drawn only as the blinking tutorial
      // hint for level 4.
      if (tracks[i].hits == PHASE_OFF) {
        // 闪烁显示
        if (nextState == 24
            && phase == PHASE_PLAYER
            && level == 4) {
          // Drawn for two of every four actionDelay values, which gives the blink.
          if (actionDelay % 4 < 2) {
            drawImageTile(
                centerX - 50 + i % 3 * 36,
                centerY - 42 + i / 3 * 34,
                effectImages[0],
                0,
                0,
                26,
                29,
                127);
          }
        }
        continue;
      }
      // kills is used as the column into the layout row, so it must be 0..2.
      short lane = lanePoints[layoutIndex][tracks[i].kills];

      // The icon sheet holds four equal frames side by side; frame 3 (3 * imageWidth) is the one
      // used for the plain state below.
      int imageWidth = imageWidth(iconImages[lane]) / 4;
      int imageHeight = imageHeight(iconImages[lane]);

      if (tracks[i].hits == ACTION_RETREAT) {
        drawImageRegion(
            centerX - 49 + i % 3 * 36 + (27 - imageWidth) / 2,
            centerY - 39 + i / 3 * 34,
            iconImages[lane],
            tracks[i].misses * imageWidth,
            0,
            imageWidth,
            imageHeight);
      } else if (tracks[i].hits == ACTION_GUARD) {
        if (tracks[i].deaths == 1) {
          drawClipped(
              centerX - 49 + i % 3 * 36 + (27 - imageWidth) / 2,
              centerY - 39 + i / 3 * 34,
              iconImages[lane],
              tracks[i].misses * imageWidth,
              0,
              imageWidth,
              imageHeight,
              0,
              0,
              fireFrame,
              0);
        } else if (tracks[i].deaths > 1) {
          drawClipped(
              centerX - 49 + i % 3 * 36 + (27 - imageWidth) / 2,
              centerY - 39 + i / 3 * 34,
              iconImages[lane],
              tracks[i].misses * imageWidth,
              0,
              imageWidth,
              imageHeight,
              0,
              0,
              spriteBaseFrame + tracks[i].misses,
              0);
        }
      } else {
        drawClipped(
            centerX - 49 + i % 3 * 36 + (27 - imageWidth) / 2,
            centerY - 39 + i / 3 * 34,
            iconImages[lane],
            3 * imageWidth,
            0,
            imageWidth,
            imageHeight,
            0,
            0,
            drawFlag,
            0);
      }

      if (tracks[i].hits == ACTION_BUSY) {
        // 按 cash / losses 的比例遮盖
        int h = 29 * tracks[i].cash / tracks[i].losses;
        drawImageTile(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34 + h,
            effectImages[0],
            tracks[i].misses * 26,
            h,
            26,
            29 - h,
            127);
      } else if (tracks[i].hits == PHASE_ALT && tracks[i].cash % 2 == 0) {
        drawImageTile(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34,
            effectImages[0],
            tracks[i].misses * 26,
            0,
            26,
            29,
            127);
      } else if (tracks[i].hits == ACTION_RETREAT && tracks[i].cash > 0) {
        // Cycles through three 32 px frames as cash counts.
        drawImageRegion(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34,
            commonImages[14],
            tracks[i].cash % 3 * 32,
            0,
            32,
            34);
      } else if (tracks[i].hits == ACTION_DEFEND) {
        // Vertical offset is 10 + cash: cash 0 sits 10 px down and cash 10 sits 20 px down.
        drawImageRegion(
            centerX - 50 + i % 3 * 36,
            centerY - 42 + i / 3 * 34 + 20 - (10 - tracks[i].cash),
            commonImages[4],
            123,
            0,
            41,
            13);
      }
    }

    // Cells below cellCount get a 10 px number glyph taken at i*10 in commonImages[0]; the
    // remaining cells up to 9 get the placeholder image.
    for (int i = 0; i < 9; i++) {
      if (i < cellCount) {
        drawImageRegion(
            centerX - 55 + i % 3 * 36, centerY - 47 + i / 3 * 35, commonImages[0], i * 10, 0, 10, 10);
      } else {
        drawImageClipped(effectImages[1], centerX - 49 + i % 3 * 36, centerY - 42 + i / 3 * 35);
      }
    }

    if (nextState == 24
        && phase == PHASE_PLAYER
        && level == 1) {
      if (actionDelay % 4 < 2) {
        drawImageRegion(centerX - 59, centerY + 62, commonImages[0], 90, 0, 10, 10);
        drawImageRegion(centerX - 50, centerY + 71, commonImages[13], 23 * blinkCounter, 0, 23, 20);
      }
      // blinkCounter is advanced during painting, once every four actionDelay values, and wraps 0,
      // 1, 2 to match the three 23 px frames of commonImages[13].
      if (actionDelay % 4 == 3) {
        blinkCounter++;
        if (blinkCounter > 2) {
          blinkCounter = 0;
        }
      }
    } else {
      drawImageRegion(centerX - 59, centerY + 62, commonImages[0], 90, 0, 10, 10);
      drawImageRegion(centerX - 50, centerY + 71, commonImages[13], 23 * blinkCounter, 0, 23, 20);
    }

    // cursorPos selects the column in the layout row here, so it must be 0..2 whenever the board
    // is drawn.
    short drawFlag2 = lanePoints[layoutIndex][cursorPos];
    int imageWidth2 = imageWidth(iconImages[drawFlag2]) / 4;
    int imageHeight2 = imageHeight(iconImages[drawFlag2]);

    if (nextState == 24
        && phase == PHASE_PLAYER
        && level == 2) {
      if (actionDelay % 4 < 2) {
        drawImageRegion(centerX + 18, centerY + 62, commonImages[0], 110, 0, 10, 10);
        drawClipped(
            centerX + 29 + (25 - imageWidth2) / 2,
            centerY + 66,
            iconImages[drawFlag2],
            0,
            0,
            imageWidth2,
            imageHeight2,
            0,
            0,
            drawFlag,
            0);
      }
      if (actionDelay % 4 == 3) {
        // cursorPos cycles 0, 1, 2 in the same way, which keeps it a valid column for lanePoints
        // on the next paint.
        cursorPos++;
        if (cursorPos > 2) {
          cursorPos = 0;
        }
      }
    } else {
      drawImageRegion(centerX + 18, centerY + 62, commonImages[0], 110, 0, 10, 10);
      drawClipped(
          centerX + 29 + (25 - imageWidth2) / 2,
          centerY + 66,
          iconImages[drawFlag2],
          3 * imageWidth2,
          0,
          imageWidth2,
          imageHeight2,
          0,
          0,
          drawFlag,
          0);
    }

    if (nextState == 24
        && phase == PHASE_PLAYER
        && level == 3) {
      if (actionDelay % 4 < 2) {
        drawImageRegion(
            centerX - 13 + (26 - imageWidth2) / 2,
            centerY + 68,
            iconImages[drawFlag2],
            blinkCounter * imageWidth2,
            0,
            imageWidth2,
            imageHeight2);
      }
    } else {
      drawImageRegion(
          centerX - 13 + (26 - imageWidth2) / 2,
          centerY + 68,
          iconImages[drawFlag2],
          blinkCounter * imageWidth2,
          0,
          imageWidth2,
          imageHeight2);
    }

    drawHud();

    // The intro overlay covers only the first 40 ticks.
    if (elapsedTicks < 40) {
      drawIntro();
    }
  }

  void drawPlayerPanels() {
    for (int i = 0; i < 9; i++) {
      int x, y;
      if (i < 6) {
        x = centerX - 63 + i % 3 * 42;
        y = centerY - 97 + i / 3 * 68;
      } else {
        x = centerX - 77 + i % 3 * 42;
        y = centerY + 34;
      }

      if (units[i].mode == SIDE_ALLY
          || units[i].mode == STATE_HIT
          || units[i].mode == STATE_DEAD) {
        continue;
      }
    }

    if ((flags & 1) != 0) {
      drawImageClipped(effectImages[0], centerX - 70, centerY - 69);
      drawImageClipped(commonImages[3], centerX - 68, centerY - 28);
      // 红色比例条
      int hp = 20 - 20 * units[activeIndex].charFlag[0] / units[activeIndex].caseFlag;
      if (hp > 0) {
        setColor(255, 30, 0);
        fillRectangle(centerX - 66, centerY - 26, hp, 2);
      }
      // Outside the nextState 25 / PHASE_PLAYER / level 12 step this is always drawn; during that
      // step it blinks on two of every four ticks.
      if (nextState != 25
          || phase != PHASE_PLAYER
          || level != 12
          || actionDelay % 4 <= 1) {
        drawCenteredIcon(
            centerX - 69,
            centerY - 67,
            lanePoints[layoutIndex][units[activeIndex].ifFlag[0]],
            units[activeIndex].newFlag[0],
            36,
            36);
      }
      drawCenteredIcon(centerX - 34, centerY - 64, lanePoints[layoutIndex][0], 0, 36, 36);
      drawCenteredIcon(centerX - 5, centerY - 64, lanePoints[layoutIndex][1], 0, 36, 36);
      drawCenteredIcon(centerX + 24, centerY - 64, lanePoints[layoutIndex][2], 0, 36, 36);
      if (nextState != 25
          || phase != PHASE_PLAYER
          || level != 13
          || actionDelay % 4 <= 1) {
        drawImageRegion(centerX - 35, centerY - 67, commonImages[0], 0, 0, 10, 10);
        drawImageRegion(centerX - 6, centerY - 67, commonImages[0], 10, 0, 10, 10);
        drawImageRegion(centerX + 25, centerY - 67, commonImages[0], 20, 0, 10, 10);
      }
      if (nextState != 25
          || phase != PHASE_PLAYER
          || level != 14
          || actionDelay % 4 <= 1) {
        drawImageRegion(centerX - 35, centerY - 33, commonImages[0], 30, 0, 10, 10);
        drawImageRegion(centerX - 6, centerY - 33, commonImages[0], 40, 0, 10, 10);
        drawImageRegion(centerX + 25, centerY - 33, commonImages[0], 50, 0, 10, 10);
      }
      // The selection highlight is hidden only while nextState is 25 with positive flags, unless
      // phase is eventScript17.
      if (nextState != 25
          || flags <= 0
          || phase == eventScript17) {
        if (bonusState == 1 && cursorPos >= 0) {
          // bonusSlots[0] picks a 28 px frame of effectImages[4]; the slots are 29 px apart.
          drawImageRegion(
              centerX - 32 + cursorPos * 29,
              centerY - 58,
              effectImages[4],
              bonusSlots[0] * 28,
              0,
              28,
              21);
        } else if (bonusState == 2 && blinkCounter >= 0) {
          drawImageRegion(centerX - 32 + cursorPos * 29, centerY - 58, effectImages[4], 0, 0, 28, 21);
          // blinkCounter addresses a 3-column grid with 29 px columns and 22 px rows; blinkCounter
          // 4 lands in column 1, row 1.
          drawImageRegion(
              centerX - 32 + blinkCounter % 3 * 29,
              centerY - 33 + blinkCounter / 3 * 22,
              effectImages[4],
              bonusSlots[0] * 28,
              0,
              28,
              21);
        }
      }
    }
    if ((flags & 2) != 0) {
      // Despite the name, y2 holds the horizontal origin of this panel.
      int y2 = centerX - 64;
      int y = centerY + 37;

      drawImageClipped(this.effectImages[5], y2, y);

      drawCenteredIcon(y2 - 1,
          y + 2,
          this.lanePoints[this.layoutIndex][this.units[this.actionLeft].ifFlag[0]],
          this.units[this.actionLeft].newFlag[0],
          36,
          36);

      drawImageRegion(y2 + 1, y + 20, this.effectImages[6], this.units[this.actionLeft].voidFlag[0] * 16, 0, 16, 16);
      this.drawImageClipped(this.commonImages[3], y2, y + 36);

      // 红色比例条
      int hp = 20 - 20 * this.units[this.actionLeft].charFlag[0] / this.units[this.actionLeft].caseFlag;
      if (hp > 0) {
        this.setColor(255, 30, 0);
        this.fillRectangle(y2 + 2, y + 38, hp, 2);
      }

      int i;
      for (i = 0; i < 3; ++i) {
        this.drawCenteredIcon(y2 + 34 + i * 28,
            y + 3,
            this.lanePoints[this.layoutIndex][this.units[this.actionLeft].ifFlag[0]],
            this.units[this.actionLeft].newFlag[0],
            36,
            36);

        drawImageRegion(y2 + 36 + i * 28, y + 21, effectImages[6], i * 16, 0, 16, 16);

        if (this.nextState != 25 || this.phase != this.PHASE_PLAYER || this.level != 16
            || this.actionDelay % 4 <= 1) {
          // Number glyphs 6..8 sit at source x 60, 70 and 80 in commonImages[0].
          this.drawImageRegion(y2 + 36 + i * 28, y + 3, this.commonImages[0], (i + 6) * 10, 0, 10, 10);
        }
      }

      if ((this.nextState != 25 || this.flags <= 0 || this.phase == this.eventScript17)
          && this.fireCooldown >= 0) {
        // fireCooldown picks the 28 px column for the highlight; a negative value skips the
        // highlight entirely.
        this.drawImageRegion(centerX - 27 + this.fireCooldown * 28,
            y + 10,
            this.effectImages[4],
            this.bonusSlots[1] * 28,
            0,
            28,
            21);
      }
    }
  }

}
