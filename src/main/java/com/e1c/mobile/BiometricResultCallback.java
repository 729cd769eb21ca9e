/*
 * Reports a verification outcome to Biometrics.reportVerificationResult, tagged with the request
 * id given at construction.
 */
package com.e1c.mobile;

public final class BiometricResultCallback implements BiometricCallback {
    public final long requestId;

    public BiometricResultCallback(long requestId) {
        this.requestId = requestId;
    }

    @Override
    public final void onResult(int result, String message) {
        Biometrics.reportVerificationResult(result, message, this.requestId);
    }
}
