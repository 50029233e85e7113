package com.dorvobex;

import com.dorvobex.api.PlayStyleRegistry;
import com.dorvobex.api.ScPlayStyleProvider;
import com.dorvobex.game.GameStateManager;
import com.dorvobex.network.NetworkRegistry;
import com.dorvobex.profession.ProfessionManager;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import net.minecraft.core.Registry;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.Registries;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.permissions.Permissions;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.monster.illager.Vindicator;
import net.minecraft.world.entity.monster.zombie.Zombie;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.Enchantments;
import net.minecraft.world.item.enchantment.ItemEnchantments;

public class ServerSelfTest {

    private static MinecraftServerRef server;
    private static ServerPlayer red1;

    // ===== Batch 75 测试用记录计数器 =====
    private static int addonSwitchStartCalls = 0;
    private static int addonSwitchEndCalls = 0;
    private static int addonSwitchParticipants = 0;

    /**
     * Checks admin play-style switching across lobby, playing and finished phases. Every phase,
     * style, mode, goal, style option and profession it touches is snapshotted first and restored
     * in finally, so later tests see the server as it was.
     */
    private static void testBatch75Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        MinecraftServer srv = server.get();

        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        GameStateManager.PlayStyle savedStyle = gsm.getPlayStyle();
        GameStateManager.GameMode savedMode = gsm.getGameMode();
        GameStateManager.FinalGoal savedGoal = gsm.getCurrentFinalGoal();
        // The map is replayed in finally after clearStyleOptions, so it must hold the pre-test
        // entries rather than a view that clearStyleOptions would also empty.
        Map<String, Integer> savedOptions = gsm.getStyleOptions();
        // Professions are recorded for every online player, not just red1, because switching play
        // style mid-game may affect all participants.
        Map<UUID, ProfessionManager.Profession> savedProfs = new HashMap<>();
        for (ServerPlayer p : srv.getPlayerList().getPlayers()) {
            savedProfs.put(p.getUUID(), ProfessionManager.getInstance().getPlayerProfession(p.getUUID()));
        }

