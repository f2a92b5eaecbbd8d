/*
 * Holds the activity and its game view in the static instance; onCreate sets it, and the render
 * loop reads the view on every frame.
 */
package pl.calmetix.pacman;

import android.app.Activity;

/**
 * The running activity and its game view.
 */
public final class AppHost {
    public static AppHost instance;
    public final Activity activity;
    public GameView gameView;
    public boolean resizeLocked;

    public AppHost(Activity activity) {
        this.activity = activity;
    }
}
