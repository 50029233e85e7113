package com.dorvobex;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.smuggle.SmuggleManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

public class ServerSelfTest {

    private static MinecraftServerRef server;
    private static net.minecraft.server.level.ServerPlayer red1, red2, blue1;

    private static void testBatch61Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        // Phase and play style are saved so the finally block can restore them. The test changes
        // shared singleton state that other tests read.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // Scores and inventories are reset for all three players so the exact score checks
            // below start from zero.
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
                p.getInventory().clearContent();
            }

            sm.setup(srv);
            String key = sm.groupKeyOf(red1);
            sm.setBatchForTest(key, new net.minecraft.world.item.Item[]{
                    Items.IRON_INGOT, Items.BREAD, Items.GOLD_INGOT});
            sm.setSmuggleItemForTest(key, Items.DIRT);

            // ===== 开局发放两个不同的收纳袋 =====
            net.minecraft.world.item.Item redBundle = BuiltInRegistries.ITEM.getValue(
                    Identifier.fromNamespaceAndPath("minecraft", "red_bundle"));
            // The kit must give exactly one plain bundle (the value bag) and one red bundle (the
            // bribe bag). The red bundle is looked up by id because it is not referenced through
            // Items here.
            sm.initPlayerKit(red1);
            check(countItem(red1, Items.BUNDLE) == 1 && countItem(red1, redBundle) == 1,
                    "开局发放两个不同的收纳袋",
                    "价值收纳袋（棕色收纳袋）+ 贿赂收纳袋（红色收纳袋）");

            // 走私品 = 日常原材料 16 件；工具与武器（木剑/弓/石镐/铁剑）不属于走私品
            boolean smuggleValueOk = true;
            // All 16 everyday raw materials must count as contraband. Each of them is worth a
            // fixed 128 points when confiscated, as the case at line 125 relies on.
            for (net.minecraft.world.item.Item it : new net.minecraft.world.item.Item[]{
                    Items.DIRT, Items.COBBLESTONE, Items.OAK_LOG, Items.OAK_PLANKS, Items.STICK,
                    Items.SAND, Items.GRAVEL, Items.WHEAT, Items.STRING, Items.LEATHER,
                    Items.FLINT, Items.BONE, Items.FEATHER, Items.SUGAR_CANE, Items.CLAY_BALL, Items.ROTTEN_FLESH}) {
                if (!SmuggleManager.isSmuggleItem(it)) smuggleValueOk = false;
            }
            // Tools and weapons must not count as contraband, even though they are everyday items.
            boolean noToolsAsSmuggle = !SmuggleManager.isSmuggleItem(Items.WOODEN_SWORD)
                    && !SmuggleManager.isSmuggleItem(Items.BOW)
                    && !SmuggleManager.isSmuggleItem(Items.STONE_PICKAXE)
                    && !SmuggleManager.isSmuggleItem(Items.IRON_SWORD);
            // Contraband must not overlap the public goods pool. Diamond and bread appear in
            // batches and so must not count as contraband.
            boolean poolDisjoint = !SmuggleManager.isSmuggleItem(Items.DIAMOND)
                    && !SmuggleManager.isSmuggleItem(Items.BREAD);
            check(smuggleValueOk && noToolsAsSmuggle && poolDisjoint,
                    "走私品固定 128 分（与公开商品池不相交）",
                    "走私品池 16 件日常原材料全部 128 分；工具与武器已从违禁品列表移除（木剑/弓/石镐/铁剑皆非违禁品）；钻石/面包不属于走私品");

            // ===== 受贿：贿赂总价给检察官 + 价值收纳袋兑换入分，物品栏散装不动 =====
            sm.setBatchForTest(sm.groupKeyOf(red1), new net.minecraft.world.item.Item[]{
                    Items.DIAMOND, Items.GOLD_INGOT, Items.IRON_INGOT});
            sm.setSmuggleItemForTest(sm.groupKeyOf(red1), Items.DIRT);
            gsm.setScore(red1.getUUID(), 10);
            gsm.setScore(red2.getUUID(), 0);
            red1.getInventory().add(new ItemStack(Items.GOLD_INGOT, 1)); // 物品栏里"贵重"但散装
            // 价值收纳袋里放 铁锭×2
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            // 贿赂收纳袋放 2 钻石（总价 16），给检察官
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.DIAMOND, 2));
            boolean accepted = sm.initiate(red1, red2);
            check(accepted, "检查发起（首次无冷却限制）", "initiate=true（该玩家尚无可冷却/检察官记忆）");
            // Decision 0 accepts the bribe. Two diamonds at 8 each give red2 16. The value bag's 2
            // iron ingots then go to red1's score (10 → 18), and the loose gold ingot stays in the
            // inventory and scores nothing.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 0);
            check(gsm.getScore(red2.getUUID()) == 16, "受贿：检察官获得贿赂物品总价",
                    "red2 +16（2 钻石×8）");
            check(sm.bribeBagFor(red1.getUUID()).isEmpty(), "受贿：贿赂收纳袋清空", "red1 贿赂袋已清空");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(), "受贿通行：货物袋清空", "价值收纳袋已清空");
            check(gsm.getScore(red1.getUUID()) == 18, "受贿通行：价值袋兑换入分",
                    "价值袋铁锭×2 = +8 分（10 → 18）；散装金锭不动不计分");
            // 背包里的散装品不动：只有价值收纳袋被消耗兑换
            check(countItem(red1, Items.GOLD_INGOT) == 1, "受贿：物品栏散装保留不动",
                    "金锭 1 个在物品栏里不动（用户规则 ①）");
            check(!sm.isAwaitingDecision(red1.getUUID()), "受贿：检查结束", "pending 已清除");

            // ===== 检查无走私品：赔偿 + 价值收纳袋兑换 =====
            red1.getInventory().clearContent();
            // 物品栏里是散装铁锭×3：不算货物、不动
            red1.getInventory().add(new ItemStack(Items.IRON_INGOT, 3));
            // 价值收纳袋里放 铁锭×2；贿赂收纳袋里的泥土与面包不算货物
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            // Dirt is contraband, but in the bribe bag it does not count as evidence. Both
            // bribe-bag stacks must keep their counts.
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.DIRT, 1));
            sm.bribeBagFor(red1.getUUID()).setItem(1, new ItemStack(Items.BREAD, 2));
            gsm.setScore(red1.getUUID(), 10);
            gsm.setScore(red2.getUUID(), 20);
            // Each case clears the initiate limits first. Without this, the cooldown or the
            // last-prosecutor memory left by the previous case would make initiate fail.
            sm.clearProsecuteLimitsForTest();
            sm.initiate(red1, red2);
            // With decision 1 and no contraband in the value bag, red2 pays compensation to red1.
            // The bag holds 8 points of goods and the expected compensation is 2, so red2 goes 20
            // → 18 and red1 goes 10 + 2 + 8 = 20.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 1);
            check(gsm.getScore(red2.getUUID()) == 18 && gsm.getScore(red1.getUUID()) == 20,
                    "检查无走私品：赔偿 + 价值袋兑换",
                    "货品 8 分 → red2 -2 赔偿；red1 +2 赔偿 +8 价值袋兑换（10+2+8=20）");
            check(sm.bribeBagFor(red1.getUUID()).getItem(0).getCount() == 1
                            && sm.bribeBagFor(red1.getUUID()).getItem(1).getCount() == 2,
                    "贿赂袋不算走私证据且不受影响", "袋中泥土+面包保留");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(), "无走私品放行：价值袋清空兑换",
                    "价值收纳袋已清空");
            check(countItem(red1, Items.IRON_INGOT) == 3, "无走私品放行：散装货品保留",
                    "铁锭 3 个在物品栏里不动（用户规则 ①）");

            // ===== 检查有走私品：价值收纳袋没收给检察官 =====
            red1.getInventory().clearContent();
            // 物品栏里的散装钻石与泥土不受影响
            red1.getInventory().add(new ItemStack(Items.DIAMOND, 1));
            red1.getInventory().add(new ItemStack(Items.DIRT, 1));
            // 价值收纳袋里放 铁锭×2 + 泥土×1（走私品）；贿赂收纳袋放面包×1
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(Items.DIRT, 1));
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.BREAD, 1));
            gsm.setScore(red1.getUUID(), 10);
            gsm.setScore(red2.getUUID(), 0);
            sm.clearProsecuteLimitsForTest();
            sm.initiate(red1, red2);
            // Contraband in the value bag means the whole bag goes to the prosecutor: 2 iron
            // ingots (8) plus 1 dirt (128) gives red2 136. The loose diamond and dirt in the
            // inventory must not be touched.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 1);
            check(gsm.getScore(red2.getUUID()) == 136, "检查有走私品：没收价值袋给检察官",
                    "red2 +136（价值袋铁锭 8 + 走私品 128）");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(), "没收：价值收纳袋清空",
                    "价值袋里的铁锭+泥土都被没收");
            check(countItem(red1, Items.DIAMOND) == 1 && countItem(red1, Items.DIRT) == 1,
                    "没收：物品栏不受影响",
                    "散装钻石+泥土都在物品栏里不动（用户规则 ①）");
            check(sm.bribeBagFor(red1.getUUID()).getItem(0).getCount() == 1,
                    "没收：贿赂袋不受影响", "袋中 1 个面包保留");

            // ===== 互斥与按检查员冷却：检查中禁止新发起；发起书 2 分钟冷却；同一检查员不能连续 =====
            sm.clearProsecuteLimitsForTest();
            // While red2 and blue1 are in an inspection, any initiate that involves either of them
            // must return false, whichever side they would take.
            sm.initiate(red2, blue1);
            check(!sm.initiate(red1, blue1) && !sm.initiate(blue1, red2),
                    "检查互斥：检查室使用中禁止新发起",
                    "对检查中双方发起均被拒");
            // dropPending clears only the pending state. The time cooldown and the memory of the
            // last prosecutor stay, so the next initiate by red2 still fails.
            sm.dropPending(red2.getUUID()); // 仅清挂起态；按检查员记忆保留 → red2 不能再选 blue1
            check(!sm.initiate(red2, blue1),
                    "发起书 2 分钟冷却",
                    "刚发起过（red2）→ 冷却期内再次发起被拒");
            // Only the time cooldown is cleared here. If this initiate still fails, the rejection
            // comes from the rule against picking the same prosecutor (blue1) twice in a row.
            sm.clearProsecuteCooldownForTest(); // 只清时间冷却，保留按检查员记忆
            check(!sm.initiate(red2, blue1),
                    "不能连续选同一位检察官",
                    "上次检察官=blue1 → 再次选 blue1 被拒");
            sm.clearProsecuteLimitsForTest();
            check(sm.initiate(red2, blue1),
                    "清除发起限制后可再发起",
                    "冷却计时与检察官记忆均清空后立即再发起成功");
            // The last pending inspection is dropped so no open inspection carries over into the
            // next test.
            sm.dropPending(red2.getUUID());
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

    // ---------- 第62批 自测 ----------

    private static void testBatch62Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
                p.getInventory().clearContent();
            }
            sm.setup(srv);

            // ===== 开箱机会机制移除：拾取不拦截 =====
            // 批次物品含铁锭/面包/金锭
            sm.groupKeyOf(red1);
            sm.setBatchForTest(sm.groupKeyOf(red1), new net.minecraft.world.item.Item[]{
                    Items.IRON_INGOT, Items.BREAD, Items.GOLD_INGOT});
            sm.setSmuggleItemForTest(sm.groupKeyOf(red1), Items.DIRT);
            sm.initPlayerKit(red1);
            // 直接用 ItemEntity.playerTouch 模拟拾取
            net.minecraft.world.entity.item.ItemEntity item = new net.minecraft.world.entity.item.ItemEntity(
                    red1.level(), red1.getX(), red1.getY(), red1.getZ(),
                    new ItemStack(Items.IRON_INGOT, 1));
            // playerTouch is called directly, standing in for a real pickup. The iron ingot must
            // go straight into the inventory without being intercepted.
            item.playerTouch(red1);
            check(countItem(red1, Items.IRON_INGOT) == 1, "开箱机会机制移除：拾取恢复正常",
                    "playerTouch 直接进背包（无拦截）");

            // ===== 通行兑换：只计价值收纳袋里本批次的物品 =====
            red1.getInventory().clearContent();
            // The value bag is filled directly, so the pickup test above does not affect it. The
            // inventory is cleared first so countItem only sees what each case adds.
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.DIAMOND, 1));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(Items.STONE, 3));
            sm.bribeBagFor(red1.getUUID()).clearContent();
            gsm.setScore(red1.getUUID(), 5);
            gsm.setScore(red2.getUUID(), 0);
            sm.initiate(red1, red2);
            // Diamond is outside the batch set at line 186, and stone is in no batch, so both
            // score 0 and red1 stays at 5. The value bag is still emptied.
            sm.decide(srv, red2.getUUID(), red1.getUUID(), 0); // 受贿
            // 钻石（非本批次）+ 石块 均 0 分；价值袋不论是否计分都清空
            check(gsm.getScore(red1.getUUID()) == 5 && sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "通行兑换：非本批次物品 0 分但价值袋仍清空",
                    "钻石（非当前批次）+ 石块均 0 分 → 分数仍 5；价值袋清空（袋子语义）");

            // ===== 超时自动视为受贿 =====
            red1.getInventory().clearContent();
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.IRON_INGOT, 2));
            sm.bribeBagFor(red1.getUUID()).setItem(0, new ItemStack(Items.GOLD_INGOT, 1));
            gsm.setScore(red1.getUUID(), 0);
            gsm.setScore(red2.getUUID(), 0);
            sm.clearProsecuteLimitsForTest();
            sm.initiate(red1, red2);
            // The pending record is read before dropPending, because dropPending removes it; the
            // record keeps the initiator position that the timeout path uses to send red1 back.
            SmuggleManager.PendingProsecution pp62 = sm.awaitingRecord(red1.getUUID());
            BlockPos from62 = pp62.fromInitiator();
            sm.dropPending(red1.getUUID());
            // Timeout is treated as accepting the bribe: the gold ingot in the bribe bag gives
            // red2 +4, and the two iron ingots in the value bag give red1 +8. Both bags must end
            // empty, and red1 must stand on the block recorded at initiate.
            sm.timeoutAutoAcceptBribe(srv, pp62);
            // 铁锭×2 = +8 分；被检查者回到发起时的位置
            check(gsm.getScore(red2.getUUID()) == 4 && gsm.getScore(red1.getUUID()) == 8
                            && sm.bribeBagFor(red1.getUUID()).isEmpty()
                            && sm.valueBagFor(red1.getUUID()).isEmpty()
                            && red1.blockPosition().equals(from62),
                    "超时自动视为受贿（含回原位）", "检察官 +4（贿赂袋）+ 被检查者 +8（货物袋兑换），双袋清空，回原位");
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (net.minecraft.server.level.ServerPlayer p : new net.minecraft.server.level.ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

}
