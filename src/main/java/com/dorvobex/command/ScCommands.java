/*
 * Registers the /sc command tree with Brigadier through Fabric's command registration callback and
 * implements each subcommand against the GameStateManager singleton. tp and spectate can only be
 * run by a player and are limited to the PLAYING and LOBBY phases respectively. endgame and
 * addscore require admin permission, and style requires gamemaster permission. Changes to scores
 * or teams are pushed to clients through NetworkRegistry.broadcastScores. Each handler returns 1
 * when it acts and 0 when it refuses. addScoreCore is public and accepts a null executor and a
 * null server, picking where feedback goes accordingly.
 */
package com.dorvobex.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.IntegerArgumentType;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.dorvobex.DorvoBex;
import com.dorvobex.api.PlayStyleRegistry;
import com.dorvobex.api.ScPlayStyleProvider;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.FinalGoal;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.game.GameStateManager.Team;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.team.TeamManager;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.level.GameType;

public class ScCommands {

    /**
     * This only adds a listener; the tree is built when Fabric fires the callback, so the log line
     * below can print before any /sc command exists.
     */
    public static void register() {
        CommandRegistrationCallback.EVENT.register((dispatcher, registryAccess, environment) -> {
            registerSc(dispatcher);
        });
        DorvoBex.LOGGER.info(
            "SC commands registered (/sc tp, /sc endgame, /sc addscore, /sc spectate, /sc style)");
    }

