/*
 * Validates incoming protocol v1 payloads (page captures, listing observations, items, variant
 * evidence, completed sales and reports) against numeric ranges, fixed string sets and regex
 * shapes. Each public check returns an Optional naming the first failing field, or empty when
 * every check passes, and stops at that first failure. observation and sale finish by calling
 * item, which calls enchantments; time-bearing payloads go through timestamp with a
 * caller-supplied now in milliseconds. The class holds no mutable state, only immutable sets and
 * precompiled patterns.
 */
package dev.sydetor.protocol.v1;

import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.regex.Pattern;

public final class ProtocolValidator {

    /**
     * item() uses these values to decide whether specialItemId or clientFingerprint is required.
     */
    public static final Set<String> CLASSIFICATIONS = Set.of(
        "NORMAL_ITEM",
        "SPECIAL_ITEM",
        "EVENT_ITEM",
        "STORAGE_CRATE",
        "UNKNOWN_SPECIAL_ITEM"
    );
    public static final Set<String> EVIDENCE_SOURCES = Set.of(
        "INVENTORY",
        "CONTAINER"
    );
    public static final Set<String> SALE_SOURCES = Set.of("USER_CONFIRMED_PAID_PRICE");
    public static final Set<String> PARSING_CONFIDENCE = Set.of("LOW", "MEDIUM", "HIGH");
    /**
     * Lowercase namespace:path ids, with a namespace of up to 64 chars and a path of up to 96 that
     * may contain '/'; "minecraft:diamond_sword" matches, while "Minecraft:x" or an id without a
     * colon does not.
     */
    private static final Pattern RESOURCE_ID = Pattern.compile("[a-z0-9_.-]{1,64}:[a-z0-9_./-]{1,96}");
    private static final Pattern SPECIAL_ID = Pattern.compile("[A-Za-z0-9_.:/-]{1,160}");
    /**
     * Shared by observation ids, listing refs, page-capture refs and sale observation ids; it
     * needs 8 to 64 chars, so a 7-char id fails.
     */
    private static final Pattern OBSERVATION_ID = Pattern.compile("[A-Za-z0-9_.:|-]{8,64}");
    /**
     * A literal "STORAGE|" or "UNKNOWN|" prefix followed by 1 to 300 letters or digits from any
     * script, or the listed punctuation.
     */
    private static final Pattern CLIENT_FINGERPRINT = Pattern.compile("(STORAGE|UNKNOWN)\\|[\\p{L}\\p{N}_=|:.%?-]{1,300}");
    public static final Set<String> PRECISIONS = Set.of("EXACT", "DAY");
    public static final Set<String> SORT_MODES = Set.of(
        "CREATION_DATE", "EXPIRATION_DATE",
        "HIGHEST_PRICE", "LOWEST_PRICE",
        "UNKNOWN");
    /**
     * Keys for variantAttributes entries; the 16-entry cap and the 160-char value cap below apply
     * to the same map.
     */
    private static final Pattern ATTR_KEY = Pattern.compile("[a-z0-9_.:-]{1,48}");
    private static final int MAX_VARIANT_ATTRIBUTES = 16;
    private static final int MAX_ATTR_VALUE_LENGTH = 160;

    private ProtocolValidator() {
    }

    /**
     * Range checks run before the timestamp, so a capture that is malformed and stale reports the
     * field rather than the time. page starts at 1, but totalPages may be 0.
     */
    public static Optional<String> pageCapture(ProtocolV1.PageCaptureDto c, long now) {
        if (c == null) return Optional.of("missing page capture");
        // text() lets null through, so the explicit null and blank test is what makes category
        // mandatory here; observation() accepts a null category.
        if (c.category() == null || c.category().isBlank() || !text(c.category(), 128)) return Optional.of("category");
        if (c.page() < 1 || c.page() > 10_000) return Optional.of("page");
        if (c.totalPages() < 0 || c.totalPages() > 10_000) return Optional.of("totalPages");
        if (c.listingCount() < 0 || c.listingCount() > 100)
            return Optional.of("listingCount");
        // refs is optional, but when present it may hold at most 100 entries, and a null entry
        // fails.
        if (c.refs() != null) {
            if (c.refs().size() > 100) return Optional.of("refs");
            for (String ref : c.refs()) {
                if (ref == null || !OBSERVATION_ID.matcher(ref).matches()) return Optional.of("refs");
            }
        }
        if (c.sortMode() != null && !SORT_MODES.contains(c.sortMode())) return Optional.of("sortMode");
        return timestamp(c.observedAt(), now);
    }

