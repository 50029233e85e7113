// Stand-in for Minecraft's ClientLevel: the client's copy of the level its player is in.
package net.minecraft.client.multiplayer;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.player.AbstractClientPlayer;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.scores.Scoreboard;

public class ClientLevel extends Level {
    private final MinecraftServer server;

    /** A level seen from the client of `server` (teams and scores come from its scoreboard, as the server syncs them). */
    public ClientLevel(ResourceKey<Level> dimension, LevelStem stem, MinecraftServer server) {
        super(dimension, stem, true);
        this.server = server;
    }

    @Override
    public List<AbstractClientPlayer> players() {
        List<AbstractClientPlayer> list = new ArrayList<>();
        for (Entity e : getAllEntities()) if (e instanceof AbstractClientPlayer p) list.add(p);
        return list;
    }

    public Player getPlayerByUUID(UUID id) {
        return getEntity(id) instanceof Player p ? p : null;
    }

    @Override
    public Scoreboard getScoreboard() {
        // Shares the server's scoreboard; Minecraft's client keeps its own copy, filled from
        // packets.
        return server.getScoreboard();
    }
}
