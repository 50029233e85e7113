// Stand-in for Minecraft's ItemEntity: a stack lying in the level, with its age, pickup delay and thrower.
package net.minecraft.world.entity.item;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class ItemEntity extends Entity {
    private static final int LIFETIME = 6000;
    private ItemStack item = ItemStack.EMPTY;
    private int age;
    private int pickupDelay;
    private Entity thrower;

    public ItemEntity(EntityType<? extends ItemEntity> type, Level level) {
        super(type, level);
    }

    public ItemEntity(Level level, double x, double y, double z, ItemStack stack) {
        this(EntityTypes.ITEM, level);
        setPos(x, y, z);
        item = stack;
    }

    public ItemStack getItem() {
        return item;
    }

    public int getAge() {
        return age;
    }

    public void setPickUpDelay(int ticks) {
        pickupDelay = ticks;
    }

    /** No one can pick it up any more. */
    public void setNeverPickUp() {
        pickupDelay = Integer.MAX_VALUE;
    }

    public void setThrower(Entity thrower) {
        this.thrower = thrower;
    }

    public Entity getOwner() {
        return thrower;
    }

    /** Ages the item; it vanishes after five minutes or once its stack is empty. */
    @Override
    public void tick() {
        // Unlike Minecraft's, this stub's item never merges with nearby item entities.
        super.tick();
        if (pickupDelay > 0 && pickupDelay != Integer.MAX_VALUE) pickupDelay--;
        if (++age >= LIFETIME || item.isEmpty()) discard();
    }

    /** A player touching the item takes what fits into its inventory. */
    public void playerTouch(Player player) {
        if (isRemoved() || pickupDelay > 0) return;
        player.getInventory().add(item);
        if (item.isEmpty()) discard();
    }
}
