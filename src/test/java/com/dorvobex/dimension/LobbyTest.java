/*
 * Starts servers in temporary run folders through ServerTestSupport and checks the lobby from
 * outside: where a joining player lands, what the per-tick upkeep restores or hands back, and
 * which map files end up under world/dimensions/survival-contract/lobby. Config files are written
 * before start because the assertions expect them to be read while the server starts, and the
 * static spawn fields that reading sets are put back after each test. Item entities are counted in
 * a fixed box and the challenge book is found by scanning the inventory, so each check reads game
 * state as a player would see it.
 */
package com.dorvobex.dimension;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.MainEventListener;
import com.dorvobex.ServerTestSupport;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Set;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.GameType;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 3: the lobby dimension, its map overrides, the lobby-config.json spawn and the lobby upkeep. */
class LobbyTest {

    /**
     * The config read at start and the fallback test both write these static fields, and statics
     * outlive each server, so without this a later test would start from a spawn it never
     * configured.
     */
    @AfterEach
    void defaultSpawn() {
        LobbyConfig.spawn = LobbyConfig.DEFAULT_SPAWN;
        LobbyManager.LOBBY_SPAWN = LobbyConfig.DEFAULT_SPAWN;
    }

    @Test
    void joiningPlayerIsKeptInTheLobbyWithTheBook() throws Exception {
        Path run = Files.createTempDirectory("sc-lobby");
        Path cfg = run.resolve("config/survival-contract/lobby-config.json");
        Files.createDirectories(cfg.getParent());
        // The spawn block (20, -60, 30) is expected to come back as the position (20.5, -59.5,
        // 30.5): half a block is added on every axis.
        Files.writeString(cfg, "{\"spawnX\": 20, \"spawnY\": -60, \"spawnZ\": 30}");
        try (ServerTestSupport sts = ServerTestSupport.start(run, true)) {
            ServerLevel lobby = sts.server.getLevel(LobbyDimensionSetup.LOBBY_LEVEL_KEY);
            assertEquals("survival-contract:lobby", lobby.dimension().identifier().toString());
            ServerPlayer p = sts.placePlayer("Newcomer");
            // Two ticks give the join handling time to move the player before the level and
            // position are compared.
            sts.tick(2);

            // Sent to the configured spawn of the lobby dimension, in adventure mode, with the book and the buffs.
            assertSame(lobby, p.level());
            assertEquals(20.5, p.getX(), 1e-6);
            assertEquals(-59.5, p.getY(), 1e-6);
            assertEquals(30.5, p.getZ(), 1e-6);
            assertEquals(GameType.ADVENTURE, p.gameMode.getGameModeForPlayer());
            int slot = bookSlot(p);
            assertTrue(slot >= 0);
            assertTrue(p.hasEffect(MobEffects.REGENERATION) && p.hasEffect(MobEffects.NIGHT_VISION));
            // Dropping food to 5 and ticking once checks that the upkeep refills hunger while the
            // player stays, not only on join.
            p.getFoodData().setFoodLevel(5);
            sts.tick(1);
            assertTrue(p.getFoodData().getFoodLevel() > 5);

            // Falling below y -64 returns to the spawn.
            p.teleportTo(lobby, 5.5, -70, 5.5, Set.of(), 0f, 0f, false);
            // One tick after reaching y -70 the player must be back at the configured spawn, not
            // at the point of the fall.
            sts.tick(1);
            assertEquals(-59.5, p.getY(), 1e-6);
            assertEquals(20.5, p.getX(), 1e-6);

            // A thrown book comes back to its thrower.
            ItemStack book = p.getInventory().getItem(slot).copy();
            p.getInventory().setItem(slot, ItemStack.EMPTY);
            // The slot is emptied first so the dropped copy is the only book; bookSlot must read
            // -1 right after the drop and a real slot again within ten ticks, with no item entity
            // left in the lobby.
            p.drop(book, true);
            assertEquals(-1, bookSlot(p));
            sts.tick(10);
            assertTrue(bookSlot(p) >= 0);
            assertTrue(items(lobby).isEmpty());
        }
    }

    @Test
    void upkeepLeavesWhatIsNotItsOwn() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            ServerLevel lobby = LobbyManager.getInstance().getLobbyLevel();
            ServerPlayer p = sts.placePlayer("Keeper");
            sts.tick(2);
            int slot = bookSlot(p);

            // Dropped items other than the book, and a book nobody threw, stay on the ground.
            p.drop(new ItemStack(Items.DIRT), true);
            ItemStack book = p.getInventory().getItem(slot).copy();
            p.getInventory().setItem(slot, ItemStack.EMPTY);
            // This book is spawned as a bare entity 50 blocks off, so it has no thrower, unlike
            // the dirt, which the player dropped; both must still lie on the ground ten ticks
            // later.
            lobby.addFreshEntity(new ItemEntity(lobby, p.getX() + 50, p.getY(), p.getZ(), book));
            sts.tick(10);
            assertEquals(-1, bookSlot(p));
            assertEquals(2, items(lobby).size());
            // Discarded so the full-inventory check below counts only its own book.
            items(lobby).forEach(ItemEntity::discard);

            // A thrown book that does not fit a full inventory stays too.
            Inventory inv = p.getInventory();
            // Slots 0 to 35 each get a full stack of 64 stone, so the thrown book has nowhere to
            // go and must stay as the single item entity.
            for (int i = 0; i < 36; i++) inv.setItem(i, new ItemStack(Items.STONE, 64));
            p.drop(book.copy(), true);
            sts.tick(10);
            assertEquals(-1, bookSlot(p));
            assertEquals(1, items(lobby).size());

