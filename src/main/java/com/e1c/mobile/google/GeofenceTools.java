package com.e1c.mobile.google;

import L0.j_2;
import L0.l_2;

import M0.s_2;

import Y0.f;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Base64;

import com.google.android.gms.common.api.internal.LifecycleCallback;

import j1.o_2;
import j1.p_2;

import java.io.ByteArrayInputStream;
import java.io.ObjectInputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.Executor;

/**
 * Keeps the monitored regions in memory and sends add and remove requests to the geofencing client
 * for the activity it was built with.
 */
class GeofenceTools {
	public static long nativeHandle = 0;
	public final Activity activity;
	public final Y0.c geofencingClient;
	public final SharedPreferences preferences;
	public PendingIntent pendingIntent;
	public SimpleGeofence lastRegion;
	public final ArrayList<SimpleGeofence> monitoredRegions = new ArrayList<>();
	public ArrayList<SimpleGeofence> removedRegions;

	public GeofenceTools(Activity activity, long nativeHandle){
		this.activity = activity;
		// This is static, so building a second instance sends every later native callback to the
		// newest handle, including callbacks from older instances.
		GeofenceTools.nativeHandle = nativeHandle;
		// Reading this ensures c1.c is initialised before the client is built
		int locationServicesState = c1.c.a;
		this.geofencingClient = new Y0.c(activity, activity, Y0.a_2.i, K0.b_2.a, K0.e_2.b);
		this.preferences = activity.getSharedPreferences("geofences.dat",  0);
		// The list is filled once here. Later changes to the stored entries are not picked up
		// until a new instance is built.
		for (Map.Entry<String, ?> entry : preferences.getAll().entrySet()) {
			SimpleGeofence region = GeofenceTools.decodeGeofence(preferences.getString(entry.getKey(), null));
			if(region != null)
				this.monitoredRegions.add(region);
		}
	}

	/**
	 * Any failure gives null, including a null string, bad Base64 or stored bytes that no longer
	 * match SimpleGeofence. Callers skip null.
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
		// lastRegion is replaced on every call before registration, whether or not the request
		// later succeeds. The radius is narrowed from double to float.
		this.lastRegion = new SimpleGeofence(identifier, dLatitude, dLongitude, (float)dRadius, dData, dUserPresentation, ownerID);
		ArrayList list = new ArrayList<>();
		SimpleGeofence region = this.lastRegion;
		c1.a_2 builder = new c1.a_2();
		String geofenceId = region.getGeofenceID();
		s_2.f(geofenceId, "Request ID can't be set to null");
		builder.a = geofenceId;
		builder.b(region.getLatitude(), region.getLongitude(), region.getRadius());
		builder.c = -1L;
		builder.b = 3;
		list.add(builder.a());
		ArrayList list2 = new ArrayList<>();
		if (!list.isEmpty()){
			for (f geofence : (ArrayList<f>) list){
				if (geofence != null){
					s_2.a("Geofence must be created using Geofence.Builder.", geofence instanceof f); 
					list2.add(geofence); 
				}
			}
		}
		s_2.a("No geofence has been added to this request.", !list2.isEmpty());
		// Created once and then reused, so all additions share one PendingIntent.
		if(this.pendingIntent == null)
			this.pendingIntent = createPendingIntent(this.activity);

		PendingIntent pendingIntent = this.pendingIntent;
		K0.f client = this.geofencingClient;
		c1.b_2 request = new c1.b_2(list2, 1, "", client.b);
		j_2 builder2 = new j_2();
		builder2.d =  new l0.e_2(request, pendingIntent);
		builder2.b = true;
		builder2.c = 2424;
		p_2 task = client.b(1, builder2.a());

		// The success and failure handlers are each queued on the task. Each is also attached to
		// the activity's "TaskOnStopCallback" holder, reusing that holder when the lookup finds
		// one.
		GeofenceTaskListener successListener = new GeofenceTaskListener(this, 0);
		l_2 mainThreadExecutor = j1.j_2.a;
		j1.l_2 successCallback = new j1.l_2((Executor) mainThreadExecutor, (j1.f) successListener);
		U.f taskListeners = task.b;
		taskListeners.e(successCallback);
		L0.f successLifecycleFragment = LifecycleCallback.b(this.activity);
		o_2 successStopCallback = (o_2) successLifecycleFragment.e("TaskOnStopCallback", o_2.class);
		(successStopCallback == null ? new o_2(successLifecycleFragment) : successStopCallback).i(successCallback);
		task.o();

		GeofenceTaskListener failureListener = new GeofenceTaskListener(this, 1);
		j1.l_2 failureCallback = new j1.l_2((Executor) mainThreadExecutor, (j1.e_2) failureListener);
		taskListeners.e(failureCallback);
		L0.f failureLifecycleFragment = LifecycleCallback.b(this.activity);
		o_2 failureStopCallback = (o_2) failureLifecycleFragment.e("TaskOnStopCallback", o_2.class);
		(failureStopCallback == null ? new o_2(failureLifecycleFragment) : failureStopCallback).i(failureCallback);
		task.o();
	}

	public static native void NativeOnOperationFinished(long clientHandler, boolean success);

	public static PendingIntent createPendingIntent(Context c) {
		Intent intent = new Intent(c, GeofenceBroadcastReceiver.class);
		int m;
		// 167772160 is FLAG_UPDATE_CURRENT | FLAG_IMMUTABLE, and from API 31 a mutability flag is
		// required. Earlier versions use FLAG_UPDATE_CURRENT alone (134217728).
		if (Build.VERSION.SDK_INT >= 31) m = 167772160;
		else m = 134217728;
		intent.setPackage(c.getPackageName());
		// Every call uses request code 0 and the same explicit intent, so repeated calls resolve
		// to the same PendingIntent.
		return PendingIntent.getBroadcast(c, 0, intent, m);
	}

	/**
	 * Reads storage directly rather than the in-memory list. An unknown identifier gives null.
	 */
	public static Object getMonitoredRegion(Context context, String identifier) {
		SharedPreferences preferences = context.getSharedPreferences("geofences.dat",  0);
		return GeofenceTools.decodeGeofence(preferences.getString(identifier, null));
	}

