package com.dorvobex;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.smuggle.SmuggleManager;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.BundleContents;
import net.minecraft.world.level.block.Blocks;

public class ServerSelfTest {

    private static MinecraftServerRef server;
    private static ServerPlayer red1, red2;

    // 第六十三批验收：检查室的尺寸与布置、红/蓝地毯站位，以及进室后 tick 把被检查者锁在站位上。
    private static void testBatch63Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        // Phase and play style are saved before the test and written back in the finally block, so
        // a failed check cannot leave the shared singleton in STOWAWAY/PLAYING for later tests.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) p.getInventory().clearContent();
            // setup runs after the style and phase are set and the inventories are cleared, so the
            // cabin and bags are built for STOWAWAY play with players who start empty.
            sm.setup(srv);
            // 没有 arena 维度时退回主世界
            ServerLevel level = ArenaWorldManager.getArenaOverworld(srv);
            if (level == null) level = srv.overworld();
            BlockPos minC = sm.cabinMinForTest(), maxC = sm.cabinMaxForTest();
            BlockPos spotA = sm.cabinSpotAForTest(), spotB = sm.cabinSpotBForTest();
            // Integer midpoints of the shell. With an X span of 6, mx is minX + 3, the centre
            // column; with a Z span of 8, mz is minZ + 4.
            int mx = (minC.getX() + maxC.getX()) / 2, mz = (minC.getZ() + maxC.getZ()) / 2;
            // 外壳跨度：X 7 格、Y 5 格、Z 9 格
            boolean outerOk = maxC.getX() - minC.getX() == 6 && maxC.getY() - minC.getY() == 4
                    && maxC.getZ() - minC.getZ() == 8;
            check(outerOk, "检查室扩建：内部 5×7×3",
                    "外壳 7×5×9（长5+双墙 × 高3+底板天花板 × 宽7+双墙）");
            // X 两端外墙在中段高度处为石英块
            boolean quartzWalls = level.getBlockState(new BlockPos(minC.getX(), minC.getY() + 2, mz)).is(Blocks.QUARTZ_BLOCK)
                    && level.getBlockState(new BlockPos(maxC.getX(), minC.getY() + 2, mz)).is(Blocks.QUARTZ_BLOCK);
            check(quartzWalls, "检查室石英墙壁", "两侧长墙为石英块");
            // 底板与天花板采样中心 X，天花板采样避开中央蛙明灯
            boolean plankFloor = level.getBlockState(new BlockPos(mx, minC.getY(), spotA.getZ())).is(Blocks.BIRCH_PLANKS)
                    && level.getBlockState(new BlockPos(mx, maxC.getY(), minC.getZ() + 1)).is(Blocks.BIRCH_PLANKS);
            check(plankFloor, "检查室白桦木板底板/天花板",
                    "底板与天花板均为白桦木板（天花板采样避开中央蛙明灯）");
            // 天花板中央为赭黄蛙明灯
            check(level.getBlockState(new BlockPos(mx, maxC.getY(), mz)).is(Blocks.OCHRE_FROGLIGHT),
                    "检查室顶部蛙明灯", "天花板中央为蛙明灯");
            // Z 两端内侧中央各摆一盆杜鹃盆栽
            boolean azaleaPots = level.getBlockState(new BlockPos(mx, spotA.getY(), minC.getZ() + 1)).is(Blocks.POTTED_AZALEA)
                    && level.getBlockState(new BlockPos(mx, spotA.getY(), maxC.getZ() - 1)).is(Blocks.POTTED_AZALEA);
            check(azaleaPots, "检查室两侧杜鹃花树苗盆栽", "两条长墙内侧中央各一盆");
            // 两个站位分别为红、蓝地毯，中间相隔 3 方块
            boolean b1 = BuiltInRegistries.BLOCK.getKey(level.getBlockState(spotA).getBlock()).toString().equals("minecraft:red_carpet");
            boolean r1 = BuiltInRegistries.BLOCK.getKey(level.getBlockState(spotB).getBlock()).toString().equals("minecraft:blue_carpet");
            // A difference of 4 in X means the carpets are 4 apart, which leaves 3 blocks between
            // them, matching the check message.
            boolean separated = spotB.getX() - spotA.getX() == 4;
            check(b1 && r1 && separated, "检查室红蓝地毯站位", "被检查者=红 / 检察官=蓝，地毯间相隔 3 方块");

