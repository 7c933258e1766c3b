/*
 * Runs each harness job against an in-process backend, started once per class on free ports, with
 * the job's blocking code on its own daemon thread. Scenario and Probe results are asserted
 * directly. Pair and REPL runs read their invitation code from stdout, which captureOut copies
 * into seen before a job starts. The runs communicate through the shared stdout, stdin, user.home
 * and the static publicOnly flag, which restore resets after every test. All runs share the one
 * class-wide temp home.
 */
package dev.sydetor.multiplayer.harness;

import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.io.PrintStream;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import mpbackend.MultiplayerBackend;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** Each harness job against the backend stand-in, started in-process. */
class MultiplayerHarnessTest {
    /** The blocking harness code gets its own thread, as in its own process; the common pool stays free. */
    static final java.util.concurrent.Executor OWN_THREAD = run -> Thread.ofPlatform().daemon().start(run);
    static MultiplayerBackend backend;
    static URI uri;
    /**
     * A static TempDir is one directory for the whole class, so every job in every test gets the
     * same home.
     */
    @TempDir static Path home;
    /**
     * Saved when the instance is built, before captureOut swaps System.out, so restore can put the
     * real stream back.
     */
    final PrintStream out = System.out;
    final String userHome = System.getProperty("user.home");
    /**
     * JUnit builds a new instance per test, so a pattern never matches text printed by an earlier
     * test.
     */
    final ByteArrayOutputStream seen = new ByteArrayOutputStream();

    @BeforeAll
    static void start() throws Exception {
        // Port 0 for both lets the OS pick free ports; port() and stunPort() then report the real
        // ones.
        backend = MultiplayerBackend.start(0, 0);
        uri = URI.create("http://127.0.0.1:" + backend.port());
        System.setProperty("mp.stun", "127.0.0.1:" + backend.stunPort());
    }

    @AfterAll
    static void stop() throws Exception {
        backend.close();
    }

    @AfterEach
    void restore() {
        System.setOut(out);
        System.setProperty("user.home", userHome);
        // publicOnly is static, so leaving it true would carry over into every later test.
        MultiplayerHarness.publicOnly = false;
    }

    /** Echoes stdout and keeps a copy to read the printed invitation code from. */
    void captureOut() {
        System.setOut(new PrintStream(new java.io.OutputStream() {
            // Each byte goes to the real stream and to seen under one lock, so bytes from the
            // concurrent host and guest threads reach both copies in the same order.
            @Override public synchronized void write(int b) { out.write(b); seen.write(b); }
        }, true));
    }

    /**
     * Rescans everything captured so far, every 50 ms for up to 600 tries (about 30 seconds), and
     * returns the last capturing group of the first match. For "INVITATION CODE: (\w+)" that is
     * the code.
     */
    String awaitOutput(Pattern pattern) throws InterruptedException {
        for (int i = 0; i < 600; i++) {
            Matcher m = pattern.matcher(seen.toString(StandardCharsets.UTF_8));
            if (m.find()) return m.group(m.groupCount());
            Thread.sleep(50);
        }
        throw new AssertionError("no output matching " + pattern);
    }

    boolean scenario(boolean direct) throws Exception {
        // Scenario is a private nested class, so it is found by binary name and its constructor
        // (backend URI, home, direct flag) and run() are opened by reflection. A failure thrown
        // inside run() arrives wrapped in InvocationTargetException.
        var type = Class.forName(MultiplayerHarness.class.getName() + "$Scenario");
        var constructor = type.getDeclaredConstructor(URI.class, Path.class, boolean.class);
        constructor.setAccessible(true);
        Object scenario = constructor.newInstance(uri, home, direct);
        var run = type.getDeclaredMethod("run");
        run.setAccessible(true);
        return (boolean) run.invoke(scenario);
    }

    @Test
    void scenarioPasses() throws Exception {
        assertTrue(scenario(false));
    }

