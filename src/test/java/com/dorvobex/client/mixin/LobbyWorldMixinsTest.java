package com.dorvobex.client.mixin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.client.ClientTestSupport;

import java.nio.file.Files;

import org.junit.jupiter.api.Test;

/** Job 27: a new world gets the lobby preset and its marker (CreateWorldScreenMixin) and lobby fog (LobbyFogMixin). */
class LobbyWorldMixinsTest {
    @Test
    void aNewWorldIsALobbyWorldWithLobbyFog() throws Exception {
        try (ClientTestSupport c = ClientTestSupport.join("Fresh")) {
            assertTrue(Files.exists(c.runDir.resolve("saves/Fresh/survival-contract/lobby-world.marker")));
            assertEquals("survival-contract:lobby", c.client.level.dimension().identifier().toString());
            assertEquals(150.0f, c.client.getFog().environmentalEnd);
            assertEquals(180.0f, c.client.getFog().skyEnd);
        }
    }
}
