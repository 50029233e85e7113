// Stand-in for Minecraft's ServerPlayerGameMode: a player's game mode, its block breaking and item use, firing Fabric's player callbacks.
package net.minecraft.server.level;

import net.fabricmc.fabric.api.event.player.PlayerBlockBreakEvents;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.stats.Stats;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.food.FoodData;
import net.minecraft.world.food.FoodProperties;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.BedBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

public class ServerPlayerGameMode {
    private final ServerPlayer player;
    private GameType gameModeForPlayer = GameType.SURVIVAL;
    private boolean isDestroyingBlock;
    private BlockPos destroyPos = BlockPos.ZERO;

    public ServerPlayerGameMode(ServerPlayer player) {
        this.player = player;
    }

    public GameType getGameModeForPlayer() {
        return gameModeForPlayer;
    }

    public boolean changeGameModeForPlayer(GameType mode) {
        if (mode == gameModeForPlayer) return false;
        gameModeForPlayer = mode;
        return true;
    }

    public boolean isCreative() {
        return gameModeForPlayer == GameType.CREATIVE;
    }

    /** Breaks the block at pos as the player: BEFORE may veto, then the block is removed, dropped (not in creative) and AFTER fires. */
    public boolean destroyBlock(BlockPos pos) {
        ServerLevel level = player.level();
        BlockState state = level.getBlockState(pos);
        BlockEntity blockEntity = level.getBlockEntity(pos);
        isDestroyingBlock = false;
        if (gameModeForPlayer == GameType.SPECTATOR || gameModeForPlayer == GameType.ADVENTURE || state.isAir()) return false;
        if (!PlayerBlockBreakEvents.BEFORE.invoker().beforeBlockBreak(level, player, pos, state, blockEntity)) return false;
        level.destroyBlock(pos, !isCreative());
        PlayerBlockBreakEvents.AFTER.invoker().afterBlockBreak(level, player, pos, state, blockEntity);
        return true;
    }

    /** Uses the item in hand: what UseItemCallback answers; if it passes, a hungry player eats food at once. */
    public InteractionResult useItem(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult result = UseItemCallback.EVENT.invoker().interact(player, level, hand);
        FoodProperties food = stack.get(DataComponents.FOOD);
        FoodData data = player.getFoodData();
        if (result != InteractionResult.PASS || food == null || data.getFoodLevel() >= 20 && !food.canAlwaysEat()) return result;
        // Food is eaten at once here, while Minecraft starts a use that only finishes after the
        // eating time.
        data.setFoodLevel(Math.min(20, data.getFoodLevel() + food.nutrition()));
        data.setSaturation(Math.min(data.getFoodLevel(), data.getSaturationLevel() + food.saturation()));
        player.awardStat(Stats.ITEM_USED.get(stack.getItem()));
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }

    /**
     * Uses the held item on a block: what UseBlockCallback answers; if it passes, a bed takes the click
     * (the player sleeps in it at night), else a block item places its block on the clicked face.
     */
    public InteractionResult useItemOn(ServerPlayer player, Level level, ItemStack stack, InteractionHand hand, BlockHitResult hit) {
        if (gameModeForPlayer == GameType.SPECTATOR) return InteractionResult.PASS;
        InteractionResult result = UseBlockCallback.EVENT.invoker().interact(player, level, hand, hit);
        if (result == InteractionResult.PASS && level.getBlockState(hit.getBlockPos()).getBlock() instanceof BedBlock) {
            if (level.isDarkOutside()) player.startSleeping(hit.getBlockPos());
            return InteractionResult.SUCCESS;
        }
        if (result != InteractionResult.PASS || !(stack.getItem() instanceof BlockItem item) || gameModeForPlayer == GameType.ADVENTURE) return result;
        // Places the block without any placement check, unlike Minecraft's BlockItem, which
        // refuses an occupied or unfit spot.
        level.setBlock(hit.getBlockPos().relative(hit.getDirection()), item.getBlock().defaultBlockState(), 3);
        player.awardStat(Stats.ITEM_USED.get(item));
        stack.shrink(1);
        return InteractionResult.SUCCESS;
    }
}
