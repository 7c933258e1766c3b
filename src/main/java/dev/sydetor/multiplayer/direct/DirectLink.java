/*
 * Runs one peer-to-peer UDP connection in stages. start() binds a socket and spawns a thread that
 * gathers local and STUN-reflexive candidates, and setRemote() supplies the peer's fingerprint and
 * candidates. Tagged probes then open paths, a DTLS handshake runs over one chosen address, and a
 * reliable stream carries messages. The link thread alternates a 30 ms blocking receive with timer
 * work, both under one reentrant lock that the public methods also take. Every ending goes through
 * terminate(), which leaves the link FAILED or CLOSED exactly once.
 */
package dev.sydetor.multiplayer.direct;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.NetworkInterface;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.concurrent.locks.ReentrantLock;
import java.util.function.LongSupplier;

import javax.net.ssl.SSLException;

/**
 * One direct UDP link between two players. It gathers candidates, takes the peer's DTLS
 * fingerprint and candidate list, punches holes with tagged probes, completes the DTLS
 * handshake, then carries reliable, encrypted messages.
 *
 * Packets and timers are handled on the link's own thread under a single lock. Probes
 * carry a tag derived from both fingerprints.
 */
public final class DirectLink implements AutoCloseable {

    public enum State { NEW, GATHERING, WAITING_FOR_PEER, PUNCHING, HANDSHAKING, ESTABLISHED, FAILED, CLOSED }

    public interface Listener {
        void gathered(DirectLink link, List<String> candidates);
        void established(DirectLink link);
        void message(DirectLink link, byte[] message);
        void closed(DirectLink link, String reason);
    }

    /**
     * Probe packets are 13 bytes: these four bytes, a one-byte type, then the 8-byte tag. PING,
     * PONG and CLOSE are not sent this way; they travel inside DTLS as the first byte of an
     * application frame.
     */
    private static final byte[] MAGIC = "MXP1".getBytes(StandardCharsets.US_ASCII);
    private static final byte PROBE = 1;
    private static final byte PROBE_ACK = 2;
    private static final byte PING = 3;
    private static final byte PONG = 4;
    private static final byte CLOSE = 5;

    private final String peerId;
    private final boolean initiator;
    private final DirectConfig config;
    private final Listener listener;
    private final LongSupplier clock;

    /**
     * Generated when the object is built, so fingerprint() works before start(); a generation
     * failure makes the constructor throw IllegalStateException.
     */
    private final SelfSignedCertificate certificate = generate();
    private final ReentrantLock lock = new ReentrantLock();

    private DatagramSocket socket;
    private Thread thread;
    private volatile State state = State.NEW;
    private volatile boolean stop;
    private String closeReason;
    private volatile String remoteFingerprint;
    /**
     * Holds at most 12 parsed addresses, filled once by the first setRemote() call.
     */
    private final List<InetSocketAddress> remoteCandidates = new ArrayList<>();
    /**
     * Every address that sent a correctly tagged probe or ack, in order of first arrival; the
     * initiator tries handshakes in this order.
     */
    private final Set<InetSocketAddress> reachable = new LinkedHashSet<>();
    /**
     * Addresses the initiator has already handshaken with, so a timed-out handshake moves on to
     * the next reachable address instead of repeating one.
     */
    private final List<InetSocketAddress> tried = new ArrayList<>();
    /**
     * First 8 bytes of a SHA-256 over both fingerprints; null until setRemote(), and probes are
     * ignored while it is null.
     */
    private byte[] tag;

    private DtlsSession dtls;
    private ReliableStream stream;
    private volatile InetSocketAddress selected;

    private long punchStarted;
    private long lastProbe;
    private long handshakeStarted;
    private long lastRetransmit;
    private long retransmitInterval;
    private long lastInbound;
    private long lastPingSent;
    private long pingCounter;
    private volatile long rtt = -1;
    private boolean sawPeerTraffic;
    private boolean announced;

    private long bytesSent;
    private long bytesReceived;
    private int messagesOut;
    private int messagesIn;

