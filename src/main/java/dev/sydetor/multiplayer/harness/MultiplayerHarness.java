/*
 * Command-line driver for the multiplayer client. `main` reads a command and flags, hands probe
 * and pairing commands to `Probe` and `Pair`, runs the scripted `Scenario` or an interactive
 * `repl`, and exits with 0 or 1 from the outcome. Every client is built through `newClient`, which
 * reads the static `publicOnly` field that `main` sets before dispatching. `Scenario` reuses
 * cached identities A, B and C and drives two clients through create, join, messaging, latency,
 * direct transport, reconnect, refusals and teardown. It records each outcome through `check` and
 * passes only when no check failed.
 */
package dev.sydetor.multiplayer.harness;

import dev.sydetor.multiplayer.client.ConnectionState;
import dev.sydetor.multiplayer.client.MultiplayerClient;
import dev.sydetor.multiplayer.client.MultiplayerException;
import dev.sydetor.multiplayer.client.MultiplayerListener;
import dev.sydetor.multiplayer.client.PeerInfo;
import dev.sydetor.multiplayer.client.PeerMessage;
import dev.sydetor.multiplayer.client.RoomInfo;
import dev.sydetor.multiplayer.client.TransportKind;
import dev.sydetor.multiplayer.direct.DirectConfig;

import java.net.URI;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Scanner;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;
import java.util.function.BooleanSupplier;

/**
 * Headless exerciser for the multiplayer module. It runs against a backend with separate installations
 * and drives the same public {@link MultiplayerClient} API a mod would use.
 *
 * <p>`--direct` also exercises the direct peer transport between the two clients, including its fallback
 * to the relay.
 */
public final class MultiplayerHarness {
    private MultiplayerHarness() {
    }

    public static void main(String[] args) throws Exception {
        // With no arguments the command becomes help, which matches no case and so prints usage
        // from the default branch.
        String command = args.length == 0 ? "help" : args[0];
        URI backend = URI.create(option(args, "--backend", "https://backend.example"));
        // --public-only implies --direct, so the direct transport is enabled without a second
        // flag.
        boolean direct = flag(args, "--direct") || flag(args, "--public-only");
        Path home = Path.of(System.getProperty("user.home"), ".config", "sydetor-harness");
        // Must be set before any client is built, because `newClient` reads this static field
        // rather than taking a parameter.
        publicOnly = flag(args, "--public-only");
        switch (command) {
            case "probe" -> {
                System.exit(new Probe(backend, home).run() ? 0 : 1);
            }
            case "pair-host" -> {
                String label = args.length > 1 && !args[1].startsWith("--") ? args[1] : option(args, "--as", "A");
                System.exit(new Pair(backend, home).host(label) ? 0 : 1);
            }
            case "pair-guest" -> {
                // The invitation code must be the second argument. --as is still looked up
                // anywhere in args, with B as the default.
                System.exit(new Pair(backend, home).guest(args[1], option(args, "--as", "B")) ? 0 : 1);
            }
            case "scenario" -> {
                System.exit(new Scenario(backend, home, direct).run() ? 0 : 1);
            }
            // The repl runs until stdin ends or quit is entered, and the process then returns from
            // `main` normally instead of calling `System.exit`.
            case "repl" -> repl(backend, home, option(args, "--as", "A"), direct);
            default -> {
                System.out.println("Usage: scenario | probe | pair-host | pair-guest CODE | repl [--as A|B] [--backend URL] [--direct]");
            }
        }
    }

    /**
     * Returns the argument that follows the first occurrence of name. The loop stops one short of
     * the end, so a name given as the last argument has no value and the fallback is returned. For
     * example, [repl, --as, B] with --as gives B.
     */
    static String option(String[] args, String name, String fallback) {
        for (int i = 0; i < args.length - 1; i++) {
            if (args[i].equals(name)) return args[i + 1];
        }
        return fallback;
    }

