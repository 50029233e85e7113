/*
 * Runs a two-team territory game on a 15×15 grid of chunks centred on the playing spawn. setup
 * rolls each chunk's zone type, builds both headquarters with a merchant, a recycle piglin, a
 * supply barrel and a health stand, and fixes the world border. reset later restores the time rule
 * and removes every block and entity that was recorded along the way. A chunk changes hands
 * through team wool: a placement is checked one tick later, becomes a pending claim, and is
 * confirmed only if the wool still stands when the claim timer ends, while breaking the wool
 * clears ownership at once. Every server tick, while the game is active, drives claims, break
 * highlights, guardian upkeep, HQ regeneration, zone production into registered containers,
 * wildlife and mob spawns, and barrel supplies. Score leaves through merchant purchases and
 * returns through the recycle box, and all state sits in maps keyed by chunk, team or entity UUID.
 */
package com.dorvobex.civilization;

import com.dorvobex.DorvoBex;
import com.dorvobex.McCompat;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.Team;
import com.dorvobex.mixin.BlockDisplayAccessor;
import com.dorvobex.mixin.MobAccessor;
import com.dorvobex.mixin.ServerPlayerGameModeAccessor;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Random;
import java.util.Set;
import java.util.UUID;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Container;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.AttributeInstance;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.monster.cubemob.MagmaCube;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.Potion;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.BarrelBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.ChestBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.loot.LootTable;
import net.minecraft.world.scores.PlayerTeam;
import net.minecraft.world.scores.Scoreboard;
import net.minecraft.world.scores.TeamColor;

/**
 * 文明时代：15×15 区块疆域、大本营、羊毛占领、基地商人、猪灵回收、资源区产出与矿物守护。
 */
public class CivilizationManager {

    /**
     * The single instance; RecycleBox reaches it directly, because its setChanged hook has no
     * other route back to this manager.
     */
    private static final CivilizationManager INSTANCE = new CivilizationManager();
    public static CivilizationManager getInstance() { return INSTANCE; }
    private CivilizationManager() {}

    /**
     * HQ marks the two headquarters chunks, and WILDLIFE zones raise animals and villagers rather
     * than producing from the per-zone config.
     */
    public enum ZoneType { WOOD, STONE, COPPER, IRON, GOLD, DIAMOND, QUARTZ, LAPIS, ALLOY, SAND, HQ, WILDLIFE }

    /**
     * Mutable per-chunk record. The type is fixed when the layout is rolled, while owner and
     * woolPos change as chunks are claimed and lost.
     */
    public static class Zone {
        public ZoneType type;
        /**
         * Null means nobody owns the chunk; claims, production, interaction rights and HQ
         * regeneration all test this field.
         */
        public Team owner;
        /**
         * For an HQ this is the team glass above the beacon and is kept when the HQ falls; for
         * other zones it is the claiming wool and is cleared when that wool breaks.
         */
        public BlockPos woolPos;
        Zone(ZoneType type) { this.type = type; }
    }

    /**
     * One shop entry rolled at setup; category is only a label and plays no part in pricing or
     * slot order.
     */
    public record MerchantOffer(ItemStack product, int cost, String category) {}

    /**
     * A wool placement waiting to become ownership; dueTick is the server tick on which tick()
     * checks that the wool is still there.
     */
    private record PendingClaim(Team team, BlockPos pos, long dueTick) {}
    /**
     * A wool placement recorded before vanilla has resolved it; replace marks a click on a
     * replaceable block, in which case the block is expected at clickedPos rather than placePos.
     */
    private record WoolCheck(UUID player, BlockPos placePos, BlockPos clickedPos, boolean replace, Block block, long dueTick) {}
    /**
     * Tracks one glowing block display over wool that is being mined; seen is the last tick on
     * which some player was still breaking that block.
     */
    private static class Glow { UUID id; Team team; long seen; }

    /** Merchant window: clicks are purchases, never item moves. */
    static class MerchantContainer extends SimpleContainer {
        /**
         * Fixes whose wool and wool price appear in slot 0 when the window is filled.
         */
        final Team team;
        /**
         * 27 slots, so the window fits a three-row chest menu.
         */
        MerchantContainer(Team team) { super(27); this.team = team; }
    }

    /** Recycle box: priced items are turned into score the moment they land in it. */
    static class RecycleBox extends SimpleContainer {
        /**
         * Decides which team's opener or members receive the points.
         */
        final Team team;
        /**
         * Fractional score left over between recycle passes, kept so that cheap items still add up
         * across deposits.
         */
        double carry;
        /**
         * Raised while recycle empties slots, so that a nested setChanged cannot start a second
         * pass over the same items.
         */
        boolean scoring;
        RecycleBox(Team team) { super(27); this.team = team; }
        /**
         * Every change to the box, including a player dropping an item in, triggers a scoring pass
         * unless one is already running.
         */
        @Override public void setChanged() {
            super.setChanged();
            if (!scoring) INSTANCE.recycle(this);
        }
    }

    // ===== 布局 =====
    private static final int GRID = 15, HALF = 7, CLAIM_TICKS = 300, GLOW_TIMEOUT = 10;
    /**
     * Cooldowns are in ticks: 80 is 4 seconds between damaging hits on a stand, and 100 is 5
     * seconds between under-attack warnings.
     */
    private static final int HQ_MAX_HEALTH = 100, HQ_HIT_DAMAGE = 5, HQ_HIT_COOLDOWN = 80, HQ_WARN_COOLDOWN = 100;
    /** HQ plus its eight neighbours are owned from the start and do not count as claims. */
    private static final int INITIAL_OWNED = 9;
    /**
     * The two playing teams in a fixed order; Team.NONE is never included, so the per-team loops
     * skip it.
     */
    private static final Team[] TEAMS = {Team.RED, Team.BLUE};
    /**
     * Scoreboard tag added to every guardian mob so that it can be recognised outside this class.
     */
    private static final String GUARDIAN_TAG = "civil_guardian";

    /** 图1：H 大本营 W 木头 S 石头 D 钻石 A 合金 . 空白（按配额与随机池填充）。 */
    private static final String[] LAYOUT = {
            "WWWSS.SSS.....A",
            "WHWSS....S.....",
            "WWWSS.S.....D..",
            "SSSSS......D...",
            "SSSSS.....D....",
            ".....S.D.D.....",
            "S.S...S.D.....S",
            "S....D.A.D....S",
            "S.....D.S...S.S",
            ".....D.D.S.....",
            "....D.....SSSSS",
            "...D......SSSSS",
            "..D.....S.SSWWW",
            ".....S....SSWHW",
            "A.....SSS.SSWWW"};

    /**
     * Insertion order matters, because rollLayout hands shuffled blank cells to SAND, then COPPER,
     * IRON and GOLD, so later entries are the first to run short when cells run out.
     */
    private static final Map<ZoneType, Integer> QUOTAS = new LinkedHashMap<>();
    /**
     * A 56-entry bag of 24 quartz, 16 lapis and 16 wildlife; its proportions set the draw odds for
     * blank cells left over after the quotas.
     */
    private static final List<ZoneType> FREIGHT_POOL = new ArrayList<>();
    static {
        // Upper counts only: a config zoneLimit can lower each one, and running out of blank cells
        // can cut it further.
        QUOTAS.put(ZoneType.SAND, 8);
        QUOTAS.put(ZoneType.COPPER, 34);
        QUOTAS.put(ZoneType.IRON, 24);
        QUOTAS.put(ZoneType.GOLD, 20);
        for (int i = 0; i < 24; i++) FREIGHT_POOL.add(ZoneType.QUARTZ);
        for (int i = 0; i < 16; i++) FREIGHT_POOL.add(ZoneType.LAPIS);
        for (int i = 0; i < 16; i++) FREIGHT_POOL.add(ZoneType.WILDLIFE);
    }

    // ===== 状态 =====
    private final Random rng = new Random();
    /**
     * Server captured by a successful setup; many methods check it for null and then fall back to
     * tick 0 or skip their messages.
     */
    private MinecraftServer serverRef;
    /**
     * Arena overworld captured by setup; while it is null, active() is false, so events and ticks
     * do nothing.
     */
    private ServerLevel cachedLevel;
    /**
     * The ADVANCE_TIME rule as it was before the first setup; null means there is nothing to
     * restore.
     */
    private Boolean savedAdvanceTime;
    /**
     * Holds every chunk of the 15×15 grid and nothing else, so a missing key means the position
     * lies outside the game.
     */
    private final Map<ChunkPos, Zone> zones = new LinkedHashMap<>();
    /**
     * The wool block of each chunk, whether pending or owned; at most one per chunk, enforced by
     * tryPlaceWool.
     */
    private final Map<ChunkPos, BlockPos> wools = new HashMap<>();
    /**
     * Claims that are still counting down, removed on resolution or when the wool breaks.
     */
    private final Map<ChunkPos, PendingClaim> pending = new HashMap<>();
    private final List<WoolCheck> woolChecks = new ArrayList<>();
    /**
     * Positions registered as facilities, used both as production prerequisites and as output
     * containers.
     */
    private final Map<ChunkPos, Set<BlockPos>> facilities = new HashMap<>();
    /**
     * Containers locked to one team; this lock takes precedence over zone ownership in
     * canInteract.
     */
    private final Map<BlockPos, Team> containers = new HashMap<>();
    /**
     * Guardian UUIDs per chunk; a chunk cannot be claimed while any of them is alive.
     */
    private final Map<ChunkPos, Set<UUID>> guardians = new HashMap<>();
    /**
     * Mobs spawned by a zone, pruned of dead ones before each spawn and counted against its cap.
     */
    private final Map<ChunkPos, Set<UUID>> zoneMobs = new HashMap<>();
    /**
     * Entities whose fire is put out every tick by sweepGuardianFire.
     */
    private final Set<UUID> fireProof = new HashSet<>();
    /**
     * Every entity created here, discarded by clearState so that nothing outlives a game.
     */
    private final Set<UUID> spawned = new HashSet<>();
    /**
     * The invisible zone-name stands, exposed to other code through isFloatStand.
     */
    private final Set<UUID> floatStands = new HashSet<>();
    /**
     * Every block set here, turned back to air by clearState; this covers HQ blocks, the barrel
     * and the starting wool.
     */
    private final List<BlockPos> placedBlocks = new ArrayList<>();
    /**
     * Blocks whose player breaking is cancelled by the BEFORE break hook.
     */
    private final Set<BlockPos> protectedBlocks = new HashSet<>();
    /**
     * Per chunk, the running amount handed out by each capped bonus, keyed by the bonus's index in
     * the config list.
     */
    private final Map<ChunkPos, Map<Integer, Integer>> bonusTotals = new HashMap<>();
    private final Map<BlockPos, Glow> glows = new HashMap<>();
    /**
     * Own-team wool withheld at death, by player, until their next respawn.
     */
    private final Map<UUID, Integer> deathWool = new HashMap<>();
    /**
     * The tick of the last damaging hit on each HQ stand, used for the per-stand cooldown.
     */
    private final Map<UUID, Long> standLastHit = new HashMap<>();
    /**
     * Recycle piglins and their teams; a LinkedHashMap, so the ids come out in spawn order.
     */
    private final Map<UUID, Team> piglins = new LinkedHashMap<>();
    /**
     * Score per single item, filled from trade config at setup; items not listed here are left in
     * the recycle box.
     */
    private final Map<Item, Double> recyclePrices = new HashMap<>();
    private final EnumMap<Team, ChunkPos> hqChunks = new EnumMap<>(Team.class);
    private final EnumMap<Team, UUID> merchants = new EnumMap<>(Team.class);
    private final EnumMap<Team, UUID> hqStands = new EnumMap<>(Team.class);
    private final EnumMap<Team, BlockPos> barrels = new EnumMap<>(Team.class);
    private final EnumMap<Team, Integer> hqHealth = new EnumMap<>(Team.class);
    private final EnumMap<Team, Integer> woolCost = new EnumMap<>(Team.class);
    private final EnumMap<Team, Long> hqWarnLast = new EnumMap<>(Team.class);
    /**
     * Absolute tick at which the next HQ supply drop becomes due, per team.
     */
    private final EnumMap<Team, Long> nextHqSupply = new EnumMap<>(Team.class);
    private final EnumMap<Team, Long> nextBarrel = new EnumMap<>(Team.class);
    private final EnumMap<Team, RecycleBox> recycleBoxes = new EnumMap<>(Team.class);
    /**
     * The last player of each team to open their recycle box; every point scored goes to them.
     */
    private final EnumMap<Team, UUID> recycleOpener = new EnumMap<>(Team.class);
    /**
     * One shared list for both teams, rolled once per setup; an empty list until then.
     */
    private List<MerchantOffer> offers = List.of();

