/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.item.component;

import java.util.List;

public record Fireworks(int flightDuration, List<Object> explosions) {}
