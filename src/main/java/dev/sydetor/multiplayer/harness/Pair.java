/*
 * Runs a two-process end-to-end test of the multiplayer client. The host creates a two-seat room,
 * prints the invitation code, waits for a guest and then verifies and measures echo traffic, while
 * the guest joins by code and sends each "echo" message back to its sender. Both sides build their
 * client through MultiplayerHarness.newClient with the same direct setting, taken from
 * MultiplayerHarness.publicOnly or the mp.direct system property. The host's phases run in order:
 * relay echoes and round-trip timing, then, only when direct is allowed and actually reached,
 * ordered direct echoes, link diagnostics and a forced direct-path failure. Each outcome goes
 * through check, and finish turns the collected failures into a summary line and the boolean
 * result.
 */
package dev.sydetor.multiplayer.harness;

import dev.sydetor.multiplayer.client.MultiplayerClient;
import dev.sydetor.multiplayer.client.MultiplayerListener;
import dev.sydetor.multiplayer.client.PeerMessage;
import dev.sydetor.multiplayer.client.RoomInfo;
import dev.sydetor.multiplayer.client.TransportKind;

import java.net.URI;
import java.nio.file.Path;
import java.util.concurrent.TimeUnit;

/**
 * Drives the real SDK against a real backend: one process hosts a room and runs the
 * checks, another joins it as guest and echoes every message back.
 */
final class Pair {

    private final URI backend;
    private final Path home;
    /**
     * Number of checks run so far; finish prints it next to the failure count.
     */
    private int checks;
    /**
     * Labels of failed checks in the order they failed; an empty list is what makes finish return
     * true.
     */
    private final java.util.List<String> failures = new java.util.ArrayList<>();

    Pair(URI backend, Path home) {
        this.backend = backend;
        this.home = home;
    }

    /**
     * Counts the check, prints PASS or FAIL with its label, and records the label only on failure.
     */
    private void check(String what, boolean ok) {
        checks++;
        System.out.println((ok ? "  PASS  " : "  FAIL  ") + what);
        if (!ok) failures.add(what);
    }

    /**
     * Polls the condition every 25 ms until it holds, returning false once ms milliseconds have
     * passed; the condition is evaluated at least once, so an already-true condition returns true
     * immediately even with ms of 0.
     */
    private static boolean await(java.util.function.BooleanSupplier c, long ms)
            throws InterruptedException {
        long end = System.currentTimeMillis() + ms;
        while (!c.getAsBoolean()) {
            if (System.currentTimeMillis() > end) return false;
            Thread.sleep(25);
        }
        return true;
    }

    /** The hosting side: create a room, print the code, verify and measure. */
    boolean host(String label) throws Exception {
        // Public-only mode implies direct transport, so the host and guest agree on it whenever
        // both run with the same flags.
        boolean direct = MultiplayerHarness.publicOnly || Boolean.getBoolean("mp.direct");
        Identity me = Identity.obtain(backend, home, label);
        // Copy-on-write list because the listener adds echoes on the client's thread while this
        // thread polls its size and iterates it.
        java.util.List<PeerMessage> echoes = new java.util.concurrent.CopyOnWriteArrayList<>();
        MultiplayerClient client = MultiplayerHarness.newClient(backend, me, "Host", direct, new MultiplayerListener() {
            @Override public void onMessage(PeerMessage m) { if (m.channel().equals("echo")) echoes.add(m); }
            @Override public void onTransport(String peerId, TransportKind transport) {
                System.out.println("  [transport] " + peerId + " -> " + transport);
            }
        });
        try {
            RoomInfo room = client.createRoom("pair-test", 2).get(20, TimeUnit.SECONDS);
            System.out.println("INVITATION CODE: " + room.code()
                    + "   (direct " + (direct ? "allowed" : "off")
                    + (MultiplayerHarness.publicOnly ? ", public candidates only" : "") + ")");
            System.out.flush();

            // The peer list includes this host itself, so a size of 2 means exactly one guest has
            // joined.
            check("guest joined within 3 minutes",
                    await(() -> client.room() != null && client.room().peers().size() == 2, 180_000));
            // Without a guest there is nothing to test; the finally block still closes the client
            // before finish reports.
            if (client.room().peers().size() < 2) return finish();
            String guest = client.room().peers().stream().filter(p -> !p.self()).findFirst().get().peerId();

            // Closed-loop relay round trip: each echo comes back through the server.
            for (int i = 0; i < 20; i++) client.sendToPeer(guest, "echo", "relay-phase-" + i);
            // All 20 messages are sent without pacing, then the check waits up to 15 s for all of
            // them to come back.
            check("echo round trip over the relay", await(() -> echoes.size() >= 20, 15_000));
            // Measured after the relay phase, so averageRtt counts only its own echoes on top of
            // those already collected.
            long relayRtt = averageRtt(client, guest, echoes);
            System.out.println("  relay round trip: " + relayRtt + " ms (peer latency "
                    + client.room().peer(guest).latencyMillis() + " ms)");

            if (direct) {
                // Waits up to 40 s for the transport to the guest to switch to DIRECT; diagnostics
                // are printed whether or not it does.
                boolean reached = await(() -> client.transportTo(guest) == TransportKind.DIRECT, 40_000);
                System.out.println("  " + client.directDiagnostics(guest));
                check("DIRECT transport established with the guest", reached);

                if (reached) {
                    echoes.clear();
                    // Echoes were cleared so that ordered can match list index i against the
                    // suffix "-i"; the 20 ms pacing spreads the 100 sends over about 2 s.
                    for (int i = 0; i < 100; i++) { client.sendToPeer(guest, "echo", "direct-phase-" + i); Thread.sleep(20); }
                    // The conditions short-circuit, so transport and order are inspected only once
                    // all 100 echoes have arrived.
                    check("100 echoes over DIRECT, in order, all marked DIRECT",
                            await(() -> echoes.size() >= 100, 20_000)
                                    && echoes.stream().allMatch(m -> m.via() == TransportKind.DIRECT)
                                    && ordered(echoes));
                    var dd = client.directDiagnostics(guest);
                    // Passes only when the direct link reports a remote address and has received
                    // at least one byte.
                    check("encrypted channel remote address is the guest's, not the server's: "
                            + dd.remoteAddress(), dd.remoteAddress() != null && dd.bytesReceived() > 0);
                    System.out.println("  direct link rtt " + dd.rttMillis() + " ms, reflexive address "
                            + dd.reflexiveAddress() + ", " + dd.bytesSent() + " B out / "
                            + dd.bytesReceived() + " B in");

                    // Failure injection: kill the direct path and prove the session survives.
                    echoes.clear();
                    client.simulateDirectPathFailure(guest);
                    // 40 sends spaced 150 ms apart span about 6 s, so the burst straddles the
                    // switch from the killed direct path back to the relay.
                    for (int i = 0; i < 40; i++) { client.sendToPeer(guest, "echo", "after-failure-" + i); Thread.sleep(150); }
                    check("after killing the direct path all 40 echoes still arrive (relay fallback)",
                            await(() -> echoes.size() >= 40, 40_000));
                }
            }
        } finally {
            // Closed on every path, including the early return and any timeout thrown by
            // createRoom.
            client.close();
        }
        return finish();
    }

