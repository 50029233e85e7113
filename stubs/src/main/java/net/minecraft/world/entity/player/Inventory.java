// Stand-in for Minecraft's player Inventory: 36 main slots, 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.item.ItemStack;

public class Inventory {
    public static final int INVENTORY_SIZE = 36;
    public final Player player;
    private final List<ItemStack> slots = new ArrayList<>();
    private int changes;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < INVENTORY_SIZE + 5; i++) slots.add(ItemStack.EMPTY);
    }

    public int getContainerSize() {
        return slots.size();
    }

    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack);
        setChanged();
    }

    public void setChanged() {
        changes++;
    }

    public int getTimesChanged() {
        return changes;
    }

    /** Merges into matching stacks of the main inventory, then fills the first free main slots. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int start = stack.getCount();
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            ItemStack cur = slots.get(i);
            if (!cur.isEmpty() && stack.isStackable() && ItemStack.isSameItemSameComponents(cur, stack)) {
                int move = Math.min(cur.getMaxStackSize() - cur.getCount(), stack.getCount());
                if (move > 0) {
                    cur.grow(move);
                    stack.shrink(move);
                }
            }
        }
        for (int i = 0; i < INVENTORY_SIZE && !stack.isEmpty(); i++) {
            if (slots.get(i).isEmpty()) {
                int move = Math.min(stack.getMaxStackSize(), stack.getCount());
                slots.set(i, stack.split(move));
            }
        }
        if (stack.getCount() != start) setChanged();
        return stack.getCount() < start;
    }
}
