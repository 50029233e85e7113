// Stand-in for Minecraft's BlockItem: an item that places a block.
package net.minecraft.world.item;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.level.block.Block;

public class BlockItem extends Item {
    private final Block block;

    public BlockItem(Block block, Properties properties) {
        super(properties);
        this.block = block;
    }

    /** The block; a vanilla block item made before its block finds it by its own id. */
    public Block getBlock() {
        return block != null ? block : BuiltInRegistries.BLOCK.getValue(BuiltInRegistries.ITEM.getKey(this));
    }

    @Override
    public String getDescriptionId() {
        return BuiltInRegistries.ITEM.getKey(this).toLanguageKey("block");
    }
}
