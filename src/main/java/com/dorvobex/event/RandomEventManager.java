/*
 * Runs timed hostile events against single players while the game is in its playing phase, driven
 * by a tick call from the server each game tick. Each tick advances one shared warning boss bar,
 * spawns events whose five-second warning has run out, checks each online player's per-type timers
 * to start new warnings, springs skeleton-horse traps when a player comes close, and discards
 * spawned entities once their lifetime ends. Starting an event only sends warnings and queues a
 * spawn, and processNotifications performs that spawn on a later tick. All state sits in maps of
 * one shared instance, keyed by player or entity UUID, and tick stores the server reference that
 * spawning and cleanup read.
 */
package com.dorvobex.event;

import com.dorvobex.DorvoBex;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.mixin.RabbitAccessor;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundSetSubtitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerBossEvent;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.BossEvent;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.LightningRodBlock;
import net.minecraft.world.level.block.state.BlockState;

/**
 * Random event manager — triggers random events periodically, spawns event entities,
 * cleans up expired event entities.
 */
public class RandomEventManager {
    /**
     * One shared instance; the constructor is private, so every caller works on the same timer and
     * entity maps.
     */
    public static final RandomEventManager INSTANCE = new RandomEventManager();

    public static RandomEventManager getInstance() {
        return INSTANCE;
    }

    /**
     * The constant's name() is also the key passed to GameStateManager for intervals and enable
     * checks, and it forms the translation key used by eventName.
     */
    public enum EventType {
        LIGHTNING("雷击", EventTier.B, "⚡", "目标玩家附近落下数道闪电，注意躲避", 5),
        PILLAGER_SQUAD("掠夺者小队", EventTier.S, "🏹", "一队掠夺者手持弩箭向目标发起围攻", 15),
        CAMEL_RIDER("骆驼骑士", EventTier.S, "🐪", "骆驼尸壳搭载铁长矛尸壳与焦骸双骑手，远距离冲刺突刺", 15),
        ZOMBIE_HORSE_CAVALRY("僵尸马骑兵", EventTier.S, "🧟", "一名手持铁长矛的僵尸骑着僵尸马疾驰冲来", 15),
        SKELETON_HORSE_TRAP("陷阱骷髅马", EventTier.S, "🏇", "一只可疑的骷髅马，靠近它将引来雷击并唤醒四名骷髅马骑士", 15),
        SILENT_CREEPER("无声苦力怕", EventTier.S, "💣", "悄无声息接近并爆炸的苦力怕", 15),
        SKELETON_ELITE_SQUAD("骷髅精英队", EventTier.S, "💀", "装备附魔弓与盔甲的骷髅精英小队", 15),
        KILLER_RABBIT("杀手兔", EventTier.A, "🐰", "看似可爱实则凶残的杀手兔（The Killer Rabbit）", 10),
        FOUR_BROTHERS("四郎兄弟", EventTier.A, "🐺", "四只迅捷的狼群协同围猎", 10),
        HUNGER_BOMB("饥饿炸弹", EventTier.S, "🍖", "在目标周围点燃一枚TNT，被爆炸波及且未死亡的玩家将获得30秒饥饿效果", 15),
        CRIMSON_INVASION("猩红入侵", EventTier.S, "🧟", "一只僵尸疣猪兽从下界裂隙涌入，狂暴无比", 15);

        public final String displayName;
        public final EventTier tier;
        public final String icon;
        public final String description;
        public final int score;

        EventType(String name, EventTier tier, String icon, String description, int score) {
            this.displayName = name;
            this.tier = tier;
            this.icon = icon;
            this.description = description;
            this.score = score;
        }
    }

    /**
     * Only stored on each EventType; nothing in this class branches on the tier.
     */
    public enum EventTier {
        S, A, B
    }

    /**
     * Global due tick per event type, filled by resetTimers and changed by the self-test team
     * branch; the periodic scheduling in tick reads playerNextTriggerTime instead.
     */
    private final Map<EventType, Long> nextTriggerTime = new HashMap<>();
    private final Random random = new Random();
    /**
     * Entity UUID to the absolute server tick at which cleanupExpiredEntities discards it; being a
     * key here is also what isEventEntity reports.
     */
    private final Map<UUID, Long> entityDespawnTime = new HashMap<>();
    // 陷阱骷髅马：玩家靠近后触发
    private final Set<UUID> trapHorses = new HashSet<>();

    // Hunger bomb TNTs
    private final Set<UUID> hungerBombTnts = new HashSet<>();

    // Pending event notifications: playerUuid → (eventType → triggerTime)
    private final Map<UUID, Map<EventType, Long>> pendingNotifications = new HashMap<>();

    // Per-player independent event timers: playerUuid → (eventType → nextTriggerTime)
    private final Map<UUID, Map<EventType, Long>> playerNextTriggerTime = new HashMap<>();

    /**
     * 100 ticks, five seconds at 20 ticks per second; used both as the delay before the spawn and
     * as the divisor for boss bar progress.
     */
    private static final long WARNING_TICKS = 5 * 20;
    /**
     * Player UUID to the tick their warning ends; tick prunes entries that have passed, and a
     * spawn removes the player's entry early.
     */
    private final Map<UUID, Long> warningEndTicks = new HashMap<>();

