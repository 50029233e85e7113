package com.dorvobex;

import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.smuggle.SmuggleManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * In-server self-test for the smuggle and civilization play styles. It drives the real managers
 * through their test hooks, and every batch restores the game state it changed when it finishes.
 */
public class ServerSelfTest {

    /**
     * red1, red2 and blue1 are the test players. Each batch clears their inventories and scores
     * before and after running.
     */
    private static MinecraftServerRef server;
    private static ServerPlayer red1, red2, blue1;

    // ===== 第67批：走私·价值袋 + 收纳袋 + 随机 =====

    private static void testBatch67Features() {
        // Saves the current phase and play style first, so the finally block can put them back
        // even if a check throws partway through.
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            sm.setup(srv);
            // Clears inventories and scores first, so items or points left by earlier batches
            // can't skew the totals checked below.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
            Item GOLD = Items.GOLD_INGOT;
            Item IRON = Items.IRON_INGOT;
            Item DIAMOND = Items.DIAMOND;
            Item DIRT = Items.DIRT;
            Item COBBLE = Items.COBBLESTONE;

            // --- 价值袋兑换（批次感知分值）---
            String key = sm.groupKeyOf(red1);
            // The batch and smuggle item are set by hand, so the per-item values are fixed:
            // diamond 8, gold 4, iron 4, and the smuggle item 128.
            sm.setBatchForTest(key, new Item[]{DIAMOND, GOLD, IRON});
            sm.setSmuggleItemForTest(key, DIRT);
            // 价值袋预存价值物品：钻石 2×8=16 + 金 3×4=12 + 走私品 1×128=128，合计 156
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(DIAMOND, 2));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(GOLD, 3));
            sm.valueBagFor(red1.getUUID()).setItem(2, new ItemStack(DIRT, 1));
            // The bag is scored against the current batch: 2×8 + 3×4 + 1×128 = 156.
            check(sm.redeemValueBagForTest(red1) == 156,
                    "\u4ef7\u503c\u888b\u5151\u6362\uff08\u6279\u6b21\u611f\u77e5\uff09",
                    "\u94bb\u77f3 2\u00d78 + \u91d1\u952d 3\u00d74 + \u8d70\u79c1\u54c1 1\u00d7128 = 156 \u5206");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "\u4ef7\u503c\u888b\u5151\u6362\u540e\u6e05\u7a7a", "\u4ef7\u503c\u888b\u6e05\u7a7a");

            // --- 物品栏里的散装物品不受兑换影响 ---
            red1.getInventory().add(new ItemStack(GOLD, 5));
            red1.getInventory().add(new ItemStack(DIRT, 10));
            // The gold count is taken before redeeming, so the later check can show that redeeming
            // leaves inventory gold alone.
            int countBefore = countItem(red1, GOLD);
            check(countItem(red1, DIRT) == 10,
                    "\u6563\u88c5\u4ef7\u503c\u7269\u54c1\uff1a\u5151\u6362\u524d\u7269\u54c1\u680f\u6ce5\u571f\u00d710",
                    "\u6563\u88c5\u8d70\u79c1\u54c1\u8fd8\u5728\u7269\u54c1\u680f\u91cc");
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(IRON, 1));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(COBBLE, 1));
            // Cobblestone is not in the batch and scores 0, so only the single iron ingot counts:
            // 1×4 = 4.
            check(sm.redeemValueBagForTest(red1) == 4,
                    "\u6563\u88c5\u4e0d\u53d7\u5f71\u54cd\uff1a\u53ea\u6709\u4ef7\u503c\u888b\u8ba1 4 \u5206",
                    "\u94c1\u952d 4 \u5206\uff1b\u5706\u77f3\u4e0d\u8ba1\u5206\uff1b\u7269\u54c1\u680f\u6563\u88c5\u4e0d\u52a8");
            check(countItem(red1, GOLD) == countBefore,
                    "\u6563\u88c5\u4e0d\u53d7\u5f71\u54cd\uff1a\u7269\u54c1\u680f\u91d1\u952d\u4fdd\u7559",
                    "redeemValueBag \u4e0d\u78b0\u7269\u54c1\u680f");
            check(countItem(red1, DIRT) == 10,
                    "\u6563\u88c5\u4e0d\u53d7\u5f71\u54cd\uff1a\u7269\u54c1\u680f\u6ce5\u571f\u00d710 \u4fdd\u7559",
                    "\u6563\u88c5\u8d70\u79c1\u54c1\u4e0d\u8ba1\u5165 hasSmuggleGood \u4e5f\u4e0d\u8ba1\u5165\u5151\u6362");
            // The 10 dirt still sit in the inventory. This check shows the smuggle-good test reads
            // only the bag.
            check(!sm.hasSmuggleGood(red1), "hasSmuggleGood \u53ea\u770b\u4ef7\u503c\u888b",
                    "\u4ef7\u503c\u888b\u5df2\u6e05\uff0c\u7269\u54c1\u680f\u91cc 10 \u4e2a\u6ce5\u571f\u4e0d\u7b97\u8d70\u79c1\u8bc1\u636e");

            // --- 走私品批次上限：第二次同批次 0 分 ---
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(DIRT, 3));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(IRON, 1));
            // This batch's smuggle item was already redeemed once above, so these 3 dirt score 0
            // instead of 3×128. Only the iron's 4 points remain.
            check(sm.redeemValueBagForTest(red1) == 4,
                    "\u8d70\u79c1\u54c1\u6279\u6b21\u4e0a\u9650\uff1a\u7b2c\u4e8c\u6b21 0 \u5206",
                    "\u6ce5\u571f 3\u00d7128 \u4f46\u540d\u989d\u5df2\u7528 \u2192 0 \u5206\uff1b\u94c1\u952d 4 \u5206 = 4");
            // The bag is emptied whether its contents scored or not.
            check(sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "\u8d70\u79c1\u54c1\u6279\u6b21\u4e0a\u9650\uff1a\u7b2c\u4e8c\u6b21\u4ef7\u503c\u888b\u4ecd\u6e05\u7a7a",
                    "\u888b\u5b50\u8bed\u4e49\uff1a\u4e0d\u7ba1\u8ba1\u4e0d\u8ba1\u5206\u90fd\u6e05");

            // --- 批次更换后旧货物 0 分 ---
            red1.getInventory().clearContent();
            sm.valueBagFor(red1.getUUID()).setItem(0, new ItemStack(GOLD, 10));
            sm.valueBagFor(red1.getUUID()).setItem(1, new ItemStack(DIRT, 20));
            // 换成圆石批次：旧批货物全变 0 分
            sm.setBatchForTest(key, new Item[]{COBBLE, COBBLE, COBBLE});
            sm.setSmuggleItemForTest(key, COBBLE);
            check(sm.redeemValueBagForTest(red1) == 0,
                    "\u6279\u6b21\u66f4\u6362\u540e\u65e7\u8d27\u7269 0 \u5206",
                    "\u4e0a\u6279\u91d1\u952d\uff088 \u5206/\u4e2a\uff09+ \u6ce5\u571f\uff08128 \u5206/\u4e2a\uff09\u5168\u53d8 0 \u5206");
            check(sm.valueBagFor(red1.getUUID()).isEmpty(),
                    "\u6279\u6b21\u66f4\u6362\u540e\u65e7\u8d27\u7269\uff1a\u4ef7\u503c\u888b\u4ecd\u6e05\u7a7a",
                    "\u888b\u5b50\u8bed\u4e49\uff1a\u4e0d\u7ba1\u8ba1\u4e0d\u8ba1\u5206\u90fd\u6e05");

            // --- 独立随机：双队走私品互不相同 ---
            sm.setSmuggleItemForTest("RED", DIRT);
            sm.refreshBatchForTest("BLUE");
            check(sm.smuggleItemForTest("BLUE") != DIRT,
                    "\u53cc\u961f\u8d70\u79c1\u54c1\u72ec\u7acb\u968f\u673a\uff08\u4e92\u4e0d\u91cd\u590d\uff09",
                    "BLUE \u91cd\u63b7\u540e \u2260 RED \u7684\u6ce5\u571f");

            // --- 收纳袋互存禁放 ---
            SmuggleManager.ValueBagContainer vc = (SmuggleManager.ValueBagContainer) sm.valueBagFor(red1.getUUID());
            // Three rows make 27 bag slots at menu indices 0 to 26. The player's main inventory
            // follows at 27 to 53 and the hotbar at 54 to 62.
            ChestMenu bagMenu = ChestMenu.threeRows(3, red1.getInventory(), vc);
            Item redBundle =
                    BuiltInRegistries.ITEM.getValue(Identifier.fromNamespaceAndPath("minecraft", "red_bundle"));
            // 手持收纳袋点袋子格 → PICKUP → 取消
            bagMenu.setCarried(new ItemStack(Items.BUNDLE, 1));
            // Clicking a bag slot while carrying a bundle is a deposit, so it must be blocked.
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u68d5\u888b\u70b9\u888b\u683c\u62e6\u622a",
                    "PICKUP \u653e\u7f6e\u88ab\u53d6\u6d88\uff08\u70b9\u51fb\u65e0\u53cd\u9988\uff09");
            // 手持红袋同样
            bagMenu.setCarried(new ItemStack(redBundle, 1));
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u7ea2\u888b\u540c\u6837\u62e6\u622a",
                    "\u7ea2\u888b\u4e5f\u662f\u6536\u7eb3\u888b\u9053\u5177");
            // 手持普通物品点袋子格 → 不拦截
            bagMenu.setCarried(new ItemStack(IRON, 1));
            check(!SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u754c\u9762\u975e\u6536\u7eb3\u888b\u9053\u5177\u653e\u884c",
                    "\u624b\u6301\u94c1\u952d\u70b9\u888b\u683c\u4e0d\u62e6\u622a");
            // 空手 PICKUP 不拦截（拿取）
            bagMenu.setCarried(ItemStack.EMPTY);
            check(!SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.PICKUP),
                    "\u6536\u7eb3\u888b\u754c\u9762\u62ff\u53d6\u653e\u884c",
                    "\u7a7a\u624b PICKUP \u4e0d\u62e6\u622a");
            // shift 点背包里的收纳袋 → QUICK_MOVE 存入 → 拦截
            red1.getInventory().setItem(9, new ItemStack(Items.BUNDLE, 1));
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 27, 0, ContainerInput.QUICK_MOVE),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u80cc\u5305 shift \u5b58\u5165\u62e6\u622a",
                    "shift \u70b9\u80cc\u5305\u91cc\u7684\u6536\u7eb3\u888b = \u5b58\u5165\u88ab\u53d6\u6d88");
            // The bundle is removed again so it can't affect the later SWAP cases.
            red1.getInventory().setItem(9, ItemStack.EMPTY);
            // 数字键换位（SWAP）把收纳袋换进袋子格 → 拦截
            red1.getInventory().setItem(0, new ItemStack(Items.BUNDLE, 1));
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.SWAP),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u6570\u5b57\u952e\u6362\u4f4d\u62e6\u622a",
                    "\u5feb\u6377\u680f\u6536\u7eb3\u888b\u4f1a\u6362\u8fdb\u888b\u754c\u9762 \u2192 \u53d6\u6d88");
            // 数字键换位放行：快捷栏换普通物品不拦截
            red1.getInventory().setItem(0, new ItemStack(IRON, 1));
            check(!SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.SWAP),
                    "\u6570\u5b57\u952e\u6362\u4f4d\u653e\u884c\uff08\u76ee\u6807=\u666e\u901a\u7269\u54c1\uff09",
                    "\u5feb\u6377\u680f\u94c1\u952d\u4e0e\u888b\u683c\u4ea4\u6362\u4e0d\u62e6\u622a");
            // 拖拽放置（QUICK_CRAFT）：手持收纳袋拖过袋格 → 取消
            bagMenu.setCarried(new ItemStack(Items.BUNDLE, 1));
            // QUICK_CRAFT is checked with a bundle carried over bag slot 0 and must be blocked.
            check(SmuggleManager.blockBagKeyDeposit(bagMenu, red1, 0, 0, ContainerInput.QUICK_CRAFT),
                    "\u6536\u7eb3\u888b\u4e92\u5b58\u7981\u653e\uff1a\u62d6\u62fd\u653e\u7f6e\u62e6\u622a",
                    "QUICK_CRAFT \u624b\u6301\u6536\u7eb3\u888b\u4e00\u5f8b\u53d6\u6d88");
            // The carried stack is cleared so the bundle doesn't stay on the cursor after the
            // test.
            bagMenu.setCarried(ItemStack.EMPTY);
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            // Reset clears the test batches, bag contents and redemption records set above.
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                p.getInventory().clearContent();
                gsm.setScore(p.getUUID(), 0);
            }
        }
    }

    // ===== 第68批：文明模式·前置方块产出 =====

    private static void testBatch68Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        ServerLevel level = srv.overworld();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            // Zones are searched in chunk coordinates around the playing spawn.
            ChunkPos center = ChunkPos.containing(gsm.getPlayingSpawn());

            // --- 找石头区，放箱子到区中心，注册前置 ---
            ChunkPos stoneChunk = null;
            // Scans a 15×15-chunk square (offsets -7 to 7) in x-then-z order and keeps the first
            // stone zone. The labelled break leaves both loops at once.
            outer:
            for (int cx = -7; cx <= 7; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone zz = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                    if (zz != null && zz.type == CivilizationManager.ZoneType.STONE) {
                        stoneChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                        break outer;
                    }
                }
            }
            check(stoneChunk != null,
                    "\u77f3\u5934\u533a\u7aef\u5230\u7aef\uff1a\u533a\u5757\u5b58\u5728",
                    stoneChunk == null ? "\u65e0" : "OK");
            // If no zone is found, the failed check above already records it and the production
            // steps are skipped.
            if (stoneChunk != null) {
                CivilizationManager.Zone zone = cv.zoneAt(stoneChunk);
                GameStateManager.Team savedOwner = zone.owner;
                // The owner is set to RED only for this test. The saved owner is restored after
                // the checks.
                zone.owner = GameStateManager.Team.RED;
                // The chest goes at the chunk's centre column (+8 on x and z), one block above the
                // WORLD_SURFACE height.
                BlockPos chestPos = new BlockPos(
                        stoneChunk.getMinBlockX() + 8,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE,
                                stoneChunk.getMinBlockX() + 8, stoneChunk.getMinBlockZ() + 8) + 1,
                        stoneChunk.getMinBlockZ() + 8);
                // The wood is placed 3 blocks away on x and z, so it does not touch the chest.
                // This checks that the prerequisite only has to be in the zone, not adjacent.
                BlockPos woodPos = chestPos.offset(3, 0, 3);
                // Both original block states are saved so the world can be put back after the
                // test.
                BlockState savedChest = level.getBlockState(chestPos);
                BlockState savedWood = level.getBlockState(woodPos);
                // Flag 3 both notifies neighbours and sends the change to clients.
                level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
                // The chest is registered as a facility right after placing it, so production can
                // find it.
                cv.registerFacility(chestPos);
                // --- 未放置前置时产出 0 ---
                cv.produceZoneForTest(level, stoneChunk);
                // Production with no prerequisite registered must leave the chest empty.
                int stone0 = countInContainer(level, chestPos, Items.COBBLESTONE);
                check(stone0 == 0,
                        "\u77f3\u5934\u533a\u65e0\u6a61\u6728\u6728\u5934\u4e0d\u4ea7\u51fa",
                        "\u672a\u653e\u7f6e\u524d\u7f6e \u2192 \u5706\u77f3 " + stone0 + " \u4e2a");
                // --- 放置橡木木头（无需挨着）+ 登记后产出 8 ---
                level.setBlock(woodPos, Blocks.OAK_WOOD.defaultBlockState(), 3);
                cv.registerFacility(woodPos);
                cv.produceZoneForTest(level, stoneChunk);
                // The count includes everything the chest holds. The first run added 0, so all 8
                // come from this second run.
                int stone1 = countInContainer(level, chestPos, Items.COBBLESTONE);
                check(stone1 == 8,
                        "\u653e\u7f6e\u6a61\u6728\u6728\u5934\u540e\u4ea7\u51fa\u5706\u77f3\u00d78\uff08\u65e0\u9700\u6328\u7740\uff09",
                        "\u524d\u7f6e\u767b\u8bb0\u540e\u5706\u77f3 " + stone1 + " \u4e2a\uff08\u5e94 8\uff09");
                // 还原
                level.setBlock(woodPos, savedWood, 3);
                level.setBlock(chestPos, savedChest, 3);
                zone.owner = savedOwner;
            }

            // --- 找木头区：放箱子后产出原木 8 ---
            ChunkPos woodChunk = null;
            woodOuter:
            for (int cx = -7; cx <= 7; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone zz = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                    if (zz != null && zz.type == CivilizationManager.ZoneType.WOOD) {
                        woodChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                        break woodOuter;
                    }
                }
            }
            check(woodChunk != null,
                    "\u6728\u5934\u533a\u7aef\u5230\u7aef\uff1a\u533a\u5757\u5b58\u5728",
                    woodChunk == null ? "\u65e0" : "OK");
            if (woodChunk != null) {
                CivilizationManager.Zone zone = cv.zoneAt(woodChunk);
                GameStateManager.Team savedOwner = zone.owner;
                zone.owner = GameStateManager.Team.RED;
                BlockPos chestPos = new BlockPos(
                        woodChunk.getMinBlockX() + 8,
                        level.getHeight(Heightmap.Types.WORLD_SURFACE,
                                woodChunk.getMinBlockX() + 8, woodChunk.getMinBlockZ() + 8) + 1,
                        woodChunk.getMinBlockZ() + 8);
                BlockState savedChest = level.getBlockState(chestPos);
                level.setBlock(chestPos, Blocks.CHEST.defaultBlockState(), 3);
                cv.registerFacility(chestPos);
                cv.produceZoneForTest(level, woodChunk);
                // Only oak logs are counted, so any other wood item produced would not count
                // toward the 8.
                int logs = countInContainer(level, chestPos, Items.OAK_LOG);
                check(logs == 8,
                        "\u6728\u5934\u533a\u4ea7\u51fa\u6a61\u6728\u539f\u6728\u00d78",
                        "oak_log " + logs
                        + " \u4e2a\uff08\u5e94 8\uff0c\u4e0d\u518d\u4ea7\u51fa\u6a61\u6728\u6728\u5757\uff09");
                level.setBlock(chestPos, savedChest, 3);
                zone.owner = savedOwner;
            }
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            // Setup runs again to rebuild the zones and facilities after the test's registrations
            // and owner changes.
            cv.setup(srv);
        }
    }

    /** 数容器内某物品总数（测试用） */
    private static int countInContainer(ServerLevel level, BlockPos pos, Item item) {
        // If there is no container block entity at the position, the count is 0.
        if (level.getBlockEntity(pos) instanceof Container c) {
            int n = 0;
            for (int i = 0; i < c.getContainerSize(); i++) {
                ItemStack s = c.getItem(i);
                if (s.is(item)) n += s.getCount();
            }
            return n;
        }
        return 0;
    }
}
