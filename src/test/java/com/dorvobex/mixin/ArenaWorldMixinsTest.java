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
import net.minecraft.world.level.portal.TeleportTransition;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 6: arena worlds made through MinecraftServerAccessor, their seed (ServerLevelSeedMixin), the end portal (EndPortalBlockMixin). */
class ArenaWorldMixinsTest {
    private static ServerTestSupport sts;

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        assertTrue(ArenaWorldManager.createArenaWorlds(sts.server));
    }

    @AfterAll
    static void stopServer() throws Exception {
        ArenaWorldManager.teardownArenaWorlds(sts.server);
        sts.close();
    }

    @Test
    void arenaLevelsReportTheArenaSeed() {
        ServerLevel arena = sts.server.getLevel(ArenaWorldManager.ARENA);
        assertNotNull(arena);
        assertEquals(ArenaWorldManager.currentSeed(), arena.getSeed());
        assertEquals(ArenaWorldManager.currentSeed(), sts.server.getLevel(ArenaWorldManager.ARENA_END).getSeed());
        assertTrue(sts.server.overworld().getSeed() != ArenaWorldManager.currentSeed());
    }

    @Test
    void theEndPortalLeadsFromTheArenaToTheArenaEnd() {
        ServerPlayer p = sts.placePlayer("Traveller");
        EndPortalBlock portal = (EndPortalBlock) Blocks.END_PORTAL;
        ServerLevel arena = sts.server.getLevel(ArenaWorldManager.ARENA);

        TeleportTransition fromArena = portal.getPortalDestination(arena, p, BlockPos.ZERO);
        assertEquals(ArenaWorldManager.ARENA_END, fromArena.newLevel().dimension());
        TeleportTransition fromOverworld = portal.getPortalDestination(sts.server.overworld(), p, BlockPos.ZERO);
        assertEquals(Level.END, fromOverworld.newLevel().dimension());
    }
}
