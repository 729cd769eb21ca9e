/*
 * Stand-in for Google Play services' geofencing event: the location service's intent carries the
 * transition and the request ids of the monitored geofences that triggered it.
 */
package com.google.android.gms.location;

import android.content.Intent;

import java.util.ArrayList;
import java.util.List;

public final class GeofencingEvent {
    public static final String EXTRA_TRANSITION = "com.google.android.location.intent.extra.transition";
    public static final String EXTRA_GEOFENCE_IDS = "com.google.android.location.intent.extra.geofence_list";

    private final int transition;
    private final List<Geofence> triggering = new ArrayList<>();

    /**
     * Looks up triggering geofences by id in the stub's shared map, dropping ids not monitored
     * there; Play services reads the geofences from the intent itself.
     */
    GeofencingEvent(int transition, List<String> requestIds) {
        this.transition = transition;
        synchronized (GeofencingClient.monitored) {
            for (String requestId : requestIds)
                if (GeofencingClient.monitored.containsKey(requestId))
                    triggering.add(GeofencingClient.monitored.get(requestId));
        }
    }

    public static GeofencingEvent fromIntent(Intent intent) {
        if (intent == null || !intent.hasExtra(EXTRA_TRANSITION))
            return null;
        ArrayList<String> ids = intent.getStringArrayListExtra(EXTRA_GEOFENCE_IDS);
        return new GeofencingEvent(intent.getIntExtra(EXTRA_TRANSITION, -1), ids == null ? new ArrayList<>() : ids);
    }

    public int getGeofenceTransition() {
        return transition;
    }

    public List<Geofence> getTriggeringGeofences() {
        return triggering;
    }
}
