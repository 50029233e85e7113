/*
 * Assigns each player one timed task at a time, tracks progress from kill, item, block and tick
 * events, and awards score when a task is completed. issueNewTask builds a candidate pool, filters
 * it by challenge conflicts and recent IDs, and picks one at random; tick() reassigns tasks that
 * are missing, completed or expired. Under the task-rush rule, issueNewTask defers to
 * issueRushTasksToAll, which gives every online player a copy of one shared template. All state
 * lives in per-player maps on a single instance, alongside server-wide rush counters. resetAll
 * clears all of it, and the restore methods reload it.
 */
package com.dorvobex.task;

import com.dorvobex.DorvoBex;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.stats.Stats;
import net.minecraft.tags.TagKey;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.biome.Biomes;

/**
 * Singleton with no internal locking, so every call has to come from one thread (the server thread
 * that drives tick and the event handlers).
 */
public class TaskManager {
    public static final TaskManager INSTANCE = new TaskManager();

    /**
     * Tier fixes the score paid on completion: S pays 6, A pays 4 and B pays 2.
     */
    public enum TaskTier { S, A, B }
    public enum TaskType { KILL_MOB, CRAFT_ITEM, USE_ITEM, MINE_BLOCK, ADVANCEMENT }

    /**
     * Holds the mutable progress of one assignment. Tasks from the generators are fresh objects on
     * every draw, and rush mode gives each player its own copy, so currentAmount is never shared
     * between players.
     */
    public static class PlayerTask {
        public final String id;
        public final String displayName;
        public final TaskTier tier;
        public final TaskType type;
        public final String targetId; // item, block or entity id
        public final int requiredAmount;
        /**
         * Raised by the event handlers and by tick(); only checkCompletion compares it against
         * requiredAmount.
         */
        public int currentAmount = 0;
        /**
         * Set once by checkCompletion and never cleared. It makes every handler ignore further
         * events, and it is what tick() looks for when it reassigns.
         */
        public boolean completed = false;
        /**
         * Absolute game time at which tick() replaces the task; zero until the task is issued or
         * restored.
         */
        public long expireTick = 0;

        public PlayerTask(String id, String displayName, TaskTier tier, TaskType type, String targetId, int requiredAmount) {
            this.id = id;
            this.displayName = displayName;
            this.tier = tier;
            this.type = type;
            this.targetId = targetId;
            this.requiredAmount = requiredAmount;
        }

        public int getScore() {
            return switch (tier) {
                case S -> 6;
                case A -> 4;
                case B -> 2;
            };
        }

        /**
         * Conflict keys for this task, in "domain:identifier" format
         * ("craft:xxx", "item:xxx", "mine:xxx"). A task is filtered out when
         * one of the player's challenges lists any of these keys.
         */
        public Set<String> conflictKeys() {
            // KILL_MOB falls into the default branch and yields no keys, so kill tasks, including
            // find_quarters_1, are never removed by the conflict filter.
            return switch (type) {
                // A crafting target produces two keys, so it conflicts both with a challenge on
                // crafting it and with one on the item itself.
                case CRAFT_ITEM -> Set.of("craft:" + targetId, "item:" + targetId);
                case USE_ITEM -> Set.of("item:" + targetId);
                case MINE_BLOCK -> Set.of("mine:" + targetId);
                default -> Set.of();
            };
        }
    }

    /**
     * Shared across the per-player draw and the rush draw, so the picks are not reproducible
     * between runs.
     */
    private final Random random = new Random();
    /**
     * One task per player UUID. Entries for offline players are dropped in tick() only when their
     * task has completed or expired.
     */
    private final Map<UUID, PlayerTask> activeTasks = new HashMap<>();
    /**
     * IDs handed out recently, checked by the draw to avoid repeats; issueNewTask trims it once it
     * grows past 20.
     */
    private final Map<UUID, Set<String>> recentTaskIds = new HashMap<>();
    /**
     * Count of draws per player. The first two force B tier, and each call to issueNewTask counts,
     * including the retry inside refreshTaskNow.
     */
    private final Map<UUID, Integer> issuedCounts = new HashMap<>();
    // Track inventory snapshot for CRAFT_ITEM task tracking
    private final Map<UUID, Map<String, Integer>> lastInventoryCounts = new HashMap<>();
    // Whether the inventory snapshot is frozen because another menu is open
    private final Map<UUID, Boolean> invSnapshotFrozen = new HashMap<>();
    // Baseline for USE_ITEM tasks: the stat value recorded on the first tick after task issue
    private final Map<UUID, Integer> useStatBaselines = new HashMap<>();
    // Track time spent in soul sand valley for find_quarters task
    private final Map<UUID, Long> soulSandValleyTicks = new HashMap<>();
    // Task rush: server-level count of issued rush tasks (the first two are forced to B tier)
    private int rushIssuedCount = 0;
    /**
     * Server tick of the last rush assignment. Long.MIN_VALUE never equals a real tick count, so
     * the first rush call always goes ahead.
     */
    private long lastRushIssueTick = Long.MIN_VALUE;
    /**
     * 20 ticks per second × 60 × 10 = 12000 ticks.
     */
    private static final long TASK_LIFETIME_TICKS = 20L * 60 * 10; // 10 minutes
    /**
     * Set and cleared by the lifecycle hooks; the methods shown take the server from their
     * arguments or the player instead.
     */
    private MinecraftServer server;

    private TaskManager() {}

    public static TaskManager getInstance() { return INSTANCE; }

