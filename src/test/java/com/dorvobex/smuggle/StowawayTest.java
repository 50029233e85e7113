package com.dorvobex.smuggle;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.dorvobex.ServerTestSupport;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.game.GameStateManager.GamePhase;
import com.dorvobex.game.GameStateManager.PlayStyle;
import com.dorvobex.network.NetworkRegistry.OpenBagPayload;
import com.dorvobex.network.NetworkRegistry.ProsecuteActionPayload;
import com.dorvobex.network.NetworkRegistry.SetGameModePayload;
import com.dorvobex.network.NetworkRegistry.SetPlayStylePayload;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Job 14: Stowaway — batches, value and bribe bags, prosecution and inspection, verdicts, the score win. */
class StowawayTest {
    /**
     * Both managers are singletons that outlive each test, so state set here carries over unless
     * it is reset after each test.
     */
    private final GameStateManager gsm = GameStateManager.getInstance();
    private final SmuggleManager sm = SmuggleManager.getInstance();

    @AfterEach
    void backToNormal() {
        // Puts the smuggle state, phase and play style back so the next test starts from a normal
        // lobby.
        sm.reset();
        gsm.setCurrentPhase(GamePhase.LOBBY);
        gsm.setPlayStyle(PlayStyle.NORMAL);
    }

    @Test
    void aBribedInspectionPaysBothAndTheScoreWins() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            List<ServerPlayer> ps = start(sts, "Smuggler", "Inspector");
            ServerPlayer smuggler = ps.get(0), inspector = ps.get(1);
            Item goods = sm.batchFor(sm.groupKeyOf(smuggler))[0];
            int value = SmuggleManager.publicValueOf(goods);
            // Starting the game hands each smuggler a bundle and a book.
            assertTrue(holds(smuggler, Items.BUNDLE) && holds(smuggler, Items.BOOK));

            // Goods into the value bag, coal (2 each) into the bribe bag; the smuggle item is kept out of it.
            assertTrue(deposit(sts, smuggler, false, new ItemStack(goods, 2)));
            assertTrue(deposit(sts, smuggler, true, new ItemStack(Items.COAL, 3)));
            // The group's smuggle item is refused by the bribe bag, so the deposit reports false.
            assertFalse(deposit(sts, smuggler, true, new ItemStack(sm.smuggleItemFor(sm.groupKeyOf(smuggler)))));
            // Three coal at 2 each: 3 × 2 = 6.
            assertEquals(6, sm.bribeBagTotal(smuggler.getUUID()));

            // The smuggler picks the inspector; 3 s later both stand in the cabin.
            sts.send(smuggler, new ProsecuteActionPayload(inspector.getUUID(), 0));
            // 60 ticks is 3 s at 20 ticks per second.
            sts.tick(60);
            assertTrue(sm.isRoomEntered(smuggler.getUUID()));
            assertEquals(sm.cabinSpotAForTest(), smuggler.blockPosition());
            assertEquals(sm.cabinSpotBForTest(), inspector.blockPosition());

