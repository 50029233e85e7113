// Stand-in for Minecraft's BlockState: a block plus the values of its properties.
package net.minecraft.world.level.block.state;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.material.FluidState;

public final class BlockState {
    private final Block block;
    private final Map<Property<?>, Object> values;

    public BlockState(Block block, Map<Property<?>, Object> values) {
        this.block = block;
        this.values = Map.copyOf(values);
    }

    public Block getBlock() {
        return block;
    }

    public boolean is(Block other) {
        return block == other;
    }

    private BlockBehaviour.Properties props() {
        return block.properties();
    }

    public boolean isAir() {
        return props().air;
    }

    public boolean isSolid() {
        return props().solid;
    }

    public boolean liquid() {
        return props().liquid;
    }

    public FluidState getFluidState() {
        return props().liquid ? FluidState.FLOWING : FluidState.EMPTY;
    }

    /**
     * Level and pos are ignored; the game checks the block's shape, not a solid flag.
     */
    public boolean isSuffocating(Level level, BlockPos pos) {
        return props().solid;
    }

    public boolean isFaceSturdy(Level level, BlockPos pos, Direction face) {
        return props().solid;
    }

    public boolean canBeReplaced(BlockPlaceContext context) {
        return props().replaceable;
    }

    public boolean canBeReplaced() {
        return props().replaceable;
    }

    public NoteBlockInstrument instrument() {
        return props().instrument;
    }

    public <T> T getValue(Property<T> property) {
        if (!values.containsKey(property)) throw new IllegalArgumentException("No property " + property.getName() + " on " + block);
        return property.type().cast(values.get(property));
    }

    public <T, V extends T> BlockState setValue(Property<T> property, V value) {
        // Accepts any property, even one the block lacks, and builds a new state on each call; the
        // game throws for unknown properties and reuses shared state objects.
        Map<Property<?>, Object> copy = new HashMap<>(values);
        copy.put(property, value);
        return new BlockState(block, copy);
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof BlockState s && s.block == block && s.values.equals(values);
    }

    @Override
    public int hashCode() {
        return 31 * System.identityHashCode(block) + values.hashCode();
    }

    @Override
    public String toString() {
        return block + (values.isEmpty() ? "" : values.toString());
    }
}
