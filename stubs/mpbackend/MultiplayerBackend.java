/*
 * Stand-in for the maker's multiplayer backend, which is not part of the project. It serves what
 * the client and harness expect of it on this machine: installation registration over HTTP, the
 * WebSocket hub at MpProtocol.PATH (auth, rooms, relay, signaling, limits and close codes) and a
 * UDP STUN binding responder for the direct path. State lives in memory only.
 * Start: java mpbackend.MultiplayerBackend [httpPort] [stunPort]
 */
package mpbackend;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import dev.sydetor.multiplayer.MpMessage;
import dev.sydetor.multiplayer.MpProtocol;
import dev.sydetor.multiplayer.MpProtocolException;
import org.eclipse.jetty.io.Content;
import org.eclipse.jetty.server.Handler;
import org.eclipse.jetty.server.Request;
import org.eclipse.jetty.server.Response;
import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.websocket.api.Callback;
import org.eclipse.jetty.websocket.api.Session;
import org.eclipse.jetty.websocket.api.StatusCode;
import org.eclipse.jetty.websocket.server.WebSocketUpgradeHandler;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/** In-memory multiplayer hub with a STUN responder. */
public final class MultiplayerBackend implements AutoCloseable {
    static final int MAX_PAYLOAD = MpProtocol.MAX_PAYLOAD_DEFAULT;
    static final int MESSAGES_PER_SECOND = 30;
    static final long AUTH_TIMEOUT_MILLIS = 10_000;
    static final long IDLE_MILLIS = 60_000;
    static final long OFFLINE_GRACE_MILLIS = 60_000;
    static final long ROOM_LIFETIME_MILLIS = 2 * 60 * 60 * 1000L;
    static final int RATE_STRIKES = 40;

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Object lock = new Object();
    private final Map<String, String> tokens = new HashMap<>();        // token -> install key
    private final Map<String, Peer> peersByToken = new HashMap<>();
    private final Map<String, Room> roomsByCode = new HashMap<>();
    private final List<Conn> connections = new ArrayList<>();
    private final Server server;
    private final DatagramSocket stun;
    private final ScheduledExecutorService sweeper = Executors.newSingleThreadScheduledExecutor();

