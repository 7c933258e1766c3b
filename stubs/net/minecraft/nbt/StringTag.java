/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.nbt;

public record StringTag(String value) implements Tag {
    public Tag copy() { return this; }
    @Override public String toString() { return "\"" + value + "\""; }
}
