/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.stream.Stream;

/**
 * Insertion-ordered mutable map of components; the real DataComponentMap is an interface, not a
 * final class with set.
 */
public final class DataComponentMap {
    public record TypedDataComponent<T>(DataComponentType<T> type, T value) {}
    final Map<DataComponentType<?>, Object> values = new LinkedHashMap<>();

    @SuppressWarnings({"unchecked", "rawtypes"})
    public Stream<TypedDataComponent<?>> stream() {
        return values.entrySet().stream().map(e -> new TypedDataComponent(e.getKey(), e.getValue()));
    }
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<T> type) { return (T) values.get(type); }
    public <T> void set(DataComponentType<T> type, T value) { values.put(type, value); }
    public DataComponentMap copy() { DataComponentMap c = new DataComponentMap(); c.values.putAll(values); return c; }
    @Override public String toString() {
        StringBuilder sb = new StringBuilder("{");
        values.forEach((k, v) -> sb.append(sb.length() > 1 ? ", " : "").append("minecraft:").append(k.id()).append("=>").append(v));
        return sb.append("}").toString();
    }
}
