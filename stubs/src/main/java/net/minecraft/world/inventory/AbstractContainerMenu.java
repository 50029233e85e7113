// Stand-in for Minecraft's AbstractContainerMenu: the slots of an open window, the carried stack and clicks.
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;
    public final List<Slot> slots = new ArrayList<>();
    public final int containerId;
    private ItemStack carried = ItemStack.EMPTY;

    /**
     * The menu type argument is ignored in this stub; the real menu keeps it and returns it from
     * getType.
     */
    protected AbstractContainerMenu(MenuType<?> menuType, int containerId) {
        this.containerId = containerId;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    /** Adds the 27 main slots, then the 9 hotbar slots, of a player inventory. */
    protected void addStandardInventorySlots(Container inventory, int left, int top) {
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col + row * 9 + 9, left + col * 18, top + row * 18));
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, left + col * 18, top + 58));
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        carried = stack;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    /**
     * Does nothing in this stub; the real menu broadcasts its changed slots to its listeners here.
     */
    public void slotsChanged(Container container) {
    }

    /** Called when the window closes: the carried stack goes back to the player. */
    public void removed(Player player) {
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotIndex, int button, ContainerInput input, Player player) {
        doClick(slotIndex, button, input, player);
    }

    /**
     * QUICK_CRAFT clicks match no branch here and have no effect, whereas the real menu uses them
     * to spread the carried stack over dragged slots.
     */
    private void doClick(int slotIndex, int button, ContainerInput input, Player player) {
        Inventory inventory = player.getInventory();
        if (input == ContainerInput.PICKUP && slotIndex == SLOT_CLICKED_OUTSIDE) {
            if (!carried.isEmpty()) player.drop(button == 0 ? carried : carried.split(1), true);
            if (button == 0) carried = ItemStack.EMPTY;
        } else if (input == ContainerInput.PICKUP && slotIndex >= 0) {
            Slot slot = getSlot(slotIndex);
            ItemStack inSlot = slot.getItem();
            if (inSlot.isEmpty()) {
                if (!carried.isEmpty()) carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
            } else if (carried.isEmpty()) {
                carried = slot.safeTake(button == 0 ? inSlot.getCount() : (inSlot.getCount() + 1) / 2, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(inSlot, carried)) {
                    carried = slot.safeInsert(carried, button == 0 ? carried.getCount() : 1);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried) && slot.mayPickup(player)) {
                    slot.set(carried);
                    carried = inSlot;
                }
            } else if (ItemStack.isSameItemSameComponents(inSlot, carried) && slot.mayPickup(player)) {
                int n = Math.min(inSlot.getCount(), carried.getMaxStackSize() - carried.getCount());
                if (n > 0) {
                    carried.grow(slot.safeTake(n, player).getCount());
                }
            }
            if (carried.isEmpty()) carried = ItemStack.EMPTY;
        } else if (input == ContainerInput.QUICK_MOVE && slotIndex >= 0) {
            ItemStack moved = quickMoveStack(player, slotIndex);
            while (!moved.isEmpty() && ItemStack.isSameItemSameComponents(getSlot(slotIndex).getItem(), moved)) {
                moved = quickMoveStack(player, slotIndex);
            }
        } else if (input == ContainerInput.SWAP && slotIndex >= 0 && (button >= 0 && button < 9 || button == 40)) {
            Slot slot = getSlot(slotIndex);
            ItemStack fromInv = inventory.getItem(button);
            ItemStack inSlot = slot.getItem();
            if (fromInv.isEmpty() && inSlot.isEmpty()) return;
            if (!inSlot.isEmpty() && !slot.mayPickup(player)) return;
            if (!fromInv.isEmpty() && !slot.mayPlace(fromInv)) return;
            inventory.setItem(button, inSlot);
            slot.set(fromInv);
            if (!inSlot.isEmpty()) slot.onTake(player, inSlot);
        } else if (input == ContainerInput.THROW && slotIndex >= 0 && carried.isEmpty()) {
            Slot slot = getSlot(slotIndex);
            ItemStack thrown = slot.safeTake(button == 0 ? 1 : slot.getItem().getCount(), player);
            if (!thrown.isEmpty()) player.drop(thrown, true);
        }
    }

    /** Moves stack into slots [start, end), first onto matching stacks, then into empty slots. */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        for (int pass = 0; pass < 2 && !stack.isEmpty(); pass++) {
            for (int k = 0; k < end - start && !stack.isEmpty(); k++) {
                Slot slot = getSlot(reverse ? end - 1 - k : start + k);
                ItemStack cur = slot.getItem();
                boolean fits = pass == 0 ? !cur.isEmpty() && ItemStack.isSameItemSameComponents(cur, stack) : cur.isEmpty();
                if (!fits || !slot.mayPlace(stack)) continue;
                int before = stack.getCount();
                slot.safeInsert(stack, stack.getCount());
                if (stack.getCount() != before) moved = true;
            }
        }
        return moved;
    }
}
