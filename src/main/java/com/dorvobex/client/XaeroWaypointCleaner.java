/*
 * Deletes the directories that Xaero map data keeps for the arena dimension, on a schedule counted
 * in client ticks. register hooks the end of each client tick, which advances a tick counter and
 * runs every sweep whose due tick has been reached. It also hooks disconnect to add one sweep 60
 * ticks later. Callers either clear the schedule and sweep at once, or replace the schedule with
 * five delayed sweeps, and all of these share the pending map keyed by due tick. Each sweep scans
 * up to three fixed roots under the game directory, deletes the matching directories and logs what
 * it found and removed.
 */
package com.dorvobex.client;

import com.dorvobex.DorvoBex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.stream.Stream;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.loader.api.FabricLoader;

/**
 * 清理小地图模组（Xaero）在 gameDir 下留下的竞技场维度路标目录。
 *
 * <p>新一局开始前立即清一次，回大厅后分多轮延迟清扫，断连时再兜底安排一次。
 * 只删竞技场维度目录，<strong>不碰大厅（survival-contract:lobby）</strong>。
 */
public class XaeroWaypointCleaner {

    /** 回大厅后的延迟清扫节拍：5s / 20s / 60s / 120s / 240s（客户端 tick 数）。 */
    private static final int[] SWEEP_DELAYS = {100, 400, 1200, 2400, 4800};

    /** 待执行的延迟清扫：dueTick → 原因。 */
    private static final TreeMap<Long, String> pending = new TreeMap<>();
    /** 注册以来累计的客户端 tick 数。 */
    private static long clientTick = 0;

    /** 注册 tick 到期调度 + 断连兜底清扫。 */
    public static void register() {
        ClientTickEvents.END_CLIENT_TICK.register(mc -> {
            // Due ticks are measured against this counter alone, and it is only advanced here.
            clientTick++;
            if (pending.isEmpty()) {
                return;
            }
            // Due entries are first polled into a separate list in ascending due-tick order, so
            // every due entry leaves the map before any sweep runs. Several overdue entries
            // produce back-to-back sweeps in the same tick.
            List<Map.Entry<Long, String>> due = new ArrayList<>();
            while (!pending.isEmpty() && pending.firstKey() <= clientTick) {
                due.add(pending.pollFirstEntry());
            }
            for (Map.Entry<Long, String> e : due) {
                cleanArenaWaypoints(e.getValue());
            }
        });
        // 断连时兜底安排一次清扫
        ClientPlayConnectionEvents.DISCONNECT.register(
                (handler, client) -> scheduleSweep(60, "断连兜底清扫"));
    }

    /** 排调度：delayTicks 个客户端 tick 后（至少 1 个）清扫竞技场维度路标。 */
    public static synchronized void scheduleSweep(int delayTicks, String label) {
        // The delay is clamped to at least 1, so a zero or negative delay runs on the next tick.
        // Example: at clientTick 500 a delay of 60 gives key 560. Because the map is keyed by due
        // tick, an existing entry with the same key only has its label replaced, and it runs once.
        pending.put(clientTick + Math.max(1, delayTicks), label);
    }

    /** 取消所有待执行的延迟清扫，并立即清扫一次（新一局开始前兜底）。 */
    public static synchronized void cleanArenaWaypoints() {
        // Clearing first also drops the disconnect sweep and any post-game sweeps, and the sweep
        // then runs at once on the caller's thread.
        pending.clear();
        cleanArenaWaypoints("新一局开始前兜底清扫");
    }

    /**
     * 回大厅后调度多轮清扫：分布在 5s/20s/60s/120s/240s 反复清，
     * 每轮日志带轮次，便于追踪是哪一轮命中。
     */
    public static synchronized void scheduleCleanAfterGameEnd() {
        // Replaces the existing schedule rather than adding to it. At clientTick 1000 the keys
        // become 1100, 1400, 2200, 3400 and 5800.
        pending.clear();
        for (int i = 0; i < SWEEP_DELAYS.length; i++) {
            pending.put(clientTick + SWEEP_DELAYS[i], "回大厅后第" + (i + 1) + "轮延迟清扫");
        }
        DorvoBex.LOGGER.info("[Xaero] 已安排回大厅后多轮清扫（5s/20s/60s/120s/240s）");
    }

    /** 扫 gameDir 下各可能的 Xaero 路标存放处，删除所有竞技场维度目录。 */
    private static void cleanArenaWaypoints(String reason) {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        int matched = 0;
        int removed = 0;
        List<Path> roots = List.of(
                gameDir.resolve("xaero"),
                gameDir.resolve("XaeroWaypoints"),
                gameDir.resolve("XaeroWorldMap"));
        StringBuilder detail = new StringBuilder();
        for (Path root : roots) {
            if (!Files.isDirectory(root)) {
                continue;
            }
            // A depth of 8 limits how far below each root a directory can be found. Matches are
            // fully collected into a list before any deletion starts.
            try (Stream<Path> walk = Files.walk(root, 8)) {
                List<Path> matches = walk.filter(Files::isDirectory)
                        .filter(XaeroWaypointCleaner::isArenaDimDir)
                        .toList();
                matched += matches.size();
                for (Path dir : matches) {
                    // A failed delete is only logged here, so the next attempt depends on a later
                    // sweep still being scheduled.
                    if (deleteRecursively(dir)) {
                        removed++;
                        detail.append("\n    已删: ").append(gameDir.relativize(dir));
                    } else {
                        detail.append("\n    删除失败(下轮重试): ").append(gameDir.relativize(dir));
                    }
                }
            } catch (IOException e) {
                // An IO error skips the rest of this root only, and the remaining roots are still
                // scanned.
                DorvoBex.LOGGER.warn("[Xaero] 扫描 {} 失败: {}", root, e.toString());
            }
        }
        DorvoBex.LOGGER.info("[Xaero] {}：gameDir={}，命中 {} 个竞技场维度目录，删除 {} 个{}",
                reason, gameDir, matched, removed,
                detail.length() == 0 ? "" : detail.toString());
    }

    /**
     * 目录名是否标识竞技场维度：把 {@code $}、{@code %}、{@code .} 统一换成 {@code :} 并转小写后，
     * 含 {@code survival-contract:arena} 即算；含大厅（{@code survival-contract:lobby}）的一律排除。
     */
    private static boolean isArenaDimDir(Path dir) {
        // Example: "survival-contract$arena" and "Survival-Contract.Arena" both normalise to
        // contain "survival-contract:arena" and match.
        String norm = dir.getFileName().toString()
                .replace('$', ':')
                .replace('%', ':')
                .replace('.', ':')
                .toLowerCase();
        if (!norm.contains("survival-contract:arena")) {
            return false;
        }
        return !norm.contains("survival-contract:lobby");
    }

    private static boolean deleteRecursively(Path dir) {
        try (Stream<Path> walk = Files.walk(dir)) {
            // Reverse path order puts children before their parent directory, so each directory is
            // already empty when it is deleted.
            walk.sorted(Comparator.reverseOrder())
                    .forEach(p -> {
                        try {
                            Files.deleteIfExists(p);
                        } catch (IOException ignored) {
                            // 单个文件删不掉不影响其余
                        }
                    });
            // Success is judged by whether the directory is gone, so it returns false if any
            // single file inside could not be deleted.
            return !Files.exists(dir);
        } catch (IOException e) {
            DorvoBex.LOGGER.warn("[Xaero] 删除 {} 失败: {}", dir, e.toString());
            return false;
        }
    }
}
