/*
 * Loads the civilization production settings from a JSON file in the Fabric config directory and
 * turns them into per-zone lookup tables. The public fields are the on-disk shape that Gson reads
 * and writes. resolve() converts them once into transient EnumMaps keyed by ZoneType, turning
 * seconds into ticks, clamping numbers and looking items and blocks up in the registries, with
 * each missing or invalid value falling back to the built-in DEFAULTS instance. get() loads lazily
 * through reload() under the class lock and caches the result in the static field loaded. reload()
 * regenerates the file from DEFAULTS when it is missing or its configVersion is older than
 * CONFIG_VERSION. The zone accessors read only the resolved maps.
 */
package com.dorvobex.civilization;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.dorvobex.DorvoBex;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.EnumMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;

/**
 * 文明资源产出配置 —— 单文件：config/survival-contract/civilization-production.json。
 * <p>
 * 「每过 N 秒固定产出 M 个物品」区的配置。每局开始时读取（修改后下一局生效）；
 * 文件缺失时按硬编码默认值自动生成；单字段缺省回退默认；物品 id 无效只告警、不抛错。
 * 产物只进入区块内的容器。
 */
public class CivilizationProductionConfig {

    /**
     * Pretty printing keeps the generated file hand-editable. Gson skips transient and static
     * fields by default, so only the public settings reach the file and the resolved maps and the
     * loaded cache never do.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    // ===== 磁盘 JSON 结构 =====

    /** 本文件的唯一权威路径：config/survival-contract/civilization-production.json。 */
    public static Path file() {
        // The path is rebuilt on every call from Fabric's config directory, so reload() always
        // works on config/survival-contract/civilization-production.json.
        return FabricLoader.getInstance().getConfigDir()
                .resolve("survival-contract").resolve("civilization-production.json");
    }

    /** 配置版本号——旧版本的配置文件会被备份后用现版默认值重新生成。 */
    public int configVersion = CONFIG_VERSION;

    /**
     * Help text that is serialized so users see it in the file; resolve() never reads it, so
     * editing it has no effect.
     */
    public String 说明 = "文明时代资源产出配置。每局开始时读取——修改后下一局生效。configVersion 为配置版本号（请勿修改）——默认值更新后旧版本文件会自动备份为 .bak 并重新生成。时间单位为秒；数量为每次产出的物品个数；概率为百分比（支持小数）。物品 id 使用原版注册名，可省略 minecraft: 前缀（如 oak_log）。产出只进入区块内的箱子/木桶（大本营战斗物资只进物资桶）；区块内没有容器时不产出。count 设为 0 可关闭该区产出。铜/铁/金/钻石/石英/青金石/合金区需要按要求放置熔炉/高炉/煤炭块/钻石块才会产出（见各区说明）。各资源区还支持：outputChancePercent（主产物本次产出的概率%，0 视为 100）、spawnIntervalSeconds（刷怪间隔秒，0 = 跟随产出间隔 intervalSeconds）、spawnMaxHealth（刷出生物最大生命值，0 = 原版默认，如小型岩浆怪 1 点血）、spawnCap（该区块内本系统生成的生物上限，0 = 默认 12）；bonuses 每项支持 count（本次命中时产出的数量，0 视为 1）与 totalCap（单个区块累计产出上限，0 = 无上限，如钻石区黑曜石 30）。大本营战斗物资：每 intervalSeconds 秒产出 baseCount 组；每占领 claimsPerStep 个区块间隔 -reducePerStepSeconds 秒，最低 minSeconds 秒。zones 每区还支持 requireBlocks：收获前置方块 id 列表（如 copper_chest——放置后才产出；缺省用各区默认前置）。zoneLimits.limits 限制各资源区在全图的数量上限（如 ALLOY:5 / DIAMOND:20；缺省或 0 = 无限制）。删除本文件后重启会重新生成默认配置。";

    /** 资源键（ZoneType 名） → 产出配置。 */
    public Map<String, ZoneCfg> zones = new LinkedHashMap<>();

    /** 野生动物区独立配置。 */
    public WildlifeCfg wildlife = new WildlifeCfg();

    /** 大本营战斗物资（每 N 秒产出，随占领缩短间隔）。 */
    public HqSuppliesCfg hqSupplies = new HqSuppliesCfg();

    /** 大本营物资桶（猪灵脚下：周期产出末影珍珠、风弹，低概率产出稀有物资）。 */
    public SupplyBarrelCfg supplyBarrel = new SupplyBarrelCfg();

    /** 资源区数量上限（限制各资源区在全图的最大数量）。 */
    public ZoneLimitsCfg zoneLimits = new ZoneLimitsCfg();

    /**
     * A file whose configVersion is below this value, or which has no configVersion key, is backed
     * up and replaced by the defaults in reload(), so raising this number discards all user edits
     * on the next load.
     */
    public static final int CONFIG_VERSION = 6;

