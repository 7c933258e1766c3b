/*
 * Provides reliable, ordered delivery of whole messages over an unreliable datagram path, driven
 * entirely by the caller. send splits a message into numbered chunks in the backlog, and fill
 * moves up to WINDOW of them into inFlight, emitting each as a DATA frame through out. The caller
 * must call tick periodically to resend chunks whose timeout has passed, and must pass every
 * incoming frame to onFrame. Incoming DATA chunks are buffered, reassembled in sequence order and
 * handed to delivered when a fin chunk completes a message, and every DATA frame is answered with
 * an ACK. ACK frames mark chunks as received, update the smoothed round trip, slide the window
 * forward and refill it.
 */
package dev.sydetor.multiplayer.direct;

import java.io.ByteArrayOutputStream;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.LongSupplier;

/**
 * Reliable, ordered delivery of whole messages over an unreliable datagram path.
 *
 * Messages are split into numbered chunks:
 *
 *  - The receiver answers with a cumulative ACK plus 32 selective bits.
 *  - The sender retransmits on a timeout derived from a smoothed round-trip estimate,
 *    with exponential backoff on top. A retransmitted chunk is never sampled (Karn's
 *    rule), because its ACK is ambiguous between the two sends.
 *  - Sequence numbers are 32-bit and compared by signed distance, so they stay correct
 *    once they wrap.
 */
final class ReliableStream {

    /**
     * Value of a frame's first byte; onFrame dispatches on it, and any other value is ignored.
     */
    static final int DATA = 1;
    static final int ACK = 2;
    /**
     * One type byte, four big-endian sequence bytes and one fin byte, so each DATA frame carries 6
     * bytes before its body.
     */
    private static final int HEADER = 1 + 4 + 1;
    /** Maximum number of chunks in flight at once. */
    private static final int WINDOW = 64;

    /** Hard cap on bytes waiting to be sent; beyond it {@link #send} refuses. */
    private static final int MAX_BACKLOG_BYTES = 1024 * 1024;

    /**
     * Timeout bounds in milliseconds and the per-retransmit multiplier; timeout combines them.
     */
    private static final double INITIAL_RTO_MS = 400;
    private static final double MIN_RTO_MS = 150;
    private static final double MAX_RTO_MS = 3000;
    private static final double BACKOFF = 1.6;

    /**
     * Sink for every outgoing frame, DATA and ACK alike; it is called synchronously from send,
     * tick and onFrame.
     */
    private final Consumer<byte[]> out;
    private final Consumer<byte[]> delivered;
    /**
     * Millisecond time source; all timestamps and timeouts here are differences between its
     * values.
     */
    private final LongSupplier clock;
    private final int chunkBytes;

    // ── Sending ──────────────────────────────────────────────────────────
    private int nextSeq; // 32-bit; wraps
    /**
     * Counts accepted messages and doubles as each message's index, which ties fin chunks to
     * firstUnackedMessage.
     */
    private int messagesSent;

    /**
     * A numbered slice of a message. The receive side reuses it with messageIndex 0 and leaves
     * sentAt, attempts and acked unused.
     */
    private static final class Chunk {
        final int seq;
        final byte[] body;
        final boolean fin;
        final int messageIndex;
        long sentAt;
        int attempts;
        boolean acked;

        Chunk(int seq, byte[] body, boolean fin, int messageIndex) {
            this.seq = seq;
            this.body = body;
            this.fin = fin;
            this.messageIndex = messageIndex;
        }
    }

    /**
     * Chunks sent but not yet removed, in sequence order; acknowledged chunks stay here until
     * every chunk ahead of them is acknowledged too.
     */
    private final ArrayDeque<Chunk> inFlight = new ArrayDeque<>();
    private final ArrayDeque<Chunk> backlog = new ArrayDeque<>();
    /**
     * Body bytes still waiting in the backlog; fill subtracts each chunk's bytes when the chunk
     * moves into inFlight.
     */
    private long backlogBytes;

    /** Whole messages not yet fully acknowledged. */
    private final ArrayDeque<byte[]> sentMessages = new ArrayDeque<>();

    /**
     * Advanced only when a fin chunk leaves the head of inFlight, to that message's index plus
     * one.
     */
    private int firstUnackedMessage;

    // RTT, smoothed per RFC 6298.
    private double srtt = -1;

    /**
     * Last time an ACK marked a new chunk, or the time a send began with an empty window;
     * stalledMillis measures from it.
     */
    private long lastProgressAt;

    // ── Receiving ────────────────────────────────────────────────────────
    private int expected;
    private int messagesDelivered;
    /**
     * Out-of-order chunks held by sequence number until the gap before them is filled.
     */
    private final Map<Integer, Chunk> received = new HashMap<>();
    private ByteArrayOutputStream assembling = new ByteArrayOutputStream();

