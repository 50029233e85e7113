/*
 * Runs every profession check against one shared server. Nine players join solo, each with a
 * profession key and, for some, extra rule keys. The game is started once, so every kit is handed
 * out before any test runs. The three tests then read kits, the score gap and each perk from these
 * shared players. The helpers at the end eat, spawn, put items in hand and read inventories and
 * enchantments. Tests change the shared inventories, effects and entities, so later assertions
 * must not rely on an earlier test having left a player untouched.
 */
package com.dorvobex.profession;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry.ProfessionSelectPayload;
import com.dorvobex.profession.ProfessionManager.Profession;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.alchemy.PotionContents;
import net.minecraft.world.item.alchemy.Potions;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 10: professions chosen in the lobby bring their kits and their perks in play (artisan, trader: mixin tests). */
class ProfessionsTest {
    /**
     * One server for the whole class, started in startGame and closed in stop.
     */
    private static ServerTestSupport sts;
    /**
     * Each player joins with a matching profession key, except plain, whose key is asserted to
     * resolve to no profession.
     */
    private static ServerPlayer archer, miner, thief, jester, musician, scout, warrior, chef, plain;
    private static ServerLevel arena;
    /**
     * The singleton outlives the test server, which is why stop puts the phase back.
     */
    private static final GameStateManager gsm = GameStateManager.getInstance();

    @BeforeAll
    static void startGame() throws Exception {
        sts = ServerTestSupport.start();
        archer = sts.joinSolo("Archer", "ARCHER");
        // The lowercase key still ends up as Profession.MINER, as the first test asserts.
        miner = sts.joinSolo("Miner", "miner");
        thief = sts.joinSolo("Thief", "THIEF");
        jester = sts.joinSolo("Jester", "JESTER");
        musician = sts.joinSolo("Musician", "MUSICIAN");
        // The extra arguments are the rule keys this player plays under; the scout test checks how
        // the perk meets no_jump and no_potions.
        scout = sts.joinSolo("Scout", "SCOUT", "no_jump", "no_potions");
        warrior = sts.joinSolo("Warrior", "WARRIOR", "no_eat_beef");
        // Chef and plain share reduced_food_saturation, so the bread comparison and the score
        // comparison differ only by profession.
        chef = sts.joinSolo("Chef", "CHEF", "reduced_food_saturation");
        plain = sts.joinSolo("Plain", "WIZARD", "reduced_food_saturation");
        // A single start hands out all kits; the tests never restart the game.
        sts.startGame(archer);
        // Zombies, arrows and the note block are all created in this level.
        arena = archer.level();
    }

    @AfterAll
    static void stop() throws Exception {
        // The phase is reset before closing so the singleton is left in the lobby phase.
        gsm.setCurrentPhase(GamePhase.LOBBY);
        sts.close();
    }

    @Test
    void aProfessionChosenInTheLobbyBringsItsKit() {
        ProfessionManager pm = ProfessionManager.getInstance();
        assertEquals(Profession.MINER, pm.getPlayerProfession(miner.getUUID()));
        ItemStack bow = find(archer, Items.BOW);
        assertEquals(3, level(bow, Enchantments.POWER));
        assertEquals(5, level(bow, Enchantments.UNBREAKING));
        assertEquals(8, find(archer, Items.ARROW).getCount());
        ItemStack pick = find(miner, Items.GOLDEN_PICKAXE);
        assertEquals(4, level(pick, Enchantments.EFFICIENCY));
        assertTrue(pick.has(DataComponents.UNBREAKABLE));
        // The iron pickaxe in the kit starts worn: 188 damage out of the iron pickaxe's 250 uses
        // leaves 62.
        assertEquals(188, find(miner, Items.IRON_PICKAXE).getDamageValue());
        assertEquals(3, level(find(thief, Items.IRON_AXE), Enchantments.LOOTING));

        // An unknown key leaves no profession (and its +10), a choice mid-game is ignored.
        assertEquals(Profession.NONE, pm.getPlayerProfession(plain.getUUID()));
        // The 10-point gap is the only score difference between two players with the same rules,
        // so it can come only from plain having no profession.
        assertEquals(gsm.getScore(chef.getUUID()) + 10, gsm.getScore(plain.getUUID()));
        // Sent after startGame, so this is a choice made mid-game.
        sts.send(plain, new ProfessionSelectPayload("ARCHER"));
        assertEquals(Profession.NONE, pm.getPlayerProfession(plain.getUUID()));
    }

