/*
 * Defines the version-1 wire contract between client and backend as immutable records held in one
 * non-instantiable class, together with the protocol version constants and base path. Requests
 * carry protocolVersion and clientVersion, and most responses carry serverTime. Many records keep
 * shorter constructors that fill newer trailing fields with null, zero or an empty list. This lets
 * callers written against fewer fields still build them. Beyond those constructors, the only logic
 * is ListingValueDto.of, the derived defaults in DealDto's short constructor, and the with-methods
 * that return a copy with one field replaced.
 */
package dev.sydetor.protocol.v1;

import dev.sydetor.market.MarketValue;

import java.util.List;
import java.util.Map;

/** v1 DTOs exchanged by the client and backend. */
public final class ProtocolV1 {
    /**
     * The current version and the lowest supported version are both 1.
     */
    public static final int VERSION = 1;
    public static final int MIN_SUPPORTED_VERSION = 1;
    /**
     * Evaluates to /v1.
     */
    public static final String BASE_PATH = "/v1";

    private ProtocolV1() {
    }

    /**
     * Item as parsed by the client; MarketKeys builds its keys from classification, itemId,
     * specialItemId, enchantments, variantAttributes, identityVersion and clientFingerprint.
     * identityVersion is boxed so that an absent value is distinct from zero; MarketKeys treats
     * null as version 1 unless variant attributes are present.
     */
    public record ItemDto(
            String itemId,
            String displayName,
            String classification,
            String specialItemId,
            Map<String, Integer> enchantments,
            String clientFingerprint,
            String parsingConfidence,
            String styledName,
            String modelRef,
            Map<String, String> variantAttributes,
            Integer identityVersion
    ) {
        /** Form without variant attributes and identity version. */
        public ItemDto(
                String itemId,
                String displayName,
                String classification,
                String specialItemId,
                Map<String, Integer> enchantments,
                String clientFingerprint,
                String parsingConfidence,
                String styledName,
                String modelRef
        ) {
            // With variantAttributes and identityVersion both null, MarketKeys keys such an item
            // in the attribute-free form and reports identity version 1.
            this(itemId, displayName, classification, specialItemId, enchantments, clientFingerprint,
                    parsingConfidence, styledName, modelRef, null, null);
        }

        /** Form without styled name, model reference, variant attributes and identity version. */
        public ItemDto(
                String itemId,
                String displayName,
                String classification,
                String specialItemId,
                Map<String, Integer> enchantments,
                String clientFingerprint,
                String parsingConfidence
        ) {
            // Delegates straight to the canonical constructor, so styledName and modelRef are null
            // as well as the two identity fields.
            this(itemId, displayName, classification, specialItemId, enchantments, clientFingerprint,
                    parsingConfidence, null, null, null, null);
        }
    }

    /**
     * One sighting of one listing on one page; page and remainingSeconds are boxed so they can be
     * absent, while price, quantity and observedAt are primitives. remainingPrecision sits beside
     * remainingSeconds and describes how exact that value is.
     */
    public record ListingObservationDto(
            String observationId,
            long observedAt,
            String category,
            Integer page,
            long price,
            int quantity,
            Integer remainingSeconds,
            String seller,
            ItemDto item,
            String remainingPrecision,
            String listingRef,
            String sortMode
    ) {
        /** Form without sort mode. */
        public ListingObservationDto(
                String observationId,
                long observedAt,
                String category,
                Integer page,
                long price,
                int quantity,
                Integer remainingSeconds,
                String seller,
                ItemDto item,
                String remainingPrecision,
                String listingRef
        ) {
            // sortMode is left null.
            this(observationId, observedAt, category, page, price, quantity, remainingSeconds, seller, item,
                    remainingPrecision, listingRef, null);
        }

        public ListingObservationDto(
                String observationId, long observedAt, String category, Integer page, long price, int quantity,
                Integer remainingSeconds, String seller, ItemDto item) {
            // This nine-argument form leaves remainingPrecision, listingRef and sortMode null, by
            // calling the canonical constructor directly.
            this(observationId, observedAt, category, page, price, quantity, remainingSeconds, seller,
                    item, null, null, null);
        }
    }

