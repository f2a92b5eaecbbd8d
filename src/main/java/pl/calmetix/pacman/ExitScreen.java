/*
 * Full-screen 480 by 800 notice with two half-width buttons along the bottom, drawn only on full
 * redraws. Keys -6, -7 and -5 and pointer releases become command 0 or 1: 0 posts message 10 with
 * the menu token, 1 sets host mode 2 and changes to the app's screenMode.
 */
package pl.calmetix.pacman;

public final class ExitScreen extends Dialog {

	public ExitScreen(PacmanGame app) {
		super(app, 480, 800);
		final int halfWidth = this.width >> 1;
		// With x 0 the buttons are 238 wide at x 1 and x 240, both at y 739; the second is
		// preselected.
		setButtons(new MenuItem[] {
				new MenuItem(app, this.x + 1, this.y + this.height - 60 - 1,
						halfWidth - 2,
						"Wyjście"),
				new MenuItem(app, this.width - (halfWidth - 2) - 2, this.y + this.height
						- 60 - 1,
						halfWidth - 2,
						"Powrót")
		});
		selectButton(1);
	}

	public final boolean onKey(int type, int key) {
		// Keys reach this switch only when Dialog.onKey accepts them; -5 sends the selected
		// button's index, so button order matches command numbers.
		if (true == super.onKey(type, key)) {
			switch (key) {
				case -7:
					this.onCommand(1);
					break;
				case -6:
					this.onCommand(0);
					break;
				case -5:
					this.onCommand(findSelected());
					break;
				case -4:
				case -2:
					super.moveSelection(1);
					break;
				case -3:
				case -1:
					super.moveSelection(-1);
					break;
			}
			invalidate();
		}
		return false;
	}

	public final boolean onPointer(int type, int x, int y) {
		if (true == super.onPointer(type, x, y)) {
			if (2 == type) {
				this.onCommand(findSelected());
			}
			invalidate();
		}
		else if (2 == type)
			invalidate();
		return false;
	}

	public final boolean paint() {
		if (dirty) {
			canvas.setColor(6693444);
			canvas.fillRect(0, 0, width, height);
			for (int i = 0; i < buttons.length; ++i)
				buttons[i].render(0, canvas);
			app.bodyFont.drawText(canvas,
					"Brak pamięci.",
					width >> 1, height >> 1,
					2);
		}
		return false;
	}

	public final boolean onCommand(int type) {
		boolean handled = true;
		switch (type) {
			default:
				handled = false;
				break;
			case 0:
				app.post(10,
						PacmanGame.MENU_TOKEN);
				break;
			case 1:
				host.mode = 2;
				app.changeScreen(app.screenMode);
		}
		return handled;
	}
}
