/*
 * Component with an int flag set: bits 1, 2 and 4 make it disabled, hasFlag needs every bit of a
 * mask and testFlag any. Default handlers accept a key only while enabled, with flag 8 and type
 * not 1, and a pointer only inside the bounds.
 */
package pl.calmetix.pacman;

public abstract class Widget extends Component {
	private int flags;

	public Widget(PacmanGame app, int x, int y, int width, int height) {
		super(app.host, x, y, width, height);
	}

	public final void setFlag(int mask, boolean set) {
		if (set)
			flags |= mask;
		else
			flags &= ~mask;
	}

	public final boolean hasFlag(int f) {
		return f == (flags & f);
	}

	public boolean onKey(int type, int key) {
		return isEnabled() && hasFlag(8)
				&& type != 1;
	}

	public boolean onPointer(int type, int x, int y) {
		return isEnabled() && contains(x, y);
	}

	public final boolean isEnabled() {
		return 0 == (flags & 7);
	}

	public final boolean testFlag(int f) {
		return 0 != (flags & f);
	}

	public final boolean contains(int x, int y) {
		// With flag 32, x 100 and width 50, any x from 87 to 162 is inside.
		if (hasFlag(32)) {
			// widened horizontally and open towards the bottom
			if (this.x - 13 > x | x >= this.x + width + 13 | this.y > y)
				return false;
		}
		else if ((this.x > x | x >= this.x + width | this.y > y | y >= this.y
				+ height))
			return false;
		return true;
	}

	public final int getState() {
		// 0x128 keeps bits 8, 32 and 256, so 264 means flags 256 and 8 set with 32 clear.
		return flags & 0x128;
	}

	public final void addFlag(int flag) {
		this.flags |= flag;
	}
}