    // Unified warning boss bar — 同一时间仅显示一个事件
    private ServerBossEvent warningBossBar = null;
    /**
     * Non-null means the boss bar is currently shown; tick only updates the bar while this is set.
     */
    private UUID warningBarTarget = null;
    private long warningBarEndTick = 0;
    /**
     * 12000 ticks, ten minutes, counted from the moment of spawning.
     */
    private static final long ENTITY_LIFETIME_TICKS = 600 * 20;

    /**
     * Refreshed on every tick and cleared on stop; cleanupExpiredEntities skips all work while it
     * is null.
     */
    private MinecraftServer server;

    private RandomEventManager() {
    }

    /**
     * The server is stored before resetTimers so the new due ticks are offsets from the current
     * tick count instead of from zero.
     */
    public void onServerStart(MinecraftServer server) {
        this.server = server;
        resetTimers();
    }

    /**
     * Clears all tracking; entities already in the world are no longer tracked for despawn after
     * this.
     */
    public void onServerStop(MinecraftServer server) {
        this.server = null;
        nextTriggerTime.clear();
        entityDespawnTime.clear();
        pendingNotifications.clear();
        playerNextTriggerTime.clear();
        trapHorses.clear();
        hungerBombTnts.clear();
        clearAllBossBars();
    }

    /** 清理所有警告 BossBar（游戏结束/重置时调用，防止残留） */
    public void clearAllBossBars() {
        // The bar object itself is kept for reuse by triggerEvent; any exception while hiding it
        // is swallowed so the rest of the reset still runs.
        if (warningBossBar != null) {
            try {
                warningBossBar.removeAllPlayers();
                warningBossBar.setVisible(false);
            } catch (Exception ignored) {
            }
        }
        // Clearing the target stops tick from updating or hiding the bar again.
        warningBarTarget = null;
        warningEndTicks.clear();
    }

    /**
     * Uses tick 0 when no server is set yet; per-player timers are cleared, so tick recreates them
     * lazily with fresh random delays.
     */
    public void resetTimers() {
        long now = server != null ? server.getTickCount() : 0;
        for (EventType type : EventType.values()) {
            nextTriggerTime.put(type, now + randomTriggerDelay(type));
        }
        playerNextTriggerTime.clear();
        trapHorses.clear();
        hungerBombTnts.clear();
    }

    /** 单次触发 delay：随机间隔（分钟→tick） */
    private long randomTriggerDelay(EventType type) {
        // The configured interval is in minutes as {min, max}; max is raised to at least min so
        // the nextInt bound stays positive. For {2, 5}: minS 120, maxS 300, seconds 120 to 300
        // inclusive, result 2400 to 6000 ticks. For {5, 2} both bounds are 300, so the delay is
        // always 6000 ticks.
        int[] range = GameStateManager.getInstance().getEventInterval(type.name());
        int minS = range[0] * 60;
        int maxS = Math.max(range[0], range[1]) * 60;
        int seconds = minS + random.nextInt(maxS - minS + 1);
        return seconds * 20L;
    }

