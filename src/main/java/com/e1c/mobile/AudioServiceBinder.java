/*
 * Binder that hands a bound client the AudioForegroundService it was built with.
 */
package com.e1c.mobile;

import android.os.Binder;

public final class AudioServiceBinder extends Binder
{
    public final AudioForegroundService service;

    public AudioServiceBinder(AudioForegroundService service)
    {
        this.service = service;
    }
}
