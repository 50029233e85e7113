// Stand-in for Mixin's CallbackInfo: lets an injected handler cancel the rest of the target method.
package org.spongepowered.asm.mixin.injection.callback;

public class CallbackInfo {
    private final String name;
    private final boolean cancellable;
    private boolean cancelled;

    public CallbackInfo(String name, boolean cancellable) {
        this.name = name;
        this.cancellable = cancellable;
    }

    public boolean isCancelled() {
        return cancelled;
    }

    public void cancel() {
        if (!cancellable) {
            // Mixin throws CancellationException here, a subclass of IllegalStateException.
            throw new IllegalStateException(name + " is not cancellable");
        }
        cancelled = true;
    }
}
