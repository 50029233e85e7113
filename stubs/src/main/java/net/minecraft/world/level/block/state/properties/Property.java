// Stand-in for Minecraft's Property: a named, typed value a block state carries.
package net.minecraft.world.level.block.state.properties;

public class Property<T> {
    private final String name;
    private final Class<T> type;

    protected Property(String name, Class<T> type) {
        this.name = name;
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public Class<T> type() {
        return type;
    }

    @Override
    public String toString() {
        return name;
    }
}
