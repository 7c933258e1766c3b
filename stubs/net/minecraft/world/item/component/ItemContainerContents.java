/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.world.item.ItemStack;

public record ItemContainerContents(List<ItemStack> items) {
    public record Template(ItemStack stack) { public ItemStack create() { return stack.copy(); } }
    public List<Template> nonEmptyItems() { return items.stream().filter(s -> !s.isEmpty()).map(Template::new).toList(); }
}
