// Stand-in for Minecraft's player Abilities: what the game mode lets a player do.
package net.minecraft.world.entity.player;

import net.minecraft.world.level.GameType;

public class Abilities {
    public boolean invulnerable;
    public boolean flying;
    public boolean mayfly;
    public boolean instabuild;
    public boolean mayBuild = true;

    public void updateFor(GameType mode) {
        invulnerable = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        mayfly = invulnerable;
        instabuild = mode == GameType.CREATIVE;
        mayBuild = !mode.isBlockPlacingRestricted();
        if (!mayfly) flying = false;
        if (mode == GameType.SPECTATOR) flying = true;
    }
}
