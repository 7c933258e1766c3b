/*
 * Finds the public address and port that a STUN server sees for the caller's UDP socket, by
 * sending a Binding request and decoding the reply. query resolves the server and builds the
 * request with a fresh random transaction ID using request. It sends the request up to three times
 * within the timeout and passes each received datagram to parse, which accepts only a Binding
 * success response that echoes that ID. The socket's read timeout is changed while waiting and
 * restored afterwards, and any other datagram that arrives on the socket during the wait is read
 * and dropped.
 */
package dev.sydetor.multiplayer.direct;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.SocketTimeoutException;
import java.nio.ByteBuffer;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.Optional;

/**
 * RFC 5389 Binding request: asks a public server what {@code (ip, port)} it saw our
 * packet come from, over plain UDP on the caller's socket.
 *
 * The XOR-MAPPED-ADDRESS attribute is XORed with the magic cookie and the transaction ID,
 * and a response is only accepted when it echoes our random transaction ID.
 */
final class StunClient {

    /**
     * The fixed magic cookie RFC 5389 places in every header; it also serves as the mask for
     * XOR-MAPPED-ADDRESS.
     */
    private static final int MAGIC = 0x2112A442;
    private static final SecureRandom RANDOM = new SecureRandom();

    private StunClient() {}

    /** Queries {@code server} ("host:port") for our mapped address. Returns empty if unreachable. */
    static Optional<InetSocketAddress> query(DatagramSocket socket, String server, int timeoutMillis) {
        try {
            // Splits at the last colon. A string with no colon makes substring throw, which the
            // outer catch turns into an empty result.
            int colon = server.lastIndexOf(':');
            InetSocketAddress target = new InetSocketAddress(
                    InetAddress.getByName(server.substring(0, colon)),
                    Integer.parseInt(server.substring(colon + 1)));

            byte[] transaction = new byte[12];
            RANDOM.nextBytes(transaction);
            byte[] request = request(transaction);

            int previous = socket.getSoTimeout();
            try {
                long deadline = System.currentTimeMillis() + timeoutMillis;
                // Each attempt listens for a third of the budget: with 900 ms, a send is followed
                // by up to 300 ms of listening, three times at most.
                for (int attempt = 0; attempt < 3 && System.currentTimeMillis() < deadline; attempt++) {
                    socket.send(new DatagramPacket(request, request.length, target));
                    long until = Math.min(deadline, System.currentTimeMillis() + (timeoutMillis / 3));
                    while (System.currentTimeMillis() < until) {
                        // At least 1 ms, because a socket timeout of zero would block with no
                        // limit.
                        socket.setSoTimeout((int) Math.max(1, until - System.currentTimeMillis()));
                        // Replies longer than 512 bytes are cut off by receive, so parse sees only
                        // their start.
                        DatagramPacket in = new DatagramPacket(new byte[512], 512);
                        try {
                            socket.receive(in);
                        } catch (SocketTimeoutException gone) {
                            break;
                        }
                        // Datagrams that are not our response are dropped, and listening goes on
                        // until this attempt's time runs out.
                        Optional<InetSocketAddress> mapped = parse(in.getData(), in.getLength(), transaction);
                        if (mapped.isPresent()) {
                            return mapped;
                        }
                    }
                }
                return Optional.empty();
            } finally {
                // Restored even on failure, so the caller's socket keeps its own timeout.
                socket.setSoTimeout(previous);
            }
        } catch (IOException | RuntimeException failure) {
            // Unknown hosts, bad ports and socket errors all give an empty result instead of
            // throwing.
            return Optional.empty();
        }
    }

    static byte[] request(byte[] transaction) {
        // The 20-byte header is the message type, a zero body length, the cookie and the 12-byte
        // transaction ID, written big-endian.
        ByteBuffer buffer = ByteBuffer.allocate(20);
        buffer.putShort((short) 0x0001); // Binding request
        buffer.putShort((short) 0); // No attributes
        buffer.putInt(MAGIC);
        buffer.put(transaction);
        return buffer.array();
    }

    /**
     * Pulls the mapped address out of a Binding success response. XOR-MAPPED-ADDRESS wins;
     * a plain MAPPED-ADDRESS is only used when no XOR variant is present. Malformed input
     * yields empty.
     */
    static Optional<InetSocketAddress> parse(byte[] data, int length, byte[] transaction) {
        try {
            if (length < 20) {
                return Optional.empty();
            }
            ByteBuffer in = ByteBuffer.wrap(data, 0, length);
            // 0x0101 is a Binding success response; the declared body length excludes the 20-byte
            // header and must fit within the received bytes.
            int messageType = in.getShort() & 0xFFFF;
            int messageLength = in.getShort() & 0xFFFF;
            int magic = in.getInt();
            byte[] echoed = new byte[12];
            in.get(echoed);
            // A response carrying someone else's transaction ID is not ours.
            if (messageType != 0x0101 || magic != MAGIC || !Arrays.equals(echoed, transaction)
                    || 20 + messageLength > length) {
                return Optional.empty();
            }

            InetSocketAddress legacy = null;
            int end = 20 + messageLength;
            while (in.position() + 4 <= end) {
                int type = in.getShort() & 0xFFFF;
                int attributeLength = in.getShort() & 0xFFFF;
                int start = in.position();
                // Bounded by the bytes actually received, so a truncated attribute ends the scan.
                if (start + attributeLength > length) {
                    break;
                }
                // Both address attributes use the same layout: a reserved byte, a family byte, a
                // 16-bit port and then the address.
                if ((type == 0x0020 || type == 0x0001) && attributeLength >= 8) { // XOR-MAPPED / MAPPED
                    in.get(); // reserved
                    int family = in.get() & 0xFF;
                    int port = in.getShort() & 0xFFFF;
                    boolean xor = type == 0x0020;
                    if (xor) {
                        // The port is XORed with the cookie's top 16 bits, 0x2112.
                        port ^= (MAGIC >>> 16);
                    }
                    // Family 1 is IPv4 with 4 bytes and family 2 is IPv6 with 16 bytes; other
                    // families, or attributes too short for their address, are skipped to the next
                    // padded boundary.
                    byte[] address = new byte[family == 1 ? 4 : 16];
                    if ((family != 1 && family != 2) || attributeLength < 4 + address.length) {
                        in.position(start + attributeLength + ((4 - attributeLength % 4) % 4));
                        continue;
                    }
                    in.get(address);
                    if (xor) {
                        // Address is XORed with the magic cookie, then the transaction ID.
                        byte[] mask = ByteBuffer.allocate(16).putInt(MAGIC).put(transaction).array();
                        for (int i = 0; i < address.length; i++) {
                            address[i] ^= mask[i];
                        }
                    }
                    InetSocketAddress found = new InetSocketAddress(InetAddress.getByAddress(address), port);
                    // The first XOR form found returns at once; a plain MAPPED-ADDRESS is only
                    // remembered, and a later one replaces it.
                    if (xor) {
                        return Optional.of(found);
                    }
                    legacy = found;
                }
                // Attributes are padded to 32-bit boundaries.
                int next = start + attributeLength + ((4 - attributeLength % 4) % 4);
                if (next > length) {
                    break;
                }
                in.position(next);
            }
            // Empty unless a plain MAPPED-ADDRESS was seen.
            return Optional.ofNullable(legacy);
        } catch (IOException | RuntimeException malformed) {
            // Reads past the end of the buffer and unusable address bytes end up here as an empty
            // result.
            return Optional.empty();
        }
    }
}