    /**
     * Clears only the task, recent and issued-count maps. Tracking snapshots and the rush counters
     * remain until resetAll runs.
     */
    public void onServerStart(MinecraftServer server) {
        this.server = server;
        activeTasks.clear();
        recentTaskIds.clear();
        issuedCounts.clear();
    }

    public void onServerStop(MinecraftServer server) {
        this.server = null;
    }

    /**
     * Returns null when the player has no task.
     */
    public PlayerTask getActiveTask(UUID playerId) { return activeTasks.get(playerId); }

    /**
     * Draws and assigns a new task, replacing any current one. It does nothing outside the PLAYING
     * phase or in the excluded modes, so callers must not assume a task exists afterwards.
     */
    public void issueNewTask(ServerPlayer player) {
        GameStateManager gameState = GameStateManager.getInstance();
        if (gameState.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
        // No tasks in stowaway, civilization or addon mode
        if (gameState.isStowaway() || gameState.isCivilization() || gameState.isAddon()) return;

        // Task rush: all players share the same task
        if (gameState.isRuleActive("rule_task_rush")) {
            // Rush mode reassigns everyone at once, so one player finishing a task replaces every
            // online player's task.
            issueRushTasksToAll(player.level().getServer());
            return;
        }

        Set<String> enabledChallenges = ChallengeManager.getInstance().getPlayerChallenges(player.getUUID());
        // Only the arena Nether dimension switches to the Nether pool. inEnd is computed but never
        // branches, so the End uses the normal pool.
        boolean inNether = player.level().dimension() == ArenaWorldManager.ARENA_NETHER;
        boolean inEnd = player.level().dimension() == ArenaWorldManager.ARENA_END;

        List<TaskCandidate> candidates = new ArrayList<>();

        // Nether players draw only from the fixed Nether list; everyone else draws from the
        // combined B and harder pools.
        if (inNether) {
            candidates.addAll(generateNetherTasks(enabledChallenges));
        } else {
            // B tier tasks
            candidates.addAll(generateKillMobTasks(enabledChallenges, false));
            candidates.addAll(generateCraftItemTasks(enabledChallenges, false));
            candidates.addAll(generateUseItemTasks(enabledChallenges, false));
            candidates.addAll(generateMineBlockTasks(enabledChallenges, false));
            // Harder tasks (A/S tier) share the same pool
            candidates.addAll(generateKillMobTasks(enabledChallenges, true));
            candidates.addAll(generateCraftItemTasks(enabledChallenges, true));
            candidates.addAll(generateMineBlockTasks(enabledChallenges, true));
        }

        // Filter out tasks that conflict with the player's active challenges
        ChallengeManager cm = ChallengeManager.getInstance();
        // Makes sure challenges are registered before getChallenge lookups. Unknown challenge IDs
        // return null and are skipped.
        cm.ensureRegistered();
        // Removes a candidate if any key from any of the player's challenges appears in its
        // conflictKeys. Generators already skip some items by challenge ID; this step catches the
        // rest.
        candidates.removeIf(c -> {
            for (String chId : enabledChallenges) {
                Challenge ch = cm.getChallenge(chId);
                if (ch == null) continue;
                for (String key : ch.getConflictKeys()) {
                    if (c.task.conflictKeys().contains(key)) return true;
                }
            }
            return false;
        });

        // Fallback if all candidates were filtered out
        if (candidates.isEmpty()) {
            // The same fallback is reused at each filtering step, so the draw below never sees an
            // empty list. Its id kill_zombies_3 differs from the generated kill_zombie_3.
            candidates.add(new TaskCandidate(new PlayerTask(
                    "kill_zombies_3", "击杀 3 只僵尸", TaskTier.B, TaskType.KILL_MOB, "minecraft:zombie", 3)));
        }

        // Remove recently issued tasks
        Set<String> recent = recentTaskIds.computeIfAbsent(player.getUUID(), k -> new HashSet<>());
        // This runs after the conflict fallback, so the fallback itself can be dropped here if it
        // was issued recently, which is why a second fallback follows.
        candidates.removeIf(c -> recent.contains(c.task.id));
        if (candidates.isEmpty()) {
            candidates.add(new TaskCandidate(new PlayerTask(
                    "kill_zombies_3", "击杀 3 只僵尸", TaskTier.B, TaskType.KILL_MOB, "minecraft:zombie", 3)));
        }

        // First 2 tasks always B tier (safe start)
        int issued = issuedCounts.merge(player.getUUID(), 1, Integer::sum);
        // merge returns the new count, so a player's first and second draws (1 and 2) keep only B
        // tier and the third draw is the first that can be A or S.
        if (issued <= 2) {
            candidates.removeIf(c -> c.task.tier != TaskTier.B);
            if (candidates.isEmpty()) {
                candidates.add(new TaskCandidate(new PlayerTask(
                        "kill_zombies_3", "击杀 3 只僵尸", TaskTier.B, TaskType.KILL_MOB, "minecraft:zombie", 3)));
            }
        }

        // Uniform pick: in the Nether pool of five, each task has a 1 in 5 chance, before the
        // recent and tier filters reduce it.
        TaskCandidate chosen = candidates.get(random.nextInt(candidates.size()));
        PlayerTask task = chosen.task;
        // Clearing both snapshots makes tick() take a fresh baseline on its next pass, so progress
        // made before this task is not counted toward it.
        useStatBaselines.remove(player.getUUID()); // Reset USE_ITEM baseline for new task
        lastInventoryCounts.remove(player.getUUID()); // Reset CRAFT_ITEM snapshot for new task
        // Expiry uses the player's level time; tick() checks it against overworld time.
        task.expireTick = player.level().getGameTime() + TASK_LIFETIME_TICKS;
        activeTasks.put(player.getUUID(), task);
        // Recording the id here is what excludes it from the next few draws for this player.
        recent.add(task.id);
        // Once more than 20 recent IDs are stored, trim the set down to 15
        if (recent.size() > 20) {
            // Works on a copy and then swaps it in with put. The local recent set is not touched
            // again after this point.
            Set<String> newRecent = new HashSet<>(recent);
            while (newRecent.size() > 15) {
                // Removes whichever IDs the HashSet iterator yields first, so the 15 that stay are
                // not chosen by age.
                String toRemove = newRecent.iterator().next();
                newRecent.remove(toRemove);
            }
            recentTaskIds.put(player.getUUID(), newRecent);
        }

        // Logs the raw display name; players see the translated name built by taskDisplayName.
        DorvoBex.LOGGER.info("Issued task {} to player {} (tier {})",
                task.displayName, player.getName().getString(), task.tier);

        // Sync task to client
        NetworkRegistry.sendTaskUpdate(player);
    }

    /**
     * 立即为指定玩家刷新任务（跳过 10 分钟剩余限制）。
     * 重抽后尽量换不同 id；返回是否真的刷新了。
     */
    public boolean refreshTaskNow(ServerPlayer player) {
        // Returns true only when the player ends up with a task whose id differs from the old one.
        // A false result can still leave a newly drawn task in place.
        GameStateManager gs = GameStateManager.getInstance();
        if (gs.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return false;
        // Unlike issueNewTask, this guard does not check addon mode. In addon mode, issueNewTask
        // then returns early and the old task stays, so the method returns false.
        if (gs.isStowaway() || gs.isCivilization()) return false;

        // 任务抢夺模式下不允许手动刷新
        if (gs.isRuleActive("rule_task_rush")) return false;

        // Without a current task there is nothing to compare against, so the refresh is refused.
        PlayerTask old = activeTasks.get(player.getUUID());
        if (old == null) return false;

        // 清空该任务相关的瞬态追踪，确保刷新后从零开始
        useStatBaselines.remove(player.getUUID());
        // find_quarters progress must restart, otherwise time already spent in the biome would
        // carry into the new task.
        soulSandValleyTicks.remove(player.getUUID());

        // 先正常重抽一次
        issueNewTask(player);
        // The old id is normally still in the recent set, so the first draw usually avoids it. It
        // can come back through the fallback, or once the recent set has been trimmed.
        PlayerTask newTask = activeTasks.get(player.getUUID());
        // A same-id result is possible, for example when only the kill_zombies_3 fallback was
        // left.
        if (newTask != null && newTask.id.equals(old.id)) {
            // 抽到了同一个 id：从 recent 里移除这个再抽一次，
            // 『把它当作尚未出题过的候选』
            recentTaskIds.computeIfAbsent(player.getUUID(), k -> new HashSet<>()).remove(old.id);
            // This second draw counts as another issue in issuedCounts and may still land on the
            // same id, which is then reported as false.
            issueNewTask(player);
            newTask = activeTasks.get(player.getUUID());
        }
        // Compares by id only, so a same-id task with reset progress still counts as not
        // refreshed.
        return newTask != null && !newTask.id.equals(old.id);
    }

    /**
     * 任务抢夺：为全服统一分配一个新任务。
     * 同一 tick 内被多次调用时只会执行一次，避免每个玩家都拿到不同的任务。
     */
    private void issueRushTasksToAll(MinecraftServer server) {
        // Unlike issueNewTask, this check does not cover addon mode.
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.isStowaway() || gsm.isCivilization()) return;

        // The same server tick count is used for the dedupe guard below.
        long now = server.getTickCount();
        if (now == lastRushIssueTick) return; // 同 tick 已经分过一次了，跳过
        // Stamped before the template is picked, so later calls in the same tick are skipped even
        // if the pick returns nothing.
        lastRushIssueTick = now;

        // The current pick code always returns a task, because it falls back to kill_zombies_3.
        PlayerTask template = pickRushTaskTemplate(server);
        if (template == null) return;

        // Only players online at this moment get the task. A player who joins later gets a new
        // rush round through tick(), which reassigns everyone.
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // A fresh object per player, so each player's progress and completion are tracked on
            // their own.
            PlayerTask copy = new PlayerTask(
                    template.id, template.displayName, template.tier,
                    template.type, template.targetId, template.requiredAmount);
            // Expiry is taken from each player's own level time.
            copy.expireTick = p.level().getGameTime() + TASK_LIFETIME_TICKS;
            activeTasks.put(p.getUUID(), copy);
            // Rush IDs join each player's recent set, so they are excluded from later rush picks
            // and personal draws alike. This path does not trim the set.
            recentTaskIds.computeIfAbsent(p.getUUID(), k -> new HashSet<>()).add(copy.id);
            useStatBaselines.remove(p.getUUID());
            lastInventoryCounts.remove(p.getUUID());
            soulSandValleyTicks.remove(p.getUUID());
            NetworkRegistry.sendTaskUpdate(p);
        }
        DorvoBex.LOGGER.info("[任务抢夺] 全员统一任务: {}", template.displayName);
    }

