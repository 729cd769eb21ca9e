/*
 * Stand-in for Google Play services' geofencing client, a host service these machines lack. The
 * "service" is the monitored map, shared by every client of the process. As the real service, it
 * refuses without the fine location permission (1004) and past 100 geofences (1001).
 */
package com.google.android.gms.location;

import android.Manifest;
import android.app.PendingIntent;
import android.content.Context;
import android.content.pm.PackageManager;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class GeofencingClient {
    public static final Map<String, Geofence> monitored = new LinkedHashMap<>();
    private final Context context;

    GeofencingClient(Context context) {
        this.context = context;
    }

    public Task<Void> addGeofences(GeofencingRequest request, PendingIntent pendingIntent) {
        if (context.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED)
            return Tasks.forException(new ApiException(new Status(1004)));
        synchronized (monitored) {
            if (monitored.size() + request.getGeofences().size() > 100)
                return Tasks.forException(new ApiException(new Status(1001)));
            for (Geofence geofence : request.getGeofences())
                monitored.put(geofence.getRequestId(), geofence);
        }
        return Tasks.forResult(null);
    }

    public Task<Void> removeGeofences(List<String> requestIds) {
        synchronized (monitored) {
            monitored.keySet().removeAll(requestIds);
        }
        return Tasks.forResult(null);
    }
}