    private static void registerSc(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A requires on a literal hides that branch and all its children from sources lacking the
        // permission. tp and spectate have no requires, so they check for a player themselves.
        // integer(1) rejects 0 and negative scores at parse time, and greedyString lets the style
        // key take the rest of the input, spaces included.
        LiteralArgumentBuilder<CommandSourceStack> sc = Commands.literal("sc")
            // /sc tp [player] —— 传送到队友身边（无参=最近队友）
            .then(Commands.literal("tp")
                .executes(ScCommands::teleportToNearestTeammate)
                .then(Commands.argument("player", EntityArgument.player())
                    .executes(ctx -> teleportToPlayer(ctx,
                        EntityArgument.getPlayer(ctx, "player")))))
            // /sc endgame —— 强制结束本局
            .then(Commands.literal("endgame")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .executes(ScCommands::forceEndGame))
            // /sc addscore <player> <amount> —— 作弊加分（NORMAL 模式屏蔽）
            .then(Commands.literal("addscore")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_ADMIN))
                .then(Commands.argument("player", EntityArgument.player())
                    .then(Commands.argument("score", IntegerArgumentType.integer(1))
                        .executes(ctx -> cheatAddScore(ctx,
                            EntityArgument.getPlayer(ctx, "player"),
                            IntegerArgumentType.getInteger(ctx, "score"))))))
            // /sc spectate —— 大厅阶段：切换观察者
            .then(Commands.literal("spectate")
                .executes(ScCommands::toggleSpectate))
            // /sc style [key] —— 列出或切换玩法风格
            .then(Commands.literal("style")
                .requires(src -> src.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
                .executes(ScCommands::listPlayStyles)
                .then(Commands.argument("key", StringArgumentType.greedyString())
                    .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                        playStyleKeys(), builder))
                    .executes(ctx -> switchPlayStyle(ctx,
                        StringArgumentType.getString(ctx, "key")))));

        // Suggestions for style keys call playStyleKeys on every request, so providers registered
        // later still appear.
        dispatcher.register(sc);
    }

    // ====== /sc tp ======

    private static int teleportToPlayer(CommandContext<CommandSourceStack> ctx, ServerPlayer target)
            throws CommandSyntaxException {
        // getPlayer returns null when the source is not a player, such as the console, which is
        // why it is checked before anything else.
        ServerPlayer source = ctx.getSource().getPlayer();
        if (source == null) {
            ctx.getSource().sendFailure(Component.translatable("survival-contract.msg.player_only"));
            return 0;
        }
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.getCurrentPhase() != GamePhase.PLAYING) {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.tp_playing_only"));
            return 0;
        }
        // Compared by reference; the resolved target and the source are the same object when a
        // player names themselves.
        if (target == source) {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.tp_self"));
            return 0;
        }
        // Teams are compared with !=, so players for whom getPlayerTeam returns the same value
        // count as teammates.
        if (gsm.getPlayerTeam(target.getUUID()) != gsm.getPlayerTeam(source.getUUID())) {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.tp_not_teammate",
                target.getName().getString()));
            return 0;
        }
        doTeleport(source, target);
        return 1;
    }

    private static int teleportToNearestTeammate(CommandContext<CommandSourceStack> ctx) {
        ServerPlayer source = ctx.getSource().getPlayer();
        if (source == null) {
            ctx.getSource().sendFailure(Component.translatable("survival-contract.msg.player_only"));
            return 0;
        }
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.getCurrentPhase() != GamePhase.PLAYING) {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.tp_playing_only"));
            return 0;
        }
        // Candidates are every online player except the source whose team equals the source's. The
        // smallest squared distance wins; for example, teammates at 400 and 100 resolve to the one
        // at 100, which is 10 blocks away.
        List<ServerPlayer> all = ctx.getSource().getServer().getPlayerList().getPlayers();
        Team myTeam = gsm.getPlayerTeam(source.getUUID());
        ServerPlayer nearest = all.stream()
            .filter(p -> p != source)
            .filter(p -> gsm.getPlayerTeam(p.getUUID()) == myTeam)
            .min(Comparator.comparingDouble(p -> p.distanceToSqr(source)))
            .orElse(null);
        if (nearest == null) {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.tp_no_teammate"));
            return 0;
        }
        doTeleport(source, nearest);
        return 1;
    }

    private static void doTeleport(ServerPlayer source, ServerPlayer target) {
        // The target's own level is passed, so the source can be moved across dimensions. The
        // empty relative set makes the position and rotation absolute copies of the target's.
        ServerLevel targetLevel = target.level();
        boolean ok = source.teleportTo(
            targetLevel,
            target.getX(), target.getY(), target.getZ(),
            Set.of(),
            target.getYRot(), target.getXRot(),
            false
        );
        // Both players are told only when teleportTo reports success; on failure only the source
        // hears about it.
        if (ok) {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.tp_done",
                target.getName().getString()));
            target.sendSystemMessage(Component.translatable("survival-contract.msg.tp_arrived",
                source.getName().getString()));
        } else {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.tp_failed"));
        }
    }

    // ====== /sc spectate (大厅阶段) ======

    /**
     * 大厅阶段成为观察者；若已是则退出。
     * 仅在 LOBBY 阶段生效；队伍模式下退出时自动分配队伍。
     */
    private static int toggleSpectate(CommandContext<CommandSourceStack> ctx) {
        // Console and other non-player sources are refused because the command toggles the
        // caller's own game mode.
        ServerPlayer source = ctx.getSource().getPlayer();
        if (source == null) {
            ctx.getSource().sendFailure(Component.translatable("survival-contract.msg.player_only"));
            return 0;
        }
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.getCurrentPhase() != GamePhase.LOBBY) {
            source.sendSystemMessage(Component.translatable("survival-contract.msg.spectate_lobby_only"));
            return 0;
        }
        MinecraftServer srv = ctx.getSource().getServer();
        UUID id = source.getUUID();

        // Membership in the lobby-spectator list decides the direction of the toggle, so running
        // the command twice returns the player to where they started.
        if (gsm.isLobbySpectator(id)) {
            // 退出观察者
            gsm.removeLobbySpectator(id);
            // Leaving always sets ADVENTURE, whatever mode the player had before spectating.
            source.setGameMode(GameType.ADVENTURE);
            // 队伍模式下重新自动分配
            if (gsm.isTeamMode()) {
                // Teams are assigned first, then colours are applied, so the returning player's
                // colour reflects the team just given.
                TeamManager.getInstance().assignMissing(srv);
                TeamManager.getInstance().applyTeamColors(srv);
            }
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                p.sendSystemMessage(Component.translatable("survival-contract.msg.spectate_left",
                    source.getName().getString()));
            }
        } else {
            // 进入观察者：加入观察名单、清零分数、移出队伍、切换 SPECTATOR
            gsm.addLobbySpectator(id);
            // Entering resets the score to 0 and removes the player from their team before
            // switching to SPECTATOR.
            gsm.setScore(id, 0);
            TeamManager.getInstance().removePlayer(srv, id);
            source.setGameMode(GameType.SPECTATOR);
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
                if (p == source) {
                    p.sendSystemMessage(Component.translatable("survival-contract.msg.spectate_joined_self"));
                } else {
                    p.sendSystemMessage(Component.translatable("survival-contract.msg.spectate_joined",
                        source.getName().getString()));
                }
            }
            // Scores are rebroadcast only on this branch, after the reset to 0.
            NetworkRegistry.broadcastScores(srv);
        }
        return 1;
    }

    // ====== /sc addscore (作弊) ======

    private static int cheatAddScore(CommandContext<CommandSourceStack> ctx,
                                     ServerPlayer target, int amount) {
        // amount is at least 1 because of integer(1). The executor is null when the console runs
        // this, and addScoreCore then broadcasts its denial instead of replying to a player.
        addScoreCore(ctx.getSource().getPlayer(), target, amount,
            ctx.getSource().getServer());
        return 1;
    }

    /**
     * addscore 核心。
     * NORMAL 玩法下屏蔽。
     *
     * @param executor 触发作弊的玩家（用于信息反馈）；可为 null
     * @param target 加分目标玩家
     * @param amount 加分数量（正数）
     * @param srv 服务器实例（用于广播）
     * @return 1=成功加分，0=被屏蔽或失败
     */
    public static int addScoreCore(ServerPlayer executor, ServerPlayer target, int amount,
                                   MinecraftServer srv) {
        // The NORMAL check runs before the target check, so under NORMAL even a null target yields
        // the denial message.
        GameStateManager gsm = GameStateManager.getInstance();
        // NORMAL 玩法下作弊加分无效
        if (gsm.getPlayStyle() == PlayStyle.NORMAL) {
            Component deny = Component.translatable("survival-contract.msg.cheat_normal_invalid");
            // With an executor, only they see the denial. Without one, it is broadcast to all
            // players if a server was given, and with both null nothing is sent.
            if (executor != null) {
                executor.sendSystemMessage(deny);
            } else if (srv != null) {
                srv.getPlayerList().broadcastSystemMessage(deny, false);
            }
            return 0;
        }
        // A null target is reported only to an executor; a console call with a null target returns
        // 0 silently.
        if (target == null) {
            if (executor != null) {
                executor.sendSystemMessage(Component.translatable("survival-contract.msg.target_offline"));
            }
            return 0;
        }
        gsm.addScore(target.getUUID(), amount);
        // The message carries the new total read after addScore; for example, a score of 5 plus 3
        // reports 3 added and 8 in total.
        Component msg = Component.translatable("survival-contract.msg.cheat_add_score",
            target.getName().getString(), amount, gsm.getScore(target.getUUID()));
        // Without a server the score still changes, but nothing is broadcast and clients are not
        // sent the new scores.
        if (srv != null) {
            srv.getPlayerList().broadcastSystemMessage(msg, false);
            NetworkRegistry.broadcastScores(srv);
        }
        DorvoBex.LOGGER.info("[Cheat] {} added {} score to {} via /sc addscore (style={})",
            executor == null ? "console" : executor.getName().getString(),
            amount, target.getName().getString(), gsm.getPlayStyle());
        return 1;
    }

    // ====== /sc style (玩法风格切换) ======

    /** 内置游戏风格名 + 所有已注册的游戏风格提供者 id。 */
    private static List<String> playStyleKeys() {
        // A fresh list on every call, so appending provider ids never touches shared state. The
        // four built-in names come first, then provider ids in the order PlayStyleRegistry.all()
        // yields them, with duplicates kept.
        List<String> keys = new ArrayList<>(List.of("NORMAL", "GODS_LIES", "STOWAWAY", "CIVILIZATION"));
        for (ScPlayStyleProvider p : PlayStyleRegistry.all()) {
            keys.add(p.id());
        }
        return keys;
    }

    private static int listPlayStyles(CommandContext<CommandSourceStack> ctx) {
        // The separator uses section-sign formatting codes, making each " / " grey and the
        // following name white again.
        String list = String.join("§7 / §f", playStyleKeys());
        // false keeps this listing out of the admin broadcast, unlike a successful switch below.
        ctx.getSource().sendSuccess(
            () -> Component.translatable("survival-contract.msg.style_list", list), false);
        return 1;
    }

    private static int switchPlayStyle(CommandContext<CommandSourceStack> ctx, String key) {
        // Whether the current phase allows switching is decided by NetworkRegistry, not by this
        // class.
        if (!NetworkRegistry.isPlayStyleSwitchPhase()) {
            ctx.getSource().sendFailure(Component.translatable(
                "survival-contract.msg.style_phase_invalid"));
            return 0;
        }
        MinecraftServer srv = ctx.getSource().getServer();
        ServerPlayer executor = ctx.getSource().getPlayer();
        // executor may be null for console callers; any false result is reported with the key the
        // user typed.
        if (!NetworkRegistry.applyPlayStyle(srv, executor, key)) {
            ctx.getSource().sendFailure(Component.translatable(
                "survival-contract.msg.style_switch_failed", key));
            return 0;
        }
        // true also broadcasts the switch to other operators.
        ctx.getSource().sendSuccess(
            () -> Component.translatable("survival-contract.msg.style_switched", key), true);
        DorvoBex.LOGGER.info("Play style switched to '{}' via /sc style", key);
        return 1;
    }

    // ====== /sc endgame ======

    private static int forceEndGame(CommandContext<CommandSourceStack> ctx) {
        GameStateManager gsm = GameStateManager.getInstance();
        // Only a game in the PLAYING phase can be force-ended.
        if (gsm.getCurrentPhase() != GamePhase.PLAYING) {
            ctx.getSource().sendFailure(Component.translatable("survival-contract.msg.no_active_game"));
            return 0;
        }
        // The goal is read before endGame and reused for the message. A null goal shows the "none"
        // label, and otherwise the key is built from the enum constant's name.
        FinalGoal goal = gsm.getCurrentFinalGoal();
        gsm.endGame(goal);
        ctx.getSource().sendSuccess(() -> Component.translatable(
            "survival-contract.msg.endgame_forced",
            goal == null ? Component.translatable("survival-contract.gui.goal.none")
                         : Component.translatable("survival-contract.gui.goal." + goal.name())),
            true);
        DorvoBex.LOGGER.info("Game force-ended via /sc endgame");
        return 1;
    }
}
