/*
 * Drives PushNotificationReceiver as a started Robolectric service fed intents shaped like
 * Firebase message and token events. Each test then reads what the shadow NotificationManager
 * holds and what the engine log records. The App activity is only created in setup, which makes it
 * the inactive case; the first test starts and resumes it to check the active case. Further tests
 * cover channel choice from the data payload, notification defaults below Android O, text and
 * title fallbacks, push-token storage, and the Utils rating and services checks.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.EngineLog;
import com.google.firebase.messaging.FirebaseMessagingService;

import java.util.List;
import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PushNotificationReceiverTest
{
    private Application context;
    /**
     * Only created, not started, in startApp.
     */
    private ActivityController<App> app;

    @Before
    public void startApp()
    {
        context = RuntimeEnvironment.getApplication();
        app = Robolectric.buildActivity(App.class).create();
    }

    private Intent message(String... keysAndValues)
    {
        // Every message carries the same message id and sender; the tests vary only the pairs they
        // add.
        Intent intent = new Intent("com.google.firebase.MESSAGING_EVENT").putExtra("google.message_id", "m1").putExtra("from", "sender");
        // Pairs are key then value, and an odd count reads past the end of the array.
        for (int i = 0; i < keysAndValues.length; i += 2)
            intent.putExtra(keysAndValues[i], keysAndValues[i + 1]);
        return intent;
    }

    private void deliver(Intent intent)
    {
        // Each call creates a new service and runs onStartCommand once with this intent (flags 0,
        // start id 1).
        Robolectric.buildService(PushNotificationReceiver.class, intent).create().startCommand(0, 1);
    }

    private List<Notification> posted()
    {
        return shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications();
    }

    private Notification postedWithText(String text)
    {
        for (Notification notification : posted())
            if (text.equals(notification.extras.getString(Notification.EXTRA_TEXT)))
                return notification;
        // Throws instead of returning null, so a missing notification fails the test and names the
        // text.
        throw new AssertionError("not posted: " + text);
    }

    private static void install(String packageName)
    {
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        // Once a package is installed in the shadow package manager, getPackageInfo finds it; the
        // stubbed Play services check and the store lookup depend on that.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
    }

    /** A push message is posted while App is inactive and handed to the engine while active. */
    @Test
    public void postsPushMessageWhileAppInactive()
    {
        EngineLog engine = new EngineLog();
        deliver(message("text", "Hi", "title", "News", "base", "b1", "data", "d1", "badge", "3", "sound", "default"));

        assertEquals(1, posted().size());
        Notification notification = posted().get(0);
        // A message with the default sound and no conversation or conference data is expected on
        // the default channel.
        assertEquals("1c_mobile_channel_default", notification.getChannelId());
        assertEquals("Hi", notification.extras.getString(Notification.EXTRA_TEXT));
        assertEquals("News", notification.extras.getString(Notification.EXTRA_TITLE));
        // The badge value "3" is expected to become the notification number.
        assertEquals(3, notification.number);
        Intent open = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(App.class.getName(), open.getComponent().getClassName());
        // Even while the message is posted, the engine also gets it, with closed=true.
        assertTrue(engine.text().contains("PushProcessNotification base=b1 text=Hi title=News data=d1 is1C=false closed=true"));

        app.start().resume();
        deliver(message("text", "Again", "base", "b1"));
        // Once App is resumed the second message is not posted, so the count stays at 1.
        assertEquals(1, posted().size());
        // The title is expected to fall back to "Mobile", with empty data and closed=false.
        assertTrue(engine.text().contains("text=Again title=Mobile data= is1C=false closed=false"));
    }

    @Test
    public void eventTypeChoosesTheChannel()
    {
        // Both payloads use 40-character ids. The third message has a one-character id and no
        // sound, and it is expected on the silent channel.
        String conversation = "{\"conversationId\":\"0123456789012345678901234567890123456789\"}";
        String conference = "{\"conferenceId\":\"0123456789012345678901234567890123456789\"}";
        deliver(message("text", "m", "data", conversation, "sound", "default"));
        deliver(message("text", "c", "data", conference, "sound", "default"));
        deliver(message("text", "s", "data", "{\"conversationId\":\"1\"}"));

        assertEquals("1c_mobile_channel_ecsmessages", postedWithText("m").getChannelId());
        assertEquals("1c_mobile_channel_ecscalls", postedWithText("c").getChannelId());
        assertEquals("1c_mobile_channel_silent", postedWithText("s").getChannelId());
        // Conversation and call events carry the message to App even when the engine took it.
        Intent open = shadowOf(postedWithText("m").contentIntent).getSavedIntent();
        assertEquals(conversation, open.getStringExtra("data"));
        // The tap intent is expected to carry the original data with local set to false.
        assertFalse(open.getBooleanExtra("local", true));
    }

    /** Below Android O the default sound joins the lights, and vibration where the ECS switch allows it. */
    @Test
    public void defaultSoundBelowO()
    {
        // Turns off vibration for conversation messages only, so "plain" below keeps
        // DEFAULT_VIBRATE and "m" loses it.
        context.getSharedPreferences("notifications", 0).edit().putBoolean("ecsntfvibro", false).commit();
        int sdk = Build.VERSION.SDK_INT;
        // Makes the code under test see API 25; the finally block restores the real value even if
        // a delivery throws.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", Build.VERSION_CODES.N_MR1);
        try
        {
            deliver(message("text", "plain", "sound", "default"));
            deliver(message("text", "m", "data", "{\"conversationId\":\"0123456789012345678901234567890123456789\"}", "sound", "default"));
        }
        finally
        {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE | Notification.DEFAULT_LIGHTS, postedWithText("plain").defaults);
        assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_LIGHTS, postedWithText("m").defaults);
    }

    @Test
    public void textRules()
    {
        // A message without text is expected to post nothing.
        deliver(message("title", "no text"));
        assertTrue(posted().isEmpty());

        // localText names a string resource whose value replaces the text, and
        // gcm.notification.title replaces the title.
        deliver(message("text", "plain", "localText", "categorymessagename", "gcm.notification.title", "Override"));
        Notification notification = postedWithText(context.getString(com.e1c.mobile.R.string.categorymessagename));
        assertEquals("Override", notification.extras.getString(Notification.EXTRA_TITLE));

        // When the named resource does not exist, the text is expected to come from
        // gcm.notification.body instead.
        deliver(message("text", "plain", "localText", "nosuchstring", "gcm.notification.body", "Body"));
        postedWithText("Body");
    }

    /** The push token is stored when it arrives and fetched and cached on request. */
    @Test
    public void pushToken() throws Exception
    {
        assertFalse(DevicePushTokenGetter.hasPushToken(context));
        // A new-token event stores its token under "googledevicepushtoken" in the "notifications"
        // preferences.
        deliver(new Intent(FirebaseMessagingService.ACTION_NEW_TOKEN).putExtra("token", "t-1"));
        assertEquals("t-1", context.getSharedPreferences("notifications", 0).getString("googledevicepushtoken", null));

        AtomicReference<String> token = new AtomicReference<>();
        // getPushToken runs on a separate thread, and join makes the result visible before the
        // assertions.
        Thread worker = new Thread(() -> token.set(DevicePushTokenGetter.getPushToken(context)));
        worker.start();
        worker.join();

        // "t-1" does not match 48 lowercase hex digits, so this token is a newly fetched one, and
        // it replaces the stored value.
        assertTrue(token.get().matches("[0-9a-f]{48}"));
        assertEquals(token.get(), context.getSharedPreferences("notifications", 0).getString("googledevicepushtoken", null));
        assertTrue(DevicePushTokenGetter.hasPushToken(context));
    }

    /** The review flow is launched on the activity where the store is; the services check answers. */
    @Test
    public void rateAppAndServicesCheck()
    {
        App activity = app.get();
        Utils.showInputAppRate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        // With no store package installed, no review screen is expected, and checkServices is
        // expected to be false.
        assertNull(shadowOf(activity).getNextStartedActivity());
        assertFalse(Utils.checkServices(activity));

        install("com.android.vending");
        install("com.google.android.gms");
        Utils.showInputAppRate(activity);
        shadowOf(Looper.getMainLooper()).idle();
        Intent review = shadowOf(activity).getNextStartedActivity();
        // With both packages installed, the review opens the store details page for
        // com.e1c.mobile.
        assertEquals(Uri.parse("market://details?id=com.e1c.mobile"), review.getData());
        assertTrue(Utils.checkServices(activity));
    }
}
