package com.e1c.mobile.google;

import K0.f;

import L0.j_2;

import M0.s_2;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import java.util.ArrayList;
import java.util.Map;

/**
 * Re-registers every geofence stored in geofences.dat after the device boots, because geofence
 * registrations do not survive a reboot.
 */
public class BootCompleteReceiver extends N.a_2 {
    @Override
    public final void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (action != null && "android.intent.action.BOOT_COMPLETED".equals(action)) {
                // Any nonzero result from this check skips re-registration, and storage is not
                // read at all.
                if (J0.d_2.d.b(context, J0.e_2.a) != 0) return;
                ArrayList regions = new ArrayList<>();
                SharedPreferences preferences = context.getSharedPreferences("geofences.dat", 0);
                for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
                    // An entry that fails to decode comes back null and is dropped, so one bad
                    // entry does not stop the rest.
                    GeofenceTools.SimpleGeofence region = GeofenceTools.decodeGeofence(preferences.getString(entry.getKey(), null));
                    if (region != null) {
                        c1.a_2 builder = new c1.a_2();
                        String geofenceId = region.getGeofenceID();
                        s_2.f(geofenceId, "Request ID can't be set to null");
                        builder.a = geofenceId;
                        builder.b(region.getLatitude(), region.getLongitude(), region.getRadius());
                        builder.c = -1L;
                        builder.b = 3;
                        regions.add(builder.a());
                    }
                }
                // With no decodable entries, no client is created and nothing is sent.
                if (regions.size() > 0) {
                    // Reading this ensures c1.c is initialised before the client is built
                    int locationServicesState = c1.c.a;
                    f client = new Y0.c(context, null, Y0.a_2.i, K0.b_2.a, K0.e_2.b);
                    ArrayList list = new ArrayList<>();
                    if (!regions.isEmpty()) {
                        for (Y0.f geofence : (ArrayList<Y0.f>) regions) {
                            if (geofence != null) {
                                s_2.a("Geofence must be created using Geofence.Builder.", geofence instanceof Y0.f);
                                list.add(geofence);
                            }
                        }
                    }
                    s_2.a("No geofence has been added to this request.", !list.isEmpty());
                    PendingIntent pendingIntent = GeofenceTools.createPendingIntent(context);
                    c1.b_2 request = new c1.b_2(list, 1, "", client.b);
                    j_2 builder = new j_2();
                    builder.d = new l0.e_2(request, pendingIntent);
                    builder.b = true;
                    builder.c = 2424;
                    // The returned task is not observed here, so a failed re-registration goes
                    // unreported.
                    client.b(1, builder.a());
                }
            }
        }
    }
}
