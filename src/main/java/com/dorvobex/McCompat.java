/*
 * Reaches Minecraft members whose names or signatures vary between game versions by using
 * reflection. Each public method tries its candidate methods, fields or constructor in a fixed
 * order, returns on the first success, and otherwise throws UnsupportedOperationException;
 * clearHurtCooldown is the exception and fails silently. Methods are looked up through findMethod,
 * which walks the class hierarchy with getDeclaredMethod so private and inherited declarations are
 * found, and setAccessible makes them callable. No lookup is cached, so every call repeats the
 * search. A Throwable thrown from inside an invoked member is caught like a missing one, so the
 * next candidate is tried.
 */
package com.dorvobex;

import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.stream.Stream;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.BundleContents;

/**
 * 兼容中心：集中处理"随 MC 升级而变"的反射/私有成员访问。
 *
 * drop 的策略（按优先级依次尝试）：
 *   1. 优先调用【带 Prediction 的 drop(ItemStack, boolean, Prediction)】。
 *   2. 回落到【2-arg 的 drop(ItemStack, boolean)】（仅未指定第三参数时）。
 *   3. 再回落到【3-arg 的 drop(ItemStack, boolean, boolean)】。
 *   4. 都找不到 → 抛清晰的 UnsupportedOperationException，避免静默错误。
 *
 * 其余方法同理：依次尝试各版本的方法名/字段名，全部失败时抛 UnsupportedOperationException。
 * 使用 setAccessible(true) 是为了能调用被设为 private 的方法。
 */
public final class McCompat {

    private McCompat() {}

    /**
     * 兼容版 Player.drop(ItemStack, boolean, boolean)。
     *
     * @param player        玩家
     * @param stack         物品
     * @param includeThrows drop 的第 2 个参数
     * @param thirdParam    3-arg 版本 drop 的第 3 个参数
     * @return 生成的掉落物实体
     */
    public static ItemEntity drop(Player player, ItemStack stack, boolean includeThrows, boolean thirdParam) {
        // A non-null thirdParam makes internalDrop skip the two-argument step.
        return internalDrop(player, stack, includeThrows, thirdParam);
    }

    /**
     * 兼容版 Player.drop(ItemStack, boolean)。
     *
     * @param player        玩家
     * @param stack         物品
     * @param includeThrows drop 的第 2 个参数（走 3-arg 版本时第 3 个参数用 false）
     * @return 生成的掉落物实体
     */
    public static ItemEntity drop(Player player, ItemStack stack, boolean includeThrows) {
        // Passing null as the third argument enables the two-argument step. If only the
        // three-argument overload exists, false is passed as its third argument.
        return internalDrop(player, stack, includeThrows, null);
    }

    private static ItemEntity internalDrop(Player player, ItemStack stack, boolean includeThrows, Boolean thirdBoolean) {
        // This is the runtime class, so an overload declared on a subclass is found before one on
        // a superclass.
        Class<?> cls = player.getClass();

        // 1) 带 Prediction 的签名: drop(ItemStack, boolean, Prediction)
        Class<?> predictionCls = tryClass("net.minecraft.util.Prediction");
        // tryClass returns null when the Prediction class is absent, so step 1 is skipped
        // entirely.
        if (predictionCls != null) {
            try {
                // The static field is read with a null receiver. If the field is missing, the
                // exception is caught and control falls through to step 2.
                Object serverOnly = predictionCls.getField("SERVER_ONLY").get(null);
                Method m = findMethod(cls, "drop", ItemStack.class, boolean.class, predictionCls);
                if (m != null) {
                    m.setAccessible(true);
                    // Any Throwable here, whether from drop itself or from the cast to ItemEntity,
                    // falls through to the next signature.
                    return (ItemEntity) m.invoke(player, stack, includeThrows, serverOnly);
                }
            } catch (Throwable ignored) {}
        }

        // 2) 2-arg 版本: drop(ItemStack, boolean)
        // 注意：thirdBoolean不为null的话，留给下面3-arg分支处理（找不到会自然跳过）。
        //     这里只在 thirdBoolean == null 时尝试2-arg；避免3-arg调用时也去找2-arg。
        if (thirdBoolean == null) {
            try {
                Method m = findMethod(cls, "drop", ItemStack.class, boolean.class);
                if (m != null) {
                    m.setAccessible(true);
                    return (ItemEntity) m.invoke(player, stack, includeThrows);
                }
            } catch (Throwable ignored) {}
        }

        // 3) 3-arg 版本: drop(ItemStack, boolean, boolean)
        try {
            Method m = findMethod(cls, "drop", ItemStack.class, boolean.class, boolean.class);
            if (m != null) {
                m.setAccessible(true);
                // Example: drop(player, stack, true) reaches this step with thirdBoolean null only
                // when the two-argument overload failed, and it then passes false.
                boolean third = (thirdBoolean != null) ? thirdBoolean : false;
                return (ItemEntity) m.invoke(player, stack, includeThrows, third);
            }
        } catch (Throwable ignored) {}

        // 4) 彻底找不到：
        throw new UnsupportedOperationException(
            "McCompat: \u65e0\u6cd5\u5728 " + cls.getName() + " \u4e0a\u627e\u5230\u5408\u9002\u7684 drop() \u65b9\u6cd5");
    }

