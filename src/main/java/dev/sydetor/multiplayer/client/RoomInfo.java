/*
 * An immutable room snapshot with helpers for host status and member lookup.
 */
package dev.sydetor.multiplayer.client;

import java.util.List;

/** Snapshot of the current room. */
public record RoomInfo(
   String id,
   String code,
   String game,
   int maxMembers,
   String hostPeer,
   String selfPeer,
   long expiresAt,
   List<PeerInfo> peers) {

   /**
    * Returns false when selfPeer is null, even if hostPeer is also null.
    */
   public boolean isHost() {
      return this.selfPeer != null && this.selfPeer.equals(this.hostPeer);
   }

   /**
    * A linear scan that returns the first member whose peerId matches, or null if none does.
    */
   public PeerInfo peer(String peerId) {
      for (PeerInfo p : this.peers) {
         if (p.peerId().equals(peerId)) {
            return p;
         }
      }
      return null;
   }
}
