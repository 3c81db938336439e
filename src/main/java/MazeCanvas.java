/*
 * Runs one maze game screen: it builds the maze image and its tile tables, places the actors, and
 * does all per-frame movement, AI and drawing from inside paint. buildMaze expands the packed left
 * half of the map into a 32-column tile string, then derives moveMask, openMask and tileTypes, and
 * calls resetLevel and setupActors. Each paint scrolls the view after the player, draws the cached
 * maze, and then branches on game.state. When playing, it moves the player and each active ghost
 * through alignGhost, a position step, paint, moveGhost and updateGhost. Positions are fixed point
 * with 8 fraction bits, and a tile is 4 pixels, so a position shifted right by 10 gives a tile.
 */
import java.io.IOException;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class MazeCanvas extends Canvas {


	private static final int DEFAULT_FLAG = 1;

	// Screen
	int viewX;
	/**
	 * viewX and viewY are the scroll offsets in pixels, kept within 0..viewRangeX and
	 * 0..viewRangeY unless that axis is fixed.
	 */
	int viewY;
	int viewRangeX;
	int viewRangeY;
	int centerX;
	int centerY;
	int canvasWidth;
	int canvasHeight;
	int mazeWidth;
	int mazeHeight;
	int powerTimer;
	int pelletCount;
	int flashTimer;
	int scoreImageY;
	int popupX;
	int popupY; // Popup image position
	int popupBaseY;
	int popupOffset;
	int popupWidth;
	int popupTimer;
	int offsetX;
	int offsetY; // Centres the maze on the screen

	int clipX;
	int clipY; // Clip when scrolling ghosts off screen
	
	int viewWidth;
	int viewHeight;
	/**
	 * The frame that clears the screen returns early, so one frame draws nothing else.
	 */
	boolean needsClear; // Clear the whole screen on the next paint
	boolean fixedX;
	boolean fixedY; // True if screen is bigger than maze
	boolean blinkState; // True when power pellet
	boolean largeScreen; // True when screen is taller than 143

	/**
	 * Sixteen hex digits per row for 31 rows describe the left half of the maze only; buildMaze
	 * mirrors it.
	 */
	String[] levelMap = new String[]{ 
			"ff76666666666668ff31111111111114ff31b55c1b555c14ff32400314000314ff31d66e1d666e1dff31111111111111ff31b55c1bc1b555ff31d66e1431d668ff31111114311114ff95555c14955c04fffffff314766e0dfffffff314300000fffffff31430b55fff66666e1de04fff0000000010004fffff66666c1bc04000fffffff31430d666fffffff314300000fffffff31430b555ff76666e1de0d668ff31111111111114ff31b55c1b555c14ff31d6831d666e1dff32114311111111ff95c1431bc1b555ff76e1de1431d668ff31111114311114ff31b5555a955c14ff31d66666666e1dff31111111111111ff95555555555555"
	};

	String mapText;
	/**
	 * moveMask holds exit bits (1 north, 2 south, 4 west, 8 east) only at tiles where a ghost must
	 * decide; openMask keeps every open exit.
	 */
	int[] moveMask;
	int[] openMask;
	/**
	 * Values come from subtracting '0' from the characters of mapText.
	 */
	int[] tileTypes; // 0 = nothing, 1 = pellet, 2 = power pellet, 4 = wall

	// Direction bits tried in order, indexed by ghost type * 8 + turnIndex value
	int[] turnTable = {0, 0, 0, 0, 0, 0, 0, 0,
		1, 2, 4, 8, 1, 2, 4, 8, 1, 2, 4, 8,
		1, 2, 8, 4, 1, 4, 2, 8, 1, 4, 2, 8,
		4, 1, 8, 2, 4, 1, 8, 2};

	/**
	 * Indexed by ghost type * 16 + cycleIndex; a value below 5 is an offset into that type's
	 * eight-entry turnTable row, and 5 selects the fixed north, south, west, east order instead.
	 */
	int[] turnIndex = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 2, 3, 4, 0, 1, 2, 3, 4, 5, 1, 2, 3, 4, 0, 0, 2, 4,
	                   1, 3, 5, 4, 0, 2, 4, 1, 3, 5, 2, 0, 0, 0, 5, 1, 5, 2, 5, 3, 0, 1, 2, 3, 5, 4, 3, 2, 0, 0, 1, 2, 3, 5, 4, 2, 
	                   0, 5, 2, 3, 4, 5, 1, 2, 0}; // For Rotating Turn Table
	int[] oppositeDir = {0, 2, 1, 0, 8, 0, 0, 0, 4}; // Reverse of each direction bit
	int[] turnDirs = {0, 2, 3, 0, 1, 0, 0, 0, 0}; // frameY value for each direction bit
	/**
	 * Indexed by actor type + levelIndex; levelIndex is at most 25 and type at most 4, which stays
	 * inside the 30 entries.
	 */
	int[] speedTable = {512, 428, 300, 256, 480, 512, 460, 500, 356, 500, 700, 580, 540, 456, 620, 700, 620, 570, 526, 680, 
		700, 680, 600, 560, 700, 740, 700, 640, 600, 720};
	/**
	 * Power-pellet duration in frames for levels 0 to 5; later levels reuse the last entry.
	 */
	int[] frightenTimes = {340, 240, 180, 100, 60, 30};

	int levelIndex = 0;
	Pman game;

	Display display;

	public Image spriteSheet, altSpriteSheet, mazeImage, scoreBoxImage, highScoreImage;
	public Image [] digits = new Image[10];

	Font fontSmall = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
			Font.SIZE_SMALL);

	Font fontMedium = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
			Font.SIZE_MEDIUM);
	Font fontLarge = Font.getFont(Font.FACE_MONOSPACE, Font.STYLE_BOLD,
			Font.SIZE_LARGE);
	
	Graphics mazeGraphics; // Static Image (Pellets and Portals only)
	Graphics scoreGraphics; // Score Box
	Graphics highScoreGraphics;
	Graphics[] digitGraphics = new Graphics[10];

	String hexDigits = "0123456789abcdef"; // Quick lookup table
	/**
	 * Maps a hex map code to a tile type: 0 empty, 1 pellet, 2 power pellet, and every piece code
	 * from 3 up becomes wall '4'.
	 */
	String tileCodes = "0124444444444444";
	/**
	 * Swaps paired piece codes (3 and 4, 7 and 8, and so on) so that mirrored wall pieces face the
	 * other way.
	 */
	int[] mirrorIndex = { 0, 1, 2, 4, 3, 5, 6, 8, 7, 10, 9, 12, 11, 14, 13,
			15 };

	/**
	 * The maze is 110 by 122 pixels; the fields set here decide whether it scrolls or sits centred
	 * on the screen.
	 */
	MazeCanvas(Display display, Pman game) {
		super();
		this.game = game;
		this.display = display;
		canvasWidth = getWidth();
		canvasHeight = getHeight();

		viewY = 0;
		viewX = 0;
		needsClear = true;
		fixedY = false;
		fixedX = false;
		flashTimer = 0;
		// A positive range is the number of pixels the view can scroll; zero or less means the
		// screen already fits the maze on that axis.
		viewRangeX = 110 - canvasWidth;
		viewRangeY = 122 - canvasHeight;
		// Negative when the screen is smaller, for example a 100-pixel-wide screen gives offsetX
		// -5.
		offsetX = (canvasWidth - 110) >> 1;
		offsetY = (canvasHeight - 122) >> 1;

		// The large-screen path draws the maze fixed at the offsets, with the score row above it
		// and the lives row below it.
		if (canvasHeight > 143) {
			largeScreen = true;
		}
		
		System.out.println(canvasWidth + "," + canvasHeight + (largeScreen ? "True" : "False"));

		viewWidth = 110;
		viewHeight = 122;

		// The view aims to put the player's 8-pixel sprite in the middle, so half the screen less
		// 4.
		centerX = (canvasWidth / 2) - 4;
		centerY = (canvasHeight / 2) - 4;

		if (viewRangeX <= 0) {
			fixedX = true;
		}
		if (viewRangeY <= 0) {
			fixedY = true;
		}

		mazeWidth = (canvasWidth < 110) ? 110 : canvasWidth;
		mazeHeight = (canvasHeight < 122) ? 122 : canvasHeight;

		// Pellets are erased from this image as they are eaten, so it holds the current state of
		// the maze.
		mazeImage = Image.createImage(110, 122);
		mazeGraphics = mazeImage.getGraphics();

		scoreBoxImage = Image.createImage(70, 30);
		scoreGraphics = scoreBoxImage.getGraphics();
		scoreGraphics.setColor(0x44);
		scoreGraphics.fillRect(0, 0, 70, 30);
		scoreGraphics.setColor(0xffff00);
		scoreGraphics.drawRect(0, 0, 69, 29);
		scoreGraphics.drawRect(2, 2, 65, 25);
		scoreGraphics.setColor(0xfffffd);
		scoreGraphics.setFont(fontSmall);
		scoreGraphics.drawString("Score", 35, 2, Graphics.HCENTER
				| Graphics.TOP);

		scoreGraphics.setFont(fontMedium);

		highScoreImage = Image.createImage(90, 50);
		highScoreGraphics = highScoreImage.getGraphics();
		// Starts at -50 so that the score box stays off screen until showScore moves it.
		scoreImageY = -50;

		try {
			// Monochrome displays load the sheets whose names end in "b".
			String suffix = display.isColor() ? "" : "b";
			spriteSheet = Image.createImage("/g" + suffix + ".png");
			altSpriteSheet = Image.createImage("/t" + suffix + ".png");
		} catch (IOException e) {
			System.out.println("Unable to load image!!");
		}
		// Pre-render number images
		for (int i = 0; i < 10; i++) {
			// Each digit is cut from the sprite sheet at x = 60 + 4 * digit, y = 32, so drawing
			// needs no clipping later.
			digits[i] = Image.createImage(4, 7);
			digitGraphics[i] = digits[i].getGraphics();
			digitGraphics[i].drawImage(spriteSheet, -60 - (i << 2), -32,
					Graphics.LEFT | Graphics.TOP);
		}

	}

	/**
	 * Blanks the maze image only; the screen itself is cleared through needsClear.
	 */
	public void clearMaze() {
		mazeGraphics.setClip(0, 0, mazeWidth, mazeHeight);
		mazeGraphics.setColor(0);
		mazeGraphics.fillRect(0, 0, mazeWidth, mazeHeight);
	}

	/**
	 * Repaints only the number area of the box, keeping the frame and the "Score" label drawn in
	 * the constructor.
	 */
	public void showScore(int offset) {
		scoreImageY = offset;
		scoreGraphics.setColor(0x44);
		scoreGraphics.fillRect(3, 11, 62, 16);
		scoreGraphics.setColor(0xffff88);
		scoreGraphics.drawString(game.score + "", 35, 12, Graphics.TOP
				| Graphics.HCENTER);
	}

	/**
	 * Raising the high score here also sets game.forceSave, so the score must pass through this
	 * method for that flag to be set.
	 */
	public void drawScore(Graphics g) {
		drawNumber(g, offsetX + 21, offsetY - 9, game.score, 6);
		if (game.score > game.hiScore) {
			game.forceSave = true;
			game.hiScore = game.score;
			drawHighScore(g);
		}
	}
	public void drawHighScore(Graphics g) {
		drawNumber(g, offsetX + 76, offsetY - 9, game.hiScore, 6);
	}
	/**
	 * Slots run right to left at 9-pixel steps; slot i shows an icon only while i + 1 < lives, so
	 * 3 lives show two icons and the life in play is not shown.
	 */
	public void drawLives(Graphics g) {
		g.setColor(0);
		for (int i = 0; i < 3; i++) {
			g.setClip(offsetX + 103 - (i * 9), offsetY + 123, 8, 8);
			if (i + 1 >= game.lives) {
				g.fillRect(offsetX + 103 - (i * 9), offsetY + 123, 8, 8);
			} else {
				g.drawImage(spriteSheet, offsetX + 103 - 24 - (i * 9), offsetY
						+ 123, Graphics.TOP | Graphics.LEFT);
			}
		}
	}

	public void drawLevelNumber(Graphics g) {
		drawNumber(g, offsetX + 21, offsetY + 123, game.rounds, 2);
	}
	/**
	 * Right-aligned and zero-padded to size digits, least significant first; 1234 with size 6
	 * shows 001234, and higher digits beyond size are dropped.
	 */
	public void drawNumber(Graphics g, int x, int y, int number, int size) {
		x += size * 5;
		for (int i = 0; i < size; i++) {
			g.drawImage(digits[number % 10], x, y, Graphics.TOP
					| Graphics.LEFT);
			number /= 10;
			x -= 5;
		}
	}
	/**
	 * Must be called again after score or hiScore change, because the image is only drawn here.
	 */
	public void renderHighScoreImage() {
		highScoreGraphics.setColor(0);
		highScoreGraphics.fillRect(0, 0, 90, 50);
		highScoreGraphics.setColor(0xffff00);
		highScoreGraphics.setFont(fontSmall);
		highScoreGraphics
		.drawString("HIGH SCORE", 45, 0, Graphics.TOP | Graphics.HCENTER);
		highScoreGraphics.drawString("LAST SCORE", 45, 25, Graphics.TOP
				| Graphics.HCENTER);

		highScoreGraphics.setColor(0xffff);

		highScoreGraphics.drawString(game.hiScore + "", 45, 10, Graphics.TOP
				| Graphics.HCENTER);

		highScoreGraphics.drawString(game.score + "", 45, 34, Graphics.TOP
				| Graphics.HCENTER);
	}
	/**
	 * Type 1 uses a 67-pixel-wide source at x offset 23; other types use 23 pixels at offset 0.
	 * The source row is row * 8 + 53, and the popup is clamped inside the 110-pixel maze width.
	 */
	public void setPopup(int type, int row, int time) {
		popupWidth = (type == 1) ? 67 : 23;
		popupX = (game.player.posX >> 8) - (popupWidth >> 1) + 4;
		if (popupX < 0) {
			popupX = 0;
		}
		if (popupX + popupWidth > 110) {
			popupX = 110 - popupWidth;
		}
		popupY = game.player.posY >> 8;
		popupOffset = (type == 1) ? 23 : 0;
		popupBaseY = (row << 3) + 53;
		this.popupTimer = time;
	}

	/**
	 * Unlike setPopup, only the left edge is clamped here.
	 */
	public void setPopupAt(int type, int row, int time, int x, int y) {
		popupWidth = (type == 1) ? 67 : 23;
		popupX = x - (popupWidth >> 1) + 4;
		if (popupX < 0) {
			popupX = 0;
		}
		popupY = y;
		popupOffset = (type == 1) ? 23 : 0;
		popupBaseY = (row << 3) + 53;
		this.popupTimer = time;
	}

	/**
	 * Clamping to 0 comes first and then to the range; on a fixed axis the range may be negative,
	 * but the value is then not stored.
	 */
	public void setViewOffset(int x, int y) {
		if (x < 0) {
			x = 0;
		}
		if (y < 0) {
			y = 0;
		}
		if (x >= viewRangeX) {
			x = viewRangeX;
		}
		if (y >= viewRangeY) {
			y = viewRangeY;
		}
		if (!fixedX) {
			viewX = x;
		}
		if (!fixedY) {
			viewY = y;
		}

		// Ghost sprites draw relative to this camera; the extra pixel matches the one-pixel shift
		// used in drawing.
		Sprite.offsetX = -viewX + 1;
		Sprite.offsetY = -viewY + 1;

	}

	/**
	 * Must run before any movement, since moveGhost and alignGhost read the arrays built here; it
	 * ends by resetting timers and actors.
	 */
	public void buildMaze() {
		needsClear = true;
		pelletCount = 0;
		int c = 0;
		// Any int modulo 1 is 0, so the single map entry is always used.
		String mData = levelMap[game.level % 1];
		// Cycles through five colour rows of maze pieces, one per round.
		int portalColor = (game.rounds - 1) % 5;
		StringBuffer m = new StringBuffer(256);

		// 256 runs of four spaces make 1024 characters, the 32-column grid; the 31 rows written
		// below fill the first 992 of them.
		for (int i = 0; i < 256; i++) {
			m.append("    ");
		}

		mazeGraphics.setClip(0, 0, mazeWidth + 1, mazeHeight + 1);
		mazeGraphics.setColor(0);
		mazeGraphics.fillRect(0, 0, mazeWidth, mazeHeight);

		// Build 16 x 31 half and mirror it to 32 x 31
		for (int i = 0; i < 31; i++) {
			// Each code goes to column j and its mirrored code to column 31 - j on the same row.
			for (int j = 0; j < 16; j++) {
				int e = hexDigits.indexOf(mData.charAt(c++));
				// Codes 0 and 15 draw nothing; all other codes draw a piece on both halves.
				if (e > 0 && e < 15) {
					drawPortal(j, i, e, portalColor);
					if (e == 1) {
						// Pellet appears on both mirrored halves
						pelletCount += 2;
					}
				}
				// 0 is blank, 1 is food, 2 is power, 4 is wall
				m.setCharAt((i << 5) + j, tileCodes.charAt(e));
				// Only code 1 adds to pelletCount, so power pellets are not needed to clear the
				// level.
				m.setCharAt((i << 5) + (31 - j), tileCodes.charAt(mirrorIndex[e]));

			}
		}

		mazeGraphics.setClip(0, 0, mazeWidth + 1, mazeHeight + 1);
		mapText = m.toString();
		c = mapText.length();

		moveMask = new int[c];
		openMask = new int[c];
		tileTypes = new int[c];
		// Calculate ways of moving from each tile for ghosts
		for (int i = 34; i < c - 34; i++) {
			// The loop skips the first and last 34 cells so that the reads of i - 32 and i + 32
			// stay inside the string.
			moveMask[i] = 0;
			int exits = 0;
			if (mapText.charAt(i) < '4') {

				if (mapText.charAt(i - 32) < '4') {
					// North
					moveMask[i] = 1;
					exits++;
				}
				if (mapText.charAt(i + 32) < '4') {
					// South
					moveMask[i] |= 2;
					exits++;
				}
				if (mapText.charAt(i - 1) < '4') {
					// West
					moveMask[i] |= 4;
					exits++;
				}
				if (mapText.charAt(i + 1) < '4') {
					// East
					moveMask[i] |= 8;
					exits++;
				}
				// openMask keeps the full exits before junction filtering; the player and
				// alignGhost use it to test walls.
				openMask[i] = moveMask[i];
				if (exits < 2 || moveMask[i] == 3 || moveMask[i] == 12) {
					// Dead ends and straight corridors need no decision
					moveMask[i] = 0;
				}
			}
		}

		// Numeric tile types let moveGhost test and clear pellets without touching the string.
		for (int i = 0; i < tileTypes.length; i++) {
			tileTypes[i] = mapText.charAt(i) - '0';
		}
		resetLevel();

		System.gc();
	}

	public void drawPortal(int x, int y, int value, int color) {
		// Tile (x, y) becomes pixel (4x - 9, 4y - 1); the mirror at 106 - x equals column 31 - x,
		// for example column 3 at pixel 3 and column 28 at pixel 103.
		x = (x << 2) - 9;
		y = (y << 2) - 1; // Adjust for center
		mazeGraphics.setClip(x, y, 4, 4);
		mazeGraphics.drawImage(spriteSheet, x - (value << 2), y
				- (32 + (color << 2)), Graphics.LEFT | Graphics.TOP);
		// The mirrored copy uses the swapped piece code so that it faces the other way.
		mazeGraphics.setClip(106 - x, y, 4, 4);
		mazeGraphics.drawImage(spriteSheet, 106 - x
				- (mirrorIndex[value] << 2), y - (32 + (color << 2)),
				Graphics.LEFT | Graphics.TOP);
	}

	/**
	 * Called by buildMaze and usable alone to restart a level without redrawing eaten pellets.
	 */
	public void resetLevel() {
		powerTimer = 0;
		flashTimer = 0;
		// Levels above 5 share the level 5 speed row, five entries per level.
		levelIndex = (game.level < 6 ? game.level : 5) * 5;

		// Centres the maze: when the screen is wider this is negative, which puts the maze in the
		// middle.
		viewX = -((canvasWidth - 110) / 2);
		viewY = -((canvasHeight - 122) / 2);
		Sprite.offsetX = -viewX + 1;
		Sprite.offsetY = -viewY + 1;

		clipX = 0;
		clipY = 0;
		// On a fixed axis the clip follows the centred view, because viewX does not change there.
		if (fixedX) {
			clipX = viewX;
		}
		if (fixedY) {
			clipY = viewY;
		}

		setupActors();

	}
	/**
	 * Each startData row of five gives a sprite cell column and row, a start pixel x and y, and a
	 * start timer, applied to ghosts 0 to 4.
	 */
	public void setupActors() {

		//                 Cell        PX    PY    Timer
		int[] startData = {   1,    0,   52,   88,    1,
				1,    6,   50,   40,   1,
				2,    7,   42,   53,   150,
				3,    8,   50,   53,   80,
				2,    9,   58,   53,   200
		};
		// All six ghost slots are reset first, although only the first five are given start data.
		for (int i = 0; i < 6; i++) {
			game.ghosts[i].reset();
		}
		// Every ghost starts facing north; ghost 1 is turned west just below.
		for (int i = 0; i < startData.length; i += 5) {
			game.ghosts[i / 5].setFrame(startData[i], startData[i + 1]);
			game.ghosts[i / 5].setPixel(startData[i + 2], startData[i + 3]);
			game.ghosts[i / 5].timer = startData[i + 4];
			game.ghosts[i / 5].active = true;
			game.ghosts[i / 5].dir = 1;
		}

		// The player starts moving west at the level's base speed, with no turn queued.
		game.player.setAnim(1,5,true);
		game.player.setVelocity(-speedTable[levelIndex],0);
		game.player.dir = 4;
		game.player.nextDir = -1;

		game.ghosts[1].dir = 4; // West
		game.ghosts[1].setVelocity(-256,0);

		// Mode 3 is the bobbing state in the house; the timers of 150, 80 and 200 frames decide
		// when each ghost leaves.
		game.ghosts[2].mode = 3;
		game.ghosts[2].setVelocity(0,256);
		game.ghosts[3].mode = 3;
		game.ghosts[3].setVelocity(0,-256);
		game.ghosts[4].mode = 3;
		game.ghosts[4].setVelocity(0,256);

		// The bonus starts hidden at the maze centre; moveGhost shows it when pelletCount reaches
		// 180 or 80.
		game.bonus.setVelocity(0, 0);
		game.bonus.setFrame(((game.level < 4) ? game.level : 3), 12);
		game.bonus.setPixel(52, 64);
		game.bonus.mode = 9;
		game.bonus.active = false;
		
	}

	/**
	 * Game logic runs here, so each repaint is one game tick, and the early returns below also
	 * stop movement for that frame.
	 */
	protected void paint(Graphics g) {

		// The camera follows the player's pixel position before anything is drawn.
		setViewOffset((game.player.posX >> 8) - centerX,
				(game.player.posY >> 8) - centerY);

		if (needsClear) {
			g.setClip(0, 0, canvasWidth, canvasHeight);
			g.setColor(0);
			g.fillRect(0, 0, canvasWidth, canvasHeight);
			needsClear = false;
			return;
		}

		// On large screens the maze stays fixed at the centring offsets; otherwise it is drawn
		// shifted by the scroll.
		if (largeScreen) {
			g.drawImage(mazeImage, (offsetX), (offsetY), Graphics.TOP
					| Graphics.LEFT);
		} else {
			g.drawImage(mazeImage, -viewX, -viewY, Graphics.TOP
					| Graphics.LEFT);
		}

		// Black strips over the tunnel mouths (6 pixels left and 8 right, at rows 53 to 60) hide
		// sprites while they wrap.
		if (game.state == 1) {
			g.setColor(0);
			g.fillRect(-viewX-6, -viewY + 53, 6, 8);
			g.fillRect(-viewX+110, -viewY + 53, 8, 8);
		}
		// The popup draws from the sprite sheet through a popupWidth by 8 clip, placed with the
		// ghost camera.
		if (popupTimer > 0) {
			// Draw popup image
			popupTimer--;
			g.setClip(popupX + Sprite.offsetX, popupY + Sprite.offsetY, popupWidth, 8);
			g.drawImage(spriteSheet, Sprite.offsetX + popupX - popupOffset, Sprite.offsetY + popupY - popupBaseY, Graphics.LEFT | Graphics.TOP);

			// Don't redraw rest of sprites
			if (game.state == 1) {
				// While a popup shows during play, the return skips all movement, so the game
				// pauses until popupTimer reaches 0.
				return;
			}

		}

		switch (game.state) {
		case 1: // Playing
			// Wrapping at pixel -4 or 106 moves the player 108 pixels to the other tunnel mouth.
			if (game.player.posX >> 8 < -4) {
				game.player.posX += 108 * 256;
			}
			else if (game.player.posX >> 8 > 106) {
				game.player.posX -= 108 * 256;
			}
			game.player.findHit();
			// Only ghosts 0 to 4 are updated. Aligning happens before the position step so that a
			// ghost headed into a wall stops first; moveGhost and updateGhost then act on the new
			// position.
			for (int i = 0; i < 5; i++) {
				Sprite gx = game.ghosts[i];
				if (gx.active) {
					// Modes 3 and above follow scripted paths in updateGhost, so wall checks apply
					// only to modes 0 to 2.
					if (gx.mode < 3) {
						alignGhost(gx);
					}
					gx.posX += gx.velX;
					gx.posY += gx.velY;
					gx.paint(g);
					moveGhost(gx);
					updateGhost(gx);
				}
			}
			if (game.bonus.active) {
				game.bonus.paint(g);
			}

			// Draw Score

			if (largeScreen) {
				if (game.score != game.shownScore) {
					g.setClip(0,0,canvasWidth,canvasHeight);
					drawScore(g);
					game.shownScore = game.score;
					// The extra life at more than 20000 points is given once, guarded by
					// bonusGiven, in both screen paths.
					if (!game.bonusGiven && game.score > 20000) {
						setPopup(1, 7, 20);
						game.bonusGiven = true;
						game.lives++;
					}
				}
				if (game.lives != game.shownLives) {
					g.setClip(0,0,canvasWidth,canvasHeight);
					drawLives(g);
					game.shownLives = game.lives;
				}
			} else {
				if (!game.bonusGiven && game.score > 20000) {
					setPopup(1, 7, 20);
					game.bonusGiven = true;
					game.lives++;
				}
			}

			// Later drawing is limited to the maze view area.
			g.setClip(clipX, clipY, viewWidth, viewHeight);
			break;

		case 2: // Player animation

			// Small screens blank the strip above the maze and then show the sliding score box at
			// scoreImageY.
			game.player.paint(g);
			if (!largeScreen) {
				g.setColor(0);
				g.setClip(0,0, mazeWidth, mazeHeight);
				g.fillRect(0, -1, mazeWidth, -viewY);
				g.setClip((canvasWidth - 70) / 2, clipY, viewWidth, viewHeight);
				g.drawImage(scoreBoxImage, (canvasWidth - 70) / 2, scoreImageY,
						Graphics.TOP | Graphics.LEFT);
			}
			break;

		case 3: // Level Start
			// On large screens this state also draws the sprite-sheet labels and the full score,
			// high score, level and lives rows.
			for (int i = 0; i < 5; i++) {
				game.ghosts[i].paint(g);
			}
			if (largeScreen) {
				g.setClip(offsetX, (canvasHeight >> 1) - 70, 23, 7);
				g.drawImage(spriteSheet, (canvasWidth >> 1) - 115, (canvasHeight >> 1) - 109, Graphics.TOP | Graphics.LEFT);
				g.setClip((canvasWidth >> 1) - 55 + 70, (canvasHeight >> 1) - 70, 9, 7);
				g.drawImage(spriteSheet, (canvasWidth >> 1) - 138 + 70, (canvasHeight >> 1) - 109, Graphics.TOP | Graphics.LEFT);
				g.setClip(offsetX, (canvasHeight >> 1) + 62, 24, 7);
				g.drawImage(spriteSheet, (canvasWidth >> 1) - 115, (canvasHeight >> 1) + 16, Graphics.TOP | Graphics.LEFT);

				g.setClip(0,0,canvasWidth,canvasHeight);


				drawScore(g);
				drawHighScore(g);
				
				drawLevelNumber(g);
				drawLives(g);

			}
			g.setClip(clipX, clipY, viewWidth, viewHeight);
			break;

		case 4: // Player death
			// Drawn in reverse so that lower-index ghosts end up on top.
			for (int i = 4; i > -1; i--) {
				if (game.ghosts[i].active) {
					game.ghosts[i].paint(g);
				}
			}

			if (!largeScreen) {
				g.setColor(0);
				g.setClip(0,0, mazeWidth, mazeHeight);
				g.fillRect(0, -1, mazeWidth, -viewY);
				g.setClip((canvasWidth - 70) / 2, clipY, viewWidth, viewHeight);
				// The box is skipped while it is parked at its hidden position of -50.
				if (scoreImageY > -50) {
					g.drawImage(scoreBoxImage, (canvasWidth - 70) / 2,
							scoreImageY, Graphics.TOP | Graphics.LEFT);
				}
			}

			break;
		}

		// Bonus Picture - Going Down
		if (flashTimer > 0) {
			// The bonus hides when flashTimer counts down to 0 after its 90 frames.
			flashTimer--;
			if (flashTimer == 0) {
				game.bonus.active = false; // hide image
			}
		}

		// In the last 49 frames blinkState toggles every third frame; when the timer expires,
		// frightened ghosts return to mode 0 with release timers of 5 + i.
		if (powerTimer > 0) {
			if (powerTimer < 50 && powerTimer % 3 == 0) {
				blinkState = !blinkState;
			}
			powerTimer--;
			if (powerTimer == 0) {
				for (int i = 1; i < 5; i++) {
					if (game.ghosts[i].mode == 1) {
						game.ghosts[i].mode = 0;
						game.ghosts[i].releaseTimer = 5 + i;
					}
				}

			}
		}
	}

	/* ------------------- NPC AI ------------------- */

	public void updateGhost(Sprite gx) {
		// Wraps ghosts through the tunnel like the player, then moves the modes that are not
		// steered by the maze. Mode 3 bobs between pixel rows 50 and 56 until its timer ends, mode
		// 4 walks to x 50 and then up to row 40 before entering the maze heading west, mode 2
		// reaching the door becomes mode 5, and mode 5 sinks to row 53 before switching to mode 4.
		if (gx.posX >> 8 < -4) {
			gx.posX += 108 * 256;
		}
		else if (gx.posX >> 8 > 106) {
			gx.posX -= 108 * 256;
		}
		
		if (gx.mode == 3) {
			gx.setPixel((gx.posX >> 8),((gx.posY + gx.velY) >> 8));
			if (((gx.posY > 14336) || (gx.posY < 12800))) {
				gx.velY = -gx.velY;
			}
			if (gx.timer == 0) {
				gx.setVelocity(0, 0);
				gx.mode = 4;
			} else {
				gx.timer--;
			}
		} else if (gx.mode == 4) {
			if (gx.posX >> 8 < 50) {
				gx.posX += 256;
			} else if (gx.posX >> 8 > 50) {
				gx.posX -= 256;
			} else if (gx.posY >> 8 > 40) {
				gx.posY -= 256;
			} else {
				gx.mode = 0;
				gx.dir = 4;
				// Leaving the house sets delay 4, so the first junction decision waits four
				// frames.
				gx.setVelocity(-speedTable[gx.type + levelIndex], 0);
				gx.delay = 4;
			}
		} else if (gx.mode == 2 && ((gx.posX >> 8) > 47) && ((gx.posX >> 8) < 53) && (gx.posY >> 8 == 40)) {
			// The door is matched on a 5-pixel window of x because a returning ghost may not reach
			// x = 50 exactly.
			gx.setPixel(50, 40);
			gx.setVelocity(0, 0);
			gx.mode = 5;
		} else if (gx.mode == 5) {
			if (gx.posY >> 8 < 53) {
				gx.posY += 512;
			} else {
				gx.releaseTimer = 5 + gx.type;
				gx.mode = 4;
			}
		}
	}

	/* ------- AI Ghost Direction ------- */

	public void chooseDirection(Sprite gx, int moveMask) {
		// Sets the frames to wait before the next decision from the base speed: 428 >> 8 = 1 gives
		// 4, and 512 gives 3; faster types never go below 1.
		gx.delay = ((5 - (speedTable[gx.type] >> 8)) > 0) ? (5 - (speedTable[gx.type] >> 8)) : 1;
		// Subtracting the reverse bit removes the way back, so a ghost does not turn around at a
		// junction.
		moveMask = moveMask - oppositeDir[gx.dir];
		gx.nextDir = 99;
		// A single remaining bit needs no lookup.
		if (moveMask == 1 || moveMask == 2 || moveMask == 4 || moveMask == 8) {

			// Pick only choice
			gx.nextDir = moveMask;

		} else {

			int direction = 0;

			// The mode adds 10 or 20 to the table direction, choosing the case group. The plain
			// codes move toward the player, 11 to 18 move away from the player, and 21 to 28 head
			// for pixel (50, 40), that is 10240 and 12800 in fixed point. For example type 1 with
			// cycleIndex 1 has offset 1 and tries 2, 4, 8, 1.
			if (turnIndex[(gx.type << 4) + gx.cycleIndex] < 5) { // Complicated table lookup
				for (int i = 0; i < 4; i++) {
					switch (turnTable[(gx.type << 3) + i
						+ turnIndex[(gx.type << 4) + gx.cycleIndex]]
							+ ((gx.mode == 1) ? 10
									: (gx.mode == 2) ? 20 : 0)) {
								case 1:
									if (((moveMask) & 1) == 1 && game.player.posY < gx.posY) {
										gx.nextDir = 1;
									}
									break;
								case 2:
									if (((moveMask) & 2) == 2 && game.player.posY > gx.posY) {
										gx.nextDir = 2;
									}
									break;
								case 4:
									if (((moveMask) & 4) == 4 && game.player.posX < gx.posX) {
										gx.nextDir = 4;
									}
									break;
								case 8:
									if (((moveMask) & 8) == 8 && game.player.posX > gx.posX) {
										gx.nextDir = 8;
									}
									break;
								case 11:
									if (((moveMask) & 1) == 1 && game.player.posY > gx.posY) {
										gx.nextDir = 1;
									}
									break;
								case 12:
									if (((moveMask) & 2) == 2 && game.player.posY < gx.posY) {
										gx.nextDir = 2;
									}
									break;
								case 14:
									if (((moveMask) & 4) == 4 && game.player.posX > gx.posX) {
										gx.nextDir = 4;
									}
									break;
								case 18:
									if (((moveMask) & 8) == 8 && game.player.posX < gx.posX) {
										gx.nextDir = 8;
									}
									break;

								case 21:
									if (((moveMask) & 1) == 1 && gx.posY > 10240) {
										gx.nextDir = 1;
									}
									break;
								case 22:
									if (((moveMask) & 2) == 2 && gx.posY < 10240) {
										gx.nextDir = 2;
									}
									break;
								case 24:
									if (((moveMask) & 4) == 4 && gx.posX > 12800) {
										gx.nextDir = 4;
									}
									break;
								case 28:
									if (((moveMask) & 8) == 8 && gx.posX < 12800) {
										gx.nextDir = 8;
									}
									break;

							}
							if (gx.nextDir != 99) {
								break;
							}
				}
				// If no preferred direction matched, horizontal exits win unless the ghost is on
				// the player's pixel row; west is taken over east, and north over south.
				if (gx.nextDir == 99) { // Otherwise fall back on an open direction

					if (((moveMask) & 12) > 0 && (game.player.posY >> 8) != (gx.posY >> 8)) {
						if (((moveMask) & 4) > 0) {
							gx.nextDir = 4;

						} else {
							gx.nextDir = 8;

						}
					} else {
						if (((moveMask) & 1) > 0) {
							gx.nextDir = 1;

						} else {
							gx.nextDir = 2;
						}
					}
				}

			} else {

				// Takes the first open exit in north, south, west, east order; cycleIndex advances
				// only in this branch and wraps at 15.
				for (int i = 0; i < 4; i++) {
					direction = (moveMask) & turnTable[16 + i];
					if (direction > 0) {
						gx.nextDir = direction;
						break;
					}
				}

				if (++gx.cycleIndex == 15) {
					gx.cycleIndex = 0;
				}
			}
		}
	}

	/* ------------------- Ghost Modifiable by Ghosts and Player ------------------- */

	public void moveGhost(Sprite gx) {
		// Type 0 collects pellets from the tile it stands on and steers by openMask; other types
		// steer only at junctions. Both end by applying nextDir when that exit is open.
		int type = gx.type;
		int moveMask;
		// Adds three tiles in x and one in y before dividing by 1024, which lines up a sprite's
		// pixel origin with the map; for example pixel (52, 88) gives column 16, row 23, tile 752.
		int tile = (((gx.posX + 0xc00) >> 10) + (((gx.posY + 0x400) >> 10) << 5));

		if (type > 0) {
			moveMask = this.moveMask[tile];

			// Decisions are made only once delay has run out, on a junction tile, and in a
			// maze-steered mode.
			if (gx.delay == 0 && moveMask > 0 && gx.mode < 3) {
				chooseDirection(gx, moveMask);
			} else if (gx.delay > 0) {
				gx.delay--;
			}

		} else {
			moveMask = openMask[tile];
			// Eating sets the tile type to 0, so each pellet scores only once; the single-pixel
			// erase of the maze image keeps the drawing in step with the tile.
			if (tileTypes[tile] == 1) {
				game.score += 10;
				if (--pelletCount == 0) {
					// Maze cleared
					game.tick = 0;
					game.state = 2;
				}
				// The bonus appears twice per maze, at 180 and at 80 pellets left.
				if (pelletCount == 180 || pelletCount == 80) {
					flashTimer = 90;
					game.bonus.active = true;
				}
				tileTypes[tile] = 0;
				// Clear Tile
				mazeGraphics.setColor(0);
				mazeGraphics.fillRect(4 + ((gx.posX & ~0x3FF) >> 8),
						4 + ((gx.posY & ~0x3FF) >> 8), 1, 1);
			} else if (tileTypes[tile] == 2) {
				// Ghosts in mode 0 reverse their velocity and direction at once and become
				// frightened; ghosts in other modes are left alone.
				powerTimer = frightenTimes[(game.level < 6 ? game.level : 5)];
				blinkState = false;
				game.ghostBonus = 200;
				tileTypes[tile] = 0;

				// Clear Tile
				mazeGraphics.setColor(0);
				mazeGraphics.fillRect(3 + ((gx.posX & ~0x3FF) >> 8),
						3 + ((gx.posY & ~0x3FF) >> 8), 3, 3);
				for (int i = 1; i < 5; i++) {
					if (game.ghosts[i].mode == 0) {

						if (game.ghosts[i].dir > -1) {
							game.ghosts[i].velX = -game.ghosts[i].velX;
							game.ghosts[i].velY = -game.ghosts[i].velY;
							game.ghosts[i].dir = oppositeDir[game.ghosts[i].dir];
						}
						game.ghosts[i].mode = 1;
						game.ghosts[i].releaseTimer = 10;
					}
				}
			}
		}

			// Ghost speed adjustment and dead ghosts
			int speed = (gx.mode == 1) ? 300
					: ((gx.mode == 2) ? 768 : speedTable[type + levelIndex]);

			// A turn is applied only when its exit is open; otherwise nextDir stays set and is
			// tried again next frame, which buffers the player's input. Turning snaps the
			// cross-axis position to the tile grid so that the sprite stays centred in the
			// corridor.
			switch (gx.nextDir) {
			case 1: // North
				if (((moveMask) & 1) == 1) {

					gx.setVelocity(0, -speed);
					gx.frameY = type == 0 ? 2 : turnDirs[1];
					gx.dir = gx.nextDir;
					gx.nextDir = -1;
					gx.posX = gx.posX & ~0x3FF;
				}
				break;

			case 2: // South
				if (((moveMask) & 2) == 2) {
					gx.setVelocity(0, speed);
					gx.frameY = type == 0 ? 3 : turnDirs[2];
					gx.dir = gx.nextDir;
					gx.nextDir = -1;
					gx.posX = gx.posX & ~0x3FF;
				}
				break;

			case 4: // West
				if (((moveMask) & 4) == 4) {
					gx.setVelocity(-speed, 0);
					gx.frameY = type == 0 ? 1 : turnDirs[4];
					gx.dir = gx.nextDir;
					gx.nextDir = -1;
					gx.posY = gx.posY & ~0x3FF;
				}
				break;

			case 8: // East
				if (((moveMask) & 8) == 8) {
					gx.setVelocity(speed, 0);
					gx.frameY = type == 0 ? 0 : turnDirs[8];
					gx.dir = gx.nextDir;
					gx.nextDir = -1;
					gx.posY = gx.posY & ~0x3FF;
				}
				break;
			// Direction code 16 stops the actor; any code other than 1, 2, 4, 8 or 16 does
			// nothing.
			case 16: // Still
				gx.setVelocity(0, 0);
			}

	}

	/**
	 * Looks at the tile the next velocity step would enter and, if it is closed, snaps to the grid
	 * and zeroes that velocity component. South and east also check the tile beyond and jump to
	 * the next boundary when this step would pass it.
	 */
	public void alignGhost(Sprite gx) {
		int x;
		int y;
		switch (gx.dir) {
		case 1: // North
			if (this.openMask[((gx.posX + 0xd00) >> 10) + (((gx.posY + gx.velY + 0x400) >> 10) << 5)] == 0) {
				gx.posY = gx.posY & ~0x3FF;
				gx.velY = 0;
			}
			break;
		case 2: // South
			x = ((gx.posX >> 8) + 5) >> 2;
			y = ((gx.posY >> 8) + 4) >> 2;
			// The +34 index means two columns right and one row down from the computed cell; +66
			// is one row further down.
			if (this.openMask[x + (y << 5) + 34] == 0) {
				gx.posY = gx.posY & ~0x3FF;
				gx.velY = 0;
			} else if (this.openMask[x + (y << 5) + 66] == 0
					&& 4 - (gx.posY & 0x300) < gx.velY) {
				gx.posY += 0x400;
				gx.posY = gx.posY & ~0x3FF;
				gx.velY = 0;
			} 
			break;
		case 4: // West
			if (this.openMask[((gx.posX + gx.velX + 0xc00) >> 10) + (((gx.posY + 0x400) >> 10) << 5)] == 0) {
				gx.posX = gx.posX & ~0x3FF;
				gx.velX = 0;
			}
			break;
		case 8: // East
			x = ((gx.posX >> 8) + 4) >> 2;
			y = ((gx.posY >> 8) + 5) >> 2;
			// The +3 and +4 indexes mean three and four columns to the right on the computed row.
			if (this.openMask[x + (y << 5) + 3] == 0) {
				gx.posX = gx.posX & ~0x3FF;
				gx.velX = 0;
			} else if (this.openMask[x + (y << 5) + 4] == 0
					&& 4 - (gx.posX & 0x300) < gx.velX) {
				gx.posX += 0x400;
				gx.posX = gx.posX & ~0x3FF;
				gx.velX = 0;
			}
			break;
		}
	}

	/**
	 * Keys only queue nextDir; moveGhost applies the turn once that exit is open.
	 */
	public void keyPressed(int keyCode) {
		switch (getGameAction(keyCode)) {
		// FIRE falls through to DOWN and queues south.
		case FIRE:
		case DOWN:
			game.player.nextDir = 2;
			break;
		case LEFT:
			game.player.nextDir = 4;
			break;
		case RIGHT:
			game.player.nextDir = 8;
			break;
		case UP:
			game.player.nextDir = 1;
			break;
		}
	}

}
