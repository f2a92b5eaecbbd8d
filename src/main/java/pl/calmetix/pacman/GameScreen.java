/*
 * Main menu screen: five image items in rows 100 pixels apart from y 260, a title strip over each
 * row, a sound toggle icon near the bottom-right and an occasional eye blink. A single MenuItem is
 * repositioned and re-skinned for each row as paint draws it, taking its normal sprite from itemsA
 * and its other looks from itemsB. Key and pointer input set the focus, pressed and reveal state
 * that paint reads, and a pointer release blocks until paint has called releaseWait twice.
 */
package pl.calmetix.pacman;

public final class GameScreen extends MenuScreen2 {
	private int titleOffset;
	private Sprite menuImage;
	private Sprite titleImage;
	private MenuItem menuItem;
	private Sprite eyesImage;
	private Rect soundRect;
	private boolean blinkShown;
	private long blinkStart;
	private Rect soundRectCopy;
	private Sprite soundImgOn, soundImgOff;
	private Sprite itemIcon0, itemIcon1, itemOff0, itemOff1, itemPressed0, itemPressed1, itemSelected0, itemSelected1, itemNormal0,
			itemNormal1, itemX0, itemX1;
	private Sprite itemsA[], itemsB[];
	private final PacmanGame app;
	private final Object waitLock = new Object();
	private boolean pressed;
	private boolean mouthOpen;
	private long animStart;
	private int pendingWaits;

	// Wakes the pointer thread waiting in onPointer once enough frames were painted.
	private boolean releaseWait(boolean wantDraw) {
		if (pendingWaits > 0) {
			synchronized (waitLock) {
				if (--pendingWaits > 0) {
					wantDraw = true;
				} else {
					waitLock.notifyAll();
				}
			}
		}
		return wantDraw;
	}

	public final void clearSavedStates() {
		menuImage = null;
		soundImgOn = null;
		soundImgOff = null;
		soundRectCopy = null;
		soundRect = null;
		titleImage = null;
		itemIcon1 = null;
		itemIcon0 = null;
		itemOff1 = null;
		itemOff0 = null;
		itemPressed1 = null;
		itemPressed0 = null;
		itemNormal1 = null;
		itemNormal0 = null;
		itemSelected1 = null;
		itemSelected0 = null;
		itemX1 = null;
		itemX0 = null;
		itemsB = null;
		itemsA = null;
		eyesImage = null;
		super.clearSavedStates();
	}

	public GameScreen(PacmanGame app) {
		super(app.host, new int[] { 0, 1, 2, 3, 4 });
		this.app = app;
		titleImage = PacmanGame.loadSprite("mt");
		itemIcon0 = PacmanGame.loadSprite("mti0");
		itemIcon1 = PacmanGame.loadSprite("mti1");
		itemOff0 = PacmanGame.loadSprite("mto0");
		itemOff1 = PacmanGame.loadSprite("mto1");
		itemPressed0 = PacmanGame.loadSprite("mtp0");
		itemPressed1 = PacmanGame.loadSprite("mtp1");
		itemNormal0 = PacmanGame.loadSprite("mtn0");
		itemNormal1 = PacmanGame.loadSprite("mtn1");
		itemSelected0 = PacmanGame.loadSprite("mts0");
		itemSelected1 = PacmanGame.loadSprite("mts1");
		itemX0 = PacmanGame.loadSprite("mtx0");
		itemX1 = PacmanGame.loadSprite("mtx1");
		// The first sprite is chosen once, from state at construction; it does not follow later
		// changes.
		itemsA = new Sprite[] {
				!app.state.isReady() ? itemNormal0 : itemPressed0,
				itemIcon0,
				itemSelected0,
				itemOff0,
				itemX0
		};
		itemsB = new Sprite[] {
				!app.state.isReady() ? itemNormal1 : itemPressed1,
				itemIcon1,
				itemSelected1,
				itemOff1,
				itemX1
		};
		// Half the width difference between title and icon; widths 300 and 200 give 50, so titles
		// start at x 48 over items at x 98.
		titleOffset = (titleImage.bitmap.getWidth() - itemIcon0.bitmap.getWidth()) >> 1;
		menuItem = new MenuItem(app,
				0,
				0,
				null,
				null,
				null,
				itemIcon0);

		menuImage = PacmanGame.loadImage("menu");
		eyesImage = PacmanGame.loadImage("meyes");

		soundImgOn = PacmanGame.loadSprite("mmsnd_on");
		soundImgOff = PacmanGame.loadSprite("mmsnd_off");
		final int w = soundImgOn.bitmap.getWidth();
		final int h = soundImgOn.bitmap.getHeight();
		// The icon sits one icon size in from the bottom-right, e.g. at 400, 720 for a 40-pixel
		// square; the enlarged copy is the tap area.
		soundRect = new Rect(480 - (w << 1), 800 - (h << 1), w, h);
		soundRectCopy = new Rect(soundRect);
		soundRectCopy.grow(w, h);
		focusIndex = 0;
	}

	public final boolean onKey(int type, int key) {
		boolean focus = true;
		// Any key restarts the mouth cycle open; on a press, -5, -2 and -1 click and -7 toggles
		// sound with a click.
		this.dirtyToken = new Object();
		animStart = toLocalTime(app.currentTime());
		mouthOpen = true;
		if (type == 0)
			switch (key) {
				case -5:
				case -2:
				case -1:
					app.playSound(8);
					break;
				case -7:
					app.state.toggleSound();
					app.playSound(8);
					break;
			}
		// the first arrow key press only reveals the focused item
		if (menuItem.hasFlag(256) == false) {
			menuItem.addFlag(256);
			switch (key) {
				case -4:
				case -3:
				case -2:
				case -1:
					break;
				default:
					focus = false;
					break;
			}
		}
		else
			focus = false;
		// Unless the reveal consumed the key, the superclass moves focus, and a resulting -1 is
		// replaced by the previous index.
		if (focus == false) {
			final int n = focusIndex;
			super.onKey(type, key);
			if (-1 == focusIndex) {
				focusIndex = n;
			}
			menuItem.addFlag(256);
		}
		return false;
	}

