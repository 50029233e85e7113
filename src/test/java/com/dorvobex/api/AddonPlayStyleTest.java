/*
 * Drives the example add-on play style end to end on one shared test server, sending the same
 * payloads a client would. The style is looked up in the registry and then selected, configured
 * and played, and its public hook counters confirm each start, tick, end and join. The registry
 * hands back the same style instance to every test, so the tests compare counter deltas rather
 * than absolute values. After each test, the game phase, style, teams, game mode, challenges,
 * rules and final goal are reset and every player is removed, so that each test starts from an
 * empty solo lobby.
 */
package com.dorvobex.api;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GameMode;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.network.NetworkRegistry.ChallengeTogglePayload;
import com.dorvobex.network.NetworkRegistry.OpenTeamChestPayload;
import com.dorvobex.network.NetworkRegistry.ProfessionSelectPayload;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;
import com.dorvobex.network.NetworkRegistry.SetPlayStylePayload;
import com.dorvobex.network.NetworkRegistry.StyleOptionPayload;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.profession.ProfessionManager.Profession;
import com.dorvobex.team.TeamManager;

import java.util.List;
import java.util.Set;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 16: an add-on's play style, found through its fabric.mod.json entrypoint, is selected, configured and driven through its hooks. */
class AddonPlayStyleTest {
    /**
     * One server is started for the whole class and closed after the last test, so whatever one
     * test changes carries into the next unless the reset below undoes it.
     */
    private static ServerTestSupport sts;
    private final GameStateManager gsm = GameStateManager.getInstance();

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        sts.tick(5);
    }

    @AfterAll
    static void stopServer() throws Exception {
        sts.close();
    }

    @AfterEach
    void backToNormal() {
        // A test can leave the game running, either through startGame or by setting the phase by
        // hand; ending it first lets the end hook and any wind-down run before the forced reset.
        if (gsm.getCurrentPhase() == GamePhase.PLAYING) gsm.endGame(null);
        // The return to the lobby may take several ticks, so this waits for up to 200 of them;
        // setting the phase afterwards still forces LOBBY if that limit runs out.
        for (int i = 0; i < 200 && gsm.getCurrentPhase() != GamePhase.LOBBY; i++) sts.tick(1);
        gsm.setCurrentPhase(GamePhase.LOBBY);
        gsm.setPlayStyle(PlayStyle.NORMAL);
        gsm.clearStyleOptions();
        TeamManager.getInstance().clearTeams(sts.server);
        gsm.setGameMode(GameMode.SOLO);
        ChallengeManager.getInstance().resetAllPlayers();
        gsm.setRuleActive("rule_keep_inventory", false);
        NetworkRegistry.applyAllRuleGamerules(sts.server);
        gsm.setCurrentFinalGoal(GameStateManager.FinalGoal.ENDER_DRAGON);
        // The player list is copied first, because removing players from the live list while
        // looping over it would break the iteration.
        for (ServerPlayer p : List.copyOf(sts.server.getPlayerList().getPlayers())) sts.server.getPlayerList().remove(p);
    }

    private static ExampleAddonStyle addon() {
        // The cast holds only because the registry returns the very object the add-on entrypoint
        // created.
        return (ExampleAddonStyle) PlayStyleRegistry.byId(ExampleAddonStyle.ID);
    }

    @Test
    void addonStyleIsFoundChosenConfiguredAndPlayed() {
        // The id is given in a different letter case from ID, so the test expects the registry
        // lookup to match it anyway.
        ExampleAddonStyle addon = (ExampleAddonStyle) PlayStyleRegistry.byId("SC-EXAMPLE:Relay");
        assertNotNull(addon);
        assertTrue(PlayStyleRegistry.all().contains(addon));
        // These are baselines: the counters keep rising across tests, so the assertions below
        // check the increase since this point.
        int starts = addon.starts, ends = addon.ends, joins = addon.joins;
        ServerPlayer host = sts.placePlayer("Host");
        ServerPlayer mate = sts.placePlayer("Mate");
        sts.tick(2);

        // The style wants teams: refused in solo, taken in teams with its options at their defaults.
        sts.send(host, new SetPlayStylePayload(ExampleAddonStyle.ID));
        // The first request is refused while the game mode is still solo, because the style forces
        // team mode, so NORMAL remains.
        assertEquals(PlayStyle.NORMAL, gsm.getPlayStyle());
        sts.send(host, new SetGameModePayload("TEAMS"));
        sts.send(host, new SetPlayStylePayload(ExampleAddonStyle.ID));
        assertSame(addon, gsm.getAddonProvider());
        assertEquals(ExampleAddonStyle.ID, gsm.getPlayStyleKey());
        // A freshly selected style starts its option at 3.
        assertEquals(3, gsm.getStyleOption("laps", -1));
        sts.send(host, new StyleOptionPayload(ExampleAddonStyle.ID, "laps", 6));
        // The value sent is 6, but the test expects the stored value to be 7, so the option does
        // not take whatever is sent.
        assertEquals(7, gsm.getStyleOption("laps", -1));
        sts.placePlayer("Late");
        sts.tick(2);
        // Only the late joiner counts: Host and Mate joined before the style was chosen.
        assertEquals(joins + 1, addon.joins);

        // The add-on runs the game: no arena, its start, tick and end hooks.
        sts.startGame(host);
        assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
        assertNull(ArenaWorldManager.getArenaOverworld(sts.server));
        assertEquals(starts + 1, addon.starts);
        // Host, Mate and Late make three players, and all of them are handed to the start hook.
        assertEquals(3, addon.participants);
        int ticks = addon.ticks;
        sts.tick(3);
        // Each server tick calls the tick hook exactly once while the add-on's game is running.
        assertEquals(ticks + 3, addon.ticks);
        gsm.endGame(null);
        sts.tick(1);
        assertEquals(ends + 1, addon.ends);
    }

    @Test
    void addonStyleNarrowsTheBookAndSwitchesMidGameForGamemastersOnly() {
        ExampleAddonStyle addon = addon();
        ServerPlayer gm = sts.placePlayer("Gm");
        ServerPlayer guest = sts.placePlayer("Guest");
        sts.tick(2);
        sts.op(gm);
        sts.send(guest, new ProfessionSelectPayload("CHEF"));
        sts.send(gm, new SetGameModePayload("TEAMS"));
        sts.send(gm, new SetPlayStylePayload(ExampleAddonStyle.ID));

        // Options only for the selected style and its own keys; only the three rule toggles; no professions, no team chest.
        sts.send(gm, new StyleOptionPayload("other:style", "laps", 9));
        sts.send(gm, new StyleOptionPayload(ExampleAddonStyle.ID, "speed", 5));
        // Neither request changes anything: the first names a style that is not selected, and the
        // second uses a key that this style does not declare, so laps keeps its starting value of
        // 3.
        assertEquals(3, gsm.getStyleOption("laps", -1));
        assertEquals(-1, gsm.getStyleOption("speed", -1));
        sts.send(guest, new ChallengeTogglePayload("no_anvil", true));
        sts.send(guest, new ChallengeTogglePayload("rule_keep_inventory", true));
        // Only the rule toggle is kept; the ordinary challenge no_anvil is refused while the
        // add-on style is selected.
        assertEquals(Set.of("rule_keep_inventory"), ChallengeManager.getInstance().getPlayerChallenges(guest.getUUID()));
        sts.send(guest, new ProfessionSelectPayload("ARCHER"));
        // Guest chose CHEF before the style was set, and the later choice of ARCHER is refused.
        assertEquals(Profession.CHEF, ProfessionManager.getInstance().getPlayerProfession(guest.getUUID()));

        // Leaving the style ends it.
        int ends = addon.ends;
        sts.send(gm, new SetPlayStylePayload("NORMAL"));
        assertEquals(ends + 1, addon.ends);
        assertFalse(gsm.isAddon());

        // Mid-game only a gamemaster may switch to it; it then starts at once.
        gsm.setCurrentPhase(GamePhase.PLAYING);
        int starts = addon.starts;
        sts.send(guest, new SetPlayStylePayload(ExampleAddonStyle.ID));
        assertFalse(gsm.isAddon());
        sts.send(gm, new SetPlayStylePayload(ExampleAddonStyle.ID));
        assertTrue(gsm.isAddon());
        assertEquals(starts + 1, addon.starts);
        // Only Gm and Guest are online, because the reset after the previous test removed every
        // other player.
        assertEquals(2, addon.participants);
        // The switch in mid-game clears the final goal and resets the profession that Guest picked
        // earlier.
        assertNull(gsm.getCurrentFinalGoal());
        assertEquals(Profession.NONE, ProfessionManager.getInstance().getPlayerProfession(guest.getUUID()));
        sts.send(guest, new OpenTeamChestPayload());
        // The request to open the team chest is ignored: Guest's open menu is still their own
        // inventory.
        assertSame(guest.inventoryMenu, guest.containerMenu);
    }
}
