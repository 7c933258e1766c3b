/*
 * A checked exception that pairs one of MpProtocol's error codes with its message.
 */
package dev.sydetor.multiplayer;

/** Thrown when a frame or one of its fields breaks the wire protocol. */
public final class MpProtocolException extends Exception {

   public final String code;

   public MpProtocolException(String code, String message) {
      super(message, null, false, false);
      this.code = code;
   }
}