    ReliableStream(Consumer<byte[]> out, Consumer<byte[]> delivered, LongSupplier clock, int maxFrameBytes) {
        this.out = out;
        this.delivered = delivered;
        this.clock = clock;
        // maxFrameBytes must exceed HEADER; for example, 1140 leaves 1134 body bytes per chunk.
        this.chunkBytes = maxFrameBytes - HEADER;
        this.lastProgressAt = clock.getAsLong();
    }

    // ========================================================================
    // Send side
    // ========================================================================

    /** Queues one message; false means the backlog is full. */
    boolean send(byte[] message) {
        // Only bytes still in the backlog count toward the 1 MiB cap, not bytes already in flight,
        // so any message larger than the cap itself is always refused.
        if (backlogBytes + message.length > MAX_BACKLOG_BYTES) {
            return false;
        }
        int index = messagesSent++;
        sentMessages.addLast(message);

        // Ceiling division with a minimum of one. With 1134-byte chunks, a 2500-byte message gives
        // three chunks of 1134, 1134 and 232 bytes; an empty message gives one empty fin chunk.
        int parts = Math.max(1, (message.length + chunkBytes - 1) / chunkBytes);
        for (int i = 0; i < parts; i++) {
            byte[] body = Arrays.copyOfRange(message, i * chunkBytes, Math.min(message.length, (i + 1) * chunkBytes));
            // Sequence numbers are assigned at queue time and run on across messages; only a
            // message's last chunk carries fin, which is how the receiver finds message
            // boundaries.
            backlog.addLast(new Chunk(nextSeq++, body, i == parts - 1, index));
        }

        // Added before fill runs, because fill subtracts each chunk's body length as it sends it.
        backlogBytes += message.length;
        fill();
        return true;
    }

    private void fill() {
        long now = clock.getAsLong();
        while (inFlight.size() < WINDOW && !backlog.isEmpty()) {
            Chunk chunk = backlog.pollFirst();
            backlogBytes -= chunk.body.length;
            chunk.sentAt = now;
            chunk.attempts = 1;
            inFlight.addLast(chunk);
            // When the window was empty, the stall clock restarts now, so a stall is measured from
            // the first unanswered send and not from an idle gap.
            if (inFlight.size() == 1) {
                lastProgressAt = now;
            }
            out.accept(frame(chunk));
        }
    }

    private static byte[] frame(Chunk chunk) {
        byte[] frame = new byte[HEADER + chunk.body.length];
        frame[0] = DATA;
        putInt(frame, 1, chunk.seq);
        frame[5] = (byte) (chunk.fin ? 1 : 0);
        System.arraycopy(chunk.body, 0, frame, HEADER, chunk.body.length);
        return frame;
    }

    /** Retransmits anything whose timer has expired. */
    void tick() {
        long now = clock.getAsLong();
        // Acknowledged chunks can remain in inFlight behind an unacknowledged head, so they are
        // skipped rather than resent.
        for (Chunk chunk : inFlight) {
            if (chunk.acked) {
                continue;
            }
            // Exponential backoff on retransmits (Karn's rule also forbids sampling one).
            long rto = timeout(chunk.attempts);
            if (now - chunk.sentAt < rto) {
                continue;
            }
            chunk.sentAt = now;
            chunk.attempts++;
            out.accept(frame(chunk));
        }
    }

    private long timeout(int attempts) {
        // With no sample yet the base is 400 ms; otherwise it is 2.5 times the smoothed RTT, at
        // least 150. Attempts 1, 2 and 3 give 400, 640 and 1024 ms, and the exponent stops at 5,
        // so 400 times 1.6 to the 5th, about 4194, is capped at 3000.
        double base = srtt < 0 ? INITIAL_RTO_MS : Math.max(MIN_RTO_MS, srtt * 2.5);
        double backed = base * Math.pow(BACKOFF, Math.min(attempts - 1, 5));
        return (long) Math.min(MAX_RTO_MS, backed);
    }

    /** How long in-flight data has gone without any acknowledgement progress. */
    long stalledMillis() {
        // Zero whenever nothing is in flight, so an idle stream never looks stalled.
        return inFlight.isEmpty() ? 0 : clock.getAsLong() - lastProgressAt;
    }

    long rttMillis() {
        return srtt < 0 ? -1 : Math.round(srtt);
    }

    int messagesSent() {
        return messagesSent;
    }

    /** Messages sent that the peer has not yet fully acknowledged. */
    List<byte[]> unacknowledgedMessages() {
        // A copy, so callers cannot change the queue of unacknowledged messages.
        return new ArrayList<>(sentMessages);
    }

