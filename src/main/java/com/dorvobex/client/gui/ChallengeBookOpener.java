/*
 * Intercepts client-side right-clicks with specially named items and either opens a local screen
 * or sends a request packet to the server. Items are recognised by their vanilla item type plus a
 * substring of their custom display name. The use-item handler checks them in a fixed order and
 * returns SUCCESS on the first match or PASS when none match. Bundles named as bags are also
 * caught on block and entity use, so the vanilla interaction does not run. openChallengeBook
 * stores the screen it opens in a static field that getActiveScreen returns.
 */
package com.dorvobex.client.gui;

import com.dorvobex.network.NetworkRegistry;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.event.player.UseBlockCallback;
import net.fabricmc.fabric.api.event.player.UseEntityCallback;
import net.fabricmc.fabric.api.event.player.UseItemCallback;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

/**
 * 客户端右键本模组物品 → 打开对应 GUI 或通知服务器。
 */
public class ChallengeBookOpener {

    /**
     * Replaced on each call to openChallengeBook and not otherwise reset here.
     */
    private static ChallengeBookScreen activeScreen = null;

    public static void register() {
        UseItemCallback.EVENT.register((player, world, hand) -> {
            // Only the local player in the client world is handled. Every other call returns PASS
            // and the event continues as normal.
            if (!world.isClientSide() || !(player instanceof LocalPlayer localPlayer)) {
                return InteractionResult.PASS;
            }
            // Checks run in order, so a book whose name contains both the challenge and the accuse
            // text opens the challenge screen. The accuse and prosecute books only send a request
            // packet, and no screen is opened here.
            if (isChallengeBook(localPlayer.getItemInHand(hand))) {
                openChallengeBook();
                return InteractionResult.SUCCESS;
            }
            if (isAccuseBook(localPlayer.getItemInHand(hand))) {
                ClientPlayNetworking.send(new NetworkRegistry.OpenAccuseBookPayload());
                return InteractionResult.SUCCESS;
            }
            if (isProsecuteBook(localPlayer.getItemInHand(hand))) {
                ClientPlayNetworking.send(new NetworkRegistry.OpenProsecutePayload());
                return InteractionResult.SUCCESS;
            }
            // 持收纳袋右键：开包
            InteractionResult bagResult = handleBagUse(localPlayer, hand);
            if (bagResult != InteractionResult.PASS) {
                return bagResult;
            }
            // 神谕纸符：右键通知服务器使用
            if (isRelicPaper(localPlayer.getItemInHand(hand))) {
                ClientPlayNetworking.send(new NetworkRegistry.UseRelicPayload());
                return InteractionResult.SUCCESS;
            }
            // 任务刷新券：右键通知服务器使用
            if (isTaskRefreshToken(localPlayer.getItemInHand(hand))) {
                ClientPlayNetworking.send(new NetworkRegistry.UseTaskRefreshPayload());
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.PASS;
        });

        // 持收纳袋右键方块：拦下，改为开包
        UseBlockCallback.EVENT.register((player, world, hand, hitResult) -> {
            if (!world.isClientSide() || !(player instanceof LocalPlayer localPlayer)) {
                return InteractionResult.PASS;
            }
            return handleBagUse(localPlayer, hand);
        });
        // 持收纳袋右键实体：同上
        UseEntityCallback.EVENT.register((player, world, hand, entity, hitResult) -> {
            if (!world.isClientSide() || !(player instanceof LocalPlayer localPlayer)) {
                return InteractionResult.PASS;
            }
            return handleBagUse(localPlayer, hand);
        });
    }

    /** 持收纳袋时请求开包并消费交互；非收纳袋返回 PASS 放行原版逻辑。 */
    private static InteractionResult handleBagUse(LocalPlayer localPlayer, InteractionHand hand) {
        // A boxed Boolean with three states: null means the item is not a bag and gives PASS,
        // while true or false becomes the payload's flag.
        Boolean bagBribe = isBagItem(localPlayer.getItemInHand(hand));
        if (bagBribe == null) {
            return InteractionResult.PASS;
        }
        ClientPlayNetworking.send(new NetworkRegistry.OpenBagPayload(bagBribe));
        return InteractionResult.SUCCESS;
    }

    private static boolean isChallengeBook(ItemStack stack) {
        // 按显示名识别，普通书与附魔书都算
        if (stack == null) return false;
        // Challenge books may be plain or enchanted books, while the other book checks accept only
        // plain books.
        if (!stack.is(Items.BOOK) && !stack.is(Items.ENCHANTED_BOOK)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().contains("挑战书");
    }

    private static boolean isAccuseBook(ItemStack stack) {
        if (stack == null || !stack.is(Items.BOOK)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().contains("指认书");
    }

    private static boolean isProsecuteBook(ItemStack stack) {
        if (stack == null || !stack.is(Items.BOOK)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().contains("检查发起书");
    }

    /** 识别收纳袋（束口袋按显示名区分）：贿赂收纳袋 → true，价值收纳袋 → false，其他 → null */
    private static Boolean isBagItem(ItemStack stack) {
        if (stack == null) return null;
        // Matched by registry id string, so only plain and red bundles qualify.
        String id = BuiltInRegistries.ITEM.getKey(stack.getItem()).toString();
        if (!id.equals("minecraft:bundle") && !id.equals("minecraft:red_bundle")) return null;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        if (name == null) return null;
        String text = name.getString();
        // The bribe name is checked first, so a name containing both texts counts as a bribe bag.
        // An unnamed bundle or any other name returns null, and the vanilla bundle use goes ahead.
        if (text.contains("贿赂收纳袋")) return true;
        if (text.contains("价值收纳袋")) return false;
        return null;
    }

    private static boolean isRelicPaper(ItemStack stack) {
        if (stack == null || !stack.is(Items.PAPER)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().contains("神谕纸符");
    }

    private static boolean isTaskRefreshToken(ItemStack stack) {
        if (stack == null || !stack.is(Items.CLOCK)) return false;
        Component name = stack.get(DataComponents.CUSTOM_NAME);
        return name != null && name.getString().contains("任务刷新券");
    }

    public static void openChallengeBook() {
        Minecraft mc = Minecraft.getInstance();
        // With no player in a world, nothing is opened or sent.
        if (mc.player == null) return;
        activeScreen = new ChallengeBookScreen();
        mc.setScreenAndShow(activeScreen);
        // 打开后立即向服务器请求同步挑战状态
        ClientPlayNetworking.send(new NetworkRegistry.ChallengeSyncRequestPayload());
    }

    public static ChallengeBookScreen getActiveScreen() {
        return activeScreen;
    }
}
