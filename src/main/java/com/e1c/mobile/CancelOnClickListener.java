/*
 * Dialog button handler that cancels the pending biometric operation through its signal and then
 * reports result 1, the cancel code, to the callback.
 */
package com.e1c.mobile;

import android.content.DialogInterface;
import android.os.CancellationSignal;

public final class CancelOnClickListener implements DialogInterface.OnClickListener {
    public final CancellationSignal signal;
    public final BiometricCallback callback;

    public CancelOnClickListener(CancellationSignal signal, BiometricCallback callback) {
        this.signal = signal;
        this.callback = callback;
    }

    @Override
    public final void onClick(DialogInterface dialog, int which) {
        this.signal.cancel();
        this.callback.onResult(1, null);
    }
}