    /** Index of the first message not yet fully acknowledged. */
    int firstUnacknowledgedIndex() {
        return firstUnackedMessage;
    }

    int messagesDelivered() {
        return messagesDelivered;
    }

    // ========================================================================
    // Receive side
    // ========================================================================

    void onFrame(byte[] frame) {
        // Frames that are empty, too short for their type or of an unknown type are dropped
        // without a reply; an ACK needs 9 bytes.
        if (frame.length < 1) {
            return;
        }
        if (frame[0] == DATA && frame.length >= HEADER) {
            data(frame);
        } else if (frame[0] == ACK && frame.length >= 9) {
            ack(frame);
        }
    }

    private void data(byte[] frame) {
        int seq = getInt(frame, 1);
        boolean fin = (frame[5] & 1) != 0;

        // Signed distance keeps us correct across the 32-bit wrap.
        int distance = seq - expected;
        // Only chunks from expected up to 127 ahead are stored. Duplicates and far-off chunks are
        // dropped but still get the ACK below, so a sender whose earlier ACK was lost hears it
        // again.
        if (distance >= 0 && distance < 128 && !received.containsKey(seq)) {
            received.put(seq, new Chunk(seq, Arrays.copyOfRange(frame, HEADER, frame.length), fin, 0));
        }
        // Drain whatever is now contiguous.
        while (true) {
            // Feeds every chunk that is now contiguous into the current message and delivers the
            // message when a fin chunk completes it.
            Chunk next = received.remove(expected);
            if (next == null) {
                break;
            }
            expected++;
            assembling.writeBytes(next.body);
            if (next.fin) {
                byte[] message = assembling.toByteArray();
                assembling = new ByteArrayOutputStream();
                messagesDelivered++;
                delivered.accept(message);
            }
        }

        // Bit i is set when sequence expected+1+i is held. For example, with expected 10 and
        // chunks 12 and 14 held, bits is 0b1010.
        int bits = 0;
        for (int i = 0; i < 32; i++) {
            if (received.containsKey(expected + 1 + i)) {
                bits |= (1 << i);
            }
        }
        byte[] ack = new byte[9];
        ack[0] = ACK;
        // The cumulative value is the next sequence still awaited, so every earlier sequence
        // counts as received.
        putInt(ack, 1, expected);
        putInt(ack, 5, bits);
        out.accept(ack);
    }

    private void ack(byte[] frame) {
        int cumulative = getInt(frame, 1);
        int bits = getInt(frame, 5);
        long now = clock.getAsLong();
        boolean progressed = false;

        for (Chunk chunk : inFlight) {
            int distance = chunk.seq - cumulative;
            // Anything before the cumulative value is covered, and seq cumulative+1+i is covered
            // by bit i. With cumulative 10 and bits 0b1010, seq 9 and seq 12 are covered, but seq
            // 10 is not.
            boolean covered = distance < 0
                    || (distance - 1 >= 0 && distance - 1 < 32 && (bits & (1 << (distance - 1))) != 0);
            if (!covered || chunk.acked) {
                continue;
            }
            chunk.acked = true;
            progressed = true;
            // Karn's rule: only an unretransmitted chunk yields an unambiguous sample.
            if (chunk.attempts == 1) {
                // Samples are at least 1 ms. The first sample sets srtt, and later ones are
                // blended at one eighth: srtt 100 with a 180 ms sample becomes 110.
                double sample = Math.max(1, now - chunk.sentAt);
                srtt = srtt < 0 ? sample : srtt * 0.875 + sample * 0.125;
            }
        }

        // Chunks leave strictly in sequence order, so when a fin chunk leaves the head, every
        // chunk of that message has been acknowledged.
        while (!inFlight.isEmpty() && inFlight.peekFirst().acked) {
            Chunk done = inFlight.pollFirst();
            if (done.fin) {
                sentMessages.pollFirst();
                firstUnackedMessage = done.messageIndex + 1;
            }
        }

        if (progressed) {
            lastProgressAt = now;
        }
        // Refills the window slots freed by this ACK from the backlog.
        fill();
    }

    /**
     * Big-endian, the same byte order getInt reads back.
     */
    private static void putInt(byte[] b, int at, int v) {
        b[at] = (byte) (v >>> 24);
        b[at + 1] = (byte) (v >>> 16);
        b[at + 2] = (byte) (v >>> 8);
        b[at + 3] = (byte) v;
    }

    private static int getInt(byte[] b, int at) {
        return ((b[at] & 0xff) << 24) | ((b[at + 1] & 0xff) << 16) | ((b[at + 2] & 0xff) << 8) | (b[at + 3] & 0xff);
    }
}
