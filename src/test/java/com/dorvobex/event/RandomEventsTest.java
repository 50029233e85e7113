/*
 * Drives random events through the same network payloads a client sends, with real ticks on a test
 * server. Players can be given connections whose outgoing packets land in lists, so the warning
 * titles each player receives can be counted. Each test turns one event on for one player in a
 * solo game, ticks until it fires, then checks its timing, position and effect. The finally blocks
 * put the shared GameStateManager back into the lobby phase because that singleton outlives each
 * server.
 */
package com.dorvobex.event;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry.EventIntervalPayload;
import com.dorvobex.network.NetworkRegistry.EventTogglePayload;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.network.Connection;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.PrimedTnt;
import net.minecraft.world.entity.monster.Monster;

import org.junit.jupiter.api.Test;

/** Job 11: an event enabled for one player warns that player, spawns after 5 s near them and is cleaned up after 10 min. */
class RandomEventsTest {

    @Test
    void anEventWarnsItsPlayerThenSpawnsAndIsCleanedUp() throws Exception {
        GameStateManager gsm = GameStateManager.getInstance();
        RandomEventManager rem = RandomEventManager.getInstance();
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            // Separate sinks let the test tell the target's warning apart from anything sent to
            // the other player.
            List<Packet<?>> targetSees = new ArrayList<>(), otherSees = new ArrayList<>();
            ServerPlayer target = join(sts, "Target", targetSees);
            ServerPlayer other = join(sts, "Other", otherSees);
            sts.tick(2);
            sts.send(target, new SetGameModePayload("SOLO"));
            sts.send(target, new EventTogglePayload("SILENT_CREEPER", true));
            // Both interval payloads, the false one and the true one, carry -20; the loop below
            // still allows up to 6000 ticks, which is 5 minutes at 20 ticks a second.
            sts.send(target, new EventIntervalPayload("SILENT_CREEPER", false, -20));
            sts.send(target, new EventIntervalPayload("SILENT_CREEPER", true, -20));
            sts.startGame(target);
            // Toggling an event mid-game is refused.
            sts.send(other, new EventTogglePayload("SILENT_CREEPER", true));
            assertFalse(gsm.isPlayerEventEnabled(other.getUUID(), "SILENT_CREEPER"));

            // Within the 0..5 min interval the target is warned by a title; 5 s later a silent creeper
            // hunts the target, tracked as an event entity. The other player hears nothing.
            targetSees.clear();
            otherSees.clear();
            for (int i = 0; i <= 6000 && titles(targetSees) == 0; i++) sts.tick(1);
            assertEquals(1, titles(targetSees));
            List<Monster> before = creepers(target);
            // 99 ticks after the title the set of creepers near the target is unchanged and the
            // 100th tick adds one: 100 ticks is the 5 s delay.
            sts.tick(99);
            assertEquals(new HashSet<>(before), new HashSet<>(creepers(target)));
            sts.tick(1);
            List<Monster> spawned = creepers(target);
            // Removing the creepers that were already near leaves only the one the event spawned.
            spawned.removeAll(before);
            assertEquals(1, spawned.size());
            Monster creeper = spawned.get(0);
            assertTrue(rem.isEventEntity(creeper.getUUID()));
            assertEquals(target, ((Mob) creeper).getTarget());
            assertEquals(0, titles(otherSees));

            // Ten minutes on it is removed.
            UUID id = creeper.getUUID();
            // 12000 ticks is 10 minutes; after that the creeper must be removed and no longer
            // tracked as an event entity.
            sts.tick(12000);
            assertTrue(creeper.isRemoved());
            assertFalse(rem.isEventEntity(id));
        } finally {
            gsm.setCurrentPhase(GamePhase.LOBBY);
        }
    }

    @Test
    void aHungerBombHurtsItsTargetAndAddsHunger() throws Exception {
        GameStateManager gsm = GameStateManager.getInstance();
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            ServerPlayer target = sts.placePlayer("Target");
            ServerPlayer other = sts.placePlayer("Other");
            sts.tick(2);
            sts.send(target, new SetGameModePayload("SOLO"));
            sts.send(target, new EventTogglePayload("HUNGER_BOMB", true));
            sts.send(target, new EventIntervalPayload("HUNGER_BOMB", false, -20));
            sts.send(target, new EventIntervalPayload("HUNGER_BOMB", true, -20));
            sts.startGame(target);

            // The bomb is lit beside the target, who steps 2 blocks away; far off, another player
            // stands as near to a plain TNT. Both blasts hurt, only the bomb's adds 30 s of hunger.
            List<PrimedTnt> bombs = List.of();
            // Polls once per tick, up to 7000 ticks, for a primed TNT within 3 blocks of the
            // target's bounding box.
            for (int i = 0; i <= 7000 && bombs.isEmpty(); i++) {
                sts.tick(1);
                bombs = target.level().getEntitiesOfClass(PrimedTnt.class, target.getBoundingBox().inflate(3));
            }
            PrimedTnt bomb = bombs.get(0);
            target.teleportTo(target.level(), bomb.getX() + 2, bomb.getY(), bomb.getZ(), Set.of(), 0f, 0f, false);
            // Both players end up 2 blocks from a charge: the target 2 east of the bomb, the other
            // 40 east of it and so 2 from the plain TNT at +42, making the blasts comparable so
            // only the bomb's hunger tells them apart.
            other.teleportTo(target.level(), bomb.getX() + 40, bomb.getY(), bomb.getZ(), Set.of(), 0f, 0f, false);
            PrimedTnt plain = EntityTypes.TNT.create(target.level(), EntitySpawnReason.TRIGGERED);
            plain.setPos(bomb.getX() + 42, bomb.getY(), bomb.getZ());
            // A 40-tick fuse goes off within the 41 ticks below; the bomb must also be gone by
            // then.
            plain.setFuse(40);
            target.level().addFreshEntity(plain);
            sts.tick(41);
            assertTrue(bomb.isRemoved() && plain.isRemoved());
            for (ServerPlayer p : List.of(target, other)) assertTrue(p.isAlive() && p.getHealth() < p.getMaxHealth());
            // 30 s is 600 ticks; asking for more than 560 leaves room for ticks already spent
            // since the effect was applied.
            assertTrue(target.hasEffect(MobEffects.HUNGER) && target.getEffect(MobEffects.HUNGER).getDuration() > 560);
            assertFalse(other.hasEffect(MobEffects.HUNGER));
        } finally {
            gsm.setCurrentPhase(GamePhase.LOBBY);
        }
    }

    /** A player logged in over a connection whose packets the test reads. */
    private static ServerPlayer join(ServerTestSupport sts, String name, List<Packet<?>> sink) {
        // Packets the server sends to this player are added to the given list instead of going out
        // over a network channel.
        Connection connection = new Connection(PacketFlow.SERVERBOUND);
        connection.setPacketSink(sink::add);
        return sts.placePlayer(name, UUID.randomUUID(), connection);
    }

    private static long titles(List<Packet<?>> packets) {
        // Counts only title packets whose text contains "Silent", the warning the first test waits
        // for.
        return packets.stream().filter(p -> p instanceof ClientboundSetTitleTextPacket t
                && t.text().getString().contains("Silent")).count();
    }

    private static List<Monster> creepers(ServerPlayer near) {
        // A 24-block margin around the player's box is the search area; the type filter keeps
        // other monsters out.
        return near.level().getEntitiesOfClass(Monster.class, near.getBoundingBox().inflate(24),
                m -> m.getType() == net.minecraft.world.entity.EntityTypes.CREEPER);
    }
}
