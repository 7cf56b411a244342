/*
 * Runs one battle round plus the menu and dialog flow around it, all sharing static round counters
 * and instance scratch fields. Menu commands go through dispatchCommand, which sets screenState
 * and calls the screen-specific setters. initBattle builds the stage, cards, tiles and spawn lists
 * on first use, and resetBattle tears them down so the next initBattle rebuilds them. Each tick,
 * updateTimer drives updateEnemies, which spawns copies of the templates in animator.objectsById
 * into four slots, and then checks whether the round has ended. markPause and resumePause shift
 * the round clock around a pause, and the showDialog methods store what drawDialog and
 * handleInput3 later paint and answer.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
    /**
     * Current screen; dispatchCommand, updateTimer and updateEnemies set it, and handleInput3
     * restores it from dialogId when a dialog is answered.
     */
    public static int screenState;
    public int currentIndex;
    public MainCanvas canvas;
    public static short state = 0;
    public static short bgY = 0;
    public static Font font;
    /**
     * Used by updateEnemies both for the spawn chance roll and for the weighted tier roll.
     */
    public SafeRandom random = new SafeRandom();
    /**
     * Set to 1 by command 136 and to 10 by command 172, both of which open screen 4.
     */
    public int focusIndex = -1;
    public static final short[] buttonIds = {240, 241};
    /**
     * Drawn beside the numbers in dialog types 3 and 4.
     */
    public static final short[] arrowIcons = {345, 346};
    public static boolean logoReady = false;
    public static byte mode2 = 0;
    public long startTime;
    public static final short[] menuIds = {134, 135, 136, 137, 138, 139, 167, 168, 220};
    public static final short[] cursorIds;
    public static final short[] bannerIds;
    public static final short[] animIds;
    public static final short[] effectIds;
    public static final short[] extraIds;
    public static short phase;
    public static final short[] hintIds;
    /**
     * Stays null until initBattle runs, and resetBattle sets it back to null; while it is null,
     * the next initBattle rebuilds the cards, tiles and spawn lists.
     */
    public StageView s_StageView;
    /**
     * activeUnit, nextUnit, currentUnit, activeSlot and currentItem are scratch cursors reused by
     * the loops below, so each keeps whatever element the last loop touched unless a method clears
     * it.
     */
    public Actor2 activeUnit;
    public Actor2 nextUnit;
    public Actor currentUnit;
    public Building activeSlot;
    public LevelLoader animator = new LevelLoader();
    public Attributes currentItem;
    public RenderQueue effects = new RenderQueue();
    /**
     * Start of the round clock in milliseconds; resumePause moves it forward by the pause length
     * so that paused time is not counted against duration.
     */
    public static long sessionStart;
    public static long duration;
    public int cursorOffset = 0;
    public int scrollY = 0;
    /**
     * Command 137 sets it to the last index of levelList, and resetBattle sets it back to 0.
     */
    public static int cursorDelta;
    /**
     * Command 137 reads only its length.
     */
    public static int[] levelList;
    public static int currentWave;
    /**
     * Counts every enemy spawned by updateEnemies; initBattle zeroes it together with
     * enemyDefeated.
     */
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
     * Never assigned in the shown code.
     */
    public static Vector sharedObjects;
    public Hashtable activeEnemies = new Hashtable();
    public Hashtable actorsByKey = new Hashtable();
    /**
     * Refers to the same Vector as s_StageView.items, so the removeAllElements in resetBattle
     * empties the stage view's list as well.
     */
    public Vector slots;
    public Hashtable cache = new Hashtable();
    public Vector events = new Vector();
    public int[] pendingEvent = null;
    public int[] currentSpawn = null;
    /**
     * Maps minX to category-1 items whose count is 0; sortSpawns fills it.
     */
    public Hashtable cache2 = new Hashtable();
    /**
     * Holds every other item, in the reverse of the order the registry enumerated them.
     */
    public Vector drawOrder = new Vector();
    public Vector freedSlots = new Vector();
    public short[] cursorPos = {-1, -1};
    public short[][] activeLayout;
    /**
     * blockTableA gives the position of a card by its index in deckA, and blockTableD gives it by
     * its index in reserveUnits.
     */
    public static final short[][] blockTableA;
    public static final short[][] blockTableB;
    public static final short[][] blockTableC;
    public static final short[][] blockTableD;
    /**
     * Per-slot bounds for spawned enemies: levelTable is used while currentWave is 0 and costTable
     * otherwise, so each needs at least four rows.
     */
    public static final int[][] levelTable;
    public static final int[][] costTable;
    /**
     * One flag per enemy slot. A slot is busy while an enemy keyed by that slot index sits in
     * actorsByKey, and it is freed when the round times out or resetBattle runs.
     */
    public boolean[] slotBusy = {false, false, false, false};
    public Sprite hudPanel;
    public Sprite backButton;
    public Sprite nextButton;
    public static byte dialogMode;
    public int attempts = 0;
    public int chosenSlot = 0;
    public int messageIndex = 0;
    public long elapsed;
    /**
     * achieved[0] is set by the first spawn of a type 0 round; hintDone[0] blocks the hint menu
     * that updateEnemies opens for tier-5-or-higher spawns.
     */
    public boolean[] achieved = {false, false, false, false, false, false, false};
    public boolean[] hintDone = {false, false, false, false};
    public boolean autoStart = false;
    private boolean exiting = false;
    public static short[] achievementIds;
    public boolean actionSent;
    /**
     * pauseStart holds the pause time, or -1 when no pause is pending; resumePause briefly reuses
     * it to hold the pause length.
     */
    public long pauseStart;
    public long pauseNow;
    public int dialogId;
    public short dialogIcon;
    public short dialogIconAlt;
    public byte dialogType;
    public int dialogArg1;
    public int dialogArg2;
    /**
     * updateEnemies sets cmdState[0] to 1 and raises cmdDirty only once when the round time runs
     * out, because it checks cmdState[0] == 0 first.
     */
    public static byte[] cmdState;
    public static boolean cmdDirty;
    /**
     * When true, every screen switch that names nextScreenName also passes that name to showText.
     */
    public static boolean debugLog;
    public String nextScreenName;
    public static int levelA;
    public static int lastLevel;
    public static int endLevel;
    /**
     * costs[4] is the counter id whose value decides card overlays in placeCards and the shift in
     * shiftCardsDown.
     */
    public static final int[] costs;


    /**
     * Maps a menu command id to the next screenState and that screen's setup call; ids not listed
     * do nothing. Commands 134 and 169 both open screen 5 in mode 0 and differ only in the second
     * setMode argument, 1 versus 10.
     */
    private void dispatchCommand(int cmd) {
            int backMode;
        switch (cmd) {
            case 134:
                screenState = 5;
                setMode(0, 1);
                break;
            case 167:
                screenState = 7;
                setMode(1, 1);
                break;
            case 168:
                screenState = 6;
                setMode(2, 1);
                break;
            case 169:
                screenState = 5;
                setMode(0, 10);
                break;
            case 135:
                screenState = 13;
                break;
            case 139:
                // The slot lookup only gates the switch: any value of -1 or more moves to screen
                // 17, and lower values leave the screen unchanged.
                backMode = getCurrentSlot();
                if (backMode >= -1) {
                    screenState = 17;
                    setSelection(1);
                    nextScreenName = "game";
                    if (debugLog) {
                        showText(nextScreenName, -1);
                    }
                }
                break;
            case 136:
                screenState = 4;
                focusIndex = 1;
                break;
            case 137:
                // If the lastLevel flag is set, the game starts at the last entry of levelList.
                // Otherwise a one-button dialog shows icon 989 and returns to screen 1 when
                // answered.
                if (isFlagSet(lastLevel)) {
                    screenState = 3;
                    pickRandomTip();
                    cursorDelta = levelList.length - 1;
                    dialogMode = 3;
                    animator.stage = 0;
                    nextScreenName = "game";
                    if (debugLog) {
                        showText(nextScreenName, -1);
                    }
                    // Runs after nextScreenName is set, so the debug text shows the target before
                    // the assets are released.
                    releaseAssets();
                } else {
                    screenState = 25;
                    showDialog(1, 1, (short) 989);
                }
                break;
            case 138:
                screenState = 3;
                pickRandomTip();
                // Command 138 starts a fresh game: it sets both level flags and autoStart, which
                // lets updateEnemies open the tier hint later.
                setFlag(levelA);
                setFlag(endLevel);
                autoStart = true;
                dialogMode = 0;
                nextScreenName = "game";
                if (debugLog) {
                    showText(nextScreenName, -1);
                }
                releaseAssets();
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
                resetState();
                break;
            case 170:
                screenState = 22;
                resetFlags();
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
                resetSelection();
                break;
            case 174:
                // Command 174 opens the two-button dialog with icon 204; confirming it runs the
                // full reset in handleInput3.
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
    private void initBattle() {
        if (hudPanel == null) {
            hudPanel = new Sprite(Resource.findAnimation(815), 20, ImageUtil.screenHeight - 15, -1);
            hudPanel.playSequence(0, -1);
        }
        if (s_StageView == null) {
            s_StageView = new StageView();
            slots = s_StageView.items;
            // setupTiles runs before the button check below, so the level 1 it sets for animator
            // type 18 already leads this call to create the next and back buttons.
            placeCards();
            setupTiles();
            sortSpawns();
        }
        if (s_StageView.level >= 1 && nextButton == null && backButton == null) {
            nextButton = new Sprite(Resource.findAnimation(1017), 50, ImageUtil.screenHeight - 30, -1);
            nextButton.playSequence(0, -1);
            backButton = new Sprite(Resource.findAnimation(994), ImageUtil.screenWidth - 50, Grid.cellHeight * 3 / 2, -1);
            backButton.playSequence(0, -1);
        }
        // Adds animator.timeLimit to coinCount for types 0 and 1 on every call, since coinCount is
        // reset only by resetBattle.
        if (animator.type == 1 || animator.type == 0) {
            coinCount += animator.timeLimit;
        }
        if (animator.type == 0) {
            preloadSpritesB();
        }
        // A round lasts 360000 ms, which is 6 minutes; updateTimer and updateEnemies both compare
        // the elapsed time against it.
        duration = 360000L;
        currentWave = 0;
        effects.clear();
        coinsEarned = 0;
        enemyTotal = 0;
        enemyDefeated = 0;
        // findSprite is called only for its loading side effect, and the returned sprites are
        // discarded.
        preloadSpritesA();
    }

    private void preloadSpritesA() {
        Resource.findSprite(250);
        Resource.findSprite(327);
        Resource.findSprite(247);
        Resource.findSprite(248);
        Resource.findSprite(249);
        Resource.findSprite(324);
    }

    private void preloadSpritesB() {
        Resource.findSprite(776);
        Resource.findSprite(810);
    }

    /**
     * Lowers every card by 4 height units, but only while the costs[4] counter is non-zero; a zero
     * counter returns before the loop.
     */
    private void shiftCardsDown() {
        if (getCounter(costs[4]) == 0) {
            return;
        }
        Enumeration actors = cardTable.humans.elements();
        for (; actors.hasMoreElements(); ) {
            currentUnit = (Actor) actors.nextElement();
            currentUnit.height += 4;
        }
    }

    /**
     * Puts the card actor with key 13 into deckA and the one with key 12 into reserveUnits; both
     * keys must exist in cardTable.humans. Each is also added to activeObjects.
     */
    private void placeCards() {
        currentUnit = (Actor) cardTable.humans.get(new Short(Short.parseShort("13")));
        // The list size is read before the add, so it is this card's index; with an empty deckA,
        // dirY is 0 and the position is blockTableA[0].
        currentUnit.dirY = (byte) deckA.size();
        currentUnit.flipped = true;
        currentUnit.state = 1;
        currentUnit.frameStep = 0;
        currentUnit.position = blockTableA[deckA.size()];
        currentUnit.createSprite();
        currentUnit.body.anchor = 0;
        currentUnit.body.playSequence(0, -1);
        // The overlay copies the body's position and sequence, and it is built only when the
        // counter is exactly 1.
        if (getCounter(costs[4]) == 1) {
            currentUnit.overlay = new Sprite(Resource.findAnimation(77), currentUnit.body.x, currentUnit.body.y, -1);
            currentUnit.overlay.playSequence(currentUnit.body.sequence, -1);
        }
        deckA.addElement(currentUnit);
        activeObjects.addElement(currentUnit);
        // Clears the scratch field so the next lookup starts clean.
        currentUnit = null;
        currentUnit = (Actor) cardTable.humans.get(new Short(Short.parseShort("12")));
        // Same placement as the first card, but state is not assigned for this one.
        currentUnit.dirY = (byte) reserveUnits.size();
        currentUnit.flipped = true;
        currentUnit.frameStep = 0;
        currentUnit.position = blockTableD[reserveUnits.size()];
        currentUnit.createSprite();
        currentUnit.body.anchor = 0;
        currentUnit.body.playSequence(0, -1);
        if (getCounter(costs[4]) == 1) {
            currentUnit.overlay = new Sprite(Resource.findAnimation(77), currentUnit.body.x, currentUnit.body.y, -1);
            currentUnit.overlay.playSequence(currentUnit.body.sequence, -1);
        }
        reserveUnits.addElement(currentUnit);
        activeObjects.addElement(currentUnit);
        currentUnit = null;
    }

    /**
     * Activates slots 0 to 2. Slots 0 and 1 get table type 2 from tile row 0, and slot 2 gets type
     * 4 from row 1; the column of each is the stage phase.
     */
    private void setupTiles() {
        int i = 0;
        for (; i < 3; i++) {
            activeSlot = (Building) slots.elementAt(i);
            activeSlot.active = true;
            if (i < 2) {
                activeSlot.tableType = 2;
                activeSlot.imageId = StageView.tileIds[0][s_StageView.phase];
            } else {
                activeSlot.tableType = 4;
                activeSlot.imageId = StageView.tileIds[1][s_StageView.phase];
            }
            activeSlot.buildSprite();
            activeSlot.sprite.anchor = 0;
        }
        // Type 18 also opens slot 6 with a row 2 tile chosen by stage state instead of phase, and
        // moves it up and left by a quarter cell.
        if (animator.type == 18) {
            s_StageView.level = 1;
            activeSlot = (Building) slots.elementAt(6);
            activeSlot.active = true;
            activeSlot.imageId = StageView.tileIds[2][s_StageView.state];
            activeSlot.buildSprite();
            activeSlot.sprite.anchor = 0;
            activeSlot.sprite.x -= Grid.cellWidth / 4;
            activeSlot.sprite.y -= Grid.cellHeight / 4;
        }
    }

    /**
     * Splits the item registry into two groups. Category-1 items with a count of 0 go into cache2,
     * where a duplicate minX replaces the earlier entry; every other item is put at the front of
     * drawOrder. As a result, items enumerated A, B, C end up in drawOrder as C, B, A.
     */
    private void sortSpawns() {
        Enumeration items = itemRegistry.foods.elements();
        for (; items.hasMoreElements(); ) {
            currentItem = (Attributes) items.nextElement();
            if (currentItem.category == 1) {
                if (currentItem.count == 0) {
                    cache2.put(new Short(currentItem.minX), currentItem);
                } else if (drawOrder.isEmpty()) {
                    drawOrder.addElement(currentItem);
                } else {
                    drawOrder.insertElementAt(currentItem, 0);
                }
            } else if (drawOrder.isEmpty()) {
                drawOrder.addElement(currentItem);
            } else {
                drawOrder.insertElementAt(currentItem, 0);
            }
        }
    }

    /**
     * Moves every spawned enemy, and its first figure if present, up by one cell;
     * scrollEnemiesDown undoes this exactly.
     */
    private void scrollEnemiesUp() {
        Enumeration units = actorsByKey.elements();
        while (units.hasMoreElements()) {
            activeUnit = (Actor2) units.nextElement();
            activeUnit.view.y -= Grid.cellHeight;
            if (activeUnit.figures[0] != null) {
                activeUnit.figures[0].y -= Grid.cellHeight;
            }
        }
    }

    private void scrollEnemiesDown() {
        Enumeration units = actorsByKey.elements();
        for (; units.hasMoreElements(); ) {
            activeUnit = (Actor2) units.nextElement();
            activeUnit.view.y += Grid.cellHeight;
            if (activeUnit.figures[0] != null) {
                activeUnit.figures[0].y += Grid.cellHeight;
            }
        }
    }

    /**
     * Returns the round to its pre-initBattle state by clearing the lists, maps, counters and slot
     * flags. initBattle must have run first, because slots is dereferenced here.
     */
    private void resetBattle() {
        s_StageView = null;
        currentUnit = null;
        activeUnit = null;
        activeSlot = null;
        slots.removeAllElements();
        nextUnit = null;
        currentItem = null;
        reserveUnits.removeAllElements();
        deckA.removeAllElements();
        effects2.removeAllElements();
        blocks.removeAllElements();
        activeEnemies.clear();
        actorsByKey.clear();
        activeObjects.removeAllElements();
        cache2.clear();
        drawOrder.removeAllElements();
        cache.clear();
        events.removeAllElements();
        // Also strips the card actors' placement, so placeCards can place them again.
        resetCards();
        pendingEvent = null;
        currentSpawn = null;
        phase = 0;
        currentWave = 0;
        coinCount = 0;
        coinsEarned = 0;
        bonus = 0;
        gold = 0;
        cursorDelta = 0;
        int i = 0;
        for (; i < slotBusy.length; i++) {
            slotBusy[i] = false;
        }
    }

    private void stopMusic() {
        Loader.stopAll();
    }

    /**
     * Marks every card actor as unplaced: state, tileIndex and lastTick become -1, and position,
     * extra and offsets become null.
     */
    private void resetCards() {
        Enumeration actors = cardTable.humans.elements();
        for (; actors.hasMoreElements(); ) {
            currentUnit = (Actor) actors.nextElement();
            currentUnit.flipped = false;
            currentUnit.extra = null;
            currentUnit.offsets = null;
            currentUnit.lastTick = -1L;
            currentUnit.state = -1;
            currentUnit.tileIndex = -1;
            currentUnit.position = null;
            currentUnit.hidden = false;
        }
    }

    /**
     * Per-tick round driver. It updates the battle and spawns first, then checks for the early end
     * of a type 0 round, and then checks for the timeout.
     */
    private void updateTimer() {
        updateBattle();
        updateEnemies();
        // A type 0 round ends early once two spawns have happened (phase 2) and both enemy maps
        // are empty; attempts is then set to 4.
        if (animator.type == 0 && phase >= 2 && activeEnemies.isEmpty() && actorsByKey.isEmpty()) {
            screenState = 24;
            setMenuType(0);
            attempts = 4;
        }
        // After the timeout, the result screen 16 appears only once activeEnemies is empty. Until
        // then the clock reads 0:00 on every tick.
        if (System.currentTimeMillis() - sessionStart >= duration) {
            if (activeEnemies.isEmpty()) {
                screenState = 16;
                updateScore();
            }
            cursorOffset = 0;
            scrollY = 0;
            return;
        }
        // With 125400 ms left, remaining / 1000 gives 125 s, so scrollY is 5 and cursorOffset is
        // 2, which reads as 2:05.
        long remaining = duration - (System.currentTimeMillis() - sessionStart);
        // seconds part and minutes part of the remaining round time
        scrollY = (int)((remaining / 1000L) % 60L);
        cursorOffset = (int)((remaining / 1000L) / 60L);
    }

    /**
     * Must be paired with a later resumePause, which consumes this timestamp.
     */
    public final void markPause() {
        pauseStart = System.currentTimeMillis();
    }

    /**
     * A pause from 10000 to 13000 ms adds 3000 ms to sessionStart and to every spawn timer that is
     * not negative, so the round time and the spawn intervals skip the pause. Resetting pauseStart
     * to -1 makes a second call do nothing.
     */
    public final void resumePause() {
        if (pauseStart == -1L) return;
        pauseNow = System.currentTimeMillis();
        pauseStart = pauseNow - pauseStart;
        sessionStart += pauseStart;
        Enumeration enumeration = animator.objectsById.elements();
        while (enumeration.hasMoreElements()) {
            nextUnit = (Actor2) enumeration.nextElement();
            if (nextUnit.timer >= 0L) {
                nextUnit.timer = nextUnit.timer + pauseStart;
            }
        }
        pauseStart = -1L;
    }

    /**
     * screenTo becomes the screen that handleInput3 returns to. For icons 204 and 987, the zones
     * are the left and right halves of sprite 16 centred on screen; with a width of 240 and a
     * sprite width of 200, the x values are 20 and 120, each 100 wide. Every other icon gets a
     * single zone covering the whole sprite, and the other pairs are passed as -1.
     */
    public final void showDialog(int mode, int screenTo, short text) {
        dialogId = screenTo;
        dialogIcon = text;
        dialogType = (byte) mode;
        if (text == 204 || text == 987) {
            setZones((ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite(16).getWidth()) / 2 - Resource.findSprite(16).getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, Resource.findSprite(16).getWidth() / 2, Resource.findSprite(16).getHeight());
        } else {
            setZones(-1, -1, (ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, Resource.findSprite(16).getWidth(), Resource.findSprite(16).getHeight());
        }
    }

    /**
     * Uses the single whole-sprite zone layout and also stores a second icon for dialog type 2.
     */
    public final void showDialogWithIcons(int mode, int screenTo, short iconA, short iconB) {
        dialogId = screenTo;
        dialogIcon = iconA;
        dialogIconAlt = iconB;
        dialogType = (byte) mode;
        setZones(-1, -1, (ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, Resource.findSprite(16).getWidth(), Resource.findSprite(16).getHeight());
    }

    /**
     * Uses the two half zones and stores the number that dialog type 3 draws.
     */
    public final void showDialogWithArg(int mode, int screenTo, short iconA, short iconB, int value) {
        dialogId = screenTo;
        dialogIcon = iconA;
        dialogIconAlt = iconB;
        dialogArg1 = value;
        dialogType = (byte) mode;
        setZones((ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite(16).getWidth()) / 2 - Resource.findSprite(16).getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, Resource.findSprite(16).getWidth() / 2, Resource.findSprite(16).getHeight());
    }

    /**
     * Uses the two half zones and stores the two numbers that dialog type 4 draws.
     */
    public final void showDialogFull(int mode, int screenTo, short iconA, short iconB, int valueA, int valueB) {
        dialogId = screenTo;
        dialogIcon = iconA;
        dialogIconAlt = iconB;
        dialogArg1 = valueA;
        dialogArg2 = valueB;
        dialogType = (byte) mode;
        setZones((ImageUtil.screenWidth - Resource.findSprite(16).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite(16).getWidth()) / 2 - Resource.findSprite(16).getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2, Resource.findSprite(16).getWidth() / 2, Resource.findSprite(16).getHeight());
    }

    /**
     * Answers the open dialog. Key 65536 or 131072 confirms it and key 262144 cancels it; both
     * return to dialogId.
     */
    public final void handleInput3() {
        // Zone input is applied before the key checks below, so it takes effect in this same call.
        if (MainCanvas.isTouchFlag((byte) 1)) {
            applyZoneInput();
        }
        MainCanvas.resetTouch();
        int direction = 0;
        if (MainCanvas.consumeKey(65536) || MainCanvas.consumeKey(131072)) {
            screenState = dialogId;
            dialogIconAlt = -1;
            direction = 1;
            // Confirming dialog 204 abandons the round entirely: the battle, music and round data
            // are reset and the main menu screen 1 is shown.
            if (dialogIcon == 204) {
                resetBattle();
                stopMusic();
                resetAll();
                resetRound();
                screenState = 1;
                setMenuMode(0);
                nextScreenName = "menu";
                if (debugLog) {
                    showText(nextScreenName, -1);
                }
            }
        } else if (MainCanvas.consumeKey(262144)) {
            screenState = dialogId;
            exiting = false;
            actionSent = false;
        }
        // 0x20000 equals 131072, so after a confirmed 987, type 3 or type 4 dialog, one confirm
        // key is pressed again for the screen being returned to.
        MainCanvas.clearKeys();
        if (dialogIcon == 987 || dialogType == 3 || dialogType == 4) {
            if (direction != 0) {
                MainCanvas.pressedKeys |= 0x20000;
            }
        }
    }

    /**
     * Paints the screen the dialog will return to, then the dialog on top of it. dialogId 10, 16
     * and 9 show the battle scene, and unlisted ids fall back to the options menu.
     */
    public final void drawDialog(Graphics gfx) {
        if (dialogId == 10 || dialogId == 16 || dialogId == 9) {
            renderScene(gfx);
        } else if (dialogId == 21) {
            drawMenu(gfx);
        } else if (dialogId == 18) {
            paintItemList(gfx);
        } else if (dialogId == 23) {
            drawLevelList(gfx);
        } else if (dialogId == 1) {
            drawOptions(gfx);
        } else if (dialogId == 3) {
            drawOptionsMenu(gfx);
        } else if (dialogId == 19 && dialogIconAlt == achievementIds[7]) {
            drawTitle(gfx);
        } else {
            drawOptionsMenu(gfx);
        }
        Resource.drawById(gfx, 1119, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2 + 5, 0);
        Resource.drawById(gfx, 1119, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 33, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2 + 5, 0);
        drawSpritePair(gfx, (short) 1097, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(16).getHeight()) / 2);
        // Type 2 places the second icon this far below the first; type 3 places its number row
        // this far down.
        int titleHeight = Resource.findSprite(dialogIcon).getHeight();
        // Types 0 to 2 draw one or two centred icons. Types 3 and 4 draw icons with arrow sprites
        // and dialogArg values beside them. Any other type draws only the frame.
        switch (dialogType) {
            case 0:
                Resource.drawById(gfx, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(dialogIcon).getHeight()) / 2, 0);
                break;
            case 1:
                Resource.drawById(gfx, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                break;
            case 2:
                Resource.drawById(gfx, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                Resource.drawById(gfx, dialogIconAlt, (ImageUtil.screenWidth - Resource.findSprite(dialogIconAlt).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 10 + titleHeight, 0);
                break;
            case 3:
                Resource.drawById(gfx, dialogIcon, (ImageUtil.screenWidth - Resource.findSprite(dialogIcon).getWidth()) / 2 + 10, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                Resource.drawById(gfx, dialogIconAlt, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5 + titleHeight, 0);
                drawSpriteRow(gfx, arrowIcons, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 8, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 10 + titleHeight, 1);
                drawNumber(dialogArg1, gfx, 12, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 12, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 13 + titleHeight, 0);
                break;
            case 4:
                Resource.drawById(gfx, dialogIcon, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5, 0);
                Resource.drawById(gfx, dialogIconAlt, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 5 + Resource.findSprite(dialogIconAlt).getHeight(), 0);
                drawSpriteRow(gfx, arrowIcons, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIcon).getWidth() + 8, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 8, 1);
                drawNumber(dialogArg1, gfx, 12, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIcon).getWidth() + 15, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 12, 0);
                drawSpriteRow(gfx, arrowIcons, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 8, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 10 + Resource.findSprite(dialogIconAlt).getHeight(), 1);
                drawNumber(dialogArg2, gfx, 12, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + Resource.findSprite(dialogIconAlt).getWidth() + 15, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2 + 13 + Resource.findSprite(dialogIconAlt).getHeight(), 0);
        }
        // Types 3 and 4 and icon 204 get a left and a right button, and 987 gets a different left
        // button. All other dialogs get one centred button, which matches the single zone set by
        // showDialog.
        if (dialogType == 3 || dialogType == 4) {
            Resource.drawById(gfx, 1102, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getWidth() / 2 - 2, 0);
            Resource.drawById(gfx, 200, (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite(200).getWidth() - 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2, 0);
        } else if (dialogIcon == 987) {
            Resource.drawById(gfx, 986, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getWidth() / 2, 0);
            Resource.drawById(gfx, 200, (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite(200).getWidth(), (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2, 0);
        } else if (dialogIcon == 204) {
            Resource.drawById(gfx, 202, (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getWidth() / 2 - 2, 0);
            Resource.drawById(gfx, 200, (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite(200).getWidth() - 3, (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2, 0);
        } else {
            int y = (ImageUtil.screenHeight + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 2;
            Resource.drawById(gfx, 202, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, y, 0);
        }
    }

    /**
     * Per-tick spawner. Once the round time is up it removes every spawned enemy, frees all four
     * slots and stops spawning.
     */
    private void updateEnemies() {
        if (System.currentTimeMillis() - sessionStart >= duration) {
            if (!actorsByKey.isEmpty()) {
                actorsByKey.clear();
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
        if (animator.type == 0 && phase >= 2) {
            return;
        }
        Enumeration enemies = animator.objectsById.elements();
        while (enemies.hasMoreElements()) {
            nextUnit = (Actor2) enemies.nextElement();
            long baseInterval = 0L;
            // A template whose timer is not yet positive is backdated, by 13 s for type 0 and by
            // 25 s otherwise, so its first check comes sooner than a full interval.
            if (nextUnit.timer > 0L || animator.type == 0) {
                if (nextUnit.timer <= 0L && animator.type == 0) {
                    nextUnit.timer = System.currentTimeMillis() - 13000L;
                }
            } else {
                nextUnit.timer = System.currentTimeMillis() - 25000L;
            }
            if (animator.type != 0) {
                // The interval shrinks as gold grows. With a deadline of 20000, gold of 3000,
                // distance 2 and type 1, it is 20000 - 1500 = 18500 ms. For types other than 0 it
                // never drops below 5000 ms.
                baseInterval = nextUnit.deadline - gold / (animator.distance * animator.type);
            } else {
                baseInterval = nextUnit.deadline;
            }
            long threshold = baseInterval;
            if (animator.type != 0 && baseInterval <= 5000L) {
                threshold = 5000L;
            }
            if (System.currentTimeMillis() - nextUnit.timer >= threshold) {
                // The timer restarts whenever the interval passes, even if the chance roll or a
                // full slot list then prevents a spawn.
                nextUnit.timer = System.currentTimeMillis();
                int roll;
                if (actorsByKey.size() < 4) {
                    roll = random.nextBounded(100);
                    // nextUnit.damage acts as the spawn chance out of the 100-bounded roll: a roll
                    // at or below it spawns.
                    if (roll <= nextUnit.damage && actorsByKey.size() < 4) {
                        // first free slot
                        int slot = 0;
                        while (slot < 4) {
                            if (!slotBusy[slot]) {
                                break;
                            }
                            slot++;
                        }
                        if (slot < 4) {
                            // A copy is spawned, so the template in objectsById keeps its own
                            // timer and state.
                            activeUnit = nextUnit.copy();
                            if (animator.type != 0) {
                                // weighted pick of the enemy tier
                                roll = random.nextBounded(100);
                                // Cumulative pick over animator.counts. With counts of 50, 30 and
                                // 20, a roll of 60 passes 50 but not 80, which gives tier 1 and
                                // state 2. The counts must cover the largest roll, or the loop
                                // runs past the array.
                                int weighted = animator.counts[0];
                                int tier = 0;
                                while (roll > weighted) {
                                    tier++;
                                    weighted += animator.counts[tier];
                                }
                                activeUnit.state = (byte) (tier + 1);
                            } else if (phase == 0) {
                                activeUnit.state = 4;
                            } else if (actorsByKey.size() > 0 && attempts < 3) {
                                continue;
                            } else {
                                activeUnit.state = 2;
                            }
                            // Spawns of tier 5 or higher in an autoStart game open hint menu 24
                            // once; the enemy still spawns.
                            if (activeUnit.state >= 5 && autoStart && !hintDone[0]) {
                                chosenSlot = 0;
                                screenState = 24;
                                setMenuType(1);
                            }
                            activeUnit.group = (byte) slot;
                            if (currentWave == 0) {
                                activeUnit.bounds = levelTable[slot];
                            } else {
                                activeUnit.bounds = costTable[slot];
                            }
                            slotBusy[slot] = true;
                            activeUnit.createMainFigure();
                            activeUnit.view.playSequence(0, -1);
                            // The key is the slot index, which ties each entry in actorsByKey to
                            // its slotBusy flag.
                            actorsByKey.put(new Short(Short.parseShort(activeUnit.group + "")), activeUnit);
                            enemyTotal++;
                            if (animator.type == 0) {
                                // The first type 0 spawn marks achieved[0] and records the time.
                                // Each type 0 spawn advances phase, and reaching phase 2 ends
                                // spawning.
                                if (actorsByKey.size() == 1 && messageIndex == 0 && !achieved[messageIndex]) {
                                    achieved[messageIndex] = true;
                                    elapsed = System.currentTimeMillis();
                                }
                                phase++;
                            }
                        }
                    }
                }
            }
        }
    }


}
