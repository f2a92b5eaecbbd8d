package pl.calmetix.pacman;

import android.app.Activity;
import android.graphics.Paint;

import java.io.IOException;
import java.io.InputStream;

public final class GameUtils
{
    /**
     * True for SDK 17 and above.
     */
    public static final boolean isJellyBeanOrLater = AppContext.sdkVersion > 16;

    /** Scales font size by screen density and sets it on the canvas paint. Returns the scaled size. */
    public static float setFontSize(CanvasWrapper canvas)
    {
        // Scale font size by screen density (12dp equivalent)
        Paint paint = canvas.paint;
        float scaledSize = 12.0F * canvas.displayMetrics.density;
        paint.setTextSize(scaledSize);
        return scaledSize;
    }

    public static InputStream openAsset(String path)
    {
        // Returns null when the asset cannot be opened, so callers must check for it.
        InputStream stream = null;
        try
        {
        	stream = Assets.manager.open(path);
        }
        catch (IOException ioe)
        {
        }

        return stream;
    }

    public static String getDeviceId(AppHost holder)
    {
    	Activity activity = holder.activity;
        return new DeviceIdProvider(activity.getApplicationContext()).getId();
    }

    /**
     * The id of this device's subscription to the services offered in the promo, or null while
     * none was ordered.
     */
    public static String getSubscriptionId(ContentService content)
    {
        for (int i = 0; i < content.lastShown.length; i++)
        {
            if (content.lastShown[i] > 0)
            {
                return getDeviceId(AppHost.instance);
            }
        }
        return null;
    }
    
}
