/*
 * Sets the mod up on Fabric. It logs startup, forces lobby mode when a test environment variable
 * is set, and then registers addon play styles, blocks, network payloads and the lobby dimension.
 * After that it hooks server start and stop, player respawn, the event handlers, the commands and
 * the optional self-test. On server start it resets session statics, installs the slot-lock
 * checker into LockedSlots, starts the managers in a fixed order, and restores a saved session
 * when lobby mode is active outside self-test. On stop it saves that session before the managers
 * shut down and lobby mode is reset.
 */
package com.dorvobex;

import com.dorvobex.api.PlayStyleRegistry;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.civilization.CivilBlocks;
import com.dorvobex.command.ScCommands;
import com.dorvobex.dimension.LobbyDimensionSetup;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.dimension.LobbyMode;
import com.dorvobex.event.RandomEventManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.SessionPersistence;
import com.dorvobex.lock.LockedSlots;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;
import com.dorvobex.task.TaskManager;

import java.util.Set;

import net.fabricmc.api.ModInitializer;
import net.fabricmc.fabric.api.entity.event.v1.ServerPlayerEvents;
import net.fabricmc.fabric.api.event.lifecycle.v1.ServerLifecycleEvents;
import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class DorvoBex implements ModInitializer {
    public static final String MOD_ID = "survival-contract";
    public static final Logger LOGGER = LoggerFactory.getLogger(MOD_ID);

    @Override
    public void onInitialize() {
        LOGGER.info("Survival Contract mod initializing...");

        // This only writes a log line when a mod with id "connector" is loaded; nothing else
        // changes.
        if (FabricLoader.getInstance().isModLoaded("connector")) {
            LOGGER.info("Sinytra Connector detected: running on NeoForge through Connector compatibility layer.");
        }

        // Either variable must equal exactly "1". A missing variable gives null, which fails
        // equals, so lobby mode is then left as it is.
        if ("1".equals(System.getenv("SC_SELFTEST")) || "1".equals(System.getenv("SC_SERVERTEST"))) {
            LobbyMode.forceActiveForTests();
        }

        // 发现并注册外部插件提供的自定义玩法（ScPlayStyleProvider）。
        PlayStyleRegistry.loadEntrypoints();

        // 注册自定义方块
        CivilBlocks.register();

        // Register network payloads
        NetworkRegistry.register();

        // 注册大厅维度定义
        LobbyDimensionSetup.register();

        // Server lifecycle
        ServerLifecycleEvents.SERVER_STARTED.register(server -> {
            LOGGER.info("Server started, initializing Survival Contract managers...");
            MainEventListener.resetSessionStatics();

            // 注册 UI 锁定格子的服务端判定
            LockedSlots.serverChecker = (player, slot) -> {
                if (player instanceof ServerPlayer sp) {
                    // 仅在对局进行中才生效（大厅/报名期不锁定）。
                    if (GameStateManager.getInstance().getCurrentPhase() != GameStateManager.GamePhase.PLAYING) {
                        return false; 
                    }
                    
                    Set<String> cs = ChallengeManager.getInstance().getPlayerChallenges(sp.getUUID());
                    if (!cs.contains("inv_slot_lock")) return false;

                    // 按挑战自定义值决定锁定格数：9→锁 27 格，27→锁 9 格，其余锁 18 格；从槽位 9 开始锁定
                    Challenge ic = ChallengeManager.getInstance().getChallenge("inv_slot_lock");
                    int v = (ic != null) ? ic.getCustomValue() : 18;
                    int lockCount = (v == 9) ? 27 : (v == 27 ? 9 : 18);
                    // Worked values: custom value 9 locks slots 9 to 35, and 27 locks slots 9 to
                    // 17. Any other value, including the default of 18 when the challenge
                    // definition is missing, locks slots 9 to 26. Slots below 9 are never locked.
                    return slot >= 9 && slot < 9 + lockCount;
                }
                return false; 
            };
            // The managers start in this order, and session restore runs only after all of them
            // have started.
            GameStateManager.getInstance().onServerStart(server);
            LobbyManager.getInstance().onServerStart(server);
            ChallengeManager.getInstance().onServerStart(server);
            RandomEventManager.getInstance().onServerStart(server);
            TaskManager.getInstance().onServerStart(server);
            ProfessionManager.getInstance().onServerStart(server);
            // 非自测模式且大厅模式启用时恢复上次保存的会话
            if (!ServerSelfTest.isEnabled() && LobbyMode.isActive()) SessionPersistence.restore(server);
        });
        
        // The isActive check and the save run before the managers stop and before
        // LobbyMode.reset().
        ServerLifecycleEvents.SERVER_STOPPING.register(server -> {
            // 大厅模式下停服前先保存会话
            if (LobbyMode.isActive()) SessionPersistence.save(server);
            GameStateManager.getInstance().onServerStop(server);
            LobbyManager.getInstance().onServerStop(server);
            LobbyMode.reset();
        });

        // 复活后交由 GameStateManager 处理新玩家实例
        ServerPlayerEvents.AFTER_RESPAWN.register(
            (oldPlayer, newPlayer, alive) -> GameStateManager.getInstance().onPlayerRespawn(newPlayer, alive));

        // Register event handlers
        MainEventListener.register();

        // Register commands
        ScCommands.register();

        // 按需注册服务器自测
        ServerSelfTest.maybeRegister();

        LOGGER.info("Survival Contract mod initialized successfully!");
    }

    /**
     * This builds an identifier in the mod's namespace; for example, id("foo") gives
     * survival-contract:foo.
     */
    public static Identifier id(String path) {
        return Identifier.fromNamespaceAndPath(MOD_ID, path);
    }
}
