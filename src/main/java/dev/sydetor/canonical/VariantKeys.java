/*
 * Digests behind the variant and listing keys: sha256 gives lower-case hex, and
 * marketVariantFingerprint names one special item variant by id, base item and enchantments.
 */
package dev.sydetor.canonical;

import dev.sydetor.market.Fingerprint;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.HexFormat;
import java.util.Map;

public final class VariantKeys {
    private VariantKeys() {}

    public static String sha256(String text) {
        try {
            return HexFormat.of().formatHex(MessageDigest.getInstance("SHA-256")
                    .digest(text.getBytes(StandardCharsets.UTF_8)));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    public static String marketVariantFingerprint(String specialItemId, String base, Map<String, Integer> enchantments) {
        return specialItemId + "|" + base + "|" + sha256(Fingerprint.fields(enchantments)).substring(0, 20);
    }
}