            // Below y -64 in another level is not the lobby's business.
            p.teleportTo(sts.server.overworld(), 0.5, -70, 0.5, Set.of(), 0f, 0f, false);
            sts.tick(1);
            assertSame(sts.server.overworld(), p.level());
            // y -70 in the overworld is still y -70 after a tick, which shows the fall reset only
            // acts in the lobby level.
            assertEquals(-70, p.getY(), 1e-6);
        }
    }

    @Test
    void lobbyMapAndSpawnOverridesAndFallbacks() throws Exception {
        byte[] custom = {7, 7, 7};
        Path dimRel = Path.of("world/dimensions/survival-contract/lobby");

        // A zip in config/survival-contract/lobby/ replaces the map: its .mca files land by sub-folder,
        // bundled files are not copied, and a full save's nether regions stay out.
        Path run = Files.createTempDirectory("sc-lobby-zip");
        Path lobbyCfg = run.resolve("config/survival-contract/lobby");
        Files.createDirectories(lobbyCfg);
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(lobbyCfg.resolve("map.zip")))) {
            // Entries under save/ and the bare r.6.6.mca at the zip root are both expected in
            // region/ or poi/ by their last folder, so the save/ prefix is dropped.
            put(zip, "save/region/r.5.5.mca", custom);
            put(zip, "save/poi/r.5.5.mca", custom);
            // The nether entry holds different bytes and comes after save/region/r.5.5.mca, so had
            // it been copied into region/ the byte comparison below would fail.
            put(zip, "save/DIM-1/region/r.5.5.mca", new byte[] {1});
            put(zip, "r.6.6.mca", custom);
            put(zip, "save/level.dat", custom);
        }
        try (ServerTestSupport sts = ServerTestSupport.start(run, true)) {
            Path dim = run.resolve(dimRel);
            assertArrayEquals(custom, Files.readAllBytes(dim.resolve("region/r.5.5.mca")));
            assertArrayEquals(custom, Files.readAllBytes(dim.resolve("poi/r.5.5.mca")));
            assertArrayEquals(custom, Files.readAllBytes(dim.resolve("region/r.6.6.mca")));
            // A missing region/r.0.0.mca is what the test takes as proof that the bundled files
            // were not copied beside the custom map.
            assertFalse(Files.exists(dim.resolve("region/r.0.0.mca")));
        }

        // A zip without .mca files falls back to loose region/ files in the same folder; an unreadable
        // spawn file falls back to the default spawn.
        run = Files.createTempDirectory("sc-lobby-folder");
        lobbyCfg = run.resolve("config/survival-contract/lobby");
        Files.createDirectories(lobbyCfg.resolve("region"));
        try (ZipOutputStream zip = new ZipOutputStream(Files.newOutputStream(lobbyCfg.resolve("empty.zip")))) {
            // The zip holds only a text file, so it has no .mca entry and the loose region/ folder
            // beside it is expected to be used instead.
            put(zip, "readme.txt", custom);
        }
        Files.write(lobbyCfg.resolve("region/r.7.7.mca"), custom);
        // resolveSibling puts the broken file at config/survival-contract/lobby-config.json, the
        // same place the first test wrote its valid one.
        Files.writeString(lobbyCfg.resolveSibling("lobby-config.json"), "{\"spawnX\": oops");
        // A non-default value set beforehand shows that the unreadable file resets the spawn to
        // the default instead of leaving whatever was there.
        LobbyConfig.spawn = new BlockPos(1, 2, 3);
        try (ServerTestSupport sts = ServerTestSupport.start(run, true)) {
            Path dim = run.resolve(dimRel);
            assertArrayEquals(custom, Files.readAllBytes(dim.resolve("region/r.7.7.mca")));
            assertFalse(Files.exists(dim.resolve("region/r.0.0.mca")));
            assertEquals(LobbyConfig.DEFAULT_SPAWN, LobbyManager.LOBBY_SPAWN);
        }

        // A fresh run writes lobby-config.json with the default spawn.
        run = Files.createTempDirectory("sc-lobby-fresh");
        try (ServerTestSupport sts = ServerTestSupport.start(run, true)) {
            String written = Files.readString(run.resolve("config/survival-contract/lobby-config.json"));
            assertTrue(written.contains("\"spawnY\": -63"), written);
        }
    }

    /**
     * Each call writes one zip entry named by its path inside the archive; those paths are what
     * the map injection sorts by folder.
     */
    private static void put(ZipOutputStream zip, String name, byte[] data) throws Exception {
        zip.putNextEntry(new ZipEntry(name));
        zip.write(data);
        zip.closeEntry();
    }

    private static java.util.List<ItemEntity> items(ServerLevel level) {
        // The box spans ±1000 on every axis, which covers the spawn and the book placed 50 blocks
        // away.
        return level.getEntitiesOfClass(ItemEntity.class, new AABB(-1000, -1000, -1000, 1000, 1000, 1000));
    }

    /**
     * Returns the first slot holding the challenge book, or -1 when none does; the tests use -1 to
     * show the book has left the inventory.
     */
    private static int bookSlot(ServerPlayer p) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (MainEventListener.isChallengeBook(p.getInventory().getItem(i))) return i;
        }
        return -1;
    }
}
