/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.client.gui.screens;

import net.minecraft.network.chat.Component;

public class Screen {
    private final Component title;
    public Screen(Component title) { this.title = title; }
    public Component getTitle() { return title; }
}
