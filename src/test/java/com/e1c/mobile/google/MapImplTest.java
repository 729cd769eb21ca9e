/*
 * Tests MapImpl in three ways. First, show starts the map screen with a request number, titles and
 * a flat coordinate array; the screen turns these into markers and reports its finish to the
 * engine with that number. Second, an empty screen's map fragment follows the activity's
 * lifecycle. Third, the static geocoder helpers are checked against ShadowGeocoder.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Looper;

import androidx.fragment.app.Fragment;
import androidx.lifecycle.Lifecycle;

import com.e1c.mobile.App;
import com.e1c.mobile.EngineLog;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.Marker;

import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowGeocoder;

@RunWith(RobolectricTestRunner.class)
public class MapImplTest
{
    /** MapImpl.show opens the map screen with one marker a title; finishing tells the engine. */
    @Test
    public void showsPlacesAndReportsItsEnd()
    {
        App app = Robolectric.buildActivity(App.class).setup().get();
        // Coordinates come in latitude/longitude pairs, so place i reads indexes 2i and 2i+1; for
        // example, Saint Petersburg at i=1 gets 59.94 and 30.31.
        MapImpl.show(app, 77, new String[]{"Moscow", "Saint Petersburg"}, new double[]{55.75, 37.62, 59.94, 30.31});
        // Captures the intent that show started, so the screen can be built from exactly what show
        // produced.
        Intent started = shadowOf(app).getNextStartedActivity();

        MapImpl screen = Robolectric.buildActivity(MapImpl.class, started).setup().get();
        // Runs queued main-looper work before the markers are read.
        shadowOf(Looper.getMainLooper()).idle();

        List<Marker> markers = screen.map.markers;
        assertEquals(2, markers.size());
        assertEquals("Moscow", markers.get(0).getTitle());
        // A delta of 0 means the coordinates must pass through unchanged.
        assertEquals(55.75, markers.get(0).getPosition().latitude, 0);
        assertEquals(37.62, markers.get(0).getPosition().longitude, 0);
        assertEquals("Saint Petersburg", markers.get(1).getTitle());
        assertEquals(59.94, markers.get(1).getPosition().latitude, 0);
        assertEquals(30.31, markers.get(1).getPosition().longitude, 0);

        // The log is made just before finish, so the check below sees only what finishing reports.
        EngineLog engine = new EngineLog();
        screen.finish();
        assertTrue(screen.isFinishing());
        assertTrue(engine.text().contains("NativeOnFinish 77"));
    }

    @Test
    public void emptyMapFollowsTheScreensLifecycle()
    {
        // Built without extras, the screen is expected to show a map with no markers.
        ActivityController<MapImpl> controller = Robolectric.buildActivity(MapImpl.class).setup();
        shadowOf(Looper.getMainLooper()).idle();
        MapImpl screen = controller.get();
        Fragment fragment = screen.fragmentManager().findFragmentById(com.e1c.mobile.R.id.map);

        assertTrue(fragment instanceof SupportMapFragment);
        assertNotNull(screen.map);
        assertEquals(0, screen.map.markers.size());
        assertEquals(Lifecycle.State.RESUMED, fragment.getLifecycle().getCurrentState());

        // Each activity step moves the fragment one state: pause gives STARTED, stop gives
        // CREATED, and start plus resume return it to RESUMED.
        controller.pause();
        assertEquals(Lifecycle.State.STARTED, fragment.getLifecycle().getCurrentState());
        controller.stop();
        assertEquals(Lifecycle.State.CREATED, fragment.getLifecycle().getCurrentState());
        controller.start().resume();
        assertEquals(Lifecycle.State.RESUMED, fragment.getLifecycle().getCurrentState());
    }

    @Test
    public void geocoderHelpers()
    {
        App app = Robolectric.buildActivity(App.class).setup().get();
        Geocoder geocoder = MapImpl.getGeoCoder(app);
        Address moscow = new Address(Locale.ROOT);
        moscow.setLocality("Moscow");
        ShadowGeocoder shadow = shadowOf(geocoder);
        // The shadow geocoder now answers every reverse lookup with this one address.
        shadow.setFromLocation(List.of(moscow));

        assertEquals("Moscow", MapImpl.getAddressByLocation(geocoder, 55.75, 37.62).getLocality());
        // A null geocoder is expected to give null rather than throw.
        assertNull(MapImpl.getAddressByLocation(null, 55.75, 37.62));

        // Makes Geocoder.isPresent() false, and getGeoCoder is then expected to return null.
        ShadowGeocoder.setIsPresent(false);
        assertNull(MapImpl.getGeoCoder(app));
    }
}
