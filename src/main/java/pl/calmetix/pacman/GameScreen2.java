/*
 * Runs one maze level. The constructor loads sprites, or none at level 101, and lays out the
 * panel, maze view and direction pad. paint redraws only panel values that changed, the maze cells
 * in dirtyRects and the actors. tick moves the actors under state.lock, records the rects to
 * repaint next frame, and pushes level and life events onto the state's queue with a 2000 ms slow
 * motion. When that ends, takeQueuedEvent posts the event to the app and onToken plays a sound or
 * opens a dialog. Dialog choices reach onCommand, and onFlagChanged applies the item its first
 * argument numbers.
 */
package pl.calmetix.pacman;

import android.graphics.Paint;

/**
 * Main play screen on a 480x800 logical surface. It owns five actors: indexes 0 to 3 are ghosts
 * and index 4 is pacman. Each paint() repaints what the previous tick marked dirty, then calls tick
 * to advance the game. tick, pausing and level restarts take state.lock.
 */
public final class GameScreen2 extends Dialog {
    /**
     * Slow-motion frame scales, 1024 = normal speed. tick reads them from the last entry to the
     * first as the 2000 ms run out, so play slows to 1/8 and then returns to 1024.
     */
    public static int[] slowMotionScales = {1024, 768, 512, 256, 128, 256, 512, 768};
    /**
     * None of the four wait-time arrays is read in this class. Each holds three entries: ghost 3's
     * are all -1, and each other ghost's fall from the first entry to the third.
     */
    public static final int[] ghost3WaitTimes = {-1, -1, -1};
    public static final int[] ghost2WaitTimes = {120000, 30000, 300};
    public static final int[] ghost1WaitTimes = {126000, 33000, 3000};
    public static final int[] ghost0WaitTimes = {129600, 34800, 4800};
    /**
     * Filled once when the class loads, with one speed for each of settings 0, 1 and 2. onCommand
     * cases 2001 to 2003 set state.difficulty to the same three values.
     */
    public static final int[] baseSpeeds = {GameState.speedForSetting(0), GameState.speedForSetting(1), GameState.speedForSetting(2)};
    /**
     * The four labels of dialog 2100, opened by the lifeLost handler when the last life is gone
     * and by pause-menu option 3600. onCommand cases 2100 to 2102 pass purchase indexes 2, 1 and 0
     * to the app, and 2103 only re-applies the current lives.
     */
    private static final String[] lifeOptions = {"4 \u017cycia", "2 \u017cycia", "1 \u017cycie", "Innym razem"};
    /**
     * Labels of the locked-level dialog 2400 opened by the levelComplete handler. Options 2400 and
     * 2401 pass purchase indexes 5 and 7, and 2402 calls grantSuperKey(false), which moves on or
     * replays depending on targetLevel.
     */
    private static final String[] keyOptions = {"Chc\u0119 Superklucz", "Znajd\u0119 klucz", "Powt\u00f3rz\u0119 poziom"};
    /**
     * Antibiotic time in ms per level. Levels 1 to 11 use their own entry and any other level uses
     * the last one. antibioticDuration scales the value by difficulty.
     */
    private static final int[] antibioticDurations = {0, 8000, 7000, 7000, 7000, 6000, 6000, 6000, 6000, 5000, 5000, 3000};
    /**
     * antibioticPickup queues antibioticOffer only from this level up to 99, and only while state
     * flag 1024, which grantAntibiotic sets, is still clear.
     */
    private static int antibioticFromLevel = 11;
    /**
     * Colours for ghost indexes 0 to 3, read only by drawActorShape. They cover both normal ghosts
     * and the blinking phase of a frightened one.
     */
    private static int[] ghostColors = {5596774, 43690, 8969472, 13369344};
    /**
     * Event tokens are compared by identity (==) in onToken, so each must stay a separate
     * instance. Their contents are never read.
     */
    public static final Object levelComplete = new Object();
    /**
     * checkCollisions posts pacmanDied straight to the app, so its sound plays at once. lifeLost
     * goes onto the state's queue and reaches onToken only when the slow motion ends. A
     * REPAINT_TOKEN while pacman is in mode 13 posts lifeLost once more.
     */
    private static Object pacmanDied = new Object();
    private static Object lifeLost = new Object();
    /**
     * Posted by the REPAINT_TOKEN handler when state.isReady() holds. Its handler shows the
     * control hint for the current input mode.
     */
    private static Object tutorialToken = new Object();
    public static final Object extraLife = new Object();
    public static final Object ghostEaten = new Object();
    public static final Object fruitEaten = new Object();
    public static final Object pillEaten = new Object();
    /**
     * Pushed by tick once per 60000 ms of level time while keys remain and state flag 512 is
     * clear. Its handler opens dialog 2600 only if a key is still left at that moment.
     */
    private static Object keyOffer = new Object();
    public static final Object antibioticPickup = new Object();
    public static final Object antibioticEnd = new Object();
    /**
     * Each of the four offer tokens is queued by its pickup handler. Its own handler removes it
     * from the state queue before checking the flag, so an offer whose flag was granted in the
     * meantime is simply dropped.
     */
    private static final Object antibioticOffer = new Object();
    public static final Object turboPickup = new Object();
    public static final Object turboEnd = new Object();
    private static final Object turboOffer = new Object();
    public static final Object shieldPickup = new Object();
    public static final Object shieldEnd = new Object();
    private static final Object shieldOffer = new Object();
    public static final Object freezePickup = new Object();
    public static final Object freezeEnd = new Object();
    private static final Object freezeOffer = new Object();
    /**
     * Queued by the lifeLost handler, from level 6 to 99, when no other event was waiting and
     * fewer than half of the level's dots remain.
     */
    private static final Object skipLevelOffer = new Object();
    /**
     * Fade-in time in ms, set to 1000 when a level starts or restarts. It counts down only while
     * paused. Actors are not drawn while it is 500 or more and get rising opacity below that; any
     * running frame sets it to 0.
     */
    private int flashTimer;
    /**
     * Milliseconds of slow motion left, 0 when none. Besides scaling frame time in tick, it drives
     * the fade of a dying pacman (mode 13) and of ghosts in mode 7. For example, 1000 ms left
     * gives opacity 1000*255/2000 = 127.
     */
    private int slowMotionTimer;
    /**
     * Local time in ms at which paint clears or advances the lit pad arrow; 0 means nothing is
     * pending.
     */
    private long arrowResetTime;
    /**
     * Frame offset of the last normal pacman draw. The mode-13 fade reuses it, so the figure keeps
     * the frame it had when caught.
     */
    private int lastPacmanFrame;
    /**
     * Blink phase of the big dots: true while bit 0x200 of levelTime is clear, so it flips every
     * 512 ms of level time.
     */
    private boolean flashOn;
    /**
     * Whether the bonus-cell items, tiles 11, 16, 18, 19 and 20, are drawn. tick flips it as
     * state.bonusTimer blinks, and marks the bonus cell dirty each time.
     */
    private boolean showExtras;
    /**
     * Number of dirtyRects entries in use, from 0 to 10. tick empties and refills them; paint
     * reads them.
     */
    private int dirtyCount;
    /**
     * Time passed to the previous tick, used to get the elapsed ms of each frame.
     */
    private long lastTickTime;
    /**
     * Panel values as last drawn. paint redraws a number only when its value differs from these or
     * the whole screen is dirty.
     */
    private int shownScore;
    private int shownLives;
    private int shownLevel;
    private boolean repaintOnRelease;
    /**
     * Where a swipe started. A touchStartY of 0 means none. This never hides a real start, because
     * y 0 lies inside panelRect and panel presses are handled before swipes.
     */
    private int touchStartX;
    private int touchStartY;
    /**
     * Arrow lit on the pad: 0 to 3 as returned by directionFromVector, 4 for none. Key presses and
     * swipes light it for 150 ms; a joystick press keeps it lit until release.
     */
    private int direction = 4;
    /**
     * Last direction painted on the pad, so paint repaints it only when direction changes.
     */
    private int lastDirection = direction;
    public final GameState state;
    private int savedHostMode;
    private int frameTimeCounter;
    private Actor[] actors;
    private Actor pacman;
    /**
     * Fixed pool of ten rects in maze pixel coordinates. markDirty merges into them instead of
     * allocating, and drawMaze snaps each to whole cells in place.
     */
    private Rect[] dirtyRects;
    /**
     * True at level 101. Every sprite field then stays null and actors are drawn by
     * drawActorShape.
     */
    private final boolean noGraphics;
    final Sprite pacmanSprite;
    private Sprite pacmanSpriteX;
    private Sprite pacmanShadow;
    private Sprite pacmanShadowX;
    private Sprite pacmanFlash;
    private Sprite pacmanFlashX;
    private Sprite[] ghostSprites;
    private Sprite ghostFrightSprite;
    private Sprite ghostEatenSprite;
    /**
     * tintPixels holds one 30x30 actor cell, 900 ints. PacmanGame.rotateBitmap fills it and
     * drawRGB draws it with a stride of 30. tintBuffer is the 30-int array passed along with it.
     */
    private int[] tintPixels;
    private int[] tintBuffer;
    private Sprite bonusMarker;
    private Sprite levelBadge;
    private Sprite keyIcon;
    private Sprite keyIconDim;
    private Sprite turboIcon;
    private Sprite turboIconDim;
    private Sprite shieldIcon;
    private Sprite shieldIconDim;
    private Sprite freezeIcon;
    private Sprite freezeIconDim;
    private Sprite lockImage;
    private Sprite cupImage;
    private Sprite pauseImage;
    final Sprite smallDotImage;
    final Sprite bigDotImage;
    private Sprite joyDownImage;
    private Sprite joyUpImage;
    private Sprite joyLeftImage;
    private Sprite joyRightImage;
    private Sprite joyImage;
    private Sprite swipeHintImage;
    private Sprite bigDotFlashImage;
    /**
     * Half of each dot sprite's width, used to centre dots on the cell centre col*17+8. Without
     * images the fallbacks are 1 and 3.
     */
    private int smallDotRadius;
    private int bigDotRadius;
    private BitmapFont textRenderer;
    /**
     * Width of the glyph '0' (code 48). drawNumber and skipRect size themselves from it.
     */
    private final int digitWidth;
    /**
     * The 480x56 strip at the top holding score, lives, level and item icons. Its height also
     * bounds the left square that steps the frame-time counter.
     */
    private Rect panelRect;
    private final Rect keyRect;
    private final Rect turboRect;
    private final Rect shieldRect;
    private final Rect freezeRect;
    private final Rect skipRect;
    /**
     * Maze area in screen pixels, 17 per cell, 2 px from the left edge and just under the panel.
     * paint translates the canvas by its origin, so maze drawing works in cell*17 coordinates.
     */
    private Rect mazeRect;
    /**
     * Screen area below the panel, cut down to the maze by the constructor and used as paint's
     * clip.
     */
    private Rect viewRect;
    /**
     * The pad's drawn area. joyTouchRect is a wider copy that takes the presses, so a touch beside
     * the pad still steers.
     */
    private final Rect joyRect;
    private final Rect joyTouchRect;
    private final int bonusCenterX;
    private final int bonusCenterY;
    private final Rect bonusCellRect;
    /**
     * True unless state flag 2 is set; onCommand 1002 flips the flag and this field together.
     */
    private boolean joystickMode;
    /**
     * Direction handed to pacman.advance on each tick, written by setDirection under state.lock.
     * It is 4 until the first input.
     */
    private int requestedDirection;

