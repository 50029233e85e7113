// Stand-in for Minecraft's WeatheringCopperBlocks: one copper block in its four oxidation stages, plain and waxed.
package net.minecraft.world.level.block;

import java.util.List;

public record WeatheringCopperBlocks(Block unaffected, Block exposed, Block weathered, Block oxidized,
                                     Block waxed, Block waxedExposed, Block waxedWeathered, Block waxedOxidized) {
    public List<Block> asList() {
        return List.of(unaffected, exposed, weathered, oxidized, waxed, waxedExposed, waxedWeathered, waxedOxidized);
    }
}
