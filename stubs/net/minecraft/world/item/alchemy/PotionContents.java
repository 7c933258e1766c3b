/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item.alchemy;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.Holder;

public record PotionContents(Optional<Holder<Object>> potion, List<Effect> customEffects) {
    public record Effect(Holder<Object> getEffect, int getAmplifier, int getDuration) {}
}
