/*
 * Manages circular geofences registered with the Play services geofencing client and reports
 * results to native code. Each region is a SimpleGeofence, Java-serialized and Base64-encoded as a
 * string in the geofences.dat preferences. The constructor loads those entries into
 * monitoredRegions, and BootCompleteReceiver reads the same store. Add and remove calls are
 * asynchronous: listeners bound to the activity receive the outcome, while lastRegion and
 * removedRegions keep the regions used by the latest request.
 */
package com.e1c.mobile.google;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.location.Geofence;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingRequest;
import com.google.android.gms.location.LocationServices;
import com.google.android.gms.tasks.Task;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;

class GeofenceTools {
	/**
	 * Static and shared by all instances; each constructor overwrites it, and removeGeofences
	 * reports to whichever handle was set last.
	 */
	public static long nativeHandle = 0;
	public final Activity activity;
	public final GeofencingClient geofencingClient;
	public final SharedPreferences preferences;
	/**
	 * Created on the first add and reused for later adds.
	 */
	public PendingIntent pendingIntent;
	public SimpleGeofence lastRegion;
	/**
	 * Its size limits new additions in checkRegionsAddingPossibility.
	 */
	public final ArrayList<SimpleGeofence> monitoredRegions = new ArrayList<>();
	/**
	 * Replaced on each remove or clear call with the regions that call asked to remove.
	 */
	public ArrayList<SimpleGeofence> removedRegions;

