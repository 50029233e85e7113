// Stand-in for Minecraft's Stat: one counted statistic (a stat type and the thing counted).
package net.minecraft.stats;

public record Stat<T>(StatType<T> type, T value) {
}
