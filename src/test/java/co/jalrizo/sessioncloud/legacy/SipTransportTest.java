/*
 * Drives the native engine's transport and crypto upcalls against SIP peers opened on the loopback
 * interface. Each transport test binds a server socket to an ephemeral loopback port and runs the
 * peer side on the peer pool: answer for a REGISTER exchange, clientHello to capture a TLS hello,
 * or a bare accept. The test thread meanwhile calls openStream, then write, read, close or abandon
 * on the returned NorveLixStream. The TLS peers share one lazily built self-signed key pair from
 * pbxKeys.
 */
package co.jalrizo.sessioncloud.legacy;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import co.jalrizo.sessioncloud.NorveLixPlatform;
import co.jalrizo.sessioncloud.NorveLixStream;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.BindException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.nio.charset.StandardCharsets;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.KeyStore;
import java.security.NoSuchAlgorithmException;
import java.security.Provider;
import java.security.cert.Certificate;
import java.util.Date;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManager;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLServerSocket;
import javax.security.auth.x500.X500Principal;

import org.bouncycastle.x509.X509V3CertificateGenerator;
import org.conscrypt.Conscrypt;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * J23: the transport and crypto upcalls of the native SIP engine (NorveLixPlatform, NorveLixStream),
 * called with the arguments the engine passes, against SIP peers this test opens on 127.0.0.1.
 */
@RunWith(RobolectricTestRunner.class)
public class SipTransportTest {
    /**
     * Both messages end in a blank line with Content-Length 0, so answer can stop at CRLFCRLF and
     * a single read returns the whole reply.
     */
    private static final String REGISTER = "REGISTER sip:pbx.example SIP/2.0\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";
    private static final String OK = "SIP/2.0 200 OK\r\nCSeq: 1 REGISTER\r\nContent-Length: 0\r\n\r\n";

    /**
     * Cleared by shutdownNow after each test; any peer task still blocked in accept ends when the
     * test's try-with-resources closes the server.
     */
    private final ExecutorService peer = Executors.newCachedThreadPool();

    @After
    public void stopPeer() {
        peer.shutdownNow();
    }