    // ===== JSON 配置结构 =====

    public static class ZoneCfg {
        /**
         * Descriptive only; resolve() ignores it.
         */
        public String 说明 = "";
        /** 产出周期（秒）。 */
        public int intervalSeconds;
        /**
         * Item id of the main product; when it is blank or invalid, resolve() uses the default
         * zone's id, and if that also fails, oak log.
         */
        public String output = "";
        /**
         * Negative values fall back to the default count, while 0 is kept and yields zoneCount() =
         * 0.
         */
        public int count;
        /** 主产物本次产出的概率（百分比 0~100，支持小数）；0 视为 100。 */
        public double outputChancePercent = 100;
        /** 附加产出概率：每项 = 单次命中时有此概率额外产出 count 个指定物品（0 视为 1）。 */
        public List<BonusCfg> bonuses = new ArrayList<>();
        /** 周期刷怪生物 id（如 magma_cube）；空字符串 = 不刷怪。 */
        public String spawnMob = "";
        /** 周期刷怪概率（百分比 0~100）。 */
        public int spawnChancePercent;
        /** 刷怪数量（每次刷出多少只）；≤0 视为 1。 */
        public int spawnCount;
        /** 刷怪间隔（秒）；0/负数 = 跟随产出间隔 intervalSeconds。 */
        public int spawnIntervalSeconds = 0;
        /** 刷出生物的最大生命值；0 = 用原版默认（如小型岩浆怪 1 点血）。 */
        public double spawnMaxHealth = 0;
        /** 该区块内本系统生成的生物上限；0 = 默认 12。 */
        public int spawnCap = 12;
        /** 收获前置方块 id 列表（放置在区块内才可收获；缺省用各区默认前置）。 */
        public List<String> requireBlocks;
    }

    /**
     * 附加产出项。
     * chancePercent：命中概率（百分比，支持小数）；count：单次命中时产出的数量；
     * totalCap：单个区块该项的累计产出上限（0 = 无上限，达到后不再产出）。
     */
    public static class BonusCfg {
        public String 说明 = "";
        public double chancePercent;
        /**
         * resolve() raises values below 1 to 1, so 0 behaves as a single item.
         */
        public int count = 1;
        /**
         * Negative values are clamped to 0.
         */
        public int totalCap = 0;
        /**
         * Candidate item ids; ids that do not resolve are dropped, and an entry whose ids all fail
         * is left out of the resolved bonus list.
         */
        public List<String> items = new ArrayList<>();
    }

    /**
     * Not passed through resolve(); its fields are read directly from the public wildlife field,
     * and this class converts only intervalSeconds (see wildlifeIntervalTicks).
     */
    public static class WildlifeCfg {
        public String 说明 = "野生动物区：每 intervalSeconds 秒刷 animalPerInterval 只动物（区内上限 animalCap 只）；villagerChancePercent 概率刷 1 名村民（区内无村民时）；有村民时每 intervalSeconds 秒产出 emeraldCount 个绿宝石。";
        public int intervalSeconds = 30;
        public int animalPerInterval = 6;
        public int animalCap = 12;
        public int villagerChancePercent = 15;
        public int emeraldCount = 2;
    }

    /**
     * Only chancePercent and items are resolved here; the interval and step fields are exposed
     * as-is through the public hqSupplies field.
     */
    public static class HqSuppliesCfg {
        public String 说明 = "大本营战斗物资：每 intervalSeconds 秒按 chancePercent% 概率产出 baseCount 组（每组 = items 池里每种物品各 1 个，默认风弹 1 + 金苹果 1）；每占领 claimsPerStep 个区块，产出间隔 -reducePerStepSeconds 秒，最低 minSeconds 秒；仅注入本队大本营的物资桶，桶满则溢出丢弃。";
        public int intervalSeconds = 300;
        public int baseCount = 1;
        public int claimsPerStep = 5;
        public int reducePerStepSeconds = 15;
        public int minSeconds = 60;
        /**
         * resolve() treats values of 0 or less as 100 and caps values above 100 at 100.
         */
        public double chancePercent = 100;
        public List<String> items = new ArrayList<>(List.of("wind_charge", "golden_apple"));
    }

    /**
     * Only rareItems is resolved in this class; the other fields are read directly from the public
     * supplyBarrel field.
     */
    public static class SupplyBarrelCfg {
        public String 说明 = "大本营物资桶（猪灵脚下）：每 intervalSeconds 秒产出 pearlCount 个末影珍珠 + windChargeCount 个风弹；rareChancePercent 概率额外产出稀有物资（rareItems 池随机取一，默认鞘翅/重锤，全队提示）；每多占领 1 个区块刷新间隔 -reducePerClaimSeconds 秒，最低 minSeconds 秒。";
        public int intervalSeconds = 600;
        public int minSeconds = 120;
        public int reducePerClaimSeconds = 10;
        public int pearlCount = 1;
        public int windChargeCount = 1;
        public int rareChancePercent = 5;
        public List<String> rareItems = new ArrayList<>(List.of("elytra", "mace"));
    }

