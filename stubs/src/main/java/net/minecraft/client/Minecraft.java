// Stand-in for Minecraft's Minecraft: the client; screens, HUD, input, the local player and level, and the integrated server it ticks.
package net.minecraft.client;

import com.mojang.authlib.GameProfile;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.input.MouseButtonInfo;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.client.resources.language.LanguageManager;
import net.minecraft.client.server.IntegratedServer;
import net.minecraft.network.Connection;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.network.CommonListenerCookie;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Minecraft {
    private static final Logger LOGGER = LoggerFactory.getLogger("Minecraft");
    /** The GUI size of an 854x480 window at GUI scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;
    /**
     * Fixed here; Minecraft takes it from the render distance option.
     */
    private static final int RENDER_DISTANCE = 12;
    private static Minecraft instance;
    public final File gameDirectory;
    public final Gui gui = new Gui();
    public final Font font = new Font();
    public LocalPlayer player;
    public ClientLevel level;
    private final String username;
    private final LanguageManager languageManager = new LanguageManager();
    private final Queue<Runnable> tasks = new ConcurrentLinkedQueue<>();
    private final FogRenderer fogRenderer = new FogRenderer();
    private final Camera camera = new Camera();
    private FogData fog;
    private GuiGraphicsExtractor lastFrame;
    private IntegratedServer singleplayerServer;
    private ClientPacketListener connection;
    private volatile boolean running = true;
    private int mouseX;
    private int mouseY;

    public Minecraft(File gameDirectory, String username) {
        this.gameDirectory = gameDirectory;
        this.username = username;
        instance = this;
    }

    public static Minecraft getInstance() {
        return instance;
    }

    public LanguageManager getLanguageManager() {
        return languageManager;
    }

    public ClientPacketListener getConnection() {
        return connection;
    }

    public IntegratedServer getSingleplayerServer() {
        return singleplayerServer;
    }

    /** What the last frame drew. */
    public GuiGraphicsExtractor getLastFrame() {
        return lastFrame;
    }

    /** The fog of the last frame drawn in a level. */
    public FogData getFog() {
        return fog;
    }

    public WorldOpenFlows createWorldOpenFlows() {
        return new WorldOpenFlows(this, gameDirectory.toPath().resolve("saves"));
    }

    /** Replaces the open screen and lays the new one out; no screen outside a world means the title screen. */
    public void setScreenAndShow(Screen screen) {
        Screen old = gui.screen();
        if (old != null && old != screen) old.removed();
        if (screen == null && level == null) screen = new TitleScreen();
        gui.setScreen(screen);
        LOGGER.info("[screen] {}", screen == null ? "none" : screen.getClass().getSimpleName());
        if (screen != null) screen.init(this, GUI_WIDTH, GUI_HEIGHT);
    }

    /** Runs the task on the client thread at the start of the next tick. */
    public void execute(Runnable task) {
        // Always queued, even from the client thread, where Minecraft's execute runs the task at
        // once.
        tasks.add(task);
    }

    public void stop() {
        running = false;
    }

    public boolean isRunning() {
        return running;
    }

    /** One tick: the integrated server's tick, queued tasks, what the server sent, END_CLIENT_TICK, then a frame. */
    public void tick() {
        if (singleplayerServer != null) {
            // The integrated server ticks here on the client thread; in Minecraft it runs on its
            // own thread.
            if (singleplayerServer.isRunning()) singleplayerServer.tickServer();
            else disconnectFromWorld(Component.literal("Server closed"));
        }
        Runnable task;
        while ((task = tasks.poll()) != null) task.run();
        if (connection != null) connection.tick();
        ClientTickEvents.END_CLIENT_TICK.invoker().onEndTick(this);
        lastFrame = new GuiGraphicsExtractor(GUI_WIDTH, GUI_HEIGHT);
        if (level != null) fog = fogRenderer.setupFog(camera, RENDER_DISTANCE, DeltaTracker.ONE, 1.0F, level);
        gui.extractRenderState(lastFrame, player != null, mouseX, mouseY);
    }

    /** Ticks 20 times a second until stop(), then leaves the world. */
    public void run() {
        long next = System.nanoTime();
        while (running) {
            tick();
            try {
                next = MinecraftServer.sleepUntilNextTick(next);
            } catch (InterruptedException e) {
                running = false;
            }
        }
        disconnectFromWorld(Component.literal("Quit"));
    }

    /** A key press: the open screen gets it, else every key mapping bound to the key counts a click. */
    public void pressKey(int key) {
        Screen screen = gui.screen();
        if (screen != null) screen.keyPressed(new KeyEvent(key, 0, 0));
        else KeyMapping.click(key);
    }

    /** A left click at a GUI point of the open screen. */
    public boolean click(int x, int y) {
        mouseX = x;
        mouseY = y;
        Screen screen = gui.screen();
        return screen != null && screen.mouseClicked(new MouseButtonEvent(x, y, new MouseButtonInfo(0, 0)), false);
    }

    /** A right click with the main-hand item: the client's UseItemCallback, and the server's unless the client took it. */
    public InteractionResult useItem() {
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, InteractionHand.MAIN_HAND);
        if (result == InteractionResult.PASS) connection.sendUseItem(InteractionHand.MAIN_HAND);
        return result;
    }

    /** Starts an integrated server over the world folder and joins it as the local player. */
    public void joinIntegratedServer(LevelStorageSource.LevelStorageAccess access) {
        IntegratedServer server = new IntegratedServer(access.getLevelPath(LevelResource.ROOT));
        server.startServer();
        singleplayerServer = server;
        GameProfile profile = new GameProfile(UUID.nameUUIDFromBytes(("OfflinePlayer:" + username).getBytes(StandardCharsets.UTF_8)), username);
        connection = new ClientPacketListener(this, server, profile);
        Connection link = new Connection(PacketFlow.SERVERBOUND);
        link.setPacketSink(connection::receive);
        ServerPlayer serverPlayer = new ServerPlayer(server, server.overworld(), profile, ClientInformation.createDefault());
        server.getPlayerList().placeNewPlayer(link, serverPlayer, CommonListenerCookie.createInitial(profile, false));
        connection.syncPlayer();
        setScreenAndShow(null);
        LOGGER.info("{} joined world {}", username, access.getLevelPath(LevelResource.ROOT).getFileName());
        ClientPlayConnectionEvents.JOIN.invoker().onPlayReady(connection, connection, this);
    }

    /** Leaves the world: DISCONNECT, the integrated server stops, back to the title screen. */
    public void disconnectFromWorld(Component reason) {
        if (connection == null) return;
        LOGGER.info("Leaving world: {}", reason.getString());
        ClientPlayConnectionEvents.DISCONNECT.invoker().onPlayDisconnect(connection, this);
        IntegratedServer server = singleplayerServer;
        connection = null;
        singleplayerServer = null;
        player = null;
        level = null;
        server.stopServer();
        setScreenAndShow(new TitleScreen());
    }
}
