/* Stand-in for Google Play services' location API, a host service these machines lack. */
package com.google.android.gms.location;

import android.content.Context;

public final class LocationServices {
    public static GeofencingClient getGeofencingClient(Context context) {
        return new GeofencingClient(context);
    }
}
