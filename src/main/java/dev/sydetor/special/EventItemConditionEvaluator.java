/*
 * Assesses an observed event item against its canonical definition through CanonicalClassifier and
 * attaches the definition's provenance; without a definition the item stays UNKNOWN.
 */
package dev.sydetor.special;

import dev.sydetor.canonical.CanonicalClassifier;
import dev.sydetor.canonical.CanonicalProvenance;
import dev.sydetor.market.MarketModels;

public final class EventItemConditionEvaluator {
    private EventItemConditionEvaluator() {}

    public static EventItemAssessment assess(CanonicalEventItemRepository.Canonical canonical,
                                             SpecialItemObservation observation) {
        if (canonical == null) {
            return CanonicalClassifier.unknown().withProvenance(new CanonicalProvenance(
                    CanonicalProvenance.Source.NONE, CanonicalProvenance.Status.MISSING, null, 0,
                    "Keine kanonische Evidenz"));
        }
        return CanonicalClassifier.classify(canonical.specialItemId(), canonical.baseItem(), canonical.enchantments(),
                canonical.knownBuggedVariants(), observation.identity().specialItemId(),
                observation.baseMinecraftItem(), observation.enchantments()).withProvenance(canonical.provenance());
    }

    /** LOW without a settled condition, else the confidence of the canonical definition. */
    public static MarketModels.Confidence snapshotConfidence(EventItemAssessment assessment) {
        if (assessment == null || assessment.condition() == EventItemCondition.UNKNOWN
                || assessment.condition() == EventItemCondition.UNKNOWN_VARIANT
                || assessment.provenance() == null || assessment.provenance().confidence() == null) {
            return MarketModels.Confidence.LOW;
        }
        return assessment.provenance().confidence();
    }
}
