/*
 * Mutable integer rectangle; Actor keeps one as its pixel bounds and rewrites x and y on each
 * move. set, grow, union and clear change it in place, while contains and intersects only test it.
 */
package pl.calmetix.pacman;

// Integer rectangle for game-side logic.
public final class Rect {
    public int x, y, width, height;

    public Rect() {
        super();
    }

    public Rect(int x, int y, int width, int height) {
        super();
        set(x, y, width, height);
    }

    public Rect(Rect r) {
        super();
        set(r);
    }

    /**
     * The shift rounds down for odd widths: x=10, width=5 gives 12.
     */
    public final int centerX() {
        return x + (width >> 1);
    }

    /**
     * Expands by h and v on every side: h=2 on x=10, width=6 gives x=8, width=10. Negative values
     * shrink it.
     */
    public final void grow(int h, int v) {
        x -= h;
        y -= v;
        width += h << 1;
        height += v << 1;
    }

    public final void set(int x, int y, int width, int height) {
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
    }

    public final void set(Rect r) {
        set(r.x, r.y, r.width, r.height);
    }

    public final int centerY() {
        return y + (height >> 1);
    }

    // Grows this rectangle to the union of this and r.
    public final void union(Rect r) {
        int minX = Math.min(x, r.x);
        int maxX = Math.max(x + width, r.x + r.width);
        int minY = Math.min(y, r.y);
        int maxY = Math.max(y + height, r.y + r.height);

        x = minX;
        y = minY;
        width = maxX - minX;
        height = maxY - minY;
    }

    /**
     * The right and bottom edges are excluded, so (x + width, y) is outside.
     */
    public final boolean contains(int x, int y) {
        return this.x <= x && x < this.x + width
                && this.y <= y && y < this.y + height;
    }

    public final void clear() {
        width = height = x = y = 0;
    }

    // Returns true if this rectangle overlaps or touches r.
    public final boolean intersects(Rect r) {
        int maxX = Math.max(x, r.x);
        int minX = Math.min(this.x + this.width, r.x + r.width);

        int maxY = Math.max(y, r.y);
        int minY = Math.min(this.y + this.height, r.y + r.height);

        // Using >= means edges that only touch count as intersecting. For example, x=0 with
        // width=5 against x=5 gives minX=5 and maxX=5, which is true.
        return minX >= maxX && minY >= maxY;
    }
}
