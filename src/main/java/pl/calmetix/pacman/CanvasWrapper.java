/*
 * Adapts an Android Canvas to J2ME-style integer drawing calls. Every drawing call adds the
 * accumulated translation itself, and the Canvas matrix is never translated. The clip is kept as a
 * device-space rectangle; to replace it, the canvas is restored to the save taken in the
 * constructor and clipped anew. drawRegion and the anchor helpers turn J2ME transforms and anchors
 * into Matrix and offset arithmetic.
 */
package pl.calmetix.pacman;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.DisplayMetrics;

/**
 * J2ME-style drawing over an android.graphics.Canvas: a current colour, an integer translation
 * and a replaceable clip rectangle. Anchors: 1 HCENTER, 2 VCENTER, 4 LEFT, 8 RIGHT, 16 TOP,
 * 32 BOTTOM (20 is top-left, 3 is centred).
 */
public final class CanvasWrapper {
    public final Canvas canvas;
    public final Paint paint = new Paint();
    public final DisplayMetrics displayMetrics;
    /**
     * setClip restores to this save count, so each new clip replaces the old one instead of
     * narrowing it.
     */
    private final int baseSave;
    private int translateX, translateY;
    private int clipX, clipY, clipWidth, clipHeight;

    public CanvasWrapper(Canvas canvas, DisplayMetrics displayMetrics) {
        this.canvas = canvas;
        this.displayMetrics = displayMetrics;
        paint.setColor(0xFF000000);
        baseSave = canvas.save();
        setClip(0, 0, canvas.getWidth(), canvas.getHeight());
    }

    public final void setColor(int rgb) {
        // Forces full opacity, so callers pass plain 0xRRGGBB values, and any alpha in rgb is
        // overridden.
        paint.setColor(0xFF000000 | rgb);
    }

    public final void translate(int dx, int dy) {
        translateX += dx;
        translateY += dy;
    }

    public final int getTranslateX() {
        return translateX;
    }

    public final int getTranslateY() {
        return translateY;
    }

    /** Replaces the clip; the rectangle is in translated coordinates. */
    public final void setClip(int x, int y, int width, int height) {
        // The clip is stored in device space: with translation (10, 5), setClip(0, 0, 20, 20)
        // clips to x 10..30 and y 5..25.
        clipX = x + translateX;
        clipY = y + translateY;
        // Negative sizes become 0, an empty clip that hides all drawing.
        clipWidth = Math.max(0, width);
        clipHeight = Math.max(0, height);
        canvas.restoreToCount(baseSave);
        canvas.save();
        canvas.clipRect(clipX, clipY, clipX + clipWidth, clipY + clipHeight);
    }

    /** Intersects the clip with the rectangle. */
    public final void clipRect(int x, int y, int width, int height) {
        int left = Math.max(clipX, x + translateX);
        int top = Math.max(clipY, y + translateY);
        int right = Math.min(clipX + clipWidth, x + translateX + width);
        int bottom = Math.min(clipY + clipHeight, y + translateY + height);
        // Disjoint rectangles give right < left, which setClip turns into a zero size; a clip of
        // (0, 0, 100, 100) with clipRect(80, 80, 50, 50) keeps a 20x20 area at 80, 80.
        setClip(left - translateX, top - translateY, right - left, bottom - top);
    }

    public final int getClipX() {
        // Returned in translated coordinates, the reverse of setClip.
        return clipX - translateX;
    }

    public final int getClipY() {
        return clipY - translateY;
    }

    public final int getClipWidth() {
        return clipWidth;
    }

    public final int getClipHeight() {
        return clipHeight;
    }

