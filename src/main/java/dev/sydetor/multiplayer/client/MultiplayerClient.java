/*
 * Keeps one WebSocket session to a multiplayer backend and builds room control, request/reply
 * matching, heartbeats and optional peer-to-peer direct links on top of it. Public calls take the
 * single lock, build JSON frames and put them on an urgent or a data queue; a token-bucket pump
 * writes one frame at a time. Incoming text is joined by Listener, parsed in handleFrame and
 * routed by type to handlers that update the room, pending futures and links. A socket generation
 * counter ties every callback, timer and send completion to the socket that started it, so late
 * events from an older socket are dropped. Listener notifications go to the callback executor, and
 * timed work runs on one lazily created daemon scheduler thread. Direct links are negotiated with
 * signal messages over the socket and coordinated through reserved underscore relay channels for
 * the switch and the fallback replay.
 */
package dev.sydetor.multiplayer.client;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.sydetor.multiplayer.MpMessage;
import dev.sydetor.multiplayer.MpProtocol;
import dev.sydetor.multiplayer.MpProtocolException;
import dev.sydetor.multiplayer.direct.DirectConfig;
import dev.sydetor.multiplayer.direct.DirectLink;

import java.io.IOException;
import java.net.URI;
import java.net.http.HttpClient;
import java.net.http.WebSocket;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionException;
import java.util.concurrent.CompletionStage;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ThreadLocalRandom;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;
import java.util.function.Consumer;
import java.util.function.Supplier;

/**
 * One managed connection to the multiplayer backend: a single WebSocket to
 * {@code /v1/multiplayer}, heartbeats with latency measurement, and jittered
 * exponential reconnect backoff.
 *
 * <p>Peer data goes through the backend relay. When both sides of a pair allow
 * direct transport, the client exchanges signaling data over the WebSocket and
 * switches that pair to a {@link DirectLink}, falling back to the relay when the
 * direct path fails. The transport change is reported per peer.
 *
 * <p>All listener callbacks run on the callback executor, never on the socket
 * thread, so a slow listener cannot stall the connection. Sends are queued and
 * written asynchronously.
 */
public final class MultiplayerClient implements AutoCloseable {

    /**
     * Applies to the data queue and the urgent queue separately; a full data queue reports
     * send_queue_full to listeners, while a full urgent queue drops the frame silently.
     */
    private static final int MAX_QUEUED_FRAMES = 512;
    /**
     * Counted since the last welcome; reaching it makes scheduleReconnectLocked give up and move
     * the client to FAILED.
     */
    private static final int MAX_RECONNECT_ATTEMPTS = 12;
    /**
     * Fixed delay between heartbeat ticks once welcomed; the first tick runs one second after the
     * welcome.
     */
    private static final long PING_MILLIS = 15_000L;
    /**
     * Measured from the last pong of any kind; with pings every 15 seconds, roughly three pongs
     * can be missed before pingTick drops the socket.
     */
    private static final long PONG_DEADLINE_MILLIS = 50_000L;
    /**
     * Delay before an online socket with no room and no pending request is closed.
     */
    private static final long IDLE_CLOSE_MILLIS = 20_000L;
    /**
     * Counted from when request is called, so time spent connecting is included.
     */
    private static final long REQUEST_TIMEOUT_MILLIS = 12_000L;
    /**
     * Reserved relay channels for peer latency; the leading underscore keeps them out of
     * sendToPeer, broadcast and the game listeners.
     */
    private static final String PEER_PING = "_ping";
    private static final String PEER_PONG = "_pong";

    /** Everything the client needs to reach a backend. */
    public record Config(
            URI endpoint,
            Supplier<String> token,
            String displayName,
            boolean directAllowed,
            Executor callbacks,
            DirectConfig direct) {
        /**
         * Shorter form for callers that use the default direct-link settings.
         */
        public Config(URI endpoint, Supplier<String> token, String displayName,
                      boolean directAllowed, Executor callbacks) {
            this(endpoint, token, displayName, directAllowed, callbacks, DirectConfig.defaults());
        }
    }

    /**
     * Immutable after construction; the token supplier is read again on every connect, so a
     * refreshed token is picked up on reconnect.
     */
    private final Config config;
    /**
     * Guards every mutable field below, including peerLinks, both send queues and the pacing
     * tokens; scheduled tasks and socket callbacks all take it.
     */
    private final Object lock = new Object();
    /**
     * Copy-on-write so listeners can be added or removed without the lock while dispatch iterates
     * them on the callback thread.
     */
    private final List<MultiplayerListener> listeners = new CopyOnWriteArrayList<>();
    /** Runs listener callbacks. */
    private final Executor callbacks;
    /**
     * Non-null only when the client created its own executor, so close shuts down that one and
     * never one supplied by the caller.
     */
    private final ExecutorService ownCallbacks;

    /**
     * Source of request ids, rendered in base 36; for example the value 36 is sent as "10".
     */
    private final AtomicLong requestIds = new AtomicLong(1);

    /**
     * Created on first use by ensureScheduler; its one thread runs reconnects, heartbeats, pacing
     * wake-ups, request timeouts and link retries one at a time.
     */
    private ScheduledExecutorService scheduler;
    /**
     * Built on the first connect and reused for every reconnect.
     */
    private HttpClient http;
    private WebSocket socket;
    /**
     * Incremented for each connect attempt, each handled disconnect and each idle close; socket
     * callbacks, send completions and pacing timers capture it and do nothing when it has moved
     * on.
     */
    private long socketGeneration;

    // Connection state (guarded by lock).
    private ConnectionState state = ConnectionState.OFFLINE;
    /**
     * Last text passed to setState; together with state it suppresses repeated notifications.
     */
    private String detail = "";
    private String lastError;
    /**
     * Whether a lost connection should be re-established; requests set it, and it is cleared by a
     * fatal close, exhausted retries, a closed room, an idle close and close.
     */
    private boolean wantOnline;
    /**
     * Once set by close nothing reconnects, and new requests fail at once.
     */
    private boolean closed;
    /**
     * Reconnect attempts since the last welcome; zero makes connectLocked report CONNECTING
     * instead of RECONNECTING.
     */
    private int attempts;
    /**
     * Latest room as sent by the server, with placeholder transport and latency; callers only see
     * copies made by decorate.
     */
    private RoomInfo room;
    /**
     * Relay round trip in milliseconds per peer from the underscore ping channels; pruned when
     * peers leave and cleared when the room goes.
     */
    private final Map<String, Long> peerLatency = new HashMap<>();
    /**
     * Futures keyed by request id, completed by a matching ref in room.state, room.closed or
     * error, or failed by the request timeout.
     */
    private final Map<String, CompletableFuture<MpMessage>> pending = new HashMap<>();
    /** Actions that must run once the welcome for the current socket arrives. */
    private final List<Runnable> afterWelcome = new ArrayList<>();
    /**
     * Ordinary data frames; the pump only takes from here when the urgent queue is empty.
     */
    private final ArrayDeque<String> outbox = new ArrayDeque<>();
    /**
     * True while one sendText is in flight; the JDK WebSocket does not allow a second send to
     * start before the previous one completes, so pump sends strictly one frame at a time.
     */
    private boolean sending;
    /**
     * Collects the fragments of one incoming text message until its last part; emptied whenever a
     * new socket opens.
     */
    private final StringBuilder partial = new StringBuilder();
    /**
     * Default until the welcome supplies a value; it bounds outgoing payloads (less 64 for the
     * envelope), incoming relay data and the reassembly buffer.
     */
    private int maxPayload = MpProtocol.MAX_PAYLOAD_DEFAULT;
    /**
     * Wall-clock time of the last pong, reset at welcome so the deadline counts from the start of
     * the session.
     */
    private long lastPongAt;
    /**
     * Stays -1 until a pong matching the latest ping arrives.
     */
    private long serverLatency = -1;
    /**
     * Milliseconds from nanoTime, a monotonic clock, because pongIn subtracts it from nanoTime as
     * well.
     */
    private long pingSentAt;
    /**
     * Only a pong echoing this number updates the latency, so a late pong for an older ping is not
     * measured against a newer send time.
     */
    private long pingCounter;
    private ScheduledFuture<?> pingTask;
    private ScheduledFuture<?> reconnectTask;
    private ScheduledFuture<?> idleTask;
    private ScheduledFuture<?> timeoutTask;
    /**
     * Set by an auth_failed or unsupported_version error so the disconnect that follows counts as
     * fatal whatever its close code; cleared at every handled disconnect.
     */
    private boolean lastErrorIsFatal;

