/*
 * Runs real TLS handshakes on the loopback address between a server built from PKCS12 test stores
 * and a client that uses the app's ClientKeyManager and TrustManagerChain. setUp registers the
 * Memory key store provider and takes the last certificate of the server's chain as the CA that
 * both sides anchor to. Tests that need the device store put a Memory store in
 * CryptoStore.keyStore, and tearDown clears it and stops the server thread. Each server accepts
 * one connection, writes a single byte and reports the subject of the client certificate.
 */
package com.e1c.mobile;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.security.KeyStore;
import java.security.Principal;
import java.security.Security;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLHandshakeException;
import javax.net.ssl.SSLServerSocket;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.security.auth.x500.X500Principal;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TlsTest
{
    private static final char[] PASSWORD = "secret".toCharArray();
    /**
     * One thread runs each server's accept in turn, so a test's second server accepts only once
     * the first task has ended.
     */
    private final ExecutorService serverThread = Executors.newSingleThreadExecutor();
    private byte[] caCertificate;

    @Before
    public void setUp() throws Exception
    {
        Security.addProvider(MemoryKeyStore.PROVIDER);
        Certificate[] serverChain = load("server").getCertificateChain("server");
        // The last certificate of the chain is taken as the CA; its encoded bytes are the only
        // anchor, for the server and for TrustManagerChain alike.
        caCertificate = serverChain[serverChain.length - 1].getEncoded();
    }

    @After
    public void tearDown()
    {
        // CryptoStore.keyStore is static, so a device store left in it would carry into the next
        // test.
        CryptoStore.keyStore = null;
        serverThread.shutdownNow();
    }

    private static byte[] bytes(String name) throws IOException
    {
        // getResourceAsStream gives null for a missing resource, which then fails at readAllBytes
        // with NullPointerException.
        try (InputStream in = TlsTest.class.getResourceAsStream("/tls/" + name + ".p12"))
        {
            return in.readAllBytes();
        }
    }

    private static KeyStore load(String name) throws Exception
    {
        KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(bytes(name)), PASSWORD);
        return store;
    }

    /** The client's keys as the device keeps them: readable without a password. */
    private static KeyStore deviceStore() throws Exception
    {
        KeyStore client = load("client");
        KeyStore device = KeyStore.getInstance("Memory");
        // Loading with null creates an empty store, and a KeyStore must be loaded before entries
        // can be set.
        device.load(null, null);
        for (String alias : java.util.Collections.list(client.aliases()))
            device.setEntry(alias, client.getEntry(alias, new KeyStore.PasswordProtection(PASSWORD)), null);
        return device;
    }

    /** A TLS server on 127.0.0.1 that asks for a client certificate from the test CA; gives the client's subject. */
    private Future<String> server(String keys, SSLServerSocket[] socket) throws Exception
    {
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(load(keys), PASSWORD);
        KeyStore anchors = KeyStore.getInstance("PKCS12");
        anchors.load(null, null);
        anchors.setCertificateEntry("ca", CryptoStore.decodeCertificate(caCertificate, anchors.getProvider()));
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(anchors);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        // Port 0 lets the system choose a free port, which callers read back with getLocalPort; a
        // backlog of 1 is enough for the single connection.
        socket[0] = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 1, InetAddress.getLoopbackAddress());
        // Requiring client auth makes the handshake fail unless the client offers a certificate
        // that the CA anchor accepts.
        socket[0].setNeedClientAuth(true);
        return serverThread.submit((Callable<String>) () -> {
            try (SSLSocket client = (SSLSocket) socket[0].accept())
            {
                client.startHandshake();
                client.getOutputStream().write(1);
                // The first peer certificate is the client's own; getName gives its subject in RFC
                // 2253 form, such as CN=client.
                return ((X509Certificate) client.getSession().getPeerCertificates()[0]).getSubjectX500Principal().getName();
            }
        });
    }

    /** Connects as an HTTPS connection of the app would, with the two managers; gives the first byte. */
    private int connect(ClientKeyManager keys, TrustManagerChain trust, int port) throws Exception
    {
        SSLContext context = SSLContext.getInstance("TLS");
        // Only the two managers under test are installed, so the client certificate and trust in
        // the server come from them alone.
        context.init(new javax.net.ssl.KeyManager[]{keys}, new TrustManager[]{trust}, null);
        try (SSLSocket socket = (SSLSocket) context.getSocketFactory().createSocket(InetAddress.getLoopbackAddress(), port))
        {
            socket.startHandshake();
            // The 1 that the server writes is read here, showing that data flowed after the
            // handshake.
            return socket.getInputStream().read();
        }
    }

    private HttpConnectionContext connection(long handle)
    {
        HttpConnectionContext connection = new HttpConnectionContext();
        connection.nativeHandle = handle;
        return connection;
    }

    /** The engine chooses the device's client certificate, and only the given anchors vouch for the server. */
    @Test
    public void handshakeWithEngineChosenCertificate() throws Exception
    {
        EngineLog engine = new EngineLog();
        CryptoStore.keyStore = deviceStore();
        // With no store bytes or password and the flag true, the device store set just above
        // supplies the keys; handle 11 reappears in the engine's log line.
        ClientKeyManager keys = new ClientKeyManager(null, null, true, connection(11));
        TrustManagerChain trust = new TrustManagerChain(new byte[][]{caCertificate}, null, true, null);
        SSLServerSocket[] socket = new SSLServerSocket[1];

        Future<String> seen = server("server", socket);
        assertEquals(1, connect(keys, trust, socket[0].getLocalPort()));
        assertEquals("CN=client", seen.get(10, TimeUnit.SECONDS));
        // The engine was asked to choose for handle 11 and picked index 0.
        assertTrue(engine.text().contains("NativeChooseClientCertificate 11 offered=2 chose=0"));
        socket[0].close();

        // The rogue store's chain does not lead to the anchored CA, so TrustManagerChain must
        // reject it during the handshake.
        Future<String> rogue = server("rogue", socket);
        try
        {
            connect(keys, trust, socket[0].getLocalPort());
            throw new AssertionError("a server that no anchor vouches for was trusted");
        }
        catch (SSLHandshakeException expected) {}
        socket[0].close();
    }

    @Test
    public void storeBytesOrNothing() throws Exception
    {
        EngineLog engine = new EngineLog();
        SSLServerSocket[] socket = new SSLServerSocket[1];
        Future<String> seen = server("server", socket);
        // Here the keys come from the PKCS12 bytes and password instead of the device store, with
        // the flag false.
        ClientKeyManager keys = new ClientKeyManager(bytes("client"), "secret", false, connection(12));
        assertEquals(1, connect(keys, new TrustManagerChain(new byte[][]{caCertificate}, null, true, null), socket[0].getLocalPort()));
        assertEquals("CN=client", seen.get(10, TimeUnit.SECONDS));
        // The password-protected keys of the given store are offered to the engine too.
        assertTrue(engine.text().contains("NativeChooseClientCertificate 12 offered=2 chose=0"));
        socket[0].close();

        ClientKeyManager none = new ClientKeyManager(null, null, false, connection(13));
        // With neither store bytes nor the device store there are no aliases, and both lookups
        // give null rather than an empty array.
        assertNull(none.chooseClientAlias(new String[]{"RSA"}, null, null));
        assertNull(none.getClientAliases("RSA", null));
    }

    @Test
    public void filtersAliasesByKeyTypeAndIssuer() throws Exception
    {
        CryptoStore.keyStore = deviceStore();
        ClientKeyManager keys = new ClientKeyManager(null, null, true, connection(14));
        Principal ca = new X500Principal("CN=Test CA");

        // With no issuer filter, only the EC entry matches key type EC.
        assertArrayEquals(new String[]{"client-ec"}, keys.filterAliases(new String[]{"EC"}, null));
        // Once for each certificate of the chain that the CA issued: the client's and the CA's own.
        assertArrayEquals(new String[]{"client", "client"}, keys.filterAliases(new String[]{"RSA"}, new Principal[]{ca}));
        // When nothing passes the filter the result is null, not an empty array.
        assertNull(keys.filterAliases(new String[]{"EC"}, new Principal[]{ca}));
        assertNull(keys.filterAliases(new String[]{"DSA"}, null));
        assertArrayEquals(new String[]{"client-ec"}, keys.getClientAliases("EC", null));
        // RSA finds client under the CA, and DSA adds nothing.
        assertEquals("client", keys.chooseClientAlias(new String[]{"RSA", "DSA"}, new Principal[]{ca}, null));
    }
}
