/*
 * Base for full-screen widgets that own a row of MenuItem buttons, an optional popup MenuScreen
 * and an optional background sprite. Input goes to an open popup first, otherwise to this widget
 * and its buttons, and chosen buttons or entries become integer commands for the subclass's
 * onCommand. Option menus built by createDialog report back through onMessage as menuId plus
 * selected index, and waitForDismiss blocks a thread until releaseWait has been called twice.
 */
package pl.calmetix.pacman;

public abstract class Dialog extends Widget {
	public MenuScreen popup;
	private int popupCommandBase;
	long lastTime;
	public final PacmanGame app;
	public OptionMenu currentDialog;
	public Sprite backgroundImage;
	private int waitCount;
	private final Object waitLock = new Object();
	public int selected;
	public MenuItem buttons[];

	/**
	 * Stacks up to three parts in the order title, screen, paragraph, skipping null ones and
	 * copying the rest into an array of exactly that length.
	 */
	public static OptionMenu createDialog(AppContext core, int menuId,
			Component screen, String title, String paragraph, BitmapFont titleFont,
			BitmapFont paragraphFont, String[] buttons) {
		int index = 0;
		final Component parts[] = new Component[3];
		if (title != null && titleFont != null) {
			parts[index++] = new TextLabel(core, title, titleFont);
		}
		if (screen != null) {
			parts[index++] = screen;
		}
		if (paragraph != null && paragraphFont != null) {
			final int maxWidth = OptionMenu.computeWidth(core);
			final int lineBreak = paragraph.indexOf('\n');
			// A newline forces maxWidth and so a block; a single line measuring 300 against a
			// maxWidth of 400 stays a label.
			final int width = lineBreak >= 0 ? maxWidth : paragraphFont.measureWidth(paragraph);
			// multi-line or too wide text is wrapped into a block
			if (maxWidth <= width) {
				parts[index++] = new TextBlock(core, 0, 0, maxWidth, paragraph, paragraphFont);
			}
			else {
				parts[index++] = new TextLabel(core, paragraph, paragraphFont);
			}
		}
		final Component out[] = new Component[index];
		for (int l = 0; l < out.length; ++l) {
			out[l] = parts[l];
		}
		return OptionMenu.create(core, menuId, -1, -1, out, buttons, 0);
	}

	private void clearButtons() {
		if (buttons != null) {
			for (int i = 0; i < buttons.length; ++i) {
				buttons[i].clearSavedStates();
				buttons[i] = null;
			}
			buttons = null;
		}
	}

	private void closePopup() {
		if (popup != null) {
			popup.clearSavedStates();
			popup = null;
		}
	}

	public Dialog(PacmanGame g, int width, int height) {
		super(g, 0, 0, width, height);
		app = g;
		setFlag(8, true);
	}

	/**
	 * Without a background sprite it fills a rectangle of the region's size with the given colour
	 * instead.
	 */
	public final void drawImageRegion(int srcX, int srcY, int srcW, int srcH, int dstX, int dstY,
			int alphaColor) {
		if (backgroundImage == null) {
			canvas.setColor(alphaColor);
			canvas.fillRect(dstX, dstY, srcW, srcH);
		}
		else {
			canvas.drawRegion(backgroundImage,
					srcX, srcY, srcW, srcH,
					0,
					dstX, dstY);
		}
	}

	public final void showMessage(int menuId, String txt, String[] buttons) {
		showDialog(menuId,
				null, null, txt, buttons);
	}

	public final void showMessageWithImage(int menuId, Sprite icon, String title, String txt,
			String[] buttons) {
		// The image part is one body-font line taller than the icon, which is drawn at its top.
		final Component img = icon != null ? new CenteredImage(host,
				OptionMenu.computeWidth(host), icon.bitmap.getHeight()
						+ app.bodyFont.height, icon) : null;
		showDialog(menuId,
				img, title, txt, buttons);
	}

