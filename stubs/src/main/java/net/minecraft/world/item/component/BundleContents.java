// Stand-in for Minecraft's BundleContents component: the stacks inside a bundle.
package net.minecraft.world.item.component;

import java.util.ArrayList;
import java.util.List;
import java.util.stream.Stream;

import net.minecraft.world.item.ItemStack;

/**
 * Weighs each item as 64 divided by its max stack size, in whole units; Minecraft uses exact
 * fractions and adds a nested bundle's contents to its weight.
 */
public final class BundleContents {
    public static final BundleContents EMPTY = new BundleContents(List.of());
    /** A bundle holds 64 units; one item weighs 64 / its max stack size. */
    private static final int CAPACITY = 64;
    private final List<ItemStack> items;

    public BundleContents(List<ItemStack> items) {
        this.items = List.copyOf(items);
    }

    public boolean isEmpty() {
        return items.isEmpty();
    }

    public Stream<ItemStack> itemCopies() {
        return items.stream().map(ItemStack::copy);
    }

    private static int weight(List<ItemStack> items) {
        int w = 0;
        for (ItemStack s : items) w += s.getCount() * (CAPACITY / s.getMaxStackSize());
        return w;
    }

    @Override
    public boolean equals(Object o) {
        if (!(o instanceof BundleContents other) || other.items.size() != items.size()) return false;
        for (int i = 0; i < items.size(); i++) if (!ItemStack.matches(items.get(i), other.items.get(i))) return false;
        return true;
    }

    @Override
    public int hashCode() {
        int h = 0;
        for (ItemStack s : items) h = 31 * h + s.getItem().hashCode() + s.getCount();
        return h;
    }

    @Override
    public String toString() {
        return "BundleContents" + items;
    }

    public static class Mutable {
        private final List<ItemStack> items;

        public Mutable(BundleContents contents) {
            items = new ArrayList<>(contents.items);
        }

        /** Moves as much of stack in as fits (by weight); returns how many went in. */
        public int tryInsert(ItemStack stack) {
            if (stack.isEmpty()) return 0;
            int per = CAPACITY / stack.getMaxStackSize();
            int n = Math.min(stack.getCount(), (CAPACITY - weight(items)) / per);
            if (n <= 0) return 0;
            ItemStack moved = stack.split(n);
            for (int i = 0; i < items.size(); i++) {
                ItemStack cur = items.get(i);
                if (ItemStack.isSameItemSameComponents(cur, moved)) {
                    // A merged stack keeps its place in the list here, whereas Minecraft's bundle
                    // moves the merged stack to the front.
                    items.set(i, cur.copyWithCount(cur.getCount() + n));
                    return n;
                }
            }
            items.add(0, moved);
            return n;
        }

        public BundleContents toImmutable() {
            return new BundleContents(items);
        }
    }
}
