/*
 * Builds an X509TrustManager that tries the platform's default trust first and falls back to a
 * manager over an in-memory store of supplied certificates. The constructor fills that store from
 * the two byte-array lists and, when the second list is absent, from CryptoStore.caStore. It also
 * mirrors each entry into remoteCerts when one is given. The check methods consult
 * platformTrustManager and then customTrustManager, and getAcceptedIssuers merges both issuer
 * lists.
 */
package com.e1c.mobile;

import java.io.IOException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.cert.Certificate;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.Enumeration;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

public final class TrustManagerChain implements X509TrustManager {
    /**
     * Built over the in-memory store, and only when useSystemTrust is true.
     */
    public X509TrustManager customTrustManager;
    /**
     * Default platform manager, set only when useSystemTrust is true and no second certificate
     * list is given.
     */
    public X509TrustManager platformTrustManager;
    public final boolean useSystemTrust;


    public TrustManagerChain(byte[][] trustedAnchors, byte[][] untrustedAnchors,
                             boolean useSystemTrust, KeyStore remoteCerts) 
        throws IOException, KeyStoreException, NoSuchAlgorithmException, CertificateException {
        int alias;
        X509TrustManager x509TrustManager;
        this.useSystemTrust = useSystemTrust;

        // With neither trust checking nor a store to fill, there is nothing to build and both
        // managers stay null.
        if (!useSystemTrust && remoteCerts == null) {
            return;
        }

        KeyStore customStore = KeyStore.getInstance(KeyStore.getDefaultType());
        // Loading with null input creates an empty store.
        customStore.load(null, null);

        // One counter numbers the entries of both lists; for example, two certificates in the
        // first list and one in the second become a0, a1 and a2.
        alias = 0;
        if (trustedAnchors != null) {
            for (byte[] cert : trustedAnchors) {
                X509Certificate certificate = CryptoStore.decodeCertificate(cert, customStore.getProvider());
                customStore.setCertificateEntry("a" + alias, certificate);
                if (remoteCerts != null) {
                    // Failures when copying into remoteCerts are ignored, so the in-memory store
                    // may hold entries that remoteCerts lacks.
                    try {
                        remoteCerts.setCertificateEntry("a" + alias, certificate);
                    } catch (Throwable th) {
                    }
                }
                alias++;
            }
        }
        if (untrustedAnchors != null) {
            // The second list is added exactly like the first, continuing the numbering.
            for (byte[] cert : untrustedAnchors) {
                X509Certificate certificate = CryptoStore.decodeCertificate(cert, customStore.getProvider());
                customStore.setCertificateEntry("a" + alias, certificate);
                if (remoteCerts != null) {
                    try {
                        remoteCerts.setCertificateEntry("a" + alias, certificate);
                    } catch (Throwable th) {
                    }
                }
                alias++;
            }
        } else {
            // Without a second certificate list, the platform trust manager and the CA store are used
            if (useSystemTrust) {
                TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(
                        TrustManagerFactory.getDefaultAlgorithm());
                // Initialising with a null KeyStore gives the platform's default trust.
                systemFactory.init((KeyStore) null);
                TrustManager[] trustManagers = systemFactory.getTrustManagers();
                int length = trustManagers.length;
                int i = 0;
                // Keeps the first X509TrustManager the factory returns.
                while (true) {
                    if (i >= length) {
                        break;
                    }
                    TrustManager trustManager = trustManagers[i];
                    if (!(trustManager instanceof X509TrustManager)) {
                        i++;
                    } else {
                        this.platformTrustManager = (X509TrustManager) trustManager;
                        break;
                    }
                }
            }
            // CA certificates go in under their own aliases. The in-memory store takes every one,
            // while an alias already in remoteCerts is left as it is.
            KeyStore androidCA = CryptoStore.caStore;
            if (androidCA != null) {
                try {
                    Enumeration<String> aliases = androidCA.aliases();
                    while (aliases.hasMoreElements()) {
                        String caAlias = aliases.nextElement();
                        Certificate caCertificate = CryptoStore.caStore.getCertificate(caAlias);
                        if (caCertificate != null) {
                            customStore.setCertificateEntry(caAlias, caCertificate);
                            if (remoteCerts != null && !remoteCerts.containsAlias(caAlias)) {
                                remoteCerts.setCertificateEntry(caAlias, caCertificate);
                            }
                        }
                    }
                } catch (KeyStoreException e) {
                    e.printStackTrace();
                }
            }
        }
        if (useSystemTrust) {
            TrustManagerFactory systemFactory = TrustManagerFactory.getInstance(
                    TrustManagerFactory.getDefaultAlgorithm());
            // The resulting manager trusts the certificates placed in customStore above.
            systemFactory.init(customStore);
            for (TrustManager trustManager : systemFactory.getTrustManagers()) {
                if (!(trustManager instanceof X509TrustManager)) {
                    x509TrustManager = null;
                } else {
                    x509TrustManager = (X509TrustManager) trustManager;
                }
                if (x509TrustManager != null) {
                    this.customTrustManager = x509TrustManager;
                    break;
                }
            }
        }
    }

    @Override 
    public final void checkClientTrusted(X509Certificate[] x509Cert, String type)
        throws CertificateException {
        // A rejection by the platform manager is swallowed and the custom manager decides instead;
        // a success from the platform ends the check.
        X509TrustManager platform = this.platformTrustManager;
        if (platform != null) {
            try {
                platform.checkClientTrusted(x509Cert, type);
                return;
            } catch (CertificateException th) {
            }
        }
        X509TrustManager custom = this.customTrustManager;
        if (custom != null) {
            custom.checkClientTrusted(x509Cert, type);
        }
    }

    @Override
    public final void checkServerTrusted(X509Certificate[] x509Cert, String type)
        throws CertificateException {
        // With useSystemTrust false the engine asked for no server check: the constructor builds
        // no trust manager, and every server is accepted.
        if (!this.useSystemTrust) {
            return;
        }
        // Same order as the client check, but here the custom manager's exception reaches the
        // caller.
        X509TrustManager platform = this.platformTrustManager;
        if (platform != null) {
            try {
                platform.checkServerTrusted(x509Cert, type);
                return;
            } catch (CertificateException th) {
            }
        }
        this.customTrustManager.checkServerTrusted(x509Cert, type);
    }

    @Override
    public final X509Certificate[] getAcceptedIssuers() {
        X509TrustManager custom = this.customTrustManager;
        X509TrustManager platform = this.platformTrustManager;
        // platformTrustManager is set only when useSystemTrust is true, the same case that builds
        // customTrustManager. Issuers are merged platform first; for example, 3 and 2 give 5
        // entries, with the platform's at indexes 0 to 2.
        if (platform != null) {
            X509Certificate[] platformCerts = platform.getAcceptedIssuers();
            X509Certificate[] customCerts = custom.getAcceptedIssuers();

            X509Certificate[] mergedCerts = 
                new X509Certificate[platformCerts.length + customCerts.length];
            System.arraycopy(platformCerts, 0, mergedCerts, 0, platformCerts.length);
            System.arraycopy(customCerts, 0, mergedCerts, platformCerts.length, customCerts.length);
            return mergedCerts;
        } else if (custom != null) {
            return custom.getAcceptedIssuers();
        } else {
            // Returns null when neither manager was built.
            return null;
        }
    }
}
