/*
 * Registers two team claim-wool blocks, red and blue, each with a block item of the same id under
 * the survival-contract namespace. Registration runs while the static fields initialize, in
 * declaration order. The empty register() only forces that class initialization.
 */
package com.dorvobex.civilization;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * 文明时代自定义方块（占领羊毛）：红/蓝队伍各一种。
 */
public class CivilBlocks {

    /**
     * Looks up the vanilla block named color + "_wool", for example minecraft:red_wool for "red".
     */
    private static Block vanillaWool(String color) {
        return BuiltInRegistries.BLOCK.getValue(
                Identifier.fromNamespaceAndPath("minecraft", color + "_wool"));
    }

    private static Block create(String path, String color) {
        Identifier rid = Identifier.fromNamespaceAndPath("survival-contract", path);
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, rid);
        ResourceKey<Item> itemKey = ResourceKey.create(Registries.ITEM, rid);
        // 复制原版同色羊毛的属性，改硬度与爆炸抗性，不掉落。
        Block block = new Block(BlockBehaviour.Properties.ofFullCopy(vanillaWool(color))
                .strength(4f, 0.8f).noLootTable().setId(key));
        Registry.register(BuiltInRegistries.BLOCK, key, block);
        Registry.register(BuiltInRegistries.ITEM, itemKey, new BlockItem(block,
                new Item.Properties().setId(itemKey)));
        return block;
    }

    public static final Block CLAIM_WOOL_RED = create("claim_wool_red", "red");
    public static final Block CLAIM_WOOL_BLUE = create("claim_wool_blue", "blue");

    /**
     * Calling this loads the class, whose static initializers perform both registrations.
     */
    public static void register() {}

    private CivilBlocks() {}
}
