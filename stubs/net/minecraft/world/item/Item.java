/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item;

public record Item(String id, int maxDamage) {
    public interface TooltipContext {
        static TooltipContext of(Object level) { return new TooltipContext() {}; }
    }
}
