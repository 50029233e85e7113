/*
 * Runs a smuggling minigame for a stowaway game mode on the server: each group (a team key or a
 * player UUID) gets a rotating batch of three scored goods plus one private smuggle item, and
 * players stash items in two per-player 27-slot containers opened through bundle items. `tick`
 * drives batch rotation, scheduled countdown titles, the inspection timeline, pinning players to
 * their cabin spots and periodic self-repair of the cabin. An inspection runs `initiate`, then
 * `enterInspectionRoom` once the countdown passes, then either `decide` or the timeout path.
 * Either route removes the pending record, settles scores through `GameStateManager` and teleports
 * both players back. `setup` must run before play so batches and the cabin exist, and `reset`
 * clears every map, the cabin bounds and the server reference.
 */
package com.dorvobex.smuggle;

import com.dorvobex.McCompat;
import com.dorvobex.DorvoBex;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

public class SmuggleManager {

    /**
     * Eagerly created singleton; all mutable state lives in instance maps shared by the server
     * tick, the event callback and the networking paths.
     */
    private static final SmuggleManager INSTANCE = new SmuggleManager();
    public static SmuggleManager getInstance() { return INSTANCE; }
    private SmuggleManager() {}

    // ==================== 价值表 ====================
    private static final List<Item> POOL_8 = List.of(Items.DIAMOND, Items.EMERALD, Items.NETHERITE_INGOT, Items.GOLDEN_APPLE);
    /**
     * The three tiered pools hold 4, 4 and 7 items, and `refreshBatch` draws at most one item from
     * the 8-point pool. This guarantees that its three distinct picks can always be completed.
     */
    private static final List<Item> POOL_4 = List.of(Items.IRON_INGOT, Items.GOLD_INGOT, Items.AMETHYST_SHARD, Items.GOLDEN_CARROT);
    private static final List<Item> POOL_2 = List.of(Items.COAL, Items.REDSTONE, Items.LAPIS_LAZULI,
            Items.COPPER_INGOT, Items.BREAD, Items.COOKED_BEEF, Items.COOKED_PORKCHOP);

    /** 黑市走私物：固定 128 分，不在分值表内。 */
    public static final int SMUGGLE_VALUE = 128;

    /** 可作为每组专属走私物的低价物品池。 */
    private static final List<Item> SMUGGLE_POOL = List.of(
            Items.DIRT, Items.COBBLESTONE, Items.OAK_LOG, Items.OAK_PLANKS, Items.STICK,
            Items.SAND, Items.GRAVEL, Items.WHEAT, Items.STRING, Items.LEATHER,
            Items.FLINT, Items.BONE, Items.FEATHER, Items.SUGAR_CANE, Items.CLAY_BALL,
            Items.ROTTEN_FLESH);

    /**
     * Filled once in the static block, so `publicValueOf` gives diamond 8, iron ingot 4, coal 2,
     * and 0 for anything outside these pools, including every smuggle-pool item.
     */
    private static final Map<Item, Integer> BRIBE_VALUE_TABLE = new HashMap<>();
    static {
        POOL_8.forEach(i -> BRIBE_VALUE_TABLE.put(i, 8));
        POOL_4.forEach(i -> BRIBE_VALUE_TABLE.put(i, 4));
        POOL_2.forEach(i -> BRIBE_VALUE_TABLE.put(i, 2));
    }

    /** 分值表中的公开单价，不在表内为 0。 */
    public static int publicValueOf(Item item) {
        // This is the fixed public price used for bribes, independent of any group's current
        // batch; `itemValueForGroup` uses batch scores instead.
        return BRIBE_VALUE_TABLE.getOrDefault(item, 0);
    }

    /** 是否属于走私物池。 */
    public static boolean isSmuggleItem(Item item) {
        // Membership is checked by a linear scan over the 16-item list.
        return SMUGGLE_POOL.contains(item);
    }

    /**
     * At 20 ticks per second, 12000 ticks is the 10 minutes noted beside it, and `sendSync`
     * converts the remainder back to seconds the same way.
     */
    public static final long BATCH_INTERVAL_TICKS = 12000L;    // 10 min

    /**
     * Key is the group key from `groupKeyOf`; value is exactly three items, parallel by index to
     * the `batchScores` array for the same key.
     */
    private final Map<String, Item[]> currentBatch = new HashMap<>();
    /** 与 currentBatch 同序的各槽分值。 */
    private final Map<String, int[]> batchScores = new HashMap<>();
    /** 每组本批次已兑付过走私物的玩家（每人每批次只兑一次）。 */
    private final Map<String, Set<UUID>> smuggleRedeemedThisBatch = new HashMap<>();
    /** 每组当前专属走私物（一组一种）。team 模式 key="RED"/"BLUE"；FFA key=玩家 UUID。 */
    private final Map<String, Item> smuggleItems = new HashMap<>();
    /**
     * Server tick at which the current batch period started; `tick` compares against it and
     * `sendSync` derives the countdown from it.
     */
    private long batchStartTick = 0L;
    /**
     * Set by `setup` and `tick`; `sendSync` sends an empty payload with zero time left while this
     * is null.
     */
    private net.minecraft.server.MinecraftServer serverRef = null;

    // ==================== 容器（按 UUID） ====================
    private final Map<UUID, SimpleContainer> valueBags = new HashMap<>();
    /**
     * Bags are keyed by player UUID rather than group, so teammates in team mode each hold
     * separate value and bribe containers.
     */
    private final Map<UUID, SimpleContainer> bribeBags = new HashMap<>();

    /** 客户端当前打开的贿赂收纳袋菜单。 */
    public static volatile net.minecraft.world.inventory.AbstractContainerMenu clientBribeBagMenu = null;
    /** 客户端当前打开的价值收纳袋菜单。 */
    public static volatile net.minecraft.world.inventory.AbstractContainerMenu clientValueBagMenu = null;

    /** 容器子类标记：入包拦截时用 instanceof 识别收纳袋。 */
    public static class BribeBagContainer extends SimpleContainer { public BribeBagContainer(){ super(27); } }
    /**
     * Both subclasses exist only as type markers: menu interceptors and `takeBribeBagCursor` test
     * slot 0's container with `instanceof` to tell which bag a chest menu shows.
     */
    public static class ValueBagContainer extends SimpleContainer { public ValueBagContainer(){ super(27); } }

    // ==================== 质检待决 & 接待室 ====================
    /** 发起质检到传送入室的倒计时（tick）。 */
    public static final long PROSECUTE_COUNTDOWN_TICKS = 60L;
    /** 发起者两次发起质检之间的冷却（tick）。 */
    public static final long PROSECUTE_COOLDOWN_TICKS = 20L * 60 * 2;   // 2 分钟
    /** 入室后等待裁定的时限，超时自动按接受贿赂结算。 */
    public static final long PROSECUTE_WINDOW_TICKS = 20L * 60 * 2;     // 2 分钟
    /** 裁定：接受贿赂。 */
    public static final int ACTION_ACCEPT_BRIBE = 0;
    /** 裁定：搜查（非 0 的动作都按搜查处理）。 */
    public static final int ACTION_INSPECT = 1;
    /** 待决记录：initiator=走私者（发起者），prosecutor=被选中的质检者，from*=原位置，teleportTick=入室时刻，deadlineTick=裁定期限。 */
    public record PendingProsecution(UUID initiator, UUID prosecutor,
                                     BlockPos fromInitiator, BlockPos fromProsecutor,
                                     long teleportTick, long deadlineTick) {}
    /** 待决质检，key = initiator。 */
    private final Map<UUID, PendingProsecution> pending = new HashMap<>();
    /** 已进入接待室的走私者集合（记录谁已被传送）。 */
    private final Set<UUID> roomEntered = new HashSet<>();
    /** 发起时双方所在的维度，送回原位时用。 */
    private final Map<UUID, ServerLevel> fromLevels = new HashMap<>();
    /** 发起者→最近一次发起的 tick（冷却用）。 */
    private final Map<UUID, Long> lastInitiateTick = new HashMap<>();
    /** 发起者→上次选定的质检者（不可连续选同一人）。 */
    private final Map<UUID, UUID> lastProsecutorChosen = new HashMap<>();