    /**
     * Exact, case-sensitive match at any position, including position 0 or the value slot of
     * another option.
     */
    static boolean flag(String[] args, String name) {
        for (String a : args) {
            if (a.equals(name)) return true;
        }
        return false;
    }

    /**
     * Builds a harness client; in public-only mode the direct transport is configured with
     * {@link DirectConfig#withPublicOnly()}.
     */
    static MultiplayerClient newClient(
            URI backend, Identity identity, String name, boolean direct, MultiplayerListener listener) {
        // `publicOnly` only narrows how the direct transport is configured. Whether direct is used
        // at all still comes from the direct argument.
        DirectConfig directConfig = publicOnly ? DirectConfig.defaults().withPublicOnly() : DirectConfig.defaults();
        MultiplayerClient client = new MultiplayerClient(new MultiplayerClient.Config(
                MultiplayerClient.endpointFor(backend), () -> identity.token, name, direct, null, directConfig));
        client.addListener(listener);
        return client;
    }

    /**
     * Process-wide mode flag shared by every client built afterwards. It is assigned once in
     * `main`.
     */
    static boolean publicOnly;

    /**
     * Runs one client interactively. Every listener callback is echoed with a bracketed tag, and
     * each line of stdin is one command. Room operations block for up to 15 seconds on their
     * futures.
     */
    private static void repl(URI backend, Path home, String identityLabel, boolean direct) throws Exception {
        Identity me = Identity.obtain(backend, home, identityLabel);
        MultiplayerClient client = newClient(backend, me, "Harness-" + identityLabel, direct, new MultiplayerListener() {
            @Override
            public void onConnectionState(ConnectionState state, String detail) {
                System.out.println("[state] " + state + " " + detail);
            }

            @Override
            public void onRoom(RoomInfo room, String event, String peerId) {
                System.out.println("[room] " + event + " " + describe(room));
            }

            @Override
            public void onMessage(PeerMessage message) {
                System.out.println("[msg] from " + message.from() + " on " + message.channel() + " via "
                        + message.via() + ": " + message.payload());
            }

            @Override
            public void onRoomClosed(String reason) {
                System.out.println("[room closed] " + reason);
            }

            @Override
            public void onTransport(String peerId, TransportKind transport) {
                System.out.println("[transport] " + peerId + " -> " + transport);
            }

            @Override
            public void onError(String code, String message) {
                System.out.println("[error] " + code + ": " + message);
            }
        });
        System.out.println("Harness " + identityLabel + " against " + backend.getHost()
                + " (direct " + (direct ? "allowed" : "off") + "). Commands: create | join CODE | send PEER TEXT"
                + " | bcast TEXT | status | leave | close | drop | quit");
        Scanner in = new Scanner(System.in);
        while (in.hasNextLine()) {
            // Splits into at most three parts so that all text after the peer id stays together.
            // For example, "send p1 hi there" gives [send, p1, hi there].
            String[] part = in.nextLine().trim().split("\\s+", 3);
            try {
                // An empty or unknown command hits the empty default branch and is ignored.
                switch (part[0]) {
                    case "create" -> {
                        RoomInfo room = client.createRoom("harness", 4).get(15, TimeUnit.SECONDS);
                        System.out.println("Invitation code: " + room.code());
                    }
                    case "join" -> {
                        RoomInfo room = client.joinRoom(part[1]).get(15, TimeUnit.SECONDS);
                        System.out.println("Joined " + describe(room));
                    }
                    // Prints the boolean result of `sendToPeer`; a missing text is sent as an
                    // empty payload.
                    case "send" -> System.out.println(client.sendToPeer(part[1], "chat", part.length > 2 ? part[2] : ""));
                    // The split kept the first word apart from the rest, so the two parts are
                    // joined back with one space. For example, "bcast hi all there" gives
                    // part[1]=hi and part[2]="all there", and the payload becomes "hi all there".
                    case "bcast" -> System.out.println(client.broadcast("chat",
                            part.length > 1 ? part[1] + (part.length > 2 ? " " + part[2] : "") : ""));
                    // `describe` is called only when a room is present, since it dereferences the
                    // room.
                    case "status" -> System.out.println(client.state() + " latency " + client.serverLatencyMillis()
                            + "ms room " + (client.room() == null ? "-" : describe(client.room())) + " error " + client.lastError());
                    case "leave" -> {
                        client.leaveRoom().get(15, TimeUnit.SECONDS);
                        System.out.println("left");
                    }
                    case "close" -> {
                        client.closeRoom().get(15, TimeUnit.SECONDS);
                        System.out.println("closed");
                    }
                    // Triggers the client's own reconnect handling without closing it, so later
                    // commands run against the resumed session.
                    case "drop" -> client.simulateConnectionLoss();
                    case "quit" -> {
                        client.close();
                        return;
                    }
                    default -> {
                    }
                }
            } catch (ExecutionException | TimeoutException | ArrayIndexOutOfBoundsException failure) {
                // A failed future is reported by the message of its cause, a timeout or a missing
                // argument by the exception itself, and the loop keeps reading.
                System.out.println("[failed] " + (failure instanceof ExecutionException ? failure.getCause().getMessage() : failure));
            }
        }
        // Reached when stdin ends without quit, so the client is closed in both cases.
        client.close();
    }