            // Two players need 600 to win. The inspector takes the bribe; the smuggler's goods pay out.
            sts.op(inspector);
            // Tops the smuggler up so that two goods land exactly on 600. For example, with a
            // value of 10 and a score of 0, this adds 580.
            sts.run(inspector, "sc addscore Smuggler " + (600 - 2 * value - gsm.getScore(smuggler.getUUID())));
            int inspectorScore = gsm.getScore(inspector.getUUID());
            // Accepting pays the inspector the bribe bag and the smuggler the value bag, in one
            // step.
            sts.send(inspector, new ProsecuteActionPayload(smuggler.getUUID(), SmuggleManager.ACTION_ACCEPT_BRIBE));
            assertEquals(inspectorScore + 6, gsm.getScore(inspector.getUUID()));
            assertEquals(600, gsm.getScore(smuggler.getUUID()));
            // The value bag is emptied by the payout.
            assertEquals(0, sm.goodsTotal(smuggler));
            assertFalse(sm.isRoomEntered(smuggler.getUUID()));
            assertEquals(GamePhase.FINISHED, gsm.getCurrentPhase());
            assertEquals(List.of(smuggler.getUUID()), gsm.getWinnersByScore());
        }
    }

    @Test
    void anInspectionConfiscatesSmuggledGoodsOrPaysAQuarter() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            List<ServerPlayer> ps = start(sts, "Caught", "Clean", "Officer");
            ServerPlayer caught = ps.get(0), clean = ps.get(1), officer = ps.get(2);

            // Caught carries its group's smuggle item: the officer gets the whole bag (128 + goods).
            Item goods = sm.batchFor(sm.groupKeyOf(caught))[0];
            deposit(sts, caught, false, new ItemStack(sm.smuggleItemFor(sm.groupKeyOf(caught))));
            deposit(sts, caught, false, new ItemStack(goods));
            int c = gsm.getScore(caught.getUUID()), o = gsm.getScore(officer.getUUID());
            inspect(sts, caught, officer, SmuggleManager.ACTION_INSPECT);
            // The smuggle item counts 128 in the bag.
            assertEquals(o + 128 + SmuggleManager.publicValueOf(goods), gsm.getScore(officer.getUUID()));
            // A caught smuggler gets nothing, not even the goods' value.
            assertEquals(c, gsm.getScore(caught.getUUID()));

            // Clean goods: the officer pays a quarter of the bag, the bag still pays out.
            Item cleanGoods = sm.batchFor(sm.groupKeyOf(clean))[0];
            // Integer division follows: with a value of 5 the bag is 40, the officer loses 10 and
            // the clean player gains 10 + 40 = 50.
            int bag = 8 * SmuggleManager.publicValueOf(cleanGoods);
            deposit(sts, clean, false, new ItemStack(cleanGoods, 8));
            int k = gsm.getScore(clean.getUUID());
            o = gsm.getScore(officer.getUUID());
            inspect(sts, clean, officer, SmuggleManager.ACTION_INSPECT);
            assertEquals(o - bag / 4, gsm.getScore(officer.getUUID()));
            assertEquals(k + bag / 4 + bag, gsm.getScore(clean.getUUID()));
        }
    }

    @Test
    void prosecutionRefusalsTimeoutAndBatchRefresh() throws Exception {
        try (ServerTestSupport sts = ServerTestSupport.start()) {
            List<ServerPlayer> ps = start(sts, "First", "Second", "Judge");
            ServerPlayer first = ps.get(0), second = ps.get(1), judge = ps.get(2);
            // Recorded before any cabin trip, to check the return spot later.
            BlockPos home = first.blockPosition();

            // Oneself is no prosecutor; while a case is pending the cabin is busy.
            sts.send(first, new ProsecuteActionPayload(first.getUUID(), 0));
            assertFalse(sm.isAwaitingDecision(first.getUUID()));
            sts.send(first, new ProsecuteActionPayload(judge.getUUID(), 0));
            // Refused because the cabin is still taken by the first case.
            sts.send(second, new ProsecuteActionPayload(judge.getUUID(), 0));
            assertTrue(sm.isAwaitingDecision(first.getUUID()));
            assertFalse(sm.isAwaitingDecision(second.getUUID()));

            // Undecided for 2 min: settled as a bribe, both sent back.
            deposit(sts, first, true, new ItemStack(Items.IRON_INGOT, 2));
            int j = gsm.getScore(judge.getUUID());
            // 60 ticks to enter the cabin, then 2400 ticks (2 min) without a decision.
            sts.tick(60 + 2400);
            assertFalse(sm.isAwaitingDecision(first.getUUID()));
            assertEquals(j + 8, gsm.getScore(judge.getUUID()));
            assertEquals(home, first.blockPosition());

            // The same prosecutor twice in a row is refused; another one is fine, and then the 2 min cooldown holds.
            sts.send(first, new ProsecuteActionPayload(judge.getUUID(), 0));
            assertFalse(sm.isAwaitingDecision(first.getUUID()));
            // A different prosecutor is allowed; the judge right after is refused by the cooldown.
            inspect(sts, first, second, SmuggleManager.ACTION_ACCEPT_BRIBE);
            sts.send(first, new ProsecuteActionPayload(judge.getUUID(), 0));
            assertFalse(sm.isAwaitingDecision(first.getUUID()));

            // Every 10 min the batches change.
            Item[] batch = sm.batchFor(sm.groupKeyOf(first));
            sts.tick((int) SmuggleManager.BATCH_INTERVAL_TICKS);
            // Compared by identity: a refresh installs a new array.
            assertNotSame(batch, sm.batchFor(sm.groupKeyOf(first)));

            // A verdict timeout that wins the game on points ends it once: no time-up after the win.
            deposit(sts, first, true, new ItemStack(Items.IRON_INGOT, 2));
            sts.send(first, new ProsecuteActionPayload(judge.getUUID(), 0));
            // Three players need 900; the 8-point bribe from the timeout lands exactly on it.
            gsm.setScore(judge.getUUID(), 900 - 8);
            PrintStream err = System.err;
            ByteArrayOutputStream log = new ByteArrayOutputStream();
            // Game messages are read from stderr; the finally block restores it even if ticking
            // throws.
            System.setErr(new PrintStream(log, true, StandardCharsets.UTF_8));
            try {
                sts.tick(60 + 2400);
            } finally {
                System.setErr(err);
            }
            assertEquals(GamePhase.FINISHED, gsm.getCurrentPhase());
            assertTrue(log.toString(StandardCharsets.UTF_8).contains("Judge reached 900 points and wins!"));
            // After the win ends the game, the time-up message must not follow.
            assertFalse(log.toString(StandardCharsets.UTF_8).contains("Time is up! The highest score wins."));
        }
    }

    /** Stowaway chosen in the solo lobby, then the game starts. */
    private List<ServerPlayer> start(ServerTestSupport sts, String... names) {
        List<ServerPlayer> all = new ArrayList<>();
        for (String n : names) all.add(sts.placePlayer(n));
        sts.tick(2);
        sts.send(all.get(0), new SetGameModePayload("SOLO"));
        sts.send(all.get(0), new SetPlayStylePayload("STOWAWAY"));
        sts.startGame(all.get(0));
        return all;
    }

    /** The initiator picks the prosecutor, both enter the cabin, the prosecutor decides. */
    private void inspect(ServerTestSupport sts, ServerPlayer initiator, ServerPlayer prosecutor, int action) {
        sts.send(initiator, new ProsecuteActionPayload(prosecutor.getUUID(), 0));
        sts.tick(60);
        sts.send(prosecutor, new ProsecuteActionPayload(initiator.getUUID(), action));
        // The decision clears the pending case at once.
        assertFalse(sm.isAwaitingDecision(initiator.getUUID()));
    }

    /** Opens a bag through its payload and clicks the stack from the inventory into it; whether it went in. */
    private static boolean deposit(ServerTestSupport sts, ServerPlayer p, boolean bribe, ItemStack stack) {
        // Slot 9 is the first main-inventory slot above the hotbar.
        p.getInventory().setItem(9, stack);
        sts.send(p, new OpenBagPayload(bribe));
        AbstractContainerMenu menu = p.containerMenu;
        for (Slot s : menu.slots) {
            // Picks the stack up onto the cursor from the menu slot that maps to inventory slot 9.
            if (s.container == p.getInventory() && s.getContainerSlot() == 9) menu.clicked(s.index, 0, ContainerInput.PICKUP, p);
        }
        int free = 0;
        while (menu.getSlot(free).hasItem()) free++;
        // Drops the carried stack into the first empty slot in menu order. If that slot stays
        // empty, the bag refused it.
        menu.clicked(free, 0, ContainerInput.PICKUP, p);
        boolean in = menu.getSlot(free).hasItem();
        p.closeContainer();
        return in;
    }

    private static boolean holds(ServerPlayer p, Item item) {
        // Scans every inventory slot, armour and offhand included.
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) if (p.getInventory().getItem(i).is(item)) return true;
        return false;
    }
}
