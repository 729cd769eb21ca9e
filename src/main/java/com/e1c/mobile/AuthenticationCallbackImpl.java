/*
 * Adapts BiometricPrompt results in one of two ways, chosen by kind. Kind 0 only records an
 * error's code and message into a caller's array. Any other kind maps the outcome onto a
 * BiometricCallback result: 0 for success, 1 for cancel, 2 for error.
 */
package com.e1c.mobile;

import android.hardware.biometrics.BiometricPrompt;

public final class AuthenticationCallbackImpl extends BiometricPrompt.AuthenticationCallback {
    public final int kind;
    public final Object target;

    public AuthenticationCallbackImpl(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    private void onAuthResult(BiometricPrompt.AuthenticationResult authenticationResult) {
    }

    @Override
    public final void onAuthenticationError(int errorCode, CharSequence errString) {
        switch (this.kind) {
            case 0:
                // The target must be an array with at least two slots; success leaves it
                // unchanged.
                Object[] array = (Object[])this.target;
                array[0] = errorCode;
                array[1] = errString;
                return;
            default:
                switch (errorCode) {
                    // Both cancel codes report 1 without a message; every other error code reports
                    // 2 with the error text.
                    case 5: // CANCELED
                    case 10: // USER_CANCELED
                        ((BiometricCallback)this.target).onResult(1, null);
                        return;
                    default:
                        ((BiometricCallback)this.target).onResult(2, (String)errString);
                        return;
                }
        }
    }

    @Override
    public final void onAuthenticationSucceeded(BiometricPrompt.AuthenticationResult authenticationResult) {
        switch (this.kind) {
            case 0:
                break;
            default:
                ((BiometricCallback)this.target).onResult(0, null);
                break;
        }
    }
}
