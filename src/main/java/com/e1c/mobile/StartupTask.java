/*
 * Startup work run once for the app. It creates the shared UI executor if there is none, runs
 * native initialisation and stores any notification from the launch intent. It then marks Starter
 * as initialised and tries two advertising manager classes by reflection. Last it wakes one thread
 * waiting on the given lock, which must be waiting on that same object.
 */
package com.e1c.mobile;

import android.app.Activity;

import java.lang.reflect.Method;
import java.util.concurrent.ScheduledThreadPoolExecutor;

public final class StartupTask implements Runnable
{
    public final App app;

    public final Object lock;

    public StartupTask(App app, Object lock)
    {
        this.app  = app;
        this.lock = lock;
    }

    @Override public final void run()
    {
        // The executor, with 15 core threads, is created only when none exists yet.
        if (UIThread.executor == null)
            UIThread.executor = new ScheduledThreadPoolExecutor(15);

        // the value is unused; the read only makes sure Starter is initialized
        String starterTag = Starter.tag;
        // Native initialisation comes before storing the intent notification and before Starter is
        // marked initialised.
        App.NativeAppInit(null);
        PushNotificationService.storeIntentNotification(this.app.getIntent());
        Starter.setInitialized(true);

        boolean advertisingInitialized = false;
        try
        {
            Class<?> clazz = Class.forName("com.e1c.mobile.ads.google.AdvertisingManagerImpl");
            Method method = clazz.getDeclaredMethod("initialize", Activity.class);
            // initialize is invoked as a static method, so the receiver is ignored. A missing
            // class, a missing method or any other Throwable leaves the flag false.
            advertisingInitialized = (boolean) method.invoke(clazz, App.sActivity);
        }
        catch (Throwable e) {}

        // The second class is tried only if the first one failed or returned false.
        if (!advertisingInitialized)
        {
            try
            {
                Class<?> clazz = Class.forName("com.e1c.mobile.ads.huawei.AdvertisingManagerImpl");
                Method method = clazz.getDeclaredMethod("initialize", Activity.class);
                advertisingInitialized = (boolean) method.invoke(clazz, App.sActivity);
            }
            catch (Throwable e) {}
        }

        if (advertisingInitialized)
        {
            boolean enabled = Utils.enabled;
        }

        synchronized (lock)
        {
            // notify wakes a single waiter; the lock must be held, hence the synchronized block.
            lock.notify();
        }
    }
}