	public final void showDialog(int menuId, Component img, String title, String txt,
			String[] buttons) {
		host.show(currentDialog = createDialog(host,
				menuId, img, title, txt, app.titleFont, app.bodyFont, buttons));
	}

	public final Sprite loadImage(String p) {
		return backgroundImage = PacmanGame.loadImage(p);
	}

	public final void setButtons(MenuItem b[]) {
		clearButtons();
		this.buttons = b;
	}

	public final MenuScreen openPopup(int commandBase, String labels[],
			int commands[], int headerCount, int selected) {
		final MenuScreen p = popup = new MenuScreen(app,
				labels, commands, headerCount);
		// Centres the popup on a 480x800 screen; the grow animation starts before a button is selected.
		p.x = (480 - p.width) >> 1;
		p.y = (800 - p.height) >> 1;
		p.startGrow();
		p.selectButton(selected);
		// Without commands the result is this base plus the selected index, e.g. commandBase 10 and
		// index 2 give 12.
		popupCommandBase = commandBase;
		return p;
	}

	public boolean onKey(int type, int key) {
		boolean b = false;
		if (popup != null) {
			// Key -5 handled by the popup sends its chosen entry as a command; a press of -6 or -7
			// closes the popup and blocks until two releaseWait calls.
			if (true == popup.onKey(type, key) && -5 == key) {
				this.onCommand(popupSelectedValue());
			}
			else if (type == 0
					&& ((key == -6 || key == -7))) {
				waitPopup();
			}
		}
		else {
			lastTime = toLocalTime(app.currentTime());
			addFlag(512);
			boolean s = true;
			// A key that only revealed the selection redraws and is not reported as handled.
			if (this.revealSelection(key)) {
				invalidate();
				s = false;
			}
			if (super.onKey(type, key) && s) {
				b = true;
			}
		}
		// Pressed flags are cleared on every path.
		clearPressed();
		return b;
	}

	public boolean onPointer(int type, int x, int y) {
		// Buttons are asked only when the point is inside this enabled widget, in coordinates
		// relative to its origin, and the result then becomes whether any button took it.
		boolean handled = super.onPointer(type, x, y);
		if (true == handled && buttons != null) {
			handled = false;
			for (int i = 0; i < buttons.length; ++i) {
				if (buttons[i].onPointer(type, x - this.x, y - this.y)) {
					handled = true;
				}
			}
			if (type == 0 && handled) {
				app.playSound(8);
			}
		}
		return handled;
	}

	public boolean onToken(Object token) {
		super.onToken(token);
		// The superclass result is ignored; only the resume token reports a redraw.
		final boolean dirty = PacmanGame.resumeToken == token;
		if (dirty) {
			app.resumeAndNotify();
		}
		return dirty;
	}

	public final void onMessage(Object message) {
		super.onMessage(message);
		if (currentDialog != null && host.isActive()) {
			// A dialog with menuId 5 and its second entry selected sends command 6.
			onCommand(currentDialog.menuId
					+ currentDialog.getSelectedIndex());
		}
	}

	/**
	 * With the count of 2 from waitForDismiss, the first call returns true so the caller draws
	 * again, and the second wakes the waiting thread.
	 */
	public final boolean releaseWait(boolean b) {
		if (waitCount > 0) {
			synchronized (waitLock) {
				if (--waitCount > 0) {
					b = true;
				}
				else {
					waitLock.notifyAll();
				}
			}
		}
		return b;
	}

	public abstract boolean onCommand(int cmd);

	public final void disableLast() {
		if (buttons != null) {
			// Only the last button gets flag 32, which moveSelection skips and selectButton leaves
			// unhighlighted; an empty array gives no iterations.
			for (int i = Math.max(0, buttons.length - 1); i < buttons.length; ++i) {
				buttons[i].setFlag(32, true);
			}
		}
	}

	public void clearSavedStates() {
		closePopup();
		clearButtons();
		backgroundImage = null;
		super.clearSavedStates();
	}

