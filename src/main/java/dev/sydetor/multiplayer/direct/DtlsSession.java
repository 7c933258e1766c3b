/*
 * Wraps an SSLEngine set up for DTLS 1.2 with mutual authentication, so records can be carried
 * over whatever datagram path the caller supplies. The caller calls begin and then sends the lists
 * returned by pendingHandshakeOutput and receive. It also resends what retransmit returns on its
 * own timer, until established reports true. After that, protect encrypts outgoing datagrams and
 * receive decrypts incoming ones. All these methods share one engine and one reused application
 * buffer. The peer's identity is decided by PinnedTrust, which compares the certificate
 * fingerprint with the expected value given to the constructor.
 */
package dev.sydetor.multiplayer.direct;

import java.net.Socket;
import java.nio.ByteBuffer;
import java.security.MessageDigest;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLEngine;
import javax.net.ssl.SSLEngineResult;
import javax.net.ssl.SSLException;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509ExtendedTrustManager;

/**
 * DTLS 1.2 driven through an {@link SSLEngine}, so it can run over any datagram transport.
 *
 * Both ends use self-signed certificates; the peer's certificate is validated against the
 * fingerprint announced for it rather than against a CA chain.
 */
final class DtlsSession {

    /**
     * Upper bound in bytes for each datagram; the engine gets it as its maximum packet size, and
     * maxApplicationBytes is based on it.
     */
    static final int MAX_PACKET = 1200;

    private final SSLEngine engine;

    // Reused across datagrams.
    private final ByteBuffer appIn;
    /**
     * Zero-length source handed to wrap when only handshake records are wanted, so no application
     * bytes are ever consumed by those calls.
     */
    private final ByteBuffer empty = ByteBuffer.allocate(0);

    /**
     * Set by begin. established stays false until then, because the status checks alone cannot
     * tell a finished handshake from one that never started.
     */
    private boolean handshakeStarted;

    DtlsSession(SelfSignedCertificate local, String expectedPeerFingerprint, boolean client) throws Exception {
        // The key manager is built from the local self-signed key store, using an empty password
        // both to open the store and to recover the key.
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(local.keyStore(new char[0]), new char[0]);

        SSLContext context = SSLContext.getInstance("DTLS");
        // PinnedTrust is the only trust manager, so every peer chain is judged by fingerprint and
        // not by a CA path; the null SecureRandom lets the context use its default source.
        context.init(keys.getKeyManagers(), new TrustManager[] { new PinnedTrust(expectedPeerFingerprint) }, null);

        this.engine = context.createSSLEngine();
        engine.setUseClientMode(client);
        // Client authentication is required so that both ends present certificates and both ends
        // run the fingerprint check; otherwise the server side would never see the client's
        // certificate.
        engine.setNeedClientAuth(true);
        SSLParameters parameters = engine.getSSLParameters();
        parameters.setMaximumPacketSize(MAX_PACKET);
        // DTLS-only: we never want a silent fallback to TLS over a stream.
        parameters.setProtocols(new String[] { "DTLSv1.2" });
        engine.setSSLParameters(parameters);

        // appIn is sized once from the session's application buffer size and is reused by every
        // unwrap in receive.
        this.appIn = ByteBuffer.allocate(engine.getSession().getApplicationBufferSize());
    }

    boolean established() {
        // Four conditions must all hold: begin was called, the engine is idle or just finished, a
        // cipher suite is set, and its name does not start with SSL_NULL. SSL_NULL names the
        // placeholder suite a session reports before negotiation.
        SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
        return handshakeStarted
                && (status == SSLEngineResult.HandshakeStatus.NOT_HANDSHAKING
                        || status == SSLEngineResult.HandshakeStatus.FINISHED)
                && engine.getSession().getCipherSuite() != null
                && !engine.getSession().getCipherSuite().startsWith("SSL_NULL");
    }

    /** Starts the handshake. */
    void begin() throws SSLException {
        handshakeStarted = true;
        engine.beginHandshake();
    }

