/*
 * Converts item snapshots, auction listings, page sightings, variant evidence, report drafts and
 * completed sales into protocol v1 DTOs and market key strings. The item method is the shared
 * building block: observation, sale and the listing form of marketKey all build their item through
 * it. Those callers then run the matching ProtocolValidator check and return empty when the check
 * reports anything. The limit helper removes control characters from text fields and cuts them to
 * a maximum length.
 */
package dev.sydetor.remote;

import dev.sydetor.market.ItemComponentExtractor;
import dev.sydetor.market.MarketModels.AuctionListing;
import dev.sydetor.market.MarketModels.Classification;
import dev.sydetor.market.MarketModels.CompletedSale;
import dev.sydetor.market.MarketModels.ItemSnapshot;
import dev.sydetor.market.MarketText;
import dev.sydetor.market.PageCaptureTracker;
import dev.sydetor.protocol.v1.ItemVisuals;
import dev.sydetor.protocol.v1.MarketKeys;
import dev.sydetor.protocol.v1.ProtocolV1;
import dev.sydetor.protocol.v1.ProtocolV1.CompletedSaleDto;
import dev.sydetor.protocol.v1.ProtocolV1.ItemDto;
import dev.sydetor.protocol.v1.ProtocolV1.ListingObservationDto;
import dev.sydetor.protocol.v1.ProtocolV1.PageCaptureDto;
import dev.sydetor.protocol.v1.ProtocolV1.ReportRequest;
import dev.sydetor.protocol.v1.ProtocolV1.VariantEvidenceDto;
import dev.sydetor.protocol.v1.ProtocolValidator;

import java.util.List;
import java.util.Map;
import java.util.Optional;

/**
 * Translates in-memory market and trading models into remote DTOs.
 *
 * <p>Optional values read from {@link ItemSnapshot#customMetadata()} are bounded or sanitized before use, and every
 * DTO is returned only if {@link ProtocolValidator} accepts it. Absent timestamps, prices, quantities, sellers,
 * remaining times or sort modes are passed on as they are, never invented.</p>
 */
public final class ProtocolMapper {
    private ProtocolMapper() {}

    /**
     * Returns empty only when the snapshot, its classification or its item id is missing;
     * otherwise it always builds a DTO and does no validation itself. Special and event items
     * carry a special id, while storage crates and unknown special items carry the client
     * fingerprint instead.
     */
    public static Optional<ItemDto> item(ItemSnapshot item) {
        if (item == null || item.classification() == null || item.minecraftItemId() == null) return Optional.empty();
        Classification kind = item.classification();
        boolean special = kind == Classification.SPECIAL_ITEM || kind == Classification.EVENT_ITEM;
        // The event definition id wins when present; otherwise the "specialItemId" metadata entry
        // is used, and non-special kinds always send null.
        String specialId = special
                ? item.eventItem() != null && item.eventItem().definitionId() != null
                ? item.eventItem().definitionId() : item.customMetadata() == null ? null : item.customMetadata().get("specialItemId")
                : null;
        // Only these two kinds send the fingerprint, so other kinds never depend on it for their
        // market key.
        boolean clientKey = kind == Classification.STORAGE_CRATE || kind == Classification.UNKNOWN_SPECIAL_ITEM;
        // The display name is reduced to plain text, stripped of control characters and cut to 128
        // chars.
        String plain = limit(MarketText.plain(item.displayName()), 128);
        // Optional visuals come from the custom metadata and are checked by the shared ItemVisuals helpers.
        Map<String, String> visual = item.customMetadata() == null ? Map.of() : item.customMetadata();
        // The styled name is accepted or rejected against the plain name, so both describe the
        // same text.
        String styled = ItemVisuals.acceptStyled(visual.get("visualName"), plain);
        String model = ItemVisuals.sanitizeModelRef(visual.get("visualModel"));
        // Variant attributes carried from capture into the wire DTO; omitted when there are none.
        Map<String, String> variantAttrs = ItemComponentExtractor.fromMetadata(visual);
        // Map.copyOf throws on null keys or values in the enchantment map. Parsing confidence is
        // sent only when both crate info and its confidence exist.
        return Optional.of(new ItemDto(item.minecraftItemId(), plain, kind.name(), specialId,
                item.enchantments() == null ? Map.of() : Map.copyOf(item.enchantments()),
                clientKey ? item.fingerprint() : null,
                item.storageCrate() != null && item.storageCrate().parsingConfidence() != null
                        ? item.storageCrate().parsingConfidence().name() : null,
                styled, model, variantAttrs.isEmpty() ? null : variantAttrs, MarketKeys.CURRENT_IDENTITY_VERSION));
    }

