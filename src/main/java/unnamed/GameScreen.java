/*
 * Drives the whole game screen as a state machine keyed on the static screenState: enter()
 * prepares input, font, lane queues and storage and then starts at state 0, after which update()
 * and render() each frame call the handlers for the current state. State 0 is the logo stage:
 * startUp may load a logo image, updateLogo ends its display after a fixed time, paintLogo draws
 * either the logo or the intro, and a start key in checkStartKey or the end of the intro moves to
 * state 4 while loading card, item and settings data. Most counters, tables and flags are static
 * fields set in the static block, so every GameScreen instance shares them.
 */
package unnamed;

import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Main game screen: holds the game state and dispatches update and render by screen state.
 */
public final class GameScreen extends BaseCanvas {

    /**
     * Static, so one value is shared by all instances. Both update() and render() switch on it,
     * and a value with no case in a switch does nothing in that phase. State 2, for example, is
     * handled by neither method.
     */
    public static int screenState;
    public int selectedIndex;
    public MainCanvas input;
    public static short state = 0;
    public static short bgY = 0;
    /**
     * Static and null until enter() runs. render() installs it on the Graphics object on every
     * frame.
     */
    public static Font font;
    public SafeRandom random = new SafeRandom();
    public int focusIndex = -1;
    public static final short buttonIds[] = {240, 241};
    public static final short arrowIcons[] = {345, 346};
    public static boolean active = false;
    /**
     * Cleared by startUp just before loadResources, so whether the logo image is shown depends
     * only on what that call leaves in this flag.
     */
    public static boolean logoReady = false;
    /**
     * Holds the logo image only while mode2 is 0. updateLogo drops the reference when that stage
     * ends.
     */
    public Image background2 = null;
    /**
     * Logo sub-stage: 0 while the logo image is displayed and 1 afterwards. updateLogo,
     * checkStartKey and paintLogo all branch on it.
     */
    public static byte mode2 = 0;
    /**
     * Set when the logo image loads and used by updateLogo as the start of its five-second window.
     */
    public long startTime;
    public static final short menuIds[] = {134, 135, 136, 137, 138, 139, 167, 168, 220};
    /**
     * Holds the same ids as menuIds in a different order, except 220, which it does not contain.
     */
    public static final short alternateIconIds[] = {138, 139, 137, 136, 134, 167, 168, 135};
    public static final short cursorIds[];
    public static final short bannerIds[];
    public static short itemIcon;
    public static short cursorIcon;
    public static final short itemIds[];
    public static final short animIds[];
    public static final short bonusIds[];
    public static final short effectIds[];
    public static final short bonusIds2[];
    public static final short backdropIds[];
    public static byte[] levelCounts;
    public static boolean extraMode;
    public static final short bonusTable[];
    public static final short frameIds[];
    public static short phase;
    public static final short hintIds[];
    public static final short arrowIds[];
    public static final short footerIds[];
    public StageView level;
    public Actor2 activeUnit;
    public Actor2 nextUnit;
    public Actor currentUnit;
    public Table activeSlot;
    public LevelLoader animator = new LevelLoader();
    public Attributes currentItem;
    public RenderQueue effects = new RenderQueue();
    public static long startClock;
    public static long duration;
    public int cursorOffset = 0;
    public int scrollY = 0;
    public static int cursorDelta;
    public static int levelList[];
    public static int currentWave;
    public int enemyTotal = 0;
    public int enemyDefeated = 0;
    public Vector floatingTexts = new Vector();
    public static int coinsEarned;
    public static int bonus;
    public static int coinCount;
    public static int gold;
    public HumanLoader cardTable = new HumanLoader();
    public FoodLoader itemRegistry = new FoodLoader();
    public Vector activeObjects = new Vector();
    public Vector reserveUnits = new Vector();
    public Vector deckA = new Vector();
    public Vector effects2 = new Vector();
    public Vector blocks = new Vector();
    /**
     * enter() fills this with deckA, effects2 and blocks in that order, so indexes 0, 1 and 2
     * refer to those vectors. Each further call to enter() appends the three again.
     */
    public Vector laneQueues = new Vector();
    public static Vector activeRow;
    public Hashtable activeEnemies = new Hashtable();
    public Hashtable actorsByKey = new Hashtable();
    public Vector slots;
    public Hashtable cache = new Hashtable();
    public Vector events = new Vector();
    public int[] pendingEvent = null;
    public int[] currentSpawn = null;
    public Hashtable cache2 = new Hashtable();
    public Vector drawOrder = new Vector();
    public Vector freedSlots = new Vector();
    public short[] cursorPos = {-1, -1};
    public short[][] activeLayout;
    public static final short blockTableA[][];
    public static final short blockTableB[][];
    public static final short blockTableC[][];
    public static final short layoutTable[][];
    public static final short slotPositions[][];
    public static boolean[] flags;
    public static final short[] baseCoords;
    public static final int[][] levelTable;
    public static final int[][] costTable;
    public boolean slotBusy[] = {false, false, false, false};
    public Sprite hudPanel;
    public Sprite backButton;
    public Sprite nextButton;
    public String helpText = "1.\u5de6\u8f6f\u952e\u9053\u5177\u4f7f\u7528,\u53f3\u8f6f\u952e\u7cfb\u7edf\u83dc\u5355\n2.\u6570\u5b57\u952e1/2/3/4/5/6\u6267\u884c\u76f8\u5e94\u7684\u5ea7\u6b21\u64cd\u4f5c.\n3.\u6570\u5b57\u952e7/9\u8fdb\u884c\u697c\u5c42\u5feb\u901f\u5207\u6362.\n4.\u6570\u5b57\u952e8\u9009\u4e2d\u5ba2\u4eba/\u5feb\u901f\u5207\u6362\u5ba2\u4eba.\n5.\u53f3\u8f6f\u952e\u53d6\u6d88\u5ba2\u4eba\u9009\u4e2d\n6.\u5458\u5de5\u5c5e\u6027\u503c\u8d8a\u9ad8,\u6548\u7387\u4f1a\u8d8a\u9ad8.\u4f46\u65e5\u85aa\u4e5f\u4f1a\u8d8a\u9ad8.\n7.\u5ba2\u4eba\u8eab\u4e0a\u7684\u6570\u5b57\u4e3a\u4eba\u6570\u800c\u4e0d\u662f\u5ea7\u4f4d\u53f7\n8.\u7ed3\u8d26\u5b8c\u4e00\u5b9a\u8981\u8bb0\u5f97\u6e05\u7406\u684c\u9762,\u5426\u5219\u65e0\u6cd5\u5b89\u6392\u65b0\u7684\u5ba2\u4eba\u5165\u5ea7.\n9.\u5ba2\u4eba\u4f1a\u968f\u7740\u697c\u5c42\u5207\u6362\u800c\u81ea\u52a8\u4e0a\u697c.\n10.\u7814\u53d1\u83dc\u80b4\u9700\u8981\u6d88\u8017\u5927\u91cf\u7684\u91d1\u94b1.\n";
    public String titleText = "STARRIVER\u8363\u8a89\u51fa\u54c1";
    public String contactText = "\u661f\u6cb3\u6570\u7801\u5de5\u4f5c\u5ba4 \n\u5ba2\u670d\u7535\u8bdd\uff1a0000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example \n";
    public String currentText;
    public byte textMode;
    public int scrollOffset = 0;
    public int animStep;
    public long animTimestamp;
    public String tipText;
    public String[] tipTexts = {"\u91d1\u9497\u7b49\u7ea7\u8d8a\u9ad8,\u96c7\u4f63\u7684\u8d39\u7528\u8d8a\u9ad8",
            "\u6269\u5efa\u697c\u5c42\u540e,\u53ef\u4ee5\u62e5\u6709\u66f4\u591a\u7684\u7a7a\u95f4\u653e\u7f6e\u9910\u684c",
            "\u9ad8\u7ea7\u83dc\u80b4\u7814\u53d1\u540e,\u4f1a\u7ed9\u5ba2\u6808\u5e26\u6765\u66f4\u591a\u7684\u4eba\u6c14\u4ee5\u53ca\u6536\u5165",
            "\u5ba2\u4eba\u7684\u5fc3\u60c5\u503c\u4f1a\u968f\u65f6\u95f4\u53d8\u5316",
            "\u5982\u679c\u5ba2\u4eba\u751f\u6c14\u4e86,\u4f7f\u7528\u2018\u4e07\u4e8b\u53ef\u4e50\u2019\u8ba9\u4ed6\u4eec\u6d88\u6d88\u6c14\u5427",
            "\u987e\u5ba2\u662f\u4e0a\u5e1d,\u522b\u8ba9\u4e0a\u5e1d\u4e45\u7b49\u4e86",
            "\u9910\u684c\u4e0d\u591f\u65f6,\u53ef\u4ee5\u8d2d\u4e70\u65b0\u7684\u9910\u684c\u6765\u589e\u52a0",
            "\u7ecf\u5e38\u88c5\u4fee\u4e0b\u5ba2\u6808\uff0c\u56de\u5934\u5ba2\u624d\u4f1a\u66f4\u591a",
            "\u6bcf\u5929\u7ed3\u675f\u540e\u624d\u53ef\u4ee5\u8fdb\u884c\u5ba2\u6808\u7684\u89c4\u5212"};
    public static byte dialogMode;
    private Sprite[] sprites;
    public int menuIndex = 0;
    public int subIndex = 0;
    public int startTick = 0;
    public int attempts = 0;
    public int chosenSlot = 0;
    public byte menuType;
    public int messageIndex = 0;
    public boolean animating = false;
    public long lastTick = 0L;
    public long elapsed;
    public int[][] messagePos = {{0, 140}, {45, 10}, {45, 10}, {0, 0}, {45, 10}};
    public boolean[] achieved = {false, false, false, false, false, false, false};
    public boolean[] stepFlags = {false, false, false, false, false};
    public boolean[] hintDone = {false, false, false, false};
    public boolean autoStart = false;
    public String customerLabel = "\u5fc3\u60c5\u503c\u5f520";
    public String[] dialogLines = {"\u8001\u677f\uff01\u56db\u4eba\u9910\u684c\u8fd8\u6709\u5ea7\u5417",
            "\u7f8e\u5973\uff01\u70b9\u9910\uff01",
            "\u987e\u5ba2\u7684\u5fc3\u60c5\u503c\u5f520\u53ef\u662f\u4f1a\u6c14\u6124\u7684\u79bb\u5f00",
            "\u4e0a\u83dc\uff01\u9178\u8fa3\u571f\u8c46\u4e1d\u3001\u56db\u559c\u4e38\u5b50",
            "\u5403\u9971\u4e86\uff01\u7ed3\u8d26\uff01"};
    public Kind[] entries;
    public String[] tutorialLines = {"\u6309", "\u201c8\u952e\u201d",
            "\u9009\u4e2d\u5ba2\u4eba,\u7136\u540e\u6309\u95ea\u52a8\u684c\u53f7\u7684\u76f8\u5e94\u6570\u5b57\u952e\u5f15\u5ba2\u4eba\u5165\u5ea7,",
            "\u5ba2\u4eba\u8eab\u4e0a\u7684\u6570\u5b57\u4e3a\u4eba\u6570!",
            "\u5ba2\u4eba\u5165\u5ea7\u540e\u9700\u8981\u70b9\u83dc,",
            "\u6309\u684c\u53f7\u76f8\u5e94\u6570\u5b57\u952e\u70b9\u83dc", "\u83dc\u80b4\u505a\u597d\u540e,",
            "\u6309\u4e0b\u83dc\u80b4\u4e0a\u663e\u793a\u7684\u5bf9\u5e94\u6570\u5b57\u952e,",
            "\u670d\u52a1\u5458\u4f1a\u81ea\u52a8\u5c06\u83dc\u80b4\u7aef\u9001\u81f3\u76f8\u5e94\u7684\u9910\u684c!",
            "\u5ba2\u4eba\u5403\u5b8c\u540e,",
            "\u6309\u4e0b\u5bf9\u5e94\u7684\u6570\u5b57\u952e\u8fdb\u884c\u7ed3\u8d26\u64cd\u4f5c,",
            "\u6bcf\u6b21\u7ed3\u5b8c\u5e10\u540e,\u670d\u52a1\u5458\u9700\u8981\u5bf9\u9910\u684c\u8fdb\u884c\u6e05\u7406",
            "\u51c6\u5907\u7ecf\u8425\u4f60\u7684\u5ba2\u6808\u5427!\u6bcf\u65e5\u8425\u4e1a\u65f6\u95f4\u4e3a\u65e910\u70b9\u81f3\u665a9\u70b9!\u8425\u4e1a\u7ed3\u675f\u540e,\u53ef\u4ee5\u5bf9\u5ba2\u6808\u8fdb\u884c\u64cd\u4f5c"};
    public String[] hintLines = {"\u5f53\u51fa\u73b0\u4e00\u697c\u65e0\u6cd5\u5b89\u7f6e\u5ba2\u4eba\u7684\u60c5\u51b5\u65f6,\u53ef\u4ee5\u901a\u8fc7",
            "\u6570\u5b57\u952e9", "\u5207\u5165\u4e8c\u697c\u8fdb\u884c\u670d\u52a1",
            "\u8bf7\u8fdb\u5165\u83dc\u5355\u5230", "\u2018\u804c\u5de5\u67e5\u770b\u2019", ",\u8c03\u52a8",
            "\u81f3\u5c11\u4e00\u540d\u670d\u52a1\u5458", "\u5230\u65b0\u5efa\u697c\u5c42\u8fdb\u884c\u670d\u52a1!",
            "\u697c\u5c42\u8fdb\u884c\u5207\u6362\u65f6,",
            "\u5ba2\u4eba\u4f1a\u968f\u7740\u697c\u5c42\u5207\u6362\u800c\u81ea\u52a8\u4e0a\u4e0b\u697c",
            "\u83dc\u80b4'2-1'", "\u8868\u793a\u4e8c\u697c\u4e00\u684c\u7684\u83dc\u80b4\u5b8c\u6210\uff0c",
            "\u64cd\u4f5c\u4e8c\u697c\u7684\u670d\u52a1\u5458\u53ef\u4ee5\u76f4\u63a5\u4e0a\u83dc"};
    private boolean exiting = false;
    public byte flags2;
    public byte menuState;
    public static short[] achievementIds;
    public static short[] reelAltIcons;
    public static final byte achievementFlags[];
    public byte selectedRow;
    public byte rowOffset;
    public static byte scrollIndex;
    public static byte scrollOffset2;
    public static byte currentSlot;
    public static byte rowCount;
    public static byte visibleRows;
    public static short scrollPixels;
    public static short animFrame;
    public static boolean canScrollDown;
    public static boolean canScrollUp;
    public static boolean scrollingUp;
    public static boolean scrollingDown;
    public byte mode;
    public byte cursorPos2;
    public byte excludedPos;
    public byte pieceType;
    public boolean actionSent;
    public byte levelSelection;
    public byte selectMode;
    public short levelMax;
    public byte phase2;
    public long readyStart;
    public int bonusPercent;
    public Image background;
    public int tickCount;
    public Sprite introTitle;
    public Sprite letterSprites[];
    public Sprite introSubtitle;
    public boolean flashOn;
    public Sprite dataPanels[];
    public Sprite buttonSprites[];
    public Table[] unitsA;
    public Table[] unitsB;
    public Table[] unitsC;
    public short[] palette;
    public long stateStart;
    public Image fadeFull;
    public Image fadeMid;
    public Image fadeLow;
    public Image fadeCurrent;
    public int stepDelay;
    public int sequenceStep;
    public byte menuMode;
    public short[] activeIds;
    public byte cursorIndex;
    public Sprite[] optionButtons;
    public Sprite cursor;
    public int sliderStep;
    public long pauseStart;
    public long pauseNow;
    public int dialogId;
    public short dialogIcon;
    public short dialogIconAlt;
    public byte dialogType;
    public int dialogArg1;
    public int dialogArg2;
    public int bottomMargin;
    public static int zoneAX;
    public static int zoneAY;
    public static int zoneBX;
    public static int zoneBY;
    public static int zoneCX;
    public static int zoneCY;
    public static int zoneW;
    public static int zoneH;
    public static int swipeStartX;
    public static int swipeStartY;
    public static int scrollSpeed;
    public static byte[] cmdState;
    public static boolean cmdDirty;
    public static boolean cmdChanged;
    public static int pendingCmd;
    public static byte spawnThreshold;
    public int[] pathNode;
    public int[] directions;
    public int[] nextNode;
    public int candidate;
    public static boolean debugLog;
    public String nextScreenName;
    public Dialog musicPlayer;
    public static int logoHalfWidth;
    public static int logoHeight;
    public static int wipeFrameWidth;
    public static int wipeFrameHeight;
    public static int spinnerFrameWidth;
    public static int spinnerFrameHeight;
    public static int footerWidth;
    public static int footerHeight;
    public static byte stage;
    public static byte stageStep;
    public static short frameDelay;
    public static long lastFrameTime;
    public static Image logoImage;
    public static Image wipeImage;
    public static Image spinnerImage;
    public static Image footerImage;
    public static byte transitionType;
    public static long transitionStart;
    public static long transitionFrameMs;
    public static short transitionGrid[];
    public static boolean reverse;
    public static int stepPerCell;
    public int dragDelta;
    public int scrollX;
    public int textStartY;
    public int contentHeight;
    public SaveData storage;
    public static int speedSlow;
    public static int speedFast;
    public static int tickDelay;
    public static final int[] frameSequence;

