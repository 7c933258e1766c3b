/*
 * Canonical definitions of event items, inferred from the distinct copies in the discovery
 * registry: when at least MIN_COPIES copies on one base item exist and more than half of them
 * share one enchantment set, that set is the LOCAL_INFERRED canonical definition.
 */
package dev.sydetor.special;

import dev.sydetor.canonical.CanonicalProvenance;
import dev.sydetor.market.MarketModels;

import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

public final class CanonicalEventItemRepository {
    public static final int MIN_COPIES = 3;

    public record Canonical(String specialItemId, String baseItem, Map<String, Integer> enchantments,
                            List<Map<String, Integer>> knownBuggedVariants, CanonicalProvenance provenance) {}

    private final DiscoveredSpecialItemRegistry discovered;

    public CanonicalEventItemRepository(DiscoveredSpecialItemRegistry discovered) {
        this.discovered = discovered;
    }

    /** The canonical definition, or null when the evidence does not settle one. */
    public Canonical resolve(String specialItemId, String baseItem) {
        List<SpecialItemObservation> copies = discovered.copies(specialItemId).stream()
                .filter(o -> o.baseMinecraftItem().equals(baseItem)).toList();
        if (copies.size() < MIN_COPIES) return null;
        Map<Map<String, Integer>, Long> counts = copies.stream()
                .collect(Collectors.groupingBy(SpecialItemObservation::enchantments, Collectors.counting()));
        Map.Entry<Map<String, Integer>, Long> top = counts.entrySet().stream()
                .max(Map.Entry.comparingByValue()).orElseThrow();
        if (top.getValue() * 2 <= copies.size()) return null;
        int agreeing = top.getValue().intValue();
        return new Canonical(specialItemId, baseItem, top.getKey(), List.of(),
                new CanonicalProvenance(CanonicalProvenance.Source.LOCAL_INFERRED, CanonicalProvenance.Status.INFERRED,
                        agreeing >= 2 * MIN_COPIES ? MarketModels.Confidence.HIGH : MarketModels.Confidence.MEDIUM,
                        agreeing, null));
    }
}