    /**
     * Without a supplied executor the client makes one daemon thread, so notifications run in
     * order and do not keep the JVM alive.
     */
    public MultiplayerClient(Config config) {
        this.config = config;
        if (config.callbacks() != null) {
            this.callbacks = config.callbacks();
            this.ownCallbacks = null;
        } else {
            ExecutorService own = Executors.newSingleThreadExecutor(r -> {
                Thread t = new Thread(r, "SydeTor-MP-Events");
                t.setDaemon(true);
                return t;
            });
            this.ownCallbacks = own;
            this.callbacks = own;
        }
    }

    /** Derives the multiplayer WebSocket endpoint from the backend base URL. */
    public static URI endpointFor(URI backend) {
        String scheme = "https".equalsIgnoreCase(backend.getScheme()) ? "wss" : "ws";
        String authority = backend.getRawAuthority();
        return URI.create(scheme + "://" + authority + MpProtocol.PATH);
    }

    public void addListener(MultiplayerListener listener) { listeners.add(listener); }

    public void removeListener(MultiplayerListener listener) { listeners.remove(listener); }

    public ConnectionState state() {
        synchronized (lock) { return state; }
    }

    public String lastError() {
        synchronized (lock) { return lastError; }
    }

    /**
     * ONLINE is set only in welcome, so true means the server accepted the hello.
     */
    public boolean authenticated() {
        synchronized (lock) { return state == ConnectionState.ONLINE; }
    }

    /**
     * In milliseconds, from the last matching ping and pong; -1 before the first one.
     */
    public long serverLatencyMillis() {
        synchronized (lock) { return serverLatency; }
    }

    /**
     * Builds a new decorated copy on every call, so the result reflects transport and latency at
     * the time of the call.
     */
    public RoomInfo room() {
        synchronized (lock) { return room == null ? null : decorate(room); }
    }

    public boolean directAllowed() {
        return config.directAllowed();
    }

    /**
     * Which transport currently reaches {@code peerId}. {@link TransportKind#NONE}
     * for unknown or self peers.
     */
    public TransportKind transportTo(String peerId) {
        // Unlike decorate, offline members still report RELAY or DIRECT here; DIRECT means
        // outgoing data currently uses the direct link.
        synchronized (lock) {
            if (room == null || room.peer(peerId) == null || peerId.equals(room.selfPeer())) {
                return TransportKind.NONE;
            }
            return linkKind(peerId);
        }
    }

    /** A read-only snapshot of one direct path, for the debug screen. */
    public record DirectDiagnostics(String state, String remoteAddress, int localPort,
                                    String reflexiveAddress, long rttMillis,
                                    long bytesSent, long bytesReceived) {}

    /** Diagnostics for the direct link to {@code peerId}, or {@code null} when none exists. */
    public DirectDiagnostics directDiagnostics(String peerId) {
        // The link stays in its entry after it fails or closes, so this may report a FAILED or
        // CLOSED link rather than null.
        synchronized (lock) {
            PeerLink entry = peerLinks.get(peerId);
            if (entry == null || entry.link == null) return null;
            DirectLink l = entry.link;
            return new DirectDiagnostics(l.state().name(),
                    l.remoteAddress() == null ? null : l.remoteAddress().toString(),
                    l.localPort(),
                    l.reflexiveAddress() == null ? null : l.reflexiveAddress().toString(),
                    l.rttMillis(),
                    l.bytesSent(),
                    l.bytesReceived());
        }
    }

    /**
     * Drops the direct path beneath an existing link without touching the
     * signaling connection, so traffic has to fail over to the backend relay.
     */
    public void simulateDirectPathFailure(String peerId) {
        // Has no effect when the peer has no link entry or the entry never started a link.
        synchronized (lock) {
            PeerLink entry = peerLinks.get(peerId);
            if (entry != null && entry.link != null) entry.link.simulatePathFailure();
        }
    }

    // ---------------- room control ----------------

    public CompletableFuture<RoomInfo> createRoom(String game, int maxMembers) {
        // The future resolves with the room held once the reply is handled, not with the reply
        // message itself.
        return roomRequest(MpMessage.of(MpProtocol.ROOM_CREATE).put("game", game).put("max", maxMembers));
    }

    public CompletableFuture<RoomInfo> joinRoom(String code) {
        // A null code is sent as an empty string and left for the server to reject.
        return roomRequest(MpMessage.of(MpProtocol.ROOM_JOIN).put("code", code == null ? "" : code));
    }

    public CompletableFuture<Void> leaveRoom() {
        return simpleRequest(MpProtocol.ROOM_LEAVE);
    }

    public CompletableFuture<Void> closeRoom() {
        return simpleRequest(MpProtocol.ROOM_CLOSE);
    }

    /** Sends game data to one member. Never blocks; returns false when not connected. */
    public boolean sendToPeer(String peerId, String channel, String payload) {
        // Underscore channels are reserved for control traffic, so game code cannot send them; a
        // null channel is refused too.
        if (channel == null || channel.startsWith("_")) return false;
        return route(peerId, channel, payload);
    }

    /** Broadcasts game data to everyone except this client. */
    public boolean broadcast(String channel, String payload) {
        // Same reserved-channel rule as sendToPeer; the star target means every other online
        // member.
        if (channel == null || channel.startsWith("_")) return false;
        return route(MpProtocol.BROADCAST, channel, payload);
    }

    /** Drops the socket as if the network failed. */
    public void simulateConnectionLoss() {
        // Reads the socket and generation under the lock so the abort and the disconnect handling
        // refer to the same socket.
        synchronized (lock) {
            WebSocket ws = socket;
            long generation = socketGeneration;
            if (ws == null) return;
            ws.abort();
            // Handling the disconnect here moves the generation on, so the abort's own onError or
            // onClose arrives stale and is ignored; the -1 code is not fatal, so a reconnect
            // follows when one is wanted.
            handleDisconnectLocked(generation, -1, "simulated connection loss");
        }
    }

    // ---------------- lifecycle ----------------

    @Override
    public void close() {
        // A second call returns at once. Under the lock, links go first, then every pending and
        // queued request fails with "closed", timers stop and a normal close is sent before
        // OFFLINE is reported.
        synchronized (lock) {
            if (closed) return;
            closed = true;
            wantOnline = false;
            room = null;
            dropAllLinks();
            failPending(new MultiplayerException("closed", "Multiplayer client closed"));
            cancelTimers();
            closeSocket(WebSocket.NORMAL_CLOSURE, "client closed");
            setState(ConnectionState.OFFLINE, "closed");
        }
        // shutdownNow discards scheduled reconnects, heartbeats and retries that have not run yet.
        if (scheduler != null) scheduler.shutdownNow();
        // shutdown rather than shutdownNow lets notifications already handed over, including the
        // OFFLINE change above, still be delivered.
        if (ownCallbacks != null) ownCallbacks.shutdown();
        if (http != null) {
            // HttpClient.shutdownNow exists only on newer JDKs; any runtime failure here is
            // ignored so close always finishes.
            try { http.shutdownNow(); } catch (RuntimeException ignored) { }
        }
    }

    // ---------------- requests ----------------

    private CompletableFuture<RoomInfo> roomRequest(MpMessage request) {
        // A reply from room.closed leaves room null, so the future may complete with null;
        // failures arrive unwrapped as the original MultiplayerException.
        CompletableFuture<RoomInfo> result = new CompletableFuture<>();
        request(request).whenComplete((reply, failure) -> {
            if (failure != null) {
                result.completeExceptionally(unwrap(failure));
            } else {
                synchronized (lock) {
                    result.complete(room == null ? null : decorate(room));
                }
            }
        });
        return result;
    }

    /**
     * Only success or failure matters here; the reply content is discarded.
     */
    private CompletableFuture<Void> simpleRequest(String type) {
        CompletableFuture<Void> result = new CompletableFuture<>();
        request(MpMessage.of(type)).whenComplete((reply, failure) -> {
            if (failure != null) result.completeExceptionally(unwrap(failure));
            else result.complete(null);
        });
        return result;
    }

    /**
     * Strips one CompletionException layer so callers see the cause raised inside the pipeline.
     */
    private static Throwable unwrap(Throwable failure) {
        return failure instanceof CompletionException c && c.getCause() != null
                ? c.getCause() : failure;
    }

