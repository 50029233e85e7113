/*
 * Replaces ServerLevel.getSeed for levels that ArenaWorldManager.isArenaLevel accepts, returning
 * ArenaWorldManager.currentSeed instead, while other dimensions fall through to vanilla. The check
 * runs on every call, so the arena seed always reflects whatever currentSeed returns at that
 * moment.
 */
package com.dorvobex.mixin;

import com.dorvobex.dimension.ArenaWorldManager;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfoReturnable;

/** アリーナのディメンションでは ArenaWorldManager の現在のseedを返す */
@Mixin(ServerLevel.class)
public class ServerLevelSeedMixin {

    @Inject(method = "getSeed", at = @At("HEAD"), cancellable = true)
    private void dorvobex$arenaRandomSeed(CallbackInfoReturnable<Long> cir) {
        Level self = (Level) (Object) this;
        if (ArenaWorldManager.isArenaLevel(self.dimension())) {
            cir.setReturnValue(ArenaWorldManager.currentSeed());
        }
    }
}