    /** One captured market page. */
    public record PageCaptureDto(
            String category,
            int page,
            int totalPages,
            long observedAt,
            int listingCount,
            boolean complete,
            List<String> refs,
            String sortMode
    ) {
        /**
         * refs is passed through as given, so it may be null here; sortMode is null.
         */
        public PageCaptureDto(String category, int page, int totalPages, long observedAt,
                              int listingCount, boolean complete, List<String> refs) {
            this(category, page, totalPages, observedAt, listingCount, complete, refs, null);
        }

        public PageCaptureDto(String category, int page, int totalPages, long observedAt,
                              int listingCount, boolean complete) {
            // Unlike the seven-argument form, this one gives refs an empty immutable list rather
            // than null.
            this(category, page, totalPages, observedAt, listingCount, complete, List.of(), null);
        }
    }

    /**
     * The specialItemId, baseItem and enchantments triple matches the arguments that
     * MarketKeys.special hashes into a variant key.
     */
    public record VariantEvidenceDto(
            String specialItemId,
            String baseItem,
            Map<String, Integer> enchantments,
            String source,
            long observedAt
    ) {
    }

    /**
     * One upload bundles listing observations, variant evidence and page captures under a single
     * protocol version and send time.
     */
    public record ObservationBatchRequest(
            int protocolVersion,
            String clientVersion,
            long sentAt,
            List<ListingObservationDto> observations,
            List<VariantEvidenceDto> variantEvidence,
            List<PageCaptureDto> pageCaptures
    ) {
        /** Form without page captures. */
        public ObservationBatchRequest(
                int protocolVersion,
                String clientVersion,
                long sentAt,
                List<ListingObservationDto> observations,
                List<VariantEvidenceDto> variantEvidence) {
            // Page captures default to an empty immutable list, not null.
            this(protocolVersion, clientVersion, sentAt, observations, variantEvidence, List.of());
        }
    }

    /**
     * Outcome for one submitted item, identified by id, with a status and a reason.
     */
    public record ItemResult(
            String id,
            String status,
            String reason
    ) {
    }

    /**
     * Counts accepted, duplicate and rejected items; only rejected ones are itemised in
     * rejectedItems.
     */
    public record BatchResponse(
            int accepted,
            int duplicates,
            int rejected,
            List<ItemResult> rejectedItems,
            long serverTime
    ) {
    }

    /**
     * A completed sale carries its own ItemDto, so it can be keyed the same way as an observation;
     * paidPrice and quantity are separate fields.
     */
    public record CompletedSaleDto(
            String clientSaleId,
            String observationId,
            long soldAt,
            long paidPrice,
            int quantity,
            String source,
            ItemDto item
    ) {
    }

    /**
     * Batch upload of completed sales under one protocol version and send time.
     */
    public record CompletedSalesRequest(
            int protocolVersion,
            String clientVersion,
            long sentAt,
            List<CompletedSaleDto> sales
    ) {
    }

    /**
     * Enrollment sends only the protocol and client versions.
     */
    public record EnrollmentRequest(
            int protocolVersion,
            String clientVersion
    ) {
    }

    /**
     * Enrollment answers with an installation id and a token.
     */
    public record EnrollmentResponse(
            String installationId,
            String token
    ) {
    }

    /**
     * Registration adds an install key to the version fields.
     */
    public record RegistrationRequest(
            int protocolVersion,
            String clientVersion,
            String installKey
    ) {
    }

    /**
     * Registration returns a token and echoes a protocol version.
     */
    public record RegistrationResponse(
            int protocolVersion,
            String token
    ) {
    }

    /**
     * Aggregated support for one canonical definition. The total is split into exact, descendant,
     * explained and unexplained parts, and into addition, removal and level-change parts. Seller,
     * holder and reporter counts are kept apart from copy counts, and diversity, gapToSecond and
     * baseAmbiguity are fractional scores.
     */
    public record EvidenceDto(
            int distinctCopies,
            double totalSupport,
            double exactSupport,
            double descendantSupport,
            double explainedSupport,
            double explainedFraction,
            double additionSupport,
            double removalSupport,
            double levelChangeSupport,
            double unexplainedSupport,
            int distinctSellers,
            int distinctHolders,
            int distinctReporters,
            double diversity,
            double gapToSecond,
            double baseAmbiguity,
            long firstSeen,
            long lastSeen,
            int variantCount,
            int contradictoryVariants
    ) {
    }