    public static void main(String[] args) throws Exception {
        MultiplayerBackend backend = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080,
                args.length > 1 ? Integer.parseInt(args[1]) : 3478);
        System.out.println("Multiplayer backend on http://127.0.0.1:" + backend.port()
                + ", STUN on udp 127.0.0.1:" + backend.stunPort());
        backend.server.join();
    }

    /** Starts the hub on httpPort and the STUN responder on stunPort (0 picks a free port). */
    public static MultiplayerBackend start(int httpPort, int stunPort) throws Exception {
        return new MultiplayerBackend(httpPort, stunPort);
    }

    private MultiplayerBackend(int httpPort, int stunPort) throws Exception {
        server = new Server();
        ServerConnector connector = new ServerConnector(server);
        connector.setPort(httpPort);
        server.addConnector(connector);
        WebSocketUpgradeHandler ws = WebSocketUpgradeHandler.from(server, container -> {
            container.setMaxTextMessageSize(MAX_PAYLOAD * 4 + 8192);
            container.setIdleTimeout(java.time.Duration.ofMillis(IDLE_MILLIS * 2));
            container.addMapping(MpProtocol.PATH, (request, response, callback) -> new Conn());
        });
        ws.setHandler(new Handler.Abstract() {
            @Override
            public boolean handle(Request request, Response response, org.eclipse.jetty.util.Callback callback) {
                if (!"POST".equals(request.getMethod())
                        || !"/v1/installations/register".equals(Request.getPathInContext(request))) {
                    Response.writeError(request, response, callback, 404);
                    return true;
                }
                String key;
                try {
                    JsonObject body = JsonParser.parseString(Content.Source.asString(request)).getAsJsonObject();
                    key = body.get("installKey").getAsString();
                    if (body.get("protocolVersion").getAsInt() != MpProtocol.VERSION || key.length() < 16) {
                        throw new IllegalArgumentException("bad registration");
                    }
                } catch (Exception bad) {
                    Response.writeError(request, response, callback, 400);
                    return true;
                }
                String token = "mxc_" + randomToken();
                synchronized (lock) {
                    tokens.put(token, key);
                }
                JsonObject reply = new JsonObject();
                reply.addProperty("token", token);
                response.setStatus(201);
                response.getHeaders().put("Content-Type", "application/json");
                Content.Sink.write(response, true, reply.toString(), callback);
                return true;
            }
        });
        server.setHandler(ws);
        server.start();
        stun = new DatagramSocket(new InetSocketAddress("127.0.0.1", stunPort));
        Thread.ofPlatform().daemon().name("stun").start(this::stunLoop);
        sweeper.scheduleWithFixedDelay(this::sweep, 500, 500, TimeUnit.MILLISECONDS);
    }

    public int port() {
        return ((ServerConnector) server.getConnectors()[0]).getLocalPort();
    }

    public int stunPort() {
        return stun.getLocalPort();
    }

    @Override
    public void close() throws Exception {
        sweeper.shutdownNow();
        stun.close();
        server.stop();
    }

    private static String randomToken() {
        byte[] bytes = new byte[32];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private static String random(String alphabet, int length) {
        StringBuilder text = new StringBuilder();
        for (int i = 0; i < length; i++) text.append(alphabet.charAt(RANDOM.nextInt(alphabet.length())));
        return text.toString();
    }

    // ---------------- STUN ----------------

    /** Answers each Binding request with a success response carrying XOR-MAPPED-ADDRESS. */
    private void stunLoop() {
        byte[] buffer = new byte[1500];
        while (!stun.isClosed()) {
            try {
                DatagramPacket in = new DatagramPacket(buffer, buffer.length);
                stun.receive(in);
                ByteBuffer request = ByteBuffer.wrap(in.getData(), 0, in.getLength());
                if (in.getLength() < 20 || request.getShort() != 0x0001) continue;
                request.getShort();
                int magic = request.getInt();
                if (magic != 0x2112A442) continue;
                byte[] transaction = new byte[12];
                request.get(transaction);
                byte[] address = in.getAddress().getAddress();
                if (address.length != 4) continue;
                ByteBuffer reply = ByteBuffer.allocate(32);
                reply.putShort((short) 0x0101).putShort((short) 12).putInt(magic).put(transaction);
                reply.putShort((short) 0x0020).putShort((short) 8).put((byte) 0).put((byte) 1);
                reply.putShort((short) (in.getPort() ^ (magic >>> 16)));
                reply.putInt(ByteBuffer.wrap(address).getInt() ^ magic);
                stun.send(new DatagramPacket(reply.array(), 32, in.getSocketAddress()));
            } catch (Exception closedOrBad) {
                // a closed socket ends the loop; a bad datagram is dropped
            }
        }
    }

    // ---------------- hub state ----------------

    /** One installation's session, kept across connections so a resume keeps the peer id. */
    static final class Peer {
        final String id = random("abcdefghijklmnopqrstuvwxyz234567", 8);
        String name;
        boolean direct;
        Conn conn;
        Room room;
        long offlineSince;
    }

    static final class Room {
        final String id = random("abcdefghijklmnopqrstuvwxyz234567", 12);
        final String code;
        final String game;
        final int max;
        final long expiresAt = System.currentTimeMillis() + ROOM_LIFETIME_MILLIS;
        final Map<String, Peer> members = new LinkedHashMap<>();
        String host;

        Room(String code, String game, int max) {
            this.code = code;
            this.game = game;
            this.max = max;
        }
    }

    /** Closes unauthenticated and idle connections, drops long-offline members and expired rooms. */
    private void sweep() {
        long now = System.currentTimeMillis();
        synchronized (lock) {
            for (Conn conn : new ArrayList<>(connections)) {
                if (conn.peer == null && now - conn.openedAt > AUTH_TIMEOUT_MILLIS) {
                    conn.close(MpProtocol.CLOSE_AUTH, "auth timeout");
                } else if (now - conn.lastFrameAt > IDLE_MILLIS) {
                    conn.close(MpProtocol.CLOSE_IDLE, "idle");
                }
            }
            for (Peer peer : peersByToken.values()) {
                if (peer.room != null && peer.conn == null && now - peer.offlineSince > OFFLINE_GRACE_MILLIS) {
                    leave(peer, "timeout");
                }
            }
            for (Room room : new ArrayList<>(roomsByCode.values())) {
                if (now > room.expiresAt) closeRoom(room, "expired", null);
            }
        }
    }

    private static JsonObject roomJson(Room room) {
        JsonObject json = MpMessage.object();
        json.addProperty("id", room.id);
        json.addProperty("code", room.code);
        json.addProperty("game", room.game);
        json.addProperty("max", room.max);
        json.addProperty("host", room.host);
        json.addProperty("expiresAt", room.expiresAt);
        JsonArray members = MpMessage.array();
        for (Peer peer : room.members.values()) {
            JsonObject member = MpMessage.object();
            member.addProperty("peer", peer.id);
            member.addProperty("name", peer.name);
            member.addProperty("online", peer.conn != null);
            member.addProperty("direct", peer.direct);
            members.add(member);
        }
        json.add("members", members);
        return json;
    }

    /** Sends room.state to every online member; the one that caused it also gets the request ref. */
    private void broadcastState(Room room, String kind, Peer subject, String reason, Peer requester, String ref) {
        JsonObject info = roomJson(room);
        for (Peer member : room.members.values()) {
            if (member.conn == null) continue;
            JsonObject event = MpMessage.object();
            event.addProperty("kind", kind);
            if (subject != null) event.addProperty("peer", subject.id);
            if (reason != null) event.addProperty("reason", reason);
            member.conn.send(MpMessage.of(MpProtocol.ROOM_STATE).put("room", info).put("you", member.id)
                    .put("event", event).put("ref", member == requester ? ref : null));
        }
    }

    private void leave(Peer peer, String reason) {
        Room room = peer.room;
        room.members.remove(peer.id);
        peer.room = null;
        if (room.members.isEmpty()) {
            roomsByCode.remove(room.code);
            return;
        }
        if (room.host.equals(peer.id)) {
            closeRoom(room, "host " + reason, null);
            return;
        }
        broadcastState(room, "left", peer, reason, null, null);
    }

    private void closeRoom(Room room, String reason, String ref) {
        roomsByCode.remove(room.code);
        for (Peer member : room.members.values()) {
            member.room = null;
            if (member.conn != null) {
                member.conn.send(MpMessage.of(MpProtocol.ROOM_CLOSED).put("reason", reason)
                        .put("ref", member.id.equals(room.host) ? ref : null));
            }
        }
    }

    // ---------------- connections ----------------

    /** One WebSocket connection; frames are handled under the hub lock. */
    public final class Conn implements Session.Listener.AutoDemanding {
        Session session;
        Peer peer;
        final long openedAt = System.currentTimeMillis();
        long lastFrameAt = openedAt;
        double budget = MESSAGES_PER_SECOND * 2;
        long budgetAt = openedAt;
        int strikes;

        @Override
        public void onWebSocketOpen(Session session) {
            this.session = session;
            synchronized (lock) {
                connections.add(this);
            }
        }

        @Override
        public void onWebSocketBinary(ByteBuffer payload, Callback callback) {
            callback.succeed();
            close(MpProtocol.CLOSE_PROTOCOL, "binary frames not accepted");
        }

        @Override
        public void onWebSocketClose(int code, String reason, Callback callback) {
            callback.succeed();
            synchronized (lock) {
                connections.remove(this);
                if (peer != null && peer.conn == this) {
                    peer.conn = null;
                    peer.offlineSince = System.currentTimeMillis();
                    // A normal close ends the session; anything else keeps the seat for a resume.
                    if (peer.room != null && code == StatusCode.NORMAL) leave(peer, "left");
                    if (peer.room != null) broadcastState(peer.room, "offline", peer, null, null, null);
                }
            }
        }

        void send(MpMessage message) {
            if (session != null && session.isOpen()) session.sendText(message.toJson(), Callback.NOOP);
        }

        void error(String code, String text, String ref) {
            send(MpMessage.of(MpProtocol.ERROR).put("code", code).put("message", text).put("ref", ref));
        }

        void close(int code, String reason) {
            if (session != null && session.isOpen()) session.close(code, reason, Callback.NOOP);
        }

        @Override
        public void onWebSocketText(String text) {
            synchronized (lock) {
                long now = System.currentTimeMillis();
                lastFrameAt = now;
                budget = Math.min(MESSAGES_PER_SECOND * 2, budget + (now - budgetAt) * MESSAGES_PER_SECOND / 1000.0);
                budgetAt = now;
                String ref = null;
                try {
                    MpMessage message = MpMessage.parse(text, MAX_PAYLOAD * 4 + 8192);
                    ref = message.str("id", MpProtocol.MAX_ID);
                    if (peer == null) {
                        hello(message);
                        return;
                    }
                    if (budget < 1) {
                        error(MpProtocol.E_RATE_LIMITED, "Too many messages", ref);
                        if (++strikes >= RATE_STRIKES) close(MpProtocol.CLOSE_RATE, "rate limited");
                        return;
                    }
                    budget--;
                    handle(message, ref);
                } catch (MpProtocolException failure) {
                    error(failure.code, failure.getMessage(), ref);
                    if (peer == null) close(MpProtocol.CLOSE_AUTH, failure.getMessage());
                }
            }
        }

        private void hello(MpMessage message) throws MpProtocolException {
            if (!MpProtocol.HELLO.equals(message.type())) {
                throw new MpProtocolException(MpProtocol.E_NOT_AUTHENTICATED, "Say hello first");
            }
            if (message.integer("v", 0) != MpProtocol.VERSION) {
                throw new MpProtocolException(MpProtocol.E_UNSUPPORTED_VERSION, "Unsupported protocol version");
            }
            String token = message.require("token", MpProtocol.MAX_TOKEN);
            if (!tokens.containsKey(token)) {
                throw new MpProtocolException(MpProtocol.E_AUTH_FAILED, "Unknown installation token");
            }
            Peer known = peersByToken.computeIfAbsent(token, t -> new Peer());
            String name = message.str("name", MpProtocol.MAX_NAME);
            known.name = name == null || name.isBlank() ? "Player" : name;
            known.direct = message.bool("direct", false);
            Conn previous = known.conn;
            known.conn = this;
            peer = known;
            if (previous != null) previous.close(MpProtocol.CLOSE_REPLACED, "replaced by a new connection");
            boolean resumed = known.room != null;
            // The room hears of the resume before the resumer is welcomed, so once it is online
            // the others already see it online.
            if (resumed) broadcastState(known.room, previous == null ? "online" : "state", known, null, null, null);
            send(MpMessage.of(MpProtocol.WELCOME).put("peer", known.id).put("maxPayload", MAX_PAYLOAD)
                    .put("messagesPerSecond", MESSAGES_PER_SECOND).put("resumed", resumed));
        }

        private void handle(MpMessage message, String ref) throws MpProtocolException {
            Room room = peer.room;
            switch (message.type()) {
                case MpProtocol.PING -> send(MpMessage.of(MpProtocol.PONG).put("n", message.integer("n", 0)));
                case MpProtocol.ROOM_CREATE -> {
                    if (room != null) throw new MpProtocolException(MpProtocol.E_ALREADY_IN_ROOM, "Already in a room");
                    String game = message.requirePattern("game", MpProtocol.GAME);
                    int max = Math.clamp(message.integer("max", 8), 2, 16);
                    String code;
                    do code = random(MpProtocol.CODE_ALPHABET, MpProtocol.CODE_LENGTH);
                    while (roomsByCode.containsKey(code));
                    Room created = new Room(code, game, max);
                    created.host = peer.id;
                    created.members.put(peer.id, peer);
                    roomsByCode.put(code, created);
                    peer.room = created;
                    broadcastState(created, "state", peer, null, peer, ref);
                }
                case MpProtocol.ROOM_JOIN -> {
                    if (room != null) throw new MpProtocolException(MpProtocol.E_ALREADY_IN_ROOM, "Already in a room");
                    String code = message.str("code", MpProtocol.CODE_LENGTH * 2);
                    Room target = code == null ? null : roomsByCode.get(code.toUpperCase(java.util.Locale.ROOT));
                    if (target == null) throw new MpProtocolException(MpProtocol.E_INVALID_CODE, "No room with that code");
                    if (target.members.size() >= target.max) throw new MpProtocolException(MpProtocol.E_ROOM_FULL, "Room is full");
                    target.members.put(peer.id, peer);
                    peer.room = target;
                    broadcastState(target, "joined", peer, null, peer, ref);
                }
                case MpProtocol.ROOM_LEAVE -> {
                    if (room == null) throw new MpProtocolException(MpProtocol.E_NOT_IN_ROOM, "Not in a room");
                    leave(peer, "left");
                    send(MpMessage.of(MpProtocol.ROOM_CLOSED).put("reason", "left").put("ref", ref));
                }
                case MpProtocol.ROOM_CLOSE -> {
                    if (room == null) throw new MpProtocolException(MpProtocol.E_NOT_IN_ROOM, "Not in a room");
                    if (!room.host.equals(peer.id)) throw new MpProtocolException(MpProtocol.E_NOT_HOST, "Only the host closes the room");
                    closeRoom(room, "closed", ref);
                }
                case MpProtocol.RELAY -> {
                    if (room == null) throw new MpProtocolException(MpProtocol.E_NOT_IN_ROOM, "Not in a room");
                    String to = message.require("to", MpProtocol.MAX_ID);
                    String channel = message.requirePattern("ch", MpProtocol.CHANNEL);
                    String data = message.str("data", MAX_PAYLOAD);
                    MpMessage out = MpMessage.of(MpProtocol.RELAY).put("from", peer.id).put("ch", channel).put("data", data);
                    if (MpProtocol.BROADCAST.equals(to)) {
                        for (Peer member : room.members.values()) {
                            if (member != peer && member.conn != null) member.conn.send(out);
                        }
                    } else {
                        target(room, to).conn.send(out);
                    }
                }
                case MpProtocol.SIGNAL -> {
                    if (room == null) throw new MpProtocolException(MpProtocol.E_NOT_IN_ROOM, "Not in a room");
                    String kind = message.require("kind", MpProtocol.MAX_TYPE);
                    if (!MpProtocol.SIGNAL_KINDS.contains(kind)) throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Unknown signal kind");
                    Peer target = target(room, message.require("to", MpProtocol.MAX_ID));
                    if (!peer.direct || !target.direct) {
                        throw new MpProtocolException(MpProtocol.E_P2P_NOT_ALLOWED, "Direct connections are not allowed");
                    }
                    target.conn.send(MpMessage.of(MpProtocol.SIGNAL).put("from", peer.id).put("kind", kind)
                            .put("data", message.str("data", MpProtocol.MAX_SIGNAL_DATA)));
                }
                case MpProtocol.HELLO -> throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Already authenticated");
                default -> throw new MpProtocolException(MpProtocol.E_UNSUPPORTED_TYPE, "Unsupported type");
            }
        }

        private Peer target(Room room, String id) throws MpProtocolException {
            Peer target = room.members.get(id);
            if (target == null || target == peer) throw new MpProtocolException(MpProtocol.E_UNKNOWN_PEER, "No such member");
            if (target.conn == null) throw new MpProtocolException(MpProtocol.E_PEER_OFFLINE, "Member is offline");
            return target;
        }
    }
}