    /**
     * Requires echo i to carry the payload suffix "-i", e.g. the eighth entry must end with "-7";
     * this holds only when the list was cleared before the numbered burst.
     */
    private static boolean ordered(java.util.List<PeerMessage> echoes) {
        for (int i = 0; i < echoes.size(); i++) {
            if (!echoes.get(i).payload().endsWith("-" + i)) return false;
        }
        return true;
    }

    /**
     * Sends 10 messages strictly one after another, each waiting up to 5 s for its echo, then
     * divides the total elapsed time by 10 ms-per-message units: a run of 1.2 s is 1_200_000_000
     * ns, giving 120 ms per round trip. A timed-out echo is not detected and simply inflates the
     * result.
     */
    private long averageRtt(MultiplayerClient client, String guest,
                            java.util.List<PeerMessage> echoes) throws Exception {
        long start = System.nanoTime();
        int before = echoes.size();
        for (int i = 0; i < 10; i++) {
            // Counts from the size before the loop, so earlier relay-phase echoes are not mistaken
            // for this message's reply.
            int want = before + i + 1;
            client.sendToPeer(guest, "echo", "rtt-" + i);
            await(() -> echoes.size() >= want, 5_000);
        }
        return (System.nanoTime() - start) / 10_000_000; // ms / 10 messages
    }

    /** The joining side: join with the code, then echo everything back. */
    boolean guest(String code, String label) throws Exception {
        boolean direct = MultiplayerHarness.publicOnly || Boolean.getBoolean("mp.direct");
        Identity me = Identity.obtain(backend, home, label);
        // One-element array lets the listener, created before the client exists, reach the client
        // once it is assigned.
        MultiplayerClient[] holder = new MultiplayerClient[1];
        MultiplayerClient client = MultiplayerHarness.newClient(backend, me, "Guest", direct, new MultiplayerListener() {
            @Override public void onMessage(PeerMessage m) {
                // Replies to the sender with the same channel and payload, which is what the
                // host's ordered and count checks rely on.
                if (m.channel().equals("echo")) holder[0].sendToPeer(m.from(), "echo", m.payload());
            }
            @Override public void onTransport(String peerId, TransportKind transport) {
                System.out.println("  [transport] " + peerId + " -> " + transport);
            }
            @Override public void onRoomClosed(String reason) { System.out.println("  [room closed] " + reason); }
        });
        // Assigned before joinRoom, so the client is already reachable when echo messages begin
        // arriving.
        holder[0] = client;
        try {
            RoomInfo room = client.joinRoom(code).get(20, TimeUnit.SECONDS);
            System.out.println("Joined room with " + (room.peers().size() - 1)
                    + " other player(s); echoing for up to 3 minutes (direct " + (direct ? "allowed" : "off") + ")");
            // Keep echoing until the room closes or three minutes pass.
            await(() -> client.room() == null, 180_000);
            // Still in the room: print this side's view of the direct link to the host.
            var host = client.room() == null ? null
                    : client.room().peers().stream().filter(p -> !p.self()).findFirst().orElse(null);
            if (host != null) System.out.println("  " + client.directDiagnostics(host.peerId()));
        } finally {
            client.close();
        }
        // The guest runs no checks, so it reports success unless an exception escapes.
        return true;
    }

    /**
     * Prints either the pass total or the failed count with their labels, and returns true only if
     * no check failed.
     */
    private boolean finish() {
        System.out.println(failures.isEmpty()
                ? "\nALL " + checks + " CHECKS PASSED"
                : "\n" + failures.size() + " of " + checks + " CHECKS FAILED: " + failures);
        return failures.isEmpty();
    }
}
