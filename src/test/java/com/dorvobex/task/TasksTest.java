/*
 * Starts one solo game with two players and drives TaskManager through real game actions: kills,
 * crafting, mining, eating and placing. worker keeps the tasks the game issues and checks tier
 * scoring and reissue. partner gets hand-made tasks through restore, each with an expiry at
 * Long.MAX_VALUE, and checks that only the matching target advances them. perform repeats one
 * action and one tick until a task reports completed. It is public static and takes the server and
 * player as arguments, so it uses no fields of this class.
 */
package com.dorvobex.task;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;
import com.dorvobex.task.TaskManager.PlayerTask;
import com.dorvobex.task.TaskManager.TaskTier;
import com.dorvobex.task.TaskManager.TaskType;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.SimpleContainer;
import net.minecraft.world.SimpleMenuProvider;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.inventory.ChestMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/** Job 9: tasks are issued, progressed by kills, crafts, uses and mining, and scored by tier. */
public class TasksTest {
    private static ServerTestSupport sts;
    private static ServerPlayer worker, partner;
    /**
     * Singletons shared by all tests; scores and tasks carry over from one test to the next.
     */
    private static final GameStateManager gsm = GameStateManager.getInstance();
    private static final TaskManager tm = TaskManager.getInstance();

    @BeforeAll
    static void startGame() throws Exception {
        sts = ServerTestSupport.start();
        worker = sts.placePlayer("Worker");
        partner = sts.placePlayer("Partner");
        sts.tick(2);
        // The game mode is set through the network payload handler before startGame.
        sts.send(worker, new SetGameModePayload("SOLO"));
        sts.startGame(worker);
    }

    @AfterAll
    static void stop() throws Exception {
        gsm.setCurrentPhase(GamePhase.LOBBY);
        sts.close();
    }

    @Test
    void issuedTasksAreDoneAndScoredByTier() {
        UUID id = worker.getUUID();
        for (int round = 0; round < 2; round++) {
            // The first two tasks are B tier, worth 2; the next one is issued on the following tick.
            PlayerTask task = tm.getActiveTask(id);
            assertEquals(TaskTier.B, task.tier);
            int score = gsm.getScore(id);
            perform(sts, worker, task);
            // perform returns only once the task is completed, so the score is checked right after
            // it.
            assertEquals(score + 2, gsm.getScore(id));
            sts.tick(1);
            assertNotSame(task, tm.getActiveTask(id));
        }
    }

    @Test
    void eachTaskTypeProgressesOnlyOnItsTarget() {
        UUID id = partner.getUUID();
        // Kill (A tier, 4): another mob does not count.
        PlayerTask kill = restore(new PlayerTask("kill_husk_2", "", TaskTier.A, TaskType.KILL_MOB, "minecraft:husk", 2));
        // 1000 damage kills the zombie in one hit.
        spawn(partner, "minecraft:zombie").hurtServer(partner.level(), partner.damageSources().playerAttack(partner), 1000f);
        assertEquals(0, kill.currentAmount);
        int score = gsm.getScore(id);
        perform(sts, partner, kill);
        assertEquals(score + 4, gsm.getScore(id));

        // Craft by item tag (S tier, 6): planks arriving in the inventory.
        PlayerTask craft = restore(new PlayerTask("craft_planks_2", "", TaskTier.S, TaskType.CRAFT_ITEM, "minecraft:planks", 2));
        sts.tick(1);
        // Sticks in the inventory are not planks, so progress stays 0.
        partner.getInventory().add(new ItemStack(Items.STICK, 5));
        sts.tick(1);
        assertEquals(0, craft.currentAmount);
        // Planks taken from a chest do not count; planks made at a crafting table count once it closes.
        SimpleContainer chest = new SimpleContainer(27);
        chest.setItem(0, new ItemStack(Items.OAK_PLANKS, 2));
        partner.openMenu(new SimpleMenuProvider((syncId, inv, viewer) -> ChestMenu.threeRows(syncId, inv, chest), Component.empty()));
        sts.tick(1);
        // Quick move on slot 0 shifts the chest's 2 oak planks into the player's inventory.
        partner.containerMenu.clicked(0, 0, ContainerInput.QUICK_MOVE, partner);
        sts.tick(1);
        partner.closeContainer();
        sts.tick(1);
        assertEquals(0, craft.currentAmount);
        partner.openMenu(new SimpleMenuProvider((syncId, inv, viewer) -> new CraftingMenu(syncId, inv,
                ContainerLevelAccess.create(partner.level(), partner.blockPosition())), Component.empty()));
        // Slot 1 is the first grid slot and slot 0 the result; quick move on the result crafts
        // planks from the log into the inventory.
        partner.containerMenu.getSlot(1).set(new ItemStack(Items.OAK_LOG));
        partner.containerMenu.clicked(0, 0, ContainerInput.QUICK_MOVE, partner);
        sts.tick(1);
        // Progress is still 0 while the crafting screen is open; once it closes the task is done,
        // and the score has grown by 4 for the husks and 6 for tier S, 10 in all.
        assertEquals(0, craft.currentAmount);
        partner.closeContainer();
        sts.tick(1);
        assertTrue(craft.completed);
        assertEquals(score + 10, gsm.getScore(id));

        // Use: eating bread and placing stone; mining dirt.
        for (PlayerTask t : new PlayerTask[] {
                new PlayerTask("use_bread_2", "", TaskTier.B, TaskType.USE_ITEM, "minecraft:bread", 2),
                new PlayerTask("use_stone_2", "", TaskTier.B, TaskType.USE_ITEM, "minecraft:stone", 2),
                new PlayerTask("mine_dirt_2", "", TaskTier.B, TaskType.MINE_BLOCK, "minecraft:dirt", 2)}) {
            restore(t);
            sts.tick(1);
            perform(sts, partner, t);
            // Progress stops at exactly the target of 2 for each task.
            assertEquals(2, t.currentAmount);
        }
        // The three B tasks at 2 points each add 6, making 16 in all.
        assertEquals(score + 16, gsm.getScore(id));
    }

