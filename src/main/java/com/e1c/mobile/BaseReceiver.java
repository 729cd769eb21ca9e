/*
 * Turns an alarm's extras into a shown notification. It builds a pending intent that reopens App
 * with all the extras plus a local flag. It then passes the text, title, sound, badge (default 0),
 * base and data to PushNotificationService.showNotification.
 */
package com.e1c.mobile;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import java.util.Random;

/**
 * Receives the alarm of a local notification scheduled for later and shows that notification,
 * opening App as an immediate one does.
 */
public class BaseReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // Random id from 1 to Integer.MAX_VALUE - 1, used as both the pending intent's request
        // code and the notification id, so separate alarms get distinct pending intents unless the
        // random values coincide.
        int notificationId = new Random().nextInt(Integer.MAX_VALUE - 1) + 1;
        Intent open = new Intent(context, App.class);
        open.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        open.putExtras(intent);
        open.putExtra("local", true);
        PendingIntent pi = PendingIntent.getActivity(context, notificationId, open,
                PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT);
        PushNotificationService.showNotification(context, intent.getStringExtra("text"), intent.getStringExtra("title"),
                intent.getStringExtra("sound"), intent.getIntExtra("badge", 0), intent.getStringExtra("base"), pi,
                notificationId, intent.getStringExtra("data"));
    }
}
