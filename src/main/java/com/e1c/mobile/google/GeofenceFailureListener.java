package com.e1c.mobile.google;

import j1.d_2;
import j1.e_2;
import j1.p_2;

public final class GeofenceFailureListener implements e_2, d_2
{
	@Override
	public void b(p_2 task)
	{

	}

	/**
	 * Any failure reports completion to native code with false.
	 */
	@Override
	public void l(Exception ex)
	{
		GeofenceTools.NativeOnOperationFinished(GeofenceTools.nativeHandle, false);
	}
}
