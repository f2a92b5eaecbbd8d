/*
 * Shows the point value of each pickup and the ghost scores before a level, then starts that
 * level. The constructor starts the level in the shared game state and works out the layout from
 * font heights and the level, and paint draws the fixed table whenever the dialog is dirty. A
 * REPAINT_TOKEN saves the game, plays a sound and sets startTime to -1, which the next paint turns
 * into a 3 s countdown that fades five icons in. 300 ms after the countdown ends, paint posts
 * levelComplete, and onToken answers that with requestLevel(1).
 */
package pl.calmetix.pacman;

/**
 * Displays the points possible for each game asset before starting a new level.
 */
public final class GhostScoreScreen extends Dialog {

	private BitmapFont font, titleFont, textFont;

	private String legend, title;

	private Sprite pacmanSprite;
	private Sprite[] ghostSprites;

	private Sprite smallDotSprite;
	private Sprite bigDotSprite;
	private Sprite diamondSprite;
	private Sprite keySprite;
	private Sprite bonus1Sprite;
	private Sprite bonus2Sprite;
	private Sprite bonus3Sprite;

	/**
	 * Countdown state: 0 when idle or finished, -1 once armed by onToken, and otherwise the time
	 * at which the fade-in ends.
	 */
	private long startTime;

	private int titleY;
	
	private int tableX, rowsStartY;

	private int firstRowY;
	
	/**
	 * Lowest icon index faded in so far; paint computes it from the remaining time on one frame
	 * and uses it on the next.
	 */
	private int visibleRows;
	
	/**
	 * Scratch buffers for drawIcon: 900 ints hold one 30 x 30 icon and 30 ints hold one row of it.
	 */
	private int[] pixelBuffer;

	private int[] rowBuffer;

	private final boolean trainingMode;

	private final int legendX;

	public GhostScoreScreen(PacmanGame app, int level) {
		super(app, 480, 800);

		font = app.font;
		titleFont = app.titleFont;
		textFont = app.getNormalFont();

		title = (level <= 100 ? "Poziom " + level + " / 100" : "Poziom " + level);

		final GameState gs = app.state;

		// The level is started here, so gs.level, read next and again in paint, decides which
		// bonus rows appear.
		gs.startLevel(level, gs.lives, gs.score, 520, 0, true);
		final int l2 = gs.level;

		trainingMode = gs.difficulty < 2;
		legend = GameScreen2.ghostScore(1) + ", " + GameScreen2.ghostScore(2) + 
				", " + GameScreen2.ghostScore(3) + ", " + GameScreen2.ghostScore(4);

		// Centres the legend text plus a 30 px icon and a 17 px gap, because the shift binds after
		// the subtraction; with width 480 and a 200 px legend, (480 - 247) >> 1 = 116.
		int i = width - (textFont.measureWidth(legend) + 17 + 30) >> 1;
		this.legendX = i;

		pacmanSprite = PacmanGame.loadSprite("pcn");
		ghostSprites =  GameScreen2.createGhostSprites(PacmanGame.loadSprite("gh"));

		diamondSprite = PacmanGame.loadImage("pdia2");
		keySprite = PacmanGame.loadImage("pkey2");
		bonus1Sprite = PacmanGame.loadImage("potu2");
		bonus2Sprite = PacmanGame.loadImage("posh2");
		bonus3Sprite = PacmanGame.loadImage("pofr2");

		smallDotSprite = PacmanGame.loadImage("dots");
		bigDotSprite = PacmanGame.loadImage("dotb");

		pixelBuffer = new int[900];
		rowBuffer = new int[30];

		loadImage("board");

		// Row pitch is twice the text font height; the base height covers the title, the 90 px
		// icon band and 4.5 rows, and each bonus row from level 3, 4 and 5 adds one pitch.
		i = (textFont.height << 1);
		int h = font.height + 90 + i * 9 / 2;

		if (trainingMode) {
			h += titleFont.height;
		}
		if (3 <= l2) {
			h += i;
		}
		if (4 <= l2) {
			h += i;
		}
		if (5 <= l2) {
			h += i;
		}

		titleY = (800 - h) >> 1;

		// 234 px fits five 30 px icons spaced 51 px apart: 4 * 51 + 30.
		tableX = (width - 234) >> 1;

		rowsStartY = titleY + font.height + 30;
		if (trainingMode) {
			rowsStartY += titleFont.height;
		}
		firstRowY = rowsStartY + 60;
	}

	/**
	 * Renders icon n into pixelBuffer through rotateBitmap, from the Pac-Man sprite when n is 4
	 * and from ghostSprites[n] otherwise, with source column (n % 4) * 30 and the given alpha,
	 * then copies the 30 x 30 result to x0, y0.
	 */
	private final void drawIcon(int n, int x0, int y0, int alpha) {
		int x1 = (n % 4) * 30;
		PacmanGame.rotateBitmap(pixelBuffer, rowBuffer, 4 == n ? pacmanSprite : ghostSprites[n], 6, x1, alpha);
		canvas.drawRGB(pixelBuffer, 0, 30, x0, y0, 30, 30);
	}