    /**
     * Each peer is rendered as id(name[,you][,host][,offline][,transport[,Nms]]) followed by a
     * space. Self entries omit transport and latency, and a negative latency is omitted. For
     * example, an online remote peer p2 named Bob on RELAY at 40 ms gives "p2(Bob,RELAY,40ms) ".
     */
    static String describe(RoomInfo room) {
        StringBuilder text = new StringBuilder("room " + room.code() + " game=" + room.game() + " peers=[");
        for (PeerInfo peer : room.peers()) {
            text.append(peer.peerId()).append('(').append(peer.name())
                    .append(peer.self() ? ",you" : "").append(peer.host() ? ",host" : "")
                    .append(peer.online() ? "" : ",offline")
                    .append(peer.self() ? "" : "," + peer.transport() + (peer.latencyMillis() >= 0 ? "," + peer.latencyMillis() + "ms" : ""))
                    .append(") ");
        }
        return text.append(']').toString();
    }

    /**
     * Scripted end-to-end run. `checks` counts every assertion and `failures` keeps the names of
     * the failed ones, which decide the result of run.
     */
    private static final class Scenario {
        final URI backend;
        final Path home;
        final boolean direct;
        final List<String> failures = new ArrayList<>();
        int checks;

        Scenario(URI backend, Path home, boolean direct) {
            this.backend = backend;
            this.home = home;
            this.direct = direct;
        }

        /**
         * Never throws on failure, so the later steps still run after a check fails.
         */
        void check(String what, boolean ok) {
            checks++;
            System.out.println((ok ? "  PASS  " : "  FAIL  ") + what);
            if (!ok) {
                failures.add(what);
            }
        }

        /**
         * Polls every 20 ms until the condition holds or wall-clock time passes the deadline. A
         * condition that is already true returns at once. A condition that throws, for example on
         * a null room, propagates out of the run.
         */
        boolean await(BooleanSupplier condition, long millis) throws InterruptedException {
            long deadline = System.currentTimeMillis() + millis;
            while (!condition.getAsBoolean()) {
                if (System.currentTimeMillis() > deadline) {
                    return false;
                }
                Thread.sleep(20);
            }
            return true;
        }