    private static SelfSignedCertificate generate() {
        try {
            return SelfSignedCertificate.generate();
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    public DirectLink(String peerId, boolean initiator, DirectConfig config, Listener listener, LongSupplier clock) {
        this.peerId = peerId;
        this.initiator = initiator;
        this.config = config;
        this.listener = listener;
        this.clock = clock;
    }

    public String peerId() { return peerId; }
    public boolean initiator() { return initiator; }
    public String fingerprint() { return certificate.fingerprint; }
    public State state() { return state; }
    public boolean established() { return state == State.ESTABLISHED; }
    public long rttMillis() { return rtt; }
    public InetSocketAddress remoteAddress() { return selected; }
    /**
     * Returns -1 until start() has bound the socket.
     */
    public int localPort() { return socket == null ? -1 : socket.getLocalPort(); }
    /**
     * Null until a STUN server has answered during gathering.
     */
    public InetSocketAddress reflexiveAddress() { return localReflexive; }
    public long bytesSent() { return bytesSent; }
    public long bytesReceived() { return bytesReceived; }
    public String closeReason() { return closeReason; }

    private InetSocketAddress localReflexive;

    public void start() throws IOException {
        // Binds the wildcard address on an ephemeral port. The 30 ms timeout makes receive()
        // return often enough for timers() to run even when no packets arrive.
        socket = new DatagramSocket(new InetSocketAddress((InetAddress) null, 0));
        socket.setSoTimeout(30);
        state = State.GATHERING;
        thread = Thread.ofPlatform().daemon().name("SydeTor-Direct-" + peerId).start(this::run);
    }

    /**
     * Only the first call has any effect, because a second call finds remoteFingerprint already
     * set. Candidates are parsed outside the lock, and unparsable entries are dropped. If
     * gathering is still running, run() moves straight to PUNCHING once it finishes.
     */
    public void setRemote(String fingerprint, List<String> candidates) {
        List<InetSocketAddress> parsed = new ArrayList<>();
        for (String text : candidates) {
            InetSocketAddress address = parse(text);
            if (address != null && parsed.size() < 12) parsed.add(address);
        }
        lock.lock();
        try {
            if (remoteFingerprint != null) return;
            remoteFingerprint = fingerprint;
            remoteCandidates.addAll(parsed);
            // Both sides put the initiator's fingerprint first, so they derive the same tag
            // whichever side computes it.
            tag = tag(initiator ? certificate.fingerprint : fingerprint,
                      initiator ? fingerprint : certificate.fingerprint);
            try {
                dtls = new DtlsSession(certificate, fingerprint, initiator);
                dtls.begin();
            } catch (Exception failure) {
                fail("cannot start DTLS: " + failure.getMessage());
                return;
            }
            if (state == State.WAITING_FOR_PEER) beginPunching();
        } finally {
            lock.unlock();
        }
    }

    /** Queues a message for reliable delivery; false unless the link is established. Thread safe. */
    public boolean send(byte[] message) {
        lock.lock();
        try {
            if (state != State.ESTABLISHED || stream == null) return false;
            boolean ok = stream.send(message);
            if (ok) messagesOut++;
            return ok;
        } finally {
            lock.unlock();
        }
    }

    /** Messages sent over this link that the peer has not confirmed, in order. */
    public List<byte[]> unacknowledged() {
        lock.lock();
        try {
            return stream == null ? List.of() : stream.unacknowledgedMessages();
        } finally {
            lock.unlock();
        }
    }

    /**
     * Returns 0 before the handshake finishes, when no stream exists yet.
     */
    public int firstUnacknowledgedIndex() {
        lock.lock();
        try {
            return stream == null ? 0 : stream.firstUnacknowledgedIndex();
        } finally {
            lock.unlock();
        }
    }

    /** Messages delivered to our application over this link, and sent from it. */
    public int messagesDelivered() {
        lock.lock();
        try {
            return stream == null ? 0 : stream.messagesDelivered();
        } finally {
            lock.unlock();
        }
    }

    public int messagesSent() {
        lock.lock();
        try {
            return stream == null ? 0 : stream.messagesSent();
        } finally {
            lock.unlock();
        }
    }

    @Override
    public void close() {
        terminate(State.CLOSED, "closed locally", true);
    }

    /** Makes the link dead without telling the peer, the way a severed path does. */
    public void simulatePathFailure() {
        stop = true;
        if (socket != null) socket.close();
    }

    /**
     * Gathering blocks this thread first. After that, each loop pass handles at most one packet
     * and then runs the timers, taking the lock separately for each.
     */
    private void run() {
        try {
            List<String> candidates = gather();
            lock.lock();
            try {
                // Chooses WAITING_FOR_PEER or PUNCHING depending on whether setRemote() arrived
                // during gathering. The state check leaves the state alone if the link was closed
                // meanwhile.
                if (state == State.GATHERING) state = remoteFingerprint == null ? State.WAITING_FOR_PEER : State.PUNCHING;
                if (state == State.PUNCHING) beginPunching();
            } finally {
                lock.unlock();
            }
            // Called outside the lock, so the listener can call back into the link.
            listener.gathered(this, candidates);
            byte[] buffer = new byte[2048];
            while (!stop && state != State.CLOSED && state != State.FAILED) {
                DatagramPacket packet = new DatagramPacket(buffer, buffer.length);
                try {
                    socket.receive(packet);
                    lock.lock();
                    try {
                        handle(packet);
                    } finally {
                        lock.unlock();
                    }
                } catch (SocketTimeoutException quiet) {
                    // fall through to the timers
                }
                lock.lock();
                try {
                    timers();
                } finally {
                    lock.unlock();
                }
            }
        } catch (IOException | RuntimeException failure) {
            // Closing the socket sets stop first, so the socket exception from a local close does
            // not also report a failure.
            if (!stop) fail("link error: " + failure);
        }
    }

    /**
     * Builds at most 8 host:port strings that share the socket's port. A reflexive address, if any
     * STUN server answers, comes first. With publicOnly set and a reflexive address found, only
     * that address is kept.
     */
    private List<String> gather() {
        Set<String> found = new LinkedHashSet<>();
        int port = socket.getLocalPort();
        // Reflexive address from the first STUN server that answers comes first.
        for (String server : config.stunServers()) {
            // Passes 1500 as the wait limit for each server, so every unanswering server delays
            // the link thread by that much.
            Optional<InetSocketAddress> mapped = StunClient.query(socket, server, 1500);
            if (mapped.isPresent()) {
                localReflexive = mapped.get();
                found.add(format(mapped.get()));
                break;
            }
        }
        try {
            for (NetworkInterface nic : Collections.list(NetworkInterface.getNetworkInterfaces())) {
                if (!nic.isUp() || nic.isVirtual()) continue;
                if (nic.isLoopback() && !config.includeLoopback()) continue;
                if (containerOrBridge(nic.getName())) continue;
                for (InetAddress address : Collections.list(nic.getInetAddresses())) {
                    if (address.isLinkLocalAddress() || address.isAnyLocalAddress() || address.isMulticastAddress()) continue;
                    if (address.isLoopbackAddress() && !config.includeLoopback()) continue;
                    // Drops IPv6 site-local addresses and unique-local fc00::/7, the latter tested
                    // by masking the first byte: 0xfd & 0xfe gives 0xfc.
                    if (address instanceof Inet6Address v6 && (v6.isSiteLocalAddress()
                            || (v6.getAddress()[0] & 0xfe) == 0xfc)) continue;
                    if (address instanceof Inet4Address || address instanceof Inet6Address) {
                        found.add(format(new InetSocketAddress(address, port)));
                    }
                }
            }
        } catch (IOException ignored) {
            // A machine without enumerable interfaces still gets the reflexive address.
        }
        if (config.publicOnly() && localReflexive != null) {
            // Offer only the reflexive address.
            found.removeIf(candidate -> !candidate.equals(format(localReflexive)));
        }
        List<String> list = new ArrayList<>(found);
        return list.size() > 8 ? list.subList(0, 8) : list;
    }

    /**
     * Matches interface names by prefix only.
     */
    private static boolean containerOrBridge(String name) {
        return name.startsWith("docker") || name.startsWith("br-") || name.startsWith("veth")
                || name.startsWith("virbr") || name.startsWith("lxc") || name.startsWith("vmnet")
                || name.startsWith("vboxnet");
    }

    // Hole punching.

    private void beginPunching() {
        state = State.PUNCHING;
        punchStarted = clock.getAsLong();
        // Zero makes the next timers() pass send a probe round at once.
        lastProbe = 0;
    }

    /**
     * Routes a datagram by its content. Datagrams that start with MAGIC go to probe handling.
     * Otherwise the first byte must be a DTLS record content type, 20 to 25. Before an address is
     * selected, the responder adopts the first DTLS sender that is reachable or advertised and
     * enters HANDSHAKING. After that, only the selected address is accepted.
     */
    private void handle(DatagramPacket packet) throws IOException {
        int length = packet.getLength();
        if (length < 1) return;
        byte[] data = packet.getData();
        InetSocketAddress from = new InetSocketAddress(packet.getAddress(), packet.getPort());
        if (length >= 6 && Arrays.equals(Arrays.copyOfRange(data, 0, 4), MAGIC)) {
            probe(from, data, length);
            return;
        }
        if (dtls == null || state == State.NEW || state == State.GATHERING) return;
        int type = data[0] & 0xff;
        if (type < 20 || type > 25) return;
        bytesReceived += length;
        if (selected == null) {
            if (!reachable.contains(from) && !remoteCandidates.contains(from)) return;
            selected = from;
            state = State.HANDSHAKING;
            handshakeStarted = clock.getAsLong();
            retransmitInterval = 300;
            lastRetransmit = handshakeStarted;
        } else if (!selected.equals(from)) {
            return;
        }
        lastInbound = clock.getAsLong();
        List<byte[]> replies = new ArrayList<>();
        byte[] application;
        try {
            // The packet buffer is reused by the receive loop, so only the received bytes are
            // copied out. DTLS replies are collected in replies and sent to the selected address.
            application = dtls.receive(Arrays.copyOfRange(data, 0, length), replies);
        } catch (SSLException failure) {
            fail("DTLS: " + failure.getMessage());
            return;
        }
        for (byte[] reply : replies) sendRaw(reply, selected);
        // Creates the stream once, on the first packet after which DTLS reports the handshake
        // complete.
        if (dtls.established() && stream == null) onHandshakeDone();
        if (application.length > 0) application(application);
    }

    private void probe(InetSocketAddress from, byte[] data, int length) throws IOException {
        // Bytes 5 to 12 must equal the tag; a 6-byte packet with MAGIC passes the router but fails
        // this length check.
        if (tag == null || length < 13 || !Arrays.equals(Arrays.copyOfRange(data, 5, 13), tag)) return;
        // Unknown senders are accepted only while fewer than 8 addresses are reachable.
        if (!remoteCandidates.contains(from) && !isKnownRelative(from) && reachable.size() >= 8) return;
        byte[] reply = packet(PROBE_ACK);
        // Only a PROBE gets an ack. An incoming PROBE_ACK is recorded without a reply, so two
        // sides never bounce acks back and forth.
        if (data[4] == PROBE) socket.send(new DatagramPacket(reply, reply.length, from));
        reachable.add(from);
    }

    /**
     * True when the IP matches an advertised candidate regardless of port, for example a mapping
     * that moved from port 4000 to 4001.
     */
    private boolean isKnownRelative(InetSocketAddress from) {
        for (InetSocketAddress known : remoteCandidates) {
            if (known.getAddress().equals(from.getAddress())) return true;
        }
        return false;
    }

    private byte[] packet(byte type) {
        byte[] out = new byte[13];
        System.arraycopy(MAGIC, 0, out, 0, 4);
        out[4] = type;
        System.arraycopy(tag, 0, out, 5, 8);
        return out;
    }

    /**
     * Advances whichever state has timed work and returns early after any state change so the new
     * state is handled on the next pass.
     */
    private void timers() throws IOException {
        long now = clock.getAsLong();
        switch (state) {
            case PUNCHING -> {
                // punchStarted is not reset when a failed handshake returns to PUNCHING, so this
                // limit covers all attempts together.
                if (now - punchStarted > config.punchMillis()) {
                    fail("no path to the peer (hole punching timed out)");
                    return;
                }
                if (now - lastProbe >= 150) {
                    lastProbe = now;
                    byte[] probe = packet(PROBE);
                    // Probe every advertised candidate, plus any other address that answered.
                    for (InetSocketAddress candidate : remoteCandidates) {
                        socket.send(new DatagramPacket(probe, probe.length, candidate));
                    }
                    for (InetSocketAddress seen : reachable) {
                        if (!remoteCandidates.contains(seen)) {
                            socket.send(new DatagramPacket(probe, probe.length, seen));
                        }
                    }
                }
                // Only the initiator chooses a path here. It takes the first reachable address not
                // yet tried and flushes the DTLS output already queued by begin(), since the
                // responder only answers.
                if (initiator && selected == null) {
                    for (InetSocketAddress address : reachable) {
                        if (tried.contains(address)) continue;
                        tried.add(address);
                        selected = address;
                        state = State.HANDSHAKING;
                        handshakeStarted = now;
                        lastRetransmit = now;
                        retransmitInterval = 300;
                        for (byte[] out : dtls.pendingHandshakeOutput()) sendRaw(out, selected);
                        break;
                    }
                }
            }
            case HANDSHAKING -> {
                if (now - handshakeStarted > config.handshakeMillis()) {
                    // Falls back to punching while reachable holds untried addresses; otherwise
                    // the link fails.
                    if (initiator && tried.size() < reachable.size()) {
                        selected = null;
                        state = State.PUNCHING;
                        return;
                    }
                    fail("DTLS handshake timed out");
                    return;
                }
                if (now - lastRetransmit >= retransmitInterval) {
                    lastRetransmit = now;
                    // The retransmit interval doubles each round up to 2000: 300, 600, 1200, 2000,
                    // 2000.
                    retransmitInterval = Math.min(2000, retransmitInterval * 2);
                    for (byte[] out : dtls.retransmit()) sendRaw(out, selected);
                }
                if (initiator && selected == null) return;
                probeKeepAlive(now);
            }
            case ESTABLISHED -> {
                stream.tick();
                probeKeepAlive(now);
                // A stream stall is tolerated for 3000 beyond deadMillis before the link is
                // treated as dead.
                if (now - lastInbound > config.deadMillis()) fail("peer stopped answering");
                else if (stream.stalledMillis() > config.deadMillis() + 3000) {
                    fail("peer stopped acknowledging data");
                }
            }
            default -> { }
        }
    }

    /**
     * Pings are allowed once DTLS is complete, even before ESTABLISHED, so the peer's PONG gives
     * this side the first application frame it needs to become established.
     */
    private void probeKeepAlive(long now) throws IOException {
        if (state != State.ESTABLISHED && !(state == State.HANDSHAKING && dtls != null && dtls.established())) return;
        if (now - lastPingSent >= config.keepaliveMillis()) {
            lastPingSent = now;
            // A 9-byte frame: type, then the low 32 bits of the id big-endian in bytes 1 to 4,
            // with bytes 5 to 8 left zero. For example, id 258 becomes 3, 0, 0, 1, 2.
            byte[] ping = new byte[9];
            ping[0] = PING;
            long id = ++pingCounter;
            for (int i = 0; i < 4; i++) ping[1 + i] = (byte) (id >>> (24 - 8 * i));
            // Keep send times of the last 8 pings for round-trip measurement.
            pingTimes.put((int) id, now);
            // The map keeps insertion order, so the oldest ping is evicted and at most 8 stay
            // pending.
            if (pingTimes.size() > 8) pingTimes.remove(pingTimes.keySet().iterator().next());
            sendProtected(ping);
        }
    }

    /**
     * Maps a ping id to its send time; a PONG removes its entry and the difference becomes rtt.
     */
    private final Map<Integer, Long> pingTimes = new LinkedHashMap<>();

    // Application data.

    private void onHandshakeDone() throws IOException {
        // Received messages only count and queue here; they reach the listener in drain().
        // IOException from a stream send is swallowed by sendFrame.
        stream = new ReliableStream(this::sendFrame, bytes -> { messagesIn++; deliver(bytes); }, clock, dtls.maxApplicationBytes());
        lastInbound = clock.getAsLong();
        // Zero forces an immediate ping in the next line.
        lastPingSent = 0;
        probeKeepAlive(clock.getAsLong());
    }

    /**
     * Queues the message instead of calling the listener so delivery happens in drain(), after
     * state changes such as ESTABLISHED are queued.
     */
    private void deliver(byte[] message) {
        pendingDeliveries.add(message);
    }

    private final List<byte[]> pendingDeliveries = new ArrayList<>();

    /**
     * Receives one decrypted, non-empty frame. First bytes 3, 4 and 5 are link control; anything
     * else belongs to the stream.
     */
    private void application(byte[] frame) throws IOException {
        lastInbound = clock.getAsLong();
        sawPeerTraffic = true;
        switch (frame[0]) {
            case PING -> {
                // Echoes the whole ping with the type changed, so the id returns unchanged in
                // bytes 1 to 4.
                byte[] pong = frame.clone();
                pong[0] = PONG;
                sendProtected(pong);
            }
            case PONG -> {
                if (frame.length >= 5) {
                    int id = ((frame[1] & 0xff) << 24) | ((frame[2] & 0xff) << 16)
                            | ((frame[3] & 0xff) << 8) | (frame[4] & 0xff);
                    Long sent = pingTimes.remove(id);
                    if (sent != null) rtt = Math.max(0, clock.getAsLong() - sent);
                }
            }
            case CLOSE -> { fail("peer closed the connection"); return; }
            default -> { if (stream != null) stream.onFrame(frame); }
        }
        // Becomes ESTABLISHED only after the handshake is done and a frame has come from the peer.
        if (state == State.HANDSHAKING && dtls.established() && sawPeerTraffic) {
            state = State.ESTABLISHED;
            announced = true;
            pendingEvents.add(() -> listener.established(this));
        }
        drain();
    }

    private final List<Runnable> pendingEvents = new ArrayList<>();

    /**
     * Copies and clears both queues before calling out, so a listener that sends or triggers
     * further events cannot change the lists being walked. Events run first, so established()
     * comes before the first message.
     */
    private void drain() {
        List<Runnable> events = new ArrayList<>(pendingEvents);
        pendingEvents.clear();
        List<byte[]> messages = new ArrayList<>(pendingDeliveries);
        pendingDeliveries.clear();
        if (events.isEmpty() && messages.isEmpty()) return;
        for (Runnable event : events) event.run();
        for (byte[] message : messages) listener.message(this, message);
    }

    private void sendFrame(byte[] frame) {
        try { sendProtected(frame); } catch (IOException ignored) { }
    }

    /**
     * Does nothing until both a DTLS session and a selected address exist.
     */
    private void sendProtected(byte[] frame) throws IOException {
        if (dtls == null || selected == null) return;
        sendRaw(dtls.protect(frame), selected);
    }

    /**
     * Probes bypass this method, so bytesSent counts only DTLS datagrams.
     */
    private void sendRaw(byte[] bytes, InetSocketAddress to) throws IOException {
        if (socket == null || socket.isClosed() || to == null) return;
        socket.send(new DatagramPacket(bytes, bytes.length, to));
        bytesSent += bytes.length;
    }

    private void fail(String reason) {
        terminate(State.FAILED, reason, true);
    }

    /**
     * Idempotent, because a second call sees CLOSED or FAILED and returns. CLOSE is sent twice,
     * since either datagram may be lost. Closing the socket ends a blocked receive, and stop keeps
     * the loop from reporting that as a failure. The listener is told last, outside the lock.
     */
    private void terminate(State finalState, String reason, boolean notifyPeer) {
        lock.lock();
        try {
            if (state == State.CLOSED || state == State.FAILED) return;
            if (notifyPeer && dtls != null && selected != null && dtls.established() && socket != null
                    && !socket.isClosed()) {
                try {
                    byte[] bye = new byte[]{CLOSE};
                    sendProtected(bye);
                    sendProtected(bye);
                } catch (IOException | RuntimeException ignored) { }
            }
            state = finalState;
            closeReason = reason;
            stop = true;
            if (dtls != null) dtls.close();
        } finally {
            lock.unlock();
        }
        if (socket != null) socket.close();
        listener.closed(this, reason);
    }

    private static byte[] tag(String initiatorFingerprint, String responderFingerprint) {
        try {
            return Arrays.copyOf(MessageDigest.getInstance("SHA-256")
                    .digest((initiatorFingerprint + "|" + responderFingerprint).getBytes(StandardCharsets.UTF_8)), 8);
        } catch (Exception failure) {
            throw new IllegalStateException(failure);
        }
    }

    static String format(InetSocketAddress address) {
        String host = address.getAddress().getHostAddress();
        int zone = host.indexOf('%');
        if (zone >= 0) host = host.substring(0, zone);
        return (address.getAddress() instanceof Inet6Address ? "[" + host + "]" : host) + ":" + address.getPort();
    }

    /**
     * Splits at the last colon, so bracketed IPv6 works. The host may contain only hex digits,
     * colons and dots, which limits it to numeric IPv4 or IPv6 literals. Text without a colon
     * throws in substring and returns null, as do texts over 80 characters and ports outside 1 to
     * 65535.
     */
    static InetSocketAddress parse(String text) {
        try {
            if (text == null || text.length() > 80) return null;
            int colon = text.lastIndexOf(':');
            String host = text.substring(0, colon);
            if (host.startsWith("[") && host.endsWith("]")) host = host.substring(1, host.length() - 1);
            if (!host.matches("[0-9a-fA-F:.]+")) return null;
            int port = Integer.parseInt(text.substring(colon + 1));
            if (port < 1 || port > 65535) return null;
            return new InetSocketAddress(InetAddress.getByName(host), port);
        } catch (IOException | RuntimeException badCandidate) {
            return null;
        }
    }
}