    /** Produces (without wrapping application data) whatever the engine wants to send next. */
    List<byte[]> pendingHandshakeOutput() throws SSLException {
        // Loops while the engine reports NEED_WRAP, collecting one datagram per wrap, and runs
        // delegated tasks when it reports NEED_TASK; any other status returns the list. At most 16
        // rounds run, counting task rounds, so a long flight may come back in part and the rest is
        // picked up by a later call.
        List<byte[]> out = new ArrayList<>();
        // Bounded guard so the pump cannot spin forever.
        for (int guard = 0; guard < 16; guard++) {
            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            if (status == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runTasks();
                continue;
            }
            if (status != SSLEngineResult.HandshakeStatus.NEED_WRAP) {
                return out;
            }
            // Each wrap gets its own buffer sized to the session's packet buffer size, and only
            // the bytes it produced are copied into the list.
            ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
            engine.wrap(empty, packet);
            packet.flip();
            // A wrap that produced nothing adds no entry, so the list holds only non-empty
            // datagrams.
            if (packet.hasRemaining()) {
                byte[] bytes = new byte[packet.remaining()];
                packet.get(bytes);
                out.add(bytes);
            }
        }
        return out;
    }

    /**
     * Re-sends handshake output for the retransmit timer: whatever is still pending, or,
     * when nothing is pending and the handshake is not done, one fresh flight.
     */
    List<byte[]> retransmit() throws SSLException {
        // Pending output always goes first. Only when there is none and the session is not
        // established does the code force one extra wrap of empty input. It then appends whatever
        // output that wrap leaves pending.
        List<byte[]> out = new ArrayList<>(pendingHandshakeOutput());
        if (!out.isEmpty() || established()) {
            return out;
        }
        ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        engine.wrap(empty, packet);
        packet.flip();
        if (packet.hasRemaining()) {
            byte[] bytes = new byte[packet.remaining()];
            packet.get(bytes);
            out.add(bytes);
        }
        out.addAll(pendingHandshakeOutput());
        return out;
    }

    /**
     * Feeds one datagram in. Returns any decrypted application data (an empty array if the
     * datagram carried none). Handshake datagrams may make {@code replies} non-empty and the
     * caller must transmit them.
     */
    byte[] receive(byte[] datagram, List<byte[]> replies) throws SSLException {
        ByteBuffer in = ByteBuffer.wrap(datagram);
        // application stays null until some unwrap yields plaintext; if several records in one
        // datagram carry data, the bytes from the last one are returned.
        byte[] application = null;

        // One datagram can hold several DTLS records, so records are unwrapped one per round, for
        // at most 16 rounds.
        for (int guard = 0; guard < 16; guard++) {
            // Cleared every round so that a position above zero below means this particular unwrap
            // produced plaintext.
            appIn.clear();
            SSLEngineResult result;
            try {
                result = engine.unwrap(in, appIn);
            } catch (SSLException bad) {
                // A datagram that fails record checks is dropped, not fatal: DTLS runs
                // over lossy UDP. A certificate/handshake rejection, however, is fatal and
                // must surface to the caller.
                if (handshakeFailure(bad)) {
                    // Rethrown so the caller sees a rejected peer instead of a silently stalled
                    // handshake.
                    throw bad;
                }
                break;
            }
            // Delegated tasks run straight after unwrap so that the handshake status read further
            // down reflects their results.
            if (result.getHandshakeStatus() == SSLEngineResult.HandshakeStatus.NEED_TASK) {
                runTasks();
            }
            if (appIn.position() > 0) {
                appIn.flip();
                application = new byte[appIn.remaining()];
                appIn.get(application);
            }
            // Handshake responses caused by these records are collected into replies every round,
            // which is how a peer's flight gets answered within the same call.
            replies.addAll(pendingHandshakeOutput());

            SSLEngineResult.HandshakeStatus status = engine.getHandshakeStatus();
            // Stops once the datagram is used up, unless the engine reports NEED_UNWRAP_AGAIN,
            // which asks for another unwrap without new input. It keeps going while bytes are
            // being consumed and stops when an unwrap consumed nothing, so it does not spin on an
            // unusable tail.
            if (status != SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN && !in.hasRemaining()) {
                break;
            }
            if (status == SSLEngineResult.HandshakeStatus.NEED_UNWRAP_AGAIN || result.bytesConsumed() > 0) {
                continue;
            }
            break;
        }
        // An empty array, never null, means the datagram held only handshake data or was dropped.
        return application == null ? new byte[0] : application;
    }

