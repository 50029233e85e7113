package com.dorvobex;
import com.dorvobex.civilization.CivilizationManager;
import com.dorvobex.dimension.ArenaWorldManager;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;
import java.lang.reflect.Method;
import java.util.Set;
import net.minecraft.core.BlockPos;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.ServerScoreboard;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.effect.MobEffectInstance;
import net.minecraft.world.effect.MobEffects;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.decoration.ArmorStand;
import net.minecraft.world.entity.projectile.arrow.AbstractArrow;
import net.minecraft.world.entity.projectile.arrow.Arrow;
import net.minecraft.world.inventory.ContainerLevelAccess;
import net.minecraft.world.inventory.CraftingContainer;
import net.minecraft.world.inventory.CraftingMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.GameType;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.gamerules.GameRules;
import net.minecraft.world.phys.EntityHitResult;
import net.minecraft.world.scores.PlayerTeam;

/**
 * 服务端自检模块：逐项调用 check 断言各特性。
 */
public class ServerSelfTest {

    private static MinecraftServerRef server;

    private static ServerPlayer red1, red2, blue1;

    /**
     * 第五十二批特性：文明模式基地回复、大本营受击冷却、工匠随机附魔、文明模式职业限制、
     * 弓箭补伤与箭矢消耗、文明模式刷怪限制。
     */
    private static void testBatch52Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        ProfessionManager pm = ProfessionManager.getInstance();
        CivilizationManager cv = CivilizationManager.getInstance();
        MinecraftServer srv = server.get();

        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();

        ServerPlayer redP52 = firstInTeam(GameStateManager.Team.RED);
        ServerPlayer blueP52 = firstInTeam(GameStateManager.Team.BLUE);
        // Both teams need at least one member; without them every player-dependent block below is
        // skipped, and only the player-independent checks still run.
        check(redP52 != null && blueP52 != null, "第五十二批红蓝队员就位",
                "red=" + (redP52 == null ? "无" : redP52.getName().getString())
                        + " blue=" + (blueP52 == null ? "无" : blueP52.getName().getString()));

        boolean envOk52 = redP52 != null && blueP52 != null;

        if (envOk52) {
            redP52.setGameMode(GameType.SURVIVAL);
            blueP52.setGameMode(GameType.SURVIVAL);
            redP52.setHealth(redP52.getMaxHealth());
            blueP52.setHealth(blueP52.getMaxHealth());
            markFakeClientLoaded(redP52);
            markFakeClientLoaded(blueP52);
        }

