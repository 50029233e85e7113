/*
 * Keeps the red and blue member lists of UUIDs, writes each assignment into GameStateManager's
 * per-player team, and builds matching vanilla scoreboard teams named survival_red and
 * survival_blue. randomizeTeams or assignMissing fill the lists, then call applyTeamColors and
 * announceTeams. removePlayer drops one player, and clearTeams empties the lists through
 * clearTeamColors before resetting GameStateManager's teams. The lists drive scoreboard membership
 * and getTeamScore, so they must stay in step with GameStateManager's records. One shared instance
 * holds all of this state.
 */
package com.dorvobex.team;

import com.dorvobex.game.GameStateManager;

import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

/**
 * 车队管理器。
 *
 * 负责：
 *   - 随机分配玩家到红/蓝车队
 *   - 在原版 Scoreboard 中创建队伍（按模式设置友伤）
 *   - 管理团队积分
 */
public class TeamManager {

    /**
     * Created eagerly; the private constructor stops other classes from making more instances, and
     * getInstance returns this one.
     */
    public static final TeamManager INSTANCE = new TeamManager();

    /**
     * Member UUIDs, kept even after a player goes offline; the online lookups below skip those
     * players.
     */
    private final List<UUID> redTeam = new ArrayList<>();
    private final List<UUID> blueTeam = new ArrayList<>();

    /** 服务器实例引用 */
    private MinecraftServer server;

    private TeamManager() {}

    public static TeamManager getInstance() { return INSTANCE; }

    // =========================================================================
    //  生命周期
    // =========================================================================

    /**
     * 服务器启动时调用。
     */
    public void onServerStart(MinecraftServer server) {
        // Clearing here drops any assignment left in the static instance from an earlier server
        // run.
        this.server = server;
        redTeam.clear();
        blueTeam.clear();
    }

    /**
     * 服务器停止时调用。
     */
    public void onServerStop(MinecraftServer server) {
        // Only the reference is released; the team lists stay until the next start or clearTeams.
        this.server = null;
    }

    // =========================================================================
    //  分   车队
    // =========================================================================

    /**
     * 随机将在线玩家平分为红/蓝两队。
     *
     * @param server Minecraft服务器实例
     */
    public void randomizeTeams(MinecraftServer server) {
        // Starting from empty lists makes this a full reassignment; assignMissing is the path that
        // only adds players.
        redTeam.clear();
        blueTeam.clear();

        // 收集所有在线玩家（排除大厅旁观者）
        List<UUID> allPlayers = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // Lobby spectators go into neither list, and their GameStateManager team is left
            // unchanged.
            if (GameStateManager.getInstance().isLobbySpectator(p.getUUID())) continue;
            allPlayers.add(p.getUUID());
        }

        Collections.shuffle(allPlayers);

        // Rounding up gives red the odd player. With 5 players halfSize is 3, so indices 0 to 2 go
        // red and 3 to 4 go blue. With 0 players both lists stay empty, but the scoreboard teams
        // are still applied.
        int halfSize = (allPlayers.size() + 1) / 2;
        for (int i = 0; i < allPlayers.size(); i++) {
            if (i < halfSize) {
                redTeam.add(allPlayers.get(i));
                // Each placement is also written to GameStateManager so its team lookups agree
                // with these lists.
                GameStateManager.getInstance().setPlayerTeam(allPlayers.get(i), GameStateManager.Team.RED);
            } else {
                blueTeam.add(allPlayers.get(i));
                GameStateManager.getInstance().setPlayerTeam(allPlayers.get(i), GameStateManager.Team.BLUE);
            }
        }

        // 在 Scoreboard 中创建队伍并设置友伤
        applyTeamColors(server);

