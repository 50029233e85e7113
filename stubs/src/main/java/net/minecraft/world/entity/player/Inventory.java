// Stand-in for Minecraft's player Inventory: 36 main slots (0-8 the hotbar), 4 armour slots and the offhand.
package net.minecraft.world.entity.player;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;

public class Inventory implements Container {
    public static final int INVENTORY_SIZE = 36;
    public static final int SLOT_OFFHAND = 40;
    public final Player player;
    private final List<ItemStack> slots = new ArrayList<>();
    private int selected;

    public Inventory(Player player) {
        this.player = player;
        for (int i = 0; i < INVENTORY_SIZE + 5; i++) slots.add(ItemStack.EMPTY);
    }

    public static boolean isHotbarSlot(int slot) {
        return slot >= 0 && slot < 9;
    }

    public int getSelectedSlot() {
        return selected;
    }

    @Override
    public int getContainerSize() {
        return slots.size();
    }

    @Override
    public ItemStack getItem(int slot) {
        return slot >= 0 && slot < slots.size() ? slots.get(slot) : ItemStack.EMPTY;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        slots.set(slot, stack);
        setChanged();
    }

    /** A server player's item advancements may now be met. */
    @Override
    public void setChanged() {
        if (player instanceof net.minecraft.server.level.ServerPlayer sp) sp.inventoryChanged();
    }

    /** Merges into matching stacks of the main inventory, then fills the first free main slots. */
    public boolean add(ItemStack stack) {
        if (stack.isEmpty()) return false;
        int start = stack.getCount();
        // Minecraft first tops up the selected hotbar and offhand stacks; this stub scans main
        // slots 0-35 in order.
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

    /** Copies every slot and the selected slot of another inventory (a respawned player keeping its items). */
    public void replaceWith(Inventory other) {
        for (int i = 0; i < slots.size(); i++) slots.set(i, other.getItem(i).copy());
        selected = other.selected;
        setChanged();
    }

    /** Throws every stack out of the inventory (death without keepInventory). */
    public void dropAll() {
        for (int i = 0; i < slots.size(); i++) {
            ItemStack stack = slots.get(i);
            if (stack.isEmpty()) continue;
            slots.set(i, ItemStack.EMPTY);
            player.drop(stack, true, false);
        }
        setChanged();
    }
}
