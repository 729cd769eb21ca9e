package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;

/**
 * The device's stores: its client keys and its CA certificates, where the app has them.
 */
public final class CryptoStore
{
    public static KeyStore keyStore = open("AndroidKeyStore");

    public static KeyStore caStore = open("AndroidCAStore");

    /** The platform's store of the given type, loaded; null where the platform has none. */
    private static KeyStore open(String type)
    {
        try
        {
            KeyStore store = KeyStore.getInstance(type);
            store.load(null);
            return store;
        }
        catch (GeneralSecurityException | IOException e)
        {
            return null;
        }
    }

    public static X509Certificate decodeCertificate(byte[] bytes, Provider provider) throws CertificateException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
    }
}
