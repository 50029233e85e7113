// Stand-in for Minecraft's DataComponents: the component types items carry, registered by name.
package net.minecraft.core.component;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Function;

import com.mojang.authlib.GameProfile;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.item.component.ResolvableProfile;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

public final class DataComponents {
    /**
     * Each type here saves to plain Java lists, maps, strings and numbers through the given
     * functions, unlike Minecraft, whose component types carry codecs.
     */
    public static final DataComponentType<Integer> MAX_DAMAGE = register("max_damage", v -> v, o -> ((Number) o).intValue());
    public static final DataComponentType<Integer> DAMAGE = register("damage", v -> v, o -> ((Number) o).intValue());
    public static final DataComponentType<Unit> UNBREAKABLE = register("unbreakable", v -> Map.of(), o -> Unit.INSTANCE);
    public static final DataComponentType<Component> CUSTOM_NAME =
            register("custom_name", Component::getString, o -> Component.literal((String) o));
    public static final DataComponentType<ItemEnchantments> ENCHANTMENTS =
            register("enchantments", DataComponents::saveEnchantments, DataComponents::loadEnchantments);
    public static final DataComponentType<ItemEnchantments> STORED_ENCHANTMENTS =
            register("stored_enchantments", DataComponents::saveEnchantments, DataComponents::loadEnchantments);
    public static final DataComponentType<FoodProperties> FOOD = register("food",
            v -> List.of(v.nutrition(), v.saturation(), v.canAlwaysEat() ? 1 : 0),
            o -> {
                List<?> l = (List<?>) o;
                return new FoodProperties(((Number) l.get(0)).intValue(), ((Number) l.get(1)).floatValue(),
                        ((Number) l.get(2)).intValue() != 0);
            });
    public static final DataComponentType<Equippable> EQUIPPABLE =
            register("equippable", v -> v.slot().name(), o -> new Equippable(EquipmentSlot.valueOf((String) o)));
    public static final DataComponentType<PotionContents> POTION_CONTENTS = register("potion_contents",
            v -> v.potion().map(h -> List.of(h.getRegisteredName())).orElse(List.of()),
            o -> new PotionContents(((List<?>) o).stream().findFirst()
                    .flatMap(id -> BuiltInRegistries.POTION.get(Identifier.parse((String) id)).map(h -> h))));
    public static final DataComponentType<BundleContents> BUNDLE_CONTENTS = register("bundle_contents",
            v -> v.itemCopies().map(ItemStack::save).toList(),
            o -> new BundleContents(((List<?>) o).stream().map(ItemStack::load).toList()));
    /**
     * A null profile name is saved as an empty string and so loads back as empty, not null, unlike
     * Minecraft, which leaves an absent name out.
     */
    public static final DataComponentType<ResolvableProfile> PROFILE = register("profile",
            v -> List.of(v.profile().id().toString(), Objects.requireNonNullElse(v.profile().name(), "")),
            o -> new ResolvableProfile(new GameProfile(UUID.fromString((String) ((List<?>) o).get(0)), (String) ((List<?>) o).get(1))));

    private DataComponents() {
    }

    private static <T> DataComponentType<T> register(String name, Function<T, Object> save, Function<Object, T> load) {
        return Registry.register(BuiltInRegistries.DATA_COMPONENT_TYPE, "minecraft:" + name, new DataComponentType<>(save, load));
    }

    private static Object saveEnchantments(ItemEnchantments v) {
        Map<String, Object> out = new LinkedHashMap<>();
        for (var e : v.entrySet()) out.put(e.getKey().getRegisteredName(), e.getValue());
        return out;
    }

    private static ItemEnchantments loadEnchantments(Object o) {
        Registry<Enchantment> registry = BuiltInRegistries.lookup(Registries.ENCHANTMENT);
        ItemEnchantments.Mutable m = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        ((Map<?, ?>) o).forEach((id, level) -> registry.get(Identifier.parse((String) id))
                .ifPresent(h -> m.set(h, ((Number) level).intValue())));
        return m.toImmutable();
    }
}
