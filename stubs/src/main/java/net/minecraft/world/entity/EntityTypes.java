// Stand-in for Minecraft's EntityTypes: the vanilla entity types, registered under minecraft:<name>.
package net.minecraft.world.entity;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.animal.camel.CamelHusk;
import net.minecraft.world.entity.animal.equine.SkeletonHorse;
import net.minecraft.world.entity.animal.equine.ZombieHorse;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.animal.rabbit.Rabbit;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.monster.skeleton.Parched;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.entity.monster.zombie.ZombifiedPiglin;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.entity.projectile.arrow.Arrow;

/**
 * Only these 42 types are registered, each with just a factory and a size; Minecraft registers
 * many more and gives each a mob category, a tracking range and flags such as fire immunity.
 */
public final class EntityTypes {
    public static final EntityType<ArmorStand> ARMOR_STAND = register("armor_stand", ArmorStand::new, 0.5F, 1.975F);
    public static final EntityType<Arrow> ARROW = register("arrow", Arrow::new, 0.5F, 0.5F);
    /**
     * Blazes and most other monsters become a plain Monster, and farm animals and wolves a plain
     * PathfinderMob, unlike Minecraft, where each has its own class and behaviour.
     */
    public static final EntityType<Monster> BLAZE = register("blaze", Monster::new, 0.6F, 1.8F);
    public static final EntityType<Display.BlockDisplay> BLOCK_DISPLAY = register("block_display", Display.BlockDisplay::new, 0.0F, 0.0F);
    public static final EntityType<Monster> BOGGED = register("bogged", Monster::new, 0.6F, 1.99F);
    public static final EntityType<CamelHusk> CAMEL_HUSK = register("camel_husk", CamelHusk::new, 1.7F, 2.375F);
    public static final EntityType<Monster> CAVE_SPIDER = register("cave_spider", Monster::new, 0.7F, 0.5F);
    public static final EntityType<PathfinderMob> CHICKEN = register("chicken", PathfinderMob::new, 0.4F, 0.7F);
    public static final EntityType<PathfinderMob> COW = register("cow", PathfinderMob::new, 0.9F, 1.4F);
    public static final EntityType<Monster> CREEPER = register("creeper", Monster::new, 0.6F, 1.7F);
    /**
     * Drowned and zombie villagers are plain Zombies here, not their own Minecraft classes.
     */
    public static final EntityType<Zombie> DROWNED = register("drowned", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<EnderDragon> ENDER_DRAGON = register("ender_dragon", EnderDragon::new, 16.0F, 8.0F);
    public static final EntityType<Monster> ENDERMAN = register("enderman", Monster::new, 0.6F, 2.9F);
    public static final EntityType<Monster> EVOKER = register("evoker", Monster::new, 0.6F, 1.95F);
    public static final EntityType<Husk> HUSK = register("husk", Husk::new, 0.6F, 1.95F);
    public static final EntityType<IronGolem> IRON_GOLEM = register("iron_golem", IronGolem::new, 1.4F, 2.7F);
    public static final EntityType<ItemEntity> ITEM = register("item", ItemEntity::new, 0.25F, 0.25F);
    public static final EntityType<LightningBolt> LIGHTNING_BOLT = register("lightning_bolt", LightningBolt::new, 0.0F, 0.0F);
    public static final EntityType<MagmaCube> MAGMA_CUBE = register("magma_cube", MagmaCube::new, 0.52F, 0.52F);
    public static final EntityType<Parched> PARCHED = register("parched", Parched::new, 0.6F, 1.99F);
    public static final EntityType<PathfinderMob> PIG = register("pig", PathfinderMob::new, 0.9F, 0.9F);
    public static final EntityType<Piglin> PIGLIN = register("piglin", Piglin::new, 0.6F, 1.95F);
    public static final EntityType<Monster> PILLAGER = register("pillager", Monster::new, 0.6F, 1.95F);
    public static final EntityType<Player> PLAYER = register("player", (t, l) -> null, 0.6F, 1.8F);
    public static final EntityType<Rabbit> RABBIT = register("rabbit", Rabbit::new, 0.49F, 0.6F);
    public static final EntityType<PathfinderMob> SHEEP = register("sheep", PathfinderMob::new, 0.9F, 1.3F);
    public static final EntityType<Monster> SKELETON = register("skeleton", Monster::new, 0.6F, 1.99F);
    /**
     * Minecraft makes skeleton horses, zombie horses and zoglins 1.3964844 blocks wide; this stub
     * rounds that to 1.4.
     */
    public static final EntityType<SkeletonHorse> SKELETON_HORSE = register("skeleton_horse", SkeletonHorse::new, 1.4F, 1.6F);
    public static final EntityType<Monster> SPIDER = register("spider", Monster::new, 1.4F, 0.9F);
    public static final EntityType<Monster> STRAY = register("stray", Monster::new, 0.6F, 1.99F);
    public static final EntityType<PrimedTnt> TNT = register("tnt", PrimedTnt::new, 0.98F, 0.98F);
    public static final EntityType<Villager> VILLAGER = register("villager", Villager::new, 0.6F, 1.95F);
    public static final EntityType<Vindicator> VINDICATOR = register("vindicator", Vindicator::new, 0.6F, 1.95F);
    public static final EntityType<Monster> WITCH = register("witch", Monster::new, 0.6F, 1.95F);
    public static final EntityType<WitherBoss> WITHER = register("wither", WitherBoss::new, 0.9F, 3.5F);
    public static final EntityType<Monster> WITHER_SKELETON = register("wither_skeleton", Monster::new, 0.7F, 2.4F);
    public static final EntityType<PathfinderMob> WOLF = register("wolf", PathfinderMob::new, 0.6F, 0.85F);
    public static final EntityType<Monster> ZOGLIN = register("zoglin", Monster::new, 1.4F, 1.4F);
    public static final EntityType<Zombie> ZOMBIE = register("zombie", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<ZombieHorse> ZOMBIE_HORSE = register("zombie_horse", ZombieHorse::new, 1.4F, 1.6F);
    public static final EntityType<Zombie> ZOMBIE_VILLAGER = register("zombie_villager", Zombie::new, 0.6F, 1.95F);
    public static final EntityType<ZombifiedPiglin> ZOMBIFIED_PIGLIN = register("zombified_piglin", ZombifiedPiglin::new, 0.6F, 1.95F);

    private EntityTypes() {
    }

    private static <T extends Entity> EntityType<T> register(String name, EntityType.EntityFactory<T> factory, float width, float height) {
        return Registry.register(BuiltInRegistries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("minecraft", name),
                new EntityType<>(factory, width, height));
    }
}
