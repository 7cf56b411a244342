/*
 * Runs the per-frame input and drawing for several screens of one scene, chosen by the shared
 * static screenState. Each update handler reads touch flags, consumes key bits through MainCanvas,
 * changes state, and ends by clearing or resetting input. Each draw handler centres sprites from
 * the screen size and the sprite sizes. The dialog input handler, the scroll easing step and the
 * dialog drawing share scrollX, scrollOffset, contentHeight, textStartY and the static
 * scrollSpeed. On the tip screen, animStep both fills the progress slots and, once it reaches 9,
 * triggers the level load. setMode and setMenuType reset scroll state and pick the text or entry
 * list their screens show.
 */
package unnamed;
import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

// Input handling and drawing for the dialog, loading, tip, title, start, options and pause
// screens, plus the setup of menus and game state.
public final class GameScreen extends Scene {

	/**
	 * Resets all scroll state and picks currentText by mode: 0 gives mainText, 1 gives titleText
	 * and 2 gives contactText. Any other mode keeps the previous currentText. The focus value is
	 * kept in focusIndex, and handleDialogInput copies it into screenState when key 262144 is
	 * consumed, so it names the screen to return to.
	 */
	private void setMode(int mode, int focus) {
		this.textMode = (byte) mode;
		this.scrollX = 0;
		this.contentHeight = 0;
		this.textStartY = 0;
		this.scrollOffset = 0;
		this.focusIndex = focus;
		if (this.textMode == 0) {
			this.currentText = this.mainText;
		} else if (this.textMode == 1) {
			this.currentText = this.titleText;
		} else if (this.textMode == 2) {
			this.currentText = this.contactText;
		}
	}

