// Stand-in for Minecraft's ItemStack: an item, a count and its data components.
package net.minecraft.world.item;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public final class ItemStack {
    public static final ItemStack EMPTY = new ItemStack((Item) null, 0);
    /** {id, count, components: {type id: value}}; components only where they differ from the item's defaults. */
    public static final Codec<ItemStack> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<T> encodeStart(DynamicOps<T> ops, ItemStack stack) {
            if (stack.isEmpty()) return DataResult.error(() -> "Empty stack");
            if (!(ops instanceof RegistryOps) && needsRegistries(stack)) return DataResult.error(() -> "Can't access registry minecraft:enchantment");
            return DataResult.success(toOps(ops, stack.save()));
        }

        @Override
        public <T> DataResult<ItemStack> parse(DynamicOps<T> ops, T input) {
            try {
                ItemStack stack = load(fromOps(ops, input));
                if (!(ops instanceof RegistryOps) && needsRegistries(stack)) return DataResult.error(() -> "Can't access registry minecraft:enchantment");
                return stack.isEmpty() ? DataResult.error(() -> "Empty stack") : DataResult.success(stack);
            } catch (RuntimeException e) {
                return DataResult.error(() -> "Bad item stack: " + e);
            }
        }
    };
    private final Item item;
    private int count;
    private final Map<DataComponentType<?>, Object> components;
    private int popTime;

    public ItemStack(Item item) {
        this(item, 1);
    }

    public ItemStack(Item item, int count) {
        this(item, count, item == null ? new LinkedHashMap<>() : new LinkedHashMap<>(item.components()));
    }

    private ItemStack(Item item, int count, Map<DataComponentType<?>, Object> components) {
        this.item = item;
        this.count = count;
        this.components = components;
    }

    public Item getItem() {
        return isEmpty() ? Items.AIR : item;
    }

    public boolean is(Item other) {
        return getItem() == other;
    }

    public boolean isEmpty() {
        return item == null || item == Items.AIR || count <= 0;
    }

    public int getCount() {
        return isEmpty() ? 0 : count;
    }

    public void setCount(int count) {
        if (this != EMPTY) this.count = count;
    }

    public void grow(int n) {
        setCount(count + n);
    }

    public void shrink(int n) {
        setCount(count - n);
    }

    /**
     * Reads only the item's default; Minecraft's ItemStack reads the stack's max stack size
     * component, so a stack that overrides it differs here.
     */
    public int getMaxStackSize() {
        return getItem().getDefaultMaxStackSize();
    }

    /**
     * Any damageable stack is unstackable here; Minecraft's ItemStack lets a damageable stack
     * stack while it is undamaged.
     */
    public boolean isStackable() {
        return getMaxStackSize() > 1 && !isDamageableItem();
    }

    /** An empty stack carries no components. */
    @SuppressWarnings("unchecked")
    public <T> T get(DataComponentType<? extends T> type) {
        return isEmpty() ? null : (T) components.get(type);
    }

    public <T> T getOrDefault(DataComponentType<? extends T> type, T fallback) {
        T value = get(type);
        return value != null ? value : fallback;
    }

    public boolean has(DataComponentType<?> type) {
        return !isEmpty() && components.containsKey(type);
    }

    /** Sets a component (null removes it) and returns the previous value. */
    @SuppressWarnings("unchecked")
    public <T> T set(DataComponentType<T> type, T value) {
        if (this == EMPTY) return null;
        return (T) (value == null ? components.remove(type) : components.put(type, value));
    }

    public boolean isDamageableItem() {
        return has(DataComponents.MAX_DAMAGE) && has(DataComponents.DAMAGE) && !has(DataComponents.UNBREAKABLE);
    }

    public int getMaxDamage() {
        return getOrDefault(DataComponents.MAX_DAMAGE, 0);
    }

    public int getDamageValue() {
        return getOrDefault(DataComponents.DAMAGE, 0);
    }

    public void setDamageValue(int damage) {
        set(DataComponents.DAMAGE, Math.max(0, Math.min(damage, getMaxDamage())));
    }

    public Component getHoverName() {
        Component name = get(DataComponents.CUSTOM_NAME);
        return name != null ? name : getItem().getName(this);
    }

    public void setPopTime(int popTime) {
        this.popTime = popTime;
    }


    /**
     * The copy leaves popTime at 0; Minecraft's copy carries the pop time over.
     */
    public ItemStack copy() {
        return isEmpty() ? EMPTY : new ItemStack(item, count, new LinkedHashMap<>(components));
    }

    public ItemStack copyWithCount(int n) {
        ItemStack out = copy();
        out.setCount(n);
        return out;
    }

    public ItemStack split(int n) {
        int take = Math.min(n, getCount());
        ItemStack out = copyWithCount(take);
        shrink(take);
        return take > 0 ? out : EMPTY;
    }

    public ItemStack copyAndClear() {
        ItemStack out = copy();
        setCount(0);
        return out;
    }

    public static boolean isSameItemSameComponents(ItemStack a, ItemStack b) {
        if (a.getItem() != b.getItem()) return false;
        return a.isEmpty() && b.isEmpty() || a.components.equals(b.components);
    }

    public static boolean matches(ItemStack a, ItemStack b) {
        return a.getCount() == b.getCount() && isSameItemSameComponents(a, b);
    }

    /** This stack as plain data (Strings, Numbers, Lists, Maps). */
    public Object save() {
        Map<String, Object> patch = new LinkedHashMap<>();
        Map<DataComponentType<?>, Object> defaults = getItem().components();
        components.forEach((type, value) -> {
            if (!Objects.equals(defaults.get(type), value)) patch.put(typeId(type), type.save(value));
        });
        defaults.keySet().forEach(type -> {
            if (!components.containsKey(type)) patch.put("!" + typeId(type), Map.of());
        });
        Map<String, Object> out = new LinkedHashMap<>();
        out.put("id", BuiltInRegistries.ITEM.getKey(getItem()).toString());
        out.put("count", getCount());
        if (!patch.isEmpty()) out.put("components", patch);
        return out;
    }

    public static ItemStack load(Object data) {
        Map<?, ?> map = (Map<?, ?>) data;
        // A missing count fails here, which parse turns into an error, and any number is accepted;
        // Minecraft's codec defaults the count to 1 and limits it to 1 to 99.
        ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(Identifier.parse((String) map.get("id"))),
                ((Number) map.get("count")).intValue());
        Map<?, ?> patch = (Map<?, ?>) map.get("components");
        if (patch == null || stack.isEmpty()) return stack;
        patch.forEach((key, value) -> {
            String name = (String) key;
            DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(Identifier.parse(name.replace("!", "")));
            // An unknown component id is skipped here; in Minecraft's codec it makes the whole
            // stack fail to decode.
            if (type == null) return;
            if (name.startsWith("!")) stack.components.remove(type);
            else stack.components.put(type, type.load(value));
        });
        return stack;
    }

    /** Enchantments are entries of a data-driven registry, so their codec needs registry-aware ops. */
    private static boolean needsRegistries(ItemStack stack) {
        return !stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty()
                || !stack.getOrDefault(DataComponents.STORED_ENCHANTMENTS, ItemEnchantments.EMPTY).isEmpty();
    }

    private static String typeId(DataComponentType<?> type) {
        return BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(type).toString();
    }

    private static <T> T toOps(DynamicOps<T> ops, Object o) {
        if (o instanceof String str) return ops.createString(str);
        if (o instanceof Number n) return ops.createNumeric(n);
        if (o instanceof List<?> list) return ops.createList(list.stream().map(e -> toOps(ops, e)).toList());
        Map<String, T> map = new LinkedHashMap<>();
        ((Map<?, ?>) o).forEach((k, v) -> map.put((String) k, toOps(ops, v)));
        return ops.createMap(map);
    }

    private static <T> Object fromOps(DynamicOps<T> ops, T t) {
        DataResult<Map<String, T>> map = ops.getMap(t);
        if (map.isSuccess()) {
            Map<String, Object> out = new LinkedHashMap<>();
            map.getOrThrow().forEach((k, v) -> out.put(k, fromOps(ops, v)));
            return out;
        }
        DataResult<List<T>> list = ops.getList(t);
        if (list.isSuccess()) {
            List<Object> out = new ArrayList<>();
            for (T e : list.getOrThrow()) out.add(fromOps(ops, e));
            return out;
        }
        DataResult<Number> number = ops.getNumberValue(t);
        return number.isSuccess() ? number.getOrThrow() : ops.getStringValue(t).getOrThrow();
    }

    @Override
    public String toString() {
        return getCount() + " " + getItem();
    }
}
