/*
 * Holds the constants both ends of the hub connection share. They cover the protocol version and
 * path, the frame-type strings for the "t" field in each direction, and the per-field char limits
 * used with MpMessage.str and require. The rest are regex shapes for identifiers, the allowed
 * signal kinds, the error codes passed to MpProtocolException and the numeric session close codes.
 * The class holds values only and has no behavior.
 */
package dev.sydetor.multiplayer;

import java.util.Set;
import java.util.regex.Pattern;

/** Wire-protocol constants shared by client and server. */
public final class MpProtocol {

   /**
    * The private constructor prevents instantiation of this constant holder.
    */
   private MpProtocol() {
   }

   public static final int VERSION = 1;
   public static final String PATH = "/v1/multiplayer";

   // Client -> server frame types.
   public static final String HELLO = "hello";
   public static final String ROOM_CREATE = "room.create";
   public static final String ROOM_JOIN = "room.join";
   public static final String ROOM_LEAVE = "room.leave";
   public static final String ROOM_CLOSE = "room.close";
   public static final String RELAY = "relay";
   public static final String SIGNAL = "signal";
   public static final String PING = "ping";

   // Server -> client frame types.
   public static final String WELCOME = "welcome";
   public static final String ROOM_STATE = "room.state";
   public static final String ROOM_CLOSED = "room.closed";
   public static final String ERROR = "error";
   public static final String PONG = "pong";
   public static final String BYE = "bye";

   /** Sentinel target meaning "every other member of the room". */
   public static final String BROADCAST = "*";

   // Wire-size limits (characters).
   public static final int MAX_TYPE = 24;
   public static final int MAX_TOKEN = 256;
   public static final int MAX_NAME = 24;
   /**
    * MAX_GAME (32) equals the longest string GAME accepts, one leading char plus up to 31 more,
    * and MAX_CHANNEL (16) matches the upper bound of CHANNEL.
    */
   public static final int MAX_GAME = 32;
   public static final int MAX_CHANNEL = 16;
   public static final int MAX_ID = 16;
   public static final int MAX_SIGNAL_DATA = 4096;
   /**
    * 16 * 1024 = 16384 chars.
    */
   public static final int MAX_PAYLOAD_DEFAULT = 16 * 1024;

   // 6 chars from an unambiguous alphabet (no 0/O/1/I) = 32^6 codes.
   public static final int CODE_LENGTH = 6;
   public static final String CODE_ALPHABET = "ABCDEFGHJKLMNPQRSTUVWXYZ23456789";

   // Shape validators.
   public static final Pattern GAME = Pattern.compile("[a-z0-9][a-z0-9._-]{0,31}");
   public static final Pattern CHANNEL = Pattern.compile("[A-Za-z0-9._-]{1,16}");
   /**
    * Exactly 8 chars drawn from lowercase letters and the digits 2–7.
    */
   public static final Pattern PEER = Pattern.compile("[a-z2-7]{8}");
   /**
    * Exactly six chars from uppercase letters and digits 2–9, the same length as CODE_LENGTH.
    */
   public static final Pattern CODE = Pattern.compile("[A-Z2-9]{6}");

   /**
    * Set.of gives an immutable set, and calling contains(null) on it throws NullPointerException
    * instead of returning false.
    */
   public static final Set<String> SIGNAL_KINDS = Set.of(
      "offer", "answer", "candidate", "ready", "fail", "bye");

   // Protocol error codes.
   public static final String E_PROTOCOL = "protocol_error";
   public static final String E_UNSUPPORTED_TYPE = "unsupported_type";
   public static final String E_UNSUPPORTED_VERSION = "unsupported_version";
   public static final String E_NOT_AUTHENTICATED = "not_authenticated";
   public static final String E_AUTH_FAILED = "auth_failed";
   public static final String E_DISABLED = "multiplayer_disabled";
   public static final String E_RATE_LIMITED = "rate_limited";
   public static final String E_TOO_LARGE = "payload_too_large";
   public static final String E_ALREADY_IN_ROOM = "already_in_room";
   public static final String E_NOT_IN_ROOM = "not_in_room";
   public static final String E_INVALID_CODE = "invalid_code";
   public static final String E_ROOM_FULL = "room_full";
   public static final String E_SERVER_BUSY = "server_busy";
   public static final String E_NOT_HOST = "not_host";
   public static final String E_UNKNOWN_PEER = "unknown_peer";
   public static final String E_PEER_OFFLINE = "peer_offline";
   public static final String E_P2P_NOT_ALLOWED = "p2p_not_allowed";

   // Session close codes (private-use range).
   public static final int CLOSE_REPLACED = 4001;
   public static final int CLOSE_AUTH = 4002;
   public static final int CLOSE_IDLE = 4003;
   public static final int CLOSE_RATE = 4004;
   public static final int CLOSE_UNAVAILABLE = 4005;
   public static final int CLOSE_PROTOCOL = 4006;
   public static final int CLOSE_SLOW = 4007;
   public static final int CLOSE_LEFT = 4008;
}
