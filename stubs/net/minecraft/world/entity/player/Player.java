/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.entity.player;

import net.minecraft.world.Container;

public class Player {
    private final Container inventory = new Container();
    public Container getInventory() { return inventory; }
}
