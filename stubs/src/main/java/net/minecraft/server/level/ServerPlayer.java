// Stand-in for Minecraft's ServerPlayer: a player on the server with its connection, game mode, respawn point, menus and stats; what it is told goes to the log.
package net.minecraft.server.level;

import com.mojang.authlib.GameProfile;

import java.util.OptionalInt;
import java.util.Set;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.PlayerAdvancements;
import net.minecraft.server.network.ServerGamePacketListenerImpl;
import net.minecraft.server.permissions.PermissionSet;
import net.minecraft.stats.ServerStatsCounter;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.Relative;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.portal.TeleportTransition;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.Vec3;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Changing game mode or opening a menu sends no packet to the client here, unlike Minecraft's.
 */
public class ServerPlayer extends Player {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerPlayer");
    private final MinecraftServer server;
    private final ClientInformation clientInformation;
    public ServerGamePacketListenerImpl connection;
    public final ServerPlayerGameMode gameMode;
    private final PlayerAdvancements advancements;
    private final ServerStatsCounter stats;
    private RespawnConfig respawnConfig;
    private boolean isChangingDimension;
    private int containerCounter;

    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile, ClientInformation clientInformation) {
        super(level, profile);
        this.server = server;
        this.clientInformation = clientInformation;
        this.gameMode = new ServerPlayerGameMode(this);
        this.advancements = server.getPlayerList().getPlayerAdvancements(profile.id());
        this.stats = server.getPlayerList().getPlayerStats(profile.id());
    }

    @Override
    public ServerLevel level() {
        return (ServerLevel) super.level();
    }

    public MinecraftServer getServer() {
        return server;
    }

    public ClientInformation clientInformation() {
        return clientInformation;
    }

    public PermissionSet permissions() {
        return server.getProfilePermissions(getUUID());
    }

    public CommandSourceStack createCommandSourceStack() {
        return new CommandSourceStack(server, level(), position(), this, permissions(), getName().getString());
    }

    // ---- what the player is told: logged one line each, naming the player ----

    public void sendSystemMessage(Component message) {
        sendSystemMessage(message, false);
    }

    public void sendSystemMessage(Component message, boolean overlay) {
        LOGGER.info("[to {}]{} {}", getName().getString(), overlay ? " [action bar]" : "", message.getString());
    }

    // ---- game mode ----

    public boolean setGameMode(GameType mode) {
        if (!gameMode.changeGameModeForPlayer(mode)) return false;
        getAbilities().updateFor(mode);
        if (mode == GameType.SPECTATOR) stopRiding();
        return true;
    }

    @Override
    public boolean isSpectator() {
        return gameMode.getGameModeForPlayer() == GameType.SPECTATOR;
    }

    // ---- moving between levels ----

    /** Moves the player, into another level when `level` is not its own (isChangingDimension meanwhile). */
    @Override
    public boolean teleportTo(ServerLevel level, double x, double y, double z, Set<Relative> relatives, float yRot, float xRot, boolean resetCamera) {
        isChangingDimension = level != level();
        boolean ok = super.teleportTo(level, x, y, z, relatives, yRot, xRot, resetCamera);
        isChangingDimension = false;
        return ok;
    }

    /** Places the player on the ground at its level's spawn point. */
    public void moveToSpawn(ServerLevel level) {
        LevelData.RespawnData spawn = level.getRespawnData();
        BlockPos pos = spawn.pos();
        // Always the center of the spawn block's column; Minecraft's spreads players over the
        // spawn radius and looks for a safe spot.
        snapTo(pos.getX() + 0.5, level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING, pos.getX(), pos.getZ()),
                pos.getZ() + 0.5, spawn.yaw(), spawn.pitch());
    }

    // ---- respawn ----

    public RespawnConfig getRespawnConfig() {
        return respawnConfig;
    }

    public void setRespawnPosition(RespawnConfig config, boolean sendMessage) {
        this.respawnConfig = config;
        if (sendMessage && config != null) sendSystemMessage(Component.translatable("block.minecraft.set_spawn"));
    }

    /** Where the player would respawn: its respawn point if that level exists, else the overworld spawn. */
    public TeleportTransition findRespawnPositionAndUseSpawnBlock(boolean useCharge, TeleportTransition.PostTeleportTransition after) {
        // The spawn block is not checked and useCharge is ignored; Minecraft's falls back to the
        // world spawn when the bed or anchor is gone, and spends an anchor charge.
        ServerLevel level = respawnConfig == null ? null : server.getLevel(respawnConfig.respawnData().dimension());
        LevelData.RespawnData data = level != null ? respawnConfig.respawnData() : server.overworld().getRespawnData();
        if (level == null) level = server.overworld();
        return new TeleportTransition(level, Vec3.atBottomCenterOf(data.pos()), Vec3.ZERO, data.yaw(), data.pitch(), Set.of(), after);
    }

    /** Copies what a respawned player keeps: everything for an alive respawn, else game mode and respawn point (stats and advancements are per profile). */
    public void restoreFrom(ServerPlayer old, boolean keepEverything) {
        gameMode.changeGameModeForPlayer(old.gameMode.getGameModeForPlayer());
        getAbilities().updateFor(gameMode.getGameModeForPlayer());
        respawnConfig = old.respawnConfig;
        if (keepEverything || level().getGameRules().get(net.minecraft.world.level.gamerules.GameRules.KEEP_INVENTORY)) {
            getInventory().replaceWith(old.getInventory());
            experienceLevel = old.experienceLevel;
            experienceProgress = old.experienceProgress;
            totalExperience = old.totalExperience;
        }
        if (keepEverything) {
            setHealth(old.getHealth());
            getFoodData().setFoodLevel(old.getFoodData().getFoodLevel());
            for (var effect : old.getActiveEffects()) addEffect(new net.minecraft.world.effect.MobEffectInstance(effect));
        }
    }

    public record RespawnConfig(LevelData.RespawnData respawnData, boolean forced) {
    }

    // ---- drops, menus, stats, advancements ----

    /** Declared here so that ServerPlayerDropMixin has its target; the throw itself is Player's. */
    @Override
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrower) {
        return super.drop(stack, throwRandomly, includeThrower);
    }

    @Override
    public OptionalInt openMenu(MenuProvider provider) {
        if (provider == null) return OptionalInt.empty();
        if (containerMenu != inventoryMenu) closeContainer();
        containerCounter = containerCounter % 100 + 1;
        AbstractContainerMenu menu = provider.createMenu(containerCounter, getInventory(), this);
        if (menu == null) return OptionalInt.empty();
        containerMenu = menu;
        LOGGER.info("[to {}] opens menu: {}", getName().getString(), provider.getDisplayName().getString());
        return OptionalInt.of(containerCounter);
    }

    @Override
    public void closeContainer() {
        containerMenu.removed(this);
        containerMenu = inventoryMenu;
    }

    public ServerStatsCounter getStats() {
        return stats;
    }

    @Override
    public void awardStat(Stat<?> stat, int amount) {
        stats.increment(this, stat, amount);
    }

    public PlayerAdvancements getAdvancements() {
        return advancements;
    }

    /** The inventory changed: a criterion named after an item (e.g. "blaze_rod") is met while the player holds one. */
    public void inventoryChanged() {
        // Minecraft's instead tests each criterion's own item conditions through the
        // inventory-changed trigger.
        for (AdvancementHolder holder : server.getAdvancements().getAllAdvancements()) {
            for (String criterion : holder.criteria()) {
                Item item = BuiltInRegistries.ITEM.getValue(Identifier.withDefaultNamespace(criterion));
                for (int i = 0; i < getInventory().getContainerSize(); i++) {
                    if (item != Items.AIR && getInventory().getItem(i).is(item)) advancements.award(holder, criterion);
                }
            }
        }
    }
}
