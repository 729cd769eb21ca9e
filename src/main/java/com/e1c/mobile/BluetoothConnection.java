package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * The device's Bluetooth adapter and the search that BluetoothDiscovery starts: each device found
 * and the end of the search reach the engine for the handle that started it.
 */
public final class BluetoothConnection
{
    public static BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();

    public static boolean discoveryRunning;

    public static final BroadcastReceiver discoveryReceiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (BluetoothDevice.ACTION_FOUND.equals(intent.getAction()))
            {
                BluetoothDevice device = intent.getParcelableExtra(BluetoothDevice.EXTRA_DEVICE);
                NativeOnDeviceFound(BluetoothDiscovery.discoveryHandle, device.getName(), device.getAddress());
            }
            else if (BluetoothAdapter.ACTION_DISCOVERY_FINISHED.equals(intent.getAction()))
            {
                discoveryRunning = false;
                App.sActivity.unregisterReceiver(this);
                NativeOnDiscoveryFinished(BluetoothDiscovery.discoveryHandle);
            }
        }
    };

    public static native void NativeOnDeviceFound(long handle, String name, String address);

    public static native void NativeOnDiscoveryFinished(long handle);
}
