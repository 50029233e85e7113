/*
 * Runs a test server with two red players and one blue player in a team civilization game on a
 * fresh random arena, and checks CivilizationManager's rules through its public and test-only
 * methods: claim adjacency and guardians, the mining glow, merchant wool prices, the recycle box,
 * golem targeting and zone production. The server, players and arena are set up once for the
 * class. freshSetup calls setup again before each test and clears scores and inventories, so each
 * test starts from setup's state. The private helpers find an unowned zone of a type, place and
 * register facility blocks, and total an item in a container.
 */
package com.dorvobex.civilization;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.civilization.CivilizationManager.Zone;
import com.dorvobex.civilization.CivilizationManager.ZoneType;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.Team;
import com.dorvobex.mixin.ServerPlayerGameModeAccessor;

import java.lang.reflect.Field;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.levelgen.Heightmap;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/** The rules the civilization game rests on: claim adjacency, wool price, recycle split, golems and the recycle piglin, production prerequisites. */
class CivilizationRulesTest {
    /**
     * Static because the server and its players are made once in startServer and shared by every
     * test.
     */
    private static ServerTestSupport sts;
    private static ServerPlayer red1, red2, blue1;
    private static ServerLevel arena;
    private final GameStateManager gsm = GameStateManager.getInstance();
    private final CivilizationManager cv = CivilizationManager.getInstance();
    /**
     * Recomputed before each test from the playing spawn; redHq is six chunks west and north of
     * the centre, e.g. a centre of (10,4) gives redHq (4,-2).
     */
    private ChunkPos center, redHq;

    @BeforeAll
    static void startServer() throws Exception {
        sts = ServerTestSupport.start();
        sts.tick(5);
        GameStateManager gsm = GameStateManager.getInstance();
        red1 = sts.placePlayer("RuleRed1");
        red2 = sts.placePlayer("RuleRed2");
        blue1 = sts.placePlayer("RuleBlue1");
        gsm.setGameMode(GameStateManager.GameMode.TEAMS);
        gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
        // Clears earlier team assignments before the three below are made.
        gsm.resetPlayerTeams();
        gsm.setPlayerTeam(red1.getUUID(), Team.RED);
        gsm.setPlayerTeam(red2.getUUID(), Team.RED);
        gsm.setPlayerTeam(blue1.getUUID(), Team.BLUE);
        // The arena worlds are created before the new random world is set up; a false return from
        // either step fails the class setup.
        assertTrue(ArenaWorldManager.createArenaWorlds(sts.server));
        assertTrue(gsm.setupNewRandomWorld(sts.server));
        arena = ArenaWorldManager.getArenaOverworld(sts.server);
        // PLAYING is set last, once teams and the arena are ready.
        gsm.setCurrentPhase(GamePhase.PLAYING);
    }

    @AfterAll
    static void stopServer() throws Exception {
        // The managers are singletons that outlive this server, so they are put back to lobby and
        // normal play before it closes.
        CivilizationManager.getInstance().reset();
        GameStateManager.getInstance().setCurrentPhase(GamePhase.LOBBY);
        GameStateManager.getInstance().setPlayStyle(GameStateManager.PlayStyle.NORMAL);
        sts.close();
    }

