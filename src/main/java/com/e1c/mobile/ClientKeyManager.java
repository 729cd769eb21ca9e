/*
 * Client-certificate key manager for TLS. The constructor builds a KeyStore either from the given
 * bytes, or, when no bytes are given and the native chooser is on, from a copy of CryptoStore's
 * store. It initialises the platform's default KeyManagerFactory on that store, keeps the first
 * X509KeyManager as the delegate, and collects the store's private key entries by alias. Client
 * alias choice filters those entries by key algorithm and issuer and lets native code pick one
 * through the connection's native handle. An empty pick, or no match, falls back to the delegate.
 * Server aliases, chains and private keys come from the delegate alone, and it reads the same
 * store.
 */
package com.e1c.mobile;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.Socket;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.Principal;
import java.security.PrivateKey;
import java.security.PublicKey;
import java.security.UnrecoverableKeyException;
import java.security.cert.Certificate;
import java.security.cert.CertificateEncodingException;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.List;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.X509ExtendedKeyManager;
import javax.net.ssl.X509KeyManager;

public final class ClientKeyManager extends X509ExtendedKeyManager
{
    /**
     * Null when neither bytes nor the native chooser are used, or when copying the device store
     * failed or copied nothing.
     */
    public KeyStore keyStore;

    /**
     * First X509KeyManager the factory returns; while it is null, every delegating method returns
     * null, or the superclass result for the engine methods.
     */
    public X509KeyManager defaultKeyManager;

    /**
     * Maps alias to KeyStore.PrivateKeyEntry; while it is empty, the client alias methods skip
     * filtering and native choice and go straight to the delegate.
     */
    public final Hashtable privateKeyEntries;

    /**
     * Supplies nativeHandle, which the native certificate chooser is called with.
     */
    public final HttpConnectionContext config;

    public ClientKeyManager(byte[] store, String password, boolean useNativeChooser, HttpConnectionContext config) throws IOException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException, CertificateException
    {
        KeyStore keyStore = null;
        this.config = config;
        privateKeyEntries = new Hashtable();
        // Early return: keyStore and defaultKeyManager stay null, so every key manager method
        // returns null or the superclass result.
        if (store == null && !useNativeChooser)
            return;
        else if (store != null)
        {
            try
            {
                keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
                keyStore.load(new ByteArrayInputStream(store), password == null ? null : password.toCharArray());
            }
            catch (Exception e)
            {
                // If the default store type fails to load the bytes, they are read again as
                // PKCS12; a failure there propagates out of the constructor.
                keyStore = KeyStore.getInstance("PKCS12");
                keyStore.load(new ByteArrayInputStream(store), password == null ? null : password.toCharArray());
            }
        }
        else
        {

            // Each alias of the device store is copied into a fresh, empty store of the same type,
            // and aliases already present are not overwritten. A copy with zero entries, or any
            // exception, leaves keyStore null.
            if (CryptoStore.keyStore != null)
            {
                try
                {
                    keyStore = KeyStore.getInstance(CryptoStore.keyStore.getType());
                    if (keyStore != null)
                    {
                        java.util.Enumeration<String> aliases = CryptoStore.keyStore.aliases();
                                // The same null-password protection both reads each source entry
                                // and writes it into the copy.
                                KeyStore.PasswordProtection pprotect = new KeyStore.PasswordProtection(null);
                        keyStore.load(null, null);
                        while (aliases.hasMoreElements())
                        {
                            String alias = aliases.nextElement();
                            KeyStore.Entry keyStoreEntry = CryptoStore.keyStore.getEntry(alias, pprotect);
                            if (!keyStore.containsAlias(alias))
                            {
                                keyStore.setEntry(alias, keyStoreEntry, pprotect);
                            }
                        }
                        if (keyStore.size() <= 0)
                            keyStore = null;
                    }

                }
                catch (Exception e)
                {
                    keyStore = null;
                    e.printStackTrace();
                }
            }
        }

        final String keyManagerAlgorithm = KeyManagerFactory.getDefaultAlgorithm();
        final KeyManagerFactory keyManagerFactory = KeyManagerFactory.getInstance(keyManagerAlgorithm);
        // With a store, a null password becomes "", so the factory gets an empty char array;
        // without a store, the factory gets null for both the store and the password.
        char[] pwdChars = null;
        if (keyStore != null)
        {
            if (password == null)
                password = "";
            pwdChars = password.toCharArray();
        }

        keyManagerFactory.init(keyStore, pwdChars);
        KeyManager[] kms = keyManagerFactory.getKeyManagers();
        for (KeyManager km : kms)
        {
            if (km instanceof X509KeyManager)
            {
                defaultKeyManager = (X509KeyManager) km;
                break;
            }
        }
        // If listing aliases fails, the store is kept but no entries are collected, so client
        // choice uses only the delegate.
        if (keyStore != null)
        {
            java.util.Enumeration<String> aliases;
            try
            {
                aliases = keyStore.aliases();
            }
            catch (KeyStoreException ignored)
            {
                this.keyStore = keyStore;
                return;
            }

            while (aliases.hasMoreElements())
            {
                String alias = aliases.nextElement();

                try
                {
                    // Only private key entries are collected: those of the given store bytes read
                    // with its password, the device's with no protection. Entries that fail to read
                    // are skipped.
                    if (keyStore.entryInstanceOf(alias, KeyStore.PrivateKeyEntry.class))
                    {
                        privateKeyEntries.put(alias, (KeyStore.PrivateKeyEntry) keyStore.getEntry(alias,
                                store == null ? null : new KeyStore.PasswordProtection(pwdChars)));
                    }
                }
                catch (Exception ignored)
                {
                }
            }
        }
        this.keyStore = keyStore;
    }