    /**
     * One kind of difference seen among copies: added, removed and changed entries, a relation
     * label, and the number of copies showing it. DefinitionEvidenceDto keeps a list of these as
     * topModifications.
     */
    public record ModificationDto(
            List<String> added,
            List<String> removed,
            List<String> changed,
            String relation,
            int copies
    ) {
    }

    /** Definition evidence across all copies. */
    public record DefinitionEvidenceDto(
            int copies,
            int exactCopies,
            int descendantCopies,
            int otherExplainedCopies,
            int unexplainedCopies,
            int buggedCopies,
            int otherBaseCopies,
            int uniqueSellers,
            int distinctSources,
            double diversity,
            long firstSeen,
            long lastSeen,
            List<ModificationDto> topModifications
    ) {
    }

    /**
     * Resolved definition of a special item. enchantments and inferredEnchantments are separate
     * maps, and knownBuggedVariants lists further enchantment maps. It carries both a revision
     * with computedAt and an evidenceVersion with evidenceUpdatedAt, matching the counters in
     * SyncResponse and EvidenceSyncResponse.
     */
    public record CanonicalDto(
            String specialItemId,
            String baseItem,
            boolean baseSpecific,
            String status,
            String confidence,
            Map<String, Integer> enchantments,
            Map<String, Integer> inferredEnchantments,
            List<Map<String, Integer>> knownBuggedVariants,
            EvidenceDto evidence,
            List<String> reasons,
            long revision,
            long computedAt,
            String displayName,
            int definitionVersion,
            long verifiedAt,
            DefinitionEvidenceDto definitionEvidence,
            List<String> reviewReasons,
            long evidenceVersion,
            long evidenceUpdatedAt
    ) {
    }

    /**
     * One page of canonicals; hasMore tells the client that further pages follow
     * canonicalRevision.
     */
    public record SyncResponse(
            int protocolVersion,
            long serverTime,
            long canonicalRevision,
            List<CanonicalDto> canonicals,
            boolean hasMore
    ) {
    }

    /** Paged evidence changes. */
    public record EvidenceSyncResponse(
            int protocolVersion,
            long serverTime,
            long evidenceVersion,
            List<CanonicalDto> canonicals,
            boolean hasMore
    ) {
    }

    /**
     * Reports canonicalRevision and evidenceVersion together, so a client can tell whether either
     * sync feed has changed.
     */
    public record ServerInfoResponse(
            int protocolVersion,
            String serverVersion,
            long canonicalRevision,
            long evidenceVersion,
            long serverTime,
            int minProtocolVersion,
            String minClientVersion,
            String latestClientVersion
    ) {
        /** Form without version negotiation fields. */
        public ServerInfoResponse(
                int protocolVersion,
                String serverVersion,
                long canonicalRevision,
                long evidenceVersion,
                long serverTime
        ) {
            // minProtocolVersion is 0 and both client-version strings are null, meaning this form
            // states no version limits.
            this(protocolVersion, serverVersion, canonicalRevision, evidenceVersion, serverTime,
                    0, null, null);
        }
    }

