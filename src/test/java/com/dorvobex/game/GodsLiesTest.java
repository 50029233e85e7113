/*
 * Plays Gods' Lies rounds on a fresh server per test, acting through the payloads a client sends
 * and finishing tasks with TasksTest.perform to earn charges and the relic. start() places the
 * players, picks solo mode, the play style and the envoy count, starts the game and sorts players
 * into envoy and civilian lists by asking GameStateManager. Each check compares scores, charges,
 * elimination and end reason before and after an action, so a refused action shows up as an
 * unchanged value. After each test the shared singleton is set back to the lobby, normal play and
 * a cleared Gods' Lies state.
 */
package com.dorvobex.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.network.NetworkRegistry.AccuseActionPayload;
import com.dorvobex.network.NetworkRegistry.ConfirmRelicLinkPayload;
import com.dorvobex.network.NetworkRegistry.EnvoyDeductPayload;
import com.dorvobex.network.NetworkRegistry.SetEnvoyCountPayload;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;
import com.dorvobex.network.NetworkRegistry.SetPlayStylePayload;
import com.dorvobex.network.NetworkRegistry.UseRelicPayload;
import com.dorvobex.network.NetworkRegistry.UseTaskRefreshPayload;
import com.dorvobex.task.TaskManager;
import com.dorvobex.task.TasksTest;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 13: Gods' Lies — envoys, the accuse book, envoy deduction, the relic (immunity and link), the win check; job 9's refresh ticket. */
class GodsLiesTest {
    private final GameStateManager gsm = GameStateManager.getInstance();
    private final TaskManager tm = TaskManager.getInstance();
    /**
     * JUnit makes a new instance for each test method, so these lists start empty in every test
     * and start() fills them.
     */
    private final List<ServerPlayer> envoys = new ArrayList<>(), civilians = new ArrayList<>();

    @AfterEach
    void backToNormal() {
        gsm.setCurrentPhase(GamePhase.LOBBY);
        gsm.setPlayStyle(PlayStyle.NORMAL);
        // Phase, play style and role state live on the singleton and would otherwise carry into
        // the next test's server.
        gsm.resetGodsLies();
    }

    @Test
    void civiliansUnmaskTheEnvoyAndWin() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            start(sts, 1, "GlA", "GlB", "GlC");
            ServerPlayer envoy = envoys.get(0), civ = civilians.get(0);
            // Civilians start out holding both named items; holds matches part of each custom
            // name.
            assertTrue(holds(civ, "指认书") && holds(civ, "任务刷新券"));
            int envoyScore = gsm.getScore(envoy.getUUID());

            // No charge yet: refused. A task gives one; an envoy cannot accuse.
            sts.send(civ, new AccuseActionPayload(envoy.getUUID()));
            assertEquals(envoyScore, gsm.getScore(envoy.getUUID()));
            // Finishing one task gives exactly one charge.
            TasksTest.perform(sts, civ, tm.getActiveTask(civ.getUUID()));
            assertEquals(1, gsm.getAccuseCharges(civ.getUUID()));
            int civScore = gsm.getScore(civ.getUUID());
            // An envoy's accusation is refused, so the civilian's score is unchanged.
            sts.send(envoy, new AccuseActionPayload(civ.getUUID()));
            assertEquals(civScore, gsm.getScore(civ.getUUID()));