    /**
     * Each alias is expected in privateKeyEntries. Result: the chosen alias, "" when native
     * returns -2, or null otherwise.
     */
    public final String chooseNativeAlias(String[] aliases)
    {
        // Only the first certificate of each chain is encoded and sent; chains whose encoding
        // fails are left out of the array.
        List<byte[]> certChains = new ArrayList<>();
        for (String alias : aliases)
        {
            final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) privateKeyEntries.get(alias);
            final Certificate[] certificates = privateKeyEntry.getCertificateChain();
            try
            {
                certChains.add(certificates[0].getEncoded());
            }
            catch (final CertificateEncodingException ignored)
            {
            }
        }
        if (certChains.isEmpty())
            return null;
        final byte[][] chains = certChains.toArray(new byte[certChains.size()][]);
        // Example: with aliases {"a", "b"}, an index of 1 gives "b", -2 gives "", and -1 or 5 give
        // null.
        final int index =  HTTPConnectionImpl.NativeChooseClientCertificate(config.nativeHandle, chains);
        if (index >= 0 && index < aliases.length)
        {
            return aliases[index];
        }
        else if (index == -2)
            return "";
        return null;
    }

    public final String[] filterAliases(String keyTypes[], Principal[] issuers)
    {
        // Null or empty key types, or no collected entries, give null.
        if (keyTypes == null || keyTypes.length == 0) return null;
        if (privateKeyEntries.isEmpty())
            return null;
        try
        {
            // A null or empty issuer list turns the issuer check off, so key type alone decides.
            boolean checkIssuers = (issuers != null && issuers.length != 0);

            List<Principal> issuersList = checkIssuers ? Arrays.asList(issuers) : null;
            ArrayList<String> aliases = new ArrayList<String>();
            for (Enumeration e = privateKeyEntries.keys(); e.hasMoreElements(); )
            {
                final String alias = (String) e.nextElement();
                final KeyStore.PrivateKeyEntry privateKeyEntry = (KeyStore.PrivateKeyEntry) privateKeyEntries.get(alias);
                final Certificate[] certificates = privateKeyEntry.getCertificateChain();
                final PublicKey key = certificates[0].getPublicKey();
                final String keyAlgorithm = key.getAlgorithm();

                // The alias matches when the public key algorithm of its first certificate equals
                // a key type exactly, e.g. "RSA". With issuers given, it is added once for each
                // certificate in its chain whose issuer is in the list, so an alias can appear
                // more than once.
                for (String keyType : keyTypes)
                {
                    if (keyAlgorithm.equals(keyType))
                    {
                        if (!checkIssuers)
                        {
                            aliases.add(alias);
                            // Moves on to the next key type, not the next alias.
                            continue;
                        }
                        for (final Certificate cert : certificates)
                        {
                            if (cert instanceof X509Certificate)
                            {
                                X509Certificate xcert = (X509Certificate) cert;
                                if (issuersList.contains(xcert.getIssuerX500Principal()))
                                {
                                    aliases.add(alias);
                                }
                            }
                        }
                    }
                }
            }

            // No match, or an exception during filtering, gives null.
            if (!aliases.isEmpty())
            {
                return aliases.toArray(new String[aliases.size()]);
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return null;
    }

    public final String chooseClientAlias(String[] keyTypes, Principal[] issuers, Socket socket)
    {
        String alias = null;
        if (!privateKeyEntries.isEmpty())
        {
            final String[] filteredAliases = filterAliases(keyTypes, issuers);
            if (filteredAliases != null && filteredAliases.length > 0)
            {
                alias = chooseNativeAlias(filteredAliases);
                // A chosen alias, or null, is returned as it is; only "" (native -2) or no
                // filtered alias leads on to the delegate.
                if (alias == null || alias.length() > 0) return alias;
            }
        }

        // The private key and chain for an alias chosen here are later read from the delegate,
        // which was initialised from the same store.
        return defaultKeyManager != null ? defaultKeyManager.chooseClientAlias(keyTypes, issuers, socket) : null;
    }

    public final String chooseServerAlias(String keyType, Principal[] issuers, Socket socket)
    {
        return defaultKeyManager != null ? defaultKeyManager.chooseServerAlias(keyType, issuers, socket) : null;
    }

    public final java.security.cert.X509Certificate[] getCertificateChain(String alias)
    {
        return defaultKeyManager != null ? defaultKeyManager.getCertificateChain(alias) : null;
    }

    public final String[] getClientAliases(String keyType, Principal[] issuers)
    {
        String[] aliases = null;

        if (!privateKeyEntries.isEmpty())
        {
            // The single key type is wrapped so that the same filter serves both the plural and
            // the singular form.
            aliases = filterAliases(new String[]{keyType}, issuers);
            if (aliases != null && aliases.length > 0) return aliases;
        }
        return defaultKeyManager != null ? defaultKeyManager.getClientAliases(keyType, issuers) : null;
    }

    public final PrivateKey getPrivateKey(String alias)
    {
        return defaultKeyManager != null ? defaultKeyManager.getPrivateKey(alias) : null;
    }

    public final String[] getServerAliases(String keyType, Principal[] issuers)
    {
        return defaultKeyManager != null ? defaultKeyManager.getServerAliases(keyType, issuers) : null;
    }

    public String chooseEngineClientAlias(String[] keyType, Principal[] issuers, SSLEngine engine)
    {
        String alias = null;
        if (!privateKeyEntries.isEmpty())
        {
            final String[] filteredAliases = filterAliases(keyType, issuers);
            if (filteredAliases != null && filteredAliases.length > 0)
            {
                alias = chooseNativeAlias(filteredAliases);
                if (alias == null || alias.length() > 0) return alias;
            }
        }
        // Same choice as chooseClientAlias; the fallback uses the delegate only when it is an
        // X509ExtendedKeyManager, and otherwise the superclass.
        return defaultKeyManager != null && defaultKeyManager instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager) defaultKeyManager).chooseEngineClientAlias(keyType, issuers, engine) : super.chooseEngineClientAlias(keyType, issuers, engine);
    }

    public String chooseEngineServerAlias(String keyType, Principal[] issuers, SSLEngine engine)
    {
        return defaultKeyManager != null && defaultKeyManager instanceof X509ExtendedKeyManager ? ((X509ExtendedKeyManager) defaultKeyManager).chooseEngineServerAlias(keyType, issuers, engine) : super.chooseEngineServerAlias(keyType, issuers, engine);
    }
}
