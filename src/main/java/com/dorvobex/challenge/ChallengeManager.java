/*
 * Holds one shared registry of challenge definitions, per-player sets of enabled challenge ids,
 * and two sets that limit how often violation penalties are returned. Each definition carries a
 * base score, a penalty score, a category and an icon. Registration runs on server start, or
 * lazily through ensureRegistered. It first creates the entries, then adjusts sections,
 * no-violation flags, custom values and conflict keys by id, so every id looked up must already be
 * registered. Scoring reads a player's enabled ids and adds environment challenges that
 * GameStateManager reports active, and randomRuleSetForScore picks a subset whose scores reach the
 * largest total not above a target. Violations go through recordViolation, which ignores repeats
 * until tickViolationReset and returns a penalty at most once per player and challenge until
 * penalty flags are cleared.
 */
package com.dorvobex.challenge;

import com.dorvobex.game.GameStateManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.minecraft.server.MinecraftServer;

/**
 * 挑战注册表、玩家挑战集合与违规扣分记录。
 */
public class ChallengeManager {

    /**
     * Created eagerly; because the constructor is private, registry and player state are always
     * shared through INSTANCE or getInstance.
     */
    public static final ChallengeManager INSTANCE = new ChallengeManager();

    /** 注册表：全量挑战 ID -> Challenge */
    private final Map<String, Challenge> allChallenges = new LinkedHashMap<>();
    /** 玩家 UUID -> 已启用的挑战 ID 集合。 */
    private final Map<UUID, Set<String>> playerChallenges = new HashMap<>();

    @SuppressWarnings("unused")
    private MinecraftServer server;

    /**
     * Private so INSTANCE stays the only instance; the registry starts empty until onServerStart
     * or ensureRegistered fills it.
     */
    private ChallengeManager() {
    }

    public static ChallengeManager getInstance() {
        return INSTANCE;
    }

    /**
     * Clears player sets and the short-term violation set but leaves penalizedOnce as it is, which
     * only resetAllPlayers and clearPenaltyFlags empty.
     */
    public void onServerStart(MinecraftServer server) {
        this.server = server;
        playerChallenges.clear();
        recentlyViolated.clear();
        // Re-registering replaces each entry with a new Challenge through put, so custom values
        // set on the old objects go back to defaults, while existing keys keep their first
        // position in iteration order.
        registerAllChallenges();
    }

    /**
     * Only drops the server reference; the registry, player sets and violation records stay in
     * memory until the next onServerStart.
     */
    public void onServerStop(MinecraftServer server) {
        this.server = null;
    }

