// Stand-in for Minecraft's SoundEvents: the vanilla sounds, registered under minecraft:<name>.
package net.minecraft.sounds;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class SoundEvents {
    /**
     * Each sound here is registered under minecraft: plus its lower-case field name. Vanilla ids
     * are dotted paths such as entity.experience_orb.pickup, so ids here never match vanilla ones.
     */
    public static final SoundEvent BELL_BLOCK = register("bell_block");
    public static final SoundEvent CAMEL_HUSK_AMBIENT = register("camel_husk_ambient");
    public static final SoundEvent EXPERIENCE_ORB_PICKUP = register("experience_orb_pickup");
    public static final SoundEvent IRON_GOLEM_HURT = register("iron_golem_hurt");
    public static final SoundEvent LIGHTNING_BOLT_IMPACT = register("lightning_bolt_impact");
    public static final Holder.Reference<SoundEvent> NOTE_BLOCK_PLING = Registry.registerForHolder(BuiltInRegistries.SOUND_EVENT,
            Identifier.withDefaultNamespace("note_block_pling"), new SoundEvent(Identifier.withDefaultNamespace("note_block_pling")));
    public static final SoundEvent PLAYER_LEVELUP = register("player_levelup");
    public static final SoundEvent RABBIT_HURT = register("rabbit_hurt");
    public static final SoundEvent RAVAGER_ROAR = register("ravager_roar");
    public static final SoundEvent SKELETON_HORSE_AMBIENT = register("skeleton_horse_ambient");
    public static final SoundEvent TNT_PRIMED = register("tnt_primed");
    public static final SoundEvent UI_TOAST_CHALLENGE_COMPLETE = register("ui_toast_challenge_complete");
    public static final SoundEvent VILLAGER_NO = register("villager_no");
    public static final SoundEvent WITHER_SKELETON_AMBIENT = register("wither_skeleton_ambient");
    public static final SoundEvent ZOGLIN_AMBIENT = register("zoglin_ambient");
    public static final SoundEvent ZOMBIE_HORSE_AMBIENT = register("zombie_horse_ambient");

    private SoundEvents() {
    }

    private static SoundEvent register(String name) {
        Identifier id = Identifier.withDefaultNamespace(name);
        return Registry.register(BuiltInRegistries.SOUND_EVENT, id, new SoundEvent(id));
    }
}