    /**
     * Order matters: the bar is updated and due spawns run before new events are started, so a
     * warning started on this tick spawns no sooner than 100 ticks later.
     */
    public void tick(MinecraftServer server) {
        this.server = server;
        long now = server.getTickCount();

        // Update unified warning boss bar progress (only one at a time)
        if (warningBarTarget != null && warningBossBar != null) {
            // Progress is the share of the warning left; with 40 ticks remaining the bar shows 40
            // / 100 = 0.4.
            long remaining = warningBarEndTick - now;
            if (remaining <= 0) {
                warningBossBar.removeAllPlayers();
                warningBossBar.setVisible(false);
                warningBarTarget = null;
            } else {
                warningBossBar.setProgress(remaining / (float) WARNING_TICKS);
            }
        }
        // Removing through the values view drops the whole map entries whose end tick has passed.
        warningEndTicks.values().removeIf(end -> end <= now);
        // Process pending notifications (5s delayed spawns)
        processNotifications(server, now);

        // Pending spawns above and entity cleanup below run in every phase; only starting new
        // events and springing traps need PLAYING.
        var gsm = GameStateManager.getInstance();
        boolean playing = gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING;

        if (playing) {
            // 每玩家独立事件计时器：每玩家维护自己的下次触发时间，随机间隔不同步
            for (var p : server.getPlayerList().getPlayers()) {
                // Timers are made per player on first sight, so players who join mid-game get
                // their own random offsets instead of sharing one schedule.
                var timers = playerNextTriggerTime.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
                for (EventType type : EventType.values()) {
                    boolean enabled = gsm.isPlayerEventEnabled(p.getUUID(), type.name());
                    if (!enabled) {
                        // A type disabled for this player still runs when the event's ban team
                        // matches the player's team.
                        GameStateManager.Team banTeam = gsm.getEventBanTeam(type.name());
                        if (banTeam != null && gsm.getPlayerTeam(p.getUUID()) == banTeam) enabled = true;
                    }
                    if (!enabled) continue;
                    // A new timer starts a full random delay from now, so nothing fires the first
                    // time a type is seen. A disabled type keeps its stored due tick untouched, so
                    // if that tick has passed by the time the type is enabled again, it fires on
                    // the next tick.
                    long due = timers.computeIfAbsent(type, k -> now + randomTriggerDelay(type));
                    if (now >= due) {
                        // Triggering only warns and queues a spawn; rescheduling right after keeps
                        // each type to at most one trigger per interval per player.
                        triggerEvent(server, type, now, List.of(p)); // 定向该玩家
                        timers.put(type, now + randomTriggerDelay(type));
                    }
                }
            }
        }

        // 陷阱骷髅马：玩家进入10格内 → 雷击 + 生成4个骷髅马（每个骑骷髅骑士）
        if (!trapHorses.isEmpty() && playing) {
            // Iterates over a copy because triggerSkeletonTrap and the else branch remove UUIDs
            // from the set during the loop.
            for (UUID horseId : new ArrayList<>(trapHorses)) {
                Entity horse = null;
                ServerLevel horseLevel = null;
                // The UUID does not record a dimension, so every level is searched until the horse
                // is found.
                for (var lvl : server.getAllLevels()) {
                    Entity e = lvl.getEntity(horseId);
                    if (e != null) {
                        horse = e;
                        horseLevel = lvl;
                        break;
                    }
                }
                // A horse that no level returns, such as one that died, was discarded or is not
                // currently loaded, is dropped from the set and never springs later.
                if (horse instanceof SkeletonHorse skelHorse && horseLevel != null) {
                    for (var p : server.getPlayerList().getPlayers()) {
                        // 100.0 is ten blocks squared; the first player in range springs the trap,
                        // and the break keeps it to one trigger per horse.
                        if (p.level() == horseLevel && p.distanceToSqr(horse) < 100.0) {
                            triggerSkeletonTrap(horseLevel, skelHorse, p);
                            break;
                        }
                    }
                } else {
                    trapHorses.remove(horseId);
                }
            }
        }

        cleanupExpiredEntities(now);
    }

