package com.e1c.mobile;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import remote.screen.ErrorDialog;

/**
 * The launcher activity. It runs StartupTask on a thread of its own and waits until the task has
 * done its steps; without the engine library it shows ErrorDialog instead.
 */
public class App extends Activity
{
    public static App sActivity;

    /** Completed when the result of a UiRequest comes back. */
    public static final CompletionSignal completionSignal = new CompletionSignal();

    public boolean inForeground;

    public static native void NativeAppInit(String args);

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        sActivity = this;
        if (E1cApplication.libraryError != null)
        {
            new ErrorDialog(this).run();
            return;
        }
        Object lock = new Object();
        synchronized (lock)
        {
            // Started under the lock, so the task's notify cannot come before this wait.
            new Thread(new StartupTask(this, lock)).start();
            try
            {
                lock.wait();
            }
            catch (InterruptedException e) {/* do nothing */}
        }
    }

    @Override
    protected void onNewIntent(Intent intent)
    {
        super.onNewIntent(intent);
        setIntent(intent);
        PushNotificationService.storeIntentNotification(intent);
    }

    @Override
    protected void onResume()
    {
        super.onResume();
        inForeground = true;
    }

    @Override
    protected void onPause()
    {
        inForeground = false;
        super.onPause();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);
        completionSignal.signalCompletion();
    }

    public boolean isActive()
    {
        return inForeground;
    }
}
