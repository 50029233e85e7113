// Stand-in for Minecraft's DamageType: a kind of damage, known by its registry key.
package net.minecraft.world.damagesource;

public final class DamageType {
}
