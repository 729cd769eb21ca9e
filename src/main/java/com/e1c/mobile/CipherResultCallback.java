/*
 * Receives the verification outcome of a decryption request and finishes it. On success it
 * decrypts the data with a cipher and hands off to Biometrics.completeDecryption; otherwise it
 * reports the status through Biometrics.reportDecryptionResult.
 */
package com.e1c.mobile;

import java.security.KeyStore;

import javax.crypto.Cipher;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;

public final class CipherResultCallback implements BiometricCallback {
    public final long requestId;
    public final Cipher cipher;
    public final KeyStore keyStore;
    public final String keyAlias;
    public final byte[] iv;
    public final byte[] data;

    public CipherResultCallback(long requestId, Cipher cipher, KeyStore keyStore, String keyAlias, byte[] iv, byte[] data) {
        this.requestId = requestId;
        this.cipher = cipher;
        this.keyStore = keyStore;
        this.keyAlias = keyAlias;
        this.iv = iv;
        this.data = data;
    }

    @Override
    public final void onResult(int result, String errorMessage) {
        int status;
        String message;
        switch (result) {
            case 0:
                try {
                    Cipher cipher = this.cipher;
                    // If the verification step supplied no cipher, an AES/CBC/PKCS7Padding decrypt
                    // cipher is built from the keystore key under keyAlias, read with no password,
                    // together with the stored iv.
                    if (cipher == null) {
                        SecretKey key = (SecretKey)this.keyStore.getKey(this.keyAlias, null);
                        cipher = Cipher.getInstance("AES/CBC/PKCS7Padding");
                        cipher.init(Cipher.DECRYPT_MODE, key, new IvParameterSpec(this.iv));
                    }
                    Biometrics.completeDecryption(cipher, this.data, requestId);
                    return;
                } catch (Exception err) {
                    status = 2;
                    message = err.getLocalizedMessage();
                    Biometrics.reportDecryptionResult(status, message, requestId);
                    return;
                }
            // Cancel reports 1 with no message and error 2 passes the caller's text; any other
            // result reports nothing.
            case 1:
                status = result;
                message = null;
                Biometrics.reportDecryptionResult(status, message, requestId);
                return;
            case 2:
            status = result;
                message = errorMessage;
                Biometrics.reportDecryptionResult(status, message, requestId);
                return;
        }
    }
}
