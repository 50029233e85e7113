/*
 * Runs a survival game mode through Fabric callbacks that read the phase from GameStateManager and
 * each player's challenge ids from ChallengeManager. The callbacks then block actions, alter
 * damage or charge penalties through deductAndWarn. Damage is altered by cancelling a hit in
 * ALLOW_DAMAGE and re-dealing it through redealHurt inside a per-player guard. Teleports after
 * join or respawn, iron-ore drop rolls and reflected damage are queued in static lists that the
 * main END_SERVER_TICK handler drains. That handler also drives the start freeze, client syncs,
 * tickSectionRules and the FINISHED countdown, which ends in performResetForLobby clearing the
 * shared static state between rounds.
 */
package com.dorvobex;

import com.dorvobex.api.ScPlayStyleProvider;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.dimension.LoadingProgressManager;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.dimension.LobbyMode;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.smuggle.SmuggleManager;
import com.dorvobex.task.TaskManager;
import com.dorvobex.team.TeamManager;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.entity.event.v1.effect.ServerMobEffectEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerEntityEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerTickEvents;
import net.fabricmc.fabric.api.event.player.AttackEntityCallback;
import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.fabricmc.fabric.api.networking.v1.ServerPlayConnectionEvents;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageTypes;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.NoteBlock;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

public class MainEventListener {

    /**
     * Text that isChallengeBook looks for in a book's custom name. The match uses contains, so a
     * longer custom name that includes this text still marks the book as a challenge book, and
     * renaming the book removes that status.
     */
    public static final String CHALLENGE_BOOK_CUSTOM_NAME = "挑战书";

    /**
     * Players queued by the join and respawn handlers for a move to the lobby. The main tick
     * handler copies and clears this list, then calls tryTeleportToLobby for each living entry. An
     * entry taken outside the LOBBY phase, or before the lobby is ready, is dropped and not queued
     * again.
     */
    private static final List<ServerPlayer> PENDING_LOBBY_TELEPORT = new ArrayList<>();
    /**
     * Players who joined or respawned while PLAYING without player state. The tick handler drains
     * it once per tick, skips repeated UUIDs and looks each player up again by UUID, so a
     * ServerPlayer object replaced by a later respawn is not used.
     */
    private static final List<ServerPlayer> PENDING_SPECTATOR_JOIN = new ArrayList<>();

    /**
     * UUIDs that teleportSpectatorToArena turned into mid-game spectators. While PLAYING, the tick
     * handler keeps these players in spectator mode and pulls them back to the arena overworld. An
     * entry is removed once GameStateManager reports player state for that UUID.
     */
    private static final Set<java.util.UUID> MID_GAME_SPECTATORS = new java.util.HashSet<>();
    /**
     * Server tick before which a tracked spectator may not be teleported again. Each attempt
     * stores now + 40, so a player whose teleport keeps failing is retried at most once every 40
     * ticks (2 seconds) instead of every tick.
     */
    private static final java.util.Map<java.util.UUID, Long> SPECTATOR_REJOIN_COOLDOWN = new java.util.HashMap<>();
    /**
     * Tick counters for periodic client updates. Scores are sent every 40 ticks in any phase.
     * Challenges every 100 ticks and tasks every 20 ticks are counted only while PLAYING and reset
     * to 0 in other phases. The lobby book sync counts every 40 ticks in the LOBBY phase.
     */
    private static int SCORE_SYNC_COUNTER = 0;
    private static int CHALLENGE_SYNC_COUNTER = 0;
    private static int LOBBY_SYNC_COUNTER = 0;
    private static int TASK_SYNC_COUNTER = 0;

    /**
     * -1 means the FINISHED phase has not been handled yet. The first FINISHED tick does the
     * end-of-game work and sets 100. Each later tick lowers it by one, and at 0 the lobby reset
     * runs; if that reset throws, it runs again on the next tick. Any tick outside FINISHED sets
     * it back to -1.
     */
    private static int FINISHED_COUNTDOWN = -1;

    /**
     * Server tick at which each named tick section last logged an error, keyed by the name passed
     * to tickSafely or logTickError. logTickError reads it to mute repeats of the same section.
     */
    private static final java.util.Map<String, Long> TICK_ERROR_LOGGED_AT = new java.util.HashMap<>();

    /**
     * Runs one section of tick work and catches every Throwable from it, so a failing section does
     * not stop the sections after it in the same tick handler. The error goes to logTickError,
     * which limits how often each name is logged.
     */
    private static void tickSafely(String name, Runnable action) {
        try {
            action.run();
        } catch (Throwable t) {
            logTickError(name, t);
        }
    }

    /**
     * Logs at most one error per section name per 200 ticks. With no server the tick is taken as
     * 0. Example: errors at ticks 1000, 1150 and 1200 log at 1000 and 1200 only, since 1150 - 1000
     * = 150 is under 200. Because of the now >= last test, a tick count lower than the stored one
     * logs at once instead of being muted.
     */
    private static void logTickError(String name, Throwable t) {
        net.minecraft.server.MinecraftServer server = com.dorvobex.game.GameStateManager.getInstance().getServer();
        long now = server == null ? 0L : server.getTickCount();
        Long last = TICK_ERROR_LOGGED_AT.get(name);
        if (last != null && now >= last && now - last < 200L) {
            return;
        }
        TICK_ERROR_LOGGED_AT.put(name, now);
        DorvoBex.LOGGER.error("[TickGuard] {} failed at tick {} (further identical errors suppressed for 200 ticks)", name, now, t);
    }

    /**
     * UUIDs of withers already counted by the WITHER goal check. Without it the same living wither
     * would award the bonus and end the game again on every tick; it is cleared by both reset
     * methods.
     */
    private static final Set<java.util.UUID> seenWithers = new java.util.HashSet<>();

    /**
     * Game time until which a piglin is busy with a piglin_deal trade, keyed by the piglin's UUID.
     * A new deal with that piglin is refused before this time.
     */
    private static final java.util.Map<java.util.UUID, Long> PENDING_PIGLIN_DEALS = new java.util.HashMap<>();

    /**
     * Player health stored at the end of the previous check, used by no_natural_regen to undo a
     * rise in health. It is written for every player each tick, whether or not the rule is active.
     */
    private static final java.util.Map<java.util.UUID, Float> regenPrevHealth = new java.util.HashMap<>();
    /**
     * Previous-tick on-ground flag per player. With prevFallDistance it lets brittle_bones detect
     * the single tick in which a fall ends on the ground.
     */
    private static final java.util.Map<java.util.UUID, Boolean> prevOnGround = new java.util.HashMap<>();
    private static final java.util.Map<java.util.UUID, Float> prevFallDistance = new java.util.HashMap<>();
    /**
     * Ticks slept tonight per player under insomnia. It grows by 20 for each per-second check in
     * which the player is asleep, and it is removed when the night ends.
     */
    private static final java.util.Map<java.util.UUID, Long> insomniaSleepTicks = new java.util.HashMap<>();
    /**
     * Players whose insomnia is lifted for the current night after 300 counted ticks of sleep. The
     * set is cleared once the night ends.
     */
    private static final java.util.Set<java.util.UUID> insomniaCuredTonight = new java.util.HashSet<>();
    /**
     * Players who currently hold the insomnia slowness and wither effects. The effects are removed
     * only for players in this set, so effects from other sources are not touched when no insomnia
     * penalty was given.
     */
    private static final java.util.Set<java.util.UUID> insomniaApplied = new java.util.HashSet<>();
    /**
     * Seconds spent unprotected in a cold biome under hypothermia. Damage starts once this reaches
     * 5, and the entry is removed when the player leaves the cold or wears full leather.
     */
    private static final java.util.Map<java.util.UUID, Integer> hypothermiaTicks = new java.util.HashMap<>();
    /**
     * Count of cold seconds after the fifth, used to deal hypothermia damage on every second count
     * only.
     */
    private static final java.util.Map<java.util.UUID, Integer> hypothermiaAcc = new java.util.HashMap<>();
    /**
     * Seconds spent in heat under heatstroke. Burning starts at 5 seconds, or at once when lava is
     * near, and the entry is removed once the player is out of the heat.
     */
    private static final java.util.Map<java.util.UUID, Integer> heatstrokeTicks = new java.util.HashMap<>();
    /**
     * One queued brittle_bones reflection: the attacking player and the damage to deal back to
     * that player.
     */
    private record BrittleReflect(ServerPlayer attacker, float amount) {}
    /**
     * Reflected damage recorded inside ALLOW_DAMAGE and dealt in the next run of the main tick
     * handler. Dealing it later means the attacker is not hurt while the target's damage event is
     * still running.
     */
    private static final java.util.List<BrittleReflect> PENDING_BRITTLE_REFLECTS = new java.util.ArrayList<>();
    /**
     * Players whose pain_lover hit is being re-dealt. It makes the nested hurt call from
     * redealHurt pass through without being reduced a second time.
     */
    private static final java.util.Set<java.util.UUID> PAIN_PROCESSING = new java.util.HashSet<>();
    /**
     * Damage type of the last hit seen by pain_lover per player. The type is compared by reference
     * to decide whether the next hit continues the same chain.
     */
    private static final java.util.Map<java.util.UUID, net.minecraft.world.damagesource.DamageType> painLastType = new java.util.HashMap<>();
    /**
     * Length of the current chain of same-type hits under pain_lover. A hit of a new type starts
     * the chain again at 0.
     */
    private static final java.util.Map<java.util.UUID, Integer> painCount = new java.util.HashMap<>();
    /**
     * Mobs that have already had the camouflage invisibility. Set.add returns false for a known
     * UUID, so each mob is made invisible only on its first load while the rule is active.
     */
    private static final java.util.Set<java.util.UUID> camoSeen = new java.util.HashSet<>();
    /**
     * Item entities already counted for the fool barter gift, so one drop gives at most one 15%
     * roll, although it stays in range for several once-a-second checks.
     */
    private static final java.util.Set<java.util.UUID> processedBarterDrops = new java.util.HashSet<>();
    /**
     * UUIDs of mobs made by cloneMobWithNbt for the white and red moon rules. A clone fires
     * ENTITY_LOAD and may die later, and this set keeps it from being cloned again, which would
     * otherwise repeat endlessly.
     */
    private static final java.util.Set<java.util.UUID> moonClones = new java.util.HashSet<>();
    /**
     * Seconds spent below y 0 under dust_lung. Endless poison starts when the count reaches
     * exactly 60.
     */
    private static final java.util.Map<java.util.UUID, Integer> dustLungTicks = new java.util.HashMap<>();
    /**
     * Seconds spent above y 128 under altitude_edema. Endless poison starts when the count reaches
     * exactly 60.
     */
    private static final java.util.Map<java.util.UUID, Integer> altitudeTicks = new java.util.HashMap<>();
    /**
     * Whether the player was under water at the previous per-second check under decompression,
     * used to catch the check in which the player surfaces.
     */
    private static final java.util.Map<java.util.UUID, Boolean> decompressionUnderwater = new java.util.HashMap<>();
    /**
     * Seconds of the current dive under decompression. It is read and removed when the player
     * surfaces.
     */
    private static final java.util.Map<java.util.UUID, Integer> decompressionTicks = new java.util.HashMap<>();
    /**
     * Previous-tick on-ground flag used by zero_gravity to spot the tick the player leaves the
     * ground.
     */
    private static final java.util.Map<java.util.UUID, Boolean> zeroGWasGround = new java.util.HashMap<>();
    /**
     * Game time of the last counted zero_gravity jump. A second jump within 30 ticks of it
     * triggers levitation.
     */
    private static final java.util.Map<java.util.UUID, Long> zeroGLastJump = new java.util.HashMap<>();
    /**
     * Server tick before which the midnight bell may not ring again. Each ring stores now + 24000,
     * one in-game day of ticks.
     */
    private static long midnightBellNextTick = 0L;
    /**
     * Player hit by the last midnight bell. That player is skipped on the next ring when someone
     * else is online.
     */
    private static java.util.UUID midnightBellLastVictim = null;
    /**
     * Whether the start freeze was active on the previous PLAYING tick. The first tick on which it
     * is found false while this is true runs the unfreeze step exactly once.
     */
    private static boolean FREEZE_WAS_ACTIVE = false;

    /**
     * UUID of the last player who used a block while holding a wither skeleton skull. The WITHER
     * goal check gives its bonus to this player.
     */
    private static java.util.UUID lastSkullPlacer = null;

    /**
     * Archers whose boosted hit is being re-dealt. It lets the nested hurt call from redealHurt
     * pass through the archer handler without being multiplied again.
     */
    private static final Set<java.util.UUID> ARCHER_DAMAGE_BOOSTING = new java.util.HashSet<>();

    /**
     * Players whose reduced_defense hit is being re-dealt. It lets the nested hurt call pass
     * through without a second multiplier.
     */
    private static final Set<java.util.UUID> DEFENSE_PENALIZING = new java.util.HashSet<>();

    /**
     * String UUID of the entity most recently given a re-dealt hit through redealHurt, kept per
     * thread. It is public for code outside this class to read, and nothing here clears it.
     */
    public static final ThreadLocal<String> REDEALT_TARGET = new ThreadLocal<>();

    /**
     * Deals a replacement hit after an ALLOW_DAMAGE handler cancels the first one. The target's
     * hurt cooldown is cleared through McCompat before hurt is called. The new hurt call runs
     * every ALLOW_DAMAGE handler again, which is why each caller wraps this call in its own
     * re-entry guard set.
     */
    static void redealHurt(LivingEntity target, DamageSource source, float amount) {
        REDEALT_TARGET.set(target.getStringUUID());
        McCompat.clearHurtCooldown(target);
        target.hurt(source, amount);
    }

    /**
     * Random source for the iron_ore_risk roll of 0 to 99 made once per broken ore block.
     */
    private static final java.util.Random ORE_RANDOM = new java.util.Random();
    /**
     * One broken iron ore block waiting for its drops to appear: the level, the position and the
     * player who broke it.
     */
    private record OreRoll(ServerLevel level, BlockPos pos, java.util.UUID playerId) {}
    /**
     * Ore rolls queued by the block-break handler. The main tick handler copies and clears the
     * list, then passes the copy to processIronOreRolls.
     */
    private static final java.util.List<OreRoll> PENDING_ORE_ROLLS = new java.util.ArrayList<>();

    /**
     * Full namespaced item ids that stay edible under hypoglycemia. Any other item with a food
     * component is refused by the item-use handler.
     */
    private static final Set<String> HYPOGLYCEMIA_ALLOWED_FOOD = Set.of(
            "minecraft:pumpkin_pie", "minecraft:cookie", "minecraft:cake",
            "minecraft:baked_potato", "minecraft:bread", "minecraft:apple",
            "minecraft:sweet_berries", "minecraft:glow_berries");

    /**
     * Exact match of a full namespaced id such as minecraft:bread against the allowed list. A bare
     * name without the minecraft: prefix does not match.
     */
    public static boolean isHypoglycemiaAllowedFood(String itemId) {
        return HYPOGLYCEMIA_ALLOWED_FOOD.contains(itemId);
    }

