// Stand-in for Minecraft's EnderDragonFight: an End level's dragon fight with its boss bar.
package net.minecraft.world.level.dimension.end;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.world.BossEvent;

public class EnderDragonFight {
    private final ServerBossEvent dragonEvent = new ServerBossEvent(
            Component.translatable("entity.minecraft.ender_dragon"), BossEvent.BossBarColor.PINK, BossEvent.BossBarOverlay.PROGRESS);
}
