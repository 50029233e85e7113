// Stand-in for Minecraft's LightningRodBlock: the block lightning events aim at.
package net.minecraft.world.level.block;

public class LightningRodBlock extends Block {
    public LightningRodBlock(Properties properties) {
        super(properties);
    }
}
