// Stand-in for Minecraft's Attributes: the vanilla attributes, registered under minecraft:<name> as Holders.
package net.minecraft.world.entity.ai.attributes;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;

public final class Attributes {
    /**
     * Only four attributes are registered here, far fewer than Minecraft's Attributes holds.
     */
    private static final List<Holder<Attribute>> ALL = new ArrayList<>();
    public static final Holder<Attribute> ARMOR = register("armor", 0.0, 0.0, 30.0);
    public static final Holder<Attribute> ATTACK_DAMAGE = register("attack_damage", 2.0, 0.0, 2048.0);
    public static final Holder<Attribute> BLOCK_BREAK_SPEED = register("block_break_speed", 1.0, 0.0, 1024.0);
    public static final Holder<Attribute> MAX_HEALTH = register("max_health", 20.0, 1.0, 1024.0);

    private Attributes() {
    }

    private static Holder<Attribute> register(String name, double def, double min, double max) {
        Holder<Attribute> h = Registry.registerForHolder(BuiltInRegistries.ATTRIBUTE, Identifier.fromNamespaceAndPath("minecraft", name),
                new Attribute(def, min, max));
        ALL.add(h);
        return h;
    }

    /** Every attribute; each living entity has an instance of each. */
    public static List<Holder<Attribute>> all() {
        return ALL;
    }
}
