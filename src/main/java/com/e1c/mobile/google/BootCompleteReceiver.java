/*
 * Restores saved geofences after the device boots. On the boot-completed broadcast, and only when
 * Google Play services report success, it decodes every region stored in the geofences.dat
 * preferences, the store GeofenceTools also reads. It then registers them all in one request that
 * uses the PendingIntent from GeofenceTools.createPendingIntent.
 */
package com.e1c.mobile.google;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.google.android.gms.common.ConnectionResult;
import com.google.android.gms.common.GoogleApiAvailability;
import com.google.android.gms.location.LocationServices;

import java.util.ArrayList;
import java.util.Map;

public class BootCompleteReceiver extends BroadcastReceiver {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // Intents of any other action, or with no action, are ignored.
            if (action != null && Intent.ACTION_BOOT_COMPLETED.equals(action)) {
                // Without Play services nothing is restored and the receiver returns.
                if (GoogleApiAvailability.getInstance().isGooglePlayServicesAvailable(context) != ConnectionResult.SUCCESS) return;
                ArrayList<GeofenceTools.SimpleGeofence> regions = new ArrayList<>();
                SharedPreferences preferences = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    // An entry that fails to decode comes back null and is skipped, so one bad
                    // entry does not stop the others from being registered.
                    GeofenceTools.SimpleGeofence region = GeofenceTools.decodeGeofence(preferences.getString(entry.getKey(), null));
                    if (region != null) {
                        regions.add(region);
                    }
                }
                // An empty store sends no request at all.
                if (regions.size() > 0) {
                    PendingIntent pendingIntent = GeofenceTools.createPendingIntent(context);
                    LocationServices.getGeofencingClient(context).addGeofences(GeofenceTools.buildRequest(regions), pendingIntent);
                }
            }
        }
    }
}