    /**
     * Builds the pool of task candidates, applies challenge conflict + recently-issued
     * filters, and returns the chosen task template. Does NOT assign to any player.
     */
    private PlayerTask pickRushTaskTemplate(MinecraftServer server) {
        // Uses the union over online players, so a task that conflicts with any player's
        // challenge, or that any player saw recently, is left out for everyone.
        Set<String> unionChallenges = new HashSet<>();
        Set<String> unionRecent = new HashSet<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            unionChallenges.addAll(ChallengeManager.getInstance().getPlayerChallenges(p.getUUID()));
            unionRecent.addAll(recentTaskIds.getOrDefault(p.getUUID(), Set.of()));
        }

        // Always the overworld pool with B and harder tiers; Nether tasks are never chosen in rush
        // mode.
        List<TaskCandidate> candidates = new ArrayList<>();
        candidates.addAll(generateKillMobTasks(unionChallenges, false));
        candidates.addAll(generateCraftItemTasks(unionChallenges, false));
        candidates.addAll(generateUseItemTasks(unionChallenges, false));
        candidates.addAll(generateMineBlockTasks(unionChallenges, false));
        candidates.addAll(generateKillMobTasks(unionChallenges, true));
        candidates.addAll(generateCraftItemTasks(unionChallenges, true));
        candidates.addAll(generateMineBlockTasks(unionChallenges, true));

