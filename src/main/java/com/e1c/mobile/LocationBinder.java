/*
 * Binder handed to bound clients so they can reach the LocationForegroundService instance
 * directly.
 */
package com.e1c.mobile;

import android.os.Binder;

public final class LocationBinder extends Binder {
    public final LocationForegroundService service;

    public LocationBinder(LocationForegroundService service) {
        this.service = service;
    }
}
