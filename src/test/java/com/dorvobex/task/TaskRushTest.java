/*
 * Checks the shared task rush with two solo players and the task-rush rule on. Both players get
 * the same task id in separate task objects. Once one player finishes, that player alone gains
 * points and both move to a fresh shared task. The finally block resets the rule and the phase
 * because the singleton managers outlive the server.
 */
package com.dorvobex.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry.ChallengeTogglePayload;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;
import com.dorvobex.task.TaskManager.PlayerTask;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.Test;

/** Job 9, task rush: everyone shares one task; the first to finish scores and all get the next one. */
class TaskRushTest {

    @Test
    void theFirstToFinishTheSharedTaskScores() throws Exception {
        GameStateManager gsm = GameStateManager.getInstance();
        TaskManager tm = TaskManager.getInstance();
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            ServerPlayer a = sts.placePlayer("RushA");
            ServerPlayer b = sts.placePlayer("RushB");
            sts.tick(2);
            sts.send(a, new SetGameModePayload("SOLO"));
            sts.send(a, new ChallengeTogglePayload("rule_task_rush", true));
            sts.startGame(a);
            PlayerTask ta = tm.getActiveTask(a.getUUID()), tb = tm.getActiveTask(b.getUUID());
            assertEquals(ta.id, tb.id);
            // Separate objects mean finishing one player's copy cannot mark the other's as done.
            assertNotSame(ta, tb);

            int scoreA = gsm.getScore(a.getUUID()), scoreB = gsm.getScore(b.getUUID());
            TasksTest.perform(sts, a, ta);
            // One tick lets the completion be scored and the next shared task handed out.
            sts.tick(1);
            assertEquals(scoreA + 2, gsm.getScore(a.getUUID()));
            assertFalse(tb.completed);
            assertEquals(scoreB, gsm.getScore(b.getUUID()));
            // B's old task is left uncompleted and swapped for a new object with the same id as
            // A's.
            assertNotSame(tb, tm.getActiveTask(b.getUUID()));
            assertEquals(tm.getActiveTask(a.getUUID()).id, tm.getActiveTask(b.getUUID()).id);
        } finally {
            gsm.setRuleActive("rule_task_rush", false);
            gsm.setCurrentPhase(GamePhase.LOBBY);
        }
    }
}
