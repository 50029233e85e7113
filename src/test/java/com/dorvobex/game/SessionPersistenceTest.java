/*
 * Starts real test servers in temporary run directories, stops them so that the session and
 * immunity NBT files are written under world/, then starts again on the same directory to check
 * what is restored, dropped or moved aside. GameStateManager is a singleton that outlives each
 * server. backToLobby therefore resets phase, style and mode after every test, and the tests set
 * LOBBY by hand before a restart, so a PLAYING phase afterwards comes from the file and not from
 * leftover state.
 */
package com.dorvobex.game;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager.GameMode;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.UUID;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.GameType;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 18: the session saved on stop and restored on start; the victory immunity file. */
class SessionPersistenceTest {
    /**
     * Both paths are relative to the temporary run directory each test passes to
     * ServerTestSupport.
     */
    private static final String SESSION = "world/survival-contract-session.nbt";
    private static final String IMMUNITIES = "world/survival-contract-immunities.nbt";
    private final GameStateManager gsm = GameStateManager.getInstance();

    @AfterEach
    void backToLobby() {
        gsm.setCurrentPhase(GamePhase.LOBBY);
        gsm.setPlayStyle(PlayStyle.NORMAL);
        gsm.setGameMode(GameMode.SOLO);
    }

    @Test
    void gameInProgressSurvivesARestart() throws Exception {
        // A new temporary run directory per test keeps files from other tests out of the restore.
        Path run = Files.createTempDirectory("sc-session");
        ServerTestSupport first = ServerTestSupport.start(run, true);
        UUID id;
        long seed;
        long elapsed;
        ItemStack sword = new ItemStack(Items.IRON_SWORD);
        try {
            ServerPlayer p = first.placePlayer("Stayer");
            first.tick(2);
            first.startGame(p);
            id = p.getUUID();
            gsm.setScore(id, 37);
            // An enchanted item in the player's chest is saved with the rest.
            ItemEnchantments.Mutable enchantments = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
            enchantments.set(p.level().registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(Enchantments.SHARPNESS), 3);
            sword.set(DataComponents.ENCHANTMENTS, enchantments.toImmutable());
            // A copy goes into slot 4, so the local sword stays the expected value.
            TeamChestManager.getInstance().getContainerFor(p).setItem(4, sword.copy());
            // Thirty ticks give the game an elapsed time worth checking after the restart.
            first.tick(30);
            seed = ArenaWorldManager.currentSeed();
            // The restore has to shift the start time so that this difference holds: 40 elapsed
            // ticks on a new server at tick 5 need a start time of -35.
            elapsed = first.server.getTickCount() - gsm.getGameStartTime();
        } finally {
            // Stopping the server writes the session file; the stop is in finally, so the server
            // stops even when a step above fails.
            first.server.stopServer();
        }
        assertTrue(Files.isRegularFile(run.resolve(SESSION)));
        // Set back by hand, so PLAYING after the second start comes from the restored file rather
        // than this process's state.
        gsm.setCurrentPhase(GamePhase.LOBBY);

        try (ServerTestSupport second = ServerTestSupport.start(run, true)) {
            assertEquals(GamePhase.PLAYING, gsm.getCurrentPhase());
            assertEquals(37, gsm.getScore(id));
            assertEquals(seed, ArenaWorldManager.currentSeed());
            assertEquals(elapsed, second.server.getTickCount() - gsm.getGameStartTime());
            assertNotNull(ArenaWorldManager.getArenaOverworld(second.server));

            // The player logging in again goes back into the arena to play.
            ServerPlayer back = second.placePlayer("Stayer", id);
            second.tick(2);
            assertSame(ArenaWorldManager.getArenaOverworld(second.server), back.level());
            assertEquals(GameType.SURVIVAL, back.gameMode.getGameModeForPlayer());
            // matches compares item, count and components, so the Sharpness 3 enchantment must
            // come back as well.
            assertTrue(ItemStack.matches(sword, TeamChestManager.getInstance().getContainerFor(back).getItem(4)));
        }
    }

