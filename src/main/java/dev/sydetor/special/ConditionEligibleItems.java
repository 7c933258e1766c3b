/*
 * Answers whether a registry id names a vanilla sword or armor piece, judging only by the suffix
 * after the last underscore.
 */
package dev.sydetor.special;

import java.util.Set;

/**
 * Decides whether a condition applies to an item: only vanilla armor pieces and swords qualify.
 */
public final class ConditionEligibleItems {
    private static final Set<String> ARMOR_AND_SWORD =
        Set.of("sword", "helmet", "chestplate", "leggings", "boots");

    private ConditionEligibleItems() {
    }

    /** True for "minecraft:" ids whose last underscore-separated part names a sword or armor piece. */
    public static boolean supports(String registryId) {
        if (registryId == null || !registryId.startsWith("minecraft:")) {
            return false;
        }
        String item = registryId.substring("minecraft:".length());
        // "minecraft:diamond_sword" gives separator 7 and suffix "sword", so it is supported;
        // "minecraft:sword" has no underscore and yields false.
        int separator = item.lastIndexOf('_');
        return separator > 0 && ARMOR_AND_SWORD.contains(item.substring(separator + 1));
    }
}
