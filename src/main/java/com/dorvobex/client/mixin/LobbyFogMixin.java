/*
 * Replaces the fog computed by FogRenderer with a fixed light-blue colour and fixed distances
 * whenever the camera's level is the survival-contract:lobby dimension. The returned FogData is
 * changed in place, so the caller receives the altered values.
 */
package com.dorvobex.client.mixin;

import net.minecraft.client.Camera;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.fog.FogData;
import net.minecraft.client.renderer.fog.FogRenderer;
import net.minecraft.resources.Identifier;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/**
 * 客户端大厅维度雾效覆盖
 *
 * 在大厅维度中直接覆盖 FogData 的距离和颜色，渲染统一的浅蓝色晴天效果。
 */
@Mixin(FogRenderer.class)
public abstract class LobbyFogMixin {

    @Inject(method = "setupFog", at = @At("RETURN"))
    private void dorvobex$lobbyDaylightFog(Camera camera, int renderDistance,
            DeltaTracker deltaTracker, float partialTick, ClientLevel level,
            CallbackInfoReturnable<FogData> cir) {
        // Runs at RETURN, so the vanilla values already exist and are overwritten here, not merely
        // adjusted.
        if (level == null || cir.getReturnValue() == null) return;
        Identifier dim = level.dimension().identifier();
        // Both namespace and path must match; other dimensions, including others in the same
        // namespace, keep their vanilla fog.
        if (!"survival-contract".equals(dim.getNamespace())
                || !"lobby".equals(dim.getPath())) return;

        FogData data = cir.getReturnValue();
        // 浅蓝色天空光源
        data.color.set(0.68f, 0.82f, 1.0f, 1.0f);
        // These distances ignore the renderDistance parameter. Fog starts at 40 and is full at 150
        // for both the environmental and render-distance bands, while sky and clouds end at 180
        // and 160.
        data.environmentalStart = 40.0f;
        data.environmentalEnd = 150.0f;
        data.renderDistanceStart = 40.0f;
        data.renderDistanceEnd = 150.0f;
        data.skyEnd = 180.0f;
        data.cloudEnd = 160.0f;
    }
}
