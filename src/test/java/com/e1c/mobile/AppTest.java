/*
 * Starts App under Robolectric in four ways: from the package's launch intent, with notification
 * extras, with a new intent while it runs, and with the engine library marked as failed. The
 * engine's native calls are checked through the text an EngineLog records. restoreEngine clears
 * E1cApplication.libraryError after each test because the field is static. Without that, a failure
 * set in one test would make App show the error dialog in the tests after it.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.widget.Button;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class AppTest
{
    @After
    public void restoreEngine()
    {
        E1cApplication.libraryError = null;
    }

    /** The README's start command: App as the launcher starts it. */
    @Test
    public void startsFromLauncher() throws Exception
    {
        EngineLog engine = new EngineLog();
        Application application = RuntimeEnvironment.getApplication();
        Intent launch = application.getPackageManager().getLaunchIntentForPackage(application.getPackageName());
        // The launcher class comes from the manifest's launch intent, so this test fails if App is
        // no longer the activity the launcher starts.
        Class<?> launcher = Class.forName(launch.getComponent().getClassName());

        // setup runs create, start and resume, and onCreate returns only after StartupTask has
        // done its steps and notified its lock.
        App app = (App) Robolectric.buildActivity(launcher.asSubclass(App.class), launch).setup().get();

        assertTrue(application instanceof E1cApplication);
        assertTrue(app.isActive());
        assertNotNull(UIThread.executor);
        assertTrue(Starter.initialized);
        // The log must show NativeAppInit with null and no NativeStoreNotification, since the
        // launch intent carries no notification extras.
        assertTrue(engine.text().contains("NativeAppInit null"));
        assertFalse(engine.text().contains("NativeStoreNotification"));
    }

    @Test
    public void handsTheLaunchNotificationToTheEngine()
    {
        EngineLog engine = new EngineLog();
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), App.class)
                .putExtra("text", "Hello").putExtra("title", "T").putExtra("base", "b1")
                .putExtra("data", "d").putExtra("local", true);

        Robolectric.buildActivity(App.class, intent).setup();

        assertTrue(engine.text().contains("NativeStoreNotification base=b1 text=Hello title=T data=d local=true"));
    }

    /** A notification tapped while App runs reaches App through onNewIntent (SINGLE_TOP). */
    @Test
    public void handsATappedNotificationToTheRunningApp()
    {
        Application application = RuntimeEnvironment.getApplication();
        // pause leaves App running but out of the foreground, the state in which a tapped
        // notification arrives through onNewIntent.
        ActivityController<App> running = Robolectric.buildActivity(App.class).setup().pause();
        PushNotificationService.addLocalNotification(application, "Milk", "Shop", "d", "b1", 0, 0, "default", 0);
        Notification posted = shadowOf(application.getSystemService(NotificationManager.class)).getAllNotifications().get(0);
        EngineLog engine = new EngineLog();

        // Delivers the intent saved in the notification's PendingIntent as a new intent.
        // onNewIntent hands it to PushNotificationService and makes it App's current intent, which
        // the last assertion checks.
        running.newIntent(shadowOf(posted.contentIntent).getSavedIntent());

        assertTrue(engine.text().contains("NativeStoreNotification base=b1 text=Milk title=Shop data=d local=true"));
        assertEquals("Milk", running.get().getIntent().getStringExtra("text"));
    }

    @Test
    public void showsErrorDialogWithoutEngineAndExitFinishes()
    {
        E1cApplication.libraryError = new UnsatisfiedLinkError("no engine");

        App app = Robolectric.buildActivity(App.class).setup().get();

        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertEquals(app.getString(com.nwp.mobile_wms.R.string.err_libs), shadowOf(dialog).getMessage().toString());
        Button exit = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        assertEquals(app.getString(R.string.exit), exit.getText().toString());
        exit.performClick();
        // The main looper is idled so that any work the click posted has run before isFinishing is
        // checked.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(app.isFinishing());
    }
}
