import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

class GameCanvas extends Canvas implements Runnable {
  Graphics graphics;
  /**
   * Field initializers run in textual order, so this must stay above imageCache, which is sized
   * from it.
   */
  int imageCacheSize = 356;
  int baseValue = 341;
  public static final byte STATE_SPLASH = 1;
  public static final byte STATE_HOLD = 13;
  public static final byte STATE_LEVEL_1 = 15;
  public static final byte STATE_LEVEL_2 = 16;
  public static final byte STATE_LEVEL_3 = 17;
  public static final byte STATE_LEVEL_5 = 19;
  public static final byte STATE_LEVEL_6 = 20;
  public static final byte STATE_LEVEL_7 = 21;
  public static final byte STATE_POPUP = 33;
  public static final byte STATE_IDLE = 50;
  byte ACTION_IDLE = 1;
  byte ACTION_MOVE = 2;
  byte modeC = 3;
  byte MENU_MAIN = 1;
  byte markFirst = 1;
  byte markSecond = 6;
  byte markThird = 9;
  byte markFourth = 13;
  byte markFifth = 19;
  byte markSixth = 23;
  byte typeFirst = 0;
  byte typeSecond = 10;
  byte typeThird = 11;
  byte stepFirst = 2;
  byte stepSecond = 3;
  byte stepThird = 5;
  byte stepFourth = 7;
  byte stepFifth = 20;
  byte SLOT_FIRST = 1;
  byte SLOT_SECOND = 2;
  byte slotThird = 5;
  byte slotFourth = 30;
  byte rowFirst = 11;
  byte rowSecond = 22;
  byte rowThird = 32;
  short[] lengthTable = {13, 12, 14, 15, 17, 15, 16, 16, 16, 10, 9, 9, 12, 17, 11, 12, 11, 16, 17, 15, 12, 14, 3, 11};
  PlayerState stats = new PlayerState();
  long startTime;
  long elapsedTicks;
  long frameStart;
  boolean inputLocked;
  boolean pendingFlag;
  int lastState;
  SaveData history = new SaveData();
  Rect[] rects = new Rect[4];
  int screenWidth;
  int screenHeight;
  int centerX;
  int centerY;
  String[] texts = new String[16];
  int[] slotValues = new int[12];
  boolean busy;
  int selection;
  int bonusState;
  int fadeStep;
  int nextState;
  int activeSlot;
  Image logoImage;
  byte[] data;
  int mapOffsetX;
  int mapOffsetY;
  Attributes[] attributes = new Attributes[attributeCount];
  int itemIndex;
  boolean active;
  Frame[] frames = new Frame[64];
  Image sceneImage;
  Image[] imageCache = new Image[imageCacheSize];
  Image[] arrowImages = new Image[8];
  Anchor[] anchors = new Anchor[64];
  short itemCount;
  int offset;
  int frameCounter;
  int stepIndex;
  int actionDelay;
  int difficulty;
  short cooldown;
  Config config = new Config();
  ArrayRegs[] records = new ArrayRegs[9];
  Counters[] counters = new Counters[9];
  IntRegs[] registers = new IntRegs[30];
  ItemSlot[] itemSlots = new ItemSlot[itemSlotCount];
  int stage;
  Image[] titleImages = new Image[5];
  Image[] popMenuImages = new Image[11];
  GameSound game;
  public static GameCanvas instance;
  luxyryMildlet midlet;
  Font font;
  boolean visible;
  Image logoAltImage;
  Image gradeImage;
  int frameElapsed;
  int sleepMillis;
  int charWidth;
  int lineHeight;
  boolean touchEnabled = false;
  int savedState;
  int resumeFlag;
  static int sharedCounter = 0;

  class ItemSlot {
    short itemId;
    short itemType;
    short endX;
    short endY;
    short cost;
    short count;
  }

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

  class Anchor {
    short dx;
    short dy;
    short dz;
  }

  class IntRegs {
    int first;
    int second;
    int third;
    int fourth;
    int fifth;
    int sixth;
    int seventh;
    int eighth;
    int ninth;
    int tenth;
    int eleventh;

