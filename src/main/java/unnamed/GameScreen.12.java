/*
 * Grid path search for a screen, plus static drawing helpers for sprite groups, bitmap digits, a
 * timed intro logo sequence and full-screen wipe transitions. findPath walks a copy of a collision
 * map cell by cell toward a target, ranking the four moves at each step with setDirections and
 * shortening the result with pruneLoops; the walk keeps its tip and the entry before it in
 * nextPoint and currentPoint and reuses the newPath buffer. The intro needs loadResources first,
 * then drawIntro every frame until it returns true. Transitions need startTransition, then
 * drawTransitionFrame every frame until it returns false.
 */
package unnamed;

import java.util.Vector;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class GameScreen extends Scene {

	public int selectedIndex;

	public InputState input ;

	public static short state = 0;
	
	public final static short ITEM_ICONS[] = { 345 ,346 };
	
	public static boolean drawShopAnimation = false;

	public final static short HUD[] = { 134, 135, 136, 137, 138, 139, 167, 168, 220 };

	public static short HUD2[];

	public byte status;

	public Sprite playerSprite;

	/**
	 * Four move offsets in trial order, rewritten by setDirections before each step and read by
	 * findPath, so the array must hold at least four entries before findPath runs.
	 */
	public int newPath[];

	/**
	 * Newest path entry, the tip the search grows from; every entry is {from cell, to cell, chosen
	 * next cell}.
	 */
	public int nextPoint[];

	/**
	 * Entry just before the tip; its third slot records which neighbour was taken from it.
	 */
	public int currentPoint[];

	/**
	 * Cell index of the neighbour currently being tried, whether it turns out free or not.
	 */
	public int blocked;

	public String msg;

	/**
	 * Built on the first showText call and reused afterwards.
	 */
	public Dialog dialog;
	
	/**
	 * Returns v holding path entries from temp to tgt, with cells numbered row * Grid.MAX_COLS +
	 * col; an empty vector means no route was found or start equals target. The search is depth
	 * first: from the tip it tries the four moves in setDirections order, steps to the first free
	 * unvisited cell, and on a dead end seals that cell and backs up one entry. v is cleared
	 * first, so anything passed in is lost.
	 */
	private Vector findPath(int temp, int tgt, Vector v, byte collisionMap[]) {
		v.removeAllElements();
		currentPoint = nextPoint = null;
		int col = (tgt % Grid.MAX_COLS) - (temp % Grid.MAX_COLS);
		int row = (tgt / Grid.MAX_COLS) - (temp / Grid.MAX_COLS);
		if (col == 0 && row == 0) {
			return v;
		}

		// Work on a copy so dead ends can be sealed without touching the caller's map: 0 stays
		// walkable, every other value becomes -1.
		byte bCollisionMap[] = new byte[collisionMap.length];
		for (int i = 0; i < bCollisionMap.length; i++) {
			if (collisionMap[i] == 0) {
				bCollisionMap[i] = collisionMap[i];
			} else {
				bCollisionMap[i] = -1;
			}
		}
		// init step 1
		currentPoint = new int[] { -1, temp, -1 }; // from, to, decision
		v.addElement(currentPoint);
		// step 2-decides which next point is good to choice
		setDirections(newPath, tgt, v);
		// First move from the start; if the fourth and last candidate also fails, the start is
		// boxed in and an empty vector comes back.
		for (int i = 0; i < newPath.length; i++) {
			// A +1 move landing in column 0, or a -1 move landing in the last column, has wrapped
			// across a row edge and counts as off the grid, as do indices at or below 0 and at or
			// past the map length.
			blocked = newPath[i] + currentPoint[1]; // get to first direction
													// from collection list
			if ((newPath[i] == 1 && blocked % Grid.MAX_COLS == 0)
					|| (newPath[i] == -1 && blocked % Grid.MAX_COLS == Grid.MAX_COLS - 1)
					|| (blocked <= 0) || (blocked >= bCollisionMap.length)) {
				if (i == newPath.length - 1) {
					v.removeAllElements();
					return v;
				}
			} else if (bCollisionMap[blocked] != 0) {
				if (i == newPath.length - 1) {
					v.removeAllElements();
					return v;
				}
			} else if (bCollisionMap[blocked] == 0) {
				// Record the move on the start entry, append the new tip and re-rank the moves
				// from it.
				currentPoint[2] = blocked; // way decision
				nextPoint = new int[] { currentPoint[1], blocked, -1 };
				v.addElement(nextPoint);
				setDirections(newPath, tgt, v);
				break;
			}
		}
		// One step reached the target, so the search ends here.
		if (!isOffPath(tgt, v)) {
			return v;
		}
		// keep stepping until the target is on the path
		while (true) {
			// Grow from the tip; a candidate is rejected if off the grid, blocked or already on
			// the path, which keeps the walk from circling.
			for (int i = 0; i < newPath.length; i++) {
				blocked = newPath[i] + nextPoint[1]; // find first direction
														// from collection list
				if ((newPath[i] == 1 && blocked % Grid.MAX_COLS == 0)
						|| (newPath[i] == -1 && blocked % Grid.MAX_COLS == Grid.MAX_COLS - 1)
						|| (blocked <= 0)
						|| (blocked >= bCollisionMap.length)
						|| bCollisionMap[blocked] != 0
						|| bCollisionMap[blocked] != 0
						|| isOnPath(blocked, v)) {
					if (i == newPath.length - 1) {
						// All four moves failed: seal the tip cell so no later step re-enters it,
						// then back up.
						bCollisionMap[nextPoint[1]] = -1;
						nextPoint = currentPoint;
						if (v.size() > 2) {// <----- walk backwards
							// With three or more entries, the entry two below the tip becomes
							// currentPoint and the dead tip is removed, so the previous entry is
							// the tip again.
							currentPoint = (int[]) v.elementAt(v.size() - 3);
							setDirections(newPath, tgt, v);
							v.removeElementAt(v.size() - 1);
						} else {
							// Only the start and one step are left: drop the step and retry the
							// start's neighbours; the sealed cell now fails the map check, and if
							// no neighbour is free the search gives up with an empty vector.
							v.removeElementAt(v.size() - 1);
							setDirections(newPath, tgt, v);
							for (int j = 0; j < newPath.length; j++) {
								blocked = newPath[j] + currentPoint[1];
								if ((newPath[j] == 1 && blocked
										% Grid.MAX_COLS == 0)
										|| (newPath[j] == -1 && blocked
												% Grid.MAX_COLS == Grid.MAX_COLS - 1)
										|| (blocked <= 0)
										|| (blocked >= bCollisionMap.length)) {
									if (j == newPath.length - 1) {
										v.removeAllElements();
										return v;
									}
								} else if (bCollisionMap[blocked] != 0) {
									if (j == newPath.length - 1) {
										v.removeAllElements();
										return v;
									}
								} else if (bCollisionMap[blocked] == 0) {
									currentPoint[2] = blocked;
									nextPoint = new int[] { currentPoint[1],
											blocked, -1 };
									v.addElement(nextPoint);
									setDirections(newPath, tgt, v);
									break;
								}
							}

						}
					}
				} else {
					// Advance: the old tip becomes currentPoint and records the move, and the new
					// cell is appended as the tip.
					currentPoint = nextPoint;
					currentPoint[2] = blocked;
					nextPoint = new int[] { currentPoint[1], blocked, -1 };
					v.addElement(nextPoint);
					setDirections(newPath, tgt, v);
					break;
				}
			}
			// Stop as soon as any entry's to cell is the target.
			if (!isOffPath(tgt, v)) {
				break;
			}
		}

		// Shorten the path one removal per pruneLoops call until a call removes nothing.
		while (true) {
			int size = v.size();
			if (pruneLoops(v, size)) {
				continue;
			}
			break;
		}
		// Drop the start entry so the returned list begins with the first move.
		v.removeElementAt(0);
		return v;

	}

	/**
	 * True when no entry's to cell equals tgt.
	 */
	private boolean isOffPath(int tgt, Vector v) {
		for (int i = v.size() - 1; i >= 0; i--) {
			int wayPoint[] = (int[]) v.elementAt(i);
			if (wayPoint[1] == tgt) {
				return false; // not out of track
			}
		}
		return true; // out of track
	}

	/**
	 * True if loc is already the to cell of some entry; findPath uses this to refuse revisiting a
	 * cell.
	 */
	private boolean isOnPath(int loc, Vector v) {
		for (int i = v.size() - 1; i >= 0; i--) {
			int wayPoint[] = (int[]) v.elementAt(i);
			if (wayPoint[1] == loc) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Looks for an entry i and an earlier entry j whose cells are neighbours (index difference 1
	 * or Grid.MAX_COLS) with at least one entry between them, and removes the entry right after j.
	 * The loop returns true on its first removal, so the size comparison at the end only ever sees
	 * an unchanged vector and returns false; each call removes at most one entry.
	 */
	private boolean pruneLoops(Vector v, int size) {
		// drop one point of a detour whose ends are neighbouring cells
		for (int i = v.size() - 1; i >= 0; i--) {
			int wayPoint[] = (int[]) v.elementAt(i);
			// j runs only up to v.size() - i - 3, so late entries are compared with few earlier
			// ones; with 7 entries and i = 4, j can only be 0.
			for (int j = 0; j <= (v.size() - 1) - (i + 2); j++) {
				int targetPoint[] = (int[]) v.elementAt(j);
				if ((Math.abs(wayPoint[1] - targetPoint[1]) == 1 || (Math
						.abs(wayPoint[1] - targetPoint[1]) == Grid.MAX_COLS))
						&& i - j - 1 > 0) {
					v.removeElementAt(j + 1);
					return true;
				}
			}
		}

		if (size == v.size()) {
			return false;
		}
		return true;
	}

	/**
	 * Fills newDr with four move offsets measured from the newest entry of v toward tgt: slot 0
	 * steps along the axis with the larger distance (horizontal on ties), slot 1 along the other
	 * axis toward the target, slots 2 and 3 are the opposite steps. Example: target 3 columns
	 * right and 1 row index lower gives {1, -Grid.MAX_COLS, -1, Grid.MAX_COLS}. If the newest
	 * entry is the target, newDr keeps its old values.
	 */
	private void setDirections(int newDr[], int tgt, Vector v) {

		int sourceIndex[] = (int[]) v.lastElement();
		int col = (tgt % Grid.MAX_COLS) - (sourceIndex[1] % Grid.MAX_COLS);
		int row = (tgt / Grid.MAX_COLS) - (sourceIndex[1] / Grid.MAX_COLS);
		if (col == 0 && row == 0) {
			return;
		}
		int firstM = 0;
		int sndM = 1;
		int fthM = 2;
		int sixthM = 3;
		// Try horizontal steps first, unless the row distance is larger;
		// then try vertical steps first.
		if (Math.abs(col) < Math.abs(row)) {
			firstM = 1;
			sndM = 0;
			fthM = 3;
			sixthM = 2;
		}

		if (col > 0) {
			newDr[firstM] = 1;
			newDr[fthM] = -1;
			if (row > 0) {
				newDr[sndM] = Grid.MAX_COLS;
				newDr[sixthM] = -Grid.MAX_COLS;
			} else {
				newDr[sndM] = -Grid.MAX_COLS;
				newDr[sixthM] = Grid.MAX_COLS;
			}

		} else if (col == 0) {
			// col 0 here means row is nonzero, so vertical moves already lead and +1 is only the
			// first sideways try; a row delta of 0 always takes the -Grid.MAX_COLS branch.
			newDr[firstM] = 1;
			newDr[fthM] = -1;
			if (row > 0) {
				newDr[sndM] = Grid.MAX_COLS;
				newDr[sixthM] = -Grid.MAX_COLS;
			} else {
				newDr[sndM] = -Grid.MAX_COLS;
				newDr[sixthM] = Grid.MAX_COLS;
			}
		} else if (col < 0) {
			newDr[firstM] = -1;
			newDr[fthM] = 1;
			if (row > 0) {
				newDr[sndM] = Grid.MAX_COLS;
				newDr[sixthM] = -Grid.MAX_COLS;
			} else {
				newDr[sndM] = -Grid.MAX_COLS;
				newDr[sixthM] = Grid.MAX_COLS;
			}
		}
	}

	/**
	 * Stores text in msg and passes it with i to the dialog between open and close calls.
	 */
	public final void showText(String text, int i) {
		if (dialog == null) {
			dialog = new Dialog();
		}
		msg = text;
		dialog.open();
		dialog.show(0, msg, i);
		dialog.close();
	}

	/**
	 * Draws the sprite at x and again one sprite width to its right, the second copy with
	 * drawById's last argument 2 instead of 0.
	 */
	private void drawSpritePair(Graphics g, short spriteId, int x, int y) {
		ResourceBank.drawById(g, spriteId, x, y, 0);
		ResourceBank.drawById(g, spriteId, x + ResourceBank.findSprite(spriteId).width(), y, 2);
	}

	/**
	 * Draws four copies in a 2 by 2 block: i / 2 picks the column and i % 2 the row, so i = 0..3
	 * land top-left, bottom-left, top-right, bottom-right, and i itself is passed as drawById's
	 * last argument.
	 */
	private void drawSpriteGrid(Graphics g, short spriteId, int x, int y) {
		for (int i = 0; i < 4; i++) {
			ResourceBank.drawById(g, spriteId, x + (i / 2)
					* ResourceBank.findSprite(spriteId).width(), y
					+ (i % 2) * ResourceBank.findSprite(spriteId).height(), i);
		}
	}

	/**
	 * Draws spriteIds[0] as a cap at x, height copies of spriteIds[1] after it, and spriteIds[0]
	 * again with argument 2 after those. Example: cap width 4, middle width 6, height 3 puts
	 * middles at x+4, x+10, x+16 and the second cap at x+22.
	 */
	private void drawSpriteRow(Graphics g, short spriteIds[], int x, int y,
			int height) {
		ResourceBank
				.drawById(g, spriteIds[0], x, y, 0);
		ResourceBank
				.drawById(
						g,
						spriteIds[0], // reverse
						x
								+ ResourceBank.findSprite(spriteIds[0])
										.width()
								+ height
								* ResourceBank.findSprite(spriteIds[1])
										.width(), y, 2);
		for (int i = 0; i < height; i++) {
			ResourceBank
					.drawById(
							g,
							spriteIds[1],
							x
									+ ResourceBank.findSprite(spriteIds[0])
											.width()
									+ (i * ResourceBank
											.findSprite(spriteIds[1])
											.width()), y, 0);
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
		int x_offset = i;
		char chars[] = String.valueOf(value).toCharArray();
		int fontWidth = 5;
		int fontHeight = 5;
		Image fontImage = ResourceBank.findSprite(spriteId).getImage();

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
				int sn = chars[i] - '0';
				if (sn >= 0 && sn <= 9) {
					ResourceBank.drawRegion(g, fontImage, sn
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + x_offset,
							y, 0);
					x_offset += fontWidth + 1;
				}
			}
		} else {
			// Any other dir starts with the last digit at x and moves left: 205 with width 6 puts
			// the 5 at x, the 0 at x-7, the 2 at x-14.
			for (i = chars.length - 1; i >= 0; i--) {
				int sn = chars[i] - '0';
				if (sn >= 0 && sn <= 9) {
					ResourceBank.drawRegion(g, fontImage, sn
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + x_offset,
							y, 0);
					x_offset -= fontWidth + 1;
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
		int x_offset = i;
		char chars[] = string.toCharArray();
		int fontWidth = 5;
		int fontHeight = 5;
		Image fontImage = ResourceBank.findSprite(spriteId).getImage();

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
				int sn = chars[i] - '0';
				if (sn >= 0 && sn <= 9) {
					ResourceBank.drawRegion(g, fontImage, sn
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + x_offset,
							y, 0);

					x_offset += fontWidth;
				}
			}
		} else {
			for (i = chars.length - 1; i >= 0; i--) {
				int sn = chars[i] - '0';
				if (sn >= 0 && sn <= 9) {
					ResourceBank.drawRegion(g, fontImage, sn
							* fontWidth, 0, fontWidth,
							fontHeight, 0, x + x_offset,
							y, 0);

					x_offset -= fontWidth;
				}
			}
		}

		return 13 * chars.length;

	}

	/**
	 * Milliseconds between intro ticks.
	 */
	public static short frameDelay;

	/**
	 * Tick counter within the current intro stage.
	 */
	public static byte frame;

	/**
	 * Time of the last intro tick.
	 */
	public static long mTime;

	/**
	 * Intro stage, advanced by drawIntro from 0 up to 6.
	 */
	public static byte stage;

	public static Image img_logo;

	public static Image img_lower;

	public static Image img_web;

	public static Image img_share;

	/**
	 * Width of one half of the logo image; drawIntro draws either the left or the right half.
	 */
	public static int imgLogo_W2;

	public static int imgLogo_H;

	/**
	 * Width of one of six frames side by side in the lower strip.
	 */
	public static int imgLower_W6;

	public static int imgLower_H;

	/**
	 * One eighth of the web image width, the reveal step in stage 5.
	 */
	public static int imgWeb_W8;

	public static int imgWeb_H;

	public static int imgS_W;

	public static int imgS_H;

	/**
	 * Resets the intro to stage 0, loads the four images and caches frame sizes; always returns
	 * true.
	 */
	public final static boolean loadResources() {
		frame = stage = 0;
		img_logo = ImageUtil.loadImage("/L0.png");
		img_lower = ImageUtil.loadImage("/L1.png");
		img_web = ImageUtil.loadImage("/L2.png");
		img_share = ImageUtil.loadImage("/L4.png");

		imgLogo_W2 = img_logo.getWidth() / 2;
		imgLogo_H = img_logo.getHeight();

		imgLower_W6 = img_lower.getWidth() / 6;
		imgLower_H = img_lower.getHeight();

		imgWeb_W8 = img_web.getWidth() / 8;
		imgWeb_H = img_web.getHeight();

		imgS_W = img_share.getWidth();
		imgS_H = img_share.getHeight();
		frameDelay = 120;
		mTime = System.currentTimeMillis();

		return true;
	}

	/**
	 * Paints one intro frame on white and advances the sequence once per frameDelay; returns true
	 * when finished or when images are not loaded. Ticks per stage: 0 one, 1 three, 2 one, 3 six,
	 * 4 ten, 5 nine, 6 three, so a run takes at least 33 ticks, about four seconds at 120 ms.
	 */
	public static final boolean drawIntro(Graphics g) {
		if (img_logo == null || img_lower == null || img_web == null
				|| img_share == null) {
			return true;
		}
		g.setColor(0xFFFFFF);
		g.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);

		switch (stage) {
		// Stage 1 fades in the right half of the logo and the corner image with alpha argument 25,
		// 50, 75 over frames 0 to 2.
		case 1:
			Image img_tmp0 = ImageUtil.withAlpha(img_logo,
					25 * (frame + 1));
			Image img_tmp1 = ImageUtil.withAlpha(img_share,
					25 * (frame + 1));
			ResourceBank.drawRegion(g, img_tmp0, imgLogo_W2, 0, imgLogo_W2,
					imgLogo_H, 0,
					(ImageUtil.screenWidth - imgLogo_W2) / 2,
					(ImageUtil.screenHeight - imgLogo_H) / 2, 0);
			g.drawImage(img_tmp1, 0, ImageUtil.screenHeight
					- imgS_H, 0);
			// Screens wider than 240 get the corner image in both bottom corners.
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(img_tmp1, ImageUtil.screenWidth
						- imgS_W, ImageUtil.screenHeight
						- imgS_H, 0);
			}
			break;
		case 2:
			ResourceBank.drawRegion(g, img_logo, imgLogo_W2, 0, imgLogo_W2,
					imgLogo_H, 0,
					(ImageUtil.screenWidth - imgLogo_W2) / 2,
					(ImageUtil.screenHeight - imgLogo_H) / 2, 0);
			g.drawImage(img_share, 0, ImageUtil.screenHeight
					- imgS_H, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(img_share, ImageUtil.screenWidth
						- imgS_W, ImageUtil.screenHeight
						- imgS_H, 0);
			}
			break;
		case 3:
			ResourceBank.drawRegion(g, img_logo, imgLogo_W2, 0, imgLogo_W2,
					imgLogo_H, 0,
					(ImageUtil.screenWidth - imgLogo_W2) / 2,
					(ImageUtil.screenHeight - imgLogo_H) / 2, 0);
			g.drawImage(img_share, 0, ImageUtil.screenHeight
					- imgS_H, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(img_share, ImageUtil.screenWidth
						- imgS_W, ImageUtil.screenHeight
						- imgS_H, 0);
			}
			// Stage 3 overlays frame 0..5 of the lower strip, ending 19 pixels inside the logo's
			// right edge.
			ResourceBank.drawRegion(g, img_lower, imgLower_W6 * frame, 0,
					imgLower_W6, imgLower_H, 0,
					(ImageUtil.screenWidth + imgLogo_W2) / 2 - imgLower_W6 - 5 - 14,
					(ImageUtil.screenHeight - imgLogo_H) / 2, 0);
			break;
		case 4:
			ResourceBank.drawRegion(g, img_logo, imgLogo_W2, 0, imgLogo_W2,
					imgLogo_H, 0,
					(ImageUtil.screenWidth - imgLogo_W2) / 2,
					(ImageUtil.screenHeight - imgLogo_H) / 2, 0);
			g.drawImage(img_share, 0, ImageUtil.screenHeight
					- imgS_H, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(img_share, ImageUtil.screenWidth
						- imgS_W, ImageUtil.screenHeight
						- imgS_H, 0);
			}
			// Stage 4 fades the left half of the logo in over the right half, alpha argument 10 to
			// 100 across frames 0 to 9.
			ResourceBank.drawRegion(g, ImageUtil.withAlpha(
					img_logo, 10 * (frame + 1)), 0, 0, imgLogo_W2, imgLogo_H,
					0, (ImageUtil.screenWidth - imgLogo_W2) / 2,
					(ImageUtil.screenHeight - imgLogo_H) / 2, 0);
			break;
		case 5:
		case 6:
		case 7:
			ResourceBank.drawRegion(g, img_logo, 0, 0, imgLogo_W2, imgLogo_H,
					0,
					(ImageUtil.screenWidth - imgLogo_W2) / 2,
					(ImageUtil.screenHeight - imgLogo_H) / 2, 0);
			g.drawImage(img_share, 0, ImageUtil.screenHeight
					- imgS_H, 0);
			if (ImageUtil.screenWidth > 240) {
				g.drawImage(img_share, ImageUtil.screenWidth
						- imgS_W, ImageUtil.screenHeight
						- imgS_H, 0);
			}
			// Stage 5 reveals the web image from the left, frame * imgWeb_W8 pixels wide: zero
			// wide at frame 0, full width at frame 8.
			if (stage == 5) {
				ResourceBank.drawRegion(g, img_web, 0, 0, frame
						* imgWeb_W8, imgWeb_H, 0,
						(ImageUtil.screenWidth - img_web.getWidth()) / 2
								+ imgLogo_W2 / 8, (ImageUtil.screenHeight + imgLogo_H)
								/ 2 - imgWeb_H * 2 / 3, 0);
			} else {
				g.drawImage(img_web,
						(ImageUtil.screenWidth - img_web.getWidth()) / 2
								+ imgLogo_W2 / 8, (ImageUtil.screenHeight + imgLogo_H)
								/ 2 - imgWeb_H * 2 / 3, 0);
			}
			break;

		default:
			break;
		}

		if ((System.currentTimeMillis() - mTime) >= frameDelay) {
			if (stage == 3) {
				frame++;
				if (frame == 6) {
					stage++;
					frame = 0;
				}
			} else if (stage == 4) {
				frame++;
				if (frame == 10) {
					stage++;
					frame = 0;
				}
			} else if (stage == 5) {
				frame++;
				if (frame == 9) {
					stage++;
					frame = 0;
				}
			} else if (stage == 6) {
				frame++;
				// Stage 6 ends after three ticks: images are freed, stage and frame are back at 0,
				// and true is returned.
				if (frame > 2) {
					stage = 0;
					frame = 0;
					releaseImages();
					return true;
				}
			} else if (stage == 1) {
				frame++;
				if (frame == 3) {
					stage++;
					frame = 0;
				}
			} else {
				// Stages 0 and 2 fall through here and last one tick each.
				stage++;
			}

			mTime = System.currentTimeMillis();
		}
		return false;
	}

	/**
	 * With the images null, later drawIntro calls return true at once.
	 */
	public static final void releaseImages() {
		img_logo = null;
		img_lower = null;
		img_web = null;
		img_share = null;
	}

	/**
	 * 0 square cells, 1 horizontal bands, 2 vertical bands.
	 */
	public static byte transitionType;

	public static long transitionStart;

	public static long transitionFrameMs;

	/**
	 * {cell width, cell height, columns, rows}.
	 */
	public static short[] transitionGrid;

	/**
	 * True grows black cells to cover the screen; false shrinks them to uncover it.
	 */
	public static boolean reverse;

	/**
	 * Frames of delay between one diagonal of cells and the next.
	 */
	public static int stepPerCell;

	/**
	 * Sets the grid for the type and records the start time; columns and rows round up so partial
	 * cells at the right and bottom edges are still covered. Example: type 0 on a 240 by 320
	 * screen gives 35-pixel cells, 7 columns and 10 rows. Any other type keeps the previous grid
	 * and only resets the clock.
	 */
	public static final void startTransition(byte type, boolean rev) {
		transitionType = type;
		reverse = rev;
		switch (transitionType) {
		case 2:
			if (transitionGrid != null) {
				transitionGrid = null;
			}
			transitionFrameMs = 50;
			int countH = 0;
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
			countH = 0;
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
			countH = 0;
			int countV = 0;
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
									int xaw = cellStart > transitionGrid[0] ? transitionGrid[0] : cellStart;

									int xay = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;

									g.fillRect(x
											* transitionGrid[0]
											+ ((transitionGrid[0] - xaw) / 2), y * transitionGrid[1]
											+ ((transitionGrid[1] - xay) / 2), xaw, xay);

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
									int xaw = cellStart > transitionGrid[0] ? transitionGrid[0]: cellStart;
									xaw = transitionGrid[0] - xaw;
									int xay = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;
									xay = transitionGrid[1] - xay;
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - xaw) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - xay) / 2), xaw, xay);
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
									int xay = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;
									// Bands span the full width, so only the height animates and
									// the x offset term is always 0.
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - transitionGrid[0]) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - xay) / 2), transitionGrid[0], xay);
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
									int xay = cellStart > transitionGrid[1] ? transitionGrid[1] : cellStart;
									xay = transitionGrid[1] - xay;
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - transitionGrid[0]) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - xay) / 2), transitionGrid[0], xay);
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
									int xaw = cellStart > transitionGrid[0] ? transitionGrid[0] : cellStart;
									// Vertical bands: only the width animates, the height stays
									// the full screen.
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - xaw) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - transitionGrid[1]) / 2), xaw,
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
									int xaw = cellStart > transitionGrid[0] ? transitionGrid[0] : cellStart;
									xaw = transitionGrid[0] - xaw;
									g.fillRect(x * transitionGrid[0] + ((transitionGrid[0] - xaw) / 2), y
											* transitionGrid[1] + ((transitionGrid[1] - transitionGrid[1]) / 2), xaw,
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

}