    /**
     * Asking-price statistics, each figure given for the whole listing and per item. The Double
     * fields are boxed so a missing statistic is null rather than zero. uncertainListings and
     * independentSources are counts kept alongside activeListings and activeSupply.
     */
    public record AskingStatsDto(
            int sampleCount,
            int activeListings,
            Double median,
            Double medianPerItem,
            Double trimmedMean,
            Double trimmedMeanPerItem,
            Double p25,
            Double p75,
            Double low,
            Double high,
            Double rolling24hMedian,
            Double rolling7dMedian,
            Double lowestActive,
            Double lowestActivePerItem,
            int activeSupply,
            String confidence,
            Double rolling30dMedian,
            Double rolling90dMedian,
            int uncertainListings,
            int independentSources
    ) {
        public AskingStatsDto(
                int sampleCount, int activeListings, Double median, Double medianPerItem,
                Double trimmedMean, Double trimmedMeanPerItem, Double p25, Double p75,
                Double low, Double high, Double rolling24hMedian, Double rolling7dMedian,
                Double lowestActive, Double lowestActivePerItem, int activeSupply,
                String confidence, Double rolling30dMedian, Double rolling90dMedian,
                int uncertainListings) {
            // independentSources is set to 0.
            this(sampleCount, activeListings, median, medianPerItem, trimmedMean,
                    trimmedMeanPerItem, p25, p75, low, high, rolling24hMedian, rolling7dMedian,
                    lowestActive, lowestActivePerItem, activeSupply, confidence, rolling30dMedian,
                    rolling90dMedian, uncertainListings, 0);
        }
    }

    /**
     * Completed-sale figures over timeWindowDays, with highest and typical values both per listing
     * and per item.
     */
    public record SaleStatsDto(
            int completedSaleCount,
            int timeWindowDays,
            Double highestRecentSale,
            Double typicalRecentSale,
            Double highestRecentSalePerItem,
            Double typicalRecentSalePerItem,
            String confidence
    ) {
    }

    /**
     * Full market view for one key: asking stats, sale stats, insights and an optional value
     * estimate.
     */
    public record MarketItemResponse(
            String marketKey,
            String itemId,
            String specialItemId,
            String displayName,
            AskingStatsDto asking,
            SaleStatsDto sales,
            long firstSeen,
            long lastSeen,
            long serverTime,
            String classification,
            Map<String, Integer> enchantments,
            String condition,
            MarketInsightsDto insights,
            MarketValue.Estimate estimatedMarketValue
    ) {
        public MarketItemResponse(String marketKey, String itemId, String specialItemId, String displayName,
                                  AskingStatsDto asking, SaleStatsDto sales, long firstSeen, long lastSeen,
                                  long serverTime, String classification, Map<String, Integer> enchantments,
                                  String condition, MarketInsightsDto insights) {
            // estimatedMarketValue is null.
            this(marketKey, itemId, specialItemId, displayName, asking, sales, firstSeen, lastSeen,
                    serverTime, classification, enchantments, condition, insights, null);
        }

        public MarketItemResponse(String marketKey, String itemId, String specialItemId, String displayName,
                                  AskingStatsDto asking, SaleStatsDto sales, long firstSeen, long lastSeen,
                                  long serverTime, String classification, Map<String, Integer> enchantments,
                                  String condition) {
            // Chains through the thirteen-argument form, so both insights and estimatedMarketValue
            // end up null.
            this(marketKey, itemId, specialItemId, displayName, asking, sales, firstSeen, lastSeen,
                    serverTime, classification, enchantments, condition, null);
        }
    }

    /** Market insights derived from retained observations. */
    public record MarketInsightsDto(
            LifecycleCountsDto lifecycle,
            CoverageDto coverage,
            TrendDto trend24h,
            TrendDto trend7d,
            TrendDto trend30d,
            LiquidityDto liquidity,
            Double spreadPercent,
            Double saleMedian7d,
            Double saleMedian30d,
            Double saleMedian90d,
            int saleCount30d,
            int saleCount90d,
            int askingSamples30d,
            long lastObservedAt,
            String freshness,
            String confidence
    ) {}

    /**
     * Counts of listings in each lifecycle state for one market key.
     */
    public record LifecycleCountsDto(
            int active,
            int possiblyActive,
            int disappeared,
            int soldOrRemoved,
            int expired
    ) {}

    /**
     * How much of a category was seen: a level label, a ratio, pages seen out of totalPages,
     * contributor count and the newest observation time.
     */
    public record CoverageDto(
            String level,
            double ratio,
            int pagesSeen,
            int totalPages,
            int contributors,
            long newestObservationAt
    ) {}

    /**
     * Price movement over one window, with the sample counts of the recent and previous halves it
     * compares.
     */
    public record TrendDto(
            String direction,
            Double changePercent,
            int recentSamples,
            int previousSamples,
            String window,
            String confidence
    ) {}

