// Stand-in for Minecraft's PlayerList: the players online, their login, removal and respawn, and operators.
package net.minecraft.server.players;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.storage.LevelData;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class PlayerList {
    private static final Logger LOGGER = LoggerFactory.getLogger("PlayerList");
    private final MinecraftServer server;
    private final List<ServerPlayer> players = new ArrayList<>();
    private final Set<UUID> ops = new HashSet<>();
    private final Map<UUID, ServerStatsCounter> stats = new HashMap<>();
    private final Map<UUID, PlayerAdvancements> advancements = new HashMap<>();
    private final List<ServerLevel> borderListeners = new ArrayList<>();
    private final int maxPlayers;

    public PlayerList(MinecraftServer server, int maxPlayers) {
        this.server = server;
        this.maxPlayers = maxPlayers;
    }

    /** Logs the player in: a play connection, a place in its level at the level's spawn, then JOIN. */
    public void placeNewPlayer(Connection connection, ServerPlayer player, CommonListenerCookie cookie) {
        // Only logs the join here. The game also loads the player's saved data, sends the login
        // packets and broadcasts a joined message in every player's chat.
        ServerGamePacketListenerImpl listener = new ServerGamePacketListenerImpl(server, connection, player, cookie);
        ServerLevel level = player.level();
        player.moveToSpawn(level);
        players.add(player);
        level.addNewPlayer(player);
        LOGGER.info("{} joined the game", player.getName().getString());
        ServerPlayConnectionEvents.JOIN.invoker().onPlayReady(listener, listener, server);
    }

    public void remove(ServerPlayer player) {
        // Nothing of the player is saved on removal here, whereas the game's remove writes the
        // player's data to disk first.
        players.remove(player);
        player.level().removePlayerImmediately(player, Entity.RemovalReason.UNLOADED_WITH_PLAYER);
        if (player.connection != null) player.connection.markDisconnected();
        LOGGER.info("{} left the game", player.getName().getString());
    }

    /**
     * Replaces the player with a new ServerPlayer of the same profile at its respawn point (or the
     * overworld spawn); keepAllPlayerData (an alive respawn, e.g. leaving the End) keeps everything.
     */
    public ServerPlayer respawn(ServerPlayer old, boolean keepAllPlayerData, Entity.RemovalReason reason) {
        players.remove(old);
        old.level().removePlayerImmediately(old, reason);
        LevelData.RespawnData spawn = old.getRespawnConfig() == null ? null : old.getRespawnConfig().respawnData();
        ServerLevel level = spawn != null && server.getLevel(spawn.dimension()) != null ? server.getLevel(spawn.dimension()) : server.overworld();
        ServerPlayer fresh = new ServerPlayer(server, level, old.getGameProfile(), old.clientInformation());
        fresh.connection = old.connection;
        if (fresh.connection != null) fresh.connection.player = fresh;
        fresh.restoreFrom(old, keepAllPlayerData);
        if (spawn != null && level.dimension() == spawn.dimension()) {
            fresh.snapTo(spawn.pos().getX() + 0.5, spawn.pos().getY(), spawn.pos().getZ() + 0.5, spawn.yaw(), spawn.pitch());
        } else {
            fresh.moveToSpawn(level);
        }
        players.add(fresh);
        level.addRespawnedPlayer(fresh);
        ServerPlayerEvents.AFTER_RESPAWN.invoker().afterRespawn(old, fresh, keepAllPlayerData);
        return fresh;
    }

    public List<ServerPlayer> getPlayers() {
        return players;
    }

    public ServerPlayer getPlayer(UUID id) {
        for (ServerPlayer p : players) if (p.getUUID().equals(id)) return p;
        return null;
    }

    public int getMaxPlayers() {
        return maxPlayers;
    }

    public void broadcastSystemMessage(Component message, boolean overlay) {
        LOGGER.info("[broadcast] {}", message.getString());
        for (ServerPlayer p : new ArrayList<>(players)) p.sendSystemMessage(message, overlay);
    }

    public void addWorldborderListener(ServerLevel level) {
        // Only records the level here. The game attaches a listener to that level's world border
        // that sends border changes to its players, so no border update reaches anyone here.
        borderListeners.add(level);
    }

    /** A profile's stats, kept across respawns and rejoins while the server runs. */
    public ServerStatsCounter getPlayerStats(UUID id) {
        // Kept in memory only, so stats are lost when the server stops. The game reads and saves
        // each profile's stats in the world's stats folder.
        return stats.computeIfAbsent(id, k -> new ServerStatsCounter());
    }

    public PlayerAdvancements getPlayerAdvancements(UUID id) {
        return advancements.computeIfAbsent(id, k -> new PlayerAdvancements());
    }

    public void op(UUID id) {
        ops.add(id);
    }

    public boolean isOp(UUID id) {
        return ops.contains(id);
    }
}
