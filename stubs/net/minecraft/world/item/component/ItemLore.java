/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.network.chat.Component;

public record ItemLore(List<Component> lines) {}