    /**
     * Building the screen switches host.mode to 0. clearSavedStates restores the saved mode, so the two
     * must stay paired.
     */
    public GameScreen2(PacmanGame game) {
        super(game, 480, 800);
        state = game.state;
        savedHostMode = host.mode;
        host.mode = 0;
        // The counter starts at -7. Only taps in the panel's left square and the -6 key raise it,
        // so it reaches zero after seven of them. Only then does tick average frame times into it,
        // and paint shows it negated in the score slot. Any other panel tap puts it back to -7.
        frameTimeCounter = -7;
        actors = new Actor[5];
        for (int i = 0; i < 5; i++) {
            actors[i] = new Actor(this, i);
        }
        pacman = actors[4];
        dirtyRects = new Rect[10];
        for (int i = 0; i < 10; i++) {
            dirtyRects[i] = new Rect();
        }
        noGraphics = state.level == 101;
        if (!noGraphics) {
            pacmanSprite = PacmanGame.loadSprite("pcn");
            pacmanSpriteX = PacmanGame.loadSprite("pcnx");
            pacmanShadow = PacmanGame.loadSprite("pcs");
            pacmanShadowX = PacmanGame.loadSprite("pcsx");
            // Flash variants are recoloured copies. drawActorSprite uses them while the shield
            // timer runs and on the blinking end of the power timer. The X variants are used when
            // pacman is off the tile centre across its path.
            pacmanFlash = PacmanGame.recolor(pacmanSprite, 0, 15597568);
            pacmanFlashX = PacmanGame.recolor(pacmanSpriteX, 0, 15597568);
            // One ghost sheet yields four tinted ghost sets, a frightened copy and an eaten copy.
            // All keep its layout of 30 px frames.
            Sprite ghostSheet = PacmanGame.loadSprite("gh");
            ghostSprites = createGhostSprites(ghostSheet);
            ghostFrightSprite = PacmanGame.recolor(ghostSheet, 0, 238);
            ghostEatenSprite = PacmanGame.recolor(ghostSheet, 1, 0, 0, 0);
            tintPixels = new int[900];
            tintBuffer = new int[30];
            bonusMarker = PacmanGame.loadImage("pdia2");
            levelBadge = PacmanGame.loadImage("plev1");
            keyIcon = PacmanGame.loadImage("pkey1");
            keyIconDim = PacmanGame.loadImage("pkey2");
            turboIcon = PacmanGame.loadImage("potu1");
            turboIconDim = PacmanGame.loadImage("potu2");
            shieldIcon = PacmanGame.loadImage("posh1");
            shieldIconDim = PacmanGame.loadImage("posh2");
            freezeIcon = PacmanGame.loadImage("pofr1");
            freezeIconDim = PacmanGame.loadImage("pofr2");
            lockImage = PacmanGame.loadImage("lock");
            cupImage = PacmanGame.loadImage("cup");
            pauseImage = PacmanGame.loadImage("but");
            smallDotImage = PacmanGame.loadImage("dots");
            bigDotImage = PacmanGame.loadImage("dotb");
            joyDownImage = PacmanGame.loadImage("joyD");
            joyUpImage = PacmanGame.loadImage("joyG");
            joyLeftImage = PacmanGame.loadImage("joyL");
            joyRightImage = PacmanGame.loadImage("joyP");
            joyImage = PacmanGame.loadImage("joy");
            swipeHintImage = PacmanGame.loadImage("sinf");
            // Recoloured only when the image loaded. drawMaze uses it in place of bigDotImage
            // while flashOn is true.
            if (bigDotImage != null) {
                bigDotFlashImage = PacmanGame.recolor(bigDotImage, 0, 0, 100, 130);
            }
            loadImage("bgg");
        } else {
            // Java requires each final field to be assigned on every path, so the three final
            // sprite fields get null here. The other sprites stay null by default.
            bigDotImage = null;
            smallDotImage = null;
            pacmanSprite = null;
        }
        // For example, a 10 px wide dot image gives radius 5, so the dot is drawn from col*17+3.
        smallDotRadius = smallDotImage == null ? Math.max(1, 1) : smallDotImage.bitmap.getWidth() >> 1;
        bigDotRadius = bigDotImage == null ? Math.max(3, 2) : bigDotImage.bitmap.getWidth() >> 1;
        textRenderer = game.getNormalFont();
        digitWidth = textRenderer.charWidth(48);
        panelRect = new Rect(0, 0, 480, 56);
        // Each icon rect sits at a fixed panel position and takes its size from its icon, or 30x30
        // without one. paint draws at the rect centres, and onPointer tests presses against the
        // rects.
        keyRect = keyIcon != null ? new Rect(325, 24, keyIcon.bitmap.getWidth(), keyIcon.bitmap.getHeight()) : new Rect(325, 24, 30, 30);
        turboRect = turboIcon != null ? new Rect(365, 23, turboIcon.bitmap.getWidth(), turboIcon.bitmap.getHeight()) : new Rect(365, 23, 30, 30);
        shieldRect = shieldIcon != null ? new Rect(402, 24, shieldIcon.bitmap.getWidth(), shieldIcon.bitmap.getHeight()) : new Rect(402, 24, 30, 30);
        freezeRect = freezeIcon != null ? new Rect(439, 24, freezeIcon.bitmap.getWidth(), freezeIcon.bitmap.getHeight()) : new Rect(439, 24, 30, 30);
        // Covers the level number drawn at x 265: it starts two digits to its left and is six
        // digits wide. The width is then cut so the rect ends at keyRect.x. With digitWidth 16 it
        // starts at 233 and its width of 96 shrinks to 92.
        skipRect = new Rect(265 - (digitWidth << 1), keyRect.y, digitWidth * 6, keyRect.height);
        if (skipRect.x < keyRect.x) {
            skipRect.width = Math.min(skipRect.width, keyRect.x - skipRect.x);
        }
        // Maze size in pixels is 17 per cell. For example, 28 columns give 476 px, from x 2 to
        // 478.
        this.mazeRect = new Rect(2, 56, state.mapWidth * 17, state.mapHeight * 17);
        this.viewRect = new Rect(0, 56, 480, 744);
        // Clip the visible area to the maze
        Rect view = this.viewRect;
        Rect maze = this.mazeRect;
        // Intersection of the two rects. With a 28x31 maze the view becomes x 2 to 478 and y 56 to
        // 583, a height of 527. If they do not overlap, the rect is cleared.
        int left = Math.max(view.x, maze.x);
        int right = Math.min(view.x + view.width, maze.x + maze.width);
        int top = Math.max(view.y, maze.y);
        int bottom = Math.min(view.y + view.height, maze.height + maze.y);
        if (right >= left && bottom >= top) {
            view.x = left;
            view.y = top;
            view.width = right - left;
            view.height = bottom - top;
        } else {
            view.clear();
        }
        Rect clippedView = this.viewRect;
        // The pad fills the space under the maze plus one cell. In the 28x31 example that is
        // 800-583+17 = 234 px square, and the text pause button takes half of what is left beside
        // it, (480-234)/2 = 123.
        int joySize = 800 - (clippedView.height + clippedView.y) + 17;
        int pauseWidth = (480 - joySize) / 2;
        // The touch rect keeps the pad's height but gains a quarter of the width on each side. A
        // pad 234 wide at x 123 gives a touch rect 351 wide at x 65.
        joyRect = new Rect((480 - joySize) / 2, 800 - joySize, joySize, joySize);
        joyTouchRect = new Rect(joyRect);
        joyTouchRect.x -= joyTouchRect.width / 4;
        joyTouchRect.width += joyTouchRect.width / 2;
        // With an image, the pad takes the image's size around the same centre, and the touch rect
        // grows to cover it. Without one, joyRect gets grow(25, 25) while the touch rect keeps its
        // size.
        if (joyImage != null) {
            int width = joyImage.bitmap.getWidth();
            int height = joyImage.bitmap.getHeight();
            joyRect.set(joyRect.centerX() - width / 2, joyRect.centerY() - height / 2, width, height);
            joyTouchRect.union(joyRect);
        } else {
            joyRect.grow(25, 25);
        }
        // Centre of the bonus cell in maze pixels (column*17+8). Tiles 11, 18, 19 and 20 are drawn
        // here rather than at their own cell. bonusCellRect spans 17 pixels each way around this
        // point for repainting.
        bonusCenterX = state.bonusCell % state.mapWidth * 17 + 8;
        bonusCenterY = state.bonusRow * 17 + 8;
        bonusCellRect = new Rect(bonusCenterX - 17, bonusCenterY - 17, 34, 34);
        joystickMode = !state.hasFlag(2);
        // selected 0 makes the first tick switch it to 1, so the level starts paused.
        selected = 0;
        requestedDirection = 4;
        // Without the button image, the pause item is a text button ending 5 px from the right
        // edge, as wide as the space beside the pad. With the image, the button is placed against
        // the bottom-right corner at the image's size.
        if (pauseImage == null) {
            setButtons(new MenuItem[]{new MenuItem(game, 475 - pauseWidth, 735, pauseWidth, "Pauza")});
        } else {
            int width = pauseImage.bitmap.getWidth();
            int height = pauseImage.bitmap.getHeight();
            BitmapFont font = game.getNormalFont();
            BitmapFont pressedFont = game.getHighlightFont();
            String label = "Pauza".toUpperCase();
            setButtons(new MenuItem[]{new MenuItem(game, 480 - width, 800 - height, label, font, pressedFont, pauseImage)});
        }
        disableLast();
    }

    /**
     * Moves the next pending state event to the app queue (code 17) so onToken handles it later.
     * Returns null when nothing was waiting, and callers use that to decide whether to pause.
     */
    private Object takeQueuedEvent() {
        Object event = state.nextEvent();
        if (event != null) {
            app.post(17, event);
        }
        return event;
    }

    /**
     * selected is set under state.lock, so a tick already running finishes its frame and the next
     * one is paused. The eating sound stops at the same time.
     */
    private void pauseGame() {
        synchronized (state.lock) {
            selected = 1;
            app.stopEatingSound();
        }
    }

    // Maps a vector to one of the four directions: 0 left, 1 up, 2 down, 3 right
    private static int directionFromVector(float dx, float dy) {
        // Uses a diamond angle instead of trigonometry. The ratio inside the vector's quadrant
        // gives a value from 0 to 4, with 0 right, 1 down, 2 left and 3 up, and this is rounded to
        // the nearest quarter. For example, (10, -30) gives 3 + 10/40 = 3.25, so 1, up. (30, -30)
        // gives exactly 3.5 and stays 3, right. A zero vector divides 0 by 0; the NaN fails every
        // comparison and 3 is returned.
        float angle;
        if (dy < 0.0F) {
            if (dx < 0.0F) {
                angle = 2.0F - dy / (-dx - dy);
            } else {
                angle = 3.0F + dx / (dx - dy);
            }
        } else if (dx >= 0.0F) {
            angle = dy / (dx + dy);
        } else {
            angle = 1.0F - dx / (-dx + dy);
        }
        int result = 3;
        if (0.5 < angle) {
            if (angle < 1.5) {
                result = 2;
            } else if (angle < 2.5) {
                result = 0;
            } else if (angle < 3.5) {
                result = 1;
            }
        }
        return result;
    }

    /**
     * Scales the level's entry by 125, 100 or 75 percent for difficulty 0, 1 or 2. Level 5 at
     * difficulty 2 gives 6000*75/100 = 4500 ms. Level 30 at difficulty 0 uses index 11:
     * 3000*125/100 = 3750.
     */
    public static int antibioticDuration(GameState gameState) {
        int level = gameState.level;
        int index = level <= 0 || 12 <= level ? 11 : level;
        return antibioticDurations[index] * (100 - (gameState.difficulty - 1) * 25) / 100;
    }

    /**
     * x and y are the icon centre. panel picks keyIcon; otherwise the maze image keyIconDim is
     * used. With an image, a hidden icon draws nothing. The line-art fallback is always drawn and
     * only changes colour.
     */
    private void drawKeyIcon(int x, int y, boolean visible, boolean panel) {
        Sprite icon;
        if (panel) {
            icon = this.keyIcon;
        } else {
            icon = keyIconDim;
        }
        if (icon != null) {
            if (visible) {
                canvas.drawImage(icon, x, y, 3);
            }
        } else {
            canvas.setColor(visible ? 16772625 : 15658734);
            canvas.drawOval(x - 4, y, 8, 8);
            canvas.drawLine(x, y, x, y - 8);
            canvas.drawLine(x, y - 8, x + 4, y - 8);
        }
    }

