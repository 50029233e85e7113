/*
 * Starts one server for the whole class, builds the arena worlds once in @BeforeAll and tears them
 * down in @AfterAll, so all three tests share both. The tests read each arena level's seed and ask
 * the vanilla end and nether portal blocks for a TeleportTransition without moving through the
 * portals, then compare the destination dimension and position. The overworld is checked alongside
 * each case to show that outside the arena the portals keep their usual targets.
 */
package com.dorvobex.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.dimension.ArenaWorldManager;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EndPortalBlock;
import net.minecraft.world.level.block.NetherPortalBlock;
import net.minecraft.world.level.portal.TeleportTransition;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 6: arena worlds made through MinecraftServerAccessor, their seed (ServerLevelSeedMixin), the end portal (EndPortalBlockMixin), the nether portal (NetherPortalBlockMixin). */
class ArenaWorldMixinsTest {
    private static ServerTestSupport sts;

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        // createArenaWorlds reports success as a boolean; a false here fails setup, so no test
        // runs against levels that were never made.
        assertTrue(ArenaWorldManager.createArenaWorlds(sts.server));
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The arena worlds are torn down while the server is still open; closing the server comes
        // last.
        ArenaWorldManager.teardownArenaWorlds(sts.server);
        sts.close();
    }

    @Test
    void arenaLevelsReportTheArenaSeed() {
        ServerLevel arena = sts.server.getLevel(ArenaWorldManager.ARENA);
        assertNotNull(arena);
        assertEquals(ArenaWorldManager.currentSeed(), arena.getSeed());
        assertEquals(ArenaWorldManager.currentSeed(), sts.server.getLevel(ArenaWorldManager.ARENA_END).getSeed());
        // The overworld keeps its own seed, so the arena seed is shown to be separate from the
        // world seed.
        assertTrue(sts.server.overworld().getSeed() != ArenaWorldManager.currentSeed());
    }

    @Test
    void theEndPortalLeadsFromTheArenaToTheArenaEnd() {
        ServerPlayer p = sts.placePlayer("Traveller");
        EndPortalBlock portal = (EndPortalBlock) Blocks.END_PORTAL;
        ServerLevel arena = sts.server.getLevel(ArenaWorldManager.ARENA);

        // getPortalDestination only computes the transition; BlockPos.ZERO is enough because only
        // the target level is checked.
        TeleportTransition fromArena = portal.getPortalDestination(arena, p, BlockPos.ZERO);
        assertEquals(ArenaWorldManager.ARENA_END, fromArena.newLevel().dimension());
        TeleportTransition fromOverworld = portal.getPortalDestination(sts.server.overworld(), p, BlockPos.ZERO);
        assertEquals(Level.END, fromOverworld.newLevel().dimension());
    }

    @Test
    void theNetherPortalLeadsFromTheArenaToTheArenaNetherAndBack() {
        ServerPlayer p = sts.placePlayer("Portaller");
        NetherPortalBlock portal = (NetherPortalBlock) Blocks.NETHER_PORTAL;
        ServerLevel arena = sts.server.getLevel(ArenaWorldManager.ARENA);
        // The player stands at x 80, z -160 in the arena, with no relative flags; the nether
        // destination is computed from this position.
        p.teleportTo(arena, 80, 70, -160, java.util.Set.of(), 0, 0, true);

        TeleportTransition toNether = portal.getPortalDestination(arena, p, p.blockPosition());
        assertEquals(ArenaWorldManager.ARENA_NETHER, toNether.newLevel().dimension());
        // Subtracting 0.5 removes the block-centre offset: 80 / 8 = 10 and -160 / 8 = -20, the
        // usual eight-to-one nether scale.
        assertEquals(10, toNether.position().x - 0.5);
        assertEquals(-20, toNether.position().z - 0.5);
        p.teleportTo(toNether.newLevel(), toNether.position().x, toNether.position().y, toNether.position().z, java.util.Set.of(), 0, 0, true);
        TeleportTransition back = portal.getPortalDestination(toNether.newLevel(), p, p.blockPosition());
        assertEquals(ArenaWorldManager.ARENA, back.newLevel().dimension());
        // On the way back, 10.5 * 8 gives 84, and the transition again adds the 0.5 block-centre
        // offset.
        assertEquals(84, back.position().x - 0.5, "the player stood at x 10.5 in the nether");
        // From the overworld the nether portal still leads to the vanilla nether.
        assertEquals(Level.NETHER, portal.getPortalDestination(sts.server.overworld(), p, BlockPos.ZERO).newLevel().dimension());
    }
}
