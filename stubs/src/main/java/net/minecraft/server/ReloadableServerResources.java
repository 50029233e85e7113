// Stand-in for Minecraft's ReloadableServerResources: the data-pack resources handed to a new world (commands are the server's own here).
package net.minecraft.server;

public final class ReloadableServerResources {
}
