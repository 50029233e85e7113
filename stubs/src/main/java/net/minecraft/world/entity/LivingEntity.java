// Stand-in for Minecraft's LivingEntity: health, damage and death, effects, attributes and equipment.
package net.minecraft.world.entity;

import java.util.Collection;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.fabricmc.fabric.api.entity.event.v1.ServerLivingEntityEvents;
import net.fabricmc.fabric.api.entity.event.v1.effect.ServerMobEffectEvents;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffect;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

public class LivingEntity extends Entity {
    private final Map<Holder<Attribute>, AttributeInstance> attributes = new HashMap<>();
    private final Map<Holder<MobEffect>, MobEffectInstance> activeEffects = new LinkedHashMap<>();
    private final Map<EquipmentSlot, ItemStack> equipment = new EnumMap<>(EquipmentSlot.class);
    private float health;
    protected int damageCooldownTime;
    protected float lastHurt;
    protected boolean dead;
    private boolean jumping;
    private net.minecraft.core.BlockPos sleepingPos;

    public LivingEntity(EntityType<? extends LivingEntity> type, Level level) {
        super(type, level);
        for (Holder<Attribute> a : Attributes.all()) attributes.put(a, new AttributeInstance(a, this::onAttributeChanged));
        getAttribute(Attributes.MAX_HEALTH).setBaseValue(defaultMaxHealth());
        health = getMaxHealth();
    }

    /** The health a fresh entity of this kind has; subclasses with another value override it. */
    protected float defaultMaxHealth() {
        return 20.0F;
    }

    private void onAttributeChanged(AttributeInstance inst) {
        if (inst.getAttribute() == Attributes.MAX_HEALTH && health > getMaxHealth()) health = getMaxHealth();
    }

    /** One tick: effects run down; burning, poison and wither hurt, regeneration heals, at their vanilla pace. */
    @Override
    public void tick() {
        super.tick();
        if (damageCooldownTime > 0) damageCooldownTime--;
        if (sleepingPos != null && (!level().isDarkOutside() || !blockPosition().equals(sleepingPos))) sleepingPos = null;
        if (!(level() instanceof ServerLevel sl) || !isAlive()) return;
        if (isOnFire() && isInWater()) extinguishFire();
        if (isOnFire() && tickCount % 20 == 0 && !hasEffect(MobEffects.FIRE_RESISTANCE)) hurtServer(sl, damageSources().onFire(), 1.0F);
        if (pulse(MobEffects.REGENERATION, 50)) heal(1.0F);
        if (pulse(MobEffects.POISON, 25) && health > 1.0F) hurtServer(sl, damageSources().magic(), 1.0F);
        if (pulse(MobEffects.WITHER, 40)) hurtServer(sl, damageSources().wither(), 1.0F);
        for (Holder<MobEffect> e : List.copyOf(activeEffects.keySet())) {
            if (!activeEffects.get(e).tickDown()) activeEffects.remove(e);
        }
    }

    /** Whether a periodic effect acts this tick: every `interval` ticks, halved per amplifier level. */
    private boolean pulse(Holder<MobEffect> effect, int interval) {
        MobEffectInstance inst = activeEffects.get(effect);
        if (inst == null) return false;
        int every = Math.max(1, interval >> inst.getAmplifier());
        return tickCount % every == 0;
    }

    // ---- attributes ----

    public AttributeInstance getAttribute(Holder<Attribute> attribute) {
        return attributes.get(attribute);
    }

    public double getAttributeValue(Holder<Attribute> attribute) {
        AttributeInstance inst = attributes.get(attribute);
        return inst == null ? 0 : inst.getValue();
    }

    // ---- health, damage and death ----

    public float getHealth() {
        return health;
    }

    public void setHealth(float value) {
        health = Math.max(0, Math.min(value, getMaxHealth()));
        if (health > 0) dead = false;
    }

    public float getMaxHealth() {
        return (float) getAttributeValue(Attributes.MAX_HEALTH);
    }

    public void heal(float amount) {
        if (health > 0) setHealth(health + amount);
    }

    public boolean isDeadOrDying() {
        return health <= 0;
    }

    @Override
    public boolean isAlive() {
        return !isRemoved() && health > 0;
    }

