package com.dorvobex;
import com.dorvobex.challenge.Challenge;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.lock.PickupGuard;

import io.netty.channel.ChannelFutureListener;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import net.minecraft.network.Connection;
import net.minecraft.network.DisconnectionDetails;
import net.minecraft.network.PacketListener;
import net.minecraft.network.ProtocolInfo;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.PacketFlow;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ServerSelfTest {

    private static ServerPlayer red1;
    private static ServerPlayer red2;
    private static ServerPlayer blue1;
    private static final List<String> FAILS = new ArrayList<>();
    private static int passes = 0;

    // ═══════════════════════════════════════════════════════════
    // 共用查詢
    // ═══════════════════════════════════════════════════════════

    private static ServerPlayer otherInTeam(GameStateManager.Team team, ServerPlayer exclude) {
        GameStateManager gsm = GameStateManager.getInstance();
        for (ServerPlayer p : new ServerPlayer[]{ red1, red2, blue1 }) {
            if (p != exclude && gsm.getPlayerTeam(p.getUUID()) == team) return p;
        }
        return null;
    }

    /**
     * Anyone not on RED, including players with no team, is treated as RED's opponent, so the
     * result is a BLUE player.
     */
    private static ServerPlayer enemyOf(ServerPlayer p) {
        GameStateManager.Team mine = GameStateManager.getInstance().getPlayerTeam(p.getUUID());
        GameStateManager.Team other = mine == GameStateManager.Team.RED ? GameStateManager.Team.BLUE : GameStateManager.Team.RED;
        return firstInTeam(other);
    }

    // ═══════════════════════════════════════════════════════════
    // 拾取鎖定（inv_slot_lock）
    // ═══════════════════════════════════════════════════════════

    private static void testPickupLock() {
        ChallengeManager cm = ChallengeManager.getInstance();
        GameStateManager gsm = GameStateManager.getInstance();
        ServerPlayer p = red1;
        check(p != null, "拾取锁定：假人就绪", p == null ? "无假人可用" : p.getName().getString());
        if (p == null) return;

        Inventory inv = p.getInventory();
        GameStateManager.GamePhase prevPhase = gsm.getCurrentPhase();
        Set<String> prevChallenges = new HashSet<>(cm.getPlayerChallenges(p.getUUID()));
        Challenge ic = cm.getChallenge("inv_slot_lock");
        int prevCustom = ic != null ? ic.getCustomValue() : -1;
        List<ItemStack> prevInv = new ArrayList<>();
        for (int i = 0; i < inv.getContainerSize(); i++) prevInv.add(inv.getItem(i).copy());

        try {
            // The pickup rule is checked during PLAYING, so the phase is forced here and restored
            // in finally.
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cm.setPlayerChallenges(p.getUUID(), new HashSet<>(Set.of("inv_slot_lock")));
            // With the custom value at 9, only hotbar slots 0-8 accept pickups and slots 9-35 are
            // locked for this test.
            if (ic != null) ic.setCustomValue(9); // 只留快捷欄 9 格可用

            // ① 可用格全滿 → 拒絕拾取（物品留在地上，不得進鎖定格）
            inv.clearContent();
            Item[] fillers = { Items.STONE, Items.DIRT, Items.GRAVEL, Items.SAND, Items.COBBLESTONE,
                    Items.OAK_LOG, Items.SANDSTONE, Items.CLAY, Items.BRICK };
            for (int slot = 0; slot < 9; slot++) inv.setItem(slot, new ItemStack(fillers[slot], 64));
            ItemStack incoming = new ItemStack(Items.DIAMOND, 5);
            boolean ok1 = PickupGuard.pickup(inv, incoming);
            boolean leakedToLocked = false;
            // A refused pickup must also leave every locked slot empty. A partial insert into 9-35
            // fails the check even when the return value is false.
            for (int slot = 9; slot < 36; slot++) if (!inv.getItem(slot).isEmpty()) leakedToLocked = true;
            // Refusal means the stack is untouched: still 5 diamonds, nothing consumed from the
            // ground entity.
            check(!ok1 && incoming.getCount() == 5 && !leakedToLocked,
                    "拾取锁定：可用格占满 → 拒绝拾取（不进锁定格）",
                    "收下=" + ok1 + "，地上剩余=" + incoming.getCount() + "，锁定格全空=" + !leakedToLocked);

            // ② 可用格有空位 → 正常拾取
            inv.setItem(4, ItemStack.EMPTY);
            boolean ok2 = PickupGuard.pickup(inv, incoming);
            check(ok2 && incoming.isEmpty() && inv.getItem(4).getItem() == Items.DIAMOND && inv.getItem(4).getCount() == 5,
                    "拾取锁定：可用格有空位 → 正常拾取",
                    "收下=" + ok2 + "，快捷栏第 5 格=" + inv.getItem(4).getCount() + " 个钻石");

            // ③ 與可用格同類未滿 → 繼續入可用格（不受鎖定格影響）
            inv.clearContent();
            inv.setItem(0, new ItemStack(Items.DIAMOND, 60));
            for (int slot = 1; slot < 9; slot++) inv.setItem(slot, new ItemStack(fillers[slot], 64));
            ItemStack more = new ItemStack(Items.DIAMOND, 12);
            boolean ok3 = PickupGuard.pickup(inv, more);
            // Slot 0 holds 60 diamonds and the rest of the hotbar is full, so 12 incoming can add
            // only 4 to reach 64. The other 8 stay on the ground and pickup still reports true.
            check(ok3 && inv.getItem(0).getCount() == 64 && more.getCount() == 8,
                    "拾取锁定：同类未满栈继续补堆（余量留在地上）",
                    "第 1 格=" + inv.getItem(0).getCount() + "，地上剩余=" + more.getCount());

            // ④ 未啟用規則 → 原版行為（可進 9~35）
            cm.disableChallenge(p.getUUID(), "inv_slot_lock");
            inv.clearContent();
            for (int slot = 0; slot < 9; slot++) inv.setItem(slot, new ItemStack(fillers[slot], 64));
            ItemStack plain = new ItemStack(Items.DIAMOND, 3);
            boolean ok4 = PickupGuard.pickup(inv, plain);
            boolean fellIntoMain = false;
            for (int slot = 9; slot < 36; slot++) if (inv.getItem(slot).getItem() == Items.DIAMOND) fellIntoMain = true;
            check(ok4 && plain.isEmpty() && fellIntoMain,
                    "拾取锁定：未开启规则 → 原版行为（可进 9~35）",
                    "收下=" + ok4 + "，落入主背包=" + fellIntoMain);
        } finally {
            // Restore runs whether a check passed, failed or threw, so the shared player leaves
            // this test with the same inventory, challenge set, custom value and phase it entered
            // with. prevInv was copied slot by slot before any change.
            for (int i = 0; i < inv.getContainerSize(); i++) inv.setItem(i, prevInv.get(i));
            inv.setChanged();
            // prevCustom is -1 only when the challenge is absent, so a real stored value of zero
            // or more is always put back.
            if (ic != null && prevCustom >= 0) ic.setCustomValue(prevCustom);
            cm.setPlayerChallenges(p.getUUID(), prevChallenges);
            gsm.setCurrentPhase(prevPhase);
        }
    }

    // ═══════════════════════════════════════════════════════════
    // 判定
    // ═══════════════════════════════════════════════════════════

    private static void check(boolean ok, String name, String detail) {
        if (ok) {
            passes++;
            DorvoBex.LOGGER.info("[SC-TEST][PASS] {} — {}", name, detail);
        } else {
            FAILS.add(name + " — " + detail);
            DorvoBex.LOGGER.error("[SC-TEST][FAIL] {} — {}", name, detail);
        }
    }

    /**
     * A connection that is always connected and discards all traffic and disconnects, so a server
     * player can exist with no real client.
     */
    static class FakeConnection extends Connection {
        FakeConnection() { super(PacketFlow.SERVERBOUND); }
        public <T extends PacketListener> void setupInboundProtocol(ProtocolInfo<T> protocol, T packetListener) {}
        public void setupOutboundProtocol(ProtocolInfo<?> protocol) {}
        public boolean isConnected() { return true; }
        public void send(Packet<?> packet) {}
        public void send(Packet<?> packet, ChannelFutureListener listener) {}
        public void send(Packet<?> packet, ChannelFutureListener listener, boolean flush) {}
        public void flushChannel() {}
        public void disconnect(Component reason) {}
        public void disconnect(DisconnectionDetails details) {}
    }
}
