// Stand-in for Minecraft's Player: a living entity with a profile, inventory, food, experience, abilities and menus.
package net.minecraft.world.entity.player;

import java.util.OptionalInt;

import com.mojang.authlib.GameProfile;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.stats.Stat;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.InventoryMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.scores.PlayerTeam;

public class Player extends LivingEntity {
    private final GameProfile gameProfile;
    private final Inventory inventory = new Inventory(this);
    private final Abilities abilities = new Abilities();
    private final FoodData foodData = new FoodData();
    public final InventoryMenu inventoryMenu;
    public AbstractContainerMenu containerMenu;
    public int experienceLevel;
    public int totalExperience;
    public float experienceProgress;

    public Player(Level level, GameProfile gameProfile) {
        super(EntityTypes.PLAYER, level);
        this.gameProfile = gameProfile;
        setUUID(gameProfile.id());
        inventoryMenu = new InventoryMenu(inventory, !level.isClientSide(), this);
        containerMenu = inventoryMenu;
    }

    /** A living, non-spectating player picks up the items it touches. */
    @Override
    public void tick() {
        super.tick();
        if (!isAlive() || isSpectator()) return;
        for (ItemEntity item : level().getEntitiesOfClass(ItemEntity.class, getBoundingBox().inflate(1.0, 0.5, 1.0))) {
            item.playerTouch(this);
        }
    }

    public GameProfile getGameProfile() {
        return gameProfile;
    }

    @Override
    public Component getName() {
        return Component.literal(gameProfile.name());
    }

    @Override
    public String getScoreboardName() {
        return gameProfile.name();
    }

    public PlayerTeam getTeam() {
        return level() instanceof ServerLevel sl ? sl.getScoreboard().getPlayersTeam(getScoreboardName()) : null;
    }

    public Inventory getInventory() {
        return inventory;
    }

    public Abilities getAbilities() {
        return abilities;
    }

    public FoodData getFoodData() {
        return foodData;
    }

    public boolean hasInfiniteMaterials() {
        return abilities.instabuild;
    }

    public void awardStat(Stat<?> stat, int amount) {
    }

    public void awardStat(Stat<?> stat) {
        awardStat(stat, 1);
    }

    public OptionalInt openMenu(MenuProvider provider) {
        return OptionalInt.empty();
    }

    public void closeContainer() {
        containerMenu = inventoryMenu;
    }

    @Override
    public float getEyeHeight() {
        // Fixed here; Minecraft's Player eye height follows its pose and is lower when crouching
        // or swimming.
        return 1.62F;
    }

    // ---- equipment lives in the inventory ----

    @Override
    public ItemStack getItemBySlot(EquipmentSlot slot) {
        int i = inventorySlot(slot);
        return i < 0 ? ItemStack.EMPTY : inventory.getItem(i);
    }

    @Override
    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        int i = inventorySlot(slot);
        if (i >= 0) inventory.setItem(i, stack);
    }

    private int inventorySlot(EquipmentSlot slot) {
        return switch (slot.getType()) {
            case HAND -> slot == EquipmentSlot.MAINHAND ? inventory.getSelectedSlot() : Inventory.SLOT_OFFHAND;
            case HUMANOID_ARMOR -> Inventory.INVENTORY_SIZE + slot.getIndex();
            default -> -1;
        };
    }

    // ---- damage, death and drops ----

    @Override
    public boolean isInvulnerableTo(ServerLevel level, DamageSource source) {
        // Here creative invulnerability blocks every source, with no exception for damage that
        // bypasses invulnerability and no fall, fire, freeze or drowning game rules as in
        // Minecraft.
        return super.isInvulnerableTo(level, source) || abilities.invulnerable;
    }

    /** Players hurt each other only where PvP is on, and not inside one team that forbids friendly fire. */
    public boolean canHarmPlayer(Player other) {
        if (level() instanceof ServerLevel sl && !sl.isPvpAllowed()) return false;
        PlayerTeam team = getTeam();
        return team == null || team != other.getTeam() || team.isAllowFriendlyFire();
    }

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (source.getEntity() instanceof Player attacker && attacker != this && !attacker.canHarmPlayer(this)) return false;
        return super.hurtServer(level, source, amount);
    }

    @Override
    protected void dropAllDeathLoot(DamageSource source) {
        if (level() instanceof ServerLevel sl && sl.getGameRules().get(GameRules.KEEP_INVENTORY)) return;
        // Curse-of-vanishing items are not removed first here, unlike Minecraft's Player.
        inventory.dropAll();
    }

    /** Throws the stack into the level in front of the player; null for an empty stack. */
    public ItemEntity drop(ItemStack stack, boolean throwRandomly, boolean includeThrower) {
        if (stack.isEmpty()) return null;
        // No throw velocity is set and throwRandomly is ignored; Minecraft sends the item forward
        // or, with that flag, in a random direction.
        ItemEntity item = new ItemEntity(level(), getX(), getEyeY() - 0.3, getZ(), stack);
        item.setPickUpDelay(40);
        if (includeThrower) item.setThrower(this);
        level().addFreshEntity(item);
        return item;
    }

    public ItemEntity drop(ItemStack stack, boolean includeThrower) {
        return drop(stack, false, includeThrower);
    }
}
