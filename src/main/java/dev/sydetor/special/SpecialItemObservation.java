/*
 * Records what identifies one special item stack: its enchantments, the intrinsic part of its
 * lore, and text forms of its other data components. The from method reads everything from a
 * stack, merging regular and stored enchantments by highest level. Custom data is written
 * separately in a key-sorted form with ViaVersion keys removed at every depth, so equal data
 * always gives equal text. The short constructor derives the attribute, custom-name and model
 * fields from the component map, the same way from does.
 */
package dev.sydetor.special;

import dev.sydetor.debug.ItemMetadataNormalizer;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.Tag;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/** One observation of a special item's instance components. */
public record SpecialItemObservation(
        SpecialItemIdentity identity, String baseMinecraftItem, String displayName, Map<String, Integer> enchantments,
        List<String> intrinsicLore, Map<String, String> relevantComponents, String attributes, String customName,
        String itemModel) {
    /**
     * Each derived field falls back to "" when its component is absent; a null component map
     * throws.
     */
    public SpecialItemObservation(SpecialItemIdentity identity, String baseMinecraftItem, String displayName,
                                  Map<String, Integer> enchantments, List<String> intrinsicLore,
                                  Map<String, String> relevantComponents) {
        this(identity, baseMinecraftItem, displayName, enchantments, intrinsicLore, relevantComponents,
                relevantComponents.getOrDefault("minecraft:attribute_modifiers", ""),
                relevantComponents.getOrDefault("minecraft:custom_name", ""),
                relevantComponents.getOrDefault("minecraft:item_model", ""));
    }

    public static SpecialItemObservation from(ItemStack stack, SpecialItemIdentity identity) {
        Map<String, Integer> enchants = new TreeMap<>();
        stack.getEnchantments().entrySet().forEach(entry -> enchants.put(entry.getKey().getRegisteredName(), entry.getIntValue()));
        ItemEnchantments stored = stack.get(DataComponents.STORED_ENCHANTMENTS);
        if (stored != null) {
            // When an enchantment appears in both maps the higher level wins, so sharpness 3 on
            // the item and 5 stored gives 5.
            stored.entrySet().forEach(entry -> enchants.merge(entry.getKey().getRegisteredName(), entry.getIntValue(), Math::max));
        }
        ItemLore lore = stack.get(DataComponents.LORE);
        List<String> loreLines = lore == null ? List.of() : lore.lines().stream().map(Component::getString).toList();
        ItemMetadataNormalizer.LoreSplit split = ItemMetadataNormalizer.splitLore(loreLines);
        // The split returns indices into the lore lines, which are mapped back to text in the
        // order given.
        List<String> intrinsic = split.intrinsic().stream().map(loreLines::get).toList();
        // A TreeMap keeps component keys sorted, so the text forms come out in the same order
        // every time.
        Map<String, String> relevant = new TreeMap<>();
        // Every component except lore, custom data, tooltip display and enchantments is kept in its text form;
        // custom data is added below without ViaVersion keys.
        stack.getComponents().stream().forEach(component -> {
                    DataComponentType<?> type = component.type();
                    if (type == DataComponents.LORE || type == DataComponents.CUSTOM_DATA
                            || type == DataComponents.TOOLTIP_DISPLAY || type == DataComponents.ENCHANTMENTS) return;
                    // Keys are registry ids such as "minecraft:item_model", which the derived
                    // fields below look up.
                    relevant.put(BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString(),
                            component.value().toString());
                });
        String relevantCustomData = relevantCustomData(stack);
        // Custom data that is empty after stripping is left out entirely rather than stored as "".
        if (!relevantCustomData.isEmpty()) relevant.put("minecraft:custom_data", relevantCustomData);
        // The maps and lists are copied into immutable collections before being stored.
        return new SpecialItemObservation(identity,
                BuiltInRegistries.ITEM.getKey(stack.getItem()).toString(),
                stack.getHoverName().getString(), Map.copyOf(enchants), List.copyOf(intrinsic), Map.copyOf(relevant),
                relevant.getOrDefault("minecraft:attribute_modifiers", ""),
                relevant.getOrDefault("minecraft:custom_name", ""),
                relevant.getOrDefault("minecraft:item_model", ""));
    }

    /** A stable text form of the item's custom data; ViaVersion keys are left out. */
    public static String relevantCustomData(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        if (custom == null) return "";
        return relevantCustomData(custom.copyTag());
    }

    /**
     * Works on a copy, so the caller's tag is never modified.
     */
    public static String relevantCustomData(CompoundTag data) {
        CompoundTag copy = data.copy();
        stripViaVersion(copy);
        return copy.isEmpty() ? "" : stableNbt(copy);
    }

    /**
     * Compound keys are sorted and prefixed with their length, so {b:…,a:…} renders as
     * {1:a=…,1:b=…} and key boundaries stay clear. List elements keep their order, and an empty
     * list renders as "[]".
     */
    private static String stableNbt(Tag tag) {
        if (tag instanceof CompoundTag c) {
            List<String> entries = c.keySet().stream().sorted().map(key -> key.length() + ":" + key + "="
                    + stableNbt(c.get(key))).toList();
            return "{" + String.join(",", entries) + "}";
        }
        if (tag instanceof ListTag l) return "[" + l.stream().map(SpecialItemObservation::stableNbt)
                .reduce((a, b) -> a + "," + b).orElse("") + "]";
        return tag.toString();
    }

    private static void stripViaVersion(Tag tag) {
        if (tag instanceof CompoundTag c) {
            // Iterates over a copy of the key set because keys are removed during the loop.
            // Subtrees under removed keys are not visited.
            for (String key : new ArrayList<>(c.keySet())) {
                if (ItemMetadataNormalizer.isViaVersionKey(key)) c.remove(key);
                else {
                    Tag child = c.get(key);
                    if (child != null) stripViaVersion(child);
                }
            }
        } else if (tag instanceof ListTag l) for (Tag child : l) stripViaVersion(child);
    }
}
