// Stand-in for Minecraft's Items: the vanilla items, registered as minecraft:<lower-case name>.
package net.minecraft.world.item;

import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.component.BundleContents;

public final class Items {
    public static final Item AIR = item("air", new Item.Properties());
    public static final Item ACTIVATOR_RAIL = block("activator_rail", new Item.Properties());
    public static final Item AMETHYST_SHARD = item("amethyst_shard", new Item.Properties());
    public static final Item ANCIENT_DEBRIS = block("ancient_debris", new Item.Properties());
    public static final Item ANVIL = block("anvil", new Item.Properties());
    public static final Item APPLE = item("apple", food(4, 0.3f));
    public static final Item ARROW = item("arrow", new Item.Properties());
    public static final Item BAKED_POTATO = item("baked_potato", food(5, 0.6f));
    public static final Item BAMBOO = block("bamboo", new Item.Properties());
    public static final Item BARRIER = block("barrier", new Item.Properties());
    public static final Item BEACON = block("beacon", new Item.Properties());
    public static final Item BEEF = item("beef", food(3, 0.3f));
    public static final Item BIRCH_LOG = block("birch_log", new Item.Properties());
    public static final Item BLAZE_POWDER = item("blaze_powder", new Item.Properties());
    public static final Item BLAZE_ROD = item("blaze_rod", new Item.Properties());
    public static final Item BLUE_ICE = block("blue_ice", new Item.Properties());
    public static final Item BONE = item("bone", new Item.Properties());
    public static final Item BOOK = item("book", new Item.Properties());
    public static final Item BOW = item("bow", new Item.Properties().durability(384));
    public static final Item BREAD = item("bread", food(5, 0.6f));
    public static final Item BREEZE_ROD = item("breeze_rod", new Item.Properties());
    public static final Item BRICK = item("brick", new Item.Properties());
    public static final Item BRICKS = block("bricks", new Item.Properties());
    public static final Item BUCKET = item("bucket", new Item.Properties().stacksTo(16));
    public static final Item BUNDLE = item("bundle", bundle());
    public static final Item CACTUS = block("cactus", new Item.Properties());
    public static final Item CALCITE = block("calcite", new Item.Properties());
    public static final Item CALIBRATED_SCULK_SENSOR = block("calibrated_sculk_sensor", new Item.Properties());
    public static final Item CARROT = item("carrot", food(3, 0.6f));
    public static final Item CHEST = block("chest", new Item.Properties());
    public static final Item CHICKEN = item("chicken", food(2, 0.3f));
    public static final Item CHISELED_STONE_BRICKS = block("chiseled_stone_bricks", new Item.Properties());
    public static final Item CLAY = block("clay", new Item.Properties());
    public static final Item CLAY_BALL = item("clay_ball", new Item.Properties());
    public static final Item CLOCK = item("clock", new Item.Properties());
    public static final Item COAL = item("coal", new Item.Properties());
    public static final Item COBBLESTONE = block("cobblestone", new Item.Properties());
    public static final Item COBWEB = block("cobweb", new Item.Properties());
    public static final Item COD = item("cod", food(2, 0.1f));
    public static final Item COMPARATOR = block("comparator", new Item.Properties());
    public static final Item CONDUIT = block("conduit", new Item.Properties());
    public static final Item COOKED_BEEF = item("cooked_beef", food(8, 0.8f));
    public static final Item COOKED_CHICKEN = item("cooked_chicken", food(6, 0.6f));
    public static final Item COOKED_COD = item("cooked_cod", food(5, 0.6f));
    public static final Item COOKED_MUTTON = item("cooked_mutton", food(6, 0.8f));
    public static final Item COOKED_PORKCHOP = item("cooked_porkchop", food(8, 0.8f));
    public static final Item COOKED_SALMON = item("cooked_salmon", food(6, 0.8f));
    public static final Item COPPER_INGOT = item("copper_ingot", new Item.Properties());
    public static final Item CRAFTER = block("crafter", new Item.Properties());
    public static final Item CRAFTING_TABLE = block("crafting_table", new Item.Properties());
    public static final Item CREEPER_HEAD = block("creeper_head", new Item.Properties().equippable(EquipmentSlot.HEAD));
    public static final Item CROSSBOW = item("crossbow", new Item.Properties().durability(465));
    public static final Item CRYING_OBSIDIAN = block("crying_obsidian", new Item.Properties());
    public static final Item DAYLIGHT_DETECTOR = block("daylight_detector", new Item.Properties());
    public static final Item DEEPSLATE_BRICKS = block("deepslate_bricks", new Item.Properties());
    public static final Item DEEPSLATE_DIAMOND_ORE = block("deepslate_diamond_ore", new Item.Properties());
    public static final Item DEEPSLATE_LAPIS_ORE = block("deepslate_lapis_ore", new Item.Properties());
    public static final Item DETECTOR_RAIL = block("detector_rail", new Item.Properties());
    public static final Item DIAMOND = item("diamond", new Item.Properties());
    public static final Item DIAMOND_BLOCK = block("diamond_block", new Item.Properties());
    /**
     * Armour in this stub has only durability and its slot; real armour items also carry armour
     * attribute modifiers.
     */
    public static final Item DIAMOND_BOOTS = item("diamond_boots", new Item.Properties().durability(429).equippable(EquipmentSlot.FEET));
    public static final Item DIAMOND_CHESTPLATE = item("diamond_chestplate", new Item.Properties().durability(528).equippable(EquipmentSlot.CHEST));
    public static final Item DIAMOND_HELMET = item("diamond_helmet", new Item.Properties().durability(363).equippable(EquipmentSlot.HEAD));
    public static final Item DIAMOND_HORSE_ARMOR = item("diamond_horse_armor", new Item.Properties().stacksTo(1));
    public static final Item DIAMOND_ORE = block("diamond_ore", new Item.Properties());
    /**
     * Tools and weapons here have only durability, without the tool component and attack
     * attributes that the real items carry.
     */
    public static final Item DIAMOND_PICKAXE = item("diamond_pickaxe", new Item.Properties().durability(1561));
    public static final Item DIAMOND_SWORD = item("diamond_sword", new Item.Properties().durability(1561));
    public static final Item DIRT = block("dirt", new Item.Properties());
    public static final Item DISPENSER = block("dispenser", new Item.Properties());
    public static final Item DRAGON_BREATH = item("dragon_breath", new Item.Properties());
    public static final Item DRAGON_HEAD = block("dragon_head", new Item.Properties().equippable(EquipmentSlot.HEAD));
    public static final Item DRIPSTONE_BLOCK = block("dripstone_block", new Item.Properties());
    public static final Item DROPPER = block("dropper", new Item.Properties());
    public static final Item ECHO_SHARD = item("echo_shard", new Item.Properties());
    public static final Item ELYTRA = item("elytra", new Item.Properties().durability(432).equippable(EquipmentSlot.CHEST));
    public static final Item EMERALD = item("emerald", new Item.Properties());
    public static final Item EMERALD_BLOCK = block("emerald_block", new Item.Properties());
    public static final Item ENCHANTED_BOOK = item("enchanted_book", new Item.Properties().stacksTo(1));
    public static final Item ENCHANTED_GOLDEN_APPLE = item("enchanted_golden_apple", food(4, 1.2f));
    public static final Item ENCHANTING_TABLE = block("enchanting_table", new Item.Properties());
    public static final Item ENDER_EYE = item("ender_eye", new Item.Properties());
    public static final Item ENDER_PEARL = item("ender_pearl", new Item.Properties().stacksTo(16));
    public static final Item EXPERIENCE_BOTTLE = item("experience_bottle", new Item.Properties());
    public static final Item FEATHER = item("feather", new Item.Properties());
    public static final Item FISHING_ROD = item("fishing_rod", new Item.Properties().durability(64));
    public static final Item FLINT = item("flint", new Item.Properties());
    public static final Item GHAST_TEAR = item("ghast_tear", new Item.Properties());
    public static final Item GLASS = block("glass", new Item.Properties());
    public static final Item GLASS_PANE = block("glass_pane", new Item.Properties());
    public static final Item GLOWSTONE = block("glowstone", new Item.Properties());
    public static final Item GOLDEN_APPLE = item("golden_apple", food(4, 1.2f));
    public static final Item GOLDEN_CARROT = item("golden_carrot", food(6, 1.2f));
    public static final Item GOLDEN_HORSE_ARMOR = item("golden_horse_armor", new Item.Properties().stacksTo(1));
    public static final Item GOLDEN_PICKAXE = item("golden_pickaxe", new Item.Properties().durability(32));
    public static final Item GOLDEN_SPEAR = item("golden_spear", new Item.Properties().durability(32));
    public static final Item GOLD_BLOCK = block("gold_block", new Item.Properties());
    public static final Item GOLD_INGOT = item("gold_ingot", new Item.Properties());
    public static final Item GOLD_NUGGET = item("gold_nugget", new Item.Properties());
    public static final Item GRASS_BLOCK = block("grass_block", new Item.Properties());
    public static final Item GRAVEL = block("gravel", new Item.Properties());
    public static final Item GRINDSTONE = block("grindstone", new Item.Properties());
    public static final Item GUNPOWDER = item("gunpowder", new Item.Properties());
    public static final Item HEART_OF_THE_SEA = item("heart_of_the_sea", new Item.Properties());
    public static final Item HEAVY_CORE = block("heavy_core", new Item.Properties());
    public static final Item HONEY_BLOCK = block("honey_block", new Item.Properties());
    public static final Item HOPPER = block("hopper", new Item.Properties());
    public static final Item ICE = block("ice", new Item.Properties());
    public static final Item IRON_AXE = item("iron_axe", new Item.Properties().durability(250));
    public static final Item IRON_BARS = block("iron_bars", new Item.Properties());
    public static final Item IRON_BLOCK = block("iron_block", new Item.Properties());
    public static final Item IRON_BOOTS = item("iron_boots", new Item.Properties().durability(195).equippable(EquipmentSlot.FEET));
    public static final Item IRON_CHESTPLATE = item("iron_chestplate", new Item.Properties().durability(240).equippable(EquipmentSlot.CHEST));
    public static final Item IRON_HELMET = item("iron_helmet", new Item.Properties().durability(165).equippable(EquipmentSlot.HEAD));
    public static final Item IRON_INGOT = item("iron_ingot", new Item.Properties());
    public static final Item IRON_LEGGINGS = item("iron_leggings", new Item.Properties().durability(225).equippable(EquipmentSlot.LEGS));
    public static final Item IRON_PICKAXE = item("iron_pickaxe", new Item.Properties().durability(250));
    public static final Item IRON_SPEAR = item("iron_spear", new Item.Properties().durability(250));
    public static final Item IRON_SWORD = item("iron_sword", new Item.Properties().durability(250));
    public static final Item LADDER = block("ladder", new Item.Properties());
    public static final Item LANTERN = block("lantern", new Item.Properties());
    public static final Item LAPIS_BLOCK = block("lapis_block", new Item.Properties());
    public static final Item LAPIS_LAZULI = item("lapis_lazuli", new Item.Properties());
    public static final Item LAPIS_ORE = block("lapis_ore", new Item.Properties());
    public static final Item LAVA_BUCKET = item("lava_bucket", new Item.Properties().stacksTo(1));
    public static final Item LEAD = item("lead", new Item.Properties());
    public static final Item LEATHER = item("leather", new Item.Properties());
    public static final Item LEATHER_BOOTS = item("leather_boots", new Item.Properties().durability(65).equippable(EquipmentSlot.FEET));
    public static final Item LEATHER_CHESTPLATE = item("leather_chestplate", new Item.Properties().durability(80).equippable(EquipmentSlot.CHEST));
    public static final Item LEATHER_HELMET = item("leather_helmet", new Item.Properties().durability(55).equippable(EquipmentSlot.HEAD));
    public static final Item LEATHER_LEGGINGS = item("leather_leggings", new Item.Properties().durability(75).equippable(EquipmentSlot.LEGS));
    public static final Item LEVER = block("lever", new Item.Properties());
    public static final Item LINGERING_POTION = item("lingering_potion", new Item.Properties().stacksTo(1));
    public static final Item MACE = item("mace", new Item.Properties().durability(500));
    public static final Item MAGMA_CREAM = item("magma_cream", new Item.Properties());
    public static final Item MELON_SLICE = item("melon_slice", food(2, 0.3f));
    public static final Item MOSSY_COBBLESTONE = block("mossy_cobblestone", new Item.Properties());
    public static final Item MOSS_BLOCK = block("moss_block", new Item.Properties());
    public static final Item MUTTON = item("mutton", food(2, 0.3f));
    public static final Item NAME_TAG = item("name_tag", new Item.Properties());
    public static final Item NAUTILUS_SHELL = item("nautilus_shell", new Item.Properties());
    public static final Item NETHERITE_INGOT = item("netherite_ingot", new Item.Properties());
    public static final Item NETHERITE_PICKAXE = item("netherite_pickaxe", new Item.Properties().durability(2031));
    public static final Item NETHERITE_SCRAP = item("netherite_scrap", new Item.Properties());
    public static final Item NETHER_STAR = item("nether_star", new Item.Properties());
    public static final Item NETHER_WART = item("nether_wart", new Item.Properties());
    public static final Item NOTE_BLOCK = block("note_block", new Item.Properties());
    public static final Item OAK_LOG = block("oak_log", new Item.Properties());
    public static final Item OAK_PLANKS = block("oak_planks", new Item.Properties());
    public static final Item OBSERVER = block("observer", new Item.Properties());
    public static final Item OBSIDIAN = block("obsidian", new Item.Properties());
    public static final Item PACKED_ICE = block("packed_ice", new Item.Properties());
    public static final Item PAPER = item("paper", new Item.Properties());
    public static final Item PHANTOM_MEMBRANE = item("phantom_membrane", new Item.Properties());
    public static final Item PIGLIN_HEAD = block("piglin_head", new Item.Properties().equippable(EquipmentSlot.HEAD));
    public static final Item PISTON = block("piston", new Item.Properties());
    public static final Item PLAYER_HEAD = block("player_head", new Item.Properties().equippable(EquipmentSlot.HEAD));
    public static final Item PORKCHOP = item("porkchop", food(3, 0.3f));
    public static final Item POTATO = item("potato", food(1, 0.3f));
    public static final Item POTION = item("potion", new Item.Properties().stacksTo(1));
    public static final Item POWERED_RAIL = block("powered_rail", new Item.Properties());
    public static final Item PRISMARINE = block("prismarine", new Item.Properties());
    public static final Item PRISMARINE_CRYSTALS = item("prismarine_crystals", new Item.Properties());
    public static final Item PUFFERFISH = item("pufferfish", food(1, 0.1f));
    public static final Item PUMPKIN = block("pumpkin", new Item.Properties());
    public static final Item PURPUR_BLOCK = block("purpur_block", new Item.Properties());
    public static final Item QUARTZ = item("quartz", new Item.Properties());
    public static final Item QUARTZ_BLOCK = block("quartz_block", new Item.Properties());
    public static final Item RAIL = block("rail", new Item.Properties());
    public static final Item RAW_GOLD = item("raw_gold", new Item.Properties());
    public static final Item RAW_IRON = item("raw_iron", new Item.Properties());
    public static final Item REDSTONE = item("redstone", new Item.Properties());
    public static final Item REDSTONE_BLOCK = block("redstone_block", new Item.Properties());
    public static final Item REDSTONE_LAMP = block("redstone_lamp", new Item.Properties());
    public static final Item REDSTONE_TORCH = block("redstone_torch", new Item.Properties());
    public static final Item RED_SAND = block("red_sand", new Item.Properties());
    public static final Item REPEATER = block("repeater", new Item.Properties());
    public static final Item RESPAWN_ANCHOR = block("respawn_anchor", new Item.Properties());
    /**
     * No consume effects exist in this stub; in the game, rotten flesh can give Hunger, and
     * pufferfish, raw chicken and enchanted golden apples also apply effects.
     */
    public static final Item ROTTEN_FLESH = item("rotten_flesh", food(4, 0.1f));
    public static final Item SADDLE = item("saddle", new Item.Properties().stacksTo(1));
    public static final Item SALMON = item("salmon", food(2, 0.1f));
    public static final Item SAND = block("sand", new Item.Properties());
    public static final Item SANDSTONE = block("sandstone", new Item.Properties());
    public static final Item SCAFFOLDING = block("scaffolding", new Item.Properties());
    public static final Item SCULK_SENSOR = block("sculk_sensor", new Item.Properties());
    public static final Item SEA_LANTERN = block("sea_lantern", new Item.Properties());
    public static final Item SHIELD = item("shield", new Item.Properties().durability(336));
    public static final Item SHULKER_SHELL = item("shulker_shell", new Item.Properties());
    public static final Item SKELETON_SKULL = block("skeleton_skull", new Item.Properties().equippable(EquipmentSlot.HEAD));
    public static final Item SLIME_BALL = item("slime_ball", new Item.Properties());
    public static final Item SLIME_BLOCK = block("slime_block", new Item.Properties());
    public static final Item SMOKER = block("smoker", new Item.Properties());
    public static final Item SNOW_BLOCK = block("snow_block", new Item.Properties());
    public static final Item SPLASH_POTION = item("splash_potion", new Item.Properties().stacksTo(1));
    public static final Item SPONGE = block("sponge", new Item.Properties());
    public static final Item SPRUCE_LOG = block("spruce_log", new Item.Properties());
    public static final Item STICK = item("stick", new Item.Properties());
    public static final Item STICKY_PISTON = block("sticky_piston", new Item.Properties());
    public static final Item STONE = block("stone", new Item.Properties());
    public static final Item STONE_BRICKS = block("stone_bricks", new Item.Properties());
    public static final Item STONE_PICKAXE = item("stone_pickaxe", new Item.Properties().durability(131));
    public static final Item STRING = item("string", new Item.Properties());
    public static final Item SUGAR_CANE = block("sugar_cane", new Item.Properties());
    public static final Item TARGET = block("target", new Item.Properties());
    public static final Item TNT = block("tnt", new Item.Properties());
    public static final Item TORCH = block("torch", new Item.Properties());
    public static final Item TOTEM_OF_UNDYING = item("totem_of_undying", new Item.Properties().stacksTo(1));
    public static final Item TRIAL_KEY = item("trial_key", new Item.Properties());
    public static final Item TRIDENT = item("trident", new Item.Properties().durability(250));
    public static final Item TRIPWIRE_HOOK = block("tripwire_hook", new Item.Properties());
    public static final Item TROPICAL_FISH = item("tropical_fish", food(1, 0.1f));
    public static final Item TUFF = block("tuff", new Item.Properties());
    public static final Item WATER_BUCKET = item("water_bucket", new Item.Properties().stacksTo(1));
    public static final Item WHEAT = item("wheat", new Item.Properties());
    public static final Item WIND_CHARGE = item("wind_charge", new Item.Properties());
    public static final Item WITHER_SKELETON_SKULL = block("wither_skeleton_skull", new Item.Properties().equippable(EquipmentSlot.HEAD));
    public static final Item WOODEN_PICKAXE = item("wooden_pickaxe", new Item.Properties().durability(59));
    public static final Item WOODEN_SWORD = item("wooden_sword", new Item.Properties().durability(59));
    public static final Item ZOMBIE_HEAD = block("zombie_head", new Item.Properties().equippable(EquipmentSlot.HEAD));
    public static final Copper CUT_COPPER_STAIRS = new Copper(new Weathered(
            block("waxed_oxidized_cut_copper_stairs", new Item.Properties())));
    public static final Colored BED = new Colored(block("red_bed", new Item.Properties().stacksTo(1)));

