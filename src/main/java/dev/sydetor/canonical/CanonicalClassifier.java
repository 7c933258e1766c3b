/*
 * Compares an observed item with its canonical record and returns an assessment made of a
 * condition, the enchantment diff and a set of value modifiers. classify first returns UNKNOWN for
 * unsupported bases, missing canonical data or an id mismatch. It then diffs the enchantments and
 * checks, in order, the base, the known bugged enchantment sets and finally whether the diff is
 * empty. modifiers turns the diff's added enchantment ids into flags.
 */
package dev.sydetor.canonical;

import dev.sydetor.special.ConditionEligibleItems;
import dev.sydetor.special.EnchantmentDiff;
import dev.sydetor.special.EventItemAssessment;
import dev.sydetor.special.EventItemCondition;
import dev.sydetor.special.ValueModifier;

import java.util.EnumSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

public final class CanonicalClassifier {
    private CanonicalClassifier() {}

    /**
     * The UNKNOWN result carries a diff built from two empty maps and no modifiers, so callers
     * always get non-null parts.
     */
    public static EventItemAssessment unknown() {
        return new EventItemAssessment(EventItemCondition.UNKNOWN,
                EnchantmentDiff.compare(Map.of(), Map.of()), Set.of());
    }

    public static EventItemAssessment classify(
            String canonicalId, String canonicalBase,
            Map<String, Integer> canonicalEnchantments,
            List<Map<String, Integer>> knownBuggedVariants,
            String observedId, String observedBase,
            Map<String, Integer> observedEnchantments) {
        // A null observedId never equals a non-null canonicalId, so it also lands here.
        if (!ConditionEligibleItems.supports(observedBase) || canonicalId == null
                || canonicalEnchantments == null || !canonicalId.equals(observedId)) {
            return unknown();
        }
        // A null observed map counts as no enchantments, both for the diff and for the
        // bugged-variant match below.
        Map<String, Integer> observed = observedEnchantments == null
                ? Map.of() : observedEnchantments;
        var diff = EnchantmentDiff.compare(canonicalEnchantments, observed);
        var modifiers = modifiers(diff);
        // A null or blank canonical base skips this check. A base mismatch outranks the bugged and
        // clean outcomes, but the diff and modifiers are still reported.
        if (canonicalBase != null && !canonicalBase.isBlank()
                && !Objects.equals(canonicalBase, observedBase)) {
            return new EventItemAssessment(EventItemCondition.UNKNOWN_VARIANT, diff, modifiers);
        }
        if (knownBuggedVariants != null) {
            for (Map<String, Integer> bug : knownBuggedVariants) {
                // Matching uses exact map equality, levels included. For example,
                // {"minecraft:mending"=1} does not match a map that also holds another
                // enchantment.
                if (bug != null && bug.equals(observed)) {
                    return new EventItemAssessment(EventItemCondition.BUGGED, diff, modifiers);
                }
            }
        }
        return new EventItemAssessment(diff.isEmpty()
                ? EventItemCondition.CLEAN : EventItemCondition.UNCLEAN, diff, modifiers);
    }

    /**
     * Only added enchantments count. Soul bound and mending get their own flags, and every other
     * id collapses into ADDED_ENCHANTMENT, so three other ids yield one flag. The result is an
     * immutable copy.
     */
    public static Set<ValueModifier> modifiers(EnchantmentDiff diff) {
        EnumSet<ValueModifier> found = EnumSet.noneOf(ValueModifier.class);
        diff.added().keySet().forEach(id -> {
            if (id.equals("mixelpixel:soul_bound")) {
                found.add(ValueModifier.ADDED_SOUL_BOUND);
            } else if (id.equals("minecraft:mending")) {
                found.add(ValueModifier.ADDED_MENDING);
            } else {
                found.add(ValueModifier.ADDED_ENCHANTMENT);
            }
        });
        return Set.copyOf(found);
    }
}
