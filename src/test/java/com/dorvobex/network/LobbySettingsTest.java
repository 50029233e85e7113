/*
 * Sends challenge-book payloads through ServerTestSupport.send, as a connected client would, and
 * reads the results back from GameStateManager, ChallengeManager, ProfessionManager and the game
 * rules. One server serves all three tests, and the settings live in shared singletons. For that
 * reason the @AfterEach hook removes every player and puts back each setting the tests touch
 * before the next test runs. The tests cover accepted values, values clamped or refused at their
 * bounds, and combinations of style, mode, bans and professions that the receivers turn down.
 */
package com.dorvobex.network;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.FinalGoal;
import com.dorvobex.game.GameStateManager.GameMode;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.game.GameStateManager.Team;
import com.dorvobex.game.GameStateManager.TerrainPreset;
import com.dorvobex.network.NetworkRegistry.*;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.profession.ProfessionManager.Profession;
import com.dorvobex.team.TeamManager;

import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.gamerules.GameRules;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 4: the challenge book's settings, sent as the client sends them and applied by NetworkRegistry's receivers. */
class LobbySettingsTest {
    private static ServerTestSupport sts;
    /**
     * Both managers are singletons, so these fields see the same state the payload receivers
     * change.
     */
    private final GameStateManager gsm = GameStateManager.getInstance();
    private final ChallengeManager cm = ChallengeManager.getInstance();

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
    void resetSettings() {
        // List.copyOf takes a snapshot, because removing players while looping over the live
        // player list would change it mid-loop.
        for (ServerPlayer p : List.copyOf(sts.server.getPlayerList().getPlayers())) sts.server.getPlayerList().remove(p);
        gsm.setCurrentPhase(GamePhase.LOBBY);
        NetworkRegistry.applyPlayStyle(sts.server, null, "NORMAL");
        TeamManager.getInstance().clearTeams(sts.server);
        gsm.setGameMode(GameMode.SOLO);
        gsm.getTeamBans().clear();
        gsm.clearPlayerEnabledEvents();
        gsm.getEnabledEvents().clear();
        gsm.setEventIntervals(Map.of());
        gsm.setGameDurationMinutes(120);
        gsm.setDeathPenalty(0);
        gsm.setEnvoyCount(1);
        gsm.setCurrentFinalGoal(FinalGoal.ENDER_DRAGON);
        gsm.setTerrainPreset(TerrainPreset.OVERWORLD);
        gsm.setRuleActive("rule_pvp", false);
        gsm.setRuleActive("golden_moon", false);
        // After rule_pvp is turned off the rule game rules are applied again, so the PVP game rule
        // switched on by the first test follows the flag back.
        NetworkRegistry.applyAllRuleGamerules(sts.server);
        cm.resetAllPlayers();
        // 50 and 18 are the starting values the bounds test assumes; it checks that a refused
        // value leaves 18 in place.
        cm.getChallenge("max_health_down").setCustomValue(50);
        cm.getChallenge("inv_slot_lock").setCustomValue(18);
    }

