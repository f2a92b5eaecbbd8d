/*
 * Builds a popup menu of MenuItems and can play an opening animation in which a framed box grows
 * from the centre before the items are drawn. The width fits the widest entry plus 58 px, at least
 * 240, and the entries end at the first null. The constructor ends with finishGrow, so the box is
 * already full size unless startGrow is called. While the box grows, paint draws only the box;
 * afterwards it renders the items and, when flag 256 is set, makes the selected one blink.
 */
package pl.calmetix.pacman;

/**
 * Popup menu dialog that opens with a growing box animation.
 */
public final class MenuScreen extends Dialog {

	/**
	 * Current box geometry during growth; it equals the full dialog size when no animation runs.
	 */
	private int boxX, boxY, boxWidth, boxHeight;
	private int stepX, stepY;
	
	/**
	 * Time of the last growth step; it is 0 until the first paint after startGrow or finishGrow.
	 */
	private long lastStepTime;
	
	public final int[] commands;

	public MenuScreen(PacmanGame app, String[] entries, int[] commands, int headerCount) {
		this(app, entries, commands, headerCount, (byte) 0);
	}

	private MenuScreen(PacmanGame app, String[] entries, int[] commands, int headerCount, byte unused) {
		super(app, 0, 0);
		
		this.commands = commands;
		final BitmapFont itemFont = app.font;
		if(null == app.tintedFonts[2]) {
			app.tintedFonts[2] = app.largeFont.tinted(0xcc6677);
		}
		final BitmapFont selectedFont = app.tintedFonts[2];

		for (int i = 0; i < entries.length; i++) {
			if(null != entries[i]) {
				width = Math.max(itemFont.measureWidth(entries[i]), width);
			}
		}

		width += 58;
		width = Math.max(width, 240);
		height = 13;

		int n, h;

		// n counts the entries before the first null; later entries are ignored.
		for (n = 0; n < entries.length; n++) {
			if(null == entries[n]) {
				break;
			}
		}

		setButtons(new MenuItem[n]);
		
		// headerCount is capped at the item count.
		if(n < headerCount) {
			headerCount = n;
		}

		final int itemHeight = itemFont.height;

		// Items are stacked 13 px apart from a 13 px top margin. For example, three header items
		// with a 20 px font give a height of 13 + 3 * 33 = 112.
		for (int i = 0; i < n; i++) {
			// Items past the header count get a fixed height of 60 and are not flagged or
			// highlighted.
			if (i < headerCount) {
				h = itemHeight;
			} else {
				h = 60;
			}
			final MenuItem b = new MenuItem(
				app, 
				13, height, 
				width - 26, h, 
				entries[i], 
				itemFont, selectedFont, null
			);
			b.setFlag(4, i < headerCount);
			buttons[i] = b.setHighlighted(i < headerCount);
			height += h + 13;
		}
		
		this.backgroundImage = null;
		
		finishGrow();
	}

	final boolean isAnimating() {
		return boxWidth < width || boxHeight < height;
	}

	@Override
	public final boolean onKey(int type, int code) {
		boolean handled = false;
		// Nothing is handled unless the base class accepts the key; -2 moves the selection
		// forward, -1 moves it back, and any other code goes to each item in turn until one uses
		// it.
		if(true == super.onKey(type, code)) {
			switch (code) {
			case -2:
				if(-1 < super.moveSelection(1)) {
					invalidate();
				}
				break;
			case -1:
				if(-1 < super.moveSelection(-1)) {
					invalidate();
				}
				break;
			default:
				for (int i = 0; i < buttons.length; i++) {
					if (buttons[i].onKey(type, code)) {
						invalidate();
						handled = true;
						break;
					}
				}
				break;
			}
		}
		return handled;
	}

	@Override
	public final boolean onPointer(int type, int x, int y) {
		final boolean ret = super.onPointer(type, x, y);
		if (0 == type || 2 == type) {
			waitForDismiss();
		}
		return ret;
	}

	@Override
	public final boolean paint() {
		boolean blink = false;
		final boolean ani = isAnimating();

		if (ani) {
			if(0 == lastStepTime) {
				lastStepTime = now;
			}
			// Steps at most every 30 ms, widening each side by stepX and stepY and clamping to the
			// dialog; the final step calls finishGrow.
			if(30 <= now - lastStepTime) {
				lastStepTime = now;
				if (boxWidth < width) {
					boxX -= stepX;
					boxWidth += stepX << 1;
					if (boxX < 0) {
						boxX = 0;
					}
					if (width < boxWidth) {
						boxWidth = width;
					}
				}
				if (boxHeight < height) {
					boxY -= stepY;
					boxHeight += stepY << 1;
					if (boxY < 0) {
						boxY = 0;
					}
					if (height < boxHeight) {
						boxHeight = height;
					}
				}
				if (!isAnimating()) {
					finishGrow();
				}
			}
		}

		if (dirty) {
			if(hasFlag(64)) {
				drawBackground();
			} else {
				// Draws a black shadow offset by 5 px, then the pink box with a 3 px border around
				// a dark fill.
				canvas.setColor(0);
				canvas.fillRect(boxX + 5, boxY + 5, boxWidth, boxHeight);				
				canvas.setColor(0xcc7788);
				canvas.fillRect(boxX, boxY, boxWidth, boxHeight);
				canvas.setColor(0x441122);
				canvas.fillRect(boxX + 3, boxY + 3, boxWidth - 6, boxHeight - 6);
			}

			if (!ani) {
				if (null != buttons) {
					for (int i = 0; i < buttons.length; i++) {
						buttons[i].render(0, canvas);
					}
				}
			}
		}
		if (!ani && hasFlag(256) && null == popup) {
			boolean bf = hasFlag(512);
			// blink the selected item every 800 ms
			if ((now - lastTime) % 800 < 400) {
				blink = true;
			}
			// The selected item is repainted only when the blink phase, kept in flag 512, changes
			// or the dialog is dirty; items that pass testFlag(53) are left alone, and flag 8 is
			// set back to true after drawing.
			if (bf != blink || dirty) {
				setFlag(512, blink);
				final int i = findSelected();
				if (0 <= i) {
					final MenuItem b = buttons[i];
					if (!b.testFlag(53)) {
						b.setFlag(8, blink);
						b.render(0, canvas);
						b.setFlag(8, true);
					}
				}
			}
		}

		return releaseWait(ani);
	}

	@Override
	public final boolean onCommand(int code) {
		return false;
	}

	/**
	 * Starts growth from a central box two steps wide and two steps tall; for 240 x 112 the steps
	 * are 20 and 9, so the box starts at 40 x 18 at (100, 47) and reaches full width after 5 steps
	 * and full height after 6, about 180 ms. The max with 1 keeps tiny dialogs growing.
	 */
	public final void startGrow() {
		stepX = Math.max(width / 12, 1);
		stepY = Math.max(height / 12, 1);
		boxX = (width >> 1) - stepX;
		boxY = (height >> 1) - stepY;
		boxWidth = stepX << 1;
		boxHeight = stepY << 1;
		lastStepTime = 0;
	}

	/**
	 * Snaps the box to full size and clears the steps, which ends any animation.
	 */
	final void finishGrow() {
		stepX = stepY = boxX = boxY = 0;
		boxWidth = width;
		boxHeight = height;
		lastStepTime = 0;
	}
}
