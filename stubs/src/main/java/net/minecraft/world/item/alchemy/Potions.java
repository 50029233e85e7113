// Stand-in for Minecraft's Potions: the vanilla potions as registered holders (minecraft:<name>).
package net.minecraft.world.item.alchemy;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

/**
 * Registers only fourteen potions, each with a name and no effects, unlike Minecraft, which
 * registers every vanilla potion along with its effects.
 */
public final class Potions {
    public static final Holder<Potion> NIGHT_VISION = register("night_vision");
    public static final Holder<Potion> INVISIBILITY = register("invisibility");
    public static final Holder<Potion> LEAPING = register("leaping");
    public static final Holder<Potion> STRONG_LEAPING = register("strong_leaping");
    public static final Holder<Potion> FIRE_RESISTANCE = register("fire_resistance");
    public static final Holder<Potion> LONG_FIRE_RESISTANCE = register("long_fire_resistance");
    public static final Holder<Potion> SWIFTNESS = register("swiftness");
    public static final Holder<Potion> STRONG_SWIFTNESS = register("strong_swiftness");
    public static final Holder<Potion> WATER_BREATHING = register("water_breathing");
    public static final Holder<Potion> HEALING = register("healing");
    public static final Holder<Potion> STRONG_HEALING = register("strong_healing");
    public static final Holder<Potion> REGENERATION = register("regeneration");
    public static final Holder<Potion> STRENGTH = register("strength");
    public static final Holder<Potion> SLOW_FALLING = register("slow_falling");

    private Potions() {
    }

    private static Holder<Potion> register(String name) {
        return Registry.registerForHolder(BuiltInRegistries.POTION, Identifier.withDefaultNamespace(name), new Potion(name));
    }
}