    /** 资源区数量上限（全图 15×15 区块内该类型资源区的最多数量）。 */
    public static class ZoneLimitsCfg {
        public String 说明 = "资源区数量上限：limits 键 = 资源区类型（WOOD/STONE/COPPER/IRON/GOLD/DIAMOND/QUARTZ/LAPIS/ALLOY/SAND），值 = 全图（15×15 区块）内该类型资源区的最多数量；缺省或 0 = 无限制。默认：合金区 ≤3、钻石区 ≤15。";
        /**
         * Keys are ZoneType names matched with t.name() in resolve(), so a key outside that set is
         * ignored.
         */
        public Map<String, Integer> limits = new LinkedHashMap<>();

        /**
         * The constructor seeds ALLOY 3 and DIAMOND 15. Because resolve() treats a missing key or
         * a value of 0 or less as a fallback to these default entries, those two types keep these
         * limits unless a positive number is given.
         */
        public ZoneLimitsCfg() {
            limits.put("ALLOY", 3);
            limits.put("DIAMOND", 15);
        }
    }

    /** 产出表覆盖的资源类型。 */
    static final CivilizationManager.ZoneType[] PRODUCIBLE = {
            CivilizationManager.ZoneType.WOOD, CivilizationManager.ZoneType.STONE,
            CivilizationManager.ZoneType.COPPER, CivilizationManager.ZoneType.IRON,
            CivilizationManager.ZoneType.GOLD, CivilizationManager.ZoneType.DIAMOND,
            CivilizationManager.ZoneType.QUARTZ, CivilizationManager.ZoneType.LAPIS,
            CivilizationManager.ZoneType.ALLOY, CivilizationManager.ZoneType.SAND};

    // ===== 默认值 =====

    private static final CivilizationProductionConfig DEFAULTS = buildDefaults();