    /**
     * A null area redraws the whole maze. Otherwise area, in maze pixels, is widened in place to
     * whole 17 px cells and only those cells are repainted. For example, x 20 width 30 covers
     * columns 1 to 50/17 = 2 and becomes x 17 width 34. The background is copied in screen
     * coordinates, so the offsets are shifted by mazeRect and clipped to the screen first.
     */
    private void drawMaze(Rect area) {
        GameState state = this.state;
        int mazeWidth = state.mapWidth;
        int endRow = state.mapHeight;
        int endCol;
        int startCol;
        int row;
        if (area == null) {
            row = 0;
            endCol = mazeWidth - 1;
            endRow--;
            // A full redraw over a background image paints no fill here. paint calls
            // drawBackground on every frame that calls drawMaze(null).
            if (this.backgroundImage == null) {
                canvas.setColor(8921668);
                canvas.fillRect(0, 0, mazeRect.width, mazeRect.height);
                startCol = 0;
            } else {
                startCol = 0;
            }
        } else {
            startCol = area.x / 17;
            endCol = (area.x + area.width) / 17;
            row = area.y / 17;
            endRow = (area.y + area.height) / 17;
            area.set(startCol * 17, row * 17, (endCol - startCol + 1) * 17, (endRow - row + 1) * 17);
            int srcX = mazeRect.x + area.x;
            int srcY = mazeRect.y + area.y;
            int width = area.width;
            int height = area.height;
            int x = area.x;
            int y = area.y;
            if (this.backgroundImage == null) {
                canvas.setColor(8921668);
                canvas.fillRect(x, y, width, height);
            } else {
                // The part of the region that falls left of or above the image is dropped from
                // both the source and the destination, keeping them aligned.
                if (srcX < 0) {
                    x -= srcX;
                    width += srcX;
                    srcX = 0;
                }
                int screenW = host.screenWidth;
                int clippedWidth = screenW < srcX + width ? screenW - srcX : width;
                if (srcY < 0) {
                    y -= srcY;
                    height += srcY;
                    srcY = 0;
                }
                int screenH = host.screenHeight;
                int clippedHeight = screenH < srcY + height ? screenH - srcY : height;
                canvas.drawRegion(this.backgroundImage, srcX, srcY, clippedWidth, clippedHeight, 0, x, y);
            }
        }
        // cell walks mapData row by row from startCol and rises with col, so it is incremented
        // after the switch on every path.
        for (; row <= endRow; row++) {
            int cell = mazeWidth * row + startCol;
            for (int col = startCol; col <= endCol; col++) {
                byte tile = state.mapData[cell];
                switch (tile) {
                    case 0:
                        break;
                    case 1:
                        if (smallDotImage != null) {
                            canvas.drawImage(smallDotImage, col * 17 + 8 - smallDotRadius, row * 17 + 8 - smallDotRadius, 20);
                            break;
                        }
                        canvas.setColor(15658734);
                        canvas.fillRect(col * 17 + 8 - smallDotRadius, row * 17 + 8 - smallDotRadius, smallDotRadius << 1, smallDotRadius << 1);
                        break;
                    case 2:
                        if (bigDotImage != null) {
                            canvas.drawImage(flashOn ? bigDotFlashImage : bigDotImage, col * 17 + 8 - bigDotRadius, row * 17 + 8 - bigDotRadius, 20);
                            break;
                        }
                        canvas.setColor(flashOn ? 15615044 : 13378082);
                        canvas.fillRect(col * 17 + 8 - bigDotRadius, row * 17 + 8 - bigDotRadius, bigDotRadius << 1, bigDotRadius << 1);
                        break;
                    // Tiles 11 and 18 to 20 are drawn at bonusCenterX/Y rather than at col and
                    // row, wherever the tile sits. Like tile 16, they show only while showExtras
                    // is true.
                    case 11:
                        if (showExtras) {
                            int markerX = this.bonusCenterX;
                            int markerY = this.bonusCenterY;
                            if (bonusMarker != null) {
                                canvas.drawImage(bonusMarker, markerX, markerY, 3);
                                break;
                            }
                            canvas.setColor(14548991);
                            canvas.drawLine(markerX - 8, markerY, markerX, markerY - 8);
                            canvas.drawLine(markerX, markerY - 8, markerX + 8, markerY);
                            canvas.drawLine(markerX + 8, markerY, markerX, markerY + 8);
                            canvas.drawLine(markerX, markerY + 8, markerX - 8, markerY);
                        }
                        break;
                    case 16:
                        if (showExtras) {
                            drawKeyIcon(col * 17 + 8, row * 17 + 8, true, false);
                        }
                        break;
                    // The key tile placed by onFlagChanged item 7 shows only while state flag 512,
                    // set by grantKey, is on.
                    case 17:
                        if (state.hasFlag(512)) {
                            drawKeyIcon(col * 17 + 8, row * 17 + 8, true, false);
                        }
                        break;
                    case 18:
                        if (showExtras) {
                            drawTurboIcon(this.bonusCenterX, this.bonusCenterY, true, false);
                        }
                        break;
                    case 19:
                        if (showExtras) {
                            drawShieldIcon(this.bonusCenterX, this.bonusCenterY, true, false);
                        }
                        break;
                    case 20:
                        if (showExtras) {
                            drawFreezeIcon(this.bonusCenterX, this.bonusCenterY, true, false);
                        }
                        break;
                    default:
                        // Walls are drawn only when there is no background image
                        if (this.backgroundImage == null) {
                            // Cases 3 to 6 draw two half-segments that meet at the cell centre.
                            // Cases 7 and 8 draw a full horizontal or vertical line, and 9 and 10
                            // a horizontal line in another colour. Any other tile fills the whole
                            // 17 px cell.
                            switch (tile) {
                                case 3:
                                    canvas.setColor(13399961);
                                    canvas.drawLine(col * 17 + 8, (row + 1) * 17, col * 17 + 8, row * 17 + 8);
                                    canvas.drawLine(col * 17 + 8, row * 17 + 8, (col + 1) * 17, row * 17 + 8);
                                    break;
                                case 4:
                                    canvas.setColor(13399961);
                                    canvas.drawLine(col * 17 + 8, row * 17 + 8, col * 17 + 8, row * 17);
                                    canvas.drawLine(col * 17 + 8, row * 17 + 8, (col + 1) * 17, row * 17 + 8);
                                    break;
                                case 5:
                                    canvas.setColor(13399961);
                                    canvas.drawLine(col * 17 + 8, row * 17 + 8, col * 17 + 8, row * 17);
                                    canvas.drawLine(col * 17 + 8, row * 17 + 8, col * 17, row * 17 + 8);
                                    break;
                                case 6:
                                    canvas.setColor(13399961);
                                    canvas.drawLine(col * 17 + 8, (row + 1) * 17, col * 17 + 8, row * 17 + 8);
                                    canvas.drawLine(col * 17 + 8, row * 17 + 8, col * 17, row * 17 + 8);
                                    break;
                                case 7:
                                    canvas.setColor(13399961);
                                    canvas.drawLine(col * 17, row * 17 + 8, (col + 1) * 17, row * 17 + 8);
                                    break;
                                case 8:
                                    canvas.setColor(13399961);
                                    canvas.drawLine(col * 17 + 8, row * 17, col * 17 + 8, (row + 1) * 17);
                                    break;
                                case 9:
                                case 10:
                                    canvas.setColor(8947712);
                                    canvas.drawLine(col * 17, row * 17 + 8, (col + 1) * 17, row * 17 + 8);
                                    break;
                                default:
                                    canvas.setColor(15658734);
                                    canvas.fillRect(col * 17, row * 17, 17, 17);
                                    break;
                            }
                        }
                        break;
                }
                cell++;
            }
        }
    }

    /**
     * Entry i of the result is the tint for ghost i, the same index drawActorSprite uses. The four
     * recolour calls differ only in their colour arguments.
     */
    public static Sprite[] createGhostSprites(Sprite sheet) {
        Sprite[] sprites = new Sprite[4];
        sprites[3] = PacmanGame.recolor(sheet, 0, 0, 130, 130);
        sprites[2] = PacmanGame.recolor(sheet, 0, 80, 130, 130);
        sprites[1] = PacmanGame.recolor(sheet, 0, 180, 130, 130);
        sprites[0] = PacmanGame.recolor(sheet, 0, 188, 22, 70);
        return sprites;
    }

    /**
     * The fallback draws two stacked chevrons, each a third of turboRect's width. A small circle
     * is added once state flag 2048 is set, which grantTurbo does.
     */
    private void drawTurboIcon(int x, int y, boolean visible, boolean panel) {
        Sprite icon;
        if (panel) {
            icon = this.turboIcon;
        } else {
            icon = turboIconDim;
        }
        if (icon != null) {
            if (visible) {
                canvas.drawImage(icon, x, y, 3);
            }
        } else {
            canvas.setColor(visible ? 8973824 : 15658734);
            int size = turboRect.width / 3;
            canvas.drawLine(x - size, y, x, y - size);
            canvas.drawLine(x, y - size, x + size, y);
            int lowerY = (size >> 1) + y;
            canvas.drawLine(x - size, lowerY, x, lowerY - size);
            canvas.drawLine(x, lowerY - size, x + size, lowerY);
            if (state.hasFlag(2048)) {
                canvas.drawOval(x - (size >> 1), lowerY - size + 1, size, size);
            }
        }
    }

    /**
     * Scans from the newest rect back and merges the new one into the first it overlaps. An
     * unmatched rect takes the next free slot; once all ten are used, it is merged into slot 0,
     * which can then grow large. Since only one slot is merged, slots may overlap, and those cells
     * are simply repainted twice.
     */
    private void markDirty(Rect rect) {
        for (int i = dirtyCount - 1; i >= 0; i--) {
            if (dirtyRects[i].intersects(rect)) {
                dirtyRects[i].union(rect);
                return;
            }
        }
        if (dirtyCount < 10) {
            dirtyRects[dirtyCount++].set(rect);
        } else {
            dirtyRects[0].union(rect);
        }
    }

    /**
     * Moves on to the next level with one extra life and 2640 points. A false success does
     * nothing, so the declined skip offers 2201 and 2301 only close their dialog.
     */
    private void skipLevel(boolean success) {
        if (success) {
            advanceLevel(state.level + 1, 1, 2640);
        }
    }

    /**
     * A higher level only adds the lives and score under the lock, posts code 1 with that level to
     * the app, and returns true. Any level not above the current one is restarted here with the
     * added lives and score, reset actors and a 1000 ms fade-in, and false is returned. current is
     * read on entry, and both checks use it.
     */
    private boolean advanceLevel(int level, int lives, int score) {
        GameState state = this.state;
        int current = state.level;
        synchronized (state.lock) {
            if (current < level) {
                state.lives += lives;
                state.score += score;
            } else {
                state.startLevel(level, state.lives + lives, state.score + score, 520, 0, true);
                for (int i = 0; i < 5; i++) {
                    actors[i].reset(state);
                }
                flashTimer = 1000;
            }
        }
        if (current < level) {
            app.post(1, level);
        } else {
            invalidate();
        }
        return current < level;
    }

    // Advances the game by the time elapsed since the last frame
    private boolean tick(long timeMillis) {
        boolean redraw = false;
        GameState state = this.state;
        synchronized (state.lock) {
            Actor pacman = this.pacman;
            int selected = this.selected;
            // Elapsed ms since the previous tick. The first call sees lastTickTime 0 and gets a
            // huge value, but that frame is always paused because selected starts at 0, so
            // levelTime and the actors stay put.
            int deltaTime = (int) (timeMillis - this.lastTickTime);
            this.lastTickTime = timeMillis;
            if (frameTimeCounter >= 0) {
                // Running average of frame times that gives the new frame a weight of 1/8:
                // (counter*7 + delta) >> 3. A counter of 16 and a 24 ms frame give 17. A counter
                // of exactly 0 is seeded with the raw delta.
                frameTimeCounter = frameTimeCounter > 0 ? frameTimeCounter * 7 + deltaTime >> 3 : deltaTime;
            }
            // After an event, slowMotionTimer runs a 2000 ms slow motion. The frame time is scaled by
            // a slowMotionScales entry in fixed point, where 1024 leaves it unchanged, and the entry
            // is picked by the time remaining. With 8 entries and 1500 ms left the index is
            // 8*1500/2000 = 6. slowMotionScales must be set and non-empty before any slow motion
            // starts.
            if (slowMotionTimer > 0) {
                if (deltaTime < slowMotionTimer) {
                    slowMotionTimer -= deltaTime;
                    int scaleIndex = GameScreen2.slowMotionScales.length * slowMotionTimer / 2000;
                    int clampedIndex = GameScreen2.slowMotionScales.length <= scaleIndex ? GameScreen2.slowMotionScales.length - 1 : scaleIndex;
                    // For example, a 20 ms frame at scale 512 becomes 20*512 >> 10 = 10 ms of game
                    // time.
                    deltaTime = deltaTime * GameScreen2.slowMotionScales[clampedIndex] >> 10;
                } else {
                    deltaTime = 0;
                    slowMotionTimer = 0;
                }
                // When the slow motion ends, the next queued event is posted. If there was one,
                // the game pauses while onToken handles it.
                if (slowMotionTimer <= 0) {
                    if (takeQueuedEvent() != null) {
                        this.selected = 1;
                    }
                    slowMotionTimer = 0;
                }
            }
            boolean paused;
            if (1 == selected) {
                // While paused, flashTimer still counts down. When it runs out, tick returns true
                // so the next frame is a full redraw.
                if (flashTimer > 0) {
                    if (deltaTime < flashTimer) {
                        flashTimer -= deltaTime;
                    } else {
                        flashTimer = 0;
                        redraw = true;
                    }
                }
                paused = true;
            } else {
                // A running frame clears the fade-in at once, so the fade only lasts while the
                // level stays paused.
                flashTimer = 0;
                redraw = false;
                paused = false;
            }
            // selected 0, as the constructor leaves it, becomes a pause plus a full redraw on the
            // first frame.
            if (!paused && selected == 0) {
                this.selected = 1;
                paused = true;
                redraw = true;
            }
            // paint has already painted these rects before calling tick, so they are emptied here
            // and refilled below for the next frame.
            while (dirtyCount > 0) {
                dirtyRects[--dirtyCount].clear();
            }
            if (!paused) {
                state.levelTime += deltaTime;
                // Mode 14 is set here and mode 13 by checkCollisions on a lost life. Skipping both
                // means levelComplete and key offers are not pushed again while either ending
                // runs.
                switch (pacman.getMode()) {
                    case 13:
                    case 14:
                        break;
                    default:
                        if (state.dotsLeft + state.keysLeft <= 0) {
                            pacman.setMode(14);
                            this.app.stopEatingSound();
                            state.pushEvent(levelComplete);
                            startSlowMotion();
                            break;
                        }
                        // keyHintTime moves on by a full minute each time, so the offer returns
                        // every 60000 ms of level time. It still moves when flag 512 holds the
                        // offer back.
                        if (state.keysLeft > 0 && state.keyHintTime < state.levelTime) {
                            state.keyHintTime += 60000;
                            if (!state.hasFlag(512)) {
                                state.pushEvent(keyOffer);
                                startSlowMotion();
                            }
                        }
                        break;
                }
            }
            if (!paused) {
                int requested = this.requestedDirection;
                // Both the old and the new bounds are marked, so the cells pacman leaves and the
                // cells it enters are repainted next frame.
                markDirty(pacman.bounds);
                // advance is evaluated first, so || never skips it when redraw is already true.
                redraw = pacman.advance(deltaTime, requested, 0) || redraw;
                markDirty(pacman.bounds);
                int pacmanState = pacman.getMode();
                boolean alive;
                // Collisions are checked only in modes 11 and 12. In any other mode distance stays
                // -1, and the second check below does not run.
                if (11 != pacmanState && 12 != pacmanState) {
                    alive = false;
                } else {
                    alive = true;
                }
                int distance;
                if (alive) {
                    distance = checkCollisions();
                } else {
                    distance = -1;
                }
                Actor[] actors = this.actors;
                // Ghost mode changes at fixed points of the level time
                int ghostMode;
                // ghostMode is 4 inside fixed windows of level time and 3 otherwise. For level 1
                // the windows are 0 to 15000, 33000 to 41000, 59000 to 64000 and 84000 to 89000
                // ms. At 20000 ms it is 3, at 35000 it is 4, and after 89000 it stays 3. A
                // finished level (mode 14) sends every ghost mode 7.
                if (14 == pacmanState) {
                    ghostMode = 7;
                } else {
                    int level = state.level;
                    int time = state.levelTime;
                    if (level <= 1) {
                        if (time < 15000) {
                            ghostMode = 4;
                        } else if (time >= 33000) {
                            if (time < 41000) {
                                ghostMode = 4;
                            } else if (time >= 59000) {
                                if (time < 64000) {
                                    ghostMode = 4;
                                } else if (time >= 84000) {
                                    ghostMode = time < 89000 ? 4 : 3;
                                } else {
                                    ghostMode = 3;
                                }
                            } else {
                                ghostMode = 3;
                            }
                        } else {
                            ghostMode = 3;
                        }
                    } else if (level <= 4) {
                        if (time < 7000) {
                            ghostMode = 4;
                        } else if (time >= 27000) {
                            if (time < 34000) {
                                ghostMode = 4;
                            } else if (time >= 54000) {
                                if (time < 59000) {
                                    ghostMode = 4;
                                } else if (time >= 79000) {
                                    ghostMode = time < 84000 ? 4 : 3;
                                } else {
                                    ghostMode = 3;
                                }
                            } else {
                                ghostMode = 3;
                            }
                        } else {
                            ghostMode = 3;
                        }
                    } else if (time < 7000) {
                        ghostMode = 4;
                    } else if (time >= 27000) {
                        if (time < 34000) {
                            ghostMode = 4;
                        } else if (time >= 54000) {
                            if (time < 59000) {
                                ghostMode = 4;
                            } else if (time >= 119000 && time < 122000) {
                                ghostMode = 4;
                            } else {
                                ghostMode = 3;
                            }
                        } else {
                            ghostMode = 3;
                        }
                    } else {
                        ghostMode = 3;
                    }
                }
                for (int i = 0; i < 4; i++) {
                    Actor ghost = actors[i];
                    markDirty(ghost.bounds);
                    boolean waiting = ghost.hasFlag(65536);
                    int goalMode;
                    // While pacman is in mode 12, each ghost without flag 65536 is given mode 5,
                    // and flagged ghosts follow the timetable. Outside mode 12 the flag is cleared
                    // on every ghost, so it lasts for one mode-12 stretch at most.
                    if (12 == pacmanState) {
                        if (!waiting) {
                            goalMode = 5;
                        } else {
                            goalMode = ghostMode;
                        }
                    } else {
                        if (waiting) {
                            ghost.setFlag(65536, false);
                        }
                        goalMode = ghostMode;
                    }
                    // Written so that advance always runs. redraw ends true if this ghost or
                    // anything before it asked for a redraw.
                    if (!ghost.advance(deltaTime, requested, goalMode) && !redraw) {
                        redraw = false;
                    } else {
                        redraw = true;
                    }
                    markDirty(ghost.bounds);
                }
                int bonusTimer = state.bonusTimer;
                if (bonusTimer > 0) {
                    boolean visible;
                    // The bonus stays visible until its last 2000 ms. After that it blinks on bit
                    // 0x100 of the timer, every 256 ms: 1700 (0x6A4) shows it and 1800 (0x708)
                    // hides it.
                    if (2000 >= bonusTimer && (bonusTimer & 0x100) != 0) {
                        visible = false;
                    } else {
                        visible = true;
                    }
                    // With no blink change, the cell is still repainted whenever any of the five
                    // entries of state.ghostRow is on the bonus row. This redraws the item after
                    // an actor passes over it.
                    if (visible == showExtras) {
                        int bonusRow = state.bonusRow;
                        int[] actorRows = state.ghostRow;
                        for (int i = 0; i < 5; i++) {
                            if (actorRows[i] == bonusRow) {
                                markDirty(bonusCellRect);
                                break;
                            }
                        }
                    } else {
                        markDirty(bonusCellRect);
                        showExtras = visible;
                    }
                }
                int[] bigDotCells = state.bigDotCells;
                Rect[] bigDotRects = state.bigDotRects;
                byte[] maze = state.mapData;
                boolean flash;
                // Big dots blink on bit 0x200 of levelTime. On each flip, every dot whose tile is
                // still 2 is repainted; between flips, only dots that some actor's bounds overlap
                // are repainted. bigDotCells lists up to four cells, and a negative entry ends the
                // list.
                if ((state.levelTime & 0x200) == 0) {
                    flash = true;
                } else {
                    flash = false;
                }
                if (flash != flashOn) {
                    for (int i = 0; i < 4; i++) {
                        int cell = bigDotCells[i];
                        if (cell < 0) {
                            break;
                        }
                        if (2 == maze[cell]) {
                            markDirty(bigDotRects[i]);
                        }
                    }
                    flashOn = flash;
                } else {
                    for (int i = 0; i < 4; i++) {
                        int cell = bigDotCells[i];
                        if (cell < 0) {
                            break;
                        }
                        if (2 == maze[cell]) {
                            for (int j = 0; j < 5; j++) {
                                if (bigDotRects[i].intersects(actors[j].bounds)) {
                                    markDirty(bigDotRects[i]);
                                }
                            }
                        }
                    }
                }
                // The ghosts have moved since the first check, so one that reached pacman's tile
                // this frame is caught now. The check is limited to frames where the first check
                // found a ghost at distance 0 or 1.
                if (alive && (distance == 0 || 1 == distance)) {
                    checkCollisions();
                }
            }
            return redraw;
        }
    }

