/*
 * Compares the regions' identifier strings with String.compareTo, so the order follows character
 * codes and letter case counts.
 */
package com.e1c.mobile.google;

import java.util.Comparator;

/**
 * Orders regions by identifier.
 */
public final class GeofenceComparator implements Comparator<GeofenceTools.SimpleGeofence> {
	@Override
	public int compare(GeofenceTools.SimpleGeofence a, GeofenceTools.SimpleGeofence b) {
		return a.getGeofenceID().compareTo(b.getGeofenceID());
	}
}
