// Stand-in for Fabric API's ServerMobEffectEvents: a veto asked before an effect is added to a living entity.
package net.fabricmc.fabric.api.entity.event.v1.effect;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.entity.LivingEntity;

public final class ServerMobEffectEvents {
    public static final Event<AllowAdd> ALLOW_ADD = new Event<>(ls -> (i, e, c) -> {
        for (AllowAdd l : ls) if (!l.allowAdd(i, e, c)) return false;
        return true;
    });

    private ServerMobEffectEvents() {
    }

    @FunctionalInterface
    public interface AllowAdd {
        boolean allowAdd(MobEffectInstance effect, LivingEntity entity, EffectEventContext context);
    }
}