    /**
     * Liquidity label with a numeric score and the reasons behind it.
     */
    public record LiquidityDto(
            String level,
            int score,
            List<String> reasons
    ) {}

    /**
     * One tracked listing. expiresAt is boxed and paired with expiryPrecision, and valuation stays
     * null until withValuation is called.
     */
    public record ActiveListingDto(
            long id,
            long price,
            int quantity,
            String state,
            String freshness,
            String confidence,
            long firstSeen,
            long lastSeen,
            Long expiresAt,
            String expiryPrecision,
            String category,
            Integer page,
            int sightings,
            int contributors,
            ListingValueDto valuation
    ) {
        /**
         * valuation is null.
         */
        public ActiveListingDto(long id, long price, int quantity, String state, String freshness,
                                String confidence, long firstSeen, long lastSeen, Long expiresAt,
                                String expiryPrecision, String category, Integer page, int sightings,
                                int contributors) {
            this(id, price, quantity, state, freshness, confidence, firstSeen, lastSeen, expiresAt,
                    expiryPrecision, category, page, sightings, contributors, null);
        }

        /**
         * Returns a new record and leaves this one unchanged; the valuation is computed from the
         * estimate together with this listing's own quantity and price.
         */
        public ActiveListingDto withValuation(
                MarketValue.Estimate estimate, String liquidity) {
            return new ActiveListingDto(id, price, quantity, state, freshness, confidence, firstSeen,
                    lastSeen, expiresAt, expiryPrecision, category, page, sightings, contributors,
                    ListingValueDto.of(estimate, quantity, price, liquidity));
        }
    }

    /** Valuation of one active listing against a market value estimate. */
    public record ListingValueDto(
            Double perUnit,
            Double total,
            Double discountAmount,
            Double discountPercent,
            Double grossProfit,
            Double saleTax,
            Double netProfit,
            String confidence,
            String evidenceSource,
            int sampleCount,
            long evidenceAt,
            String freshness,
            String liquidity
    ) {
        public static ListingValueDto of(
                MarketValue.Estimate estimate, int quantity, long asking,
                String liquidity) {
            // estimate must be non-null, since its value is read here. Quantities below 1 count as
            // 1, so a quantity of 0 still values one unit.
            Double total = estimate.value() == null ? null
                    : estimate.value() * Math.max(1, quantity);
            // Gross is the estimated total minus the asking price. For example, value 100.0,
            // quantity 3 and asking 250 give total 300.0 and gross 50.0.
            Double gross = total == null ? null : total - asking;
            // 2% sale tax on the estimated total
            Double tax = total == null ? null : total * 2.0 / 100.0;
            // Continuing the example: discount is 50/300×100 ≈ 16.67%, tax 6.0 and net 44.0. Gross
            // fills both discountAmount and grossProfit. With a null estimate value, every derived
            // figure is null, but the confidence, source, sample count, time and freshness are
            // still copied.
            return new ListingValueDto(
                    estimate.value(), total, gross,
                    total == null ? null : gross / total * 100d,
                    gross, tax, total == null ? null : gross - tax,
                    estimate.confidence(), estimate.evidenceSource(), estimate.sampleCount(),
                    estimate.newestEvidenceAt(), estimate.freshness(), liquidity);
        }
    }

    /**
     * Active listings for one market key, together with the coverage they were drawn from.
     */
    public record ListingsResponse(
            String marketKey,
            List<ActiveListingDto> listings,
            CoverageDto coverage,
            long serverTime
    ) {}

