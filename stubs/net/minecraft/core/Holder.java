/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.core;

public interface Holder<T> {
    String getRegisteredName();
    static <T> Holder<T> of(String name) { return new Named<>(name); }
    record Named<T>(String getRegisteredName) implements Holder<T> {}
}
