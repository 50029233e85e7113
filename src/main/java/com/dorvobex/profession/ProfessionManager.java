/*
 * Singleton that stores each player's chosen profession by UUID and applies that profession's
 * perks on the server. Callers set or read a profession, hand out its starting kit with
 * giveStartingItems, and ask isImmuneToChallenge whether a challenge's penalty applies to that
 * player. tickPerks is the per-player tick entry: it keeps miner Haste in sync, turns active
 * challenges into potion effects or extra air loss, and settles food bonuses by pairing the food
 * recorded in onFoodUseStart with the next rise in food level. tryThiefSteal strips equipment or
 * executes a mob, gated by a per-player cooldown. All state lives in UUID-keyed HashMaps that
 * onServerStart and clearAll reset together.
 */
package com.dorvobex.profession;

import java.util.UUID;

import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;

public class ProfessionManager {
    /**
     * Eagerly created shared instance; the private constructor means this is the only one, and
     * getInstance returns it.
     */
    public static final ProfessionManager INSTANCE = new ProfessionManager();
    
    /**
     * Each constant bundles two display names, a long and a short description, and its starting
     * kit; only startingItems and the enum identity itself are read by the logic in this class.
     */
    public enum Profession {
        NONE("无职业", "None", 
            "无特殊能力\n不携带任何初始物品\n初始 +10 分",
            "无免疫特权，初始 +10 分", 
            new ProfessionItems()),
        CHEF("大厨", "Chef", 
            "将非肉类食物的饥饿值与饱和度下降目标变为等量提升\n全队有效\n自身食用面包和烤马铃薯不会因违反目标而扣分",
            "自身食用面包和烤马铃薯不会因违反目标而扣分",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.BAKED_POTATO, 16), new ItemStack(net.minecraft.world.item.Items.BREAD, 16), new ItemStack(net.minecraft.world.item.Items.SMOKER))),
        WARRIOR("斗士", "Warrior", 
            "使用熟肉类后获得1min的力量2效果\n自身不受食用肉类造成的扣分影响",
            "自身不受食用肉类造成的扣分影响",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.COOKED_BEEF, 2), new ItemStack(net.minecraft.world.item.Items.COOKED_PORKCHOP, 2), new ItemStack(net.minecraft.world.item.Items.COOKED_MUTTON, 2), new ItemStack(net.minecraft.world.item.Items.COOKED_CHICKEN, 2), new ItemStack(net.minecraft.world.item.Items.IRON_SWORD))),
        SCOUT("斥候", "Scout", 
            "移动和跳跃和氧气值的削弱目标改为等量增加\n自身不会因违反跳跃目标而扣分\n使用药水也不会被扣分",
            "自身不会因违反跳跃目标而扣分，使用药水也不会被扣分",
            new ProfessionItems(createPotion(net.minecraft.world.item.Items.POTION, net.minecraft.world.item.alchemy.Potions.STRONG_SWIFTNESS), createPotion(net.minecraft.world.item.Items.POTION, net.minecraft.world.item.alchemy.Potions.STRONG_LEAPING), createPotion(net.minecraft.world.item.Items.SPLASH_POTION, net.minecraft.world.item.alchemy.Potions.FIRE_RESISTANCE))),
        ARCHER("弓手", "Archer", 
            "使用弓箭、弩、投掷三叉戟时造成伤害提升50%\n自身的远程攻击不受「攻击伤害降低」目标的影响（近战仍受影响）\n初始弓附带力量3与耐久5",
            "自身的远程攻击不受「攻击伤害降低」目标的影响（近战仍受影响）",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.BOW), new ItemStack(net.minecraft.world.item.Items.ARROW, 8))),
        MINER("矿工", "Miner", 
            "手持任意镐时获得无限时间的急迫2\n挖掘/获得钻石、绿宝石、下界合金锭不扣分\n初始金镐附有效率4与耐久3，且不可破坏",
            "挖掘或获得钻石、绿宝石、下界合金锭不扣分",
            new ProfessionItems(createDurabilityIronPickaxe(), new ItemStack(net.minecraft.world.item.Items.GOLDEN_PICKAXE))),
        ARTISAN("工匠", "Artisan", 
            "初始携带工作台、砂轮、铁砧\n自身免疫因违反使用/获得附魔台和铁砧规则而扣分\n合成工具或武器时50%概率获得耐久2，另有10%概率获得经验修补；合成工具另有10%概率获得效率4，合成武器另有10%概率获得锋利3（各附魔可叠加）",
            "自身免疫因违反使用/获得附魔台和铁砧规则而扣分",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.CRAFTING_TABLE), new ItemStack(net.minecraft.world.item.Items.GRINDSTONE), new ItemStack(net.minecraft.world.item.Items.ANVIL))),
        FOOL("行商", "Trader", 
            "初始携带32金锭和8个金苹果\n自身获得金锭和任意金质物品方块时免疫扣分\n免疫违反村民交易扣分\n与村民交易时，必定获得双倍奖励\n每次猪灵交易结束时，15%概率额外随机获得以下四种礼物之一并直接放入物品栏：哭泣黑曜石、末影珍珠、灵魂疾行铁靴、抗火药水",
            "获得金锭和任意金质物品时免疫扣分，免疫违反村民交易扣分",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.GOLD_INGOT, 32), new ItemStack(net.minecraft.world.item.Items.GOLDEN_APPLE, 8))),
        JESTER("愚者", "Fool", 
            "初始携带1个绿宝石\n免疫任意获得物品会扣分的规则（获得禁止类物品不会被没收）\n丢出一颗钻石或绿宝石后，随机获得6~8个生存模式可非作弊获得的物品/方块",
            "免疫任意获得物品会扣分的规则（获得禁止类物品不会被没收）",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.EMERALD))),
        MUSICIAN("乐师", "Musician",
            "手持木棍或烈焰棒互动音符盒演奏：正面音色为半径16格内的友方（含自身）施加对应效果；负面音色（黑暗/不祥之兆/虚弱）对敌方生效\n" +
            "持续演奏（间隔≤2秒）时每演奏1次，友方状态时长+15秒（可叠加，至多10分钟），自身时长仅刷新\n" +
            "5秒内演奏3种不同音色：所有友方获得15秒随机正面状态（从所奏音色的正面效果中随机）\n" +
            "敲击底鼓/颤音琴/小号音色：半径16格内除自身与队友外的所有生物受到2点真实伤害并被小幅击退（每1秒最多一次）\n" +
            "解锁手鼓：获得成就「与火共舞」后，主手持音符盒、副手持任意方块，主手右键空气或音符盒即以副手方块对应的音色演奏（等同木棍效果，含音波攻击与合奏）\n" +
            "免疫负面状态效果（凋零除外）\n" +
            "初始携带1个音符盒",
            "免疫负面状态效果（凋零除外）",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.NOTE_BLOCK))),
        THIEF("盗贼", "Thief",
            "靠近生物并右键：夺取其手持武器/工具、副手与全身装备（卫道士的铁斧、骷髅的弓、溺尸的三叉戟等一并夺走）\n对可掉落头颅的生物（僵尸/尸壳/溺尸/骷髅/流浪者/沼骸/凋灵骷髅/苦力怕/猪灵），右键直接击杀并夺取其头颅\n以上效果每 2 分钟触发一次\n初始携带抢夺3与经验修补的铁斧\n免疫被敌对生物击杀造成的规则扣分",
            "免疫被敌对生物击杀造成的规则扣分",
            new ProfessionItems(new ItemStack(net.minecraft.world.item.Items.IRON_AXE)));
        
        public final String chineseName;
        public final String englishName;
        public final String description;
        public final String hudDesc;
        /**
         * Template stacks shared by every player with this profession; giveStartingItems copies
         * each one before enchanting or inserting it, so these templates are never modified here.
         */
        public final ItemStack[] startingItems;
        
        Profession(String chineseName, String englishName, String description, String hudDesc, ProfessionItems items) {
            this.chineseName = chineseName;
            this.englishName = englishName;
            this.description = description;
            this.hudDesc = hudDesc;
            // Unwraps the varargs record, so NONE, built with no items, ends up with an empty
            // array and hands out nothing.
            this.startingItems = items.items;
        }
    }
    
    /**
     * Varargs wrapper that lets each enum constant pass any number of stacks as a single
     * constructor argument.
     */
    private static record ProfessionItems(ItemStack... items) {}
    
    /**
     * Players with no entry read as NONE through getOrDefault, but hasChosenProfession still tells
     * an explicit NONE apart from never having chosen.
     */
    private final java.util.Map<UUID, Profession> playerProfessions = new java.util.HashMap<>();
    private net.minecraft.server.MinecraftServer server;
    
    private ProfessionManager() {}
    
    public static ProfessionManager getInstance() {
        return INSTANCE;
    }
    
    /**
     * Resets the same four maps as clearAll and also keeps the server reference; perkNotified is
     * not touched here and is cleared only by clearPerkFlags.
     */
    public void onServerStart(net.minecraft.server.MinecraftServer server) {
        this.server = server;
        playerProfessions.clear();
        pendingEats.clear();
        lastFoodLevels.clear();
        thiefCooldownUntil.clear();
    }
    
    public Profession getPlayerProfession(UUID playerId) {
        return playerProfessions.getOrDefault(playerId, Profession.NONE);
    }
    
    public void setPlayerProfession(UUID playerId, Profession profession) {
        playerProfessions.put(playerId, profession);
    }
    
    /**
     * True even when the stored choice is NONE, because it checks for a key rather than for a
     * value.
     */
    public boolean hasChosenProfession(UUID playerId) {
        return playerProfessions.containsKey(playerId);
    }
    
    /**
     * Returns a snapshot copy, so callers can iterate or edit it without changing the live
     * assignments.
     */
    public java.util.Map<UUID, Profession> getAllProfessions() {
        return new java.util.HashMap<>(playerProfessions);
    }
    
    public void clearAll() {
        playerProfessions.clear();
        pendingEats.clear();
        lastFoodLevels.clear();
        thiefCooldownUntil.clear();
    }
    
    /**
     * Wipes the player's entire inventory first, then adds the kit, so anything they carried is
     * lost.
     */
    public void giveStartingItems(ServerPlayer player) {
        Profession prof = getPlayerProfession(player.getUUID());
        player.getInventory().clearContent();
        // Enchantment holders must be resolved from the player's level registries, so this lookup
        // is passed to every enchant call.
        var registries = player.level().registryAccess();
        for (ItemStack stack : prof.startingItems) {
            // Copying keeps the enum's shared template untouched; enchanting the template directly
            // would leak enchantments into every later kit.
            ItemStack copy = stack.copy();
            // 弓：力量3 + 耐久5
            if (copy.is(net.minecraft.world.item.Items.BOW)) {
                enchant(copy, registries, net.minecraft.world.item.enchantment.Enchantments.POWER, 3);
                enchant(copy, registries, net.minecraft.world.item.enchantment.Enchantments.UNBREAKING, 5);
            }
            // 金镐：效率4 + 耐久3 + 不可破坏
            else if (copy.is(net.minecraft.world.item.Items.GOLDEN_PICKAXE)) {
                enchant(copy, registries, net.minecraft.world.item.enchantment.Enchantments.EFFICIENCY, 4);
                enchant(copy, registries, net.minecraft.world.item.enchantment.Enchantments.UNBREAKING, 3);
                copy.set(net.minecraft.core.component.DataComponents.UNBREAKABLE, net.minecraft.util.Unit.INSTANCE);
            }
            // 铁斧：抢夺3 + 经验修补
            else if (copy.is(net.minecraft.world.item.Items.IRON_AXE)) {
                enchant(copy, registries, net.minecraft.world.item.enchantment.Enchantments.LOOTING, 3);
                enchant(copy, registries, net.minecraft.world.item.enchantment.Enchantments.MENDING, 1);
            }
            // Items are applied by type, so any other stack in a kit, such as the miner's worn
            // iron pickaxe, is added without enchantments.
            player.getInventory().add(copy);
        }
    }

    /**
     * Adds or overwrites a single enchantment at the given level while keeping any enchantments
     * the stack already has.
     */
    private static void enchant(ItemStack stack, net.minecraft.core.HolderLookup.Provider registries,
                                net.minecraft.resources.ResourceKey<net.minecraft.world.item.enchantment.Enchantment> key, int level) {
        net.minecraft.core.Holder<net.minecraft.world.item.enchantment.Enchantment> holder =
                registries.lookupOrThrow(net.minecraft.core.registries.Registries.ENCHANTMENT).getOrThrow(key);
        // Starts from the stack's current enchantment component, or the empty set when there is
        // none, so repeated calls build up; for example POWER 3 followed by UNBREAKING 5 leaves
        // both on the bow.
        net.minecraft.world.item.enchantment.ItemEnchantments.Mutable mut =
                new net.minecraft.world.item.enchantment.ItemEnchantments.Mutable(
                        stack.getOrDefault(net.minecraft.core.component.DataComponents.ENCHANTMENTS,
                                net.minecraft.world.item.enchantment.ItemEnchantments.EMPTY));
        // Setting an enchantment that is already present replaces its level rather than adding to
        // it.
        mut.set(holder, level);
        stack.set(net.minecraft.core.component.DataComponents.ENCHANTMENTS, mut.toImmutable());
    }

    /** 用药水 holder 构造药水物品。 */
    private static ItemStack createPotion(net.minecraft.world.item.Item item,
                                          net.minecraft.core.Holder<net.minecraft.world.item.alchemy.Potion> potion) {
        return net.minecraft.world.item.alchemy.PotionContents.createItemStack(item, potion);
    }
    
    /**
     * Maps a profession to the challenge ids whose penalties it ignores; every unlisted id, every
     * id for NONE, ARCHER and MUSICIAN, and players with no profession all yield false.
     */
    public boolean isImmuneToChallenge(UUID playerId, String challengeId) {
        Profession prof = getPlayerProfession(playerId);
        // The switch covers every enum constant with no default branch, so adding a profession
        // without a case here stops this from compiling.
        return switch (prof) {
            case NONE -> false;
            case CHEF -> switch (challengeId) {
                case "no_eat_bread", "no_eat_potato" -> true;
                default -> false;
            };
            case WARRIOR -> switch (challengeId) {
                case "no_eat_beef", "no_eat_pork", "no_eat_mutton", "no_eat_chicken",
                     "hypoglycemia", "brittle_bones" -> true;
                default -> false;
            };
            case SCOUT -> switch (challengeId) {
                case "no_jump", "no_potions" -> true;
                default -> false;
            };
            case ARCHER -> false; // 弓手不直接免疫任何目标
            case MINER -> switch (challengeId) {
                case "no_diamond", "no_netherite", "no_gold", "dust_lung" -> true;
                default -> false;
            };
            case ARTISAN -> switch (challengeId) {
                case "no_enchanting", "no_anvil" -> true;
                default -> false;
            };
            case FOOL -> switch (challengeId) {
                case "no_gold", "no_villager_trade" -> true;
                default -> false;
            };
            case JESTER -> switch (challengeId) {
                case "no_diamond", "no_gold", "no_netherite", "no_lapis", "no_potions" -> true;
                default -> false;
            };
            case MUSICIAN -> false; // 乐师不直接免疫任何目标
            case THIEF -> switch (challengeId) {
                // 免疫被敌对生物击杀导致的规则扣分
                case "no_killed_by_zombie", "no_killed_by_skeleton", "no_killed_by_spider",
                     "no_killed_by_creeper", "no_killed_by_witch", "no_killed_by_enderman",
                     "no_killed_by_blaze", "no_killed_by_drowned", "no_killed_by_magma_cube" -> true;
                default -> false;
            };
        };
    }
    
    /** 职业效果提示：每个玩家的每个 key 只告知一次。 */
    private final java.util.Map<UUID, java.util.Set<String>> perkNotified = new java.util.HashMap<>();

    /**
     * Keys are remembered per player, so the same key can still notify a different player once.
     */
    public void notifyPerkOnce(ServerPlayer player, String key, net.minecraft.network.chat.Component message) {
        var keys = perkNotified.computeIfAbsent(player.getUUID(), k -> new java.util.HashSet<>());
        // Set.add returns false for a key already present, which keeps repeat calls, such as one
        // every 20 ticks, from resending the message.
        if (keys.add(key)) {
            player.sendSystemMessage(message);
        }
    }

    /** 清空已告知记录。 */
    public void clearPerkFlags() {
        // Clearing lets every perk message be shown once more to every player.
        perkNotified.clear();
    }

    // ===== 职业判断 =====
    public boolean isScout(UUID p) { return getPlayerProfession(p) == Profession.SCOUT; }
    public boolean isMiner(UUID p) { return getPlayerProfession(p) == Profession.MINER; }
    public boolean isWarrior(UUID p) { return getPlayerProfession(p) == Profession.WARRIOR; }
    public boolean isArcher(UUID p) { return getPlayerProfession(p) == Profession.ARCHER; }
    public boolean isChef(UUID p) { return getPlayerProfession(p) == Profession.CHEF; }
    public boolean isThief(UUID p) { return getPlayerProfession(p) == Profession.THIEF; }

    /** 每 2 分钟触发一次：盗贼盗窃并处决目标的冷却（tick） */
    public static final long THIEF_COOLDOWN_TICKS = 2400L;
    /**
     * Stores the absolute game time at which each thief may act again; players who have never
     * stolen have no entry.
     */
    private final java.util.Map<UUID, Long> thiefCooldownUntil = new java.util.HashMap<>();
    /**
     * Immutable lookup from mob type to the head it yields; types missing from it return null, so
     * such mobs are only stripped and never killed.
     */
    private static final java.util.Map<net.minecraft.world.entity.EntityType<?>, net.minecraft.world.item.Item> HEAD_DROPS = java.util.Map.ofEntries(
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.ZOMBIE, net.minecraft.world.item.Items.ZOMBIE_HEAD),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.HUSK, net.minecraft.world.item.Items.ZOMBIE_HEAD),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.DROWNED, net.minecraft.world.item.Items.ZOMBIE_HEAD),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.ZOMBIE_VILLAGER, net.minecraft.world.item.Items.ZOMBIE_HEAD),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.SKELETON, net.minecraft.world.item.Items.SKELETON_SKULL),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.STRAY, net.minecraft.world.item.Items.SKELETON_SKULL),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.BOGGED, net.minecraft.world.item.Items.SKELETON_SKULL),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.PARCHED, net.minecraft.world.item.Items.SKELETON_SKULL),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.WITHER_SKELETON, net.minecraft.world.item.Items.WITHER_SKELETON_SKULL),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.CREEPER, net.minecraft.world.item.Items.CREEPER_HEAD),
            java.util.Map.entry(net.minecraft.world.entity.EntityTypes.PIGLIN, net.minecraft.world.item.Items.PIGLIN_HEAD)
    );

    /**
     * 盗贼：夺取非玩家生物的手持、副手与全身装备；可掉落头颅的生物直接击杀并取得头颅，之后进入冷却。
     * 对玩家无效；冷却中或没有可夺取的东西时返回 false。
     */
    public boolean tryThiefSteal(ServerPlayer thief, net.minecraft.world.entity.Entity target) {
        // Non-living entities have no equipment slots, so they are rejected before any state
        // changes.
        if (!(target instanceof net.minecraft.world.entity.LivingEntity living)) return false;
        // 对玩家不作用
        if (target instanceof ServerPlayer) {
            return false;
        }
        // The cooldown reads the target level's game time, which is also the clock used to store
        // the next allowed time.
        if (!(living.level() instanceof net.minecraft.server.level.ServerLevel sl)) return false;
        long now = sl.getGameTime();
        Long until = thiefCooldownUntil.get(thief.getUUID());
        // A missing entry means no cooldown; otherwise the thief must wait until game time reaches
        // the stored value, so with 1000 stored, tick 999 is refused and tick 1000 is allowed.
        if (until != null && now < until) return false;

        // 1) 取下目标的手持、副手与全身装备
        java.util.List<net.minecraft.world.item.ItemStack> taken = new java.util.ArrayList<>();
        // All six slots are always checked in this fixed order, which is also the order the stolen
        // items appear in the message.
        for (net.minecraft.world.entity.EquipmentSlot slot : new net.minecraft.world.entity.EquipmentSlot[]{
                net.minecraft.world.entity.EquipmentSlot.MAINHAND, net.minecraft.world.entity.EquipmentSlot.OFFHAND,
                net.minecraft.world.entity.EquipmentSlot.HEAD, net.minecraft.world.entity.EquipmentSlot.CHEST,
                net.minecraft.world.entity.EquipmentSlot.LEGS, net.minecraft.world.entity.EquipmentSlot.FEET}) {
            net.minecraft.world.item.ItemStack s = living.getItemBySlot(slot);
            // A copy is kept before the slot is emptied, so the thief receives the item even
            // though the mob's slot is reset.
            if (!s.isEmpty()) { taken.add(s.copy()); living.setItemSlot(slot, net.minecraft.world.item.ItemStack.EMPTY); }
        }

        // The head is looked up after stripping, so a head-dropping mob is stripped and then
        // killed in one call.
        net.minecraft.world.item.Item headItem = HEAD_DROPS.get(living.getType());
        // Returning here, with nothing taken and no head, skips setting the cooldown, so a failed
        // attempt costs nothing.
        if (taken.isEmpty() && headItem == null) return false;

        String targetName = living.getName().getString();
        if (!taken.isEmpty()) {
            // 2) 将夺得的装备交给盗贼并提示
            StringBuilder names = new StringBuilder();
            for (var s : taken) {
                if (names.length() > 0) names.append(", ");
                // Builds entries like "Iron Sword×1" joined by commas, for use as the second
                // argument of the thief_stole message.
                names.append(s.getHoverName().getString()).append("×").append(s.getCount());
            }
            for (var s : taken) giveOrDrop(thief, s);
            thief.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "survival-contract.msg.thief_stole", targetName, names.toString()));
        }

        // 3) 杀死目标并取得对应的头颅
        if (headItem != null) {
            com.dorvobex.McCompat.clearHurtCooldown(living);
            // Maximum float damage credited to the thief as a player attack, so the death counts
            // as a player kill.
            living.hurtServer(sl, sl.damageSources().playerAttack(thief), Float.MAX_VALUE);
            // Some damage can leave a mob alive, so kill is the fallback that guarantees the
            // execution.
            if (living.isAlive()) {
                living.kill(sl);
            }
            // The head is always a fresh single item made from the table, not one taken from the
            // mob.
            net.minecraft.world.item.ItemStack head = new net.minecraft.world.item.ItemStack(headItem);
            giveOrDrop(thief, head);
            thief.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                    "survival-contract.msg.thief_execute", targetName, head.getHoverName().getString()));
        }

        // Cooldown starts only after a successful steal or execution; 2400 ticks is two minutes at
        // 20 ticks per second.
        thiefCooldownUntil.put(thief.getUUID(), now + THIEF_COOLDOWN_TICKS);
        thief.sendSystemMessage(net.minecraft.network.chat.Component.translatable(
                "survival-contract.msg.thief_cooldown"));
        return true;
    }

    /**
     * Tries the inventory first; whatever add cannot fit is left in the stack and dropped as an
     * item entity half a block above the player's position.
     */
    private static void giveOrDrop(ServerPlayer player, net.minecraft.world.item.ItemStack stack) {
        if (stack.isEmpty()) return;
        if (player.getInventory().add(stack)) return;
        net.minecraft.world.entity.item.ItemEntity ie = new net.minecraft.world.entity.item.ItemEntity(
                player.level(), player.getX(), player.getY() + 0.5, player.getZ(), stack);
        player.level().addFreshEntity(ie);
    }
    /**
     * A zero default reads as no cooldown, because any current game time is at least zero.
     */
    public long getThiefCooldownUntilForTest(UUID p) { return thiefCooldownUntil.getOrDefault(p, 0L); }
    public void clearThiefCooldown() { thiefCooldownUntil.clear(); }

    /** 矿工：手持镐时保持无限时长的急迫 2，否则移除急迫。 */
    public void tickMinerEffect(ServerPlayer player) {
        // Non-miners return at once, so Haste from other sources is never removed from them here.
        if (!isMiner(player.getUUID())) return;
        boolean holdingPick = isHoldingPickaxe(player);
        if (holdingPick) {
            // Haste is only added when none is present, so an existing Haste of any level or
            // duration is kept as is.
            if (!player.hasEffect(net.minecraft.world.effect.MobEffects.HASTE)) {
                // 持续时间 -1 表示无限
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.HASTE, -1, 1, false, false, false));
            }
        } else if (player.hasEffect(net.minecraft.world.effect.MobEffects.HASTE)) {
            // Putting the pickaxe away removes every Haste the miner has, including Haste from
            // other sources.
            player.removeEffect(net.minecraft.world.effect.MobEffects.HASTE);
        }
    }

    /** 职业提示 + 持续效果 + 食物效果结算。 */
    public void tickPerks(ServerPlayer player, long tick) {
        UUID pid = player.getUUID();
        // Challenges are read per player, so two players in the same game can get different
        // effects here.
        java.util.Set<String> ch = com.dorvobex.challenge.ChallengeManager.getInstance().getPlayerChallenges(pid);
        boolean scout = isScout(pid);

        // 矿工：手持镐时获得急迫
        tickMinerEffect(player);

        if (ch.contains("slower_speed")) {
            // The challenge's custom value is divided by 25 and clamped to 0..3; the default of 50
            // gives amplifier 2, and 100 or more gives 3.
            int amp = Math.max(0, Math.min(3, customValue("slower_speed") / 25));
            // Effects last 80 ticks but are refreshed when tick is a multiple of 20, so they
            // overlap and never run out while the challenge is active.
            if (tick % 20 == 0) {
                if (scout) {
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SPEED, 80, amp, false, false, true));
                    // The message shows amp + 1 because amplifiers start at 0 while effect levels
                    // start at 1.
                    notifyPerkOnce(player, "scout_speed", net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.scout_speed", amp + 1));
                } else {
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.SLOWNESS, 80, amp, false, false, true));
                }
            }
        }
        // Only scouts get something for no_jump here; for other players this challenge is handled
        // outside this method.
        if (ch.contains("no_jump") && scout) {
            if (tick % 20 == 0) {
                player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                        net.minecraft.world.effect.MobEffects.JUMP_BOOST, 80, 1, false, false, true));
                notifyPerkOnce(player, "scout_jump", net.minecraft.network.chat.Component.translatable(
                        "survival-contract.msg.scout_jump"));
            }
        }
        // Scouts get Water Breathing instead of losing air; others lose extra air only while in
        // water, below full air, and without Water Breathing or Conduit Power.
        if (ch.contains("reduced_oxygen")) {
            if (scout) {
                if (tick % 20 == 0) {
                    player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                            net.minecraft.world.effect.MobEffects.WATER_BREATHING, 80, 0, false, false, true));
                    notifyPerkOnce(player, "scout_oxygen", net.minecraft.network.chat.Component.translatable(
                            "survival-contract.msg.scout_oxygen"));
                }
            } else if (player.isInWater() && player.getAirSupply() < player.getMaxAirSupply()
                    && !player.hasEffect(net.minecraft.world.effect.MobEffects.WATER_BREATHING)
                    && !player.hasEffect(net.minecraft.world.effect.MobEffects.CONDUIT_POWER)) {
                if (tick % 20 == 0) {
                    // The loss is the custom value over 200 of max air, at least 10; with max air
                    // 300 and value 50 that is 75 air removed every 20 ticks, on top of normal
                    // drowning.
                    int extra = Math.max(10, (int) (player.getMaxAirSupply() * customValue("reduced_oxygen") / 200.0f));
                    player.setAirSupply(Math.max(0, player.getAirSupply() - extra));
                }
            }
        }
        // Runs last, after the challenge effects, and must run every tick so lastFoodLevels always
        // holds the previous tick's food level.
        tickFoodSettlement(player);
    }

    // ===== 食物效果：记录待食用 + 结算提升/削弱 =====
    private static final java.util.Set<String> MEAT_ITEMS = java.util.Set.of(
            "minecraft:beef", "minecraft:cooked_beef", "minecraft:porkchop", "minecraft:cooked_porkchop",
            "minecraft:chicken", "minecraft:cooked_chicken", "minecraft:mutton", "minecraft:cooked_mutton",
            "minecraft:rabbit", "minecraft:cooked_rabbit", "minecraft:cod", "minecraft:cooked_cod",
            "minecraft:salmon", "minecraft:cooked_salmon", "minecraft:tropical_fish", "minecraft:pufferfish",
            "minecraft:rotten_flesh", "minecraft:rabbit_stew");
    /**
     * Every entry is also in MEAT_ITEMS, so cooked meat is meat as well.
     */
    private static final java.util.Set<String> COOKED_MEAT_ITEMS = java.util.Set.of(
            "minecraft:cooked_beef", "minecraft:cooked_porkchop", "minecraft:cooked_chicken", "minecraft:cooked_mutton",
            "minecraft:cooked_rabbit", "minecraft:cooked_cod", "minecraft:cooked_salmon", "minecraft:rabbit_stew");

    /**
     * A snapshot of the food taken when eating starts, so settlement does not need the stack,
     * which may be used up by then.
     */
    private record PendingFood(String itemId, int nutrition, float saturationModifier, boolean meat, boolean cookedMeat) {}
    private final java.util.Map<UUID, PendingFood> pendingEats = new java.util.HashMap<>();
    private final java.util.Map<UUID, Integer> lastFoodLevels = new java.util.HashMap<>();

    /**
     * Non-food stacks are ignored; a new start replaces any earlier pending record for the same
     * player.
     */
    public void onFoodUseStart(ServerPlayer player, ItemStack stack) {
        net.minecraft.world.food.FoodProperties food = stack.get(net.minecraft.core.component.DataComponents.FOOD);
        if (food == null) return;
        // Meat is decided by registry id string, so these checks match the item type only.
        String id = net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        pendingEats.put(player.getUUID(), new PendingFood(id, food.nutrition(), food.saturation(),
                MEAT_ITEMS.contains(id), COOKED_MEAT_ITEMS.contains(id)));
    }

    private void tickFoodSettlement(ServerPlayer player) {
        UUID pid = player.getUUID();
        int cur = player.getFoodData().getFoodLevel();
        // put returns the previous tick's level while saving the current one, so each call
        // compares against the one before it.
        Integer prev = lastFoodLevels.put(pid, cur);
        PendingFood pending = pendingEats.get(pid);
        // Settlement waits for the food level to rise; the first tick for a player, no pending
        // food, or an unchanged or falling level leave the pending record in place for a later
        // tick.
        if (prev == null || pending == null || cur <= prev) return;
        // 食用结算
        pendingEats.remove(pid);
        java.util.Set<String> ch = com.dorvobex.challenge.ChallengeManager.getInstance().getPlayerChallenges(pid);
        var gsm = com.dorvobex.game.GameStateManager.getInstance();
        // A chef on the same RED or BLUE team in team mode also counts, so the bonus reaches
        // teammates; players on other teams or outside team mode rely only on their own
        // profession.
        boolean chefApplies = isChef(pid);
        if (!chefApplies && gsm.isTeamMode()) {
            var team = gsm.getPlayerTeam(pid);
            if (team == com.dorvobex.game.GameStateManager.Team.RED
                    || team == com.dorvobex.game.GameStateManager.Team.BLUE) {
                for (UUID p : gsm.getTeamMembers(team)) {
                    if (isChef(p)) { chefApplies = true; break; }
                }
            }
        }
        net.minecraft.world.food.FoodData fd = player.getFoodData();
        // The chef bonus needs non-meat food and the reduced_food_saturation challenge; when a
        // chef applies to meat, neither this branch nor the reduction below runs.
        if (chefApplies && !pending.meat() && ch.contains("reduced_food_saturation")) {
            int pct = customValue("reduced_food_saturation");
            // The gain is twice the percentage of the food's nutrition, at least 1; bread with
            // nutrition 5 at 50 percent gives round(5.0) = 5 extra food points.
            int bonus = Math.max(1, Math.round(pending.nutrition() * 2 * pct / 100.0f));
            fd.setFoodLevel(Math.min(20, cur + bonus));
            float satBonus = pending.saturationModifier() * 2 * pct / 100.0f;
            // Saturation is capped at the new food level, keeping saturation no higher than food.
            fd.setSaturation(Math.min(fd.getFoodLevel(), fd.getSaturationLevel() + satBonus));
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.chef_food_up", bonus));
        } else if (!chefApplies && ch.contains("reduced_food_saturation")) {
            int pct = customValue("reduced_food_saturation");
            // The loss is the percentage of nutrition, rounded half up, at least 1; bread with
            // nutrition 5 at 50 percent gives round(2.5) = 3 food points removed.
            int reduce = Math.max(1, Math.round(pending.nutrition() * pct / 100.0f));
            // The reduction is taken from the level measured this tick, which already includes the
            // food just eaten.
            fd.setFoodLevel(Math.max(0, cur - reduce));
            float satReduce = pending.saturationModifier() * pct / 100.0f;
            fd.setSaturation(Math.max(0.0f, fd.getSaturationLevel() - satReduce));
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.food_saturation_down", reduce));
        }
        // Runs apart from the challenge branches, so a warrior eating cooked meat always gets
        // Strength amplifier 1 for 1200 ticks, one minute, whatever the challenges are.
        if (pending.cookedMeat() && isWarrior(pid)) {
            player.addEffect(new net.minecraft.world.effect.MobEffectInstance(
                    net.minecraft.world.effect.MobEffects.STRENGTH, 1200, 1, false, true, true));
            player.sendSystemMessage(net.minecraft.network.chat.Component.translatable("survival-contract.msg.warrior_full_meal"));
        }
    }

    /**
     * Uses the challenge's configured value when it exists and is customizable; otherwise 50 is
     * used, so every percentage above falls back to half.
     */
    private static int customValue(String challengeId) {
        com.dorvobex.challenge.Challenge c = com.dorvobex.challenge.ChallengeManager.getInstance().getChallenge(challengeId);
        return c != null && c.isCustomizable() ? c.getCustomValue() : 50;
    }
    
    /**
     * Checks the main hand only, against six pickaxe types; a pickaxe in the off hand does not
     * count.
     */
    public boolean isHoldingPickaxe(ServerPlayer player) {
        ItemStack main = player.getMainHandItem();
        return main.is(net.minecraft.world.item.Items.IRON_PICKAXE) ||
               main.is(net.minecraft.world.item.Items.GOLDEN_PICKAXE) ||
               main.is(net.minecraft.world.item.Items.DIAMOND_PICKAXE) ||
               main.is(net.minecraft.world.item.Items.NETHERITE_PICKAXE) ||
               main.is(net.minecraft.world.item.Items.STONE_PICKAXE) ||
               main.is(net.minecraft.world.item.Items.WOODEN_PICKAXE);
    }
    
    /**
     * Pre-damaged iron pickaxe built once into the miner's kit template; giveStartingItems copies
     * it, so each player gets the same damage value.
     */
    private static ItemStack createDurabilityIronPickaxe() {
        ItemStack pick = new ItemStack(net.minecraft.world.item.Items.IRON_PICKAXE);
        pick.setDamageValue(188); // 预先磨损的铁镐
        return pick;
    }
}
