// Stand-in for Mixin's @ModifyArg: passes one argument of an invocation in the target method through the handler.
package org.spongepowered.asm.mixin.injection;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Retention(RetentionPolicy.CLASS)
@Target(ElementType.METHOD)
public @interface ModifyArg {
    String[] method();

    At at();

    /**
     * Required here. Mixin defaults it to -1 and then picks the one argument matching the
     * handler's type.
     */
    int index();

    int require() default -1;
}
