/*
 * Stores or clears a bound service's instance on its owner, with kind choosing the owner type: 0
 * for LocationTools, 1 for AudioTrackImpl, any other value for MultimediaToolsImpl.
 */
package com.e1c.mobile;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

public final class ServiceConnectionImpl implements ServiceConnection {
    public final int kind;
    public final ServiceOwner target;

    public ServiceConnectionImpl(ServiceOwner target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onServiceConnected(ComponentName componentName, IBinder iBinder) {
        // The target and the binder must match kind, or the casts throw ClassCastException.
        switch (this.kind) {
            case 0:
                ((LocationTools)this.target).locationService = ((LocationBinder)iBinder).service;
                return;
            case 1:
                ((AudioTrackImpl)this.target).audioService = ((AudioServiceBinder)iBinder).service;
                return;
            default:
                ((MultimediaToolsImpl)this.target).audioService = ((AudioServiceBinder)iBinder).service;
                return;
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName componentName) {
        // On disconnect the same field is set back to null, so owners must check it before use.
        switch (this.kind) {
            case 0:
                ((LocationTools)this.target).locationService = null;
                return;
            case 1:
                ((AudioTrackImpl)this.target).audioService = null;
                return;
            default:
                ((MultimediaToolsImpl)this.target).audioService = null;
        }
    }
}