    // 接待室站位
    private BlockPos cabinSpotA = null; // initiator 站位
    /**
     * Both spots are null until `buildCabin` runs; `initiate` refuses while either is null, and
     * `hasCabin` reports the same condition.
     */
    private BlockPos cabinSpotB = null; // prosecutor 站位

    /** 接待室外壳范围：范围内方块不可破坏。 */
    private BlockPos cabinMin = null, cabinMax = null;
    /** 接待室方块原始状态快照：pos → BlockState。每 40 tick 比对自愈。 */
    private final Map<BlockPos, net.minecraft.world.level.block.state.BlockState> protectedBlocks = new HashMap<>();

    // ==================== 分组判定 ====================
    public String groupKeyOf(ServerPlayer sp) {
        // Team mode keys by team, so teammates share one batch and smuggle item. FFA keys by the
        // player's UUID string, giving every player a private batch.
        GameStateManager gsm = GameStateManager.getInstance();
        if (gsm.isTeamMode()) {
            GameStateManager.Team t = gsm.getPlayerTeam(sp.getUUID());
            // Any team value other than BLUE, including no team, maps to "RED".
            return t == GameStateManager.Team.BLUE ? "BLUE" : "RED";
        }
        return sp.getUUID().toString();
    }

    // ==================== 初始化 ====================
    public void setup(MinecraftServer server) {
        // Clears all previous state first, including `serverRef`, so a second setup starts from
        // nothing and the field is set again on the next line.
        reset();
        serverRef = server;
        GameStateManager gsm = GameStateManager.getInstance();
        net.minecraft.server.level.ServerLevel sl = com.dorvobex.dimension.ArenaWorldManager
                .getArenaOverworld(server);
        // 竞技场主世界不存在时不退回原版主世界建接待室
        if (sl == null) {
            // Setup stops before any batch is generated, so every group stays without a batch and
            // `initiate` later reports the room as not ready.
            DorvoBex.LOGGER.error(
                "[Smuggle] Setup aborted: arena overworld missing (refusing to build the cabin in the vanilla overworld).");
            return;
        }

        // Starts the first 10-minute batch period at the current tick.
        batchStartTick = server.getTickCount();

        // 为每组生成首批次 + 首个该组的专属走私物
        List<String> keys = new ArrayList<>();
        // Only teams with at least one member get a key. `tick` later refreshes just the keys
        // already in `currentBatch`, so a team that was empty here never receives a batch.
        if (gsm.isTeamMode()) {
            for (GameStateManager.Team t : new GameStateManager.Team[]{GameStateManager.Team.RED, GameStateManager.Team.BLUE}) {
                if (!gsm.getTeamMembers(t).isEmpty()) keys.add(t == GameStateManager.Team.BLUE ? "BLUE" : "RED");
            }
        } else {
            // Lobby spectators are skipped, so they get no batch and `sendSync` sends them an
            // empty own list.
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                if (gsm.isLobbySpectator(sp.getUUID())) continue;
                keys.add(sp.getUUID().toString());
            }
        }
        // Each `refreshBatch` call also creates the group's smuggle item. In team mode RED is
        // refreshed before BLUE, so BLUE's draw avoids RED's item.
        for (String k : keys) refreshBatch(k);

        // 接待室 + 同步
        buildCabin(sl);

