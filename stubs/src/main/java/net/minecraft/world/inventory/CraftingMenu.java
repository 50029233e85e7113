// Stand-in for Minecraft's CraftingMenu: a 3x3 crafting grid with its result slot.
package net.minecraft.world.inventory;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;

public class CraftingMenu extends AbstractContainerMenu {
    private final CraftingContainer craftSlots = new CraftingContainer(this, 3, 3);
    private final ResultContainer resultSlots = new ResultContainer();
    private final ContainerLevelAccess access;
    private final Player player;

    public CraftingMenu(int id, Inventory inventory, ContainerLevelAccess access) {
        super(MenuType.CRAFTING, id);
        this.access = access;
        this.player = inventory.player;
        addSlot(new ResultSlot(player, craftSlots, resultSlots, 0, 124, 35));
        for (int y = 0; y < 3; y++) {
            for (int x = 0; x < 3; x++) addSlot(new Slot(craftSlots, x + y * 3, 30 + x * 18, 17 + y * 18));
        }
        addStandardInventorySlots(inventory, 8, 84);
    }

    /** Puts the result of the matching recipe (or nothing) into the result slot. */
    protected static void slotChangedCraftingGrid(AbstractContainerMenu menu, ServerLevel level, Player player,
            CraftingContainer craftSlots, ResultContainer resultSlots, RecipeHolder<CraftingRecipe> recipeHint) {
        // Level, player and menu go unused in this stub; the real method finds the recipe through
        // the level's recipe access, checks the player may use it, and sends the result slot to
        // the client.
        RecipeHolder<CraftingRecipe> recipe = recipeHint != null && recipeHint.value().matches(craftSlots)
                ? recipeHint : CraftingRecipe.find(craftSlots).orElse(null);
        resultSlots.setItem(0, recipe == null ? ItemStack.EMPTY : recipe.value().assemble(craftSlots));
    }

    @Override
    public void slotsChanged(Container container) {
        access.execute((level, pos) -> {
            if (level instanceof ServerLevel serverLevel) slotChangedCraftingGrid(this, serverLevel, player, craftSlots, resultSlots, null);
        });
    }

    @Override
    public void removed(Player player) {
        super.removed(player);
        returnGrid(player, craftSlots);
    }

    static void returnGrid(Player player, CraftingContainer grid) {
        for (int i = 0; i < grid.getContainerSize(); i++) {
            ItemStack stack = grid.removeItemNoUpdate(i);
            if (!stack.isEmpty() && !player.getInventory().add(stack)) player.drop(stack, false);
        }
    }

    /** Result goes to the inventory (hotbar first); grid and inventory move to each other. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return quickMove(this, player, index, 10, slots.size());
    }

    static ItemStack quickMove(AbstractContainerMenu menu, Player player, int index, int invStart, int invEnd) {
        Slot slot = menu.getSlot(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack before = stack.copy();
        int hotbar = invEnd - 9;
        boolean moved;
        if (index < invStart) moved = menu.moveItemStackTo(stack, invStart, invEnd, true);
        else if (index < hotbar) moved = menu.moveItemStackTo(stack, hotbar, invEnd, false);
        else moved = menu.moveItemStackTo(stack, invStart, hotbar, false);
        if (!moved) return ItemStack.EMPTY;
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        if (index == 0) slot.onTake(player, before);
        return before;
    }
}
