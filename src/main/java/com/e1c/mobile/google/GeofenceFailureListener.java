/*
 * Reports a failed geofence task to native code by calling GeofenceTools.NativeOnOperationFinished
 * with false, while a completed task triggers nothing at all.
 */
package com.e1c.mobile.google;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.OnFailureListener;
import com.google.android.gms.tasks.Task;

public final class GeofenceFailureListener implements OnFailureListener, OnCompleteListener<Void>
{
	@Override
	public void onComplete(Task<Void> task)
	{

	}

	@Override
	public void onFailure(Exception ex)
	{
		GeofenceTools.NativeOnOperationFinished(GeofenceTools.nativeHandle, false);
	}
}
