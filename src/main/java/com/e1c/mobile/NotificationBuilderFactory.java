package com.e1c.mobile;

import android.app.Notification;
import android.content.Context;

public final class NotificationBuilderFactory
{
    /** A builder that posts on the given channel (API 26 and later). */
    public static Notification.Builder create(Context context, String channelId)
    {
        return new Notification.Builder(context, channelId);
    }
}
