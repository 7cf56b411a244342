/*
 * Runs several screens of a state-driven canvas: a scrolling list of unit rows with an optional
 * choice dialog, a level-select grid, help and back-button panels, and the update steps that read
 * input and results. Each draw method lays itself out from the current screen size and sprite
 * sizes, so nothing is positioned at fixed coordinates except small offsets. Each update method
 * reads MainCanvas touch flags and key bits, changes the shared static screenState or selection
 * fields, and clears the keys before returning. Money, scroll, selection and achievement state
 * live in fields shared by the draw and update methods.
 */
package unnamed;

import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends BaseCanvas {
  /**
   * Which screen runs next; the update methods below write values such as 1, 9, 10, 11, 14, 19 and
   * 25 into it.
   */
  public static int screenState;
  public static short state = 0;
  public static short bgY = 0;
  public static Font font;
  public int selectedIndex = -1;
  public int focusIndex;
  public static final short[] buttonIds = {240, 241};
  public static final short[] arrowIcons = {345, 346};
  public long startTime;
  public static final short[] menuIds = {134, 135, 136, 137, 138, 139, 167, 168, 220};
  public static final short[] cursorIds;
  public static final short[] bannerIds;
  public static short cursorIcon;
  public static final short[] effectIds;
  public static final short[] bonusIds2;
  public static boolean extraMode;
  public static final short[] bonusTable;
  public static final short[] footerIds;
  public StageView level;
  public Actor currentUnit;
  public LevelLoader animator = new LevelLoader();
  public static long lastMillis;
  public static int cursorDelta;
  public static int[] levelList;
  public static int currentWave;
  /**
   * Together with enemyDefeated, this gives bonusPercent in updateScore; a total of zero or less
   * yields 0 instead of a division.
   */
  public int enemyTotal = 0;
  public int enemyDefeated = 0;
  public Vector floatingTexts = new Vector<>();
  public static int coinsEarned;
  public static int bonus;
  /**
   * Lowered by the bonus in updateScore, compared against animator.distance to decide win or lose
   * in updateGameplay, and drawn in the list footer.
   */
  public static int coinCount;
  public static int gold;
  /**
   * Holds Actor entries; the list screen shows entry scrollOffset2 + row in each visible row.
   */
  public Vector activeObjects = new Vector<>();
  public Vector blocks = new Vector<>();
  public static Vector activeRow;
  public Vector freedSlots = new Vector<>();
  public static final short[][] layoutTable;
  public static final int[][] levelTable;
  public static final int[][] costTable;
  public static byte dialogMode;
  public MainCanvas input;
  public static short[] achievementIds;
  /**
   * One byte per achievement; an entry is set to 1 once, saved, and paired with the same index in
   * achievementIds for the dialog.
   */
  public static final byte[] achievementFlags;
  /**
   * Index of the highlighted row counted from scrollOffset2, not from the start of activeObjects.
   */
  public static byte selectedRow;
  public static byte scrollOffset2;
  public static byte rowCount;
  public static byte visibleRows;
  public static short scrollPixels;
  /**
   * Horizontal shift of the highlighted row while the list is at rest; its neighbours use 10 -
   * animFrame, so the two trade places as it runs from 0 to 10.
   */
  public static short animFrame;
  public static boolean canScrollDown;
  public static boolean canScrollUp;
  /**
   * While one of these scroll flags is set, rows are offset vertically by scrollPixels and one
   * extra row is drawn so the entering row is visible.
   */
  public static boolean scrollingUp;
  public static boolean scrollingDown;
  /**
   * A value of 1 overlays the choice dialog on top of the list screen.
   */
  public byte mode;
  /**
   * Dialog rows at or after this position show the next bonusTable entry, so the entry at
   * excludedPos is skipped.
   */
  public byte excludedPos;
  public byte pieceType;
  /**
   * Selected level; in grid mode it runs from 1 to levelMax and wraps at both ends.
   */
  public byte levelSelection;
  public byte selectMode;
  public short levelMax;
  /**
   * 0 while the ready pause runs; it becomes 1 after 3 seconds or on the first confirm press.
   */
  public byte phase2;
  public long readyStart;
  public int bonusPercent;
  public Sprite cursor;
  public static boolean debugLog;
  public String nextScreenName;
  public static int lastLevel;

  /**
   * Draws the scrolling unit list with a slide-in highlight, three stat lines per unit, the
   * soft-key footer, the optional choice dialog and the coin counter.
   */
  private void drawLevelList(Graphics graphics) {
    renderScene(graphics);
    // Panels drawn from two copies of a sprite are centred on twice its size; e.g. a 240-wide
    // screen and a 60-wide sprite gives (240 - 120) / 2 = 60.
    int panelX = (ScreenInfo.screenWidth - 2 * ImageUtil.findSprite(56).getWidth()) / 2;
    int panelY = (ScreenInfo.screenHeight - 2 * ImageUtil.findSprite(56).getHeight()) / 2;
    int iconX = (ScreenInfo.screenWidth - 2 * ImageUtil.findSprite(61).getWidth()) / 2;
    int listY = panelY + 5;
    int titleX = (ScreenInfo.screenWidth - ImageUtil.findSprite(170).getWidth()) / 2;
    int titleOffsetY = (ImageUtil.findSprite(61).getHeight() - ImageUtil.findSprite(170).getHeight()) / 2;
    int scrollBarX = (ScreenInfo.screenWidth - ImageUtil.findSprite(70).getWidth()) / 2;
    int scrollBarY = listY + ImageUtil.findSprite(61).getHeight() - 3;
    int rowHeight = ImageUtil.findSprite(846).getHeight();
    int listX = (ScreenInfo.screenWidth - ImageUtil.findSprite(846).getWidth()) / 2;
    int rowsTop;
    // rowsTop is assigned inside the expression; buttonY is the bottom edge of the visibleRows
    // rows below it, where the lower arrow is drawn.
    int buttonY = (rowsTop = listY + ImageUtil.findSprite(61).getHeight() + 9) + rowHeight * visibleRows;
    drawSpriteGrid(graphics, (short) 56, panelX, panelY);
    drawSpritePair(graphics, (short) 61, iconX, listY);
    ImageUtil.drawById(graphics, 171, titleX, listY + titleOffsetY, 0);
    // The clip is saved so rows sliding past the viewport are cut off, then restored before the
    // footer is drawn.
    int[] savedClip = new int[]{graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(),
        graphics.getClipHeight()};
    // The clip starts 10 pixels left of listX because a highlighted row can shift left by up to
    // 10.
    graphics.setClip(listX - 10, rowsTop - 2,
        ImageUtil.findSprite(846).getWidth() + 10, rowHeight * visibleRows + 5);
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
      if (scrollOffset2 + row < rowCount) {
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
              ImageUtil.drawById(graphics, 906, listX, rowsTop + row * rowHeight + 5, 0);
              highlightShift = animFrame;
            }

            if (selectedRow - 1 == row && canScrollUp) {
              ImageUtil.drawById(graphics, 906, listX, rowsTop + row * rowHeight + 5, 0);
              highlightShift = 10 - animFrame;
            }

            if (selectedRow + 1 == row && canScrollDown) {
              ImageUtil.drawById(graphics, 906, listX, rowsTop + row * rowHeight + 5, 0);
              highlightShift = 10 - animFrame;
            }

            // The y offset is a third of the x shift, so the row slides diagonally; a shift of 10
            // raises it by 3 pixels.
            ImageUtil.drawById(graphics, 846, listX - highlightShift, rowsTop + row * rowHeight
                - (highlightShift / 3), 0);
          } else {
            if (row < 0 || row > 2) {
              continue;
            }

            if (selectedRow == row) {
              ImageUtil.drawById(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
              highlightShift = 10;
            }

            ImageUtil.drawById(graphics, 846, listX - highlightShift, rowsTop + row * rowHeight
                - (highlightShift / 3), 0);
          }
        } else {
          if (selectedRow == row) {
            ImageUtil.drawById(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
            // The highlight moves in proportion to the scroll distance; with a row height of 60
            // and scrollPixels of -30, the selected row gets 10 - 5 = 5 and the incoming neighbour
            // gets 5.
            highlightShift = 10 - 10 * Math.abs(scrollPixels) / ImageUtil.findSprite(846).getHeight();
          }

          if (selectedRow + 1 == row && scrollingDown) {
            ImageUtil.drawById(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
            highlightShift = 10 * Math.abs(scrollPixels) / ImageUtil.findSprite(846).getHeight();
          }

          if (selectedRow - 1 == row && scrollingUp) {
            ImageUtil.drawById(graphics, 906, listX, rowsTop + row * rowHeight + scrollPixels + 5, 0);
            highlightShift = 10 * Math.abs(scrollPixels) / ImageUtil.findSprite(846).getHeight();
          }

          ImageUtil.drawById(graphics, 846, listX - highlightShift, rowsTop + row * rowHeight
              + scrollPixels - (highlightShift / 3), 0);
        }

        // This guards elementAt against the negative index of row -1 when scrollOffset2 is 0.
        if (scrollOffset2 + row >= 0 && scrollOffset2 + row <= rowCount - 1) {
          int slotA = 0;
          int slotB = 0;
          int slotC = 0;
          int slotD = 0;
          // currentUnit is reused as a scratch field, so after drawing it holds the last drawn
          // row's Actor.
          currentUnit = (Actor) activeObjects
              .elementAt(scrollOffset2 + row);
          ImageUtil.drawById(graphics, currentUnit.depth, listX + 12 - highlightShift, rowsTop + 12 + scrollPixels
              + row * rowHeight - (highlightShift / 3), 0);
          // Centres the anchor sprite within the span from one third of the row width to two
          // thirds of it minus 10.
          int nameX = (ImageUtil.findSprite(846).getWidth() * 2 / 3 - 10 - ImageUtil
              .findSprite(currentUnit.anchor).getWidth()) / 2;
          ImageUtil.drawById(graphics, currentUnit.anchor, listX + ImageUtil.findSprite(846).getWidth() / 3
              + nameX - highlightShift, rowsTop + ImageUtil.findSprite(846).getHeight() / 8 + scrollPixels
              + row * rowHeight - (highlightShift / 3), 0);
          // The three stat lines sit at one third, one half and two thirds of the row height,
          // showing height, width and speed in that order.
          ImageUtil.drawById(graphics, 822,
              listX + ImageUtil.findSprite(846).getWidth() / 3 + 10 - highlightShift, rowsTop
                  + ImageUtil.findSprite(846).getHeight() / 3 + scrollPixels + row * rowHeight
                  - (highlightShift / 3), 0);
          drawSpriteRow(graphics, arrowIcons, listX + ImageUtil.findSprite(41).getWidth() + ImageUtil.findSprite(846)
              .getWidth() / 3 + 13 - highlightShift, rowsTop + ImageUtil.findSprite(846).getHeight() / 3
              + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          drawNumber(currentUnit.height, graphics, 12, listX + ImageUtil.findSprite(41).getWidth() + ImageUtil
              .findSprite(846).getWidth() / 3 + 16 - highlightShift, rowsTop + ImageUtil.findSprite(846)
              .getHeight() / 3 + 3 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          ImageUtil.drawById(graphics, 41,
              listX + ImageUtil.findSprite(846).getWidth() / 3 + 10 - highlightShift, rowsTop
                  + ImageUtil.findSprite(846).getHeight() / 2 + 3 + scrollPixels + row * rowHeight
                  - (highlightShift / 3), 0);
          drawSpriteRow(graphics, arrowIcons, listX + ImageUtil.findSprite(41).getWidth() + ImageUtil.findSprite(846)
              .getWidth() / 3 + 13 - highlightShift, rowsTop + ImageUtil.findSprite(846).getHeight() / 2
              + 3 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          drawNumber(currentUnit.width, graphics, 12, listX + ImageUtil.findSprite(41).getWidth() + ImageUtil
              .findSprite(846).getWidth() / 3 + 16 - highlightShift, rowsTop + ImageUtil.findSprite(846)
              .getHeight() / 2 + 6 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          ImageUtil.drawById(graphics, 845,
              listX + ImageUtil.findSprite(846).getWidth() / 3 + 10 - highlightShift, rowsTop
                  + ImageUtil.findSprite(846).getHeight() * 2 / 3 + 6 + scrollPixels + row * rowHeight
                  - (highlightShift / 3), 0);
          drawSpriteRow(graphics, arrowIcons, listX + ImageUtil.findSprite(41).getWidth() + ImageUtil.findSprite(846)
              .getWidth() / 3 + 13 - highlightShift, rowsTop + ImageUtil.findSprite(846).getHeight() * 2
              / 3 + 6 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
          drawNumber(currentUnit.speed, graphics, 12, listX + ImageUtil.findSprite(41).getWidth() + ImageUtil
              .findSprite(846).getWidth() / 3 + 16 - highlightShift, rowsTop + ImageUtil.findSprite(846)
              .getHeight() * 2 / 3 + 9 + scrollPixels + row * rowHeight - (highlightShift / 3), 0);
        }
      }
    }

    graphics.setClip(savedClip[0], savedClip[1], savedClip[2], savedClip[3]);
    ImageUtil.drawById(graphics, 70, scrollBarX, scrollBarY, 0);
    // The same sprite as the top arrow is drawn with transform 1 at the bottom edge of the rows.
    ImageUtil.drawById(graphics, 70, scrollBarX, buttonY, 1);
    int hintX = (ImageUtil.findSprite(196).getWidth() - ImageUtil.findSprite(202).getWidth()) / 2;
    int hintY = ScreenInfo.screenHeight - ImageUtil.findSprite(196).getHeight()
        - ImageUtil.findSprite(231).getHeight() / 2;
    int rightX = ScreenInfo.screenWidth - (ImageUtil.findSprite(196).getWidth() + ImageUtil.findSprite(231)
        .getWidth()) / 2;
    ImageUtil.drawById(graphics, 196, ScreenInfo.screenWidth - ImageUtil.findSprite(196).getWidth(), ScreenInfo.screenHeight
        - ImageUtil.findSprite(196).getHeight(), 2);
    ImageUtil.drawById(graphics, 200, rightX, hintY, 0);
    ImageUtil.drawById(graphics, 196, 0, ScreenInfo.screenHeight - ImageUtil.findSprite(196).getHeight(), 0);
    ImageUtil.drawById(graphics, 198, hintX, hintY, 0);
    if (mode == 1) {
      int dialogX = (ScreenInfo.screenWidth - 2 * ImageUtil.findSprite(949).getWidth()) / 2;
      int dialogY = (ScreenInfo.screenHeight - 2 * ImageUtil.findSprite(949).getHeight()) / 2;
      int rowH = ImageUtil.findSprite(buttonIds[0]).getHeight() + 5;
      int extra = 0;
      int iconStartX = (ScreenInfo.screenWidth - 2
          * ImageUtil.findSprite(buttonIds[0]).getWidth() - 8 * ImageUtil
          .findSprite(buttonIds[1]).getWidth()) / 2;
      int iconStartY = (ScreenInfo.screenHeight - 3 * rowH) / 2;

      // The dialog is four copies of sprite 949: k / 2 picks the column, k % 2 picks the row, and
      // k is also the transform; e.g. k = 3 is bottom-right.
      for (int k = 0; k < 4; k++) {
        ImageUtil.drawById(graphics, 949, k / 2 * ImageUtil.findSprite(949).getWidth() + dialogX,
            k % 2 * ImageUtil.findSprite(949).getHeight() + dialogY, k);
      }

      // With pieceType 0, three entries are listed; if excludedPos is 1 the rows show
      // bonusTable[0], [2] and [3], so the table needs at least four entries.
      if (pieceType == 0) {
        for (int k = 0; k < 3; k++) {
          int textOffset = (2 * ImageUtil.findSprite(buttonIds[0]).getWidth() + 8
              * ImageUtil.findSprite(buttonIds[1])
              .getWidth() - ImageUtil.findSprite(bonusTable[k]).getWidth()) / 2;
          drawSpriteRow(graphics, buttonIds, iconStartX, iconStartY + k * rowH, 8);
          if (k >= excludedPos) {
            ImageUtil.drawById(graphics, bonusTable[k + 1], iconStartX + textOffset, iconStartY + 3
                + k * rowH, 0);
          } else {
            ImageUtil.drawById(graphics, bonusTable[k], iconStartX + textOffset, iconStartY + 3
                + k * rowH, 0);
          }
        }
      } else {
        int textOffset = (2 * ImageUtil.findSprite(buttonIds[0]).getWidth() + 8 * ImageUtil
            .findSprite(buttonIds[1])
            .getWidth() - ImageUtil.findSprite(bonusTable[0]).getWidth()) / 2;
        drawSpriteRow(graphics, buttonIds, iconStartX, iconStartY, 8);
        ImageUtil.drawById(graphics, bonusTable[0], iconStartX + textOffset, iconStartY + 3, 0);
      }

      // The cursor advances its animation only on frames where the dialog is drawn.
      if (cursor != null) {
        cursor.update();
        cursor.draw(graphics, 0);
      }
    }

    // The footer is drawn after the clip is restored, so it is never cut by the list viewport.
    int footerX = ImageUtil.findSprite(464).getWidth() + 3;
    drawSpriteRow(graphics, footerIds, footerX, 0, 6);
    ImageUtil.drawById(graphics, 464, 0, 0, 0);
    drawNumber(coinCount, graphics, 380, footerX + 15, 5, 0);
  }

  /**
   * Index 0 keeps the selection from animator.type; any other index enters grid mode with levelMax
   * from getCurrentSlot and preselects the highest slot, and the byte cast wraps values above 127.
   */
  private void setSelection(int index) {
    if (index == 0) {
      selectMode = 0;
      levelSelection = (byte) animator.type;
    } else {
      selectMode = 1;
      levelMax = (short) getCurrentSlot();
      levelSelection = (byte) levelMax;
    }
  }

  /**
   * Handles input for the level-select screen: taps, swipes, confirm, back, and the keys that step
   * the grid selection with wraparound.
   */
  private void handleMenuInput() {
    if (MainCanvas.isTouchFlag((byte) 1)) {
      if (selectMode == 1) {
        int panelX = 0;
        int panelY = 0;
        int boxX = 0;
        int boxY = 0;
        int itemX = 0;
        panelX = (ScreenInfo.screenWidth - ImageUtil.findSprite(85).getWidth()) / 2;
        panelY = (ScreenInfo.screenHeight - ImageUtil.findSprite(85).getHeight()) / 2;
        boxX = panelX + 17;
        boxY = panelY + 40;
        // Cell size 20 x 24 with 7 columns matches the grid drawn in drawLevelSelect; the count is
        // levelMax + 1 because cell 0 is left empty and levels start at cell 1.
        itemX = gridIndexAt(boxX, boxY, 20, 24, 7, 2, levelMax + 1, 2);
        // tapping the already selected cell confirms it
        if (itemX == levelSelection && itemX != 0) {
          MainCanvas.pressedKeys |= 65536;
        } else if (itemX > 0) {
          levelSelection = (byte) itemX;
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
    if (MainCanvas.heldKeysHas(65536) || MainCanvas.heldKeysHas(131072)) {
      if (selectMode == 0) {
        screenState = 14;
        clearPopup();
      } else {
        screenState = 19;
        showPopupCleanup();
        clearPopup();
        dialogMode = 2;
        // Stored 0-based; e.g. choosing level 3 sets cursorDelta and animator.type to 2.
        cursorDelta = levelSelection - 1;
        animator.type = (short) (byte) (levelSelection - 1);
        if (!loadRecord(levelSelection)) {
          level = null;
          cursorDelta = 0;
          screenState = 1;
          setMenuMode(0);
          nextScreenName = "menu";
          if (debugLog) {
            showText(nextScreenName, -1);
          }
        } else {
          ensureBackground();
          if (level.level == 1) {
            // The returned sprites are not kept; the lookups are made only for their effect.
            ImageUtil.findSprite(462);
          } else if (level.level == 2) {
            ImageUtil.findSprite(462);
            ImageUtil.findSprite(465);
          }
        }
      }
    } else if (MainCanvas.heldKeysHas(262144)) {
      screenState = 1;
      setMenuMode(0);
    } else if (MainCanvas.heldKeysHas(1) || MainCanvas.heldKeysHas(8)) {
      if (selectMode == 1) {
        if (levelSelection < levelMax) {
          ++levelSelection;
        } else {
          levelSelection = 1;
        }
      }
    } else if ((MainCanvas.heldKeysHas(2) || MainCanvas.heldKeysHas(4)) && selectMode == 1) {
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
      int tilesAcross = ScreenInfo.screenWidth % 36 > 0 ? ScreenInfo.screenWidth / 36
          + 1 : ScreenInfo.screenWidth / 36;
      int tilesDown = ScreenInfo.screenHeight % 36 > 0 ? ScreenInfo.screenHeight / 36 + 1
          : ScreenInfo.screenHeight / 36;

      for (drawX = 0; drawX < tilesAcross; drawX++) {
        for (drawY = 0; drawY < tilesDown; drawY++) {
          ImageUtil.drawById(graphics, StageView.iconIds[0], drawX * 36, drawY * 36, 0);
        }
      }

      ImageUtil.drawById(graphics, StageView.panelIconIds[0], 0, 0, 0);
    } else {
      renderScene(graphics);
    }

    drawX = (ScreenInfo.screenWidth - 2 * ImageUtil.findSprite(56).getWidth()) / 2;
    drawY = (ScreenInfo.screenHeight - 2 * ImageUtil.findSprite(56).getHeight()) / 2;
    int boxX = (ScreenInfo.screenWidth - ImageUtil.findSprite(85).getWidth()) / 2;
    int boxY = (ScreenInfo.screenHeight - ImageUtil.findSprite(85).getHeight()) / 2;
    int pad1 = 0;
    int pad2 = 0;
    int pad3 = 0;
    int pad4 = 0;
    int innerX = drawX + 20;
    int innerY = drawY + 40;
    int pad5 = 0;
    int pad6 = 0;
    int rightX = drawX + ImageUtil.findSprite(85).getWidth() - 50;
    int rightY = innerY;
    drawSpriteGrid(graphics, (short) 56, drawX, drawY);
    ImageUtil.drawById(graphics, 85, boxX, boxY, 0);
    drawNumber(2011, graphics, 87, innerX, innerY, 0);
    ImageUtil.drawById(graphics, 89, innerX + 48 + 3, innerY, 0);
    drawNumber(2, graphics, 229, rightX, rightY, 0);
    ImageUtil.drawById(graphics, 90, rightX + 10, rightY, 0);
    int pad7 = 0;
    int pad8 = 0;
    if (selectMode != 0) {
      for (int idx = 0; idx < levelMax; idx++) {
        // Level n sits at column n % 7 and row n / 7, so level 7 starts the second row at column 0
        // and cell 0 stays empty.
        int col = (idx + 1) % 7;
        int rowIdx = (idx + 1) / 7;
        int cellX = boxX + 17 + col * 20;
        int cellY = boxY + 40 + rowIdx * 24;
        if (idx + 1 == levelSelection) {
          ImageUtil.drawById(graphics, 457, cellX - 3, cellY - 2, 0);
        } else {
          ImageUtil.drawById(graphics, 964, cellX - 3, cellY - 2, 0);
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
      ImageUtil.drawById(graphics, 457, selX - 3, selY - 2, 0);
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
      ImageUtil.drawById(graphics, 202, (ScreenInfo.screenWidth - ImageUtil.findSprite(202).getWidth()) / 2,
          ScreenInfo.screenHeight - ImageUtil.findSprite(202).getHeight(), 0);
    } else {
      ImageUtil.drawById(graphics, 202, 0,
          ScreenInfo.screenHeight - ImageUtil.findSprite(202).getHeight(), 0);
      ImageUtil.drawById(graphics, 200, ScreenInfo.screenWidth - ImageUtil.findSprite(202).getWidth(),
          ScreenInfo.screenHeight - ImageUtil.findSprite(202).getHeight(), 0);
    }

  }

  /**
   * Releases resource 85, the panel that drawLevelSelect draws and whose size handleMenuInput uses
   * for hit testing.
   */
  private void clearPopup() {
    Loader.release(85);
  }

  /**
   * A tap is mapped through applyEdgeInput, and bit 131072 moves to state 10 and stamps
   * lastMillis.
   */
  private void updateIntro() {
    if (MainCanvas.isTouchFlag((byte) 1)) {
      applyEdgeInput();
    }

    MainCanvas.resetTouch();
    if (MainCanvas.heldKeysHas(131072)) {
      screenState = 10;
      lastMillis = System.currentTimeMillis();
    }

    MainCanvas.clearKeys();
  }

  /**
   * Shows animator.distance, the same amount that coinCount must reach in updateGameplay for a
   * win.
   */
  private void drawHelp(Graphics graphics) {
    renderScene(graphics);
    int boxX = (ScreenInfo.screenWidth - ImageUtil.findSprite(16).getWidth()) / 2;
    int boxY = (ScreenInfo.screenHeight - ImageUtil.findSprite(16).getHeight()) / 2;
    int iconX = (ScreenInfo.screenWidth - ImageUtil.findSprite(15).getWidth()) / 2;
    int iconY = boxY + ImageUtil.findSprite(15).getHeight() / 2;
    int textX = boxX + 10;
    int textY = iconY + ImageUtil.findSprite(15).getHeight() * 2;
    int arrowX = textX + ImageUtil.findSprite(17).getWidth() + 5;
    ImageUtil.drawById(graphics, 16, boxX, boxY, 0);
    ImageUtil.drawById(graphics, 15, iconX, iconY, 0);
    ImageUtil.drawById(graphics, 17, textX, textY, 0);
    drawSpriteRow(graphics, arrowIcons, arrowX, textY, 2);
    drawNumber(animator.distance, graphics, 12, arrowX + 8, textY + 3, 0);
  }

  /**
   * Only bit 65536 advances to state 10; it records lastMillis just as updateIntro does.
   */
  private void updateSplash() {
    if (MainCanvas.heldKeysHas(65536)) {
      screenState = 10;
      lastMillis = System.currentTimeMillis();
    }

    MainCanvas.clearKeys();
  }

  private void drawBackButton(Graphics graphics) {
    renderScene(graphics);
    int btnX = (ScreenInfo.screenWidth - 2 * ImageUtil.findSprite(81).getWidth()) / 2;
    int btnY = ScreenInfo.screenHeight - ImageUtil.findSprite(81).getHeight();
    int iconX = (ScreenInfo.screenWidth - ImageUtil.findSprite(menuIds[4]).getWidth()) / 2;
    int iconY = btnY - ImageUtil.findSprite(81).getHeight() / 3;
    drawSpritePair(graphics, (short) 81, btnX, btnY);
    ImageUtil.drawById(graphics, menuIds[4], iconX, iconY, 0);
  }

  /**
   * Starts the results phase: restarts the ready timer, sums into bonus the speed of every unit
   * that is not hidden, and subtracts that sum from coinCount.
   */
  private void updateScore() {
    phase2 = 0;
    readyStart = System.currentTimeMillis();
    bonus = 0;

    for (int idx = 0; idx < activeObjects.size(); idx++) {
      currentUnit = (Actor) activeObjects
          .elementAt(idx);
      // A hidden unit is skipped once and then unhidden, so it counts toward the bonus from the
      // next call onward.
      if (currentUnit.hidden) {
        currentUnit.hidden = false;
      } else {
        bonus += currentUnit.speed;
      }
    }

    // There is no lower bound here, so coinCount can go negative.
    coinCount -= bonus;
    if (enemyTotal <= 0) {
      bonusPercent = 0;
    } else {
      // Integer percentage rounded down; 7 defeated out of 9 gives 77.
      bonusPercent = enemyDefeated * 100 / enemyTotal;
    }

    // The else-if opens at most one dialog per call; with gold at 6000 and both flags clear, only
    // entry 2 is set now, and entry 1 waits for a later call.
    if (gold > 5000 && achievementFlags[2] == 0) {
      achievementFlags[2] = 1;
      saveSettings();
      openDialog(2, 16, (short) 1107,
          achievementIds[2]);
      screenState = 25;
    } else if (gold > 500 && achievementFlags[1] == 0) {
      achievementFlags[1] = 1;
      saveSettings();
      openDialog(2, 16, (short) 1107,
          achievementIds[1]);
      screenState = 25;
    }

  }

  private void updateReadyTimer() {
    // The pause ends 3000 ms after readyStart; a confirm press in updateGameplay can end it
    // sooner.
    if (phase2 == 0 && System.currentTimeMillis() - readyStart >= 3000L) {
      phase2 = 1;
    }

  }

  /**
   * On confirm, either ends the ready pause or, once it is over, decides the round: a win when
   * coinCount reaches animator.distance, otherwise a loss in state 11.
   */
  private void updateGameplay() {
    if (MainCanvas.isTouchFlag((byte) 1)) {
      applyEdgeInput();
    }

    MainCanvas.resetTouch();
    if (MainCanvas.heldKeysHas(65536)) {
      if (phase2 == 0) {
        phase2 = 1;
      } else {
        layoutSeats();
        if (coinCount >= animator.distance) {
          screenState = 9;
          initSprites2();
          nextScreenName = "win";
          if (debugLog) {
            showText(nextScreenName, -1);
          }

          // With levelList of length 5, cursorDelta 0 to 2 saves the next record, 3 returns to the
          // menu and calls setFlag, and 4 sets dialogMode 3.
          if (cursorDelta < levelList.length - 2) {
            dialogMode = 1;
            // If saving fails, control returns to the menu and the battle is reset instead of
            // advancing.
            if (!saveRecord(animator.type + 1)) {
              screenState = 1;
              setMenuMode(0);
              cursorDelta = 0;
              resetBattle();
            } else if (animator.type != 0) {
              ++cursorDelta;
            } else if (animator.type == 0) {
              achievementFlags[0] = 1;
              saveSettings();
              openDialog(2, 9, (short) 1107,
                  achievementIds[0]);
              screenState = 25;
            }
          } else if (cursorDelta == levelList.length - 2) {
            screenState = 1;
            setMenuMode(0);
            cursorDelta = 0;
            resetBattle();
            cursorDelta = 0;
            setFlag(lastLevel);
            // The completion achievement is awarded only once; its dialog then replaces the menu
            // state with 25.
            if (achievementFlags[9] == 0) {
              achievementFlags[9] = 1;
              saveSettings();
              openDialog(2, 1, (short) 1107,
                  achievementIds[9]);
              screenState = 25;
            }
          } else if (cursorDelta == levelList.length - 1) {
            dialogMode = 3;
          }
        } else {
          screenState = 11;
          releaseAssets();
          nextScreenName = "lose";
          if (debugLog) {
            showText(nextScreenName, -1);
          }
        }
      }
    }

    MainCanvas.clearKeys();
  }
}
