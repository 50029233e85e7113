// Stand-in for Minecraft's StatType: a family of stats (used items, mined blocks, ...).
package net.minecraft.stats;

public final class StatType<T> {
    private final String name;

    public StatType(String name) {
        this.name = name;
    }

    public Stat<T> get(T value) {
        return new Stat<>(this, value);
    }

    @Override
    public String toString() {
        return "StatType[" + name + "]";
    }
}