	public final void removeGeofences(ArrayList<String> identifiersArray){
		// An empty list makes no platform call and reports failure to native code at once.
		if(identifiersArray.size() > 0){
			K0.f client = this.geofencingClient;
			j_2 builder = new j_2();
			builder.d = new Y0.b_2(identifiersArray);
			builder.b = true;
			builder.c = 2425;
			p_2 task = client.b(1, builder.a());
			final Activity activity = this.activity;

			GeofenceTaskListener successListener = new GeofenceTaskListener(this, 2);
			l_2 mainThreadExecutor = j1.j_2.a;
			j1.l_2 successCallback = new j1.l_2((Executor) mainThreadExecutor, (j1.f) successListener);
			U.f taskListeners = task.b;
			taskListeners.e(successCallback);
			L0.f successLifecycleFragment = LifecycleCallback.b(activity);
			o_2 successStopCallback = (o_2) successLifecycleFragment.e("TaskOnStopCallback", o_2.class);
			(successStopCallback == null ? new o_2(successLifecycleFragment) : successStopCallback).i(successCallback);
			task.o();

			GeofenceFailureListener failureListener = new GeofenceFailureListener();
			j1.l_2 failureCallback = new j1.l_2((Executor) mainThreadExecutor, (j1.e_2) failureListener);
			taskListeners.e(failureCallback);
			L0.f failureLifecycleFragment = LifecycleCallback.b(activity);
			o_2 failureStopCallback = (o_2) failureLifecycleFragment.e("TaskOnStopCallback", o_2.class);
			(failureStopCallback == null ? new o_2(failureLifecycleFragment) : failureStopCallback).i(failureCallback);
			task.o();
		}
		else
			NativeOnOperationFinished(nativeHandle, false);
	}

	/**
	 * Regions of all owners count toward the limit. With 97 monitored, count 3 passes and count 4
	 * fails.
	 */
	public boolean checkRegionsAddingPossibility(int count){
		return count <= 100 - this.monitoredRegions.size();
	}

	public void clearMonitoredRegions(String ownerID){
		// removedRegions is replaced on each call, while monitoredRegions itself is left unchanged
		// here.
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
	 * Stored with Java serialization and no serialVersionUID is declared. Changing this class's
	 * shape or name therefore makes existing geofences.dat entries undecodable, both here and at
	 * boot.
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
	 * Returns only the given owner's regions, ordered by GeofenceComparator. The array is empty
	 * when none match.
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

	/**
	 * A region is added once per matching identifier, so a repeated identifier gives repeated
	 * entries in both lists. When nothing matches, removeGeofences reports failure.
	 */
	public void removeMonitoredRegion(String[] identifiers){
		removedRegions = new ArrayList<>();
		ArrayList<String> identifiersArray = new ArrayList<>();
		for (String identifier : identifiers)
			for (SimpleGeofence region : this.monitoredRegions) 
				if(identifier.contentEquals(region.getGeofenceID())){
					identifiersArray.add(identifier);
					removedRegions.add(region);
				}
		removeGeofences(identifiersArray);
	}
}