	public GeofenceTools(Activity activity, long nativeHandle){
		this.activity = activity;
		GeofenceTools.nativeHandle = nativeHandle;
		this.geofencingClient = LocationServices.getGeofencingClient(activity);
		this.preferences = activity.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
		// Entries that fail to decode are left out of the list.
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			SimpleGeofence region = GeofenceTools.decodeGeofence(preferences.getString(entry.getKey(), null));
			if(region != null)
				this.monitoredRegions.add(region);
		}
	}

	/**
	 * Reverses the stored form: Base64 text into bytes, then one serialized SimpleGeofence read
	 * back. A null string, bad Base64, or an object of another class all end in the catch and give
	 * null.
	 */
	public static SimpleGeofence decodeGeofence(String regionString) {
		try{
			byte[] data = Base64.decode(regionString, Base64.DEFAULT);
			ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(data));
			SimpleGeofence region = (SimpleGeofence)ois.readObject();
			ois.close();
			return region;
		}
		catch(Exception e){
			e.printStackTrace();
			return null;
		}
	}

	public void addMonitoredRegion(String identifier, double dLatitude, double dLongitude, double dRadius, String dData, String dUserPresentation, String ownerID){
		// The radius narrows from double to float because the geofence builder takes a float.
		this.lastRegion = new SimpleGeofence(identifier, dLatitude, dLongitude, (float)dRadius, dData, dUserPresentation, ownerID);
		ArrayList<SimpleGeofence> list = new ArrayList<>();
		list.add(this.lastRegion);
		GeofencingRequest request = buildRequest(list);
		if(this.pendingIntent == null)
			this.pendingIntent = createPendingIntent(this.activity);

		// Only the new region is sent, so regions that are already registered are left as they
		// are.
		Task<Void> task = this.geofencingClient.addGeofences(request, this.pendingIntent);

		// The success and failure handlers run on the main thread while the activity is not
		// stopped.
		task.addOnSuccessListener(this.activity, new GeofenceOperationListener(this, 0));
		task.addOnFailureListener(this.activity, new GeofenceOperationListener(this, 1));
	}

	/**
	 * A request to watch entering and leaving each region, never expiring, with an initial
	 * trigger on entering.
	 */
	public static GeofencingRequest buildRequest(ArrayList<SimpleGeofence> regions) {
		ArrayList<Geofence> geofences = new ArrayList<>();
		for (SimpleGeofence region : regions)
			geofences.add(new Geofence.Builder()
					.setRequestId(region.getGeofenceID())
					.setCircularRegion(region.getLatitude(), region.getLongitude(), region.getRadius())
					.setExpirationDuration(Geofence.NEVER_EXPIRE)
					.setTransitionTypes(Geofence.GEOFENCE_TRANSITION_ENTER | Geofence.GEOFENCE_TRANSITION_EXIT)
					.build());
		// INITIAL_TRIGGER_ENTER makes a device that is already inside a region get an enter event
		// as soon as the region is added.
		return new GeofencingRequest.Builder()
				.setInitialTrigger(GeofencingRequest.INITIAL_TRIGGER_ENTER)
				.addGeofences(geofences)
				.build();
	}

	/**
	 * Implemented in native code; removeGeofences calls it directly with false when there is
	 * nothing to remove.
	 */
	public static native void NativeOnOperationFinished(long clientHandler, boolean success);

	public static native void NativeOnRegionTransition(long clientHandler, String identifier, int transition);

	/**
	 * The request code is always 0 and the intent is the same, so every call, including the one
	 * made from the boot receiver, returns the same PendingIntent.
	 */
	public static PendingIntent createPendingIntent(Context c) {
		Intent intent = new Intent(c, GeofenceBroadcastReceiver.class);
		int flags;
		// Mutable, so that the location service can fill in the event; from API 31 a mutability
		// flag is required. Earlier versions use FLAG_UPDATE_CURRENT alone.
		if (Build.VERSION.SDK_INT >= 31) flags = PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_MUTABLE;
		else flags = PendingIntent.FLAG_UPDATE_CURRENT;
		intent.setPackage(c.getPackageName());
		return PendingIntent.getBroadcast(c, 0, intent, flags);
	}

	/**
	 * Reads straight from preferences with identifier as the key, not from monitoredRegions. An
	 * unknown identifier gives a null string, which decodeGeofence turns into null.
	 */
	public static Object getMonitoredRegion(Context context, String identifier) {
		SharedPreferences preferences = context.getSharedPreferences("geofences.dat", Context.MODE_PRIVATE);
		return GeofenceTools.decodeGeofence(preferences.getString(identifier, null));
	}

	/**
	 * An empty list skips the client and reports failure to native code at once. Otherwise the
	 * success and failure listeners report the outcome later on the main thread.
	 */
	public final void removeGeofences(ArrayList<String> identifiersArray){
		if(identifiersArray.size() > 0){
			Task<Void> task = this.geofencingClient.removeGeofences(identifiersArray);
			task.addOnSuccessListener(this.activity, new GeofenceOperationListener(this, 2));
			task.addOnFailureListener(this.activity, new GeofenceFailureListener());
		}
		else
			NativeOnOperationFinished(nativeHandle, false);
	}

	public boolean checkRegionsAddingPossibility(int count){
		// For example, with 97 monitored regions a count of 3 passes, because 3 <= 100 - 97, while
		// a count of 4 fails.
		return count <= 100 - this.monitoredRegions.size();
	}

	/**
	 * Every monitored region whose ownerID matches is removed. If none matches, the empty list
	 * leads to an immediate failure report.
	 */
	public void clearMonitoredRegions(String ownerID){
		removedRegions = new ArrayList<>();
		ArrayList<String> identifiersArray = new ArrayList<>();
		for (SimpleGeofence region : this.monitoredRegions)
			if (region.ownerID.contentEquals(ownerID)){
				identifiersArray.add(region.getGeofenceID());
				removedRegions.add(region);
			}
		this.removeGeofences(identifiersArray);
	}

	/**
	 * Changing the fields of this class changes its serialized form, so entries stored before the
	 * change would fail in decodeGeofence and be skipped.
	 */
	public static class SimpleGeofence implements Serializable {
		public SimpleGeofence(String region_id, double latitude, double longitude,
			float radius, String region_data, String region_pres, String ownerID) {
			this.geofenceId = region_id;
			this.latitude = latitude;
			this.longitude = longitude;
			this.radius = radius;
			this.geofenceData = region_data;
			this.geofencePresentation = region_pres;
			this.ownerID = ownerID;
		}

		public final String geofenceData;
		public final String geofenceId;
		public final String geofencePresentation;
		public final double latitude;
		public final double longitude;
		public final String ownerID;
		public final float radius;

		public String getGeofenceData() {
			return this.geofenceData;
		}

		public String getGeofenceID() {
			return this.geofenceId;
		}

		public String getGeofencePresentation() {
			return this.geofencePresentation;
		}

		public double getLatitude() {
			return this.latitude;
		}

		public double getLongitude() {
			return this.longitude;
		}

		public float getRadius() {
			return this.radius;
		}
	}

	/**
	 * The array holds SimpleGeofence objects even though the type is Object[]. An owner with no
	 * regions gets an empty array.
	 */
	public Object[] getMonitoredRegions(String ownerID){
		ArrayList<SimpleGeofence> regions = new ArrayList<>();
		for (SimpleGeofence region : this.monitoredRegions) {
			if (region.ownerID.contentEquals(ownerID))
				regions.add(region);
		}
		Collections.sort(regions, new GeofenceComparator());
		SimpleGeofence[] regionsArray = new SimpleGeofence[regions.size()];
		regions.toArray(regionsArray);
		return regionsArray;
	}

	public void removeMonitoredRegion(String[] identifiers){
		removedRegions = new ArrayList<>();
		ArrayList<String> identifiersArray = new ArrayList<>();
		// Identifiers that match no monitored region are dropped. An identifier given twice is
		// added twice, along with its region.
		for (String identifier : identifiers)
			for (SimpleGeofence region : this.monitoredRegions) 
				if(identifier.contentEquals(region.getGeofenceID())){
					identifiersArray.add(identifier);
					removedRegions.add(region);
				}
		removeGeofences(identifiersArray);
	}
}