    static {
        short[] spareIcons = {169, 170, 171, 172, 173, 174, 175};
        cursorIds = new short[]{175, 170, 171, 169, 172, 173, 174};
        short[] spareIconsAlt = {228, 223, 224, 221, 225, 226, 227};
        bannerIds = new short[]{127, 128, 129};
        itemIds = new short[]{122, 123, 59, 58, 124};
        animIds = new short[]{787, 790, 793, 794};
        bonusIds = new short[]{800, 1500, 3000, 5500};
        effectIds = new short[]{830, 829};
        bonusIds2 = new short[]{1114, 1115, 1116, 1117, 1118};
        backdropIds = new short[]{1109, 1110, 1111, 1112, 1113};
        levelCounts = new byte[]{0, 0, 0, 0, 0};
        extraMode = false;
        bonusTable = new short[]{602, 603, 604, 605};
        frameIds = new short[]{806, 805};
        phase = 0;
        hintIds = new short[]{835, 836, 837, 838, 839, 840, 841};
        arrowIds = new short[]{831, 832, 833, 834};
        footerIds = new short[]{236, 234};
        startClock = 0L;
        duration = 360000L;
        cursorDelta = 0;
        levelList = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 17, 18, 19, 20, 21, 12};
        currentWave = 0;
        coinsEarned = 0;
        bonus = 0;
        coinCount = 0;
        gold = 0;
        blockTableA = new short[][]{{40, 150}, {58, 140}, {118, 105}, {136, 98}, {155, 85}};
        blockTableB = new short[][]{{30, 100}, {55, 90}, {80, 80}};
        blockTableC = new short[][]{{20, 120}, {50, 95}, {20, 140}};
        layoutTable = new short[][]{{25, 100}, {43, 86}, {65, 80}, {85, 70}, {105, 60}};
        slotPositions = new short[][]{{45, 105}, {60, 96}, {70, 90}, {80, 84}, {95, 75}, {110, 70}, {125, 65}, {140, 55},
                {153, 50}, {26, 113}, {10, 122}};
        flags = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false};
        baseCoords = new short[]{100, 50};
        // Computed once, when the class is initialised, from the current Layout.cellWidth,
        // Layout.cellHeight and ImageUtil.screenHeight, so later changes to those values do not
        // reach this table. For example, with cellWidth 40, cellHeight 40 and screenHeight 320,
        // row 0 is {40, 320 - 120/2} = {40, 260}. The multiplication comes before the division, so
        // 3*cellHeight/2 keeps the half cell when cellHeight is odd.
        levelTable = new int[][]{{Layout.cellWidth, ImageUtil.screenHeight - 3 * Layout.cellHeight / 2},
                {Layout.cellWidth / 2, ImageUtil.screenHeight - Layout.cellHeight},
                {Layout.cellWidth * 2, ImageUtil.screenHeight - Layout.cellHeight},
                {Layout.cellWidth * 4 / 3, ImageUtil.screenHeight - Layout.cellHeight / 2}};
        // Same x values as levelTable, with every y placed one cellHeight higher. With cellWidth
        // 40, cellHeight 40 and screenHeight 320, row 0 is {40, 320 - 200/2} = {40, 220}, which is
        // 40 above levelTable's 260. Row 1 is {20, 240} against {20, 280}.
        costTable = new int[][]{{Layout.cellWidth, ImageUtil.screenHeight - 5 * Layout.cellHeight / 2},
                {Layout.cellWidth / 2, ImageUtil.screenHeight - 2 * Layout.cellHeight},
                {Layout.cellWidth * 2, ImageUtil.screenHeight - 2 * Layout.cellHeight},
                {Layout.cellWidth * 4 / 3, ImageUtil.screenHeight - 3 * Layout.cellHeight / 2}};
        dialogMode = -1;
        byte[] spareFlags = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        achievementIds = new short[]{133, 132, 131, 130, 550, 551, 596, 597, 598, 599, 984};
        reelAltIcons = new short[]{1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016};
        achievementFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        scrollIndex = 0;
        scrollOffset2 = 0;
        currentSlot = 0;
        rowCount = 0;
        visibleRows = 3;
        scrollPixels = 0;
        animFrame = 0;
        canScrollDown = false;
        canScrollUp = false;
        scrollingUp = false;
        scrollingDown = false;
        swipeStartX = -1;
        swipeStartY = -1;
        scrollSpeed = 0;
        cmdState = new byte[]{1, -1};
        cmdDirty = false;
        cmdChanged = false;
        pendingCmd = -1;
        spawnThreshold = -1;
        debugLog = true;
        transitionType = 0;
        transitionStart = 0L;
        transitionFrameMs = 5L;
        reverse = false;
        stepPerCell = 0;
        speedSlow = 1;
        speedFast = 2;
        tickDelay = 45;
        frameSequence = new int[]{40, 41, 42, 43, 44};
    }

    /**
     * Sets only instance fields. Static fields keep whatever values an earlier instance or the
     * static block left in them, and enter() resets only screenState among the state fields.
     */
    public GameScreen() {
        String[] labels = {"\u4e8c\u4eba\u684c", "\u56db\u513f\u684c", "\u516d\u4eba\u684c", "\u516b\u4eba\u684c"};
        menuState = 0;
        selectedRow = 0;
        rowOffset = 0;
        mode = 0;
        cursorPos2 = 1;
        excludedPos = 1;
        pieceType = 0;
        actionSent = false;
        phase2 = 0;
        readyStart = 0L;
        bonusPercent = 0;
        background = null;
        tickCount = 0;
        flashOn = false;
        palette = new short[]{756, 341, 757, 758};
        fadeCurrent = null;
        stepDelay = 3000;
        dialogIconAlt = -1;
        bottomMargin = 20;
        pathNode = new int[]{-1, -1, -1};
        directions = new int[4];
        nextNode = null;
        candidate = -1;
        nextScreenName = "";
        storage = new SaveData();
        new Input();
    }

    /**
     * The order matters. Input, font, lane queues and storage are all ready before screenState is
     * set to 0 and startUp runs, so the first update() and render() after this call run the logo
     * stage.
     */
    public final void enter() {
        Loader.init(null, 10, 1000000);
        Loader.release();
        input = MainCanvas.getInstance();
        // With the MIDP Font constants, 64, 0 and 8 request a proportional face, plain style and
        // small size.
        font = Font.getFont(64, 0, 8);
        laneQueues.addElement(deckA);
        laneQueues.addElement(effects2);
        laneQueues.addElement(blocks);
        // Storage is initialised before startUp, because startUp may go on to loadSettings.
        storage.initStore();
        screenState = 0;
        startUp();
    }

    /**
     * Runs the per-frame logic for the current screenState. Most states call one or two handlers,
     * and the order of the calls inside a case is the order in which input and animation are
     * processed for that frame.
     */
    public final void update() {
        switch ( screenState ) {
            case 0: {
                updateLogo();
                checkStartKey();
                return;
            }
            case 1: {
                updateOptions();
                handleOptionInput();
                return;
            }
            
            case 17: {
                handleMenuInput();
                return;
            }
            case 9: {
                updateStartMenu();
                updateSprites();
                return;
            }
            // break instead of return has the same effect, because nothing follows the switch.
            case 13: {
                updateTitleInput();
                break;
            }
            case 15: {
                updateSplash();
                return;
            }
            case 10: {
                handleKeyInput();
                updateTimer();
                return;
            }
            case 14: {
                updateIntro();
                return;
            }
            case 18: {
                handleInput();
                updateAnimation();
                return;
            }
            case 19: {
                updateOptionsMenu();
                return;
            }
            case 3: {
                handlePendingAction();
                endInputFrame();
                return;
            }
            
            case 4: {
                updateLoadingScreen();
                return;
            }
            
            case 23: {
                handleInput2();
                updateScroll3();
                return;
            }
            case 22: {
                updateRound();
                updateSlide();
                return;
            }
            // The empty block has no return, so state 5 falls through to case 7 and runs the same
            // two calls.
            case 5: {
            }
            case 7: {
                updateScroll4();
                handleDialogInput();
                return;
            }
            // Calls the same pair as states 5 and 7 in reverse order, so input is handled before
            // the scroll update in this state.
            case 6: {
                handleDialogInput();
                updateScroll4();
                return;
            }
            case 11: {
                handleMenuInput2();
                return;
            }
            case 16: {
                updateReadyTimer();
                updateGameplay();
                return;
            }
            case 25: {
                handleInput3();
                return;
            }
            // States 8 and 12 run no logic. render() also has no case for them, so the frame shows
            // only what the Graphics context already holds.
            case 8: {
                return;
            }
            case 24: {
                updateSelection();
                updateScroll();
                return;
            }
            case 20: {
                updateMenu();
                return;
            }
            case 21: {
                updateShop();
                updateScroll2();
                return;
            }
            
            case 26: {
                handleBackInput();
                updateSequence();
                return;
            }
            case 27: {
                handleAnyKey();
                return;
            }
            case 12: {
                return;
            }
        }
    }

    /**
     * Draws the frame for the current screenState. It resets the colour to black (0) and installs
     * the shared font before dispatching, so every painter starts with the same context.
     */
    public final void render(Graphics graphics) {
        graphics.setColor(0);
        graphics.setFont(font);
        switch ( screenState ) {
            case 0: {
                paintLogo(graphics);
                return;
            }
            case 1: {
                drawOptions(graphics);
                return;
            }
            case 13: {
                drawTitleScreen(graphics);
                return;
            }
            case 15: {
                drawBackButton(graphics);
                return;
            }
            case 10: {
                renderScene(graphics);
                return;
            }
            case 14: {
                drawHelp(graphics);
                return;
            }
            // Dialog states 5, 6 and 7 share one painter, even though update() orders their input
            // and scroll calls differently.
            case 5:
            case 6:
            case 7: {
                drawDialog2(graphics);
                return;
            }
            
            case 24: {
                drawDialog3(graphics);
                return;
            }
            case 25: {
                drawDialog(graphics);
                return;
            }
            case 11: {
                drawTitle(graphics);
                return;
            }
            case 17: {
                drawLevelSelect(graphics);
                return;
            }
            case 16: {
                drawMenuMode(graphics);
                return;
            }
            case 18: {
                paintItemList(graphics);
                return;
            }
            case 3: {
                drawTipScreen(graphics);
                return;
            }
            case 4: {
                drawLoadingScreen(graphics);
                return;
            }
            case 23: {
                drawLevelList(graphics);
                return;
            }
            case 22: {
                drawReelWindow(graphics);
                return;
            }
            case 9: {
                drawStartScreen(graphics);
                return;
            }
            case 21: {
                drawMenu(graphics);
                return;
            }
            case 19: {
                drawOptionsMenu(graphics);
                return;
            }
            case 20: {
                paintMenu(graphics);
                return;
            }
            case 26: {
                drawSequence(graphics);
                return;
            }
            case 27: {
                drawPauseScreen(graphics);
                return;
            }
        }
    }

    /**
     * Decides how the logo stage begins. If a logo image is ready, it is loaded and timed with
     * mode2 = 0. Otherwise mode2 is set to 1, so the intro plays at once and start keys are
     * accepted immediately.
     */
    private void startUp()
    {
        active = true;
        logoReady = false;

        if (active)
        {
            loadResources();
            if (logoReady)
            {
                try
                {
                    // Loaded as a resource from the root of the application's resources. On
                    // success the five-second timer starts from this moment.
                    background2 = Image.createImage("/dlogo.png");
                    mode2 = 0;
                    startTime = System.currentTimeMillis();
                }
                catch (IOException e)
                {
                    // The failure is only printed. mode2 and startTime are not updated here.
                    e.printStackTrace();
                }
            }
            else
            {
                // Skips the logo, so paintLogo goes straight to drawIntro and checkStartKey
                // responds to keys from the first frame.
                mode2 = 1;
            }
        }
        else
        {
            screenState = 4;
            selectedIndex = 0;
            focusIndex = 1;
            nextScreenName = "menu";
            showText(nextScreenName, -1);
            releaseImages();
            cardTable.load();
            animator.reset();
            itemRegistry.load();
            loadSettings();
            shiftCardsDown();
        }
    }

    // Ends the logo display after five seconds.
    private void updateLogo()
    {
        // The elapsed time is measured from startTime. For example, with startTime at 1000 ms, the
        // check first passes at 6000 ms, since 6000 - 1000 = 5000. When mode2 is already 1 the
        // clock is not read again.
        if (mode2 == 0 && System.currentTimeMillis() - startTime >= 5000)
        {
            mode2 = 1;
            // mode2 is changed first, so paintLogo no longer reaches the branch that draws this
            // image once the reference is dropped.
            background2 = null;
        }
    }

    /**
     * Polled on every frame of state 0. It leaves the logo stage when either of two key codes is
     * seen, but only after the logo image has finished.
     */
    private void checkStartKey()
    {
        // The keys are consumed before mode2 is tested, so a press during the logo is used up and
        // ignored. If the first key is found, the second is not consumed.
        if ((MainCanvas.consumeKey(65536) || MainCanvas.consumeKey(262144)) && mode2 == 1)
        {
            // Moves to state 4, whose update and render handlers are updateLoadingScreen and
            // drawLoadingScreen, and loads card, animator, item and settings data for the menu.
            // This same sequence appears again in paintLogo.
            screenState = 4;
            selectedIndex = 0;
            focusIndex = 1;
            nextScreenName = "menu";
            showText(nextScreenName, -1);
            releaseImages();
            cardTable.load();
            animator.reset();
            itemRegistry.load();
            loadSettings();
            shiftCardsDown();
        }
        // Runs on every call, whether or not a transition happened, so keys not consumed above
        // never carry over to the next frame.
        MainCanvas.clearKeys();
    }

    /**
     * Draws the logo centred while mode2 is 0. Afterwards it draws the intro each frame and, when
     * drawIntro returns true, starts the same menu transition as checkStartKey.
     */
    private void paintLogo(Graphics g)
    {
        if (mode2 == 0)
        {
            // Centres the image with integer division. For example, a 200x100 image on a 240x320
            // screen is drawn at (20, 110). Anchor 0 is treated by MIDP as top-left.
            g.drawImage(background2,
                    (ImageUtil.screenWidth - background2.getWidth()) / 2,
                    (ImageUtil.screenHeight - background2.getHeight()) / 2,
                    0);
        }
        else
        {
            // Once the intro has finished, move on to the main menu.
            if (drawIntro(g))
            {
                // This transition runs from the render path, and unlike checkStartKey it does not
                // call releaseImages before loading.
                screenState = 4;
                selectedIndex = 0;
                focusIndex = 1;
                nextScreenName = "menu";
                showText(nextScreenName, -1);
                cardTable.load();
                animator.reset();
                itemRegistry.load();
                loadSettings();
                shiftCardsDown();
            }
        }
    }

}
