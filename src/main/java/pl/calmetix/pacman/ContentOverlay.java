/*
 * Covers the activity's content area with a full-size black view. attach returns null when the
 * activity has no android.R.id.content view. show adds the view with match-parent layout, and hide
 * removes it again.
 */
package pl.calmetix.pacman;

import android.app.Activity;
import android.view.ViewGroup;

final class ContentOverlay implements Overlay {

    private final android.view.View overlay;

    private final ViewGroup parent;

    private ContentOverlay(android.view.View overlay, ViewGroup parent) {
        this.overlay = overlay;
        this.parent = parent;
    }

    public static ContentOverlay attach(Activity activity) {
        ViewGroup parent = (ViewGroup) activity.findViewById(android.R.id.content);
        return parent != null
                ? new ContentOverlay(new android.view.View(activity), parent)
                : null;
    }

    @Override
    public final void show() {
        // -1 is ViewGroup.LayoutParams.MATCH_PARENT for both dimensions.
        overlay.setLayoutParams(new ViewGroup.LayoutParams(-1, -1));
        overlay.setBackgroundColor(0xFF000000);
        parent.addView(overlay);
    }

    @Override
    public final void hide() {
        parent.removeView(overlay);
    }

}