    @Test
    void archerMinerThiefAndJesterPerks() {
        // Archer: an arrow hits 1.5 times as hard.
        LivingEntity target = spawn(EntityTypes.ZOMBIE, archer);
        // The arrow is never added to the world; it only makes the damage source count as an arrow
        // shot by the archer.
        var arrow = EntityTypes.ARROW.create(arena, EntitySpawnReason.TRIGGERED);
        target.hurtServer(arena, arena.damageSources().arrow(arrow, archer), 4f);
        // Worked number: 4 damage times 1.5 is 6 lost health; the 1e-4 delta allows for float
        // arithmetic.
        assertEquals(target.getMaxHealth() - 6, target.getHealth(), 1e-4);

        // Miner: the kit's pickaxe in hand gives endless Haste II, gone once put away.
        assertTrue(miner.getMainHandItem().is(Items.IRON_PICKAXE));
        // Amplifiers count from zero, so 1 is Haste II.
        assertEquals(1, miner.getEffect(MobEffects.HASTE).getAmplifier());
        // The pickaxe is kept in slot 20 before the hand is emptied, so only the held item
        // changes.
        miner.getInventory().setItem(20, miner.getMainHandItem());
        hold(miner, ItemStack.EMPTY);
        // One tick lets the perk check see the empty hand and remove Haste.
        sts.tick(1);
        assertFalse(miner.hasEffect(MobEffects.HASTE));

        // Thief: using a zombie takes its sword, kills it for its head, then cools down.
        LivingEntity zombie = spawn(EntityTypes.ZOMBIE, thief);
        zombie.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_SWORD));
        assertEquals(InteractionResult.SUCCESS, thief.connection.handleUseEntity(zombie, InteractionHand.MAIN_HAND));
        assertFalse(zombie.isAlive());
        // find returns ItemStack.EMPTY when nothing matches, and EMPTY fails is(...), so each
        // check also proves the item is present.
        assertTrue(find(thief, Items.IRON_SWORD).is(Items.IRON_SWORD));
        assertTrue(find(thief, Items.ZOMBIE_HEAD).is(Items.ZOMBIE_HEAD));
        // A second zombie straight away falls inside the cooldown, so using it gives PASS and it
        // stays alive.
        LivingEntity next = spawn(EntityTypes.ZOMBIE, thief);
        assertEquals(InteractionResult.PASS, thief.connection.handleUseEntity(next, InteractionHand.MAIN_HAND));
        assertTrue(next.isAlive());

        // Jester: a tossed diamond turns into 6 to 8 items.
        jester.getInventory().clearContent();
        jester.drop(new ItemStack(Items.DIAMOND), false, true);
        // Twenty ticks give the dropped diamond time to turn into items and be picked back up.
        sts.tick(20);
        int got = 0;
        // Slots 0 to 35 are the main inventory and hotbar; armour and offhand are not counted.
        for (int i = 0; i < 36; i++) got += jester.getInventory().getItem(i).getCount();
        assertTrue(got >= 6 && got <= 8, "items: " + got);
    }

    @Test
    void musicianScoutWarriorAndChefPerks() {
        // Musician: a stick on a harp note block gives the musician Regeneration; harmful effects do not stick.
        BlockPos note = musician.blockPosition().offset(2, 0, 0);
        // Flag 3 is the usual Block.UPDATE_ALL: neighbours are updated and clients are told.
        arena.setBlock(note, Blocks.NOTE_BLOCK.defaultBlockState(), 3);
        hold(musician, new ItemStack(Items.STICK));
        musician.gameMode.useItemOn(musician, arena, musician.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(note), Direction.UP, note, false));
        assertTrue(musician.hasEffect(MobEffects.REGENERATION));
        // addEffect returns false when the effect is refused, so poison never lands.
        assertFalse(musician.addEffect(new MobEffectInstance(MobEffects.POISON, 100, 0)));

        // Scout: a potion under no_potions is neither refused nor confiscated; no_jump becomes Jump Boost.
        ItemStack potion = PotionContents.createItemStack(Items.POTION, Potions.SWIFTNESS);
        hold(scout, potion);
        assertNotEquals(InteractionResult.FAIL, scout.gameMode.useItem(scout, arena, potion, InteractionHand.MAIN_HAND));
        // Twenty ticks give any potion confiscation time to run before the hand is checked.
        sts.tick(20);
        assertTrue(scout.getMainHandItem().is(Items.POTION));
        assertTrue(scout.hasEffect(MobEffects.JUMP_BOOST));

        // Warrior: cooked beef is no violation and gives Strength II.
        int score = gsm.getScore(warrior.getUUID());
        eat(warrior, Items.COOKED_BEEF);
        assertEquals(score, gsm.getScore(warrior.getUUID()));
        // Amplifier 1 is Strength II.
        assertEquals(1, warrior.getEffect(MobEffects.STRENGTH).getAmplifier());

        // Chef: under reduced_food_saturation, bread feeds the chef more and another player less.
        assertTrue(eat(chef, Items.BREAD) > 5);
        assertTrue(eat(plain, Items.BREAD) < 5);
    }

    /** Eats one item from 10 food and returns how much food it gave after the perks settle. */
    private static int eat(ServerPlayer p, Item food) {
        // Starting from 10 leaves room to eat and gives a fixed base for the difference; the tick
        // lets that level settle first.
        p.getFoodData().setFoodLevel(10);
        sts.tick(1);
        hold(p, new ItemStack(food));
        p.gameMode.useItem(p, arena, p.getMainHandItem(), InteractionHand.MAIN_HAND);
        sts.tick(1);
        // The result is the food gained over the base and can be negative if perks take food away.
        return p.getFoodData().getFoodLevel() - 10;
    }

    private static LivingEntity spawn(net.minecraft.world.entity.EntityType<? extends LivingEntity> type, ServerPlayer near) {
        // The entity is placed 1.5 blocks east of the player, close enough to be used or hit.
        LivingEntity e = type.create(arena, EntitySpawnReason.TRIGGERED);
        e.setPos(near.getX() + 1.5, near.getY(), near.getZ());
        arena.addFreshEntity(e);
        return e;
    }

    private static void hold(ServerPlayer p, ItemStack stack) {
        // The stack replaces whatever is in the selected hotbar slot; the old stack is dropped,
        // not moved.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), stack);
    }

    /**
     * Returns the live stack in the first matching slot, so callers read its real count, damage
     * and enchantments.
     */
    private static ItemStack find(ServerPlayer p, Item item) {
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            if (p.getInventory().getItem(i).is(item)) return p.getInventory().getItem(i);
        }
        return ItemStack.EMPTY;
    }

    /**
     * Looks the enchantment up by key among the stack's enchantments and gives 0 when it is
     * absent.
     */
    private static int level(ItemStack stack, ResourceKey<Enchantment> key) {
        for (Map.Entry<net.minecraft.core.Holder<Enchantment>, Integer> e : stack.get(DataComponents.ENCHANTMENTS).entrySet()) {
            if (e.getKey().is(key)) return e.getValue();
        }
        return 0;
    }
}
