/*
 * Runs one civilization game from a lobby start on its own server: two players are placed on fixed
 * teams, the start is awaited, and then the zone grid, the two HQs, a wool claim and a purchase
 * from the merchant are checked. The manager singletons outlive the server, so the finally block
 * resets the civilization state, the phase and the play style even when an assertion fails.
 */
package com.dorvobex.civilization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.civilization.CivilizationManager.ZoneType;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.dimension.LobbyMode;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.Team;

import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.Test;

/** Job 15: a civilization game from the lobby start — zones, HQs, a wool claim and a merchant purchase. */
class CivilizationGameTest {

    @Test
    void civilizationGameFromLobbyStart() throws Exception {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        // Closing the server through try-with-resources happens before the finally block runs, so
        // the singletons are reset only after shutdown.
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            sts.tick(5);
            assertTrue(LobbyMode.isActive());
            ServerPlayer red = sts.placePlayer("CivRed");
            ServerPlayer blue = sts.placePlayer("CivBlue");
            gsm.setGameMode(GameStateManager.GameMode.TEAMS);
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.resetPlayerTeams();
            gsm.setPlayerTeam(red.getUUID(), Team.RED);
            gsm.setPlayerTeam(blue.getUUID(), Team.BLUE);

            LobbyManager.getInstance().startGame(sts.server);
            // The lobby start is not immediate, so this polls for up to 400 ticks until the phase
            // reaches PLAYING.
            for (int i = 0; i < 400 && gsm.getCurrentPhase() != GamePhase.PLAYING; i++) sts.tick(1);
            assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
            ServerLevel arena = ArenaWorldManager.getArenaOverworld(sts.server);
            assertSame(arena, red.level());

            // Zones and HQs
            assertEquals(225, cv.zoneCount());
            ChunkPos center = ChunkPos.containing(gsm.getPlayingSpawn());
            // The HQs sit six chunks from the spawn chunk along both axes: with a spawn chunk of
            // (10, 10), red is at (4, 4) and blue at (16, 16).
            ChunkPos redHq = new ChunkPos(center.x() - 6, center.z() - 6);
            ChunkPos blueHq = new ChunkPos(center.x() + 6, center.z() + 6);
            assertEquals(ZoneType.HQ, cv.zoneAt(redHq).type);
            assertEquals(Team.RED, cv.zoneAt(redHq).owner);
            assertEquals(Team.BLUE, cv.zoneAt(blueHq).owner);
            assertEquals(24, cv.beaconProtectedCount());
            Block redWool = CivilizationManager.woolBlock(Team.RED);
            // Red starts with eight wool in its inventory, and the count covers every inventory
            // slot.
            assertEquals(8, count(red, redWool.asItem()));

            // Wool claim: vanilla places the wool, the queued check registers it, 15 s later the chunk is red.
            ChunkPos target = new ChunkPos(redHq.x() + 2, redHq.z());
            int x = target.getMinBlockX() + 4, z = target.getMinBlockZ() + 4;
            // The heightmap gives the first free block above the surface, so the wool lands on top
            // of the terrain rather than inside it.
            BlockPos pos = new BlockPos(x, arena.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            arena.setBlock(pos, redWool.defaultBlockState(), 3);
            // setBlock goes around the placement event, so the check is queued here by hand, with
            // both the placed position and the block beneath it.
            cv.queueWoolCheck(red, pos, pos.below(), false, redWool);
            sts.tick(2);
            assertTrue(cv.isPendingClaim(target));
            // The claim still counts as pending after 2 ticks and only changes hands after 300
            // more; at 20 ticks a second, that is the 15 s given above.
            sts.tick(300);
            assertEquals(Team.RED, cv.zoneAt(target).owner);

            // Merchant: right-click the villager, click the wool slot in its window.
            gsm.setScore(red.getUUID(), 100);
            // The Fabric use-entity callback is invoked directly with a null hit result, just as a
            // right-click on red's merchant would trigger it.
            UseEntityCallback.EVENT.invoker().interact(red, arena, InteractionHand.MAIN_HAND, cv.merchantEntity(Team.RED), null);
            // A left pickup click on slot 0 of the window that just opened, which the comment
            // above names as the wool slot.
            red.containerMenu.clicked(0, 0, ContainerInput.PICKUP, red);
            assertEquals(20, gsm.getScore(red.getUUID()));
            assertEquals(9, count(red, redWool.asItem()));
            assertEquals(84, cv.woolCostForTest(Team.RED));
        } finally {
            cv.reset();
            gsm.setCurrentPhase(GamePhase.LOBBY);
            gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
        }
    }

    /**
     * Adds up the stack sizes of every inventory slot holding the item, so several partial stacks
     * count together.
     */
    static int count(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(item)) n += p.getInventory().getItem(i).getCount();
        }
        return n;
    }
}