        // Play style, phase and civilization state are changed for the whole server here; the
        // finally block at the end restores the saved style and phase and resets the civilization
        // manager, so a thrown check cannot leave the server in civilization mode.
        try {
            gsm.setPlayStyle(GameStateManager.PlayStyle.CIVILIZATION);
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            cv.setup(srv);
            ServerLevel civLevel = ArenaWorldManager.getArenaOverworld(srv);
            if (civLevel == null) civLevel = srv.overworld();

            // ===== 低血糖食物白名单扩展 =====
            check(MainEventListener.isHypoglycemiaAllowedFood("minecraft:apple")
                            && MainEventListener.isHypoglycemiaAllowedFood("minecraft:sweet_berries")
                            && MainEventListener.isHypoglycemiaAllowedFood("minecraft:glow_berries")
                            && MainEventListener.isHypoglycemiaAllowedFood("minecraft:bread"),
                    "低血糖白名单扩展", "苹果/甜浆果/发光浆果/面包均放行");
            check(!MainEventListener.isHypoglycemiaAllowedFood("minecraft:cooked_beef"),
                    "低血糖白名单仍拦截肉类", "熟牛肉被阻止");

            // ===== 文明区域判例 =====
            cv.tick(srv);
            ChunkPos center52 = ChunkPos.containing(gsm.getPlayingSpawn());
            // The headquarters chunks sit six chunks diagonally from the playing spawn chunk in
            // opposite directions, e.g. spawn chunk (2, 3) puts red at (-4, -3) and blue at (8,
            // 9).
            ChunkPos redHq52 = new ChunkPos(center52.x() - 6, center52.z() - 6);
            ChunkPos blueHq52 = new ChunkPos(center52.x() + 6, center52.z() + 6);

            CivilizationManager.Zone rz52 = cv.zoneAt(redHq52);
            check(rz52 != null && rz52.woolPos != null, "红队大本营区块定位",
                    rz52 != null && rz52.woolPos != null
                            ? "HQ 中心 " + rz52.woolPos.toShortString() : "HQ 区块/woolPos 缺失");

            if (envOk52 && rz52 != null && rz52.woolPos != null) {
                BlockPos wp = rz52.woolPos;
                // Standing one block above the wool centre, offset by 0.5 to the middle of the
                // block, puts the player inside the own-base chunk; the tick that follows is what
                // applies or removes the effect.
                redP52.teleportTo(civLevel, wp.getX() + 0.5, wp.getY() + 1, wp.getZ() + 0.5,
                        Set.of(), 0f, 0f, false);
                cv.tick(srv);
                MobEffectInstance reg = redP52.getEffect(MobEffects.REGENERATION);
                check(reg != null && reg.getDuration() == -1 && reg.getAmplifier() == 0,
                        "己方基地区块获得无限生命回复1", reg == null ? "无效果" : "duration=" + reg.getDuration() + " amp=" + reg.getAmplifier());

                CivilizationManager.Zone bz52 = cv.zoneAt(blueHq52);
                if (bz52 != null && bz52.woolPos != null) {
                    BlockPos bp2 = bz52.woolPos;
                    // Moving the red player into the enemy headquarters chunk rather than neutral
                    // ground also checks that the regeneration is tied to the own team's base, not
                    // to any base.
                    redP52.teleportTo(civLevel, bp2.getX() + 0.5, bp2.getY() + 1, bp2.getZ() + 0.5,
                            Set.of(), 0f, 0f, false);
                    cv.tick(srv);
                    MobEffectInstance reg2 = redP52.getEffect(MobEffects.REGENERATION);
                    check(reg2 == null, "离开基地区块生命回复消失",
                            reg2 == null ? "已移除" : "残留 duration=" + reg2.getDuration());
                } else {
                    check(false, "离开基地区块生命回复消失", "蓝队 HQ 区块缺失");
                }
            }

            // ===== 堡垒抗打击 =====
            ArmorStand stand52 = cv.hqStandForTest(GameStateManager.Team.RED);
            check(stand52 != null, "大本营盔甲架引用", stand52 == null ? "缺失" : "RED 架子已生成");

            if (envOk52 && stand52 != null) {
                int hp0 = cv.hqHealth(GameStateManager.Team.RED);
                // 首击 → 扣 5 血 + intercepted=true
                boolean hit1 = cv.onHqStandAttacked(blueP52, stand52);
                int hp1 = cv.hqHealth(GameStateManager.Team.RED);
                check(hit1 && hp1 == hp0 - 5, "敌方首击扣 5 血",
                        hp0 + " → " + hp1 + " intercepted=" + hit1);
                // 4s 冷却内再打 → 不扣
                cv.onHqStandAttacked(blueP52, stand52);
                int hp2 = cv.hqHealth(GameStateManager.Team.RED);
                check(hp2 == hp1, "4s 冷却内再击不扣血", hp1 + " → " + hp2 + "（应不变）");
                // 人为把上次命中挪到 81 tick 前（超出 4s 冷却） → 应再次扣血
                cv.hqStandLastHitForTest(stand52.getUUID(), srv.getTickCount() - 81);
                cv.onHqStandAttacked(blueP52, stand52);
                int hp3 = cv.hqHealth(GameStateManager.Team.RED);
                // This is compared with hp1, not hp2, because the second hit inside the cooldown
                // must have left the health unchanged.
                check(hp3 == hp1 - 5, "冷却流逝后可再次受击", hp2 + " → " + hp3);
            }

            // ===== 工匠随机附魔 =====
            ProfessionManager.Profession savedProfRed1 = pm.getPlayerProfession(red1.getUUID());
            // The artisan profession and inventory of red1 are restored in finally so the later
            // profession-limit checks start from the saved state.
            try {
                red1.getInventory().clearContent();
                pm.setPlayerProfession(red1.getUUID(), ProfessionManager.Profession.ARTISAN);
                // 木镐配方：3 木板 + 2 木棍，重复 20 次 slotsChanged → 结果槽应偶发带附魔
                BlockPos accessPos = new BlockPos(0, 80, 0);
                CraftingMenu menuA = new CraftingMenu(77, red1.getInventory(),
                        ContainerLevelAccess.create(civLevel, accessPos));
                // Slot 1 of a crafting menu is the first grid slot, so its container is the 3×3
                // crafting grid; slot 0 is the result slot read below.
                CraftingContainer craftA = (CraftingContainer) menuA.getSlot(1).container;
                // Grid indices 0–2 are the top row and 4 and 7 the middle column, which is the
                // wooden pickaxe shape.
                craftA.setItem(0, new ItemStack(Items.OAK_PLANKS));
                craftA.setItem(1, new ItemStack(Items.OAK_PLANKS));
                craftA.setItem(2, new ItemStack(Items.OAK_PLANKS));
                craftA.setItem(4, new ItemStack(Items.STICK));
                craftA.setItem(7, new ItemStack(Items.STICK));
                int enchanted52 = 0;
                for (int i = 0; i < 20; i++) {
                    menuA.slotsChanged(craftA);
                    ItemEnchantments enc = menuA.getSlot(0).getItem().get(DataComponents.ENCHANTMENTS);
                    if (enc != null && !enc.isEmpty()) enchanted52++;
                }
                // 概率：20 次里不应全中也不应 0 次（期望约 12 次）
                check(enchanted52 > 0 && enchanted52 < 20, "工匠装配结果概率附魔（20 次重掷）",
                        enchanted52 + "/20 次带附魔（概率型，期望约 60%）");

                // 重掷直到结果槽带附魔（最多 200 次），再 shift-click 取出
                for (int i = 0; i < 200; i++) {
                    menuA.slotsChanged(craftA);
                    ItemEnchantments enc = menuA.getSlot(0).getItem().get(DataComponents.ENCHANTMENTS);
                    if (enc != null && !enc.isEmpty()) break;
                }
                // An unenchanted pickaxe is added first so the inventory scan below must tell the
                // shift-clicked enchanted copy apart from a plain one.
                red1.getInventory().add(new ItemStack(Items.WOODEN_PICKAXE));
                menuA.quickMoveStack(red1, 0);
                boolean invEnchanted52 = false;
                for (int i = 0; i < red1.getInventory().getContainerSize(); i++) {
                    ItemStack s = red1.getInventory().getItem(i);
                    if (s.is(Items.WOODEN_PICKAXE)) {
                        ItemEnchantments enc = s.get(DataComponents.ENCHANTMENTS);
                        if (enc != null && !enc.isEmpty()) invEnchanted52 = true;
                    }
                }
                check(invEnchanted52, "工匠附魔随 shift-click 保留", "背包木镐带附魔=" + invEnchanted52);

                // 无职业玩家合成同一配方 → 永不附魔
                pm.setPlayerProfession(red2.getUUID(), ProfessionManager.Profession.NONE);
                CraftingMenu menuB = new CraftingMenu(78, red2.getInventory(),
                        ContainerLevelAccess.create(civLevel, accessPos));
                CraftingContainer craftB = (CraftingContainer) menuB.getSlot(1).container;
                craftB.setItem(0, new ItemStack(Items.OAK_PLANKS));
                craftB.setItem(1, new ItemStack(Items.OAK_PLANKS));
                craftB.setItem(2, new ItemStack(Items.OAK_PLANKS));
                craftB.setItem(4, new ItemStack(Items.STICK));
                craftB.setItem(7, new ItemStack(Items.STICK));
                int plain52 = 0;
                for (int i = 0; i < 20; i++) {
                    menuB.slotsChanged(craftB);
                    ItemEnchantments enc = menuB.getSlot(0).getItem().get(DataComponents.ENCHANTMENTS);
                    if (enc != null && !enc.isEmpty()) plain52++;
                }
                check(plain52 == 0, "无职业合成不附魔", plain52 + "/20 次带附魔（应 0）");
            } finally {
                pm.setPlayerProfession(red1.getUUID(), savedProfRed1);
                red1.getInventory().clearContent();
            }

            // ===== 文明模式职业选择限制 =====
            ProfessionManager.Profession savedProfRed1b = pm.getPlayerProfession(red1.getUUID());
            // The phase is saved separately because this block switches to LOBBY, where profession
            // selection is accepted, and must return to PLAYING for the bow checks.
            GameStateManager.GamePhase savedPhase52 = gsm.getCurrentPhase();
            try {
                gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
                pm.setPlayerProfession(red1.getUUID(), ProfessionManager.Profession.NONE);
                // Selection goes through the same network handler a client request uses, so the
                // civilization-mode ban is checked where it is enforced.
                NetworkRegistry.applyProfessionSelect(red1, "JESTER");
                check(pm.getPlayerProfession(red1.getUUID()) == ProfessionManager.Profession.NONE,
                        "文明模式愚者被禁用", "选择 JESTER → " + pm.getPlayerProfession(red1.getUUID()));
                NetworkRegistry.applyProfessionSelect(red1, "ARCHER");
                check(pm.getPlayerProfession(red1.getUUID()) == ProfessionManager.Profession.ARCHER,
                        "文明模式其他职业正常可选", "选择 ARCHER → " + pm.getPlayerProfession(red1.getUUID()));
            } finally {
                pm.setPlayerProfession(red1.getUUID(), savedProfRed1b);
                gsm.setCurrentPhase(savedPhase52);
            }

            // ===== 弓箭伤害与箭矢消耗 =====
            for (ServerLevel lvl52 : srv.getAllLevels()) {
                // PVP is enabled on every level because the arena overworld may be separate from
                // the main overworld and the arrow damage below needs PVP on the level where it
                // happens.
                lvl52.getGameRules().set(GameRules.PVP, true, srv);
            }
            CivilizationManager.Zone rz52b = cv.zoneAt(redHq52);
            if (envOk52 && rz52b != null && rz52b.woolPos != null) {
                BlockPos wpb = rz52b.woolPos;
                // The blue player is placed three blocks off the red wool centre, inside the red
                // headquarters chunk, for the arrow checks.
                blueP52.teleportTo(civLevel, wpb.getX() + 3.5, wpb.getY() + 1, wpb.getZ() + 0.5,
                        Set.of(), 0f, 0f, false);
            }
            if (envOk52) {
                pm.setPlayerProfession(redP52.getUUID(), ProfessionManager.Profession.NONE);
                // The load marker is set again after the teleport so the test players are treated
                // as having a loaded client before the arrow hits.
                markFakeClientLoaded(redP52);
                markFakeClientLoaded(blueP52);
            }
            Arrow arrow52 = EntityTypes.ARROW.create(civLevel, EntitySpawnReason.EVENT);
            check(arrow52 != null, "箭矢实体创建", arrow52 == null ? "create 返回 null" : "OK");

            if (envOk52 && arrow52 != null) {
                arrow52.setOwner(redP52);
                arrow52.setPos(blueP52.getX(), blueP52.getY() + 1.0, blueP52.getZ());
                arrow52.setDeltaMovement(0.0, -1.0, 0.0);
                civLevel.addFreshEntity(arrow52);
                // The same damage source is reused for the direct hit and the archer hit so the
                // only difference between them is the attacker's profession.
                DamageSource srcProbe = civLevel.damageSources().arrow(arrow52, redP52);

                // 诊断信息：失败时一并输出
                boolean pvpOk52 = civLevel.isPvpAllowed();
                boolean invulTo52 = blueP52.isInvulnerableTo(civLevel, srcProbe);
                boolean canHarm52 = blueP52.canHarmPlayer(redP52);
                int loadTimer52 = fakeClientLoadedTimer(blueP52);
                ServerScoreboard sb52 = civLevel.getScoreboard();
                PlayerTeam redT52 = sb52.getPlayersTeam(redP52.getScoreboardName());
                PlayerTeam blueT52 = sb52.getPlayersTeam(blueP52.getScoreboardName());
                StringBuilder eq52 = new StringBuilder();
                for (EquipmentSlot slot : EquipmentSlot.values()) {
                    ItemStack st = blueP52.getItemBySlot(slot);
                    if (!st.isEmpty()) {
                        eq52.append(slot).append('=').append(st.getItem())
                                .append(st.get(DataComponents.ENCHANTMENTS)).append(';');
                    }
                }

                float hpA52 = blueP52.getHealth();
                boolean retA = blueP52.hurtOrSimulate(srcProbe, 2.0f);
                check(blueP52.getHealth() < hpA52, "⑥A 蓝方实体层可受伤（直伤）",
                        "ret=" + retA + " hp " + hpA52 + "→" + blueP52.getHealth()
                                + " pvp=" + pvpOk52 + " diff=" + civLevel.getDifficulty()
                                + " invulTo=" + invulTo52 + " canHarm=" + canHarm52
                                + " redSB=" + (redT52 == null ? "null" : redT52.getName() + "/ff=" + redT52.isAllowFriendlyFire())
                                + " blueSB=" + (blueT52 == null ? "null" : blueT52.getName() + "/ff=" + blueT52.isAllowFriendlyFire())
                                + " infMat(red)=" + redP52.hasInfiniteMaterials()
                                + " infMat(blue)=" + blueP52.hasInfiniteMaterials()
                                + " loadTimer=" + loadTimer52
                                + " eq=[" + eq52 + "] mode=" + blueP52.gameMode.getGameModeForPlayer()
                                + " invulTime=" + McCompat.getInvulnerableTime(blueP52));

                // 攻方为弓手时再打一次，走补伤事件链
                blueP52.setHealth(blueP52.getMaxHealth());
                // The invulnerability timer is cleared because the previous hit leaves the player
                // in post-damage invulnerability and the second hit would otherwise be ignored.
                McCompat.setInvulnerableTime(blueP52, 0);
                pm.setPlayerProfession(redP52.getUUID(), ProfessionManager.Profession.ARCHER);
                float hpB52 = blueP52.getHealth();
                boolean retB = blueP52.hurtOrSimulate(srcProbe, 2.0f);
                check(blueP52.getHealth() < hpB52, "⑥B 弓手补伤事件链",
                        "ret=" + retB + " hp " + hpB52 + "→" + blueP52.getHealth());

                // 反射调用箭矢命中：目标应受伤且箭矢被消耗
                blueP52.setHealth(blueP52.getMaxHealth());
                McCompat.setInvulnerableTime(blueP52, 0);
                // The thread-local re-dealt target is cleared so state left from the earlier hits
                // cannot suppress the extra damage on this hit.
                MainEventListener.REDEALT_TARGET.remove();
                float hpB = blueP52.getHealth();
                try {
                    // The hit method is not public, so it is called by reflection to run the full
                    // arrow-impact path, including whether the arrow is removed or bounces off.
                    Method m = AbstractArrow.class.getDeclaredMethod("onHitEntity", EntityHitResult.class);
                    m.setAccessible(true);
                    m.invoke(arrow52, new EntityHitResult(blueP52));
                } catch (Exception e) {
                    check(false, "箭矢 onHitEntity 反射调用", e.toString());
                }
                check(blueP52.getHealth() < hpB && arrow52.isRemoved(), "弓箭命中后不弹开（箭矢消耗）",
                        "blue1 " + hpB + " → " + blueP52.getHealth() + "，arrow.isRemoved=" + arrow52.isRemoved());

                blueP52.setHealth(blueP52.getMaxHealth());
                pm.setPlayerProfession(redP52.getUUID(), ProfessionManager.Profession.NONE);
            }

            // ===== 文明模式自然刷怪概率 =====
            int pass52 = 0;
            // Ten thousand samples keep the spread small: at 1/8 the standard deviation is about
            // 33 around 1250, so the 800–1800 window only fails when the rate is clearly off.
            for (int i = 0; i < 10000; i++) {
                if (CivilizationManager.spawnChanceAllowed(civLevel)) pass52++;
            }
            // 约 1/8：期望 1250，容许 800~1800
            check(pass52 >= 800 && pass52 <= 1800, "文明模式自然刷怪降至 1/8（第五十二批 1/4 再砍半）",
                    pass52 + "/10000 放行（期望约 1250）");

            // ===== 世界怪物总量上限判例 =====
            // 原版容量 = 70 × 已加载区块 / 289，上限取其一半（至少 1）
            int chunks65 = civLevel.getChunkSource().getLoadedChunksCount();
            // The long arithmetic mirrors the expected cap, e.g. 578 loaded chunks give 70 × 578 /
            // 289 = 140 and a cap of 70; below 9 chunks the raw value is under 2 and the cap is
            // floored at 1.
            int rawCap65 = (int) (70L * chunks65 / 289L);
            int cap65 = CivilizationManager.worldMonsterCap(civLevel);
            int cnt65 = CivilizationManager.countWorldMonsters(civLevel);
            check(cap65 == Math.max(1, rawCap65 / 2), "世界怪物总量上限 = 原版刷怪容量的一半",
                    "已加载区块 " + chunks65 + " → 原版容量 " + rawCap65 + " → 上限 " + cap65 + "（当前敌对生物 " + cnt65 + "）");

            // ===== 非文明模式：自然刷怪照常放行 =====
            gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
            int pass52b = 0;
            for (int i = 0; i < 1000; i++) {
                // In normal play style every one of the thousand calls must pass; a single
                // rejection means the civilization limit leaks into other modes.
                if (CivilizationManager.naturalSpawnAllowed(civLevel)) pass52b++;
            }
            check(pass52b == 1000, "非文明模式自然刷怪不受影响",
                    pass52b + "/1000 放行（应 1000）");

        } finally {
            gsm.setPlayStyle(savedStyle);
            gsm.setCurrentPhase(savedPhase);
            cv.reset();
            // Scores, inventories and regeneration are cleared for the fixed test players so later
            // test batches start without leftovers from this one.
            for (ServerPlayer p : new ServerPlayer[]{red1, red2, blue1}) {
                gsm.setScore(p.getUUID(), 0);
                p.getInventory().clearContent();
                p.removeEffect(MobEffects.REGENERATION);
            }
            try {
                // The world border is reset to a centre of 0.5, 0.5 and size 59999968; failures
                // here are ignored so they cannot hide an exception from the test body.
                WorldBorder border = srv.overworld().getWorldBorder();
                border.setCenter(0.5, 0.5);
                border.setSize(59999968.0);
            } catch (Exception ignored) {}
        }
    }

}