    /**
     * Sends a request correlated by id, resolving with the matching reply or failing
     * with a {@link MultiplayerException} after {@link #REQUEST_TIMEOUT_MILLIS}.
     * Requests made offline are held until the connection is authenticated.
     */
    private CompletableFuture<MpMessage> request(MpMessage message) {
        // The id is set and the future entered in pending before anything is sent, so even an
        // immediate reply finds its future.
        CompletableFuture<MpMessage> future = new CompletableFuture<>();
        String ref = Long.toString(requestIds.getAndIncrement(), 36);
        message.put("id", ref);
        synchronized (lock) {
            // After close a request fails at once without touching the queues.
            if (closed) {
                future.completeExceptionally(new MultiplayerException("closed", "Multiplayer client closed"));
                return future;
            }
            pending.put(ref, future);
            // The send goes through the urgent queue, and enqueueUrgent drops it while no socket
            // exists, which is why it is held until welcome when not online.
            Runnable send = () -> enqueueUrgent(message.toJson());
            if (state == ConnectionState.ONLINE) {
                send.run();
            } else {
                // At most 16 requests wait for a welcome; the 17th fails with busy and its pending
                // entry is removed again.
                if (afterWelcome.size() >= 16) {
                    pending.remove(ref);
                    future.completeExceptionally(new MultiplayerException("busy", "Too many requests while connecting"));
                    return future;
                }
                afterWelcome.add(send);
                wantOnline = true;
                // Only OFFLINE or FAILED starts a new connect, with attempts reset; during
                // CONNECTING or RECONNECTING the attempt already under way runs the queue at its
                // welcome.
                if (state == ConnectionState.OFFLINE || state == ConnectionState.FAILED) {
                    attempts = 0;
                    connectLocked();
                }
            }
            // The timer is never cancelled; a reply that comes first removes the pending entry,
            // which turns the timer into a no-op, and a reply after the timer finds nothing and is
            // ignored.
            scheduleLocked(REQUEST_TIMEOUT_MILLIS, () -> {
                CompletableFuture<MpMessage> late;
                synchronized (lock) { late = pending.remove(ref); }
                if (late != null) late.completeExceptionally(
                        new MultiplayerException("timeout", "The server did not answer in time"));
            });
            return future;
        }
    }

    /**
     * Returns false without queuing when closed, not in a room, not online, when the channel fails
     * the protocol pattern, or when the payload is longer than maxPayload minus 64 characters, for
     * example 16320 at the default 16384.
     */
    private boolean route(String to, String channel, String payload) {
        if (payload == null) payload = "";
        synchronized (lock) {
            if (closed || room == null || state != ConnectionState.ONLINE) return false;
            if (!MpProtocol.CHANNEL.matcher(channel).matches()) return false;
            if (payload.length() > maxPayload - 64) return false;
            // Unicast needs an online member other than self; it goes direct when outgoing data to
            // that peer uses the link, otherwise through the relay.
            if (!to.equals(MpProtocol.BROADCAST)) {
                PeerInfo peer = room.peer(to);
                if (peer == null || !peer.online() || to.equals(room.selfPeer())) return false;
                PeerLink link = peerLinks.get(to);
                if (link != null && link.outbound) return sendDirect(link, channel, payload);
                enqueue(MpMessage.of(MpProtocol.RELAY).put("to", to).put("ch", channel).put("data", payload).toJson());
                return true;
            }
            boolean anyDirect = false;
            // Without any direct link a broadcast stays a single relay frame addressed to the star
            // target.
            for (PeerLink link : peerLinks.values()) anyDirect |= link.outbound;
            if (!anyDirect) {
                enqueue(MpMessage.of(MpProtocol.RELAY).put("to", MpProtocol.BROADCAST).put("ch", channel).put("data", payload).toJson());
                return true;
            }
            boolean ok = true;
            // With a direct link, the broadcast is split per online peer so each peer gets it on
            // its current transport; the result is false if any direct send fails.
            for (PeerInfo peer : room.peers()) {
                if (peer.self() || !peer.online()) continue;
                PeerLink link = peerLinks.get(peer.peerId());
                if (link != null && link.outbound) {
                    ok &= sendDirect(link, channel, payload);
                } else {
                    enqueue(MpMessage.of(MpProtocol.RELAY).put("to", peer.peerId()).put("ch", channel).put("data", payload).toJson());
                }
            }
            return ok;
        }
    }

    /**
     * Direct frame layout: a two-byte big-endian channel length, the UTF-8 channel, then the UTF-8
     * payload; channel "pos" gives bytes 00 03 'p' 'o' 's' followed by the payload.
     */
    private boolean sendDirect(PeerLink link, String channel, String payload) {
        byte[] ch = channel.getBytes(StandardCharsets.UTF_8);
        byte[] data = payload.getBytes(StandardCharsets.UTF_8);
        byte[] message = new byte[2 + ch.length + data.length];
        message[0] = (byte) (ch.length >> 8);
        message[1] = (byte) ch.length;
        System.arraycopy(ch, 0, message, 2, ch.length);
        System.arraycopy(data, 0, message, 2 + ch.length, data.length);
        return link.link.send(message);
    }

    // ---------------- connecting ----------------

    private void connectLocked() {
        // Runs under the lock and starts one asynchronous connect; the outcome arrives in the
        // completion handler below or through the Listener.
        if (closed) return;
        ensureScheduler();
        String token;
        // A throwing token supplier is treated the same as having no token.
        try {
            token = config.token().get();
        } catch (RuntimeException failure) {
            token = null;
        }
        // A missing token goes through the normal backoff and counts as an attempt, so a token
        // that never arrives ends in FAILED.
        if (token == null || token.isBlank()) {
            // No token yet: retry later.
            lastError = "Not registered with the server yet";
            scheduleReconnectLocked("not registered");
            return;
        }
        // For example attempts 3 reports RECONNECTING with "reconnecting (attempt 3)".
        setState(attempts == 0 ? ConnectionState.CONNECTING : ConnectionState.RECONNECTING,
                attempts == 0 ? "connecting" : "reconnecting (attempt " + attempts + ")");
        // The new generation is taken before building, so late callbacks from any earlier socket
        // are already stale.
        long generation = ++socketGeneration;
        String helloToken = token;
        if (http == null) {
            http = HttpClient.newBuilder().connectTimeout(Duration.ofSeconds(8)).build();
        }
        http.newWebSocketBuilder()
                .connectTimeout(Duration.ofSeconds(8))
                .header("User-Agent", "SydeTor-Multiplayer")
                .buildAsync(config.endpoint(), new Listener(generation))
                .whenComplete((ws, connectFailure) -> {
                    synchronized (lock) {
                        // A newer attempt or a close happened while connecting, so the socket that
                        // just opened is aborted instead of being adopted.
                        if (generation != socketGeneration || closed) {
                            if (ws != null) ws.abort();
                            return;
                        }
                        if (connectFailure != null) {
                            // A failed connect goes through the same disconnect path as a lost
                            // socket and so into backoff.
                            handleDisconnectLocked(generation, -1, rootMessage(connectFailure));
                            return;
                        }
                        // A fresh socket starts with empty reassembly, empty queues, no send in
                        // flight, no pacing timer and a full token budget.
                        socket = ws;
                        partial.setLength(0);
                        outbox.clear();
                        urgent.clear();
                        sending = false;
                        pumpScheduled = false;
                        // Same budget formula as pump; a rate of 30 gives 24 tokens.
                        sendTokens = Math.max(2, sendRate * 0.8);
                        sendTokensAt = System.currentTimeMillis();
                        // The hello carries the token, the display name (defaulting to "Player")
                        // and whether this side allows direct links.
                        MpMessage hello = MpMessage.of(MpProtocol.HELLO)
                                .put("v", MpProtocol.VERSION)
                                .put("token", helloToken)
                                .put("name", config.displayName() == null ? "Player" : config.displayName())
                                .put("direct", config.directAllowed());
                        // The hello goes to the front of the urgent queue so it is the first frame
                        // on the new socket.
                        enqueueFirst(hello.toJson());
                    }
                });
    }

    /**
     * Follows causes to the deepest one; a cause without a message yields its simple class name
     * instead.
     */
    private static String rootMessage(Throwable failure) {
        Throwable t = unwrap(failure);
        while (t.getCause() != null && t.getCause() != t) t = t.getCause();
        String text = t.getMessage();
        return text == null || text.isBlank() ? t.getClass().getSimpleName() : text;
    }

