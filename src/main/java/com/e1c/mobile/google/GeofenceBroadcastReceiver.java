package com.e1c.mobile.google;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingEvent;

/**
 * The target of the geofences' PendingIntent: each region that the location service reports, and
 * its transition, reach the engine.
 */
public class GeofenceBroadcastReceiver extends BroadcastReceiver {
	@Override
	public void onReceive(Context context, Intent intent) {
		GeofencingEvent event = GeofencingEvent.fromIntent(intent);
		if (event == null)
			return;
		for (Geofence geofence : event.getTriggeringGeofences())
			GeofenceTools.NativeOnRegionTransition(GeofenceTools.nativeHandle, geofence.getRequestId(), event.getGeofenceTransition());
	}
}
