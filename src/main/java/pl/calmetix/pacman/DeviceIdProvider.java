/*
 * Returns Settings.Secure's ANDROID_ID through the context's content resolver; nothing is cached,
 * so every call queries it again.
 */
package pl.calmetix.pacman;

import android.content.Context;
import android.provider.Settings;

/**
 * The device's id: Android's ANDROID_ID for this app.
 */
public final class DeviceIdProvider {
    private final Context context;

    public DeviceIdProvider(Context context) {
        this.context = context;
    }

    public final String getId() {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }
}
