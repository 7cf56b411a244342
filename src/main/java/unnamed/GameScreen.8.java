/*
 * Drives one game screen through several modes: an animated intro sequence, a title view, an
 * end-of-round results panel and an options menu, each with its own draw, update, input and
 * release methods. The screen keeps shared progress in static fields (state, coinCount, bonus,
 * gold, achievementFlags), so any instance or caller sees the same values. Input handlers read
 * keys and touch from InputState, change state or sequenceStep, and set nextScreenName to "menu"
 * or "game". Draw methods read the same fields on later frames. Intro objects made by initSprites
 * must exist until unloadSequence drops them, because updateSequence and drawSequence use them
 * without null checks in most steps.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

/**
 * Each mode's sprites, timers and cursor live in instance fields, and the handlers below read and
 * write them on successive frames.
 */
public final class GameScreen extends Scene
{
    // Field declarations
    public static int state;
    /**
     * Not read or written by any method in this class.
     */
    public int counter;
    public static short bgX = 0;
    public static short bgY = 0;
    public static Font font;
    /**
     * One generator is shared by the intro setup and the red flash in drawSequence, so both draw
     * from the same sequence of values.
     */
    public SafeRandom random = new SafeRandom();
    /**
     * Two pieces of each option row: drawOptions centers the row assuming one width of the first
     * and ten widths of the second, and the cursor step is the first piece's height.
     */
    public static final short[] buttonIds = { 240, 241 };
    public static final short[] arrowIcons = { 345, 346 };
    public static final short[] menuIds = { 134, 135, 136, 137, 138, 139, 167, 168, 220 };
    /**
     * Entry ids for the two-button menu in setMenuMode mode 0. The same value is drawn as an image
     * and passed to dispatchCommand when confirmed.
     */
    public static final short[] alternateIconIds = { 138, 139, 137, 136, 134, 167, 168, 135 };
    public static final short[] cursorIds;
    public static final short[] bannerIds;
    public static final short[] itemIds;
    public static final short[] animIds;
    public static final short[] bonusIds;
    public static final short[] effectIds;
    public static final short[] bonusIds2;
    public static boolean extraMode;
    public static final short[] hintIds;
    public static final short[] arrowIds;
    /**
     * Built by initSprites for the intro halls and set to null by unloadSequence and by a failed
     * record load in handleMenuInput2.
     */
    public StageView level;
    /**
     * Supplies recordId for the confirm path of handleMenuInput2 and targetCoins for the results
     * panel and its rating.
     */
    public Player animator = new Player();
    public static int cursorDelta;
    public static int bonus;
    public static int coinCount;
    public static int gold;
    public UnitRoster cardTable = new UnitRoster();
    public Vector deckA = new Vector();
    public Vector effects2 = new Vector();
    public Vector blocks = new Vector();
    public Vector laneQueues = new Vector();
    public static Vector activeRow;
    public Vector freedSlots = new Vector();
    public short[] cursorPos = { -1, -1 };
    public static final short[][] layoutTable;
    public static final int[][] levelTable;
    /**
     * Set to -1 when a record load fails and to 2 when a game starts, in handleMenuInput2.
     */
    public static byte dialogMode;
    public static short[] achievementIds;
    /**
     * A slot holds 0 until its achievement is granted. Slot 7 is set to 1 at most once in
     * handleMenuInput2, then saved.
     */
    public static final byte[] achievementFlags;
    /**
     * Picks the layout in drawMenuMode: 0 draws two centered images, 1 draws the results panel.
     */
    public byte phase2;
    /**
     * Compared against 90 and 60 to pick the rating image, and drawn as the first number of the
     * results panel.
     */
    public int bonusPercent;
    /**
     * Made once by ensureBackground and tiled over the grid by drawTitle. While it is null the
     * tiling is skipped.
     */
    public Image background;
    /**
     * Counts confirm presses in handleMenuInput2. A value above 3 allows achievement slot 7 to be
     * granted.
     */
    public int tickCount;
    public Sprite introTitle;
    public Sprite[] letterSprites;
    public Sprite introSubtitle;
    /**
     * Flips each time an intro letter finishes. While true, step 1 of drawSequence fills the
     * screen with one of two colors chosen at random each frame.
     */
    public boolean flashOn;
    public Sprite[] dataPanels;
    public Sprite[] buttonSprites;
    public Table[] unitsA;
    public Table[] unitsB;
    public Table[] unitsC;
    public short[] palette;
    /**
     * Time, from System.currentTimeMillis, when the current intro step or fade began. Every timed
     * step measures elapsed time from here and resets it when advancing.
     */
    public long stateStart;
    /**
     * Three tinted tiles built from the values 75, 50 and 25. The fades step through full, mid,
     * low and then none, 200 ms apart.
     */
    public Image fadeFull;
    public Image fadeMid;
    public Image fadeLow;
    /**
     * Tile currently laid over the intro by drawSequence, or null for no overlay.
     */
    public Image fadeCurrent;
    /**
     * Extra wait added to the step 2 fade and the only wait in steps 5 and 7. It is read but never
     * assigned in this class.
     */
    public int stepDelay;
    /**
     * Intro step from 0 to 7. updateSequence advances it and drawSequence uses it to choose what
     * to draw.
     */
    public int sequenceStep;
    /**
     * 0 shows one entry at a time between two animated buttons. 1 shows a vertical list with a
     * moving cursor sprite.
     */
    public byte menuMode;
    /**
     * Points at one of the shared static id arrays, never a copy, so writing through it would
     * change the static table.
     */
    public short[] activeIds;
    /**
     * Index into activeIds. setMenuMode resets it to 0, and handleOptionInput wraps it within
     * 0..activeIds.length-1.
     */
    public byte cursorIndex;
    public Sprite[] optionButtons;
    public Sprite cursor;
    /**
     * Vertical distance between list rows in mode 1, equal to the height of buttonIds[0]. The
     * cursor moves by this amount per step.
     */
    public int sliderStep;
    public static boolean debugLog;
    /**
     * Set to "menu" or "game" whenever a handler leaves this screen, and printed through showText
     * only when debugLog is true.
     */
    public String nextScreenName;

