package com.dorvobex;

import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.smuggle.SmuggleManager;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * Server-side self test of the stowaway mode; it changes global game state and three live players,
 * so it must run only on a test server with red1, red2 and blue1 already set.
 */
public class ServerSelfTest {
    private static MinecraftServerRef server;
    private static ServerPlayer red1, red2, blue1;

    private static void testStowaway() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager cm = ChallengeManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();

        // 备份全局状态，测试后恢复
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        // The challenge sets are copied into new HashSets so the restore in finally still has the
        // old ids after clearPlayerChallenges empties the live sets.
        Map<UUID, Set<String>> savedChallenges = new HashMap<>();
        for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
            savedChallenges.put(p.getUUID(), new HashSet<>(cm.getPlayerChallenges(p.getUUID())));
        }

        // Everything below changes shared manager state, so the finally block must run even when a
        // check or call throws.
        try {
            // 0) 环境准备：偷渡模式、游戏进行中
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 10);
                p.getInventory().clearContent();
            }
            sm.setup(srv);

            // 1) 检查室构建
            check(sm.hasCabin(), "检查室构建", "cabinSpot A/B 已就位");

            // 2) 价值物品随机档位：每件为 8/4/2 档，每批最多 1 个 8 分档，批内不重复
            String key = sm.groupKeyOf(red1);
            Item[] batch = sm.batchFor(key);
            // A batch holds three items and all three must be 8, 4 or 2; two of them may share a
            // tier (for example 4, 4, 2), but only one may be 8.
            boolean tiersOk = batch != null && batch.length == 3;
            boolean distinctOk = batch != null && batch[0] != batch[1] && batch[1] != batch[2] && batch[0] != batch[2];
            int eightCount = 0;
            if (batch != null) {
                for (Item it : batch) {
                    int v = SmuggleManager.publicValueOf(it);
                    if (v != 8 && v != 4 && v != 2) tiersOk = false;
                    if (v == 8) eightCount++;
                }
            }
            check(tiersOk, "价值物品随机档位", "三件均为 8/4/2 档（同档可多件）");
            check(eightCount <= 1, "每批最多 1 个 8 分物品", "本批 8 分档数量 = " + eightCount);
            check(distinctOk, "批内物品不重复", "三件互不相同");

            // 3) 价值收纳袋：可正常存放货物
            sm.initPlayerKit(red1);
            SimpleContainer cont = sm.valueBagFor(red1.getUUID());
            cont.setItem(0, new ItemStack(Items.IRON_INGOT, 3));
            check(!cont.isEmpty() && cont.getItem(0).getCount() == 3,
                    "价值收纳袋可存放货物", "袋容器正常存取（检查通行时结算）");
            cont.clearContent();

            // 4) 检查室内禁止丢弃物品
            gsm.setScore(red2.getUUID(), 10);
            // red2 had its score set to 10 just before this call; blue1 is left out of this
            // pairing so it can test refusals in step 5 and free dropping in step 7.
            boolean initiated = sm.initiate(red1, red2);
            check(initiated && sm.isInInspection(red1.getUUID()) && sm.isInInspection(red2.getUUID()),
                    "检查室判定", "检察官与被检查者均处于检查室");
            red2.getInventory().add(new ItemStack(Items.DIRT, 5));
            int dirtBefore2 = countItem(red2, Items.DIRT);
            // The stack is taken out of the inventory before the drop, so the count only matches
            // dirtBefore2 again if the drop puts the stack back.
            ItemStack tossed2 = takeFirstItem(red2, Items.DIRT);
            McCompat.drop(red2, tossed2, false, true);
            check(countItem(red2, Items.DIRT) == dirtBefore2, "检查室禁丢弃（被检查者）",
                    "丢弃被拦截，" + tossed2.getCount() + " 个泥土退回背包");
            // 检察官丢弃也被拦截
            red1.getInventory().add(new ItemStack(Items.DIRT, 3));
            int dirtBefore1 = countItem(red1, Items.DIRT);
            ItemStack tossed1 = takeFirstItem(red1, Items.DIRT);
            McCompat.drop(red1, tossed1, false, true);
            check(countItem(red1, Items.DIRT) == dirtBefore1, "检查室禁丢弃（检察官）",
                    "丢弃被拦截，" + tossed1.getCount() + " 个泥土退回背包");

            // 5) 检查互斥：检查对子内，任一人待检查时拒绝任何新的发起
            boolean busyToProsecutor = !sm.initiate(blue1, red1);
            boolean busyToTarget = !sm.initiate(blue1, red2);
            check(busyToProsecutor && busyToTarget, "检查互斥：两人待检查时禁止新发起",
                    "blue1 对检查室内的 red1/red2 发起均被拒");
            sm.dropPending(red1.getUUID());

            // 6) 检查发起书：死亡时暂存不掉落，重生后返还且不复制
            ItemStack prosecuteBook = new ItemStack(Items.BOOK, 1);
            prosecuteBook.set(DataComponents.CUSTOM_NAME, Component.literal("§b检查发起书"));
            ItemStack wrongModeBook = new ItemStack(Items.BOOK, 1);
            wrongModeBook.set(DataComponents.CUSTOM_NAME, Component.literal("§5指认书"));
            Inventory invBk = red1.getInventory();
            // Old books are removed first so the later count of exactly 1 measures only the
            // returned book.
            for (int i = 0; i < invBk.getContainerSize(); i++) {
                if (invBk.getItem(i).is(Items.BOOK)) invBk.setItem(i, ItemStack.EMPTY);
            }

            float savedHpBk = red1.getHealth();
            // Health is set to zero around the death-drop calls and put back to at least 1
            // afterwards, so red1 is left alive for the respawn return.
            red1.setHealth(0.0F);
            check(gsm.handleModeBookDeathDrop(red1, prosecuteBook),
                    "检查发起书死亡不掉落：拦截暂存", "handleModeBookDeathDrop=true（1 本暂存）");
            check(!gsm.handleModeBookDeathDrop(red1, wrongModeBook),
                    "道具书按模式区分：走私模式指认书不受保护", "仅检查发起书受保护");
            check(!gsm.handleModeBookDeathDrop(red1, new ItemStack(Items.BREAD, 1)),
                    "检查发起书死亡不掉落：普通物品照常掉落", "面包不受保护");
            red1.setHealth(Math.max(1.0F, savedHpBk));

            gsm.returnKeptBooksOnRespawn(red1, false);
            check(countItem(red1, Items.BOOK) == 1, "检查发起书重生返还",
                    "背包返还 1 本");
            // The second call checks that the stored book was removed: a second return must not
            // add another book.
            gsm.returnKeptBooksOnRespawn(red1, false);
            check(countItem(red1, Items.BOOK) == 1, "检查发起书暂存清零（无复制）",
                    "重复返还不叠加");

            // 7) 非检查室内丢弃不受影响：在检查室外丢弃正常掉落
            blue1.getInventory().add(new ItemStack(Items.DIRT, 2));
            int dirtBeforeB = countItem(blue1, Items.DIRT);
            ItemStack tossedB = takeFirstItem(blue1, Items.DIRT);
            // Outside inspection the drop is expected to create an entity; it is discarded so the
            // test leaves no items in the world.
            ItemEntity entity2 = McCompat.drop(blue1, tossedB, false, true);
            if (entity2 != null) entity2.discard(); // 清理测试掉落物
            check(countItem(blue1, Items.DIRT) == dirtBeforeB - tossedB.getCount(),
                    "非检查室丢弃不受影响", "blue1 丢弃成功（无全局拦截）");
        } finally {
            // 恢复全局状态 + 清理测试痕迹
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                // Scores are set to 0, not to their earlier values, so any score a player had
                // before the test is lost.
                gsm.setScore(p.getUUID(), 0);
                cm.clearPlayerChallenges(p.getUUID());
                for (String id : savedChallenges.get(p.getUUID())) {
                    cm.enableChallenge(p.getUUID(), id);
                }
            }
        }
    }
}