    /**
     * Clears a strip that starts half a digit left of x and is one digit wider than the text, then
     * draws the number at x, y 25. For example, 1234 with 12 px digits at x 46 clears 60 px
     * starting at 40.
     */
    private void drawNumber(int x, int value) {
        String text = Integer.toString(value);
        int left = x - (this.digitWidth >> 1);
        drawImageRegion(left, 25, (text.length() + 1) * digitWidth, textRenderer.height, left, 25, 6693444);
        textRenderer.drawText(canvas, text, x, 25, 0);
    }

    /**
     * The fallback draws a downward triangle a third of shieldRect's width in size, plus a circle
     * once state flag 4096 is set, which grantShield does.
     */
    private void drawShieldIcon(int x, int y, boolean visible, boolean panel) {
        Sprite icon;
        if (panel) {
            icon = this.shieldIcon;
        } else {
            icon = shieldIconDim;
        }
        if (icon != null) {
            if (visible) {
                canvas.drawImage(icon, x, y, 3);
            }
        } else {
            canvas.setColor(visible ? 16737860 : 15658734);
            int size = shieldRect.width / 3;
            canvas.drawLine(x - size, y - size, x + size, y - size);
            canvas.drawLine(x + size, y - size, x, y + size);
            canvas.drawLine(x, y + size, x - size, y - size);
            if (state.hasFlag(4096)) {
                canvas.drawOval(x - (size >> 1), y - size + 1, size, size);
            }
        }
    }

    /**
     * restart false only stores the count. restart true with a count of 0 or less ends the game:
     * lives become 0, the game is saved and the high scores are shown. Any other count restarts
     * the same level with those lives and the current score, reset actors and a 1000 ms fade-in.
     */
    private void setLives(int lives, boolean restart) {
        GameState state = this.state;
        synchronized (state.lock) {
            if (!restart) {
                state.lives = lives;
            } else if (lives <= 0) {
                state.lives = 0;
                app.saveGame();
                app.showHighScores();
            } else {
                state.startLevel(state.level, lives, state.score, 0, 0, false);
                for (int i = 0; i < 5; i++) {
                    actors[i].reset(state);
                }
                flashTimer = 1000;
                invalidate();
            }
        }
    }

    /**
     * On success, state flag 256 is set before targetLevel checks testFlag(264), whose mask
     * includes that bit. In both cases advanceLevel then moves up if targetLevel is above the
     * current level, or otherwise restarts the current one.
     */
    private void grantSuperKey(boolean success) {
        if (success) {
            state.addFlag(256);
        }
        advanceLevel(targetLevel(), 0, 0);
    }

    /**
     * The fallback draws a Z shape whose half-size is a quarter of freezeRect's width, plus a
     * circle once state flag 8192 is set, which grantFreeze does.
     */
    private void drawFreezeIcon(int x, int y, boolean visible, boolean panel) {
        Sprite icon;
        if (panel) {
            icon = this.freezeIcon;
        } else {
            icon = freezeIconDim;
        }
        if (icon != null) {
            if (visible) {
                canvas.drawImage(icon, x, y, 3);
            }
        } else {
            canvas.setColor(visible ? 10079453 : 15658734);
            int size = freezeRect.width >> 2;
            canvas.drawLine(x - size, y - size, x + size, y - size);
            canvas.drawLine(x + size, y - size, x - size, y + size);
            canvas.drawLine(x - size, y + size, x + size, y + size);
            if (state.hasFlag(8192)) {
                int half = size >> 1;
                canvas.drawOval(x - half, y - half, size, size);
            }
        }
    }

    /**
     * Flag 512 makes drawMaze show key tile 17 and stops both tick's keyOffer and the panel's
     * key-detector offer.
     */
    private void grantKey(boolean success) {
        if (success) {
            state.addFlag(512);
        }
    }

    /**
     * Flag 1024 stops later antibiotic offers in onToken.
     */
    private void grantAntibiotic(boolean success) {
        if (success) {
            state.addFlag(1024);
        }
    }

    /**
     * Flag 2048 stops later turbo offers and adds the circle to the fallback icon. A turbo that is
     * already running restarts at 15000 ms; an idle one is left at 0.
     */
    private void grantTurbo(boolean success) {
        if (success) {
            state.addFlag(2048);
            if (state.turboTimer > 0) {
                state.turboTimer = 15000;
            }
        }
    }

    /**
     * Same pattern as grantTurbo, using flag 4096 and the shield timer.
     */
    private void grantShield(boolean success) {
        if (success) {
            state.addFlag(4096);
            if (state.shieldTimer > 0) {
                state.shieldTimer = 15000;
            }
        }
    }

    /**
     * Doubles from 200 with each ghost in a combo: 1 gives 200, 2 gives 400, 4 gives 1600. combo
     * must be at least 1; checkCollisions pre-increments state.ghostCombo before calling this.
     */
    public static int ghostScore(int combo) {
        return (1 << combo - 1) * 200;
    }

    private void grantFreeze(boolean success) {
        if (success) {
            state.addFlag(8192);
            if (state.freezeTimer > 0) {
                state.freezeTimer = 15000;
            }
        }
    }

    /**
     * With 0 left, 1 up, 2 down and 3 right, flipping both low bits swaps 0 with 3 and 1 with 2.
     */
    public static int oppositeDirection(int direction) {
        return direction ^ 3;
    }