    /**
     * The background scene is drawn first so both layouts sit on top of it. Any phase2 value other
     * than 0 or 1 draws only the scene.
     */
    private void drawMenuMode(final Graphics graphics) {
        this.renderScene(graphics);
        switch (this.phase2) {
            case 0:
                Resource.draw(graphics, 47, (ImageUtil.screenWidth - Resource.findSprite(47).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(47).getHeight()) / 2, 0);
                Resource.draw(graphics, 46, (ImageUtil.screenWidth - Resource.findSprite(46).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(46).getHeight()) / 2, 0);
                break;

            case 1:
                // x and y center a block twice the size of sprite 94. The header 93 sits a third
                // of its own height below that top edge.
                final int x = (ImageUtil.screenWidth - 2 * Resource.findSprite(94).getWidth()) / 2;
                final int y = (ImageUtil.screenHeight - 2 * Resource.findSprite(94).getHeight()) / 2;
                final int n = (ImageUtil.screenWidth - Resource.findSprite(93).getWidth()) / 2;
                final int n2 = y + Resource.findSprite(93).getHeight() / 3;
                // Rows start 10 px inside the panel and are spaced by the header height plus 2.
                // Each row's value is placed right of the first hint image, so all rows share that
                // image's width.
                final int n3 = x + 10;
                final int y2 = n2 + Resource.findSprite(93).getHeight() + 10;
                final int n4 = Resource.findSprite(93).getHeight() + 2;
                this.drawSpriteGrid(graphics, (short)94, x, y);
                Resource.draw(graphics, 93, n, n2, 0);
                for (int i = 0; i < GameScreen.hintIds.length; ++i) {
                    Resource.draw(graphics, GameScreen.hintIds[i], n3, y2 + i * n4, 0);
                }
                // Values in row order: bonusPercent, coinCount + bonus, bonus, coinCount,
                // targetCoins, gold. Each number sits 5 px right of its arrow row and 5 px lower
                // than the row's top.
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 3, 1);
                this.drawNumber(this.bonusPercent, graphics, 74, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, y2 + 5, 0);
                // Draws an 11 by 11 cell cut from column 92 of resource 74's image, 28 px right of
                // where the percentage number starts.
                Resource.drawById(graphics, Resource.findSprite(74).getImage(), 92, 0, 11, 11, 0, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 38, y2 + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 3 + 1 * n4, 1);
                this.drawNumber(GameScreen.coinCount + GameScreen.bonus, graphics, 74, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, y2 + 1 * n4 + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 3 + 2 * n4, 1);
                this.drawNumber(GameScreen.bonus, graphics, 74, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, y2 + 2 * n4 + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 3 + 3 * n4, 1);
                this.drawNumber(GameScreen.coinCount, graphics, 74, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, y2 + 3 * n4 + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 3 + 4 * n4, 1);
                this.drawNumber(this.animator.targetCoins, graphics, 74, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, y2 + 4 * n4 + 5, 0);
                this.drawSpriteRow(graphics, GameScreen.arrowIcons, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 3 + 5 * n4, 1);
                this.drawNumber(GameScreen.gold, graphics, 74, n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 10, y2 + 5 * n4 + 5, 0);
                // Rating image chosen from the target and the percentage
                if (GameScreen.coinCount < this.animator.targetCoins) {
                    Resource.draw(graphics, GameScreen.arrowIds[0], n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 6 * n4, 0);
                    break;
                }
                if (this.bonusPercent > 90) {
                    Resource.draw(graphics, GameScreen.arrowIds[3], n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 6 * n4, 0);
                    break;
                }
                if (this.bonusPercent > 60) {
                    Resource.draw(graphics, GameScreen.arrowIds[2], n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 6 * n4, 0);
                    break;
                }
                Resource.draw(graphics, GameScreen.arrowIds[1], n3 + Resource.findSprite(GameScreen.hintIds[0]).getWidth() + 5, y2 + 6 * n4, 0);
                break;
        }
    }

    private void releaseTitleImages() {
        Loader.unloadImage(47);
        Loader.unloadImage(47);
        Loader.unloadImage(826);
        Loader.unloadImage(827);
    }

    private void ensureBackground() {
        // Built only on first use, so repeated calls keep the same panel.
        if (this.background == null) {
            this.background = ImageUtil.createTintedPanel(50, Grid.tileWidth, Grid.tileHeight, 2);
        }
    }

    private void handleMenuInput2() {
        // Touch flag 1 is turned into edge input before the keys are read, so a touch can feed the
        // key checks below in the same frame. The touch state is then reset so it is handled once.
        if (InputState.isTouchFlag((byte)1)) {
            this.applyEdgeInput();
        }
        InputState.resetTouch();
        // Confirm path. resetBattle runs before any branch, so the battle is reset whether the
        // next step is a command, a return to the menu or a new game.
        if (InputState.consumeKey(131072)) {
            this.resetBattle();
            ++this.tickCount;
            // A recordId of 0 means no record to load: command 138 is dispatched and only the
            // overlay is released, so this screen's state is left unchanged.
            if (this.animator.recordId == 0) {
                this.dispatchCommand(138);
                this.releaseOverlay();
            }
            else if (!this.loadRecord(this.animator.recordId)) {
                this.releaseOverlay();
                this.stopMusic();
                this.level = null;
                GameScreen.cursorDelta = 0;
                GameScreen.state = 1;
                this.setMenuMode(0);
                GameScreen.dialogMode = -1;
                GameScreen.cursorDelta = 0;
                this.nextScreenName = "menu";
                if (GameScreen.debugLog) {
                    showText(this.nextScreenName, -1);
                }
            }
            else {
                // State 19 is set before initGameState runs. It is then replaced by 25 when the
                // achievement dialog is shown, so that dialog comes before play.
                GameScreen.state = 19;
                this.initGameState();
                this.releaseOverlay();
                // On the fourth or a later successful confirm, slot 7 is granted once. The flag is
                // set before saveSettings so the saved copy already includes it.
                if (this.tickCount > 3 && GameScreen.achievementFlags[7] == 0) {
                    GameScreen.achievementFlags[7] = 1;
                    this.saveSettings();
                    this.showDialogWithIcons(2, 19, (short)1107, GameScreen.achievementIds[7]);
                    GameScreen.state = 25;
                }
                GameScreen.dialogMode = 2;
                this.nextScreenName = "game";
                if (GameScreen.debugLog) {
                    showText(this.nextScreenName, -1);
                }
            }
        }
        else if (InputState.consumeKey(262144)) {
            GameScreen.state = 1;
            this.resetBattle();
            this.stopMusic();
            this.setMenuMode(0);
            GameScreen.cursorDelta = 0;
            this.nextScreenName = "menu";
            if (GameScreen.debugLog) {
                showText(this.nextScreenName, -1);
            }
        }
        // Runs on every path, after the single key branch that was taken.
        InputState.clearKeys();
    }

    private void drawTitle(final Graphics graphics) {
        this.renderScene(graphics);
        if (this.background != null) {
            // Covers Grid.columns by Grid.rows tiles, each the size of one grid cell.
            for (int i = 0; i < Grid.columns; ++i) {
                for (int j = 0; j < Grid.rows; ++j) {
                    graphics.drawImage(this.background, i * Grid.tileWidth, j * Grid.tileHeight, 0);
                }
            }
        }
        // n spaces sprite 458 from the left edge by a fifth of the width difference between
        // sprites 196 and 202. n2 raises the bottom row by 196's height plus half of 231's height.
        final int n = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 5;
        final int n2 = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
        // n3 places sprite 200 left of the right edge by half the combined width of sprites 196
        // and 231.
        final int n3 = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        Resource.draw(graphics, 460, (ImageUtil.screenWidth - Resource.findSprite(460).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(460).getHeight()) / 2, 0);
        // The same image 196 is drawn in both bottom corners: flush right with draw flag 2, and
        // flush left with flag 0.
        Resource.draw(graphics, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
        Resource.draw(graphics, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
        Resource.draw(graphics, 458, n, n2, 0);
        Resource.draw(graphics, 200, n3, n2, 0);
    }

    private void releaseOverlay() {
        Loader.unloadImage(460);
    }

    private void initSprites() {
        // Restarts the intro at step 0. The fade panels are rebuilt, so calling this again
        // replaces any earlier ones.
        this.sequenceStep = 0;
        this.fadeFull = ImageUtil.createTintedPanel(75, Grid.tileWidth, Grid.tileHeight, 2);
        this.fadeMid = ImageUtil.createTintedPanel(50, Grid.tileWidth, Grid.tileHeight, 2);
        this.fadeLow = ImageUtil.createTintedPanel(25, Grid.tileWidth, Grid.tileHeight, 2);
        (this.level = new StageView()).floorLevel = 3;
        this.level.wallLevel = 3;
        this.level.tableLevel = 3;
        this.level.decorLevel = 3;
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
            final int n = ImageUtil.screenWidth / 8 + this.random.nextBounded(ImageUtil.screenWidth * 3 / 4);
            final int n2 = ImageUtil.screenHeight / 2 + this.random.nextBounded(ImageUtil.screenHeight * 3 / 5);
            this.letterSprites[i] = new Sprite(Resource.findAnimation(1083), n, n2, -1);
            final int nextBounded = this.random.nextBounded(2);
            this.letterSprites[i].playSequence(nextBounded, 0);
            this.letterSprites[i].anchor = -1;
        }
        // Only the first letter starts active. The rest stay at anchor -1 until updateSequence
        // starts them one after another.
        this.letterSprites[0].anchor = 0;
        (this.unitsA = new Table[6])[0] = new Table();
        this.unitsA[0].slot = Grid.fourSeatSlots[0];
        this.unitsA[0].imageId = 590;
        this.unitsA[0].tableType = 4;
        this.unitsA[0].seatCount = 4;
        this.unitsA[0].resIds = new short[4];
        for (int j = 0; j < 4; ++j) {
            this.unitsA[0].resIds[j] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsA[0].buildSprite();
        this.unitsA[0].layoutSeats();
        this.unitsA[0].drawState = 1;
        this.unitsA[1] = new Table();
        this.unitsA[1].slot = Grid.fourSeatSlots[1];
        this.unitsA[1].imageId = 590;
        this.unitsA[1].tableType = 4;
        this.unitsA[1].seatCount = 4;
        this.unitsA[1].resIds = new short[4];
        for (int k = 0; k < 4; ++k) {
            this.unitsA[1].resIds[k] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsA[1].buildSprite();
        this.unitsA[1].layoutSeats();
        this.unitsA[1].drawState = 1;
        this.unitsA[2] = new Table();
        this.unitsA[2].slot = Grid.fourSeatSlots[2];
        this.unitsA[2].imageId = 590;
        this.unitsA[2].tableType = 4;
        this.unitsA[2].seatCount = 4;
        this.unitsA[2].resIds = new short[4];
        for (int l = 0; l < 4; ++l) {
            this.unitsA[2].resIds[l] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsA[2].buildSprite();
        this.unitsA[2].layoutSeats();
        this.unitsA[2].drawState = 1;
        this.unitsA[3] = new Table();
        this.unitsA[3].slot = Grid.fourSeatSlots[3];
        this.unitsA[3].imageId = 590;
        this.unitsA[3].tableType = 4;
        this.unitsA[3].seatCount = 4;
        this.unitsA[3].resIds = new short[4];
        for (int n3 = 0; n3 < 4; ++n3) {
            this.unitsA[3].resIds[n3] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsA[3].buildSprite();
        this.unitsA[3].layoutSeats();
        this.unitsA[3].drawState = 1;
        this.unitsA[4] = new Table();
        this.unitsA[4].slot = Grid.fourSeatSlots[4];
        this.unitsA[4].imageId = 590;
        this.unitsA[4].tableType = 4;
        this.unitsA[4].seatCount = 4;
        this.unitsA[4].resIds = new short[4];
        for (int n4 = 0; n4 < 4; ++n4) {
            this.unitsA[4].resIds[n4] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsA[4].buildSprite();
        this.unitsA[4].layoutSeats();
        this.unitsA[4].drawState = 1;
        this.unitsA[5] = new Table();
        this.unitsA[5].slot = Grid.fourSeatSlots[5];
        this.unitsA[5].imageId = 590;
        this.unitsA[5].tableType = 4;
        this.unitsA[5].seatCount = 4;
        this.unitsA[5].resIds = new short[4];
        for (int n5 = 0; n5 < 4; ++n5) {
            this.unitsA[5].resIds[n5] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsA[5].buildSprite();
        this.unitsA[5].layoutSeats();
        this.unitsA[5].drawState = 1;
        (this.unitsB = new Table[3])[0] = new Table();
        this.unitsB[0].slot = Grid.sixSeatSlots[0];
        this.unitsB[0].imageId = 594;
        this.unitsB[0].tableType = 6;
        this.unitsB[0].seatCount = 6;
        this.unitsB[0].resIds = new short[6];
        for (int n6 = 0; n6 < 6; ++n6) {
            this.unitsB[0].resIds[n6] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsB[0].buildSprite();
        this.unitsB[0].layoutSeats();
        this.unitsB[0].drawState = 1;
        this.unitsB[1] = new Table();
        this.unitsB[1].slot = Grid.sixSeatSlots[1];
        this.unitsB[1].imageId = 594;
        this.unitsB[1].tableType = 6;
        this.unitsB[1].seatCount = 6;
        this.unitsB[1].resIds = new short[6];
        for (int n7 = 0; n7 < 6; ++n7) {
            this.unitsB[1].resIds[n7] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsB[1].buildSprite();
        this.unitsB[1].layoutSeats();
        this.unitsB[1].drawState = 1;
        this.unitsB[2] = new Table();
        this.unitsB[2].slot = Grid.sixSeatSlots[2];
        this.unitsB[2].imageId = 594;
        this.unitsB[2].tableType = 6;
        this.unitsB[2].seatCount = 6;
        this.unitsB[2].resIds = new short[6];
        for (int n8 = 0; n8 < 6; ++n8) {
            this.unitsB[2].resIds[n8] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsB[2].buildSprite();
        this.unitsB[2].layoutSeats();
        this.unitsB[2].drawState = 1;
        (this.unitsC = new Table[2])[0] = new Table();
        this.unitsC[0].slot = Grid.eightSeatSlots[0];
        this.unitsC[0].imageId = 593;
        this.unitsC[0].tableType = 8;
        this.unitsC[0].drawState = 1;
        this.unitsC[0].seatCount = 8;
        this.unitsC[0].resIds = new short[8];
        for (int n9 = 0; n9 < 8; ++n9) {
            this.unitsC[0].resIds[n9] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsC[0].buildSprite();
        this.unitsC[0].layoutSeats();
        this.unitsC[1] = new Table();
        this.unitsC[1].slot = Grid.eightSeatSlots[1];
        this.unitsC[1].imageId = 593;
        this.unitsC[1].tableType = 8;
        this.unitsC[1].drawState = 1;
        this.unitsC[1].seatCount = 8;
        this.unitsC[1].resIds = new short[8];
        for (int n10 = 0; n10 < 8; ++n10) {
            this.unitsC[1].resIds[n10] = this.palette[this.random.nextBounded(4)];
        }
        this.unitsC[1].buildSprite();
        this.unitsC[1].layoutSeats();
        this.dataPanels = new Sprite[3];
        for (int n11 = 0; n11 < this.dataPanels.length; ++n11) {
            // Panel i takes its position from layoutTable row 3 - i, so rows 3, 2 and 1 are used
            // and layoutTable needs at least four rows.
            this.dataPanels[n11] = new Sprite(Resource.findAnimation(781), GameScreen.layoutTable[3 - n11][0], GameScreen.layoutTable[3 - n11][1], -1);
            this.dataPanels[n11].playSequence(0, -1);
        }
        this.buttonSprites = new Sprite[3];
        final int[] array = { 894, 782, 778 };
        // Fixed pixel positions for the step 2 layout. updateSequence moves these same three
        // sprites to new fixed positions for steps 3 and 4.
        final int[][] array2 = { { 65, 140 }, { 127, 273 }, { 52, 230 } };
        for (int n12 = 0; n12 < this.buttonSprites.length; ++n12) {
            this.buttonSprites[n12] = new Sprite(Resource.findAnimation(array[n12]), array2[n12][0], array2[n12][1], -1);
        }
        // Each sprite is set to a starting sequence and frame. Steps 2 and 3 of updateSequence
        // change these again.
        this.buttonSprites[0].setSequenceFrame(0, 0);
        this.buttonSprites[1].setSequenceFrame(1, 0);
        this.buttonSprites[2].setSequenceFrame(5, 1);
    }

    private void handleBackInput() {
        // Same touch handling as the results screen: a touch becomes edge input, then the touch
        // state is reset.
        if (InputState.isTouchFlag((byte)1)) {
            this.applyEdgeInput();
        }
        InputState.resetTouch();
        // Skipping the intro releases its resources at once and returns to state 1 with menu mode
        // 0.
        if (InputState.consumeKey(262144)) {
            GameScreen.state = 1;
            this.setMenuMode(0);
            this.unloadSequence();
            this.nextScreenName = "menu";
            if (GameScreen.debugLog) {
                showText(this.nextScreenName, -1);
            }
        }
        InputState.clearKeys();
    }

    private void updateSequence() {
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
                        this.introTitle.animation.update();
                        this.introTitle = null;
                        this.introSubtitle.animation.update();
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
                    final int[][] array = { { 98, 77 }, { 127, 273 }, { 70, 202 } };
                    for (int i = 0; i < this.buttonSprites.length; ++i) {
                        this.buttonSprites[i].x = array[i][0];
                        this.buttonSprites[i].y = array[i][1];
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
                    final int[][] array2 = { { 103, 185 }, { 66, 235 }, { 30, 130 } };
                    for (int j = 0; j < this.buttonSprites.length; ++j) {
                        this.buttonSprites[j].x = array2[j][0];
                        this.buttonSprites[j].y = array2[j][1];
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
                    this.startTransition((byte) 1, true);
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
                    this.startTransition((byte) 0, true);
                    return;
                }
                break;

            case 7: {
                // Waits stepDelay for the final transition, then hands over to the menu and
                // releases all intro resources.
                if (System.currentTimeMillis() - this.stateStart >= this.stepDelay) {
                    GameScreen.state = 1;
                    this.setMenuMode(0);
                    this.unloadSequence();
                    this.nextScreenName = "menu";
                    if (GameScreen.debugLog) {
                        showText(this.nextScreenName, -1);
                    }
                    break;
                }
                break;
            }
        }
    }

    private void drawSequence(final Graphics graphics) {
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
                    final int nextBounded;
                    // A new random value each frame picks between two fill colors, so the screen
                    // flickers while flashOn is true.
                    if ((nextBounded = this.random.nextBounded(2)) == 0) {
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
                this.level.drawSmallHall(graphics);
                for (int j = 0; j < this.unitsA.length; ++j) {
                    this.unitsA[j].sprite.draw(graphics, 0);
                    this.unitsA[j].drawSeats(graphics);
                }
                for (int k = 0; k < this.dataPanels.length; ++k) {
                    this.dataPanels[k].draw(graphics, 0);
                }
                for (int l = 0; l < this.buttonSprites.length; ++l) {
                    this.buttonSprites[l].draw(graphics, 0);
                }
                drawTransitionFrame(graphics);
                break;

            case 3:
                this.level.drawMediumHall(graphics);
                for (int n = 0; n < this.unitsB.length; ++n) {
                    this.unitsB[n].sprite.draw(graphics, 0);
                    this.unitsB[n].drawSeats(graphics);
                }
                for (int buttonSprite = 0; buttonSprite < this.buttonSprites.length; ++buttonSprite) {
                    this.buttonSprites[buttonSprite].draw(graphics, 0);
                }
                break;

            case 4:
                this.level.drawLargeHall(graphics);
                for (int n2 = 0; n2 < this.unitsC.length; ++n2) {
                    this.unitsC[n2].sprite.draw(graphics, 0);
                    this.unitsC[n2].drawSeats(graphics);
                }
                for (int buttonSprite2 = 0; buttonSprite2 < this.buttonSprites.length; ++buttonSprite2) {
                    this.buttonSprites[buttonSprite2].draw(graphics, 0);
                }
                break;

            case 5: {
                this.level.drawLargeHall(graphics);
                for (int m = 0; m < this.unitsC.length; ++m) {
                    this.unitsC[m].sprite.draw(graphics, 0);
                    this.unitsC[m].drawSeats(graphics);
                }
                for (int n3 = 0; n3 < this.buttonSprites.length; ++n3) {
                    this.buttonSprites[n3].draw(graphics, 0);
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
            for (int n4 = 0; n4 < ImageUtil.screenWidth / Grid.tileWidth + 1; ++n4) {
                for (int n5 = 0; n5 < ImageUtil.screenHeight / Grid.tileHeight + 1; ++n5) {
                    graphics.drawImage(this.fadeCurrent, n4 * Grid.tileWidth, n5 * Grid.tileHeight, 0);
                }
            }
        }
        // Image 349 is drawn last in every step, pinned to the bottom-right corner above any fade.
        Resource.draw(graphics, 349, ImageUtil.screenWidth - Resource.findSprite(349).getWidth(), ImageUtil.screenHeight - Resource.findSprite(349).getHeight(), 0);
    }

    private void unloadSequence() {
        // Loader.reset runs before the unloads. The fields are then set to null so their objects
        // can be collected. After this, updateSequence and drawSequence must not run until
        // initSprites builds the objects again.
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
        this.unitsA = null;
        this.unitsB = null;
        this.unitsC = null;
        this.buttonSprites = null;
        this.introTitle = null;
        this.introSubtitle = null;
        this.letterSprites = null;
        this.level = null;
        this.fadeFull = null;
        this.fadeMid = null;
        this.fadeLow = null;
    }

    private void setMenuMode(final int n) {
        this.menuMode = (byte)n;
        // Mode 0 uses the eight-entry list with two animated buttons. They sit outside the
        // double-width panel 81, offset by the width of sprite 38. With W 240, panel 81 width 80
        // and sprite 38 width 10, they sit at x 30 and 210. They are placed three fifths of panel
        // 81's height above the screen bottom.
        if (this.menuMode == 0) {
            this.activeIds = GameScreen.alternateIconIds;
            final int n2 = (ImageUtil.screenWidth - 2 * Resource.findSprite(81).getWidth()) / 2 - Resource.findSprite(38).getWidth();
            final int n3 = (ImageUtil.screenWidth + 2 * Resource.findSprite(81).getWidth()) / 2 + Resource.findSprite(38).getWidth();
            final int n4 = ImageUtil.screenHeight - Resource.findSprite(81).getHeight() * 3 / 5;
            this.optionButtons = new Sprite[2];
            this.optionButtons[0] = new Sprite(Resource.findAnimation(212), n2, n4, -1);
            this.optionButtons[1] = new Sprite(Resource.findAnimation(212), n3, n4, -1);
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

    private void updateOptions() {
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

    private void handleOptionInput() {
        // Either confirm key sends the selected id to dispatchCommand. Because || stops at the
        // first true check, a press of key 65536 leaves key 131072 for clearKeys at the end.
        if (InputState.consumeKey(65536) || InputState.consumeKey(131072)) {
            this.dispatchCommand(this.activeIds[this.cursorIndex]);
        }
        else if (InputState.consumeKey(262144)) {
            // Back works only in list mode: it sets state 10 and calls applySwipe. In mode 0 the
            // key is consumed and nothing else happens.
            if (this.menuMode == 1) {
                GameScreen.state = 10;
                this.applySwipe();
            }
        }
        else if (InputState.consumeKey(1) || InputState.consumeKey(4)) {
            // Move up, wrapping to the last entry
            if (this.cursorIndex == 0) {
                this.cursorIndex = (byte)(this.activeIds.length - 1);
                if (this.menuMode == 1) {
                    final Sprite cursor = this.cursor;
                    cursor.y += (this.activeIds.length - 1) * this.sliderStep;
                }
            }
            else {
                --this.cursorIndex;
                if (this.menuMode == 1) {
                    final Sprite cursor2 = this.cursor;
                    cursor2.y -= this.sliderStep;
                }
            }
        }
        else if (InputState.consumeKey(2) || InputState.consumeKey(8)) {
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
                    final Sprite cursor3 = this.cursor;
                    cursor3.y += this.sliderStep;
                }
            }
        }
        InputState.clearKeys();
    }

    private void drawOptions(final Graphics graphics) {
        if (this.menuMode == 0) {
            final int n = (ImageUtil.screenWidth - Resource.findSprite(194).getWidth()) / 2;
            final int n2 = (ImageUtil.screenHeight - Resource.findSprite(194).getHeight()) / 2;
            final int n3 = (ImageUtil.screenWidth - 2 * Resource.findSprite(81).getWidth()) / 2;
            final int n4 = ImageUtil.screenHeight - Resource.findSprite(81).getHeight();
            // The current entry is centered using the width of alternateIconIds[0], so every entry
            // is placed as if it had that width. It sits one seventh of panel 81's height below
            // the panel's top.
            final int n5 = (ImageUtil.screenWidth - Resource.findSprite(GameScreen.alternateIconIds[0]).getWidth()) / 2;
            final int n6 = n4 + Resource.findSprite(81).getHeight() / 7;
            Resource.draw(graphics, 194, n, n2, 0);
            this.drawSpritePair(graphics, (short)81, n3, n4);
            Resource.draw(graphics, this.activeIds[this.cursorIndex], n5, n6, 0);
            if (this.optionButtons != null) {
                this.optionButtons[0].draw(graphics, 2);
                this.optionButtons[1].draw(graphics, 0);
            }
        }
        else if (this.menuMode == 1) {
            this.renderScene(graphics);
            final int n7 = (ImageUtil.screenWidth - 2 * Resource.findSprite(42).getWidth()) / 2;
            final int n8 = (ImageUtil.screenHeight - Resource.findSprite(42).getHeight()) / 2;
            // Each row centers a span of two widths of buttonIds[0] plus ten widths of
            // buttonIds[1], matching the count of 10 passed to drawSpriteRow.
            final int n9 = (ImageUtil.screenWidth - 2 * Resource.findSprite(GameScreen.buttonIds[0]).getWidth() - 10 * Resource.findSprite(GameScreen.buttonIds[1]).getWidth()) / 2;
            final int n10 = ImageUtil.screenHeight * 2 / 5;
            final int n11 = (ImageUtil.screenWidth - Resource.findSprite(this.activeIds[0]).getWidth()) / 2;
            // Labels are centered using the first label's width. Each is lowered by half the
            // height difference between a row piece and that label, so it sits vertically centered
            // in its row.
            final int n12 = Resource.findSprite(GameScreen.buttonIds[0]).getHeight() - Resource.findSprite(this.activeIds[0]).getHeight();
            this.drawSpritePair(graphics, (short)42, n7, n8);
            for (int i = 0; i < this.activeIds.length; ++i) {
                this.drawSpriteRow(graphics, GameScreen.buttonIds, n9, n10 + i * this.sliderStep, 10);
                Resource.draw(graphics, this.activeIds[i], n11, n10 + n12 / 2 + i * this.sliderStep, 0);
            }
            // In mode 1 the cursor is drawn without a null check, so setMenuMode(1) must have
            // created it first.
            this.cursor.draw(graphics, 0);
        }
    }

    private void releaseOptionImages() {
        // Releases the options panel image 194 together with image 51.
        Loader.unloadImage(194);
        Loader.unloadImage(51);
    }
}