    /**
     * 兼容版 setInvulnerable。
     */
    public static void setInvulnerable(Entity entity, boolean invulnerable) {
        // 优先用 setInvulnerable(boolean)，再用 setPermanentlyInvulnerable(boolean)
        try {
            // setPermanentlyInvulnerable is tried only when setInvulnerable is absent or throws.
            Method m = findMethod(entity.getClass(), "setInvulnerable", boolean.class);
            if (m != null) { m.setAccessible(true); m.invoke(entity, invulnerable); return; }
        } catch (Throwable ignored) {}
        try {
            Method m = findMethod(entity.getClass(), "setPermanentlyInvulnerable", boolean.class);
            if (m != null) { m.setAccessible(true); m.invoke(entity, invulnerable); return; }
        } catch (Throwable ignored) {}
        throw new UnsupportedOperationException(
            "McCompat: \u65e0\u6cd5\u5728 " + entity.getClass().getName() + " \u4e0a\u627e\u5230 setInvulnerable/setPermanentlyInvulnerable");
    }

    /**
     * 兼容版 BundleContents 的 itemCopies。
     */
    @SuppressWarnings("unchecked")
    public static Stream<ItemStack> itemCopies(BundleContents bc) {
        try {
            Method m = findMethod(bc.getClass(), "itemCopies");
            // The result is cast to Stream<ItemStack> without checking; a wrong return type
            // surfaces only when the stream is consumed.
            if (m != null) { m.setAccessible(true); return (Stream<ItemStack>) m.invoke(bc); }
        } catch (Throwable ignored) {}
        try {
            Method m = findMethod(bc.getClass(), "itemCopyStream");
            if (m != null) { m.setAccessible(true); return (Stream<ItemStack>) m.invoke(bc); }
        } catch (Throwable ignored) {}
        throw new UnsupportedOperationException(
            "McCompat: BundleContents \u4e0a\u627e\u4e0d\u5230 itemCopies/itemCopyStream");
    }

    /**
     * 读取实体的无敌帧计数。通过反射访问，支持方法 getInvulnerableTime
     * 或公开字段 invulnerableTime（含父类），都不可用时抛清晰的 UnsupportedOperationException。
     */
    public static int getInvulnerableTime(Entity entity) {
        try {
            Method m = findMethod(entity.getClass(), "getInvulnerableTime");
            // The cast unboxes an Integer. A getter returning any other type throws
            // ClassCastException, which is caught, so the field path is tried next.
            if (m != null) { m.setAccessible(true); return (int) m.invoke(entity); }
        } catch (Throwable ignored) {}
        try {
            // getField finds only public fields, including inherited public ones. A non-public
            // invulnerableTime is not reached here.
            Field f = entity.getClass().getField("invulnerableTime");
            return (int) f.get(entity);
        } catch (Throwable ignored) {}
        throw new UnsupportedOperationException(
            "McCompat: \u65e0\u6cd5\u8bfb\u53d6 invulnerableTime");
    }

