// Stand-in for Minecraft's BedBlock: a block a player sleeps in at night.
package net.minecraft.world.level.block;

public class BedBlock extends Block {
    public BedBlock(Properties properties) {
        super(properties);
    }
}
