/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.nbt;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

public final class CompoundTag implements Tag {
    private final Map<String, Tag> tags = new LinkedHashMap<>();
    public CompoundTag copy() { CompoundTag c = new CompoundTag(); tags.forEach((k, v) -> c.tags.put(k, v.copy())); return c; }
    public boolean isEmpty() { return tags.isEmpty(); }
    public Set<String> keySet() { return tags.keySet(); }
    public Tag get(String key) { return tags.get(key); }
    public void remove(String key) { tags.remove(key); }
    public void put(String key, Tag tag) { tags.put(key, tag); }
    @Override public String toString() { return tags.toString(); }
}