    /**
     * Ignored for stale generations. Moving the generation on invalidates in-flight sends, pacing
     * timers and listener callbacks for this socket, and unsent frames in both queues are lost.
     */
    private void handleDisconnectLocked(long generation, int code, String reason) {
        if (generation != socketGeneration || closed) return;
        socketGeneration++;
        socket = null;
        outbox.clear();
        urgent.clear();
        sending = false;
        cancel(pingTask);
        // Pending requests fail with "disconnected" only when nothing waits for a welcome;
        // otherwise every pending future, including ones already sent, stays alive for the
        // reconnect.
        failPendingKeepQueued();
        // These close codes, or a preceding auth or version error, end the session without
        // reconnecting; the room is dropped and every queued request fails.
        boolean fatal = code == MpProtocol.CLOSE_REPLACED
                || code == MpProtocol.CLOSE_AUTH
                || code == MpProtocol.CLOSE_PROTOCOL
                || code == MpProtocol.CLOSE_RATE
                || code == MpProtocol.CLOSE_LEFT;
        if (lastErrorIsFatal) fatal = true;
        lastErrorIsFatal = false;
        if (fatal) {
            // A message set by a server error is kept; otherwise the close code is recorded.
            if (lastError == null) lastError = "closed by server (" + code + ")";
            wantOnline = false;
            RoomInfo had = room;
            room = null;
            afterWelcomeFailAll(new MultiplayerException("closed", lastError));
            setState(ConnectionState.FAILED, lastError);
            // Code 4001 is reported to listeners as "replaced", every other fatal code as
            // "disconnected".
            if (had != null) notifyRoomClosed(code == MpProtocol.CLOSE_REPLACED ? "replaced" : "disconnected");
            return;
        }
        if (reason != null && !reason.isBlank()) lastError = reason;
        // Nothing to resume and nothing wanted, so the client goes quiet as OFFLINE instead of
        // retrying.
        if (!wantOnline && room == null) {
            setState(ConnectionState.OFFLINE, "disconnected");
            return;
        }
        // The room is kept here so a welcome that reports resumed can carry on with it.
        scheduleReconnectLocked(reason);
    }

    /**
     * Either gives up as FAILED with the room dropped, or schedules the next connect after a
     * jittered delay.
     */
    private void scheduleReconnectLocked(String why) {
        if (closed) return;
        if (attempts >= MAX_RECONNECT_ATTEMPTS) {
            wantOnline = false;
            RoomInfo had = room;
            room = null;
            afterWelcomeFailAll(new MultiplayerException("unreachable",
                    lastError == null ? "Server unreachable" : lastError));
            setState(ConnectionState.FAILED, lastError == null ? "server unreachable" : lastError);
            if (had != null) notifyRoomClosed("lost");
            return;
        }
        attempts++;
        // The base doubles per attempt from one second: 1, 2, 4, 8, 16 seconds, then 32 capped to
        // 30 from the sixth attempt on.
        long base = Math.min(30_000L, 1_000L << Math.min(attempts - 1, 5));
        // The delay is uniform between half the base and the full base; attempt 3 gives base 4000
        // and a delay from 2000 to 4000 ms.
        long delay = base / 2 + ThreadLocalRandom.current().nextLong(base / 2 + 1);
        // Whole seconds, truncated, so 2999 ms shows as "retry in 2s".
        setState(ConnectionState.RECONNECTING, "retry in " + (delay / 1000) + "s"
                + (why == null ? "" : " (" + why + ")"));
        cancel(reconnectTask);
        ensureScheduler();
        // Checks again at fire time because a socket may already exist or the reason to reconnect
        // may have gone.
        reconnectTask = scheduler.schedule(() -> {
            synchronized (lock) {
                if (!closed && wantOnline && socket == null) connectLocked();
            }
        }, delay, TimeUnit.MILLISECONDS);
    }

    /**
     * Each instance belongs to one connect attempt and compares its generation with the current
     * one before touching shared state.
     */
    private final class Listener implements WebSocket.Listener {
        private final long generation;

        Listener(long generation) { this.generation = generation; }

        @Override
        public void onOpen(WebSocket webSocket) {
            // Demand is one message at a time; onText asks for the next only after handling the
            // current one, so frames are handled in order.
            webSocket.request(1);
        }

        @Override
        public CompletionStage<?> onText(WebSocket webSocket, CharSequence data, boolean last) {
            // Reassembly happens under the lock, but parsing and handling run after it is
            // released; handleFrame takes the lock itself.
            String frame = null;
            synchronized (lock) {
                if (generation != socketGeneration) return null;
                partial.append(data);
                // The cap matches the parse limit in handleFrame; at the default 16384 it is 73728
                // characters.
                if (partial.length() > maxPayload * 4 + 8192) {
                    partial.setLength(0);
                    closeSocket(1009, "too large");
                } else if (last) {
                    frame = partial.toString();
                    partial.setLength(0);
                }
            }
            // The frame is handled before more input is requested, keeping incoming messages
            // strictly ordered.
            if (frame != null) handleFrame(generation, frame);
            webSocket.request(1);
            return null;
        }

        @Override
        public CompletionStage<?> onClose(WebSocket webSocket, int code, String reason) {
            synchronized (lock) {
                // The server's close code reaches the fatal-code check in handleDisconnectLocked.
                handleDisconnectLocked(generation, code, reason);
            }
            return null;
        }

        @Override
        public void onError(WebSocket webSocket, Throwable error) {
            synchronized (lock) {
                // Errors use code -1, which is never fatal by itself.
                handleDisconnectLocked(generation, -1, rootMessage(error));
            }
        }
    }

    /**
     * Frames that fail to parse are dropped. A protocol error raised inside a handler stops the
     * rest of that handler, and changes it already made stay in place.
     */
    private void handleFrame(long generation, String text) {
        MpMessage message;
        try {
            message = MpMessage.parse(text, maxPayload * 4 + 8192);
        } catch (MpProtocolException ignored) {
            return; // malformed frames are ignored, never fatal
        }
        try {
            synchronized (lock) {
                if (generation != socketGeneration || closed) return;
                switch (message.type()) {
                    case MpProtocol.WELCOME -> welcome(message);
                    case MpProtocol.ROOM_STATE -> roomState(message);
                    case MpProtocol.ROOM_CLOSED -> roomClosed(message);
                    case MpProtocol.RELAY -> relayIn(message);
                    case MpProtocol.SIGNAL -> signalIn(message);
                    case MpProtocol.ERROR -> errorIn(message);
                    case MpProtocol.PONG -> pongIn(message);
                    // Only records the server's reason, cut to 64 characters; the disconnect
                    // itself is handled when the socket closes.
                    case MpProtocol.BYE -> lastError = "server: " + message.str("reason", 64);
                    default -> { } // unknown types are ignored
                }
            }
        } catch (MpProtocolException ignored) {
            // a truncated or malformed frame from the server is ignored
        }
    }

    /**
     * Resets the backoff, adopts the server's limits clamped to 256..1048576 bytes and 1..10000
     * messages per second, and starts the heartbeat.
     */
    private void welcome(MpMessage message) throws MpProtocolException {
        attempts = 0;
        cancel(reconnectTask);
        maxPayload = Math.clamp(message.integer("maxPayload", MpProtocol.MAX_PAYLOAD_DEFAULT), 256, 1_048_576);
        sendRate = Math.clamp(message.integer("messagesPerSecond", 30L), 1, 10_000);
        boolean resumed = message.bool("resumed", false);
        lastPongAt = System.currentTimeMillis();
        lastError = null;
        setState(ConnectionState.ONLINE, "connected");
        ensureScheduler();
        cancel(pingTask);
        pingTask = scheduler.scheduleWithFixedDelay(this::pingTick,
                1000L, PING_MILLIS, TimeUnit.MILLISECONDS);
        // If the server did not resume the session, a room held from before is gone on its side,
        // so it is dropped and listeners hear "lost".
        if (room != null && !resumed) {
            // The server no longer knows this room - tell the UI clearly.
            room = null;
            peerLatency.clear();
            notifyRoomClosed("lost");
        }
        // Queued requests run in the order they were made; the list is cleared before they run.
        List<Runnable> queued = new ArrayList<>(afterWelcome);
        afterWelcome.clear();
        for (Runnable run : queued) run.run();
        // A fresh session with no room and no queued request closes itself after the idle delay.
        if (!resumed && queued.isEmpty() && room == null) scheduleIdleCloseLocked();
    }

