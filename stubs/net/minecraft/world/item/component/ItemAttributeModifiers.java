/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item.component;

import java.util.List;
import net.minecraft.core.Holder;

public record ItemAttributeModifiers(List<Entry> modifiers) {
    public record Named(String getSerializedName) {}
    public record Modifier(double amount, Named operation) {}
    public record Entry(Holder<Object> attribute, Modifier modifier, Named slot) {}
}