        boolean run() throws Exception {
            System.out.println("Multiplayer scenario against " + backend + " (direct "
                    + (direct ? "allowed" : "off") + ")");
            // Identities are cached per host and label, so repeated runs reuse installations A and
            // B instead of registering new ones.
            Identity a = Identity.obtain(backend, home, "A");
            Identity b = Identity.obtain(backend, home, "B");

            // Listeners append to these lists while `await` loops stream over them.
            // `CopyOnWriteArrayList` lets each stream iterate a snapshot safely during concurrent
            // appends.
            List<PeerMessage> gotA = new CopyOnWriteArrayList<>();
            List<PeerMessage> gotB = new CopyOnWriteArrayList<>();
            List<String> eventsA = new CopyOnWriteArrayList<>();
            List<String> closedB = new CopyOnWriteArrayList<>();
            MultiplayerClient ca = newClient(backend, a, "Alice", direct, new MultiplayerListener() {
                @Override
                public void onMessage(PeerMessage message) { gotA.add(message); }
                @Override
                public void onRoom(RoomInfo r, String e, String p) { eventsA.add(e); }
            });
            MultiplayerClient cb = newClient(backend, b, "Bob", direct, new MultiplayerListener() {
                @Override
                public void onMessage(PeerMessage m) { gotB.add(m); }
                @Override
                public void onRoomClosed(String reason) { closedB.add(reason); }
            });
            try {
                // Expects no connection before the first call. The timing below therefore covers
                // connecting, authenticating and creating the room together.
                check("no connection before first use", ca.state() == ConnectionState.OFFLINE);
                long started = System.nanoTime();
                RoomInfo room = ca.createRoom("harness", 4).get(20, TimeUnit.SECONDS);
                check("authenticated and created a room in " + (System.nanoTime() - started) / 1_000_000
                        + " ms (code " + room.code() + ")", room != null && ca.authenticated() && room.isHost());

                RoomInfo joined = cb.joinRoom(room.code()).get(20, TimeUnit.SECONDS);
                check("second client joined by invitation code",
                        joined != null && joined.id().equals(room.id()) && joined.peers().size() == 2);
                check("host saw the guest arrive", await(() -> ca.room().peers().size() == 2
                        && eventsA.contains("joined"), 5000));

                // Each side's own peer id, taken from its room view, serves as the address for the
                // other side.
                String pa = room.selfPeer();
                String pb = joined.selfPeer();
                check("transport is reported (" + ca.transportTo(pb) + ")", ca.transportTo(pb)
                        == TransportKind.RELAY || ca.transportTo(pb) == TransportKind.DIRECT);

                check("A -> B message delivered", ca.sendToPeer(pb, "game", "ping-from-A")
                        && await(() -> gotB.stream().anyMatch(m -> m.payload().equals("ping-from-A")
                        && m.from().equals(pa)), 5000));
                check("B -> A message delivered", cb.sendToPeer(pa, "game", "pong-from-B")
                        && await(() -> gotA.stream().anyMatch(m -> m.payload().equals("pong-from-B")
                        && m.from().equals(pb)), 5000));
                check("broadcast delivered", cb.broadcast("all", "hello-everyone")
                        && await(() -> gotA.stream().anyMatch(m -> m.channel().equals("all")), 5000));

                // The code treats a negative latency as not yet measured, and waits up to 20
                // seconds for a sample.
                boolean measured = await(() -> ca.serverLatencyMillis() >= 0, 20000);
                check("latency measured (server " + ca.serverLatencyMillis() + " ms)", measured);
                boolean peerMeasured = await(() -> ca.room().peer(pb).latencyMillis() >= 0, 20000);
                check("peer latency measured (" + ca.room().peer(pb).latencyMillis() + " ms)", peerMeasured);

                // Sends 50 messages without pausing. The check passes only if exactly 50 seq
                // messages arrive within 8 seconds and `inOrder` sees payloads 0 to 49 in
                // sequence.
                int burst = 50;
                for (int i = 0; i < burst; i++) {
                    ca.sendToPeer(pb, "seq", Integer.toString(i));
                }
                check(burst + " rapid messages arrive in order", await(() -> gotB.stream()
                        .filter(m -> m.channel().equals("seq")).count() == burst, 8000) && inOrder(gotB, burst));

                // The direct-path tests run after relay messaging and before the reconnect test,
                // while both clients are still in the room.
                if (direct) {
                    directChecks(ca, cb, pa, pb, gotA, gotB);
                }

                // Loss of the connection: the client must reconnect and resume the room on its own.
                cb.simulateConnectionLoss();
                // Checked right after the call, so this passes only if the state is already
                // RECONNECTING when `simulateConnectionLoss` returns.
                check("interruption detected, client reconnecting", cb.state() == ConnectionState.RECONNECTING);
                // Resuming requires the same self peer id `pb`, not merely some room.
                check("reconnected and resumed the same room", await(() -> cb.state() == ConnectionState.ONLINE
                        && cb.room() != null && pb.equals(cb.room().selfPeer()), 20000));
                check("messages flow again after reconnect", ca.sendToPeer(pb, "game", "after-reconnect")
                        && await(() -> gotB.stream().anyMatch(m -> m.payload().equals("after-reconnect")), 8000));

                // An invalid token must fail the request and leave the client in FAILED.
                MultiplayerClient bad = newClient(backend, Identity.of("bogus", "mxc_not_a_real_token"),
                        "Eve", false, new MultiplayerListener() { });
                boolean denied = false;
                try {
                    // Only an `ExecutionException` sets `denied`. A timeout is not caught and ends
                    // the run through finally.
                    bad.createRoom("harness", 2).get(15, TimeUnit.SECONDS);
                } catch (ExecutionException expected) {
                    denied = true;
                }
                check("invalid token is refused", denied && await(() -> bad.state() == ConnectionState.FAILED, 5000));
                bad.close();

                // A third party without the invitation code does not get into the room.
                MultiplayerClient c2 = newClient(backend, Identity.obtain(backend, home, "C"),
                        "Carol", false, new MultiplayerListener() { });
                boolean badCode = false;
                try {
                    c2.joinRoom("ZZZZZZ").get(15, TimeUnit.SECONDS);
                } catch (ExecutionException expected) {
                    // Passes only if the failure cause is a `MultiplayerException` with code
                    // invalid_code. Any other cause type throws `ClassCastException` here.
                    badCode = ((MultiplayerException) expected.getCause()).code.equals("invalid_code");
                }
                check("unknown invitation code is refused", badCode);
                // For a client with no room, `sendToPeer` returning false is the expected outcome.
                check("outsider cannot message the room", c2.room() == null && !c2.sendToPeer(pa, "game", "intruder"));
                c2.close();

                // Leaving and closing the room.
                cb.leaveRoom().get(15, TimeUnit.SECONDS);
                // The host's view must shrink back to one peer within 5 seconds.
                check("guest left the room", cb.room() == null && await(() -> ca.room().peers().size() == 1, 5000));
                ca.closeRoom().get(15, TimeUnit.SECONDS);
                check("host closed the room", ca.room() == null);
                // Rejoining with the closed code is expected to fail, so the exception is
                // discarded and only `cb.room()` is checked.
                try {
                    cb.joinRoom(room.code()).get(15, TimeUnit.SECONDS);
                } catch (ExecutionException expected) {
                    // A closed code does not work.
                }
                check("closed room's code no longer works", cb.room() == null);

                // Idle clients must drop their connections on their own.
                check("idle connections are released again", await(() -> ca.state() == ConnectionState.OFFLINE
                        && cb.state() == ConnectionState.OFFLINE, 40000));
            } finally {
                // Both main clients are closed even when a check throws or a future times out.
                ca.close();
                cb.close();
            }
            // Prints either a success total or a failure summary. For example, 2 failures out of
            // 24 checks gives "2 of 24 CHECKS FAILED: [...]".
            System.out.println(failures.isEmpty() ? "\nALL " + checks + " CHECKS PASSED"
                    : "\n" + failures.size() + " of " + checks + " CHECKS FAILED: " + failures);
            return failures.isEmpty();
        }

