// Stand-in for Fabric Loader's EntrypointContainer: one entrypoint object a mod declared.
package net.fabricmc.loader.api.entrypoint;

/**
 * Names no providing mod, unlike Fabric's container.
 */
public final class EntrypointContainer<T> {
    private final T entrypoint;

    public EntrypointContainer(T entrypoint) {
        this.entrypoint = entrypoint;
    }

    public T getEntrypoint() {
        return entrypoint;
    }
}