    /**
     * Rebuilds the room from the server's snapshot. "you" is required, while the event is optional
     * and defaults to kind "state"; transport and latency are placeholders until decorate fills
     * them.
     */
    private void roomState(MpMessage message) throws MpProtocolException {
        JsonObject info = message.raw().getAsJsonObject("room");
        String you = message.require("you", MpProtocol.MAX_ID);
        JsonObject event = message.raw().has("event") ? message.raw().getAsJsonObject("event") : new JsonObject();
        String kind = event.has("kind") ? event.get("kind").getAsString() : "state";
        String subject = event.has("peer") ? event.get("peer").getAsString() : null;
        String reason = event.has("reason") ? event.get("reason").getAsString() : null;
        RoomInfo previous = room;
        List<PeerInfo> peers = new ArrayList<>();
        String host = info.get("host").getAsString();
        JsonArray members = info.getAsJsonArray("members");
        for (JsonElement element : members) {
            JsonObject m = element.getAsJsonObject();
            String peer = m.get("peer").getAsString();
            peers.add(new PeerInfo(peer, m.get("name").getAsString(), m.get("online").getAsBoolean(),
                    m.get("direct").getAsBoolean(), peer.equals(you), peer.equals(host),
                    TransportKind.NONE, -1));
        }
        RoomInfo next = new RoomInfo(info.get("id").getAsString(), info.get("code").getAsString(),
                info.get("game").getAsString(), info.get("max").getAsInt(), host, you,
                info.get("expiresAt").getAsLong(), Collections.unmodifiableList(peers));
        room = next;
        // Being in a room cancels any pending idle close.
        cancel(idleTask);
        // Latency entries are kept only for peers still in the room.
        peerLatency.keySet().removeIf(id -> next.peer(id) == null);
        RoomInfo view = decorate(next);
        PeerInfo subjectPeer = subject == null ? null : view.peer(subject);
        // A peer that left is no longer in the new room, so its info for the "left" event comes
        // from the previous room.
        PeerInfo previousSubject = previous == null || subject == null ? null : previous.peer(subject);
        String ref = message.str("ref", MpProtocol.MAX_ID);
        // onRoom is dispatched for every snapshot, before the event-specific callback below.
        dispatch(l -> l.onRoom(view, kind, subject));
        switch (kind) {
            case "joined" -> {
                if (subjectPeer != null && !subjectPeer.self()) {
                    dispatch(l -> l.onPeerJoined(view, subjectPeer));
                    // Pinging on join or reconnect gives a latency figure without waiting for the
                    // next heartbeat tick.
                    peerPingNow(subject);
                }
            }
            case "left" -> {
                if (previousSubject != null) {
                    dispatch(l -> l.onPeerLeft(view, previousSubject, reason));
                }
            }
            case "online" -> {
                if (subjectPeer != null && !subjectPeer.self()) {
                    dispatch(l -> l.onPeerPresence(view, subjectPeer, true));
                    peerPingNow(subject);
                }
            }
            case "offline" -> {
                if (subjectPeer != null && !subjectPeer.self()) {
                    dispatch(l -> l.onPeerPresence(view, subjectPeer, false));
                }
            }
            default -> { }
        }
        // A ref ties this snapshot to a request, whose future completes only after the
        // notifications above have been handed over.
        if (ref != null) {
            CompletableFuture<MpMessage> waiting = pending.remove(ref);
            if (waiting != null) waiting.complete(message);
        }
        // Runs last so new, departed or offline peers get their links started or dropped against
        // the updated room.
        maintainLinks();
    }

    /**
     * Completes the request that caused the close, notifies listeners only if a room was held, and
     * then lets the socket go idle.
     */
    private void roomClosed(MpMessage message) throws MpProtocolException {
        String reason = message.str("reason", 32);
        String ref = message.str("ref", MpProtocol.MAX_ID);
        boolean had = room != null;
        room = null;
        peerLatency.clear();
        if (ref != null) {
            CompletableFuture<MpMessage> waiting = pending.remove(ref);
            if (waiting != null) waiting.complete(message);
        }
        if (had) notifyRoomClosed(reason == null ? "closed" : reason);
        wantOnline = false;
        scheduleIdleCloseLocked();
    }

    /**
     * Underscore channels are handled internally; everything else reaches listeners tagged RELAY.
     */
    private void relayIn(MpMessage message) throws MpProtocolException {
        String from = message.require("from", MpProtocol.MAX_ID);
        String channel = message.require("ch", MpProtocol.MAX_CHANNEL);
        String data = message.str("data", maxPayload);
        if (data == null) data = "";
        if (channel.startsWith("_")) {
            // The direct-link control channels are consumed first; the ping channels fall through.
            if (directControl(from, channel, data)) return;
            if (channel.equals(PEER_PING)) {
                // The ping data is echoed back unchanged as a pong.
                enqueue(MpMessage.of(MpProtocol.RELAY).put("to", from).put("ch", PEER_PONG).put("data", data).toJson());
            } else if (channel.equals(PEER_PONG)) {
                try {
                    // The data is the sender's own millisecond clock, so the difference is the
                    // round trip: sent at 1000, received at 1042, giving 42; non-numeric data is
                    // ignored.
                    peerLatency.put(from, Math.max(0, System.nanoTime() / 1_000_000 - Long.parseLong(data)));
                } catch (NumberFormatException ignored) { }
            }
            // Unknown underscore channels are dropped without reaching listeners.
            return;
        }
        PeerMessage delivered = new PeerMessage(from, channel, data, TransportKind.RELAY);
        dispatch(l -> l.onMessage(delivered));
    }

    // ---------------- signaling ----------------

    private void signalIn(MpMessage message) throws MpProtocolException {
        // Signals count only when this side allows direct links and the sender is an online,
        // direct-capable member other than self.
        if (!config.directAllowed()) return;
        String from = message.require("from", MpProtocol.MAX_ID);
        String kind = message.require("kind", 16);
        PeerInfo peer = room == null ? null : room.peer(from);
        if (peer == null || peer.self() || !peer.online() || !peer.directAllowed()) return;
        JsonObject data;
        try {
            // The data is a JSON object in a string of at most 4096 characters, and its id must be
            // exactly eight lowercase hex digits.
            String text = message.str("data", MpProtocol.MAX_SIGNAL_DATA);
            data = text == null ? null : JsonParser.parseString(text).getAsJsonObject();
        } catch (RuntimeException malformed) {
            return;
        }
        if (data == null) return;
        String id = data.has("id") && data.get("id").isJsonPrimitive() ? data.get("id").getAsString() : null;
        if (id == null || !id.matches("[0-9a-f]{8}")) return;

        PeerLink link = peerLinks.get(from);
        switch (kind) {
            case "offer" -> {
                // String order of the two ids decides roles: the smaller one initiates, so an
                // offer reaching the smaller side is dropped.
                boolean weInitiate = room.selfPeer().compareTo(from) < 0;
                if (weInitiate) return; // glare resolved toward the lexically smaller peer
                // The same id on a live link means a repeated delivery of the offer that is
                // already in use.
                if (link != null && link.link != null && id.equals(link.id)
                        && !terminal(link.link)) return; // duplicate delivery
                // An offer needs a 64-digit lowercase hex fingerprint and at least one candidate.
                String fingerprint = fingerprintOf(data);
                List<String> candidates = candidatesOf(data);
                if (fingerprint == null || candidates.isEmpty()) return;
                // A new offer id replaces a live link, which is closed before the new one starts.
                if (link != null && link.link != null && !terminal(link.link)) {
                    link.link.close();
                }
                startLink(from, false, id, fingerprint, candidates);
            }
            case "answer" -> {
                // Only an initiator accepts an answer, and only for its current offer.
                if (link == null || link.link == null || !id.equals(link.id)
                        || !link.link.initiator()) return;
                String fingerprint = fingerprintOf(data);
                List<String> candidates = candidatesOf(data);
                if (fingerprint != null && !candidates.isEmpty()) {
                    link.link.setRemote(fingerprint, candidates);
                }
            }
            // The close reaches linkClosed through LinkEvents.closed, which handles fallback and
            // retry timing.
            case "fail", "bye" -> {
                if (link != null && link.link != null && id.equals(link.id)) {
                    link.link.close();
                }
            }
            default -> { }
        }
    }

    /**
     * Exactly 64 lowercase hex characters, otherwise null.
     */
    private static String fingerprintOf(JsonObject data) {
        String fingerprint = data.has("fp") && data.get("fp").isJsonPrimitive()
                ? data.get("fp").getAsString() : null;
        return fingerprint != null && fingerprint.matches("[0-9a-f]{64}") ? fingerprint : null;
    }

    /**
     * Keeps at most the first eight primitive entries of "c"; other entries are skipped and a
     * missing or non-array "c" gives an empty list.
     */
    private static List<String> candidatesOf(JsonObject data) {
        List<String> out = new ArrayList<>();
        if (data.has("c") && data.get("c").isJsonArray()) {
            for (JsonElement element : data.getAsJsonArray("c")) {
                if (element.isJsonPrimitive() && out.size() < 8) out.add(element.getAsString());
            }
        }
        return out;
    }

    // ---------------- direct links ----------------

    private static final class PeerLink {
        /**
         * One entry per peer outlives link incarnations: attempts, retryAt and gaveUp carry over,
         * while startLink resets the per-link flags.
         */
        final String peer;
        /** Correlates the offer, answer and switch messages of one link. */
        String id;
        DirectLink link;
        /** True once outgoing data to this peer uses the direct link. */
        boolean outbound;
        /**
         * Set when the peer's switch or fallback message for the current id arrives; until then
         * incoming direct data waits in gate.
         */
        boolean swSeen;
        /**
         * Makes the fallback replay happen at most once per link incarnation.
         */
        boolean failedOver;
        /**
         * Set by the peer's fallback message; replayed messages are accepted only after it.
         */
        boolean inboundFailed;
        /**
         * Counts link failures and start failures; established resets it to zero.
         */
        int attempts;
        /**
         * Wall-clock time before which maintainLinks will not start a new link.
         */
        long retryAt;
        /**
         * Once set, maintainLinks skips the peer until the entry is removed and recreated.
         */
        boolean gaveUp;
        /** Inbound deliveries credited from the direct path when it failed (dedup). */
        int deliveredFromLink;
        /**
         * Holds at most 512 early direct messages; later ones are dropped while the gate is
         * closed.
         */
        final List<byte[]> gate = new ArrayList<>();

