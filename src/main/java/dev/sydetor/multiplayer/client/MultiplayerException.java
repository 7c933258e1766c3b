/*
 * An unchecked exception that pairs a protocol error code with its message.
 */
package dev.sydetor.multiplayer.client;

/** Thrown when a multiplayer operation cannot proceed, carrying the protocol error code. */
public final class MultiplayerException extends RuntimeException {

   public final String code;

   public MultiplayerException(String code, String message) {
      // It has no cause, suppression is off and no stack trace is captured, so it is cheap to
      // create.
      super(message, null, false, false);
      this.code = code;
   }
}
