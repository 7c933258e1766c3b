/*
 * Wraps a Gson JsonObject whose "t" property names the frame type, and serves both as a fluent
 * builder for outbound frames and as a validating reader for inbound ones. Outbound frames start
 * from of(type), gain fields through the chained put overloads and are serialized with toJson.
 * Inbound text goes through parse, which checks size, JSON shape and the type field before
 * returning. Callers then read fields with str, require, requirePattern, integer or bool, each of
 * which throws MpProtocolException with a protocol error code when a field has the wrong type or
 * length.
 */
package dev.sydetor.multiplayer;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.regex.Pattern;

/** Typed builder/view over the JSON frames exchanged on the hub connection. */
public final class MpMessage {

   /**
    * The single backing object, changed in place by every put, and handed out directly by raw, so
    * edits through either path show up in toJson.
    */
   private final JsonObject json;

   /**
    * Private so instances come only from of, which sets "t" from its argument, or from parse,
    * which verifies "t" before returning.
    */
   private MpMessage(JsonObject json) {
      this.json = json;
   }

   public static MpMessage of(String type) {
      JsonObject object = new JsonObject();
      object.addProperty("t", type);
      return new MpMessage(object);
   }

   /** Parses and bounds-checks an inbound text frame. */
   public static MpMessage parse(String text, int maxChars) throws MpProtocolException {
      // Null and empty text are rejected before the length check, so they report E_PROTOCOL rather
      // than E_TOO_LARGE.
      if (text == null || text.isEmpty()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Empty frame");
      }
      // The size check runs before parsing, so oversized text never reaches the JSON parser; a
      // 20000-char frame with maxChars 16384 fails here with E_TOO_LARGE.
      if (text.length() > maxChars) {
         throw new MpProtocolException(MpProtocol.E_TOO_LARGE, "Frame too large");
      }
      JsonElement element;
      try {
         element = JsonParser.parseString(text);
      } catch (RuntimeException malformed) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Not valid JSON");
      }
      // Valid JSON that is not an object, such as an array or a bare string, is rejected here.
      if (!element.isJsonObject()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Frame must be an object");
      }
      MpMessage message = new MpMessage(element.getAsJsonObject());
      // str requires "t" to be a JSON string of at most MAX_TYPE (24) chars, so a numeric "t" or a
      // 25-char one throws before the empty check.
      String type = message.str("t", MpProtocol.MAX_TYPE);
      if (type == null || type.isEmpty()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Missing type");
      }
      return message;
   }

   /**
    * Reads "t" with no checks and relies on of or parse having set it.
    */
   public String type() {
      return this.json.get("t").getAsString();
   }

   /**
    * A null value is skipped rather than written as JSON null, so the key stays absent or keeps
    * any earlier value.
    */
   public MpMessage put(String name, String value) {
      if (value != null) {
         this.json.addProperty(name, value);
      }
      return this;
   }

   public MpMessage put(String name, long value) {
      this.json.addProperty(name, value);
      return this;
   }

   public MpMessage put(String name, boolean value) {
      this.json.addProperty(name, value);
      return this;
   }

   /**
    * Same null rule as the string overload: a null element leaves the object unchanged.
    */
   public MpMessage put(String name, JsonElement value) {
      if (value != null) {
         this.json.add(name, value);
      }
      return this;
   }

   /**
    * Factories for nested values to pass into put(String, JsonElement).
    */
   public static JsonArray array() {
      return new JsonArray();
   }

   public static JsonObject object() {
      return new JsonObject();
   }

   /**
    * Treats an explicit JSON null like a missing key, so every reader below returns its fallback
    * or null for {"x": null}.
    */
   public boolean has(String name) {
      return this.json.has(name) && !this.json.get(name).isJsonNull();
   }

   /** Returns the field as a string, or null when absent; throws when it has the wrong type. */
   public String str(String name, int max) throws MpProtocolException {
      if (!has(name)) {
         return null;
      }
      JsonElement value = this.json.get(name);
      // A number such as 5 is not turned into "5"; only JSON string primitives pass.
      if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isString()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Field " + name + " must be a string");
      }
      String text = value.getAsString();
      if (text.length() > max) {
         throw new MpProtocolException(MpProtocol.E_TOO_LARGE, "Field " + name + " too long");
      }
      return text;
   }

   /**
    * An empty string counts as missing, so "" and an absent key both raise E_PROTOCOL, while an
    * over-long value still raises E_TOO_LARGE from str.
    */
   public String require(String name, int max) throws MpProtocolException {
      String text = str(name, max);
      if (text == null || text.isEmpty()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Missing field " + name);
      }
      return text;
   }

   public String requirePattern(String name, Pattern pattern) throws MpProtocolException {
      // The length bound here is 64 chars whatever the pattern, and matches() requires the whole
      // string to match, not just a substring.
      String text = require(name, 64);
      if (!pattern.matcher(text).matches()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Invalid field " + name);
      }
      return text;
   }

   public long integer(String name, long fallback) throws MpProtocolException {
      if (!has(name)) {
         return fallback;
      }
      JsonElement value = this.json.get(name);
      // Only JSON numbers are accepted; a quoted "5" throws here.
      if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isNumber()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Field " + name + " must be a number");
      }
      try {
         // A number that is not a whole number within the long range surfaces as
         // NumberFormatException or ArithmeticException and is reported as out of range.
         return value.getAsBigDecimal().longValueExact();
      } catch (NumberFormatException | ArithmeticException bad) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Field " + name + " out of range");
      }
   }

   public boolean bool(String name, boolean fallback) throws MpProtocolException {
      if (!has(name)) {
         return fallback;
      }
      JsonElement value = this.json.get(name);
      if (!value.isJsonPrimitive() || !value.getAsJsonPrimitive().isBoolean()) {
         throw new MpProtocolException(MpProtocol.E_PROTOCOL, "Field " + name + " must be a boolean");
      }
      return value.getAsBoolean();
   }

   /**
    * Returns the live backing object rather than a copy, so changes to it alter this message.
    */
   public JsonObject raw() {
      return this.json;
   }

   public String toJson() {
      return this.json.toString();
   }

   @Override
   public String toString() {
      // Any frame with a "token" key prints only its type, which keeps the token out of logs;
      // toJson still includes it.
      if (this.json.has("token")) {
         return "MpMessage[" + type() + ", token redacted]";
      }
      return toJson();
   }
}