            // The accusation hits: the only envoy is out, a spectator, and the civilians win.
            sts.send(civ, new AccuseActionPayload(envoy.getUUID()));
            // The hit spends the charge; with the only envoy out the game finishes as
            // envoys_eliminated and the envoy is not among the winners.
            assertEquals(0, gsm.getAccuseCharges(civ.getUUID()));
            assertTrue(gsm.isEliminated(envoy.getUUID()));
            assertEquals(GameType.SPECTATOR, envoy.gameMode.getGameModeForPlayer());
            assertEquals(GamePhase.FINISHED, gsm.getCurrentPhase());
            assertEquals("envoys_eliminated", gsm.godsLiesEndReason());
            assertFalse(gsm.getWinnersByScore().contains(envoy.getUUID()));
        }
    }

    @Test
    void deductionRelicImmunityAndAMissedAccusation() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            start(sts, 1, "GdA", "GdB", "GdC");
            ServerPlayer envoy = envoys.get(0), c1 = civilians.get(0), c2 = civilians.get(1);

            // Deduction needs a charge, which a task gives: -55.
            int s2 = gsm.getScore(c2.getUUID());
            sts.send(envoy, new EnvoyDeductPayload(c2.getUUID()));
            // Without a charge the deduction does nothing; after one task it takes 55 from the
            // target.
            assertEquals(s2, gsm.getScore(c2.getUUID()));
            TasksTest.perform(sts, envoy, tm.getActiveTask(envoy.getUUID()));
            sts.send(envoy, new EnvoyDeductPayload(c2.getUUID()));
            assertEquals(s2 - 55, gsm.getScore(c2.getUUID()));

            // A high-tier task gives the relic paper; used, it blocks the next deduction.
            sts.send(c1, new UseRelicPayload());
            assertFalse(gsm.hasRelicImmunity(c1.getUUID()));
            // Runs tasks until the relic is obtained, after which the paper must be in the
            // inventory.
            tasksUntilRelic(sts, c1);
            assertTrue(holds(c1, "神谕纸符"));
            // Using the paper grants immunity and consumes it; the next deduction then leaves the
            // score unchanged and spends the immunity.
            sts.send(c1, new UseRelicPayload());
            assertTrue(gsm.hasRelicImmunity(c1.getUUID()));
            assertFalse(holds(c1, "神谕纸符"));
            sts.tick(1);
            TasksTest.perform(sts, envoy, tm.getActiveTask(envoy.getUUID()));
            int s1 = gsm.getScore(c1.getUUID());
            sts.send(envoy, new EnvoyDeductPayload(c1.getUUID()));
            assertEquals(s1, gsm.getScore(c1.getUUID()));
            assertFalse(gsm.hasRelicImmunity(c1.getUUID()));

            // Accusing a civilian costs the accuser 200: out, which leaves one civilian against one envoy.
            TasksTest.perform(sts, c2, tm.getActiveTask(c2.getUUID()));
            // Accusing civilian c1 eliminates the accuser c2 instead, leaving one civilian against
            // one envoy; the game ends as envoys_victory with the envoy as the only winner.
            sts.send(c2, new AccuseActionPayload(c1.getUUID()));
            assertTrue(gsm.isEliminated(c2.getUUID()));
            assertEquals("envoys_victory", gsm.godsLiesEndReason());
            assertEquals(List.of(envoy.getUUID()), gsm.getWinnersByScore());
        }
    }

    @Test
    void aLinkedEnvoyTakesItsPartnerOut() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            // Five players with two envoys leave three civilians.
            start(sts, 2, "LkA", "LkB", "LkC", "LkD", "LkE");
            ServerPlayer e1 = envoys.get(0), c1 = civilians.get(0), c2 = civilians.get(1);
            tasksUntilRelic(sts, e1);
            sts.send(e1, new UseRelicPayload());
            // Linking to oneself is refused and leaves no link; linking to c1 is then accepted.
            sts.send(e1, new ConfirmRelicLinkPayload(e1.getUUID()));
            assertEquals(null, gsm.getLinkedPlayer(e1.getUUID()));
            sts.send(e1, new ConfirmRelicLinkPayload(c1.getUUID()));
            assertEquals(c1.getUUID(), gsm.getLinkedPlayer(e1.getUUID()));

            TasksTest.perform(sts, c2, tm.getActiveTask(c2.getUUID()));
            sts.send(c2, new AccuseActionPayload(e1.getUUID()));
            // The hit takes out e1 and its linked civilian c1, which leaves the second envoy
            // against c2 and the third civilian.
            assertTrue(gsm.isEliminated(e1.getUUID()) && gsm.isEliminated(c1.getUUID()));
            // One envoy against two civilians: the game goes on.
            assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
        }
    }

    @Test
    void theRefreshTicketRerollsATaskOnce() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            start(sts, 1, "RfA", "RfB");
            ServerPlayer p = civilians.get(0);
            TaskManager.PlayerTask before = tm.getActiveTask(p.getUUID());
            // The first use swaps the task for one with a different id and uses up the ticket.
            sts.send(p, new UseTaskRefreshPayload());
            assertNotEquals(before.id, tm.getActiveTask(p.getUUID()).id);
            assertFalse(holds(p, "任务刷新券"));
            TaskManager.PlayerTask now = tm.getActiveTask(p.getUUID());
            // With no ticket left, a second use leaves the task exactly as it was.
            sts.send(p, new UseTaskRefreshPayload());
            assertEquals(now, tm.getActiveTask(p.getUUID()));
        }
    }

    /** Gods' Lies chosen in the solo lobby with the given envoy count, then the game starts. */
    private void start(ServerTestSupport sts, int envoyCount, String... names) {
        List<ServerPlayer> all = new ArrayList<>();
        for (String n : names) all.add(sts.placePlayer(n));
        sts.tick(2);
        sts.send(all.get(0), new SetGameModePayload("SOLO"));
        sts.send(all.get(0), new SetPlayStylePayload("GODS_LIES"));
        sts.send(all.get(0), new SetEnvoyCountPayload(envoyCount));
        sts.startGame(all.get(0));
        // Each player goes to the envoy or civilian list by role, and the envoy count must match
        // the one requested.
        for (ServerPlayer p : all) (gsm.isGodEnvoy(p.getUUID()) ? envoys : civilians).add(p);
        assertEquals(envoyCount, envoys.size());
    }

    private void tasksUntilRelic(ServerTestSupport sts, ServerPlayer p) {
        // At most 30 tasks, with a tick after each, before the relic must have been obtained.
        for (int i = 0; i < 30 && !gsm.hasRelicObtained(p.getUUID()); i++) {
            TasksTest.perform(sts, p, tm.getActiveTask(p.getUUID()));
            sts.tick(1);
        }
        assertTrue(gsm.hasRelicObtained(p.getUUID()));
    }

    private static boolean holds(ServerPlayer p, String name) {
        // Scans every slot for a custom name containing the text; items without a custom name are
        // skipped.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            Component n = p.getInventory().getItem(i).get(DataComponents.CUSTOM_NAME);
            if (n != null && n.getString().contains(name)) return true;
        }
        return false;
    }
}
