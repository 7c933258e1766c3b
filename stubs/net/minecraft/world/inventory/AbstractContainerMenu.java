/* Stand-in for the Minecraft client class of this name: only the members the project calls. */
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

public class AbstractContainerMenu {
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private final int stateId;
    public AbstractContainerMenu(int containerId, int stateId) { this.containerId = containerId; this.stateId = stateId; }
    public int getStateId() { return stateId; }
}
