/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item.component;

import java.util.Optional;

public record ResolvableProfile(Optional<String> name) {}