        PeerLink(String peer) { this.peer = peer; }
    }

    /**
     * Underscore channels keep these control messages away from game code in both directions.
     */
    private static final String CH_SWITCH = "_sw";
    private static final String CH_FALLBACK = "_fb";
    private static final String CH_RESEND = "_rs";

    /**
     * FAILED and CLOSED links can be replaced; any other state counts as live.
     */
    private static boolean terminal(DirectLink link) {
        return link.state() == DirectLink.State.FAILED || link.state() == DirectLink.State.CLOSED;
    }

    /**
     * Guarded by lock; entries are removed only by dropLink and dropAllLinks.
     */
    private final Map<String, PeerLink> peerLinks = new HashMap<>();

    /**
     * Ensures every direct-capable peer has a link running in the correct role.
     * The peer with the lexically smaller id always initiates a pair, so glare
     * never produces two competing offers.
     */
    private void maintainLinks() {
        // Links run only while online in a room with direct transport allowed.
        if (!config.directAllowed() || closed || room == null || state != ConnectionState.ONLINE) {
            return;
        }
        long now = System.currentTimeMillis();
        // A peer that left the room is no longer visited below, so its link is dropped here.
        for (String id : new ArrayList<>(peerLinks.keySet())) {
            if (room.peer(id) == null) dropLink(id);
        }
        for (PeerInfo peer : room.peers()) {
            if (peer.self()) continue;
            // Dropping removes the whole entry, so its attempt count and give-up flag are
            // forgotten.
            if (!peer.online() || !peer.directAllowed()) {
                dropLink(peer.peerId());
                continue;
            }
            PeerLink link = peerLinks.get(peer.peerId());
            if (link != null && link.link != null && !terminal(link.link)) continue;
            // The larger id waits for the other side's offer instead of starting one.
            if (room.selfPeer().compareTo(peer.peerId()) > 0) continue;
            // Honors the give-up flag and the retry time set by earlier failures.
            if (link != null && (link.gaveUp || now < link.retryAt)) continue;
            startLink(peer.peerId(), true, null, null, null);
        }
    }

    /**
     * Reuses or creates the entry and installs the new link before starting it, so events from any
     * older link fail the identity check in post.
     */
    private void startLink(String peer, boolean initiator, String offerId, String remoteFingerprint,
                           List<String> remoteCandidates) {
        PeerLink entry = peerLinks.computeIfAbsent(peer, PeerLink::new);
        // An initiator makes a random id; "%08x" always yields eight hex digits, with -1 giving
        // ffffffff, matching what signalIn accepts.
        String id = offerId != null ? offerId
                : String.format("%08x", ThreadLocalRandom.current().nextInt());
        DirectLink link = new DirectLink(peer, initiator, config.direct(),
                new LinkEvents(peer), System::currentTimeMillis);
        entry.link = link;
        entry.id = id;
        entry.outbound = false;
        entry.swSeen = false;
        entry.failedOver = false;
        entry.inboundFailed = false;
        entry.gate.clear();
        try {
            link.start();
        } catch (IOException failure) {
            // A start failure counts as an attempt and blocks retries for 15 seconds; the retry
            // comes from a later maintainLinks call.
            entry.attempts++;
            entry.retryAt = System.currentTimeMillis() + 15_000L;
            lastError = "direct connection: " + failure.getMessage();
            return;
        }
        // A responder already has the offer, so the remote side is set right after start.
        if (remoteFingerprint != null) {
            link.setRemote(remoteFingerprint, remoteCandidates);
        }
    }

    private void dropLink(String peer) {
        PeerLink link = peerLinks.remove(peer);
        if (link != null && link.link != null) link.link.close();
    }

    /**
     * Closes every link from a copy of the values, then clears the map, so all attempt counts and
     * give-up flags are reset too.
     */
    private void dropAllLinks() {
        for (PeerLink link : new ArrayList<>(peerLinks.values())) {
            if (link.link != null) link.link.close();
        }
        peerLinks.clear();
    }

    /**
     * Hands each DirectLink event to the scheduler thread and the lock, keyed by peer; the
     * scheduler is captured at construction.
     */
    private final class LinkEvents implements DirectLink.Listener {
        private final String peer;
        private final ScheduledExecutorService executor;

        LinkEvents(String peer) {
            this.peer = peer;
            ensureScheduler();
            this.executor = scheduler;
        }

        /** Runs a callback against the CURRENT link incarnation, or ignores it. */
        private void post(DirectLink link, Runnable action) {
            // Events from a link no longer installed for the peer are ignored, and events after
            // the scheduler shut down are dropped.
            try {
                executor.execute(() -> {
                    synchronized (lock) {
                        PeerLink entry = peerLinks.get(peer);
                        if (closed || entry == null || entry.link != link) return;
                        action.run();
                    }
                });
            } catch (RejectedExecutionException ignored) { }
        }

        @Override
        public void gathered(DirectLink link, List<String> candidates) {
            // Sends an offer or an answer depending on role, carrying the current id, the local
            // fingerprint and the gathered candidates as an urgent signal.
            post(link, () -> {
                PeerLink entry = peerLinks.get(peer);
                JsonObject data = new JsonObject();
                data.addProperty("v", 1);
                data.addProperty("id", entry.id);
                data.addProperty("fp", link.fingerprint());
                JsonArray array = new JsonArray();
                candidates.forEach(array::add);
                data.add("c", array);
                enqueueUrgent(MpMessage.of(MpProtocol.SIGNAL).put("to", peer)
                        .put("kind", link.initiator() ? "offer" : "answer")
                        .put("data", data.toString()).toJson());
            });
        }

        @Override
        public void established(DirectLink link) {
            // The switch notice travels over the relay, so the peer sees it after all data relayed
            // earlier; the peer holds direct data until it arrives.
            post(link, () -> {
                PeerLink entry = peerLinks.get(peer);
                // Tell the peer that our data now goes over the direct link; it
                // gates direct data until this switch message arrives.
                enqueue(MpMessage.of(MpProtocol.RELAY).put("to", peer).put("ch", CH_SWITCH).put("data", entry.id).toJson());
                entry.outbound = true;
                entry.attempts = 0;
                dispatch(l -> l.onTransport(peer, TransportKind.DIRECT));
            });
        }

        @Override
        public void message(DirectLink link, byte[] bytes) {
            // Until the switch is seen, direct data is held so relayed and direct messages never
            // interleave out of order.
            post(link, () -> {
                PeerLink entry = peerLinks.get(peer);
                if (!entry.swSeen) {
                    // gate inbound data until the sender confirms the switch, so
                    // ordering never interleaves relayed and direct traffic
                    if (entry.gate.size() < 512) entry.gate.add(bytes);
                    return;
                }
                deliverDirect(peer, bytes);
            });
        }

        @Override
        public void closed(DirectLink link, String reason) {
            // Not routed through post: linkClosed performs the same identity check against the
            // installed link.
            try {
                executor.execute(() -> {
                    synchronized (lock) {
                        if (closed) return;
                        linkClosed(peer, link, reason);
                    }
                });
            } catch (RejectedExecutionException ignored) { }
        }
    }

    /**
     * Reverses the sendDirect layout: bytes 00 03 'p' 'o' 's' 'x' give channel "pos" and payload
     * "x". Short or truncated frames, empty channels and invalid or reserved channels are dropped.
     */
    private void deliverDirect(String peer, byte[] bytes) {
        if (bytes.length < 2) return;
        int channelLength = ((bytes[0] & 0xFF) << 8) | (bytes[1] & 0xFF);
        if (channelLength < 1 || 2 + channelLength > bytes.length) return;
        String channel = new String(bytes, 2, channelLength, StandardCharsets.UTF_8);
        String payload = new String(bytes, 2 + channelLength, bytes.length - 2 - channelLength, StandardCharsets.UTF_8);
        if (!MpProtocol.CHANNEL.matcher(channel).matches() || channel.startsWith("_")) return;
        PeerMessage delivered = new PeerMessage(peer, channel, payload, TransportKind.DIRECT);
        dispatch(l -> l.onMessage(delivered));
    }

