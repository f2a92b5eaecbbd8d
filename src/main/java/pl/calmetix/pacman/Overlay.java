/*
 * Declares show and hide for layers over the content; dim paints a translucent black (alpha 0x99)
 * over the canvas.
 */
package pl.calmetix.pacman;

/**
 * Something laid over the game's content; dim darkens a canvas under a menu.
 */
public interface Overlay {
    void show();

    void hide();

    static void dim(CanvasWrapper canvas) {
        canvas.paint.setStyle(android.graphics.Paint.Style.FILL);
        canvas.paint.setColor(0x99000000);
        canvas.canvas.drawPaint(canvas.paint);
    }
}