    public final void fillRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.FILL);
        canvas.drawRect(x + translateX, y + translateY, x + translateX + width, y + translateY + height, paint);
    }

    public final void drawRect(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.STROKE);
        // The half-pixel offset puts a hairline stroke on pixel centres, so the outline covers
        // pixels x through x+width.
        canvas.drawRect(x + translateX + 0.5f, y + translateY + 0.5f, x + translateX + width + 0.5f,
                y + translateY + height + 0.5f, paint);
    }

    public final void drawLine(int x1, int y1, int x2, int y2) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawLine(x1 + translateX + 0.5f, y1 + translateY + 0.5f, x2 + translateX + 0.5f, y2 + translateY + 0.5f, paint);
    }

    public final void drawOval(int x, int y, int width, int height) {
        paint.setStyle(Paint.Style.STROKE);
        canvas.drawOval(new RectF(x + translateX, y + translateY, x + translateX + width, y + translateY + height), paint);
    }

    public final void fillTriangle(int x1, int y1, int x2, int y2, int x3, int y3) {
        Path path = new Path();
        path.moveTo(x1 + translateX, y1 + translateY);
        path.lineTo(x2 + translateX, y2 + translateY);
        path.lineTo(x3 + translateX, y3 + translateY);
        path.close();
        paint.setStyle(Paint.Style.FILL);
        canvas.drawPath(path, paint);
    }

    /**
     * A 21 px pie with a 40 degree mouth; startAngle counts counter-clockwise from three o'clock,
     * so 20 opens the mouth to the right.
     */
    public final void drawPacman(int x, int y, int startAngle) {
        paint.setStyle(Paint.Style.FILL);
        // Android measures angles clockwise, so -startAngle lies startAngle degrees above three
        // o'clock, and the negative sweep runs 320 degrees counter-clockwise. With 20, the sweep
        // ends 20 degrees below three o'clock, which leaves the 40 degree gap centred on the
        // right.
        canvas.drawArc(new RectF(x + translateX, y + translateY, x + translateX + 21, y + translateY + 21),
                -startAngle, -320, true, paint);
    }

    private static int anchorX(int x, int width, int anchor) {
        // HCENTER (1) wins over RIGHT (8), and with neither x is the left edge; for example, width
        // 30, anchor 1 and x 100 give 85.
        return (anchor & 1) != 0 ? x - (width >> 1) : (anchor & 8) != 0 ? x - width : x;
    }

    private static int anchorY(int y, int height, int anchor) {
        // VCENTER (2) wins over BOTTOM (32), and with neither y is the top edge.
        return (anchor & 2) != 0 ? y - (height >> 1) : (anchor & 32) != 0 ? y - height : y;
    }

    public final void drawImage(Sprite sprite, int x, int y, int anchor) {
        Bitmap b = sprite.bitmap;
        canvas.drawBitmap(b, anchorX(x, b.getWidth(), anchor) + translateX, anchorY(y, b.getHeight(), anchor) + translateY, null);
    }

    /**
     * Draws a region of the sprite with a J2ME transform (0 none, 1 mirror+rot180, 2 mirror, 3
     * rot180, 4 mirror+rot270, 5 rot90, 6 rot270, 7 mirror+rot90) at a top-left anchored target.
     */
    public final void drawRegion(Sprite sprite, int srcX, int srcY, int width, int height, int transform, int x, int y) {
        // Transforms 4 to 7 turn the region by 90 or 270 degrees, so the target swaps width and
        // height.
        boolean swap = transform >= 4;
        int targetW = swap ? height : width;
        int targetH = swap ? width : height;
        int left = x + translateX;
        int top = y + translateY;
        Matrix m = new Matrix();
        // Moves the region's centre to the origin so that the scale and rotation act around it,
        // and the last translate puts that centre at the target's centre; a 30x20 region with
        // transform 5 becomes 20x30, centred at left+10, top+15.
        m.postTranslate(-srcX - width / 2f, -srcY - height / 2f);
        switch (transform) {
            case 1: m.postScale(-1, 1); m.postRotate(180); break;
            case 2: m.postScale(-1, 1); break;
            case 3: m.postRotate(180); break;
            case 4: m.postScale(-1, 1); m.postRotate(270); break;
            case 5: m.postRotate(90); break;
            case 6: m.postRotate(270); break;
            case 7: m.postScale(-1, 1); m.postRotate(90); break;
            default: break;
        }
        m.postTranslate(left + targetW / 2f, top + targetH / 2f);
        canvas.save();
        // The whole sheet is drawn through the matrix, so this clip keeps only the target
        // rectangle; save and restore leave the current clip as it was.
        canvas.clipRect(left, top, left + targetW, top + targetH);
        canvas.drawBitmap(sprite.bitmap, m, null);
        canvas.restore();
    }

    public final void drawRGB(int[] argb, int offset, int scan, int x, int y, int width, int height) {
        // A new bitmap is made on every call; scan is the row stride in argb, starting at offset.
        Bitmap b = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        b.setPixels(argb, offset, scan, 0, 0, width, height);
        canvas.drawBitmap(b, x + translateX, y + translateY, null);
    }
}
