package pl.calmetix.pacman;

/**
 * What the game view shows; GameHolder.instance.scene is the current one.
 */
public abstract class Scene {
}
