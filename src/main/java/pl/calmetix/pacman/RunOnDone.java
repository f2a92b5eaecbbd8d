/*
 * Calls the stored callback after each successful activate, returning the superclass's result
 * unchanged.
 */
package pl.calmetix.pacman;

final class RunOnDone extends PacmanGame {
	public boolean activate() {
		final boolean activated = super.activate();
		if (activated && onDone != null) {
			onDone.run();
		}
		return activated;
	}

	private Runnable onDone;

	RunOnDone(final Runnable onDone) {
		super();
		this.onDone = onDone;
	}
}
