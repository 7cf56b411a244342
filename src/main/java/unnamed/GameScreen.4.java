/*
 * Draws and drives a three-row scrolling list screen whose content depends on flags2, with a small
 * popup menu drawn over it. The update methods (updateShop, updateMenu, updateScroll2) read key
 * and touch input and move state. That state lives in shared static fields: selectedRow,
 * scrollOffset2, currentSlot, scrollPixels, animFrame and the scroll flags. The paint methods
 * (paintItemList, paintMenu) only read that state to position rows, so each frame needs an update
 * before its paint. A purchase moves an Attributes entry from drawOrder into cache2, takes its
 * count from coinCount, adds to gold and switches to the popup with menuState 4.
 */
package unnamed;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class GameScreen extends Scene {
	public int selectedIndex;
	
	public MainCanvas input;
	public static short state = 0;
	
	public static Font font;
	public int focusIndex = -1;
	
	public static final short buttonIds[] = { 
		0x00f0, 0x00f1 
	};
	public static final short arrowIcons[] = { 
		0x0159, 0x015a 
	};
	public static byte mode2 = 0;
	/**
	 * Written by the update methods to choose what runs next; every showDialog and showDialogFull
	 * call here is paired with the value 25.
	 */
	public static int screenState; 
	
	public long startTime;
	public static final short menuIds[] = {
		0x0086, 0x0087, 0x0088, 0x0089, 0x008a, 0x008b, 0x00a7, 0x00a8, 0x00dc, 
	};
	public static final short bannerIds[];
	public static short itemIcon;
	public static short cursorIcon;
	
	public static final short itemIds[];
	public static final short animIds[];
	public static final short bonusIds[];
	public static final short effectIds[];
	public static final short bonusIds2[];
	public static final short backdropIds[];
	public static byte levelCounts[];
		
	/**
	 * Only read when flags2 is 3 and slot 4 is selected, to choose between two button sprites.
	 */
	public static boolean extraMode;

	public static final short footerIds[];
	
	public StageView level;
	public Actor currentUnit;
	public Building activeSlot;
	public Player animator = new Player();
	public Attributes currentItem;
	
	public static int cursorDelta;
	/**
	 * Spent by purchases in updateShop, which refuse to buy when it is below the item's count, and
	 * drawn as a number in the footer.
	 */
	public static int coinCount;
	/**
	 * Only ever increased here, by cy times one more than getCounter(costs[1]) for each purchase.
	 */
	public static int gold;
	
	public HumanLoader cardTable = new HumanLoader();
	public Vector blocks = new Vector();
	/**
	 * Holds bought items keyed by their minX value; a second item with the same minX replaces the
	 * first.
	 */
	public Hashtable cache2 = new Hashtable();

	/**
	 * The list of Attributes offers shown by the shop; resetSelection copies its size into
	 * rowCount, and a purchase removes the bought entry.
	 */
	public Vector drawOrder = new Vector();
	public static final short layoutTable[][];
	/**
	 * When 2, paintItemList tiles its own background instead of calling renderScene.
	 */
	public static byte dialogMode;
	/**
	 * True while a purchase waits for confirmation: the first select press shows the price dialog
	 * and sets it, and the second press completes or rejects the buy.
	 */
	private boolean exiting = false;
	/**
	 * Selects the banner and the row layout in paintItemList: 0 upgrade levels, 1 units from
	 * cardTable, 2 animIds with bonus values, 3 slot counts.
	 */
	public byte flags2;
	/**
	 * Selects the popup message in paintMenu; 4 is set after a purchase, and there paintMenu draws
	 * drawMenu instead of the list behind the popup.
	 */
	public byte menuState;

	
	/**
	 * Absolute index of the selected entry; once all animations finish it equals scrollOffset2 +
	 * selectedRow.
	 */
	public static byte currentSlot;

	/**
	 * Cursor position inside the visible window, from 0 to visibleRows - 1; row 1 is the pivot at
	 * which the list scrolls instead of the cursor moving.
	 */
	public static byte selectedRow;
	/**
	 * Index of the entry drawn in visible row 0; updateScroll2 changes it only when a slide
	 * animation completes.
	 */
	public static byte scrollOffset2;
	/**
	 * Number of entries, copied from drawOrder.size() in resetSelection; rows at or past it are
	 * skipped when painting.
	 */
	public static byte rowCount;
	public static byte visibleRows;
	/**
	 * Pixel offset of the whole list during a slide: it grows positive while scrollingUp and
	 * negative while scrollingDown, and is back at 0 when idle.
	 */
	public static short scrollPixels;
	/**
	 * Progress of a cursor move from 0 toward 10; updateScroll2 adds 3 per tick, so the move lasts
	 * four ticks (0, 3, 6, 9).
	 */
	public static short animFrame;
	
	/**
	 * Both flags mark a cursor move without sliding the list. canScrollUp is set when the cursor
	 * moved down, and canScrollDown when it moved up, so each names where the previous row is.
	 */
	public static boolean canScrollDown;
	public static boolean canScrollUp;
	
	/**
	 * Mark a whole-list slide by one row; while either is set, an extra row is painted so it can
	 * slide into the window.
	 */
	public static boolean scrollingUp;
	public static boolean scrollingDown;
	
	/**
	 * Space kept below the list at the screen bottom; updateShop uses it to size the touch bands
	 * above and below the rows.
	 */
	public int bottomMargin;
	public static final int costs[];
	
	/**
	 * Paints the background, a centered panel with a banner, the clipped list rows with their
	 * slide and highlight offsets, the divider bars, the softkey bar with an action button, and
	 * the coin footer.
	 */
	private void paintItemList(Graphics g)
	{
		// The tile count is rounded up so partial tiles cover the edges, e.g. a width of 240 gives
		// 240 / 36 = 6 remainder 24, so 7 columns.
		if (dialogMode == 2) {
			// tile the background
			int cols = ImageUtil.Canvas_Graphics_SCREEN_WIDTH % 36 > 0 ? ImageUtil.Canvas_Graphics_SCREEN_WIDTH / 36 + 1
			: ImageUtil.Canvas_Graphics_SCREEN_WIDTH / 36;
			int rows = ImageUtil.Canvas_Graphics_SCREEN_HEIGHT % 36 > 0 ? ImageUtil.Canvas_Graphics_SCREEN_HEIGHT / 36 + 1
			: ImageUtil.Canvas_Graphics_SCREEN_HEIGHT / 36;
			
			for(int i = 0 ; i < cols ; i++)
			{
				for(int j = 0 ; j < rows ; j++)
				{
					Resource.drawById(g , StageView.iconIds[0] , i*36 , j*36 , 0);
				}
			}
			Resource.drawById(g , StageView.panelIconIds[0] , 0 , 0 , 0);
		}else{
			renderScene(g);
		}
		// Banners exist only for flags2 0 to 2; any other value uses one fixed banner sprite.
		short currentId3;
		if (flags2 < 3)
		{
			currentId3 = bannerIds[flags2];
		}else{
			currentId3 = 0x01dd;
		}
		// x and y center an area twice the size of sprite 56, which drawSpriteGrid fills; the
		// title bar of sprite 61 sits 5 pixels below its top edge.
		int x = (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - 2 * Resource.findSprite(56).getWidth()) / 2;
		int y = (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - 2 * Resource.findSprite(56).getHeight()) / 2;
		int titleX = (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - 2 * Resource.findSprite(61).getWidth()) / 2;
		int titleY = y + 5;
		int startX = (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(currentId3).getWidth()) / 2;
		// startY is relative to the title bar: it centers the banner vertically inside sprite 61's
		// height and is added to titleY when drawing.
		int startY = (Resource.findSprite(61).getHeight() - Resource.findSprite(currentId3).getHeight()) / 2;
		int dividerX = (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(70).getWidth()) / 2;
		int dividerTopY = titleY + Resource.findSprite(61).getHeight() - 3;
		int itemHeight = Resource.findSprite(itemIcon).getHeight();
		
		int listX = (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(itemIcon).getWidth()) / 2;
		int listY = titleY + Resource.findSprite(61).getHeight() + 9;
		// The lower divider sits right after the last visible row, so changing visibleRows moves
		// it.
		int dividerBottomY = listY + itemHeight * visibleRows;

		drawSpriteGrid(g , (short) 56, x, y);
		drawSpritePair(g, (short) 61, titleX, titleY);
		Resource.drawById(g, (short) currentId3, startX, titleY + startY, 0);

		// The current clip is saved so it can be restored after the rows, which must not draw
		// outside the list window.
		int clip_x = g.getClipX();
		int clip_y = g.getClipY();
		int clip_width = g.getClipWidth();
		int clip_height = g.getClipHeight();
		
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
			if (scrollOffset2 + row >= rowCount)
			{
				continue;
			}
			// Horizontal shift of the row's card: the card moves left by this many pixels and up
			// by a third of it, so the selected row appears lifted by 10 and 3 pixels.
			int currentCounter = 0;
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
						Resource.drawById(g, (short) cursorIcon, listX, listY + row
								* itemHeight + 5, 0);
						currentCounter = animFrame;
					}					
					if(selectedRow - 1 == row && canScrollUp)
					{
						Resource.drawById(g, (short) cursorIcon, listX, listY + row
								* itemHeight + 5, 0);
						currentCounter = 10 - animFrame;
					}
					if(selectedRow + 1 == row && canScrollDown)
					{
						Resource.drawById(g, (short) cursorIcon, listX, listY + row
								* itemHeight + 5, 0);
						currentCounter = 10 - animFrame;
					}
					if (flags2 != 1)
					{
						Resource.drawById(g, (short) 473, listX - currentCounter, listY + row * itemHeight - currentCounter / 3, 2);
						Resource.drawById(g, (short) 473, listX + Resource.findSprite(473).getWidth() - currentCounter, listY + row * itemHeight - currentCounter / 3, 0);
					}else{
						Resource.drawById(g, (short) itemIcon, listX - currentCounter, listY + row * itemHeight - currentCounter / 3, 0);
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
							Resource.drawById(g, (short) cursorIcon, listX, listY + row
									* itemHeight + 5, 0);
							currentCounter = 10;
						}					
						if (flags2 != 1)
						{
							Resource.drawById(g, (short) 473, listX - currentCounter, listY + row * itemHeight - currentCounter / 3, 2);
							Resource.drawById(g, (short) 473, listX + Resource.findSprite(473).getWidth() - currentCounter, listY + row * itemHeight - currentCounter / 3, 0);
						}else{
							Resource.drawById(g, (short) itemIcon, listX - currentCounter, listY + row * itemHeight - currentCounter / 3, 0);
						}					
					}
				}
			}else{

				// While sliding, the lift passes from the selected row to the incoming row in
				// proportion to the distance slid. For example, with a row height of 30 and
				// scrollPixels at -12, the selected row is lifted 10 - 4 = 6 and the next row 4.
				if(selectedRow == row)
				{
					Resource.drawById(g, (short) cursorIcon, listX, listY + row
							* itemHeight + scrollPixels + 5, 0);
					currentCounter = 10 - 10 * Math.abs(scrollPixels) / Resource.findSprite(itemIcon).getHeight();
				}					
				if(selectedRow + 1 == row && scrollingDown)
				{
					Resource.drawById(g, (short) cursorIcon, listX, listY + row
							* itemHeight + scrollPixels + 5, 0);
					currentCounter = 10 * Math.abs(scrollPixels) / Resource.findSprite(itemIcon).getHeight();
				}
				if(selectedRow - 1 == row && scrollingUp)
				{
					Resource.drawById(g, (short) cursorIcon, listX, listY + row
							* itemHeight + scrollPixels + 5, 0);
					currentCounter = 10 * Math.abs(scrollPixels) / Resource.findSprite(itemIcon).getHeight();
				}
				if (flags2 != 1)
				{
					Resource.drawById(g, (short) 473, listX - currentCounter, listY + scrollPixels + row * itemHeight - currentCounter / 3, 2);
					Resource.drawById(g, (short) 473, listX + Resource.findSprite(473).getWidth() - currentCounter, listY + scrollPixels + row * itemHeight - currentCounter / 3, 0);
				}else{
					Resource.drawById(g, (short) itemIcon, listX - currentCounter, listY + row * itemHeight + scrollPixels - currentCounter / 3, 0);
				}
			}

			// Row -1 during an upward slide, or a row past the end, keeps its card but gets no
			// content.
			if(scrollOffset2 + row < 0 || scrollOffset2 + row > rowCount - 1)
			{
				continue;
			}

			// Upgrade rows: each of the five entries reads a level value from the StageView and,
			// while below its cap, shows the next value and its tier price.
			if(flags2 == 0)
			{
				Resource.drawById(g, (short) itemIds[scrollOffset2 + row], (listX - currentCounter) + 10, (listY + scrollPixels + row * itemHeight - currentCounter / 3) + Resource.findSprite(473).getHeight() / 4, 0);
				Resource.drawById(g, (short) 0x002d, (listX - currentCounter) + 10, (listY + row * itemHeight + scrollPixels - currentCounter / 3) + 
						Resource.findSprite(473).getHeight() * 3 / 5, 0);
				int spc_amount = 0;
				int icon_amount = 0;
				switch(scrollOffset2 + row)
				{
				default:
					break;

				case 0:
					if(level.stageType >= 3)
					{
						break;
					}
					// spc_amount is the current value plus 2, and the price is read one tier
					// further in; e.g. stageType 1 shows 3 and cashTiers[2]. At the cap spc_amount
					// stays 0.
					spc_amount = level.stageType + 2;
					icon_amount = StageView.cashTiers[level.stageType + 1];
					break;

				case 1:
					if(level.iconIndex >= 3)
					{
						break;
					}
					spc_amount = level.iconIndex + 2;
					icon_amount = StageView.cashTiersB[level.iconIndex + 1];
					break;

				case 2:
					if(level.phase >= 3)
					{
						break;
					}
					spc_amount = level.phase + 2;
					icon_amount = StageView.timeTiers[level.phase + 1];
					break;

				case 3:
					if(level.state >= 2)
					{
						break;
					}
					spc_amount = level.state + 2;
					icon_amount = StageView.bonusTiers[level.state + 1];
					break;

				case 4:
					if(level.level >= 2)
					{
						break;
					}
					spc_amount = level.level + 2;
					icon_amount = StageView.scoreTiers[level.level + 1];
					break;
				}
				// A zero spc_amount means the entry is at its cap, and a single fixed sprite
				// replaces the two numbers.
				if(spc_amount > 0)
				{
					int extraX = 0;
					int extraY = 0;
					int extraW = 0;
					drawSpriteRow(g , arrowIcons, listX - currentCounter + 12 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - currentCounter / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4 + 3, 0);
					drawNumber(spc_amount , g , 0xc , listX - currentCounter + 15 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - currentCounter / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4 + 5, 0);
					Resource.drawById(g, (short) 0x001a, (listX - currentCounter) + 15 + 15 + Resource.findSprite(itemIds[3]).getWidth(), (listY + row * itemHeight - currentCounter / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4 + 5) - 2, 0);
					drawSpriteRow(g , arrowIcons, listX - currentCounter + 12 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - currentCounter / 3 + scrollPixels + Resource.findSprite(473).getHeight() * 3 / 5 + 3, 0);
					drawNumber(icon_amount , g , 0xc , listX - currentCounter + 15 + Resource.findSprite(itemIds[3]).getWidth(), listY + row * itemHeight - currentCounter / 3 + scrollPixels + Resource.findSprite(473).getHeight() * 3 / 5 + 5, 0);
				} else
				{
					Resource.drawById(g, (short) 0x034c, (listX - currentCounter) + 22, (listY + row * itemHeight - currentCounter / 3 + scrollPixels + Resource.findSprite(473).getHeight() / 4) + 4, 0);
				}
			}else{
				if(flags2 == 1)
				{
					// Walks the unit table in order until it reaches the entry for this row, draws
					// that unit's sprites and its height, width and speed, then breaks. The loop
					// leaves currentUnit pointing at that unit.
					Enumeration units = cardTable.humans.elements();
					int unitIndex = 0;
					int drawnCount = 0;
					while(units.hasMoreElements()) 
					{
						currentUnit = (Actor)units.nextElement();
						if(unitIndex == scrollOffset2 + row)
						{
							int nameOffset = ((Resource.findSprite(itemIcon).getWidth() * 2) / 3 - Resource.findSprite(currentUnit.anchor).getWidth()) / 2;
							Resource.drawById(g, currentUnit.depth, (listX + 12) - currentCounter, (listY + 12 + scrollPixels) + row * itemHeight - currentCounter / 3, 0);										
							Resource.drawById(g, currentUnit.anchor, (listX + Resource.findSprite(itemIcon).getWidth() / 3 + nameOffset) - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() / 7 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							Resource.drawById(g, (short) 0x0336, (listX + Resource.findSprite(itemIcon).getWidth() / 3 + 8) - currentCounter, (listY + Resource.findSprite(itemIcon).getHeight() / 3 + scrollPixels + row * itemHeight - currentCounter / 3), 0);
							drawSpriteRow(g , arrowIcons, (listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 10) - currentCounter, (listY + Resource.findSprite(itemIcon).getHeight() / 3 + scrollPixels + row * itemHeight) - currentCounter / 3, 0);
							drawNumber(currentUnit.height , g , 0xc , listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 20 - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() / 3 + 3 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							Resource.drawById(g, (short) 0x0029, listX + Resource.findSprite(itemIcon).getWidth() / 3 + 8 - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() / 2 + 3 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							drawSpriteRow(g , arrowIcons, listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 10 - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() / 2 + 3 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							drawNumber(currentUnit.width , g , 0xc , (listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 20) - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() / 2 + 6 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							Resource.drawById(g, (short) 0x034d, listX + Resource.findSprite(itemIcon).getWidth() / 3 + 8 - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() * 2 / 3 + 6 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							drawSpriteRow(g , arrowIcons, listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 10 - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() * 2 / 3 + 6 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							drawNumber(currentUnit.speed , g , 0xc , (listX + Resource.findSprite(41).getWidth() + Resource.findSprite(itemIcon).getWidth() / 3 + 20) - currentCounter, listY + Resource.findSprite(itemIcon).getHeight() * 2 / 3 + 9 + scrollPixels + row * itemHeight - currentCounter / 3, 0);
							// A flipped unit gets the effectIds[1] badge and skips the dirX check;
							// otherwise the effectIds[0] badge shows when dirX exceeds
							// cursorDelta.
							if(currentUnit.flipped)
							{
								Resource.drawById(g, (short) effectIds[1], (listX + Resource.findSprite(itemIcon).getWidth() / 8) - currentCounter, (listY + row * itemHeight + scrollPixels - currentCounter / 3) + 5, 0);
								break;
							}
							if(currentUnit.dirX > cursorDelta)
							{
								Resource.drawById(g, (short) effectIds[0], (listX + Resource.findSprite(itemIcon).getWidth() / 8) - currentCounter, (listY + row * itemHeight + scrollPixels - currentCounter / 3) + 5, 0);
							}
							break;
						}
						unitIndex++;
					}
				}else{
					// Entries use the animIds sprite centered across twice the width of sprite
					// 473, with the matching bonusIds value printed beside the arrows.
					if(flags2 == 2)
					{
						int centerOffset = (2 * Resource.findSprite(473).getWidth() - Resource.findSprite(animIds[scrollOffset2 + row]).getWidth()) / 2;
						Resource.drawById(g, (short) animIds[scrollOffset2 + row], (listX - currentCounter) + centerOffset, (listY + scrollPixels + row * itemHeight - currentCounter / 3) + Resource.findSprite(473).getHeight() / 4, 0);
						Resource.drawById(g, (short) 0x002d, listX - currentCounter + 10, listY + row * itemHeight + scrollPixels - currentCounter / 3 + 
								Resource.findSprite(473).getHeight() * 3 / 5, 0);
						drawSpriteRow(g , arrowIcons, listX + Resource.findSprite(45).getWidth() - currentCounter + 10, listY + row * itemHeight + scrollPixels - currentCounter / 3 + 
								Resource.findSprite(473).getHeight() * 3 / 5, 0);
						drawNumber(bonusIds[scrollOffset2 + row] , g , 0xc , (listX + Resource.findSprite(45).getWidth() - currentCounter + 10) + 3, listY + row * itemHeight + scrollPixels - currentCounter / 3 + 
								Resource.findSprite(473).getHeight() * 3 / 5 + 2, 0);
						// Entries 2 and 3 carry an effectIds[0] badge while level.level is below 1
						// and 2 respectively.
						if(scrollOffset2 + row == 2 && level.level < 1)
						{
							Resource.drawById(g, (short) effectIds[0], (listX - currentCounter) + 50, (listY + row * itemHeight + scrollPixels - currentCounter / 3) + 5, 0);
						}
						if(scrollOffset2 + row == 3 && level.level < 2)
						{
							Resource.drawById(g, (short) effectIds[0], (listX - currentCounter) + 50, (listY + row * itemHeight + scrollPixels - currentCounter / 3) + 5, 0);
						}
					} else if(flags2 == 3)
					{
						// Entry 4 shows only its centered sprite; the others show a sprite, a 6 by
						// 9 region cut from sprite 79's image, and their levelCounts value.
						if(scrollOffset2 + row != 4)
						{
							Resource.drawById(g, (short) bonusIds2[scrollOffset2 + row], (listX - currentCounter) + 10, (listY + scrollPixels + row * itemHeight - currentCounter / 3) + Resource.findSprite(473).getHeight() / 5, 0);
							Resource.drawRegion(g,Resource.findSprite(79).getImage(), 66 , 0 , 6 , 9 , 0, (listX - currentCounter) + 18 + Resource.findSprite(bonusIds2[scrollOffset2 + row]).getWidth() , (listY + scrollPixels + row * itemHeight - currentCounter / 3) + Resource.findSprite(473).getHeight() / 5 + 3, 0);
							drawNumber(levelCounts[scrollOffset2 + row], g , 79 , (listX - currentCounter) + 28 + Resource.findSprite(bonusIds2[scrollOffset2 + row]).getWidth(), (listY + scrollPixels + row * itemHeight - currentCounter / 3) + Resource.findSprite(473).getHeight() / 5 + 3, 0);						
						}else
						{
							int centerOffset = (2 * Resource.findSprite(473).getWidth() - Resource.findSprite(bonusIds2[4]).getWidth()) / 2;
							Resource.drawById(g, (short) bonusIds2[scrollOffset2 + row], (listX - currentCounter) + centerOffset, (listY + scrollPixels + row * itemHeight - currentCounter / 3) + Resource.findSprite(473).getHeight() / 5, 0);
						}
						Resource.drawById(g, (short) backdropIds[scrollOffset2 + row], (listX - currentCounter) + 10, (listY + scrollPixels + row * itemHeight - currentCounter / 3) + Resource.findSprite(473).getHeight() / 2 + 3, 0);
					}
				}
			} 			
		}
		// Restoring the saved clip lets the dividers, softkeys and footer draw across the whole
		// screen.
		g.setClip(clip_x,clip_y,clip_width,clip_height);

		Resource.drawById(g, (short) 70, dividerX, dividerTopY, 0);

		Resource.drawById(g, (short) 70, dividerX, dividerBottomY, 1);

		// buttonX centers sprite 202 within the width of sprite 196, and buttonY places it half of
		// sprite 231's height above that bar.
		int buttonX = (Resource.findSprite(196).getWidth() - Resource.findSprite(202).getWidth()) / 2;
		int buttonY = ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(196).getHeight()
				- Resource.findSprite(231).getHeight() / 2;
		int softkeyX = ImageUtil.Canvas_Graphics_SCREEN_WIDTH
				- (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;

		Resource.drawById(g, (short) 0x00c4, ImageUtil.Canvas_Graphics_SCREEN_WIDTH
				- Resource.findSprite(196).getWidth(), ImageUtil.Canvas_Graphics_SCREEN_HEIGHT
				- Resource.findSprite(196).getHeight(), 2);

		Resource.drawById(g, (short) 0x00c8, softkeyX, buttonY, 0);

		Resource.drawById(g, (short) 0x00c4, 0, ImageUtil.Canvas_Graphics_SCREEN_HEIGHT
				- Resource.findSprite(196).getHeight(), 0);

		// On the slot-count list the action button depends on the selected slot. Slots 2 and 3
		// with stock show one sprite, and slot 4 shows one of two sprites chosen by extraMode.
		// Slots 0 and 1 with fewer than 9 show sprite 0x044e, and an empty slot always shows
		// 0x044e.
		if (flags2 == 3){
			if(levelCounts[currentSlot] > 0)
			{
				if(currentSlot == 3 || currentSlot == 2)
				{
					Resource.drawById(g, (short) 0x044f, buttonX, buttonY, 0);
				}
				if(currentSlot == 4)
				{
					if(extraMode)
					{
						Resource.drawById(g, (short) 0x0461, buttonX, buttonY, 0);
					}else
					{
						Resource.drawById(g, (short) 0x0462, buttonX, buttonY, 0);
					}
				}else if((currentSlot == 0 || currentSlot == 1) && levelCounts[currentSlot] < 9)
				{
					Resource.drawById(g, (short) 0x044e, buttonX, buttonY, 0);
				}
			}else if((levelCounts[currentSlot] <= 0))
			{
				// Reached for any slot whose count is zero or negative.
				Resource.drawById(g, (short) 0x044e, buttonX, buttonY, 0);
			}
		}else
		{
			Resource.drawById(g, (short) 0x00ca, buttonX, buttonY, 0);
		}

		int footerLeft = 0;
		// The footer row starts just right of sprite 464's width, and the coin number is drawn 15
		// pixels past it.
		int coinX = Resource.findSprite(464).getWidth() + 3;
		int footerRight = 0;
		drawSpriteRow(g , footerIds, coinX, 0 , 6);
		Resource.drawById(g, (short) 0x01d0, 0, 0, 0);
		drawNumber(coinCount , g , 0x017c , coinX + 15, 5, 0);
	}

	/**
	 * Records the popup state and sets the touch zones around the popup box, which is centered
	 * using the sizes of sprites 202 and 16.
	 */
	private void enterState(byte state)
	{
		menuState = state;
		setZones(-1 , -1 , (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(202).getWidth()) / 2, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(16).getHeight()) / 2 , -1 , -1 ,Resource.findSprite(16).getWidth() , Resource.findSprite(16).getHeight());
	}
	
	/**
	 * Handles the popup. A touch goes through the zones set by enterState, and the select key
	 * (65536) closes it. After a purchase popup (state 4) it returns to screen 21 with a fresh
	 * selection; otherwise it goes to 18, or, in one level and slot case, to a dialog.
	 */
	private void updateMenu() 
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
				resetSelection();
			} else
			{
				GameScreen.screenState = 18;
				// Only state 0 with level.level equal to 1 and slot 4 selected turns the plain
				// close into dialog 990.
				if(menuState == 0 && level.level == 1 && currentSlot == 4)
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
	private void paintMenu(Graphics g)
	{
		if(menuState == 4)
		{
			drawMenu(g);
		}else
		{
			paintItemList(g);
		}
		// boxY centers sprite 16 vertically; the sprite drawn 5 pixels right and down of the box
		// is painted before the box itself.
		int boxY = (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(16).getHeight()) / 2;
		Resource.drawById(g, (short) 1119, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(16).getWidth()) / 2 + 5, boxY + 5, 0);
		Resource.drawById(g, (short) 0x0010, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(16).getWidth()) / 2, boxY, 0);
		Resource.drawById(g, (short) 0x004e, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(78).getWidth()) / 2, boxY + 5, 0);
		if(menuState == 0)
		{
			Resource.drawById(g, (short) 0x001b, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(27).getWidth()) / 2, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(27).getHeight()) / 2, 0);
		} else if(menuState == 1)
		{
			Resource.drawById(g, (short) 0x034b, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(843).getWidth()) / 2, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(843).getHeight()) / 2, 0);
		} else if(menuState == 2)
		{
			Resource.drawById(g, (short) 0x0328, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(808).getWidth()) / 2, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(808).getHeight()) / 2, 0);
		} else if(menuState == 3)
		{
			Resource.drawById(g, (short) 0x0328, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(808).getWidth()) / 2, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(808).getHeight()) / 2, 0);
		} else if(menuState == 4)
		{
			Resource.drawById(g, (short) 0x0050, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(80).getWidth()) / 2, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - Resource.findSprite(80).getHeight()) / 2, 0);
		}
		Resource.drawById(g, (short) 0x00ca, (ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(202).getWidth()) / 2, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT + Resource.findSprite(16).getHeight()) / 2 - Resource.findSprite(202).getHeight() - 3, 0);
	}

	/**
	 * Returns the list to its top with no animation running. It must run after drawOrder changes,
	 * because rowCount is copied from it here.
	 */
	private void resetSelection()
	{
		scrollingUp = false;
		scrollingDown = false;
		canScrollDown = false;
		canScrollUp = false;
		animFrame = 0;
		currentSlot = 0;
		selectedRow = 0;
		scrollOffset2 = 0;
		scrollPixels = 0;
		visibleRows = 3;
		// rowCount is a byte, so more than 127 offers would wrap.
		rowCount =  (byte)drawOrder.size();
		exiting = false;			
	}
	/**
	 * Shop input for one frame. Touches become key bits, then keys are handled: select buys, back
	 * leaves, up and down move the cursor or start a slide. Moves are ignored while any animation
	 * runs.
	 */
	private void updateShop()
	{
		if (MainCanvas.isTouchFlag((byte) 1))
		{
			int touchId = 0;
			int x = 0;
			int y = 0;
			// rowsTop and rowsBottom bound the list rows vertically, using sprite 43 as the row
			// height.
			int rowsTop = (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - 2 * Resource
					.findSprite(56).getHeight()) / 2
					+ Resource.findSprite(61).getHeight() + 8;
			int rowsBottom = (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - 2 * Resource
					.findSprite(56).getHeight()) / 2
					+ Resource.findSprite(61).getHeight()
					+ 8
					+ visibleRows * Resource.findSprite(43).getHeight();
			// The gap between the list bottom and bottomMargin sets the height of both touch
			// bands.
			int marginHeight = ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - bottomMargin - rowsBottom;
			// Two full-width bands of that height, one ending at the list top and one starting at
			// the list bottom, are mapped to ids 2 and 3, which the down-key checks below accept.
			applyRegionInput(new int[][] {
					new int[] { 2, 0, rowsTop - marginHeight }, new int[] { 3, 0, rowsBottom } },
					ImageUtil.Canvas_Graphics_SCREEN_WIDTH , marginHeight);
			int selectedId;
			// touching the selected row acts like the select key
			if((selectedId = gridIndexAt((ImageUtil.Canvas_Graphics_SCREEN_WIDTH - Resource.findSprite(43).getWidth()) / 2
					, (ImageUtil.Canvas_Graphics_SCREEN_HEIGHT - 2 * Resource.findSprite(56).getHeight()) / 2
					+ (3 * Resource.findSprite(61).getHeight()) / 2 + 9
					, Resource.findSprite(43).getWidth()
					, Resource.findSprite(43).getHeight()
					, 1
					, visibleRows
					, visibleRows
					, 1
			)) == selectedRow)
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
		// Only the first offer (currentSlot 0) is bought; pressing select elsewhere does nothing.
		if (MainCanvas.consumeKey(131072) || MainCanvas.consumeKey(65536))
		{
			// only the first offer can be bought; the first press asks for confirmation
			if(currentSlot != 0)
			{
				return;
			}
			// The bought entry is read before any removal, because removing it shifts the later
			// offers down.
			currentItem = (Attributes)drawOrder.elementAt(currentSlot);
			if(!exiting)
			{
				// The first press only opens a confirmation dialog showing the item's flags and
				// its gold reward, cy times one more than getCounter(costs[1]); e.g. cy 50 and a
				// counter of 2 give 150.
				showDialogFull(4, 21, (short)0x0452, (short)0x0451, currentItem.flags, currentItem.cy * (getCounter(costs[1]) + 1));
				GameScreen.screenState = 25;
				exiting = true;
				
			}else if(coinCount >= currentItem.count)
			{
				// The price taken is the item's count, and gold grows by the same amount shown in
				// the dialog.
				coinCount -= currentItem.count;
				gold += currentItem.cy * (getCounter(costs[1]) + 1);
				exiting = false;
				// The entry leaves the offer list and goes into cache2, then the popup state 4 is
				// entered and the selection reset so rowCount matches the shorter list.
				drawOrder.removeElementAt(currentSlot);
				cache2.put(new Short(currentItem.minX), currentItem);
				enterState((byte)4);
				GameScreen.screenState = 20;
				resetSelection();
			}else
			{
				// Not enough coins: the confirmation is cancelled and a message dialog is shown
				// instead.
				exiting = false;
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
				}else if(selectedRow == 1 && scrollOffset2 > 0)
				{
					currentSlot--;
					scrollingUp = true;
				}else if(selectedRow == 1 && scrollOffset2 == 0)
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
			} else if(selectedRow == 1 && (rowCount - scrollOffset2 - visibleRows) > 0)
			{
				// The slide keeps selectedRow at 1 and updateScroll2 raises scrollOffset2 when it
				// finishes, so currentSlot stays equal to their sum.
				currentSlot++;
				scrollingDown = true;
			}else if((rowCount - scrollOffset2 - visibleRows) <= 0 && currentSlot < rowCount - 1)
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
	 * (sprite 43's height) has passed, then commits the new scrollOffset2. A cursor move advances
	 * animFrame until it reaches 10.
	 */
	private void updateScroll2()
	{
		int spacing_cursor = 6;

		if(scrollingUp)
		{
			// For example, with a row height of 30, five ticks take scrollPixels through 6, 12,
			// 18, 24 and 30, and then it resets to 0.
			scrollPixels += spacing_cursor;
			if(scrollPixels >= Resource.findSprite(43).getHeight())
			{
				scrollPixels = 0;
				scrollingUp = false;
				// The offset changes only after the slide, so paintItemList draws from the old
				// offset shifted by scrollPixels during the slide.
				scrollOffset2--;
			}
		}

		if(scrollingDown)
		{
			scrollPixels -= spacing_cursor;
			if(scrollPixels <= -Resource.findSprite(43).getHeight())
			{
				scrollPixels = 0;
				scrollingDown = false;
				scrollOffset2++;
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
}
