/*
 * Runs the verification step before a decryption: mode 2 uses the biometric prompt with the
 * cipher, mode 3 uses device credentials, and any other mode skips verification by reporting
 * success at once.
 */
package com.e1c.mobile;

import javax.crypto.Cipher;

public final class CryptoStarter implements Runnable {
    public final int mode;
    public final Cipher cipher;
    public final String keyName;
    public final BiometricCallback callback;

    public CryptoStarter(int mode, Cipher cipher, String keyName, CipherResultCallback callback) {
        this.mode = mode;
        this.cipher = cipher;
        this.keyName = keyName;
        this.callback = callback;
    }

    @Override
    public final void run() {
        if (this.mode == 2) {
            Biometrics.verifyWithBiometrics(this.cipher, this.keyName, this.callback);
        } else if (this.mode == 3) {
            Biometrics.verifyWithCredentials(this.keyName, this.callback);
        } else {
            // With result 0, CipherResultCallback builds its own cipher if none was given.
            this.callback.onResult(0, null);
        }
    }
}
