package dev.sydetor.multiplayer.client;

/** State of one room member as known locally. */
public record PeerInfo(
   String peerId,
   String name,
   boolean online,
   boolean directAllowed,
   boolean self,
   boolean host,
   TransportKind transport,
   long latencyMillis) {
}