	@Override
	public final boolean onToken(Object token) {
		super.onToken(token);
		if(token == GameScreen2.levelComplete) {
			app.requestLevel(1);
			return true;
		}
		if(token == REPAINT_TOKEN) {
			app.saveGame();
			app.playSound(5);
			startTime = -1;
			return true;
		}
		return false;
	}

	@Override
	public final boolean paint() {
		int n, y, h;

		if (dirty) {

			final GameState gs = app.state;
			final int l = gs.level;

			drawBackground();

			font.drawText(canvas, title, width >> 1, titleY, 2);

			if (trainingMode) {
				titleFont.drawText(canvas, "treningowy", width >> 1, titleY + font.height, 2);
			}

			h = (textFont.height << 1);
			// n is half the text height, so each pickup image lines up with the middle of its text
			// line.
			n = (textFont.height) >> 1;
			int x0 = (width >> 1) - 25;
			int x1 = (width + 17) >> 1;
			y = firstRowY;

			canvas.drawImage(smallDotSprite, x0, y + n, 3);
			textFont.drawText(canvas, Integer.toString(10), x1, y, 0);
			y += h;

			canvas.drawImage(bigDotSprite, x0, y + n, 3);
			textFont.drawText(canvas, Integer.toString(50), x1, y, 0);
			y += h;

			canvas.drawImage(diamondSprite, x0, y + n, 3);
			textFont.drawText(canvas, Integer.toString(100), x1, y, 0);
			y += h;

			// The key row is skipped while state flag 256 is set, which moves the later rows up.
			if (!gs.hasFlag(256)) {
				canvas.drawImage(keySprite, x0, y + n, 3);
				textFont.drawText(canvas, Integer.toString(200), x1, y, 0);
				y += h;
			}

			if (3 <= l) {
				canvas.drawImage(bonus1Sprite, x0, y + n, 3);
				// When flag 2048, 4096 or 8192 is set, the matching bonus shows an extra 1000.
				if (gs.hasFlag(2048)) {
					textFont.drawText(canvas, "300 + 1000", x1, y, 0);
				} else {
					textFont.drawText(canvas, Integer.toString(300), x1, y, 0);
				}
				y += h;
			}

			if (4 <= l) {
				canvas.drawImage(bonus2Sprite, x0, y + n, 3);
				if (gs.hasFlag(4096)) {
					textFont.drawText(canvas, "400 + 1000", x1, y, 0);
				} else {
					textFont.drawText(canvas, Integer.toString(400), x1, y, 0);
				}
				y += h;
			}

			if (5 <= l) {
				canvas.drawImage(bonus3Sprite, x0, y + n, 3);
				if (gs.hasFlag(8192)) {
					textFont.drawText(canvas, "500 + 1000", x1, y, 0);
				} else {
					textFont.drawText(canvas, Integer.toString(500), x1, y, 0);
				}
				y += h;
			}

			// The legend icon is raised 15 px, half its height, to centre it on the text line.
			drawIcon(3, legendX, y + n - 15, 255);

			textFont.drawText(canvas, legend, legendX + 17 + 30, y, 0);

		}

		if (0 < startTime && now <= startTime) {

			// fade the icons in one after another
			for (int i = 4; visibleRows <= i; --i) {
				// Icon i fades in over (i + 1) * 600 ms, ending at startTime; with r ms left the
				// alpha is (h - r) * 255 / h, so icon 4 starts near 25 when r is 2699, and icon 0
				// only shows in the last 300 ms, at about half opacity.
				h = (i + 1) * 600;
				y = ((int) (now - startTime) + h) * 255 / h;
				drawIcon(i, tableX + i * 51, rowsStartY, y);
			}
		}
		if (-1 == startTime) {
			startTime = now + 3000;
			visibleRows = 5;
		} else if (0 < startTime) {
			if (startTime < now) {
				if (startTime + 300 < now) {
					// Posted 300 ms after the fade ends; startTime is reset to 0 so the token is
					// posted only once.
					app.post(17, GameScreen2.levelComplete);
					startTime = 0;
				}
			} else {
				// With 2699 ms left this gives 4, so the next paint draws icon 4; the value falls
				// to 0 once under 300 ms remain.
				visibleRows = ((int) (startTime - now) + 300) / 600;
			}
		}
		return releaseWait(false);
	}

	@Override
	public final boolean onCommand(int code) {
		return false;
	}

	@Override
	public final void clearSavedStates() {
		textFont = null;
		titleFont = null;
		font =  null;
		title = null;
		
		for(int i = 0; i < 4; i++) {
			ghostSprites[i] = null;
		}
		ghostSprites = null;
		pacmanSprite = null;
		smallDotSprite = null;
		bigDotSprite = null;
		diamondSprite = null;
		keySprite = null;
		bonus1Sprite = null;
		bonus2Sprite = null;
		bonus3Sprite = null;
		
		rowBuffer = null;
		pixelBuffer = null;
		
		legend = null;
		
		super.clearSavedStates();
	}

}
