/*
 * Exercises GeofenceTools under Robolectric against the geofencing stub, whose static monitored
 * map plays the location service. Each test starts with fine location granted, the map emptied and
 * a fresh App activity, and toolsWith adds regions one at a time. The assertions check that three
 * records agree after each change: the stub's map, the per-owner lists the tools return, and the
 * "geofences.dat" preferences keyed by region id. They also count the NativeOnOperationFinished
 * and NativeOnRegionTransition lines in the engine log.
 */
package com.e1c.mobile.google;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.os.Looper;

import com.e1c.mobile.App;
import com.e1c.mobile.EngineLog;
import com.google.android.gms.location.GeofencingClient;
import com.google.android.gms.location.GeofencingEvent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class GeofenceToolsTest
{
    /**
     * The Robolectric application; the tests use it for permissions, preferences, broadcasts and
     * the package manager.
     */
    private Application context;
    private App app;

    @Before
    public void startApp()
    {
        context = RuntimeEnvironment.getApplication();
        shadowOf(context).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        // The map is static, so regions kept from an earlier test in the same process would
        // otherwise show up in the key lists and count toward the stub's 100-geofence limit.
        GeofencingClient.monitored.clear();
        app = Robolectric.buildActivity(App.class).setup().get();
    }

    /**
     * Runs the tasks queued on the main looper, so completions and broadcasts land before the next
     * statement reads their effects.
     */
    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Casts each entry to SimpleGeofence, so an array holding any other type fails with
     * ClassCastException.
     */
    private static List<String> ids(Object[] regions)
    {
        List<String> ids = new ArrayList<>();
        for (Object region : regions)
            ids.add(((GeofenceTools.SimpleGeofence) region).getGeofenceID());
        return ids;
    }

    /**
     * Arguments come in id/owner pairs, and an odd count reads past the end of the array; for
     * ("work", "owner1", "home", "owner1"), i=0 adds work and i=2 adds home. The 5 given to the
     * constructor is the number that appears in the "NativeOnOperationFinished 5" lines.
     */
    private GeofenceTools toolsWith(String... idsAndOwners)
    {
        GeofenceTools tools = new GeofenceTools(app, 5);
        for (int i = 0; i < idsAndOwners.length; i += 2)
        {
            tools.addMonitoredRegion(idsAndOwners[i], 55.75, 37.62, 100, "data", "place", idsAndOwners[i + 1]);
            // Idling after each add lets that add complete and report before the next one starts.
            idle();
        }
        return tools;
    }

    /** Add, list by owner, read one, remove, clear by owner. */
    @Test
    public void addListRemoveAndClear()
    {
        EngineLog engine = new EngineLog();
        GeofenceTools tools = toolsWith("work", "owner1", "home", "owner1", "gym", "owner2");

        // The stub's LinkedHashMap keeps insertion order, so its keys follow the order of the
        // adds.
        assertEquals(List.of("work", "home", "gym"), new ArrayList<>(GeofencingClient.monitored.keySet()));
        // The owner's list is expected as home, work, which is not the order the regions were
        // added in.
        assertEquals(List.of("home", "work"), ids(tools.getMonitoredRegions("owner1")));
        assertEquals("owner2", ((GeofenceTools.SimpleGeofence) GeofenceTools.getMonitoredRegion(context, "gym")).ownerID);
        // Counts occurrences: three successful adds split the log into four pieces, and 4 - 1 = 3.
        // Log lines end in "\n", so String.split never drops an empty last piece.
        assertEquals(3, engine.text().split("NativeOnOperationFinished 5 true").length - 1);

        // An identifier given twice removes its region once.
        tools.removeMonitoredRegion(new String[]{"home", "home"});
        idle();
        tools.clearMonitoredRegions("owner2");
        idle();

        // Of the three regions only work is left, because home was removed and gym belonged to
        // owner2.
        assertEquals(List.of("work"), new ArrayList<>(GeofencingClient.monitored.keySet()));
        assertEquals(List.of("work"), ids(tools.getMonitoredRegions("owner1")));
        assertEquals(0, tools.getMonitoredRegions("owner2").length);
        assertNull(GeofenceTools.getMonitoredRegion(context, "home"));
        assertEquals(List.of("work"), new ArrayList<>(context.getSharedPreferences("geofences.dat", 0).getAll().keySet()));
        // Goes from 3 to 5: the removal, even with its id given twice, and the clear each add
        // exactly one success line.
        assertEquals(5, engine.text().split("NativeOnOperationFinished 5 true").length - 1);

        tools.clearMonitoredRegions("nobody");
        // Clearing an owner that has no regions is expected to report false as the last log line.
        assertTrue(engine.text().endsWith("NativeOnOperationFinished 5 false\n"));
    }

    @Test
    public void refusedAddIsReportedAndNotKept()
    {
        // Without the permission, the stub's addGeofences fails with status 1004.
        shadowOf(context).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION);
        EngineLog engine = new EngineLog();

        GeofenceTools tools = toolsWith("home", "owner1");

        assertTrue(engine.text().contains("NativeOnOperationFinished 5 false"));
        // A refused add is expected to leave nothing behind: no last region, no in-memory entry
        // and no stored entry.
        assertNull(tools.lastRegion);
        assertEquals(0, tools.monitoredRegions.size());
        assertTrue(context.getSharedPreferences("geofences.dat", 0).getAll().isEmpty());
    }

    @Test
    public void storedRegionsAndCapacity()
    {
        // Stores a for o1 and b for o2 through a first instance.
        toolsWith("a", "o1", "b", "o2");
        // A new instance reads what the first stored.
        GeofenceTools tools = new GeofenceTools(app, 6);
        assertEquals(List.of("a"), ids(tools.getMonitoredRegions("o1")));
        // With two regions stored, 2 + 98 = 100 is expected to fit and 2 + 99 = 101 not, which
        // matches the stub's limit of 100.
        assertTrue(tools.checkRegionsAddingPossibility(98));
        assertFalse(tools.checkRegionsAddingPossibility(99));
    }

    /** After boot every stored region is registered again; a bad entry is skipped. */
    @Test
    public void bootRegistersStoredRegionsAgain()
    {
        toolsWith("home", "o1", "work", "o1");
        // An entry whose value cannot be read as a stored region; the count of 2 below shows it is
        // skipped without stopping the rest.
        context.getSharedPreferences("geofences.dat", 0).edit().putString("broken", "not base64 of a region").commit();
        // Emptying the map means only the boot re-registration can fill it again.
        GeofencingClient.monitored.clear();

        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();
        // With no Play services package installed, the boot broadcast is expected to register
        // nothing.
        assertTrue(GeofencingClient.monitored.isEmpty());

        PackageInfo services = new PackageInfo();
        services.packageName = "com.google.android.gms";
        services.applicationInfo = new ApplicationInfo();
        services.applicationInfo.packageName = services.packageName;
        // Installing a package under that name makes the stubbed GoogleApiAvailability report
        // success.
        shadowOf(context.getPackageManager()).installPackage(services);
        context.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        idle();

        assertEquals(2, GeofencingClient.monitored.size());
        assertTrue(GeofencingClient.monitored.containsKey("home"));
        assertTrue(GeofencingClient.monitored.containsKey("work"));
    }

    /** A transition that the location service reports reaches the engine. */
    @Test
    public void transitionReachesTheEngine() throws Exception
    {
        GeofenceTools tools = toolsWith("home", "o1");
        EngineLog engine = new EngineLog();

        // Transition 2 is GEOFENCE_TRANSITION_EXIT in the stub; the ids extra names the triggering
        // region.
        Intent event = new Intent().putExtra(GeofencingEvent.EXTRA_TRANSITION, 2)
                .putStringArrayListExtra(GeofencingEvent.EXTRA_GEOFENCE_IDS, new ArrayList<>(List.of("home")));
        // Sending the tools' pending intent with these extras plays the location service
        // delivering an event.
        tools.pendingIntent.send(context, 0, event);
        idle();

        // The engine is expected to get the tools' number, the region id and the transition code.
        assertTrue(engine.text().contains("NativeOnRegionTransition 5 home 2"));
    }
}
