package com.e1c.mobile;

import java.io.ByteArrayInputStream;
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
    public static KeyStore keyStore;

    public static KeyStore caStore;

    public static X509Certificate decodeCertificate(byte[] bytes, Provider provider) throws CertificateException
    {
        CertificateFactory factory = CertificateFactory.getInstance("X.509", provider);
        return (X509Certificate) factory.generateCertificate(new ByteArrayInputStream(bytes));
    }
}
