/*
 * Builds the string keys that group and compare market items and listings, and holds the time
 * windows used to match listing observations. of picks a key form from the item's classification:
 * special and event items go to special, normal items go to normal, and any other value returns
 * the client's own fingerprint. normal uses the Fingerprint form when canonicalAttributes yields
 * nothing, and otherwise hashes a v2 payload built from that same canonical text. economicGroup is
 * a coarser grouping, identityVersion reports which key generation applies, listingKey hashes one
 * offer, and expiriesCompatible applies the window constants.
 */
package dev.sydetor.protocol.v1;

import dev.sydetor.canonical.VariantKeys;
import dev.sydetor.market.Fingerprint;

import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

/** Shared economic keys and special-variant vocabulary used by the companion contracts. */
public final class MarketKeys {
    /**
     * Identity generations: v1 keys without variant attributes, v2 keys that include them.
     */
    public static final int LEGACY_IDENTITY_VERSION = 1;

    /**
     * identityVersion never returns more than this; a larger stored version is clamped down to it.
     */
    public static final int CURRENT_IDENTITY_VERSION = 2;

    /** Tolerance when comparing two listing expiry estimates. */
    public static final long EXPIRY_TOLERANCE_MILLIS = 60_000L;

    /** Merge window for listing observations that carry no expiry (six hours). */
    public static final long NO_EXPIRY_MERGE_WINDOW_MILLIS = 6L * 60L * 60L * 1_000L;

    /** Captures closer together than this count as the same capture. */
    public static final long SAME_CAPTURE_WINDOW_MILLIS = 1_000L;

    /** Uncertainty range of an expiry only known to day precision. */
    public static final long DAY_EXPIRY_RANGE_MILLIS = 86_400_000L;

    private MarketKeys() {
    }

    /** Classification-aware economic key for an item. */
    public static String of(ProtocolV1.ItemDto item) {
        // The item and its classification must be non-null, because a switch on a null String
        // throws NullPointerException.
        return switch (item.classification()) {
            case "SPECIAL_ITEM", "EVENT_ITEM" -> special(item.specialItemId(), item.itemId(), item.enchantments());
            case "NORMAL_ITEM" -> normal(item.itemId(), item.enchantments(), item.variantAttributes());
            default -> item.clientFingerprint();
        };
    }

    public static String normal(String itemId, Map<String, Integer> enchantments, Map<String, String> variantAttributes) {
        String canonicalAttrs = canonicalAttributes(variantAttributes);
        // Null, empty or all-blank attributes give an empty canonical string, so attribute-free
        // items keep the key form without variant attributes.
        if (canonicalAttrs.isEmpty()) {
            return Fingerprint.normal(itemId, enchantments, "|null");
        }
        // Newlines separate the version tag, item id, enchantment fields and attribute text; a
        // null item id becomes an empty line in this payload.
        StringBuilder payload = new StringBuilder("v2\n");
        payload.append(itemId == null ? "" : itemId).append('\n');
        payload.append(Fingerprint.fields(enchantments)).append('\n');
        payload.append(canonicalAttrs);
        // Only the first 20 characters of the VariantKeys.sha256 result go into the key, after the
        // NORMAL|itemId|v2: prefix.
        return "NORMAL|" + itemId + "|v2:" + VariantKeys.sha256(payload.toString()).substring(0, 20);
    }

    /** Weak recall group; broader than the exact comparison identity. */
    public static String economicGroup(ProtocolV1.ItemDto item) {
        if (item == null || item.classification() == null) {
            return "UNKNOWN";
        }
        return switch (item.classification()) {
            // Special and event items group by family when the special id is known, and by base
            // item otherwise.
            case "SPECIAL_ITEM", "EVENT_ITEM" -> item.specialItemId() != null
                    ? "SPECIAL_FAMILY|" + item.specialItemId()
                    : "SPECIAL_BASE|" + item.itemId();
            // Enchantments and attributes do not split this group, so every normal copy of one
            // base item lands together.
            case "NORMAL_ITEM" -> "NORMAL_BASE|" + item.itemId();
            // All storage crates share one group, whatever their item id.
            case "STORAGE_CRATE" -> "STORAGE_CRATE";
            default -> "UNKNOWN_BASE|" + item.itemId();
        };
    }

