package channels;

import android.app.NotificationChannel;
import android.app.NotificationManager;

/**
 * Makes the app's notification channels: high importance, so that their sound plays, with lights,
 * vibration and the badge on.
 */
public final class ChannelSupport
{
    public static NotificationChannel newChannel(String id, String name)
    {
        return new NotificationChannel(id, name, NotificationManager.IMPORTANCE_HIGH);
    }

    public static void applyDefaults(NotificationChannel channel)
    {
        channel.enableLights(true);
        channel.enableVibration(true);
        channel.setShowBadge(true);
    }
}