    @Test
    void challengeBookSettingsReachTheServer() {
        ServerPlayer host = sts.placePlayer("Host");
        sts.tick(2);
        UUID id = host.getUUID();

        sts.send(host, new ChallengeTogglePayload("no_anvil", true));
        assertTrue(cm.getPlayerChallenges(id).contains("no_anvil"));
        // An environment challenge is shared: its bonus goes to everyone once, however often it is switched on.
        int before = gsm.getScore(id);
        sts.send(host, new ChallengeTogglePayload("golden_moon", true));
        sts.send(host, new ChallengeTogglePayload("golden_moon", true));
        // The second identical toggle adds nothing, so the score rises by the single bonus of 10.
        assertEquals(before + 10, gsm.getScore(id));
        sts.send(host, new ChallengeValuePayload("max_health_down", 70));
        assertEquals(70, cm.getChallenge("max_health_down").getCustomValue());
        sts.send(host, new EventTogglePayload("LIGHTNING", true));
        assertTrue(gsm.isPlayerEventEnabled(id, "LIGHTNING"));
        sts.send(host, new EventIntervalPayload("LIGHTNING", false, 3));
        assertArrayEquals(new int[] {7, 13}, gsm.getEventInterval("LIGHTNING"));
        // Lower-case names such as "wither", "teams" and "desert" still map to the enum constants,
        // just as upper-case ones do elsewhere.
        sts.send(host, new SetFinalGoalPayload("wither"));
        assertEquals(FinalGoal.WITHER, gsm.getCurrentFinalGoal());
        sts.send(host, new GameDurationPayload(60));
        assertEquals(60, gsm.getGameDurationMinutes());
        sts.send(host, new SetDeathPenaltyPayload(2));
        assertEquals(2, gsm.getDeathPenalty());
        sts.send(host, new ChallengeTogglePayload("rule_pvp", true));
        assertTrue(gsm.isRuleActive("rule_pvp"));
        // Switching rule_pvp on also writes the vanilla PVP game rule on the overworld, not only
        // the rule flag.
        assertTrue(sts.server.overworld().getGameRules().get(GameRules.PVP));
        sts.send(host, new ProfessionSelectPayload("chef"));
        assertEquals(Profession.CHEF, ProfessionManager.getInstance().getPlayerProfession(id));

        sts.send(host, new SetPlayStylePayload("GODS_LIES"));
        assertEquals(PlayStyle.GODS_LIES, gsm.getPlayStyle());
        // The envoy count is taken while GODS_LIES is on; the bounds test shows the same payload
        // ignored under NORMAL.
        sts.send(host, new SetEnvoyCountPayload(3));
        assertEquals(3, gsm.getEnvoyCount());
        // Style goes back to NORMAL before the mode change, because the third test shows team mode
        // refused under GODS_LIES.
        sts.send(host, new SetPlayStylePayload("NORMAL"));

        sts.send(host, new SetGameModePayload("teams"));
        assertEquals(GameMode.TEAMS, gsm.getGameMode());
        // With only the host online, switching to teams puts the host on RED.
        assertEquals(Team.RED, gsm.getPlayerTeam(id));
        sts.send(host, new DoubleBanPayload("no_chest"));
        assertEquals("no_chest", gsm.getTeamBans().get(Team.RED));
        sts.send(host, new SetPlayStylePayload("CIVILIZATION"));
        // The terrain preset is taken once CIVILIZATION is on; the third test shows SNOW refused
        // under NORMAL.
        sts.send(host, new SetTerrainPresetPayload("desert"));
        assertEquals(TerrainPreset.DESERT, gsm.getTerrainPreset());

        // Mid-game the book is locked: a player without gamemaster rights cannot switch the mode, nobody the duration.
        gsm.setCurrentPhase(GamePhase.PLAYING);
        sts.send(host, new SetGameModePayload("SOLO"));
        assertEquals(GameMode.TEAMS, gsm.getGameMode());
        sts.send(host, new GameDurationPayload(30));
        assertEquals(60, gsm.getGameDurationMinutes());
    }

    @Test
    void valuesStayInTheirBounds() {
        ServerPlayer host = sts.placePlayer("Bounds");
        sts.tick(2);

        sts.send(host, new ChallengeValuePayload("max_health_down", 5));
        // Clamped rather than refused: 5 rises to the minimum of 10 and 200 falls to the maximum
        // of 90.
        assertEquals(10, cm.getChallenge("max_health_down").getCustomValue());
        sts.send(host, new ChallengeValuePayload("max_health_down", 200));
        assertEquals(90, cm.getChallenge("max_health_down").getCustomValue());
        sts.send(host, new ChallengeValuePayload("inv_slot_lock", 20));
        // inv_slot_lock takes only some values instead of clamping: 20 is refused and leaves the
        // earlier 18, while 27 is accepted.
        assertEquals(18, cm.getChallenge("inv_slot_lock").getCustomValue());
        sts.send(host, new ChallengeValuePayload("inv_slot_lock", 27));
        assertEquals(27, cm.getChallenge("inv_slot_lock").getCustomValue());

        sts.send(host, new EventIntervalPayload("LIGHTNING", true, 20));
        assertArrayEquals(new int[] {9, 10}, gsm.getEventInterval("LIGHTNING"));

        sts.send(host, new GameDurationPayload(45));
        // 45 is refused and the reset value of 120 stays; -1 is accepted while the style is
        // NORMAL.
        assertEquals(120, gsm.getGameDurationMinutes());
        sts.send(host, new GameDurationPayload(-1));
        assertEquals(-1, gsm.getGameDurationMinutes());
        sts.send(host, new SetPlayStylePayload("STOWAWAY"));
        // Switching to STOWAWAY turns -1 back into 120, and a later -1 is refused, so that style
        // keeps a finite duration.
        assertEquals(120, gsm.getGameDurationMinutes());
        sts.send(host, new GameDurationPayload(-1));
        assertEquals(120, gsm.getGameDurationMinutes());

        sts.send(host, new SetDeathPenaltyPayload(3));
        // 3 is refused while 2 was accepted in the first test, so the reset value of 0 stays.
        assertEquals(0, gsm.getDeathPenalty());

        sts.send(host, new SetEnvoyCountPayload(2));
        // Under NORMAL the envoy count does not change; under GODS_LIES neither one more than the
        // server's player limit nor 0 is accepted.
        assertEquals(1, gsm.getEnvoyCount());
        sts.send(host, new SetPlayStylePayload("GODS_LIES"));
        sts.send(host, new SetEnvoyCountPayload(sts.server.getPlayerList().getMaxPlayers() + 1));
        assertEquals(1, gsm.getEnvoyCount());
        sts.send(host, new SetEnvoyCountPayload(0));
        assertEquals(1, gsm.getEnvoyCount());
    }