    /**
     * Positions are fixed point, 8500 units per 17 px tile, so a tile centre is tile*8500+4250.
     * Pacman takes a rotation from its direction, and when it is off the centre across its path,
     * 0xF000 (61440) is added to pick an X sprite. Ghosts only rotate by direction. The canvas is
     * already translated to the maze, so bounds are in maze pixels.
     */
    private void drawActorSprite(int index) {
        Actor actor = actors[index];
        Rect bounds = actor.bounds;
        GameState state = this.state;
        if (4 == index) {
            int centerX = actor.getTileX() * 8500 + 4250;
            int centerY = actor.getTileY() * 8500 + 4250;
            int transform;
            switch (actor.getDirection()) {
                case 0:
                    if (actor.posY < centerY) {
                        transform = 61440;
                        break;
                    }
                    if (centerY < actor.posY) {
                        transform = 61445;
                        break;
                    }
                    transform = 5;
                    break;
                case 1:
                    if (actor.posX < centerX) {
                        transform = 61443;
                        break;
                    }
                    if (centerX < actor.posX) {
                        transform = 61445;
                        break;
                    }
                    transform = 3;
                    break;
                case 3:
                    if (actor.posY < centerY) {
                        transform = 61446;
                        break;
                    }
                    if (centerY < actor.posY) {
                        transform = 61443;
                        break;
                    }
                    transform = 6;
                    break;
                default:
                    if (actor.posX < centerX) {
                        transform = 61446;
                        break;
                    }
                    if (centerX < actor.posX) {
                        transform = 61440;
                        break;
                    }
                    transform = 0;
                    break;
            }
            // The high bits select the sprite variant used between tiles
            boolean alternate;
            if (61440 == (0xf000 & transform)) {
                alternate = true;
            } else {
                alternate = false;
            }
            int rotation = transform & ~0xf000;
            int frameX;
            if (state.turboTimer > 0) {
                frameX = 90;
            } else {
                // Four 30 px frames step every 90 ms of level time. At 500 ms: 500/90 = 5, 5 % 4 =
                // 1, frame x 30. Turbo holds the frame at 90.
                frameX = state.levelTime / 90 % 4 * 30;
            }
            // During the fade-in, the actor's cell is repainted from the background at screen
            // coordinates, then the sprite is drawn with opacity rising as the timer falls. 250 ms
            // left gives (500-250)*255/500 = 127. At 500 or more, nothing is drawn.
            if (flashTimer > 0) {
                if (flashTimer < 500) {
                    drawImageRegion(bounds.x + mazeRect.x, bounds.y + mazeRect.y, 30, 30, bounds.x, bounds.y, 8921668);
                    PacmanGame.rotateBitmap(tintPixels, tintBuffer, alternate ? pacmanSpriteX : pacmanSprite, rotation, frameX, (500 - flashTimer) * 255 / 500);
                    canvas.drawRGB(tintPixels, 0, 30, bounds.x, bounds.y, 30, 30);
                    lastPacmanFrame = frameX;
                }
            } else {
                switch (actor.getMode()) {
                    // Mode 12 uses the shadow sprites. In the last 2000 ms of state.powerTimer it
                    // switches to the flash sprites on odd 150 ms steps: 1900/150 = 12 is even and
                    // shows the shadow sprite, while 1650/150 = 11 flashes.
                    case 12:
                        {
                            Sprite sprite = 2000 >= state.powerTimer && (state.powerTimer / 150 & 1) != 0 ? alternate ? pacmanFlashX : pacmanFlash : alternate ? pacmanShadowX : pacmanShadow;
                            canvas.drawRegion(sprite, frameX, 0, 30, 30, rotation, bounds.x, bounds.y);
                            lastPacmanFrame = frameX;
                            break;
                        }
                    // A dying pacman keeps its last frame and fades out with the remaining slow
                    // motion.
                    case 13:
                        PacmanGame.rotateBitmap(tintPixels, tintBuffer, alternate ? pacmanSpriteX : pacmanSprite, rotation, lastPacmanFrame, slowMotionTimer * 255 / 2000);
                        canvas.drawRGB(tintPixels, 0, 30, bounds.x, bounds.y, 30, 30);
                        break;
                    default:
                        {
                            Sprite sprite = state.shieldTimer > 0 ? alternate ? pacmanFlashX : pacmanFlash : alternate ? pacmanSpriteX : pacmanSprite;
                            canvas.drawRegion(sprite, frameX, 0, 30, 30, rotation, bounds.x, bounds.y);
                            lastPacmanFrame = frameX;
                            break;
                        }
                }
            }
        } else {
            int rotation;
            switch (actor.getDirection()) {
                case 0:
                    rotation = 5;
                    break;
                case 1:
                    rotation = 3;
                    break;
                case 3:
                    rotation = 6;
                    break;
                default:
                    rotation = 0;
                    break;
            }
            int frameX;
            // Frozen ghosts stay on frame 0 instead of animating.
            if (state.freezeTimer > 0) {
                frameX = 0;
            } else {
                frameX = state.levelTime / 90 % 4 * 30;
            }
            if (flashTimer > 0) {
                if (flashTimer < 500) {
                    // Without a background image the cell is cleared with the maze fill colour;
                    // otherwise it is copied from the background at screen coordinates.
                    if (this.backgroundImage == null) {
                        canvas.setColor(8921668);
                        canvas.fillRect(bounds.x, bounds.y, 30, 30);
                    } else {
                        canvas.drawRegion(this.backgroundImage, mazeRect.x + bounds.x, mazeRect.y + bounds.y, 30, 30, 0, bounds.x, bounds.y);
                    }
                    PacmanGame.rotateBitmap(tintPixels, tintBuffer, ghostSprites[index], rotation, frameX, (500 - flashTimer) * 255 / 500);
                    canvas.drawRGB(tintPixels, 0, 30, bounds.x, bounds.y, 30, 30);
                }
            } else {
                switch (actor.getMode()) {
                    // Mode 5 draws the frightened sheet, blinking back to the ghost's own tint on
                    // odd 150 ms steps during the last 2000 ms of state.powerTimer. Mode 6 uses
                    // the eaten sheet, and mode 7 fades the ghost out with the slow motion.
                    case 5:
                        canvas.drawRegion(2000 >= state.powerTimer && (state.powerTimer / 150 & 1) != 0 ? ghostSprites[index] : ghostFrightSprite, frameX, 0, 30, 30, rotation, bounds.x, bounds.y);
                        break;
                    case 6:
                        canvas.drawRegion(ghostEatenSprite, frameX, 0, 30, 30, rotation, bounds.x, bounds.y);
                        break;
                    case 7:
                        PacmanGame.rotateBitmap(tintPixels, tintBuffer, ghostSprites[index], rotation, frameX, slowMotionTimer * 255 / 2000);
                        canvas.drawRGB(tintPixels, 0, 30, bounds.x, bounds.y, 30, 30);
                        break;
                    default:
                        canvas.drawRegion(ghostSprites[index], frameX, 0, 30, 30, rotation, bounds.x, bounds.y);
                        break;
                }
            }
        }
    }

    // Draws an actor with plain shapes when no graphics are loaded
    private void drawActorShape(int index) {
        // The mouth angle comes from the direction plus a tilt of (offset from tile centre)/47
        // across the path. Moving left while 940 units above the centre gives 200 + 20 = 220. A
        // colour of -1 means the actor is skipped, which happens while the fade-in timer is at 500
        // or more.
        Actor actor = actors[index];
        Rect bounds = actor.bounds;
        GameState state = this.state;
        if (4 == index) {
            int centerX = actor.getTileX() * 8500 + 4250;
            int centerY = actor.getTileY() * 8500 + 4250;
            int color;
            if (state.shieldTimer > 0) {
                color = 16737860;
            } else {
                color = 8969727;
            }
            boolean shadow = flashTimer == 0;
            switch (actor.getMode()) {
                case 13:
                    // A dying pacman mixes its colour with the maze fill colour by
                    // slowMotionTimer*100/2000 percent and loses its shadow. Mode 14 mixes with
                    // another fixed colour and keeps the shadow.
                    color = PacmanGame.mixColor(8921668, color, slowMotionTimer * 100 / 2000);
                    shadow = false;
                    break;
                case 14:
                    color = PacmanGame.mixColor(16711680, color, slowMotionTimer * 100 / 2000);
                    break;
                default:
                    if (flashTimer > 0) {
                        if (flashTimer < 500) {
                            color = PacmanGame.mixColor(8921668, color, (500 - flashTimer) * 100 / 500);
                            break;
                        }
                        color = -1;
                    }
                    break;
            }
            if (-1 != color) {
                int angle;
                switch (actor.getDirection()) {
                    case 0:
                        if (actor.posY != centerY) {
                            angle = (centerY - actor.posY) / 47 + 200;
                            break;
                        }
                        angle = 200;
                        break;
                    case 1:
                        if (actor.posX != centerX) {
                            angle = 110 - (centerX - actor.posX) / 47;
                            break;
                        }
                        angle = 110;
                        break;
                    case 3:
                        if (actor.posY != centerY) {
                            angle = 20 - (centerY - actor.posY) / 47;
                            break;
                        }
                        angle = 20;
                        break;
                    default:
                        if (actor.posX != centerX) {
                            angle = (centerX - actor.posX) / 47 + 290;
                            break;
                        }
                        angle = 290;
                        break;
                }
                // The 21 px figure is centred in the bounds. Outside the fade-in and mode 13, a
                // black copy 2 px down and right serves as its shadow.
                int x = bounds.x + (bounds.width - 21 >> 1);
                int y = bounds.y + (bounds.height - 21 >> 1);
                if (flashTimer > 0) {
                    canvas.setColor(8921668);
                    canvas.fillRect(bounds.x, bounds.y, 30, 30);
                }
                if (shadow) {
                    canvas.setColor(0);
                    canvas.drawPacman(x + 2, y + 2, angle);
                }
                canvas.setColor(color);
                canvas.drawPacman(x, y, angle);
            }
        } else {
            // Ghosts are a 22 px square centred in the bounds, with a 2 px offset shadow and a
            // line from the centre toward their direction. Mode 3 adds a 3x3 centre dot, and mode
            // 6 draws the line in another colour.
            boolean shadow = flashTimer == 0;
            int color;
            switch (actor.getMode()) {
                case 5:
                    if (2000 >= state.powerTimer && (state.powerTimer / 150 & 1) != 0) {
                        color = ghostColors[index];
                        break;
                    }
                    color = 238;
                    break;
                case 6:
                    color = 0;
                    break;
                case 7:
                    color = PacmanGame.mixColor(8921668, 238, slowMotionTimer * 100 / 2000);
                    shadow = false;
                    break;
                default:
                    color = ghostColors[index];
                    break;
            }
            if (flashTimer > 0) {
                if (flashTimer < 500) {
                    color = PacmanGame.mixColor(8921668, color, (500 - flashTimer) * 100 / 500);
                } else {
                    color = -1;
                }
            }
            if (-1 != color) {
                int centerX = bounds.x + (bounds.width >> 1);
                int centerY = bounds.y + (bounds.height >> 1);
                int left = centerX - 11;
                int top = centerY - 11;
                if (flashTimer > 0) {
                    canvas.setColor(8921668);
                    canvas.fillRect(bounds.x, bounds.y, 30, 30);
                }
                if (shadow) {
                    canvas.setColor(0);
                    canvas.fillRect(left + 2, top + 2, 22, 22);
                }
                canvas.setColor(color);
                canvas.fillRect(left, top, 22, 22);
                canvas.setColor(actor.isMode(6) ? 238 : 8921668);
                switch (actor.getDirection()) {
                    case 0:
                        canvas.drawLine(left, centerY, centerX - 1, centerY);
                        break;
                    case 1:
                        canvas.drawLine(centerX, top, centerX, centerY - 1);
                        break;
                    case 3:
                        canvas.drawLine(centerX, centerY, left + 22 - 1, centerY);
                        break;
                    default:
                        canvas.drawLine(centerX, centerY, centerX, top + 22 - 1);
                        break;
                }
                if (actor.isMode(3)) {
                    canvas.fillRect(centerX - 1, centerY - 1, 3, 3);
                }
            }
        }
    }

    /**
     * Restarts the level only if lives were already 0 or less. From 0, item 2 gives setLives(4,
     * true) and a restart, while a count of 0 gives setLives(0, true), which ends the game. With
     * lives left, the count is just added.
     */
    private void addLives(int count) {
        if (count > 0) {
            app.playSound(7);
        }
        setLives(state.lives + count, state.lives <= 0);
    }

    /**
     * The lock is skipped when the direction is unchanged and no modal is open. While isModal()
     * holds, any direction input sets selected to 2, which tick treats as running.
     */
    private void setDirection(int newDirection) {
        if (newDirection != this.requestedDirection || isModal()) {
            synchronized (state.lock) {
                this.requestedDirection = newDirection;
                if (isModal()) {
                    selected = 2;
                }
            }
        }
    }

    private void showJoystickDemo() {
        // Only in joystick mode. paint then lights arrows 0, 1 and 2 for 150 ms each and 3 for 300
        // ms, then clears flag 2048.
        if (joystickMode) {
            // This is the screen's own flag 2048, not the state's turbo flag of the same value;
            // paint reads it to step the demo.
            addFlag(2048);
            direction = 0;
            arrowResetTime = toLocalTime(app.currentTime()) + 150L;
        }
    }

    /**
     * Dialog 3600 has three options, handled as onCommand 3600 to 3602. The first label follows
     * canBuySuperKey, and case 3600 calls it again to open the matching follow-up.
     */
    private void showPauseMenu() {
        showMessage(3600, "Chwila odpoczynku...", new String[]{canBuySuperKey() ? "Superklucz" : "Dodaj \u017cycia", "Graj dalej", "Menu gry"});
    }

    /**
     * True only once no keys are left on the level, below level 100, and while state.testFlag(776)
     * is false; 776 combines bits 512, 256 and 8.
     */
    private boolean canBuySuperKey() {
        return state.keysLeft <= 0 && !state.testFlag(776) && state.level < 100;
    }

    /**
     * Returns the next level when state.testFlag(264) holds, and otherwise the current one, which
     * advanceLevel treats as a restart.
     */
    private int targetLevel() {
        int level = state.level;
        return state.testFlag(264) ? level + 1 : level;
    }

    // Handles pacman meeting a ghost; returns the distance in tiles to the nearest ghost, or -1 when pacman died
    private int checkCollisions() {
        // Distance is Manhattan distance in tiles. A ghost in mode 3 or 4 on pacman's tile costs a
        // life unless pacman has flag 512 or a shield is running. Any contact without flag 512
        // returns -1 at once, and the remaining ghosts are not checked. With flag 512 the ghost
        // counts as mode 5 and is eaten. Ghosts in other modes on the tile are passed over.
        Actor pacman = this.pacman;
        int tileX = pacman.getTileX();
        int tileY = pacman.getTileY();
        boolean powered = pacman.hasFlag(512);
        int nearest = Integer.MAX_VALUE;
        for (int i = 0; i < 4; i++) {
            Actor ghost = actors[i];
            int distance = Math.abs(ghost.getTileX() - tileX) + Math.abs(ghost.getTileY() - tileY);
            if (distance <= 0) {
                int ghostState = ghost.getMode();
                if (3 == ghostState || 4 == ghostState) {
                    if (!powered) {
                        if (this.state.shieldTimer <= 0) {
                            this.state.lives--;
                            pacman.setMode(13);
                            this.app.stopEatingSound();
                            this.app.post(17, pacmanDied);
                            this.state.pushEvent(lifeLost);
                            startSlowMotion();
                        }
                        return -1;
                    }
                    ghostState = 5;
                }
                if (5 == ghostState) {
                    ghost.setMode(6);
                    // The combo rises before scoring, so if it starts at 0 the first ghost scores
                    // ghostScore(1) = 200.
                    state.score = state.score + ghostScore(++this.state.ghostCombo);
                    this.app.post(17, ghostEaten);
                    nearest = 0;
                }
            } else if (distance < nearest) {
                nearest = distance;
            }
        }
        return nearest;
    }

    /**
     * Slow motion starts only when an event is waiting, so it always ends with a queue read by
     * takeQueuedEvent.
     */
    private void startSlowMotion() {
        if (!state.events.empty()) {
            slowMotionTimer = 2000;
        }
    }