    @Test
    void sessionsThatCannotResumeAreDroppedOrKept() throws Exception {
        // A civilization game is saved but not resumed: the file goes and the server opens in the lobby.
        Path run = Files.createTempDirectory("sc-session-civ");
        ServerTestSupport sts = ServerTestSupport.start(run, true);
        // Switching to civilization play after the start and then stopping still writes a session
        // file.
        gsm.setPlayStyle(PlayStyle.CIVILIZATION);
        gsm.setCurrentPhase(GamePhase.PLAYING);
        sts.server.stopServer();
        assertTrue(Files.isRegularFile(run.resolve(SESSION)));
        try (ServerTestSupport again = ServerTestSupport.start(run, true)) {
            assertEquals(GamePhase.LOBBY, gsm.getCurrentPhase());
            assertFalse(Files.exists(run.resolve(SESSION)));
        }

        // A snapshot that cannot be read is moved aside as .corrupt.
        run = Files.createTempDirectory("sc-session-bad");
        // Three bytes that do not form a readable compressed NBT file.
        write(run.resolve(SESSION), new byte[] {1, 2, 3});
        try (ServerTestSupport again = ServerTestSupport.start(run, true)) {
            assertEquals(GamePhase.LOBBY, gsm.getCurrentPhase());
            assertFalse(Files.exists(run.resolve(SESSION)));
            assertTrue(Files.exists(run.resolve(SESSION + ".corrupt")));
        }

        // One that fails half-way (an unknown game mode) is rolled back to the lobby defaults.
        run = Files.createTempDirectory("sc-session-half");
        CompoundTag tag = new CompoundTag();
        tag.putString("phase", "PLAYING");
        tag.putString("playStyle", "GODS_LIES");
        tag.putLong("arenaSeed", 42L);
        tag.putString("gameMode", "DUO");
        // The world folder is created first because NbtIo writes straight to the file path.
        Files.createDirectories(run.resolve("world"));
        NbtIo.writeCompressed(tag, run.resolve(SESSION));
        try (ServerTestSupport again = ServerTestSupport.start(run, true)) {
            assertEquals(GamePhase.LOBBY, gsm.getCurrentPhase());
            // The play style, read before the bad game mode, is undone too and is back to NORMAL.
            assertEquals(PlayStyle.NORMAL, gsm.getPlayStyle());
            assertTrue(Files.exists(run.resolve(SESSION + ".corrupt")));
        }

        // With lobby mode off (single player, no marker) a snapshot is neither restored nor touched;
        // with the marker it is read, and stopping in the lobby deletes it.
        run = Files.createTempDirectory("sc-session-off");
        write(run.resolve(SESSION), new byte[] {1});
        // Started and stopped with false and no marker file, the one-byte snapshot is left where
        // it was.
        sts = ServerTestSupport.start(run, false);
        sts.server.stopServer();
        assertTrue(Files.exists(run.resolve(SESSION)));
        // With the marker file present, the next start reads the snapshot even with false, so the
        // bad byte is moved aside as .corrupt.
        write(run.resolve("world/survival-contract/lobby-world.marker"), new byte[0]);
        try (ServerTestSupport again = ServerTestSupport.start(run, false)) {
            assertTrue(Files.exists(run.resolve(SESSION + ".corrupt")));
            // A new bad snapshot is written while the server runs; stopping in the lobby deletes
            // it.
            write(run.resolve(SESSION), new byte[] {1});
            again.server.stopServer();
            assertFalse(Files.exists(run.resolve(SESSION)));
        }
    }

    @Test
    void victoryImmunityOutlivesARestart() throws Exception {
        Path run = Files.createTempDirectory("sc-immunity");
        ServerTestSupport first = ServerTestSupport.start(run, true);
        UUID winner;
        UUID loser;
        try {
            ServerPlayer a = first.placePlayer("Winner");
            ServerPlayer b = first.placePlayer("Loser");
            // The player is made an operator before running the endgame command, which returns 1.
            first.op(a);
            first.tick(2);
            first.startGame(a);
            winner = a.getUUID();
            loser = b.getUUID();
            gsm.setScore(winner, 50);
            assertEquals(1, first.run(a, "sc endgame"));
            first.tick(2);
        } finally {
            first.server.stopServer();
        }
        assertTrue(Files.isRegularFile(run.resolve(IMMUNITIES)));
        assertFalse(Files.exists(run.resolve(SESSION)), "a finished game is not saved");

        ServerTestSupport second = ServerTestSupport.start(run, true);
        // The winner of the ended game comes back with immunity 2 from the file, and the loser
        // with 0.
        assertEquals(2, gsm.getVictoryImmunity(winner));
        assertEquals(0, gsm.getVictoryImmunity(loser));
        second.server.stopServer();

        // Entries that are not player ids are skipped; an unreadable file counts as empty.
        CompoundTag tag = new CompoundTag();
        tag.putInt("not-a-player", 5);
        tag.putInt(winner.toString(), 1);
        NbtIo.writeCompressed(tag, run.resolve(IMMUNITIES));
        second = ServerTestSupport.start(run, true);
        assertEquals(1, gsm.getVictoryImmunity(winner));
        second.server.stopServer();
        // A single byte is not readable NBT, so the file counts as empty and the winner has 0.
        write(run.resolve(IMMUNITIES), new byte[] {9});
        try (ServerTestSupport third = ServerTestSupport.start(run, true)) {
            assertEquals(0, gsm.getVictoryImmunity(winner));
        }
    }

    /**
     * Missing parent folders are created first, as the session and marker files live in subfolders
     * of the run directory.
     */
    private static void write(Path file, byte[] data) throws Exception {
        Files.createDirectories(file.getParent());
        Files.write(file, data);
    }
}