        // Sent after the batches exist so every online player's HUD receives its own batch,
        // smuggle item and the full countdown.
        broadcastSync(server);
        DorvoBex.LOGGER.info("[Smuggle] Setup: {} groups, cabin at {}", keys.size(), cabinMin == null ? "n/a" : cabinMin.toShortString());
    }

    /** 初始化并发放玩家收纳袋套卡。 */
    public void initPlayerKit(ServerPlayer player) {
        // Uses `put`, so calling this again replaces any existing bags with empty ones and
        // discards their contents.
        valueBags.put(player.getUUID(), new ValueBagContainer());
        bribeBags.put(player.getUUID(), new BribeBagContainer());
        giveBagItem(player, Items.BUNDLE, "§6价值收纳袋");
        giveBagItem(player, redBundleItem(), "§c贿赂收纳袋");
    }

    /** 偷渡模式下补发缺失的收纳袋（背包里已有同名袋则跳过）。 */
    public void grantKitIfMissing(ServerPlayer player) {
        if (!GameStateManager.getInstance().isStowaway()) return;
        // Unlike `initPlayerKit`, `computeIfAbsent` keeps existing bag contents, and a bag item is
        // handed out only when no stack carries that name.
        valueBags.computeIfAbsent(player.getUUID(), k -> new ValueBagContainer());
        bribeBags.computeIfAbsent(player.getUUID(), k -> new BribeBagContainer());
        // The match is a substring test on the plain custom name, so it succeeds even though the
        // given name carries a formatting prefix.
        if (!hasNamedItem(player, "价值收纳袋")) giveBagItem(player, Items.BUNDLE, "§6价值收纳袋");
        if (!hasNamedItem(player, "贿赂收纳袋")) giveBagItem(player, redBundleItem(), "§c贿赂收纳袋");
    }

    /** 贿赂收纳袋使用的红色收纳袋物品（minecraft:red_bundle）。 */
    private static net.minecraft.world.item.Item redBundleItem() {
        // Resolved through the item registry by id on every call rather than cached.
        return net.minecraft.core.registries.BuiltInRegistries.ITEM.getValue(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "red_bundle"));
    }

    /** 是否为原版收纳袋或红色收纳袋。 */
    private static boolean isBundleItem(net.minecraft.world.item.Item it) {
        // Both bag kinds share this test, so the deposit blockers and the spill routine treat a
        // red bundle and a vanilla bundle alike.
        return it == Items.BUNDLE || it == redBundleItem();
    }

    /** 非空且为收纳袋类物品。 */
    public static boolean isBagKeyItem(ItemStack s) {
        return !s.isEmpty() && isBundleItem(s.getItem());
    }

    /** 玩家背包中是否已有含 namePart 自定义名的物品。 */
    private boolean hasNamedItem(ServerPlayer player, String namePart) {
        var inv = player.getInventory();
        // Scans every slot the player inventory reports, including armor and offhand.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty()) continue;
            net.minecraft.network.chat.Component cn = s.get(DataComponents.CUSTOM_NAME);
            // Any item renamed to contain the text counts, not only a real bundle.
            if (cn != null && cn.getString().contains(namePart)) return true;
        }
        return false;
    }

    private void giveBagItem(ServerPlayer player, Item item, String name) {
        ItemStack stack = new ItemStack(item);
        stack.set(DataComponents.CUSTOM_NAME, Component.literal(name));
        // `add` returns false when the stack could not be fully placed, and the remainder is
        // dropped at the player instead of being lost.
        if (!player.getInventory().add(stack)) {
            // 背包满则掉落
            com.dorvobex.McCompat.drop(player, stack, false);
        }
    }

    // ==================== 批次生成 ====================
    private void refreshBatch(String key) {
        // A fresh unseeded `Random` on each call makes batches unreproducible; tests pin them
        // through the `setBatchForTest` hooks instead.
        Random rnd = new Random();
        List<List<Item>> buckets = List.of(POOL_8, POOL_4, POOL_2);
        int[] scoreBuckets = {8, 4, 2};
        Set<Item> used = new HashSet<>();
        Item[] batch = new Item[3];
        int[] scores = new int[3];
        // 每批最多一件出自 8 分池，三件互不相同
        boolean eightUsed = false;
        // Each slot first picks a tier uniformly; for example, if slot 0 draws the 8-point tier, a
        // later draw of tier 0 is redirected to the 4 or 2 tier with equal odds.
        for (int i = 0; i < 3; i++) {
            int bi = rnd.nextInt(buckets.size());
            if (bi == 0 && eightUsed) bi = rnd.nextBoolean() ? 1 : 2; // 降级为 4 或 2 池
            List<Item> pool = buckets.get(bi); int u = scoreBuckets[bi]; // u=池的档次单价
            // This retry always ends, because the 8-point tier gives at most one pick and the
            // 4-point tier at most three, while each pool has at least four items.
            Item pick; do { pick = pool.get(rnd.nextInt(pool.size())); } while (used.contains(pick));
            used.add(pick);
            if (bi == 0) eightUsed = true;
            batch[i] = pick; scores[i] = u;
        }
        // Replacing the batch also replaces the scores and the redemption set together, so the
        // three maps stay aligned by key and by index.
        currentBatch.put(key, batch);
        batchScores.put(key, scores);
        // A fresh set means a player who already cashed this group's smuggle item can be paid 128
        // again in the new batch.
        smuggleRedeemedThisBatch.put(key, new HashSet<>()); // 新批次，清走私兑付记录

        // 专属走私物：团队模式下尽量与对方组不同
        String otherKey = key.equals("RED") ? "BLUE" : key.equals("BLUE") ? "RED" : null;
        // Only the fixed RED and BLUE keys have a counterpart, so in FFA two players may share the
        // same smuggle item.
        Item taken = otherKey == null ? null : smuggleItems.get(otherKey);
        Item smug = SMUGGLE_POOL.get(rnd.nextInt(SMUGGLE_POOL.size()));
        if (taken != null) {
            // Up to 20 redraws, each with a 15 in 16 chance of a different item; the linear scan
            // below then guarantees a distinct item, since the pool holds 16 entries.
            for (int t = 0; t < 20 && smug == taken; t++) smug = SMUGGLE_POOL.get(rnd.nextInt(SMUGGLE_POOL.size()));
            if (smug == taken) { // 兜底：线性扫找个不同的
                for (Item p : SMUGGLE_POOL) if (p != taken) { smug = p; break; }
            }
        }
        // The smuggle item changes with every batch refresh, so smuggle goods collected earlier
        // lose their value once the batch rotates.
        smuggleItems.put(key, smug);
    }

    // ==================== 主循环 ====================
    public void tick(MinecraftServer server) {
        GameStateManager gsm = GameStateManager.getInstance();
        // Outside the stowaway mode's PLAYING phase nothing advances: batches, titles, inspections
        // and cabin repair all pause.
        if (!gsm.isStowaway() || gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return;

        serverRef = server;
        long now = server.getTickCount();

        // 批次刷新
        if (now - batchStartTick >= BATCH_INTERVAL_TICKS) {
            // The clock resets to the current tick, not the previous start plus the interval, so a
            // late tick shifts every later rotation.
            batchStartTick = now;
            // Iterating `currentBatch` keys refreshes only groups that already have a batch; FFA
            // players who joined after setup stay without one.
            for (String k : currentBatch.keySet()) refreshBatch(k);
            broadcastSync(server);
            for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
                sp.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_batch_changed"));
            }
        }

        // 到时发送预定的标题
        if (!scheduledTitles.isEmpty()) {
            // Titles whose time has not come stay in the list; due ones are removed even when the
            // player is offline, so they are dropped rather than retried.
            var it = scheduledTitles.iterator();
            while (it.hasNext()) {
                var st = it.next();
                if (now < st.sendAtTick()) continue;
                it.remove();
                ServerPlayer sp = server.getPlayerList().getPlayer(st.player());
                if (sp == null) continue;
                // The animation timing of 5 ticks fade-in, 18 ticks stay and 5 ticks fade-out must
                // be sent before the text, because the title packet uses the current timing.
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitlesAnimationPacket(5, 18, 5));
                sp.connection.send(new net.minecraft.network.protocol.game.ClientboundSetTitleTextPacket(st.title()));
            }
        }

        // 质检待决：倒计时到 → 双方进接待室；裁定超时 → 自动按接受贿赂结算
        for (Iterator<Map.Entry<UUID, PendingProsecution>> it = pending.entrySet().iterator(); it.hasNext();) {
            Map.Entry<UUID, PendingProsecution> e = it.next();
            PendingProsecution pp = e.getValue();
            // `enterInspectionRoom` adds the initiator to `roomEntered` right away, so a pending
            // record is teleported only once, on the first tick at or after `teleportTick`.
            if (!roomEntered.contains(e.getKey()) && now >= pp.teleportTick()) {
                enterInspectionRoom(server, pp);
            } else if (roomEntered.contains(e.getKey()) && now >= pp.deadlineTick()) {
                // Removal goes through the iterator before settlement, which keeps the map
                // consistent while the loop is still running.
                it.remove();
                roomEntered.remove(e.getKey());
                timeoutAutoAcceptBribe(server, pp);
            }
        }

        // 已入室双方固定在各自站位
        for (Map.Entry<UUID, PendingProsecution> e : pending.entrySet()) {
            // Records still in the countdown phase are skipped, so players can move freely until
            // they are teleported in.
            if (!roomEntered.contains(e.getKey())) continue;
            PendingProsecution pp = e.getValue();
            net.minecraft.server.level.ServerPlayer initiator = server.getPlayerList().getPlayer(e.getKey());
            net.minecraft.server.level.ServerPlayer prosecutor = server.getPlayerList().getPlayer(pp.prosecutor());
            // Runs every tick while both are in the room; `clampToSpot` ignores offline players
            // and a missing spot.
            clampToSpot(initiator, cabinSpotA);
            clampToSpot(prosecutor, cabinSpotB);
        }

        // 每 40 tick 检查并修复接待室方块
        if (now % 40L == 0L) protectSelfHeal(server);
    }

    // ==================== 收纳袋 ====================
    public void openBag(ServerPlayer player, boolean bribe) {
        // 开袋前把原版收纳袋里的物品转入对应袋子
        spillVanillaBundleContents(player);
        // Bags are created lazily, so opening one before `initPlayerKit` still works and creates
        // it on the spot.
        SimpleContainer bag = bribe
                ? bribeBags.computeIfAbsent(player.getUUID(), k -> new BribeBagContainer())
                : valueBags.computeIfAbsent(player.getUUID(), k -> new ValueBagContainer());
        Component title = bribe
                ? Component.translatable("survival-contract.msg.smuggle_bag_bribe_title")
                : Component.translatable("survival-contract.msg.smuggle_bag_value_title");
        // The 9×3 chest view lays the 27 bag slots first, followed by the player inventory, which
        // is the slot layout the deposit blockers rely on.
        player.openMenu(new SimpleMenuProvider(
                (id, inv, p) -> new ChestMenu(MenuType.GENERIC_9x3, id, inv, bag, 3), title));
        // 通知客户端打开的是哪种袋
        net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking.send(player,
                new com.dorvobex.network.NetworkRegistry.BagOpenPayload(bribe));
    }

    /**
     * 把背包中原版收纳袋组件里的物品转入对应的价值袋/贿赂袋。
     * 收纳袋本身、以及要进贿赂袋的走私物不收；不收或放不下的退回背包，背包满则掉落。
     */
    private void spillVanillaBundleContents(ServerPlayer player) {
        var inv = player.getInventory();
        // Every bundle in the inventory is emptied into a bag, not only the one used to open the
        // menu.
        for (int i = 0; i < inv.getContainerSize(); i++) {
            ItemStack s = inv.getItem(i);
            if (s.isEmpty() || !isBundleItem(s.getItem())) continue;
            net.minecraft.world.item.component.BundleContents bc = s.get(DataComponents.BUNDLE_CONTENTS);
            if (bc == null || bc.isEmpty()) continue;
            // A bundle whose name contains the bribe text, or any red bundle, feeds the bribe bag;
            // every other bundle, including an unnamed vanilla one, feeds the value bag.
            boolean bribe = isBribeBagItem(s);
            SimpleContainer tgt = bribe
                ? bribeBags.computeIfAbsent(player.getUUID(), k -> new BribeBagContainer())
                : valueBags.computeIfAbsent(player.getUUID(), k -> new ValueBagContainer());
            McCompat.itemCopies(bc).forEach(st -> {
                if (st.isEmpty()) return;
                ItemStack it = st;
                // Nested bundles are always refused, and smuggle items are refused only on the
                // bribe route, so a smuggle good can still reach the value bag this way.
                boolean reject = isBundleItem(it.getItem()) || (bribe && isSmuggleItem(it.getItem()));
                if (!reject) {
                    // `addItem` returns what did not fit; for example, 70 coal into a bag with
                    // room for 64 leaves 6, and those go back to the inventory.
                    ItemStack leftover = tgt.addItem(it);
                    if (leftover.isEmpty()) return;
                    it = leftover;
                }
                // Refused items and leftovers go back to the inventory first and are dropped only
                // if that fails.
                if (!inv.add(it)) com.dorvobex.McCompat.drop(player, it, false);
            });
            // The bundle is cleared only after all contents have been placed, so nothing stays
            // inside to be counted twice later.
            s.set(DataComponents.BUNDLE_CONTENTS, net.minecraft.world.item.component.BundleContents.EMPTY);
        }
    }

    /** 是否为贿赂袋：自定义名含"贿赂"，或是红色收纳袋。 */
    private static boolean isBribeBagItem(ItemStack s) {
        net.minecraft.network.chat.Component cn = s.get(DataComponents.CUSTOM_NAME);
        // The name check comes first, so a vanilla bundle renamed with the bribe text also counts
        // as a bribe bag.
        if (cn != null && cn.getString().contains("贿赂")) return true;
        return s.getItem() == redBundleItem();
    }

    /** 贿赂袋内非走私物的总值。 */
    public int bribeBagTotal(UUID playerId) {
        // A player without a bribe bag yields 0 through the null check in `bribeBagValue`.
        return bribeBagValue(bribeBags.get(playerId));
    }

    /** 按公开单价计算袋内总值，走私物不计。 */
    private int bribeBagValue(SimpleContainer bag) {
        if (bag == null) return 0;
        // Example: 3 diamonds and 5 coal give 3×8 + 5×2 = 34; items outside the public table add
        // 0.
        int sum = 0;
        for (int i = 0; i < bag.getContainerSize(); i++) {
            ItemStack s = bag.getItem(i);
            if (s.isEmpty() || isSmuggleItem(s.getItem())) continue;
            // Uses the public price, not the group batch score, so a bribe's worth is the same for
            // every group.
            sum += publicValueOf(s.getItem()) * s.getCount();
        }
        return sum;
    }

    /**
     * 若玩家开着贿赂袋界面，取走光标上的物品并关闭界面，返回其价值（走私物计 0）。
     */
    private int takeBribeBagCursor(ServerPlayer player) {
        try {
            // Any other open menu yields 0 and leaves the cursor untouched.
            if (!(player.containerMenu instanceof net.minecraft.world.inventory.ChestMenu cm)) return 0;
            // Slot 0's container identifies the bribe bag on the server, where the container is
            // the real `BribeBagContainer`.
            if (!(cm.getSlot(0).container instanceof BribeBagContainer)) return 0;
            ItemStack c = cm.getCarried();
            // Example: 2 gold ingots on the cursor are worth 2×4 = 8; a smuggle item on the cursor
            // is worth 0.
            int v = (!c.isEmpty() && !isSmuggleItem(c.getItem())) ? publicValueOf(c.getItem()) * c.getCount() : 0;
            // The cursor stack is removed in every case, even when its value is 0, so it can
            // neither be dropped nor returned when the menu closes.
            cm.setCarried(ItemStack.EMPTY);
            player.closeContainer();
            return v;
        } catch (Exception e) { return 0; }
    }

    /**
     * 贿赂袋界面中，是否应拦截把走私物放进贿赂袋的操作（返回 true 表示拦截）。
     */
    public static boolean blockBribeDeposit(net.minecraft.world.inventory.AbstractContainerMenu menu,
            net.minecraft.world.entity.player.Player player, int slotIndex, int button,
            net.minecraft.world.inventory.ContainerInput input) {
        // Only 3-row chest menus can be bag views; anything else passes through unblocked.
        if (!(menu instanceof net.minecraft.world.inventory.ChestMenu cm)) return false;
        if (cm.getRowCount() != 3) return false;
        net.minecraft.world.inventory.Slot chestSlot0 = null;
        try { chestSlot0 = cm.getSlot(0); } catch (Exception e) { return false; }
        if (chestSlot0 == null) return false;
        // The client-side menu reference covers a view whose slot 0 container is not the marker
        // subclass.
        if (!(chestSlot0.container instanceof BribeBagContainer) && menu != clientBribeBagMenu) return false;
        if (player == null) return false;
        // 拖拽分发：光标是走私物即拦截
        if (input == net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT) {
            ItemStack carried = menu.getCarried();
            return !carried.isEmpty() && isSmuggleItem(carried.getItem());
        }
        // Negative indices are clicks outside any slot and are allowed.
        if (slotIndex < 0) return false;
        // Indices 0 to 26 are bag slots in the 9×3 view; a plain click there deposits the cursor
        // stack, and a swap brings in a hotbar or offhand item.
        if (slotIndex < 27) {
            if (input == net.minecraft.world.inventory.ContainerInput.PICKUP) {
                ItemStack cur = menu.getCarried();
                return !cur.isEmpty() && isSmuggleItem(cur.getItem());
            }
            if (input == net.minecraft.world.inventory.ContainerInput.SWAP) {
                // 数字键/副手交换：换入的是走私物即拦截
                if (!Inventory.isHotbarSlot(button) && button != 40) return false;
                // Button 40 is the offhand index in the player inventory, and hotbar buttons 0 to
                // 8 map to the same inventory indices.
                ItemStack bar = player.getInventory().getItem(button);
                return !bar.isEmpty() && isSmuggleItem(bar.getItem());
            }
            return false;
        }
        // Shift-clicks from the player-inventory slots (27 and up) move the stack into the bag, so
        // the clicked stack decides whether to block.
        if (input == net.minecraft.world.inventory.ContainerInput.QUICK_MOVE) {
            try {
                ItemStack s = cm.getSlot(slotIndex).getItem();
                return !s.isEmpty() && isSmuggleItem(s.getItem());
            } catch (Exception e) { return false; }
        }
        return false;
    }

    /**
     * 收纳袋界面中，是否应拦截把收纳袋本身放进袋内的操作（返回 true 表示拦截）。
     */
    public static boolean blockBagKeyDeposit(net.minecraft.world.inventory.AbstractContainerMenu menu,
            net.minecraft.world.entity.player.Player player, int slotIndex, int button,
            net.minecraft.world.inventory.ContainerInput input) {
        if (!(menu instanceof net.minecraft.world.inventory.ChestMenu cm)) return false;
        if (cm.getRowCount() != 3) return false;
        net.minecraft.world.inventory.Slot chestSlot0 = null;
        try { chestSlot0 = cm.getSlot(0); } catch (Exception e) { return false; }
        if (chestSlot0 == null) return false;
        // Accepts either bag kind, checked through the marker containers or the stored client
        // menus, because a bundle may go into neither.
        if (!(chestSlot0.container instanceof BribeBagContainer)
                && !(chestSlot0.container instanceof ValueBagContainer)
                && menu != clientBribeBagMenu && menu != clientValueBagMenu) return false;
        if (player == null) return false;
        if (input == net.minecraft.world.inventory.ContainerInput.QUICK_CRAFT) {
            ItemStack carried = menu.getCarried();
            return !carried.isEmpty() && isBundleItem(carried.getItem());
        }
        if (slotIndex < 0) return false;
        // The same slot rules as `blockBribeDeposit`, but any bundle item is blocked instead of
        // smuggle items.
        if (slotIndex < 27) {
            if (input == net.minecraft.world.inventory.ContainerInput.PICKUP) {
                ItemStack cur = menu.getCarried();
                return !cur.isEmpty() && isBundleItem(cur.getItem());
            }
            if (input == net.minecraft.world.inventory.ContainerInput.SWAP) {
                if (!Inventory.isHotbarSlot(button) && button != 40) return false;
                ItemStack bar = player.getInventory().getItem(button);
                return !bar.isEmpty() && isBundleItem(bar.getItem());
            }
            return false;
        }
        if (input == net.minecraft.world.inventory.ContainerInput.QUICK_MOVE) {
            try {
                ItemStack s = cm.getSlot(slotIndex).getItem();
                return !s.isEmpty() && isBundleItem(s.getItem());
            } catch (Exception e) { return false; }
        }
        return false;
    }

    // ==================== 价值计算 ====================
    private int itemValueForGroup(String groupKey, Item item) {
        // A smuggle-pool item is worth 128 per item only for the group whose current smuggle item
        // it is, and 0 for everyone else.
        if (isSmuggleItem(item)) return item == smuggleItems.get(groupKey) ? SMUGGLE_VALUE : 0;
        Item[] b = currentBatch.get(groupKey);
        int[] s = batchScores.get(groupKey);
        if (b == null || s == null) return 0;
        // A linear lookup over the three batch slots returns the score of the first matching slot.
        for (int i = 0; i < 3; i++) if (b[i] == item) return s[i];
        return 0;
    }

    /** 价值袋按本组当前批次计算的总值。 */
    public int goodsTotal(ServerPlayer sp) {
        // The group comes from the player's current team or UUID, so the same bag is valued
        // against whichever batch is live at the moment of the call.
        return bagTotal(valueBags.get(sp.getUUID()), groupKeyOf(sp));
    }

    private int bagTotal(SimpleContainer bag, String groupKey) {
        if (bag == null) return 0;
        int tot = 0;
        for (int i = 0; i < bag.getContainerSize(); i++) {
            ItemStack s = bag.getItem(i);
            if (s.isEmpty()) continue;
            // Each stack counts fully here, including 128 per smuggle item. `settleInspect` calls
            // this only when the current smuggle item is absent, and then every smuggle item
            // counts 0.
            tot += itemValueForGroup(groupKey, s.getItem()) * s.getCount();
        }
        return tot;
    }

    /** 玩家价值袋里是否有本组当前的走私物。 */
    public boolean hasSmuggleGood(ServerPlayer sp) {
        // Only the group's current smuggle item counts; other smuggle-pool items in the bag do
        // not.
        Item cur = smuggleItems.get(groupKeyOf(sp));
        if (cur == null) return false;
        SimpleContainer vb = valueBags.get(sp.getUUID());
        // Only the value bag is searched; the same item in the bribe bag or in the inventory is
        // not seen.
        if (vb != null) for (int i=0;i<vb.getContainerSize();i++) {
            if (!vb.getItem(i).isEmpty() && vb.getItem(i).getItem() == cur) return true;
        }
        return false;
    }

    // ==================== 测试钩子 ====================
    public Item[] batchFor(String key) { return currentBatch.get(key); }
    public void setBatchForTest(String key, Item[] items) {
        currentBatch.put(key, items);
        int[] sc = new int[3];
        // Items with a public price keep it, and all others score 1; for example, DIAMOND gives 8
        // and DIRT gives 1. The `items` array needs at least three entries.
        for (int i=0;i<3;i++) sc[i] = publicValueOf(items[i]) > 0 ? publicValueOf(items[i]) : 1;
        batchScores.put(key, sc);
        smuggleRedeemedThisBatch.put(key, new HashSet<>());
    }
    public void setBatchScoresForTest(String key, int[] scores) { batchScores.put(key, scores); }
    public Item smuggleItemFor(String key) { return smuggleItems.get(key); }
    public void setSmuggleItemForTest(String key, Item it) { smuggleItems.put(key, it); }
    public void refreshBatchForTest(String key) { refreshBatch(key); }
    /** 某组当前专属走私物。 */
    public Item smuggleItemForTest(String key) { return smuggleItems.get(key); }
    /** 测试钩子：兑付该玩家的价值袋。 */
    public int redeemValueBagForTest(ServerPlayer sp) { return redeemValueBag(sp); }
    /** 测试钩子：清空发起冷却。 */
    public void clearProsecuteCooldownForTest() { lastInitiateTick.clear(); }
    /** 测试钩子：清空发起冷却与上次选定的质检者。 */
    public void clearProsecuteLimitsForTest() { lastInitiateTick.clear(); lastProsecutorChosen.clear(); }
    public net.minecraft.world.SimpleContainer valueBagFor(UUID u) { return valueBags.computeIfAbsent(u, k -> new ValueBagContainer()); }
    public net.minecraft.world.SimpleContainer bribeBagFor(UUID u) { return bribeBags.computeIfAbsent(u, k -> new BribeBagContainer()); }
    public boolean hasCabin() { return cabinSpotA != null && cabinSpotB != null; }
    public BlockPos cabinMinForTest() { return cabinMin; }
    public BlockPos cabinMaxForTest() { return cabinMax; }
    public BlockPos cabinSpotAForTest() { return cabinSpotA; }
    public BlockPos cabinSpotBForTest() { return cabinSpotB; }

    // ==================== 质检（发起/决策） ====================
    /** 清理某 initiator 的待决记录。 */
    public void dropPending(UUID u) { pending.remove(u); roomEntered.remove(u); }

    /**
     * 发起质检并选定质检者。成功返回 true：3 秒后双方入室，质检者需在 2 分钟内裁定。
     * 冷却中、连续选同一质检者、接待室已占用或未建好时失败。
     */
    public boolean initiate(ServerPlayer initiator, ServerPlayer prosecutor) {
        GameStateManager.getInstance();
        net.minecraft.server.MinecraftServer server = initiator.level().getServer();
        long now = server.getTickCount();
        // 发起冷却
        Long last = lastInitiateTick.get(initiator.getUUID());
        // The cooldown is recorded only on a successful initiation, so failed attempts do not
        // restart it.
        if (last != null && now - last < PROSECUTE_COOLDOWN_TICKS) {
            // Rounds up to whole seconds: with `last` 1000 and `now` 2000, 1400 ticks remain, and
            // (1400 + 19) / 20 gives 70.
            long remainSec = (PROSECUTE_COOLDOWN_TICKS - (now - last) + 19) / 20;
            initiator.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_cooldown", remainSec));
            return false;
        }
        // 不能连续选同一个质检者
        java.util.UUID lastP = lastProsecutorChosen.get(initiator.getUUID());
        // Compares only with the previous choice, so alternating between two prosecutors is
        // allowed.
        if (lastP != null && lastP.equals(prosecutor.getUUID())) {
            initiator.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_same_prosecutor"));
            return false;
        }
        // There is a single cabin, so at most one inspection is pending server-wide at any time.
        if (!pending.isEmpty()) {
            initiator.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_room_busy"));
            return false;
        }
        // Both spots come from `buildCabin`, which runs only when `setup` finds the arena
        // overworld.
        if (cabinSpotA == null || cabinSpotB == null) {
            initiator.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_room_not_ready"));
            return false;
        }
        // Example: `now` 1000 gives teleport at 1060 and a deadline of 1060 + 2400 = 3460.
        long teleportTick = now + PROSECUTE_COUNTDOWN_TICKS;
        pending.put(initiator.getUUID(), new PendingProsecution(
            initiator.getUUID(), prosecutor.getUUID(),
            initiator.blockPosition(), prosecutor.blockPosition(),
            teleportTick, teleportTick + PROSECUTE_WINDOW_TICKS));
        // Dimensions are stored per player so `teleportBack` can return each one to the level they
        // stood in when the inspection began.
        fromLevels.put(initiator.getUUID(), initiator.level());
        fromLevels.put(prosecutor.getUUID(), prosecutor.level());
        lastInitiateTick.put(initiator.getUUID(), now);
        lastProsecutorChosen.put(initiator.getUUID(), prosecutor.getUUID());
        // 3-2-1 倒计时标题
        scheduledTitles.add(new ScheduledTitle(initiator.getUUID(), Component.literal("§b§l3"), now + 1));
        // The titles at +1, +20 and +40 ticks count down to the teleport at +60, one title per
        // second.
        scheduledTitles.add(new ScheduledTitle(prosecutor.getUUID(), Component.literal("§b§l3"), now + 1));
        scheduledTitles.add(new ScheduledTitle(initiator.getUUID(), Component.literal("§b§l2"), now + 20));
        scheduledTitles.add(new ScheduledTitle(prosecutor.getUUID(), Component.literal("§b§l2"), now + 20));
        scheduledTitles.add(new ScheduledTitle(initiator.getUUID(), Component.literal("§b§l1"), now + 40));
        scheduledTitles.add(new ScheduledTitle(prosecutor.getUUID(), Component.literal("§b§l1"), now + 40));
        // Both players are told the other's name at initiation, before the countdown runs.
        initiator.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_initiated", prosecutor.getName().getString()));
        prosecutor.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_selected_prosecutor", initiator.getName().getString()));
        return true;
    }

    /**
     * Queued entries are processed by `tick`; `reset` empties the queue.
     */
    private record ScheduledTitle(UUID player, Component title, long sendAtTick) {}
    private final java.util.List<ScheduledTitle> scheduledTitles = new java.util.ArrayList<>();

    /** 某 initiator 是否有待决质检。 */
    public boolean isAwaitingDecision(UUID initiator) { return pending.containsKey(initiator); }

    /** 某玩家是否为一条待决质检的质检者。 */
    public boolean isProsecutorOfPending(UUID prosecutor) {
        // Linear scan over the pending records; with the single-cabin rule there is at most one.
        for (PendingProsecution pp : pending.values()) if (pp.prosecutor().equals(prosecutor)) return true;
        return false;
    }

    /** 某质检者正在审理的待决记录，无则 null。 */
    public PendingProsecution prosecutorPending(UUID prosecutor) {
        for (PendingProsecution pp : pending.values()) if (pp.prosecutor().equals(prosecutor)) return pp;
        return null;
    }

    /** 某 initiator 的待决是否已进接待室（倒计时已到，等裁定/超时）。 */
    public boolean isRoomEntered(UUID initiator) { return roomEntered.contains(initiator); }

    /** 取 initiator 的待决记录（无则 null）。 */
    public PendingProsecution awaitingRecord(UUID initiator) { return pending.get(initiator); }

    /** 倒计时到时调用：把走私者传送至 cabinSpotA，质检者传送至 cabinSpotB，并把贿赂袋总值告诉质检者。 */
    public void enterInspectionRoom(net.minecraft.server.MinecraftServer server, PendingProsecution pp) {
        // Marked first, so the `tick` loop moves this record into the deadline phase even if
        // either player is offline.
        roomEntered.add(pp.initiator());
        ServerPlayer initiator = server.getPlayerList().getPlayer(pp.initiator());
        ServerPlayer prosecutor = server.getPlayerList().getPlayer(pp.prosecutor());
        // `teleport` ignores a null player, so an offline participant is skipped without error.
        teleport(initiator, cabinSpotA);
        teleport(prosecutor, cabinSpotB);
        // 入室时把双方原版收纳袋里的物品转入对应袋子
        if (initiator != null) spillVanillaBundleContents(initiator);
        if (prosecutor != null) spillVanillaBundleContents(prosecutor);
        // The bribe value is reported only when both are online, after the spill, so items just
        // moved out of bundles are included.
        if (prosecutor != null && initiator != null) {
            int v = bribeBagTotal(pp.initiator());
            prosecutor.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_bribe_value_report", initiator.getName().getString(), v));
            initiator.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_entered_room"));
        }
    }

    /** 裁定超时：双方在线且对局仍在进行时按接受贿赂结算，否则只把双方送回原位。 */
    public void timeoutAutoAcceptBribe(net.minecraft.server.MinecraftServer server, PendingProsecution pp) {
        ServerPlayer prosecutor = server.getPlayerList().getPlayer(pp.prosecutor());
        ServerPlayer initiator  = server.getPlayerList().getPlayer(pp.initiator());
        GameStateManager gsm = GameStateManager.getInstance();
        // If either player is gone or the game has left the stowaway PLAYING phase, nobody is
        // scored and only the online players are sent back.
        if (prosecutor == null || initiator == null
            || gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING || !gsm.isStowaway()) {
            teleportBack(server, pp.initiator(), pp.fromInitiator());
            teleportBack(server, pp.prosecutor(), pp.fromProsecutor());
            return;
        }
        net.minecraft.network.chat.Component timeoutMsg =
            net.minecraft.network.chat.Component.translatable("survival-contract.msg.smuggle_timeout");
        initiator.sendSystemMessage(timeoutMsg);
        prosecutor.sendSystemMessage(timeoutMsg);
        // A timeout therefore pays the bribe to the prosecutor exactly as an explicit acceptance
        // would.
        String verdictKey = settleAcceptBribe(server, pp); // 超时按接受贿赂结算
        finishInspection(server, pp, verdictKey);
    }

    /**
     * 接受贿赂：贿赂袋总值（含光标上的物品）归质检者并清空贿赂袋；走私者的价值袋照常兑付。
     */
    private String settleAcceptBribe(net.minecraft.server.MinecraftServer server, PendingProsecution pp) {
        GameStateManager gsm = GameStateManager.getInstance();
        ServerPlayer prosecutor = server.getPlayerList().getPlayer(pp.prosecutor());
        ServerPlayer initiator  = server.getPlayerList().getPlayer(pp.initiator());
        // 先整理收纳袋、取回光标上的物品，再计算并清空贿赂袋（转给质检者）
        int cursorTake = 0;
        // Spilling and taking the cursor come first, so items the initiator is still holding are
        // counted before the bag is cleared.
        if (initiator != null) {
            spillVanillaBundleContents(initiator);
            // Closes the initiator's open bribe-bag menu as a side effect.
            cursorTake = takeBribeBagCursor(initiator);
        }
        SimpleContainer bribeBag = bribeBags.get(pp.initiator());
        // Example: a bag worth 34 plus 2 gold ingots on the cursor transfers 34 + 8 = 42.
        int bribe = bribeBagValue(bribeBag) + cursorTake;
        if (bribeBag != null) bribeBag.clearContent();
        // Credited even when the total is 0; smuggle items left in the bribe bag are cleared
        // without paying anyone.
        gsm.addScore(pp.prosecutor(), bribe);
        // 兑付走私者的价值袋
        int bagGain = initiator == null ? 0 : redeemValueBag(initiator);
        // With the initiator offline, a translated placeholder replaces the name.
        if (prosecutor != null) prosecutor.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_bribe_taken", initiator == null ? Component.translatable("survival-contract.msg.smuggle_other") : initiator.getName().getString(), bribe));
        if (initiator != null) initiator.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_your_bribe_taken", bribe, bagGain > 0 ? Component.translatable("survival-contract.msg.smuggle_bag_cleared", bagGain) : Component.translatable("survival-contract.msg.smuggle_bag_empty")));
        return "survival-contract.msg.smuggle_verdict_bribe";
    }

    /**
     * 全服播报裁定结果，并把双方送回原位。
     */
    private void finishInspection(net.minecraft.server.MinecraftServer server, PendingProsecution pp, String verdictKey) {
        ServerPlayer prosecutor = server.getPlayerList().getPlayer(pp.prosecutor());
        ServerPlayer initiator  = server.getPlayerList().getPlayer(pp.initiator());
        for (ServerPlayer sp : server.getPlayerList().getPlayers()) {
            sp.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_inspection_end",
                prosecutor == null ? "?" : prosecutor.getName().getString(),
                initiator == null  ? "?" : initiator.getName().getString(),
                Component.translatable(verdictKey)));
        }
        teleportBack(server, pp.initiator(), pp.fromInitiator());
        teleportBack(server, pp.prosecutor(), pp.fromProsecutor());
    }

    /** 质检者裁定：ACTION_ACCEPT_BRIBE 接受贿赂，其他按搜查处理。
     *  任一方不在线或对局已不在进行中时只把双方送回原位。 */
    public void decide(net.minecraft.server.MinecraftServer server, UUID prosecutor, UUID initiator, int action) {
        // The prosecutor must match the record, so only the chosen prosecutor can settle it; a
        // mismatch or unknown initiator changes nothing.
        PendingProsecution pp = pending.get(initiator);
        if (pp == null || !pp.prosecutor().equals(prosecutor)) return;
        GameStateManager gsm = GameStateManager.getInstance();
        ServerPlayer pros = server.getPlayerList().getPlayer(prosecutor);
        ServerPlayer init = server.getPlayerList().getPlayer(initiator);
        // Removed before any settlement, so a second decision or a later timeout for the same
        // record finds nothing.
        pending.remove(initiator);
        roomEntered.remove(initiator);
        // This check also blocks decisions taken after the phase ended; players are returned
        // without any score change.
        if (pros == null || init == null || gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING || !gsm.isStowaway()) {
            teleportBack(server, initiator, pp.fromInitiator());
            teleportBack(server, prosecutor, pp.fromProsecutor());
            return;
        }
        // Any action other than 0 is treated as an inspection.
        String verdictKey = action == ACTION_ACCEPT_BRIBE ? settleAcceptBribe(server, pp) : settleInspect(server, pp);
        finishInspection(server, pp, verdictKey);
    }

    /**
     * 搜查：价值袋里没有本组走私物时，质检者赔付价值袋总值的 1/4 给走私者，价值袋照常兑付；
     * 有走私物时价值袋被没收，其价值归质检者。
     */
    private String settleInspect(net.minecraft.server.MinecraftServer server, PendingProsecution pp) {
        GameStateManager gsm = GameStateManager.getInstance();
        ServerPlayer pros = server.getPlayerList().getPlayer(pp.prosecutor());
        ServerPlayer init = server.getPlayerList().getPlayer(pp.initiator());
        // 先把原版收纳袋里的物品转入对应袋子
        if (init != null) spillVanillaBundleContents(init);
        // Spilled first, so a smuggle item carried inside a bundle is found by the search.
        if (!hasSmuggleGood(init)) {
            int goods = goodsTotal(init);
            // Integer division: a bag worth 30 yields 7, and a bag worth under 4 yields 0.
            int comp = goods / 4;
            // Only a positive amount is deducted; adding a zero amount to the initiator has no
            // effect.
            if (comp > 0) gsm.deductScore(pp.prosecutor(), comp);
            gsm.addScore(pp.initiator(), comp);
            int bagGain = redeemValueBag(init);
            pros.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_inspect_none_pros", comp));
            init.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_inspect_none_init", comp, goods, bagGain > 0 ? Component.translatable("survival-contract.msg.smuggle_bag_cleared", bagGain) : Component.translatable("survival-contract.msg.smuggle_bag_empty")));
            return "survival-contract.msg.smuggle_verdict_none";
        }
        // Confiscation clears the bag, and its batch and smuggle value go to the prosecutor, not
        // the owner.
        int confiscated = confiscateValueBagOnly(init);
        gsm.addScore(pp.prosecutor(), confiscated);
        pros.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_inspect_found_pros", init.getName().getString(), confiscated));
        init.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_inspect_found_init", confiscated));
        return "survival-contract.msg.smuggle_verdict_found";
    }

    /** 没收价值袋：返回其价值（不给本人加分）并清空。无袋返回 0。 */
    private int confiscateValueBagOnly(ServerPlayer target) {
        SimpleContainer vb = valueBags.get(target.getUUID());
        if (vb == null) return 0;
        // Goes through `processBagAndClear`, so confiscating also marks the owner's smuggle item
        // as cashed for this batch.
        return processBagAndClear(vb, groupKeyOf(target), target.getUUID());
    }

    /** 兑付价值袋：价值加给本人并清空。 */
    private int redeemValueBag(ServerPlayer target) {
        SimpleContainer vb = valueBags.get(target.getUUID());
        if (vb == null) return 0;
        // Scores use the group's batch live at redemption time, not the one from when items were
        // stashed.
        int gain = processBagAndClear(vb, groupKeyOf(target), target.getUUID());
        if (gain > 0) GameStateManager.getInstance().addScore(target.getUUID(), gain);
        return gain;
    }

    /** 计算袋内价值并清空（不加分，由调用方决定归属）。本组走私物每人每批次只计一次 128 分，与数量无关。 */
    private int processBagAndClear(SimpleContainer bag, String groupKey, UUID playerId) {
        int tot = 0;
        Item cur = smuggleItems.get(groupKey);
        // Created on demand so a group missing from the map still gets a set.
        Set<UUID> redeemed = smuggleRedeemedThisBatch.computeIfAbsent(groupKey, k -> new HashSet<>());
        boolean smugUsedThisPlayer = redeemed.contains(playerId);
        for (int i = 0; i < bag.getContainerSize(); i++) {
            ItemStack s = bag.getItem(i);
            if (s.isEmpty()) continue;
            Item it = s.getItem();
            if (isSmuggleItem(it)) {
                // The smuggle item pays 128 once per player per batch, whatever its count: 5 dirt
                // as the current item plus 2 diamonds scored 8 gives 128 + 16 = 144.
                if (it == cur && !smugUsedThisPlayer) tot += SMUGGLE_VALUE;
                // 袋中出现任何走私物都记为本批次已兑付
                redeemed.add(playerId);
                // Every later smuggle stack in this bag is skipped, and so is any in later
                // redemptions this batch.
                smugUsedThisPlayer = true;
                continue;
            }
            int v = itemValueForGroup(groupKey, it);
            // Items outside the batch, and smuggle items, add nothing and are still removed by the
            // clear.
            if (v > 0) tot += v * s.getCount();
        }
        // Clearing happens whatever the total, so unscored items are destroyed rather than
        // returned.
        bag.clearContent();
        return tot;
    }

    /** 玩家是否为某条待决质检的走私者或质检者。 */
    public boolean isInInspection(UUID playerId) {
        for (Map.Entry<UUID, PendingProsecution> e : pending.entrySet()) {
            if (e.getKey().equals(playerId) || e.getValue().prosecutor().equals(playerId)) return true;
        }
        return false;
    }

    // ==================== 接待室 ====================
    /** 在出生点 +40 X / +40 Z / +100 Y（最高 250）处建接待室。 */
    private void buildCabin(ServerLevel level) {
        // The cabin is placed relative to the playing spawn, so every setup places it at the same
        // offset from spawn.
        BlockPos base = GameStateManager.getInstance().getPlayingSpawn();
        int bx = base.getX() + 40, bz = base.getZ() + 40;
        // Example: spawn at Y 64 puts the floor line at 164, and a spawn at Y 200 is capped at
        // 250.
        int fy = Math.min(250, base.getY() + 100); // 室内地面高度
        BlockState quartz = Blocks.QUARTZ_BLOCK.defaultBlockState();
        BlockState birch  = Blocks.BIRCH_PLANKS.defaultBlockState();
        BlockState glow   = Blocks.OCHRE_FROGLIGHT.defaultBlockState();
        BlockState carpetR = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "red_carpet")).defaultBlockState();
        BlockState carpetB = net.minecraft.core.registries.BuiltInRegistries.BLOCK.getValue(
                net.minecraft.resources.Identifier.fromNamespaceAndPath("minecraft", "blue_carpet")).defaultBlockState();
        BlockState azalea = Blocks.POTTED_AZALEA.defaultBlockState();
        BlockState air     = Blocks.AIR.defaultBlockState();

        // 外壳 7×5×9：y-1 与 y+3 为桦木板，其余高度四周石英墙，内部清空
        for (int dx = -1; dx <= 5; dx++)
        for (int dy = -1; dy <= 3; dy++)
        for (int dz = -1; dz <= 7; dz++) {
            BlockState s;
            if (dy == -1 || dy == 3) s = birch;             // 地板与天花板
            else if (dx == -1||dx == 5||dz == -1||dz == 7) s = quartz; // 四周墙
            else s = air;                                   // 内部
            // The shell spans dx −1..5, dy −1..3 and dz −1..7, leaving a 5×3×7 air interior above
            // a birch floor and below a birch ceiling.
            BlockPos p = new BlockPos(bx + dx, fy + dy, bz + dz);
            level.setBlock(p, s, 3);
            // Snapshots use immutable positions so map keys cannot change, and later placements at
            // the same position overwrite the shell's entry.
            protectedBlocks.put(p.immutable(), s);
        }

        // 天花板中央一盏蛙明灯
        BlockPos gp = new BlockPos(bx + 2, fy + 3, bz + 3);
        // Replaces a birch ceiling block, and the snapshot entry is overwritten so self-repair
        // keeps the light.
        level.setBlock(gp, glow, 3); protectedBlocks.put(gp.immutable(), glow);

        // 红蓝地毯，分别在两侧站位上
        BlockPos rc = new BlockPos(bx, fy, bz + 3);
        BlockPos bc = new BlockPos(bx + 4, fy, bz + 3);
        level.setBlock(rc, carpetR, 3); level.setBlock(bc, carpetB, 3);
        protectedBlocks.put(rc.immutable(), carpetR); protectedBlocks.put(bc.immutable(), carpetB);

        // 两盆杜鹃花，在两端墙边居中
        BlockPos ap = new BlockPos(bx + 2, fy, bz);
        BlockPos bp = new BlockPos(bx + 2, fy, bz + 6);
        level.setBlock(ap, azalea, 3); level.setBlock(bp, azalea, 3);
        protectedBlocks.put(ap.immutable(), azalea); protectedBlocks.put(bp.immutable(), azalea);

        // 不可破坏范围（整个外壳）
        cabinMin = new BlockPos(bx - 1, fy - 1, bz - 1);
        cabinMax = new BlockPos(bx + 5, fy + 3, bz + 7);

        // The two spots sit four blocks apart across the room at interior X 0 and 4, facing each
        // other over the carpets.
        cabinSpotA = new BlockPos(bx, fy, bz + 3);  // initiator：红毯
        cabinSpotB = new BlockPos(bx + 4, fy, bz + 3); // prosecutor：蓝毯
    }

    /** 接待室自愈：方块状态与快照不一致就写回。 */
    private void protectSelfHeal(net.minecraft.server.MinecraftServer server) {
        // Nothing is checked before a cabin has been built, and `reset` empties the snapshot.
        if (protectedBlocks.isEmpty()) return;
        net.minecraft.server.level.ServerLevel level = com.dorvobex.dimension.ArenaWorldManager.getArenaOverworld(server);
        if (level == null) return;
        // Any changed position is written back with update flag 3, which notifies neighbours and
        // clients.
        protectedBlocks.forEach((p, orig) -> { if (!level.getBlockState(p).equals(orig)) { level.setBlock(p, orig, 3); } });
    }

    /** pos 是否在接待室外壳范围内。 */
    private boolean isProtectedPos(BlockPos pos) {
        if (cabinMin == null || cabinMax == null) return false;
        // Inclusive bounds, so the whole 7×5×9 shell, walls and floor included, counts as
        // protected.
        return pos.getX() >= cabinMin.getX() && pos.getX() <= cabinMax.getX()
            && pos.getY() >= cabinMin.getY() && pos.getY() <= cabinMax.getY()
            && pos.getZ() >= cabinMin.getZ() && pos.getZ() <= cabinMax.getZ();
    }

    /**
     * 注册方块破坏拦截：接待室范围内的方块不可破坏。
     */
    public void registerEvents() {
        // Returning false from BEFORE cancels the break for any player, before it happens.
        net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (isProtectedPos(pos)) {
                if (player instanceof net.minecraft.server.level.ServerPlayer sp) {
                    sp.sendSystemMessage(Component.translatable("survival-contract.msg.smuggle_indestructible"));
                }
                return false; // false = 取消破坏
            }
            return true;
        });
    }

    // ==================== 移动辅助 ====================
    private void teleport(ServerPlayer sp, BlockPos pos) {
        // Teleports go to the arena overworld, where the room was built, whatever the player's
        // current dimension.
        if (sp == null) return;
        // Always targets the arena overworld, so a player in another dimension is pulled across
        // dimensions into the cabin.
        ServerLevel sl = com.dorvobex.dimension.ArenaWorldManager.getArenaOverworld(sp.level().getServer());
        if (sl == null) return;
        // 中心对齐（格心 x/z，底面 y）
        sp.teleportTo(sl, pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5,
                Set.<net.minecraft.world.entity.Relative>of(),
                sp.getYRot(), sp.getXRot(), false);
    }

    /** 偏离站位（水平超过 0.25 格或垂直超过 0.25 格）时传回站位。 */
    private void clampToSpot(ServerPlayer p, BlockPos spot) {
        // The margins are 0.25 blocks: the horizontal test compares squared distance with 0.0625
        // (0.25²), and the vertical test measures from the spot's floor.
        if (p == null || spot == null) return;
        double dx = p.getX() - (spot.getX() + 0.5);
        double dy = p.getY() - spot.getY();
        double dz = p.getZ() - (spot.getZ() + 0.5);
        // Example: standing 0.3 blocks east of the spot's centre gives 0.09 > 0.0625 and triggers
        // a teleport back.
        if (dx * dx + dz * dz > 0.0625 || Math.abs(dy) > 0.25) teleport(p, spot);
    }

    private void teleportBack(net.minecraft.server.MinecraftServer server, UUID playerId, BlockPos from) {
        ServerPlayer p = server.getPlayerList().getPlayer(playerId);
        if (p == null || from == null) return;
        // Falls back to the player's current level when no origin dimension was recorded.
        if (((Object) fromLevels.getOrDefault(playerId, p.level())) instanceof net.minecraft.server.level.ServerLevel sl) {
            p.teleportTo(sl, from.getX() + 0.5, from.getY(), from.getZ() + 0.5,
                    java.util.Set.<net.minecraft.world.entity.Relative>of(), p.getYRot(), p.getXRot(), false);
        }
    }

    // ==================== 网络同步 ====================
    public void broadcastSync(MinecraftServer server) {
        for (ServerPlayer p : server.getPlayerList().getPlayers()) sendSync(p);
    }

    public void sendSync(ServerPlayer p) {
        GameStateManager gsm = GameStateManager.getInstance();
        List<NetworkRegistry.SmuggleSyncPayload.SmuggleEntry> own = new ArrayList<>();
        List<NetworkRegistry.SmuggleSyncPayload.SmuggleEntry> enemy = new ArrayList<>();
        int remain = 0;
        // Outside stowaway mode, or before a server is known, players get empty lists and zero
        // seconds, which the client can take to mean no batch.
        if (gsm.isStowaway() && serverRef != null) {
            String myKey = groupKeyOf(p);
            Item[] my = currentBatch.get(myKey);
            int[] sc = batchScores.get(myKey);
            if (my != null && sc != null) {
                // Own entries are the three batch items with their scores, followed by the smuggle
                // item at 128.
                for (int i = 0; i < 3; i++)
                    own.add(new NetworkRegistry.SmuggleSyncPayload.SmuggleEntry(itemId(my[i]), sc[i]));
            }
            // 专属走私物固定 128 分
            Item smug = smuggleItems.get(myKey);
            if (smug != null)
                own.add(new NetworkRegistry.SmuggleSyncPayload.SmuggleEntry(itemId(smug), SMUGGLE_VALUE));
            if (gsm.isTeamMode()) {
                // Team mode always has a single opposing key; FFA sends no enemy entries.
                String enemyKey = myKey.equals("RED") ? "BLUE" : "RED";
                Item[] eb = currentBatch.get(enemyKey);
                if (eb != null) for (Item it : eb)
                    enemy.add(new NetworkRegistry.SmuggleSyncPayload.SmuggleEntry(itemId(it), 0)); // 敌方只同步物品，分值为 0
            }
            // Seconds left in the batch: with 2400 ticks elapsed, (12000 − 2400) / 20 = 480; the
            // floor at 0 covers a `tick` that has not yet rotated an overdue batch.
            remain = (int) Math.max(0, (BATCH_INTERVAL_TICKS - (serverRef.getTickCount() - batchStartTick)) / 20);
        }
        ServerPlayNetworking.send(p, new NetworkRegistry.SmuggleSyncPayload(own, enemy, remain));
    }

    private static String itemId(Item item) {
        net.minecraft.resources.Identifier id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(item);
        return id == null ? "" : id.toString();
    }

    // ==================== 重置 ====================
    public void reset() {
        // Clears everything, including bag contents and the block snapshot, but does not restore
        // or remove the built cabin blocks.
        currentBatch.clear();
        batchScores.clear();
        smuggleRedeemedThisBatch.clear();
        smuggleItems.clear();
        valueBags.clear();
        bribeBags.clear();
        pending.clear();
        roomEntered.clear();
        fromLevels.clear();
        lastInitiateTick.clear();
        lastProsecutorChosen.clear();
        scheduledTitles.clear();
        protectedBlocks.clear();
        batchStartTick = 0L;
        // With null bounds and spots, block protection stops and `initiate` reports the room as
        // not ready until `setup` runs again.
        cabinSpotA = cabinSpotB = cabinMin = cabinMax = null;
        serverRef = null;
    }
}
