// Stand-in for Minecraft's ServerChunkCache: which chunks are loaded, i.e. those within view distance of a player in the level.
package net.minecraft.server.level;

import java.util.HashSet;
import java.util.Set;

public class ServerChunkCache {
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
    }

    /**
     * Counts only the chunks in view of players, unlike Minecraft, which counts every chunk its
     * chunk map holds.
     */
    public int getLoadedChunksCount() {
        Set<Long> chunks = new HashSet<>();
        for (ServerPlayer p : level.players()) {
            int r = p.clientInformation().viewDistance();
            int cx = p.blockPosition().getX() >> 4;
            int cz = p.blockPosition().getZ() >> 4;
            for (int x = cx - r; x <= cx + r; x++) {
                for (int z = cz - r; z <= cz + r; z++) chunks.add(((long) x << 32) ^ (z & 0xFFFFFFFFL));
            }
        }
        return chunks.size();
    }
}
