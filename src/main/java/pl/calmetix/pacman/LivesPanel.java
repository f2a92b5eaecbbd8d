/*
 * Paints a fixed strip: one 30 px Pac-Man frame from the container's sprite, eight small dots 17
 * px apart, then a big dot, drawn as one group centred on a 187 px width and vertically on the
 * Pac-Man cell at y 17.
 */
package pl.calmetix.pacman;

/**
 * Panel showing Pac-Man followed by a row of dots.
 */
final class LivesPanel extends Component {

	private GameScreen2 container;

	LivesPanel(GameScreen2 container, AppContext app) {
		super(app, OptionMenu.computeWidth(app), 60);
		this.container = container;
	}

	@Override
	public final boolean paint() {

		int y0;

		/**
		 * Pac-Man
		 */
		int x0 = (width - 187) / 2;
		canvas.drawRegion(
				container.pacmanSprite, 
				0, 0, 30, 30, 
				6, 
				x0, 17);

		/**
		 * Array of small dots
		 */
		y0 = (30 - container.smallDotImage.bitmap.getHeight()) / 2;
		y0 += 17;
		x0 += 30;
		for (int i = 0; i < 8; i++) {
			canvas.drawImage(container.smallDotImage, x0, y0, 20);
			x0 += 17;
		}
		
		/**
		 *  Big dot
		 */
		y0 -= (container.bigDotImage.bitmap.getHeight() - container.smallDotImage.bitmap.getHeight()) / 2;
		canvas.drawImage(container.bigDotImage, x0, y0, 20);
		
		return false;
	}
}