    @Override
    public final void clearSavedStates() {
        // Pausing first makes any later tick skip all movement. The actor bounds, font and every
        // sprite are then dropped, and host.mode is restored before the superclass finishes.
        pauseGame();
        for (int i = 0; i < 5; i++) {
            actors[i].bounds = null;
        }
        textRenderer = null;
        if (ghostSprites != null) {
            for (int i = 0; i < 4; i++) {
                ghostSprites[i] = null;
            }
        }
        ghostSprites = null;
        ghostEatenSprite = null;
        ghostFrightSprite = null;
        pacmanFlashX = null;
        pacmanFlash = null;
        pacmanShadowX = null;
        pacmanShadow = null;
        pacmanSpriteX = null;
        tintBuffer = null;
        tintPixels = null;
        bigDotFlashImage = null;
        levelBadge = null;
        bonusMarker = null;
        keyIconDim = null;
        keyIcon = null;
        lockImage = null;
        turboIconDim = null;
        turboIcon = null;
        shieldIconDim = null;
        shieldIcon = null;
        freezeIconDim = null;
        freezeIcon = null;
        cupImage = null;
        pauseImage = null;
        joyRightImage = null;
        joyLeftImage = null;
        joyUpImage = null;
        joyDownImage = null;
        joyImage = null;
        swipeHintImage = null;
        host.mode = savedHostMode;
        super.clearSavedStates();
    }

    @Override
    public final boolean onKey(int action, int key) {
        // Keys act only when super.onKey accepts them, and the method returns false either way.
        // Codes -1 to -4 steer up, down, left and right and light the pad arrow for 150 ms. -5
        // runs the selected item, -6 steps the frame-time counter and -7 opens the pause menu.
        if (super.onKey(action, key)) {
            switch (key) {
                case -7:
                    {
                        onCommand(0);
                        invalidate();
                        break;
                    }
                case -6:
                    frameTimeCounter++;
                    break;
                case -5:
                    if (onCommand(findSelected())) {
                        invalidate();
                    }
                    break;
                case -4:
                    setDirection(3);
                    direction = 3;
                    arrowResetTime = toLocalTime(app.currentTime()) + 150L;
                    break;
                case -3:
                    setDirection(0);
                    direction = 0;
                    arrowResetTime = toLocalTime(app.currentTime()) + 150L;
                    break;
                case -2:
                    setDirection(2);
                    direction = 2;
                    arrowResetTime = toLocalTime(app.currentTime()) + 150L;
                    break;
                case -1:
                    setDirection(1);
                    direction = 1;
                    arrowResetTime = toLocalTime(app.currentTime()) + 150L;
                    break;
                default:
                    break;
            }
        }
        return false;
    }

    @Override
    public final boolean onPointer(int action, int x, int y) {
        // While a popup is open, all input goes to it in coordinates relative to this dialog. A
        // release it takes runs the chosen value; a release outside it, while it is not animating,
        // calls waitPopup.
        if (this.popup != null) {
            int localX = x - this.x;
            int localY = y - this.y;
            if (this.popup.onPointer(action, localX, localY) && 2 == action) {
                onCommand(popupSelectedValue());
            } else if (2 == action && !this.popup.isAnimating() && !this.popup.contains(localX, localY)) {
                waitPopup();
            }
        } else if (super.onPointer(action, x, y)) {
            if (2 == action) {
                onCommand(findSelected());
            } else if (action == 0) {
                // As used below, action 0 starts a touch and 2 releases it. A press taken by a
                // button sets repaintOnRelease so that a release the button does not take still
                // forces one repaint.
                repaintOnRelease = true;
            }
            invalidate();
        } else if (action == 0 && panelRect.contains(x, y)) {
            if (skipRect.contains(x, y)) {
                if (state.level < 100) {
                    pauseGame();
                    showMessageWithImage(2300, levelBadge, "Pomi\u0144 poziom",
                            "Masz trudno\u015bci z przej\u015bciem tego poziomu?\n\nPomi\u0144 go! Zyskasz te\u017c dodatkowe \u017cycie oraz punkty.",
                            OptionMenu.cancelLabels);
                }
            } else if (keyRect.contains(x, y)) {
                if (state.keysLeft > 0 && !state.hasFlag(512)) {
                    pauseGame();
                    showMessageWithImage(2600, keyIcon, "Poka\u017c klucz",
                            "Nie masz ochoty na poszukiwania klucza?\n\nW\u0142\u0105cz detektor ukrytego klucza! Wcisnij OK.",
                            OptionMenu.cancelLabels);
                } else if (state.keysLeft <= 0 && !state.testFlag(776) && state.level < 100) {
                    pauseGame();
                    showMessageWithImage(2500, keyIcon, "Superklucz",
                            "Superklucz otwiera kolejny poziom  i WSZYSTKIE NAST\u0118PNE w tej grze.\n\nJe\u015bli chcesz dosta\u0107 go ju\u017c TERAZ, wci\u015bnij OK.",
                            OptionMenu.cancelLabels);
                }
            } else if (turboRect.contains(x, y)) {
                pauseGame();
                showMessageWithImage(2900, turboIcon, "Turbo",
                        "Po zdobyciu mocy Turbo Dr Pacman zdecydowanie przyspiesza.\n\nJe\u015bli chcesz wypr\u00f3bowa\u0107 dzia\u0142anie Turbo, wci\u015bnij OK.",
                        OptionMenu.cancelLabels);
            } else if (shieldRect.contains(x, y)) {
                pauseGame();
                showMessageWithImage(3100, shieldIcon, "Tarcza",
                        "Po zdobyciu Tarczy Dr Pacman chroniony jest przed zarazkami.\n\nJe\u015bli chcesz wypr\u00f3bowa\u0107 dzia\u0142anie Tarczy, wci\u015bnij OK.",
                        OptionMenu.cancelLabels);
            } else if (freezeRect.contains(x, y)) {
                pauseGame();
                showMessageWithImage(3300, freezeIcon, "Zamra\u017cacz",
                        "Po zdobyciu Zamra\u017cacza funkcje \u017cyciowe zarazk\u00f3w znacznie zwalniaj\u0105.\n\nJe\u015bli chcesz wypr\u00f3bowa\u0107 dzia\u0142anie Zamra\u017cacza, wci\u015bnij OK.",
                        OptionMenu.cancelLabels);
            } else if (x < panelRect.height) {
                frameTimeCounter++;
            } else {
                frameTimeCounter = -7;
            }
        } else if (action == 0) {
            // A joystick press inside joyTouchRect steers at once, from the vector to its centre.
            // Any other press records a possible swipe start.
            if (joystickMode && joyTouchRect.contains(x, y)) {
                setDirection(direction = directionFromVector(x - joyTouchRect.centerX(), y - joyTouchRect.centerY()));
            } else {
                this.touchStartX = x;
                this.touchStartY = y;
            }
        } else if (2 == action) {
            // A release ends a swipe only after more than 8 px of movement on either axis, and
            // only in gesture mode. For example, start (100, 400) and end (100, 300) give the
            // vector (0, -100) and direction 1, up.
            if (this.touchStartY > 0) {
                if ((8 < Math.abs(this.touchStartX - x) || 8 < Math.abs(this.touchStartY - y)) && !joystickMode) {
                    setDirection(direction = directionFromVector(x - this.touchStartX, y - this.touchStartY));
                    arrowResetTime = toLocalTime(app.currentTime()) + 150L;
                }
                this.touchStartY = 0;
                this.touchStartX = 0;
            } else {
                // A release with no swipe start, such as the end of a joystick press, turns the
                // lit arrow off.
                direction = 4;
                if (repaintOnRelease) {
                    repaintOnRelease = false;
                    invalidate();
                }
            }
        } else if (1 == action && joystickMode && 4 != direction) {
            setDirection(direction = directionFromVector(x - joyTouchRect.centerX(), y - joyTouchRect.centerY()));
        }
        return false;
    }

    @Override
    public final boolean onToken(Object event) {
        boolean handled;
        // stopToken pauses the game before the superclass handles it. Every other token goes to
        // the superclass first and is then matched by identity.
        if (event == PacmanGame.stopToken) {
            pauseGame();
            this.app.stopEatingSound();
            handled = super.onToken(event);
        } else {
            super.onToken(event);
            if (event == PacmanGame.pauseToken) {
                if (currentDialog == null && popup == null) {
                    showPauseMenu();
                }
                handled = true;
            } else if (event == pacmanDied) {
                this.app.playSound(0);
                handled = true;
            } else if (event == lifeLost) {
                // Lives are clamped to 0 first. At 0, on levels up to 100 with difficulty above 0,
                // the add-lives dialog opens and lives become -1, so no restart happens yet. At
                // difficulty 0, a one-time notice (kept as this screen's flag 1024) and every
                // later loss restore one life. Levels above 100 also restore one.
                int lives = state.lives = Math.max(state.lives, 0);
                if (lives == 0) {
                    if (state.level <= 100) {
                        if (state.difficulty > 0) {
                            showMessageWithImage(2100, pacmanSprite, "Dodaj \u017cycia",
                                    "Tw\u00f3j ostatni Pacman poleg\u0142. Je\u015bli nie chcesz zaczyna\u0107 wszystkiego od nowa odzyskaj utracone \u017cycia.",
                                    lifeOptions);
                            lives = -1;
                        } else if (!hasFlag(1024)) {
                            addFlag(1024);
                            showMessageWithImage(2000, null, "Pierwsza gra",
                                    "Grasz po raz pierwszy. Dopiero si\u0119 rozkr\u0119casz. Musisz mie\u0107 czas na trening...\n\nDlatego odzyskujesz utracone \u017cycie!",
                                    OptionMenu.okOnly);
                            lives = 1;
                        } else {
                            lives = 1;
                        }
                    } else {
                        lives = 1;
                    }
                }
                // With lives left, the next queued event is posted first. Only if none was waiting
                // can the skip offer be queued and posted.
                if (lives > 0) {
                    Object queued = takeQueuedEvent();
                    if (6 <= state.level && state.level < 100 && queued == null && state.dotsLeft < state.dotsTotal >> 1) {
                        state.queueEvent(skipLevelOffer);
                        takeQueuedEvent();
                    }
                }
                // Lives of -1, meaning the add-lives dialog is open, skip the restart. Otherwise
                // the level restarts with that many lives.
                if (lives >= 0) {
                    setLives(lives, true);
                }
                handled = true;
            } else if (event == levelComplete) {
                boolean proceed;
                // From level 100 on, the normal flow stops. Exactly 100 shows the final dialog,
                // whose option 3400 advances with one life and 200 points. Any higher level ends
                // the game through setLives(0, true).
                if (100 <= state.level) {
                    if (100 == state.level) {
                        showMessageWithImage(3400, cupImage, "Gratulacje!",
                                "Zaliczasz ostatni poziom!\n\nNiewielu tu dotar\u0142o. Czeka jednak na Ciebie jeszcze jeden labirynt ;-)",
                                OptionMenu.okOnly);
                    } else {
                        setLives(0, true);
                    }
                    proceed = false;
                } else {
                    proceed = true;
                }
                // Without testFlag(264) the next level stays locked, and dialog 2400 offers the
                // three keyOptions.
                if (proceed && !state.testFlag(264)) {
                    showMessageWithImage(2400, lockImage, "Poziom zamkni\u0119ty",
                            "Nie masz klucza. Kolejny poziom pozostaje zamkni\u0119ty. Mo\u017cesz teraz:\n\n1) uaktywni\u0107 Superklucz, kt\u00f3ry otworzy Ci kolejny poziom i WSZYSTKIE NAST\u0118PNE w tej grze;\n2) poszuka\u0107 ukrytego gdzie\u015b na planszy klucza;\n3) ponownie zalicza\u0107 poziom.\n",
                            keyOptions);
                    proceed = false;
                }
                // If advanceLevel only restarted the level, the next queued event is posted here.
                // A level change goes to the app as code 1 instead.
                if (proceed && !advanceLevel(targetLevel(), 0, 0)) {
                    takeQueuedEvent();
                }
                handled = true;
            } else if (event == skipLevelOffer) {
                state.removeEvent(event);
                pauseGame();
                showMessageWithImage(2200, levelBadge, "Pomi\u0144 poziom",
                        "Masz trudno\u015bci z przej\u015bciem tego poziomu?\n\nPomi\u0144 go! Zyskasz te\u017c dodatkowe \u017cycie oraz punkty.",
                        OptionMenu.cancelLabels);
                handled = true;
            } else if (event == keyOffer) {
                if (state.keysLeft > 0) {
                    showMessageWithImage(2600, keyIcon, "Poka\u017c klucz",
                            "Nie masz ochoty na poszukiwania klucza?\n\nW\u0142\u0105cz detektor ukrytego klucza! Wcisnij OK.",
                            OptionMenu.cancelLabels);
                }
                handled = true;
            } else if (event == ghostEaten) {
                this.app.playSound(1);
                handled = true;
            } else if (event == fruitEaten) {
                this.app.playSound(4);
                handled = true;
            } else if (event == pillEaten) {
                this.app.playSound(2);
                handled = true;
            } else if (event == antibioticPickup) {
                // Each pickup plays sound 3. Its offer is queued only while the matching state
                // flag is clear and the level is below 100; the antibiotic offer also needs
                // antibioticFromLevel.
                this.app.playSound(3);
                if (antibioticFromLevel <= state.level && state.level < 100 && !state.hasFlag(1024)) {
                    state.queueEvent(antibioticOffer);
                }
                handled = true;
            } else if (event == antibioticEnd) {
                this.app.playSound(6);
                handled = true;
            } else if (event == antibioticOffer) {
                state.removeEvent(event);
                if (!state.hasFlag(1024)) {
                    pauseGame();
                    showMessageWithImage(2700, bigDotImage, "Antybiotyk",
                            "Zarazki na kolejnych poziomach uodporni\u0142y si\u0119. Czas dzia\u0142ania antybiotyku skr\u00f3ci\u0142 si\u0119.\n\nJe\u015bli chcesz a\u017c do KO\u0143CA GRY wzmocni\u0107 dzia\u0142anie leku, wci\u015bnij OK.",
                            OptionMenu.cancelLabels);
                }
                handled = true;
            } else if (event == turboPickup) {
                this.app.playSound(3);
                if (!state.hasFlag(2048) && state.level < 100) {
                    state.queueEvent(turboOffer);
                }
                handled = true;
            } else if (event == turboEnd) {
                this.app.playSound(6);
                handled = true;
            } else if (event == turboOffer) {
                state.removeEvent(event);
                if (!state.hasFlag(2048)) {
                    pauseGame();
                    showMessageWithImage(2800, turboIcon, "Turbo",
                            "Po zdobyciu mocy Turbo Dr Pacman znacznie przyspiesza na chwil\u0119.\n\nJe\u015bli chcesz wyd\u0142u\u017cy\u0107 czas dzia\u0142ania Turbo na WSZYSTKICH POZIOMACH bie\u017c\u0105cej rozgrywki, wci\u015bnij OK.",
                            OptionMenu.cancelLabels);
                }
                handled = true;
            } else if (event == shieldPickup) {
                this.app.playSound(3);
                if (!state.hasFlag(4096) && state.level < 100) {
                    state.queueEvent(shieldOffer);
                }
                handled = true;
            } else if (event == shieldEnd) {
                this.app.playSound(6);
                handled = true;
            } else if (event == shieldOffer) {
                state.removeEvent(event);
                if (!state.hasFlag(4096)) {
                    pauseGame();
                    showMessageWithImage(3000, shieldIcon, "Tarcza",
                            "Po zdobyciu Tarczy Dr Pacman przez kr\u00f3tki czas chroniony jest przed zarazkami.\n\nJe\u015bli chcesz wyd\u0142u\u017cy\u0107 czas dzia\u0142ania Tarczy na WSZYSTKICH POZIOMACH bie\u017c\u0105cej rozgrywki, wci\u015bnij OK.",
                            OptionMenu.cancelLabels);
                }
                handled = true;
            } else if (event == freezePickup) {
                this.app.playSound(3);
                if (!state.hasFlag(8192) && state.level < 100) {
                    state.queueEvent(freezeOffer);
                }
                handled = true;
            } else if (event == freezeEnd) {
                this.app.playSound(6);
                handled = true;
            } else if (event == freezeOffer) {
                state.removeEvent(event);
                if (!state.hasFlag(8192)) {
                    pauseGame();
                    showMessageWithImage(3200, freezeIcon, "Zamra\u017cacz",
                            "Po zdobyciu Zamra\u017cacza funkcje \u017cyciowe zarazk\u00f3w znacznie zwalniaj\u0105 na jaki\u015b czas.\n\nJe\u015bli chcesz wyd\u0142u\u017cy\u0107 czas dzia\u0142ania Zamra\u017cacza na WSZYSTKICH POZIOMACH bie\u017c\u0105cej rozgrywki, wci\u015bnij OK.",
                            OptionMenu.cancelLabels);
                }
                handled = true;
            } else if (event == tutorialToken) {
                // Shown only while state.difficulty is below 10. Joystick mode with all three core
                // sprites loaded uses dialog 3500 with a LivesPanel; otherwise it is a plain
                // message with the same id. Option 3500 starts the pad demo. Gesture mode shows
                // the swipe hint instead.
                if (state.difficulty < 10) {
                    if (joystickMode) {
                        if (pacmanSprite != null && smallDotImage != null && bigDotImage != null) {
                            showDialog(3500, new LivesPanel(this, host), null,
                                    "Dr Pacman musi zebra\u0107 wszystkie tabletki \u017ceby uratowa\u0107 organizm przed \u015bmierci\u0105!",
                                    OptionMenu.okOnly);
                        } else {
                            showMessage(3500, "Dr Pacman musi zebra\u0107 wszystkie tabletki \u017ceby uratowa\u0107 organizm przed \u015bmierci\u0105!",
                                    OptionMenu.okOnly);
                        }
                    } else {
                        showMessageWithImage(2000, swipeHintImage, "Gesty \"swipe\"",
                                "U\u017cyj gest\u00f3w \"swipe\" by zmienia\u0107 kierunek ruchu Dr Pacmana.", OptionMenu.okOnly);
                    }
                }
                handled = true;
            } else if (event == GameScreen2.extraLife) {
                this.app.playSound(7);
                handled = true;
            } else if (event == Component.REPAINT_TOKEN) {
                // Under the lock, a pacman in mode 13 or 14 gets its pending lifeLost or
                // levelComplete posted again. Otherwise a ready level lowers levelTime by one and
                // posts the tutorial, or failing that, the next queued event is posted.
                // Even-numbered levels are saved on each of these tokens.
                synchronized (state.lock) {
                    switch (pacman.getMode()) {
                        case 13:
                            this.app.post(17, lifeLost);
                            break;
                        case 14:
                            this.app.post(17, levelComplete);
                            break;
                        default:
                            {
                                if (state.isReady()) {
                                    state.levelTime--;
                                    this.app.post(17, tutorialToken);
                                    break;
                                }
                                takeQueuedEvent();
                                break;
                            }
                    }
                    if (state.level % 2 == 0) {
                        app.saveGame();
                    }
                    handled = true;
                }
            } else {
                handled = false;
            }
        }
        return handled;
    }

