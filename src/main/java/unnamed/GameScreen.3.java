/*
 * Runs the in-game shop and message-box screens of a scene. setShopType prepares a scrolling list
 * for one of four shop kinds, handleInput turns touch and key bits into cursor moves or purchases,
 * and updateAnimation advances the list's scroll and cursor animations step by step. Purchases
 * spend coinCount, add gold scaled by the counter of itemIds[1], and change the shared StageView,
 * the Table slots and the unit collections, then set screenState and call enterState or a dialog.
 * The message screens use handleMessageInput, drawLabel and drawMessageBox, with updateTextScroll
 * moving the label's text offset over time. List state lives in static fields, so setShopType must
 * run before handleInput and updateAnimation are used for a new list.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * All list navigation state is static, so every GameScreen shares it and it stays from one shop
 * visit to the next until setShopType resets it.
 */
public final class GameScreen extends Scene {
    /**
     * Next screen code chosen by the handlers: 25 is always set together with a dialog call here,
     * 20 with enterState after a purchase, and 10, 16 and 19 when a screen is left.
     */
    public static int screenState;
    public int selection;
    public static short phase = 0;
    public static Font font;
    public int pendingIndex = -1;
    public static final short[] buttonIds = {240, 241};
    public static final short[] arrowIcons = {345, 346};
    public static boolean active = false;
    public Image background2 = null;
    public long startTime;
    public static final short[] menuIds = {134, 135, 136, 137, 138, 139, 167, 168, 220};
    public static final short[] bannerIds;
    public static short itemIcon;
    public static short cursorIcon;
    /**
     * Prices of shop 2's items, indexed by currentSlot; the same value is checked against
     * coinCount and then subtracted from it.
     */
    public static final short[] costs;
    public static final short[] bonusIds;
    /**
     * Shop 3 copies the counters of the first five itemIds entries here, so the array needs at
     * least five elements.
     */
    public static byte[] levelCounts;
    /**
     * Turned on when shop 3's fifth item is bought and toggled by each later use of that item.
     */
    public static boolean extraMode;
    public static final short[] frameIds;
    public static short state;
    public static final short[] bonusIds2;
    public static final short[] hintIds;
    public static final short[] footerIds;
    /**
     * Stage whose upgrade levels stageType, iconIndex, phase, state and level the shop raises;
     * level also gates which slots and unit groups can be bought.
     */
    public StageView level;
    public Actor2 activeUnit;
    public Actor2 nextUnit;
    /**
     * Scratch reference used while walking cardTable.humans; the purchase paths set it back to
     * null afterwards.
     */
    public Actor currentUnit;
    /**
     * Scratch reference to the Table being changed, taken from slots by index.
     */
    public Table activeSlot;
    /**
     * Start of the timed round; together with duration it is moved by the time items of shop 3.
     */
    public static long startMillis;
    public static long duration;
    /**
     * A unit in shop 1 whose dirX is above this value can't be bought.
     */
    public static int cursorDelta;
    public Vector floatingTexts = new Vector<>();
    /**
     * Currency spent by every purchase; a buy is refused with a dialog when coinCount is below the
     * price.
     */
    public static int coinCount;
    /**
     * Raised by each purchase, by a tier or fixed amount times one more than the counter of
     * itemIds[1].
     */
    public static int gold;
    public HumanLoader cardTable = new HumanLoader();
    /**
     * Every unit bought in shop 1 is appended here, whatever group it joins; leaving shop 1 with
     * 14 or more grants achievement 10 once.
     */
    public Vector activeObjects = new Vector<>();
    /**
     * Units of type 1 bought in shop 1, placed by blockTableD at their index in this list.
     */
    public Vector reserveUnits = new Vector<>();
    /**
     * First group for type 0 units, up to five, placed by blockTableA.
     */
    public Vector deckA = new Vector<>();
    /**
     * Second group for type 0 units, up to three, placed by blockTableB and open only from
     * level.level 1.
     */
    public Vector effects2 = new Vector<>();
    /**
     * Third group for type 0 units, up to two, placed by blockTableC and open only from
     * level.level 2.
     */
    public Vector blocks = new Vector<>();
    /**
     * Both tables hold Actor2 values; shop 3's fourth item sets speed 100 on all of them.
     */
    public Hashtable activeEnemies = new Hashtable<>();
    public Hashtable actorsByKey = new Hashtable<>();
    /**
     * Tables of the stage by position: indices 0 to 5 take types 2 and 4, 6 to 8 take type 6, and
     * 9 and 10 take type 8, each group filled from its lowest index.
     */
    public Vector slots;
    /**
     * Rows of positions for the unit groups, indexed by the group's size before the new unit is
     * added, so each needs as many rows as its group can hold.
     */
    public static final short[][] blockTableA;
    public static final short[][] blockTableB;
    public static final short[][] blockTableC;
    public static final short[][] blockTableD;
    public static final int[][] levelTable;
    /**
     * Counts confirm presses on the menuType 0 message; the fifth one ends the run.
     */
    public int attempts = 0;
    /**
     * Counts confirm presses on the menuType 1 message; values 2 and 3 show it again and 4
     * finishes the round.
     */
    public int chosenSlot = 0;
    public byte menuType;
    public int messageIndex = 0;
    /**
     * Once set by updateTextScroll it is never cleared there, so the text keeps scrolling even if
     * contentHeight later shrinks.
     */
    public boolean animating = false;
    public long lastTick = 0L;
    public long elapsed;
    public boolean[] achieved = {false, false, false, false, false, false, false};
    public boolean[] stepFlags = {false, false, false, false, false};
    public boolean[] hintDone = {false, false, false, false};
    public boolean autoStart = false;
    public String customerLabel = "\u5fc3\u60c5\u503c\u5f520";
    public Message[] entries;
    /**
     * True between the first confirm press, which shows the price dialog, and the second, which
     * buys; every purchase outcome and setShopType clear it.
     */
    private boolean confirmShown = false;
    public byte shopType;
    public static short[] achievementIds;
    /**
     * Final only as a reference: its elements are written, as index 10 is set to 1 before
     * saveRecords is called.
     */
    public static final byte[] achievementFlags;
    /**
     * Index of the highlighted item in the whole list; once every animation has ended it equals
     * scrollOffset plus selectedRow.
     */
    public static byte currentSlot;
    /**
     * Row of the highlight within the visible window, starting at 0.
     */
    public static byte selectedRow;
    /**
     * Index of the first visible item; changed only when a scroll animation finishes in
     * updateAnimation.
     */
    public static byte scrollOffset;
    public static byte rowCount;
    public static byte visibleRows;
    /**
     * Vertical offset of a running scroll in pixels, moved 6 per step and put back to 0 once a
     * whole row has passed.
     */
    public static short scrollPixels;
    public static short animFrame;
    /**
     * Animation flags; while any of the four is set, key navigation in handleInput is ignored.
     */
    public static boolean cursorMovingUp;
    public static boolean cursorMovingDown;
    public static boolean scrollingUp;
    public static boolean scrollingDown;
    public int bottomMargin;
    public int dragDelta;
    public int contentHeight;
    public static int levelA;
    public static int lastLevel;
    public static int endLevel;
    /**
     * Keys of the five shop-3 items passed to getCounter, tryIncrement and tryDecrement; the
     * itemIds[1] counter scales gold rewards and the itemIds[4] counter decides unit overlays.
     */
    public static final int[] itemIds;