    @Test
    void directScenarioPasses() throws Exception {
        assertTrue(scenario(true));
    }

    @Test
    void probePasses() throws Exception {
        assertTrue(new Probe(uri, home).run());
    }

    boolean pair(String guestLabel) throws Exception {
        // Capture starts before the host runs, so the code it prints is not missed.
        captureOut();
        CompletableFuture<Boolean> host = CompletableFuture.supplyAsync(() -> {
            try { return new Pair(uri, home).host("A"); } catch (Exception e) { throw new RuntimeException(e); }
        }, OWN_THREAD);
        String code = awaitOutput(Pattern.compile("INVITATION CODE: (\\w+)"));
        // The guest echoes until its room closes, which the host's leaving does, so it ends soon after the host.
        CompletableFuture<Boolean> guest = CompletableFuture.supplyAsync(() -> {
            try { return new Pair(uri, home).guest(code, guestLabel); } catch (Exception e) { throw new RuntimeException(e); }
        }, OWN_THREAD);
        // The waits add up: 3 minutes for the host, then up to 30 seconds more for the guest. If
        // the host returns false, && skips waiting on the guest. A job that throws fails get with
        // an ExecutionException.
        return host.get(3, TimeUnit.MINUTES) && guest.get(30, TimeUnit.SECONDS);
    }

    @Test
    void pairHostAndGuestOverTheRelay() throws Exception {
        assertTrue(pair("RelayGuest"));
    }

    @Test
    void pairHostAndGuestOverPublicCandidatesOnly() throws Exception {
        MultiplayerHarness.publicOnly = true;
        assertTrue(pair("PublicGuest"));
    }

    @Test
    void replCreatesARoomAndEchoesMessages() throws Exception {
        PipedOutputStream keys = new PipedOutputStream();
        // The REPL reads its commands from this pipe, written by the test thread.
        System.setIn(new PipedInputStream(keys));
        captureOut();
        System.setProperty("user.home", home.toString());
        CompletableFuture<Void> repl = CompletableFuture.runAsync(() -> {
            try { MultiplayerHarness.main(new String[] {"repl", "--as", "A", "--backend", uri.toString()}); }
            catch (Exception e) { throw new RuntimeException(e); }
        }, OWN_THREAD);
        keys.write("create\n".getBytes(StandardCharsets.UTF_8));
        String code = awaitOutput(Pattern.compile("Invitation code: (\\w+)"));
        var received = new java.util.concurrent.CopyOnWriteArrayList<String>();
        // The guest uses a different identity label from the REPL's "A". Payloads land in a
        // copy-on-write list because the listener is called on another thread.
        try (var guest = MultiplayerHarness.newClient(uri, Identity.obtain(uri, home, "B"), "Guest", false,
                new dev.sydetor.multiplayer.client.MultiplayerListener() {
                    @Override public void onMessage(dev.sydetor.multiplayer.client.PeerMessage m) { received.add(m.payload()); }
                })) {
            guest.joinRoom(code).get(15, TimeUnit.SECONDS);
            // Waits until the REPL reports the guest as a member before typing the broadcast.
            awaitOutput(Pattern.compile("\\[room\\] joined .*(Guest)"));
            keys.write("bcast hello all\n".getBytes(StandardCharsets.UTF_8));
            // Polls for up to 100 × 50 ms, about 5 seconds, for the broadcast to arrive.
            for (int i = 0; i < 100 && received.isEmpty(); i++) Thread.sleep(50);
            assertTrue(received.contains("hello all"));
            guest.broadcast("chat", "hi host");
            awaitOutput(Pattern.compile("\\[msg\\] from .* on chat via RELAY: (hi host)"));
        }
        // The guest client is already closed by the try block. quit should then end the REPL
        // within the 30-second wait.
        keys.write("quit\n".getBytes(StandardCharsets.UTF_8));
        repl.get(30, TimeUnit.SECONDS);
    }
}
