package com.dorvobex.challenge;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.animal.golem.IronGolem;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.monster.piglin.Piglin;
import net.minecraft.world.entity.npc.villager.Villager;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 8: challenges in play — bans, confiscation, slot lock, death causes, movement, attributes, conditions, mob rules. */
class ChallengesInPlayTest {
    private static ServerTestSupport sts;
    /**
     * One game is shared by all tests, so each test works with its own players and their challenge
     * sets, and no test depends on another's effects.
     */
    private static ServerPlayer contractor, eater, artisan, faller, sniped, thief, walker, brawler, sleeper;
    private static ServerLevel arena;
    private static final GameStateManager gsm = GameStateManager.getInstance();

    @BeforeAll
    static void startGame() throws Exception {
        sts = ServerTestSupport.start();
        // The arguments are name, profession (null for none), then the challenge ids to tick.
        contractor = sts.joinSolo("Contractor", null, "no_chest", "no_diamond", "inv_slot_lock");
        eater = sts.joinSolo("Eater", null, "no_eat_beef");
        artisan = sts.joinSolo("Artisan", "ARTISAN", "no_anvil", "no_chest");
        faller = sts.joinSolo("Faller", null, "no_fall_damage");
        sniped = sts.joinSolo("Sniped", null, "no_killed_by_skeleton");
        thief = sts.joinSolo("Thief", "THIEF", "no_killed_by_skeleton");
        walker = sts.joinSolo("Walker", null, "no_jump", "max_health_down", "no_fall_in_void", "exhibitionist", "hypoglycemia");
        brawler = sts.joinSolo("Brawler", null, "friendly_counter_attack", "no_kill_iron_golem", "piglin_deal");
        sleeper = sts.joinSolo("Sleeper", null, "insomnia");
        // The game starts once, and every test plays in the same arena.
        sts.startGame(contractor);
        arena = ArenaWorldManager.getArenaOverworld(sts.server);
    }

    /** A player joins the lobby, picks a profession and ticks its challenges in the challenge book. */
    @AfterAll
    static void stop() throws Exception {
        // The manager is a singleton, so its phase is put back before the server closes and does
        // not leak into later test classes.
        gsm.setCurrentPhase(GamePhase.LOBBY);
        sts.close();
    }

    @Test
    void violationsArePenalisedInPlay() {
        UUID id = contractor.getUUID();
        int score = gsm.getScore(id);
        // The score must start above the 9 points charged below so the deltas can be read exactly.
        assertTrue(score > 10);

        // Block ban: opening a chest is refused and costs base 3 - 1.
        BlockPos chest = contractor.blockPosition().offset(2, 0, 0);
        // Flag 3 sends the block update to clients.
        arena.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        assertEquals(InteractionResult.FAIL, useOn(contractor, chest));
        assertEquals(score - 2, gsm.getScore(id));

        // A diamond picked up from the ground skips the locked slots 9..26, then is confiscated (base 8 - 1).
        for (int i = 0; i < 9; i++) contractor.getInventory().setItem(i, new ItemStack(Items.STONE, 64));
        while (sts.server.getTickCount() % 20 != 1) sts.tick(1);
        arena.addFreshEntity(new ItemEntity(arena, contractor.getX(), contractor.getY(), contractor.getZ(), new ItemStack(Items.DIAMOND)));
        sts.tick(1);
        assertTrue(contractor.getInventory().getItem(9).isEmpty());
        assertTrue(contractor.getInventory().getItem(27).is(Items.DIAMOND));
        sts.tick(20);
        assertTrue(contractor.getInventory().getItem(27).isEmpty());
        // The chest costs 2 and the diamond 7: 9 in all.
        assertEquals(score - 9, gsm.getScore(id));

        // Whatever sits in a locked slot is moved out of the locked range.
        contractor.getInventory().setItem(20, new ItemStack(Items.DIRT, 5));
        // Slot 27 was emptied by the confiscation, so the dirt from slot 20 lands there.
        sts.tick(1);
        for (int i = 9; i < 27; i++) assertTrue(contractor.getInventory().getItem(i).isEmpty(), "slot " + i);
        assertTrue(contractor.getInventory().getItem(27).is(Items.DIRT));
    }

