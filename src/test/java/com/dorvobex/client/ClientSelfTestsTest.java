package com.dorvobex.client;

import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.stream.Stream;

import net.minecraft.client.Minecraft;
import net.minecraft.client.main.Main;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.junit.jupiter.api.Test;

/**
 * Job 29: SC_SELFTEST and SC_UITEST run to their end on the client start. Each runs in a child JVM
 * with its env var set (the self-tests read it once and keep their state per JVM), ticked without
 * waiting; the test reads what the run logs.
 */
class ClientSelfTestsTest {
    @Test
    void selfTestRunsToItsEnd() throws Exception {
        // The child's main reads the tick count as args[0] and the world name as args[2]; it never
        // reads the flag itself.
        String log = run("SC_SELFTEST", 1300, "--quickPlaySingleplayer", "demo");
        assertTrue(log.contains("[SELFTEST] StartGamePayload sent") && log.contains("[SELFTEST] COMPLETE"), log);
        assertTrue(log.contains("[SELFTEST] XAERO SWEEP VERIFIED"), log);
        // Any FAILED, NOT VERIFIED or Exception in the merged output fails the test, even when
        // COMPLETE was logged.
        assertFalse(log.contains("FAILED") || log.contains("NOT VERIFIED") || log.contains("Exception"), log);
    }

    @Test
    void uiTestRunsToItsEnd() throws Exception {
        // There is no quick play here. The UI test starts at the title screen and has to stop the
        // client within 2000 ticks.
        String log = run("SC_UITEST", 2000);
        assertTrue(log.contains("[UITEST] VERIFIED 1/2") && log.contains("[UITEST] UITEST COMPLETE"), log);
        assertTrue(log.contains("client stopped itself"), log);
        assertFalse(log.contains("FAILED") || log.contains("Exception"), log);
    }

    private static String run(String envVar, int ticks, String... args) throws Exception {
        Path dir = Files.createTempDirectory("sc-client-selftest");
        try {
            // The child runs this class's main with the same java binary and class path as the
            // test.
            List<String> cmd = new ArrayList<>(List.of(Path.of(System.getProperty("java.home"), "bin", "java").toString(),
                    "-cp", System.getProperty("java.class.path"), ClientSelfTestsTest.class.getName(), String.valueOf(ticks)));
            cmd.addAll(List.of(args));
            // Stderr is merged so that the "client stopped itself" line lands in the same log.
            ProcessBuilder pb = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true);
            // Both vars are removed first, so an inherited one cannot also switch on the other
            // self-test in the child.
            pb.environment().remove("SC_SELFTEST");
            pb.environment().remove("SC_UITEST");
            pb.environment().put(envVar, "1");
            Process p = pb.start();
            p.getOutputStream().close();
            // readAllBytes returns only once the child closes its output. The timed wait therefore
            // starts after the child has written everything.
            byte[] out = p.getInputStream().readAllBytes();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS), "run did not exit");
            return new String(out, StandardCharsets.UTF_8);
        } finally {
            // Reverse order deletes files before their folders.
            try (Stream<Path> walk = Files.walk(dir)) {
                for (Path f : walk.sorted(Comparator.reverseOrder()).toList()) Files.deleteIfExists(f);
            }
        }
    }

    /**
     * The child: the client start (mods, title screen, optional quick play) ticked back to back until
     * the self-test stops the client or the ticks run out. It also stands in for Xaero's minimap,
     * which keeps a waypoint folder for each dimension the player is in.
     */
    public static void main(String[] args) throws IOException {
        Path dir = Path.of("").toAbsolutePath();
        Minecraft client = Main.start(dir, "Player");
        if (args.length > 2) Main.quickPlay(client, args[2]);
        // Ticks run back to back with no pacing; the loop ends early once the client is no longer
        // running.
        for (int i = Integer.parseInt(args[0]); i > 0 && client.isRunning(); i--) {
            client.tick();
            // There is no level at the title screen or while loading, so no folder is made.
            if (client.level == null) continue;
            Identifier dim = client.level.dimension().identifier();
            // For example, minecraft:overworld gives the folder dim%minecraft$overworld.
            Files.createDirectories(dir.resolve("xaero/minimap/Singleplayer/dim%" + dim.getNamespace() + "$" + dim.getPath()));
        }
        if (!client.isRunning()) System.err.println("client stopped itself");
        client.disconnectFromWorld(Component.literal("Quit"));
        // System.exit ends the JVM even if non-daemon threads are still running.
        System.exit(0);
    }
}
