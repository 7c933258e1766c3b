/*
 * Exercises the backend's multiplayer WebSocket endpoint below the client SDK, sending hand-built
 * JSON frames through Raw connections and asserting on the error codes, close codes and frames
 * that come back. open connects to the endpoint or to another path on the same host, login adds a
 * hello carrying a token from Identity and waits for welcome, and until polls a condition against
 * a deadline. run executes its numbered probes strictly in order: later steps reuse the room, peer
 * ids and frame histories built earlier, so the relay and signal assertions depend on A not having
 * received such frames before. Each outcome passes through check, and run returns true only if
 * every probe passed.
 */
package dev.sydetor.multiplayer.harness;

/**
 * Raw-socket probes against the backend. These speak the wire protocol directly, so
 * they cover what a correct client would never send: missing or forged authentication,
 * binary and oversized frames, floods, a third player intruding into a full room, and
 * endpoint signalling without permission.
 */
final class Probe {

    /**
     * Derived from the backend URI by MultiplayerClient.endpointFor; open builds alternative paths
     * from its scheme and authority.
     */
    private final java.net.URI endpoint;
    private final java.nio.file.Path home;
    private final java.net.URI backend;
    /**
     * Labels of failed probes in order; run's result is true only if this stays empty.
     */
    private final java.util.List<String> failures = new java.util.ArrayList<>();
    private int checks;

    Probe(java.net.URI backend, java.nio.file.Path home) {
        this.backend = backend;
        this.endpoint = dev.sydetor.multiplayer.client.MultiplayerClient.endpointFor(backend);
        this.home = home;
    }

    /** A frame-level view of the socket. */
    static final class Raw implements java.net.http.WebSocket.Listener {
        /**
         * Complete text messages parsed as JSON objects, in arrival order; copy-on-write because
         * the WebSocket thread appends while the probe thread scans.
         */
        final java.util.List<com.google.gson.JsonObject> frames = new java.util.concurrent.CopyOnWriteArrayList<>();
        /**
         * -1 while the connection is open; set to the server's close code, or to 1006 on an error
         * with no close seen.
         */
        volatile int closeCode = -1;
        java.net.http.WebSocket ws;
        /**
         * Accumulates the fragments of one text message until the last one arrives.
         */
        final StringBuilder buffer = new StringBuilder();

        /**
         * Initial demand of 50 messages; onText then requests one more per fragment so delivery
         * never stalls.
         */
        @Override public void onOpen(java.net.http.WebSocket w) { w.request(50); }
        @Override public java.util.concurrent.CompletionStage<?> onText(java.net.http.WebSocket w,
                CharSequence data, boolean last) {
            buffer.append(data);
            if (last) {
                // A message that is not a JSON object is dropped silently, but the buffer is still
                // reset for the next message.
                try { frames.add(com.google.gson.JsonParser.parseString(buffer.toString()).getAsJsonObject()); }
                catch (RuntimeException ignored) { }
                buffer.setLength(0);
            }
            w.request(1);
            return null;
        }
        @Override public java.util.concurrent.CompletionStage<?> onClose(java.net.http.WebSocket w,
                int code, String reason) { closeCode = code; return null; }
        @Override public void onError(java.net.http.WebSocket w, Throwable error) {
            // 1006 is the WebSocket code for abnormal closure; a close code already received is
            // kept.
            if (closeCode < 0) closeCode = 1006;
        }

        /**
         * Scans from the newest frame backwards and returns the latest frame whose "t" equals
         * type, or null if none.
         */
        com.google.gson.JsonObject last(String type) {
            for (int i = frames.size() - 1; i >= 0; i--) {
                if (frames.get(i).get("t").getAsString().equals(type)) return frames.get(i);
            }
            return null;
        }
        /**
         * Error code of the most recent "error" frame, or null if none has arrived.
         */
        String lastError() {
            var e = last("error");
            return e == null ? null : e.get("code").getAsString();
        }
        /**
         * Sends one complete text frame and blocks until the send finishes, so a closed socket
         * surfaces as an exception here.
         */
        void send(String json) { ws.sendText(json, true).join(); }
    }

    /**
     * A null path connects to the endpoint itself; otherwise the path replaces the endpoint's own
     * path on the same scheme and host. Connecting is bounded by an 8 s handshake timeout and a 10
     * s overall wait.
     */
    Raw open(String path) throws Exception {
        Raw raw = new Raw();
        java.net.URI uri = path == null ? endpoint : java.net.URI.create(
                endpoint.getScheme() + "://" + endpoint.getRawAuthority() + path);
        raw.ws = java.net.http.HttpClient.newHttpClient().newWebSocketBuilder()
                .connectTimeout(java.time.Duration.ofSeconds(8))
                .buildAsync(uri, raw).get(10, java.util.concurrent.TimeUnit.SECONDS);
        return raw;
    }

