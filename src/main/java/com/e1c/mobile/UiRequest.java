package com.e1c.mobile;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;

/**
 * A request that needs the user, run on App's UI thread; its result comes back to
 * App.onActivityResult, which completes App.completionSignal. 3: enable Bluetooth.
 */
public final class UiRequest implements Runnable
{
    public final int request;

    public UiRequest(int request)
    {
        this.request = request;
    }

    @Override
    public void run()
    {
        if (request == 3)
            App.sActivity.startActivityForResult(new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE), request);
    }
}
