/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.network.chat;

public interface Component {
    String getString();
    static Component literal(String text) { return new Literal(text); }
    record Literal(String getString) implements Component {}
}