    /** 陷阱骷髅马触发：雷击 + 生成4个骑骷髅骑士的骷髅马 */
    private void triggerSkeletonTrap(ServerLevel level, SkeletonHorse horse, ServerPlayer target) {
        // Removed first so the same horse cannot trigger again on later ticks; the original horse
        // stays in the world under its own despawn time.
        trapHorses.remove(horse.getUUID());
        double hx = horse.getX(), hy = horse.getY(), hz = horse.getZ();
        // All four horses and riders share one despawn tick, ten minutes from the trap firing.
        long despawnAt = server.getTickCount() + ENTITY_LIFETIME_TICKS;
        // 雷击
        var bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
        if (bolt != null) {
            bolt.setPos(hx, hy, hz);
            level.addFreshEntity(bolt);
        }
        // 生成4个骷髅马 + 骑上骷髅骑士
        for (int i = 0; i < 4; i++) {
            var newHorse = EntityTypes.SKELETON_HORSE.create(level, EntitySpawnReason.TRIGGERED);
            var skeleton = EntityTypes.SKELETON.create(level, EntitySpawnReason.TRIGGERED);
            if (newHorse != null && skeleton != null) {
                // Offsets are uniform in [-2, 2) blocks on each axis around the trap horse.
                double ox = hx + (random.nextDouble() * 4 - 2);
                double oz = hz + (random.nextDouble() * 4 - 2);
                newHorse.setPos(ox, hy, oz);
                newHorse.setTamed(true);
                skeleton.setPos(ox, hy + 1, oz);
                skeleton.setItemSlot(EquipmentSlot.HEAD, enchanted(level, Items.IRON_HELMET, Enchantments.PROTECTION, 3));
                skeleton.setItemSlot(EquipmentSlot.MAINHAND, enchanted(level, Items.BOW, Enchantments.POWER, 2));
                skeleton.setTarget(target);
                level.addFreshEntity(newHorse);
                level.addFreshEntity(skeleton);
                // Mounting is done after both entities are added to the level.
                skeleton.startRiding(newHorse);
                entityDespawnTime.put(newHorse.getUUID(), despawnAt);
                entityDespawnTime.put(skeleton.getUUID(), despawnAt);
            }
        }
        target.sendSystemMessage(Component.translatable("survival-contract.msg.event_skeleton_horse_awake"));
        target.playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 5.0f, 1.0f);
        DorvoBex.LOGGER.info("Skeleton horse trap triggered by {}", target.getName().getString());
    }

    /** 附近是否有避雷针（半径 radius 内） */
    private BlockPos findNearbyLightningRod(ServerLevel level, BlockPos center, int radius) {
        // Scans a cube of (2r+1)^3 blocks, 4913 for r = 8, and returns the first rod in iteration
        // order, not the nearest.
        for (BlockPos p : BlockPos.betweenClosed(center.offset(-radius, -radius, -radius),
                center.offset(radius, radius, radius))) {
            if (level.getBlockState(p).getBlock() instanceof LightningRodBlock) {
                // betweenClosed hands out one reused mutable position, so the match is copied
                // before returning.
                return p.immutable();
            }
        }
        return null;
    }

    /**
     * 沿垂直方向向上扫描，返回第一个实心方块（屋顶/悬崖），用于引雷。
     * 扫描上限 32 格。
     */
    private BlockPos findCoverBlockAbove(ServerLevel level, BlockPos playerPos) {
        // Checks 32 positions, from two to 33 blocks above the player's block, and returns the
        // first non-air block whose top face is sturdy, or null for open sky.
        BlockPos start = playerPos.above(2); // 玩家头顶上方2格开始
        for (int dy = 0; dy < 32; dy++) {
            BlockPos p = start.above(dy);
            BlockState state = level.getBlockState(p);
            if (!state.isAir() && state.isFaceSturdy(level, p, Direction.UP)) {
                return p.immutable();
            }
        }
        return null;
    }

    /**
     * True from spawn until cleanupExpiredEntities removes the UUID, whether or not the entity is
     * still alive.
     */
    public boolean isEventEntity(UUID id) {
        return entityDespawnTime.containsKey(id);
    }

    /**
     * Holds only TNT created by the hunger bomb event, until its despawn time passes.
     */
    public boolean isHungerBombTnt(UUID entityId) {
        return hungerBombTnts.contains(entityId);
    }

    /** 游戏开始时重置事件计时器 */
    public void onGameStarted(MinecraftServer server) {
        // Normal start is just resetTimers; the block below only runs when the SC_SELFTEST
        // environment variable is set.
        resetTimers();
        // SELFTEST：首个启用的事件约3秒后触发
        if (System.getenv("SC_SELFTEST") != null) {
            long now = server.getTickCount();
            var gsm = GameStateManager.getInstance();
            if (gsm.isTeamMode()) {
                boolean first = true;
                for (EventType type : EventType.values()) {
                    if (!gsm.isEventEnabled(type.name())) continue;
                    // Team mode only edits the global map: the first enabled type becomes due in
                    // 60 ticks (three seconds), and the others keep the values resetTimers just
                    // set.
                    nextTriggerTime.put(type, first ? (now + 60) : nextTriggerTime.get(type));
                    first = false;
                }
            } else {
                for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                    boolean firstP = true;
                    var timers = playerNextTriggerTime.computeIfAbsent(p.getUUID(), k -> new HashMap<>());
                    for (EventType type : EventType.values()) {
                        if (!gsm.isPlayerEventEnabled(p.getUUID(), type.name())) continue;
                        // Otherwise each online player gets their first enabled type due in 60
                        // ticks and a normal random delay for the rest.
                        timers.put(type, firstP ? (now + 60) : (now + randomTriggerDelay(type)));
                        firstP = false;
                    }
                }
            }
            DorvoBex.LOGGER.info("[SELFTEST] event trigger accelerated (first enabled event in 3s)");
        }
    }

    /** 事件类型的本地化名称 */
    private static Component eventName(EventType type) {
        // Builds the key from the constant name, so renaming a constant needs a matching
        // translation entry.
        return Component.translatable("survival-contract.event." + type.name() + ".name");
    }

    /**
     * 触发事件。{@code candidates} 为目标候选池，为空时不触发。
     * 全员列表用于向附近玩家发送预警提示。
     */
    private void triggerEvent(MinecraftServer server, EventType type, long now,
                              List<ServerPlayer> candidates) {
        // A snapshot of online players, used only to reach nearby players for warnings.
        var players = new ArrayList<>(server.getPlayerList().getPlayers());
        // 无候选目标则不触发
        if (candidates.isEmpty()) return;
        // tick always passes a single player, so that player is the target; larger pools pick one
        // at random.
        ServerPlayer target = candidates.get(random.nextInt(candidates.size()));
        Component warnMsg = Component.translatable("survival-contract.msg.event_warning", type.icon, eventName(type));
        target.sendSystemMessage(warnMsg);
        for (ServerPlayer p : players) {
            if (p == target) continue;
            // Players within 30 blocks of the target get their own warning naming the target.
            if (p.distanceTo(target) < 30) {
                p.sendSystemMessage(Component.translatable("survival-contract.msg.event_warning_near", eventName(type), target.getName().getString()));
            }
        }
        // Title + subtitle
        Component title = Component.translatable("survival-contract.msg.event_title", eventName(type));
        Component subtitle = Component.translatable("survival-contract.msg.event_subtitle_5s");
        // Title and subtitle go to the target and to the same 30-block group that got the chat
        // warning.
        showTitle(target, title, subtitle);
        for (ServerPlayer p : players) {
            if (p != target && p.distanceTo(target) < 30) {
                showTitle(p, title, subtitle);
            }
        }
        // Records when this player's warning ends; processNotifications removes it early at spawn
        // time.
        warningEndTicks.put(target.getUUID(), now + WARNING_TICKS);

        // Unified warning boss bar — 同一时间仅一个事件
        if (warningBossBar == null) {
            // Created once on first use and reused afterwards; only its name, progress, visibility
            // and audience change per event.
            warningBossBar = new ServerBossEvent(UUID.randomUUID(), title, BossEvent.BossBarColor.WHITE, BossEvent.BossBarOverlay.PROGRESS);
            warningBossBar.setDarkenScreen(false); warningBossBar.setPlayBossMusic(false);
        }
        // Clear stale subscribers then add only target + nearby
        warningBossBar.removeAllPlayers();
        warningBossBar.setName(title); warningBossBar.setProgress(1.0f); warningBossBar.setVisible(true);
        warningBossBar.addPlayer(target);
        for (ServerPlayer p : players) {
            if (p != target && p.distanceTo(target) < 30) {
                warningBossBar.addPlayer(p);
            }
        }
        // Target and end tick drive the countdown in tick; the bar hides once warningBarEndTick is
        // reached.
        warningBarTarget = target.getUUID();
        warningBarEndTick = now + WARNING_TICKS;

        // After the bell, the spawn is queued WARNING_TICKS ahead; entries are keyed by type, so a
        // second trigger of the same type before the spawn only moves its time.
        target.playSound(SoundEvents.BELL_BLOCK, 5.0f, 0.5f);
        // 预警结束后生成事件实体
        pendingNotifications.computeIfAbsent(target.getUUID(), k -> new HashMap<>())
                .put(type, now + WARNING_TICKS);
    }

    /**
     * Timings are fade-in 5, stay 60 and fade-out 10 ticks, sent before the text packets so the
     * new title uses them.
     */
    private static void showTitle(ServerPlayer p, Component title, Component subtitle) {
        p.connection.send(new ClientboundSetTitlesAnimationPacket(5, 60, 10));
        p.connection.send(new ClientboundSetSubtitleTextPacket(subtitle));
        p.connection.send(new ClientboundSetTitleTextPacket(title));
    }

    // ====== Notification processing ======

    private void processNotifications(MinecraftServer server, long now) {
        // Both loops run over copies, because entries are removed from the maps inside them.
        for (var playerEntry : new ArrayList<>(pendingNotifications.entrySet())) {
            for (var eventEntry : new ArrayList<>(playerEntry.getValue().entrySet())) {
                if (now >= eventEntry.getValue()) {
                    // If the player is offline when the spawn is due, the entry is still removed,
                    // so that event is dropped.
                    ServerPlayer player = server.getPlayerList().getPlayer(playerEntry.getKey());
                    if (player != null) {
                        spawnEventEntity(player, eventEntry.getKey());
                        warningEndTicks.remove(playerEntry.getKey());
                    }
                    playerEntry.getValue().remove(eventEntry.getKey());
                }
            }
            if (playerEntry.getValue().isEmpty()) {
                pendingNotifications.remove(playerEntry.getKey());
            }
        }
    }

    /** 构造带指定附魔的物品。 */
    private static ItemStack enchanted(ServerLevel level, Item item,
                                       ResourceKey<Enchantment> key,
                                       int lv) {
        // Both lookups throw if the registry has no such enchantment; any enchantments already on
        // the stack are kept and the given level is set on top.
        ItemStack stack = new ItemStack(item);
        Holder<Enchantment> holder = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
        ItemEnchantments.Mutable mut = new ItemEnchantments.Mutable(
                stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        mut.set(holder, lv);
        stack.set(DataComponents.ENCHANTMENTS, mut.toImmutable());
        return stack;
    }

    // Find spawn near player (above a non-solid block over solid ground)
    private BlockPos findSafeSpawnNear(ServerPlayer player, int r) {
        // Tries up to eight random columns with offsets from -r to r-1 (for r = 8, -8 to 7) and
        // falls back to the player's own block position.
        ServerLevel level = player.level();
        double px = player.getX(), pz = player.getZ();
        for (int attempt = 0; attempt < 8; attempt++) {
            int ox = random.nextInt(r * 2) - r;
            int oz = random.nextInt(r * 2) - r;
            // The (int) casts truncate toward zero, so at negative coordinates the column is
            // shifted one block toward zero.
            int fx = (int) px + ox, fz = (int) pz + oz;
            // Scans down from Y 120, or from r blocks above the player when that is higher, for
            // the first non-solid block above a solid one and returns the block above it.
            for (int y = Math.max(120, (int) player.getY() + r); y > 2; y--) {
                BlockPos bp = new BlockPos(fx, y, fz);
                BlockState state = level.getBlockState(bp);
                BlockState below = level.getBlockState(bp.below());
                if (!state.isSolid() && below.isSolid()) return bp.above();
            }
        }
        return player.blockPosition();
    }

    // Find a 2-block-high air pocket (cave) near player for underground spawns
    private BlockPos findCaveSpawnNear(ServerPlayer player, int r) {
        ServerLevel level = player.level();
        double px = player.getX(), pz = player.getZ();
        int py = (int) player.getY();
        for (int attempt = 0; attempt < 10; attempt++) {
            int ox = random.nextInt(r * 2) - r;
            int oz = random.nextInt(r * 2) - r;
            int fx = (int) px + ox, fz = (int) pz + oz;
            // Scan from near player's Y downward for a cave air-pocket
            for (int y = py - 1; y > Math.max(py - 24, level.getMinY() + 1); y--) {
                BlockPos bp = new BlockPos(fx, y, fz);
                BlockState here = level.getBlockState(bp);
                BlockState above = level.getBlockState(bp.above());
                BlockState below = level.getBlockState(bp.below());
                // Need 2 blocks of air with solid floor
                if (!here.isSolid() && !above.isSolid() && below.isSolid()) {
                    return bp;
                }
            }
        }
        // Null lets spawnEventEntity keep the surface position it already found.
        return null; // No cave found nearby
    }

    /**
     * Keeps the position if it is clear, else tries up to eight blocks straight above it, else
     * runs a fresh surface search with radius 8.
     */
    private BlockPos ensureSpawnHeadroom(ServerLevel level, BlockPos pos, ServerPlayer player) {
        if (isClearForEventMob(level, pos)) return pos;
        for (int y = pos.getY() + 1; y <= pos.getY() + 8; y++) {
            BlockPos bp = new BlockPos(pos.getX(), y, pos.getZ());
            if (isClearForEventMob(level, bp)) return bp;
        }
        BlockPos surface = findSafeSpawnNear(player, 8);
        return surface != null ? surface : pos;
    }

    private boolean isClearForEventMob(ServerLevel level, BlockPos pos) {
        // Needs a solid floor plus three blocks above it, from pos up, that are neither solid,
        // liquid nor suffocating.
        if (!level.getBlockState(pos.below()).isSolid()) return false;
        for (int dy = 0; dy < 3; dy++) {
            BlockPos bp = pos.above(dy);
            BlockState s = level.getBlockState(bp);
            if (s.isSolid() || s.liquid() || s.isSuffocating(level, bp)) return false;
        }
        return true;
    }

    // Spawn the actual event entity near player
    private void spawnEventEntity(ServerPlayer player, EventType type) {
        // Runs when the warning ends: picks a position, spawns the entities for the type, tags
        // each with one shared despawn tick, then messages the player and plays a sound.
        ServerLevel level = player.level();
        // Find safe spawn near player
        BlockPos safe = findSafeSpawnNear(player, 8);
        // 50% chance to spawn in a cave if one is nearby
        if (random.nextBoolean()) {
            BlockPos cave = findCaveSpawnNear(player, 12);
            if (cave != null) safe = cave;
        }
        // Every spawn point, cave or surface, goes through the headroom check before use.
        safe = ensureSpawnHeadroom(level, safe, player);
        long despawnAt = server.getTickCount() + ENTITY_LIFETIME_TICKS;
        // X and Z are moved to the block centre; Y stays at the block's floor.
        double x = safe.getX() + 0.5, y = safe.getY(), z = safe.getZ() + 0.5;
        DorvoBex.LOGGER.info("Spawning event {} for {} at ({},{},{})",
            type.displayName, player.getName().getString(), x, y, z);

        switch (type) {
            case LIGHTNING -> {
                // 引雷优先级：
                // 1. 附近（8格内）有避雷针 → 劈避雷针
                // 2. 玩家头顶有遮挡方块（屋顶等）→ 劈遮挡物的顶部
                // 3. 玩家露天 → 直接劈玩家
                double strikeX = player.getX(), strikeY = player.getY(), strikeZ = player.getZ();
                // The lightning event ignores the spawn position above and strikes near the player
                // instead.
                BlockPos rodPos = findNearbyLightningRod(level, player.blockPosition(), 8);
                if (rodPos != null) {
                    strikeX = rodPos.getX() + 0.5;
                    strikeY = rodPos.getY();
                    strikeZ = rodPos.getZ() + 0.5;
                    player.sendSystemMessage(Component.translatable("survival-contract.msg.event_lightning_rod"));
                } else {
                    BlockPos coverTop = findCoverBlockAbove(level, player.blockPosition());
                    if (coverTop != null) {
                        strikeX = coverTop.getX() + 0.5;
                        // One block above the cover block, so the bolt lands on its top face
                        // instead of inside it.
                        strikeY = coverTop.getY() + 1;
                        strikeZ = coverTop.getZ() + 0.5;
                        player.sendSystemMessage(Component.translatable("survival-contract.msg.event_lightning_cover"));
                    }
                }
                // 先发爆炸粒子，再劈落闪电
                level.sendParticles(ParticleTypes.EXPLOSION,
                    strikeX, strikeY, strikeZ, 10, 0.1, 0.1, 0.1, 0.01);
                var bolt = EntityTypes.LIGHTNING_BOLT.create(level, EntitySpawnReason.TRIGGERED);
                if (bolt != null) {
                    bolt.setPos(strikeX, strikeY, strikeZ);
                    level.addFreshEntity(bolt);
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_lightning"));
                player.playSound(SoundEvents.LIGHTNING_BOLT_IMPACT, 5.0f, 0.8f);
            }
            case PILLAGER_SQUAD -> {
                // The bound is re-rolled on every check, giving three or four pillagers: indexes 0
                // to 2 always pass, and index 3 passes only when nextInt(2) returns 1, a
                // one-in-two chance.
                for (int i = 0; i < 3 + random.nextInt(2); i++) {
                    var pillager = EntityTypes.PILLAGER.create(level, EntitySpawnReason.TRIGGERED);
                    if (pillager != null) {
                        // Each pillager lands in an 8-by-8 square, offsets in [-4, 4), around the
                        // spawn point at the same height.
                        double ox = x + random.nextDouble() * 8 - 4;
                        double oz = z + random.nextDouble() * 8 - 4;
                        pillager.setPos(ox, y, oz);
                        pillager.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.CROSSBOW));
                        pillager.setTarget(player);
                        level.addFreshEntity(pillager);
                        entityDespawnTime.put(pillager.getUUID(), despawnAt);
                    }
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_pillager_squad"));
                player.playSound(SoundEvents.RAVAGER_ROAR, 2.0f, 1.2f);
            }
            case CAMEL_RIDER -> {
                var camel = EntityTypes.CAMEL_HUSK.create(level, EntitySpawnReason.TRIGGERED);
                var husk = EntityTypes.HUSK.create(level, EntitySpawnReason.TRIGGERED);
                var parched = EntityTypes.PARCHED.create(level, EntitySpawnReason.TRIGGERED);
                // All three must be created or none is spawned, though the message and sound below
                // still play.
                if (camel != null && husk != null && parched != null) {
                    camel.setPos(x, y, z);
                    husk.setPos(x, y + 1, z);
                    parched.setPos(x, y + 1, z);
                    husk.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SPEAR));
                    husk.setTarget(player);
                    parched.setTarget(player);
                    level.addFreshEntity(camel);
                    level.addFreshEntity(husk);
                    level.addFreshEntity(parched);
                    // Both riders mount the same camel after all three entities are in the level.
                    husk.startRiding(camel);
                    parched.startRiding(camel);
                    entityDespawnTime.put(camel.getUUID(), despawnAt);
                    entityDespawnTime.put(husk.getUUID(), despawnAt);
                    entityDespawnTime.put(parched.getUUID(), despawnAt);
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_camel_rider"));
                player.playSound(SoundEvents.CAMEL_HUSK_AMBIENT, 2.0f, 1.0f);
            }
            case ZOMBIE_HORSE_CAVALRY -> {
                var horse = EntityTypes.ZOMBIE_HORSE.create(level, EntitySpawnReason.TRIGGERED);
                var zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED);
                if (horse != null && zombie != null) {
                    horse.setPos(x, y, z);
                    horse.setTamed(true);
                    // The rider starts one block above the horse and mounts it after both are
                    // added.
                    zombie.setPos(x, y + 1, z);
                    zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SPEAR));
                    zombie.setTarget(player);
                    level.addFreshEntity(horse);
                    level.addFreshEntity(zombie);
                    zombie.startRiding(horse);
                    entityDespawnTime.put(horse.getUUID(), despawnAt);
                    entityDespawnTime.put(zombie.getUUID(), despawnAt);
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_zombie_horse"));
                player.playSound(SoundEvents.ZOMBIE_HORSE_AMBIENT, 2.0f, 1.0f);
            }
            case SKELETON_HORSE_TRAP -> {
                // 陷阱骷髅马：单只骷髅马，玩家靠近10格内触发
                var horse = EntityTypes.SKELETON_HORSE.create(level, EntitySpawnReason.TRIGGERED);
                if (horse != null) {
                    horse.setPos(x, y, z);
                    horse.setTamed(true);
                    level.addFreshEntity(horse);
                    entityDespawnTime.put(horse.getUUID(), despawnAt);
                    // Added to the trap set only here; tick then watches it for players within ten
                    // blocks.
                    trapHorses.add(horse.getUUID());
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_skeleton_horse_hint"));
                player.playSound(SoundEvents.SKELETON_HORSE_AMBIENT, 2.0f, 1.0f);
            }
            case SILENT_CREEPER -> {
                var creeper = EntityTypes.CREEPER.create(level, EntitySpawnReason.TRIGGERED);
                if (creeper != null) {
                    creeper.setPos(x, y, z);
                    // Silenced so its presence and fuse give no audible cue.
                    creeper.setSilent(true);
                    creeper.setTarget(player);
                    level.addFreshEntity(creeper);
                    entityDespawnTime.put(creeper.getUUID(), despawnAt);
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_silent_creeper"));
            }
            case SKELETON_ELITE_SQUAD -> {
                var squad = List.of(EntityTypes.STRAY, EntityTypes.PARCHED, EntityTypes.BOGGED);
                for (var et : squad) {
                    // The cast assumes every listed type creates a Monster, which setTarget and
                    // setItemSlot are called through.
                    Monster e = (Monster) et.create(level, EntitySpawnReason.TRIGGERED);
                    if (e != null) {
                        e.setPos(x + random.nextDouble() * 8 - 4, y, z + random.nextDouble() * 8 - 4);
                        e.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.BOW));
                        e.setTarget(player);
                        level.addFreshEntity(e);
                        entityDespawnTime.put(e.getUUID(), despawnAt);
                    }
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_skeleton_elite"));
                player.playSound(SoundEvents.WITHER_SKELETON_AMBIENT, 2.0f, 1.0f);
            }
            case KILLER_RABBIT -> {
                for (int i = 0; i < 2; i++) {
                    var rabbit = EntityTypes.RABBIT.create(level, EntitySpawnReason.TRIGGERED);
                    if (rabbit != null) {
                        // The first rabbit sits at the spawn point and the second 1.2 blocks along
                        // X and 0.6 along Z.
                        rabbit.setPos(x + (i == 0 ? 0 : 1.2), y, z + (i == 0 ? 0 : 0.6));
                        // Use accessor mixin to set the variant
                        if (rabbit instanceof RabbitAccessor acc) {
                            acc.dorvobex$invokeSetVariant(Rabbit.Variant.EVIL);
                        }
                        rabbit.setCustomName(Component.translatable("survival-contract.entity.killer_rabbit.name"));
                        rabbit.setCustomNameVisible(true);
                        rabbit.setTarget(player);
                        level.addFreshEntity(rabbit);
                        entityDespawnTime.put(rabbit.getUUID(), despawnAt);
                    }
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_killer_rabbit"));
                player.playSound(SoundEvents.RABBIT_HURT, 2.0f, 0.5f);
            }
            case FOUR_BROTHERS -> {
                for (int i = 0; i < 4; i++) {
                    var wolf = EntityTypes.WOLF.create(level, EntitySpawnReason.TRIGGERED);
                    if (wolf != null) {
                        wolf.setPos(x + random.nextDouble() * 6 - 3, y, z + random.nextDouble() * 6 - 3);
                        // The wolf is added to the level before its target, effect and attribute
                        // are set.
                        wolf.setAggressive(true); level.addFreshEntity(wolf);
                        wolf.setTarget(player);
                        // Duration -1 makes the effect last indefinitely; amplifier 1 is level II,
                        // with particles and icon hidden.
                        wolf.addEffect(new MobEffectInstance(MobEffects.SPEED, -1, 1, false, false, false));
                        // Give enhanced attack damage
                        try {
                            var damageAttr = wolf.getAttribute(Attributes.ATTACK_DAMAGE);
                            // Raises the base attack damage to 6.0; a failure is only logged and
                            // the wolf still spawns and is tracked.
                            if (damageAttr != null) damageAttr.setBaseValue(6.0);
                        } catch (Exception e) {
                            DorvoBex.LOGGER.warn("Failed to enhance wolf attribute: {}", e.getMessage());
                        }
                        entityDespawnTime.put(wolf.getUUID(), despawnAt);
                    }
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_four_brothers"));
                player.playSound(SoundEvents.IRON_GOLEM_HURT, 2.0f, 1.2f);
            }
            case HUNGER_BOMB -> {
                var tnt = EntityTypes.TNT.create(level, EntitySpawnReason.TRIGGERED);
                if (tnt != null) {
                    // The TNT lands in the player's block or one of its eight neighbours, since
                    // nextInt(3) - 1 gives -1, 0 or 1.
                    double tx = player.blockPosition().getX() + (random.nextInt(3) - 1) + 0.5;
                    double tz = player.blockPosition().getZ() + (random.nextInt(3) - 1) + 0.5;
                    tnt.setPos(tx, player.getY(), tz);
                    // 40 ticks, two seconds at 20 ticks per second.
                    tnt.setFuse(40); // 2s fuse
                    level.addFreshEntity(tnt);
                    entityDespawnTime.put(tnt.getUUID(), despawnAt);
                    // Recorded so isHungerBombTnt can tell this TNT apart from any other.
                    hungerBombTnts.add(tnt.getUUID());
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_hunger_bomb"));
                player.playSound(SoundEvents.TNT_PRIMED, 2.0f, 1.0f);
            }
            case CRIMSON_INVASION -> {
                var zoglin = EntityTypes.ZOGLIN.create(level, EntitySpawnReason.TRIGGERED);
                if (zoglin != null) {
                    zoglin.setPos(x, y, z);
                    zoglin.setTarget(player);
                    level.addFreshEntity(zoglin);
                    entityDespawnTime.put(zoglin.getUUID(), despawnAt);
                }
                player.sendSystemMessage(Component.translatable("survival-contract.msg.event_crimson_invasion"));
                player.playSound(SoundEvents.ZOGLIN_AMBIENT, 2.0f, 1.0f);
            }
        }
    }

    /**
     * Once an entry is due it is discarded from every level where it is found and dropped from all
     * three tracking sets; entities already gone are simply not found.
     */
    private void cleanupExpiredEntities(long now) {
        for (var entry : new ArrayList<>(entityDespawnTime.entrySet())) {
            // While no server is set, due entries stay in the map and are handled on a later tick.
            if (now >= entry.getValue() && server != null) {
                for (var level : server.getAllLevels()) {
                    var e = level.getEntity(entry.getKey());
                    if (e != null) e.discard();
                }
                entityDespawnTime.remove(entry.getKey());
                hungerBombTnts.remove(entry.getKey());
                trapHorses.remove(entry.getKey());
            }
        }
    }
}
