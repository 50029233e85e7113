// Stand-in for Minecraft's Permissions: the command permission checks by level (2 gamemaster, 3 admin; 4 is every permission).
package net.minecraft.server.permissions;

public final class Permissions {
    public static final Permission COMMANDS_GAMEMASTER = new Permission("commands.gamemaster", 2);
    public static final Permission COMMANDS_ADMIN = new Permission("commands.admin", 3);

    private Permissions() {
    }
}
