/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.inventory;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Slot {
    public final Container container;
    public final int index;
    private final ItemStack item;
    public Slot(Container container, int index, ItemStack item) { this.container = container; this.index = index; this.item = item; }
    public ItemStack getItem() { return item; }
}
