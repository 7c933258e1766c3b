/*
 * Transport values used by PeerInfo, PeerMessage and MultiplayerListener.onTransport.
 */
package dev.sydetor.multiplayer.client;

/** Path carrying traffic between two peers. */
public enum TransportKind {
   NONE,
   /** Relayed through the hub. */
   RELAY,
   /** Over a direct peer-to-peer link. */
   DIRECT
}
