/*
 * Stand-in for the maps API's fragment (Google Play services, absent here): a plain view that
 * draws the world as a rectangle, longitude across and latitude up, with a dot and the title of
 * each marker.
 */
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.fragment.app.Fragment;

import com.google.android.gms.maps.model.Marker;

public class SupportMapFragment extends Fragment {
    private final GoogleMap map = new GoogleMap();

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        map.view = new MapView(inflater.getContext(), map);
        return map.view;
    }

    public void getMapAsync(OnMapReadyCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onMapReady(map));
    }

    static final class MapView extends View {
        private final GoogleMap map;
        private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        MapView(Context context, GoogleMap map) {
            super(context);
            this.map = map;
            setBackgroundColor(Color.rgb(170, 211, 223));
        }

        @Override
        protected void onDraw(Canvas canvas) {
            paint.setTextSize(32);
            for (Marker marker : map.markers) {
                float x = (float) ((marker.getPosition().longitude + 180) / 360 * getWidth());
                // Latitude maps linearly to height here, so this map is equirectangular, unlike
                // Google Maps, which uses the Mercator projection and stretches north–south
                // spacing toward the poles.
                float y = (float) ((90 - marker.getPosition().latitude) / 180 * getHeight());
                paint.setColor(Color.RED);
                canvas.drawCircle(x, y, 12, paint);
                paint.setColor(Color.BLACK);
                canvas.drawText(String.valueOf(marker.getTitle()), x + 16, y + 10, paint);
            }
        }
    }
}
