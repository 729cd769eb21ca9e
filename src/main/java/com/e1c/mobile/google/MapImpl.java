package com.e1c.mobile.google;

import F.i_2;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.Build;
import android.os.Bundle;
import android.util.AttributeSet;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.j_2;
import androidx.fragment.app.G_2;
import androidx.fragment.app.O_2;
import androidx.fragment.app.p_2;
import androidx.fragment.app.q_2;
import androidx.fragment.app.r_2;
import androidx.lifecycle.l_2;
import androidx.lifecycle.m_2;
import androidx.lifecycle.t_2;

import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;

import java.io.FileDescriptor;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.ArrayList;
import java.util.List;

/**
 * Hosts the map fragment and moves the fragment manager through numbered levels from its own
 * callbacks: create 1, start 4 then 5, resume 7, pause 5, stop 4.
 */
public class MapImpl extends j_2 implements d1.c, q.b_2, q.c {
    public long nativeHandle;
    public final ArrayList<LatLng> latLngs;
    public final ArrayList<f1.a_2> markerOptions;
    public i_2 map;

    public final i_2 fragmentController;
    public final t_2 lifecycleRegistry;
    public boolean created;
    public boolean resumed;
    public boolean stopped;

    public MapImpl() {
        super();
        this.fragmentController = new i_2(6, new r_2(this));
        this.lifecycleRegistry = new t_2(this);
        // Starts out stopped. onStart clears the flag and onStop sets it again.
        this.stopped = true;
      
        ((U.e_2) this.h.c).b("android:support:lifecycle", new androidx.activity.c(1, this));
        f(new q_2(this, 0));

        q_2 newIntentListener = new q_2(this, 1);
        this.p.add(newIntentListener);

        androidx.activity.d_2 contextListener = new androidx.activity.d_2(this, 1);
        b.a_2 contextHelper = this.e;
        if (contextHelper.b != null)
            contextListener.a();
        contextHelper.a.add(contextListener);

        latLngs = new ArrayList<LatLng>();
        markerOptions = new ArrayList<f1.a_2>();
    }

    @Override
    public final void dump(String prefix, FileDescriptor fd, PrintWriter writer, String[] args) {
        super.dump(prefix, fd, writer, args);
        // Set to 1 when the first argument asks for a special dump instead of the local state
        int skipLocalState = 0;
        // These first arguments skip the local state: "--autofill" from API 26, "--contentcapture"
        // from 29, "--translation" from 31, and "--dump-dumpable" or "--list-dumpables" from 33.
        // On older versions they fall through and the local state is printed.
        argsCheck: {
            if (args != null && args.length != 0) {
                String arg = args[0];
                versionCheck: {
                    // The switch matches on hashCode, and equals then confirms the exact string so
                    // that a colliding argument is not taken for one of these.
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
                    if (Build.VERSION.SDK_INT < 33) break argsCheck;
                }
                skipLocalState = 1;
            }
        }
        // Returns once skipLocalState is 1. super.dump has already run either way.
        if ((skipLocalState ^ 1) == 0)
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
        if (this.getApplication() != null) {
            l0.c loaderManager = new l0.c(this, this.d());
            loaderManager.d(innerPrefix, writer);
        }
        ((r_2) this.fragmentController.e).g.u(prefix, fd, writer, args);
    }

    private native void NativeOnFinish(long idCallback);

    public static Geocoder getGeoCoder(Activity context) {
        return Geocoder.isPresent() ? new Geocoder(context) : null;
    }

    /**
     * A null geocoder or an out-of-range coordinate throws inside the try and comes back as null.
     */
    public static Address getAddressByLocation(Geocoder geoCoder, double latitude, double longitude) {
        try {
            List<Address> addresses = geoCoder.getFromLocation(latitude, longitude, 1);
            if (addresses.size() > 0)
                return addresses.get(0);
        } catch (Exception e) {
            e.printStackTrace();
        }
        return null;
    }
    
