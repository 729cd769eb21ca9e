/*
 * Shows and cancels Android notifications for pushed and local messages and maintains the
 * notification channels they use. showNotification builds each notification; on Android 8 and
 * later it takes a channel from getOrCreateChannel, whose id getChannelId derives from a category
 * and a sound. addLocalNotification either schedules an alarm to BaseReceiver or shows or
 * dispatches the notification at once, and cancelLocalNotifications removes those alarms. The
 * notifications SharedPreferences file is the shared state: it holds the channel setup version,
 * the lastid counter used as alarm request codes, the mapping from a base channel id to its latest
 * recreated id, and the ECS sound and vibration flags. The data and base extras set on each
 * notification let the cancel methods match it later.
 */
package com.e1c.mobile;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.AudioAttributes;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.service.notification.StatusBarNotification;

import java.util.Arrays;
import java.util.Calendar;
import java.util.Objects;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

import channels.ChannelSupport;

public class PushNotificationService
{
    /**
     * badge sets the count only when positive, and data and base travel as extras for the cancel
     * methods. notificationId replaces any shown notification that has the same id.
     */
    public static void showNotification(Context context, String text, String title, String sound, int badge, String base, PendingIntent intent, int notificationId, String data)
    {
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);

        Notification.Builder builder;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            {
                SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
                float version = preferences.getFloat("notificationchannelversion", 0);
                // Channels for every type in channelTypes are created once with the default sound,
                // and storing 18 makes later calls skip this step. getChannelId accepts only
                // categories 1 to 3, so any other listed type throws.
                if (version < 18)
                {
                    for (int cat : com.e1c.mobile.google.NotificationChannelTypes.channelTypes)
                    {
                        getOrCreateChannel(context, nm, cat, "default");
                    }
                    SharedPreferences.Editor ed = preferences.edit();
                    ed.putFloat("notificationchannelversion", 18);
                    ed.commit();
                }
            }
            /* for api 26+ return appropriate channel */
            SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // The preference maps a base channel id to its latest recreation, for example the
            // default_bell.wav id to that id plus _v_ and a number. An existing channel is reused
            // as is, without comparing its settings.
            String soundNameForKey = getChannelId(1, sound);
            final NotificationChannel currentChannel = nm.getNotificationChannel(preferences.getString(soundNameForKey, soundNameForKey));
            String channelId = currentChannel != null
                    ? currentChannel.getId()
                    : getOrCreateChannel(context, nm, 1, sound).getId();
            builder = NotificationBuilderFactory.create(context, channelId);
        }
        else
        {
            /* api < 26 use old method */
            builder = new Notification.Builder(context);
            // Before Android 8, sound is set on the notification itself. The default sound joins
            // the defaults mask, a named sound is set as a content URI, and any non-empty sound
            // raises priority to high. A null or empty sound leaves only vibration and lights.
            int soundDefault = 0;

            if (sound != null && !sound.isEmpty())
            {
                if (sound.compareTo("default") == 0)
                {
                    // The default sound joins the vibration and lights defaults set below.
                    soundDefault = Notification.DEFAULT_SOUND;
                }
                else
                {
                    builder.setSound(getSoundUri(1, context, sound));
                }

                builder.setPriority(Notification.PRIORITY_HIGH);
            }

            builder.setDefaults(soundDefault | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS);
        }

        // Big text style lets long text expand, and the same text is also used as the collapsed
        // content and as the ticker.
        android.app.Notification.BigTextStyle bigTextStyle = new Notification.BigTextStyle();

        applyIcons(context, builder);

        if (title != null)
        {
            bigTextStyle.setBigContentTitle(title);
            builder.setContentTitle(title);
        }

        bigTextStyle.bigText(text);
        builder.setContentText(text);
        if (intent != null) builder.setContentIntent(intent);
        if (badge > 0)
        {
            builder.setNumber(badge);
        }
        builder.setStyle(bigTextStyle);
        builder.setAutoCancel(true);
        builder.setTicker(text);
        builder.setShowWhen(true);
        // getActiveNotifications needs API 23, which matches the version checks in the cancel
        // methods.
        if (Build.VERSION.SDK_INT >= 23)
        {
            Bundle bundle = new Bundle();
            if (data != null && !data.isEmpty())
            {
                bundle.putString("data", data);
            }
            if (base != null)
            {
                bundle.putString("base", base);
            }
            builder.setExtras(bundle);

            try
            {
                StatusBarNotification[] notifications = nm.getActiveNotifications();
                // Cancels the first length minus 48 entries the system returns, so at most 48
                // remain before this one is posted; with 50 active, indices 0 and 1 are cancelled.
                // Failures are ignored, so trimming never blocks the new notification.
                for (int i = 0; i < notifications.length - 48; i++)
                {
                    nm.cancel(notifications[i].getTag(), notifications[i].getId());
                }
            }
            catch (Exception ex)
            {

            }
        }

        nm.notify(notificationId, builder.build());

        try
        {
            PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
            // A partial wake lock with a 5000 ms timeout keeps the CPU running briefly after
            // posting and then releases itself. Any failure here is ignored.
            PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "MyApp::MyWakelockTag");
            wl.acquire(5000);
        } catch (Exception ex) {}
    }

    /**
     * Cancels each notification whose data extra is a JSON object holding appname, when the native
     * check accepts that value together with the notification's base extra. Data that is not valid
     * JSON is skipped.
     */
    public static void cancelNotificationsWithCheck(Context context, String appname)
    {
        if (context == null || Build.VERSION.SDK_INT < 23)
        {
            return;
        }
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : nm.getActiveNotifications())
        {
            Bundle bundle = notification.getNotification().extras;
            String data = bundle.getString("data");
            String base = bundle.getString("base", "");
            if (data == null)
            {
                continue;
            }
            try
            {
                JSONObject object = new JSONObject(data);
                if (object.has(appname) && NativeCheckNotification(object.getString(appname), base))
                {
                    nm.cancel(notification.getId());
                }
            }
            catch (JSONException e) {}
        }
    }

    /**
     * Same walk as cancelNotificationsWithCheck, but the value under appname must equal key
     * exactly.
     */
    public static void cancelNotifications(Context context, String appname, String key)
    {
        if (context == null || Build.VERSION.SDK_INT < 23)
        {
            return;
        }
        NotificationManager nm = (NotificationManager)
                context.getSystemService(Context.NOTIFICATION_SERVICE);
        for (StatusBarNotification notification : nm.getActiveNotifications())
        {
            String data = notification.getNotification().extras.getString("data");
            if (data == null)
            {
                continue;
            }
            try
            {
                JSONObject object = new JSONObject(data);
                if (object.has(appname) && object.getString(appname).equals(key))
                {
                    nm.cancel(notification.getId());
                }
            }
            catch (JSONException e) {}
        }
    }

    /**
     * Returns null when the notification was scheduled, shown or handed over, and also when it was
     * skipped because text or base is empty. Otherwise it returns the localized message of the
     * exception that stopped it. startsFrom is carried as the data extra.
     */
    public static String addLocalNotification(Context context, String text, String title, String startsFrom, String base, long startsFromMillisecond, long repeatPeriodMillisecond, String sound, int badge)
    {
        if (context == null)
        {
            return null;
        }
        try
        {
            if (text == null || text.isEmpty())
            {
                return null; /* nothing to notify */
            }
            if (base == null || base.isEmpty())
            {
                return null;
            }
            Random r = new Random(System.currentTimeMillis());
            // nextFloat is below 1, so the result is a positive int starting from 1.
            int notificationId = (int) (r.nextFloat() * Integer.MAX_VALUE) + 1;
            Calendar cal = Calendar.getInstance();
            long currentMillisecond = cal.getTimeInMillis();
            SharedPreferences storage = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
            // lastid counts every call and gives each alarm its own PendingIntent request code; a
            // stored value of 4 gives code 5. cancelLocalNotifications walks codes 0 up to this
            // value.
            int oldid = storage.getInt("lastid", 0);
            SharedPreferences.Editor editor = storage.edit();
            int autoincrement = oldid + 1;
            editor.putInt("lastid", autoincrement);
            editor.commit();
            // Only a start time strictly after now schedules an alarm. A start time equal to now
            // or in the past is shown or dispatched immediately.
            if (startsFromMillisecond > currentMillisecond)
            {
                Intent intent = new Intent(context, BaseReceiver.class);
                intent.putExtra("text", text);
                intent.putExtra("base", base);
                if (startsFrom != null && !startsFrom.isEmpty())
                {
                    intent.putExtra("data", startsFrom);
                }
                if (title != null && !title.isEmpty())
                {
                    intent.putExtra("title", title);
                }
                intent.putExtra("sound", sound);
                intent.putExtra("badge", badge);
                // The explicit package keeps the broadcast inside this app. FLAG_IMMUTABLE exists
                // from API 23 on, so older versions pass no flags.
                intent.setPackage(context.getPackageName());
                int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                        ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                        : 0;
                final PendingIntent pendingIntent = PendingIntent.getBroadcast(context, autoincrement,
                        intent, flag);
                AlarmManager am = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                // The repeat value is multiplied by 1000 before setRepeating, so 60 gives an
                // interval of 60000 ms, and zero or less sets a single alarm.
                // startsFromMillisecond is treated as wall-clock time, and RTC_WAKEUP wakes the
                // device when it fires.
                if (repeatPeriodMillisecond > 0)
                {
                    am.setRepeating(AlarmManager.RTC_WAKEUP, startsFromMillisecond, repeatPeriodMillisecond * 1000, pendingIntent);
                }
                else
                {
                    am.set(AlarmManager.RTC_WAKEUP, startsFromMillisecond, pendingIntent);
                }
            }
            else
            {
                // In the foreground, the native side receives the notification directly, marked as
                // foreground and not pushed, and no system notification is shown.
                if (App.sActivity.inForeground)
                {
                    NativeProcessNotification(base, text, title, startsFrom, true, false);
                }
                else
                {
                    /* time is now or in past */
                    Intent intent = new Intent(context, App.class);
                    intent.setFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
                    /* will highlight intent by setting specific fields */
                    intent.putExtra("local", true);
                    intent.putExtra("text", text);
                    intent.putExtra("base", base);
                    if (startsFrom != null && !startsFrom.isEmpty())
                    {
                        intent.putExtra("data", startsFrom);
                    }
                    if (title != null && !title.isEmpty())
                    {
                        intent.putExtra("title", title);
                    }
                    intent.putExtra("sound", sound);
                    intent.putExtra("badge", badge);
                    int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                            ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                            : 0;
                    PendingIntent pi = PendingIntent.getActivity(context, autoincrement, intent, flag);
                    PushNotificationService.showNotification(context, text, title, sound, badge, base, pi, notificationId, startsFrom);
                }
            }
        }
        catch (Exception e)
        {
            return e.getLocalizedMessage();
        }
        return null;
    }

    /**
     * PendingIntent matching ignores extras, so one bare intent to BaseReceiver matches every
     * alarm scheduled under request codes 0 to lastid. Each one is removed from AlarmManager and
     * then cancelled itself. lastid is removed first, so the next local notification starts again
     * at code 1.
     */
    public static void cancelLocalNotifications(Context context)
    {
        if (context == null)
        {
            return;
        }
        SharedPreferences storage = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        int oldid = storage.getInt("lastid", 0);
        SharedPreferences.Editor editor = storage.edit();
        editor.remove("lastid");
        editor.commit();
        AlarmManager am = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        Intent intent = new Intent(context, BaseReceiver.class);
        intent.setPackage(context.getPackageName());
        for (int i = 0; i <= oldid; i++)
        {
            int flag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                    ? PendingIntent.FLAG_IMMUTABLE | PendingIntent.FLAG_UPDATE_CURRENT
                    : 0;
            PendingIntent pi = PendingIntent.getBroadcast(context, i, intent, flag);
            am.cancel(pi);
            pi.cancel();
        }
    }

    /**
     * Forwards a notification intent to native storage only when it has non-empty text and a local
     * extra. The alarm broadcast built in addLocalNotification carries no local extra.
     */
    public static void storeIntentNotification(Intent intent)
    {
        if (intent == null)
        {
            return;
        }

        Bundle bundle = intent.getExtras();
        if (bundle != null && !bundle.isEmpty())
        {
            String text = bundle.getString("text");
            if (text == null || text.isEmpty())
            {
                return;
            }
            String title = bundle.getString("title", "");
            String base = bundle.getString("base", "");
            String data = bundle.getString("data", "");
            // islocal is false when local is absent or false. An absent key returns just below, so
            // an intent with local set to false still reaches native storage as a non-local
            // notification.
            boolean islocal = bundle.get("local") != null
                    && bundle.getBoolean("local");
            if (bundle.get("local") == null)
            {
                /* data didn't come from notification, ignore */
                return;
            }
            NativeStoreNotification(base, text, title, data, islocal);
        }
    }

    public static void applyIcons(Context context, Notification.Builder builder)
    {
        // Drawables are looked up by name at run time. No large icon is set when pushlargeicon is
        // missing, and the small icon falls back to the compiled R.drawable.pushsmallicon.
        int id = context.getResources().getIdentifier("pushlargeicon", "drawable", context.getPackageName());
        if (id != 0)
        {
            Bitmap bm = BitmapFactory.decodeResource(context.getResources(), id);
            builder.setLargeIcon(bm);
        }
        id = context.getResources().getIdentifier("pushsmallicon", "drawable", context.getPackageName());
        if (id != 0)
        {
            builder.setSmallIcon(id);
        }
        else
        {
            builder.setSmallIcon(R.drawable.pushsmallicon);
        }
    }

    /**
     * Indexes 0 to 3 select the ECS notification sound, notification vibration, video sound and
     * video vibration flags. Any other index writes nothing but still commits.
     */
    public static void setECSSetting(int index, boolean soundOrVibro)
    {
        SharedPreferences.Editor ed = App.sActivity.getApplicationContext()
                .getSharedPreferences("notifications", Context.MODE_PRIVATE).edit();
        switch (index)
        {
            case 0:
                ed.putBoolean("ecsntfsound", soundOrVibro);
                break;
            case 1:
                ed.putBoolean("ecsntfvibro", soundOrVibro);
                break;
            case 2:
                ed.putBoolean("ecsvideosound", soundOrVibro);
                break;
            case 3:
                ed.putBoolean("ecsvideovibro", soundOrVibro);
                break;
        }
        ed.commit();
    }

    /*
     * Category 2 is ECS messages, category 3 is ECS calls,
     * any other category uses the requested sound
     */
    public static Uri getSoundUri(int category, Context context, String sound)
    {
        // Sounds are served under the package name plus .soundasset content authority. ECS
        // categories ignore the sound argument and use fixed files.
        if (category == 2)
        {
            return Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/newMessage.wav.mp3");
        }
        else if (category == 3)
        {
            return Uri.parse("content://" + context.getPackageName() + ".soundasset/platform_sounds/ringin.wav.mp3");
        }
        else
        {
            // Null means silent and yields no URI, and default maps to the system notification
            // sound. Any other value names a file under sounds/, such as bell.wav.
            if (sound == null)
            {
                return null;
            }
            if (sound.compareTo("default") == 0)
            {
                return RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
            }
            return Uri.parse("content://" + context.getPackageName() + ".soundasset/sounds/" + sound);
        }
    }

    /**
     * Returns the existing channel when its settings match. Otherwise it creates a channel, and a
     * recreation gets a new id that is recorded in preferences so later lookups find it.
     */
    public static NotificationChannel getOrCreateChannel(Context context, NotificationManager nm, int category, String sound)
    {
        String channelId;
        String name;

        SharedPreferences preferences = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        channelId = getChannelId(category, sound);
        // Replaces the base id with the id of its latest recreation, if one was stored.
        channelId = preferences.getString(channelId, channelId);

        NotificationChannel existingChannel = nm.getNotificationChannel(channelId);

        // Defaults used when no channel exists yet: the localized default name, and no sound,
        // attributes or vibration.
        String nameExisting = context.getString(R.string.categorydefaultname);

        Uri siteSoundExisting = null;

        AudioAttributes aaExisting = null;

        long[] vibrationPatternExisting = null;

        if (existingChannel != null)
        {
            nameExisting = existingChannel.getName().toString();
            siteSoundExisting = existingChannel.getSound();
            aaExisting = existingChannel.getAudioAttributes();
            vibrationPatternExisting = existingChannel.getVibrationPattern();
        }

        Uri soundNewChannel = getSoundUri(category, context, sound);

        // Attributes are built only when there is a sound, so a silent channel compares equal to
        // an existing channel that has null attributes.
        AudioAttributes aaNewChannel = soundNewChannel != null
                ? new AudioAttributes.Builder()
                .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                .build()
                : null;

        long[] vibrationPatternNewChannel;

        // Category 1 keeps the existing name and vibration, so only a sound or attribute change
        // recreates it. Category 2 keeps the vibration and is recreated only when the localized
        // message name differs. Category 3 forces a fixed pattern of alternating 500 ms pauses and
        // 1000 ms vibrations, five times.
        if (category == 2)
        {
            name = context.getString(R.string.categorymessagename);
            vibrationPatternNewChannel = vibrationPatternExisting;
        }
        else if (category == 3)
        {
            name = context.getString(R.string.categoryringtonename);
            vibrationPatternNewChannel = new long[]{500, 1000, 500, 1000, 500, 1000, 500, 1000, 500, 1000};
        }
        else
        {
            name = nameExisting;
            vibrationPatternNewChannel = vibrationPatternExisting;
        }

        if (existingChannel != null)
        {
            boolean nameChanged = !Objects.equals(nameExisting, name);
            // Categories 2 and 3 skip the sound and attribute comparison, while the vibration
            // pattern is compared for every category.
            boolean isChanged = ((category != 2 && category != 3)
                    ? nameChanged | !Objects.equals(siteSoundExisting, soundNewChannel) | !Objects.equals(aaExisting, aaNewChannel)
                    : nameChanged)
                    | !Arrays.equals(vibrationPatternExisting, vibrationPatternNewChannel);
            if (!isChanged)
            {
                return existingChannel;
            }

            /* recreate channel, cannot modify existing */
            nm.deleteNotificationChannel(channelId);
            String soundNameForKey = getChannelId(category, sound);
            Random r = new Random(System.currentTimeMillis());
            // The new id is the base id plus _v_ and a random positive number, for example the
            // ecscalls id plus _v_12345. It is stored under the base id so that later preference
            // lookups resolve to it.
            channelId = soundNameForKey + "_v_" + ((int) (r.nextFloat() * Integer.MAX_VALUE) + 1);
            SharedPreferences.Editor ed = preferences.edit();
            ed.putString(soundNameForKey, channelId);
            ed.apply();
        }

        // When no channel existed, the id from preferences is reused unchanged, so a stored
        // versioned id is created again under the same id.
        NotificationChannel chan = PushNotificationService.createChannel(channelId,
            name, soundNewChannel, aaNewChannel, vibrationPatternNewChannel);

        nm.createNotificationChannel(chan);

        return chan;
    }

    /**
     * Builds the base channel id from a shared prefix. Categories 2 and 3 ignore the sound. For
     * category 1, a null sound gives the prefix plus silent, default gives the prefix plus
     * default, and bell.wav gives the prefix plus default_bell.wav.
     */
    public static String getChannelId(int category, String sound)
    {
        String name = "1c_mobile_channel_";

        String category_name;

        switch (category)
        {
            case 1:
                category_name = "Default";
                break;

            case 2:
                category_name = "EcsMessages";
                break;

            case 3:
                category_name = "EcsCalls";
                break;

            default:
                // Any category other than 1 to 3 ends here, and throw null raises a
                // NullPointerException.
                throw null;
        }

        String channelId = name + category_name.toLowerCase();

        if (category == 2 || category == 3)
        {
            return channelId;
        }

        if (sound == null)
        {
            return name + "silent";
        }

        if (sound.compareTo("default") == 0)
        {
            return channelId;
        }

        return channelId + "_" + sound;
    }

    /**
     * JNI entry points. NativeStoreNotification receives tapped notifications from
     * storeIntentNotification, NativeProcessNotification receives local ones raised while in the
     * foreground, and NativeCheckNotification decides each cancellation in
     * cancelNotificationsWithCheck.
     */
    public static native void NativeStoreNotification(String base,
            String text, String title, String data, boolean islocal);

    public static native void NativeProcessNotification(String base,
            String text, String title, String data, boolean foreground, boolean pushed);

    public static native boolean NativeCheckNotification(String key, String base);

    public static native void NativeFake();

    public static NotificationChannel createChannel(String id, String name, Uri soundToUseInNewChannel, AudioAttributes aa, long[] vibrationPattern)
    {
        NotificationChannel res = ChannelSupport.newChannel(id, name);
        // With a sound but no attributes, notification-usage attributes are supplied here. A null
        // sound gives a silent channel.
        if (aa == null && soundToUseInNewChannel != null)
        {
            aa = new AudioAttributes.Builder()
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION)
                    .build();
        }
        res.setSound(soundToUseInNewChannel, aa);
        // Without a pattern, the channel's vibration setting is left as the channel was created.
        if (vibrationPattern != null)
        {
            res.setVibrationPattern(vibrationPattern);
        }
        ChannelSupport.applyDefaults(res);
        return res;
    }
}
