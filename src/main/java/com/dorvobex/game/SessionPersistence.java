/*
 * Saves a running match to a compressed NBT file in the world root so it can resume after a server
 * restart, and keeps per-player victory immunities in a second file. save() gathers state from
 * GameStateManager, ChallengeManager, ProfessionManager, TaskManager and TeamChestManager into one
 * tag and writes it with writeAtomic. restore() reads that tag back in a fixed order, rebuilding
 * the arena worlds from the stored seed before applying the rest, and sets the PLAYING phase last.
 * If restore fails partway, runtime state is reset to LOBBY and the file is moved aside as
 * .corrupt. Most per-player entries with a bad UUID key or an unknown enum name are skipped one at
 * a time, but an unknown game mode or final goal aborts the whole restore.
 */
package com.dorvobex.game;

import com.dorvobex.DorvoBex;

import java.nio.file.AtomicMoveNotSupportedException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.storage.LevelResource;

/**
 * 游戏中会话状态的持久化（NBT）。
 *
 * <p>在 PLAYING 阶段把 Goal 进度标志、计分板、玩家队伍、复活点、任务、事件间隔等运行期状态
 * 原子化写入世界目录下的 survival-contract-session.nbt，下次启动再恢复；
 * 其他阶段仅清除存档。</p>
 */
public final class SessionPersistence {

    /**
     * Session snapshot name under the world root; filePath derives the path from it, and
     * writeAtomic and quarantine derive the .tmp and .corrupt sibling names from it.
     */
    private static final String FILE_NAME = "survival-contract-session.nbt";
    /**
     * Kept in its own file so that clear() and quarantine(), which only touch the session file,
     * never delete the immunities.
     */
    private static final String IMMUNITY_FILE_NAME = "survival-contract-immunities.nbt";

    private SessionPersistence() {}

