/*
 * Appearance of a stack beside its plain text: the styled hover name when it carries formatting
 * codes, and the item model when it differs from the item id. Both go into the listing metadata
 * that ProtocolMapper reads as visualName and visualModel.
 */
package dev.sydetor.market;

import java.util.Map;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;

public final class ItemAppearance {
    private ItemAppearance() {}

    public static String plainName(Component name) {
        return MarketText.plain(name.getString());
    }

    public static void put(Map<String, String> metadata, ItemStack stack, String itemId) {
        String styled = stack.getHoverName().getString();
        if (styled.indexOf('§') >= 0) metadata.put("visualName", styled);
        String model = stack.get(DataComponents.ITEM_MODEL);
        if (model != null && !model.equals(itemId)) metadata.put("visualModel", model);
    }
}
