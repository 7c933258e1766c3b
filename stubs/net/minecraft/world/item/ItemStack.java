/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import net.minecraft.core.component.DataComponentMap;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemLore;
import net.minecraft.world.item.enchantment.ItemEnchantments;

/**
 * Count is fixed here; the real ItemStack has setCount.
 */
public final class ItemStack {
    private final Item item;
    private final int count;
    private final DataComponentMap components;

    public ItemStack(Item item, int count) { this(item, count, new DataComponentMap()); }
    private ItemStack(Item item, int count, DataComponentMap components) { this.item = item; this.count = count; this.components = components; }

    /**
     * Empty means a null item here; the real class tests for air.
     */
    public boolean isEmpty() { return item == null || count <= 0; }
    public Item getItem() { return item; }
    public int getCount() { return count; }
    public <T> T get(DataComponentType<T> type) { return components.get(type); }
    public <T> ItemStack set(DataComponentType<T> type, T value) { components.set(type, value); return this; }
    public DataComponentMap getComponents() { return components; }
    public ItemStack copy() { return new ItemStack(item, count, components.copy()); }
    public ItemEnchantments getEnchantments() {
        ItemEnchantments e = get(DataComponents.ENCHANTMENTS);
        return e == null ? new ItemEnchantments(Map.of()) : e;
    }
    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : Component.literal(item.id().substring(item.id().indexOf(':') + 1));
    }
    public boolean isDamageableItem() { return item.maxDamage() > 0; }
    public int getMaxDamage() { return item.maxDamage(); }
    public int getDamageValue() { Integer d = get(DataComponents.DAMAGE); return d == null ? 0 : d; }
    /** The name followed by the lore lines. */
    public List<Component> getTooltipLines(Item.TooltipContext context, Player player, TooltipFlag flag) {
        // Only the name and lore lines; context, player and flag are ignored, unlike the real
        // method.
        List<Component> lines = new ArrayList<>();
        lines.add(getHoverName());
        ItemLore lore = get(DataComponents.LORE);
        if (lore != null) lines.addAll(lore.lines());
        return lines;
    }
}
