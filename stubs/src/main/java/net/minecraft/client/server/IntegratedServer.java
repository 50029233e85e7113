// Stand-in for Minecraft's IntegratedServer: the single-player server over a world under saves/, ticked by the client.
package net.minecraft.client.server;

import java.nio.file.Path;

import net.minecraft.server.MinecraftServer;

public class IntegratedServer extends MinecraftServer {
    public IntegratedServer(Path worldDir) {
        super(worldDir, false);
    }
}