    @Test
    void aPenaltyIsChargedOnceAndImmunitiesSpareIt() {
        // Beef is refused each time but charged once per game.
        UUID id = eater.getUUID();
        // Four steaks, so a refused bite still leaves food in the hand for the second try.
        hold(eater, new ItemStack(Items.COOKED_BEEF, 4));
        int score = gsm.getScore(id);
        assertEquals(InteractionResult.FAIL, use(eater));
        assertEquals(InteractionResult.FAIL, use(eater));
        // Both bites are refused, but only one charge of 2 is made.
        assertEquals(score - 2, gsm.getScore(id));

        // The artisan's profession makes the anvil harmless; a victory charge absorbs the chest violation.
        UUID aid = artisan.getUUID();
        int aScore = gsm.getScore(aid);
        BlockPos anvil = artisan.blockPosition().offset(0, 0, -2);
        arena.setBlock(anvil, Blocks.ANVIL.defaultBlockState(), 3);
        assertNotEquals(InteractionResult.FAIL, useOn(artisan, anvil));
        assertEquals(aScore, gsm.getScore(aid));
        // Repeats cost nothing, so they spend no charge.
        gsm.grantVictoryImmunity(List.of(aid), 2);
        // Two charges are granted; the three chest refusals below spend only one.
        BlockPos chest = artisan.blockPosition().offset(0, 0, 2);
        arena.setBlock(chest, Blocks.CHEST.defaultBlockState(), 3);
        for (int i = 0; i < 3; i++) assertEquals(InteractionResult.FAIL, useOn(artisan, chest));
        assertEquals(aScore, gsm.getScore(aid));
        assertEquals(1, gsm.getVictoryImmunity(aid));
    }

    @Test
    void deathCausesAreCharged() {
        // A fall death under no_fall_damage costs base 5 - 1.
        int score = gsm.getScore(faller.getUUID());
        // 100 damage is sure to kill.
        faller.hurtServer(arena, faller.damageSources().fall(), 100f);
        assertTrue(faller.isDeadOrDying());
        assertEquals(score - 4, gsm.getScore(faller.getUUID()));

        // Shot dead by a skeleton: charged, but not for the thief, whose profession is immune.
        var skeleton = EntityTypes.SKELETON.create(arena, EntitySpawnReason.TRIGGERED);
        // The skeleton and arrow are never added to the world; they only fill in the damage
        // source.
        var arrow = EntityTypes.ARROW.create(arena, EntitySpawnReason.TRIGGERED);
        for (ServerPlayer p : List.of(sniped, thief)) {
            score = gsm.getScore(p.getUUID());
            p.hurtServer(arena, p.damageSources().arrow(arrow, skeleton), 100f);
            assertTrue(p.isDeadOrDying());
            assertEquals(p == thief ? score : score - 4, gsm.getScore(p.getUUID()));
        }
    }

    @Test
    void movementAttributesAndConditions() {
        UUID id = walker.getUUID();
        int score = gsm.getScore(id);
        // One full second so the periodic check applies the health reduction. For example, pct 10
        // gives 20 × 90 / 100 = 18.0.
        sts.tick(20);
        int pct = ChallengeManager.getInstance().getChallenge("max_health_down").getCustomValue();
        assertTrue(pct > 0);
        assertEquals(20 * (100 - pct) / 100.0, walker.getAttributeValue(Attributes.MAX_HEALTH), 1e-4);

        // A jump is cancelled and charged (base 5 - 1) on the second's tick.
        while (sts.server.getTickCount() % 20 != 19) sts.tick(1);
        // The check runs on the next tick, the last tick of the second.
        walker.setJumping(true);
        walker.setDeltaMovement(0, 0.42, 0);
        sts.tick(1);
        walker.setJumping(false);
        assertTrue(walker.getDeltaMovement().y <= 0);
        assertEquals(score - 4, gsm.getScore(id));

        // Falling into the void: put back 10 above the spawn and charged.
        walker.teleportTo(arena, walker.getX(), -70, walker.getZ(), Set.of(), 0f, 0f, false);
        // Y -70 lies below the arena floor, which counts as falling into the void.
        sts.tick(1);
        assertEquals(gsm.getPlayingSpawn().getY() + 10, walker.getY(), 1e-4);
        // The void charge comes on top of the jump's 4.
        assertTrue(gsm.getScore(id) < score - 4);

        // Three armour pieces set the exhibitionist on fire; hypoglycemia refuses a steak without a charge.
        walker.getInventory().setItem(36, new ItemStack(Items.IRON_BOOTS));
        // Slots 36 to 38 are the boots, leggings and chestplate slots of the player inventory.
        walker.getInventory().setItem(37, new ItemStack(Items.IRON_LEGGINGS));
        walker.getInventory().setItem(38, new ItemStack(Items.IRON_CHESTPLATE));
        sts.tick(20);
        assertTrue(walker.getRemainingFireTicks() > 0);
        int before = gsm.getScore(id);
        hold(walker, new ItemStack(Items.COOKED_BEEF));
        assertEquals(InteractionResult.FAIL, use(walker));
        hold(walker, new ItemStack(Items.BREAD));
        assertNotEquals(InteractionResult.FAIL, use(walker));
        // Neither the refused steak nor the bread costs any points.
        assertEquals(before, gsm.getScore(id));

        // Insomnia: awake at night the player withers; asleep in a bed the wither stops, and 15 s of
        // sleep in one night (10 s, up, then 6 s more) spare the player the rest of it.
        long time = arena.getDayTime();
        // The arena is shared with the other tests, so its day time is restored in the finally
        // block.
        try {
            // 18000 is midnight in day time.
            arena.setDayTime(18000);
            sts.tick(20);
            assertTrue(sleeper.hasEffect(MobEffects.WITHER) && sleeper.hasEffect(MobEffects.SLOWNESS));
            BlockPos bed = sleeper.blockPosition().offset(0, 0, 2);
            arena.setBlock(bed, Blocks.RED_BED.defaultBlockState(), 3);
            useOn(sleeper, bed);
            sts.tick(1);
            assertTrue(sleeper.isSleeping());
            assertFalse(sleeper.hasEffect(MobEffects.WITHER));
            float hp = sleeper.getHealth();
            // Together with the tick above, 200 ticks, or 10 s asleep with no health lost.
            sts.tick(199);
            assertEquals(hp, sleeper.getHealth());
            getUp(sleeper);
            sts.tick(20);
            assertTrue(sleeper.hasEffect(MobEffects.WITHER));
            useOn(sleeper, bed);
            // 120 ticks is 6 s more, 16 s in all, past the 15 s needed.
            sts.tick(120);
            getUp(sleeper);
            sts.tick(40);
            assertFalse(sleeper.hasEffect(MobEffects.WITHER) || sleeper.hasEffect(MobEffects.SLOWNESS));
        } finally {
            arena.setDayTime(time);
        }
    }