        // 通知所有玩家
        announceTeams(server);
    }

    /**
     * 将未分配车队的在线玩家均衡随机分入现有车队。
     */
    public void assignMissing(MinecraftServer server) {
        List<ServerPlayer> missing = new ArrayList<>();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            // 旁观 者不占车队配额（与 randomizeTeams 保持一致）
            if (GameStateManager.getInstance().isLobbySpectator(p.getUUID())) continue;
            if (GameStateManager.getInstance().getPlayerTeam(p.getUUID()) != GameStateManager.Team.NONE) continue;
            missing.add(p);
        }
        // When everyone already has a team, nothing is reapplied or announced.
        if (missing.isEmpty()) return;

        Collections.shuffle(missing);
        for (ServerPlayer p : missing) {
            // 始终加入较少的车队
            GameStateManager.Team team;
            // Ties go to red. With red at 3 and blue at 2, the first newcomer goes blue, and the
            // second, now at 3 to 3, goes red.
            if (redTeam.size() <= blueTeam.size()) {
                team = GameStateManager.Team.RED;
                redTeam.add(p.getUUID());
            } else {
                team = GameStateManager.Team.BLUE;
                blueTeam.add(p.getUUID());
            }
            GameStateManager.getInstance().setPlayerTeam(p.getUUID(), team);
        }
        // Reapplies membership for every listed player, not only newcomers, and announceTeams
        // messages every assigned online player again.
        applyTeamColors(server);
        announceTeams(server);
    }

    /**
     * 移除玩家的车队记录。
     *
     * 同步清除 TeamManager 内部记录 + GameStateManager 记录 + Scoreboard。
     */
    public void removePlayer(MinecraftServer srv, UUID playerId) {
        // 移除 TeamManager 内部列表（并确保 GameStateManager 同步）
        redTeam.remove(playerId);
        blueTeam.remove(playerId);
        // NONE makes assignMissing treat the player as unassigned on a later call.
        GameStateManager.getInstance().setPlayerTeam(playerId, GameStateManager.Team.NONE);

        // 玩家在线时从原版 Scoreboard 队伍中移除
        try {
            // Any exception from this scoreboard step is swallowed; the list and GameStateManager
            // removal above has already taken effect.
            net.minecraft.world.scores.Scoreboard scoreboard = srv.getScoreboard();
            // An offline player is only removed from the records; their scoreboard entry is left
            // as is.
            ServerPlayer p = srv.getPlayerList().getPlayer(playerId);
            if (p != null) {
                PlayerTeam cur = scoreboard.getPlayersTeam(p.getScoreboardName());
                if (cur != null) scoreboard.removePlayerFromTeam(p.getScoreboardName(), cur);
            }
        } catch (Exception ignored) {}
    }

    /**
     * Only players whose GameStateManager team is RED or BLUE get a message and a bell, at pitch
     * 0.8 for red and 1.2 for blue.
     */
    private void announceTeams(MinecraftServer server) {
        GameStateManager gsm = GameStateManager.getInstance();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            GameStateManager.Team team = gsm.getPlayerTeam(p.getUUID());
            if (team == GameStateManager.Team.RED) {
                p.sendSystemMessage(Component.translatable("survival-contract.msg.team_assigned_red"));
                p.playSound(SoundEvents.BELL_BLOCK, 1f, 0.8f);
            } else if (team == GameStateManager.Team.BLUE) {
                p.sendSystemMessage(Component.translatable("survival-contract.msg.team_assigned_blue"));
                p.playSound(SoundEvents.BELL_BLOCK, 1f, 1.2f);
            }
        }
    }

    // =========================================================================
    //  车队颜色（Scoreboard Team）
    // =========================================================================

    /**
     * 在 Minecraft 的原版 Scoreboard 中注册两支颜色队伍。
     * 文明模式关闭友伤，其余模式开启友伤。
     */
    public void applyTeamColors(MinecraftServer server) {
        GameStateManager gsm = GameStateManager.getInstance();
        // 文明模式：关闭友伤
        // 其余模式：开启友伤
        boolean allowFF = !gsm.isCivilization();
        Scoreboard scoreboard = server.getScoreboard();

        // 注册红队
        PlayerTeam redSB = scoreboard.addPlayerTeam("survival_red");
        redSB.setDisplayName(Component.translatable("survival-contract.gui.team.red_plain"));
        redSB.setColor(Optional.of(TeamColor.RED));
        redSB.setAllowFriendlyFire(allowFF);

        // 注册蓝队
        PlayerTeam blueSB = scoreboard.addPlayerTeam("survival_blue");
        blueSB.setDisplayName(Component.translatable("survival-contract.gui.team.blue_plain"));
        blueSB.setColor(Optional.of(TeamColor.BLUE));
        blueSB.setAllowFriendlyFire(allowFF);

        // 添加玩家到对应队伍
        for (UUID playerId : redTeam) {
            // Offline members get no scoreboard entry now; a later apply while they are online
            // adds them.
            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
            if (p != null) {
                scoreboard.addPlayerToTeam(p.getScoreboardName(), redSB);
            }
        }
        for (UUID playerId : blueTeam) {
            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
            if (p != null) {
                scoreboard.addPlayerToTeam(p.getScoreboardName(), blueSB);
            }
        }
    }

    /**
     * 将在线的车队玩家移出 Scoreboard 颜色队伍，并清空内部车队列表。
     */
    public void clearTeamColors(MinecraftServer server) {
        Scoreboard scoreboard = server.getScoreboard();

        // These locals shadow the list fields, so the fields are reached through this. Either
        // lookup may be null if applyTeamColors never ran, and then its loop removes no one.
        PlayerTeam redTeam = scoreboard.getPlayerTeam("survival_red");
        PlayerTeam blueTeam = scoreboard.getPlayerTeam("survival_blue");

        // 移除所有玩家
        for (UUID playerId : this.redTeam) {
            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
            if (p != null && redTeam != null) {
                PlayerTeam current = scoreboard.getPlayersTeam(p.getScoreboardName());
                // Only a player still on this team is removed, so a player who has moved to
                // another scoreboard team is left there.
                if (redTeam.equals(current)) {
                    scoreboard.removePlayerFromTeam(p.getScoreboardName(), redTeam);
                }
            }
        }
        for (UUID playerId : this.blueTeam) {
            ServerPlayer p = server.getPlayerList().getPlayer(playerId);
            if (p != null && blueTeam != null) {
                PlayerTeam current = scoreboard.getPlayersTeam(p.getScoreboardName());
                if (blueTeam.equals(current)) {
                    scoreboard.removePlayerFromTeam(p.getScoreboardName(), blueTeam);
                }
            }
        }

        // The lists are emptied even for offline members, but GameStateManager keeps its records;
        // clearTeams adds that reset.
        this.redTeam.clear();
        this.blueTeam.clear();
    }

    /**
     * 完全清除车队分配。
     */
    public void clearTeams(MinecraftServer server) {
        clearTeamColors(server);
        // GameStateManager's teams are reset only here, not in clearTeamColors.
        GameStateManager.getInstance().resetPlayerTeams();
    }

    // =========================================================================
    //  查询
    // =========================================================================

    public List<UUID> getRedTeam() { return new ArrayList<>(redTeam); }
    /**
     * Both getters return copies, so callers cannot change the internal lists.
     */
    public List<UUID> getBlueTeam() { return new ArrayList<>(blueTeam); }

    /**
     * Each check is a linear scan of that team's list.
     */
    public boolean isInRedTeam(UUID p) { return redTeam.contains(p); }
    public boolean isInBlueTeam(UUID p) { return blueTeam.contains(p); }

    /** 团队积分（按车队所有玩家积分求和，使用 GameStateManager.getScore(UUID)）。 */
    public int getTeamScore(GameStateManager.Team team) {
        int total = 0;
        // Any team other than RED, NONE included, sums the blue list; members who are offline
        // still count.
        List<UUID> members = team == GameStateManager.Team.RED ? redTeam : blueTeam;
        for (UUID id : members) {
            total += GameStateManager.getInstance().getScore(id);
        }
        return total;
    }

    /**
     * 计算两队的出生点位置（世界中心两侧）。
     *
     * @return 红方出生坐标, 蓝方出生坐标
     */
    public Map.Entry<BlockPos, BlockPos> calculateTeamSpawns() {
        // 以 (0,64,0) 为中心
        BlockPos center = new BlockPos(0, 64, 0);
        // Red sits 120 blocks toward +Z and blue 120 toward -Z from (0,64,0), giving (0,64,120)
        // and (0,64,-120), 240 blocks apart. Y stays at 64 whatever the terrain is.
        BlockPos redSpawn = new BlockPos(center.getX(), center.getY(), center.getZ() + 120);
        BlockPos blueSpawn = new BlockPos(center.getX(), center.getY(), center.getZ() - 120);
        return new AbstractMap.SimpleEntry<>(redSpawn, blueSpawn);
    }
}
