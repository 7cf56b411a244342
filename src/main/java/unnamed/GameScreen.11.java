/*
 * Drives the in-level play screen: it turns touches into the same bits in MainCanvas.pressedKeys
 * that key handling reads, consumes those bits to change the slot selection, the command mode or
 * the visible layer, hands pending slot events to idle units, and paints the layered scene and
 * HUD. The touch helpers only OR bits into pressedKeys. handleKeyInput then reads them through
 * MainCanvas.consumeKey, acts on at most one, and clears the rest. Much of the state is static
 * (currentWave, cmdState, the zone rectangles, the swipe origin, and the scroll offsets state and
 * bgY), and renderScene draws only what is tagged with layout currentWave + 1.
 */
package unnamed;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene {

    /**
     * Sub-screen code tested by renderScene. handleKeyInput sets it to 1 together with
     * setMenuMode(1) and markPause, and to 18 with setShopType(3). Other shown values are 10, 14,
     * 16 and 24.
     */
    public static int screenState;

    public int selectedIndex;

    public MainCanvas canvas;

    /**
     * Horizontal scroll offset of the play field. It is passed negated to Sprite.drawAt and added
     * to drawNumber coordinates, so sprites and their number badges shift together.
     */
    public static short state = 0;

    /**
     * Vertical scroll offset, used the same way as state.
     */
    public static short bgY = 0;

    public static Font font;

    public int focusIndex = -1;

    public static final short[] buttonIds = {240, 241};

    public long startTime;

    public static final short[] menuIds = {134, 135, 136, 137, 138, 139, 167, 168, 220};

    public static final short[] bannerIds;

    public static final short[] animIds;

    public static final short[] footerIds;

    public StageView level;

    public Actor2 activeUnit;

    public Actor currentUnit;

    public Building activeSlot;

    public LevelLoader animator = new LevelLoader();

    public RenderQueue effects = new RenderQueue();

    public int cursorOffset = 0;

    public int scrollY = 0;

    /**
     * Index of the visible layer, kept between 0 and level.level by handleKeyInput. Slots, events
     * and floating texts whose layout equals currentWave + 1 belong to it, and laneQueues is
     * indexed by layout - 1.
     */
    public static int currentWave;

    /**
     * Entries are int[] {grid index, value, vertical offset, layout}. renderScene counts the
     * offset down each frame and drops the entry once it passes zero.
     */
    public Vector floatingTexts = new Vector();

    public static int coinCount;

    public static int gold;

    public Vector deckA = new Vector();

    public Vector effects2 = new Vector();

    public Vector blocks = new Vector();

    /**
     * One Vector of Actor per layer, indexed by layout - 1, which handleKeyInput searches for an
     * idle unit to take an event.
     */
    public Vector laneQueues = new Vector();

    public static Vector activeRow;

    public Hashtable activeEnemies = new Hashtable();

    /**
     * Keyed by Short 0 to 3, matching the indices of slotBusy. renderScene looks up one Actor2 for
     * each busy slot, so every busy index needs an entry.
     */
    public Hashtable actorsByKey = new Hashtable();

    public Vector slots;

    /**
     * Pending events as int[] {index into slots, distance mode for findClosestFreeUnit, layout},
     * keyed by the slot's id boxed as a Short. An entry is removed once a unit takes it.
     */
    public Hashtable cache = new Hashtable();

    public int[] pendingEvent = null;

    public Hashtable cache2 = new Hashtable();

    public Vector drawOrder = new Vector();

    public static final short[][] layoutTable;

    public static final short[][] slotPositions;

    public static boolean[] flags;

    /**
     * Which of the four command slots may be highlighted; the cycling and direction keys in
     * handleKeyInput skip false entries.
     */
    public boolean[] slotBusy = {false, false, false, false};

    public Sprite hudPanel;

    public Sprite backButton;

    public Sprite nextButton;

    public int chosenSlot = 0;

    public int messageIndex = 0;

    public long elapsed;

    /**
     * Label position {x, y} for each messageIndex drawn by renderScene.
     */
    public int[][] messagePos = {{0, 140}, {45, 10}, {45, 10}, {0, 0}, {45, 10}};

    /**
     * While achieved[messageIndex] is true, renderScene shows that message and retires it three
     * seconds after elapsed.
     */
    public boolean[] achieved = {false, false, false, false, false, false, false};

    public boolean[] hintDone = {false, false, false, false};

    public boolean autoStart = false;

    /**
     * Height of the bottom strip that applyEdgeInput treats as the soft key bar.
     */
    public int bottomMargin;

    /**
     * A value of -1 in either coordinate of a zone disables it. All three zones share zoneW and
     * zoneH.
     */
    public static int zoneAX;

    public static int zoneAY;

    public static int zoneBX;

    public static int zoneBY;

    public static int zoneCX;

    public static int zoneCY;

    public static int zoneW;

    public static int zoneH;

    /**
     * Origin of the current drag. Any value not above 0 (applySwipe writes -1) stops applySwipe
     * and trackSwipeDelta until recordTouchStart sets it again.
     */
    public static int swipeStartX;

    public static int swipeStartY;

    public static int scrollSpeed;

    /**
     * [0] is the command mode: 0 highlights a slot, 1 dispatches events, and -1 is set by
     * selectFirstEnabledSlot when no slot is busy. [1] is the highlighted slot 0 to 3, or -1 when
     * none is highlighted.
     */
    public static byte[] cmdState;

    /**
     * Raised whenever cmdState[0] changes mode.
     */
    public static boolean cmdDirty;

    /**
     * Raised whenever cmdState[1] moves to another slot.
     */
    public static boolean cmdChanged;

    /**
     * Number 0 to 5 chosen by keys 16, 32, 64, 128, 256 and 512 while cmdState[0] is 0.
     */
    public static int pendingCmd;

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
        int mouseX = MainCanvas.touchX;
        int mouseY = MainCanvas.touchY;
        int value = -1;
        // Only the first region that contains the touch is used. The edges are inclusive, so a
        // touch on a shared border goes to the earlier region.
        for (int i = 0; i < regions.length; ++i) {
            if (mouseX >= regions[i][1] && mouseX <= regions[i][1] + regionW && mouseY >= regions[i][2] && mouseY <= regions[i][2] + regionH) {
                value = regions[i][0];
                break;
            }
        }
        // Direction 0, 1, 2 and 3 press bits 1, 2, 4 and 8. Any other value, including -1 for no
        // hit, presses nothing.
        switch (value) {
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
     * bits raised in the same frame. Keys 16, 32, 64, 128, 256 and 512 stand for slot variants 0
     * to 5. In mode 0 they only record pendingCmd. In dispatch mode they hand each cached event,
     * whose slot has that variant and whose layout is the visible one, to the nearest idle unit in
     * that layer.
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
                Enumeration enumeration = cache.elements();
                while (enumeration.hasMoreElements()) {
                    pendingEvent = (int[]) enumeration.nextElement();
                    activeSlot = (Building) slots.elementAt(pendingEvent[0]);
                    // Only events for a slot of the pressed variant and on the visible layer
                    // (pendingEvent[2] == currentWave + 1) are dispatched.
                    if (activeSlot.variant != 0 || pendingEvent == null || pendingEvent[2] != currentWave + 1) continue;
                    activeRow = (Vector) laneQueues.elementAt(pendingEvent[2] - 1);
                    // A -1 result means the layer has no idle unit, so the scan stops. The
                    // remaining events stay in cache for a later press.
                    int index = findClosestFreeUnit(activeRow, activeSlot.level, pendingEvent[1]);
                    if (index == -1) break;
                    currentUnit = (Actor) activeRow.elementAt(index);
                    // Giving the event to the unit as its scene marks the unit as taken;
                    // findClosestFreeUnit skips units whose scene is not null.
                    currentUnit.scene = pendingEvent;
                    // The event is keyed by the slot's id converted to a Short, so the same
                    // conversion is used to remove it.
                    cache.remove(new Short(Short.parseShort(activeSlot.id + "")));
                    pendingEvent = null;
                }
            }
        } else if (MainCanvas.consumeKey(32)) {
            if (cmdState[0] == 0) {
                pendingCmd = 1;
            } else if (cmdState[0] == 1) {
                pendingEvent = null;
                Enumeration enumeration = cache.elements();
                while (enumeration.hasMoreElements()) {
                    pendingEvent = (int[]) enumeration.nextElement();
                    activeSlot = (Building) slots.elementAt(pendingEvent[0]);
                    if (activeSlot.variant != 1 || pendingEvent == null || pendingEvent[2] != currentWave + 1) continue;
                    activeRow = (Vector) laneQueues.elementAt(pendingEvent[2] - 1);
                    int index = findClosestFreeUnit(activeRow, activeSlot.level, pendingEvent[1]);
                    if (index == -1) break;
                    currentUnit = (Actor) activeRow.elementAt(index);
                    currentUnit.scene = pendingEvent;
                    cache.remove(new Short(Short.parseShort(activeSlot.id + "")));
                    pendingEvent = null;
                }
            }
        } else if (MainCanvas.consumeKey(64)) {
            if (cmdState[0] == 0) {
                pendingCmd = 2;
            } else if (cmdState[0] == 1) {
                pendingEvent = null;
                Enumeration enumeration = cache.elements();
                while (enumeration.hasMoreElements()) {
                    pendingEvent = (int[]) enumeration.nextElement();
                    activeSlot = (Building) slots.elementAt(pendingEvent[0]);
                    if (activeSlot.variant != 2 || pendingEvent == null || pendingEvent[2] != currentWave + 1) continue;
                    activeRow = (Vector) laneQueues.elementAt(pendingEvent[2] - 1);
                    int index = findClosestFreeUnit(activeRow, activeSlot.level, pendingEvent[1]);
                    if (index == -1) break;
                    currentUnit = (Actor) activeRow.elementAt(index);
                    currentUnit.scene = pendingEvent;
                    cache.remove(new Short(Short.parseShort(activeSlot.id + "")));
                    pendingEvent = null;
                }
            }
        } else if (MainCanvas.consumeKey(128)) {
            // For keys 16, 32 and 64, dispatch needs cmdState[0] to be exactly 1. From key 128 on,
            // any nonzero mode dispatches, including -1.
            if (cmdState[0] != 0) {
                pendingEvent = null;
                Enumeration enumeration = cache.elements();
                while (enumeration.hasMoreElements()) {
                    pendingEvent = (int[]) enumeration.nextElement();
                    activeSlot = (Building) slots.elementAt(pendingEvent[0]);
                    if (activeSlot.variant != 3 || pendingEvent == null || pendingEvent[2] != currentWave + 1) continue;
                    activeRow = (Vector) laneQueues.elementAt(pendingEvent[2] - 1);
                    int index = findClosestFreeUnit(activeRow, activeSlot.level, pendingEvent[1]);
                    if (index == -1) break;
                    currentUnit = (Actor) activeRow.elementAt(index);
                    currentUnit.scene = pendingEvent;
                    cache.remove(new Short(Short.parseShort(activeSlot.id + "")));
                    pendingEvent = null;
                }
            } else {
                pendingCmd = 3;
            }
        } else if (MainCanvas.consumeKey(256)) {
            if (cmdState[0] != 0) {
                pendingEvent = null;
                Enumeration enumeration = cache.elements();
                while (enumeration.hasMoreElements()) {
                    pendingEvent = (int[]) enumeration.nextElement();
                    activeSlot = (Building) slots.elementAt(pendingEvent[0]);
                    if (activeSlot.variant != 4 || pendingEvent == null || pendingEvent[2] != currentWave + 1) continue;
                    activeRow = (Vector) laneQueues.elementAt(pendingEvent[2] - 1);
                    int index = findClosestFreeUnit(activeRow, activeSlot.level, pendingEvent[1]);
                    if (index == -1) break;
                    currentUnit = (Actor) activeRow.elementAt(index);
                    currentUnit.scene = pendingEvent;
                    cache.remove(new Short(Short.parseShort(activeSlot.id + "")));
                    pendingEvent = null;
                }
            } else {
                pendingCmd = 4;
            }
        } else if (MainCanvas.consumeKey(512)) {
            if (cmdState[0] != 0) {
                pendingEvent = null;
                Enumeration enumeration = cache.elements();
                while (enumeration.hasMoreElements()) {
                    pendingEvent = (int[]) enumeration.nextElement();
                    activeSlot = (Building) slots.elementAt(pendingEvent[0]);
                    if (activeSlot.variant != 5 || pendingEvent == null || pendingEvent[2] != currentWave + 1) continue;
                    activeRow = (Vector) laneQueues.elementAt(pendingEvent[2] - 1);
                    int index = findClosestFreeUnit(activeRow, activeSlot.level, pendingEvent[1]);
                    if (index == -1) break;
                    currentUnit = (Actor) activeRow.elementAt(index);
                    currentUnit.scene = pendingEvent;
                    cache.remove(new Short(Short.parseShort(activeSlot.id + "")));
                    pendingEvent = null;
                }
            } else {
                pendingCmd = 5;
            }
        } else if (MainCanvas.consumeKey(1024)) {
            // The layer cannot go below 0. Dropping from 1 to 0 also calls scrollEnemiesDown.
            if (currentWave > 0) {
                --currentWave;
                if (currentWave == 0) {
                    scrollEnemiesDown();
                }
            }
        } else if (MainCanvas.consumeKey(4096)) {
            // The layer cannot go past level.level. Rising from 0 to 1 calls scrollEnemiesUp.
            if (currentWave < level.level) {
                ++currentWave;
                if (currentWave == 1) {
                    scrollEnemiesUp();
                }
                // While autoStart is on and hint 1 is not yet done, each step up clears the
                // effects and opens state 24 for slot 1.
                if (autoStart && !hintDone[1]) {
                    effects.clear();
                    chosenSlot = 1;
                    GameScreen.screenState = 24;
                    enterState(1);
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
                int index = -1;
                for (int i = 0; i < 4; ++i) {
                    if (!slotBusy[i]) continue;
                    index = i;
                    break;
                }
                if (index >= 0) {
                    cmdDirty = true;
                    cmdState[0] = 0;
                    cmdState[1] = (byte) index;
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
        int mouseX = 0;
        int mouseY = 0;
        MainCanvas.clearKeys();
    }

    // Picks the idle unit with the shortest grid distance to the target cell.
    private int findClosestFreeUnit(Vector units, int gridPos, int mode) {
        // Returns the index in units of the chosen idle unit, or -1 if every unit has a type above
        // 0 or already holds a scene. As a side effect it leaves this.currentUnit on the last unit
        // it examined.
        int best = -1;
        int bestDist = -1;
        // Grid positions are row-major. For example, with 10 columns, position 23 is column 3, row
        // 2.
        int targetCol = gridPos % Grid.columns;
        int targetRow = gridPos / Grid.columns;
        // The loop walks from the end, so when distances are close the later units in the Vector
        // are examined first.
        for (int u = units.size() - 1; u >= 0; --u) {
            this.currentUnit = (Actor) units.elementAt(u);
            if (this.currentUnit.type > 0 || this.currentUnit.scene != null) continue;
            int dist;
            // In mode 2 the distance counts the path from the unit's tile back to its anchor plus
            // the path from its tile to the target. In every other mode it is the Manhattan
            // distance from the anchor to the target.
            if (mode == 2) {
                int col = this.currentUnit.tileIndex % Grid.columns;
                int row = this.currentUnit.tileIndex / Grid.columns;
                int goalCol = this.currentUnit.body.anchor % Grid.columns;
                int goalRow = this.currentUnit.body.anchor / Grid.columns;
                dist = Math.abs(col - goalCol) + Math.abs(row - goalRow) + Math.abs(col - targetCol) + Math.abs(row - targetRow);
            } else {
                int col = this.currentUnit.body.anchor % Grid.columns;
                int row = this.currentUnit.body.anchor / Grid.columns;
                dist = Math.abs(col - targetCol) + Math.abs(row - targetRow);
            }
            // A later candidate replaces the current best only if it is at least 2 closer. For
            // example, with a best of 5, a distance of 4 is ignored but a distance of 3 wins.
            if (best != -1 && bestDist <= dist + 1) continue;
            bestDist = dist;
            best = u;
        }
        return best;
    }

    /**
     * Works only in selection mode. It highlights the lowest busy slot and returns true. When no
     * slot is busy it sets the mode to -1 and returns false.
     */
    private boolean selectFirstEnabledSlot() {
        if (cmdState[0] != 0) {
            return false;
        }
        for (int i = 0; i < this.slotBusy.length; ++i) {
            if (!this.slotBusy[i]) continue;
            this.cmdState[1] = (byte) i;
            this.cmdChanged = true;
            return true;
        }
        this.cmdState[0] = -1;
        this.cmdDirty = true;
        return false;
    }

    /**
     * Paints one frame in a fixed order: the layer background, slot sprites with variant badges,
     * effects, bubbles and shadows, busy slot actors, enemy counters on layer 0, floating numbers,
     * the top HUD, the bottom soft key art for the current screenState, and finally any timed
     * message. It also points activeRow at the unit list of the visible layer.
     */
    private void renderScene(Graphics g) {
        // Layer 0 paints the level body and the extra figures of rank 3 enemies. The back button
        // appears only when the level number is above 0. Layers 1 and 2 use the header and footer
        // paint.
        if (currentWave == 0) {
            level.paint(g);
            g.setColor(0);
            Enumeration enumeration = activeEnemies.elements();
            while (enumeration.hasMoreElements()) {
                activeUnit = (Actor2) enumeration.nextElement();
                if (activeUnit.extraFigure == null || activeUnit.rank != 3) continue;
                activeUnit.extraFigure.drawAt(g, -state, -bgY, 0);
            }
            activeRow = deckA;
            if (backButton != null && this.level.level > 0) {
                backButton.update();
                backButton.drawAt(g, -state, -bgY, 0);
            }
        } else if (currentWave == 1) {
            level.paintHeader(g);
            activeRow = effects2;
            if (nextButton != null) {
                nextButton.update();
                nextButton.drawAt(g, -state, -bgY, 0);
            }
            if (backButton != null && this.level.level > 1) {
                backButton.update();
                backButton.drawAt(g, -state, -bgY, 0);
            }
        } else if (currentWave == 2) {
            level.paintFooter(g);
            activeRow = blocks;
            if (nextButton != null) {
                nextButton.update();
                nextButton.drawAt(g, -state, -bgY, 0);
            }
        }
        for (int i = 0; i < slots.size(); ++i) {
            activeSlot = (Building) slots.elementAt(i);
            // Inactive slots and slots of other layers are skipped. Each remaining slot gets a
            // badge showing its variant plus one, drawn above the top of its sprite frame.
            if (!activeSlot.active || activeSlot.layout != currentWave + 1) continue;
            activeSlot.sprite.drawAt(g, -state, -bgY, 0);
            drawNumber(activeSlot.variant + 1, g, 791, activeSlot.sprite.x - 7 + state, activeSlot.sprite.y - activeSlot.sprite.animation.getFrameHeight(0) + 7 + bgY, 0);
            if (activeSlot.scene == null) continue;
            // Overlay is drawn only while the slot's scene is in state 4 with a started timer. The
            // shadow is drawn for states 1, 5 and 6.
            if (activeSlot.scene.state == 4 && activeSlot.scene.startTime != 0L) {
                activeSlot.scene.overlay.drawAt(g, -state, -bgY, 0);
            }
            if (activeSlot.scene.state != 1 && activeSlot.scene.state != 5 && activeSlot.scene.state != 6) continue;
            activeSlot.scene.shadow.drawAt(g, -state, -bgY, 0);
        }
        this.effects.drawAll(g, state, bgY);
        for (int i = 0; i < slots.size(); ++i) {
            activeSlot = (Building) slots.elementAt(i);
            if (!activeSlot.active || activeSlot.layout != currentWave + 1) continue;
            if (activeSlot.scene != null && activeSlot.drawState == 1) {
                activeSlot.drawBubble(g);
            }
            // The slot shadow appears only when animator.type is 0 and the shadow's anchor is 1.
            if (activeSlot.shadow == null || animator.type != 0 || activeSlot.shadow.anchor != 1) continue;
            activeSlot.shadow.drawAt(g, -state, -bgY, 0);
        }
        for (int i = 0; i < 4; ++i) {
            if (!slotBusy[i]) continue;
            // The number drawn above the actor is its state value, placed one frame width above
            // the figure.
            activeUnit = (Actor2) actorsByKey.get(new Short(Short.parseShort(i + "")));
            if (activeUnit.figures[0] != null) {
                activeUnit.figures[0].drawAt(g, -state, -bgY, 0);
            }
            drawNumber(activeUnit.state, g, 792, activeUnit.mainFigure.x - 7 + state, activeUnit.mainFigure.y - activeUnit.mainFigure.animation.getFrameWidth(0) + bgY, 0);
        }
        if (currentWave == 0) {
            Enumeration enumeration = activeEnemies.elements();
            while (enumeration.hasMoreElements()) {
                activeUnit = (Actor2) enumeration.nextElement();
                if (activeUnit.extraFigure == null || activeUnit.rank != 3) continue;
                // When view.state is 1, only the tier number (cashTiersB plus one) is shown.
                // Otherwise view.state, a separator cut from sprite 74, and the tier are drawn
                // side by side.
                if (activeUnit.view.state == 1) {
                    drawNumber(activeUnit.view.cashTiersB + 1, g, 380, activeUnit.extraFigure.x + state, activeUnit.extraFigure.y - 3 * activeUnit.extraFigure.animation.getFrameHeight(0) - 5 + bgY, 0);
                    continue;
                }
                drawNumber(activeUnit.view.state, g, 380, activeUnit.extraFigure.x - 8 + state, activeUnit.extraFigure.y - 3 * activeUnit.extraFigure.animation.getFrameHeight(0) - 5 + bgY, 0);
                Resource.drawRegion(g, Resource.findSprite(74).getImage(), 80, 0, 8, 11, 0, activeUnit.extraFigure.x - 2 + state, activeUnit.extraFigure.y - 3 * activeUnit.extraFigure.animation.getFrameHeight(0) - 4 + bgY, 0);
                drawNumber(activeUnit.view.cashTiersB + 1, g, 380, activeUnit.extraFigure.x + 4 + state, activeUnit.extraFigure.y - 3 * activeUnit.extraFigure.animation.getFrameHeight(0) - 5 + bgY, 0);
            }
        }
        // Floating numbers rise one pixel per frame and vanish once their offset drops below zero.
        for (int i = floatingTexts.size() - 1; i >= 0; --i) {
            int[] text;
            // Only entries whose layout matches the visible layer are drawn and aged. The Vector
            // is walked backward, so removing an entry does not skip the next one.
            if ((text = (int[]) floatingTexts.elementAt(i))[3] - 1 != currentWave) continue;
            int col = text[0] % Grid.columns;
            int row = text[0] / Grid.columns;
            drawNumber(text[1], g, 380, col * Grid.tileWidth + state, row * Grid.tileHeight + text[2] + bgY, 0);
            // An entry that starts with offset 3 is drawn at offsets 3, 2, 1 and 0 and is then
            // removed, so it lasts four frames.
            text[2] = text[2] - 1;
            if (text[2] >= 0) continue;
            floatingTexts.removeElementAt(i);
        }
        int slotXOffset = 0;
        // These positions are derived from sprite sizes so the soft key art centers inside the
        // corner pieces.
        int barOffsetLeft = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 2;
        int barOffsetRight = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        int topStatusBaseY = Resource.findSprite(464).getWidth() + 3;
        int secondLineY = Resource.findSprite(footerIds[0]).getHeight();
        int timerX = ImageUtil.screenWidth - Resource.findSprite(461).getWidth() * 2;
        int timerY = Resource.findSprite(461).getHeight() + 5;
        int topLabelX = topStatusBaseY + 15;
        int topLabel2X = 0;
        int topLabel2Y = 0;
        // The top-left HUD has two rows, each a row of footer sprites with an icon and a number:
        // coinCount on the first row and gold on the second.
        drawSpriteRow(g, footerIds, topStatusBaseY, 0, 6);
        Resource.drawById(g, 464, 0, 0, 0);
        drawNumber(coinCount, g, 380, topLabelX, 5, 0);
        drawSpriteRow(g, footerIds, topStatusBaseY, secondLineY, 6);
        Resource.drawById(g, 21, 0, secondLineY, 0);
        drawNumber(gold, g, 380, topLabelX, secondLineY + 5, 0);
        Resource.drawById(g, 461, timerX, 0, 0);
        // Values below 10 are zero-padded to two digits. For example, 7 is drawn as "07", so the
        // field keeps the same width.
        if (this.cursorOffset < 10) {
            String text;
            drawString(text = new StringBuffer().append("0").append(this.cursorOffset).toString(), g, 463, timerX, timerY, 0);
        } else {
            drawNumber(this.cursorOffset, g, 463, timerX, timerY, 0);
        }
        // A 13x16 region at x 130 of sprite 463 is drawn between the two numbers, at timerX + 26.
        Resource.drawRegion(g, Resource.findSprite(463).getImage(), 130, 0, 13, 16, 0, timerX + 26, timerY, 0);
        if (scrollY < 10) {
            String text;
            drawString(text = new StringBuffer().append("0").append(this.scrollY).toString(), g, 463, timerX + 39, timerY, 0);
        } else {
            drawNumber(this.scrollY, g, 463, timerX + 39, timerY, 0);
        }
        if (screenState == 10) {
            if (!actorsByKey.isEmpty()) {
                hudPanel.update();
                hudPanel.draw(g, 0);
            }
            int bottomRightY = ImageUtil.screenHeight - Resource.findSprite(231).getHeight();
            Resource.drawById(g, 477, 5, ImageUtil.screenHeight - Resource.findSprite(477).getHeight(), 0);
            // The centered bottom art switches between sprites 823 and 824 depending on whether
            // the command mode is 0.
            if (cmdState[0] == 0) {
                Resource.drawById(g, 200, barOffsetRight, bottomRightY, 0);
                Resource.drawById(g, 823, (ImageUtil.screenWidth - Resource.findSprite(823).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(823).getHeight(), 0);
            } else {
                Resource.drawById(g, 231, barOffsetRight, bottomRightY, 0);
                Resource.drawById(g, 824, (ImageUtil.screenWidth - Resource.findSprite(824).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(824).getHeight(), 0);
            }
        } else if (screenState == 1) {
            int bottomLeftY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
            Resource.drawById(g, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
            Resource.drawById(g, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
            Resource.drawById(g, 202, barOffsetLeft, bottomLeftY, 0);
            Resource.drawById(g, 200, barOffsetRight, bottomLeftY, 0);
        } else if (screenState == 14) {
            int bottomLeftY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
            Resource.drawById(g, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
            Resource.drawById(g, 202, barOffsetLeft, bottomLeftY, 0);
        } else if (screenState == 16) {
            Resource.drawById(g, 202, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(202).getHeight(), 0);
        } else if (screenState == 24) {
            Resource.drawById(g, 202, (ImageUtil.screenWidth - Resource.findSprite(202).getWidth()) / 2, ImageUtil.screenHeight - Resource.findSprite(202).getHeight(), 0);
        }
        // Each message stays for three seconds before the next one is shown.
        if (animator.type == 0 && achieved[messageIndex]) {
            // The message draws at its own messagePos entry.
            drawLabel(g, messages[messageIndex], messagePos[messageIndex][0], messagePos[messageIndex][1]);
            // Once 3000 ms have passed since elapsed, the flag is cleared and the index advances.
            // For messages 0, 1, 3 and 4, state 24 is also entered through enterState(0).
            if (System.currentTimeMillis() - elapsed >= 3000L) {
                achieved[messageIndex] = false;
                if (messageIndex <= 1 || messageIndex == 4 || messageIndex == 3) {
                    GameScreen.screenState = 24;
                    enterState(0);
                }
                ++messageIndex;
            }
        }
    }
}
