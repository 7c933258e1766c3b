/*
 * Connection lifecycle states passed to MultiplayerListener.onConnectionState along with a detail
 * string.
 */
package dev.sydetor.multiplayer.client;

public enum ConnectionState {
   /** Not connected. */
   OFFLINE,
   /** Connection in progress. */
   CONNECTING,
   /** Connected. */
   ONLINE,
   /** Retrying after a dropped connection. */
   RECONNECTING,
   /** Terminal failure. */
   FAILED
}
