package com.dorvobex;
import com.dorvobex.challenge.ChallengeManager;
import com.dorvobex.civilization.CivTradeConfig;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.civilization.CivilizationProductionConfig;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.dimension.LobbyManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.mixin.ServerPlayerGameModeAccessor;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.Optional;
import java.util.UUID;
import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.dimension.LevelStem;
import net.minecraft.world.level.levelgen.FlatLevelSource;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.flat.FlatLayerInfo;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorPresets;
import net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings;
import net.minecraft.world.level.levelgen.structure.StructureSet;
import net.minecraft.world.level.storage.loot.LootTable;

/**
 * In-game self-test for the civilization play style. It drives the managers directly with the
 * three fixture players and checks results through check(). Most checks log a failure and keep
 * going, so one bad check does not hide the rest.
 */
public class ServerSelfTest {
    private static MinecraftServerRef server;
    private static ServerPlayer red1;
    private static ServerPlayer red2;
    private static ServerPlayer blue1;

    /**
     * Saves phase and play style first, and the outer finally restores them whatever happens. It
     * also resets the civilization manager, zeroes the fixture scores and re-centres the overworld
     * border. Any new early exit must stay inside that try so the server is not left in
     * CIVILIZATION/PLAYING.
     */
    private static void testCivilization() {
        GameStateManager gsm = GameStateManager.getInstance();
        ChallengeManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();

        // 保存现场
        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        // Only phase and style are saved here. Scores are zeroed on exit, not restored, so the
        // fixture players always end with 0 points.
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();

        try {
            // ── 配置与初始化 ──
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            // setup reads the play style and phase, so both must be set before cv.setup runs.
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                // Zeroing scores first makes later score checks absolute. For example, the recycle
                // check expects exactly 10 / members, which only holds if red1 started at 0.
                gsm.setScore(p.getUUID(), 0);
            }
            // setup builds the zones, HQs, merchants and piglins that every later check reads. It
            // runs again after the config reload and again in that block's finally, so later
            // sections always see a layout built from default config.
            cv.setup(srv);
            ServerLevel civLv0 = ArenaWorldManager.getArenaOverworld(srv);
            check(civLv0 != null, "文明时代竞技场存在（禁止退回主世界）",
                    civLv0 != null ? "arena 已创建" : "arena=null（setup 会直接中止）");
            if (civLv0 != null) {
                net.minecraft.world.level.border.WorldBorder border0 = civLv0.getWorldBorder();
                double half0 = border0.getSize() / 2.0;
                int outside0 = 0;
                StringBuilder sb0 = new StringBuilder();
                for (ServerPlayer pp : new ServerPlayer[]{red1, red2, blue1}) {
                    BlockPos rp = gsm.getRespawnPoint(pp.getUUID());
                    double dx = Math.abs(rp.getX() + 0.5 - border0.getCenterX());
                    double dz = Math.abs(rp.getZ() + 0.5 - border0.getCenterZ());
                    // A respawn point fails if it is within one block of the world floor (buried
                    // or in the void) or more than half the border size from the centre on either
                    // axis. The +0.5 measures from the block centre.
                    boolean bad = rp.getY() <= civLv0.getMinY() + 1 || dx > half0 || dz > half0;
                    if (bad) {
                        outside0++;
                        sb0.append(pp.getName().getString()).append("=").append(rp).append(" ");
                    }
                }
                check(outside0 == 0, "文明时代重生点在疆域边界内",
                        "border=" + border0.getSize() + " 越界/埋地=" + outside0 + " " + sb0);
            }
            // 225 = a 15×15 chunk grid, which matches the -7..7 loops used below.
            check(cv.zoneCount() == 225, "疆域区块分配", cv.zoneCount() + " 区块（应 225）");
            // 超平坦：无结构，层厚与原版「主世界」预设一致
            net.minecraft.world.level.levelgen.flat.FlatLevelGeneratorSettings presetSettings =
                    srv.registryAccess()
                            .lookupOrThrow(net.minecraft.core.registries.Registries
                                    .FLAT_LEVEL_GENERATOR_PRESET)
                            .getOrThrow(net.minecraft.world.level.levelgen.flat
                                    .FlatLevelGeneratorPresets.OVERWORLD)
                            .value().settings();
            net.minecraft.world.level.dimension.LevelStem flatStem = com.dorvobex.dimension.ArenaWorldManager
                    .flatOverworldStem(srv, srv.registryAccess()
                            .lookupOrThrow(net.minecraft.core.registries.Registries.LEVEL_STEM));
            if (flatStem.generator()
                    instanceof net.minecraft.world.level.levelgen.FlatLevelSource flatGen) {
                java.util.Optional<net.minecraft.core.HolderSet<
                        net.minecraft.world.level.levelgen.structure.StructureSet>> overrides =
                        flatGen.settings().structureOverrides();
                // An empty override set means "no structures". A missing Optional instead falls
                // back to every structure set, so only a present, empty set passes.
                check(overrides.isPresent() && overrides.get().stream().findAny().isEmpty(),
                        "文明时代超平坦无结构",
                        overrides.isPresent()
                                ? "结构覆盖集为空（0 个结构集）"
                                : "结构覆盖集缺失（将回退全部结构集）");
                check(flatGen.settings().getLayersInfo()
                                .equals(presetSettings.getLayersInfo()),
                        "文明时代超平坦层厚保留",
                        "层厚与原版「主世界」预设一致");
            } else {
                check(false, "文明时代超平坦无结构", "生成器不是 FlatLevelSource");
            }
            // 大本营：红 (-6,-6)，蓝 (+6,+6)，初始已占领
            ChunkPos center = ChunkPos.containing(gsm.getPlayingSpawn());
            // The HQs sit six chunks diagonally from the playing-spawn chunk. Red is at (-6,-6)
            // and blue at (+6,+6), so the bases are 12 chunks apart on each axis.
            ChunkPos redHq = new ChunkPos(center.x() - 6, center.z() - 6);
            ChunkPos blueHq = new ChunkPos(center.x() + 6, center.z() + 6);
            CivilizationManager.Zone rz = cv.zoneAt(redHq);
            CivilizationManager.Zone bz = cv.zoneAt(blueHq);
            check(rz != null && rz.type == CivilizationManager.ZoneType.HQ
                            && rz.owner == GameStateManager.Team.RED,
                    "红队大本营初始占领", "中心区块 HQ/RED");
            check(bz != null && bz.type == CivilizationManager.ZoneType.HQ
                            && bz.owner == GameStateManager.Team.BLUE,
                    "蓝队大本营初始占领", "中心区块 HQ/BLUE");

            // ── 开局初始资源区（大本营外圈）+ 初始资源区羊毛照常放置 ──
            // 每队大本营周围八区块须为木头区/石头区、归属本队，且已登记并放置本队羊毛
            int hqNeighborZones = 0;
            int hqNeighborWool = 0;
            int hqNeighborWoolBlock = 0;
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            // Falls back to the overworld so the block reads below do not throw. The arena check
            // above already reports the missing arena.
            if (civLevel == null) civLevel = srv.overworld();
            for (int dx = -1; dx <= 1; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    // Skips the HQ chunk itself. Each of the 8 neighbours is counted once per
                    // team, so the expected totals are 8 × 2 = 16.
                    if (dx == 0 && dz == 0) continue;
                    CivilizationManager.Zone rn = cv.zoneAt(new ChunkPos(redHq.x() + dx, redHq.z() + dz));
                    CivilizationManager.Zone bn = cv.zoneAt(new ChunkPos(blueHq.x() + dx, blueHq.z() + dz));
                    if (rn != null && (rn.type == CivilizationManager.ZoneType.WOOD
                            || rn.type == CivilizationManager.ZoneType.STONE)
                            && rn.owner == GameStateManager.Team.RED) hqNeighborZones++;
                    if (bn != null && (bn.type == CivilizationManager.ZoneType.WOOD
                            || bn.type == CivilizationManager.ZoneType.STONE)
                            && bn.owner == GameStateManager.Team.BLUE) hqNeighborZones++;
                    ChunkPos rcp = new ChunkPos(redHq.x() + dx, redHq.z() + dz);
                    ChunkPos bcp = new ChunkPos(blueHq.x() + dx, blueHq.z() + dz);
                    if (rn != null && cv.chunkHasWool(rcp)) {
                        hqNeighborWool++;
                        BlockPos wp = rn.woolPos;
                        if (CivilizationManager.isTeamWool(civLevel.getBlockState(wp), GameStateManager.Team.RED)) {
                            hqNeighborWoolBlock++;
                        }
                    }
                    if (bn != null && cv.chunkHasWool(bcp)) {
                        hqNeighborWool++;
                        if (CivilizationManager.isTeamWool(civLevel.getBlockState(bn.woolPos),
                                GameStateManager.Team.BLUE)) {
                            hqNeighborWoolBlock++;
                        }
                    }
                }
            }
            check(hqNeighborZones == 16, "大本营周围八区块变初始资源区",
                    hqNeighborZones + "/16 区块为木头/石头且归属本队");
            check(hqNeighborWool == 16 && hqNeighborWoolBlock == 16,
                    "初始资源区羊毛照常放置", "周围八区块羊毛登记+实体 " + hqNeighborWool + "/"
                            + hqNeighborWoolBlock + "/16（悬浮图标显示资源类型）");
            // The HQ centre uses a glass and beacon base instead of capture wool, so it must not
            // be indexed as a wool chunk.
            check(!cv.chunkHasWool(redHq), "大本营中心玻璃基座", "中心区块无占领羊毛（染色玻璃 + 信标）");
            // 找一块红队邻居羊毛，验证被挖掘时的高亮
            BlockPos glowWool = null;
            for (int dx = -1; dx <= 1 && glowWool == null; dx++) {
                for (int dz = -1; dz <= 1; dz++) {
                    if (dx == 0 && dz == 0) continue;
                    // Only wool whose block is really the red team's wool counts, so a zone whose
                    // registered woolPos was overwritten is not picked as the glow target.
                    BlockPos p = cv.zoneAt(new ChunkPos(redHq.x() + dx, redHq.z() + dz)) != null
                            ? cv.zoneAt(new ChunkPos(redHq.x() + dx, redHq.z() + dz)).woolPos : null;
                    if (p != null && civLevel.getBlockState(p).getBlock()
                            == CivilizationManager.woolBlock(GameStateManager.Team.RED)) {
                        glowWool = p;
                        break;
                    }
                }
            }
            long gnow = srv.getTickCount();
            com.dorvobex.mixin.ServerPlayerGameModeAccessor red1Mode =
                    (com.dorvobex.mixin.ServerPlayerGameModeAccessor) red1.gameMode;
            // 正在挖掘该羊毛 → 生成高亮实体
            red1Mode.sc$setDestroying(true);
            red1Mode.sc$setDestroyPos(glowWool);
            cv.updateWoolGlowForTest(civLevel, gnow);
            // If glowWool is null, the IDs stay null and the checks below fail instead of
            // throwing.
            java.util.UUID glowId1 = glowWool != null ? cv.woolGlowIdForTest(glowWool) : null;
            net.minecraft.world.entity.Entity glowEnt = glowId1 != null ? civLevel.getEntity(glowId1) : null;
            check(glowWool != null && glowEnt instanceof Display.BlockDisplay,
                    "羊毛被挖高亮点亮",
                    glowWool == null ? "未找到红队邻居羊毛"
                            : (glowEnt instanceof Display.BlockDisplay
                            ? "羊毛位置生成发光 BlockDisplay"
                            : "实体类型不符: " + glowEnt));
            if (glowEnt != null) {
                net.minecraft.server.ServerScoreboard sb = srv.getScoreboard();
                check(sb.getPlayerTeam("sc_wool_glow_red") != null
                                && sb.getPlayerTeam("sc_wool_glow_red")
                                .getPlayers().contains(glowId1.toString()),
                        "高亮按队伍上色", "发光实体已加入 sc_wool_glow_red 队伍");
            } else {
                check(false, "高亮按队伍上色", "高亮实体未生成");
            }
            // 再次扫描 → 同一实体（仅续期）
            cv.updateWoolGlowForTest(civLevel, gnow + 2);
            java.util.UUID glowId2 = glowWool != null ? cv.woolGlowIdForTest(glowWool) : null;
            check(glowId1 != null && glowId1.equals(glowId2), "持续挖掘高亮保持",
                    "再次扫描实体 UUID 不变（仅续期）");
            // 停止挖掘 → 短暂保留（防抖），超时后移除
            red1Mode.sc$setDestroying(false);
            red1Mode.sc$setDestroyPos(null);
            // Mining has stopped, but at +4 ticks the glow must still be there. The short grace
            // period keeps it from flickering between swings.
            cv.updateWoolGlowForTest(civLevel, gnow + 4);
            check(cv.woolGlowIdForTest(glowWool) != null, "挖掘中断高亮短暂保留",
                    "超时前（+4 tick）仍高亮（防抖）");
            // At +15 ticks, 11 past the stop, the grace period has run out and the glow must be
            // gone.
            cv.updateWoolGlowForTest(civLevel, gnow + 4 + 11);
            check(cv.woolGlowIdForTest(glowWool) == null, "挖掘中断高亮超时移除",
                    "超时后（+15 tick）高亮消失");
            // 羊毛被挖掉 → 高亮立即移除（不等超时）
            red1Mode.sc$setDestroying(true);
            red1Mode.sc$setDestroyPos(glowWool);
            cv.updateWoolGlowForTest(civLevel, gnow + 20);
            net.minecraft.world.level.block.state.BlockState woolState = civLevel.getBlockState(glowWool);
            // Removes the block directly so the next scan sees air where the wool was. The glow
            // must then clear at once, without waiting for the grace period.
            civLevel.removeBlock(glowWool, false);
            cv.updateWoolGlowForTest(civLevel, gnow + 22);
            check(cv.woolGlowIdForTest(glowWool) == null, "羊毛被挖掉高亮立即移除",
                    "方块消失后高亮移除（不等超时）");
            // Puts the captured wool state back with flag 3 (update neighbours and notify
            // clients), so later checks find the neighbour wool in place.
            civLevel.setBlock(glowWool, woolState, 3);
            red1Mode.sc$setDestroying(false);
            red1Mode.sc$setDestroyPos(null);
            // One last scan with mining stopped, so no glow entity from this test is left in the
            // world.
            cv.updateWoolGlowForTest(civLevel, gnow + 24);