    @Test
    public void registersOverTcp() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            // Accepting and answering on the peer pool lets the test thread open, write and read
            // at the same time.
            Future<Socket> accepted = peer.submit(() -> answer(server.accept()));
            NorveLixStream stream = NorveLixPlatform.openStream("127.0.0.1", server.getLocalPort(), false, "", 0, true, false, false, 0);
            stream.write(REGISTER.getBytes(StandardCharsets.US_ASCII));
            // The arguments are the most bytes to return and a timeout in milliseconds; the reply
            // comes back as exactly the bytes received.
            assertEquals(OK, new String(stream.read(4096, 5000), StandardCharsets.US_ASCII));
            assertEquals("TCP", stream.negotiatedProtocol());
            assertEquals("127.0.0.1", stream.localAddress());
            // The client's local port must equal the remote port that the accepted server-side
            // socket sees.
            assertEquals(accepted.get(5, TimeUnit.SECONDS).getPort(), stream.localPort());
            stream.close();
        }
    }

    @Test
    public void registersOverTlsToSelfSignedPbx() throws Exception {
        // verifyPeer false: the PBX's own self-signed certificate is accepted.
        try (SSLServerSocket server = tlsServer(null, null)) {
            Future<Socket> accepted = peer.submit(() -> answer(server.accept()));
            // The TLS flag is set and pbx.example is passed as the SNI host; verifyPeer is false.
            NorveLixStream stream = NorveLixPlatform.openStream("127.0.0.1", server.getLocalPort(), true, "pbx.example", 0, false, false, false, 0);
            stream.write(REGISTER.getBytes(StandardCharsets.US_ASCII));
            assertEquals(OK, new String(stream.read(4096, 5000), StandardCharsets.US_ASCII));
            // TLSv1.2 or TLSv1.3 is accepted, depending on what the provider negotiates.
            assertTrue(stream.negotiatedProtocol(), stream.negotiatedProtocol().matches("TLSv1\\.[23]"));
            accepted.get(5, TimeUnit.SECONDS);
            stream.close();
            // A PBX given as an IPv6 address literal, with no SNI host.
            accepted = peer.submit(() -> answer(server.accept()));
            // An IPv4-mapped IPv6 literal reaches the same IPv4 loopback listener.
            stream = NorveLixPlatform.openStream("::ffff:127.0.0.1", server.getLocalPort(), true, "", 0, false, false, false, 0);
            stream.write(REGISTER.getBytes(StandardCharsets.US_ASCII));
            assertEquals(OK, new String(stream.read(4096, 5000), StandardCharsets.US_ASCII));
            accepted.get(5, TimeUnit.SECONDS);
            stream.close();
        }
    }

    @Test
    public void digestAndRandomBytesForSipAuth() throws Exception {
        // RFC 2617 section 3.5: HA1, HA2 and the qop=auth response.
        String ha1 = hex(NorveLixPlatform.digest("MD5", "Mufasa:testrealm@host.com:Circle Of Life".getBytes(StandardCharsets.UTF_8)));
        String ha2 = hex(NorveLixPlatform.digest("MD5", "GET:/dir/index.html".getBytes(StandardCharsets.UTF_8)));
        // The response is the MD5 of HA1, nonce, nonce count, client nonce, qop and HA2, joined by
        // colons.
        String response = hex(NorveLixPlatform.digest("MD5", (ha1 + ":dcd98b7102dd2f0e8b11d0f600bfb0c093:00000001:0a4f113b:auth:" + ha2).getBytes(StandardCharsets.UTF_8)));
        assertEquals("939e7578ed9e3c518a452acee763bce9", ha1);
        assertEquals("6629fae49393a05397450978507c4ef1", response);
        // SHA-256 of "abc" is a fixed reference vector.
        assertEquals("ba7816bf8f01cfea414140de5dae2223b00361a396177a9cb410ff61f20015ad", hex(NorveLixPlatform.digest("SHA-256", "abc".getBytes(StandardCharsets.UTF_8))));
        // An unknown algorithm name surfaces as NoSuchAlgorithmException.
        assertThrows(NoSuchAlgorithmException.class, () -> NorveLixPlatform.digest("MD6", new byte[0]));

        byte[] nonce = NorveLixPlatform.randomBytes(16);
        assertEquals(16, nonce.length);
        // Two independent 16-byte draws are checked to differ; a collision is vanishingly
        // unlikely.
        assertNotEquals(hex(nonce), hex(NorveLixPlatform.randomBytes(16)));
        assertEquals(0, NorveLixPlatform.randomBytes(0).length);
    }

    @Test
    public void tlsServerNameVerificationAndLegacyProtocols() throws Exception {
        // The ClientHello names sniHost, or the host when sniHost is blank.
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // Each pair holds the SNI argument and the name expected inside the ClientHello; with
            // a blank SNI the host argument, localhost, is sent.
            for (String[] names : new String[][]{{"pbx.example", "pbx.example"}, {"", "localhost"}}) {
                Future<String> hello = peer.submit(() -> clientHello(server.accept()));
                // The plain socket reads the hello and then hangs up, so the handshake fails and
                // openStream throws; only the captured hello matters here.
                assertThrows(IOException.class, () -> NorveLixPlatform.openStream("localhost", server.getLocalPort(), true, names[0], 0, false, false, false, 0));
                assertTrue(names[1], hello.get(5, TimeUnit.SECONDS).contains(names[1]));
            }
        }
        // verifyPeer true: a self-signed certificate fails the handshake, and openStream throws.
        try (SSLServerSocket server = tlsServer(null, null)) {
            Future<Socket> accepted = peer.submit(() -> answer(server.accept()));
            assertThrows(SSLException.class, () -> NorveLixPlatform.openStream("127.0.0.1", server.getLocalPort(), true, "", 0, true, false, false, 0));
            // The server side's handshake also breaks, so answer throws and its future reports
            // ExecutionException.
            assertThrows(ExecutionException.class, () -> accepted.get(5, TimeUnit.SECONDS));
        }
        // A PBX that speaks only TLS 1.1: refused without legacyTls, reached with it.
        Provider old = Conscrypt.newProviderBuilder().setName("OldPbx").provideTrustManager(false).isTlsV1Deprecated(true).isTlsV1Enabled(true).build();
        try (SSLServerSocket server = tlsServer(old, "TLSv1.1")) {
            // The future for this first connection is discarded, because its handshake is expected
            // to fail.
            peer.submit(() -> answer(server.accept()));
            assertThrows(SSLException.class, () -> NorveLixPlatform.openStream("127.0.0.1", server.getLocalPort(), true, "", 0, false, false, false, 0));
            Future<Socket> accepted = peer.submit(() -> answer(server.accept()));
            // Setting legacyTls, the seventh argument, lets the client offer TLSv1.1.
            NorveLixStream stream = NorveLixPlatform.openStream("127.0.0.1", server.getLocalPort(), true, "", 0, false, true, false, 0);
            assertEquals("TLSv1.1", stream.negotiatedProtocol());
            stream.write(REGISTER.getBytes(StandardCharsets.US_ASCII));
            assertEquals(OK, new String(stream.read(4096, 5000), StandardCharsets.US_ASCII));
            // abandon resets the TCP connection under the TLS layer.
            Socket remote = accepted.get(5, TimeUnit.SECONDS);
            stream.abandon();
            // After abandon the peer's read fails instead of seeing a clean end of stream.
            assertThrows(IOException.class, () -> remote.getInputStream().read());
        }
    }

    @Test
    public void readTimeoutsEndOfStreamAndAbandon() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 2, InetAddress.getLoopbackAddress())) {
            // A bare accept with no answer, so the test writes the peer's bytes itself.
            Future<Socket> accepted = peer.submit(server::accept);
            NorveLixStream stream = NorveLixPlatform.openStream("127.0.0.1", server.getLocalPort(), false, "", 0, true, false, false, 0);
            Socket remote = accepted.get(5, TimeUnit.SECONDS);
            // Nothing arrived: null, also for a timeout of 0, which must not block.
            assertNull(stream.read(16, 50));
            // A timeout of 0 runs on the peer pool under a 5-second bound, so a read that blocked
            // would fail with TimeoutException instead of hanging the test.
            assertNull(peer.submit(() -> stream.read(16, 0)).get(5, TimeUnit.SECONDS));
            // A short read is trimmed; a read that fills the buffer returns all of it.
            remote.getOutputStream().write(new byte[]{1, 2, 3});
            // Three bytes arrive for a 16-byte read, and the result is trimmed to length 3.
            assertArrayEquals(new byte[]{1, 2, 3}, stream.read(16, 5000));
            remote.getOutputStream().write(new byte[]{4, 5, 6, 7});
            assertArrayEquals(new byte[]{4, 5, 6, 7}, stream.read(4, 5000));
            remote.close();
            // Once the peer has closed, a read throws EOFException instead of returning null.
            assertThrows(EOFException.class, () -> stream.read(16, 5000));
            stream.close();

            // abandon resets the connection instead of closing it gracefully.
            accepted = peer.submit(server::accept);
            NorveLixStream dropped = NorveLixPlatform.openStream("127.0.0.1", server.getLocalPort(), false, "", 0, true, false, false, 0);
            remote = accepted.get(5, TimeUnit.SECONDS);
            dropped.abandon();
            InputStream in = remote.getInputStream();
            // The reset shows up on the peer as SocketException, not as a -1 end of stream.
            assertThrows(SocketException.class, in::read);
            remote.close();
        }
    }

    @Test
    public void localPortBinding() throws Exception {
        try (ServerSocket server = new ServerSocket(0, 4, InetAddress.getLoopbackAddress())) {
            int port = server.getLocalPort();
            // One accept is queued for the first connection; the failed bind attempt opens no
            // connection and needs none.
            peer.submit(server::accept);
            int free;
            try (ServerSocket probe = new ServerSocket(0)) {
                // Binding and closing a throwaway socket finds a port that was free a moment ago.
                free = probe.getLocalPort();
            }
            // The fifth argument is the local port to bind.
            NorveLixStream bound = NorveLixPlatform.openStream("127.0.0.1", port, false, "", free, true, false, false, 0);
            assertEquals(free, bound.localPort());
            bound.close();
            // The SIP port is taken (here by the server itself): an error when asked for, else any port.
            BindException taken = assertThrows(BindException.class, () -> NorveLixPlatform.openStream("127.0.0.1", port, false, "", port, true, false, true, 0));
            assertEquals("SIP local port " + port + " is unavailable; retrying the same port.", taken.getMessage());
            peer.submit(server::accept);
            NorveLixStream moved = NorveLixPlatform.openStream("127.0.0.1", port, false, "", port, true, false, false, 0);
            // With the eighth argument false, the stream binds some other port instead.
            assertNotEquals(port, moved.localPort());
            moved.close();
        }
    }

    /** Reads one request up to its blank line, answers 200 OK, and hands back the socket. */
    private static Socket answer(Socket socket) throws Exception {
        InputStream in = socket.getInputStream();
        ByteArrayOutputStream request = new ByteArrayOutputStream();
        // Reads one byte at a time, so nothing past the blank line is consumed; an end of stream
        // before the blank line throws EOFException.
        while (!request.toString("US-ASCII").endsWith("\r\n\r\n")) {
            int b = in.read();
            if (b < 0) {
                throw new EOFException();
            }
            request.write(b);
        }
        assertEquals(REGISTER, request.toString("US-ASCII"));
        socket.getOutputStream().write(OK.getBytes(StandardCharsets.US_ASCII));
        return socket;
    }

    /** Reads one TLS record (the ClientHello) as text, then hangs up. */
    private static String clientHello(Socket socket) throws Exception {
        try (Socket s = socket) {
            DataInputStream in = new DataInputStream(s.getInputStream());
            byte[] header = new byte[5];
            in.readFully(header);
            // Bytes 3 and 4 of the TLS record header hold the body length, big-endian; for example
            // 0x02 and 0x00 give 512.
            byte[] body = new byte[((header[3] & 0xff) << 8) | (header[4] & 0xff)];
            in.readFully(body);
            // ISO-8859-1 maps each byte to one character, so the server-name bytes appear as plain
            // text that the test can search.
            return new String(body, StandardCharsets.ISO_8859_1);
        }
    }

    /** A TLS SIP peer on 127.0.0.1 with a self-signed certificate made here; provider null = default. */
    private static SSLServerSocket tlsServer(Provider provider, String protocol) throws Exception {
        // A null provider uses the platform default, and a null protocol leaves the default
        // enabled protocols in place.
        SSLContext context = provider == null ? SSLContext.getInstance("TLS") : SSLContext.getInstance("TLS", provider);
        context.init(pbxKeys(), null, null);
        SSLServerSocket server = (SSLServerSocket) context.getServerSocketFactory().createServerSocket(0, 2, InetAddress.getLoopbackAddress());
        if (protocol != null) {
            server.setEnabledProtocols(new String[]{protocol});
        }
        return server;
    }

    /**
     * Key managers built once and shared by every tlsServer call in the JVM run.
     */
    private static KeyManager[] pbxKeys;

    private static synchronized KeyManager[] pbxKeys() throws Exception {
        if (pbxKeys == null) {
            KeyPairGenerator generator = KeyPairGenerator.getInstance("EC");
            generator.initialize(256);
            KeyPair keys = generator.generateKeyPair();
            X509V3CertificateGenerator certificate = new X509V3CertificateGenerator();
            X500Principal name = new X500Principal("CN=pbx.example");
            certificate.setSerialNumber(BigInteger.ONE);
            certificate.setIssuerDN(name);
            certificate.setSubjectDN(name);
            // Validity runs from one minute ago to one hour ahead, so clock drift during the run
            // does not matter.
            certificate.setNotBefore(new Date(System.currentTimeMillis() - 60000));
            certificate.setNotAfter(new Date(System.currentTimeMillis() + 3600000));
            certificate.setPublicKey(keys.getPublic());
            certificate.setSignatureAlgorithm("SHA256withECDSA");
            char[] password = "pbx".toCharArray();
            KeyStore store = KeyStore.getInstance("JKS");
            store.load(null, null);
            // The certificate is self-signed: the same name is issuer and subject, and it is
            // signed with its own private key.
            store.setKeyEntry("pbx", keys.getPrivate(), password, new Certificate[]{certificate.generate(keys.getPrivate())});
            KeyManagerFactory factory = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
            factory.init(store, password);
            pbxKeys = factory.getKeyManagers();
        }
        return pbxKeys;
    }

    private static String hex(byte[] bytes) {
        StringBuilder text = new StringBuilder();
        for (byte b : bytes) {
            // Two lower-case digits per byte; Formatter formats a negative byte in its own width,
            // so (byte) -1 gives ff.
            text.append(String.format("%02x", b));
        }
        return text.toString();
    }
}
