/*
 * Holds the asset manager that PacmanGame.loadImage opens, so onCreate sets it before anything
 * loads.
 */
package pl.calmetix.pacman;

import android.content.res.AssetManager;

/**
 * The application's asset manager, set by the activity before anything loads.
 */
public final class Assets {
    public static AssetManager manager;
}
