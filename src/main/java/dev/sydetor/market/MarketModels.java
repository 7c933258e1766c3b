/*
 * The records and enums the market code builds and reads: classifications, confidences, item and
 * listing snapshots, storage crates, completed sales and the statistics computed from them.
 */
package dev.sydetor.market;

import java.util.List;
import java.util.Map;

public final class MarketModels {
    private MarketModels() {}

    /**
     * The one item classification stored in each ItemSnapshot.
     */
    public enum Classification { NORMAL_ITEM, SPECIAL_ITEM, EVENT_ITEM, STORAGE_CRATE, UNKNOWN_SPECIAL_ITEM }

    /** Declaration order matters: reliability compares ordinals. */
    public enum Confidence { LOW, MEDIUM, HIGH }

    /** One constant per EventItemCondition name. */
    public enum Condition { CLEAN, UNCLEAN, BUGGED, UNKNOWN, UNKNOWN_VARIANT }

    /**
     * Status a sale assessment gives one completed sale.
     */
    public enum SaleStatus { NORMAL, POSSIBLE_OUTLIER, EXCLUDED_FROM_MARKET_VALUE }

    /**
     * In the example, plainName, classification and fingerprint are read from this snapshot, and
     * the fingerprint ties listings to their completed sales.
     */
    public record ItemSnapshot(String minecraftItemId, String displayName, String plainName, int quantity,
                               String components, Map<String, String> customMetadata,
                               Map<String, Integer> enchantments, List<String> lore, Integer durability,
                               Classification classification, String fingerprint, EventItemSnapshot eventItem,
                               StorageCrateSnapshot storageCrate) {}

    /**
     * Price and remainingSeconds are boxed so they can stay null when the tooltip lacked a
     * readable price or time.
     */
    public record AuctionListing(String uniqueObservedId, long observedAt, String seller, Long price,
                                 Long expiresAt, Integer remainingSeconds, int quantity, ItemSnapshot itemSnapshot,
                                 String screenTitle, List<String> tooltipLines, String offerHash) {}

    public record EventItemSnapshot(String definitionId, Condition condition, Map<String, Integer> enchantments,
                                    List<String> changes, Confidence confidence) {}

    public record StorageContentEntry(String rawName, String normalizedItemId, Long exactAmount, Double percentage,
                                      Long estimatedAmount, Double unitValue, Double estimatedValue) {}

    public record StorageCrateSnapshot(String displayName, long capacity, List<StorageContentEntry> contents,
                                       Long storedTotal, Double fillPercent, Confidence parsingConfidence,
                                       String crateFingerprint, String contentsFingerprint) {}

    /**
     * paidPrice is recorded alongside its quantity. The example stores 60000 for 64 items and
     * fills soldAt with epoch milliseconds.
     */
    public record CompletedSale(String id, String fingerprint, long soldAt, long paidPrice, int quantity,
                                String source) {}

    public record SaleAssessment(CompletedSale sale, SaleStatus status) {}

    /**
     * The Double fields are boxed and can be null.
     */
    public record SaleStats(Double highestTotal, Double typicalTotal, int count, int windowDays,
                            Confidence confidence, Double highestUnit, Double typicalUnit,
                            List<SaleAssessment> assessments) {}

    /**
     * The Double statistics are boxed and can be null, and sales nests the completed-sale
     * statistics.
     */
    public record MarketStats(String fingerprint, int samples, int current, Double medianTotal, Double medianUnit,
                              Double trimmedMeanTotal, Double trimmedMeanUnit, Double p25Unit, Double p75Unit,
                              Double lowest, Double highest, Double dayMedianUnit, Double weekMedianUnit,
                              Confidence confidence, SaleStats sales, Double currentLowest,
                              Double currentLowestPerItem, int supply) {}
}