    /** Steps off the bed onto the block beside it. */
    private static void getUp(ServerPlayer p) {
        // Moving off the bed ends sleep without calling the vanilla wake-up.
        p.teleportTo(arena, p.getX() + 1, p.getY(), p.getZ(), Set.of(), 0f, 0f, false);
    }

    @Test
    void mobRules() {
        // Hitting a villager under friendly_counter_attack hurts both by 1.
        Villager villager = spawn(EntityTypes.VILLAGER, brawler);
        float hp = brawler.getHealth(), vhp = villager.getHealth();
        // Runs the real attack handler, so the challenge hook sees a player hit.
        brawler.connection.handleAttack(villager);
        assertEquals(hp - 1, brawler.getHealth(), 1e-4);
        assertEquals(vhp - 1, villager.getHealth(), 1e-4);

        // Killing an iron golem costs base 4 - 1.
        int score = gsm.getScore(brawler.getUUID());
        IronGolem golem = spawn(EntityTypes.IRON_GOLEM, brawler);
        // 1000 damage kills outright, and the player attack source credits the kill to the
        // brawler.
        golem.hurtServer(arena, brawler.damageSources().playerAttack(brawler), 1000f);
        assertFalse(golem.isAlive());
        assertEquals(score - 3, gsm.getScore(brawler.getUUID()));

        // piglin_deal: a gold nugget buys an ingot; the piglin is busy for the next one.
        Piglin piglin = spawn(EntityTypes.PIGLIN, brawler);
        // Two nuggets, so one is left after the deal to show exactly one was taken.
        hold(brawler, new ItemStack(Items.GOLD_NUGGET, 2));
        assertEquals(InteractionResult.SUCCESS, brawler.connection.handleUseEntity(piglin, InteractionHand.MAIN_HAND));
        assertEquals(1, brawler.getMainHandItem().getCount());
        assertEquals(1, arena.getEntitiesOfClass(ItemEntity.class, piglin.getBoundingBox().inflate(2),
                e -> e.getItem().is(Items.GOLD_INGOT)).size());
        // The busy piglin refuses the second nugget, and it is not taken.
        assertEquals(InteractionResult.FAIL, brawler.connection.handleUseEntity(piglin, InteractionHand.MAIN_HAND));
        assertEquals(1, brawler.getMainHandItem().getCount());
    }

    private static <T extends Entity> T spawn(EntityType<T> type, ServerPlayer near) {
        T e = type.create(arena, EntitySpawnReason.TRIGGERED);
        // 1.5 blocks east of the player, within reach for the attack and interaction.
        e.setPos(near.getX() + 1.5, near.getY(), near.getZ());
        arena.addFreshEntity(e);
        return e;
    }

    private static void hold(ServerPlayer p, ItemStack stack) {
        // Replaces whatever the selected hotbar slot held.
        p.getInventory().setItem(p.getInventory().getSelectedSlot(), stack);
    }

    private static InteractionResult use(ServerPlayer p) {
        return p.gameMode.useItem(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND);
    }

    private static InteractionResult useOn(ServerPlayer p, BlockPos pos) {
        // Clicks the top face at the block's centre, as a normal right-click on the block would.
        return p.gameMode.useItemOn(p, p.level(), p.getMainHandItem(), InteractionHand.MAIN_HAND,
                new BlockHitResult(Vec3.atCenterOf(pos), Direction.UP, pos, false));
    }
}
