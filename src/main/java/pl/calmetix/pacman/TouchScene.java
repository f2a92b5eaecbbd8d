/*
 * Base for scenes fed pointer down, up and move at view pixels; resizing is optional and ignored
 * by default.
 */
package pl.calmetix.pacman;

/**
 * A scene that takes the view's touches (in view pixels) and its size changes.
 */
public abstract class TouchScene extends Scene {
    public abstract void onPointerDown(int x, int y);

    public abstract void onPointerUp(int x, int y);

    public abstract void onPointerMove(int x, int y);

    public void onResize(int width, int height) {
    }
}
