/*
 * Draws two scrollable windows over the scene and turns touch and key input into their scrolling.
 * The menu window lists Attributes entries from drawOrder, highlighting the selected row and its
 * neighbours by pulling them up and to the left. The reel window lists achievementIds and slides
 * by scrollPixels2. handleTouchInput only sets scrollingUp or scrollingDown; updateSlide then
 * moves scrollPixels2 by 6 each call and steps scrollIndex once a whole row has passed. resetState
 * and resetFlags return the shared scroll fields to their starting values, and most of those
 * fields are static, so every instance shares them.
 */
package unnamed;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene {
    /**
     * Set to 10 by handleTouchInput when key 262144 is consumed, just before resumePause is
     * called.
     */
    public static int screenState;
    public int status;
    public MainCanvas canvas;
    public static short activeId = 0;
    public static Font font;
    public int selection = -1;
    /**
     * Sprite ids drawn by drawSpriteRow beside each item's count in drawMenu.
     */
    public static final short[] arrowIcons = {345, 346};
    public static final short[] menuIconIds = {134, 135, 136, 137, 138, 139, 167, 168, 220};
    public static final short[] menuIconOrder = {138, 139, 137, 136, 134, 167, 168, 135};
    public static final short[] rowIconIds;
    public static final short[] bannerIds;
    public static final short[] panelIconIds;
    public static final short[] footerIds;
    public Attributes currentItem;
    public Stats stats = new Stats();
    public static long startTime;
    public static long lastTime;
    public int tick = 0;
    public static int coinCount;
    /**
     * Only its size is read here: resetState copies it into rowCount.
     */
    public Vector activeObjects = new Vector<>();
    /**
     * Holds Attributes entries; drawMenu reads the one at index scrollOffset2 + row for each
     * visible menu row.
     */
    public Vector drawOrder = new Vector<>();
    public static final short[][] spriteTable;
    public static short[] achievementIds;
    public static short[] reelAltIcons;
    public static final byte[] achievementFlags;
    /**
     * Index into achievementIds of the entry drawn at reel row 0; updateSlide moves it by one per
     * finished slide.
     */
    public byte scrollIndex;
    /**
     * Vertical pixel offset of the reel rows during a slide; it is negative while sliding up,
     * positive while sliding down, and 0 at rest.
     */
    public byte scrollPixels2;
    public static byte currentSlot;
    public static byte selectedRow;
    public static byte scrollOffset2;
    public static byte rowCount;
    public static byte visibleRows;
    /**
     * Added to every menu row's y position so the list can be drawn part-way through a slide.
     */
    public static short scrollPixels;
    /**
     * At rest with scrolling possible, the selected row is shifted by this amount and its
     * scrollable neighbours by 10 minus it.
     */
    public static short animFrame;
    public static boolean canScrollDown;
    public static boolean canScrollUp;
    public static boolean scrollingUp;
    public static boolean scrollingDown;
    public byte mode;
    public byte cursorPos2;
    public byte excludedPos;
    public boolean actionSent;
    /**
     * Subtracted from the screen height when handleTouchInput computes regionTop.
     */
    public int footerHeight;

    /**
     * The panel, title and dividers are centred by subtracting twice a sprite's width or height
     * from the screen size, e.g. screen width 240 and sprite 56 width 100 give panelX 20.
     */
    private void drawMenu(Graphics g) {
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
        int bottomDividerY = listY + rowHeight * this.visibleRows + 9;
        drawSpriteGrid(g, (short) 56, panelX, panelY);
        drawSpritePair(g, (short) 61, titleX, titleY);
        Resource.drawById(g, 175, titleTextX, titleY + titleTextOffsetY, 0);
        Resource.drawById(g, 70, dividerX, topDividerY, 0);
        Resource.drawById(g, 70, dividerX, bottomDividerY, 1);
        // The caller's clip is saved here and restored after the rows, so the list clip never
        // leaks into the footer drawing.
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip starts 10 px left of the rows because a highlighted row can be shifted up to 10
        // px left.
        g.setClip(rowX - 10, listY - 2, Resource.findSprite(43).getWidth() + 10, rowHeight * this.visibleRows + 3);
        // while the list slides, one extra row is drawn on the side it comes from
        int firstRow = 0;
        int lastRow = this.visibleRows;
        if(this.scrollingDown) {
            firstRow = 0;
            lastRow = this.visibleRows + 1;
        }
        if(this.scrollingUp) {
            firstRow = -1;
        }

        for(int row = firstRow; row < lastRow; ++row) {
            // how far the row is pulled up and to the left as the highlighted one
            int shift = 0;
            // At rest only rows 0 to 2 are drawn; sliding rows instead take their shift from how
            // far scrollPixels has travelled.
            if(!this.scrollingDown && !this.scrollingUp) {
                if(this.canScrollDown || this.canScrollUp) {
                    if(!this.scrollingDown && !this.scrollingUp) {
                        if(row < 0 || row > 2) {
                            continue;
                        }
                        if(this.selectedRow == row) {
                            Resource.drawById(g, 71, rowX, listY + row * rowHeight + 5, 0);
                            shift = this.animFrame;
                        }

                        if(this.selectedRow - 1 == row && this.canScrollUp) {
                            Resource.drawById(g, 71, rowX, listY + row * rowHeight + 5, 0);
                            shift = 10 - this.animFrame;
                        }

                        if(this.selectedRow + 1 == row && this.canScrollDown) {
                            Resource.drawById(g, 71, rowX, listY + row * rowHeight + 5, 0);
                            shift = 10 - this.animFrame;
                        }

                        Resource.drawById(g, 43, rowX - shift, listY + row * rowHeight - shift / 3, 0);
                    }
                } else {
                    if(row < 0 || row > 2) {
                        continue;
                    }

                    if(this.selectedRow == row) {
                        Resource.drawById(g, 71, rowX, listY + row * rowHeight + 5, 0);
                        shift = 10;
                    }

                    Resource.drawById(g, 43, rowX - shift, listY + row * rowHeight - shift / 3, 0);
                }
            } else {
                if(this.selectedRow == row) {
                    Resource.drawById(g, 71, rowX, listY + row * rowHeight + this.scrollPixels + 5, 0);
                    // The shift is interpolated over one row height with integer division, e.g.
                    // height 30 and scrollPixels -15 give the selected row 10 - 5 = 5 and the
                    // incoming neighbour 5.
                    shift = 10 - 10 * Math.abs(this.scrollPixels) / Resource.findSprite(43).getHeight();
                }

                if(this.selectedRow + 1 == row && this.scrollingDown) {
                    Resource.drawById(g, 71, rowX, listY + row * rowHeight + this.scrollPixels + 5, 0);
                    shift = 10 * Math.abs(this.scrollPixels) / Resource.findSprite(43).getHeight();
                }

                if(this.selectedRow - 1 == row && this.scrollingUp) {
                    Resource.drawById(g, 71, rowX, listY + row * rowHeight + this.scrollPixels + 5, 0);
                    shift = 10 * Math.abs(this.scrollPixels) / Resource.findSprite(43).getHeight();
                }

                Resource.drawById(g, 43, rowX - shift, listY + row * rowHeight + this.scrollPixels - shift / 3, 0);
            }

            // Rows whose list index falls before 0 or past rowCount - 1, such as row -1 at the
            // top, keep only their background.
            if(this.scrollOffset2 + row >= 0 && this.scrollOffset2 + row <= this.rowCount - 1) {
                currentItem = (Attributes)this.drawOrder.elementAt(this.scrollOffset2 + row);
                // The item's minY and cx fields are used as sprite ids; the cx icon is centred
                // within the right two-thirds of the row sprite.
                Resource.drawById(g, currentItem.minY, rowX + 5 - shift, listY + row * rowHeight + this.scrollPixels + Resource.findSprite(43).getHeight() / 3 - shift / 3, 0);
                int iconOffsetX = (Resource.findSprite(43).getWidth() * 2 / 3 - Resource.findSprite(currentItem.cx).getWidth()) / 2;
                Resource.drawById(g, currentItem.cx, rowX + Resource.findSprite(43).getWidth() / 3 + iconOffsetX - shift, listY + row * rowHeight + this.scrollPixels + Resource.findSprite(43).getHeight() / 6 - shift / 3, 0);
                Resource.drawById(g, 45, rowX + Resource.findSprite(43).getWidth() / 3 + 13 - shift, listY + row * rowHeight + this.scrollPixels + Resource.findSprite(43).getHeight() * 2 / 5 - shift / 3, 0);
                drawSpriteRow(g, arrowIcons, rowX + Resource.findSprite(43).getWidth() / 3 + 12 - shift, listY + this.scrollPixels + row * rowHeight + Resource.findSprite(43).getHeight() * 2 / 3 - shift / 3, 1);
                drawNumber(currentItem.count, g, 12, rowX + Resource.findSprite(43).getWidth() / 3 + 18 - shift, listY + 4 + this.scrollPixels + row * rowHeight + Resource.findSprite(43).getHeight() * 2 / 3 - shift / 3, 0);
                // The bannerIds[0] overlay is drawn on every item except the first one in the
                // list.
                if(this.scrollOffset2 + row > 0) {
                    Resource.drawById(g, bannerIds[0], rowX + 5 - shift, listY + row * rowHeight + this.scrollPixels + 5 - shift / 3, 0);
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        int softKeyX = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 2;
        int softKeyY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
        int rightKeyX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        Resource.drawById(g, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
        Resource.drawById(g, 200, rightKeyX, softKeyY, 0);
        Resource.drawById(g, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
        Resource.drawById(g, 202, softKeyX, softKeyY, 0);
        // The footer draws sprite 464 at the top-left corner, then footerIds to its right with
        // coinCount over them.
        int coinRowX = Resource.findSprite(464).getWidth() + 3;
        drawSpriteRow(g, footerIds, coinRowX, 0, 6);
        Resource.drawById(g, 464, 0, 0, 0);
        drawNumber(coinCount, g, 380, coinRowX + 15, 5, 0);
    }

    /**
     * Stops any reel slide and returns the reel to its first entry.
     */
    private void resetFlags() {
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.scrollPixels2 = 0;
        this.scrollIndex = 0;
    }

    /**
     * A touch with flag 1 is passed to the region and edge handlers and recorded before the touch
     * is reset. Flag 8 is treated as a swipe. Keys are read after touch, and clearKeys drops any
     * key left unread this frame.
     */
    private void handleTouchInput() {
        if(MainCanvas.isTouchFlag((byte)1)) {
            // listTop and listBottom follow the menu layout, and listBottom spans three rows of
            // sprite 43.
            int listTop = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + Resource.findSprite(61).getHeight() + 8;
            int listBottom = (ImageUtil.screenHeight - 2 * Resource.findSprite(56).getHeight()) / 2 + Resource.findSprite(61).getHeight() + 8 + 3 * Resource.findSprite(43).getHeight();
            int regionTop = ImageUtil.screenHeight - this.footerHeight - listBottom;
            int[][] regions = new int[][]{{2, 0, listTop - regionTop}, {3, 0, listBottom}};

            this.applyRegionInput(regions, ImageUtil.screenWidth, regionTop);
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
            if((MainCanvas.consumeKey(1) || MainCanvas.consumeKey(4)) && !this.scrollingUp && this.scrollIndex > 0) {
                this.scrollingDown = true;
            }
        } else if(!this.scrollingDown && this.scrollIndex < achievementIds.length - 4) {
            this.scrollingUp = true;
        }

        MainCanvas.clearKeys();
    }

    /**
     * Meant to be called once per frame. The threshold equals the reel's row pitch, e.g. sprite 66
     * height 25 gives a pitch of 30: after five calls scrollPixels2 reaches -30, scrollIndex goes
     * up by one and the offset snaps back to 0.
     */
    private void updateSlide() {
        if(this.scrollingUp) {
            this.scrollPixels2 -= 6;
            // A pitch that is not a multiple of 6 overshoots by a few pixels before the snap back
            // to 0.
            if(this.scrollPixels2 <= -(Resource.findSprite(66).getHeight() + 5)) {
                this.scrollIndex += 1;
                this.scrollPixels2 = 0;
                this.scrollingUp = false;
            }
        }

        if(this.scrollingDown) {
            this.scrollPixels2 += 6;
            if(this.scrollPixels2 >= Resource.findSprite(66).getHeight() + 5) {
                this.scrollIndex -= 1;
                this.scrollPixels2 = 0;
                this.scrollingDown = false;
            }
        }
    }

    /**
     * Draws the reel list with the same panel and title layout as the menu, but with only the
     * right soft key.
     */
    private void drawReelWindow(Graphics g) {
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
        Resource.findSprite(rowIconIds[0]);
        Resource.findSprite(66);
        Resource.findSprite(rowIconIds[0]);
        drawSpriteGrid(g, (short) 56, panelX, panelY);
        int bottomDividerY = panelY + 2 * Resource.findSprite(56).getHeight() - 2 * Resource.findSprite(70).getHeight();
        drawSpritePair(g, (short) 61, titleX, titleY);
        Resource.drawById(g, 170, titleTextX, titleY + titleTextOffsetY, 0);
        Resource.drawById(g, 70, dividerX, topDividerY, 0);
        Resource.drawById(g, 70, dividerX, bottomDividerY, 1);
        int clipX = g.getClipX();
        int clipY = g.getClipY();
        int clipWidth = g.getClipWidth();
        int clipHeight = g.getClipHeight();
        // The clip is four pitches tall, so rows slid partly in or out are cut at the window edge.
        g.setClip(rowX, listY, 2 * Resource.findSprite(66).getWidth(), rowPitch * 4);

        // Rows -1 to 4 are drawn so that an entry can slide in from either side while
        // scrollPixels2 is non-zero.
        for(int row = -1; row < 5; ++row) {
            drawSpritePair(g, (short) 66, rowX, listY + row * rowPitch + this.scrollPixels2);
            if(this.scrollIndex + row >= 0 && this.scrollIndex + row < achievementIds.length) {
                // An entry whose achievementFlags value is 0 shows its reelAltIcons sprite; any
                // other value shows its achievementIds sprite.
                if(achievementFlags[this.scrollIndex + row] == 0) {
                    Resource.drawById(g, reelAltIcons[this.scrollIndex + row], rowX + 4, listY + row * rowPitch + this.scrollPixels2 + 12, 0);
                } else {
                    Resource.drawById(g, achievementIds[this.scrollIndex + row], rowX + 4, listY + row * rowPitch + this.scrollPixels2 + 12, 0);
                }
            }
        }

        g.setClip(clipX, clipY, clipWidth, clipHeight);
        Resource.findSprite(196);
        Resource.findSprite(202);
        int softKeyY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
        int rightKeyX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
        Resource.drawById(g, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
        Resource.drawById(g, 200, rightKeyX, softKeyY, 0);
    }

    /**
     * Puts the menu back at its first entry with two visible rows, no slide and no highlight
     * animation, and takes rowCount from activeObjects.
     */
    private void resetState() {
        this.scrollingUp = false;
        this.scrollingDown = false;
        this.canScrollDown = false;
        this.canScrollUp = false;
        this.animFrame = 0;
        this.currentSlot = 0;
        this.selectedRow = 0;
        this.scrollOffset2 = 0;
        this.visibleRows = 2;
        this.scrollPixels = 0;
        this.rowCount = (byte)this.activeObjects.size();
        this.mode = 0;
        this.cursorPos2 = 0;
        this.excludedPos = 0;
        this.actionSent = false;
    }

}