    /**
     * Needs a price and an item that maps; the finished DTO is then checked against the current
     * time.
     */
    public static Optional<ListingObservationDto> observation(AuctionListing listing, long now) {
        if (listing == null || listing.price() == null) return Optional.empty();
        Optional<ItemDto> item = item(listing.itemSnapshot());
        if (item.isEmpty()) return Optional.empty();
        Map<String, String> m = listing.itemSnapshot().customMetadata() == null ? Map.of() : listing.itemSnapshot().customMetadata();
        Integer page = null;
        // Non-numeric page text leaves the page null instead of failing, so "3" gives 3 and "3a"
        // gives null.
        try { if (m.get("auctionPage") != null) page = Integer.parseInt(m.get("auctionPage")); } catch (NumberFormatException ignored) {}
        // Sellers longer than 48 characters are dropped rather than shortened.
        String seller = listing.seller() == null || listing.seller().length() > 48 ? null : listing.seller();
        // Precision exists only with a remaining time; it is "DAY" only when the metadata says so,
        // and any other value, including absent, gives "EXACT".
        String precision = listing.remainingSeconds() == null ? null : "DAY".equals(m.get("remainingPrecision")) ? "DAY" : "EXACT";
        String sortMode = m.get("auctionSortMode");
        ListingObservationDto dto = new ListingObservationDto(listing.uniqueObservedId(), listing.observedAt(),
                limit(m.get("auctionCategory"), 128), page,
                listing.price(), listing.quantity(), listing.remainingSeconds(), seller, item.get(),
                precision, listing.uniqueObservedId(), sortMode);
        return ProtocolValidator.observation(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
    }

    public static Optional<PageCaptureDto> pageCapture(PageCaptureTracker.Sighting page, long now) {
        if (page == null) return Optional.empty();
        // References are capped at 100 entries; the sublist is a view that List.copyOf snapshots
        // below.
        List<String> refs = page.refs().size() > 100
                ? page.refs().subList(0, 100) : page.refs();
        // The complete flag survives only if nothing was cut: 130 references on a complete page
        // send 100 with complete false.
        PageCaptureDto dto = new PageCaptureDto(limit(page.category(), 128), page.page(), page.totalPages(),
                page.observedAt(), refs.size(), page.complete() && refs.size() == page.refs().size(), List.copyOf(refs),
                page.sortMode());
        return ProtocolValidator.pageCapture(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
    }

    public static Optional<VariantEvidenceDto> evidence(String specialItemId, String baseItem,
                                                        Map<String, Integer> enchantments, String source, long now) {
        // The same time fills both the evidence timestamp and the validator's reference time.
        VariantEvidenceDto dto = new VariantEvidenceDto(
                specialItemId, baseItem, enchantments == null ? Map.of() : Map.copyOf(enchantments), source, now);
        return ProtocolValidator.evidence(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
    }

    public static Optional<ReportRequest> report(ReportDraft draft, String clientVersion) {
        if (draft == null || draft.reason() == null) return Optional.empty();
        // Whitespace runs collapse to one space and the ends are stripped, so "  too\n cheap "
        // becomes "too cheap"; a note that ends up blank is sent as null.
        String note = draft.note() == null ? null : draft.note().replaceAll("\\s+", " ").strip();
        if (note != null && note.isEmpty()) note = null;
        // Client version is cut to 64 characters and a negative canonical revision is clamped to
        // 0.
        ReportRequest r = new ReportRequest(ProtocolV1.VERSION, limit(clientVersion, 64), draft.specialItemId(),
                draft.baseItem(), draft.enchantments() == null ? Map.of() : Map.copyOf(draft.enchantments()), draft.reason().name(),
                note, draft.condition(), draft.canonicalSource(), Math.max(0L, draft.canonicalRevision()));
        return ProtocolValidator.report(r).isEmpty() ? Optional.of(r) : Optional.empty();
    }

    /**
     * The item comes from the matched listing, not from the sale, and the listing's observed id
     * links the two.
     */
    public static Optional<CompletedSaleDto> sale(CompletedSale sale, AuctionListing matched, long now) {
        if (sale == null || matched == null) return Optional.empty();
        Optional<ItemDto> item = item(matched.itemSnapshot());
        if (item.isEmpty()) return Optional.empty();
        CompletedSaleDto dto = new CompletedSaleDto(sale.id(), matched.uniqueObservedId(), sale.soldAt(),
                sale.paidPrice(), sale.quantity(), sale.source(), item.get());
        return ProtocolValidator.sale(dto, now).isEmpty() ? Optional.of(dto) : Optional.empty();
    }

    /**
     * Builds the same identity fields as item, but without visuals or variant attributes, and
     * returns a key only if the validator accepts that DTO.
     */
    public static Optional<String> marketKey(String itemId, String displayName, Classification kind, String specialItemId,
                                             Map<String, Integer> enchantments, String clientFingerprint) {
        if (itemId == null || kind == null) return Optional.empty();
        boolean special = kind == Classification.SPECIAL_ITEM || kind == Classification.EVENT_ITEM;
        boolean clientKey = kind == Classification.STORAGE_CRATE || kind == Classification.UNKNOWN_SPECIAL_ITEM;
        ItemDto item = new ItemDto(itemId, limit(MarketText.plain(displayName), 128), kind.name(),
                special ? specialItemId : null, enchantments == null ? Map.of() : Map.copyOf(enchantments),
                clientKey ? clientFingerprint : null, null);
        return ProtocolValidator.item(item).isEmpty() ? Optional.of(MarketKeys.of(item)) : Optional.empty();
    }

    /**
     * Unlike the item method alone, this path validates the DTO before turning it into a key.
     */
    public static Optional<String> marketKey(AuctionListing listing) {
        return item(listing == null ? null : listing.itemSnapshot())
                .filter(item -> ProtocolValidator.item(item).isEmpty())
                .map(MarketKeys::of);
    }

    /**
     * Drops ISO control characters code point by code point, then truncates to max UTF-16 chars;
     * "a\tbc" with max 2 becomes "ab".
     */
    private static String limit(String value, int max) {
        if (value == null) return null;
        String clean = value.codePoints().filter(c -> !Character.isISOControl(c))
                .collect(StringBuilder::new, StringBuilder::appendCodePoint, StringBuilder::append).toString();
        return clean.length() <= max ? clean : clean.substring(0, max);
    }
}
