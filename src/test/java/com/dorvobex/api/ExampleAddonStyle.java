/*
 * A minimal team play style for tests: it declares one option and counts every hook call in public
 * fields, which the tests read directly. Its id, names and option are fixed values, it forces team
 * mode, and it keeps no other state.
 */
package com.dorvobex.api;

import java.util.List;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/** The tests' example add-on (declared in src/test/resources/fabric.mod.json): a team style with one option that counts the hooks it gets. */
public class ExampleAddonStyle implements ScPlayStyleProvider {
    public static final String ID = "sc-example:relay";
    /**
     * Each of these counters only ever grows; the instance lives for the whole test run, so
     * readers compare the values before and after an action.
     */
    public int starts;
    public int participants;
    public int ticks;
    public int ends;
    public int joins;

    @Override
    public String id() {
        return ID;
    }

    @Override
    public String displayNameKey() {
        return "sc-example.style.relay";
    }

    @Override
    public String displayNameFallback() {
        return "Relay Example";
    }

    @Override
    public boolean forceTeamMode() {
        return true;
    }

    @Override
    public List<StyleOption> options() {
        // With these arguments the tests observe a starting value of 3, and a value of 6 sent by a
        // client ends up stored as 7.
        return List.of(new StyleOption("laps", "sc-example.option.laps", "Laps: %s", 1, 9, 3, 2));
    }

    @Override
    public void onGameStart(MinecraftServer server, List<ServerPlayer> players) {
        starts++;
        // The field is overwritten rather than added to, so it holds the player count from the
        // most recent start.
        participants = players.size();
    }

    @Override
    public void onServerTick(MinecraftServer server) {
        ticks++;
    }

    @Override
    public void onGameEnd(MinecraftServer server) {
        ends++;
    }

    @Override
    public void onPlayerJoin(ServerPlayer player) {
        joins++;
    }
}
