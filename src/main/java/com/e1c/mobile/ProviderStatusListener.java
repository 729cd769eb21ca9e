/*
 * Forwards location provider enable and disable events to native code through LocationTools'
 * static handle, and ignores location and status updates.
 */
package com.e1c.mobile;

import android.location.Location;
import android.location.LocationListener;
import android.os.Bundle;

import java.util.List;

public final class ProviderStatusListener implements LocationListener {
    public final LocationTools locationTools;
    public final List providers;

    public ProviderStatusListener(LocationTools locationTools) {
        this.locationTools = locationTools;
        // All providers, enabled or not, as listed once at construction.
        providers = locationTools.locationManager.getProviders(false);
    }

    @Override
    public final void onLocationChanged(Location location) {
    }

    @Override
    public final void onProviderEnabled(String provider) {
        LocationTools.NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, true);
    }

    @Override
    public final void onProviderDisabled(String provider) {
        LocationTools.NativeOnProviderStatusChanged(LocationTools.nativeHandle, provider, false);
    }

    @Override
    public final void onStatusChanged(String provider, int status, Bundle extras) {
    }
}
