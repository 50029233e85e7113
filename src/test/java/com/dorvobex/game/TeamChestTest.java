/*
 * Drives the team-chest request as a client would, sending OpenTeamChestPayload and then checking
 * which menu the player has open. Each refused case leaves containerMenu on the player's own
 * inventoryMenu. The last case opens chests only after the phase is PLAYING, rule_team_chest is on
 * and the style is NORMAL. The finally block puts the shared GameStateManager and TeamChestManager
 * singletons back, so later tests start from the lobby.
 */
package com.dorvobex.game;

import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.network.NetworkRegistry.OpenTeamChestPayload;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ChestMenu;

import org.junit.jupiter.api.Test;

/** Job 7, the chest's rules: only in play, only with the rule on, not in Stowaway; solo players each have their own. */
class TeamChestTest {
    @Test
    void chestOpensOnlyWhenTheRulesAllowIt() throws Exception {
        // Taken before the try so the finally block can reset the singleton even when the server
        // fails to start.
        GameStateManager gsm = GameStateManager.getInstance();
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            ServerPlayer a = sts.placePlayer("Solo1");
            ServerPlayer b = sts.placePlayer("Solo2");
            sts.tick(2);

            // The phase is not yet set to PLAYING, so the request must change nothing.
            sts.send(a, new OpenTeamChestPayload());
            assertSame(a.inventoryMenu, a.containerMenu);

            gsm.setCurrentPhase(GamePhase.PLAYING);
            gsm.setRuleActive("rule_team_chest", false);
            sts.send(a, new OpenTeamChestPayload());
            assertSame(a.inventoryMenu, a.containerMenu);

            gsm.setRuleActive("rule_team_chest", true);
            gsm.setPlayStyle(PlayStyle.STOWAWAY);
            sts.send(a, new OpenTeamChestPayload());
            assertSame(a.inventoryMenu, a.containerMenu);

            gsm.setPlayStyle(PlayStyle.NORMAL);
            sts.send(a, new OpenTeamChestPayload());
            sts.send(b, new OpenTeamChestPayload());
            // assertInstanceOf returns the cast menu, so the two players' chest containers can be
            // compared by identity and must be different objects.
            assertNotSame(assertInstanceOf(ChestMenu.class, a.containerMenu).getContainer(),
                    assertInstanceOf(ChestMenu.class, b.containerMenu).getContainer());
        } finally {
            gsm.setCurrentPhase(GamePhase.LOBBY);
            gsm.setPlayStyle(PlayStyle.NORMAL);
            gsm.setRuleActive("rule_team_chest", true);
            TeamChestManager.getInstance().clearAll();
        }
    }
}
