/*
 * Makes the create-world screen start on the sc_lobby world preset when it would otherwise start
 * on the normal preset. When a world is then created with that preset still selected, a marker
 * file is written into the new save folder before the game's own creation call runs. The two hooks
 * are independent: the first only changes the screen's initial argument, while the second reads
 * the UI state at creation time, so a user who switches to another preset gets no marker. Both
 * injections use require = 0, so if a target is not found the game starts without that behaviour
 * instead of failing.
 */
package com.dorvobex.client.mixin;

import com.dorvobex.DorvoBex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardOpenOption;
import java.util.Optional;

import net.minecraft.client.gui.screens.worldselection.CreateWorldScreen;
import net.minecraft.client.gui.screens.worldselection.WorldCreationUiState;
import net.minecraft.client.gui.screens.worldselection.WorldOpenFlows;
import net.minecraft.core.Holder;
import net.minecraft.core.LayeredRegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.RegistryLayer;
import net.minecraft.server.ReloadableServerResources;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.presets.WorldPreset;
import net.minecraft.world.level.levelgen.presets.WorldPresets;
import net.minecraft.world.level.storage.LevelDataAndDimensions;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.LevelStorageSource;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.ModifyArg;
import org.spongepowered.asm.mixin.injection.Redirect;

/**
 * 世界类型选择 Mixin —— 大厅模式
 *
 * 新建世界时默认选中 sc大厅（survival-contract:sc_lobby）预设，
 * 并在以该预设创建的存档中写入大厅标记文件。
 */
@Mixin(CreateWorldScreen.class)
public class CreateWorldScreenMixin {

    /**
     * The same key is compared against the constructor argument and against the preset selected at
     * creation time.
     */
    private static final ResourceKey<WorldPreset> SC_LOBBY_PRESET = ResourceKey.create(
        Registries.WORLD_PRESET,
        Identifier.fromNamespaceAndPath("survival-contract", "sc_lobby"));

    /**
     * 修改 openCreateWorldScreen 中构造 CreateWorldScreen 时传入的预设参数（index=3）：
     * 原本为 NORMAL 时改为 SC_LOBBY，其余情况保持不变。
     */
    @ModifyArg(
        method = "openCreateWorldScreen",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/worldselection/CreateWorldScreen;" +
                "<init>(Lnet/minecraft/client/Minecraft;" +
                "Ljava/lang/Runnable;" +
                "Lnet/minecraft/client/gui/screens/worldselection/WorldCreationContext;" +
                "Ljava/util/Optional;" +
                "Ljava/util/OptionalLong;" +
                "Lnet/minecraft/client/gui/screens/worldselection/CreateWorldCallback;)V"),
        index = 3, require = 0
    )
    private static Optional<ResourceKey<WorldPreset>> dorvobex$defaultPreset(
            Optional<ResourceKey<WorldPreset>> original) {
        // Optional<ResourceKey<WorldPreset>> presetKey 是构造器的第 4 个参数（index=3）
        // 仅当原本是 NORMAL 时切换世界类型为大厅
        if (original.isPresent() && WorldPresets.NORMAL.equals(original.get())) {
            // Only an explicit NORMAL is swapped: Optional.of(NORMAL) becomes
            // Optional.of(SC_LOBBY_PRESET), while an empty Optional or any other preset key falls
            // through unchanged.
            DorvoBex.LOGGER.info(
                "[LobbyMode] 创建世界初始世界类型：默认 → sc大厅");
            return Optional.of(SC_LOBBY_PRESET);
        }
        return original;
    }

    /**
     * 拦截 WorldOpenFlows.createLevelFromExistingSettings(...)：
     * 若选中的是 sc大厅 预设，先在存档目录写入大厅标记文件，再调用原方法。
     */
    @Redirect(
        method = "createNewWorld",
        at = @At(
            value = "INVOKE",
            target = "Lnet/minecraft/client/gui/screens/worldselection/WorldOpenFlows;" +
                "createLevelFromExistingSettings(" +
                "Lnet/minecraft/world/level/storage/LevelStorageSource$LevelStorageAccess;" +
                "Lnet/minecraft/server/ReloadableServerResources;" +
                "Lnet/minecraft/core/LayeredRegistryAccess;" +
                "Lnet/minecraft/world/level/storage/LevelDataAndDimensions$WorldDataAndGenSettings;" +
                "Ljava/util/Optional;)V"),
        require = 0
    )
    private void dorvobex$writeLobbyMarker(WorldOpenFlows flows,
            LevelStorageSource.LevelStorageAccess access,
            ReloadableServerResources serverResources,
            LayeredRegistryAccess<RegistryLayer> layers,
            LevelDataAndDimensions.WorldDataAndGenSettings data,
            Optional<GameRules> gameRules) {
        // Any failure here, whether from I/O or from reading the UI state, is logged and swallowed
        // so that the original creation call at the end still runs.
        try {
            // The cast goes through Object because at compile time this class is not a
            // CreateWorldScreen. At runtime the mixin is applied to that class, which then
            // implements the accessor.
            WorldCreationUiState uiState =
                ((CreateWorldScreenAccessor) (Object) this).dorvobex$getUiState();
            Holder<WorldPreset> holder = uiState.getWorldType().preset();
            // A holder without a registry key yields null, and SC_LOBBY_PRESET.equals(null) is
            // false, so no marker is written in that case.
            ResourceKey<WorldPreset> selected =
                holder == null ? null : holder.unwrapKey().orElse(null);
            if (SC_LOBBY_PRESET.equals(selected)) {
                // The marker ends up at <save root>/survival-contract/lobby-world.marker.
                Path markerDir =
                    access.getLevelPath(LevelResource.ROOT)
                        .resolve("survival-contract");
                // createDirectories does not fail if the folder already exists.
                Files.createDirectories(markerDir);
                // CREATE together with TRUNCATE_EXISTING replaces any earlier marker content
                // instead of appending to it. The file is written before delegating, so it is
                // already on disk when creation proceeds.
                Files.writeString(
                    markerDir.resolve("lobby-world.marker"),
                    "survival-contract sc-lobby world marker\n",
                    StandardOpenOption.CREATE,
                    StandardOpenOption.TRUNCATE_EXISTING);
                DorvoBex.LOGGER.info(
                    "[LobbyMode] 已写入 sc大厅 存档标记：{}/{}",
                    "survival-contract",
                    "lobby-world.marker");
            }
        } catch (Exception e) {
            DorvoBex.LOGGER.warn(
                "[LobbyMode] 写入大厅存档标记失败（该存档将按普通世界加载）", e);
        }
        // A Redirect replaces the original call, so it must be made here with the same arguments;
        // otherwise no world would be created at all.
        flows.createLevelFromExistingSettings(access, serverResources, layers, data, gameRules);
    }
}
