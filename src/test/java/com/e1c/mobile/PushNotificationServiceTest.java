/*
 * Exercises PushNotificationService under Robolectric: local notifications posted now or scheduled
 * through AlarmManager, cancelling by a key in the JSON data, the cap on active notifications,
 * stored ECS settings, and how channel IDs are built and channels replaced. Each test starts from
 * the Robolectric application with an App activity created but not started. A test that needs App
 * in front starts and resumes it. Posted notifications are read through the shadow
 * NotificationManager, and calls into the engine through EngineLog.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationServiceTest
{
    private Application context;
    private NotificationManager nm;
    private ActivityController<App> app;

    @Before
    public void startApp()
    {
        context = RuntimeEnvironment.getApplication();
        nm = context.getSystemService(NotificationManager.class);
        // Only create runs here, so App is not yet in front; addsLocalNotificationNow relies on
        // this to get a posted notification before it resumes the activity.
        app = Robolectric.buildActivity(App.class).create();
    }

    private List<Notification> posted()
    {
        return shadowOf(nm).getAllNotifications();
    }

    /** A notification due now is posted while App is in the background, handed to the engine in front. */
    @Test
    public void addsLocalNotificationNow()
    {
        EngineLog engine = new EngineLog();
        long now = System.currentTimeMillis();

        // A due time of now with interval 0 posts the notification at once instead of scheduling
        // it; the final 2 ends up as Notification.number.
        assertNull(PushNotificationService.addLocalNotification(context, "Milk", "Shop", "{\"app\":\"k\"}", "base1", now, 0, "default", 2));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        // The same ID that getChannelId(1, "default") gives in channelIds.
        assertEquals("1c_mobile_channel_default", notification.getChannelId());
        assertEquals("Milk", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("Shop", notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals("{\"app\":\"k\"}", notification.extras.getString("data"));
        assertEquals("base1", notification.extras.getString("base"));
        assertEquals(2, notification.number);
        assertEquals(App.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());

        // With App started and resumed, the second notification goes to the engine instead: the
        // posted count stays at one, and the log line records foreground=true and pushed=false.
        app.start().resume();
        PushNotificationService.addLocalNotification(context, "Eggs", "Shop", null, "base1", now, 0, "default", 0);
        assertEquals(1, posted().size());
        assertTrue(engine.text().contains("NativeProcessNotification base=base1 text=Eggs title=Shop data=null foreground=true pushed=false"));
    }

    @Test
    public void scheduledNotificationIsShownWhenItsAlarmFires() throws Exception
    {
        // Due a minute ahead, so both notifications are scheduled as alarms and nothing is posted
        // yet.
        long later = System.currentTimeMillis() + 60_000;
        ShadowAlarmManager alarms = shadowOf(context.getSystemService(AlarmManager.class));

        PushNotificationService.addLocalNotification(context, "Call", "Mum", null, "base1", later, 0, null, 0);
        // The interval is in seconds: 60 here becomes a repeating alarm of 60_000 ms, while 0
        // gives a one-off alarm.
        PushNotificationService.addLocalNotification(context, "Water", "Plants", null, "base1", later, 60, "default", 0);

        List<ShadowAlarmManager.ScheduledAlarm> scheduled = alarms.getScheduledAlarms();
        assertEquals(2, scheduled.size());
        assertEquals(0, scheduled.get(0).getIntervalMs());
        assertEquals(60_000, scheduled.get(1).getIntervalMs());
        assertTrue(posted().isEmpty());

        // Firing the first alarm's PendingIntent and idling the main looper posts the Call
        // notification; its null sound picks the silent channel, and its content intent carries
        // local=true.
        scheduled.get(0).operation.send();
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        assertEquals("Call", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("1c_mobile_channel_silent", notification.getChannelId());
        assertTrue(shadowOf(notification.contentIntent).getSavedIntent().getBooleanExtra("local", false));

        // Both alarms go, the repeating one included.
        PushNotificationService.cancelLocalNotifications(context);
        assertTrue(alarms.getScheduledAlarms().isEmpty());
    }

    private void post(int id, String base, String data)
    {
        // Shows notification id with text "t" plus the id and the given base and data.
        PushNotificationService.showNotification(context, "t" + id, "title", "default", 0, base, null, id, data);
    }

    private List<Integer> activeIds()
    {
        List<Integer> ids = new ArrayList<>();
        for (StatusBarNotification active : nm.getActiveNotifications())
            ids.add(active.getId());
        return ids;
    }

    @Test
    public void cancelsByDataKeyPlainAndChecked()
    {
        post(1, "b1", "{\"app\":\"k1\"}");
        post(2, "b1", "{\"app\":\"k2\"}");
        post(3, "b1", "{\"app\":\"b1\"}");
        post(4, "b1", "not json");
        post(5, "b1", null);

        // Only id 1, whose data has app equal to k1, is cancelled; the non-JSON and null data are
        // left alone.
        PushNotificationService.cancelNotifications(context, "app", "k1");
        assertEquals(List.of(2, 3, 4, 5), activeIds());

        // Only id 3 goes, the one whose app value b1 equals its own base; id 2's k2 does not
        // match, and ids 4 and 5 have no usable value.
        PushNotificationService.cancelNotificationsWithCheck(context, "app");
        assertEquals(List.of(2, 4, 5), activeIds());
    }

    /** Below Android O the default sound joins the vibration and lights defaults. */
    @Test
    public void defaultSoundBelowO()
    {
        int sdk = Build.VERSION.SDK_INT;
        // SDK_INT is faked as N_MR1 for this one post and restored in finally, so later tests see
        // the real level.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try
        {
            post(1, "b1", null);
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, posted().get(0).defaults);
    }

    @Test
    public void keepsAtMost49ActiveNotifications()
    {
        // Sixty posts with distinct ids leave 49 active, and the newest, 60, is among them.
        for (int id = 1; id <= 60; id++)
            post(id, "b", null);

        List<Integer> ids = activeIds();
        assertEquals(49, ids.size());
        assertTrue(ids.contains(60));
    }

    @Test
    public void storesEcsSettingsAndIgnoresEmptyText()
    {
        // Setting indexes 0 through 3 to false writes all four keys below into the "notifications"
        // preferences; reading them with a default of true shows each was stored as false.
        for (int index = 0; index < 4; index++)
            PushNotificationService.setECSSetting(index, false);
        SharedPreferences prefs = context.getSharedPreferences("notifications", Context.MODE_PRIVATE);
        for (String key : new String[]{"ecsntfsound", "ecsntfvibro", "ecsvideosound", "ecsvideovibro"})
            assertFalse(prefs.getBoolean(key, true));

        // An empty text or an empty base returns null and posts nothing.
        assertNull(PushNotificationService.addLocalNotification(context, "", "t", null, "b", 0, 0, "default", 0));
        assertNull(PushNotificationService.addLocalNotification(context, "x", "t", null, "", 0, 0, "default", 0));
        assertTrue(posted().isEmpty());
    }

    @Test
    public void channelIds()
    {
        // Category 1 with no sound is silent, the name "default" has its own channel, and other
        // sound names are appended to the ID; categories 2 and 3 ignore the sound.
        assertEquals("1c_mobile_channel_silent", PushNotificationService.getChannelId(1, null));
        assertEquals("1c_mobile_channel_default", PushNotificationService.getChannelId(1, "default"));
        assertEquals("1c_mobile_channel_default_Bell.mp3", PushNotificationService.getChannelId(1, "Bell.mp3"));
        assertEquals("1c_mobile_channel_ecsmessages", PushNotificationService.getChannelId(2, "Bell.mp3"));
        assertEquals("1c_mobile_channel_ecscalls", PushNotificationService.getChannelId(3, null));
        try
        {
            // Category 4 has no channel and fails with NullPointerException; the AssertionError is
            // not caught, so reaching it fails the test.
            PushNotificationService.getChannelId(4, "default");
            throw new AssertionError("category 4 has no channel");
        }
        catch (NullPointerException expected) {}
    }

    @Test
    public void recreatesChannelWhoseSoundChanged()
    {
        // A channel already under the default ID but with another sound; an Android channel's
        // sound cannot be changed once created, so the service has to replace it.
        NotificationChannel stale = new NotificationChannel("1c_mobile_channel_default", "Old", NotificationManager.IMPORTANCE_HIGH);
        stale.setSound(Uri.parse("content://elsewhere/sound"), null);
        nm.createNotificationChannel(stale);

        NotificationChannel channel = PushNotificationService.getOrCreateChannel(context, nm, 1, "default");

        // The replacement gets an ID with a _v_ suffix and keeps the old name, and the stale
        // channel is deleted; asking again returns that same replacement instead of making
        // another.
        assertTrue(channel.getId().startsWith("1c_mobile_channel_default_v_"));
        assertEquals("Old", channel.getName().toString());
        assertNull(nm.getNotificationChannel("1c_mobile_channel_default"));
        assertNotNull(nm.getNotificationChannel(channel.getId()));
        assertEquals(channel.getId(), PushNotificationService.getOrCreateChannel(context, nm, 1, "default").getId());

        // Category 3 takes its name from the categoryringtonename string and gets a ten-element
        // vibration pattern.
        NotificationChannel calls = PushNotificationService.getOrCreateChannel(context, nm, 3, null);
        assertEquals(context.getString(R.string.categoryringtonename), calls.getName().toString());
        assertEquals(10, calls.getVibrationPattern().length);
    }
}
