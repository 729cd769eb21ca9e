/*
 * Full-screen activity that shows a Google map with titled markers for native code and reports
 * back through NativeOnFinish when it finishes. It hosts fragments itself: a FragmentController
 * built over HostCallbacks receives each activity lifecycle step, and that is what drives the map
 * fragment in the layout. lifecycleRegistry and the created, resumed and stopped flags follow the
 * same steps. show packs a callback id, titles and coordinates into the intent, onCreate turns
 * them into MarkerOptions, and onMapReady places them once the map arrives asynchronously.
 */
package com.e1c.mobile.google;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;

import androidx.activity.ComponentActivity;
import androidx.core.app.ActivityCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentController;
import androidx.fragment.app.FragmentHostCallback;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleRegistry;
import androidx.loader.app.LoaderManager;

import com.e1c.mobile.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

public class MapImpl extends ComponentActivity implements OnMapReadyCallback, ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Read from the intent extra native; it stays 0 when no extras arrive, and finish passes it to
     * NativeOnFinish.
     */
    public long nativeHandle;
    /**
     * Positions in the same order as markerOptions.
     */
    public final ArrayList<LatLng> latLngs;
    public final ArrayList<MarkerOptions> markerOptions;
    /**
     * Null until onMapReady runs; while it is null, onCreate and onResume request the map.
     */
    public GoogleMap map;

    public final FragmentController fragmentController;
    /**
     * A second lifecycle, separate from the one ComponentActivity provides, that the callbacks
     * below advance by hand.
     */
    public final LifecycleRegistry lifecycleRegistry;
    /**
     * Set in the first onStart so that dispatchActivityCreated runs only once.
     */
    public boolean created;
    /**
     * True from dispatchResume until onPause; only dump reads it.
     */
    public boolean resumed;
    /**
     * Starts true, is cleared in onStart and set again in onStop; only dump reads it.
     */
    public boolean stopped;

    public MapImpl() {
        super();
        // The controller exists from construction, but its host is attached only once a context is
        // available.
        this.fragmentController = FragmentController.createController(new HostCallbacks(this));
        this.lifecycleRegistry = new LifecycleRegistry(this);
        this.stopped = true;
      
        // Saving state marks the fragments created and stops the fragment lifecycle first.
        getSavedStateRegistry().registerSavedStateProvider("android:support:lifecycle", () -> {
            while (stopAllFragments(fragmentManager()));
            this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
            // The empty Bundle is what gets saved under this key, and nothing reads it back; the
            // provider is kept for its side effects.
            return new Bundle();
        });
        // The fragment manager is attached to this host once the activity has its context.
        addOnContextAvailableListener(context -> this.fragmentController.attachHost(null));

        latLngs = new ArrayList<LatLng>();
        markerOptions = new ArrayList<MarkerOptions>();
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        // Each case below confirms the exact string, since different strings can share a hash
        // code. For example, --autofill on API 30 skips the local state, while on API 25 the local
        // state is still printed.
        super.dump(prefix, fd, writer, args);
        // Set to 1 when the first argument asks for a special dump instead of the local state
        int skipLocalState = 0;
        argsCheck: {
            if (args != null && args.length != 0) {
                String arg = args[0];
                versionCheck: {
                    switch (arg.hashCode()) {
                    case -645125871:
                        if (!arg.equals("--translation") || Build.VERSION.SDK_INT < 31) break argsCheck;
                        break versionCheck;
                    case 100470631:
                        if (!arg.equals("--dump-dumpable")) break argsCheck;
                        break;
                    case 472614934:
                        if (!arg.equals("--list-dumpables")) break argsCheck;
                        break;
                    case 1159329357:
                        if (!arg.equals("--contentcapture") || Build.VERSION.SDK_INT < 29) break argsCheck;
                        break versionCheck;
                    case 1455016274:
                        if (!arg.equals("--autofill") || Build.VERSION.SDK_INT < 26) break argsCheck;
                        break versionCheck;
                    default:
                        break argsCheck;
                    }
                    // Only the two dumpable flags reach this point, and they skip the local state
                    // from API 33 onward.
                    if (Build.VERSION.SDK_INT < 33) break argsCheck;
                }
                skipLocalState = 1;
            }
        }
        if (skipLocalState == 1)
            return;
        writer.print(prefix);
        writer.print("Local FragmentActivity ");
        writer.print(Integer.toHexString(System.identityHashCode(this)));
        writer.println(" State:");
        String innerPrefix = prefix + "  ";
        writer.print(innerPrefix);
        writer.print("mCreated=");
        writer.print(this.created);
        writer.print(" mResumed=");
        writer.print(this.resumed);
        writer.print(" mStopped=");
        writer.print(this.stopped);
        // Loaders are dumped only once the activity has an application.
        if (this.getApplication() != null) {
            LoaderManager.getInstance(this).dump(innerPrefix, fd, writer, args);
        }
        fragmentManager().dump(prefix, fd, writer, args);
    }

    private native void NativeOnFinish(long idCallback);

    public static Geocoder getGeoCoder(Activity context) {
        // Returns null when the platform has no geocoder. getLocationByAddress catches only
        // IOException, so passing it a null geocoder throws instead of returning null.
        return Geocoder.isPresent() ? new Geocoder(context) : null;
    }

    public static Address getAddressByLocation(Geocoder geoCoder, double latitude, double longitude) {
        try {
            // Asks for at most one match; an empty result or any exception gives null.
            List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0)
                return addresses.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    public static Address getLocationByAddress(Geocoder geoCoder, String locationName) {
        try {
            List<Address> addresses = geoCoder.getFromLocationName(locationName, 1);
            if (addresses.size() > 0)
                return addresses.get(0);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return null;
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Clears the saved-state flag before the result is delivered, so fragment transactions
        // made while handling it are not refused as coming after state was saved.
        this.fragmentController.noteStateNotSaved();
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        // super.onCreate and the fragment create step run first, so the controller can build the
        // map fragment when setContentView inflates the layout through the onCreateView overrides.
        this.dispatchCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView.
        this.requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.map);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.nativeHandle = bundle.getLong("native");
            String titles[] = bundle.getStringArray("titles");
            double[] coords = bundle.getDoubleArray("coords");
            // Each title takes two coords, latitude then longitude. For example, titles {A, B}
            // with coords {1, 2, 3, 4} place A at (1, 2) and B at (3, 4). Non-empty coords with
            // null titles, or with fewer than two values per title, throw.
            if (coords != null && coords.length > 0) {
                for (int i = 0; i < titles.length; i++) {
                    int idx = i * 2;
                    LatLng latLng = new LatLng(coords[idx], coords[idx + 1]);
                    latLngs.add(latLng);
                    markerOptions.add(new MarkerOptions().position(latLng).title(titles[i]));
                }
            }
        }
        if (map == null) {
            SupportMapFragment smf = (SupportMapFragment)fragmentManager().findFragmentById(R.id.map);
            // The map arrives later on the main thread through onMapReady.
            smf.getMapAsync(this);
        }
    }

    /**
     * Keeps the map once it is ready and adds the markers built in onCreate. Both onCreate and
     * onResume ask for it, so the markers go in on the first answer only.
     */
    @Override
    public final void onMapReady(GoogleMap googleMap) {
        if (this.map == googleMap)
            return;
        this.map = googleMap;
        for (MarkerOptions marker : markerOptions)
            googleMap.addMarker(marker);
    }

    @Override
    public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        // The fragment controller gets the first chance to inflate each view; when it returns
        // null, the default factory is used.
        View v = this.fragmentController.onCreateView(parent, name, context, attrs);
        return v == null ? super.onCreateView(parent, name, context, attrs) : v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        // Fragments are destroyed after the activity's own destroy step, and the local lifecycle
        // follows them.
        this.fragmentController.dispatchDestroy();
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item))
            return true;
        // Only the context menu is passed on to the fragment manager. Other unhandled features
        // return false.
        return featureId == Window.FEATURE_CONTEXT_MENU ? this.fragmentController.dispatchContextItemSelected(item) : false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.resumed = false;
        // Fragments pause before the local lifecycle does; onPostResume resumes in the reverse
        // order.
        this.fragmentController.dispatchPause();
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
    }
    
    @Override
    public final void onPostResume() {
        super.onPostResume();
        // The local lifecycle reaches RESUMED before the fragments are resumed.
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
        fragmentController.dispatchResume();
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Same as for activity results: fragment transactions made in response stay allowed.
        this.fragmentController.noteStateNotSaved();
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    @Override
    public final void onStart() {
        FragmentController fc = this.fragmentController;
        fc.noteStateNotSaved();
        super.onStart();
        this.stopped = false;
        // dispatchActivityCreated runs on the first start only, not on restarts.
        if (!this.created) {
            this.created = true;
            fc.dispatchActivityCreated();
        }
        // Queued fragment transactions run before the fragments are started.
        fc.execPendingActions();
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        fc.dispatchStart();
    }

    @Override
    public final void onStateNotSaved() {
        this.fragmentController.noteStateNotSaved();
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.stopped = true;
        while (stopAllFragments(fragmentManager()));
        this.fragmentController.dispatchStop();
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
    }

    @Override
    public final View onCreateView(String name, Context context, AttributeSet attrs) {
        View v = this.fragmentController.onCreateView(null, name, context, attrs);
        return v == null ? super.onCreateView(name, context, attrs) : v;
    }

    /**
     * Every fragment lookup in this class goes through the controller's manager.
     */
    public final FragmentManager fragmentManager() {
        return this.fragmentController.getSupportFragmentManager();
    }

    /**
     * Walks every fragment, and also the child manager of any fragment that has a host. Returns
     * true if any fragment or fragment view lifecycle was at STARTED or above and was lowered to
     * CREATED. The loop in onStop ends only when a pass leaves nothing at that level.
     */
    public static boolean stopAllFragments(FragmentManager manager) {
        boolean hasAny = false;
        for (Fragment f : manager.getFragments()) {
            if (f == null) continue;
            if (f.getHost() != null) {
                hasAny |= stopAllFragments(f.getChildFragmentManager());
            }
            // STARTED is the threshold, and RESUMED also compares at or above it.
            Lifecycle.State state = Lifecycle.State.STARTED;
            if (f.getView() != null) {
                // The casts assume both lifecycles are LifecycleRegistry instances, which
                // setCurrentState needs.
                LifecycleRegistry viewLifecycle = (LifecycleRegistry) f.getViewLifecycleOwner().getLifecycle();
                if (viewLifecycle.getCurrentState().compareTo(state) >= 0) {
                    viewLifecycle.setCurrentState(Lifecycle.State.CREATED);
                    hasAny = true;
                }
            }
            LifecycleRegistry lifecycle = (LifecycleRegistry) f.getLifecycle();
            if (lifecycle.getCurrentState().compareTo(state) >= 0) {
                lifecycle.setCurrentState(Lifecycle.State.CREATED);
                hasAny = true;
            }
        }
        return hasAny;
    }

    public final void dispatchCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        this.fragmentController.dispatchCreate();
    }

    /**
     * super.onResume runs here, but the fragments are resumed only later, in onPostResume.
     */
    public final void dispatchResume() {
        FragmentController fc = this.fragmentController;
        fc.noteStateNotSaved();
        super.onResume();
        this.resumed = true;
        fc.execPendingActions();
    }

    /**
     * callbackID comes back to native code through NativeOnFinish. With FLAG_ACTIVITY_SINGLE_TOP
     * an instance already on top is reused instead of stacked. titles and coords must pair as
     * onCreate expects.
     */
    public static void show(Activity parentActivity, long callbackID, String[] titles, double[] coords) {
        Intent intent = new Intent(parentActivity, MapImpl.class);
        Bundle bundle = new Bundle();
        // onCreate reads this under the same key, and finish passes it back through
        // NativeOnFinish.
        bundle.putLong("native", callbackID);
        bundle.putStringArray("titles", titles);
        bundle.putDoubleArray("coords", coords);
        intent.putExtras(bundle);
        intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Keeps the intent inside this application's package.
        intent.setPackage(parentActivity.getPackageName());
        parentActivity.startActivity(intent);
    }

    @Override
	public final void finish() {
		// Native code is told before the activity finishes, with the handle from the intent, or 0
		// if no extras arrived.
		this.NativeOnFinish(nativeHandle);
        super.finish();
    }

    @Override
    public final void onResume() {
        dispatchResume();
        // A resume that comes before onMapReady asks for the map again; onMapReady ignores the
        // second delivery of the same map.
        if (map == null) {
            SupportMapFragment smf = (SupportMapFragment)fragmentManager().findFragmentById(R.id.map);
            smf.getMapAsync(this);
        }
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Fragments receive the configuration after the activity does.
        this.fragmentController.dispatchConfigurationChanged(newConfig);
    }

    @Override
    protected final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Clears the saved-state flag when a reused instance gets a new intent, as is done for
        // results and permissions.
        this.fragmentController.noteStateNotSaved();
    }

    /**
     * The fragments' host: this activity, its views and its main thread.
     */
    public static final class HostCallbacks extends FragmentHostCallback<MapImpl> {
        public final MapImpl activity;

        public HostCallbacks(MapImpl activity) {
            // Fragment work is posted to the main looper, with 0 given for window animations.
            super(activity, new Handler(Looper.getMainLooper()), 0);
            this.activity = activity;
        }

        @Override
        public MapImpl onGetHost() {
            return activity;
        }

        @Override
        public View onFindViewById(int id) {
            return activity.findViewById(id);
        }

        @Override
        public boolean onHasView() {
            // peekDecorView does not create the decor view, so this stays false until the window
            // has built one.
            return activity.getWindow() != null && activity.getWindow().peekDecorView() != null;
        }
    }
}
