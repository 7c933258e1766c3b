/*
 * An immutable policy record for the direct link, with two presets and a copy method that switches
 * on publicOnly.
 */
package dev.sydetor.multiplayer.direct;

import java.util.List;

/** Transport policy for the direct link. */
public record DirectConfig(
   List<String> stunServers,
   boolean includeLoopback,
   long punchMillis,
   long handshakeMillis,
   long keepaliveMillis,
   long deadMillis,
   int maxAttempts,
   boolean publicOnly) {

   /**
    * The seven-argument form sets publicOnly to false.
    */
   public DirectConfig(List<String> stunServers, boolean includeLoopback, long punchMillis,
      long handshakeMillis, long keepaliveMillis, long deadMillis, int maxAttempts) {
      this(stunServers, includeLoopback, punchMillis, handshakeMillis, keepaliveMillis,
         deadMillis, maxAttempts, false);
   }

   /**
    * Returns a copy that differs only in having publicOnly set to true; the receiver is unchanged.
    */
   public DirectConfig withPublicOnly() {
      return new DirectConfig(this.stunServers, this.includeLoopback, this.punchMillis, this.handshakeMillis,
         this.keepaliveMillis, this.deadMillis, this.maxAttempts, true);
   }

   /**
    * Two STUN servers (the mp.stun system property, a comma list, replaces them), no loopback, 8000 ms punch, 10000 ms handshake, 3000 ms keepalive, 12000 ms
    * dead (four keepalive intervals), 3 attempts and publicOnly false.
    */
   public static DirectConfig defaults() {
      return new DirectConfig(
         List.of(System.getProperty("mp.stun", "stun.l.google.com:19302,stun.cloudflare.com:3478").split(",")),
         false, 8000L, 10000L, 3000L, 12000L, 3);
   }

   /**
    * A 3000 ms dead time with 500 ms keepalive spans six intervals, and the run is limited to 2
    * attempts.
    */
   public static DirectConfig local() {
      // Loopback-only settings without STUN, for local testing.
      return new DirectConfig(List.of(), true, 4000L, 6000L, 500L, 3000L, 2);
   }
}
