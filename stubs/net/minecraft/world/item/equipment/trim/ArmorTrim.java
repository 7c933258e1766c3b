/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item.equipment.trim;

import net.minecraft.core.Holder;

public record ArmorTrim(Holder<Object> material, Holder<Object> pattern) {}
