/*
 * Reads the special item id from the custom data entry PublicBukkitValues[core:special-item].
 * Ids in the "event:" namespace name event items.
 */
package dev.sydetor.special;

import java.util.Optional;

import net.minecraft.core.component.DataComponents;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CustomData;

public final class SpecialItemIdentityExtractor {
    private SpecialItemIdentityExtractor() {}

    /**
     * Returns empty when the custom data is absent, when PublicBukkitValues is not a compound,
     * when the entry is not a string tag, or when the id is blank.
     */
    public static Optional<SpecialItemIdentity> extract(ItemStack stack) {
        CustomData custom = stack.get(DataComponents.CUSTOM_DATA);
        // The instanceof patterns reject entries of the wrong tag type instead of casting and
        // throwing.
        if (custom != null && custom.copyTag().get("PublicBukkitValues") instanceof CompoundTag values
                && values.get("core:special-item") instanceof StringTag id && !id.value().isBlank()) {
            // The "event:" prefix check is case-sensitive. For example, "event:dragon_blade"
            // becomes EVENT_ITEM, and every other non-blank id becomes SPECIAL_ITEM.
            return Optional.of(new SpecialItemIdentity(id.value(), id.value().startsWith("event:")
                    ? SpecialItemIdentity.Kind.EVENT_ITEM : SpecialItemIdentity.Kind.SPECIAL_ITEM));
        }
        return Optional.empty();
    }
}