    /**
     * One listing offered as a deal, pairing its price with a reference market value, the
     * resulting discount, tax and profit figures, and a grade.
     */
    public record DealDto(
            String marketKey,
            String itemId,
            String specialItemId,
            String displayName,
            String classification,
            String condition,
            String canonicalStatus,
            long price,
            int quantity,
            double marketValue,
            double referencePerItem,
            String source,
            double discountPercent,
            double tax,
            double netProfit,
            String grade,
            String confidence,
            int referenceSamples,
            String liquidity,
            String freshness,
            String listingState,
            String coverage,
            long lastSeen,
            Long expiresAt,
            List<String> notes,
            Map<String, Integer> enchantments,
            long listingId,
            String seller,
            String category,
            Integer page,
            long firstSeen,
            double discountAmount,
            double grossProfit,
            long evidenceAt
    ) {
        /** Form without listing identity fields. */
        public DealDto(String marketKey, String itemId, String specialItemId, String displayName,
                String classification, String condition, String canonicalStatus, long price,
                int quantity, double marketValue, double referencePerItem, String source,
                double discountPercent, double tax, double netProfit, String grade,
                String confidence, int referenceSamples, String liquidity, String freshness,
                String listingState, String coverage, long lastSeen, Long expiresAt,
                List<String> notes, Map<String, Integer> enchantments) {
            // Listing identity is blank: listingId 0, seller, category and page null, firstSeen
            // and evidenceAt 0. Both discountAmount and grossProfit become marketValue − price;
            // for example, 1200.0 − 1000 gives 200.0.
            this(marketKey, itemId, specialItemId, displayName, classification, condition,
                    canonicalStatus, price, quantity, marketValue, referencePerItem, source,
                    discountPercent, tax, netProfit, grade, confidence, referenceSamples, liquidity,
                    freshness, listingState, coverage, lastSeen, expiresAt, notes, enchantments,
                    0, null, null, null, 0L, marketValue - price, marketValue - price, 0L);
        }
    }

    /**
     * One page of deals; hasMore signals further pages.
     */
    public record DealsResponse(
            List<DealDto> deals,
            long serverTime,
            boolean hasMore
    ) {
    }

    /** Client release metadata. */
    public record ReleaseDto(
            String version,
            String channel,
            String minecraftVersion,
            String fabricLoader,
            String fileName,
            long fileSize,
            String sha256,
            String downloadUrl,
            String changelogUrl,
            String changelog,
            long releasedAt,
            int protocolVersion,
            int minServerProtocol,
            String minSupportedClientVersion
    ) {
    }

    /**
     * Wraps the latest client release together with the server time.
     */
    public record ReleaseResponse(
            ReleaseDto latest,
            long serverTime
    ) {
    }

    /**
     * One row of market search results, mixing listing counts, sale figures, trend, liquidity,
     * coverage and an optional value estimate.
     */
    public record MarketSearchHit(
            String marketKey,
            String itemId,
            String specialItemId,
            String displayName,
            int listingCount,
            Double median,
            Double lowestActive,
            long lastSeen,
            String classification,
            Map<String, Integer> enchantments,
            int activeListings,
            int activeSupply,
            int uncertainListings,
            int saleCount,
            Double saleMedian,
            String confidence,
            String condition,
            String canonicalStatus,
            String trendDirection,
            Double trend7dPercent,
            String liquidity,
            String coverage,
            Double discountPercent,
            int possiblyActive,
            MarketValue.Estimate estimatedMarketValue
    ) {
        /** Form without a market value estimate. */
        public MarketSearchHit(String marketKey, String itemId, String specialItemId, String displayName,
                               int listingCount, Double median, Double lowestActive, long lastSeen,
                               String classification, Map<String, Integer> enchantments, int activeListings,
                               int activeSupply, int uncertainListings, int saleCount,
                               Double saleMedian, String confidence, String condition,
                               String canonicalStatus, String trendDirection, Double trend7dPercent,
                               String liquidity, String coverage, Double discountPercent,
                               int possiblyActive) {
            // estimatedMarketValue is null.
            this(marketKey, itemId, specialItemId, displayName, listingCount, median, lowestActive,
                    lastSeen, classification, enchantments, activeListings, activeSupply,
                    uncertainListings, saleCount, saleMedian, confidence, condition, canonicalStatus,
                    trendDirection, trend7dPercent, liquidity, coverage, discountPercent, possiblyActive, null);
        }

        /** Form without trend, liquidity, coverage, discount and estimate fields. */
        public MarketSearchHit(String marketKey, String itemId, String specialItemId, String displayName,
                               int listingCount, Double median, Double lowestActive, long lastSeen,
                               String classification, Map<String, Integer> enchantments, int activeListings,
                               int activeSupply, int uncertainListings, int saleCount,
                               Double saleMedian, String confidence, String condition,
                               String canonicalStatus) {
            // Calls the canonical constructor directly: trendDirection, trend7dPercent, liquidity,
            // coverage, discountPercent and the estimate are null, and possiblyActive is 0.
            this(marketKey, itemId, specialItemId, displayName, listingCount, median, lowestActive,
                    lastSeen, classification, enchantments, activeListings, activeSupply,
                    uncertainListings, saleCount, saleMedian, confidence, condition, canonicalStatus,
                    null, null, null, null, null, 0);
        }

        /** Returns a copy with the given estimate attached. */
        public MarketSearchHit withEstimate(
                MarketValue.Estimate estimate) {
            // Copies every other field unchanged into a new record.
            return new MarketSearchHit(marketKey, itemId, specialItemId, displayName, listingCount,
                    median, lowestActive, lastSeen, classification, enchantments, activeListings,
                    activeSupply, uncertainListings, saleCount, saleMedian, confidence,
                    condition, canonicalStatus, trendDirection, trend7dPercent, liquidity, coverage,
                    discountPercent, possiblyActive, estimate);
        }
    }