    /**
     * Clears all progress of the current run, static state and the three flag arrays included;
     * used when the fifth attempt on the menuType 0 message ends the run.
     */
    private void resetAll() {
        state = 0;
        this.attempts = 0;
        this.chosenSlot = 0;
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
     * Clears only the per-round values, leaving attempts, achieved and stepFlags as they are.
     */
    private void resetRound() {
        this.chosenSlot = 0;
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
        if (MainCanvas.isKeyPressed(262144) || MainCanvas.isKeyPressed(65536)) {
            if (this.menuType == 0) {
                this.attempts++;
                // Example: presses one to four go back to screen 10 and resume; the fifth clears
                // the levelA flag, resets the run, frees the message images and goes to screen 16.
                if (this.attempts == 5) {
                    clearFlag(levelA);
                    resetAll();
                    unloadImages();
                    screenState = 16;
                    updateScore();
                } else {
                    screenState = 10;
                    resumePause();
                }
            } else if (this.menuType == 1) {
                // Example: from 0, the first press gives 1 and resumes, the second and third give
                // 2 and 3 and show the message again through setMenuType(1), and the fourth gives
                // 4, clears the round and the endLevel flag and frees the images.
                this.chosenSlot++;
                if (this.chosenSlot != 2 && this.chosenSlot != 3) {
                    if (this.chosenSlot == 4) {
                        resetRound();
                        clearFlag(endLevel);
                        unloadImages();
                        screenState = 10;
                        resumePause();
                    } else {
                        screenState = 10;
                        resumePause();
                    }
                } else {
                    setMenuType(1);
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
    private void drawLabel(Graphics graphics, String str, int x, int y) {
        // messageIndex 0 and 3 draw the frame with anchor 2, all others with anchor 0.
        if (this.messageIndex != 0 && this.messageIndex != 3) {
            Resource.drawById(graphics, 776, x, y, 0);
        } else {
            Resource.drawById(graphics, 776, x, y, 2);
        }
        int[] clipData = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        graphics.setClip(x, y, Resource.findSprite(776).getWidth(), Resource.findSprite(776).getHeight());
        // Text starts 10 pixels in and 20 down and wraps to the frame width less 20, leaving 10
        // pixels on each side.
        drawText(graphics, str, x + 10, y + 20, Resource.findSprite(776).getWidth() - 20, Resource.findSprite(776).getHeight(), this.dragDelta, 1);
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
        paintBackground(graphics);
        int[] clipData = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
        int x = (ImageUtil.screenWidth - 2 * Resource.findSprite(810).getWidth()) / 2;
        int y = (ImageUtil.screenHeight - Resource.findSprite(810).getHeight()) / 2;
        drawSpritePair(graphics, (short) 810, x, y);
        graphics.setClip(x + 20, y + 15, 2 * Resource.findSprite(810).getWidth() - 30, Resource.findSprite(810).getHeight());
        graphics.setColor(0);
        drawWrappedText(graphics, this.entries, 0, x + 25, y + 15, 2 * Resource.findSprite(810).getWidth() - 50, Resource.findSprite(810).getHeight(), 2);
        graphics.setClip(clipData[0], clipData[1], clipData[2], clipData[3]);
        // Leaves the colour set to red for whatever is drawn next; the clip was already restored.
        graphics.setColor(16711680);
    }

    /**
     * Frees the two frame sprites and drops entries; handleMessageInput calls it on both paths
     * that end a message sequence.
     */
    private void unloadImages() {
        Loader.release(810);
        Loader.release(776);
        this.entries = null;
    }

    /**
     * Prepares the list for a shop kind: all cursor and scroll state goes back to the top, then
     * the row count, row sprite and highlight sprite are chosen. Shops 0, 2 and 3 show three rows
     * of five, four and five items; shop 1 shows two rows at a time of as many units as
     * cardTable.humans holds. A type outside 0 to 3 keeps two rows and the icons left by the
     * previous call.
     */
    private void setShopType(int type) {
        scrollingUp = false;
        scrollingDown = false;
        cursorMovingUp = false;
        cursorMovingDown = false;
        animFrame = 0;
        currentSlot = 0;
        selectedRow = 0;
        scrollOffset = 0;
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
            // The size is cast to byte, so more than 127 units would wrap to a negative count.
            rowCount = (byte) this.cardTable.humans.size();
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
            // The counts are refreshed from the counters each time shop 3 opens; handleInput
            // refreshes them again after each buy.
            for (int i = 0; i < 5; i++) {
                levelCounts[i] = (byte) getCounter(itemIds[i]);
            }
            return;
        }
    }

    /**
     * Turns touch and key input into list navigation and purchases for the current shop: the
     * confirm keys 131072 and 65536 buy the highlighted item, 262144 leaves, 1 or 4 moves up and 2
     * or 8 moves down. All key bits are cleared at the end, so each press acts once.
     */
    private void handleInput() {
        if (MainCanvas.isTouchFlag((byte) 1)) {
            int spare1 = 0;
            int spare2 = 0;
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
            int spare3 = 0;
            int cellX = (ImageUtil.screenWidth - Resource.findSprite(itemIcon).getWidth()) / 2;
            int cellY = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + 3 * Resource.findSprite(itemIcon).getHeight() / 2 + 9;
            // Finds which visible row the touch falls on, in a one-column grid of visibleRows
            // cells starting at cellX, cellY.
            int index = gridIndexAt(cellX, cellY, Resource.findSprite(itemIcon).getWidth(), Resource.findSprite(itemIcon).getHeight(), 1, visibleRows, visibleRows, 1);
            // a tap on the highlighted row counts as the confirm key
            if (index == selectedRow) {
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
        if (!MainCanvas.isKeyPressed(131072) && !MainCanvas.isKeyPressed(65536)) {
            if (MainCanvas.isKeyPressed(262144)) {
                if (this.shopType == 3) {
                    screenState = 10;
                } else {
                    screenState = 19;
                    leaveShop();
                    // Leaving shop 1 with 14 or more bought units grants achievement 10 once: the
                    // flag is stored, records are saved, and the dialog replaces screen 19 with
                    // 25.
                    if (this.shopType == 1 && this.activeObjects.size() >= 14 && achievementFlags[10] == 0) {
                        achievementFlags[10] = 1;
                        saveRecords();
                        showDialogPair(2, 19, (short) 1107, achievementIds[10]);
                        screenState = 25;
                    }
                }
            } else if (!MainCanvas.isKeyPressed(1) && !MainCanvas.isKeyPressed(4)) {
                // Moving down, with no animation running: the cursor first goes from row 0 to row
                // 1, then the list scrolls while items remain below the window, then the cursor
                // walks down to the last item. Example with five items and three rows: slot 1 by
                // cursor, slots 2 and 3 by scrolling to offset 2, slot 4 by cursor to row 2, after
                // which further presses do nothing.
                if ((MainCanvas.isKeyPressed(2) || MainCanvas.isKeyPressed(8)) && !cursorMovingUp && !scrollingDown && !scrollingUp && !cursorMovingDown) {
                    if (selectedRow < 1 && rowCount > 1) {
                        selectedRow++;
                        currentSlot++;
                        cursorMovingDown = true;
                    } else if (selectedRow == 1 && rowCount - scrollOffset - visibleRows > 0) {
                        currentSlot++;
                        scrollingDown = true;
                    } else if (rowCount - scrollOffset - visibleRows <= 0 && currentSlot < rowCount - 1) {
                        selectedRow++;
                        currentSlot++;
                        cursorMovingDown = true;
                    }
                }
            } else if (!cursorMovingUp && !scrollingDown && !scrollingUp && !cursorMovingDown) {
                // Moving up mirrors it: the cursor climbs to row 1, the list scrolls back while
                // scrollOffset is above 0, and at offset 0 the cursor goes to row 0.
                if (selectedRow > 1) {
                    selectedRow--;
                    currentSlot--;
                    cursorMovingUp = true;
                } else if (selectedRow == 1 && scrollOffset > 0) {
                    currentSlot--;
                    scrollingUp = true;
                } else if (selectedRow == 1 && scrollOffset == 0) {
                    selectedRow--;
                    currentSlot--;
                    cursorMovingUp = true;
                }
            }
        } else if (this.shopType == 0) {
            // upgrades: the first press shows the confirmation, the second one buys
            switch (currentSlot) {
                case 0:
                    // Each upgrade has a cap, 3 here, and a press at the cap does nothing; below
                    // it the price and reward are the tiers of the next level, index current + 1.
                    if (this.level.stageType >= 3) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        // The dialog shows the next level's tier times one more than the
                        // itemIds[1] counter; example: tier 50 and counter 1 show 100.
                        showDialogWithArg(3, 18, (short) 1104, (short) 1105, StageView.speedTiers[this.level.stageType + 1] * (getCounter(itemIds[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    // Coins are checked only on the second press; a shortfall clears confirmShown
                    // and shows dialog 842, so the next press asks again.
                    if (coinCount >= StageView.cashTiers[this.level.stageType + 1]) {
                        coinCount -= StageView.cashTiers[this.level.stageType + 1];
                        gold += StageView.speedTiers[this.level.stageType + 1] * (getCounter(itemIds[1]) + 1);
                        this.level.stageType++;
                        screenState = 20;
                        enterState(this.shopType);
                        this.confirmShown = false;
                        // The icon of the level just left is released; its index is the new level
                        // minus 1.
                        Loader.release(StageView.iconIds[this.level.stageType - 1]);
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 1:
                    if (this.level.iconIndex >= 3) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithArg(3, 18, (short) 1104, (short) 1105, StageView.speedTiers[this.level.iconIndex + 1] * (getCounter(itemIds[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.cashTiersB[this.level.iconIndex + 1]) {
                        coinCount -= StageView.cashTiersB[this.level.iconIndex + 1];
                        gold += StageView.speedTiersB[this.level.iconIndex + 1] * (getCounter(itemIds[1]) + 1);
                        this.level.iconIndex++;
                        screenState = 20;
                        enterState(this.shopType);
                        this.confirmShown = false;
                        Loader.release(StageView.panelIconIds[this.level.iconIndex - 1]);
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 2:
                    if (this.level.phase >= 3) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithArg(3, 18, (short) 1104, (short) 1105, StageView.speedTiers[this.level.phase + 1] * (getCounter(itemIds[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.timeTiers[this.level.phase + 1]) {
                        coinCount -= StageView.timeTiers[this.level.phase + 1];
                        gold += StageView.dropTiers[this.level.phase + 1] * (getCounter(itemIds[1]) + 1);
                        this.level.phase++;
                        screenState = 20;
                        enterState(this.shopType);
                        this.confirmShown = false;
                        // Raising phase redraws every table of types 2 and 4 with the new phase's
                        // tile, from tileIds rows 0 and 1.
                        for (int i = 0; i < this.slots.size(); i++) {
                            this.activeSlot = (Table) this.slots.elementAt(i);
                            if (this.activeSlot.tableType == 2) {
                                this.activeSlot.imageId = StageView.tileIds[0][this.level.phase];
                                this.activeSlot.buildSprite();
                            }
                            if (this.activeSlot.tableType == 4) {
                                this.activeSlot.imageId = StageView.tileIds[1][this.level.phase];
                                this.activeSlot.buildSprite();
                            }
                        }
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 3:
                    // This upgrade needs level.level of at least 1 and stops at state 2.
                    if (this.level.level < 1) {
                        screenState = 25;
                        showDialog(1, 18, (short) 988);
                        break;
                    }
                    if (this.level.state >= 2) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithArg(3, 18, (short) 1104, (short) 1105, StageView.speedTiers[this.level.state + 1] * (getCounter(itemIds[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.bonusTiers[this.level.state + 1]) {
                        coinCount -= StageView.bonusTiers[this.level.state + 1];
                        gold += StageView.shieldTiers[this.level.state + 1] * (getCounter(itemIds[1]) + 1);
                        this.level.state++;
                        screenState = 20;
                        enterState(this.shopType);
                        this.confirmShown = false;
                        // Tables of types 6 and 8 take the new state's tile from tileIds rows 2
                        // and 3.
                        for (int i = 0; i < this.slots.size(); i++) {
                            this.activeSlot = (Table) this.slots.elementAt(i);
                            if (this.activeSlot.tableType == 6) {
                                this.activeSlot.imageId = StageView.tileIds[2][this.level.state];
                                this.activeSlot.buildSprite();
                            }
                            if (this.activeSlot.tableType == 8) {
                                this.activeSlot.imageId = StageView.tileIds[3][this.level.state];
                                this.activeSlot.buildSprite();
                            }
                        }
                        break;
                    }
                    this.confirmShown = false;
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                    break;
                case 4:
                    // Stops at level 2; reaching level 1 opens slot 6 and reaching level 2 opens
                    // slot 9, the first slots of the groups shop 2 sells from those levels.
                    if (this.level.level >= 2) {
                        break;
                    }
                    if (!this.confirmShown) {
                        screenState = 25;
                        showDialogWithArg(3, 18, (short) 1104, (short) 1105, StageView.speedTiers[this.level.level + 1] * (getCounter(itemIds[1]) + 1));
                        this.confirmShown = true;
                        break;
                    }
                    if (coinCount >= StageView.scoreTiers[this.level.level + 1]) {
                        coinCount -= StageView.scoreTiers[this.level.level + 1];
                        gold += StageView.rewardTiers[this.level.level + 1] * (getCounter(itemIds[1]) + 1);
                        this.level.level++;
                        screenState = 20;
                        enterState(this.shopType);
                        this.confirmShown = false;
                        // Level 1 also sets the lastLevel flag; the opened slot's sprite is
                        // shifted half a cell left and a quarter cell up.
                        if (this.level.level == 1) {
                            setFlag(lastLevel);
                            this.activeSlot = (Table) this.slots.elementAt(6);
                            this.activeSlot.active = true;
                            this.activeSlot.imageId = StageView.tileIds[2][this.level.state];
                            this.activeSlot.buildSprite();
                            this.activeSlot.sprite.anchor = 0;
                            this.activeSlot.sprite.x -= Grid.cellWidth / 2;
                            this.activeSlot.sprite.y -= Grid.cellHeight / 4;
                            Resource.findSprite(462);
                            break;
                        }
                        if (this.level.level == 2) {
                            this.activeSlot = (Table) this.slots.elementAt(9);
                            this.activeSlot.active = true;
                            this.activeSlot.imageId = StageView.tileIds[3][this.level.state];
                            this.activeSlot.buildSprite();
                            this.activeSlot.sprite.anchor = 0;
                            this.activeSlot.sprite.y -= Grid.cellHeight / 4;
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
            // Walks the units in cardTable order; the one whose position in that order equals
            // currentSlot is bought, and any break leaves the walk at once.
            Enumeration items = this.cardTable.humans.elements();
            int index = 0;
            while (items.hasMoreElements()) {
                this.currentUnit = (Actor) items.nextElement();
                if (index == currentSlot) {
                    // A unit already bought (flipped) or with dirX above cursorDelta can't be
                    // bought; the press is ignored.
                    if (this.currentUnit.flipped || this.currentUnit.dirX > cursorDelta) {
                        break;
                    }
                    if (coinCount < this.currentUnit.speed) {
                        screenState = 25;
                        showDialog(0, 18, (short) 842);
                        break;
                    }
                    // A type 0 unit joins the first group with room: deckA up to 5, then effects2
                    // up to 3 from level 1, then blocks up to 2 from level 2. When the next group
                    // is locked a dialog is shown and nothing is spent; when all are full the
                    // press is ignored.
                    if (this.currentUnit.type == 0) {
                        if (this.deckA.size() < 5) {
                            // dirY keeps the unit's index in its group, and position is the
                            // matching row of that group's table.
                            this.currentUnit.dirY = (byte) this.deckA.size();
                            this.currentUnit.state = 1;
                            this.currentUnit.position = blockTableA[this.deckA.size()];
                            this.deckA.addElement(this.currentUnit);
                        } else if (this.effects2.size() < 3) {
                            if (this.level.level < 1) {
                                screenState = 25;
                                showDialog(1, 18, (short) 988);
                                break;
                            }
                            this.currentUnit.dirY = (byte) this.effects2.size();
                            this.currentUnit.state = 2;
                            this.currentUnit.position = blockTableB[this.effects2.size()];
                            this.effects2.addElement(this.currentUnit);
                        } else {
                            if (this.blocks.size() >= 2) {
                                break;
                            }
                            if (this.level.level < 2) {
                                screenState = 25;
                                showDialog(1, 18, (short) 988);
                                break;
                            }
                            this.currentUnit.dirY = (byte) this.blocks.size();
                            this.currentUnit.state = 3;
                            this.currentUnit.position = blockTableC[this.blocks.size()];
                            this.blocks.addElement(this.currentUnit);
                        }
                        // Paid only after a group took the unit; the unit is marked bought and
                        // gets a looping sprite, plus an overlay when the itemIds[4] counter is 1.
                        coinCount -= this.currentUnit.speed;
                        this.currentUnit.flipped = true;
                        this.currentUnit.hidden = true;
                        this.currentUnit.frameStep = 0;
                        this.currentUnit.createSprite();
                        this.currentUnit.body.anchor = 0;
                        this.currentUnit.body.playSequence(0, -1);
                        if (getCounter(itemIds[4]) == 1) {
                            this.currentUnit.overlay = new Sprite(Resource.findAnimation(77), this.currentUnit.body.x, this.currentUnit.body.y, -1);
                            this.currentUnit.overlay.playSequence(this.currentUnit.body.sequence, -1);
                        }
                        this.activeObjects.addElement(this.currentUnit);
                        this.currentUnit = null;
                        screenState = 20;
                        enterState(this.shopType);
                    } else if (this.currentUnit.type == 1) {
                        coinCount -= this.currentUnit.speed;
                        this.currentUnit.flipped = true;
                        this.currentUnit.hidden = true;
                        this.currentUnit.dirY = (byte) this.reserveUnits.size();
                        this.currentUnit.flipped = true;
                        this.currentUnit.frameStep = 0;
                        this.currentUnit.position = blockTableD[this.reserveUnits.size()];
                        this.currentUnit.createSprite();
                        this.currentUnit.body.anchor = 0;
                        this.currentUnit.body.playSequence(0, -1);
                        this.reserveUnits.addElement(this.currentUnit);
                        this.activeObjects.addElement(this.currentUnit);
                        this.currentUnit = null;
                        screenState = 20;
                        enterState(this.shopType);
                    }
                }
                index++;
            }
        } else if (this.shopType == 2) {
            // Only the first level.level + 2 items can be bought, so at level 0 that is items 0
            // and 1; higher items are ignored without a dialog.
            if (currentSlot <= this.level.level + 1) {
                if (coinCount < costs[currentSlot]) {
                    screenState = 25;
                    showDialog(0, 18, (short) 842);
                } else {
                    switch (currentSlot) {
                        case 0:
                            {
                                if (coinCount < costs[0]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                // Counts filled slots from index 0 up to the first inactive one,
                                // so the slots are taken in order.
                                int used = 0;
                                for (int slotIdx = 0; slotIdx < 6; slotIdx++) {
                                    this.activeSlot = (Table) this.slots.elementAt(slotIdx);
                                    if (!this.activeSlot.active) {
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
                                this.activeSlot = (Table) this.slots.elementAt(used);
                                this.activeSlot.active = true;
                                this.activeSlot.tableType = 2;
                                this.activeSlot.imageId = StageView.tileIds[0][this.level.phase];
                                this.activeSlot.buildSprite();
                                this.activeSlot.sprite.anchor = 0;
                                screenState = 20;
                                enterState(this.shopType);
                                coinCount -= costs[0];
                                // Each table bought adds 30 gold times one more than the
                                // itemIds[1] counter; example: counter 2 gives 90.
                                gold += 30 * (getCounter(itemIds[1]) + 1);
                                break;
                            }
                        case 1:
                            {
                                if (coinCount < costs[1]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                int used = 0;
                                // firstId keeps the id of the first type 2 table met, used as its
                                // index in slots when no slot is free.
                                int firstId = -1;
                                for (int slotIdx = 0; slotIdx < 6; slotIdx++) {
                                    this.activeSlot = (Table) this.slots.elementAt(slotIdx);
                                    if (!this.activeSlot.active) {
                                        break;
                                    }
                                    used++;
                                    if (firstId == -1 && this.activeSlot.tableType == 2) {
                                        firstId = this.activeSlot.id;
                                    }
                                }
                                // all slots taken: upgrade the first basic table instead
                                if (used >= 6) {
                                    if (firstId == -1) {
                                        screenState = 25;
                                        showDialog(1, 18, (short) 991);
                                        break;
                                    }
                                    if (firstId != -1) {
                                        this.activeSlot = (Table) this.slots.elementAt(firstId);
                                        this.activeSlot.tableType = 4;
                                        this.activeSlot.imageId = StageView.tileIds[1][this.level.phase];
                                        this.activeSlot.buildSprite();
                                        this.activeSlot.sprite.anchor = 0;
                                        screenState = 20;
                                        enterState(this.shopType);
                                        coinCount -= costs[1];
                                        gold += 30 * (getCounter(itemIds[1]) + 1);
                                    }
                                    break;
                                }
                                this.activeSlot = (Table) this.slots.elementAt(used);
                                this.activeSlot.active = true;
                                this.activeSlot.tableType = 4;
                                this.activeSlot.imageId = StageView.tileIds[1][this.level.phase];
                                this.activeSlot.buildSprite();
                                this.activeSlot.sprite.anchor = 0;
                                screenState = 20;
                                enterState(this.shopType);
                                coinCount -= costs[1];
                                gold += 30 * (getCounter(itemIds[1]) + 1);
                                break;
                            }
                        case 2:
                            {
                                if (this.level.level < 1) {
                                    showDialog(1, 18, (short) 988);
                                    screenState = 25;
                                    break;
                                }
                                if (coinCount < costs[2]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                int used = 0;
                                // Type 6 tables fill slots 6 to 8 and need level.level of 1 or
                                // more; the new sprite sits a quarter cell up and right.
                                for (int slotIdx = 0; slotIdx < 3; slotIdx++) {
                                    this.activeSlot = (Table) this.slots.elementAt(6 + slotIdx);
                                    if (!this.activeSlot.active) {
                                        break;
                                    }
                                    used++;
                                }
                                if (used >= 3) {
                                    screenState = 25;
                                    showDialog(1, 18, (short) 991);
                                    break;
                                }
                                this.activeSlot = (Table) this.slots.elementAt(6 + used);
                                this.activeSlot.active = true;
                                this.activeSlot.tableType = 6;
                                this.activeSlot.imageId = StageView.tileIds[2][this.level.state];
                                this.activeSlot.buildSprite();
                                this.activeSlot.sprite.anchor = 0;
                                this.activeSlot.sprite.y -= Grid.cellHeight / 4;
                                this.activeSlot.sprite.x += Grid.cellWidth / 4;
                                screenState = 20;
                                enterState(this.shopType);
                                coinCount -= costs[2];
                                gold += 30 * (getCounter(itemIds[1]) + 1);
                                break;
                            }
                        case 3:
                            {
                                if (this.level.level < 2) {
                                    showDialog(1, 18, (short) 988);
                                    screenState = 25;
                                    break;
                                }
                                if (coinCount < costs[3]) {
                                    showDialog(0, 18, (short) 842);
                                    screenState = 25;
                                    break;
                                }
                                int used = 0;
                                // Slots 9 and 10 count as taken when their layout is 3, not by
                                // their active flag.
                                for (int slotIdx = 0; slotIdx < 2; slotIdx++) {
                                    this.activeSlot = (Table) this.slots.elementAt(9 + slotIdx);
                                    if (this.activeSlot.layout != 3) {
                                        break;
                                    }
                                    used++;
                                }
                                if (used >= 2) {
                                    screenState = 25;
                                    showDialog(1, 18, (short) 991);
                                    break;
                                }
                                this.activeSlot = (Table) this.slots.elementAt(9 + used);
                                this.activeSlot.active = true;
                                this.activeSlot.tableType = 8;
                                this.activeSlot.imageId = StageView.tileIds[3][this.level.state];
                                this.activeSlot.buildSprite();
                                this.activeSlot.sprite.anchor = 0;
                                this.activeSlot.sprite.y -= Grid.cellHeight / 4;
                                screenState = 20;
                                enterState(this.shopType);
                                coinCount -= costs[3];
                                gold += 30 * (getCounter(itemIds[1]) + 1);
                                break;
                            }
                        default:
                            break;
                    }
                }
            }
        } else if (this.shopType == 3) {
            // Shop 3 first tries to raise the item's counter; when tryIncrement returns true the
            // item counts as bought, levelCounts is refreshed and the screen is entered again.
            if (tryIncrement(itemIds[currentSlot])) {
                for (int i = 0; i < 5; i++) {
                    levelCounts[i] = (byte) getCounter(itemIds[i]);
                }
                screenState = 20;
                enterState(this.shopType);
                // Buying item 4 turns extraMode on and gives every unit with a body an overlay and
                // 4 more height.
                if (currentSlot == 4) {
                    extraMode = true;
                    Enumeration units = this.cardTable.humans.elements();
                    while (units.hasMoreElements()) {
                        this.currentUnit = (Actor) units.nextElement();
                        if (this.currentUnit.body != null) {
                            this.currentUnit.overlay = new Sprite(Resource.findAnimation(77), this.currentUnit.body.x, this.currentUnit.body.y, -1);
                            this.currentUnit.overlay.playSequence(this.currentUnit.body.sequence, -1);
                        }
                        this.currentUnit.height += 4;
                    }
                }
            } else {
                // Otherwise the press uses an item: items 0 to 3 have effect only when
                // tryDecrement returns true, while item 4 just toggles extraMode.
                switch (currentSlot) {
                    case 0:
                    case 1:
                    case 2:
                        if (!tryDecrement(itemIds[currentSlot])) {
                            break;
                        }
                        // extend the running timer by three minutes
                        if (System.currentTimeMillis() - startMillis <= duration) {
                            duration += 180000L;
                        } else {
                            // When the timer has already run out, startMillis is moved so exactly
                            // three minutes remain. Example: duration 600000 with 700000 ms
                            // elapsed gives startMillis = now - 420000, leaving 180000.
                            startMillis = System.currentTimeMillis() - (duration - 180000L);
                        }
                        screenState = 25;
                        showDialog(0, 10, (short) 73);
                        break;
                    case 3:
                        {
                            if (!tryDecrement(itemIds[currentSlot])) {
                                break;
                            }
                            // Item 3 sets speed 100 on every enemy, and on every keyed actor also
                            // clears figures[0].
                            Enumeration enemies = this.activeEnemies.elements();
                            while (enemies.hasMoreElements()) {
                                this.activeUnit = (Actor2) enemies.nextElement();
                                this.activeUnit.speed = 100;
                            }
                            Enumeration actors = this.actorsByKey.elements();
                            while (actors.hasMoreElements()) {
                                this.activeUnit = (Actor2) actors.nextElement();
                                this.activeUnit.speed = 100;
                                this.activeUnit.figures[0] = null;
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
     * Advances the list animations by one step per call; handleInput ignores moves until the flags
     * cleared here are all false.
     */
    private void updateAnimation() {
        if (scrollingUp) {
            // A scroll moves 6 pixels per call and commits scrollOffset only after a full row;
            // example: rows 40 high take 7 calls, since 6 × 7 = 42 ≥ 40.
            scrollPixels += 6;
            if (scrollPixels >= Resource.findSprite(itemIcon).getHeight()) {
                scrollPixels = 0;
                scrollOffset--;
                scrollingUp = false;
            }
        }
        if (scrollingDown) {
            scrollPixels -= 6;
            if (scrollPixels <= -Resource.findSprite(itemIcon).getHeight()) {
                scrollPixels = 0;
                scrollOffset++;
                scrollingDown = false;
            }
        }
        if (cursorMovingUp || cursorMovingDown) {
            // The cursor animation waits while a scroll runs; animFrame goes 0, 3, 6, 9, 12, so it
            // ends on the fourth call.
            if (!scrollingDown && !scrollingUp) {
                animFrame += 3;
                if (animFrame >= 10) {
                    animFrame = 0;
                    cursorMovingUp = false;
                    cursorMovingDown = false;
                }
            }
        }
    }
}
