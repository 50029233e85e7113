// Stand-in for Minecraft's client start: mods' main and client entrypoints, the title screen, optional quick play, input lines from stdin.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.SelectWorldScreen;

import org.lwjgl.glfw.GLFW;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class Main {
    private static final Logger LOGGER = LoggerFactory.getLogger("Main");
    private static final Map<String, Integer> NAMED_KEYS = Map.of("ESCAPE", GLFW.GLFW_KEY_ESCAPE, "ENTER", GLFW.GLFW_KEY_ENTER,
            "UP", GLFW.GLFW_KEY_UP, "DOWN", GLFW.GLFW_KEY_DOWN);
    private static boolean clientModsInitialized;

    private Main() {
    }

    public static void main(String[] args) {
        String username = "Player";
        String world = null;
        // Only these two options are read, and other arguments are skipped. Minecraft's Main
        // parses many more.
        for (int i = 0; i + 1 < args.length; i++) {
            if (args[i].equals("--username")) username = args[++i];
            else if (args[i].equals("--quickPlaySingleplayer")) world = args[++i];
        }
        // No window is opened, unlike Minecraft's client.
        System.setProperty("java.awt.headless", "true");
        Minecraft client = start(Path.of("").toAbsolutePath(), username);
        if (world != null) quickPlay(client, world);
        // Here, input comes from stdin lines. Minecraft's client takes input from its window.
        Thread input = new Thread(() -> readInput(client, System.in), "Client input");
        input.setDaemon(true);
        input.start();
        client.run();
        System.exit(0);
    }

    /** Points the loader at runDir, runs `main` then `client` entrypoints (once per JVM) and opens the title screen. */
    public static Minecraft start(Path runDir, String username) {
        net.minecraft.server.Main.initMods(runDir);
        Minecraft client = new Minecraft(runDir.toFile(), username);
        synchronized (Main.class) {
            if (!clientModsInitialized) {
                clientModsInitialized = true;
                for (ClientModInitializer mod : FabricLoader.getInstance().getEntrypoints("client", ClientModInitializer.class)) {
                    mod.onInitializeClient();
                }
            }
        }
        client.setScreenAndShow(new TitleScreen());
        return client;
    }

    /** Opens saves/<world>, or creates it the way Create New World does with the screen's default world type. */
    public static void quickPlay(Minecraft client, String world) {
        if (Files.isDirectory(client.gameDirectory.toPath().resolve("saves").resolve(world))) {
            client.createWorldOpenFlows().openWorld(world, () -> client.setScreenAndShow(new SelectWorldScreen(new TitleScreen())));
            return;
        }
        CreateWorldScreen.openCreateWorldScreen(client, () -> client.setScreenAndShow(new TitleScreen()));
        CreateWorldScreen screen = (CreateWorldScreen) client.gui.screen();
        screen.getUiState().setName(world);
        screen.createWorld();
    }

    /** Input lines: `key B` presses a key (letter, digit, ESCAPE, ENTER, UP, DOWN), `click X Y` clicks the GUI, `use` right-clicks the held item, `quit`. */
    static void readInput(Minecraft client, InputStream in) {
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
            String line;
            while (client.isRunning() && (line = reader.readLine()) != null) {
                String[] w = line.trim().split("\\s+");
                try {
                    switch (w[0]) {
                        case "key" -> {
                            int key = keyCode(w[1]);
                            client.execute(() -> client.pressKey(key));
                        }
                        case "click" -> {
                            int x = Integer.parseInt(w[1]);
                            int y = Integer.parseInt(w[2]);
                            client.execute(() -> client.click(x, y));
                        }
                        case "use" -> client.execute(() -> {
                            if (client.player != null) client.useItem();
                        });
                        case "quit" -> client.stop();
                        default -> LOGGER.warn("Unknown input line: {}", line);
                    }
                } catch (RuntimeException e) {
                    LOGGER.warn("Bad input line: {}", line);
                }
            }
        } catch (IOException ignored) {
        }
    }

    private static int keyCode(String name) {
        String key = name.toUpperCase();
        // A single letter or digit maps to its uppercase character code, which GLFW uses as the
        // key code. An unknown longer name gives null and fails on unboxing, which is logged as a
        // bad line.
        return key.length() == 1 ? key.charAt(0) : NAMED_KEYS.get(key);
    }
}
