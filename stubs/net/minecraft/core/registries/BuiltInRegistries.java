/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.core.registries;

import java.util.function.Function;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.Item;

public final class BuiltInRegistries {
    private BuiltInRegistries() {}
    public record Registry<T>(Function<T, String> key) {
        public String getKey(T value) { return key.apply(value); }
    }
    public static final Registry<Item> ITEM = new Registry<>(Item::id);
    public static final Registry<DataComponentType<?>> DATA_COMPONENT_TYPE = new Registry<>(t -> "minecraft:" + t.id());
}