    Raw login(String label, boolean direct) throws Exception {
        Raw raw = open(null);
        Identity id = Identity.obtain(backend, home, label);
        raw.send("{\"t\":\"hello\",\"v\":1,\"token\":\"" + id.token
                + "\",\"name\":\"probe-" + label + "\",\"direct\":" + direct + "}");
        // Stops waiting early if the server closes, but succeeds only when a welcome frame was
        // actually received.
        if (until(() -> raw.last("welcome") != null || raw.closeCode >= 0, 10_000)
                && raw.last("welcome") != null) return raw;
        throw new IllegalStateException("login failed for " + label);
    }

    /**
     * Polls every 20 ms until the condition holds or ms milliseconds pass, returning false on
     * timeout; the condition is evaluated at least once.
     */
    static boolean until(java.util.function.BooleanSupplier c, long ms) throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(20);
        }
        return true;
    }

    /**
     * Counts the probe, prints PASS or FAIL, and records failing labels for the final summary.
     */
    void check(String what, boolean ok) {
        checks++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + what);
        if (!ok) failures.add(what);
    }

    boolean run() throws Exception {
        System.out.println("Security probe against " + endpoint.getHost());

        // 1. Anything other than hello before authentication is refused and dropped.
        Raw anon = open(null);
        anon.send("{\"t\":\"room.create\"}");
        // Requires the close, the not_authenticated error and close code 4002 together.
        check("no hello: request refused and connection closed",
                until(() -> anon.closeCode >= 0, 5_000)
                        && "not_authenticated".equals(anon.lastError())
                        && anon.closeCode == dev.sydetor.multiplayer.MpProtocol.CLOSE_AUTH);

        // 2. A connection that never says anything is cut off by the auth timeout.
        Raw silent = open(null);
        long t0 = System.currentTimeMillis();
        // Sends nothing at all; the connection must be closed by the server within 20 s.
        check("silent connection is dropped after the auth timeout",
                until(() -> silent.closeCode >= 0, 20_000) && System.currentTimeMillis() - t0 < 20_000);

        // 3. Forged token.
        Raw bad = open(null);
        bad.send("{\"t\":\"hello\",\"v\":1,\"token\":\"mxc_AAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAAA\"}");
        // Waits for the close, then requires the auth_failed error to have been sent before it.
        check("forged token refused", until(() -> bad.closeCode >= 0, 5_000)
                && "auth_failed".equals(bad.lastError()));

        // 4. Wrong path is not a multiplayer endpoint.
        boolean wrongPath = false;
        try {
            Raw w = open("/v1/other");
            // A handshake that succeeds still counts only if the server closes the connection
            // within 5 s.
            wrongPath = until(() -> w.closeCode >= 0, 5_000);
        } catch (Exception refused) {
            wrongPath = true; // refusing the handshake is also correct
        }
        check("unknown endpoint path is not served as multiplayer", wrongPath);

        // 5. Binary frames are refused, not interpreted as JSON.
        Raw binary = open(null);
        // A single-byte binary frame; any close within 5 s passes, whatever the code.
        binary.ws.sendBinary(java.nio.ByteBuffer.wrap(new byte[]{1}), true).join();
        check("binary frames refused", until(() -> binary.closeCode >= 0, 5_000));

        // 6. Two players share a two-seat room; a third stands by.
        Raw a = login("A", false); // relay-only host
        // B and C ask for direct transport, unlike A, which step 9 relies on.
        Raw b = login("B", true);
        Raw c = login("C", true);

        // Creates a two-seat room so that B fills it and C is the surplus player.
        a.send("{\"t\":\"room.create\",\"game\":\"probe\",\"max\":2}");
        until(() -> a.last("room.state") != null, 5_000);
        String code = a.last("room.state").getAsJsonObject("room").get("code").getAsString();
        // "you" in room.state is the receiver's own peer id, used as the relay and signal target
        // later.
        String peerA = a.last("room.state").get("you").getAsString();
        b.send("{\"t\":\"room.join\",\"code\":\"" + code + "\"}");
        until(() -> b.last("room.state") != null, 5_000);
        String peerB = b.last("room.state").get("you").getAsString();

        // 7. Third player cannot join a full room, nor relay into it.
        c.send("{\"t\":\"room.join\",\"code\":\"" + code + "\"}");
        until(() -> c.lastError() != null, 5_000);
        check("full room refuses a third player", "room_full".equals(c.lastError()));
        c.send("{\"t\":\"relay\",\"to\":\"" + peerA + "\",\"ch\":\"x\",\"data\":\"intruder\"}");
        // Waits for the error first, then the 300 ms pause gives any wrongly forwarded relay time
        // to reach A before A's frames are inspected.
        until(() -> "not_in_room".equals(c.lastError()), 5_000);
        Thread.sleep(300);
        check("non-member cannot relay into the room", "not_in_room".equals(c.lastError())
                && a.last("relay") == null);

        // 8. The sender field is set by the server.
        b.send("{\"t\":\"relay\",\"to\":\"" + peerA + "\",\"ch\":\"x\",\"data\":\"hi\",\"from\":\"zzzzzzzz\"}");
        // No relay has reached A before this point, so the latest relay frame is B's message.
        until(() -> a.last("relay") != null, 5_000);
        check("sender field is stamped by the server, a forged one is ignored",
                a.last("relay") != null && peerB.equals(a.last("relay").get("from").getAsString()));

        // 9. P2P signalling: A is relay-only (p2p off), B has it on. B's offer must not
        //    reach A.
        b.send("{\"t\":\"signal\",\"to\":\"" + peerA + "\",\"kind\":\"offer\",\"data\":\"198.51.100.7:4000\"}");
        // B gets p2p_not_allowed because A is relay-only; the extra 300 ms again allows a leaked
        // signal frame to show up on A.
        until(() -> "p2p_not_allowed".equals(b.lastError()), 5_000);
        Thread.sleep(300);
        check("relay-only player never receives endpoint data",
                "p2p_not_allowed".equals(b.lastError()) && a.last("signal") == null);

        // An IP literal anywhere in what A and B received is a leak.
        String states = a.frames.toString() + b.frames;
        check("room state exposes no IP addresses",
                !states.matches("(?s).*\\b\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\b.*"));

        // 10. Oversized relay payload is rejected, not forwarded.
        a.send("{\"t\":\"relay\",\"to\":\"" + peerB + "\",\"ch\":\"x\",\"data\":\"" + "x".repeat(20_000) + "\"}");
        until(() -> "payload_too_large".equals(a.lastError()) || a.closeCode >= 0, 5_000);
        check("oversized payload refused", "payload_too_large".equals(a.lastError()) || a.closeCode >= 0);

        // 11. Rate limiting: a sustained flood of pings is throttled and then disconnected.
        Raw flood = login("C", false);
        long floodEnd = System.currentTimeMillis() + 12_000;
        int floodSent = 0;
        // Sends pings back to back for at most 12 s or until the server closes; each send blocks,
        // and a send failure ends the loop.
        while (flood.closeCode < 0 && System.currentTimeMillis() < floodEnd) {
            try { flood.send("{\"t\":\"ping\",\"n\":" + floodSent++ + "}"); }
            catch (RuntimeException closed) { break; }
        }
        boolean floodClosed = until(() -> flood.closeCode >= 0, 8_000);
        // Only reported in the label; the probe passes on the disconnect alone.
        long limited = flood.frames.stream()
                .filter(f -> "rate_limited".equals(f.has("code") ? f.get("code").getAsString() : "")).count();
        check("sustained flood (" + floodSent + " pings) throttled ("
                + limited + " rate_limited answers) and disconnected (close " + flood.closeCode
                + ")", floodClosed);

        // 12. A huge text frame: the transport limit closes the connection.
        Raw big = login("C", false);
        // About 400,000 characters in one frame; a send failure from an early close is expected
        // and ignored.
        try { big.send("{\"t\":\"relay\",\"to\":\"*\",\"ch\":\"x\",\"data\":\"" + "y".repeat(400_000) + "\"}"); }
        catch (RuntimeException ignored) { }
        check("huge frame closes the connection", until(() -> big.closeCode >= 0, 8_000));

        // Closes the room connections normally with 1000 before printing the summary.
        for (Raw raw : java.util.List.of(a, b, c)) {
            try { raw.ws.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "done"); } catch (RuntimeException ignored) { }
        }
        System.out.println(failures.isEmpty()
                ? "\nALL " + checks + " PROBES PASSED"
                : "\n" + failures.size() + " FAILED: " + failures);
        return failures.isEmpty();
    }
}