    /**
     * The id and timestamp are checked first and the nested item last. Unlike pageCapture, page
     * here may be 0 or null.
     */
    public static Optional<String> observation(ProtocolV1.ListingObservationDto observation, long now) {
        if (observation == null) {
            return Optional.of("missing observation");
        }
        if (observation.observationId() == null
            || !OBSERVATION_ID.matcher(observation.observationId()).matches()) {
            return Optional.of("observationId");
        }
        Optional<String> time = timestamp(observation.observedAt(), now);
        if (time.isPresent()) {
            return time;
        }
        // Price must fall in 1 to 10^13; quantity in 1 to 99.
        if (observation.price() <= 0 || observation.price() > 10_000_000_000_000L) {
            return Optional.of("price");
        }
        if (observation.quantity() < 1 || observation.quantity() > 99) {
            return Optional.of("quantity");
        }
        if (observation.remainingSeconds() != null
            && (observation.remainingSeconds() < 0 || observation.remainingSeconds() > 60L * 86_400L)) {
            return Optional.of("remainingSeconds");
        }
        if (observation.page() != null && (observation.page() < 0 || observation.page() > 10_000)) {
            return Optional.of("page");
        }
        if (!text(observation.category(), 128)) {
            return Optional.of("category");
        }
        if (observation.remainingPrecision() != null
            && !PRECISIONS.contains(observation.remainingPrecision())) {
            return Optional.of("remainingPrecision");
        }
        if (observation.listingRef() != null
            && !OBSERVATION_ID.matcher(observation.listingRef()).matches()) {
            return Optional.of("listingRef");
        }
        if (observation.sortMode() != null && !SORT_MODES.contains(observation.sortMode())) {
            return Optional.of("sortMode");
        }
        // seller and category pass when null, since text() accepts null.
        if (!text(observation.seller(), 48)) {
            return Optional.of("seller");
        }
        return item(observation.item());
    }

    /**
     * Checks the item's shape, then its enchantments, then rules tied to its classification, then
     * the optional variant attributes and identityVersion.
     */
    public static Optional<String> item(ProtocolV1.ItemDto item) {
        if (item == null) {
            return Optional.of("item");
        }
        if (item.itemId() == null || !RESOURCE_ID.matcher(item.itemId()).matches()) {
            return Optional.of("itemId");
        }
        if (!text(item.displayName(), 128)) {
            return Optional.of("displayName");
        }
        if (item.classification() == null || !CLASSIFICATIONS.contains(item.classification())) {
            return Optional.of("classification");
        }
        if (item.parsingConfidence() != null && !PARSING_CONFIDENCE.contains(item.parsingConfidence())) {
            return Optional.of("parsingConfidence");
        }
        Optional<String> enchantments = enchantments(item.enchantments());
        if (enchantments.isPresent()) {
            return enchantments;
        }
        // Special and event items must carry a special id; all other classifications must not.
        boolean special = item.classification().equals("SPECIAL_ITEM")
            || item.classification().equals("EVENT_ITEM");
        if (special != (item.specialItemId() != null)) {
            return Optional.of("specialItemId");
        }
        // This test is reached only when special already implies a non-null id, so the matcher
        // never receives null.
        if (special && !SPECIAL_ID.matcher(item.specialItemId()).matches()) {
            return Optional.of("specialItemId");
        }
        // Classifications outside these two are not checked for a fingerprint at all, whether or
        // not one is present.
        boolean needsClientKey = item.classification().equals("STORAGE_CRATE")
            || item.classification().equals("UNKNOWN_SPECIAL_ITEM");
        if (needsClientKey && (item.clientFingerprint() == null
            || item.clientFingerprint().length() > 320
            || !CLIENT_FINGERPRINT.matcher(item.clientFingerprint()).matches())) {
            return Optional.of("clientFingerprint");
        }
        if (item.variantAttributes() != null) {
            if (item.variantAttributes().size() > MAX_VARIANT_ATTRIBUTES) {
                return Optional.of("variantAttributes");
            }
            for (Map.Entry<String, String> a : item.variantAttributes().entrySet()) {
                if (a.getKey() == null || !ATTR_KEY.matcher(a.getKey()).matches()) {
                    return Optional.of("variantAttributes");
                }
                if (a.getValue() == null || !text(a.getValue(), MAX_ATTR_VALUE_LENGTH)) {
                    return Optional.of("variantAttributes");
                }
            }
        }
        // identityVersion is optional; when present it must be between 1 and 10.
        if (item.identityVersion() != null
            && (item.identityVersion() < 1 || item.identityVersion() > 10)) {
            return Optional.of("identityVersion");
        }
        return Optional.empty();
    }

    /**
     * The timestamp is checked before the enchantments. A null enchantments map fails, so a
     * payload without enchantments must send an empty map.
     */
    public static Optional<String> evidence(ProtocolV1.VariantEvidenceDto evidence, long now) {
        if (evidence == null) {
            return Optional.of("missing evidence");
        }
        if (evidence.specialItemId() == null || !SPECIAL_ID.matcher(evidence.specialItemId()).matches()) {
            return Optional.of("specialItemId");
        }
        if (evidence.baseItem() == null || !RESOURCE_ID.matcher(evidence.baseItem()).matches()) {
            return Optional.of("baseItem");
        }
        if (evidence.source() == null || !EVIDENCE_SOURCES.contains(evidence.source())) {
            return Optional.of("source");
        }
        Optional<String> time = timestamp(evidence.observedAt(), now);
        return time.isPresent() ? time : enchantments(evidence.enchantments());
    }