    /**
     * Only the installed link counts. If outgoing data used it, the fallback notice and the
     * unacknowledged messages are sent over the relay, then retry timing is set.
     */
    private void linkClosed(String peer, DirectLink link, String reason) {
        PeerLink entry = peerLinks.get(peer);
        if (entry == null || entry.link != link) return;
        // Inbound deliveries already credited from THIS link incarnation, used
        // to dedupe the peer's resend against what genuinely arrived.
        entry.deliveredFromLink = link.messagesDelivered();
        boolean wasOutbound = entry.outbound;
        entry.outbound = false;
        if (wasOutbound && !entry.failedOver) {
            entry.failedOver = true;
            // Bridge the gap on the backend relay: tell the peer where our direct
            // stream stopped, then replay the messages it never acknowledged. The
            // peer dedupes against its own delivered count, so nothing is doubled.
            List<byte[]> unacknowledged = link.unacknowledged();
            // With first 7 and two unacknowledged messages, this sends "id:7" on the fallback
            // channel, then replays "7|channel|payload" and "8|channel|payload".
            int first = link.firstUnacknowledgedIndex();
            enqueue(MpMessage.of(MpProtocol.RELAY).put("to", peer).put("ch", CH_FALLBACK)
                    .put("data", entry.id + ":" + first).toJson());
            for (int i = 0; i < unacknowledged.size(); i++) {
                byte[] raw = unacknowledged.get(i);
                // Each raw message is in the sendDirect layout, so the channel length sits in its
                // first two bytes.
                int channelLength = ((raw[0] & 0xFF) << 8) | (raw[1] & 0xFF);
                String channel = new String(raw, 2, channelLength, StandardCharsets.UTF_8);
                String payload = new String(raw, 2 + channelLength, raw.length - 2 - channelLength, StandardCharsets.UTF_8);
                enqueue(MpMessage.of(MpProtocol.RELAY).put("to", peer).put("ch", CH_RESEND)
                        .put("data", (first + i) + "|" + channel + "|" + payload).toJson());
            }
            dispatch(l -> l.onTransport(peer, TransportKind.RELAY));
        }
        entry.attempts++;
        // Reaching the configured limit stops retries for this peer and records why.
        if (entry.attempts >= config.direct().maxAttempts()) {
            entry.gaveUp = true;
            lastError = "direct connection to " + peer + " failed: " + reason;
        } else {
            // The wait grows linearly: 5 seconds after the first failure, 10 after the second.
            long delay = 5_000L * entry.attempts;
            entry.retryAt = System.currentTimeMillis() + delay;
            ensureScheduler();
            // The extra 100 ms makes sure retryAt has passed when maintainLinks runs.
            scheduler.schedule(() -> {
                synchronized (lock) { maintainLinks(); }
            }, delay + 100, TimeUnit.MILLISECONDS);
        }
    }

    /**
     * Handles the reserved {@code _}-channels used for direct links. {@code _sw}
     * announces the switch to the direct path; when a side's direct link closes it
     * sends {@code _fb} with the first unacknowledged index and replays those
     * messages as {@code _rs}, which the receiver dedupes against what already
     * arrived directly. None of this is ever visible to game listeners.
     */
    private boolean directControl(String from, String channel, String data) {
        // Returns true when the channel was one of the three link control channels, false to let
        // relayIn try the ping channels.
        PeerLink entry = peerLinks.get(from);
        switch (channel) {
            case CH_SWITCH -> {
                // A switch notice for an old id is ignored.
                if (entry != null && data.equals(entry.id)) flushGate(entry);
            }
            case CH_FALLBACK -> {
                if (entry == null) return true;
                // Only the id part is checked; the index after the colon is not used on this side.
                String[] parts = data.split(":", 2);
                if (parts.length != 2 || !parts[0].equals(entry.id)) return true;
                // Held direct data is delivered before any replayed message so ordering is kept.
                flushGate(entry);
                entry.inboundFailed = true;
                // count what actually arrived on the direct path so the resend the
                // peer sends can be deduplicated against it exactly
                entry.deliveredFromLink = entry.link == null ? entry.deliveredFromLink
                        : entry.link.messagesDelivered();
                // The peer has stopped sending directly, so a still-live link is closed too.
                if (entry.link != null && !terminal(entry.link)) entry.link.close();
            }
            case CH_RESEND -> {
                if (entry == null || !entry.inboundFailed) return true;
                // The limit of 3 lets the payload itself contain '|'.
                String[] parts = data.split("\\|", 3);
                if (parts.length != 3) return true;
                try {
                    int index = Integer.parseInt(parts[0]);
                    // With deliveredFromLink 8 and replays 7, 8, 9, index 7 is skipped and 8 and 9
                    // are delivered; advancing the count also skips a repeated replay.
                    if (index < entry.deliveredFromLink) return true; // already delivered
                    if (!MpProtocol.CHANNEL.matcher(parts[1]).matches() || parts[1].startsWith("_")) return true;
                    entry.deliveredFromLink = index + 1;
                    PeerMessage delivered = new PeerMessage(from, parts[1], parts[2], TransportKind.RELAY);
                    dispatch(l -> l.onMessage(delivered));
                } catch (NumberFormatException ignored) { }
            }
            default -> { return false; }
        }
        return true;
    }

    /**
     * swSeen is set first so later direct messages bypass the gate; held messages are delivered in
     * arrival order.
     */
    private void flushGate(PeerLink entry) {
        entry.swSeen = true;
        for (byte[] bytes : entry.gate) deliverDirect(entry.peer, bytes);
        entry.gate.clear();
    }

    /**
     * Auth and version errors mark the session fatal. An error tied to a pending request fails
     * that future; any other goes to listeners and lastError.
     */
    private void errorIn(MpMessage message) throws MpProtocolException {
        String code = message.str("code", 40);
        String text = message.str("message", 200);
        String ref = message.str("ref", MpProtocol.MAX_ID);
        if (MpProtocol.E_AUTH_FAILED.equals(code) || MpProtocol.E_UNSUPPORTED_VERSION.equals(code)) {
            lastError = text;
            lastErrorIsFatal = true;
        }
        CompletableFuture<MpMessage> waiting = ref == null ? null : pending.remove(ref);
        if (waiting != null) {
            waiting.completeExceptionally(new MultiplayerException(code, text));
        } else {
            lastError = text;
            dispatch(l -> l.onError(code, text));
        }
    }

    /**
     * Any pong refreshes the deadline, but only one echoing the latest counter updates latency:
     * sent at 10000 ms and answered at 10037 gives 37.
     */
    private void pongIn(MpMessage message) throws MpProtocolException {
        lastPongAt = System.currentTimeMillis();
        long sent = message.integer("n", -1L);
        if (sent == pingCounter && pingSentAt > 0) {
            serverLatency = Math.max(0, System.nanoTime() / 1_000_000 - pingSentAt);
        }
    }

    /**
     * Past the pong deadline the socket is closed and handled as lost with the captured
     * generation, so the close callback that follows is stale. Otherwise it sends a ping and pings
     * each online peer.
     */
    private void pingTick() {
        synchronized (lock) {
            if (closed || state != ConnectionState.ONLINE) return;
            if (System.currentTimeMillis() - lastPongAt > PONG_DEADLINE_MILLIS) {
                lastError = "connection timed out";
                long generation = socketGeneration;
                closeSocket(1001, "ping timeout");
                handleDisconnectLocked(generation, -1, "connection timed out");
                return;
            }
            pingCounter++;
            pingSentAt = System.nanoTime() / 1_000_000;
            enqueueUrgent(MpMessage.of(MpProtocol.PING).put("n", pingCounter).toJson());
            if (room != null) {
                for (PeerInfo peer : room.peers()) {
                    if (!peer.self() && peer.online()) peerPingNow(peer.peerId());
                }
            }
        }
    }

    /**
     * Sends this side's millisecond clock; the peer echoes it back on the pong channel.
     */
    private void peerPingNow(String peer) {
        if (room == null || state != ConnectionState.ONLINE) return;
        enqueue(MpMessage.of(MpProtocol.RELAY).put("to", peer).put("ch", PEER_PING)
                .put("data", Long.toString(System.nanoTime() / 1_000_000)).toJson());
    }

    /** Closes the socket after a delay once no room and no request remain. */
    private void scheduleIdleCloseLocked() {
        // Replaces any earlier idle timer; the conditions are checked again when it fires.
        if (room != null || !pending.isEmpty()) return;
        cancel(idleTask);
        ensureScheduler();
        idleTask = scheduler.schedule(() -> {
            synchronized (lock) {
                if (closed || room != null || !pending.isEmpty() || state != ConnectionState.ONLINE) return;
                // Closes without handleDisconnectLocked, so no reconnect is scheduled; moving the
                // generation on makes the socket's later close callback stale.
                wantOnline = false;
                long generation = socketGeneration;
                closeSocket(WebSocket.NORMAL_CLOSURE, "idle");
                socketGeneration++;
                socket = null;
                cancel(pingTask);
                setState(ConnectionState.OFFLINE, "idle");
            }
        }, IDLE_CLOSE_MILLIS, TimeUnit.MILLISECONDS);
    }

