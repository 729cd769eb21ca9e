/*
 * Static helpers for push and notification handling. They give sound URIs and channel ids per
 * event type (1 default, 2 conversation message, 3 conference call), create or refresh Android
 * notification channels, check for Play services, start the in-app review flow, and declare the
 * native entry point for push events. getOrCreateChannel combines getChannelId and getSoundUri. It
 * keeps a mapping in the "notifications" preferences from a channel's base id to the id it
 * currently lives under, because a changed channel is deleted and recreated under a new id.
 */
package com.e1c.mobile.google;

import android.app.Activity;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;

import com.e1c.mobile.R;
import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.play.core.review.ReviewManager;
import com.google.android.play.core.review.ReviewManagerFactory;

import java.util.Arrays;
import java.util.Objects;
import java.util.Random;

import channels.ChannelSupport;

public class Utils
{
	public static Uri getSoundUri(int eventType, Context context, String sound)
	{
		Uri result;

		if (eventType == 3)
			result = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/ringin.wav.mp3");
		else if (eventType == 2)
			result = Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/newMessage.wav.mp3");
		else
		{
			if (sound == null)
				return null;
			else if (sound.compareTo("default") == 0)
				result = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
			else
				result = Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + sound);
		}

		return result;
	}

	/**
	 * Examples: (1, null) gives "1c_mobile_channel_silent", (1, "default") gives
	 * "1c_mobile_channel_default", and (1, "bell.mp3") gives "1c_mobile_channel_default_bell.mp3".
	 * (2, any sound) gives "1c_mobile_channel_ecsmessages". Types outside 1 to 3 throw
	 * NullPointerException.
	 */
	public static String getChannelId(int eventType, String sound)
	{
		String typeId;
		String channelId;

		channelId = "1c_mobile_channel_";

		switch (eventType)
		{
			case 1:
				channelId = channelId + "Default";
				break;
			case 2:
				channelId = channelId + "EcsMessages";
				break;
			case 3:
				channelId = channelId + "EcsCalls";
				break;
			default:
				throw new NullPointerException();
		}

		typeId = channelId.toLowerCase();

		if (eventType == 2 || eventType == 3)
		{
			channelId = typeId;
		}
		else if (sound == null)
		{
			channelId = "1c_mobile_channel_silent";
		}
		else if (sound.compareTo("default") == 0)
		{
			channelId = typeId;
		}
		else
		{
			channelId = typeId + "_" + sound;
		}

		return channelId;
	}

	/**
	 * Returns the channel currently mapped for the event and sound when its settings still match.
	 * Otherwise it deletes that channel and creates one under a new id. When no channel exists, it
	 * creates one under the mapped id. PushNotificationReceiver calls it only on Android O and
	 * later.
	 */
	public static NotificationChannel getOrCreateChannel(Context context,
												  NotificationManager notificationManager,
												  int event,
												  String sound)
	{
		NotificationChannel channel;

		Uri channelSound = null;
		AudioAttributes channelAudioAttributes = null;
		long[] channelVibration = null;

		String channelName;

		SharedPreferences prefs = context.getSharedPreferences("notifications", Activity.MODE_PRIVATE);

		String channelKey = Utils.getChannelId(event, sound);
		String channelID = prefs.getString(channelKey, channelKey);

		channel = notificationManager.getNotificationChannel(channelID);

		// The current channel's name, sound, audio attributes and vibration are captured for
		// comparison with the requested settings.
		channelName = context.getString(R.string.categorydefaultname);
		if (channel != null)
		{
			channelName = channel.getName().toString();
			channelSound = channel.getSound();
			channelAudioAttributes = channel.getAudioAttributes();
			channelVibration = channel.getVibrationPattern();
		}

		Uri newChannelSound = Utils.getSoundUri(event, context, sound);

		AudioAttributes newChannelAudioAttributes = null;
		// Audio attributes are built only when there is a sound, so a silent type 1 channel keeps
		// null for both.
		if (newChannelSound != null)
		{
			newChannelAudioAttributes = new AudioAttributes.Builder()
					.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
					.setUsage(AudioAttributes.USAGE_NOTIFICATION).build();
		}

		String newChannelName = channelName;
		long[] newChannelVibration = channelVibration;
		if (event == 2)
		{
			newChannelName = context.getString(R.string.categorymessagename);
		}
		else if (event == 3)
		{
			newChannelName = context.getString(R.string.categoryringtonename);
			// Calls vibrate in a pattern of ten entries alternating 500 and 1000 ms, 7500 ms in
			// all.
			long[] pattern = new long[10];

			for (int i = 0; i < pattern.length; i++)
			{
				if (i % 2 == 0)
					pattern[i] = 500;
				else
					pattern[i] = 1000;
			}

			newChannelVibration = pattern;
		}

		if (channel != null)
		{
			// an existing channel is kept as long as its settings match the requested ones
			boolean doesChannelOverwriteOldOne;
			// Type 1 keeps the old name and both types 1 and 2 keep the old vibration. In effect,
			// type 1 is recreated when its sound or audio attributes differ, type 2 when its name
			// differs, and type 3 when its name or vibration differs.
			if (event == 2 || event == 3)
				doesChannelOverwriteOldOne = !Objects.equals(channelName, newChannelName);
			else
				doesChannelOverwriteOldOne = !Objects.equals(channelSound, newChannelSound) | !Objects.equals(channelAudioAttributes, newChannelAudioAttributes);

			doesChannelOverwriteOldOne |= !Arrays.equals(channelVibration, newChannelVibration);

			if (!doesChannelOverwriteOldOne)
				return channel;
		}

		String newChannelID;
		if (channel != null)
		{
			// the changed channel is recreated under a new id stored in the preferences
			notificationManager.deleteNotificationChannel(channelID);

			String key = Utils.getChannelId(event, sound);
			Random random = new Random(System.currentTimeMillis());
			newChannelID = key + "_v_" + ((int)(random.nextFloat() * Integer.MAX_VALUE) + 1);
			SharedPreferences.Editor edit = prefs.edit();
			edit.putString(key, newChannelID);
			edit.apply();
		}
		else
		{
			newChannelID = channelID;
		}

		channel = ChannelSupport.newChannel(newChannelID, newChannelName);

		if (newChannelSound != null && newChannelAudioAttributes == null)
			newChannelAudioAttributes = new AudioAttributes.Builder()
				.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
				.setUsage(AudioAttributes.USAGE_NOTIFICATION).build();

		channel.setSound(newChannelSound, newChannelAudioAttributes);
		if (newChannelVibration != null)
		{
			channel.setVibrationPattern(newChannelVibration);
		}

		ChannelSupport.applyDefaults(channel);
		notificationManager.createNotificationChannel(channel);
		return channel;
	}

	public static boolean checkServices(Activity activity)
	{
		// Returns true only for ConnectionResult.SUCCESS. Any other availability status gives
		// false.
		return GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(activity.getApplicationContext()) == ConnectionResult.SUCCESS;
	}

	/**
	 * Requests an in-app review flow and, when it is granted, launches it on the activity. A
	 * refused request shows nothing.
	 */
	public static void showInputAppRate(final Activity activity)
	{
		Context context = activity.getApplicationContext();
		// Falls back to the activity itself when it has no application context.
		if (context == null)
		{
			context = activity;
		}

		final ReviewManager manager = ReviewManagerFactory.create(context);
		manager.requestReviewFlow().addOnCompleteListener(task -> {
			if (task.isSuccessful())
				manager.launchReviewFlow(activity, task.getResult());
		});
	}

	/**
	 * Implemented in native code. PushNotificationReceiver passes is1C as false, and closed as
	 * true when the app activity is not active.
	 */
	public static native void NativeProcessNotification(String message_base,
														 String message_text,
														 String message_title,
														 String message_data,
														 boolean is1C,
														 boolean closed);
}