    @Test
    void conflictingSettingsAreRefused() {
        ServerPlayer a = sts.placePlayer("Alpha");
        ServerPlayer b = sts.placePlayer("Bravo");
        sts.tick(2);

        // Styles and modes that exclude each other.
        sts.send(a, new SetPlayStylePayload("CIVILIZATION"));
        // With two players in solo mode CIVILIZATION is refused, though the first test shows it
        // accepted with teams on.
        assertEquals(PlayStyle.NORMAL, gsm.getPlayStyle());
        sts.send(a, new SetTerrainPresetPayload("SNOW"));
        assertEquals(TerrainPreset.OVERWORLD, gsm.getTerrainPreset());
        sts.send(a, new SetPlayStylePayload("GODS_LIES"));
        sts.send(a, new SetGameModePayload("TEAMS"));
        // Team mode is refused while GODS_LIES is on, so the mode stays SOLO.
        assertEquals(GameMode.SOLO, gsm.getGameMode());
        sts.send(a, new SetPlayStylePayload("NORMAL"));

        // No more than three diseases.
        for (String d : new String[] {"insomnia", "hypothermia", "heatstroke", "brittle_bones"}) {
            sts.send(a, new ChallengeTogglePayload(d, true));
        }
        // Of the four diseases sent in order, the first three are kept and the fourth,
        // brittle_bones, is refused.
        assertEquals(3, cm.getPlayerChallenges(a.getUUID()).size());
        assertFalse(cm.getPlayerChallenges(a.getUUID()).contains("brittle_bones"));

        // Double ban: one per team, never the same thing twice; what the enemy banned stays on, a banned event stays put.
        sts.send(a, new SetGameModePayload("TEAMS"));
        // Which player lands on RED is not fixed here, so the test looks it up and names the two
        // players by team.
        ServerPlayer red = gsm.getPlayerTeam(a.getUUID()) == Team.RED ? a : b;
        ServerPlayer blue = red == a ? b : a;
        sts.send(red, new DoubleBanPayload("no_anvil"));
        sts.send(red, new DoubleBanPayload("no_chest"));
        // RED's second ban is refused, so RED keeps its first choice, no_anvil.
        assertEquals(Map.of(Team.RED, "no_anvil"), gsm.getTeamBans());
        // The ban RED chose shows up as an active challenge for the BLUE player.
        assertTrue(cm.getPlayerChallenges(blue.getUUID()).contains("no_anvil"));
        sts.send(blue, new DoubleBanPayload("no_anvil"));
        // BLUE cannot ban what RED already banned, so the map still holds a single entry.
        assertEquals(1, gsm.getTeamBans().size());
        sts.send(blue, new ChallengeTogglePayload("no_anvil", false));
        // Switching off a challenge the enemy banned is ignored.
        assertTrue(cm.getPlayerChallenges(blue.getUUID()).contains("no_anvil"));
        sts.send(blue, new DoubleBanPayload("event:NO_SUCH_EVENT"));
        // The event: prefix marks an event ban; an unknown event name is refused.
        assertEquals(1, gsm.getTeamBans().size());
        sts.send(blue, new DoubleBanPayload("event:LIGHTNING"));
        sts.send(red, new EventTogglePayload("LIGHTNING", true));
        // Once BLUE has banned LIGHTNING, RED's attempt to switch it on leaves it off.
        assertFalse(gsm.isEventEnabled("LIGHTNING"));

        // Professions: none in Stowaway, no Jester in Civilization.
        sts.send(red, new SetPlayStylePayload("CIVILIZATION"));
        sts.send(red, new ProfessionSelectPayload("JESTER"));
        // JESTER is refused under CIVILIZATION, so the profession stays NONE.
        assertEquals(Profession.NONE, ProfessionManager.getInstance().getPlayerProfession(red.getUUID()));
        sts.send(red, new SetPlayStylePayload("STOWAWAY"));
        sts.send(red, new ProfessionSelectPayload("CHEF"));
        // Under STOWAWAY even CHEF, accepted in the first test, is refused.
        assertEquals(Profession.NONE, ProfessionManager.getInstance().getPlayerProfession(red.getUUID()));
    }
}
