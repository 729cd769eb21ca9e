/*
 * A key store whose entries are private key entries in an insertion-ordered map, with protection
 * parameters and passwords ignored, so an entry set once reads back with no password. Registering
 * PROVIDER with Security makes KeyStore.getInstance("Memory") return a store backed by this class.
 * load and store do nothing, so each instance starts empty and nothing persists. Whole entries can
 * be added only through setEntry, because the key and certificate setters throw.
 */
package com.e1c.mobile;

import java.io.InputStream;
import java.io.OutputStream;
import java.security.Key;
import java.security.KeyStore;
import java.security.KeyStoreSpi;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Collections;
import java.util.Date;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A key store that, as the device's own, hands its private key entries out without a password:
 * what CryptoStore.keyStore holds on a device. Type "Memory", from the provider below.
 */
public final class MemoryKeyStore extends KeyStoreSpi
{
    /**
     * The double-brace initializer maps the service "KeyStore.Memory" to this class's name, which
     * the JCA instantiates by reflection, so the class needs its public no-argument constructor.
     */
    public static final Provider PROVIDER = new Provider("MemoryKeyStore", "1", "device-like key store") {{
        put("KeyStore.Memory", MemoryKeyStore.class.getName());
    }};

    /**
     * LinkedHashMap keeps aliases in insertion order, so engineAliases lists them in the order
     * they were set.
     */
    private final Map<String, KeyStore.PrivateKeyEntry> entries = new LinkedHashMap<>();

    @Override public KeyStore.Entry engineGetEntry(String alias, KeyStore.ProtectionParameter protection) { return entries.get(alias); }
    /**
     * The cast makes any entry other than a PrivateKeyEntry fail with ClassCastException, and the
     * protection argument is ignored as in engineGetEntry.
     */
    @Override public void engineSetEntry(String alias, KeyStore.Entry entry, KeyStore.ProtectionParameter protection) { entries.put(alias, (KeyStore.PrivateKeyEntry) entry); }
    @Override public Key engineGetKey(String alias, char[] password) { return entries.containsKey(alias) ? entries.get(alias).getPrivateKey() : null; }
    @Override public Certificate[] engineGetCertificateChain(String alias) { return entries.containsKey(alias) ? entries.get(alias).getCertificateChain() : null; }
    @Override public Certificate engineGetCertificate(String alias) { return entries.containsKey(alias) ? entries.get(alias).getCertificate() : null; }
    @Override public Date engineGetCreationDate(String alias) { return null; }
    @Override public void engineSetKeyEntry(String alias, Key key, char[] password, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetKeyEntry(String alias, byte[] key, Certificate[] chain) { throw new UnsupportedOperationException(); }
    @Override public void engineSetCertificateEntry(String alias, Certificate cert) { throw new UnsupportedOperationException(); }
    @Override public void engineDeleteEntry(String alias) { entries.remove(alias); }
    @Override public Enumeration<String> engineAliases() { return Collections.enumeration(entries.keySet()); }
    @Override public boolean engineContainsAlias(String alias) { return entries.containsKey(alias); }
    @Override public int engineSize() { return entries.size(); }
    /**
     * Every stored alias counts as a key entry, because the map holds nothing but private key
     * entries.
     */
    @Override public boolean engineIsKeyEntry(String alias) { return entries.containsKey(alias); }
    @Override public boolean engineIsCertificateEntry(String alias) { return false; }
    @Override public String engineGetCertificateAlias(Certificate cert) { return null; }
    @Override public void engineStore(OutputStream stream, char[] password) {}
    @Override public void engineLoad(InputStream stream, char[] password) {}
}
