/*
 * Base class for drawable elements that have a position, a size and their own pausable clock.
 * render is the only entry point for drawing: it stores the frame time, derives the
 * paused-adjusted local time in now, marks the component dirty when dirtyToken has changed, shifts
 * the canvas to x and y, and calls the subclass paint. Whatever paint returns becomes dirty for
 * the next frame. canvas is set only during render, so pushState, popState and restoreState work
 * only from inside paint. The event hooks do nothing by default, and the key and pointer hooks
 * return true.
 */
package pl.calmetix.pacman;

public abstract class Component {

    /**
     * Engine time at which the current pause began; zero means the clock is running.
     */
    private long pauseStart = 0;

    /**
     * Sum of all completed pause lengths, subtracted from real time to give local time.
     */
    private long pausedTotal;

    public long now;

    private Object lastToken;

    public final AppContext host;

    public int x, y, width, height;

    /**
     * Any thread may store a new object here; render compares it by identity with lastToken, so
     * each new object forces exactly one full repaint.
     */
    public volatile Object dirtyToken;

    /**
     * Each row holds six ints: clip x, y, width and height, then translate x and y. stackDepth
     * counts the rows in use.
     */
    private int[][] savedStates;

    private int stackDepth;

    public long frameTime;

    public CanvasWrapper canvas;

    public boolean dirty;

    public boolean initialized;

    public static final Object REPAINT_TOKEN = new Object();

    public void setFocus(boolean focus) {
    }

    public void onMessage(Object data) {
    }

    public void onData(byte[] content) {
    }

    public void onEvent(Command command) {
    }

    public boolean onKey(int type, int key) {
        return true;
    }

    /**
     * Only REPAINT_TOKEN is accepted; it sets initialized again and is reported as handled.
     */
    public boolean onToken(Object token) {
        if (token == Component.REPAINT_TOKEN) {
            initialized = true;
            return true;
        }
        return false;
    }

    public void onFlagChanged(int flag, boolean active) {
    }

    public boolean onPointer(int type, int x, int y) {
        return true;
    }

    public abstract boolean paint();

    public Component(AppContext ctx, int width, int height) {
        this(ctx, 0, 0, width, height);
    }

    public Component(AppContext ctx, int x, int y, int width, int height) {
        host = ctx;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.dirty = true;
        this.initialized = true;
    }

    public final void pause() {
        pauseStart = host.engine.currentTime();
    }

    public final void resume() {
        // Adds the length of the pause that pause() began, e.g. paused at 1000 and resumed at 1500
        // adds 500, then clears pauseStart so isPaused reads false.
        pausedTotal += (host.engine.currentTime() - pauseStart);
        pauseStart = 0;
    }

    public final boolean isPaused() {
        return pauseStart != 0;
    }

    public final long toLocalTime(long realTime) {
        // While paused, local time stays frozen at pauseStart; e.g. real time 3000 with 500 ms
        // paused in total gives 2500.
        return (pauseStart != 0 ? pauseStart : realTime) - pausedTotal;
    }

    public final void pushState() {
        if (savedStates == null) {
            savedStates = new int[3][6];
        } else if (stackDepth >= savedStates.length) {
            // Grows by three rows and keeps the existing row arrays, so saved states survive the
            // growth.
            int[][] newStates = new int[savedStates.length + 3][];
            for (int i = 0; i < newStates.length; i++) {
                newStates[i] = i < savedStates.length ? savedStates[i] : new int[6];
            }
            savedStates = newStates;
        }
        int[] state = savedStates[stackDepth++];
        state[0] = canvas.getClipX();
        state[1] = canvas.getClipY();
        state[2] = canvas.getClipWidth();
        state[3] = canvas.getClipHeight();
        state[4] = canvas.getTranslateX();
        state[5] = canvas.getTranslateY();
    }

    public final void popState() {
        stackDepth--;
        int[] state = savedStates[stackDepth];
        // Only relative translation is available, so the saved offset minus the current one is
        // applied. Each popState must pair with an earlier pushState.
        canvas.translate(state[4] - canvas.getTranslateX(), state[5] - canvas.getTranslateY());
        canvas.setClip(state[0], state[1], state[2], state[3]);
    }

    protected final void restoreState() {
        // Reapplies the top saved state without popping it.
        int[] state = savedStates[stackDepth - 1];
        canvas.translate(state[4] - canvas.getTranslateX(), state[5] - canvas.getTranslateY());
        canvas.setClip(state[0], state[1], state[2], state[3]);
    }

    /**
     * Renders the component at its position. Do not override for rendering —
     * use {@link #paint()} instead.
     */
    public final void render(long frameTime, CanvasWrapper c) {
        this.frameTime = frameTime;
        this.now = (pauseStart != 0 ? pauseStart : frameTime) - pausedTotal;
        this.canvas = c;
        // An uninitialized component is redrawn in full on every frame.
        if (!initialized) {
            dirty = true;
        } else {
            Object dt = dirtyToken;
            if (dt != lastToken) {
                lastToken = dt;
                dirty = true;
            }
        }
        c.translate(x, y);
        // A paint that returns true asks for another full redraw on the next frame.
        this.dirty = this.paint();
        c.translate(-x, -y);
        // Cleared so that clearSavedStates can tell it is running outside render.
        canvas = null;
    }

    public void clearSavedStates() {
        if (canvas == null) {
            savedStates = null;
        }
    }

}
