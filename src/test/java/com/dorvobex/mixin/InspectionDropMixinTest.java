/*
 * Takes one smuggler through the Stowaway inspection on a live server and checks what
 * ServerPlayer.drop returns before and during it. During the inspection the dropped stack ends up
 * back in the inventory unless no slot can take it. The order of setup matters: style and phase
 * are set, the arena worlds are created and SmuggleManager.setup is called before initiate.
 * @AfterAll resets style and phase on the shared GameStateManager.
 */
package com.dorvobex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.smuggle.SmuggleManager;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 14 (ServerPlayerDropMixin): a stowaway inside the inspection room cannot drop items. */
class InspectionDropMixinTest {
    private static ServerTestSupport sts;

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        GameStateManager.getInstance().setCurrentPhase(GamePhase.LOBBY);
        GameStateManager.getInstance().setPlayStyle(PlayStyle.NORMAL);
        sts.close();
    }

    @Test
    void aDropInsideTheInspectionGoesBackToTheInventory() {
        ServerPlayer smuggler = sts.placePlayer("Smuggler");
        ServerPlayer inspector = sts.placePlayer("Inspector");
        GameStateManager gsm = GameStateManager.getInstance();
        gsm.setPlayStyle(PlayStyle.STOWAWAY);
        gsm.setCurrentPhase(GamePhase.PLAYING);
        assertTrue(ArenaWorldManager.createArenaWorlds(sts.server));
        SmuggleManager sm = SmuggleManager.getInstance();
        sm.setup(sts.server);

        // Before initiate the same call returns an item entity, so ordinary drops still work.
        assertNotNull(smuggler.drop(new ItemStack(Items.DIRT, 2), false, true));

        // initiate must succeed in pairing smuggler and inspector, or the null drop below would
        // prove nothing.
        assertTrue(sm.initiate(smuggler, inspector));
        assertNull(smuggler.drop(new ItemStack(Items.DIRT, 5), false, true));
        // Dirt is counted over every slot because the returned stack may land anywhere; the 2
        // dropped earlier left the inventory, so exactly 5 must be found.
        int dirt = 0;
        for (int i = 0; i < smuggler.getInventory().getContainerSize(); i++) {
            ItemStack s = smuggler.getInventory().getItem(i);
            if (s.is(Items.DIRT)) dirt += s.getCount();
        }
        assertEquals(5, dirt);

        // A full inventory takes nothing back, so the drop goes ahead instead of losing the items.
        for (int i = 0; i < Inventory.INVENTORY_SIZE; i++) smuggler.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        // INVENTORY_SIZE covers the 36 main slots, each now holding 64 stone, so no slot can take
        // the dirt.
        assertNotNull(smuggler.drop(new ItemStack(Items.DIRT, 3), false, true));
    }
}