    /**
     * Only IOException is caught here, so a null geocoder or a null locationName throws to the
     * caller.
     */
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
    public final void onActivityResult(int i1, int i2, Intent i3) {
        this.fragmentController.z();
        super.onActivityResult(i1, i2, i3);
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        this.dispatchCreate(savedInstanceState);
        // requestWindowFeature must come before setContentView. Here 1 is FEATURE_NO_TITLE and
        // 1024 is FLAG_FULLSCREEN.
        this.requestWindowFeature(1);
        getWindow().setFlags(1024, 1024);
        setContentView(2131427363);
        Bundle bundle = getIntent().getExtras();
        if (bundle != null) {
            this.nativeHandle = bundle.getLong("native");
            String titles[] = bundle.getStringArray("titles");
            double[] coords = bundle.getDoubleArray("coords");
            if (coords != null && coords.length > 0) {
                // coords holds flat latitude/longitude pairs, one pair per title. For titles
                // ["A","B"], coords must be [latA, lngA, latB, lngB]. A shorter coords array or
                // null titles throws here.
                for (int i = 0; i < titles.length; i++) {
                    int idx = i * 2;
                    LatLng latLng = new LatLng(coords[idx], coords[idx + 1]);
                    latLngs.add(latLng);
                    f1.a_2 marker = new f1.a_2();
                    marker.h = 0.5F;
                    marker.i = 1.0F;
                    marker.k = true;
                    marker.l = false;
                    marker.m = 0.0F;
                    marker.n = 0.5F;
                    marker.o = 0.0F;
                    marker.p = 1.0F;
                    marker.d = latLng;
                    marker.e = titles[i];
                    markerOptions.add(marker);
                }
            }
        }
        // onResume repeats this check, so the fragment is asked again on each create and resume
        // until map is set.
        if (map == null) {
            SupportMapFragment smf = (SupportMapFragment)fragmentManager().z(2131230832);
            smf.Q(this);
        }
    }