        ChallengeManager cm = ChallengeManager.getInstance();
        cm.ensureRegistered();
        // Same conflict test as issueNewTask, applied to the combined challenge set.
        candidates.removeIf(c -> {
            for (String chId : unionChallenges) {
                Challenge ch = cm.getChallenge(chId);
                if (ch == null) continue;
                for (String key : ch.getConflictKeys()) {
                    if (c.task.conflictKeys().contains(key)) return true;
                }
            }
            return false;
        });
        // Unlike issueNewTask, this filter has no fallback of its own; the single empty check
        // below covers both filters.
        candidates.removeIf(c -> unionRecent.contains(c.task.id));

        // Reached if conflicts or the union of recent IDs remove every candidate.
        if (candidates.isEmpty()) {
            candidates.add(new TaskCandidate(new PlayerTask(
                    "kill_zombies_3", "击杀 3 只僵尸", TaskTier.B, TaskType.KILL_MOB, "minecraft:zombie", 3)));
        }

        // 前 2 个任务强制 B 档降低开局难度
        rushIssuedCount++;
        // Counts server-wide rounds rather than per player, so only the first two rush rounds
        // since resetAll are restricted to B tier.
        if (rushIssuedCount <= 2) {
            candidates.removeIf(c -> c.task.tier != TaskTier.B);
            if (candidates.isEmpty()) {
                candidates.add(new TaskCandidate(new PlayerTask(
                        "kill_zombies_3", "击杀 3 只僵尸", TaskTier.B, TaskType.KILL_MOB, "minecraft:zombie", 3)));
            }
        }

