package com.e1c.mobile;

public final class HTTPConnectionImpl
{
    /**
     * The engine picks one of the offered certificates (DER): its index, -2 for none from this
     * list, or another value for no certificate at all.
     */
    public static native int NativeChooseClientCertificate(long nativeHandle, byte[][] certificates);
}
