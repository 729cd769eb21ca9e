package com.e1c.mobile;

import android.app.Application;

/**
 * Loads the engine library, keeping the error when it cannot load, and installs the crash screen
 * as the default handler of uncaught exceptions.
 */
public class E1cApplication extends Application
{
    /** Why the engine library did not load, or null when it did. */
    public static Throwable libraryError;

    @Override
    public void onCreate()
    {
        super.onCreate();
        try
        {
            System.loadLibrary("engine");
        }
        catch (Throwable e)
        {
            libraryError = e;
        }
        Thread.setDefaultUncaughtExceptionHandler(new CrashReportHandler(this));
    }
}