    /**
     * 设置实体的无敌帧计数（反射兼容，见 getInvulnerableTime）。
     * 额外：当置为 0 及以下（移除无敌）时，同步清空临时伤害冷却。
     */
    public static void setInvulnerableTime(Entity entity, int value) {
        // set records whether the method path worked, so the field path runs only after it fails.
        boolean set = false;
        try {
            Method m = findMethod(entity.getClass(), "setInvulnerableTime", int.class);
            if (m != null) { m.setAccessible(true); m.invoke(entity, value); set = true; }
        } catch (Throwable ignored) {}
        if (!set) {
            try {
                Field f = entity.getClass().getField("invulnerableTime");
                f.set(entity, value);
                set = true;
            } catch (Throwable ignored) {}
        }
        if (!set) {
            throw new UnsupportedOperationException(
                "McCompat: \u65e0\u6cd5\u8bbe\u7f6e invulnerableTime");
        }
        // Clearing happens only after a successful set. For example, setInvulnerableTime(e, 0)
        // stores 0 and then zeroes both fields, while a value of 5 leaves them untouched.
        if (value <= 0) clearHurtCooldown(entity);
    }

    /**
     * 清空实体的临时伤害冷却（damageCooldownTime/lastHurt 字段），把它们归零。
     * 纯反射、沿继承链遍历字段。为尽力而为，失败静默。
     */
    public static void clearHurtCooldown(Entity entity) {
        // The value 0 is boxed as an Integer and 0f as a Float. Field.set unboxes them to the
        // field's type; a mismatched type throws, which stops that field's search quietly.
        setFieldIfPresent(entity, "damageCooldownTime", 0);
        setFieldIfPresent(entity, "lastHurt", 0f);
    }

    /** 沿继承链查找名为 name 的字段并置值，找不到就跳过。 */
    private static void setFieldIfPresent(Object obj, String name, Object value) {
        Class<?> c = obj.getClass();
        // The walk starts at the runtime class and ends after Object. getDeclaredField sees
        // private fields at each level.
        while (c != null) {
            try {
                Field f = c.getDeclaredField(name);
                f.setAccessible(true);
                f.set(obj, value);
                return;
            } catch (NoSuchFieldException e) {
                c = c.getSuperclass();
            } catch (Throwable ignored) {
                // Any failure other than a missing field ends the walk instead of trying
                // superclasses.
                return; // setAccessible 失败等，尽力而为即可
            }
        }
    }

    /**
     * 兼容版 BundleContents.asMutable()，不可用时回落到 Mutable(BundleContents) 构造器。
     */
    public static BundleContents.Mutable newMutableBundle(BundleContents bc) {
        try {
            Method m = findMethod(bc.getClass(), "asMutable");
            if (m != null) {
                m.setAccessible(true);
                Object o = m.invoke(bc);
                // A result that is not a Mutable falls through to the constructor path.
                if (o instanceof BundleContents.Mutable mut) return mut;
            }
        } catch (Throwable ignored) {}
        try {
            // getConstructor matches only a public constructor taking exactly BundleContents.
            Constructor<BundleContents.Mutable> ctor = BundleContents.Mutable.class
                .getConstructor(BundleContents.class);
            return ctor.newInstance(bc);
        } catch (Throwable ignored) {}
        throw new UnsupportedOperationException(
            "McCompat: \u65e0\u6cd5\u521b\u5efa Mutable BundleContents");
    }

    // ==== 内部工具 ====

    private static Method findMethod(Class<?> cls, String name, Class<?>... paramTypes) {
        Class<?> c = cls;
        while (c != null) {
            try {
                // The parameter types must match exactly. The first match, searching from the
                // most-derived class upward, wins, and null is returned when no class in the chain
                // declares the method.
                return c.getDeclaredMethod(name, paramTypes);
            } catch (NoSuchMethodException ignored) {
                c = c.getSuperclass();
            }
        }
        return null;
    }

    private static Class<?> tryClass(String name) {
        try {
            // Only ClassNotFoundException maps to null. Other errors from loading or initializing
            // the class reach the caller, and in internalDrop that call is outside any try.
            return Class.forName(name);
        } catch (ClassNotFoundException e) {
            return null;
        }
    }
}
