// Stand-in for Minecraft's dedicated server start: mods' main entrypoints, then the server in the current folder with a console on stdin.
package net.minecraft.server;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.loader.api.FabricLoader;

public final class Main {
    private static boolean modsInitialized;

    private Main() {
    }

    public static void main(String[] args) {
        // No eula or server.properties is read here, unlike the game's dedicated server.
        MinecraftServer server = createServer(Path.of("").toAbsolutePath(), true);
        Thread console = new Thread(() -> readConsole(server, System.in), "Server console handler");
        console.setDaemon(true);
        console.start();
        server.runServer();
        System.exit(0);
    }

    /** Points the loader at runDir, runs every `main` entrypoint (once per JVM) and makes a server over runDir/world. */
    public static MinecraftServer createServer(Path runDir, boolean dedicated) {
        initMods(runDir);
        return new MinecraftServer(runDir.resolve("world"), dedicated);
    }

    public static synchronized void initMods(Path runDir) {
        FabricLoader.getInstance().setGameDir(runDir);
        if (modsInitialized) return;
        modsInitialized = true;
        for (ModInitializer mod : FabricLoader.getInstance().getEntrypoints("main", ModInitializer.class)) mod.onInitialize();
    }

    /** Each line is queued as a console command for the server thread; `stop` or the end of input queues the halt behind them. */
    static void readConsole(MinecraftServer server, InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while (server.isRunning() && (line = reader.readLine()) != null) {
                String command = line.trim();
                if (command.isEmpty()) continue;
                if (command.equals("stop") || command.equals("/stop")) break;
                server.execute(() -> server.getCommands().performPrefixedCommand(server.createCommandSourceStack(), command));
            }
        } catch (IOException ignored) {
        }
        server.execute(() -> server.halt(false));
    }
}
