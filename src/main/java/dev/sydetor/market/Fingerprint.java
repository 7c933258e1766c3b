/*
 * Key forms for normal items: normal joins item id, sorted enchantment fields and the custom part;
 * hash shortens any text to a stable hex digest.
 */
package dev.sydetor.market;

import dev.sydetor.canonical.VariantKeys;

import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Collectors;

public final class Fingerprint {
    private Fingerprint() {}

    public static String normal(String itemId, Map<String, Integer> enchantments, String custom) {
        return "NORMAL|" + itemId + "|ENCHANTMENTS=" + fields(enchantments) + "|CUSTOM=" + custom;
    }

    /** Enchantments as id=level, sorted by id and joined by commas; null gives "". */
    public static String fields(Map<String, Integer> enchantments) {
        if (enchantments == null) return "";
        return new TreeMap<>(enchantments).entrySet().stream()
                .map(e -> e.getKey() + "=" + e.getValue()).collect(Collectors.joining(","));
    }

    public static String hash(String text) {
        return VariantKeys.sha256(text).substring(0, 20);
    }
}
