package com.dorvobex;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.civilization.CivilizationProductionConfig;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.animal.camel.CamelHusk;
import net.minecraft.world.entity.animal.equine.AbstractHorse;
import net.minecraft.world.entity.animal.equine.ZombieHorse;
import net.minecraft.world.entity.monster.skeleton.Parched;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;

/**
 * Server-side self-test. Each check records a pass or fail with a detail string, so one failed
 * expectation does not stop the rest of the batch.
 */
public class ServerSelfTest {
    private static MinecraftServerRef server;

    // 第五十三批：布局表、空白区配额与随机池、矿物守护、前置方块匹配、功能方块锁定与产出配置
    private static void testBatch53Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();
        // Phase and play style are saved before the test forces CIVILIZATION/PLAYING. The finally
        // block puts them back even if a check or reflective call throws.
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        ServerPlayer redP53 = firstInTeam(GameStateManager.Team.RED);
        check(redP53 != null, "第五十三批红队队员就位", redP53 == null ? "无" : redP53.getName().getString());
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // Setup runs only after style and phase are switched. The zones, guardians and
            // facilities checked below all come from this call.
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            // Falls back to the main overworld when no arena overworld exists, so the guardian
            // spawns and block placements still have a level.
            if (civLevel == null) civLevel = srv.overworld();
            // 图1：布局表类型分布（固定格 + 合金 + 大本营）
            HashMap<String, Integer> lc53 = new HashMap<>();
            // The fixed layout is a 15×15 table, so 225 cells. The expected counts must add up to
            // it: 16+54+14+3+2 fixed cells plus 136 blank cells is 225.
            for (int r = 0; r < 15; r++) for (int c = 0; c < 15; c++) {
                CivilizationManager.ZoneType t = CivilizationManager.fixedLayoutForTest(r, c);
                lc53.merge(t == null ? "BLANK" : t.name(), 1, Integer::sum);
            }
            check(lc53.getOrDefault("WOOD",0)==16 && lc53.getOrDefault("STONE",0)==54
                            && lc53.getOrDefault("DIAMOND",0)==14 && lc53.getOrDefault("ALLOY",0)==3
                            && lc53.getOrDefault("HQ",0)==2 && lc53.getOrDefault("BLANK",0)==136,
                    "图1 布局表固定格数量（木16/石54/钻14/合金3/家2/空白136）", lc53.toString());
            check(CivilizationManager.fixedLayoutForTest(0, 14) == CivilizationManager.ZoneType.ALLOY
                            && CivilizationManager.fixedLayoutForTest(7, 7) == CivilizationManager.ZoneType.ALLOY
                            && CivilizationManager.fixedLayoutForTest(14, 0) == CivilizationManager.ZoneType.ALLOY,
                    "合金区固定三格 (0,14)/(7,7)/(14,0)", "OK");
            // 两家大本营固定格
            check(CivilizationManager.fixedLayoutForTest(1, 1) == CivilizationManager.ZoneType.HQ
                            && CivilizationManager.fixedLayoutForTest(13, 13) == CivilizationManager.ZoneType.HQ,
                    "两家大本营固定 (1,1)/(13,13)（家=基地）", "OK");
            // 空白区配额表：沙 8 / 铜 34 / 铁 24 / 金 20
            Map<CivilizationManager.ZoneType,Integer> qt53 = CivilizationManager.zoneQuotasForTest();
            // The blank-zone quotas cover 8+34+24+20 = 86 of the 136 blank cells. That leaves 50
            // cells for the random pool, which is checked at line 121.
            check(qt53.size()==4 && Integer.valueOf(8).equals(qt53.get(CivilizationManager.ZoneType.SAND))
                            && Integer.valueOf(34).equals(qt53.get(CivilizationManager.ZoneType.COPPER))
                            && Integer.valueOf(24).equals(qt53.get(CivilizationManager.ZoneType.IRON))
                            && Integer.valueOf(20).equals(qt53.get(CivilizationManager.ZoneType.GOLD)),
                    "空白区配额表=沙8/铜34/铁24/金20（精确数量）", qt53.toString());
            // 剩余空白随机池：石英24/青金石16/野生16 = 56 项
            List<CivilizationManager.ZoneType> pool53 = CivilizationManager.zoneFreightPoolForTest();
            HashMap<String,Integer> pc53 = new HashMap<>();
            for (CivilizationManager.ZoneType t : pool53) pc53.merge(t.name(), 1, Integer::sum);
            // The pool holds 56 weighted entries but only 50 blank cells are left to fill. A live
            // count that differs per type from 24/16/16 is therefore expected; only the total of
            // 50 is exact.
            check(pool53.size()==56 && pc53.getOrDefault("QUARTZ",0)==24
                            && pc53.getOrDefault("LAPIS",0)==16 && pc53.getOrDefault("WILDLIFE",0)==16,
                    "剩余空白随机池=图2 权重 56 项（石英24/青金石16/野生16）", pc53.toString());
            // Quota types and fixed types must never appear in the pool. Otherwise the exact live
            // counts checked at line 110 could be exceeded.
            check(!pc53.containsKey("SAND") && !pc53.containsKey("COPPER") && !pc53.containsKey("IRON")
                            && !pc53.containsKey("GOLD") && !pc53.containsKey("WOOD") && !pc53.containsKey("STONE")
                            && !pc53.containsKey("DIAMOND") && !pc53.containsKey("ALLOY") && !pc53.containsKey("HQ"),
                    "随机池不含沙/铜/铁/金/木头/石头/钻石/合金/大本营", "OK");
            // 开局实际分布：统计 15×15 区块类型，并收集钻石/合金守护格
            ChunkPos center53 = ChunkPos.containing(gsm.getPlayingSpawn());
            HashMap<String,Integer> live53 = new HashMap<>();
            HashSet<String> randTypes53 = new HashSet<>();
            ArrayList<ChunkPos> guarded53 = new ArrayList<>();
            // Offsets -7..7 on both axes give the same 15×15 span as the layout table, centred on
            // the chunk that holds the playing spawn.
            for (int cx = -7; cx <= 7; cx++) for (int cz = -7; cz <= 7; cz++) {
                ChunkPos cp53 = new ChunkPos(center53.x() + cx, center53.z() + cz);
                CivilizationManager.Zone z53 = cv.zoneAt(cp53);
                // Chunks with no zone are skipped rather than counted. A missing zone therefore
                // shows up as a shortfall in the per-type counts.
                if (z53 == null) continue;
                live53.merge(z53.type.name(), 1, Integer::sum);
                // DIAMOND and ALLOY chunks are collected for the guardian check. HQ, WOOD and
                // STONE are fixed, so only the remaining types show what the blank-cell fill
                // produced.
                if (z53.type == CivilizationManager.ZoneType.DIAMOND || z53.type == CivilizationManager.ZoneType.ALLOY) {
                    guarded53.add(cp53);
                } else if (z53.type != CivilizationManager.ZoneType.HQ
                        && z53.type != CivilizationManager.ZoneType.WOOD
                        && z53.type != CivilizationManager.ZoneType.STONE) {
                    randTypes53.add(z53.type.name());
                }
            }
            check(live53.getOrDefault("HQ",0)==2 && live53.getOrDefault("WOOD",0)==16
                            && live53.getOrDefault("STONE",0)==54 && live53.getOrDefault("DIAMOND",0)==14
                            && live53.getOrDefault("ALLOY",0)==3
                            && live53.getOrDefault("SAND",0)==8
                            && live53.getOrDefault("COPPER",0)==34
                            && live53.getOrDefault("IRON",0)==24
                            && live53.getOrDefault("GOLD",0)==20,
                    "开局实际分布符合图1+第五十五批配额（沙8/铜34/铁24/金20 精确）", live53.toString());
            // 剩余空白随机区（石英/青金石/野生）恰为 50 格
            int freightCnt53 = live53.getOrDefault("QUARTZ",0) + live53.getOrDefault("LAPIS",0)
                    + live53.getOrDefault("WILDLIFE",0);
            // 136 blank cells minus the 86 quota cells is 50. Any other total means the quotas or
            // the pool draw changed.
            check(freightCnt53 == 50, "剩余空白随机区（石英/青金石/野生）共 50 格", "实际 " + freightCnt53);
            Set<String> allowedRand53 = Set.of(
                    "SAND","QUARTZ","COPPER","IRON","GOLD","LAPIS","WILDLIFE");
            // The non-empty condition keeps this check from passing when no blank-zone types were
            // found at all.
            check(allowedRand53.containsAll(randTypes53) && !randTypes53.isEmpty(),
                    "空白区只出现图2 的 7 种类型", randTypes53.toString());
            // 矿物守护：每个钻石/合金区块都应登记守护怪
            int missingGuard53 = 0;
            for (ChunkPos g53 : guarded53) {
                Set<UUID> ids53 = cv.guardiansForTest(g53);
                if (ids53 == null || ids53.isEmpty()) missingGuard53++;
            }
            // 14 DIAMOND plus 3 ALLOY chunks gives 17. The count is checked together with
            // missingGuard53, so a layout change fails here too.
            check(guarded53.size() == 17 && missingGuard53 == 0,
                    "全部钻石/合金区块（17 个）已登记守护怪", "缺 " + missingGuard53 + "/" + guarded53.size());
            // 钻石守护=僵尸马骑兵：坐骑+骑手
            ChunkPos dcp53 = new ChunkPos(center53.x() + 1, center53.z() + 1);
            // The boolean selects the diamond guardian (true) or the alloy guardian (false). The
            // returned list puts the mount first, and the checks below rely on that order.
            List<Mob> zr53 = cv.spawnGuardian(civLevel, dcp53, true);
            check(zr53.size() == 2, "僵尸马骑兵=坐骑+骑手", "spawned=" + zr53.size());
            if (zr53.size() == 2) {
                Mob mount53 = zr53.get(0), rider53 = zr53.get(1);
                // The pattern variables differ (ah53, ah53b, ah53c) because each instanceof
                // pattern sits in its own expression, and the detail string repeats the test to
                // report the actual type and tamed state.
                check(mount53 instanceof ZombieHorse && mount53 instanceof AbstractHorse ah53 && ah53.isTamed(),
                        "坐骑=已驯服僵尸马（原版骑兵构成）",
                        (mount53 instanceof ZombieHorse && mount53 instanceof AbstractHorse ah53b && ah53b.isTamed()) ? "OK"
                                : "type=" + BuiltInRegistries.ENTITY_TYPE.getKey(mount53.getType()) + " tamed=" + (mount53 instanceof AbstractHorse ah53c && ah53c.isTamed()));
                check(rider53 instanceof Zombie && mount53.getFirstPassenger() == rider53,
                        "僵尸骑手骑乘中", "OK");
                check(rider53.getItemBySlot(EquipmentSlot.HEAD).is(Items.IRON_HELMET),
                        "骑手戴铁头盔", "head=" + rider53.getItemBySlot(EquipmentSlot.HEAD).getItem());
                check(rider53.getItemBySlot(EquipmentSlot.MAINHAND).is(Items.IRON_SPEAR),
                        "僵尸骑手手持铁长矛（第五十七批）",
                        "main=" + rider53.getItemBySlot(EquipmentSlot.MAINHAND).getItem());
            }
            for (Mob m53 : zr53) {
                MobEffectInstance eff53 = m53.getEffect(MobEffects.RESISTANCE);
                // Amplifier 1 is level II, as the message says, and duration -1 is an infinite
                // effect. A finite duration would let the guardian lose its resistance.
                check(m53.entityTags().contains("civil_guardian") && eff53 != null
                                && eff53.getAmplifier() == 1 && eff53.getDuration() == -1,
                        "守护实体（僵尸马骑兵）带 civil_guardian+抗性提升2（无限）",
                        "tag=" + m53.entityTags().contains("civil_guardian") + " eff=" + (eff53 == null ? "无" : "amp=" + eff53.getAmplifier() + " dur=" + eff53.getDuration()));
            }
            // 合金守护=骆驼尸壳骑兵：坐骑+金长矛尸壳+焦骸
            ChunkPos acp53 = new ChunkPos(center53.x(), center53.z());
            List<Mob> ch53 = cv.spawnGuardian(civLevel, acp53, false);
            check(ch53.size() == 3, "骆驼尸壳骑兵=坐骑+金长矛尸壳+焦骸（3 实体）", "spawned=" + ch53.size());
            if (!ch53.isEmpty()) {
                Mob camel53 = ch53.get(0);
                check(camel53 instanceof CamelHusk, "坐骑=骆驼尸壳（原版生成方式）",
                        camel53 instanceof CamelHusk ? "OK" : "type=" + BuiltInRegistries.ENTITY_TYPE.getKey(camel53.getType()));
                check(camel53.getFirstPassenger() instanceof Husk,
                        "尸壳骑手骑乘中（手持金长矛）",
                        camel53.getFirstPassenger() == null ? "无骑手" : camel53.getFirstPassenger().getType().toString());
                // The camel must carry exactly two passengers. The first one is checked above as
                // the Husk, so this check also requires a Parched among them.
                check(camel53.getPassengers().size() == 2
                                && camel53.getPassengers().stream().anyMatch(px -> px instanceof Parched),
                        "骆驼尸壳背上固定两个怪物（金长矛尸壳+焦骸）",
                        "passengers=" + camel53.getPassengers().size());
                for (Mob m53 : ch53) {
                    MobEffectInstance eff53 = m53.getEffect(MobEffects.RESISTANCE);
                    check(m53.entityTags().contains("civil_guardian") && eff53 != null
                                    && eff53.getAmplifier() == 1 && eff53.getDuration() == -1,
                            "守护实体（骆驼尸壳骑兵）带 civil_guardian+抗性提升2（无限）",
                            "tag=" + m53.entityTags().contains("civil_guardian") + " eff=" + (eff53 == null ? "无" : "amp=" + eff53.getAmplifier()));
                }
            }
            // 守护存在时拦截占领；击杀后登记清理、拦截解除；最后恢复 dcp53 原登记
            if (redP53 != null && zr53.size() == 2) {
                // The current registration is copied before it is overwritten, because
                // setGuardiansForTest replaces it with the test mobs. A null registration is kept
                // as null so the restore at line 200 puts back exactly the same state.
                HashSet<UUID> savedGuard53 = cv.guardiansForTest(dcp53) == null
                        ? null : new HashSet<>(cv.guardiansForTest(dcp53));
                HashSet<UUID> mine53 = new HashSet<>();
                for (Mob m53 : zr53) mine53.add(m53.getUUID());
                // The chunk's guardians are pointed at the freshly spawned mobs. Killing them
                // below then clears a registration this test fully controls.
                cv.setGuardiansForTest(dcp53, mine53);
                String deny53 = cv.validateWoolPlace(redP53, dcp53);
                check(deny53 != null && deny53.contains("守护"),
                        "守护存在时拒绝放置占领羊毛", deny53 == null ? "null（未拦截）" : deny53);
                for (Mob m53 : zr53) m53.kill(civLevel);
                // The kill alone does not change the registry. This pass must run before reading
                // the registration, or the post-kill checks would still see the dead UUIDs.
                cv.containMobsForTest(civLevel);
                Set<UUID> after53 = cv.guardiansForTest(dcp53);
                check(after53 == null || after53.isEmpty(), "击败守护后区块守护登记清理",
                        after53 == null ? "无登记" : "剩 " + after53.size() + " 个");
                String deny53b = cv.validateWoolPlace(redP53, dcp53);
                // Any other denial reason is accepted here. Only a denial that still mentions the
                // guardian counts as failure.
                check(deny53b == null || !deny53b.contains("守护"), "击败守护后守护拦截解除",
                        deny53b == null ? "null（可放置）" : deny53b);
                cv.setGuardiansForTest(dcp53, savedGuard53);
            }
            // 前置方块家族匹配（铜箱子家族、*_wood 家族）
            List<Block> chestFam53 = Blocks.COPPER_CHEST.asList();
            List<Block> copperFam53 = Blocks.COPPER_BLOCK.asList();
            // prereqBlockMatches is private and static, hence reflection with a null receiver. Any
            // reflective failure is recorded as a failed check instead of aborting the batch.
            try {
                Method mPBM53 = CivilizationManager.class
                        .getDeclaredMethod("prereqBlockMatches", BlockState.class, Block.class);
                mPBM53.setAccessible(true);
                // Matching is tested in both directions between the family ends, so an asymmetric
                // match fails.
                boolean fam53a = (boolean) mPBM53.invoke(null, chestFam53.get(0).defaultBlockState(), chestFam53.get(chestFam53.size()-1));
                boolean fam53b = (boolean) mPBM53.invoke(null, chestFam53.get(chestFam53.size()-1).defaultBlockState(), chestFam53.get(0));
                check(chestFam53.size() == 8 && fam53a && fam53b,
                        "铜箱子家族互认（4 氧化阶段 × 涂蜡 全兼容）",
                        "family=" + chestFam53.size() + " match=" + fam53a + "/" + fam53b);
                // 任意 *_wood 兼容，原木不算
                boolean log53 = (boolean) mPBM53.invoke(null, Blocks.OAK_LOG.defaultBlockState(), Blocks.OAK_WOOD);
                // OAK_LOG must not count as OAK_WOOD, while a different species of *_wood must.
                // This separates the six-sided wood block from the log.
                boolean spruce53 = (boolean) mPBM53.invoke(null, Blocks.SPRUCE_WOOD.defaultBlockState(), Blocks.OAK_WOOD);
                check(!log53 && spruce53, "木头家族匹配（任意 *_wood 兼容，原木不算）",
                        "oak_log=" + log53 + " spruce_wood=" + spruce53);
            } catch (Exception e53) {
                check(false, "前置家族匹配反射测试", e53.toString());
            }
            // 功能方块锁定：末影箱/铁块/金块/铜块家族/铜箱子家族锁定，木板不锁
            boolean func53 = CivilizationManager.isFunctionalBlock(Blocks.ENDER_CHEST.defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(Blocks.IRON_BLOCK.defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(Blocks.GOLD_BLOCK.defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(copperFam53.get(0).defaultBlockState())
                    && CivilizationManager.isFunctionalBlock(chestFam53.get(0).defaultBlockState())
                    && !CivilizationManager.isFunctionalBlock(Blocks.OAK_PLANKS.defaultBlockState());
            check(func53, "功能方块锁定：末影箱/铁块/金块/铜块家族/铜箱子家族（木板不锁）", "OK");
            // 产出配置 v6：各区产出、数量与前置方块
            CivilizationProductionConfig cfg53 = CivilizationProductionConfig.reload();
            check(cfg53.configVersion == 6, "产出配置版本 v6", "configVersion=" + cfg53.configVersion);
            CivilizationProductionConfig.ZoneCfg wood53 = cfg53.zones.get("WOOD");
            check(wood53 != null && "oak_log".equals(wood53.output) && wood53.count == 8
                            && (wood53.requireBlocks == null || wood53.requireBlocks.isEmpty()),
                    "木头区产出 oak_log×8 无前置（橡木原木）",
                    wood53 == null ? "缺失" : wood53.output + "×" + wood53.count);
            CivilizationProductionConfig.ZoneCfg stone53 = cfg53.zones.get("STONE");
            List<String> stoneReq53 = reqNorm53(stone53);
            check(stone53 != null && "cobblestone".equals(stone53.output) && stone53.count == 8
                            && stoneReq53.equals(List.of("oak_wood")),
                    "石头区圆石×8 前置橡木木头（六面皮木块）",
                    stone53 == null ? "缺失" : stone53.output + " req=" + stoneReq53);
            check(reqNorm53(cfg53.zones.get("COPPER")).equals(List.of("furnace","coal_block")),
                    "铜区前置=熔炉+煤炭块", reqNorm53(cfg53.zones.get("COPPER")).toString());
            CivilizationProductionConfig.ZoneCfg iron53 = cfg53.zones.get("IRON");
            check(iron53 != null && "iron_ingot".equals(iron53.output) && iron53.count == 8
                            && reqNorm53(iron53).equals(List.of("furnace","copper_block","waxed_copper_chest")),
                    "铁区铁锭×8 前置=熔炉+铜块+涂蜡的铜箱子",
                    iron53 == null ? "缺失" : iron53.output + " req=" + reqNorm53(iron53));
            CivilizationProductionConfig.ZoneCfg gold53 = cfg53.zones.get("GOLD");
            check(gold53 != null && "gold_ingot".equals(gold53.output) && gold53.count == 8
                            && reqNorm53(gold53).equals(List.of("blast_furnace","iron_block","waxed_copper_chest")),
                    "金区金锭×8 前置=高炉+铁块+涂蜡的铜箱子",
                    gold53 == null ? "缺失" : gold53.output + " req=" + reqNorm53(gold53));
            check(reqNorm53(cfg53.zones.get("DIAMOND")).equals(List.of("blast_furnace","gold_block","waxed_copper_chest")),
                    "钻石区前置=高炉+金块+涂蜡的铜箱子", reqNorm53(cfg53.zones.get("DIAMOND")).toString());
            CivilizationProductionConfig.ZoneCfg quartz53 = cfg53.zones.get("QUARTZ");
            boolean quartzBlaze53 = quartz53 != null && quartz53.bonuses.stream()
                    .flatMap(b -> b.items.stream()).anyMatch(s -> s.contains("blaze_rod"));
            check(quartz53 != null && reqNorm53(quartz53).equals(List.of("furnace")) && !quartzBlaze53,
                    "石英区前置=熔炉（无烈焰棒奖励）",
                    quartz53 == null ? "缺失" : "req=" + reqNorm53(quartz53) + " blaze=" + quartzBlaze53);
            CivilizationProductionConfig.ZoneCfg lapis53 = cfg53.zones.get("LAPIS");
            List<String> lapisReq53 = reqNorm53(lapis53);
            check(lapis53 != null && lapisReq53.contains("furnace") && lapisReq53.contains("ender_chest"),
                    "青金石区前置含熔炉（Y≤0）+末影箱",
                    lapis53 == null ? "缺失" : lapisReq53.toString());
            HashSet<String> alloyItems53 = new HashSet<>();
            CivilizationProductionConfig.ZoneCfg alloy53 = cfg53.zones.get("ALLOY");
            if (alloy53 != null) for (CivilizationProductionConfig.BonusCfg b53 : alloy53.bonuses) alloyItems53.addAll(b53.items);
            check(reqNorm53(alloy53).equals(List.of("blast_furnace","diamond_block","waxed_copper_chest"))
                            && alloyItems53.contains("blaze_rod")
                            && alloyItems53.contains("netherite_upgrade_smithing_template")
                            && alloyItems53.contains("netherrack"),
                    "合金区前置=高炉+钻石块+涂蜡的铜箱子，产出烈焰棒+下界合金升级模板+下界岩",
                    alloy53 == null ? "缺失" : "req=" + reqNorm53(alloy53) + " bonus=" + alloyItems53);
            check(reqNorm53(cfg53.zones.get("SAND")).equals(List.of("ender_chest")),
                    "沙区前置=末影箱", reqNorm53(cfg53.zones.get("SAND")).toString());
            boolean sandGlass53 = false;
            CivilizationProductionConfig.ZoneCfg sand53 = cfg53.zones.get("SAND");
            if (sand53 != null) for (CivilizationProductionConfig.BonusCfg b53 : sand53.bonuses)
                if (b53.items.contains("glass")) sandGlass53 = true;
            check(sandGlass53, "沙区副产品含玻璃", "glass=" + sandGlass53);
            // 青金石前置：地表熔炉不满足，Y≤0 熔炉+末影箱满足
            try {
                ChunkPos hqCp53 = new ChunkPos(center53.x() - 6, center53.z() - 6);
                // +8 picks a block near the middle of the HQ-offset chunk, so the test blocks stay
                // inside that chunk.
                int sx53 = hqCp53.getMinBlockX() + 8, sz53 = hqCp53.getMinBlockZ() + 8;
                // The furnace and ender chest go one block above the heightmap surface, so the
                // first case is clearly not at Y≤0.
                int sy53 = civLevel.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, sx53, sz53);
                BlockPos furHi53 = new BlockPos(sx53, sy53 + 1, sz53), endHi53 = new BlockPos(sx53 + 1, sy53 + 1, sz53);
                // Y = -10 satisfies the Y≤0 rule for the lapis furnace.
                BlockPos furLow53 = new BlockPos(sx53, -10, sz53);
                // Flag 3 sends the block update and notifies clients, as for normal placement.
                civLevel.setBlock(furHi53, Blocks.FURNACE.defaultBlockState(), 3);
                civLevel.setBlock(endHi53, Blocks.ENDER_CHEST.defaultBlockState(), 3);
                civLevel.setBlock(furLow53, Blocks.FURNACE.defaultBlockState(), 3);
                Field fFac53 = CivilizationManager.class.getDeclaredField("facilities");
                fFac53.setAccessible(true);
                @SuppressWarnings("unchecked")
                Map<ChunkPos, Set<BlockPos>> fac53 = (Map) fFac53.get(cv);
                // put returns the chunk's previous facility set, or null. That value is kept to
                // restore at line 312.
                Set<BlockPos> savedFac53 = fac53.put(hqCp53, Set.of(furHi53, endHi53));
                Field fCached53 = CivilizationManager.class.getDeclaredField("cachedLevel");
                // cachedLevel is set so the private prereqMet reads blocks from the level where
                // the test blocks were placed.
                fCached53.setAccessible(true); fCached53.set(cv, civLevel);
                Method mPM53 = CivilizationManager.class
                        .getDeclaredMethod("prereqMet", ChunkPos.class, CivilizationManager.ZoneType.class);
                mPM53.setAccessible(true);
                boolean deep53a = (boolean) mPM53.invoke(cv, hqCp53, CivilizationManager.ZoneType.LAPIS);
                check(!deep53a, "青金石区地表熔炉不满足 Y≤0 前置（不产出）",
                        "prereqMet=" + deep53a);
                // Only the furnace changes between the two cases and the ender chest stays. The
                // result therefore turns on the furnace height alone.
                fac53.put(hqCp53, Set.of(furLow53, endHi53));
                boolean deep53b = (boolean) mPM53.invoke(cv, hqCp53, CivilizationManager.ZoneType.LAPIS);
                check(deep53b, "青金石区 Y≤0 熔炉+末影箱满足前置",
                        "prereqMet=" + deep53b);
                // A null previous value means the chunk had no entry, so the entry is removed
                // rather than stored as null.
                if (savedFac53 == null) fac53.remove(hqCp53); else fac53.put(hqCp53, savedFac53);
                // The placed blocks are cleared to air so the test leaves no facilities in the
                // world.
                civLevel.setBlock(furHi53, Blocks.AIR.defaultBlockState(), 3);
                civLevel.setBlock(endHi53, Blocks.AIR.defaultBlockState(), 3);
                civLevel.setBlock(furLow53, Blocks.AIR.defaultBlockState(), 3);
            } catch (Exception e53) { check(false, "青金石熔炉 Y≤0 规则反射测试", e53.toString()); }
        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            // reset runs last, after phase and style are restored. It drops the zone and guardian
            // state built by setup.
            cv.reset();
        }
    }

}
