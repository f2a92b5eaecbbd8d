/*
 * Holds, in a static instance that PacmanGame.activate sets, the scene the game view shows.
 */
package pl.calmetix.pacman;

/**
 * Holds the scene the game view shows.
 */
public final class GameHolder {
    public static GameHolder instance;
    public Scene scene;

    public GameHolder(Scene scene) {
        this.scene = scene;
    }
}