    @Override
    public final void onFlagChanged(int item, boolean success) {
        // Items 0 to 2 add 1, 2 or 4 lives, or 0 on failure, which ends a game at 0 lives. Items 3
        // and 4 skip the level, and 5, 8, 9, 10, 12 and 14 call their grant methods. Item 6 sets
        // state flag 256, and 11, 13 and 15 start the turbo, shield or freeze timer at 15000 ms.
        // Success also saves the game, and the dialog is closed in every case.
        switch (item) {
            case 0:
                addLives(success ? 1 : 0);
                break;
            case 1:
                addLives(success ? 2 : 0);
                break;
            case 2:
                addLives(success ? 4 : 0);
                break;
            case 3:
                skipLevel(success);
                break;
            case 4:
                skipLevel(success);
                break;
            case 5:
                grantSuperKey(success);
                break;
            case 6:
                if (success) {
                    this.state.addFlag(256);
                }
                break;
            case 7:
                {
                    // The bonus cell is emptied and key tile 17 goes to a random free cell; the
                    // draw repeats until it lands off pacman's cell. The level then restarts with
                    // the current lives. On failure the game moves to targetLevel instead.
                    if (success) {
                        // Move the key to a random free cell other than pacman's
                        Actor pacman = this.pacman;
                        GameState state = this.state;
                        int tileX = pacman.getTileX();
                        int tileY = pacman.getTileY();
                        state.mapData[state.bonusCell] = 0;
                        int pacmanCell = state.mapWidth * tileY + tileX;
                        int cell;
                        do {
                            cell = state.freeCells[PacmanGame.randomInt(state.freeCells.length)];
                        } while (cell == pacmanCell);
                        state.mapData[cell] = 17;
                        setLives(this.state.lives, true);
                        break;
                    }
                    advanceLevel(targetLevel(), 0, 0);
                    break;
                }
            case 8:
                grantKey(success);
                break;
            case 9:
                grantAntibiotic(success);
                break;
            case 10:
                grantTurbo(success);
                break;
            case 11:
                if (success) {
                    this.state.turboTimer = 15000;
                }
                break;
            case 12:
                grantShield(success);
                break;
            case 13:
                if (success) {
                    this.state.shieldTimer = 15000;
                }
                break;
            case 14:
                grantFreeze(success);
                break;
            case 15:
                if (success) {
                    this.state.freezeTimer = 15000;
                }
                break;
            default:
                break;
        }
        if (success) {
            app.saveGame();
        }
        closeDialog();
    }

    @Override
    public final boolean paint() {
        boolean redraw = dirty;
        boolean menuShown;
        // An open popup takes the whole frame: the screen behind it is dimmed once when dirty and
        // only the popup is rendered. tick still runs at the end.
        if (this.popup == null) {
            menuShown = false;
        } else {
            if (dirty) {
                Overlay.dim(canvas);
                this.popup.dirty = true;
            }
            this.popup.render(frameTime, canvas);
            menuShown = true;
        }
        if (!menuShown) {
            if (redraw) {
                drawBackground();
            }
            GameState state = this.state;
            if (frameTimeCounter > 0) {
                if (dirty || shownScore != frameTimeCounter) {
                    shownScore = frameTimeCounter;
                    drawNumber(46, -shownScore);
                }
            } else if (dirty || shownScore != state.score) {
                shownScore = state.score;
                drawNumber(46, shownScore);
                if (this.backgroundImage == null) {
                    textRenderer.drawText(canvas, "P:", 46, 25, 1);
                }
            }
            if (dirty || shownLives != state.lives) {
                if (this.backgroundImage == null) {
                    textRenderer.drawText(canvas, "\u017b:", 194, 25, 1);
                }
                shownLives = state.lives;
                drawNumber(194, shownLives);
            }
            if (dirty || shownLevel != state.level) {
                if (this.backgroundImage == null) {
                    textRenderer.drawText(canvas, "P:", 265, 25, 1);
                }
                shownLevel = state.level;
                drawNumber(265, shownLevel);
            }
            // The key icon is redrawn only on a full repaint, lit when testFlag(264) holds.
            if (dirty) {
                drawKeyIcon(keyRect.centerX(), keyRect.centerY(), state.testFlag(264), true);
            }
            // Power-up icons blink during their last two seconds
            int turbo = state.turboTimer;
            // For example, 1000 ms left gives 1000/150 = 6, which is even, so the icon shows; 1100
            // gives 7 and hides it. Each blinking frame repaints the rect's background first.
            if (turbo > 0 && turbo < 2000) {
                drawImageRegion(turboRect.x, turboRect.y, turboRect.width, turboRect.height, turboRect.x, turboRect.y, 6693444);
                drawTurboIcon(turboRect.centerX(), turboRect.centerY(), (turbo / 150 & 1) == 0, true);
            } else if (dirty) {
                drawTurboIcon(turboRect.centerX(), turboRect.centerY(), turbo > 0, true);
            }
            int shield = state.shieldTimer;
            if (shield > 0 && shield < 2000) {
                drawImageRegion(shieldRect.x, shieldRect.y, shieldRect.width, shieldRect.height, shieldRect.x, shieldRect.y, 6693444);
                drawShieldIcon(shieldRect.centerX(), shieldRect.centerY(), (shield / 150 & 1) == 0, true);
            } else if (dirty) {
                drawShieldIcon(shieldRect.centerX(), shieldRect.centerY(), shield > 0, true);
            }
            int freeze = state.freezeTimer;
            if (freeze > 0 && freeze < 2000) {
                drawImageRegion(freezeRect.x, freezeRect.y, freezeRect.width, freezeRect.height, freezeRect.x, freezeRect.y, 6693444);
                drawFreezeIcon(freezeRect.centerX(), freezeRect.centerY(), (freeze / 150 & 1) == 0, true);
            } else if (dirty) {
                drawFreezeIcon(freezeRect.centerX(), freezeRect.centerY(), freeze > 0, true);
            }
            // Maze drawing is clipped to viewRect and shifted to the maze origin, so dirty rects
            // and bounds are used in maze pixels. popState afterwards restores the canvas for the
            // pad and buttons.
            pushState();
            canvas.setClip(viewRect.x, viewRect.y, viewRect.width, viewRect.height);
            canvas.translate(mazeRect.x, mazeRect.y);
            // Actors are redrawn whenever any maze cell was repainted or the fade-in runs. Partial
            // frames repaint only dirty cells, which is why tick marks each actor's old and new
            // bounds.
            boolean redrawActors = flashTimer > 0;
            if (dirty) {
                drawMaze(null);
                redrawActors = true;
            } else if (dirtyCount > 0) {
                for (int i = 0; i < dirtyCount; i++) {
                    drawMaze(dirtyRects[i]);
                }
                redrawActors = true;
            }
            if (redrawActors) {
                int pacmanState = pacman.getMode();
                // Pacman is normally drawn first, so ghosts cover it. In modes 12 and 14 the order
                // is reversed and pacman ends on top.
                if (12 != pacmanState && 14 != pacmanState) {
                    if (!noGraphics) {
                        for (int i = 4; i >= 0; i--) {
                            drawActorSprite(i);
                        }
                    } else {
                        for (int i = 4; i >= 0; i--) {
                            drawActorShape(i);
                        }
                    }
                } else if (!noGraphics) {
                    for (int i = 0; i < 5; i++) {
                        drawActorSprite(i);
                    }
                } else {
                    for (int i = 0; i < 5; i++) {
                        drawActorShape(i);
                    }
                }
            }
            popState();
            // The pad is redrawn only on a full repaint or when the lit arrow has changed. With
            // images, the base is drawn only in joystick mode, while an arrow overlay can show in
            // either mode.
            if (joyImage != null) {
                if (dirty || lastDirection != direction) {
                    lastDirection = direction;
                    Rect joy = joyRect;
                    drawImageRegion(joy.x, joy.y, joy.width, joy.height, joy.x, joy.y, 6693444);
                    if (joystickMode) {
                        canvas.drawImage(joyImage, joy.x, joy.y, 20);
                    }
                    switch (direction) {
                        case 0:
                            canvas.drawImage(joyLeftImage, joy.x, joy.y, 20);
                            break;
                        case 1:
                            canvas.drawImage(joyUpImage, joy.x, joy.y, 20);
                            break;
                        case 2:
                            canvas.drawImage(joyDownImage, joy.x, joy.y, 20);
                            break;
                        case 3:
                            canvas.drawImage(joyRightImage, joy.x, joy.y, 20);
                            break;
                        default:
                            break;
                    }
                }
            } else if (joystickMode && (dirty || lastDirection != direction)) {
                Rect joy = joyRect;
                int left = joy.x;
                int top = joy.y;
                int right = joy.x + joy.width;
                int bottom = joy.y + joy.height;
                lastDirection = direction;
                canvas.setColor(6693444);
                canvas.fillRect(joy.x, joy.y, joy.width, joy.height);
                canvas.setColor(13399961);
                Paint.Style style = canvas.paint.getStyle();
                canvas.paint.setStyle(Paint.Style.STROKE);
                canvas.canvas.drawRect(left, top, right, bottom, canvas.paint);
                canvas.paint.setStyle(style);
                canvas.drawLine(left, top, right, bottom);
                canvas.drawLine(left, bottom, right, top);
                switch (direction) {
                    case 0:
                        canvas.fillTriangle(left, top, left, bottom, joy.centerX(), joy.centerY());
                        break;
                    case 1:
                        canvas.fillTriangle(left, top, right, top, joy.centerX(), joy.centerY());
                        break;
                    case 2:
                        canvas.fillTriangle(left, bottom, right, bottom, joy.centerX(), joy.centerY());
                        break;
                    case 3:
                        canvas.fillTriangle(right, top, right, bottom, joy.centerX(), joy.centerY());
                        break;
                    default:
                        break;
                }
            }
            // Buttons are drawn only on full repaints, since nothing else paints over their area.
            if (dirty) {
                for (int i = 0; i < this.buttons.length; i++) {
                    this.buttons[i].render(0L, canvas);
                }
            }
        }
        // Key presses light the arrow only briefly; the joystick demo steps through all arrows
        if (0L < arrowResetTime && arrowResetTime < now) {
            if (hasFlag(2048)) {
                direction++;
                if (direction < 3) {
                    arrowResetTime = now + 150L;
                } else if (direction < 4) {
                    arrowResetTime = now + 300L;
                } else {
                    setFlag(2048, false);
                    arrowResetTime = 0L;
                }
            } else {
                direction = 4;
                arrowResetTime = 0L;
            }
        }
        // tick runs after drawing, so the rects it marks are painted on the next paint; its result
        // goes through releaseWait.
        return releaseWait(tick(now));
    }

