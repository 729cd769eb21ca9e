/*
 * Drives BluetoothDiscovery.startDiscovery against Robolectric's shadow adapter and checks its
 * codes: 0 for a started search or for handle 0, 1 without an adapter or after a refused enable
 * request, and 2 while a search already runs. startApp grants the scan and connect permissions and
 * starts App, so App.sActivity exists for receivers and requests. It also resets
 * BluetoothConnection's static adapter and running flag so that no test sees another test's
 * search.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.Intent;
import android.os.Looper;

import java.util.concurrent.atomic.AtomicReference;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
public class BluetoothDiscoveryTest
{
    private App app;
    private BluetoothAdapter adapter;

    @Before
    public void startApp()
    {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        app = Robolectric.buildActivity(App.class).setup().get();
        adapter = BluetoothAdapter.getDefaultAdapter();
        BluetoothConnection.adapter = adapter;
        BluetoothConnection.discoveryRunning = false;
    }

    /**
     * Turns startDiscovery's outcome into one number: 0 when it returns, otherwise the
     * ErrorCodeException's code.
     */
    private static int errorCode(long handle)
    {
        try
        {
            BluetoothDiscovery.startDiscovery(handle);
            return 0;
        }
        catch (ErrorCodeException e)
        {
            return e.errorCode;
        }
    }

    private static void idle()
    {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** A search reports each device found and its end to the engine. */
    @Test
    public void reportsFoundDevicesAndTheEnd() throws Exception
    {
        shadowOf(adapter).setEnabled(true);
        EngineLog engine = new EngineLog();

        BluetoothDiscovery.startDiscovery(9);
        assertTrue(BluetoothConnection.discoveryRunning);
        assertTrue(adapter.isDiscovering());
        // A second start while the first search runs fails with 2.
        assertEquals(2, errorCode(9));

        BluetoothDevice device = adapter.getRemoteDevice("00:11:22:33:44:55");
        shadowOf(device).setName("Printer");
        app.sendBroadcast(new Intent(BluetoothDevice.ACTION_FOUND).putExtra(BluetoothDevice.EXTRA_DEVICE, device));
        app.sendBroadcast(new Intent(BluetoothAdapter.ACTION_DISCOVERY_FINISHED));
        // The broadcasts reach discoveryReceiver only when the main looper runs its queued work.
        idle();

        assertTrue(engine.text().contains("NativeOnDeviceFound 9 Printer 00:11:22:33:44:55"));
        assertTrue(engine.text().contains("NativeOnDiscoveryFinished 9"));
        assertFalse(BluetoothConnection.discoveryRunning);
        // The finished broadcast cleared discoveryRunning, so a new search starts again with 0.
        assertEquals(0, errorCode(9));
    }

    @Test
    public void noHandleNoAdapter()
    {
        assertEquals(0, errorCode(0));
        assertFalse(BluetoothConnection.discoveryRunning);
        BluetoothConnection.adapter = null;
        // With no adapter the code is 1, the same code that a refused enable request gives.
        assertEquals(1, errorCode(9));
    }

    /** With the adapter off the user is asked; a refusal gives 1, consent starts the search. */
    private int answerEnableRequest(boolean consent) throws Exception
    {
        AtomicReference<Integer> code = new AtomicReference<>();
        // startDiscovery waits for the user's answer, so it runs on a thread of its own while this
        // thread plays the user.
        Thread engine = new Thread(() -> code.set(errorCode(9)));
        engine.start();
        ShadowActivity.IntentForResult request = null;
        // Polls up to 500 times at 10 ms, about five seconds. Each pass idles the main looper so
        // the request posted to App's UI thread can run and start the enable activity.
        for (int i = 0; i < 500 && request == null; i++)
        {
            Thread.sleep(10);
            idle();
            request = shadowOf(app).getNextStartedActivityForResult();
        }
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, request.intent.getAction());
        // The adapter's state is set before the result is delivered, so it is in place when the
        // result completes App.completionSignal and the waiting thread resumes.
        shadowOf(adapter).setEnabled(consent);
        shadowOf(app).receiveResult(request.intent, consent ? Activity.RESULT_OK : Activity.RESULT_CANCELED, null);
        // join waits at most five seconds. If the thread is still blocked, code holds null and
        // unboxing it on return fails the test.
        engine.join(5000);
        return code.get();
    }

    @Test
    public void asksToEnableTheAdapter() throws Exception
    {
        assertEquals(1, answerEnableRequest(false));
        assertFalse(BluetoothConnection.discoveryRunning);
        // The refusal left no search running, so the consenting call starts one and returns 0.
        assertEquals(0, answerEnableRequest(true));
        assertTrue(BluetoothConnection.discoveryRunning);
    }
}