	/**
	 * Acts once: the first call marks this widget and every button with flag 256 and returns true
	 * only for a MenuScreen with keys -1 to -4; later calls return false.
	 */
	public final boolean revealSelection(int keyCode) {
		boolean b;
		if (hasFlag(256) == true) {
			b = false;
		}
		else {
			if (buttons != null) {
				for (int i = 0; i < buttons.length; ++i) {
					buttons[i].addFlag(256);
				}
			}
			this.addFlag(256);
			if (!(this instanceof MenuScreen)) {
				b = false;
			}
			else {
				switch (keyCode) {
					case -4:
					case -3:
					case -2:
					case -1:
						b = true;
						break;
					default:
						b = false;
				}

			}
		}
		return b;
	}

	/**
	 * Index -2 picks the first enabled button. A disabled target stays unselected and yields -1; a
	 * target with flag 32 is returned without getting flag 8.
	 */
	public final int selectButton(int i) {
		int result = -1;
		if (buttons != null) {
			for (int j = 0; j < buttons.length; ++j) {
				if (((j == i || (-2 == i && -1 == result))
						&& buttons[j].isEnabled())) {
					if (buttons[j].hasFlag(32) == false) {
						buttons[j].setFlag(8, true);
					}
					result = j;
				}
				else {
					buttons[j].setFlag(8, false);
				}
			}
		}
		return result;
	}

	public final boolean clearPressed() {
		boolean result = false;
		if (buttons != null) {
			for (int i = 0; i < buttons.length; ++i) {
				if (buttons[i].hasFlag(16)) {
					buttons[i].setFlag(16, false);
					result = true;
					invalidate();
				}
			}
		}
		return result;
	}

	public final boolean isModal() {
		return selected == 1;
	}

	public final void invalidate() {
		// A fresh object differs by identity from every earlier token.
		dirtyToken = new Object();
	}

	public final int findSelected() {
		if (buttons != null) {
			for (int i = 0; i < buttons.length; ++i) {
				if (buttons[i].hasFlag(8) && buttons[i].isEnabled()) {
					return i;
				}
			}
		}
		return -1;
	}

	// Slot 0 stands for "no button"; the loop stops when it wraps back to the start.
	public final int moveSelection(int offset) {
		// Needs buttons set. With two buttons and the second selected, slotCount is 3 and k is 2;
		// offset 1 reaches slot 0, skipped, then slot 1, so button 0 is selected and 0 returned.
		// No usable slot returns -1.
		int result = findSelected();
		int slotCount = buttons.length + 1;
		for (int k = ++result;;) {
			result = (result + slotCount + offset) % slotCount;
			if (result > 0
					&& buttons[result - 1].isEnabled()
					&& buttons[result - 1].hasFlag(32) == false) {
				break;
			}
			if (k == result) {
				result = 0;
				break;
			}
		}
		if (result > 0)
			selectButton(result - 1);
		--result;
		return result;
	}

	public final void drawBackground() {
		drawImageRegion(x, y, width, height, x, y, 6693444);
	}

	public final void waitForDismiss() {
		// An interrupt also ends the wait.
		synchronized (waitLock) {
			waitCount = 2;
			try {
				waitLock.wait();
			}
			catch (InterruptedException e) {
			}
		}
	}

	public final void waitPopup() {
		if (popup != null) {
			closePopup();
			waitForDismiss();
		}
	}

	public final int popupSelectedValue() {
		// Commands, when present, are indexed by the selected entry.
		return popup.commands == null ? popupCommandBase + popup.findSelected()
				: popup.commands[popup.findSelected()];
	}

	public final void closeDialog() {
		// The close action needs an active host, but the reference is dropped and a redraw
		// requested either way.
		if (host.isActive()) {
			host.sendAction(AppContext.ACTION_CLOSE);
		}
		currentDialog = null;
		invalidate();
	}
}