            // 大本营受击警报（每队 5 秒冷却）
            cv.hqWarnLastTickForTest(GameStateManager.Team.RED, gnow - 1000);
            boolean warn1 = cv.tryWarnHqUnderAttack(GameStateManager.Team.RED);
            boolean warn2 = cv.tryWarnHqUnderAttack(GameStateManager.Team.RED);
            check(warn1 && !warn2, "大本营受击警报触发 + 5 秒冷却",
                    warn1 ? (warn2 ? "两次都触发（冷却失效）" : "首次触发，冷却期内不重复") : "未触发");
            // Exactly 100 ticks (5 s at 20 TPS) before now. The warning firing here shows the
            // cooldown boundary is inclusive.
            cv.hqWarnLastTickForTest(GameStateManager.Team.RED, gnow - 100);
            boolean warn3 = cv.tryWarnHqUnderAttack(GameStateManager.Team.RED);
            check(warn3, "警报冷却结束可再触发", "距上次 100 tick（5 秒）后再次触发");
            // Stamps the last warning as now, so no HQ warning fires during the rest of the test.
            cv.hqWarnLastTickForTest(GameStateManager.Team.RED, gnow);

            // 中心信标光柱（24 处受保护方块）+ 物资桶
            check(cv.beaconProtectedCount() == 24, "大本营信标光柱与物资桶设施",
                    cv.beaconProtectedCount() + " 个受保护方块（应 24）");
            check(cv.barrelIntervalSecondsForTest(GameStateManager.Team.RED) == 600,
                    "物资桶初始刷新间隔",
                    cv.barrelIntervalSecondsForTest(GameStateManager.Team.RED) + " 秒（应 600）");

