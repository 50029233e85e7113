/*
 * Holds the civilization-mode trade settings as a Gson-mapped object: merchant wool pricing, the
 * goods after the wool, and per-item recycle prices. The data lives in civilization-trade.json
 * under the config directory. get() loads once and caches the result. reload() writes defaults
 * when the file is missing, and backs up then regenerates the file when its configVersion is below
 * CONFIG_VERSION. It also fills null sections after parsing and falls back to DEFAULTS on any
 * exception. item() turns configured id strings into registry items, with a caller-chosen
 * fallback.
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
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.fabricmc.loader.api.FabricLoader;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.Items;

public class CivTradeConfig {

    /**
     * Pretty printing keeps the generated file readable for hand editing.
     */
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Resolved on each call, giving <config dir>/survival-contract/civilization-trade.json.
     */
    public static Path file() {
        return FabricLoader.getInstance().getConfigDir()
                .resolve("survival-contract").resolve("civilization-trade.json");
    }

    // ── 配置 schema ──
    public int configVersion = CONFIG_VERSION;
    /**
     * Serialized under its Chinese field name, so the generated file carries its own usage notes.
     */
    public String 说明 = "文明时代交易配置：基地商人（红蓝大本营各一）+ 猪灵回收价目。每局开始时读取——修改后下一局生效。"
            + "configVersion 为配置版本号（请勿修改）——默认值更新后旧版本文件会自动备份为 .bak 并重新生成。"
            + "物品 id 使用原版注册名，可省略 minecraft: 前缀（如 oak_log）。"
            + "merchant：羊毛（商品栏第一位，我方颜色羊毛）用积分兑换，初始 woolInitialCost 分，每购买一个上涨 woolCostStep 分，"
            + "最高 woolMaxCost 分（按队伍独立计价）；goods 为羊毛之后的商品列表（type 支持 "
            + "随机附魔书(默认不售)/随机武器装备/随机药水/回城卷轴/具体物品 id，count = 每次兑换数量，"
            + "cost = 兑换积分；留空 = 无额外商品）。"
            + "recyclePrices：大本营猪灵回收价目（物品 id → 每个兑换的积分，支持小数如 0.5；未列入的物品不回收）。"
            + "删除本文件后重启会重新生成默认配置。";

    // ── 基地商人 ──
    public MerchantCfg merchant = new MerchantCfg();

    // ── 猪灵回收价目 ──
    public Map<String, Double> recyclePrices = defaultRecyclePrices();

    // ── 嵌套 ──
    public static class MerchantCfg {
        public String 说明 = "基地商人：红蓝大本营中心区块各一个（不能行动、永久抗性提升 5、不消失）"
                + "，右键打开积分兑换界面。商品栏第一位固定为本队颜色羊毛（兑换后可放置占领）："
                + "初始 woolInitialCost 积分，每购买一个上涨 woolCostStep 积分，上限 woolMaxCost 积分"
                + "（红蓝两队各自计价）。goods 为羊毛之后的商品（每局开始掷定后固定，红蓝两队一致）。";
        /**
         * With these defaults and the step rule described above, the price reaches the 320 cap
         * after (320 - 80) / 4 = 60 purchases.
         */
        public int woolInitialCost = 80;
        public int woolCostStep = 4;
        public int woolMaxCost = 320;
        public List<GoodCfg> goods = defaultGoods();
    }

    public static class GoodCfg {
        public String 说明 = "type：商品类型——随机附魔书 / 随机武器装备 / 随机药水 / 回城卷轴 / 具体物品 id"
                + "（可省略 minecraft: 前缀）；count：每次兑换得到的数量；cost：兑换所需积分"
                + "（回城卷轴为右键消耗后立刻回到队伍出生点）";
        /**
         * Gson builds entries through the implicit no-arg constructor, so a JSON entry missing a
         * field keeps "" type, count 1 or cost 0.
         */
        public String type = "";
        public int count = 1;
        public int cost = 0;
    }

    /** 默认商品：经验瓶 30、回城卷轴 500、随机武器装备 500/个×2、随机药水 300。 */
    public static List<GoodCfg> defaultGoods() {
        // A fresh list is built on every call, so separate MerchantCfg instances never share
        // goods.
        List<GoodCfg> list = new ArrayList<>();
        GoodCfg bottle = new GoodCfg(); bottle.type = "experience_bottle"; bottle.count = 1; bottle.cost = 30;
        list.add(bottle);
        GoodCfg scroll = new GoodCfg(); scroll.type = "回城卷轴"; scroll.count = 1; scroll.cost = 500;
        list.add(scroll);
        // Adds two separate identical entries, giving two distinct weapon slots.
        for (int i = 0; i < 2; i++) {
            GoodCfg g = new GoodCfg(); g.type = "随机武器装备"; g.count = 1; g.cost = 500; list.add(g);
        }
        GoodCfg p = new GoodCfg(); p.type = "随机药水"; p.count = 1; p.cost = 300;
        list.add(p);
        return list;
    }

    /** 默认回收价目（积分 / 个）：木头 1、木炭 2、土豆 1、各种岩石 1、煤炭 4、铜锭 2、铁锭 4、金锭 8、钻石 16、
     *  石英 4、青金石 4、红石 8、绿宝石 12、下界合金 64；其它一律不回收。 */
    public static Map<String, Double> defaultRecyclePrices() {
        // Insertion order is kept, so the written JSON lists the items in this order.
        Map<String, Double> m = new LinkedHashMap<>();
        for (String log : new String[]{"oak_log", "spruce_log", "birch_log", "jungle_log",
                "acacia_log", "dark_oak_log", "mangrove_log", "cherry_log", "pale_oak_log"}) {
            m.put(log, 1.0);
        }
        m.put("charcoal", 2.0);
        m.put("potato", 1.0);
        for (String st : new String[]{"cobblestone", "cobbled_deepslate", "deepslate", "blackstone", "tuff"}) {
            m.put(st, 1.0);
        }
        m.put("coal", 4.0);
        m.put("copper_ingot", 2.0);
        m.put("iron_ingot", 4.0);
        m.put("gold_ingot", 8.0);
        m.put("diamond", 16.0);
        m.put("quartz", 4.0);
        m.put("lapis_lazuli", 4.0);
        m.put("redstone", 8.0);
        m.put("emerald", 12.0);
        m.put("netherite_ingot", 64.0);
        return m;
    }

    /** id 转物品：无前缀补 minecraft:；空或无效回退 fallback。 */
    public static Item item(String id, Item fallback) {
        // Null or blank ids return fallback before any parsing.
        if (id == null || id.isBlank()) return fallback;
        try {
            // An input such as " Oak_Log " becomes "minecraft:oak_log".
            String s = id.trim().toLowerCase(Locale.ROOT);
            if (!s.contains(":")) s = "minecraft:" + s;
            // Identifier.parse throws on malformed ids, which reach the catch and are logged. Ids
            // that parse but resolve to null or air return fallback silently.
            Item it = BuiltInRegistries.ITEM.getValue(Identifier.parse(s));
            return (it == null || it == Items.AIR) ? fallback : it;
        } catch (Exception e) {
            DorvoBex.LOGGER.warn("[Civilization] 交易配置中的物品 id 无效: {}（回退 {}）", id, fallback);
            return fallback;
        }
    }

    // ── 读写入口 ──
    private static CivTradeConfig loaded;

    /**
     * Shares a lock with reload, so the first load runs once. Later calls return the cached
     * instance until reload runs again.
     */
    public static synchronized CivTradeConfig get() {
        if (loaded == null) loaded = reload();
        return loaded;
    }

    /** 重新读取磁盘：无文件则写出默认配置供编辑；解析失败用默认值（不覆盖用户文件）。 */
    public static synchronized CivTradeConfig reload() {
        // Any I/O or JSON error in the body lands in the catch below.
        try {
            Path f = file();
            // A missing file gets its directories and a defaults file, and the DEFAULTS object
            // itself becomes the live config.
            if (!Files.exists(f)) {
                Files.createDirectories(f.getParent());
                Files.writeString(f, GSON.toJson(DEFAULTS));
                DorvoBex.LOGGER.info("[Civilization] 已生成交易配置文件: {}", f);
                loaded = DEFAULTS;
                return loaded;
            }
            CivTradeConfig parsed = GSON.fromJson(Files.readString(f), CivTradeConfig.class);
            // Gson returns null for an empty file, which is replaced by a fresh default instance.
            if (parsed == null) parsed = new CivTradeConfig();
            // 旧版本文件：先备份 .bak 再重新生成默认。
            JsonObject root = JsonParser.parseString(Files.readString(f))
                    .getAsJsonObject();
            // A missing key yields -1, so such a file is always regenerated. A file at version 3
            // is also regenerated, while 4 or higher passes through.
            int fileVersion = root.has("configVersion") ? root.get("configVersion").getAsInt() : -1;

            if (fileVersion < CONFIG_VERSION) {
                // A failed backup copy is swallowed, and the file is overwritten with defaults
                // anyway.
                try {
                    Files.copy(f, f.resolveSibling(f.getFileName().toString() + ".bak"),
                            StandardCopyOption.REPLACE_EXISTING);
                } catch (Exception ignored) {
                }
                Files.writeString(f, GSON.toJson(DEFAULTS));
                loaded = DEFAULTS;
                DorvoBex.LOGGER.warn("[Civilization] 交易配置版本 {} < {}，已备份旧文件为 .bak 并重新生成默认配置: {}",
                        fileVersion, CONFIG_VERSION, f);
                return loaded;
            }

            // Missing JSON fields already keep their initializer values, so these checks catch
            // explicit nulls. A null goods list means no extra goods, while a null price map
            // restores the default prices.
            if (parsed.merchant == null) parsed.merchant = new MerchantCfg();
            if (parsed.merchant.goods == null) parsed.merchant.goods = new ArrayList<>();
            if (parsed.recyclePrices == null) parsed.recyclePrices = defaultRecyclePrices();

            loaded = parsed;
            DorvoBex.LOGGER.info("[Civilization] 交易配置已加载: {}", f);
        } catch (Exception e) {
            // The user's file is left untouched here; only the in-memory config falls back.
            DorvoBex.LOGGER.warn("[Civilization] 交易配置读取失败，使用默认值（不覆盖用户文件）", e);
            loaded = DEFAULTS;
        }
        return loaded;
    }

    /** 当前配置版本号；文件版本低于它时备份旧文件并重新生成默认配置。 */
    public static final int CONFIG_VERSION = 4;

    /**
     * get() and reload() can hand out this very instance, so callers share it, and any change to
     * it appears in later default writes.
     */
    private static final CivTradeConfig DEFAULTS = new CivTradeConfig();
}
