/* Stand-in for the maps API (Google Play services, absent here): a map is its markers. */
package com.google.android.gms.maps;

import android.view.View;

import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {
    public final List<Marker> markers = new ArrayList<>();
    View view;

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options.position, options.title);
        markers.add(marker);
        if (view != null)
            view.invalidate();
        return marker;
    }
}