    /**
     * 注册全部挑战（ID/名称/描述/基础分/惩罚分/分类/图标）。
     */
    private void registerAllChallenges() {
        // Each register call must come before any getChallenge on the same id below, since
        // getChallenge returns null for an unknown id and the chained setter would then throw a
        // NullPointerException; this order is also the order getAllChallenges yields.
        register(new Challenge("no_enchanting", "不能使用附魔台", "禁止使用附魔台",
                5, 3, Challenge.Category.ITEM_RESTRICTION, "minecraft:enchanting_table"));
        register(new Challenge("no_anvil", "不能使用铁砧", "禁止使用铁砧",
                5, 3, Challenge.Category.ITEM_RESTRICTION, "minecraft:anvil"));
        register(new Challenge("no_chest", "不能使用箱子", "禁止打开普通箱子",
                3, 2, Challenge.Category.ITEM_RESTRICTION, "minecraft:chest"));
        register(new Challenge("no_ender_pearl", "不使用末影珍珠", "禁止投掷/使用末影珍珠",
                4, 0, Challenge.Category.ITEM_RESTRICTION, "minecraft:ender_pearl"));
        register(new Challenge("no_furnace", "不能使用熔炉", "禁止使用熔炉冶炼物品",
                3, 2, Challenge.Category.ITEM_RESTRICTION, "minecraft:furnace"));
        register(new Challenge("no_brewing_stand", "不能使用酿造台", "禁止使用酿造台酿造药水",
                4, 2, Challenge.Category.ITEM_RESTRICTION, "minecraft:brewing_stand"));
        register(new Challenge("no_beacon", "不能使用重生锚", "禁止使用重生锚",
                6, 4, Challenge.Category.ITEM_RESTRICTION, "minecraft:respawn_anchor"));
        register(new Challenge("no_diamond", "不能获得钻石", "禁止获得钻石和钻石相关物品",
                8, 5, Challenge.Category.ACQUISITION_BLOCK, "minecraft:diamond"));
        register(new Challenge("no_gold", "不能获得金锭", "禁止获得金锭",
                5, 4, Challenge.Category.ACQUISITION_BLOCK, "minecraft:gold_ingot"));
        register(new Challenge("no_netherite", "不能获得下界合金", "禁止获得下界合金锭",
                10, 6, Challenge.Category.ACQUISITION_BLOCK, "minecraft:netherite_ingot"));
        register(new Challenge("no_lapis", "不能获得青金石", "禁止获得青金石（含矿石形态）",
                3, 2, Challenge.Category.ACQUISITION_BLOCK, "minecraft:lapis_lazuli"));
        register(new Challenge("iron_ore_risk", "贫瘠铁矿",
                "挖掘铁矿石或深层铁矿石时，50%概率不掉落粗铁，10%概率掉落双倍粗铁",
                4, 3, Challenge.Category.ACQUISITION_BLOCK, "minecraft:raw_iron"));
        // Placed right after its register call, which the lookup needs in order to find the entry.
        getChallenge("iron_ore_risk").setNoViolation(true); // 概率效果，不计违规
        register(new Challenge("no_kill_iron_golem", "不能击杀铁傀儡",
                "击杀铁傀儡时违规扣分", 4, 3,
                Challenge.Category.KILL_RESTRICTION, "minecraft:iron_golem_spawn_egg"));
        register(new Challenge("no_villager_trade", "不能与村民交易",
                "禁止与村民/流浪商人交易", 4, 3,
                Challenge.Category.ITEM_RESTRICTION, "minecraft:emerald"));
        register(new Challenge("no_fishing_rod", "不能使用钓鱼竿",
                "禁止使用钓鱼竿", 3, 2,
                Challenge.Category.ITEM_RESTRICTION, "minecraft:fishing_rod"));
        register(new Challenge("no_boat", "不能使用任意船",
                "禁止放置或乘坐任何船/木筏/运输船", 3, 2,
                Challenge.Category.ITEM_RESTRICTION, "minecraft:oak_boat"));

        // —— 红字挑战：基础分为负 ———
        register(new Challenge("ghast_replacement", "恶魂庇佑",
                "恶魂火球击中自己不受伤，并获得瞬间治疗II效果",
                -6, 0, Challenge.Category.RED_TEXT, "minecraft:ghast_tear"));
        // Negative base scores lower the result of calculateInitialScore, and
        // randomRuleSetForScore drops any base score of zero or below, so red-text entries are
        // never picked at random.
        register(new Challenge("piglin_deal", "一本万利",
                "猪灵与猪灵蛮兵不会对你造成伤害；可用金粒与猪灵交易，效果与用金锭交易一致",
                -10, 0, Challenge.Category.RED_TEXT, "minecraft:gold_nugget"));

        // —— 死因限制 ———
        register(new Challenge("no_fall_damage", "不能摔死",
                "摔死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                5, 3, Challenge.Category.DEATH_RESTRICTION, "minecraft:feather"));
        register(new Challenge("no_fire_damage", "不能被火烧死",
                "被火烧死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                5, 3, Challenge.Category.DEATH_RESTRICTION, "minecraft:blaze_rod"));
        register(new Challenge("no_lava_damage", "不能掉进岩浆",
                "被岩浆烧死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                6, 4, Challenge.Category.DEATH_RESTRICTION, "minecraft:bucket"));
        register(new Challenge("no_drowning", "不能淹死",
                "被淹死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                4, 2, Challenge.Category.DEATH_RESTRICTION, "minecraft:water_bucket"));
        register(new Challenge("no_cactus", "不能被仙人掌杀死",
                "被仙人掌扎死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                3, 2, Challenge.Category.DEATH_RESTRICTION, "minecraft:cactus"));
        register(new Challenge("no_fall_in_void", "不能掉进虚空",
                "掉进虚空即扣分并传送回出生点（每次都会传送）",
                7, 5, Challenge.Category.DEATH_RESTRICTION, "minecraft:end_portal_frame"));
        register(new Challenge("no_killed_by_zombie", "不能被僵尸杀死",
                "被僵尸杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                5, 3, Challenge.Category.DEATH_RESTRICTION, "minecraft:zombie_spawn_egg"));
        register(new Challenge("no_killed_by_skeleton", "不能被骷髅杀死",
                "被骷髅杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                5, 3, Challenge.Category.DEATH_RESTRICTION, "minecraft:skeleton_spawn_egg"));
        register(new Challenge("no_killed_by_spider", "不能被蜘蛛杀死",
                "被蜘蛛杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                4, 2, Challenge.Category.DEATH_RESTRICTION, "minecraft:spider_spawn_egg"));
        register(new Challenge("no_killed_by_creeper", "不能被苦力怕炸死",
                "被苦力怕炸死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                6, 4, Challenge.Category.DEATH_RESTRICTION, "minecraft:creeper_spawn_egg"));
        register(new Challenge("no_killed_by_witch", "不能被女巫杀死",
                "被女巫杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                4, 2, Challenge.Category.DEATH_RESTRICTION, "minecraft:witch_spawn_egg"));
        register(new Challenge("no_killed_by_enderman", "不能被末影人杀死",
                "被末影人杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                5, 3, Challenge.Category.DEATH_RESTRICTION, "minecraft:enderman_spawn_egg"));
        register(new Challenge("no_killed_by_blaze", "不能被烈焰人杀死",
                "被烈焰人杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                5, 3, Challenge.Category.DEATH_RESTRICTION, "minecraft:blaze_spawn_egg"));
        register(new Challenge("no_killed_by_drowned", "不能被溺尸杀死",
                "被溺尸杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                4, 2, Challenge.Category.DEATH_RESTRICTION, "minecraft:drowned_spawn_egg"));
        register(new Challenge("no_killed_by_magma_cube", "不能被岩浆怪杀死",
                "被岩浆怪杀死时扣分（死亡照常发生、不保护；每局仅扣一次）",
                4, 2, Challenge.Category.DEATH_RESTRICTION, "minecraft:magma_cube_spawn_egg"));

        register(new Challenge("no_natural_regen", "无法自然回血", "无法通过饱食度自然恢复生命值（药水与再生效果仍可回血）",
                5, 4, Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:glistering_melon_slice"));
        // Not marked customizable; its score comes from the special case in calculateInitialScore
        // keyed on the slot count in its custom value, and randomRuleSetForScore leaves it out.
        register(new Challenge("inv_slot_lock", "背包格子锁定",
                "锁定背包格子（快捷栏除外）：27格 +4分 / 18格 +8分 / 9格 +16分，锁定格以屏障标记且无法放入物品（点击卡片上的按钮切换格数）", 4, 3,
                Challenge.Category.RULE, "minecraft:barrier"));
        register(new Challenge("max_health_down", "血量上限下降", "血量上限按自定义百分比下降（选值越高分越高）", 5, 4,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:totem_of_undying"));
        register(new Challenge("mining_slow", "挖掘速度下降", "挖掘速度按自定义百分比下降（选值越高分越高）", 4, 3,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:wooden_pickaxe"));
        // A penalty score of 0 makes recordViolation return 0 even for the first violation of an
        // enabled challenge.
        register(new Challenge("insomnia", "失眠症",
                "游戏内每天22点获得迟缓1与凋零1并持续扣血，6点自然解除；睡眠时停止扣血，当天睡眠累计15秒后状态移出", 10,
                0, Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:purple_bed"));
        register(new Challenge("hypothermia", "失温症",
                "进入覆雪平原、冰刺地形及其变种5秒后开始受到细雪冻结伤害；仅穿着全套皮革护甲时免疫", 10, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:snowball"));
        register(new Challenge("heatstroke", "热射病", "进入沙漠及其变种5秒后、或靠近岩浆2格内获得持续灼伤；仅在不穿任何护甲且身上携带水桶时免疫", 10, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:magma_cream"));
        register(new Challenge("dust_lung", "尘肺病", "高度处于负层（Y<0）时连续1分钟获得无限时间中毒效果，离开负层后清除", 10, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:cobweb"));
        register(new Challenge("altitude_edema", "高原水肿", "高度高于128层时连续1分钟获得无限时间中毒效果，高度低于128层后清除", 10, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:potion"));
        register(new Challenge("decompression", "减压症",
                "完全进入水中后，若5秒之内就离开水面，则获得15秒的缓慢2、虚弱2与挖掘疲劳1效果", 8, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:water_bucket"));
        register(new Challenge("zero_gravity", "失重", "玩家连续跳跃两次后，获得10秒漂浮效果", 10, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:feather"));
        register(new Challenge("brittle_bones", "脆骨病",
                "摔落伤害的起始判定距离为1格高度；攻击时有30%概率反馈自身所造成伤害的一半", 12, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:bone"));
        register(new Challenge("hypoglycemia", "低血糖",
                "仅可以吃南瓜派、曲奇饼、蛋糕、烤马铃薯、面包、苹果、甜浆果、发光浆果恢复饱食度，吃其他食物将被阻止；饱食度下降速度翻倍；仅剩3格饱食度时获得无限失明与缓慢3",
                10, 0, Challenge.Category.FOOD_PENALTY, "minecraft:cookie"));
        register(new Challenge("exhibitionist", "暴露狂", "自身四件装备最多穿两件，穿多了就自燃", 8, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:leather_chestplate"));
        // Also listed in the disease section below, but its base of -8 removes it from the random
        // pool before sections are considered.
        register(new Challenge("pain_lover", "嗜痛人", "自身连续受到同一种伤害类型时，每次伤害下降2点，最低变为1点", -8, 0,
                Challenge.Category.RED_TEXT, "minecraft:wither_rose"));
        // —— 环境类：全员共享 ———
        register(new Challenge("eternal_night", "永夜", "时间锁定为午夜（所有玩家共享，任意玩家开关全员生效）", 8, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:coal_block"));
        register(new Challenge("camouflage", "迷彩", "所有敌对生物与中立生物生成时获得30秒隐身（所有玩家共享，任意玩家开关全员生效）", 12, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:fermented_spider_eye"));
        register(new Challenge("neutral_hostile", "恶意感知", "所有中立生物会主动攻击所有玩家（如僵尸猪灵、铁傀儡、蜜蜂等）（全员共享，任意玩家开关）",
                12, 0, Challenge.Category.PASSIVE_MOB_HOSTILE, "minecraft:zombified_piglin_spawn_egg"));
        register(new Challenge("white_moon", "白月", "夜间时，自然生成的敌对生物首次被杀死时立即生成一个相同的个体（NBT 完整保留）；遭遇事件生物不受影响（全员共享）",
                12, 0, Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:skeleton_skull"));
        register(new Challenge("golden_moon", "金月", "夜间时，自然生成的敌对生物拥有抗性提升2，白天解除（全员共享）", 10, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:gold_block"));
        register(new Challenge("red_moon", "赤月", "夜间时，自然生成的敌对生物会分裂出一个相同个体，且均拥有力量2，白天解除（全员共享）",
                16, 0, Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:redstone_block"));
        register(new Challenge("midnight_bell", "午夜凶铃", "游戏时刻零点时，随机一名玩家受到一次无来源的音波尖啸伤害（每20分钟最多触发一次，连续两次不会选中同一玩家）（全员共享）",
                10, 0, Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:bell"));
        // 疾病类与环境类分组
        for (String did : new String[]{"insomnia", "hypothermia", "heatstroke", "brittle_bones", "hypoglycemia", "exhibitionist", "pain_lover",
                "dust_lung", "altitude_edema", "decompression", "zero_gravity"}) {
            // Disease entries are capped at three in randomRuleSetForScore, except where taking
            // one is the only way to reach the chosen sum.
            getChallenge(did).setSection("disease");
        }
        for (String eid : new String[]{"eternal_night", "camouflage", "neutral_hostile", "white_moon", "golden_moon", "red_moon", "midnight_bell"}) {
            // Environment entries are left out of random picks and are scored for everyone while
            // GameStateManager reports them active, whatever the player's own set holds.
            getChallenge(eid).setSection("environment");
        }
        // 以下挑战不计违规
        for (String id : new String[]{"insomnia", "hypothermia", "heatstroke", "brittle_bones", "exhibitionist", "eternal_night", "camouflage",
                "hypoglycemia", "dust_lung", "altitude_edema", "decompression", "neutral_hostile",
                "white_moon", "golden_moon", "red_moon", "zero_gravity", "midnight_bell"}) {
            // Only sets a flag on each listed entry; nothing in this class reads it, so any effect
            // depends on callers that check the flag.
            getChallenge(id).setNoViolation(true);
        }

        // —— inv_slot_lock 分按格数换算：27格+4、18格+8、9格+16。
        Challenge slotLock = getChallenge("inv_slot_lock");
        // Expected values are 27, 18 or 9; calculateInitialScore maps 27 to 4 and 18 to 8, and any
        // other value, including 9, to 16.
        slotLock.setCustomValue(18); // 默认18格 → +8分

        // —— max_health_down —— 可自定义百分比，分=round(base*pct/50)。
        Challenge maxHp = getChallenge("max_health_down");
        // Customizable entries with a positive custom value score round(base * value / 50), so 50
        // keeps the base (5 * 50 / 50 = 5), while 80 gives round(8.0) = 8 and 20 gives round(2.0)
        // = 2.
        maxHp.setCustomizable(true);
        maxHp.setCustomValue(50); // 默认50% → +5分

        // —— mining_slow —— 同上。
        Challenge mineSlow = getChallenge("mining_slow");
        mineSlow.setCustomizable(true);
        mineSlow.setCustomValue(50); // 默认50% → +4分

        // —— reduced_attack —— 攻击伤害降低，可自定义百分比。
        Challenge reducedAtk = new Challenge("reduced_attack", "攻击伤害降低",
                "玩家攻击伤害降低（可自定义百分比）",
                6, 0, Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:iron_sword");
        // With base 6, a value of 50 scores 6 and 75 scores round(9.0) = 9.
        reducedAtk.setCustomizable(true);
        reducedAtk.setCustomValue(50); // 默认50% → +6分
        reducedAtk.setCustomValueLabel("伤害降低百分比");
        register(reducedAtk);

        // —— 按伤害类型的增伤挑战：{ID, 名称, 描述, 图标}
        String[][] dmgDefs = {
                {"reduced_defense_fire", "火焰伤害增加", "受到的火焰类伤害增加（岩浆/火烧/脚下方块点燃），可自定义百分比", "minecraft:fire_charge"},
                {"reduced_defense_fall", "摔落伤害增加", "受到的摔落伤害增加，可自定义百分比", "minecraft:feather"},
                {"reduced_defense_wither", "凋零伤害增加", "受到的凋零效果伤害增加，可自定义百分比", "minecraft:wither_skeleton_skull"},
                {"reduced_defense_lightning", "雷击伤害增加", "受到的雷击伤害增加，可自定义百分比", "minecraft:lightning_rod"},
                {"reduced_defense_freeze", "细雪伤害增加", "受到的冰冻（细雪）伤害增加，可自定义百分比", "minecraft:powder_snow_bucket"},
        };
        // Every damage-type entry shares base 3 and default 30, which scores round(3 * 30 / 50) =
        // round(1.8) = 2 rather than the base 3.
        for (String[] d : dmgDefs) {
            Challenge rc = new Challenge(d[0], d[1], d[2], 3, 0,
                    Challenge.Category.ATTRIBUTE_PENALTY, d[3]);
            rc.setCustomizable(true);
            rc.setCustomValue(30); // 默认30%增伤
            rc.setCustomValueLabel("伤害增加百分比");
            register(rc);
        }

        // —— reduced_armor —— 护甲值降低，可自定义百分比。
        Challenge redArm = new Challenge("reduced_armor", "护甲值降低",
                "所有护甲值减半", 5, 0,
                Challenge.Category.ATTRIBUTE_PENALTY, "minecraft:iron_chestplate");
        redArm.setCustomizable(true);
        redArm.setCustomValue(50); // 默认50% → +5分
        redArm.setCustomValueLabel("护甲降低百分比");
        register(redArm);

        // —— no_jump —— 禁止跳跃。
        register(new Challenge("no_jump", "不能跳跃",
                "禁止跳跃", 5, 3,
                Challenge.Category.MOVEMENT_PENALTY, "minecraft:rabbit_foot"));

        // —— slower_speed —— 移动速度减慢，可自定义百分比。
        register(new Challenge("slower_speed", "移动速度减慢",
                "移动速度降低（可自定义）",
                5, 0,
                Challenge.Category.MOVEMENT_PENALTY, "minecraft:sugar"));
        // Configured through a lookup after register, unlike its neighbours which are set up
        // before registering; either way the map holds the same object, so the stored state ends
        // up the same.
        Challenge slowSp = getChallenge("slower_speed");
        slowSp.setCustomizable(true);
        slowSp.setCustomValue(50); // 默认50% → +5分
        slowSp.setCustomValueLabel("速度降低百分比");

        // —— reduced_oxygen —— 水下氧气值降低，可自定义百分比。
        Challenge lowOx = new Challenge("reduced_oxygen", "氧气值降低",
                "水下氧气值降低（可自定义）",
                4, 0,
                Challenge.Category.MOVEMENT_PENALTY, "minecraft:turtle_helmet");
        lowOx.setCustomizable(true);
        lowOx.setCustomValue(50); // 默认50% → +4分
        lowOx.setCustomValueLabel("氧气降低百分比");
        register(lowOx);

        // —— 饮食禁用 ——
        register(new Challenge("no_eat_beef", "不能吃牛肉", "禁止食用牛肉（生牛肉与熟牛排都算）", 3, 2,
                Challenge.Category.FOOD_PENALTY, "minecraft:cooked_beef"));
        register(new Challenge("no_eat_pork", "不能吃猪肉", "禁止食用猪肉（生猪排与熟猪排都算）", 3, 2,
                Challenge.Category.FOOD_PENALTY, "minecraft:cooked_porkchop"));
        register(new Challenge("no_eat_chicken", "不能吃鸡肉", "禁止食用鸡肉（生鸡肉与熟鸡肉都算）", 3, 2,
                Challenge.Category.FOOD_PENALTY, "minecraft:cooked_chicken"));
        register(new Challenge("no_eat_mutton", "不能吃羊肉", "禁止食用羊肉（生羊肉与熟羊肉都算）", 3, 2,
                Challenge.Category.FOOD_PENALTY, "minecraft:cooked_mutton"));
        register(new Challenge("no_eat_fish", "不能吃鱼", "禁止食用各种鱼", 3, 2,
                Challenge.Category.FOOD_PENALTY, "minecraft:cooked_cod"));
        register(new Challenge("no_eat_apple", "不能吃苹果", "禁止食用苹果和金苹果", 3, 2,
                Challenge.Category.FOOD_PENALTY, "minecraft:apple"));
        register(new Challenge("no_eat_golden_apple", "不能吃金苹果", "禁止食用金苹果和附魔金苹果", 6, 3,
                Challenge.Category.FOOD_PENALTY, "minecraft:golden_apple"));
        register(new Challenge("no_eat_bread", "不能吃面包", "禁止食用面包", 2, 1,
                Challenge.Category.FOOD_PENALTY, "minecraft:bread"));
        register(new Challenge("no_eat_potato", "不能吃烤马铃薯", "禁止食用烤马铃薯", 2, 1,
                Challenge.Category.FOOD_PENALTY, "minecraft:baked_potato"));

        // —— reduced_food_saturation —— 食物恢复的饥饿值与饱和度降低，可自定义百分比。
        Challenge foodNerf = new Challenge("reduced_food_saturation", "食物饥饿值与饱和度降低",
                "所有食物恢复的饥饿值和饱和度降低（可自定义）",
                5, 0, Challenge.Category.FOOD_PENALTY, "minecraft:cake");
        foodNerf.setCustomizable(true);
        foodNerf.setCustomValue(50); // 默认50% → +5分
        foodNerf.setCustomValueLabel("饥饿降低百分比");
        register(foodNerf);

        register(new Challenge("friendly_counter_attack", "友好生物受攻击会反击", "攻击友好生物后会受到反击伤害（等同空手）",
                10, 0, Challenge.Category.FRIENDLY_MOB_COUNTER, "minecraft:cow_spawn_egg"));
        // —— no_potions —— 禁用所有药水。
        register(new Challenge("no_potions", "不能使用药水", "禁止使用任何药水（斥候职业自动豁免）",
                6, 3, Challenge.Category.POTION_RESTRICTION, "minecraft:potion"));
        // —— 规则类：0分 ——
        register(new Challenge("rule_pvp", "玩家伤害（PVP）", "开启后玩家之间可以互相造成伤害",
                0, 0, Challenge.Category.RULE, "minecraft:diamond_sword"));
        // Rule entries score 0 and carry the rule_ prefix; randomRuleSetForScore drops them by
        // base score first and by prefix as well.
        register(new Challenge("rule_night_vision", "全局夜视", "游戏期间所有玩家获得夜视效果",
                0, 0, Challenge.Category.RULE, "minecraft:golden_carrot"));
        register(new Challenge("rule_keep_inventory", "保留物品栏", "死亡时不掉落物品和经验（keepInventory）",
                0, 0, Challenge.Category.RULE, "minecraft:bundle"));
        register(new Challenge("rule_team_chest", "团队箱", "开启后玩家可以打开团队箱（G 键或按钮）存取物品",
                0, 0, Challenge.Category.RULE, "minecraft:chest"));
        register(new Challenge("rule_task_rush", "任务抢夺",
                "开启后全员共享同一专属任务：任意玩家完成后，所有人立刻刷新为同一个新任务",
                0, 0, Challenge.Category.RULE, "minecraft:compass"));
        register(new Challenge("rule_hunter_game", "猎人游戏",
                "（仅团队模式）主动击杀其他玩家夺取其2分；误杀队友则全队每人扣除2分（仅PVP开启后有效）",
                0, 0, Challenge.Category.RULE, "minecraft:iron_sword"));

        // Must run last, because it looks up entries registered above, including the food and
        // potion entries near the end of this method.
        setConflictKeys();
    }

    /** 设置各挑战的冲突键（方块/合成/物品/挖矿）。 */
    private void setConflictKeys() {
        // Keys are strings of the form kind:namespace:id, with block, craft, item and mine as the
        // kinds shown; challenges not listed in this method are given no keys here.
        getChallenge("no_enchanting").setConflictKeys("block:minecraft:enchanting_table", "item:minecraft:enchanting_table");
        getChallenge("no_anvil").setConflictKeys("block:minecraft:anvil", "item:minecraft:anvil");
        getChallenge("no_chest").setConflictKeys("block:minecraft:chest", "craft:minecraft:chest", "item:minecraft:chest");
        getChallenge("no_ender_pearl").setConflictKeys("item:minecraft:ender_pearl");
        getChallenge("no_furnace").setConflictKeys("block:minecraft:furnace", "craft:minecraft:furnace", "item:minecraft:furnace");
        getChallenge("no_brewing_stand").setConflictKeys("block:minecraft:brewing_stand", "craft:minecraft:brewing_stand", "item:minecraft:brewing_stand");
        getChallenge("no_beacon").setConflictKeys("block:minecraft:respawn_anchor", "item:minecraft:respawn_anchor");
        getChallenge("no_diamond").setConflictKeys("item:minecraft:diamond", "mine:minecraft:diamond_ore", "mine:minecraft:deepslate_diamond_ore");
        getChallenge("no_gold").setConflictKeys("item:minecraft:gold_ingot", "item:minecraft:raw_gold", "mine:minecraft:gold_ore", "mine:minecraft:deepslate_gold_ore", "mine:minecraft:nether_gold_ore");
        getChallenge("no_netherite").setConflictKeys("item:minecraft:netherite_ingot", "item:minecraft:netherite_scrap", "mine:minecraft:ancient_debris");
        // 饮食禁用
        getChallenge("no_eat_beef").setConflictKeys("item:minecraft:cooked_beef", "item:minecraft:beef");
        getChallenge("no_eat_pork").setConflictKeys("item:minecraft:cooked_porkchop", "item:minecraft:porkchop");
        getChallenge("no_eat_chicken").setConflictKeys("item:minecraft:cooked_chicken", "item:minecraft:chicken");
        getChallenge("no_eat_mutton").setConflictKeys("item:minecraft:cooked_mutton", "item:minecraft:mutton");
        getChallenge("no_eat_fish").setConflictKeys("item:minecraft:cooked_cod", "item:minecraft:cod", "item:minecraft:cooked_salmon", "item:minecraft:salmon");
        getChallenge("no_eat_apple").setConflictKeys("item:minecraft:apple");
        getChallenge("no_eat_golden_apple").setConflictKeys("item:minecraft:golden_apple", "item:minecraft:enchanted_golden_apple");
        getChallenge("no_eat_bread").setConflictKeys("item:minecraft:bread");
        getChallenge("no_eat_potato").setConflictKeys("item:minecraft:baked_potato", "item:minecraft:potato");
        // 药水禁用
        getChallenge("no_potions").setConflictKeys("item:minecraft:potion", "item:minecraft:splash_potion", "item:minecraft:lingering_potion");
        // 青金石
        getChallenge("no_lapis").setConflictKeys("item:minecraft:lapis_lazuli", "mine:minecraft:lapis_ore", "mine:minecraft:deepslate_lapis_ore");
        // 钓鱼竿
        getChallenge("no_fishing_rod").setConflictKeys("item:minecraft:fishing_rod");
    }

    /** 向注册表登记单个挑战条目（键为 {@link Challenge#getId()}）。 **/
    private void register(Challenge challenge) {
        // put replaces an entry with the same id, so registering a duplicate id overwrites the
        // earlier definition but keeps its original place in iteration order.
        allChallenges.put(challenge.getId(), challenge);
    }

    /**
     * 注册表为空时补注册。
     */
    public void ensureRegistered() {
        // Checks only for emptiness, so a partly filled registry is not topped up; once
        // onServerStart has run this does nothing.
        if (allChallenges.isEmpty()) {
            registerAllChallenges();
        }
    }

    /**
     * Returns the live values view of the registry in registration order, not a copy, so it
     * reflects later registrations.
     */
    public Collection<Challenge> getAllChallenges() {
        return allChallenges.values();
    }

    /**
     * Returns null for an unknown id; scoring and violation code checks for null, while
     * registration relies on the id having just been registered.
     */
    public Challenge getChallenge(String id) {
        return allChallenges.get(id);
    }

    /** 注册挑战总数。 **/
    public int getChallengeCount() {
        return allChallenges.size();
    }

    /**
     * Returns the stored mutable set when the player has one, otherwise an immutable empty set, so
     * ids must be added through enableChallenge rather than through the returned set.
     */
    public Set<String> getPlayerChallenges(UUID playerId) {
        return playerChallenges.getOrDefault(playerId, Collections.emptySet());
    }

    /**
     * Creates the player's set on first use, and adding an id already present changes nothing; ids
     * are not checked against the registry, and unknown ones are skipped later in scoring.
     */
    public void enableChallenge(UUID playerId, String challengeId) {
        playerChallenges.computeIfAbsent(playerId, k -> new HashSet<>()).add(challengeId);
    }

    public void disableChallenge(UUID playerId, String challengeId) {
        Set<String> set = playerChallenges.get(playerId);
        // A player without a set is ignored, and removing the last id leaves an empty set in the
        // map instead of removing the entry.
        if (set != null)
            set.remove(challengeId);
    }

    /**
     * Removes the whole entry, after which getPlayerChallenges returns the empty set; the player's
     * violation records are kept.
     */
    public void clearPlayerChallenges(UUID playerId) {
        playerChallenges.remove(playerId);
    }

    /**
     * Resets per-player state and both violation records, unlike onServerStart, which keeps
     * penalizedOnce; the registry and its custom values are untouched.
     */
    public void resetAllPlayers() {
        playerChallenges.clear();
        recentlyViolated.clear();
        penalizedOnce.clear();
    }

    /** 清除“每局仅扣一次”的扣分记录。 **/
    public void clearPenaltyFlags() {
        // Afterwards recordViolation can again return a penalty for a pair that was already
        // charged, once that pair is also missing from the player's recently violated set.
        penalizedOnce.clear();
    }

    /** 快照全部玩家的挑战集合（深拷贝）。 **/
    public Map<UUID, Set<String>> getAllPlayerChallenges() {
        Map<UUID, Set<String>> copy = new HashMap<>();
        // Each set is copied, so callers can change the snapshot without affecting live state.
        playerChallenges.forEach((k, v) -> copy.put(k, new HashSet<>(v)));
        return copy;
    }

    /** 设置玩家的挑战集合（复制传入集合）。 **/
    public void setPlayerChallenges(UUID playerId, Set<String> ids) {
        // Replaces any existing set; a null argument makes the HashSet copy constructor throw a
        // NullPointerException.
        playerChallenges.put(playerId, new HashSet<>(ids));
    }

    /**
     * 计算玩家初始分：各挑战基础分之和；可自定义挑战按 round(基础分*自定义值/50)；
     * inv_slot_lock 按格数计（27格+4/18格+8/其他+16）；再加上已激活的环境类挑战基础分。
     */
    public int calculateInitialScore(UUID playerId) {
        // Example: with max_health_down at 80, inv_slot_lock at 9 and no_jump enabled, the first
        // loop adds 8 + 16 + 5 = 29, and an active eternal_night adds 8 more for 37.
        int total = 0;
        for (String challengeId : getPlayerChallenges(playerId)) {
            Challenge c = getChallenge(challengeId);
            if (c == null) continue;
            // Handled before the customizable branch so its slot count never goes through the
            // percentage formula.
            if ("inv_slot_lock".equals(challengeId)) {
                int v = c.getCustomValue();
                total += (v == 27) ? 4 : (v == 18) ? 8 : 16;
                continue;
            }
            // A custom value of 0 or below falls back to the plain base score; the float division
            // matters, since integer division would truncate 3 * 30 / 50 to 1 instead of rounding
            // 1.8 to 2.
            if (c.isCustomizable() && c.getCustomValue() > 0) {
                total += Math.round(c.getBaseScore() * c.getCustomValue() / 50.0f);
            } else {
                total += c.getBaseScore();
            }
        }
        // 环境类挑战全员共享，激活即计分
        for (Challenge c : getAllChallenges()) {
            // This pass ignores the player's set: every environment challenge reported active adds
            // its base score to whichever player is being scored.
            if ("environment".equals(c.getSection()) && GameStateManager.getInstance().isRuleActive(c.getId())) {
                total += c.getBaseScore();
            }
        }
        return total;
    }

    /**
     * 随机挑选一组挑战，使分数之和为不超过目标分的最大可达值（子集和 DP + 随机回溯）。
     * 排除规则类、inv_slot_lock 与环境类；疾病类最多选 3 项（无法跳过时除外）。
     */
    public List<String> randomRuleSetForScore(int targetScore, Random rnd) {
        // Candidate scores use the same per-challenge rule as calculateInitialScore, including
        // rounding of customizable values.
        List<PoolEntry> pool = new ArrayList<>();
        for (Challenge c : getAllChallenges()) {
            // Drops zero and negative base scores, which covers every red-text and rule entry
            // shown.
            if (c.getBaseScore() <= 0) continue;
            String cid = c.getId();
            if (cid.startsWith("rule_")) continue;
            if ("inv_slot_lock".equals(cid)) continue;
            if ("environment".equals(c.getSection())) continue;
            int sc = (c.isCustomizable() && c.getCustomValue() > 0)
                    ? Math.round(c.getBaseScore() * c.getCustomValue() / 50.0f) : c.getBaseScore();
            // A score above the target can never fit, so it is dropped to keep the table small.
            if (sc <= 0 || sc > targetScore) continue;
            pool.add(new PoolEntry(cid, sc));
        }
        // This check has to stay ahead of the table allocation, because a negative target would
        // otherwise give a negative array size.
        if (pool.isEmpty() || targetScore <= 0) return new ArrayList<>();
        // dp[i][s]：前 i 项能否恰好凑出 s 分
        pool.sort((a, b) -> Integer.compare(a.score(), b.score()));
        int n = pool.size();
        // The pool is sorted ascending, so backtracking from the last index considers the highest
        // scores first; the table has (pool size + 1) by (target + 1) cells, so memory grows with
        // both.
        boolean[][] dp = new boolean[n + 1][targetScore + 1];
        dp[0][0] = true;
        for (int i = 1; i <= n; i++) {
            int sc = pool.get(i - 1).score();
            for (int s = 0; s <= targetScore; s++) {
                // Subset-sum step: sum s is reachable with the first i entries if it was reachable
                // without entry i, or if s minus entry i's score was, so each entry is used at
                // most once.
                dp[i][s] = dp[i - 1][s] || (s >= sc && dp[i - 1][s - sc]);
            }
        }
        // Searches down for the largest reachable sum not above the target; for scores {2, 3, 4}
        // and target 8 the result is 7 (3 + 4), since 8 cannot be formed and 2 + 3 + 4 is 9.
        int best = targetScore;
        while (best > 0 && !dp[n][best]) best--;
        if (best == 0) return new ArrayList<>();
        // 从后往前回溯，取与不取都可行时随机决定
        List<String> out = new ArrayList<>();
        int s = best;
        int diseaseCount = 0;
        for (int i = n; i >= 1 && s > 0; i--) {
            int sc = pool.get(i - 1).score();
            // Before each step dp[i][s] holds, so skipping or taking keeps the rest reachable with
            // earlier entries; this invariant means the chosen ids sum exactly to best when s
            // reaches 0.
            boolean skipOk = dp[i - 1][s];
            boolean takeOk = (s >= sc) && dp[i - 1][s - sc];
            // When both choices work a coin flip decides, so different Random states can return
            // different sets with the same total, while a seeded Random over the same registry
            // repeats its pick.
            if (takeOk && (!skipOk || rnd.nextBoolean())) {
                // 疾病类已满3项且可跳过时跳过
                Challenge cTake = this.getChallenge(pool.get(i-1).id());
                boolean isDisease = (cTake != null && "disease".equals(cTake.getSection()));
                // A fourth disease entry is skipped only when skipping keeps s reachable, which
                // leaves the invariant intact; if taking is the only way, it is taken and the cap
                // of three is exceeded.
                if (!isDisease || diseaseCount < 3 || !skipOk) {
                    out.add(pool.get(i-1).id());
                    s -= sc;
                    if (isDisease) diseaseCount++;
                }
            }
        }
        // Ids come out in descending score order because backtracking walks the sorted pool from
        // its end.
        return out;
    }

    /**
     * Pairs a candidate id with its effective score, so the rounding is done once while the pool
     * is built.
     */
    private record PoolEntry(String id, int score) {}
    /**
     * For each player, the challenge ids seen since their last tickViolationReset; it suppresses
     * repeats within that window whether or not a penalty was returned.
     */
    private final Map<UUID, Set<String>> recentlyViolated = new HashMap<>();
    /**
     * Entries are playerUuid:challengeId strings built in recordViolation; they survive
     * tickViolationReset and onServerStart.
     */
    private final Set<String> penalizedOnce = new HashSet<>(); // 已扣过分的“玩家:挑战”组合

    /**
     * 记录一次违规并返回扣分：在 tickViolationReset 之前同一挑战只处理一次；
     * 每个玩家的每个挑战仅扣分一次；玩家未启用该挑战时返回 0。
     */
    public int recordViolation(UUID playerId, String challengeId) {
        Set<String> playerSet = recentlyViolated.computeIfAbsent(playerId, k -> new HashSet<>());
        // add returns false for a repeat within the window, which falls through to return 0; the
        // id is recorded even when the challenge is unknown or not enabled, so enabling it later
        // does not count a violation until the next tickViolationReset.
        if (playerSet.add(challengeId)) {
            Challenge c = getChallenge(challengeId);
            if (c != null && getPlayerChallenges(playerId).contains(challengeId)) {
                // The first violation of an enabled pair returns its penalty score, for example 3
                // for no_enchanting, and later ones return 0 until penalizedOnce is cleared; a
                // penalty score of 0 yields 0 even the first time.
                if (!penalizedOnce.add(playerId + ":" + challengeId)) return 0;
                return c.getPenaltyScore();
            } else {
                return 0; // 玩家未启用此挑战：不扣分
            }
        }
        return 0;
    }

    /**
     * Opens a new window for the player so the same challenge passes the first check again, but
     * penalizedOnce is not cleared, so the once-per-pair rule still holds.
     */
    public void tickViolationReset(UUID playerId) {
        recentlyViolated.remove(playerId);
    }
}
