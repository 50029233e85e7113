// Stand-in for Minecraft's Permission: a named check that needs a permission level.
package net.minecraft.server.permissions;

public record Permission(String name, int level) {
}