        final String ADDON_ID = "selftest-switch";
        try {
            // The addon forces team mode, and its start and end hooks only bump the static
            // counters so the test can assert how many times each hook ran.
            ScPlayStyleProvider addon = new ScPlayStyleProvider() {
                @Override public String id() { return ADDON_ID; }
                @Override public String displayNameKey() { return "selftest.switch.name"; }
                @Override public String displayNameFallback() { return "切服玩法"; }
                @Override public boolean forceTeamMode() { return true; }
                @Override public void onGameStart(MinecraftServer s, List<ServerPlayer> players) {
                    addonSwitchStartCalls++;
                    addonSwitchParticipants = players.size();
                }
                @Override public void onGameEnd(MinecraftServer s) { addonSwitchEndCalls++; }
            };
            PlayStyleRegistry.register(addon);

            // 验证大厅阶段任何人可切（权限绕开）
            gsm.setCurrentPhase(GameStateManager.GamePhase.LOBBY);
            check(NetworkRegistry.isPlayStyleSwitchPhase() && NetworkRegistry.canSwitchPlayStyle(red1),
                    "大厅阶段任何人可切换玩法", "isPlayStyleSwitchPhase=true, canSwitch(假人)=true");

            // 验证对局中：控制台（上下文无玩家）无条件放行，玩家受 GAMEMASTER 权限等级限制
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            // A null player stands for the console or a command source. It must pass
            // unconditionally here, because permission for that path is enforced by the command's
            // requires clause.
            check(NetworkRegistry.canSwitchPlayStyle(null),
                    "对局中控制台/命令源可切换玩法",
                    "canSwitch(null)=true（权限由指令 .requires 校验）");
            boolean perm = red1.permissions().hasPermission(Permissions.COMMANDS_GAMEMASTER);
            // Compares against the player's actual permission rather than a fixed value, so the
            // check holds whether or not the test player has gamemaster rights.
            check(NetworkRegistry.canSwitchPlayStyle(red1) == perm,
                    "对局中切换玩法按管理员权限判定",
                    "hasPermission=" + perm + " → canSwitch=" + NetworkRegistry.canSwitchPlayStyle(red1));

            // 结算阶段不可切
            gsm.setCurrentPhase(GameStateManager.GamePhase.FINISHED);
            check(!NetworkRegistry.isPlayStyleSwitchPhase(),
                    "结算阶段不可切换玩法", "isPlayStyleSwitchPhase=false");

            // 从普通「团队」模式（玩法=普通）切到附属玩法
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            gsm.setGameMode(GameStateManager.GameMode.TEAMS);
            gsm.setPlayStyle(GameStateManager.PlayStyle.NORMAL);
            // A null second argument takes the console path, so the switch is not blocked by
            // red1's permission level.
            boolean ok = NetworkRegistry.applyPlayStyle(srv, null, ADDON_ID);
            check(ok && gsm.isAddon() && ADDON_ID.equals(gsm.getPlayStyleKey()),
                    "对局中切到附属玩法", "isAddon=true, key=" + gsm.getPlayStyleKey());

            // 切入后应立即调用附属 onGameStart，参与者 = 非观察者在线数
            int expect = 0;
            // The expected participant count leaves out spectators. With 3 online players and 1
            // spectating, onGameStart must receive 2.
            for (ServerPlayer p : srv.getPlayerList().getPlayers()) if (!p.isSpectator()) expect++;
            check(addonSwitchStartCalls == 1 && addonSwitchParticipants == expect,
                    "中局切换立即初始化附属玩法",
                    "onGameStart × " + addonSwitchStartCalls + "，参与者 " + addonSwitchParticipants + "（应 " + expect + "）");

            // 切到附属玩法后最终目标应为空
            check(gsm.getCurrentFinalGoal() == null,
                    "中局切到附属玩法后无最终目标",
                    "finalGoal=" + gsm.getCurrentFinalGoal());

            // 非法切换：键不存在 → 拒绝，旧附属玩法保持不变且未调用 onGameEnd
            boolean rejected = NetworkRegistry.applyPlayStyle(srv, null, "GODS_LIES");
            // A rejected key must leave the current addon running. The end count staying at 0
            // shows the old style was not torn down before validation.
            check(!rejected && gsm.isAddon() && addonSwitchEndCalls == 0,
                    "非法切换被拒绝且不清清理旧玩法", "返回 false，仍是附属玩法，onGameEnd 未被调用（" + addonSwitchEndCalls + "）");

            // 切回 NORMAL：应调用旧附属 onGameEnd 清理并恢复普通模式
            gsm.setGameMode(GameStateManager.GameMode.SOLO);
            // The mode is set to SOLO first so that leaving the team-forcing addon can be observed
            // restoring a normal mode.
            boolean back = NetworkRegistry.applyPlayStyle(srv, null, "NORMAL");
            check(back && !gsm.isAddon() && addonSwitchEndCalls == 1,
                    "切离附属玩法调用 onGameEnd 清理", "isAddon=false, onGameEnd × " + addonSwitchEndCalls);
        } catch (Throwable t) {
            check(false, "管理员切换玩法用例", "异常: " + t);
        } finally {
            // Clears the whole registry, not just ADDON_ID, so any other registered providers are
            // dropped as well.
            PlayStyleRegistry.clear();
            gsm.setPlayStyle(savedStyle);
            gsm.setGameMode(savedMode);
            gsm.setCurrentPhase(savedPhase);
            gsm.setCurrentFinalGoal(savedGoal);
            gsm.clearStyleOptions();
            // Options are cleared before being reapplied, so keys added during the test do not
            // survive.
            for (var e : savedOptions.entrySet()) gsm.setStyleOption(e.getKey(), e.getValue());
            for (var e : savedProfs.entrySet()) ProfessionManager.getInstance().setPlayerProfession(e.getKey(), e.getValue());
        }
    }

    // ===== Batch 72 测试用工具 =====

    private static void testBatch72Features() {
        GameStateManager gsm = GameStateManager.getInstance();
        ProfessionManager pm = ProfessionManager.getInstance();
        MinecraftServer srv = server.get();

        GameStateManager.GamePhase savedPhase = gsm.getCurrentPhase();
        ServerPlayer thief = red1;
        ProfessionManager.Profession savedProf = pm.getPlayerProfession(thief.getUUID());
        ServerLevel level = srv.overworld();

        try {
            // The phase is forced to PLAYING for the duration of this test. It is restored in
            // finally, and red1 is temporarily made a THIEF.
            gsm.setCurrentPhase(GameStateManager.GamePhase.PLAYING);
            pm.setPlayerProfession(thief.getUUID(), ProfessionManager.Profession.THIEF);
            // The cooldown is cleared before each steal case so that a steal left over from an
            // earlier run or case cannot block it.
            pm.clearThiefCooldown();

            // === 用例 1：盗贼免疫全部「不能被敌对生物杀死」规则 ===
            String[] deathRules = {
                    "no_killed_by_zombie", "no_killed_by_skeleton", "no_killed_by_spider",
                    "no_killed_by_creeper", "no_killed_by_witch", "no_killed_by_enderman",
                    "no_killed_by_blaze", "no_killed_by_drowned", "no_killed_by_magma_cube"
            };
            boolean allImmune = true;
            for (String r : deathRules) {
                if (!pm.isImmuneToChallenge(thief.getUUID(), r)) {
                    allImmune = false;
                }
            }
            check(allImmune, "盗贼免疫全部「不能被敌对生物杀死」规则",
                    "9 条 no_killed_by_* 全部豁免扣分");

            // === 用例 2：非敌对生物类规则盗贼不免疫 ===
            check(!pm.isImmuneToChallenge(thief.getUUID(), "no_kill_iron_golem")
                            && !pm.isImmuneToChallenge(thief.getUUID(), "no_drowning")
                            && !pm.isImmuneToChallenge(thief.getUUID(), "no_lava_damage")
                            && !pm.isImmuneToChallenge(thief.getUUID(), "no_fall_in_void"),
                    "盗贼不免疫非生物击杀类规则",
                    "no_kill_iron_golem / no_drowning / no_lava_damage / no_fall_in_void 仍照常扣分");

            // === 用例 3：初始铁斧 = 抢夺3 + 经验修补 ===
            thief.getInventory().clearContent();
            pm.giveStartingItems(thief);
            ItemStack axe = ItemStack.EMPTY;
            for (int i = 0; i < thief.getInventory().getContainerSize(); i++) {
                if (thief.getInventory().getItem(i).is(Items.IRON_AXE)) { axe = thief.getInventory().getItem(i); break; }
            }
            // Enchantment levels are looked up through the server registry holders. If the axe is
            // missing or unenchanted, both levels stay 0 and the check fails.
            Registry<Enchantment> enchLookup = srv.registryAccess().lookupOrThrow(Registries.ENCHANTMENT);
            int looting = 0, mending = 0;
            if (!axe.isEmpty()) {
                ItemEnchantments enc = axe.get(DataComponents.ENCHANTMENTS);
                if (enc != null) {
                    looting = enc.getLevel(enchLookup.getOrThrow(Enchantments.LOOTING));
                    mending = enc.getLevel(enchLookup.getOrThrow(Enchantments.MENDING));
                }
            }
            check(looting == 3 && mending == 1, "盗贼初始铁斧：抢夺3 + 经验修补",
                    "looting=" + looting + ", mending=" + mending);

            pm.clearThiefCooldown();
            thief.getInventory().clearContent();

            // === 用例 4：对卫道士「抢夺」铁斧，1 击后目标空手，进入 2 分钟冷却 ===
            Vindicator vindicator = EntityTypes.VINDICATOR.create(level, EntitySpawnReason.TRIGGERED);
            if (vindicator == null) { check(false, "盗贼夺取装备（卫道士生成）", "EntityTypes.VINDICATOR.create 返回 null"); return; }
            vindicator.setPos(thief.getX(), thief.getY(), thief.getZ());
            vindicator.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            level.addFreshEntity(vindicator);

            boolean handled = pm.tryThiefSteal(thief, vindicator);
            check(handled
                            && vindicator.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty()
                            && countPlayerItem(thief, Items.IRON_AXE) == 1,
                    "盗贼右键夺取卫道士铁斧",
                    "已夺取（铁斧进背包）+ 目标主手清空");

            long until = pm.getThiefCooldownUntilForTest(thief.getUUID());
            // The remaining cooldown must be positive and at most 2400 ticks, which is 2 minutes
            // at 20 ticks per second.
            check(until > level.getGameTime() && (until - level.getGameTime()) <= 2400L,
                    "盗贼夺取后进入 2 分钟冷却",
                    "冷却 " + (until - level.getGameTime()) + " tick（应 ≈2400）");

            // === 用例 5：冷却期内再夺取应不触发（装备仍在、不接管交互） ===
            vindicator.setItemSlot(EquipmentSlot.MAINHAND, new ItemStack(Items.IRON_AXE));
            boolean handled2 = pm.tryThiefSteal(thief, vindicator);
            check(!handled2 && !vindicator.getItemBySlot(EquipmentSlot.MAINHAND).isEmpty(),
                    "盗贼冷却期内不触发第二次夺取",
                    "仍保留铁斧，未接管交互");

            vindicator.discard();
            // The cooldown is reset so the zombie case is not rejected by the earlier steal.
            pm.clearThiefCooldown();

            // === 用例 6：盗贼一击必杀僵尸并夺取头颅 ===
            Zombie zombie = EntityTypes.ZOMBIE.create(level, EntitySpawnReason.TRIGGERED);
            if (zombie == null) { check(false, "盗贼头颅斩杀（僵尸生成）", "EntityTypes.ZOMBIE.create 返回 null"); return; }
            // The zombie is placed 1 block away on X, next to the thief.
            zombie.setPos(thief.getX() + 1.0, thief.getY(), thief.getZ());
            level.addFreshEntity(zombie);

            boolean handled3 = pm.tryThiefSteal(thief, zombie);
            check(handled3
                            && !zombie.isAlive()
                            && countPlayerItem(thief, Items.ZOMBIE_HEAD) == 1,
                    "盗贼一击必杀僵尸并夺取头颅",
                    "僵尸死亡=" + (!zombie.isAlive()) + "，头颅入手=" + (countPlayerItem(thief, Items.ZOMBIE_HEAD) == 1));
            zombie.discard();

        } finally {
            // Cleanup runs even after an early return, which also wipes the thief's inventory.
            pm.clearThiefCooldown();
            pm.setPlayerProfession(thief.getUUID(), savedProf);
            thief.getInventory().clearContent();
            gsm.setCurrentPhase(savedPhase);
        }
    }

    /**
     * Sums stack counts across every slot, so split stacks still add up to the total.
     */
    private static int countPlayerItem(ServerPlayer p, Item item) {
        int n = 0;
        for (int i = 0; i < p.getInventory().getContainerSize(); i++) {
            ItemStack s = p.getInventory().getItem(i);
            if (s.is(item)) n += s.getCount();
        }
        return n;
    }
}