    /**
     * One page of search hits; hasMore signals further pages.
     */
    public record MarketSearchResponse(
            List<MarketSearchHit> results,
            long serverTime,
            boolean hasMore
    ) {
    }

    /**
     * One time bucket of prices, beginning at start, with its sample count, median, low and high.
     */
    public record PriceBucketDto(
            long start,
            int count,
            double median,
            double low,
            double high
    ) {
    }

    /**
     * Asking and sale buckets over from–to, each bucketMillis wide.
     */
    public record MarketHistoryResponse(
            String marketKey,
            String window,
            long from,
            long to,
            long bucketMillis,
            List<PriceBucketDto> asking,
            List<PriceBucketDto> sales,
            long serverTime
    ) {
    }

    /**
     * Nests a MarketSearchResponse, which carries its own serverTime besides the outer one.
     */
    public record GlobalSearchResponse(
            MarketSearchResponse markets,
            List<SpecialItemSummaryDto> specialItems,
            long serverTime
    ) {
    }

    /**
     * A special item's first and last sighting, its variant count, and its canonical definitions.
     */
    public record SpecialItemSummaryDto(
            String specialItemId,
            long firstSeen,
            long lastSeen,
            int variantCount,
            List<CanonicalDto> canonicals
    ) {
    }

    /**
     * List of special items with the server time.
     */
    public record SpecialItemListResponse(
            List<SpecialItemSummaryDto> items,
            long serverTime
    ) {
    }

    /**
     * One observed variant with its support, copy, seller and reporter counts, its relation to the
     * canonical definition, and a knownBugged flag.
     */
    public record VariantDto(
            String variantFingerprint,
            String baseItem,
            Map<String, Integer> enchantments,
            double support,
            int copies,
            int distinctSellers,
            int distinctReporters,
            long firstSeen,
            long lastSeen,
            String relationToCanonical,
            String condition,
            boolean knownBugged
    ) {
    }

    /**
     * A special item's summary together with all of its variants.
     */
    public record SpecialItemDetailResponse(
            SpecialItemSummaryDto item,
            List<VariantDto> variants,
            long serverTime
    ) {
    }

    /**
     * A client report about one special item, base item and enchantment set. It carries the
     * canonicalSource and canonicalRevision the client held, besides the reason, a note and the
     * client's own condition.
     */
    public record ReportRequest(
            int protocolVersion,
            String clientVersion,
            String specialItemId,
            String baseItem,
            Map<String, Integer> enchantments,
            String reason,
            String note,
            String clientCondition,
            String canonicalSource,
            long canonicalRevision
    ) {
    }

    /**
     * Report outcome, with the server's revision at the time.
     */
    public record ReportResponse(
            String status,
            long serverRevision,
            long serverTime
    ) {
    }

    /**
     * Error body made of an error label and a message.
     */
    public record ErrorResponse(
            String error,
            String message
    ) {
    }
}
