/*
 * The callback interface through which connection state, room and peer changes, delivered
 * payloads, transport changes and errors reach a game.
 */
package dev.sydetor.multiplayer.client;

/**
 * Multiplayer callbacks. All methods default to no-ops so a game can
 * override only what it needs.
 */
public interface MultiplayerListener {

   /** Connection lifecycle changes. */
   default void onConnectionState(ConnectionState state, String detail) {
   }

   /** Room membership or settings changed; {@code event} names the transition. */
   default void onRoom(RoomInfo room, String event, String peerId) {
   }

   /**
    * Receives the room snapshot together with the member who joined.
    */
   default void onPeerJoined(RoomInfo room, PeerInfo peer) {
   }

   /**
    * The reason string describes why the member left the room.
    */
   default void onPeerLeft(RoomInfo room, PeerInfo peer, String reason) {
   }

   /**
    * The online flag carries the member's new presence, separate from join and leave events.
    */
   default void onPeerPresence(RoomInfo room, PeerInfo peer, boolean online) {
   }

   /** The room no longer exists. */
   default void onRoomClosed(String reason) {
   }

   /**
    * Each payload arrives as a PeerMessage naming its sender, channel and the TransportKind it
    * came over.
    */
   default void onMessage(PeerMessage message) {
   }

   /**
    * Reports a TransportKind for the given peer id, which may also be NONE.
    */
   default void onTransport(String peerId, TransportKind transport) {
   }

   /** An error the game may want to surface. */
   default void onError(String code, String message) {
   }
}