    /**
     * Static fields initialize in textual order, so PRODUCIBLE and GSON must stay declared before
     * DEFAULTS; resolve() iterates PRODUCIBLE while this method runs during class initialization.
     */
    private static CivilizationProductionConfig buildDefaults() {
        // Every type in PRODUCIBLE needs a zone here, because resolve() reads the fallback zone of
        // each type without a null check.
        CivilizationProductionConfig c = new CivilizationProductionConfig();
        // 木头区：每 30 秒橡木原木 8；
        // 30% 概率额外产 1 个苹果；10% 概率额外产 1 个随机蔬果（西瓜片/南瓜/胡萝卜/小麦/马铃薯）。
        c.zones.put("WOOD", require(zone("木头区：每 intervalSeconds 秒产出 count 个橡木原木；30% 概率额外产出 1 个苹果；10% 概率额外产出 1 个随机蔬果（西瓜片/南瓜/胡萝卜/小麦/马铃薯）。无前置。",
                30, "oak_log", 8,
                bonus("苹果", 30, "apple"),
                bonus("随机蔬果", 10, "melon_slice", "pumpkin", "carrot", "wheat", "potato"))));
        // 石头区：每 30 秒圆石 8；20% 概率额外产 2 个煤炭；15% 概率额外产 1 个沙砾。
        // 前置：任意木头（各树种的六面皮木块；非原木）。
        c.zones.put("STONE", require(zone("石头区：每 intervalSeconds 秒产出 count 个圆石；20% 概率额外产出 2 个煤炭；15% 概率额外产出 1 个沙砾。前置：任意木头（各树种的六面皮木块，非原木）。",
                30, "cobblestone", 8,
                bonusCount("煤炭", 20, 2, "coal"),
                bonus("沙砾", 15, "gravel")), "oak_wood"));
        // 金属区：铜锭 12 / 铁锭 8 / 金锭 8，每 30 秒；前置见各区说明。
        c.zones.put("COPPER", require(zone("铜矿区：每 intervalSeconds 秒产出 count 个铜锭。前置：熔炉 + 煤炭块。", 30, "copper_ingot", 12), "furnace", "coal_block"));
        // Intervals are in seconds; 30 becomes 600 ticks after resolve().
        c.zones.put("IRON", require(zone("铁矿区：每 intervalSeconds 秒产出 count 个铁锭。前置：熔炉 + 铜块 + 铜箱子（氧化/涂蜡变体同样有效，氧化不会中断收获）。", 30, "iron_ingot", 8), "furnace", "copper_block", "waxed_copper_chest"));
        c.zones.put("GOLD", require(zone("金矿区：每 intervalSeconds 秒产出 count 个金锭。前置：高炉 + 铁块 + 铜箱子（氧化/涂蜡变体同样有效，氧化不会中断收获）。", 30, "gold_ingot", 8), "blast_furnace", "iron_block", "waxed_copper_chest"));
        // 钻石区：每 30 秒钻石 4；20% 概率额外产 1 个黑曜石，最多累计 30 个（产满后不再产出）。
        c.zones.put("DIAMOND", require(zone("钻石区：每 intervalSeconds 秒产出 count 个钻石；20% 概率额外产出 1 个黑曜石（每个钻石区累计最多 30 个，产满后不再产出）。前置：高炉 + 金块 + 铜箱子（氧化/涂蜡变体同样有效，氧化不会中断收获）。", 30, "diamond", 4,
                bonusCap("黑曜石", 20, 30, "obsidian")),
                "blast_furnace", "gold_block", "waxed_copper_chest"));
        // 石英区：每 30 秒石英 12；15% 概率额外产 1 个地狱疣；30% 概率刷 2 只岩浆怪。
        c.zones.put("QUARTZ", require(zone("石英区：每 intervalSeconds 秒产出 count 个石英；15% 概率额外产出 1 个地狱疣；30% 概率刷 2 只岩浆怪。前置：熔炉。", 30, "quartz", 12,
                new BonusCfg[]{bonus("地狱疣", 15, "nether_wart")}, "magma_cube", 30, 2), "furnace"));
        // 青金石区：每 30 秒青金石 8；30% 概率额外产 1 个红石粉；15% 概率额外产 1 个经验瓶。熔炉 + 末影箱。
        c.zones.put("LAPIS", require(zone("青金石区：每 intervalSeconds 秒产出 count 个青金石；30% 概率额外产出 1 个红石粉；15% 概率额外产出 1 个经验瓶。前置：熔炉 + 末影箱，且熔炉必须放置在 Y≤0 层。", 30, "lapis_lazuli", 8,
                bonus("红石粉", 30, "redstone"),
                bonus("经验瓶", 15, "experience_bottle")), "furnace", "ender_chest"));
        // 合金碎片区：每 30 秒下界合金碎片 8；15% 概率额外产 1 个烈焰棒；4% 概率额外产 1 个下界合金升级锻造模板（最多累计 3 个，产满后不再产出）；20% 概率额外产 1 个下界岩；25% 概率刷 1 只凋灵骷髅。
        c.zones.put("ALLOY", require(zone("合金碎片区：每 intervalSeconds 秒产出 count 个下界合金碎片；15% 概率额外产出 1 个烈焰棒；4% 概率额外产出 1 个下界合金升级锻造模板（每区块累计最多 3 个）；20% 概率额外产出 1 个下界岩；25% 概率刷 1 只凋灵骷髅。前置：高炉 + 钻石块 + 铜箱子（氧化/涂蜡变体同样有效，氧化不会中断收获）。", 30, "netherite_scrap", 8,
                new BonusCfg[]{
                        bonus("烈焰棒", 15, "blaze_rod"),
                        bonusCap("锻造模板", 4, 3, "netherite_upgrade_smithing_template"),
                        bonus("下界岩", 20, "netherrack")
                }, "wither_skeleton", 25, 1), "blast_furnace", "diamond_block", "waxed_copper_chest"));
        // 沙区：需要前置末影箱——只有放了末影箱才开始收获。
        c.zones.put("SAND", require(zone("沙区：需要先放置末影箱才能开始收获——每 intervalSeconds 秒产出 count 个沙子；10% 概率额外产出 1 个火药；10% 概率额外产出 1 个甘蔗；15% 概率额外产出 1 个玻璃。产出照常进入区内放置的箱子/木桶。", 20, "sand", 8,
                bonus("火药", 10, "gunpowder"),
                bonus("甘蔗", 10, "sugar_cane"),
                bonus("玻璃", 15, "glass")), "ender_chest"));
        // The defaults resolve against themselves, so DEFAULTS can be handed out as a ready config
        // by reload() without a further resolve() call.
        c.resolve(c);
        return c;
    }

    /** 给区级设置收获前置方块（快捷写法）。 */
    private static ZoneCfg require(ZoneCfg z, String... blocks) {
        // A non-null list, even an empty one from zero block arguments, is taken by resolve() as
        // an explicit setting; a null list means "use the default zone's list". WOOD therefore
        // ends up with no prerequisite blocks.
        z.requireBlocks = new ArrayList<>(List.of(blocks));
        return z;
    }

    private static ZoneCfg zone(String desc, int interval, String output, int count, BonusCfg... bonuses) {
        // Overload for zones without spawning: an empty mob id, 0% chance and 0 mobs (resolve()
        // later raises the count to 1, but the empty id means nothing spawns).
        return zone(desc, interval, output, count, bonuses, "", 0, 0);
    }

