// Stand-in for Minecraft's CommandBuildContext: the registry context handed to command registration.
package net.minecraft.commands;

public interface CommandBuildContext {
}
