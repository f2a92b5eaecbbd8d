/*
 * Wraps one ARGB_8888 bitmap. create makes a blank one and fromPixels fills a new one from a
 * row-major ARGB array. getPixels reads a region back into a caller's buffer. getCanvas draws onto
 * this same bitmap, so drawing through it changes the sprite.
 */
package pl.calmetix.pacman;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * An image: one ARGB bitmap with the J2ME-style helpers the screens call.
 */
public final class Sprite {
    public Bitmap bitmap;

    public Sprite(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    public static Sprite create(int width, int height) {
        return new Sprite(Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888));
    }

    public static Sprite fromPixels(int[] argb, int width, int height) {
        Sprite sprite = create(width, height);
        // Offset 0 and stride width mean argb must hold at least width * height values.
        sprite.bitmap.setPixels(argb, 0, width, 0, 0, width, height);
        return sprite;
    }

    public final void getPixels(int[] buffer, int stride, int x, int y, int width, int height) {
        bitmap.getPixels(buffer, 0, stride, x, y, width, height);
    }

    public final CanvasWrapper getCanvas() {
        return new CanvasWrapper(new Canvas(bitmap), null);
    }
}
