package com.dorvobex.mixin;

import com.dorvobex.civilization.CivilizationManager;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.golem.IronGolem;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.spongepowered.asm.mixin.injection.Inject;
import org.spongepowered.asm.mixin.injection.callback.CallbackInfo;

/**
 * Mixin: Mob.setTarget
 *
 * Iron golems never target the Civilization recycle piglins at the HQs; every other target is left
 * to vanilla.
 */
@Mixin(Mob.class)
public class MobTargetMixin {

    @Inject(method = "setTarget", at = @At("HEAD"), cancellable = true)
    private void dorvobex$ignoreRecyclePiglin(LivingEntity target, CallbackInfo ci) {
        // Cancelling at HEAD leaves the golem's current target as it was. A null target, which
        // clears the target, always reaches vanilla, so golems can still drop a target.
        if ((Object) this instanceof IronGolem && target != null
                && CivilizationManager.getInstance().isRecyclePiglin(target.getUUID())) {
            ci.cancel();
        }
    }
}
