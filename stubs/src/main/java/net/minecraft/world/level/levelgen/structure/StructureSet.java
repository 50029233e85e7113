// Stand-in for Minecraft's StructureSet: a group of structures a generator may place (none are generated).
package net.minecraft.world.level.levelgen.structure;

public class StructureSet {
}