    /**
     * Damage on the server: the Fabric ALLOW_DAMAGE listeners may veto it; a hit that comes while
     * the last one still cools down only deals what exceeds the last hit; resistance cuts 20% a level.
     */
    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        if (isInvulnerableTo(level, source) || isDeadOrDying()) return false;
        if (!ServerLivingEntityEvents.ALLOW_DAMAGE.invoker().allowDamage(this, source, amount)) return false;
        // Only resistance reduces damage here; armour, armour toughness, protection enchantments
        // and absorption do not, unlike Minecraft.
        MobEffectInstance res = getEffect(MobEffects.RESISTANCE);
        if (res != null) amount = amount * Math.max(0, 1 - 0.2F * (res.getAmplifier() + 1));
        float dealt = amount;
        if (damageCooldownTime > 0) {
            if (amount <= lastHurt) return false;
            dealt = amount - lastHurt;
        } else {
            invulnerableTime = 20;
            damageCooldownTime = 10;
        }
        lastHurt = amount;
        setHealth(health - dealt);
        // When health reaches zero this stub calls die directly, with no totem of undying check
        // and no Fabric ALLOW_DEATH listeners, both of which Minecraft runs first.
        if (isDeadOrDying()) die(source);
        return true;
    }

    /** Death: the Fabric AFTER_DEATH listeners run, loot is dropped, non-players leave the level. */
    public void die(DamageSource source) {
        if (dead) return;
        dead = true;
        health = 0;
        dropAllDeathLoot(source);
        ServerLivingEntityEvents.AFTER_DEATH.invoker().afterDeath(this, source);
        // Removal happens at once here; Minecraft leaves a dead mob in the level for its 20-tick
        // death animation before removing it.
        if (!(this instanceof net.minecraft.world.entity.player.Player)) remove(RemovalReason.KILLED);
    }

    /**
     * Empty in this stub, so nothing drops on death, unlike Minecraft, which drops loot-table
     * items, equipment and experience.
     */
    protected void dropAllDeathLoot(DamageSource source) {
    }

    @Override
    public void kill(ServerLevel level) {
        if (isDeadOrDying() && dead) return;
        health = 0;
        die(damageSources().genericKill());
    }

    public boolean isJumping() {
        return jumping;
    }

    public void setJumping(boolean jumping) {
        this.jumping = jumping;
    }

    public boolean isSleeping() {
        return sleepingPos != null;
    }

    /** Lies down on the bed at pos; the entity wakes when day comes or it is no longer on that block. */
    public void startSleeping(net.minecraft.core.BlockPos pos) {
        setPos(pos.getX() + 0.5, pos.getY() + 0.5625, pos.getZ() + 0.5);
        sleepingPos = pos.immutable();
    }

    // ---- effects ----

    public boolean addEffect(MobEffectInstance effect) {
        return addEffect(effect, null);
    }

    /** Adds or upgrades an effect (a higher level, or the same level for longer); the Fabric ALLOW_ADD listeners may veto. */
    public boolean addEffect(MobEffectInstance effect, Entity source) {
        if (!ServerMobEffectEvents.ALLOW_ADD.invoker().allowAdd(effect, this, new net.fabricmc.fabric.api.entity.event.v1.effect.EffectEventContext(source)))
            return false;
        // No per-mob immunity check is made here; in Minecraft a spider, for example, rejects
        // poison.
        if (effect.getEffect().value().isInstantenous()) {
            applyInstant(effect);
            return true;
        }
        MobEffectInstance old = activeEffects.get(effect.getEffect());
        if (old != null && (old.getAmplifier() > effect.getAmplifier()
                || old.getAmplifier() == effect.getAmplifier() && !longer(effect, old))) return false;
        activeEffects.put(effect.getEffect(), effect);
        return true;
    }

    private static boolean longer(MobEffectInstance a, MobEffectInstance b) {
        return b.getDuration() != -1 && (a.getDuration() == -1 || a.getDuration() > b.getDuration());
    }

    private void applyInstant(MobEffectInstance effect) {
        float amount = 4 << effect.getAmplifier();
        // Undead entities are healed by instant health and hurt by instant damage here; Minecraft
        // swaps the two for them.
        if (effect.getEffect() == MobEffects.INSTANT_HEALTH) heal(amount);
        else if (effect.getEffect() == MobEffects.INSTANT_DAMAGE) hurt(damageSources().magic(), amount / 2 * 3);
        else if (effect.getEffect() == MobEffects.SATURATION && this instanceof net.minecraft.world.entity.player.Player p) {
            var food = p.getFoodData();
            food.setFoodLevel(Math.min(20, food.getFoodLevel() + effect.getAmplifier() + 1));
            food.setSaturation(Math.min(food.getSaturationLevel() + (effect.getAmplifier() + 1) * 2f, food.getFoodLevel()));
        }
    }

    public boolean hasEffect(Holder<MobEffect> effect) {
        return activeEffects.containsKey(effect);
    }

    public MobEffectInstance getEffect(Holder<MobEffect> effect) {
        return activeEffects.get(effect);
    }

    public boolean removeEffect(Holder<MobEffect> effect) {
        return activeEffects.remove(effect) != null;
    }

    public boolean removeAllEffects() {
        boolean any = !activeEffects.isEmpty();
        activeEffects.clear();
        return any;
    }

    public Collection<MobEffectInstance> getActiveEffects() {
        return activeEffects.values();
    }

    // ---- equipment ----

    public ItemStack getItemBySlot(EquipmentSlot slot) {
        return equipment.getOrDefault(slot, ItemStack.EMPTY);
    }

    public void setItemSlot(EquipmentSlot slot, ItemStack stack) {
        equipment.put(slot, stack);
    }

    public ItemStack getItemInHand(InteractionHand hand) {
        return getItemBySlot(hand == InteractionHand.MAIN_HAND ? EquipmentSlot.MAINHAND : EquipmentSlot.OFFHAND);
    }

    public ItemStack getMainHandItem() {
        return getItemBySlot(EquipmentSlot.MAINHAND);
    }

    // ---- saved data ----

    @Override
    protected void addAdditionalSaveData(net.minecraft.world.level.storage.ValueOutput out) {
        // Only health is saved and read back; Minecraft also stores active effects, attributes,
        // equipment and more.
        out.putFloat("Health", health);
    }

    @Override
    protected void readAdditionalSaveData(net.minecraft.nbt.CompoundTag tag) {
        health = Math.min(tag.getFloatOr("Health", health), getMaxHealth());
    }
}
