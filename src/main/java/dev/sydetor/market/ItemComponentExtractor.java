/*
 * Reads a fixed set of data components from an item stack and reduces each to one short string
 * attribute, so that stacks differing in trade-relevant ways get different attribute maps. Free
 * text is cut to 160 characters, while container contents, attribute modifiers and book titles are
 * replaced by prefixes of a VariantKeys.sha256 digest. putMetadata stores such a map in a general
 * metadata map under PREFIX, and fromMetadata recovers it by selecting and stripping that prefix,
 * so the two must share the same prefix.
 */
package dev.sydetor.market;

import dev.sydetor.canonical.VariantKeys;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TreeMap;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.Fireworks;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.item.component.OminousBottleAmplifier;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.component.WrittenBookContent;
import net.minecraft.world.item.equipment.trim.ArmorTrim;

/**
 * Translates the item components that affect trade semantics into compact, bounded metadata.
 */
public final class ItemComponentExtractor {
    /**
     * Separates extracted attributes from other metadata keys; changing it makes fromMetadata
     * ignore entries written earlier with the old prefix.
     */
    public static final String PREFIX = "variantAttr.";

    private ItemComponentExtractor() {
    }

    /**
     * A null or empty stack yields an empty map; otherwise each component present adds at most one
     * key, and the result cannot be modified.
     */
    public static Map<String, String> extract(ItemStack stack) {
        if (stack == null || stack.isEmpty()) return Map.of();
        Map<String, String> attrs = new TreeMap<>();

        PotionContents potion = stack.get(DataComponents.POTION_CONTENTS);
        if (potion != null) {
            // The value is the base potion name, then '|', then the custom effects as
            // name:amplifier:duration joined by commas; with no base potion the '|' is left out,
            // and with neither part no key is added.
            StringBuilder sb = new StringBuilder();
            potion.potion().ifPresent(p -> sb.append(p.getRegisteredName()));
            List<String> effects = new ArrayList<>();
            potion.customEffects().forEach(e -> effects.add(e.getEffect().getRegisteredName()
                    + ":" + e.getAmplifier() + ":" + e.getDuration()));
            if (!effects.isEmpty()) {
                // Sorting makes the same set of custom effects give the same string whatever order
                // the component lists them in.
                effects.sort(String::compareTo);
                if (!sb.isEmpty()) sb.append('|');
                sb.append(String.join(",", effects));
            }
            if (!sb.isEmpty()) attrs.put("potion", limit(sb.toString()));
        }

        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        if (container != null) {
            // Counts are summed per item id in id order, so two stacks of 32 of one item give the
            // same "id=64;" text as a single stack of 64.
            Map<String, Integer> counts = new TreeMap<>();
            container.nonEmptyItems().forEach(holder -> {
                ItemStack inner = holder.create();
                String id = BuiltInRegistries.ITEM.getKey(inner.getItem()).toString();
                counts.merge(id, inner.getCount(), Integer::sum);
            });
            if (!counts.isEmpty()) {
                StringBuilder sb = new StringBuilder();
                counts.forEach((id, count) -> sb.append(id).append('=').append(count).append(';'));
                // Only the first 16 characters of the digest are kept, so the value shows that the
                // container is filled but not what it holds.
                attrs.put("container", "non_empty:" + VariantKeys.sha256(sb.toString()).substring(0, 16));
            }
        }

        ResolvableProfile profile = stack.get(DataComponents.PROFILE);
        if (profile != null) {
            String name = profile.name().orElse(null);
            // Lowercasing with Locale.ROOT keeps the value the same whatever the default locale
            // is.
            if (name != null && !name.isBlank()) attrs.put("profile", limit(name.toLowerCase(Locale.ROOT)));
        }

        ArmorTrim trim = stack.get(DataComponents.TRIM);
        if (trim != null) {
            String mat = trim.material().getRegisteredName();
            String pat = trim.pattern().getRegisteredName();
            attrs.put("trim", limit(pat + "|" + mat));
        }

        ItemAttributeModifiers modifiers = stack.get(DataComponents.ATTRIBUTE_MODIFIERS);
        if (modifiers != null && !modifiers.modifiers().isEmpty()) {
            List<String> entries = new ArrayList<>();
            for (var e : modifiers.modifiers()) {
                // Double.toString keeps the full amount, so modifiers differing only in a small
                // fraction still hash differently.
                String amount = Double.toString(e.modifier().amount());
                entries.add(e.attribute().getRegisteredName() + ":" + e.slot().getSerializedName() + ":"
                        + e.modifier().operation().getSerializedName() + ":" + amount);
            }
            // Sorting makes the digest independent of the order in which the component lists its
            // modifiers.
            entries.sort(String::compareTo);
            attrs.put("attributes", VariantKeys.sha256(String.join(";", entries)).substring(0, 16));
        }

        // Buckets the remaining durability instead of storing the exact wear.
        if (stack.isDamageableItem() && stack.getMaxDamage() > 0 && stack.getDamageValue() > 0) {
            // The getMaxDamage() > 0 check above keeps this division safe. With max 100: damage 20
            // gives 0.8 (LIGHTLY_USED), damage 30 gives 0.7 (USED), damage 80 gives 0.2
            // (HEAVILY_DAMAGED); undamaged stacks get no key.
            double remainingRatio = (double) (stack.getMaxDamage() - stack.getDamageValue()) / stack.getMaxDamage();
            String tier = remainingRatio >= 0.75 ? "LIGHTLY_USED" : (remainingRatio >= 0.25 ? "USED" : "HEAVILY_DAMAGED");
            attrs.put("damage_tier", tier);
        }

        Fireworks fireworks = stack.get(DataComponents.FIREWORKS);
        if (fireworks != null) {
            // Only flight duration and the number of explosions are kept, not the shape or colours
            // of each explosion.
            attrs.put("fireworks", "flight=" + fireworks.flightDuration()
                    + ";explosions=" + fireworks.explosions().size());
        }
        WrittenBookContent book = stack.get(DataComponents.WRITTEN_BOOK_CONTENT);
        if (book != null) {
            String title = book.title().raw();
            // A null title is hashed as an empty string, so the key is still written.
            attrs.put("written_book", "gen=" + book.generation() + ":"
                    + VariantKeys.sha256(title == null ? "" : title).substring(0, 12));
        }
        OminousBottleAmplifier ominous = stack.get(DataComponents.OMINOUS_BOTTLE_AMPLIFIER);
        if (ominous != null) attrs.put("ominous_bottle", Integer.toString(ominous.value()));

        // Map.copyOf keeps the entries but not the TreeMap's sorted iteration order.
        return attrs.isEmpty() ? Map.of() : Map.copyOf(attrs);
    }

    /**
     * Does nothing for null metadata or null or empty attrs; existing keys with the same prefixed
     * name are overwritten.
     */
    public static void putMetadata(Map<String, String> metadata, Map<String, String> attrs) {
        if (metadata == null || attrs == null || attrs.isEmpty()) return;
        attrs.forEach((k, v) -> metadata.put(PREFIX + k, v));
    }

    /**
     * Keeps only entries with a non-null key that starts with PREFIX and a non-blank value, so
     * "variantAttr.trim" comes back as "trim".
     */
    public static Map<String, String> fromMetadata(Map<String, String> metadata) {
        if (metadata == null || metadata.isEmpty()) return Map.of();
        Map<String, String> attrs = new TreeMap<>();
        metadata.forEach((k, v) -> {
            if (k != null && k.startsWith(PREFIX) && v != null && !v.isBlank()) {
                attrs.put(k.substring(PREFIX.length()), v);
            }
        });
        return attrs.isEmpty() ? Map.of() : Map.copyOf(attrs);
    }

    /**
     * Returns "" for null and otherwise at most the first 160 characters.
     */
    private static String limit(String value) {
        if (value == null) return "";
        return value.length() <= 160 ? value : value.substring(0, 160);
    }
}
