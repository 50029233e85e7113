// Stand-in for Mixin's @At: where in the target method a handler is woven (HEAD, TAIL, RETURN, INVOKE).
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@Retention(RetentionPolicy.CLASS)
public @interface At {
    String value();

    String target() default "";
}
