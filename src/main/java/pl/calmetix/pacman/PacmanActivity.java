/*
 * Wires the app together in onCreate and forwards lifecycle and key events to the game. The static
 * holders (AppHost and Assets here, GameHolder inside activate) must be set before the game loads
 * assets or starts its threads. The content service and the game share one AppContext. DPAD,
 * select and soft keys map to negative game codes for both press and release; other keys keep the
 * default handling.
 */
package pl.calmetix.pacman;

import android.app.Activity;
import android.media.SoundPool;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.Window;

/**
 * The start: builds the host, the game view, the content service, the sounds and the game, and
 * shows the main menu. A black overlay covers the content until the game has activated.
 */
public final class PacmanActivity extends Activity {
    private PacmanGame game;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        AppHost.instance = new AppHost(this);
        Assets.manager = getAssets();
        // The view is stored in AppHost before activate starts the render loop, which looks it up
        // on every frame.
        GameView view = new GameView(this, null);
        AppHost.instance.gameView = view;
        setContentView(view);
        final Overlay overlay = ContentOverlay.attach(this);
        if (overlay != null) {
            overlay.show();
        }
        ContentService content = new ContentService(this);
        game = new RunOnDone(new Runnable() {
            public void run() {
                if (overlay != null) {
                    overlay.hide();
                }
            }
        });
        // A fixed 480x800 logical screen, whatever the device's size.
        AppContext host = new AppContext(game, content, 480, 800);
        content.host = host;
        game.host = host;
        game.displayMetrics = getResources().getDisplayMetrics();
        game.sounds = new SoundManager(PacmanGame.SOUND_PATHS);
        // Called last, because activate reads host and the content service's fonts and starts the
        // event and render threads.
        game.activate();
    }

    @Override
    protected void onPause() {
        super.onPause();
        game.pauseApp();
    }

    @Override
    protected void onResume() {
        super.onResume();
        game.resumeApp();
    }

    @Override
    protected void onDestroy() {
        game.shutdown();
        // The sound pools are released only after shutdown has told both threads to stop.
        for (SoundPool pool : game.sounds.pools) {
            pool.release();
        }
        super.onDestroy();
    }

    /** The game's key code for an Android key, or 0. */
    private static int gameKey(int keyCode) {
        switch (keyCode) {
            case KeyEvent.KEYCODE_DPAD_UP: return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN: return -2;
            case KeyEvent.KEYCODE_DPAD_LEFT: return -3;
            case KeyEvent.KEYCODE_DPAD_RIGHT: return -4;
            case KeyEvent.KEYCODE_DPAD_CENTER:
            case KeyEvent.KEYCODE_ENTER: return -5;
            case KeyEvent.KEYCODE_SOFT_LEFT:
            case KeyEvent.KEYCODE_MENU: return -6;
            case KeyEvent.KEYCODE_SOFT_RIGHT:
            case KeyEvent.KEYCODE_BACK: return -7;
            default: return 0;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        int key = gameKey(keyCode);
        // Unmapped keys, such as volume, keep the system's behaviour.
        if (key == 0) {
            return super.onKeyDown(keyCode, event);
        }
        // Type 0 is a press; onKeyUp sends type 1 for the same code.
        game.onKey(0, key);
        return true;
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        int key = gameKey(keyCode);
        if (key == 0) {
            return super.onKeyUp(keyCode, event);
        }
        game.onKey(1, key);
        return true;
    }
}
