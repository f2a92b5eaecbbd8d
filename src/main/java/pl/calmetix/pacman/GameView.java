/*
 * SurfaceView that holds the game's drawing size and sends touches to the current scene. The size
 * starts as the default display size and follows surfaceChanged unless
 * AppHost.instance.resizeLocked is set. On surface creation or resize, refreshBackBuffer tells a
 * TouchScene the new size. For a BufferedScene it then makes sure an ARGB_8888 back buffer matches
 * the view. The buffer is installed directly while the scene has no canvas; otherwise it is handed
 * over through pendingBitmap under bufferLock. Touch down, up and move are passed on as integer
 * pointer calls.
 */
package pl.calmetix.pacman;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.Display;
import android.view.MotionEvent;
import android.view.SurfaceHolder;
import android.view.SurfaceView;
import android.view.WindowManager;

public class GameView extends SurfaceView implements SurfaceHolder.Callback {

    public SurfaceHolder holder;

    public boolean surfaceReady;

    public GameView(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.holder = getHolder();
        this.holder.addCallback(this);
        // "window" is the value of Context.WINDOW_SERVICE.
        WindowManager wm = (WindowManager) context.getSystemService("window");
        Display d = wm.getDefaultDisplay();
        this.width = d.getWidth();
        this.height = d.getHeight();
    }

    private static void refreshBackBuffer(int newWidth, int newHeight) {
        if (GameHolder.instance == null) return;
        Scene scene = GameHolder.instance.scene;
        if (!(scene instanceof TouchScene)) return;
        TouchScene ts = (TouchScene) scene;
        ts.onResize(newWidth, newHeight);
        if (ts instanceof BufferedScene) {
            BufferedScene bs = (BufferedScene) ts;
            // The buffer is sized from the game view registered on AppHost, not from the newWidth
            // and newHeight arguments.
            GameView gameView = AppHost.instance.gameView;
            final int viewWidth = gameView.width;
            final int viewHeight = gameView.height;
            // A buffer is allocated only when it is missing or its size differs, so repeated
            // callbacks with an unchanged size allocate nothing.
            if (bs.bitmap == null || bs.bitmap.getWidth() != viewWidth || bs.bitmap.getHeight() != viewHeight) {
                Bitmap newBuffer = Bitmap.createBitmap(viewWidth, viewHeight, Bitmap.Config.ARGB_8888);
                if (bs.canvas == null) {
                    bs.bitmap = newBuffer;
                    bs.canvas = new CanvasWrapper(new Canvas(newBuffer), bs.displayMetrics);
                } else {
                    // The scene already draws through a canvas, so bitmap is left alone here and
                    // the new buffer waits in pendingBitmap.
                    synchronized (bs.bufferLock) {
                        bs.pendingBitmap = newBuffer;
                    }
                }
            }
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        Scene scene = GameHolder.instance.scene;
        if (!(scene instanceof TouchScene)) return false;
        TouchScene ts = (TouchScene) scene;
        // Returning true for down keeps the move and up events of the gesture coming. Other
        // actions go to the default handling.
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                ts.onPointerDown((int) event.getX(), (int) event.getY());
                return true;
            case MotionEvent.ACTION_UP:
                ts.onPointerUp((int) event.getX(), (int) event.getY());
                return true;
            case MotionEvent.ACTION_MOVE:
                ts.onPointerMove((int) event.getX(), (int) event.getY());
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
        // While resizing is locked, both the stored size and the back buffer are kept as they
        // were.
        if (!AppHost.instance.resizeLocked) {
            this.width = width;
            this.height = height;
            refreshBackBuffer(width, height);
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        this.surfaceReady = true;
        refreshBackBuffer(this.width, this.height);
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        this.surfaceReady = false;
    }

    /**
     * Latest surface size, or the display size until the surface reports one.
     */
    public int width, height;

}
