/*
 * Takes a three-emerald result out of a free-standing MerchantResultSlot, with no merchant behind
 * it. This is done once for a player set to Profession.FOOL and once for a player the test gives
 * no profession. The taken stack holds 3 both times. Only the FOOL player's inventory gains 3 more
 * emeralds, which emeralds() counts across all slots.
 */
package com.dorvobex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.profession.ProfessionManager.Profession;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.MerchantResultSlot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10 (MerchantResultSlotMixin): a trader taking a trade result gets a second copy. */
class TraderDoubleTradeMixinTest {
    private static ServerTestSupport sts;

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        sts.close();
    }

    @Test
    void aTraderTakingATradeGetsTheResultTwice() {
        ServerPlayer trader = sts.placePlayer("Trader");
        ServerPlayer plain = sts.placePlayer("Buyer");
        ProfessionManager.getInstance().setPlayerProfession(trader.getUUID(), Profession.FOOL);

        assertEquals(3, take(trader).getCount());
        assertEquals(3, emeralds(trader));
        assertEquals(3, take(plain).getCount());
        assertEquals(0, emeralds(plain));
    }

    private static ItemStack take(ServerPlayer player) {
        // Container of 3 with the result at index 2, after two payment slots as in the vanilla
        // merchant menu; 220 and 37 are drawing coordinates and play no part here.
        MerchantResultSlot slot = new MerchantResultSlot(new SimpleContainer(3), 2, 220, 37);
        slot.set(new ItemStack(Items.EMERALD, 3));
        // safeTake returns the stack taken from the slot; any extra copy has to show up in the
        // player's inventory instead.
        return slot.safeTake(3, player);
    }

    /**
     * Sums emeralds over every slot, so it does not matter where the copy landed.
     */
    private static int emeralds(ServerPlayer player) {
        int n = 0;
        for (int i = 0; i < player.getInventory().getContainerSize(); i++) {
            ItemStack s = player.getInventory().getItem(i);
            if (s.is(Items.EMERALD)) n += s.getCount();
        }
        return n;
    }
}