    // ===== 生命周期 =====

    public void registerEvents() {
        // Cancels breaking of protected blocks in the arena level; everywhere else, and while
        // inactive, breaking goes on normally.
        PlayerBlockBreakEvents.BEFORE.register((world, player, pos, state, blockEntity) -> {
            if (!active() || world != cachedLevel || !protectedBlocks.contains(pos)) return true;
            if (player instanceof ServerPlayer sp) {
                sp.sendSystemMessage(Component.translatable("survival-contract.msg.civ.hq_indestructible"));
            }
            // Returning false cancels the break, so the block stays.
            return false;
        });
        // Runs after a successful break; only the exact recorded wool position of a chunk counts,
        // so other wool in the chunk is ignored.
        PlayerBlockBreakEvents.AFTER.register((world, player, pos, state, blockEntity) -> {
            if (!active() || world != cachedLevel) return;
            ChunkPos chunk = ChunkPos.containing(pos);
            if (pos.equals(wools.get(chunk))) onWoolBroken(serverRef, cachedLevel, chunk);
        });
        // Right-clicks on the merchant or a recycle piglin are handled here; any other entity
        // passes through to vanilla.
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!active() || !(player instanceof ServerPlayer sp)) return InteractionResult.PASS;
            Team team = GameStateManager.getInstance().getPlayerTeam(sp.getUUID());
            // A merchant click is always consumed, so the villager trade screen never opens; a
            // player with no team gets nothing.
            if (merchants.containsValue(entity.getUUID())) {
                if (team != Team.NONE) openMerchant(sp, team);
                return InteractionResult.SUCCESS;
            }
            Team pigTeam = piglins.get(entity.getUUID());
            if (pigTeam == null) return InteractionResult.PASS;
            // An enemy piglin's box stays closed, and FAIL stops the interaction.
            if (pigTeam != team) return InteractionResult.FAIL;
            // The opener is recorded before the menu opens, so items deposited during this session
            // score for this player.
            recycleOpener.put(team, sp.getUUID());
            RecycleBox box = recycleBoxes.get(team);
            sp.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, box),
                    Component.translatable("survival-contract.msg.civ.recycle_title")));
            return InteractionResult.SUCCESS;
        });
    }

    /**
     * All three conditions are required: setup finished, civilization mode, and the PLAYING phase.
     */
    private boolean active() {
        GameStateManager gsm = GameStateManager.getInstance();
        return cachedLevel != null && gsm.isCivilization() && gsm.getCurrentPhase() == GameStateManager.GamePhase.PLAYING;
    }

    public void setup(MinecraftServer server) {
        // Wipes any previous game first, so calling setup twice does not leave old entities or
        // blocks in the world.
        clearState();
        CivilizationProductionConfig.reload();
        CivTradeConfig trade = CivTradeConfig.reload();
        ServerLevel level = ArenaWorldManager.getArenaOverworld(server);
        GameStateManager gsm = GameStateManager.getInstance();
        // On early return cachedLevel stays null, so active() is false and the whole mode stays
        // idle.
        if (level == null || gsm.getPlayingSpawn() == null) {
            DorvoBex.LOGGER.error("[Civilization] Arena overworld or playing spawn missing, setup stopped.");
            return;
        }
        serverRef = server;
        cachedLevel = level;
        // The spawn chunk becomes the grid centre, so offsets run from -7 to +7 chunks on each
        // axis.
        ChunkPos center = ChunkPos.containing(gsm.getPlayingSpawn());

        ZoneType[][] grid = rollLayout();
        for (int r = 0; r < GRID; r++) {
            for (int c = 0; c < GRID; c++) {
                // Row r maps to the X offset and column c to the Z offset; the 'H' at row 1,
                // column 1 lands on (centre - 6, centre - 6), matching the red HQ below.
                zones.put(new ChunkPos(center.x() + r - HALF, center.z() + c - HALF), new Zone(grid[r][c]));
            }
        }
        // Both HQ chunks match the 'H' cells of LAYOUT; the red one is at row 1, column 1 and the
        // blue one at row 13, column 13.
        hqChunks.put(Team.RED, new ChunkPos(center.x() - 6, center.z() - 6));
        hqChunks.put(Team.BLUE, new ChunkPos(center.x() + 6, center.z() + 6));
        // The HQs are built before the name stands, so the HQ neighbours already have woolPos set
        // when the stand loop runs.
        for (Team team : TEAMS) buildHq(level, team, trade);

        for (Map.Entry<ChunkPos, Zone> e : zones.entrySet()) {
            Zone z = e.getValue();
            if (z.type == ZoneType.HQ) continue;
            BlockPos ground = surface(level, e.getKey().getMinBlockX() + 8, e.getKey().getMinBlockZ() + 8);
            // A stand over a starting wool floats one block above it, while other zones get theirs
            // at the chunk-centre surface.
            BlockPos standAt = z.woolPos != null ? z.woolPos.above() : ground;
            ArmorStand stand = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.EVENT);
            if (stand != null) {
                stand.setPos(standAt.getX() + 0.5, standAt.getY(), standAt.getZ() + 0.5);
                stand.setInvisible(true);
                stand.setNoGravity(true);
                McCompat.setInvulnerable(stand, true);
                stand.setCustomName(Component.translatable("survival-contract.msg.civ.zone." + z.type.name().toLowerCase(Locale.ROOT)));
                stand.setCustomNameVisible(true);
                level.addFreshEntity(stand);
                floatStands.add(stand.getUUID());
                spawned.add(stand.getUUID());
            }
            // Only diamond and alloy zones get guardians, and only once, at setup.
            if (z.type == ZoneType.DIAMOND || z.type == ZoneType.ALLOY) spawnGuardian(level, e.getKey(), z.type == ZoneType.DIAMOND);
        }

        // Border around the whole grid: 15 chunks = 240 blocks.
        double minX = (center.x() - HALF) * 16.0, minZ = (center.z() - HALF) * 16.0;
        // Worked example with the centre chunk at (0, 0): minX is -7 × 16 = -112, so the centre X
        // is -112 + 120 = 8, and the 240-block border spans -112 to 128.
        level.getWorldBorder().setCenter(minX + GRID * 8.0, minZ + GRID * 8.0);
        level.getWorldBorder().setSize(GRID * 16.0);

        // Captured only when nothing is stored yet, so repeated setups keep the value from before
        // the first one.
        if (savedAdvanceTime == null) savedAdvanceTime = server.overworld().getGameRules().get(GameRules.ADVANCE_TIME);
        // Stops the day cycle in every dimension; reset puts the saved value back.
        for (ServerLevel l : server.getAllLevels()) l.getGameRules().set(GameRules.ADVANCE_TIME, false, server);

        // Entries whose item id does not resolve, or whose price is null, are skipped.
        for (Map.Entry<String, Double> p : trade.recyclePrices.entrySet()) {
            Item it = CivTradeConfig.item(p.getKey(), null);
            if (it != null && p.getValue() != null) recyclePrices.put(it, p.getValue());
        }
        // Wrapped read-only so that callers cannot change the shared shop list.
        offers = Collections.unmodifiableList(rollOffers(level, trade));
        long now = server.getTickCount();
        for (Team team : TEAMS) {
            woolCost.put(team, trade.merchant.woolInitialCost);
            recycleBoxes.put(team, new RecycleBox(team));
            // Claims are zero at setup, so the first supply waits the full base interval,
            // converted from seconds at 20 ticks per second.
            nextHqSupply.put(team, now + hqSupplyIntervalSeconds(CivilizationProductionConfig.get().hqSupplies, claims(team)) * 20L);
            nextBarrel.put(team, now + barrelIntervalSeconds(team) * 20L);
        }
        DorvoBex.LOGGER.info("[Civilization] Setup done: {} zones around chunk {}", zones.size(), center);
    }

    /** Fixed cells from LAYOUT; blanks get the exact quotas first, then draws from the freight pool. */
    private ZoneType[][] rollLayout() {
        // zoneLimit may return null, meaning no limit for that type.
        CivilizationProductionConfig cfg = CivilizationProductionConfig.get();
        ZoneType[][] grid = new ZoneType[GRID][GRID];
        List<int[]> blanks = new ArrayList<>();
        Map<ZoneType, Integer> counts = new EnumMap<>(ZoneType.class);
        for (int r = 0; r < GRID; r++) {
            for (int c = 0; c < GRID; c++) {
                // Letter cells are fixed; a null marks a blank to fill at random.
                grid[r][c] = fixedLayoutForTest(r, c);
                if (grid[r][c] == null) blanks.add(new int[]{r, c});
            }
        }
        // Shuffling the blanks makes the position of each quota zone random, while the quota order
        // only decides which types run short.
        Collections.shuffle(blanks, rng);
        Iterator<int[]> cells = blanks.iterator();
        // A single iterator is shared by both phases, so the freight draws take only the cells the
        // quotas left over.
        for (Map.Entry<ZoneType, Integer> q : QUOTAS.entrySet()) {
            Integer limit = cfg.zoneLimit(q.getKey());
            // Example: a quota of 34 copper with a config limit of 20 places 20 copper cells.
            int n = limit == null ? q.getValue() : Math.min(q.getValue(), limit);
            for (int i = 0; i < n && cells.hasNext(); i++) {
                int[] cell = cells.next();
                grid[cell[0]][cell[1]] = q.getKey();
            }
        }
        // counts only tracks types drawn from the bag; quota placements do not count against the
        // freight limits.
        List<ZoneType> bag = new ArrayList<>();
        while (cells.hasNext()) {
            int[] cell = cells.next();
            ZoneType pick = null;
            // At most two passes: the current bag, then one fresh shuffled bag if every type left
            // was already at its limit.
            for (int pass = 0; pass < 2 && pick == null; pass++) {
                // An empty bag is refilled with a new shuffled copy of the pool, so draws run
                // without replacement, 56 at a time.
                if (bag.isEmpty()) { bag.addAll(FREIGHT_POOL); Collections.shuffle(bag, rng); }
                for (Iterator<ZoneType> it = bag.iterator(); it.hasNext(); ) {
                    ZoneType t = it.next();
                    Integer limit = cfg.zoneLimit(t);
                    // Takes the first remaining type still under its limit and removes it from the
                    // bag.
                    if (limit == null || counts.getOrDefault(t, 0) < limit) { it.remove(); pick = t; break; }
                }
                // When nothing in the bag is usable, the bag is cleared so the second pass refills
                // it.
                if (pick == null) bag.clear();
            }
            // When both passes fail, the cell becomes WILDLIFE even past that type's limit.
            if (pick == null) pick = ZoneType.WILDLIFE;
            counts.merge(pick, 1, Integer::sum);
            grid[cell[0]][cell[1]] = pick;
        }
        return grid;
    }

    /** Iron base, beacon and team glass at the HQ centre; merchant, recycle piglin on its barrel, HQ stand, owned ring. */
    private void buildHq(ServerLevel level, Team team, CivTradeConfig trade) {
        // Requires setup to have put the HQ chunk and its eight neighbours into zones, since they
        // are read without null checks.
        GameStateManager gsm = GameStateManager.getInstance();
        ChunkPos hq = hqChunks.get(team);
        Zone hz = zones.get(hq);
        hz.owner = team;
        int bx = hq.getMinBlockX() + 8, bz = hq.getMinBlockZ() + 8;
        // The height at the chunk centre is the first free block, so the iron base is built on top
        // of the ground.
        int y0 = surface(level, bx, bz).getY();
        // A 3×3 iron base, with the beacon one block above its centre and team glass above that;
        // all of them are protected.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) placeProtected(level, new BlockPos(bx + dx, y0, bz + dz), Blocks.IRON_BLOCK);
        }
        placeProtected(level, new BlockPos(bx, y0 + 1, bz), Blocks.BEACON);
        BlockPos glass = new BlockPos(bx, y0 + 2, bz);
        placeProtected(level, glass, team == Team.RED ? Blocks.RED_STAINED_GLASS : Blocks.BLUE_STAINED_GLASS);
        // The glass stands in as the HQ's wool position, and onWoolBroken keeps it when the HQ
        // falls.
        hz.woolPos = glass;

        // The barrel sits four blocks off the centre on each axis, on its own ground height, and
        // is locked to the team.
        BlockPos barrel = surface(level, bx + 4, bz + 4);
        placeProtected(level, barrel, Blocks.BARREL);
        barrels.put(team, barrel);
        // Registering the barrel as a team container lets only this team open it, whatever happens
        // to zone ownership.
        containers.put(barrel, team);

        Villager merchant = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
        if (merchant != null) {
            BlockPos at = surface(level, bx - 4, bz - 4);
            merchant.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            // No AI keeps the merchant still, and effectively permanent Resistance V makes it very
            // hard to kill.
            merchant.setNoAi(true);
            // A duration of -1 means infinite, and amplifier 4 is Resistance level V.
            merchant.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, -1, 4));
            merchant.setCustomName(Component.translatable("survival-contract.msg.civ.merchant_name"));
            merchant.setCustomNameVisible(true);
            level.addFreshEntity(merchant);
            merchants.put(team, merchant.getUUID());
            spawned.add(merchant.getUUID());
        }
        Mob piglin = EntityTypes.PIGLIN.create(level, EntitySpawnReason.EVENT);
        if (piglin != null) {
            // The piglin stands on top of the barrel.
            piglin.setPos(barrel.getX() + 0.5, barrel.getY() + 1, barrel.getZ() + 0.5);
            piglin.setNoAi(true);
            piglin.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, -1, 4));
            piglin.setCustomName(Component.translatable("survival-contract.msg.civ.recycle_name"));
            piglin.setCustomNameVisible(true);
            level.addFreshEntity(piglin);
            piglins.put(piglin.getUUID(), team);
            spawned.add(piglin.getUUID());
        }
        // Health starts full before the stand exists, so the first updateHqName call shows
        // 100/100.
        hqHealth.put(team, HQ_MAX_HEALTH);
        ArmorStand stand = EntityTypes.ARMOR_STAND.create(level, EntitySpawnReason.EVENT);
        if (stand != null) {
            // The stand sits above the base, 2.5 blocks off the centre toward negative Z.
            stand.setPos(bx + 0.5, y0 + 1, bz - 2.5);
            stand.setNoGravity(true);
            stand.setCustomNameVisible(true);
            level.addFreshEntity(stand);
            hqStands.put(team, stand.getUUID());
            spawned.add(stand.getUUID());
            // Names the stand with team and health; it is called again after every damaging hit.
            updateHqName(team);
        }

        // The eight neighbours start as the team's wood zones, wool already standing.
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                ChunkPos c = new ChunkPos(hq.x() + dx, hq.z() + dz);
                Zone z = zones.get(c);
                BlockPos wp = surface(level, c.getMinBlockX() + 8, c.getMinBlockZ() + 8);
                // Starting wool is not protected, so enemies can break it, but it is cleared to
                // air on reset.
                level.setBlock(wp, woolBlock(team).defaultBlockState(), 3);
                placedBlocks.add(wp);
                z.owner = team;
                z.woolPos = wp;
                // These chunks become owned at once, with no pending claim, and INITIAL_OWNED
                // keeps them out of the claim count.
                wools.put(c, wp);
            }
        }
        // Respawn and return scrolls both lead here, three blocks east of the HQ centre.
        BlockPos home = surface(level, bx + 3, bz);
        // Only players already on the team at setup get this respawn point.
        for (UUID id : gsm.getTeamMembers(team)) gsm.setRespawnPoint(id, home);
    }

    /**
     * Records the block both for restoration and for break protection.
     */
    private void placeProtected(ServerLevel level, BlockPos pos, Block block) {
        level.setBlock(pos, block.defaultBlockState(), 3);
        placedBlocks.add(pos);
        protectedBlocks.add(pos);
    }

    private static BlockPos surface(ServerLevel level, int x, int z) {
        // MOTION_BLOCKING_NO_LEAVES gives the first free Y above ground, ignoring leaves, so
        // placements sit on the ground rather than in the canopy.
        return new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
    }

    /** Server start and return to lobby; safe when never set up. */
    public void reset() {
        // The rule is restored only when setup captured both a value and a server.
        if (savedAdvanceTime != null && serverRef != null) {
            for (ServerLevel l : serverRef.getAllLevels()) l.getGameRules().set(GameRules.ADVANCE_TIME, savedAdvanceTime, serverRef);
        }
        // Cleared, so the next setup captures the rule afresh.
        savedAdvanceTime = null;
        clearState();
    }

    private void clearState() {
        ServerLevel level = cachedLevel;
        if (level != null) {
            // Entities that have already despawned or died are missed by getEntity and skipped.
            for (UUID id : spawned) {
                Entity e = level.getEntity(id);
                if (e != null) e.discard();
            }
            // Glow displays are removed before the map is cleared below.
            for (Glow g : glows.values()) removeGlow(level, g);
            // Every recorded block becomes air, including HQ blocks and wool even if players have
            // already broken or replaced them.
            for (BlockPos p : placedBlocks) level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        }
        // Every map of game state is emptied in one pass; the sets and lists follow by hand.
        for (var m : List.<Map<?, ?>>of(zones, wools, pending, facilities, containers, guardians, zoneMobs, bonusTotals,
                glows, deathWool, standLastHit, piglins, recyclePrices, hqChunks, merchants, hqStands, barrels,
                hqHealth, woolCost, hqWarnLast, nextHqSupply, nextBarrel, recycleBoxes, recycleOpener)) {
            m.clear();
        }
        woolChecks.clear();
        fireProof.clear();
        spawned.clear();
        floatStands.clear();
        placedBlocks.clear();
        protectedBlocks.clear();
        offers = List.of();
        // Nulling the level last makes active() false until the next successful setup.
        cachedLevel = null;
        serverRef = null;
    }

    public void tick(MinecraftServer server) {
        if (!active()) return;
        ServerLevel level = cachedLevel;
        long now = server.getTickCount();
        // Wool checks come first, so placements resolved this tick already count as wool when the
        // claim and glow steps below run.
        processWoolChecks(server, level, now);
        for (Iterator<Map.Entry<ChunkPos, PendingClaim>> it = pending.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ChunkPos, PendingClaim> e = it.next();
            PendingClaim pc = e.getValue();
            // Claims not yet due are left alone.
            if (now < pc.dueTick()) continue;
            it.remove();
            // A claim is confirmed only if the team's own wool still stands at the recorded spot;
            // any other block there cancels it.
            if (isTeamWool(level.getBlockState(pc.pos()), pc.team())) {
                Zone z = zones.get(e.getKey());
                z.owner = pc.team();
                z.woolPos = pc.pos();
                broadcast(Component.translatable("survival-contract.msg.civ.claimed", teamName(pc.team()),
                        Component.translatable("survival-contract.msg.civ.zone." + z.type.name().toLowerCase(Locale.ROOT))));
            } else {
                // A failed claim frees the chunk for a new wool placement.
                wools.remove(e.getKey());
            }
        }
        // Runs every tick, so a glow vanishes within GLOW_TIMEOUT ticks after mining stops.
        updateWoolGlow(level, now);
        sweepGuardianFire(level);
        tickHqRegen(server);
        // Guardians are checked once a second (every 20 ticks) rather than every tick.
        if (now % 20 == 0) containMobs(level);

        CivilizationProductionConfig cfg = CivilizationProductionConfig.get();
        // Each zone runs on its own interval from config; a zone fires on ticks where the tick
        // count is a multiple of that interval.
        for (Map.Entry<ChunkPos, Zone> e : zones.entrySet()) {
            ZoneType t = e.getValue().type;
            if (t == ZoneType.HQ) continue;
            if (t == ZoneType.WILDLIFE) {
                // Wildlife zones skip normal production and mob spawns entirely.
                if (now % cfg.wildlifeIntervalTicks() == 0) tickWildlife(level, e.getKey(), e.getValue(), cfg.wildlife);
                continue;
            }
            // produce itself returns early when the zone is unowned or lacks containers or
            // prerequisites.
            if (now % cfg.zoneIntervalTicks(t) == 0) produce(level, e.getKey(), e.getValue());
            // Only zones whose config names a spawn mob take part; the percentage roll gates the
            // whole batch, not each mob.
            if (!cfg.zoneSpawnMob(t).isEmpty() && now % cfg.zoneSpawnIntervalTicks(t) == 0
                    && rng.nextInt(100) < cfg.zoneSpawnChancePercent(t)) {
                for (int i = 0; i < cfg.zoneSpawnCount(t); i++) {
                    spawnZoneMob(level, e.getKey(), cfg.zoneSpawnMob(t), cfg.zoneSpawnMaxHealth(t), cfg.zoneSpawnCap(t));
                }
            }
        }
        // Supplies are checked every tick, but timers decide when they are given out.
        for (Team team : TEAMS) tickSupplies(level, team, now, cfg);
    }

    // ===== 静态判定 =====

    public static Block woolBlock(Team team) {
        // Any team other than BLUE, Team.NONE included, maps to red wool.
        return team == Team.BLUE ? CivilBlocks.CLAIM_WOOL_BLUE : CivilBlocks.CLAIM_WOOL_RED;
    }

    public static boolean isTeamWool(BlockState state, Team team) {
        // Matches only this mod's claim wool blocks, not vanilla wool.
        return state.is(woolBlock(team));
    }

    public static ItemStack teamWoolStack(Team team, int count) {
        return new ItemStack(woolBlock(team).asItem(), count);
    }

    /**
     * True for chests, barrels, ender chests, furnaces, some storage blocks, and every entry of
     * the copper block and copper chest families.
     */
    public static boolean isFunctionalBlock(BlockState state) {
        Block b = state.getBlock();
        return b instanceof ChestBlock || b instanceof BarrelBlock
                || b == Blocks.ENDER_CHEST || b == Blocks.FURNACE || b == Blocks.BLAST_FURNACE
                || b == Blocks.IRON_BLOCK || b == Blocks.GOLD_BLOCK || b == Blocks.DIAMOND_BLOCK || b == Blocks.COAL_BLOCK
                || Blocks.COPPER_BLOCK.asList().contains(b) || Blocks.COPPER_CHEST.asList().contains(b);
    }

    /**
     * A return scroll is plain paper carrying a fixed custom name; isReturnScroll relies on that
     * exact string.
     */
    public static ItemStack createReturnScroll() {
        ItemStack s = new ItemStack(Items.PAPER);
        s.set(DataComponents.CUSTOM_NAME, Component.literal("§d回城卷轴"));
        return s;
    }

    /**
     * Renaming paper to the same text makes it count as a scroll, since only the item and the name
     * are compared.
     */
    public static boolean isReturnScroll(ItemStack stack) {
        if (stack.isEmpty() || !stack.is(Items.PAPER)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().equals("§d回城卷轴");
    }

    public static long hqSupplyIntervalSeconds(CivilizationProductionConfig.HqSuppliesCfg cfg, long claims) {
        // A non-positive claimsPerStep turns the reduction off.
        long steps = cfg.claimsPerStep > 0 ? claims / cfg.claimsPerStep : 0;
        // Example with base 120 s, a reduction of 10 s per step, a step of 3 claims and a floor of
        // 60 s: 7 claims give 2 steps and 100 s, while 30 claims would give 20 s, so the result is
        // floored to 60 s.
        return Math.max(cfg.minSeconds, cfg.intervalSeconds - steps * cfg.reducePerStepSeconds);
    }

    /**
     * Reads LAYOUT at row r, column c; lowercase or blank letters give null.
     */
    public static ZoneType fixedLayoutForTest(int r, int c) {
        return switch (LAYOUT[r].charAt(c)) {
            case 'H' -> ZoneType.HQ;
            case 'W' -> ZoneType.WOOD;
            case 'S' -> ZoneType.STONE;
            case 'D' -> ZoneType.DIAMOND;
            case 'A' -> ZoneType.ALLOY;
            default -> null;
        };
    }

    /**
     * Read-only view of the quota table, in its fixed order.
     */
    public static Map<ZoneType, Integer> zoneQuotasForTest() { return Collections.unmodifiableMap(QUOTAS); }

    public static List<ZoneType> zoneFreightPoolForTest() { return Collections.unmodifiableList(FREIGHT_POOL); }

    /** Zone mobs: size-1 magma cubes, optional max health, the mod's own loot table. */
    public static void prepareSpawn(ServerLevel level, BlockPos pos, Entity entity, double maxHealth) {
        // Centres the entity on the block.
        entity.setPos(pos.getX() + 0.5, pos.getY(), pos.getZ() + 0.5);
        // Magma cubes are forced to the smallest size.
        if (entity instanceof MagmaCube cube) cube.setSize(1, true);
        if (maxHealth > 0 && entity instanceof LivingEntity le) {
            AttributeInstance hp = le.getAttribute(Attributes.MAX_HEALTH);
            if (hp != null) hp.setBaseValue(maxHealth);
            // The base is raised before healing, so the full value can be set as current health; a
            // maxHealth of 0 or less keeps the defaults.
            le.setHealth((float) maxHealth);
        }
        // Points mob drops at this mod's own loot table instead of the vanilla one.
        if (entity instanceof Mob mob) {
            ((MobAccessor) mob).sc$setLootTable(Optional.of(ResourceKey.create(Registries.LOOT_TABLE,
                    Identifier.fromNamespaceAndPath("survival-contract", "civilization/zone_mob"))));
        }
    }

    public static boolean spawnChanceAllowed(ServerLevel level) {
        // A 1-in-8 roll on the level's own random source.
        return level.getRandom().nextInt(8) == 0;
    }

    /** Civilization keeps natural spawns at 1/8 and under half the vanilla monster capacity. */
    public static boolean naturalSpawnAllowed(ServerLevel level) {
        GameStateManager gsm = GameStateManager.getInstance();
        // Outside civilization play, natural spawning is left alone.
        if (!gsm.isCivilization() || gsm.getCurrentPhase() != GameStateManager.GamePhase.PLAYING) return true;
        // The cheap roll comes first, so the full entity scan runs only on the one attempt in
        // eight that passes it.
        return spawnChanceAllowed(level) && countWorldMonsters(level) < worldMonsterCap(level);
    }

    public static int worldMonsterCap(ServerLevel level) {
        // Scales 70 monsters per 289 loaded chunks; example: 289 chunks give 70, halved to 35, and
        // 100 chunks give 24, halved to 12, never below 1.
        int raw = (int) (70L * level.getChunkSource().getLoadedChunksCount() / 289L);
        return Math.max(1, raw / 2);
    }

    /**
     * Scans every entity in the level and counts only live ones that are Enemy.
     */
    public static int countWorldMonsters(ServerLevel level) {
        int n = 0;
        for (Entity e : level.getAllEntities()) if (e instanceof Enemy && e.isAlive()) n++;
        return n;
    }

    // ===== 疆域与羊毛 =====

    public Zone zoneAt(ChunkPos chunk) { return zones.get(chunk); }

    /**
     * Always 225 after a successful setup and 0 otherwise.
     */
    public int zoneCount() { return zones.size(); }

    /**
     * True for both pending and confirmed wool.
     */
    public boolean chunkHasWool(ChunkPos chunk) { return wools.containsKey(chunk); }

    public boolean isPendingClaim(ChunkPos chunk) { return pending.containsKey(chunk); }

    /** A chunk can be claimed by a team when one of its four neighbours is already that team's. */
    public boolean canClaim(Team team, ChunkPos chunk) {
        // Team.NONE and chunks outside the grid can never be claimed.
        if (team == Team.NONE || !zones.containsKey(chunk)) return false;
        // Only the four edge neighbours count, so a chunk touching the team's land only at a
        // corner is not claimable.
        int[][] dirs = {{1, 0}, {-1, 0}, {0, 1}, {0, -1}};
        for (int[] d : dirs) {
            Zone n = zones.get(new ChunkPos(chunk.x() + d[0], chunk.z() + d[1]));
            if (n != null && n.owner == team) return true;
        }
        return false;
    }

    /**
     * Returns null when placement is allowed, otherwise the first failing reason, checked in the
     * order below.
     */
    public Component validateWoolPlaceMsg(ServerPlayer player, ChunkPos chunk) {
        Team team = GameStateManager.getInstance().getPlayerTeam(player.getUUID());
        Zone z = zones.get(chunk);
        if (z == null) return Component.literal("§c这里不在文明疆域内，不能占领");
        if (team == Team.NONE) return Component.literal("§c你没有队伍，不能占领");
        // An HQ can only be won with wool after it has fallen and lost its owner.
        if (z.type == ZoneType.HQ && z.owner != null) return Component.literal("§c大本营不能用羊毛占领");
        // Any one living guardian in the chunk blocks the claim.
        if (hasLiveGuardian(chunk)) return Component.literal("§c该区块仍有矿物守护者，击败守护者后才能占领");
        if (!canClaim(team, chunk)) return Component.literal("§c只能占领与本队疆域相邻的区块");
        // Ownership by the same team is not rejected here; tryPlaceWool only stops a second wool
        // in the same chunk.
        return null;
    }

    /**
     * String form of the same check; null still means allowed.
     */
    public String validateWoolPlace(ServerPlayer player, ChunkPos chunk) {
        Component m = validateWoolPlaceMsg(player, chunk);
        return m == null ? null : m.getString();
    }

    public void queueWoolCheck(ServerPlayer player, BlockPos placePos, BlockPos clickedPos, boolean replaceTarget, Block placed) {
        // Falls back to tick 0 before setup; processWoolChecks compares against the tick it is
        // given.
        long now = serverRef != null ? serverRef.getTickCount() : 0L;
        // Due one tick later, so vanilla's own placement has finished before the check looks at
        // the world.
        woolChecks.add(new WoolCheck(player.getUUID(), placePos.immutable(), clickedPos.immutable(), replaceTarget, placed, now + 1));
    }

    public void processWoolChecksForTest(MinecraftServer server, ServerLevel level, long now) {
        processWoolChecks(server, level, now);
    }

    /** After vanilla had its go: claim the wool it placed, or place it server-side where vanilla refused. */
    private void processWoolChecks(MinecraftServer server, ServerLevel level, long now) {
        for (Iterator<WoolCheck> it = woolChecks.iterator(); it.hasNext(); ) {
            WoolCheck wc = it.next();
            // Checks that are not yet due stay queued.
            if (now < wc.dueTick()) continue;
            it.remove();
            ServerPlayer player = server.getPlayerList().getPlayer(wc.player());
            // If the player has logged off in between, the check is dropped.
            if (player == null) continue;
            // When a replaceable block was clicked, the wool is expected in the clicked spot;
            // otherwise it goes in the adjacent placement spot.
            BlockPos target = wc.replace() ? wc.clickedPos() : wc.placePos();
            BlockPos other = wc.replace() ? wc.placePos() : wc.clickedPos();
            BlockPos at = null;
            // Looks first where the block should be, then in the other spot, in case vanilla chose
            // differently.
            if (level.getBlockState(target).is(wc.block())) at = target;
            else if (level.getBlockState(other).is(wc.block())) at = other;
            else {
                BlockState st = level.getBlockState(target);
                // If vanilla placed nothing, the block is placed here, but only into air or a
                // replaceable block.
                if (st.isAir() || st.canBeReplaced()) {
                    level.setBlock(target, wc.block().defaultBlockState(), 3);
                    at = target;
                }
            }
            // The claim chunk comes from where the wool actually stands, not from where the player
            // clicked.
            if (at != null) tryPlaceWool(player, ChunkPos.containing(at), at);
        }
    }

    public boolean tryPlaceWool(ServerPlayer player, ChunkPos chunk, BlockPos pos) {
        // Only one wool per chunk, whether pending or already owned.
        if (chunkHasWool(chunk)) return false;
        Component err = validateWoolPlaceMsg(player, chunk);
        if (err != null) {
            player.sendSystemMessage(err);
            return false;
        }
        Team team = GameStateManager.getInstance().getPlayerTeam(player.getUUID());
        long now = serverRef != null ? serverRef.getTickCount() : 0L;
        // Recorded before the timer starts, so breaking the wool during the countdown finds it in
        // the AFTER hook.
        wools.put(chunk, pos.immutable());
        // The claim resolves CLAIM_TICKS later, which is 300 ticks, or 15 seconds.
        pending.put(chunk, new PendingClaim(team, pos.immutable(), now + CLAIM_TICKS));
        player.sendSystemMessage(Component.translatable("survival-contract.msg.civ.claim_started", CLAIM_TICKS / 20));
        return true;
    }

    public void onWoolBroken(MinecraftServer server, ServerLevel level, ChunkPos chunk) {
        wools.remove(chunk);
        // A pending claim dies with its wool.
        pending.remove(chunk);
        Zone z = zones.get(chunk);
        if (z == null) return;
        Team lost = z.owner;
        z.owner = null;
        // The HQ keeps its glass position, so it still has a woolPos after losing its owner.
        if (z.type != ZoneType.HQ) z.woolPos = null;
        // The loss is announced to every online player, and only when someone owned the chunk.
        if (lost != null && server != null) {
            for (ServerPlayer p : server.getPlayerList().getPlayers()) {
                p.sendSystemMessage(Component.translatable("survival-contract.msg.civ.zone_lost", teamName(lost)));
            }
        }
    }

    // ===== 挖掘高亮 =====

    public void updateWoolGlowForTest(ServerLevel level, long now) { updateWoolGlow(level, now); }

    /**
     * Null when no display is tracked at that position.
     */
    public UUID woolGlowIdForTest(BlockPos pos) {
        Glow g = glows.get(pos);
        return g == null ? null : g.id;
    }

    private void updateWoolGlow(ServerLevel level, long now) {
        if (serverRef != null) {
            for (ServerPlayer p : serverRef.getPlayerList().getPlayers()) {
                ServerPlayerGameModeAccessor acc = (ServerPlayerGameModeAccessor) p.gameMode;
                BlockPos dp = acc.sc$getDestroyPos();
                // Only players actively mining a block are considered.
                if (!acc.sc$isDestroyingBlock() || dp == null) continue;
                BlockState st = level.getBlockState(dp);
                // Works out which team's wool is being mined; any other block is ignored.
                Team wt = isTeamWool(st, Team.RED) ? Team.RED : isTeamWool(st, Team.BLUE) ? Team.BLUE : null;
                if (wt == null) continue;
                Glow g = glows.get(dp);
                if (g == null) {
                    // A block display copying the wool's state is spawned at the block's corner,
                    // so it overlaps the block exactly.
                    var display = EntityTypes.BLOCK_DISPLAY.create(level, EntitySpawnReason.EVENT);
                    if (display == null) continue;
                    ((BlockDisplayAccessor) display).sc$setBlockState(st);
                    display.setPos(dp.getX(), dp.getY(), dp.getZ());
                    // A glowing entity's outline takes its scoreboard team colour, which is why
                    // the display joins a red or blue team.
                    display.setGlowingTag(true);
                    level.addFreshEntity(display);
                    g = new Glow();
                    g.id = display.getUUID();
                    g.team = wt;
                    glows.put(dp.immutable(), g);
                    // The colour team is created on first use and reused afterwards.
                    Scoreboard sb = serverRef.getScoreboard();
                    String name = wt == Team.RED ? "sc_wool_glow_red" : "sc_wool_glow_blue";
                    PlayerTeam pt = sb.getPlayerTeam(name);
                    if (pt == null) {
                        pt = sb.addPlayerTeam(name);
                        pt.setColor(Optional.of(wt == Team.RED ? TeamColor.RED : TeamColor.BLUE));
                    }
                    // Entities join a scoreboard team under their scoreboard name, which for
                    // non-players is their UUID string.
                    sb.addPlayerToTeam(display.getScoreboardName(), pt);
                }
                // Refreshed on every tick of mining, so the glow lasts while the player keeps
                // breaking the block.
                g.seen = now;
            }
        }
        // A glow is removed when its block is no longer that team's wool or has gone unseen for
        // more than GLOW_TIMEOUT ticks.
        for (Iterator<Map.Entry<BlockPos, Glow>> it = glows.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<BlockPos, Glow> e = it.next();
            // Example: last seen at tick 100, the glow survives through tick 110 and is removed at
            // tick 111.
            if (!isTeamWool(level.getBlockState(e.getKey()), e.getValue().team) || now - e.getValue().seen > GLOW_TIMEOUT) {
                removeGlow(level, e.getValue());
                it.remove();
            }
        }
    }

    private void removeGlow(ServerLevel level, Glow g) {
        Entity e = level.getEntity(g.id);
        // Does nothing when the display entity cannot be found in the level.
        if (e == null) return;
        if (serverRef != null) {
            Scoreboard sb = serverRef.getScoreboard();
            PlayerTeam pt = sb.getPlayerTeam(g.team == Team.RED ? "sc_wool_glow_red" : "sc_wool_glow_blue");
            // Leaves the colour team before the entity is discarded, so the scoreboard does not
            // keep stale entries.
            if (pt != null && pt.getPlayers().contains(e.getScoreboardName())) sb.removePlayerFromTeam(e.getScoreboardName(), pt);
        }
        e.discard();
    }

    // ===== 大本营 =====

    public boolean isFloatStand(Entity stand) { return floatStands.contains(stand.getUUID()); }

    /**
     * Teams never set up, Team.NONE included, read as 0.
     */
    public int hqHealth(Team team) { return hqHealth.getOrDefault(team, 0); }

    /**
     * Null when the stand is unknown, unloaded or not an armor stand.
     */
    public ArmorStand hqStandForTest(Team team) {
        UUID id = hqStands.get(team);
        return cachedLevel != null && id != null && cachedLevel.getEntity(id) instanceof ArmorStand a ? a : null;
    }

    public void hqStandLastHitForTest(UUID stand, long tick) { standLastHit.put(stand, tick); }

    public void hqWarnLastTickForTest(Team team, long tick) { hqWarnLast.put(team, tick); }

    /**
     * Counts every protected block: the base, beacon, glass and barrel of both HQs.
     */
    public int beaconProtectedCount() { return protectedBlocks.size(); }

    /** True when the hit landed on an HQ stand (and is therefore consumed); enemies take 5 health per 4 s. */
    public boolean onHqStandAttacked(ServerPlayer attacker, Entity stand) {
        Team owner = null;
        // Looks the stand up among both HQ stands; any other entity is not handled here.
        for (Team t : TEAMS) if (stand.getUUID().equals(hqStands.get(t))) owner = t;
        if (owner == null) return false;
        Team attackerTeam = GameStateManager.getInstance().getPlayerTeam(attacker.getUUID());
        // Hits from teammates, from players without a team, or on a stand already at 0 are still
        // consumed but do no damage.
        if (attackerTeam == owner || attackerTeam == Team.NONE || hqHealth(owner) <= 0) return true;
        long now = serverRef != null ? serverRef.getTickCount() : 0L;
        Long last = standLastHit.get(stand.getUUID());
        // Example: hits at ticks 0 and 50 count once, while a hit at tick 80 counts again; at
        // least 19 × 80 = 1520 ticks (76 s) pass between the first and the twentieth damaging hit.
        if (last != null && now - last < HQ_HIT_COOLDOWN) return true;
        standLastHit.put(stand.getUUID(), now);
        // Each damaging hit takes 5 of 100 points, so 20 hits destroy an HQ.
        int hp = Math.max(0, hqHealth(owner) - HQ_HIT_DAMAGE);
        hqHealth.put(owner, hp);
        updateHqName(owner);
        tryWarnHqUnderAttack(owner);
        // At zero the HQ chunk loses its owner through the same path as broken wool, which also
        // ends HQ regeneration for that team.
        if (hp == 0) {
            broadcast(Component.translatable("survival-contract.msg.civ.hq_destroyed", teamName(owner)));
            onWoolBroken(serverRef, cachedLevel, hqChunks.get(owner));
        }
        return true;
    }

    /**
     * Sends at most one warning per team every 100 ticks; returns whether this call sent one.
     */
    public boolean tryWarnHqUnderAttack(Team team) {
        long now = serverRef != null ? serverRef.getTickCount() : 0L;
        Long last = hqWarnLast.get(team);
        // Within the cooldown nothing is sent and the last warning tick is kept.
        if (last != null && now - last < HQ_WARN_COOLDOWN) return false;
        hqWarnLast.put(team, now);
        if (serverRef != null) {
            for (UUID id : GameStateManager.getInstance().getTeamMembers(team)) {
                ServerPlayer p = serverRef.getPlayerList().getPlayer(id);
                if (p != null) p.sendSystemMessage(Component.translatable("survival-contract.msg.civ.hq_under_attack", hqHealth(team)));
            }
        }
        return true;
    }

    /**
     * Shows team name, current health and the 100 maximum on the stand.
     */
    private void updateHqName(Team team) {
        UUID id = hqStands.get(team);
        Entity e = id == null || cachedLevel == null ? null : cachedLevel.getEntity(id);
        if (e != null) e.setCustomName(Component.translatable("survival-contract.msg.civ.hq_name", teamName(team), hqHealth(team), HQ_MAX_HEALTH));
    }

    /** Infinite Regeneration I inside one's own HQ chunk, taken away on leaving it. */
    private void tickHqRegen(MinecraftServer server) {
        GameStateManager gsm = GameStateManager.getInstance();
        for (ServerPlayer p : server.getPlayerList().getPlayers()) {
            Team team = gsm.getPlayerTeam(p.getUUID());
            // Players with no team, or whose team has no HQ, are treated as outside.
            ChunkPos hq = hqChunks.get(team);
            Zone z = hq == null ? null : zones.get(hq);
            // Regeneration applies only while the team still owns its HQ, so a fallen HQ gives
            // none.
            boolean inside = z != null && z.owner == team && p.level() == cachedLevel
                    && ChunkPos.containing(p.blockPosition()).equals(hq);
            MobEffectInstance reg = p.getEffect(MobEffects.REGENERATION);
            // Infinite duration acts as the marker: only infinite Regeneration is removed on
            // leaving, so regeneration from potions is left alone.
            if (inside && (reg == null || !reg.isInfiniteDuration())) p.addEffect(new MobEffectInstance(MobEffects.REGENERATION, -1, 0));
            else if (!inside && reg != null && reg.isInfiniteDuration()) p.removeEffect(MobEffects.REGENERATION);
        }
    }

    // ===== 归属与设施 =====

    public boolean canInteract(ServerPlayer player, BlockPos pos, BlockState state) {
        // Decides whether a player may use a block: team locks come first, then zone ownership.
        Team team = GameStateManager.getInstance().getPlayerTeam(player.getUUID());
        Team owner = containers.get(pos);
        // A team-locked container opens only for that team, whoever owns the chunk.
        if (owner != null) return owner == team;
        Zone z = zones.get(ChunkPos.containing(pos));
        // Positions outside the grid, and unowned chunks, are open to everyone.
        return z == null || z.owner == null || z.owner == team;
    }

    /**
     * Positions outside the grid are ignored; duplicates collapse because facilities are stored as
     * a set.
     */
    public void registerFacility(BlockPos pos) {
        ChunkPos c = ChunkPos.containing(pos);
        if (zones.containsKey(c)) facilities.computeIfAbsent(c, k -> new HashSet<>()).add(pos.immutable());
    }

    /**
     * Team.NONE and positions outside the grid are not locked.
     */
    public void registerContainer(BlockPos pos, Team team) {
        if (team != Team.NONE && zones.containsKey(ChunkPos.containing(pos))) containers.put(pos.immutable(), team);
    }

    // ===== 产出 =====

    public void produceZoneForTest(ServerLevel level, ChunkPos chunk) {
        Zone z = zones.get(chunk);
        if (z != null) produce(level, chunk, z);
    }

    /**
     * Output goes only into containers registered as facilities in this same chunk.
     */
    private void produce(ServerLevel level, ChunkPos chunk, Zone zone) {
        // An unowned zone produces nothing.
        if (zone.owner == null) return;
        List<Container> boxes = containersIn(level, chunk);
        // Without a container, or with a required block missing, the tick is skipped entirely,
        // including bonuses.
        if (boxes.isEmpty() || !prereqMet(level, chunk, zone.type)) return;
        CivilizationProductionConfig cfg = CivilizationProductionConfig.get();
        int count = cfg.zoneCount(zone.type);
        // A count of 0 turns the base output off; the percentage is compared against a roll from 0
        // up to 100.
        if (count > 0 && rng.nextDouble() * 100 < cfg.zoneOutputChancePercent(zone.type)) {
            insert(boxes, new ItemStack(cfg.zoneOutput(zone.type), count));
        }
        List<CivilizationProductionConfig.RBonus> bonuses = cfg.zoneBonuses(zone.type);
        for (int i = 0; i < bonuses.size(); i++) {
            CivilizationProductionConfig.RBonus b = bonuses.get(i);
            // Each bonus is rolled on its own, so several can land in the same tick.
            if (rng.nextDouble() * 100 >= b.chancePercent()) continue;
            int n = b.count();
            // A positive totalCap limits the total a chunk ever gets from this bonus; example: cap
            // 10, 8 given, count 3 gives 2, and later rolls give nothing.
            if (b.totalCap() > 0) {
                Map<Integer, Integer> done = bonusTotals.computeIfAbsent(chunk, k -> new HashMap<>());
                // The running total is tracked by bonus index, so reordering the config list
                // changes which totals apply to which bonus.
                n = Math.min(n, b.totalCap() - done.getOrDefault(i, 0));
                if (n <= 0) continue;
                done.merge(i, n, Integer::sum);
            }
            insert(boxes, new ItemStack(b.items()[rng.nextInt(b.items().length)], n));
        }
    }

    /** Every required block stands among the chunk's registered facilities (lapis wants its furnace at Y <= 0). */
    private boolean prereqMet(ChunkPos chunk, ZoneType type) {
        return prereqMet(cachedLevel, chunk, type);
    }

    /**
     * Checks live block states at the registered positions, so a facility that was broken or
     * replaced no longer counts.
     */
    private boolean prereqMet(ServerLevel level, ChunkPos chunk, ZoneType type) {
        Set<BlockPos> placed = facilities.getOrDefault(chunk, Set.of());
        for (Block req : CivilizationProductionConfig.get().zoneRequireBlocks(type)) {
            boolean found = false;
            for (BlockPos p : placed) {
                // For lapis, a furnace above Y 0 does not meet the furnace requirement.
                if (type == ZoneType.LAPIS && req == Blocks.FURNACE && p.getY() > 0) continue;
                if (prereqBlockMatches(level.getBlockState(p), req)) { found = true; break; }
            }
            if (!found) return false;
        }
        return true;
    }

    /** Copper chests and copper blocks count in any oxidation/waxed stage; any *_wood counts for a *_wood. */
    private static boolean prereqBlockMatches(BlockState state, Block req) {
        Block b = state.getBlock();
        if (b == req) return true;
        // Any copper chest meets a copper chest requirement and any copper block a copper block
        // requirement, whatever their oxidation or wax state.
        for (List<Block> family : List.of(Blocks.COPPER_CHEST.asList(), Blocks.COPPER_BLOCK.asList())) {
            if (family.contains(b) && family.contains(req)) return true;
        }
        // The last rule compares registry paths, so for example any wood block meets a requirement
        // for any other wood block.
        return BuiltInRegistries.BLOCK.getKey(b).getPath().endsWith("_wood")
                && BuiltInRegistries.BLOCK.getKey(req).getPath().endsWith("_wood");
    }

    private List<Container> containersIn(ServerLevel level, ChunkPos chunk) {
        List<Container> out = new ArrayList<>();
        for (BlockPos p : facilities.getOrDefault(chunk, Set.of())) {
            // Only positions whose block entity is a Container count, and a container already
            // listed is not added twice.
            if (level.getBlockEntity(p) instanceof Container c && !out.contains(c)) out.add(c);
        }
        return out;
    }

    /** Merges into existing stacks, then empty slots; what does not fit is lost. */
    private static void insert(List<Container> boxes, ItemStack stack) {
        // Walks each container slot by slot, starting a stack in an empty slot or topping up a
        // matching one; containers are tried in the order given.
        for (Container c : boxes) {
            for (int i = 0; i < c.getContainerSize() && !stack.isEmpty(); i++) {
                ItemStack cur = c.getItem(i);
                if (cur.isEmpty()) {
                    // Splits off no more than one full stack per empty slot.
                    int n = Math.min(stack.getCount(), stack.getMaxStackSize());
                    c.setItem(i, stack.split(n));
                } else if (ItemStack.isSameItemSameComponents(cur, stack) && cur.getCount() < cur.getMaxStackSize()) {
                    int n = Math.min(stack.getCount(), cur.getMaxStackSize() - cur.getCount());
                    cur.grow(n);
                    stack.shrink(n);
                }
            }
            // Marks the container changed so that the new contents are saved.
            c.setChanged();
            // Stops once everything fits; whatever is left after the last container is dropped.
            if (stack.isEmpty()) return;
        }
    }

    /**
     * Counts the zones the team owns beyond its starting nine.
     */
    private int claims(Team team) {
        int owned = 0;
        for (Zone z : zones.values()) if (z.owner == team) owned++;
        // Example: 12 owned zones give 3 claims; losing the HQ and some neighbours cannot take the
        // count below 0.
        return Math.max(0, owned - INITIAL_OWNED);
    }

    private int barrelIntervalSeconds(Team team) {
        CivilizationProductionConfig.SupplyBarrelCfg b = CivilizationProductionConfig.get().supplyBarrel;
        // Example with base 300 s, 10 s per claim and a floor of 120 s: 5 claims give 250 s, while
        // 20 claims would give 100 s, so it becomes 120 s.
        return Math.max(b.minSeconds, b.intervalSeconds - b.reducePerClaimSeconds * claims(team));
    }

    public int barrelIntervalSecondsForTest(Team team) { return barrelIntervalSeconds(team); }

    /** HQ combat supplies and the barrel's pearls / wind charges (and the odd rare item), only into the team's barrel. */
    private void tickSupplies(ServerLevel level, Team team, long now, CivilizationProductionConfig cfg) {
        BlockPos bp = barrels.get(team);
        // If the barrel has been replaced or its chunk unloaded, supplies wait until it is a
        // container again.
        if (bp == null || !(level.getBlockEntity(bp) instanceof Container barrel)) return;
        List<Container> box = List.of(barrel);
        // A missing timer reads as never, so teams that were never set up get nothing.
        if (now >= nextHqSupply.getOrDefault(team, Long.MAX_VALUE)) {
            // The next time is set before the roll, so a failed roll still waits a full interval.
            nextHqSupply.put(team, now + hqSupplyIntervalSeconds(cfg.hqSupplies, claims(team)) * 20L);
            // The interval shrinks with claims through hqSupplyIntervalSeconds, recomputed at each
            // drop.
            if (rng.nextDouble() * 100 < cfg.hqChancePercent()) {
                // Each round adds one of every configured HQ item; baseCount sets the number of
                // rounds.
                for (int i = 0; i < cfg.hqSupplies.baseCount; i++) {
                    for (Item it : cfg.hqItems()) insert(box, new ItemStack(it));
                }
            }
        }
        if (now >= nextBarrel.getOrDefault(team, Long.MAX_VALUE)) {
            nextBarrel.put(team, now + barrelIntervalSeconds(team) * 20L);
            CivilizationProductionConfig.SupplyBarrelCfg sb = cfg.supplyBarrel;
            if (sb.pearlCount > 0) insert(box, new ItemStack(Items.ENDER_PEARL, sb.pearlCount));
            if (sb.windChargeCount > 0) insert(box, new ItemStack(Items.WIND_CHARGE, sb.windChargeCount));
            // The rare roll happens on every barrel drop, and the team is told which item arrived.
            if (rng.nextInt(100) < sb.rareChancePercent) {
                List<Item> rare = cfg.supplyBarrelRareItems();
                ItemStack r = new ItemStack(rare.get(rng.nextInt(rare.size())));
                Component name = r.getHoverName();
                insert(box, r);
                for (UUID id : GameStateManager.getInstance().getTeamMembers(team)) {
                    ServerPlayer p = serverRef.getPlayerList().getPlayer(id);
                    if (p != null) p.sendSystemMessage(Component.translatable("survival-contract.msg.civ.rare_supply", name));
                }
            }
        }
    }

    private void spawnZoneMob(ServerLevel level, ChunkPos chunk, String id, double maxHealth, int cap) {
        Set<UUID> mobs = zoneMobs.computeIfAbsent(chunk, k -> new HashSet<>());
        // Dead or vanished mobs are dropped first, so the cap counts only live ones.
        mobs.removeIf(u -> { Entity e = level.getEntity(u); return e == null || !e.isAlive(); });
        // At or over the cap, nothing spawns this time.
        if (mobs.size() >= cap) return;
        Entity e = create(level, id);
        if (e == null) return;
        // Picks a random column inside the chunk and stands the mob on its surface.
        prepareSpawn(level, surface(level, chunk.getMinBlockX() + rng.nextInt(16), chunk.getMinBlockZ() + rng.nextInt(16)), e, maxHealth);
        level.addFreshEntity(e);
        mobs.add(e.getUUID());
        spawned.add(e.getUUID());
    }

    private static Entity create(ServerLevel level, String id) {
        // Ids without a namespace are treated as vanilla ones.
        EntityType<?> type = BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(id.contains(":") ? id : "minecraft:" + id));
        return type == null ? null : type.create(level, EntitySpawnReason.EVENT);
    }

    /** Animals up to the cap; a villager now and then; while one lives, emeralds for the owner's containers. */
    private void tickWildlife(ServerLevel level, ChunkPos chunk, Zone zone, CivilizationProductionConfig.WildlifeCfg w) {
        Set<UUID> mobs = zoneMobs.computeIfAbsent(chunk, k -> new HashSet<>());
        mobs.removeIf(u -> { Entity e = level.getEntity(u); return e == null || !e.isAlive(); });
        boolean villager = false;
        int animals = 0;
        // Every live tracked mob that is not a villager counts as an animal.
        for (UUID u : mobs) { if (level.getEntity(u) instanceof Villager) villager = true; else animals++; }
        String[] kinds = {"cow", "sheep", "pig", "chicken"};
        // Adds at most animalPerInterval animals per run and stops once the count reaches
        // animalCap; a failed creation still uses up a slot.
        for (int i = 0; i < w.animalPerInterval && animals < w.animalCap; i++, animals++) {
            Entity e = create(level, kinds[rng.nextInt(kinds.length)]);
            if (e == null) continue;
            BlockPos at = surface(level, chunk.getMinBlockX() + rng.nextInt(16), chunk.getMinBlockZ() + rng.nextInt(16));
            e.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            level.addFreshEntity(e);
            mobs.add(e.getUUID());
            spawned.add(e.getUUID());
        }
        // A live villager yields emeralds into the zone's containers when the zone is owned;
        // unlike produce, no prerequisites are checked.
        if (villager) {
            if (zone.owner != null) insert(containersIn(level, chunk), new ItemStack(Items.EMERALD, w.emeraldCount));
        } else if (rng.nextInt(100) < w.villagerChancePercent) {
            Villager v = EntityTypes.VILLAGER.create(level, EntitySpawnReason.EVENT);
            if (v != null) {
                BlockPos at = surface(level, chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 8);
                v.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
                level.addFreshEntity(v);
                mobs.add(v.getUUID());
                spawned.add(v.getUUID());
            }
        }
    }

    // ===== 守护 =====

    /** Diamond: tamed zombie horse with an iron-spear zombie; alloy: camel husk carrying a golden-spear husk and a parched. Mount first. */
    public List<Mob> spawnGuardian(ServerLevel level, ChunkPos chunk, boolean diamond) {
        List<Mob> out = new ArrayList<>();
        BlockPos at = surface(level, chunk.getMinBlockX() + 8, chunk.getMinBlockZ() + 8);
        if (diamond) {
            var horse = EntityTypes.ZOMBIE_HORSE.create(level, EntitySpawnReason.EVENT);
            var zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.EVENT);
            // If any part fails to create, nothing is spawned and the list comes back empty.
            if (horse == null || zombie == null) return out;
            horse.setTamed(true);
            zombie.setItemSlot(EquipmentSlot.HEAD, new ItemStack(Items.IRON_HELMET));
            zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SPEAR));
            out.add(horse);
            out.add(zombie);
        } else {
            var camel = EntityTypes.CAMEL_HUSK.create(level, EntitySpawnReason.EVENT);
            var husk = EntityTypes.HUSK.create(level, EntitySpawnReason.EVENT);
            var parched = EntityTypes.PARCHED.create(level, EntitySpawnReason.EVENT);
            if (camel == null || husk == null || parched == null) return out;
            husk.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.GOLDEN_SPEAR));
            out.add(camel);
            out.add(husk);
            out.add(parched);
        }
        // Registered under the chunk, so hasLiveGuardian and containMobs can find them.
        Set<UUID> reg = guardians.computeIfAbsent(chunk, k -> new HashSet<>());
        for (Mob m : out) {
            m.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            m.addTag(GUARDIAN_TAG);
            // Every guardian gets permanent Resistance II, Speed II and Fire Resistance.
            m.addEffect(new MobEffectInstance(MobEffects.RESISTANCE, -1, 1));
            m.addEffect(new MobEffectInstance(MobEffects.SPEED, -1, 1));
            m.addEffect(new MobEffectInstance(MobEffects.FIRE_RESISTANCE, -1, 0));
            level.addFreshEntity(m);
            reg.add(m.getUUID());
            fireProof.add(m.getUUID());
            spawned.add(m.getUUID());
        }
        // Riders mount only after everything has been added to the level; index 0 is always the
        // mount.
        for (int i = 1; i < out.size(); i++) out.get(i).startRiding(out.get(0));
        return out;
    }

    private boolean hasLiveGuardian(ChunkPos chunk) {
        Set<UUID> ids = guardians.get(chunk);
        if (ids == null || cachedLevel == null) return false;
        for (UUID id : ids) {
            Entity e = cachedLevel.getEntity(id);
            if (e != null && e.isAlive()) return true;
        }
        return false;
    }

    public Set<UUID> guardiansForTest(ChunkPos chunk) { return guardians.get(chunk); }

    /**
     * A null set removes the chunk's entry; otherwise a copy is stored.
     */
    public void setGuardiansForTest(ChunkPos chunk, Set<UUID> ids) {
        if (ids == null) guardians.remove(chunk); else guardians.put(chunk, new HashSet<>(ids));
    }

    public void containMobsForTest(ServerLevel level) { containMobs(level); }

    /** Drops dead or vanished guardians; a live one outside its chunk is put back at the chunk centre. */
    private void containMobs(ServerLevel level) {
        for (Iterator<Map.Entry<ChunkPos, Set<UUID>>> it = guardians.entrySet().iterator(); it.hasNext(); ) {
            Map.Entry<ChunkPos, Set<UUID>> e = it.next();
            ChunkPos c = e.getKey();
            // Guardians that are dead or missing from the level are dropped.
            e.getValue().removeIf(id -> { Entity m = level.getEntity(id); return m == null || !m.isAlive(); });
            // A chunk with no guardians left is forgotten, which makes it claimable.
            if (e.getValue().isEmpty()) { it.remove(); continue; }
            for (UUID id : e.getValue()) {
                Entity m = level.getEntity(id);
                // A guardian still inside its own chunk stays put; one that strayed is moved back
                // to the centre surface.
                if (ChunkPos.containing(m.blockPosition()).equals(c)) continue;
                BlockPos at = surface(level, c.getMinBlockX() + 8, c.getMinBlockZ() + 8);
                m.setPos(at.getX() + 0.5, at.getY(), at.getZ() + 0.5);
            }
        }
    }

    public void sweepGuardianFireForTest(ServerLevel level) { sweepGuardianFire(level); }

    public void trackCivZombieHorseForTest(Entity horse) { fireProof.add(horse.getUUID()); }

    private void sweepGuardianFire(ServerLevel level) {
        for (UUID id : fireProof) {
            Entity e = level.getEntity(id);
            // Any fire on a tracked entity is put out at once, every tick.
            if (e != null && e.isOnFire()) e.setRemainingFireTicks(0);
        }
    }

    // ===== 商人 =====

    private List<MerchantOffer> rollOffers(ServerLevel level, CivTradeConfig trade) {
        List<MerchantOffer> list = new ArrayList<>();
        for (CivTradeConfig.GoodCfg g : trade.merchant.goods) {
            String type = g.type == null ? "" : g.type.trim();
            // A null type is treated as an empty string; counts below 1 become 1.
            int n = Math.max(1, g.count);
            ItemStack product;
            String category;
            switch (type) {
                case "随机附魔书" -> {
                    product = new ItemStack(Items.ENCHANTED_BOOK);
                    // A random book holds one of five enchantments at level 1 to 3.
                    ResourceKey<Enchantment> key = List.of(Enchantments.SHARPNESS, Enchantments.PROTECTION,
                            Enchantments.EFFICIENCY, Enchantments.UNBREAKING, Enchantments.POWER).get(rng.nextInt(5));
                    ItemEnchantments.Mutable mut = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
                    // The enchantment is resolved through the level's registry, which throws if it
                    // is not present.
                    mut.set(enchantment(level, key), 1 + rng.nextInt(3));
                    product.set(DataComponents.STORED_ENCHANTMENTS, mut.toImmutable());
                    category = "附魔书";
                }
                case "随机武器装备" -> {
                    product = randomGear(level);
                    category = "武器装备";
                }
                case "随机药水" -> {
                    List<Holder<Potion>> potions = List.of(Potions.STRONG_HEALING, Potions.STRONG_SWIFTNESS, Potions.STRENGTH,
                            Potions.REGENERATION, Potions.FIRE_RESISTANCE, Potions.INVISIBILITY, Potions.NIGHT_VISION);
                    product = PotionContents.createItemStack(Items.POTION, potions.get(rng.nextInt(potions.size())));
                    category = "药水";
                }
                case "回城卷轴" -> {
                    product = createReturnScroll();
                    category = "回城卷轴";
                }
                default -> {
                    Item it = CivTradeConfig.item(type, null);
                    // An entry whose id does not resolve to an item is skipped rather than
                    // stocked.
                    if (it == null) continue;
                    product = new ItemStack(it);
                    category = "物品";
                }
            }
            // The roll happens once, so every purchase of an offer yields the same item with the
            // same enchantments or potion.
            product.setCount(n);
            list.add(new MerchantOffer(product, g.cost, category));
        }
        return list;
    }

    private ItemStack randomGear(ServerLevel level) {
        Item[] items = {Items.DIAMOND_SWORD, Items.IRON_SWORD, Items.BOW, Items.DIAMOND_HELMET,
                Items.DIAMOND_CHESTPLATE, Items.IRON_LEGGINGS, Items.DIAMOND_BOOTS};
        Item item = items[rng.nextInt(items.length)];
        ItemStack stack = new ItemStack(item);
        // Bows get Power, swords Sharpness, and the armour pieces Protection.
        ResourceKey<Enchantment> main = item == Items.BOW ? Enchantments.POWER
                : (item == Items.DIAMOND_SWORD || item == Items.IRON_SWORD) ? Enchantments.SHARPNESS : Enchantments.PROTECTION;
        ItemEnchantments.Mutable mut = new ItemEnchantments.Mutable(ItemEnchantments.EMPTY);
        mut.set(enchantment(level, main), 1 + rng.nextInt(3));
        // Half the time Unbreaking at level 1 to 3 is added as well.
        if (rng.nextBoolean()) mut.set(enchantment(level, Enchantments.UNBREAKING), 1 + rng.nextInt(3));
        stack.set(DataComponents.ENCHANTMENTS, mut.toImmutable());
        return stack;
    }

    /**
     * Throws when the key is missing from the registry rather than returning null.
     */
    private static Holder<Enchantment> enchantment(ServerLevel level, ResourceKey<Enchantment> key) {
        return level.registryAccess().lookupOrThrow(Registries.ENCHANTMENT).getOrThrow(key);
    }

    /**
     * Null before setup or while the merchant is unloaded.
     */
    public Entity merchantEntity(Team team) {
        UUID id = merchants.get(team);
        return id == null || cachedLevel == null ? null : cachedLevel.getEntity(id);
    }

    public BlockPos merchantPosForTest(Team team) {
        Entity e = merchantEntity(team);
        return e == null ? null : e.blockPosition();
    }

    public int woolCostForTest(Team team) { return woolCost.getOrDefault(team, 0); }

    /**
     * Both teams share the same offers, so the team argument is not used.
     */
    public List<MerchantOffer> merchantOffersForTest(Team team) { return offers; }

    private void openMerchant(ServerPlayer player, Team team) {
        // A fresh window is made for each opening, so nothing carries over between sessions.
        MerchantContainer box = new MerchantContainer(team);
        fillMerchant(box);
        player.openMenu(new SimpleMenuProvider((id, inv, p) -> ChestMenu.threeRows(id, inv, box),
                Component.translatable("survival-contract.msg.civ.merchant_title")));
    }

    /**
     * Slot 0 shows the team's wool at its current price; offers fill slots 1 to 26, and any beyond
     * 26 are not shown.
     */
    private void fillMerchant(MerchantContainer box) {
        box.setItem(0, priced(teamWoolStack(box.team, 1), woolCost.getOrDefault(box.team, 0)));
        // The loop bound stops before the 27-slot window overflows.
        for (int i = 0; i < offers.size() && i + 1 < box.getContainerSize(); i++) {
            box.setItem(i + 1, priced(offers.get(i).product().copy(), offers.get(i).cost()));
        }
    }

    /**
     * Renames the shown stack by appending its cost; the name is display only and is not copied
     * onto the item that is sold.
     */
    private static ItemStack priced(ItemStack shown, int cost) {
        shown.set(DataComponents.CUSTOM_NAME, Component.literal(shown.getHoverName().getString() + " §e" + cost + "分"));
        return shown;
    }

    /** Called from the menu's click hook on both sides; any click inside the merchant window is consumed. */
    public static boolean handleMerchantGuiClick(AbstractContainerMenu menu, Player player, int slotIndex) {
        // Any other menu is left to vanilla.
        if (!(menu instanceof ChestMenu cm) || !(cm.getContainer() instanceof MerchantContainer box)) return false;
        // Purchases happen only on the server and only for slots inside the 27-slot shop; clicks
        // in the player inventory part are consumed without buying.
        if (player instanceof ServerPlayer sp && slotIndex >= 0 && slotIndex < box.getContainerSize()) {
            INSTANCE.buyFromMerchant(sp, GameStateManager.getInstance().getPlayerTeam(sp.getUUID()), slotIndex);
            INSTANCE.fillMerchant(box);
        }
        // True on the client as well, so a click never moves an item in either side's view.
        return true;
    }

    /** Slot 0 is the team's wool (80, +4 a buy, cap 320, per team); slot n is offers[n-1]. True = click consumed. */
    public boolean buyFromMerchant(ServerPlayer player, Team team, int slot) {
        GameStateManager gsm = GameStateManager.getInstance();
        // Slots past the last offer and players without a team buy nothing and return false.
        if (slot < 0 || slot > offers.size() || team == Team.NONE) return false;
        int cost = slot == 0 ? woolCost.getOrDefault(team, 0) : offers.get(slot - 1).cost();
        int score = gsm.getScore(player.getUUID());
        // With too little score, the click is still consumed and the player is told both the price
        // and their score.
        if (score < cost) {
            player.sendSystemMessage(Component.translatable("survival-contract.msg.civ.not_enough_score", cost, score));
            return true;
        }
        // deductScore is a no-op in civilization, so the price is taken with setScore.
        gsm.setScore(player.getUUID(), score - cost);
        ItemStack bought;
        if (slot == 0) {
            bought = teamWoolStack(team, 1);
            CivTradeConfig.MerchantCfg m = CivTradeConfig.get().merchant;
            // Each wool sale raises that team's next price by a step, up to a ceiling; example
            // with step 4 and cap 320: 316 becomes 320 and stays there.
            woolCost.put(team, Math.min(m.woolMaxCost, cost + m.woolCostStep));
        } else {
            bought = offers.get(slot - 1).product().copy();
        }
        // Anything that does not fit in the inventory is dropped at the player.
        if (!player.getInventory().add(bought)) McCompat.drop(player, bought, false);
        return true;
    }

    public boolean useReturnScroll(ServerPlayer player, InteractionHand hand) {
        ItemStack stack = player.getItemInHand(hand);
        if (!isReturnScroll(stack)) return false;
        // Before setup the player's own level is used.
        ServerLevel level = cachedLevel != null ? cachedLevel : player.level();
        BlockPos home = GameStateManager.getInstance().getRespawnPoint(player.getUUID());
        // Without a respawn point the scroll is neither used nor consumed.
        if (home == null) return false;
        player.teleportTo(level, home.getX() + 0.5, home.getY(), home.getZ() + 0.5, Set.of(),
                player.getYRot(), player.getXRot(), false);
        // One scroll is used up per teleport.
        stack.shrink(1);
        return true;
    }

    // ===== 回收箱 =====

    public SimpleContainer recycleBoxForTest(Team team) { return recycleBoxes.get(team); }

    /**
     * Lets tests choose who gets recycle points.
     */
    public void setRecycleOpenerForTest(Team team, UUID player) { recycleOpener.put(team, player); }

    public List<UUID> recyclePiglinIdsForTest() { return new ArrayList<>(piglins.keySet()); }

    /** Iron golems leave these alone (MobTargetMixin). */
    public boolean isRecyclePiglin(UUID id) { return piglins.containsKey(id); }

    /** Priced items are taken out and scored: all to the recorded opener, else split evenly across the team. */
    private void recycle(RecycleBox box) {
        double total = 0;
        // Items are taken out while the guard is up, so setChanged cannot start another pass.
        box.scoring = true;
        for (int i = 0; i < box.getContainerSize(); i++) {
            ItemStack s = box.getItem(i);
            Double price = s.isEmpty() ? null : recyclePrices.get(s.getItem());
            if (price == null) continue;
            total += price * s.getCount();
            // Removing the item with no update does not fire setChanged, so the guard is not
            // leaned on here.
            box.removeItemNoUpdate(i);
        }
        box.scoring = false;
        // Example: five items priced 0.3 make 1.5, so 1 point is paid and 0.5 waits for the next
        // deposit.
        box.carry += total;
        int points = (int) Math.floor(box.carry);
        if (points <= 0) return;
        box.carry -= points;
        GameStateManager gsm = GameStateManager.getInstance();
        UUID opener = recycleOpener.get(box.team);
        // The whole amount goes to the last player of the team to open the box.
        if (opener != null) {
            gsm.addScore(opener, points);
            return;
        }
        List<UUID> members = gsm.getTeamMembers(box.team);
        // Without an opener, points are split evenly and the remainder is lost: 7 points among 3
        // members give 2 each.
        int share = points / Math.max(1, members.size());
        if (share > 0) for (UUID id : members) gsm.addScore(id, share);
    }

    // ===== 死亡羊毛 =====

    /** Own-team wool is kept instead of dropped and comes back once on respawn. */
    public boolean handleDeathDrop(ServerPlayer player, ItemStack stack) {
        // Returns true when the stack should be kept instead of dropped; anything but own-team
        // wool on a dying player is left alone.
        if (stack.isEmpty() || !player.isDeadOrDying()) return false;
        Team team = GameStateManager.getInstance().getPlayerTeam(player.getUUID());
        if (team == Team.NONE || !stack.is(woolBlock(team).asItem())) return false;
        // Counts add up over several stacks, and they restart after each respawn.
        deathWool.merge(player.getUUID(), stack.getCount(), Integer::sum);
        return true;
    }

    public void onRespawn(ServerPlayer player, boolean alive) {
        Integer n = deathWool.remove(player.getUUID());
        if (n == null) return;
        Team team = GameStateManager.getInstance().getPlayerTeam(player.getUUID());
        // Gives the wool back in stacks of up to 64, so 150 comes back as 64, 64 and 22, with any
        // that do not fit dropped.
        for (int left = n; left > 0; left -= 64) {
            ItemStack s = teamWoolStack(team, Math.min(64, left));
            if (!player.getInventory().add(s)) McCompat.drop(player, s, false);
        }
    }

    // ===== 工具 =====

    private static Component teamName(Team team) {
        // Any team other than RED is named blue.
        return Component.translatable(team == Team.RED ? "survival-contract.gui.team.red_plain" : "survival-contract.gui.team.blue_plain");
    }

    /**
     * Does nothing before setup.
     */
    private void broadcast(Component msg) {
        if (serverRef == null) return;
        for (ServerPlayer p : serverRef.getPlayerList().getPlayers()) p.sendSystemMessage(msg);
    }
}
