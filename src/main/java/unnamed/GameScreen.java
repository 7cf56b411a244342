/*
 * Drives the whole game screen as a state machine keyed on the static screenState: enter()
 * prepares input, font, waiter lists by floor and storage and then starts at state 0, after which update()
 * and render() each frame call the handlers for the current state. State 0 is the logo stage:
 * startUp may load a logo image, updateLogo ends its display after a fixed time, paintLogo draws
 * either the logo or the intro, and a start key in checkStartKey or the end of the intro moves to
 * state 4 while loading staff, item and settings data. Most counters, tables and flags are static
 * fields set in the static block, so every GameScreen instance shares them.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;



/**
 * Main game screen: holds the game state and dispatches update and render by screen state.
 */
public final class GameScreen extends Scene {

    /**
     * Static, so one value is shared by all instances. Both update() and render() switch on it,
     * and a value with no case in a switch does nothing in that phase. State 2, for example, is
     * handled by neither method.
     */
    public static int screenState;
    public int selectedIndex;
    public MainCanvas input;
    public static short viewX = 0;
    public static short viewY = 0;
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
     * Cleared by startUp just before loadIntroImages, so whether the logo image is shown depends
     * only on what that call leaves in this flag.
     */
    public static boolean logoReady = false;
    /**
     * Holds the logo image only while logoStage is 0. updateLogo drops the reference when that stage
     * ends.
     */
    public Image logoSplash = null;
    /**
     * Logo sub-stage: 0 while the logo image is displayed and 1 afterwards. updateLogo,
     * checkStartKey and paintLogo all branch on it.
     */
    public static byte logoStage = 0;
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
    public static final short tablePrices[];
    public static final short effectIds[];
    public static final short itemShopIds[];
    public static final short backdropIds[];
    public static byte[] itemCounts;
    public static boolean extraMode;
    public static final short staffMenuLabels[];
    public static final short frameIds[];
    public static short tutorialSpawns;
    public static final short hintIds[];
    public static final short arrowIds[];
    public static final short footerIds[];
    public StageView level;
    public Actor2 currentGroup;
    public Actor2 groupTemplate;
    public Actor currentStaff;
    public Table currentTable;
    public LevelLoader daySettings = new LevelLoader();
    public Attributes currentDish;
    public RenderQueue drawQueue = new RenderQueue();
    public static long startClock;
    public static long duration;
    public int minutesLeft = 0;
    public int secondsLeft = 0;
    public static int dayIndex;
    public static int levelList[];
    public static int currentFloor;
    public int groupsArrived = 0;
    public int groupsServed = 0;
    public Vector floatingTexts = new Vector();
    public static int coinsEarned;
    public static int wages;
    public static int coinCount;
    public static int gold;
    public HumanLoader staffRoster = new HumanLoader();
    public FoodLoader itemRegistry = new FoodLoader();
    public Vector hiredStaff = new Vector();
    public Vector cooks = new Vector();
    public Vector firstFloorWaiters = new Vector();
    public Vector secondFloorWaiters = new Vector();
    public Vector thirdFloorWaiters = new Vector();
    /**
     * enter() fills this with firstFloorWaiters, secondFloorWaiters and thirdFloorWaiters in that order, so indexes 0, 1 and 2
     * refer to those vectors. Each further call to enter() appends the three again.
     */
    public Vector waitersByFloor = new Vector();
    public static Vector floorWaiters;
    public Hashtable seatedGroups = new Hashtable();
    public Hashtable waitingGroups = new Hashtable();
    public Vector tables;
    public Hashtable pendingTasks = new Hashtable();
    public Vector events = new Vector();
    public int[] pendingEvent = null;
    public int[] currentTask = null;
    public Hashtable menuDishes = new Hashtable();
    public Vector researchDishes = new Vector();
    public Vector orderQueue = new Vector();
    public short[] queuedOrder = {-1, -1};
    public short[][] floorWaiterSpots;
    /**
     * Indexed by the current size of firstFloorWaiters during loading, so row n gives the position of the nth
     * restored actor; more saved actors than rows throws, and loadSlot returns false.
     */
    public static final short firstFloorWaiterSpots[][];
    public static final short secondFloorWaiterSpots[][];
    public static final short thirdFloorWaiterSpots[][];
    /**
     * Position rows for cooks, indexed the same way by cooks size.
     */
    public static final short cookSpots[][];
    public static final short counterSpots[][];
    public static boolean[] counterSpotTaken;
    public static final short[] cookingSpot;
    public static final int[][] queueSpots;
    public static final int[][] upperFloorQueueSpots;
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
    public int coinsAtShopEntry = 0;
    public int tutorialStep = 0;
    public int hintStep = 0;
    public byte messageType;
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
    public Message[] entries;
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
    private boolean confirmShown = false;
    public byte shopType;
    public byte menuState;
    public static short[] achievementIds;
    public static short[] reelAltIcons;
    /**
     * Filled from record 38 by loadAchievements and written back whole by saveAchievements.
     */
    public static final byte achievementFlags[];
    public byte selectedRow;
    public byte rowOffset;
    public static byte scrollIndex;
    public static byte firstVisibleRow;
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
    public byte staffMenuChoice;
    public byte staffFloor;
    public byte staffType;
    public boolean dismissAsked;
    public byte levelSelection;
    public byte selectMode;
    public short levelMax;
    public byte resultsStage;
    public long resultsStart;
    public int bonusPercent;
    public Image background;
    public int tickCount;
    public Sprite introTitle;
    public Sprite letterSprites[];
    public Sprite introSubtitle;
    public boolean flashOn;
    public Sprite dataPanels[];
    public Sprite buttonSprites[];
    public Table[] introFourSeatTables;
    public Table[] introSixSeatTables;
    public Table[] introEightSeatTables;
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
    public int dialogReturnState;
    public short dialogIcon;
    public short dialogIconAlt;
    public byte dialogType;
    public int dialogValueA;
    public int dialogValueB;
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
    public static byte selectedGroupSize;
    /**
     * Entry just before the tip; its third slot records which neighbour was taken from it.
     */
    public int[] pathNode;
    /**
     * Four move offsets in trial order, rewritten by setDirections before each step and read by
     * findPath, so the array must hold at least four entries before findPath runs.
     */
    public int[] directions;
    /**
     * Newest path entry, the tip the search grows from; every entry is {from cell, to cell, chosen
     * next cell}.
     */
    public int[] nextNode;
    /**
     * Cell index of the neighbour currently being tried, whether it turns out free or not.
     */
    public int candidate;
    public static boolean musicOn;
    public String nextScreenName;
    /**
     * Built on the first playMusic call and reused afterwards.
     */
    public Dialog musicPlayer;
    /**
     * Width of one half of the logo image; drawIntro draws either the left or the right half.
     */
    public static int logoHalfWidth;
    public static int logoHeight;
    /**
     * One eighth of the web image width, the reveal step in stage 5.
     */
    public static int wipeFrameWidth;
    public static int wipeFrameHeight;
    /**
     * Width of one of six frames side by side in the lower strip.
     */
    public static int spinnerFrameWidth;
    public static int spinnerFrameHeight;
    public static int footerWidth;
    public static int footerHeight;
    /**
     * Intro stage, advanced by drawIntro from 0 up to 6.
     */
    public static byte stage;
    /**
     * Tick counter within the current intro stage.
     */
    public static byte stageStep;
    /**
     * Milliseconds between intro ticks.
     */
    public static short frameDelay;
    /**
     * Time of the last intro tick.
     */
    public static long lastFrameTime;
    public static Image logoImage;
    public static Image wipeImage;
    public static Image spinnerImage;
    public static Image footerImage;
    /**
     * 0 square cells, 1 horizontal bands, 2 vertical bands.
     */
    public static byte transitionType;
    public static long transitionStart;
    public static long transitionFrameMs;
    /**
     * {cell width, cell height, columns, rows}.
     */
    public static short transitionGrid[];
    /**
     * True grows black cells to cover the screen; false shrinks them to uncover it.
     */
    public static boolean reverse;
    /**
     * Frames of delay between one diagonal of cells and the next.
     */
    public static int stepPerCell;
    public int dragDelta;
    public int scrollX;
    /**
     * Set by drawWrappedText to the y of the first line after the offset is applied.
     */
    public int textStartY;
    /**
     * Set by drawWrappedText to the top y of the last line drawn, not the bottom edge of the text.
     */
    public int contentHeight;
    public SaveData storage;
    public static int tutorialFlag;
    public static int endlessDayFlag;
    public static int floorHintFlag;
    public static final int[] itemCounterKeys;

    static {
        cursorIds = new short[]{175, 170, 171, 169, 172, 173, 174};
        bannerIds = new short[]{127, 128, 129};
        itemIds = new short[]{122, 123, 59, 58, 124};
        animIds = new short[]{787, 790, 793, 794};
        tablePrices = new short[]{800, 1500, 3000, 5500};
        effectIds = new short[]{830, 829};
        itemShopIds = new short[]{1114, 1115, 1116, 1117, 1118};
        backdropIds = new short[]{1109, 1110, 1111, 1112, 1113};
        itemCounts = new byte[]{0, 0, 0, 0, 0};
        extraMode = false;
        staffMenuLabels = new short[]{602, 603, 604, 605};
        frameIds = new short[]{806, 805};
        tutorialSpawns = 0;
        hintIds = new short[]{835, 836, 837, 838, 839, 840, 841};
        arrowIds = new short[]{831, 832, 833, 834};
        footerIds = new short[]{236, 234};
        startClock = 0L;
        duration = 360000L;
        dayIndex = 0;
        levelList = new int[]{0, 1, 2, 3, 4, 5, 6, 7, 8, 9, 10, 11, 17, 18, 19, 20, 21, 12};
        currentFloor = 0;
        coinsEarned = 0;
        wages = 0;
        coinCount = 0;
        gold = 0;
        firstFloorWaiterSpots = new short[][]{{40, 150}, {58, 140}, {118, 105}, {136, 98}, {155, 85}};
        secondFloorWaiterSpots = new short[][]{{30, 100}, {55, 90}, {80, 80}};
        thirdFloorWaiterSpots = new short[][]{{20, 120}, {50, 95}, {20, 140}};
        cookSpots = new short[][]{{25, 100}, {43, 86}, {65, 80}, {85, 70}, {105, 60}};
        counterSpots = new short[][]{{45, 105}, {60, 96}, {70, 90}, {80, 84}, {95, 75}, {110, 70}, {125, 65}, {140, 55},
                {153, 50}, {26, 113}, {10, 122}};
        counterSpotTaken = new boolean[]{false, false, false, false, false, false, false, false, false, false, false, false, false,
                false, false, false};
        cookingSpot = new short[]{100, 50};
        // Computed once, when the class is initialised, from the current Grid.cellWidth,
        // Grid.cellHeight and ImageUtil.screenHeight, so later changes to those values do not
        // reach this table. For example, with cellWidth 40, cellHeight 40 and screenHeight 320,
        // row 0 is {40, 320 - 120/2} = {40, 260}. The multiplication comes before the division, so
        // 3*cellHeight/2 keeps the half cell when cellHeight is odd.
        queueSpots = new int[][]{{Grid.cellWidth, ImageUtil.screenHeight - 3 * Grid.cellHeight / 2},
                {Grid.cellWidth / 2, ImageUtil.screenHeight - Grid.cellHeight},
                {Grid.cellWidth * 2, ImageUtil.screenHeight - Grid.cellHeight},
                {Grid.cellWidth * 4 / 3, ImageUtil.screenHeight - Grid.cellHeight / 2}};
        // Same x values as queueSpots, with every y placed one cellHeight higher. With cellWidth
        // 40, cellHeight 40 and screenHeight 320, row 0 is {40, 320 - 200/2} = {40, 220}, which is
        // 40 above queueSpots' 260. Row 1 is {20, 240} against {20, 280}.
        upperFloorQueueSpots = new int[][]{{Grid.cellWidth, ImageUtil.screenHeight - 5 * Grid.cellHeight / 2},
                {Grid.cellWidth / 2, ImageUtil.screenHeight - 2 * Grid.cellHeight},
                {Grid.cellWidth * 2, ImageUtil.screenHeight - 2 * Grid.cellHeight},
                {Grid.cellWidth * 4 / 3, ImageUtil.screenHeight - 3 * Grid.cellHeight / 2}};
        dialogMode = -1;
        achievementIds = new short[]{133, 132, 131, 130, 550, 551, 596, 597, 598, 599, 984};
        reelAltIcons = new short[]{1006, 1007, 1008, 1009, 1010, 1011, 1012, 1013, 1014, 1015, 1016};
        achievementFlags = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
        scrollIndex = 0;
        firstVisibleRow = 0;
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
        selectedGroupSize = -1;
        musicOn = true;
        transitionType = 0;
        transitionStart = 0L;
        transitionFrameMs = 5L;
        reverse = false;
        stepPerCell = 0;
        tutorialFlag = 1;
        endlessDayFlag = 2;
        floorHintFlag = 45;
        itemCounterKeys = new int[]{40, 41, 42, 43, 44};
    }

    /**
     * Sets only instance fields. Static fields keep whatever values an earlier instance or the
     * static block left in them, and enter() resets only screenState among the state fields.
     */
    public GameScreen() {
        menuState = 0;
        selectedRow = 0;
        rowOffset = 0;
        mode = 0;
        staffMenuChoice = 1;
        staffFloor = 1;
        staffType = 0;
        dismissAsked = false;
        resultsStage = 0;
        resultsStart = 0L;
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
    }

    /**
     * The order matters. Input, font, waiter lists by floor and storage are all ready before screenState is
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
        waitersByFloor.addElement(firstFloorWaiters);
        waitersByFloor.addElement(secondFloorWaiters);
        waitersByFloor.addElement(thirdFloorWaiters);
        // Storage is initialised before startUp, because startUp may go on to loadAchievements.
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
                updateMainMenu();
                handleMainMenuInput();
                return;
            }
            
            case 17: {
                handleLevelSelectInput();
                return;
            }
            case 9: {
                updateWinScreen();
                updateWinSprites();
                return;
            }
            // break instead of return has the same effect, because nothing follows the switch.
            case 13: {
                updateExitScreen();
                break;
            }
            case 15: {
                handleNewGamePromptInput();
                return;
            }
            case 10: {
                handleKeyInput();
                updateDay();
                return;
            }
            case 14: {
                handleDayGoalInput();
                return;
            }
            case 18: {
                handleShopInput();
                updateShopAnimation();
                return;
            }
            case 19: {
                updateShopMenu();
                return;
            }
            case 3: {
                updateTipScreen();
                endInputFrame();
                return;
            }
            
            case 4: {
                updateSoundScreen();
                return;
            }
            
            case 23: {
                handleStaffInput();
                updateStaffListAnimation();
                return;
            }
            case 22: {
                handleAchievementReelInput();
                updateAchievementReel();
                return;
            }
            // The empty block has no return, so state 5 falls through to case 7 and runs the same
            // two calls.
            case 5: {
            }
            case 7: {
                easeScrollBack();
                handleTextPageInput();
                return;
            }
            // Calls the same pair as states 5 and 7 in reverse order, so input is handled before
            // the scroll update in this state.
            case 6: {
                handleTextPageInput();
                easeScrollBack();
                return;
            }
            case 11: {
                handleLoseScreenInput();
                return;
            }
            case 16: {
                updateReadyTimer();
                handleResultsInput();
                return;
            }
            case 25: {
                handleDialogAnswer();
                return;
            }
            // States 8 and 12 run no logic. render() also has no case for them, so the frame shows
            // only what the Graphics context already holds.
            case 8: {
                return;
            }
            case 24: {
                handleMessageInput();
                updateTextScroll();
                return;
            }
            case 20: {
                handlePopupInput();
                return;
            }
            case 21: {
                handleDishResearchInput();
                updateDishResearchAnimation();
                return;
            }
            
            case 26: {
                handleCartoonInput();
                updateCartoon();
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
                drawMainMenu(graphics);
                return;
            }
            case 13: {
                drawExitScreen(graphics);
                return;
            }
            case 15: {
                drawNewGamePrompt(graphics);
                return;
            }
            case 10: {
                renderScene(graphics);
                return;
            }
            case 14: {
                drawDayGoal(graphics);
                return;
            }
            // Dialog states 5, 6 and 7 share one painter, even though update() orders their input
            // and scroll calls differently.
            case 5:
            case 6:
            case 7: {
                drawTextPage(graphics);
                return;
            }
            
            case 24: {
                drawMessageBox(graphics);
                return;
            }
            case 25: {
                drawDialog(graphics);
                return;
            }
            case 11: {
                drawLoseScreen(graphics);
                return;
            }
            case 17: {
                drawLevelSelect(graphics);
                return;
            }
            case 16: {
                drawResults(graphics);
                return;
            }
            case 18: {
                drawShopList(graphics);
                return;
            }
            case 3: {
                drawTipScreen(graphics);
                return;
            }
            case 4: {
                drawSoundScreen(graphics);
                return;
            }
            case 23: {
                drawStaffList(graphics);
                return;
            }
            case 22: {
                drawAchievementReel(graphics);
                return;
            }
            case 9: {
                drawWinScreen(graphics);
                return;
            }
            case 21: {
                drawDishResearch(graphics);
                return;
            }
            case 19: {
                drawShopMenu(graphics);
                return;
            }
            case 20: {
                drawPurchasePopup(graphics);
                return;
            }
            case 26: {
                drawCartoon(graphics);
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
     * logoStage = 0. Otherwise logoStage is set to 1, so the intro plays at once and start keys are
     * accepted immediately.
     */
    private void startUp()
    {
        active = true;
        logoReady = false;

        if (active)
        {
            logoReady = loadIntroImages();
            if (logoReady)
            {
                try
                {
                    // Loaded as a resource from the root of the application's resources. On
                    // success the five-second timer starts from this moment.
                    logoSplash = Image.createImage("/dlogo.png");
                    logoStage = 0;
                    startTime = System.currentTimeMillis();
                }
                catch (IOException e)
                {
                    // The failure is only printed. logoStage and startTime are not updated here.
                    e.printStackTrace();
                }
            }
            else
            {
                // Skips the logo, so paintLogo goes straight to drawIntro and checkStartKey
                // responds to keys from the first frame.
                logoStage = 1;
            }
        }
        else
        {
            screenState = 4;
            selectedIndex = 0;
            focusIndex = 1;
            nextScreenName = "menu";
            playMusic(nextScreenName, -1);
            releaseImages();
            staffRoster.load();
            daySettings.reset();
            itemRegistry.load();
            loadAchievements();
            addItemBonusToStaff();
        }
    }

    // Ends the logo display after five seconds.
    private void updateLogo()
    {
        // The elapsed time is measured from startTime. For example, with startTime at 1000 ms, the
        // check first passes at 6000 ms, since 6000 - 1000 = 5000. When logoStage is already 1 the
        // clock is not read again.
        if (logoStage == 0 && System.currentTimeMillis() - startTime >= 5000)
        {
            logoStage = 1;
            // logoStage is changed first, so paintLogo no longer reaches the branch that draws this
            // image once the reference is dropped.
            logoSplash = null;
        }
    }

    /**
     * Polled on every frame of state 0. It leaves the logo stage when either of two key codes is
     * seen, but only after the logo image has finished.
     */
    private void checkStartKey()
    {
        // The keys are consumed before logoStage is tested, so a press during the logo is used up and
        // ignored. If the first key is found, the second is not consumed.
        if ((MainCanvas.consumeKey(65536) || MainCanvas.consumeKey(262144)) && logoStage == 1)
        {
            // Moves to state 4, whose update and render handlers are updateSoundScreen and
            // drawSoundScreen, and loads staff, daySettings, item and settings data for the menu.
            // This same sequence appears again in paintLogo.
            screenState = 4;
            selectedIndex = 0;
            focusIndex = 1;
            nextScreenName = "menu";
            playMusic(nextScreenName, -1);
            releaseImages();
            staffRoster.load();
            daySettings.reset();
            itemRegistry.load();
            loadAchievements();
            addItemBonusToStaff();
        }
        // Runs on every call, whether or not a transition happened, so keys not consumed above
        // never carry over to the next frame.
        MainCanvas.clearKeys();
    }

    /**
     * Draws the logo centred while logoStage is 0. Afterwards it draws the intro each frame and, when
     * drawIntro returns true, starts the same menu transition as checkStartKey.
     */
    private void paintLogo(Graphics g)
    {
        if (logoStage == 0)
        {
            // Centres the image with integer division. For example, a 200x100 image on a 240x320
            // screen is drawn at (20, 110). Anchor 0 is treated by MIDP as top-left.
            g.drawImage(logoSplash,
                    (ImageUtil.screenWidth - logoSplash.getWidth()) / 2,
                    (ImageUtil.screenHeight - logoSplash.getHeight()) / 2,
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
                playMusic(nextScreenName, -1);
                staffRoster.load();
                daySettings.reset();
                itemRegistry.load();
                loadAchievements();
                addItemBonusToStaff();
            }
        }
    }


    /*
     * Runs the per-frame input and drawing for several screens of one scene, chosen by the shared
     * static screenState. Each update handler reads touch flags, consumes key bits through MainCanvas,
     * changes state, and ends by clearing or resetting input. Each draw handler centres sprites from
     * the screen size and the sprite sizes. The dialog input handler, the scroll easing step and the
     * dialog drawing share scrollX, scrollOffset, contentHeight, textStartY and the static
     * scrollSpeed. On the tip screen, animStep both fills the progress slots and, once it reaches 9,
     * triggers the level load. setTextPage and setMessageType reset scroll state and pick the text or entry
     * list their screens show.
     */
    // Input handling and drawing for the dialog, loading, tip, title, start, options and pause
    // screens, plus the setup of menus and game state.

	/**
	 * Resets all scroll state and picks currentText by mode: 0 gives helpText, 1 gives titleText
	 * and 2 gives contactText. Any other mode keeps the previous currentText. The focus value is
	 * kept in focusIndex, and handleTextPageInput copies it into screenState when key 262144 is
	 * consumed, so it names the screen to return to.
	 */
	private void setTextPage(int page, int returnScreen) {
		this.textMode = (byte) page;
		this.scrollX = 0;
		this.contentHeight = 0;
		this.textStartY = 0;
		this.scrollOffset = 0;
		this.focusIndex = returnScreen;
		if (this.textMode == 0) {
			this.currentText = this.helpText;
		} else if (this.textMode == 1) {
			this.currentText = this.titleText;
		} else if (this.textMode == 2) {
			this.currentText = this.contactText;
		}
	}

	private void handleTextPageInput() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			applyEdgeInput();
			recordTouchStart();
		} else if (MainCanvas.isTouchFlag((byte) 8)) {
			// A non-zero scrollOffset means a snap-back is still being eased by easeScrollBack, so
			// new swipe movement is only tracked once that has finished.
			if (this.scrollOffset == 0) {
				trackSwipeDelta();
			}
			if (this.textMode == 0) {
				// The upper bound is the panel top plus the header height plus 30. For example,
				// with screenHeight 320, sprite '8' 100 high and '=' 40 high, it is
				// (320-200)/2+40+30 = 130. Dragging adds scrollSpeed only while the text start is
				// at or above this bound and the content end is at or below the lower bound.
				if (this.textStartY <= (ImageUtil.screenHeight - 2 * Resource.findSprite('8').getHeight()) / 2 + Resource.findSprite('=').getHeight() + 30 && this.contentHeight >= (ImageUtil.screenHeight + Resource.findSprite('>').getHeight()) / 2) {
					this.scrollX += scrollSpeed;
				}
				// If the text has been dragged below the bound, the overshoot is stored as a
				// negative offset for easing back. With bound 130 and textStartY 150, scrollOffset
				// becomes -20. If instead the content end sits above the lower bound, a positive
				// offset pulls it down.
				if (this.textStartY > (ImageUtil.screenHeight - 2 * Resource.findSprite('8').getHeight()) / 2 + Resource.findSprite('=').getHeight() + 30) {
					this.scrollOffset = (ImageUtil.screenHeight - 2 * Resource.findSprite('8').getHeight()) / 2 + Resource.findSprite('=').getHeight() + 30 - this.textStartY;
				} else if (this.contentHeight < (ImageUtil.screenHeight + Resource.findSprite('>').getHeight()) / 2) {
					this.scrollOffset = (ImageUtil.screenHeight + Resource.findSprite('>').getHeight()) / 2 - this.contentHeight;
				}
			}
		}
		MainCanvas.resetTouch();
		// Key 262144 leaves the dialog for the screen stored in focusIndex. Key 1 raises scrollX
		// by 3 only while it is negative, so it stops near 0. Key 2 lowers it only while the
		// content reaches past the lower bound.
		if (MainCanvas.consumeKey(262144)) {
			screenState = this.focusIndex;
		} else if (MainCanvas.consumeKey(1)) {
			if (this.scrollX < 0) {
				this.scrollX += 3;
			}
		} else if (MainCanvas.consumeKey(2) && this.contentHeight > (ImageUtil.screenHeight + Resource.findSprite('>').getHeight()) / 2) {
			this.scrollX -= 3;
		}
		MainCanvas.clearKeys();
	}

	/**
	 * Eases scrollOffset back to zero, moving scrollX 3 units per call toward the offset's sign.
	 * Once fewer than 4 units remain, one final unit-sized step clears the offset. For example,
	 * -20 takes six steps of -3, leaving -2, then one step of -1. The sign-carrying step stays in
	 * the static scrollSpeed, which handleTextPageInput also adds while dragging.
	 */
	private void easeScrollBack() {
		if (this.scrollOffset != 0) {
			if (Math.abs(this.scrollOffset) < 4) {
				scrollSpeed = this.scrollOffset / Math.abs(this.scrollOffset);
				this.scrollOffset = 0;
			} else {
				scrollSpeed = 3 * this.scrollOffset / Math.abs(this.scrollOffset);
				this.scrollOffset -= scrollSpeed;
			}
			this.scrollX += scrollSpeed;
		}
	}

	private void drawTextPage(Graphics graphics) {
		// The header icon is chosen by screenState: 5 uses menuIds[0], 7 uses menuIds[6] and 6
		// uses menuIds[7].
		short icon = -1;
		if (screenState == 5) {
			icon = menuIds[0];
		} else if (screenState == 7) {
			icon = menuIds[6];
		} else if (screenState == 6) {
			icon = menuIds[7];
		}
		// Frame, panel, header and body are each centred using twice the sprite's size, matching
		// the two-by-two tiling of drawSpriteGrid and drawSpritePair. The back button is placed 5
		// pixels in from the right edge and flush with the bottom.
		int frameX = (ImageUtil.screenWidth - 2 * Resource.findSprite('\u00cf').getWidth()) / 2;
		int frameY = (ImageUtil.screenHeight - 2 * Resource.findSprite('\u00cf').getHeight()) / 2;
		int backX = ImageUtil.screenWidth - Resource.findSprite('\u00c8').getWidth() - 5;
		int backY = ImageUtil.screenHeight - Resource.findSprite('\u00c8').getHeight();
		int panelX = (ImageUtil.screenWidth - 2 * Resource.findSprite('8').getWidth()) / 2;
		int panelY = (ImageUtil.screenHeight - 2 * Resource.findSprite('8').getHeight()) / 2;
		int headerX = (ImageUtil.screenWidth - 2 * Resource.findSprite('=').getWidth()) / 2;
		int headerY = panelY + 5;
		int iconX = (ImageUtil.screenWidth - Resource.findSprite(icon).getWidth()) / 2;
		int iconY = headerY + 10;
		int bodyX = (ImageUtil.screenWidth - 2 * Resource.findSprite('>').getWidth()) / 2;
		int bodyY = headerY + Resource.findSprite('=').getHeight() + 5;
		drawSpriteGrid(graphics, (short) '\u00cf', frameX, frameY);
		drawSpriteGrid(graphics, (short) '8', panelX, panelY);
		drawSpritePair(graphics, (short) '=', headerX, headerY);
		Resource.draw(graphics, icon, iconX, iconY, 0);
		drawSpriteGrid(graphics, (short) '>', bodyX, bodyY);
		// The current clip is saved so the body text can be clipped to the body panel and the full
		// clip restored before the back button is drawn.
		int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
		graphics.setClip(bodyX, bodyY, 2 * Resource.findSprite('>').getWidth(), 2 * Resource.findSprite('>').getHeight());
		// The text sits inside a margin of 13 pixels left and right (26 in total) and 20 at the
		// top, with 10 left at the bottom (30 in total). It is shifted vertically by scrollX.
		drawWrappedText(graphics, this.currentText, bodyX + 13, bodyY + 20, 2 * Resource.findSprite('>').getWidth() - 26, 2 * Resource.findSprite('>').getHeight() - 30, this.scrollX, 1);
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		Resource.draw(graphics, '\u00c8', backX, backY, 0);
	}

	private void handleAnyKey() {
		// The || chain stops at the first of the seven keys that is consumed, so only that key is
		// consumed here. clearKeys then drops any others still pending.
		if (MainCanvas.consumeKey(65536) || MainCanvas.consumeKey(131072) || MainCanvas.consumeKey(262144) || MainCanvas.consumeKey(1) || MainCanvas.consumeKey(2) || MainCanvas.consumeKey(4) || MainCanvas.consumeKey(8)) {
			// Any of these keys leaves the pause screen for screenState 10 and calls resumePause.
			screenState = 10;
			resumePause();
		}
		MainCanvas.clearKeys();
	}

	private void drawPauseScreen(Graphics graphics) {
		// Fills the screen black, then draws two lines in white (0xFFFFFF), each centred
		// horizontally. The first line sits one font height above the vertical middle and the
		// second starts at the middle.
		graphics.setColor(0);
		graphics.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
		graphics.setColor(16777215);
		graphics.drawString("\u6682\u505c\u4e2d...", (ImageUtil.screenWidth - font.stringWidth("\u6682\u505c\u4e2d...")) / 2, ImageUtil.screenHeight / 2 - font.getHeight(), 0);
		graphics.drawString("\u6309\u4efb\u610f\u952e\u8fd4\u56de", (ImageUtil.screenWidth - font.stringWidth("\u6309\u4efb\u610f\u952e\u8fd4\u56de")) / 2, ImageUtil.screenHeight / 2, 0);
	}

	private void updateSoundScreen() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			int rightRegionX = (ImageUtil.screenWidth + Resource.findSprite('\'').getWidth()) / 2 + Resource.findSprite('&').getWidth();
			// Touch hit-testing uses two regions, tagged 2 and 3, as wide as the margin left of the
			// progress bar and ending 80 pixels above the bottom of the screen. The first starts at
			// the screen's left edge, the second at the right cap, one cap width past the bar.
			applyRegionInput(new int[][]{{2, 0, 0}, {3, rightRegionX, 0}}, (ImageUtil.screenWidth - Resource.findSprite('\'').getWidth()) / 2, ImageUtil.screenHeight - 80);
			applyEdgeInput();
		}
		MainCanvas.resetTouch();
		// Keys 131072 or 262144 leave for the screen in focusIndex. Keys 4 or 1 lower musicPlayer.
		// Keys 2 or 8 either add progress or call volumeUp on the player. Each pair is checked with
		// short-circuit logic, so only one key of a pair is consumed.
		if (!MainCanvas.consumeKey(131072) && !MainCanvas.consumeKey(262144)) {
			if (!MainCanvas.consumeKey(4) && !MainCanvas.consumeKey(1)) {
				if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(8)) {
					// When Dialog.volumeLevel is at or below zero, it gains 25 and the next screen's
					// music is played. drawSoundScreen draws the bar at volumeLevel/100 of its width, so
					// each step is a quarter of the bar.
					if (Dialog.volumeLevel <= 0) {
						Dialog.volumeLevel += 25;
						playMusic(this.nextScreenName, -1);
					} else {
						this.musicPlayer.volumeUp();
					}
					musicOn = true;
				}
			} else if (this.musicPlayer != null) {
				this.musicPlayer.volumeDown();
				if (Dialog.volumeLevel <= 0) {
					musicOn = false;
				}
			}
		} else {
			screenState = focusIndex;
			// Going back to screen 1 depends on selectedIndex. If it is non-zero, menu mode 0
			// opens with cursorIndex 4. If it is zero, selectedIndex becomes 10, screen 26 is set
			// up with "carton" as the next screen, and its music is played only when musicOn is
			// set.
			if(screenState == 1){
				if (selectedIndex != 0) {
					setMenuMode(0);
					this.cursorIndex = 4;
				} else if (selectedIndex == 0) {
					selectedIndex = 10;
					screenState = 26;
					initCartoon();
					nextScreenName = "carton";
					if (musicOn) {
						playMusic(nextScreenName, -1);
					}
				}
			}
		}
		MainCanvas.clearKeys();
	}

	private void drawSoundScreen(Graphics graphics) {
		int barX = (ImageUtil.screenWidth - Resource.findSprite('\'').getWidth()) / 2;
		int barY = (ImageUtil.screenHeight - Resource.findSprite('\'').getHeight()) / 2;
		int capY = (ImageUtil.screenHeight - Resource.findSprite('&').getHeight()) / 2;
		int footerY = ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight() - 5;
		graphics.setColor(0);
		graphics.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
		// Sprite 197 is drawn centred just above the bar. Sprite 218 is drawn under the bar at
		// full width.
		Resource.draw(graphics, 197, (ImageUtil.screenWidth - Resource.findSprite(197).getWidth()) / 2, barY - Resource.findSprite(197).getHeight(), 0);
		Resource.draw(graphics, 218, barX, barY, 0);
		// Only the left Dialog.volumeLevel percent of the bar image is drawn. For example, a 120-pixel
		// bar with volumeLevel 25 shows 120*25/100 = 30 pixels.
		Resource.drawRegion(graphics, Resource.findSprite('\'').getImage(), 0, 0, Resource.findSprite('\'').getWidth() * Dialog.volumeLevel / 100, Resource.findSprite('\'').getHeight(), 0, barX, barY, 0);
		Resource.draw(graphics, '&', barX - 2 * Resource.findSprite('&').getWidth(), capY, 0);
		// The left cap sits two cap widths left of the bar. The right cap sits one cap width past
		// the bar's end and is drawn with flag 2 instead of 0.
		Resource.draw(graphics, '&', barX + Resource.findSprite('\'').getWidth() + Resource.findSprite('&').getWidth(), capY, 2);
		Resource.draw(graphics, '\u00ca', 5, footerY, 0);
	}

	/**
	 * Resets the slot animation and its timestamp so updateTipScreen counts from the moment
	 * the tip screen is entered. It then picks a tip using random.nextBounded(tipTexts.length).
	 */
	private void pickRandomTip() {
		this.animStep = 0;
		this.animTimestamp = System.currentTimeMillis();
		this.tipText = this.tipTexts[this.random.nextBounded(this.tipTexts.length)];
	}

	private void updateTipScreen() {
		// animStep advances at most once per 120 ms and stops at 9, so the load below waits at
		// least 9×120 = 1080 ms after pickRandomTip.
		if (System.currentTimeMillis() - this.animTimestamp >= 120L && this.animStep < 9) {
			this.animTimestamp = System.currentTimeMillis();
			this.animStep++;
		}
		if (this.animStep >= 9) {
			// dialogMode picks what is loaded and where play continues. Mode 0 loads level -1 and
			// goes to screen 14. Mode 1 loads levelList[dayIndex], goes to screen 17 and resets
			// the selection. Mode 2 loads the same entry and goes to screen 14. Mode 3 loads it,
			// goes to screen 10 and records startClock.
			switch (dialogMode) {
				case 0: {
					this.daySettings.loadLevel(-1);
					screenState = 14;
					break;
				}
				case 1: {
					this.daySettings.loadLevel(levelList[dayIndex]);
					screenState = 17;
					initLevelSelect(0);
					break;
				}
				case 2: {
					this.daySettings.loadLevel(levelList[dayIndex]);
					screenState = 14;
					break;
				}
				case 3: {
					this.daySettings.loadLevel(levelList[dayIndex]);
					screenState = 10;
					startClock = System.currentTimeMillis();
					break;
				}
				default: {
					break;
				}
			}
			// dialogMode is set to -1 after the switch, so another call while animStep is still 9
			// takes the default branch.
			dialogMode = -1;
			initDay();
			Loader.load(207);
			Loader.load(53);
		}
	}

	private void endInputFrame() {
		MainCanvas.clearKeys();
	}

	private void drawTipScreen(Graphics graphics) {
		int frameX = (ImageUtil.screenWidth - 2 * Resource.findSprite('\u00cf').getWidth()) / 2;
		int frameY = (ImageUtil.screenHeight - 2 * Resource.findSprite('\u00cf').getHeight()) / 2;
		int imageX = (ImageUtil.screenWidth - Resource.findSprite('5').getWidth()) / 2;
		int imageY = (ImageUtil.screenHeight - Resource.findSprite('5').getHeight()) / 2;
		// Eight slot sprites sit in a row with 5-pixel gaps, which makes the row 8w+35 wide in
		// total. For example, with w=20 on a 240-wide screen, the row starts at (240-195)/2 = 22.
		int slotRowX = (ImageUtil.screenWidth - 8 * Resource.findSprite('T').getWidth() - 35) / 2;
		int rowY = ImageUtil.screenHeight * 3 / 5;
		drawSpriteGrid(graphics, (short) '\u00cf', frameX, frameY);
		Resource.draw(graphics, '5', imageX, imageY, 0);
		for (int n = 0; n < 8; n++) {
			Resource.draw(graphics, 'T', slotRowX + n * (Resource.findSprite('T').getWidth() + 5), rowY, 0);
		}
		// animStep filled markers (sprite 209) are drawn over the first slots, so the row fills as
		// updateTipScreen counts toward 9.
		for (int n = 0; n < this.animStep; n++) {
			Resource.draw(graphics, 209, slotRowX + n * (Resource.findSprite('T').getWidth() + 5), rowY, 0);
		}
		int titleX = (ImageUtil.screenWidth - font.stringWidth("\u63d0\u793a")) / 2;
		int titleY = ImageUtil.screenHeight / 8;
		int textW = ImageUtil.screenWidth - 40;
		int textY = ImageUtil.screenHeight / 5;
		int textH = 2 * font.getHeight();
		graphics.setColor(16777215);
		graphics.drawString("\u63d0\u793a", titleX, titleY, 0);
		// The tip is drawn 20 pixels from each side, two font lines tall, without scrolling.
		drawWrappedText(graphics, this.tipText, 20, textY, textW, textH, 0, 0);
	}

	private void updateExitScreen() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			applyEdgeInput();
		}
		MainCanvas.resetTouch();
		// Key 131072 stops the input canvas through quitGame. Key 262144 switches to screen 1.
		if (MainCanvas.consumeKey(131072)) {
			quitGame();
		} else if (MainCanvas.consumeKey(262144)) {
			screenState = 1;
		}
		MainCanvas.clearKeys();
	}

	private void drawExitScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
		Resource.draw(graphics, '\u00cc', (ImageUtil.screenWidth - Resource.findSprite('\u00cc').getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite('\u00cc').getHeight()) / 2, 0);
		Resource.draw(graphics, '\u00ca', 5, ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight(), 0);
		Resource.draw(graphics, 200, ImageUtil.screenWidth-Resource.findSprite('\u00c8').getWidth() - 5, ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight(), 0);
	}

	private void quitGame() {
		this.input.stop();
	}

	/**
	 * The tinted panel and the three sprites from animation 1083 are created only on the first
	 * call. Every call then marks only sprite 0 as running (anchor 0) and the others as waiting
	 * (anchor -1), so updateWinSprites restarts the chain from the first sprite.
	 */
	private void initWinSprites() {
		if (this.background == null) {
			this.background = ImageUtil.createTintedPanel(50, Grid.cellWidth, Grid.cellHeight, 2);
		}
		if (this.sprites == null) {
			this.sprites = new Sprite[3];
			for (int n = 0; n < this.sprites.length; n++) {
				this.sprites[n] = new Sprite(Resource.findAnimation(1083), 0, 0, -1);
				this.sprites[n].anchor = -1;
				this.sprites[n].playSequence(0, 0);
			}
		}
		this.sprites[0].anchor = 0;
		this.sprites[1].anchor = -1;
		this.sprites[2].anchor = -1;
	}

	private void updateWinScreen() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			applyEdgeInput();
		}
		MainCanvas.resetTouch();
		// Only key 65536 starts the game. It sets screen 19, resets the options state, queues the
		// start image and names "game" as the next screen.
		if (MainCanvas.consumeKey(65536)) {
			screenState = 19;
			initShopMenu();
			preloadGameImages();
			this.nextScreenName = "game";
			if (musicOn) {
				playMusic(this.nextScreenName, -1);
			}
		}
		MainCanvas.clearKeys();
	}

	/**
	 * anchor is used as a run flag: 0 means playing and -1 means waiting. A sprite that has
	 * stopped playing goes back to waiting.
	 */
	private void updateWinSprites() {
		if (this.sprites != null) {
			for (int n = 0; n < this.sprites.length; n++) {
				if (!this.sprites[n].playing) {
					this.sprites[n].anchor = -1;
				}
				if (this.sprites[n].anchor == 0) {
					this.sprites[n].update();
				} else {
					int prev;
					// The sprites form a ring, so sprite 0 waits on the last one and each other
					// sprite waits on the one before it.
					if (n == 0) {
						prev = this.sprites.length - 1;
					} else {
						prev = n - 1;
					}
					// start the next sprite once the previous one has advanced far enough
					if (this.sprites[prev].frame >= 2) {
						this.sprites[n].anchor = 0;
						// A restarted sprite is placed from one eighth of the width plus
						// random.nextBounded(3/4 of the width), and from half the height plus
						// random.nextBounded(3/5 of the height). For example, on a 240-wide
						// screen, x is 30 plus nextBounded(180). It then plays sequence
						// nextBounded(2).
						this.sprites[n].x = ImageUtil.screenWidth / 8 + this.random.nextBounded(ImageUtil.screenWidth * 3 / 4);
						this.sprites[n].y = ImageUtil.screenHeight / 2 + this.random.nextBounded(ImageUtil.screenHeight * 3 / 5);
						this.sprites[n].playSequence(this.random.nextBounded(2), 0);
					}
				}
			}
		}
	}

	private void drawWinScreen(Graphics graphics) {
		renderScene(graphics);
		// The tinted panel is tiled over every Grid cell between the scene and the sprites, so the
		// sprites and logo draw over the tint.
		if (this.background != null) {
			for (int col = 0; col < Grid.columns; col++) {
				for (int row = 0; row < Grid.rows; row++) {
					graphics.drawImage(this.background, col * Grid.cellWidth, row * Grid.cellHeight, 0);
				}
			}
		}
		for (int n = 0; n < this.sprites.length; n++) {
			this.sprites[n].draw(graphics, 0);
		}
		int buttonX = (ImageUtil.screenWidth - Resource.findSprite('\u00ca').getWidth()) / 2;
		int buttonY = ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight();
		Resource.findSprite(196);
		Resource.findSprite(231);
		Resource.draw(graphics, 459, (ImageUtil.screenWidth - Resource.findSprite(459).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(459).getHeight()) / 2, 0);
		Resource.draw(graphics, '\u00ca', buttonX, buttonY, 0);
	}

	private void preloadGameImages() {
		Loader.load(459);
	}

	private void initShopMenu() {
		this.menuIndex = 0;
		this.subIndex = 0;
		this.coinsAtShopEntry = coinCount;
		setZones((ImageUtil.screenWidth - Resource.findSprite('\u0010').getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite('\u0010').getWidth()) / 2 - Resource.findSprite('\u0010').getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2, Resource.findSprite('\u0010').getWidth() / 2, Resource.findSprite('\u0010').getHeight());
	}

	private void updateShopMenu() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			if (this.subIndex == 0) {
				applyEdgeInput();
				recordTouchStart();
				int rowStep = Resource.findSprite('B').getHeight() + 10;
				int hit;
				// tapping the selected row confirms it, tapping another row selects it
				if ((hit = gridIndexAt((ImageUtil.screenWidth - 2 * Resource.findSprite('B').getWidth()) / 2, (ImageUtil.screenHeight - 2 * Resource.findSprite('8').getHeight()) / 2 + (2 * Resource.findSprite('8').getHeight() - 3 * rowStep) / 2 + 10, 2 * Resource.findSprite('B').getWidth(), rowStep, 1, 3, 3, 1)) == this.menuIndex) {
					// Bit 0x20000 equals 131072, so the consumeKey(131072) check below picks up
					// the tap as a confirm in this same call.
					MainCanvas.pressedKeys |= 0x20000;
				} else if (hit != -1) {
					this.menuIndex = hit;
				}
			} else {
				// While the overlay is open (subIndex non-zero), touches go to the zones set in
				// initShopMenu instead of the row grid.
				applyZoneInput();
			}
		} else if (MainCanvas.isTouchFlag((byte) 8)) {
			applySwipe();
		}
		MainCanvas.resetTouch();
		if (MainCanvas.consumeKey(131072) || MainCanvas.consumeKey(65536)) {
			// Without the overlay, confirm runs the command for the selected banner. With the
			// overlay, it moves to the tip screen (3) and loads assets before the checks below.
			if (this.subIndex == 0) {
				dispatchCommand(bannerIds[this.menuIndex]);
				return;
			}
			screenState = 3;
			pickRandomTip();
			loadGameAssets();
			// Achievements unlock in a chain: 4 needs flag 3 and 5 needs flag 4. Each unlock sets
			// its flag, saves, shows its dialog and switches to screen 25. Several can unlock in
			// one confirm, and screen 25 replaces the tip screen whenever any of them does.
			if (level.backgroundLevel > 0 && level.smallTableLevel > 0 && level.panelLevel > 0 && achievementFlags[3] == 0) {
				achievementFlags[3] = 1;
				saveAchievements();
				showDialogWithIcons(2, 3, (short) 1107, achievementIds[3]);
				screenState = 25;
			}
			if (level.upperFloors == 1 && level.largeTableLevel == 2 && achievementFlags[4] == 0 && achievementFlags[3] == 1) {
				achievementFlags[4] = 1;
				saveAchievements();
				showDialogWithIcons(2, 3, (short) 1107, achievementIds[4]);
				screenState = 25;
			}
			if (level.upperFloors == 2 && level.backgroundLevel == 3 && level.smallTableLevel == 3 && level.panelLevel == 3 && achievementFlags[5] == 0 && achievementFlags[4] == 1) {
				achievementFlags[5] = 1;
				saveAchievements();
				showDialogWithIcons(2, 3, (short) 1107, achievementIds[5]);
				screenState = 25;
			}
			// Achievement 8 needs at least 30000 coins gained since initShopMenu recorded
			// coinsAtShopEntry. It is skipped while dialogMode is 2.
			if (coinCount - this.coinsAtShopEntry >= 30000 && achievementFlags[8] == 0 && dialogMode != 2) {
				achievementFlags[8] = 1;
				saveAchievements();
				showDialogWithIcons(2, 3, (short) 1107, achievementIds[8]);
				screenState = 25;
				return;
			}
			return;
		} else if (MainCanvas.consumeKey(262144)) {
			// Key 262144 opens the overlay when subIndex is 0 and otherwise lowers subIndex by
			// one.
			if (this.subIndex == 0) {
				++this.subIndex;
				return;
			}
			--this.subIndex;
			return;
		} else if (MainCanvas.consumeKey(4) || MainCanvas.consumeKey(1)) {
			// Up and down wrap around bannerIds. For example, with three banners, moving up from 0
			// gives 2, and moving down from 2 gives 0.
			if (this.menuIndex != 0) {
				--this.menuIndex;
				return;
			}
			this.menuIndex = bannerIds.length - 1;
			return;
		} else if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(8)) {
			if (this.menuIndex != bannerIds.length - 1) {
				++this.menuIndex;
				return;
			}
			this.menuIndex = 0;
		}
	}

	private void drawShopMenu(Graphics graphics) {
		if (dialogMode == 2) {
			// The count of 36-pixel background tiles is rounded up. For example, a width of 240
			// leaves 24 over, so 6+1 = 7 columns are drawn.
			int tilesX = ImageUtil.screenWidth % 36 > 0 ? ImageUtil.screenWidth / 36 + 1 : ImageUtil.screenWidth / 36;
			int tilesY = ImageUtil.screenHeight % 36 > 0 ? ImageUtil.screenHeight / 36 + 1 : ImageUtil.screenHeight / 36;
			for (int col = 0; col < tilesX; col++) {
				for (int row = 0; row < tilesY; row++) {
					Resource.draw(graphics, StageView.backgroundIds[0], col * 36, row * 36, 0);
				}
			}
			Resource.draw(graphics, StageView.panelIconIds[0], 0, 0, 0);
			int coinRowX = Resource.findSprite('\u01d0').getWidth() + 3;
			drawSpriteRow(graphics, footerIds, coinRowX, 0, 6);
			Resource.draw(graphics, '\u01d0', 0, 0, 0);
			drawNumber(coinCount, graphics, 380, coinRowX + 15, 5, 0);
		} else {
			renderScene(graphics);
		}
		int panelX = (ImageUtil.screenWidth - 2 * Resource.findSprite('8').getWidth()) / 2;
		int panelY = (ImageUtil.screenHeight - 2 * Resource.findSprite('8').getHeight()) / 2;
		int rowStep = Resource.findSprite('B').getHeight() + 10;
		int headerX = (ImageUtil.screenWidth - 2 * Resource.findSprite('=').getWidth()) / 2;
		int headerY = panelY + Resource.findSprite('=').getHeight() / 2;
		int titleX = (ImageUtil.screenWidth - Resource.findSprite('q').getWidth()) / 2;
		int titleOffsetY = (Resource.findSprite('=').getHeight() - Resource.findSprite('q').getHeight()) / 2;
		int rowX = (ImageUtil.screenWidth - 2 * Resource.findSprite('B').getWidth()) / 2;
		int firstRowY = panelY + (2 * Resource.findSprite('8').getHeight() - 3 * rowStep) / 2 + 10;
		int iconOffsetY = (Resource.findSprite('B').getHeight() - Resource.findSprite(bannerIds[0]).getHeight()) / 2;
		int iconOffsetX = (2 * Resource.findSprite('B').getWidth() - Resource.findSprite(bannerIds[0]).getWidth()) / 2;
		drawSpriteGrid(graphics, (short) '8', panelX, panelY);
		drawSpritePair(graphics, (short) '=', headerX, headerY);
		Resource.draw(graphics, 'q', titleX, headerY + titleOffsetY, 0);
		for (int n = 0; n < bannerIds.length; n++) {
			if (n == this.menuIndex) {
				drawSpritePair(graphics, (short) '\u00ed', rowX, firstRowY + n * rowStep);
				drawSpritePair(graphics, (short) 'B', rowX - 5, firstRowY + n * rowStep - 5);
				Resource.draw(graphics, bannerIds[n], rowX + iconOffsetX - 5, firstRowY + iconOffsetY + n * rowStep - 5, 0);
			} else {
				drawSpritePair(graphics, (short) 'B', rowX, firstRowY + n * rowStep);
				Resource.draw(graphics, bannerIds[n], rowX + iconOffsetX, firstRowY + iconOffsetY + n * rowStep, 0);
			}
		}
		int footerLeftX = (Resource.findSprite(196).getWidth() - Resource.findSprite('\u00ca').getWidth()) / 2;
		int footerY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
		int footerRightX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
		Resource.draw(graphics, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
		Resource.draw(graphics, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
		// While the overlay is open, its panel and buttons are drawn and the method returns before
		// the normal footer buttons.
		if (this.subIndex >= 1) {
			Resource.draw(graphics, '\u045f', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2 + 5, 0);
			Resource.draw(graphics, '\u045f', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 33, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2 + 5, 0);
			drawSpritePair(graphics, (short) '\u0449', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2);
			Resource.draw(graphics, '\u0315', (ImageUtil.screenWidth - Resource.findSprite(789).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(789).getHeight()) / 2, 0);
			Resource.draw(graphics, '\u00ca', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight + Resource.findSprite('\u0010').getHeight()) / 2 - Resource.findSprite('\u00ca').getHeight(), 0);
			Resource.draw(graphics, '\u00c8', (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite('\u00ca').getWidth(), (ImageUtil.screenHeight + Resource.findSprite('\u0010').getHeight()) / 2 - Resource.findSprite('\u00ca').getHeight(), 0);
			return;
		}
		Resource.draw(graphics, '\u00ce', footerRightX, footerY, 0);
		Resource.draw(graphics, '\u00ca', footerLeftX, footerY, 0);
	}

	private void loadGameAssets() {
		Loader.load(25);
		Loader.load(67);
		Loader.load(27);
		Loader.load(789);
	}

	/**
	 * Resets drag and timing state, then builds entries. Type 0 picks by tutorialStep: values 0 to 4
	 * give 4, 2, 3, 3 and 1 entries, using tutorialLines 0 to 12 in order. Other types pick by
	 * hintStep: values 0 to 3 give 3, 5, 2 and 3 entries, using hintLines 0 to 12. Any value
	 * outside these ranges keeps the previous entries.
	 */
	private void setMessageType(int type) {
		markPause();
		this.dragDelta = 0;
		this.contentHeight = 0;
		this.lastTick = System.currentTimeMillis();
		this.animating = false;
		this.messageType = (byte) type;
		if (this.messageType == 0) {
			if (this.tutorialStep == 0) {
				this.entries = new Message[4];
				this.entries[0] = new Message(this.tutorialLines[0], 0);
				// The second Message argument alternates between 0 and 16711680 (0xFF0000), except
				// in the hintStep 3 list, which starts with 16711680.
				this.entries[1] = new Message(this.tutorialLines[1], 16711680);
				this.entries[2] = new Message(this.tutorialLines[2], 0);
				this.entries[3] = new Message(this.tutorialLines[3], 16711680);
			} else if (this.tutorialStep == 1) {
				this.entries = new Message[2];
				this.entries[0] = new Message(this.tutorialLines[4], 0);
				this.entries[1] = new Message(this.tutorialLines[5], 16711680);
			} else if (this.tutorialStep == 2) {
				this.entries = new Message[3];
				this.entries[0] = new Message(this.tutorialLines[6], 0);
				this.entries[1] = new Message(this.tutorialLines[7], 16711680);
				this.entries[2] = new Message(this.tutorialLines[8], 0);
			} else if (this.tutorialStep == 3) {
				this.entries = new Message[3];
				this.entries[0] = new Message(this.tutorialLines[9], 0);
				this.entries[1] = new Message(this.tutorialLines[10], 16711680);
				this.entries[2] = new Message(this.tutorialLines[11], 0);
			} else if (this.tutorialStep == 4) {
				this.entries = new Message[1];
				this.entries[0] = new Message(this.tutorialLines[12], 0);
			}
		} else if (this.hintStep == 0) {
			this.entries = new Message[3];
			this.entries[0] = new Message(this.hintLines[0], 0);
			this.entries[1] = new Message(this.hintLines[1], 16711680);
			this.entries[2] = new Message(this.hintLines[2], 0);
		} else if (this.hintStep == 1) {
			this.entries = new Message[5];
			this.entries[0] = new Message(this.hintLines[3], 0);
			this.entries[1] = new Message(this.hintLines[4], 16711680);
			this.entries[2] = new Message(this.hintLines[5], 0);
			this.entries[3] = new Message(this.hintLines[6], 16711680);
			this.entries[4] = new Message(this.hintLines[7], 0);
		} else if (this.hintStep == 2) {
			this.entries = new Message[2];
			this.entries[0] = new Message(this.hintLines[8], 0);
			this.entries[1] = new Message(this.hintLines[9], 16711680);
		} else if (this.hintStep == 3) {
			this.entries = new Message[3];
			this.entries[0] = new Message(this.hintLines[10], 16711680);
			this.entries[1] = new Message(this.hintLines[11], 0);
			this.entries[2] = new Message(this.hintLines[12], 0);
		}
	}

	/*
	 * Fields these handlers use.
	 * screenState:
	 * Shared by every handler here to pick the active screen. handleTextPageInput and
	 * updateSoundScreen set it from focusIndex.
	 * scrollOffset:
	 * Distance still to be eased back by easeScrollBack. Zero means no snap-back is pending.
	 * animStep:
	 * Count of filled progress slots, from 0 to 9. It is reset by pickRandomTip and advanced by
	 * updateTipScreen.
	 * focusIndex:
	 * Screen to return to when a dialog or the loading screen is left. setTextPage sets it.
	 * coinsAtShopEntry:
	 * coinCount as recorded by initShopMenu, used to measure coins gained in updateShopMenu.
	 * subIndex:
	 * 0 while the banner list has focus, 1 or more while the overlay is open.
	 * scrollSpeed:
	 * Signed scroll step set by easeScrollBack and added to scrollX while dragging.
	 * musicOn:
	 * When set, the next screen's music is played as screens change.
	 * achievementFlags:
	 * Indexed by achievement: flags 3, 4, 5 and 8 are set once here and saved.
	 * dialogMode:
	 * Chooses the level load path in updateTipScreen and is -1 after it runs. A value of 2
	 * also switches drawShopMenu to its tiled background.
	 */

    /*
     * Runs the in-game shop and message-box screens of a scene. setShopType prepares a scrolling list
     * for one of four shop kinds, handleShopInput turns touch and key bits into cursor moves or purchases,
     * and updateShopAnimation advances the list's scroll and cursor animations step by step. Purchases
     * spend coinCount, add gold scaled by the counter of itemCounterKeys[1], and change the shared StageView,
     * the tables and the staff collections, then set screenState and call showPurchasePopup or a dialog.
     * The message screens use handleMessageInput, drawLabel and drawMessageBox, with updateTextScroll
     * moving the label's text offset over time. List state lives in static fields, so setShopType must
     * run before handleShopInput and updateShopAnimation are used for a new list.
     */
    /**
     * All list navigation state is static, so every GameScreen shares it and it stays from one shop
     * visit to the next until setShopType resets it.
     */
    /*
     * Fields these handlers use.
     * screenState:
     * Next screen code chosen by the handlers: 25 is always set together with a dialog call here,
     * 20 with showPurchasePopup after a purchase, and 10, 16 and 19 when a screen is left.
     * tablePrices:
     * Prices of shop 2's items, indexed by currentSlot; the same value is checked against
     * coinCount and then subtracted from it.
     * itemCounts:
     * Shop 3 copies the counters of the first five itemCounterKeys entries here, so the array needs at
     * least five elements.
     * extraMode:
     * Turned on when shop 3's fifth item is bought and toggled by each later use of that item.
     * level:
     * Stage whose upgrade levels backgroundLevel, panelLevel, smallTableLevel, largeTableLevel and upperFloors the shop raises;
     * upperFloors also gates which tables and waiter groups can be bought.
     * currentStaff:
     * Scratch reference used while walking staffRoster.humans; the purchase paths set it back to
     * null afterwards.
     * currentTable:
     * Scratch reference to the Table being changed, taken from tables by index.
     * startClock:
     * Start of the timed round; together with duration it is moved by the time items of shop 3.
     * dayIndex:
     * A staff member in shop 1 whose unlockDay is above this value can't be bought.
     * coinCount:
     * Currency spent by every purchase; a buy is refused with a dialog when coinCount is below the
     * price.
     * gold:
     * Raised by each purchase, by a tier or fixed amount times one more than the counter of
     * itemCounterKeys[1].
     * hiredStaff:
     * Every staff member bought in shop 1 is appended here, whatever group it joins; leaving shop 1 with
     * 14 or more grants achievement 10 once.
     * cooks:
     * Staff of type 1 bought in shop 1, placed by cookSpots at their index in this list.
     * firstFloorWaiters:
     * First group for type 0 staff, up to five, placed by firstFloorWaiterSpots.
     * secondFloorWaiters:
     * Second group for type 0 staff, up to three, placed by secondFloorWaiterSpots and open only from
     * level.upperFloors 1.
     * thirdFloorWaiters:
     * Third group for type 0 staff, up to two, placed by thirdFloorWaiterSpots and open only from
     * level.upperFloors 2.
     * seatedGroups and waitingGroups:
     * Both tables hold Actor2 values; shop 3's fourth item sets patience 100 on all of them.
     * tables:
     * Tables of the stage by position: indices 0 to 5 take types 2 and 4, 6 to 8 take type 6, and
     * 9 and 10 take type 8, each group filled from its lowest index.
     * firstFloorWaiterSpots, secondFloorWaiterSpots, thirdFloorWaiterSpots and cookSpots:
     * Rows of positions for the staff groups, indexed by the group's size before the new staff member is
     * added, so each needs as many rows as its group can hold.
     * tutorialStep:
     * Counts confirm presses on the messageType 0 message; the fifth one ends the run.
     * hintStep:
     * Counts confirm presses on the messageType 1 message; values 2 and 3 show it again and 4
     * finishes the round.
     * animating:
     * Once set by updateTextScroll it is never cleared there, so the text keeps scrolling even if
     * contentHeight later shrinks.
     * confirmShown:
     * True between the first confirm press, which shows the price dialog, and the second, which
     * buys; every purchase outcome and setShopType clear it.
     * achievementFlags:
     * Final only as a reference: its elements are written, as index 10 is set to 1 before
     * saveAchievements is called.
     * currentSlot:
     * Index of the highlighted item in the whole list; once every animation has ended it equals
     * firstVisibleRow plus selectedRow.
     * selectedRow:
     * Row of the highlight within the visible window, starting at 0.
     * firstVisibleRow:
     * Index of the first visible item; changed only when a scroll animation finishes in
     * updateShopAnimation.
     * scrollPixels:
     * Vertical offset of a running scroll in pixels, moved 6 per step and put back to 0 once a
     * whole row has passed.
     * canScrollDown, canScrollUp, scrollingUp and scrollingDown:
     * Animation flags; while any of the four is set, key navigation in handleShopInput is ignored.
     * itemCounterKeys:
     * Keys of the five shop-3 items passed to getValue, incrementValue and decrementValue; the
     * itemCounterKeys[1] counter scales gold rewards and the itemCounterKeys[4] counter decides staff overlays.
     */

    /**
     * Clears all progress of the current run, static state and the three flag arrays included;
     * used when the fifth attempt on the messageType 0 message ends the run.
     */
    private void resetTutorial() {
        tutorialSpawns = 0;
        this.tutorialStep = 0;
        this.hintStep = 0;
        this.messageIndex = 0;
        this.elapsed = 0L;
        for (int i = 0; i < this.achieved.length; i++) {
            this.achieved[i] = false;
        }
        for (int i = 0; i < this.stepFlags.length; i++) {
            this.stepFlags[i] = false;
        }
        for (int i = 0; i < this.hintDone.length; i++) {
            this.hintDone[i] = false;
        }
    }

    /**
     * Clears only the per-round values, leaving tutorialStep, achieved and stepFlags as they are.
     */
    private void resetHints() {
        this.hintStep = 0;
        this.autoStart = false;
        for (int i = 0; i < this.hintDone.length; i++) {
            this.hintDone[i] = false;
        }
    }

    /**
     * Starts scrolling once the content is at least a screen high, then lowers dragDelta by one
     * pixel per step, so the text drawn by drawLabel moves slowly. When contentHeight is no more
     * than the screen height less the frame sprite's height, dragDelta is put back to that
     * sprite's height.
     */
    private void updateTextScroll() {
        if (this.contentHeight >= ImageUtil.screenHeight) {
            if (!this.animating) {
                this.animating = true;
            }
        }
        if (this.animating) {
            // Timing uses wall-clock milliseconds, so at most one step is taken per 90 ms however
            // often this runs, about 11 pixels a second; lastTick moves only when a step is taken.
            if (System.currentTimeMillis() - this.lastTick >= 90) {
                this.lastTick = System.currentTimeMillis();
                this.dragDelta--;
            }
            if (this.contentHeight <= ImageUtil.screenHeight - Resource.findSprite(frameIds[0]).getHeight()) {
                this.dragDelta = Resource.findSprite(frameIds[0]).getHeight();
            }
        }
    }

    /**
     * Handles the confirm keys on the message screens; touches are first turned into key bits by
     * applyEdgeInput, and keys are cleared at the end so one press acts once.
     */
    private void handleMessageInput() {
        if (MainCanvas.isTouchFlag((byte) 1)) {
            applyEdgeInput();
        }
        MainCanvas.resetTouch();
        // Either key bit acts as confirm here; no other key is read.
        if (MainCanvas.consumeKey(262144) || MainCanvas.consumeKey(65536)) {
            if (this.messageType == 0) {
                this.tutorialStep++;
                // Example: presses one to four go back to screen 10 and resume; the fifth clears
                // the tutorialFlag flag, resets the run, frees the message images and goes to screen 16.
                if (this.tutorialStep == 5) {
                    clearFlag(tutorialFlag);
                    resetTutorial();
                    unloadMessageBox();
                    screenState = 16;
                    startResults();
                } else {
                    screenState = 10;
                    resumePause();
                }
            } else if (this.messageType == 1) {
                // Example: from 0, the first press gives 1 and resumes, the second and third give
                // 2 and 3 and show the message again through setMessageType(1), and the fourth gives
                // 4, clears the round and the floorHintFlag flag and frees the images.
                this.hintStep++;
                if (this.hintStep != 2 && this.hintStep != 3) {
                    if (this.hintStep == 4) {
                        resetHints();
                        clearFlag(floorHintFlag);
                        unloadMessageBox();
                        screenState = 10;
                        resumePause();
                    } else {
                        screenState = 10;
                        resumePause();
                    }
                } else {
                    setMessageType(1);
                }
            }
        }
        MainCanvas.clearKeys();
    }

    /**
     * Draws sprite 776 as a frame at x, y and writes str inside it, offset by dragDelta so
     * updateTextScroll can move it. The clip is saved, narrowed to the frame and restored, so text
     * running past the frame is cut off without affecting later drawing.
     */
    private void drawLabel(Graphics graphics, String text, int x, int y) {
        // messageIndex 0 and 3 draw the frame with anchor 2, all others with anchor 0.
        if (this.messageIndex != 0 && this.messageIndex != 3) {
            Resource.draw(graphics, 776, x, y, 0);
        } else {
            Resource.draw(graphics, 776, x, y, 2);
        }
        int[] clipData = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(x, y, Resource.findSprite(776).getWidth(), Resource.findSprite(776).getHeight());
        // Text starts 10 pixels in and 20 down and wraps to the frame width less 20, leaving 10
        // pixels on each side.
        drawWrappedText(graphics, text, x + 10, y + 20, Resource.findSprite(776).getWidth() - 20, Resource.findSprite(776).getHeight(), this.dragDelta, 1);
        graphics.setClip(clipData[0], clipData[1], clipData[2], clipData[3]);
        // For messageIndex 2, customerLabel is written in red (0xFF0000) just past the width of
        // the given leading string, on the first text line at y + 20.
        if (this.messageIndex == 2) {
            graphics.setColor(16711680);
            graphics.drawString(this.customerLabel, x + 10 + font.stringWidth("\u987e\u5ba2\u7684"), y + 20, 0);
        }
    }

    /**
     * Draws a box two copies of sprite 810 wide, centred on screen, and writes entries inside it,
     * clipped so wrapped text stays in the box. Example: a 240-wide screen and a 100-wide sprite
     * give x = (240 - 200) / 2 = 20; the clip is 170 wide from x + 20 and text wraps to 150 from x
     * + 25.
     */
    private void drawMessageBox(Graphics graphics) {
        renderScene(graphics);
        int[] clipData = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        int x = (ImageUtil.screenWidth - 2 * Resource.findSprite(810).getWidth()) / 2;
        int y = (ImageUtil.screenHeight - Resource.findSprite(810).getHeight()) / 2;
        drawSpritePair(graphics, (short) 810, x, y);
        graphics.setClip(x + 20, y + 15, 2 * Resource.findSprite(810).getWidth() - 30, Resource.findSprite(810).getHeight());
        graphics.setColor(0);
        drawRichText(graphics, this.entries, 0, x + 25, y + 15, 2 * Resource.findSprite(810).getWidth() - 50, Resource.findSprite(810).getHeight(), 2);
        graphics.setClip(clipData[0], clipData[1], clipData[2], clipData[3]);
        // Leaves the colour set to red for whatever is drawn next; the clip was already restored.
        graphics.setColor(16711680);
    }

    /**
     * Frees the two frame sprites and drops entries; handleMessageInput calls it on both paths
     * that end a message sequence.
     */
    private void unloadMessageBox() {
        Loader.unload(810);
        Loader.unload(776);
        this.entries = null;
    }

    /**
     * Frees the row and highlight sprites setShopType picked and the row sprite 473; handleShopInput
     * calls it when the back key leaves shops 0 to 2 for screen 19.
     */
    private void unloadShopImages() {
        Loader.unload(itemIcon);
        Loader.unload(cursorIcon);
        Loader.unload(473);
    }

    /**
     * Prepares the list for a shop kind: all cursor and scroll state goes back to the top, then
     * the row count, row sprite and highlight sprite are chosen. Shops 0, 2 and 3 show three rows
     * of five, four and five items; shop 1 shows two rows at a time of as many staff as
     * staffRoster.humans holds. A type outside 0 to 3 keeps two rows and the icons left by the
     * previous call.
     */
    private void setShopType(int type) {
        scrollingUp = false;
        scrollingDown = false;
        canScrollDown = false;
        canScrollUp = false;
        animFrame = 0;
        currentSlot = 0;
        selectedRow = 0;
        firstVisibleRow = 0;
        rowCount = 2;
        scrollPixels = 0;
        visibleRows = 3;
        this.shopType = (byte) type;
        this.confirmShown = false;
        if (this.shopType == 0) {
            rowCount = 5;
            itemIcon = 43;
            cursorIcon = 71;
            return;
        }
        if (this.shopType == 1) {
            // The size is cast to byte, so more than 127 staff would wrap to a negative count.
            rowCount = (byte) this.staffRoster.humans.size();
            itemIcon = 846;
            cursorIcon = 906;
            visibleRows = 2;
            return;
        }
        if (this.shopType == 2) {
            rowCount = 4;
            itemIcon = 43;
            cursorIcon = 71;
            return;
        }
        if (this.shopType == 3) {
            rowCount = 5;
            itemIcon = 43;
            cursorIcon = 71;
            // The counts are refreshed from the counters each time shop 3 opens; handleShopInput
            // refreshes them again after each buy.
            for (int i = 0; i < 5; i++) {
                itemCounts[i] = (byte) getValue(itemCounterKeys[i]);
            }
            return;
        }
    }

    /**
     * Turns touch and key input into list navigation and purchases for the current shop: the
     * confirm keys 131072 and 65536 buy the highlighted item, 262144 leaves, 1 or 4 moves up and 2
     * or 8 moves down. All key bits are cleared at the end, so each press acts once.
     */
    private void handleShopInput() {
        if (MainCanvas.isTouchFlag((byte) 1)) {
            // top and bottom bound the visible rows: a panel two sprite-56 heights tall is
            // centred, then header sprite 61 and 8 pixels are skipped; gap is the space from
            // bottom down to the screen height less bottomMargin.
            int top = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + Resource.findSprite(61).getHeight() + 8;
            int bottom = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + Resource.findSprite(61).getHeight() + 8 + visibleRows * Resource.findSprite(itemIcon).getHeight();
            int gap = ImageUtil.screenHeight - this.bottomMargin - bottom;
            int[][] regions = {
                new int[]{2, 0, top - gap},
                new int[]{3, 0, bottom}
            };
            applyRegionInput(regions, ImageUtil.screenWidth, gap);
            int cellX = (ImageUtil.screenWidth - Resource.findSprite(itemIcon).getWidth()) / 2;
            int cellY = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + 3 * Resource.findSprite(itemIcon).getHeight() / 2 + 9;
            // Finds which visible row the touch falls on, in a one-column grid of visibleRows
            // cells starting at cellX, cellY.
            int touchedRow = gridIndexAt(cellX, cellY, Resource.findSprite(itemIcon).getWidth(), Resource.findSprite(itemIcon).getHeight(), 1, visibleRows, visibleRows, 1);
            // a tap on the highlighted row counts as the confirm key
            if (touchedRow == selectedRow) {
                // 0x10000 is the same bit as key 65536, so the confirm branch below handles the
                // touch as a purchase.
                MainCanvas.pressedKeys |= 0x10000;
            }
            applyEdgeInput();
            recordTouchStart();
        } else if (MainCanvas.isTouchFlag((byte) 8)) {
            applySwipe();
        }
        MainCanvas.resetTouch();
        // The confirm keys are tested first, so a confirm and a move pressed together count only
        // as confirm.
        if (!MainCanvas.consumeKey(131072) && !MainCanvas.consumeKey(65536)) {
            if (MainCanvas.consumeKey(262144)) {
                if (this.shopType == 3) {
                    screenState = 10;
                } else {
                    screenState = 19;
                    unloadShopImages();
                    // Leaving shop 1 with 14 or more bought staff grants achievement 10 once: the
                    // flag is stored, records are saved, and the dialog replaces screen 19 with
                    // 25.
                    if (this.shopType == 1 && this.hiredStaff.size() >= 14 && achievementFlags[10] == 0) {
                        achievementFlags[10] = 1;
                        saveAchievements();
                        showDialogWithIcons(2, 19, (short) 1107, achievementIds[10]);
                        screenState = 25;
                    }
                }
            } else if (!MainCanvas.consumeKey(1) && !MainCanvas.consumeKey(4)) {
                // Moving down, with no animation running: the cursor first goes from row 0 to row
                // 1, then the list scrolls while items remain below the window, then the cursor
                // walks down to the last item. Example with five items and three rows: slot 1 by
                // cursor, slots 2 and 3 by scrolling to offset 2, slot 4 by cursor to row 2, after
                // which further presses do nothing.
                if ((MainCanvas.consumeKey(2) || MainCanvas.consumeKey(8)) && !canScrollDown && !scrollingDown && !scrollingUp && !canScrollUp) {
                    if (selectedRow < 1 && rowCount > 1) {
                        selectedRow++;
                        currentSlot++;
                        canScrollUp = true;
                    } else if (selectedRow == 1 && rowCount - firstVisibleRow - visibleRows > 0) {
                        currentSlot++;
                        scrollingDown = true;
                    } else if (rowCount - firstVisibleRow - visibleRows <= 0 && currentSlot < rowCount - 1) {
                        selectedRow++;
                        currentSlot++;
                        canScrollUp = true;
                    }
                }
            } else if (!canScrollDown && !scrollingDown && !scrollingUp && !canScrollUp) {
                // Moving up mirrors it: the cursor climbs to row 1, the list scrolls back while
                // firstVisibleRow is above 0, and at offset 0 the cursor goes to row 0.
                if (selectedRow > 1) {
                    selectedRow--;
                    currentSlot--;
                    canScrollDown = true;
                } else if (selectedRow == 1 && firstVisibleRow > 0) {
                    currentSlot--;
                    scrollingUp = true;
                } else if (selectedRow == 1 && firstVisibleRow == 0) {
                    selectedRow--;
                    currentSlot--;
                    canScrollDown = true;
                }
            }
        } else if (this.shopType == 0) {
            // upgrades: the first press shows the confirmation, the second one buys
            switch (currentSlot) {
                case 0:
                    // Each upgrade has a cap, 3 here, and a press at the cap does nothing; below
                    // it the price and reward are the tiers of the next level, index current + 1.
                    if (this.level.backgroundLevel >= 3) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        // The dialog shows the next level's tier times one more than the
                        // itemCounterKeys[1] counter; example: tier 50 and counter 1 show 100.
                        showDialogWithValue(3, 18, (short) 1104, (short) 1105, StageView.backgroundGold[this.level.backgroundLevel + 1] * (getValue(itemCounterKeys[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    // Coins are checked only on the second press; a shortfall clears confirmShown
                    // and shows dialog 842, so the next press asks again.
                    if (coinCount >= StageView.backgroundCosts[this.level.backgroundLevel + 1]) {
                        coinCount -= StageView.backgroundCosts[this.level.backgroundLevel + 1];
                        gold += StageView.backgroundGold[this.level.backgroundLevel + 1] * (getValue(itemCounterKeys[1]) + 1);
                        this.level.backgroundLevel++;
                        screenState = 20;
                        showPurchasePopup(this.shopType);
                        this.confirmShown = false;
                        // The icon of the level just left is released; its index is the new level
                        // minus 1.
                        Loader.unload(StageView.backgroundIds[this.level.backgroundLevel - 1]);
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 1:
                    if (this.level.panelLevel >= 3) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithValue(3, 18, (short) 1104, (short) 1105, StageView.backgroundGold[this.level.panelLevel + 1] * (getValue(itemCounterKeys[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.panelCosts[this.level.panelLevel + 1]) {
                        coinCount -= StageView.panelCosts[this.level.panelLevel + 1];
                        gold += StageView.panelGold[this.level.panelLevel + 1] * (getValue(itemCounterKeys[1]) + 1);
                        this.level.panelLevel++;
                        screenState = 20;
                        showPurchasePopup(this.shopType);
                        this.confirmShown = false;
                        Loader.unload(StageView.panelIconIds[this.level.panelLevel - 1]);
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 2:
                    if (this.level.smallTableLevel >= 3) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithValue(3, 18, (short) 1104, (short) 1105, StageView.backgroundGold[this.level.smallTableLevel + 1] * (getValue(itemCounterKeys[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.smallTableCosts[this.level.smallTableLevel + 1]) {
                        coinCount -= StageView.smallTableCosts[this.level.smallTableLevel + 1];
                        gold += StageView.smallTableGold[this.level.smallTableLevel + 1] * (getValue(itemCounterKeys[1]) + 1);
                        this.level.smallTableLevel++;
                        screenState = 20;
                        showPurchasePopup(this.shopType);
                        this.confirmShown = false;
                        // Raising smallTableLevel redraws every table of types 2 and 4 with the new level's
                        // tile, from tableImageIds rows 0 and 1.
                        for (int i = 0; i < this.tables.size(); i++) {
                            this.currentTable = (Table) this.tables.elementAt(i);
                            if (this.currentTable.capacity == 2) {
                                this.currentTable.imageId = StageView.tableImageIds[0][this.level.smallTableLevel];
                                this.currentTable.buildSprite();
                            }
                            if (this.currentTable.capacity == 4) {
                                this.currentTable.imageId = StageView.tableImageIds[1][this.level.smallTableLevel];
                                this.currentTable.buildSprite();
                            }
                        }
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 3:
                    // This upgrade needs level.upperFloors of at least 1 and stops at largeTableLevel 2.
                    if (this.level.upperFloors < 1) {
                        screenState = 25;
                        showDialog(1, 18, (short) 988);
                        break;
                    }
                    if (this.level.largeTableLevel >= 2) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithValue(3, 18, (short) 1104, (short) 1105, StageView.backgroundGold[this.level.largeTableLevel + 1] * (getValue(itemCounterKeys[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.largeTableCosts[this.level.largeTableLevel + 1]) {
                        coinCount -= StageView.largeTableCosts[this.level.largeTableLevel + 1];
                        gold += StageView.largeTableGold[this.level.largeTableLevel + 1] * (getValue(itemCounterKeys[1]) + 1);
                        this.level.largeTableLevel++;
                        screenState = 20;
                        showPurchasePopup(this.shopType);
                        this.confirmShown = false;
                        // Tables of types 6 and 8 take the new largeTableLevel's tile from tableImageIds rows 2
                        // and 3.
                        for (int i = 0; i < this.tables.size(); i++) {
                            this.currentTable = (Table) this.tables.elementAt(i);
                            if (this.currentTable.capacity == 6) {
                                this.currentTable.imageId = StageView.tableImageIds[2][this.level.largeTableLevel];
                                this.currentTable.buildSprite();
                            }
                            if (this.currentTable.capacity == 8) {
                                this.currentTable.imageId = StageView.tableImageIds[3][this.level.largeTableLevel];
                                this.currentTable.buildSprite();
                            }
                        }
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 4:
                    // Stops at level 2; reaching level 1 opens table 6 and reaching level 2 opens
                    // table 9, the first tables of the groups shop 2 sells from those levels.
                    if (this.level.upperFloors >= 2) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithValue(3, 18, (short) 1104, (short) 1105, StageView.backgroundGold[this.level.upperFloors + 1] * (getValue(itemCounterKeys[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.upperFloorCosts[this.level.upperFloors + 1]) {
                        coinCount -= StageView.upperFloorCosts[this.level.upperFloors + 1];
                        gold += StageView.upperFloorGold[this.level.upperFloors + 1] * (getValue(itemCounterKeys[1]) + 1);
                        this.level.upperFloors++;
                        screenState = 20;
                        showPurchasePopup(this.shopType);
                        this.confirmShown = false;
                        // Level 1 also sets the endlessDayFlag; the opened table's sprite is
                        // shifted half a cell left and a quarter cell up.
                        if (this.level.upperFloors == 1) {
                            setFlag(endlessDayFlag);
                            this.currentTable = (Table) this.tables.elementAt(6);
                            this.currentTable.active = true;
                            this.currentTable.imageId = StageView.tableImageIds[2][this.level.largeTableLevel];
                            this.currentTable.buildSprite();
                            this.currentTable.sprite.anchor = 0;
                            this.currentTable.sprite.x -= Grid.cellWidth / 2;
                            this.currentTable.sprite.y -= Grid.cellHeight / 4;
                            Resource.findSprite(462);
                            break;
                        }
                        if (this.level.upperFloors == 2) {
                            this.currentTable = (Table) this.tables.elementAt(9);
                            this.currentTable.active = true;
                            this.currentTable.imageId = StageView.tableImageIds[3][this.level.largeTableLevel];
                            this.currentTable.buildSprite();
                            this.currentTable.sprite.anchor = 0;
                            this.currentTable.sprite.y -= Grid.cellHeight / 4;
                            Resource.findSprite(465);
                        }
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                default:
                    break;
            }
        } else if (this.shopType == 1) {
            // Walks the staff in staffRoster order; the one whose position in that order equals
            // currentSlot is bought, and any break leaves the walk at once.
            Enumeration humans = this.staffRoster.humans.elements();
            int humanIndex = 0;
            while (humans.hasMoreElements()) {
                this.currentStaff = (Actor) humans.nextElement();
                if (humanIndex == currentSlot) {
                    // A staff member already bought (hired) or with unlockDay above dayIndex can't be
                    // bought; the press is ignored.
                    if (this.currentStaff.hired || this.currentStaff.unlockDay > dayIndex) {
                        break;
                    }
                    if (coinCount < this.currentStaff.wage) {
                        screenState = 25;
                        showDialog(0, 18, (short) 842);
                        break;
                    }
                    // A type 0 staff member joins the first group with room: firstFloorWaiters up to 5, then secondFloorWaiters
                    // up to 3 from level 1, then thirdFloorWaiters up to 2 from level 2. When the next group
                    // is locked a dialog is shown and nothing is spent; when all are full the
                    // press is ignored.
                    if (this.currentStaff.type == 0) {
                        if (this.firstFloorWaiters.size() < 5) {
                            // spotIndex keeps the staff member's index in its group, and position is the
                            // matching row of that group's table.
                            this.currentStaff.spotIndex = (byte) this.firstFloorWaiters.size();
                            this.currentStaff.floor = 1;
                            this.currentStaff.position = firstFloorWaiterSpots[this.firstFloorWaiters.size()];
                            this.firstFloorWaiters.addElement(this.currentStaff);
                        } else if (this.secondFloorWaiters.size() < 3) {
                            if (this.level.upperFloors < 1) {
                                screenState = 25;
                                showDialog(1, 18, (short) 988);
                                break;
                            }
                            this.currentStaff.spotIndex = (byte) this.secondFloorWaiters.size();
                            this.currentStaff.floor = 2;
                            this.currentStaff.position = secondFloorWaiterSpots[this.secondFloorWaiters.size()];
                            this.secondFloorWaiters.addElement(this.currentStaff);
                        } else {
                            if (this.thirdFloorWaiters.size() >= 2) {
                                break;
                            }
                            if (this.level.upperFloors < 2) {
                                screenState = 25;
                                showDialog(1, 18, (short) 988);
                                break;
                            }
                            this.currentStaff.spotIndex = (byte) this.thirdFloorWaiters.size();
                            this.currentStaff.floor = 3;
                            this.currentStaff.position = thirdFloorWaiterSpots[this.thirdFloorWaiters.size()];
                            this.thirdFloorWaiters.addElement(this.currentStaff);
                        }
                        // Paid only after a group took the waiter; the waiter is marked bought and
                        // gets a looping sprite, plus an overlay when the itemCounterKeys[4] counter is 1.
                        coinCount -= this.currentStaff.wage;
                        this.currentStaff.hired = true;
                        this.currentStaff.hiredToday = true;
                        this.currentStaff.taskStep = 0;
                        this.currentStaff.createSprite();
                        this.currentStaff.body.anchor = 0;
                        this.currentStaff.body.playSequence(0, -1);
                        if (getValue(itemCounterKeys[4]) == 1) {
                            this.currentStaff.overlay = new Sprite(Resource.findAnimation(77), this.currentStaff.body.x, this.currentStaff.body.y, -1);
                            this.currentStaff.overlay.playSequence(this.currentStaff.body.sequence, -1);
                        }
                        this.hiredStaff.addElement(this.currentStaff);
                        this.currentStaff = null;
                        screenState = 20;
                        showPurchasePopup(this.shopType);
                    } else if (this.currentStaff.type == 1) {
                        coinCount -= this.currentStaff.wage;
                        this.currentStaff.hired = true;
                        this.currentStaff.hiredToday = true;
                        this.currentStaff.spotIndex = (byte) this.cooks.size();
                        this.currentStaff.hired = true;
                        this.currentStaff.taskStep = 0;
                        this.currentStaff.position = cookSpots[this.cooks.size()];
                        this.currentStaff.createSprite();
                        this.currentStaff.body.anchor = 0;
                        this.currentStaff.body.playSequence(0, -1);
                        this.cooks.addElement(this.currentStaff);
                        this.hiredStaff.addElement(this.currentStaff);
                        this.currentStaff = null;
                        screenState = 20;
                        showPurchasePopup(this.shopType);
                    }
                }
                humanIndex++;
            }
        } else if (this.shopType == 2) {
            // Only the first level.upperFloors + 2 items can be bought, so at level 0 that is items 0
            // and 1; higher items are ignored without a dialog.
            if (currentSlot <= this.level.upperFloors + 1) {
                if (coinCount < tablePrices[currentSlot]) {
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                } else {
                    switch (currentSlot) {
                        case 0:
                            {
                                if (coinCount < tablePrices[0]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                // Counts filled tables from index 0 up to the first inactive one,
                                // so the tables are taken in order.
                                int used = 0;
                                for (int slotIdx = 0; slotIdx < 6; slotIdx++) {
                                    this.currentTable = (Table) this.tables.elementAt(slotIdx);
                                    if (!this.currentTable.active) {
                                        break;
                                    }
                                    used++;
                                }
                                // With all six filled, dialog 991 is shown and nothing is spent.
                                if (used >= 6) {
                                    screenState = 25;
                                    showDialog(1, 18, (short) 991);
                                    break;
                                }
                                this.currentTable = (Table) this.tables.elementAt(used);
                                this.currentTable.active = true;
                                this.currentTable.capacity = 2;
                                this.currentTable.imageId = StageView.tableImageIds[0][this.level.smallTableLevel];
                                this.currentTable.buildSprite();
                                this.currentTable.sprite.anchor = 0;
                                screenState = 20;
                                showPurchasePopup(this.shopType);
                                coinCount -= tablePrices[0];
                                // Each table bought adds 30 gold times one more than the
                                // itemCounterKeys[1] counter; example: counter 2 gives 90.
                                gold += 30 * (getValue(itemCounterKeys[1]) + 1);
                                break;
                            }
                        case 1:
                            {
                                if (coinCount < tablePrices[1]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                int used = 0;
                                // twoSeatTableId keeps the id of the first type 2 table met, used as its
                                // index in tables when no table is free.
                                int twoSeatTableId = -1;
                                for (int slotIdx = 0; slotIdx < 6; slotIdx++) {
                                    this.currentTable = (Table) this.tables.elementAt(slotIdx);
                                    if (!this.currentTable.active) {
                                        break;
                                    }
                                    used++;
                                    if (twoSeatTableId == -1 && this.currentTable.capacity == 2) {
                                        twoSeatTableId = this.currentTable.id;
                                    }
                                }
                                // all tables taken: upgrade the first basic table instead
                                if (used >= 6) {
                                    if (twoSeatTableId == -1) {
                                        screenState = 25;
                                        showDialog(1, 18, (short) 991);
                                        break;
                                    }
                                    if (twoSeatTableId != -1) {
                                        this.currentTable = (Table) this.tables.elementAt(twoSeatTableId);
                                        this.currentTable.capacity = 4;
                                        this.currentTable.imageId = StageView.tableImageIds[1][this.level.smallTableLevel];
                                        this.currentTable.buildSprite();
                                        this.currentTable.sprite.anchor = 0;
                                        screenState = 20;
                                        showPurchasePopup(this.shopType);
                                        coinCount -= tablePrices[1];
                                        gold += 30 * (getValue(itemCounterKeys[1]) + 1);
                                    }
                                    break;
                                }
                                this.currentTable = (Table) this.tables.elementAt(used);
                                this.currentTable.active = true;
                                this.currentTable.capacity = 4;
                                this.currentTable.imageId = StageView.tableImageIds[1][this.level.smallTableLevel];
                                this.currentTable.buildSprite();
                                this.currentTable.sprite.anchor = 0;
                                screenState = 20;
                                showPurchasePopup(this.shopType);
                                coinCount -= tablePrices[1];
                                gold += 30 * (getValue(itemCounterKeys[1]) + 1);
                                break;
                            }
                        case 2:
                            {
                                if (this.level.upperFloors < 1) {
                                    showDialog(1, 18, (short) 988);
                                    screenState = 25;
                                    break;
                                }
                                if (coinCount < tablePrices[2]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                int used = 0;
                                // Type 6 tables fill tables 6 to 8 and need level.upperFloors of 1 or
                                // more; the new sprite sits a quarter cell up and right.
                                for (int slotIdx = 0; slotIdx < 3; slotIdx++) {
                                    this.currentTable = (Table) this.tables.elementAt(6 + slotIdx);
                                    if (!this.currentTable.active) {
                                        break;
                                    }
                                    used++;
                                }
                                if (used >= 3) {
                                    screenState = 25;
                                    showDialog(1, 18, (short) 991);
                                    break;
                                }
                                this.currentTable = (Table) this.tables.elementAt(6 + used);
                                this.currentTable.active = true;
                                this.currentTable.capacity = 6;
                                this.currentTable.imageId = StageView.tableImageIds[2][this.level.largeTableLevel];
                                this.currentTable.buildSprite();
                                this.currentTable.sprite.anchor = 0;
                                this.currentTable.sprite.y -= Grid.cellHeight / 4;
                                this.currentTable.sprite.x += Grid.cellWidth / 4;
                                screenState = 20;
                                showPurchasePopup(this.shopType);
                                coinCount -= tablePrices[2];
                                gold += 30 * (getValue(itemCounterKeys[1]) + 1);
                                break;
                            }
                        case 3:
                            {
                                if (this.level.upperFloors < 2) {
                                    showDialog(1, 18, (short) 988);
                                    screenState = 25;
                                    break;
                                }
                                if (coinCount < tablePrices[3]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                int used = 0;
                                // Tables 9 and 10 count as taken when their floor is 3, not by
                                // their active flag.
                                for (int slotIdx = 0; slotIdx < 2; slotIdx++) {
                                    this.currentTable = (Table) this.tables.elementAt(9 + slotIdx);
                                    if (this.currentTable.floor != 3) {
                                        break;
                                    }
                                    used++;
                                }
                                if (used >= 2) {
                                    screenState = 25;
                                    showDialog(1, 18, (short) 991);
                                    break;
                                }
                                this.currentTable = (Table) this.tables.elementAt(9 + used);
                                this.currentTable.active = true;
                                this.currentTable.capacity = 8;
                                this.currentTable.imageId = StageView.tableImageIds[3][this.level.largeTableLevel];
                                this.currentTable.buildSprite();
                                this.currentTable.sprite.anchor = 0;
                                this.currentTable.sprite.y -= Grid.cellHeight / 4;
                                screenState = 20;
                                showPurchasePopup(this.shopType);
                                coinCount -= tablePrices[3];
                                gold += 30 * (getValue(itemCounterKeys[1]) + 1);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } else if (this.shopType == 3) {
            // Shop 3 first tries to raise the item's counter; when incrementValue returns true the
            // item counts as bought, itemCounts is refreshed and the screen is entered again.
            if (incrementValue(itemCounterKeys[currentSlot])) {
                for (int i = 0; i < 5; i++) {
                    itemCounts[i] = (byte) getValue(itemCounterKeys[i]);
                }
                screenState = 20;
                showPurchasePopup(this.shopType);
                // Buying item 4 turns extraMode on and gives every staff member with a body an overlay and
                // 4 more serviceSkill.
                if (currentSlot == 4) {
                    extraMode = true;
                    Enumeration humans = this.staffRoster.humans.elements();
                    while (humans.hasMoreElements()) {
                        this.currentStaff = (Actor) humans.nextElement();
                        if (this.currentStaff.body != null) {
                            this.currentStaff.overlay = new Sprite(Resource.findAnimation(77), this.currentStaff.body.x, this.currentStaff.body.y, -1);
                            this.currentStaff.overlay.playSequence(this.currentStaff.body.sequence, -1);
                        }
                        this.currentStaff.serviceSkill += 4;
                    }
                }
            } else {
                // Otherwise the press uses an item: items 0 to 3 have effect only when
                // decrementValue returns true, while item 4 just toggles extraMode.
                switch (currentSlot) {
                    case 0:
                    case 1:
                    case 2:
                        if (!decrementValue(itemCounterKeys[currentSlot])) {
                            break;
                        }
                        // extend the running timer by three minutes
                        if (System.currentTimeMillis() - startClock <= duration) {
                            duration += 180000L;
                        } else {
                            // When the timer has already run out, startClock is moved so exactly
                            // three minutes remain. Example: duration 600000 with 700000 ms
                            // elapsed gives startClock = now - 420000, leaving 180000.
                            startClock = System.currentTimeMillis() - (duration - 180000L);
                        }
                        screenState = 25;
                        showDialog(0, 10, (short) 73);
                        break;
                    case 3:
                        {
                            if (!decrementValue(itemCounterKeys[currentSlot])) {
                                break;
                            }
                            // Item 3 sets patience 100 on every seated group, and on every waiting group also
                            // clears patienceFigures[0].
                            Enumeration seated = this.seatedGroups.elements();
                            while (seated.hasMoreElements()) {
                                this.currentGroup = (Actor2) seated.nextElement();
                                this.currentGroup.patience = 100;
                            }
                            Enumeration waiting = this.waitingGroups.elements();
                            while (waiting.hasMoreElements()) {
                                this.currentGroup = (Actor2) waiting.nextElement();
                                this.currentGroup.patience = 100;
                                this.currentGroup.patienceFigures[0] = null;
                            }
                            screenState = 25;
                            showDialog(0, 10, (short) 73);
                            break;
                        }
                    case 4:
                        extraMode = !extraMode;
                        break;
                    default:
                        break;
                }
            }
        }
        MainCanvas.clearKeys();
    }

    /**
     * Advances the list animations by one step per call; handleShopInput ignores moves until the flags
     * cleared here are all false.
     */
    private void updateShopAnimation() {
        if (scrollingUp) {
            // A scroll moves 6 pixels per call and commits firstVisibleRow only after a full row;
            // example: rows 40 high take 7 calls, since 6 × 7 = 42 ≥ 40.
            scrollPixels += 6;
            if (scrollPixels >= Resource.findSprite(itemIcon).getHeight()) {
                scrollPixels = 0;
                firstVisibleRow--;
                scrollingUp = false;
            }
        }
        if (scrollingDown) {
            scrollPixels -= 6;
            if (scrollPixels <= -Resource.findSprite(itemIcon).getHeight()) {
                scrollPixels = 0;
                firstVisibleRow++;
                scrollingDown = false;
            }
        }
        if (canScrollDown || canScrollUp) {
            // The cursor animation waits while a scroll runs; animFrame goes 0, 3, 6, 9, 12, so it
            // ends on the fourth call.
            if (!scrollingDown && !scrollingUp) {
                animFrame += 3;
                if (animFrame >= 10) {
                    animFrame = 0;
                    canScrollDown = false;
                    canScrollUp = false;
                }
            }
        }
    }

    /*
     * Draws and drives a three-row scrolling list screen whose content depends on shopType, with a small
     * popup menu drawn over it. The update methods (handleDishResearchInput, handlePopupInput, updateDishResearchAnimation) read key
     * and touch input and move state. That state lives in shared static fields: selectedRow,
     * firstVisibleRow, currentSlot, scrollPixels, animFrame and the scroll flags. The paint methods
     * (drawShopList, drawPurchasePopup) only read that state to position rows, so each frame needs an update
     * before its paint. A purchase moves an Attributes entry from researchDishes into menuDishes, takes its
     * count from coinCount, adds to gold and switches to the popup with menuState 4.
     */
	/**
	 * screenState (field declared at the top of the class):
	 * Written by the update methods to choose what runs next; every showDialog and showDialogWithValues
	 * call here is paired with the value 25.
	 */
	/**
	 * extraMode (field declared at the top of the class):
	 * Only read when shopType is 3 and slot 4 is selected, to choose between two button sprites.
	 */
	/**
	 * coinCount (field declared at the top of the class):
	 * Spent by purchases in handleDishResearchInput, which refuse to buy when it is below the item's cost, and
	 * drawn as a number in the footer.
	 */
	/**
	 * gold (field declared at the top of the class):
	 * Only ever increased here, by goldReward times one more than getValue(itemCounterKeys[1]) for each purchase.
	 */
	/**
	 * menuDishes (field declared at the top of the class):
	 * Holds bought items keyed by their id value; a second item with the same id replaces the
	 * first.
	 */
	/**
	 * researchDishes (field declared at the top of the class):
	 * The list of Attributes offers shown by the shop; resetDishResearch copies its size into
	 * rowCount, and a purchase removes the bought entry.
	 */
	/**
	 * dialogMode (field declared at the top of the class):
	 * When 2, drawShopList tiles its own background instead of calling renderScene.
	 */
	/**
	 * confirmShown (field declared at the top of the class):
	 * True while a purchase waits for confirmation: the first select press shows the price dialog
	 * and sets it, and the second press completes or rejects the buy.
	 */
	/**
	 * shopType (field declared at the top of the class):
	 * Selects the banner and the row layout in drawShopList: 0 upgrade levels, 1 staff from
	 * staffRoster, 2 animIds with tablePrices, 3 itemShopIds with itemCounts.
	 */
	/**
	 * menuState (field declared at the top of the class):
	 * Selects the popup message in drawPurchasePopup; 4 is set after a purchase, and there drawPurchasePopup draws
	 * drawDishResearch instead of the list behind the popup.
	 */
	/**
	 * currentSlot (field declared at the top of the class):
	 * Absolute index of the selected entry; once all animations finish it equals firstVisibleRow +
	 * selectedRow.
	 */
	/**
	 * selectedRow (field declared at the top of the class):
	 * Cursor position inside the visible window, from 0 to visibleRows - 1; row 1 is the pivot at
	 * which the list scrolls instead of the cursor moving.
	 */
	/**
	 * firstVisibleRow (field declared at the top of the class):
	 * Index of the entry drawn in visible row 0; updateDishResearchAnimation changes it only when a slide
	 * animation completes.
	 */
	/**
	 * rowCount (field declared at the top of the class):
	 * Number of entries, copied from researchDishes.size() in resetDishResearch; rows at or past it are
	 * skipped when painting.
	 */
	/**
	 * scrollPixels (field declared at the top of the class):
	 * Pixel offset of the whole list during a slide: it grows positive while scrollingUp and
	 * negative while scrollingDown, and is back at 0 when idle.
	 */
	/**
	 * animFrame (field declared at the top of the class):
	 * Progress of a cursor move from 0 toward 10; updateDishResearchAnimation adds 3 per tick, so the move lasts
	 * four ticks (0, 3, 6, 9).
	 */
	/**
	 * canScrollDown, canScrollUp (fields declared at the top of the class):
	 * Both flags mark a cursor move without sliding the list. canScrollUp is set when the cursor
	 * moved down, and canScrollDown when it moved up, so each names where the previous row is.
	 */
	/**
	 * scrollingUp, scrollingDown (fields declared at the top of the class):
	 * Mark a whole-list slide by one row; while either is set, an extra row is painted so it can
	 * slide into the window.
	 */
	/**
	 * bottomMargin (field declared at the top of the class):
	 * Space kept below the list at the screen bottom; handleDishResearchInput uses it to size the touch bands
	 * above and below the rows.
	 */

	
	/**
	 * Paints the background, a centered panel with a banner, the clipped list rows with their
	 * slide and highlight offsets, the divider bars, the softkey bar with an action button, and
	 * the coin footer.
	 */
	private void drawShopList(Graphics g)
	{
		// The tile count is rounded up so partial tiles cover the edges, e.g. a width of 240 gives
		// 240 / 36 = 6 remainder 24, so 7 columns.
		if (dialogMode == 2) {
			// tile the background
			int cols = ImageUtil.screenWidth % 36 > 0 ? ImageUtil.screenWidth / 36 + 1
			: ImageUtil.screenWidth / 36;
			int rows = ImageUtil.screenHeight % 36 > 0 ? ImageUtil.screenHeight / 36 + 1
			: ImageUtil.screenHeight / 36;
			
			for(int i = 0 ; i < cols ; i++)
			{
				for(int j = 0 ; j < rows ; j++)
				{
					Resource.draw(g , StageView.backgroundIds[0] , i*36 , j*36 , 0);
				}
			}
			Resource.draw(g , StageView.panelIconIds[0] , 0 , 0 , 0);
		}else{
			renderScene(g);
		}
		// Banners exist only for shopType 0 to 2; any other value uses one fixed banner sprite.
		short bannerId;
		if (shopType < 3)
		{
			bannerId = bannerIds[shopType];
		}else{
			bannerId = 0x01dd;
		}
		// x and y center an area twice the size of sprite 56, which drawSpriteGrid fills; the
		// title bar of sprite 61 sits 5 pixels below its top edge.
		int panelX = (ImageUtil.screenWidth - 2 * Resource.findSprite(56).getWidth()) / 2;
		int panelY = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2;
		int titleX = (ImageUtil.screenWidth - 2 * Resource.findSprite(61).getWidth()) / 2;
		int titleY = panelY + 5;
		int bannerX = (ImageUtil.screenWidth - Resource.findSprite(bannerId).getWidth()) / 2;
		// bannerOffsetY is relative to the title bar: it centers the banner vertically inside sprite 61's
		// height and is added to titleY when drawing.
		int bannerOffsetY = (Resource.findSprite(61).getHeight() - Resource.findSprite(bannerId).getHeight()) / 2;
		int dividerX = (ImageUtil.screenWidth - Resource.findSprite(70).getWidth()) / 2;
		int dividerTopY = titleY + Resource.findSprite(61).getHeight() - 3;
		int itemHeight = Resource.findSprite(itemIcon).getHeight();
		
		int listX = (ImageUtil.screenWidth - Resource.findSprite(itemIcon).getWidth()) / 2;
		int listY = titleY + Resource.findSprite(61).getHeight() + 9;
		// The lower divider sits right after the last visible row, so changing visibleRows moves
		// it.
		int dividerBottomY = listY + itemHeight * visibleRows;

		drawSpriteGrid(g , (short) 56, panelX, panelY);
		drawSpritePair(g, (short) 61, titleX, titleY);
		Resource.draw(g, bannerId, bannerX, titleY + bannerOffsetY, 0);

		// The current clip is saved so it can be restored after the rows, which must not draw
		// outside the list window.
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		int clipWidth = g.getClipWidth();
		int clipHeight = g.getClipHeight();
		
		// restrict drawing to the list area
		g.setClip(listX - 10, listY - 2, Resource.findSprite(itemIcon).getWidth()+ 15, itemHeight * visibleRows + 2);

		// Normally rows 0 to visibleRows - 1 are drawn; scrolling down adds the row below, and
		// scrolling up adds row -1 above.
		int firstRow = 0;
		int lastRow = visibleRows;

		// while scrolling one extra row slides into view
		if(scrollingDown){
			firstRow = 0;
			lastRow = visibleRows + 1;
		}
		if(scrollingUp){
			firstRow = -1;
		}
		for(int row = firstRow ; row < lastRow ; row++)
		{
			// Entries past the end of the list are not drawn, so a short list leaves blank rows.
			if (firstVisibleRow + row >= rowCount)
			{
				continue;
			}
			// Horizontal shift of the row's sprite: the sprite moves left by this many pixels and up
			// by a third of it, so the selected row appears lifted by 10 and 3 pixels.
			int shift = 0;
			if(!scrollingDown && !scrollingUp)
			{
				// During a cursor move the new row lifts by animFrame while the row just left
				// drops by 10 - animFrame. For example, at animFrame 6 they are offset 6 and 4
				// pixels.
				if((canScrollDown || canScrollUp) && !scrollingDown && !scrollingUp){
					if(row < 0 || row > 2)
					{
						continue;
					}
					if(selectedRow == row)
					{
						Resource.draw(g, cursorIcon, listX, listY + row
								* itemHeight + 5, 0);
						shift = animFrame;
					}					
					if(selectedRow - 1 == row && canScrollUp)
					{
						Resource.draw(g, cursorIcon, listX, listY + row
								* itemHeight + 5, 0);
						shift = 10 - animFrame;
					}
					if(selectedRow + 1 == row && canScrollDown)
					{
						Resource.draw(g, cursorIcon, listX, listY + row
								* itemHeight + 5, 0);
						shift = 10 - animFrame;
					}
					if (shopType != 1)
					{
						Resource.draw(g, 473, listX - shift, listY + row * itemHeight - shift / 3, 2);
						Resource.draw(g, 473, listX + Resource.findSprite(473).getWidth() - shift, listY + row * itemHeight - shift / 3, 0);
					}else{
						Resource.draw(g, itemIcon, listX - shift, listY + row * itemHeight - shift / 3, 0);
					}					
				}else{
					// When idle, only the selected row is lifted, always by the full 10 pixels.
					if(!canScrollDown && !canScrollUp || scrollingDown || scrollingUp)
					{
						if(row < 0 || row > 2)
						{
							continue;
						}
						if(selectedRow == row)
						{
							Resource.draw(g, cursorIcon, listX, listY + row
									* itemHeight + 5, 0);
							shift = 10;
						}					
						if (shopType != 1)
						{
							Resource.draw(g, 473, listX - shift, listY + row * itemHeight - shift / 3, 2);
							Resource.draw(g, 473, listX + Resource.findSprite(473).getWidth() - shift, listY + row * itemHeight - shift / 3, 0);
						}else{
							Resource.draw(g, itemIcon, listX - shift, listY + row * itemHeight - shift / 3, 0);
						}					
					}
				}
			}else{

				// While sliding, the lift passes from the selected row to the incoming row in
				// proportion to the distance slid. For example, with a row height of 30 and
				// scrollPixels at -12, the selected row is lifted 10 - 4 = 6 and the next row 4.
				if(selectedRow == row)
				{
					Resource.draw(g, cursorIcon, listX, listY + row
							* itemHeight + scrollPixels + 5, 0);
					shift = 10 - 10 * Math.abs(scrollPixels) / Resource.findSprite(itemIcon).getHeight();
				}					
				if(selectedRow + 1 == row && scrollingDown)
				{
					Resource.draw(g, cursorIcon, listX, listY + row
							* itemHeight + scrollPixels + 5, 0);
					shift = 10 * Math.abs(scrollPixels) / Resource.findSprite(itemIcon).getHeight();
				}
				if(selectedRow - 1 == row && scrollingUp)
				{
					Resource.draw(g, cursorIcon, listX, listY + row
							* itemHeight + scrollPixels + 5, 0);
					shift = 10 * Math.abs(scrollPixels) / Resource.findSprite(itemIcon).getHeight();
				}
				if (shopType != 1)
				{
					Resource.draw(g, 473, listX - shift, listY + scrollPixels + row * itemHeight - shift / 3, 2);
					Resource.draw(g, 473, listX + Resource.findSprite(473).getWidth() - shift, listY + scrollPixels + row * itemHeight - shift / 3, 0);
				}else{
					Resource.draw(g, itemIcon, listX - shift, listY + row * itemHeight + scrollPixels - shift / 3, 0);
				}
			}

			// Row -1 during an upward slide, or a row past the end, keeps its sprite but gets no
			// content.
			if(firstVisibleRow + row < 0 || firstVisibleRow + row > rowCount - 1)
			{
				continue;
			}

			// Upgrade rows: each of the five entries reads a level value from the StageView and,
			// while below its cap, shows the next value and its tier price.
			if(shopType == 0)
			{
				Resource.draw(g, itemIds[firstVisibleRow + row], (listX - shift) + 10, (listY + scrollPixels + row * itemHeight - shift / 3) + Resource.findSprite(473).getHeight() / 4, 0);
				Resource.draw(g, 0x002d, (listX - shift) + 10, (listY + row * itemHeight + scrollPixels - shift / 3) +
						Resource.findSprite(473).getHeight() * 3 / 5, 0);
				int nextLevel = 0;
				int price = 0;
				switch(firstVisibleRow + row)
				{
				default:
					break;

				case 0:
					if(level.backgroundLevel >= 3)
					{
						break;
					}
					// nextLevel is the current value plus 2, and the price is read one tier
					// further in; e.g. backgroundLevel 1 shows 3 and backgroundCosts[2]. At the cap nextLevel
					// stays 0.
					nextLevel = level.backgroundLevel + 2;
					price = StageView.backgroundCosts[level.backgroundLevel + 1];
					break;

				case 1:
					if(level.panelLevel >= 3)
					{
						break;
					}
					nextLevel = level.panelLevel + 2;
					price = StageView.panelCosts[level.panelLevel + 1];
					break;

				case 2:
					if(level.smallTableLevel >= 3)
					{
						break;
					}
					nextLevel = level.smallTableLevel + 2;
					price = StageView.smallTableCosts[level.smallTableLevel + 1];
					break;

				case 3:
					if(level.largeTableLevel >= 2)
					{
						break;
					}
					nextLevel = level.largeTableLevel + 2;
					price = StageView.largeTableCosts[level.largeTableLevel + 1];
					break;

				case 4:
					if(level.upperFloors >= 2)
					{
						break;
					}
					nextLevel = level.upperFloors + 2;
					price = StageView.upperFloorCosts[level.upperFloors + 1];
					break;
				}
				// A zero nextLevel means the entry is at its cap, and a single fixed sprite
				// replaces the two numbers.
				if(nextLevel > 0)
				{
					drawSpriteRow(g , arrowIcons, listX - shift + 12 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - shift / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4 + 3, 0);
					drawNumber(nextLevel , g , 0xc , listX - shift + 15 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - shift / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4 + 5, 0);
					Resource.draw(g, 0x001a, (listX - shift) + 15 + 15 + Resource.findSprite(itemIds[3]).getWidth(), (listY + row * itemHeight - shift / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4 + 5) - 2, 0);
					drawSpriteRow(g , arrowIcons, listX - shift + 12 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - shift / 3 + scrollPixels + Resource.findSprite(473).getHeight() * 3 / 5 + 3, 0);
					drawNumber(price , g , 0xc , listX - shift + 15 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - shift / 3 + scrollPixels + Resource.findSprite(473).getHeight() * 3 / 5 + 5, 0);
				} else
				{
					Resource.draw(g, 0x034c, (listX - shift) + 22, (listY + row * itemHeight - shift / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4) + 4, 0);
				}
			}else{
				if(shopType == 1)
				{
					// Walks the staff table in order until it reaches the entry for this row, draws
					// that staff member's sprites and its serviceSkill, workSpeed and wage, then breaks. The loop
					// leaves currentStaff pointing at that staff member.
					Enumeration humans = staffRoster.humans.elements();
					int humanIndex = 0;
					while(humans.hasMoreElements()) 
					{
						currentStaff = (Actor)humans.nextElement();
						if(humanIndex == firstVisibleRow + row)
						{
							int nameOffset = ((Resource.findSprite(itemIcon).getWidth() * 2) / 3 - Resource.findSprite(currentStaff.nameImageId).getWidth()) / 2;
							Resource.draw(g, currentStaff.portraitId, (listX + 12) - shift, (listY + 12 + scrollPixels) + row * itemHeight - shift / 3, 0);										
							Resource.draw(g, currentStaff.nameImageId, (listX + Resource.findSprite(itemIcon).getWidth() / 3 + nameOffset) - shift, listY + Resource.findSprite(itemIcon).getHeight() / 7 + scrollPixels + row * itemHeight - shift / 3, 0);
							Resource.draw(g, 0x0336, (listX + Resource.findSprite(itemIcon).getWidth() / 3 + 8) - shift, (listY + Resource.findSprite(itemIcon).getHeight() / 3 + scrollPixels + row * itemHeight - shift / 3), 0);
							drawSpriteRow(g , arrowIcons, (listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 10) - shift, (listY + Resource.findSprite(itemIcon).getHeight() / 3 + scrollPixels + row * itemHeight) - shift / 3, 0);
							drawNumber(currentStaff.serviceSkill , g , 0xc , listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 20 - shift, listY + Resource.findSprite(itemIcon).getHeight() / 3 + 3 + scrollPixels + row * itemHeight - shift / 3, 0);
							Resource.draw(g, 0x0029, listX + Resource.findSprite(itemIcon).getWidth() / 3 + 8 - shift, listY + Resource.findSprite(itemIcon).getHeight() / 2 + 3 + scrollPixels + row * itemHeight - shift / 3, 0);
							drawSpriteRow(g , arrowIcons, listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 10 - shift, listY + Resource.findSprite(itemIcon).getHeight() / 2 + 3 + scrollPixels + row * itemHeight - shift / 3, 0);
							drawNumber(currentStaff.workSpeed , g , 0xc , (listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 20) - shift, listY + Resource.findSprite(itemIcon).getHeight() / 2 + 6 + scrollPixels + row * itemHeight - shift / 3, 0);
							Resource.draw(g, 0x034d, listX + Resource.findSprite(itemIcon).getWidth() / 3 + 8 - shift, listY + Resource.findSprite(itemIcon).getHeight() * 2 / 3 + 6 + scrollPixels + row * itemHeight - shift / 3, 0);
							drawSpriteRow(g , arrowIcons, listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 10 - shift, listY + Resource.findSprite(itemIcon).getHeight() * 2 / 3 + 6 + scrollPixels + row * itemHeight - shift / 3, 0);
							drawNumber(currentStaff.wage , g , 0xc , (listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 20) - shift, listY + Resource.findSprite(itemIcon).getHeight() * 2 / 3 + 9 + scrollPixels + row * itemHeight - shift / 3, 0);
							// A hired staff member gets the effectIds[1] badge and skips the unlockDay check;
							// otherwise the effectIds[0] badge shows when unlockDay exceeds
							// dayIndex.
							if(currentStaff.hired)
							{
								Resource.draw(g, effectIds[1], (listX + Resource.findSprite(itemIcon).getWidth() / 8) - shift, (listY + row * itemHeight + scrollPixels - shift / 3) + 5, 0);
								break;
							}
							if(currentStaff.unlockDay > dayIndex)
							{
								Resource.draw(g, effectIds[0], (listX + Resource.findSprite(itemIcon).getWidth() / 8) - shift, (listY + row * itemHeight + scrollPixels - shift / 3) + 5, 0);
							}
							break;
						}
						humanIndex++;
					}
				}else{
					// Entries use the animIds sprite centered across twice the width of sprite
					// 473, with the matching tablePrices value printed beside the arrows.
					if(shopType == 2)
					{
						int centerOffset = (2 * Resource.findSprite(473).getWidth() - Resource.findSprite(animIds[firstVisibleRow + row]).getWidth()) / 2;
						Resource.draw(g, animIds[firstVisibleRow + row], (listX - shift) + centerOffset, (listY + scrollPixels + row * itemHeight - shift / 3) + Resource.findSprite(473).getHeight() / 4, 0);
						Resource.draw(g, 0x002d, listX - shift + 10, listY + row * itemHeight + scrollPixels - shift / 3 +
								Resource.findSprite(473).getHeight() * 3 / 5, 0);
						drawSpriteRow(g , arrowIcons, listX + Resource.findSprite(45).getWidth() - shift + 10, listY + row * itemHeight + scrollPixels - shift / 3 + 
								Resource.findSprite(473).getHeight() * 3 / 5, 0);
						drawNumber(tablePrices[firstVisibleRow + row] , g , 0xc , (listX + Resource.findSprite(45).getWidth() - shift + 10) + 3, listY + row * itemHeight + scrollPixels - shift / 3 + 
								Resource.findSprite(473).getHeight() * 3 / 5 + 2, 0);
						// Entries 2 and 3 carry an effectIds[0] badge while level.upperFloors is below 1
						// and 2 respectively.
						if(firstVisibleRow + row == 2 && level.upperFloors < 1)
						{
							Resource.draw(g, effectIds[0], (listX - shift) + 50, (listY + row * itemHeight + scrollPixels - shift / 3) + 5, 0);
						}
						if(firstVisibleRow + row == 3 && level.upperFloors < 2)
						{
							Resource.draw(g, effectIds[0], (listX - shift) + 50, (listY + row * itemHeight + scrollPixels - shift / 3) + 5, 0);
						}
					} else if(shopType == 3)
					{
						// Entry 4 shows only its centered sprite; the others show a sprite, a 6 by
						// 9 region cut from sprite 79's image, and their itemCounts value.
						if(firstVisibleRow + row != 4)
						{
							Resource.draw(g, itemShopIds[firstVisibleRow + row], (listX - shift) + 10, (listY + scrollPixels + row * itemHeight - shift / 3) + Resource.findSprite(473).getHeight() / 5, 0);
							Resource.drawRegion(g,Resource.findSprite(79).getImage(), 66 , 0 , 6 , 9 , 0, (listX - shift) + 18 + Resource.findSprite(itemShopIds[firstVisibleRow + row]).getWidth() , (listY + scrollPixels + row * itemHeight - shift / 3) + Resource.findSprite(473).getHeight() / 5 + 3, 0);
							drawNumber(itemCounts[firstVisibleRow + row], g , 79 , (listX - shift) + 28 + Resource.findSprite(itemShopIds[firstVisibleRow + row]).getWidth(), (listY + scrollPixels + row * itemHeight - shift / 3) + Resource.findSprite(473).getHeight() / 5 + 3, 0);						
						}else
						{
							int centerOffset = (2 * Resource.findSprite(473).getWidth() - Resource.findSprite(itemShopIds[4]).getWidth()) / 2;
							Resource.draw(g, itemShopIds[firstVisibleRow + row], (listX - shift) + centerOffset, (listY + scrollPixels + row * itemHeight - shift / 3) + Resource.findSprite(473).getHeight() / 5, 0);
						}
						Resource.draw(g, backdropIds[firstVisibleRow + row], (listX - shift) + 10, (listY + scrollPixels + row * itemHeight - shift / 3) + Resource.findSprite(473).getHeight() / 2 + 3, 0);
					}
				}
			} 			
		}
		// Restoring the saved clip lets the dividers, softkeys and footer draw across the whole
		// screen.
		g.setClip(clipX,clipY,clipWidth,clipHeight);

		Resource.draw(g, 70, dividerX, dividerTopY, 0);

		Resource.draw(g, 70, dividerX, dividerBottomY, 1);

		// buttonX centers sprite 202 within the width of sprite 196, and buttonY places it half of
		// sprite 231's height above that bar.
		int buttonX = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 2;
		int buttonY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight()
				- Resource.findSprite(231).getHeight() / 2;
		int softkeyX = ImageUtil.screenWidth
				- (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;

		Resource.draw(g, 0x00c4, ImageUtil.screenWidth
				- Resource.findSprite(196).getWidth(), ImageUtil.screenHeight
				- Resource.findSprite(196).getHeight(), 2);

		Resource.draw(g, 0x00c8, softkeyX, buttonY, 0);

		Resource.draw(g, 0x00c4, 0, ImageUtil.screenHeight
				- Resource.findSprite(196).getHeight(), 0);

		// On the slot-count list the action button depends on the selected slot. Slots 2 and 3
		// with stock show one sprite, and slot 4 shows one of two sprites chosen by extraMode.
		// Slots 0 and 1 with fewer than 9 show sprite 0x044e, and an empty slot always shows
		// 0x044e.
		if (shopType == 3){
			if(itemCounts[currentSlot] > 0)
			{
				if(currentSlot == 3 || currentSlot == 2)
				{
					Resource.draw(g, 0x044f, buttonX, buttonY, 0);
				}
				if(currentSlot == 4)
				{
					if(extraMode)
					{
						Resource.draw(g, 0x0461, buttonX, buttonY, 0);
					}else
					{
						Resource.draw(g, 0x0462, buttonX, buttonY, 0);
					}
				}else if((currentSlot == 0 || currentSlot == 1) && itemCounts[currentSlot] < 9)
				{
					Resource.draw(g, 0x044e, buttonX, buttonY, 0);
				}
			}else if((itemCounts[currentSlot] <= 0))
			{
				// Reached for any slot whose count is zero or negative.
				Resource.draw(g, 0x044e, buttonX, buttonY, 0);
			}
		}else
		{
			Resource.draw(g, 0x00ca, buttonX, buttonY, 0);
		}

		// The footer row starts just right of sprite 464's width, and the coin number is drawn 15
		// pixels past it.
		int coinX = Resource.findSprite(464).getWidth() + 3;
		drawSpriteRow(g , footerIds, coinX, 0 , 6);
		Resource.draw(g, 0x01d0, 0, 0, 0);
		drawNumber(coinCount , g , 0x017c , coinX + 15, 5, 0);
	}

	/**
	 * Records the popup state and sets the touch zones around the popup box, which is centered
	 * using the sizes of sprites 202 and 16.
	 */
	private void showPurchasePopup(byte kind)
	{
		menuState = kind;
		setZones(-1 , -1 , (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2 , -1 , -1 ,Resource.findSprite(16).getWidth() , Resource.findSprite(16).getHeight());
	}
	
	/**
	 * Handles the popup. A touch goes through the zones set by showPurchasePopup, and the select key
	 * (65536) closes it. After a purchase popup (state 4) it returns to screen 21 with a fresh
	 * selection; otherwise it goes to 18, or, in one level and slot case, to a dialog.
	 */
	private void handlePopupInput() 
	{
		if (MainCanvas.isTouchFlag((byte) 1))
		{
			applyZoneInput();
		}
		MainCanvas.resetTouch();
		if(MainCanvas.consumeKey(65536))
		{
			if(menuState == 4)
			{
				GameScreen.screenState = 21;
				resetDishResearch();
			} else
			{
				GameScreen.screenState = 18;
				// Only state 0 with level.upperFloors equal to 1 and slot 4 selected turns the plain
				// close into dialog 990.
				if(menuState == 0 && level.upperFloors == 1 && currentSlot == 4)
				{
					GameScreen.screenState = 25;
					showDialog(0 , 18, (short)990);
				}
			}
		}
		// Keys left unconsumed this frame are dropped so they do not act on the next screen.
		MainCanvas.clearKeys();
	}

	/**
	 * The popup is drawn over either the menu (state 4) or the item list, then the box, header,
	 * state message and bottom button.
	 */
	private void drawPurchasePopup(Graphics g)
	{
		if(menuState == 4)
		{
			drawDishResearch(g);
		}else
		{
			drawShopList(g);
		}
		// boxY centers sprite 16 vertically; the sprite drawn 5 pixels right and down of the box
		// is painted before the box itself.
		int boxY = (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2;
		Resource.draw(g, 1119, (ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2 + 5, boxY + 5, 0);
		Resource.draw(g, 0x0010, (ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, boxY, 0);
		Resource.draw(g, 0x004e, (ImageUtil.screenWidth - Resource.findSprite(78).getWidth()) / 2, boxY + 5, 0);
		if(menuState == 0)
		{
			Resource.draw(g, 0x001b, (ImageUtil.screenWidth - Resource.findSprite(27).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(27).getHeight()) / 2, 0);
		} else if(menuState == 1)
		{
			Resource.draw(g, 0x034b, (ImageUtil.screenWidth - Resource.findSprite(843).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(843).getHeight()) / 2, 0);
		} else if(menuState == 2)
		{
			Resource.draw(g, 0x0328, (ImageUtil.screenWidth - Resource.findSprite(808).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(808).getHeight()) / 2, 0);
		} else if(menuState == 3)
		{
			Resource.draw(g, 0x0328, (ImageUtil.screenWidth - Resource.findSprite(808).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(808).getHeight()) / 2, 0);
		} else if(menuState == 4)
		{
			Resource.draw(g, 0x0050, (ImageUtil.screenWidth - Resource.findSprite(80).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(80).getHeight()) / 2, 0);
		}
		Resource.draw(g, 0x00ca, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 3, 0);
	}

	/**
	 * Returns the list to its top with no animation running. It must run after researchDishes changes,
	 * because rowCount is copied from it here.
	 */
	private void resetDishResearch()
	{
		scrollingUp = false;
		scrollingDown = false;
		canScrollDown = false;
		canScrollUp = false;
		animFrame = 0;
		currentSlot = 0;
		selectedRow = 0;
		firstVisibleRow = 0;
		scrollPixels = 0;
		visibleRows = 3;
		// rowCount is a byte, so more than 127 offers would wrap.
		rowCount =  (byte)researchDishes.size();
		confirmShown = false;			
	}
	/**
	 * Shop input for one frame. Touches become key bits, then keys are handled: select buys, back
	 * leaves, up and down move the cursor or start a slide. Moves are ignored while any animation
	 * runs.
	 */
	private void handleDishResearchInput()
	{
		if (MainCanvas.isTouchFlag((byte) 1))
		{
			// rowsTop and rowsBottom bound the list rows vertically, using sprite 43 as the row
			// height.
			int rowsTop = (ImageUtil.screenHeight - 2 * Resource
					.findSprite(56).getHeight()) / 2
					+ Resource.findSprite(61).getHeight() + 8;
			int rowsBottom = (ImageUtil.screenHeight - 2 * Resource
					.findSprite(56).getHeight()) / 2
					+ Resource.findSprite(61).getHeight()
					+ 8
					+ visibleRows * Resource.findSprite(43).getHeight();
			// The gap between the list bottom and bottomMargin sets the height of both touch
			// bands.
			int marginHeight = ImageUtil.screenHeight - bottomMargin - rowsBottom;
			// Two full-width bands of that height, one ending at the list top and one starting at
			// the list bottom, are mapped to ids 2 and 3, which the down-key checks below accept.
			applyRegionInput(new int[][] {
					new int[] { 2, 0, rowsTop - marginHeight }, new int[] { 3, 0, rowsBottom } },
					ImageUtil.screenWidth , marginHeight);
			// touching the selected row acts like the select key
			if(gridIndexAt((ImageUtil.screenWidth - Resource.findSprite(43).getWidth()) / 2
					, (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2
					+ (3 * Resource.findSprite(61).getHeight()) / 2 + 9
					, Resource.findSprite(43).getWidth()
					, Resource.findSprite(43).getHeight()
					, 1
					, visibleRows
					, visibleRows
					, 1
			) == selectedRow)
			{
				// Setting the select bit here lets the normal key path below handle the purchase.
				MainCanvas.pressedKeys |= 65536;
			}
			applyEdgeInput();
			recordTouchStart();
		}else if(MainCanvas.isTouchFlag((byte) 8))
		{
			applySwipe();
		}
		MainCanvas.resetTouch();
		// Only the first offer (currentSlot 0) is bought; pressing select elsewhere, or on an
		// empty list, does nothing.
		if (MainCanvas.consumeKey(131072) || MainCanvas.consumeKey(65536))
		{
			// only the first offer can be bought; the first press asks for confirmation
			if(currentSlot != 0 || researchDishes.isEmpty())
			{
				return;
			}
			// The bought entry is read before any removal, because removing it shifts the later
			// offers down.
			currentDish = (Attributes)researchDishes.elementAt(currentSlot);
			if(!confirmShown)
			{
				// The first press only opens a confirmation dialog showing the item's price and
				// its gold reward, goldReward times one more than getValue(itemCounterKeys[1]); e.g. goldReward 50 and a
				// counter of 2 give 150.
				showDialogWithValues(4, 21, (short)0x0452, (short)0x0451, currentDish.price, currentDish.goldReward * (getValue(itemCounterKeys[1]) + 1));
				GameScreen.screenState = 25;
				confirmShown = true;
				
			}else if(coinCount >= currentDish.cost)
			{
				// The price taken is the item's cost, and gold grows by the same amount shown in
				// the dialog.
				coinCount -= currentDish.cost;
				gold += currentDish.goldReward * (getValue(itemCounterKeys[1]) + 1);
				confirmShown = false;
				// The entry leaves the offer list and goes into menuDishes, then the popup state 4 is
				// entered and the selection reset so rowCount matches the shorter list.
				researchDishes.removeElementAt(currentSlot);
				menuDishes.put(new Short(currentDish.id), currentDish);
				showPurchasePopup((byte)4);
				GameScreen.screenState = 20;
				resetDishResearch();
			}else
			{
				// Not enough coins: the confirmation is cancelled and a message dialog is shown
				// instead.
				confirmShown = false;
				GameScreen.screenState = 25;
				showDialog(0 , 21, (short)0x034a);
			}
		} else if(MainCanvas.consumeKey(262144)){
			// The back key (262144) leaves the shop for screen 10 and resumes via resumePause.
			screenState = 10;
			resumePause();
		}else if(MainCanvas.consumeKey(1) || MainCanvas.consumeKey(4))
		{
			// Going up: from row 2 the cursor moves up, at row 1 with entries above the list
			// slides, and at row 1 at the top the cursor moves to row 0. In every case currentSlot
			// drops by one.
			if(!canScrollDown && !scrollingDown && !scrollingUp && !canScrollUp)
			{
				if(selectedRow > 1)
				{
					// canScrollDown marks a cursor move whose previous row is the one below.
					selectedRow--;
					currentSlot--;
					canScrollDown = true;
				}else if(selectedRow == 1 && firstVisibleRow > 0)
				{
					currentSlot--;
					scrollingUp = true;
				}else if(selectedRow == 1 && firstVisibleRow == 0)
				{
					selectedRow--;
					currentSlot--;
					canScrollDown = true;
				}
			}
		}else if((MainCanvas.consumeKey(2) || MainCanvas.consumeKey(8))
				&& !canScrollDown && !scrollingDown && !scrollingUp && !canScrollUp)
		{
			// Going down: the cursor moves from row 0 to row 1 when there are two or more entries,
			// row 1 slides the list while entries remain below the window, and otherwise the
			// cursor moves down until the last entry.
			if(selectedRow < 1 && rowCount > 1)
			{
				selectedRow++;
				currentSlot++;
				canScrollUp = true;
			} else if(selectedRow == 1 && (rowCount - firstVisibleRow - visibleRows) > 0)
			{
				// The slide keeps selectedRow at 1 and updateDishResearchAnimation raises firstVisibleRow when it
				// finishes, so currentSlot stays equal to their sum.
				currentSlot++;
				scrollingDown = true;
			}else if((rowCount - firstVisibleRow - visibleRows) <= 0 && currentSlot < rowCount - 1)
			{
				selectedRow++;
				currentSlot++;
				canScrollUp = true;
			}
		}
		// Any key still pending, including those pressed during an animation, is dropped here.
		MainCanvas.clearKeys();
	}
	
	/**
	 * Advances the animations by one tick. A slide moves the list 6 pixels until a full row
	 * (sprite 43's height) has passed, then commits the new firstVisibleRow. A cursor move advances
	 * animFrame until it reaches 10.
	 */
	private void updateDishResearchAnimation()
	{
		int scrollStep = 6;

		if(scrollingUp)
		{
			// For example, with a row height of 30, five ticks take scrollPixels through 6, 12,
			// 18, 24 and 30, and then it resets to 0.
			scrollPixels += scrollStep;
			if(scrollPixels >= Resource.findSprite(43).getHeight())
			{
				scrollPixels = 0;
				scrollingUp = false;
				// The offset changes only after the slide, so drawShopList draws from the old
				// offset shifted by scrollPixels during the slide.
				firstVisibleRow--;
			}
		}

		if(scrollingDown)
		{
			scrollPixels -= scrollStep;
			if(scrollPixels <= -Resource.findSprite(43).getHeight())
			{
				scrollPixels = 0;
				scrollingDown = false;
				firstVisibleRow++;
			}
		}
		// Cursor moves run only when no slide is in progress; when animFrame passes 10, both move
		// flags clear and input is accepted again.
		if((canScrollDown || canScrollUp) && !scrollingDown && !scrollingUp)
		{
			animFrame += 3;
			if(animFrame >= 10)
			{
				animFrame = 0;
				canScrollDown = false;
				canScrollUp = false;
			}
		}
	}

    /*
     * Draws two scrollable windows over the scene and turns touch and key input into their scrolling.
     * The menu window lists Attributes entries from researchDishes, highlighting the selected row and its
     * neighbours by pulling them up and to the left. The reel window lists achievementIds and slides
     * by reelScrollPixels. handleAchievementReelInput only sets scrollingUp or scrollingDown; updateAchievementReel then
     * moves reelScrollPixels by 6 each call and steps scrollIndex once a whole row has passed. resetStaffList
     * and resetAchievementReel return the shared scroll fields to their starting values, and most of those
     * fields are static, so every instance shares them.
     */
    /**
     * screenState (field declared at the top of the class):
     * Set to 10 by handleAchievementReelInput when key 262144 is consumed, just before resumePause is
     * called.
     */
    /**
     * arrowIcons (field declared at the top of the class):
     * Sprite ids drawn by drawSpriteRow beside each item's count in drawDishResearch.
     */
    /**
     * hiredStaff (field declared at the top of the class):
     * Only its size is read here: resetStaffList copies it into rowCount.
     */
    /**
     * researchDishes (field declared at the top of the class):
     * Holds Attributes entries; drawDishResearch reads the one at index firstVisibleRow + row for each
     * visible menu row.
     */
    /**
     * scrollIndex (field declared at the top of the class):
     * Index into achievementIds of the entry drawn at reel row 0; updateAchievementReel moves it by one per
     * finished slide.
     */
    /**
     * Vertical pixel offset of the reel rows during a slide; it is negative while sliding up,
     * positive while sliding down, and 0 at rest.
     */
    public byte reelScrollPixels;
    /**
     * scrollPixels (field declared at the top of the class):
     * Added to every menu row's y position so the list can be drawn part-way through a slide.
     */
    /**
     * animFrame (field declared at the top of the class):
     * At rest with scrolling possible, the selected row is shifted by this amount and its
     * scrollable neighbours by 10 minus it.
     */
    /**
     * bottomMargin (field declared at the top of the class):
     * Subtracted from the screen height when handleAchievementReelInput computes bandHeight.
     */

    /**
     * The panel, title and dividers are centred by subtracting twice a sprite's width or height
     * from the screen size, e.g. screen width 240 and sprite 56 width 100 give panelX 20.
     */
    private void drawDishResearch(Graphics g) {
        this.renderScene(g);
        int panelX = (ImageUtil.screenWidth - 2 * Resource.findSprite(56).getWidth()) / 2;
        int panelY = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2;
        int titleX = (ImageUtil.screenWidth - 2 * Resource.findSprite(61).getWidth()) / 2;
        int titleY = panelY + 5;
        int titleTextX = (ImageUtil.screenWidth - Resource.findSprite(170).getWidth()) / 2;
        int titleTextOffsetY = (Resource.findSprite(61).getHeight() - Resource.findSprite(170).getHeight()) / 2;
        int dividerX = (ImageUtil.screenWidth - Resource.findSprite(70).getWidth()) / 2;
        int topDividerY = titleY + Resource.findSprite(61).getHeight() - 3;
        int rowHeight = Resource.findSprite(43).getHeight();
        int rowX = (ImageUtil.screenWidth - Resource.findSprite(43).getWidth()) / 2;
        int listY = titleY + Resource.findSprite(61).getHeight() + 9;
        // The bottom divider sits visibleRows rows below the list top plus a 9 px gap, so it moves
        // when visibleRows changes.
        int bottomDividerY = listY + rowHeight * visibleRows + 9;
        drawSpriteGrid(g, (short) 56, panelX, panelY);
        drawSpritePair(g, (short) 61, titleX, titleY);
        Resource.draw(g, 175, titleTextX, titleY + titleTextOffsetY, 0);
        Resource.draw(g, 70, dividerX, topDividerY, 0);
        Resource.draw(g, 70, dividerX, bottomDividerY, 1);
        // The caller's clip is saved here and restored after the rows, so the list clip never
        // leaks into the footer drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip starts 10 px left of the rows because a highlighted row can be shifted up to 10
        // px left.
        g.setClip(rowX - 10, listY - 2, Resource.findSprite(43).getWidth() + 10, rowHeight * visibleRows + 3);
        // while the list slides, one extra row is drawn on the side it comes from
        int firstRow = 0;
        int lastRow = visibleRows;
        if(scrollingDown) {
            firstRow = 0;
            lastRow = visibleRows + 1;
        }
        if(scrollingUp) {
            firstRow = -1;
        }

        for(int row = firstRow; row < lastRow; ++row) {
            // how far the row is pulled up and to the left as the highlighted one
            int shift = 0;
            // At rest only rows 0 to 2 are drawn; sliding rows instead take their shift from how
            // far scrollPixels has travelled.
            if(!scrollingDown && !scrollingUp) {
                if(canScrollDown || canScrollUp) {
                    if(!scrollingDown && !scrollingUp) {
                        if(row < 0 || row > 2) {
                            continue;
                        }
                        if(this.selectedRow == row) {
                            Resource.draw(g, 71, rowX, listY + row * rowHeight + 5, 0);
                            shift = animFrame;
                        }

                        if(this.selectedRow - 1 == row && canScrollUp) {
                            Resource.draw(g, 71, rowX, listY + row * rowHeight + 5, 0);
                            shift = 10 - animFrame;
                        }

                        if(this.selectedRow + 1 == row && canScrollDown) {
                            Resource.draw(g, 71, rowX, listY + row * rowHeight + 5, 0);
                            shift = 10 - animFrame;
                        }

                        Resource.draw(g, 43, rowX - shift, listY + row * rowHeight - shift / 3, 0);
                    }
                } else {
                    if(row < 0 || row > 2) {
                        continue;
                    }

                    if(this.selectedRow == row) {
                        Resource.draw(g, 71, rowX, listY + row * rowHeight + 5, 0);
                        shift = 10;
                    }

                    Resource.draw(g, 43, rowX - shift, listY + row * rowHeight - shift / 3, 0);
                }
            } else {
                if(this.selectedRow == row) {
                    Resource.draw(g, 71, rowX, listY + row * rowHeight + scrollPixels + 5, 0);
                    // The shift is interpolated over one row height with integer division, e.g.
                    // height 30 and scrollPixels -15 give the selected row 10 - 5 = 5 and the
                    // incoming neighbour 5.
                    shift = 10 - 10 * Math.abs(scrollPixels) / Resource.findSprite(43).getHeight();
                }

                if(this.selectedRow + 1 == row && scrollingDown) {
                    Resource.draw(g, 71, rowX, listY + row * rowHeight + scrollPixels + 5, 0);
                    shift = 10 * Math.abs(scrollPixels) / Resource.findSprite(43).getHeight();
                }

                if(this.selectedRow - 1 == row && scrollingUp) {
                    Resource.draw(g, 71, rowX, listY + row * rowHeight + scrollPixels + 5, 0);
                    shift = 10 * Math.abs(scrollPixels) / Resource.findSprite(43).getHeight();
                }

                Resource.draw(g, 43, rowX - shift, listY + row * rowHeight + scrollPixels - shift / 3, 0);
            }

            // Rows whose list index falls before 0 or past rowCount - 1, such as row -1 at the
            // top, keep only their background.
            if(firstVisibleRow + row >= 0 && firstVisibleRow + row <= rowCount - 1) {
                currentDish = (Attributes)this.researchDishes.elementAt(firstVisibleRow + row);
                // The item's imageId and iconId fields are used as sprite ids; the iconId icon is centred
                // within the right two-thirds of the row sprite.
                Resource.draw(g, currentDish.imageId, rowX + 5 - shift, listY + row * rowHeight + scrollPixels + Resource.findSprite(43).getHeight() / 3 - shift / 3, 0);
                int iconOffsetX = (Resource.findSprite(43).getWidth() * 2 / 3 - Resource.findSprite(currentDish.iconId).getWidth()) / 2;
                Resource.draw(g, currentDish.iconId, rowX + Resource.findSprite(43).getWidth() / 3 + iconOffsetX - shift, listY + row * rowHeight + scrollPixels + Resource.findSprite(43).getHeight() / 6 - shift / 3, 0);
                Resource.draw(g, 45, rowX + Resource.findSprite(43).getWidth() / 3 + 13 - shift, listY + row * rowHeight + scrollPixels + Resource.findSprite(43).getHeight() * 2 / 5 - shift / 3, 0);
                drawSpriteRow(g, arrowIcons, rowX + Resource.findSprite(43).getWidth() / 3 + 12 - shift, listY + scrollPixels + row * rowHeight + Resource.findSprite(43).getHeight() * 2 / 3 - shift / 3, 1);
                drawNumber(currentDish.cost, g, 12, rowX + Resource.findSprite(43).getWidth() / 3 + 18 - shift, listY + 4 + scrollPixels + row * rowHeight + Resource.findSprite(43).getHeight() * 2 / 3 - shift / 3, 0);
                // The bannerIds[0] overlay is drawn on every item except the first one in the
                // list.
                if(firstVisibleRow + row > 0) {
                    Resource.draw(g, bannerIds[0], rowX + 5 - shift, listY + row * rowHeight + scrollPixels + 5 - shift / 3, 0);
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int softKeyX = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 2;
        int softKeyY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
        int rightKeyX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        Resource.draw(g, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
        Resource.draw(g, 200, rightKeyX, softKeyY, 0);
        Resource.draw(g, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
        Resource.draw(g, 202, softKeyX, softKeyY, 0);
        // The footer draws sprite 464 at the top-left corner, then footerIds to its right with
        // coinCount over them.
        int coinRowX = Resource.findSprite(464).getWidth() + 3;
        drawSpriteRow(g, footerIds, coinRowX, 0, 6);
        Resource.draw(g, 464, 0, 0, 0);
        drawNumber(coinCount, g, 380, coinRowX + 15, 5, 0);
    }

    /**
     * Stops any reel slide and returns the reel to its first entry.
     */
    private void resetAchievementReel() {
        scrollingUp = false;
        scrollingDown = false;
        this.reelScrollPixels = 0;
        scrollIndex = 0;
    }

    /**
     * A touch with flag 1 is passed to the region and edge handlers and recorded before the touch
     * is reset. Flag 8 is treated as a swipe. Keys are read after touch, and clearKeys drops any
     * key left unread this frame.
     */
    private void handleAchievementReelInput() {
        if(MainCanvas.isTouchFlag((byte)1)) {
            // listTop and listBottom follow the menu layout, and listBottom spans three rows of
            // sprite 43.
            int listTop = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + Resource.findSprite(61).getHeight() + 8;
            int listBottom = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + Resource.findSprite(61).getHeight() + 8 + 3 * Resource.findSprite(43).getHeight();
            int bandHeight = ImageUtil.screenHeight - this.bottomMargin - listBottom;
            int[][] regions = new int[][]{{2, 0, listTop - bandHeight}, {3, 0, listBottom}};

            this.applyRegionInput(regions, ImageUtil.screenWidth, bandHeight);
            this.applyEdgeInput();
            this.recordTouchStart();
            MainCanvas.resetTouch();
        } else if(MainCanvas.isTouchFlag((byte)8)) {
            this.applySwipe();
        }

        if(MainCanvas.consumeKey(262144)) {
            screenState = 10;
            this.resumePause();
        } else if(!MainCanvas.consumeKey(2) && !MainCanvas.consumeKey(8)) {
            // Because of short-circuit evaluation, keys 1 and 4 are only checked when neither key
            // 2 nor key 8 was consumed.
            if((MainCanvas.consumeKey(1) || MainCanvas.consumeKey(4)) && !scrollingUp && scrollIndex > 0) {
                scrollingDown = true;
            }
        } else if(!scrollingDown && scrollIndex < achievementIds.length - 4) {
            scrollingUp = true;
        }

        MainCanvas.clearKeys();
    }

    /**
     * Meant to be called once per frame. The threshold equals the reel's row pitch, e.g. sprite 66
     * height 25 gives a pitch of 30: after five calls reelScrollPixels reaches -30, scrollIndex goes
     * up by one and the offset snaps back to 0.
     */
    private void updateAchievementReel() {
        if(scrollingUp) {
            this.reelScrollPixels -= 6;
            // A pitch that is not a multiple of 6 overshoots by a few pixels before the snap back
            // to 0.
            if(this.reelScrollPixels <= -(Resource.findSprite(66).getHeight() + 5)) {
                scrollIndex += 1;
                this.reelScrollPixels = 0;
                scrollingUp = false;
            }
        }

        if(scrollingDown) {
            this.reelScrollPixels += 6;
            if(this.reelScrollPixels >= Resource.findSprite(66).getHeight() + 5) {
                scrollIndex -= 1;
                this.reelScrollPixels = 0;
                scrollingDown = false;
            }
        }
    }

    /**
     * Draws the reel list with the same panel and title layout as the menu, but with only the
     * right soft key.
     */
    private void drawAchievementReel(Graphics g) {
        this.renderScene(g);
        int panelX = (ImageUtil.screenWidth - 2 * Resource.findSprite(56).getWidth()) / 2;
        int panelY = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2;
        int titleX = (ImageUtil.screenWidth - 2 * Resource.findSprite(61).getWidth()) / 2;
        int titleY = panelY + Resource.findSprite(61).getHeight() / 2;
        int titleTextX = (ImageUtil.screenWidth - Resource.findSprite(170).getWidth()) / 2;
        int titleTextOffsetY = (Resource.findSprite(61).getHeight() - Resource.findSprite(170).getHeight()) / 2;
        int dividerX = (ImageUtil.screenWidth - Resource.findSprite(70).getWidth()) / 2;
        int topDividerY = titleY + Resource.findSprite(61).getHeight() - 3;
        int rowPitch = Resource.findSprite(66).getHeight() + 5;
        int rowX = (ImageUtil.screenWidth - 2 * Resource.findSprite(66).getWidth()) / 2;
        // listY centres three row pitches vertically inside the doubled panel height, then adds 5
        // px.
        int listY = panelY + (2 * Resource.findSprite(56).getHeight() - 3 * rowPitch) / 2 + 5;
        Resource.findSprite(66);
        Resource.findSprite(cursorIds[0]);
        Resource.findSprite(66);
        Resource.findSprite(cursorIds[0]);
        drawSpriteGrid(g, (short) 56, panelX, panelY);
        int bottomDividerY = panelY + 2 * Resource.findSprite(56).getHeight() - 2 * Resource.findSprite(70).getHeight();
        drawSpritePair(g, (short) 61, titleX, titleY);
        Resource.draw(g, 170, titleTextX, titleY + titleTextOffsetY, 0);
        Resource.draw(g, 70, dividerX, topDividerY, 0);
        Resource.draw(g, 70, dividerX, bottomDividerY, 1);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is four pitches tall, so rows slid partly in or out are cut at the window edge.
        g.setClip(rowX, listY, 2 * Resource.findSprite(66).getWidth(), rowPitch * 4);

        // Rows -1 to 4 are drawn so that an entry can slide in from either side while
        // reelScrollPixels is non-zero.
        for(int row = -1; row < 5; ++row) {
            drawSpritePair(g, (short) 66, rowX, listY + row * rowPitch + this.reelScrollPixels);
            if(scrollIndex + row >= 0 && scrollIndex + row < achievementIds.length) {
                // An entry whose achievementFlags value is 0 shows its reelAltIcons sprite; any
                // other value shows its achievementIds sprite.
                if(achievementFlags[scrollIndex + row] == 0) {
                    Resource.draw(g, reelAltIcons[scrollIndex + row], rowX + 4, listY + row * rowPitch + this.reelScrollPixels + 12, 0);
                } else {
                    Resource.draw(g, achievementIds[scrollIndex + row], rowX + 4, listY + row * rowPitch + this.reelScrollPixels + 12, 0);
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        Resource.findSprite(196);
        Resource.findSprite(202);
        int softKeyY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
        int rightKeyX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        Resource.draw(g, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
        Resource.draw(g, 200, rightKeyX, softKeyY, 0);
    }

    /**
     * Puts the menu back at its first entry with two visible rows, no slide and no highlight
     * animation, and takes rowCount from hiredStaff.
     */
    private void resetStaffList() {
        scrollingUp = false;
        scrollingDown = false;
        canScrollDown = false;
        canScrollUp = false;
        animFrame = 0;
        currentSlot = 0;
        this.selectedRow = 0;
        firstVisibleRow = 0;
        visibleRows = 2;
        scrollPixels = 0;
        rowCount = (byte)this.hiredStaff.size();
        this.mode = 0;
        this.staffMenuChoice = 0;
        this.staffFloor = 0;
        this.dismissAsked = false;
    }


    /*
     * Runs a staff-management screen with two modes: a scrolling list of staff (mode 0) and a
     * four-entry action menu for the selected staff member (mode 1). handleStaffInput turns touch and key input
     * into list or menu navigation. When an action is confirmed, it either removes a staff member or moves it
     * into another row, then re-packs the row the staff member left. updateStaffListAnimation advances the scroll and
     * highlight animations one step per frame. The static list indices and animation flags are shared
     * by both methods: navigation stays locked while any flag is set, so updateStaffListAnimation must keep
     * running each frame for input to work again.
     */

	/**
	 * screenState (field declared at the top of the class):
	 * Set to 10 when the list is left and to 25 whenever a dialog is shown.
	 */

	/**
	 * viewX (field declared at the top of the class):
	 * Vertical grid origin: when a tile index is computed, it is subtracted from position[1]
	 * before dividing by Grid.cellHeight.
	 */
	/**
	 * viewY (field declared at the top of the class):
	 * Horizontal grid origin, subtracted from position[0] before dividing by Grid.cellWidth.
	 */

	/**
	 * buttonIds (field declared at the top of the class):
	 * Sprite ids whose sizes lay out the action menu; the height of the first one plus 5 is the
	 * pitch between menu entries.
	 */

	/**
	 * level (field declared at the top of the class):
	 * level.upperFloors limits which rows a staff member may be moved into, and level.layers, indexed by a
	 * staff member's floor minus one, feeds findPath.
	 */
	/**
	 * currentGroup (field declared at the top of the class):
	 * The Actor2 found in seatedGroups through a staff member's task id when that staff member is removed or
	 * moved.
	 */
	/**
	 * currentStaff (field declared at the top of the class):
	 * Holds the staff member being removed or moved for one confirmation only; it is always null again
	 * before the switch ends normally.
	 */
	/**
	 * coinCount (field declared at the top of the class):
	 * Lowered by 3 times a staff member's wage when it is removed; for example, wage 2 costs 6.
	 * Moving a staff member between rows does not change it.
	 */

	/**
	 * hiredStaff (field declared at the top of the class):
	 * The staff shown in the list, indexed by currentSlot; rowCount is reset to its size after
	 * each removal.
	 */
	/**
	 * cooks (field declared at the top of the class):
	 * Staff of type 1, placed by cookSpots; removal is refused when only one is left.
	 */
	/**
	 * firstFloorWaiters, secondFloorWaiters, thirdFloorWaiters (fields declared at the top of the class):
	 * Type 0 staff whose floor is 1, placed by firstFloorWaiterSpots and holding at most 5 when a waiter is
	 * moved in; secondFloorWaiters and thirdFloorWaiters do the same for floors 2 and 3, with secondFloorWaiterSpots and
	 * thirdFloorWaiterSpots and limits of 3 and 2.
	 */
	/**
	 * floorWaiters (field declared at the top of the class):
	 * Points at whichever of the three floor rows is being re-packed.
	 */

	/**
	 * pendingTasks (field declared at the top of the class):
	 * Keeps each copied task triple, keyed by its first value as a Short.
	 */
	/**
	 * pendingEvent (field declared at the top of the class):
	 * Non-null only while a task triple is being applied to its Actor2.
	 */
	/**
	 * orderQueue (field declared at the top of the class):
	 * Collects the orders of removed type 1 staff.
	 */

	/**
	 * queuedOrder (field declared at the top of the class):
	 * Replaced by a new array for every removed cook, so entries already added to orderQueue are
	 * never overwritten.
	 */

	/**
	 * firstFloorWaiterSpots, secondFloorWaiterSpots, thirdFloorWaiterSpots, cookSpots (fields declared at the top of the class):
	 * Position tables indexed by a staff member's spotIndex; each entry has x at [0] and y at [1].
	 */

	/**
	 * currentSlot, selectedRow (fields declared at the top of the class):
	 * currentSlot is the hiredStaff index of the selection and selectedRow its row on screen;
	 * firstVisibleRow is the index of the first visible entry.
	 */
	/**
	 * scrollPixels, animFrame (fields declared at the top of the class):
	 * scrollPixels is the pixel offset of a scroll in progress; animFrame counts the short
	 * highlight animation.
	 */
	/**
	 * canScrollDown, canScrollUp, scrollingUp, scrollingDown (fields declared at the top of the
	 * class):
	 * canScrollUp and canScrollDown start the highlight animation when the selection moves without
	 * scrolling; scrollingUp and scrollingDown start a one-row scroll. updateStaffListAnimation clears all
	 * four.
	 */

	/**
	 * staffMenuChoice (field declared at the top of the class):
	 * Menu entry under the cursor: 0 removes the staff member, and 1 to 3 move it into the row of that
	 * floor.
	 */

	/**
	 * staffFloor (field declared at the top of the class):
	 * The selected staff member's current floor; the menu skips that entry, so it is not offered its
	 * own row.
	 */

	/**
	 * staffType (field declared at the top of the class):
	 * Type of the selected staff member; keys move through the menu only when this is 0.
	 */

	/**
	 * dismissAsked (field declared at the top of the class):
	 * The first confirm on entry 0 only shows a confirmation dialog and sets this; the next
	 * confirm performs the removal.
	 */

	/**
	 * cursor (field declared at the top of the class):
	 * Created the first time the menu opens and reused after that.
	 */


	/**
	 * Handles one frame of input. Touch is first turned into menu or list changes, or into the
	 * pressed bit 0x10000, which equals key 65536. The key checks then consume that bit the same
	 * way as a real key press, which is why touch handling must come first.
	 */
	private void handleStaffInput() {
		if (MainCanvas.isTouchFlag((byte) 0x1))
		{

			if (this.mode == 0)
			{
				// vertical extent of the visible list rows
				int listTop = (ImageUtil.screenHeight - Resource.findSprite(56).getHeight() * 2) / 2 + Resource.findSprite(61).getHeight() + 8;
				// listTop and listBottom enclose the visible rows; bottomGap is the space left
				// between listBottom and the bottom margin.
				int listBottom = (ImageUtil.screenHeight - Resource.findSprite(56).getHeight() * 2) / 2 + Resource.findSprite(61).getHeight() + 8
						+ visibleRows * Resource.findSprite(846).getHeight();
				int bottomGap = ImageUtil.screenHeight - this.bottomMargin - listBottom;
				// Registers two full-width strips of height bottomGap, one ending at listTop and
				// one starting at listBottom.
				applyRegionInput(new int[][] { { 2, 0, listTop - bottomGap }, { 3, 0, listBottom } }, ImageUtil.screenWidth, bottomGap);
				// Tapping the row that is already selected confirms it, the same as pressing key
				// 65536.
				if (gridIndexAt(
					(ImageUtil.screenWidth - Resource.findSprite(846).getWidth()) / 2,
					(ImageUtil.screenHeight - Resource.findSprite(56).getHeight() * 2) / 2 + 3 * Resource.findSprite(61).getHeight() / 2 + 9,
					Resource.findSprite(846).getWidth(),
					Resource.findSprite(846).getHeight(),
					1, visibleRows, visibleRows, 1) == this.selectedRow)
				{
					MainCanvas.pressedKeys |= 0x10000;
				}
			}
			else
			{
				// Hit-tests the menu entries, each one pitch tall; -1 means no entry was hit.
				int tappedEntry = gridIndexAt(
					(ImageUtil.screenWidth - Resource.findSprite(buttonIds[0]).getWidth() * 2 - Resource.findSprite(buttonIds[1]).getWidth() * 8) / 2,
					(ImageUtil.screenHeight - (Resource.findSprite(buttonIds[0]).getHeight() + 5) * 3) / 2,
					Resource.findSprite(buttonIds[0]).getWidth() * 2 + Resource.findSprite(buttonIds[1]).getWidth() * 8,
					Resource.findSprite(buttonIds[0]).getHeight() + 5,
					1, 3, 3, 1);
				if (tappedEntry >= 0) {
					this.cursor.y = (ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8 + tappedEntry * (Resource.findSprite(buttonIds[0]).getHeight() + 5);
				}
				// the row the staff member already occupies is skipped in the menu
				if (tappedEntry >= this.staffFloor)
					tappedEntry++;
				// Tapping the highlighted entry confirms it; tapping another entry only moves the
				// highlight. For example, with staffFloor 1, a tap on the second visible entry
				// gives index 2.
				if (tappedEntry == this.staffMenuChoice)
				{
					MainCanvas.pressedKeys |= 0x10000;
				}
				else if (tappedEntry != -1)
				{
					this.staffMenuChoice = (byte) tappedEntry;
				}
			}
			applyEdgeInput();
			recordTouchStart();
		} else if (MainCanvas.isTouchFlag((byte) 0x8)) {
			applySwipe();
		}
		// Touch flags are cleared here; any confirm they produced is already stored in
		// pressedKeys.
		MainCanvas.resetTouch();
		// Key 262144 closes the menu back to the list; in the list, it sets screenState 10 and
		// calls resumePause.
		if (MainCanvas.consumeKey(262144))
		{
			if (this.mode == 1)
			{
				this.mode = 0;
				this.staffFloor = 0;
			}
			else
			{
				screenState = 10;
				resumePause();
			}
		}
		else if ((!MainCanvas.consumeKey(131072)) &&
				(!MainCanvas.consumeKey(65536)))
		{
			if ((!MainCanvas.consumeKey(1)) && (!MainCanvas.consumeKey(4)))
			{
				// Navigation is ignored while any scroll or highlight animation runs, so the
				// indices never change halfway through an animation.
				if ((MainCanvas.consumeKey(2) || MainCanvas.consumeKey(8))
						&& (!canScrollDown) && (!scrollingDown) && (!scrollingUp) && (!canScrollUp))
				{
					if (this.mode == 0)
					{
						// Moving to a later entry: row 0 moves the highlight to row 1; row 1
						// scrolls while entries remain below the window; once the end is visible,
						// the highlight moves down to the last entry. For example, with 6 entries
						// and 4 visible rows, two scrolls bring the offset to 2 (6-2-4=0), and
						// then the highlight moves down to currentSlot 5.
						if ((this.selectedRow < 1) && (rowCount > 1))
						{
							this.selectedRow += 1;
							currentSlot += 1;
							canScrollUp = true;
						}
						else if ((this.selectedRow == 1) && 
							(rowCount - firstVisibleRow - visibleRows > 0))
						{
							currentSlot = ((byte)(currentSlot + 1));
							scrollingDown = true;
						}
						else if ((rowCount - firstVisibleRow - visibleRows <= 0) && 
							(currentSlot < rowCount - 1))
						{
							this.selectedRow = ((byte)(this.selectedRow + 1));
							currentSlot = ((byte)(currentSlot + 1));
							canScrollUp = true;
						}
					}
					else if ((this.mode == 1) && (this.staffType == 0))
					{
						// Menu entries wrap from 3 to 0. Landing on the excluded entry skips one
						// more, and a skip past 3 wraps to 0 again.
						if (this.staffMenuChoice == 3)
						{
							this.staffMenuChoice = 0;
							this.cursor.y = ((ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8);
						}
						else
						{
							this.staffMenuChoice = ((byte)(this.staffMenuChoice + 1));
							this.cursor.y += Resource.findSprite(buttonIds[0]).getHeight() + 5;
						}
						if (this.staffMenuChoice == this.staffFloor)
						{
							this.staffMenuChoice = ((byte)(this.staffMenuChoice + 1));
							if (this.staffMenuChoice == 4)
							{
								this.staffMenuChoice = 0;
								this.cursor.y = ((ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8);
							}
						}
					}
				}
			}
			else if ((!canScrollDown) && (!scrollingDown) && (!scrollingUp) && (!canScrollUp))
			{
				// Moving to an earlier entry: the highlight moves up while it is below row 1; at
				// row 1 the list scrolls back while firstVisibleRow is above 0; only at offset 0
				// does the highlight reach row 0.
				if (this.mode == 0)
				{
					if (this.selectedRow > 1)
					{
						this.selectedRow = ((byte)(this.selectedRow - 1));
						currentSlot = ((byte)(currentSlot - 1));
						canScrollDown = true;
					}
					else if ((this.selectedRow == 1) && (firstVisibleRow > 0))
					{
						currentSlot = ((byte)(currentSlot - 1));
						scrollingUp = true;
					}
					else if ((this.selectedRow == 1) && (firstVisibleRow == 0))
					{
						this.selectedRow = ((byte)(this.selectedRow - 1));
						currentSlot = ((byte)(currentSlot - 1));
						canScrollDown = true;
					}
				}
				else if ((this.mode == 1) && (this.staffType == 0))
				{
					// Menu entries wrap from 0 to 3, and landing on the excluded entry steps back
					// one more.
					if (this.staffMenuChoice == 0)
					{
						this.staffMenuChoice = 3;
						this.cursor.y += 2 * (Resource.findSprite(buttonIds[0]).getHeight() + 5);
					}
					else
					{
						this.staffMenuChoice = ((byte)(this.staffMenuChoice - 1));
						this.cursor.y -= Resource.findSprite(buttonIds[0]).getHeight() + 5;
					}
					if (this.staffMenuChoice == this.staffFloor)
					{
						this.staffMenuChoice = ((byte)(this.staffMenuChoice - 1));
					}
				}
			}
		}
		else if (this.mode == 0)
		{
			// Confirm in the list opens the menu for the staff member at currentSlot, remembering its row
			// as the excluded entry and its type; the menu starts at its first entry.
			this.mode = 1;
			this.staffFloor = ((Actor)this.hiredStaff.elementAt(currentSlot)).floor;
			this.staffType = ((Actor)this.hiredStaff.elementAt(currentSlot)).type;
			this.staffMenuChoice = 0;
			if (this.cursor != null)
			{
				this.cursor.y = ((ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8);
				this.cursor.x = (ImageUtil.screenWidth / 2 - 2);
			}
			else
			{
				this.cursor = new Sprite(Resource.findAnimation(820), ImageUtil.screenWidth / 2, ImageUtil.screenHeight * 2 / 5 + Resource.findSprite(buttonIds[0]).getHeight() / 2, -1);
				this.cursor.playSequence(0, -1);
				this.cursor.y = ((ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8);
			}
		}
		else
		{
			// The first confirm on entry 0 only shows dialog 987; the removal happens on the next
			// confirm.
			if ((this.staffMenuChoice == 0) && (!this.dismissAsked))
			{
				screenState = 25;
				showDialog(1, 23, (short) 987);
				this.dismissAsked = true;
			}
			else
			{
				switch (this.staffMenuChoice)
				{
				case 0:
					// remove the selected staff member and close the gap in its row
					this.currentStaff = ((Actor)this.hiredStaff.elementAt(currentSlot));
					if (this.currentStaff.type == 0)
					{
						if (this.currentStaff.floor == 1)
						{
							// Refuses to remove the only type 0 staff member left across all three rows;
							// dialog 985 is shown and the switch ends.
							if ((this.firstFloorWaiters.size() == 1) && (this.secondFloorWaiters.size() == 0) && (this.thirdFloorWaiters.size() == 0))
							{
								screenState = 25;
								showDialog(1, 23, (short) 985);
								break;
							}
							this.currentStaff.hired = false;
							this.firstFloorWaiters.removeElement(this.currentStaff);
							floorWaiters = this.firstFloorWaiters;
							this.floorWaiterSpots = firstFloorWaiterSpots;
						}
						else if (this.currentStaff.floor == 2)
						{
							if ((this.firstFloorWaiters.size() == 0) && (this.secondFloorWaiters.size() == 1) && (this.thirdFloorWaiters.size() == 0))
							{
								screenState = 25;
								showDialog(1, 23, (short) 985);
								break;
							}
							this.currentStaff.hired = false;
							this.secondFloorWaiters.removeElement(this.currentStaff);
							floorWaiters = this.secondFloorWaiters;
							this.floorWaiterSpots = secondFloorWaiterSpots;
						}
						else if (this.currentStaff.floor == 3)
						{
							if ((this.firstFloorWaiters.size() == 0) && (this.secondFloorWaiters.size() == 0) && (this.thirdFloorWaiters.size() == 1))
							{
								screenState = 25;
								showDialog(1, 23, (short) 985);
								break;
							}
							this.currentStaff.hired = false;
							this.thirdFloorWaiters.removeElement(this.currentStaff);
							floorWaiters = this.thirdFloorWaiters;
							this.floorWaiterSpots = thirdFloorWaiterSpots;
						}
	
						// Re-packs the row. Each waiter keeps spotIndex equal to its index in the row, so
						// after removal the loop starts at the removed waiter's spotIndex, which is now
						// the index of its first follower. Each follower takes the floorWaiterSpots entry one
						// lower: in a row of 3, removing spotIndex 1 moves the old spotIndex 2 waiter to spotIndex
						// 1 and floorWaiterSpots[1].
						for (int j = this.currentStaff.spotIndex; j < floorWaiters.size(); j++)
						{
							((Actor)floorWaiters.elementAt(j)).spotIndex = ((byte)(((Actor)floorWaiters.elementAt(j)).spotIndex - 1));
	
							((Actor)floorWaiters.elementAt(j)).position = this.floorWaiterSpots[((Actor)floorWaiters.elementAt(j)).spotIndex];
							// A waiter whose body tile equals its spot tile is snapped straight to
							// the new spot and loses its queued route. Otherwise only its target
							// tile changes, and its path is rebuilt when the last route entry's
							// [1] value matches the new tile. A tile is
							// (y-viewX)/cellHeight*columns + (x-viewY)/cellWidth; for example,
							// 64/32*10 + 48/16 = 23.
							if (((Actor)floorWaiters.elementAt(j)).body.depthIndex == ((Actor)floorWaiters.elementAt(j)).homeTile)
							{
								((Actor)floorWaiters.elementAt(j)).body.x = ((Actor)floorWaiters.elementAt(j)).position[0];
								((Actor)floorWaiters.elementAt(j)).body.y = ((Actor)floorWaiters.elementAt(j)).position[1];
	
								((Actor)floorWaiters.elementAt(j)).route.removeAllElements();
	
								((Actor)floorWaiters.elementAt(j)).homeTile = ((short)((((Actor)floorWaiters.elementAt(j)).position[1] - viewX) / Grid.cellHeight * Grid.columns + (((Actor)floorWaiters.elementAt(j)).position[0] - viewY) / Grid.cellWidth));
							}
							else
							{
								((Actor)floorWaiters.elementAt(j)).homeTile = ((short)((((Actor)floorWaiters.elementAt(j)).position[1] - viewX) / Grid.cellHeight * Grid.columns + (((Actor)floorWaiters.elementAt(j)).position[0] - viewY) / Grid.cellWidth));
	
								if (!((Actor)floorWaiters.elementAt(j)).route.isEmpty())
								{
									int lastEventTile = ((int[])((Actor)floorWaiters.elementAt(j)).route.lastElement())[1];
	
									if (lastEventTile == ((Actor)floorWaiters.elementAt(j)).homeTile)
									{
										((Actor)floorWaiters.elementAt(j)).route = findPath(((Actor)floorWaiters.elementAt(j)).body.depthIndex, ((Actor)floorWaiters.elementAt(j)).homeTile, ((Actor)floorWaiters.elementAt(j)).route, 
											this.level.layers[((Actor)floorWaiters.elementAt(j)).floor - 1]);
									}
								}
							}
						}
	
						// Deducts the removal cost from coinCount; removal also detaches the
						// staff member's waypoint, task, order and body.
						coinCount -= 3 * this.currentStaff.wage;
	
						this.hiredStaff.removeElement(this.currentStaff);
						this.currentStaff.waypoint = null;
						if (this.currentStaff.task != null)
						{
							// Copies the task triple and caches it. Element [0] finds the Actor2;
							// [1] equal to 2 gives phase 3, and [1] equal to 1 gives phase 1 with
							// label anchor 3 and sequence 3.
							this.pendingEvent = new int[] { this.currentStaff.task[0], this.currentStaff.task[1], this.currentStaff.task[2] };
	
							// Builds the Short key by parsing the int's text, so a value outside
							// the short range throws NumberFormatException.
							this.pendingTasks.put(new Short(Short.parseShort(this.currentStaff.task[0] + "")), 
								this.pendingEvent);
							if (this.pendingEvent[1] == 2)
							{
								this.currentGroup = ((Actor2)this.seatedGroups.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
								this.currentGroup.phase = 3;
							}
							else if (this.pendingEvent[1] == 1)
							{
								this.currentGroup = ((Actor2)this.seatedGroups.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
								this.currentGroup.phase = 1;
								this.currentGroup.labelFigure.anchor = 3;
								this.currentGroup.labelFigure.playSequence(3, -1);
							}
							this.pendingEvent = null;
							this.currentStaff.task = null;
						}
						this.currentStaff.order = null;
						this.currentStaff.body.animation.releaseImages();
						this.currentStaff.body = null;
						this.currentStaff = null;
						rowCount = ((byte)this.hiredStaff.size());
					}
					else if (this.currentStaff.type == 1)
					{
						// Removal is refused when only one cook is left.
						if (this.cooks.size() == 1)
						{
							screenState = 25;
							showDialog(1, 23, (short) 985);
							break;
						}
						this.currentStaff.hired = false;
						this.cooks.removeElement(this.currentStaff);
						// Same re-pack for the cook row using cookSpots; createSprite is
						// called again after each position change.
						for (int j = this.currentStaff.spotIndex; j < this.cooks.size(); j++)
						{
							((Actor)this.cooks.elementAt(j)).spotIndex = ((byte)(((Actor)this.cooks.elementAt(j)).spotIndex - 1));
							((Actor)this.cooks.elementAt(j)).position = cookSpots[((Actor)this.cooks.elementAt(j)).spotIndex];
	
							((Actor)this.cooks.elementAt(j)).createSprite();
						}
						coinCount -= 3 * this.currentStaff.wage;
	
						this.hiredStaff.removeElement(this.currentStaff);
						this.currentStaff.waypoint = null;
						this.currentStaff.task = null;
						// The removed cook's order goes into orderQueue as a fresh array.
						if (this.currentStaff.order != null)
						{
							this.queuedOrder = new short[2];
							this.queuedOrder[0] = this.currentStaff.order[0];
							this.queuedOrder[1] = this.currentStaff.order[1];
							this.orderQueue.addElement(this.queuedOrder);
							this.currentStaff.order = null;
						}
						this.currentStaff.body.animation.releaseImages();
						this.currentStaff.body = null;
						this.currentStaff = null;
						rowCount = ((byte)this.hiredStaff.size());
					}
					break;
				case 1:
				case 2:
				case 3:
					// move the selected staff member to the row picked in the menu
					if (this.level.upperFloors < this.staffMenuChoice - 1)
					{
						screenState = 25;
						showDialog(1, 23, (short) 988);
						break;
					}
					this.currentStaff = ((Actor)this.hiredStaff.elementAt(currentSlot));
					// Only type 0 staff move, and a full target row ends the action with nothing
					// changed.
					if ((this.currentStaff.type != 0) || ((this.firstFloorWaiters.size() >= 5) && (this.staffMenuChoice == 1)) || ((this.secondFloorWaiters.size() >= 3) && (this.staffMenuChoice == 2)) || ((this.thirdFloorWaiters.size() >= 2) && (this.staffMenuChoice == 3)))
					{
						break;
					}
					// Takes the waiter out of its current row and re-packs that row the same way as
					// a removal.
					if (this.currentStaff.floor == 1)
					{
						this.firstFloorWaiters.removeElement(this.currentStaff);
	
						floorWaiters = this.firstFloorWaiters;
						this.floorWaiterSpots = firstFloorWaiterSpots;
					}
					else if (this.currentStaff.floor == 2)
					{
						this.secondFloorWaiters.removeElement(this.currentStaff);
	
						floorWaiters = this.secondFloorWaiters;
						this.floorWaiterSpots = secondFloorWaiterSpots;
					}
					else if (this.currentStaff.floor == 3)
					{
						this.thirdFloorWaiters.removeElement(this.currentStaff);
	
						floorWaiters = this.thirdFloorWaiters;
						this.floorWaiterSpots = thirdFloorWaiterSpots;
					}
					for (int j = this.currentStaff.spotIndex; j < floorWaiters.size(); j++)
					{
						((Actor)floorWaiters.elementAt(j)).spotIndex = ((byte)(((Actor)floorWaiters.elementAt(j)).spotIndex - 1));
	
						((Actor)floorWaiters.elementAt(j)).position = this.floorWaiterSpots[((Actor)floorWaiters.elementAt(j)).spotIndex];
						if (((Actor)floorWaiters.elementAt(j)).body.depthIndex == ((Actor)floorWaiters.elementAt(j)).homeTile)
						{
							((Actor)floorWaiters.elementAt(j)).body.x = ((Actor)floorWaiters.elementAt(j)).position[0];
							((Actor)floorWaiters.elementAt(j)).body.y = ((Actor)floorWaiters.elementAt(j)).position[1];
	
							((Actor)floorWaiters.elementAt(j)).route.removeAllElements();
	
							((Actor)floorWaiters.elementAt(j)).homeTile = ((short)((((Actor)floorWaiters.elementAt(j)).position[1] - viewX) / Grid.cellHeight * Grid.columns + (((Actor)floorWaiters.elementAt(j)).position[0] - viewY) / Grid.cellWidth));
						}
						else
						{
							((Actor)floorWaiters.elementAt(j)).homeTile = ((short)((((Actor)floorWaiters.elementAt(j)).position[1] - viewX) / Grid.cellHeight * Grid.columns + (((Actor)floorWaiters.elementAt(j)).position[0] - viewY) / Grid.cellWidth));
	
							if (!((Actor)floorWaiters.elementAt(j)).route.isEmpty())
							{
								int lastEventTile = ((int[])((Actor)floorWaiters.elementAt(j)).route.lastElement())[1];
	
								if (lastEventTile == ((Actor)floorWaiters.elementAt(j)).homeTile)
								{
									((Actor)floorWaiters.elementAt(j)).route = findPath(((Actor)floorWaiters.elementAt(j)).body.depthIndex, ((Actor)floorWaiters.elementAt(j)).homeTile, ((Actor)floorWaiters.elementAt(j)).route, 
										this.level.layers[((Actor)floorWaiters.elementAt(j)).floor - 1]);
								}
							}
						}
					}
					// The waiter is appended to the target row with spotIndex set to the row's size
					// before the add, which keeps spotIndex equal to its index.
					if ((this.firstFloorWaiters.size() < 5) && (this.staffMenuChoice == 1))
					{
						this.currentStaff.spotIndex = ((byte)this.firstFloorWaiters.size());
						this.currentStaff.position = firstFloorWaiterSpots[this.firstFloorWaiters.size()];
	
						this.currentStaff.playSequence(0, -1);
						this.currentStaff.taskStep = 0;
						this.firstFloorWaiters.addElement(this.currentStaff);
					}
					else if ((this.secondFloorWaiters.size() < 3) && (this.staffMenuChoice == 2))
					{
						this.currentStaff.spotIndex = ((byte)this.secondFloorWaiters.size());
						this.currentStaff.position = secondFloorWaiterSpots[this.secondFloorWaiters.size()];
	
						this.currentStaff.playSequence(0, -1);
						this.currentStaff.taskStep = 0;
						this.secondFloorWaiters.addElement(this.currentStaff);
					}
					else
					{
						if ((this.thirdFloorWaiters.size() >= 2) || (this.staffMenuChoice != 3)) {
							break;
						}
						this.currentStaff.spotIndex = ((byte)this.thirdFloorWaiters.size());
						this.currentStaff.position = thirdFloorWaiterSpots[this.thirdFloorWaiters.size()];
	
						this.currentStaff.playSequence(0, -1);
						this.currentStaff.taskStep = 0;
						this.thirdFloorWaiters.addElement(this.currentStaff);
					}
	
					// floor now records the waiter's new row, so a later menu excludes it.
					this.currentStaff.floor = this.staffMenuChoice;
	
					this.currentStaff.createSprite();
					this.currentStaff.waypoint = null;
					if (this.currentStaff.task != null)
					{
						this.pendingEvent = new int[] { this.currentStaff.task[0], this.currentStaff.task[1], this.currentStaff.task[2] };
	
						this.pendingTasks.put(new Short(Short.parseShort(this.currentStaff.task[0] + "")), 
							this.pendingEvent);
						if (this.pendingEvent[1] == 2)
						{
							this.currentGroup = ((Actor2)this.seatedGroups.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
							this.currentGroup.phase = 3;
						}
						else if (this.pendingEvent[1] == 1)
						{
							this.currentGroup = ((Actor2)this.seatedGroups.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
							this.currentGroup.phase = 1;
							this.currentGroup.labelFigure.anchor = 3;
							this.currentGroup.labelFigure.playSequence(3, -1);
						}
						this.pendingEvent = null;
						this.currentStaff.task = null;
					}
					this.currentStaff.order = null;
					this.currentStaff = null;
					break;
				default:
					break;
				}
	
				// After any action or refusal, the screen returns to the list and clears the menu
				// state before resetStaffList runs.
				this.mode = 0;
				this.staffFloor = 0;
				this.dismissAsked = false;
	
				resetStaffList();
			}
		}
		// Drops keys that were not consumed so they cannot act in the next frame.
		MainCanvas.clearKeys();
	}

	/**
	 * Advances the animations that block navigation, one step per call.
	 */
	private void updateStaffListAnimation() {
		// A scroll moves 6 pixels per frame until it covers one row height, then shifts
		// firstVisibleRow by one and ends; a 30-pixel row takes 5 frames.
		if (scrollingUp) {
			scrollPixels = ((short)(scrollPixels + 6));
			if (scrollPixels >= Resource.findSprite(846).getHeight()) {
				scrollPixels = 0;
				firstVisibleRow = ((byte)(firstVisibleRow - 1));
				scrollingUp = false;
			}
		}
		if (scrollingDown) {
			scrollPixels = ((short)(scrollPixels - 6));
			if (scrollPixels <= -Resource.findSprite(846).getHeight()) {
				scrollPixels = 0;
				firstVisibleRow = ((byte)(firstVisibleRow + 1));
				scrollingDown = false;
			}
		}
		// The highlight animation adds 3 per frame and ends at 10 or more, which takes 4 frames
		// (3, 6, 9, 12). Clearing the flags then unlocks navigation.
		if (((canScrollDown) || (canScrollUp)) && (!scrollingDown) && (!scrollingUp)) {
			animFrame = ((short)(animFrame + 3));
			if (animFrame >= 10) {
				animFrame = 0;
				canScrollDown = false;
				canScrollUp = false;
			}
		}
	}

    /*
     * Runs several screens of a state-driven canvas: a scrolling list of staff rows with an optional
     * choice dialog, a level-select grid, help and back-button panels, and the update steps that read
     * input and results. Each draw method lays itself out from the current screen size and sprite
     * sizes, so nothing is positioned at fixed coordinates except small offsets. Each update method
     * reads MainCanvas touch flags and key bits, changes the shared static screenState or selection
     * fields, and clears the keys before returning. Money, scroll, selection and achievement state
     * live in fields shared by the draw and update methods.
     */
  // These methods use fields declared with the rest of GameScreen's fields; notes on some of them:
  /*
   * screenState:
   * Which screen runs next; the update methods below write values such as 1, 9, 10, 11, 14, 19 and
   * 25 into it.
   */
  /*
   * groupsArrived:
   * Together with groupsServed, this gives bonusPercent in startResults; a total of zero or less
   * yields 0 instead of a division.
   */
  /*
   * coinCount:
   * Lowered by wages in startResults, compared against daySettings.targetCoins to decide win or lose
   * in handleResultsInput, and drawn in the list footer.
   */
  /*
   * hiredStaff:
   * Holds Actor entries; the list screen shows entry firstVisibleRow + row in each visible row.
   */
  /*
   * achievementFlags:
   * One byte per achievement; an entry is set to 1 once, saved, and paired with the same index in
   * achievementIds for the dialog.
   */
  /*
   * selectedRow:
   * Index of the highlighted row counted from firstVisibleRow, not from the start of hiredStaff.
   */
  /*
   * animFrame:
   * Horizontal shift of the highlighted row while the list is at rest; its neighbours use 10 -
   * animFrame, so the two trade places as it runs from 0 to 10.
   */
  /*
   * scrollingUp, scrollingDown:
   * While one of these scroll flags is set, rows are offset vertically by scrollPixels and one
   * extra row is drawn so the entering row is visible.
   */
  /*
   * mode:
   * A value of 1 overlays the choice dialog on top of the list screen.
   */
  /*
   * staffFloor:
   * Dialog rows at or after this position show the next staffMenuLabels entry, so the entry at
   * staffFloor is skipped.
   */
  /*
   * levelSelection:
   * Selected level; in grid mode it runs from 1 to levelMax and wraps at both ends.
   */
  /*
   * resultsStage:
   * 0 while the ready pause runs; it becomes 1 after 3 seconds or on the first confirm press.
   */

  /**
   * Draws the scrolling staff list with a slide-in highlight, three stat lines per staff member, the
   * soft-key footer, the optional choice dialog and the coin counter.
   */
  private void drawStaffList(Graphics graphics) {
    renderScene(graphics);
    // Panels drawn from two copies of a sprite are centred on twice its size; e.g. a 240-wide
    // screen and a 60-wide sprite gives (240 - 120) / 2 = 60.
    int panelX = (ImageUtil.screenWidth - 2 * Resource.findSprite(56).getWidth()) / 2;
    int panelY = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2;
    int titleBarX = (ImageUtil.screenWidth - 2 * Resource.findSprite(61).getWidth()) / 2;
    int titleBarY = panelY + 5;
    int titleTextX = (ImageUtil.screenWidth - Resource.findSprite(170).getWidth()) / 2;
    int titleTextOffsetY = (Resource.findSprite(61).getHeight() - Resource.findSprite(170).getHeight()) / 2;
    int dividerX = (ImageUtil.screenWidth - Resource.findSprite(70).getWidth()) / 2;
    int topDividerY = titleBarY + Resource.findSprite(61).getHeight() - 3;
    int rowHeight = Resource.findSprite(846).getHeight();
    int listX = (ImageUtil.screenWidth - Resource.findSprite(846).getWidth()) / 2;
    int rowsTop;
    // rowsTop is assigned inside the expression; buttonY is the bottom edge of the visibleRows
    // rows below it, where the lower arrow is drawn.
    int bottomDividerY = (rowsTop = titleBarY + Resource.findSprite(61).getHeight() + 9) + rowHeight * visibleRows;
    drawSpriteGrid(graphics, (short) 56, panelX, panelY);
    drawSpritePair(graphics, (short) 61, titleBarX, titleBarY);
    Resource.draw(graphics, 171, titleTextX, titleBarY + titleTextOffsetY, 0);
    // The clip is saved so rows sliding past the viewport are cut off, then restored before the
    // footer is drawn.
    int[] savedClip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
        graphics.getClipHeight()};
    // The clip starts 10 pixels left of listX because a highlighted row can shift left by up to
    // 10.
    graphics.setClip(listX - 10, rowsTop - 2,
        Resource.findSprite(846).getWidth() + 10, rowHeight * visibleRows + 5);
    int firstRow = 0;
    int rowEnd = visibleRows;
    // When scrolling down, one row past visibleRows is drawn so the row moving in from below is
    // visible.
    if (scrollingDown) {
      firstRow = 0;
      rowEnd = visibleRows + 1;
    }

    // When scrolling up, row -1 is drawn so the row moving in from above is visible.
    if (scrollingUp) {
      firstRow = -1;
    }

    for (int row = firstRow; row < rowEnd; row++) {
      // Only the upper bound is checked here; negative indices from row -1 are excluded by the
      // later range check.
      if (firstVisibleRow + row < rowCount) {
        int highlightShift = 0;
        if (!scrollingDown && !scrollingUp) {
          // At rest with scrolling possible, the selected row is shifted by animFrame, and its
          // neighbour on a scrollable side by 10 - animFrame.
          if ((canScrollDown || canScrollUp) && !scrollingDown && !scrollingUp) {
            // At rest only rows 0 to 2 are drawn, whatever visibleRows holds.
            if (row < 0 || row > 2) {
              continue;
            }

            if (selectedRow == row) {
              Resource.draw(graphics, 906, listX, rowsTop + row * rowHeight + 5, 0);
              highlightShift = animFrame;
            }

            if (selectedRow - 1 == row && canScrollUp) {
              Resource.draw(graphics, 906, listX, rowsTop + row * rowHeight + 5, 0);
              highlightShift = 10 - animFrame;
            }

            if (selectedRow + 1 == row && canScrollDown) {
              Resource.draw(graphics, 906, listX, rowsTop + row * rowHeight + 5, 0);
              highlightShift = 10 - animFrame;
            }

            // The y offset is a third of the x shift, so the row slides diagonally; a shift of 10
            // raises it by 3 pixels.
            Resource.draw(graphics, 846, listX - highlightShift, rowsTop + row * rowHeight
                - (highlightShift / 3), 0);
          } else {
            if (row < 0 || row > 2) {
              continue;
            }

            if (selectedRow == row) {
              Resource.draw(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
              highlightShift = 10;
            }

            Resource.draw(graphics, 846, listX - highlightShift, rowsTop + row * rowHeight
                - (highlightShift / 3), 0);
          }
        } else {
          if (selectedRow == row) {
            Resource.draw(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
            // The highlight moves in proportion to the scroll distance; with a row height of 60
            // and scrollPixels of -30, the selected row gets 10 - 5 = 5 and the incoming neighbour
            // gets 5.
            highlightShift = 10 - 10 * Math.abs(scrollPixels) / Resource.findSprite(846).getHeight();
          }

          if (selectedRow + 1 == row && scrollingDown) {
            Resource.draw(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
            highlightShift = 10 * Math.abs(scrollPixels) / Resource.findSprite(846).getHeight();
          }

          if (selectedRow - 1 == row && scrollingUp) {
            Resource.draw(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
            highlightShift = 10 * Math.abs(scrollPixels) / Resource.findSprite(846).getHeight();
          }

          Resource.draw(graphics, 846, listX - highlightShift, rowsTop + row * rowHeight
              + scrollPixels - (highlightShift / 3), 0);
        }

        // This guards elementAt against the negative index of row -1 when firstVisibleRow is 0.
        if (firstVisibleRow + row >= 0 && firstVisibleRow + row <= rowCount - 1) {
          // currentStaff is reused as a scratch field, so after drawing it holds the last drawn
          // row's Actor.
          currentStaff = (Actor) hiredStaff
              .elementAt(firstVisibleRow + row);
          Resource.draw(graphics, currentStaff.portraitId, listX + 12 - highlightShift, rowsTop + 12 + scrollPixels
              + row * rowHeight - (highlightShift / 3), 0);
          // Centres the name sprite within the span from one third of the row width to two
          // thirds of it minus 10.
          int nameX = (Resource.findSprite(846).getWidth() * 2 / 3 - 10 - Resource
              .findSprite(currentStaff.nameImageId).getWidth()) / 2;
          Resource.draw(graphics, currentStaff.nameImageId, listX + Resource.findSprite(846).getWidth() / 3
              + nameX - highlightShift, rowsTop + Resource.findSprite(846).getHeight() / 8 + scrollPixels
              + row * rowHeight - (highlightShift / 3), 0);
          // The three stat lines sit at one third, one half and two thirds of the row height,
          // showing serviceSkill, workSpeed and wage in that order.
          Resource.draw(graphics, 822,
              listX + Resource.findSprite(846).getWidth() / 3 + 10 - highlightShift, rowsTop
                  + Resource.findSprite(846).getHeight() / 3 + scrollPixels + row * rowHeight
                  - (highlightShift / 3), 0);
          drawSpriteRow(graphics, arrowIcons, listX + Resource.findSprite(41).getWidth() + Resource.findSprite(846)
              .getWidth() / 3 + 13 - highlightShift, rowsTop + Resource.findSprite(846).getHeight() / 3
              + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          drawNumber(currentStaff.serviceSkill, graphics, 12, listX + Resource.findSprite(41).getWidth() + Resource
              .findSprite(846).getWidth() / 3 + 16 - highlightShift, rowsTop + Resource.findSprite(846)
              .getHeight() / 3 + 3 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          Resource.draw(graphics, 41,
              listX + Resource.findSprite(846).getWidth() / 3 + 10 - highlightShift, rowsTop
                  + Resource.findSprite(846).getHeight() / 2 + 3 + scrollPixels + row * rowHeight
                  - (highlightShift / 3), 0);
          drawSpriteRow(graphics, arrowIcons, listX + Resource.findSprite(41).getWidth() + Resource.findSprite(846)
              .getWidth() / 3 + 13 - highlightShift, rowsTop + Resource.findSprite(846).getHeight() / 2
              + 3 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          drawNumber(currentStaff.workSpeed, graphics, 12, listX + Resource.findSprite(41).getWidth() + Resource
              .findSprite(846).getWidth() / 3 + 16 - highlightShift, rowsTop + Resource.findSprite(846)
              .getHeight() / 2 + 6 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          Resource.draw(graphics, 845,
              listX + Resource.findSprite(846).getWidth() / 3 + 10 - highlightShift, rowsTop
                  + Resource.findSprite(846).getHeight() * 2 / 3 + 6 + scrollPixels + row * rowHeight
                  - (highlightShift / 3), 0);
          drawSpriteRow(graphics, arrowIcons, listX + Resource.findSprite(41).getWidth() + Resource.findSprite(846)
              .getWidth() / 3 + 13 - highlightShift, rowsTop + Resource.findSprite(846).getHeight() * 2
              / 3 + 6 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          drawNumber(currentStaff.wage, graphics, 12, listX + Resource.findSprite(41).getWidth() + Resource
              .findSprite(846).getWidth() / 3 + 16 - highlightShift, rowsTop + Resource.findSprite(846)
              .getHeight() * 2 / 3 + 9 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
        }
      }
    }

    graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    Resource.draw(graphics, 70, dividerX, topDividerY, 0);
    // The same sprite as the top arrow is drawn with transform 1 at the bottom edge of the rows.
    Resource.draw(graphics, 70, dividerX, bottomDividerY, 1);
    int softKeyX = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 2;
    int softKeyY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight()
        - Resource.findSprite(231).getHeight() / 2;
    int rightKeyX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231)
        .getWidth()) / 2;
    Resource.draw(graphics, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight
        - Resource.findSprite(196).getHeight(), 2);
    Resource.draw(graphics, 200, rightKeyX, softKeyY, 0);
    Resource.draw(graphics, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
    Resource.draw(graphics, 198, softKeyX, softKeyY, 0);
    if (mode == 1) {
      int dialogX = (ImageUtil.screenWidth - 2 * Resource.findSprite(949).getWidth()) / 2;
      int dialogY = (ImageUtil.screenHeight - 2 * Resource.findSprite(949).getHeight()) / 2;
      int rowH = Resource.findSprite(buttonIds[0]).getHeight() + 5;
      int iconStartX = (ImageUtil.screenWidth - 2
          * Resource.findSprite(buttonIds[0]).getWidth() - 8 * Resource
          .findSprite(buttonIds[1]).getWidth()) / 2;
      int iconStartY = (ImageUtil.screenHeight - 3 * rowH) / 2;

      // The dialog is four copies of sprite 949: k / 2 picks the column, k % 2 picks the row, and
      // k is also the transform; e.g. k = 3 is bottom-right.
      for (int k = 0; k < 4; k++) {
        Resource.draw(graphics, 949, k / 2 * Resource.findSprite(949).getWidth() + dialogX,
            k % 2 * Resource.findSprite(949).getHeight() + dialogY, k);
      }

      // With staffType 0, three entries are listed; if staffFloor is 1 the rows show
      // staffMenuLabels[0], [2] and [3], so the table needs at least four entries.
      if (staffType == 0) {
        for (int k = 0; k < 3; k++) {
          int textOffset = (2 * Resource.findSprite(buttonIds[0]).getWidth() + 8
              * Resource.findSprite(buttonIds[1])
              .getWidth() - Resource.findSprite(staffMenuLabels[k]).getWidth()) / 2;
          drawSpriteRow(graphics, buttonIds, iconStartX, iconStartY + k * rowH, 8);
          if (k >= staffFloor) {
            Resource.draw(graphics, staffMenuLabels[k + 1], iconStartX + textOffset, iconStartY + 3
                + k * rowH, 0);
          } else {
            Resource.draw(graphics, staffMenuLabels[k], iconStartX + textOffset, iconStartY + 3
                + k * rowH, 0);
          }
        }
      } else {
        int textOffset = (2 * Resource.findSprite(buttonIds[0]).getWidth() + 8 * Resource
            .findSprite(buttonIds[1])
            .getWidth() - Resource.findSprite(staffMenuLabels[0]).getWidth()) / 2;
        drawSpriteRow(graphics, buttonIds, iconStartX, iconStartY, 8);
        Resource.draw(graphics, staffMenuLabels[0], iconStartX + textOffset, iconStartY + 3, 0);
      }

      // The cursor advances its animation only on frames where the dialog is drawn.
      if (cursor != null) {
        cursor.update();
        cursor.draw(graphics, 0);
      }
    }

    // The footer is drawn after the clip is restored, so it is never cut by the list viewport.
    int footerX = Resource.findSprite(464).getWidth() + 3;
    drawSpriteRow(graphics, footerIds, footerX, 0, 6);
    Resource.draw(graphics, 464, 0, 0, 0);
    drawNumber(coinCount, graphics, 380, footerX + 15, 5, 0);
  }

  /**
   * Index 0 keeps the selection from daySettings.type; any other index enters grid mode with levelMax
   * from getLastSlot and preselects the highest slot, and the byte cast wraps values above 127.
   */
  private void initLevelSelect(int gridMode) {
    if (gridMode == 0) {
      selectMode = 0;
      levelSelection = (byte) daySettings.type;
    } else {
      selectMode = 1;
      levelMax = (short) getLastSlot();
      levelSelection = (byte) levelMax;
    }
  }

  /**
   * Handles input for the level-select screen: taps, swipes, confirm, back, and the keys that step
   * the grid selection with wraparound.
   */
  private void handleLevelSelectInput() {
    if (MainCanvas.isTouchFlag((byte) 1)) {
      if (selectMode == 1) {
        int panelX = 0;
        int panelY = 0;
        int gridX = 0;
        int gridY = 0;
        int tappedCell = 0;
        panelX = (ImageUtil.screenWidth - Resource.findSprite(85).getWidth()) / 2;
        panelY = (ImageUtil.screenHeight - Resource.findSprite(85).getHeight()) / 2;
        gridX = panelX + 17;
        gridY = panelY + 40;
        // Cell size 20 x 24 with 7 columns matches the grid drawn in drawLevelSelect; the count is
        // levelMax + 1 because cell 0 is left empty and levels start at cell 1.
        tappedCell = gridIndexAt(gridX, gridY, 20, 24, 7, 2, levelMax + 1, 2);
        // tapping the already selected cell confirms it
        if (tappedCell == levelSelection && tappedCell != 0) {
          MainCanvas.pressedKeys |= 65536;
        } else if (tappedCell > 0) {
          levelSelection = (byte) tappedCell;
        }
      }

      applyEdgeInput();
      recordTouchStart();
      MainCanvas.resetTouch();
    }

    if (MainCanvas.isTouchFlag((byte) 8)) {
      applySwipe();
    }

    // Either confirm bit either leaves grid mode for state 14, or loads the chosen record and
    // starts it; if loading fails, control returns to the menu with state 1.
    if (MainCanvas.consumeKey(65536) || MainCanvas.consumeKey(131072)) {
      if (selectMode == 0) {
        screenState = 14;
        releaseLevelSelectPanel();
      } else {
        screenState = 19;
        releaseMainMenuImages();
        releaseLevelSelectPanel();
        dialogMode = 2;
        // Stored 0-based; e.g. choosing level 3 sets dayIndex and daySettings.type to 2.
        dayIndex = levelSelection - 1;
        daySettings.type = (byte) (levelSelection - 1);
        // The slot this day starts from; a retry after a loss (handleLoseScreenInput) loads it again.
        daySettings.recordId = levelSelection;
        if (!loadSlot(levelSelection)) {
          level = null;
          dayIndex = 0;
          screenState = 1;
          setMenuMode(0);
          nextScreenName = "menu";
          if (musicOn) {
            playMusic(nextScreenName, -1);
          }
        } else {
          ensureBackground();
          if (level.upperFloors == 1) {
            // The returned sprites are not kept; the lookups are made only for their effect.
            Resource.findSprite(462);
          } else if (level.upperFloors == 2) {
            Resource.findSprite(462);
            Resource.findSprite(465);
          }
        }
      }
    } else if (MainCanvas.consumeKey(262144)) {
      screenState = 1;
      setMenuMode(0);
    } else if (MainCanvas.consumeKey(1) || MainCanvas.consumeKey(8)) {
      if (selectMode == 1) {
        if (levelSelection < levelMax) {
          ++levelSelection;
        } else {
          levelSelection = 1;
        }
      }
    } else if ((MainCanvas.consumeKey(2) || MainCanvas.consumeKey(4)) && selectMode == 1) {
      if (levelSelection > 1) {
        --levelSelection;
      } else {
        levelSelection = (byte) levelMax;
      }
    }

    // Keys are cleared once all branches have been checked, so each press is handled by a single
    // call.
    MainCanvas.clearKeys();
  }

  /**
   * Draws the level-select panel: a tiled background and the full numbered grid in grid mode, or
   * the game scene with only the current level's cell otherwise.
   */
  private void drawLevelSelect(Graphics graphics) {
    int drawX;
    int drawY;
    if (selectMode != 0) {
      // Rounds up so the 36-pixel tiles cover the whole screen; a width of 240 leaves 24 over,
      // giving 7 tiles that cover 252 pixels.
      int tilesAcross = ImageUtil.screenWidth % 36 > 0 ? ImageUtil.screenWidth / 36
          + 1 : ImageUtil.screenWidth / 36;
      int tilesDown = ImageUtil.screenHeight % 36 > 0 ? ImageUtil.screenHeight / 36 + 1
          : ImageUtil.screenHeight / 36;

      for (drawX = 0; drawX < tilesAcross; drawX++) {
        for (drawY = 0; drawY < tilesDown; drawY++) {
          Resource.draw(graphics, StageView.backgroundIds[0], drawX * 36, drawY * 36, 0);
        }
      }

      Resource.draw(graphics, StageView.panelIconIds[0], 0, 0, 0);
    } else {
      renderScene(graphics);
    }

    drawX = (ImageUtil.screenWidth - 2 * Resource.findSprite(56).getWidth()) / 2;
    drawY = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2;
    int boxX = (ImageUtil.screenWidth - Resource.findSprite(85).getWidth()) / 2;
    int boxY = (ImageUtil.screenHeight - Resource.findSprite(85).getHeight()) / 2;
    int innerX = drawX + 20;
    int innerY = drawY + 40;
    int rightX = drawX + Resource.findSprite(85).getWidth() - 50;
    int rightY = innerY;
    drawSpriteGrid(graphics, (short) 56, drawX, drawY);
    Resource.draw(graphics, 85, boxX, boxY, 0);
    drawNumber(2011, graphics, 87, innerX, innerY, 0);
    Resource.draw(graphics, 89, innerX + 48 + 3, innerY, 0);
    drawNumber(2, graphics, 229, rightX, rightY, 0);
    Resource.draw(graphics, 90, rightX + 10, rightY, 0);
    if (selectMode != 0) {
      for (int idx = 0; idx < levelMax; idx++) {
        // Level n sits at column n % 7 and row n / 7, so level 7 starts the second row at column 0
        // and cell 0 stays empty.
        int col = (idx + 1) % 7;
        int rowIdx = (idx + 1) / 7;
        int cellX = boxX + 17 + col * 20;
        int cellY = boxY + 40 + rowIdx * 24;
        if (idx + 1 == levelSelection) {
          Resource.draw(graphics, 457, cellX - 3, cellY - 2, 0);
        } else {
          Resource.draw(graphics, 964, cellX - 3, cellY - 2, 0);
        }

        // two-digit numbers are drawn as a leading 1 followed by the last digit
        if (idx + 1 >= 10) {
          // Two-digit labels are moved 2 pixels left so both digits stay inside the cell
          // background.
          cellX -= 2;
          drawNumber(1, graphics, 24, cellX, cellY, 0);
          drawNumber(idx + 1 - 10, graphics, 24, cellX + 4 + 2, cellY, 0);
        } else {
          drawNumber(idx + 1, graphics, 24, cellX, cellY, 0);
        }
      }
    } else {
      // Outside grid mode only the selected cell is drawn, using the same column and row
      // arithmetic as the full grid.
      int selCol = levelSelection % 7;
      int selRow = levelSelection / 7;
      int selX = boxX + 17 + selCol * 20;
      int selY = boxY + 40 + selRow * 24;
      Resource.draw(graphics, 457, selX - 3, selY - 2, 0);
      if (levelSelection >= 10) {
        drawNumber(1, graphics, 24, selX, selY, 0);
        drawNumber(levelSelection - 10, graphics, 24, selX + 5, selY, 0);
      } else {
        drawNumber(levelSelection, graphics, 24, selX, selY, 0);
      }
    }

    // The single-choice view shows one centred soft-key sprite, while grid mode shows one at each
    // bottom corner.
    if (selectMode == 0) {
      Resource.draw(graphics, 202, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2,
          ImageUtil.screenHeight - Resource.findSprite(202).getHeight(), 0);
    } else {
      Resource.draw(graphics, 202, 0,
          ImageUtil.screenHeight - Resource.findSprite(202).getHeight(), 0);
      Resource.draw(graphics, 200, ImageUtil.screenWidth - Resource.findSprite(202).getWidth(),
          ImageUtil.screenHeight - Resource.findSprite(202).getHeight(), 0);
    }

  }

  /**
   * Releases resource 85, the panel that drawLevelSelect draws and whose size handleLevelSelectInput uses
   * for hit testing.
   */
  private void releaseLevelSelectPanel() {
    Loader.unload(85);
  }

  /**
   * A tap is mapped through applyEdgeInput, and bit 131072 moves to state 10 and stamps
   * startClock.
   */
  private void handleDayGoalInput() {
    if (MainCanvas.isTouchFlag((byte) 1)) {
      applyEdgeInput();
    }

    MainCanvas.resetTouch();
    if (MainCanvas.consumeKey(131072)) {
      screenState = 10;
      startClock = System.currentTimeMillis();
    }

    MainCanvas.clearKeys();
  }

  /**
   * Shows daySettings.targetCoins, the same amount that coinCount must reach in handleResultsInput for a
   * win.
   */
  private void drawDayGoal(Graphics graphics) {
    renderScene(graphics);
    int boxX = (ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2;
    int boxY = (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2;
    int iconX = (ImageUtil.screenWidth - Resource.findSprite(15).getWidth()) / 2;
    int iconY = boxY + Resource.findSprite(15).getHeight() / 2;
    int textX = boxX + 10;
    int textY = iconY + Resource.findSprite(15).getHeight() * 2;
    int arrowX = textX + Resource.findSprite(17).getWidth() + 5;
    Resource.draw(graphics, 16, boxX, boxY, 0);
    Resource.draw(graphics, 15, iconX, iconY, 0);
    Resource.draw(graphics, 17, textX, textY, 0);
    drawSpriteRow(graphics, arrowIcons, arrowX, textY, 2);
    drawNumber(daySettings.targetCoins, graphics, 12, arrowX + 8, textY + 3, 0);
  }

  /**
   * Only bit 65536 advances to state 10; it records startClock just as handleDayGoalInput does.
   */
  private void handleNewGamePromptInput() {
    if (MainCanvas.consumeKey(65536)) {
      screenState = 10;
      startClock = System.currentTimeMillis();
    }

    MainCanvas.clearKeys();
  }

  private void drawNewGamePrompt(Graphics graphics) {
    renderScene(graphics);
    int btnX = (ImageUtil.screenWidth - 2 * Resource.findSprite(81).getWidth()) / 2;
    int btnY = ImageUtil.screenHeight - Resource.findSprite(81).getHeight();
    int iconX = (ImageUtil.screenWidth - Resource.findSprite(menuIds[4]).getWidth()) / 2;
    int iconY = btnY - Resource.findSprite(81).getHeight() / 3;
    drawSpritePair(graphics, (short) 81, btnX, btnY);
    Resource.draw(graphics, menuIds[4], iconX, iconY, 0);
  }

  /**
   * Starts the results phase: restarts the ready timer, sums into wages the wage of every staff member
   * that is not hiredToday, and subtracts that sum from coinCount.
   */
  private void startResults() {
    resultsStage = 0;
    resultsStart = System.currentTimeMillis();
    wages = 0;

    for (int idx = 0; idx < hiredStaff.size(); idx++) {
      currentStaff = (Actor) hiredStaff
          .elementAt(idx);
      // A staff member hired today is skipped once and then cleared, so it counts toward wages from the
      // next call onward.
      if (currentStaff.hiredToday) {
        currentStaff.hiredToday = false;
      } else {
        wages += currentStaff.wage;
      }
    }

    // There is no lower bound here, so coinCount can go negative.
    coinCount -= wages;
    if (groupsArrived <= 0) {
      bonusPercent = 0;
    } else {
      // Integer percentage rounded down; 7 served out of 9 gives 77.
      bonusPercent = groupsServed * 100 / groupsArrived;
    }

    // The else-if opens at most one dialog per call; with gold at 6000 and both flags clear, only
    // entry 2 is set now, and entry 1 waits for a later call.
    if (gold > 5000 && achievementFlags[2] == 0) {
      achievementFlags[2] = 1;
      saveAchievements();
      showDialogWithIcons(2, 16, (short) 1107,
          achievementIds[2]);
      screenState = 25;
    } else if (gold > 500 && achievementFlags[1] == 0) {
      achievementFlags[1] = 1;
      saveAchievements();
      showDialogWithIcons(2, 16, (short) 1107,
          achievementIds[1]);
      screenState = 25;
    }

  }

  private void updateReadyTimer() {
    // The pause ends 3000 ms after resultsStart; a confirm press in handleResultsInput can end it
    // sooner.
    if (resultsStage == 0 && System.currentTimeMillis() - resultsStart >= 3000L) {
      resultsStage = 1;
    }

  }

  /**
   * On confirm, either ends the ready pause or, once it is over, decides the round: a win when
   * coinCount reaches daySettings.targetCoins, otherwise a loss in state 11.
   */
  private void handleResultsInput() {
    if (MainCanvas.isTouchFlag((byte) 1)) {
      applyEdgeInput();
    }

    MainCanvas.resetTouch();
    if (MainCanvas.consumeKey(65536)) {
      if (resultsStage == 0) {
        resultsStage = 1;
      } else {
        releaseResultImages();
        if (coinCount >= daySettings.targetCoins) {
          screenState = 9;
          initWinSprites();
          nextScreenName = "win";
          if (musicOn) {
            playMusic(nextScreenName, -1);
          }

          // With levelList of length 5, dayIndex 0 to 2 saves the next record, 3 returns to the
          // menu and calls setFlag, and 4 sets dialogMode 3.
          if (dayIndex < levelList.length - 2) {
            dialogMode = 1;
            // The next day starts from the slot saved here, so a retry after a loss loads it.
            daySettings.recordId = daySettings.type + 1;
            // If saving fails, control returns to the menu and the day is reset instead of
            // advancing.
            if (!saveSlot(daySettings.type + 1)) {
              screenState = 1;
              setMenuMode(0);
              dayIndex = 0;
              resetDay();
            } else if (daySettings.type != 0) {
              ++dayIndex;
            } else if (daySettings.type == 0 && achievementFlags[0] == 0) {
              achievementFlags[0] = 1;
              saveAchievements();
              showDialogWithIcons(2, 9, (short) 1107,
                  achievementIds[0]);
              screenState = 25;
            }
          } else if (dayIndex == levelList.length - 2) {
            screenState = 1;
            setMenuMode(0);
            dayIndex = 0;
            resetDay();
            dayIndex = 0;
            setFlag(endlessDayFlag);
            // The completion achievement is awarded only once; its dialog then replaces the menu
            // state with 25.
            if (achievementFlags[9] == 0) {
              achievementFlags[9] = 1;
              saveAchievements();
              showDialogWithIcons(2, 1, (short) 1107,
                  achievementIds[9]);
              screenState = 25;
            }
          } else if (dayIndex == levelList.length - 1) {
            dialogMode = 3;
          }
        } else {
          screenState = 11;
          releaseMainMenuImages();
          nextScreenName = "lose";
          if (musicOn) {
            playMusic(nextScreenName, -1);
          }
        }
      }
    }

    MainCanvas.clearKeys();
  }

    /*
     * Drives one game screen through several modes: an animated intro sequence, a title view, an
     * end-of-round results panel and an options menu, each with its own draw, update, input and
     * release methods. The screen keeps shared progress in static fields (screenState, coinCount, wages,
     * gold, achievementFlags), so any instance or caller sees the same values. Input handlers read
     * keys and touch from MainCanvas, change screenState or sequenceStep, and set nextScreenName to "menu"
     * or "game". Draw methods read the same fields on later frames. Intro objects made by initCartoon
     * must exist until unloadCartoon drops them, because updateCartoon and drawCartoon use them
     * without null checks in most steps.
     */
    /**
     * Each mode's sprites, timers and cursor live in instance fields, and the handlers below read and
     * write them on successive frames.
     */
    // The fields this screen uses; notes on some of them follow.
    /*
     * random:
     * One generator is shared by the intro setup and the red flash in drawCartoon, so both draw
     * from the same sequence of values.
     */
    /*
     * buttonIds:
     * Two pieces of each option row: drawMainMenu centers the row assuming one width of the first
     * and ten widths of the second, and the cursor step is the first piece's height.
     */
    /*
     * alternateIconIds:
     * Entry ids for the two-button menu in setMenuMode mode 0. The same value is drawn as an image
     * and passed to dispatchCommand when confirmed.
     */
    /*
     * level:
     * Built by initCartoon for the intro halls and set to null by unloadCartoon and by a failed
     * record load in handleLoseScreenInput.
     */
    /*
     * daySettings:
     * Supplies recordId for the confirm path of handleLoseScreenInput and targetCoins for the results
     * panel and its rating.
     */
    /*
     * dialogMode:
     * Set to -1 when a record load fails and to 2 when a game starts, in handleLoseScreenInput.
     */
    /*
     * achievementFlags:
     * A slot holds 0 until its achievement is granted. Slot 7 is set to 1 at most once in
     * handleLoseScreenInput, then saved.
     */
    /*
     * resultsStage:
     * Picks the layout in drawResults: 0 draws two centered images, 1 draws the results panel.
     */
    /*
     * bonusPercent:
     * Compared against 90 and 60 to pick the rating image, and drawn as the first number of the
     * results panel.
     */
    /*
     * background:
     * Made once by ensureBackground and tiled over the grid by drawLoseScreen. While it is null the
     * tiling is skipped.
     */
    /*
     * tickCount:
     * Counts confirm presses in handleLoseScreenInput. A value above 3 allows achievement slot 7 to be
     * granted.
     */
    /*
     * flashOn:
     * Flips each time an intro letter finishes. While true, step 1 of drawCartoon fills the
     * screen with one of two colors chosen at random each frame.
     */
    /*
     * stateStart:
     * Time, from System.currentTimeMillis, when the current intro step or fade began. Every timed
     * step measures elapsed time from here and resets it when advancing.
     */
    /*
     * fadeFull, fadeMid, fadeLow:
     * Three tinted tiles built from the values 75, 50 and 25. The fades step through full, mid,
     * low and then none, 200 ms apart.
     */
    /*
     * fadeCurrent:
     * Tile currently laid over the intro by drawCartoon, or null for no overlay.
     */
    /*
     * stepDelay:
     * Extra wait added to the step 2 fade and the only wait in steps 5 and 7. The constructor sets
     * it to 3000; nothing changes it.
     */
    /*
     * sequenceStep:
     * Intro step from 0 to 7. updateCartoon advances it and drawCartoon uses it to choose what
     * to draw.
     */
    /*
     * menuMode:
     * 0 shows one entry at a time between two animated buttons. 1 shows a vertical list with a
     * moving cursor sprite.
     */
    /*
     * activeIds:
     * Points at one of the shared static id arrays, never a copy, so writing through it would
     * change the static table.
     */
    /*
     * cursorIndex:
     * Index into activeIds. setMenuMode resets it to 0, and handleMainMenuInput wraps it within
     * 0..activeIds.length-1.
     */
    /*
     * sliderStep:
     * Vertical distance between list rows in mode 1, equal to the height of buttonIds[0]. The
     * cursor moves by this amount per step.
     */
    /*
     * nextScreenName:
     * Set to "menu" or "game" whenever a handler leaves this screen, and printed through playMusic
     * only when musicOn is true.
     */

    /**
     * The background scene is drawn first so both layouts sit on top of it. Any resultsStage value other
     * than 0 or 1 draws only the scene.
     */
    private void drawResults(final Graphics graphics) {
        this.renderScene(graphics);
        switch (this.resultsStage) {
            case 0:
                Resource.draw(graphics, 47, (ImageUtil.screenWidth - Resource.findSprite(47).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(47).getHeight()) / 2, 0);
                Resource.draw(graphics, 46, (ImageUtil.screenWidth - Resource.findSprite(46).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(46).getHeight()) / 2, 0);
                break;

            case 1:
                // x and y center a block twice the size of sprite 94. The header 93 sits a third
                // of its own height below that top edge.
                final int x = (ImageUtil.screenWidth - 2 * Resource.findSprite(94).getWidth()) / 2;
                final int y = (ImageUtil.screenHeight - 2 * Resource.findSprite(94).getHeight()) / 2;
                final int headerX = (ImageUtil.screenWidth - Resource.findSprite(93).getWidth()) / 2;
                final int headerY = y + Resource.findSprite(93).getHeight() / 3;
                // Rows start 10 px inside the panel and are spaced by the header height plus 2.
                // Each row's value is placed right of the first hint image, so all rows share that
                // image's width.
                final int rowX = x + 10;
                final int firstRowY = headerY + Resource.findSprite(93).getHeight() + 10;
                final int rowStep = Resource.findSprite(93).getHeight() + 2;
                this.drawSpriteGrid(graphics, (short)94, x, y);
                Resource.draw(graphics, 93, headerX, headerY, 0);
                for (int i = 0; i < GameScreen.hintIds.length; ++i) {
                    Resource.draw(graphics, GameScreen.hintIds[i], rowX, firstRowY + i * rowStep, 0);
                }
                // Values in row order: bonusPercent, coinCount + wages, wages, coinCount,
                // targetCoins, gold. Each number sits 5 px right of its arrow row and 5 px lower
                // than the row's top.
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 3, 1);
                drawNumber(this.bonusPercent, graphics, 74, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, firstRowY + 5, 0);
                // Draws an 11 by 11 cell cut from column 92 of resource 74's image, 28 px right of
                // where the percentage number starts.
                Resource.drawRegion(graphics, Resource.findSprite(74).getImage(), 92, 0, 11, 11, 0, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 38, firstRowY + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 3 + 1 * rowStep, 1);
                drawNumber(GameScreen.coinCount + GameScreen.wages, graphics, 74, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, firstRowY + 1 * rowStep + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 3 + 2 * rowStep, 1);
                drawNumber(GameScreen.wages, graphics, 74, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, firstRowY + 2 * rowStep + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 3 + 3 * rowStep, 1);
                drawNumber(GameScreen.coinCount, graphics, 74, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, firstRowY + 3 * rowStep + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 3 + 4 * rowStep, 1);
                drawNumber(this.daySettings.targetCoins, graphics, 74, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, firstRowY + 4 * rowStep + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 3 + 5 * rowStep, 1);
                drawNumber(GameScreen.gold, graphics, 74, rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, firstRowY + 5 * rowStep + 5, 0);
                // Rating image chosen from the target and the percentage
                if (GameScreen.coinCount < this.daySettings.targetCoins) {
                    Resource.draw(graphics, GameScreen.arrowIds[0], rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 6 * rowStep, 0);
                    break;
                }
                if (this.bonusPercent > 90) {
                    Resource.draw(graphics, GameScreen.arrowIds[3], rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 6 * rowStep, 0);
                    break;
                }
                if (this.bonusPercent > 60) {
                    Resource.draw(graphics, GameScreen.arrowIds[2], rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 6 * rowStep, 0);
                    break;
                }
                Resource.draw(graphics, GameScreen.arrowIds[1], rowX + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, firstRowY + 6 * rowStep, 0);
                break;
        }
    }

    /**
     * Called when the results screen (state 16) is confirmed, whether the day was won or lost.
     */
    private void releaseResultImages() {
        Loader.unloadImage(46);
        Loader.unloadImage(47);
        Loader.unloadImage(826);
        Loader.unloadImage(827);
    }

    private void ensureBackground() {
        // Built only on first use, so repeated calls keep the same panel.
        if (this.background == null) {
            this.background = ImageUtil.createTintedPanel(50, Grid.cellWidth, Grid.cellHeight, 2);
        }
    }

    private void handleLoseScreenInput() {
        // Touch flag 1 is turned into edge input before the keys are read, so a touch can feed the
        // key checks below in the same frame. The touch state is then reset so it is handled once.
        if (MainCanvas.isTouchFlag((byte)1)) {
            this.applyEdgeInput();
        }
        MainCanvas.resetTouch();
        // Confirm path. resetDay runs before any branch, so the day is reset whether the
        // next step is a command, a return to the menu or a new game.
        if (MainCanvas.consumeKey(131072)) {
            this.resetDay();
            ++this.tickCount;
            // A recordId of 0 means no record to load: command 138 is dispatched and only the
            // overlay is released, so this screen's state is left unchanged.
            if (this.daySettings.recordId == 0) {
                this.dispatchCommand(138);
                this.releaseLoseScreenImage();
            }
            else if (!this.loadSlot(this.daySettings.recordId)) {
                this.releaseLoseScreenImage();
                this.stopMusic();
                this.level = null;
                GameScreen.dayIndex = 0;
                GameScreen.screenState = 1;
                this.setMenuMode(0);
                GameScreen.dialogMode = -1;
                GameScreen.dayIndex = 0;
                this.nextScreenName = "menu";
                if (GameScreen.musicOn) {
                    playMusic(this.nextScreenName, -1);
                }
            }
            else {
                // State 19 is set before initShopMenu runs. It is then replaced by 25 when the
                // achievement dialog is shown, so that dialog comes before play.
                GameScreen.screenState = 19;
                this.initShopMenu();
                this.releaseLoseScreenImage();
                // On the fourth or a later successful confirm, slot 7 is granted once. The flag is
                // set before saveAchievements so the saved copy already includes it.
                if (this.tickCount > 3 && GameScreen.achievementFlags[7] == 0) {
                    GameScreen.achievementFlags[7] = 1;
                    this.saveAchievements();
                    this.showDialogWithIcons(2, 19, (short)1107, GameScreen.achievementIds[7]);
                    GameScreen.screenState = 25;
                }
                GameScreen.dialogMode = 2;
                // resetDay cleared dayIndex; as in the continue path (handleLevelSelectInput), slot
                // n starts levelList[n - 1], so the lost day is played again.
                GameScreen.dayIndex = this.daySettings.recordId - 1;
                this.nextScreenName = "game";
                if (GameScreen.musicOn) {
                    playMusic(this.nextScreenName, -1);
                }
            }
        }
        else if (MainCanvas.consumeKey(262144)) {
            GameScreen.screenState = 1;
            this.resetDay();
            this.stopMusic();
            this.setMenuMode(0);
            GameScreen.dayIndex = 0;
            this.nextScreenName = "menu";
            if (GameScreen.musicOn) {
                playMusic(this.nextScreenName, -1);
            }
        }
        // Runs on every path, after the single key branch that was taken.
        MainCanvas.clearKeys();
    }

    private void drawLoseScreen(final Graphics graphics) {
        this.renderScene(graphics);
        if (this.background != null) {
            // Covers Grid.columns by Grid.rows tiles, each the size of one grid cell.
            for (int i = 0; i < Grid.columns; ++i) {
                for (int j = 0; j < Grid.rows; ++j) {
                    graphics.drawImage(this.background, i * Grid.cellWidth, j * Grid.cellHeight, 0);
                }
            }
        }
        // n spaces sprite 458 from the left edge by a fifth of the width difference between
        // sprites 196 and 202. labelY raises the bottom row by 196's height plus half of 231's height.
        final int leftLabelX = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 5;
        final int labelY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
        // rightLabelX places sprite 200 left of the right edge by half the combined width of sprites 196
        // and 231.
        final int rightLabelX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        Resource.draw(graphics, 460, (ImageUtil.screenWidth - Resource.findSprite(460).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(460).getHeight()) / 2, 0);
        // The same image 196 is drawn in both bottom corners: flush right with draw flag 2, and
        // flush left with flag 0.
        Resource.draw(graphics, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
        Resource.draw(graphics, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
        Resource.draw(graphics, 458, leftLabelX, labelY, 0);
        Resource.draw(graphics, 200, rightLabelX, labelY, 0);
    }

    private void releaseLoseScreenImage() {
        Loader.unloadImage(460);
    }

    private void initCartoon() {
        // Restarts the intro at step 0. The fade panels are rebuilt, so calling this again
        // replaces any earlier ones.
        this.sequenceStep = 0;
        this.fadeFull = ImageUtil.createTintedPanel(75, Grid.cellWidth, Grid.cellHeight, 2);
        this.fadeMid = ImageUtil.createTintedPanel(50, Grid.cellWidth, Grid.cellHeight, 2);
        this.fadeLow = ImageUtil.createTintedPanel(25, Grid.cellWidth, Grid.cellHeight, 2);
        (this.level = new StageView()).backgroundLevel = 3;
        this.level.panelLevel = 3;
        this.level.smallTableLevel = 3;
        this.level.largeTableLevel = 3;
        (this.introTitle = new Sprite(Resource.findAnimation(1085), -50, ImageUtil.screenHeight * 3 / 4, -1)).playSequence(0, -1);
        this.introTitle.velocityX = 100;
        this.introTitle.velocityY = 0;
        this.introTitle.anchor = 0;
        // The subtitle is parked on its first frame with anchor -1, so it is neither updated nor
        // shown as started until the title reaches frame 11.
        this.introSubtitle = new Sprite(Resource.findAnimation(1077), ImageUtil.screenWidth / 2, ImageUtil.screenHeight * 3 / 4, -1);
        this.introSubtitle.setSequenceFrame(0, 0);
        this.introSubtitle.anchor = -1;
        this.letterSprites = new Sprite[7];
        for (int i = 0; i < this.letterSprites.length; ++i) {
            // Each letter gets a random position: x is W/8 plus nextBounded(3W/4), and y is H/2
            // plus nextBounded(3H/5). For a 240-wide screen x starts at 30 with a bound of 180.
            final int letterX = ImageUtil.screenWidth / 8 + this.random.nextBounded(ImageUtil.screenWidth * 3 / 4);
            final int letterY = ImageUtil.screenHeight / 2 + this.random.nextBounded(ImageUtil.screenHeight * 3 / 5);
            this.letterSprites[i] = new Sprite(Resource.findAnimation(1083), letterX, letterY, -1);
            final int letterSequence = this.random.nextBounded(2);
            this.letterSprites[i].playSequence(letterSequence, 0);
            this.letterSprites[i].anchor = -1;
        }
        // Only the first letter starts active. The rest stay at anchor -1 until updateCartoon
        // starts them one after another.
        this.letterSprites[0].anchor = 0;
        (this.introFourSeatTables = new Table[6])[0] = new Table();
        this.introFourSeatTables[0].slot = Grid.slotsA[0];
        this.introFourSeatTables[0].imageId = 590;
        this.introFourSeatTables[0].capacity = 4;
        this.introFourSeatTables[0].seatCount = 4;
        this.introFourSeatTables[0].seatImageIds = new short[4];
        for (int seat = 0; seat < 4; ++seat) {
            this.introFourSeatTables[0].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introFourSeatTables[0].buildSprite();
        this.introFourSeatTables[0].layoutSeats();
        this.introFourSeatTables[0].drawState = 1;
        this.introFourSeatTables[1] = new Table();
        this.introFourSeatTables[1].slot = Grid.slotsA[1];
        this.introFourSeatTables[1].imageId = 590;
        this.introFourSeatTables[1].capacity = 4;
        this.introFourSeatTables[1].seatCount = 4;
        this.introFourSeatTables[1].seatImageIds = new short[4];
        for (int seat = 0; seat < 4; ++seat) {
            this.introFourSeatTables[1].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introFourSeatTables[1].buildSprite();
        this.introFourSeatTables[1].layoutSeats();
        this.introFourSeatTables[1].drawState = 1;
        this.introFourSeatTables[2] = new Table();
        this.introFourSeatTables[2].slot = Grid.slotsA[2];
        this.introFourSeatTables[2].imageId = 590;
        this.introFourSeatTables[2].capacity = 4;
        this.introFourSeatTables[2].seatCount = 4;
        this.introFourSeatTables[2].seatImageIds = new short[4];
        for (int seat = 0; seat < 4; ++seat) {
            this.introFourSeatTables[2].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introFourSeatTables[2].buildSprite();
        this.introFourSeatTables[2].layoutSeats();
        this.introFourSeatTables[2].drawState = 1;
        this.introFourSeatTables[3] = new Table();
        this.introFourSeatTables[3].slot = Grid.slotsA[3];
        this.introFourSeatTables[3].imageId = 590;
        this.introFourSeatTables[3].capacity = 4;
        this.introFourSeatTables[3].seatCount = 4;
        this.introFourSeatTables[3].seatImageIds = new short[4];
        for (int seat = 0; seat < 4; ++seat) {
            this.introFourSeatTables[3].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introFourSeatTables[3].buildSprite();
        this.introFourSeatTables[3].layoutSeats();
        this.introFourSeatTables[3].drawState = 1;
        this.introFourSeatTables[4] = new Table();
        this.introFourSeatTables[4].slot = Grid.slotsA[4];
        this.introFourSeatTables[4].imageId = 590;
        this.introFourSeatTables[4].capacity = 4;
        this.introFourSeatTables[4].seatCount = 4;
        this.introFourSeatTables[4].seatImageIds = new short[4];
        for (int seat = 0; seat < 4; ++seat) {
            this.introFourSeatTables[4].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introFourSeatTables[4].buildSprite();
        this.introFourSeatTables[4].layoutSeats();
        this.introFourSeatTables[4].drawState = 1;
        this.introFourSeatTables[5] = new Table();
        this.introFourSeatTables[5].slot = Grid.slotsA[5];
        this.introFourSeatTables[5].imageId = 590;
        this.introFourSeatTables[5].capacity = 4;
        this.introFourSeatTables[5].seatCount = 4;
        this.introFourSeatTables[5].seatImageIds = new short[4];
        for (int seat = 0; seat < 4; ++seat) {
            this.introFourSeatTables[5].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introFourSeatTables[5].buildSprite();
        this.introFourSeatTables[5].layoutSeats();
        this.introFourSeatTables[5].drawState = 1;
        (this.introSixSeatTables = new Table[3])[0] = new Table();
        this.introSixSeatTables[0].slot = Grid.slotsB[0];
        this.introSixSeatTables[0].imageId = 594;
        this.introSixSeatTables[0].capacity = 6;
        this.introSixSeatTables[0].seatCount = 6;
        this.introSixSeatTables[0].seatImageIds = new short[6];
        for (int seat = 0; seat < 6; ++seat) {
            this.introSixSeatTables[0].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introSixSeatTables[0].buildSprite();
        this.introSixSeatTables[0].layoutSeats();
        this.introSixSeatTables[0].drawState = 1;
        this.introSixSeatTables[1] = new Table();
        this.introSixSeatTables[1].slot = Grid.slotsB[1];
        this.introSixSeatTables[1].imageId = 594;
        this.introSixSeatTables[1].capacity = 6;
        this.introSixSeatTables[1].seatCount = 6;
        this.introSixSeatTables[1].seatImageIds = new short[6];
        for (int seat = 0; seat < 6; ++seat) {
            this.introSixSeatTables[1].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introSixSeatTables[1].buildSprite();
        this.introSixSeatTables[1].layoutSeats();
        this.introSixSeatTables[1].drawState = 1;
        this.introSixSeatTables[2] = new Table();
        this.introSixSeatTables[2].slot = Grid.slotsB[2];
        this.introSixSeatTables[2].imageId = 594;
        this.introSixSeatTables[2].capacity = 6;
        this.introSixSeatTables[2].seatCount = 6;
        this.introSixSeatTables[2].seatImageIds = new short[6];
        for (int seat = 0; seat < 6; ++seat) {
            this.introSixSeatTables[2].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introSixSeatTables[2].buildSprite();
        this.introSixSeatTables[2].layoutSeats();
        this.introSixSeatTables[2].drawState = 1;
        (this.introEightSeatTables = new Table[2])[0] = new Table();
        this.introEightSeatTables[0].slot = Grid.slotsC[0];
        this.introEightSeatTables[0].imageId = 593;
        this.introEightSeatTables[0].capacity = 8;
        this.introEightSeatTables[0].drawState = 1;
        this.introEightSeatTables[0].seatCount = 8;
        this.introEightSeatTables[0].seatImageIds = new short[8];
        for (int seat = 0; seat < 8; ++seat) {
            this.introEightSeatTables[0].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introEightSeatTables[0].buildSprite();
        this.introEightSeatTables[0].layoutSeats();
        this.introEightSeatTables[1] = new Table();
        this.introEightSeatTables[1].slot = Grid.slotsC[1];
        this.introEightSeatTables[1].imageId = 593;
        this.introEightSeatTables[1].capacity = 8;
        this.introEightSeatTables[1].drawState = 1;
        this.introEightSeatTables[1].seatCount = 8;
        this.introEightSeatTables[1].seatImageIds = new short[8];
        for (int seat = 0; seat < 8; ++seat) {
            this.introEightSeatTables[1].seatImageIds[seat] = this.palette[this.random.nextBounded(4)];
        }
        this.introEightSeatTables[1].buildSprite();
        this.introEightSeatTables[1].layoutSeats();
        this.dataPanels = new Sprite[3];
        for (int panel = 0; panel < this.dataPanels.length; ++panel) {
            // Panel i takes its position from cookSpots row 3 - i, so rows 3, 2 and 1 are used
            // and cookSpots needs at least four rows.
            this.dataPanels[panel] = new Sprite(Resource.findAnimation(781), GameScreen.cookSpots[3 - panel][0], GameScreen.cookSpots[3 - panel][1], -1);
            this.dataPanels[panel].playSequence(0, -1);
        }
        this.buttonSprites = new Sprite[3];
        final int[] buttonAnimationIds = { 894, 782, 778 };
        // Fixed pixel positions for the step 2 layout. updateCartoon moves these same three
        // sprites to new fixed positions for steps 3 and 4.
        final int[][] buttonPositions = { { 65, 140 }, { 127, 273 }, { 52, 230 } };
        for (int button = 0; button < this.buttonSprites.length; ++button) {
            this.buttonSprites[button] = new Sprite(Resource.findAnimation(buttonAnimationIds[button]), buttonPositions[button][0], buttonPositions[button][1], -1);
        }
        // Each sprite is set to a starting sequence and frame. Steps 2 and 3 of updateCartoon
        // change these again.
        this.buttonSprites[0].setSequenceFrame(0, 0);
        this.buttonSprites[1].setSequenceFrame(1, 0);
        this.buttonSprites[2].setSequenceFrame(5, 1);
    }

    private void handleCartoonInput() {
        // Same touch handling as the results screen: a touch becomes edge input, then the touch
        // state is reset.
        if (MainCanvas.isTouchFlag((byte)1)) {
            this.applyEdgeInput();
        }
        MainCanvas.resetTouch();
        // Skipping the intro releases its resources at once and returns to state 1 with menu mode
        // 0.
        if (MainCanvas.consumeKey(262144)) {
            GameScreen.screenState = 1;
            this.setMenuMode(0);
            this.unloadCartoon();
            this.nextScreenName = "menu";
            if (GameScreen.musicOn) {
                playMusic(this.nextScreenName, -1);
            }
        }
        MainCanvas.clearKeys();
    }

    private void updateCartoon() {
        switch (this.sequenceStep) {
            // Title phases are held in its anchor field: 0 while sliding right, 1 while its second
            // sequence plays.
            case 0: {
                if (this.introTitle != null) {
                    this.introTitle.update();
                    if (this.introTitle.anchor == 0) {
                        // Stops the slide once x reaches a quarter of the screen width. On a
                        // 240-wide screen that is x 60.
                        if (this.introTitle.x >= ImageUtil.screenWidth / 4) {
                            this.introTitle.velocityX = 0;
                            this.introTitle.anchor = 1;
                            this.introTitle.playSequence(1, 0);
                        }
                    }
                    else if (this.introTitle.anchor == 1) {
                        // Frame 11 of the title starts the subtitle. The check runs each tick, so
                        // the subtitle's sequence restarts on every tick the title spends on frame
                        // 11.
                        if (this.introTitle.frame == 11) {
                            this.introSubtitle.playSequence(0, 0);
                            this.introSubtitle.anchor = 0;
                        }
                        // After the title's sequence ends it stays on frame 13 of sequence 1.
                        if (!this.introTitle.playing) {
                            this.introTitle.setSequenceFrame(1, 13);
                        }
                    }
                }
                if (this.introSubtitle != null && this.introSubtitle.anchor == 0) {
                    this.introSubtitle.update();
                    // When the subtitle ends, both intro sprites have their animation's update
                    // called and are then dropped. Step 1 does not use either of them.
                    if (!this.introSubtitle.playing) {
                        ++this.sequenceStep;
                        this.introTitle.animation.releaseImages();
                        this.introTitle = null;
                        this.introSubtitle.animation.releaseImages();
                        this.introSubtitle = null;
                        break;
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 1: {
                if (this.letterSprites != null) {
                    for (int i = 0; i < this.letterSprites.length; ++i) {
                        // A letter at anchor 0 is updated until its sequence ends. It then becomes
                        // anchor 1 and is no longer updated, and flashOn flips.
                        if (this.letterSprites[i].anchor == 0) {
                            this.letterSprites[i].update();
                            if (!this.letterSprites[i].playing) {
                                this.letterSprites[i].anchor = 1;
                                this.flashOn = !this.flashOn;
                                // When the last letter ends, the first hall step begins:
                                // transition 0 starts, the full fade tile is shown, the flash
                                // stops and the step timer restarts.
                                if (i == this.letterSprites.length - 1) {
                                    this.sequenceStep = 2;
                                    startTransition((byte) 0, false);
                                    this.fadeCurrent = this.fadeFull;
                                    this.flashOn = false;
                                    this.stateStart = System.currentTimeMillis();
                                }
                            }
                        }
                        // Each sprite starts once the previous one has reached its third frame
                        if (this.letterSprites[i].anchor == -1 && i >= 1 && this.letterSprites[i - 1].frame >= 2) {
                            this.letterSprites[i].anchor = 0;
                        }
                    }
                    break;
                }
                else {
                    break;
                }
            }
            case 2: {
                // After stepDelay + 2000 ms the buttons move to the step 3 layout and the full
                // fade is shown again. stateStart is reset first, so the checks below see almost
                // zero time on that tick.
                if (System.currentTimeMillis() - this.stateStart >= this.stepDelay + 2000) {
                    ++this.sequenceStep;
                    this.stateStart = System.currentTimeMillis();
                    final int[][] buttonPositions = { { 98, 77 }, { 127, 273 }, { 70, 202 } };
                    for (int i = 0; i < this.buttonSprites.length; ++i) {
                        this.buttonSprites[i].x = buttonPositions[i][0];
                        this.buttonSprites[i].y = buttonPositions[i][1];
                    }
                    this.buttonSprites[0].setSequenceFrame(1, 0);
                    this.fadeCurrent = this.fadeFull;
                }
                // Fade in from dark over 600 ms
                if (System.currentTimeMillis() - this.stateStart >= this.stepDelay + 600) {
                    this.fadeCurrent = null;
                    break;
                }
                if (System.currentTimeMillis() - this.stateStart >= this.stepDelay + 400) {
                    this.fadeCurrent = this.fadeLow;
                    break;
                }
                if (System.currentTimeMillis() - this.stateStart >= this.stepDelay + 200) {
                    this.fadeCurrent = this.fadeMid;
                    break;
                }
                break;
            }
            case 3: {
                // Same pattern as step 2, with a fixed 3000 ms hold and no stepDelay offset. It
                // moves the buttons to the large-hall layout and changes the frames of buttons 0
                // and 2.
                if (System.currentTimeMillis() - this.stateStart >= 3000L) {
                    ++this.sequenceStep;
                    this.stateStart = System.currentTimeMillis();
                    final int[][] buttonPositions = { { 103, 185 }, { 66, 235 }, { 30, 130 } };
                    for (int j = 0; j < this.buttonSprites.length; ++j) {
                        this.buttonSprites[j].x = buttonPositions[j][0];
                        this.buttonSprites[j].y = buttonPositions[j][1];
                    }
                    this.buttonSprites[0].setSequenceFrame(3, 2);
                    this.buttonSprites[2].setSequenceFrame(0, 0);
                    this.fadeCurrent = this.fadeFull;
                }
                if (System.currentTimeMillis() - this.stateStart >= 600L) {
                    this.fadeCurrent = null;
                    break;
                }
                if (System.currentTimeMillis() - this.stateStart >= 400L) {
                    this.fadeCurrent = this.fadeLow;
                    break;
                }
                if (System.currentTimeMillis() - this.stateStart >= 200L) {
                    this.fadeCurrent = this.fadeMid;
                    break;
                }
                break;
            }
            case 4: {
                // After 3000 ms a type 1 transition begins and the step timer restarts. The fade
                // checks below then measure from the new start.
                if (System.currentTimeMillis() - this.stateStart >= 3000L) {
                    ++this.sequenceStep;
                    this.stateStart = System.currentTimeMillis();
                    startTransition((byte) 1, true);
                }
                if (System.currentTimeMillis() - this.stateStart >= 600L) {
                    this.fadeCurrent = null;
                    break;
                }
                if (System.currentTimeMillis() - this.stateStart >= 400L) {
                    this.fadeCurrent = this.fadeLow;
                    break;
                }
                if (System.currentTimeMillis() - this.stateStart >= 200L) {
                    this.fadeCurrent = this.fadeMid;
                    break;
                }
                break;
            }
            case 5: {
                // There is no break at the end of this case, so control always continues into step
                // 6's check. Right after advancing, stateStart is fresh, so the 3000 ms test fails
                // on that tick.
                if (System.currentTimeMillis() - this.stateStart >= this.stepDelay) {
                    ++this.sequenceStep;
                    this.stateStart = System.currentTimeMillis();
                }
            }
            case 6:
                if (System.currentTimeMillis() - this.stateStart >= 3000L) {
                    ++this.sequenceStep;
                    this.stateStart = System.currentTimeMillis();
                    // Return leaves at once after starting the final transition, skipping the
                    // break.
                    startTransition((byte) 0, true);
                    return;
                }
                break;

            case 7: {
                // Waits stepDelay for the final transition, then hands over to the menu and
                // releases all intro resources.
                if (System.currentTimeMillis() - this.stateStart >= this.stepDelay) {
                    GameScreen.screenState = 1;
                    this.setMenuMode(0);
                    this.unloadCartoon();
                    this.nextScreenName = "menu";
                    if (GameScreen.musicOn) {
                        playMusic(this.nextScreenName, -1);
                    }
                    break;
                }
                break;
            }
        }
    }

    private void drawCartoon(final Graphics graphics) {
        switch (this.sequenceStep) {
            case 0:
                // Step 0 clears the screen to a fixed fill color before drawing the title and
                // subtitle, because there is no hall behind them yet.
                graphics.setColor(1114112);
                graphics.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
                if (this.introTitle != null) {
                    this.introTitle.draw(graphics, 0);
                }
                if (this.introSubtitle != null) {
                    this.introSubtitle.draw(graphics, 0);
                    break;
                }
                break;

            case 1:
                if (this.flashOn) {
                    // A new random value each frame picks between two fill colors, so the screen
                    // flickers while flashOn is true.
                    if (this.random.nextBounded(2) == 0) {
                        graphics.setColor(8912896);
                    }
                    else {
                        graphics.setColor(4456448);
                    }
                }
                else {
                    graphics.setColor(0);
                }
                graphics.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
                if (this.letterSprites != null) {
                    for (int i = 0; i < this.letterSprites.length; ++i) {
                        // Only letters at anchor 0 are drawn. A letter vanishes once it finishes
                        // and is set to anchor 1.
                        if (this.letterSprites[i].anchor == 0) {
                            this.letterSprites[i].draw(graphics, 0);
                        }
                    }
                    break;
                }
                break;

            case 2:
                // drawTransitionFrame is called only in steps 2, 5 and 7, the steps that follow a
                // startTransition call.
                this.level.paint(graphics);
                for (int table = 0; table < this.introFourSeatTables.length; ++table) {
                    this.introFourSeatTables[table].sprite.draw(graphics, 0);
                    this.introFourSeatTables[table].drawSeats(graphics);
                }
                for (int panel = 0; panel < this.dataPanels.length; ++panel) {
                    this.dataPanels[panel].draw(graphics, 0);
                }
                for (int button = 0; button < this.buttonSprites.length; ++button) {
                    this.buttonSprites[button].draw(graphics, 0);
                }
                drawTransitionFrame(graphics);
                break;

            case 3:
                this.level.paintHeader(graphics);
                for (int table = 0; table < this.introSixSeatTables.length; ++table) {
                    this.introSixSeatTables[table].sprite.draw(graphics, 0);
                    this.introSixSeatTables[table].drawSeats(graphics);
                }
                for (int button = 0; button < this.buttonSprites.length; ++button) {
                    this.buttonSprites[button].draw(graphics, 0);
                }
                break;

            case 4:
                this.level.paintFooter(graphics);
                for (int table = 0; table < this.introEightSeatTables.length; ++table) {
                    this.introEightSeatTables[table].sprite.draw(graphics, 0);
                    this.introEightSeatTables[table].drawSeats(graphics);
                }
                for (int button = 0; button < this.buttonSprites.length; ++button) {
                    this.buttonSprites[button].draw(graphics, 0);
                }
                break;

            case 5: {
                this.level.paintFooter(graphics);
                for (int table = 0; table < this.introEightSeatTables.length; ++table) {
                    this.introEightSeatTables[table].sprite.draw(graphics, 0);
                    this.introEightSeatTables[table].drawSeats(graphics);
                }
                for (int button = 0; button < this.buttonSprites.length; ++button) {
                    this.buttonSprites[button].draw(graphics, 0);
                }
                drawTransitionFrame(graphics);
                break;
            }
            case 6:
                // Steps 6 and 7 show only image 1084 centered. Step 7 adds the transition frame on
                // top.
                Resource.draw(graphics, 1084, (ImageUtil.screenWidth - Resource.findSprite(1084).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1084).getHeight()) / 2, 0);
                break;

            case 7: {
                Resource.draw(graphics, 1084, (ImageUtil.screenWidth - Resource.findSprite(1084).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1084).getHeight()) / 2, 0);
                drawTransitionFrame(graphics);
                break;
            }
        }
        // Tile the fade overlay over the whole screen
        if (this.fadeCurrent != null) {
            for (int column = 0; column < ImageUtil.screenWidth / Grid.cellWidth + 1; ++column) {
                for (int row = 0; row < ImageUtil.screenHeight / Grid.cellHeight + 1; ++row) {
                    graphics.drawImage(this.fadeCurrent, column * Grid.cellWidth, row * Grid.cellHeight, 0);
                }
            }
        }
        // Image 349 is drawn last in every step, pinned to the bottom-right corner above any fade.
        Resource.draw(graphics, 349, ImageUtil.screenWidth - Resource.findSprite(349).getWidth(), ImageUtil.screenHeight - Resource.findSprite(349).getHeight(), 0);
    }

    private void unloadCartoon() {
        // Loader.reset runs before the unloads. The fields are then set to null so their objects
        // can be collected. After this, updateCartoon and drawCartoon must not run until
        // initCartoon builds the objects again.
        Loader.reset();
        Loader.unload(1084);
        Loader.unload(1043);
        Loader.unload(1037);
        Loader.unload(1038);
        Loader.unload(1039);
        Loader.unload(1040);
        Loader.unload(1041);
        Loader.unload(1042);
        Loader.unload(1080);
        Loader.unload(1090);
        this.introFourSeatTables = null;
        this.introSixSeatTables = null;
        this.introEightSeatTables = null;
        this.buttonSprites = null;
        this.introTitle = null;
        this.introSubtitle = null;
        this.letterSprites = null;
        this.level = null;
        this.fadeFull = null;
        this.fadeMid = null;
        this.fadeLow = null;
    }

    private void setMenuMode(final int mode) {
        this.menuMode = (byte)mode;
        // Mode 0 uses the eight-entry list with two animated buttons. They sit outside the
        // double-width panel 81, offset by the width of sprite 38. With W 240, panel 81 width 80
        // and sprite 38 width 10, they sit at x 30 and 210. They are placed three fifths of panel
        // 81's height above the screen bottom.
        if (this.menuMode == 0) {
            this.activeIds = GameScreen.alternateIconIds;
            final int leftButtonX = (ImageUtil.screenWidth - 2 * Resource.findSprite(81).getWidth()) / 2 - Resource.findSprite(38).getWidth();
            final int rightButtonX = (ImageUtil.screenWidth + 2 * Resource.findSprite(81).getWidth()) / 2 + Resource.findSprite(38).getWidth();
            final int buttonY = ImageUtil.screenHeight - Resource.findSprite(81).getHeight() * 3 / 5;
            this.optionButtons = new Sprite[2];
            this.optionButtons[0] = new Sprite(Resource.findAnimation(212), leftButtonX, buttonY, -1);
            this.optionButtons[1] = new Sprite(Resource.findAnimation(212), rightButtonX, buttonY, -1);
            this.optionButtons[0].playSequence(0, -1);
            this.optionButtons[1].playSequence(0, -1);
        }
        else {
            // The cursor is created only once and kept across mode changes. Its y is reset below
            // on every entry so it starts on the first row.
            if (this.cursor == null) {
                this.cursor = new Sprite(Resource.findAnimation(820), ImageUtil.screenWidth / 2 - 4, ImageUtil.screenHeight * 2 / 5 + Resource.findSprite(GameScreen.buttonIds[0]).getHeight() / 2, -1);
                this.cursor.playSequence(0, -1);
            }
            this.cursor.y = ImageUtil.screenHeight * 2 / 5 + Resource.findSprite(GameScreen.buttonIds[0]).getHeight() / 2;
            this.sliderStep = Resource.findSprite(GameScreen.buttonIds[0]).getHeight();
            this.activeIds = GameScreen.cursorIds;
        }
        // Every mode change starts the selection at the first entry.
        this.cursorIndex = 0;
    }

    private void updateMainMenu() {
        if (this.menuMode == 0) {
            // Only the sprites of the current mode are animated. Mode 0 checks the buttons for
            // null and mode 1 checks the cursor.
            if (this.optionButtons != null) {
                this.optionButtons[0].update();
                this.optionButtons[1].update();
            }
        }
        else if (this.menuMode == 1 && this.cursor != null) {
            this.cursor.update();
        }
    }

    private void handleMainMenuInput() {
        // Either confirm key sends the selected id to dispatchCommand. Because || stops at the
        // first true check, a press of key 65536 leaves key 131072 for clearKeys at the end.
        if (MainCanvas.consumeKey(65536) || MainCanvas.consumeKey(131072)) {
            this.dispatchCommand(this.activeIds[this.cursorIndex]);
        }
        else if (MainCanvas.consumeKey(262144)) {
            // Back works only in list mode: it sets state 10 and calls resumePause. In mode 0 the
            // key is consumed and nothing else happens.
            if (this.menuMode == 1) {
                GameScreen.screenState = 10;
                this.resumePause();
            }
        }
        else if (MainCanvas.consumeKey(1) || MainCanvas.consumeKey(4)) {
            // Move up, wrapping to the last entry
            if (this.cursorIndex == 0) {
                this.cursorIndex = (byte)(this.activeIds.length - 1);
                if (this.menuMode == 1) {
                    this.cursor.y += (this.activeIds.length - 1) * this.sliderStep;
                }
            }
            else {
                --this.cursorIndex;
                if (this.menuMode == 1) {
                    this.cursor.y -= this.sliderStep;
                }
            }
        }
        else if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(8)) {
            // Move down, wrapping to the first entry
            if (this.cursorIndex == this.activeIds.length - 1) {
                this.cursorIndex = 0;
                if (this.menuMode == 1) {
                    this.cursor.y = ImageUtil.screenHeight * 2 / 5 + Resource.findSprite(GameScreen.buttonIds[0]).getHeight() / 2;
                }
            }
            else {
                ++this.cursorIndex;
                if (this.menuMode == 1) {
                    this.cursor.y += this.sliderStep;
                }
            }
        }
        MainCanvas.clearKeys();
    }

    private void drawMainMenu(final Graphics graphics) {
        if (this.menuMode == 0) {
            final int backdropX = (ImageUtil.screenWidth - Resource.findSprite(194).getWidth()) / 2;
            final int backdropY = (ImageUtil.screenHeight - Resource.findSprite(194).getHeight()) / 2;
            final int panelX = (ImageUtil.screenWidth - 2 * Resource.findSprite(81).getWidth()) / 2;
            final int panelY = ImageUtil.screenHeight - Resource.findSprite(81).getHeight();
            // The current entry is centered using the width of alternateIconIds[0], so every entry
            // is placed as if it had that width. It sits one seventh of panel 81's height below
            // the panel's top.
            final int entryX = (ImageUtil.screenWidth - Resource.findSprite(GameScreen.alternateIconIds[0]).getWidth()) / 2;
            final int entryY = panelY + Resource.findSprite(81).getHeight() / 7;
            Resource.draw(graphics, 194, backdropX, backdropY, 0);
            this.drawSpritePair(graphics, (short)81, panelX, panelY);
            Resource.draw(graphics, this.activeIds[this.cursorIndex], entryX, entryY, 0);
            if (this.optionButtons != null) {
                this.optionButtons[0].draw(graphics, 2);
                this.optionButtons[1].draw(graphics, 0);
            }
        }
        else if (this.menuMode == 1) {
            this.renderScene(graphics);
            final int listPanelX = (ImageUtil.screenWidth - 2 * Resource.findSprite(42).getWidth()) / 2;
            final int listPanelY = (ImageUtil.screenHeight - Resource.findSprite(42).getHeight()) / 2;
            // Each row centers a span of two widths of buttonIds[0] plus ten widths of
            // buttonIds[1], matching the count of 10 passed to drawSpriteRow.
            final int rowX = (ImageUtil.screenWidth - 2 * Resource.findSprite(GameScreen.buttonIds[0]).getWidth() - 10 * Resource.findSprite(GameScreen.buttonIds[1]).getWidth()) / 2;
            final int firstRowY = ImageUtil.screenHeight * 2 / 5;
            final int labelX = (ImageUtil.screenWidth - Resource.findSprite(this.activeIds[0]).getWidth()) / 2;
            // Labels are centered using the first label's width. Each is lowered by half the
            // height difference between a row piece and that label, so it sits vertically centered
            // in its row.
            final int spareHeight = Resource.findSprite(GameScreen.buttonIds[0]).getHeight() - Resource.findSprite(this.activeIds[0]).getHeight();
            this.drawSpritePair(graphics, (short)42, listPanelX, listPanelY);
            for (int i = 0; i < this.activeIds.length; ++i) {
                this.drawSpriteRow(graphics, GameScreen.buttonIds, rowX, firstRowY + i * this.sliderStep, 10);
                Resource.draw(graphics, this.activeIds[i], labelX, firstRowY + spareHeight / 2 + i * this.sliderStep, 0);
            }
            // In mode 1 the cursor is drawn without a null check, so setMenuMode(1) must have
            // created it first.
            this.cursor.draw(graphics, 0);
        }
    }

    /**
     * Called when the menu is left for a game (commands 137 and 138, the level grid) and when a
     * day is lost.
     */
    private void releaseMainMenuImages() {
        // Releases the options panel image 194 together with image 51.
        Loader.unloadImage(194);
        Loader.unloadImage(51);
    }

    /*
     * Runs one restaurant round plus the menu and dialog flow around it, all sharing static round counters
     * and instance scratch fields. Menu commands go through dispatchCommand, which sets screenState
     * and calls the screen-specific setters. initDay builds the stage, staff, tables and dish lists
     * on first use, and resetDay tears them down so the next initDay rebuilds them. Each tick,
     * updateDay drives spawnCustomerGroups, which spawns copies of the templates in daySettings.templates
     * into four slots, and then checks whether the round has ended. markPause and resumePause shift
     * the round clock around a pause, and the showDialog methods store what drawDialog and
     * handleDialogAnswer later paint and answer.
     */
    // The fields these methods use; notes on them follow, each under the field's name.
    // screenState:
    /**
     * Current screen; dispatchCommand, updateDay and spawnCustomerGroups set it, and handleDialogAnswer
     * restores it from dialogReturnState when a dialog is answered.
     */
    // random:
    /**
     * Used by spawnCustomerGroups both for the spawn chance roll and for the weighted size roll.
     */
    // focusIndex:
    /**
     * Set to 1 by command 136 and to 10 by command 172, both of which open screen 4.
     */
    // arrowIcons:
    /**
     * Drawn beside the numbers in dialog types 3 and 4.
     */
    // level:
    /**
     * Stays null until initDay runs, and resetDay sets it back to null; while it is null,
     * the next initDay rebuilds the staff, tables and dish lists.
     */
    // currentGroup, groupTemplate, currentStaff, currentTable, currentDish:
    /**
     * currentGroup, groupTemplate, currentStaff, currentTable and currentDish are scratch cursors reused by
     * the loops below, so each keeps whatever element the last loop touched unless a method clears
     * it.
     */
    // startClock:
    /**
     * Start of the round clock in milliseconds; resumePause moves it forward by the pause length
     * so that paused time is not counted against duration.
     */
    // dayIndex:
    /**
     * Command 137 sets it to the last index of levelList, and resetDay sets it back to 0.
     */
    // levelList:
    /**
     * Command 137 reads only its length.
     */
    // groupsArrived:
    /**
     * Counts every customer group spawned by spawnCustomerGroups; initDay zeroes it together with
     * groupsServed.
     */
    // tables:
    /**
     * Refers to the same Vector as level.tables, so the removeAllElements in resetDay
     * empties the stage view's list as well.
     */
    // menuDishes:
    /**
     * Maps id to category-1 items whose cost is 0; sortDishes fills it.
     */
    // researchDishes:
    /**
     * Holds every other item, in the reverse of the order the registry enumerated them.
     */
    // firstFloorWaiterSpots, cookSpots:
    /**
     * firstFloorWaiterSpots gives the position of a waiter by its index in firstFloorWaiters, and cookSpots gives it by
     * its index in cooks.
     */
    // queueSpots, upperFloorQueueSpots:
    /**
     * Per-slot positions for spawned groups: queueSpots is used while currentFloor is 0 and upperFloorQueueSpots
     * otherwise, so each needs at least four rows.
     */
    // slotBusy:
    /**
     * One flag per waiting slot. A slot is busy while a group keyed by that slot index sits in
     * waitingGroups, and it is freed when the round times out or resetDay runs.
     */
    // achieved, hintDone:
    /**
     * achieved[0] is set by the first spawn of a type 0 round; hintDone[0] blocks the hint menu
     * that spawnCustomerGroups opens for groupSize-5-or-higher spawns.
     */
    // pauseStart:
    /**
     * pauseStart holds the pause time, or -1 when no pause is pending; resumePause briefly reuses
     * it to hold the pause length.
     */
    // cmdState, cmdDirty:
    /**
     * spawnCustomerGroups sets cmdState[0] to 1 and raises cmdDirty only once when the round time runs
     * out, because it checks cmdState[0] == 0 first.
     */
    // musicOn:
    /**
     * When true, every screen switch that names nextScreenName also passes that name to playMusic.
     */
    // tutorialFlag, endlessDayFlag, floorHintFlag: the save-flag keys that commands 137 and 138 test and set.
    // itemCounterKeys:
    /**
     * itemCounterKeys[4] is the counter id whose value decides staff overlays in placeStartingStaff and the
     * serviceSkill bonus in addItemBonusToStaff.
     */


    /**
     * Maps a menu command id to the next screenState and that screen's setup call; ids not listed
     * do nothing. Commands 134 and 169 both open screen 5 in mode 0 and differ only in the second
     * setTextPage argument, 1 versus 10.
     */
    private void dispatchCommand(int cmd) {
            int lastSlot;
        switch (cmd) {
            case 134:
                screenState = 5;
                setTextPage(0, 1);
                break;
            case 167:
                screenState = 7;
                setTextPage(1, 1);
                break;
            case 168:
                screenState = 6;
                setTextPage(2, 1);
                break;
            case 169:
                screenState = 5;
                setTextPage(0, 10);
                break;
            case 135:
                screenState = 13;
                break;
            case 139:
                // The slot lookup only gates the switch: any value of -1 or more moves to screen
                // 17, and lower values leave the screen unchanged.
                lastSlot = getLastSlot();
                if (lastSlot >= -1) {
                    screenState = 17;
                    initLevelSelect(1);
                    nextScreenName = "game";
                    if (musicOn) {
                        playMusic(nextScreenName, -1);
                    }
                }
                break;
            case 136:
                screenState = 4;
                focusIndex = 1;
                break;
            case 137:
                // If the endlessDayFlag is set, the game starts at the last entry of levelList.
                // Otherwise a one-button dialog shows icon 989 and returns to screen 1 when
                // answered.
                if (isFlagSet(endlessDayFlag)) {
                    screenState = 3;
                    pickRandomTip();
                    dayIndex = levelList.length - 1;
                    dialogMode = 3;
                    daySettings.stage = 0;
                    nextScreenName = "game";
                    if (musicOn) {
                        playMusic(nextScreenName, -1);
                    }
                    // Runs after nextScreenName is set, so the target's music starts before
                    // the assets are released.
                    releaseMainMenuImages();
                } else {
                    screenState = 25;
                    showDialog(1, 1, (short) 989);
                }
                break;
            case 138:
                screenState = 3;
                pickRandomTip();
                // Command 138 starts a fresh game: it sets both level flags and autoStart, which
                // lets spawnCustomerGroups open the group-size hint later.
                setFlag(tutorialFlag);
                setFlag(floorHintFlag);
                autoStart = true;
                // A new game has no saved day for a retry to load.
                daySettings.recordId = 0;
                dialogMode = 0;
                nextScreenName = "game";
                if (musicOn) {
                    playMusic(nextScreenName, -1);
                }
                releaseMainMenuImages();
                break;
            // Commands 127, 128 and 129 all open screen 18 and differ only in shop type 0, 1 or 2.
            case 127:
                screenState = 18;
                setShopType(0);
                break;
            case 128:
                screenState = 18;
                setShopType(1);
                break;
            case 129:
                screenState = 18;
                setShopType(2);
                break;
            case 171:
                screenState = 23;
                resetStaffList();
                break;
            case 170:
                screenState = 22;
                resetAchievementReel();
                break;
            case 172:
                screenState = 4;
                focusIndex = 10;
                break;
            case 173:
                screenState = 10;
                resumePause();
                break;
            case 175:
                screenState = 21;
                resetDishResearch();
                break;
            case 174:
                // Command 174 opens the two-button dialog with icon 204; confirming it runs the
                // full reset in handleDialogAnswer.
                screenState = 25;
                showDialog(0, 1, (short) 204);
                break;
            default:
                break;
        }
    }


    /**
     * Can be called more than once: the HUD, the stage and the buttons are each built only when
     * missing. The coin bonus and the round counters, however, are applied on every call.
     */
    private void initDay() {
        if (hudPanel == null) {
            hudPanel = new Sprite(Resource.findAnimation(815), 20, ImageUtil.screenHeight - 15, -1);
            hudPanel.playSequence(0, -1);
        }
        if (level == null) {
            level = new StageView();
            tables = level.tables;
            // openStartingTables runs before the button check below, so the level 1 it sets for daySettings
            // type 18 already leads this call to create the next and back buttons.
            placeStartingStaff();
            openStartingTables();
            sortDishes();
        }
        if (level.upperFloors >= 1 && nextButton == null && backButton == null) {
            nextButton = new Sprite(Resource.findAnimation(1017), 50, ImageUtil.screenHeight - 30, -1);
            nextButton.playSequence(0, -1);
            backButton = new Sprite(Resource.findAnimation(994), ImageUtil.screenWidth - 50, Grid.cellHeight * 3 / 2, -1);
            backButton.playSequence(0, -1);
        }
        // Adds daySettings.startCoins to coinCount for types 0 and 1 on every call, since coinCount is
        // reset only by resetDay.
        if (daySettings.type == 1 || daySettings.type == 0) {
            coinCount += daySettings.startCoins;
        }
        if (daySettings.type == 0) {
            preloadTutorialSprites();
        }
        // A round lasts 360000 ms, which is 6 minutes; updateDay and spawnCustomerGroups both compare
        // the elapsed time against it.
        duration = 360000L;
        currentFloor = 0;
        drawQueue.clear();
        coinsEarned = 0;
        groupsArrived = 0;
        groupsServed = 0;
        // findSprite is called only for its loading side effect, and the returned sprites are
        // discarded.
        preloadDaySprites();
    }

    private void preloadDaySprites() {
        Resource.findSprite(250);
        Resource.findSprite(327);
        Resource.findSprite(247);
        Resource.findSprite(248);
        Resource.findSprite(249);
        Resource.findSprite(324);
    }

    private void preloadTutorialSprites() {
        Resource.findSprite(776);
        Resource.findSprite(810);
    }

    /**
     * Raises every staff member's serviceSkill by 4, but only while the itemCounterKeys[4] counter is
     * non-zero; a zero counter returns before the loop.
     */
    private void addItemBonusToStaff() {
        if (getValue(itemCounterKeys[4]) == 0) {
            return;
        }
        Enumeration staff = staffRoster.humans.elements();
        for (; staff.hasMoreElements(); ) {
            currentStaff = (Actor) staff.nextElement();
            currentStaff.serviceSkill += 4;
        }
    }

    /**
     * Puts the staff member with key 13 into firstFloorWaiters and the one with key 12 into cooks; both
     * keys must exist in staffRoster.humans. Each is also added to hiredStaff.
     */
    private void placeStartingStaff() {
        currentStaff = (Actor) staffRoster.humans.get(new Short(Short.parseShort("13")));
        // The list size is read before the add, so it is this waiter's index; with an empty firstFloorWaiters,
        // spotIndex is 0 and the position is firstFloorWaiterSpots[0].
        currentStaff.spotIndex = (byte) firstFloorWaiters.size();
        currentStaff.hired = true;
        currentStaff.floor = 1;
        currentStaff.taskStep = 0;
        currentStaff.position = firstFloorWaiterSpots[firstFloorWaiters.size()];
        currentStaff.createSprite();
        currentStaff.body.anchor = 0;
        currentStaff.body.playSequence(0, -1);
        // The overlay copies the body's position and sequence, and it is built only when the
        // counter is exactly 1.
        if (getValue(itemCounterKeys[4]) == 1) {
            currentStaff.overlay = new Sprite(Resource.findAnimation(77), currentStaff.body.x, currentStaff.body.y, -1);
            currentStaff.overlay.playSequence(currentStaff.body.sequence, -1);
        }
        firstFloorWaiters.addElement(currentStaff);
        hiredStaff.addElement(currentStaff);
        // Clears the scratch field so the next lookup starts clean.
        currentStaff = null;
        currentStaff = (Actor) staffRoster.humans.get(new Short(Short.parseShort("12")));
        // Same placement as the first waiter, but floor is not assigned for this one.
        currentStaff.spotIndex = (byte) cooks.size();
        currentStaff.hired = true;
        currentStaff.taskStep = 0;
        currentStaff.position = cookSpots[cooks.size()];
        currentStaff.createSprite();
        currentStaff.body.anchor = 0;
        currentStaff.body.playSequence(0, -1);
        if (getValue(itemCounterKeys[4]) == 1) {
            currentStaff.overlay = new Sprite(Resource.findAnimation(77), currentStaff.body.x, currentStaff.body.y, -1);
            currentStaff.overlay.playSequence(currentStaff.body.sequence, -1);
        }
        cooks.addElement(currentStaff);
        hiredStaff.addElement(currentStaff);
        currentStaff = null;
    }

    /**
     * Activates tables 0 to 2. Tables 0 and 1 get capacity 2 from tile row 0, and table 2 gets capacity
     * 4 from row 1; the column of each is the stage smallTableLevel.
     */
    private void openStartingTables() {
        int i = 0;
        for (; i < 3; i++) {
            currentTable = (Table) tables.elementAt(i);
            currentTable.active = true;
            if (i < 2) {
                currentTable.capacity = 2;
                currentTable.imageId = StageView.tableImageIds[0][level.smallTableLevel];
            } else {
                currentTable.capacity = 4;
                currentTable.imageId = StageView.tableImageIds[1][level.smallTableLevel];
            }
            currentTable.buildSprite();
            currentTable.sprite.anchor = 0;
        }
        // Type 18 also opens table 6 with a row 2 tile chosen by stage largeTableLevel instead of smallTableLevel, and
        // moves it up and left by a quarter cell.
        if (daySettings.type == 18) {
            level.upperFloors = 1;
            currentTable = (Table) tables.elementAt(6);
            currentTable.active = true;
            currentTable.imageId = StageView.tableImageIds[2][level.largeTableLevel];
            currentTable.buildSprite();
            currentTable.sprite.anchor = 0;
            currentTable.sprite.x -= Grid.cellWidth / 4;
            currentTable.sprite.y -= Grid.cellHeight / 4;
        }
    }

    /**
     * Splits the item registry into two groups. Category-1 items with a cost of 0 go into menuDishes,
     * where a duplicate id replaces the earlier entry; every other item is put at the front of
     * researchDishes. As a result, items enumerated A, B, C end up in researchDishes as C, B, A.
     */
    private void sortDishes() {
        Enumeration dishes = itemRegistry.foods.elements();
        for (; dishes.hasMoreElements(); ) {
            currentDish = (Attributes) dishes.nextElement();
            if (currentDish.category == 1) {
                if (currentDish.cost == 0) {
                    menuDishes.put(new Short(currentDish.id), currentDish);
                } else if (researchDishes.isEmpty()) {
                    researchDishes.addElement(currentDish);
                } else {
                    researchDishes.insertElementAt(currentDish, 0);
                }
            } else if (researchDishes.isEmpty()) {
                researchDishes.addElement(currentDish);
            } else {
                researchDishes.insertElementAt(currentDish, 0);
            }
        }
    }

    /**
     * Moves every waiting group, and its first patience figure if present, up by one cell;
     * scrollWaitingGroupsDown undoes this exactly.
     */
    private void scrollWaitingGroupsUp() {
        Enumeration waiting = waitingGroups.elements();
        while (waiting.hasMoreElements()) {
            currentGroup = (Actor2) waiting.nextElement();
            currentGroup.mainFigure.y -= Grid.cellHeight;
            if (currentGroup.patienceFigures[0] != null) {
                currentGroup.patienceFigures[0].y -= Grid.cellHeight;
            }
        }
    }

    private void scrollWaitingGroupsDown() {
        Enumeration waiting = waitingGroups.elements();
        for (; waiting.hasMoreElements(); ) {
            currentGroup = (Actor2) waiting.nextElement();
            currentGroup.mainFigure.y += Grid.cellHeight;
            if (currentGroup.patienceFigures[0] != null) {
                currentGroup.patienceFigures[0].y += Grid.cellHeight;
            }
        }
    }

    /**
     * Returns the round to its pre-initDay state by clearing the lists, maps, counters and slot
     * flags. initDay must have run first, because tables is dereferenced here.
     */
    private void resetDay() {
        level = null;
        currentStaff = null;
        currentGroup = null;
        currentTable = null;
        tables.removeAllElements();
        groupTemplate = null;
        currentDish = null;
        cooks.removeAllElements();
        firstFloorWaiters.removeAllElements();
        secondFloorWaiters.removeAllElements();
        thirdFloorWaiters.removeAllElements();
        seatedGroups.clear();
        waitingGroups.clear();
        hiredStaff.removeAllElements();
        menuDishes.clear();
        researchDishes.removeAllElements();
        pendingTasks.clear();
        events.removeAllElements();
        // Also strips the staff members' placement, so placeStartingStaff can place them again.
        resetStaff();
        pendingEvent = null;
        currentTask = null;
        tutorialSpawns = 0;
        currentFloor = 0;
        coinCount = 0;
        coinsEarned = 0;
        wages = 0;
        gold = 0;
        dayIndex = 0;
        int i = 0;
        for (; i < slotBusy.length; i++) {
            slotBusy[i] = false;
        }
    }

    private void stopMusic() {
        Loader.stopAll();
    }

    /**
     * Marks every staff member as unplaced: floor, homeTile and cookStart become -1, and position,
     * task and order become null.
     */
    private void resetStaff() {
        Enumeration staff = staffRoster.humans.elements();
        for (; staff.hasMoreElements(); ) {
            currentStaff = (Actor) staff.nextElement();
            currentStaff.hired = false;
            currentStaff.task = null;
            currentStaff.order = null;
            currentStaff.cookStart = -1L;
            currentStaff.floor = -1;
            currentStaff.homeTile = -1;
            currentStaff.position = null;
            currentStaff.hiredToday = false;
        }
    }

    /**
     * Per-tick round driver. It updates the restaurant and spawns first, then checks for the early end
     * of a type 0 round, and then checks for the timeout.
     */
    private void updateDay() {
        updateRestaurant();
        spawnCustomerGroups();
        // A type 0 round ends early once two spawns have happened (tutorialSpawns 2) and both group maps
        // are empty; tutorialStep is then set to 4.
        if (daySettings.type == 0 && tutorialSpawns >= 2 && seatedGroups.isEmpty() && waitingGroups.isEmpty()) {
            screenState = 24;
            setMessageType(0);
            tutorialStep = 4;
        }
        // After the timeout, the result screen 16 appears only once seatedGroups is empty. Until
        // then the clock reads 0:00 on every tick.
        if (System.currentTimeMillis() - startClock >= duration) {
            if (seatedGroups.isEmpty()) {
                screenState = 16;
                startResults();
            }
            minutesLeft = 0;
            secondsLeft = 0;
            return;
        }
        // With 125400 ms left, remaining / 1000 gives 125 s, so secondsLeft is 5 and minutesLeft is
        // 2, which reads as 2:05.
        long remaining = duration - (System.currentTimeMillis() - startClock);
        // seconds part and minutes part of the remaining round time
        secondsLeft = (int)((remaining / 1000L) % 60L);
        minutesLeft = (int)((remaining / 1000L) / 60L);
    }

    /**
     * Must be paired with a later resumePause, which consumes this timestamp.
     */
    public final void markPause() {
        pauseStart = System.currentTimeMillis();
    }

    /**
     * A pause from 10000 to 13000 ms adds 3000 ms to startClock and to every spawn timer that is
     * not negative, so the round time and the spawn intervals skip the pause. Resetting pauseStart
     * to -1 makes a second call do nothing.
     */
    public final void resumePause() {
        if (pauseStart == -1L) return;
        pauseNow = System.currentTimeMillis();
        pauseStart = pauseNow - pauseStart;
        startClock += pauseStart;
        Enumeration customerTypes = daySettings.templates.elements();
        while (customerTypes.hasMoreElements()) {
            groupTemplate = (Actor2) customerTypes.nextElement();
            if (groupTemplate.lastSpawnTime >= 0L) {
                groupTemplate.lastSpawnTime = groupTemplate.lastSpawnTime + pauseStart;
            }
        }
        pauseStart = -1L;
    }

    /**
     * returnState becomes the screen that handleDialogAnswer returns to. For icons 204 and 987, the zones
     * are the left and right halves of sprite 16 centred on screen; with a width of 240 and a
     * sprite width of 200, the x values are 20 and 120, each 100 wide. Every other icon gets a
     * single zone covering the whole sprite, and the other pairs are passed as -1.
     */
    public final void showDialog(int mode, int returnState, short icon) {
        dialogReturnState = returnState;
        dialogIcon = icon;
        dialogType = (byte) mode;
        if (icon == 204 || icon == 987) {
            setZones((ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite(16).getWidth()) / 2 - Resource.findSprite(16).getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, Resource.findSprite(16).getWidth() / 2, Resource.findSprite(16).getHeight());
        } else {
            setZones(-1, -1, (ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, Resource.findSprite(16).getWidth(), Resource.findSprite(16).getHeight());
        }
    }

    /**
     * Uses the single whole-sprite zone layout and also stores a second icon for dialog type 2.
     */
    public final void showDialogWithIcons(int mode, int returnState, short iconA, short iconB) {
        dialogReturnState = returnState;
        dialogIcon = iconA;
        dialogIconAlt = iconB;
        dialogType = (byte) mode;
        setZones(-1, -1, (ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, Resource.findSprite(16).getWidth(), Resource.findSprite(16).getHeight());
    }

    /**
     * Uses the two half zones and stores the number that dialog type 3 draws.
     */
    public final void showDialogWithValue(int mode, int returnState, short iconA, short iconB, int value) {
        dialogReturnState = returnState;
        dialogIcon = iconA;
        dialogIconAlt = iconB;
        dialogValueA = value;
        dialogType = (byte) mode;
        setZones((ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite(16).getWidth()) / 2 - Resource.findSprite(16).getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, Resource.findSprite(16).getWidth() / 2, Resource.findSprite(16).getHeight());
    }

    /**
     * Uses the two half zones and stores the two numbers that dialog type 4 draws.
     */
    public final void showDialogWithValues(int mode, int returnState, short iconA, short iconB, int valueA, int valueB) {
        dialogReturnState = returnState;
        dialogIcon = iconA;
        dialogIconAlt = iconB;
        dialogValueA = valueA;
        dialogValueB = valueB;
        dialogType = (byte) mode;
        setZones((ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite(16).getWidth()) / 2 - Resource.findSprite(16).getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, Resource.findSprite(16).getWidth() / 2, Resource.findSprite(16).getHeight());
    }

    /**
     * Answers the open dialog. Key 65536 or 131072 confirms it and key 262144 cancels it; both
     * return to dialogReturnState.
     */
    public final void handleDialogAnswer() {
        // Zone input is applied before the key checks below, so it takes effect in this same call.
        if (MainCanvas.isTouchFlag((byte) 1)) {
            applyZoneInput();
        }
        MainCanvas.resetTouch();
        int confirmed = 0;
        if (MainCanvas.consumeKey(65536) || MainCanvas.consumeKey(131072)) {
            screenState = dialogReturnState;
            dialogIconAlt = -1;
            confirmed = 1;
            // Confirming dialog 204 abandons the round entirely: the restaurant, music and round data
            // are reset and the main menu screen 1 is shown.
            if (dialogIcon == 204) {
                resetDay();
                stopMusic();
                resetTutorial();
                resetHints();
                screenState = 1;
                setMenuMode(0);
                nextScreenName = "menu";
                if (musicOn) {
                    playMusic(nextScreenName, -1);
                }
            }
        } else if (MainCanvas.consumeKey(262144)) {
            screenState = dialogReturnState;
            confirmShown = false;
            dismissAsked = false;
        }
        // 0x20000 equals 131072, so after a confirmed 987, type 3 or type 4 dialog, one confirm
        // key is pressed again for the screen being returned to.
        MainCanvas.clearKeys();
        if (dialogIcon == 987 || dialogType == 3 || dialogType == 4) {
            if (confirmed != 0) {
                MainCanvas.pressedKeys |= 0x20000;
            }
        }
    }

    /**
     * Paints the screen the dialog will return to, then the dialog on top of it. dialogReturnState 10, 16
     * and 9 show the restaurant scene, and unlisted ids fall back to the options menu.
     */
    public final void drawDialog(Graphics graphics) {
        if (dialogReturnState == 10 || dialogReturnState == 16 || dialogReturnState == 9) {
            renderScene(graphics);
        } else if (dialogReturnState == 21) {
            drawDishResearch(graphics);
        } else if (dialogReturnState == 18) {
            drawShopList(graphics);
        } else if (dialogReturnState == 23) {
            drawStaffList(graphics);
        } else if (dialogReturnState == 1) {
            drawMainMenu(graphics);
        } else if (dialogReturnState == 3) {
            drawShopMenu(graphics);
        } else if (dialogReturnState == 19 && dialogIconAlt == achievementIds[7]) {
            drawLoseScreen(graphics);
        } else {
            drawShopMenu(graphics);
        }
        Resource.draw(graphics, 1119, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2 + 5, 0);
        Resource.draw(graphics, 1119, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 33, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2 + 5, 0);
        drawSpritePair(graphics, (short) 1097, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2);
        // Type 2 places the second icon this far below the first; type 3 places its number row
        // this far down.
        int iconHeight = Resource.findSprite(dialogIcon).getHeight();
        // Types 0 to 2 draw one or two centred icons. Types 3 and 4 draw icons with arrow sprites
        // and dialogArg values beside them. Any other type draws only the frame.
        switch (dialogType) {
            case 0:
                Resource.draw(graphics, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(dialogIcon).getHeight()) / 2, 0);
                break;
            case 1:
                Resource.draw(graphics, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                break;
            case 2:
                Resource.draw(graphics, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                Resource.draw(graphics, dialogIconAlt, (ImageUtil.screenWidth - Resource.findSprite(dialogIconAlt).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 10 + iconHeight, 0);
                break;
            case 3:
                Resource.draw(graphics, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2 + 10, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                Resource.draw(graphics, dialogIconAlt, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5 + iconHeight, 0);
                drawSpriteRow(graphics, arrowIcons, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 8, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 10 + iconHeight, 1);
                drawNumber(dialogValueA, graphics, 12, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 12, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 13 + iconHeight, 0);
                break;
            case 4:
                Resource.draw(graphics, dialogIcon, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                Resource.draw(graphics, dialogIconAlt, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5 + Resource.findSprite(dialogIconAlt).getHeight(), 0);
                drawSpriteRow(graphics, arrowIcons, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIcon).getWidth() + 8, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 8, 1);
                drawNumber(dialogValueA, graphics, 12, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIcon).getWidth() + 15, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 12, 0);
                drawSpriteRow(graphics, arrowIcons, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 8, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 10 + Resource.findSprite(dialogIconAlt).getHeight(), 1);
                drawNumber(dialogValueB, graphics, 12, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 15, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 13 + Resource.findSprite(dialogIconAlt).getHeight(), 0);
        }
        // Types 3 and 4 and icon 204 get a left and a right button, and 987 gets a different left
        // button. All other dialogs get one centred button, which matches the single zone set by
        // showDialog.
        if (dialogType == 3 || dialogType == 4) {
            Resource.draw(graphics, 1102, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getWidth() / 2 - 2, 0);
            Resource.draw(graphics, 200, (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite(200).getWidth() - 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2, 0);
        } else if (dialogIcon == 987) {
            Resource.draw(graphics, 986, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getWidth() / 2, 0);
            Resource.draw(graphics, 200, (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite(200).getWidth(), (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2, 0);
        } else if (dialogIcon == 204) {
            Resource.draw(graphics, 202, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getWidth() / 2 - 2, 0);
            Resource.draw(graphics, 200, (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite(200).getWidth() - 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2, 0);
        } else {
            int y = (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2;
            Resource.draw(graphics, 202, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, y, 0);
        }
    }

    /**
     * Per-tick spawner. Once the round time is up it removes every waiting group, frees all four
     * slots and stops spawning.
     */
    private void spawnCustomerGroups() {
        if (System.currentTimeMillis() - startClock >= duration) {
            if (!waitingGroups.isEmpty()) {
                waitingGroups.clear();
                slotBusy[0] = false;
                slotBusy[1] = false;
                slotBusy[2] = false;
                slotBusy[3] = false;
            }
            if (cmdState[0] == 0) {
                cmdState[0] = 1;
                cmdDirty = true;
            }
            return;
        }
        // A type 0 round stops spawning after its second spawn.
        if (daySettings.type == 0 && tutorialSpawns >= 2) {
            return;
        }
        Enumeration customerTypes = daySettings.templates.elements();
        while (customerTypes.hasMoreElements()) {
            groupTemplate = (Actor2) customerTypes.nextElement();
            long baseInterval = 0L;
            // A template whose timer is not yet positive is backdated, by 13 s for type 0 and by
            // 25 s otherwise, so its first check comes sooner than a full interval.
            if (groupTemplate.lastSpawnTime > 0L || daySettings.type == 0) {
                if (groupTemplate.lastSpawnTime <= 0L && daySettings.type == 0) {
                    groupTemplate.lastSpawnTime = System.currentTimeMillis() - 13000L;
                }
            } else {
                groupTemplate.lastSpawnTime = System.currentTimeMillis() - 25000L;
            }
            if (daySettings.type != 0) {
                // The interval shrinks as gold grows. With a spawnInterval of 20000, gold of 3000,
                // targetCoins 2 and type 1, it is 20000 - 1500 = 18500 ms. For types other than 0 it
                // never drops below 5000 ms.
                baseInterval = groupTemplate.spawnInterval - gold / (daySettings.targetCoins * daySettings.type);
            } else {
                baseInterval = groupTemplate.spawnInterval;
            }
            long threshold = baseInterval;
            if (daySettings.type != 0 && baseInterval <= 5000L) {
                threshold = 5000L;
            }
            if (System.currentTimeMillis() - groupTemplate.lastSpawnTime >= threshold) {
                // The timer restarts whenever the interval passes, even if the chance roll or a
                // full slot list then prevents a spawn.
                groupTemplate.lastSpawnTime = System.currentTimeMillis();
                int roll;
                if (waitingGroups.size() < 4) {
                    roll = random.nextBounded(100);
                    // groupTemplate.spawnChance acts as the spawn chance out of the 100-bounded roll: a roll
                    // at or below it spawns.
                    if (roll <= groupTemplate.spawnChance && waitingGroups.size() < 4) {
                        // first free slot
                        int slot = 0;
                        while (slot < 4) {
                            if (!slotBusy[slot]) {
                                break;
                            }
                            slot++;
                        }
                        if (slot < 4) {
                            // A copy is spawned, so the template in templates keeps its own
                            // timer and groupSize.
                            currentGroup = groupTemplate.copy();
                            if (daySettings.type != 0) {
                                // weighted pick of the group size
                                roll = random.nextBounded(100);
                                // Cumulative pick over daySettings.sizeWeights. With weights of 50, 30 and
                                // 20, a roll of 60 passes 50 but not 80, which gives sizeIndex 1 and
                                // groupSize 2. The weights must cover the largest roll, or the loop
                                // runs past the array.
                                int cumulativeWeight = daySettings.sizeWeights[0];
                                int sizeIndex = 0;
                                while (roll > cumulativeWeight) {
                                    sizeIndex++;
                                    cumulativeWeight += daySettings.sizeWeights[sizeIndex];
                                }
                                currentGroup.groupSize = (byte) (sizeIndex + 1);
                            } else if (tutorialSpawns == 0) {
                                currentGroup.groupSize = 4;
                            } else if (waitingGroups.size() > 0 && tutorialStep < 3) {
                                continue;
                            } else {
                                currentGroup.groupSize = 2;
                            }
                            // Spawns of groupSize 5 or higher in an autoStart game open hint menu 24
                            // once; the group still spawns.
                            if (currentGroup.groupSize >= 5 && autoStart && !hintDone[0]) {
                                hintStep = 0;
                                screenState = 24;
                                setMessageType(1);
                            }
                            currentGroup.queueSlot = (byte) slot;
                            if (currentFloor == 0) {
                                currentGroup.position = queueSpots[slot];
                            } else {
                                currentGroup.position = upperFloorQueueSpots[slot];
                            }
                            slotBusy[slot] = true;
                            currentGroup.createMainFigure();
                            currentGroup.mainFigure.playSequence(0, -1);
                            // The key is the slot index, which ties each entry in waitingGroups to
                            // its slotBusy flag.
                            waitingGroups.put(new Short(Short.parseShort(currentGroup.queueSlot + "")), currentGroup);
                            groupsArrived++;
                            if (daySettings.type == 0) {
                                // The first type 0 spawn marks achieved[0] and records the time.
                                // Each type 0 spawn advances tutorialSpawns, and reaching 2 ends
                                // spawning.
                                if (waitingGroups.size() == 1 && messageIndex == 0 && !achieved[messageIndex]) {
                                    achieved[messageIndex] = true;
                                    elapsed = System.currentTimeMillis();
                                }
                                tutorialSpawns++;
                            }
                        }
                    }
                }
            }
        }
    }



    /*
     * Advances one frame of a scene in which groups of customers wait, are seated at tables, order an
     * item, receive it and finally leave or have their table cleared. updateRestaurant runs in a fixed
     * order: tables first, then seated groups, then walking waiters, then cooks, then
     * groups still waiting, and last it clears the one-frame command flags. The phases share state
     * through waitingGroups (waiting groups), seatedGroups (seated groups keyed by table id), pendingTasks
     * (per-table event records), orderQueue (orders passed from waiters to cooks) and the
     * counterSpotTaken array of counter spots. The render queue drawQueue is emptied at the start of each call and
     * refilled in depth order, so only what a phase adds is drawn that frame.
     */
    // The fields these methods use; notes on them follow, each under the field's name.
    // screenState:
    /**
     * Set to 25, together with showDialog(1, 10, 35), when a seat command is pending but no
     * highlighted table turns up in the table scan.
     */
    // viewX:
    /**
     * Horizontal screen offset. It is added to world x when a grid target is computed and
     * subtracted again before movement, so bodies stay in world coordinates. Inside the
     * table-clearing step a local byte named selectedSize holds a group size.
     */
    // viewY:
    /**
     * Vertical screen offset, used the same way as viewX for y.
     */
    // random:
    /**
     * In the shown code it is used only to draw random item keys while an order is being taken.
     */
    // level:
    /**
     * level.layers[n] is the grid of 1-based floor n + 1. findPath searches it, and corner cutting
     * treats a cell value of 0 as passable.
     */
    // currentGroup:
    /**
     * Scratch reference that every phase reuses for a group. It carries no meaning from one phase
     * to the next and is set to null after a removal.
     */
    // drawQueue:
    /**
     * Cleared at the top of each update and refilled through addSorted or addAllSorted, so its
     * contents always describe the current frame only.
     */
    // currentFloor:
    /**
     * Zero-based index of the visible floor. Tables, seats and waiters are queued for drawing only
     * when their 1-based floor equals currentFloor + 1, and cooks are drawn only when it is
     * 0.
     */
    // groupsServed:
    /**
     * Incremented once for each group whose table is cleared by a kind-4 task.
     */
    // floatingTexts:
    /**
     * Holds int[]{tile two rows above the waiter, reward, 15, waiter floor}, one entry per finished
     * kind-3 task.
     */
    // cooks:
    /**
     * Cooks that take queued orders from orderQueue, work at cookingSpot and place the finished
     * item on a free counter spot.
     */
    // waitersByFloor:
    /**
     * Exactly three Vectors of Actor, one per floor. The waiter phase indexes floors 0 to 2 directly.
     */
    // seatedGroups:
    /**
     * Seated groups keyed by Short table id. Other phases find that a group has left when a lookup
     * by table id returns null.
     */
    // waitingGroups:
    /**
     * Groups not yet seated, keyed by Short group key. The key matches cmdState[1] and
     * Actor2.queueSlot.
     */
    // tables:
    /**
     * Table objects indexed by table id. A waiter's task[0] and a cook's order[0] both index
     * into this vector.
     */
    // pendingTasks:
    /**
     * Latest event for each table, as int[]{tableId, kind, floor}. Kind 1 is written on seating,
     * 2 when an item is placed on a counter spot, 3 when a delivered group's eatingTime passes, and
     * 4 when a kind-3 task ends. These are the same kinds the waiters dispatch on in task[1].
     */
    // pendingEvent:
    /**
     * Only a short-lived holder: each event array is built here, stored in pendingTasks, and the field is
     * set back to null at once.
     */
    // currentTask:
    /**
     * Holds a waiter's task array only while a path is being built, then is set back to null.
     */
    // menuDishes:
    /**
     * Item Attributes keyed by Short item key. price is the reward base, category is compared with
     * a group's maxCategory when an order is taken, and cookTime is the work time.
     */
    // orderQueue:
    /**
     * FIFO of orders as short[]{tableId, itemKey}. Waiters append to it when handing over an
     * order, and an idle cook takes the first entry.
     */
    // counterSpots:
    /**
     * Screen positions of the counter spots, indexed the same way as counterSpotTaken.
     */
    // counterSpotTaken:
    /**
     * True while a counter spot holds a ready item. The spot index is stored in the group's
     * dishFigure.anchor so the pick-up step can clear it again.
     */
    // cookingSpot:
    /**
     * The point a cook walks to before working on an order.
     */
    // slotBusy:
    /**
     * Indexed by group key. The entry is cleared when that group is seated or leaves while still
     * waiting.
     */
    // messageIndex:
    /**
     * achieved[i] is set once when the matching action happens while messageIndex is i and
     * daySettings.type is 0; elapsed records when that happened.
     */
    // cmdState:
    /**
     * cmdState[0] == 0 means a waiting group is selected and cmdState[1] is its key in
     * waitingGroups. Seating a group sets it to {1, -1}.
     */
    // cmdDirty:
    /**
     * One-frame signal: it restarts highlight and label animations and is cleared at the end of
     * every update. Seating raises it so the later phases of the same call react.
     */
    // cmdChanged:
    /**
     * One-frame signal like cmdDirty. It re-evaluates table highlighting without building new
     * shadow markers.
     */
    // pendingCmd:
    /**
     * Variant of the table the selected group should be seated at, or -1 for none. It is reset to
     * -1 at the end of each update.
     */
    // selectedGroupSize:
    /**
     * Size of the selected group. A table is highlighted only when its capacity is at least this
     * value.
     */
    // itemCounterKeys:
    /**
     * itemCounterKeys[0] and itemCounterKeys[1] are passed to getValue to get the reward and gold
     * multipliers.
     */

    /**
     * The phase order carries meaning. A group seated in the table phase is already in
     * seatedGroups when the seated-group phase runs. Waiters then see removals made earlier in
     * the same call. The flags are cleared last so every phase sees the same signals.
     */
    private void updateRestaurant() {
        // Nothing survives from the last frame, so any phase that skips adding a sprite leaves it
        // undrawn this frame.
        drawQueue.clear();
        // Expects the selected key to be present in waitingGroups; the group's groupSize,
        // becomes the threshold tables are matched against.
        if (cmdState[0] == 0) {
            currentGroup = (Actor2) waitingGroups.get(new Short(Short.parseShort(cmdState[1] + "")));
            selectedGroupSize = currentGroup.groupSize;
        }
        // When a seat command is pending, scan the tables for a highlighted one. The break stops
        // at the first highlighted table. The dialog opens only if the scan reaches the last
        // table, that table is active, and no earlier active table was highlighted.
        if (cmdState[0] == 0 && pendingCmd >= 0) {
            for (int tableIndex = 0; tableIndex < tables.size(); ++tableIndex) {
                currentTable = (Table) tables.elementAt(tableIndex);
                if (currentTable.active) {
                    if (currentTable.sprite.anchor == 1) {
                        break;
                    }
                    if (tableIndex == tables.size() - 1) {
                        screenState = 25;
                        showDialog(1, 10, (short) 35);
                    }
                }
            }
        }

        for (int tableIndex = 0; tableIndex < tables.size(); ++tableIndex) {
            currentTable = (Table) tables.elementAt(tableIndex);
            if (currentTable.active) {
                // The shadow marker is updated only in daySettings.type 0 and only while it is shown
                // (anchor 1).
                currentTable.sprite.update();
                if (currentTable.shadow != null && daySettings.type == 0 && currentTable.shadow.anchor == 1) {
                    currentTable.shadow.update();
                }
                // drawState 0 is an empty table: only its highlight can change, and a group can be
                // seated on it.
                if (currentTable.drawState == 0) {
                    // A dirty signal with a group selected highlights every table whose capacity
                    // is at least the group size. For example, a group of 3 lights tables of type
                    // 3 and up. Only this path builds a new shadow marker.
                    if (cmdDirty && cmdState[0] == 0) {
                        if (currentTable.capacity >= selectedGroupSize) {
                            currentTable.sprite.anchor = 1;
                            currentTable.sprite.playSequence(1, -1);
                            if (daySettings.type == 0) {
                                currentTable.buildShadow();
                                currentTable.shadow.anchor = 1;
                                currentTable.shadow.playSequence(0, -1);
                            }
                        } else {
                            currentTable.sprite.anchor = 0;
                            currentTable.sprite.playSequence(0, -1);
                        }
                    }
                    // When the selection is not a group, highlighted tables are switched off even
                    // without a signal, so a highlight never outlives the selection.
                    if (cmdState[0] == 1 && currentTable.sprite.anchor != 0) {
                        currentTable.sprite.anchor = 0;
                        currentTable.sprite.playSequence(0, -1);
                        if (currentTable.shadow != null && daySettings.type == 0 && currentTable.shadow.anchor == 1) {
                            currentTable.shadow.anchor = 0;
                        }
                    }
                    // Same fit test as the dirty path, but the existing shadow is reused and is
                    // hidden on tables that no longer fit.
                    if (cmdChanged && cmdState[0] == 0) {
                        if (currentTable.capacity >= selectedGroupSize) {
                            currentTable.sprite.anchor = 1;
                            currentTable.sprite.playSequence(1, -1);
                        } else {
                            currentTable.sprite.anchor = 0;
                            currentTable.sprite.playSequence(0, -1);
                            if (currentTable.shadow != null && daySettings.type == 0 && currentTable.shadow.anchor == 1) {
                                currentTable.shadow.anchor = 0;
                            }
                        }
                    }
                    // Seating needs a highlighted table whose variant equals pendingCmd and whose
                    // 1-based floor is the visible floor. For example, currentFloor 0 needs floor
                    // 1; any other floor skips the rest of this table for the frame.
                    if (currentTable.sprite.anchor == 1 && pendingCmd >= 0 && pendingCmd == currentTable.variant) {
                        if (currentTable.floor - 1 != currentFloor) {
                            continue;
                        }
                        // phase 1 means seated and awaiting an order. tableId takes the table id,
                        // which becomes the group's key in seatedGroups. patience is
                        // reset to 100.
                        currentGroup = (Actor2) waitingGroups.get(new Short(Short.parseShort(cmdState[1] + "")));
                        currentGroup.phase = 1;
                        currentGroup.tableId = (byte) currentTable.id;
                        currentGroup.patience = 100;
                        // Both figures use animation 321 at the table's x. They are raised by the
                        // height offset of the table sprite's frame 0.
                        currentGroup.patienceFigures[0] = new Sprite(Resource.findAnimation(321), currentTable.sprite.x, currentTable.sprite.y - currentTable.sprite.animation.offsetY(0), 0);
                        currentGroup.patienceFigures[1] = new Sprite(Resource.findAnimation(321), currentTable.sprite.x, currentTable.sprite.y - currentTable.sprite.animation.offsetY(0), 1);
                        currentGroup.patienceFigures[0].playSequence(0, -1);
                        currentGroup.patienceFigures[1].playSequence(1, -1);
                        currentGroup.table = currentTable;
                        currentGroup.createLabelFigure();
                        currentGroup.labelFigure.anchor = 3;
                        currentGroup.labelFigure.playSequence(3, -1);
                        currentGroup.labelFigure.update();
                        // Records seat event kind 1 for this table so a waiter can be sent to
                        // take the order.
                        pendingEvent = new int[]{currentTable.id, 1, currentFloor + 1};
                        pendingTasks.put(new Short(Short.parseShort(currentTable.id + "")), pendingEvent);
                        pendingEvent = null;
                        currentTable.drawState = 1;
                        if (currentTable.shadow != null && daySettings.type == 0 && currentTable.shadow.anchor == 1) {
                            currentTable.shadow.anchor = 0;
                        }
                        // One seat per member. seatImageIds cycles through seatImageIds; for example, seatImageIds
                        // of length 2 and a group of 3 give [p0, p1, p0].
                        currentTable.seatCount = currentGroup.groupSize;
                        currentTable.seatImageIds = new short[currentTable.seatCount];

                        for (int seat = 0; seat < currentTable.seatImageIds.length; ++seat) {
                            int pathIndex = seat % currentGroup.seatImageIds.length;
                            currentTable.seatImageIds[seat] = currentGroup.seatImageIds[pathIndex];
                        }

                        // The table drops its highlight, lays out its seats and queues them for
                        // this frame.
                        currentTable.sprite.playSequence(0, -1);
                        currentTable.sprite.anchor = 0;
                        currentTable.layoutSeats();
                        drawQueue.addAllSorted(currentTable.seatSprites, currentTable.seatModes);
                        // The group is linked to the table and moves from waitingGroups to
                        // seatedGroups. Its key changes from its group key to the table id.
                        currentTable.group = currentGroup;
                        slotBusy[currentGroup.queueSlot] = false;
                        seatedGroups.put(new Short(Short.parseShort(currentTable.id + "")), currentGroup);
                        waitingGroups.remove(new Short(Short.parseShort(cmdState[1] + "")));
                        currentGroup = null;
                        // The selection is used up. cmdDirty is raised so the seated-group phase
                        // later in this same call restarts label animations; it is cleared again
                        // at the end.
                        pendingCmd = -1;
                        cmdState[0] = 1;
                        cmdState[1] = -1;
                        cmdDirty = true;
                        if (daySettings.type == 0 && messageIndex == 1 && !achieved[messageIndex] && messageIndex == 1) {
                            achieved[messageIndex] = true;
                            elapsed = System.currentTimeMillis();
                        }
                    }
                }

                // An occupied table updates every frame, but its seats are queued for drawing only
                // on the visible floor.
                if (currentTable.drawState == 1) {
                    currentTable.update();
                    if (currentTable.floor == currentFloor + 1) {
                        drawQueue.addAllSorted(currentTable.seatSprites, currentTable.seatModes);
                    }
                }
            }
        }

        // Enumerates seated groups. Each group's phase drives its label, item figure and shadow
        // below.
        Enumeration seated = seatedGroups.elements();

        while (seated.hasMoreElements()) {
            currentGroup = (Actor2) seated.nextElement();
            // Patience ticks once per second while phase is 1, 3 or 5, and patience drops by patienceLoss at
            // each tick. endTime serves as the tick timer here, since phase 4 uses it for its
            // eating time instead. For example, patienceLoss 4 takes patience from 100 to 80 after five ticks.
            if (System.currentTimeMillis() - currentGroup.endTime >= 1000L && (currentGroup.phase == 1 || currentGroup.phase == 3 || currentGroup.phase == 5)) {
                currentGroup.endTime = System.currentTimeMillis();
                currentGroup.patience -= currentGroup.patienceLoss;
                if (daySettings.type == 0 && messageIndex == 2 && !achieved[2]) {
                    achieved[2] = true;
                    elapsed = System.currentTimeMillis();
                }
            }

            // The phase-1 label animates only while no group is selected. With a group selected it
            // stays at frame 0 of sequence 3 and the shadow is hidden.
            if (currentGroup.phase == 1) {
                if (cmdDirty && cmdState[0] == 1) {
                    currentGroup.labelFigure.anchor = 3;
                    currentGroup.labelFigure.playSequence(3, -1);
                    if (daySettings.type == 0) {
                        currentGroup.table.shadow.anchor = 1;
                    }
                }

                if (cmdState[0] == 1 && currentGroup.labelFigure != null) {
                    currentGroup.labelFigure.update();
                }

                if (cmdState[0] != 1 && currentGroup.labelFigure != null) {
                    currentGroup.labelFigure.setSequenceFrame(3, 0);
                    if (daySettings.type == 0) {
                        currentGroup.table.shadow.anchor = 0;
                    }
                }
            }

            // Phase 2 is set when a waiter reaches the table. Once orderingTime ms have passed
            // since orderingStart, the group moves to phase 3, and the waiter at the table reacts by
            // leaving with the order.
            if (currentGroup.phase == 2 && System.currentTimeMillis() - currentGroup.orderingStart >= currentGroup.orderingTime) {
                currentGroup.phase = 3;
                currentGroup.orderingStart = System.currentTimeMillis();
                if (daySettings.type == 0) {
                    currentGroup.table.shadow.anchor = 0;
                }
            }

            // dishFigure exists only after a cook has placed the group's item on a
            // counter spot, hence the null checks.
            if (currentGroup.phase == 3) {
                if (cmdDirty && cmdState[0] == 1 && currentGroup.dishFigure != null) {
                    currentGroup.dishFigure.playSequence(0, -1);
                }

                if (cmdState[0] == 1 && currentGroup.dishFigure != null) {
                    currentGroup.dishFigure.update();
                }

                if (cmdState[0] != 1 && currentGroup.dishFigure != null) {
                    currentGroup.dishFigure.setSequenceFrame(0, 0);
                }
            }

            // Phase 4 starts on delivery, with endTime stamped at that moment. After eatingTime ms
            // (the eating time loaded per customer type) the group moves to phase 5 and event kind
            // 3 is recorded. The pick-up step sets endTime to 0, which the last condition excludes.
            if (currentGroup.phase == 4 && System.currentTimeMillis() - currentGroup.endTime >= currentGroup.eatingTime && currentGroup.endTime != 0L) {
                currentGroup.phase = 5;
                currentGroup.labelFigure.playSequence(2, -1);
                pendingEvent = new int[]{currentGroup.tableId, 3, currentGroup.table.floor};
                pendingTasks.put(new Short(Short.parseShort(currentGroup.tableId + "")), pendingEvent);
                pendingEvent = null;
                if (daySettings.type == 0 && !achieved[messageIndex] && messageIndex == 4) {
                    achieved[messageIndex] = true;
                    elapsed = System.currentTimeMillis();
                }
            }

            // Phase 5 plays label sequence 2. Its shadow marker is placed over the table sprite,
            // lowered by the frame-0 offset, and is shown only while nothing is selected.
            if (currentGroup.phase == 5) {
                if (cmdDirty && cmdState[0] == 1) {
                    currentGroup.labelFigure.anchor = 2;
                    currentGroup.labelFigure.playSequence(2, -1);
                    if (daySettings.type == 0) {
                        currentGroup.table.shadow.anchor = 1;
                    }
                }

                if (cmdState[0] == 1 && currentGroup.labelFigure != null) {
                    currentGroup.labelFigure.update();
                    // Sets the shadow position only when it was hidden, so each time the shadow is
                    // shown again it starts from the table's position.
                    if (daySettings.type == 0 && currentGroup.table.shadow.anchor == 0) {
                        currentGroup.table.shadow.anchor = 1;
                        currentGroup.table.shadow.x = currentGroup.table.sprite.x;
                        currentGroup.table.shadow.y = currentGroup.table.sprite.y + currentGroup.table.sprite.animation.offsetY(0);
                    }
                }

                if (cmdState[0] != 1 && currentGroup.labelFigure != null) {
                    currentGroup.labelFigure.setSequenceFrame(2, 0);
                    if (daySettings.type == 0) {
                        currentGroup.table.shadow.anchor = 0;
                    }
                }
            }

            // Phase 6 follows a finished kind-3 task. Tables with capacity 6 or more use label
            // sequence 4, others sequence 0.
            if (currentGroup.phase == 6) {
                if (cmdDirty && cmdState[0] == 1) {
                    currentGroup.labelFigure.anchor = 0;
                    if (currentGroup.table.capacity >= 6) {
                        currentGroup.labelFigure.playSequence(4, -1);
                    } else {
                        currentGroup.labelFigure.playSequence(0, -1);
                    }

                    if (daySettings.type == 0) {
                        currentGroup.table.shadow.anchor = 1;
                    }
                }

                if (cmdState[0] == 1 && currentGroup.labelFigure != null) {
                    currentGroup.labelFigure.update();
                    if (daySettings.type == 0 && currentGroup.table.shadow.anchor == 0) {
                        currentGroup.table.shadow.anchor = 1;
                        currentGroup.table.shadow.x = currentGroup.table.sprite.x;
                        currentGroup.table.shadow.y = currentGroup.table.sprite.y + currentGroup.table.sprite.animation.offsetY(0);
                    }
                }

                if (cmdState[0] != 1 && currentGroup.labelFigure != null) {
                    currentGroup.labelFigure.setSequenceFrame(0, 0);
                    if (daySettings.type == 0) {
                        currentGroup.table.shadow.anchor = 0;
                    }
                }
            }

            // A group with no patience left leaves only when daySettings.type is nonzero. Its table
            // becomes empty and gold drops by 3 per member; for example, a group of 4 costs 12.
            if (currentGroup.patience <= 0 && daySettings.type != 0) {
                // An item still waiting on a counter spot gives the spot back.
                if (currentGroup.phase == 3 && currentGroup.dishFigure != null) {
                    counterSpotTaken[currentGroup.dishFigure.anchor] = false;
                }
                currentGroup.table.group = null;
                currentGroup.table.drawState = 0;
                seatedGroups.remove(new Short(Short.parseShort(currentGroup.tableId + "")));
                gold -= 3 * currentGroup.groupSize;
                currentGroup = null;
                // Ends the enumeration, so at most one seated group leaves per call, and groups
                // later in the enumeration skip this frame's update.
                break;
            }
        }

        // Waiter phase. Each floor's waiters are visited from back to front.
        for (int floor = 0; floor < 3; ++floor) {
            floorWaiters = (Vector) waitersByFloor.elementAt(floor);

            // taskStep is the waiter's task state. 0 is idle at home, -1 walking home, 1/5/7
            // walking to a table, 10 walking to Grid.handOverCell, 2 carrying an item, 3 taking an
            // order, 4 handing over an order, and 6/8/9 playing an action.
            for (int waiterIndex = floorWaiters.size() - 1; waiterIndex >= 0; --waiterIndex) {
                currentStaff = (Actor) floorWaiters.elementAt(waiterIndex);
                currentStaff.updateSprites();
                // task is {tableId, kind, floor}. If the group at that table has left,
                // the task is dropped and the waiter paths back to its home tile.
                if (currentStaff.task != null) {
                    currentGroup = (Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")));
                    if (currentGroup == null) {
                        currentStaff.task = null;
                        currentStaff.taskStep = -1;
                        currentStaff.body.anchor = 0;
                        // findPath takes the current tile, the goal tile, the waiter's existing
                        // route vector and the floor grid; its result becomes the waypoint list.
                        currentStaff.route = findPath(currentStaff.body.depthIndex, currentStaff.homeTile, currentStaff.route, level.layers[currentStaff.floor - 1]);
                    }
                }

                // A task starts only when the waiter is idle or walking home and not carrying an
                // order. Kind 1 leads to step 1, kind 3 to step 5, and kind 4 to step 7. Kind 2
                // starts only from idle.
                if ((currentStaff.taskStep == 0 || currentStaff.taskStep == -1) && currentStaff.task != null && currentStaff.order == null) {
                    if (currentStaff.task[1] == 1) {
                        currentTask = currentStaff.task;
                        currentStaff.route = findPath(currentStaff.body.depthIndex, ((Table) tables.elementAt(currentTask[0])).serviceCell, currentStaff.route, level.layers[currentStaff.floor - 1]);
                        // When findPath returns no waypoints, one waypoint for the table tile is
                        // pushed, so the waiter still walks onto that tile before the arrival branch
                        // runs.
                        if (currentStaff.route.isEmpty()) {
                            currentStaff.route.addElement(new int[]{-1, ((Table) tables.elementAt(currentTask[0])).serviceCell, -1});
                        }

                        currentStaff.body.anchor = 0;
                        currentStaff.taskStep = 1;
                        currentTask = null;
                    } else if (currentStaff.task[1] == 3) {
                        currentTask = currentStaff.task;
                        currentStaff.route = findPath(currentStaff.body.depthIndex, ((Table) tables.elementAt(currentTask[0])).serviceCell, currentStaff.route, level.layers[currentStaff.floor - 1]);
                        currentStaff.body.anchor = 0;
                        currentStaff.taskStep = 5;
                        currentTask = null;
                    } else if (currentStaff.task[1] == 4) {
                        currentTask = currentStaff.task;
                        currentStaff.route = findPath(currentStaff.body.depthIndex, ((Table) tables.elementAt(currentTask[0])).serviceCell, currentStaff.route, level.layers[currentStaff.floor - 1]);
                        if (currentStaff.route.isEmpty()) {
                            currentStaff.route.addElement(new int[]{-1, ((Table) tables.elementAt(currentTask[0])).serviceCell, -1});
                        }

                        currentStaff.body.anchor = 0;
                        currentStaff.taskStep = 7;
                        currentTask = null;
                    } else if (currentStaff.task[1] == 2 && currentStaff.taskStep == 0) {
                        if (currentStaff.floor == 1) {
                            currentStaff.playSequence(6, 0);
                            currentStaff.taskStep = 9;
                        } else {
                            currentStaff.route = findPath(currentStaff.body.depthIndex, Grid.handOverCell, currentStaff.route, level.layers[currentStaff.floor - 1]);
                            currentStaff.body.anchor = 0;
                            currentStaff.taskStep = 10;
                        }
                    }
                }

                // A floor-1 waiter finishes the pick-up when its body reaches frame 2; others finish
                // when the animation stops.
                if (currentStaff.taskStep == 9) {
                    if (currentStaff.floor == 1) {
                        if (currentStaff.body.frame == 2) {
                            currentTask = currentStaff.task;
                            // Frees the counter spot whose index was stored in dishFigure.anchor.
                            // It then sets the group to phase 8 with endTime 0, so the phase-4
                            // eating timer cannot fire before delivery.
                            counterSpotTaken[((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.anchor] = false;
                            ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.anchor = 0;
                            ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).endTime = 0L;
                            ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).phase = 8;
                            if (daySettings.type == 0) {
                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.shadow.anchor = 0;
                            }

                            // Walks back to the table carrying the item; step 2 selects the
                            // carrying facing anchors.
                            currentStaff.route = findPath(currentStaff.body.depthIndex, ((Table) tables.elementAt(currentTask[0])).serviceCell, currentStaff.route, level.layers[currentStaff.floor - 1]);
                            currentStaff.body.anchor = 0;
                            currentStaff.taskStep = 2;
                            currentTask = null;
                        }
                    } else if (!currentStaff.body.playing) {
                        currentTask = currentStaff.task;
                        counterSpotTaken[((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.anchor] = false;
                        ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.anchor = 0;
                        ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).endTime = 0L;
                        ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).phase = 8;
                        if (daySettings.type == 0) {
                            ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.shadow.anchor = 0;
                        }
                        currentStaff.route = findPath(currentStaff.body.depthIndex, ((Table) tables.elementAt(currentTask[0])).serviceCell, currentStaff.route, level.layers[currentStaff.floor - 1]);
                        currentStaff.body.anchor = 0;
                        currentStaff.taskStep = 2;
                        currentTask = null;
                    }
                }

                // The order pair is pushed to orderQueue only once, because order is cleared
                // right after.
                if (currentStaff.taskStep == 4) {
                    if (currentStaff.order != null) {
                        queuedOrder = new short[2];
                        queuedOrder[0] = currentStaff.order[0];
                        queuedOrder[1] = currentStaff.order[1];
                        orderQueue.addElement(queuedOrder);
                        currentStaff.order = null;
                    }

                    // After the hand-over animation, a floor-1 waiter is already home and goes idle.
                    // Waiters on other floors path from Grid.handOverCell back to their home tile.
                    if (!currentStaff.body.playing && currentStaff.order == null) {
                        if (currentStaff.floor == 1) {
                            currentStaff.taskStep = 0;
                            currentStaff.body.anchor = 0;
                            currentStaff.playSequence(0, -1);
                        } else {
                            currentStaff.taskStep = -1;
                            currentStaff.body.anchor = 0;
                            currentStaff.route = findPath(currentStaff.body.depthIndex, currentStaff.homeTile, currentStaff.route, level.layers[currentStaff.floor - 1]);
                        }

                        currentStaff.task = null;
                    }
                }

                // The kind-3 action has finished: the group becomes phase 6, the table gets
                // drawState 2, event kind 4 is recorded, and the reward is paid.
                if (currentStaff.taskStep == 6 && !currentStaff.body.playing) {
                    ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).phase = 6;
                    ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).labelFigure.playSequence(0, -1);
                    ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.drawState = 2;
                    pendingEvent = new int[]{currentStaff.task[0], 4, ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.floor};
                    pendingTasks.put(new Short(Short.parseShort(currentStaff.task[0] + "")), pendingEvent);
                    pendingEvent = null;
                    // dishKey is the item key stored when the order was taken; the group's groupSize
                    // is its member count.
                    short dishKey = ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishId;
                    short groupSize = ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).groupSize;
                    int reward;
                    // reward = dish.price * (size + group.maxCategory) / 2 + dish.price * staff.serviceSkill /
                    // 20, with each term truncated. For example, price 10, size 2, group maxCategory 2
                    // and serviceSkill 40 give 20 + 20 = 40, and a counter of 1 doubles it to 80.
                    reward = ((Attributes) menuDishes.get(new Short(dishKey))).price * (groupSize + ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).maxCategory) / 2 + ((Attributes) menuDishes.get(new Short(dishKey))).price * currentStaff.serviceSkill / 20;
                    reward *= getValue(itemCounterKeys[0]) + 1;
                    coinsEarned += reward;
                    coinCount += reward;
                    // Gold is 3 per member times (getValue(itemCounterKeys[1]) + 1); for example, 2
                    // members and counter 0 give 6.
                    int goldGain = ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).groupSize * 3;
                    goldGain *= getValue(itemCounterKeys[1]) + 1;
                    gold += goldGain;
                    // The floating text sits two grid rows above the waiter's tile: depthIndex minus
                    // 2 * Grid.columns.
                    int[] floatingText = new int[]{currentStaff.body.depthIndex - 2 * Grid.columns, reward, 15, currentStaff.floor};
                    floatingTexts.addElement(floatingText);
                    currentStaff.task = null;
                    currentStaff.taskStep = -1;
                    currentStaff.body.anchor = 0;
                    currentStaff.route = findPath(currentStaff.body.depthIndex, currentStaff.homeTile, currentStaff.route, level.layers[currentStaff.floor - 1]);
                }

                // Clearing a table: the waiter's shadow effect is placed 10 px above the table
                // sprite and is queued only on the visible floor.
                if (currentStaff.taskStep == 8) {
                    if (currentStaff.shadow.anchor == 0) {
                        currentStaff.shadow.x = ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.sprite.x;
                        currentStaff.shadow.y = ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.sprite.y - 10;
                        currentStaff.shadow.anchor = 1;
                    }

                    currentStaff.shadow.update();
                    if (currentStaff.floor == currentFloor + 1) {
                        drawQueue.addSorted(currentStaff.shadow, 0);
                    }

                    if (!currentStaff.body.playing) {
                        currentStaff.shadow.anchor = 0;
                        ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.group = null;
                        ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.drawState = 0;
                        // The table phase has already run this frame. So if the selected group
                        // fits the table just freed, the table is highlighted here at once.
                        if (cmdState[0] == 0) {
                            currentGroup = (Actor2) waitingGroups.get(new Short(Short.parseShort(cmdState[1] + "")));
                            // This local holds the selected group's size for the rest of
                            // this block.
                            byte selectedSize = currentGroup.groupSize;
                            if (((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.capacity >= selectedSize) {
                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.sprite.playSequence(1, -1);
                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.sprite.anchor = 1;
                            }
                        }

                        if (daySettings.type == 0) {
                            ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).table.shadow.anchor = 0;
                        }

                        // The group is removed only after the table is reset, since every step
                        // above looks it up by table id.
                        seatedGroups.remove(new Short(Short.parseShort(currentStaff.task[0] + "")));
                        ++groupsServed;
                        currentStaff.task = null;
                        currentStaff.taskStep = -1;
                        currentStaff.body.anchor = 0;
                        currentStaff.route = findPath(currentStaff.body.depthIndex, currentStaff.homeTile, currentStaff.route, level.layers[currentStaff.floor - 1]);
                    }
                }

                // Movement step, shared by all walking states.
                int targetX;
                int targetY;
                // Only walking states move. body.anchor 0 means the waiter is standing between
                // waypoints and needs a new target or arrival handling.
                if (currentStaff.taskStep == 1 || currentStaff.taskStep == -1 || currentStaff.taskStep == 2 || currentStaff.taskStep == 5 || currentStaff.taskStep == 7 || currentStaff.taskStep == 10) {
                    if (currentStaff.body.anchor == 0) {
                        // An empty path means arrival. Each walking step moves to its follow-up: 1
                        // to 3, -1 to 4 or 0, 2 to -1 after delivery, 5 to 6, 7 to 8, and 10 to 9.
                        if (currentStaff.route.isEmpty()) {
                            if (currentStaff.taskStep == 1) {
                                currentStaff.taskStep = 3;
                                currentStaff.body.anchor = 5;
                                currentStaff.playSequence(6, -1);
                                // The group starts its phase-2 order timer now and its patience is
                                // reset to 100.
                                currentTable = (Table) tables.elementAt(currentStaff.task[0]);
                                currentTable.group.phase = 2;
                                currentTable.group.patience = 100;
                                currentTable.group.orderingStart = System.currentTimeMillis();
                            } else if (currentStaff.taskStep == -1) {
                                if (currentStaff.order != null) {
                                    currentStaff.taskStep = 4;
                                    currentStaff.body.anchor = 0;
                                    if (currentStaff.floor > 1) {
                                        currentStaff.playSequence(6, 6);
                                    } else {
                                        currentStaff.playSequence(6, 2);
                                    }
                                } else {
                                    currentStaff.taskStep = 0;
                                    currentStaff.body.anchor = 0;
                                    currentStaff.playSequence(0, -1);
                                }
                            } else if (currentStaff.taskStep == 2) {
                                currentStaff.taskStep = -1;
                                currentStaff.body.anchor = 0;
                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).phase = 4;
                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.x = ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).labelFigure.x;
                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.y = ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).labelFigure.y;
                                if (currentStaff.floor == 1) {
                                    ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.setSequenceFrame(0, 0);
                                } else {
                                    ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).dishFigure.setSequenceFrame(1, 0);
                                }

                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).endTime = System.currentTimeMillis();
                                ((Actor2) seatedGroups.get(new Short(Short.parseShort(currentStaff.task[0] + "")))).patience = 100;
                                currentStaff.task = null;
                                currentStaff.route = findPath(currentStaff.body.depthIndex, currentStaff.homeTile, currentStaff.route, level.layers[currentStaff.floor - 1]);
                            } else if (currentStaff.taskStep == 5) {
                                currentStaff.taskStep = 6;
                                currentStaff.body.velocityX = 0;
                                currentStaff.body.velocityY = 0;
                                currentStaff.playSequence(6, 1);
                            } else if (currentStaff.taskStep == 7) {
                                currentStaff.taskStep = 8;
                                currentStaff.body.velocityX = 0;
                                currentStaff.body.velocityY = 0;
                                currentStaff.playSequence(6, 3);
                            } else if (currentStaff.taskStep == 10) {
                                currentStaff.taskStep = 9;
                                currentStaff.body.velocityX = 0;
                                currentStaff.body.velocityY = 0;
                                currentStaff.playSequence(6, 6);
                            }
                        } else {
                            // waypoint[1] is the waypoint's tile index.
                            currentStaff.waypoint = (int[]) currentStaff.route.firstElement();
                            int[] nextWaypoint;
                            // Skip the first waypoint when the second one can be reached directly
                            if (currentStaff.route.size() >= 2 && Math.abs((nextWaypoint = (int[]) currentStaff.route.elementAt(1))[1] - currentStaff.waypoint[1]) != Math.abs(currentStaff.body.depthIndex - currentStaff.waypoint[1]) && currentStaff.body.depthIndex != currentStaff.waypoint[1]) {
                                // The test fires when the step to the first waypoint and the step
                                // after it differ in size, which means the path turns. Adding the
                                // second step to the current tile gives the corner. For example,
                                // with 10 columns, at tile 11 with waypoints 12 then 22, the
                                // corner is 21; if that cell is 0 the waiter heads straight for 22.
                                int cornerTile = nextWaypoint[1] - currentStaff.waypoint[1] + currentStaff.body.depthIndex;
                                if (level.layers[currentStaff.floor - 1][cornerTile] == 0) {
                                    currentStaff.waypoint = (int[]) currentStaff.route.elementAt(1);
                                    currentStaff.route.removeElementAt(0);
                                }
                            }

                            // The home tile targets the waiter's exact position instead of the
                            // tile's center.
                            if (currentStaff.waypoint[1] == currentStaff.homeTile) {
                                targetX = currentStaff.position[0] + viewX;
                                targetY = currentStaff.position[1] + viewY;
                            } else {
                                // Tile center: with 10 columns and 16 px cells, tile 23 is column
                                // 3, row 2, so (3*16 + 8, 2*16 + 8) = (56, 40) before the screen
                                // offsets are added.
                                targetX = currentStaff.waypoint[1] % Grid.columns * Grid.cellWidth + Grid.cellWidth / 2 + viewX;
                                targetY = currentStaff.waypoint[1] / Grid.columns * Grid.cellHeight + Grid.cellHeight / 2 + viewY;
                            }

                            // Subtracting the offsets again gives dx and dy in world coordinates.
                            int dx = targetX - currentStaff.body.x - viewX;
                            int dy = targetY - currentStaff.body.y - viewY;
                            int distance;
                            // Velocity is split by Manhattan distance, so |vx| + |vy| is about 100
                            // * workSpeed. For example, workSpeed 2, dx 30, dy -10 give distance 40, vx
                            // 150 and vy -50. A zero distance keeps the previous velocity.
                            if ((distance = Math.abs(dx) + Math.abs(dy)) != 0) {
                                currentStaff.body.velocityX = 100 * currentStaff.workSpeed * dx / distance;
                                currentStaff.body.velocityY = 100 * currentStaff.workSpeed * dy / distance;
                            }

                            // Facing: anchors 4 and 3 are right and left when empty-handed, and 1
                            // and 2 are right and left while carrying (step 2). The movement step
                            // relies on anchors 1 to 4 meaning "walking".
                            if (currentStaff.body.velocityX >= 0) {
                                if (currentStaff.taskStep != 2) {
                                    currentStaff.body.anchor = 4;
                                } else {
                                    currentStaff.body.anchor = 1;
                                }
                            } else if (currentStaff.taskStep != 2) {
                                currentStaff.body.anchor = 3;
                            } else {
                                currentStaff.body.anchor = 2;
                            }

                            currentStaff.playSequence(currentStaff.body.anchor, -1);
                        }
                    }

                    // On later frames a walking waiter checks progress toward its current waypoint.
                    if (currentStaff.body.anchor == 1 || currentStaff.body.anchor == 2 || currentStaff.body.anchor == 3 || currentStaff.body.anchor == 4) {
                        if (currentStaff.waypoint[1] == currentStaff.homeTile) {
                            targetX = currentStaff.position[0] + viewX;
                            targetY = currentStaff.position[1] + viewY;
                        } else {
                            targetX = currentStaff.waypoint[1] % Grid.columns * Grid.cellWidth + Grid.cellWidth / 2 + viewX;
                            targetY = currentStaff.waypoint[1] / Grid.columns * Grid.cellHeight + Grid.cellHeight / 2 + viewY;
                        }

                        // depthIndex switches to the target tile early, when the target is less
                        // than 9 px below or less than 27 px above. This changes the draw order
                        // before the waiter arrives.
                        if (((targetY - currentStaff.body.y - viewY < 9 && targetY - currentStaff.body.y - viewY > 0) || (currentStaff.body.y - targetY + viewY < 27 && currentStaff.body.y - targetY + viewY > 0)) && currentStaff.body.depthIndex != (byte) currentStaff.waypoint[1]) {
                            currentStaff.body.depthIndex = (byte) currentStaff.waypoint[1];
                        }

                        // The arrival radius scales with speed at 5 * |v| / 400 per axis; for
                        // example, vx 400 and vy 0 give 5 px. On arrival the waiter snaps, pops the
                        // waypoint and sets anchor 0, so the next frame picks the next waypoint or
                        // runs arrival.
                        if (Math.abs(currentStaff.body.x + viewX - targetX) + Math.abs(currentStaff.body.y + viewY - targetY) <= 5 * Math.abs(currentStaff.body.velocityX) / 400 + 5 * Math.abs(currentStaff.body.velocityY) / 400) {
                            currentStaff.body.x = targetX - viewX;
                            currentStaff.body.y = targetY - viewY;
                            currentStaff.body.velocityX = 0;
                            currentStaff.body.velocityY = 0;
                            currentStaff.route.removeElementAt(0);
                            currentStaff.body.anchor = 0;
                            if (currentStaff.body.depthIndex != (byte) currentStaff.waypoint[1]) {
                                currentStaff.body.depthIndex = (byte) currentStaff.waypoint[1];
                            }
                        }
                    }
                }

                // Step 3: the waiter stands at the table until the group reaches phase 3.
                if (currentStaff.taskStep == 3) {
                    currentTable = (Table) tables.elementAt(currentStaff.task[0]);
                    if (currentStaff.order == null) {
                        // Pick random items until one fits the seated group
                        while (true) {
                            // Keys come from random.nextBounded(18) and are retried until one is
                            // present in menuDishes with a category no higher than the group's maxCategory.
                            // The loop has no other exit, so such an item must exist.
                            short itemKey = (short) random.nextBounded(18);
                            if (menuDishes.containsKey(new Short(itemKey))) {
                                currentDish = (Attributes) menuDishes.get(new Short(itemKey));
                                if (currentDish.category <= currentTable.group.maxCategory) {
                                    // order {tableId, itemKey} is the order the waiter carries.
                                    // The group's dishId keeps the key for the reward formula.
                                    currentStaff.order = new short[2];
                                    currentStaff.order[1] = itemKey;
                                    currentStaff.order[0] = (short) currentTable.id;
                                    currentTable.group.dishId = itemKey;
                                    break;
                                }
                            }
                        }
                    }

                    // Once the order time has passed, floor-1 waiters head home and others head to
                    // Grid.handOverCell; the hand-over happens when that path empties.
                    if (currentTable.group.phase == 3) {
                        if (currentStaff.floor == 1) {
                            currentStaff.taskStep = -1;
                            currentStaff.body.anchor = 0;
                            currentStaff.route = findPath(currentStaff.body.depthIndex, currentStaff.homeTile, currentStaff.route, level.layers[currentStaff.floor - 1]);
                        } else {
                            currentStaff.taskStep = -1;
                            currentStaff.body.anchor = 0;
                            currentStaff.route = findPath(currentStaff.body.depthIndex, Grid.handOverCell, currentStaff.route, level.layers[currentStaff.floor - 1]);
                        }
                    }
                }

                // Drawn only on the visible floor. On floors above 1 the waiter is hidden during
                // steps 9 and 4, and the overlay is drawn only in extraMode.
                if (currentStaff.floor == currentFloor + 1 && (currentStaff.floor == 1 || currentStaff.floor > 1 && currentStaff.taskStep != 9 && currentStaff.taskStep != 4)) {
                    drawQueue.addSorted(currentStaff.body, 0);
                    if (currentStaff.overlay != null && extraMode) {
                        drawQueue.addSorted(currentStaff.overlay, 0);
                    }
                }
            }
        }

        // Cook phase. Here taskStep 0 is idle at the cook's position, 2 walking to cookingSpot,
        // -1 working, and 1 walking back.
        for (int cookIndex = cooks.size() - 1; cookIndex >= 0; --cookIndex) {
            currentStaff = (Actor) cooks.elementAt(cookIndex);
            currentStaff.updateSprites();
            // Cooks are queued only on floor 0, and not while working.
            if (currentFloor == 0 && currentStaff.taskStep != -1) {
                drawQueue.addSorted(currentStaff.body, 0);
            }

            // If the group behind the held order has left, the order is dropped and the cook walks
            // back.
            if (currentStaff.order != null) {
                currentGroup = (Actor2) seatedGroups.get(new Short(currentStaff.order[0]));
                if (currentGroup == null) {
                    currentStaff.order = null;
                    currentStaff.taskStep = 1;
                    // Velocity is set to the raw offset to the target; it is not scaled by workSpeed
                    // as in the waiter phase.
                    currentStaff.body.velocityX = currentStaff.position[0] - currentStaff.body.x;
                    currentStaff.body.velocityY = currentStaff.position[1] - currentStaff.body.y;
                    currentStaff.playSequence(1, -1);
                }
            }

            // An idle cook takes the oldest queued order.
            if (currentStaff.taskStep == 0 && !orderQueue.isEmpty()) {
                currentStaff.taskStep = 2;
                currentStaff.body.velocityX = cookingSpot[0] - currentStaff.body.x;
                currentStaff.body.velocityY = cookingSpot[1] - currentStaff.body.y;
                currentStaff.playSequence(2, -1);
                currentStaff.body.anchor = 2;
                currentStaff.order = (short[]) orderQueue.firstElement();
                orderQueue.removeElementAt(0);
            }

            if (currentStaff.taskStep == 2) {
                int dx = cookingSpot[0] - currentStaff.body.x;
                int dy = cookingSpot[1] - currentStaff.body.y;
                if (Math.abs(dx) + Math.abs(dy) < 10) {
                    currentStaff.body.velocityX = 0;
                    currentStaff.body.velocityY = 0;
                    currentStaff.body.x = cookingSpot[0];
                    currentStaff.body.y = cookingSpot[1];
                    currentStaff.taskStep = -1;
                    currentStaff.playSequence(3, 0);
                    // Work time in seconds is dish.cookTime / workSpeed, truncated; for example, cookTime 12
                    // and workSpeed 3 give 4 s, checked as cookSeconds * 1000 ms.
                    currentStaff.cookSeconds = ((Attributes) menuDishes.get(new Short(currentStaff.order[1]))).cookTime;
                    currentStaff.cookSeconds /= currentStaff.workSpeed;
                    currentStaff.cookStart = System.currentTimeMillis();
                }
            }

            // Back at its position, a cook that still holds an order places the item on the lowest
            // free counter spot.
            if (currentStaff.taskStep == 1) {
                int dx = currentStaff.position[0] - currentStaff.body.x;
                int dy = currentStaff.position[1] - currentStaff.body.y;
                if (Math.abs(dx) + Math.abs(dy) < 10) {
                    currentStaff.body.velocityX = 0;
                    currentStaff.body.velocityY = 0;
                    currentStaff.body.x = currentStaff.position[0];
                    currentStaff.body.y = currentStaff.position[1];
                    currentStaff.playSequence(0, -1);
                    currentStaff.taskStep = 0;
                    if (currentStaff.order != null) {
                        int freeSpot;
                        // Stops at the first spot whose flag is false.
                        for (freeSpot = 0; freeSpot < counterSpots.length && counterSpotTaken[freeSpot]; ++freeSpot) {
                        }
                        // With every spot taken, the cook stays at its position holding the order
                        // and tries again next frame.
                        if (freeSpot == counterSpots.length) {
                            currentStaff.taskStep = 1;
                            continue;
                        }

                        // The spot is marked used, and its index is stored in dishFigure.anchor
                        // so the pick-up step can free it.
                        counterSpotTaken[freeSpot] = true;
                        ((Actor2) seatedGroups.get(new Short(currentStaff.order[0]))).dishFigure = new Sprite(Resource.findAnimation(344), counterSpots[freeSpot][0], counterSpots[freeSpot][1], -1);
                        ((Actor2) seatedGroups.get(new Short(currentStaff.order[0]))).dishFigure.playSequence(0, -1);
                        ((Actor2) seatedGroups.get(new Short(currentStaff.order[0]))).dishFigure.anchor = (byte) freeSpot;
                        // The shadow marker is placed 30 px to the right of the spot.
                        if (daySettings.type == 0) {
                            ((Actor2) seatedGroups.get(new Short(currentStaff.order[0]))).table.shadow.anchor = 1;
                            ((Actor2) seatedGroups.get(new Short(currentStaff.order[0]))).table.shadow.x = counterSpots[freeSpot][0] + 30;
                            ((Actor2) seatedGroups.get(new Short(currentStaff.order[0]))).table.shadow.y = counterSpots[freeSpot][1];
                        }

                        // Event kind 2 tells a waiter to pick the item up for this table.
                        pendingEvent = new int[]{currentStaff.order[0], 2, ((Actor2) seatedGroups.get(new Short(currentStaff.order[0]))).table.floor};
                        pendingTasks.put(new Short(currentStaff.order[0]), pendingEvent);
                        pendingEvent = null;
                        currentStaff.order = null;
                        if (daySettings.type == 0 && !achieved[3] && messageIndex == 3) {
                            achieved[3] = true;
                            elapsed = System.currentTimeMillis();
                        }
                    }
                }
            }

            // Work ends once the animation has stopped and cookSeconds seconds have passed since
            // cookStart.
            if (currentStaff.taskStep == -1 && !currentStaff.body.playing && System.currentTimeMillis() - currentStaff.cookStart >= currentStaff.cookSeconds * 1000L) {
                currentStaff.taskStep = 1;
                currentStaff.body.velocityX = currentStaff.position[0] - currentStaff.body.x;
                currentStaff.body.velocityY = currentStaff.position[1] - currentStaff.body.y;
                currentStaff.playSequence(1, -1);
            }
        }

        // Waiting-group phase: highlight, patience countdown and removal of groups that give up.
        Enumeration waiting = waitingGroups.elements();

        while (waiting.hasMoreElements()) {
            currentGroup = (Actor2) waiting.nextElement();
            // On a signal, the selected group's main figure is highlighted and the others restart
            // sequence 0.
            if ((cmdDirty || cmdChanged) && cmdState[0] == 0) {
                if (currentGroup.queueSlot == cmdState[1]) {
                    currentGroup.mainFigure.anchor = 1;
                    currentGroup.mainFigure.playSequence(1, -1);
                } else {
                    currentGroup.mainFigure.playSequence(0, -1);
                }
            }

            // The highlight is removed as soon as the selection is no longer a group.
            if (currentGroup.mainFigure.anchor == 1 && cmdState[0] != 0) {
                currentGroup.mainFigure.anchor = 0;
                currentGroup.mainFigure.playSequence(0, -1);
            }

            // The main figure is drawn only while patience remains; at zero only the leaving
            // figure plays.
            if (currentGroup.patience > 0) {
                currentGroup.mainFigure.update();
                drawQueue.addSorted(currentGroup.mainFigure, 0);
            }

            // Patience drops by patienceLoss once per second. In daySettings.type 0 it stops at 20, so waiting
            // groups never leave there.
            if (System.currentTimeMillis() - currentGroup.endTime >= 1000L && currentGroup.patience > 0) {
                currentGroup.endTime = System.currentTimeMillis();
                currentGroup.patience -= currentGroup.patienceLoss;
                if (daySettings.type == 0 && currentGroup.patience <= 20) {
                    currentGroup.patience = 20;
                }

                // The first tick that reaches zero swaps in animation 330 played once with
                // playSequence(0, 0); the removal branch waits for it to stop.
                if (currentGroup.patience <= 0) {
                    currentGroup.patienceFigures[0] = new Sprite(Resource.findAnimation(330), currentGroup.mainFigure.x, currentGroup.mainFigure.y, -1);
                    currentGroup.patienceFigures[0].playSequence(0, 0);
                }
            }

            // Patience 31 to 60 shows figure 329, and 1 to 30 shows 326. For example, patienceLoss 5 reaches
            // 60 after 8 s, 30 after 14 s and 0 after 20 s.
            if (currentGroup.patience <= 60 && currentGroup.patience > 30) {
                if (currentGroup.patienceFigures[0] == null) {
                    currentGroup.patienceFigures[0] = new Sprite(Resource.findAnimation(329), currentGroup.mainFigure.x, currentGroup.mainFigure.y - currentGroup.mainFigure.animation.offsetY(0), -1);
                    currentGroup.patienceFigures[0].playSequence(0, -1);
                }

                currentGroup.patienceFigures[0].update();
            } else if (currentGroup.patience <= 30 && currentGroup.patience > 0) {
                if (currentGroup.patienceFigures[0].animation.resId != 326) {
                    currentGroup.patienceFigures[0] = new Sprite(Resource.findAnimation(326), currentGroup.mainFigure.x, currentGroup.mainFigure.y - currentGroup.mainFigure.animation.offsetY(0), -1);
                    currentGroup.patienceFigures[0].playSequence(0, -1);
                    currentGroup.patienceFigures[0].animation.resId = 326;
                }

                currentGroup.patienceFigures[0].update();
            } else if (currentGroup.patience <= 0) {
                if (currentGroup.patienceFigures[0].playing) {
                    currentGroup.patienceFigures[0].update();
                } else {
                    // Frees the group's busy flag and applies the same 3-per-member gold loss as a
                    // seated group leaving. The break ends the enumeration, so at most one waiting
                    // group leaves per call.
                    slotBusy[currentGroup.queueSlot] = false;
                    waitingGroups.remove(new Short(Short.parseShort(currentGroup.queueSlot + "")));
                    gold -= 3 * currentGroup.groupSize;
                    currentGroup = null;
                    break;
                }
            }
        }

        // The signals last exactly one update, so each one triggers highlight and animation
        // restarts only once.
        cmdChanged = false;
        cmdDirty = false;
        pendingCmd = -1;
        byte selectedKey;
        // If the selected group is no longer waiting, for example because it left this frame,
        // selectFirstWaitingGroup is called.
        if (cmdState[0] == 0 && (selectedKey = cmdState[1]) >= 0 && !waitingGroups.containsKey(new Short(Short.parseShort(selectedKey + "")))) {
            selectFirstWaitingGroup();
        }

    }

    /*
     * Drives the in-level play screen: it turns touches into the same bits in MainCanvas.pressedKeys
     * that key handling reads, consumes those bits to change the slot selection, the command mode or
     * the visible floor, hands pending table events to idle waiters, and paints the layered scene and
     * HUD. The touch helpers only OR bits into pressedKeys. handleKeyInput then reads them through
     * MainCanvas.consumeKey, acts on at most one, and clears the rest. Much of the state is static
     * (currentFloor, cmdState, the zone rectangles, the swipe origin, and the scroll offsets viewX and
     * viewY), and renderScene draws only what is tagged with floor currentFloor + 1.
     */

    // The fields these methods use; notes on them follow, each under the field's name.
    // screenState:
    /**
     * Sub-screen code tested by renderScene. handleKeyInput sets it to 1 together with
     * setMenuMode(1) and markPause, and to 18 with setShopType(3). Other shown values are 10, 14,
     * 16 and 24.
     */

    // viewX:
    /**
     * Horizontal scroll offset of the play field. It is passed negated to Sprite.drawAt and added
     * to drawNumber coordinates, so sprites and their number badges shift together.
     */

    // viewY:
    /**
     * Vertical scroll offset, used the same way as viewX.
     */

    // currentFloor:
    /**
     * Index of the visible floor, kept between 0 and level.upperFloors by handleKeyInput. Tables, events
     * and floating texts whose floor equals currentFloor + 1 belong to it, and waitersByFloor is
     * indexed by floor - 1.
     */

    // floatingTexts:
    /**
     * Entries are int[] {grid index, value, vertical offset, floor}. renderScene counts the
     * offset down each frame and drops the entry once it passes zero.
     */

    // waitersByFloor:
    /**
     * One Vector of Actor per floor, indexed by floor - 1, which handleKeyInput searches for an
     * idle waiter to take an event.
     */

    // waitingGroups:
    /**
     * Keyed by Short 0 to 3, matching the indices of slotBusy. renderScene looks up one Actor2 for
     * each busy slot, so every busy index needs an entry.
     */

    // pendingTasks:
    /**
     * Pending events as int[] {index into tables, distance mode for findClosestIdleWaiter, floor},
     * keyed by the table's id boxed as a Short. An entry is removed once a waiter takes it.
     */

    // slotBusy:
    /**
     * Which of the four command slots may be highlighted; the cycling and direction keys in
     * handleKeyInput skip false entries.
     */

    // messagePos:
    /**
     * Label position {x, y} for each messageIndex drawn by renderScene.
     */

    // achieved:
    /**
     * While achieved[messageIndex] is true, renderScene shows that message and retires it three
     * seconds after elapsed.
     */

    // bottomMargin:
    /**
     * Height of the bottom strip that applyEdgeInput treats as the soft key bar.
     */

    // zoneAX, zoneAY, zoneBX, zoneBY, zoneCX, zoneCY, zoneW, zoneH:
    /**
     * A value of -1 in either coordinate of a zone disables it. All three zones share zoneW and
     * zoneH.
     */

    // swipeStartX, swipeStartY:
    /**
     * Origin of the current drag. Any value not above 0 (applySwipe writes -1) stops applySwipe
     * and trackSwipeDelta until recordTouchStart sets it again.
     */

    // cmdState:
    /**
     * [0] is the command mode: 0 highlights a slot, 1 dispatches events, and -1 is set by
     * selectFirstWaitingGroup when no slot is busy. [1] is the highlighted slot 0 to 3, or -1 when
     * none is highlighted.
     */

    // cmdDirty:
    /**
     * Raised whenever cmdState[0] changes mode.
     */

    // cmdChanged:
    /**
     * Raised whenever cmdState[1] moves to another slot.
     */

    // pendingCmd:
    /**
     * Number 0 to 5 chosen by keys 16, 32, 64, 128, 256 and 512 while cmdState[0] is 0.
     */

    // Maps a tap on the bottom strip to the left, middle or right soft key.
    public final void applyEdgeInput() {
        // Touches above the strip are left to other handlers. The comparison is >=, so a touch
        // exactly on the strip's top edge counts.
        if (MainCanvas.touchY < ImageUtil.screenHeight - this.bottomMargin) {
            return;
        }
        // The screen width is split into thirds. With a width of 240, x up to 80 is left
        // (0x20000), 81 to 159 is middle (0x10000), and 160 or more is right (0x40000).
        if (MainCanvas.touchX <= ImageUtil.screenWidth / 3) {
            MainCanvas.pressedKeys |= 0x20000;
            return;
        }
        // The width is multiplied before dividing so that 2/3 is not truncated to zero in integer
        // arithmetic.
        if (MainCanvas.touchX > ImageUtil.screenWidth / 3 && MainCanvas.touchX < (ImageUtil.screenWidth * 2) / 3) {
            MainCanvas.pressedKeys |= 0x10000;
            return;
        }
        if (MainCanvas.touchX >= (ImageUtil.screenWidth * 2) / 3) {
            MainCanvas.pressedKeys |= 0x40000;
            return;
        }
    }

    // Maps a tap inside one of the three configured zones to a soft key.
    public final void applyZoneInput() {
        // Bounds are inclusive on all four sides. Zones are tested in the order A, C, B, so where
        // zones overlap the first match wins and only one bit is set.
        if (zoneAX != -1 && zoneAY != -1 && zoneAX <= MainCanvas.touchX && zoneAX + zoneW >= MainCanvas.touchX && zoneAY <= MainCanvas.touchY && zoneAY + zoneH >= MainCanvas.touchY) {
            MainCanvas.pressedKeys |= 0x20000;
            return;
        }
        if (zoneCX != -1 && zoneCY != -1 && zoneCX <= MainCanvas.touchX && zoneCX + zoneW >= MainCanvas.touchX && zoneCY <= MainCanvas.touchY && zoneCY + zoneH >= MainCanvas.touchY) {
            MainCanvas.pressedKeys |= 0x40000;
            return;
        }
        if (zoneBX != -1 && zoneBY != -1 && zoneBX <= MainCanvas.touchX && zoneBX + zoneW >= MainCanvas.touchX && zoneBY <= MainCanvas.touchY && zoneBY + zoneH >= MainCanvas.touchY) {
            MainCanvas.pressedKeys |= 0x10000;
            return;
        }
    }

    /**
     * Takes the three zone origins and one shared size. Pass -1 as a coordinate to switch a zone
     * off.
     */
    public final void setZones(int aX, int aY, int bX, int bY, int cX, int cY, int width, int height) {
        zoneAX = aX;
        zoneAY = aY;
        zoneBX = bX;
        zoneBY = bY;
        zoneCX = cX;
        zoneCY = cY;
        zoneW = width;
        zoneH = height;
    }

    /**
     * Returns the row-major cell index under the touch, or -1 when the touch is outside the grid
     * or lands on a cell at or beyond count. For example, with origin (10,20), 30x40 cells, 3
     * columns, 2 rows and count 5, a touch at (75,65) gives col 2 and row 1. The index is 5, so
     * the result is -1.
     */
    private int gridIndexAt(int gridOriginX, int gridOriginY, int cellWidth, int cellHeight, int columns, int rows, int count, int slotCount) {
        int touchX = MainCanvas.touchX;
        int touchY = MainCanvas.touchY;
        int col = 0;
        int row = 0;
        int index = 0;
        if (touchX >= gridOriginX && touchX <= gridOriginX + columns * cellWidth && touchY >= gridOriginY && touchY <= gridOriginY + rows * cellHeight) {
            col = (touchX - gridOriginX) / cellWidth;
            row = (touchY - gridOriginY) / cellHeight;
            if ((index = row * columns + col) >= 0 && index < count) {
                return index;
            }
            return -1;
        }
        return -1;
    }

    // Each region is {direction, x, y}; a tap inside one presses that direction key.
    private void applyRegionInput(int[][] regions, int regionW, int regionH) {
        int touchX = MainCanvas.touchX;
        int touchY = MainCanvas.touchY;
        int direction = -1;
        // Only the first region that contains the touch is used. The edges are inclusive, so a
        // touch on a shared border goes to the earlier region.
        for (int i = 0; i < regions.length; ++i) {
            if (touchX >= regions[i][1] && touchX <= regions[i][1] + regionW && touchY >= regions[i][2] && touchY <= regions[i][2] + regionH) {
                direction = regions[i][0];
                break;
            }
        }
        // Direction 0, 1, 2 and 3 press bits 1, 2, 4 and 8. Any other value, including -1 for no
        // hit, presses nothing.
        switch (direction) {
            case 0: {
                MainCanvas.pressedKeys |= 1;
                break;
            }
            case 1: {
                MainCanvas.pressedKeys |= 2;
                break;
            }
            case 2: {
                MainCanvas.pressedKeys |= 4;
                break;
            }
            case 3: {
                MainCanvas.pressedKeys |= 8;
            }
        }
    }

    /**
     * Starts a drag. Clearing scrollSpeed makes sure a new touch does not inherit the last drag's
     * vertical speed.
     */
    public final void recordTouchStart() {
        swipeStartX = MainCanvas.touchX;
        swipeStartY = MainCanvas.touchY;
        scrollSpeed = 0;
    }

    // Turns a drag of more than 10 pixels into a direction key press.
    private void applySwipe() {
        // The larger axis decides the direction, and a move of 10 pixels or less on that axis does
        // nothing yet. For example, dx 15 and dy -4 is horizontal, and because dx is positive it
        // presses bit 8. Setting the origin to -1 afterwards makes one drag fire only one key.
        if (swipeStartX > 0 && swipeStartY > 0) {
            int dx = MainCanvas.touchX - swipeStartX;
            int dy = MainCanvas.touchY - swipeStartY;
            if (Math.abs(dx) > Math.abs(dy)) {
                if (Math.abs(dx) <= 10) {
                    return;
                }
                if (dx > 0) {
                    MainCanvas.pressedKeys |= 8;
                    swipeStartX = -1;
                    swipeStartY = -1;
                } else if (dx < 0) {
                    MainCanvas.pressedKeys |= 4;
                    swipeStartX = -1;
                    swipeStartY = -1;
                }
            } else {
                if (Math.abs(dy) <= 10) {
                    return;
                }
                if (dy > 0) {
                    MainCanvas.pressedKeys |= 2;
                    swipeStartX = -1;
                    swipeStartY = -1;
                } else if (dy < 0) {
                    MainCanvas.pressedKeys |= 1;
                    swipeStartX = -1;
                    swipeStartY = -1;
                }
            }
        }
    }

    /**
     * Records the vertical movement since the last sample and then moves the origin to the current
     * touch, so each call measures only the newest step. For example, a y of 100 followed by a y
     * of 92 gives scrollSpeed -8.
     */
    public final void trackSwipeDelta() {
        if (swipeStartX > 0 && swipeStartY > 0) {
            scrollSpeed = MainCanvas.touchY - swipeStartY;
            swipeStartX = MainCanvas.touchX;
            swipeStartY = MainCanvas.touchY;
        }
    }

    /**
     * The else-if chain acts on at most one key per call, and clearKeys at the end drops any other
     * bits raised in the same frame. Keys 16, 32, 64, 128, 256 and 512 stand for table variants 0
     * to 5. In mode 0 they only record pendingCmd. In dispatch mode they hand each cached event,
     * whose table has that variant and whose floor is the visible one, to the nearest idle waiter on
     * that floor.
     */
    private void handleKeyInput() {
        if (MainCanvas.consumeKey(0x40000)) {
            // The first press leaves selection mode for mode 1 and clears the highlight. A press
            // in any other mode pauses.
            if (cmdState[0] == 0) {
                cmdState[0] = 1;
                cmdState[1] = -1;
                cmdDirty = true;
            } else {
                GameScreen.screenState = 1;
                setMenuMode(1);
                markPause();
            }
        } else if (MainCanvas.consumeKey(0x20000)) {
            GameScreen.screenState = 18;
            setShopType(3);
        } else if (MainCanvas.consumeKey(16)) {
            if (cmdState[0] == 0) {
                pendingCmd = 0;
            } else if (cmdState[0] == 1) {
                pendingEvent = null;
                Enumeration pendingEvents = pendingTasks.elements();
                while (pendingEvents.hasMoreElements()) {
                    pendingEvent = (int[]) pendingEvents.nextElement();
                    currentTable = (Table) tables.elementAt(pendingEvent[0]);
                    // Only events for a table of the pressed variant and on the visible floor
                    // (pendingEvent[2] == currentFloor + 1) are dispatched.
                    if (currentTable.variant != 0 || pendingEvent == null || pendingEvent[2] != currentFloor + 1) continue;
                    floorWaiters = (Vector) waitersByFloor.elementAt(pendingEvent[2] - 1);
                    // A -1 result means the floor has no idle waiter, so the scan stops. The
                    // remaining events stay in pendingTasks for a later press.
                    int waiterIndex = findClosestIdleWaiter(floorWaiters, currentTable.serviceCell, pendingEvent[1]);
                    if (waiterIndex == -1) break;
                    currentStaff = (Actor) floorWaiters.elementAt(waiterIndex);
                    // Giving the event to the waiter as its task marks the waiter as taken;
                    // findClosestIdleWaiter skips waiters whose task is not null.
                    currentStaff.task = pendingEvent;
                    // The event is keyed by the table's id converted to a Short, so the same
                    // conversion is used to remove it.
                    pendingTasks.remove(new Short(Short.parseShort(currentTable.id + "")));
                    pendingEvent = null;
                }
            }
        } else if (MainCanvas.consumeKey(32)) {
            if (cmdState[0] == 0) {
                pendingCmd = 1;
            } else if (cmdState[0] == 1) {
                pendingEvent = null;
                Enumeration pendingEvents = pendingTasks.elements();
                while (pendingEvents.hasMoreElements()) {
                    pendingEvent = (int[]) pendingEvents.nextElement();
                    currentTable = (Table) tables.elementAt(pendingEvent[0]);
                    if (currentTable.variant != 1 || pendingEvent == null || pendingEvent[2] != currentFloor + 1) continue;
                    floorWaiters = (Vector) waitersByFloor.elementAt(pendingEvent[2] - 1);
                    int waiterIndex = findClosestIdleWaiter(floorWaiters, currentTable.serviceCell, pendingEvent[1]);
                    if (waiterIndex == -1) break;
                    currentStaff = (Actor) floorWaiters.elementAt(waiterIndex);
                    currentStaff.task = pendingEvent;
                    pendingTasks.remove(new Short(Short.parseShort(currentTable.id + "")));
                    pendingEvent = null;
                }
            }
        } else if (MainCanvas.consumeKey(64)) {
            if (cmdState[0] == 0) {
                pendingCmd = 2;
            } else if (cmdState[0] == 1) {
                pendingEvent = null;
                Enumeration pendingEvents = pendingTasks.elements();
                while (pendingEvents.hasMoreElements()) {
                    pendingEvent = (int[]) pendingEvents.nextElement();
                    currentTable = (Table) tables.elementAt(pendingEvent[0]);
                    if (currentTable.variant != 2 || pendingEvent == null || pendingEvent[2] != currentFloor + 1) continue;
                    floorWaiters = (Vector) waitersByFloor.elementAt(pendingEvent[2] - 1);
                    int waiterIndex = findClosestIdleWaiter(floorWaiters, currentTable.serviceCell, pendingEvent[1]);
                    if (waiterIndex == -1) break;
                    currentStaff = (Actor) floorWaiters.elementAt(waiterIndex);
                    currentStaff.task = pendingEvent;
                    pendingTasks.remove(new Short(Short.parseShort(currentTable.id + "")));
                    pendingEvent = null;
                }
            }
        } else if (MainCanvas.consumeKey(128)) {
            // For keys 16, 32 and 64, dispatch needs cmdState[0] to be exactly 1. From key 128 on,
            // any nonzero mode dispatches, including -1.
            if (cmdState[0] != 0) {
                pendingEvent = null;
                Enumeration pendingEvents = pendingTasks.elements();
                while (pendingEvents.hasMoreElements()) {
                    pendingEvent = (int[]) pendingEvents.nextElement();
                    currentTable = (Table) tables.elementAt(pendingEvent[0]);
                    if (currentTable.variant != 3 || pendingEvent == null || pendingEvent[2] != currentFloor + 1) continue;
                    floorWaiters = (Vector) waitersByFloor.elementAt(pendingEvent[2] - 1);
                    int waiterIndex = findClosestIdleWaiter(floorWaiters, currentTable.serviceCell, pendingEvent[1]);
                    if (waiterIndex == -1) break;
                    currentStaff = (Actor) floorWaiters.elementAt(waiterIndex);
                    currentStaff.task = pendingEvent;
                    pendingTasks.remove(new Short(Short.parseShort(currentTable.id + "")));
                    pendingEvent = null;
                }
            } else {
                pendingCmd = 3;
            }
        } else if (MainCanvas.consumeKey(256)) {
            if (cmdState[0] != 0) {
                pendingEvent = null;
                Enumeration pendingEvents = pendingTasks.elements();
                while (pendingEvents.hasMoreElements()) {
                    pendingEvent = (int[]) pendingEvents.nextElement();
                    currentTable = (Table) tables.elementAt(pendingEvent[0]);
                    if (currentTable.variant != 4 || pendingEvent == null || pendingEvent[2] != currentFloor + 1) continue;
                    floorWaiters = (Vector) waitersByFloor.elementAt(pendingEvent[2] - 1);
                    int waiterIndex = findClosestIdleWaiter(floorWaiters, currentTable.serviceCell, pendingEvent[1]);
                    if (waiterIndex == -1) break;
                    currentStaff = (Actor) floorWaiters.elementAt(waiterIndex);
                    currentStaff.task = pendingEvent;
                    pendingTasks.remove(new Short(Short.parseShort(currentTable.id + "")));
                    pendingEvent = null;
                }
            } else {
                pendingCmd = 4;
            }
        } else if (MainCanvas.consumeKey(512)) {
            if (cmdState[0] != 0) {
                pendingEvent = null;
                Enumeration pendingEvents = pendingTasks.elements();
                while (pendingEvents.hasMoreElements()) {
                    pendingEvent = (int[]) pendingEvents.nextElement();
                    currentTable = (Table) tables.elementAt(pendingEvent[0]);
                    if (currentTable.variant != 5 || pendingEvent == null || pendingEvent[2] != currentFloor + 1) continue;
                    floorWaiters = (Vector) waitersByFloor.elementAt(pendingEvent[2] - 1);
                    int waiterIndex = findClosestIdleWaiter(floorWaiters, currentTable.serviceCell, pendingEvent[1]);
                    if (waiterIndex == -1) break;
                    currentStaff = (Actor) floorWaiters.elementAt(waiterIndex);
                    currentStaff.task = pendingEvent;
                    pendingTasks.remove(new Short(Short.parseShort(currentTable.id + "")));
                    pendingEvent = null;
                }
            } else {
                pendingCmd = 5;
            }
        } else if (MainCanvas.consumeKey(1024)) {
            // The floor cannot go below 0. Dropping from 1 to 0 also calls scrollWaitingGroupsDown.
            if (currentFloor > 0) {
                --currentFloor;
                if (currentFloor == 0) {
                    scrollWaitingGroupsDown();
                }
            }
        } else if (MainCanvas.consumeKey(4096)) {
            // The floor cannot go past level.upperFloors. Rising from 0 to 1 calls scrollWaitingGroupsUp.
            if (currentFloor < level.upperFloors) {
                ++currentFloor;
                if (currentFloor == 1) {
                    scrollWaitingGroupsUp();
                }
                // While autoStart is on and hint 1 is not yet done, each step up clears the
                // drawQueue and opens state 24 for hint 1.
                if (autoStart && !hintDone[1]) {
                    drawQueue.clear();
                    hintStep = 1;
                    GameScreen.screenState = 24;
                    setMessageType(1);
                }
            }
        } else if (MainCanvas.consumeKey(2048) || MainCanvas.consumeKey(65536)) {
            if (cmdState[0] == 0) {
                // Moves the highlight one step forward, wrapping from 3 to 0, and then skips slots
                // that are not busy. For example, with slotBusy {true,false,true,false} and the
                // highlight on 0, the step goes to 1, which is not busy, so the highlight lands on
                // 2. The loop only ends when at least one entry of slotBusy is true.
                if (cmdState[1] == 3) {
                    cmdState[1] = 0;
                } else {
                    cmdState[1] += 1;
                }
                while (!slotBusy[cmdState[1]]) {
                    cmdState[1] += 1;
                    if (cmdState[1] != 4) continue;
                    cmdState[1] = 0;
                }
                cmdChanged = true;
            } else if (cmdState[0] == 1) {
                // From dispatch mode this key returns to selection mode with the first busy slot
                // highlighted. If no slot is busy, nothing changes.
                int firstBusySlot = -1;
                for (int i = 0; i < 4; ++i) {
                    if (!slotBusy[i]) continue;
                    firstBusySlot = i;
                    break;
                }
                if (firstBusySlot >= 0) {
                    cmdDirty = true;
                    cmdState[0] = 0;
                    cmdState[1] = (byte) firstBusySlot;
                }
            }
        } else if (MainCanvas.consumeKey(1)) {
            // In selection mode the direction bits jump straight to a fixed slot: 1 to slot 0, 2
            // to slot 3, 4 to slot 1 and 8 to slot 2. Each jump happens only if that slot is busy.
            if (cmdState[0] == 0 && slotBusy[0]) {
                cmdState[1] = 0;
                cmdChanged = true;
            }
        } else if (MainCanvas.consumeKey(2)) {
            if (cmdState[0] == 0 && slotBusy[3]) {
                cmdState[1] = 3;
                cmdChanged = true;
            }
        } else if (MainCanvas.consumeKey(4)) {
            if (cmdState[0] == 0 && slotBusy[1]) {
                cmdState[1] = 1;
                cmdChanged = true;
            }
        } else if (MainCanvas.consumeKey(8) && cmdState[0] == 0 && slotBusy[2]) {
            cmdState[1] = 2;
            cmdChanged = true;
        }
        MainCanvas.clearKeys();
    }

    // Picks the idle waiter with the shortest grid distance to the target cell.
    private int findClosestIdleWaiter(Vector waiters, int targetTile, int taskKind) {
        // Returns the index in waiters of the chosen idle waiter, or -1 if every waiter has a type above
        // 0 or already holds a task. As a side effect it leaves this.currentStaff on the last waiter
        // it examined.
        int bestIndex = -1;
        int bestDist = -1;
        // Grid positions are row-major. For example, with 10 columns, position 23 is column 3, row
        // 2.
        int targetCol = targetTile % Grid.columns;
        int targetRow = targetTile / Grid.columns;
        // The loop walks from the end, so when distances are close the later waiters in the Vector
        // are examined first.
        for (int waiterIndex = waiters.size() - 1; waiterIndex >= 0; --waiterIndex) {
            this.currentStaff = (Actor) waiters.elementAt(waiterIndex);
            if (this.currentStaff.type > 0 || this.currentStaff.task != null) continue;
            int dist;
            // In taskKind 2 the distance counts the path from the waiter's current tile back to its home
            // tile plus the path from its home tile to the target. For every other kind it is the
            // Manhattan distance from the current tile to the target.
            if (taskKind == 2) {
                int homeCol = this.currentStaff.homeTile % Grid.columns;
                int homeRow = this.currentStaff.homeTile / Grid.columns;
                int currentCol = this.currentStaff.body.depthIndex % Grid.columns;
                int currentRow = this.currentStaff.body.depthIndex / Grid.columns;
                dist = Math.abs(homeCol - currentCol) + Math.abs(homeRow - currentRow) + Math.abs(homeCol - targetCol) + Math.abs(homeRow - targetRow);
            } else {
                int col = this.currentStaff.body.depthIndex % Grid.columns;
                int row = this.currentStaff.body.depthIndex / Grid.columns;
                dist = Math.abs(col - targetCol) + Math.abs(row - targetRow);
            }
            // A later candidate replaces the current best only if it is at least 2 closer. For
            // example, with a best of 5, a distance of 4 is ignored but a distance of 3 wins.
            if (bestIndex != -1 && bestDist <= dist + 1) continue;
            bestDist = dist;
            bestIndex = waiterIndex;
        }
        return bestIndex;
    }

    /**
     * Works only in selection mode. It highlights the lowest busy slot and returns true. When no
     * slot is busy it sets the mode to -1 and returns false.
     */
    private boolean selectFirstWaitingGroup() {
        if (cmdState[0] != 0) {
            return false;
        }
        for (int i = 0; i < this.slotBusy.length; ++i) {
            if (!this.slotBusy[i]) continue;
            cmdState[1] = (byte) i;
            cmdChanged = true;
            return true;
        }
        cmdState[0] = -1;
        cmdDirty = true;
        return false;
    }

    /**
     * Paints one frame in a fixed order: the floor background, table sprites with variant badges,
     * drawQueue, bubbles and shadows, busy slot groups, dish table numbers on floor 0, floating numbers,
     * the top HUD, the bottom soft key art for the current screenState, and finally any timed
     * message. It also points floorWaiters at the waiter list of the visible floor.
     */
    private void renderScene(Graphics g) {
        // Floor 0 paints the level body and the dish figures of phase 3 groups. The back button
        // appears only when the level number is above 0. Floors 1 and 2 use the header and footer
        // paint.
        if (currentFloor == 0) {
            level.paint(g);
            g.setColor(0);
            Enumeration enumeration = seatedGroups.elements();
            while (enumeration.hasMoreElements()) {
                currentGroup = (Actor2) enumeration.nextElement();
                if (currentGroup.dishFigure == null || currentGroup.phase != 3) continue;
                currentGroup.dishFigure.drawAt(g, -viewX, -viewY, 0);
            }
            floorWaiters = firstFloorWaiters;
            if (backButton != null && this.level.upperFloors > 0) {
                backButton.update();
                backButton.drawAt(g, -viewX, -viewY, 0);
            }
        } else if (currentFloor == 1) {
            level.paintHeader(g);
            floorWaiters = secondFloorWaiters;
            if (nextButton != null) {
                nextButton.update();
                nextButton.drawAt(g, -viewX, -viewY, 0);
            }
            if (backButton != null && this.level.upperFloors > 1) {
                backButton.update();
                backButton.drawAt(g, -viewX, -viewY, 0);
            }
        } else if (currentFloor == 2) {
            level.paintFooter(g);
            floorWaiters = thirdFloorWaiters;
            if (nextButton != null) {
                nextButton.update();
                nextButton.drawAt(g, -viewX, -viewY, 0);
            }
        }
        for (int i = 0; i < tables.size(); ++i) {
            currentTable = (Table) tables.elementAt(i);
            // Inactive tables and tables of other floors are skipped. Each remaining table gets a
            // badge showing its variant plus one, drawn above the top of its sprite frame.
            if (!currentTable.active || currentTable.floor != currentFloor + 1) continue;
            currentTable.sprite.drawAt(g, -viewX, -viewY, 0);
            drawNumber(currentTable.variant + 1, g, 791, currentTable.sprite.x - 7 + viewX, currentTable.sprite.y - currentTable.sprite.animation.offsetY(0) + 7 + viewY, 0);
            if (currentTable.group == null) continue;
            // The dish (dishFigure) is drawn only while the table's group is at phase 4 with a
            // started timer. The label figure is drawn for phases 1, 5 and 6.
            if (currentTable.group.phase == 4 && currentTable.group.endTime != 0L) {
                currentTable.group.dishFigure.drawAt(g, -viewX, -viewY, 0);
            }
            if (currentTable.group.phase != 1 && currentTable.group.phase != 5 && currentTable.group.phase != 6) continue;
            currentTable.group.labelFigure.drawAt(g, -viewX, -viewY, 0);
        }
        this.drawQueue.drawAll(g, viewX, viewY);
        for (int i = 0; i < tables.size(); ++i) {
            currentTable = (Table) tables.elementAt(i);
            if (!currentTable.active || currentTable.floor != currentFloor + 1) continue;
            if (currentTable.group != null && currentTable.drawState == 1) {
                currentTable.drawBubble(g);
            }
            // The table shadow appears only when daySettings.type is 0 and the shadow's anchor is 1.
            if (currentTable.shadow == null || daySettings.type != 0 || currentTable.shadow.anchor != 1) continue;
            currentTable.shadow.drawAt(g, -viewX, -viewY, 0);
        }
        for (int i = 0; i < 4; ++i) {
            if (!slotBusy[i]) continue;
            // The number drawn above the group is its groupSize value, placed one frame width above
            // the figure.
            currentGroup = (Actor2) waitingGroups.get(new Short(Short.parseShort(i + "")));
            if (currentGroup.patienceFigures[0] != null) {
                currentGroup.patienceFigures[0].drawAt(g, -viewX, -viewY, 0);
            }
            drawNumber(currentGroup.groupSize, g, 792, currentGroup.mainFigure.x - 7 + viewX, currentGroup.mainFigure.y - currentGroup.mainFigure.animation.offsetX(0) + viewY, 0);
        }
        if (currentFloor == 0) {
            Enumeration enumeration = seatedGroups.elements();
            while (enumeration.hasMoreElements()) {
                currentGroup = (Actor2) enumeration.nextElement();
                if (currentGroup.dishFigure == null || currentGroup.phase != 3) continue;
                // When table.floor (the floor) is 1, only the table number (variant plus one) is
                // shown. Otherwise the floor, a separator cut from sprite 74, and the table number
                // are drawn side by side.
                if (currentGroup.table.floor == 1) {
                    drawNumber(currentGroup.table.variant + 1, g, 380, currentGroup.dishFigure.x + viewX, currentGroup.dishFigure.y - 3 * currentGroup.dishFigure.animation.offsetY(0) - 5 + viewY, 0);
                    continue;
                }
                drawNumber(currentGroup.table.floor, g, 380, currentGroup.dishFigure.x - 8 + viewX, currentGroup.dishFigure.y - 3 * currentGroup.dishFigure.animation.offsetY(0) - 5 + viewY, 0);
                Resource.drawRegion(g, Resource.findSprite(74).getImage(), 80, 0, 8, 11, 0, currentGroup.dishFigure.x - 2 + viewX, currentGroup.dishFigure.y - 3 * currentGroup.dishFigure.animation.offsetY(0) - 4 + viewY, 0);
                drawNumber(currentGroup.table.variant + 1, g, 380, currentGroup.dishFigure.x + 4 + viewX, currentGroup.dishFigure.y - 3 * currentGroup.dishFigure.animation.offsetY(0) - 5 + viewY, 0);
            }
        }
        // Floating numbers rise one pixel per frame and vanish once their offset drops below zero.
        for (int i = floatingTexts.size() - 1; i >= 0; --i) {
            int[] floatingText;
            // Only entries whose floor matches the visible floor are drawn and aged. The Vector
            // is walked backward, so removing an entry does not skip the next one.
            if ((floatingText = (int[]) floatingTexts.elementAt(i))[3] - 1 != currentFloor) continue;
            int col = floatingText[0] % Grid.columns;
            int row = floatingText[0] / Grid.columns;
            drawNumber(floatingText[1], g, 380, col * Grid.cellWidth + viewX, row * Grid.cellHeight + floatingText[2] + viewY, 0);
            // An entry that starts with offset 3 is drawn at offsets 3, 2, 1 and 0 and is then
            // removed, so it lasts four frames.
            floatingText[2] = floatingText[2] - 1;
            if (floatingText[2] >= 0) continue;
            floatingTexts.removeElementAt(i);
        }
        // These positions are derived from sprite sizes so the soft key art centers inside the
        // corner pieces.
        int barOffsetLeft = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 2;
        int barOffsetRight = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        int statusRowX = Resource.findSprite(464).getWidth() + 3;
        int secondLineY = Resource.findSprite(footerIds[0]).getHeight();
        int timerX = ImageUtil.screenWidth - Resource.findSprite(461).getWidth() * 2;
        int timerY = Resource.findSprite(461).getHeight() + 5;
        int topLabelX = statusRowX + 15;
        // The top-left HUD has two rows, each a row of footer sprites with an icon and a number:
        // coinCount on the first row and gold on the second.
        drawSpriteRow(g, footerIds, statusRowX, 0, 6);
        Resource.draw(g, 464, 0, 0, 0);
        drawNumber(coinCount, g, 380, topLabelX, 5, 0);
        drawSpriteRow(g, footerIds, statusRowX, secondLineY, 6);
        Resource.draw(g, 21, 0, secondLineY, 0);
        drawNumber(gold, g, 380, topLabelX, secondLineY + 5, 0);
        Resource.draw(g, 461, timerX, 0, 0);
        // Values below 10 are zero-padded to two digits. For example, 7 is drawn as "07", so the
        // field keeps the same width.
        if (this.minutesLeft < 10) {
            drawString(new StringBuffer().append("0").append(this.minutesLeft).toString(), g, 463, timerX, timerY, 0);
        } else {
            drawNumber(this.minutesLeft, g, 463, timerX, timerY, 0);
        }
        // A 13x16 region at x 130 of sprite 463 is drawn between the two numbers, at timerX + 26.
        Resource.drawRegion(g, Resource.findSprite(463).getImage(), 130, 0, 13, 16, 0, timerX + 26, timerY, 0);
        if (secondsLeft < 10) {
            drawString(new StringBuffer().append("0").append(this.secondsLeft).toString(), g, 463, timerX + 39, timerY, 0);
        } else {
            drawNumber(this.secondsLeft, g, 463, timerX + 39, timerY, 0);
        }
        if (screenState == 10) {
            if (!waitingGroups.isEmpty()) {
                hudPanel.update();
                hudPanel.draw(g, 0);
            }
            int bottomRightY = ImageUtil.screenHeight - Resource.findSprite(231).getHeight();
            Resource.draw(g, 477, 5, ImageUtil.screenHeight - Resource.findSprite(477).getHeight(), 0);
            // The centered bottom art switches between sprites 823 and 824 depending on whether
            // the command mode is 0.
            if (cmdState[0] == 0) {
                Resource.draw(g, 200, barOffsetRight, bottomRightY, 0);
                Resource.draw(g, 823, (ImageUtil.screenWidth - Resource.findSprite(823).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(823).getHeight(), 0);
            } else {
                Resource.draw(g, 231, barOffsetRight, bottomRightY, 0);
                Resource.draw(g, 824, (ImageUtil.screenWidth - Resource.findSprite(824).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(824).getHeight(), 0);
            }
        } else if (screenState == 1) {
            int bottomLeftY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
            Resource.draw(g, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
            Resource.draw(g, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
            Resource.draw(g, 202, barOffsetLeft, bottomLeftY, 0);
            Resource.draw(g, 200, barOffsetRight, bottomLeftY, 0);
        } else if (screenState == 14) {
            int bottomLeftY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
            Resource.draw(g, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
            Resource.draw(g, 202, barOffsetLeft, bottomLeftY, 0);
        } else if (screenState == 16) {
            Resource.draw(g, 202, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(202).getHeight(), 0);
        } else if (screenState == 24) {
            Resource.draw(g, 202, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(202).getHeight(), 0);
        }
        // Each message stays for three seconds before the next one is shown.
        if (daySettings.type == 0 && achieved[messageIndex]) {
            // The message draws at its own messagePos entry.
            drawLabel(g, dialogLines[messageIndex], messagePos[messageIndex][0], messagePos[messageIndex][1]);
            // Once 3000 ms have passed since elapsed, the flag is cleared and the index advances.
            // For messages 0, 1, 3 and 4, state 24 is also entered through setMessageType(0).
            if (System.currentTimeMillis() - elapsed >= 3000L) {
                achieved[messageIndex] = false;
                if (messageIndex <= 1 || messageIndex == 4 || messageIndex == 3) {
                    GameScreen.screenState = 24;
                    setMessageType(0);
                }
                ++messageIndex;
            }
        }
    }

    /*
     * Grid path search for a screen, plus static drawing helpers for sprite groups, bitmap digits, a
     * timed intro logo sequence and full-screen wipe transitions. findPath walks a copy of a collision
     * map cell by cell toward a target, ranking the four moves at each step with setDirections and
     * shortening the result with pruneLoops; the walk keeps its tip and the entry before it in
     * nextNode and pathNode and reuses the directions buffer. The intro needs loadIntroImages first,
     * then drawIntro every frame until it returns true. Transitions need startTransition, then
     * drawTransitionFrame every frame until it returns false.
     */

	public String msg;
	
	/**
	 * Returns path holding path entries from start to target, with cells numbered row * Grid.columns +
	 * col; an empty vector means no route was found or start equals target. The search is depth
	 * first: from the tip it tries the four moves in setDirections order, steps to the first free
	 * unvisited cell, and on a dead end seals that cell and backs up one entry. path is cleared
	 * first, so anything passed in is lost.
	 */
	private Vector findPath(int start, int target, Vector path, byte collisionMap[]) {
		path.removeAllElements();
		pathNode = nextNode = null;
		int col = (target % Grid.columns) - (start % Grid.columns);
		int row = (target / Grid.columns) - (start / Grid.columns);
		if (col == 0 && row == 0) {
			return path;
		}

		// Work on a copy so dead ends can be sealed without touching the caller's map: 0 stays
		// walkable, every other value becomes -1.
		byte searchMap[] = new byte[collisionMap.length];
		for (int i = 0; i < searchMap.length; i++) {
			if (collisionMap[i] == 0) {
				searchMap[i] = collisionMap[i];
			} else {
				searchMap[i] = -1;
			}
		}
		// init step 1
		pathNode = new int[] { -1, start, -1 }; // from, to, decision
		path.addElement(pathNode);
		// step 2-decides which next point is good to choice
		setDirections(directions, target, path);
		// First move from the start; if the fourth and last candidate also fails, the start is
		// boxed in and an empty vector comes back.
		for (int i = 0; i < directions.length; i++) {
			// A +1 move landing in column 0, or a -1 move landing in the last column, has wrapped
			// across a row edge and counts as off the grid, as do indices at or below 0 and at or
			// past the map length.
			candidate = directions[i] + pathNode[1]; // get to first direction
													// from collection list
			if ((directions[i] == 1 && candidate % Grid.columns == 0)
					|| (directions[i] == -1 && candidate % Grid.columns == Grid.columns - 1)
					|| (candidate <= 0) || (candidate >= searchMap.length)) {
				if (i == directions.length - 1) {
					path.removeAllElements();
					return path;
				}
			} else if (searchMap[candidate] != 0) {
				if (i == directions.length - 1) {
					path.removeAllElements();
					return path;
				}
			} else if (searchMap[candidate] == 0) {
				// Record the move on the start entry, append the new tip and re-rank the moves
				// from it.
				pathNode[2] = candidate; // way decision
				nextNode = new int[] { pathNode[1], candidate, -1 };
				path.addElement(nextNode);
				setDirections(directions, target, path);
				break;
			}
		}
		// One step reached the target, so the search ends here.
		if (!isOffPath(target, path)) {
			return path;
		}
		// keep stepping until the target is on the path
		while (true) {
			// Grow from the tip; a candidate is rejected if off the grid, blocked or already on
			// the path, which keeps the walk from circling.
			for (int i = 0; i < directions.length; i++) {
				candidate = directions[i] + nextNode[1]; // find first direction
														// from collection list
				if ((directions[i] == 1 && candidate % Grid.columns == 0)
						|| (directions[i] == -1 && candidate % Grid.columns == Grid.columns - 1)
						|| (candidate <= 0)
						|| (candidate >= searchMap.length)
						|| searchMap[candidate] != 0
						|| searchMap[candidate] != 0
						|| isOnPath(candidate, path)) {
					if (i == directions.length - 1) {
						// All four moves failed: seal the tip cell so no later step re-enters it,
						// then back up.
						searchMap[nextNode[1]] = -1;
						nextNode = pathNode;
						if (path.size() > 2) {// <----- walk backwards
							// With three or more entries, the entry two below the tip becomes
							// pathNode and the dead tip is removed, so the previous entry is
							// the tip again.
							pathNode = (int[]) path.elementAt(path.size() - 3);
							setDirections(directions, target, path);
							path.removeElementAt(path.size() - 1);
						} else {
							// Only the start and one step are left: drop the step and retry the
							// start's neighbours; the sealed cell now fails the map check, and if
							// no neighbour is free the search gives up with an empty vector.
							path.removeElementAt(path.size() - 1);
							setDirections(directions, target, path);
							for (int j = 0; j < directions.length; j++) {
								candidate = directions[j] + pathNode[1];
								if ((directions[j] == 1 && candidate
										% Grid.columns == 0)
										|| (directions[j] == -1 && candidate
												% Grid.columns == Grid.columns - 1)
										|| (candidate <= 0)
										|| (candidate >= searchMap.length)) {
									if (j == directions.length - 1) {
										path.removeAllElements();
										return path;
									}
								} else if (searchMap[candidate] != 0) {
									if (j == directions.length - 1) {
										path.removeAllElements();
										return path;
									}
								} else if (searchMap[candidate] == 0) {
									pathNode[2] = candidate;
									nextNode = new int[] { pathNode[1],
											candidate, -1 };
									path.addElement(nextNode);
									setDirections(directions, target, path);
									break;
								}
							}

						}
					}
				} else {
					// Advance: the old tip becomes pathNode and records the move, and the new
					// cell is appended as the tip.
					pathNode = nextNode;
					pathNode[2] = candidate;
					nextNode = new int[] { pathNode[1], candidate, -1 };
					path.addElement(nextNode);
					setDirections(directions, target, path);
					break;
				}
			}
			// Stop as soon as any entry's to cell is the target.
			if (!isOffPath(target, path)) {
				break;
			}
		}

		// Shorten the path one removal per pruneLoops call until a call removes nothing.
		while (true) {
			int size = path.size();
			if (pruneLoops(path, size)) {
				continue;
			}
			break;
		}
		// Drop the start entry so the returned list begins with the first move.
		path.removeElementAt(0);
		return path;

	}

	/**
	 * True when no entry's to cell equals target.
	 */
	private boolean isOffPath(int target, Vector path) {
		for (int i = path.size() - 1; i >= 0; i--) {
			int wayPoint[] = (int[]) path.elementAt(i);
			if (wayPoint[1] == target) {
				return false; // not out of track
			}
		}
		return true; // out of track
	}

	/**
	 * True if cell is already the to cell of some entry; findPath uses this to refuse revisiting a
	 * cell.
	 */
	private boolean isOnPath(int cell, Vector path) {
		for (int i = path.size() - 1; i >= 0; i--) {
			int wayPoint[] = (int[]) path.elementAt(i);
			if (wayPoint[1] == cell) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for an entry i and an earlier entry j whose cells are neighbours (index difference 1
	 * or Grid.columns) with at least one entry between them, and removes the entry right after j.
	 * The loop returns true on its first removal, so the size comparison at the end only ever sees
	 * an unchanged vector and returns false; each call removes at most one entry.
	 */
	private boolean pruneLoops(Vector path, int size) {
		// drop one point of a detour whose ends are neighbouring cells
		for (int i = path.size() - 1; i >= 0; i--) {
			int wayPoint[] = (int[]) path.elementAt(i);
			// j runs only up to path.size() - i - 3, so late entries are compared with few earlier
			// ones; with 7 entries and i = 4, j can only be 0.
			for (int j = 0; j <= (path.size() - 1) - (i + 2); j++) {
				int earlierPoint[] = (int[]) path.elementAt(j);
				if ((Math.abs(wayPoint[1] - earlierPoint[1]) == 1 || (Math
						.abs(wayPoint[1] - earlierPoint[1]) == Grid.columns))
						&& i - j - 1 > 0) {
					path.removeElementAt(j + 1);
					return true;
				}
			}
		}

		if (size == path.size()) {
			return false;
		}
		return true;
	}

	/**
	 * Fills moves with four move offsets measured from the newest entry of path toward target: slot 0
	 * steps along the axis with the larger distance (horizontal on ties), slot 1 along the other
	 * axis toward the target, slots 2 and 3 are the opposite steps. Example: target 3 columns
	 * right and 1 row index lower gives {1, -Grid.columns, -1, Grid.columns}. If the newest
	 * entry is the target, moves keeps its old values.
	 */
	private void setDirections(int moves[], int target, Vector path) {

		int lastPoint[] = (int[]) path.lastElement();
		int col = (target % Grid.columns) - (lastPoint[1] % Grid.columns);
		int row = (target / Grid.columns) - (lastPoint[1] / Grid.columns);
		if (col == 0 && row == 0) {
			return;
		}
		int horizontalSlot = 0;
		int verticalSlot = 1;
		int horizontalBackSlot = 2;
		int verticalBackSlot = 3;
		// Try horizontal steps first, unless the row distance is larger;
		// then try vertical steps first.
		if (Math.abs(col) < Math.abs(row)) {
			horizontalSlot = 1;
			verticalSlot = 0;
			horizontalBackSlot = 3;
			verticalBackSlot = 2;
		}

		if (col > 0) {
			moves[horizontalSlot] = 1;
			moves[horizontalBackSlot] = -1;
			if (row > 0) {
				moves[verticalSlot] = Grid.columns;
				moves[verticalBackSlot] = -Grid.columns;
			} else {
				moves[verticalSlot] = -Grid.columns;
				moves[verticalBackSlot] = Grid.columns;
			}

		} else if (col == 0) {
			// col 0 here means row is nonzero, so vertical moves already lead and +1 is only the
			// first sideways try; a row delta of 0 always takes the -Grid.columns branch.
			moves[horizontalSlot] = 1;
			moves[horizontalBackSlot] = -1;
			if (row > 0) {
				moves[verticalSlot] = Grid.columns;
				moves[verticalBackSlot] = -Grid.columns;
			} else {
				moves[verticalSlot] = -Grid.columns;
				moves[verticalBackSlot] = Grid.columns;
			}
		} else if (col < 0) {
			moves[horizontalSlot] = -1;
			moves[horizontalBackSlot] = 1;
			if (row > 0) {
				moves[verticalSlot] = Grid.columns;
				moves[verticalBackSlot] = -Grid.columns;
			} else {
				moves[verticalSlot] = -Grid.columns;
				moves[verticalBackSlot] = Grid.columns;
			}
		}
	}

	/**
	 * Stores trackName in msg and passes it with loops to the dialog between stopCurrentTrack and closeStream calls.
	 */
	public final void playMusic(String trackName, int loops) {
		if (musicPlayer == null) {
			musicPlayer = new Dialog();
		}
		msg = trackName;
		musicPlayer.stopCurrentTrack();
		musicPlayer.play(0, msg, loops);
		musicPlayer.closeStream();
	}

	/**
	 * Draws the sprite at x and again one sprite width to its right, the second copy with
	 * draw's last argument 2 instead of 0.
	 */
	private void drawSpritePair(Graphics g, short spriteId, int x, int y) {
		Resource.draw(g, spriteId, x, y, 0);
		Resource.draw(g, spriteId, x + Resource.findSprite(spriteId).getWidth(), y, 2);
	}

	/**
	 * Draws four copies in a 2 by 2 block: i / 2 picks the column and i % 2 the row, so i = 0..3
	 * land top-left, bottom-left, top-right, bottom-right, and i itself is passed as draw's
	 * last argument.
	 */
	private void drawSpriteGrid(Graphics g, short spriteId, int x, int y) {
		for (int i = 0; i < 4; i++) {
			Resource.draw(g, spriteId, x + (i / 2)
					* Resource.findSprite(spriteId).getWidth(), y
					+ (i % 2) * Resource.findSprite(spriteId).getHeight(), i);
		}
	}

	/**
	 * Draws spriteIds[0] as a cap at x, middleCount copies of spriteIds[1] after it, and spriteIds[0]
	 * again with argument 2 after those. Example: cap width 4, middle width 6, middleCount 3 puts
	 * middles at x+4, x+10, x+16 and the second cap at x+22.
	 */
	private void drawSpriteRow(Graphics g, short spriteIds[], int x, int y,
			int middleCount) {
		Resource
				.draw(g, spriteIds[0], x, y, 0);
		Resource
				.draw(
						g,
						spriteIds[0], // reverse
						x
								+ Resource.findSprite(spriteIds[0])
										.getWidth()
								+ middleCount
								* Resource.findSprite(spriteIds[1])
										.getWidth(), y, 2);
		for (int i = 0; i < middleCount; i++) {
			Resource
					.draw(
							g,
							spriteIds[1],
							x
									+ Resource.findSprite(spriteIds[0])
											.getWidth()
									+ (i * Resource
											.findSprite(spriteIds[1])
											.getWidth()), y, 0);
		}
	}

	/**
	 * Draws the decimal digits of value from a font strip whose glyph for digit d starts at d *
	 * fontWidth. Non-digit characters such as a minus sign are skipped but still counted in the
	 * returned width, which is 13 per character whatever the font. Example: 205 with a 6-wide font
	 * and dir 0 puts digits at x, x+7, x+14 and returns 39.
	 */
	public final static int drawNumber(int value, Graphics g, int spriteId,
			int x, int y, int dir) {
		int i = 0;
		int xOffset = i;
		char chars[] = String.valueOf(value).toCharArray();
		int fontWidth = 5;
		int fontHeight = 5;
		Image fontImage = Resource.findSprite(spriteId).getImage();

		// Glyph size is chosen by font sprite id; ids not listed keep 5 by 5.
		if(spriteId == 380){
			fontWidth = 9;
			fontHeight = 14;
		}else if (spriteId == 12 || spriteId == 79) {
				fontWidth = 6;
				fontHeight = 9;
		}
		
	
		
		if( spriteId == 74 ){
			fontWidth = 8;
			fontHeight = 11;
		}
		
		if( spriteId == 87 ){
			fontWidth = 12;
			fontHeight = 13;
			
		}
		
		if( spriteId == 229 ){
			fontWidth = 8;
			fontHeight = 11;
		}
		
		if(spriteId == 24){
			fontWidth = 8;
			fontHeight = 12;
		}
		
		if( spriteId == 463 ){
			fontWidth = 13;
			fontHeight = 16;
		}
		
		if( spriteId == 791 ){
			fontWidth = 18;
			fontHeight = 14;
		}
		
		if( spriteId == 792 ){
			fontWidth = 12;
			fontHeight = 14;
		}
	

		// Left to right from x with a one-pixel gap after each glyph.
		if (dir == 0) { // left to right
			for (i = 0; i < chars.length; i++) {
				int digit = chars[i] - '0';
				if (digit >= 0 && digit <= 9) {
					Resource.drawRegion(g, fontImage, digit
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + xOffset,
							y, 0);
					xOffset += fontWidth + 1;
				}
			}
		} else {
			// Any other dir starts with the last digit at x and moves left: 205 with width 6 puts
			// the 5 at x, the 0 at x-7, the 2 at x-14.
			for (i = chars.length - 1; i >= 0; i--) {
				int digit = chars[i] - '0';
				if (digit >= 0 && digit <= 9) {
					Resource.drawRegion(g, fontImage, digit
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + xOffset,
							y, 0);
					xOffset -= fontWidth + 1;
				}
			}
		}

		return 13 * chars.length;

	}

	/**
	 * Same layout as drawNumber but with no gap between glyphs, so a 6-wide font advances 6 per
	 * digit; only '0' to '9' are drawn, everything else is skipped yet still counted in the
	 * 13-per-character return value.
	 */
	public static final int drawString(String string, Graphics g, int spriteId,int x, int y, int dir) {
		int i = 0;
		int xOffset = i;
		char chars[] = string.toCharArray();
		int fontWidth = 5;
		int fontHeight = 5;
		Image fontImage = Resource.findSprite(spriteId).getImage();

		if (spriteId == 380) {
			fontWidth = 9;
			fontHeight = 14;
		}else if(spriteId == 12 || spriteId == 79){
			fontWidth = 6;
			fontHeight = 9;
		}
		
		
		if( spriteId == 74 ){
			fontWidth = 8;
			fontHeight = 11;
		}
		
		if( spriteId == 87 ){
			fontWidth = 12;
			fontHeight = 13;
			
		}
		
		if( spriteId == 229 ){
			fontWidth = 8;
			fontHeight = 11;
		}
		
		if( spriteId == 24 ){
			fontWidth = 8;
			fontHeight = 12;
		}
		
		if( spriteId == 463 ){
			fontWidth = 13;
			fontHeight = 16;
		}
		
		if( spriteId == 791 ){
			fontWidth = 18;
			fontHeight = 14;
		}
		
		if( spriteId == 792 ){
			fontWidth = 12;
			fontHeight = 14;
		}
		
		
		

		if (dir == 0) { // left to right
			for (i = 0; i < chars.length; i++) {
				int digit = chars[i] - '0';
				if (digit >= 0 && digit <= 9) {
					Resource.drawRegion(g, fontImage, digit
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + xOffset,
							y, 0);

					xOffset += fontWidth;
				}
			}
		} else {
			for (i = chars.length - 1; i >= 0; i--) {
				int digit = chars[i] - '0';
				if (digit >= 0 && digit <= 9) {
					Resource.drawRegion(g, fontImage, digit
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + xOffset,
							y, 0);

					xOffset -= fontWidth;
				}
			}
		}

		return 13 * chars.length;

	}

	/**
	 * Resets the intro to stage 0, loads the four images and caches frame sizes; always returns
	 * true.
	 */
	public final static boolean loadIntroImages() {
		stageStep = stage = 0;
		logoImage = ImageUtil.loadImage("/L0.png");
		spinnerImage = ImageUtil.loadImage("/L1.png");
		wipeImage = ImageUtil.loadImage("/L2.png");
		footerImage = ImageUtil.loadImage("/L4.png");

		logoHalfWidth = logoImage.getWidth() / 2;
		logoHeight = logoImage.getHeight();

		spinnerFrameWidth = spinnerImage.getWidth() / 6;
		spinnerFrameHeight = spinnerImage.getHeight();

		wipeFrameWidth = wipeImage.getWidth() / 8;
		wipeFrameHeight = wipeImage.getHeight();

		footerWidth = footerImage.getWidth();
		footerHeight = footerImage.getHeight();
		frameDelay = 120;
		lastFrameTime = System.currentTimeMillis();

		return true;
	}

	/**
	 * Paints one intro frame on white and advances the sequence once per frameDelay; returns true
	 * when finished or when images are not loaded. Ticks per stage: 0 one, 1 three, 2 one, 3 six,
	 * 4 ten, 5 nine, 6 three, so a run takes at least 33 ticks, about four seconds at 120 ms.
	 */
	public static final boolean drawIntro(Graphics g) {
		if (logoImage == null || spinnerImage == null || wipeImage == null
				|| footerImage == null) {
			return true;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);

		switch (stage) {
		// Stage 1 fades in the right half of the logo and the corner image with alpha argument 25,
		// 50, 75 over frames 0 to 2.
		case 1:
			Image fadedLogo = ImageUtil.withAlpha(logoImage,
					25 * (stageStep + 1));
			Image fadedFooter = ImageUtil.withAlpha(footerImage,
					25 * (stageStep + 1));
			Resource.drawRegion(g, fadedLogo, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(ImageUtil.screenWidth - logoHalfWidth) / 2,
					(ImageUtil.screenHeight - logoHeight) / 2, 0);
			g.drawImage(fadedFooter, 0, ImageUtil.screenHeight
					- footerHeight, 0);
			// Screens wider than 240 get the corner image in both bottom corners.
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(fadedFooter, ImageUtil.screenWidth
						- footerWidth, ImageUtil.screenHeight
						- footerHeight, 0);
			}
			break;
		case 2:
			Resource.drawRegion(g, logoImage, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(ImageUtil.screenWidth - logoHalfWidth) / 2,
					(ImageUtil.screenHeight - logoHeight) / 2, 0);
			g.drawImage(footerImage, 0, ImageUtil.screenHeight
					- footerHeight, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(footerImage, ImageUtil.screenWidth
						- footerWidth, ImageUtil.screenHeight
						- footerHeight, 0);
			}
			break;
		case 3:
			Resource.drawRegion(g, logoImage, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(ImageUtil.screenWidth - logoHalfWidth) / 2,
					(ImageUtil.screenHeight - logoHeight) / 2, 0);
			g.drawImage(footerImage, 0, ImageUtil.screenHeight
					- footerHeight, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(footerImage, ImageUtil.screenWidth
						- footerWidth, ImageUtil.screenHeight
						- footerHeight, 0);
			}
			// Stage 3 overlays frame 0..5 of the lower strip, ending 19 pixels inside the logo's
			// right edge.
			Resource.drawRegion(g, spinnerImage, spinnerFrameWidth * stageStep, 0,
					spinnerFrameWidth, spinnerFrameHeight, 0,
					(ImageUtil.screenWidth + logoHalfWidth) / 2 - spinnerFrameWidth - 5 - 14,
					(ImageUtil.screenHeight - logoHeight) / 2, 0);
			break;
		case 4:
			Resource.drawRegion(g, logoImage, logoHalfWidth, 0, logoHalfWidth,
					logoHeight, 0,
					(ImageUtil.screenWidth - logoHalfWidth) / 2,
					(ImageUtil.screenHeight - logoHeight) / 2, 0);
			g.drawImage(footerImage, 0, ImageUtil.screenHeight
					- footerHeight, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(footerImage, ImageUtil.screenWidth
						- footerWidth, ImageUtil.screenHeight
						- footerHeight, 0);
			}
			// Stage 4 fades the left half of the logo in over the right half, alpha argument 10 to
			// 100 across frames 0 to 9.
			Resource.drawRegion(g, ImageUtil.withAlpha(
					logoImage, 10 * (stageStep + 1)), 0, 0, logoHalfWidth, logoHeight,
					0, (ImageUtil.screenWidth - logoHalfWidth) / 2,
					(ImageUtil.screenHeight - logoHeight) / 2, 0);
			break;
		case 5:
		case 6:
		case 7:
			Resource.drawRegion(g, logoImage, 0, 0, logoHalfWidth, logoHeight,
					0,
					(ImageUtil.screenWidth - logoHalfWidth) / 2,
					(ImageUtil.screenHeight - logoHeight) / 2, 0);
			g.drawImage(footerImage, 0, ImageUtil.screenHeight
					- footerHeight, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(footerImage, ImageUtil.screenWidth
						- footerWidth, ImageUtil.screenHeight
						- footerHeight, 0);
			}
			// Stage 5 reveals the web image from the left, stageStep * wipeFrameWidth pixels wide:
			// zero wide at frame 0, full width at frame 8.
			if (stage == 5) {
				Resource.drawRegion(g, wipeImage, 0, 0, stageStep
						* wipeFrameWidth, wipeFrameHeight, 0,
						(ImageUtil.screenWidth - wipeImage.getWidth()) / 2
								+ logoHalfWidth / 8, (ImageUtil.screenHeight + logoHeight)
								/ 2 - wipeFrameHeight * 2 / 3, 0);
			} else {
				g.drawImage(wipeImage,
						(ImageUtil.screenWidth - wipeImage.getWidth()) / 2
								+ logoHalfWidth / 8, (ImageUtil.screenHeight + logoHeight)
								/ 2 - wipeFrameHeight * 2 / 3, 0);
			}
			break;

		default:
			break;
		}

		if ((System.currentTimeMillis() - lastFrameTime) >= frameDelay) {
			if (stage == 3) {
				stageStep++;
				if (stageStep == 6) {
					stage++;
					stageStep = 0;
				}
			} else if (stage == 4) {
				stageStep++;
				if (stageStep == 10) {
					stage++;
					stageStep = 0;
				}
			} else if (stage == 5) {
				stageStep++;
				if (stageStep == 9) {
					stage++;
					stageStep = 0;
				}
			} else if (stage == 6) {
				stageStep++;
				// Stage 6 ends after three ticks: images are freed, stage and stageStep are back at
				// 0, and true is returned.
				if (stageStep > 2) {
					stage = 0;
					stageStep = 0;
					releaseImages();
					return true;
				}
			} else if (stage == 1) {
				stageStep++;
				if (stageStep == 3) {
					stage++;
					stageStep = 0;
				}
			} else {
				// Stages 0 and 2 fall through here and last one tick each.
				stage++;
			}

			lastFrameTime = System.currentTimeMillis();
		}
		return false;
	}

	/**
	 * With the images null, later drawIntro calls return true at once.
	 */
	public static final void releaseImages() {
		logoImage = null;
		spinnerImage = null;
		wipeImage = null;
		footerImage = null;
	}

	/**
	 * Sets the grid for the type and records the start time; columns and rows round up so partial
	 * cells at the right and bottom edges are still covered. Example: type 0 on a 240 by 320
	 * screen gives 35-pixel cells, 7 columns and 10 rows. Any other type keeps the previous grid
	 * and only resets the clock.
	 */
	public static final void startTransition(byte type, boolean reversed) {
		transitionType = type;
		reverse = reversed;
		switch (transitionType) {
		case 2:
			if (transitionGrid != null) {
				transitionGrid = null;
			}
			transitionFrameMs = 50;
			transitionGrid = new short[] { 20, ImageUtil.screenHeight,
					(short) (ImageUtil.screenWidth / 20 + 
							(((ImageUtil.screenWidth % 20 != 0) ? 1 : 0))), 1 };
			stepPerCell = 2;
			break;
		case 1:
			if (transitionGrid != null) {
				transitionGrid = null;
			}
			transitionFrameMs = 50;
			transitionGrid = new short[] { ImageUtil.screenWidth, 20, 1,
					(short) (ImageUtil.screenHeight / 20 + 
							(((ImageUtil.screenHeight % 20) != 0) ? 1 : 0)) };
			stepPerCell = 2;
			break;
		case 0:
			if (transitionGrid != null) {
				transitionGrid = null;
			}
			transitionFrameMs = 30;
			transitionGrid = new short[] { 35, 35,
					(short) ((ImageUtil.screenWidth / 35) + 
							(((ImageUtil.screenWidth % 35 != 0) ? 1 : 0))),
					(short) ((ImageUtil.screenHeight / 35) + 
							(((ImageUtil.screenHeight % 35) != 0) ? 1 : 0)) };
			stepPerCell = 4;
			break;
		}
		transitionStart = System.currentTimeMillis();
	}

	/**
	 * Draws the black cells for the elapsed frame; returns false once the last cell has finished
	 * and true while running, and always true for an unknown type. Each cell waits its diagonal
	 * index times stepPerCell frames, then changes size by one pixel per frame, centred in its
	 * cell.
	 */
	public final static boolean drawTransitionFrame(Graphics g) {
		int frame = (int) ((System.currentTimeMillis() - transitionStart) / transitionFrameMs);
		g.setColor(0x000000);
		
		switch (transitionType) {
			case 0: {
					if (reverse) {
						// Reverse: delay is x + y, so cells start growing at the top-left corner.
						for (int y = 0; y < transitionGrid[3]; y++) {
							for (int x = 0; x < transitionGrid[2]; x++) {
								int cellStart = (frame - (y + x) * stepPerCell);
								if (cellStart > 0) {
									int boxWidth = cellStart > transitionGrid[0] ? transitionGrid[0] : cellStart;

									int boxHeight = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;

									g.fillRect(x
											* transitionGrid[0]
											+ ((transitionGrid[0] - boxWidth) / 2), y * transitionGrid[1]
											+ ((transitionGrid[1] - boxHeight) / 2), boxWidth, boxHeight);

								}
							}
						}
					} else {
						for (int y = 0; y < transitionGrid[3]; y++) {
							for (int x = 0; x < transitionGrid[2]; x++) {
								// Forward: delay counts from the bottom-right corner; cells not
								// yet started stay fully black, started ones shrink by cellStart
								// pixels.
								int cellStart = (frame - (transitionGrid[3] - y + transitionGrid[2] - x - 2)
															* stepPerCell);
					
							
								if (cellStart <= 0) {
									g.fillRect(x * transitionGrid[0], y * transitionGrid[1],
											transitionGrid[0], transitionGrid[1]);
								} else {
									int boxWidth = cellStart > transitionGrid[0] ? transitionGrid[0]: cellStart;
									boxWidth = transitionGrid[0] - boxWidth;
									int boxHeight = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;
									boxHeight = transitionGrid[1] - boxHeight;
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - boxWidth) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - boxHeight) / 2), boxWidth, boxHeight);
								}
							}
						}
					}
					// The last diagonal starts at (rows + cols - 2) * stepPerCell and ends a full
					// cell size later. Example: 7 by 10 grid, step 4, starts at frame 60 and ends
					// at frame 95, about 2.85 s at 30 ms per frame.
					if ((frame - (transitionGrid[3] + transitionGrid[2] - 2) * stepPerCell) >= transitionGrid[0] && 
														(frame - (transitionGrid[3] + transitionGrid[2] - 2) * stepPerCell) >= transitionGrid[1]) {
						return false;
					}
				}
				break;
			case 1: {
					if (reverse) {
						for (int y = 0; y < transitionGrid[3]; y++) {
							for (int x = 0; x < transitionGrid[2]; x++) {
								int cellStart = (frame - (y + x) * stepPerCell);
								if (cellStart > 0) {
									int boxHeight = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;
									// Bands span the full width, so only the height animates and
									// the x offset term is always 0.
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - transitionGrid[0]) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - boxHeight) / 2), transitionGrid[0], boxHeight);
								}
							}
						}
					} else {
						for (int y = 0; y < transitionGrid[3]; y++) {
							for (int x = 0; x < transitionGrid[2]; x++) {
								int cellStart = (frame - (transitionGrid[3] - y + transitionGrid[2] - x - 2)
															* stepPerCell);
								if (cellStart <= 0) {
									g.fillRect(x * transitionGrid[0], y * transitionGrid[1],
											transitionGrid[0], transitionGrid[1]);
								} else {
									int boxHeight = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;
									boxHeight = transitionGrid[1] - boxHeight;
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - transitionGrid[0]) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - boxHeight) / 2), transitionGrid[0], boxHeight);
								}
							}
						}
					}
					if ((frame - (transitionGrid[3] + transitionGrid[2] - 2) * stepPerCell) >= transitionGrid[1]) {
						return false;
					}
				}
				break;

			case 2: {
					if (reverse) {
						for (int y = 0; y < transitionGrid[3]; y++) {
							for (int x = 0; x < transitionGrid[2]; x++) {
								int cellStart = (frame - (y + x) * stepPerCell);
								if (cellStart > 0) {
									int boxWidth = cellStart > transitionGrid[0] ? transitionGrid[0] : cellStart;
									// Vertical bands: only the width animates, the height stays
									// the full screen.
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - boxWidth) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - transitionGrid[1]) / 2), boxWidth,
											transitionGrid[1]);
								}
							}
						}
					} else {
						for (int y = 0; y < transitionGrid[3]; y++) {
							for (int x = 0; x < transitionGrid[2]; x++) {
								int cellStart = (frame - (transitionGrid[3] - y + transitionGrid[2] - x - 2)
															* stepPerCell);
								if (cellStart <= 0) {
									g.fillRect(x * transitionGrid[0], y * transitionGrid[1],
											transitionGrid[0], transitionGrid[1]);
								} else {
									int boxWidth = cellStart > transitionGrid[0] ? transitionGrid[0] : cellStart;
									boxWidth = transitionGrid[0] - boxWidth;
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - boxWidth) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - transitionGrid[1]) / 2), boxWidth,
											transitionGrid[1]);
								}
							}
						}
					}
					if ((frame - (transitionGrid[3] + transitionGrid[2] - 2) * stepPerCell) >= transitionGrid[0]) {
						return false;
					}
				}
				break;
		}
		return true;
	}


    /*
     * Holds a game screen's shared state: progress, inventory, quests, unlocks and the font. It draws
     * wrapped text into boxes and reads and writes saved values through storage, whose records are
     * addressed by int keys. drawRichText wraps coloured spans and can skip leading lines, which
     * allows paging. drawWrappedText wraps plain text one character at a time and records where it
     * started and ended. Each save slot has a header record at key 2 + slot made of three ints: the
     * slot number, a used flag and a data record id. saveSlot serialises the state into that data
     * record and only then rewrites the header.
     */

    /**
     * Draws coloured text spans wrapped into the given box, skipping the first lines.
     * Returns the number of lines laid out and 1 if text was left over, else 0.
     */
    static public final int[] drawRichText(Graphics graphics, Message[] spans, int firstLine, int left, int top, int width, int height, int lineSpacing) {
        int x = left;
        int y = top;
        int line = 0;
        String rest = "";
        for (int index = 0; index < spans.length; index++) {
            graphics.setColor(spans[index].id);
            rest = spans[index].text;
            // Each pass lays out one chunk, and the loop stops once another full line of font
            // height would not fit below y.
            while (rest.length() > 0 && y + font.getHeight() <= top + height) {
                // This is the index just after the first newline, or 0 when there is none, so a
                // positive value is the chunk length that ends with that newline.
                int newline = rest.indexOf("\n") + 1;
                // This estimates how many characters fit in the rest of the line using one fixed
                // wide glyph's width; for example, 100 pixels left with a 12-pixel glyph gives 8.
                int maxChars = (width - (x - left)) / font.charWidth('\u5bbd');
                int take = newline > 0 && newline <= maxChars ? newline : maxChars;
                String chunk = rest.substring(0, rest.length() > take ? take : rest.length());
                int drawX = x;
                // A leading newline only moves x back to the left edge and is dropped, without
                // advancing y or the line count; a rest of exactly one newline falls through to
                // the branch below.
                if (chunk.startsWith("\n") && !rest.equals("\n")) {
                    x = left;
                    rest = rest.substring(take);
                    continue;
                }
                // Lines before firstLine are counted but not drawn and do not advance y, so the
                // visible text starts at top.
                if (chunk.endsWith("\n")) {
                    String text = chunk.substring(0, chunk.length() - 1);
                    x = left;
                    rest = rest.substring(take);
                    if (line >= firstLine) {
                        graphics.drawString(text, drawX, y, 0);
                        y = y + font.getHeight() + lineSpacing;
                    }
                    line++;
                    continue;
                }
                x += font.stringWidth(chunk);
                // The chunk was cut at the estimate, and narrower characters may leave space, so
                // characters are added one at a time until the next one would reach the right edge
                // or is a newline.
                if (rest.length() > take) {
                    // fill the rest of the line character by character
                    for (rest = rest.substring(take); x + font.charWidth(rest.charAt(0)) < left + width && rest.charAt(0) != '\n'; rest = rest.substring(1)) {
                        x += font.charWidth(rest.charAt(0));
                        chunk = new StringBuffer().append(chunk).append(rest.charAt(0)).toString();
                        // Breaking here keeps the loop update from leaving an empty rest whose
                        // charAt(0) would throw.
                        if (rest.length() <= 1) {
                            rest = "";
                            break;
                        }
                    }
                    if (line >= firstLine) {
                        graphics.drawString(chunk, drawX, y, 0);
                    }
                    if (rest.length() > 0) {
                        x = left;
                        // y is not advanced when only a newline or a tab and newline remain,
                        // because the next pass draws that as its own newline chunk and advances y
                        // then.
                        if (line >= firstLine && !rest.equals("\t\n") && !rest.equals("\n")) {
                            y = y + font.getHeight() + lineSpacing;
                        }
                    }
                    if (rest.length() > 0) {
                        line++;
                    }
                    // This uses >= where the while uses <=, so filling stops one pixel earlier
                    // than the loop condition would.
                    if (y + font.getHeight() >= top + height) {
                        break;
                    }
                    continue;
                }
                // The remainder fits on this line, and x stays after it so the next span continues
                // on the same line.
                if (line >= firstLine) {
                    graphics.drawString(chunk, drawX, y, 0);
                }
                rest = "";
                break;
            }
        }
        // rest belongs to the last span visited; spans after the box is full fail the while at
        // once and keep their text, so the flag reports overflow.
        return new int[]{line, rest.length() > 0 ? 1 : 0};
    }

    /**
     * Draws text char by char, wrapping at the box width; the start and end y are kept
     * in textStartY and contentHeight.
     */
    public final void drawWrappedText(Graphics graphics, String text, int left, int top, int width, int height, int offset, int offsetMode) {
        // The caller's clip is saved here and restored at the end, because drawing is clipped to
        // the box.
        int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(left, top, width, height - 2);
        graphics.setFont(font);
        int x = left;
        int y = top;
        // Any other offsetMode leaves y at top.
        if (offsetMode == 0) {
            // offset counts lines
            y = top + font.getHeight() * offset;
        } else if (offsetMode == 1) {
            // offset counts pixels
            y = top + offset;
        }
        textStartY = y;
        char[] chars = text.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            // An explicit newline advances font height + 2 but a wrap advances only font height,
            // so with a 12-pixel font that is 14 against 12.
            if (chars[index] == '\n') {
                x = left;
                y += font.getHeight() + 2;
            } else {
                // The wrap happens before drawing a character that would pass the width, but a
                // character wider than the whole box is still drawn and clipped.
                if (x + font.charWidth(chars[index]) - left > width) {
                    x = left;
                    y += font.getHeight();
                }
                // 20 is Graphics.TOP | Graphics.LEFT (16 + 4).
                graphics.drawChar(chars[index], x, y, 20);
                x += font.charWidth(chars[index]);
            }
        }
        contentHeight = y;
        graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
    }

    private boolean isFlagSet(int key) {
        return storage.readInt(key) != 0;
    }

    private void setFlag(int key) {
        storage.writeInt(key, 1);
    }

    private void clearFlag(int key) {
        storage.writeInt(key, 0);
    }

    private int getValue(int key) {
        return storage.readInt(key);
    }

    /**
     * Keys 40 and 41 count up to 9. Keys 42 and 43 gain 5 only when at or below 0. Key 44 becomes
     * 1 only when at or below 0. Any other key is left alone and returns false.
     */
    private boolean incrementValue(int key) {
        int value = storage.readInt(key);
        switch (key) {
            case 40:
            case 41:
                if (value < 9) {
                    value++;
                    storage.writeInt(key, value);
                    return true;
                }
                break;
            case 42:
            case 43:
                if (value <= 0) {
                    value += 5;
                    storage.writeInt(key, value);
                    return true;
                }
                break;
            case 44:
                if (value <= 0) {
                    storage.writeInt(key, 1);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    /**
     * Only keys 42 and 43 decrease, and never below 0, so 5 allows five decrements.
     */
    private boolean decrementValue(int key) {
        int value = storage.readInt(key);
        switch (key) {
            case 42:
            case 43:
                if (value > 0) {
                    value--;
                    storage.writeInt(key, value);
                    return true;
                }
                break;
            default:
                break;
        }
        return false;
    }

    private void loadAchievements() {
        // The record must not be longer than achievementFlags, or the copy throws
        // ArrayIndexOutOfBoundsException; a shorter record leaves the tail unchanged.
        byte[] data = storage.readBytes(38);
        for (int i = 0; i < data.length; i++) {
            achievementFlags[i] = data[i];
        }
    }

    private void saveAchievements() {
        storage.writeBytes(38, achievementFlags);
    }

    /**
     * Key 37 holds the highest slot saved so far, since saveSlot only ever raises it.
     */
    private void setLastSlot(int slot) {
        storage.writeInt(37, slot);
    }

    private int getLastSlot() {
        return storage.readInt(37);
    }

    /**
     * Reads the header of a save slot and returns the id of its data record,
     * or -1 when the header belongs to another slot or cannot be read.
     */
    private int getSlotRecordId(int slot) {
        byte[] header = storage.readBytes(2 + slot);
        ByteArrayInputStream stream = new ByteArrayInputStream(header);
        DataInputStream input = new DataInputStream(stream);
        try {
            int storedSlot = input.readInt();
            // This skips the used flag; all three ints are read before the slot check, so a short
            // header throws EOFException and gives -1.
            input.readInt();
            int recordId = input.readInt();
            if (slot != storedSlot) {
                return -1;
            }
            return recordId;
        } catch (IOException e) {
            e.printStackTrace();
            return -1;
        } finally {
            try {
                input.close();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    private boolean isSlotUsed(int slot) {
        byte[] header = storage.readBytes(2 + slot);
        ByteArrayInputStream stream = new ByteArrayInputStream(header);
        DataInputStream input = new DataInputStream(stream);
        try {
            int storedSlot = input.readInt();
            int used = input.readInt();
            input.readInt();
            // A slot counts as used only when its header names the same slot and its used int is
            // nonzero.
            if (slot != storedSlot) {
                return false;
            }
            if (used == 0) {
                return false;
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                input.close();
                stream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * Writes the game state into the slot's data record and updates the slot header.
     */
    private boolean saveSlot(int slot) {
        int recordId;
        // The header must already name this slot with a positive record id; saveSlot never creates
        // a header, so otherwise it returns false without writing.
        if ((recordId = getSlotRecordId(slot)) <= 0) {
            return false;
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        DataOutputStream output = new DataOutputStream(stream);
        ByteArrayOutputStream headerStream = new ByteArrayOutputStream();
        DataOutputStream headerOutput = new DataOutputStream(headerStream);
        try {
            // The write order here is the data format, so a reader must read the fields in the
            // same order.
            output.writeInt(coinCount);
            output.writeInt(gold);
            output.writeInt(level.backgroundLevel);
            output.writeInt(level.smallTableLevel);
            output.writeInt(level.largeTableLevel);
            output.writeInt(level.panelLevel);
            output.writeInt(level.upperFloors);
            // Staff have no count prefix, so reading them back relies on staffRoster holding the
            // same number of entries in the same order.
            Enumeration enumeration = staffRoster.humans.elements();
            while (enumeration.hasMoreElements()) {
                Actor actor = (Actor) enumeration.nextElement();
                output.writeBoolean(actor.hired);
                output.writeInt(actor.floor);
            }
            output.writeInt(tables.size());
            for (int i = 0; i < tables.size(); i++) {
                // currentTable is the loop variable, so after saving it holds the last table;
                // currentDish below is left the same way.
                currentTable = (Table) tables.elementAt(i);
                output.writeBoolean(currentTable.active);
                output.writeInt(currentTable.capacity);
            }
            output.writeInt(menuDishes.size());
            Enumeration unlockEnumeration = menuDishes.elements();
            while (unlockEnumeration.hasMoreElements()) {
                currentDish = (Attributes) unlockEnumeration.nextElement();
                output.writeShort(currentDish.id);
            }
            output.flush();
            byte[] data = stream.toByteArray();
            // The data record is written before the header, so the header marks the slot used only
            // after its data has been stored.
            storage.writeBytes(recordId, data);
            headerOutput.writeInt(slot);
            // The used flag is always written as 1.
            headerOutput.writeInt(1);
            headerOutput.writeInt(recordId);
            headerOutput.flush();
            byte[] header = headerStream.toByteArray();
            storage.writeBytes(slot + 2, header);
            if (slot > getLastSlot()) {
                setLastSlot(slot);
            }
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        } finally {
            try {
                output.close();
                stream.close();
                headerOutput.close();
                headerStream.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /*
     * Holds the game's scene state (stage, staff, tables, item lists, coin and gold totals) and
     * restores it from a saved record. loadSlot checks the record, reads its bytes through storage
     * and decodes them with a DataInputStream in a fixed order: counters and stage fields, then one
     * entry per actor, then one entry per table, then item ids. Because the fields carry no tags, this
     * read order must match the order used when the record was written. Actors are placed into firstFloorWaiters,
     * secondFloorWaiters, thirdFloorWaiters or cooks and are also added to hiredStaff.
     */
  
  // Rebuilds the stage, staff, tables and item lists from a saved record
  private boolean loadSlot(int slot) {
    int recordId = 0;
    boolean used = isSlotUsed(slot);
    // The data record id is read before the existence check, so both lookups always run; a
    // missing record or a record id of zero or less returns false before any bytes are read.
    recordId = getSlotRecordId(slot);
    if(!used)
        return false;
    
    if(recordId <= 0)
        return false;
    byte bytes[] = storage.readBytes(recordId);
    java.io.ByteArrayInputStream byteStream = new java.io.ByteArrayInputStream(bytes);
    java.io.DataInputStream dataStream = new java.io.DataInputStream(byteStream);
    try {
      level = new StageView();
      // tables is the same Vector as level.tables, so table changes below change the new stage's
      // tables.
      tables = level.tables;
      coinCount = dataStream.readInt();
      gold = dataStream.readInt();
      // Five ints are narrowed to bytes, so only the low 8 bits of each saved value are kept.
      level.backgroundLevel = (byte)dataStream.readInt();
      level.smallTableLevel = (byte)dataStream.readInt();
      level.largeTableLevel = (byte)dataStream.readInt();
      level.panelLevel = (byte)dataStream.readInt();
      level.upperFloors = (byte)dataStream.readInt();
      // Every actor consumes one boolean and one int even when it is not restored, which keeps the
      // stream aligned; the enumeration order of staffRoster.humans must match the save order.
      Enumeration enumeration = staffRoster.humans.elements();
      boolean owned;
      int value;
      for(; enumeration.hasMoreElements();)
      {
      	Actor actor = (Actor)enumeration.nextElement();
          owned = dataStream.readBoolean();
          value = dataStream.readInt();
          if(owned)
          {
              if(actor.type == 0)
              {
                  if(value == 1)
                  {
                      // spotIndex records the actor's index within its floor's waiter list, e.g. the third actor with
                      // value == 2 gets spotIndex 2 and secondFloorWaiterSpots[2].
                      actor.spotIndex = (byte)firstFloorWaiters.size();
                      actor.floor = 1;
                      actor.position = firstFloorWaiterSpots[firstFloorWaiters.size()];
                      firstFloorWaiters.addElement(actor);
                  } else
                  if(value == 2)
                  {
                      actor.spotIndex = (byte)secondFloorWaiters.size();
                      actor.floor = 2;
                      actor.position = secondFloorWaiterSpots[secondFloorWaiters.size()];
                      secondFloorWaiters.addElement(actor);
                  } else
                  if(value == 3)
                  {
                      actor.spotIndex = (byte)thirdFloorWaiters.size();
                      actor.floor = 3;
                      actor.position = thirdFloorWaiterSpots[thirdFloorWaiters.size()];
                      thirdFloorWaiters.addElement(actor);
                  }
                  // A type 0 actor whose value is not 1, 2 or 3 joins no waiter list but still gets a sprite
                  // and enters hiredStaff.
                  actor.hired = true;
                  actor.taskStep = 0;
                  actor.createSprite();
                  // The overlay is built only when that counter equals 1, and plays the same
                  // sequence as the actor's sprite.
                  if(getValue(itemCounterKeys[4]) == 1)
                  {
                      actor.overlay = new Sprite(Resource.findAnimation(77), actor.body.x, actor.body.y, -1);
                      actor.overlay.playSequence(actor.body.sequence, -1);
                  }
                  actor.body.anchor = 0;
                  actor.body.playSequence(0, -1);
                  hiredStaff.addElement(actor);
              } else
              if(actor.type == 1)
              {
                  actor.hired = true;
                  actor.spotIndex = (byte)cooks.size();
                  actor.hired = true;
                  actor.taskStep = 0;
                  actor.position = cookSpots[cooks.size()];
                  actor.createSprite();
                  actor.body.anchor = 0;
                  actor.body.playSequence(0, -1);
                  cooks.addElement(actor);
                  hiredStaff.addElement(actor);
              }
          }
         
      }

      // One int is read and discarded to move past it before the table entries.
      dataStream.readInt();
      for(int i = 0; i < tables.size(); i++)
      {
          owned = dataStream.readBoolean();
          value = dataStream.readInt();
          currentTable = (Table)tables.elementAt(i);
          currentTable.active = owned;
          currentTable.capacity = (byte)value;
          if(currentTable.active)
          {
              // Types 2 and 4 choose their tile from level.smallTableLevel, types 6 and 8 from level.largeTableLevel;
              // any other type keeps its existing imageId.
              if(currentTable.capacity == 2)
              {
                  currentTable.imageId = StageView.tableImageIds[0][level.smallTableLevel];
              } else
              if(currentTable.capacity == 4)
              {
                  currentTable.imageId = StageView.tableImageIds[1][level.smallTableLevel];
              } else
              if(currentTable.capacity == 6)
              {
                  currentTable.imageId = StageView.tableImageIds[2][level.largeTableLevel];
              } else
              if(currentTable.capacity == 8)
                  currentTable.imageId = StageView.tableImageIds[3][level.largeTableLevel];
              currentTable.buildSprite();
              currentTable.sprite.anchor = 0;
              // Table 6 is shifted left half a cell and up a quarter cell and has its serviceCell
              // lowered; tables 9 and above shift up a quarter cell only.
              if(i == 6)
              {
                  currentTable.serviceCell--;
                  currentTable.sprite.x -= Grid.cellWidth / 2;
                  currentTable.sprite.y -= Grid.cellHeight / 4;
              } else
              if(i >= 9)
                  currentTable.sprite.y -= Grid.cellHeight / 4;
          }
         
      }

      menuDishes.clear();
      int dishCount = dataStream.readInt();
      for(int j = 0; j < dishCount; j++)
      {
          short dishId = dataStream.readShort();
          // An id missing from foods yields null, and reading id then throws, so the load fails.
          currentDish = (Attributes)itemRegistry.foods.get(new Short(dishId));
          menuDishes.put(new Short(currentDish.id), currentDish);
      }

      // researchDishes is rebuilt from items not listed in the record; each one is inserted at the
      // front, so the list ends up in reverse enumeration order.
      researchDishes.removeAllElements();
      for(Enumeration foodEnumeration = itemRegistry.foods.elements(); foodEnumeration.hasMoreElements();)
      {
          currentDish = (Attributes)foodEnumeration.nextElement();
          if(!menuDishes.contains(currentDish))
              if(researchDishes.isEmpty())
                  researchDishes.addElement(currentDish);
              else
                  researchDishes.insertElementAt(currentDish, 0);
      }

      // The finally block still runs after this return and closes both streams.
      return true;
    }
    catch(Exception exception)
    {
        exception.printStackTrace();
        // Clearing level marks the failed load, but staff, tables and lists filled before the
        // exception keep their partial contents.
        level = null;
    }
    finally{
     try
     {
         if(dataStream != null)
             dataStream.close();
         if(byteStream != null)
             byteStream.close();
         dataStream = null;
         byteStream = null;
     }
     catch(Exception closeException)
     {
         closeException.printStackTrace();
     }
     }
    // Reached only when an exception was thrown during decoding.
    return false;
  }
}
