/* Result of comparing an event item with its canonical record, with where that record came from. */
package dev.sydetor.special;

import dev.sydetor.canonical.CanonicalProvenance;

import java.util.Set;

public record EventItemAssessment(EventItemCondition condition, EnchantmentDiff enchantmentDiff,
                                  Set<ValueModifier> valueModifiers, CanonicalProvenance provenance) {
    public EventItemAssessment(EventItemCondition condition, EnchantmentDiff enchantmentDiff,
                               Set<ValueModifier> valueModifiers) {
        this(condition, enchantmentDiff, valueModifiers, null);
    }

    public EventItemAssessment withProvenance(CanonicalProvenance provenance) {
        return new EventItemAssessment(condition, enchantmentDiff, valueModifiers, provenance);
    }
}