	private void handleDialogInput() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			applyEdgeInput();
			recordTouchStart();
		} else if (MainCanvas.isTouchFlag((byte) 8)) {
			// A non-zero scrollOffset means a snap-back is still being eased by updateScroll4, so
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
		} else if (MainCanvas.consumeKey(2) && this.contentHeight > (ImageUtil.screenHeight + Resource.findSprite('8').getHeight()) / 2) {
			this.scrollX -= 3;
		}
		MainCanvas.clearKeys();
	}

	/**
	 * Eases scrollOffset back to zero, moving scrollX 3 units per call toward the offset's sign.
	 * Once fewer than 4 units remain, one final unit-sized step clears the offset. For example,
	 * -20 takes six steps of -3, leaving -2, then one step of -1. The sign-carrying step stays in
	 * the static scrollSpeed, which handleDialogInput also adds while dragging.
	 */
	private void updateScroll4() {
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

	private void drawDialog2(Graphics graphics) {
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
		Resource.drawById(graphics, icon, iconX, iconY, 0);
		drawSpriteGrid(graphics, (short) '>', bodyX, bodyY);
		// The current clip is saved so the body text can be clipped to the body panel and the full
		// clip restored before the back button is drawn.
		int[] clip = {graphics.getClipX(), graphics.getClipY(), graphics.getClipWidth(), graphics.getClipHeight()};
		graphics.setClip(bodyX, bodyY, 2 * Resource.findSprite('>').getWidth(), 2 * Resource.findSprite('>').getHeight());
		// The text sits inside a margin of 13 pixels left and right (26 in total) and 20 at the
		// top, with 10 left at the bottom (30 in total). It is shifted vertically by scrollX.
		drawText(graphics, this.currentText, bodyX + 13, bodyY + 20, 2 * Resource.findSprite('>').getWidth() - 26, 2 * Resource.findSprite('>').getHeight() - 30, this.scrollX, 0);
		graphics.setClip(clip[0], clip[1], clip[2], clip[3]);
		Resource.drawById(graphics, '\u00c8', backX, backY, 0);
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

	private void updateLoadingScreen() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			int slot = 0;
			int slotX = (ImageUtil.screenWidth + Resource.findSprite('\'').getWidth()) / 2 + Resource.findSprite('&').getWidth();
			int slotY = 0;
			// Touch hit-testing uses two regions, tagged 2 and 3. Both are measured from the left
			// edge of the progress bar and 80 pixels above the bottom of the screen. The second
			// region starts one cap width past the bar's right half.
			applyRegionInput(new int[][]{{2, 0, 0}, {3, slotX, 0}}, (ImageUtil.screenWidth - Resource.findSprite('\'').getWidth()) / 2, ImageUtil.screenHeight - 80);
			applyEdgeInput();
		}
		MainCanvas.resetTouch();
		// Keys 131072 or 262144 leave for the screen in focusIndex. Keys 4 or 1 close musicPlayer.
		// Keys 2 or 8 either add progress or tick the player. Each pair is checked with
		// short-circuit logic, so only one key of a pair is consumed.
		if (!MainCanvas.consumeKey(131072) && !MainCanvas.consumeKey(262144)) {
			if (!MainCanvas.consumeKey(4) && !MainCanvas.consumeKey(1)) {
				if (MainCanvas.consumeKey(2) || MainCanvas.consumeKey(8)) {
					// When Dialog.timer is at or below zero, it gains 25 and the next screen's
					// text is shown. drawLoadingScreen draws the bar at timer/100 of its width, so
					// each step is a quarter of the bar.
					if (Dialog.timer <= 0) {
						Dialog.timer += 25;
						showText(this.nextScreenName, -1);
					} else {
						this.musicPlayer.tick();
					}
					debugLog = true;
				}
			} else if (this.musicPlayer != null) {
				this.musicPlayer.close();
				if (Dialog.timer <= 0) {
					debugLog = false;
				}
			}
		} else {
			screenState = focusIndex;
			// Going back to screen 1 depends on selectedIndex. If it is non-zero, menu mode 0
			// opens with cursorIndex 4. If it is zero, selectedIndex becomes 10, screen 26 is set
			// up with "carton" as the next screen, and its text is shown only when debugLog is
			// set.
			if(screenState == 1){
				if (selectedIndex != 0) {
					setMenuMode(0);
					this.cursorIndex = 4;
				} else if (selectedIndex == 0) {
					selectedIndex = 10;
					screenState = 26;
					initSprites();
					nextScreenName = "carton";
					if (debugLog) {
						showText(nextScreenName, -1);
					}
				}
			}
		}
		MainCanvas.clearKeys();
	}

	private void drawLoadingScreen(Graphics graphics) {
		int x39 = (ImageUtil.screenWidth - Resource.findSprite('\'').getWidth()) / 2;
		int y39 = (ImageUtil.screenHeight - Resource.findSprite('\'').getHeight()) / 2;
		int y38 = (ImageUtil.screenHeight - Resource.findSprite('&').getHeight()) / 2;
		int spare=0;
		int footerY = ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight() - 5;
		graphics.setColor(0);
		graphics.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
		// Sprite 197 is drawn centred just above the bar. Sprite 218 is drawn under the bar at
		// full width.
		Resource.drawById(graphics, 197, (ImageUtil.screenWidth - Resource.findSprite(197).getWidth()) / 2, y39 - Resource.findSprite(197).getHeight(), 0);
		Resource.drawById(graphics, 218, x39, y39, 0);
		// Only the left Dialog.timer percent of the bar image is drawn. For example, a 120-pixel
		// bar with timer 25 shows 120*25/100 = 30 pixels.
		Resource.drawRegion(graphics, Resource.findSprite('\'').getImage(), 0, 0, Resource.findSprite('\'').getWidth() * Dialog.timer / 100, Resource.findSprite('\'').getHeight(), 0, x39, y39, 0);
		Resource.drawById(graphics, '&', x39 - 2 * Resource.findSprite('&').getWidth(), y38, 0);
		// The left cap sits two cap widths left of the bar. The right cap sits one cap width past
		// the bar's end and is drawn with flag 2 instead of 0.
		Resource.drawById(graphics, '&', x39 + Resource.findSprite('\'').getWidth() + Resource.findSprite('&').getWidth(), y38, 2);
		Resource.drawById(graphics, '\u00ca', 5, footerY, 0);
	}

	/**
	 * Resets the slot animation and its timestamp so handlePendingAction counts from the moment
	 * the tip screen is entered. It then picks a tip using random.nextBounded(tips.length).
	 */
	private void pickRandomTip() {
		this.animStep = 0;
		this.animTimestamp = System.currentTimeMillis();
		this.tipText = this.tips[this.random.nextBounded(this.tips.length)];
	}

	private void handlePendingAction() {
		// animStep advances at most once per 120 ms and stops at 9, so the load below waits at
		// least 9×120 = 1080 ms after pickRandomTip.
		if (System.currentTimeMillis() - this.animTimestamp >= 120L && this.animStep < 9) {
			this.animTimestamp = System.currentTimeMillis();
			this.animStep++;
		}
		if (this.animStep >= 9) {
			// dialogMode picks what is loaded and where play continues. Mode 0 loads level -1 and
			// goes to screen 14. Mode 1 loads levelList[cursorDelta], goes to screen 17 and resets
			// the selection. Mode 2 loads the same entry and goes to screen 14. Mode 3 loads it,
			// goes to screen 10 and records startMillis.
			switch (dialogMode) {
				case 0: {
					this.animator.loadLevel(-1);
					screenState = 14;
					break;
				}
				case 1: {
					this.animator.loadLevel(levelList[cursorDelta]);
					screenState = 17;
					setSelection(0);
					break;
				}
				case 2: {
					this.animator.loadLevel(levelList[cursorDelta]);
					screenState = 14;
					break;
				}
				case 3: {
					this.animator.loadLevel(levelList[cursorDelta]);
					screenState = 10;
					startMillis = System.currentTimeMillis();
					break;
				}
				default: {
					break;
				}
			}
			// dialogMode is set to -1 after the switch, so another call while animStep is still 9
			// takes the default branch.
			dialogMode = (byte) -1;
			initBattle();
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
		int x53 = (ImageUtil.screenWidth - Resource.findSprite('5').getWidth()) / 2;
		int y53 = (ImageUtil.screenHeight - Resource.findSprite('5').getHeight()) / 2;
		// Eight slot sprites sit in a row with 5-pixel gaps, which makes the row 8w+35 wide in
		// total. For example, with w=20 on a 240-wide screen, the row starts at (240-195)/2 = 22.
		int x84 = (ImageUtil.screenWidth - 8 * Resource.findSprite('T').getWidth() - 35) / 2;
		int rowY = ImageUtil.screenHeight * 3 / 5;
		drawSpriteGrid(graphics, (short) '\u00cf', frameX, frameY);
		Resource.drawById(graphics, '5', x53, y53, 0);
		for (int n = 0; n < 8; n++) {
			Resource.drawById(graphics, 'T', x84 + n * (Resource.findSprite('T').getWidth() + 5), rowY, 0);
		}
		// animStep filled markers (sprite 209) are drawn over the first slots, so the row fills as
		// handlePendingAction counts toward 9.
		for (int n = 0; n < this.animStep; n++) {
			Resource.drawById(graphics, 209, x84 + n * (Resource.findSprite('T').getWidth() + 5), rowY, 0);
		}
		int titleX = (ImageUtil.screenWidth - font.stringWidth("\u63d0\u793a")) / 2;
		int titleY = ImageUtil.screenHeight / 8;
		int spare=0;
		int textW = ImageUtil.screenWidth - 40;
		int textY = ImageUtil.screenHeight / 5;
		int textH = 2 * font.getHeight();
		graphics.setColor(16777215);
		graphics.drawString("\u63d0\u793a", titleX, titleY, 0);
		// The tip is drawn 20 pixels from each side, two font lines tall, without scrolling.
		drawText(graphics, this.tipText, 20, textY, textW, textH, 0, 0);
	}

	private void updateTitleInput() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			applyEdgeInput();
		}
		MainCanvas.resetTouch();
		// Key 131072 stops the input canvas through showMenu. Key 262144 switches to screen 1.
		if (MainCanvas.consumeKey(131072)) {
			showMenu();
		} else if (MainCanvas.consumeKey(262144)) {
			screenState = 1;
		}
		MainCanvas.clearKeys();
	}

	private void drawTitleScreen(Graphics graphics) {
		graphics.setColor(0);
		graphics.fillRect(0, 0, ImageUtil.screenWidth, ImageUtil.screenHeight);
		Resource.drawById(graphics, '\u00cc', (ImageUtil.screenWidth - Resource.findSprite('\u00cc').getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite('\u00cc').getHeight()) / 2, 0);
		Resource.drawById(graphics, '\u00ca', 5, ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight(), 0);
		Resource.drawById(graphics, 200, ImageUtil.screenWidth-Resource.findSprite('\u00c8').getWidth() - 5, ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight(), 0);
	}

	private void showMenu() {
		this.input.stop();
	}

	/**
	 * The tinted panel and the three sprites from animation 1083 are created only on the first
	 * call. Every call then marks only sprite 0 as running (anchor 0) and the others as waiting
	 * (anchor -1), so updateSprites restarts the chain from the first sprite.
	 */
	private void initSprites2() {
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

	private void updateStartMenu() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			applyEdgeInput();
		}
		MainCanvas.resetTouch();
		// Only key 65536 starts the game. It sets screen 19, resets the options state, queues the
		// start image and names "game" as the next screen.
		if (MainCanvas.consumeKey(65536)) {
			screenState = 19;
			initGameState();
			preloadGameImages();
			this.nextScreenName = "game";
			if (debugLog) {
				showText(this.nextScreenName, -1);
			}
		}
		MainCanvas.clearKeys();
	}

	/**
	 * anchor is used as a run flag: 0 means playing and -1 means waiting. A sprite that has
	 * stopped playing goes back to waiting.
	 */
	private void updateSprites() {
		if (this.sprites != null) {
			for (int n = 0; n < this.sprites.length; n++) {
				if (!this.sprites[n].playing) {
					this.sprites[n].anchor = -1;
				}
				if (this.sprites[n].anchor == 0) {
					this.sprites[n].update();
				} else {
					int spare=0;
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

	private void drawStartScreen(Graphics graphics) {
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
		int x202 = (ImageUtil.screenWidth - Resource.findSprite('\u00ca').getWidth()) / 2;
		int y202 = ImageUtil.screenHeight - Resource.findSprite('\u00ca').getHeight();
		Resource.findSprite(196);
		Resource.findSprite(231);
		int spare=0;
		Resource.drawById(graphics, 459, (ImageUtil.screenWidth - Resource.findSprite(459).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(459).getHeight()) / 2, 0);
		Resource.drawById(graphics, '\u00ca', x202, y202, 0);
	}

	private void preloadGameImages() {
		Loader.load(459);
	}

	private void initGameState() {
		this.menuIndex = 0;
		this.subIndex = 0;
		this.startTick = coinCount;
		setZones((ImageUtil.screenWidth - Resource.findSprite('\u0010').getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2, -1, -1, (ImageUtil.screenWidth + Resource.findSprite('\u0010').getWidth()) / 2 - Resource.findSprite('\u0010').getWidth() / 2, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2, Resource.findSprite('\u0010').getWidth() / 2, Resource.findSprite('\u0010').getHeight());
	}

	private void updateOptionsMenu() {
		if (MainCanvas.isTouchFlag((byte) 1)) {
			if (this.subIndex == 0) {
				applyEdgeInput();
				recordTouchStart();
				int spare = 0;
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
				// initGameState instead of the row grid.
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
			if (level.stageType > 0 && level.phase > 0 && level.iconIndex > 0 && achievementFlags[3] == 0) {
				achievementFlags[3] = 1;
				saveSettings();
				showDialogWithIcons(2, 3, (short) 1107, achievementIds[3]);
				screenState = 25;
			}
			if (level.level == 1 && level.state == 2 && achievementFlags[4] == 0 && achievementFlags[3] == 1) {
				achievementFlags[4] = 1;
				saveSettings();
				showDialogWithIcons(2, 3, (short) 1107, achievementIds[4]);
				screenState = 25;
			}
			if (level.level == 2 && level.stageType == 3 && level.phase == 3 && level.iconIndex == 3 && achievementFlags[5] == 0 && achievementFlags[4] == 1) {
				achievementFlags[5] = 1;
				saveSettings();
				showDialogWithIcons(2, 3, (short) 1107, achievementIds[5]);
				screenState = 25;
			}
			// Achievement 8 needs at least 30000 coins gained since initGameState recorded
			// startTick. It is skipped while dialogMode is 2.
			if (coinCount - this.startTick >= 30000 && achievementFlags[8] == 0 && dialogMode != 2) {
				achievementFlags[8] = 1;
				saveSettings();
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

	private void drawOptionsMenu(Graphics graphics) {
		if (dialogMode == 2) {
			// The count of 36-pixel background tiles is rounded up. For example, a width of 240
			// leaves 24 over, so 6+1 = 7 columns are drawn.
			int tilesX = ImageUtil.screenWidth % 36 > 0 ? ImageUtil.screenWidth / 36 + 1 : ImageUtil.screenWidth / 36;
			int tilesY = ImageUtil.screenHeight % 36 > 0 ? ImageUtil.screenHeight / 36 + 1 : ImageUtil.screenHeight / 36;
			for (int col = 0; col < tilesX; col++) {
				for (int row = 0; row < tilesY; row++) {
					Resource.drawById(graphics, StageView.iconIds[0], col * 36, row * 36, 0);
				}
			}
			Resource.drawById(graphics, StageView.panelIconIds[0], 0, 0, 0);
			int spare1 = 0;
			int spare2 = 0;
			int offsetX = Resource.findSprite('\u01d0').getWidth() + 3;
			drawSpriteRow(graphics, footerIds, offsetX, 0, 6);
			Resource.drawById(graphics, '\u01d0', 0, 0, 0);
			drawNumber(coinCount, graphics, 380, offsetX + 15, 5, 0);
		} else {
			renderScene(graphics);
		}
		int x56 = (ImageUtil.screenWidth - 2 * Resource.findSprite('8').getWidth()) / 2;
		int y56 = (ImageUtil.screenHeight - 2 * Resource.findSprite('8').getHeight()) / 2;
		int rowStep = Resource.findSprite('B').getHeight() + 10;
		int x61 = (ImageUtil.screenWidth - 2 * Resource.findSprite('=').getWidth()) / 2;
		int y61 = y56 + Resource.findSprite('=').getHeight() / 2;
		int x113 = (ImageUtil.screenWidth - Resource.findSprite('q').getWidth()) / 2;
		int y113Offset = (Resource.findSprite('=').getHeight() - Resource.findSprite('q').getHeight()) / 2;
		int x66 = (ImageUtil.screenWidth - 2 * Resource.findSprite('B').getWidth()) / 2;
		int firstRowY = y56 + (2 * Resource.findSprite('8').getHeight() - 3 * rowStep) / 2 + 10;
		int iconOffsetY = (Resource.findSprite('B').getHeight() - Resource.findSprite(bannerIds[0]).getHeight()) / 2;
		int iconOffsetX = (2 * Resource.findSprite('B').getWidth() - Resource.findSprite(bannerIds[0]).getWidth()) / 2;
		drawSpriteGrid(graphics, (short) '8', x56, y56);
		drawSpritePair(graphics, (short) '=', x61, y61);
		Resource.drawById(graphics, 'q', x113, y61 + y113Offset, 0);
		for (int n = 0; n < bannerIds.length; n++) {
			if (n == this.menuIndex) {
				drawSpritePair(graphics, (short) '\u00ed', x66, firstRowY + n * rowStep);
				drawSpritePair(graphics, (short) 'B', x66 - 5, firstRowY + n * rowStep - 5);
				Resource.drawById(graphics, bannerIds[n], x66 + iconOffsetX - 5, firstRowY + iconOffsetY + n * rowStep - 5, 0);
			} else {
				drawSpritePair(graphics, (short) 'B', x66, firstRowY + n * rowStep);
				Resource.drawById(graphics, bannerIds[n], x66 + iconOffsetX, firstRowY + iconOffsetY + n * rowStep, 0);
			}
		}
		int footerLeftX = (Resource.findSprite(196).getWidth() - Resource.findSprite('\u00ca').getWidth()) / 2;
		int footerY = ImageUtil.screenHeight - Resource.findSprite(196).getHeight() - Resource.findSprite(231).getHeight() / 2;
		int footerRightX = ImageUtil.screenWidth - (Resource.findSprite(196).getWidth() + Resource.findSprite(231).getWidth()) / 2;
		Resource.drawById(graphics, 196, ImageUtil.screenWidth - Resource.findSprite(196).getWidth(), ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 2);
		Resource.drawById(graphics, 196, 0, ImageUtil.screenHeight - Resource.findSprite(196).getHeight(), 0);
		// While the overlay is open, its panel and buttons are drawn and the method returns before
		// the normal footer buttons.
		if (this.subIndex >= 1) {
			Resource.drawById(graphics, '\u045f', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 5, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2 + 5, 0);
			Resource.drawById(graphics, '\u045f', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2 + 33, (ImageUtil.screenHeight - Resource.findSprite('\u0010').getHeight()) / 2 + 5, 0);
			drawSpritePair(graphics, (short) '\u0449', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(1097).getHeight()) / 2);
			Resource.drawById(graphics, '\u0315', (ImageUtil.screenWidth - Resource.findSprite(789).getWidth()) / 2, (ImageUtil.screenHeight - Resource.findSprite(789).getHeight()) / 2, 0);
			Resource.drawById(graphics, '\u00ca', (ImageUtil.screenWidth - 2 * Resource.findSprite(1097).getWidth()) / 2, (ImageUtil.screenHeight + Resource.findSprite('\u0010').getHeight()) / 2 - Resource.findSprite('\u00ca').getHeight(), 0);
			Resource.drawById(graphics, '\u00c8', (ImageUtil.screenWidth + 2 * Resource.findSprite(1097).getWidth()) / 2 - Resource.findSprite('\u00ca').getWidth(), (ImageUtil.screenHeight + Resource.findSprite('\u0010').getHeight()) / 2 - Resource.findSprite('\u00ca').getHeight(), 0);
			return;
		}
		Resource.drawById(graphics, '\u00ce', footerRightX, footerY, 0);
		Resource.drawById(graphics, '\u00ca', footerLeftX, footerY, 0);
	}

	private void loadGameAssets() {
		Loader.load(25);
		Loader.load(67);
		Loader.load(27);
		Loader.load(789);
	}

	/**
	 * Resets drag and timing state, then builds entries. Type 0 picks by attempts: values 0 to 4
	 * give 4, 2, 3, 3 and 1 entries, using menuLabels 0 to 12 in order. Other types pick by
	 * chosenSlot: values 0 to 3 give 3, 5, 2 and 3 entries, using altMenuLabels 0 to 12. Any value
	 * outside these ranges keeps the previous entries.
	 */
	private void setMenuType(int type) {
		markPause();
		this.dragDelta = 0;
		this.contentHeight = 0;
		this.lastTick = System.currentTimeMillis();
		this.animating = false;
		this.menuType = (byte) type;
		if (this.menuType == 0) {
			if (this.attempts == 0) {
				this.entries = new Message[4];
				this.entries[0] = new Message(this.menuLabels[0], 0);
				// The second Message argument alternates between 0 and 16711680 (0xFF0000), except
				// in the chosenSlot 3 list, which starts with 16711680.
				this.entries[1] = new Message(this.menuLabels[1], 16711680);
				this.entries[2] = new Message(this.menuLabels[2], 0);
				this.entries[3] = new Message(this.menuLabels[3], 16711680);
			} else if (this.attempts == 1) {
				this.entries = new Message[2];
				this.entries[0] = new Message(this.menuLabels[4], 0);
				this.entries[1] = new Message(this.menuLabels[5], 16711680);
			} else if (this.attempts == 2) {
				this.entries = new Message[3];
				this.entries[0] = new Message(this.menuLabels[6], 0);
				this.entries[1] = new Message(this.menuLabels[7], 16711680);
				this.entries[2] = new Message(this.menuLabels[8], 0);
			} else if (this.attempts == 3) {
				this.entries = new Message[3];
				this.entries[0] = new Message(this.menuLabels[9], 0);
				this.entries[1] = new Message(this.menuLabels[10], 16711680);
				this.entries[2] = new Message(this.menuLabels[11], 0);
			} else if (this.attempts == 4) {
				this.entries = new Message[1];
				this.entries[0] = new Message(this.menuLabels[12], 0);
			}
		} else if (this.chosenSlot == 0) {
			this.entries = new Message[3];
			this.entries[0] = new Message(this.altMenuLabels[0], 0);
			this.entries[1] = new Message(this.altMenuLabels[1], 16711680);
			this.entries[2] = new Message(this.altMenuLabels[2], 0);
		} else if (this.chosenSlot == 1) {
			this.entries = new Message[5];
			this.entries[0] = new Message(this.altMenuLabels[3], 0);
			this.entries[1] = new Message(this.altMenuLabels[4], 16711680);
			this.entries[2] = new Message(this.altMenuLabels[5], 0);
			this.entries[3] = new Message(this.altMenuLabels[6], 16711680);
			this.entries[4] = new Message(this.altMenuLabels[7], 0);
		} else if (this.chosenSlot == 2) {
			this.entries = new Message[2];
			this.entries[0] = new Message(this.altMenuLabels[8], 0);
			this.entries[1] = new Message(this.altMenuLabels[9], 16711680);
		} else if (this.chosenSlot == 3) {
			this.entries = new Message[3];
			this.entries[0] = new Message(this.altMenuLabels[10], 16711680);
			this.entries[1] = new Message(this.altMenuLabels[11], 0);
			this.entries[2] = new Message(this.altMenuLabels[12], 0);
		}
	}

	/**
	 * Shared by every handler here to pick the active screen. handleDialogInput and
	 * updateLoadingScreen set it from focusIndex.
	 */
	public static int screenState;
	public Dialog musicPlayer;
	public int dragDelta;
	public int scrollX;
	public int textStartY;
	public int contentHeight;
	public static short state = 0;
	public static short bgY = 0;
	public byte textMode;
	/**
	 * Distance still to be eased back by updateScroll4. Zero means no snap-back is pending.
	 */
	public int scrollOffset = 0;
	/**
	 * Count of filled progress slots, from 0 to 9. It is reset by pickRandomTip and advanced by
	 * handlePendingAction.
	 */
	public int animStep;
	public long animTimestamp;
	public String tipText;
	public static final short[] buttonIds = {240, 241};
	public static final short[] arrowIcons = {345, 346};
	public static boolean active = false;
	public static boolean logoReady = false;
	public static final short[] menuIds = {'\u0086', '\u0087', '\u0088', '\u0089', '\u008a', '\u008b', '\u00a7', '\u00a8', '\u00dc'};
	public static final short[] alternateIconIds = {'\u008a', '\u008b', '\u0089', '\u0088', '\u0086', '\u00a7', '\u00a8', '\u0087'};
	public SafeRandom random = new SafeRandom();
	public static final short[] cursorIds;
	public static final short[] bannerIds;
	public static short cursorIcon;
	public static final short[] itemIds;
	public static final short[] animIds;
	public static final short[] bonusIds;
	public static final short[] effectIds;
	public static final short[] bonusIds2;
	public static final short[] backdropIds;
	public static byte[] levelCounts;
	public static boolean statusFlag;
	public static final short[] bonusTable;
	public static final short[] frameIds;
	public static final short[] footerIds;
	public StageView level;
	public LevelLoader animator = new LevelLoader();
	public Hashtable activeEnemies = new Hashtable();
	public static final short[][] layoutTable;
	public static final int[][] levelTable;
	public int selectedIndex;
	public String titleText = "EXAMPLESOFT\u8363\u8a89\u51fa\u54c1";
	public String contactText = "EXAMPLESOFT \n\u5ba2\u670d\u7535\u8bdd\uff1a000-0000000 \n\u5ba2\u670d\u90ae\u7bb1\uff1asupport@studio.example \n";
	public String currentText;
	/**
	 * Screen to return to when a dialog or the loading screen is left. setMode sets it.
	 */
	public int focusIndex = -1;
	public byte menuType;
	public int chosenSlot = 0;
	public int attempts = 0;
	/**
	 * coinCount as recorded by initGameState, used to measure coins gained in updateOptionsMenu.
	 */
	public int startTick = 0;
	public int menuIndex = 0;
	/**
	 * 0 while the banner list has focus, 1 or more while the overlay is open.
	 */
	public int subIndex = 0;
	public long lastTick = 0L;
	public boolean animating = false;
	public static Font font;
	private Sprite[] sprites;
	public Image background;

	public byte cursorIndex;

	/**
	 * Signed scroll step set by updateScroll4 and added to scrollX while dragging.
	 */
	public static int scrollSpeed;

	/**
	 * When set, the next screen's text is shown as screens change.
	 */
	public static boolean debugLog;

	public Message[] entries;

	public static short[] achievementIds;
	/**
	 * Indexed by achievement: flags 3, 4, 5 and 8 are set once here and saved.
	 */
	public static final byte[] achievementFlags;
	public static long startMillis;
	public static int[] levelList;
	public static int coinCount;
	public static int cursorDelta;
	/**
	 * Chooses the level load path in handlePendingAction and is -1 after it runs. A value of 2
	 * also switches drawOptionsMenu to its tiled background.
	 */
	public static byte dialogMode;
	public String nextScreenName;
	public MainCanvas input;
}
