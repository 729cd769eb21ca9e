/*
 * Starts identity verification for a request: kind 0 uses the biometric prompt without a cipher,
 * kind 1 uses device credentials, and any other kind is reported as unsupported.
 */
package com.e1c.mobile;

import android.os.Build;

public final class BiometricStarter implements Runnable {
    public final int kind;
    public final String keyName;
    public final BiometricCallback callback;
    public final long requestId;

    public BiometricStarter(int kind, String keyName, BiometricResultCallback callback, long requestId) {
        this.kind = kind;
        this.keyName = keyName;
        this.callback = callback;
        this.requestId = requestId;
    }

    @Override
    public final void run() {
        // Kind 0 on an API level below 23 also falls through to the unsupported report, which is
        // status 2 with a localized message.
        if (Build.VERSION.SDK_INT < 23 || this.kind != 0) {
            if (this.kind == 1) {
                Biometrics.verifyWithCredentials(this.keyName, this.callback);
                return;
            } else {
                Biometrics.reportVerificationResult(2, Utils.NativeLoadString("IDS_VERIFICATION_METHOD_NOT_SUPPORTED"), this.requestId);
                return;
            }
        }
        Biometrics.verifyWithBiometrics(null, this.keyName, this.callback);
    }
}
