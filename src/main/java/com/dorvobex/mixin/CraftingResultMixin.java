/*
 * Hooks the end of the crafting-grid update and, on the server only, may enchant the item shown in
 * the result slot. This happens when the crafter is an ARTISAN, the phase is PLAYING, and the
 * result is damageable and not armour. Every grid change produces a newly computed result, so the
 * rolls are made again against that result. The four rolls are independent, so one item can gain
 * several enchantments. addEnchant merges each one into the item's existing enchantments without
 * lowering a level already present.
 */
package com.dorvobex.mixin;

import com.dorvobex.game.GameStateManager;
import com.dorvobex.profession.ProfessionManager;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.inventory.ResultContainer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.Equippable;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * 匠のクラフトボーナス: プレイ中、耐久値のある非防具のクラフト結果に確率で
 * Unbreaking II / Mending I / Efficiency IV / Sharpness III を付与する。
 */
@Mixin(CraftingMenu.class)
public class CraftingResultMixin {

    @Inject(
        method = "slotChangedCraftingGrid",
        at = @At("TAIL")
    )
    private static void sc$artisanCraftBonus(
        AbstractContainerMenu menu, ServerLevel level, Player player,
        CraftingContainer craftSlots, ResultContainer resultContainer,
        RecipeHolder<CraftingRecipe> recipe, CallbackInfo ci
    ) {
        // Returns early for client-side and other non-server players, so the random rolls only
        // happen on the server.
        if (!(player instanceof ServerPlayer sp)) return;
        ItemStack stack = resultContainer.getItem(0);
        // Items without durability, such as blocks or food, are never enchanted here.
        if (stack.isEmpty() || !stack.isDamageableItem()) return;
        if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;
        if (ProfessionManager.getInstance().getPlayerProfession(sp.getUUID())
                != ProfessionManager.Profession.ARTISAN) return;

        // 防具の混入を認めず道具系のみ処理
        if (isArmorStack(stack)) return;

        RegistryAccess registries = sp.level().registryAccess();

        // 50%: Unbreaking II
        if (sp.getRandom().nextFloat() < 0.5f) {
            addEnchant(stack, registries, Enchantments.UNBREAKING, 2);
        }
        // 10%: Mending I
        if (sp.getRandom().nextFloat() < 0.10f) {
            addEnchant(stack, registries, Enchantments.MENDING, 1);
        }
        // 10%: Efficiency IV（ツール）
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        // Because of &&, a random number is only drawn when the id matches, so how many numbers
        // are drawn depends on the item.
        if (isCraftedTool(id) && sp.getRandom().nextFloat() < 0.10f) {
            addEnchant(stack, registries, Enchantments.EFFICIENCY, 4);
        }
        // 10%: Sharpness III（全近接武器: 剣/斧/メイス）
        if (isCraftedWeapon(id) && sp.getRandom().nextFloat() < 0.10f) {
            addEnchant(stack, registries, Enchantments.SHARPNESS, 3);
        }
    }

    private static boolean isCraftedTool(String id) {
        return id.endsWith("_pickaxe") || id.endsWith("_axe") || id.endsWith("_shovel")
            || id.endsWith("_hoe") || id.equals("minecraft:shears");
    }

    /** Sharpness IIIが付与される全ての近接武器（メイスを含む） */
    private static boolean isCraftedWeapon(String id) {
        return id.endsWith("_sword") || id.endsWith("_axe") || id.equals("minecraft:mace");
    }

    /** 防具判定。Equippable の slot が頭/胴/脚/足のものを防具とみなす */
    private static boolean isArmorStack(ItemStack stack) {
        // Items with no EQUIPPABLE component, or equippable to any slot other than head, chest,
        // legs or feet, count as non-armour and can be enchanted.
        Equippable eq = stack.get(DataComponents.EQUIPPABLE);
        if (eq == null) return false;
        return eq.slot() == EquipmentSlot.HEAD
            || eq.slot() == EquipmentSlot.CHEST
            || eq.slot() == EquipmentSlot.LEGS
            || eq.slot() == EquipmentSlot.FEET;
    }

    private static void addEnchant(
        ItemStack stack, HolderLookup.Provider registries,
        ResourceKey<Enchantment> key, int level
    ) {
        // getOrThrow throws if the enchantment key is missing from the server's registry, which
        // would abort the crafting update.
        Holder<Enchantment> holder = registries
            .lookupOrThrow(Registries.ENCHANTMENT)
            .getOrThrow(key);
        ItemEnchantments.Mutable mut = new ItemEnchantments.Mutable(
            stack.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY));
        mut.set(holder, Math.max(level, mut.getLevel(holder)));
        stack.set(DataComponents.ENCHANTMENTS, mut.toImmutable());
    }
}
