/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.client;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.world.entity.player.Player;

public class Minecraft {
    public static final class Gui {
        private Screen screen;
        public Screen screen() { return screen; }
        public void setScreen(Screen screen) { this.screen = screen; }
    }
    public final Gui gui = new Gui();
    public Object level;
    public Player player;
}