    @BeforeEach
    void freshSetup() {
        // Running setup before every test rebuilds the civilization state, so each test starts
        // from setup's claims, wool and prices.
        cv.setup(sts.server);
        center = ChunkPos.containing(gsm.getPlayingSpawn());
        redHq = new ChunkPos(center.x() - 6, center.z() - 6);
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
            gsm.setScore(p.getUUID(), 0);
            p.getInventory().clearContent();
        }
    }

    @Test
    void claimsNeedASideNeighbourAndNoLiveGuardian() throws Exception {
        // Two chunks east of the HQ is claimable next to red land, three east is not.
        assertTrue(cv.canClaim(Team.RED, new ChunkPos(redHq.x() + 2, redHq.z())));
        assertFalse(cv.canClaim(Team.RED, new ChunkPos(redHq.x() + 3, redHq.z())));
        assertFalse(cv.canClaim(Team.RED, new ChunkPos(redHq.x() + 2, redHq.z() + 2)), "corner contact is not adjacency");
        // Adjacency counts only a team's own land: blue may not claim the same chunk.
        assertFalse(cv.canClaim(Team.BLUE, new ChunkPos(redHq.x() + 2, redHq.z())));

        // Layout cell (2,12) is a diamond zone with its guardians.
        ChunkPos diamond = new ChunkPos(center.x() - 5, center.z() + 5);
        assertEquals(ZoneType.DIAMOND, cv.zoneAt(diamond).type);
        // A non-null result is a refusal text; while guardians live, it names them.
        assertTrue(cv.validateWoolPlace(red1, diamond).contains("守护"));
        for (UUID id : cv.guardiansForTest(diamond)) arena.getEntity(id).discard();
        // Runs the manager's mob pass after the discards and before the next validation.
        cv.containMobsForTest(arena);
        String after = cv.validateWoolPlace(red1, diamond);
        // Without guardians the placement is still refused, now because no red land touches it.
        assertNotNull(after, "still not adjacent to red land");
        assertFalse(after.contains("守护"));

        // Breaking a neighbour's wool frees the chunk and cuts the chain behind it.
        ChunkPos east = new ChunkPos(redHq.x() + 1, redHq.z());
        assertTrue(cv.chunkHasWool(east));
        // While an enemy mines it, the wool glows: the glowing display shows that very block.
        BlockPos wool = cv.zoneAt(east).woolPos;
        // Fakes blue1 mining the wool by setting its game mode's destroy position and flag through
        // the mixin accessor; one tick lets the manager see it, then the flag is cleared.
        ServerPlayerGameModeAccessor mining = (ServerPlayerGameModeAccessor) blue1.gameMode;
        mining.sc$setDestroyPos(wool);
        mining.sc$setDestroying(true);
        sts.tick(1);
        mining.sc$setDestroying(false);
        // BlockDisplay offers no public getter for its shown block, so the private blockState
        // field is read by reflection.
        Field shown = Display.BlockDisplay.class.getDeclaredField("blockState");
        shown.setAccessible(true);
        assertEquals(arena.getBlockState(wool), shown.get(arena.getEntity(cv.woolGlowIdForTest(wool))));
        // Breaking east's wool clears its owner and its wool, and the chunk two east loses its
        // link to red land, so it can no longer be claimed.
        cv.onWoolBroken(sts.server, arena, east);
        assertNull(cv.zoneAt(east).owner);
        assertFalse(cv.chunkHasWool(east));
        assertFalse(cv.canClaim(Team.RED, new ChunkPos(redHq.x() + 2, redHq.z())));
    }

    @Test
    void woolPriceRisesByFourUpToTheCapPerTeam() {
        Item wool = CivilizationManager.woolBlock(Team.RED).asItem();
        gsm.setScore(red1.getUUID(), 10);
        // With 10 points the first wool at 80 is refused: the call still returns true, and neither
        // the score nor the inventory changes.
        assertTrue(cv.buyFromMerchant(red1, Team.RED, 0), "a refused click is still consumed");
        assertEquals(10, gsm.getScore(red1.getUUID()));
        assertEquals(0, CivilizationGameTest.count(red1, wool));

        gsm.setScore(red1.getUUID(), 100000);
        int spent = 0, bought = 0;
        // Buys once at each price from 80 to 320 in steps of 4: 61 buys costing 61 × 200 = 12200
        // points.
        for (int expect = 80; expect <= 320; expect += 4, bought++) {
            assertEquals(expect, cv.woolCostForTest(Team.RED));
            cv.buyFromMerchant(red1, Team.RED, 0);
            spent += expect;
        }
        // One more buy stays at the cap of 320, so 62 wool are bought for 12520 points, leaving
        // 87480.
        cv.buyFromMerchant(red1, Team.RED, 0);
        spent += 320;
        bought++;
        assertEquals(320, cv.woolCostForTest(Team.RED));
        assertEquals(100000 - spent, gsm.getScore(red1.getUUID()));
        assertEquals(bought, CivilizationGameTest.count(red1, wool));
        assertEquals(80, cv.woolCostForTest(Team.BLUE), "each team has its own price");
    }

    @Test
    void recycledItemsScoreForTheOpenerOrSplitAcrossTheTeam() {
        // The box reacts as items are set, with no tick: the logs are priced and removed at once.
        SimpleContainer box = cv.recycleBoxForTest(Team.RED);
        box.setItem(0, new ItemStack(Items.OAK_LOG, 5));
        // With no opener, the 5 points are split between the 2 red players, 5 / 2 = 2 each, and
        // the remainder is not handed out.
        assertEquals(2, gsm.getScore(red1.getUUID()), "5 points over 2 members, integer division");
        assertEquals(2, gsm.getScore(red2.getUUID()));
        assertTrue(box.isEmpty());

        // With an opener set, red1 gets the whole price: 2 + 7 for the cobblestone makes 9, while
        // red2 keeps 2.
        cv.setRecycleOpenerForTest(Team.RED, red1.getUUID());
        box.addItem(new ItemStack(Items.COBBLESTONE, 7));
        box.addItem(new ItemStack(Items.DIRT, 3));
        assertEquals(9, gsm.getScore(red1.getUUID()));
        assertEquals(2, gsm.getScore(red2.getUUID()));
        assertEquals(0, gsm.getScore(blue1.getUUID()));
        assertEquals(3, countIn(box, Items.DIRT), "unpriced items stay in the box");
    }

    @Test
    void ironGolemsLeaveTheRecyclePiglinAlone() {
        // The golem is never added to the level, so setTarget alone shows the refusal; the
        // villager shows that the same call accepts an ordinary target.
        IronGolem golem = new IronGolem(EntityTypes.IRON_GOLEM, arena);
        golem.setTarget((LivingEntity) arena.getEntity(cv.recyclePiglinIdsForTest().get(0)));
        assertNull(golem.getTarget());
        Villager villager = new Villager(EntityTypes.VILLAGER, arena);
        golem.setTarget(villager);
        assertEquals(villager, golem.getTarget());
    }

    @Test
    void productionWaitsForItsPrerequisiteBlocks() {
        // A red stone zone with only a chest yields nothing; once a spruce wood block is
        // registered, one production run puts 8 cobblestone in the chest.
        ChunkPos stone = findZone(ZoneType.STONE);
        Zone zone = cv.zoneAt(stone);
        zone.owner = Team.RED;
        BlockPos chest = place(stone, 0, Blocks.CHEST);
        cv.produceZoneForTest(arena, stone);
        assertEquals(0, countIn((Container) arena.getBlockEntity(chest), Items.COBBLESTONE));
        BlockPos wood = place(stone, 3, Blocks.SPRUCE_WOOD);
        cv.registerFacility(wood);
        cv.produceZoneForTest(arena, stone);
        assertEquals(8, countIn((Container) arena.getBlockEntity(chest), Items.COBBLESTONE), "any *_wood stands in for oak_wood");

        // Lapis wants a furnace at Y <= 0 next to its ender chest.
        ChunkPos lapis = findZone(ZoneType.LAPIS);
        cv.zoneAt(lapis).owner = Team.RED;
        BlockPos lapisChest = place(lapis, 0, Blocks.CHEST);
        cv.registerFacility(place(lapis, 2, Blocks.ENDER_CHEST));
        // This furnace stands on the surface at Y 64, above the limit, so lapis production still
        // yields nothing.
        BlockPos high = new BlockPos(lapis.getMinBlockX() + 5, 64, lapis.getMinBlockZ() + 1);
        arena.setBlock(high, Blocks.FURNACE.defaultBlockState(), 3);
        cv.registerFacility(high);
        cv.produceZoneForTest(arena, lapis);
        assertEquals(0, countIn((Container) arena.getBlockEntity(lapisChest), Items.LAPIS_LAZULI));
        // A furnace at Y -10 is within the limit of Y <= 0, which completes the prerequisites, and
        // one run gives 8 lapis.
        BlockPos deep = new BlockPos(lapis.getMinBlockX() + 1, -10, lapis.getMinBlockZ() + 1);
        arena.setBlock(deep, Blocks.FURNACE.defaultBlockState(), 3);
        cv.registerFacility(deep);
        cv.produceZoneForTest(arena, lapis);
        assertEquals(8, countIn((Container) arena.getBlockEntity(lapisChest), Items.LAPIS_LAZULI));
    }

    /**
     * Scans the 15 by 15 chunks from -7 to 7 around the centre, outer loop over x, and returns the
     * first unowned zone of the type; the AssertionError fails the test if there is none.
     */
    private ChunkPos findZone(ZoneType type) {
        for (int dx = -7; dx <= 7; dx++) {
            for (int dz = -7; dz <= 7; dz++) {
                ChunkPos c = new ChunkPos(center.x() + dx, center.z() + dz);
                if (cv.zoneAt(c).type == type && cv.zoneAt(c).owner == null) return c;
            }
        }
        throw new AssertionError("no free " + type + " zone");
    }

    /** Places a block on the surface of the chunk, {@code dx} blocks off its corner, and registers it as a facility. */
    private BlockPos place(ChunkPos chunk, int dx, Block block) {
        // The +1 keeps the block one block inside the chunk's north-west corner, and dx moves it
        // east, so any dx up to 14 stays in the chunk.
        int x = chunk.getMinBlockX() + 1 + dx, z = chunk.getMinBlockZ() + 1;
        // The heightmap gives the Y just above the highest motion-blocking block that is not
        // leaves, so the new block sits on the terrain.
        BlockPos pos = new BlockPos(x, arena.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        // Flag 3 updates the neighbours and sends the change to clients.
        arena.setBlock(pos, block.defaultBlockState(), 3);
        cv.registerFacility(pos);
        return pos;
    }

    private static int countIn(Container c, Item item) {
        int n = 0;
        // Adds up the count of every slot holding the item, so an item spread over several stacks
        // is counted in full.
        for (int i = 0; i < c.getContainerSize(); i++) if (c.getItem(i).is(item)) n += c.getItem(i).getCount();
        return n;
    }
}