    private static PlayerTask restore(PlayerTask task) {
        // An expiry at Long.MAX_VALUE keeps the hand-made task from running out during the test.
        task.expireTick = Long.MAX_VALUE;
        tm.restoreTask(partner.getUUID(), task);
        return task;
    }

    /** Does what the task asks through the game: kills, mining, picking up crafted items, eating or placing. */
    public static void perform(ServerTestSupport sts, ServerPlayer p, PlayerTask task) {
        ServerLevel level = p.level();
        Identifier target = Identifier.parse(task.targetId);
        // Repeats one action and one tick until the task is completed; the tick gives the manager
        // a chance to count the action.
        while (!task.completed) {
            switch (task.type) {
                case KILL_MOB -> {
                    LivingEntity mob = spawn(p, task.targetId);
                    // Damage equal to the mob's health kills it in one hit.
                    mob.hurtServer(level, p.damageSources().playerAttack(p), mob.getHealth());
                    // The player is healed after each kill.
                    p.setHealth(p.getMaxHealth());
                }
                case MINE_BLOCK -> {
                    // Puts the target block two east of the player and breaks it as the player;
                    // destroyBlock must report success.
                    BlockPos pos = p.blockPosition().offset(2, 0, 0);
                    level.setBlock(pos, BuiltInRegistries.BLOCK.getValue(target).defaultBlockState(), 3);
                    assertTrue(p.gameMode.destroyBlock(pos));
                }
                case CRAFT_ITEM -> {
                    // Tag ids such as minecraft:planks are not item keys, so oak planks are added
                    // instead.
                    Item item = BuiltInRegistries.ITEM.containsKey(target) ? BuiltInRegistries.ITEM.getValue(target) : Items.OAK_PLANKS;
                    p.getInventory().add(new ItemStack(item));
                }
                case USE_ITEM -> {
                    ItemStack stack = new ItemStack(BuiltInRegistries.ITEM.getValue(target));
                    p.getInventory().setItem(p.getInventory().getSelectedSlot(), stack);
                    // A food level of 4 leaves the player hungry, so food in hand can be eaten.
                    p.getFoodData().setFoodLevel(4);
                    BlockPos ground = p.blockPosition().below().offset(0, 0, 2);
                    // When using the item in the air passes, as it does for a block, the item is
                    // placed on top of the block below the player, two blocks south.
                    if (p.gameMode.useItem(p, level, stack, InteractionHand.MAIN_HAND) == InteractionResult.PASS)
                        p.gameMode.useItemOn(p, level, stack, InteractionHand.MAIN_HAND,
                                new BlockHitResult(Vec3.atCenterOf(ground), Direction.UP, ground, false));
                }
                // Any other task type fails the test, naming the task id.
                default -> throw new AssertionError(task.id);
            }
            sts.tick(1);
        }
    }

    static LivingEntity spawn(ServerPlayer p, String typeId) {
        // Creates the entity from its registry id, puts it two blocks east of the player and adds
        // it to the level; the cast expects a living entity.
        LivingEntity e = (LivingEntity) BuiltInRegistries.ENTITY_TYPE.getValue(Identifier.parse(typeId))
                .create(p.level(), EntitySpawnReason.TRIGGERED);
        e.setPos(p.getX() + 2, p.getY(), p.getZ());
        p.level().addFreshEntity(e);
        return e;
    }
}
