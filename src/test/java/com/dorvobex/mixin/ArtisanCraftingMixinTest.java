/*
 * Builds a crafting-table menu for each player, lays an iron pickaxe recipe into the grid and
 * reads the result slot, which the menu fills as the grid slots are set. Each player gets a
 * bounded number of tries. The artisan must see an enchanted result within 40 tries, while a
 * player this test gives no profession must see none within 20. The phase is set to PLAYING in the
 * test and put back to LOBBY in @AfterAll, because GameStateManager is a shared singleton.
 */
package com.dorvobex.mixin;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.profession.ProfessionManager.Profession;

import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10 (CraftingResultMixin): an artisan's crafted tool comes out enchanted, others' never. */
class ArtisanCraftingMixinTest {
    private static ServerTestSupport sts;

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
    }

    @AfterAll
    static void stopServer() throws Exception {
        GameStateManager.getInstance().setCurrentPhase(GamePhase.LOBBY);
        sts.close();
    }

    @Test
    void anArtisansCraftedPickaxeGetsEnchanted() {
        ServerPlayer artisan = sts.placePlayer("Artisan");
        ServerPlayer plain = sts.placePlayer("Crafter");
        GameStateManager.getInstance().setCurrentPhase(GamePhase.PLAYING);
        ProfessionManager.getInstance().setPlayerProfession(artisan.getUUID(), Profession.ARTISAN);

        // The artisan must hit at least once in 40 tries; the other player must never hit in 20.
        assertTrue(enchantedWithin(artisan, 40));
        assertFalse(enchantedWithin(plain, 20));
    }

    /** Lays an iron pickaxe into a crafting table's grid again and again; true once the result is enchanted. */
    private static boolean enchantedWithin(ServerPlayer player, int tries) {
        // Window id 1 with an access at BlockPos.ZERO; the menu is never shown to the player, and
        // the test only drives its slots.
        CraftingMenu menu = new CraftingMenu(1, player.getInventory(),
                ContainerLevelAccess.create(player.level(), BlockPos.ZERO));
        for (int i = 0; i < tries; i++) {
            // Slot 0 is the result and slots 1 to 9 are the 3x3 grid row by row, so 1, 2 and 3
            // hold the top row of ingots and 5 and 8 put the sticks in the middle column below.
            for (int cell : new int[] {1, 2, 3}) menu.getSlot(cell).set(new ItemStack(Items.IRON_INGOT));
            menu.getSlot(5).set(new ItemStack(Items.STICK));
            menu.getSlot(8).set(new ItemStack(Items.STICK));
            ItemStack result = menu.getSlot(0).getItem();
            // Every try must still yield a pickaxe, so a broken recipe cannot pass as an
            // unenchanted result.
            assertTrue(result.is(Items.IRON_PICKAXE));
            // getOrDefault falls back to ItemEnchantments.EMPTY when the stack carries no
            // enchantment component.
            if (!result.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()) return true;
            // All nine cells are cleared, so the next try lays the recipe afresh and the menu
            // computes a new result.
            for (int cell = 1; cell <= 9; cell++) menu.getSlot(cell).set(ItemStack.EMPTY);
        }
        return false;
    }
}
