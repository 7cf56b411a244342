/*
 * Runs a unit-management screen with two modes: a scrolling list of units (mode 0) and a
 * four-entry action menu for the selected unit (mode 1). handleInput2 turns touch and key input
 * into list or menu navigation. When an action is confirmed, it either removes a unit or moves it
 * into another row, then re-packs the row the unit left. handleInput3 advances the scroll and
 * highlight animations one step per frame. The static list indices and animation flags are shared
 * by both methods: navigation stays locked while any flag is set, so handleInput3 must keep
 * running each frame for input to work again.
 */
package unnamed;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class GameScreen extends Scene {

	/**
	 * Set to 10 when the list is left and to 25 whenever a dialog is shown.
	 */
	public static int screenState;

	public int counter;

	/**
	 * Vertical grid origin: when a tile index is computed, it is subtracted from position[1]
	 * before dividing by Grid.cellHeight.
	 */
	public static short state = 0;
	/**
	 * Horizontal grid origin, subtracted from position[0] before dividing by Grid.cellWidth.
	 */
	public static short bgY = 0;

	public static Font font;

	public int focusIndex = -1;

	/**
	 * Sprite ids whose sizes lay out the action menu; the height of the first one plus 5 is the
	 * pitch between menu entries.
	 */
	public static final short[] buttonIds = { 240, 241 };

	public long startTime;

	public static final short[] menuIds = { 134, 135, 136, 137, 138, 139, 167, 168,
			220 };

	public static final short[] bannerIds;

	/**
	 * level.level limits which rows a unit may be moved into, and level.layers, indexed by a
	 * unit's state minus one, feeds findPath.
	 */
	public LevelTable level;
	/**
	 * The Actor2 found in activeEnemies through a unit's extra id when that unit is removed or
	 * moved.
	 */
	public Actor2 activeUnit;
	/**
	 * Holds the unit being removed or moved for one confirmation only; it is always null again
	 * before the switch ends normally.
	 */
	public Actor currentUnit;

	public int cursorOffset = 0;
	public int scrollY = 0;

	public static int cursorDelta;
	/**
	 * Lowered by 3 times a unit's speed when the unit is removed; for example, speed 2 costs 6.
	 * Moving a unit between rows does not change it.
	 */
	public static int coinCount;

	/**
	 * The units shown in the list, indexed by currentSlot; rowCount is reset to its size after
	 * each removal.
	 */
	public Vector activeObjects = new Vector();
	/**
	 * Units of type 1, placed by blockTableD; removal is refused when only one is left.
	 */
	public Vector reserveUnits = new Vector();
	/**
	 * Type 0 units whose state is 1, placed by blockTableA and holding at most 5 when a unit is
	 * moved in; effects2 and blocks do the same for states 2 and 3, with blockTableB and
	 * blockTableC and limits of 3 and 2.
	 */
	public Vector deckA = new Vector();
	public Vector effects2 = new Vector();
	public Vector blocks = new Vector();
	/**
	 * Points at whichever of the three state rows is being re-packed.
	 */
	public static Vector activeRow;

	public Hashtable activeEnemies = new Hashtable();
	/**
	 * Keeps each copied extra triple, keyed by its first value as a Short.
	 */
	public Hashtable cache = new Hashtable();
	/**
	 * Non-null only while an extra triple is being applied to its Actor2.
	 */
	public int[] pendingEvent = null;
	/**
	 * Collects the grid offsets of removed type 1 units.
	 */
	public Vector freedSlots = new Vector();

	/**
	 * Replaced by a new array for every freed slot, so entries already added to freedSlots are
	 * never overwritten.
	 */
	public short[] cursorPos = { -1, -1 };
	public short[][] activeLayout;

	/**
	 * Position tables indexed by a unit's dirY; each entry has x at [0] and y at [1].
	 */
	public static final short[][] blockTableA;
	public static final short[][] blockTableB;
	public static final short[][] blockTableC;
	public static final short[][] blockTableD;

	/**
	 * currentSlot is the activeObjects index of the selection and selectedRow its row on screen;
	 * scrollOffset2 is the index of the first visible entry.
	 */
	public static byte currentSlot, selectedRow;
	public static byte scrollOffset2;
	public static byte rowCount, visibleRows;
	/**
	 * scrollPixels is the pixel offset of a scroll in progress; animFrame counts the short
	 * highlight animation.
	 */
	public static short scrollPixels, animFrame;
	/**
	 * canScrollUp and canScrollDown start the highlight animation when the selection moves without
	 * scrolling; scrollingUp and scrollingDown start a one-row scroll. handleInput3 clears all
	 * four.
	 */
	public static boolean canScrollDown, canScrollUp, scrollingUp, scrollingDown;

	public byte mode;

	/**
	 * Menu entry under the cursor: 0 removes the unit, and 1 to 3 move it into the row of that
	 * state.
	 */
	public byte cursorPos2;

	/**
	 * The selected unit's current state; the menu skips that entry, so a unit is not offered its
	 * own row.
	 */
	public byte excludedPos;

	/**
	 * Type of the selected unit; keys move through the menu only when this is 0.
	 */
	public byte pieceType;

	/**
	 * The first confirm on entry 0 only shows a confirmation dialog and sets this; the next
	 * confirm performs the removal.
	 */
	public boolean actionSent;

	/**
	 * Created the first time the menu opens and reused after that.
	 */
	public Sprite cursor;

	public int bottomMargin;


	/**
	 * Handles one frame of input. Touch is first turned into menu or list changes, or into the
	 * pressed bit 0x10000, which equals key 65536. The key checks then consume that bit the same
	 * way as a real key press, which is why touch handling must come first.
	 */
	private void handleInput2() {
		if (MainCanvas.isTouchFlag((byte) 0x1))
		{

			if (this.mode == 0)
			{
				// vertical extent of the visible list rows
				int listTop = (ImageUtil.screenHeight - Resource.findSprite(56).getHeight() * 2) / 2 + Resource.findSprite(61).getHeight() + 8;
				// listTop and listBottom enclose the visible rows; bottomGap is the space left
				// between listBottom and the bottom margin.
				int listBottom = (ImageUtil.screenHeight - Resource.findSprite(56).getHeight() * 2) / 2 + Resource.findSprite(61).getHeight() + 8
						+ this.visibleRows * Resource.findSprite(846).getHeight();
				int bottomGap = ImageUtil.screenHeight - this.bottomMargin - listBottom;
				// Registers two full-width strips of height bottomGap, one ending at listTop and
				// one starting at listBottom.
				setTouchRegions(new int[][] { { 2, 0, listTop - bottomGap }, { 3, 0, listBottom } }, ImageUtil.screenWidth, bottomGap);
				// Tapping the row that is already selected confirms it, the same as pressing key
				// 65536.
				if (gridIndexAt(
					(ImageUtil.screenWidth - Resource.findSprite(846).getWidth()) / 2,
					(ImageUtil.screenHeight - Resource.findSprite(56).getHeight() * 2) / 2 + 3 * Resource.findSprite(61).getHeight() / 2 + 9,
					Resource.findSprite(846).getWidth(),
					Resource.findSprite(846).getHeight(),
					1, this.visibleRows, this.visibleRows, 1) == this.selectedRow)
				{
					MainCanvas.pressedKeys |= 0x10000;
				}
			}
			else
			{
				// Hit-tests the menu entries, each one pitch tall; -1 means no entry was hit.
				int menuHuh = gridIndexAt(
					(ImageUtil.screenWidth - Resource.findSprite(buttonIds[0]).getWidth() * 2 - Resource.findSprite(buttonIds[1]).getWidth() * 8) / 2,
					(ImageUtil.screenHeight - (Resource.findSprite(buttonIds[0]).getHeight() + 5) * 3) / 2,
					Resource.findSprite(buttonIds[0]).getWidth() * 2 + Resource.findSprite(buttonIds[1]).getWidth() * 8,
					Resource.findSprite(buttonIds[0]).getHeight() + 5,
					1, this.visibleRows, this.visibleRows, 1);
				if (menuHuh >= 0) {
					this.cursor.y = (ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8 + menuHuh * (Resource.findSprite(buttonIds[0]).getHeight() + 5);
				}
				// the row the unit already occupies is skipped in the menu
				if (menuHuh >= this.excludedPos)
					menuHuh++;
				// Tapping the highlighted entry confirms it; tapping another entry only moves the
				// highlight. For example, with excludedPos 1, a tap on the second visible entry
				// gives index 2.
				if (menuHuh == this.cursorPos2)
				{
					MainCanvas.pressedKeys |= 0x10000;
				}
				else if (menuHuh != -1)
				{
					this.cursorPos2 = (byte) menuHuh;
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
				this.excludedPos = 0;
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
						&& (!this.canScrollDown) && (!this.scrollingDown) && (!this.scrollingUp) && (!this.canScrollUp))
				{
					if (this.mode == 0)
					{
						// Moving to a later entry: row 0 moves the highlight to row 1; row 1
						// scrolls while entries remain below the window; once the end is visible,
						// the highlight moves down to the last entry. For example, with 6 entries
						// and 4 visible rows, two scrolls bring the offset to 2 (6-2-4=0), and
						// then the highlight moves down to currentSlot 5.
						if ((this.selectedRow < 1) && (this.rowCount > 1))
						{
							this.selectedRow += 1;
							this.currentSlot += 1;
							this.canScrollUp = true;
						}
						else if ((this.selectedRow == 1) && 
							(this.rowCount - this.scrollOffset2 - this.visibleRows > 0))
						{
							this.currentSlot = ((byte)(this.currentSlot + 1));
							this.scrollingDown = true;
						}
						else if ((this.rowCount - this.scrollOffset2 - this.visibleRows <= 0) && 
							(this.currentSlot < this.rowCount - 1))
						{
							this.selectedRow = ((byte)(this.selectedRow + 1));
							this.currentSlot = ((byte)(this.currentSlot + 1));
							this.canScrollUp = true;
						}
					}
					else if ((this.mode == 1) && (this.pieceType == 0))
					{
						// Menu entries wrap from 3 to 0. Landing on the excluded entry skips one
						// more, and a skip past 3 wraps to 0 again.
						if (this.cursorPos2 == 3)
						{
							this.cursorPos2 = 0;
							this.cursor.y = ((ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8);
						}
						else
						{
							this.cursorPos2 = ((byte)(this.cursorPos2 + 1));
							this.cursor.y += Resource.findSprite(buttonIds[0]).getHeight() + 5;
						}
						if (this.cursorPos2 == this.excludedPos)
						{
							this.cursorPos2 = ((byte)(this.cursorPos2 + 1));
							if (this.cursorPos2 == 4)
							{
								this.cursorPos2 = 0;
								this.cursor.y = ((ImageUtil.screenHeight - Resource.findSprite(buttonIds[0]).getHeight() * 2) / 2 - 8);
							}
						}
					}
				}
			}
			else if ((!this.canScrollDown) && (!this.scrollingDown) && (!this.scrollingUp) && (!this.canScrollUp))
			{
				// Moving to an earlier entry: the highlight moves up while it is below row 1; at
				// row 1 the list scrolls back while scrollOffset2 is above 0; only at offset 0
				// does the highlight reach row 0.
				if (this.mode == 0)
				{
					if (this.selectedRow > 1)
					{
						this.selectedRow = ((byte)(this.selectedRow - 1));
						this.currentSlot = ((byte)(this.currentSlot - 1));
						this.canScrollDown = true;
					}
					else if ((this.selectedRow == 1) && (this.scrollOffset2 > 0))
					{
						this.currentSlot = ((byte)(this.currentSlot - 1));
						this.scrollingUp = true;
					}
					else if ((this.selectedRow == 1) && (this.scrollOffset2 == 0))
					{
						this.selectedRow = ((byte)(this.selectedRow - 1));
						this.currentSlot = ((byte)(this.currentSlot - 1));
						this.canScrollDown = true;
					}
				}
				else if ((this.mode == 1) && (this.pieceType == 0))
				{
					// Menu entries wrap from 0 to 3, and landing on the excluded entry steps back
					// one more.
					if (this.cursorPos2 == 0)
					{
						this.cursorPos2 = 3;
						this.cursor.y += 2 * (Resource.findSprite(buttonIds[0]).getHeight() + 5);
					}
					else
					{
						this.cursorPos2 = ((byte)(this.cursorPos2 - 1));
						this.cursor.y -= Resource.findSprite(buttonIds[0]).getHeight() + 5;
					}
					if (this.cursorPos2 == this.excludedPos)
					{
						this.cursorPos2 = ((byte)(this.cursorPos2 - 1));
					}
				}
			}
		}
		else if (this.mode == 0)
		{
			// Confirm in the list opens the menu for the unit at currentSlot, remembering its row
			// as the excluded entry and its type.
			this.mode = 1;
			this.excludedPos = ((Actor)this.activeObjects.elementAt(this.currentSlot)).state;
			this.pieceType = ((Actor)this.activeObjects.elementAt(this.currentSlot)).type;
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
			if ((this.cursorPos2 == 0) && (!this.actionSent))
			{
				screenState = 25;
				showDialog(1, 23, (short) 987);
				this.actionSent = true;
			}
			else
			{
				switch (this.cursorPos2)
				{
				case 0:
					// remove the selected unit and close the gap in its row
					this.currentUnit = ((Actor)this.activeObjects.elementAt(this.currentSlot));
					if (this.currentUnit.type == 0)
					{
						if (this.currentUnit.state == 1)
						{
							// Refuses to remove the only type 0 unit left across all three rows;
							// dialog 985 is shown and the switch ends.
							if ((this.deckA.size() == 1) && (this.effects2.size() == 0) && (this.blocks.size() == 0))
							{
								screenState = 25;
								showDialog(1, 23, (short) 985);
								break;
							}
							this.currentUnit.flipped = false;
							this.deckA.removeElement(this.currentUnit);
							activeRow = this.deckA;
							this.activeLayout = blockTableA;
						}
						else if (this.currentUnit.state == 2)
						{
							if ((this.deckA.size() == 0) && (this.effects2.size() == 1) && (this.blocks.size() == 0))
							{
								screenState = 25;
								showDialog(1, 23, (short) 985);
								break;
							}
							this.currentUnit.flipped = false;
							this.effects2.removeElement(this.currentUnit);
							activeRow = this.effects2;
							this.activeLayout = blockTableB;
						}
						else if (this.currentUnit.state == 3)
						{
							if ((this.deckA.size() == 0) && (this.effects2.size() == 0) && (this.blocks.size() == 1))
							{
								screenState = 25;
								showDialog(1, 23, (short) 985);
								break;
							}
							this.currentUnit.flipped = false;
							this.blocks.removeElement(this.currentUnit);
							activeRow = this.blocks;
							this.activeLayout = blockTableC;
						}
	
						// Re-packs the row. Each unit keeps dirY equal to its index in the row, so
						// after removal the loop starts at the removed unit's dirY, which is now
						// the index of its first follower. Each follower takes the layout slot one
						// lower: in a row of 3, removing dirY 1 moves the old dirY 2 unit to dirY
						// 1 and activeLayout[1].
						for (int j = this.currentUnit.dirY; j < activeRow.size(); j++)
						{
							((Actor)activeRow.elementAt(j)).dirY = ((byte)(((Actor)activeRow.elementAt(j)).dirY - 1));
	
							((Actor)activeRow.elementAt(j)).position = this.activeLayout[((Actor)activeRow.elementAt(j)).dirY];
							// A unit whose body tile equals its slot tile is snapped straight to
							// the new slot and loses its queued events. Otherwise only its target
							// tile changes, and its path is rebuilt when the last queued event's
							// [1] value matches the new tile. A tile is
							// (y-state)/cellHeight*columns + (x-bgY)/cellWidth; for example,
							// 64/32*10 + 48/16 = 23.
							if (((Actor)activeRow.elementAt(j)).body.depthIndex == ((Actor)activeRow.elementAt(j)).tileIndex)
							{
								((Actor)activeRow.elementAt(j)).body.x = ((Actor)activeRow.elementAt(j)).position[0];
								((Actor)activeRow.elementAt(j)).body.y = ((Actor)activeRow.elementAt(j)).position[1];
	
								((Actor)activeRow.elementAt(j)).events.removeAllElements();
	
								((Actor)activeRow.elementAt(j)).tileIndex = ((short)((((Actor)activeRow.elementAt(j)).position[1] - state) / Grid.cellHeight * Grid.columns + (((Actor)activeRow.elementAt(j)).position[0] - bgY) / Grid.cellWidth));
							}
							else
							{
								((Actor)activeRow.elementAt(j)).tileIndex = ((short)((((Actor)activeRow.elementAt(j)).position[1] - state) / Grid.cellHeight * Grid.columns + (((Actor)activeRow.elementAt(j)).position[0] - bgY) / Grid.cellWidth));
	
								if (!((Actor)activeRow.elementAt(j)).events.isEmpty())
								{
									int k = ((int[])((Actor)activeRow.elementAt(j)).events.lastElement())[1];
	
									if (k == ((Actor)activeRow.elementAt(j)).tileIndex)
									{
										((Actor)activeRow.elementAt(j)).events = findPath(((Actor)activeRow.elementAt(j)).body.depthIndex, ((Actor)activeRow.elementAt(j)).tileIndex, ((Actor)activeRow.elementAt(j)).events, 
											this.level.layers[((Actor)activeRow.elementAt(j)).state - 1]);
									}
								}
							}
						}
	
						// Deducts the removal cost from coinCount; removal also detaches the
						// unit's path, extra, offsets and body.
						this.coinCount -= 3 * this.currentUnit.speed;
	
						this.activeObjects.removeElement(this.currentUnit);
						this.currentUnit.path = null;
						if (this.currentUnit.extra != null)
						{
							// Copies the extra triple and caches it. Element [0] finds the Actor2;
							// [1] equal to 2 gives rank 3, and [1] equal to 1 gives rank 1 with
							// label anchor 3 and sequence 3.
							this.pendingEvent = new int[] { this.currentUnit.extra[0], this.currentUnit.extra[1], this.currentUnit.extra[2] };
	
							// Builds the Short key by parsing the int's text, so a value outside
							// the short range throws NumberFormatException.
							this.cache.put(new Short(Short.parseShort(this.currentUnit.extra[0] + "")), 
								this.pendingEvent);
							if (this.pendingEvent[1] == 2)
							{
								this.activeUnit = ((Actor2)this.activeEnemies.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
								this.activeUnit.rank = 3;
							}
							else if (this.pendingEvent[1] == 1)
							{
								this.activeUnit = ((Actor2)this.activeEnemies.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
								this.activeUnit.rank = 1;
								this.activeUnit.labelFigure.anchor = 3;
								this.activeUnit.labelFigure.playSequence(3, -1);
							}
							this.pendingEvent = null;
							this.currentUnit.extra = null;
						}
						this.currentUnit.offsets = null;
						this.currentUnit.body.animation.update();
						this.currentUnit.body = null;
						this.currentUnit = null;
						this.rowCount = ((byte)this.activeObjects.size());
					}
					else if (this.currentUnit.type == 1)
					{
						// Removal is refused when only one reserve unit is left.
						if (this.reserveUnits.size() == 1)
						{
							screenState = 25;
							showDialog(1, 23, (short) 985);
							break;
						}
						this.currentUnit.flipped = false;
						this.reserveUnits.removeElement(this.currentUnit);
						// Same re-pack for the reserve row using blockTableD; createSprite is
						// called again after each position change.
						for (int j = this.currentUnit.dirY; j < this.reserveUnits.size(); j++)
						{
							((Actor)this.reserveUnits.elementAt(j)).dirY = ((byte)(((Actor)this.reserveUnits.elementAt(j)).dirY - 1));
							((Actor)this.reserveUnits.elementAt(j)).position = blockTableD[((Actor)this.reserveUnits.elementAt(j)).dirY];
	
							((Actor)this.reserveUnits.elementAt(j)).createSprite();
						}
						this.coinCount -= 3 * this.currentUnit.speed;
	
						this.activeObjects.removeElement(this.currentUnit);
						this.currentUnit.path = null;
						this.currentUnit.extra = null;
						// The removed unit's grid offsets go into freedSlots as a fresh array.
						if (this.currentUnit.offsets != null)
						{
							this.cursorPos = new short[2];
							this.cursorPos[0] = this.currentUnit.offsets[0];
							this.cursorPos[1] = this.currentUnit.offsets[1];
							this.freedSlots.addElement(this.cursorPos);
							this.currentUnit.offsets = null;
						}
						this.currentUnit.body.animation.update();
						this.currentUnit.body = null;
						this.currentUnit = null;
						this.rowCount = ((byte)this.activeObjects.size());
					}
					break;
				case 1:
				case 2:
				case 3:
					// move the selected unit to the row picked in the menu
					if (this.level.level < this.cursorPos2 - 1)
					{
						screenState = 25;
						showDialog(1, 23, (short) 988);
						break;
					}
					this.currentUnit = ((Actor)this.activeObjects.elementAt(this.currentSlot));
					// Only type 0 units move, and a full target row ends the action with nothing
					// changed.
					if ((this.currentUnit.type != 0) || ((this.deckA.size() >= 5) && (this.cursorPos2 == 1)) || ((this.effects2.size() >= 3) && (this.cursorPos2 == 2)) || ((this.blocks.size() >= 2) && (this.cursorPos2 == 3)))
					{
						break;
					}
					// Takes the unit out of its current row and re-packs that row the same way as
					// a removal.
					if (this.currentUnit.state == 1)
					{
						this.deckA.removeElement(this.currentUnit);
	
						activeRow = this.deckA;
						this.activeLayout = blockTableA;
					}
					else if (this.currentUnit.state == 2)
					{
						this.effects2.removeElement(this.currentUnit);
	
						activeRow = this.effects2;
						this.activeLayout = blockTableB;
					}
					else if (this.currentUnit.state == 3)
					{
						this.blocks.removeElement(this.currentUnit);
	
						activeRow = this.blocks;
						this.activeLayout = blockTableC;
					}
					for (int j = this.currentUnit.dirY; j < activeRow.size(); j++)
					{
						((Actor)activeRow.elementAt(j)).dirY = ((byte)(((Actor)activeRow.elementAt(j)).dirY - 1));
	
						((Actor)activeRow.elementAt(j)).position = this.activeLayout[((Actor)activeRow.elementAt(j)).dirY];
						if (((Actor)activeRow.elementAt(j)).body.depthIndex == ((Actor)activeRow.elementAt(j)).tileIndex)
						{
							((Actor)activeRow.elementAt(j)).body.x = ((Actor)activeRow.elementAt(j)).position[0];
							((Actor)activeRow.elementAt(j)).body.y = ((Actor)activeRow.elementAt(j)).position[1];
	
							((Actor)activeRow.elementAt(j)).events.removeAllElements();
	
							((Actor)activeRow.elementAt(j)).tileIndex = ((short)((((Actor)activeRow.elementAt(j)).position[1] - state) / Grid.cellHeight * Grid.columns + (((Actor)activeRow.elementAt(j)).position[0] - bgY) / Grid.cellWidth));
						}
						else
						{
							((Actor)activeRow.elementAt(j)).tileIndex = ((short)((((Actor)activeRow.elementAt(j)).position[1] - state) / Grid.cellHeight * Grid.columns + (((Actor)activeRow.elementAt(j)).position[0] - bgY) / Grid.cellWidth));
	
							if (!((Actor)activeRow.elementAt(j)).events.isEmpty())
							{
								int k = ((int[])((Actor)activeRow.elementAt(j)).events.lastElement())[1];
	
								if (k == ((Actor)activeRow.elementAt(j)).tileIndex)
								{
									((Actor)activeRow.elementAt(j)).events = findPath(((Actor)activeRow.elementAt(j)).body.depthIndex, ((Actor)activeRow.elementAt(j)).tileIndex, ((Actor)activeRow.elementAt(j)).events, 
										this.level.layers[((Actor)activeRow.elementAt(j)).state - 1]);
								}
							}
						}
					}
					// The unit is appended to the target row with dirY set to the row's size
					// before the add, which keeps dirY equal to its index.
					if ((this.deckA.size() < 5) && (this.cursorPos2 == 1))
					{
						this.currentUnit.dirY = ((byte)this.deckA.size());
						this.currentUnit.position = blockTableA[this.deckA.size()];
	
						this.currentUnit.moveTo(0, -1);
						this.currentUnit.frameStep = 0;
						this.deckA.addElement(this.currentUnit);
					}
					else if ((this.effects2.size() < 3) && (this.cursorPos2 == 2))
					{
						this.currentUnit.dirY = ((byte)this.effects2.size());
						this.currentUnit.position = blockTableB[this.effects2.size()];
	
						this.currentUnit.moveTo(0, -1);
						this.currentUnit.frameStep = 0;
						this.effects2.addElement(this.currentUnit);
					}
					else
					{
						if ((this.blocks.size() >= 2) || (this.cursorPos2 != 3)) {
							break;
						}
						this.currentUnit.dirY = ((byte)this.blocks.size());
						this.currentUnit.position = blockTableC[this.blocks.size()];
	
						this.currentUnit.moveTo(0, -1);
						this.currentUnit.frameStep = 0;
						this.blocks.addElement(this.currentUnit);
					}
	
					// state now records the unit's new row, so a later menu excludes it.
					this.currentUnit.state = this.cursorPos2;
	
					this.currentUnit.createSprite();
					this.currentUnit.path = null;
					if (this.currentUnit.extra != null)
					{
						this.pendingEvent = new int[] { this.currentUnit.extra[0], this.currentUnit.extra[1], this.currentUnit.extra[2] };
	
						this.cache.put(new Short(Short.parseShort(this.currentUnit.extra[0] + "")), 
							this.pendingEvent);
						if (this.pendingEvent[1] == 2)
						{
							this.activeUnit = ((Actor2)this.activeEnemies.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
							this.activeUnit.rank = 3;
						}
						else if (this.pendingEvent[1] == 1)
						{
							this.activeUnit = ((Actor2)this.activeEnemies.get(new Short(Short.parseShort(this.pendingEvent[0] + ""))));
	
							this.activeUnit.rank = 1;
							this.activeUnit.labelFigure.anchor = 3;
							this.activeUnit.labelFigure.playSequence(3, -1);
						}
						this.pendingEvent = null;
						this.currentUnit.extra = null;
					}
					this.currentUnit.offsets = null;
					this.currentUnit = null;
					break;
				default:
					break;
				}
	
				// After any action or refusal, the screen returns to the list and clears the menu
				// state before resetState runs.
				this.mode = 0;
				this.excludedPos = 0;
				this.actionSent = false;
	
				resetState();
			}
		}
		// Drops keys that were not consumed so they cannot act in the next frame.
		MainCanvas.clearKeys();
	}

	/**
	 * Advances the animations that block navigation, one step per call.
	 */
	private void handleInput3() {
		// A scroll moves 6 pixels per frame until it covers one row height, then shifts
		// scrollOffset2 by one and ends; a 30-pixel row takes 5 frames.
		if (this.scrollingUp) {
			this.scrollPixels = ((short)(this.scrollPixels + 6));
			if (this.scrollPixels >= Resource.findSprite(846).getHeight()) {
				this.scrollPixels = 0;
				this.scrollOffset2 = ((byte)(this.scrollOffset2 - 1));
				this.scrollingUp = false;
			}
		}
		if (this.scrollingDown) {
			this.scrollPixels = ((short)(this.scrollPixels - 6));
			if (this.scrollPixels <= -Resource.findSprite(846).getHeight()) {
				this.scrollPixels = 0;
				this.scrollOffset2 = ((byte)(this.scrollOffset2 + 1));
				this.scrollingDown = false;
			}
		}
		// The highlight animation adds 3 per frame and ends at 10 or more, which takes 4 frames
		// (3, 6, 9, 12). Clearing the flags then unlocks navigation.
		if (((this.canScrollDown) || (this.canScrollUp)) && (!this.scrollingDown) && (!this.scrollingUp)) {
			this.animFrame = ((short)(this.animFrame + 3));
			if (this.animFrame >= 10) {
				this.animFrame = 0;
				this.canScrollDown = false;
				this.canScrollUp = false;
			}
		}
	}
}