    @Override
    public final boolean onCommand(int action) {
        // Case numbers match the dialog ids used in this class plus the option index, for example
        // 3600 to 3602 for the pause menu and 2100 to 2103 for lifeOptions. The main popup passes
        // explicit values 1001 to 1007.
        boolean handled = true;
        switch (action) {
            case 0:
                pauseGame();
                showPauseMenu();
                break;
            case 1001:
                {
                    waitPopup();
                    // Preselects entry difficulty+1, matching cases 2001 to 2003 below, which set
                    // difficulty 0, 1 and 2.
                    openPopup(2000, new String[]{"Poziom trudno\u015bci", "\u0141atwy", "Normalny", "Trudny"}, null, 1, state.difficulty + 1);
                    popup.startGrow();
                    popup.selectButton(0);
                    break;
                }
            case 1002:
                {
                    waitPopup();
                    // Flips state flag 2. Setting it enters gesture mode and shows the swipe hint;
                    // clearing it enters joystick mode and plays the pad demo.
                    boolean gestures;
                    if (!state.hasFlag(2)) {
                        gestures = true;
                    } else {
                        gestures = false;
                    }
                    state.setFlag(2, gestures);
                    joystickMode = !gestures;
                    if (gestures) {
                        showMessageWithImage(2000, swipeHintImage, "Gesty \"swipe\"",
                                "U\u017cyj gest\u00f3w \"swipe\" by zmienia\u0107 kierunek ruchu Dr Pacmana.", OptionMenu.okOnly);
                        break;
                    }
                    showJoystickDemo();
                    break;
                }
            case 1003:
                state.toggleSound();
                waitPopup();
                break;
            case 1004:
                waitPopup();
                this.app.showHighScores();
                break;
            case 1005:
                {
                    waitPopup();
                    PacmanGame game = this.app;
                    game.settings.startScreen = 2;
                    game.post(11, new Integer(3));
                    break;
                }
            case 1006:
                waitPopup();
                showMessage(2000, "Kieruj Dr Pacmanem poprzez labirynt tkanek. Pami\u0119taj, \u017ce zanim zbierzesz wszystkie pigu\u0142ki, musisz za wszelk\u0105 cen\u0119 unika\u0107 zarazk\u00f3w - s\u0105 dla Ciebie \u015bmiertelne! Wyka\u017c si\u0119 dobrym refleksem i przebieg\u0142o\u015bci\u0105 by wymkn\u0105\u0107 si\u0119 z okr\u0105\u017cenia. Obserwuj zarazki i staraj si\u0119 pozna\u0107 ich charakter, a \u0142atwiej je pokonasz. Aby przej\u015b\u0107 do kolejnego poziomu musisz zebra\u0107 wszystkie pigu\u0142ki. Za ka\u017cd\u0105 z nich dostaniesz punkty (10 za ma\u0142\u0105, 50 za antybiotyk). W organizmie znajdziesz antybiotyk (migaj\u0105cy krzy\u017cyk), dzi\u0119ki kt\u00f3remu mo\u017cesz zjada\u0107 zarazki! Wypatruj tak\u017ce cennych mocy pojawiaj\u0105cych si\u0119 na planszy. Dobrej zabawy :)..\n\n~ Poziomy treningowe\n\nRozpoczynaj\u0105c przygod\u0119 z Gr\u0105, otrzymujesz mo\u017cliwo\u015b\u0107 potrenowania. Zarazki trzymane s\u0105 w\u00f3wczas na uwi\u0119zi b\u0105d\u017a b\u0142\u0105dz\u0105 po planszy du\u017co d\u0142u\u017cej ni\u017c normalnie. Nabieraj bieg\u0142o\u015bci w kierowaniu Dr Pacmanem. Skorzystaj z okazji by prze\u0107wiczy\u0107 r\u00f3\u017cne metody sterowania dost\u0119pne w menu gry (je\u015bli Tw\u00f3j telefon na to pozwala). Wypr\u00f3buj poziomy trudno\u015bci jakie oferowane s\u0105 w menu.\n\n~ Otwieranie poziom\u00f3w\n\nDo przej\u015bcia na kolejne poziomy wymagane jest zdobycie klucza. Klucz pojawia si\u0119 na planszy na chwil\u0119, nale\u017cy wi\u0119c dzia\u0142a\u0107 sprawnie by go zdoby\u0107. Je\u015bli to si\u0119 nie uda, bie\u017c\u0105cy poziom musi by\u0107 przebyty ponownie. Istnieje mo\u017cliwo\u015b\u0107 odblokowania Superklucza, kt\u00f3ry otwiera wszystkie kolejne poziomy aktualnej rozgrywki lub przej\u015bcie do poszukiwania ukrytego klucza.\n\n~ Turbo\n\nPo zdobyciu mocy Turbo Dr Pacman przyspiesza. Normalnie moc ta aktywna jest tylko przez chwil\u0119. W\u0142\u0105czenie dodatkowej opcji powoduje znaczne wyd\u0142u\u017cenie czasu dzia\u0142ania tej mocy na wszystkich poziomach aktualnej rozgrywki.\n\n~ Tarcza\n\nTarcza skutecznie chroni Dr Pacmana przed zarazkami czyni\u0105c go dla nich niewidzialnym. Normalnie Tarcza aktywna jest tylko przez kr\u00f3tki czas po jej zdobyciu. W\u0142\u0105czenie dodatkowej opcji powoduje znaczne wyd\u0142u\u017cenie czasu jej dzia\u0142ania na wszystkich poziomach aktualnej rozgrywki.\n\n~ Zamra\u017cacz\n\nPo zdobyciu Zamra\u017cacza funkcje \u017cyciowe zarazk\u00f3w zwalniaj\u0105 na jaki\u015b czas, co pozwala \u0142atwo ich unika\u0107 lub je dogania\u0107. W\u0142\u0105czenie dodatkowej opcji powoduje znaczne wyd\u0142u\u017cenie czasu dzia\u0142ania Zamra\u017cacza na wszystkich poziomach aktualnej rozgrywki.\n\n1.1.108",
                        OptionMenu.okOnly);
                break;
            case 1007:
                waitPopup();
                showJoystickDemo();
                break;
            case 2000:
                closeDialog();
                break;
            case 2001:
                state.difficulty = 0;
                waitPopup();
                break;
            case 2002:
                state.difficulty = 1;
                waitPopup();
                break;
            case 2003:
                state.difficulty = 2;
                waitPopup();
                break;
            // Each offer passes app.purchase the same index that onFlagChanged uses for that
            // grant; for example, 2800 passes 10, and item 10 calls grantTurbo. Declining calls
            // the grant method with false, which changes nothing except for grantSuperKey, which
            // moves on or restarts.
            case 2100:
                closeDialog();
                this.app.purchase(2);
                break;
            case 2101:
                closeDialog();
                this.app.purchase(1);
                break;
            case 2102:
                closeDialog();
                this.app.purchase(0);
                break;
            // Keeps the current lives. At 0 this ends the game through setLives(0, true);
            // otherwise nothing changes.
            case 2103:
                setLives(state.lives, state.lives <= 0);
                closeDialog();
                break;
            case 2200:
                closeDialog();
                this.app.purchase(3);
                break;
            case 2201:
            case 2301:
                closeDialog();
                skipLevel(false);
                break;
            case 2300:
                closeDialog();
                this.app.purchase(4);
                break;
            case 2400:
                closeDialog();
                this.app.purchase(5);
                break;
            case 2401:
                closeDialog();
                this.app.purchase(7);
                break;
            case 2402:
                closeDialog();
                grantSuperKey(false);
                break;
            case 2500:
                closeDialog();
                this.app.purchase(6);
                break;
            case 2501:
                closeDialog();
                break;
            case 2600:
                closeDialog();
                this.app.purchase(8);
                break;
            case 2601:
                closeDialog();
                grantKey(false);
                break;
            case 2700:
                closeDialog();
                this.app.purchase(9);
                break;
            case 2701:
                closeDialog();
                grantAntibiotic(false);
                break;
            case 2800:
                closeDialog();
                this.app.purchase(10);
                break;
            case 2801:
            case 2901:
                closeDialog();
                grantTurbo(false);
                break;
            case 2900:
                closeDialog();
                this.app.purchase(11);
                break;
            case 3000:
                closeDialog();
                this.app.purchase(12);
                break;
            case 3001:
            case 3101:
                closeDialog();
                grantShield(false);
                break;
            case 3100:
                closeDialog();
                this.app.purchase(13);
                break;
            case 3200:
                closeDialog();
                this.app.purchase(14);
                break;
            case 3201:
            case 3301:
                closeDialog();
                grantFreeze(false);
                break;
            case 3300:
                closeDialog();
                this.app.purchase(15);
                break;
            // Final-level dialog: moves to targetLevel with one extra life and 200 points.
            case 3400:
                {
                    closeDialog();
                    advanceLevel(targetLevel(), 1, 200);
                    break;
                }
            case 3500:
                closeDialog();
                showJoystickDemo();
                break;
            case 3600:
                // Repeats the label choice made by showPauseMenu: the superkey offer when
                // canBuySuperKey holds, and the add-lives dialog otherwise.
                closeDialog();
                if (canBuySuperKey()) {
                    showMessageWithImage(2500, keyIcon, "Superklucz",
                            "Superklucz otwiera kolejny poziom  i WSZYSTKIE NAST\u0118PNE w tej grze.\n\nJe\u015bli chcesz dosta\u0107 go ju\u017c TERAZ, wci\u015bnij OK.",
                            OptionMenu.cancelLabels);
                    break;
                }
                showMessageWithImage(2100, pacmanSprite, "Dodaj \u017cycia",
                        "Wybierz ilo\u015b\u0107 \u017cy\u0107, kt\u00f3re dodatkowo chcesz teraz otrzyma\u0107.", lifeOptions);
                break;
            case 3601:
                closeDialog();
                showJoystickDemo();
                break;
            case 3602:
                {
                    closeDialog();
                    // The main popup lists seven entries whose values follow in the given array.
                    // The control and sound labels depend on state flags 2 and 1.
                    clearPressed();
                    openPopup(1000, new String[]{"Menu g\u0142\u00f3wne", "Najlepsze wyniki", "Poziom trudno\u015bci",
                            state.hasFlag(2) ? "W\u0142\u0105cz joystick" : "W\u0142\u0105cz gesty",
                            state.hasFlag(1) ? "W\u0142\u0105cz d\u017awi\u0119k" : "Wy\u0142\u0105cz d\u017awi\u0119k", "Pomoc",
                            "Graj dalej"}, new int[]{1005, 1004, 1001, 1002, 1003, 1006, 1007}, 0, 2);
                    popup.startGrow();
                    break;
                }
            default:
                handled = false;
                break;
        }
        return handled;
    }
}