        // The returned object acts as a template only; issueRushTasksToAll copies it for each
        // player.
        return candidates.get(random.nextInt(candidates.size())).task;
    }

    /**
     * entityId must match targetId exactly, for example "minecraft:zombie"; no tag matching
     * applies here.
     */
    public void onMobKilled(ServerPlayer player, String entityId) {
        PlayerTask task = activeTasks.get(player.getUUID());
        if (task == null || task.completed) return;
        if (task.type != TaskType.KILL_MOB) return;
        if (!task.targetId.equals(entityId)) return;
        task.currentAmount++;
        checkCompletion(player, task);
    }

    /**
     * Each call adds exactly one, so tick() calls it once per unit of CRAFT_ITEM inventory
     * increase. The exact targetId match means tag targets never match here.
     */
    public void onItemAction(ServerPlayer player, String itemId, TaskType actionType) {
        PlayerTask task = activeTasks.get(player.getUUID());
        if (task == null || task.completed) return;
        if (task.type != actionType) return;
        if (!task.targetId.equals(itemId)) return;
        task.currentAmount++;
        checkCompletion(player, task);
    }

    /**
     * Also used for "minecraft:stone" tasks; the block id reported by the caller decides what
     * counts.
     */
    public void onBlockMined(ServerPlayer player, String blockId) {
        PlayerTask task = activeTasks.get(player.getUUID());
        if (task == null || task.completed) return;
        if (task.type != TaskType.MINE_BLOCK) return;
        if (!task.targetId.equals(blockId)) return;
        task.currentAmount++;
        checkCompletion(player, task);
    }

    /**
     * The completed flag makes the reward fire once even if several increments pass the threshold
     * in the same tick.
     */
    private void checkCompletion(ServerPlayer player, PlayerTask task) {
        // Overshoot is allowed: USE_ITEM can add several at once, for example 2 + 3 ≥ 3 completes
        // the task.
        if (task.currentAmount >= task.requiredAmount && !task.completed) {
            task.completed = true;
            int score = task.getScore();
            // The score from getScore is added first, then the extra rewards; the second argument
            // marks A or S tier for the relic grant.
            GameStateManager.getInstance().addScore(player.getUUID(), score);
            GameStateManager.getInstance().grantGodsLiesTaskReward(player);
            GameStateManager.getInstance().grantGodsLiesRelic(player, task.tier == TaskTier.S || task.tier == TaskTier.A);
            player.playSound(net.minecraft.sounds.SoundEvents.EXPERIENCE_ORB_PICKUP, 1.0f, 1.5f);
            // The chat message uses the translatable name and the score, not the raw displayName.
            player.sendSystemMessage(Component.translatable("survival-contract.msg.task_complete", taskDisplayName(task), score));
            DorvoBex.LOGGER.info("Player {} completed task {} ({} points)",
                    player.getName().getString(), task.displayName, score);
        }
    }

    /**
     * Expected to run once per server tick. The first loop assigns, tracks and may complete tasks;
     * the second loop handles completion and expiry for every stored task.
     */
    public void tick(MinecraftServer server) {
        // Overworld time serves as the expiry clock for all players, whatever dimension they are
        // in.
        long now = server.overworld().getGameTime();
        for (ServerPlayer player : server.getPlayerList().getPlayers()) {
            UUID pid = player.getUUID();
            PlayerTask task = activeTasks.get(pid);
            // Players who have just joined get their first task here. A completed task is replaced
            // on the next tick at the latest.
            if (task == null || task.completed) {
                // Auto-assign new task when there is none or the current one is completed
                if (GameStateManager.getInstance().getCurrentPhase() == GameStateManager.GamePhase.PLAYING) {
                    // In rush mode the first such player triggers a shared round; further calls in
                    // the same tick hit the same-tick guard.
                    issueNewTask(player);
                }
                continue;
            }

            // CRAFT_ITEM: track inventory increases for the target item
            // Skip count while another menu is open (recipe materials inflate diff)
            if (task.type == TaskType.CRAFT_ITEM) {
                // Counting only while the plain inventory menu is open stops items moved in or out
                // of another container from counting as crafts. While a crafting menu is open the
                // snapshot is not refreshed, so the first diff taken after it closes covers what
                // was crafted there; any other menu refreshes it.
                if (player.containerMenu == player.inventoryMenu) {
                    // Counts are keyed by item registry id and summed across all stacks of the
                    // inventory.
                    Map<String, Integer> currentCounts = countInventoryItems(player);
                    // put returns the previous snapshot, so a null result (first tick after issue,
                    // or after a reset) only stores a baseline and counts nothing.
                    Map<String, Integer> prev = lastInventoryCounts.put(pid, currentCounts);
                    invSnapshotFrozen.put(pid, false); // Inventory map is current, reset flag
                    if (prev != null) {
                        // countMatching also accepts an item tag as the target, so a tag target is
                        // counted across all its member items.
                        int p = countMatching(prev, task.targetId);
                        int c = countMatching(currentCounts, task.targetId);
                        if (c > p) {
                            // Adds one per unit of increase, for example 2 sticks before and 6 now
                            // gives 4 calls. Any rise counts here, not only crafted items.
                            for (int i = 0; i < c - p; i++) {
                                onItemAction(player, task.targetId, TaskType.CRAFT_ITEM);
                            }
                        }
                    }
                } else {
                    // Another menu is open: the snapshot is marked as frozen. A crafting menu
                    // leaves it unchanged; any other menu refreshes it, so items taken from a
                    // container are not counted once it closes.
                    if (!invSnapshotFrozen.getOrDefault(pid, false)) {
                        invSnapshotFrozen.put(pid, true);
                    }
                    // Only a crafting menu keeps the old snapshot, so the diff taken after it
                    // closes covers the items crafted there.
                    if (!(player.containerMenu instanceof CraftingMenu)) {
                        lastInventoryCounts.put(pid, countInventoryItems(player));
                    }
                }
            }

            // USE_ITEM: detect usage via stat (ITEM_USED) — baseline is reset when a task is issued
            if (task.type == TaskType.USE_ITEM) {
                // Returns -1 for an unknown id, which skips tracking entirely.
                int cur = getUseStat(player, task.targetId);
                if (cur >= 0) {
                    Integer base = useStatBaselines.get(pid);
                    // The first tick after a task is issued only records the stat, so earlier uses
                    // of the item never count.
                    if (base == null) {
                        useStatBaselines.put(pid, cur);
                    } else if (cur > base) {
                        // Usage detected — add the delta from baseline
                        useStatBaselines.put(pid, cur);
                        // Example: base 10 and current 13 add 3 to currentAmount, and the new base
                        // is 13.
                        task.currentAmount += (cur - base);
                        checkCompletion(player, task);
                    } else if (cur < base) {
                        // Stat decreased — re-baseline
                        useStatBaselines.put(pid, cur);
                    }
                }
            }

            // Nether special task: quarters find = player in Soul Sand Valley for 30 seconds
            if (task.id.startsWith("find_quarters")) {
                // Requires both the arena Nether and the soul sand valley biome at the player's
                // block position; any other tick clears the counter.
                if (player.level().dimension() == ArenaWorldManager.ARENA_NETHER
                        && player.level().getBiome(player.blockPosition()).is(Biomes.SOUL_SAND_VALLEY)) {
                    // Counts consecutive ticks, since leaving the biome removes the entry.
                    long ticksHere = soulSandValleyTicks.merge(pid, 1L, Long::sum);
                    // 20 × 30 = 600 ticks. With requiredAmount 1, one full stay completes the
                    // task.
                    if (ticksHere >= 20L * 30) {
                        task.currentAmount++;
                        soulSandValleyTicks.remove(pid);
                        checkCompletion(player, task);
                    }
                } else {
                    soulSandValleyTicks.remove(pid);
                }
            }
        }

        // Check for completed and expired tasks
        for (var entry : new ArrayList<>(activeTasks.entrySet())) {
            // This runs after the player loop, so tasks completed during it, through crafting, use
            // stats or the biome timer, are replaced in this same tick.
            var task = entry.getValue();
            // Completed tasks of online players were already replaced in the first loop, so this
            // mainly catches this tick's completions and offline players.
            if (task.completed) {
                var p = server.getPlayerList().getPlayer(entry.getKey());
                // In rush mode this replaces every player's task, not only this one.
                if (p != null) issueNewTask(p);
                else activeTasks.remove(entry.getKey());
                continue;
            }
            // The expiry time is set from the level game time at issue, and it is compared against
            // the overworld game time, which all levels share.
            if (now >= task.expireTick) {
                DorvoBex.LOGGER.info("Task expired for player: {}", task.displayName);
                var p = server.getPlayerList().getPlayer(entry.getKey());
                if (p != null) issueNewTask(p);
                else activeTasks.remove(entry.getKey());
            }
        }
    }

    /**
     * Returns the ITEM_USED stat for a given item ID, or -1 if invalid.
     */
    private static int getUseStat(ServerPlayer player, String targetId) {
        // Identifier.parse throws on malformed ids; the catch turns that into -1 like any other
        // failure.
        try {
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(targetId));
            // The defaulted item registry returns air for unknown ids, so air marks the target as
            // invalid.
            if (item == Items.AIR) return -1;
            return player.getStats().getValue(Stats.ITEM_USED, item);
        } catch (Exception e) {
            return -1;
        }
    }

    /**
     * Builds a fresh map each call. Snapshots are replaced rather than mutated, so the previous
     * map from put stays intact for the diff.
     */
    private Map<String, Integer> countInventoryItems(ServerPlayer player) {
        Map<String, Integer> counts = new HashMap<>();
        net.minecraft.world.entity.player.Inventory inventory = player.getInventory();
        // Walks every slot the inventory container reports, not only the hotbar.
        for (int i = 0; i < inventory.getContainerSize(); i++) {
            net.minecraft.world.item.ItemStack stack = inventory.getItem(i);
            if (!stack.isEmpty()) {
                // Keys use the full registry form, "namespace:path", which matches the format of
                // targetId.
                String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
                counts.merge(id, stack.getCount(), Integer::sum);
            }
        }
        return counts;
    }

    /**
     * Sums inventory counts that match the target, supporting both specific items
     * and item tags (e.g. "minecraft:logs").
     */
    private static int countMatching(Map<String, Integer> counts, String targetId) {
        // Example: with target minecraft:logs and counts oak_log 3 and birch_log 2, the result is
        // 5 if both are in that tag.
        int total = 0;
        for (var e : counts.entrySet()) {
            if (itemMatchesTarget(e.getKey(), targetId)) total += e.getValue();
        }
        return total;
    }

    /**
     * An exact id match wins first. Otherwise the target is tried as an item tag, but only when it
     * is not itself a registered item id.
     */
    private static boolean itemMatchesTarget(String itemId, String targetId) {
        if (itemId.equals(targetId)) return true;
        // Try treating targetId as an item tag (e.g. "minecraft:logs")
        try {
            Identifier target = Identifier.parse(targetId);
            // Keeps real item targets from being read as a tag with the same name.
            if (BuiltInRegistries.ITEM.containsKey(target)) return false; // it IS an item, not a tag
            // TagKey.create does not check that the tag exists; an unknown tag simply matches no
            // item.
            TagKey<Item> tag = TagKey.create(Registries.ITEM, target);
            Item item = BuiltInRegistries.ITEM.getValue(Identifier.parse(itemId));
            if (item == Items.AIR) return false;
            // Tag membership is read through the item's built-in registry holder.
            return item.builtInRegistryHolder().is(tag);
        } catch (Exception e) {
            return false;
        }
    }

    /** 获取任务的可翻译显示名。 */
    public static Component taskDisplayName(PlayerTask t) {
        // find_quarters tasks get a fixed translation key because their target is a biome, which
        // neither registry lookup below would resolve.
        if (t.id.startsWith("find_quarters")) {
            return Component.translatable("survival-contract.task.find_quarters");
        }
        // For kill tasks the target name comes from the entity registry; for the other types it
        // comes from the item registry, then the block registry.
        Component target = targetDisplayComponent(t.type, t.targetId, t.displayName);
        return switch (t.type) {
            // Each key receives two arguments, the target name and the required amount.
            case KILL_MOB -> Component.translatable("survival-contract.task.kill", target, t.requiredAmount);
            case CRAFT_ITEM -> Component.translatable("survival-contract.task.craft", target, t.requiredAmount);
            case USE_ITEM -> Component.translatable("survival-contract.task.use", target, t.requiredAmount);
            case MINE_BLOCK -> Component.translatable("survival-contract.task.mine", target, t.requiredAmount);
            default -> target;
        };
    }

    /** 解析目标为随语言切换的组件，解析不到则回退到字面量。 */
    private static Component targetDisplayComponent(TaskType type, String targetId, String fallback) {
        // Any parse or lookup failure falls through to the literal fallback.
        try {
            Identifier id = Identifier.parse(targetId);
            if (type == TaskType.KILL_MOB) {
                if (BuiltInRegistries.ENTITY_TYPE.containsKey(id)) {
                    return Component.translatable(BuiltInRegistries.ENTITY_TYPE.getValue(id).getDescriptionId());
                }
            } else {
                // Items are tried before blocks, so an id registered as both uses the item's
                // description.
                if (BuiltInRegistries.ITEM.containsKey(id)) {
                    return Component.translatable(BuiltInRegistries.ITEM.getValue(id).getDescriptionId());
                }
                if (BuiltInRegistries.BLOCK.containsKey(id)) {
                    return Component.translatable(BuiltInRegistries.BLOCK.getValue(id).getDescriptionId());
                }
            }
        } catch (Exception ignored) {}
        // The fallback is the task's full displayName, which already contains the amount text.
        return Component.literal(fallback);
    }

    /**
     * Clears every per-player map and both rush counters, so the next draws start again with the
     * forced B-tier openings.
     */
    public void resetAll() {
        activeTasks.clear();
        recentTaskIds.clear();
        issuedCounts.clear();
        lastInventoryCounts.clear();
        invSnapshotFrozen.clear();
        useStatBaselines.clear();
        soulSandValleyTicks.clear();
        rushIssuedCount = 0;
        lastRushIssueTick = Long.MIN_VALUE;
    }

    /**
     * Returns a new map for the caller to iterate, but the PlayerTask values are the live objects.
     */
    public java.util.Map<UUID, PlayerTask> getAllActiveTasks() {
        return new java.util.HashMap<>(activeTasks);
    }

    /**
     * A map copy, safe to iterate while tasks are issued.
     */
    public java.util.Map<UUID, Integer> getAllIssuedCounts() {
        return new java.util.HashMap<>(issuedCounts);
    }

    /**
     * Only the outer map is copied; the inner sets are the live recent sets.
     */
    public java.util.Map<UUID, java.util.Set<String>> getAllRecentTaskIds() {
        return new java.util.HashMap<>(recentTaskIds);
    }

    /**
     * The restored task keeps whatever expireTick it carries, and the next tick checks it against
     * the current game time.
     */
    public void restoreTask(UUID playerId, PlayerTask task) {
        // Replaces any current task. Snapshots and baselines are not reset, so the tracking that
        // follows starts from whatever state they hold.
        activeTasks.put(playerId, task);
    }

    /**
     * Restoring a count of 2 or more lets the player's next draw skip the forced B-tier start.
     */
    public void restoreIssuedCount(UUID playerId, int count) {
        issuedCounts.put(playerId, count);
    }

    /**
     * Copies the set, so later changes by the caller do not affect it.
     */
    public void restoreRecentTaskIds(UUID playerId, java.util.Set<String> ids) {
        recentTaskIds.put(playerId, new java.util.HashSet<>(ids));
    }

    /**
     * Wraps a task in the candidate lists so the filters can refer to c.task.
     */
    private record TaskCandidate(PlayerTask task) {}

    /**
     * Generate KILL_MOB task candidates: B tier options normally,
     * A tier options in hard mode.
     */
    private List<TaskCandidate> generateKillMobTasks(Set<String> challenges, boolean hardMode) {
        // IDs are built as "kill_" + path + "_" + amount, for example kill_zombie_3 in the easy
        // pool or kill_evoker_2 in the hard pool.
        List<TaskCandidate> tasks = new ArrayList<>();
        String[][] easyMobs = {
                {"minecraft:zombie", "击杀僵尸"}, {"minecraft:skeleton", "击杀骷髅"},
                {"minecraft:creeper", "击杀苦力怕"}, {"minecraft:spider", "击杀蜘蛛"},
                {"minecraft:cow", "击杀牛"}, {"minecraft:pig", "击杀猪"},
                {"minecraft:sheep", "击杀羊"}, {"minecraft:chicken", "击杀鸡"},
        };
        String[][] hardMobs = {
                {"minecraft:husk", "击杀尸壳"}, {"minecraft:stray", "击杀流髑"},
                {"minecraft:zombie_villager", "击杀僵尸村民"},
                {"minecraft:vindicator", "击杀卫道士"},
                {"minecraft:evoker", "击杀唤魔者"}
        };
        // The hard pool gives A tier with 2 kills; the easy pool gives B tier with 3 kills.
        String[][] pool = hardMode ? hardMobs : easyMobs;
        TaskTier tier = hardMode ? TaskTier.A : TaskTier.B;
        int baseAmount = hardMode ? 2 : 3;
        for (var mob : pool) {
            // Only the "minecraft:" prefix is stripped, so an id from another namespace would keep
            // its colon.
            String id = "kill_" + mob[0].replace("minecraft:", "") + "_" + baseAmount;
            tasks.add(new TaskCandidate(new PlayerTask(id, mob[1] + " " + baseAmount + " 只",
                    tier, TaskType.KILL_MOB, mob[0], baseAmount)));
        }
        return tasks;
    }

    private List<TaskCandidate> generateCraftItemTasks(Set<String> challenges, boolean hardMode) {
        List<TaskCandidate> tasks = new ArrayList<>();
        String[][] easyCrafts = {
                {"minecraft:wooden_sword", "木剑"}, {"minecraft:wooden_pickaxe", "木镐"},
                {"minecraft:stick", "木棍"}, {"minecraft:planks", "木板"},
                {"minecraft:furnace", "熔炉"}, {"minecraft:chest", "箱子"},
                {"minecraft:crafting_table", "工作台"}
        };
        String[][] hardCrafts = {
                {"minecraft:iron_sword", "铁剑"}, {"minecraft:iron_pickaxe", "铁镐"},
                {"minecraft:bow", "弓"}, {"minecraft:shield", "盾牌"},
                {"minecraft:bucket", "水桶"}, {"minecraft:compass", "指南针"}
        };
        String[][] pool = hardMode ? hardCrafts : easyCrafts;
        TaskTier tier = hardMode ? TaskTier.A : TaskTier.B;
        int amount = hardMode ? 1 : 2;
        for (var item : pool) {
            // Skip crafting table / chest when the matching challenge is active
            if (challenges.contains("no_crafting_table") && item[0].equals("minecraft:crafting_table")) continue;
            // Only these two challenge IDs are checked here; other conflicts are left to the
            // conflict-key filter in the callers.
            if (challenges.contains("no_chest") && item[0].equals("minecraft:chest")) continue;
            // For example craft_wooden_sword_2 in the easy pool, or craft_compass_1 in the hard
            // pool.
            String id = "craft_" + item[0].replace("minecraft:", "") + "_" + amount;
            tasks.add(new TaskCandidate(new PlayerTask(id, "合成 " + item[1] + " x" + amount, tier,
                    TaskType.CRAFT_ITEM, item[0], amount)));
        }
        return tasks;
    }

    /**
     * All candidates are B tier. In the shown code the callers pass only hardMode false, so the
     * amount is 3.
     */
    private List<TaskCandidate> generateUseItemTasks(Set<String> challenges, boolean hardMode) {
        List<TaskCandidate> tasks = new ArrayList<>();
        String[][] easyUses = {
                {"minecraft:bread", "面包"}, {"minecraft:baked_potato", "烤马铃薯"},
                {"minecraft:apple", "苹果"}, {"minecraft:stone", "放置石头"},
                {"minecraft:torch", "放置火把"}
        };
        TaskTier tier = TaskTier.B;
        // hardMode gives 2 uses against 3 normally.
        int amount = hardMode ? 2 : 3;
        for (var item : easyUses) {
            // Skip foods forbidden by the player's challenges
            if (challenges.contains("no_eat_bread") && item[0].equals("minecraft:bread")) continue;
            if (challenges.contains("no_eat_potato") && item[0].equals("minecraft:baked_potato")) continue;
            if (challenges.contains("no_eat_apple") && item[0].equals("minecraft:apple")) continue;
            // For example use_bread_3. Placing stone or a torch raises the ITEM_USED stat, which
            // is how tick() counts those tasks.
            String id = "use_" + item[0].replace("minecraft:", "") + "_" + amount;
            tasks.add(new TaskCandidate(new PlayerTask(id, "使用 " + item[1] + " x" + amount, tier,
                    TaskType.USE_ITEM, item[0], amount)));
        }
        return tasks;
    }

    /**
     * Fixed lists with a hand-written id, amount and tier for each. The hard list mixes A-tier and
     * S-tier tasks, which the first two draws remove.
     */
    private List<TaskCandidate> generateMineBlockTasks(Set<String> challenges, boolean hardMode) {
        List<TaskCandidate> out = new ArrayList<>();
        // Only the diamond and emerald tasks are S tier, worth 6 points each.
        if (hardMode) {
            out.add(new TaskCandidate(new PlayerTask("mine_coal_16", "挖掘 16 个煤矿石", TaskTier.A, TaskType.MINE_BLOCK, "minecraft:coal_ore", 16)));
            out.add(new TaskCandidate(new PlayerTask("mine_iron_12", "挖掘 12 个铁矿石", TaskTier.A, TaskType.MINE_BLOCK, "minecraft:iron_ore", 12)));
            out.add(new TaskCandidate(new PlayerTask("mine_diamond_3", "挖掘 3 个钻石矿石", TaskTier.S, TaskType.MINE_BLOCK, "minecraft:diamond_ore", 3)));
            out.add(new TaskCandidate(new PlayerTask("mine_emerald_3", "挖掘 3 个绿宝石矿石", TaskTier.S, TaskType.MINE_BLOCK, "minecraft:emerald_ore", 3)));
        } else {
            out.add(new TaskCandidate(new PlayerTask("mine_cobble_32", "挖掘 32 个圆石", TaskTier.B, TaskType.MINE_BLOCK, "minecraft:stone", 32)));
            out.add(new TaskCandidate(new PlayerTask("mine_dirt_24", "挖掘 24 个泥土", TaskTier.B, TaskType.MINE_BLOCK, "minecraft:dirt", 24)));
            out.add(new TaskCandidate(new PlayerTask("mine_log_16", "挖掘 16 个原木", TaskTier.B, TaskType.MINE_BLOCK, "minecraft:oak_log", 16)));
            out.add(new TaskCandidate(new PlayerTask("mine_sand_16", "挖掘 16 个沙子", TaskTier.B, TaskType.MINE_BLOCK, "minecraft:sand", 16)));
        }
        return out;
    }

    /**
     * A fixed list of five tasks. Because only one is B tier, a player's first two draws in the
     * Nether leave at most mine_quartz_12, or the zombie fallback.
     */
    private List<TaskCandidate> generateNetherTasks(Set<String> challenges) {
        List<TaskCandidate> tasks = new ArrayList<>();
        // S tier
        tasks.add(new TaskCandidate(new PlayerTask("kill_blaze_2", "击杀 2 只烈焰人", TaskTier.S, TaskType.KILL_MOB, "minecraft:blaze", 2)));
        tasks.add(new TaskCandidate(new PlayerTask("kill_wither_skeleton_3", "击杀 3 只凋零骷髅", TaskTier.S, TaskType.KILL_MOB, "minecraft:wither_skeleton", 3)));
        // Typed as KILL_MOB but progressed only by the biome timer in tick(), because no entity id
        // matches the biome target.
        tasks.add(new TaskCandidate(new PlayerTask("find_quarters_1", "在灵魂沙峡谷停留 30 秒", TaskTier.S, TaskType.KILL_MOB, "minecraft:soul_sand_valley", 1)));
        // B and A tier
        tasks.add(new TaskCandidate(new PlayerTask("mine_quartz_12", "挖掘 12 个下界石英矿石", TaskTier.B, TaskType.MINE_BLOCK, "minecraft:nether_quartz_ore", 12)));
        tasks.add(new TaskCandidate(new PlayerTask("kill_zombified_piglin_4", "击杀 4 只僵尸猪灵", TaskTier.A, TaskType.KILL_MOB, "minecraft:zombified_piglin", 4)));
        return tasks;
    }
}