    private static Path filePath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(FILE_NAME);
    }

    private static Path immunityPath(MinecraftServer server) {
        return server.getWorldPath(LevelResource.ROOT).resolve(IMMUNITY_FILE_NAME);
    }

    /**
     * 把胜利免疫剩余时长保存到独立文件（不并入 save() 的会话存档）。
     */
    public static void saveImmunities(Map<UUID, Integer> immunities) {
        try {
            // The server comes from the singleton rather than a parameter; while it is null
            // nothing is written and any earlier file stays as it was.
            MinecraftServer server = GameStateManager.getInstance().getServer();
            if (server == null) return;
            CompoundTag root = new CompoundTag();
            // Each UUID's string form becomes a key; an empty map writes an empty compound, which
            // replaces any earlier file.
            immunities.forEach((id, v) -> root.putInt(id.toString(), v));
            writeAtomic(root, immunityPath(server));
        } catch (Exception e) {
            DorvoBex.LOGGER.error("[Session] Failed to save victory immunities", e);
        }
    }

    /**
     * Writes to a .tmp sibling first and then moves it over the target, so a failure during the
     * write leaves the previous file whole instead of truncated.
     */
    private static void writeAtomic(CompoundTag root, Path target) throws java.io.IOException {
        Path tmp = target.resolveSibling(target.getFileName().toString() + ".tmp");
        Files.createDirectories(target.getParent());
        try {
            NbtIo.writeCompressed(root, tmp);
            try {
                // An atomic replace is tried first; filesystems that reject it get the plain
                // replace below, which lacks the atomic guarantee.
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE);
            } catch (AtomicMoveNotSupportedException e) {
                Files.move(tmp, target, StandardCopyOption.REPLACE_EXISTING);
            }
        } finally {
            // Removes the temp file if writing or moving threw; after a successful move it no
            // longer exists, so this does nothing. Delete errors are swallowed so they don't hide
            // the original exception.
            try { Files.deleteIfExists(tmp); } catch (java.io.IOException ignored) {}
        }
    }

    /** 加载胜利免疫剩余时长；无存档返回空表。 */
    public static Map<UUID, Integer> loadImmunities(MinecraftServer server) {
        Map<UUID, Integer> out = new HashMap<>();
        try {
            Path path = immunityPath(server);
            // A missing file is the normal first-run case and yields an empty map without logging.
            if (!Files.exists(path)) return out;
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            for (String key : root.keySet()) {
                UUID id = parseUuid(key);
                // Keys that are not UUIDs are dropped; a value that is not an int reads as 0.
                if (id != null) out.put(id, root.getIntOr(key, 0));
            }
        } catch (Exception e) {
            // Failures are logged, not thrown; the map then holds whatever entries were read
            // before the failure, which is none if the file itself could not be read.
            DorvoBex.LOGGER.error("[Session] Failed to load victory immunities", e);
        }
        return out;
    }

    /** 在对局进行中保存会话状态；非 PLAYING 阶段改为清除存档。 */
    public static void save(MinecraftServer server) {
        try {
            GameStateManager gsm = GameStateManager.getInstance();
            // Outside PLAYING the file is deleted instead, so a finished or abandoned match is not
            // resumed on the next start.
            if (gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) {
                clear(server);
                return;
            }
            CompoundTag root = new CompoundTag();
            root.putString("phase", gsm.getCurrentPhase().name());
            root.putString("gameMode", gsm.getGameMode().name());
            // A null goal is stored as an empty string; restore turns an empty string back into
            // null.
            root.putString("finalGoal", gsm.getCurrentFinalGoal() == null ? "" : gsm.getCurrentFinalGoal().name());
            root.putString("playStyle", gsm.getPlayStyle().name());
            root.putString("addonStyleId", gsm.getAddonStyleId() == null ? "" : gsm.getAddonStyleId());
            root.putInt("gameDurationMinutes", gsm.getGameDurationMinutes());
            // 用偏移量保存：恢复时按新开服 tick 重映射，保持流逝时间语义不变
            root.putLong("gameStartOffset", gsm.getGameStartTime() - server.getTickCount());
            BlockPos spawn = gsm.getPlayingSpawn();
            root.putIntArray("playingSpawn", new int[]{spawn.getX(), spawn.getY(), spawn.getZ()});
            root.putInt("playingBorderRadius", gsm.getPlayingBorderRadius());
            // 异空间种子：恢复时用同种子重建世界
            root.putLong("arenaSeed", com.dorvobex.dimension.ArenaWorldManager.currentSeed());
            root.putString("terrainPreset", gsm.getTerrainPreset().name());
            root.putBoolean("pvpEnabled", gsm.isPvpEnabled());
            root.putBoolean("keepInventory", gsm.isKeepInventory());
            root.putBoolean("globalNightVision", gsm.isGlobalNightVision());
            root.putBoolean("enderDragonKilled", gsm.isEnderDragonKilled());
            root.putBoolean("witherKilled", gsm.isWitherKilled());
            root.putBoolean("endedByTimeout", gsm.isEndedByTimeout());
            root.putString("winningGoal", gsm.winningGoal() == null ? "" : gsm.winningGoal().name());

            // Stored as lists, but readStringList rebuilds them as HashSets, so order is not kept
            // across a restart.
            root.put("activeRules", stringList(gsm.getActiveRules()));
            root.put("enabledEvents", stringList(gsm.getEnabledEvents()));

            CompoundTag scores = new CompoundTag();
            gsm.getAllScores().forEach((id, v) -> scores.putInt(id.toString(), v));
            root.put("scores", scores);

            CompoundTag teams = new CompoundTag();
            gsm.getAllTeams().forEach((id, t) -> teams.putString(id.toString(), t.name()));
            root.put("playerTeams", teams);

            CompoundTag respawns = new CompoundTag();
            gsm.getAllRespawnPoints().forEach((id, p) -> respawns.putIntArray(id.toString(),
                    new int[]{p.getX(), p.getY(), p.getZ()}));
            root.put("respawnPoints", respawns);

            CompoundTag bans = new CompoundTag();
            // Keyed by team enum name rather than by player UUID; restore parses the key with
            // Team.valueOf.
            gsm.getTeamBans().forEach((t, v) -> bans.putString(t.name(), v));
            root.put("teamBans", bans);

            CompoundTag challenges = new CompoundTag();
            com.dorvobex.challenge.ChallengeManager.getInstance().getAllPlayerChallenges()
                    .forEach((id, ids) -> challenges.put(id.toString(), stringList(ids)));
            root.put("challenges", challenges);

            CompoundTag playerEvents = new CompoundTag();
            gsm.getAllPlayerEnabledEvents().forEach((id, evs) ->
                    playerEvents.put(id.toString(), stringList(evs)));
            root.put("playerEvents", playerEvents);

            CompoundTag professions = new CompoundTag();
            com.dorvobex.profession.ProfessionManager.getInstance().getAllProfessions()
                    .forEach((id, p) -> professions.putString(id.toString(), p.name()));
            root.put("professions", professions);

            com.dorvobex.task.TaskManager tm = com.dorvobex.task.TaskManager.getInstance();
            CompoundTag tasks = new CompoundTag();
            // One compound per player, holding the constructor arguments plus the mutable progress
            // fields that restoreTasks sets after construction.
            tm.getAllActiveTasks().forEach((id, task) -> {
                CompoundTag t = new CompoundTag();
                t.putString("id", task.id);
                t.putString("displayName", task.displayName);
                t.putString("tier", task.tier.name());
                t.putString("type", task.type.name());
                t.putString("targetId", task.targetId);
                t.putInt("requiredAmount", task.requiredAmount);
                t.putInt("currentAmount", task.currentAmount);
                t.putBoolean("completed", task.completed);
                t.putLong("expireTick", task.expireTick);
                tasks.put(id.toString(), t);
            });
            root.put("tasks", tasks);
            CompoundTag issued = new CompoundTag();
            tm.getAllIssuedCounts().forEach((id, c) -> issued.putInt(id.toString(), c));
            root.put("taskIssued", issued);
            CompoundTag recent = new CompoundTag();
            tm.getAllRecentTaskIds().forEach((id, ids) -> recent.put(id.toString(), stringList(ids)));
            root.put("taskRecent", recent);

            root.put("teamChests", TeamChestManager.getInstance().saveToNbt());

            CompoundTag intervals = new CompoundTag();
            // Arrays are written as-is; restore keeps only entries whose array has exactly two
            // elements.
            gsm.getAllEventIntervals().forEach((k, r) -> intervals.putIntArray(k, r));
            root.put("eventIntervals", intervals);
            root.putInt("deathPenalty", gsm.getDeathPenalty());

            // Any exception while building the tag jumps to the catch before this write, so the
            // previous snapshot stays on disk.
            writeAtomic(root, filePath(server));
            DorvoBex.LOGGER.info("[Session] Saved in-progress session (phase={}, seed={})",
                    gsm.getCurrentPhase(), com.dorvobex.dimension.ArenaWorldManager.currentSeed());
        } catch (Exception e) {
            DorvoBex.LOGGER.error("[Session] Failed to save session state", e);
        }
    }

    /**
     * 尝试从会话存档恢复 PLAYING 状态，成功返回 true。
     * 恢复失败时回退到 LOBBY 并把存档移为 .corrupt；异空间存档保持原样。
     */
    public static boolean restore(MinecraftServer server) {
        Path path = filePath(server);
        // No snapshot means nothing to resume; live state is left untouched.
        if (!Files.exists(path)) return false;
        try {
            CompoundTag root = NbtIo.readCompressed(path, NbtAccounter.unlimitedHeap());
            String phaseName = root.getStringOr("phase", "");
            // Only a snapshot marked PLAYING is resumed; any other value deletes the file and
            // returns false.
            if (!GameStateManager.GamePhase.PLAYING.name().equals(phaseName)) {
                clear(server);
                return false;
            }
            GameStateManager gsm = GameStateManager.getInstance();
            // A missing seed reads as 0 and is passed to restoreArenaWorlds unchanged.
            long seed = root.getLongOr("arenaSeed", 0L);
            String styleName = root.getStringOr("playStyle", "NORMAL");
            // CIVILIZATION / ADDON 风格不能跨重启恢复，回到 LOBBY
            if ("CIVILIZATION".equals(styleName) || "ADDON".equals(styleName)) {
                DorvoBex.LOGGER.info("[Session] Play style {} cannot be restored across restarts, returning to LOBBY", styleName);
                clear(server);
                return false;
            }
            // Runtime state is wiped only after the early exits, so those leave the live state as
            // it was, and before any setter, so leftovers from a previous match cannot mix with
            // the restored values.
            gsm.clearRuntimeState();
            try {
                // An unknown style name leaves whatever clearRuntimeState set; the addon id shares
                // this try, so it is skipped too in that case, and an empty id is never applied.
                gsm.setPlayStyle(GameStateManager.PlayStyle.valueOf(styleName));
                String addonId = root.getStringOr("addonStyleId", "");
                if (!addonId.isEmpty()) gsm.setAddonStyleId(addonId);
            } catch (IllegalArgumentException ignored) {}
            try {
                gsm.setTerrainPreset(GameStateManager.TerrainPreset.valueOf(
                        root.getStringOr("terrainPreset", "OVERWORLD")));
            } catch (IllegalArgumentException ignored) {}
            // The worlds must be rebuilt before anything else is applied; a failure is thrown into
            // the catch below, which resets to LOBBY and quarantines the snapshot.
            if (!com.dorvobex.dimension.ArenaWorldManager.restoreArenaWorlds(server, seed)) {
                throw new IllegalStateException("Failed to rebuild arena worlds from saved seed " + seed);
            }
            // Unlike style and terrain, game mode and final goal are not guarded, so an unknown
            // name throws and aborts the whole restore.
            gsm.setGameMode(GameStateManager.GameMode.valueOf(root.getStringOr("gameMode", "SOLO")));
            String goalName = root.getStringOr("finalGoal", "");
            gsm.setCurrentFinalGoal(goalName.isEmpty() ? null : GameStateManager.FinalGoal.valueOf(goalName));
            gsm.setGameDurationMinutes(root.getIntOr("gameDurationMinutes", 120));
            // Worked example: saved at tick 12000 with start tick 5000 gives offset -7000;
            // restoring at new tick 300 sets start to -6700, so 7000 ticks still count as elapsed.
            gsm.setGameStartTime(server.getTickCount() + root.getLongOr("gameStartOffset", 0L));
            gsm.setPlayingBorderRadius(root.getIntOr("playingBorderRadius", 2000));
            int[] spawnArr = root.getIntArray("playingSpawn").orElse(new int[]{0, 64, 0});
            // An array of any other length is ignored, leaving the spawn that clearRuntimeState
            // produced.
            if (spawnArr.length == 3) gsm.setPlayingSpawn(new BlockPos(spawnArr[0], spawnArr[1], spawnArr[2]));
            gsm.setPvpEnabled(root.getBooleanOr("pvpEnabled", false));
            gsm.setKeepInventory(root.getBooleanOr("keepInventory", false));
            gsm.setGlobalNightVision(root.getBooleanOr("globalNightVision", false));

            // Flags are reset first and then only those saved as true are marked again, so nothing
            // carries over from the live state.
            gsm.resetFlags();
            if (root.getBooleanOr("enderDragonKilled", false)) gsm.markEnderDragonKilled();
            if (root.getBooleanOr("witherKilled", false)) gsm.markWitherKilled();
            gsm.setEndedByTimeout(root.getBooleanOr("endedByTimeout", false));
            String winning = root.getStringOr("winningGoal", "");
            if (!winning.isEmpty()) {
                try { gsm.setWinningGoal(GameStateManager.FinalGoal.valueOf(winning)); }
                catch (IllegalArgumentException ignored) {}
            }

            // Live sets are emptied before refilling, since setRuleActive and setEventEnabled only
            // add entries.
            gsm.getActiveRules().clear();
            readStringList(root.getListOrEmpty("activeRules")).forEach(r -> gsm.setRuleActive(r, true));
            gsm.getEnabledEvents().clear();
            readStringList(root.getListOrEmpty("enabledEvents")).forEach(e -> gsm.setEventEnabled(e, true));

            CompoundTag scores = root.getCompoundOrEmpty("scores");
            for (String key : scores.keySet()) {
                UUID id = parseUuid(key);
                if (id != null) gsm.setScore(id, scores.getIntOr(key, 0));
            }
            CompoundTag teams = root.getCompoundOrEmpty("playerTeams");
            for (String key : teams.keySet()) {
                UUID id = parseUuid(key);
                if (id == null) continue;
                // A team name that does not parse skips only that player.
                try { gsm.setPlayerTeam(id, GameStateManager.Team.valueOf(teams.getStringOr(key, "NONE"))); }
                catch (IllegalArgumentException ignored) {}
            }
            CompoundTag respawns = root.getCompoundOrEmpty("respawnPoints");
            for (String key : respawns.keySet()) {
                UUID id = parseUuid(key);
                if (id == null) continue;
                int[] p = respawns.getIntArray(key).orElse(null);
                if (p != null && p.length == 3) gsm.setRespawnPoint(id, new BlockPos(p[0], p[1], p[2]));
            }
            CompoundTag bans = root.getCompoundOrEmpty("teamBans");
            for (String key : bans.keySet()) {
                // Keys are team names; an unknown team skips only that ban.
                try { gsm.setTeamBan(GameStateManager.Team.valueOf(key), bans.getStringOr(key, "")); }
                catch (IllegalArgumentException ignored) {}
            }
            CompoundTag challenges = root.getCompoundOrEmpty("challenges");
            for (String key : challenges.keySet()) {
                UUID id = parseUuid(key);
                if (id != null) com.dorvobex.challenge.ChallengeManager.getInstance()
                        .setPlayerChallenges(id, readStringList(challenges.getListOrEmpty(key)));
            }
            CompoundTag playerEvents = root.getCompoundOrEmpty("playerEvents");
            for (String key : playerEvents.keySet()) {
                UUID id = parseUuid(key);
                // Each player gets a fresh mutable HashSet built from the stored list.
                if (id != null) gsm.setPlayerEnabledEvents(id, new HashSet<>(readStringList(playerEvents.getListOrEmpty(key))));
            }
            CompoundTag professions = root.getCompoundOrEmpty("professions");
            for (String key : professions.keySet()) {
                UUID id = parseUuid(key);
                if (id == null) continue;
                // A value that is not a string falls back to CHEF; a name that does not parse
                // skips only that player.
                try { com.dorvobex.profession.ProfessionManager.getInstance().setPlayerProfession(
                        id, com.dorvobex.profession.ProfessionManager.Profession.valueOf(
                                professions.getStringOr(key, "CHEF"))); }
                catch (IllegalArgumentException ignored) {}
            }
            restoreTasks(root);
            TeamChestManager.getInstance().loadFromNbt(root.getCompoundOrEmpty("teamChests"));

            CompoundTag intervals = root.getCompoundOrEmpty("eventIntervals");
            Map<String, int[]> intervalMap = new HashMap<>();
            for (String key : intervals.keySet()) {
                int[] r = intervals.getIntArray(key).orElse(null);
                // Malformed or wrong-length arrays are dropped, and the whole interval map is
                // replaced in one call.
                if (r != null && r.length == 2) intervalMap.put(key, r);
            }
            gsm.setEventIntervals(intervalMap);
            gsm.setDeathPenalty(root.getIntOr("deathPenalty", 0));

            // The phase is set last, so PLAYING only appears after every other field has been
            // applied.
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            DorvoBex.LOGGER.info("[Session] Restored in-progress session (seed={}, spawn={})",
                    seed, gsm.getPlayingSpawn());
            return true;
        } catch (Exception e) {
            DorvoBex.LOGGER.error("[Session] Failed to restore session, falling back to LOBBY (arena saves are kept untouched)", e);
            // 清掉恢复到一半的运行态，显式回写 LOBBY 出厂值
            try {
                GameStateManager gsm = GameStateManager.getInstance();
                gsm.clearRuntimeState();
                // The reset sits in its own try so that a failure here still lets the snapshot be
                // quarantined below.
                gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
                gsm.setCurrentFinalGoal(null);
                gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
            } catch (Exception ignored) {}
            // 把坏档移开
            quarantine(server);
            return false;
        }
    }

    /** 坏档改名为 .corrupt，主文件挪走；挪动失败则直接删除。 */
    private static void quarantine(MinecraftServer server) {
        try {
            Path path = filePath(server);
            if (!Files.exists(path)) return;
            Path bad = path.resolveSibling(FILE_NAME + ".corrupt");
            // Any older .corrupt file is deleted first, so only the most recent bad snapshot is
            // kept.
            Files.deleteIfExists(bad);
            Files.move(path, bad, StandardCopyOption.REPLACE_EXISTING);
            DorvoBex.LOGGER.warn("[Session] Corrupt session snapshot moved to {}", bad);
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("[Session] Failed to quarantine corrupt snapshot: {}", e.getMessage());
            // If the file cannot be moved it is deleted instead, so the next start does not retry
            // the same snapshot.
            clear(server);
        }
    }

    /**
     * Rebuilds each player's active task, issued count and recent task ids from the snapshot
     * through TaskManager's restore methods.
     */
    private static void restoreTasks(CompoundTag root) {
        com.dorvobex.task.TaskManager tm = com.dorvobex.task.TaskManager.getInstance();
        CompoundTag tasks = root.getCompoundOrEmpty("tasks");
        for (String key : tasks.keySet()) {
            UUID id = parseUuid(key);
            CompoundTag t = tasks.getCompoundOrEmpty(key);
            // Non-UUID keys and empty or non-compound task entries are skipped.
            if (id == null || t.isEmpty()) continue;
            try {
                // Missing fields fall back to the defaults shown; an unknown tier or type throws
                // IllegalArgumentException, which drops only that player's task.
                com.dorvobex.task.TaskManager.PlayerTask task =
                        new com.dorvobex.task.TaskManager.PlayerTask(
                        t.getStringOr("id", "kill_zombies_3"),
                        t.getStringOr("displayName", "击杀 3 只僵尸"),
                        com.dorvobex.task.TaskManager.TaskTier.valueOf(t.getStringOr("tier", "B")),
                        com.dorvobex.task.TaskManager.TaskType.valueOf(t.getStringOr("type", "KILL_MOB")),
                        t.getStringOr("targetId", "minecraft:zombie"),
                        t.getIntOr("requiredAmount", 3));
                // Progress fields are set after construction so the restored task keeps its saved
                // progress, completion and expiry tick.
                task.currentAmount = t.getIntOr("currentAmount", 0);
                task.completed = t.getBooleanOr("completed", false);
                task.expireTick = t.getLongOr("expireTick", 0L);
                tm.restoreTask(id, task);
            } catch (IllegalArgumentException ignored) {}
        }
        CompoundTag issued = root.getCompoundOrEmpty("taskIssued");
        for (String key : issued.keySet()) {
            UUID id = parseUuid(key);
            if (id != null) tm.restoreIssuedCount(id, issued.getIntOr(key, 0));
        }
        CompoundTag recent = root.getCompoundOrEmpty("taskRecent");
        for (String key : recent.keySet()) {
            UUID id = parseUuid(key);
            if (id != null) tm.restoreRecentTaskIds(id, readStringList(recent.getListOrEmpty(key)));
        }
    }

    /**
     * Deletes only the session snapshot, never the immunity file; a failure is logged as a warning
     * and not thrown.
     */
    public static void clear(MinecraftServer server) {
        try {
            Files.deleteIfExists(filePath(server));
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("[Session] Failed to delete session file: {}", e.getMessage());
        }
    }

    /**
     * Wraps each string in a StringTag in iteration order.
     */
    private static ListTag stringList(java.util.Collection<String> values) {
        ListTag list = new ListTag();
        for (String v : values) list.add(net.minecraft.nbt.StringTag.valueOf(v));
        return list;
    }

    /**
     * Elements that are missing or not strings read as empty and are dropped along with empty
     * strings, and duplicates collapse into one entry.
     */
    private static Set<String> readStringList(ListTag list) {
        Set<String> out = new HashSet<>();
        for (int i = 0; i < list.size(); i++) {
            String s = list.getStringOr(i, "");
            if (!s.isEmpty()) out.add(s);
        }
        return out;
    }

    /**
     * Returns null instead of throwing for a malformed key, and every caller skips null ids.
     */
    private static UUID parseUuid(String s) {
        try { return UUID.fromString(s); } catch (Exception e) { return null; }
    }
}
