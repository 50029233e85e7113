// Stand-in for Minecraft's Blocks: the vanilla blocks, each registered under minecraft:<lower-case name>.
package net.minecraft.world.level.block;

import java.util.function.Function;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.state.BlockBehaviour.Properties;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public final class Blocks {
    /**
     * Air keeps its loot table flag here, while the game builds air with noLootTable.
     */
    public static final Block AIR = register("air", Properties.of().air());
    /**
     * No block here calls strength, so every destroy time and explosion resistance is 0; the game
     * gives stone, for one, 1.5 and 6.
     */
    public static final Block STONE = register("stone", stone());
    public static final Block COBBLESTONE = register("cobblestone", stone());
    /**
     * Bedrock gets destroy time 0 here, while the game sets -1, which makes it unbreakable.
     */
    public static final Block BEDROCK = register("bedrock", stone());
    public static final Block DIRT = register("dirt", Properties.of());
    public static final Block GRASS_BLOCK = register("grass_block", Properties.of());
    public static final Block SNOW_BLOCK = register("snow_block", Properties.of());
    public static final Block SAND = register("sand", Properties.of().instrument(NoteBlockInstrument.SNARE));
    public static final Block SANDSTONE = register("sandstone", stone());
    public static final Block NETHERRACK = register("netherrack", stone());
    public static final Block END_STONE = register("end_stone", stone());
    public static final Block OBSIDIAN = register("obsidian", stone());
    /**
     * Water and lava are plain Blocks here, not the game's liquid block class.
     */
    public static final Block WATER = register("water", Properties.of().liquid());
    public static final Block LAVA = register("lava", Properties.of().liquid());
    public static final Block GLASS = register("glass", Properties.of().instrument(NoteBlockInstrument.HAT));
    public static final Block RED_STAINED_GLASS = register("red_stained_glass", Properties.of().instrument(NoteBlockInstrument.HAT));
    public static final Block BLUE_STAINED_GLASS = register("blue_stained_glass", Properties.of().instrument(NoteBlockInstrument.HAT));
    public static final Block OAK_LOG = register("oak_log", wood());
    public static final Block OAK_WOOD = register("oak_wood", wood());
    public static final Block SPRUCE_WOOD = register("spruce_wood", wood());
    public static final Block OAK_PLANKS = register("oak_planks", wood());
    public static final Block BIRCH_PLANKS = register("birch_planks", wood());
    public static final Block CRAFTING_TABLE = register("crafting_table", wood());
    public static final Block RED_WOOL = register("red_wool", Properties.of().instrument(NoteBlockInstrument.GUITAR));
    public static final Block BLUE_WOOL = register("blue_wool", Properties.of().instrument(NoteBlockInstrument.GUITAR));
    public static final Block RED_CARPET = register("red_carpet", Properties.of().noCollision());
    public static final Block BLUE_CARPET = register("blue_carpet", Properties.of().noCollision());
    public static final Block POTTED_AZALEA = register("potted_azalea", Properties.of().noCollision());
    public static final Block OCHRE_FROGLIGHT = register("ochre_froglight", Properties.of());
    public static final Block QUARTZ_BLOCK = register("quartz_block", stone());
    public static final Block COAL_ORE = register("coal_ore", stone());
    public static final Block IRON_ORE = register("iron_ore", stone());
    public static final Block DEEPSLATE_IRON_ORE = register("deepslate_iron_ore", stone());
    public static final Block COPPER_ORE = register("copper_ore", stone());
    public static final Block GOLD_ORE = register("gold_ore", stone());
    public static final Block REDSTONE_ORE = register("redstone_ore", stone());
    public static final Block LAPIS_ORE = register("lapis_ore", stone());
    public static final Block DIAMOND_ORE = register("diamond_ore", stone());
    public static final Block EMERALD_ORE = register("emerald_ore", stone());
    public static final Block COAL_BLOCK = register("coal_block", stone());
    public static final Block IRON_BLOCK = register("iron_block", Properties.of().instrument(NoteBlockInstrument.IRON_XYLOPHONE));
    public static final Block GOLD_BLOCK = register("gold_block", Properties.of().instrument(NoteBlockInstrument.BELL));
    public static final Block DIAMOND_BLOCK = register("diamond_block", Properties.of());
    public static final WeatheringCopperBlocks COPPER_BLOCK = copperFamily("copper_block", "%s_copper", "waxed_copper_block", Block::new);
    /**
     * Chests and barrels get a bare 27-slot container as their block entity, not the game's chest
     * and barrel block entities.
     */
    public static final Block CHEST = register("chest", ChestBlock::new, wood());
    public static final Block TRAPPED_CHEST = register("trapped_chest", ChestBlock::new, wood());
    public static final Block BARREL = register("barrel", BarrelBlock::new, wood());
    public static final WeatheringCopperBlocks COPPER_CHEST = copperFamily("copper_chest", "%s_copper_chest", "waxed_copper_chest", ChestBlock::new);
    /**
     * A plain Block with no block entity here; the game's ender chest is its own block class with
     * a block entity.
     */
    public static final Block ENDER_CHEST = register("ender_chest", stone());
    /**
     * The furnaces, beacon, enchanting table and brewing stand are plain Blocks without block
     * entities here, while the game gives each one.
     */
    public static final Block FURNACE = register("furnace", stone());
    public static final Block BLAST_FURNACE = register("blast_furnace", stone());
    public static final Block SMOKER = register("smoker", stone());
    public static final Block BEACON = register("beacon", Properties.of());
    public static final Block ENCHANTING_TABLE = register("enchanting_table", stone());
    public static final Block ANVIL = register("anvil", Properties.of());
    public static final Block BREWING_STAND = register("brewing_stand", Properties.of());
    public static final Block RESPAWN_ANCHOR = register("respawn_anchor", stone());
    public static final Block NOTE_BLOCK = register("note_block", NoteBlock::new, wood());
    public static final Block LIGHTNING_ROD = register("lightning_rod", LightningRodBlock::new, Properties.of().noCollision());
    public static final Block END_PORTAL = register("end_portal", EndPortalBlock::new, Properties.of().noCollision());
    public static final Block NETHER_PORTAL = register("nether_portal", NetherPortalBlock::new, Properties.of().noCollision());
    public static final Block RED_BED = register("red_bed", BedBlock::new, wood());
    public static final Block PURPLE_BED = register("purple_bed", BedBlock::new, wood());
    public static final Block WITHER_SKELETON_SKULL = register("wither_skeleton_skull", Properties.of().noCollision());

    private Blocks() {
    }

    private static Properties stone() {
        return Properties.of().instrument(NoteBlockInstrument.BASEDRUM);
    }

    private static Properties wood() {
        return Properties.of().instrument(NoteBlockInstrument.BASS);
    }

    /** The eight blocks of a copper family: unaffected, exposed, weathered, oxidized, then each waxed. */
    private static WeatheringCopperBlocks copperFamily(String unaffected, String aged, String waxed,
                                                       Function<Properties, Block> factory) {
        String[] stages = {"exposed", "weathered", "oxidized"};
        NoteBlockInstrument[] sounds = {NoteBlockInstrument.TRUMPET_EXPOSED, NoteBlockInstrument.TRUMPET_WEATHERED,
                NoteBlockInstrument.TRUMPET_OXIDIZED};
        Block[] b = new Block[8];
        b[0] = register(unaffected, factory, Properties.of().instrument(NoteBlockInstrument.TRUMPET));
        b[4] = register(waxed, factory, Properties.of().instrument(NoteBlockInstrument.TRUMPET));
        for (int i = 0; i < 3; i++) {
            b[1 + i] = register(aged.formatted(stages[i]), factory, Properties.of().instrument(sounds[i]));
            b[5 + i] = register("waxed_" + aged.formatted(stages[i]), factory, Properties.of().instrument(sounds[i]));
        }
        return new WeatheringCopperBlocks(b[0], b[1], b[2], b[3], b[4], b[5], b[6], b[7]);
    }

    private static Block register(String name, Properties properties) {
        return register(name, Block::new, properties);
    }

    private static Block register(String name, Function<Properties, Block> factory, Properties properties) {
        ResourceKey<Block> key = ResourceKey.create(Registries.BLOCK, Identifier.withDefaultNamespace(name));
        return Registry.register(BuiltInRegistries.BLOCK, key, factory.apply(properties.setId(key)));
    }
}