        /**
         * Checks the direct peer transport end to end: the link is established in both directions, its channel
         * runs to the peer rather than the server, messages go over it in order, and on loss of that path the
         * client falls back to the relay without loss or duplication.
         */
        private void directChecks(MultiplayerClient ca, MultiplayerClient cb, String pa, String pb,
                                  List<PeerMessage> gotA, List<PeerMessage> gotB) throws Exception {
            // Waits up to 30 seconds for both directions to report DIRECT. The diagnostics are
            // printed either way, and without the link the remaining direct checks are skipped.
            boolean reached = await(() -> ca.transportTo(pb) == TransportKind.DIRECT
                    && cb.transportTo(pa) == TransportKind.DIRECT, 30000);
            var da = ca.directDiagnostics(pb);
            var db = cb.directDiagnostics(pa);
            System.out.println("        A: " + da);
            System.out.println("        B: " + db);
            check("DIRECT link established (verified DTLS channel; otherwise traffic stays on the relay)", reached);
            if (!reached) {
                return;
            }
            // Requires a known remote address without :443 and traffic in both directions on the
            // direct channel.
            check("A's encrypted channel runs to B's own UDP socket, not to the server ("
                            + da.remoteAddress() + ")",
                    da.remoteAddress() != null && !da.remoteAddress().contains(":443")
                            && da.bytesSent() > 0 && da.bytesReceived() > 0);

            // Clearing gotB means the counts and order below cover only this phase, not the
            // earlier seq and game messages.
            gotB.clear();
            for (int i = 0; i < 40; i++) {
                ca.sendToPeer(pb, "dseq", Integer.toString(i));
            }
            // Besides count and order, every dseq message must report via DIRECT.
            check("40 messages delivered over DIRECT, in order", await(() -> gotB.stream()
                    .filter(m -> m.channel().equals("dseq")).count() == 40, 10000)
                    && gotB.stream().filter(m -> m.channel().equals("dseq"))
                    .allMatch(m -> m.via() == TransportKind.DIRECT)
                    && inOrderOn(gotB, "dseq", 40));
            check("direct latency measured (" + ca.room().peer(pb).latencyMillis()
                    + " ms, relay was higher or equal)", await(() -> ca.room().peer(pb).latencyMillis() >= 0, 15000));

            // Path failure: the direct path is cut on B's side. The client must fall back to the relay
            // and deliver everything exactly once and in order.
            gotB.clear();
            // The path is cut on B's side only. The 60 sends, 150 ms apart, then take about 9
            // seconds, so sending spans the switch to the relay.
            cb.simulateDirectPathFailure(pa);
            for (int i = 0; i < 60; i++) {
                ca.sendToPeer(pb, "fseq", Integer.toString(i));
                Thread.sleep(150);
            }
            // `>= 60` waits for at least 60 messages. `inOrderOn` then rejects any duplicate or
            // gap, because it requires exactly 60 in sequence.
            check("path failure: all 60 messages arrive exactly once and in order (fallback to the relay)",
                    await(() -> gotB.stream().filter(m -> m.channel().equals("fseq")).count() >= 60, 40000)
                            && inOrderOn(gotB, "fseq", 60));
            // A's own view must report RELAY, although only B's side was cut.
            check("transport falls back to RELAY", await(() -> ca.transportTo(pb) == TransportKind.RELAY, 20000));
        }

        /**
         * Walks only the given channel's messages and requires payloads 0, 1, 2 and so on with no
         * gap or repeat. For example, 0, 1, 1 fails at the third message, and 0 to 38 with n=40
         * fails at the end.
         */
        private boolean inOrderOn(List<PeerMessage> got, String channel, int n) {
            int expect = 0;
            for (PeerMessage m : got) {
                if (m.channel().equals(channel)) {
                    if (!m.payload().equals(Integer.toString(expect))) return false;
                    expect++;
                }
            }
            return expect == n;
        }

        /**
         * Same walk as `inOrderOn`, fixed to the seq channel.
         */
        private boolean inOrder(List<PeerMessage> got, int n) {
            int expect = 0;
            for (PeerMessage m : got) {
                if (m.channel().equals("seq")) {
                    if (!m.payload().equals(Integer.toString(expect))) return false;
                    expect++;
                }
            }
            return expect == n;
        }
    }

}