    public void reset() {
      this.first = 0;
      this.second = 0;
      this.third = 0;
      this.fourth = 0;
      this.fifth = 0;
      this.sixth = 0;
      this.seventh = 0;
      this.eighth = 0;
      this.ninth = 0;
      this.tenth = 0;
      this.eleventh = 0;
    }
  }

  class Counters {
    int hits;
    int misses;
    int kills;
    int deaths;
    int cash;
    int losses;

    public void reset() {
      this.hits = 0;
      this.misses = 0;
      this.kills = 0;
      this.deaths = 0;
      this.cash = 0;
      this.losses = 0;
    }
  }

  class ArrayRegs {
    int cashTotal;
    int customerCount;
    int bonus2;
    int combo;
    int reserveA;
    int beatCount;
    int gold;
    int bonus;
    int reserveB;
    int reserveC;
    int reserveD;
    int[] arrA = new int[2];
    int[] arrB = new int[2];
    int[] arrC = new int[2];
    int[] arrD = new int[2];

    public void reset() {
      this.cashTotal = 0;
      this.customerCount = 0;
      this.bonus2 = 0;
      this.combo = 0;
      this.reserveA = 0;
      this.beatCount = 0;
      this.gold = 0;
      this.bonus = 0;
      this.reserveB = 0;
      this.reserveC = 0;
      this.reserveD = 0;
      for (int i = 0; i < 2; i++) {
        this.arrA[i] = 0;
        this.arrB[i] = 0;
        this.arrC[i] = 0;
        this.arrD[i] = 0;
      }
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

  class SaveData {
    int cursorState;
    int day;
    int frameDelay;
    int bonus;
    int coins;
    int reserve;
    /**
     * The first count starts at 1 and the rest at 0.
     */
    int[] counts = {1, 0, 0, 0, 0, 0, 0};
    int[] histogram = new int[21];
  }

  String[] helpTexts = {"\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42\u3002", "\u5236\u4f5c\u51fa\u670d\u88c5\u5356\u7ed9",
      "\u987e\u5ba2\u3002", "\u6309*\u6362\u8863\u670d\u989c\u8272,", "\u6309#\u6362\u8863\u670d\u6b3e\u5f0f",
      "\u63091~9\u952e\u5f00\u59cb\u5236\u4f5c", "\u670d\u88c5\u5f53\u670d\u88c5\u95ea\u8000\u65f6,",
      "\u518d\u63091~9\u952e\u5b8c\u6210\u5236\u4f5c\u3002", "\u987e\u5ba2\u9700\u6c42\u5168\u90e8\u5b8c",
      "\u6210\u540e\u3002", "\u6309\u5de6\u952e\uff0c\u4e0a\u952e\uff0c", "\u53f3\u952e",
      "\u5c06\u670d\u88c5\u5356\u7ed9\u987e\u5ba2", "", "", "\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42,",
      "\u9009\u62e9\u670d\u88c5\u7684\u989c\u8272\u3001", "\u6b3e\u5f0f\u3001\u5c3a\u5bf8\u5356\u7ed9",
      "\u987e\u5ba2\u3002", "\u63091~6\u952e\u9009\u62e9\u987e\u5ba2",
      "\u5e76\u5f00\u542f\u670d\u88c5\u754c\u9762", "\u670d\u88c5\u754c\u9762\u5f00\u542f\u540e",
      "\u63091~3\u952e\u9009\u62e9\u6b3e\u5f0f", "\u63094~6\u952e\u9009\u62e9\u989c\u8272", "",
      "\u670d\u88c5\u5339\u914d\u6b63\u786e\u540e", "\u63097~9\u952e\u4e3a\u987e\u5ba2",
      "\u9009\u62e9\u8bd5\u8863\u95f4", "\u987e\u5ba2\u5728\u8bd5\u8863\u95f4\u5b8c",
      "\u6210\u8bd5\u8863\u540e\u9009\u62e9\u987e", "\u5ba2\u5f00\u542f\u670d\u88c5\u5c3a\u5bf8",
      "\u754c\u9762\u3002", "\u670d\u88c5\u5c3a\u5bf8\u754c\u9762\u5f00", "\u542f\u540e",
      "\u63097~9\u952e\u4e3a\u987e\u5ba2", "\u9009\u62e9\u5c3a\u5bf8", "\u5b8c\u6210\u9500\u552e", "", "", "",
      "\u627e\u51c6\u65f6\u673a", "\u4e3a\u6a21\u7279\u62cd\u7167\u3002", "\u6a21\u7279\u51fa\u73b0\u540e",
      "\u6309\u6a21\u7279\u4f4d\u7f6e\u7684", "\u6570\u5b57\u952e\u9009\u4e2d\u6a21\u7279",
      "\u51c6\u5907\u4e3a\u6a21\u7279\u62cd\u7167", "\u5f53\u76f8\u673a\u6846\u4e0e\u6a21\u7279",
      "\u6240\u62cd\u89d2\u5ea6\u543b\u5408\u65f6", "\u76f8\u673a\u6846\u5f00\u59cb\u95ea\u8000\uff0c",
      "\u8fc5\u901f\u6309\u6a21\u7279\u4f4d\u7f6e", "\u7684\u6570\u5b57\u952e\u4e3a\u6a21\u7279",
      "\u62cd\u7167\u3002", "", "", "", "\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42",
      "\u5236\u4f5c\u51fa\u76f8\u5e94\u7684\u5e03", "\u5236\u54c1\u5356\u7ed9\u987e\u5ba2\u3002",
      "\u63091~3\u952e", "\u4e3a\u68c9\u82b1\u6d47\u6c34", "\u6d47\u6c34\u540e\u7684\u68c9\u82b1",
      "\u5f00\u59cb\u751f\u957f\u3002", "\u4e0d\u6d47\u6c34\u68c9\u82b1\u67af\u840e\uff0c",
      "\u6d47\u6c34\u8fc7\u591a\u68c9\u82b1\u751f", "\u957f\u8fc7\u76db\u6b7b\u4ea1\u3002", "\u63094~6\u952e",
      "\u91c7\u53d6\u68c9\u82b1\u5e76", "\u5b58\u5165\u5236\u4f5c\u69fd\u3002", "\u63097~9\u952e",
      "\u4ece\u5236\u4f5c\u69fd\u4e2d\u53d6\u51fa", "\u539f\u6599\u5236\u4f5c\u5546\u54c1\u3002",
      "\u5236\u4f5c\u69fd\u4e3a0\u5219", "\u65e0\u6cd5\u5236\u4f5c\u3002", "\u987e\u5ba2\u9700\u6c42\u5168\u90e8",
      "\u5b8c\u6210\u540e", "\u6309\u5de6\uff0c\u4e0a\uff0c\u53f3\u952e",
      "\u5c06\u5e03\u5236\u54c1\u5356\u7ed9\u987e\u5ba2", "\u5b8c\u6210\u9500\u552e\u3002", "", "",
      "\u6309\u7167\u987e\u5ba2\u7684\u8981\u6c42", "\u5236\u4f5c\u51fa\u76f8\u5e94\u7684\u5e03",
      "\u5236\u54c1\u5356\u7ed9\u987e\u5ba2\u3002", "\u63091~3\u952e", "\u7ed9\u7ef5\u7f8a\u5403\u8349",
      "\u5403\u8349\u540e\u7684\u7ef5\u7f8a", "\u5f00\u59cb\u751f\u957f\u3002",
      "\u4e0d\u5582\u517b\u7ef5\u7f8a\u997f\u6b7b\uff0c", "\u5582\u517b\u8fc7\u591a\u7ef5\u7f8a\u8425",
      "\u517b\u8fc7\u76db\u6b7b\u4ea1\u3002", "\u63094~6\u952e", "\u91c7\u53d6\u7f8a\u6bdb\u5e76",
      "\u5b58\u5165\u5236\u4f5c\u69fd\u3002", "\u63097~9\u952e", "\u4ece\u5236\u4f5c\u69fd\u4e2d\u53d6\u51fa",
      "\u539f\u6599\u5236\u4f5c\u5546\u54c1\u3002", "\u5236\u4f5c\u69fd\u4e3a0\u5219",
      "\u65e0\u6cd5\u5236\u4f5c\u3002", "\u987e\u5ba2\u9700\u6c42\u5168\u90e8", "\u5b8c\u6210\u540e",
      "\u6309\u5de6\uff0c\u4e0a\uff0c\u53f3\u952e", "\u5c06\u5e03\u5236\u54c1\u5356\u7ed9\u987e\u5ba2",
      "\u5b8c\u6210\u9500\u552e\u3002", "", ""};
  String[] aboutTexts = {"\u53d1\u884c\u5546:", "Sample Pub",
      "Holdings", "Ltd.", "", "\u5ba2\u670d\u4fe1\u7bb1:", "support@",
      "publisher.example", "", "\u5ba2\u670d\u7535\u8bdd:", "0000000000", "", "\u5f00\u53d1\u5546:",
      "Sample Dev", "Studio",
      "[Sample Soft", "Works]", "", "\u7f51\u5740\uff1a",
      "www.sample", ".example", "", "\u5ba2\u670d\u4fe1\u7bb1:", "game@sample", ".example", "",
      "\u5ba2\u670d\u7535\u8bdd:", "000-", "00000000-000", ""};
  int viewWidth = 176;
  int viewHeight = 208;
  int textOffset;
  Image backgroundImage;
  Image overlayImage;
  int cursorX;
  int cursorY;
  boolean toggled;
  int scrollLimit = 240;
  int pageIndex;
  byte[] saveBuffer = new byte[7];
  RecordStore recordStore;

  public GameCanvas(luxyryMildlet midlet) {
    this.midlet = midlet;
    // Static handle to the most recently built canvas; a second construction replaces it.
    instance = this;
    this.setFullScreenMode(true);
    // Face 0, style 0, size 8 are FACE_SYSTEM, STYLE_PLAIN and SIZE_SMALL.
    this.font = Font.getFont(0, 0, 8);
    // Width of one full-width glyph measured from the chosen font, so text layout follows the
    // device font.
    this.charWidth = this.font.stringWidth("\u5bbd");
    this.lineHeight = 25;
    // Only indices below 64 allocate anything; each array is filled up to its own guard (4, 9, 16,
    // 30, 64), so attributes and itemSlots must hold at least 16 entries or this loop throws
    // ArrayIndexOutOfBoundsException.
    for (int i = 0; i < 312; i++) {
      if (i < 4) {
        this.rects[i] = new Rect();
      }
      if (i < 9) {
        this.records[i] = new ArrayRegs();
        this.counters[i] = new Counters();
      }
      if (i < 16) {
        this.attributes[i] = new Attributes();
        this.itemSlots[i] = new ItemSlot();
      }
      if (i < 30) {
        this.registers[i] = new IntRegs();
      }
      if (i < 64) {
        this.anchors[i] = new Anchor();
        this.frames[i] = new Frame();
      }
    }
    // A fixed 176 x 208 layout is used instead of the canvas size, giving centre 88, 104.
    this.screenWidth = 176;
    this.screenHeight = 208;
    this.centerX = this.screenWidth / 2;
    this.centerY = this.screenHeight / 2;
    this.startTime = System.currentTimeMillis();
    this.busy = false;
    this.inputLocked = false;
    this.elapsedTicks = 0L;
    this.bonusState = 0;
    this.selection = 0;
    this.initialize();
    this.nextState = 1;
    this.logoImage = this.loadImage("logo.png");
    this.logoAltImage = this.loadImage("logo1.png");
    this.gradeImage = this.loadImage("grade.png");
    this.titleImages = this.loadImages("Title", this.titleImages);
    this.popMenuImages = this.loadImages("PopMenu", this.popMenuImages);
    this.visible = true;
    this.game = new GameSound();
    // Started last so the render loop never sees fields that are still unset.
    new Thread(this).start();
  }

  public void paint(Graphics g) {
    this.graphics = g;
    try {
      this.graphics.setFont(this.font);
      this.frameStart = System.currentTimeMillis();
      this.runCommands();
      if (this.nextState == 1) {
        this.bonusState++;
        this.drawSplash();
      } else if (this.nextState == 999) {
        // paused screen shown after the canvas was hidden
        this.graphics.setColor(0);
        this.graphics.fillRect(0,0,this.screenWidth, this.screenHeight);
        this.graphics.setColor(0xffffff);
        // Anchor 17 is Graphics.TOP | HCENTER, centring the text horizontally with its top 8
        // pixels above mid-screen.
        this.graphics.drawString("\u6309\u786E\u5B9A\u952E\u7EE7\u7EED\u6E38\u620F", this.screenWidth / 2,this.screenHeight / 2 - 8,17);
      }else if (this.nextState == 3) {
        this.drawNightScene();
      }else if (this.nextState == 4) {
        this.drawMainMenu2();
      }else if (this.nextState == 6) {
        this.drawTwoItemMenu();
      }else if (this.nextState == 7) {
        this.drawTraitPage();
      }else if (this.nextState == 8) {
        this.drawLevelPage();
      }else if (this.nextState == 9) {
        this.drawAboutPage();
      }else if (this.nextState == 5) {
        this.drawSettingsPage();
      }else if (this.nextState == 10) {
        this.drawStartMenu();
      }else if (this.nextState == 11) {
      }else if (this.nextState == 12) {
        this.drawDifficultyPage();
      }else if (this.nextState == 56) {
        this.drawNameList();
      }else if (this.nextState == 13) {
      }else if (this.nextState == 14) {
        this.drawSelectionMenu();
      }else if (this.nextState == 15) {
        this.updateSprites();
        this.drawGameBoard();
      }else if (this.nextState == 16) {
        this.updateEnemies();
        this.paintShop();
      }else if (this.nextState == 17) {
        this.updateFrame();
        this.paintGame();
      }else if (this.nextState == 18) {
        this.tick();
        this.paintPanels();
      }else if (this.nextState == 19) {
        this.updateShooters();
        this.paintHeroBoard();
      }else if (this.nextState == 20) {
        this.updateSpawnsTimed();
        this.paintEnemyBoard();
      }else if (this.nextState == 21) {
        this.updateSpawnsTimed();
        this.paintEnemyBoardScaled();
      }else if (this.nextState == 32) {
      }else if (this.nextState == 22) {
      }else if (this.nextState == 54) {
      }else if (this.nextState == 40) {
      }else if (this.nextState == 41) {
        this.setColor(0,0,0);
        this.fillRectangle(0,0,this.screenWidth, this.screenHeight);
      }else if (this.nextState == 42) {
      }else if (this.nextState == 44) {
        // Countdown run by the caller setting fadeStep above 4. Above 4 the old board is drawn
        // under the loading overlay, at exactly 4 the menu is loaded once, and below 4 only the
        // overlay shows until 0 switches to state 22. With fadeStep 5 the load happens on the
        // first frame.
        fadeStep--;
        if (fadeStep > 4) {
          // Only difficulty 0 to 6 has a board; any other value draws just the loading overlay.
          if (this.difficulty == 0) {
            this.drawGameBoard();
          }else if (this.difficulty == 1) {
            this.paintShop();
          }else if (this.difficulty == 2) {
            this.paintGame();
          }else if (this.difficulty == 3) {
            this.paintPanels();
          }else if (this.difficulty == 4) {
            this.paintHeroBoard();
          }else if (this.difficulty == 5) {
            this.paintEnemyBoard();
          }else if (this.difficulty == 6) {
            this.paintEnemyBoardScaled();
          }
          this.drawLoading();
        }else if (fadeStep == 4) {
          this.loadMenu();
          // Puts the point (stats.timer, stats.step) at the screen centre, e.g. timer 200 gives
          // mapOffsetX 200 - 88 = 112.
          this.mapOffsetX = this.stats.timer - this.centerX;
          this.mapOffsetY = this.stats.step - this.centerY;
        }else {
          this.drawLoading();
          if (fadeStep == 0) {
            this.elapsedTicks = 0L;
            this.touchEnabled = true;
            this.nextState = 22;
            this.setPaused(this.SLOT_SECOND,true);
          }
        }
      }else if (this.nextState == 43) {
        // Same countdown shape as state 44, but at 4 every cached image is dropped before
        // prepareNextScene, so the next scene reloads what it needs.
        fadeStep--;
        if (fadeStep > 4) {
          this.drawLoading();
        }else if (fadeStep == 4) {
          this.sceneImage = null;
          for (int i = 0; i < this.imageCacheSize; i++) {
            this.imageCache[i] = null;
          }
          this.prepareNextScene();
        }else {
          if (this.difficulty == 0) {
            this.drawGameBoard();
          }else if (this.difficulty == 1) {
            this.paintShop();
          }else if (this.difficulty == 2) {
            this.paintGame();
          }else if (this.difficulty == 3) {
            this.paintPanels();
          }else if (this.difficulty == 4) {
            this.paintHeroBoard();
          }else if (this.difficulty == 5) {
            this.paintEnemyBoard();
          }else if (this.difficulty == 6) {
            this.paintEnemyBoardScaled();
          }
          this.drawLoading();
          if (fadeStep == 0) {
            this.elapsedTicks = 0L;
            // Integer halving, e.g. 91 becomes 45. It runs once, on the frame fadeStep reaches 0.
            this.config.labelX = (short) (this.config.labelX / 2);
            this.frameCounter = this.config.labelX;
            // Difficulty 0 to 6 maps to states 24 to 30, which the range branch below handles.
            this.nextState = 24 + this.difficulty;
          }
        }
      }else if (this.nextState == 45) {
      }else if (this.nextState == 57) {
      }else if (this.nextState == 73) {
        this.drawConfirmDialog2();
      }else if (this.nextState == 46) {
      }else if (this.nextState == 47) {
      }else if (this.nextState == 48) {
      }else if (this.nextState == 49) {
      }else if (this.nextState == 50) {
      }else if (this.nextState == 51) {
      }else if (this.nextState == 55) {
      }else if (this.nextState >= 24 && this.nextState <= 30) {
        this.updateEvents();
        if (this.difficulty == 0) {
          this.drawGameBoard();
        }else if (this.difficulty == 1) {
          this.paintShop();
        }else if (this.difficulty == 2) {
          this.paintGame();
        }else if (this.difficulty == 3) {
          this.paintPanels();
        }else if (this.difficulty == 4) {
          this.paintHeroBoard();
        }else if (this.difficulty == 5) {
          this.paintEnemyBoard();
        }else if (this.difficulty == 6) {
          this.paintEnemyBoardScaled();
        }
      }else if (this.nextState == 23 || this.nextState == 31) {
        if (this.actionDelay > 0) {
          this.actionDelay--;
        }
        // State 31 only counts actionDelay down and draws nothing itself.
        if (this.nextState == 23) {
          this.drawResult();
        }
      }else if (this.nextState == 76) {
        this.drawConfirmDialog();
      }else if (this.nextState == 52) {
        this.drawTicketDialog();
      }else if (this.nextState == 58) {
        this.drawMainMenu();
      }else if (this.nextState == 59) {
        this.drawSleeping();
        if (this.actionDelay > 0) {
          this.actionDelay--;
        }
        // Once the delay reaches 0, this arms a five-step countdown and moves to state 54.
        if (this.actionDelay == 0) {
          this.fadeStep = 5;
          this.nextState = 54;
        }
      }else if (this.nextState == 33) {
      }else if (this.nextState == 79) {
        this.drawNoSaveMessage();
      }
      // Runs after the state's own drawing, so the progress scene paints on top. arrowImages are
      // released on the frame cooldown reaches 0.
      if (((this.nextState >= 15) && (this.nextState <= 21)) && this.activeSlot == this.MENU_MAIN && this.cooldown > 0) {
        this.drawProgressScene();
        this.cooldown--;
        if (this.cooldown == 0) {
          for (int i = 0; i < 8; i++) {
            this.arrowImages[i] = null;
          }
        }
      }
      this.frameElapsed = (int) (System.currentTimeMillis() - this.frameStart);
      // Sleep is at least 20 ms, e.g. frameDelay 80 with 30 ms spent gives 50; with 70 ms spent it
      // gives 20.
      if (this.frameElapsed >= this.history.frameDelay) {
        this.sleepMillis = 20;
      }else {
        this.sleepMillis = this.max(20,this.history.frameDelay - this.frameElapsed);
      }
      // Not reached when the frame throws, so elapsedTicks counts only completed frames.
      this.elapsedTicks += 1L;
    }  catch (Exception localException) {
      localException.printStackTrace();
    }
  }

  protected void keyPressed(int keyCode) {
    switch (this.nextState) {
      case 3:
        this.keyBack(keyCode);
        break;
      case 17:
        this.handleOrderKey(keyCode);
        break;
      case 73:
        this.handleExitKey(keyCode);
        break;
      case 10:
        this.stateSettings(keyCode);
        break;
      case 19:
        this.handleBuildKey(keyCode);
        break;
      case 18:
        this.handleUnitKey(keyCode);
        break;
      case 15:
        this.handleGameKey(keyCode);
        break;
      case 20:
      // States 20 and 21 share one key handler. States without a case ignore key presses.
      case 21:
        this.handleMenuKey(keyCode);
        break;
      case 11:
        this.handleReadyKey(keyCode);
        break;
      case 13:
        this.handleStatsKey(keyCode);
        break;
      case 52:
        this.handleTicketKey(keyCode);
        break;
      case 12:
        this.row(keyCode);
        break;
      case 7:
        this.handleSceneKey(keyCode);
        break;
      case 4:
        this.shakeScreen(keyCode);
        break;
      case 23:
        this.handleNewGameKey(keyCode);
        break;
      case 5:
        this.stateMenu(keyCode);
        break;
      case 58:
        this.navigateMenu(keyCode);
        break;
      case 6:
        this.stateHelp(keyCode);
        break;
      case 8:
        this.handleMessageKey(keyCode);
        break;
      case 14:
        this.stateResult(keyCode);
        break;
      case 9:
        this.handleResultKey(keyCode);
        break;
      case 76:
        this.handleOptionKey(keyCode);
        break;
      case 33:
      case 79:
        switch (keyCode) {
          // 53 is Canvas.KEY_NUM5, so the 5 key works the same as -5 here.
          case -5:
          case 53:
            this.nextState = this.pop(true);
            return;
        }
        break;
      case 999:
        // Only key code -5 resumes. If a state entry was pending when the pause began, it is
        // replayed through enterState and inputLocked stays set; otherwise the lock is cleared.
        if (keyCode == -5) {
          this.nextState = this.savedState;
          if (this.inputLocked && this.pendingFlag) {
            this.enterState(this.lastState, true);
            break;
          }
          this.inputLocked = false;
        }
        break;
      case 16:
        this.stateGameOver(keyCode);
        break;
      case 56:
        this.stateIntro(keyCode);
    }
  }

  protected void keyReleased(int keyCode) {
    // Any key release clears busy, whatever the state.
    this.busy = false;
    // In state 22, releasing a key while in modeC returns the cursor to ACTION_MOVE and restarts
    // input at index 0.
    if ((this.nextState == 22) && (this.stats.xCursor == this.modeC)) {
      this.stats.xCursor = this.ACTION_MOVE;
      this.stats.inputIndex = 0;
    }
  }

  protected void hideNotify() {
    // Skips a second hide while already paused, which would otherwise overwrite savedState with
    // 999 and lose the state to resume.
    if (this.nextState != 999) {
      this.resumeFlag = 1;
      this.savedState = this.nextState;
      // Stopping sound is wrapped so a failure there still lets the pause bookkeeping below
      // finish.
      try {
        this.game.stop();
      }  catch (Exception localException) {
        localException.printStackTrace();
      }
      this.busy = false;
      // Same reset as keyReleased, so a move held when the canvas is hidden does not stay latched
      // in modeC.
      if ((this.nextState == 22) && (this.stats.xCursor == this.modeC)) {
        this.stats.xCursor = this.ACTION_MOVE;
        this.stats.inputIndex = 0;
      }
      this.visible = false;
    }
  }

  protected void showNotify() {
    // Only a hide recorded by hideNotify leads to the paused screen; the first show after
    // construction keeps the current state.
    if (this.resumeFlag == 1) {
      this.nextState = 999;
      this.resumeFlag = 0;
    }
    this.visible = true;
  }

  /**
   * Never exits. repaint() only queues a paint, so the sleep sets the frame pace, not the paint
   * duration.
   */
  public void run() {
    while (true) {
      this.repaint();
      try {
        // Sleeps frameDelay only when it is below 170 and the splash (1) or night scene (3) is not
        // showing; otherwise a fixed 80 ms, e.g. frameDelay 170 gives 80 ms.
        if ( (170 - this.history.frameDelay > 0) && (this.nextState != 1) &&(this.nextState != 3)) {
          Thread.sleep(this.history.frameDelay);
        }else {
          Thread.sleep(80L);
        }
      }  catch (Exception localException) {
        localException.printStackTrace();
      }
    }
  }
}