    /**
     * Registers every handler. SmuggleManager and CivilizationManager register their own events
     * first. Fabric keeps every registration, so calling this twice would make each handler run
     * twice per event.
     */
    public static void register() {

        com.dorvobex.smuggle.SmuggleManager.getInstance().registerEvents();

        com.dorvobex.civilization.CivilizationManager.getInstance().registerEvents();

        // After a server player breaks a block, the block id is reported to TaskManager. While
        // PLAYING, iron or deepslate iron ore broken by a player with iron_ore_risk also queues an
        // OreRoll.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (!(player instanceof ServerPlayer sp) || world.isClientSide()) return;
            String blockId = BuiltInRegistries.BLOCK.getKey(state.getBlock()).toString();
            TaskManager.getInstance().onBlockMined(sp, blockId);
            // 矿脉风险：铁矿清空/翻倍，延迟到 tick 统一处理（此刻掉落物尚未生成）
            if (GameStateManager.getInstance().getCurrentPhase() == GameStateManager.GamePhase.PLAYING
                    && (blockId.equals("minecraft:iron_ore") || blockId.equals("minecraft:deepslate_iron_ore"))) {
                Set<String> minedChallenges = ChallengeManager.getInstance().getPlayerChallenges(sp.getUUID());
                if (minedChallenges.contains("iron_ore_risk")) {
                    // pos.immutable() is stored so the queued position cannot change after this
                    // event returns, even if the event was given a mutable position.
                    PENDING_ORE_ROLLS.add(new OreRoll((ServerLevel) world, pos.immutable(), sp.getUUID()));
                }
            }
        });

        // On join in lobby mode, an addon provider is told first, then the player is routed by
        // phase. LOBBY and FINISHED queue a lobby move. PLAYING queues a return to the playing
        // spawn when player state exists, or a spectator join otherwise. The moves run in the tick
        // handler, not inside the join event.
        ServerPlayConnectionEvents.JOIN.register((handler, sender, server) -> {
            if (!LobbyMode.isActive()) return;
            ServerPlayer player = handler.getPlayer();
            GameStateManager gsm = GameStateManager.getInstance();
            ScPlayStyleProvider addonJoin = gsm.getAddonProvider();
            if (addonJoin != null) addonJoin.onPlayerJoin(player);
            if (gsm.getCurrentPhase() == GameStateManager.GamePhase.LOBBY) {
                PENDING_LOBBY_TELEPORT.add(player);
            } else if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING) {
                if (gsm.hasPlayerState(player.getUUID())) {

                    PENDING_PLAYING_RESPAWN.add(player);
                    // In stowaway mode a returning player also gets the smuggle state from
                    // SmuggleManager at once.
                    if (gsm.isStowaway()) {
                        com.dorvobex.smuggle.SmuggleManager.getInstance().sendSync(player);
                    }
                } else {

                    PENDING_SPECTATOR_JOIN.add(player);
                }
            } else if (gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED) {
                PENDING_LOBBY_TELEPORT.add(player);
            }
        });

        // Handles every respawn in lobby mode. Kept books are returned and the smuggle kit is
        // given before routing. alive is true when the old player object did not die, such as a
        // return from the End.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (!LobbyMode.isActive()) return;
            GameStateManager gsm = GameStateManager.getInstance();

            gsm.returnKeptBooksOnRespawn(newPlayer, alive);

            com.dorvobex.smuggle.SmuggleManager.getInstance().grantKitIfMissing(newPlayer);
            // The player did not die: LOBBY and FINISHED queue a lobby move; any other phase
            // queues a return to the playing spawn or, without player state, a spectator join.
            if (alive) {

                if (gsm.getCurrentPhase() == GameStateManager.GamePhase.LOBBY) {
                    PENDING_LOBBY_TELEPORT.add(newPlayer);
                } else if (gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED) {
                    PENDING_LOBBY_TELEPORT.add(newPlayer);
                } else if (gsm.hasPlayerState(newPlayer.getUUID())) {

                    PENDING_PLAYING_RESPAWN.add(newPlayer);
                } else {

                    PENDING_SPECTATOR_JOIN.add(newPlayer);
                }
            } else {
                if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING) {
                    if (gsm.isGodsLies() && gsm.isEliminated(newPlayer.getUUID())) {
                        newPlayer.setGameMode(GameType.SPECTATOR);
                        PENDING_PLAYING_RESPAWN.add(newPlayer);
                        newPlayer.sendSystemMessage(Component.translatable("survival-contract.msg.eliminated_respawn_spectator"));
                    } else {
                        newPlayer.setGameMode(GameType.SURVIVAL);
                        PENDING_PLAYING_RESPAWN.add(newPlayer);
                        newPlayer.sendSystemMessage(Component.translatable("survival-contract.msg.death_respawn_survival"));
                    }
                } else {
                    PENDING_LOBBY_TELEPORT.add(newPlayer);
                }
            }
        });

        // Second ENDER_END win path. After the dragon has died, a living player who moves from the
        // arena End to the arena overworld gets the final-goal bonus and the game ends with
        // ENDER_END.
        ServerPlayerEvents.AFTER_RESPAWN.register((oldPlayer, newPlayer, alive) -> {
            if (!alive) return;
            GameStateManager gsm = GameStateManager.getInstance();
            if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
            if (!gsm.isEnderDragonKilled()) return;
            if (gsm.getCurrentFinalGoal() != GameStateManager.FinalGoal.ENDER_END) return;
            if (oldPlayer.level().dimension() != ArenaWorldManager.ARENA_END) return;
            if (newPlayer.level().dimension() != ArenaWorldManager.ARENA) return;
            awardFinalGoalBonus(newPlayer.level().getServer(), newPlayer);
            gsm.endGame(GameStateManager.FinalGoal.ENDER_END);
        });

        // Runs for every living entity death. A dead player's challenge books are removed in every
        // phase; the rest runs only while PLAYING.
        ServerLivingEntityEvents.AFTER_DEATH.register((entity, source) -> {

            if (entity instanceof ServerPlayer deadPlayer) {
                net.minecraft.world.entity.player.Inventory inv = deadPlayer.getInventory();
                for (int i = 0; i < inv.getContainerSize(); i++) {
                    if (isChallengeBook(inv.getItem(i))) inv.setItem(i, ItemStack.EMPTY);
                }
                // Also discards challenge book item entities within 4 blocks of the body that are
                // at most 4 ticks old, which covers books already dropped as items.
                for (ItemEntity ie : ((ServerLevel) entity.level()).getEntitiesOfClass(ItemEntity.class,
                        deadPlayer.getBoundingBox().inflate(4),
                        e -> e.isAlive() && e.getAge() <= 4 && isChallengeBook(e.getItem()))) {
                    ie.discard();
                }
            }
            GameStateManager gsm = GameStateManager.getInstance();
            if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;

            // A dragon death is announced to players in the dragon's level. The game ends only
            // when the final goal is ENDER_DRAGON.
            if (entity instanceof EnderDragon) {
                DorvoBex.LOGGER.info("Ender Dragon killed!");

                ((ServerLevel) entity.level()).players().forEach(p ->
                        p.sendSystemMessage(Component.translatable("survival-contract.msg.ender_dragon_defeated")));

                if (gsm.getCurrentFinalGoal() == GameStateManager.FinalGoal.ENDER_DRAGON) {
                    var server = entity.level().getServer();
                    net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
                    // The bonus goes to the killer only when it is a player. With a null winner
                    // awardFinalGoalBonus gives nothing, but endGame still runs.
                    awardFinalGoalBonus(server, sourceEntity instanceof ServerPlayer sp ? sp : null);
                    gsm.endGame(GameStateManager.FinalGoal.ENDER_DRAGON);
                }
            }

            // Kills made by a player are reported to TaskManager with the victim's entity type id.
            if (entity instanceof LivingEntity) {
                net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
                if (sourceEntity instanceof ServerPlayer player) {
                    String entityId = BuiltInRegistries.ENTITY_TYPE.getKey(entity.getType()).toString();
                    TaskManager.getInstance().onMobKilled(player, entityId);
                }
            }

            if (entity instanceof ServerPlayer dead) {

                // The flat death penalty from GameStateManager is charged first, with a message
                // and a score broadcast. A penalty of 0 or less is skipped.
                int dp = GameStateManager.getInstance().getDeathPenalty();
                if (dp > 0) {
                    GameStateManager.getInstance().deductScore(dead.getUUID(), dp);
                    dead.sendSystemMessage(Component.translatable("survival-contract.msg.death_penalty", dp));
                    NetworkRegistry.broadcastScores(dead.level().getServer());
                }

                // resolveDeathRule returns the first challenge the death breaks, or null. The
                // switch gives a text for the environment rules and a killer-name text for the mob
                // rules.
                String deathRule = resolveDeathRule(dead, source);
                if (deathRule != null) {
                    String deathMessage = switch (deathRule) {
                        case "no_drowning" -> "你被淹死了！";
                        case "no_fall_damage" -> "你摔死了！";
                        case "no_lava_damage" -> "你被岩浆烧死了！";
                        case "no_fire_damage" -> "你被火烧死了！";
                        case "no_cactus" -> "你被仙人掌扎死了！";
                        default -> {
                            var e = source.getEntity();
                            yield "被 " + (e != null ? e.getName().getString() : "未知生物") + " 杀死了！";
                        }
                    };
                    deductAndWarn(dead, deathRule, deathMessage);
                }

                net.minecraft.world.entity.Entity hunterEntity = source.getEntity();
                // The killer counts as a hunter only when it is another player, so a death caused
                // by the player's own damage is not scored.
                ServerPlayer hunter = (hunterEntity instanceof ServerPlayer h && h != dead) ? h : null;
                // Hunter scoring needs team mode with both rule_hunter_game and rule_pvp active. A
                // RED or BLUE killer of a player from another team moves 2 points from the victim
                // to the killer. Killing a teammate costs every member of the killer's team 2
                // points. Killers outside RED and BLUE score nothing.
                if (gsm.isTeamMode() && hunter != null
                        && gsm.isRuleActive("rule_hunter_game")
                        && gsm.isRuleActive("rule_pvp")) {
                    com.dorvobex.game.GameStateManager.Team killerTeam = gsm.getPlayerTeam(hunter.getUUID());
                    if (killerTeam == com.dorvobex.game.GameStateManager.Team.RED
                            || killerTeam == com.dorvobex.game.GameStateManager.Team.BLUE) {
                        com.dorvobex.game.GameStateManager.Team victimTeam = gsm.getPlayerTeam(dead.getUUID());
                        if (killerTeam != victimTeam) {
                            gsm.deductScore(dead.getUUID(), 2);
                            gsm.addScore(hunter.getUUID(), 2);
                            for (ServerPlayer p : dead.level().getServer().getPlayerList().getPlayers()) {
                                p.sendSystemMessage(Component.translatable("survival-contract.msg.hunter_kill", hunter.getName().getString(), dead.getName().getString()));
                            }
                        } else {
                            for (java.util.UUID mid : gsm.getTeamMembers(killerTeam)) {
                                gsm.deductScore(mid, 2);
                            }
                            for (ServerPlayer p : dead.level().getServer().getPlayerList().getPlayers()) {
                                p.sendSystemMessage(Component.translatable("survival-contract.msg.hunter_friendly", hunter.getName().getString()));
                            }
                        }
                    }
                }
            }

            // A player who kills an iron golem while holding no_kill_iron_golem is charged through
            // deductAndWarn.
            if (entity instanceof net.minecraft.world.entity.animal.golem.IronGolem) {
                net.minecraft.world.entity.Entity ironGolemSource = source.getEntity();
                if (ironGolemSource instanceof ServerPlayer killer) {
                    Set<String> killerChallenges = ChallengeManager.getInstance().getPlayerChallenges(killer.getUUID());
                    if (killerChallenges.contains("no_kill_iron_golem")) {
                        deductAndWarn(killer, "no_kill_iron_golem", "不能击杀铁傀儡！");
                    }
                }
            }

            // White moon: a Monster dying at night while PLAYING is replaced by a clone at full
            // health. Clones and random-event entities are skipped. The clone's UUID goes into
            // moonClones before it is spawned, so its own later death makes no further clone.
            if (entity instanceof net.minecraft.world.entity.monster.Monster dying
                    && gsm.isRuleActive("white_moon")
                    && !moonClones.contains(entity.getUUID())
                    && !RandomEventManager.getInstance().isEventEntity(entity.getUUID())
                    && isNightNow(entity.level())) {
                net.minecraft.world.entity.Mob clone = cloneMobWithNbt(dying);
                if (clone != null) {
                    moonClones.add(clone.getUUID());
                    ((ServerLevel) entity.level()).addFreshEntity(clone);
                }
            }
        });

        // Checks every tick while PLAYING with the WITHER goal. The first unseen wither found ends
        // the game, and the return stops the scan of the other levels after endGame has run.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
            GameStateManager gsm = GameStateManager.getInstance();
            if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
            if (gsm.getCurrentFinalGoal() != GameStateManager.FinalGoal.WITHER) return;

            for (ServerLevel level : server.getAllLevels()) {
                // The box covers the whole world: x and z -30,000,000..30,000,000, y -64..320. Each
                // wither is handled once through seenWithers.
                for (WitherBoss wither : level.getEntitiesOfClass(WitherBoss.class,
                        new net.minecraft.world.phys.AABB(
                                new net.minecraft.world.phys.Vec3(-30_000_000, -64, -30_000_000),
                                new net.minecraft.world.phys.Vec3(30_000_000, 320, 30_000_000)))) {
                    java.util.UUID id = wither.getUUID();
                    if (!seenWithers.contains(id)) {
                        seenWithers.add(id);

                        DorvoBex.LOGGER.info("Wither Boss summoned! WIN CONDITION MET.");

                        level.players().forEach(p ->
                                p.sendSystemMessage(Component.translatable("survival-contract.msg.wither_summoned")));

                        // The bonus goes to the last player who placed a wither skeleton skull;
                        // awardFinalGoalBonus does nothing when that player is null or offline.
                        awardFinalGoalBonus(server, server.getPlayerList().getPlayer(lastSkullPlacer));
                        gsm.endGame(GameStateManager.FinalGoal.WITHER);
                        // Returning here means at most one wither is handled per tick.
                        return;
                    }
                }
            }
            } catch (Throwable t) { logTickError("wither-check", t); }
        });

        // When a hostile or neutral mob loads into an arena level while PLAYING, camouflage gives
        // it 600 ticks (30 seconds) of invisibility on its first load only. At night, red moon
        // clones each hostile mob once.
        ServerEntityEvents.ENTITY_LOAD.register((entity, level) -> {
            GameStateManager gsm = GameStateManager.getInstance();
            if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
            if (!ArenaWorldManager.isArenaLevel(level.dimension())) return;
            if (!(entity instanceof Mob mob) || !mob.isAlive()) return;

            boolean hostile = isHostile(mob);
            if (!hostile && !isNeutralMob(mob)) return;

            if (gsm.isRuleActive("camouflage") && camoSeen.add(mob.getUUID())) {
                mob.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 600, 0));
            }
            if (hostile && gsm.isRuleActive("red_moon")
                    && isNightNow(level)
                    && !moonClones.contains(mob.getUUID())
                    && !RandomEventManager.getInstance().isEventEntity(mob.getUUID())) {
                // The clone also fires ENTITY_LOAD when it is added. Its UUID is stored in
                // moonClones before addFreshEntity, so that second event does not clone it again.
                net.minecraft.world.entity.Mob clone = cloneMobWithNbt(mob);
                if (clone != null) {
                    moonClones.add(clone.getUUID());
                    level.addFreshEntity(clone);
                }
            }
        });

        // ENDER_END goal: the first player found in the arena End gets the bonus and the game
        // ends. The return keeps a second player from being rewarded in the same tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
            GameStateManager gsm = GameStateManager.getInstance();
            if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
            if (gsm.getCurrentFinalGoal() != GameStateManager.FinalGoal.ENDER_END) return;

            for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                if (player.level().dimension() == ArenaWorldManager.ARENA_END) {
                    DorvoBex.LOGGER.info("Player {} entered The End! WIN CONDITION MET.",
                            player.getName().getString());
                    awardFinalGoalBonus(server, player);
                    gsm.endGame(GameStateManager.FinalGoal.ENDER_END);
                    return;
                }
            }
            } catch (Throwable t) { logTickError("ender-end-check", t); }
        });

        // Main tick handler, in a fixed order. Loading progress, ore rolls and brittle reflections
        // run in every phase. FINISHED then runs its countdown and returns early. Otherwise the
        // addon tick, per-player PLAYING rules, syncs, queued teleports, lobby upkeep and PLAYING
        // upkeep follow. Any exception escaping this body is logged under server-tick.
        ServerTickEvents.END_SERVER_TICK.register(server -> {
            try {
            GameStateManager gsm = GameStateManager.getInstance();

            LoadingProgressManager.getInstance().tick(server);

            if (!PENDING_ORE_ROLLS.isEmpty()) {
                // Each queue is copied and cleared before it is processed, so entries added while
                // it is being processed wait for the next tick instead of changing the list being
                // walked.
                java.util.List<OreRoll> rolls = new java.util.ArrayList<>(PENDING_ORE_ROLLS);
                PENDING_ORE_ROLLS.clear();
                processIronOreRolls(rolls);
            }

            if (!PENDING_BRITTLE_REFLECTS.isEmpty()) {
                java.util.ArrayList<BrittleReflect> reflects = new java.util.ArrayList<>(PENDING_BRITTLE_REFLECTS);
                PENDING_BRITTLE_REFLECTS.clear();
                for (BrittleReflect r : reflects) {
                    // A reflection is dealt only to a living attacker and only for a positive
                    // amount. It is generic damage, so no attacker is named on the hit.
                    if (r.attacker().isAlive() && r.amount() > 0) {
                        r.attacker().hurt(r.attacker().damageSources().generic(), r.amount());
                    }
                }
            }

            if (gsm.getCurrentPhase() == GameStateManager.GamePhase.FINISHED) {
                // First FINISHED tick: the addon end hook runs, boss bars are cleared, dead
                // players are respawned and living ones become spectators with a level-up sound.
                // The 100-tick (5 second) countdown starts and the end summary is sent.
                if (FINISHED_COUNTDOWN == -1) {

                    ScPlayStyleProvider addonEnding = gsm.getAddonProvider();
                    if (addonEnding != null) {
                        tickSafely("addon-end", () -> addonEnding.onGameEnd(server));
                    }

                    clearVanillaBossBars(server);

                    for (ServerPlayer p : new java.util.ArrayList<>(server.getPlayerList().getPlayers())) {
                        if (!p.isAlive()) {
                            server.getPlayerList().respawn(p, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                        } else {
                            p.setGameMode(GameType.SPECTATOR);
                            p.playSound(SoundEvents.PLAYER_LEVELUP, 1.0f, 1.0f);
                        }
                    }
                    FINISHED_COUNTDOWN = 100;
                    broadcastGameEnd(server, gsm);
                    return;
                }
                // The countdown lowers by one per tick, and nothing else runs in FINISHED. The
                // reset to lobby runs when it reaches 0.
                if (FINISHED_COUNTDOWN > 0) { FINISHED_COUNTDOWN--; return; }
                tickSafely("reset-to-lobby", () -> performResetForLobby(server, gsm));
                return;
            }
            // Every non-FINISHED tick sets the countdown back to -1, so the next game end starts
            // from the first-tick branch again.
            FINISHED_COUNTDOWN = -1;

            ScPlayStyleProvider addonTick = gsm.getAddonProvider();
            if (addonTick != null) tickSafely("addon-tick", () -> addonTick.onServerTick(server));

            if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING) {
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    // Challenge ids are read once per player and shared by the rules below and by
                    // tickSectionRules.
                    Set<String> challenges = ChallengeManager.getInstance().getPlayerChallenges(player.getUUID());

                    // neutral_hostile, every 40 ticks: neutral mobs within 24 blocks with no
                    // target are set on this player. With several players nearby, the player
                    // handled first in the tick takes the untargeted mobs.
                    if (GameStateManager.getInstance().isRuleActive("neutral_hostile")) {
                        if (server.getTickCount() % 40 == 0) {
                            List<Mob> nearby = player.level().getEntitiesOfClass(Mob.class,
                                    player.getBoundingBox().inflate(24),
                                    e -> e.isAlive() && isNeutralMob(e));
                            for (Mob e : nearby) {
                                if (e.getTarget() == null) e.setTarget(player);
                            }
                        }
                    }

                    // no_jump cancels any upward speed while the player is jumping; scouts are
                    // exempt. The penalty is charged only on ticks divisible by 20, so holding
                    // jump costs at most one violation per second.
                    if (challenges.contains("no_jump") && player.isJumping()
                            && ProfessionManager.getInstance().getPlayerProfession(player.getUUID()) != ProfessionManager.Profession.SCOUT) {
                        Vec3 v = player.getDeltaMovement();
                        player.setDeltaMovement(v.x, Math.min(v.y, 0), v.z);
                        if (server.getTickCount() % 20 == 0)
                            deductAndWarn(player, "no_jump", "不能跳跃！");
                    }

                    // Every 40 ticks the attack and armor modifiers are set from the challenge's
                    // custom percent, or removed when the challenge is absent. Example:
                    // reduced_attack at 30 gives -30, a modifier of -0.3 on the total, leaving 70%
                    // attack damage.
                    if (server.getTickCount() % 40 == 0) {
                        if (challenges.contains("reduced_attack")) {
                            applyAttrModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_REDUCE_ID, "sc_attack_reduce",
                                    -getCustomPct("reduced_attack"));
                        } else applyAttrModifier(player, Attributes.ATTACK_DAMAGE, ATTACK_REDUCE_ID, "sc_attack_reduce", 0);
                        if (challenges.contains("reduced_armor")) {
                            applyAttrModifier(player, Attributes.ARMOR, ARMOR_REDUCE_ID, "sc_armor_reduce",
                                    -getCustomPct("reduced_armor"));
                        } else applyAttrModifier(player, Attributes.ARMOR, ARMOR_REDUCE_ID, "sc_armor_reduce", 0);
                    }

                    // Once a second, banned items are taken from every inventory slot. The else-if
                    // chain gives each stack at most one matching rule. A profession immune to
                    // that rule keeps the stack, and the removed count goes into the warning.
                    if (server.getTickCount() % 20 == 0) {
                        boolean noDia = challenges.contains("no_diamond");
                        boolean noGold = challenges.contains("no_gold");
                        boolean noNeth = challenges.contains("no_netherite");
                        boolean noPot = challenges.contains("no_potions")
                                && ProfessionManager.getInstance().getPlayerProfession(player.getUUID()) != ProfessionManager.Profession.SCOUT;
                        boolean noLapis = challenges.contains("no_lapis");
                        if (noDia || noGold || noNeth || noPot || noLapis) {
                            net.minecraft.world.entity.player.Inventory inv = player.getInventory();
                            for (int slot = 0; slot < inv.getContainerSize(); slot++) {
                                ItemStack stack = inv.getItem(slot);
                                if (stack.isEmpty()) continue;
                                String matched = null;
                                if (noDia && (stack.is(Items.DIAMOND) || stack.is(Items.DIAMOND_ORE) || stack.is(Items.DEEPSLATE_DIAMOND_ORE)))
                                    matched = "no_diamond";
                                else if (noGold && (stack.is(Items.GOLD_INGOT) || stack.is(Items.RAW_GOLD)))
                                    matched = "no_gold";
                                else if (noNeth && (stack.is(Items.NETHERITE_INGOT) || stack.is(Items.NETHERITE_SCRAP) || stack.is(Items.ANCIENT_DEBRIS)))
                                    matched = "no_netherite";
                                else if (noPot && (stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION)))
                                    matched = "no_potions";
                                else if (noLapis && (stack.is(Items.LAPIS_LAZULI) || stack.is(Items.LAPIS_BLOCK)
                                        || stack.is(Items.LAPIS_ORE) || stack.is(Items.DEEPSLATE_LAPIS_ORE)))
                                    matched = "no_lapis";
                                if (matched != null
                                        && !ProfessionManager.getInstance().isImmuneToChallenge(player.getUUID(), matched)) {
                                    // Read the count first: removing the items empties this stack
                                    int removed = stack.getCount();
                                    inv.removeItem(slot, removed);
                                    deductAndWarn(player, matched,
                                            Component.translatable("survival-contract.warn.confiscated",
                                                    removed));
                                }
                            }
                        }
                    }

                    // Once a second, a no_boat player riding any boat is dismounted and charged.
                    if (server.getTickCount() % 20 == 0 && challenges.contains("no_boat")) {
                        if (player.getVehicle() instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat) {
                            player.stopRiding();
                            deductAndWarn(player, "no_boat", "不能乘坐任意船！已强制下船");
                        }
                    }

                    // Below y -64 a no_fall_in_void player gets full health, because setHealth
                    // clamps the value to the maximum. The player is then charged and teleported
                    // 10 blocks above the playing spawn in the current level. This is checked
                    // every tick while the player is that low.
                    if (player.getY() < -64 && challenges.contains("no_fall_in_void")) {
                        player.setHealth(Math.max(player.getMaxHealth(), 10));
                        deductAndWarn(player, "no_fall_in_void", "掉进虚空！已扣分并传送回出生点");
                        BlockPos spawn = gsm.getPlayingSpawn();
                        player.teleportTo(player.level(),
                                spawn.getX() + 0.5, spawn.getY() + 10, spawn.getZ() + 0.5,
                                java.util.Set.of(), player.getYRot(), player.getXRot(), false);
                    }

                    // A living jester loses every stack of the waxed oxidized cut copper stairs.
                    // If any was found, a TNT-style explosion of power 4 hits their position, and
                    // the jester is killed if still alive.
                    if (player.isAlive()
                            && ProfessionManager.getInstance().getPlayerProfession(player.getUUID()) == ProfessionManager.Profession.JESTER) {
                        net.minecraft.world.entity.player.Inventory inv = player.getInventory();
                        boolean cursed = false;
                        for (int i = 0; i < inv.getContainerSize(); i++) {
                            if (inv.getItem(i).is(Items.CUT_COPPER_STAIRS.waxed().oxidized())) {
                                inv.setItem(i, ItemStack.EMPTY);
                                cursed = true;
                            }
                        }
                        if (cursed) {
                            player.level().explode(null, player.getX(), player.getY(), player.getZ(),
                                    4.0F, Level.ExplosionInteraction.TNT);
                            if (player.isAlive()) player.kill(player.level());
                            player.sendSystemMessage(Component.translatable("survival-contract.msg.jester_cursed"));
                        }
                    }

                    // Per-tick and per-second status rules for this player run last, after the
                    // rules above.
                    tickSectionRules(server, player, challenges);
                }

                // World rules that run once a second while PLAYING.
                if (server.getTickCount() % 20 == 0) {

                    // eternal_night runs the time set midnight command on the arena overworld with
                    // all permissions and no output, each second.
                    if (gsm.isRuleActive("eternal_night")) {
                        ServerLevel arenaOw = ArenaWorldManager.getArenaOverworld(server);
                        if (arenaOw != null) {
                            net.minecraft.commands.CommandSourceStack src = server.createCommandSourceStack()
                                    .withSuppressedOutput()
                                    .withPermission(net.minecraft.server.permissions.PermissionSet.ALL_PERMISSIONS)
                                    .withLevel(arenaOw);
                            server.getCommands().performPrefixedCommand(src, "time set midnight");
                        }
                    }

                    // Golden moon gives resistance II, and red moon strength II, to each living
                    // non-event Monster in arena levels at night. The 60-tick effects are renewed
                    // every 20 ticks, so they stay on through the night and end within 3 seconds
                    // after it.
                    if (gsm.isRuleActive("golden_moon") || gsm.isRuleActive("red_moon")) {
                        boolean goldMoon = gsm.isRuleActive("golden_moon");
                        boolean redMoon = gsm.isRuleActive("red_moon");
                        for (ServerLevel lvl : server.getAllLevels()) {
                            if (!ArenaWorldManager.isArenaLevel(lvl.dimension()) || !isNightNow(lvl)) continue;
                            for (Entity e : lvl.getAllEntities()) {
                                if (e instanceof net.minecraft.world.entity.monster.Monster mob
                                        && mob.isAlive()
                                        && !RandomEventManager.getInstance().isEventEntity(mob.getUUID())) {
                                    if (goldMoon) mob.addEffect(new MobEffectInstance(
                                            MobEffects.RESISTANCE, 60, 1, false, true, true));
                                    if (redMoon) mob.addEffect(new MobEffectInstance(
                                            MobEffects.STRENGTH, 60, 1, false, true, true));
                                }
                            }
                        }
                    }

                    // The bell can ring while the arena time of day is in 18000 to 18098. Checks
                    // come every 20 ticks, so four or five land in that span, and
                    // midnightBellNextTick makes only the first ring. The last victim is skipped
                    // when others are online. The victim takes 10 sonic-boom damage, and everyone
                    // is told who was hit.
                    if (gsm.isRuleActive("midnight_bell")) {
                        ServerLevel arenaOw = ArenaWorldManager.getArenaOverworld(server);
                        if (arenaOw != null) {
                            long tod = arenaOw.getOverworldClockTime() % 24000L;
                            long now = server.getTickCount();
                            if (tod >= 18000 && tod < 18099 && now >= midnightBellNextTick) {
                                java.util.List<ServerPlayer> candidates = new java.util.ArrayList<>(server.getPlayerList().getPlayers());
                                if (midnightBellLastVictim != null && candidates.size() > 1) {
                                    candidates.removeIf(p -> p.getUUID().equals(midnightBellLastVictim));
                                }
                                if (!candidates.isEmpty()) {
                                    ServerPlayer victim = candidates.get(arenaOw.getRandom().nextInt(candidates.size()));
                                    midnightBellLastVictim = victim.getUUID();
                                    midnightBellNextTick = now + 24000L;
                                    victim.hurt(victim.damageSources().sonicBoom(null), 10.0F);
                                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                                        p.sendSystemMessage(Component.translatable("survival-contract.msg.midnight_bell",
                                                victim.getName().getString()));
                                    }
                                }
                            }
                        }
                    }

                    // For each jester, every diamond or emerald item entity within 4 blocks, at
                    // most 40 ticks old and thrown by that jester, is destroyed and paid out as
                    // gem loot. Each gem also has a 0.5% chance of adding the waxed oxidized cut
                    // copper stairs.
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        if (ProfessionManager.getInstance().getPlayerProfession(p.getUUID()) != ProfessionManager.Profession.JESTER) continue;
                        ServerLevel pLevel = p.level();
                        for (ItemEntity gem : pLevel.getEntitiesOfClass(ItemEntity.class,
                                p.getBoundingBox().inflate(4),
                                e -> e.isAlive() && e.getAge() <= 40
                                        && (e.getItem().is(Items.DIAMOND) || e.getItem().is(Items.EMERALD))
                                        && e.getOwner() != null && e.getOwner().getUUID().equals(p.getUUID()))) {
                            gem.discard();
                            grantFoolGemLoot(p);

                            if (p.getRandom().nextFloat() < 0.005F) {
                                ItemStack cursed = new ItemStack(Items.CUT_COPPER_STAIRS.waxed().oxidized());
                                if (!p.getInventory().add(cursed)) McCompat.drop(p, cursed, false);
                                p.sendSystemMessage(Component.translatable("survival-contract.msg.jester_extra_curse",
                                        cursed.getHoverName().getString()));
                            }
                        }
                    }

                    // For each fool, every item entity within 6 blocks and at most 60 ticks old
                    // that has a living piglin within 4 blocks is marked once in
                    // processedBarterDrops. Each marked drop has a 15% chance of a gift from
                    // randomTraderGift. The item's type is not checked.
                    for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                        if (ProfessionManager.getInstance().getPlayerProfession(p.getUUID()) != ProfessionManager.Profession.FOOL) continue;
                        ServerLevel pLevel = p.level();
                        for (ItemEntity drop : pLevel.getEntitiesOfClass(ItemEntity.class,
                                p.getBoundingBox().inflate(6),
                                e -> e.isAlive() && e.getAge() <= 60
                                        && !processedBarterDrops.contains(e.getUUID()))) {
                            java.util.List<Piglin> piglins = pLevel.getEntitiesOfClass(Piglin.class,
                                    drop.getBoundingBox().inflate(4), LivingEntity::isAlive);
                            if (piglins.isEmpty()) continue;
                            processedBarterDrops.add(drop.getUUID());
                            if (p.getRandom().nextFloat() < 0.15F) {
                                ItemStack gift = randomTraderGift(pLevel, p.getRandom());
                                if (!gift.isEmpty() && !gift.is(Items.AIR)) {
                                    if (!p.getInventory().add(gift)) McCompat.drop(p, gift, false);
                                    p.sendSystemMessage(Component.translatable("survival-contract.msg.fool_barter_gift",
                                            gift.getHoverName().getString()));
                                }
                            }
                        }
                    }
                }
            }

            // Scores go to all players every 40 ticks in any phase, skipped when nobody is online.
            if (++SCORE_SYNC_COUNTER >= 40) {
                SCORE_SYNC_COUNTER = 0;
                if (!server.getPlayerList().getPlayers().isEmpty()) {
                    NetworkRegistry.broadcastScores(server);
                }
            }

            // Challenge state goes to each player every 100 ticks while PLAYING. Outside PLAYING
            // the counter is held at 0.
            if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING && ++CHALLENGE_SYNC_COUNTER >= 100) {
                CHALLENGE_SYNC_COUNTER = 0;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    NetworkRegistry.sendSync(p);
                }
            } else if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) {
                CHALLENGE_SYNC_COUNTER = 0;
            }

            // Task progress goes to each player every 20 ticks while PLAYING. Outside PLAYING the
            // counter is held at 0.
            if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING && ++TASK_SYNC_COUNTER >= 20) {
                TASK_SYNC_COUNTER = 0;
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    NetworkRegistry.sendTaskUpdate(p);
                }
            } else if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) {
                TASK_SYNC_COUNTER = 0;
            }

            // Dead players in these queues are dropped. A later respawn queues the new player
            // object again through the respawn handler.
            if (!PENDING_LOBBY_TELEPORT.isEmpty()) {
                java.util.List<ServerPlayer> snap = new java.util.ArrayList<>(PENDING_LOBBY_TELEPORT);
                PENDING_LOBBY_TELEPORT.clear();
                for (ServerPlayer p : snap) {
                    if (p.isAlive()) tryTeleportToLobby(p);
                }
            }
            if (!PENDING_PLAYING_RESPAWN.isEmpty()) {
                java.util.List<ServerPlayer> snap = new java.util.ArrayList<>(PENDING_PLAYING_RESPAWN);
                PENDING_PLAYING_RESPAWN.clear();
                for (ServerPlayer p : snap) {
                    if (p.isAlive()) teleportToPlayingSpawn(p);
                }
            }
            // Spectator joins are drained with duplicates removed by UUID. Each player is looked
            // up again by UUID, and entries that are offline or dead are skipped.
            if (!PENDING_SPECTATOR_JOIN.isEmpty()) {
                java.util.List<ServerPlayer> snap = new java.util.ArrayList<>(PENDING_SPECTATOR_JOIN);
                PENDING_SPECTATOR_JOIN.clear();
                java.util.Set<java.util.UUID> seen = new java.util.HashSet<>();
                for (ServerPlayer p : snap) {
                    if (!seen.add(p.getUUID())) continue;
                    ServerPlayer cur = server.getPlayerList().getPlayer(p.getUUID());
                    if (cur == null || !cur.isAlive()) continue;
                    try {
                        teleportSpectatorToArena(server, cur);
                    } catch (Exception e) {

                        // If the failure comes after the player was added to MID_GAME_SPECTATORS,
                        // the PLAYING spectator loop below tries the teleport again later.
                        DorvoBex.LOGGER.error("Mid-game spectator join failed for {} (will self-heal)", cur.getName().getString(), e);
                    }
                }
            }

            // Lobby upkeep in lobby mode. Players who fall below y -64 in a lobby level separate
            // from the overworld are sent back. Buffs are renewed every tick, book holders get a
            // sync every 40 ticks, and dropped books are returned every 10 ticks.
            if (LobbyMode.isActive() && gsm.getCurrentPhase() == GameStateManager.GamePhase.LOBBY) {
                ServerLevel lobbyLevel = LobbyManager.getInstance().getLobbyLevel();
                boolean customLobby = lobbyLevel != null && lobbyLevel != server.overworld();
                if (customLobby) {
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        if (player.level() == lobbyLevel && player.getY() < -64D) {
                            LobbyManager.getInstance().teleportToLobby(player);
                            player.sendSystemMessage(Component.translatable("survival-contract.msg.lobby_void_return"));
                        }
                    }
                }

                boolean syncThisTick = (++LOBBY_SYNC_COUNTER >= 40);
                if (syncThisTick) LOBBY_SYNC_COUNTER = 0;
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    applyLobbyBuffs(player);
                    if (syncThisTick && hasChallengeBook(player)) NetworkRegistry.sendSync(player);
                }
                if (server.getTickCount() % 10 == 0) returnDroppedChallengeBooks(server);
            }

            // Upkeep that runs each tick while PLAYING, after the queued teleports.
            if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING) {
                tickSafely("pending-titles", () -> LobbyManager.getInstance().tickPendingTitles(server));

                // Keeps mid-game spectators in line. Eliminated gods-lies players are skipped.
                // Players who gained player state leave the tracked set, and tracked players stay
                // in spectator mode.
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    if (gsm.isGodsLies() && gsm.isEliminated(player.getUUID())) continue;
                    boolean tracked = MID_GAME_SPECTATORS.contains(player.getUUID());

                    if (gsm.hasPlayerState(player.getUUID())) {
                        if (tracked) MID_GAME_SPECTATORS.remove(player.getUUID());
                        continue;
                    }
                    if (tracked) {

                        ServerLevel arena = ArenaWorldManager.getArenaOverworld(server);
                        // Outside addon mode, a tracked spectator found away from the arena
                        // overworld is teleported back at most once per 40-tick cooldown.
                        // Spectator mode is then enforced on the next tick.
                        if (!gsm.isAddon() && arena != null && player.level() != arena
                                && server.getTickCount() >= SPECTATOR_REJOIN_COOLDOWN.getOrDefault(player.getUUID(), 0L)) {
                            SPECTATOR_REJOIN_COOLDOWN.put(player.getUUID(), (long) server.getTickCount() + 40L);
                            try {
                                teleportSpectatorToArena(server, player);
                            } catch (Exception e) {
                                DorvoBex.LOGGER.error("Spectator self-heal teleport failed for {}", player.getName().getString(), e);
                            }
                            continue;
                        }
                        if (!player.isSpectator()) {
                            player.setGameMode(GameType.SPECTATOR);
                            player.sendSystemMessage(Component.translatable("survival-contract.msg.spectator_locked"));
                        }
                    }
                }

                // Before the game start tick, play is frozen. On each whole second left, a
                // countdown title and bell are shown: 60 ticks left shows 3 at pitch 0.8, 40 shows
                // 2 at 1.0, and 20 or any other count uses 1.25. Every tick, players get hidden
                // invisibility and slowness VII and lose all speed.
                boolean frozen = server.getTickCount() < gsm.getGameStartTime();
                if (frozen) {

                    long remainFreeze = gsm.getGameStartTime() - server.getTickCount();
                    if (remainFreeze % 20 == 0) {
                        int count = (int) (remainFreeze / 20);
                        float pitch = switch (count) {
                            case 3 -> 0.8f;
                            case 2 -> 1.0f;
                            default -> 1.25f;
                        };
                        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(2, 15, 2));
                            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                                    Component.literal("§e§l" + count)));
                            p.connection.send(new net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket(
                                    Component.translatable("survival-contract.msg.freeze_subtitle")));
                            playSoundDirect(p, SoundEvents.BELL_BLOCK, 1.0f, pitch);
                        }
                    }
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        player.addEffect(new MobEffectInstance(MobEffects.INVISIBILITY, 60, 0, true, false, false));
                        player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 6, true, false, false));
                        player.setDeltaMovement(0, 0, 0);
                    }
                } else if (FREEZE_WAS_ACTIVE) {

                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        player.removeEffect(MobEffects.INVISIBILITY);
                        player.removeEffect(MobEffects.SLOWNESS);
                        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(2, 30, 10));
                        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(
                                Component.translatable("survival-contract.msg.freeze_start")));
                        playSoundDirect(player, SoundEvents.PLAYER_LEVELUP, 1.0f, 1.0f);
                        NetworkRegistry.sendSync(player);
                    }
                }
                FREEZE_WAS_ACTIVE = frozen;

                // Profession perks are ticked for every player. rule_night_vision adds endless
                // night vision only when the player has none, so an existing one is not replaced
                // each tick.
                boolean nightVision = gsm.isRuleActive("rule_night_vision");
                for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                    tickSafely("profession-perks", () -> ProfessionManager.getInstance().tickPerks(player, server.getTickCount()));
                    if (nightVision && !player.hasEffect(MobEffects.NIGHT_VISION)) {
                        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, -1, 0, true, false, false));
                    }
                }
                tickSafely("random-events", () -> RandomEventManager.getInstance().tick(server));
                tickSafely("tasks", () -> TaskManager.getInstance().tick(server));

                tickSafely("smuggle", () -> SmuggleManager.getInstance().tick(server));

                tickSafely("civilization", () -> CivilizationManager.getInstance().tick(server));

                // Every 40 ticks, any player outside the arena levels is sent back through
                // teleportToPlayingSpawn.
                if (server.getTickCount() % 40 == 0) {
                    for (ServerPlayer player : server.getPlayerList().getPlayers()) {
                        if (!ArenaWorldManager.isArenaLevel(player.level().dimension())) {
                            teleportToPlayingSpawn(player);
                        }
                    }
                }

                long remaining = gsm.getRemainingTimeTicks();
                // True only when exactly 0 ticks remain in a game still PLAYING (a points win
                // earlier in this tick has already ended it).
                if (remaining >= 0 && remaining <= 0 && gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING) {
                    // Stowaway, civilization and addon games end on time-out with the highest
                    // score winning. Other modes are marked as ended by time-out and every score
                    // is reset to zero. Both paths pass WITHER to endGame.
                    if (gsm.isStowaway() || gsm.isCivilization() || gsm.isAddon()) {

                        DorvoBex.LOGGER.info("{}: game time expired, highest score wins.",
                                gsm.isStowaway() ? "Smuggle" : gsm.isCivilization() ? "Civilization" : "Addon");
                        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                            p.sendSystemMessage(Component.translatable("survival-contract.msg.time_up_highest_wins"));
                        }
                        NetworkRegistry.broadcastScores(server);
                        gsm.endGame(GameStateManager.FinalGoal.WITHER);
                    } else {

                        DorvoBex.LOGGER.info("Game time expired, no winner! Resetting all scores to zero.");
                        gsm.setEndedByTimeout(true);
                        gsm.resetScores();
                        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                            p.sendSystemMessage(Component.translatable("survival-contract.msg.time_up_no_winner"));
                        }
                        NetworkRegistry.broadcastScores(server);
                        gsm.endGame(GameStateManager.FinalGoal.WITHER);
                    }
                }
            }
            } catch (Throwable t) { logTickError("server-tick", t); }
        });

        // Using a challenge book sends the player a full sync. PASS lets the normal item use go
        // on.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                if (isChallengeBook(player.getItemInHand(hand))) {
                    NetworkRegistry.sendSync(serverPlayer);
                }
            }
            return InteractionResult.PASS;
        });

        // Attacks by server players. In a civilization game, float stands and stands handled by
        // onHqStandAttacked return SUCCESS. The rest needs PLAYING for friendly_counter_attack.
        AttackEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                GameStateManager gsm = GameStateManager.getInstance();

                if (gsm.isCivilization() && gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING
                        && entity instanceof ArmorStand stand) {

                    if (com.dorvobex.civilization.CivilizationManager.getInstance().isFloatStand(stand)) {
                        return InteractionResult.SUCCESS;
                    }

                    if (com.dorvobex.civilization.CivilizationManager.getInstance().onHqStandAttacked(serverPlayer, stand)) {
                        return InteractionResult.SUCCESS;
                    }
                }

                if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return InteractionResult.PASS;
                Set<String> challenges = ChallengeManager.getInstance().getPlayerChallenges(player.getUUID());
                if (challenges.contains("friendly_counter_attack")) {
                    // Hitting a non-hostile entity that is not a boat or minecart deals it 1 extra
                    // player-attack damage and 1 generic damage to the attacker. PASS lets the
                    // normal attack go on too.
                    if (isCounterAttackable(entity)) {
                        entity.hurt(entity.damageSources().playerAttack(serverPlayer), 1.0f);
                        serverPlayer.hurt(serverPlayer.damageSources().generic(), 1.0f);
                    }
                }
            }
            return InteractionResult.PASS;
        });

        // Block use while PLAYING. In stowaway mode a bag key returns SUCCESS before any other
        // check, then challenge restrictions, musician and drum play, civilization rules and skull
        // tracking follow in that order.
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (player instanceof ServerPlayer serverPlayer) {
                GameStateManager gsm = GameStateManager.getInstance();

                if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return InteractionResult.PASS;

                if (gsm.isStowaway()
                        && com.dorvobex.smuggle.SmuggleManager.isBagKeyItem(serverPlayer.getItemInHand(hand))) {
                    return InteractionResult.SUCCESS;
                }
                ChallengeManager cm = ChallengeManager.getInstance();
                String blockId = BuiltInRegistries.BLOCK.getKey(world.getBlockState(hitResult.getBlockPos()).getBlock()).toString();
                Set<String> challenges = cm.getPlayerChallenges(player.getUUID());

                // Enchanting tables and anvils are blocked only when the profession is not immune
                // to the rule. Each blocked use is charged through deductAndWarn and returns FAIL.
                if (challenges.contains("no_enchanting") && blockId.equals("minecraft:enchanting_table")) {
                    if (!ProfessionManager.getInstance().isImmuneToChallenge(player.getUUID(), "no_enchanting")) {
                        deductAndWarn(serverPlayer, "no_enchanting", "不能使用附魔台！");
                        return InteractionResult.FAIL;
                    }
                }
                if (challenges.contains("no_anvil") && blockId.equals("minecraft:anvil")) {
                    if (!ProfessionManager.getInstance().isImmuneToChallenge(player.getUUID(), "no_anvil")) {
                        deductAndWarn(serverPlayer, "no_anvil", "不能使用铁砧！");
                        return InteractionResult.FAIL;
                    }
                }
                // Chests, barrels and trapped chests share no_chest. Furnace, blast furnace and
                // smoker share no_furnace. These rules, brewing stand and no_beacon return FAIL
                // without a profession check here; deductAndWarn itself skips the charge for an
                // immune player.
                if (challenges.contains("no_chest") && (blockId.equals("minecraft:chest")
                        || blockId.equals("minecraft:barrel") || blockId.equals("minecraft:trapped_chest"))) {
                    deductAndWarn(serverPlayer, "no_chest", "不能使用箱子！");
                    return InteractionResult.FAIL;
                }
                if (challenges.contains("no_furnace") && (blockId.equals("minecraft:furnace")
                        || blockId.equals("minecraft:blast_furnace") || blockId.equals("minecraft:smoker"))) {
                    deductAndWarn(serverPlayer, "no_furnace", "不能使用熔炉！");
                    return InteractionResult.FAIL;
                }
                if (challenges.contains("no_brewing_stand") && blockId.equals("minecraft:brewing_stand")) {
                    deductAndWarn(serverPlayer, "no_brewing_stand", "不能使用酿造台！");
                    return InteractionResult.FAIL;
                }
                // The no_beacon rule blocks the respawn anchor block.
                if (challenges.contains("no_beacon") && blockId.equals("minecraft:respawn_anchor")) {
                    deductAndWarn(serverPlayer, "no_beacon", "不能使用重生锚！");
                    return InteractionResult.FAIL;
                }

                // A musician clicking a note block with a stick or blaze rod plays its
                // instrument's effect. A blaze rod gives amplifier 1 and a longer duration. An
                // instrument with no mapped effect plays nothing extra.
                if (ProfessionManager.getInstance().getPlayerProfession(serverPlayer.getUUID()) == ProfessionManager.Profession.MUSICIAN
                        && (serverPlayer.getItemInHand(hand).is(Items.STICK) || serverPlayer.getItemInHand(hand).is(Items.BLAZE_ROD))) {
                    net.minecraft.world.level.block.state.BlockState state = world.getBlockState(hitResult.getBlockPos());
                    if (state.getBlock() instanceof NoteBlock) {
                        NoteBlockInstrument ins = state.getValue(NoteBlock.INSTRUMENT);
                        net.minecraft.core.Holder<MobEffect> effect = musicianInstrumentEffect(ins);
                        if (effect != null) {
                            musicianPerform(serverPlayer, (ServerLevel) world, hitResult.getBlockPos(),
                                    ins, effect, serverPlayer.getItemInHand(hand).is(Items.BLAZE_ROD));
                        }
                        // PASS after a musician's click lets the note block's own use still run.
                        return InteractionResult.PASS;
                    }
                }

                // With a note block in the main hand, a block item in the off hand and the
                // nether/obtain_blaze_rod advancement, clicking a note block plays the off-hand
                // block's default instrument. This path needs no profession and always uses
                // amplifier 0.
                if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING
                        && serverPlayer.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND).is(Items.NOTE_BLOCK)
                        && world.getBlockState(hitResult.getBlockPos()).getBlock() instanceof NoteBlock
                        && hasDanceWithFireAdvancement(serverPlayer)) {
                    ItemStack off = serverPlayer.getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND);
                    if (off.getItem() instanceof net.minecraft.world.item.BlockItem blockItem) {
                        NoteBlockInstrument drumInst = blockItem.getBlock()
                                .defaultBlockState().instrument();
                        net.minecraft.core.Holder<MobEffect> drumEffect = musicianInstrumentEffect(drumInst);
                        if (drumEffect != null) {
                            musicianPerform(serverPlayer, (ServerLevel) world, hitResult.getBlockPos(),
                                    drumInst, drumEffect, false);
                            return InteractionResult.SUCCESS;
                        }
                    }
                }

                // Civilization rules. A beacon click returns SUCCESS. Functional blocks in a chunk
                // the player may not use are refused with a message. Block placement is then
                // checked for team wool and recorded as a facility or container.
                if (gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING && gsm.isCivilization()) {
                    com.dorvobex.civilization.CivilizationManager civ =
                            com.dorvobex.civilization.CivilizationManager.getInstance();
                    net.minecraft.world.level.block.state.BlockState clickedState = world.getBlockState(hitResult.getBlockPos());
                    if (clickedState.is(Blocks.BEACON)) {

                        return InteractionResult.SUCCESS;
                    }

                    if (com.dorvobex.civilization.CivilizationManager.isFunctionalBlock(clickedState)
                            && !civ.canInteract(serverPlayer, hitResult.getBlockPos(), clickedState)) {
                        serverPlayer.sendSystemMessage(Component.translatable("survival-contract.msg.chunk_locked"));
                        return InteractionResult.FAIL;
                    }

                    ItemStack main = serverPlayer.getMainHandItem();
                    if (main.getItem() instanceof net.minecraft.world.item.BlockItem bi) {
                        net.minecraft.core.BlockPos placePos = hitResult.getBlockPos().relative(hitResult.getDirection());
                        net.minecraft.core.BlockPos clickedPos = hitResult.getBlockPos();
                        net.minecraft.world.level.block.Block placed = bi.getBlock();
                        // When the clicked block can be replaced, such as grass, the new block
                        // lands in its place; otherwise it goes next to the clicked face.
                        boolean replaceTarget = clickedState.canBeReplaced(
                                new net.minecraft.world.item.context.BlockPlaceContext(serverPlayer, hand, main, hitResult));
                        net.minecraft.core.BlockPos targetPos = replaceTarget ? clickedPos : placePos;
                        if (placed == com.dorvobex.civilization.CivilizationManager.woolBlock(
                                GameStateManager.Team.RED)
                                || placed == com.dorvobex.civilization.CivilizationManager.woolBlock(
                                        GameStateManager.Team.BLUE)) {
                            // Only one team wool block per chunk. A second one is refused with a
                            // message, and SUCCESS returns before the block is placed.
                            if (civ.chunkHasWool(net.minecraft.world.level.ChunkPos.containing(targetPos))) {
                                serverPlayer.sendSystemMessage(Component.translatable("survival-contract.msg.chunk_wool_exists"));
                                return InteractionResult.SUCCESS;
                            }

                            net.minecraft.network.chat.Component woolErr =
                                    civ.validateWoolPlaceMsg(serverPlayer, net.minecraft.world.level.ChunkPos.containing(targetPos));
                            if (woolErr != null) {
                                serverPlayer.sendSystemMessage(woolErr);
                                return InteractionResult.SUCCESS;
                            }
                            // The wool check is queued with both positions and the replace flag,
                            // so it can find where the block actually landed.
                            civ.queueWoolCheck(serverPlayer, placePos, clickedPos, replaceTarget, placed);
                        }
                        // Both candidate positions are registered. When the clicked block is not
                        // replaceable, both calls use the same position.
                        civ.registerFacility(targetPos);
                        civ.registerFacility(placePos);
                        if (placed instanceof net.minecraft.world.level.block.ChestBlock
                                || placed instanceof net.minecraft.world.level.block.BarrelBlock) {
                            civ.registerContainer(targetPos, gsm.getPlayerTeam(player.getUUID()));
                            civ.registerContainer(placePos, gsm.getPlayerTeam(player.getUUID()));
                        }
                    }
                }

                // Records the last skull placer (the skull in hand) as the wither summoner for the WITHER goal.
                if (serverPlayer.getItemInHand(hand).is(Items.WITHER_SKELETON_SKULL)) {
                    lastSkullPlacer = serverPlayer.getUUID();
                }
            }
            return InteractionResult.PASS;
        });

        // Drum play in the air: a main-hand note block, a block item in the off hand and the
        // blaze-rod advancement. The effect is centered on the player's own block position.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            // Only the main-hand use counts. The off-hand use of the same click returns PASS, so
            // one click plays once.
            if (hand != net.minecraft.world.InteractionHand.MAIN_HAND) return InteractionResult.PASS;
            if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return InteractionResult.PASS;
            if (!sp.getItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND).is(Items.NOTE_BLOCK)) return InteractionResult.PASS;
            ItemStack off = sp.getItemInHand(net.minecraft.world.InteractionHand.OFF_HAND);
            if (!(off.getItem() instanceof net.minecraft.world.item.BlockItem blockItem)) return InteractionResult.PASS;
            if (!hasDanceWithFireAdvancement(sp)) return InteractionResult.PASS;
            NoteBlockInstrument drumInst =
                    blockItem.getBlock().defaultBlockState().instrument();
            net.minecraft.core.Holder<MobEffect> drumEffect = musicianInstrumentEffect(drumInst);
            if (drumEffect == null) return InteractionResult.PASS;
            musicianPerform(sp, (ServerLevel) world, sp.blockPosition(), drumInst, drumEffect, false);
            return InteractionResult.SUCCESS;
        });

        // Entity use while PLAYING, in this order: thief steal, stowaway bag key, piglin_deal,
        // then the villager trade rule.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (player instanceof ServerPlayer sp) {
                if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return InteractionResult.PASS;

                if (ProfessionManager.getInstance().isThief(sp.getUUID())
                        && ProfessionManager.getInstance().tryThiefSteal(sp, entity)) {
                    return InteractionResult.SUCCESS;
                }

                if (GameStateManager.getInstance().isStowaway()
                        && com.dorvobex.smuggle.SmuggleManager.isBagKeyItem(sp.getItemInHand(hand))) {
                    return InteractionResult.SUCCESS;
                }

                // piglin_deal trade for one gold nugget. It is refused while the piglin holds
                // anything in its off hand or is still busy. Otherwise one nugget is used up, and
                // a gold ingot is dropped at the piglin with a 10-tick pickup delay. The piglin is
                // busy for 160 ticks (8 seconds).
                if (entity instanceof net.minecraft.world.entity.monster.piglin.Piglin piglin
                        && player.getItemInHand(hand).is(Items.GOLD_NUGGET)) {
                    Set<String> dealChallenges = ChallengeManager.getInstance().getPlayerChallenges(player.getUUID());
                    if (dealChallenges.contains("piglin_deal")) {
                        long now = world.getGameTime();
                        long busyUntil = PENDING_PIGLIN_DEALS.getOrDefault(piglin.getUUID(), 0L);
                        boolean admiring = !piglin.getItemInHand(InteractionHand.OFF_HAND).isEmpty();
                        if (admiring || now < busyUntil) {
                            sp.sendSystemMessage(Component.translatable("survival-contract.msg.piglin_busy"));
                            return InteractionResult.FAIL;
                        }
                        player.getItemInHand(hand).shrink(1);
                        ItemEntity ingot = new ItemEntity((ServerLevel) world,
                                piglin.getX(), piglin.getY() + 0.9, piglin.getZ(), new ItemStack(Items.GOLD_INGOT));
                        ingot.setPickUpDelay(10);
                        ((ServerLevel) world).addFreshEntity(ingot);
                        PENDING_PIGLIN_DEALS.put(piglin.getUUID(), now + 160L);
                        sp.sendSystemMessage(Component.translatable("survival-contract.msg.piglin_deal_start"));
                        return InteractionResult.SUCCESS;
                    }
                }

                // Only villager-type entities are checked for no_villager_trade. Immune
                // professions may still trade.
                if (!(entity instanceof net.minecraft.world.entity.npc.villager.AbstractVillager)) return InteractionResult.PASS;
                Set<String> challenges = ChallengeManager.getInstance().getPlayerChallenges(player.getUUID());
                if (challenges.contains("no_villager_trade")) {
                    if (!ProfessionManager.getInstance().isImmuneToChallenge(player.getUUID(), "no_villager_trade")) {
                        deductAndWarn(sp, "no_villager_trade", "不能与村民交易！");
                        return InteractionResult.FAIL;
                    }
                }
            }
            return InteractionResult.PASS;
        });

        // Item use while PLAYING. onFoodUseStart runs before any check, so it sees uses that are
        // then refused. The first matching rule returns FAIL; potions, fishing rods, pearls and
        // boats come first, then foods.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (player instanceof ServerPlayer sp) {
                GameStateManager gsm = GameStateManager.getInstance();
                if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return InteractionResult.PASS;
                Set<String> challenges = ChallengeManager.getInstance().getPlayerChallenges(player.getUUID());
                ProfessionManager pm = ProfessionManager.getInstance();
                ItemStack stack = player.getItemInHand(hand);
                String itemId = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();

                pm.onFoodUseStart(sp, stack);

                if (challenges.contains("no_potions") && !pm.isImmuneToChallenge(player.getUUID(), "no_potions") &&
                        (stack.is(Items.POTION) || stack.is(Items.SPLASH_POTION) || stack.is(Items.LINGERING_POTION))) {
                    deductAndWarn(sp, "no_potions", "不能使用药水！");
                    return InteractionResult.FAIL;
                }
                if (challenges.contains("no_fishing_rod") && stack.is(Items.FISHING_ROD)) {
                    deductAndWarn(sp, "no_fishing_rod", "不能使用钓鱼竿！");
                    return InteractionResult.FAIL;
                }
                if (challenges.contains("no_ender_pearl") && stack.is(Items.ENDER_PEARL)) {
                    deductAndWarn(sp, "no_ender_pearl", "不能使用末影珍珠！");
                    return InteractionResult.FAIL;
                }
                if (challenges.contains("no_boat") && stack.getItem() instanceof net.minecraft.world.item.BoatItem) {
                    deductAndWarn(sp, "no_boat", "不能使用任意船！");
                    return InteractionResult.FAIL;
                }

                // Hypoglycemia refuses any food missing from the allowed list. It shows a message
                // without any score charge.
                if (challenges.contains("hypoglycemia") && !pm.isImmuneToChallenge(player.getUUID(), "hypoglycemia")
                        && stack.has(DataComponents.FOOD)) {
                    String fid = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                    if (!isHypoglycemiaAllowedFood(fid)) {
                        sp.sendSystemMessage(Component.translatable("survival-contract.msg.hypoglycemia_food"));
                        return InteractionResult.FAIL;
                    }
                }

                if ((stack.is(Items.BEEF) || stack.is(Items.COOKED_BEEF)) && challenges.contains("no_eat_beef")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_beef")) {
                        deductAndWarn(sp, "no_eat_beef", "不能吃牛肉（生熟都算）！");
                        return InteractionResult.FAIL;
                    }
                }
                if ((stack.is(Items.PORKCHOP) || stack.is(Items.COOKED_PORKCHOP)) && challenges.contains("no_eat_pork")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_pork")) {
                        deductAndWarn(sp, "no_eat_pork", "不能吃猪肉（生熟都算）！");
                        return InteractionResult.FAIL;
                    }
                }
                if ((stack.is(Items.CHICKEN) || stack.is(Items.COOKED_CHICKEN)) && challenges.contains("no_eat_chicken")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_chicken")) {
                        deductAndWarn(sp, "no_eat_chicken", "不能吃鸡肉（生熟都算）！");
                        return InteractionResult.FAIL;
                    }
                }
                if ((stack.is(Items.MUTTON) || stack.is(Items.COOKED_MUTTON)) && challenges.contains("no_eat_mutton")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_mutton")) {
                        deductAndWarn(sp, "no_eat_mutton", "不能吃羊肉（生熟都算）！");
                        return InteractionResult.FAIL;
                    }
                }
                if ((stack.is(Items.COOKED_COD) || stack.is(Items.COOKED_SALMON) ||
                        stack.is(Items.COD) || stack.is(Items.SALMON) ||
                        stack.is(Items.TROPICAL_FISH) || stack.is(Items.PUFFERFISH)) && challenges.contains("no_eat_fish")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_fish")) {
                        deductAndWarn(sp, "no_eat_fish", "不能吃鱼！");
                        return InteractionResult.FAIL;
                    }
                }
                // A golden apple matches both no_eat_apple and no_eat_golden_apple. The apple rule
                // is checked first, so only one violation is charged.
                if ((stack.is(Items.APPLE) || stack.is(Items.GOLDEN_APPLE)) && challenges.contains("no_eat_apple")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_apple")) {
                        deductAndWarn(sp, "no_eat_apple", "不能吃苹果！");
                        return InteractionResult.FAIL;
                    }
                }
                if ((stack.is(Items.GOLDEN_APPLE) || stack.is(Items.ENCHANTED_GOLDEN_APPLE)) && challenges.contains("no_eat_golden_apple")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_golden_apple")) {
                        deductAndWarn(sp, "no_eat_golden_apple", "不能吃金苹果！");
                        return InteractionResult.FAIL;
                    }
                }
                if (stack.is(Items.BREAD) && challenges.contains("no_eat_bread")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_bread")) {
                        deductAndWarn(sp, "no_eat_bread", "不能吃面包！");
                        return InteractionResult.FAIL;
                    }
                }
                if ((stack.is(Items.BAKED_POTATO) || stack.is(Items.POTATO)) && challenges.contains("no_eat_potato")) {
                    if (!pm.isImmuneToChallenge(player.getUUID(), "no_eat_potato")) {
                        deductAndWarn(sp, "no_eat_potato", "不能吃马铃薯！");
                        return InteractionResult.FAIL;
                    }
                }
                return InteractionResult.PASS;
            }
            return InteractionResult.PASS;
        });

        // A return scroll in hand is passed to CivilizationManager. SUCCESS is returned only when
        // the scroll was used.
        UseItemCallback.EVENT.register((player, world, hand) -> {
            if (!(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING)
                return InteractionResult.PASS;
            if (!com.dorvobex.civilization.CivilizationManager.isReturnScroll(sp.getItemInHand(hand)))
                return InteractionResult.PASS;
            boolean used = com.dorvobex.civilization.CivilizationManager.getInstance()
                    .useReturnScroll(sp, hand);
            return used ? InteractionResult.SUCCESS : InteractionResult.PASS;
        });

        // Arrow and trident hits from archer players are cancelled and dealt again at 1.5 times
        // the damage; for example 6 becomes 9. The guard set lets the nested hit pass through this
        // handler unchanged. It is removed in finally, so an exception does not leave the archer
        // stuck in the set.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> {
            net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
            if (!(sourceEntity instanceof ServerPlayer sp)) return true;
            ProfessionManager pm = ProfessionManager.getInstance();
            if (pm.getPlayerProfession(sp.getUUID()) != ProfessionManager.Profession.ARCHER) return true;
            net.minecraft.world.entity.Entity direct = source.getDirectEntity();
            boolean ranged = direct instanceof net.minecraft.world.entity.projectile.arrow.AbstractArrow
                    || direct instanceof net.minecraft.world.entity.projectile.arrow.ThrownTrident;
            if (!ranged) return true;
            if (ARCHER_DAMAGE_BOOSTING.contains(sp.getUUID())) return true;
            ARCHER_DAMAGE_BOOSTING.add(sp.getUUID());
            try {
                redealHurt(target, source, amount * 1.5f);
            } finally {
                ARCHER_DAMAGE_BOOSTING.remove(sp.getUUID());
            }
            return false;
        });

        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> {
            if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return true;
            net.minecraft.world.entity.Entity sourceEntity = source.getEntity();
            // brittle_bones: a player hitting another entity has a 30% chance of half the damage
            // being queued back at them. The target's damage is not changed.
            if (sourceEntity instanceof ServerPlayer atk && target != atk
                    && ChallengeManager.getInstance().getPlayerChallenges(atk.getUUID()).contains("brittle_bones")
                    && !ProfessionManager.getInstance().isImmuneToChallenge(atk.getUUID(), "brittle_bones")) {
                if (atk.getRandom().nextFloat() < 0.3f) {
                    PENDING_BRITTLE_REFLECTS.add(new BrittleReflect(atk, amount / 2f));
                }
            }
            if (target instanceof ServerPlayer player) {
                Set<String> ch = ChallengeManager.getInstance().getPlayerChallenges(player.getUUID());

                // pain_lover: each hit of the same damage type as the previous one lowers damage
                // by 2 times the chain length, never below 1. Example: fall hits of 6 deal 6, then
                // 4, then 2. A first hit of 5.5 becomes 5 through the int cast and is re-dealt,
                // since 5 is below 5.5.
                if (ch.contains("pain_lover") && !PAIN_PROCESSING.contains(player.getUUID())) {
                    net.minecraft.world.damagesource.DamageType type = source.type();
                    net.minecraft.world.damagesource.DamageType lastType = painLastType.get(player.getUUID());
                    int count = (type == lastType) ? painCount.getOrDefault(player.getUUID(), 0) + 1 : 0;
                    painLastType.put(player.getUUID(), type);
                    painCount.put(player.getUUID(), count);
                    int reduced = Math.max(1, (int) amount - 2 * count);
                    if (reduced < amount) {
                        PAIN_PROCESSING.add(player.getUUID());
                        try {
                            redealHurt(player, source, reduced);
                        } finally {
                            PAIN_PROCESSING.remove(player.getUUID());
                        }
                        return false;
                    }
                }
                return true;
            }
            return true;
        });

        // Damage taken by players while PLAYING. A hunger-bomb TNT explosion adds 30 seconds of
        // hunger and still lets the hit through. Ghast damage is cancelled for ghast_replacement
        // and piglin damage for piglin_deal. Reduced-defense rules then scale damage by type.
        ServerLivingEntityEvents.ALLOW_DAMAGE.register((target, source, amount) -> {
            if (!(target instanceof ServerPlayer player)) return true;
            if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING)
                return true;

            if (source.is(DamageTypes.EXPLOSION) && source.getDirectEntity() != null
                    && ((Object) player) instanceof ServerPlayer hungerVictim) {
                if (RandomEventManager.getInstance().isHungerBombTnt(source.getDirectEntity().getUUID())) {
                    hungerVictim.addEffect(new MobEffectInstance(MobEffects.HUNGER, 600, 0));
                    hungerVictim.sendSystemMessage(Component.translatable("survival-contract.msg.hunger_bomb_hit"));
                    return true;
                }
            }

            // ghast_replacement cancels any ghast-sourced hit and gives instant health II plus 30
            // seconds of fire resistance instead.
            if (source.getEntity() instanceof net.minecraft.world.entity.monster.Ghast
                    && ChallengeManager.getInstance().getPlayerChallenges(player.getUUID()).contains("ghast_replacement")) {
                player.addEffect(new MobEffectInstance(MobEffects.INSTANT_HEALTH, 1, 1));
                player.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, 600, 0));
                return false;
            }

            if (source.getEntity() instanceof net.minecraft.world.entity.monster.piglin.AbstractPiglin
                    && ChallengeManager.getInstance().getPlayerChallenges(player.getUUID()).contains("piglin_deal")) {
                return false;
            }

            // One rule is chosen per hit by damage type: fire first, then fall, wither, lightning
            // and freeze. The damage is multiplied by 1 plus the rule's percent over 100; for
            // example 30% turns 10 into 13. A missing challenge uses 50%.
            String rule = null;
            if (source.is(DamageTypeTags.IS_FIRE)) rule = "reduced_defense_fire";
            else if (source.is(DamageTypes.FALL)) rule = "reduced_defense_fall";
            else if (source.is(DamageTypes.WITHER)) rule = "reduced_defense_wither";
            else if (source.is(DamageTypes.LIGHTNING_BOLT)) rule = "reduced_defense_lightning";
            else if (source.is(DamageTypes.FREEZE)) rule = "reduced_defense_freeze";
            if (rule == null) return true;
            if (!ChallengeManager.getInstance().getPlayerChallenges(player.getUUID()).contains(rule)) return true;
            if (DEFENSE_PENALIZING.contains(player.getUUID())) return true;

            if (ProfessionManager.getInstance().isImmuneToChallenge(player.getUUID(), rule)) return true;
            float mult = 1f + (float) (getCustomPct(rule) / 100.0);
            DEFENSE_PENALIZING.add(player.getUUID());
            try {
                redealHurt(target, source, amount * mult);
            } finally {
                DEFENSE_PENALIZING.remove(player.getUUID());
            }
            return false;
        });

        // Musicians refuse harmful effects while PLAYING. Beneficial effects and wither are let
        // through. Everything is let through during the start freeze, so the freeze slowness can
        // be applied.
        ServerMobEffectEvents.ALLOW_ADD.register((effect, entity, context) -> {
            if (!(entity instanceof ServerPlayer sp)) return true;
            if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING)
                return true;
            if (ProfessionManager.getInstance().getPlayerProfession(sp.getUUID()) != ProfessionManager.Profession.MUSICIAN)
                return true;
            if (effect.getEffect().value().isBeneficial()) return true;
            if (effect.getEffect() == net.minecraft.world.effect.MobEffects.WITHER) return true;

            MinecraftServer server = sp.level().getServer();
            if (server != null
                    && server.getTickCount() < GameStateManager.getInstance().getGameStartTime()) return true;
            return false;
        });

    }

    /**
     * Players queued for teleportToPlayingSpawn by the join and respawn handlers, drained by the
     * main tick handler.
     */
    private static final List<ServerPlayer> PENDING_PLAYING_RESPAWN = new ArrayList<>();

    /**
     * True for a book or enchanted book whose custom name contains the challenge book text. Null,
     * empty and other items are false.
     */
    public static boolean isChallengeBook(ItemStack stack) {
        if (stack == null || stack.isEmpty() || !(stack.is(Items.BOOK) || stack.is(Items.ENCHANTED_BOOK))) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().contains(CHALLENGE_BOOK_CUSTOM_NAME);
    }

    /**
     * Tries to give back every challenge book lying within 300 blocks on each axis of the lobby
     * spawn. It does nothing while the lobby level does not exist.
     */
    public static void returnDroppedChallengeBooks(net.minecraft.server.MinecraftServer server) {
        ServerLevel lobby = LobbyManager.getInstance().getLobbyLevel();
        if (lobby == null) return;
        net.minecraft.core.BlockPos spawn = LobbyManager.LOBBY_SPAWN;
        net.minecraft.world.phys.AABB area = new net.minecraft.world.phys.AABB(
                spawn.getX() - 300, spawn.getY() - 300, spawn.getZ() - 300,
                spawn.getX() + 300, spawn.getY() + 300, spawn.getZ() + 300);
        for (ItemEntity item : lobby.getEntitiesOfClass(ItemEntity.class, area)) {
            returnChallengeBook(server, item);
        }
    }

    /**
     * Gives a dropped challenge book back to the online player who threw it. The item entity is
     * discarded only when Inventory.add reports success. A book with no owner, or whose owner is
     * offline, stays on the ground.
     */
    public static boolean returnChallengeBook(net.minecraft.server.MinecraftServer server, ItemEntity item) {
        if (!isChallengeBook(item.getItem())) return false;
        java.util.UUID thrower = item.getOwner() == null ? null : item.getOwner().getUUID();
        ServerPlayer owner = thrower == null ? null : server.getPlayerList().getPlayer(thrower);
        if (owner == null) return false;
        if (owner.getInventory().add(item.getItem())) {
            item.discard();
            owner.sendSystemMessage(Component.translatable("survival-contract.msg.book_returned"));
            return true;
        }
        return false;
    }

    /**
     * Scans every inventory slot for a challenge book.
     */
    private static boolean hasChallengeBook(ServerPlayer player) {
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            if (isChallengeBook(player.getInventory().getItem(i))) return true;
        }
        return false;
    }

    /**
     * Moves a player into the lobby, only during LOBBY and once the lobby is ready; otherwise the
     * request is dropped. The player gets spectator or adventure mode, a book if none is held, and
     * team colors in team mode. A sync follows.
     */
    private static void tryTeleportToLobby(ServerPlayer player) {
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.getCurrentPhase() != GameStateManager.GamePhase.LOBBY) return;
        LobbyManager lobbyManager = LobbyManager.getInstance();
        if (!lobbyManager.isLobbyReady()) return;

        lobbyManager.teleportToLobby(player);
        player.setGameMode(gsm.isLobbySpectator(player.getUUID()) ? GameType.SPECTATOR : GameType.ADVENTURE);
        if (!hasChallengeBook(player)) lobbyManager.giveChallengeBook(player);
        if (gsm.isTeamMode()) {
            TeamManager.getInstance().assignMissing(server(player));
            TeamManager.getInstance().applyTeamColors(server(player));
        }
        player.sendSystemMessage(Component.translatable("survival-contract.msg.welcome"));
        NetworkRegistry.sendSync(player);
        DorvoBex.LOGGER.info("Teleported {} to lobby", player.getName().getString());
    }

    /**
     * Shortcut for the server that owns the player's level.
     */
    private static net.minecraft.server.MinecraftServer server(ServerPlayer player) {
        return player.level().getServer();
    }

    /**
     * Seats a mid-game joiner. A player with state goes to teleportToPlayingSpawn instead. Others
     * join MID_GAME_SPECTATORS before anything can fail. An addon may take the join; otherwise the
     * player becomes a spectator 2 blocks above the playing spawn in the arena overworld.
     * Challenges are cleared either way.
     */
    public static void teleportSpectatorToArena(net.minecraft.server.MinecraftServer server, ServerPlayer player) {
        GameStateManager gsm = GameStateManager.getInstance();

        if (gsm.hasPlayerState(player.getUUID())) {
            teleportToPlayingSpawn(player);
            return;
        }
        MID_GAME_SPECTATORS.add(player.getUUID());

        if (gsm.isAddon()) {
            ScPlayStyleProvider addon = gsm.getAddonProvider();
            if (addon != null && addon.onSpectatorJoin(server, player)) {
                ChallengeManager.getInstance().clearPlayerChallenges(player.getUUID());
                player.sendSystemMessage(Component.translatable("survival-contract.msg.spectator_joined"));
                NetworkRegistry.sendSync(player);
                return;
            }

        }

        ServerLevel arena = ArenaWorldManager.getArenaOverworld(server);
        if (arena == null) {
            DorvoBex.LOGGER.error("Arena teleport skipped for {}: arena overworld missing", player.getName().getString());
            return;
        }
        BlockPos spawn = gsm.getPlayingSpawn();
        player.setGameMode(GameType.SPECTATOR);
        player.teleportTo(arena, spawn.getX() + 0.5, spawn.getY() + 2.0, spawn.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);
        ChallengeManager.getInstance().clearPlayerChallenges(player.getUUID());
        player.sendSystemMessage(Component.translatable("survival-contract.msg.spectator_joined"));
        NetworkRegistry.sendSync(player);
    }

    /**
     * Returns a game player to the arena. Addon mode skips it, and an eliminated gods-lies player
     * only stays in spectator mode. A player outside the arena is teleported to their respawn
     * point, given an arena respawn, survival mode and full health.
     */
    private static void teleportToPlayingSpawn(ServerPlayer player) {
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.isAddon()) return;
        net.minecraft.server.MinecraftServer server = player.level().getServer();
        if (server == null) return;
        ServerLevel arena = ArenaWorldManager.getArenaOverworld(server);
        if (arena == null) {
            DorvoBex.LOGGER.error("Arena teleport skipped for {}: arena overworld missing",
                    player.getName().getString());
            return;
        }
        if (gsm.isGodsLies() && gsm.isEliminated(player.getUUID())) {
            if (player.gameMode.getGameModeForPlayer() != GameType.SPECTATOR) {
                player.setGameMode(GameType.SPECTATOR);
                player.sendSystemMessage(Component.translatable("survival-contract.msg.eliminated_spectator_kept"));
            }
            return;
        }
        if (!ArenaWorldManager.isArenaLevel(player.level().dimension())) {
            BlockPos spawn = gsm.getRespawnPoint(player.getUUID());
            player.teleportTo(arena, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5,
                    Set.of(), player.getYRot(), player.getXRot(), false);
            player.setRespawnPosition(new ServerPlayer.RespawnConfig(
                    net.minecraft.world.level.storage.LevelData.RespawnData.of(
                            ArenaWorldManager.ARENA, spawn, player.getYRot(), player.getXRot()), true), false);
            player.setGameMode(GameType.SURVIVAL);
            player.setHealth(player.getMaxHealth());
            player.sendSystemMessage(Component.translatable("survival-contract.msg.sent_to_survival"));
            NetworkRegistry.sendSync(player);
            return;
        }
        // A player already in an arena level who has a respawn point is left alone. Without one,
        // they are teleported to their respawn point, healed and shown the time left in seconds
        // (ticks over 20).
        if (player.getRespawnConfig() != null) return;
        BlockPos spawn = gsm.getRespawnPoint(player.getUUID());
        player.teleportTo(arena, spawn.getX() + 0.5, spawn.getY() + 1.0, spawn.getZ() + 0.5,
                Set.of(), player.getYRot(), player.getXRot(), false);

        player.setGameMode(GameType.SURVIVAL);
        player.setHealth(player.getMaxHealth());
        player.sendSystemMessage(Component.translatable("survival-contract.msg.respawned_survival_time",
                gsm.getRemainingTimeTicks() / 20));
        NetworkRegistry.sendSync(player);
    }

    /**
     * Counts Monster subclasses and any entity marked with the Enemy interface as hostile.
     */
    private static boolean isHostile(Entity entity) {
        return entity instanceof net.minecraft.world.entity.monster.Monster
                || entity instanceof net.minecraft.world.entity.monster.Enemy;
    }

    /**
     * Night is time of day 12000 to 23999 on the level's overworld clock. Example: a clock value
     * of 37000 gives 13000, which is night.
     */
    private static boolean isNightNow(Level level) {
        long dayTime = level.getOverworldClockTime() % 24000L;
        return dayTime >= 12000L;
    }

    /**
     * Copies a mob through its saved data. DeathTime is removed so a dying mob's copy is not
     * mid-death, and UUID so the copy gets a new one. Passengers are removed so riders are not
     * copied, and health is set to the maximum. Any failure is logged and gives null, which
     * callers skip.
     */
    private static net.minecraft.world.entity.Mob cloneMobWithNbt(net.minecraft.world.entity.Mob source) {
        try {
            net.minecraft.world.level.storage.TagValueOutput out =
                    net.minecraft.world.level.storage.TagValueOutput.createWithContext(
                            net.minecraft.util.ProblemReporter.DISCARDING, source.level().registryAccess());
            source.save(out);
            net.minecraft.nbt.CompoundTag tag = out.buildResult();
            tag.remove("DeathTime");
            tag.remove("UUID");
            tag.remove("Passengers");
            tag.putFloat("Health", source.getMaxHealth());
            net.minecraft.world.entity.Entity loaded = net.minecraft.world.entity.EntityType.loadEntityRecursive(
                    source.getType(), tag, source.level(),
                    net.minecraft.world.entity.EntitySpawnReason.LOAD,
                    e -> e);
            return (loaded instanceof net.minecraft.world.entity.Mob clone) ? clone : null;
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("Failed to clone mob {}: {}",
                    BuiltInRegistries.ENTITY_TYPE.getKey(source.getType()), e.getMessage());
            return null;
        }
    }

    /**
     * One of four gifts with equal chance: 2 to 4 crying obsidian, 2 to 4 ender pearls, iron boots
     * with Soul Speed I, or a fire resistance potion.
     */
    private static ItemStack randomTraderGift(ServerLevel level, net.minecraft.util.RandomSource r) {
        return switch (r.nextInt(4)) {
            case 0 -> new ItemStack(Items.CRYING_OBSIDIAN, 2 + r.nextInt(3));
            case 1 -> new ItemStack(Items.ENDER_PEARL, 2 + r.nextInt(3));
            case 2 -> {
                ItemStack boots = new ItemStack(Items.IRON_BOOTS);
                net.minecraft.core.Holder.Reference<net.minecraft.world.item.enchantment.Enchantment> holder =
                        level.registryAccess().lookupOrThrow(
                                net.minecraft.core.registries.Registries.ENCHANTMENT)
                        .getOrThrow(net.minecraft.world.item.enchantment.Enchantments.SOUL_SPEED);
                net.minecraft.world.item.enchantment.ItemEnchantments.Mutable mutable =
                        new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(
                                boots.getOrDefault(DataComponents.ENCHANTMENTS,
                                        net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY));
                mutable.set(holder, 1);
                boots.set(DataComponents.ENCHANTMENTS, mutable.toImmutable());
                yield boots;
            }
            default -> {
                ItemStack potion = new ItemStack(Items.POTION);
                potion.set(DataComponents.POTION_CONTENTS,
                        new net.minecraft.world.item.alchemy.PotionContents(
                                net.minecraft.world.item.alchemy.Potions.FIRE_RESISTANCE));
                yield potion;
            }
        };
    }

    /**
     * Shared template stacks for jester gem loot, built on first use.
     */
    private static ItemStack[] foolGemPool;

    /**
     * Built once, on first call, and then reused. Callers copy an entry before handing it out, so
     * the shared stacks are never given away or changed.
     */
    private static ItemStack[] foolGemPool() {
        if (foolGemPool != null) return foolGemPool;
        foolGemPool = new ItemStack[] {

                new ItemStack(Items.IRON_INGOT), new ItemStack(Items.GOLD_INGOT),
                new ItemStack(Items.COPPER_INGOT), new ItemStack(Items.DIAMOND),
                new ItemStack(Items.EMERALD), new ItemStack(Items.LAPIS_LAZULI),
                new ItemStack(Items.REDSTONE), new ItemStack(Items.COAL),
                new ItemStack(Items.QUARTZ), new ItemStack(Items.AMETHYST_SHARD),
                new ItemStack(Items.NETHERITE_SCRAP), new ItemStack(Items.NETHERITE_INGOT),

                new ItemStack(Items.IRON_BLOCK), new ItemStack(Items.GOLD_BLOCK),
                new ItemStack(Items.DIAMOND_BLOCK), new ItemStack(Items.EMERALD_BLOCK),
                new ItemStack(Items.OBSIDIAN), new ItemStack(Items.CRYING_OBSIDIAN),
                new ItemStack(Items.SLIME_BALL), new ItemStack(Items.SPONGE),

                new ItemStack(Items.GHAST_TEAR), new ItemStack(Items.MAGMA_CREAM),
                new ItemStack(Items.BLAZE_ROD), new ItemStack(Items.BLAZE_POWDER),
                new ItemStack(Items.PHANTOM_MEMBRANE), new ItemStack(Items.ENDER_PEARL),
                new ItemStack(Items.ENDER_EYE), new ItemStack(Items.NETHER_STAR),
                new ItemStack(Items.TOTEM_OF_UNDYING), new ItemStack(Items.ELYTRA),
                new ItemStack(Items.SHULKER_SHELL), new ItemStack(Items.DRAGON_BREATH),
                new ItemStack(Items.DRAGON_HEAD), new ItemStack(Items.WITHER_SKELETON_SKULL),
                new ItemStack(Items.GOLDEN_APPLE), new ItemStack(Items.ENCHANTED_GOLDEN_APPLE),
                new ItemStack(Items.HEART_OF_THE_SEA), new ItemStack(Items.NAUTILUS_SHELL),
                new ItemStack(Items.PRISMARINE_CRYSTALS), new ItemStack(Items.ECHO_SHARD),
                new ItemStack(Items.NETHER_WART), new ItemStack(Items.TRIDENT),
                new ItemStack(Items.MACE), new ItemStack(Items.BREEZE_ROD),
                new ItemStack(Items.WIND_CHARGE), new ItemStack(Items.HEAVY_CORE),
                new ItemStack(Items.TRIAL_KEY),

                new ItemStack(Items.BOW), new ItemStack(Items.CROSSBOW),
                new ItemStack(Items.SHIELD),
                new ItemStack(Items.IRON_SWORD), new ItemStack(Items.IRON_PICKAXE),
                new ItemStack(Items.DIAMOND_SWORD), new ItemStack(Items.DIAMOND_PICKAXE),
                new ItemStack(Items.IRON_CHESTPLATE), new ItemStack(Items.DIAMOND_CHESTPLATE),
                new ItemStack(Items.GOLDEN_HORSE_ARMOR), new ItemStack(Items.DIAMOND_HORSE_ARMOR),
                new ItemStack(Items.SADDLE), new ItemStack(Items.NAME_TAG),
                new ItemStack(Items.LEAD),

                new ItemStack(Items.OAK_PLANKS), new ItemStack(Items.COBBLESTONE),
                new ItemStack(Items.STONE_BRICKS), new ItemStack(Items.CHISELED_STONE_BRICKS),
                new ItemStack(Items.GLASS), new ItemStack(Items.BRICKS),
                new ItemStack(Items.GLOWSTONE), new ItemStack(Items.SEA_LANTERN),
                new ItemStack(Items.IRON_BARS), new ItemStack(Items.SANDSTONE),
                new ItemStack(Items.DEEPSLATE_BRICKS), new ItemStack(Items.QUARTZ_BLOCK),
                new ItemStack(Items.PRISMARINE), new ItemStack(Items.PURPUR_BLOCK),
                new ItemStack(Items.LADDER), new ItemStack(Items.SCAFFOLDING),
                new ItemStack(Items.TORCH), new ItemStack(Items.LANTERN),
                new ItemStack(Items.GLASS_PANE),

                new ItemStack(Items.DIRT), new ItemStack(Items.GRASS_BLOCK),
                new ItemStack(Items.OAK_LOG), new ItemStack(Items.SPRUCE_LOG),
                new ItemStack(Items.BIRCH_LOG), new ItemStack(Items.SAND),
                new ItemStack(Items.GRAVEL), new ItemStack(Items.CLAY),
                new ItemStack(Items.SNOW_BLOCK), new ItemStack(Items.ICE),
                new ItemStack(Items.PACKED_ICE), new ItemStack(Items.BLUE_ICE),
                new ItemStack(Items.MOSS_BLOCK), new ItemStack(Items.CALCITE),
                new ItemStack(Items.TUFF), new ItemStack(Items.DRIPSTONE_BLOCK),
                new ItemStack(Items.MOSSY_COBBLESTONE), new ItemStack(Items.PUMPKIN),
                new ItemStack(Items.COBWEB), new ItemStack(Items.CACTUS),
                new ItemStack(Items.SUGAR_CANE), new ItemStack(Items.BAMBOO),

                new ItemStack(Items.REDSTONE_BLOCK), new ItemStack(Items.REDSTONE_TORCH),
                new ItemStack(Items.REDSTONE_LAMP), new ItemStack(Items.PISTON),
                new ItemStack(Items.STICKY_PISTON), new ItemStack(Items.OBSERVER),
                new ItemStack(Items.HOPPER), new ItemStack(Items.DROPPER),
                new ItemStack(Items.DISPENSER), new ItemStack(Items.REPEATER),
                new ItemStack(Items.COMPARATOR), new ItemStack(Items.LEVER),
                new ItemStack(Items.TARGET), new ItemStack(Items.NOTE_BLOCK),
                new ItemStack(Items.DAYLIGHT_DETECTOR), new ItemStack(Items.TRIPWIRE_HOOK),
                new ItemStack(Items.RAIL), new ItemStack(Items.POWERED_RAIL),
                new ItemStack(Items.DETECTOR_RAIL), new ItemStack(Items.ACTIVATOR_RAIL),
                new ItemStack(Items.TNT), new ItemStack(Items.SLIME_BLOCK),
                new ItemStack(Items.HONEY_BLOCK), new ItemStack(Items.SCULK_SENSOR),
                new ItemStack(Items.CALIBRATED_SCULK_SENSOR), new ItemStack(Items.CRAFTER),

                new ItemStack(Items.BUCKET), new ItemStack(Items.WATER_BUCKET),
                new ItemStack(Items.LAVA_BUCKET), new ItemStack(Items.BED.red()),
                new ItemStack(Items.BEACON), new ItemStack(Items.RESPAWN_ANCHOR),
                new ItemStack(Items.CONDUIT), new ItemStack(Items.GRINDSTONE),
                new ItemStack(Items.ANVIL), new ItemStack(Items.ENCHANTING_TABLE),
                new ItemStack(Items.EXPERIENCE_BOTTLE),

                new ItemStack(Items.ENCHANTED_BOOK), new ItemStack(Items.GOLDEN_CARROT),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.FIRE_RESISTANCE),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.HEALING),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.STRONG_HEALING),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.SWIFTNESS),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.STRENGTH),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.REGENERATION),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.NIGHT_VISION),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.WATER_BREATHING),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.SLOW_FALLING),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.INVISIBILITY),
                net.minecraft.world.item.alchemy.PotionContents.createItemStack(
                        Items.POTION, net.minecraft.world.item.alchemy.Potions.LEAPING)
        };
        return foolGemPool;
    }

    /**
     * Gives 6 to 8 items, each a single copy picked at random from the pool, so repeats can occur.
     * Items that do not fit are dropped at the player, and the message shows the count.
     */
    private static void grantFoolGemLoot(ServerPlayer player) {
        ItemStack[] pool = foolGemPool();
        int count = 6 + player.getRandom().nextInt(3);
        for (int i = 0; i < count; i++) {
            ItemStack gift = pool[player.getRandom().nextInt(pool.length)].copy();
            gift.setCount(1);
            if (!player.getInventory().add(gift)) {
                McCompat.drop(player, gift, false);
            }
        }
        player.sendSystemMessage(Component.translatable("survival-contract.msg.jester_gem_loot", count));
        player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.0F);
    }

    /**
     * Effect for each note block instrument. Trumpet and its weathering stages all give weakness.
     * Instruments not listed give null, and callers then skip the performance.
     */
    private static net.minecraft.core.Holder<MobEffect> musicianInstrumentEffect(NoteBlockInstrument instrument) {
        return switch (instrument) {
            case HARP -> MobEffects.REGENERATION;
            case BASS -> MobEffects.RESISTANCE;
            case BASEDRUM -> MobEffects.STRENGTH;
            case SNARE -> MobEffects.HASTE;
            case HAT -> MobEffects.SPEED;
            case BELL -> MobEffects.LUCK;
            case FLUTE -> MobEffects.NIGHT_VISION;
            case XYLOPHONE -> MobEffects.JUMP_BOOST;
            case IRON_XYLOPHONE -> MobEffects.SLOW_FALLING;
            case BIT -> MobEffects.SATURATION;
            case PLING -> MobEffects.WATER_BREATHING;
            case CHIME -> MobEffects.CONDUIT_POWER;
            case DIDGERIDOO -> MobEffects.DARKNESS;
            case COW_BELL -> MobEffects.BAD_OMEN;
            case GUITAR -> MobEffects.INVISIBILITY;
            case BANJO -> MobEffects.DOLPHINS_GRACE;
            case TRUMPET, TRUMPET_EXPOSED, TRUMPET_OXIDIZED, TRUMPET_WEATHERED -> MobEffects.WEAKNESS;
            default -> null;
        };
    }

    /**
     * Game time of each musician's last performance, used to decide whether the next one chains.
     */
    private static final java.util.Map<java.util.UUID, Long> MUSICIAN_LAST_PLAY = new java.util.HashMap<>();
    /**
     * Recent instruments per musician as pairs of instrument ordinal and game time. Entries older
     * than 100 ticks are removed on each performance.
     */
    private static final java.util.Map<java.util.UUID, java.util.ArrayDeque<long[]>> MUSICIAN_TONE_HISTORY = new java.util.HashMap<>();
    /**
     * Game time at which each musician's next sonic pulse is allowed.
     */
    private static final java.util.Map<java.util.UUID, Long> MUSICIAN_NEXT_SONIC = new java.util.HashMap<>();

    /**
     * Applies one note to players in the note's level. Beneficial effects reach the musician and
     * teammates; harmful effects reach everyone else, and other players must be within 16 blocks.
     * It then checks for an instrument combo and, for loud instruments, a damaging pulse.
     */
    private static void musicianPerform(ServerPlayer musician, ServerLevel level, BlockPos notePos,
                                        NoteBlockInstrument instrument, net.minecraft.core.Holder<MobEffect> effect,
                                        boolean blaze) {
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
        long now = level.getGameTime();
        int amplifier = blaze ? 1 : 0;
        int baseTicks = (blaze ? 30 : 15) * 20;
        Vec3 center = Vec3.atCenterOf(notePos);
        com.dorvobex.game.GameStateManager.Team myTeam = gsm.getPlayerTeam(musician.getUUID());

        Long last = MUSICIAN_LAST_PLAY.get(musician.getUUID());
        // A note played within 40 ticks of the previous one is a chain, which extends teammates'
        // effects.
        boolean chain = last != null && now - last <= 40L;

        boolean beneficial = effect.value().isBeneficial();
        for (ServerPlayer target : level.players()) {
            if (!target.isAlive() || target.isSpectator()) continue;
            boolean self = target == musician;
            boolean friendly = self || (gsm.isTeamMode() && myTeam != com.dorvobex.game.GameStateManager.Team.NONE
                    && myTeam == gsm.getPlayerTeam(target.getUUID()));
            // friendly must equal beneficial, so beneficial effects skip enemies and harmful
            // effects skip the musician and teammates.
            if (friendly != beneficial) continue;
            // 256 is 16 squared, so targets other than the musician must be within 16 blocks of
            // the note's center.
            if (!self && target.distanceToSqr(center) > 256.0) continue;
            if (self) {

                target.addEffect(new MobEffectInstance(effect, baseTicks, amplifier));
            } else if (friendly) {

                MobEffectInstance cur = target.getEffect(effect);
                int ticks = baseTicks;
                // For a teammate who already has the effect at the same amplifier, a chain adds
                // 300 ticks up to 12000; otherwise the longer of the current and base duration is
                // kept. Example: 200 left, chained, gives 500.
                if (cur != null && cur.getAmplifier() == amplifier) {
                    ticks = chain
                            ? Math.min(cur.getDuration() + 300, 12000)
                            : Math.max(cur.getDuration(), baseTicks);
                }
                target.addEffect(new MobEffectInstance(effect, ticks, amplifier));
            } else {

                target.addEffect(new MobEffectInstance(effect, baseTicks, amplifier));
            }
        }
        MUSICIAN_LAST_PLAY.put(musician.getUUID(), now);

        java.util.ArrayDeque<long[]> history = MUSICIAN_TONE_HISTORY.computeIfAbsent(musician.getUUID(),
                k -> new java.util.ArrayDeque<>());
        // Three or more different instruments within 100 ticks trigger a combo. One random
        // beneficial effect from the instruments played goes to the musician and teammates for 300
        // ticks, then the history is cleared. With no beneficial effect in the history, it is
        // kept.
        history.addLast(new long[] {instrument.ordinal(), now});
        while (!history.isEmpty() && now - history.peekFirst()[1] > 100L) history.pollFirst();
        java.util.Set<Long> distinct = new java.util.HashSet<>();
        for (long[] e : history) distinct.add(e[0]);
        if (distinct.size() >= 3) {

            java.util.List<net.minecraft.core.Holder<MobEffect>> rewardPool = new java.util.ArrayList<>();
            for (long[] e : history) {
                NoteBlockInstrument played = NoteBlockInstrument.values()[(int) e[0]];
                net.minecraft.core.Holder<MobEffect> fx = musicianInstrumentEffect(played);
                if (fx != null && fx.value().isBeneficial() && !rewardPool.contains(fx)) rewardPool.add(fx);
            }
            if (!rewardPool.isEmpty()) {
                net.minecraft.core.Holder<MobEffect> reward = rewardPool.get(
                        musician.getRandom().nextInt(rewardPool.size()));
                for (ServerPlayer target : level.players()) {
                    if (!target.isAlive() || target.isSpectator()) continue;
                    boolean friendly = target == musician || (gsm.isTeamMode()
                            && myTeam != com.dorvobex.game.GameStateManager.Team.NONE
                            && myTeam == gsm.getPlayerTeam(target.getUUID()));
                    if (friendly) target.addEffect(new MobEffectInstance(reward, 300, 0));
                }
                history.clear();
            }
        }

        // Bass drum, iron xylophone and trumpets send a pulse at most once per 20 ticks. Each
        // living entity within 16 blocks takes 2 magic damage and is pushed 0.35 outward and 0.2
        // up. The musician and teammates are spared.
        if (instrument == NoteBlockInstrument.BASEDRUM || instrument == NoteBlockInstrument.IRON_XYLOPHONE
                || instrument == NoteBlockInstrument.TRUMPET || instrument == NoteBlockInstrument.TRUMPET_EXPOSED
                || instrument == NoteBlockInstrument.TRUMPET_OXIDIZED || instrument == NoteBlockInstrument.TRUMPET_WEATHERED) {
            Long next = MUSICIAN_NEXT_SONIC.get(musician.getUUID());
            if (next == null || now >= next) {
                MUSICIAN_NEXT_SONIC.put(musician.getUUID(), now + 20L);
                AABB box = AABB.ofSize(center, 32, 32, 32);
                java.util.List<LivingEntity> hit = level.getEntitiesOfClass(LivingEntity.class, box,
                        e -> e != musician && e.isAlive() && e.distanceToSqr(center) <= 256.0
                                && !(e instanceof net.minecraft.server.level.ServerPlayer victim
                                        && gsm.isTeamMode() && myTeam != com.dorvobex.game.GameStateManager.Team.NONE
                                        && myTeam == gsm.getPlayerTeam(victim.getUUID())));
                for (LivingEntity ent : hit) {
                    ent.hurt(ent.damageSources().magic(), 2.0F);
                    double dx = ent.getX() - center.x, dz = ent.getZ() - center.z;
                    double len = Math.sqrt(dx * dx + dz * dz);
                    // An entity at the exact center has no outward direction, so it is pushed
                    // straight up only, instead of dividing by zero.
                    if (len < 0.0001) { dx = 0; dz = 0; len = 1; }
                    ent.push(dx / len * 0.35, 0.2, dz / len * 0.35);
                }
            }
        }
    }

    /**
     * True when the player has completed the vanilla nether/obtain_blaze_rod advancement. False
     * when the server or the advancement is missing.
     */
    private static boolean hasDanceWithFireAdvancement(ServerPlayer player) {
        MinecraftServer server = player.level().getServer();
        if (server == null) return false;
        AdvancementHolder holder = server.getAdvancements()
                .get(Identifier.fromNamespaceAndPath("minecraft", "nether/obtain_blaze_rod"));
        if (holder == null) return false;
        return player.getAdvancements().getOrStartProgress(holder).isDone();
    }

    /**
     * Zombified piglins count as neutral even though they are Monsters. Other pathfinding mobs
     * count only when they are not Monsters.
     */
    private static boolean isNeutralMob(Entity entity) {
        if (entity instanceof net.minecraft.world.entity.monster.zombie.ZombifiedPiglin) return true;
        return entity instanceof net.minecraft.world.entity.PathfinderMob
                && !(entity instanceof net.minecraft.world.entity.monster.Monster);
    }

    /**
     * Targets of friendly_counter_attack: anything not hostile that is not a boat or minecart.
     */
    private static boolean isCounterAttackable(Entity entity) {
        return !isHostile(entity)
                && !(entity instanceof net.minecraft.world.entity.vehicle.boat.AbstractBoat)
                && !(entity instanceof net.minecraft.world.entity.vehicle.minecart.AbstractMinecart);
    }

    /**
     * Hidden 100-tick saturation, regeneration and night vision, renewed every lobby tick so they
     * never run out.
     */
    private static void applyLobbyBuffs(ServerPlayer player) {
        player.addEffect(new MobEffectInstance(MobEffects.SATURATION, 100, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.REGENERATION, 100, 0, false, false, false));
        player.addEffect(new MobEffectInstance(MobEffects.NIGHT_VISION, 100, 0, false, false, false));
    }

    /**
     * Fixed modifier ids, so applyAttrModifier can find, replace or remove its own modifier on
     * later checks.
     */
    private static final Identifier ATTACK_REDUCE_ID = Identifier.fromNamespaceAndPath("survival-contract", "attack_reduce");
    private static final Identifier ARMOR_REDUCE_ID = Identifier.fromNamespaceAndPath("survival-contract", "armor_reduce");

    /**
     * Custom percent of a challenge, clamped to 5 to 90; a missing challenge gives 50. Example: a
     * stored 120 gives 90.
     */
    private static double getCustomPct(String challengeId) {
        var c = ChallengeManager.getInstance().getChallenge(challengeId);
        return c != null ? Math.max(5, Math.min(90, c.getCustomValue())) : 50;
    }

    /**
     * Sets a modifier of pct/100 on the attribute's total. A pct of 0 removes it. An existing
     * modifier within 1e-4 of the new amount is left as is, so the 40-tick refresh does not remove
     * and re-add it each time. Example: -30 multiplies the total by 0.7.
     */
    private static void applyAttrModifier(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                          Identifier id, String name, double pct) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        AttributeModifier existing = inst.getModifier(id);
        if (pct == 0) {
            if (existing != null) inst.removeModifier(id);
            return;
        }
        AttributeModifier mod = new AttributeModifier(id, pct / 100.0, AttributeModifier.Operation.ADD_MULTIPLIED_TOTAL);
        if (existing != null) {
            if (Math.abs(existing.amount() - mod.amount()) < 1e-4) return;
            inst.removeModifier(id);
        }
        inst.addTransientModifier(mod);
    }

    /**
     * Resolves iron_ore_risk after the drops exist. Rolls are grouped per level, and one box query
     * finds raw iron at most 2 ticks old. Each drop is given to the nearest broken block within 1
     * block. Each block with drops rolls 0 to 99: below 50 the drops vanish, 50 to 59 doubles them
     * up to the stack limit, and 60 or more leaves them.
     */
    private static void processIronOreRolls(List<OreRoll> rolls) {
        if (rolls.isEmpty()) return;
        java.util.Map<ServerLevel, List<OreRoll>> byLevel = new java.util.IdentityHashMap<>();
        for (OreRoll r : rolls) byLevel.computeIfAbsent(r.level(), k -> new ArrayList<>()).add(r);
        for (java.util.Map.Entry<ServerLevel, List<OreRoll>> entry : byLevel.entrySet()) {
            ServerLevel level = entry.getKey();
            List<OreRoll> levelRolls = entry.getValue();
            double minX = Double.MAX_VALUE, minY = Double.MAX_VALUE, minZ = Double.MAX_VALUE;
            double maxX = -Double.MAX_VALUE, maxY = -Double.MAX_VALUE, maxZ = -Double.MAX_VALUE;
            for (OreRoll r : levelRolls) {
                // The box runs from each block minus 1 to plus 2, which holds the whole block and
                // one block of margin on every side.
                minX = Math.min(minX, r.pos().getX() - 1);
                minY = Math.min(minY, r.pos().getY() - 1);
                minZ = Math.min(minZ, r.pos().getZ() - 1);
                maxX = Math.max(maxX, r.pos().getX() + 2);
                maxY = Math.max(maxY, r.pos().getY() + 2);
                maxZ = Math.max(maxZ, r.pos().getZ() + 2);
            }
            List<ItemEntity> drops = level.getEntitiesOfClass(ItemEntity.class,
                    new net.minecraft.world.phys.AABB(minX, minY, minZ, maxX, maxY, maxZ),
                    ie -> ie.getItem().is(Items.RAW_IRON) && ie.getAge() <= 2);

            java.util.Map<BlockPos, List<ItemEntity>> assigned = new java.util.HashMap<>();
            for (ItemEntity ie : drops) {
                BlockPos best = null;
                double bestD = Double.MAX_VALUE;
                for (OreRoll r : levelRolls) {
                    BlockPos c = r.pos();
                    double dx = ie.getX() - (c.getX() + 0.5), dy = ie.getY() - (c.getY() + 0.5), dz = ie.getZ() - (c.getZ() + 0.5);
                    double d = dx * dx + dy * dy + dz * dz;
                    if (d < bestD) { bestD = d; best = c; }
                }
                // bestD is a squared distance, so 1.0 means within 1 block of the block center.
                // Drops further away belong to no roll.
                if (best != null && bestD <= 1.0) assigned.computeIfAbsent(best, k -> new ArrayList<>()).add(ie);
            }

            for (OreRoll r : levelRolls) {
                List<ItemEntity> mine = assigned.get(r.pos());
                if (mine == null || mine.isEmpty()) continue;
                int rollNum = ORE_RANDOM.nextInt(100);
                if (rollNum >= 60) continue;
                ServerPlayer player = level.getServer().getPlayerList().getPlayer(r.playerId());
                if (rollNum < 50) {
                    for (ItemEntity ie : mine) ie.discard();
                    if (player != null) {
                        player.sendSystemMessage(Component.translatable("survival-contract.msg.iron_ore_empty"));
                        player.playSound(SoundEvents.VILLAGER_NO, 1.0F, 1.0F);
                    }
                } else {
                    for (ItemEntity ie : mine) {
                        ItemStack stack = ie.getItem();
                        stack.setCount(Math.min(stack.getMaxStackSize(), stack.getCount() * 2));
                    }
                    if (player != null) {
                        player.sendSystemMessage(Component.translatable("survival-contract.msg.iron_ore_double"));
                        player.playSound(SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0F, 1.0F);
                    }
                }
            }
        }
    }

    /**
     * Sends the sound to this player's client only, at their own position on the master channel;
     * no other player hears it.
     */
    private static void playSoundDirect(ServerPlayer player, net.minecraft.sounds.SoundEvent sound, float volume, float pitch) {
        net.minecraft.core.Holder<net.minecraft.sounds.SoundEvent> holder = BuiltInRegistries.SOUND_EVENT.wrapAsHolder(sound);
        player.connection.send(new net.minecraft.network.protocol.game.ClientboundSoundPacket(
                holder, net.minecraft.sounds.SoundSource.MASTER,
                player.getX(), player.getY(), player.getZ(),
                volume, pitch, player.getRandom().nextLong()));
    }

    /**
     * True for ender pearls, crying obsidian, fire resistance potions of either length, and iron
     * boots carrying Soul Speed.
     */
    private static boolean isFoolBarterTarget(ItemStack s) {
        if (s.is(Items.ENDER_PEARL) || s.is(Items.CRYING_OBSIDIAN)) return true;
        if (s.is(Items.POTION)) {
            net.minecraft.world.item.alchemy.PotionContents pc = s.get(DataComponents.POTION_CONTENTS);
            if (pc != null && (pc.is(net.minecraft.world.item.alchemy.Potions.FIRE_RESISTANCE)
                    || pc.is(net.minecraft.world.item.alchemy.Potions.LONG_FIRE_RESISTANCE))) return true;
        }
        if (s.is(Items.IRON_BOOTS)) {
            net.minecraft.world.item.enchantment.ItemEnchantments ench = s.get(DataComponents.ENCHANTMENTS);
            if (ench != null && ench.keySet().stream().anyMatch(h ->
                    h.unwrapKey().map(k -> k == net.minecraft.world.item.enchantment.Enchantments.SOUL_SPEED).orElse(false))) return true;
        }
        return false;
    }

    /**
     * Status rules for one player. The part above the perSecond return runs every tick; the rest
     * runs once every 20 ticks.
     */
    private static void tickSectionRules(MinecraftServer server, ServerPlayer player, Set<String> challenges) {
        java.util.UUID playerId = player.getUUID();
        boolean perSecond = (server.getTickCount() % 20 == 0);
        ChallengeManager cm = ChallengeManager.getInstance();
        ProfessionManager pm = ProfessionManager.getInstance();

        // no_natural_regen undoes a rise in health while food is 18 or more and neither
        // regeneration nor instant health is active. Example: 14 rising to 15 is set back to 14.
        // The first check stores the current health without any change.
        float prev = regenPrevHealth.getOrDefault(playerId, player.getHealth());
        float cur = player.getHealth();
        if (challenges.contains("no_natural_regen")
                && cur > prev
                && prev > 0
                && !player.isDeadOrDying()
                && player.getFoodData().getFoodLevel() >= 18
                && !player.hasEffect(MobEffects.REGENERATION)
                && !player.hasEffect(MobEffects.INSTANT_HEALTH)) {
            player.setHealth(prev);
            cur = prev;
        }
        regenPrevHealth.put(playerId, cur);

        boolean onGround = player.onGround();
        boolean wasOnGround = prevOnGround.getOrDefault(playerId, true);
        // Vanilla resets fallDistance on landing before this end-of-tick check, so the value
        // stored on the previous tick is used.
        float fall = prevFallDistance.getOrDefault(playerId, 0f);
        prevFallDistance.put(playerId, (float) player.fallDistance);
        if (challenges.contains("brittle_bones") && !pm.isImmuneToChallenge(playerId, "brittle_bones")) {
            // On the landing tick, brittle_bones adds fall damage: fall minus 1 for falls up to 3
            // blocks, else 2. Example: 2.5 adds 1.5, and 10 adds 2. Falls of 1 or less add
            // nothing.
            if (onGround && !wasOnGround && fall > 1) {
                float extra = fall <= 3 ? fall - 1f : 2f;
                if (extra > 0) player.hurt(player.damageSources().fall(), extra);
            }
        }
        prevOnGround.put(playerId, onGround);

        // Extra exhaustion of 0.0025 per tick, 0.05 each second, under hypoglycemia.
        if (challenges.contains("hypoglycemia") && !pm.isImmuneToChallenge(playerId, "hypoglycemia")) {
            player.getFoodData().addExhaustion(0.0025f);
        }

        // A custom value of 9 locks 27 slots, 27 locks 9, and anything else or no challenge locks
        // 18. Locking starts at slot 9, the first slot after the hotbar. Example: 18 locks slots 9
        // to 26.
        if (challenges.contains("inv_slot_lock")) {
            com.dorvobex.challenge.Challenge lockChallenge = cm.getChallenge("inv_slot_lock");
            int lockValue = lockChallenge != null ? lockChallenge.getCustomValue() : 18;
            int lockCount = (lockValue == 9) ? 27 : ((lockValue == 27) ? 9 : 18);
            net.minecraft.world.entity.player.Inventory inv = player.getInventory();
            for (int i = 9; i < 9 + lockCount; i++) {
                ItemStack locked = inv.getItem(i);
                if (!locked.isEmpty()) {
                    inv.setItem(i, ItemStack.EMPTY);
                    // Items in locked slots are moved into free unlocked slots, and whatever does
                    // not fit is dropped.
                    com.dorvobex.lock.PickupGuard.pickup(inv, locked);
                    if (!locked.isEmpty()) McCompat.drop(player, locked, false);
                }
            }
        }

        if (challenges.contains("zero_gravity")) {
            boolean wasGround = zeroGWasGround.getOrDefault(playerId, true);
            boolean onGroundNow = player.onGround();
            // A jump is leaving the ground with upward speed above 0.1. Two jumps within 30 ticks
            // give 200 ticks of levitation and clear the record, so a third jump starts a new
            // pair.
            if (wasGround && !onGroundNow && player.getDeltaMovement().y > 0.1) {
                long nowTick = player.level().getGameTime();
                long last = zeroGLastJump.getOrDefault(playerId, -1000L);
                if (nowTick - last <= 30L) {
                    player.addEffect(new MobEffectInstance(MobEffects.LEVITATION, 200, 0));
                    player.sendSystemMessage(Component.translatable("survival-contract.msg.weightlessness"));
                    zeroGLastJump.remove(playerId);
                } else {
                    zeroGLastJump.put(playerId, nowTick);
                }
            }
            zeroGWasGround.put(playerId, onGroundNow);
        }

        // Asleep under insomnia, the wither effect is removed every tick.
        if (challenges.contains("insomnia") && player.isSleeping() && player.hasEffect(MobEffects.WITHER)) {
            player.removeEffect(MobEffects.WITHER);
        }

        if (!perSecond) return;

        // max_health_down lowers base max health by its percent, and health above the new maximum
        // is cut. Example: 25 turns a base of 20 into 15. The modifier is removed when the
        // challenge is absent.
        applyPctModifier(player, Attributes.MAX_HEALTH, "max_health",
                challenges.contains("max_health_down")
                        ? -cm.getChallenge("max_health_down").getCustomValue() / 100.0
                        : 0);
        if (challenges.contains("max_health_down") && player.getHealth() > player.getMaxHealth()) {
            player.setHealth(player.getMaxHealth());
        }

        // mining_slow lowers base block break speed by its percent the same way, and is removed
        // when absent.
        applyPctModifier(player, Attributes.BLOCK_BREAK_SPEED, "mining_slow",
                challenges.contains("mining_slow")
                        ? -cm.getChallenge("mining_slow").getCustomValue() / 100.0
                        : 0);

        // Insomnia night is time of day 16000 or later, later than isNightNow's 12000. Each second
        // asleep counts 20 ticks, so 15 seconds of sleep cure the night. Awake and uncured, the
        // player gets 3 seconds of slowness and wither plus 1 wither damage each second. Daytime
        // resets everything.
        if (challenges.contains("insomnia")) {
            long dayTime = player.level().getOverworldClockTime() % 24000L;
            boolean night = dayTime >= 16000L;
            if (!night) {
                insomniaCuredTonight.remove(playerId);
                insomniaSleepTicks.remove(playerId);
                if (insomniaApplied.remove(playerId)) {
                    player.removeEffect(MobEffects.SLOWNESS);
                    player.removeEffect(MobEffects.WITHER);
                }
            } else {
                if (player.isSleeping()) {
                    long slept = insomniaSleepTicks.merge(playerId, 20L, Long::sum);
                    if (slept >= 300L) {
                        insomniaCuredTonight.add(playerId);
                    }
                }
                if (!player.isSleeping() && !insomniaCuredTonight.contains(playerId)) {
                    player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, 60, 0));
                    player.addEffect(new MobEffectInstance(MobEffects.WITHER, 60, 0));
                    insomniaApplied.add(playerId);
                    player.hurt(player.damageSources().wither(), 1.0F);
                } else if (insomniaCuredTonight.contains(playerId) && insomniaApplied.remove(playerId)) {
                    player.removeEffect(MobEffects.SLOWNESS);
                    player.removeEffect(MobEffects.WITHER);
                }
            }
        }

        // dust_lung counts seconds below y 0. The endless poison is added when the count hits
        // exactly 60, so it is added once. Going back up removes poison, whatever its source, if
        // the counter existed.
        if (challenges.contains("dust_lung") && !pm.isImmuneToChallenge(playerId, "dust_lung")) {
            if (player.getY() < 0.0) {
                if (dustLungTicks.merge(playerId, 1, Integer::sum) == 60) {
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.POISON, -1, 0, false, false, true));
                    player.sendSystemMessage(Component.translatable("survival-contract.msg.dust_lung_on"));
                }
            } else {
                if (dustLungTicks.remove(playerId) != null
                        && player.hasEffect(net.minecraft.world.effect.MobEffects.POISON)) {
                    player.removeEffect(net.minecraft.world.effect.MobEffects.POISON);
                    player.sendSystemMessage(Component.translatable("survival-contract.msg.dust_lung_off"));
                }
            }
        }

        // altitude_edema works the same way above y 128, with its own counter and messages.
        if (challenges.contains("altitude_edema")) {
            if (player.getY() > 128.0) {
                if (altitudeTicks.merge(playerId, 1, Integer::sum) == 60) {
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.POISON, -1, 0, false, false, true));
                    player.sendSystemMessage(Component.translatable("survival-contract.msg.altitude_edema_on"));
                }
            } else {
                if (altitudeTicks.remove(playerId) != null
                        && player.hasEffect(net.minecraft.world.effect.MobEffects.POISON)) {
                    player.removeEffect(net.minecraft.world.effect.MobEffects.POISON);
                    player.sendSystemMessage(Component.translatable("survival-contract.msg.altitude_edema_off"));
                }
            }
        }

        // Seconds under water are counted at each per-second check. Surfacing after fewer than 5
        // gives 15 seconds of slowness II, weakness II and mining fatigue I. Example: a dive seen
        // at 3 checks is punished; one seen at 6 is not.
        if (challenges.contains("decompression")) {
            boolean under = player.isUnderWater();
            if (under) {
                decompressionTicks.merge(playerId, 1, Integer::sum);
            } else if (decompressionUnderwater.getOrDefault(playerId, false)) {
                int secs = decompressionTicks.getOrDefault(playerId, 0);
                decompressionTicks.remove(playerId);
                if (secs < 5) {
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SLOWNESS, 300, 1));
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.WEAKNESS, 300, 1));
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.MINING_FATIGUE, 300, 0));
                    player.sendSystemMessage(Component.translatable("survival-contract.msg.decompression"));
                }
            }
            decompressionUnderwater.put(playerId, under);
        }

        if (challenges.contains("hypothermia")) {
            // Cold biomes are any id starting with minecraft:snowy_, plus ice spikes and frozen
            // peaks. A biome with no key gives an empty id and never counts.
            String biomeId = biomeIdAt(player);
            boolean cold = biomeId.startsWith("minecraft:snowy_")
                    || biomeId.equals("minecraft:ice_spikes")
                    || biomeId.equals("minecraft:frozen_peaks");
            if (cold && !isWearingFullLeather(player)) {
                int secs = hypothermiaTicks.merge(playerId, 1, Integer::sum);
                // The second counter grows only from the fifth cold second on, so damage lands on
                // the 6th, 8th, 10th second and so on.
                if (secs >= 5 && hypothermiaAcc.merge(playerId, 1, Integer::sum) % 2 == 0) {
                    player.hurt(player.damageSources().freeze(), 1.0F);
                }
            } else {
                hypothermiaTicks.remove(playerId);
                hypothermiaAcc.remove(playerId);
            }
        }

        // Heat is a desert or badlands biome, or lava anywhere in a 5 by 4 by 5 box around the
        // player. A player wearing no armor and carrying a water bucket is exempt. Near lava,
        // burning starts at once; in a hot biome alone, after 5 seconds. Burning is kept at least
        // 40 ticks.
        if (challenges.contains("heatstroke")) {
            String biomeId = biomeIdAt(player);
            boolean hotBiome = biomeId.equals("minecraft:desert")
                    || biomeId.startsWith("minecraft:desert_")
                    || biomeId.contains("badlands");
            boolean nearLava = false;
            net.minecraft.core.BlockPos bp = player.blockPosition();
            for (net.minecraft.core.BlockPos pos : net.minecraft.core.BlockPos.betweenClosed(
                    bp.offset(-2, -1, -2), bp.offset(2, 2, 2))) {
                if (player.level().getBlockState(pos).is(net.minecraft.world.level.block.Blocks.LAVA)) {
                    nearLava = true;
                    break;
                }
            }
            if ((hotBiome || nearLava) && !(armorCount(player) == 0 && hasWaterBucket(player))) {
                int secs = heatstrokeTicks.merge(playerId, 1, Integer::sum);
                if (nearLava || secs >= 5) {
                    player.setRemainingFireTicks(Math.max(player.getRemainingFireTicks(), 40));
                }
            } else {
                heatstrokeTicks.remove(playerId);
            }
        }

        // At food 6 or below, hypoglycemia gives endless blindness and slowness III. Above 6,
        // blindness and slowness are removed whatever their source.
        if (challenges.contains("hypoglycemia") && !pm.isImmuneToChallenge(playerId, "hypoglycemia")) {
            if (player.getFoodData().getFoodLevel() <= 6) {
                player.addEffect(new MobEffectInstance(MobEffects.BLINDNESS, -1, 0));
                player.addEffect(new MobEffectInstance(MobEffects.SLOWNESS, -1, 2));
            } else {
                player.removeEffect(MobEffects.BLINDNESS);
                player.removeEffect(MobEffects.SLOWNESS);
            }
        }

        // exhibitionist keeps a player wearing more than two armor pieces burning for at least 40
        // ticks.
        if (challenges.contains("exhibitionist") && armorCount(player) > 2) {
            player.setRemainingFireTicks(Math.max(player.getRemainingFireTicks(), 40));
        }
    }

    /**
     * Removes this mod's modifier with the given id, then adds a new one on the base value unless
     * the amount is 0. Unlike applyAttrModifier, it rebuilds the modifier on every call.
     */
    private static void applyPctModifier(ServerPlayer player, net.minecraft.core.Holder<net.minecraft.world.entity.ai.attributes.Attribute> attr,
                                         String modId, double amount) {
        AttributeInstance inst = player.getAttribute(attr);
        if (inst == null) return;
        Identifier id = Identifier.fromNamespaceAndPath("survival-contract", modId);
        inst.removeModifier(id);
        if (amount != 0) {
            inst.addTransientModifier(new AttributeModifier(id, amount, AttributeModifier.Operation.ADD_MULTIPLIED_BASE));
        }
    }

    /**
     * Namespaced id of the biome at the player's block, or an empty string when the biome has no
     * key.
     */
    private static String biomeIdAt(ServerPlayer player) {
        java.util.Optional<net.minecraft.resources.ResourceKey<net.minecraft.world.level.biome.Biome>> key =
                player.level().getBiome(player.blockPosition()).unwrapKey();
        return key.map(k -> k.identifier().toString()).orElse("");
    }

    /**
     * Counts occupied armor slots, inventory indexes 36 to 39.
     */
    private static int armorCount(ServerPlayer p) {
        int n = 0;
        for (int i = 36; i <= 39; i++) if (!p.getInventory().getItem(i).isEmpty()) n++;
        return n;
    }

    /**
     * True when each of the four armor slots holds a leather armor piece. Any leather piece in any
     * slot counts, and an empty slot makes it false.
     */
    private static boolean isWearingFullLeather(ServerPlayer p) {
        for (int i = 36; i <= 39; i++) {
            net.minecraft.world.item.Item item = p.getInventory().getItem(i).getItem();
            if (item != Items.LEATHER_HELMET && item != Items.LEATHER_CHESTPLATE
                    && item != Items.LEATHER_LEGGINGS && item != Items.LEATHER_BOOTS) {
                return false;
            }
        }
        return true;
    }

    /**
     * True for a stack whose equippable slot is head, chest, legs or feet.
     */
    private static boolean isArmorStack(ItemStack s) {
        net.minecraft.world.item.equipment.Equippable eq = s.get(DataComponents.EQUIPPABLE);
        if (eq == null) return false;
        return eq.slot() == net.minecraft.world.entity.EquipmentSlot.HEAD
                || eq.slot() == net.minecraft.world.entity.EquipmentSlot.CHEST
                || eq.slot() == net.minecraft.world.entity.EquipmentSlot.LEGS
                || eq.slot() == net.minecraft.world.entity.EquipmentSlot.FEET;
    }

    /**
     * Searches inventory indexes 0 to 40 (hotbar, main, armor and off hand) for a water bucket.
     */
    private static boolean hasWaterBucket(ServerPlayer p) {
        for (int i = 0; i <= 40; i++) {
            if (p.getInventory().getItem(i).is(Items.WATER_BUCKET)) return true;
        }
        return false;
    }

    /**
     * Finds the first broken challenge for a player death. A mob killer's type is mapped to its
     * rule and wins if the player holds that rule. Otherwise drowning, fall, lava, fire and cactus
     * are checked in that order. Returns null when no held rule matches.
     */
    private static String resolveDeathRule(ServerPlayer dead, DamageSource source) {
        Set<String> challenges = ChallengeManager.getInstance().getPlayerChallenges(dead.getUUID());

        if (source.getEntity() instanceof net.minecraft.world.entity.Mob killer) {
            net.minecraft.world.entity.EntityType<?> type = killer.getType();
            String killRule = null;
            if (type == net.minecraft.world.entity.EntityTypes.ZOMBIE
                    || type == net.minecraft.world.entity.EntityTypes.HUSK) {
                killRule = "no_killed_by_zombie";
            } else if (type == net.minecraft.world.entity.EntityTypes.DROWNED) {
                killRule = "no_killed_by_drowned";
            } else if (type == net.minecraft.world.entity.EntityTypes.SKELETON
                    || type == net.minecraft.world.entity.EntityTypes.STRAY
                    || type == net.minecraft.world.entity.EntityTypes.BOGGED
                    || type == net.minecraft.world.entity.EntityTypes.PARCHED) {
                killRule = "no_killed_by_skeleton";
            } else if (type == net.minecraft.world.entity.EntityTypes.SPIDER
                    || type == net.minecraft.world.entity.EntityTypes.CAVE_SPIDER) {
                killRule = "no_killed_by_spider";
            } else if (type == net.minecraft.world.entity.EntityTypes.CREEPER) {
                killRule = "no_killed_by_creeper";
            } else if (type == net.minecraft.world.entity.EntityTypes.WITCH) {
                killRule = "no_killed_by_witch";
            } else if (type == net.minecraft.world.entity.EntityTypes.ENDERMAN) {
                killRule = "no_killed_by_enderman";
            } else if (type == net.minecraft.world.entity.EntityTypes.BLAZE) {
                killRule = "no_killed_by_blaze";
            } else if (type == net.minecraft.world.entity.EntityTypes.MAGMA_CUBE) {
                killRule = "no_killed_by_magma_cube";
            }
            if (killRule != null && challenges.contains(killRule)) return killRule;
        }

        if (source.is(DamageTypes.DROWN) && challenges.contains("no_drowning")) return "no_drowning";
        if (source.is(DamageTypes.FALL) && challenges.contains("no_fall_damage")) return "no_fall_damage";
        if (source.is(DamageTypes.LAVA) && challenges.contains("no_lava_damage")) return "no_lava_damage";
        if ((source.is(DamageTypes.IN_FIRE) || source.is(DamageTypes.ON_FIRE)
                || source.is(DamageTypes.HOT_FLOOR)) && challenges.contains("no_fire_damage")) return "no_fire_damage";
        if (source.is(DamageTypes.CACTUS) && challenges.contains("no_cactus")) return "no_cactus";

        return null;
    }

    /**
     * Builds the warning from the translation key survival-contract.warn. plus the challenge id,
     * then charges through the Component overload.
     */
    private static void deductAndWarn(ServerPlayer player, String challengeId, String warning) {
        deductAndWarn(player, challengeId, Component.translatable("survival-contract.warn." + challengeId));
    }

    /**
     * Skips an immune profession, then records the violation and gets its penalty from
     * ChallengeManager. A positive penalty spends one victory-immunity charge if any is left.
     * Otherwise the score is lowered, with a message and a sound. A penalty of 0 or less leaves
     * the score alone.
     */
    private static void deductAndWarn(ServerPlayer player, String challengeId, Component warning) {
        // Charging order: profession immunity first, then the recorded violation; a penalty above
        // 0 is paid by one victory-immunity charge if any is left. A penalty of 0 or less deducts
        // nothing, spends no charge and stays silent.
        if (ProfessionManager.getInstance().isImmuneToChallenge(player.getUUID(), challengeId)) return;
        GameStateManager gsm = GameStateManager.getInstance();
        int penalty = ChallengeManager.getInstance().recordViolation(player.getUUID(), challengeId);
        if (penalty > 0 && gsm.getVictoryImmunity(player.getUUID()) > 0) {
            gsm.consumeVictoryImmunity(player.getUUID());
            player.sendSystemMessage(Component.translatable("survival-contract.msg.victory_immunity_used", gsm.getVictoryImmunity(player.getUUID())));
            return;
        }
        if (penalty > 0) {
            GameStateManager.getInstance().deductScore(player.getUUID(), penalty);
            player.sendSystemMessage(Component.translatable("survival-contract.msg.violation", warning, penalty));
            playSoundDirect(player, SoundEvents.NOTE_BLOCK_PLING.value(), 1.0f, 1.0f);
        }
    }

    /**
     * Gives 15 points to every member of the winner's RED or BLUE team in team mode, otherwise to
     * the winner alone. The team message is used only when more than one player was paid, so a
     * one-member team gets the solo message. Does nothing when the server or winner is null.
     */
    private static void awardFinalGoalBonus(MinecraftServer server, ServerPlayer winner) {
        if (server == null || winner == null) return;
        GameStateManager gsm = GameStateManager.getInstance();
        java.util.List<UUID> rewardedIds = new java.util.ArrayList<>();
        if (gsm.isTeamMode()) {
            com.dorvobex.game.GameStateManager.Team team = gsm.getPlayerTeam(winner.getUUID());
            if (team == com.dorvobex.game.GameStateManager.Team.RED
                    || team == com.dorvobex.game.GameStateManager.Team.BLUE) {
                for (UUID mid : gsm.getTeamMembers(team)) {
                    gsm.addScore(mid, 15);
                    rewardedIds.add(mid);
                }
            }
        }
        if (rewardedIds.isEmpty()) {
            gsm.addScore(winner.getUUID(), 15);
            rewardedIds.add(winner.getUUID());
        }
        boolean teamReward = rewardedIds.size() > 1;
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            p.sendSystemMessage(Component.translatable(
                    teamReward ? "survival-contract.msg.final_goal_bonus_team" : "survival-contract.msg.final_goal_bonus",
                    winner.getName().getString()));
            p.playSound(SoundEvents.UI_TOAST_CHALLENGE_COMPLETE, 1.0F, 1.5F);
        }
        NetworkRegistry.broadcastScores(server);
        DorvoBex.LOGGER.info("Final goal bonus +15 awarded ({} player(s))", rewardedIds.size());
    }

    /**
     * Sends the end summary. The shown goal is the winning goal, falling back to the current one.
     * Unless the game timed out, winners come from the score ranking and get 2 victory-immunity
     * charges. An offline winner's name falls back to the first 8 characters of their UUID.
     */
    private static void broadcastGameEnd(MinecraftServer server, GameStateManager gsm) {
        GameStateManager.FinalGoal goal = gsm.winningGoal() != null ? gsm.winningGoal() : gsm.getCurrentFinalGoal();
        List<ServerPlayer> players = server.getPlayerList().getPlayers();

        boolean godslies = gsm.isGodsLies() && gsm.godsLiesEndReason() != null;
        boolean stowaway = gsm.isStowaway();
        boolean timeout = gsm.isEndedByTimeout();
        List<UUID> winners = timeout ? new ArrayList<>() : gsm.getWinnersByScore();
        if (!timeout) gsm.grantVictoryImmunity(winners, 2);
        StringBuilder winnerNames = new StringBuilder();
        for (UUID wid : winners) {
            ServerPlayer wp = server.getPlayerList().getPlayer(wid);
            if (winnerNames.length() > 0) winnerNames.append("§6, ");
            winnerNames.append("§e§l").append(wp != null ? wp.getName().getString() : wid.toString().substring(0, 8));
        }
        for (ServerPlayer p : players) {
            p.sendSystemMessage(Component.literal("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
            p.sendSystemMessage(Component.translatable("survival-contract.msg.game_end_header"));
            if (godslies) {
                boolean envoysWin = "envoys_victory".equals(gsm.godsLiesEndReason());
                p.sendSystemMessage(Component.translatable("survival-contract.msg.game_end_godslies_header"));
                p.sendSystemMessage(Component.translatable(envoysWin
                                ? "survival-contract.msg.godslies.envoys_win" : "survival-contract.msg.godslies.civilians_win"));
                p.sendSystemMessage(Component.translatable("survival-contract.msg.victors", winnerNames.toString()));
                p.sendSystemMessage(Component.translatable("survival-contract.msg.victor_immunity_note"));
            } else if (stowaway) {
                p.sendSystemMessage(Component.translatable("survival-contract.msg.game_end_stowaway_header"));
                p.sendSystemMessage(Component.translatable("survival-contract.msg.victors", winnerNames.toString()));
                p.sendSystemMessage(Component.translatable("survival-contract.msg.victor_immunity_note"));
            } else if (timeout) {
                p.sendSystemMessage(Component.translatable("survival-contract.msg.time_up_header"));
            } else {
                p.sendSystemMessage(goal != null
                        ? Component.translatable("survival-contract.msg.goal_achieved", Component.translatable("survival-contract.gui.goal." + goal.name()))
                        : Component.translatable("survival-contract.msg.no_final_goal_forced"));
                p.sendSystemMessage(Component.translatable("survival-contract.msg.victors_by_score", winnerNames.toString()));
                p.sendSystemMessage(Component.translatable("survival-contract.msg.victor_immunity_note"));
            }
            // Each player sees their own final score; in team mode the team totals and the higher
            // team, or a draw.
            p.sendSystemMessage(Component.translatable("survival-contract.msg.final_score", gsm.getScore(p.getUUID())));
            if (gsm.isTeamMode()) {
                int redTotal = gsm.getTeamScore(com.dorvobex.game.GameStateManager.Team.RED);
                int blueTotal = gsm.getTeamScore(com.dorvobex.game.GameStateManager.Team.BLUE);
                p.sendSystemMessage(Component.translatable("survival-contract.msg.team_scores", redTotal, blueTotal));
                p.sendSystemMessage(Component.translatable(redTotal > blueTotal
                        ? "survival-contract.msg.team_winner_red"
                        : blueTotal > redTotal ? "survival-contract.msg.team_winner_blue" : "survival-contract.msg.team_draw"));
            }
            p.sendSystemMessage(Component.literal("\u00a76\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550\u2550"));
            p.sendSystemMessage(Component.translatable("survival-contract.msg.back_to_lobby_5s"));
            playSoundDirect(p, SoundEvents.PLAYER_LEVELUP, 1.0f, 1.0f);
            // The score broadcast runs once for each online player, inside this loop.
            NetworkRegistry.broadcastScores(server);
            NetworkRegistry.sendSync(p);
        }
    }

    /**
     * Takes all players off each wither's boss bar and the dragon fight bar in every level through
     * accessor interfaces, then clears RandomEventManager's bars. A failure on one bar is ignored,
     * so the rest are still cleared.
     */
    public static void clearVanillaBossBars(net.minecraft.server.MinecraftServer server) {
        if (server == null) return;
        for (net.minecraft.server.level.ServerLevel level : server.getAllLevels()) {

            for (net.minecraft.world.entity.Entity entity : level.getAllEntities()) {
                if (entity instanceof net.minecraft.world.entity.boss.wither.WitherBoss wither) {
                    try {
                        ((com.dorvobex.mixin.WitherBossAccessor) wither)
                                .sc$getBossEvent().removeAllPlayers();
                    } catch (Exception ignored) {}
                }
            }

            try {
                net.minecraft.world.level.dimension.end.EnderDragonFight fight = level.getDragonFight();
                if (fight != null) {
                    ((com.dorvobex.mixin.EnderDragonFightAccessor) fight)
                            .sc$getDragonEvent().removeAllPlayers();
                }
            } catch (Exception ignored) {}
        }

        com.dorvobex.event.RandomEventManager.getInstance().clearAllBossBars();
    }

    /**
     * Clears this class's per-round maps, sets, queues and markers, plus smuggle, civilization and
     * gods-lies state. It does not change the phase or touch players. Unlike performResetForLobby,
     * it leaves SPECTATOR_REJOIN_COOLDOWN and the sync counters as they are.
     */
    public static void resetSessionStatics() {
        MID_GAME_SPECTATORS.clear();
        PENDING_PIGLIN_DEALS.clear();
        seenWithers.clear();
        ARCHER_DAMAGE_BOOSTING.clear();
        PENDING_LOBBY_TELEPORT.clear();
        PENDING_PLAYING_RESPAWN.clear();
        PENDING_SPECTATOR_JOIN.clear();
        FINISHED_COUNTDOWN = -1;
        lastSkullPlacer = null;
        FREEZE_WAS_ACTIVE = false;
        regenPrevHealth.clear();
        prevOnGround.clear();
        prevFallDistance.clear();
        insomniaSleepTicks.clear();
        insomniaCuredTonight.clear();
        insomniaApplied.clear();
        hypothermiaTicks.clear();
        hypothermiaAcc.clear();
        heatstrokeTicks.clear();
        PENDING_BRITTLE_REFLECTS.clear();
        PAIN_PROCESSING.clear();
        painLastType.clear();
        painCount.clear();
        camoSeen.clear();
        processedBarterDrops.clear();
        moonClones.clear();
        dustLungTicks.clear();
        altitudeTicks.clear();
        decompressionUnderwater.clear();
        decompressionTicks.clear();
        zeroGWasGround.clear();
        zeroGLastJump.clear();
        midnightBellNextTick = 0L;
        midnightBellLastVictim = null;
        MUSICIAN_LAST_PLAY.clear();
        MUSICIAN_TONE_HISTORY.clear();
        MUSICIAN_NEXT_SONIC.clear();
        com.dorvobex.smuggle.SmuggleManager.getInstance().reset();
        com.dorvobex.civilization.CivilizationManager.getInstance().reset();
        GameStateManager.getInstance().resetGodsLies();
    }

    /**
     * Ends a round. The phase is set to LOBBY first, so tryTeleportToLobby accepts requests from
     * the respawns below. Flags, scores, teams and this class's static state are reset, then the
     * world border, random events, tasks, lobby rules and boss bars. Players are moved last,
     * before the arena worlds are torn down.
     */
    private static void performResetForLobby(MinecraftServer server, GameStateManager gsm) {
        gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
        gsm.resetFlags();
        gsm.resetScores();
        gsm.resetGodsLies();
        ChallengeManager.getInstance().resetAllPlayers();
        NetworkRegistry.broadcastLobbyState(server);
        TeamManager.getInstance().clearTeamColors(server);
        gsm.resetPlayerTeams();
        seenWithers.clear();
        PENDING_PIGLIN_DEALS.clear();
        regenPrevHealth.clear();
        prevOnGround.clear();
        prevFallDistance.clear();
        insomniaSleepTicks.clear();
        insomniaCuredTonight.clear();
        insomniaApplied.clear();
        hypothermiaTicks.clear();
        hypothermiaAcc.clear();
        heatstrokeTicks.clear();
        PENDING_BRITTLE_REFLECTS.clear();
        PAIN_PROCESSING.clear();
        painLastType.clear();
        painCount.clear();
        camoSeen.clear();
        processedBarterDrops.clear();
        moonClones.clear();
        dustLungTicks.clear();
        altitudeTicks.clear();
        decompressionUnderwater.clear();
        decompressionTicks.clear();
        zeroGWasGround.clear();
        zeroGLastJump.clear();
        midnightBellNextTick = 0L;
        midnightBellLastVictim = null;
        FREEZE_WAS_ACTIVE = false;
        lastSkullPlacer = null;
        MID_GAME_SPECTATORS.clear();
        SPECTATOR_REJOIN_COOLDOWN.clear();
        gsm.clearLobbySpectators();
        MUSICIAN_LAST_PLAY.clear();
        MUSICIAN_TONE_HISTORY.clear();
        MUSICIAN_NEXT_SONIC.clear();
        com.dorvobex.smuggle.SmuggleManager.getInstance().reset();
        com.dorvobex.civilization.CivilizationManager.getInstance().reset();

        try {
            var border = server.overworld().getWorldBorder();
            border.setCenter(0.5, 0.5);
            border.setSize(59999968.0D);
            DorvoBex.LOGGER.info("WorldBorder reset to default");
        } catch (Exception e) {
            DorvoBex.LOGGER.error("Failed to reset WorldBorder: {}", e.getMessage());
        }
        RandomEventManager.getInstance().resetTimers();

        TaskManager.getInstance().resetAll();
        LobbyManager.getInstance().reapplyLobbyRules();
        clearVanillaBossBars(server);
        ArrayList<ServerPlayer> players = new ArrayList<>(server.getPlayerList().getPlayers());
        for (ServerPlayer p : players) {
            // A dead player is respawned instead of reset. The respawn passes alive as false in
            // the LOBBY phase, so the respawn handler queues the lobby move.
            if (!p.isAlive()) {
                server.getPlayerList().respawn(p, false, net.minecraft.world.entity.Entity.RemovalReason.KILLED);
                continue;
            }
            clearPlayerState(server, p);
            LobbyManager.getInstance().teleportToLobby(p);
            p.setGameMode(GameType.ADVENTURE);
            LobbyManager.getInstance().giveChallengeBook(p);
            p.sendSystemMessage(Component.translatable("survival-contract.msg.next_round_ready"));
            NetworkRegistry.sendSync(p);
        }
        // Arena worlds are torn down only after every living player has been moved to the lobby.
        // Saved session data is cleared last.
        ArenaWorldManager.teardownArenaWorlds(server);

        com.dorvobex.game.SessionPersistence.clear(server);
        DorvoBex.LOGGER.info("All players reset to LOBBY");
    }

    /**
     * Wipes a player's inventory, effects and experience, revokes every advancement with an
     * all-permissions command, and puts out fire. Revoking also clears the blaze-rod advancement
     * that drum play checks. A failed command is logged and the rest still runs.
     */
    public static void clearPlayerState(MinecraftServer server, ServerPlayer player) {
        player.getInventory().clearContent();
        player.removeAllEffects();
        player.experienceLevel = 0;
        player.experienceProgress = 0f;
        player.totalExperience = 0;

        try {
            net.minecraft.commands.CommandSourceStack elevatedSource = player.createCommandSourceStack()
                    .withPermission(net.minecraft.server.permissions.PermissionSet.ALL_PERMISSIONS);
            server.getCommands().performPrefixedCommand(elevatedSource, "advancement revoke @s everything");
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("Failed to revoke advancements for {}: {}",
                    player.getName().getString(), e.getMessage());
        }
        player.extinguishFire();
    }
}
