/*
 * Turns Firebase Cloud Messaging messages into app events and status-bar notifications, and saves
 * the device push token. onMessageReceived merges the notification's title and body into the data
 * map and resolves optional localized text and title from string resources. It classifies the
 * event as default, conversation message or conference call from the data payload, then passes it
 * to native code through Utils.NativeProcessNotification. When the app activity is not active, or
 * the native call throws, it builds and posts a notification. On Android O and later this uses
 * channels from Utils.getOrCreateChannel. The "notifications" preferences supply the sound and
 * vibration choices and channel ids, and they hold the token.
 */
package com.e1c.mobile.google;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import com.e1c.mobile.NotificationBuilderFactory;
import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.Map;
import java.util.Random;

public class PushNotificationReceiver extends FirebaseMessagingService
{
	@Override
	public final void onMessageReceived(RemoteMessage message)
	{
		Map<String, String> eventData = message.getData();

		RemoteMessage.Notification n = message.getNotification();
		if (n != null) {
			// The notification's title and body overwrite any "title" and "text" that came from
			// the data map.
			String title = n.getTitle();
			if (title != null) {
				eventData.put("title", title);
			}

			String body = n.getBody();
			if (body != null) {
				eventData.put("text", body);
			}
		}

		// With no data and no notification title or body, nothing is delivered or shown.
		if (eventData.keySet().isEmpty()) {
			return;
		}

		String message_text = eventData.getOrDefault("text", null);
		String localText = eventData.getOrDefault("localText", null);

		if (localText != null) {
			// localText names a string resource, and its text replaces "text". An unknown name
			// gives resId 0 and keeps the original text.
			int resId = getResources().getIdentifier(localText, "string", getPackageName());
			String s = (resId != 0 ? getString(resId) : null);

			if (s != null) message_text = s;
		}

		// A message left without text after localization is dropped.
		if (message_text == null || message_text.isEmpty()) {
			return;
		}

		String message_id = eventData.getOrDefault("base", null);
		if (message_id == null) message_id = "";

		String message_title = eventData.getOrDefault("title", null);
		String localTitle = eventData.getOrDefault("localTitle", null);
		if (localTitle != null) {
			int resId = getResources().getIdentifier(localTitle, "string", getPackageName());
			String s = (resId != 0 ? getString(resId) : null);

			if (s != null) message_title = s;
		}

		if (message_title == null) {
			// Without any title, the application's label is used, so the title is never null
			// below.
			message_title = this.getApplicationInfo().loadLabel(getPackageManager()).toString();
		}

		String message_data = eventData.getOrDefault("data", null);
		if (message_data == null) message_data = "";

		String sound = eventData.getOrDefault("sound", null);

		String badgeString = eventData.getOrDefault("badge", null);

		// A missing or unparsable badge stays 0, and only positive values are shown.
		int badge = 0;
		try {
			badge = badgeString != null ? Integer.parseInt(badgeString) : 0;
		} catch (NumberFormatException ignore) {
		}

		long seed = System.currentTimeMillis();
		Random rnd = new Random(seed);
		// The same value is used as the PendingIntent request code, the "runid" extra and the
		// notification id. For example, nextFloat 0.25 gives (int)(0.25 * 2147483648f) + 1 =
		// 536870913.
		int requestCode = (int)(rnd.nextFloat() * Integer.MAX_VALUE) + 1;

		// 1 - default, 2 - conversation message, 3 - conference call
		int eventType = 1;

		// The payload is classified by the characters starting at index 2. Text that starts there
		// with "conversationId" marks a message and "conferenceId" marks a call. Both cannot match
		// at the same index.
		if (message_data.length() > 54 && message_data.startsWith("conversationId", 2))
		{
			eventType = 2;
		}

		if (message_data.length() > 52 && message_data.startsWith("conferenceId", 2))
		{
			eventType = 3;
		}

		// For messages and calls the user's preferences can drop the sound and vibration. Keys
		// that are missing count as enabled.
		boolean vibro = true;
		if (eventType == 3)
		{
			SharedPreferences prefs = this.getSharedPreferences("notifications", Activity.MODE_PRIVATE);
			if (!prefs.getBoolean("ecsvideosound", true))
				sound = null;

			vibro = prefs.getBoolean("ecsvideovibro", true);
		}
		else if (eventType == 2)
		{
			SharedPreferences prefs = this.getSharedPreferences("notifications", Activity.MODE_PRIVATE);
			if (!prefs.getBoolean("ecsntfsound", true))
				sound = null;

			vibro = prefs.getBoolean("ecsntfvibro", true);
		}

		Class<?> cls = null;
		try {
			// The App class is located by name. If that fails, cls stays null and the app counts
			// as inactive.
			cls = Class.forName("com.e1c.mobile.App");
		} catch(Throwable ignore) {
		}

		boolean isAppActive = false;
		if (cls != null) {
			try {
				// Reads the static sActivity field and calls isActive on it. Any reflection
				// failure leaves isAppActive false.
				Field field = cls.getDeclaredField("sActivity");
				field.setAccessible(true);
				Object obj = field.get(null);
				if (obj != null)
				{
					Method method = cls.getDeclaredMethod("isActive");
					method.setAccessible(true);
					Boolean res = (Boolean)method.invoke(obj);
					isAppActive = res != null && res;
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
		}

		boolean closed = !isAppActive;
		boolean processed = false;

		try
		{
			Utils.NativeProcessNotification(
					message_id,
					message_text,
					message_title,
					message_data,
					false,
					closed);
			processed = true;
		}
		catch (Throwable ex)
		{
			// A native failure forces a notification. Because processed stays false, that
			// notification carries the payload.
			closed = true;
		}

		if (closed) {
			Intent mainActivity = new Intent(this, cls);
			mainActivity.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);

			// The extras let the launched activity receive the payload when native code did not
			// process it, or when the event is a message or call.
			if (!processed || eventType == 2 || eventType == 3)
			{
				mainActivity.putExtra("text", message_text);
				mainActivity.putExtra("title", message_title);
				mainActivity.putExtra("base", message_id);
				mainActivity.putExtra("data", message_data);
				mainActivity.putExtra("local", false);
				mainActivity.putExtra("runid", requestCode);
			}

			// On Android M and later the intent is immutable, and FLAG_UPDATE_CURRENT replaces the
			// extras of a pending intent with the same request code. Older versions pass no flags.
			PendingIntent pendingIntent = PendingIntent.getActivity(this, requestCode, mainActivity,
												Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE : 0);

			NotificationManager notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
			Notification.Builder builder = null;

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				SharedPreferences prefs = this.getSharedPreferences("notifications", Activity.MODE_PRIVATE);
				float ntfversion = prefs.getFloat("notificationchannelversion", 0);

				// Channels for all three types are created with the "default" sound once. Storing
				// version 18 keeps this from running again.
				if (ntfversion < 18.0f)
				{
					int[] types = new int[NotificationChannelTypes.channelTypes.length];
					System.arraycopy(NotificationChannelTypes.channelTypes, 0, types, 0, 3);

					for (int type : types) {
						Utils.getOrCreateChannel(this, notificationManager, type, "default");
					}

					SharedPreferences.Editor edit = prefs.edit();
					edit.putFloat("notificationchannelversion", 18.0f);
					edit.commit();
				}
			}

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
			{
				SharedPreferences prefs = this.getSharedPreferences("notifications", Activity.MODE_PRIVATE);
				// Channel ids come from the event type and sound. Preferences may map such an id
				// to a recreated channel's id, and a channel that is missing is created.
				String key = Utils.getChannelId(eventType, sound);
				String value = prefs.getString(key, key);

				NotificationChannel channel = notificationManager.getNotificationChannel(value);
				if (channel == null)
				{
					channel = Utils.getOrCreateChannel(this, notificationManager, eventType, sound);
				}

				builder = NotificationBuilderFactory.create(this, channel.getId());
			}
			else
			{
				// Before Android O, sound, priority and vibration are set on the builder itself.
				builder = new Notification.Builder(this);
				int soundDefault = 0;

				if (sound != null && !sound.isEmpty())
				{
					if (sound.compareTo("default") == 0)
					{
						// The default sound joins the lights and vibration defaults set below.
						// PRIORITY_HIGH is set only when a sound is requested.
						soundDefault = Notification.DEFAULT_SOUND;
					}
					else
					{
						Uri soundUri = Utils.getSoundUri(eventType, this, sound);
						builder.setSound(soundUri);
					}

					builder.setPriority(Notification.PRIORITY_HIGH);
				}

				if (vibro)
					builder.setDefaults(soundDefault | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
				else
					builder.setDefaults(soundDefault | Notification.DEFAULT_LIGHTS);
			}

			Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

			// Both icons are optional resources. The small icon falls back from pushsmallicon to
			// icon and is left unset when neither exists.
			int largeIconIdentifier = getResources().getIdentifier("pushlargeicon", "drawable", getPackageName());
			if (largeIconIdentifier != 0) {
				Bitmap largeIcon = BitmapFactory.decodeResource(getResources(), largeIconIdentifier);
				builder.setLargeIcon(largeIcon);
			}

			int smallIconIdentifier = getResources().getIdentifier("pushsmallicon", "drawable", getPackageName());
			if (smallIconIdentifier == 0) {
				smallIconIdentifier = getResources().getIdentifier("icon", "drawable", getPackageName());
			}

			if (smallIconIdentifier != 0) {
				builder.setSmallIcon(smallIconIdentifier);
			}

			if (message_title != null) {
				bigTextStyle.setBigContentTitle(message_title);
				builder.setContentTitle(message_title);
			}

			bigTextStyle.bigText(message_text);
			builder.setContentText(message_text);

			if (pendingIntent != null)
				builder.setContentIntent(pendingIntent);

			if (badge > 0) {
				builder.setNumber(badge);
			}

			builder.setStyle(bigTextStyle);
			builder.setAutoCancel(true);
			builder.setTicker(message_text);
			builder.setShowWhen(true);

			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M)
			{
				Bundle bundle = new Bundle();

				if (!message_data.isEmpty()) {
					bundle.putString("data", message_data);
				}

				// The extras carry the payload identifier, and the data only when it is not empty.
				bundle.putString("base", message_id);
				builder.setExtras(bundle);

				try
				{
					// At most 48 earlier notifications are kept. For example, with 50 active the
					// first two in the returned array are cancelled before the new one is posted.
					// Errors here are ignored.
					final int count = 48;
					StatusBarNotification[] activeNotifications = notificationManager.getActiveNotifications();
					for (int i = 0; i < activeNotifications.length - count; i++) {
						notificationManager.cancel(activeNotifications[i].getTag(), activeNotifications[i].getId());
					}
				}
				catch (Exception ignore)
				{
				}
			}

			notificationManager.notify(requestCode, builder.build());

			try {
				final PowerManager.WakeLock wl =
						( (PowerManager) getSystemService(Context.POWER_SERVICE) )
							.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
				// A partial wake lock with a 5000 ms timeout keeps the CPU awake briefly after
				// posting. It is released by the timeout, and failures to get it are ignored.
				wl.acquire(5000);
			} catch (Exception e) {
			}
		}
	}

	@Override
	public final void onNewToken(String token)
	{
		// Empty tokens are not stored. The synchronous commit saves the token under
		// "googledevicepushtoken".
		if (!token.isEmpty()) {
			SharedPreferences prefs = this.getSharedPreferences("notifications", Activity.MODE_PRIVATE);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString("googledevicepushtoken", token);
			edit.commit();
		}
	}
}