    public static Optional<String> sale(ProtocolV1.CompletedSaleDto sale, long now) {
        if (sale == null) {
            return Optional.of("missing sale");
        }
        // clientSaleId is free text with no pattern; it only has to be non-blank and at most 200
        // chars.
        if (sale.clientSaleId() == null || sale.clientSaleId().isBlank() || sale.clientSaleId().length() > 200) {
            return Optional.of("clientSaleId");
        }
        if (sale.observationId() != null
            && !OBSERVATION_ID.matcher(sale.observationId()).matches()) {
            return Optional.of("observationId");
        }
        Optional<String> time = timestamp(sale.soldAt(), now);
        if (time.isPresent()) return time;
        if (sale.paidPrice() <= 0 || sale.paidPrice() > 10_000_000_000_000L) return Optional.of("paidPrice");
        if (sale.quantity() < 1 || sale.quantity() > 99) return Optional.of("quantity");
        // USER_CONFIRMED_PAID_PRICE is the only source accepted.
        if (sale.source() == null || !SALE_SOURCES.contains(sale.source())) return Optional.of("source");
        return item(sale.item());
    }

    public static final Set<String> CONDITIONS = Set.of(
        "CLEAN", "UNCLEAN", "BUGGED",
        "UNKNOWN", "UNKNOWN_VARIANT");
    public static final Set<String> CANONICAL_SOURCES = Set.of(
        "LOCAL_VERIFIED",
        "REMOTE_VERIFIED",
        "SERVER_INFERRED",
        "LOCAL_INFERRED",
        "NONE");

    /**
     * Unlike the other checks, reports carry no timestamp. reason is accepted when
     * ReportReason.parse returns non-null, canonicalSource may be null, and canonicalRevision must
     * fall in 0 to 10^15.
     */
    public static Optional<String> report(ProtocolV1.ReportRequest r) {
        if (r == null) return Optional.of("missing report");
        if (r.specialItemId() == null || !SPECIAL_ID.matcher(r.specialItemId()).matches()) return Optional.of("specialItemId");
        if (r.baseItem() == null || !RESOURCE_ID.matcher(r.baseItem()).matches()) return Optional.of("baseItem");
        if (ReportReason.parse(r.reason()) == null) return Optional.of("reason");
        if (r.clientCondition() == null || !CONDITIONS.contains(r.clientCondition())) return Optional.of("clientCondition");
        if (r.canonicalSource() != null && !CANONICAL_SOURCES.contains(r.canonicalSource()))
            return Optional.of("canonicalSource");
        if (r.canonicalRevision() < 0L || r.canonicalRevision() > 1_000_000_000_000_000L)
            return Optional.of("canonicalRevision");
        if (!note(r.note())) return Optional.of("note");
        return enchantments(r.enchantments());
    }

    /**
     * && binds tighter than ||, so null passes and the rest applies only to non-null notes. Both
     * limits hold together: 280 emoji outside the Basic Multilingual Plane use 560 UTF-16 chars
     * and still pass. Newlines and tabs count as ISO control characters and are rejected.
     */
    public static boolean note(String note) {
        return note == null
            || note.codePointCount(0, note.length()) <= 280
            && note.length() <= 560
            && note.codePoints().noneMatch(Character::isISOControl);
    }

    /**
     * Up to 32 entries, each a resource-id key with a level from 1 to 255, such as
     * "minecraft:sharpness" at 5; a level of 0 or 256 returns "enchantment level".
     */
    public static Optional<String> enchantments(Map<String, Integer> enchantments) {
        if (enchantments == null) return Optional.of("enchantments");
        if (enchantments.size() > 32) return Optional.of("enchantments");
        for (Map.Entry<String, Integer> entry : enchantments.entrySet()) {
            if (entry.getKey() == null || !RESOURCE_ID.matcher(entry.getKey()).matches())
                return Optional.of("enchantment id");
            if (entry.getValue() == null || entry.getValue() < 1 || entry.getValue() > 255)
                return Optional.of("enchantment level");
        }
        return Optional.empty();
    }

    public static boolean specialItemId(String id) {
        return id != null && SPECIAL_ID.matcher(id).matches();
    }

    public static boolean resourceId(String id) {
        return id != null && RESOURCE_ID.matcher(id).matches();
    }

    // Accepts timestamps up to five minutes ahead of now and at most thirty days old.
    private static Optional<String> timestamp(long value, long now) {
        if (value <= 0 || value > now + 5 * 60_000L) return Optional.of("timestamp in the future");
        if (value < now - 30L * 24L * 60L * 60_000L) return Optional.of("timestamp too old");
        return Optional.empty();
    }

    /**
     * Length is counted in UTF-16 chars, not code points; null is accepted, so callers that need a
     * value test for null themselves.
     */
    private static boolean text(String value, int max) {
        return value == null || value.length() <= max && value.codePoints().noneMatch(Character::isISOControl);
    }
}
