/* Market key of an event item: its variant (id, base, enchantments) and its condition. */
package dev.sydetor.special;

import dev.sydetor.canonical.VariantKeys;

/**
 * The key keeps the variant fingerprint and the condition apart, so copies of the same variant in
 * different conditions get different keys.
 */
public record MarketVariantSignature(String specialItemId, String baseItem, String variant, EventItemCondition condition) {
    /**
     * Without an assessment the condition falls back to UNKNOWN instead of failing.
     */
    public static MarketVariantSignature from(SpecialItemObservation observation, EventItemAssessment assessment) {
        return new MarketVariantSignature(observation.identity().specialItemId(), observation.baseMinecraftItem(),
                VariantKeys.marketVariantFingerprint(observation.identity().specialItemId(),
                        observation.baseMinecraftItem(), observation.enchantments()),
                assessment == null ? EventItemCondition.UNKNOWN : assessment.condition());
    }

    public String key() {
        // The trailing "|CONDITION=" segment has the same shape that
        // DiscoveredSpecialItemRegistry.observe removes from a source key.
        return "EVENT|" + variant + "|CONDITION=" + condition;
    }
}
