/*
 * Draws a sprite at the top, centred horizontally: width 400 and a 100-wide sprite give x 150.
 */
package pl.calmetix.pacman;

final class CenteredImage extends Component {
	private Sprite image;

	CenteredImage(AppContext host, int width, int height, Sprite image) {
		super(host, width, height);
		this.image = image;
	}

	public final boolean paint() {
		canvas.drawImage(image, (width - image.bitmap.getWidth()) >> 1, 0, 20);
		return false;
	}
}