    /**
     * The fragment manager's view factory gets first choice. super builds the view only when it
     * returns null.
     */
    @Override
    public final View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        View v = ((r_2) this.fragmentController.e).g.f.onCreateView(parent, name, context, attrs);
        return v == null ? super.onCreateView(parent, name, context, attrs) : v;
    }

    @Override
    public final void onDestroy() {
        super.onDestroy();
        ((r_2) this.fragmentController.e).g.k();
        this.lifecycleRegistry.d(l_2.ON_DESTROY);
    }

    @Override
    public final boolean onMenuItemSelected(int featureId, MenuItem item) {
        if (super.onMenuItemSelected(featureId, item))
            return true;
        // Only feature 6 (FEATURE_CONTEXT_MENU) is passed on to the fragment manager. Other
        // unhandled features return false.
        return featureId == 6 ? ((r_2) this.fragmentController.e).g.i() : false;
    }

    @Override
    public final void onPause() {
        super.onPause();
        this.resumed = false;
        ((r_2) this.fragmentController.e).g.t(5);
        this.lifecycleRegistry.d(l_2.ON_PAUSE);
    }
    
    @Override
    public final void onPostResume() {
        super.onPostResume();
        // ON_RESUME is sent after super.onPostResume, and fragments reach level 7 here rather than
        // in onResume.
        lifecycleRegistry.d(l_2.ON_RESUME);
        G_2 g = ((r_2) fragmentController.e).g;
        g.E = false;
        g.F = false;
        g.L_3.h = false;
        g.t(7);
    }

    @Override
    public final void onRequestPermissionsResult(int i1, String[] s1, int[] i2) {
        this.fragmentController.z();
        super.onRequestPermissionsResult(i1, s1, i2);
    }

    @Override
    public final void onStart() {
        i_2 fc = this.fragmentController;
        fc.z();
        super.onStart();
        this.stopped = false;
        // The level-4 step runs only on the first start. Later starts go straight to level 5.
        if (!this.created) {
            this.created = true;
            r_2 t = (r_2) fc.e;
            G_2 g = t.g;
            g.E = false;
            g.F = false;
            g.L_3.h = false;
            g.t(4);
        }
        ((r_2) fc.e).g.x(true);
        this.lifecycleRegistry.d(l_2.ON_START);
        r_2 t = (r_2) fc.e;
        G_2 g = t.g;
        g.E = false;
        g.F = false;
        g.L_3.h = false;
        g.t(5);
    }

    @Override
    public final void onStateNotSaved() {
        this.fragmentController.z();
    }

    @Override
    public final void onStop() {
        super.onStop();
        this.stopped = true;
        while (stopAllFragments(fragmentManager()));
        // The loop above has already repeated until a pass found nothing at STARTED or above. Only
        // then are the fragments lowered to level 4 and ON_STOP sent.
        r_2 t = (r_2) this.fragmentController.e;
        G_2 g = t.g;
        g.F = true;
        g.L_3.h = true;
        g.t(4);
        this.lifecycleRegistry.d(l_2.ON_STOP);
    }

    /**
     * Same order as the other overload, with no parent view.
     */
    @Override
    public final View onCreateView(String name, Context context, AttributeSet attrs) {
        View v = ((r_2) this.fragmentController.e).g.f.onCreateView(null, name, context, attrs);
        return v == null ? super.onCreateView(name, context, attrs) : v;
    }

    public final G_2 fragmentManager() {
        return ((r_2) this.fragmentController.e).g;
    }

    /**
     * Walks every fragment, and also the child manager of any fragment that has a host. Returns
     * true if any fragment or fragment view lifecycle was at STARTED or above and g() was called
     * on it. The loop in onStop ends only when g() leaves nothing at that level.
     */
    public static boolean stopAllFragments(G_2 g) {
        boolean hasAny = false;
        for (Object item : g.c.l()) {
            p_2 f = (p_2) item;
            if (f == null) continue;
            r_2 r = f.v;
            if ((r == null ? null : r.h) != null) {
                hasAny |= stopAllFragments(f.k());
            }
            m_2 state = m_2.STARTED;
            O_2 viewLifecycleOwner = f.Q;
            if (viewLifecycleOwner != null) {
                viewLifecycleOwner.e();
                if (viewLifecycleOwner.f.c.compareTo(state) >= 0) {
                    f.Q.f.g();
                    hasAny = true;
                }
            }
            if (f.P.c.compareTo(state) >= 0) {
                f.P.g();
                hasAny = true;
            }
        }
        return hasAny;
    }

    /**
     * super.onCreate runs before ON_CREATE and before the fragments reach level 1. onCreate calls
     * this before touching the window or the map fragment.
     */
    public final void dispatchCreate(Bundle bundle) {
        super.onCreate(bundle);
        this.lifecycleRegistry.d(l_2.ON_CREATE);
        r_2 t = (r_2) this.fragmentController.e;
        G_2 g = t.g;
        g.E = false;
        g.F = false;
        g.L_3.h = false;
        g.t(1);
    }

    public final void dispatchResume() {
        i_2 fc = this.fragmentController;
        fc.z();
        super.onResume();
        this.resumed = true;
        ((r_2) fc.e).g.x(true);
    }

    /**
     * callbackID comes back to native code through NativeOnFinish. 536870912 is
     * FLAG_ACTIVITY_SINGLE_TOP, so an instance already on top is reused instead of stacked. titles
     * and coords must pair as onCreate expects.
     */
    public static void show(Activity parentActivity, long callbackID, String[] titles, double[] coords) {
        Intent intent = new Intent(parentActivity, MapImpl.class);
        Bundle bundle = new Bundle();
        bundle.putLong("native", callbackID);
        bundle.putStringArray("titles", titles);
        bundle.putDoubleArray("coords", coords);
        intent.putExtras(bundle);
        intent.addFlags(536870912);
        intent.setPackage(parentActivity.getPackageName());
        parentActivity.startActivity(intent);
    }

    @Override
	public final void finish() {
		// Native code is told before super.finish, and again on every call to finish.
		this.NativeOnFinish(nativeHandle);
        super.finish();
    }

    @Override
    public final void onResume() {
        dispatchResume();
        if (map == null) {
            SupportMapFragment smf = (SupportMapFragment)fragmentManager().z(2131230832);
            smf.Q(this);
        }
    }
}
