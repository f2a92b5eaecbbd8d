/*
 * Runs a render loop on its own daemon thread. Every 40 ms the loop takes up any pending buffer,
 * paints a frame into it through paintFrame, and copies it onto the game view's surface when the
 * surface is ready. startLoop, stopLoop and setPaused change the loop's flags under this object's
 * monitor, and the loop waits on that monitor while paused. A new buffer passes through
 * pendingBitmap under bufferLock, so the swap happens only between frames.
 */
package pl.calmetix.pacman;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.DisplayMetrics;

/**
 * A scene painted into a back buffer by its own render thread, frame after frame; the buffer is
 * copied to the view's surface whenever the surface hands out a canvas. GameView sizes the
 * buffer and hands a new one over through pendingBitmap under bufferLock.
 */
public abstract class BufferedScene extends TouchScene implements Runnable {
    public Bitmap bitmap;
    public CanvasWrapper canvas;
    public DisplayMetrics displayMetrics;
    public final Object bufferLock = new Object();
    public Bitmap pendingBitmap;
    private Thread renderThread;
    private volatile boolean running;
    private volatile boolean paused;
    public static final int FRAME_MS = 40;

    /** Paints one frame into the back buffer. */
    protected abstract void paintFrame(CanvasWrapper c);

    public final synchronized void startLoop() {
        // A second call while the thread exists starts nothing.
        if (renderThread == null) {
            running = true;
            renderThread = new Thread(this, "render");
            renderThread.setDaemon(true);
            renderThread.start();
        }
    }

    public final synchronized void stopLoop() {
        running = false;
        // Clearing the reference lets a later startLoop start a fresh thread; notifyAll wakes a
        // paused loop so it sees running false and ends.
        renderThread = null;
        notifyAll();
    }

    public final synchronized void setPaused(boolean paused) {
        this.paused = paused;
        notifyAll();
    }

    public final void run() {
        while (running) {
            synchronized (this) {
                // Checking running as well lets stopLoop end a loop that is paused.
                while (paused && running) {
                    try {
                        wait();
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
            synchronized (bufferLock) {
                if (pendingBitmap != null) {
                    bitmap = pendingBitmap;
                    canvas = new CanvasWrapper(new Canvas(bitmap), displayMetrics);
                    pendingBitmap = null;
                }
            }
            // No frame is painted until a first buffer has been handed over.
            if (canvas != null) {
                paintFrame(canvas);
                GameView view = AppHost.instance.gameView;
                if (view != null && view.surfaceReady) {
                    Canvas target = view.holder.lockCanvas();
                    if (target != null) {
                        target.drawBitmap(bitmap, 0, 0, null);
                        view.holder.unlockCanvasAndPost(target);
                    }
                }
            }
            try {
                Thread.sleep(FRAME_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
