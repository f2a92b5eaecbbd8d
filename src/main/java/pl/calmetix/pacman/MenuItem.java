/*
 * Button drawn either as a gradient bar with frame, shadow and centred label, or as a sprite whose
 * pressed and state-264 looks are brightness-scaled copies made on demand. A pointer press inside
 * sets flags 8 and 16, and a release is reported only when it ends inside the item it pressed.
 * Without a sprite the colour follows the pressed, enabled and state flags.
 */
package pl.calmetix.pacman;

public final class MenuItem extends Widget {
	public Sprite cachedImage;
	public Sprite cachedDimmed;
	public String label;

	public MenuItem(PacmanGame app, int x, int y, int width, String label) {
		// A text button 60 pixels tall with no image; fonts default in the main constructor.
		this(app, x, y, width, 60, label, null, null, null);
	}

	public MenuItem(PacmanGame app, int x, int y, String label, BitmapFont titleFont, BitmapFont selectedFont, Sprite img) {
		// Width and height start at zero and come from the sprite when one is given.
		this(app, x, y, 0, 0, label, titleFont, selectedFont, img);
	}

	public MenuItem(PacmanGame app, int x, int y, int width, int height, String label,
			BitmapFont titleFont, BitmapFont selectedFont,
			Sprite image) {
		super(app, x, y, width, height);
		this.label = label;
		this.image = image;
		this.titleFont = titleFont;
		this.selectedFont = selectedFont;
		// Only a labelled item gets default fonts: the app title font, and the title font again
		// for selection.
		if (label != null) {
			if (titleFont == null) {
				this.titleFont = app.titleFont;
			}
			if (selectedFont == null) {
				this.selectedFont = this.titleFont;
			}
		}
		// Sizing from the bitmap must come before the label offsets below, which use the final
		// size.
		if (image != null) {
			setHighlighted(true);
			this.height = image.bitmap.getHeight();
			this.width = image.bitmap.getWidth();
		}
		this.textAlign = 2;
		if (this.titleFont != null)
			this.ly = (this.height - this.titleFont.height) >> 1;
		lx = (this.width >> 1);
	}

	// Returns a copy of the sprite with its colour channels scaled by percent.
	private static Sprite scaleImage(Sprite img, int percent) {
		final int w = img.bitmap.getWidth();
		final int h = img.bitmap.getHeight();
		int buffer[] = new int[w * h];
		img.getPixels(buffer,
				w, 0, 0, w, h);
		for (int i = 0, offset = h * w; i < offset; i += w)
			for (int x = 0; x < w; ++x) {
				final int color = buffer[x + i];
				// Shifting by 24 spreads the sign, but the left shift back drops those bits, so
				// alpha is kept; red 200 at 75 percent gives 150, at 140 it clamps to 255.
				final int alpha = color >> 24;
				final int r = (Math.min(((color >> 16) & 255) * percent / 100, 255));
				final int g = (Math.min(((color >> 8) & 255) * percent / 100, 255));
				final int b = (Math.min((color & 255) * percent / 100, 255));
				buffer[x + i] = alpha << 24 | r << 16 | g << 8 | b;
			}
		img = Sprite.fromPixels(buffer, w, h);
		System.gc();
		return img;
	}

	public final void clearSavedStates() {
		label = null;
		image = null;
		selectedFont = null;
		titleFont = null;
		cachedDimmed = null;
		cachedImage = null;
		super.clearSavedStates();
	}

	public final boolean onKey(int type, int key) {
		return super.onKey(type, key) && key == -5;
	}

	public final boolean onPointer(int type, int x, int y) {
		boolean handled = true;
		switch (type) {
			default:
				handled = false;
				break;
			case 0:
				if (this.isEnabled() && this.contains(x, y)) {
					// A press inside an enabled item sets flags 8 and 16; elsewhere it clears both
					// and is unhandled.
					this.setFlag(8 | 16, true);
				}
				else {
					this.setFlag(8 | 16, false);
					handled = false;
				}
				break;
			case 2:
				// A release counts only if the item is enabled, still marked pressed and the point
				// is inside; flag 16 is cleared either way.
				if (this.isEnabled() == false || this.hasFlag(16) == false || this.contains(x, y) == false) {
					handled = false;
				}
				this.setFlag(16, false);
		}
		return handled;
	}

	public final MenuItem setHighlighted(boolean b) {
		this.setFlag(64, b);
		return this;
	}

	public final boolean paint() {
		int color = 8921668;
		// Flag 2 skips all drawing, yet paint still returns true.
		if (hasFlag(2) == false) {
			final boolean pressed = hasFlag(16);
			final boolean enabled = this.isEnabled();
			if (image == null) {
				int offsetX = 0;
				int offsetY = 0;
				if (this.hasFlag(64) == false) {
					canvas.setColor(0);
					{
						// The shadow appears only while unpressed; a pressed bar shifts 2 pixels
						// toward it instead.
						if (pressed == false) {
							canvas.fillRect(5, 5, width, height);
						}
					}
					if (enabled == true) {
						// Pressed, or getState() 264, darkens the bar to 75 percent; a disabled
						// item uses a fixed colour.
						color = (pressed == true ? PacmanGame.scaleColor(
								color, 75) : (this.getState() == 264 ? PacmanGame.scaleColor(
								color, 75)
								: color));
					}
					else
						color = 4460834;
					if (pressed) {
						offsetY = 2;
						offsetX = 2;
					}
					PacmanGame.drawGradientBar(canvas,
							offsetX + 1, offsetY + 1,
							width - 2,
							height - 2,
							color,
							PacmanGame.scaleColor(color, 50));
					PacmanGame.drawFrame(
							canvas, offsetX, offsetY,
							width, height, color, PacmanGame.scaleColor(color, 25));
				}
				if (this.label != null) {
					// Any of flags 64, 16 or 1 picks the selected font.
					final BitmapFont f = this.testFlag(80 | 1) ? this.selectedFont
							: this.titleFont;
					f.drawText(canvas,
							this.label,
							this.lx + offsetX, this.ly
									+ offsetY,
							this.textAlign);
				}
			}
			else {
				// The 75 percent copy for flags 16 or 1, and the 140 percent copy for state 264,
				// are built on first use and kept.
				if (this.testFlag(16 | 1)) {
					if (this.cachedImage == null) {
						this.cachedImage = scaleImage(image, 75);
					}
					canvas.drawImage(this.cachedImage, 0, 0,
							20);
					if (this.label != null)
						this.selectedFont.drawText(canvas,
								this.label, this.lx,
								this.ly, this.textAlign);
				}
				else if (this.getState() == 264) {
					if (this.cachedDimmed == null) {
						this.cachedDimmed = scaleImage(image, 140);
					}
					canvas.drawImage(this.cachedDimmed, 0, 0, 20);
				}
				else {
					canvas.drawImage(image, 0, 0, 20);
				}
				if (this.label != null && (this.cachedImage == null || pressed == false && enabled)) {
					final BitmapFont font = this.testFlag(16 | 1) ? this.selectedFont
							: this.titleFont;
					font.drawText(canvas,
							this.label, this.lx, this.ly,
							this.textAlign);
				}
			}
		}
		return true;
	}

	private BitmapFont selectedFont, titleFont;
	private int textAlign, ly, lx;
	public Sprite image;
}