    /**
     * The task is not tracked and cannot be cancelled individually; closing the client discards it
     * with the scheduler.
     */
    private void scheduleLocked(long delayMillis, Runnable task) {
        ensureScheduler();
        scheduler.schedule(task, delayMillis, TimeUnit.MILLISECONDS);
    }

    /**
     * Called under the lock, so only one scheduler is ever created; its daemon thread does not
     * keep the JVM alive.
     */
    private void ensureScheduler() {
        if (scheduler == null) {
            scheduler = Executors.newSingleThreadScheduledExecutor(r -> {
                Thread t = new Thread(r, "SydeTor-Multiplayer");
                t.setDaemon(true);
                return t;
            });
        }
    }

    /**
     * Does not interrupt a task that is already running.
     */
    private static void cancel(ScheduledFuture<?> task) {
        if (task != null) task.cancel(false);
    }

    private void cancelTimers() {
        cancel(pingTask);
        cancel(reconnectTask);
        cancel(idleTask);
        cancel(timeoutTask);
    }

    // ---------------- sending (always asynchronous) ----------------

    /** Queues a frame for the socket. Called under the lock. */
    private void enqueue(String frame) {
        // Without a socket the frame is dropped silently; a full queue drops it and warns
        // listeners.
        if (socket == null) return;
        if (outbox.size() >= MAX_QUEUED_FRAMES) {
            dispatch(l -> l.onError("send_queue_full", "Too many unsent messages"));
            return;
        }
        outbox.addLast(frame);
        pump();
    }

    /** Inserts an urgent control frame ahead of anything queued since the socket opened. */
    private void enqueueFirst(String frame) {
        // Used only for the hello on a fresh socket, so no socket or size check is made.
        urgent.addFirst(frame);
        pump();
    }

    /** Control frames (heartbeat, requests, signaling) jump the data queue so flooding cannot starve them. */
    private void enqueueUrgent(String frame) {
        // Without a socket, or when the urgent queue is full, the frame is dropped silently.
        if (socket == null) return;
        if (urgent.size() >= MAX_QUEUED_FRAMES) return;
        urgent.addLast(frame);
        pump();
    }

    private final ArrayDeque<String> urgent = new ArrayDeque<>();
    /**
     * Token bucket for outgoing frames; connectLocked refills it for each new socket.
     */
    private double sendTokens = 30.0;
    private long sendTokensAt = System.currentTimeMillis();
    /**
     * Messages per second announced by the server in the welcome.
     */
    private int sendRate = 30;
    /**
     * True while a pacing wake-up is pending, so only one is ever scheduled.
     */
    private boolean pumpScheduled;

    /**
     * Sends at most one frame per call; the completion of that send calls pump again, which drains
     * the queues one frame at a time.
     */
    private void pump() {
        if (sending || socket == null || pumpScheduled) return;
        if (outbox.isEmpty() && urgent.isEmpty()) return;
        long now = System.currentTimeMillis();
        // The budget is 80% of the server rate, at least 2; a rate of 30 gives 24 tokens refilled
        // at 0.024 per millisecond.
        double budget = Math.max(2, sendRate * 0.8);
        sendTokens = Math.min(budget, sendTokens + (now - sendTokensAt) * budget / 1000.0);
        sendTokensAt = now;
        if (sendTokens < 1) {
            // Local pacing: wait for the next token instead of exceeding the
            // server's message rate. The backlog resumes in order.
            pumpScheduled = true;
            ensureScheduler();
            // With 0.4 tokens and a budget of 24, the wait is ceil(0.6 × 1000 / 24) = 25 ms.
            long wait = (long) Math.ceil((1 - sendTokens) * 1000.0 / budget);
            // The wake-up only pumps if the same socket is still current; the pacing flag is
            // cleared either way.
            long generation = socketGeneration;
            scheduler.schedule(() -> {
                synchronized (lock) {
                    pumpScheduled = false;
                    if (generation == socketGeneration) pump();
                }
            }, Math.max(1, wait), TimeUnit.MILLISECONDS);
            return;
        }
        sendTokens -= 1;
        // Urgent frames always go before data frames.
        String frame = urgent.isEmpty() ? outbox.pollFirst() : urgent.pollFirst();
        sending = true;
        WebSocket ws = socket;
        long generation = socketGeneration;
        ws.sendText(frame, true).whenComplete((ok, failure) -> {
            synchronized (lock) {
                // A completion from an older socket must not clear the flag that belongs to the
                // current one.
                if (generation != socketGeneration) return;
                sending = false;
                if (failure != null) {
                    handleDisconnectLocked(generation, -1, rootMessage(failure));
                } else {
                    pump();
                }
            }
        });
    }

    /**
     * Sends a close frame but leaves the socket field alone; if the close fails or takes more than
     * three seconds, the socket is aborted.
     */
    private void closeSocket(int code, String reason) {
        WebSocket ws = socket;
        if (ws == null) return;
        try {
            ws.sendClose(code, reason).orTimeout(3, TimeUnit.SECONDS)
                    .exceptionally(closeError -> {
                        ws.abort();
                        return null;
                    });
        } catch (RuntimeException failure) {
            ws.abort();
        }
    }

    // ---------------- state plumbing ----------------

    private RoomInfo decorate(RoomInfo base) {
        // Self gets latency 0. A peer reached directly with a known link RTT uses that, otherwise
        // the relay ping figure or -1. Self and offline peers get transport NONE.
        List<PeerInfo> peers = new ArrayList<>();
        for (PeerInfo p : base.peers()) {
            PeerLink direct = peerLinks.get(p.peerId());
            long latency = p.self() ? 0
                    : direct != null && direct.outbound && direct.link.rttMillis() >= 0
                    ? direct.link.rttMillis()
                    : peerLatency.getOrDefault(p.peerId(), -1L);
            peers.add(new PeerInfo(p.peerId(), p.name(), p.online(), p.directAllowed(), p.self(), p.host(),
                    p.self() ? TransportKind.NONE : p.online() ? linkKind(p.peerId()) : TransportKind.NONE,
                    latency));
        }
        return new RoomInfo(base.id(), base.code(), base.game(), base.maxMembers(), base.hostPeer(),
                base.selfPeer(), base.expiresAt(), Collections.unmodifiableList(peers));
    }

    /**
     * DIRECT only while outgoing data uses the link; any other member counts as RELAY.
     */
    private TransportKind linkKind(String peerId) {
        PeerLink link = peerLinks.get(peerId);
        return link != null && link.outbound ? TransportKind.DIRECT : TransportKind.RELAY;
    }

    private void setState(ConnectionState next, String text) {
        // A change of text alone still notifies, so each retry countdown is reported.
        if (state == next && text.equals(detail)) return;
        state = next;
        detail = text;
        dispatch(l -> l.onConnectionState(next, text));
    }

    /**
     * Leaving a room always tears down every direct link before listeners are told.
     */
    private void notifyRoomClosed(String reason) {
        dropAllLinks();
        dispatch(l -> l.onRoomClosed(reason));
    }

    /**
     * Also clears the requests waiting for a welcome, so their sends never run.
     */
    private void failPending(MultiplayerException failure) {
        for (CompletableFuture<MpMessage> waiting : pending.values()) {
            waiting.completeExceptionally(failure);
        }
        pending.clear();
        afterWelcome.clear();
    }

    /**
     * Used on non-fatal disconnects, where queued requests may still be sent after the reconnect.
     */
    private void failPendingKeepQueued() {
        // requests still waiting for a welcome keep their futures for the reconnect
        if (afterWelcome.isEmpty()) {
            for (CompletableFuture<MpMessage> waiting : pending.values()) {
                waiting.completeExceptionally(new MultiplayerException("disconnected", "Connection lost"));
            }
            pending.clear();
        }
    }

    /**
     * Same as failPending: fails every pending future and discards the queued sends.
     */
    private void afterWelcomeFailAll(MultiplayerException failure) {
        failPending(failure);
    }

    /** All listener callbacks run on the callback executor, never on the socket. */
    private void dispatch(Consumer<MultiplayerListener> call) {
        // The listener list is read when the task runs, so a listener added in between still gets
        // the call; a throwing listener does not stop the others.
        if (listeners.isEmpty()) return;
        callbacks.execute(() -> {
            for (MultiplayerListener listener : listeners) {
                try {
                    call.accept(listener);
                } catch (RuntimeException ignored) {
                    // a misbehaving listener must never break the client
                }
            }
        });
    }
}