            // ── 资源区生产配置默认值 ──
            com.dorvobex.civilization.CivilizationProductionConfig cfg0 =
                    com.dorvobex.civilization.CivilizationProductionConfig.get();
            // 沙区默认：20 秒 ×8 沙子 + 前置末影箱 + 副产物 (火药10%×1 + 甘蔗10%×1 + 玻璃15%×1)
            CivilizationManager.ZoneType sandT = CivilizationManager.ZoneType.SAND;
            // Interval is in ticks: 20 s × 20 = 400.
            check(cfg0.zoneIntervalTicks(sandT) == 400 && cfg0.zoneCount(sandT) == 8
                            && cfg0.zoneOutput(sandT) == Items.SAND, "沙区默认产出",
                    "20 秒 ×8 沙子");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    sandBonus = cfg0.zoneBonuses(sandT);
            check(sandBonus.size() == 3
                            && sandBonus.get(0).chancePercent() == 10 && sandBonus.get(0).count() == 1
                            && sandBonus.get(0).items().length == 1
                            && sandBonus.get(0).items()[0] == Items.GUNPOWDER
                            && sandBonus.get(1).chancePercent() == 10 && sandBonus.get(1).count() == 1
                            && sandBonus.get(1).items().length == 1
                            && sandBonus.get(1).items()[0] == Items.SUGAR_CANE
                            && sandBonus.get(2).chancePercent() == 15 && sandBonus.get(2).count() == 1
                            && sandBonus.get(2).items().length == 1
                            && sandBonus.get(2).items()[0] == Items.GLASS,
                    "沙区默认副产物", "火药 10% ×1 + 甘蔗 10% ×1 + 玻璃 15% ×1");
            net.minecraft.world.level.block.Block[] sandReq = cfg0.zoneRequireBlocks(sandT);
            check(sandReq.length == 1 && BuiltInRegistries.BLOCK.getKey(sandReq[0]).toString()
                            .equals("minecraft:ender_chest"),
                    "沙区默认前置方块", "末影箱（放置后才产出）");
            // 资源区数量上限默认值
            check(Integer.valueOf(3).equals(cfg0.zoneLimit(CivilizationManager.ZoneType.ALLOY))
                            && Integer.valueOf(15).equals(
                            cfg0.zoneLimit(CivilizationManager.ZoneType.DIAMOND))
                            && cfg0.zoneLimit(CivilizationManager.ZoneType.WOOD) == null,
                    "资源区数量上限默认", "合金 ≤3 / 钻石 ≤15 / 木头无限制");
            // Scans the full 15×15 grid around the centre (-7..7), skipping HQs, to count zone
            // types against the configured limits.
            int sandZones = 0, alloyZones = 0, diamondZones = 0;
            for (int cx = -7; cx <= 7; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone zz = cv.zoneAt(
                            new ChunkPos(center.x() + cx, center.z() + cz));
                    if (zz == null || zz.type == CivilizationManager.ZoneType.HQ) continue;
                    if (zz.type == sandT) sandZones++;
                    if (zz.type == CivilizationManager.ZoneType.ALLOY) alloyZones++;
                    if (zz.type == CivilizationManager.ZoneType.DIAMOND) diamondZones++;
                }
            }
            check(sandZones >= 1, "沙区生成",
                    "setup 随机分配含沙区（" + sandZones + " 个）");
            check(alloyZones <= 3, "合金区数量上限生效", alloyZones + " ≤ 3");
            check(diamondZones <= 15, "钻石区数量上限生效", diamondZones + " ≤ 15");
            // 各区副产物默认概率
            CivilizationManager.ZoneType woodT = CivilizationManager.ZoneType.WOOD;
            CivilizationManager.ZoneType stoneT = CivilizationManager.ZoneType.STONE;
            CivilizationManager.ZoneType lapisT = CivilizationManager.ZoneType.LAPIS;
            CivilizationManager.ZoneType diamondT = CivilizationManager.ZoneType.DIAMOND;
            CivilizationManager.ZoneType quartzT = CivilizationManager.ZoneType.QUARTZ;
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus> woodBonus
                    = cfg0.zoneBonuses(woodT);
            check(woodBonus.size() == 2
                            && woodBonus.get(0).chancePercent() == 30
                            && woodBonus.get(0).items().length == 1
                            && woodBonus.get(0).items()[0] == Items.APPLE
                            && woodBonus.get(1).chancePercent() == 10
                            && woodBonus.get(1).items().length == 5,
                    "木头区副产物概率默认", "苹果 30% + 随机蔬果 10%（5 项）");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    stoneBonus = cfg0.zoneBonuses(stoneT);
            check(stoneBonus.size() == 2
                            && stoneBonus.get(0).chancePercent() == 20
                            && stoneBonus.get(0).items().length == 1
                            && stoneBonus.get(0).items()[0] == Items.COAL
                            && stoneBonus.get(1).chancePercent() == 15
                            && stoneBonus.get(1).items().length == 1
                            && stoneBonus.get(1).items()[0] == Items.GRAVEL,
                    "石头区副产物概率默认", "煤炭 20% + 沙砾 15%");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    lapisBonus = cfg0.zoneBonuses(lapisT);
            check(lapisBonus.size() == 2 && lapisBonus.get(1).chancePercent() == 15
                            && lapisBonus.get(1).items().length == 1
                            && lapisBonus.get(1).items()[0] == Items.EXPERIENCE_BOTTLE,
                    "青金石区经验瓶概率默认", "15%");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    diaBonus = cfg0.zoneBonuses(diamondT);
            check(diaBonus.size() == 1 && diaBonus.get(0).chancePercent() == 20
                            && diaBonus.get(0).items().length == 1
                            && diaBonus.get(0).items()[0] == Items.OBSIDIAN
                            && diaBonus.get(0).totalCap() == 30,
                    "钻石区黑曜石概率/单区上限默认", "20% + 每区 ≤30");
            java.util.List<com.dorvobex.civilization.CivilizationProductionConfig.RBonus>
                    quartzBonus = cfg0.zoneBonuses(quartzT);
            check(quartzBonus.size() == 1 && quartzBonus.get(0).chancePercent() == 15
                            && quartzBonus.get(0).items().length == 1
                            && quartzBonus.get(0).items()[0] == Items.NETHER_WART,
                    "石英区副产物概率默认", "地狱疣 15%（烈焰棒已删除）");
            // 大本营物资间隔：按占领区块数递减，有下限
            CivilizationProductionConfig.HqSuppliesCfg hc0 = cfg0.hqSupplies;
            check(hc0.intervalSeconds == 300 && hc0.claimsPerStep == 5 && hc0.reducePerStepSeconds == 15
                            && hc0.minSeconds == 60, "大本营物资间隔配置默认",
                    "300s / 每 5 区块 -15s / 最低 60s");
            // Worked examples of the formula: 300 − floor(claims/5) × 15, floored at 60. Two
            // claims gives 0 steps, so 300. Five or nine claims gives 1 step, so 285. Eighty
            // claims gives 16 steps, so 300 − 240 = 60, and anything higher stays at 60.
            check(CivilizationManager.hqSupplyIntervalSeconds(hc0, 2L) == 300L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 5L) == 285L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 9L) == 285L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 80L) == 60L
                            && CivilizationManager.hqSupplyIntervalSeconds(hc0, 200L) == 60L,
                    "大本营物资间隔公式",
                    "2 占领=300s / 9 占领=285s / 80+ 占领=60s 下限");

            // ── 地形预设：雪之王国 / 沙漠 / 挖掘工 ──
            Registry<LevelStem> stems0 = srv.registryAccess().lookupOrThrow(Registries.LEVEL_STEM);
            // Saves the preset because it is changed three times below. It is put back before the
            // "default is OVERWORLD" check, so that check also assumes OVERWORLD was the saved
            // value.
            GameStateManager.TerrainPreset savedPreset = gsm.getTerrainPreset();
            gsm.setTerrainPreset(GameStateManager.TerrainPreset.SNOW);
            LevelStem snowStem = ArenaWorldManager.terrainStem(srv, stems0);
            check(snowStem.generator() instanceof FlatLevelSource, "雪之王国预设生成器",
                    "FlatLevelSource（无结构超平坦）");
            if (snowStem.generator() instanceof FlatLevelSource sg) {
                Optional<ResourceKey<Biome>> bKey = sg.settings().getBiome().unwrapKey();
                check(bKey.isPresent() && bKey.get().identifier().toString().equals("minecraft:snowy_plains"),
                        "雪之王国群系", bKey.map(k -> k.identifier().toString()).orElse("?"));
                List<FlatLayerInfo> sLayers = sg.settings().getLayersInfo();
                // Flat layers are listed from the bottom up, so the last entry is the surface
                // layer.
                check(!sLayers.isEmpty()
                                && sLayers.get(sLayers.size() - 1).getBlockState().getBlock() == Blocks.SNOW_BLOCK,
                        "雪之王国顶层雪块", "层序列自底向上：末层 = 雪块（地表是雪）");
            }
            gsm.setTerrainPreset(GameStateManager.TerrainPreset.DESERT);
            LevelStem desertStem = ArenaWorldManager.terrainStem(srv, stems0);
            if (desertStem.generator() instanceof FlatLevelSource dg) {
                Optional<ResourceKey<Biome>> bKey = dg.settings().getBiome().unwrapKey();
                check(bKey.isPresent() && bKey.get().identifier().toString().equals("minecraft:desert"),
                        "沙漠预设群系", bKey.map(k -> k.identifier().toString()).orElse("?"));
                List<FlatLayerInfo> dLayers = dg.settings().getLayersInfo();
                // Index 0 is the bottom layer, so bedrock first and sand last means sand is on
                // top.
                check(dLayers.size() == 4 && dLayers.get(0).getBlockState().getBlock() == Blocks.BEDROCK
                                && dLayers.get(2).getBlockState().getBlock() == Blocks.SANDSTONE
                                && dLayers.get(3).getBlockState().getBlock() == Blocks.SAND,
                        "沙漠预设层构成（地表有沙）", "自底向上：基岩→石头→砂岩→顶面 4 格沙");
            } else {
                check(false, "沙漠预设群系", "生成器不是 FlatLevelSource");
            }
            gsm.setTerrainPreset(GameStateManager.TerrainPreset.MINER);
            LevelStem minerStem = ArenaWorldManager.terrainStem(srv, stems0);
            boolean minerDiamond = false;
            boolean minerCoal = false;
            boolean minerGrassTop = false;
            if (minerStem.generator() instanceof FlatLevelSource mg) {
                List<FlatLayerInfo> mLayers = mg.settings().getLayersInfo();
                minerGrassTop = !mLayers.isEmpty()
                        && mLayers.get(mLayers.size() - 1).getBlockState().getBlock() == Blocks.GRASS_BLOCK;
                for (FlatLayerInfo li : mLayers) {
                    if (li.getBlockState().getBlock() == Blocks.DIAMOND_ORE) minerDiamond = true;
                    if (li.getBlockState().getBlock() == Blocks.COAL_ORE) minerCoal = true;
                }
            }
            check(minerDiamond && minerCoal && minerGrassTop, "挖掘工的梦想矿层",
                    "含煤矿层 + 钻石矿层 + 顶层草方块（地表是草地）");
            gsm.setTerrainPreset(savedPreset);
            check(gsm.getTerrainPreset() == GameStateManager.TerrainPreset.OVERWORLD, "地形预设状态存取",
                    "setTerrainPreset/getTerrainPreset 生效（回默认主世界）");

            // ── 开局羊毛 + 基地商人 ──
            GameStateManager.Team buyerTeam = gsm.getPlayerTeam(red1.getUUID());
            net.minecraft.world.item.Item ownWool =
                    CivilizationManager.woolBlock(buyerTeam).asItem();
            Inventory kitInv = red1.getInventory();
            // Clears all of the team's wool before handing out the kit, so the count afterwards
            // reflects only the kit: exactly 8.
            for (int i = 0; i < kitInv.getContainerSize(); i++) {
                if (kitInv.getItem(i).is(ownWool)) kitInv.setItem(i, ItemStack.EMPTY);
            }
            LobbyManager.getInstance();
            LobbyManager.giveCivStartKit(red1, gsm);
            check(countItem(red1, ownWool) == 8, "开局发放 8 个本队羊毛",
                    "背包本队羊毛 = " + countItem(red1, ownWool) + "（应 8）");
            for (GameStateManager.Team mt : new GameStateManager.Team[]{GameStateManager.Team.RED,
                    GameStateManager.Team.BLUE}) {
                String cn = mt == GameStateManager.Team.RED ? "红队" : "蓝队";
                Entity mEnt = cv.merchantEntity(mt);
                check(mEnt instanceof Villager && mEnt.isAlive(), cn + "基地商人生成",
                        mEnt == null ? "未找到"
                                : String.valueOf(mEnt.getType()) + " @ " + cv.merchantPosForTest(mt));
                if (mEnt instanceof Mob mv) {
                    check(mv.isNoAi(), cn + "商人不能行动", "NoAI=true");
                    MobEffectInstance eff = mv.getEffect(MobEffects.RESISTANCE);
                    check(eff != null && eff.getAmplifier() == 4 && eff.isInfiniteDuration(),
                            cn + "商人永久抗性提升5", "amplifier=4 无限时长");
                    // 自脚下向下找第一格非空气方块；整列为空则视为虚空列
                    int solidY = -1;
                    // Scans down from the block under the merchant's feet to the world floor.
                    // solidY stays -1 if the whole column is air.
                    for (int yy = mv.blockPosition().getY() - 1; yy >= mv.level().getMinY(); yy--) {
                        BlockState bs = mv.level()
                                .getBlockState(new BlockPos(mv.blockPosition().getX(), yy, mv.blockPosition().getZ()));
                        if (!bs.isAir()) {
                            solidY = yy;
                            break;
                        }
                    }
                    BlockState below = mv.level().getBlockState(mv.blockPosition().below());
                    // A void column passes, since there is no surface to stand on. Otherwise the
                    // block directly under the feet must be solid, which catches a merchant
                    // floating above the ground.
                    boolean grounded = solidY < 0 || !below.isAir();
                    check(grounded, cn + "商人立于地表不悬空",
                            solidY < 0 ? "虚空列（无地表可判定）"
                                    : "脚下方块 " + String.valueOf(below.getBlock()));
                }
                check(cv.woolCostForTest(mt) == 80, cn + "羊毛初始价 80 积分",
                        "当前 " + cv.woolCostForTest(mt) + " 分");
            }
            java.util.List<CivilizationManager.MerchantOffer> offers =
                    cv.merchantOffersForTest(GameStateManager.Team.RED);
            check(offers.size() == 5, "商人商品五条", offers.size() + " 条");
            int bottleCnt = 0, gearCnt = 0, potionCnt = 0, scrollCnt = 0;
            for (CivilizationManager.MerchantOffer o : offers) {
                // The experience bottle is matched by item before the category switch, so its
                // category never reaches the default branch.
                if (o.product().is(Items.EXPERIENCE_BOTTLE)) { bottleCnt++;
                    check(o.cost() == 30 && o.product().getCount() == 1, "商人附魔之瓶 30 积分",
                            "cost=" + o.cost() + " count=" + o.product().getCount()); continue; }
                switch (o.category()) {
                    // Switch arms with -> do not fall through, so each arm counts only its own
                    // category.
                    case "武器装备" -> { gearCnt++; net.minecraft.world.item.enchantment.ItemEnchantments ench =
                            o.product().get(net.minecraft.core.component.DataComponents.ENCHANTMENTS);
                            check(ench != null && !ench.isEmpty(), "商人武器装备随机附魔", "ENCHANTMENTS 非空"); }
                    case "药水" -> { potionCnt++;
                            check(o.product().get(net.minecraft.core.component.DataComponents.POTION_CONTENTS)
                                != null, "商人药水", "POTION_CONTENTS 非空"); }
                    case "回城卷轴" -> { scrollCnt++;
                            check(o.product().is(Items.PAPER)
                                    && CivilizationManager.isReturnScroll(o.product()),
                                "商人回城卷轴", "PAPER + 自定义名含回城卷轴"); }
                    default -> check(false, "商人商品类别", "未知类别: " + o.category());
                }
            }
            // 商品构成：1 附魔之瓶 + 1 回城卷轴 + 2 武器装备 + 1 药水
            check(bottleCnt == 1 && scrollCnt == 1 && gearCnt == 2 && potionCnt == 1,
                    "商人商品构成", bottleCnt + " 附魔之瓶 / " + scrollCnt + " 回城卷轴 / "
                            + gearCnt + " 武器装备 / " + potionCnt + " 药水");
            // 默认价格：瓶 30 / 回城卷轴 500 / 药水 300
            check(offers.size() == 5 && offers.get(0).cost() == 30
                            && offers.get(1).cost() == 500
                            && "回城卷轴".equals(offers.get(1).category())
                            && offers.get(4).cost() == 300,
                    "商人商品价格默认（第七十八批）",
                    "瓶 " + offers.get(0).cost() + " / 卷轴(三号位) " + offers.get(1).cost()
                            + " / 药水 " + offers.get(4).cost());

            ServerPlayer buyer = red1;
            // 清空红队买家背包羊毛
            net.minecraft.world.entity.player.Inventory wi = buyer.getInventory();
            for (int i = 0; i < wi.getContainerSize(); i++) {
                if (wi.getItem(i).is(ownWool)) wi.setItem(i, net.minecraft.world.item.ItemStack.EMPTY);
            }
            int woolBefore = 0;

            // 积分不足：点击被消费，但不扣分、不发货
            gsm.setScore(buyer.getUUID(), 10);
            // buyFromMerchant returns true because the click was consumed even when the purchase
            // is refused. Refusal shows up only as an unchanged score and inventory.
            check(cv.buyFromMerchant(buyer, buyerTeam, 0)
                            && gsm.getScore(buyer.getUUID()) == 10
                            && countItem(buyer, ownWool) == woolBefore,
                    "积分不足拒绝兑换羊毛", "10 分 < 80 分 → 不扣分不发货（点击被消费）");
            int woolBuys = 0;

            // 前三次兑换：每次扣当前价，价格 +4
            for (int expect = 80; expect <= 88; expect += 4) {
                // The score is reset before each purchase, so the deduction can be checked as
                // 100000 − price.
                gsm.setScore(buyer.getUUID(), 100000);
                check(cv.buyFromMerchant(buyer, buyerTeam, 0), "羊毛兑换成功",
                        expect + " 积分兑换 1 个");
                check(gsm.getScore(buyer.getUUID()) == 100000 - expect, "羊毛兑换扣分",
                        "扣 " + expect + " → 剩 " + gsm.getScore(buyer.getUUID()));
                woolBuys++;
                check(cv.woolCostForTest(buyerTeam) == expect + 4, "羊毛动态涨价 +4",
                        expect + " → " + cv.woolCostForTest(buyerTeam));
            }
            // 继续兑换至 320 封顶
            gsm.setScore(buyer.getUUID(), 100000);
            // Buys until the price reaches 320 (80 + 60 steps of 4). woolBuys tracks every
            // purchase so the total delivered can be checked below.
            while (cv.woolCostForTest(buyerTeam) < 320) {
                cv.buyFromMerchant(buyer, buyerTeam, 0);
                woolBuys++;
            }
            check(cv.woolCostForTest(buyerTeam) == 320, "羊毛价封顶 320",
                    "80 起步每买 +4 → " + cv.woolCostForTest(buyerTeam));
            // 封顶后再买：价格不再涨
            cv.buyFromMerchant(buyer, buyerTeam, 0); woolBuys++;
            check(cv.woolCostForTest(buyerTeam) == 320, "封顶后价格不再上涨", "仍 320 分");
            check(countItem(buyer, ownWool) == woolBefore + woolBuys, "羊毛兑换发放",
                    "背包新增本队羊毛 ×" + woolBuys);

            // 积分足够：扣分并发放商品
            int cost0 = offers.get(0).cost();
            gsm.setScore(buyer.getUUID(), 1000);
            int invBefore = countItem(buyer, offers.get(0).product().getItem());
            // Buyer slot index 1 maps to offers.get(0); slot 0 is the wool trade. The checks that
            // follow use that mapping.
            check(cv.buyFromMerchant(buyer, buyerTeam, 1), "商人兑换成功",
                    "buyFromMerchant 消费点击");
            check(gsm.getScore(buyer.getUUID()) == 1000 - cost0, "兑换扣除个人积分",
                    "1000 - " + cost0 + " → " + gsm.getScore(buyer.getUUID()));
            check(countItem(buyer, offers.get(0).product().getItem()) == invBefore + 1,
                    "兑换发放商品", "背包新增商品本体 ×1");
            // 积分不足：拒绝且不发货
            gsm.setScore(buyer.getUUID(), 10);
            int invBefore2 = countItem(buyer, offers.get(2).product().getItem());
            // Slot 3 maps to offers.get(2). With 10 points, score and item count must both stay
            // the same.
            cv.buyFromMerchant(buyer, buyerTeam, 3);
            check(gsm.getScore(buyer.getUUID()) == 10
                            && countItem(buyer, offers.get(2).product().getItem()) == invBefore2,
                    "积分不足拒绝兑换", "10 分 < " + offers.get(2).cost() + " 分 → 不扣分不发货");
            // 物资本局固定：兑换后列表不变
            check(cv.merchantOffersForTest(buyerTeam).equals(offers), "商人物资本局固定",
                    "兑换后商品列表不变");
            // 红蓝商品一致（同一次掷定）
            check(cv.merchantOffersForTest(GameStateManager.Team.BLUE).equals(
                            cv.merchantOffersForTest(GameStateManager.Team.RED)),
                    "红蓝商人商品一致", "同一次掷定的商品列表");

            // 回城卷轴：识别 + 兑换扣 500 + 右键消耗传送回队伍出生点
            check(CivilizationManager.isReturnScroll(CivilizationManager.createReturnScroll())
                            && !CivilizationManager.isReturnScroll(
                            new net.minecraft.world.item.ItemStack(Items.PAPER)),
                    "回城卷轴物品判定", "卷轴（纸+自定义名）true / 普通纸 false");
            gsm.setScore(buyer.getUUID(), 1000);
            // Slot 2 maps to offers.get(1), the return scroll at 500, so 1000 − 500 = 500 remains.
            check(cv.buyFromMerchant(buyer, buyerTeam, 2), "兑换回城卷轴成功",
                    "三号位槽消费点击");
            check(gsm.getScore(buyer.getUUID()) == 500, "兑换回城卷轴扣 500 分",
                    "1000 - 500 → " + gsm.getScore(buyer.getUUID()));
            BlockPos home = gsm.getRespawnPoint(buyer.getUUID());
            // 暂存快捷栏，填满回城卷轴后右键使用，结束后原样恢复
            net.minecraft.world.item.ItemStack[] savedHotbar =
                    new net.minecraft.world.item.ItemStack[9];
            // Fills all nine hotbar slots with scrolls, so whichever slot is selected the main
            // hand holds one. copy() keeps the saved stacks independent for the restore.
            for (int i = 0; i < 9; i++) {
                savedHotbar[i] = buyer.getInventory().getItem(i).copy();
            }
            for (int i = 0; i < 9; i++) {
                buyer.getInventory().setItem(i, CivilizationManager.createReturnScroll());
            }
            int paperBefore = countItem(buyer, Items.PAPER);
            boolean used = cv.useReturnScroll(buyer,
                    net.minecraft.world.InteractionHand.MAIN_HAND);
            int paperAfter = countItem(buyer, Items.PAPER);
            // After the teleport, the player must be within 0.6 blocks of the respawn block's
            // centre on both X and Z. Y is not checked.
            boolean nearHome = Math.abs(buyer.getX() - (home.getX() + 0.5)) < 0.6
                    && Math.abs(buyer.getZ() - (home.getZ() + 0.5)) < 0.6;
            check(used && paperAfter == paperBefore - 1 && nearHome,
                    "回城卷轴：右键消耗并传送回队伍出生点",
                    "used=" + used + " 纸 " + paperBefore + "→" + paperAfter
                            + " 落点 (" + (int) buyer.getX() + "," + (int) buyer.getZ()
                            + ") 期望 (" + home.getX() + "," + home.getZ() + ")");
            for (int i = 0; i < 9; i++) {
                buyer.getInventory().setItem(i, savedHotbar[i]);
            }
            gsm.setScore(buyer.getUUID(), 0);

            // ── 疆域边界、占领规则与容器归属 ──
            ServerLevel level = ArenaWorldManager.getArenaOverworld(srv);
            if (level == null) level = srv.overworld();
            // 241 blocks = 15 chunks × 16 + 1, which covers the whole zone grid.
            check(level.getWorldBorder().getSize() <= 241.0, "世界边界围住疆域",
                    "border=" + level.getWorldBorder().getSize());
            check(alloyZones == 3, "合金区固定三格",
                    "alloyZones=" + alloyZones + "（应 3：(0,14)/(7,7)/(14,0)）");
            ChunkPos near = new ChunkPos(redHq.x() + 1, redHq.z());
            // Five chunks out from the red HQ is not adjacent to red territory, so claiming it
            // must be refused.
            ChunkPos far = new ChunkPos(redHq.x() + 5, redHq.z());
            check(cv.canClaim(GameStateManager.Team.RED, near), "邻接区块可占领", "与大本营相邻");
            check(!cv.canClaim(GameStateManager.Team.RED, far), "跨越敌方纵深被拒", "不相邻区块不可占");
            ServerPlayer redTester = null;
            for (UUID rid : gsm.getTeamMembers(GameStateManager.Team.RED)) {
                ServerPlayer rp = srv.getPlayerList().getPlayer(rid);
                if (rp != null) {
                    redTester = rp;
                    break;
                }
            }
            BlockState chestState = Blocks.CHEST.defaultBlockState();
            BlockPos chestPos = redHq.getWorldPosition().offset(2, 0, 2);
            cv.registerContainer(chestPos, GameStateManager.Team.RED);
            check(redTester != null && cv.canInteract(redTester, chestPos, chestState),
                    "归属容器本队可开",
                    redTester != null ? "本队成员可打开本队箱子" : "无红队在线成员");
            ServerPlayer enemyTester = null;
            for (UUID eid : gsm.getTeamMembers(GameStateManager.Team.BLUE)) {
                ServerPlayer ep = srv.getPlayerList().getPlayer(eid);
                // Guards against the same player being listed on both teams, which would make the
                // enemy-lock check meaningless.
                if (ep != null && ep != redTester) {
                    enemyTester = ep;
                    break;
                }
            }
            check(enemyTester != null && !cv.canInteract(enemyTester, chestPos, chestState),
                    "归属容器敌方锁定",
                    enemyTester != null ? "敌方成员无法打开红队箱子" : "无敌方在线成员");
            // Breaking the red HQ's wool makes the HQ chunk ownerless. Later code must not rely on
            // red still owning it.
            cv.onWoolBroken(srv, level, redHq);
            check(cv.zoneAt(redHq).owner == null, "羊毛破坏回归无主", "HQ 区块 owner=null");
            check(!cv.chunkHasWool(redHq), "每区块羊毛索引（破坏后清除）", "羊毛破坏后可重新放置");
            check(!cv.canClaim(GameStateManager.Team.BLUE, redHq), "跨越疆域跳占对方 HQ 被拒",
                    "HQ 在蓝队领土纵深外（不相邻不可占）——邻接规则正确");

            // 回收箱：放入资源后积分由本队成员平分
            GameStateManager.Team recycleTeam = gsm.getPlayerTeam(red1.getUUID());
            SimpleContainer box = cv.recycleBoxForTest(recycleTeam);
            // Putting items into the recycle box must score at once. 10 logs split evenly: 10 /
            // members with integer division, and at least 1 member so it never divides by zero.
            box.setItem(0, new ItemStack(Items.OAK_LOG, 10));
            int recycleMembers = Math.max(1, gsm.getTeamMembers(recycleTeam).size());
            int recycleExpect = 10 / recycleMembers;
            check(gsm.getScore(red1.getUUID()) == recycleExpect, "回收资源换积分",
                    "10 原木回收平分 → red1 " + gsm.getScore(red1.getUUID())
                            + " 分（应 " + recycleExpect + "，本队 " + recycleMembers + " 人）");
            String redWoolId = BuiltInRegistries.BLOCK.getKey(CivilizationManager.woolBlock(GameStateManager.Team.RED))
                    .toString();
            check(redWoolId.equals("survival-contract:claim_wool_red"), "队伍羊毛方块映射",
                    "woolBlock(RED) = " + redWoolId);

            // ── 羊毛放置登记占领 + 服务端兜底放置 ──
            ServerPlayer blueTester = null;
            for (UUID bid : gsm.getTeamMembers(GameStateManager.Team.BLUE)) {
                ServerPlayer bp = srv.getPlayerList().getPlayer(bid);
                if (bp != null) {
                    blueTester = bp;
                    break;
                }
            }
            check(blueTester != null, "蓝队测试成员在线",
                    blueTester != null ? blueTester.getName().getString() : "无");
            ChunkPos claimPosB = new ChunkPos(blueHq.x() - 2, blueHq.z());
            // blueHq.x() − 2 is just outside the 3×3 of HQ plus neighbours. It is placed next to
            // blue's starting zones, so it can be claimed.
            cv.tryPlaceWool(blueTester, claimPosB, blueHq.getWorldPosition());
            check(cv.isPendingClaim(claimPosB), "放置羊毛登记占领",
                    "3×3 外相邻无主区块 pending 已登记（15 秒后自动占领）");
            ChunkPos claimChunkC = new ChunkPos(blueHq.x() - 2, blueHq.z() - 1);
            // Y=200 is used as an air cell high above the flat surface. That lets the server-side
            // fallback placement be tested without a real placement attempt.
            BlockPos fbPos = new BlockPos(claimChunkC.getMinBlockX() + 8, 200, claimChunkC.getMinBlockZ() + 8);
            ServerLevel testLevel = ArenaWorldManager.getArenaOverworld(srv);
            if (testLevel == null) testLevel = srv.overworld();
            check(testLevel.getBlockState(fbPos).isAir(), "兜底放置前置：候选格为空气", "Y=200 高空格");
            int fbWoolBefore = countItem(blueTester, CivilizationManager.woolBlock(GameStateManager.Team.BLUE).asItem());
            cv.queueWoolCheck(blueTester, fbPos, fbPos, true, CivilizationManager.woolBlock(GameStateManager.Team.BLUE));
            // Processes queued checks one tick ahead, so the queued fallback placement is due and
            // applied.
            cv.processWoolChecksForTest(srv, testLevel, srv.getTickCount() + 1);
            check(testLevel.getBlockState(fbPos).is(CivilizationManager.woolBlock(GameStateManager.Team.BLUE)),
                    "羊毛服务端兜底放置",
                    "原版未放置成功时服务端在可替换/空气候选格放置成功");
            check(cv.isPendingClaim(claimChunkC), "兜底放置登记占领",
                    "往草丛/花位置放置（原版拒绝落地）同样进入占领进度");
            check(countItem(blueTester, CivilizationManager.woolBlock(GameStateManager.Team.BLUE).asItem())
                            == fbWoolBefore, "羊毛放置正常消耗不返还",
                    "第五十一批取消返还——兜底放置前后背包羊毛数不变");
            testLevel.removeBlock(fbPos, false);

            // ── 生产配置：写入临时配置文件并重载，结束后删除还原 ──
            Path cfgFile = CivilizationProductionConfig.file();
            try {
                // Writes a temporary production config with several deliberate edge values. WOOD
                // and STONE have count 0 and a 100% obsidian bonus of 10 with totalCap 30, which
                // makes the per-zone cap measurable. COPPER sets only requireBlocks, and DIAMOND
                // is left unset, to check that defaults are used for it. The file is always
                // deleted in finally.
                Files.writeString(cfgFile,
                        "{\n  \"configVersion\": 6,\n  \"zones\": {\n    \"QUARTZ\": {\n      \"intervalSeconds\": 30, \"output\": \"quartz\", \"count\": 4, \"outputChancePercent\": 50,\n      \"bonuses\": [ { \"chancePercent\": 10, \"count\": 3, \"items\": [\"nether_wart\"] } ],\n      \"spawnMob\": \"magma_cube\", \"spawnChancePercent\": 30, \"spawnCount\": 2,\n      \"spawnIntervalSeconds\": 15, \"spawnMaxHealth\": 5, \"spawnCap\": 7\n    },\n    \"SAND\": {\n      \"intervalSeconds\": 25, \"output\": \"red_sand\", \"count\": 3,\n      \"bonuses\": [ { \"chancePercent\": 7, \"count\": 2, \"items\": [\"gunpowder\"] } ],\n      \"requireBlocks\": [\"furnace\"]\n    },\n    \"COPPER\": { \"requireBlocks\": [\"iron_block\"] },\n    \"WOOD\": {\n      \"intervalSeconds\": 1, \"output\": \"oak_log\", \"count\": 0, \"requireBlocks\": [],\n      \"bonuses\": [ { \"chancePercent\": 100, \"count\": 10, \"totalCap\": 30, \"items\": [\"obsidian\"] } ]\n    },\n    \"STONE\": {\n      \"intervalSeconds\": 1, \"output\": \"cobblestone\", \"count\": 0, \"requireBlocks\": [],\n      \"bonuses\": [ { \"chancePercent\": 100, \"count\": 10, \"totalCap\": 30, \"items\": [\"obsidian\"] } ]\n    }\n  },\n  \"zoneLimits\": { \"limits\": { \"DIAMOND\": 3, \"ALLOY\": 2, \"QUARTZ\": 1 } },\n  \"hqSupplies\": { \"intervalSeconds\": 45, \"chancePercent\": 60, \"items\": [\"diamond\"] },\n  \"supplyBarrel\": { \"rareItems\": [\"diamond\"] }\n}\n");
                CivilizationProductionConfig cfg = CivilizationProductionConfig.reload();
                CivilizationManager.ZoneType qt = CivilizationManager.ZoneType.QUARTZ;
                // 30 s × 20 = 600 ticks. The spawn interval below is 15 s × 20 = 300.
                check(cfg.zoneIntervalTicks(qt) == 600L, "配置：主产物产出时间",
                        "intervalTicks=" + cfg.zoneIntervalTicks(qt) + "（应 600 = 30 秒）");
                check(cfg.zoneCount(qt) == 4, "配置：主产物数量",
                        "count=" + cfg.zoneCount(qt) + "（应 4）");
                check(cfg.zoneOutput(qt) == Items.QUARTZ, "配置：主产物种类",
                        "output=" + String.valueOf(BuiltInRegistries.ITEM.getKey(cfg.zoneOutput(qt))));
                check(cfg.zoneOutputChancePercent(qt) == 50.0, "配置：主产物产出概率",
                        "outputChancePercent=50");
                check(cfg.zoneSpawnIntervalTicks(qt) == 300L && cfg.zoneSpawnCount(qt) == 2
                                && cfg.zoneSpawnChancePercent(qt) == 30,
                        "配置：刷怪间隔/数量/概率", "15 秒 ×2 只 @30%");
                check(cfg.zoneSpawnMaxHealth(qt) == 5.0 && cfg.zoneSpawnCap(qt) == 7,
                        "配置：生物生命值/区块生成上限", "5 点血 / cap 7");
                List<CivilizationProductionConfig.RBonus> cfgBonus = cfg.zoneBonuses(qt);
                check(cfgBonus.size() == 1 && cfgBonus.get(0).count() == 3 && cfgBonus.get(0).chancePercent() == 10.0,
                        "配置：副产物数量/概率", "地狱疣 10% ×3");
                check(cfg.hqChancePercent() == 60.0 && cfg.hqItems().size() == 1
                                && cfg.hqItems().get(0) == Items.DIAMOND,
                        "配置：大本营产出概率/物品池", "60% 概率产钻石");
                check(cfg.supplyBarrelRareItems().size() == 1 && cfg.supplyBarrelRareItems().get(0) == Items.DIAMOND,
                        "配置：物资桶稀有物池", "稀有物=钻石");
                check(cfg.zoneIntervalTicks(sandT) == 500L && cfg.zoneCount(sandT) == 3
                                && cfg.zoneOutput(sandT) == Items.RED_SAND,
                        "配置：沙区产出自定义", "25 秒 ×3 红沙");
                List<CivilizationProductionConfig.RBonus> sandBonus2 = cfg.zoneBonuses(sandT);
                check(sandBonus2.size() == 1 && sandBonus2.get(0).chancePercent() == 7.0
                                && sandBonus2.get(0).count() == 2 && sandBonus2.get(0).items().length == 1
                                && sandBonus2.get(0).items()[0] == Items.GUNPOWDER,
                        "配置：沙区副产物自定义", "火药 7% ×2");
                Block[] sandReq2 = cfg.zoneRequireBlocks(sandT);
                check(sandReq2.length == 1 && sandReq2[0] == Blocks.FURNACE,
                        "配置：沙区前置方块自定义", "铜箱子 → 熔炉");
                Block[] cuReq = cfg.zoneRequireBlocks(CivilizationManager.ZoneType.COPPER);
                check(cuReq.length == 1 && cuReq[0] == Blocks.IRON_BLOCK,
                        "配置：收获前置方块可自定义", "铜区熔炉 → 铁块");
                Block[] dmReq = cfg.zoneRequireBlocks(CivilizationManager.ZoneType.DIAMOND);
                check(dmReq.length == 3 && dmReq[0] == Blocks.BLAST_FURNACE
                                && BuiltInRegistries.BLOCK.getKey(dmReq[2]).toString().equals("minecraft:waxed_copper_chest"),
                        "配置：未配置前置回退默认", "钻石区默认 [高炉, 金块, 涂蜡铜箱子]");
                check(Integer.valueOf(3).equals(cfg.zoneLimit(CivilizationManager.ZoneType.DIAMOND))
                                && Integer.valueOf(2).equals(cfg.zoneLimit(CivilizationManager.ZoneType.ALLOY))
                                && Integer.valueOf(1).equals(cfg.zoneLimit(quartzT)),
                        "配置：资源区数量上限自定义", "钻石 ≤3 / 合金 ≤2 / 石英 ≤1");
                // Rebuilds zones under the new limits. Diamond 14 and alloy 3 come from the fixed
                // layout, not from the configured limits.
                cv.setup(srv);
                int diamondCnt = 0;
                int alloyCnt = 0;
                int quartzCnt = 0;
                for (int cx = -7; cx <= 7; cx++) {
                    for (int cz = -7; cz <= 7; cz++) {
                        CivilizationManager.Zone zz = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                        if (zz == null) continue;
                        if (zz.type == CivilizationManager.ZoneType.DIAMOND) diamondCnt++;
                        if (zz.type == CivilizationManager.ZoneType.ALLOY) alloyCnt++;
                        if (zz.type == CivilizationManager.ZoneType.QUARTZ) quartzCnt++;
                    }
                }
                check(quartzCnt <= 1 && diamondCnt == 14 && alloyCnt == 3, "配置：数量上限重新分配生效",
                        "石英 " + quartzCnt + " ≤1 / 钻石 " + diamondCnt + " / 合金 " + alloyCnt + " 固定布局");

                // 副产品单区累计上限：木头/石头区每次 100% 产 10 黑曜石，上限 30
                ChunkPos capChunk = null;
                for (int cx = -7; cx <= 7 && capChunk == null; cx++) {
                    for (int cz = -7; cz <= 7; cz++) {
                        CivilizationManager.Zone zz = cv.zoneAt(
                                new ChunkPos(center.x() + cx, center.z() + cz));
                        if (zz != null && (zz.type == CivilizationManager.ZoneType.WOOD
                                || zz.type == CivilizationManager.ZoneType.STONE)) {
                            capChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                            break;
                        }
                    }
                }
                check(capChunk != null, "上限实测：木头/石头区存在",
                        capChunk == null ? "无" : "OK");
                if (capChunk != null) {
                    CivilizationManager.Zone capZone = cv.zoneAt(capChunk);
                    // Gives the zone an owner temporarily so production runs. The owner is set
                    // back to null after the check.
                    capZone.owner = GameStateManager.Team.RED;
                    BlockPos capChest = new BlockPos(capChunk.getMinBlockX() + 8, level.getHeight(
                            net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE,
                            capChunk.getMinBlockX() + 8, capChunk.getMinBlockZ() + 8) + 1,
                            capChunk.getMinBlockZ() + 8);
                    level.setBlock(capChest, Blocks.CHEST.defaultBlockState(), 3);
                    cv.registerFacility(capChest);
                    // Five production rounds at 10 obsidian each would give 50. The cap of 30 must
                    // stop it at exactly 30.
                    for (int i = 0; i < 5; i++) cv.produceZoneForTest(level, capChunk);
                    int obsidian = 0;
                    if (level.getBlockEntity(capChest)
                            instanceof net.minecraft.world.Container c) {
                        for (int i = 0; i < c.getContainerSize(); i++) {
                            net.minecraft.world.item.ItemStack s = c.getItem(i);
                            if (s.is(Items.OBSIDIAN)) obsidian += s.getCount();
                        }
                    }
                    check(obsidian == 30, "副产品单区累计上限（黑曜石 30 个/区）",
                            "5 次产出共 " + obsidian + " 个黑曜石（应恰好 30 = 3×10）");
                    level.removeBlock(capChest, false);
                    capZone.owner = null; // 复位状态
                }
            } catch (Exception e) {
                check(false, "配置：临时配置读写", e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                try {
                    // Deletes the temporary file, then reloads and rebuilds so later sections run
                    // on default config again. Delete errors are ignored so the restore still
                    // happens.
                    Files.delete(cfgFile);
                } catch (Exception ignored) {
                }
                CivilizationProductionConfig.reload();
                cv.setup(srv);
            }

            // ── 交易配置：默认值、临时自定义、删除后还原 ──
            Path tradeFile = CivTradeConfig.file();
            CivTradeConfig tradeDef = CivTradeConfig.get();
            check(tradeDef.merchant.woolInitialCost == 80 && tradeDef.merchant.woolCostStep == 4
                            && tradeDef.merchant.woolMaxCost == 320 && tradeDef.merchant.goods.size() == 5
                            && !tradeDef.recyclePrices.isEmpty(), "交易配置默认值",
                    "羊毛 80/+4/320，商品 " + tradeDef.merchant.goods.size()
                            + " 条（第七十八批默认 5 条：附魔之瓶+回城卷轴+2 装备+药水），回收价目 "
                            + tradeDef.recyclePrices.size() + " 项");
            try {
                // The temporary trade config also checks fractional recycle prices (2.5).
                Files.writeString(tradeFile,
                        "{\n  \"configVersion\": 4,\n  \"merchant\": {\n    \"woolInitialCost\": 50, \"woolCostStep\": 10, \"woolMaxCost\": 200,\n    \"goods\": [\n      { \"type\": \"随机附魔书\", \"count\": 1, \"cost\": 100 },\n      { \"type\": \"diamond\", \"count\": 3, \"cost\": 90 }\n    ]\n  },\n  \"recyclePrices\": { \"oak_log\": 2.5, \"diamond\": 25 }\n}\n");
                CivTradeConfig tc = CivTradeConfig.reload();
                check(tc.merchant.woolInitialCost == 50 && tc.merchant.woolCostStep == 10
                                && tc.merchant.woolMaxCost == 200,
                        "交易配置：羊毛价可自定义", "50 起步 / 每买 +10 / 上限 200");
                check(tc.merchant.goods.size() == 2 && tc.merchant.goods.get(1).type.equals("diamond")
                                && tc.merchant.goods.get(1).count == 3 && tc.merchant.goods.get(1).cost == 90,
                        "交易配置：货物类型/数量/价格可自定义",
                        "goods " + tc.merchant.goods.size() + " 条（diamond ×3 @90）");
                check(CivTradeConfig.item("diamond", Items.AIR) == Items.DIAMOND,
                        "交易配置：物品 id 解析", "diamond → minecraft:diamond");
                check(tc.recyclePrices.size() == 2 && tc.recyclePrices.get("oak_log").doubleValue() == 2.5
                                && tc.recyclePrices.get("diamond").doubleValue() == 25.0,
                        "交易配置：猪灵回收价目可自定义", "oak_log=2.5 / diamond=25");
            } catch (Exception e) {
                check(false, "交易配置：临时配置读写", e.getClass().getSimpleName() + ": " + e.getMessage());
            } finally {
                try {
                    Files.delete(tradeFile);
                } catch (Exception ignored) {
                }
                CivTradeConfig.reload();
            }
            check(CivTradeConfig.get().merchant.woolInitialCost == 80, "交易配置：删除文件还原默认",
                    "羊毛价回到 80");

            // ── 死亡时本队羊毛暂存、重生返还 ──
            GameStateManager.Team woolTeam = buyerTeam;
            GameStateManager.Team enemyTeam = woolTeam == GameStateManager.Team.RED ? GameStateManager.Team.BLUE
                    : GameStateManager.Team.RED;
            Item enemyWool = CivilizationManager.woolBlock(enemyTeam).asItem();
            Inventory invW = red1.getInventory();
            for (int i = 0; i < invW.getContainerSize(); i++) {
                if (invW.getItem(i).is(ownWool)) invW.setItem(i, ItemStack.EMPTY);
            }
            float savedHp = red1.getHealth();
            // Health is set to 0 because handleDeathDrop checks for a dead player. The original
            // health is restored afterwards, at least 1.
            red1.setHealth(0.0F);
            check(cv.handleDeathDrop(red1, new ItemStack(ownWool, 3)), "死亡羊毛不掉落：本队羊毛拦截",
                    "handleDeathDrop=true（3 个暂存）");
            check(!cv.handleDeathDrop(red1, new ItemStack(enemyWool, 5)), "死亡羊毛正常掉落：异队羊毛",
                    "异色羊毛不受保护");
            check(!cv.handleDeathDrop(red1, new ItemStack(Items.DIAMOND, 1)), "死亡羊毛正常掉落：普通物品",
                    "钻石不受保护");
            red1.setHealth(Math.max(1.0F, savedHp));
            cv.onRespawn(red1, true);
            check(countItem(red1, ownWool) == 3, "死亡羊毛重生返还", "背包返还 ×3");
            // Respawning a second time must not hand the wool out again, since the stash was
            // cleared by the first respawn.
            cv.onRespawn(red1, true);
            check(countItem(red1, ownWool) == 3, "死亡羊毛暂存清零（无复制）", "重复 onRespawn 不再返还");

            // ── 回收猪灵不被铁傀儡索敌 ──
            List<UUID> pigIds = cv.recyclePiglinIdsForTest();
            check(!pigIds.isEmpty(), "回收猪灵已生成", pigIds.size() + " 只");
            if (!pigIds.isEmpty()) {
                Entity pigEnt = civLevel.getEntity(pigIds.get(0));
                check(pigEnt != null, "回收猪灵实体可查", pigEnt == null ? "UUID 查无实体" : "OK");
                if (pigEnt instanceof LivingEntity le) {
                    IronGolem golem = new IronGolem(EntityTypes.IRON_GOLEM, civLevel);
                    golem.setPlayerCreated(true);
                    // A player-created golem is given the recycle piglin as its target. The mixin
                    // must cancel this, while an ordinary villager target must still stick.
                    golem.setTarget(le);
                    check(golem.getTarget() == null, "傀儡不索敌回收猪灵",
                            "setTarget(猪灵) 被 mixin 拦截 → target=null");
                    Villager probeTarget = new Villager(EntityTypes.VILLAGER, civLevel);
                    golem.setTarget(probeTarget);
                    check(golem.getTargetUnchecked() == probeTarget, "傀儡索敌普通目标不受影响",
                            "target=对照村民（mixin 未拦截）");
                    probeTarget.discard();
                    golem.discard();
                }
            }

            // ── 石英区岩浆怪：小型化、血量、战利品表 ──
            ChunkPos quartzChunk = null;
            for (int cx = -7; cx <= 7 && quartzChunk == null; cx++) {
                for (int cz = -7; cz <= 7; cz++) {
                    CivilizationManager.Zone z = cv.zoneAt(new ChunkPos(center.x() + cx, center.z() + cz));
                    if (z != null && z.type == CivilizationManager.ZoneType.QUARTZ) {
                        quartzChunk = new ChunkPos(center.x() + cx, center.z() + cz);
                        break;
                    }
                }
            }
            check(quartzChunk != null, "石英区存在", "setup 随机分配含石英区");
            if (quartzChunk != null) {
                EntityType<?> magmaType = BuiltInRegistries.ENTITY_TYPE.getValue(
                        Identifier.fromNamespaceAndPath("minecraft", "magma_cube"));
                check(magmaType != null, "岩浆怪实体类型",
                        magmaType == null ? "注册表无 magma_cube" : "OK");
                Entity probe = magmaType == null ? null : magmaType.create(level, EntitySpawnReason.EVENT);
                check(probe != null, "岩浆怪实体创建", probe == null ? "create 返回 null" : "OK");
                if (probe instanceof MagmaCube cube0) {
                    // Preparing with health 0.0 leaves the configured health unset, so the base
                    // default of 1 is expected. The second call with 5.0 must override it on the
                    // same entity.
                    CivilizationManager.prepareSpawn(level,
                            new BlockPos(quartzChunk.getMinBlockX() + 8, 64, quartzChunk.getMinBlockZ() + 8), probe,
                            0.0);
                    check(cube0.getSize() == 1, "岩浆怪小型化", "size=" + cube0.getSize() + "（应 1）");
                    AttributeInstance hpAttr = cube0.getAttribute(Attributes.MAX_HEALTH);
                    check(hpAttr != null && hpAttr.getBaseValue() == 1.0, "岩浆怪血量=1（修复血量异常高）",
                            "maxHealth=" + (hpAttr == null ? "无属性" : String.valueOf(hpAttr.getBaseValue())));
                    Optional<ResourceKey<LootTable>> loot = cube0.getLootTable();
                    check(loot.isPresent()
                                    && loot.get().identifier().toString().equals("survival-contract:civilization/zone_mob"),
                            "岩浆怪战利品表覆盖（修复无掉落）",
                            loot.map(k -> k.identifier().toString()).orElse("原版表（size≥2 才掉）"));
                    CivilizationManager.prepareSpawn(level,
                            new BlockPos(quartzChunk.getMinBlockX() + 8, 64, quartzChunk.getMinBlockZ() + 8), probe,
                            5.0);
                    check(hpAttr != null && hpAttr.getBaseValue() == 5.0, "岩浆怪配置覆盖血量",
                            "maxHealth=" + (hpAttr == null ? "无属性" : String.valueOf(hpAttr.getBaseValue())));
                    probe.discard();
                }
            }
        } finally {
            // 还原现场
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
            }
            try {
                // Resets the overworld border to its default size around the block centre.
                // Failures are ignored so the remaining self-tests can still run.
                net.minecraft.world.level.border.WorldBorder border = srv.overworld().getWorldBorder();
                border.setCenter(0.5, 0.5);
                border.setSize(5.9999968e7);
            } catch (Exception ignored) {
                // 边界恢复失败不影响后续自检
            }
        }
    }

}
