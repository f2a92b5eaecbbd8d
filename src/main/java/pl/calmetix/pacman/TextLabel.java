/*
 * One-line text component as wide as an option menu and 1.5 font heights tall, e.g. 30 for a
 * 20-pixel font.
 */
package pl.calmetix.pacman;

final class TextLabel extends Component {
	private final String text;
	private final BitmapFont font;

	public TextLabel(AppContext menusys, String text, BitmapFont font) {
		super(menusys, OptionMenu.computeWidth(menusys), font.height * 3 / 2);
		this.text = text;
		this.font = font;
	}

	public final boolean paint() {
		font.drawText(canvas, text, width >> 1, 0, 2);
		return false;
	}
}
