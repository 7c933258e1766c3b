/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.nbt;

public interface Tag {
    Tag copy();
}
