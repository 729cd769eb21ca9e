/*
 * Finishes geofence add and remove requests made through GeofenceTools. On success it updates the
 * host's monitoredRegions list, mirrors that change in the host's SharedPreferences keyed by
 * geofence identifier, and reports true to native code. On failure it clears lastRegion and
 * reports false. Operation 0 stores host.lastRegion, and any other value removes each region in
 * host.removedRegions. The listener reads those host fields only when it fires, so they must
 * describe the operation still in flight.
 */
package com.e1c.mobile.google;

import android.content.SharedPreferences;
import android.util.Base64;

import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.OnSuccessListener;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.ObjectOutputStream;

public final class GeofenceOperationListener implements OnSuccessListener<Object>, OnFailureListener
{
	public final GeofenceTools host;

	// 0 - region added, 1 - add failed, any other value - regions removed
	public final int operation;

	public GeofenceOperationListener(GeofenceTools host, int operation)
	{
		this.operation = operation;

		this.host = host;
	}

	@Override
	public void onFailure(Exception ex)
	{
		// The pending region is dropped so that a later success for another operation cannot store
		// it.
		host.lastRegion = null;
		GeofenceTools.NativeOnOperationFinished(GeofenceTools.nativeHandle, false);
	}

	@Override
	public void onSuccess(Object obj)
	{
		switch (operation)
		{
			case 0:
			{
				host.monitoredRegions.add(host.lastRegion);

				SharedPreferences.Editor edit = host.preferences.edit();

				String geofenceID = host.lastRegion.getGeofenceID();
				GeofenceTools.SimpleGeofence geofence = host.lastRegion;

				// The region is stored as Java serialization encoded in Base64 text, so it can be
				// read back from preferences as a string. If an IOException occurs, null is stored
				// under its identifier instead.
				ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();

				String encoded;
				try
				{
					ObjectOutputStream objectOutputStream = new ObjectOutputStream( byteArrayOutputStream );
					objectOutputStream.writeObject( geofence );
					objectOutputStream.close();
					byte[] byteArray = byteArrayOutputStream.toByteArray();
					encoded = new String( Base64.encode( byteArray, Base64.DEFAULT ) );
				}
				catch ( IOException e )
				{
					e.printStackTrace();
					encoded = null;
				}

				edit.putString(geofenceID, encoded);

				// The synchronous commit writes the preferences before native code is told the
				// operation finished.
				edit.commit();

				GeofenceTools.NativeOnOperationFinished(GeofenceTools.nativeHandle, true);
				break;
			}

			default:
			{
				SharedPreferences.Editor edit = host.preferences.edit();

				for (GeofenceTools.SimpleGeofence geofence : host.removedRegions)
				{
					// A region listed twice (its identifier was given twice) is already gone from
					// monitoredRegions the second time, where indexOf returns -1.
					int indexOf = host.monitoredRegions.indexOf(geofence);
					// The preference entry is removed even when the region is no longer in the
					// list.
					edit.remove(geofence.getGeofenceID());
					if (indexOf >= 0)
						host.monitoredRegions.remove(indexOf);
				}

				edit.commit();
				GeofenceTools.NativeOnOperationFinished(GeofenceTools.nativeHandle, true);
				break;
			}
		}
	}
}