	public final boolean onPointer(int type, int x, int y) {
		boolean callSuper = true;
		dirtyToken = new Object();
		switch (type) {
			case 0:
				// A press hides the keyboard highlight; a press in the sound area toggles sound
				// and skips the superclass.
				menuItem.setFlag(256, false);
				if (soundRectCopy.contains(x, y)) {
					callSuper = false;
					app.state.toggleSound();
					app.playSound(8);
					break;
				}
				pressed = true;
				final int index = this.findItemAt(x, y);
				if (index >= 0 && index < actions.length)
					app.playSound(8);
				break;
			case 2:
				pressed = false;
				// A release blocks until paint has called releaseWait twice, so the item is drawn
				// unpressed before the superclass sees the release; an interrupt also ends the
				// wait.
				synchronized (waitLock) {
					pendingWaits = 2;
					try {
						waitLock.wait();
					}
					catch (InterruptedException e) {
					}
				}
		}
		return callSuper && super.onPointer(type, x, y);
	}

	public final boolean onToken(Object token) {
		// The resume token resumes the game and is not passed to the superclass.
		boolean dirty = PacmanGame.resumeToken == token;
		if (dirty) {
			app.resumeAndNotify();
		}
		else
			dirty = super.onToken(token);
		return dirty;
	}

	public final int findItemAt(int x, int y) {
		for (int i = 0; i < actions.length; ++i)
			if (hitTest(x, y, i))
				return i;
		return -1;
	}

	public final void onActivate() {
		if (!app.state.isReady())
			app.switchScreen(3, app.state.level);
		else
			app.requestLevel(3);
	}

	public final boolean hitTest(int x, int y, int index) {
		// Each row answers a 100-pixel band centred on the item, 30 pixels wider on each side; an
		// item height of 60 gives a bleed of 20, so row 1 spans 340 < y < 440.
		final int top = 100 * index + 260;
		final int bottom = top + menuItem.height;
		final int verticalBleed = ((100 - menuItem.height) >> 1);
		return (top - verticalBleed) < y && y < (bottom + verticalBleed)
				&& (menuItem.x - 30) < x && x < (menuItem.x + menuItem.width + 30);
	}

	public final void showExitDialog() {
		host.show(currentDialog = Dialog.createDialog(host,
				5,
				null,
				null,
				"Zamknąć aplikację?",
				app.titleFont,
				app.bodyFont,
				new String[] { "Nie!", "Tak" }));
	}

	public final boolean paint() {
		super.paint();
		if (dirty) {
			if (menuImage != null) {
				canvas.drawImage(menuImage,
						0, 0, 20);
				canvas.drawImage(app.state.hasFlag(1) ?
						soundImgOff
						: soundImgOn,
						soundRect.x, soundRect.y, 20);
			}
		}
		boolean wantsDraw = false;
		if (eyesImage != null) {
			// While now % 500 is below 100, the first paint may draw the eyes when randomInt(5)
			// returns 0; leaving that window asks for one more frame if they were shown.
			if ((0 == ((now % 500) / 100))) {
				if (0 == blinkStart) {
					blinkStart = now;
					if (PacmanGame.randomInt(5) == 0) {
						canvas.drawImage(eyesImage, 364, 230, 20);
						blinkShown = true;
					}
				}
			}
			else {
				if (0 < blinkStart) {
					wantsDraw = blinkShown;
					blinkStart = 0;
					blinkShown = false;
				}
			}
		}
		final int count = itemsA.length;
		for (int i = 0, y = 260; i < count; ++i, y += 100) {
			if (dirty) {
				canvas.drawImage(titleImage,
						98 - titleOffset,
						y - 28,
						20);
			}
			// A full redraw paints every row, otherwise only the focused row while revealed; the
			// itemsB sprites preset both cached fields so MenuItem uses them instead of scaling.
			if (dirty || (i == focusIndex && menuItem.hasFlag(256))) {
				menuItem.image = itemsA[i];
				menuItem.cachedDimmed = itemsB[i];
				menuItem.cachedImage = itemsB[i];
				menuItem.x = 98;
				menuItem.y = y;
				menuItem.label = null;
				menuItem.setFlag(8, i == focusIndex);
				menuItem.setFlag(16, i == focusIndex && pressed);
				// In phase 2 the focused, unpressed, revealed item alternates flag 8 for its
				// mouth: open for the first 400 of every 800 since animStart, e.g. 1000 gives 200,
				// open; it is drawn only on a change or a full redraw.
				if (phase == 2 && menuItem.hasFlag(8)
						&& !menuItem.hasFlag(16)
						&& menuItem.hasFlag(256)) {
					boolean previous = mouthOpen;
					mouthOpen = ((now - animStart) % 800) < 400;
					if (previous != mouthOpen || dirty) {
						menuItem.setFlag(8, mouthOpen);
						menuItem.render(0, canvas);
						menuItem.setFlag(8, true);
						if (dirty == false)
							wantsDraw = true;
					}
				}
				else
					menuItem.render(0, canvas);
			}
		}
		// Each paint counts a pending release wait down.
		return releaseWait(wantsDraw);
	}
}
