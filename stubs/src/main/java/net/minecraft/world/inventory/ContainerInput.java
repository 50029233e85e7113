// Stand-in for Minecraft's ContainerInput: the kind of a click in a container window.
package net.minecraft.world.inventory;

public enum ContainerInput {
    PICKUP, QUICK_MOVE, SWAP, THROW, QUICK_CRAFT
}