    /** True when this SSLException is about identity/handshake rather than record damage. */
    private static boolean handshakeFailure(SSLException failure) {
        // The decision rests only on substrings of the message. String.valueOf turns a missing
        // message into the text "null", which matches none of the phrases, so such an exception is
        // treated as record damage and dropped.
        String text = String.valueOf(failure.getMessage());
        return text.contains("certificate")
                || text.contains("Certificate")
                || text.contains("unexpected_message")
                || text.contains("handshake_failure")
                || text.contains("PKIX")
                || text.contains("not trusted")
                || (text.contains("Unrecognized") && text.contains("fingerprint"));
    }

    /** Encrypts one application datagram. Only valid after {@link #established()}. */
    byte[] protect(byte[] data) throws SSLException {
        // The whole input is wrapped into one record in a new buffer. Any status other than OK,
        // such as BUFFER_OVERFLOW for input too large or CLOSED, becomes an SSLException rather
        // than a partial datagram.
        ByteBuffer packet = ByteBuffer.allocate(engine.getSession().getPacketBufferSize());
        SSLEngineResult result = engine.wrap(ByteBuffer.wrap(data), packet);
        if (result.getStatus() != SSLEngineResult.Status.OK) {
            throw new SSLException("DTLS wrap failed: " + result.getStatus());
        }
        packet.flip();
        byte[] bytes = new byte[packet.remaining()];
        packet.get(bytes);
        return bytes;
    }

    /** The plaintext room left in one {@link #MAX_PACKET} datagram after record overhead. */
    int maxApplicationBytes() {
        // Reserves 60 bytes of each datagram for record overhead.
        return Math.max(200, MAX_PACKET - 60);
    }

    /**
     * Only the outbound side is closed and nothing is wrapped afterwards; a RuntimeException from
     * the engine is swallowed, so repeated calls do not throw.
     */
    void close() {
        try {
            engine.closeOutbound();
        } catch (RuntimeException ignored) {
            // Already closed.
        }
    }

    /**
     * Runs each delegated task on the calling thread until the engine has none left, so handshake
     * computation blocks whichever method called it.
     */
    private void runTasks() {
        Runnable task;
        while ((task = engine.getDelegatedTask()) != null) {
            task.run();
        }
    }

    /** Validates by fingerprint instead of a CA chain, since both ends are self-signed. */
    private static final class PinnedTrust extends X509ExtendedTrustManager {

        /**
         * Expected fingerprint text that each presented certificate is compared against.
         */
        private final String expected;

        PinnedTrust(String expected) {
            // A null fingerprint becomes an empty string, and the value is lower-cased with the
            // root locale so the result does not depend on the default locale.
            this.expected = expected == null ? "" : expected.toLowerCase(Locale.ROOT);
        }

        /**
         * Accepts only a chain of exactly one certificate whose fingerprint string's bytes equal
         * the expected string's bytes, compared with MessageDigest.isEqual; a null, empty or
         * longer chain fails at once.
         */
        private void verify(X509Certificate[] chain) throws CertificateException {
            try {
                if (chain == null
                        || chain.length != 1
                        || !MessageDigest.isEqual(
                                SelfSignedCertificate.fingerprint(chain[0]).getBytes(),
                                expected.getBytes())) {
                    throw new CertificateException("Peer certificate does not match the announced fingerprint");
                }
                // The date check runs only after the fingerprint matches and throws a
                // CertificateException subtype when the current time is outside the certificate's
                // validity period.
                chain[0].checkValidity();
            } catch (CertificateException certificateException) {
                throw certificateException;
            } catch (Exception parse) {
                // Any other failure, for example one raised while computing the fingerprint, is
                // wrapped so callers only ever see CertificateException.
                throw new CertificateException(parse);
            }
        }

        /**
         * All six trust callbacks, in socket, engine and plain forms for client and server,
         * delegate to the same verify, so the authType and connection arguments play no part.
         */
        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, Socket socket)
                throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType, SSLEngine engine)
                throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            verify(chain);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            verify(chain);
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // An empty list means no CA names are offered to the peer when certificates are
            // requested.
            return new X509Certificate[0];
        }
    }
}