    private static ZoneCfg zone(String desc, int interval, String output, int count,
                                BonusCfg[] bonuses, String spawnMob, int spawnChance, int spawnCount) {
        ZoneCfg z = new ZoneCfg();
        z.说明 = desc;
        z.intervalSeconds = interval;
        z.output = output;
        z.count = count;
        // Bonuses keep their argument order in the list and in the written JSON.
        for (BonusCfg b : bonuses) z.bonuses.add(b);
        z.spawnMob = spawnMob;
        z.spawnChancePercent = spawnChance;
        z.spawnCount = spawnCount;
        return z;
    }

    private static BonusCfg bonus(String desc, double chance, String... items) {
        BonusCfg b = new BonusCfg();
        // The chance is appended as a double, so 30 becomes "30.0" in the text.
        b.说明 = desc + "（概率百分比 " + chance + "%，每次产出结算时按此概率额外产出 1 个）";
        b.chancePercent = chance;
        for (String s : items) b.items.add(s);
        return b;
    }

    /** 附加产出：命中时一次产出 {@code count} 个。 */
    private static BonusCfg bonusCount(String desc, double chance, int count, String... items) {
        // Starts from the single-item bonus, then overrides count. For example, coal at 20% with
        // count 2 yields two coal on a hit, and the description is rebuilt to say 2.
        BonusCfg b = bonus(desc, chance, items);
        b.count = count;
        b.说明 = desc + "（概率百分比 " + chance + "%，每次产出结算时按此概率额外产出 " + count + " 个）";
        return b;
    }

    /** 附加产出：单区块累计上限（产满后该项不再产出）。 */
    private static BonusCfg bonusCap(String desc, double chance, int cap, String... items) {
        // The count stays at 1 from bonus(); only the description and totalCap change. For
        // example, obsidian at 20% with cap 30 stops once 30 have been produced in one chunk.
        BonusCfg b = bonus(desc, chance, items);
        b.说明 = desc + "（概率百分比 " + chance + "%，每次产出结算时按此概率额外产出 1 个；单区块累计上限 "
                + cap + " 个，产满后不再产出）";
        b.totalCap = cap;
        return b;
    }

    // ===== 运行时结构（resolve 时一次性解析）=====

    /**
     * 运行时附加产出项：chancePercent 命中概率（百分比）、count 单次产出数量、
     * totalCap 单区块累计上限（0 = 无上限）。
     */
    public record RBonus(double chancePercent, int count, int totalCap, Item[] items) {}

    /**
     * All res* maps are transient, so Gson neither writes nor fills them; resolve() fills one
     * entry per PRODUCIBLE type, and intervals are stored in ticks (seconds × 20).
     */
    private final transient Map<CivilizationManager.ZoneType, Long> resInterval = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Integer> resCount = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Item> resOutput = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Double> resOutputChance = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, List<RBonus>> resBonuses = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, String> resSpawnMob = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Integer> resSpawnChance = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Integer> resSpawnCount = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Long> resSpawnInterval = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Double> resSpawnMaxHealth = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Integer> resSpawnCap = new EnumMap<>(CivilizationManager.ZoneType.class);
    private final transient Map<CivilizationManager.ZoneType, Block[]> resRequireBlocks = new EnumMap<>(CivilizationManager.ZoneType.class);
    /** 资源区类型 → 全图数量上限（null = 无限制）。 */
    private final transient Map<CivilizationManager.ZoneType, Integer> resZoneLimits = new EnumMap<>(CivilizationManager.ZoneType.class);
    /**
     * Rebuilt by resolve(); it is never empty afterwards, because a hard-coded pair is inserted
     * when no configured id resolves.
     */
    private final transient List<Item> resHqItems = new ArrayList<>();
    private transient double resHqChance = 100;
    private final transient List<Item> resRareItems = new ArrayList<>();
    /**
     * Cached instance shared by get() and reload(); both methods are static synchronized, so they
     * lock on the class.
     */
    private static CivilizationProductionConfig loaded;

