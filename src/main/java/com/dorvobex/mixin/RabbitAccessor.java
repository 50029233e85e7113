/*
 * Casting a Rabbit to this interface lets other code call its setVariant method with a
 * Rabbit.Variant through dorvobex$invokeSetVariant.
 */
package com.dorvobex.mixin;

import net.minecraft.world.entity.animal.rabbit.Rabbit;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.gen.Invoker;

/**
 * Rabbit.setVariant を外部から呼び出すための Invoker。
 */
@Mixin(Rabbit.class)
public interface RabbitAccessor {

    @Invoker("setVariant")
    void dorvobex$invokeSetVariant(Rabbit.Variant variant);
}
