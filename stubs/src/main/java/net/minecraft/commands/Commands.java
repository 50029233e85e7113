// Stand-in for Minecraft's Commands: the server's command dispatcher, its vanilla commands and the run entry.
package net.minecraft.commands;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;
import com.mojang.brigadier.builder.RequiredArgumentBuilder;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import net.fabricmc.fabric.api.command.v2.CommandRegistrationCallback;
import net.minecraft.commands.arguments.EntityArgument;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.advancements.AdvancementProgress;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Commands {
    private static final Logger LOGGER = LoggerFactory.getLogger("Commands");
    private final CommandDispatcher<CommandSourceStack> dispatcher = new CommandDispatcher<>();

    /**
     * Besides what CommandRegistrationCallback adds, only time set day/midnight and advancement
     * revoke <player> everything are registered here, whereas Minecraft's Commands registers its
     * whole vanilla command set.
     */
    public Commands(CommandSelection selection) {
        dispatcher.register(literal("time")
            .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
            .then(literal("set")
                .then(literal("day").executes(ctx -> setTime(ctx.getSource(), 1000)))
                .then(literal("midnight").executes(ctx -> setTime(ctx.getSource(), 18000)))));
        dispatcher.register(literal("advancement")
            .requires(s -> s.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER))
            .then(literal("revoke")
                .then(argument("targets", EntityArgument.player())
                    .then(literal("everything").executes(ctx -> revokeEverything(
                        ctx.getSource(), EntityArgument.getPlayer(ctx, "targets")))))));
        CommandRegistrationCallback.EVENT.invoker().register(dispatcher, new CommandBuildContext() { }, selection);
    }

    public static LiteralArgumentBuilder<CommandSourceStack> literal(String name) {
        return LiteralArgumentBuilder.literal(name);
    }

    public static <T> RequiredArgumentBuilder<CommandSourceStack, T> argument(String name, ArgumentType<T> type) {
        return RequiredArgumentBuilder.argument(name, type);
    }

    public CommandDispatcher<CommandSourceStack> getDispatcher() {
        return dispatcher;
    }

    /** Runs one command line (a leading '/' is dropped); errors are reported to the source. */
    public void performPrefixedCommand(CommandSourceStack source, String command) {
        String line = command.startsWith("/") ? command.substring(1) : command;
        try {
            dispatcher.execute(line, source);
        } catch (CommandSyntaxException e) {
            source.sendFailure(Component.literal(e.getMessage()));
        } catch (RuntimeException e) {
            LOGGER.error("Command '{}' failed", line, e);
            source.sendFailure(Component.literal("An unexpected error occurred trying to execute that command"));
        }
    }

    private static int setTime(CommandSourceStack source, int time) {
        // Only the source's own level gets the new time; Minecraft's time set changes the day time
        // of every level on the server.
        source.getLevel().setDayTime(time);
        source.sendSuccess(() -> Component.literal("Set the time to " + time), true);
        return time;
    }

    private static int revokeEverything(CommandSourceStack source, ServerPlayer player) {
        int revoked = 0;
        for (AdvancementHolder holder : source.getServer().getAdvancements().getAllAdvancements()) {
            AdvancementProgress progress = player.getAdvancements().getOrStartProgress(holder);
            for (String criterion : progress.getCompletedCriteria()) {
                if (player.getAdvancements().revoke(holder, criterion)) {
                    revoked++;
                }
            }
        }
        // The count is of revoked criteria, whereas Minecraft's success message counts revoked
        // advancements.
        int count = revoked;
        source.sendSuccess(() -> Component.literal("Revoked " + count + " criteria from " + player.getName().getString()), true);
        return count;
    }

    public enum CommandSelection {
        DEDICATED, INTEGRATED
    }
}