    /**
     * Per type, values come from this instance's zone; when that zone is absent, the fallback zone
     * is used for every field.
     */
    private void resolve(CivilizationProductionConfig fallback) {
        for (CivilizationManager.ZoneType t : PRODUCIBLE) {
            ZoneCfg d = fallback.zones.get(t.name());
            ZoneCfg c = zones != null ? zones.get(t.name()) : null;
            if (c == null) c = d;
            // For example, 30 s gives 600 ticks, and 0 or a negative value takes the default
            // zone's seconds. Math.max keeps at least 1 s (20 ticks).
            resInterval.put(t, Math.max(1, c.intervalSeconds > 0 ? c.intervalSeconds : d.intervalSeconds) * 20L);
            // For example, -1 on COPPER falls back to 12, while 0 stays 0.
            resCount.put(t, Math.max(0, c.count >= 0 ? c.count : d.count));
            // Nested fallback: the user id first, then the default id, then oak log.
            resOutput.put(t, item(c.output, item(d.output, Items.OAK_LOG)));
            // A value of 0 or less becomes 100 and values above 100 are capped; for example, 12.5
            // stays 12.5 and 150 becomes 100.
            resOutputChance.put(t, c.outputChancePercent > 0 ? Math.min(100, c.outputChancePercent) : 100);
            List<RBonus> list = new ArrayList<>();
            if (c.bonuses != null) {
                for (BonusCfg b : c.bonuses) {
                    // Null entries and entries without items are skipped rather than failing the
                    // whole load.
                    if (b == null || b.items == null || b.items.isEmpty()) continue;
                    List<Item> pool = new ArrayList<>();
                    for (String s : b.items) {
                        Item resolved = item(s, null);
                        if (resolved != null) pool.add(resolved);
                    }
                    // The chance is clamped only at 0, not capped at 100; count is at least 1 and
                    // totalCap at least 0.
                    if (!pool.isEmpty()) list.add(new RBonus(Math.max(0, b.chancePercent), Math.max(1, b.count),
                            Math.max(0, b.totalCap), pool.toArray(new Item[0])));
                }
            }
            resBonuses.put(t, list);
            // The mob id is normalized to trimmed lower case, and a null id becomes "", the
            // no-spawn value.
            resSpawnMob.put(t, c.spawnMob == null ? "" : c.spawnMob.trim().toLowerCase(Locale.ROOT));
            resSpawnChance.put(t, Math.max(0, c.spawnChancePercent));
            // A count of 0 or a negative count becomes 1.
            resSpawnCount.put(t, Math.max(1, c.spawnCount));
            // Must run after resInterval is filled; for example, QUARTZ with spawnIntervalSeconds
            // 0 copies its 600-tick production interval.
            long spawnInt = c.spawnIntervalSeconds > 0 ? c.spawnIntervalSeconds * 20L : resInterval.get(t);
            resSpawnInterval.put(t, spawnInt);
            resSpawnMaxHealth.put(t, Math.max(0, c.spawnMaxHealth));
            // Values of 0 or less fall back to 12.
            resSpawnCap.put(t, c.spawnCap > 0 ? c.spawnCap : 12);
            // 前置方块：缺省用各区默认（requireBlocks 字段 null → 用默认表 fallback）；空列表 = 无需前置
            List<String> reqRaw = c.requireBlocks != null ? c.requireBlocks
                    : (d.requireBlocks != null ? d.requireBlocks : List.of());
            // Block ids that do not resolve are dropped one by one, so the remaining prerequisites
            // still apply.
            List<Block> reqList = new ArrayList<>();
            for (String s : reqRaw) {
                Block b = blockOf(s);
                if (b != null) reqList.add(b);
            }
            resRequireBlocks.put(t, reqList.toArray(new Block[0]));
            // 全图数量上限（新配置优先，缺省用默认表）；≤0 = 无限制
            Integer lim = zoneLimits != null && zoneLimits.limits != null ? zoneLimits.limits.get(t.name()) : null;
            // A non-positive limit is turned into null and then looks up the default table, so
            // only a positive user value replaces a default limit.
            if (lim != null && lim <= 0) lim = null;
            if (lim == null && fallback.zoneLimits != null && fallback.zoneLimits.limits != null) {
                Integer dl = fallback.zoneLimits.limits.get(t.name());
                if (dl != null && dl > 0) lim = dl;
            }
            // A null value is stored too, so the map has a key for every PRODUCIBLE type and null
            // means unlimited.
            resZoneLimits.put(t, lim);
        }
        // Same clamping as the output chance: 0 or less becomes 100, and anything above 100
        // becomes 100.
        resHqChance = hqSupplies != null && hqSupplies.chancePercent > 0 ? Math.min(100, hqSupplies.chancePercent) : 100;
        // Clearing first means a repeated resolve() would not duplicate entries.
        resHqItems.clear();
        if (hqSupplies != null && hqSupplies.items != null) {
            for (String s : hqSupplies.items) {
                Item resolved = item(s, null);
                if (resolved != null) resHqItems.add(resolved);
            }
        }
        // Guarantees a non-empty pool, as the hqItems() description promises.
        if (resHqItems.isEmpty()) { resHqItems.add(Items.WIND_CHARGE); resHqItems.add(Items.GOLDEN_APPLE); }
        resRareItems.clear();
        if (supplyBarrel != null && supplyBarrel.rareItems != null) {
            for (String s : supplyBarrel.rareItems) {
                Item resolved = item(s, null);
                if (resolved != null) resRareItems.add(resolved);
            }
        }
        // Same guarantee for the rare pool used by supplyBarrelRareItems().
        if (resRareItems.isEmpty()) { resRareItems.add(Items.ELYTRA); resRareItems.add(Items.MACE); }
    }

