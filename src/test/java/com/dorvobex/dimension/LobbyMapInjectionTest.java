package com.dorvobex.dimension;

import static org.junit.jupiter.api.Assertions.*;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.server.MinecraftServer;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/** The bundled lobby map is copied into <world>/dimensions/survival-contract/lobby and checked against the jar. */
class LobbyMapInjectionTest {
    private static final String PREFIX = "data/survival-contract/lobby/";

    @TempDir
    Path run;

    @Test
    void bundledLobbyMapIsCopiedAndVerified() throws Exception {
        Path gameDir = FabricLoader.getInstance().getGameDir();
        // With the game directory on a fresh temp folder, no config override can replace the
        // bundled map. The finally block restores the real directory for later tests.
        FabricLoader.getInstance().setGameDir(run); // no config/ override folder or zip in a fresh run
        try {
            MinecraftServer server = new MinecraftServer(run.resolve("world"), true);
            LobbyDimensionSetup.injectRegionFiles(server);

            Path dim = run.resolve("world").resolve("dimensions").resolve("survival-contract").resolve("lobby");
            // Row i of MCA_FILES lists the files that belong under MCA_SUBDIRS[i].
            String[][] files = mcaFiles();
            for (int i = 0; i < files.length; i++) {
                String sub = FixedMapInjector.MCA_SUBDIRS[i];
                for (String name : files[i]) {
                    Path f = dim.resolve(sub).resolve(name);
                    assertTrue(Files.isRegularFile(f), "copied " + f);
                    assertEquals(FixedMapInjector.resourceSize(PREFIX + sub + "/" + name), Files.size(f), "size of " + f);
                }
            }
            assertTrue(FixedMapInjector.verify(dim, PREFIX, files));

            // A copy that no longer matches the bundled file fails the check; the next start's
            // injection overwrites it again.
            Path first = dim.resolve("region").resolve(files[0][0]);
            // Appending one byte changes the size, which is enough for verify to reject the copy.
            Files.write(first, new byte[] {1}, StandardOpenOption.APPEND);
            assertFalse(FixedMapInjector.verify(dim, PREFIX, files));
            LobbyDimensionSetup.injectRegionFiles(server);
            assertTrue(FixedMapInjector.verify(dim, PREFIX, files));

            // A name that is not bundled can never verify.
            assertFalse(FixedMapInjector.verify(dim, PREFIX, new String[][] {{"r.9.9.mca"}}));
        } finally {
            FabricLoader.getInstance().setGameDir(gameDir);
        }
    }

    /**
     * MCA_FILES is private and is read by reflection. Renaming the field breaks this test at run
     * time, not at compile time.
     */
    private static String[][] mcaFiles() throws ReflectiveOperationException {
        Field f = LobbyDimensionSetup.class.getDeclaredField("MCA_FILES");
        f.setAccessible(true);
        return (String[][]) f.get(null);
    }
}
