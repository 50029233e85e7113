// Stand-in for Minecraft's NoteBlock: a block whose state names its instrument.
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public class NoteBlock extends Block {
    public static final EnumProperty<NoteBlockInstrument> INSTRUMENT = EnumProperty.create("instrument", NoteBlockInstrument.class);

    public NoteBlock(Properties properties) {
        super(properties);
        // The game's default state also holds note and powered.
        registerDefaultState(defaultBlockState().setValue(INSTRUMENT, NoteBlockInstrument.HARP));
    }
}
