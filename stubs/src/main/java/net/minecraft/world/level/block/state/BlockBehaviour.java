// Stand-in for Minecraft's BlockBehaviour: what a block is made of (its Properties).
package net.minecraft.world.level.block.state;

import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.NoteBlockInstrument;

public abstract class BlockBehaviour {
    protected final Properties properties;

    protected BlockBehaviour(Properties properties) {
        this.properties = properties;
    }

    public Properties properties() {
        return properties;
    }

    public static class Properties {
        ResourceKey<Block> id;
        boolean air;
        boolean solid = true;
        boolean liquid;
        boolean replaceable;
        boolean lootTable = true;
        float destroyTime;
        float explosionResistance;
        NoteBlockInstrument instrument = NoteBlockInstrument.HARP;

        public static Properties of() {
            return new Properties();
        }

        /** Everything of the block's properties except its id. */
        public static Properties ofFullCopy(BlockBehaviour block) {
            Properties p = new Properties();
            Properties o = block.properties;
            p.air = o.air;
            p.solid = o.solid;
            p.liquid = o.liquid;
            p.replaceable = o.replaceable;
            p.lootTable = o.lootTable;
            p.destroyTime = o.destroyTime;
            p.explosionResistance = o.explosionResistance;
            p.instrument = o.instrument;
            return p;
        }

        public ResourceKey<Block> id() {
            return id;
        }

        public Properties setId(ResourceKey<Block> id) {
            this.id = id;
            return this;
        }

        public Properties strength(float destroyTime, float explosionResistance) {
            this.destroyTime = destroyTime;
            // Stored as given, while the game floors explosion resistance at 0.
            this.explosionResistance = explosionResistance;
            return this;
        }

        public Properties noLootTable() {
            lootTable = false;
            return this;
        }

        public Properties air() {
            // The game's air() sets only the air flag; here it also clears solid and makes the
            // block replaceable.
            air = true;
            solid = false;
            replaceable = true;
            return this;
        }

        public Properties noCollision() {
            solid = false;
            return this;
        }

        public Properties liquid() {
            // Likewise, the game's liquid() sets only its own flag.
            liquid = true;
            solid = false;
            replaceable = true;
            return this;
        }

        public Properties instrument(NoteBlockInstrument instrument) {
            this.instrument = instrument;
            return this;
        }
    }
}