    /** id → 物品项；无效 id 返回 fallback，解析异常时只写警告不抛错。 */
    private static Item item(String id, Item fallback) {
        // Blank ids return the fallback without a warning.
        if (id == null || id.isBlank()) return fallback;
        try {
            String s = id.trim().toLowerCase(Locale.ROOT);
            // Ids without a namespace get "minecraft:", so "oak_log" and "minecraft:oak_log"
            // resolve alike.
            if (!s.contains(":")) s = "minecraft:" + s;
            Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(s));
            // Both null and AIR are treated as not found. An id that parses but is unknown falls
            // back without a warning; only parse failures reach the warning below.
            return it == null || it == Items.AIR ? fallback : it;
        } catch (Exception e) {
            // Reached when Identifier.parse rejects the text, for example an id containing a
            // space.
            DorvoBex.LOGGER.warn("[Civilization] 产出配置中的物品 id 无效: {}（回退 {}）", id, fallback);
            return fallback;
        }
    }

    /** 前置方块 id → Block；无效返回 null（该项忽略，不影响其余前置，不抛错）。 */
    private static Block blockOf(String id) {
        if (id == null || id.isBlank()) return null;
        try {
            String s = id.trim().toLowerCase(Locale.ROOT);
            if (!s.contains(":")) s = "minecraft:" + s;
            Block b = BuiltInRegistries.BLOCK.getValue(Identifier.parse(s));
            // Unlike item(), an unknown but parsable block id is also logged before being dropped.
            if (b == null || b == Blocks.AIR) {
                DorvoBex.LOGGER.warn("[Civilization] 产出配置中的前置方块 id 无效: {}（忽略）", id);
                return null;
            }
            return b;
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("[Civilization] 产出配置中的前置方块 id 无效: {}（忽略）", id);
            return null;
        }
    }

    /** 取当前配置（首次调用触发读取 / 生成）。 */
    public static synchronized CivilizationProductionConfig get() {
        // After the first load, the same instance is returned until reload() replaces it.
        if (loaded == null) reload();
        return loaded;
    }

    /** 重新读取配置文件。 */
    public static synchronized CivilizationProductionConfig reload() {
        try {
            var f = file();
            // A missing file is created from DEFAULTS, and that already-resolved instance becomes
            // the live config.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                Files.writeString(f, GSON.toJson(DEFAULTS));
                DorvoBex.LOGGER.info("[Civilization] 已生成产出配置文件: {}", f);
                loaded = DEFAULTS;
            } else {
                CivilizationProductionConfig parsed = GSON.fromJson(Files.readString(f), CivilizationProductionConfig.class);
                // Gson returns null for an empty file, so an empty file is handled like an object
                // with all fields at their initializers.
                if (parsed == null) parsed = new CivilizationProductionConfig();
                // 配置版本判定：旧版本→备份后用现版默认值重新生成，不继承旧文件内容
                // 先读原始 JSON 判版本：configVersion 缺失视为旧版本
                JsonObject root = JsonParser.parseString(Files.readString(f)).getAsJsonObject();
                int fileVersion = root.has("configVersion") ? root.get("configVersion").getAsInt() : -1;
                // For example, a file version of 5 or a missing key (-1) is below 6, so the file
                // is regenerated.
                if (fileVersion < CONFIG_VERSION) {
                    try {
                        // An existing .bak is overwritten; a failed copy is ignored, so
                        // regeneration goes ahead anyway.
                        Files.copy(f, f.resolveSibling(f.getFileName().toString() + ".bak"),
                                StandardCopyOption.REPLACE_EXISTING);
                    } catch (Exception ignored) {}
                    Files.writeString(f, GSON.toJson(DEFAULTS));
                    loaded = DEFAULTS;
                    DorvoBex.LOGGER.warn("[Civilization] 配置版本 {} < {}，已备份旧文件为 .bak 并重新生成默认配置: {}", parsed.configVersion, CONFIG_VERSION, f);
                    return loaded;
                }
                // Gson leaves missing sections at their initializers, but an explicit JSON null
                // sets the field to null, so each section is restored here before resolve().
                if (parsed.zones == null) parsed.zones = new LinkedHashMap<>();
                if (parsed.wildlife == null) parsed.wildlife = new WildlifeCfg();
                if (parsed.hqSupplies == null) parsed.hqSupplies = new HqSuppliesCfg();
                if (parsed.supplyBarrel == null) parsed.supplyBarrel = new SupplyBarrelCfg();
                if (parsed.zoneLimits == null) parsed.zoneLimits = new ZoneLimitsCfg();
                // Per-field fallbacks always come from DEFAULTS, never from a previously loaded
                // file.
                parsed.resolve(DEFAULTS);
                loaded = parsed;
                DorvoBex.LOGGER.info("[Civilization] 产出配置已加载: {}", f);
            }
        } catch (Exception e) {
            // Malformed JSON or an I/O error falls back to DEFAULTS in memory without rewriting
            // the user's file.
            DorvoBex.LOGGER.warn("[Civilization] 产出配置读取失败，使用默认值（不覆盖用户文件）", e);
            loaded = DEFAULTS;
        }
        return loaded;
    }

    public long zoneIntervalTicks(CivilizationManager.ZoneType t) {
        Long v = resInterval.get(t);
        // Null only for types outside PRODUCIBLE, which get 1200 ticks (60 s).
        return v == null ? 1200L : v;
    }

    /** 单次产出数量（0 = 不产出）。 */
    public int zoneCount(CivilizationManager.ZoneType t) {
        Integer v = resCount.get(t);
        return v == null ? 0 : v;
    }

    public Item zoneOutput(CivilizationManager.ZoneType t) {
        Item v = resOutput.get(t);
        // AIR signals "no output" for types outside PRODUCIBLE.
        return v == null ? Items.AIR : v;
    }

    /** 附加产出项（概率 + 物品池）。 */
    public List<RBonus> zoneBonuses(CivilizationManager.ZoneType t) {
        List<RBonus> v = resBonuses.get(t);
        // Returns the resolved list itself for producible types.
        return v == null ? List.of() : v;
    }

    /** 周期刷怪生物 id（空 = 不刷怪）。 */
    public String zoneSpawnMob(CivilizationManager.ZoneType t) {
        String v = resSpawnMob.get(t);
        return v == null ? "" : v;
    }

    public int zoneSpawnChancePercent(CivilizationManager.ZoneType t) {
        Integer v = resSpawnChance.get(t);
        // Non-producible types never spawn (0%).
        return v == null ? 0 : v;
    }

    /** 单次刷怪数量（≥1）。 */
    public int zoneSpawnCount(CivilizationManager.ZoneType t) {
        Integer v = resSpawnCount.get(t);
        return v == null ? 1 : v;
    }

    /** 主产物本次产出的概率（百分比）；0/未配 → 100。 */
    public double zoneOutputChancePercent(CivilizationManager.ZoneType t) {
        Double v = resOutputChance.get(t);
        return v == null ? 100 : v;
    }

    /** 刷怪独立间隔（tick）；config 0 = 跟随产出间隔。 */
    public long zoneSpawnIntervalTicks(CivilizationManager.ZoneType t) {
        Long v = resSpawnInterval.get(t);
        // Non-producible types get 1200 ticks, matching zoneIntervalTicks().
        return v == null ? 1200L : v;
    }

    /** 刷出生物的最大生命值；0 = 用原版默认。 */
    public double zoneSpawnMaxHealth(CivilizationManager.ZoneType t) {
        Double v = resSpawnMaxHealth.get(t);
        return v == null ? 0 : v;
    }

    /** 收获前置方块（空 = 无需前置）。 */
    public Block[] zoneRequireBlocks(CivilizationManager.ZoneType t) {
        Block[] v = resRequireBlocks.get(t);
        // A fresh empty array is returned for unknown types, and the stored array is returned for
        // the others.
        return v == null ? new Block[0] : v;
    }

    /** 该资源类型的全图数量上限；null = 无限制。 */
    public Integer zoneLimit(CivilizationManager.ZoneType t) {
        // Null both for unlimited types and for types outside PRODUCIBLE.
        return resZoneLimits.get(t);
    }

    /** 全图数量上限表（ZoneType → 上限，null = 无限制）。 */
    public Map<CivilizationManager.ZoneType, Integer> zoneLimitMap() {
        // Returns the internal EnumMap without copying, with a key for every PRODUCIBLE type.
        return resZoneLimits;
    }

    /** 该区块内本系统生成的生物上限。 */
    public int zoneSpawnCap(CivilizationManager.ZoneType t) {
        Integer v = resSpawnCap.get(t);
        // Non-producible types fall back to the same default cap of 12 that resolve() uses.
        return v == null ? 12 : v;
    }

    /** 大本营战斗物资池（解析后，非空）。 */
    public List<Item> hqItems() { return resHqItems; }

    /** 大本营战斗物资产出概率（百分比）。 */
    public double hqChancePercent() { return resHqChance; }

    /** 大本营物资桶稀有物资池（解析后，非空）。 */
    public List<Item> supplyBarrelRareItems() { return resRareItems; }

    /** 野生动物产出间隔（tick）。 */
    public long wildlifeIntervalTicks() { return Math.max(1, wildlife.intervalSeconds) * 20L; }
}
