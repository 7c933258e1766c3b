/*
 * Checks the frame rules of MpMessage and the client's endpoint mapping. The code() helper runs a
 * frame operation, requires an MpProtocolException and returns its code, so each case compares
 * error codes directly. Parse errors surface when the text is parsed, while field rules surface
 * only when a field is read.
 */
package dev.sydetor.multiplayer;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import dev.sydetor.multiplayer.client.MultiplayerClient;
import java.net.URI;
import org.junit.jupiter.api.Test;

/** The frame rules both the client and the backend stand-in rest on. */
class MpMessageTest {
    static String code(org.junit.jupiter.api.function.Executable frame) {
        return assertThrows(MpProtocolException.class, frame).code;
    }

    @Test
    void inboundFramesAreBoundedAndTyped() throws Exception {
        // Empty text, text over the size limit, truncated JSON, a top-level array, and a type
        // field that is missing its string form or is empty are each rejected at parse time.
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> MpMessage.parse("", 100)));
        assertEquals(MpProtocol.E_TOO_LARGE, code(() -> MpMessage.parse("{\"t\":\"ping\"}", 5)));
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> MpMessage.parse("{\"t\":", 100)));
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> MpMessage.parse("[1]", 100)));
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> MpMessage.parse("{\"t\":5}", 100)));
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> MpMessage.parse("{\"t\":\"\"}", 100)));

        // Parsing succeeds even though the code, n and name fields are invalid, because those
        // fields are checked only when they are read below.
        MpMessage join = MpMessage.parse("{\"t\":\"room.join\",\"code\":\"ABC0EF\",\"n\":\"5\",\"name\":\"" + "x".repeat(25) + "\"}", 1_000);
        assertEquals(MpProtocol.ROOM_JOIN, join.type());
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> join.requirePattern("code", MpProtocol.CODE)));
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> join.integer("n", 0)));
        assertEquals(MpProtocol.E_TOO_LARGE, code(() -> join.require("name", MpProtocol.MAX_NAME)));
        assertEquals(MpProtocol.E_PROTOCOL, code(() -> join.require("missing", 10)));
        // A missing integer returns the given default instead of failing.
        assertEquals(7, join.integer("missing", 7));
        // A null value is left out of the JSON instead of being written as null.
        assertEquals("{\"t\":\"relay\",\"to\":\"*\"}", MpMessage.of(MpProtocol.RELAY).put("to", MpProtocol.BROADCAST).put("ch", (String) null).toJson());
    }

    @Test
    void theEndpointFollowsTheBackendScheme() {
        // http maps to ws and https to wss, and any given path is replaced by /v1/multiplayer.
        assertEquals(URI.create("ws://127.0.0.1:8080/v1/multiplayer"), MultiplayerClient.endpointFor(URI.create("http://127.0.0.1:8080/x")));
        assertEquals(URI.create("wss://example.org/v1/multiplayer"), MultiplayerClient.endpointFor(URI.create("https://example.org")));
    }
}