            // 进室传送 + 锁定 tick 行为
            sm.initiate(red1, red2);
            SmuggleManager.PendingProsecution p = sm.awaitingRecord(red1.getUUID());
            sm.enterInspectionRoom(srv, p);
            boolean tpOk = red1.blockPosition().equals(spotA) && red2.blockPosition().equals(spotB);
            check(tpOk, "进室各就地毯站位", "被检查者→红地毯 / 检察官→蓝地毯");
            // 把被检查者移离站位再 tick，应被拉回 spotA
            red1.teleportTo(level, spotA.getX() + 2.5, spotA.getY(), spotA.getZ() + 0.5, java.util.Set.of(),
                    red1.getYRot(), red1.getXRot(), false);
            sm.tick(srv);
            check(red1.blockPosition().equals(spotA), "检查室内不能移动（tick 钳制）",
                    "偏离红地毯 2 格 → 被 tick 拉回原位");

            // Drops the pending prosecution so the reset in finally starts from a state with no
            // open inspection.
            sm.dropPending(red1.getUUID());
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            // Inventories and scores of both players are cleared after every batch, so later tests
            // start from zero whatever this one left behind.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
        }
    }

    // 第六十四批验收：原版收纳袋形态的初始套装、工具与武器不计价也非违禁品、内嵌货品倒入服务端袋容器。
    private static void testBatch64Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        MinecraftServer srv = server.get();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // Scores are zeroed before any bag totals are read.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
            sm.setup(srv);
            // 发放初始套装：应含一个棕色收纳袋和一个红色收纳袋
            sm.initPlayerKit(red1);
            // The red bundle is looked up by registry id rather than through an Items constant.
            Item redBundle = BuiltInRegistries.ITEM.getValue(net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "red_bundle"));
            check(countItem(red1, Items.BUNDLE) == 1 && countItem(red1, redBundle) == 1,
                    "收纳袋改用原版收纳袋形态", "价值袋=棕色收纳袋 / 贿赂袋=红色收纳袋（各 1）");
            // 工具与武器既不计价，也不是违禁品
            boolean noToolsInPublic = SmuggleManager.publicValueOf(Items.DIAMOND_SWORD) == 0
                    && SmuggleManager.publicValueOf(Items.IRON_PICKAXE) == 0
                    && SmuggleManager.publicValueOf(Items.CROSSBOW) == 0
                    && SmuggleManager.publicValueOf(Items.IRON_SWORD) == 0;
            boolean noToolsInSmuggle = !SmuggleManager.isSmuggleItem(Items.WOODEN_SWORD)
                    && !SmuggleManager.isSmuggleItem(Items.BOW)
                    && !SmuggleManager.isSmuggleItem(Items.STONE_PICKAXE)
                    && !SmuggleManager.isSmuggleItem(Items.IRON_PICKAXE);
            check(noToolsInPublic && noToolsInSmuggle, "工具与武器不在价值池也不在违禁品池",
                    "钻石剑/铁镐/弩/铁剑非价值物品；木剑/弓/石镐/铁镐也不再是违禁品"
                            + "（已移除违禁品列表中的工具与武器）");

            // 防原版夹带：物品栏里的价值袋自带原版内嵌内容
            ItemStack stuffed = new ItemStack(Items.BUNDLE);
            stuffed.set(DataComponents.CUSTOM_NAME, Component.literal("§6价值收纳袋"));
            // Builds bundle contents the vanilla way, so the bag in the inventory carries 4 dirt
            // inside the item itself instead of in the server-side pool.
            BundleContents.Mutable mut = McCompat.newMutableBundle(BundleContents.EMPTY);
            mut.tryInsert(new ItemStack(Items.DIRT, 4));
            stuffed.set(DataComponents.BUNDLE_CONTENTS, mut.toImmutable());
            red1.getInventory().clearContent();
            red1.getInventory().add(stuffed);
            sm.openBag(red1, false); // 模拟右键打开价值袋 → 应倒出原版袋中物
            red1.closeContainer();   // 关闭袋界面
            // This reads the same stack object that was added to the inventory, so it sees any
            // change openBag made to that item's component.
            BundleContents after = stuffed.get(DataComponents.BUNDLE_CONTENTS);
            SimpleContainer pool = sm.valueBagFor(red1.getUUID());
            boolean dumped = false;
            for (int i = 0; i < pool.getContainerSize(); i++) {
                ItemStack s = pool.getItem(i);
                // Passes only if the whole stack of 4 landed in one slot. Splitting it across
                // slots would fail this check.
                if (s.is(Items.DIRT) && s.getCount() == 4) dumped = true;
            }
            // Missing contents and empty contents both count as cleared.
            boolean invEmpty = countItem(red1, Items.DIRT) == 0 && (after == null || after.isEmpty());
            check(dumped && invEmpty, "防原版夹带：内嵌货品倒入服务端袋容器",
                    "内嵌泥土×4 转入价值袋容器（与右键放入一致计分），物品栏不再散装、内嵌存储清空");
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
        }
    }

    // ============================================
    // 第六十六批验收：贿赂袋守卫规则——走私品不得放入贿赂袋，价值物品与取出不受限。
    // ============================================
    private static void testBatch66Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        SmuggleManager sm = SmuggleManager.getInstance();
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.STOWAWAY);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            sm.setup(server.get());
            sm.initPlayerKit(red1);
            red1.getInventory().clearContent();
            gsm.setScore(red1.getUUID(), 0);
            Item DIRT = Items.DIRT, IRON = Items.IRON_INGOT;
            SimpleContainer bag = sm.bribeBagFor(red1.getUUID());
            bag.clearContent();
            bag.setItem(0, new ItemStack(IRON, 2));
            bag.setItem(1, new ItemStack(DIRT, 3));
            // Value is 8 because only the iron counts: the expected score of 8 for two ingots
            // gives 4 each, and the three dirt add nothing here even though dirt is a smuggle
            // item.
            check(sm.bribeBagTotal(red1.getUUID()) == 8, "贿赂袋计价排除走私品（价值物品兼容）",
                    "铁锭×2=8 分；泥土（走私品 128 分）不计入");
            // 直接构造 ChestMenu 模拟贿赂袋界面
            SmuggleManager.BribeBagContainer cont = (SmuggleManager.BribeBagContainer) bag;
            // The menu has 27 container slots, so menu slot 27 is the first player-inventory slot.
            // It maps to inventory index 9, which is why the dirt for the shift-deposit case goes
            // there.
            ChestMenu menu = ChestMenu.threeRows(1, red1.getInventory(), cont);
            menu.setCarried(new ItemStack(DIRT, 1));
            // 手持走私品点贿赂袋格 → 取消
            check(SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "禁放走私品：手持泥土点袋格拦截", "PICKUP 放置被取消（点击无反馈）");
            // 价值物品可放入贿赂袋
            menu.setCarried(new ItemStack(IRON, 1));
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "价值物品可入贿赂袋", "手持铁锭点袋格放行（两边价值物品兼容）");
            // 拿取始终放行
            menu.setCarried(ItemStack.EMPTY);
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "从贿赂袋拿取始终放行", "空手 PICKUP 不拦截");
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE),
                    "袋区 shift 取出放行", "QUICK_MOVE 袋格=取出不拦截");
            // shift 从背包区存入走私品：拦截
            red1.getInventory().setItem(9, new ItemStack(DIRT, 1));
            // Slot 27 is on the inventory side, so QUICK_MOVE here is a deposit into the bag,
            // unlike the earlier QUICK_MOVE on slot 0, which is a withdrawal.
            check(SmuggleManager.blockBribeDeposit(menu, red1, 27, 0, net.minecraft.world.inventory.ContainerInput.QUICK_MOVE),
                    "背包区 shift 存入走私品拦截", "shift 点背包里的泥土 = 存入被取消");
            // 数字键换位：快捷栏目标为走私品时拦截，为价值物品时放行
            red1.getInventory().setItem(9, ItemStack.EMPTY);
            // For SWAP, the button argument is the hotbar index. Button 0 picks iron (allowed) and
            // button 1 picks dirt (blocked) from the two hotbar slots filled here.
            red1.getInventory().setItem(0, new ItemStack(IRON, 1));
            red1.getInventory().setItem(1, new ItemStack(DIRT, 1));
            check(!SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.SWAP),
                    "数字键换位放行（目标=价值物品）", "快捷栏铁锭与袋格交换不拦截");
            check(SmuggleManager.blockBribeDeposit(menu, red1, 0, 1, net.minecraft.world.inventory.ContainerInput.SWAP),
                    "数字键换位拦截（目标=走私品）", "快捷栏泥土会换进贿赂袋 → 取消");
            // 拖拽放置走私品
            menu.setCarried(new ItemStack(DIRT, 1));
            // QUICK_CRAFT is a drag placement. It is blocked purely on what is carried, whatever
            // the slot.
            check(SmuggleManager.blockBribeDeposit(menu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT),
                    "拖拽放置走私品拦截", "QUICK_CRAFT 手持泥土一律取消");
            menu.setCarried(ItemStack.EMPTY);
            // 价值收纳袋不受贿赂袋守卫影响
            ChestMenu poolMenu = ChestMenu.threeRows(2, red1.getInventory(), sm.valueBagFor(red1.getUUID()));
            poolMenu.setCarried(new ItemStack(DIRT, 1));
            check(!SmuggleManager.blockBribeDeposit(poolMenu, red1, 0, 0, net.minecraft.world.inventory.ContainerInput.PICKUP),
                    "价值收纳袋不受贿赂袋守卫影响", "泥土放价值袋=携带证据（没收风险自负），规则不变");
            poolMenu.setCarried(ItemStack.EMPTY);
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            sm.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2}) { p.getInventory().clearContent(); gsm.setScore(p.getUUID(), 0); }
        }
    }

}