    /** Items the mod names only by id (challenge icons, task targets, food lists). */
    static {
        // Only these ids and the fields above are registered, so any other vanilla item id is
        // absent from this stub's registry, unlike the game.
        for (String n : new String[]{"barrel", "bell", "blast_furnace", "blue_carpet", "brewing_stand", "coal_block",
                "coal_ore", "deepslate_iron_ore", "emerald_ore", "end_portal_frame", "ender_chest", "furnace", "iron_ore",
                "lightning_rod", "nether_quartz_ore", "red_carpet", "trapped_chest", "waxed_copper_chest", "wither_rose"}) {
            block(n, new Item.Properties());
        }
        for (String n : new String[]{"blaze_spawn_egg", "camel_husk_spawn_egg", "compass", "cow_spawn_egg",
                "creeper_spawn_egg", "drowned_spawn_egg", "enderman_spawn_egg", "fermented_spider_eye", "fire_charge",
                "glistering_melon_slice", "iron_golem_spawn_egg", "magma_cube_spawn_egg", "rabbit_foot",
                "skeleton_horse_spawn_egg", "skeleton_spawn_egg", "spider_spawn_egg", "sugar", "witch_spawn_egg",
                "wolf_spawn_egg", "zoglin_spawn_egg", "zombie_horse_spawn_egg", "zombie_spawn_egg",
                "zombified_piglin_spawn_egg"}) {
            item(n, new Item.Properties());
        }
        block("cake", new Item.Properties().stacksTo(1));
        block("purple_bed", new Item.Properties().stacksTo(1));
        item("snowball", new Item.Properties().stacksTo(16));
        item("powder_snow_bucket", new Item.Properties().stacksTo(1));
        item("shears", new Item.Properties().durability(238));
        item("turtle_helmet", new Item.Properties().durability(275).equippable(EquipmentSlot.HEAD));
        item("red_bundle", bundle());
        item("cookie", food(2, 0.1f));
        item("pumpkin_pie", food(8, 0.3f));
        item("rabbit", food(3, 0.3f));
        item("cooked_rabbit", food(5, 0.6f));
        item("rabbit_stew", food(10, 0.6f).stacksTo(1));
        item("sweet_berries", food(2, 0.1f));
        item("glow_berries", food(2, 0.1f));
        Registry.register(BuiltInRegistries.ITEM, key("oak_boat"), new BoatItem(new Item.Properties().stacksTo(1).setId(key("oak_boat"))));
        // Only three logs join minecraft:logs here, while the real tag holds the logs and wood of
        // every wood type, stripped or not.
        BuiltInRegistries.ITEM.addToTag(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("logs")), OAK_LOG, BIRCH_LOG, SPRUCE_LOG);
        // The real planks tag holds the planks of every wood type, not just oak.
        BuiltInRegistries.ITEM.addToTag(TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("planks")), OAK_PLANKS);
    }

    private Items() {
    }

    /** Colour variants of one item (only the ones the mod names). */
    public record Colored(Item red) {
    }

    /** The copper variants of one block item (only the ones the mod names). */
    public record Copper(Weathered waxed) {
    }

    public record Weathered(Item oxidized) {
    }

    private static ResourceKey<Item> key(String name) {
        return ResourceKey.create(Registries.ITEM, Identifier.withDefaultNamespace(name));
    }

    private static Item item(String name, Item.Properties properties) {
        return Registry.register(BuiltInRegistries.ITEM, key(name), new Item(properties.setId(key(name))));
    }

    private static Item block(String name, Item.Properties properties) {
        // Block items here are built with no block, and getBlock looks one up by the item's id;
        // the real ones are built from their block.
        return Registry.register(BuiltInRegistries.ITEM, key(name), new BlockItem(null, properties.setId(key(name))));
    }

    private static Item.Properties food(int nutrition, float saturationModifier) {
        // canAlwaysEat is always false here, so golden and enchanted golden apples cannot be eaten
        // at full hunger, unlike in the game.
        return new Item.Properties().food(new FoodProperties(nutrition, nutrition * saturationModifier * 2f, false));
    }

    private static Item.Properties bundle() {
        return new Item.Properties().stacksTo(1).component(DataComponents.BUNDLE_CONTENTS, BundleContents.EMPTY);
    }
}
