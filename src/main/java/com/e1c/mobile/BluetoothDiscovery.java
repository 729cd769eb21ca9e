/*
 * Starts a Bluetooth device search for a native adapter handle and reports failures as
 * ErrorCodeException with code 1 (no adapter, adapter off or no permission) or 2 (search already
 * running). If the adapter is off, it asks the UI thread to turn it on and blocks on the shared
 * completion signal until that request completes. It then marks the search as running, registers
 * the shared discovery receiver for found-device and finished events, and starts discovery.
 */
package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.IntentFilter;
import android.os.Build;

import compat.ReceiverCompat;

public abstract class BluetoothDiscovery
{
    public static long discoveryHandle;

    public static StreamConnection connection;

    public static void startDiscovery(long hAdapter) throws ErrorCodeException
    {
        // The handle is stored before the zero check, so a call with 0 only clears discoveryHandle
        // and starts nothing.
        discoveryHandle = hAdapter;

        if (hAdapter == 0)
            return;

        BluetoothAdapter adapter = BluetoothConnection.adapter;
        if (adapter == null) throw new ErrorCodeException("BluetoothAdapter is null", 1);

        if (BluetoothConnection.discoveryRunning)
            throw new ErrorCodeException("Search already running", 2);

        try
        {
            if (!adapter.isEnabled())
            {
                CompletionSignal sem = App.completionSignal;

                // pending is set under the lock before the request is posted, so a completion
                // signalled before awaitCompletion runs is not lost: awaitCompletion then finds
                // pending cleared and returns at once.
                synchronized (sem)
                {
                    sem.pending = true;
                }

                App.sActivity.runOnUiThread(new UiRequest(3));

                sem.awaitCompletion();
            }

            // The adapter is checked again after the wait; if it is still off, the same code 1 as
            // a missing adapter is thrown.
            if (!adapter.isEnabled()) throw new ErrorCodeException("BluetoothAdapter is null", 1);

            BluetoothConnection.discoveryRunning = true;

            // A search already under way on the adapter is cancelled so that this call starts a
            // new one.
            if (adapter.isDiscovering())
            {
                adapter.cancelDiscovery();
            }

            IntentFilter filter = new IntentFilter();
            filter.addAction(BluetoothDevice.ACTION_FOUND);
            filter.addAction(BluetoothAdapter.ACTION_DISCOVERY_FINISHED);

            if (Build.VERSION.SDK_INT >= 33)
            {
                ReceiverCompat.registerReceiver(App.sActivity, BluetoothConnection.discoveryReceiver, filter);
            }
            else
            {
                App.sActivity.registerReceiver(BluetoothConnection.discoveryReceiver, filter);
            }

            adapter.startDiscovery();
        }
        catch (SecurityException e)
        {
            // A missing permission is reported with code 1, and a later search may start again.
            BluetoothConnection.discoveryRunning = false;
            e.printStackTrace();
            throw new ErrorCodeException("Need BLUETOOTH permission", 1);
        }
    }
}