    public static int identityVersion(ProtocolV1.ItemDto item) {
        if (item == null) {
            return LEGACY_IDENTITY_VERSION;
        }
        // Otherwise the version is inferred: an item with variant attributes counts as version 2
        // even if it declares 1 or null.
        if (item.identityVersion() != null && item.identityVersion() >= CURRENT_IDENTITY_VERSION) {
            return CURRENT_IDENTITY_VERSION;
        }
        // Presence is tested on the raw map, before canonicalAttributes drops blank keys or
        // values.
        return item.variantAttributes() != null && !item.variantAttributes().isEmpty()
                ? CURRENT_IDENTITY_VERSION
                : LEGACY_IDENTITY_VERSION;
    }

    public static String canonicalAttributes(Map<String, String> attributes) {
        if (attributes == null || attributes.isEmpty()) return "";
        // Sorting makes the output independent of the input map's order; if two keys trim to the
        // same text, the later one in iteration order wins.
        TreeMap<String, String> sorted = new TreeMap<>();
        attributes.forEach((k, v) -> {
            if (k == null || k.isBlank() || v == null || v.isBlank()) return;
            sorted.put(k.trim(), v.trim());
        });
        if (sorted.isEmpty()) return "";
        StringBuilder sb = new StringBuilder();
        // Each part is prefixed with its length, so "=" or ";" inside a value cannot shift a
        // boundary; for example, color=red becomes 5:color=3:red;.
        sorted.forEach((k, v) -> sb.append(k.length()).append(':').append(k)
                .append('=').append(v.length()).append(':').append(v).append(';'));
        return sb.toString();
    }

    public static String special(String specialItemId, String base, Map<String, Integer> enchantments) {
        // The VARIANT| prefix keeps these keys apart from NORMAL| keys.
        return "VARIANT|" + VariantKeys.marketVariantFingerprint(specialItemId, base, enchantments);
    }
    /**
     * Stable key for one displayed offer: a hash of the market key, the lower-cased seller,
     * the price and the quantity.
     */
    public static String listingKey(String marketKey, String seller, long price, int quantity) {
        // NUL separators keep neighbouring fields from running together; a null seller hashes like
        // an empty one, and seller case is ignored.
        return VariantKeys.sha256(marketKey + "\0"
                + (seller == null ? "" : seller.toLowerCase(Locale.ROOT)) + "\0" + price + "\0" + quantity);
    }

    /** Decide whether two listing expiry estimates can describe the same listing. */
    public static boolean expiriesCompatible(Long candidateExpiry, boolean candidateDay,
                                             Long itemExpiry, boolean itemDay) {
        // A missing estimate on either side never rules out a match.
        if (candidateExpiry == null || itemExpiry == null) return true;
        long diff = candidateExpiry - itemExpiry;
        if (candidateDay && itemDay) {
            // When both are day-precise, either true value can sit anywhere in its day, so the
            // limit is 86,400,000 + 60,000 = 86,460,000 ms.
            return Math.abs(diff) <= DAY_EXPIRY_RANGE_MILLIS + EXPIRY_TOLERANCE_MILLIS;
        }
        if (candidateDay) {
            // A day-precise candidate may lie up to a day plus a minute below the exact item
            // value, but at most a minute above it; for example, candidate 1,000,000 against item
            // 50,000,000 gives diff -49,000,000, which passes.
            return diff <= EXPIRY_TOLERANCE_MILLIS
                    && diff >= -(DAY_EXPIRY_RANGE_MILLIS + EXPIRY_TOLERANCE_MILLIS);
        }
        if (itemDay) {
            // This is the mirror case: the day-precise item may lie up to a day plus a minute
            // below the candidate.
            return diff >= -EXPIRY_TOLERANCE_MILLIS
                    && diff <= DAY_EXPIRY_RANGE_MILLIS + EXPIRY_TOLERANCE_MILLIS;
        }
        // Two exact estimates must agree within one minute.
        return Math.abs(diff) <= EXPIRY_TOLERANCE_MILLIS;
    }

}
